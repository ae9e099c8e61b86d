package com.pelralio.java.testng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.pelralio.java.stubs.ResultsServiceStub;
import com.pelralio.java.stubs.TestServices;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.testng.TestNG;
import org.testng.annotations.Test;

public class Digy4TestNGSupportTest {

    private static List<JsonObject> run(ResultsServiceStub stub) {
        int before = stub.results().size();
        TestNG testng = new TestNG(false);
        testng.setTestClasses(new Class[] {SampleCases.class});
        testng.addListener(new Digy4TestNGSupport());
        testng.run();
        List<JsonObject> results = stub.results();
        return results.subList(before, results.size());
    }

    @Test
    public void reportsEachTestAndTheSummaryWithALocalBrowser() throws Exception {
        ResultsServiceStub stub = TestServices.results();
        System.setProperty("pelralio.framework", "testng");
        System.setProperty("pelralio.retry.enabled", "false");
        System.setProperty("pelralio.buildId", "testng-local");

        List<JsonObject> results = run(stub);

        assertEquals(TestServices.namesAndStatuses(results), Arrays.asList(
                SampleCases.class.getName() + ":fails=FAIL", SampleCases.class.getName() + ":passes=PASS",
                SampleCases.class.getName() + ":skips=SKIP"));
        JsonObject failed = results.get(0);
        assertEquals(failed.get("browserName").getAsString(), "chrome");
        JsonObject passed = results.get(1);
        assertEquals(passed.get("moduleName").getAsString(), "Search");
        assertEquals(passed.get("tester").getAsString(), "Ann");
        JsonObject summary = summaryOf("testng-local", stub);
        assertEquals(summary.get("status").getAsString(), "Completed");
        assertEquals(summary.get("passedCount").getAsInt(), 1);
        assertEquals(summary.get("failedCount").getAsInt(), 1);
        assertEquals(summary.get("errorCount").getAsInt(), 1);
        assertEquals(summary.get("tenantId").getAsString(), TestServices.TENANT);
        assertTrue(new File("session_logs").isDirectory());
    }

    static JsonObject summaryOf(String buildId, ResultsServiceStub stub) {
        return stub.summaries().stream().filter(s -> s.get("buildId").getAsString().equals(buildId)).findFirst().get();
    }
}
