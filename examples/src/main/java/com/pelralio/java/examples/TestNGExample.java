/*
 * A TestNG example with a passing title check, a failing one and a skipped test, reported by the
 * listener named in the class comment.
 */
package com.pelralio.java.examples;

import com.pelralio.java.core.annotation.TestCaseInfo;
import com.pelralio.java.testng.Digy4TestNGSupport;

import org.testng.Assert;
import org.testng.SkipException;
import org.testng.annotations.Test;

/**
 * Run with the listener: org.testng.TestNG -listener com.pelralio.java.testng.Digy4TestNGSupport
 * -testclass com.pelralio.java.examples.TestNGExample
 */
public class TestNGExample {

    @Test
    @TestCaseInfo(moduleName = "Search", tester = "Ann Tester")
    public void pageHasTitle() {
        Digy4TestNGSupport.getWebDriver().get("data:text/html,<title>Hello</title><p>Hello</p>");
        // TestNG's assertEquals takes the actual value first and the expected one second, the
        // reverse of JUnit's order.
        Assert.assertEquals(Digy4TestNGSupport.getWebDriver().getTitle(), "Hello");
    }

    @Test
    public void titleIsWrong() {
        Digy4TestNGSupport.getWebDriver().get("data:text/html,<title>Hello</title>");
        // The page title is "Hello", so comparing it with "Goodbye" fails on purpose.
        Assert.assertEquals(Digy4TestNGSupport.getWebDriver().getTitle(), "Goodbye");
    }

    @Test
    public void notReadyYet() {
        // The SkipException marks this test as skipped.
        throw new SkipException("Not ready yet");
    }
}
