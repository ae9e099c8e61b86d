/*
 * Reports Android Cucumber scenarios to the results service through DigyUtils, keeping counts,
 * errors and per-thread drivers in static state shared by all instances. init runs once before all
 * scenarios to validate and authorize settings and start reporting. setupWebdriver records each
 * scenario's start time, the step event handler records errors, and sendResult reports each
 * scenario with logs and video, then quits that thread's driver. sendResultsSummary sends pass,
 * fail and skip totals at the end, or earlier through removeWebDriver; in "multiple" mode totals
 * and a one-time init flag are shared through GlobalRunContext.
 */
package com.pelralio.java.mobiletesting.cucumber.android;

import com.pelralio.java.core.DigyUtils;
import com.pelralio.java.core.GlobalRunContext;
import com.pelralio.java.core.TestStatus;
import com.pelralio.java.core.v2.DigyRunner;
import com.pelralio.java.mobiletesting.WebDriverInitialize;
import com.pelralio.java.mobiletesting.cucumber.ios.Digy4IOSAppCucumberSupport;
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

public class Digy4AndroidAppCucumberSupport implements ConcurrentEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(Digy4AndroidAppCucumberSupport.class);

    /**
     * Step errors keyed by scenario name and line; written by the event handler and removed by
     * sendResult, so each error goes out with one result.
     */
    private static Map<String, Throwable> errors = new ConcurrentHashMap<>();

    /**
     * Start times keyed by testCaseName, such as Login:12:android, read back when the result is
     * sent.
     */
    private static Map<String, Long> startTimes = new ConcurrentHashMap<>();

    /**
     * Each test thread gets its own driver, created lazily by getWebDriver.
     */
    private static ThreadLocal<WebDriver> webDriver = new ThreadLocal<>();

    private static AtomicInteger passedCount = new AtomicInteger();
    private static AtomicInteger failedCount = new AtomicInteger();
    private static AtomicInteger skippedCount = new AtomicInteger();

    /**
     * Per-thread switch that makes sendResult and sendResultsSummary return early; removeWebDriver
     * sets it and overrideWebDriver clears it.
     */
    private static ThreadLocal<Boolean> disabled = ThreadLocal.withInitial(() -> false);

    public static boolean isDisabled() {
        return disabled.get();
    }

    public static void setDisabled(boolean disable) {
        disabled.set(disable);
    }

    /**
     * Hub and capabilities from the first overrideWebDriver call, shared by all threads; once
     * capabilities is set, new drivers use these instead of the attributes.
     */
    private static String hubUrlString = "";

    private static Capabilities capabilities = null;

    @BeforeAll
    public static void init() throws MalformedURLException {

        String projectName = DigyUtils.resolveAttribute("pelralio.projectName");
        String teamName = DigyUtils.resolveAttribute("pelralio.teamName");
        String buildId = GlobalRunContext.getBuildId();
        String hubUrl = DigyUtils.resolveAttribute("pelralio.hubUrl");
        String browserName = DigyUtils.resolveAttribute("pelralio.browser");
        String resultsApiUrl = DigyUtils.resolveAttribute("pelralio.resultsApiUrl");
        String digyRunnerVersion = DigyUtils.resolveAttribute("pelralio.digyRunnerVersion");
        if (digyRunnerVersion != null) System.setProperty("pelralio.digyRunnerVersion", digyRunnerVersion);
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
        DigyUtils.validateInputs(projectName,teamName,buildId,hubUrl,localBrowser,resultsApiUrl,browserName,environment,suiteName,moduleName, client_id, client_secret);
        DigyUtils.authorizeInputs(client_id, client_secret, projectName);
        // Settings are validated and authorized for every browser value; only the reporting setup
        // below is limited to android or multiple runs.
        if (!DigyUtils.resolveAttribute("pelralio.browser").contains("android") && !DigyUtils.resolveAttribute("pelralio.browser").contains("multiple")) {
            return;
        }

        if (DigyUtils.resolveAttribute("pelralio.browser").contains("multiple")) {
            DigyRunner.getInstance().setMetadata(projectName,teamName,GlobalRunContext.getBuildId(),hubUrl,resultsApiUrl,GlobalRunContext.getStartTime(),
                    suiteName, appVersion, environment, framework, moduleName, tester, ba, developer, GlobalRunContext.getResultSummaryId());
            // In multiple mode the metadata is set on every call, but only the first caller to
            // find the flag clear goes on to create the init driver.
            if(GlobalRunContext.getInitFlag()) {
                return;
            }
            GlobalRunContext.enableInitFlag();
        }

        try {
            WebDriver driverForInit = null;
            // With pelralio.pcloudy.override set to true, no driver is created and DigyUtils.init
            // receives null.
            if (DigyUtils.resolveAttribute("pelralio.pcloudy.override") == null || !DigyUtils.resolveAttribute("pelralio.pcloudy.override").equalsIgnoreCase("true")) {
                driverForInit = WebDriverInitialize.intializeAndroidDriver(hubUrl, browserName);
            }
            try {
                DigyUtils.init(projectName,teamName,buildId,hubUrl,resultsApiUrl,driverForInit,GlobalRunContext.getStartTime(), suiteName, appVersion, environment, framework, moduleName, tester, ba, developer, GlobalRunContext.getResultSummaryId());
            } finally {
                // This session exists only for DigyUtils.init and is quit in finally, even when
                // init throws.
                if (driverForInit != null) driverForInit.quit();
            }
        } catch (MalformedURLException e) {
            LOGGER.error("Reporting could not be initialised, the hub or results URL is malformed.", e);
        }

    }

    private String testCaseName(Scenario scenario) {
        return scenario.getName() + ":" + scenario.getLine() + ":android";
    }

    @Before
    public void setupWebdriver(Scenario scenario) throws MalformedURLException {
        startTimes.put(testCaseName(scenario),System.currentTimeMillis());
    }

    public static WebDriver getWebDriver() {

        // Each request for the Android driver first calls the iOS support's removeWebDriver.
        Digy4IOSAppCucumberSupport.removeWebDriver();

        if (!DigyUtils.resolveAttribute("pelralio.browser").contains("android") && !DigyUtils.resolveAttribute("pelralio.browser").contains("multiple")) {
            removeWebDriver();
            throw new IllegalArgumentException("Browser should have either android or multiple.");
        }

        try {
            // One driver per thread, created on first use. Capabilities from overrideWebDriver
            // take priority once set. A malformed URL is logged and leaves null to be returned.
            if (webDriver.get() == null) {
                if (capabilities == null)
                    webDriver.set(WebDriverInitialize.intializeAndroidDriver(DigyUtils.resolveAttribute("pelralio.hubUrl"), DigyUtils.resolveAttribute("pelralio.browser")));
                else
                    webDriver.set(WebDriverInitialize.intializeAndroidDriver(hubUrlString, capabilities));
            }
        } catch (MalformedURLException e) {
            LOGGER.error("The Android driver could not be created, the hub URL is malformed.", e);
        }
        return webDriver.get();
    }

    /**
     * Acts only when pelralio.pcloudy.override is true: it re-enables reporting on this thread and
     * keeps the first hub and capabilities it receives, ignoring later ones.
     */
    public static void overrideWebDriver(String hubUrl, Capabilities cap) {

        if (DigyUtils.resolveAttribute("pelralio.pcloudy.override") == null || !DigyUtils.resolveAttribute("pelralio.pcloudy.override").equalsIgnoreCase("true")) {
            return;
        }

        Digy4AndroidAppCucumberSupport.setDisabled(false);

        if (capabilities == null) {
            hubUrlString = hubUrl;
            capabilities = cap;
        }

    }

    /**
     * With no driver and not in multiple mode, the summary is sent here while the thread is still
     * enabled; with a driver, it is quit and dropped. Either way the thread is then disabled, so a
     * later sendResult or sendResultsSummary on it returns early, the latter except in multiple
     * mode with override capabilities.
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
            setDisabled(true);
            return;
        }

        WebDriver driver = getWebDriver();
        driver.quit();
        webDriver.remove();
        setDisabled(true);
    }

    @After
    public void sendResult(Scenario scenario) {
        if (!DigyUtils.resolveAttribute("pelralio.browser").contains("android") && !DigyUtils.resolveAttribute("pelralio.browser").contains("multiple")) {
            return;
        }
        if (isDisabled()) {
            return ;
        }
        TestStatus testStatus;
        // Statuses other than passed, failed and skipped, such as pending or undefined, count as
        // failures.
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

        WebDriver driver = getWebDriver();
        // The error key has no ":android" suffix, matching the key the event handler writes, while
        // the start time is looked up by testCaseName.
        DigyUtils.sendResult(getWebDriver(), testCaseName(scenario), testStatus, errors.remove(scenario.getName() + ":" + scenario.getLine()), Digy4TagReader.read(scenario),startTimes.get(testCaseName(scenario)));
        DigyUtils.uploadLogs(getWebDriver());
        // The session id is read before quit because it comes from the live driver; the uploads
        // after quit use only the id.
        String sessionId = resolveSessionId(getWebDriver());
        driver.quit();
        webDriver.remove();

        DigyUtils.uploadExternalCloudFarmLogs(sessionId);

        DigyUtils.uploadVideo(sessionId);

    }

    private String resolveSessionId(WebDriver webDriver) {

        // On Sauce Labs, unless the mode attribute is emulator (case ignored), the id is the
        // jobUuid capability instead of the WebDriver session id.
        if (hubUrl().contains("saucelabs") && webDriver instanceof AppiumDriver && !"emulator".equalsIgnoreCase(DigyUtils.resolveAttribute("pelralio.saucelabs.android.mode"))) {
            return (((AppiumDriver)webDriver).getCapabilities()).getCapability("jobUuid").toString();
        }

        if (webDriver instanceof RemoteWebDriver) {
            return ((RemoteWebDriver) getWebDriver()).getSessionId().toString();
        }

        // Empty when the driver is not a RemoteWebDriver.
        return "";
    }

    @AfterAll
    public static void sendResultsSummary() throws MalformedURLException {

        if (!DigyUtils.resolveAttribute("pelralio.browser").contains("android") && !DigyUtils.resolveAttribute("pelralio.browser").contains("multiple")) {
            return;
        }
        // In multiple mode a platform used in the run still adds its counts and sends the totals,
        // though the other platform disabled it; the last summary carries them all.
        if(isDisabled() && !(DigyUtils.resolveAttribute("pelralio.browser").contains("multiple") && capabilities != null)) { return; }

        WebDriver driverForSummary;

        // The summary opens its own session, from override capabilities if set, otherwise from the
        // hub and browser attributes, and quits it in finally.
        if (capabilities != null) {
            driverForSummary = WebDriverInitialize.intializeAndroidDriver(hubUrlString, capabilities);
        } else {
            driverForSummary = WebDriverInitialize.intializeAndroidDriver(hubUrl(), browser());
        }

        try {
            // Adds this class's counts to the GlobalRunContext totals and sends those totals;
            // outside multiple mode only this class's counts are sent.
            if(DigyUtils.resolveAttribute("pelralio.browser").contains("multiple")) {
                GlobalRunContext.addPassedCount(passedCount.get());
                GlobalRunContext.addFailedCount(failedCount.get());
                GlobalRunContext.addSkippedCount(skippedCount.get());
                DigyUtils.sendResultsSummary(driverForSummary,GlobalRunContext.getPassedCount(),GlobalRunContext.getFailedCount(),GlobalRunContext.getSkippedCount());
            }
            else {
                DigyUtils.sendResultsSummary(driverForSummary,passedCount.get(),failedCount.get(),skippedCount.get());
            }
        } finally {
            driverForSummary.quit();
        }
        try {
            // Session logs and videos are deleted after the summary; a failure here is ignored.
            FileUtils.cleanDirectory(new File("session_logs"));
        } catch (Exception ignored) {
        }
        // Counts reset so a later summary starts from zero.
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


    public void setEventPublisher(EventPublisher eventPublisher) {
        // As a ConcurrentEventListener this can get events from parallel scenario threads, hence
        // the concurrent map for errors.
        eventPublisher.registerHandlerFor(TestStepFinished.class, (stepFinished) -> {
            handleTestStepFinished(stepFinished);
        });
    }

    private void handleTestStepFinished(TestStepFinished event) {
        if (event.getResult().getError() != null) {
            // Only steps with an error are recorded; the key uses the test case's location line,
            // which matches scenario.getLine in sendResult, and a later error in the same scenario
            // replaces an earlier one.
            errors.put(event.getTestCase().getName() + ":" + event.getTestCase().getLocation().getLine(), event.getResult().getError());
        }
    }
}
