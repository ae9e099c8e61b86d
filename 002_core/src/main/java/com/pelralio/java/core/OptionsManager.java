package com.pelralio.java.core;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;

/**
 * The browser options that CapabilityFactory starts from for local browsers and for the browser
 * chosen on SauceLabs and pCloudy.
 */
public class OptionsManager {

    public static ChromeOptions getChromeOptions() {
        return new ChromeOptions();
    }

    public static FirefoxOptions getFirefoxOptions() {
        return new FirefoxOptions();
    }

    public static EdgeOptions getEdgeOptions() {
        return new EdgeOptions();
    }
}
