/*
 * Extends the local Edge driver so that each session leaves files under session_logs: a driver
 * log, a browser console log and, when enabled, an MP4 built from screenshots. Every command
 * passes through execute. On a "get" it first starts the encoder if needed and drains the page's
 * console collector into the console file. It then runs the real command and, if recording is on
 * and the command changes the DOM, adds a screenshot as a frame. The log override appends each
 * command entry to the driver file. The encoder field is the shared state: it stays null until the
 * first "get" with capture enabled, and stopVideoRecording must be called to complete the MP4.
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
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.remote.Augmentable;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Augmentable
public class Digy4EdgeDriver extends EdgeDriver implements CustomVideoRecorder {

    private static final Logger LOGGER = LoggerFactory.getLogger(Digy4EdgeDriver.class);

    /**
     * Null until startVideoRecording succeeds. execute reads it twice: before the command, to
     * decide whether to start recording, and after it, to decide whether to add a frame.
     */
    private AWTSequenceEncoder encoder = null;
    /**
     * Passed to execute as the command name, so it goes through the same frame check as any other
     * command.
     */
    private static final String INSTALL_EXTENSION_COMMAND = "installExtension";

    public Digy4EdgeDriver(EdgeOptions options) {
        super(options);
    }

    /**
     * Completes the MP4 file. Does nothing if recording never started, and any error from the
     * encoder is logged.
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
     * Opens session_logs/<session>_video.mp4 for writing and wraps it in an encoder at the default
     * frame rate. A failure is only logged and leaves encoder null, so the next "get" tries again.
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
     * Adds console capture before navigation and frame capture after DOM-changing commands around
     * the normal command dispatch.
     */
    @Override
    protected Response execute(String driverCommand, Map<String, ?> parameters) {
        try {
            // Only navigation pulls console logs. This runs before super.execute, so the entries
            // belong to the page being left. Any exception here is ignored so that the navigation
            // itself still runs.
            if (driverCommand.equalsIgnoreCase("get")) {
                if (encoder == null && DigyUtils.captureVideoFromScreenshots()) {
                    startVideoRecording();
                }
                // The script returns an empty list when the page has no collector. Otherwise
                // pump() returns rows that Log reads by the keys timestamp, level and message.
                // executeScript goes back through execute, but as a script command, so it does not
                // re-enter this branch.
                List<Map> rows = (List<Map>) executeScript("return window.DigyConsoleLogCollector_logs ? window.DigyConsoleLogCollector_logs.pump() : [];");
                List<Log> logs = new ArrayList<>();
                for (Map map : rows) {
                    logs.add(new Log(map));
                }
                // Appends to the per-session file, creating the directory and file first, so
                // entries from every navigation accumulate in one file.
                File file = ensurelogFileIsPresent(getConsoleLogFileName(getSessionId()));
                FileUtils.write(file, getConsoleLogsString(logs), "utf-8", true);
            }
        } catch (Exception ignore) { }

        // The real command runs whatever happened above, and its response is returned unchanged
        // even if frame capture fails below.
        Response response = super.execute(driverCommand, parameters);
        try {
            LOGGER.debug("Encoder is null ? " + (encoder == null));
            if (encoder != null) {
                LOGGER.debug("Checking if dom changing...");
                // Frames are added only after commands DigyUtils reports as DOM-changing. Frames
                // are therefore spaced by commands, not by wall-clock time.
                if (DigyUtils.isDomChanging(driverCommand)) {
                    LOGGER.debug("Dom is changing...");


                    // The screenshot goes to a temporary file, which is read into memory and
                    // deleted right after decoding.
                    File screenshot = getScreenshotAs(OutputType.FILE);
                    LOGGER.debug("Screenshot captured... File name: " + screenshot.getName());
                    LOGGER.debug("Screenshot captured... File size: " + Files.size(screenshot.toPath()));
                    BufferedImage image = ImageIO.read(screenshot);
                    FileUtils.deleteQuietly(screenshot);
                    // Odd sizes are reduced to even ones, as the H.264 encoder needs. For example,
                    // 1365x767 becomes 1364x766. drawImage scales the whole screenshot into the
                    // smaller canvas, so the picture is squeezed by one pixel rather than cropped.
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
            // Capture errors are logged, not thrown, so a failed screenshot never fails the
            // command.
            LOGGER.error("Screenshot addition to video failed.", e);
        }
        return response;
    }

    /**
     * One console row. Values are taken as given, so a missing key gives null and is written as
     * "null".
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
     * Writes one "timestamp:level:message" line per entry, each ended by the platform line
     * separator. An empty list gives an empty string, so the append writes nothing.
     */
    private String getConsoleLogsString(List<Log> consoleLogs) {
        final StringBuilder logs = new StringBuilder();
        for (Log consoleLog : consoleLogs) {
            logs.append(consoleLog.getTimestamp()).append(":").append(consoleLog.getLevel()).append(":").append(consoleLog.getMessage()).append(System.lineSeparator());
        }
        return logs.toString();
    }

    /**
     * Runs the normal command logging first, then appends this command's entry to the per-session
     * driver log. A null entry from LogUtils writes nothing, and any error is swallowed so that
     * logging never breaks a command.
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
     * Creates session_logs and the file if they are absent. Only a newly created driver log gets a
     * leading "[", so LogUtils entries follow an opening bracket. Console logs start empty.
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
     * Sends installExtension with the absolute path and the temporary flag, and casts the response
     * value to String.
     */
    public String installExtension(Path path, boolean temporary) {
        return (String) execute(INSTALL_EXTENSION_COMMAND, ImmutableMap.of("path",
                path.toAbsolutePath().toString(), "temporary", temporary)).getValue();
    }
}
