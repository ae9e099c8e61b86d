/*
 * Turns a WebDriver command or response into one JSON-style log record, or returns null when the
 * entry is to be skipped. Skips are checked first: text carrying the collector marker, command
 * names containing installExtension, getLog or screenshot (case-sensitive), the two script
 * commands, and GetPageSource in any case. The remaining text is escaped and placed in the data
 * field, after a timestamp, the capitalised command name and a type taken from when. Each record
 * ends with "}," rather than "}".
 */
package com.pelralio.java.core.log;

import com.google.gson.JsonPrimitive;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;

public abstract class LogUtils {
    public static String getLogEntry(String commandName, Object toLog, RemoteWebDriver.When when) {
        // String.valueOf turns a null toLog into the text "null" rather than throwing.
        String text = String.valueOf(toLog);
        if (text.contains("DigyConsoleLogCollector_logs")) {
            return null;
        }

        if (commandName.contains("installExtension")) {
            // This is way too long to print out normally.
            return null;
        }

        if (commandName.contains("getLog")) {
            // This is way too long to print out normally.
            return null;
        }

        if (commandName.contains("screenshot")) {
            // This is way too long to print out normally.
            return null;
        }

        if (commandName.equals("executeScript") || commandName.equals("executeAsyncScript")) {
            // Too long to print out
            return null;
        }

        if (commandName.equalsIgnoreCase("GetPageSource")) {
            return null;
        }

        if (commandName.equals("executeScript") || commandName.equals("executeAsyncScript")) {
            // Too long to print out
            if (text.length() > 100 && Boolean.getBoolean("webdriver.remote.shorten_log_messages")) {
                text = text.substring(0, 100) + "...";
            }
        }

        // A Response for elementScreenshot is replaced by a copy keeping only its session id,
        // status and state, with the value swapped for a placeholder, so no image data is logged.
        if (commandName.equals("screenshot") || commandName.equals("elementScreenshot")) {
            // Too long to print out
            if (toLog instanceof Response) {
                Response responseToLog = (Response) toLog;
                Response copyToLog = new Response(new SessionId(responseToLog.getSessionId()));
                copyToLog.setValue("*Screenshot response suppressed*");
                copyToLog.setStatus(responseToLog.getStatus());
                copyToLog.setState(responseToLog.getState());
                text = String.valueOf(copyToLog);
            }
        }

        // Escaped as the body of a JSON string, so quotes, backslashes and line breaks can sit
        // inside the quoted data field.
        text = new JsonPrimitive(text).toString();
        // Drops the surrounding quotes that JsonPrimitive adds: the text a"b becomes "a\"b" and
        // then a\"b.
        text = text.substring(1, text.length() - 1);

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append(System.lineSeparator()).append("{").append(System.lineSeparator());
        logBuilder.append("\"timestamp\":")
                .append(System.currentTimeMillis())
                .append(",")
                .append(System.lineSeparator());

        // capitalize only uppercases the first letter, so findElement is logged as FindElement.
        logBuilder.append("\"command\":\"")
                .append(StringUtils.capitalize(commandName))
                .append("\"")
                .append(",")
                .append(System.lineSeparator());

        switch (when) {
            case BEFORE:
                logBuilder.append("\"type\":")
                        .append("\"COMMAND\"")
                        .append(",")
                        .append(System.lineSeparator());
                break;
            case AFTER:
                logBuilder.append("\"type\":")
                        .append("\"RESPONSE\"")
                        .append(",")
                        .append(System.lineSeparator());
                break;
            case EXCEPTION:
                logBuilder.append("\"type\":")
                        .append("\"EXCEPTION\"")
                        .append(",")
                        .append(System.lineSeparator());
                break;
            // Any When value other than the three named ones is logged as type MESSAGE.
            default:
                logBuilder.append("\"type\":")
                        .append("\"MESSAGE\"")
                        .append(",")
                        .append(System.lineSeparator());
                break;
        }

        logBuilder.append("\"data\":\"")
                .append(text)
                .append("\"")
                .append(System.lineSeparator());

        // No line break follows the comma; each record instead starts with its own line separator.
        logBuilder.append("},");

        return logBuilder.toString();
    }
}
