// Stand-in for the host test platform's SDK: the platform itself is not available here.
package com.obvelor.util;

/**
 * A parameter that an assertion shows to the host: its label, key and value; the type is not kept.
 */
public class Parameter {
    private final String label;
    private final String key;
    private final Object value;

    public Parameter(String label, String key, Object value, Class type) {
        this.label = label;
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return label + " (" + key + ") = " + value;
    }
}
