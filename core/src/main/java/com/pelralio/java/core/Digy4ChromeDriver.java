/*
 * Extends ChromeDriver to record three per-session artifacts under session_logs: browser console
 * entries drained from a page-side collector, a driver command log written from the log hook, and
 * an mp4 built from screenshots. The execute override drives it: on a "get" command it starts the
 * encoder when video capture is enabled and drains console entries before navigating, and after
 * the command runs it encodes a screenshot when DigyUtils reports the command as DOM-changing. The
 * mp4 is only completed when stopVideoRecording is called. Logging and recording failures are
 * caught so commands still return their responses.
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
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.Augmentable;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.SessionId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Augmentable
public class Digy4ChromeDriver extends ChromeDriver implements CustomVideoRecorder {
    private static final Logger LOGGER = LoggerFactory.getLogger(Digy4ChromeDriver.class);
    /**
     * Stays null until the first "get" with video capture enabled, then is kept for the driver's
     * lifetime; stopVideoRecording does not reset it.
     */
    private AWTSequenceEncoder encoder = null;
    private static final String INSTALL_EXTENSION_COMMAND = "installExtension";

    public Digy4ChromeDriver(ChromeOptions options) {
        super(options);
    }

    @Override
    public void stopVideoRecording() {
        try {
            if (encoder != null) {
                // finish() completes the mp4 file. A failure is logged.
                encoder.finish();
            }
        } catch (Exception e) {
            LOGGER.error("Stopping video recording failed.", e);
        }
    }

    private void startVideoRecording() {
        try {
            String videoFileName = getVideoFileName(getSessionId());
            LOGGER.debug("Starting video recording: " + videoFileName);
            // The path is relative to the working directory, and session_logs must exist before
            // this call.
            SeekableByteChannel out = NIOUtils.writableFileChannel(videoFileName);

            // Creating an mp4 sequence encoder
            encoder = new AWTSequenceEncoder(out, Constants.DEFAULT_FRAMES_PER_SECOND);
        } catch (Exception e) {
            LOGGER.error("Starting video recording failed.", e);
        }
    }

    @Override
    protected Response execute(String driverCommand, Map<String, ?> parameters) {
        // JavaScript logging
        try {
            // Only navigation triggers console collection and encoder start; the name comparison
            // ignores case.
            if (driverCommand.equalsIgnoreCase("get")) {
                if (encoder == null && DigyUtils.captureVideoFromScreenshots()) {
                    startVideoRecording();
                }
                // executeScript goes back through execute with its own command name, so this block
                // does not recurse. The collector's entries belong to the page being left, since
                // this runs before the navigation; an absent collector yields an empty list.
                Object potentialLogs = executeScript("return window.DigyConsoleLogCollector_logs ? window.DigyConsoleLogCollector_logs.pump() : [];", new Object[]{});
                List<Log> logs = new ArrayList<>();
                // Each entry must be a map of strings; a failed cast skips the write and is
                // swallowed by the empty catch.
                for (Object object : (List<Object>)potentialLogs) {
                    logs.add(new Log((Map<String, String>)object));
                }
                File file = ensurelogFileIsPresent(getConsoleLogFileName(getSessionId()));
                // The final true appends, so entries from every navigation accumulate in one file
                // per session.
                FileUtils.write(file, getConsoleLogsString(logs), "utf-8", true);
            }
        } catch (Exception e) {
        }

        // This call sits outside both try blocks, so failures of the real command reach the
        // caller.
        Response response = super.execute(driverCommand, parameters);
        try {
            LOGGER.debug("Encoder is null ? " + (encoder == null));
            if (encoder != null) {
                LOGGER.debug("Checking if dom changing...");
                if (DigyUtils.isDomChanging(driverCommand)) {
                    LOGGER.debug("Dom is changing...");

                    File file = getScreenshotAs(OutputType.FILE);
                    LOGGER.debug("Screenshot captured... File name: " + file.getName());
                    LOGGER.debug("Screenshot captured... File size: " + Files.size(file.toPath()));
                    BufferedImage image = ImageIO.read(file);
                    FileUtils.deleteQuietly(file);
                    // H.264 with 4:2:0 chroma needs even dimensions, so an odd side is cut by one
                    // pixel, e.g. 1365x767 becomes 1364x766.
                    if ((image.getHeight() % 2 != 0) || (image.getWidth() % 2 != 0)) {
                        int newHeight = image.getHeight() % 2 == 0 ? image.getHeight() : image.getHeight() - 1;
                        int newWidth = image.getWidth() % 2 == 0 ? image.getWidth() : image.getWidth() - 1;

                        // Create new image with new dimensions.
                        BufferedImage newImage = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
                        Graphics2D graphics = newImage.createGraphics();
                        // Drawing at the new size scales the whole screenshot into it rather than
                        // cropping one row or column.
                        graphics.drawImage(image, 0, 0, newWidth, newHeight, null);
                        graphics.dispose();
                        image = newImage;
                    }
                    encoder.encodeImage(image);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Screenshot addition to video failed.", e);
        }

        return response;
    }


    /**
     * Keys missing from the map leave fields null, which print as "null" in the log line.
     */
    private class Log {
        private final String timestamp;
        private final String level;
        private final String message;

        public Log(Map<String, String> map) {
            this.timestamp = map.get("timestamp");
            this.level = map.get("level");
            this.message = map.get("message");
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

    private String getConsoleLogsString(List<Log> consoleLogs) {
        StringBuilder logs = new StringBuilder();
        for (Log log : consoleLogs) {
            // Each entry becomes one line as "timestamp:level:message".
            logs.append(log.getTimestamp()).append(":").append(log.getLevel()).append(":").append(log.getMessage()).append(System.lineSeparator());
        }
        return logs.toString();
    }

    @Override
    protected void log(SessionId sessionId, String commandName, Object toLog, When when) {
        super.log(sessionId, commandName, toLog, when);
        try {
            // The file is created before the entry is checked, so a null entry still leaves an
            // existing file.
            File file = ensurelogFileIsPresent(getDriverLogFileName(sessionId));
            String logEntry = LogUtils.getLogEntry(commandName, toLog, when);
            if (logEntry == null) {
                return;
            }
            FileUtils.write(file, logEntry, "utf-8", true);
        } catch (Exception e) {
        }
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
     * mkdirs is a no-op when the folder exists. createNewFile is true only on first creation, so
     * "[" is written once at the start of a new driver log file, while console files start empty.
     */
    private File ensurelogFileIsPresent(final String logFileName) throws IOException {
        File sessionLogsFolder = new File("session_logs");
        sessionLogsFolder.mkdirs();
        File file = new File(logFileName);
        if (file.createNewFile() && logFileName.contains("_driver_log.txt")) {
            FileUtils.write(file, "[", "utf-8", true);
        }
        return file;
    }

    /**
     * Sends a custom command through the execute override; it is not "get", so no console drain
     * happens, and a screenshot follows only if DigyUtils treats it as DOM-changing.
     */
    public String installExtension(Path path, boolean temporary) {
        return (String) execute(INSTALL_EXTENSION_COMMAND,
                ImmutableMap.of(
                        "path", path.toAbsolutePath().toString(),
                        "temporary", temporary))
                .getValue();
    }
}
