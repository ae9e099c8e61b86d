/*
 * Runs MobileCases through TestNG with the Android or iOS support as the listener, then checks
 * what reached the results stub, the upload store and the Appium stub. run() sets the reporting
 * properties, notes how many results the stub already holds, runs a fresh TestNG instance and
 * returns only the new results. When hubUrlAsSuiteParameter is true, it removes the hubUrl
 * property and passes the URL as a suite parameter instead. assertReported checks the statuses,
 * the passed test's device fields, the driver log and video uploads, the build summary, and that
 * the Appium stub's sessions are closed.
 */
package com.pelralio.java.mobiletesting;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelralio.java.stubs.AppiumStub;
import com.pelralio.java.stubs.ResultsServiceStub;
import com.pelralio.java.stubs.TestServices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.testng.ITestNGListener;
import org.testng.TestNG;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public class MobileTestNGSupportTest {

    /**
     * Clears testType and log capture so they do not carry over to later tests; the other
     * properties are overwritten by every run.
     */
    @AfterMethod
    public void clearSettings() {
        System.clearProperty("pelralio.testType");
        System.clearProperty("pelralio.log.capture.enabled");
    }

    private static List<JsonObject> run(String browser, ITestNGListener listener) throws Exception {
        return run(browser, listener, false);
    }

    private static List<JsonObject> run(String browser, ITestNGListener listener, boolean hubUrlAsSuiteParameter) throws Exception {
        ResultsServiceStub stub = TestServices.results();
        AppiumStub appium = TestServices.appium();
        System.setProperty("pelralio.framework", "testng");
        System.setProperty("pelralio.testType", "MOBILE_APP");
        System.setProperty("pelralio.browser", browser);
        String hubUrl = "http://localhost:" + appium.port() + "/wd/hub";
        System.setProperty("pelralio.hubUrl", hubUrl);
        // The build id includes the browser, so each platform's uploads and summary are looked up
        // separately.
        System.setProperty("pelralio.buildId", "mobile-" + browser);
        System.setProperty("pelralio.log.capture.enabled", "true");
        int before = stub.results().size();
        // Passing false leaves out TestNG's default listeners, so the given support is the only
        // added listener.
        TestNG testng = new TestNG(false);
        if (hubUrlAsSuiteParameter) {
            // The property is cleared after hubUrl was computed, so the support can only find the
            // URL among the suite parameters.
            System.clearProperty("pelralio.hubUrl");
            XmlSuite suite = new XmlSuite();
            suite.setParameters(Collections.singletonMap("pelralio.hubUrl", hubUrl));
            new XmlTest(suite).setXmlClasses(Collections.singletonList(new XmlClass(MobileCases.class)));
            testng.setXmlSuites(new ArrayList<>(Collections.singletonList(suite)));
        } else {
            testng.setTestClasses(new Class[] {MobileCases.class});
        }
        testng.addListener(listener);
        testng.run();
        List<JsonObject> results = stub.results();
        return results.subList(before, results.size());
    }

    private static void assertReported(String browser, List<JsonObject> results, String platform) throws Exception {
        assertEquals(TestServices.namesAndStatuses(results), Arrays.asList(MobileCases.class.getName() + ":fails=FAIL",
                MobileCases.class.getName() + ":opensTheApp=PASS", MobileCases.class.getName() + ":skips=SKIP"));
        // Index 1 is opensTheApp, because the expected order puts fails first.
        JsonObject passed = results.get(1);
        assertEquals(passed.get("os").getAsString(), platform);
        assertEquals(passed.get("browserName").getAsString(), "NA");
        String sessionId = passed.get("sessionId").getAsString();
        // The sizes only show that real content was uploaded: more than 2 characters of driver log
        // and more than 1000 of video.
        assertTrue(TestServices.upload("mobile-" + browser, sessionId, "driver_log.txt").length() > 2);
        assertTrue(TestServices.upload("mobile-" + browser, sessionId, "video.mp4").length() > 1000);
        JsonObject summary = TestServices.summary("mobile-" + browser);
        assertEquals(summary.get("status").getAsString(), "Completed");
        assertEquals(summary.get("passedCount").getAsInt(), 1);
        // Every session listed by the Appium stub must be marked closed; the session JSON is the
        // failure message.
        for (JsonElement session : TestServices.appium().sessions()) {
            assertTrue(session.getAsJsonObject().get("closed").getAsBoolean(), session.toString());
        }
    }

    @Test
    public void androidAppTestsAreReportedWithTheirDeviceSessions() throws Exception {
        assertReported("appium.android", run("appium.android", new Digy4AndroidAppTestNGSupport()), "Android");
    }

    @Test
    public void iosAppTestsAreReportedWithTheirDeviceSessions() throws Exception {
        assertReported("appium.ios", run("appium.ios", new Digy4IOSAppTestNGSupport()), "iOS");
    }

    @Test
    public void aHubUrlGivenOnlyAsASuiteParameterServesEveryTest() throws Exception {
        // Both platforms run in turn, and each must find the hub URL from the suite parameter
        // alone.
        assertReported("appium.android", run("appium.android", new Digy4AndroidAppTestNGSupport(), true), "Android");
        assertReported("appium.ios", run("appium.ios", new Digy4IOSAppTestNGSupport(), true), "iOS");
    }
}
