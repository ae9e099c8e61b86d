/*
 * Wraps an Appium iOS session so that commands also feed a per-session video and a JSON-style
 * driver log under session_logs. execute opens a one-frame-per-second MP4 encoder before a command
 * once DigyUtils asks for screenshot video. It then runs the command, and for commands DigyUtils
 * counts as changing the DOM it grabs a screenshot and encodes it repeatedly to cover the seconds
 * since the last frame. log appends each command, response or exception entry to the session's
 * driver log file. Recording and logging errors are swallowed so they never change a command's
 * outcome, and stopVideoRecording finishes the video.
 */
package com.pelralio.java.mobiletesting;

import com.pelralio.java.core.CustomVideoRecorder;
import com.pelralio.java.core.DigyUtils;
import com.google.gson.JsonPrimitive;

import io.appium.java_client.ios.IOSDriver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;

public class Digy4IOSDriver<T extends WebElement> extends IOSDriver<T> implements CustomVideoRecorder {

    /**
     * Created on the first command that needs it and used by all later commands of this driver;
     * stays null while recording is off or if opening the file failed.
     */
    private AWTSequenceEncoder encoder = null;
    /**
     * Time of the last encoded frame, first set when the driver object is built; the gap to it
     * decides how often the next frame is repeated.
     */
    private long startTime = System.currentTimeMillis();

    public Digy4IOSDriver(URL remoteAddress, Capabilities desiredCapabilities) {
        super(remoteAddress, desiredCapabilities);
    }

    @Override
    public void stopVideoRecording() {
        try {
            if (encoder != null) {
                // finish writes out the remaining MP4 data; a driver that never recorded has a
                // null encoder and skips this.
                encoder.finish();
            }
        } catch (Exception ignore) {
        }
    }

    private void startVideoRecording() {
        try {
            String videoFileName = getVideoFileName(getSessionId());
            SeekableByteChannel out = NIOUtils.writableFileChannel(videoFileName);
            // Rational.R(1, 1) gives one frame per second, which the repeat loop in execute relies
            // on for timing. If anything here fails, encoder stays null and the next command tries
            // again.
            encoder = new AWTSequenceEncoder(out, Rational.R(1, 1));
        } catch (Exception ignore) {
        }
    }

    @Override
    public Response execute(String driverCommand, Map<String, ?> parameters) {

        try {
            // Checked before each command until an encoder exists, so recording starts with the
            // first command after the option turns on.
            if (encoder == null && DigyUtils.captureVideoFromScreenshots()) {
                startVideoRecording();
            }
        } catch (Exception ignore) {
        }

        // The command runs outside the try blocks, so its own exceptions reach the caller while
        // recording errors do not.
        Response response = super.execute(driverCommand, parameters);

        try {
            if (encoder != null && DigyUtils.isDomChanging(driverCommand)) {
                long endTime = System.currentTimeMillis();
                // Whole seconds since the last frame, rounded down, plus one. For a 2500 ms gap
                // this is 2 + 1 = 3, so the image is written 3 times: once above and twice in the
                // loop.
                long elapsedTime = ((endTime - startTime) / 1000) + 1;
                startTime = endTime;
                // Taken after the command so the frame shows its effect.
                File screenshot = getScreenshotAs(OutputType.FILE);
                BufferedImage image = ImageIO.read(screenshot);
                encoder.encodeImage(image);
                // Repeat the frame once per elapsed second so the one-frame-per-second video keeps real-time pacing
                for (int i = 1; i < elapsedTime; i++) {
                    encoder.encodeImage(image);
                }
            }
        } catch (Exception ignore) {
        }

        return response;

    }

    @Override
    protected void log(SessionId sessionId, String commandName, Object toLog, When when) {

        super.log(sessionId, commandName, toLog, when);

        try {

            // All entries of one session go to a file named after its session id.
            File file = ensurelogFileIsPresent(getDriverLogFileName(sessionId));

            String logEntry = getLogEntry(commandName, toLog, when);
            // A null entry means the command is filtered out and nothing is written.
            if (logEntry == null) {
                return;
            }

            // Appended rather than overwritten, so entries build up in call order.
            FileUtils.write(file, logEntry, "utf-8", true);

        } catch (Exception ignored) {
        }

    }

    /**
     * Returns null for payloads containing the console log collector marker, installExtension
     * commands, script executions and commands whose name contains "screenshot". Otherwise it
     * builds one JSON object: a millisecond timestamp, the command name with its first letter
     * capitalized (findElement becomes FindElement), a type taken from when, and the payload text
     * as data.
     */
    private String getLogEntry(String commandName, Object toLog, When when) {

        String text = String.valueOf(toLog);

        if (text.contains("DigyConsoleLogCollector_logs")) {
            return null;
        }

        if (commandName.contains("installExtension")) {
            return null;
        }

        if (commandName.equals("executeScript") ||
                commandName.equals("executeAsyncScript")) {
            return null;
        }

        if (commandName.contains("screenshot")) {
            return null;
        }

        if ((commandName.equals("executeScript") ||
                commandName.equals("executeAsyncScript")) && text.length() > 100 &&
                Boolean.getBoolean("webdriver.remote.shorten_log_messages")) {
            text = (text.substring(0, 100) + "...");
        }

        // An elementScreenshot response is logged as a copy that keeps session, status and state
        // but replaces the image data with a marker.
        if ((commandName.equals("screenshot") ||
                commandName.equals("elementScreenshot")) && toLog instanceof Response) {
            Response responseToLog = (Response) toLog;
            Response copyToLog = new Response(new SessionId(responseToLog.getSessionId()));
            copyToLog.setValue("*Screenshot response suppressed*");
            copyToLog.setStatus(responseToLog.getStatus());
            copyToLog.setState(responseToLog.getState());
            text = String.valueOf(copyToLog);
        }

        // Escaped as the body of a JSON string, so quotes, backslashes and line breaks in the data
        // do not end or break the "data" string.
        text = new JsonPrimitive(text).toString();
        // Drops the quotes JsonPrimitive puts around the string, so a"b becomes a\"b and fits
        // between the quotes written for data below.
        text = text.substring(1, text.length() - 1);

        StringBuilder logBuilder = new StringBuilder();

        logBuilder.append(System.lineSeparator()).append("{").append(System.lineSeparator());
        logBuilder.append("\"timestamp\":").append(System.currentTimeMillis()).append(",").append(System.lineSeparator());
        logBuilder.append("\"command\":\"").append(StringUtils.capitalize(commandName)).append("\"").append(",").append(System.lineSeparator());
        // BEFORE, AFTER and EXCEPTION map to their own types; any other value is logged as
        // MESSAGE.
        switch (when) {
            case BEFORE:
                logBuilder.append("\"type\":").append("\"COMMAND\"").append(",").append(System.lineSeparator());
                break;
            case AFTER:
                logBuilder.append("\"type\":").append("\"RESPONSE\"").append(",").append(System.lineSeparator());
                break;
            case EXCEPTION:
                logBuilder.append("\"type\":").append("\"EXCEPTION\"").append(",").append(System.lineSeparator());
                break;
            default:
                logBuilder.append("\"type\":").append("\"MESSAGE\"").append(",").append(System.lineSeparator());
        }
        logBuilder.append("\"data\":\"").append(text).append("\"").append(System.lineSeparator());
        // Entries end with "}," and follow one another after the "[" written when the file was
        // created.
        logBuilder.append("},");

        return logBuilder.toString();

    }

    private String getDriverLogFileName(SessionId sessionId) {
        return "session_logs/" + sessionId.toString() + "_driver_log.txt";
    }

    private String getVideoFileName(SessionId sessionId) {
        return "session_logs/" + sessionId.toString() + "_video.mp4";
    }

    /**
     * Creates session_logs in the working directory if missing. createNewFile is true only for the
     * call that creates the file, so the opening bracket is written once per file.
     */
    private File ensurelogFileIsPresent(String logFileName) throws IOException {
        File dir = new File("session_logs");
        dir.mkdirs();
        File file = new File(logFileName);
        if (file.createNewFile()) {
            // A new driver log starts as a JSON array of entries
            if (logFileName.contains("_driver_log.txt")) {
                FileUtils.write(file, "[", "utf-8", true);
            }
        }
        return file;
    }

}
