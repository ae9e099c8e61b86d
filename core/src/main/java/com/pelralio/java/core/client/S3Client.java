/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelralio.java.core.client;

public class S3Client {
}
