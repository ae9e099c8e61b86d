/*
 * Reports JUnit test outcomes to a results service through DigyUtils. testRunStarted resolves the
 * pelralio.* settings, validates and authorizes them, and initialises reporting. Per test,
 * testStarted records a start time and either opens API logging or gives the current thread a
 * WebDriver; testFailure, testFinished or testIgnored then sends the result, uploads logs and
 * quits that thread's driver. testRunFinished sends pass, fail and skip counts and empties
 * session_logs. The callbacks share startTimes and failedTests, keyed by display name, and the
 * thread-local driver, so testStarted must run on a thread before that thread's result callback.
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
 * The annotation lets JUnit call this listener from several threads, which is why the shared state
 * uses concurrent collections and a ThreadLocal.
 */
@RunListener.ThreadSafe
public class Digy4JunitSupport extends RunListener{

	private static final Logger LOGGER = LoggerFactory.getLogger(Digy4JunitSupport.class);

	/**
	 * Keyed by display name, so a second testStarted for the same name overwrites the earlier
	 * time.
	 */
	private static Map<String, Long> startTimes = new ConcurrentHashMap<>();

	/**
	 * Each thread holds its own driver, created in testStarted and removed after its result is
	 * sent; getWebDriver returns null on a thread without one.
	 */
	private static ThreadLocal<WebDriver> webDriver = new ThreadLocal<WebDriver>();

	/**
	 * JUnit also calls testFinished for a failed test; its result was already sent by testFailure.
	 */
	private static Set<String> failedTests = ConcurrentHashMap.newKeySet();

	@Override
	public void testRunStarted(Description description) {
		String projectName = DigyUtils.resolveAttribute("pelralio.projectName");
		String teamName = DigyUtils.resolveAttribute("pelralio.teamName");
		String buildId = DigyUtils.resolveAttribute("pelralio.buildId");
		String resultsApiUrl = DigyUtils.resolveAttribute("pelralio.resultsApiUrl");
		String digyRunnerVersion = DigyUtils.resolveAttribute("pelralio.digyRunnerVersion");
		// The property is set only for a non-null value, because System.setProperty throws on a
		// null value.
		if (digyRunnerVersion !=null)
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
		String client_id = DigyUtils.resolveAttribute("pelralio.client_id");
		String client_secret = DigyUtils.resolveAttribute("pelralio.client_secret");

		// hubUrl() and browser() resolve their attribute again on every call; nothing is cached.
		DigyUtils.validateInputs(projectName, teamName, buildId, hubUrl(), localBrowser, resultsApiUrl, browser(), 
				environment, suiteName, moduleName, client_id, client_secret);

		DigyUtils.authorizeInputs(client_id, client_secret, projectName);
		try {
			// API tests initialise without a browser; otherwise a temporary driver exists only for
			// init and is quit straight after.
			if (DigyUtils .isApiTest()) {
				DigyUtils.init(projectName, teamName, buildId, hubUrl(), resultsApiUrl, null, suiteName,appVersion,environment, framework, moduleName,tester,ba,developer);
			}
			else {
				WebDriver driverForInit = WebDriverInitialize.intializeWebDriver(hubUrl(), browser());
				DigyUtils.init(projectName, teamName, buildId, hubUrl(), resultsApiUrl, driverForInit, suiteName, appVersion,environment, framework, moduleName, tester,ba,developer);
				driverForInit.quit();
			}
		}
		catch (MalformedURLException e) {
			LOGGER.error("Reporting could not be initialised, the hub or results URL is malformed.", e);
		}
	}

	@Override
	public void testRunFinished(Result result) {
		// JUnit's run count leaves out ignored tests.
		int passedCount = result.getRunCount() - result.getFailureCount();
		// Example: 10 run with 2 failures and 1 ignored gives 8 passed, 2 failed and 1 skipped.
		int failedCount = result.getFailureCount();
		int skippedCount = result.getIgnoreCount();
		try {
			if (DigyUtils.isApiTest()) {
				DigyUtils.sendResultsSummary(null, passedCount, failedCount, skippedCount);
			}
			else {
				// The summary also uses a short-lived driver of its own, separate from any
				// per-test driver.
				WebDriver driverForSummary = WebDriverInitialize.intializeWebDriver(hubUrl(), browser());
				DigyUtils.sendResultsSummary(driverForSummary, passedCount, failedCount, skippedCount);
				driverForSummary.quit();
			}
		}
		catch (MalformedURLException e) {
			LOGGER.error("The results summary could not be sent, the hub URL is malformed.", e);
		}

		//cleanup of the session logs directory
		try {
			// cleanDirectory deletes the contents but keeps the directory, and any exception, such
			// as a missing directory, is swallowed.
			FileUtils.cleanDirectory(new File("session_logs"));
		}
		catch (Exception e) {

		}
	}

	@Override
	public void testStarted(Description description) throws Exception {
		// The time is stored before the API branch returns, so API tests get a start time too.
		startTimes.put(description.getDisplayName(), System.currentTimeMillis());
		if (DigyUtils.isApiTest()) {
			DigyRunner.getInstance().initAPILogging(description.getDisplayName());
			return;
		}
		// A driver already left on this thread is reused instead of opening another.
		if (webDriver.get() == null) {
			webDriver.set(WebDriverInitialize.intializeWebDriver(hubUrl(), browser()));
		}
		if (DigyUtils.isHybridTest()) {
			// Hybrid tests tie their API log to the browser's session id.
			DigyRunner.getInstance().initAPILoggingForHybridTests(DigyUtils.getSessionId(webDriver.get()), description.getDisplayName());
		}
	}

	@Override
	public void testFinished(Description description) {
		// remove is true only when testFailure marked this name, and it also clears the mark so a
		// later test with the same name reports again.
		if (failedTests.remove(description.getDisplayName())) {
			return;
		}
		TestCaseInfo testCaseInfo = description.getAnnotation(TestCaseInfo.class);
		DigyUtils.sendResult(getWebDriver(), description.getDisplayName(), TestStatus.PASS, null , testCaseInfo, startTimes.get(description.getDisplayName()));
		if (DigyUtils.isApiTest()) {
			DigyUtils.uploadAPILogs(description.getDisplayName());
			return;
		}
		if (DigyUtils.isHybridTest()) {
			DigyUtils.uploadAPILogs(description.getDisplayName());
		}
		DigyUtils.uploadLogs(getWebDriver());
		// The session id is read before quit; a driver that is not a RemoteWebDriver leaves it
		// empty for the uploads.
		String sessionId = "";
		if(getWebDriver() instanceof RemoteWebDriver) {
			sessionId = ((RemoteWebDriver)getWebDriver()).getSessionId().toString();
		}
		getWebDriver().quit();
		// Clearing the slot makes the next testStarted on this thread open a fresh driver.
		webDriver.remove();
		DigyUtils.uploadVideo(sessionId);
		DigyUtils.uploadExternalCloudFarmLogs(sessionId);
	}

	@Override
	public void testFailure(Failure failure) {
		// The name is marked first so the testFinished that JUnit sends next skips this test.
		failedTests.add(failure.getDescription().getDisplayName());
		TestCaseInfo testCaseInfo = failure.getDescription().getAnnotation(TestCaseInfo.class);
		DigyUtils.sendResult(getWebDriver(), failure.getDescription().getDisplayName(), TestStatus.FAIL,
				failure.getException(), testCaseInfo, startTimes.get(failure.getDescription().getDisplayName()));
		if (DigyUtils.isApiTest()) {
			DigyUtils.uploadAPILogs(failure.getDescription().getDisplayName());
			return;
		}
		if (DigyUtils.isHybridTest()) {
			DigyUtils.uploadAPILogs(failure.getDescription().getDisplayName());
		}
		DigyUtils.uploadLogs(getWebDriver());
		String sessionId = "";
		if(getWebDriver() instanceof RemoteWebDriver) {
			sessionId = ((RemoteWebDriver)getWebDriver()).getSessionId().toString();
		}
		getWebDriver().quit();
		webDriver.remove();
		DigyUtils.uploadVideo(sessionId);
		DigyUtils.uploadExternalCloudFarmLogs(sessionId);
	}

	@Override
	public void testIgnored(Description description) throws Exception {
		// JUnit does not start an ignored test, so it is started here to have its driver.
		testStarted(description);
		TestCaseInfo testCaseInfo = description.getAnnotation(TestCaseInfo.class);
		// The start time was just set by testStarted above, so the reported duration is close to
		// zero.
		DigyUtils.sendResult(getWebDriver(), description.getDisplayName(), TestStatus.SKIP, null, testCaseInfo, startTimes.get(description.getDisplayName()));
		if (DigyUtils.isApiTest()) {
			DigyUtils.uploadAPILogs(description.getDisplayName());
			return;
		}
		if (DigyUtils.isHybridTest()) {
			DigyUtils.uploadAPILogs(description.getDisplayName());
		}
		DigyUtils.uploadLogs(getWebDriver());
		String sessionId = "";
		if(getWebDriver() instanceof RemoteWebDriver) {
			sessionId = ((RemoteWebDriver)getWebDriver()).getSessionId().toString();
		}
		getWebDriver().quit();
		webDriver.remove();
		DigyUtils.uploadVideo(sessionId);
		DigyUtils.uploadExternalCloudFarmLogs(sessionId);
	}

	/**
	 * Returns the calling thread's driver.
	 */
	public static WebDriver getWebDriver() {
		return webDriver.get();
	}

	/**
	 * The attribute is resolved afresh on each call.
	 */
	private static String hubUrl() {
		return DigyUtils.resolveAttribute("pelralio.hubUrl");
	}

	private static String browser() {
		return DigyUtils.resolveAttribute("pelralio.browser");
	}
}
