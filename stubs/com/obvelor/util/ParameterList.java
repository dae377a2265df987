// Stand-in for the host test platform's SDK: the platform itself is not available here.
package com.obvelor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of an assertion, in the order they were added.
 */
public class ParameterList {
    private final List<Parameter> parameters = new ArrayList<Parameter>();

    public void addParameter(Parameter p) {
        parameters.add(p);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Parameter p : parameters) {
            sb.append(p).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
