package mobilesample.ios;

import com.pelralio.java.core.CapabilityFactory;
import com.pelralio.java.mobiletesting.cucumber.ios.Digy4IOSAppCucumberSupport;

import io.appium.java_client.AppiumDriver;
import io.cucumber.java.en.Given;

/**
 * A user's iOS steps: the device is picked here when pCloudy override is on.
 */
public class IOSSteps {

    @Given("the iOS app is open")
    public void theAppIsOpen() {
        Digy4IOSAppCucumberSupport.overrideWebDriver(System.getProperty("pelralio.hubUrl"),
                new CapabilityFactory().getCapabilities("appium.ios"));
        ((AppiumDriver<?>) Digy4IOSAppCucumberSupport.getWebDriver()).context("NATIVE_APP");
    }
}
