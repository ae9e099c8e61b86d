package com.pelralio.java.core;

import java.util.logging.Level;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;

/**
 * The browser options that CapabilityFactory starts from for local browsers and for the browser
 * chosen on SauceLabs and pCloudy.
 */
public class OptionsManager {

    /**
     * ChromeDriver reads the logging preferences, which the console and network log uploads need,
     * only under its own prefix.
     */
    public static ChromeOptions getChromeOptions() {
        LoggingPreferences loggingPreferences = new LoggingPreferences();
        loggingPreferences.enable(LogType.BROWSER, Level.ALL);
        loggingPreferences.enable(LogType.PERFORMANCE, Level.ALL);
        ChromeOptions options = new ChromeOptions();
        options.setCapability("goog:loggingPrefs", loggingPreferences);
        return options;
    }

    public static FirefoxOptions getFirefoxOptions() {
        return new FirefoxOptions();
    }

    public static EdgeOptions getEdgeOptions() {
        return new EdgeOptions();
    }
}
