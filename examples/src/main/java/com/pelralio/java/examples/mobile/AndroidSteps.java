/*
 * Cucumber steps for an Android app feature: one switches to the native context, one fails on
 * purpose and one skips.
 */
package com.pelralio.java.examples.mobile;

import com.pelralio.java.mobiletesting.cucumber.android.Digy4AndroidAppCucumberSupport;

import io.appium.java_client.AppiumDriver;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;

import org.testng.Assert;
import org.testng.SkipException;

/**
 * Steps of features/android.feature; the device session comes from the Android support.
 */
public class AndroidSteps {

    /**
     * The support's driver is cast to AppiumDriver in order to call context, so it must be an
     * Appium session or the cast throws ClassCastException.
     */
    @Given("the app is open")
    public void theAppIsOpen() {
        ((AppiumDriver<?>) Digy4AndroidAppCucumberSupport.getWebDriver()).context("NATIVE_APP");
    }

    @Then("the login fails")
    public void theLoginFails() {
        Assert.fail("Login button not found");
    }

    @Then("this is not ready")
    public void notReady() {
        // TestNG's SkipException is thrown to mark the step as skipped rather than failed.
        throw new SkipException("Not ready yet");
    }
}
