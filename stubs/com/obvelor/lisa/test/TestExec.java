// Stand-in for the host test platform's SDK: the platform itself is not available here.
package com.obvelor.lisa.test;

/**
 * The test run that the host hands to an assertion's evaluate.
 */
public class TestExec {
}
