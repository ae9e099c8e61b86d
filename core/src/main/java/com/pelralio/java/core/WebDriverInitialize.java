/*
 * Builds the WebDriver for a test run. It returns a local Chrome, Firefox or Edge driver when
 * pelralio.localBrowser names one, and otherwise a remote driver against the hub with capabilities
 * from CapabilityFactory. Class initialization enables ALL-level browser, driver and performance
 * logging in LOGGING_PREFS and exports the DigyConsoleLogCollector.xpi resource.
 * installExtensionForFirefox later installs a file of that name on drivers that support
 * extensions.
 */
package com.pelralio.java.core;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.firefox.HasExtensions;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.LocalFileDetector;
import org.openqa.selenium.remote.RemoteWebDriver;

public class WebDriverInitialize {

	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(WebDriverInitialize.class);
	private static LoggingPreferences LOGGING_PREFS = new LoggingPreferences();
	static {
		LOGGING_PREFS.enable(LogType.BROWSER, Level.ALL);
		LOGGING_PREFS.enable(LogType.DRIVER, Level.ALL);
		LOGGING_PREFS.enable(LogType.PERFORMANCE, Level.ALL);
		try {
			// Runs once at class load, before any driver is built. A failure is logged at info
			// level, and class loading continues.
			DigyUtils.exportResource("DigyConsoleLogCollector.xpi");
		} catch (Exception e) {
			LOGGER.info("DigyConsoleLogCollector Extension could not be located.", e);
		}
	}
	
	/**
	 * If pelralio.localBrowser is chrome, firefox or MicrosoftEdge, in any case, a local driver is
	 * built. Otherwise a remote driver is built from hubUrl with browserCap capabilities. The
	 * attribute must resolve to non-null, since it is dereferenced directly.
	 */
	public static WebDriver intializeWebDriver(String hubUrl, String browserCap) throws MalformedURLException {
		String localBrowser = DigyUtils.resolveAttribute("pelralio.localBrowser");
		if(localBrowser.equalsIgnoreCase("chrome")) {
			ChromeOptions options = new ChromeOptions()
					.merge(new CapabilityFactory().getCapabilities(localBrowser));
			return new Digy4ChromeDriver(options);
		}
		if(localBrowser.equalsIgnoreCase("firefox")) {
			FirefoxOptions options = new FirefoxOptions()
					.merge(new CapabilityFactory().getCapabilities(localBrowser));
			return installExtensionForFirefox(new Digy4FirefoxDriver(options));
		}
		if(localBrowser.equalsIgnoreCase("MicrosoftEdge")) {
			EdgeOptions options = new EdgeOptions()
					.merge(new CapabilityFactory().getCapabilities(localBrowser));
			return new Digy4EdgeDriver(options);
		}
		
		// The saucelabs capability name builds its remote driver outside the try below, so its
		// failures propagate without being logged here.
		if(browserCap.equalsIgnoreCase("saucelabs")) {
			return installExtensionForFirefox(new Digy4RemoteWebDriver(
					(new URL(hubUrl)), (new CapabilityFactory().getCapabilities(browserCap))));
		}
		
		try {
			WebDriver webdriver = new Digy4RemoteWebDriver(
					new URL(hubUrl),
					(new CapabilityFactory().getCapabilities(browserCap)));
			return installExtensionForFirefox(webdriver);

		} catch(Exception e) {
			LOGGER.error("Webdriver initialization failed.", e);
			e.printStackTrace();
			// Rethrown to the caller after logging. Java's precise rethrow lets this catch of
			// Exception fit the throws MalformedURLException clause, because only that exception
			// or unchecked ones can arise in the try.
			throw e;
		}
	}
	
	/**
	 * Augments remote non-Chrome drivers and installs the xpi extension where supported, unless
	 * the Selenium version string starts with "3". Selenium 3, remote Chrome sessions and drivers
	 * that are not RemoteWebDriver instances come back unchanged. If augmentation or installation
	 * throws, the original unaugmented driver is returned.
	 */
	private static WebDriver installExtensionForFirefox(WebDriver driver) {
		if(DigyUtils.seleniumVersion().startsWith("3")) {
			return driver;
		}
		if(driver instanceof RemoteWebDriver) {
			if(((RemoteWebDriver)driver).getCapabilities().getBrowserName().equalsIgnoreCase("chrome")) {
				return driver;
			}
			// LocalFileDetector makes file paths typed into inputs upload from this machine to the
			// remote node. Drivers that reject it are left as they are.
			try {
				((RemoteWebDriver) driver).setFileDetector(new LocalFileDetector());
			} catch (WebDriverException ignored) { }
			try {
				// Drivers that support extensions get the console log collector installed.
				WebDriver augmentedDriver = new Augmenter().augment(driver);
				if(augmentedDriver instanceof HasExtensions) {
					// A relative path, resolved against the working directory, with the same name
					// the static block exports.
					Path path = Paths.get("DigyConsoleLogCollector.xpi");
					((HasExtensions) augmentedDriver).installExtension(path);
				}
				return augmentedDriver;
			} catch(Exception e) {
				LOGGER.error("DigyConsoleLogCollector Extension could not be installed: "+e.getMessage(), e);
			}
		}
		
		return driver;
	}
}
