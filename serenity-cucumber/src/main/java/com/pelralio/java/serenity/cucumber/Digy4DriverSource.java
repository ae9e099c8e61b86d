/*
 * Supplies Serenity with WebDriver instances built from the resolved hub URL and browser settings,
 * so each driver is created through the shared initializer rather than by Serenity itself.
 */
package com.pelralio.java.serenity.cucumber;

import com.pelralio.java.core.DigyUtils;
import com.pelralio.java.core.WebDriverInitialize;

import java.net.MalformedURLException;

import net.thucydides.core.webdriver.DriverSource;

import org.openqa.selenium.WebDriver;

public class Digy4DriverSource implements DriverSource {

	public WebDriver newDriver() {
		try {
			// The interface method declares no checked exception, so a malformed hub URL is
			// rethrown unchecked with its message.
			return WebDriverInitialize.intializeWebDriver(hubUrl(), browser());
		} catch (MalformedURLException e) {
			throw new RuntimeException("Driver instantiation failed: " + e.getMessage());
		}
	}

	public boolean takesScreenshots() {
		return true;
	}

	private static String hubUrl() {
		return DigyUtils.resolveAttribute("pelralio.hubUrl");
	}

	private static String browser() {
		return DigyUtils.resolveAttribute("pelralio.browser");
	}

}
