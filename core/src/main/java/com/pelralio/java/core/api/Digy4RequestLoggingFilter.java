/*
 * RestAssured filter that writes each request in full to a file, then passes the request on. The
 * file name joins the API test session id of the thread's current test case with a per-thread
 * counter, both kept in static thread-locals. addTestCaseName must run on the thread first. Until
 * then the null counter fails to unbox, the exception is swallowed and the request goes out
 * unlogged.
 */
package com.pelralio.java.core.api;

import com.pelralio.java.core.v2.DigyRunner;

import io.restassured.filter.FilterContext;
import io.restassured.filter.log.LogDetail;
import io.restassured.filter.log.RequestLoggingFilter;
import io.restassured.internal.print.RequestPrinter;
import io.restassured.response.Response;
import io.restassured.specification.FilterableRequestSpecification;
import io.restassured.specification.FilterableResponseSpecification;

import java.io.File;
import java.io.PrintStream;
import java.util.Collections;

public class Digy4RequestLoggingFilter extends RequestLoggingFilter {

    private static ThreadLocal<String> testCaseNameInThread = new ThreadLocal<>();
    private static ThreadLocal<Long> apiCallCountInThread = new ThreadLocal<>();

    @Override
    public Response filter(FilterableRequestSpecification requestSpec, FilterableResponseSpecification responseSpec, FilterContext ctx) {
        try {
            String sessionId = DigyRunner.getInstance().getAPITestSessionId(testCaseNameInThread.get());
            // The counter rises before the file is made, so the first request after
            // addTestCaseName is written to "<sessionId>-1-api-request.log".
            long index = apiCallCountInThread.get() + 1;
            apiCallCountInThread.set(index);
            File file = new File(sessionId + "-" + index + "-api-request.log");
            PrintStream printStream = new PrintStream(file);
            String uri = requestSpec.getURI();
            RequestPrinter.print(requestSpec, requestSpec.getMethod(), uri, LogDetail.ALL, Collections.emptySet(), printStream, true);
            printStream.close();
        } catch (Exception ignored) {
        }
        // This call sits outside the try, so a failed lookup or file write never stops the
        // request.
        return ctx.next(requestSpec, responseSpec);
    }

    public void addTestCaseName(String testCaseName) {
        Digy4RequestLoggingFilter.testCaseNameInThread.set(testCaseName);
        Digy4RequestLoggingFilter.apiCallCountInThread.set(0L);
    }

    public long getRequestsCount() {
        return apiCallCountInThread.get();
    }
}
