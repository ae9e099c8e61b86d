/*
 * Extends the remote driver so that every session records, under session_logs, its driver log, its
 * browser console output and, when capture is enabled, a video made from screenshots. execute
 * carries the flow. Before a "get" it may start the encoder and then appends the page's collected
 * console rows. After any command DigyUtils marks as DOM-changing, it encodes a screenshot as the
 * next frame. log copies each command entry to the driver file. The encoder field ties start,
 * frames and stopVideoRecording together, and only finish completes the MP4.
 */
package com.pelralio.java.core;

import com.pelralio.java.core.log.LogUtils;
import com.google.common.collect.ImmutableMap;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.openqa.selenium.Capabilities;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.Augmentable;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Augmentable
public class Digy4RemoteWebDriver extends RemoteWebDriver implements CustomVideoRecorder {
    private static final Logger LOGGER = LoggerFactory.getLogger(Digy4RemoteWebDriver.class);

    /**
     * Null until a recording starts. It decides both whether a "get" starts recording and whether
     * commands add frames.
     */
    private AWTSequenceEncoder encoder = null;
    /**
     * Used as the command name in installExtension, which also passes through the frame check in
     * execute.
     */
    private static final String INSTALL_EXTENSION_COMMAND = "installExtension";

    public Digy4RemoteWebDriver() {
        super();
    }

    /**
     * Connects to the server at url and starts a session with the given capabilities.
     */
    public Digy4RemoteWebDriver(URL url, Capabilities capabilities) {
        super(url, capabilities);
    }

    /**
     * Completes the MP4. It does nothing without a started recording, and errors are logged.
     */
    @Override
    public void stopVideoRecording() {
        try {
            if (encoder != null) {
                encoder.finish();
            }
        } catch (Exception e) {
            LOGGER.error("Stopping video recording failed.", e);
        }
    }

    /**
     * A failure is logged and leaves encoder null, so the next "get" retries.
     */
    private void startVideoRecording() {
        try {
            String videoFileName = getVideoFileName(getSessionId());
            SeekableByteChannel out = NIOUtils.writableFileChannel(videoFileName);
            encoder = new AWTSequenceEncoder(out, Constants.DEFAULT_FRAMES_PER_SECOND);
        } catch (Exception e) {
            LOGGER.error("Starting video recording failed.", e);
        }
    }

    @Override
    protected Response execute(String driverCommand, Map<String, ?> parameters) {
        try {
            // The console is pulled only before navigation, so rows come from the page being left.
            // Failures here are ignored so the command still runs.
            if (driverCommand.equalsIgnoreCase("get")) {
                if (encoder == null && DigyUtils.captureVideoFromScreenshots()) {
                    startVideoRecording();
                }
                // Yields [] without a collector. executeScript re-enters execute as a script
                // command, which this branch does not match.
                List<Map> rows = (List<Map>) executeScript("return window.DigyConsoleLogCollector_logs ? window.DigyConsoleLogCollector_logs.pump() : [];");
                List<Log> logs = new ArrayList<>();
                for (Map map : rows) {
                    logs.add(new Log(map));
                }
                // Appends each navigation's rows to one per-session file, creating the folder and
                // file first.
                File file = ensurelogFileIsPresent(getConsoleLogFileName(getSessionId()));
                FileUtils.write(file, getConsoleLogsString(logs), "utf-8", true);
            }
        } catch (Exception ignore) { }

        // The real command runs regardless of the block above, and its response is returned
        // whatever happens to frame capture.
        Response response = super.execute(driverCommand, parameters);
        try {
            if (encoder != null && DigyUtils.isDomChanging(driverCommand)) {
                // Taken after the command. H.264 needs even width and height, so an odd dimension
                // loses its last pixel row or column.
                File screenshot = getScreenshotAs(OutputType.FILE);
                BufferedImage image = ImageIO.read(screenshot);
                FileUtils.deleteQuietly(screenshot);
                // & ~1 clears the lowest bit, so 1365 becomes 1364 and 768 stays 768. getSubimage
                // shares the source pixels, so this crops without copying or scaling.
                encoder.encodeImage(image.getSubimage(0, 0, image.getWidth() & ~1, image.getHeight() & ~1));
            }
        } catch (Exception ignore) { }

        // Frame errors were dropped silently above, so the caller always gets the command's
        // response.
        return response;
    }

    /**
     * One console row. Missing keys give null fields, written as "null".
     */
    private class Log {
        private final String timestamp;
        private final String level;
        private final String message;

        public Log(Map<String, String> map) {
            this.timestamp = map.get("timestamp");
            this.level = map.get("level");
            this.message =  map.get("message");
        }

        public String getMessage() {
            return message;
        }

        public String getLevel() {
            return level;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Produces one timestamp:level:message line per entry with the platform line separator. An
     * empty list yields an empty string.
     */
    private String getConsoleLogsString(List<Log> consoleLogs) {
        final StringBuilder logs = new StringBuilder();
        for (Log consoleLog : consoleLogs) {
            logs.append(consoleLog.getTimestamp()).append(":").append(consoleLog.getLevel()).append(":").append(consoleLog.getMessage()).append(System.lineSeparator());
        }
        return logs.toString();
    }

    @Override
    protected void log(SessionId sessionId, String commandName, Object toLog, When when) {
        super.log(sessionId, commandName, toLog, when);
        try {
            File file = ensurelogFileIsPresent(getDriverLogFileName(sessionId));
            String logEntry = LogUtils.getLogEntry(commandName, toLog, when);
            if (logEntry == null) {
                return;
            }
            FileUtils.write(file, logEntry, "utf-8", true);
        } catch (Exception ignore) { }
    }

    private String getConsoleLogFileName(SessionId sessionId) {
        return "session_logs/" + sessionId.toString() + "_console_log.txt";
    }

    private String getDriverLogFileName(SessionId sessionId) {
        return "session_logs/" + sessionId.toString() + "_driver_log.txt";
    }

    private String getVideoFileName(SessionId sessionId) {
        return "session_logs/" + sessionId.toString() + "_video.mp4";
    }

    /**
     * Creates session_logs and the file if they are missing. Only a new driver log is started with
     * "[".
     */
    private File ensurelogFileIsPresent(String logFileName) throws IOException {
        File dir = new File("session_logs");
        dir.mkdirs();
        File file = new File(logFileName);
        if (file.createNewFile()) {
            if (logFileName.contains(("_driver_log.txt"))) {
                FileUtils.write(file, "[", "utf-8", true);
            }
        }
        return file;
    }

    /**
     * Sends installExtension with the absolute path and the temporary flag, and returns the
     * response value cast to String.
     */
    public String installExtension(Path path, boolean temporary) {
        return (String) execute(INSTALL_EXTENSION_COMMAND, ImmutableMap.of("path",
                path.toAbsolutePath().toString(), "temporary", temporary)).getValue();
    }
}
