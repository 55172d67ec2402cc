/*
 * Holds one multiline-disable flag and an id, exported as ColonSuffixFPConfig; the flag starts
 * false and the id starts at 0 until their setters run.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ColonSuffixFPConfig")
public class ColonSuffixFPBean {

    private boolean fMultilineDisable;
    private int fId;

    public void setMultilineDisabled(boolean disable) {
        fMultilineDisable = disable;

    }

    public boolean isMultilineDisabled() {
        return fMultilineDisable;
    }

    public void setId(int id) {
        fId = id;
    }

    public int getId() {
        return fId;
    }
}
