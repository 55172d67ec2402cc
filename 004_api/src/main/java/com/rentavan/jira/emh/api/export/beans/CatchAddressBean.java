/*
 * Holds one catch address as a CatchAddress element, bound through its public getters and setters:
 * the address text, an id, and separate regex and plain flags. Both flags start false, and nothing
 * stops both being true.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CatchAddress")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CatchAddressBean {

    private String valStr;
    private boolean isRegex, isPlain;
    private int id;

    public CatchAddressBean() {
    }

    public String getValue() {
        return valStr;
    }

    public void setValue(String value) {
        this.valStr = value;
    }

    public boolean isRegex() {
        return isRegex;
    }

    public void setRegex(boolean regex) {
        this.isRegex = regex;
    }

    public boolean isPlain() {
        return isPlain;
    }

    public void setPlain(boolean plain) {
        this.isPlain = plain;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
