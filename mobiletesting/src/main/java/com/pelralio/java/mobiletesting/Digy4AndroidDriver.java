/*
 * Android driver that, besides the usual Appium behavior, writes each command and response to a
 * per-session log file. When DigyUtils asks for it, the driver also builds an MP4 from
 * screenshots. Every command goes through execute, which opens the encoder lazily. After each
 * DOM-changing command, execute adds the current screenshot, repeated once per elapsed second. log
 * appends entries to a file named by session id, and stopVideoRecording finishes the video. Errors
 * in logging and recording are swallowed, so they do not change a command's result.
 */
package com.pelralio.java.mobiletesting;

import com.pelralio.java.core.CustomVideoRecorder;
import com.pelralio.java.core.DigyUtils;
import com.google.gson.JsonPrimitive;

import io.appium.java_client.android.AndroidDriver;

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

public class Digy4AndroidDriver<T extends WebElement> extends AndroidDriver<T> implements CustomVideoRecorder {
  /**
   * Null until a command runs while captureVideoFromScreenshots is true. If opening the file fails
   * it stays null, and later commands try again.
   */
  private AWTSequenceEncoder encoder = null;
  /**
   * Time of the last encoded frame. It starts at construction, so the first frame covers the time
   * since the driver was built.
   */
  private long startTime = System.currentTimeMillis();

  public Digy4AndroidDriver(final URL url, final Capabilities capabilities) {
    super(url, capabilities);

  }

  @Override
  public void stopVideoRecording() {
    try {
      if (encoder != null) {
        // Finishing the encoder completes the MP4 file. With no encoder, nothing was recorded.
        encoder.finish();
      }
    } catch (Exception e) {
      // Do Nothing
    }
  }

  private void startVideoRecording() {
    try {
      final String videoFileName = getVideoFileName(getSessionId());
      SeekableByteChannel out = NIOUtils.writableFileChannel(videoFileName);
      // Rational.ONE gives one frame per second, which is why execute repeats frames by whole
      // seconds.
      encoder = new AWTSequenceEncoder(out, Rational.ONE);
    } catch (Exception e) {
      // Do Nothing
    }
  }

  @Override
  public Response execute(final String driverCommand, final Map<String, ?> parameters) {
    try {
      // If the session id is not yet set, building the file name throws and the catch swallows it.
      // A later command then retries.
      if (encoder == null && DigyUtils.captureVideoFromScreenshots()) {
        startVideoRecording();
      }
    } catch (Exception e) {
      // Do Nothing
    }
    // The screenshot is taken after the command runs, so the frame shows the command's effect.
    final Response response = super.execute(driverCommand, parameters);
    try {
      if (encoder != null && DigyUtils.isDomChanging(driverCommand)) {
        final long endTime = System.currentTimeMillis();
        // Repeats the last screen for the elapsed time. For 2.5 s since the previous frame,
        // 2500/1000 + 1 = 3, so the image is encoded 3 times at 1 fps.
        final long elapsedTime = ((endTime - startTime) / 1000) + 1;
        startTime = endTime;
        File screenshot = getScreenshotAs(OutputType.FILE);
        BufferedImage image = ImageIO.read(screenshot);
        encoder.encodeImage(image);
        for (int i = 1; i < elapsedTime; i++) {
          encoder.encodeImage(image);
        }
      }
    } catch (Exception e) {
      // Do Nothing
    }
    return response;
  }

  @Override
  protected void log(final SessionId sessionId, final String commandName, final Object toLog,
      final When when) {
    super.log(sessionId, commandName, toLog, when);
    try {
      // Each session gets its own file. ensurelogFileIsPresent starts it with "[", so the entries,
      // each ending in "},", form the body of a JSON array.
      final File file = ensurelogFileIsPresent(getDriverLogFileName(sessionId));
      final String logEntry = getLogEntry(commandName, toLog, when);
      if (logEntry == null) {
        return;
      }
      FileUtils.write(file, logEntry, "utf-8", true);
    } catch (Exception e) {
      // Do nothing
    }

  }

  /**
   * Returns null to drop an entry. Console-log collector traffic, extension installs, script
   * executions and screenshot commands are not written.
   */
  private String getLogEntry(final String commandName, final Object toLog, final When when) {
    String text = String.valueOf(toLog);

    if (text.contains("DigyConsoleLogCollector_logs")) {
      return null;
    }

    if (commandName.contains("installExtension")) {
      return null;
    }

    if (commandName.equals("executeScript") || commandName.equals("executeAsyncScript")) {
      return null;
    }

    if (commandName.contains("screenshot")) {
      return null;
    }

    if (commandName.equals("executeScript") || commandName.equals("executeAsyncScript")) {
      if (text.length() > 100 && Boolean.getBoolean("webdriver.remote.shorten_log_messages")) {
        text = text.substring(0, 100) + "...";
      }
    }

    if (commandName.equals("screenshot") || commandName.equals("elementScreenshot")) {
      if (toLog instanceof Response) {
        Response responseToLog = (Response) toLog;
        Response copyToLog = new Response(new SessionId(responseToLog.getSessionId()));
        copyToLog.setValue("*Screenshot response suppressed*");
        copyToLog.setStatus(responseToLog.getStatus());
        copyToLog.setState(responseToLog.getState());
        text = String.valueOf(copyToLog);
      }
    }

    // Escaped as the body of a JSON string, so quotes, backslashes and line breaks stay inside the
    // quoted data string.
    text = new JsonPrimitive(text).toString();
    // Strips the surrounding quotes that JsonPrimitive.toString adds.
    text = text.substring(1, text.length() - 1);
    final StringBuilder logBuilder = new StringBuilder();
    logBuilder.append(System.lineSeparator()).append("{").append(System.lineSeparator());
    logBuilder.append("\"timestamp\":").append(System.currentTimeMillis()).append(",")
        .append(System.lineSeparator());
    // Example: "findElement" is written as "FindElement".
    logBuilder.append("\"command\":\"").append(StringUtils.capitalize(commandName)).append("\"")
        .append(",").append(System.lineSeparator());
    // BEFORE, AFTER and EXCEPTION map to COMMAND, RESPONSE and EXCEPTION. Any other phase becomes
    // MESSAGE.
    switch (when) {
    case BEFORE:
      logBuilder.append("\"type\":").append("\"COMMAND\"").append(",")
          .append(System.lineSeparator());
      break;
    case AFTER:
      logBuilder.append("\"type\":").append("\"RESPONSE\"").append(",")
          .append(System.lineSeparator());
      break;
    case EXCEPTION:
      logBuilder.append("\"type\":").append("\"EXCEPTION\"").append(",")
          .append(System.lineSeparator());
      break;
    default:
      logBuilder.append("\"type\":").append("\"MESSAGE\"").append(",")
          .append(System.lineSeparator());
    }
    logBuilder.append("\"data\":\"").append(text).append("\"").append(System.lineSeparator());
    // Every entry ends with a comma, and nothing in this class writes a closing bracket.
    logBuilder.append("},");
    return logBuilder.toString();

  }

  private String getDriverLogFileName(final SessionId sessionId) {
    return "session_logs/" + sessionId.toString() + "_driver_log.txt";
  }

  private String getVideoFileName(final SessionId sessionId) {
    return "session_logs/" + sessionId.toString() + "_video.mp4";
  }

  private File ensurelogFileIsPresent(final String logFileName) throws IOException {
    File dir = new File("session_logs");
    dir.mkdirs();
    final File file = new File(logFileName);
    // createNewFile returns true only when it creates the file, so "[" is written once, at the
    // start of each driver log.
    if (file.createNewFile() && logFileName.contains("_driver_log.txt")) {
      FileUtils.write(file, "[", "utf-8", true);
    }
    return file;
  }

}
