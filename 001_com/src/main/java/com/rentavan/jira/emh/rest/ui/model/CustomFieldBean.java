package com.rentavan.jira.emh.rest.ui.model;

import com.atlassian.jira.issue.fields.CustomField;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Id and name of a Jira custom field, copied once from the field.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CustomFieldBean {

    private String id;
    private String name;

    /**
     * Returns null for a null field, such as one that could not be created.
     */
    public static CustomFieldBean forCustomField(CustomField customField) {
        if (customField == null) {
            return null;
        }
        CustomFieldBean bean = new CustomFieldBean();
        bean.setId(customField.getId());
        bean.setName(customField.getName());
        return bean;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
