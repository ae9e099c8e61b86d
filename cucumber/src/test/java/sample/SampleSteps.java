/*
 * Step definitions loaded through the "sample" glue package of the Cucumber support test; each
 * step reaches the browser through the support's per-scenario driver.
 */
package sample;

import static org.junit.Assert.assertEquals;

import com.pelralio.java.cucumber.Digy4CucumberSupport;

import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;

import org.junit.Assume;

/**
 * A user's step definitions: they reach the browser through the support's getWebDriver.
 */
public class SampleSteps {

    @Given("the page {string}")
    public void thePage(String html) {
        // The step text follows a data URL prefix, so the browser renders it as an inline HTML
        // page with no server.
        Digy4CucumberSupport.getWebDriver().get("data:text/html," + html);
    }

    @Then("the title is {string}")
    public void theTitleIs(String title) {
        assertEquals(title, Digy4CucumberSupport.getWebDriver().getTitle());
    }

    @Then("this is not ready")
    public void notReady() {
        // A failed assumption skips the scenario instead of failing it.
        Assume.assumeTrue("not ready", false);
    }
}
