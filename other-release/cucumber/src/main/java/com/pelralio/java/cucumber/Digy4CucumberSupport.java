/*
 * Reports Cucumber scenario results through DigyUtils, acting both as a glue class with lifecycle
 * hooks and as a plugin that listens to step events. init runs once before all scenarios to read
 * settings, validate and authorise them, and start reporting. For each scenario, setupWebdriver
 * records a start time and opens a per-thread browser session, and the step listener stores any
 * step error. sendResult then maps the status, sends the result with that error and start time,
 * uploads logs and ends the session. sendResultsSummary sends the totals and resets the counters.
 */
package com.pelralio.java.cucumber;

import com.pelralio.java.core.DigyUtils;
import com.pelralio.java.core.TestStatus;
import com.pelralio.java.core.WebDriverInitialize;
import com.pelralio.java.core.v2.DigyRunner;
import com.pelralio.java.cucumber.tag.Digy4TagReader;

import io.cucumber.java.After;
import io.cucumber.java.AfterAll;
import io.cucumber.java.Before;
import io.cucumber.java.BeforeAll;
import io.cucumber.java.Scenario;
import io.cucumber.plugin.ConcurrentEventListener;
import io.cucumber.plugin.event.EventPublisher;
import io.cucumber.plugin.event.TestStepFinished;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Digy4CucumberSupport implements ConcurrentEventListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(Digy4CucumberSupport.class);

	/**
	 * Keyed by testCaseName(); filled by the step listener and read and cleared in sendResult.
	 */
	private static Map<String, Throwable> errors = new ConcurrentHashMap<String, Throwable>();

	/**
	 * Filled in setupWebdriver and unboxed in sendResult, so every scenario must pass through
	 * setupWebdriver before sendResult reads its entry.
	 */
	private static Map<String, Long> startTimes = new ConcurrentHashMap<String, Long>();
	/**
	 * One driver per thread, so scenarios running in parallel keep separate sessions; sendResult
	 * quits and removes it.
	 */
	private static ThreadLocal<WebDriver> webDriver = new ThreadLocal<WebDriver>();

	/**
	 * Shared by all threads: incremented in sendResult, read and then zeroed in
	 * sendResultsSummary.
	 */
	private static AtomicInteger passedCount = new AtomicInteger(), failedCount = new AtomicInteger(),
			skippedCount = new AtomicInteger();

	private String testCaseName(Scenario scenario) {
		return scenario.getName() + ":" + scenario.getLine();
	}

	/**
	 * A resolved value always wins; the default is used only when resolveAttribute returns null.
	 */
	private static String getProperty(String key, String defaultValue) {
		String value = DigyUtils.resolveAttribute(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	@BeforeAll
	public static void init() throws MalformedURLException {
		String projectName = null, teamName = null, resultsApiUrl = null, buildId = null, environment = null,
				suiteName = null, moduleName = null, appVersion = null, releaseCycle = "cucumber", tester = null,
				ba = null, developer = null, cloudFarm, testType = null, client_id = null, client_secret = null,
				digyRunnerVersion;
		String localBrowser;
		// Falls back to pelralio.applicationName, which may itself be null.
		projectName = getProperty("pelralio.projectName",
				DigyUtils.resolveAttribute("pelralio.applicationName"));
		teamName = getProperty("pelralio.teamName", "NA");
		buildId = DigyUtils.resolveAttribute("pelralio.buildId");
		resultsApiUrl = getProperty("pelralio.resultsApiUrl", null);
		digyRunnerVersion = getProperty("pelralio.digyRunnerVersion", "v2");
		// Writes the resolved version, "v2" when unset, back into the system properties.
		if (digyRunnerVersion != null) {
			System.setProperty("pelralio.digyRunnerVersion", digyRunnerVersion);
		}
		environment = getProperty("pelralio.environment", "NA");
		suiteName = getProperty("pelralio.suiteName", "DefaultSuite");
		moduleName = getProperty("pelralio.moduleName", "NA");
		appVersion = getProperty("pelralio.appVersion", "NA");
		tester = getProperty("pelralio.tester", "NA");
		ba = getProperty("pelralio.ba", "NA");
		developer = getProperty("pelralio.developer", "NA");
		localBrowser = getProperty("pelralio.localBrowser", "false");
		testType = getProperty("pelralio.testType", "WEB");
		cloudFarm = getProperty("pelralio.cloudFarm", "NA");
		client_id = DigyUtils.resolveAttribute("pelralio.client_id");
		client_secret = DigyUtils.resolveAttribute("pelralio.client_secret");
		// Inputs are validated and authorised before any browser session is opened.
		DigyUtils.validateInputs(projectName, teamName, buildId, hubUrl(), localBrowser, resultsApiUrl, browser(),
				environment, suiteName, moduleName, client_id, client_secret);
		DigyUtils.authorizeInputs(client_id, client_secret, projectName);
		try {

			// API runs and runs with neither hub nor browser set start reporting without a driver;
			// otherwise a temporary driver serves only init and is quit in finally even when init
			// throws.
			if (isApiTest() || (hubUrl() == null && browser() == null)) {
				DigyUtils.init(projectName, teamName, buildId, hubUrl(), resultsApiUrl, null, suiteName, appVersion,
						environment, releaseCycle, moduleName, tester, ba, developer, cloudFarm, testType);
			} else {
				WebDriver driverForInit = WebDriverInitialize
						.intializeWebDriver(hubUrl(), browser());
				try {
					DigyUtils.init(projectName, teamName, buildId, hubUrl(), resultsApiUrl, driverForInit, suiteName,
							appVersion, environment, releaseCycle, moduleName, tester, ba, developer, cloudFarm, testType);
				} finally {
					driverForInit.quit();
				}
			}
		} catch (MalformedURLException e) {
			// The error is logged and not rethrown.
			LOGGER.error("Reporting could not be initialised, the hub or results URL is malformed.", e);
		}
	}

	@Before
	public void setupWebdriver(Scenario scenario) throws MalformedURLException {
		// Recorded before the API branch so that API scenarios also get a start time.
		startTimes.put(testCaseName(scenario), Long.valueOf(System.currentTimeMillis()));
		if (isApiTest()) {
			DigyRunner.getInstance().initAPILogging(testCaseName(scenario));
			return;
		}

		// A driver is created lazily, only when this thread holds none and both hub and browser
		// are set.
		if ((webDriver.get() == null) && (hubUrl() != null) && (browser() != null)) {
			webDriver.set(WebDriverInitialize.intializeWebDriver(hubUrl(), browser()));
		}
		// Hybrid tests link API logging to the browser session id.
		if (DigyUtils.isHybridTest()) {
			DigyRunner.getInstance().initAPILoggingForHybridTests(DigyUtils.getSessionId(webDriver.get()),
					testCaseName(scenario));

		}
	}

	/**
	 * Returns null whenever hub or browser is unset, even if this thread holds a driver.
	 */
	public static WebDriver getWebDriver() {
		if ((hubUrl() == null) || (browser() == null))
			return null;
		return webDriver.get();
	}

	@After
	public void sendResult(Scenario scenario) {
		TestStatus testStatus;
		// PASSED, FAILED and SKIPPED map directly, and each status also bumps its matching
		// counter.
		switch (scenario.getStatus()) {
		case PASSED:
			testStatus = TestStatus.PASS;
			passedCount.incrementAndGet();
			break;
		case FAILED:
			testStatus = TestStatus.FAIL;
			failedCount.incrementAndGet();
			break;
		case SKIPPED:
			testStatus = TestStatus.SKIP;
			skippedCount.incrementAndGet();
			break;
		// Other statuses are reported and counted as FAIL.
		default:
			testStatus = TestStatus.FAIL;
			failedCount.incrementAndGet();
			break;
		}
		// remove both reads and clears the stored error, so it cannot attach to a later run with
		// the same key; it is null when no step failed.
		DigyUtils.sendResult(getWebDriver(), testCaseName(scenario), testStatus, errors.remove(testCaseName(scenario)),
				Digy4TagReader.read(scenario), startTimes.get(testCaseName(scenario)).longValue());

		// API scenarios upload API logs and stop here, while hybrid ones upload them and go on to
		// browser teardown.
		if (isApiTest()) {
			DigyUtils.uploadAPILogs(testCaseName(scenario));
			return;
		}
		if (DigyUtils.isHybridTest()) {
			DigyUtils.uploadAPILogs(testCaseName(scenario));
		}
		if ((hubUrl() == null) || (browser() == null)) {
			return;
		}

		DigyUtils.uploadLogs(getWebDriver());
		// Stays empty for drivers that are not RemoteWebDriver; it is read before quit ends the
		// session.
		String sessionId = "";
		if (getWebDriver() instanceof RemoteWebDriver)
			sessionId = ((RemoteWebDriver) getWebDriver()).getSessionId().toString();
		try {
			// A failed quit is only logged, so the thread's driver is still removed and the
			// uploads still run.
			getWebDriver().quit();
		} catch (Exception e) {
			LOGGER.error("Remote driver quit failed.", e);
		}
		webDriver.remove();
		DigyUtils.uploadVideo(sessionId);
		DigyUtils.uploadExternalCloudFarmLogs(sessionId);
	}

	@AfterAll
	public static void sendResultsSummary() throws MalformedURLException {
		// Uses the same driver choice as init: none for API runs or when both hub and browser are
		// unset, otherwise a temporary one quit in finally.
		if (isApiTest() || (hubUrl() == null && browser() == null))
			DigyUtils.sendResultsSummary(null, passedCount.get(), failedCount.get(), skippedCount.get());
		else {
			WebDriver driverForSummary = WebDriverInitialize.intializeWebDriver(hubUrl(), browser());
			try {
				DigyUtils.sendResultsSummary(driverForSummary, passedCount.get(), failedCount.get(), skippedCount.get());
			} finally {
				driverForSummary.quit();
			}
		}

		try {
			// Any failure here, including a missing directory, is ignored.
			FileUtils.cleanDirectory(new File("session_logs"));
		} catch (Exception e) {
		}

		// Reset so that a later run in the same JVM counts from zero.
		passedCount.set(0);
		failedCount.set(0);
		skippedCount.set(0);
	}

	private static String hubUrl() {
		return DigyUtils.resolveAttribute("pelralio.hubUrl");
	}

	private static String browser() {
		return DigyUtils.resolveAttribute("pelralio.browser");
	}

	@Override
	public void setEventPublisher(EventPublisher eventPublisher) {
		// errors is static, so errors recorded by this plugin instance are visible to the
		// instances that Cucumber creates to run the hooks.
		eventPublisher.registerHandlerFor(TestStepFinished.class,
				(step) -> handleTestStepFinished(step));
	}

	private void handleTestStepFinished(TestStepFinished event) {
		// Only steps with an error are stored; a later failing step with the same key overwrites
		// the earlier one.
		if (event.getResult().getError() != null) {
			errors.put(event.getTestCase().getName() + ":" + event.getTestCase().getLocation().getLine(),
					event.getResult().getError());
		}
	}

	private static boolean isApiTest() {
		// Compares DigyUtils.testType() with "API" ignoring case.
		return "API".equalsIgnoreCase(DigyUtils.testType());
	}
}
