/*
 * Fetches a BrowserStack session's detail JSON with basic auth, reads artifact URLs out of it,
 * waits a configured delay, then opens GET connections to those URLs and hands each one to
 * moveVideo or the four-argument moveLogs. uploadVideo follows the single video URL. uploadLogs
 * picks console and driver log URLs by test type and fetches console, driver and network logs in
 * parallel on its own pool of three threads. AutomationSession and SessionDetail mirror the JSON
 * shape that Gson fills by field name. Exceptions raised inside the request steps are logged, not
 * thrown to the caller.
 */
package com.pelralio.java.core;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserstackLogsUploader implements LogsUploader {

	private static final Logger LOGGER = LoggerFactory.getLogger(BrowserstackLogsUploader.class);
	/**
	 * Gson instances are thread-safe, so this one static instance is shared by all calls,
	 * including the parallel log tasks.
	 */
	private static final Gson GSON = new Gson();

	@Override
	public void uploadVideo(final String sessionId) {

		// A null from credentials() means no request is sent at all.
		String credentials = credentials();
		if (credentials == null) {
			return;
		}

		String baseUrl = "https://api.browserstack.com/automate/sessions/";
		// The comparison ignores case, so "mobile_app" also selects the app-automate host; a null
		// test type keeps the automate host because equalsIgnoreCase(null) returns false.
		if ("MOBILE_APP".equalsIgnoreCase(DigyUtils.testType())) {
			baseUrl = "https://api-cloud.browserstack.com/app-automate/sessions/";
		}

		// For session "abc" on the default host this gives ".../automate/sessions/abc.json".
		String urlStr = baseUrl + sessionId + ".json";

		// The credentials string is Base64 encoded exactly as returned, using the platform default
		// charset from getBytes().
		String basicAuthValue = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());

		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Authorization", basicAuthValue);

			int status = conn.getResponseCode();
			// Any status other than 200 ends the method quietly, with nothing logged.
			if (status == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader(new InputStreamReader((conn.getInputStream())));
				// Joining without a delimiter drops line breaks, which does not affect JSON
				// parsing.
				String detail = reader.lines().collect(Collectors.joining());
				reader.close();
				// If the JSON has no automation_session this throws NullPointerException, which
				// the catch below logs.
				String fullVideoUrl = GSON.fromJson(detail, SessionDetail.class).getAutomation_session().getVideo_url();

				// An interrupt during this wait raises InterruptedException, which also lands in
				// the catch below.
				Thread.sleep(DigyUtils.maxLogUploadWaitInMs());

				LOGGER.debug("video url: " + fullVideoUrl);
				LOGGER.debug("SessionId: " + sessionId);
				// The video URL is requested without the Authorization header.
				HttpURLConnection videoConnection = (HttpURLConnection) new URL(fullVideoUrl).openConnection();
				videoConnection.setRequestMethod("GET");
				int videoResponseCode = videoConnection.getResponseCode();
				LOGGER.debug("video response code: " + videoResponseCode);

				// The response code is passed along unchecked, so moveVideo also receives non-200
				// responses.
				moveVideo(sessionId, videoConnection, videoResponseCode);
			}
		} catch (Exception e) {
			LOGGER.error("Exception while collecting video logs.", e);
		}
	}

	@Override
	public void uploadLogs(final String sessionId) {

		String credentials = credentials();
		if (credentials == null) {
			return;
		}
		
		String baseUrl = "https://api.browserstack.com/automate/sessions/";
		if ("MOBILE_APP".equalsIgnoreCase(DigyUtils.testType())) {
			baseUrl = "https://api-cloud.browserstack.com/app-automate/sessions/";
		}
		String urlStr = baseUrl + sessionId + ".json";

		String basicAuthValue = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());

		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Authorization", basicAuthValue);

			int status = conn.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK) {

				String consoleLogsUrl;
				String driverLogsUrl;

				BufferedReader reader = new BufferedReader(new InputStreamReader((conn.getInputStream())));
				String detail = reader.lines().collect(Collectors.joining());
				reader.close();

				// MOBILE_APP reads the device and Appium log URLs; MOBILE_WEB and every other
				// value read the browser console URL.
				if ("MOBILE_APP".equalsIgnoreCase(DigyUtils.testType())) {
					consoleLogsUrl = GSON.fromJson(detail, SessionDetail.class).getAutomation_session()
							.getDevice_logs_url();
					driverLogsUrl = GSON.fromJson(detail, SessionDetail.class).getAutomation_session()
							.getAppium_logs_url();
				} else if ("MOBILE_WEB".equalsIgnoreCase(DigyUtils.testType())) {
					consoleLogsUrl = GSON.fromJson(detail, SessionDetail.class).getAutomation_session()
							.getBrowser_console_logs_url();

					if (!DigyUtils.isExternalCloudFarm()) {
						driverLogsUrl = GSON.fromJson(detail, SessionDetail.class).getAutomation_session()
								.getSelenium_logs_url();
					} else {
						// Only MOBILE_WEB reaches this branch, so baseUrl is the automate host,
						// e.g. ".../automate/sessions/abc/appiumlogs"; its "appiumlogs" suffix
						// makes moveLogs add the Authorization header.
						driverLogsUrl = baseUrl + sessionId + "/appiumlogs";
					}
				} else {
					consoleLogsUrl = GSON.fromJson(detail, SessionDetail.class).getAutomation_session()
							.getBrowser_console_logs_url();
					driverLogsUrl = GSON.fromJson(detail, SessionDetail.class).getAutomation_session()
							.getSelenium_logs_url();
				}

				// The HAR URL is read for every test type.
				final String networkLogsUrl = GSON.fromJson(detail, SessionDetail.class).getAutomation_session()
						.getHar_logs_url();

				Thread.sleep(DigyUtils.maxLogUploadWaitInMs());

				// Upload console, driver and network logs in parallel.
				Callable<Void> callableUploadConsoleLogs = new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						moveLogs(sessionId, consoleLogsUrl, "console", basicAuthValue);
						return null;
					}
				};
				Callable<Void> callableUploadDriverLogs = new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						moveLogs(sessionId, driverLogsUrl, "driver", basicAuthValue);
						return null;
					}
				};

				Callable<Void> callableUploadNetworkLogs = new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						moveLogs(sessionId, networkLogsUrl, "network", basicAuthValue);
						return null;
					}
				};

				List<Callable<Void>> taskList = new ArrayList<>();

				taskList.add(callableUploadConsoleLogs);
				taskList.add(callableUploadDriverLogs);
				taskList.add(callableUploadNetworkLogs);

				// invokeAll blocks until all three tasks finish, so the five-second get below
				// waits only on completed futures. A task's exception comes back wrapped in
				// ExecutionException, which ends the loop at the first failure and is logged by
				// the catch.
				ExecutorService executor = Executors.newFixedThreadPool(3);

				List<Future<Void>> results = executor.invokeAll(taskList);
				// The pool is created per call, so shutting it down here releases its threads.
				executor.shutdown();

				for (Future<Void> result : results) {
					result.get(5, TimeUnit.SECONDS);
				}
			}
		} catch (Exception e) {
			LOGGER.error("Exception while collecting text logs.", e);
		}
	}

	/**
	 * Opens a GET to one log URL and forwards the connection and its unchecked response code to
	 * the four-argument moveLogs overload along with the type label.
	 */
	private void moveLogs(final String sessionId, final String logsUrl, final String type, final String basicAuthValue)
			throws MalformedURLException, IOException {
		LOGGER.debug("Log url: " + logsUrl);
		LOGGER.debug("SessionId: " + sessionId);
		LOGGER.debug("Log Type: " + type);

		HttpURLConnection logsConnection = (HttpURLConnection) new URL(logsUrl).openConnection();
		logsConnection.setRequestMethod("GET");
		// Only URLs ending in "seleniumlogs", "appiumlogs" or "networklogs" get credentials; any
		// other URL, including one with a query string after those words, is requested without
		// them.
		if (logsUrl.endsWith("seleniumlogs") || logsUrl.endsWith("appiumlogs") || logsUrl.endsWith("networklogs")) {
			logsConnection.setRequestProperty("Authorization", basicAuthValue);
		}
		int logsResponseCode = logsConnection.getResponseCode();

		LOGGER.debug("Logs response code: " + logsResponseCode);
		moveLogs(sessionId, type, logsConnection, logsResponseCode);
	}

	/**
	 * Field names are the snake_case JSON keys because Gson maps by field name; renaming a field
	 * leaves it null after parsing. Keys missing from the response also stay null.
	 */
	public class AutomationSession {
		private String video_url;
		private String browser_console_logs_url;
		private String appium_logs_url;
		private String selenium_logs_url;
		private String har_logs_url;
		private String device_logs_url;

		/**
		 * @return the video_url
		 */
		public String getVideo_url() {
			return video_url;
		}

		/**
		 * @param videoUrl the video_url to set
		 */
		public void setVideo_url(String videoUrl) {
			video_url = videoUrl;
		}

		/**
		 * @return the browser_console_logs_url
		 */
		public String getBrowser_console_logs_url() {
			return browser_console_logs_url;
		}

		/**
		 * @param browserConsoleLogsUrl the browser_console_logs_url to set
		 */
		public void setBrowser_console_logs_url(String browserConsoleLogsUrl) {
			browser_console_logs_url = browserConsoleLogsUrl;
		}

		/**
		 * @return the appium_logs_url
		 */
		public String getAppium_logs_url() {
			return appium_logs_url;
		}

		/**
		 * @param appiumLogsUrl the appium_logs_url to set
		 */
		public void setAppium_logs_url(String appiumLogsUrl) {
			appium_logs_url = appiumLogsUrl;
		}

		/**
		 * @return the selenium_logs_url
		 */
		public String getSelenium_logs_url() {
			return selenium_logs_url;
		}

		/**
		 * @param seleniumLogsUrl the selenium_logs_url to set
		 */
		public void setSelenium_logs_url(String seleniumLogsUrl) {
			selenium_logs_url = seleniumLogsUrl;
		}

		/**
		 * @return the har_logs_url
		 */
		public String getHar_logs_url() {
			return har_logs_url;
		}

		/**
		 * @param harLogsUrl the har_logs_url to set
		 */
		public void setHar_logs_url(String harLogsUrl) {
			har_logs_url = harLogsUrl;
		}

		/**
		 * @return the device_logs_url
		 */
		public String getDevice_logs_url() {
			return device_logs_url;
		}

		/**
		 * @param deviceLogsUrl the device_logs_url to set
		 */
		public void setDevice_logs_url(String deviceLogsUrl) {
			device_logs_url = deviceLogsUrl;
		}

	}

	/**
	 * Wraps the top-level "automation_session" object; the getter returns null when that key is
	 * absent.
	 */
	public class SessionDetail {

		private AutomationSession automation_session;

		/**
		 * @return the automation_session
		 */
		public AutomationSession getAutomation_session() {
			return automation_session;
		}

		/**
		 * @param automationSession the automation_session to set
		 */
		public void setAutomation_session(AutomationSession automationSession) {
			automation_session = automationSession;
		}

	}
}
