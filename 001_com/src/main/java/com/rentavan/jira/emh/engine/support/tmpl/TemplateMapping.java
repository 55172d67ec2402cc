/*
 * JAXB binding for one templatemapping element: the id comes from an attribute, while name,
 * template and templatetype are child elements, each read into its own single-string bean.
 * Property access puts the binding on the getters, so each getter needs its matching setter for
 * unmarshalling to fill the field.
 */
package com.rentavan.jira.emh.engine.support.tmpl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement(name = "templatemapping")
public class TemplateMapping {

    protected String id;
    protected TemplateName name;
    protected Template template;
    protected TemplateType templatetype;

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String idStr) {
        this.id = idStr;
    }

    @XmlElement
    public TemplateType getTemplatetype() {
        return templatetype;
    }

    public void setTemplatetype(TemplateType type) {
        this.templatetype = type;
    }

    @XmlElement
    public Template getTemplate() {
        return template;
    }

    public void setTemplate(Template tmpl) {
        this.template = tmpl;
    }

    @XmlElement
    public TemplateName getName() {
        return name;
    }

    public void setName(TemplateName nameStr) {
        this.name = nameStr;
    }
}
