/*
 * Reports test runs to a results service through one shared instance. init stores project, team,
 * build, hub and URL data in metaData and posts an InProgress summary. sendResult builds a record
 * for one test and either posts it directly or, for other hubs, hands it to the page by running a
 * script that calls window.Digy_SendResult. sendResultSummary posts the Completed summary with its
 * counts. Every record reuses the metaData that init set, so init must run first. Failed HTTP
 * posts are printed to standard output and not thrown.
 */
package com.pelralio.java.core.v1;

import com.pelralio.java.core.DigyUtils;
import com.pelralio.java.core.TestStatus;
import com.pelralio.java.core.annotation.TestCaseInfo;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.ScriptTimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;

public class DigyRunner {

    private static final Gson GSON = new Gson();
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static DigyRunner single_instance = null;

    /**
     * Filled by init and read by every record and summary built afterwards.
     */
    private MetaData metaData;

    private DigyRunner() {
        metaData = new MetaData();
    }

    public static DigyRunner getInstance() {
        if (single_instance == null) {
            single_instance = new DigyRunner();
        }
        return single_instance;
    }

    /**
     * Must run before the other methods, which otherwise build ids such as "null#null#null". The
     * driver is read only when pelralio.testType is not API, so API runs may pass null.
     */
    public void init(
            String projectName,
            String teamName,
            String buildId,
            String hubUrl,
            String resultsApiUrl,
            WebDriver webDriver,
            long startTime
    ) throws MalformedURLException {
        metaData.projectName = projectName;
        metaData.teamName = teamName;
        metaData.buildId = buildId;
        metaData.hubUrl = hubUrl;
        // hubId is only the host of hubUrl: a hub on host h at port 4444 gives h. A malformed or
        // null hubUrl throws here, before anything is posted.
        metaData.hubId = new URL(hubUrl).getHost();
        metaData.startTime = startTime;
        metaData.resultsApiUrl = resultsApiUrl;
        // The cast runs in every mode; a null driver passes, but a driver that is not a
        // RemoteWebDriver throws ClassCastException.
        RemoteWebDriver driver = (RemoteWebDriver) webDriver;

        ResultSummary resultSummary = new ResultSummary();
        resultSummary.hubUrl = metaData.hubUrl;
        resultSummary.hubId = metaData.hubId;
        resultSummary.projectName = metaData.projectName;
        resultSummary.teamName = metaData.teamName;
        resultSummary.buildId = metaData.buildId;
        // The summary id joins project, team and build with '#', so P, T and 42 give "P#T#42". The
        // per-test records built later use this same id.
        resultSummary.resultSummaryId = metaData.projectName + '#' + metaData.teamName + '#' + metaData.buildId;
        if ("API".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.testType"))) {
            resultSummary.browserName = "NA";
            resultSummary.browserVersion = "NA";
        } else {
            resultSummary.browserName = driver.getCapabilities().getBrowserName();
            resultSummary.browserVersion = driver.getCapabilities().getVersion();
        }
        resultSummary.startTime = metaData.startTime;
        // The end time is now, so the initial duration is the time since the caller's startTime,
        // with all counts at zero and status InProgress.
        final long now = System.currentTimeMillis();
        resultSummary.endTime = now;
        resultSummary.durationMs = now - metaData.startTime;
        resultSummary.status = "InProgress";
        resultSummary.passedCount = 0;
        resultSummary.failedCount = 0;
        resultSummary.errorCount = 0;


        System.out.println("Digy Runner Send Result Summary - Init: " + resultSummary.toString());
        String jsonResultSummary = GSON.toJson(resultSummary);
        try {
            // A failed post is printed and init still returns normally.
            post(resultsApiUrl, jsonResultSummary);
        } catch (Exception e) {
            System.out.println("Digy Runner Send Result Summary - Init - failed: " + e.getMessage());
        }
    }

    /**
     * Used for the hubs matched in sendResult, it posts the record over HTTP with no browser
     * involved. A null startTime falls back to now, giving a duration near 0; otherwise startTime
     * 1000 and an end of 1500 give 500.
     */
    private void sendResultDirect(Result result, Long startTime) {
        result.eventSessionIds = new String[0];


        result.startTime = startTime == null ? System.currentTimeMillis() : startTime;
        result.endTime = System.currentTimeMillis();
        result.durationMs = result.endTime - result.startTime;

        String jsonResult = new Gson().toJson(result);
        System.out.println("Digy Runner Send Result: " + jsonResult);
        try {
            // Posts to resultsApiUrl with its last seven characters removed. A URL shorter than
            // that throws inside the try, and the error is only printed.
            post(metaData.resultsApiUrl.substring(0, metaData.resultsApiUrl.length() - 7), jsonResult);
        } catch (Exception e) {
            System.out.println("Digy Runner Send Result Summary - final - failed: " + e.getMessage());
        }
    }

    /**
     * Decides API mode from the pelralio.testType attribute and delegates.
     */
    public void sendResult(WebDriver webDriver, String testCaseName, TestStatus resultType, Throwable error, TestCaseInfo testCaseInfo, Long startTime) {
        final boolean isAPITest = "API".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.testType"));
        sendResult(webDriver, testCaseName, resultType, error, startTime, isAPITest);
    }

    private void sendResult(WebDriver webDriver, String testCaseName, TestStatus resultType, Throwable error, Long startTime, boolean isAPITest) {
        // Unlike init, this path reads the driver's session id and capabilities in every mode, so
        // webDriver must be a non-null RemoteWebDriver even for API tests.
        RemoteWebDriver driver = (RemoteWebDriver) webDriver;

        Result result = new Result();
        // id and resultSummaryId both use project#team#build, matching the summary posted by init.
        result.id = metaData.projectName + '#' + metaData.teamName + '#' + metaData.buildId;
        result.hubUrl = metaData.hubUrl;
        result.hubId = metaData.hubId;
        result.projectName = metaData.projectName;
        result.teamName = metaData.teamName;
        result.buildId = metaData.buildId;
        result.resultSummaryId = metaData.projectName + '#' + metaData.teamName + '#' + metaData.buildId;
        result.resultSummaryStartTime = String.valueOf(metaData.startTime);
        if (isAPITest) {
            result.browserName = "NA";
            result.browserVersion = "NA";
        } else {
            result.browserName = driver.getCapabilities().getBrowserName();
            result.browserVersion = driver.getCapabilities().getVersion();
        }
        // Falls back to the "sessionId" capability when the driver reports no session id.
        result.sessionId = driver.getSessionId() == null ? driver.getCapabilities().getCapability("sessionId").toString(): driver.getSessionId().toString();

        System.out.println("driver.sessionId() \n " + result.sessionId);

        result.testCaseName = testCaseName;
        result.testResult = resultType.name();
        result.testResultMessage = getResultMessage(resultType, error);
        result.capabilities = GSON.toJson(driver.getCapabilities().asMap());

        // The hub URL is matched case-insensitively through toLowerCase. These hubs get the direct
        // HTTP post and return before the script path.
        if (metaData.hubUrl != null && (metaData.hubUrl.toLowerCase().contains("browserstack") || metaData.hubUrl.toLowerCase().contains("saucelabs"))) {
            sendResultDirect(result, startTime);
            return;
        }

        JavascriptExecutor javascriptExecutor = driver;
        // Caps how long the asynchronous Firefox call below may wait.
        driver.manage().timeouts().setScriptTimeout(20, TimeUnit.SECONDS);

        // Values go into JavaScript string literals. The test case name, the message and the
        // capabilities JSON are written as JSON strings, so their quotes, backslashes and line
        // breaks are escaped.
        String jsString = "window.Digy_Callback = () => {};"
                +
                (result.browserName.equalsIgnoreCase("firefox") ? "" : "await ")
                +
                "window.Digy_SendResult("
                +
                "\"" + result.id + "\""
                +
                "," +
                "\"" + result.hubUrl + "\""
                +
                "," +
                "\"" + result.hubId + "\""
                +
                "," +
                "\"" + result.resultSummaryId + "\""
                +
                "," +
                "\"" + result.resultSummaryStartTime + "\""
                +
                "," +
                "\"" + result.projectName + "\""
                +
                "," +
                "\"" + result.teamName + "\""
                +
                "," +
                "\"" + result.buildId + "\""
                +
                "," +
                "\"" + result.browserName + "\""
                +
                "," +
                "\"" + result.browserVersion + "\""
                +
                "," +
                "\"" + result.sessionId + "\""
                +
                "," +
                GSON.toJson(result.testCaseName)
                +
                "," +
                "\"" + result.testResult + "\""
                +
                "," +
                GSON.toJson(result.testResultMessage)
                +
                "," +
                GSON.toJson(result.capabilities)
                +
                ");";

        System.out.println("JS String: " + jsString);


        // Firefox runs the script asynchronously and without the await prefix; other browsers run
        // it synchronously with await.
        try {
            if (result.browserName.equalsIgnoreCase("firefox")) {
                javascriptExecutor.executeAsyncScript(jsString);
            } else {
                javascriptExecutor.executeScript(jsString);
            }
            // Waits DigyUtils.maxLogUploadWaitInMs() after the script. The wait is skipped when
            // the script throws, since both share the try.
            Thread.sleep(DigyUtils.maxLogUploadWaitInMs());
        } catch (Exception e) {
            // Other failures are printed with a stack trace and not rethrown, so sendResult
            // returns normally.
            if (e instanceof ScriptTimeoutException && result.browserName.equalsIgnoreCase("firefox")) {
                // a script timeout of the async Firefox call is ignored
            } else {
                System.out.println("Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Only FAIL uses the error: its message, or "Test failed" when the error or its message is
     * null. Every other status gives "Executed Successfully". The text is then sanitised.
     */
    private String getResultMessage(TestStatus status, Throwable error) {
        String resultMessage = "Executed Successfully";
        if (status == TestStatus.FAIL) {
            resultMessage = error == null || error.getMessage() == null ? "Test failed" : error.getMessage();
        }
        return sanitise(resultMessage);
    }

    /**
     * Posts the final summary to the full resultsApiUrl, unlike sendResultDirect, which trims it.
     * endTime comes from the caller, so the duration is endTime minus the startTime given to init.
     */
    public void sendResultSummary(WebDriver webDriver, int passedCount, int failedCount, int skippedCount, long endTime) {
        RemoteWebDriver driver = (RemoteWebDriver) webDriver;

        ResultSummary resultSummary = new ResultSummary();
        resultSummary.hubUrl = metaData.hubUrl;
        resultSummary.hubId = metaData.hubId;
        resultSummary.projectName = metaData.projectName;
        resultSummary.teamName = metaData.teamName;
        resultSummary.buildId = metaData.buildId;
        resultSummary.resultSummaryId = metaData.projectName + '#' + metaData.teamName + '#' + metaData.buildId;
        if ("API".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.testType"))) {
            resultSummary.browserName = "NA";
            resultSummary.browserVersion = "NA";
        } else {
            resultSummary.browserName = driver.getCapabilities().getBrowserName();
            resultSummary.browserVersion = driver.getCapabilities().getVersion();
        }
        resultSummary.startTime = metaData.startTime;
        resultSummary.endTime = endTime;
        resultSummary.durationMs = endTime - metaData.startTime;
        resultSummary.status = "Completed";
        resultSummary.passedCount = passedCount;
        resultSummary.failedCount = failedCount;
        // The skipped count is sent in the errorCount field.
        resultSummary.errorCount = skippedCount;

        System.out.println("Digy Runner Send Result Summary - final: " + resultSummary.toString());

        String jsonResultSummary = new Gson().toJson(resultSummary);
        try {
            post(metaData.resultsApiUrl, jsonResultSummary);
        } catch (Exception e) {
            System.out.println("Digy Runner Send Result Summary - final - failed: " + e.getMessage());
        }
    }

    private class MetaData {
        String projectName;
        String teamName;
        String buildId;
        String hubUrl;
        String hubId;
        long startTime;
        String resultsApiUrl;
    }

    /**
     * Serialised by Gson in sendResultDirect, so its field names become the JSON keys sent. The
     * script path instead passes the fields by position.
     */
    private class Result {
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
        String[] eventSessionIds;
        long startTime;
        long endTime;
        long durationMs;

        @Override
        public String toString() {
            return "TestResult: " +
                    id + " " +
                    hubUrl + " " +
                    hubId + " " +
                    resultSummaryId + " " +
                    resultSummaryStartTime + " " +
                    projectName + " " +
                    teamName + " " +
                    buildId + " " +
                    browserName + " " +
                    browserVersion + " " +
                    sessionId + " " +
                    testCaseName + " " +
                    testResult + " " +
                    testResultMessage + " " +
                    capabilities + " ";
        }
    }

    /**
     * Serialised by Gson in init and sendResultSummary, so its field names are the JSON keys
     * posted.
     */
    private class ResultSummary {
        String hubUrl;
        String hubId;
        String resultSummaryId;
        String projectName;
        String teamName;
        String buildId;
        String browserName;
        String browserVersion;
        int passedCount;
        int failedCount;
        int errorCount;
        long startTime;
        long endTime;
        long durationMs;
        String status;

        /**
         * Space-separated values printed to the console by init and sendResultSummary.
         */
        @Override
        public String toString() {
            return "TestResultSummary: " +
                    hubUrl + " " +
                    hubId + " " +
                    resultSummaryId + " " +
                    projectName + " " +
                    teamName + " " +
                    buildId + " " +
                    browserName + " " +
                    browserVersion + " " +
                    passedCount + " " +
                    failedCount + " " +
                    errorCount + " " +
                    startTime + " " +
                    endTime + " " +
                    durationMs + " " +
                    status + " ";
        }
    }

    /**
     * Setting doOutput makes HttpURLConnection send a POST, and the JSON body is written as UTF-8.
     */
    private static void post(String url, String json) throws Exception {
        final String charset = "UTF-8";  // Or in Java 7 and later, use the constant: java.nio.charset.StandardCharsets.UTF_8.name()

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true); // Triggers POST.
        connection.setRequestProperty("Accept-Charset", charset);
        connection.setRequestProperty("Content-Type", "application/json;charset=" + charset);

        try (OutputStream output = connection.getOutputStream()) {
            output.write(json.getBytes(charset));
        }

        // Reading the response code completes the exchange. The code is only printed, so a non-2xx
        // status is not treated as a failure. Exceptions from connecting or writing go to the
        // caller, which catches them.
        int response = connection.getResponseCode();
        System.out.println("Result/Result Summary response code: " + response);
        connection.disconnect();
    }

    /**
     * replaceAll takes regular expressions here. Double quotes become single quotes and \n is
     * removed, while \r stays, so say "a" followed by a newline and b becomes say 'a'b.
     */
    private static String sanitise(String string) {
        return string.replaceAll("\"", "'").replaceAll("\n", "");
    }
}
