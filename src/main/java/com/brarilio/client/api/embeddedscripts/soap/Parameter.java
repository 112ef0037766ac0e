package com.brarilio.client.api.embeddedscripts.soap;

/**
 * One entry of the Params array of an Execute call.
 * Parameter
 */
public class Parameter {

    private Object name = null;
    private Object value = null;

    public Parameter(Object a_name, Object a_value) {
        name = a_name;
        value = a_value;
    }

    /**
     * Returns the parameter name
     *
     * @return Object - The name, written as the key of the entry
     */
    public Object getName() {
        return name;
    }

    /**
     * Returns the parameter value
     *
     * @return Object - The value, written as the value of the entry
     */
    public Object getValue() {
        return value;
    }
}
