// Stand-in for the host test platform's SDK: the platform itself is not available here.
package com.obvelor.lisa.test;

/**
 * Thrown when a test definition is not valid.
 */
public class TestDefException extends Exception {
    public TestDefException(String name, String message, Throwable cause) {
        super(name + ": " + message, cause);
    }
}
