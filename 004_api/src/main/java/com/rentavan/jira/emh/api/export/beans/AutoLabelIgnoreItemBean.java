/*
 * One ignored word, exported as an Ignore element; the word lives in a field named key but is
 * exposed as the word property, and the id is 0 until set.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "Ignore")
public class AutoLabelIgnoreItemBean {

    private String key;
    private int fId;

    public void setWord(String key) {
        this.key = key;

    }

    public String getWord() {
        return key;
    }

    public void setId(int id) {
        fId = id;
    }

    public int getId() {
        return fId;
    }
}
