package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One entry of a template set's version history, without the templates. current marks the entry
 * whose version is the template set's own. created is text already formatted by the caller.
 */
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class MinimalTemplateSetHistoryBean {

    private int id;
    private int version;
    private int templateSetId;
    private boolean current;
    private String created;
    private ApplicationUserBean updateUser;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getTemplateSetId() {
        return templateSetId;
    }

    public void setTemplateSetId(int templateSetId) {
        this.templateSetId = templateSetId;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public ApplicationUserBean getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(ApplicationUserBean updateUser) {
        this.updateUser = updateUser;
    }
}
