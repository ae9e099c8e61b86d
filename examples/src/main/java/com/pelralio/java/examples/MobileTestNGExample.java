/*
 * A TestNG example against an Android app session: one test switches to the native context and
 * checks for a session id, one fails, and one skips.
 */
package com.pelralio.java.examples;

import com.pelralio.java.mobiletesting.Digy4AndroidAppTestNGSupport;

import org.testng.Assert;
import org.testng.SkipException;
import org.testng.annotations.Test;

/**
 * Run with the listener: org.testng.TestNG -listener
 * com.pelralio.java.mobiletesting.Digy4AndroidAppTestNGSupport -testclass
 * com.pelralio.java.examples.MobileTestNGExample
 */
public class MobileTestNGExample {

    @Test
    public void appOpens() {
        Digy4AndroidAppTestNGSupport.getWebDriver().context("NATIVE_APP");
        Assert.assertNotNull(Digy4AndroidAppTestNGSupport.getWebDriver().getSessionId());
    }

    @Test
    public void loginFails() {
        Assert.fail("Login button not found");
    }

    @Test
    public void notReadyYet() {
        // SkipException makes TestNG record the test as skipped rather than failed.
        throw new SkipException("Not ready yet");
    }
}
