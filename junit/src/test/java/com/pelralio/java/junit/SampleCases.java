/*
 * A sample test class run by the listener test: one test passes, one fails with a fixed message
 * and one is ignored.
 */
package com.pelralio.java.junit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelralio.java.core.annotation.TestCaseInfo;

import org.junit.Ignore;
import org.junit.Test;

/**
 * A user's test class: one test passes, one fails, one is ignored.
 */
public class SampleCases {

    @Test
    @TestCaseInfo(moduleName = "Search", tester = "Ann")
    public void passes() {
        Digy4JunitSupport.getWebDriver().get("data:text/html,<title>Hello</title>");
        assertEquals("Hello", Digy4JunitSupport.getWebDriver().getTitle());
    }

    @Test
    public void fails() {
        // The test asserts this exact text as the reported failure message.
        fail("expected failure");
    }

    /**
     * The listener's testIgnored starts this test itself and reports it as SKIP.
     */
    @Ignore("not ready")
    @Test
    public void skips() {
    }
}
