package com.pelralio.java.testng;

import io.restassured.RestAssured;

import org.testng.annotations.Test;

/**
 * A user's API test: one call to a local endpoint, and in hybrid runs a page in the browser too.
 */
public class ApiCases {
    @Test
    public void readsResults() {
        if (Digy4TestNGSupport.getWebDriver() != null) {
            Digy4TestNGSupport.getWebDriver().get("data:text/html,<title>Hybrid</title>");
        }
        RestAssured.given().header("X-Sample", "yes").get(System.getProperty("pelralio.auth.url") + "/v3/results")
                .then().statusCode(200);
    }

}
