/*
 * A JUnit example with a test that passes, a test whose title check fails, and an ignored test,
 * all reported through the JUnit listener.
 */
package com.pelralio.java.examples;

import static org.junit.Assert.assertEquals;

import com.pelralio.java.core.annotation.TestCaseInfo;
import com.pelralio.java.junit.Digy4JunitSupport;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.JUnitCore;

/**
 * Run through main, which registers the listener with JUnit.
 */
public class JUnitExample {

    public static void main(String[] args) {
        JUnitCore junit = new JUnitCore();
        // The listener has to be added before run, because its testStarted creates the driver that
        // getWebDriver returns for each test.
        junit.addListener(new Digy4JunitSupport());
        // The exit code is 0 only when no test failed; the ignored test does not count as a
        // failure.
        System.exit(junit.run(JUnitExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    @TestCaseInfo(moduleName = "Search", tester = "Ann Tester")
    public void pageHasTitle() {
        Digy4JunitSupport.getWebDriver().get("data:text/html,<title>Hello</title>");
        assertEquals("Hello", Digy4JunitSupport.getWebDriver().getTitle());
    }

    @Test
    public void titleIsWrong() {
        Digy4JunitSupport.getWebDriver().get("data:text/html,<title>Hello</title>");
        assertEquals("Goodbye", Digy4JunitSupport.getWebDriver().getTitle());
    }

    @Ignore("Not ready yet")
    @Test
    public void notReadyYet() {
    }
}
