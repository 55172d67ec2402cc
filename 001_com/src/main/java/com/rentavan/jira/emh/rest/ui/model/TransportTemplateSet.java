/*
 * Pairs a template set's numeric id with its display name for a list the client can choose from.
 * JAXB writes each instance as a templateSet element.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Id and name of one template set of a transport type, for selection lists.
 */
@XmlRootElement(name = "templateSet")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class TransportTemplateSet {

    private int id;
    private String name;

    /**
     * Both values are stored as given, and name may be null.
     */
    public TransportTemplateSet(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
