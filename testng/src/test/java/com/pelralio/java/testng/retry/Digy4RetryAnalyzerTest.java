/*
 * Checks that the retry analyzer answers yes only when the system properties enable it, and only
 * up to the configured count for a failure. Properties are cleared after each test so they cannot
 * leak into later ones.
 */
package com.pelralio.java.testng.retry;

import static org.testng.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;
import org.testng.internal.TestResult;

public class Digy4RetryAnalyzerTest {

    @AfterMethod
    public void clearSettings() {
        System.clearProperty("pelralio.retry.enabled");
        System.clearProperty("pelralio.retry.count");
    }

    /**
     * Each call makes a fresh analyzer and asks it about one result with the given status; for
     * example, FAILURE with 3 calls returns three answers in order.
     */
    private static List<Boolean> answers(int status, int calls) {
        Digy4RetryAnalyzer analyzer = new Digy4RetryAnalyzer();
        TestResult result = TestResult.newEmptyTestResult();
        result.setStatus(status);
        List<Boolean> answers = new ArrayList<>();
        for (int i = 0; i < calls; i++) {
            answers.add(analyzer.retry(result));
        }
        return answers;
    }

    @Test
    public void retriesAFailureUpToTheCountOnlyWhenEnabled() {
        assertEquals(answers(ITestResult.FAILURE, 2), Arrays.asList(false, false));
        System.setProperty("pelralio.retry.enabled", "true");
        System.setProperty("pelralio.retry.count", "2");
        // Count 2 allows two retries, so the third call answers false.
        assertEquals(answers(ITestResult.FAILURE, 3), Arrays.asList(true, true, false));
        assertEquals(answers(ITestResult.SUCCESS, 1), Arrays.asList(false));
        System.setProperty("pelralio.retry.count", "not a number");
        // An unparsable count still gives two retries here, the same answers as count 2.
        assertEquals(answers(ITestResult.FAILURE, 3), Arrays.asList(true, true, false));
    }
}
