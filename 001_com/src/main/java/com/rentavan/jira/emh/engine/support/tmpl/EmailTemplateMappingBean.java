/*
 * JAXB root for a templatemappings document whose one list property holds every templatemapping
 * child, bound through an element reference on the getter; the setter stores the given list as is.
 */
package com.rentavan.jira.emh.engine.support.tmpl;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "templatemappings")
public class EmailTemplateMappingBean {

    List<TemplateMapping> mappedTemplates;

    @XmlElementRef(name = "templatemapping")
    public List<TemplateMapping> getTemplateMappings() {
        return mappedTemplates;
    }

    public void setTemplateMappings( List<TemplateMapping> mappedTemplatesParam ) {
        this.mappedTemplates = mappedTemplatesParam;
    }
}
