/*
 * Reports TestNG runs of iOS app tests to a results service through DigyUtils, working as a
 * listener and an annotation transformer. onStart enables reporting from settings, validates and
 * authorizes inputs, and initializes reporting with a driver it quits at once; any failure
 * disables reporting for the run. onTestStart puts a driver on the current thread and records a
 * start time under "class:method". Each outcome hook sends the result and logs, quits and clears
 * the driver, then uploads video and cloud-farm logs by session id. onFinish sends the pass, fail
 * and skip counts and empties session_logs.
 */
package com.pelralio.java.mobiletesting;

import com.pelralio.java.core.DigyUtils;
import com.pelralio.java.core.TestStatus;
import com.pelralio.java.core.annotation.TestCaseInfo;
import com.pelralio.java.mobiletesting.retry.Digy4RetryAnalyzer;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.ios.IOSElement;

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

public class Digy4IOSAppTestNGSupport implements ITestListener, IAnnotationTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Digy4IOSAppTestNGSupport.class);
    /**
     * Keyed by "className:methodName"; a concurrent map because parallel test threads write to it.
     * Tests with the same key overwrite each other's start time.
     */
    private static Map<String, Long> startTimes = new ConcurrentHashMap<>();
    /**
     * One driver per thread. It is set in onTestStart and removed in onTestCompletion.
     */
    private static ThreadLocal<IOSDriver<IOSElement>> webDriver = new ThreadLocal<>();

    /**
     * Static, so one value governs every instance and thread. Set in onStart and cleared when init
     * fails.
     */
    private static boolean enabled = true;

    /**
     * All three must hold: the framework is not Cucumber, the test type is MOBILE_APP and the
     * browser names iOS.
     */
    private void shouldEnable() {
        enabled = isNotCucumberTest() && isMobileApp() && isIOS();
    }

    private boolean isNotCucumberTest() {
        // A missing framework setting counts as not Cucumber.
        return !String.valueOf(DigyUtils.resolveAttribute("pelralio.framework")).toLowerCase().contains("cucumber");
    }

    private boolean isMobileApp() {
        return DigyUtils.testType().equalsIgnoreCase("MOBILE_APP");
    }

    private boolean isIOS() {
        final String value = DigyUtils.resolveAttribute("pelralio.browser");
        // A case-insensitive substring test, so "iOS_Simulator" qualifies. A null browser disables
        // reporting.
        return value == null ? false : value.toLowerCase().contains("ios");
    }

    @Override
    public void onStart(final ITestContext testContext) {
        shouldEnable();
        if (!enabled) {
            return;
        }

        // Each setting comes from resolveAttribute, or else from the suite parameter of the same
        // name.
        final String projectName = resolveTestNGAttribute(testContext, "pelralio.projectName");
        final String teamName = resolveTestNGAttribute(testContext, "pelralio.teamName");
        final String buildId = resolveTestNGAttribute(testContext, "pelralio.buildId");
        final String hubUrl = resolveTestNGAttribute(testContext, "pelralio.hubUrl");
        final String browserName = resolveTestNGAttribute(testContext, "pelralio.browser");
        final String resultsApiUrl = resolveTestNGAttribute(testContext, "pelralio.resultsApiUrl");
        final String digyRunnerVersion = resolveTestNGAttribute(testContext, "pelralio.digyRunnerVersion");
        if (digyRunnerVersion != null) {
            // Puts the resolved value into the system properties for code that reads them.
            System.setProperty("pelralio.digyRunnerVersion", digyRunnerVersion);
        }

        final String environment = resolveTestNGAttribute(testContext, "pelralio.environment");
        final String suiteName = resolveTestNGAttribute(testContext, "pelralio.suiteName");
        final String moduleName = resolveTestNGAttribute(testContext, "pelralio.moduleName");

        final String appVersion = resolveTestNGAttribute(testContext, "pelralio.appVersion");
        final String framework = resolveTestNGAttribute(testContext, "pelralio.framework");
        final String tester = resolveTestNGAttribute(testContext, "pelralio.tester");
        final String ba = resolveTestNGAttribute(testContext, "pelralio.ba");
        final String developer = resolveTestNGAttribute(testContext, "pelralio.developer");

        final String localBrowser = resolveTestNGAttribute(testContext, "pelralio.localBrowser");

        // The credentials have no suite-parameter fallback.
        final String client_id = DigyUtils.resolveAttribute("pelralio.client_id");
        final String client_secret = DigyUtils.resolveAttribute("pelralio.client_secret");

        // This call sits outside the try, so an exception from it propagates and does not disable
        // reporting here.
        DigyUtils.validateInputs(projectName, teamName, buildId, hubUrl, localBrowser, resultsApiUrl, browserName, environment, suiteName, moduleName, client_id, client_secret);
        try {
            DigyUtils.authorizeInputs(client_id, client_secret, projectName);
            // Used only for init. The finally block quits it on success and on failure.
            WebDriver driverForInit = WebDriverInitialize.intializeIOSDriver(hubUrl, browserName);
            try {
                DigyUtils.init(projectName, teamName, buildId, hubUrl, resultsApiUrl, driverForInit, suiteName, appVersion, environment, framework, moduleName, tester, ba, developer);
            } finally {
                driverForInit.quit();
            }
        } catch (Exception e) {
            LOGGER.debug("DigyRunner reporting will be skipped, Init failed due to errors: "+e.getMessage(), e);
            // Any failure in authorization, driver creation or init lands here, and every later
            // hook then returns early.
            enabled = false;
        }
    }

    @Override
    public void onTestStart(final ITestResult testResult) {
        if (!enabled) {
            return;
        }

        try {
            // A driver still on this thread is reused. After a completed test the slot is empty,
            // so a new one is created.
            if (getWebDriver() == null) {
                webDriver.set(WebDriverInitialize.intializeIOSDriver(resolveTestNGAttribute(testResult.getTestContext(), "pelralio.hubUrl"), resolveTestNGAttribute(testResult.getTestContext(), "pelralio.browser")));
            }
        } catch (MalformedURLException e) {
            // Do nothing
        }
        // Recorded even if a malformed hub URL left the thread without a driver.
        startTimes.put(testCaseName(testResult), System.currentTimeMillis());
    }

    /**
     * On a "saucelabs" hub with an Appium driver and a mode setting other than "emulator", returns
     * the "jobUuid" capability. Otherwise it returns the remote session id of this thread's
     * driver, or "" for other driver types.
     */
    private String resolveSessionId(WebDriver webDriver) {
        if (String.valueOf(DigyUtils.resolveAttribute("pelralio.hubUrl")).contains("saucelabs")
                && webDriver instanceof AppiumDriver && !"emulator".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.saucelabs.android.mode"))) {
            return ((AppiumDriver) webDriver).getCapabilities().getCapability("jobUuid").toString();
        } else if (webDriver instanceof RemoteWebDriver) {
            return getWebDriver().getSessionId().toString();
        }
        return "";
    }

    @Override
    public void onTestSuccess(final ITestResult testResult) {
        try {
            this.onTestCompletion(testResult, TestStatus.PASS);
        } catch (Exception e) {
            LOGGER.error("On test skipped hook failed with the error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onTestFailure(final ITestResult testResult) {
        try {
            this.onTestCompletion(testResult, TestStatus.FAIL);
        } catch (Exception e) {
            LOGGER.error("On test skipped hook failed with the error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onTestSkipped(final ITestResult testResult) {
        try {
            this.onTestCompletion(testResult, TestStatus.SKIP);
        } catch (Exception e) {
            LOGGER.error("On test skipped hook failed with the error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onTestFailedButWithinSuccessPercentage(final ITestResult testResult) {
        try {
            this.onTestCompletion(testResult, TestStatus.FAIL);
        } catch (Exception e) {
            LOGGER.error("On test failed within success percentage hook failed with the error: " + e.getMessage(), e);
        }
    }

    /**
     * Common path for every outcome hook. Exceptions escaping it are logged by the caller.
     */
    private void onTestCompletion(final ITestResult testResult, final TestStatus testStatus) {
        if (!enabled) {
            return;
        }

        // No throwable is sent for a pass.
        final Throwable throwable = testStatus == TestStatus.PASS ? null : testResult.getThrowable();
        final WebDriver driver = getWebDriver();
        final TestCaseInfo testCaseInfo = testResult.getMethod().getConstructorOrMethod().getMethod().getAnnotation(TestCaseInfo.class);
        final String sessionId;
        try {
            // Reads the start time under the key that onTestStart used.
            DigyUtils.sendResult(driver, testCaseName(testResult), testStatus, throwable, testCaseInfo, startTimes.get(testCaseName(testResult)));
            DigyUtils.uploadLogs(driver);
            // Taken before the driver is quit, since the uploads after the finally block need it.
            sessionId = resolveSessionId(getWebDriver());
        } finally {
            // Quit even when reporting fails. Clearing the slot makes the next onTestStart on this
            // thread create a fresh driver.
            driver.quit();
            webDriver.remove();
        }
        // Skipped when sending the result or the logs threw, because the exception leaves the
        // method right after cleanup.
        DigyUtils.uploadVideo(sessionId);
        DigyUtils.uploadExternalCloudFarmLogs(sessionId);
    }

    /**
     * Null on a thread before onTestStart and again once its test has completed.
     */
    public static IOSDriver<IOSElement> getWebDriver() {
        return webDriver.get();
    }

    @Override
    public void onFinish(final ITestContext testContext) {
        if (!enabled) {
            return;
        }

        // Sending Results for results summary
        final int passedCount = testContext.getPassedTests().size();
        // Counts come from TestNG's result maps for this context.
        final int failedCount = testContext.getFailedTests().size();
        final int skippedCount = testContext.getSkippedTests().size();

        try {
            // A driver opened only for the summary call, and quit in the finally block.
            WebDriver driverForSummary = WebDriverInitialize.intializeIOSDriver(resolveTestNGAttribute(testContext, "pelralio.hubUrl"), resolveTestNGAttribute(testContext, "pelralio.browser"));
            try {
                DigyUtils.sendResultsSummary(driverForSummary, passedCount, failedCount, skippedCount);
            } finally {
                driverForSummary.quit();
            }
        } catch (MalformedURLException e) {
            // Do nothing
        }
        try {
            // Empties session_logs, where the driver writes its logs and videos. Errors, including
            // a missing directory, are ignored.
            FileUtils.cleanDirectory(new File("session_logs"));
        } catch (Exception e) {
            // Do nothing
        }
    }

    private static String resolveTestNGAttribute(final ITestContext testContext, final String name) {
        final String attribute = DigyUtils.resolveAttribute(name);
        // Example: if "pelralio.browser" does not resolve, the suite parameter named
        // "pelralio.browser" is used.
        return attribute == null ? testContext.getSuite().getParameter(name) : attribute;
    }

    @Override
    public void transform(ITestAnnotation annotation, Class testClass, Constructor testConstructor, Method testMethod) {
        // Every test gets Digy4RetryAnalyzer, even when reporting is disabled.
        annotation.setRetryAnalyzer(Digy4RetryAnalyzer.class);
    }

    private String testCaseName(final ITestResult testResult) {
        // Example: class app.LoginTest with method login yields "app.LoginTest:login".
        return testResult.getTestClass().getName() + ":" + testResult.getName();
    }
}
