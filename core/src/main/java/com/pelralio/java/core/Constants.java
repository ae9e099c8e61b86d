/*
 * Holds the shared string keys, defaults and fixed values the core module uses: system property
 * names under the "pelralio." prefix, browser and cloud farm names, log capture limits, API paths
 * and the video frame rate. Everything is static and final, so values are fixed when the class
 * loads.
 */
package com.pelralio.java.core;

import java.util.Arrays;
import java.util.List;

import org.jcodec.common.model.Rational;

public class Constants {
    // Browser names
    public static final String CHROME_BROWSER_NAME = "chrome";
    public static final String FIREFOX_BROWSER_NAME = "firefox";
    /**
     * VALID_BROWSERS holds the lowercase "microsoftedge", so a case-sensitive contains check
     * against that list does not match this exact value.
     */
    public static final String MSEDGE_BROWSER_NAME = "MicrosoftEdge";

    // Property names
    public static final String DIGY_RUNNER_VERSION_PROPERTY = "pelralio.digyRunnerVersion";
    public static final String HUB_URL_PROPERTY = "pelralio.hubUrl";
    public static final String RESULTS_API_URL_PROPERTY = "pelralio.resultsApiUrl";
    public static final String AUTH_URL_PROPERTY = "pelralio.auth.url";
    public static final String BROWSER_PROPERTY = "pelralio.browser";
    public static final String PROJECT_NAME_PROPERTY = "pelralio.projectName";
    public static final String TEAM_NAME_PROPERTY = "pelralio.teamName";
    public static final String BUILD_ID_PROPERTY = "pelralio.buildId";
    public static final String ENVIRONMENT_PROPERTY = "pelralio.environment";
    public static final String SUITE_NAME_PROPERTY = "pelralio.suiteName";
    public static final String TEST_TYPE_PROPERTY = "pelralio.testType";
    public static final String CLOUD_FARM_PROPERTY = "pelralio.cloudFarm";
    public static final String MODULE_NAME_PROPERTY = "pelralio.moduleName";
    public static final String APP_VERSION_PROPERTY = "pelralio.appVersion";
    public static final String FRAMEWORK_PROPERTY = "pelralio.framework";
    public static final String TESTER_PROPERTY = "pelralio.tester";
    public static final String BA_PROPERTY = "pelralio.ba";
    public static final String DEVELOPER_PROPERTY = "pelralio.developer";
    /**
     * Unlike the entries around it, this is a URL value rather than a property key.
     */
    public static final String LOCAL_HUB_URL = "http://localhost:4444/wd/hub";
    public static final String DIGY_LOCAL_BROWSER = "pelralio.localBrowser";
    public static final String DIGY_REPORTING_ENABLED_PROPERTY = "pelralio.reporting.enabled";
    public static final String DIGY_LOG_CAPTURE_ENABLED_PROPERTY = "pelralio.log.capture.enabled";
    public static final String DIGY_RETRY_ENABLED_PROPERTY = "pelralio.retry.enabled";
    public static final String DIGY_RETRY_COUNT_PROPERTY = "pelralio.retry.count";

    // DigyKube log properties
    public static final String DIGYKUBE_LOGS_BUCKET_NAME_PROPERTY = "pelralio.logs.bucket";
    /**
     * These constants name properties that hold AWS credentials; they are keys only, not
     * credential values.
     */
    public static final String DIGYKUBE_LOGS_AWS_ACCESS_KEY_ID_PROPERTY = "pelralio.logs.AWS_ACCESS_KEY_ID";
    public static final String DIGYKUBE_LOGS_AWS_SECRET_ACCESS_KEY_PROPERTY = "pelralio.logs.AWS_SECRET_ACCESS_KEY";
    public static final String DIGYKUBE_LOGS_AWS_REGION_PROPERTY = "pelralio.logs.AWS_REGION";
    /**
     * 1024 * 1024 * 5 = 5,242,880 bytes, 5 MiB, the smallest part size S3 accepts for every part
     * of a multipart upload except the last.
     */
    public static final int DIGYKUBE_LOGS_MULTIPART_UPLOAD_SIZE = 1024 * 1024 * 5;

    // Lists
    public static final List<String> VALID_BROWSERS = Arrays.asList(CHROME_BROWSER_NAME, FIREFOX_BROWSER_NAME, "microsoftedge");

    // Cloud farm names
    public static final String BROWSERSTACK = "browserstack";
    public static final String SAUCELABS = "saucelabs";
    public static final String PCLOUDY = "pcloudy";

    // Cloud farm properties
    public static final String PCLOUDY_IOS = "pcloudy.ios";
    public static final String PCLOUDY_ANDROID = "pcloudy.android";
    public static final String PCLOUDY_ENABLE_WILDNET = "pelralio.pcloudy.enableWildNet";
    public static final String PCLOUDY_ENABLE_VIDEO = "pelralio.pcloudy.enableVideo";
    public static final String PCLOUDY_ENABLE_PERF_DATA = "pelralio.pcloudy.enablePerformanceData";
    public static final String PCLOUDY_ENABLE_DEVICE_LOGS = "pelralio.pcloudy.enableDeviceLogs";
    public static final String IOS_BUNDLE_ID = "pelralio.pcloudy.bundleId";

    public static final String BROWSERSTACK_ANDROID = "browserstack.android";
    public static final String BROWSERSTACK_IOS = "browserstack.ios";

    public static final String SAUCELABS_ANDROID = "saucelabs.android";
    public static final String SAUCELABS_IOS = "saucelabs.ios";

    // DigyKube
    public static final String DIGYKUBE_URL_IDENTIFIER = "digy";
    /**
     * Uppercase counterpart to the lowercase URL identifier above; code comparing with one will
     * not match the other unless it ignores case.
     */
    public static final String DIGYKUBE = "DIGYKUBE";

    // API client properties
    public static final String CLIENT_ID = "pelralio.client_id";
    public static final String CLIENT_SECRET = "pelralio.client_secret";
    public static final String BASE_URL_PROJ_PLAN_DETAIL = "pelralio.baseUrlProjPlanDetail";
    public static final String API_PATH_PROJ_PLAN_DETAIL = "pelralio.apiPathProjPlanDetail";

    // Log capture properties
    public static final String MAX_LOG_FILE_SIZE_IN_MB_PROPERTY = "pelralio.maxLogFileSizeInMB";
    /**
     * Units are in the names: 50 megabytes for the file size limit and 5000 ms, five seconds, for
     * the upload wait.
     */
    public static final long DEFAULT_MAX_LOG_FILE_SIZE_IN_MB = 50;
    public static final String LOG_UPLOAD_WAIT_IN_MS_PROPERTY = "pelralio.logUploadWaitInMs";
    public static final long DEFAULT_LOG_UPLOAD_WAIT_IN_MS = 5000;

    // Default configurations
    public static final Rational DEFAULT_FRAMES_PER_SECOND = new Rational(1, 3);

    // API paths
    public static final String RESULTS_SUMMARY_URL_PATH = "/v3/resultsSummary";
    public static final String AUTH_URL_PATH = "/v3/oauth2/token";

    // Additional properties
    public static final String LOB = "pelralio.lob";
    public static final String APPLICATION = "pelralio.application";
    public static final String RELEASE = "pelralio.release";
}
