/*
 * Downloads a finished session's video and text logs from the Sauce Labs REST API for the region
 * named in the hub URL. Each open connection and its status code go to moveVideo or to the other
 * moveLogs overload. The API host is fixed at construction; the path and the console log name
 * depend on DigyUtils.testType() and the configured Android mode. Both uploads first wait for the
 * configured delay, then send GET requests with Basic authentication built from credentials().
 * Nothing is fetched when the credentials or the region are unknown, and failures are logged
 * rather than thrown.
 */
package com.pelralio.java.core;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SaucelabsLogsUploader implements LogsUploader {
    
    private static final org.slf4j.Logger LOGGER =
        org.slf4j.LoggerFactory.getLogger(SaucelabsLogsUploader.class);

    private final String hubUrl;
    /**
     * Null when hubUrl names none of the four known regions. Both upload methods then return
     * without sending a request.
     */
    private final String baseUrl;

    public SaucelabsLogsUploader(String hubUrl) {
        this.hubUrl = hubUrl;
        baseUrl = getBaseUrl();
    }

    /**
     * The region is matched as a substring of the hub URL, checked in the order shown, and the
     * first match wins.
     */
    private String getBaseUrl() {
        if (hubUrl.contains("us-west-1")) {
            return "https://api.us-west-1.saucelabs.com";
        } else if (hubUrl.contains("eu-central-1")) {
            return "https://api.eu-central-1.saucelabs.com";
        } else if (hubUrl.contains("apac-southeast-1")) {
            return "https://api.apac-southeast-1.saucelabs.com";
        } else if (hubUrl.contains("us-east-1")) {
            return "https://api.us-east-1.saucelabs.com";
        } else {
            return null;
        }
    }
    
    /**
     * Real-device mobile app jobs use the rdc jobs path. That covers any mode other than
     * "emulator", including the default "real". Emulators and web tests use the REST jobs path.
     */
    private String getPath() {
        String mode = getMode();
        if("MOBILE_APP".equalsIgnoreCase(DigyUtils.testType()) && !"emulator".equalsIgnoreCase(mode)) {
            return "/v1/rdc/jobs/";
        }
        return "/rest/v1/jobs/";
    }
    
    /**
     * Defaults to "real" when the attribute is unset, which leads to the real-device path and log
     * name.
     */
    private String getMode() {
        String mode = DigyUtils.resolveAttribute("pelralio.saucelabs.android.mode");
        if(mode == null) {
            return "real";
        }
        return mode;
    }

    @Override
    public void uploadVideo(String sessionId) {
        String credentials = credentials();
        if (credentials == null || baseUrl == null) {
            return;
        }

        // The Basic auth value is the Base64 of credentials() encoded with the platform default
        // charset.
        final String basicAuthValue
                = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
        final String videoUrl = getBaseUrl() + getPath() + sessionId + "/video.mp4";
        try {
            // Sleeps for the configured wait before the GET. An interrupt lands in the catch, and
            // the video is skipped.
            Thread.sleep(DigyUtils.maxLogUploadWaitInMs());
            HttpURLConnection videoConnection = (HttpURLConnection) new URL(videoUrl).openConnection();
            videoConnection.setRequestMethod("GET");
            videoConnection.setRequestProperty("Authorization", basicAuthValue);

            int videoResponseCode = videoConnection.getResponseCode();
            moveVideo(sessionId, videoConnection, videoResponseCode);
            
        }
        catch (Exception e) {
            LOGGER.error("Exception while collecting video logs.", e);
        }
    }
    
    /**
     * Emulator jobs serve logcat.log, real devices serve deviceLogs, and everything else serves
     * console.json.
     */
    private String getConsoleLogFileName() {
        String mode = getMode();
        if("MOBILE_APP".equalsIgnoreCase(DigyUtils.testType())
                && "emulator".equalsIgnoreCase(mode)) {
            return "/logcat.log";
        }
        
        if("MOBILE_APP".equalsIgnoreCase(DigyUtils.testType())
                && !"emulator".equalsIgnoreCase(mode)) {
            return "/deviceLogs";
        }
        
        return "/console.json";  
    }
    
    @Override
    public void uploadLogs(String sessionId) {
        
        String credentials = credentials();
        if (credentials == null || baseUrl == null) {
            return;
        }

        final String basicAuthValue
                = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
        final String consoleLogsUrl = getBaseUrl() + getPath() + sessionId + getConsoleLogFileName();
        final String driverLogsUrl = getBaseUrl() + getPath() + sessionId + "/selenium-server.log";
        final String networkLogsUrl = getBaseUrl() + getPath() + sessionId + "/network.har";
        try {
            Thread.sleep(DigyUtils.maxLogUploadWaitInMs());

            Callable<Void> callableUploadConsoleLogs = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    SaucelabsLogsUploader.this.moveLogs(sessionId, consoleLogsUrl, "console", basicAuthValue);
                    return null;
                }
            };

            Callable<Void> callableUploadDriverLogs = new Callable<Void>(){
                @Override
                public Void call() throws Exception {
                    SaucelabsLogsUploader.this.moveLogs(sessionId, driverLogsUrl, "driver", basicAuthValue);
                    return null;
                }
            };

            Callable<Void> callableUploadNetworkLogs = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    SaucelabsLogsUploader.this.moveLogs(sessionId, networkLogsUrl, "network", basicAuthValue);
                    return null;
                }

            };

            List<Callable<Void>> taskList = new ArrayList<>();
            taskList.add(callableUploadConsoleLogs);
            taskList.add(callableUploadDriverLogs);
            taskList.add(callableUploadNetworkLogs);

            // The pool has two threads for three tasks, so the third task starts once one of the
            // first two finishes.
            ExecutorService executor = Executors.newFixedThreadPool(2);
            // invokeAll returns only after all three tasks have finished, so each get below
            // returns at once. A task failure is rethrown as an ExecutionException, which ends the
            // loop and is logged by the catch.
            List<Future<Void>> results = executor.invokeAll(taskList);
            executor.shutdown();
            for(Future<Void> result: results) {
                result.get(5, TimeUnit.SECONDS);
            }
        }
        catch (Exception e) {
            LOGGER.error("Exception while collecting text logs.", e);
        }
    }

    /**
     * Opens an authenticated GET on one log URL and passes the connection and status code to the
     * other moveLogs overload, labelled "console", "driver" or "network". Exceptions propagate to
     * the calling Callable.
     */
    private void moveLogs(
        String sessionId,
        String logsUrl,
        String type,
        String basicAuthValue
    ) throws MalformedURLException, IOException {
        HttpURLConnection logsConnection = (HttpURLConnection) new URL(logsUrl).openConnection();
        logsConnection.setRequestMethod("GET");
        logsConnection.setRequestProperty("Authorization", basicAuthValue);
        int logsResponseCode = logsConnection.getResponseCode();
        moveLogs(sessionId, type, logsConnection, logsResponseCode);
    }
}
