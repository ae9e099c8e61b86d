/*
 * Steps that load inline HTML and check its title, using the driver Serenity manages rather than
 * one from the support classes; the data URL prefix means no server is needed.
 */
package com.pelralio.java.examples.serenity;

import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;

import net.serenitybdd.core.Serenity;

import org.junit.Assert;

/**
 * Steps of features/serenity.feature; the browser is the one Serenity provides.
 */
public class PageSteps {

    @Given("the page {string}")
    public void thePage(String html) {
        Serenity.getDriver().get("data:text/html," + html);
    }

    @Then("the title is {string}")
    public void theTitleIs(String title) {
        Assert.assertEquals(title, Serenity.getDriver().getTitle());
    }
}
