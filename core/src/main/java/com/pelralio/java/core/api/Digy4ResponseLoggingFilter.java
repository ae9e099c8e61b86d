/*
 * RestAssured filter that lets the request run first, then writes the full response to
 * "<sessionId>-<n>-api-response.log". It uses its own static per-thread test name and counter,
 * separate from the request filter's, so addTestCaseName must be called on each filter. Logging
 * errors are swallowed and the response is still returned. It then reads the body as bytes and may
 * return a clone carrying those bytes in place of the original response.
 */
package com.pelralio.java.core.api;

import com.pelralio.java.core.v2.DigyRunner;

import io.restassured.builder.ResponseBuilder;
import io.restassured.filter.FilterContext;
import io.restassured.filter.log.LogDetail;
import io.restassured.filter.log.ResponseLoggingFilter;
import io.restassured.internal.RestAssuredResponseImpl;
import io.restassured.internal.print.ResponsePrinter;
import io.restassured.response.Response;
import io.restassured.specification.FilterableRequestSpecification;
import io.restassured.specification.FilterableResponseSpecification;

import java.io.File;
import java.io.PrintStream;
import java.util.Collections;

public class Digy4ResponseLoggingFilter extends ResponseLoggingFilter {
    private static ThreadLocal<String> testCaseNameInThread = new ThreadLocal<>();
    private static ThreadLocal<Long> apiCallCountInThread = new ThreadLocal<>();


    @Override
    public Response filter(FilterableRequestSpecification requestSpec, FilterableResponseSpecification responseSpec, FilterContext ctx) {
        Response response = ctx.next(requestSpec, responseSpec);
        try {
            String sessionId = DigyRunner.getInstance().getAPITestSessionId(testCaseNameInThread.get());
            // The first response after addTestCaseName gets index 1.
            long index = apiCallCountInThread.get() + 1;
            apiCallCountInThread.set(index);
            File file = new File(sessionId + "-" + index + "-api-response.log");
            PrintStream printStream = new PrintStream(file);
            ResponsePrinter.print(response, response, printStream, LogDetail.ALL, true, Collections.emptySet());
            printStream.close();
        } catch (Exception ignored) {
        }
        final byte[] responseAsByteArray = response.asByteArray();
        response = cloneResponseIfNeeded(response, responseAsByteArray);
        return response;
    }

    /**
     * Returns a clone only when the bytes are non-null and the response is a
     * RestAssuredResponseImpl not yet flagged as having expectations. The clone gets the bytes as
     * its body and has the flag set, so passing it through here again returns it unchanged. Any
     * other response is returned as it came.
     */
    private Response cloneResponseIfNeeded(Response response, byte[] responseAsByteArray) {
        if (responseAsByteArray != null && response instanceof RestAssuredResponseImpl) {
            final RestAssuredResponseImpl resp = (RestAssuredResponseImpl) response;
            if (!resp.getHasExpectations()) {
                final Response clonedResponse = new ResponseBuilder().clone(response).setBody(responseAsByteArray).build();
                ((RestAssuredResponseImpl) clonedResponse).setHasExpectations(true);
                return clonedResponse;
            }
        }
        return response;
    }

    public void addTestCaseName(String testCaseName) {
        Digy4ResponseLoggingFilter.testCaseNameInThread.set(testCaseName);
        Digy4ResponseLoggingFilter.apiCallCountInThread.set(0L);
    }

    public long getResponsesCount() {
        return apiCallCountInThread.get();
    }
}
