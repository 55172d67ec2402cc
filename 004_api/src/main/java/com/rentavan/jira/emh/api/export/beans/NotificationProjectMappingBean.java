/*
 * Holds the exportable settings of one notification mapping and binds them to XML under the root
 * element NotificationMappingConfig. The settings fall into three audiences, Jira, non-Jira and
 * JSD: each audience has its own template set mappings and default theme, and the Jira and
 * non-Jira audiences also have their own sender, reply-to, header, comment and filter settings.
 * Transport configurations hang off the same bean as a set of NotificationTransportConfigBean,
 * each carrying its own NotificationTransportMappingBean entries. JAXB reaches every value through
 * the public accessors. The add*Templates methods replace an entry with the same event id, whereas
 * the set*Templates methods swap in the whole collection unchecked, so callers can build the sets
 * in either way.
 */
package com.rentavan.jira.emh.api.export.beans;

import com.rentavan.jira.emh.api.IJEMHDataTypes;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Because access is PUBLIC_MEMBER, each XML element name comes from the public getter/setter pair
 * and not from the private field. For example, getBlacklistProjectKeys/setBlacklistProjectKeys
 * give the element blacklistProjectKeys even though the field is fBlacklistedProjectKeys, so
 * renaming a public accessor changes the XML format.
 */
@XmlRootElement(name = "NotificationMappingConfig")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NotificationProjectMappingBean {
	/**
	 * The four sets start empty and not null, so the add*Templates methods work on a freshly
	 * constructed bean. If a setter later passes null into one of them, the matching add method
	 * silently does nothing.
	 */
	private Set<TemplateSetMappingBean> fNonJiraTemplates = new HashSet<TemplateSetMappingBean>();
	private Set<TemplateSetMappingBean> fJiraTemplates = new HashSet<TemplateSetMappingBean>();
	private Set<TemplateSetMappingBean> fJsdTemplates = new HashSet<TemplateSetMappingBean>();
	private Set<NotificationTransportConfigBean> fTransportConfigBean = new HashSet<NotificationTransportConfigBean>();
	
	private String fProjectKeys;
	private String fBlacklistedProjectKeys;
	private int fId;
	private boolean fAssertSecurity;
	/**
	 * The initial value is one of the three values that setNotifyMeCondition accepts, but it is
	 * assigned directly here and never goes through that check.
	 */
	private String fNotifyMeCondition = "userPreference";
	private String fNotifyMeEvents;
	private int fNotificationSchemeId;
	private boolean fStoreHistory;
	private String fNonJiraEventSelectorScript;
	private String fJiraEventSelectorScript;
	private boolean fUseJsdRequestParticipants;
	private boolean fUseJsdOrganizations;
	private boolean fFilterMentionedUsers;
	/**
	 * The default is html until setNonJiraEmailFormat replaces it, and that setter also accepts
	 * null.
	 */
	private IJEMHDataTypes.EmailFormatTypes fNonJiraEmailFormat = IJEMHDataTypes.EmailFormatTypes.html;
	private String fJiraPersCustomField;
	private String fGroupRestrictionCondition;
	private String fGroupRestrictionName;
	private boolean fJiraExcludeSubjectPrefix;
	private boolean fNonJiraExcludeSubjectPrefix;
	private String fNonJiraUserCF;
	private boolean fInlineImages;
	private boolean fIncludeAttachments;
	private boolean fAttachInlinedImages;
	/**
	 * This size limit and the total size limit below default to 0 and are stored without any range
	 * check.
	 */
	private int fIncludedAttachmentMaxSize;
	private int fIncludedAttachmentMaxTotalSize;
	private boolean fCustomerTemplates;
	private int fJiraDefaultTheme;
	private int fNonJiraDefaultTheme;
	private int fJsdDefaultTheme;
	private String fNonJiraAddresseesCsv;
	private String fJiraAddresseesCsv;
	private boolean fFilterJiraAttLinks;
	private boolean fFilterNonJiraAttLinks;
	private boolean fFilterSender;
	private boolean fRequireBrowseIssue;
	private String fJiraIncludedHeaders;
	private String fNonJiraIncludedHeaders;
	private int fJiraTreatEventWithCommentsAs;
	private int fNonJiraTreatEventWithCommentsAs;
	private boolean fJiraRequireCommentToNotify;
	private boolean fNonJiraRequireCommentToNotify;
	private String fJiraRequireCommentEvents;
	private String fNonJiraRequireCommentEvents;
	private boolean fNotifyJsdParticipantsNoComment;
	private String fNonJiraFromAddressCustomField;
	private String fNonJiraAddress;
	private String fNonJiraFromPersCustomField;
	private String fNonJiraStaticFromPersonal;
	private boolean fNonJiraSysFromPers;
	private String fNonJiraReplyAddress;
	private String fNonJiraReplyToAddressCF;
	private String fNonJiraReplyToPersonalCF;
	private String fNonJiraReplyToPersonal;
	private String fJiraReplyToAddressCF;
	private String fJiraReplyToAddress;
	private String fJiraReplyToPersonalCF;
	private String fJiraReplyToPersonal;
	private String fJiraFromAddressCustomField;
	private String fJiraAddress;
	private String fJiraFromPersCustomField;
	private boolean fJiraSysFromPers;
	private String fJiraStaticFromPersonal;
	
	public Set<TemplateSetMappingBean> getJiraTemplates() {
		return fJiraTemplates;
	}
	public void setJiraTemplates(Set<TemplateSetMappingBean> jiraTemplates) {
		this.fJiraTemplates = jiraTemplates;
	}
	/**
	 * Keeps one entry per event id by first removing every entry whose getEventId() matches the
	 * new one's with ==, then adding the new one. Example: a set holding event ids 1 and 2, given
	 * a new mapping for event 2, ends up with event 1 and the new event 2. If the set is null, the
	 * argument is dropped. A null argument is added as it is when the set is empty, but throws
	 * NullPointerException inside removeIf when the set is not empty.
	 */
	public void addJiraTemplates(TemplateSetMappingBean jiraTemplate) {
		if(this.fJiraTemplates!=null) {
			// The isEmpty guard only matters for a null argument: with the guard, a null argument
			// reaches add on an empty set without being dereferenced.
			if(!this.fJiraTemplates.isEmpty()) {
				this.fJiraTemplates.removeIf(templateMapping -> templateMapping.getEventId() == jiraTemplate.getEventId());
			}
			this.fJiraTemplates.add(jiraTemplate);
		}
	}
	
	public Set<TemplateSetMappingBean> getNonJiraTemplates() {
		return fNonJiraTemplates;
	}
	public void setNonJiraTemplates(Set<TemplateSetMappingBean> nonJiraTemplates) {
		this.fNonJiraTemplates = nonJiraTemplates;
	}
	/**
	 * Applies the same replace-by-event-id rule as addJiraTemplates, but to the non-Jira set.
	 */
	public void addNonJiraTemplates(TemplateSetMappingBean nonJiraTemplate) {
		if(this.fNonJiraTemplates!=null) {
			if(!this.fNonJiraTemplates.isEmpty()) {
				this.fNonJiraTemplates.removeIf(templateMapping -> templateMapping.getEventId() == nonJiraTemplate.getEventId());
			}
			this.fNonJiraTemplates.add(nonJiraTemplate);
		}
	}
	
	public Set<TemplateSetMappingBean> getJsdTemplates() {
		return fJsdTemplates;
	}
	public void setJsdTemplates(Set<TemplateSetMappingBean> jsdtemplates) {
		this.fJsdTemplates = jsdtemplates;
	}
	/**
	 * Applies the same replace-by-event-id rule as addJiraTemplates, but to the JSD set.
	 */
	public void addJsdTemplates(TemplateSetMappingBean jsdtemplate) {
		if(this.fJsdTemplates!=null) {
			if(!this.fJsdTemplates.isEmpty()) {
				this.fJsdTemplates.removeIf(templateMapping -> templateMapping.getEventId() == jsdtemplate.getEventId());
			}
		this.fJsdTemplates.add(jsdtemplate);
		}
	}
	
	/**
	 * This pair binds the field fTransportConfigBean as the XML element transports.
	 */
	public Set<NotificationTransportConfigBean> getTransports() {
		return fTransportConfigBean;
	}
	public void setTransports(Set<NotificationTransportConfigBean> transportConfigBeans) {
		this.fTransportConfigBean = transportConfigBeans;
	}
	
	public void setProjectKeys(String keys) {
		this.fProjectKeys = keys;
	}
	public String getProjectKeys() {
		return fProjectKeys;
	}
	public void setBlacklistProjectKeys(String keys) {
		this.fBlacklistedProjectKeys = keys;
	}
	public String getBlacklistProjectKeys() {
		return fBlacklistedProjectKeys;
	}
	public void setId(int id) {
		this.fId = id;
	}
	public int getId() {
		return fId;
	}
	public boolean isAssertSecurity() {
		return fAssertSecurity;
	}
	public void setAssertSecurity(boolean assertSecurity) {
		this.fAssertSecurity = assertSecurity;
	}
	
	/**
	 * The value is checked without regard to case but stored exactly as given, so "ALWAYS" passes
	 * and is kept in upper case. A null condition throws NullPointerException before the check
	 * runs. JAXB unmarshalling also goes through this setter, so an imported value outside the
	 * three accepted ones fails here with IllegalArgumentException.
	 */
	public void setNotifyMeCondition(String condition) {
		if(!condition.equalsIgnoreCase("userPreference") && !condition.equalsIgnoreCase("always") && !condition.equalsIgnoreCase("forSelectedEvents")) {
			throw new IllegalArgumentException("NotifyMeCondition value is not valid: "+condition+", expected: userPreference, always, forSelectedEvents");
		} else {
			fNotifyMeCondition = condition;
		}
	}
	
	public String getNotifyMeCondition() {
		return fNotifyMeCondition;
	}
	
	public void setNotifyMeEvents(String eventIdCsv) {
		this.fNotifyMeEvents = eventIdCsv;
	}
	
	public String getNotifyMeEvents() {		
		return fNotifyMeEvents;
	}
	
	public void setNotificationSchemeId(int schemeId) {
		this.fNotificationSchemeId = schemeId;
	}
	
	public int getNotificationSchemeId() {
		return fNotificationSchemeId;
	}
	
	public boolean isStoreHistory() {
		return fStoreHistory;
	}
	public void setStoreHistory(boolean storeHistory) {
		fStoreHistory = storeHistory;
	}
	
	public void setNonJiraEmailFormat(IJEMHDataTypes.EmailFormatTypes format) {
		fNonJiraEmailFormat = format;
	}
	public IJEMHDataTypes.EmailFormatTypes getNonJiraEmailFormat() {
		return fNonJiraEmailFormat;
	}
	public String getNonJiraEventSelectorScript() {
		return fNonJiraEventSelectorScript;
	}
	public void setNonJiraEventSelectorScript(String script) {
		fNonJiraEventSelectorScript = script;
	}
	public String getJiraEventSelectorScript() {
		return fJiraEventSelectorScript;
	}
	public void setJiraEventSelectorScript(String script) {
		fJiraEventSelectorScript = script;
	}
	public void setUseJsdRequestParticipants(boolean b) {
		fUseJsdRequestParticipants = b;
	}
	public boolean isUseJsdRequestParticipants() {
		return fUseJsdRequestParticipants;
	}
	public void setUseJsdOrganizations(boolean b) {
		fUseJsdOrganizations = b;
	}
	public boolean isUseJsdOrganizations() {
		return fUseJsdOrganizations;
	}
	
	public void setFilterMentionedUsers(boolean filterMentionedUsers) {
		this.fFilterMentionedUsers = filterMentionedUsers;
	}
	public boolean isFilterMentionedUsers() {
		return fFilterMentionedUsers;
	}
	
	public void setNonJiraFromAddressCustomField(String cfKey) {
		this.fNonJiraFromAddressCustomField = cfKey;
	}
	public String getNonJiraFromAddressCustomField() {
		return fNonJiraFromAddressCustomField;
	}
	
	public boolean isJiraSysFromPers() {
		return fJiraSysFromPers;
	}
	public void setJiraSysFromPers(boolean use) {
		this.fJiraSysFromPers = use;
	}
	public boolean isNonJiraSysFromPers() {
		return fNonJiraSysFromPers;
	}
	public void setNonJiraSysFromPers(boolean use) {
		this.fNonJiraSysFromPers = use;
	}
	/**
	 * This pair serves fJiraPersCustomField, which is a separate field from
	 * fJiraFromPersCustomField with its own accessors further down.
	 */
	public void setJiraPersCustomField(String jiraPersCustomFieldId) {
		this.fJiraPersCustomField = jiraPersCustomFieldId;
	}
	public String getJiraPersCustomField() {
		return fJiraPersCustomField;
	}
	/**
	 * Writes the same field as the private XML setter below. Its public getter has a different
	 * name, getNonJiraFromPersonalCustomField, so callers must use both names to reach one value.
	 */
	public void setNonJiraPersCustomField(String nonJiraPersCustomFieldId) {
		this.fNonJiraFromPersCustomField = nonJiraPersCustomFieldId;
	}
	
	public String getNonJiraFromPersonalCustomField() {
		return fNonJiraFromPersCustomField;
	}
	
	/**
	 * The public accessors above do not form a pair, so this private pair binds the field as
	 * "nonJiraPersCustomField".
	 */
	@XmlElement(name = "nonJiraPersCustomField")
	private String getNonJiraPersCustomFieldXml() {
		return fNonJiraFromPersCustomField;
	}
	private void setNonJiraPersCustomFieldXml(String nonJiraPersCustomFieldId) {
		this.fNonJiraFromPersCustomField = nonJiraPersCustomFieldId;
	}
	
	public void setJiraStaticFromPersonal(String jiraStaticFromPersonal) {
		fJiraStaticFromPersonal = jiraStaticFromPersonal;
	}
	public String getJiraStaticFromPersonal() {
		return fJiraStaticFromPersonal;
	}
	public void setNonJiraStaticFromPersonal(String nonJiraStaticFromPersonal) {
		fNonJiraStaticFromPersonal = nonJiraStaticFromPersonal;
	}
	public String getNonJiraStaticFromPersonal() {
		return fNonJiraStaticFromPersonal;
	}
	
    public void setGroupRestrictionCondition(String groupRestrictionCondition) {
    	this.fGroupRestrictionCondition = groupRestrictionCondition;
    }
   public String getGroupRestrictionCondition() {
    	return fGroupRestrictionCondition;
    }
	
    public void setGroupRestrictionName(String groupRestrictionName) {
    	this.fGroupRestrictionName = groupRestrictionName;
    }
    public String getGroupRestrictionName() {
    	return fGroupRestrictionName;
    }
    
	public boolean isJiraExcludeSubjectPrefix() {
		return fJiraExcludeSubjectPrefix;
	}
	public void setJiraExcludeSubjectPrefix(boolean jiraExcludeSubjectPrefix) {
		this.fJiraExcludeSubjectPrefix = jiraExcludeSubjectPrefix;
	}
	
	public boolean isNonJiraExcludeSubjectPrefix() {
		return fNonJiraExcludeSubjectPrefix;
	}
	public void setNonJiraExcludeSubjectPrefix(boolean nonJiraExcludeSubjectPrefix) {
		this.fNonJiraExcludeSubjectPrefix = nonJiraExcludeSubjectPrefix;
	}
	
	public String getNonJiraUserCF() {
		return fNonJiraUserCF;
	}

	public void setNonJiraUserCF(String nonJiraUserCF) {
		this.fNonJiraUserCF = nonJiraUserCF;
	}
	
	public void setInlineImages(boolean inlineImages) {
		this.fInlineImages = inlineImages;
	}
	
	public boolean isInlineImages() {
		return fInlineImages;
	}
	
	public void setIncludeAttachments(boolean inclueAttachments) {
		this.fIncludeAttachments = inclueAttachments;
	}
	
	public boolean isIncludeAttachments() {
		return fIncludeAttachments;
	}
	
	public void setAttachInlinedImages(boolean b) {
		this.fAttachInlinedImages = b;
	}
	
	public boolean isAttachInlinedImages() {
		return fAttachInlinedImages;
	}
	
	public void setIncludedAttachmentMaxSize(int max) {
		this.fIncludedAttachmentMaxSize = max;
	}
	
	public int getIncludedAttachmentMaxSize() {
		return fIncludedAttachmentMaxSize;
	}
	
	public void setIncludedAttachmentMaxTotalSize(int total) {
		this.fIncludedAttachmentMaxTotalSize = total;
	}
	
	public int getIncludedAttachmentMaxTotalSize() {
		return fIncludedAttachmentMaxTotalSize;
	}
	
	public boolean isCustomerTemplates() {
		return fCustomerTemplates;
	}
	
	public void setCustomerTemplates(boolean customerTemplates) {
		this.fCustomerTemplates = customerTemplates;
	}
	
	/**
	 * Stores into fJiraAddresseesCsv, and the XML element is bccJiraAddressees because the name
	 * comes from this accessor pair.
	 */
	public void setBccJiraAddressees(String addresseesCsv) {
		this.fJiraAddresseesCsv = addresseesCsv;
	}
	
	public String getBccJiraAddressees() {
		return fJiraAddresseesCsv;
	}
	
	/**
	 * Stores into fNonJiraAddresseesCsv, and the XML element is bccNonJiraAddressees.
	 */
	public void setBccNonJiraAddressees(String addresseesCsv) {
		this.fNonJiraAddresseesCsv = addresseesCsv;
	}
	
	public String getBccNonJiraAddressees() {
		return fNonJiraAddresseesCsv;
	}
	
	public void setJiraDefaultTheme(int jiraDefaultTheme) {
		this.fJiraDefaultTheme = jiraDefaultTheme;
	}
	
	public int getJiraDefaultTheme() {
		return fJiraDefaultTheme;
	}
	
	public void setNonJiraDefaultTheme(int nonJiraDefaultTheme) {
		this.fNonJiraDefaultTheme = nonJiraDefaultTheme;
	}
	
	public int getNonJiraDefaultTheme() {
		return fNonJiraDefaultTheme;
	}
	
	public void setJsdDefaultTheme(int jsdDefaultTheme) {
		this.fJsdDefaultTheme = jsdDefaultTheme;
	}
	
	public int getJsdDefaultTheme() {
		return fJsdDefaultTheme;
	}
	
	/**
	 * Reads fNonJiraAddress. The field fNonJiraFromAddressCustomField has its own separate
	 * accessors.
	 */
	public String getNonJiraFromAddress() {
		return fNonJiraAddress;
	}
	
	public void setNonJiraFromAddress(String address) {
		this.fNonJiraAddress = address;
	}
	
	public String getJiraFromAddressCustomField() {
		return fJiraFromAddressCustomField;
	}
	
	public void setJiraFromAddressCustomField(String cfKey) {
		this.fJiraFromAddressCustomField = cfKey;
	}
	
	/**
	 * Reads fJiraAddress, which is separate from fJiraFromAddressCustomField.
	 */
	public String getJiraFromAddress() {
		return fJiraAddress;
	}
	
	public void setJiraFromAddress(String address) {
		this.fJiraAddress = address;
	}
	
	public String getJiraFromPersCustomField() {
		return fJiraFromPersCustomField;
	}
	
	public void setJiraFromPersCustomField(String cfKey) {
		this.fJiraFromPersCustomField = cfKey;
	}
	
	public String getNonJiraReplyToAddressCF() {
		return fNonJiraReplyToAddressCF;
	}
	
	public void setNonJiraReplyToAddressCF(String cfKey) {
		this.fNonJiraReplyToAddressCF = cfKey;
	}
	
	public String getNonJiraReplyToPersonalCF() {
		return fNonJiraReplyToPersonalCF;
	}
	
	public void setNonJiraReplyToPersonalCF(String cfKey) {
		this.fNonJiraReplyToPersonalCF = cfKey;
	}
	
	public String getNonJiraReplyToPersonal() {
		return fNonJiraReplyToPersonal;
	}
	
	public void setNonJiraReplyToPersonal(String personal) {
		this.fNonJiraReplyToPersonal = personal;
	}
	
	/**
	 * This pair serves the field fNonJiraReplyAddress, and the XML element is
	 * nonJiraReplyToAddress.
	 */
	public String getNonJiraReplyToAddress() {
		return fNonJiraReplyAddress;
	}
	
	public void setNonJiraReplyToAddress(String address) {
		this.fNonJiraReplyAddress = address;
	}
	
	public String getJiraReplyToAddressCF() {
		return fJiraReplyToAddressCF;
	}
	
	public void setJiraReplyToAddressCF(String cfKey) {
		this.fJiraReplyToAddressCF = cfKey;
	}
	
	public String getJiraReplyToAddress() {
		return fJiraReplyToAddress;
	}
	
	public void setJiraReplyToAddress(String address) {
		this.fJiraReplyToAddress = address;
	}
	
	public String getJiraReplyToPersonalCF() {
		return fJiraReplyToPersonalCF;
	}
	
	public void setJiraReplyToPersonalCF(String cfKey) {
		this.fJiraReplyToPersonalCF = cfKey;
	}
	
	public String getJiraReplyToPersonal() {
		return fJiraReplyToPersonal;
	}
	
	public void setJiraReplyToPersonal(String personal) {
		this.fJiraReplyToPersonal = personal;
	}
	
	/**
	 * Reads fFilterJiraAttLinks, and the XML element is jiraFilterAttLinks after this accessor.
	 */
	public boolean isJiraFilterAttLinks() {
		return fFilterJiraAttLinks;
	}
	
	public void setJiraFilterAttLinks(boolean jiraFilterAttachments) {
		this.fFilterJiraAttLinks = jiraFilterAttachments;
	}
	
	/**
	 * Reads fFilterNonJiraAttLinks, and the XML element is nonJiraFilterAttLinks.
	 */
	public boolean isNonJiraFilterAttLinks() {
		return fFilterNonJiraAttLinks;
	}
	
	public void setNonJiraFilterAttLinks(boolean nonJiraFilterAttLinks) {
		this.fFilterNonJiraAttLinks = nonJiraFilterAttLinks;
	}
	
	public boolean isFilterSender() {
		return fFilterSender;
	}
	
	public void setFilterSender(boolean filterSender) {
		this.fFilterSender = filterSender;
	}
	
	public boolean isRequireBrowseIssue() {
		return fRequireBrowseIssue;
	}
	
	public void setRequireBrowseIssue(boolean requireBrowse) {
		this.fRequireBrowseIssue = requireBrowse;
	}
	
	public String getJiraIncludedHeaders() {
		return fJiraIncludedHeaders;
	}
	
	public void setJiraIncludedHeaders(String headers) {
		this.fJiraIncludedHeaders = headers;
	}
	
	public String getNonJiraIncludedHeaders() {
		return fNonJiraIncludedHeaders;
	}
	
	public void setNonJiraIncludedHeaders(String headers) {
		this.fNonJiraIncludedHeaders = headers;
	}
	
	public int getJiraTreatEventWithCommentsAs() {
		return fJiraTreatEventWithCommentsAs;
	}
	
	/**
	 * Stores an int taken as an event id as it is, with no check that such an event exists.
	 */
	public void setJiraTreatEventWithCommentsAs(int eventId) {
		this.fJiraTreatEventWithCommentsAs = eventId;
	}
	
	public int getNonJiraTreatEventWithCommentsAs() {
		return fNonJiraTreatEventWithCommentsAs;
	}
	
	public void setNonJiraTreatEventWithCommentsAs(int eventId) {
		this.fNonJiraTreatEventWithCommentsAs = eventId;
	}
	
	public boolean isJiraRequireCommentToNotify() {
		return fJiraRequireCommentToNotify;
	}
	
	public void setJiraRequireCommentToNotify(boolean requireComment) {
		this.fJiraRequireCommentToNotify = requireComment;
	}
	
	public boolean isNonJiraRequireCommentToNotify() {
		return fNonJiraRequireCommentToNotify;
	}
	
	public void setNonJiraRequireCommentToNotify(boolean requireComment) {
		fNonJiraRequireCommentToNotify = requireComment;
	}
	
	public String getJiraRequireCommentEvents() {
		return fJiraRequireCommentEvents;
	}
	
	/**
	 * The CSV string is stored unparsed, so any splitting or validation happens wherever it is
	 * read.
	 */
	public void setJiraRequireCommentEvents(String csvEvents) {
		this.fJiraRequireCommentEvents = csvEvents;
	}
	
	public String getNonJiraRequireCommentEvents() {
		return fNonJiraRequireCommentEvents;
	}
	
	public void setNonJiraRequireCommentEvents(String csvEvents) {
		this.fNonJiraRequireCommentEvents = csvEvents;
	}
	
	public boolean isNotifyJsdParticipantsNoComment() {
		return fNotifyJsdParticipantsNoComment;
	}
	
	public void setNotifyJsdParticipantsNoComment(boolean notifyNoComment) {
		this.fNotifyJsdParticipantsNoComment = notifyNoComment;
	}
}
