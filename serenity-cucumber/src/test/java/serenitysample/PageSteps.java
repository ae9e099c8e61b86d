package serenitysample;

import static org.junit.Assert.assertEquals;

import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;

import net.serenitybdd.core.Serenity;

/**
 * A user's Serenity steps: the browser is the one Serenity provides.
 */
public class PageSteps {

    @Given("the page {string}")
    public void thePage(String html) {
        Serenity.getDriver().get("data:text/html," + html);
    }

    @Then("the title is {string}")
    public void theTitleIs(String title) {
        assertEquals(title, Serenity.getDriver().getTitle());
    }
}
