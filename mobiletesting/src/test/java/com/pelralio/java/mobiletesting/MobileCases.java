/*
 * Supplies the app tests that MobileTestNGSupportTest runs through TestNG. The passing test
 * reaches its device session through driver(), which asks the Android support first and falls back
 * to the iOS support when Android gives null.
 */
package com.pelralio.java.mobiletesting;

import io.appium.java_client.AppiumDriver;

import org.testng.Assert;
import org.testng.SkipException;
import org.testng.annotations.Test;

/**
 * A user's app test class: one test passes, one fails, one is skipped.
 */
public class MobileCases {

    /**
     * The Android getter is called twice, once for the null check and once for the returned value.
     */
    static AppiumDriver<?> driver() {
        return Digy4AndroidAppTestNGSupport.getWebDriver() != null ? Digy4AndroidAppTestNGSupport.getWebDriver()
                : Digy4IOSAppTestNGSupport.getWebDriver();
    }

    @Test
    public void opensTheApp() {
        // A null driver makes this call throw, so the test fails instead of passing without a
        // session.
        driver().context("NATIVE_APP");
        Assert.assertNotNull(driver().getSessionId());
    }

    @Test
    public void fails() {
        Assert.fail("expected failure");
    }

    @Test
    public void skips() {
        throw new SkipException("not ready");
    }
}
