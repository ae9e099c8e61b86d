/*
 * Static factories that open a remote Appium session at a hub URL and return it as
 * Digy4AndroidDriver or Digy4IOSDriver under the base driver type; each platform takes either a
 * browser name, turned into capabilities by CapabilityFactory, or ready capabilities.
 */
package com.pelralio.java.mobiletesting;

import com.pelralio.java.core.CapabilityFactory;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.AndroidElement;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.ios.IOSElement;

import java.net.MalformedURLException;
import java.net.URL;

import org.openqa.selenium.Capabilities;

/**
 * Factories that hand back the Pelralio driver subclasses behind the plain Appium driver types.
 */
public class WebDriverInitialize {

    /**
     * A malformed hub string fails in new URL with MalformedURLException before any capabilities
     * are built or a session is opened.
     */
    public static AndroidDriver<AndroidElement> intializeAndroidDriver (String hubUrl, String browser) throws MalformedURLException {

        return new Digy4AndroidDriver<>(new URL(hubUrl), new CapabilityFactory().getCapabilities(browser));
    }

    public static AndroidDriver<AndroidElement> intializeAndroidDriver (String hubUrl, Capabilities cap) throws MalformedURLException {

        return new Digy4AndroidDriver<>(new URL(hubUrl), cap);
    }

    public static IOSDriver<IOSElement> intializeIOSDriver (String hubUrl, String browser) throws MalformedURLException {

        return new Digy4IOSDriver<>(new URL(hubUrl), new CapabilityFactory().getCapabilities(browser));
    }

    public static IOSDriver<IOSElement> intializeIOSDriver (String hubUrl, Capabilities cap) throws MalformedURLException {

        return new Digy4IOSDriver<>(new URL(hubUrl), cap);
    }
}
