/*
 * Reports Cucumber scenarios run under Serenity to a results service. The BeforeAll hook reads,
 * validates and authorizes settings, then initialises reporting, opening a short-lived driver
 * unless the run is an API test. Each Before hook records a start time and starts API logging.
 * Each After hook turns the current Serenity outcome into a tree of Step records with uploaded
 * screenshots, sends it with any error caught from the event stream, uploads logs and video, and
 * quits the driver. Static maps keyed by scenario name and line, and static counters, link the
 * listener to the hooks, and AfterAll sends the totals and resets them.
 */
package com.pelralio.java.serenity.cucumber;

import com.pelralio.java.core.DigyUtils;
import com.pelralio.java.core.S3UploadUtils;
import com.pelralio.java.core.TestStatus;
import com.pelralio.java.core.WebDriverInitialize;
import com.pelralio.java.core.auth.Tenant;
import com.pelralio.java.core.model.APIData;
import com.pelralio.java.core.model.ReportData;
import com.pelralio.java.core.model.Step;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.serenitybdd.core.rest.RestQuery;
import net.thucydides.core.model.TestOutcome;
import net.thucydides.core.model.TestStep;
import net.thucydides.core.screenshots.ScreenshotAndHtmlSource;
import net.thucydides.core.steps.StepEventBus;
import net.thucydides.core.webdriver.ThucydidesWebDriverSupport;
import net.thucydides.core.webdriver.WebDriverFacade;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.openqa.selenium.WebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state is static, so the plugin instance that receives step events and the instances that
 * run the hooks see the same maps and counters.
 */
public class Digy4SerenityCucumberSupport implements ConcurrentEventListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(Digy4SerenityCucumberSupport.class);

	/**
	 * Keyed like testCaseName; filled by handleTestStepFinished and removed in sendResult, so each
	 * error is sent once; a later failing step with the same key replaces the earlier error.
	 */
	private static Map<String, Throwable> errors = new ConcurrentHashMap<>();
	/**
	 * Written in setUpWebDriver and read in sendResult as the scenario's start time in epoch
	 * milliseconds.
	 */
	private static Map<String, Long> startTimes = new ConcurrentHashMap<>();

	/**
	 * Incremented once per scenario in sendResult and reset to zero after the summary is sent.
	 */
	private static AtomicInteger passedCount = new AtomicInteger();
	private static AtomicInteger failedCount = new AtomicInteger();
	private static AtomicInteger skippedCount = new AtomicInteger();

	@BeforeAll
	public static void init() throws MalformedURLException {
		// Names the driver source class before any scenario runs.
		System.setProperty("serenity.provided.type", "com.pelralio.java.serenity.cucumber.Digy4DriverSource");

		String projectName = DigyUtils.resolveAttribute("pelralio.projectName");
		String teamName = DigyUtils.resolveAttribute("pelralio.teamName");
		String buildId = DigyUtils.resolveAttribute("pelralio.buildId");
		String resultsApiUrl = DigyUtils.resolveAttribute("pelralio.resultsApiUrl");
		String digyRunnerVersion = DigyUtils.resolveAttribute("pelralio.digyRunnerVersion");
		// Only copied to a system property when it resolved, so an unset value leaves any existing
		// property untouched.
		if (digyRunnerVersion != null) {
			System.setProperty("pelralio.digyRunnerVersion", digyRunnerVersion);
		}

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

		// Inputs are validated and authorized before any driver is opened.
		DigyUtils.validateInputs(projectName, teamName, buildId, hubUrl(), localBrowser, resultsApiUrl, browser(),
				environment, suiteName, moduleName, client_id, client_secret);
		DigyUtils.authorizeInputs(client_id, client_secret, projectName);

		WebDriver driverForInit = null;
		try {
			if (DigyUtils.isApiTest()) {
				// API tests initialise reporting with a null driver.
				DigyUtils.init(projectName, teamName, buildId, hubUrl(), resultsApiUrl, null, suiteName, appVersion,
						environment, framework, moduleName, tester, ba, developer);
			} else {
				LOGGER.info("Initialising Webdriver....");
				// This driver exists only for initialisation and is quit in the finally block even
				// if init throws.
				driverForInit = WebDriverInitialize.intializeWebDriver(hubUrl(), browser());

				try {
					DigyUtils.init(projectName, teamName, buildId, hubUrl(), resultsApiUrl, driverForInit, suiteName,
							appVersion, environment, framework, moduleName, tester, ba, developer);
				} finally {
					driverForInit.quit();
				}
			}
		} catch (MalformedURLException e) {
			// A malformed URL is only logged, so the run continues without reporting initialised.
			LOGGER.error("Reporting could not be initialised, the hub or results URL is malformed.", e);
		}
	}

	@Before
	public void setUpWebDriver(Scenario scenario) {
		startTimes.put(testCaseName(scenario), System.currentTimeMillis());

		// Initialize API logging
		if (DigyUtils.isApiTest()) {
			DigyRunner.getInstance().initAPILogging(testCaseName(scenario));
		}

		// Initialize API logging for hybrid tests
		if (DigyUtils.isHybridTest()) {
			// Unwraps Serenity's facade to the real driver so its session id can link API logs to
			// the browser session.
			WebDriver webDriver = ((WebDriverFacade) ThucydidesWebDriverSupport.getDriver()).getProxiedDriver();
			DigyRunner.getInstance().initAPILoggingForHybridTests(DigyUtils.getSessionId(webDriver),
					testCaseName(scenario));
		}

	}

	/**
	 * Only called when debug logging is on; walks top-level steps and their direct children, not
	 * deeper levels.
	 */
	private void logTestOutcome(TestOutcome testOutcome) {
		for (TestStep step : testOutcome.getTestSteps()) {
			LOGGER.debug("Test step: " + step.getDescription());

			RestQuery restQuery = step.getRestQuery();
			if (restQuery != null) {
				LOGGER.debug("Call: " + restQuery.getMethod() + " " + restQuery.getPath());
				LOGGER.debug("Response body: " + restQuery.getResponseBody());
				LOGGER.debug("Response headers: " + restQuery.getResponseHeaders());
			}

			LOGGER.debug("Step status: " + step.getResult().name());

			for (TestStep child : step.getChildren()) {
				LOGGER.debug("Child Test step: " + child.getDescription());

				RestQuery childRestQuery = child.getRestQuery();
				if (childRestQuery != null) {
					LOGGER.debug("Call: " + childRestQuery.getMethod() + " " + childRestQuery.getPath());
					LOGGER.debug("Response body: " + childRestQuery.getResponseBody());
					LOGGER.debug("Response headers: " + childRestQuery.getResponseHeaders());
				}

				LOGGER.debug("Step status: " + child.getResult().name());
			}
		}
		LOGGER.debug("TestOutcome: " + testOutcome);
	}

	private List<Step> handleBDDStepsForScenario(TestOutcome testOutcome, Scenario scenario) {
		// For outcomes with data table rows, the top-level step matching the scenario's line
		// supplies the steps; with no rows or no match, all top-level steps are converted.
		if (testOutcome.getDataTableRowCount() > 0) {
			for (TestStep step : testOutcome.getTestSteps()) {
				if (step.correspondsToLine(scenario.getLine())) {
					return bddSteps(step.getChildren(), scenario);
				}
			}
		}

		return bddSteps(testOutcome.getTestSteps(), scenario);
	}

	private List<Step> bddSteps(List<TestStep> testSteps, Scenario scenario) {
		List<Step> bddSteps = new ArrayList<>();
		for (TestStep step : testSteps) {
			// Start time is whole seconds times 1000, so 12:00:05.750 becomes the millisecond
			// value for 12:00:05.000; top-level steps carry no API data.
			Step bddStep = new Step(scenario.getName(), getChildrenBDDSteps(scenario, step), step.getDescription(),
					step.getResult().name(), getError(step), step.getStartTime().toEpochSecond() * 1000,
					step.getDuration(), uploadScreenShot(scenario, step), null, getReportData(step));
			bddSteps.add(bddStep);
		}

		return bddSteps;
	}

	private List<ReportData> getReportData(TestStep step) {
		List<ReportData> reportDataList = new ArrayList<>();

		// Copies each Serenity report entry field by field into the reporting model.
		for (net.thucydides.core.model.ReportData data : step.getReportData()) {
			ReportData reportData = new ReportData(data.getId(), data.getTitle(), data.getContents(), data.getPath());
			reportDataList.add(reportData);
		}

		return reportDataList;
	}

	/**
	 * Recurses through getChildrenBDDSteps, so children of any depth are converted.
	 */
	private List<Step> getChildrenBDDSteps(Scenario scenario, TestStep step) {
		List<Step> children = new ArrayList<>();
		for (TestStep child : step.getChildren()) {
			String title = child.getDescription();
			String error = getError(child);

			RestQuery childRestQuery = child.getRestQuery();
			APIData apiData = null;
			// API data is built only for steps that made a REST call, with formatted request and
			// response text.
			if (childRestQuery != null) {
				String request = request(childRestQuery);
				String response = response(childRestQuery);

				apiData = new APIData(title, request, response, child.getStartTime().toEpochSecond() * 1000,
						child.getDuration());
			}

			Step childStep = new Step(scenario.getName(), getChildrenBDDSteps(scenario, child),
					child.getDescription(), child.getResult().name(), error, child.getStartTime().toEpochSecond()
					* 1000, child.getDuration(), uploadScreenShot(scenario, child), apiData, getReportData(child));
			children.add(childStep);
		}
		return children;
	}

	/**
	 * Uploads each screenshot of the step once and returns one image Media entry per upload, or an
	 * empty list when there are none.
	 */
	private List<Step.Media> uploadScreenShot(Scenario scenario, TestStep step) {
		 List<Step.Media> fileNames = new ArrayList<>();
		 for (ScreenshotAndHtmlSource screenshotAndHtmlSource : step.getAllScreenshots()) {
			 String fileName =
					 DigyUtils.resolveAttribute("pelralio.projectName")
					 + DigyUtils.resolveAttribute("pelralio.teamName")
					 + DigyUtils.resolveAttribute("pelralio.moduleName")
					 + DigyUtils.resolveAttribute("pelralio.browser")
					 + testCaseName(scenario)
					 + DigyUtils.resolveAttribute("pelralio.suiteName")
					 + DigyUtils.resolveAttribute("pelralio.environment")
					 + step.getDescription()
					 + screenshotAndHtmlSource.getScreenshotName();
			 // The name is the MD5 hex of the joined attributes plus ".png", so the same project,
			 // scenario, step and screenshot name always give the same 36-character name;
			 // unresolved attributes join as "null".
			 String hashForFileName = DigestUtils.md5Hex(fileName) + ".png";

			 // The driver is fetched for each screenshot to get the session id used in the upload
			 // path.
			 WebDriver webDriver = ((WebDriverFacade)
					 ThucydidesWebDriverSupport.getDriver()).getProxiedDriver();
			 S3UploadUtils.uploadToS3Multipart(DigyRunner.getInstance().getBuildId(),
					 DigyUtils.getSessionId(webDriver),
					 Tenant.getTenantId(),
					 hashForFileName,
					 screenshotAndHtmlSource.getScreenshot());
			 fileNames.add(new Step.Media("image", hashForFileName));
		 }
		 return fileNames;

	}

	private String getError(TestStep step) {
		// Steps without an error message give null.
		if (step.getError() == null) {
			return null;
		}

		// Result is the message and a newline, followed by the stack trace and a newline when an
		// exception is attached.
		StringBuilder error = new StringBuilder(step.getError());
		error.append("\n");
		if (step.getException() != null && step.getException().asException() != null) {
			error.append(ExceptionUtils.getStackTrace(step.getException().asException()));
			error.append("\n");
		}
		return error.toString();
	}

	private String request(RestQuery restQuery) {
		// Builds headers then body, each under a title and separated by blank lines.
		StringBuilder request = new StringBuilder();
		request.append("Request Headers:");
		request.append("\n");
		request.append("\n");
		request.append(restQuery.getRequestHeaders());
		request.append("\n");
		request.append("\n");
		request.append("Request Body:");
		request.append("\n");
		request.append("\n");
		request.append(restQuery.getContent());
		request.append("\n");

		return request.toString();
	}

	private String response(RestQuery restQuery) {
		// Builds status code, headers and body, each separated by blank lines.
		StringBuilder response = new StringBuilder();
		response.append("Status Code: " + restQuery.getStatusCode());
		response.append("\n");
		response.append("\n");
		response.append("Response Headers:");
		response.append("\n");
		response.append("\n");
		response.append(restQuery.getResponseHeaders());
		response.append("\n");
		response.append("\n");
		response.append("Response Body:");
		response.append("\n");
		response.append("\n");
		response.append(restQuery.getResponseBody());
		response.append("\n");

		return response.toString();
	}

	@After
	public void sendResult(Scenario scenario) {
		// Serenity's outcome for the scenario that just finished supplies steps, screenshots and
		// REST calls.
		TestOutcome testOutcome = StepEventBus.getEventBus().getBaseStepListener().getCurrentTestOutcome();

		if (LOGGER.isDebugEnabled()) {
			logTestOutcome(testOutcome);
		}

		List<Step> bddSteps = handleBDDStepsForScenario(testOutcome, scenario);

		TestStatus testStatus;
		// PASSED, FAILED and SKIPPED are counted. Any other status is reported and counted as
		// FAIL.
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
			default:
				testStatus = TestStatus.FAIL;
				failedCount.incrementAndGet();
		}

		// API tests send without a driver and return, skipping driver log, video and quit steps.
		if (DigyUtils.isApiTest()) {
			DigyUtils.sendSerenityBDDResult(null, testCaseName(scenario), testStatus,
					errors.remove(testCaseName(scenario)), Digy4TagReader.read(scenario),
					startTimes.get(testCaseName(scenario)), bddSteps);

			// Upload API logs
			DigyUtils.uploadAPILogs(testCaseName(scenario));
			return;
		} else if (DigyUtils.isHybridTest()) {
			// Upload API logs needed for hybrid tests
			DigyUtils.uploadAPILogs(testCaseName(scenario));
		}

		// UI and hybrid runs report against the real driver behind Serenity's facade.
		WebDriver webDriver = ((WebDriverFacade) ThucydidesWebDriverSupport.getDriver()).getProxiedDriver();
		LOGGER.info("After Hook....Driver value: " + webDriver);
		DigyUtils.sendSerenityBDDResult(webDriver, testCaseName(scenario), testStatus,
				errors.remove(testCaseName(scenario)), Digy4TagReader.read(scenario),
				startTimes.get(testCaseName(scenario)), bddSteps);

		// Upload WebDriver logs
		DigyUtils.uploadLogs(webDriver);

		// Get the session id for uploading videos and external logs
		String sessionId = DigyUtils.getSessionId(webDriver);

		try {
			// A failed quit is only logged, so video and external log uploads still run with the
			// session id taken above.
			webDriver.quit();
		} catch (Exception e) {
			LOGGER.error("Remote driver quit failed.", e);
		}

		// Upload the session video
		DigyUtils.uploadVideo(sessionId);

		// Upload external cloudfarm logs
		DigyUtils.uploadExternalCloudFarmLogs(sessionId);
	}

	@AfterAll
	public static void sendResultsSummary() throws MalformedURLException {
		// Non-API runs open a fresh driver just to send the summary and quit it in the finally
		// block.
		if (DigyUtils.isApiTest()) {
			DigyUtils.sendResultsSummary(null, passedCount.get(), failedCount.get(), skippedCount.get());
		} else {
			WebDriver driverForSummary = WebDriverInitialize.intializeWebDriver(hubUrl(), browser());
			try {
				DigyUtils.sendResultsSummary(driverForSummary, passedCount.get(), failedCount.get(), skippedCount.get());
			} finally {
				driverForSummary.quit();
			}
		}

		/* Clean session_logs folder */
		try {
			// Errors while cleaning are ignored so the counters are still reset.
			FileUtils.cleanDirectory(new File("session_logs"));
		} catch (Exception e) {
		}
		// Reset so a later run in the same JVM starts counting from zero.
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

	private String testCaseName(Scenario scenario) {
		// Name plus line, e.g. "Login:12", keeps scenarios with the same name apart when they sit
		// on different lines.
		return scenario.getName() + ":" + scenario.getLine();
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		// Cucumber calls this because the class is a plugin; every finished step is passed to
		// handleTestStepFinished.
		eventPublisher.registerHandlerFor(TestStepFinished.class,
				(TestStepFinished event) -> handleTestStepFinished(event));
	}

	private void handleTestStepFinished(TestStepFinished event) {
		// Only failing steps are recorded, under a key built like testCaseName so sendResult can
		// find the error.
		if (event.getResult().getError() != null) {
			errors.put(event.getTestCase().getName() + ":" + event.getTestCase().getLocation().getLine(),
					event.getResult().getError());
		}
	}

}
