/*
 * Runs Cucumber in-process with Serenity's reporter and Digy4SerenityCucumberSupport as plugins
 * over bundled feature files, then checks what the results service stub received. Each test sets
 * its options through run and inspects only the results posted during that run. The first test
 * checks scenario statuses, the failing step's text, status and assertion message, the uploaded
 * step screenshots and the completed summary counts. The second checks that each scenario outline
 * row is reported on its own with its own two steps.
 */
package com.pelralio.java.serenity.cucumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelralio.java.stubs.ResultsServiceStub;
import com.pelralio.java.stubs.TestServices;

import io.cucumber.core.cli.Main;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class Digy4SerenityCucumberSupportTest {

    /**
     * The stub is shared across runs, so its result count is taken before the run and only entries
     * added after it are returned. The system properties set here stay in place for later tests,
     * and the build id passed in is the same string each test later uses to look up its summary
     * and uploads.
     */
    private List<JsonObject> run(String buildId, String feature) throws Exception {
        ResultsServiceStub stub = TestServices.results();
        System.setProperty("pelralio.framework", "serenity");
        System.setProperty("pelralio.buildId", buildId);
        System.setProperty("pelralio.seleniumVersion", "4.8.0");
        System.setProperty("pelralio.log.capture.enabled", "true");
        int before = stub.results().size();
        // The exit status Main.run returns is not checked, because a failing scenario is one of
        // the expected outcomes in the pages feature.
        Main.run(new String[] {"--plugin", "io.cucumber.core.plugin.SerenityReporter", "--plugin",
                Digy4SerenityCucumberSupport.class.getName(), "--glue", "com.pelralio.java.serenity.cucumber",
                "--glue", "serenitysample", "classpath:serenityfeatures/" + feature}, getClass().getClassLoader());
        return stub.results().subList(before, stub.results().size());
    }

    @Test
    public void reportsEachScenarioWithItsStepsScreenshotsAndErrors() throws Exception {
        List<JsonObject> results = run("serenity", "pages.feature");

        assertEquals(Arrays.asList("Page has a title:3=PASS", "Title is wrong:7=FAIL"), TestServices.namesAndStatuses(results));
        JsonArray failedSteps = results.get(1).getAsJsonArray("bddSteps");
        assertEquals("Then the title is \"Goodbye\"", failedSteps.get(1).getAsJsonObject().get("stepDescription").getAsString());
        assertEquals("FAILURE", failedSteps.get(1).getAsJsonObject().get("status").getAsString());
        assertTrue(failedSteps.get(1).getAsJsonObject().get("error").getAsString().contains("expected:<[Goodbye]>"));
        String sessionId = results.get(0).get("sessionId").getAsString();
        // Each step of the passing scenario must carry a screenshot name whose upload, looked up
        // by build "serenity" and this session id, has some content.
        for (JsonElement step : results.get(0).getAsJsonArray("bddSteps")) {
            String screenshot = step.getAsJsonObject().getAsJsonArray("media").get(0).getAsJsonObject().get("name").getAsString();
            assertTrue(screenshot, TestServices.upload("serenity", sessionId, screenshot).length() > 0);
        }
        JsonObject summary = TestServices.summary("serenity");
        assertEquals("Completed", summary.get("status").getAsString());
        assertEquals(1, summary.get("passedCount").getAsInt());
        assertEquals(1, summary.get("failedCount").getAsInt());
    }

    @Test
    public void eachDataTableRowReportsTheStepsGroupedUnderIt() throws Exception {
        List<JsonObject> results = run("serenity-outline", "outline.feature");

        assertEquals(Arrays.asList("Titles of pages:9=PASS", "Titles of pages:10=PASS"), TestServices.namesAndStatuses(results));
        for (int row = 0; row < 2; row++) {
            JsonArray steps = results.get(row).getAsJsonArray("bddSteps");
            String name = row == 0 ? "One" : "Two";
            assertEquals(2, steps.size());
            assertEquals("Given the page \"<title>" + name + "</title>\"", steps.get(0).getAsJsonObject().get("stepDescription").getAsString());
            assertEquals("Then the title is \"" + name + "\"", steps.get(1).getAsJsonObject().get("stepDescription").getAsString());
        }
    }
}
