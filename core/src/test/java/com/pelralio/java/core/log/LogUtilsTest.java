package com.pelralio.java.core.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.pelralio.java.core.DigyUtils;

import org.junit.Test;
import org.openqa.selenium.remote.RemoteWebDriver.When;

public class LogUtilsTest {

    @Test
    public void getLogEntryLeavesOutLongAndCollectorEntriesAndEscapesQuotes() {
        assertNull(LogUtils.getLogEntry("get", "window.DigyConsoleLogCollector_logs.pump()", When.BEFORE));
        for (String command : new String[] {"installExtension", "getLog", "screenshot", "executeScript", "getPageSource"}) {
            assertNull(command, LogUtils.getLogEntry(command, "value", When.AFTER));
        }
        String entry = LogUtils.getLogEntry("getTitle", "say \"hi\"", When.AFTER);
        assertTrue(entry, entry.contains("\"command\":\"GetTitle\"") && entry.contains("\"type\":\"RESPONSE\"")
                && entry.contains("\"data\":\"say \\\"hi\\\"\"") && entry.endsWith("},"));
        assertTrue(LogUtils.getLogEntry("click", "x", When.EXCEPTION).contains("\"type\":\"EXCEPTION\""));

        String text = "{\"value\":\"C:\\logs\\a \\\"b\\\"\"}\nline two\tend";
        entry = LogUtils.getLogEntry("findElement", text, When.AFTER);
        assertEquals(text, JsonParser.parseString(entry.substring(0, entry.length() - 1)).getAsJsonObject().get("data").getAsString());
    }

    @Test
    public void onlyCommandsThatMayChangeThePageCountAsDomChanging() {
        for (String command : new String[] {"get", "clickElement", "sendKeysToElement", "refresh", "unknownCommand"}) {
            assertTrue(command, DigyUtils.isDomChanging(command));
        }
        for (String command : new String[] {"screenshot", "findElement", "getTitle", "deleteAllCookies", "quit", "getCurrentUrl"}) {
            assertFalse(command, DigyUtils.isDomChanging(command));
        }
    }
}
