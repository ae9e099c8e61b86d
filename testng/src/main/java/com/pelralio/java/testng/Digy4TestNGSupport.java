package com.pelralio.java.testng;

import com.pelralio.java.core.DigyUtils;
import com.pelralio.java.core.TestStatus;
import com.pelralio.java.core.WebDriverInitialize;
import com.pelralio.java.core.annotation.TestCaseInfo;
import com.pelralio.java.core.v2.DigyRunner;
import com.pelralio.java.testng.retry.Digy4RetryAnalyzer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.IAnnotationTransformer;
import org.testng.ITestContext;
import org.testng.ITestListener;
import org.testng.ITestResult;
import org.testng.annotations.ITestAnnotation;

/**
 * TestNG listener that reports each test method's result, and annotation transformer that attaches
 * the retry analyzer to every test.
 */
public class Digy4TestNGSupport implements ITestListener, IAnnotationTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Digy4TestNGSupport.class);

    /**
     * Keyed by "TestClass:TestName", so invocations of the same method (overloads, data-driven
     * rows, retries) share one entry and overwrite each other's start time.
     */
    private static Map<String, Long> startTimes = new ConcurrentHashMap<>();
    /**
     * One driver per test thread: set in onTestStart, then quit and removed in onTestCompletion.
     */
    private static ThreadLocal<WebDriver> webDriver = new ThreadLocal<>();
    /**
     * Static, so a single flag governs every listener instance in the JVM; each onStart recomputes
     * it and a failed init clears it.
     */
    private static boolean enabled = true;

    private void shouldEnable() {
        // Cucumber runs are never reported here; a test type other than web, API or hybrid also
        // disables reporting.
        enabled = isNotCucumberTest() && (isWebTest() || DigyUtils.isApiTest() || DigyUtils.isHybridTest());
    }

    private boolean isNotCucumberTest() {
        // A missing framework setting counts as not Cucumber.
        return !String.valueOf(DigyUtils.resolveAttribute("pelralio.framework")).toLowerCase().contains("cucumber");
    }

    private boolean isWebTest() {
        return DigyUtils.testType().equalsIgnoreCase("WEB");
    }

    /**
     * This method is invoked before the tests of the context start.
     *
     * @param testContext The test context
     */
    @Override
    public void onStart(ITestContext testContext) {
        shouldEnable();
        if (!enabled)
            return;
        String projectName = resolveTestNGAttribute(testContext, "pelralio.projectName");
        String teamName = resolveTestNGAttribute(testContext, "pelralio.teamName");
        String buildId = resolveTestNGAttribute(testContext, "pelralio.buildId");
        String hubUrl = resolveTestNGAttribute(testContext, "pelralio.hubUrl");
        String browserName = resolveTestNGAttribute(testContext, "pelralio.browser");
        String resultsApiUrl = resolveTestNGAttribute(testContext, "pelralio.resultsApiUrl");
        String digyRunnerVersion = resolveTestNGAttribute(testContext, "pelralio.digyRunnerVersion");
        // The system property is only written when a value resolves, so an existing one is
        // otherwise kept.
        if (digyRunnerVersion != null) {
            System.setProperty("pelralio.digyRunnerVersion", digyRunnerVersion);
        }
        String environment = resolveTestNGAttribute(testContext, "pelralio.environment");
        String suiteName = resolveTestNGAttribute(testContext, "pelralio.suiteName");
        String moduleName = resolveTestNGAttribute(testContext, "pelralio.moduleName");
        String appVersion = resolveTestNGAttribute(testContext, "pelralio.appVersion");
        String framework = resolveTestNGAttribute(testContext, "pelralio.framework");
        String tester = resolveTestNGAttribute(testContext, "pelralio.tester");
        String ba = resolveTestNGAttribute(testContext, "pelralio.ba");
        String developer = resolveTestNGAttribute(testContext, "pelralio.developer");
        String localBrowser = resolveTestNGAttribute(testContext, "pelralio.localBrowser");
        String client_id = DigyUtils.resolveAttribute("pelralio.client_id");
        String client_secret = DigyUtils.resolveAttribute("pelralio.client_secret");

        // Validate the inputs
        DigyUtils.validateInputs(projectName, teamName, buildId, hubUrl, localBrowser, resultsApiUrl, browserName,
                environment, suiteName, moduleName, client_id, client_secret);

        try {
            WebDriver driverForInit = null;
            // Authorization runs before init; if it throws, the catch below turns reporting off.
            DigyUtils.authorizeInputs(client_id, client_secret, projectName);
            if (DigyUtils.isApiTest()) {
                DigyUtils.init(projectName, teamName, buildId, hubUrl, resultsApiUrl, null, suiteName, appVersion,
                        environment, framework, moduleName, tester, ba, developer);
            } else {
                // This driver exists only to hand to init and is quit right after; test drivers
                // are created per thread in onTestStart.
                driverForInit = WebDriverInitialize.intializeWebDriver(hubUrl, browserName);
                try {
                    DigyUtils.init(projectName, teamName, buildId, hubUrl, resultsApiUrl, driverForInit, suiteName,
                            appVersion, environment, framework, moduleName, tester, ba, developer);
                } finally {
                    driverForInit.quit();
                }
            }
        } catch (Exception e) {
            // Reporting is disabled for the rest of the run
            LOGGER.debug("DigyRunner reporting will be skipped, Init failed due to errors: " + e.getMessage(), e);
            enabled = false;
        }
    }

    /**
     * This method is invoked before a Test Method is about to start.
     *
     * @param testResult Test result
     */
    @Override
    public void onTestStart(ITestResult testResult) {
        if (!enabled)
            return;
        // Recorded before API logging and driver setup, so setup time counts toward the reported
        // duration.
        startTimes.put(testCaseName(testResult), System.currentTimeMillis());

        // API tests use no browser, so no driver is created for them.
        if (DigyUtils.isApiTest()) {
            DigyRunner.getInstance().initAPILogging(testCaseName(testResult));
            return;
        }

        try {
            // A driver already present on this thread is reused rather than replaced.
            if (webDriver.get() == null) {
                webDriver.set(WebDriverInitialize.intializeWebDriver(
                        resolveTestNGAttribute(testResult.getTestContext(), "pelralio.hubUrl"),
                        resolveTestNGAttribute(testResult.getTestContext(), "pelralio.browser")));
            }
        } catch (MalformedURLException e) {
        }
        // Hybrid API logs are tied to the browser session, so the driver is created first.
        if (DigyUtils.isHybridTest()) {
            DigyRunner.getInstance().initAPILoggingForHybridTests(DigyUtils.getSessionId(webDriver.get()),
                    testCaseName(testResult));
        }
    }

    /**
     * @param testResult Test result
     * @return Testcase Name in format "TestClass:TestName"
     */
    private String testCaseName(ITestResult testResult) {
        // For example, class com.example.LoginTest and method testLogin give
        // "com.example.LoginTest:testLogin".
        return testResult.getTestClass().getName() + ":" + testResult.getName();
    }

    /**
     * This method is invoked when a Test Method succeeds.
     *
     * @param testResult Test result
     */
    @Override
    public void onTestSuccess(ITestResult testResult) {
        // Errors are only logged, so a reporting failure never propagates into TestNG.
        try {
            onTestCompletion(testResult, TestStatus.PASS);
        } catch (Exception e) {
            LOGGER.error("On test success hook failed with the error: " + e.getMessage(), e);
        }
    }

    /**
     * This method is invoked when a Test Method fails.
     *
     * @param testResult Test result
     */
    @Override
    public void onTestFailure(ITestResult testResult) {
        try {
            onTestCompletion(testResult, TestStatus.FAIL);
        } catch (Exception e) {
            LOGGER.error("On test failure hook failed with the error: " + e.getMessage(), e);
        }
    }

    /**
     * This method is invoked when a Test Method is skipped.
     *
     * @param testResult Test result
     */
    @Override
    public void onTestSkipped(ITestResult testResult) {
        try {
            onTestCompletion(testResult, TestStatus.SKIP);
        } catch (Exception e) {
            LOGGER.error("On test skipped hook failed with the error: " + e.getMessage(), e);
        }
    }

    /**
     * This method is invoked when a Test Method fails but is within its SuccessPercentage value.
     *
     * @param testResult Test result
     */
    @Override
    public void onTestFailedButWithinSuccessPercentage(ITestResult testResult) {
        try {
            // Reported as a failure even though TestNG tolerates it under the success percentage.
            onTestCompletion(testResult, TestStatus.FAIL);
        } catch (Exception e) {
            LOGGER.error("On test failed within success percentage hook failed with the error: " + e.getMessage(), e);
        }
    }

    private void onTestCompletion(ITestResult testResult, TestStatus testStatus) {
        if (!enabled)
            return;
        // A passing result never sends a throwable, even if TestNG holds one.
        Throwable throwable = testStatus == TestStatus.PASS ? null : testResult.getThrowable();
        Long startTime = startTimes.get(testCaseName(testResult));
        // A missing or non-positive recorded time falls back to TestNG's own start time.
        if (startTime == null || startTime <= 0) {
            // Fall back to the start time from TestNG
            startTime = testResult.getStartMillis();
        }

        // Read from the Java method itself; null when the method has no TestCaseInfo.
        TestCaseInfo testCaseInfo = testResult.getMethod().getConstructorOrMethod().getMethod()
                .getAnnotation(TestCaseInfo.class);
        String sessionId;
        try {
            DigyUtils.sendResult(getWebDriver(), testCaseName(testResult), testStatus, throwable, testCaseInfo, startTime);
            // API tests have no driver to upload logs from or quit, so processing ends here.
            if (DigyUtils.isApiTest()) {
                DigyUtils.uploadAPILogs(testCaseName(testResult));
                return;
            } else if (DigyUtils.isHybridTest()) {
                DigyUtils.uploadAPILogs(testCaseName(testResult));

            }
            // Upload the Log file since we are done
            DigyUtils.uploadLogs(getWebDriver());

            // The session id is captured before quit because the video and cloud log uploads need it
            // after the driver is gone; a non-remote driver yields "".
            sessionId = getWebDriver() instanceof RemoteWebDriver
                    ? ((RemoteWebDriver) getWebDriver()).getSessionId().toString() : "";
        } finally {
            // The driver is quit even when reporting fails. Clearing the slot makes the next
            // onTestStart on this thread create a fresh driver.
            if (getWebDriver() != null) {
                getWebDriver().quit();
                webDriver.remove();
            }
        }
        DigyUtils.uploadVideo(sessionId);
        DigyUtils.uploadExternalCloudFarmLogs(sessionId);
    }

    /**
     * @return Returns the thread's WebDriver
     */
    public static WebDriver getWebDriver() {
        return webDriver.get();
    }

    /**
     * This method is invoked when all Test Methods have run or when they have been skipped due to failure of a
     * dependent test case.
     *
     * @param testContext Test context
     */
    @Override
    public void onFinish(ITestContext testContext) {
        if (!enabled)
            return;
        int passedCount = testContext.getPassedTests().size();
        int failedCount = testContext.getFailedTests().size();
        int skippedCount = testContext.getSkippedTests().size();

        WebDriver driverForSummary = null;
        try {
            if (DigyUtils.isApiTest()) {
                DigyUtils.sendResultsSummary(null, passedCount, failedCount, skippedCount);
            } else {
                // A separate driver is opened just for the summary and quit once it is sent.
                driverForSummary = WebDriverInitialize.intializeWebDriver(
                        resolveTestNGAttribute(testContext, "pelralio.hubUrl"),
                        resolveTestNGAttribute(testContext, "pelralio.browser"));
                try {
                    DigyUtils.sendResultsSummary(driverForSummary, passedCount, failedCount, skippedCount);
                } finally {
                    driverForSummary.quit();
                }
            }
        } catch (MalformedURLException e) {
        }

        try {
            // Runs after the summary so the logs are no longer needed; any error, including a
            // missing directory, is ignored.
            FileUtils.cleanDirectory(new File("session_logs"));
        } catch (Exception e) {
            // Fail silently
        }
    }

    /**
     * Resolve an attribute by name; the test context is not consulted.
     *
     * @param testContext The test context
     * @param name        Name of the attribute to resolve
     * @return The attribute value
     */
    private static String resolveTestNGAttribute(ITestContext testContext, String name) {
        // Every lookup goes through DigyUtils; the context argument is not used.
        return DigyUtils.resolveAttribute(name);
    }

    @Override
    public void transform(ITestAnnotation annotation, Class testClass, Constructor testConstructor, Method testMethod) {
        // Replaces any retry analyzer declared on the test annotation.
        annotation.setRetryAnalyzer(Digy4RetryAnalyzer.class);
    }
}
