/*
 * Reports each Cucumber scenario's outcome to a results server. The @BeforeAll hook reads,
 * validates and authorizes the run's attributes and initializes reporting. For each scenario, the
 * @Before hook records a start time and, unless the run is an API test, gives the thread its own
 * driver. The step listener stores step errors, and the @After hook sends the status, error, tags
 * and start time, then uploads logs and disposes of the driver. The @AfterAll hook sends pass,
 * fail and skip totals and resets them. All hooks share the static maps and counters, which are
 * concurrent types because scenarios may run on parallel threads.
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

/**
 * Integrates support to send the events to Pelralio result server.
 */
public class Digy4CucumberSupport implements ConcurrentEventListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(Digy4CucumberSupport.class);

	/**
	 * Keyed by the same "name:line" string as testCaseName, so sendResult can find the error for
	 * its scenario. Filled by the step listener and cleared when sendResult reads it.
	 */
	private static Map<String, Throwable> errors = new ConcurrentHashMap<>();

	/**
	 * Keyed by testCaseName and read in sendResult, so setupWebdriver must run first for a
	 * scenario or unboxing the missing start time throws.
	 */
	private static Map<String, Long> startTimes = new ConcurrentHashMap<>();

	/**
	 * Gives each thread its own driver, so parallel scenarios never share a browser session. It is
	 * set lazily in setupWebdriver and removed in sendResult after quit.
	 */
	private static ThreadLocal<WebDriver> webDriver = new ThreadLocal<>();

	/**
	 * Totals for the whole run: sendResult increments one of the three counters per scenario, and
	 * sendResultsSummary reports them and sets them back to zero.
	 */
	private static AtomicInteger passedCount = new AtomicInteger();

	private static AtomicInteger failedCount = new AtomicInteger();

	private static AtomicInteger skippedCount = new AtomicInteger();

	/**
	 * init() method will be called at the start of the Cucumber run. This is used
	 * to initialize the test environment: it reads and validates the Pelralio
	 * attributes, authorizes the client and initializes Pelralio with them.
	 * 
	 * @throws MalformedURLException
	 */
	@BeforeAll
	public static void init() throws MalformedURLException {
		String projectName = DigyUtils.resolveAttribute("pelralio.projectName");
		String teamName = DigyUtils.resolveAttribute("pelralio.teamName");
		String buildId = DigyUtils.resolveAttribute("pelralio.buildId");
		String resultsApiUrl = DigyUtils.resolveAttribute("pelralio.resultsApiUrl");
		String digyRunnerVersion = DigyUtils.resolveAttribute("pelralio.digyRunnerVersion");
		// The resolved version is published as a system property only when present, since
		// System.setProperty rejects a null value.
		if(digyRunnerVersion!=null) {
			System.setProperty("pelralio.digyRunnerVersion",digyRunnerVersion);
		}
		String environment = DigyUtils.resolveAttribute("pelralio.environment");
		String suiteName = DigyUtils.resolveAttribute("pelralio.suiteName");
		String moduleName = DigyUtils.resolveAttribute("pelralio.moduleName");
		String appVersion = DigyUtils.resolveAttribute("pelralio.appVersion");
		String framework = DigyUtils.resolveAttribute("pelralio.framework");
		String tester = DigyUtils.resolveAttribute("pelralio.tester");
		String ba = DigyUtils.resolveAttribute("pelralio.ba");
		String developer = DigyUtils.resolveAttribute("pelralio.developer");
		String localBrowser=DigyUtils.resolveAttribute("pelralio.localBrowser");
		String client_id=DigyUtils.resolveAttribute("pelralio.client_id");
		String client_secret=DigyUtils.resolveAttribute("pelralio.client_secret");

		// hubUrl() and browser() resolve their attribute again on every call rather than caching
		// it.
		DigyUtils.validateInputs(projectName, teamName, buildId, hubUrl(), localBrowser, resultsApiUrl, browser(),
				environment, suiteName, moduleName, client_id,client_secret);
		
		DigyUtils.authorizeInputs(client_id, client_secret, projectName);

		try {
			// API runs initialize without a browser. Other runs open a driver just for
			// initialization, and the finally block quits it even if init throws.
			if (isApiTest()) {
				DigyUtils.init(projectName, teamName, buildId, hubUrl(), resultsApiUrl, null, suiteName, appVersion,
						environment, framework, moduleName, tester, ba, developer);
			} else {
				WebDriver driverForInit = WebDriverInitialize.intializeWebDriver(hubUrl(), browser());
				try {
					DigyUtils.init(projectName, teamName, buildId, hubUrl(), resultsApiUrl, driverForInit, suiteName,
							appVersion, environment, framework, moduleName, tester, ba, developer);
				} finally {
					driverForInit.quit();
				}
			}
		} catch (MalformedURLException e) {
			// The failure is logged and not rethrown, so the run continues without reporting set
			// up.
			LOGGER.error("Reporting could not be initialised, the hub or results URL is malformed.", e);
		}
	}

	private String testCaseName(Scenario scenario) {
		return scenario.getName() + ":" + scenario.getLine();
	}

	/**
	 * setupWebdriver method will be called before each test case, it holds
	 * information required to map driver session id with test cases.
	 * 
	 * @param scenario
	 * @throws MalformedURLException
	 */
	@Before
	public void setupWebdriver(Scenario scenario) throws MalformedURLException {
		// The start time is recorded before the API branch returns, so every scenario has one when
		// sendResult runs.
		startTimes.put(testCaseName(scenario), System.currentTimeMillis());
		
		if (isApiTest()) {
			DigyRunner.getInstance().initAPILogging(testCaseName(scenario));
			return;
		}

		// A driver already on this thread is reused. Because sendResult removes it, each scenario
		// normally gets a fresh one.
		if (webDriver.get() == null)
			webDriver.set(WebDriverInitialize.intializeWebDriver(hubUrl(), browser()));

		// Hybrid tests tie API logging to the browser's session id, so both kinds of logs belong
		// to one scenario.
		if (DigyUtils.isHybridTest()) {
			DigyRunner.getInstance().initAPILoggingForHybridTests(DigyUtils.getSessionId(webDriver.get()),
					testCaseName(scenario));
		}
	}

	public static WebDriver getWebDriver() {
		return webDriver.get();
	}

	/**
	 * sendResult() method gets called after each test case. The method gets the
	 * test result and logs from the required driver session and sends the details
	 * to Pelralio web
	 * 
	 * @param scenario
	 */
	@After
	public void sendResult(Scenario scenario) {
		TestStatus testStatus;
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
		// Other statuses, such as PENDING, UNDEFINED or AMBIGUOUS, are reported and counted as
		// FAIL.
		default:
			testStatus = TestStatus.FAIL;
			failedCount.incrementAndGet();
		}

		// errors.remove both reads and clears the scenario's error, which is null when no step
		// failed.
		DigyUtils.sendResult(getWebDriver(), testCaseName(scenario), testStatus,
				errors.remove(testCaseName(scenario)), Digy4TagReader.read(scenario), startTimes.get(testCaseName(scenario)).longValue());
		
		// API scenarios have no driver, so nothing after the API log upload applies to them.
		if (isApiTest()) {
			DigyUtils.uploadAPILogs(testCaseName(scenario));
			return;
		}

		if (DigyUtils.isHybridTest()) {
			DigyUtils.uploadAPILogs(testCaseName(scenario));
		}

		DigyUtils.uploadLogs(getWebDriver());
		// The session id is captured before quit, because the video and cloud-farm uploads below
		// need it after the driver is gone. It is empty for a non-remote driver.
		String sessionId = getWebDriver() instanceof RemoteWebDriver ? ((RemoteWebDriver) getWebDriver()).getSessionId().toString() : "";
		
		// A failed quit is only logged, so the thread-local is still cleared and the uploads still
		// run.
		try {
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
		
		// As in init, API runs report without a browser. Other runs open a temporary driver, which
		// is always quit.
		if (isApiTest()) {
			DigyUtils.sendResultsSummary(null, passedCount.get(), failedCount.get(),
					skippedCount.get());
		} else {	
			WebDriver driverForSummary = WebDriverInitialize.intializeWebDriver(hubUrl(), browser());
			try {
				DigyUtils.sendResultsSummary(driverForSummary, passedCount.get(), failedCount.get(),
						skippedCount.get());
			} finally {
				driverForSummary.quit();
			}
		}
		try {
			// Any failure here, such as a missing directory, is silently ignored.
			FileUtils.cleanDirectory(new File("session_logs"));
		} catch (Exception e) {
		}

		// The counters are reset so a later run in the same JVM starts from zero.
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
		// Cucumber calls this when the class is registered as a plugin, and routes every finished
		// step to handleTestStepFinished.
		eventPublisher.registerHandlerFor(TestStepFinished.class, event -> handleTestStepFinished(event));
	}

	private void handleTestStepFinished(TestStepFinished event) {
		// Only steps with an error are stored. A later failing step in the same scenario
		// overwrites the earlier one under the same name:line key.
		if (event.getResult().getError() != null) {
			errors.put(event.getTestCase().getName() + ":" + event.getTestCase().getLocation().getLine(),
					event.getResult().getError());
		}
	}

	private static boolean isApiTest() {
		// The match ignores case, and a null test type counts as not API.
		return "API".equalsIgnoreCase(DigyUtils.testType());
	}
}
