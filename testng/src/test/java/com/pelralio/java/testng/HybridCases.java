package com.pelralio.java.testng;

/**
 * The same test under another name, for a hybrid run in the same JVM.
 */
public class HybridCases extends ApiCases {
}
