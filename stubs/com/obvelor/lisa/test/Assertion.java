// Stand-in for the host test platform's SDK: the platform itself is not available here.
package com.obvelor.lisa.test;

import com.obvelor.util.ParameterList;

import org.w3c.dom.Element;

/**
 * Base of an assertion: the host reads its definition from the test case's XML element, shows its
 * parameters and evaluates it after a step.
 */
public abstract class Assertion {
    public abstract String getTypeName();

    public ParameterList getCustomParameters() {
        return new ParameterList();
    }

    public abstract void initialize(Element rNode) throws TestDefException;

    public abstract boolean evaluate(TestExec ts, Object oresult);
}
