package com.pelralio.java.stubs;

import java.io.File;

/**
 * Starts both stand-ins: the results service (port 8090, or -Dstubs.resultsPort) and the Appium
 * device (port 4723, or -Dstubs.appiumPort), keeping uploads under stub-data (or -Dstubs.dataDir).
 */
public class Stubs {

    public static void main(String[] args) throws Exception {
        File dataDir = new File(System.getProperty("stubs.dataDir", "stub-data"));
        ResultsServiceStub results = new ResultsServiceStub(Integer.getInteger("stubs.resultsPort", 8090), dataDir,
                ResultsServiceStub.bundledAccounts());
        AppiumStub appium = new AppiumStub(Integer.getInteger("stubs.appiumPort", 4723));
        results.start();
        appium.start();
        System.out.println("Results service stand-in on http://localhost:" + results.port() + ", uploads under "
                + dataDir.getAbsolutePath());
        System.out.println("Appium stand-in on http://localhost:" + appium.port() + "/wd/hub");
    }
}
