/*
 * Browser steps for a web feature that load inline HTML and check the page title through the
 * Cucumber support's driver.
 */
package com.pelralio.java.examples.web;

import com.pelralio.java.cucumber.Digy4CucumberSupport;

import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;

import org.junit.Assert;
import org.junit.Assume;

/**
 * Steps of features/web.feature; the browser comes from the Cucumber support.
 */
public class WebSteps {

    @Given("the page {string}")
    public void thePage(String html) {
        // The data URL prefix makes the browser render the step text as HTML without a server.
        Digy4CucumberSupport.getWebDriver().get("data:text/html," + html);
    }

    @Then("the title is {string}")
    public void theTitleIs(String title) {
        Assert.assertEquals(title, Digy4CucumberSupport.getWebDriver().getTitle());
    }

    @Then("this is not ready")
    public void notReady() {
        // An assumption that is always false skips the scenario instead of failing it.
        Assume.assumeTrue("Not ready yet", false);
    }
}
