/*
 * Wraps the local Firefox driver so that every session writes, under session_logs, a command log,
 * the page console output and optionally a screenshot video. Control runs through execute. A "get"
 * lazily opens the encoder when screenshot capture is enabled and appends the console rows
 * gathered by the page script. Then the real command runs, and a DOM-changing command adds one
 * frame. log mirrors each driver log entry into a file. The encoder field links these steps. It is
 * set on the first "get" with capture on, and the MP4 stays incomplete until stopVideoRecording
 * calls finish.
 */
package com.pelralio.java.core;

import com.pelralio.java.core.log.LogUtils;
import com.google.common.collect.ImmutableMap;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.remote.Augmentable;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Augmentable
public class Digy4FirefoxDriver extends FirefoxDriver implements CustomVideoRecorder {

    private static final Logger LOGGER = LoggerFactory.getLogger(Digy4FirefoxDriver.class);

    /**
     * Stays null until recording starts. Its non-null state both prevents a second start and
     * enables frame capture.
     */
    private AWTSequenceEncoder encoder = null;
    /**
     * Sent through execute as a command name, so it is also subject to the DOM-change frame check.
     */
    private static final String INSTALL_EXTENSION_COMMAND = "installExtension";

    public Digy4FirefoxDriver(FirefoxOptions options) {
        super(options);
    }

    /**
     * Completes the MP4 file. This is a no-op when recording never started, and encoder errors are
     * logged.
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
     * Builds the encoder on a writable channel to session_logs/<session>_video.mp4 at the default
     * frames per second. If that throws, the error is logged and encoder remains null, so a later
     * "get" retries.
     */
    private void startVideoRecording() {
        try {
            String videoFileName = getVideoFileName(getSessionId());
            LOGGER.debug("Starting video recording: " + videoFileName);
            SeekableByteChannel out = NIOUtils.writableFileChannel(videoFileName);
            encoder = new AWTSequenceEncoder(out, Constants.DEFAULT_FRAMES_PER_SECOND);
        } catch (Exception e) {
            LOGGER.error("Starting video recording failed.", e);
        }
    }

    /**
     * Adds logging and recording around the normal command dispatch.
     */
    @Override
    protected Response execute(String driverCommand, Map<String, ?> parameters) {
        try {
            // The console is drained only on "get" and before navigating, so rows come from the
            // outgoing page. Errors in this block are ignored so that the navigation is never
            // blocked.
            if (driverCommand.equalsIgnoreCase("get")) {
                if (encoder == null && DigyUtils.captureVideoFromScreenshots()) {
                    startVideoRecording();
                }
                // Returns [] when the collector is missing. executeScript itself passes through
                // execute as a non-"get" command, so this block is not entered again.
                List<Map> rows = (List<Map>) executeScript("return window.DigyConsoleLogCollector_logs ? window.DigyConsoleLogCollector_logs.pump() : [];");
                List<Log> logs = new ArrayList<>();
                for (Map map : rows) {
                    logs.add(new Log(map));
                }
                // Appends to the same per-session console file on each navigation, creating the
                // folder and file when missing.
                File file = ensurelogFileIsPresent(getConsoleLogFileName(getSessionId()));
                FileUtils.write(file, getConsoleLogsString(logs), "utf-8", true);
            }
        } catch (Exception ignore) { }

        // The real command always runs, and its response is returned even if adding a frame fails.
        Response response = super.execute(driverCommand, parameters);
        try {
            LOGGER.debug("Encoder is null ? " + (encoder == null));
            if (encoder != null) {
                LOGGER.debug("Checking if dom changing...");
                // Only DOM-changing commands produce a frame, so the video advances one frame per
                // such command instead of by elapsed time.
                if (DigyUtils.isDomChanging(driverCommand)) {
                    LOGGER.debug("Dom is changing...");


                    // Stored as a temporary file, decoded into an image and deleted at once.
                    File screenshot = getScreenshotAs(OutputType.FILE);
                    LOGGER.debug("Screenshot captured... File name: " + screenshot.getName());
                    LOGGER.debug("Screenshot captured... File size: " + Files.size(screenshot.toPath()));
                    BufferedImage image = ImageIO.read(screenshot);
                    FileUtils.deleteQuietly(screenshot);
                    // The H.264 encoder needs even dimensions, so an odd side loses one pixel. For
                    // example, 801x601 becomes 800x600. The image is redrawn scaled into the new
                    // size rather than cut.
                    if (image.getHeight() % 2 != 0 || image.getWidth() % 2 != 0) {
                        int targetHeight = image.getHeight() % 2 == 0 ? image.getHeight() : image.getHeight() - 1;
                        int targetWidth = image.getWidth() % 2 == 0 ? image.getWidth() : image.getWidth() - 1;
                        BufferedImage resizedImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
                        Graphics2D graphics2D = resizedImage.createGraphics();
                        graphics2D.drawImage(image, 0, 0, targetWidth, targetHeight, null);
                        graphics2D.dispose();
                        image = resizedImage;
                    }
                    encoder.encodeImage(image);
                }
            }
        } catch (Exception e) {
            // Logged and swallowed, so screenshot or encoding problems do not reach the caller.
            LOGGER.error("Screenshot addition to video failed.", e);
        }
        return response;
    }

    /**
     * Holds one console row from the page script. Absent keys become null and appear as "null" in
     * the file.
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
     * Produces one line per entry as timestamp:level:message, ended with the platform line
     * separator. No entries give an empty string.
     */
    private String getConsoleLogsString(List<Log> consoleLogs) {
        final StringBuilder logs = new StringBuilder();
        for (Log consoleLog : consoleLogs) {
            logs.append(consoleLog.getTimestamp()).append(":").append(consoleLog.getLevel()).append(":").append(consoleLog.getMessage()).append(System.lineSeparator());
        }
        return logs.toString();
    }

    /**
     * After the normal logging, appends the entry from LogUtils to the session's driver log. A
     * null entry is skipped, and all errors are ignored so that commands keep running.
     */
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
     * Makes session_logs and the file when they do not exist. A fresh driver log starts with "["
     * before the first entry, while a fresh console log starts empty.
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
     * Issues installExtension with the absolute path and the temporary flag, returning the
     * response value as a String.
     */
    public String installExtension(Path path, boolean temporary) {
        return (String) execute(INSTALL_EXTENSION_COMMAND, ImmutableMap.of("path",
                path.toAbsolutePath().toString(), "temporary", temporary)).getValue();
    }
}
