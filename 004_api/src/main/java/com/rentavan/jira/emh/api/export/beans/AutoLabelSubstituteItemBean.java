/*
 * One substitution pair, exported as a Substitute element: original text and its replacement, each
 * null until set, plus an id starting at 0. Nothing checks that either string is present.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Substitute")
public class AutoLabelSubstituteItemBean {

    private String orig;
    private String subst;
    private int fId;

    public void setOriginal(String orig) {
        this.orig = orig;

    }

    public String getOriginal() {
        return orig;
    }

    public void setSubstitute(String subst) {
        this.subst = subst;

    }

    public String getSubstitute() {
        return subst;
    }

    public void setId(int id) {
        fId = id;
    }

    public int getId() {
        return fId;
    }
}
