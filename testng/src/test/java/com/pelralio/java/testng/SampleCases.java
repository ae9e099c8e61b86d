/*
 * Defines three TestNG tests with one outcome each: a pass that loads an inline page through the
 * support class's driver and checks its title, a forced failure, and a skip.
 */
package com.pelralio.java.testng;

import com.pelralio.java.core.annotation.TestCaseInfo;

import org.testng.Assert;
import org.testng.SkipException;
import org.testng.annotations.Test;

/**
 * A user's test class: one test passes, one fails, one is skipped.
 */
public class SampleCases {
    @Test
    @TestCaseInfo(moduleName = "Search", tester = "Ann")
    public void passes() {
        // The data URL carries the page inline, so no server is needed; its script logs one
        // console message.
        Digy4TestNGSupport.getWebDriver().get("data:text/html,<title>Hello</title><script>console.log('hello console')</script>");
        Assert.assertEquals(Digy4TestNGSupport.getWebDriver().getTitle(), "Hello");
    }

    @Test
    public void fails() {
        Assert.fail("expected failure");
    }

    @Test
    public void skips() {
        throw new SkipException("not ready");
    }
}
