/*
 * Holds a key and its value as a JAXB-bound bean; with PUBLIC_MEMBER access, the public getter and
 * setter pairs are bound, not the private fields.
 */
package com.rentavan.jira.emh.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** A key and its value, such as an alias or a select option. */
@XmlRootElement(name = "keyValuePair")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class KeyValuePair {

    private String key;
    private String value;

    /**
     * JAXB needs this no-argument constructor to create an instance before filling it through the
     * setters.
     */
    public KeyValuePair() {
    }

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
