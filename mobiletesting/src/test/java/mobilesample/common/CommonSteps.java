/*
 * Turns the shared scenario steps into a TestNG failure and a skip, which the tests expect
 * reported as FAIL and SKIP.
 */
package mobilesample.common;

import io.cucumber.java.en.Then;

import org.testng.Assert;
import org.testng.SkipException;

/**
 * A user's steps shared by both platforms.
 */
public class CommonSteps {

    @Then("this fails")
    public void fails() {
        Assert.fail("expected failure");
    }

    @Then("this is not ready")
    public void notReady() {
        throw new SkipException("not ready");
    }
}
