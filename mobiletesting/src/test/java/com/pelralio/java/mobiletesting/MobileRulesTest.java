/*
 * Checks two rules of the platform supports directly, without a full test run. sessionIdOf calls
 * each support's private resolveSessionId by reflection. The Cucumber supports' static
 * getWebDriver is called with a browser of the other platform and must refuse it.
 */
package com.pelralio.java.mobiletesting;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import com.pelralio.java.mobiletesting.cucumber.android.Digy4AndroidAppCucumberSupport;
import com.pelralio.java.mobiletesting.cucumber.ios.Digy4IOSAppCucumberSupport;
import com.pelralio.java.stubs.TestServices;

import io.appium.java_client.android.AndroidDriver;

import java.lang.reflect.Method;
import java.net.URL;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class MobileRulesTest {

    @AfterMethod
    public void clearSettings() {
        System.clearProperty("pelralio.saucelabs.android.mode");
    }

    private static String sessionIdOf(Object support, WebDriver driver) throws Exception {
        // getDeclaredMethod only sees methods declared on the support's own class, so each of the
        // four classes must declare resolveSessionId itself. setAccessible allows the private
        // method to be invoked.
        Method method = support.getClass().getDeclaredMethod("resolveSessionId", WebDriver.class);
        method.setAccessible(true);
        return (String) method.invoke(support, driver);
    }

    @Test
    public void aSauceLabsRealDeviceIsKnownByItsJobUuid() throws Exception {
        DesiredCapabilities capabilities = new DesiredCapabilities();
        capabilities.setCapability("platformName", "Android");
        capabilities.setCapability("jobUuid", "job-42");
        // The session is opened on the local Appium stub, carrying a jobUuid capability.
        AndroidDriver<?> driver = new AndroidDriver<>(new URL("http://localhost:" + TestServices.appium().port() + "/wd/hub"), capabilities);
        try {
            // The hub is switched to a Sauce Labs address after the driver exists. The id is then
            // resolved the Sauce Labs way, while the driver still talks to the stub.
            System.setProperty("pelralio.hubUrl", "https://ondemand.us-west-1.saucelabs.com/wd/hub");
            for (Object support : new Object[] {new Digy4AndroidAppTestNGSupport(), new Digy4IOSAppTestNGSupport(),
                    new Digy4AndroidAppCucumberSupport(), new Digy4IOSAppCucumberSupport()}) {
                // All four supports must return the jobUuid job-42 rather than the driver's own
                // session id.
                assertEquals(sessionIdOf(support, driver), "job-42");
            }
        } finally {
            // Quitting in finally ends the stub session even when an assertion fails.
            driver.quit();
        }
    }

    /**
     * Asking one platform for its driver first ends the other platform's part of the run.
     */
    @Test
    public void eachCucumberSupportRefusesABrowserOfTheOtherPlatform() throws Exception {
        TestServices.results();
        System.setProperty("pelralio.hubUrl", "http://localhost:" + TestServices.appium().port() + "/wd/hub");
        System.setProperty("pelralio.browser", "appium.ios");
        // The message names the browsers the support accepts.
        assertEquals(expectThrows(IllegalArgumentException.class, Digy4AndroidAppCucumberSupport::getWebDriver).getMessage(),
                "Browser should have either android or multiple.");
        System.setProperty("pelralio.browser", "appium.android");
        assertEquals(expectThrows(IllegalArgumentException.class, Digy4IOSAppCucumberSupport::getWebDriver).getMessage(),
                "Browser should have either ios or multiple.");
    }
}
