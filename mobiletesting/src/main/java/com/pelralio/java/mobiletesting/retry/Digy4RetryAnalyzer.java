/*
 * Tells TestNG to rerun a failed test while DigyUtils enables retries, at most
 * DigyUtils.retryCount() times per analyzer instance.
 */
package com.pelralio.java.mobiletesting.retry;

import com.pelralio.java.core.DigyUtils;

import org.testng.IRetryAnalyzer;
import org.testng.ITestResult;

/**
 * @description retry logic implementation.
 */
public class Digy4RetryAnalyzer implements IRetryAnalyzer {

    private int counter = 0;

    public boolean retry(ITestResult testResult) {
        int retries = DigyUtils.retryCount();
        if (DigyUtils.isRetryEnabled()) {
            // With a retryCount of 2, the first two calls return true and the third returns false.
            if (counter < retries) {
                counter++;
                return true;
            }
        }
        return false;
    }
}
