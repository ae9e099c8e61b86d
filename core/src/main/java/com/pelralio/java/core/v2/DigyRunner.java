/*
 * Reports a test run to a results HTTP API in three stages: init records run metadata and posts an
 * "InProgress" summary, sendResult or sendSerenityBDDResult post one result per test, and
 * sendResultSummary posts the "Completed" totals under the same summary _id. All stages read the
 * shared MetaData held by the singleton, so init or setMetadata has to run before any result is
 * sent. Browser, device and OS fields are filled from the driver's capabilities according to the
 * test type. API tests get their session ids from a static map keyed by test case name. Every post
 * goes through one helper that may add an auth header first.
 */
package com.pelralio.java.core.v2;

import com.pelralio.java.core.DigyUtils;
import com.pelralio.java.core.TestStatus;
import com.pelralio.java.core.annotation.TestCaseInfo;
import com.pelralio.java.core.api.Digy4RequestLoggingFilter;
import com.pelralio.java.core.api.Digy4ResponseLoggingFilter;
import com.pelralio.java.core.auth.Tenant;
import com.pelralio.java.core.client.AuthClient;
import com.pelralio.java.core.model.Step;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.restassured.RestAssured;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigyRunner {

    private static final Logger LOGGER = LoggerFactory.getLogger(DigyRunner.class);

    private static final String EMULATOR = "Emulator";

    /**
     * One client is shared by every post; post asks it for a header value before each request that
     * has credentials.
     */
    private static final AuthClient AUTH_CLIENT = new AuthClient();

    /**
     * Skips every field declared by java.util.logging.Level and any value of that class, so
     * objects that hold a Level serialize without walking into it.
     */
    private static final ExclusionStrategy LOGGING_LEVEL_EXCLUSION_STRATEGY = new ExclusionStrategy() {

        @Override
        public boolean shouldSkipField(final FieldAttributes fieldAttributes) {
            if (fieldAttributes.getDeclaringClass() == Level.class) {
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldSkipClass(final Class<?> aClass) {
            if (aClass == Level.class) {
                return true;
            }
            return false;
        }
    };

    /**
     * Used for the init summary, the capability map and the JSON string literals in the page
     * script. sendResultDirect and sendResultSummary build a plain Gson instead, which lacks this
     * exclusion.
     */
    private static final Gson GSON = new GsonBuilder()
            .addSerializationExclusionStrategy(LOGGING_LEVEL_EXCLUSION_STRATEGY)
            .create();

    /**
     * Created on the first getInstance call and returned by every later one.
     */
    private static DigyRunner single_instance = null;

    /**
     * Static, so the name-to-session-id mapping spans the whole JVM, not one runner. The first id
     * registered for a name is kept.
     */
    private static Map<String, String> API_SESSION_ID = new HashMap<>();

    /**
     * Registered with RestAssured by init; for API tests their counts are copied into each result.
     */
    private static final Digy4RequestLoggingFilter REQUEST_LOGGER = new Digy4RequestLoggingFilter();
    private static final Digy4ResponseLoggingFilter RESPONSE_LOGGER = new Digy4ResponseLoggingFilter();

    /**
     * Run-level values shared by init, every result and the final summary.
     */
    private MetaData metaData = new MetaData();

    private DigyRunner() {
    }

    public static DigyRunner getInstance() {
        if (single_instance == null) {
            single_instance = new DigyRunner();
        }
        return single_instance;
    }

    public long getRequestsCount() {
        return REQUEST_LOGGER.getRequestsCount();
    }

    public long getResponsesCount() {
        return RESPONSE_LOGGER.getResponsesCount();
    }

    public String getBuildId() {
        return this.metaData.buildId;
    }

    public long getStartTime() {
        return this.metaData.startTime;
    }

    /**
     * Fills the metadata, gives the run a new random _id, posts a summary with zero counts and
     * status "InProgress", then registers the logging filters. A failed post is only logged. A bad
     * hub URL (MalformedURLException) or a driver that is not a RemoteWebDriver
     * (ClassCastException) escapes to the caller.
     */
    public void init(String projectName, String teamName, String buildId, String hubUrl, String resultsApiUrl,
            WebDriver webDriver, long startTime, String suiteName, String appVersion, String environment,
            String framework, String moduleName, String tester, String ba, String developer, String resultSummaryId) throws MalformedURLException {

        setMetadata(projectName, teamName, buildId, hubUrl, resultsApiUrl, startTime, suiteName, appVersion,
                environment, framework, moduleName, tester, ba, developer, resultSummaryId);

        // sendResultSummary reuses this _id, so the final post refers to the same summary as this
        // one. Without init it stays null.
        metaData._id = UUID.randomUUID().toString();

        // The cast fails for a driver that is not a RemoteWebDriver. A null driver (an API run, or
        // a device picked later) gives no device details.
        RemoteWebDriver driver = (RemoteWebDriver) webDriver;

        ResultSummary resultSummary = new ResultSummary();
        resultSummary._id = metaData._id;
        resultSummary.hubUrl = metaData.hubUrl;
        resultSummary.hubId = metaData.hubId;
        resultSummary.projectName = metaData.projectName;
        resultSummary.teamName = metaData.teamName;
        resultSummary.buildId = metaData.buildId;
        resultSummary.suiteName = metaData.suiteName;
        resultSummary.appVersion = metaData.appVersion;
        resultSummary.resultSummaryId = metaData.resultSummaryId;

        // The branches are tried in order: API run or no driver, then native app, then mobile web,
        // else desktop browser. Only the desktop branch reads the browserVersion capability.
        if (DigyUtils.isApiTest() || driver == null) {
            resultSummary.browserName = "NA";
            resultSummary.browserVersion = "NA";
            resultSummary.deviceName = "NA";
            resultSummary.deviceVersion = "NA";
            resultSummary.os = "NA";
            resultSummary.osVersion = "NA";
        } else if (isNativeAppTest()) {
            resultSummary.browserName = "NA";
            resultSummary.browserVersion = "NA";
            // Joins platform name and device, e.g. platformName "Android" and device "Pixel 7"
            // give "Android Pixel 7"; with neither set the result is "UNKNOWN UNKNOWN".
            resultSummary.deviceName = getPlatformName(driver.getCapabilities()) + " "
                    + getDevice(driver.getCapabilities());
            resultSummary.deviceVersion = getDeviceVersion(driver.getCapabilities());
            resultSummary.os = nativeAppOS(driver.getCapabilities());
            resultSummary.osVersion = nativeAppOSVersion(driver.getCapabilities());
        } else if (isMobileWebTest()) {
            // For mobile web both browserVersion and deviceVersion hold the device OS version.
            resultSummary.browserName = driver.getCapabilities().getBrowserName();
            resultSummary.browserVersion = getDeviceVersion(driver.getCapabilities());
            resultSummary.deviceName = getDevice(driver.getCapabilities());
            resultSummary.deviceVersion = getDeviceVersion(driver.getCapabilities());

            // A missing capability gives an empty string here, not "NA".
            resultSummary.os = driver.getCapabilities().getCapability("orig_os") == null ? ""
                    : driver.getCapabilities().getCapability("orig_os").toString();
            resultSummary.osVersion = driver.getCapabilities().getCapability("os_version") == null ? ""
                    : driver.getCapabilities().getCapability("os_version").toString();
        } else {
            resultSummary.browserName = driver.getCapabilities().getBrowserName();
            resultSummary.browserVersion = getBrowserVersion(driver.getCapabilities());
            resultSummary.deviceName = "NA";
            resultSummary.deviceVersion = "NA";
            resultSummary.os = "NA";
            resultSummary.osVersion = "NA";
        }

        resultSummary.startTime = metaData.startTime;
        // At init the end time is the moment of posting, e.g. startTime 1000 and now 1500 give
        // durationMs 500.
        long now = System.currentTimeMillis();
        resultSummary.endTime = now;
        resultSummary.durationMs = now - metaData.startTime;
        resultSummary.status = "InProgress";
        resultSummary.passedCount = 0;
        resultSummary.failedCount = 0;
        resultSummary.errorCount = 0;
        resultSummary.totalCount = 0;

        resultSummary.framework = metaData.framework;
        resultSummary.environment = metaData.environment;
        resultSummary.moduleName = metaData.moduleName;
        resultSummary.testType = testType();
        resultSummary.cloudFarm = cloudFarm(metaData.hubUrl);

        resultSummary.tenantId = Tenant.getTenantId();
        resultSummary.lob = DigyUtils.lob();
        resultSummary.application = DigyUtils.application();
        resultSummary.release = DigyUtils.release();

        resultSummary.tester = metaData.tester;
        resultSummary.ba = metaData.ba;
        resultSummary.developer = metaData.developer;

        LOGGER.debug("Digy Runner Send Result Summary - Init: " + resultSummary.toString());
        // Serialized with the Level exclusion and posted to the URL given to this call, which
        // setMetadata has also stored for later posts.
        String jsonResultSummary = GSON.toJson(resultSummary);
        try {
            post(resultsApiUrl, jsonResultSummary);
        } catch (Exception e) {
            LOGGER.error("Digy Runner Send Result Summary - Init - failed.", e);
        }

        // The request/response logging filters are registered with RestAssured globally, once,
        // however often init runs. Any exception here is ignored so init still completes.
        try {
            // Only REQUEST_LOGGER is checked, but both filters are added together, so one check
            // covers the pair.
            if (!RestAssured.filters().contains(REQUEST_LOGGER)) {
                RestAssured.filters(REQUEST_LOGGER, RESPONSE_LOGGER);
            }
        } catch (Exception e) { }
    }

    /**
     * Takes the run's metadata as init does, without posting, so that a support whose init is
     * skipped still reports into the same run.
     */
    public void setMetadata(String projectName, String teamName, String buildId, String hubUrl, String resultsApiUrl,
            long startTime, String suiteName, String appVersion, String environment, String framework,
            String moduleName, String tester, String ba, String developer, String resultSummaryId) throws MalformedURLException {
        metaData.projectName = projectName;
        metaData.teamName = teamName;
        metaData.buildId = buildId;
        // With no hub URL the run is treated as a local hub, which cloudFarm later reports as
        // "LOCAL".
        metaData.hubUrl = hubUrl == null ? "http://localhost:4444" : hubUrl;
        // hubId is the host part of the hub URL. If parsing throws, project, team and build are
        // already updated but every later field keeps its old value.
        metaData.hubId = new URL(metaData.hubUrl).getHost();
        metaData.startTime = startTime;
        metaData.resultsApiUrl = resultsApiUrl;
        metaData.suiteName = suiteName;
        // For appVersion, environment, framework, tester, ba and developer a null argument keeps
        // the current value, which starts as the MetaData default. The remaining fields are
        // overwritten even with null.
        metaData.appVersion = appVersion == null ? metaData.appVersion : appVersion;
        metaData.environment = environment == null ? metaData.environment : environment;
        metaData.framework = framework == null ? metaData.framework : framework;
        metaData.moduleName = moduleName;
        metaData.tester = tester == null ? metaData.tester : tester;
        metaData.ba = ba == null ? metaData.ba : ba;
        metaData.developer = developer == null ? metaData.developer : developer;
        metaData.resultSummaryId = resultSummaryId;
    }

    /**
     * The first call for a name makes a random session id and registers the name with both
     * filters. Later calls for the same name change nothing.
     */
    public void initAPILogging(String testCaseName) {
        if (API_SESSION_ID.get(testCaseName) == null) {
            String apiSessionId = UUID.randomUUID().toString();
            API_SESSION_ID.put(testCaseName, apiSessionId);
            REQUEST_LOGGER.addTestCaseName(testCaseName);
            RESPONSE_LOGGER.addTestCaseName(testCaseName);
        }
    }

    /**
     * Uses the caller's session id instead of a random one. If the name is already registered, the
     * new id is ignored.
     */
    public void initAPILoggingForHybridTests(String sessionId, String testCaseName) {
        if (API_SESSION_ID.get(testCaseName) == null) {
            API_SESSION_ID.put(testCaseName, sessionId);
            REQUEST_LOGGER.addTestCaseName(testCaseName);
            RESPONSE_LOGGER.addTestCaseName(testCaseName);
        }
    }

    /**
     * Returns null for a name that neither registration method has seen.
     */
    public String getAPITestSessionId(String testCaseName) {
        return API_SESSION_ID.get(testCaseName);
    }

    private String testType() {
        return DigyUtils.testType();
    }

    private String cloudFarm(String hubUrl) {
        if (DigyUtils.isApiTest()) {
            return "NA";
        }

        if (hubUrl.contains("browserstack")) {
            return "browserstack".toUpperCase();
        } else if (hubUrl.contains("saucelabs")) {
            return "saucelabs".toUpperCase();
        } else if (hubUrl.contains("pcloudy")) {
            return "pcloudy".toUpperCase();
        } else if (hubUrl.contains("localhost") || hubUrl.contains("127.0.0.1")) {
            return "LOCAL";
        }

        // A blank or missing attribute falls through to the hub URL check below.
        String explicitCloudFarmInput = DigyUtils.resolveAttribute("pelralio.cloudFarm");
        if (StringUtils.isNotBlank(explicitCloudFarmInput)) {
            return explicitCloudFarmInput;
        } else if (hubUrl.contains("digy")) {
            return "DIGYKUBE";
        }

        return "CUSTOM";
    }

    /**
     * Stamps timing, tenant and request counts onto the result and posts it. A null start time
     * makes start and end both "now", so durationMs is about zero.
     */
    private void sendResultDirect(final Result result, Long startTime) {
        result.eventSessionIds = new String[0];
        result.startTime = startTime == null ? System.currentTimeMillis() : startTime.longValue();
        result.endTime = System.currentTimeMillis();
        result.durationMs = result.endTime - result.startTime;
        result.tenantId = Tenant.getTenantId();

        // Request and response counts come from the static filters only for API tests; all other
        // tests send zero.
        if (DigyUtils.isApiTest()) {
            result.requestsCount = REQUEST_LOGGER.getRequestsCount();
            result.responsesCount = RESPONSE_LOGGER.getResponsesCount();
        } else {
            result.requestsCount = 0;
            result.responsesCount = 0;
        }

        String jsonResult = new Gson().toJson(result);
        LOGGER.debug("Digy Runner Send Result: " + jsonResult);
        try {
            // Posts to the stored summary URL with its last seven characters removed. A null URL
            // or one shorter than seven characters throws inside this try, and the error is only
            // logged.
            post(metaData.resultsApiUrl.substring(0, metaData.resultsApiUrl.length() - 7), jsonResult);
        } catch (Exception e) {
            LOGGER.error("Digy Runner Send Result Summary - final - failed.", e);
        }
    }

    /**
     * Same as sendSerenityBDDResult with bddSteps null. Gson leaves null fields out by default, so
     * the step tree is then absent from the JSON.
     */
    public void sendResult(final WebDriver webDriver, final String testCaseName, final TestStatus resultType,
            final Throwable error, final TestCaseInfo testCaseInfo, Long startTime) {
        sendSerenityBDDResult(webDriver, testCaseName, resultType, error, testCaseInfo, startTime, null);
    }

    /**
     * Same as sendResult, with the scenario's BDD step tree in the result.
     */
    public void sendSerenityBDDResult(final WebDriver webDriver, final String testCaseName, final TestStatus resultType,
            final Throwable error, final TestCaseInfo testCaseInfo, Long startTime, List<Step> bddSteps) {

        // For any non-API test type the driver is dereferenced below, so those tests need a
        // non-null RemoteWebDriver.
        RemoteWebDriver driver = (RemoteWebDriver) webDriver;
        Result result = new Result();
        // The result's id is the run's resultSummaryId, so every result in the run carries the
        // same id.
        result.id = metaData.resultSummaryId;
        result.hubUrl = metaData.hubUrl;
        result.hubId = metaData.hubId;
        result.projectName = metaData.projectName;
        result.teamName = metaData.teamName;
        result.buildId = metaData.buildId;
        result.resultSummaryId = metaData.resultSummaryId;
        result.resultSummaryStartTime = String.valueOf(metaData.startTime);
        result.framework = metaData.framework;

        if (DigyUtils.isApiTest()) {
            result.browserName = "NA";
            result.browserVersion = "NA";
            result.deviceName = "NA";
            result.deviceVersion = "NA";
            result.os = "NA";
            result.osVersion = "NA";
        } else if (isNativeAppTest()) {
            result.browserName = "NA";
            result.browserVersion = "NA";
            result.os = nativeAppOS(driver.getCapabilities());
            result.osVersion = nativeAppOSVersion(driver.getCapabilities());
            result.deviceName = getPlatformName(driver.getCapabilities()) + " "
                    + getDevice(driver.getCapabilities());
            result.deviceVersion = getDeviceVersion(driver.getCapabilities());
        } else if (isMobileWebTest()) {
            result.browserName = driver.getCapabilities().getBrowserName();
            result.browserVersion = getDeviceVersion(driver.getCapabilities());
            result.deviceName = getPlatformName(driver.getCapabilities()) + " "
                    + getDevice(driver.getCapabilities());
            result.deviceVersion = getDeviceVersion(driver.getCapabilities());
            result.os = driver.getCapabilities().getCapability("orig_os") == null ? ""
                    : driver.getCapabilities().getCapability("orig_os").toString();
            result.osVersion = driver.getCapabilities().getCapability("os_version") == null ? ""
                    : driver.getCapabilities().getCapability("os_version").toString();
        } else {
            result.browserName = driver.getCapabilities().getBrowserName();
            result.browserVersion = getBrowserVersion(driver.getCapabilities());
            result.deviceName = "NA";
            result.deviceVersion = "NA";
            result.os = "NA";
            result.osVersion = "NA";
        }

        result.sessionId = getSessionIdString(driver, testCaseName);
        result.testCaseName = testCaseName;
        result.testResult = resultType.name();
        result.testResultMessage = getResultMessage(resultType, error);
        // The whole capability map is sent as a JSON string nested inside the result. Without a
        // driver it is an empty object.
        result.capabilities = driver == null ? "{}" : GSON.toJson(driver.getCapabilities().asMap());

        // Values from the test's annotation override the run-level ones. A missing annotation, or
        // a null member, falls back to the metadata.
        result.moduleName = testCaseInfo == null ? metaData.moduleName
                : testCaseInfo.moduleName() == null ? metaData.moduleName : testCaseInfo.moduleName();
        result.tester = testCaseInfo == null ? metaData.tester
                : testCaseInfo.tester() == null ? metaData.tester : testCaseInfo.tester();
        result.ba = testCaseInfo == null ? metaData.ba
                : testCaseInfo.ba() == null ? metaData.ba : testCaseInfo.ba();
        result.developer = testCaseInfo == null ? metaData.developer
                : testCaseInfo.developer() == null ? metaData.developer : testCaseInfo.developer();
        result.suiteName = metaData.suiteName;
        result.environment = metaData.environment;
        result.testType = testType();
        result.cloudFarm = cloudFarm(metaData.hubUrl);
        result.lob = DigyUtils.lob();
        result.application = DigyUtils.application();
        result.release = DigyUtils.release();
        result.bddSteps = bddSteps;

        // On a DIGYKUBE farm the result also goes to the page through the driver, then the code
        // waits, then it still posts directly below. So such results are sent both ways.
        if (!DigyUtils.isApiTest() && isDigyKubeFarm(result.cloudFarm)) {
            final JavascriptExecutor javascriptExecutor = driver;
            // The values are spliced into JavaScript string literals. The test case name, the
            // message and the capabilities JSON are written as JSON strings, so their quotes,
            // backslashes and line breaks are escaped. The page hands its response to the async
            // script's callback, the last argument.
            String jsString = "var callback = arguments[arguments.length - 1]; window.Digy_Callback = (response) => { callback(response); };"
                    + "window.Digy_SendResult(\"" + result.id + "\",\"" + result.hubUrl + "\",\""
                    + result.hubId + "\",\"" + result.resultSummaryId + "\",\"" + result.resultSummaryStartTime + "\",\""
                    + result.projectName + "\",\"" + result.teamName + "\",\"" + result.buildId + "\",\""
                    + result.browserName + "\",\"" + result.browserVersion + "\",\"" + result.sessionId
                    + "\"," + GSON.toJson(result.testCaseName) + ",\"" + result.testResult + "\"," + GSON.toJson(result.testResultMessage) + ","
                    + GSON.toJson(result.capabilities) + ",\"" + result.moduleName + "\",\"" + result.tester + "\",\""
                    + result.ba + "\",\"" + result.developer + "\",\"" + result.suiteName + "\",\""
                    + result.environment + "\");";

            LOGGER.debug("JS String: " + jsString);
            try {
                // A failing script is only logged; the direct post below still runs.
                javascriptExecutor.executeAsyncScript(jsString);
            } catch (Exception e) {
                LOGGER.error("Exception.", e);
            }

            try {
                // The wait length comes from DigyUtils and delays the direct post. An interrupted
                // sleep is ignored.
                Thread.sleep(DigyUtils.maxLogUploadWaitInMs());
            } catch (Exception e) {
                // DO NOTHING
            }
        }

        sendResultDirect(result, startTime);
    }

    private boolean isDigyKubeFarm(final String cloudFarm) {
        return "DIGYKUBE".equalsIgnoreCase(cloudFarm);
    }

    private boolean isNativeAppTest() {
        return "MOBILE_APP".equalsIgnoreCase(testType());
    }

    private boolean isMobileWebTest() {
        return "MOBILE_WEB".equalsIgnoreCase(testType());
    }

    /**
     * True when the hub URL (lower-cased) has no "digy" and the cloudFarm attribute does not name
     * DIGYKUBE. This differs from cloudFarm, whose substring match is case-sensitive.
     */
    private boolean isExternalCloudFarm() {
        return !(isDigyKubeHubUrl() || isDigyKubeCloudFarmSpecified());
    }

    private boolean isDigyKubeCloudFarmSpecified() {
        return "DIGYKUBE".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.cloudFarm"));
    }

    private boolean isDigyKubeHubUrl() {
        return metaData.hubUrl != null && metaData.hubUrl.toLowerCase().contains("digy");
    }

    /**
     * Returns the first capability present of orig_os, then platformName, else "EMULATOR". A
     * capability that is not a String makes the cast throw.
     */
    private String nativeAppOS(final Capabilities capabilities) {
        String bsOS = (String) capabilities.getCapability("orig_os");
        if (bsOS != null) {
            return bsOS;
        }

        String slOS = (String) capabilities.getCapability("platformName");
        if (slOS != null) {
            return slOS;
        }

        return "EMULATOR";
    }

    /**
     * Reads the same keys as getDeviceVersion, os_version then platformVersion, but falls back to
     * "EMULATOR" instead of "UNKNOWN".
     */
    private String nativeAppOSVersion(final Capabilities capabilities) {
        String bsOSVersion = (String) capabilities.getCapability("os_version");
        if (bsOSVersion != null) {
            return bsOSVersion;
        }

        String slOSVersion = (String) capabilities.getCapability("platformVersion");
        if (slOSVersion != null) {
            return slOSVersion;
        }

        return "EMULATOR";
    }

    /**
     * Prefers the device capability over deviceName; with neither set the result is "UNKNOWN".
     */
    private String getDevice(final Capabilities capabilities) {
        String bsDevice = (String) capabilities.getCapability("device");
        if (bsDevice != null) {
            return bsDevice;
        }

        String slDevice = (String) capabilities.getCapability("deviceName");
        if (slDevice != null) {
            return slDevice;
        }
        return "UNKNOWN";
    }

    /**
     * Falls back to "UNKNOWN". It is also used as the browser version for mobile web tests.
     */
    private String getDeviceVersion(final Capabilities capabilities) {
        String bsDeviceVersion = (String) capabilities.getCapability("os_version");
        if (bsDeviceVersion != null) {
            return bsDeviceVersion;
        }

        String slDeviceVersion = (String) capabilities.getCapability("platformVersion");
        if (slDeviceVersion != null) {
            return slDeviceVersion;
        }

        return "UNKNOWN";
    }

    private String getPlatformName(final Capabilities capabilities) {
        String platformName = (String) capabilities.getCapability("platformName");
        if (platformName != null) {
            return platformName;
        }

        return "UNKNOWN";
    }

    /**
     * Reads only the browserVersion capability, so a driver that reports a version under another
     * key gives "UNKNOWN".
     */
    private String getBrowserVersion(final Capabilities capabilities) {
        String browserVersion = (String) capabilities.getCapability("browserVersion");
        if (browserVersion != null) {
            return browserVersion;
        }

        return "UNKNOWN";
    }

    /**
     * API tests use the registered id, which is null if initAPILogging was never called for that
     * name. Otherwise the driver's session id is used, then a sessionId capability, else a new
     * random UUID, which matches no real session.
     */
    private String getSessionIdString(final RemoteWebDriver driver, String testCaseName) {
        if (DigyUtils.isApiTest()) {
            return API_SESSION_ID.get(testCaseName);
        }

        if (driver.getSessionId() == null) {
            if (driver.getCapabilities().getCapability("sessionId") == null) {
                return UUID.randomUUID().toString();
            } else {
                return driver.getCapabilities().getCapability("sessionId").toString();
            }
        } else {
            return driver.getSessionId().toString();
        }
    }

    /**
     * Only FAIL can carry the error text, and only when log capture is enabled and the message is
     * non-null. Every other status reports success. The error is logged whenever one is given,
     * whatever the status.
     */
    private String getResultMessage(TestStatus status, Throwable error) {
        String resultMessage = "Executed Successfully";
        if (status == TestStatus.FAIL) {
            resultMessage = error != null && error.getMessage() != null && DigyUtils.isDigyLogCaptureEnabled()
                    ? error.getMessage()
                    : "Execution Failed: The admin has disabled detailed error message for this execution";
        }
        if (error != null) {
            LOGGER.error("Error while executing the test: " + error.getMessage(), error);
        }
        // For example a FAIL message 'expected "a"' followed by a newline and 'got b' becomes
        // "expected 'a'got b".
        return sanitise(resultMessage);
    }

    /**
     * Posts the closing summary under init's _id, with status "Completed". The skipped count is
     * sent as errorCount, and the total is the sum, e.g. 5 passed, 2 failed and 1 skipped give 8.
     * Duration runs from the metadata start time to the given endTime. A failed post is only
     * logged.
     */
    public void sendResultSummary(final WebDriver webDriver, int passedCount, int failedCount,
            int skippedCount, long endTime) {

        RemoteWebDriver driver = (RemoteWebDriver) webDriver;

        ResultSummary resultSummary = new ResultSummary();
        resultSummary._id = metaData._id;
        resultSummary.hubUrl = metaData.hubUrl;
        resultSummary.hubId = metaData.hubId;
        resultSummary.projectName = metaData.projectName;
        resultSummary.teamName = metaData.teamName;
        resultSummary.buildId = metaData.buildId;
        resultSummary.suiteName = metaData.suiteName;
        resultSummary.appVersion = metaData.appVersion;
        resultSummary.resultSummaryId = metaData.resultSummaryId;

        if (DigyUtils.isApiTest()) {
            resultSummary.browserName = "NA";
            resultSummary.browserVersion = "NA";
            resultSummary.deviceName = "NA";
            resultSummary.deviceVersion = "NA";
            resultSummary.os = "NA";
            resultSummary.osVersion = "NA";
        } else if (isNativeAppTest()) {
            resultSummary.browserName = "NA";
            resultSummary.browserVersion = "NA";
            resultSummary.deviceName = getPlatformName(driver.getCapabilities()) + " "
                    + getDevice(driver.getCapabilities());
            resultSummary.deviceVersion = getDeviceVersion(driver.getCapabilities());
            resultSummary.os = nativeAppOS(driver.getCapabilities());
            resultSummary.osVersion = nativeAppOSVersion(driver.getCapabilities());
        } else if (isMobileWebTest()) {
            resultSummary.browserName = driver.getCapabilities().getBrowserName();
            resultSummary.browserVersion = getDeviceVersion(driver.getCapabilities());
            resultSummary.deviceName = getDevice(driver.getCapabilities());
            resultSummary.deviceVersion = getDeviceVersion(driver.getCapabilities());
            resultSummary.os = driver.getCapabilities().getCapability("orig_os") == null ? ""
                    : driver.getCapabilities().getCapability("orig_os").toString();
            resultSummary.osVersion = driver.getCapabilities().getCapability("os_version") == null ? ""
                    : driver.getCapabilities().getCapability("os_version").toString();
        } else {
            resultSummary.browserName = driver.getCapabilities().getBrowserName();
            resultSummary.browserVersion = getBrowserVersion(driver.getCapabilities());
            resultSummary.deviceName = "NA";
            resultSummary.deviceVersion = "NA";
            resultSummary.os = "NA";
            resultSummary.osVersion = "NA";
        }

        resultSummary.startTime = metaData.startTime;
        resultSummary.endTime = endTime;
        resultSummary.durationMs = endTime - metaData.startTime;
        resultSummary.status = "Completed";
        resultSummary.passedCount = passedCount;
        resultSummary.failedCount = failedCount;
        resultSummary.errorCount = skippedCount;
        resultSummary.totalCount = passedCount + failedCount + skippedCount;

        resultSummary.framework = metaData.framework;
        resultSummary.environment = metaData.environment;
        resultSummary.moduleName = metaData.moduleName;
        resultSummary.testType = testType();
        resultSummary.cloudFarm = cloudFarm(metaData.hubUrl);

        resultSummary.tenantId = Tenant.getTenantId();
        resultSummary.lob = DigyUtils.lob();
        resultSummary.application = DigyUtils.application();
        resultSummary.release = DigyUtils.release();

        resultSummary.tester = metaData.tester;
        resultSummary.ba = metaData.ba;
        resultSummary.developer = metaData.developer;

        LOGGER.debug("Digy Runner Send Result Summary - final: " + resultSummary.toString());
        String jsonResultSummary = new Gson().toJson(resultSummary);
        try {
            // Uses the URL stored by setMetadata, unlike sendResultDirect, which trims it first.
            post(metaData.resultsApiUrl, jsonResultSummary);
        } catch (Exception e) {
            LOGGER.error("Digy Runner Send Result Summary - final - failed.", e);
        }
    }

    /**
     * The values below are defaults. setMetadata keeps them only for the arguments it treats as
     * optional.
     */
    private class MetaData {
        String _id;
        String resultSummaryId;
        String projectName;
        String teamName;
        String buildId;
        String hubUrl;
        String hubId;
        long startTime;
        String resultsApiUrl;

        String suiteName;
        String appVersion = "default";
        String environment;
        String framework = "selenium";
        String moduleName;

        String tester = "Joe Smith";
        String ba = "Joe Smith";
        String developer = "Joe Smith";
        String testType = "WEB";
    }

    /**
     * Gson uses the field names as JSON keys, so renaming a field changes the payload the results
     * API receives.
     */
    private class Result {
        String osVersion;
        String os;
        String deviceVersion;
        String deviceName;
        String testType;
        String cloudFarm;
        String id;
        String hubUrl;
        String hubId;
        String resultSummaryId;
        String resultSummaryStartTime;
        String projectName;
        String teamName;
        String buildId;

        String browserName;
        String browserVersion;
        String sessionId;
        String testCaseName;
        String testResult;
        String testResultMessage;
        String capabilities;

        String moduleName;
        String tester;
        String ba;
        String developer;

        String suiteName;
        String environment;

        String[] eventSessionIds;

        List<Step> bddSteps;

        long startTime;
        long endTime;
        long durationMs;

        String tenantId;

        long requestsCount;
        long responsesCount;
        String framework;
        String lob;
        String application;
        String release;

        @Override
        public String toString() {
            return "TestResult: " + id + " " + hubUrl + " " + hubId + " " + resultSummaryId + " "
                    + resultSummaryStartTime + " " + projectName + " " + teamName + " " + buildId + " " + browserName
                    + " "
                    + browserVersion + " " + deviceName + " " + deviceVersion + " " + os + " " + osVersion + " "
                    + sessionId + " "
                    + testCaseName + " " + testResult + " " + testResultMessage + " " + testType + " " + cloudFarm + " "
                    + capabilities + " " + tenantId + " "
                    + requestsCount + " " + responsesCount + " " + lob + " " + application + " " + release + " "
                    + tester + " " + ba + " " + developer + " " + framework + " ";
        }
    }

    /**
     * errorCount is filled with the skipped count by sendResultSummary and is zero at init.
     */
    private class ResultSummary {
        String osVersion;
        String os;
        String deviceVersion;
        String deviceName;
        String cloudFarm;
        String testType;

        String _id;
        String hubUrl;
        String hubId;
        String resultSummaryId;
        String projectName;
        String teamName;
        String buildId;

        String suiteName;
        String appVersion;

        String browserName;
        String browserVersion;

        int passedCount;
        int failedCount;
        int errorCount;
        int totalCount;
        long startTime;
        long endTime;
        long durationMs;
        String status;
        String framework;
        String environment;
        String moduleName;

        String tenantId;
        String lob;
        String application;
        String release;

        String tester;
        String ba;
        String developer;

        @Override
        public String toString() {
            return "TestResultSummary: " + _id + " " + hubUrl + " " + hubId + " " + resultSummaryId + " "
                    + projectName + " " + teamName + " " + buildId + " " + suiteName
                    + " " + appVersion +
                    " " + browserName + " " + browserVersion + " " + passedCount + " " + failedCount + " " + errorCount
                    + " " + totalCount + " " + startTime + " " + endTime + " " + durationMs + " " + status + " "
                    + framework + " "
                    + environment + " " + moduleName + " " + deviceName + " " + deviceVersion + " " + os + " "
                    + osVersion + " " + cloudFarm + " " + testType + " " + lob + " " + application + " " + release
                    + " " + tester + " " + ba + " " + developer + " " + tenantId + " ";
        }
    }

    /**
     * Sends the JSON body as UTF-8. When both client id and secret resolve, an Authorization
     * header is added first. If auth returns null or throws, the method returns without sending
     * anything, and that is logged as an error.
     */
    private static void post(String url, String json) throws Exception {
        String charset = "UTF-8";
        // setDoOutput(true) makes HttpURLConnection send the request as a POST, since no method is
        // set explicitly.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept-Charset", charset);
        connection.setRequestProperty("Content-Type", "application/json;charset=" + charset);

        try {
            String key = DigyUtils.resolveAttribute("pelralio.client_id");
            String secret = DigyUtils.resolveAttribute("pelralio.client_secret");
            // With either attribute missing, the request is sent without an Authorization header.
            if (key != null && secret != null) {
                String authHeaderValue = AUTH_CLIENT.auth(key, secret);
                if (authHeaderValue == null) {
                    LOGGER.error("Auth incomplete, received null token.");
                    // Returning here leaves the connection opened but never written, so nothing
                    // reaches the server.
                    return;
                }
                connection.setRequestProperty("Authorization", authHeaderValue);
            }
        } catch (Exception e) {
            LOGGER.error("Exception while Auth: " + e.getMessage(), e);
            return;
        }

        try (OutputStream output = connection.getOutputStream()) {
            // The body is encoded with the same charset that the Content-Type header declares.
            output.write(json.getBytes(charset));
        }

        // Reading the response code completes the exchange. The code is only logged, so an error
        // status does not raise anything for the callers.
        int response = connection.getResponseCode();
        LOGGER.debug("Result/Result Summary response code: " + response);
        connection.disconnect();
    }

    /**
     * Double quotes become single quotes and line feeds are dropped. The regex calls leave
     * carriage returns and other characters unchanged.
     */
    private static String sanitise(final String string) {
        return string.replaceAll("\"", "'").replaceAll("\n", "");
    }
}
