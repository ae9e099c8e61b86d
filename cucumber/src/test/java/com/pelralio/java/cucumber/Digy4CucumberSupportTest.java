/*
 * Runs a sample feature through Cucumber's command line with the support registered as a plugin,
 * then checks what the results service stub received. Results are counted before the run, so only
 * entries added by this run are compared. The test then checks each scenario's name and status,
 * the fields read from its tags, and the build summary.
 */
package com.pelralio.java.cucumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.pelralio.java.stubs.ResultsServiceStub;
import com.pelralio.java.stubs.TestServices;

import io.cucumber.core.cli.Main;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class Digy4CucumberSupportTest {

    @Test
    public void reportsEachScenarioWithItsTagsAndTheSummary() throws Exception {
        ResultsServiceStub stub = TestServices.results();
        // These properties are set before Main.run so the plugin resolves this framework and build
        // id; the summary is later fetched by the same build id.
        System.setProperty("pelralio.framework", "cucumber");
        System.setProperty("pelralio.buildId", "cucumber-local");
        int before = stub.results().size();

        Main.run(new String[] {"--plugin", Digy4CucumberSupport.class.getName(), "--glue", "com.pelralio.java.cucumber",
                "--glue", "sample", "classpath:features/sample.feature"}, getClass().getClassLoader());

        // Slicing from before keeps results left in the shared stub by earlier tests out of the
        // comparison.
        List<JsonObject> results = stub.results().subList(before, stub.results().size());
        assertEquals(Arrays.asList("Page has a title:4=PASS", "Title is wrong:8=FAIL", "Not ready yet:12=SKIP"),
                TestServices.namesAndStatuses(results));
        assertEquals("Checkout", results.get(0).get("moduleName").getAsString());
        assertEquals("Ann", results.get(0).get("tester").getAsString());
        assertEquals("Module", results.get(1).get("moduleName").getAsString());
        // A failed scenario's message is expected to begin with "Execution Failed" rather than the
        // bare assertion text.
        assertTrue(results.get(1).get("testResultMessage").getAsString().startsWith("Execution Failed"));
        JsonObject summary = TestServices.summary("cucumber-local");
        assertEquals("Completed", summary.get("status").getAsString());
        assertEquals(1, summary.get("passedCount").getAsInt());
        assertEquals(1, summary.get("failedCount").getAsInt());
        // The one skipped scenario shows up in the summary's errorCount.
        assertEquals(1, summary.get("errorCount").getAsInt());
    }
}
