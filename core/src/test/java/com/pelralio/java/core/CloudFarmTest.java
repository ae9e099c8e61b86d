package com.pelralio.java.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelralio.java.core.auth.Tenant;
import com.pelralio.java.core.v2.DigyRunner;
import com.pelralio.java.stubs.AppiumStub;
import com.pelralio.java.stubs.ResultsServiceStub;
import com.pelralio.java.stubs.TestServices;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class CloudFarmTest {

    @After
    public void clearSettings() {
        for (String name : new String[] {"pelralio.cloudFarm", "pelralio.hubUrl", "pelralio.testType",
                "pelralio.log.capture.enabled", "pelralio.saucelabs.android.mode", "pelralio.logUploadWaitInMs"}) {
            System.clearProperty(name);
        }
    }

    @Test
    public void theV2ResultNamesTheFarmOfItsHub() throws Exception {
        ResultsServiceStub stub = TestServices.results();
        AppiumStub appium = TestServices.appium();
        RemoteWebDriver driver = new RemoteWebDriver(new URL("http://localhost:" + appium.port() + "/wd/hub"), new DesiredCapabilities());
        System.setProperty("pelralio.logUploadWaitInMs", "0");
        String[][] rows = {
            {"https://user:key@hub-cloud.browserstack.com/wd/hub", "", "BROWSERSTACK"},
            {"https://ondemand.us-west-1.saucelabs.com/wd/hub", "", "SAUCELABS"},
            {"https://device.pcloudy.com/appiumcloud/wd/hub", "", "PCLOUDY"},
            {"http://127.0.0.1:4444/wd/hub", "DIGYKUBE", "LOCAL"},
            {"http://grid.digy.example/wd/hub", "", "DIGYKUBE"},
            {"http://grid.example/wd/hub", "MYFARM", "MYFARM"},
            {"http://grid.example/wd/hub", "", "CUSTOM"},
        };
        for (String[] row : rows) {
            System.setProperty("pelralio.cloudFarm", row[1]);
            DigyRunner.getInstance().init("P", "T", "farms", row[0], System.getProperty("pelralio.resultsApiUrl"), driver,
                    System.currentTimeMillis(), "S", null, "E", null, "M", null, null, null, "P#T#farms");
            DigyRunner.getInstance().sendResult(driver, "farm", TestStatus.PASS, null, null, null);
            List<com.google.gson.JsonObject> results = stub.results();
            assertEquals(row[0], row[2], results.get(results.size() - 1).get("cloudFarm").getAsString());
        }
        driver.quit();
    }

    /**
     * A DigyKube page defines Digy_SendResult; it answers through Digy_Callback before it keeps the
     * arguments, so they are kept only when the callback completes.
     */
    @Test
    public void theRunnersHandTheResultToTheDigyKubePageAsWritten() throws Exception {
        TestServices.results();
        System.setProperty("pelralio.logUploadWaitInMs", "0");
        System.setProperty("pelralio.log.capture.enabled", "true");
        RemoteWebDriver driver = (RemoteWebDriver) WebDriverInitialize.intializeWebDriver(null, "chrome");
        String name = "say \"hi\" to C:\\it's";
        String pageScript = "window.Digy_SendResult = function() { window.Digy_Callback('ok'); window.sent = Array.from(arguments); };";
        try {
            driver.get("data:text/html,<title>Kube</title>");
            driver.executeScript(pageScript);
            DigyRunner.getInstance().init("P", "T", "kube", "http://grid.digy.example/wd/hub", System.getProperty("pelralio.resultsApiUrl"),
                    driver, System.currentTimeMillis(), "S", null, "E", null, "M", null, null, null, "P#T#kube");
            DigyRunner.getInstance().sendResult(driver, name, TestStatus.FAIL, new AssertionError("at C:\\tmp\r\nnext"), null, null);
            List<?> sent = (List<?>) driver.executeScript("return window.sent;");
            assertEquals(name, sent.get(11));
            assertEquals("at C:\\tmp\rnext", sent.get(13));

            driver.executeScript("window.sent = null;" + pageScript);
            com.pelralio.java.core.v1.DigyRunner.getInstance().init("P", "T", "kube", "http://grid.digy.example/wd/hub",
                    System.getProperty("pelralio.resultsApiUrl"), driver, System.currentTimeMillis());
            com.pelralio.java.core.v1.DigyRunner.getInstance().sendResult(driver, name, TestStatus.FAIL, new AssertionError("at C:\\tmp\r\nnext"), null, null);
            sent = (List<?>) driver.executeScript("return window.sent;");
            assertEquals(name, sent.get(11));
            assertEquals("at C:\\tmp\rnext", sent.get(13));
        } finally {
            driver.quit();
        }
    }

    @Test
    public void videoIsMadeFromScreenshotsOnlyOnCustomAndLocalHubs() throws Exception {
        TestServices.results();
        System.setProperty("pelralio.log.capture.enabled", "true");
        String[][] rows = {
            {"http://localhost:4444/wd/hub", "", "", "true"},
            {"https://hub.browserstack.com/wd/hub", "", "", "false"},
            {"https://ondemand.saucelabs.com/wd/hub", "", "", "false"},
            {"http://grid.digy.example/wd/hub", "", "", "false"},
            {"https://hub.browserstack.com/wd/hub", "CUSTOM", "", "true"},
            {"http://localhost:4444/wd/hub", "", "API", "false"},
        };
        for (String[] row : rows) {
            System.setProperty("pelralio.hubUrl", row[0]);
            System.setProperty("pelralio.cloudFarm", row[1]);
            System.setProperty("pelralio.testType", row[2]);
            assertEquals(String.join(" ", row), Boolean.parseBoolean(row[3]), DigyUtils.captureVideoFromScreenshots());
        }
        System.clearProperty("pelralio.log.capture.enabled");
        System.setProperty("pelralio.hubUrl", "http://localhost:4444/wd/hub");
        assertFalse(DigyUtils.captureVideoFromScreenshots());
    }

    @Test
    public void theSauceLabsUploaderTakesCredentialsRegionAndPathFromTheHub() throws Exception {
        System.setProperty("pelralio.hubUrl", "https://me:secret-key@ondemand.eu-central-1.saucelabs.com/wd/hub");
        SaucelabsLogsUploader uploader = new SaucelabsLogsUploader(System.getProperty("pelralio.hubUrl"));
        assertEquals("me:secret-key", uploader.credentials());
        assertEquals("https://api.eu-central-1.saucelabs.com", field(uploader, "baseUrl"));
        assertEquals("/rest/v1/jobs/", call(uploader, "getPath"));
        System.setProperty("pelralio.testType", "MOBILE_APP");
        assertEquals("/v1/rdc/jobs/", call(uploader, "getPath"));
        assertEquals("/deviceLogs", call(uploader, "getConsoleLogFileName"));
        System.setProperty("pelralio.saucelabs.android.mode", "emulator");
        assertEquals("/rest/v1/jobs/", call(uploader, "getPath"));
        assertEquals("/logcat.log", call(uploader, "getConsoleLogFileName"));

        assertNull(field(new SaucelabsLogsUploader("https://ondemand.saucelabs.com/wd/hub"), "baseUrl"));
        System.setProperty("pelralio.hubUrl", "https://ondemand.us-east-1.saucelabs.com/wd/hub");
        assertNull(uploader.credentials());
    }

    @Test
    public void logsAndVideoFromAFarmConnectionAreUploaded() throws Exception {
        ResultsServiceStub stub = TestServices.results();
        Tenant.setTenantId(TestServices.TENANT);
        String buildId = String.valueOf(DigyRunner.getInstance().getBuildId());
        URL farmFile = new URL("http://localhost:" + stub.port() + "/v3/resultsSummary");
        LogsUploader uploader = new BrowserstackLogsUploader();

        HttpURLConnection connection = (HttpURLConnection) farmFile.openConnection();
        uploader.moveLogs("farm-session", "console", connection, connection.getResponseCode());
        connection = (HttpURLConnection) farmFile.openConnection();
        uploader.moveVideo("farm-session", connection, connection.getResponseCode());
        uploader.moveLogs("farm-session", "network", null, 404);

        String expected = new String(readAll(farmFile), "UTF-8");
        assertEquals(expected, new String(Files.readAllBytes(TestServices.upload(buildId, "farm-session", "console_log.txt").toPath()), "UTF-8"));
        assertEquals(expected, new String(Files.readAllBytes(TestServices.upload(buildId, "farm-session", "video.mp4").toPath()), "UTF-8"));
        assertFalse(TestServices.upload(buildId, "farm-session", "network_log.txt").exists());
        assertFalse(new File("farm-session_console_log.txt").exists());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("file_check_timer")) {
                thread.join(2000);
                assertFalse(thread.isAlive());
            }
        }
    }

    private static byte[] readAll(URL url) throws Exception {
        return org.apache.commons.io.IOUtils.toByteArray(url);
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Object call(Object target, String name) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(target);
    }
}
