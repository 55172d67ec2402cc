package com.rentavan.jira.emh.rest.ui.config;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One option of a custom field, as the frontend needs it to rebuild the field: the value to submit,
 * the text to show, and the child options of a cascading field (null when none were set).
 */
@XmlRootElement(name="CustomFieldOption")
@XmlAccessorType( XmlAccessType.PUBLIC_MEMBER )
public class CFOptionBean {

    /** the value submitted for the option */
    private String id;
    /** the text shown for the option */
    private String name;
    /** the child options, for cascading fields */
    private List<CFOptionBean> children;

    public CFOptionBean(String id, String name) {
        this.id = id;
        this.name = name;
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

    public List<CFOptionBean> getChildren() {
        return children;
    }

    public void setChildren(List<CFOptionBean> children) {
        this.children = children;
    }
}
