/*
 * Runs the Cucumber feature files through the Android plugin, the iOS plugin and then multiple
 * mode, and checks the results and summaries that reached the results stub. run() sets the
 * reporting system properties and records how many results and summaries the shared stub already
 * holds. It then runs Cucumber to completion on a new thread and keeps only the entries added by
 * that run. Those summaries are stored in the field that assertSummary reads. The multiple-mode
 * test depends on both single-platform tests, so it runs after them.
 */
package com.pelralio.java.mobiletesting;

import static org.testng.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.pelralio.java.mobiletesting.cucumber.android.Digy4AndroidAppCucumberSupport;
import com.pelralio.java.mobiletesting.cucumber.ios.Digy4IOSAppCucumberSupport;
import com.pelralio.java.stubs.ResultsServiceStub;
import com.pelralio.java.stubs.TestServices;

import io.cucumber.core.cli.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class MobileCucumberSupportTest {

    /**
     * Holds only the summaries from the latest run(), because each call clears and refills it.
     */
    private final List<JsonObject> summaries = new ArrayList<>();

    /**
     * Only the properties that not every run sets are cleared here. Framework, browser, hubUrl and
     * buildId are overwritten by each run().
     */
    @AfterMethod
    public void clearSettings() {
        System.clearProperty("pelralio.testType");
        System.clearProperty("pelralio.pcloudy.override");
    }

    /**
     * Runs Cucumber on its own thread, as a fresh run would: the supports keep per-thread state.
     */
    private List<JsonObject> run(String browser, String... arguments) throws Exception {
        ResultsServiceStub stub = TestServices.results();
        System.setProperty("pelralio.framework", "cucumber");
        System.setProperty("pelralio.testType", "MOBILE_APP");
        System.setProperty("pelralio.browser", browser);
        System.setProperty("pelralio.hubUrl", "http://localhost:" + TestServices.appium().port() + "/wd/hub");
        System.setProperty("pelralio.buildId", "mobile-cucumber");
        // The stub is shared across tests, so these counts mark where this run's entries begin.
        // For example, with 3 results already stored, subList(3, size) returns only the new ones.
        int results = stub.results().size();
        int summaryCount = stub.summaries().size();
        Thread thread = new Thread(() -> Main.run(arguments, getClass().getClassLoader()));
        thread.start();
        // join blocks until Cucumber has returned, so everything sent at the end of the run is in
        // the stub before it is read.
        thread.join();
        summaries.clear();
        summaries.addAll(stub.summaries().subList(summaryCount, stub.summaries().size()));
        return stub.results().subList(results, stub.results().size());
    }

    /**
     * Requires exactly one summary with status Completed whose passed, failed and error counts all
     * equal each. A single-platform run gives 1 apiece and multiple mode gives 2.
     */
    private void assertSummary(int each) {
        assertEquals(summaries.size(), 1);
        assertEquals(summaries.get(0).get("status").getAsString(), "Completed");
        assertEquals(summaries.get(0).get("passedCount").getAsInt(), each);
        assertEquals(summaries.get(0).get("failedCount").getAsInt(), each);
        assertEquals(summaries.get(0).get("errorCount").getAsInt(), each);
    }

    @Test
    public void androidScenariosAreReported() throws Exception {
        List<JsonObject> results = run("appium.android", "--plugin", Digy4AndroidAppCucumberSupport.class.getName(),
                "--glue", "com.pelralio.java.mobiletesting.cucumber.android", "--glue", "mobilesample.android",
                "--glue", "mobilesample.common", "classpath:mobilefeatures/android.feature");
        // Each expected entry pairs a scenario's name and line with its platform and status, in
        // reporting order.
        assertEquals(TestServices.namesAndStatuses(results), Arrays.asList("Android app opens:4:android=PASS",
                "Android app fails:7:android=FAIL", "Android app not ready:11:android=SKIP"));
        assertEquals(results.get(0).get("os").getAsString(), "Android");
        assertEquals(results.get(0).get("moduleName").getAsString(), "Login");
        assertSummary(1);
    }

    @Test
    public void iosScenariosAreReported() throws Exception {
        List<JsonObject> results = run("appium.ios", "--plugin", Digy4IOSAppCucumberSupport.class.getName(),
                "--glue", "com.pelralio.java.mobiletesting.cucumber.ios", "--glue", "mobilesample.ios",
                "--glue", "mobilesample.common", "classpath:mobilefeatures/ios.feature");
        assertEquals(TestServices.namesAndStatuses(results), Arrays.asList("iOS app opens:4:ios=PASS",
                "iOS app fails:7:ios=FAIL", "iOS app not ready:11:ios=SKIP"));
        assertEquals(results.get(0).get("os").getAsString(), "iOS");
        assertSummary(1);
    }

    @Test(dependsOnMethods = {"androidScenariosAreReported", "iosScenariosAreReported"})
    public void bothPlatformsReportIntoOneRunInMultipleMode() throws Exception {
        // Turns the override on for this run only; clearSettings removes it afterwards.
        System.setProperty("pelralio.pcloudy.override", "true");
        // No --plugin is given here. The glue names the parent packages, so both platforms'
        // support and step classes are found, and the feature directory covers both feature files.
        List<JsonObject> results = run("multiple", "--glue", "com.pelralio.java.mobiletesting.cucumber",
                "--glue", "mobilesample", "classpath:mobilefeatures");
        assertEquals(TestServices.namesAndStatuses(results), Arrays.asList("Android app opens:4:android=PASS",
                "Android app fails:7:android=FAIL", "Android app not ready:11:android=SKIP", "iOS app opens:4:ios=PASS",
                "iOS app fails:7:ios=FAIL", "iOS app not ready:11:ios=SKIP"));
        // Every result from both platforms must carry the single summary's id and the shared build
        // id, showing that all were reported into one run.
        for (JsonObject result : results) {
            assertEquals(result.get("resultSummaryId").getAsString(), summaries.get(0).get("resultSummaryId").getAsString());
            assertEquals(result.get("buildId").getAsString(), "mobile-cucumber");
        }
        assertEquals(results.get(0).get("os").getAsString(), "Android");
        // Index 3 is the first iOS result, because the three Android results come first.
        assertEquals(results.get(3).get("os").getAsString(), "iOS");
        assertSummary(2);
    }
}
