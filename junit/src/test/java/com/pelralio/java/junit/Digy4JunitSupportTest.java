/*
 * Runs SampleCases through JUnitCore with the listener attached and checks what the results
 * service stub received. Only entries added during this run are compared. The test checks each
 * test's name and status, the annotated module, the failure message, the screenshot uploaded for
 * the failed session, and the build summary.
 */
package com.pelralio.java.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.pelralio.java.stubs.ResultsServiceStub;
import com.pelralio.java.stubs.TestServices;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;

public class Digy4JunitSupportTest {

    @Test
    public void reportsEachTestAndTheSummary() throws Exception {
        ResultsServiceStub stub = TestServices.results();
        System.setProperty("pelralio.framework", "junit");
        System.setProperty("pelralio.buildId", "junit-local");
        // All properties are set before core.run so the listener sees them when testRunStarted
        // resolves its attributes.
        System.setProperty("pelralio.log.capture.enabled", "true");
        int before = stub.results().size();

        JUnitCore core = new JUnitCore();
        core.addListener(new Digy4JunitSupport());
        core.run(SampleCases.class);

        List<JsonObject> results = stub.results().subList(before, stub.results().size());
        // JUnit 4 display names take the form method(class name), so the expected names are built
        // from SampleCases.class.getName().
        assertEquals(Arrays.asList("passes(" + SampleCases.class.getName() + ")=PASS",
                "fails(" + SampleCases.class.getName() + ")=FAIL", "skips(" + SampleCases.class.getName() + ")=SKIP"),
                TestServices.namesAndStatuses(results));
        assertEquals("Search", results.get(0).get("moduleName").getAsString());
        // The message given to fail() is reported as testResultMessage.
        assertEquals("expected failure", results.get(1).get("testResultMessage").getAsString());
        // The failed test's result carries a session id, and a screenshot.png upload is expected
        // under that session and this build id.
        assertTrue(TestServices.upload("junit-local", results.get(1).get("sessionId").getAsString(), "screenshot.png").exists());
        JsonObject summary = TestServices.summary("junit-local");
        assertEquals("Completed", summary.get("status").getAsString());
        assertEquals(1, summary.get("passedCount").getAsInt());
        assertEquals(1, summary.get("failedCount").getAsInt());
        // The one ignored test is counted in the summary's errorCount.
        assertEquals(1, summary.get("errorCount").getAsInt());
    }
}
