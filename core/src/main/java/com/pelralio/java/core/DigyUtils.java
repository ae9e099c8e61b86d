/*
 * Holds static helpers for a test-reporting library. Settings come from system properties or
 * classpath property files, and run inputs are checked locally and then against a remote
 * plan-detail endpoint. Init, result and summary calls go to the V1 or V2 runner chosen by
 * pelralio.digyRunnerVersion. After a test, the screenshot, an optional video, and the console,
 * driver and network logs are written to files and passed to S3UploadUtils; putObjectInS3 has its
 * own parallel multipart upload. The lazily loaded static Properties and the system property
 * pelralio.reporting.enabled are shared state: once authorizeInputs sets that property to false,
 * every reporting entry point returns early.
 */
package com.pelralio.java.core;

import com.pelralio.java.core.annotation.TestCaseInfo;
import com.pelralio.java.core.auth.Tenant;
import com.pelralio.java.core.model.Step;
import com.pelralio.java.core.v1.DigyRunner;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.HasExtensions;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;

public abstract class DigyUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(DigyUtils.class);
	/**
	 * Prefix for the build ID that resolveAttribute generates when pelralio.buildId is not set as
	 * a system property.
	 */
	private static final String AUTO_BUILD_ID_PREFIX = "AUTO-";
	/**
	 * Shared parser for Selenium 3 log responses; the authorization code builds its own Gson
	 * instances instead.
	 */
	private static final Gson GSON = new Gson();

	//Global level setting at configuration - can be overridden by system properties or command line arguments
	public static enum DigyRunnerVersion { V1, V2 };
	/**
	 * Used whenever pelralio.digyRunnerVersion is unset or not "v1"/"v2".
	 */
	private static final DigyRunnerVersion DEFAULT_DIGY_RUNNER_VERSION = DigyRunnerVersion.V2;


	/**
	 * Filled lazily by resolveAttribute and never cleared, so once it holds any entry the files
	 * are not read again.
	 */
	private static final Properties properties = new Properties();

	/**
	 * Tries pelralio.config.properties first and reads the default file only if the first left the
	 * properties empty. Every failure is swallowed, so with no readable file each attribute
	 * resolves to its system property or null.
	 */
	private static void loadProperties() {
		try {
			InputStream inputStream = DigyUtils.class.getResourceAsStream("/pelralio.config.properties");
			loadProperties(inputStream);
		} catch (Exception e) {
			//Swallow exception
		}

		// A config file that exists but holds no entries is treated the same as a missing one
		// here.
		if(properties.isEmpty()) {
			try {
				InputStream inputStream = DigyUtils.class.getResourceAsStream("/pelralio.default.config.properties");
				loadProperties(inputStream);
			} catch (Exception e) {
				//Swallow exception
			}
		}
	}

	/**
	 * A null stream, which getResourceAsStream returns when the resource is absent, is simply
	 * skipped.
	 */
	private static void loadProperties(InputStream inputStream) {
		if(inputStream != null) {
			try {
				properties.load(inputStream);
			} catch (IOException e) {
				//Swallow exception
			}
		}
	}

	/**
	 * Picks the rule set by runner version: V1 checks the seven core inputs, and V2 also needs
	 * environment, suite and module. The first missing input throws IllegalArgumentException. Only
	 * null counts as missing, so an empty string passes.
	 */
	public static void validateInputs(String projectName, String teamName, String buildId, String hubUrl, String localBrowser, String resultsApiUrl, String browserName, String environment, String suiteName, String moduleName) {
		DigyRunnerVersion version = digyRunnerVersion();
		switch (version){
		case V1:
			validateV1Inputs(projectName, teamName, buildId, hubUrl, localBrowser, resultsApiUrl, browserName);
			break;
		case V2:
			validateV2Inputs(projectName, teamName, buildId, hubUrl, localBrowser, resultsApiUrl, browserName, environment, suiteName, moduleName);
			break;
		default:
			break;
		}
	}

	/**
	 * Same as the overload above, but under V2 the client id and secret are also required; under
	 * V1 they are not checked.
	 */
	public static void validateInputs(String projectName, String teamName, String buildId, String hubUrl, String localBrowser, String resultsApiUrl, String browserName, String environment, String suiteName, String moduleName, String client_id, String client_secret) {
		DigyRunnerVersion version = digyRunnerVersion();
		switch (version){
		case V1:
			validateV1Inputs(projectName, teamName, buildId, hubUrl, localBrowser, resultsApiUrl, browserName);
			break;
		case V2:
			validateV2Inputs(projectName, teamName, buildId, hubUrl, localBrowser, resultsApiUrl, browserName, environment, suiteName, moduleName, client_id, client_secret);
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in a fixed order, so when several inputs are missing the message always names the
	 * project first, then team, build, hub, results API and browser.
	 */
	private static void validateV1Inputs(String projectName, String teamName, String buildId, String hubUrl, String localBrowser, String resultsApiUrl, String browserName) {
		if(projectName == null)
			throw new IllegalArgumentException("Project name should be supplied.");
		if(teamName == null)
			throw new IllegalArgumentException("Team name should be supplied.");
		if(buildId == null)
			throw new IllegalArgumentException("Build ID should be supplied.");
		// Hub URL and browser name are needed only for a non-API run whose localBrowser is null or
		// "false". Examples: testType API with no hub passes; WEB with localBrowser "true" passes;
		// WEB with localBrowser null throws. Any other localBrowser value, such as "yes", also
		// skips the check.
		if(hubUrl == null && !isApiTest() &&(localBrowser == null || "false".equalsIgnoreCase(localBrowser)))
			throw new IllegalArgumentException("Hub URL should be supplied.");
		if(resultsApiUrl == null)
			throw new IllegalArgumentException("Results API URL should be supplied.");
		if(browserName == null && !isApiTest() && (localBrowser == null || "false".equalsIgnoreCase(localBrowser)))
			throw new IllegalArgumentException("Browser name should be supplied.");		
	}

	/**
	 * The V1 checks run first, so a missing project name is reported before a missing environment.
	 */
	private static void validateV2Inputs(String projectName, String teamName, String buildId, String hubUrl, String localBrowser, String resultsApiUrl, String browserName, String environment, String suiteName, String moduleName) {
		validateV1Inputs(projectName, teamName, buildId, hubUrl, localBrowser, resultsApiUrl, browserName);
		if(environment == null)
			throw new IllegalArgumentException("Environment should be supplied.");
		if(suiteName == null)
			throw new IllegalArgumentException("Suite name should be supplied.");
		if(moduleName == null)
			throw new IllegalArgumentException("Module name should be supplied.");
	}
	
	private static void validateV2Inputs(String projectName, String teamName, String buildId, String hubUrl, String localBrowser, String resultsApiUrl, String browserName, String environment, String suiteName, String moduleName, String client_id, String client_secret) {
		validateV1Inputs(projectName, teamName, buildId, hubUrl, localBrowser, resultsApiUrl, browserName);
		if(environment == null)
			throw new IllegalArgumentException("Environment should be supplied.");
		if(suiteName == null)
			throw new IllegalArgumentException("Suite name should be supplied.");
		if(moduleName == null)
			throw new IllegalArgumentException("Module name should be supplied.");
		if(client_id == null)
			throw new IllegalArgumentException("Client id should be supplied");
		if(client_secret == null)
			throw new IllegalArgumentException("Client secret should be supplied");
	}

	/**
	 * Every rejection path sets the system property pelralio.reporting.enabled to "false". Because
	 * resolveAttribute prefers system properties, isDigyReportingEnabled then returns false for
	 * the rest of the JVM. Any exception, such as a missing key in the response, also disables
	 * reporting.
	 */
	public static void authorizeInputs(String client_id, String client_secret, String projectName) {
		try {
			// The result is empty when the request failed or returned a non-200 status, because
			// getUserOrgAndProjList then returns its initial empty map.
			Map<String, Object> mapObj = getUserOrgAndProjList(client_id, client_secret);
			if (Objects.isNull(mapObj) || mapObj.isEmpty()) {				
				LOGGER.error("User is NOT authorized. Reporting to Digy Dashboard will be skipped.");
				System.setProperty("pelralio.reporting.enabled", "false");
				return;
			}
				
			if (mapObj.get("error").toString() == "true") {
				
				LOGGER.error("Please check if the Pelralio client id and secret are configured properly. "
						+ "Reporting to Digy Dashboard will be skipped due to : " + mapObj.get("message").toString());
				System.setProperty("pelralio.reporting.enabled", "false");
				return;
            }
				
			Object body = mapObj.get("body");
			// Round-trips the body through JSON to turn Gson's untyped object tree into a
			// string-keyed map.
			Map<String, Object> bodyMapObj = new Gson().fromJson(new Gson().toJson(body), new TypeToken<HashMap<String, Object>>() {}.getType());
			// Stored before the slot check. Later log uploads pass Tenant.getTenantId() as the
			// tenant argument.
			Tenant.setTenantId(bodyMapObj.get("organization_id").toString());
			// Gson parses JSON numbers in untyped maps as Double, so the value goes through
			// BigDecimal; for example 50.0 becomes 50, and intValue drops any fraction.
			int testCasePlanCount = new BigDecimal(bodyMapObj.get("testcase_plan_count").toString()).intValue();
			int testCaseCurrentCount = new BigDecimal(bodyMapObj.get("testcase_current_count").toString()).intValue();
			// Remaining slots: a plan of 100 with 100 used gives 0 and rejects the run, while 100
			// with 97 used gives 3 and continues.
			int executionCount = testCasePlanCount - testCaseCurrentCount;
			if (executionCount <= 0) {
				LOGGER.error("Execution slots are not available or subscription ended. Reporting to Digy Dashboard will be skipped.");
				System.setProperty("pelralio.reporting.enabled", "false");
				return;
			}
			List<Object> projectsList = (List<Object>)bodyMapObj.get("projects");

			Map<String, String> projectsMap = new HashMap<String, String>();
			// Names and IDs are trimmed, and a repeated name keeps the last ID. Only the names are
			// checked below.
			for (Object o : projectsList) {
				Map<String, Object> project = new Gson().fromJson(new Gson().toJson(o), new TypeToken<HashMap<String, Object>>() {}.getType());
				projectsMap.put(project.get("name").toString().trim(), project.get("id").toString().trim());
			}
			
			// The match ignores case and surrounding spaces, so " Shop " matches a project named
			// "shop".
			if (! mapContainsKeyNamed(projectName, projectsMap)) {
				LOGGER.error("Project name does not exist. Reporting to Digy dashboard will be skipped.");
				System.setProperty("pelralio.reporting.enabled", "false");
			}				
		} catch (Exception e) {
			LOGGER.error("Unexpected error occurred, please check if your Pelralio client id and "
					+ "secret is configured properly. Reporting to Digy Dashboard will be skipped.", e);
			System.setProperty("pelralio.reporting.enabled", "false");
		}
	}
	
	/**
	 * A linear scan, because the keys keep their original case. A null key throws
	 * NullPointerException, which authorizeInputs catches and treats as a failed authorization.
	 */
	private static boolean mapContainsKeyNamed(String key, Map<String, String> projectsMap) {
		for(CharSequence cs : projectsMap.keySet()) 
			if(key.trim().toLowerCase().equals(cs.toString().trim().toLowerCase())) 			
				return true;
		
		return false;
	}
	
	/**
	 * POSTs the credentials as JSON to the configured base URL plus API path and parses a 200
	 * reply into a map. Any other status, or any exception, is only logged and the empty map is
	 * returned, so callers see failure only as an empty result.
	 */
	private static Map<String, Object> getUserOrgAndProjList(String client_id, String client_secret) {
		JsonObject data = new JsonObject();
		data.addProperty("client_id", client_id);
		data.addProperty("client_secret", client_secret);
		URL url;
		HttpURLConnection connection;
		Map<String, Object> mapObj = new HashMap<String,Object>();
		int responseCode;
		try {
			String baseUrl = resolveAttribute("pelralio.baseUrlProjPlanDetail");
			String apiPath = resolveAttribute("pelralio.apiPathProjPlanDetail");
			String urlStr = baseUrl + apiPath;
			url = new URL(urlStr);			
			 connection = (HttpURLConnection) url.openConnection();
			 
			 connection.setRequestMethod("POST");
	         connection.setRequestProperty("Content-Type", "application/json");
	         connection.setDoOutput(true);
             OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
	         wr.write(data.toString());
	         wr.flush();
	         wr.close();		 
	         
	         responseCode = connection.getResponseCode();
			 // Only exactly 200 is parsed; every other code, including other 2xx codes, takes the
			 // logging branch.
			 if(responseCode==200) {
				 BufferedReader in = new BufferedReader(
						 new InputStreamReader(connection.getInputStream()));
				 String inputLine;
				 StringBuilder response = new StringBuilder();
				    
				 while ((inputLine = in.readLine()) != null){
				     response.append(inputLine).append('\n');
				 }
				 in.close();
				 mapObj = new Gson().fromJson(response.toString(), new TypeToken<HashMap<String, Object>>() {}.getType());
				 // The server's error details are logged here, but the map is still returned so
				 // that authorizeInputs can decide.
				 if (mapObj.get("error").toString() == "true" && mapObj.get("success").toString() == "false") {
					 LOGGER.error("statusCode = " + mapObj.get("statusCode").toString());
					 LOGGER.error("message = " + mapObj.get("message").toString());
				 }				 
			 }else {
				 LOGGER.error("response code = "+responseCode);
				 LOGGER.error("Error message = "+connection.getResponseMessage());
			 }
			 
			
		} catch (Exception e) {
			LOGGER.error("Unexpected error while getting list of allowed projects: "+e.getMessage(), e);
		}
		return mapObj;
		
	}
	
	/**
	 * A system property always wins over the config files. "pelralio.buildId" is never read from the
	 * files: with no system property, each call returns a fresh "AUTO-" plus random UUID, so two
	 * calls give two different IDs. The files are loaded lazily, and loading is tried again on
	 * every call while both files leave the properties empty.
	 */
	public static String resolveAttribute(String name) {
		String systemValue = System.getProperty(name);		
		if("pelralio.buildId".equalsIgnoreCase(name)) {
			return systemValue == null?AUTO_BUILD_ID_PREFIX+UUID.randomUUID().toString():systemValue;
		}

		if(properties.isEmpty()) {
			loadProperties();
		}

		String propValue = properties.getProperty(name);

		return systemValue == null?propValue:systemValue;
	}
	
	/**
	 * Reads only system properties, never the config files. Anything but a case-insensitive
	 * "true", including an unset property, gives false.
	 */
	public static boolean resolveBooleanAttribute(String name) {
		String systemValue = System.getProperty(name);
		boolean retVal = false;
		
        if(systemValue != null && systemValue.equalsIgnoreCase(String.valueOf(true))) 
        	retVal = true;
        
        return retVal;
    }
	
	/**
	 * Also reads only system properties. Unset gives 10, and a non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	public static int resolveNumericAttribute(String name) {
        String systemValue = System.getProperty(name);
        
        if(systemValue != null)
            return Integer.parseInt(systemValue);
        else
            return 10;
    }

	/**
	 * On by default: unset or "true" in any case returns true, and any other value, such as "no",
	 * returns false.
	 */
	public static boolean isDigyReportingEnabled() {
		String reportingEnabled = resolveAttribute("pelralio.reporting.enabled");
		if(reportingEnabled == null || "true".equalsIgnoreCase(reportingEnabled)) {
			return true;
		}
		return false;
	}

	/**
	 * Opt-in: both log capture "true" and reporting enabled are needed, so turning reporting off
	 * also stops every upload guarded by this check.
	 */
	public static boolean isDigyLogCaptureEnabled() {
		String logCaptureEnabled = resolveAttribute("pelralio.log.capture.enabled");
		if("true".equalsIgnoreCase(logCaptureEnabled) && isDigyReportingEnabled()) {
			return true;
		}
		return false;
	}
	
	public static boolean isRetryEnabled() {
		String retryEnabled = DigyUtils.resolveAttribute("pelralio.retry.enabled");
		if("true".equalsIgnoreCase(retryEnabled)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Unset or unparsable values give 2. For example "three" gives 2, while "-1" parses and is
	 * returned as -1.
	 */
	public static int retryCount() {
		try {
			String retryCountAsString = resolveAttribute("pelralio.retry.count");
	        if(retryCountAsString == null)
	            return 2;
			
			return Integer.parseInt(retryCountAsString);
		} catch (Exception e) {
			return 2;
		}		
	}
	
	public static DigyRunnerVersion digyRunnerVersion() {
		String versionString = DigyUtils.resolveAttribute("pelralio.digyRunnerVersion");
		// Matching ignores case, so "V1" and "v1" both select V1.
		if("v1".equalsIgnoreCase(versionString)) {
			return DigyRunnerVersion.V1;
		} else if("v2".equalsIgnoreCase(versionString)) {
			return DigyRunnerVersion.V2;
		}
		return DEFAULT_DIGY_RUNNER_VERSION;
	}

	/**
	 * The Selenium version key is chosen by pelralio.browser. Callers test whether the result starts
	 * with "4" to pick the log-fetching path.
	 */
	public static String seleniumVersion() {
		// The result is null when the chosen key is unset in both system properties and the files.
		if("browserstack".equalsIgnoreCase(resolveAttribute("pelralio.browser"))) {
			return resolveAttribute("pelralio.browserstack.seleniumVersion");
		}
		else if("saucelabs".equalsIgnoreCase(resolveAttribute("pelralio.browser"))) {
			return resolveAttribute("pelralio.saucelabs.seleniumVersion");
		}
		return resolveAttribute("pelralio.seleniumVersion");
	}

	/**
	 * The per-wait limit in milliseconds; unset or unparsable values fall back to
	 * Constants.DEFAULT_LOG_UPLOAD_WAIT_IN_MS. awaitTerminationAfterShutdown multiplies it by 12.
	 */
	public static long maxLogUploadWaitInMs() {
		try {
			String value = resolveAttribute("pelralio.logUploadWaitInMs");
			if(value == null)
				return Constants.DEFAULT_LOG_UPLOAD_WAIT_IN_MS;

			return Long.parseLong(value);
		} catch (Exception e) {
			return Constants.DEFAULT_LOG_UPLOAD_WAIT_IN_MS;
		}				
	}
	
	public static void init(String projectName, String teamName, String buildId, String hubUrl, String resultsApiUrl, WebDriver driverForInit, String suiteName, String appVersion, String environment, String framework, String moduleName, String tester, String ba, String developer) throws MalformedURLException {
		// Uses the current time as the run start and joins project, team and build with '#'; for
		// example "Shop", "QA", "42" gives the summary key "Shop#QA#42".
		init(projectName, teamName, buildId, hubUrl, resultsApiUrl, driverForInit, System.currentTimeMillis(), suiteName, appVersion, environment, framework, moduleName, tester, ba, developer, projectName + '#' + teamName + '#' + buildId);
	}

	/**
	 * The same with the run's start time and summary key given, so that several supports can
	 * report into one run.
	 */
	public static void init(String projectName, String teamName, String buildId, String hubUrl, String resultsApiUrl, WebDriver driverForInit, long startTime, String suiteName, String appVersion, String environment, String framework, String moduleName, String tester, String ba, String developer, String resultSummaryId) throws MalformedURLException {
		if(!DigyUtils.isDigyReportingEnabled()) {
			return;
		}

		DigyRunnerVersion version = digyRunnerVersion();
		switch (version){
		case V1:
			// V1 takes only the core fields and start time; suite, version, environment,
			// framework, module, people and summary key are not passed on.
			DigyRunner.getInstance().init(projectName, teamName, buildId, hubUrl, resultsApiUrl, driverForInit, startTime);
			break;
		case V2:
			com.pelralio.java.core.v2.DigyRunner.getInstance().init(projectName, teamName, buildId, hubUrl, resultsApiUrl, driverForInit, startTime, suiteName, appVersion, environment, framework, moduleName, tester, ba, developer, resultSummaryId);
			break;
		default:
			break;
		}		
	}

	public static void sendResult(WebDriver webDriver, String testCaseName, TestStatus testStatus, Throwable error, TestCaseInfo testCaseInfo, long startTime) {
		// Passes null for the BDD steps; the V1 branch ignores steps either way.
		sendSerenityBDDResult(webDriver, testCaseName, testStatus, error, testCaseInfo, startTime, null);
	}

	/**
	 * Same as sendResult; the V2 result also carries the scenario's BDD step tree.
	 */
	public static void sendSerenityBDDResult(WebDriver webDriver, String testCaseName, TestStatus testStatus, Throwable error, TestCaseInfo testCaseInfo, long startTime, List<Step> bddSteps) {
		if(!DigyUtils.isDigyReportingEnabled()) {
			return;
		}

		DigyRunnerVersion version = digyRunnerVersion();
		switch (version){
		case V1:
			DigyRunner.getInstance().sendResult(webDriver, testCaseName, testStatus, error, testCaseInfo, startTime);
			break;
		case V2:
			com.pelralio.java.core.v2.DigyRunner.getInstance().sendSerenityBDDResult(webDriver, testCaseName, testStatus, error, testCaseInfo, startTime, bddSteps);
			break;
		default:
			break;
		}
	}

	public static void sendResultsSummary(WebDriver driverForSummary, int passedCount, int failedCount, int skippedCount) {
		if(!DigyUtils.isDigyReportingEnabled()) {
			return;
		}
		DigyRunnerVersion version = digyRunnerVersion();
		switch (version){
		case V1:
			// Both runners get the current time as the summary end time.
			DigyRunner.getInstance().sendResultSummary(driverForSummary, passedCount, failedCount, skippedCount, System.currentTimeMillis());
			break;
		case V2:
			com.pelralio.java.core.v2.DigyRunner.getInstance().sendResultSummary(driverForSummary, passedCount, failedCount, skippedCount, System.currentTimeMillis());
			break;
		default:
			break;
		}

		// Build ID and start time are always read from the V2 runner, even when V1 was selected,
		// to form the folder name for the terminal log.
		com.pelralio.java.core.v2.DigyRunner digyRunnerInstance = com.pelralio.java.core.v2.DigyRunner.getInstance();
		uploadTerminalLogs(digyRunnerInstance.getBuildId(), digyRunnerInstance.getStartTime());

		try {
            // Removes the Firefox extension file from the working directory if it is a regular
            // file; a failure is only logged at debug level.
            File ffXPIFile = new File("DigyConsoleLogCollector.xpi");
            if(ffXPIFile.exists() && !ffXPIFile.isDirectory()) {
                FileUtils.forceDelete(ffXPIFile);
            }
        } catch (Exception e) {
            LOGGER.debug("DigyConsoleLogCollector Extension could not be cleaned up.", e);
        }
	}

	/**
	 * Uploads logs/terminal_log.txt, relative to the working directory, under a folder made of
	 * build ID, dash and start time, for example "B7-12345". Any exception is logged and dropped.
	 */
	private static void uploadTerminalLogs(String buildId, long startTime) {
		if(!isDigyLogCaptureEnabled()) {
			return;
		}
		try {
			File terminalLogsFile = new File("logs/terminal_log.txt");
			String folderName = buildId+"-"+startTime;
			LOGGER.debug("Tenant ID is set as: {}", Tenant.getTenantId());
			S3UploadUtils.uploadToS3Multipart(buildId, folderName, Tenant.getTenantId(), "terminal_log.txt", terminalLogsFile);
		} catch (Exception e) {
			LOGGER.error("Terminal logs could not be captured."+e);
		}
	}

	/**
	 * For each request number i from 1 to the V2 runner's request count, uploads and deletes
	 * "<session>-i-api-request.log" and its matching response file. Both files share one try, so
	 * when the request upload fails, that number's response file is skipped, but later numbers are
	 * still tried. The response count is only logged.
	 */
	public static void uploadAPILogs(String testCaseName) {
		if(!isDigyLogCaptureEnabled()) {
			return;
		}
		LOGGER.debug("Requests count: "+com.pelralio.java.core.v2.DigyRunner.getInstance().getRequestsCount());
		LOGGER.debug("Responses count: "+com.pelralio.java.core.v2.DigyRunner.getInstance().getResponsesCount());
		String sessionId = com.pelralio.java.core.v2.DigyRunner.getInstance().getAPITestSessionId(testCaseName);
		String buildId = com.pelralio.java.core.v2.DigyRunner.getInstance().getBuildId();
		for(int i=1; i<=com.pelralio.java.core.v2.DigyRunner.getInstance().getRequestsCount(); i++) {
			String requestFileName = sessionId+"-"+i+"-api-request.log";
			String responseFileName = sessionId+"-"+i+"-api-response.log";
			LOGGER.debug("Request file name: "+requestFileName);
			LOGGER.debug("Response file name: "+responseFileName);
			try {
			File requestLogFile = new File(requestFileName);
			S3UploadUtils.uploadToS3Multipart(buildId, sessionId, Tenant.getTenantId(), i+"-api-request.log", requestLogFile);
			FileUtils.forceDelete(requestLogFile);

			File responseLogFile = new File(responseFileName);
			S3UploadUtils.uploadToS3Multipart(buildId, sessionId, Tenant.getTenantId(), i+"-api-response.log", responseLogFile);
			FileUtils.forceDelete(responseLogFile);

			}catch(Exception e) {
				//Swallow
			}
		}
	}

	/**
	 * Gathers one browser session's files in order: screenshot, optional video, then console,
	 * driver and network logs in parallel. Each step swallows its own failure, so one missing
	 * artifact does not stop the others.
	 */
	public static void uploadLogs(WebDriver webDriver) {
		if(!isDigyLogCaptureEnabled()) {
			return;
		}
		// The ID comes from the driver, falling back to the "sessionId" capability when the driver
		// holds none. Non-remote drivers give "", so their file names start with an empty prefix.
		String sessionId = webDriver instanceof RemoteWebDriver?
				(((RemoteWebDriver)webDriver).getSessionId() == null?
						((RemoteWebDriver)webDriver).getCapabilities().getCapability("sessionId").toString():((RemoteWebDriver)webDriver).getSessionId().toString())
				:"";
		String buildId = com.pelralio.java.core.v2.DigyRunner.getInstance().getBuildId();

		try{
			// A driver that cannot take screenshots fails this cast, and the screenshot is
			// skipped.
			TakesScreenshot screenShotter = (TakesScreenshot) webDriver;
			File screenshotFile = screenShotter.getScreenshotAs(OutputType.FILE);
			S3UploadUtils.uploadToS3Multipart(buildId, sessionId, Tenant.getTenantId(), "screenshot.png", screenshotFile);
			FileUtils.forceDelete(screenshotFile);
		}catch(Exception e) {

		}

		if(captureVideoFromScreenshots()) {
			try{
				// A recording driver is stopped first; the video is then read from
				// session_logs/<session>_video.mp4, uploaded and deleted.
				if(webDriver instanceof CustomVideoRecorder) {
					((CustomVideoRecorder)webDriver).stopVideoRecording();
				}
				File videoFile = new File("session_logs/"+sessionId+"_video.mp4");
				S3UploadUtils.uploadToS3Multipart(buildId, sessionId, Tenant.getTenantId(), "video.mp4", videoFile);
				FileUtils.forceDelete(videoFile);
			}catch(Exception e) {
			}
		}

		Callable<Void> callableUploadConsoleLogs = new Callable<Void>() {
			public Void call() throws Exception {
				uploadConsoleLogs(webDriver, sessionId);
				return null;
			}
		};

		Callable<Void> callableUploadDriverLogs = new Callable<Void>() {
			public Void call() throws Exception {
				uploadDriverLogs(webDriver, sessionId);
				return null;
			}
		};

		Callable<Void> callableUploadNetworkLogs = new Callable<Void>() {
			public Void call() throws Exception {
				uploadNetworkLogs(webDriver, sessionId);
				return null;
			}
		};


		List<Callable<Void>> taskList = new ArrayList<Callable<Void>>();
		taskList.add(callableUploadConsoleLogs);
		taskList.add(callableUploadDriverLogs);
		taskList.add(callableUploadNetworkLogs);
		// Three threads, so that all three log uploads run at the same time.
		ExecutorService executor = Executors.newFixedThreadPool(3);

		try {
			// invokeAll blocks until all three tasks have completed, normally or by exception. The
			// pool is then shut down, and each result is read only to discard any task exception.
			List<Future<Void>> results = executor.invokeAll(taskList);
			awaitTerminationAfterShutdown(executor);
			for(Future<Void> result:results) {
				try {
					result.get();
				}catch(Exception e) {
					//Swallow
				}
			}
		} catch (Exception e) {
			//Swallow
		}
	}

	/**
	 * Waits up to 12 times the log upload limit and then interrupts any remaining tasks; an
	 * interrupt or other error while waiting also forces shutdownNow. For example, a limit of 5000
	 * ms gives a 60000 ms wait.
	 */
	private static void awaitTerminationAfterShutdown(ExecutorService executor) {
		try {
			executor.shutdown();
			if (!executor.awaitTermination((12*maxLogUploadWaitInMs()), TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
			}
		} catch (Exception ex) {
			executor.shutdownNow();
		}
	}

	/**
	 * A new client is built on every call from the configured access key, secret and region; the
	 * caller closes it.
	 */
	private static S3Client s3Client() {
		return  S3Client.builder()
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(DigyUtils.resolveAttribute("pelralio.logs.AWS_ACCESS_KEY_ID"), DigyUtils.resolveAttribute("pelralio.logs.AWS_SECRET_ACCESS_KEY"))))
				.region(Region.of(DigyUtils.resolveAttribute("pelralio.logs.AWS_REGION")))
				.build();
	}

	/**
	 * Sends the whole file in one PUT through a new client, which the try-with-resources closes.
	 */
	public static void putObjectInS3WithoutMultipart(String bucketName, String keyName, File srcFile) {
		PutObjectRequest request = PutObjectRequest.builder().bucket(bucketName).key(keyName).build();

		try (S3Client s3 = s3Client()) {
			s3.putObject(request, RequestBody.fromFile(srcFile));
		}
	}

	public static void putObjectInS3(String bucketName, String keyName, File srcFile) throws IOException {
		// Uses 20 upload threads by default.
		putObjectInS3(bucketName, keyName, srcFile, 20);
	}

	/**
	 * Starts a multipart upload and reads the file in chunks of
	 * Constants.DIGYKUBE_LOGS_MULTIPART_UPLOAD_SIZE. Each chunk goes up as a numbered part on its
	 * own pool task, and all tasks share one S3 client. Parts are gathered in a TreeMap keyed by
	 * part number, so they are listed in ascending order when the upload is completed, as S3
	 * requires.
	 */
	public static void putObjectInS3(String bucketName, String keyName, File srcFile, int threads) throws IOException {
		try (S3Client s3 = s3Client()) {
			ExecutorService executor = Executors.newFixedThreadPool(threads);

			CreateMultipartUploadRequest.Builder builder = CreateMultipartUploadRequest.builder().bucket(bucketName).key(keyName);

			// Only keys ending in "mp4" get the video/mp4 content type; no content type is set for
			// other keys.
			if(keyName.endsWith("mp4")) {
				builder.contentType("video/mp4");
			}
			CreateMultipartUploadResponse response = s3.createMultipartUpload(builder.build());
			String uploadId = response.uploadId();

			LOGGER.debug("Uploading to S3 " + keyName);
			int chunkSize = Constants.DIGYKUBE_LOGS_MULTIPART_UPLOAD_SIZE;
			byte[] bytes = new byte[chunkSize];

			Map<Integer, CompletedPart> completedPartsMap = Collections.synchronizedMap(new TreeMap<Integer, CompletedPart>());
			List<Future<?>> partUploads = new ArrayList<>();
			try (InputStream input = new BufferedInputStream(new FileInputStream(srcFile))) {
				// Part numbers start at 1, as S3 multipart uploads require.
				for(int partNumber = 1, size = 0; (size = input.read(bytes)) != -1; partNumber++) {
					// A read shorter than the chunk size trims the buffer so the part carries only
					// the bytes read. For a file of 2.5 chunks, parts 1 and 2 are full and part 3
					// holds the last half chunk.
					if(size < chunkSize) {
						bytes = Arrays.copyOfRange(bytes, 0, size);
					}
					// Each part gets its own copy, since the read buffer is reused for the next chunk
					byte[] actualBytes = bytes.clone();
					// An effectively final copy of the part number for the anonymous task to
					// capture.
					int actualPartNumber = partNumber;

					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							UploadPartRequest uploadPartRequest = UploadPartRequest.builder()
									.bucket(bucketName)
									.key(keyName)
									.uploadId(uploadId)
									.partNumber(actualPartNumber)
									.build();

							RequestBody chunkData = RequestBody.fromBytes(actualBytes);
							String eTag = s3.uploadPart(uploadPartRequest, chunkData).eTag();

							CompletedPart part = CompletedPart.builder().partNumber(actualPartNumber).eTag(eTag).build();
							// The synchronized map lets parallel part tasks record their ETags
							// safely.
							completedPartsMap.put(actualPartNumber, part);
						}
					};

					partUploads.add(executor.submit(runnable));
				}
			} finally {
				// Shutdown runs in finally, so the pool takes no new tasks even if reading fails;
				// parts already submitted keep running.
				executor.shutdown();
			}
			// Spins until every submitted part task has ended, successfully or not.
			while (!executor.isTerminated()) {}

			// A failed part fails the whole upload instead of completing it without that part.
			for (Future<?> partUpload : partUploads) {
				try {
					partUpload.get();
				} catch (Exception e) {
					throw new IOException("Upload of a part of " + keyName + " failed.", e);
				}
			}

			CompletedMultipartUpload completedMultipartUpload = CompletedMultipartUpload.builder().parts(completedPartsMap.values()).build();

			CompleteMultipartUploadRequest completeMultipartUploadRequest = CompleteMultipartUploadRequest.builder().bucket(bucketName).key(keyName).uploadId(uploadId).multipartUpload(completedMultipartUpload).build();

			s3.completeMultipartUpload(completeMultipartUploadRequest);
		}
	}

	/**
	 * Writes the session's console log to a file, uploads it as console_log.txt and deletes it.
	 */
	private static void uploadConsoleLogs(WebDriver webDriver, String sessionId) throws IOException {
		String consoleLogFileName = "console_log.txt";
		File consoleLogFile;

		// Drivers without extension support read console logs through the logging API when on an external cloud farm or a non-Firefox browser; otherwise the logs gathered by the collector extension are pumped via script
		if (!(webDriver instanceof HasExtensions) && (isExternalCloudFarm() || !"firefox".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.browser")))) {
			// The file goes in the working directory, for example "abc123_console_log.txt".
			consoleLogFile = new File(sessionId + "_" + consoleLogFileName);

			if (DigyUtils.seleniumVersion().startsWith("4")) {
				List<LogEntry> consoleLogEntries = getLogsForSelenium4(webDriver, "browser");
				for(LogEntry log:consoleLogEntries) {
					// Entries whose message contains "digy" (case-sensitive) are dropped. Each
					// kept entry is appended, so the file is created on the first write and does
					// not exist if no entry is kept.
					if(!log.getMessage().contains("digy")) {
						FileUtils.write(consoleLogFile, log.toString()+System.lineSeparator(), "utf-8", true);
					}
				}
			} else {
				// On Selenium 3 the logs are fetched over HTTP from the hub, which defaults to
				// localhost:4444 when none is configured.
				String hubUrl = DigyUtils.resolveAttribute("pelralio.hubUrl")==null?"http://localhost:4444":DigyUtils.resolveAttribute("pelralio.hubUrl");
				String logUrl = hubUrl+"/session/"+sessionId+"/log";

				String logs = getLogsForSelenium3(logUrl, "browser");
				// A failed fetch yields {"value":[]}, so the loop then runs zero times.
				List<LogEntryV3> consoleLogEntries = GSON.fromJson(logs, Logs.class).getValue();
				for (LogEntryV3 log : consoleLogEntries) {
					if (!log.getMessage().contains("digy")) {
						FileUtils.write(consoleLogFile, log.toString() + System.lineSeparator(), "utf-8", true);
					}
				}
			}
		} else {
			try {
			// Calls pump() on the page's DigyConsoleLogCollector_logs object; a page without that
			// object returns an empty list.
			List<Object> rawLogs = (List<Object>) ((JavascriptExecutor) webDriver).executeScript("return window.DigyConsoleLogCollector_logs ? window.DigyConsoleLogCollector_logs.pump() : [];");
            List<Log> logs = new ArrayList<>();
            for(Object rawLog:rawLogs) {
                logs.add(new Log((Map<String, String>)rawLog));
            }
			// Creates session_logs and the file if they are absent, then appends one
			// "timestamp:level:message" line per entry.
			File file = ensurelogFileIsPresent(getConsoleLogFileName(sessionId));
            FileUtils.write(file, getConsoleLogsString(logs), "utf-8", true);
			}catch (Exception e){
				//Swallow
			}
			// This path is the same one getConsoleLogFileName builds, so the upload picks up what
			// the script branch wrote.
			consoleLogFile = new File("session_logs/" + sessionId + "_" + consoleLogFileName) ;
		}
		String buildId = com.pelralio.java.core.v2.DigyRunner.getInstance().getBuildId();
		S3UploadUtils.uploadToS3Multipart(buildId, sessionId, Tenant.getTenantId(), "console_log.txt", consoleLogFile);
		FileUtils.forceDelete(consoleLogFile);
	}

	/**
	 * One console entry from the page script; a missing key stays null and prints as "null" in
	 * getConsoleLogsString.
	 */
	private static class Log {
		private final String timestamp;
		private final String level;
		private final String message;
		public Log(Map<String, String> map) {
			this.timestamp=map.get("timestamp");
			this.level = map.get("level");
			this.message = map.get("message");
		}

		public String getMessage() {
			return message;
		}

		public String getLevel() {
			return level;
		}

		public String getTimestamp() {
			return timestamp;
		}
	}

    /**
     * For example, the entry {timestamp 12, level INFO, message hi} gives "12:INFO:hi" followed by
     * the line separator.
     */
    private static String getConsoleLogsString(List<Log> consoleLogs) {
        StringBuilder logs = new StringBuilder();
        for(Log consoleLog:consoleLogs) {
            logs.append(consoleLog.getTimestamp()).append(":").append(consoleLog.getLevel()).append(":").append(consoleLog.getMessage()).append(System.lineSeparator());
        }

        return logs.toString();
    }

    private static String getConsoleLogFileName(String sessionId) {
        return "session_logs/" + sessionId + "_console_log.txt";
    }

    /**
     * mkdirs and createNewFile leave an existing directory and file as they are, so repeated calls
     * keep earlier content. The caller's name must already include the session_logs/ prefix to
     * land in that directory.
     */
    public static File ensurelogFileIsPresent(String logFileName) throws IOException {
        File dir = new File("session_logs");
        dir.mkdirs();
        File file = new File(logFileName);
        file.createNewFile();
        return file;
    }

	/**
	 * Appends "]" to session_logs/<session>_driver_log.txt, creating the file if needed, then
	 * uploads and deletes it.
	 */
	private static void uploadDriverLogs(WebDriver webDriver, String sessionId) throws IOException {
		String driverLogFileName = "driver_log.txt";
		File driverLogFile = new File("session_logs/"+sessionId+"_"+driverLogFileName);
		FileUtils.write(driverLogFile, "]", "utf-8", true);

		String buildId = com.pelralio.java.core.v2.DigyRunner.getInstance().getBuildId();
		S3UploadUtils.uploadToS3Multipart(buildId, sessionId, Tenant.getTenantId(), "driver_log.txt", driverLogFile);
		FileUtils.forceDelete(driverLogFile);
	}

	/**
	 * Keeps only the DevTools performance events for requests sent and responses received, matched
	 * on the quoted event name, and writes them to "<session>_network_log.txt" in the working
	 * directory.
	 */
	private static void uploadNetworkLogs(WebDriver webDriver, String sessionId) throws IOException {
		String perfLogFileName = "network_log.txt";
		File perfLogFile = new File(sessionId+"_"+perfLogFileName);

		if (DigyUtils.seleniumVersion().startsWith("4")) {
			List<LogEntry> perfLogEntries = getLogsForSelenium4(webDriver, "performance");
			for(LogEntry log:perfLogEntries) {
				if(log.getMessage().contains("\"Network.requestWillBeSent\"") || log.getMessage().contains("\"Network.responseReceived\"")) {
					FileUtils.write(perfLogFile, log.toString() + System.lineSeparator(), "utf-8", true);
				}
			}
		} else {
			String hubUrl = DigyUtils.resolveAttribute("pelralio.hubUrl")==null?"http://localhost:4444":DigyUtils.resolveAttribute("pelralio.hubUrl");
			String logUrl = hubUrl+"/session/"+sessionId+"/log";

			String logs = getLogsForSelenium3(logUrl, "performance");
			List<LogEntryV3> perfLogEntries = GSON.fromJson(logs, Logs.class).getValue();
			for (LogEntryV3 log : perfLogEntries) {
				if(log.getMessage().contains("\"Network.requestWillBeSent\"") || log.getMessage().contains("\"Network.responseReceived\"")) {
					FileUtils.write(perfLogFile, log.toString() + System.lineSeparator(), "utf-8", true);
				}
			}
		}

		String buildId = com.pelralio.java.core.v2.DigyRunner.getInstance().getBuildId();
		S3UploadUtils.uploadToS3Multipart(buildId, sessionId, Tenant.getTenantId(), "network_log.txt", perfLogFile);
		FileUtils.forceDelete(perfLogFile);
	}

	/**
	 * On Selenium 4 the log type is read from the driver directly; a driver that does not support
	 * the type, or throws for any reason, yields an empty list.
	 */
	private static List<LogEntry> getLogsForSelenium4(WebDriver webDriver, String type) {
		try {
			return webDriver.manage().logs().get(type).getAll();
		}catch(Exception e) {
			LOGGER.debug("Collection of "+type+" logs not supported by the browser/webdriver.");
			return new ArrayList<LogEntry>();
		}
	}

	/**
	 * POSTs a body such as {"type":"browser"} to the hub's session log endpoint and returns the
	 * raw JSON, with lines joined without separators. A non-200 status or any exception returns
	 * the empty value list, so callers can always parse the result.
	 */
	private static String getLogsForSelenium3(String url, String type) {
		try {
			String charset = "UTF-8";
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json;charset=" + charset);
			connection.setRequestProperty("Accept", "application/json;charset=" + charset);

			String inputJson = "{\"type\":\""+type+"\"}";

			try (OutputStream output = connection.getOutputStream()) {
				output.write(inputJson.getBytes("UTF-8"));
			}

			int responseCode = connection.getResponseCode();
			if(responseCode != 200) {
				return "{\"value\":[]}";
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
				String logs = reader.lines().collect(Collectors.joining());

				return logs;
			}
		}catch(Exception e) {
			LOGGER.debug("Collection of "+type+" logs is not supported by the browser/webdriver.");
			return "{\"value\":[]}";
		}
	}

	/**
	 * Picks an uploader from the hub URL. BrowserStack hubs, and hubs matching no provider, do
	 * nothing here, so only a Sauce Labs hub uploads a video.
	 */
	public static final void uploadVideo(String sessionId) {
		LogsUploader logsUploader = getLogsUploader();
		if(logsUploader instanceof BrowserstackLogsUploader){
			return;
		}
		if(logsUploader != null) {
			logsUploader.uploadVideo(sessionId);
		}
	}

	/**
	 * Also requires an external cloud farm; with a pcloudy hub getLogsUploader returns null, so
	 * nothing is uploaded.
	 */
	public static final void uploadExternalCloudFarmLogs(String sessionId) {
		if(!isExternalCloudFarm()) {
			return;
		}
		LogsUploader logsUploader = getLogsUploader();
		if(logsUploader instanceof BrowserstackLogsUploader){
			return;
		}
		if(logsUploader != null) {
			logsUploader.uploadLogs(sessionId);
		}
	}

	/**
	 * Matching here ignores case, unlike isExternalCloudFarm and captureVideoFromScreenshots; a
	 * URL containing both names picks BrowserStack.
	 */
	private static final LogsUploader getLogsUploader() {
		String hubUrl = DigyUtils.resolveAttribute("pelralio.hubUrl")==null?"http://localhost:4444":DigyUtils.resolveAttribute("pelralio.hubUrl");
		if(hubUrl.toLowerCase().contains("browserstack")) {
			return new BrowserstackLogsUploader();
		}else if (hubUrl.toLowerCase().contains("saucelabs")) {
			return new SaucelabsLogsUploader(hubUrl);
		}

		return null;
	}
	
	/**
	 * Unset gives "WEB", and any set value is upper-cased, so "api" gives "API".
	 */
	public static String testType() {
		if(DigyUtils.resolveAttribute("pelralio.testType") == null) {
			return "WEB";
		}
		return DigyUtils.resolveAttribute("pelralio.testType").toUpperCase();
	}

	/**
	 * lob, application and release each return their configured value, or a fixed default string
	 * when unset.
	 */
	public static String lob() {
		String lob = resolveAttribute("pelralio.lob");
		if(lob != null) {
			return lob;
		}
		return "DEFAULT_LOB";
	}

	public static String application() {
		String application = resolveAttribute("pelralio.application");
		if(application != null) {
			return application;
		}
		return "DEFAULT_APPLICATION";
	}

	public static String release() {
		String release = resolveAttribute("pelralio.release");
		if(release != null) {
			return release;
		}
		return "DEFAULT_RELEASE";
	}

	public static boolean isApiTest() {
		return "API".equalsIgnoreCase(testType());
	}
	
	public static boolean isHybridTest() {
		return "HYBRID".equalsIgnoreCase(testType());
	}

	/**
	 * A case-sensitive substring test on the hub URL; the localhost default matches none of the
	 * three names.
	 */
	public static boolean isExternalCloudFarm() {
		String hubUrl = DigyUtils.resolveAttribute("pelralio.hubUrl")==null?"http://localhost:4444":DigyUtils.resolveAttribute("pelralio.hubUrl");
		if(hubUrl.contains("browserstack") || hubUrl.contains("saucelabs") || hubUrl.contains("pcloudy")) {
			return true;
		}

		return false;
	}

	/**
	 * Later checks override earlier ones, and pelralio.cloudFarm overrides anything inferred from the
	 * hub URL. The result is true only when the final value is CUSTOM. For example, a browserstack
	 * hub with pelralio.cloudFarm=CUSTOM gives true, while an API test on the default local hub ends
	 * as "NA" and gives false.
	 */
	public static boolean captureVideoFromScreenshots() {
		if(!DigyUtils.isDigyLogCaptureEnabled()) {
			return false;
		}

		String hubUrl = DigyUtils.resolveAttribute("pelralio.hubUrl")==null?"http://localhost:4444":DigyUtils.resolveAttribute("pelralio.hubUrl");
		String cloudFarm = "CUSTOM";

		if(isApiTest()) {
			cloudFarm = "NA";
		}

		if(hubUrl.contains("browserstack")) {
			cloudFarm = "browserstack".toUpperCase();
		}

		if(hubUrl.contains("saucelabs")) {
			cloudFarm = "saucelabs".toUpperCase();
		}

		// A hub URL containing "digy" overrides the earlier browserstack and saucelabs matches, so
		// a URL holding both "saucelabs" and "digy" ends as DIGYKUBE.
		if(hubUrl.contains("digy")) {
			cloudFarm = "DIGYKUBE";
		}

		if("DIGYKUBE".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.cloudFarm"))) {
			cloudFarm = "DIGYKUBE";
		}

		// CUSTOM is checked after DIGYKUBE; any other pelralio.cloudFarm value leaves the
		// hub-derived result unchanged.
		if("CUSTOM".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.cloudFarm"))) {
			cloudFarm = "CUSTOM";
		}

		if("CUSTOM".equalsIgnoreCase(cloudFarm)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns false when the command starts with any listed prefix or contains any listed
	 * fragment, and true otherwise. For example, "findElement" and "addCookie" give false, while
	 * "get" and "click" give true. The matching is case-sensitive, and a null command throws
	 * NullPointerException.
	 */
	public static boolean isDomChanging(String command) {
		return !(command.startsWith("screenshot") ||
				command.startsWith("executeScript") ||		
				command.startsWith("executeAsyncScript") ||
				command.startsWith("installExtension") ||
				command.startsWith("getLog") ||
				command.startsWith("find") ||
				command.startsWith("getTitle") ||
				command.startsWith("getElement") ||
				command.startsWith("isElement") ||
				command.startsWith("getContextHandles") ||
				command.startsWith("close") ||
				command.startsWith("quit") ||
				command.startsWith("status") ||
				command.contains("Cookie") ||
				command.contains("LocalStorage") ||
				command.contains("SessionStorage") ||
				command.contains("Credential") ||
				command.contains("AppCache") ||
				command.contains("BrowserOnline") ||
				command.startsWith("getActive") ||
				command.startsWith("getPage") ||
				command.startsWith("getLocation") ||
				command.startsWith("getStatus") ||
				command.startsWith("elementEquals") ||
				command.startsWith("getTime") ||
				command.startsWith("setTime") ||
				command.startsWith("setScriptTime") ||
				command.startsWith("implicit") ||
				command.startsWith("getCurrent") ||
				command.startsWith("getWindow") ||
				command.startsWith("getAvailable") ||
				command.startsWith("getSessionLogs") ||
				command.startsWith("elementScreenshot"));
	}

	/**
	 * Unlike uploadLogs, there is no capability fallback: a remote driver whose session ID is null
	 * throws NullPointerException. Non-remote drivers give "".
	 */
	public static String getSessionId(WebDriver driver) {
		return (driver instanceof RemoteWebDriver)? ((RemoteWebDriver)driver).getSessionId().toString():"";
	}
	
	
	/**
	 * Export a resource embedded into a Jar file to the local file path.
	 * 
	 * @param resourceName
	 *            resource name relative to the classpath root, without a leading slash
	 * @return The path to the exported resource
	 * @throws Exception
	 *             Something went wrong
	 */
	public static String exportResource(String resourceName) throws Exception {
		InputStream stream = null;
		OutputStream resStreamOut = null;
		try {
			stream = WebDriverInitialize.class.getResourceAsStream("/"+resourceName);
			if (stream == null) {
				throw new Exception("Cannot get resource \"" + resourceName + "\" from Jar file.");
			}

			int readBytes;
			byte[] buffer = new byte[4096];
			// The resource name is used as a path relative to the working directory. Any folders
			// in the name must already exist, and an existing file is overwritten.
			resStreamOut = new FileOutputStream(resourceName);
			while ((readBytes = stream.read(buffer)) > 0) {
				resStreamOut.write(buffer, 0, readBytes);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (stream != null) {
				stream.close();
			}
			if (resStreamOut != null) {
				resStreamOut.close();
			}
		}
		return resourceName;
	}

	/**
	 * Gson target for a Selenium 3 log reply of the form {"value":[...]}.
	 */
	public class Logs{
		private List<LogEntryV3> value;

		public Logs(List<LogEntryV3> value) {
			this.value = value;
		}

		public List<LogEntryV3> getValue() {
			return value;
		}

		public void setValue(List<LogEntryV3> value) {
			this.value = value;
		}
	}

	/**
	 * One Selenium 3 log entry, with the timestamp in epoch milliseconds.
	 */
	public class LogEntryV3 {
		private String level;
		private String message;
		private long timestamp;

		public String getLevel() {
			return level;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String getMessage() {
			return message;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		@Override
		public String toString() {
			// Prints "[instant] [level] message", where the instant is the timestamp as an
			// ISO-8601 UTC string.
			return String.format("[%s] [%s] %s",
					DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(timestamp)),
					level, message
			);
		}

	}
}
