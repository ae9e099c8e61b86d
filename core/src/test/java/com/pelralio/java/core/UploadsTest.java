package com.pelralio.java.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.pelralio.java.stubs.ResultsServiceStub;
import com.pelralio.java.stubs.TestServices;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class UploadsTest {

    private static ResultsServiceStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = TestServices.results();
    }

    @After
    public void clearSettings() {
        System.clearProperty("pelralio.maxLogFileSizeInMB");
    }

    private static File file(int size) throws Exception {
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        File file = Files.createTempFile("upload", ".bin").toFile();
        Files.write(file.toPath(), content);
        return file;
    }

    private static void assertArrived(File source, File arrived) throws Exception {
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(arrived.toPath()));
    }

    @Test
    public void aFileOverTenMegabytesArrivesWholeFromItsParts() throws Exception {
        File twelveMegabytes = file(12 * 1024 * 1024 + 5);
        S3UploadUtils.uploadToS3Multipart("B", "S", TestServices.TENANT, "big.bin", twelveMegabytes);
        assertArrived(twelveMegabytes, TestServices.upload("B", "S", "big.bin"));

        File small = file(1000);
        S3UploadUtils.uploadToS3("B", "S", TestServices.TENANT, "single.bin", small);
        assertArrived(small, new File(new File(new File(TestServices.dataDir(), TestServices.TENANT), "S"), "single.bin"));
    }

    @Test
    public void emptyTooLargeAndRefusedUploadsAreNotSent() throws Exception {
        S3UploadUtils.uploadToS3Multipart("B", "S", TestServices.TENANT, "empty.bin", file(0));
        assertFalse(TestServices.upload("B", "S", "empty.bin").exists());

        System.setProperty("pelralio.maxLogFileSizeInMB", "1");
        S3UploadUtils.uploadToS3Multipart("B", "S", TestServices.TENANT, "large.bin", file(2 * 1024 * 1024));
        assertFalse(TestServices.upload("B", "S", "large.bin").exists());

        // Without a tenant the presigned API answers an error, and nothing is uploaded.
        S3UploadUtils.uploadToS3Multipart("B", "S", null, "no-tenant.bin", file(10));
        S3UploadUtils.uploadToS3("B", "S", null, "no-tenant-single.bin", file(10));
        assertFalse(new File(TestServices.dataDir(), "null").exists());
    }

    @Test
    public void putObjectInS3SendsTheFileToTheBucketWithAndWithoutParts() throws Exception {
        System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + stub.port());
        System.setProperty("pelralio.logs.AWS_ACCESS_KEY_ID", "key");
        System.setProperty("pelralio.logs.AWS_SECRET_ACCESS_KEY", "secret");
        System.setProperty("pelralio.logs.AWS_REGION", "us-east-1");

        File twelveMegabytes = file(12 * 1024 * 1024);
        DigyUtils.putObjectInS3("logs-bucket", "build/video.mp4", twelveMegabytes);
        assertArrived(twelveMegabytes, new File(TestServices.dataDir(), "s3/logs-bucket/build/video.mp4"));

        File small = file(2000);
        DigyUtils.putObjectInS3WithoutMultipart("logs-bucket", "build/log.txt", small);
        assertArrived(small, new File(TestServices.dataDir(), "s3/logs-bucket/build/log.txt"));
    }
}
