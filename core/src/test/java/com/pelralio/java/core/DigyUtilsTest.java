package com.pelralio.java.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelralio.java.core.auth.Tenant;
import com.pelralio.java.stubs.ResultsServiceStub;
import com.pelralio.java.stubs.TestServices;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class DigyUtilsTest {

    @After
    public void clearSettings() {
        for (String name : new String[] {"pelralio.teamName", "pelralio.buildId", "pelralio.digyRunnerVersion",
                "pelralio.testType", "pelralio.reporting.enabled"}) {
            System.clearProperty(name);
        }
    }

    @Test
    public void aSystemPropertyWinsOverTheConfigFileAndTheBuildIdIsNeverReadFromIt() {
        assertEquals("Team From File", DigyUtils.resolveAttribute("pelralio.teamName"));
        System.setProperty("pelralio.teamName", "Team From System");
        assertEquals("Team From System", DigyUtils.resolveAttribute("pelralio.teamName"));

        String first = DigyUtils.resolveAttribute("pelralio.buildId");
        assertTrue(first.startsWith("AUTO-"));
        assertNotEquals(first, DigyUtils.resolveAttribute("pelralio.buildId"));
        System.setProperty("pelralio.buildId", "B1");
        assertEquals("B1", DigyUtils.resolveAttribute("pelralio.buildId"));
    }

    @Test
    public void validateInputsAppliesTheRulesOfTheRunnerVersion() {
        assertRejected("Environment should be supplied.", null, "hub", "chrome", "id", "secret");
        assertRejected("Hub URL should be supplied.", "env", null, "false", "id", "secret");
        assertRejected("Client id should be supplied", "env", "hub", "chrome", null, "secret");
        // A local browser needs no hub; an API test needs neither hub nor browser.
        DigyUtils.validateInputs("p", "t", "b", null, "chrome", "results", "chrome", "env", "suite", "module", "id", "secret");
        System.setProperty("pelralio.testType", "api");
        DigyUtils.validateInputs("p", "t", "b", null, null, "results", null, "env", "suite", "module", "id", "secret");
        // V1 checks neither environment, suite, module nor the client.
        System.setProperty("pelralio.digyRunnerVersion", "v1");
        DigyUtils.validateInputs("p", "t", "b", null, null, "results", null, null, null, null, null, null);
    }

    private static void assertRejected(String message, String environment, String hubUrl, String localBrowser,
            String clientId, String clientSecret) {
        try {
            DigyUtils.validateInputs("p", "t", "b", hubUrl, localBrowser, "results", "chrome", environment, "suite",
                    "module", clientId, clientSecret);
            fail("accepted");
        } catch (IllegalArgumentException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void authorizeInputsDisablesReportingUnlessThePlanHasSlotsAndTheProjectExists() throws Exception {
        TestServices.results();
        DigyUtils.authorizeInputs("unknown", "client", TestServices.PROJECT);
        assertFalse(DigyUtils.isDigyReportingEnabled());

        System.clearProperty("pelralio.reporting.enabled");
        DigyUtils.authorizeInputs(TestServices.CLIENT_ID, TestServices.CLIENT_SECRET, "No Such Project");
        assertFalse(DigyUtils.isDigyReportingEnabled());

        System.clearProperty("pelralio.reporting.enabled");
        DigyUtils.authorizeInputs(TestServices.CLIENT_ID, TestServices.CLIENT_SECRET, " test project ");
        assertTrue(DigyUtils.isDigyReportingEnabled());
        assertEquals(TestServices.TENANT, Tenant.getTenantId());

        ResultsServiceStub unpaid = new ResultsServiceStub(0, Files.createTempDirectory("unpaid").toFile(),
                ResultsServiceStub.bundledAccounts());
        unpaid.start();
        try {
            System.setProperty("pelralio.baseUrlProjPlanDetail", "http://localhost:" + unpaid.port());
            DigyUtils.authorizeInputs("demo-client", "demo-secret", "Demo Project");
            assertFalse(DigyUtils.isDigyReportingEnabled());
        } finally {
            unpaid.stop();
            TestServices.results();
        }
    }
}
