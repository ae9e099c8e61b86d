/*
 * Acts as a TestNG listener that reports each test result and a per-context summary, and as an
 * annotation transformer. onStart decides from the framework and test type whether reporting is
 * enabled, then validates, authorizes and initialises; any exception there turns reporting off.
 * onTestStart stores a start time under a "class:method" key and gives non-API threads their own
 * driver. The four outcome hooks all go through onTestCompletion, which sends the result, uploads
 * logs, quits and clears the driver, and then uploads video and cloud-farm logs. onFinish sends
 * counts taken from the context and empties session_logs, and transform puts Digy4RetryAnalyzer on
 * every test annotation.
 */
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

public class Digy4TestNGSupport implements ITestListener, IAnnotationTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Digy4TestNGSupport.class);

    private static Map<String, Long> startTimes = new ConcurrentHashMap<>();
    private static ThreadLocal<WebDriver> webDriver = new ThreadLocal<WebDriver>();

    /**
     * Static, so it is shared by all instances and threads, and every onStart sets it again
     * through shouldEnable.
     */
    private static boolean enabled = true;

    private void shouldEnable() {
	// For example, framework "Cucumber-JVM" disables reporting whatever the test type. A
	// non-Cucumber run enables it only for a WEB, API or hybrid type.
	enabled = isNotCucumberTest() && (isWebTest() || DigyUtils.isApiTest() || DigyUtils.isHybridTest());
    }

    private boolean isNotCucumberTest() {
	// Case-insensitive substring match, so any framework name containing "cucumber" disables
	// reporting. A missing framework setting counts as not Cucumber.
	return !String.valueOf(DigyUtils.resolveAttribute("pelralio.framework")).toLowerCase().contains("cucumber");
    }

    private boolean isWebTest() {
	// The comparison ignores case, so "web" also counts.
	return DigyUtils.testType().equalsIgnoreCase("WEB");
    }

    @Override
    public void onStart(final ITestContext testContext) {
	shouldEnable();
	if (!enabled) {
	    return;
	}

	String projectName = resolveTestNGAttribute(testContext, "pelralio.projectName");
	String teamName = resolveTestNGAttribute(testContext, "pelralio.teamName");
	String buildId = resolveTestNGAttribute(testContext, "pelralio.buildId");
	String hubUrl = resolveTestNGAttribute(testContext, "pelralio.hubUrl");
	String browser = resolveTestNGAttribute(testContext, "pelralio.browser");
	String resultsApiUrl = resolveTestNGAttribute(testContext, "pelralio.resultsApiUrl");
	String digyRunnerVersion = resolveTestNGAttribute(testContext, "pelralio.digyRunnerVersion");
	if (digyRunnerVersion != null)
	    System.setProperty("pelralio.digyRunnerVersion", digyRunnerVersion);

	String environment = resolveTestNGAttribute(testContext, "pelralio.environment");
	String suiteName = resolveTestNGAttribute(testContext, "pelralio.suiteName");
	String moduleName = resolveTestNGAttribute(testContext, "pelralio.moduleName");
	String appVersion = resolveTestNGAttribute(testContext, "pelralio.appVersion");
	String framework = resolveTestNGAttribute(testContext, "pelralio.framework");
	String tester = resolveTestNGAttribute(testContext, "pelralio.tester");
	String ba = resolveTestNGAttribute(testContext, "pelralio.ba");
	String developer = resolveTestNGAttribute(testContext, "pelralio.developer");
	String localBrowser = resolveTestNGAttribute(testContext, "pelralio.localBrowser");
	String testType = resolveTestNGAttribute(testContext, "pelralio.testType");
	String cloudFarm = resolveTestNGAttribute(testContext, "pelralio.cloudFarm");

	String client_id = DigyUtils.resolveAttribute("pelralio.client_id");
	String client_secret = DigyUtils.resolveAttribute("pelralio.client_secret");

	DigyUtils.validateInputs(projectName, teamName, buildId, hubUrl, localBrowser, resultsApiUrl, browser, environment, suiteName, moduleName, client_id, client_secret);

	try {
	    // Authorization is inside the try, so a failure there is caught below and disables
	    // reporting rather than propagating.
	    DigyUtils.authorizeInputs(client_id, client_secret, projectName);
	    if (DigyUtils.isApiTest())
		DigyUtils.init(projectName, teamName, buildId, hubUrl, resultsApiUrl, null, suiteName, appVersion, environment, framework, moduleName, tester, ba, developer, cloudFarm, testType);
	    else {
		WebDriver driver = WebDriverInitialize.intializeWebDriver(hubUrl, browser);
		// The finally block quits the init driver even when init throws.
		try {
		    DigyUtils.init(projectName, teamName, buildId, hubUrl, resultsApiUrl, driver, suiteName, appVersion, environment, framework, moduleName, tester, ba, developer, cloudFarm, testType);
		} finally {
		    driver.quit();
		}
	    }
	} catch (Exception e) {
	    // The error is logged only at debug level. After enabled becomes false, every later hook
	    // returns at once.
	    LOGGER.debug("DigyRunner reporting will be skipped, Init failed due to errors: " + e.getMessage(), e);
	    enabled = false;
	}
    }

    @Override
    public void onTestStart(ITestResult testResult) {
	if (!enabled) {
	    return;
	}

	// The start time is keyed by testCaseName. Repeated invocations of one method share that key,
	// so each start overwrites the last.
	startTimes.put(testCaseName(testResult), System.currentTimeMillis());

	if (DigyUtils.isApiTest()) {
	    DigyRunner.getInstance().initAPILogging(testCaseName(testResult));
	    return;
	}

	// A malformed hub URL is swallowed here, and this thread then keeps no driver.
	try {
	    if (webDriver.get() == null) {
		webDriver.set(WebDriverInitialize.intializeWebDriver(resolveTestNGAttribute(testResult.getTestContext(), "pelralio.hubUrl"), resolveTestNGAttribute(testResult.getTestContext(), "pelralio.browser")));
	    }
	} catch (MalformedURLException e) {
	}
	if (DigyUtils.isHybridTest()) {
	    DigyRunner.getInstance().initAPILoggingForHybridTests(DigyUtils.getSessionId(webDriver.get()), testCaseName(testResult));
	}
    }

    private String testCaseName(ITestResult testResult) {
	// For example, class com.example.LoginTest with method checkLogin gives
	// "com.example.LoginTest:checkLogin".
	return testResult.getTestClass().getName() + ":" + testResult.getName();
    }

    @Override
    public void onTestSuccess(ITestResult testResult) {
	// Each outcome hook logs any exception instead of passing it to TestNG.
	try {
	    onTestCompletion(testResult, TestStatus.PASS);
	} catch (Exception e) {
	    LOGGER.error("On test success hook failed with the error: " + e.getMessage(), e);
	}

    }

    @Override
    public void onTestFailure(ITestResult testResult) {
	try {
	    onTestCompletion(testResult, TestStatus.FAIL);
	} catch (Exception e) {
	    LOGGER.error("On test failure hook failed with the error: " + e.getMessage(), e);
	}
    }

    @Override
    public void onTestSkipped(ITestResult testResult) {
	try {
	    onTestCompletion(testResult, TestStatus.SKIP);
	} catch (Exception e) {
	    LOGGER.error("On test skipped hook failed with the error: " + e.getMessage(), e);
	}
    }

    @Override
    public void onTestFailedButWithinSuccessPercentage(ITestResult testResult) {
	try {
	    // A failure within the success percentage is still reported as FAIL.
	    onTestCompletion(testResult, TestStatus.FAIL);
	} catch (Exception e) {
	    LOGGER.error("On test failed within success percentage hook failed with the error: " + e.getMessage(), e);
	}
    }

    private void onTestCompletion(ITestResult testResult, TestStatus testStatus) {
	if (!enabled) {
	    return;
	}

	// PASS results send no throwable, even when TestNG recorded one.
	Throwable t = testStatus == TestStatus.PASS ? null : testResult.getThrowable();
	Long startTime = startTimes.get(testCaseName(testResult));
	// The fallback to TestNG's start time applies when no value was stored or it is zero or
	// negative.
	if (startTime == null || startTime <= 0) {
	    startTime = testResult.getStartMillis();
	}
	// The annotation is read by reflection from the Java test method and is null when absent.
	TestCaseInfo testCaseInfo = testResult.getMethod().getConstructorOrMethod().getMethod().getAnnotation(TestCaseInfo.class);
	String sessionId = "";
	try {
	    DigyUtils.sendResult(getWebDriver(), testCaseName(testResult), testStatus, t, testCaseInfo, startTime);
	    if (DigyUtils.isApiTest()) {
		DigyUtils.uploadAPILogs(testCaseName(testResult));
		// API tests return here. The finally block still runs, but with no driver, and the video
		// and cloud-farm uploads below are skipped.
		return;
	    }
	    if (DigyUtils.isHybridTest()) {
		DigyUtils.uploadAPILogs(testCaseName(testResult));
	    }

	    DigyUtils.uploadLogs(getWebDriver());
	    // If anything above throws, sessionId stays "", the exception leaves after the finally
	    // block, and the uploads below do not run.
	    sessionId = (webDriver.get() instanceof RemoteWebDriver) ? ((RemoteWebDriver) webDriver.get()).getSessionId().toString() : "";
	} finally {
	    // Quit even when reporting fails, and cleared so the next test on this thread creates a
	    // fresh driver.
	    if (webDriver.get() != null) {
		webDriver.get().quit();
		webDriver.remove();
	    }
	}
	// These run only after the driver has quit, using the session id captured before the quit.
	DigyUtils.uploadVideo(sessionId);
	DigyUtils.uploadExternalCloudFarmLogs(sessionId);
    }

    /**
     * Returns the calling thread's driver, or null for API tests or outside a test.
     */
    public static WebDriver getWebDriver() {
	return webDriver.get();
    }

    @Override
    public void onFinish(final ITestContext testContext) {
	if (!enabled) {
	    return;
	}

	// The counts come from the context's result sets; for example, 5 passed, 1 failed and 2
	// skipped are sent as 5, 1 and 2.
	int passed = testContext.getPassedTests().size();
	int failed = testContext.getFailedTests().size();
	int skipped = testContext.getSkippedTests().size();
	try {
	    if (DigyUtils.isApiTest())
		DigyUtils.sendResultsSummary(null, passed, failed, skipped);
	    else {
		// A short-lived driver is opened just for the summary and quit in the finally block. A
		// malformed URL is swallowed, and no summary is sent.
		WebDriver driver = WebDriverInitialize.intializeWebDriver(resolveTestNGAttribute(testContext, "pelralio.hubUrl"), resolveTestNGAttribute(testContext, "pelralio.browser"));
		try {
		    DigyUtils.sendResultsSummary(driver, passed, failed, skipped);
		} finally {
		    driver.quit();
		}
	    }
	} catch (MalformedURLException e) {
	}
	// Any exception, such as one for a missing session_logs directory, is swallowed.
	try {
	    //deleting the temporary session logs
	    FileUtils.cleanDirectory(new File("session_logs"));
	} catch (Exception ei) {

	}

    }

    private static String resolveTestNGAttribute(final ITestContext testContext, final String name) {
	return DigyUtils.resolveAttribute(name);
    }

    @Override
    public void transform(ITestAnnotation annotation, Class testClass, Constructor testConstructor, Method testMethod) {
	// Runs for every test annotation and replaces any retry analyzer it already names. It takes
	// effect only when this class is registered as a transformer.
	annotation.setRetryAnalyzer(Digy4RetryAnalyzer.class);
    }
}
