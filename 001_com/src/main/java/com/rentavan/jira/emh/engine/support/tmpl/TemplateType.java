/*
 * JAXB binding for a templatetype element: property access with @XmlValue on the getter keeps the
 * text content of the element as one string in the templateType field.
 */
package com.rentavan.jira.emh.engine.support.tmpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement(name = "templatetype")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class TemplateType {
    protected String templateType;

    @XmlValue
    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String value) {
        this.templateType = value;
    }
}
