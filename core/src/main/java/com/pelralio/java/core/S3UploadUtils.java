/*
 * Uploads a local file to S3 through presigned URLs that come from an HTTP API at the configured
 * base URL. uploadToS3 asks the API for one URL and its content type, then PUTs the whole file.
 * uploadToS3Multipart asks for an upload ID and one URL per part, PUTs the parts in parallel,
 * collects each part's ETag by part number and posts them back to complete the upload. The HTTP
 * helpers log exceptions and swallow them, so callers judge failure from the strings they return.
 * The public methods return nothing and report problems only through the logger.
 */
package com.pelralio.java.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class S3UploadUtils {
	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(S3UploadUtils.class);
	/**
	 * Read once at class load. Each endpoint below is appended with no separator, so the
	 * configured value must end in a slash for the endpoint to form its own path segment.
	 */
	private static final String API_BASE_URL = DigyUtils.resolveAttribute("pelralio.presignedUrlApiBaseUrl");
	private static final String PRE_SIGNED_ENDPOINT = "getPresignedUrl/";
	private static final String INIT_PARTS_ENDPOINT = "initPartsUpload/";
	private static final String COMPLETE_MULTIPART_UPLOAD_ENDPOINT = "completeMultipartUpload/";
	/**
	 * Bytes per MB (1024 × 1024), used to convert between the MB-based size setting and byte
	 * counts.
	 */
	private static final long MB = 1048576L;
	/**
	 * Target size in bytes of each part. It is also the divisor that decides how many parts and
	 * pool threads a file gets.
	 */
	private static final long DIGYKUBE_LOGS_MULTIPART_UPLOAD_SIZE = Constants.DIGYKUBE_LOGS_MULTIPART_UPLOAD_SIZE;

	/**
	 * PUTs one part body to its presigned URL and returns the ETag response header, which the
	 * completion request needs. It returns an empty string if any step throws, and otherwise
	 * whatever getHeaderField yields, which is null when the header is absent.
	 */
	private static String sendPartToS3UsingPresignedUrl(
		final String presignedUrl,
		byte[] partContents
	) {
		String eTag = "";
		try {
			final URL url = new URL(presignedUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("PUT");
			final DataOutputStream dataStream = new DataOutputStream(connection.getOutputStream());
			dataStream.write(partContents);
			dataStream.close();
			// Reading the status code sends the request and waits for the response, so the header
			// read below belongs to the finished PUT.
			connection.getResponseCode();
			LOGGER.debug("Part Upload response code is " + connection.getResponseCode() + " Response Line: " + connection.getResponseMessage());
			eTag = connection.getHeaderField("etag");
			LOGGER.debug("Received eTag in headers: " + eTag);
		} catch (Exception e) {
			LOGGER.error("There was an error executing the PUT operation to S3: ", e);
		}
		return eTag;
	}

	/**
	 * Single-shot PUT of a whole file, sent with the content type that the API returned alongside
	 * the URL. Nothing is returned, and failures are only logged.
	 */
	private static void putToS3UsingPresignedUrl(
		final String presignedUrl,
		final String contentType,
		byte[] fileContents
	) {
		try {
			final URL url = new URL(presignedUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType);
			connection.setRequestMethod("PUT");
			final DataOutputStream dataStream = new DataOutputStream(connection.getOutputStream());
			dataStream.write(fileContents);
			dataStream.close();
			// The status code is read here to make the request complete. Its value only appears in
			// the debug log.
			connection.getResponseCode();
			LOGGER.debug("Upload using Pre-signed url. response code is " + connection.getResponseCode());
		} catch (Exception e) {
			LOGGER.error("There was an error executing the PUT operation to S3: ", e);
		}
	}

	/**
	 * POSTs a JSON body and returns the response body joined into one string without line breaks.
	 * A non-200 status returns "code-message" instead, such as "404-Not Found". An exception
	 * returns whatever was read so far, usually an empty string.
	 */
	private static String executePostRequest(final String requestUrl, final String jsonPayload) {
		final StringBuilder result = new StringBuilder();
		try {
			final URL url = new URL(requestUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestMethod("POST");
			OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
			out.write(jsonPayload);
			out.close();
			if (connection.getResponseCode() != 200) {
				return connection.getResponseCode() + "-" + connection.getResponseMessage();
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}
		} catch (Exception e) {
			LOGGER.error("There was an error executing the POST request: ", e);
		}
		return result.toString();
	}

	/**
	 * Single-request upload: gets a presigned URL for fileName under tenantId, reads the whole
	 * file into memory and PUTs it.
	 */
	public static void uploadToS3(String buildId, String sessionId, String tenantId, String fileName, File srcFile) {
		final String lambdaAPIUrl = API_BASE_URL + PRE_SIGNED_ENDPOINT + sessionId;
		String presignedUrl = "", contentType = "";

		try {
			JsonObject payload = new JsonObject();
			payload.addProperty("fileName", fileName);
			payload.addProperty("tenantId", tenantId);
			// An empty sessionId sends no query string. The session ID already ends the path in
			// either case.
			final String requestUrl = !sessionId.isEmpty() ? lambdaAPIUrl + "?sessionId=" + sessionId : lambdaAPIUrl;
			final String responseLine = executePostRequest(requestUrl, payload.toString());
			
			// Any response containing "error", in any letter case, counts as a failure and stops
			// the upload here.
			if(responseLine.toLowerCase().contains("error")) {
				LOGGER.error(fileName + "There was error response - {} for request: {} ", responseLine, requestUrl);
				return;
			}
			
			// The body must be a JSON object with string fields url and contentType. An empty or
			// non-object body, or a missing field, throws here and is logged by the catch below.
			final JsonObject response = JsonParser.parseString(responseLine).getAsJsonObject();
			presignedUrl = response.get("url").getAsString();
			contentType = response.get("contentType").getAsString();
			LOGGER.debug(fileName + " Received Pre-signed url");
		} catch (Exception e) {
			LOGGER.error(fileName + " Error while getting Pre-signed Url: ", e);
			return;
		}

		LOGGER.debug(fileName + " Executing PUT Operation to S3 bucket using Presigned url");

		final long startTime = System.currentTimeMillis();
		final byte[] fileContents;
		try {
			// The whole file is held in memory as one array.
			fileContents = FileUtils.readFileToByteArray(srcFile);
		} catch (IOException e) {
			LOGGER.error(fileName + " Error while reading file: " + e);
			return;
		}
		putToS3UsingPresignedUrl(presignedUrl, contentType, fileContents);
		final long stopTime = System.currentTimeMillis();
		final long elapsedTime = stopTime - startTime;
		// Elapsed time is logged in whole seconds. Integer division drops the remainder, so 1999
		// ms shows as 1(s).
		LOGGER.debug(fileName + " Time taken to upload using pre-signed url: " + elapsedTime / 1000 + "(s)");
	}

	/**
	 * Multipart upload: the init call returns an upload ID and one presigned URL per part, keyed
	 * by part number as a string. The parts are PUT concurrently and their ETags are posted to the
	 * completion endpoint.
	 */
	public static void uploadToS3Multipart(String buildId, String sessionId, String tenantId, String fileName, File srcFile) {
		final String initPartsUploadUrl = API_BASE_URL + INIT_PARTS_ENDPOINT + buildId;
		String uploadId = "";
		final TypeReference<HashMap<String, String>> typeRef
			= new TypeReference<HashMap<String, String>>() {
		};
		long startTime = System.currentTimeMillis();
		try {
			JsonObject initUploadPayload = new JsonObject();
			initUploadPayload.addProperty("fileName", fileName);
			initUploadPayload.addProperty("tenantId", tenantId);
			final long fileSize = srcFile.length();
			// One part per full part size, rounded down, with a minimum of 1. The same count sizes
			// the thread pool and is sent to the init endpoint. With part size S, a file of 2.5S
			// gives 2, and a file of 0.5S gives 1.
			int numThreads = fileSize > DIGYKUBE_LOGS_MULTIPART_UPLOAD_SIZE ? (int) (fileSize / DIGYKUBE_LOGS_MULTIPART_UPLOAD_SIZE) : 1;
			LOGGER.debug(fileName + " File size : " + fileSize);
			LOGGER.debug(fileName + " Initiating Threads: " + numThreads);
			// File.length() returns 0 for a missing file as well as an empty one, so both cases
			// end here.
			if (fileSize == 0) {
				LOGGER.debug("File " + fileName + " does not exist, so will not be uploaded.");
				return;
			}
			if (fileSize > maxLogFileSize()) {

				LOGGER.error("File " + fileName + " exceeds the maximum file size allowed for upload, so will not be uploaded. Filesize: " + fileSize / MB + "MB, Maximum log file size allowed: " + maxLogFileSize() + ". The maximum allowed file size can be increased via the property " + "pelralio.maxLogFileSizeInMB with a possible degradation in the performance of uploads and display in the dashboard.");
				return;
			}
			// The part count goes in as a path segment after buildId, so the API can issue that
			// many part URLs.
			final String requestUrl = !sessionId.isEmpty() ? initPartsUploadUrl + "/" + numThreads + "?sessionId=" + sessionId : initPartsUploadUrl + "/" + numThreads;
			LOGGER.debug("Init Parts Upload Url is : " + requestUrl);
			String responseJson = executePostRequest(requestUrl, initUploadPayload.toString());

			if(responseJson.toLowerCase().contains("error")) {
				LOGGER.error(fileName + "There was error response - {} for request: {} ", responseJson, requestUrl);
				return;
			}

			LOGGER.debug(fileName + " Received Presigned URLs for Parts");
			// Parsed as a flat string-to-string map holding "uploadId" plus entries "1", "2", ...
			// that the part tasks look up by part number.
			final HashMap<String, String> presignedUrlMap
				= new ObjectMapper().readValue(responseJson, typeRef);
			uploadId = presignedUrlMap.get("uploadId");
			LOGGER.debug(fileName + " Upload ID is : " + uploadId);
			ExecutorService executor = Executors.newFixedThreadPool(numThreads);
			InputStream input = new BufferedInputStream(new FileInputStream(srcFile));
			int partNumber = 1;
			long remSize = fileSize;
			// Keyed by part number so the completion payload lists parts in ascending order; the part
			// threads write to it concurrently.
			final Map<Integer, String> completedPartsMap = new ConcurrentSkipListMap<Integer, String>();
			do {
				// Every part before the last uses the fixed size, and the last part takes
				// everything that remains, so it can be almost twice the part size. With part size
				// S and a 2.5S file, part 1 is S and part 2 is the remaining 1.5S.
				long chunkSize = (partNumber < numThreads) ? DIGYKUBE_LOGS_MULTIPART_UPLOAD_SIZE : remSize;
				byte[] bytes = new byte[(int) chunkSize];
				int size = input.read(bytes);
				// A read can return fewer bytes than requested. The array is trimmed so that only
				// the bytes actually read are sent, and remSize drops by that count, so the loop
				// runs until the file is consumed.
				if (size < chunkSize) {
					bytes = Arrays.copyOfRange(bytes, 0, size);
				}
				remSize -= size;
				// The anonymous Runnable can only capture effectively final locals, hence these
				// copies.
				final byte[] actualBytes = bytes;
				final int actualPartNumber = partNumber;
				Runnable runnable = new Runnable() {
					public void run() {
						String eTag = sendPartToS3UsingPresignedUrl(presignedUrlMap.get(String.valueOf(actualPartNumber)), actualBytes);
						completedPartsMap.put(actualPartNumber, eTag);
					}
				};
				executor.execute(runnable);
				partNumber++;
			} while (remSize > 0);
			// Stops the pool from accepting tasks, then waits until every part task has finished,
			// so completedPartsMap holds all ETags before the payload is built.
			executor.shutdown();
			while (!executor.isTerminated()) {}
			input.close();
			final String completeUploadUrl = API_BASE_URL
				+ COMPLETE_MULTIPART_UPLOAD_ENDPOINT + buildId;
			// The completion payload carries PartsData plus uploadId, fileName and tenantId.
			final JsonObject completeUploadPayload = constructCompleteUploadPayload(completedPartsMap);
			completeUploadPayload.addProperty("uploadId", uploadId);
			completeUploadPayload.addProperty("fileName", fileName);
			completeUploadPayload.addProperty("tenantId", tenantId);
			final String url = !sessionId.isEmpty() ? completeUploadUrl + "?sessionId=" + sessionId : completeUploadUrl;
			responseJson = executePostRequest(
				url,
				completeUploadPayload.toString()
			);

			if(responseJson.toLowerCase().contains("error")) {
				LOGGER.error(fileName + "There was error response - {} for request: {} ", responseJson, url);
				return;
			}

			LOGGER.debug(fileName + " Multipart Upload Complete Response: " + responseJson);
			final long stopTime = System.currentTimeMillis();
			final long elapsedTime = stopTime - startTime;
			LOGGER.debug(fileName + " Time taken to upload using Pre-signed urls for Multipart: " + elapsedTime / 1000 + "(s)");
		} catch (Exception e) {
			LOGGER.error(fileName + " There was an error executing MultiPart Upload: ", e);
		}
	}

	/**
	 * Turns the map of part number to ETag into {"PartsData":[{"PartNumber":"1","ETag":...},...]},
	 * with part numbers written as strings. Keys follow the map's iteration order. For the
	 * ConcurrentSkipListMap passed in, that order is ascending, so {2:"b",1:"a"} yields part 1 and
	 * then part 2.
	 */
	private static JsonObject constructCompleteUploadPayload(Map<Integer, String> completedPartsMap) {
		List<Map<String, String>> partsList = new ArrayList<Map<String, String>>();
		for (final Integer key : completedPartsMap.keySet()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("PartNumber", key.toString());
			map.put("ETag", completedPartsMap.get(key));
			partsList.add(map);
		}
		JsonObject payload = new JsonObject();
		JsonArray jsonArray = new Gson().toJsonTree(partsList).getAsJsonArray();
		payload.add("PartsData", jsonArray);
		return payload;
	}

	/**
	 * Returns the limit in bytes from pelralio.maxLogFileSizeInMB. For example, "20" gives
	 * 20,971,520. An unset or unparsable value gives 50 MB.
	 */
	private static long maxLogFileSize() {
		try {
			final String value = DigyUtils.resolveAttribute("pelralio.maxLogFileSizeInMB");
			if (value == null) {
				return Constants.DEFAULT_MAX_LOG_FILE_SIZE_IN_MB * MB;
			}
			return Long.parseLong(value) * MB;
		} catch (Exception e) {
			return Constants.DEFAULT_MAX_LOG_FILE_SIZE_IN_MB * MB;
		}
	}
}
