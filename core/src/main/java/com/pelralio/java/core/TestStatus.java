/*
 * Test outcome codes: fromValue maps 1, 2 and 3 to PASS, FAIL and SKIP, and every other number,
 * including 0, to UNKNOWN.
 */
package com.pelralio.java.core;

public enum TestStatus {
    UNKNOWN(0),
    PASS(1),
    FAIL(2),
    SKIP(3);

    private final int value;

    TestStatus(int value) {
        this.value = value;
    }

    public static TestStatus fromValue(int value) {
        switch (value) {
            case 1:
                return PASS;
            case 2:
                return FAIL;
            case 3:
                return SKIP;
            default:
                return UNKNOWN;
        }
    }
}
