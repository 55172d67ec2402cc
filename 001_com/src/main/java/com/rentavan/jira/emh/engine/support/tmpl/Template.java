/*
 * JAXB binding for a template element: property access binds the text content of the element,
 * through @XmlValue on the getter, to the one string field.
 */
package com.rentavan.jira.emh.engine.support.tmpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "template")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Template {
    protected String template;

    @XmlValue
    public String getTemplate() {
        return template;
    }

    public void setTemplate(String value) {
        this.template = value;
    }
}
