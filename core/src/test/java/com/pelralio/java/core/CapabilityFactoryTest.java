package com.pelralio.java.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Map;

import org.junit.Test;
import org.openqa.selenium.Capabilities;

public class CapabilityFactoryTest {

    /**
     * Each row: the target, the settings it reads, then capability paths ("a" or "a.b" for a
     * nested option) with the values expected; "*" only asks that the capability is there.
     */
    private static final String[][] ROWS = {
        {"chrome", "", "browserName=chrome", "loggingPrefs=*", "goog:loggingPrefs=*"},
        {"firefox", "", "browserName=firefox"},
        {"MicrosoftEdge", "", "browserName=MicrosoftEdge"},
        {"browserstack", "pelralio.browserstack.browser=Safari,pelralio.browserstack.os=OS X",
            "browserName=Safari", "bstack:options.os=OS X", "bstack:options.buildName=B"},
        {"browserstack.android", "pelralio.browserstack.android.device=Pixel 7", "device=Pixel 7", "build=B"},
        {"browserstack.ios", "pelralio.browserstack.ios.device=iPhone 14", "device=iPhone 14", "browserstack.networkLogs=true"},
        {"appium.android", "pelralio.appium.android.device=emulator-5554", "platformName=Android",
            "appium:deviceName=emulator-5554", "appium:automationName=UiAutomator2"},
        {"appium.ios", "pelralio.appium.ios.app=/apps/My.app", "platformName=iOS", "appium:app=/apps/My.app",
            "appium:automationName=XCUITest"},
        {"saucelabs", "pelralio.saucelabs.browser=chrome,pelralio.saucelabs.platform=Windows 11",
            "browserName=chrome", "platformName=Windows 11", "sauce:options.build=B"},
        {"saucelabs.android", "pelralio.saucelabs.android.mode=emulator,pelralio.saucelabs.android.appPackage=com.app",
            "appium:appPackage=com.app", "appium:noReset=false", "sauce:options.project=P"},
        {"saucelabs.android", "pelralio.saucelabs.android.mode=real,pelralio.saucelabs.android.appPackage=com.app",
            "appium:appPackage=null", "appium:fullReset=true"},
        {"saucelabs.ios", "pelralio.saucelabs.ios.device=iPhone", "appium:deviceName=iPhone", "sauce:options.name=S"},
        {"pcloudy", "pelralio.pcloudy.browser=firefox,pelralio.pcloudy.email=me@x", "browserName=firefox",
            "pcloudy:options.userName=me@x", "pcloudy:options.seleniumVersion=3.141.59"},
        {"pcloudy.android", "pelralio.pcloudy.appiumVersion=1.22.3,pelralio.pcloudy.email=me@x",
            "platformName=Android", "pCloudy_Username=me@x", "newCommandTimeout=600"},
        {"pcloudy.android", "pelralio.pcloudy.appiumVersion=2.0,pelralio.pcloudy.email=me@x,pelralio.pcloudy.newCommandTimeout=30",
            "appium:platformName=Android", "pcloudy:options.pCloudy_Username=me@x", "appium:newCommandTimeout=30"},
        {"pcloudy.ios", "pelralio.pcloudy.appiumVersion=1.22.3", "platformName=ios", "automationName=XCUITest"},
        {"pcloudy.ios", "pelralio.pcloudy.appiumVersion=2.0,pelralio.pcloudy.bundleId=com.app",
            "appium:platformName=ios", "pcloudy:options=*"},
    };

    @Test
    public void eachTargetIsBuiltFromItsSettings() {
        System.setProperty("pelralio.buildId", "B");
        System.setProperty("pelralio.projectName", "P");
        System.setProperty("pelralio.suiteName", "S");
        for (String[] row : ROWS) {
            String[] settings = row[1].isEmpty() ? new String[0] : row[1].split(",");
            for (String setting : settings) {
                System.setProperty(setting.split("=")[0], setting.split("=")[1]);
            }
            Capabilities capabilities = new CapabilityFactory().getCapabilities(row[0]);
            for (int i = 2; i < row.length; i++) {
                String path = row[i].split("=")[0];
                String expected = row[i].split("=")[1];
                Object value = path.contains(".") && !path.startsWith("browserstack.")
                        ? ((Map<?, ?>) capabilities.getCapability(path.split("\\.")[0])).get(path.split("\\.")[1])
                        : capabilities.getCapability(path);
                if (expected.equals("*")) {
                    assertNotNull(row[0] + " " + path, value);
                } else {
                    assertEquals(row[0] + " " + row[1] + " " + path, expected, String.valueOf(value));
                }
            }
            for (String setting : settings) {
                System.clearProperty(setting.split("=")[0]);
            }
        }
        System.clearProperty("pelralio.buildId");
    }
}
