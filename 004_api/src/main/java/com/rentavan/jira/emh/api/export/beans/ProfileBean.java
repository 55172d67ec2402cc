/*
 * Holds one profile's settings as a JAXB-bound bean, so a profile can be written to and read from
 * XML under a Profile root element. Public getter/setter pairs become XML properties, written in
 * alphabetical order. The configuration, system info and advisories are nested as elements named
 * by their own classes' root element declarations. The created and updated timestamps stay on the
 * object but are left out of the XML. Each accessor only reads or writes its backing field, so
 * nothing is validated, copied or derived here.
 */
package com.rentavan.jira.emh.api.export.beans;

import com.rentavan.jira.emh.api.ao.IJEMHEntityLifecycle;

import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessOrder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorOrder;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

@XmlRootElement(name = "Profile")
@XmlAccessorOrder(XmlAccessOrder.ALPHABETICAL)
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProfileBean implements IJEMHEntityLifecycle {
	/**
	 * Used only by the deprecated getID, to record that it was called.
	 */
	private static final Logger LOG = Logger.getLogger(ProfileBean.class);

	private String fDescription;
	private String fName;
	private int fReadiness;
	/**
	 * An Integer rather than an int, so the revision can be null; JAXB leaves a null property out
	 * when marshalling, and an absent element leaves it null on unmarshalling.
	 */
	private Integer fRevision;
	private String fJemhVersion;
	private String fJiraVersion;
	private String fCreatedBy;
	private String fUpdatedBy;
	private Timestamp fCreated;
	private Timestamp fUpdated;

	/**
	 * Backs the version attribute through getVersion and setVersion; it is kept apart from the
	 * JEMH and Jira version strings, which are ordinary element properties.
	 */
	private int fProfileVersion;
	private ConfigurationBean fConfiguration;
	private SystemInfoBean fSystemInfo;
	private String fGroupKey;
	private int fGroupOrder;
	private boolean fGroupDefault;
    /**
     * Read by both getProfileId and the deprecated getID, so both always return the same value.
     */
    private int fProfileId;
	private boolean fGroupOutcomeControlEnabled;
    private String fProcessOutcomesToIgnore;
	private AdvisoriesBean fAdvisories;
	private boolean fApiEnabled;

    /*
     * NB: the version is serialized as an attribute rather than an element.
     */
	@XmlAttribute
	public int getVersion() {
		return fProfileVersion;
	}

	public void setVersion(int profVersion) {
		fProfileVersion = profVersion;
	}

	public String getJemhVersion() {
		return fJemhVersion;
	}

	public void setJemhVersion(String jemhVersion) {
		this.fJemhVersion = jemhVersion;
	}

	public String getJiraVersion() {
		return fJiraVersion;
	}

	public void setJiraVersion(String jiraVersion) {
		this.fJiraVersion = jiraVersion;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String fDescription) {
		this.fDescription = fDescription;
	}

	public String getName() {
		return fName;
	}

	public void setName(String fName) {
		this.fName = fName;
	}

	public int getReadiness() {
		return fReadiness;
	}

	public void setReadiness(int fReadiness) {
		this.fReadiness = fReadiness;
	}

	public Integer getRevision() {
		return fRevision;
	}

	public void setRevision(Integer fRevision) {
		this.fRevision = fRevision;
	}

	public void setConfiguration(ConfigurationBean fConfiguration) {
		this.fConfiguration = fConfiguration;
	}

	/**
	 * With an element reference, the XML element name comes from ConfigurationBean's root element
	 * declaration rather than from this property's name.
	 */
	@XmlElementRef
	public ConfigurationBean getConfiguration() {
		return fConfiguration;
	}

	/**
	 * The annotation sits on the setter; JAXB takes a property's annotations from either accessor
	 * of the pair, so systemInfo is still written under SystemInfoBean's own root element.
	 */
	@XmlElementRef
	public void setSystemInfo(SystemInfoBean sib) {
		fSystemInfo = sib;
	}

	public SystemInfoBean getSystemInfo() {
		return fSystemInfo;
	}

	public boolean isApiEnabled() {
		return fApiEnabled;
	}

	public void setApiEnabled(boolean val) {
		fApiEnabled = val;
	}

	public void setGroupKey(String groupKey) {
		this.fGroupKey = groupKey;
	}

	public String getGroupKey() {
		return fGroupKey;
	}

	public void setGroupOrder(int groupOrder) {
		this.fGroupOrder = groupOrder;
	}

	public int getGroupOrder() {
		return fGroupOrder;
	}

	public void setGroupDefault(boolean groupDefault) {
		this.fGroupDefault = groupDefault;
	}

	public boolean isGroupDefault() {
		return fGroupDefault;
	}

	/**
	 * @deprecated Use getProfileId()
	 */
	@Deprecated
	public int getID() {
		// The debug line lets remaining callers of the old accessor be traced without changing the
		// value they get back.
		LOG.debug("DEPRECATED getID() call");
		return fProfileId;
	}

	public int getProfileId() {
		return fProfileId;
	}

	public void setProfileId(int id) {
		fProfileId = id;
	}

	public boolean isGroupOutcomeControlEnabled() {
		return fGroupOutcomeControlEnabled;
	}

	public void setGroupOutcomeControlEnabled(boolean groupOutcomeControlEnabled) {
		this.fGroupOutcomeControlEnabled = groupOutcomeControlEnabled;
	}

    public String getProcessOutcomesToIgnore() {
        return fProcessOutcomesToIgnore;
    }

    public void setProcessOutcomesToIgnore(String processOutcomesToIgnore) {
        this.fProcessOutcomesToIgnore = processOutcomesToIgnore;
    }


	/**
	 * Like the configuration, the advisories element takes its name from AdvisoriesBean's root
	 * element declaration; a null value is left out of the XML.
	 */
	@XmlElementRef
	public AdvisoriesBean getAdvisories() {
        return fAdvisories;
    }

	public void setAdvisories(AdvisoriesBean advisories) {
        this.fAdvisories = advisories;
    }

	public String getCreatedBy() {
		return fCreatedBy;
	}

	public void setCreatedBy(String userKey) {
		this.fCreatedBy = userKey;
	}

	public String getUpdatedBy() {
		return fUpdatedBy;
	}

	public void setUpdatedBy(String userId) {
		this.fUpdatedBy = userId;
	}

	/**
	 * Marked transient, so an exported profile carries no creation time and an imported one keeps
	 * this null until code sets it.
	 */
	@XmlTransient
	public Timestamp getCreated() {
		return fCreated;
	}

	public void setCreated(Timestamp created) {
		this.fCreated = created;
	}

	/**
	 * Excluded from XML for the same reason as the creation time.
	 */
	@XmlTransient
	public Timestamp getUpdated() {
		return fUpdated;
	}

	public void setUpdated(Timestamp updated) {
		this.fUpdated = updated;
	}


}
