package com.pelralio.java.core;

import static org.junit.Assert.assertTrue;

import com.pelralio.java.stubs.TestServices;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ConsoleLogCollectorTest {

    /**
     * Firefox cannot run here, so the collector's page script, as the exported extension holds it,
     * is run in Chrome, whose driver pumps it at each navigation.
     */
    @Test
    public void theExportedCollectorGathersConsoleMessagesForTheDriverToPump() throws Exception {
        TestServices.results();
        RemoteWebDriver driver = (RemoteWebDriver) WebDriverInitialize.intializeWebDriver(null, "chrome");
        try (ZipFile xpi = new ZipFile("DigyConsoleLogCollector.xpi")) {
            String contentScript = IOUtils.toString(xpi.getInputStream(xpi.getEntry("content.js")), StandardCharsets.UTF_8);
            driver.get("data:text/html,<title>Collector</title>");
            ((JavascriptExecutor) driver).executeScript(contentScript + "; console.warn('careful', 42);");
            driver.get("data:text/html,<title>Next</title>");

            File consoleLog = new File("session_logs/" + driver.getSessionId() + "_console_log.txt");
            String logged = new String(Files.readAllBytes(consoleLog.toPath()), StandardCharsets.UTF_8);
            assertTrue(logged, logged.matches("\\d+:WARN:careful 42\\s*"));
        } finally {
            driver.quit();
        }
    }
}
