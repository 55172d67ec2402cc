/*
 * Builds a JAXB view of one project's event listener mapping. The constructor copies ids from the
 * mapping and project, resolves the notification scheme name through Jira's notification scheme
 * manager, and turns the mapping's Jira and non-Jira template mapping entities into
 * TemplateMappingBean lists. Each event id is resolved by a linear search over the event types
 * from fJda, and each positive template set id is looked up through the active object service. A
 * failed lookup does not throw; it appends a text to warnings, whose size getWarningCount reports.
 * The mapping getters pass each list through fSorter before returning it.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnNonJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHSorter;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Serialised under the root element eventListenerConfig, and every public getter and setter pair
 * becomes a property, including the derived warning count.
 */
@XmlRootElement(name = "eventListenerConfig")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class EventListenerConfigBean {
    /**
     * Zero or negative means no scheme: the constructor then skips the lookup, leaves the scheme
     * name null and adds no warning.
     */
    private int notificationSchemeId;
    private String notificationSchemeName;
    private boolean hasNonJiraMappings;
    private boolean hasJiraMappings;
    private long projectId;
    private String projectKey;
    private int mappingId;
    /**
     * Stays null when the mapping has no Jira template mappings, since only saveMappedJiraEvents
     * assigns it; nonJiraMappings behaves the same way with its own save method.
     */
    private List<TemplateMappingBean> jiraMappings;

    private List<TemplateMappingBean> nonJiraMappings;

    /**
     * Filled by the constructor and both save methods, one message per failed lookup, in the order
     * the lookups run.
     */
    private List<String> warnings = new ArrayList<String>();

    private JiraDataAccessor fJda;
    private JEMHSorter fSorter = new JEMHSorter();

    private boolean fIsStoreHistory;

    public List<String> getWarnings() {
	return warnings;
    }

    public void setWarnings(List<String> warnings) {
	this.warnings = warnings;
    }

    public EventListenerConfigBean(JiraDataAccessor jda, IJEMHActiveObjectService aos, JEMHLsnProjMapping mapping,
	    Project p) {
	// Must be set before the save methods run, because both of them read the event types through
	// fJda.
	fJda = jda;

	mappingId = mapping.getID();

	projectId = p.getId();
	projectKey = p.getKey();
	notificationSchemeId = mapping.getNotificationSchemeId();
	if (notificationSchemeId > 0) {
	    Scheme scheme = ComponentAccessor.getNotificationSchemeManager()
		    .getSchemeObject((long) notificationSchemeId);
	    if (scheme != null) {
		notificationSchemeName = scheme.getName();
	    } else {
		warnings.add("The notification scheme #" + notificationSchemeId
			+ " cannot be found, no notifications will therefore work for JIRA users");
	    }
	}

	// Both flags read the arrays' lengths, so the mapping has to return non-null arrays here.
	hasNonJiraMappings = mapping.getNonJiraTemplateMappings().length > 0;
	hasJiraMappings = mapping.getJiraTemplateMappings().length > 0;

	if (hasJiraMappings || hasNonJiraMappings) {
	    if (hasJiraMappings) {
		saveMappedJiraEvents(aos, mapping);
	    }
	    if (hasNonJiraMappings) {
		saveMappedNonJiraEvents(aos, mapping);
	    }
	}
	fIsStoreHistory = mapping.isStoreHistory();
    }

    private void saveMappedNonJiraEvents(IJEMHActiveObjectService aos, JEMHLsnProjMapping mapping) {
	JEMHLsnNonJiraProjTemplMapping[] jiraMappedTemplateEntities = mapping.getNonJiraTemplateMappings();

	nonJiraMappings = new ArrayList<TemplateMappingBean>();

	for (int i = 0; i < jiraMappedTemplateEntities.length; i++) {
	    JEMHLsnNonJiraProjTemplMapping entity = jiraMappedTemplateEntities[i];
	    int eventId = entity.getEventId();

	    String evName = "";
	    // Entities with event id 0 are skipped without a warning and produce no
	    // TemplateMappingBean.
	    if (eventId != 0) {
		// The event types are fetched again for each entity and searched linearly, stopping at the
		// first entry whose id equals eventId numerically.
		KeyValueBean[] allEvents = fJda.getEventTypesAsKeyValue();
		KeyValueBean matchedEvent = null;
		for (int j = 0; j < allEvents.length; j++) {
		    if (Integer.valueOf(allEvents[j].getId()) == eventId) {
			matchedEvent = allEvents[j];
			break;
		    }
		}
		if (matchedEvent != null) {
		    evName = matchedEvent.getName();
		    String tsName = "";
		    // A template set id of 0 or less leaves tsName empty, and so does an id that finds no
		    // set, though that case also adds a warning; in both cases the mapping is still added.
		    if (entity.getTemplateSetId() > 0) {
			JEMHTemplateSetEntity templateSet = aos.getTemplateSetById(entity.getTemplateSetId());
			if (templateSet != null) {
			    tsName = templateSet.getName();
			} else {
			    warnings.add("TemplateSet referred by non-JIRA notification event #" + eventId
				    + " : " + entity.getTemplateSetId() + " cannot be found");
			}
		    }
		    TemplateMappingBean mappedEvent = new TemplateMappingBean(entity, evName, tsName);
		    nonJiraMappings.add(mappedEvent);
		} else {
		    warnings.add("Non-JIRA notification referred event: " + eventId + " cannot be found.");
		}
	    }
	}
    }

    private void saveMappedJiraEvents(IJEMHActiveObjectService aos, JEMHLsnProjMapping mapping) {
	JEMHLsnJiraProjTemplMapping[] jiraMappedTemplateEntities = mapping.getJiraTemplateMappings();

	jiraMappings = new ArrayList<TemplateMappingBean>();

	for (int i = 0; i < jiraMappedTemplateEntities.length; i++) {
	    JEMHLsnJiraProjTemplMapping entity = jiraMappedTemplateEntities[i];
	    int eventId = entity.getEventId();

	    String evName = "";
	    // Unlike the non-Jira path, entities with event id 0 are looked up too, and the search
	    // runs to the end of the list, so the last entry with a matching id is kept.
	    KeyValueBean[] allEvents = fJda.getEventTypesAsKeyValue();
	    KeyValueBean matchedEvent = null;
	    for (int j = 0; j < allEvents.length; j++) {
		if (Integer.valueOf(allEvents[j].getId()) == eventId) {
		    matchedEvent = allEvents[j];
		}
	    }
	    if (matchedEvent != null) {
		evName = matchedEvent.getName();
		String tsName = "";
		if (entity.getTemplateSetId() > 0) {
		    JEMHTemplateSetEntity templateSet = aos.getTemplateSetById(entity.getTemplateSetId());
		    if (templateSet != null) {
			tsName = templateSet.getName();
		    } else {
			// For event 2 whose template set 5 is missing, this records "TemplateSet referred by
			// JIRA notification event #2 : 5 cannot be found", and the mapping is still added with
			// an empty template set name.
			warnings.add("TemplateSet referred by JIRA notification event #" + eventId + " : "
				+ entity.getTemplateSetId() + " cannot be found");
		    }
		}
		TemplateMappingBean mappedEvent = new TemplateMappingBean(entity, evName, tsName);
		jiraMappings.add(mappedEvent);
	    } else {
		// An unresolved event is left out of jiraMappings, so the list can be shorter than the
		// entity array.
		warnings.add("JIRA notification referred event: " + eventId + " cannot be found.");
	    }
	}
    }

    /**
     * Serialised as a jiraMappings element holding one templateMapping element per entry; the list
     * goes through fSorter on every call, so the order returned comes from the sorter, not from
     * insertion.
     */
    @XmlElementWrapper(name = "jiraMappings")
    @XmlElementRef(name = "templateMapping")
    public List<TemplateMappingBean> getJiraMappings() {
	return fSorter.sort(jiraMappings);
    }

    /**
     * Stores the list as given; sorting is applied only when the getter is called.
     */
    public void setJiraMappings(List<TemplateMappingBean> jiraMappings) {
	this.jiraMappings = jiraMappings;
    }

    @XmlElementWrapper(name = "nonJiraMappings")
    @XmlElementRef(name = "templateMapping")
    public List<TemplateMappingBean> getNonJiraMappings() {
	return fSorter.sort(nonJiraMappings);
    }

    public void setNonJiraMappings(List<TemplateMappingBean> nonJiraMappings) {
	this.nonJiraMappings = nonJiraMappings;
    }

    public int getNotificationSchemeId() {
	return notificationSchemeId;
    }

    public void setNotificationSchemeId(int notificationSchemeId) {
	this.notificationSchemeId = notificationSchemeId;
    }

    public boolean isHasNonJiraMappings() {
	return hasNonJiraMappings;
    }

    public void setHasNonJiraMappings(boolean hasNonJiraMappings) {
	this.hasNonJiraMappings = hasNonJiraMappings;
    }

    public boolean isHasJiraMappings() {
	return hasJiraMappings;
    }

    public void setHasJiraMappings(boolean hasJiraMappings) {
	this.hasJiraMappings = hasJiraMappings;
    }

    public long getProjectId() {
	return projectId;
    }

    public void setProjectId(long projectId) {
	this.projectId = projectId;
    }

    public String getProjectKey() {
	return projectKey;
    }

    public void setProjectKey(String projectKey) {
	this.projectKey = projectKey;
    }

    public int getMappingId() {
	return mappingId;
    }

    public void setMappingId(int mappingId) {
	this.mappingId = mappingId;
    }

    public String getNotificationSchemeName() {
	return notificationSchemeName;
    }

    public void setNotificationSchemeName(String notificationSchemeName) {
	this.notificationSchemeName = notificationSchemeName;
    }

    /*
     * derived from the collected warnings
     */
    public int getWarningCount() {
	return warnings.size();
    }

    // the count is derived, so incoming values are ignored
    public void setWarningCount(int warningCount) {
    }

    public boolean isStoreHistory() {
	return fIsStoreHistory;
    }

    public void setStoreHistory(boolean storeHistory) {
	this.fIsStoreHistory = storeHistory;
    }
}
