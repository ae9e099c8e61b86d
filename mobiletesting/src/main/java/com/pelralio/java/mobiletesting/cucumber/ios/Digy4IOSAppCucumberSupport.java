/*
 * Cucumber hooks and a step listener that report iOS app scenarios through DigyUtils when
 * pelralio.browser contains ios or multiple. init runs once before all scenarios: it validates and
 * authorizes the attributes, then initialises reporting with a short-lived driver; in multiple
 * mode the GlobalRunContext init flag lets only the first caller initialise. Failing step events
 * store their error by scenario name and line, and setupWebdriver stores a start time. sendResult
 * combines both with the mapped status and tags, then quits the thread's driver and uploads logs
 * and video by session id. Drivers are per thread, while the counters and the override hub and
 * capabilities are static and shared; sendResultsSummary reports the counts at the end and resets
 * them.
 */
package com.pelralio.java.mobiletesting.cucumber.ios;

import com.pelralio.java.core.DigyUtils;
import com.pelralio.java.core.GlobalRunContext;
import com.pelralio.java.core.TestStatus;
import com.pelralio.java.core.v2.DigyRunner;
import com.pelralio.java.mobiletesting.WebDriverInitialize;
import com.pelralio.java.mobiletesting.cucumber.android.Digy4AndroidAppCucumberSupport;
import com.pelralio.java.mobiletesting.tag.Digy4TagReader;

import io.appium.java_client.AppiumDriver;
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
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Digy4IOSAppCucumberSupport implements ConcurrentEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(Digy4IOSAppCucumberSupport.class);
    /**
     * Holds the error of a failing step, keyed by test case name and line; sendResult removes its
     * scenario's entry when it reports it, so each stored error is sent once.
     */
    private static Map<String, Throwable> errors = new ConcurrentHashMap<String, Throwable>();
    private static Map<String, Long> startTimes = new ConcurrentHashMap<>();
    /**
     * Each thread holds its own session, which getWebDriver creates lazily and sendResult or
     * removeWebDriver clears.
     */
    private static ThreadLocal<WebDriver> webDriver = new ThreadLocal<>();
    /**
     * Shared across all threads and scenarios; sendResult increments these, and sendResultsSummary
     * reads them and resets them to zero.
     */
    private static AtomicInteger passedCount = new AtomicInteger();
    private static AtomicInteger failedCount = new AtomicInteger();
    private static AtomicInteger skippedCount = new AtomicInteger();

    /**
     * Per-thread switch: while it is true, sendResult and removeWebDriver return at once;
     * removeWebDriver sets it and overrideWebDriver clears it.
     */
    private static ThreadLocal<Boolean> disabled = ThreadLocal.withInitial(() -> false);

    /**
     * Stored statically by overrideWebDriver. Once capabilities is non-null, drivers on every
     * thread are built from these instead of the pelralio.hubUrl and pelralio.browser attributes.
     */
    private static String hubUrlString = "";
    private static Capabilities capabilities = null;

    public static boolean isDisabled() {
        return disabled.get();
    }

    public static void setDisabled(boolean value) {
        disabled.set(value);
    }

    @BeforeAll
    public static void init() throws MalformedURLException {

        String projectName = DigyUtils.resolveAttribute("pelralio.projectName");
        String teamName = DigyUtils.resolveAttribute("pelralio.teamName");
        String buildId = GlobalRunContext.getBuildId();
        String hubUrl = DigyUtils.resolveAttribute("pelralio.hubUrl");
        String browserName = DigyUtils.resolveAttribute("pelralio.browser");
        String resultsApiUrl = DigyUtils.resolveAttribute("pelralio.resultsApiUrl");
        String digyRunnerVersion = DigyUtils.resolveAttribute("pelralio.digyRunnerVersion");

        // Only a resolved version is copied into the system properties; a null result leaves any
        // existing property in place.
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

        DigyUtils.validateInputs(projectName, teamName, buildId, hubUrl, localBrowser, resultsApiUrl, browserName,
                environment, suiteName, moduleName, client_id, client_secret);

        DigyUtils.authorizeInputs(client_id, client_secret, projectName);

        // Validation and authorization run before this check, so they happen even when
        // pelralio.browser names neither ios nor multiple.
        if (!(DigyUtils.resolveAttribute("pelralio.browser").contains("ios")
                || DigyUtils.resolveAttribute("pelralio.browser").contains("multiple"))) {
            return;
        }

        // In multiple mode the metadata goes to DigyRunner on every call, but the run-wide init
        // flag lets just the first caller reach DigyUtils.init; later callers return here.
        if (DigyUtils.resolveAttribute("pelralio.browser").contains("multiple")) {
            DigyRunner.getInstance().setMetadata(projectName, teamName, GlobalRunContext.getBuildId(), hubUrl,
                    resultsApiUrl, GlobalRunContext.getStartTime(), suiteName, appVersion, environment, framework,
                    moduleName, tester, ba, developer, GlobalRunContext.getResultSummaryId());
            if (GlobalRunContext.getInitFlag()) {
                return;
            } else {
                GlobalRunContext.enableInitFlag();
            }
        }

        // A short-lived driver is opened only to hand to DigyUtils.init and is then quit. With
        // pelralio.pcloudy.override set to "true" in any case, init receives null instead.
        try {
            WebDriver driverForInit = null;
            if ((DigyUtils.resolveAttribute("pelralio.pcloudy.override") == null) || (!DigyUtils
                    .resolveAttribute("pelralio.pcloudy.override").equalsIgnoreCase("true"))) {
                driverForInit = WebDriverInitialize.intializeIOSDriver(hubUrl, browserName);
            }

            try {
                DigyUtils.init(projectName, teamName, buildId, hubUrl, resultsApiUrl, driverForInit,
                        GlobalRunContext.getStartTime(), suiteName, appVersion, environment, framework, moduleName, tester,
                        ba, developer, GlobalRunContext.getResultSummaryId());
            } finally {
                if (driverForInit != null) {
                    // Quitting in finally closes the init session even when DigyUtils.init throws.
                    driverForInit.quit();
                }
            }
        } catch (MalformedURLException e) {
            // A malformed URL is only logged, so init returns normally and the scenarios still
            // run.
            LOGGER.error("Reporting could not be initialised, the hub or results URL is malformed.", e);
        }
    }

    private String testCaseName(Scenario scenario) {
        return scenario.getName() + ":" + scenario.getLine() + ":ios";
    }

    @Before
    public void setupWebdriver(Scenario scenario) throws MalformedURLException {
        // Stores the start time in epoch milliseconds under the suffixed key; sendResult reads it
        // back with the same key.
        startTimes.put(testCaseName(scenario), System.currentTimeMillis());
    }

    public static WebDriver getWebDriver() {
        // The Android support's driver cleanup runs first on every call.
        Digy4AndroidAppCucumberSupport.removeWebDriver();
        // An unsupported pelralio.browser value clears this thread's driver through
        // removeWebDriver before the exception is thrown.
        if (!(DigyUtils.resolveAttribute("pelralio.browser").contains("ios")
                || DigyUtils.resolveAttribute("pelralio.browser").contains("multiple"))) {
            removeWebDriver();
            throw new IllegalArgumentException("Browser should have either ios or multiple.");
        }

        // A driver is created only when this thread has none. A MalformedURLException is logged and
        // leaves it unset, so null is returned.
        try {
            if (webDriver.get() == null) {
                if (capabilities == null) {
                    webDriver.set(WebDriverInitialize.intializeIOSDriver(DigyUtils.resolveAttribute("pelralio.hubUrl"),
                            DigyUtils.resolveAttribute("pelralio.browser")));
                } else {
                    webDriver.set(WebDriverInitialize.intializeIOSDriver(hubUrlString, capabilities));
                }
            }
        } catch (MalformedURLException e) {
            LOGGER.error("The iOS driver could not be created, the hub URL is malformed.", e);
        }
        return webDriver.get();
    }

    /**
     * Takes effect only when pelralio.pcloudy.override is "true". Hub and capabilities are stored
     * only while this thread has no driver, so a live session is not replaced.
     */
    public static void overrideWebDriver(String hubUrl, Capabilities cap) {

        // The override attribute is compared case-insensitively, so TRUE or True also enable it.
        if ((DigyUtils.resolveAttribute("pelralio.pcloudy.override") != null) && (DigyUtils
                .resolveAttribute("pelralio.pcloudy.override").equalsIgnoreCase("true"))) {
            setDisabled(false);
            if (webDriver.get() == null) {
                hubUrlString = hubUrl;
                capabilities = cap;
            }
        } else {
            return;
        }
    }

    /**
     * Ends this thread's iOS use: with no driver it sends the summary outside multiple mode,
     * otherwise it quits and forgets the driver; either way the thread is then disabled, so a
     * second call does nothing.
     */
    public static void removeWebDriver() {
        if (isDisabled()) {
            return;
        }
        if (webDriver.get() == null) {
            if (!DigyUtils.resolveAttribute("pelralio.browser").contains("multiple")) {
                try {
                    sendResultsSummary();
                } catch (MalformedURLException e) {
                    LOGGER.error("The results summary could not be sent, the hub URL is malformed.", e);
                }
            }
            // Disabling comes after sendResultsSummary, which returns early for a disabled thread
            // outside multiple mode.
            setDisabled(true);
        } else {
            // A driver is already set, so getWebDriver returns it without building a new one.
            WebDriver driver = getWebDriver();
            driver.quit();
            webDriver.remove();
            setDisabled(true);
        }
    }

    /**
     * Runs after each scenario; the driver is quit and removed here, so the next scenario on this
     * thread gets a fresh session from getWebDriver.
     */
    @After
    public void sendResult(Scenario scenario) {
        if (!(DigyUtils.resolveAttribute("pelralio.browser").contains("ios")
                || DigyUtils.resolveAttribute("pelralio.browser").contains("multiple"))) {
            return;
        }
        if (isDisabled()) {
            return;
        }

        // Statuses other than passed, failed and skipped, such as undefined or pending, are
        // reported and counted as FAIL.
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
            default:
                testStatus = TestStatus.FAIL;
                failedCount.incrementAndGet();
                break;
        }

        // Kept in a local so that the same driver can be quit after its session id is read.
        WebDriver driver = getWebDriver();

        // The step error is recorded under name and line, without the platform suffix.
        DigyUtils.sendResult(getWebDriver(), testCaseName(scenario), testStatus, errors.remove(scenario.getName() + ":" + scenario.getLine()),
                Digy4TagReader.read(scenario), startTimes.get(testCaseName(scenario)));
        DigyUtils.uploadLogs(getWebDriver());

        // Read before quit, since a RemoteWebDriver that has been quit no longer exposes its
        // session id.
        String sessionId = resolveSessionId(getWebDriver());

        driver.quit();
        webDriver.remove();

        // These uploads run after the driver is closed and rely only on the saved session id.
        DigyUtils.uploadExternalCloudFarmLogs(sessionId);
        DigyUtils.uploadVideo(sessionId);
    }

    /**
     * On Sauce Labs with an AppiumDriver, when pelralio.saucelabs.android.mode is not "emulator", the
     * jobUuid capability is used. Otherwise the RemoteWebDriver session id is used, or "" for any
     * other driver.
     */
    private String resolveSessionId(WebDriver webDriver) {
        if (hubUrl().contains("saucelabs") && webDriver instanceof AppiumDriver
                && (!"emulator".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.saucelabs.android.mode")))) {

            return ((AppiumDriver) webDriver).getCapabilities().getCapability("jobUuid").toString();
        } else if (webDriver instanceof RemoteWebDriver) {
            return ((RemoteWebDriver) getWebDriver()).getSessionId().toString();
        } else {
            return "";
        }
    }

    /**
     * Sends the pass, fail and skip counts on a separate driver opened just for the summary and
     * quit in finally, then clears session_logs and zeroes the counters.
     */
    @AfterAll
    public static void sendResultsSummary() throws MalformedURLException {
        if (!(DigyUtils.resolveAttribute("pelralio.browser").contains("ios")
                || DigyUtils.resolveAttribute("pelralio.browser").contains("multiple"))) {
            return;
        }

        // In multiple mode a platform used in the run still adds its counts and sends the totals,
        // though the other platform disabled it; the last summary carries them all.
        if (isDisabled() && !(DigyUtils.resolveAttribute("pelralio.browser").contains("multiple") && capabilities != null)) {
            return;
        }

        WebDriver driverForSummary;
        // Override capabilities, once overrideWebDriver has set them, take precedence over the
        // hubUrl and browser attributes.
        if (capabilities != null) {
            driverForSummary = WebDriverInitialize.intializeIOSDriver(hubUrlString, capabilities);
        } else {
            driverForSummary = WebDriverInitialize.intializeIOSDriver(hubUrl(), browser());
        }

        try {
            if (DigyUtils.resolveAttribute("pelralio.browser").contains("multiple")) {
                // Adds this platform's counts to the run-wide totals and sends those totals; for
                // example, 3 iOS passes added to 5 already recorded sends 8 passed.
                GlobalRunContext.addPassedCount(passedCount.get());
                GlobalRunContext.addFailedCount(failedCount.get());
                GlobalRunContext.addSkippedCount(skippedCount.get());
                DigyUtils.sendResultsSummary(driverForSummary, GlobalRunContext.getPassedCount(),
                        GlobalRunContext.getFailedCount(), GlobalRunContext.getSkippedCount());
            } else {
                DigyUtils.sendResultsSummary(driverForSummary, passedCount.get(), failedCount.get(), skippedCount.get());
            }
        } finally {
            driverForSummary.quit();
        }

        try {
            // Any exception here, including one for a missing session_logs directory, is
            // swallowed, so the counters are still reset.
            FileUtils.cleanDirectory(new File("session_logs"));
        } catch (Exception e) {
        }

        // Zeroing lets a later summary in the same JVM count only new results.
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
        // Cucumber delivers every finished step here, whether it passed or failed.
        eventPublisher.registerHandlerFor(TestStepFinished.class, (testStepFinished) -> {
            handleTestStepFinished(testStepFinished);
        });
    }

    private void handleTestStepFinished(TestStepFinished event) {
        // Only steps with an error are kept; the name:line key matches the one sendResult removes,
        // and a later error in the same test case overwrites an earlier one.
        if (event.getResult().getError() != null) {
            errors.put(event.getTestCase().getName() + ":" + event.getTestCase().getLocation().getLine(),
                    event.getResult().getError());
        }
    }
}
