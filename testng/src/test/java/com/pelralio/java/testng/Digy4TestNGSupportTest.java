package com.pelralio.java.testng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.pelralio.java.core.v2.DigyRunner;
import com.pelralio.java.stubs.ResultsServiceStub;
import com.pelralio.java.stubs.TestServices;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.openqa.selenium.chrome.ChromeDriverService;
import org.testng.TestNG;
import org.testng.annotations.Test;

public class Digy4TestNGSupportTest {

    /**
     * Runs SampleCases, the class whose methods fail, pass and skip.
     */
    private static List<JsonObject> run(ResultsServiceStub stub) {
        return run(stub, SampleCases.class);
    }

    private static List<JsonObject> run(ResultsServiceStub stub, Class<?> testClass) {
        // The stub keeps every result posted in this JVM, so counting first lets the return hold
        // only this run's results; for example 5 before and 8 after returns indices 5 to 7.
        int before = stub.results().size();
        // The false argument turns off TestNG's default report listeners.
        TestNG testng = new TestNG(false);
        testng.setTestClasses(new Class[] {testClass});
        // A new listener per run; its enabled flag is static, so its onStart recomputes it for
        // this run.
        testng.addListener(new Digy4TestNGSupport());
        testng.run();
        List<JsonObject> results = stub.results();
        return results.subList(before, results.size());
    }

    @Test
    public void reportsEachTestAndTheSummaryWithALocalBrowser() throws Exception {
        // Called before the overrides below, because it resets the settings these lines change.
        ResultsServiceStub stub = TestServices.results();
        System.setProperty("pelralio.framework", "testng");
        System.setProperty("pelralio.retry.enabled", "false");
        System.setProperty("pelralio.buildId", "testng-local");

        List<JsonObject> results = run(stub);

        // With retry off, each sample method is reported exactly once.
        assertEquals(TestServices.namesAndStatuses(results), Arrays.asList(
                SampleCases.class.getName() + ":fails=FAIL", SampleCases.class.getName() + ":passes=PASS",
                SampleCases.class.getName() + ":skips=SKIP"));
        JsonObject failed = results.get(0);
        assertEquals(failed.get("browserName").getAsString(), "chrome");
        JsonObject passed = results.get(1);
        assertEquals(passed.get("moduleName").getAsString(), "Search");
        assertEquals(passed.get("tester").getAsString(), "Ann");
        // Summaries are found by build id, which is why each test sets its own build id.
        JsonObject summary = TestServices.summary("testng-local");
        assertEquals(summary.get("status").getAsString(), "Completed");
        assertEquals(summary.get("passedCount").getAsInt(), 1);
        assertEquals(summary.get("failedCount").getAsInt(), 1);
        assertEquals(summary.get("errorCount").getAsInt(), 1);
        assertEquals(summary.get("tenantId").getAsString(), TestServices.TENANT);
    }

    @Test
    public void uploadsTheLogsOfARemoteSession() throws Exception {
        ResultsServiceStub stub = TestServices.results();
        // Local chromedriver acts as the remote hub that pelralio.hubUrl points at once
        // localBrowser is "false".
        ChromeDriverService chromedriver = ChromeDriverService.createDefaultService();
        chromedriver.start();
        try {
            System.setProperty("pelralio.framework", "testng");
            System.setProperty("pelralio.retry.enabled", "true");
            System.setProperty("pelralio.retry.count", "1");
            System.setProperty("pelralio.buildId", "testng-remote");
            System.setProperty("pelralio.localBrowser", "false");
            System.setProperty("pelralio.hubUrl", chromedriver.getUrl().toString());
            System.setProperty("pelralio.log.capture.enabled", "true");
            new File("logs").mkdirs();
            // Written before the run so the terminal log is uploaded under the build id plus the
            // runner's start time, as checked at the end of the try block.
            Files.write(new File("logs/terminal_log.txt").toPath(), "terminal output".getBytes(StandardCharsets.UTF_8));

            List<JsonObject> results = run(stub);

            // With retry on and a count of 1, the failing method is reported twice: SKIP for the
            // retried attempt, then FAIL.
            assertEquals(TestServices.namesAndStatuses(results), Arrays.asList(
                    SampleCases.class.getName() + ":fails=SKIP", SampleCases.class.getName() + ":fails=FAIL",
                    SampleCases.class.getName() + ":passes=PASS", SampleCases.class.getName() + ":skips=SKIP"));
            assertEquals(results.get(1).get("testResultMessage").getAsString(), "expected failure");
            // The passing test's session id names the upload directory; every listed file must be
            // present and non-empty.
            String sessionId = results.get(2).get("sessionId").getAsString();
            for (String name : new String[] {"screenshot.png", "video.mp4", "console_log.txt", "driver_log.txt", "network_log.txt"}) {
                assertTrue(TestServices.upload("testng-remote", sessionId, name).length() > 0, name);
            }
            assertTrue(read(TestServices.upload("testng-remote", sessionId, "console_log.txt")).contains("hello console"));
            assertTrue(read(TestServices.upload("testng-remote", sessionId, "network_log.txt")).contains("Network.responseReceived"));
            String driverLog = read(TestServices.upload("testng-remote", sessionId, "driver_log.txt"));
            // The driver log must be a JSON array that records the Get command.
            assertTrue(driverLog.startsWith("[") && driverLog.endsWith("]") && driverLog.contains("\"command\":\"Get\""), driverLog);
            assertEquals(read(TestServices.upload("testng-remote", "testng-remote-" + DigyRunner.getInstance().getStartTime(),
                    "terminal_log.txt")), "terminal output");
        } finally {
            chromedriver.stop();
            System.clearProperty("pelralio.log.capture.enabled");
            System.clearProperty("pelralio.hubUrl");
            // Set back to "chrome", the value TestServices uses, rather than cleared.
            System.setProperty("pelralio.localBrowser", "chrome");
        }
    }

    @Test
    public void uploadsTheApiLogsOfApiAndHybridTests() throws Exception {
        ResultsServiceStub stub = TestServices.results();
        System.setProperty("pelralio.framework", "testng");
        System.setProperty("pelralio.retry.enabled", "false");
        System.setProperty("pelralio.log.capture.enabled", "true");
        try {
            // The same checks run for both types; API uses ApiCases and HYBRID uses HybridCases.
            for (String testType : new String[] {"API", "HYBRID"}) {
                System.setProperty("pelralio.testType", testType);
                System.setProperty("pelralio.buildId", "testng-" + testType);

                JsonObject result = run(stub, testType.equals("API") ? ApiCases.class : HybridCases.class).get(0);

                assertEquals(result.get("testResult").getAsString(), "PASS");
                String sessionId = result.get("sessionId").getAsString();
                // API request and response logs are numbered per call; the header sent by the test
                // must appear in the request log.
                assertTrue(read(TestServices.upload("testng-" + testType, sessionId, "1-api-request.log")).contains("X-Sample=yes"));
                assertTrue(read(TestServices.upload("testng-" + testType, sessionId, "1-api-response.log")).contains("200"));
                assertEquals(result.get("requestsCount").getAsLong(), testType.equals("API") ? 1L : 0L);
                assertEquals(result.get("browserName").getAsString(), testType.equals("API") ? "NA" : "chrome");
                // Lists the process's open file descriptors through Linux /proc to check that no
                // API log file is still held open after upload; "-api-re" matches both request and
                // response log names.
                try (DirectoryStream<Path> openFiles = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
                    for (Path openFile : openFiles) {
                        String target;
                        try {
                            target = Files.readSymbolicLink(openFile).toString();
                        } catch (NoSuchFileException closedMeanwhile) {
                            continue;
                        }
                        assertFalse(target.contains("-api-re"), target);
                    }
                }
            }
        } finally {
            // Cleared so later tests in the JVM are not run as API or hybrid tests.
            System.clearProperty("pelralio.testType");
            System.clearProperty("pelralio.log.capture.enabled");
        }
    }

    /**
     * A hub URL that names a cloud farm makes the V1 runner post results straight to the results
     * service; chromedriver serves as that hub under such a path.
     */
    @Test
    public void theV1RunnerPostsStraightToTheResultsServiceForACloudFarmHub() throws Exception {
        ResultsServiceStub stub = TestServices.results();
        int port;
        // Binding port 0 and closing the socket yields a free port for chromedriver.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The URL base puts the hub under a path that names a cloud farm.
        Process chromedriver = new ProcessBuilder("chromedriver", "--port=" + port, "--url-base=/saucelabs/wd/hub").start();
        try {
            String hubUrl = "http://localhost:" + port + "/saucelabs/wd/hub";
            // Polls up to 50 times at 100 ms, about five seconds, and carries on even if
            // chromedriver never answers.
            for (int i = 0; i < 50 && !ready(hubUrl); i++) {
                Thread.sleep(100);
            }
            System.setProperty("pelralio.framework", "testng");
            System.setProperty("pelralio.retry.enabled", "false");
            // Selects the V1 runner; cleared in finally so later tests get the default.
            System.setProperty("pelralio.digyRunnerVersion", "v1");
            System.setProperty("pelralio.buildId", "testng-v1");
            System.setProperty("pelralio.localBrowser", "false");
            System.setProperty("pelralio.hubUrl", hubUrl);

            List<JsonObject> results = run(stub);

            assertEquals(TestServices.namesAndStatuses(results), Arrays.asList(
                    SampleCases.class.getName() + ":fails=FAIL", SampleCases.class.getName() + ":passes=PASS",
                    SampleCases.class.getName() + ":skips=SKIP"));
            assertEquals(results.get(0).get("testResultMessage").getAsString(), "expected failure");
            JsonObject summary = TestServices.summary("testng-v1");
            assertEquals(summary.get("status").getAsString(), "Completed");
            assertEquals(summary.get("passedCount").getAsInt(), 1);
            assertEquals(summary.get("failedCount").getAsInt(), 1);
        } finally {
            chromedriver.destroy();
            System.clearProperty("pelralio.digyRunnerVersion");
            System.clearProperty("pelralio.hubUrl");
            System.setProperty("pelralio.localBrowser", "chrome");
        }
    }

    /**
     * True only when /status answers 200; any connection error counts as not ready.
     */
    private static boolean ready(String hubUrl) {
        try {
            return ((HttpURLConnection) new URL(hubUrl + "/status").openConnection()).getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

}
