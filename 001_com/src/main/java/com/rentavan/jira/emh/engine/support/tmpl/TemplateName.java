/*
 * JAXB binding for a name element: @XmlValue on the getter maps the text content of the element to
 * the single string field, through property access.
 */
package com.rentavan.jira.emh.engine.support.tmpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "name")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class TemplateName {
    protected String name;

    @XmlValue
    public String getName() {
        return name;
    }

    public void setName(String nm) {
        this.name = nm;
    }
}
