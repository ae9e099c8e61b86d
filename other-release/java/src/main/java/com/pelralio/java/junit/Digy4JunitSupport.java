/*
 * Reports each JUnit test outcome, and then the run summary, through DigyUtils. testRunStarted
 * resolves the pelralio.* settings, validates and authorizes them, and initialises reporting; for
 * non-API runs it opens a driver only for that step. testStarted stores a start time keyed by
 * display name and, for non-API tests, gives the thread its own driver. Each outcome callback
 * sends the result, uploads logs, quits and clears the thread's driver, and then uploads video and
 * cloud-farm logs for the session id. failedTests links testFailure to the following testFinished,
 * and testRunFinished sends the counts and empties session_logs.
 */
package com.pelralio.java.junit;

import com.pelralio.java.core.DigyUtils;
import com.pelralio.java.core.TestStatus;
import com.pelralio.java.core.WebDriverInitialize;
import com.pelralio.java.core.annotation.TestCaseInfo;
import com.pelralio.java.core.v2.DigyRunner;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells JUnit this listener handles concurrent calls itself, so its shared state lives in
 * concurrent collections and thread locals.
 */
@RunListener.ThreadSafe
public class Digy4JunitSupport extends RunListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(Digy4JunitSupport.class);
    /**
     * Keyed by display name, so two tests with the same name share one entry, and the later start
     * replaces the earlier one.
     */
    private static Map<String, Long> startTimes = new ConcurrentHashMap<>();
    /**
     * Holds one driver per test thread. It is set in testStarted and quit and removed after the
     * result is sent; it stays null for API tests.
     */
    private static ThreadLocal<WebDriver> webDriver = new ThreadLocal<WebDriver>();
    /**
     * JUnit also calls testFinished for a failed test; its result was already sent by testFailure.
     */
    private static Set<String> failedTests = ConcurrentHashMap.newKeySet();

    public Digy4JunitSupport() {

    }

    @Override
    public void testRunStarted(Description description) {

	String projectName = DigyUtils.resolveAttribute("pelralio.projectName");
	String teamName = DigyUtils.resolveAttribute("pelralio.teamName");
	String buildId = DigyUtils.resolveAttribute("pelralio.buildId");

	String resultsApiUrl = DigyUtils.resolveAttribute("pelralio.resultsApiUrl");

	String digyRunnerVersion = DigyUtils.resolveAttribute("pelralio.digyRunnerVersion");
	// System.setProperty rejects a null value, so the property is copied only when it resolved.
	if (digyRunnerVersion != null)
	    System.setProperty("pelralio.digyRunnerVersion", digyRunnerVersion);

	String environment = DigyUtils.resolveAttribute("pelralio.environment");
	String suiteName = DigyUtils.resolveAttribute("pelralio.suiteName");
	String moduleName = DigyUtils.resolveAttribute("pelralio.moduleName");
	String appVersion = DigyUtils.resolveAttribute("pelralio.appVersion");
	String framework = DigyUtils.resolveAttribute("pelralio.framework");
	String tester = DigyUtils.resolveAttribute("pelralio.tester");
	String ba = DigyUtils.resolveAttribute("pelralio.ba");
	String developer = DigyUtils.resolveAttribute("pelralio.developer");
	String localBrowser = DigyUtils.resolveAttribute("pelralio.localBrowser");
	String testType = DigyUtils.resolveAttribute("pelralio.testType");
	String cloudFarm = DigyUtils.resolveAttribute("pelralio.cloudFarm");

	String client_id = DigyUtils.resolveAttribute("pelralio.client_id");
	String client_secret = DigyUtils.resolveAttribute("pelralio.client_secret");

	// Validation and authorization run before init. hubUrl() and browser() resolve their settings
	// again on every call.
	DigyUtils.validateInputs(projectName, teamName, buildId, hubUrl(), localBrowser, resultsApiUrl, browser(), environment, suiteName, moduleName, client_id, client_secret);
	DigyUtils.authorizeInputs(client_id, client_secret, projectName);

	try {
	    // API runs initialise without a driver. Other runs open a temporary driver only for init,
	    // and it is separate from the per-test drivers.
	    if (DigyUtils.isApiTest()) {
		DigyUtils.init(projectName, teamName, buildId, hubUrl(), resultsApiUrl, null, suiteName, appVersion, environment, framework, moduleName, tester, ba, developer, cloudFarm, testType);
	    } else {
		WebDriver driver = WebDriverInitialize.intializeWebDriver(hubUrl(), browser());
		DigyUtils.init(projectName, teamName, buildId, hubUrl(), resultsApiUrl, driver, suiteName, appVersion, environment, framework, moduleName, tester, ba, developer, cloudFarm, testType);
		driver.quit();
	    }
	} catch (MalformedURLException e) {
	    // Only MalformedURLException is caught here; any other exception thrown by init leaves
	    // this method.
	    LOGGER.error("Reporting could not be initialised, the hub or results URL is malformed.", e);
	}

    }

    @Override
    public void testRunFinished(Result result) {
	// JUnit's run count leaves out ignored tests.
	int passed = result.getRunCount() - result.getFailureCount();
	// For example, 10 run with 3 failures and 2 ignored gives passed 7, failed 3 and skipped 2.
	int failed = result.getFailureCount();
	int skipped = result.getIgnoreCount();

	try {
	    if (DigyUtils.isApiTest())
		DigyUtils.sendResultsSummary(null, passed, failed, skipped);
	    else {
		// A fresh driver is opened only to send the summary and is quit afterwards.
		WebDriver driver = WebDriverInitialize.intializeWebDriver(hubUrl(), browser());
		DigyUtils.sendResultsSummary(driver, passed, failed, skipped);
		driver.quit();
	    }
	} catch (MalformedURLException e) {
	    LOGGER.error("The results summary could not be sent, the hub URL is malformed.", e);
	}

	// Any exception is swallowed, including one for a missing session_logs directory, so cleanup
	// never ends the run with an error.
	try {
	    //deleting the temporary session logs
	    FileUtils.cleanDirectory(new File("session_logs"));
	} catch (Exception ei) {

	}
    }

    @Override
    public void testStarted(Description description) throws Exception {
	// The start time is stored before the driver is created, and the outcome callbacks later look
	// it up by the same display name.
	startTimes.put(description.getDisplayName(), System.currentTimeMillis());
	if (DigyUtils.isApiTest()) {
	    DigyRunner.getInstance().initAPILogging(description.getDisplayName());
	    return;
	}

	// A driver this thread already holds is reused; otherwise a new one is created.
	if (webDriver.get() == null) {
	    webDriver.set(WebDriverInitialize.intializeWebDriver(hubUrl(), browser()));
	}
	if (DigyUtils.isHybridTest()) {
	    // Hybrid tests tie API logging to the browser session id of this thread's driver.
	    DigyRunner.getInstance().initAPILoggingForHybridTests(DigyUtils.getSessionId(webDriver.get()), description.getDisplayName());
	}
    }

    @Override
    public void testFinished(Description description) {
	// remove returns true only when testFailure recorded this name. The failed test then skips its
	// PASS report, and the entry is cleared for a later run of the same name.
	if (failedTests.remove(description.getDisplayName())) {
	    return;
	}
	// This is null when the test method has no TestCaseInfo annotation, and null is passed on
	// unchanged.
	TestCaseInfo testCaseInfo = (TestCaseInfo) description.getAnnotation(TestCaseInfo.class);
	DigyUtils.sendResult(getWebDriver(), description.getDisplayName(), TestStatus.PASS, null, testCaseInfo, startTimes.get(description.getDisplayName()));
	if (DigyUtils.isApiTest()) {
	    DigyUtils.uploadAPILogs(description.getDisplayName());
	} else {
	    if (DigyUtils.isHybridTest()) {
		DigyUtils.uploadAPILogs(description.getDisplayName());
	    }

	    DigyUtils.uploadLogs(getWebDriver());

	    // The session id is read before quit, because the driver is discarded next; a non-remote
	    // driver yields "".
	    String sessionId = (webDriver.get() instanceof RemoteWebDriver) ? ((RemoteWebDriver) webDriver.get()).getSessionId().toString() : "";
	    webDriver.get().quit();
	    // Removing the driver makes the next testStarted on this thread create a new one.
	    webDriver.remove();

	    // Video and cloud-farm logs are fetched by session id after the browser session has ended.
	    DigyUtils.uploadVideo(sessionId);
	    DigyUtils.uploadExternalCloudFarmLogs(sessionId);
	}
    }

    @Override
    public void testFailure(Failure failure) {
	// The name is recorded before reporting, so the testFinished that JUnit calls next returns at
	// once.
	failedTests.add(failure.getDescription().getDisplayName());
	TestCaseInfo testCaseInfo = (TestCaseInfo) failure.getDescription().getAnnotation(TestCaseInfo.class);
	// The failure's exception goes with the FAIL result.
	DigyUtils.sendResult(getWebDriver(), failure.getDescription().getDisplayName(), TestStatus.FAIL, failure.getException(), testCaseInfo, startTimes.get(failure.getDescription().getDisplayName()));
	if (DigyUtils.isApiTest()) {
	    DigyUtils.uploadAPILogs(failure.getDescription().getDisplayName());
	} else {
	    if (DigyUtils.isHybridTest()) {
		DigyUtils.uploadAPILogs(failure.getDescription().getDisplayName());
	    }

	    DigyUtils.uploadLogs(getWebDriver());

	    String sessionId = (webDriver.get() instanceof RemoteWebDriver) ? ((RemoteWebDriver) webDriver.get()).getSessionId().toString() : "";
	    webDriver.get().quit();
	    webDriver.remove();

	    DigyUtils.uploadVideo(sessionId);
	    DigyUtils.uploadExternalCloudFarmLogs(sessionId);
	}
    }

    @Override
    public void testIgnored(Description description) throws Exception {
	// JUnit does not start an ignored test, so it is started here to have its driver.
	testStarted(description);
	// The start time was just stored by testStarted, so a skipped test reports the moment it was
	// ignored.
	TestCaseInfo testCaseInfo = (TestCaseInfo) description.getAnnotation(TestCaseInfo.class);
	DigyUtils.sendResult(getWebDriver(), description.getDisplayName(), TestStatus.SKIP, null, testCaseInfo, startTimes.get(description.getDisplayName()));
	if (DigyUtils.isApiTest()) {
	    DigyUtils.uploadAPILogs(description.getDisplayName());
	} else {
	    if (DigyUtils.isHybridTest()) {
		DigyUtils.uploadAPILogs(description.getDisplayName());
	    }

	    DigyUtils.uploadLogs(getWebDriver());

	    String sessionId = (webDriver.get() instanceof RemoteWebDriver) ? ((RemoteWebDriver) webDriver.get()).getSessionId().toString() : "";
	    webDriver.get().quit();
	    webDriver.remove();

	    DigyUtils.uploadVideo(sessionId);
	    DigyUtils.uploadExternalCloudFarmLogs(sessionId);
	}
    }

    /**
     * Returns the calling thread's driver, or null for API tests or outside a test.
     */
    public static WebDriver getWebDriver() {
	return webDriver.get();
    }

    private static String hubUrl() {
	return DigyUtils.resolveAttribute("pelralio.hubUrl");
    }

    private static String browser() {
	return DigyUtils.resolveAttribute("pelralio.browser");
    }

}
