package mobilesample.android;

import com.pelralio.java.core.CapabilityFactory;
import com.pelralio.java.mobiletesting.cucumber.android.Digy4AndroidAppCucumberSupport;

import io.appium.java_client.AppiumDriver;
import io.cucumber.java.en.Given;

/**
 * A user's Android steps: the device is picked here when pCloudy override is on.
 */
public class AndroidSteps {

    @Given("the Android app is open")
    public void theAppIsOpen() {
        Digy4AndroidAppCucumberSupport.overrideWebDriver(System.getProperty("pelralio.hubUrl"),
                new CapabilityFactory().getCapabilities("appium.android"));
        ((AppiumDriver<?>) Digy4AndroidAppCucumberSupport.getWebDriver()).context("NATIVE_APP");
    }
}
