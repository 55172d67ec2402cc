/*
 * Holds the email handling settings that the domain and group mapping beans reference through
 * getEmailConfig: an int id plus strings for the precedence, spam flag, fingerprint and archived
 * issue actions, an autolink name and three custom header settings. It is bound to XML under a
 * PMEmailConfig root element, with JAXB's default mapping of public getter/setter pairs. Each
 * accessor only stores or returns its field.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "PMEmailConfig")
public class ProjectEmailConfigBean {

    /**
     * An int, so an unset id reads and serializes as 0.
     */
    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	private int id;
    private String precedenceActions;
    private String xSpamFlagAction;
    private String fingerprintAction;
    private String autolinkName;
    private String archivedIssueAction;
    private String forwardActionCustomHeaders;
    private String dropActionCustomHeaders;
    private String dropGroupActionCustomHeaders;

    public String getPrecedenceActions() {
        return precedenceActions;
    }

    public void setPrecedenceActions(String actions) {
        precedenceActions = actions;
    }

    /**
     * Named with a lower-case x after get, so code looking for getXSpamFlagAction will not find
     * this accessor.
     */
    public String getxSpamFlagAction() {
        return xSpamFlagAction;
    }

    public void setxSpamFlagAction(String action) {
        xSpamFlagAction = action;
    }

    public String getFingerprintAction() {
        return fingerprintAction;
    }

    public void setFingerprintAction(String action) {
        fingerprintAction = action;
    }

    /**
     * The setter comes before the getter here, but JAXB pairs them by name, so the autolinkName
     * property binds as usual.
     */
    public void setAutolinkName(String name) {
        autolinkName = name;
    }

    public String getAutolinkName() {
        return autolinkName;
    }

	public String getArchivedIssueAction() {
		return archivedIssueAction;
	}

	public void setArchivedIssueAction(String archivedIssueAction) {
		this.archivedIssueAction = archivedIssueAction;
	}

	public String getForwardActionCustomHeaders() {
		return forwardActionCustomHeaders;
	}

	public void setForwardActionCustomHeaders(String forwardActionCustomHeaders) {
		this.forwardActionCustomHeaders = forwardActionCustomHeaders;
	}

	public String getDropActionCustomHeaders() {
		return dropActionCustomHeaders;
	}

	public void setDropActionCustomHeaders(String dropActionCustomHeaders) {
		this.dropActionCustomHeaders = dropActionCustomHeaders;
	}

	/**
	 * These accessor names drop "Custom" from the field name, so the property follows
	 * dropGroupActionHeaders, unlike the forward and drop header properties, which keep it.
	 */
	public String getDropGroupActionHeaders() {
		return dropGroupActionCustomHeaders;
	}

	public void setDropGroupActionHeaders(String dropGroupActionCustomHeaders) {
		this.dropGroupActionCustomHeaders = dropGroupActionCustomHeaders;
	}

}
