/*
 * Declares the upload of a session's video and logs and gives implementors shared helpers.
 * credentials reads the user-info part of the configured hub URL. moveVideo and moveLogs take an
 * already opened HTTP connection with its status. On 200 they copy the body to a file in the
 * working directory, upload it to S3 under the current build id, session and tenant, and then
 * delete the local copy. Any other status makes them do nothing.
 */
package com.pelralio.java.core;

import com.pelralio.java.core.auth.Tenant;
import com.pelralio.java.core.v2.DigyRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;

public interface LogsUploader {

    void uploadVideo(String sessionId);

    void uploadLogs(String sessionId);

    default String credentials() {
        final String hubUrl = DigyUtils.resolveAttribute("pelralio.hubUrl");
        if (hubUrl.contains("https://") && hubUrl.contains("@")) {
            return hubUrl.split("https://")[1].split("@")[0];
        }
        return null;
    }

    /**
     * On 200, streams the body in 4096-byte chunks to <sessionId>.mp4 in the working directory.
     */
    default void moveVideo(String sessionId, HttpURLConnection videoConnection, int videoResponseCode) throws IOException {
        if (videoResponseCode == 200) {
            final String fileName = sessionId + ".mp4";
            try (InputStream inputStream = videoConnection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(fileName)) {
                int bytesRead = -1;
                byte[] buffer = new byte[4096];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }

            final File videoFile = new File(fileName);
            final String buildId = DigyRunner.getInstance().getBuildId();

            // Runs after try-with-resources has closed the stream, so the file is complete. The
            // local copy is deleted only after the upload call returns.
            S3UploadUtils.uploadToS3Multipart(buildId, sessionId, Tenant.getTenantId(),"video.mp4",  videoFile);
            FileUtils.forceDelete(videoFile);
        }
    }

    /**
     * Same flow as moveVideo with 8192-byte chunks. Type "console" gives the local file
     * <sessionId>_console_log.txt, uploaded as console_log.txt.
     */
    default void moveLogs(String sessionId, String type, HttpURLConnection logConnection, int logsResponseCode) throws IOException {
        if (logsResponseCode == 200) {
            final String fileName = sessionId + "_" + type + "_log.txt";

            try (InputStream inputStream = logConnection.getInputStream();
                 FileOutputStream outputStream = new FileOutputStream(fileName)) {
                int bytesRead = -1;
                byte[] buffer = new byte[8192];
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
            }

            final long startTime = System.currentTimeMillis();

            // Checks every 500 ms, starting after 500 ms. It cancels itself once the file exists
            // or 5 seconds have passed since startTime. It runs on its own timer thread, apart
            // from the upload below, and the timer is cancelled once the upload is done.
            TimerTask fileCheckTask = new TimerTask() {
                @Override
                public void run() {
                    File f = new File(fileName);
                    if (f.exists() && !f.isDirectory()) {
                        cancel();
                    }

                    long currentTime = System.currentTimeMillis();
                    if (currentTime - startTime > 5000) {
                        cancel();
                    }
                }
            };

            // new Timer(name) starts a non-daemon thread, which ends when timer.cancel runs after
            // the upload.
            Timer timer = new Timer("file_check_timer");
            timer.schedule(fileCheckTask, 500, 500);

            final File logFile = new File(fileName);
            final String buildId = DigyRunner.getInstance().getBuildId();

            // The upload is called right away, without waiting for the check task.
            S3UploadUtils.uploadToS3Multipart(buildId, sessionId, Tenant.getTenantId(), type +"_log.txt", logFile);
            timer.cancel();
            FileUtils.forceDelete(logFile);
        }
    }
}
