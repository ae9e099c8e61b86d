/*
 * Tells TestNG to rerun a failed test while retrying is enabled and this analyzer has granted
 * fewer retries than the configured count.
 */
package com.pelralio.java.testng.retry;

import com.pelralio.java.core.DigyUtils;

import org.testng.IRetryAnalyzer;
import org.testng.ITestResult;

public class Digy4RetryAnalyzer implements IRetryAnalyzer {

    /**
     * Retries granted by this analyzer instance; with a retry count of 2, a test that keeps
     * failing runs three times.
     */
    private int counter = 0;

    @Override
    public boolean retry(ITestResult testResult) {
        int retries = DigyUtils.retryCount();
        if(!testResult.isSuccess()&& DigyUtils.isRetryEnabled() && counter<retries) {
            counter++;
            return true;
        }
        return false;
    }
}
