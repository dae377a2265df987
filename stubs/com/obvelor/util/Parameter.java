// Stand-in for the host test platform's SDK: the platform itself is not available here.
package com.obvelor.util;

/**
 * A parameter that an assertion shows to the host: its label, key, value and type.
 */
public class Parameter {
    private final String label;
    private final String key;
    private final Object value;
    private final Class type;

    public Parameter(String label, String key, Object value, Class type) {
        this.label = label;
        this.key = key;
        this.value = value;
        this.type = type;
    }

    @Override
    public String toString() {
        return label + " (" + key + ") = " + value;
    }
}
