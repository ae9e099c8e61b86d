package com.pelralio.java.examples;

import io.restassured.RestAssured;

import org.testng.annotations.Test;

/**
 * An API test: no browser; the library logs each RestAssured call. Run with
 * -Dpelralio.testType=API and the TestNG listener.
 */
public class ApiExample {

    @Test
    public void resultsServiceAnswers() {
        RestAssured.get("http://localhost:8090/v3/results").then().statusCode(200);
    }
}
