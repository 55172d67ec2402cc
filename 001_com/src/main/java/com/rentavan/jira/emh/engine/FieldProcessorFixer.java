/*
 * Rewrites the directive map extracted from an inbound email, in place, before an issue is created
 * or commented on. fixup() runs the steps in a fixed order, and several steps leave state on the
 * instance that later steps read. fixupIssueKey may replace the related issue. fixupReporter and
 * fixupProjectMappings set the reporter and the mapped project mapping, and both are mirrored into
 * the custom-field/JSM fixer. fixupComment keeps the pre-truncation body that fixupAttachments
 * later hands on. Keys prefixed "_jemh_" carry internal values between steps, and any unexpected
 * failure ends up as an InvalidDirectiveDataException recorded on the report and the audit event.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.SummarySystemField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingBodyDelimRegexpBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingCleanupRegexpBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.fixup.EmailCustomFieldAndJsmFixer;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHAttachmentUtils;
import com.rentavan.jira.emh.engine.support.EMHDateUtils;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.SubjectCleanupProcessor;
import com.rentavan.jira.emh.engine.support.TemplatedIssueFactory;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.IOException;
import java.io.LineNumberReader;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fixes up the field map extracted from a message: directive whitelisting/blacklisting,
 * issue keys, reporter, project, summary, comment, assignee, due date, attachments,
 * watchers, issue links, worklog and workflow parameters.
 */
@SuppressWarnings("Duplicates")
public class FieldProcessorFixer implements IJEMHFieldProcessorKeys {
	private static final Logger LOG = LoggerFactory.getLogger( FieldProcessorFixer.class );
	/**
	 * Taken from Jira's own summary field limit; fixupSummary cuts longer summaries to three less
	 * than this and appends "...", so the result is exactly this length.
	 */
	private static final int SUMMARY_MAX_LEN = SummarySystemField.MAX_LEN.intValue();
	/**
	 * Shared prefixes for the report and log messages written when an issue key or issue key
	 * expression cannot be resolved.
	 */
	public static final String JEMH_PROVIDED_ISSUEKEY = "JEMH was provided an issuekey [";
	public static final String JEMH_PROVIDED_ISSUEKEY_EXPR = "JEMH was provided an issuekey expression [";
	public static final String ASSERTING_AUTOJOIN_GROUP_FOR = "Asserting auto-join group membership for : ";
	/**
	 * Only checked for non-null, in applyBodyCleanups, before blacklisted URLs are removed from
	 * the body.
	 */
	private IJEMHActiveObjectService fAos;
	private IJEMHFieldProcessorContext fContext;
	private JiraDataAccessor fJiraDataAccessor;
	private EMHMailAndUserUtils fEMHMailAndUserUtils;
	private IJEMHFieldProcessor fFieldProcessor;
	private APIAccessor fApiAccessor;
	private JemhStaticAccessor fJEMHAcessor;
	private IJEMHScriptEngineManager fScriptEngineManager;
	private IssueManager fIssueManager;
	private GroupManager fGroupManager;
	private UserManager fUserManager;
	private JiraAuthenticationContext fAuthContext;
	private ApplicationProperties fJiraApplicationProperties;
	private CustomFieldManager fCustomFieldManager;
	private ProjectManager fProjectManager;
	/**
	 * Extra values supplied through the context; fixupIssueLinks reads the entry
	 * "_jemh_AdditionalMapValues" from it as the issue key to auto-link to.
	 */
	private Map<String,Object> fMapValues;
	private Message fMessage;
	private String fPreProcessedBody;
	private IJEMHRuntimeConfig fConfig;
	private IJEMHFPAuditEventEntiyDef fAuditEvent;
	private IJEMHInboundReport fReport;
	private IJEMHMessageMetaData fMessageMetaData;
	private EmailCustomFieldAndJsmFixer fEmailCustomFieldAndJsmFixer;
	private IJEMHAttachmentFixer fAttachmentFixer;
	private IJEMHDomainRuleResolver fDomainRuleResolver;
	/**
	 * Resolved reporter user. It is changed only through updateReporter, so the
	 * EmailCustomFieldAndJsmFixer always sees the same reporter.
	 */
	private ApplicationUser fReporter = null;
	/**
	 * Starts as the context's related issue, and fixupIssueKey may replace it. Most steps treat a
	 * non-null value as "commenting on an existing issue" and a null value as "creating a new
	 * issue".
	 */
	private Issue fLocalRelatedIssue;
	/**
	 * Set by fixupProjectMappings through updateProjectMapping; fixup() runs fixupProject only
	 * while this is still null.
	 */
	private ProjectMappingItemBean fMappedProjectMapping;
	/**
	 * Filled from the ProjectMapper in fixupProjectMappings and exposed through
	 * getAdditionalFieldMaps; it stays null when a project directive was present.
	 */
	private Collection<Map<String,Object>> fAdditionalFieldMaps = null;
	/**
	 * Handed unchanged to the attachment fixer on each fixupAttachments call; its contents are
	 * managed there.
	 */
	private Map<String,String> fHashes = new HashMap<>();
	/**
	 * Set by fixupComment only when the body exceeds the truncation limit, and then passed to the
	 * attachment fixer. fixupComment must therefore run before fixupAttachments, as it does in
	 * fixup().
	 */
	private String fPreTruncatedBody;
	/**
	 * Stores the collaborators and copies per-message values out of the context, so the context
	 * and its config must be non-null. The Jira managers come from the static JiraDataAccessor
	 * accessor; the passed jiraDAO only decides whether they are fetched at all.
	 */
	public FieldProcessorFixer(IJEMHActiveObjectService activeObjectService,
	                           IJEMHFieldProcessorContext context,
	                           JiraDataAccessor jiraDAO,
	                           EMHMailAndUserUtils eMHMailAndUserUtils,
	                           IJEMHFieldProcessor fieldProcessor,
	                           APIAccessor apiAccessor,
	                           JemhStaticAccessor jemhAccessor,
	                           IJEMHScriptEngineManager scriptEngineManager,
							   IJEMHAttachmentFixer af,
							   IJEMHDomainRuleResolver domainRuleResolver) {
		fAos = activeObjectService;
		fContext = context;
		fJiraDataAccessor = jiraDAO;
		fEMHMailAndUserUtils = eMHMailAndUserUtils;
		fFieldProcessor = fieldProcessor;
		fApiAccessor = apiAccessor;
		fJEMHAcessor = jemhAccessor;
		fScriptEngineManager = scriptEngineManager;
		fAttachmentFixer = af;
		fDomainRuleResolver = domainRuleResolver;

		// With a null jiraDAO every manager field stays null, so any step that dereferences them
		// (issue, group, user or project lookups) cannot run in that setup.
		if (jiraDAO != null) {
			fIssueManager = JiraDataAccessor.getAccessor().getIssueManager();
			fGroupManager = JiraDataAccessor.getAccessor().getGroupManager();
			fUserManager = JiraDataAccessor.getAccessor().getUserManager();
			fAuthContext = JiraDataAccessor.getAccessor().getJiraAuthenticationContext();
			fJiraApplicationProperties = JiraDataAccessor.getAccessor().getJiraApplicationProperties();
			fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
			fProjectManager = ComponentAccessor.getProjectManager();
		} else {
			fIssueManager = null;
			fGroupManager = null;
			fUserManager = null;
			fAuthContext = null;
			fJiraApplicationProperties = null;
			fCustomFieldManager = null;
			fProjectManager = null;
		}
		fMapValues = context.getAdditionalMapValues();
		fMessage = context.getMessage();
		fPreProcessedBody = context.getBody();
		fConfig = context.getConfig();
		fAuditEvent = context.getAuditEvent();
		fReport = context.getReport();
		fLocalRelatedIssue = context.getRelatedIssue();
		// Read from fConfig, so it has to come after fConfig is assigned.
		fMessageMetaData = fConfig.getMessageMetaData();
		
		// The fixer gets the same collaborators. Reporter and project mapping are pushed into it
		// later through its setters, because neither is known yet at construction time.
		fEmailCustomFieldAndJsmFixer = new EmailCustomFieldAndJsmFixer(fUserManager,
				fGroupManager,
				fJiraDataAccessor,
				fAuthContext,
				fCustomFieldManager,
				fEMHMailAndUserUtils,
				context,
				fConfig,
				fReport,
				fApiAccessor,
				fLocalRelatedIssue); 
	}
	/**
	 * Runs every step against one shared map, and the order matters. Whitelisting comes first so
	 * removed directives never reach later steps, and the template issue fills fields before
	 * others read them. Issue key resolution precedes reporter and project mapping, which both
	 * test the related issue. Summary runs after mapping so that mapping's subject cleanups apply.
	 * Comment precedes attachments, and LDAP groups precede watchers. The reader is consumed by
	 * fixupComment.
	 */
	public void fixup(Map<String,Object> extractedFieldMap, LineNumberReader reader) throws InvalidDirectiveDataException {
		try {
			applyDirectiveWhitelisting(extractedFieldMap);
			fixupTemplateIssue(extractedFieldMap);
			fixupHandler(extractedFieldMap);
			LOG.info("fixupHandler() done");
			fixupIssueKey(extractedFieldMap);
			LOG.info("fixupIssueKey() done");
			fixupReporter(extractedFieldMap);
			LOG.info("fixupReporter() done");
			fixupProjectMappings(extractedFieldMap, fLocalRelatedIssue);
			LOG.info("fixupProjectMappings() done");
			if (fMappedProjectMapping == null) {
				fixupProject(extractedFieldMap);
				LOG.info("fixupProject() done");
			}
			fixupSummary(extractedFieldMap);
			fixupParentIssueKey(extractedFieldMap);
			LOG.info("fixupParentIssueKey() done");
			fixupComment(extractedFieldMap, reader);
			fixupAssignee(extractedFieldMap);
			LOG.info("fixupAssignee() done");
			fixupDueDate(extractedFieldMap);
			LOG.info("fixupDueDate() done");
			fixupAttachments(extractedFieldMap);
			LOG.info("fixupAttachments() done");
			applyLdapDistributionGroups(extractedFieldMap);
			fixupWatchers(extractedFieldMap);
			LOG.info("fixupWatchers() done");
			fEmailCustomFieldAndJsmFixer.fixupCustomFieldsAndOperations(extractedFieldMap);
			LOG.info("fixupCustomFieldsAndWatchers() done");
			fixupIssueLinks(extractedFieldMap);
			LOG.info("fixupIssueLinks() done");
			fixupWorklogParams(extractedFieldMap);
			LOG.info("fixupWorklogParams() done");
			fixupWorkflowParams(extractedFieldMap);
			LOG.info("fixupWorkflowParams() done");
		} catch (InvalidDirectiveDataException ide) {
			throw ide;
		} catch (Exception e) {
			LOG.error("Unhandled exception during fixup",e);
			fReport.addMessage("Field Processor", "Unhandled Exception (bug) please report",e);
			fAuditEvent.setException(EMHStringUtils.getExceptionSnippet(e));
			throw new InvalidDirectiveDataException(e);
		}
	}
	/**
	 * Auto-links to the issue named in the additional map values. When linking is enabled and an
	 * autolink name is configured on the mapped mapping (or the default mapping), it finds a link
	 * type by case-insensitive name. It then writes "linkto", replacing any supplied value.
	 * Example: key ABC-1 with autolink "relates" and a type named "Relates" gives
	 * "to:ABC-1/Relates".
	 */
	private void fixupIssueLinks(Map<String, Object> extractedFieldMap) {
		IssueLinkManager ilm = ComponentAccessor.getIssueLinkManager();
		boolean linkingEnabled = ilm.isLinkingEnabled();
		if (linkingEnabled) {
			if (fMapValues != null && !fMapValues.isEmpty()) {
				String issueKey = (String) fMapValues.get("_jemh_AdditionalMapValues");
				if (issueKey != null) {
					String autolinkName = null;
					if (fMappedProjectMapping != null) {
						autolinkName = fMappedProjectMapping.getEmailConfig().getAutolinkName(); //this may be null
					} else {
						ProjectMappingItemBean defaultMapping = fConfig.getDefaultMapping();
						autolinkName = defaultMapping.getEmailConfig().getAutolinkName(); //this may be null
					}
					if (autolinkName != null) {
						Collection<IssueLinkType> linkTypes = fJiraDataAccessor.getIssueLinkTypes();
						IssueLinkType matchingIssueLinkType = null;
						Iterator<IssueLinkType> linkIterator = linkTypes.iterator();
						while(linkIterator.hasNext()) {
							IssueLinkType issueLinkType = linkIterator.next();
							String ilName = issueLinkType.getName();
							// The first type whose name matches wins, and the text uses the type's
							// own spelling rather than the configured one.
							if (ilName.equalsIgnoreCase(autolinkName)) {
								matchingIssueLinkType = issueLinkType;
								break;
							}
						}
						if (matchingIssueLinkType != null) {
							String linkToText = "to:" + issueKey + "/" + matchingIssueLinkType.getName();
							fReport.addMessage("Issue Parameters", "Auto-linking issue " + linkToText);
							extractedFieldMap.put("linkto", linkToText);
						}
					}
				}
			}
		}
	}
	/**
	 * Whitelisting keeps a key only if it equals a whitelist entry ignoring case, is "summary", or
	 * is the id of a custom field that an entry names. Blacklisting removes keys equal to an entry
	 * (trimmed, ignoring case) unless they are "summary" or start with "_jemh_", and also keys
	 * equal to a custom field id resolved from any entry. "_jemh_" keys are not exempt from the
	 * whitelist.
	 */
	private void applyDirectiveWhitelisting(Map<String,Object> extractedFieldMap) {
		int removed = 0;
		LOG.debug("Applying Directive Whitelisting/Blacklisting");
		StringJoiner removedDirectives = new StringJoiner(",","[","]");
		Set<String> ignoreList = new HashSet<>();
		ignoreList.add("summary");
		String[] whitelistDirectives = fConfig.getWhitelistDirectives();
		if (whitelistDirectives != null) {
			// Keys are collected first and removed afterwards, because removing from the map while
			// iterating its key set would throw ConcurrentModificationException.
			List<String> toremove = new ArrayList<>();
			Set<String> keys = extractedFieldMap.keySet();
			for (String providedKey : keys) {
				if (providedKey != null) {
					boolean match = false;
					// With an empty whitelist array this loop never runs, so the "summary"
					// exemption is never checked and only custom field ids can keep a key.
					for (int i = 0; i < whitelistDirectives.length; i++) {
						boolean isWhitelistMatch = providedKey.equalsIgnoreCase(whitelistDirectives[i]);
						boolean isIgnore = ignoreList.contains(providedKey);
						if (isWhitelistMatch || isIgnore) {
							match = true;
							break;
						}
					}
					if (!match) {
						match = isCustomfieldMatch(providedKey, whitelistDirectives);
					}
					if (!match) {
						LOG.debug("Supplied Directive [" + providedKey + "] is not whitelisted, removing");
						toremove.add(providedKey);
					}
				}
			}
			for (String forRemoval : toremove) {
				LOG.debug("Removing directive (due to whitelist non match) : " + forRemoval);
				extractedFieldMap.remove(forRemoval);
				removedDirectives.add(forRemoval);
			}
			removed = toremove.size();
		}
		String[] blacklistDirectives = fConfig.getBlacklistDirectives();
		if (blacklistDirectives != null) {
			List<String> toremove = new ArrayList<>();
			for (int i=0; i<blacklistDirectives.length; i++) {
				Set<String> keySet = extractedFieldMap.keySet();
				for (String existingKey : keySet) {
					if (existingKey != null) {
						boolean matched = false;
						boolean isBlacklistMatch = existingKey.trim().equalsIgnoreCase(blacklistDirectives[i]);
						boolean isIgnore = ignoreList.contains(existingKey) || existingKey.startsWith("_jemh_");
						if (isBlacklistMatch) {
							if (!isIgnore) {
								matched = true;
							}
						}
						if (!matched) {
							matched = isCustomfieldMatch(existingKey, blacklistDirectives);
						}
						if (matched) {
							LOG.debug("Supplied Directive [" + existingKey + "] was explicitly blacklisted, removing.");
							toremove.add(existingKey);
						}
					}
				}
			}
			for (String forRemoval : toremove) {
				LOG.debug("Removing directive (due to blacklist match) : " + forRemoval);
				extractedFieldMap.remove(forRemoval);
				removedDirectives.add(forRemoval);
			}
			removed += toremove.size();
		}
		// The joiner always holds at least "[]", so a length above 2 means at least one directive
		// was removed.
		if (removedDirectives.length() > 2) {
			String msg = "The following directives have been ignored due to directive whitelisting/blacklisting: " + removedDirectives;
			fReport.addMessage("Directives", msg);
		}
		LOG.debug("Directive Whitelisting/Blacklisting complete, removed " + removed + " Directives");
	}
	/**
	 * Resolves every directive entry as a custom field name or id and tests whether that field's
	 * id equals the key exactly (case-sensitive). Example: an entry "Severity" that resolves to
	 * customfield_10010 matches the key "customfield_10010". All entries are checked even after a
	 * match.
	 */
	private boolean isCustomfieldMatch(String providedKey,
			String[] directives) {
		boolean matched = false;
		for (int i=0; i<directives.length; i++) {
			CustomField aField = fJiraDataAccessor.getCustomFieldByNameOrId(directives[i]);
			if (aField != null) {
				if (aField.getId().equals(providedKey)) {
					matched = true;
				}
			}
		}
		return matched;
	}

	/**
	 * Applies the template when creating, or when a project directive names an existing project
	 * other than the related issue's. Example: related issue XY-3 with project directive "AB"
	 * applies the template, while "xy" does not (the comparison ignores case).
	 */
	private void fixupTemplateIssue(Map<String, Object> extractedFieldMap) {
		if (fLocalRelatedIssue == null) {
			applyTemplateIssue(extractedFieldMap);
		} else {
			if (extractedFieldMap.get("project") != null) {
				String projectKey = (String) extractedFieldMap.get("project");
				if (!projectKey.equalsIgnoreCase(fLocalRelatedIssue.getProjectObject().getKey())) {
					if (fProjectManager.getProjectObjByKey(projectKey) != null) {
						applyTemplateIssue(extractedFieldMap);
					}
				}
			}
		}
	}
	/**
	 * Copies the issue named by "issueTemplate" into the map through TemplatedIssueFactory. An
	 * unknown key is only reported, and the map is left unchanged.
	 */
	private void applyTemplateIssue(Map<String, Object> extractedFieldMap) {
		String templateIssue = (String) extractedFieldMap.get("issueTemplate");
		if (templateIssue != null) {
			Issue template = fIssueManager.getIssueObject(templateIssue);
			if (template != null) {
				TemplatedIssueFactory tif = new TemplatedIssueFactory();
				tif.convertIssueToMap(template, extractedFieldMap);
			} else {
				fReport.addMessage("General", "Provided templateIssue value [" + templateIssue + "] doesnt match an existing issue");
			}
		}
	}
	/**
	 * Resolves "parentIssueKey" as a key or search expression. No value map is passed, so a search
	 * with no hits stores nothing. On success the string is replaced by the Issue object and
	 * "project" is forced to the parent's project. "_jemh_directiveDefinedIssue" is removed, so
	 * the message creates a sub-task instead of commenting on an issue set earlier, and a sub-task
	 * issue type is chosen.
	 */
	public void fixupParentIssueKey(Map<String,Object> extractedFieldMap) throws EMHProcessingFailureException {
		Issue aMatchingIssue;
		LOG.info("Fixing up ParentIssueKey");
		String parentIssueKey = (String) extractedFieldMap.get("parentIssueKey");
		if (parentIssueKey == null) {
			return;
		}
		parentIssueKey = parentIssueKey.trim();
		if (parentIssueKey.length() > 0) {
			aMatchingIssue = null;
			try {
				aMatchingIssue = findMatchingIssue(parentIssueKey,null);
				if (aMatchingIssue != null) {
					LOG.debug("Provided parentIssueKey [" + parentIssueKey + "] resolved to an issue, using : " + aMatchingIssue.getKey());
					extractedFieldMap.put("parentIssueKey", aMatchingIssue);
					extractedFieldMap.put("project", aMatchingIssue.getProjectObject().getKey());
					/*
					 * Without a summary, use the (truncated) subject, or else the default summary.
					 */
					if (extractedFieldMap.get("summary") == null) {
						// Only reached when no summary exists by now; fixupSummary normally stores
						// its choice under "_jemh_FallbackSummary", not "summary".
						String subject = fConfig.getMessageMetaData().getSubject();
						if (subject != null) {
							// Subjects of 255 characters or more are cut to 254; a 300-character
							// subject keeps its first 254 characters.
							if (subject.length() >= 255) {
								subject = subject.substring(0, 254);
							}
							extractedFieldMap.put("summary", subject);
						} else {
							if (fConfig.getDefaultSummary() != null) {
								extractedFieldMap.put("summary", fConfig.getDefaultSummary());
							}
						}
					}
					extractedFieldMap.remove("_jemh_directiveDefinedIssue");
					Project project = aMatchingIssue.getProjectObject();
					// Only sub-task types of the parent project's issue type scheme are acceptable
					// for the nominated type.
					Collection<IssueType> validTypes = ComponentAccessor.getIssueTypeSchemeManager().getSubTaskIssueTypesForProject(project);
					String nominatedIssueType = (String)extractedFieldMap.get("issueType");
					if (nominatedIssueType != null) {
						boolean matched = false;
						for(IssueType issueType : validTypes) {
							LOG.info("Have nominated issueType [" + nominatedIssueType + "] found valid sub-task issue type: " + issueType.getName());
							// The match ignores case, and the stored value is replaced by the
							// scheme's spelling, so "bug task" becomes "Bug Task" if that type
							// exists.
							if (issueType.getName().equalsIgnoreCase(nominatedIssueType)) {
								extractedFieldMap.put("issueType", issueType.getName());
								LOG.info("Creating a subtask, verified the given issueType is valid for the project/issueTypeScheme: " + issueType.getName());
								matched = true;
								break;
							}
						}
						// An invalid nominated type is left in the map; it is only reported
						// together with the valid values.
						if (!matched) {
							String msg = "JEMH was provided a parent issue key [" + parentIssueKey + "] that could be looked up, fine, but an issueType [" + nominatedIssueType + "] was also given, which is not valid for the project [" + project.getKey() + "] IssueTypeScheme";
							LOG.debug(msg);
							fReport.addMessage("Field Processor", msg + ". Valid Values: " + EMHStringUtils.toCSV(validTypes));
						}
					} else {
						// pick the first one
						if (!validTypes.isEmpty()) {
							Iterator<IssueType> iterator = validTypes.iterator();
							IssueType first = iterator.next();
							String firstIssueTypeName = first.getName();
							LOG.info("As creating a subtask, using first available subtask issue type: " + firstIssueTypeName);
							extractedFieldMap.put("issueType", firstIssueTypeName);
						}
					}
				} else {
					String msg = "JEMH was provided a parent issue key [" + parentIssueKey + "] that could not be looked up, further checks will be made to see if it is a lookup query";
					LOG.debug(msg);
					fReport.addMessage("Field Processor", msg);
				}
			} catch (DataAccessException e) {
				String msg = JEMH_PROVIDED_ISSUEKEY + parentIssueKey + "] that could not be looked up as an exception occurred";
				LOG.error(msg, e);
				fReport.addMessage("Exception", msg, e);
			}
		}

	}
	/**
	 * Without an "issueKey" directive, the related issue from the context is used unless a project
	 * directive names a different project. In that case the message goes on to create an issue
	 * there. A resolved issue becomes fLocalRelatedIssue and is stored as
	 * "_jemh_directiveDefinedIssue". An unresolved key is removed, so later steps treat the
	 * message as a create.
	 */
	public void fixupIssueKey(Map<String,Object> extractedFieldMap) throws EMHProcessingFailureException {
		Issue aMatchingIssue = null;
		String issueKey = (String)extractedFieldMap.get("issueKey");
		if (issueKey == null) {
			if (fLocalRelatedIssue != null) {
				if (extractedFieldMap.get("project") != null) {
					String projectKey = (String)extractedFieldMap.get("project");
					if (projectKey.equalsIgnoreCase(fLocalRelatedIssue.getProjectObject().getKey())) {
						issueKey = fLocalRelatedIssue.getKey();
						aMatchingIssue = fLocalRelatedIssue;
					}
				} else {
					issueKey = fLocalRelatedIssue.getKey();
					aMatchingIssue = fLocalRelatedIssue;
				}
			}
		} else {
			// Plain keys are normalised, so " abc-12 " becomes "ABC-12", while '=' expressions
			// keep their case. A '~' expression has no '=' and is upper-cased as well, so
			// "Ref~abc" becomes "REF~ABC".
			if (issueKey.indexOf('=') == -1) {
				issueKey = issueKey.trim().toUpperCase();
			}
			// The map is passed so that an expression search with no hits can store its term for
			// population on creation.
			aMatchingIssue = findMatchingIssue(issueKey,extractedFieldMap);
		}
		if (aMatchingIssue != null) {
			LOG.debug("Provided issueKey [" + issueKey + "] resolved to an issue, using : " + aMatchingIssue.getId());
			fLocalRelatedIssue = aMatchingIssue;
			extractedFieldMap.put("_jemh_directiveDefinedIssue", aMatchingIssue);
		} else {
			if (issueKey != null) {
				String msg = JEMH_PROVIDED_ISSUEKEY + issueKey + "] that could not be looked up, further checks will be made to see if its a lookup query";
				LOG.debug(msg);
				extractedFieldMap.remove("issueKey");
			}
		}	
	}
	/**
	 * Tries a direct key lookup first. Failing that, it treats the text as comma-separated
	 * key=value or key~value terms and searches a custom field for each term. Terms are processed
	 * in order and later hits replace earlier ones, so the last term with results decides. An
	 * unknown custom field or a search error sets REJECTED and throws. The result is then filtered
	 * by JSD participation and reloaded by id.
	 */
	private Issue findMatchingIssue(String issueKey, Map<String, Object> valueMap) throws EMHProcessingFailureException {
		Issue issueObject = null;
		// An empty key skips both lookups and yields null.
		if (issueKey.length() > 0) {
			try {
				issueObject = fIssueManager.getIssueObject(issueKey);
			} catch (DataAccessException e) {
				String msg = JEMH_PROVIDED_ISSUEKEY + issueKey + "] that could not be looked up, this may be normal if it was an expression";
				LOG.info(msg, e);
			}
			if (issueObject == null) {
				// not an issue key, treat it as a comma delimited list of search terms
				String[] searchTerms = issueKey.split(",");
				for (int i = 0; i<searchTerms.length; i++) {
					String[] aSearchTerm = null;
					if (searchTerms[i].indexOf('=') != -1) {
						// '=' is checked before '~'. Only a single separator gives exactly two
						// parts: "a=b=c" splits into three and is reported as invalid syntax.
						aSearchTerm = searchTerms[i].split("=");
					} else if (searchTerms[i].indexOf('~') != -1) {
						aSearchTerm = searchTerms[i].split("~");
					}
					if (aSearchTerm != null && aSearchTerm.length == 2) {
						String searchTermKey = aSearchTerm[0].trim();
						String searchTermValue = aSearchTerm[1].trim();
						CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
						// Name lookup comes first. With several fields of one name the first
						// returned is used, and a report message names its id.
						Collection<CustomField> cfList = cfm.getCustomFieldObjectsByName(searchTermKey);
						CustomField cf = null;
						if (cfList != null && cfList.isEmpty() == false) {
							if (cfList.size() == 1) {
								LOG.debug("Found ONE CustomFields by name [" + searchTermKey + "]");
								cf = cfList.iterator().next();
							} else {
								cf = cfList.iterator().next();
								String msg = "Found MORE THAN ONE CustomFields by name [" + searchTermKey + "], using the first, id=" + cf.getId();
								LOG.debug(msg);
								fReport.addMessage("Field Processor", msg);
							}
						} else {
							LOG.debug("CF search term not found by name [" + searchTermKey + "], checking as Long type");
							try {
								// A numeric term such as "10010" is tried as a custom field id;
								// "customfield_10010" fails the parse, is reported, and falls
								// through to the full name scan.
								Long id = Long.valueOf(searchTermKey);
								cf = cfm.getCustomFieldObject(id);
							} catch (NumberFormatException nfe) {
								String msg = "CF search term [" + searchTermKey + "] not viable for Long type: " + nfe.getLocalizedMessage();
								LOG.debug(msg);
								fReport.addMessage("Field Processor", msg);
							}
						}
						// The label lets the scan leave both the loop and the enclosing block as
						// soon as a field whose name matches ignoring case is found.
						scanSearchTermCustomFields: {
						if (cf == null) {
							LOG.debug("resorting to full CF name scan to identify CF from search term: [" + searchTermKey + "]");
							List<CustomField> allCustomFields = cfm.getCustomFieldObjects();
							for (Iterator iterator = allCustomFields.iterator(); iterator.hasNext();) {
								CustomField aCF = (CustomField) iterator.next();
								String aCfName = aCF.getName();
								if (searchTermKey.equalsIgnoreCase(aCfName)) {
									LOG.debug("Found matching CF for searchTerm [" + searchTermKey + "] : [" + aCfName + "]");
									cf = aCF;
									break scanSearchTermCustomFields;
								}	
							}
							 
						}
						}
						if (cf == null) {
							String msg = "The matching issue key search term was invalid as the customField [" + searchTermKey + "] could not be found.";
							LOG.warn(msg);
							fReport.addMessage("Hints", msg);
							fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
							throw new EMHProcessingFailureException(msg);
						} else {
							// cf found
							SearchService searchService = ComponentAccessor.getComponent(SearchService.class);
							JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder();
							// The clause is built with like(), a contains-style "~" match,
							// whichever separator the term used.
							Query query = builder.customField(cf.getIdAsLong()).like(searchTermValue).buildQuery();
							try {
								ApplicationUser privUser = fConfig.getPrivilegedUser();
								// Searches as the configured privileged user with an unlimited
								// pager, so the hits are not limited by the sender's own
								// permissions.
								SearchResults<Issue> searchResultsObj = searchService.search(privUser, query, PagerFilter.getUnlimitedFilter());
								List<Issue> searchResults = searchResultsObj.getResults();
								// One hit is used directly. With several hits the first is used
								// and a warning is logged, so the choice follows the search's
								// result order.
								if (searchResults.size() == 1) {
									issueObject = searchResults.get(0);
								} else if (searchResults.size() > 1) {
									issueObject = searchResults.get(0);
									String msg = JEMH_PROVIDED_ISSUEKEY_EXPR + issueKey + "] that returned " + searchResults.size() + " results, 1 was expected, using the first in the list: [" + issueObject.getKey() + "], this may not be what was expected.";
									LOG.warn(msg);
								} else {
									// No hits: when a value map was given (by fixupIssueKey), the
									// field name and value are stored in it so a newly created
									// issue gets that value. Example: "Order=42" puts "Order" →
									// "42".
									if (valueMap != null) {
										String msg = JEMH_PROVIDED_ISSUEKEY_EXPR + issueKey + "] that returned no results.";
										LOG.info(msg);
										LOG.info("Setting the given custom field key with the given value, for creation population");
										valueMap.put(searchTermKey,searchTermValue);
									}
								}
							} catch (SearchException se) {
								String msg = "Unable to execute issueKey search with term [" + issueKey + "]";
								LOG.error(msg,se);
								fReport.addMessage("Exception", msg, se);
								fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
								throw new EMHProcessingFailureException(msg);
							}
						}
					} else {
						// A term without exactly one separator is only reported; the remaining
						// terms are still processed.
						String msg = "Unable to find issue [" + issueKey + "] or execute issueKey search with term [" + searchTerms[i] + "], requires syntax: key=value or key~value, eg CustomField=XXXX";
						LOG.error(msg);
						fReport.addMessage("Field Processor", msg);
					}
				}

			}
		}
		/*
		 * With JSD external comments off, ignore the issue unless the sender is a customer for it or an agent of its project.
		 */
		ApplicationUser senderUser = fEMHMailAndUserUtils.getUserFromSender(fMessage);
		if (issueObject != null && senderUser != null) {
			Project issueProject = issueObject.getProjectObject();
			// Applied only to JSD projects while external comments are disabled. The issue is
			// dropped unless the sender is a customer on it or an agent of its project. If no JSD
			// API is available, the issue is kept.
			if (issueProject != null && EMHProjectAuthUtils.isJSDProject(issueProject) && !fConfig.isJsdExternalCommentsEnabled()) {
				IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
				if (jsdApi != null && !jsdApi.isCustomerForIssue(senderUser, issueObject) && !jsdApi.isAgentForProject(issueProject, senderUser)) {
					String msg = "Directive defined issue key [" + issueObject.getKey() + "] was ignored because the email sender is not an issue participant";
					fReport.addMessage("Jira Service Management", msg);
					issueObject = null;
				}
			}
		}
		if (issueObject != null) {
			// Returns the instance loaded by the issue manager by id, whichever path (direct key
			// or search) found it.
			issueObject = fIssueManager.getIssueObject(issueObject.getId());
		}
		return issueObject;
	}
	/**
	 * Moves every key starting with "wl." (any case) into one map stored under "wl.params",
	 * keeping the original keys. Example: "WL.timeSpent"="2h" becomes "wl.params" →
	 * {"WL.timeSpent":"2h"}. Values are cast to String, so a non-string value throws and fixup()
	 * wraps the error.
	 */
	public void fixupWorklogParams(Map<String, Object> extractedFieldMap) {
		Map<String,String> parameters = new HashMap<>();
		if (extractedFieldMap.size() > 0) {
			Set<String> keySet = extractedFieldMap.keySet();
			for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
				String aKey = (String) iterator.next();
				if (aKey != null) {
					String lcKey = aKey.toLowerCase();
					String WORKLOG_DOT = "wl.";
					if (lcKey.startsWith(WORKLOG_DOT)) {
						String aVal = (String)extractedFieldMap.get(aKey);
						parameters.put(aKey,aVal);
					}
				}
			}
			// Removal happens after the scan, because removing during iteration over the key set
			// would throw ConcurrentModificationException.
			if (parameters.size() > 0) {
				Set<String> parameterKeySet = parameters.keySet();
				for (Iterator iterator = parameterKeySet.iterator(); iterator.hasNext();) {
					String paramKey = (String) iterator.next();
					extractedFieldMap.remove(paramKey);
				}
				extractedFieldMap.put("wl.params",parameters);
			}
		}
	}
	/**
	 * Moves "workflow.*" keys into "workflow.params", stripping the prefix and lower-casing the
	 * remainder. Example: "Workflow.Resolution"="Fixed" gives {"resolution":"Fixed"}. Two keys
	 * that differ only in case collapse into one entry, and the later one in map iteration order
	 * wins.
	 */
	public void fixupWorkflowParams(Map<String, Object> extractedFieldMap) {
		Map<String,String> parameters = new HashMap<>();
		List<String> toRemove = new ArrayList<>();
		if (extractedFieldMap.size() > 0) {
			Set<String> keySet = extractedFieldMap.keySet();
			for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
				String aKey = (String) iterator.next();
				if (aKey != null) {
					String lcKey = aKey.toLowerCase();
					String WORKFLOW_DOT = "workflow.";
					if (lcKey.startsWith(WORKFLOW_DOT)) {
						String realKey = aKey.substring(aKey.indexOf('.')+1).toLowerCase();
						String aVal = (String)extractedFieldMap.get(aKey);
						parameters.put(realKey,aVal);
						toRemove.add(aKey);
					}
				}
			}
		}
		if (parameters.size() > 0) {
			for (Iterator iterator = toRemove.iterator(); iterator.hasNext();) {
				String paramKey = (String) iterator.next();
				extractedFieldMap.remove(paramKey);
			}
			extractedFieldMap.put("workflow.params", parameters);
		}
	}
	/**
	 * Only reports a mismatch between the requested processor name and the current one; processing
	 * continues with the current processor.
	 */
	public void fixupHandler(Map<String, Object> extractedFieldMap) {
		String hintStr = (String) extractedFieldMap.get("processorName");
		if (hintStr != null && hintStr.equalsIgnoreCase(fFieldProcessor.getName()) == false) {
			String msg = "The wanted field processor [" + hintStr + "] does not match the one currently used [" + fFieldProcessor.getName() + "].";
			LOG.warn(msg);
			fReport.addMessage("Field Processor",msg);
		}
	}
	/**
	 * Delegates with the shared hashes and fPreTruncatedBody, which is only set if fixupComment
	 * truncated the body before this call.
	 */
	public void fixupAttachments(Map<String, Object> extractedFieldMap){
		fAttachmentFixer.fixupAttachments(extractedFieldMap,fContext,fHashes,fLocalRelatedIssue,fPreTruncatedBody,fEMHMailAndUserUtils);
	}
	/**
	 * With a "dueDate", a format is chosen (the supplied "dueDateFormat" or configured formats)
	 * and the value is test-parsed in the user's locale. Both keys are dropped if no format fits
	 * or parsing fails. Without one, when creating and default days are configured, a date that
	 * skips weekends is computed and written with Jira's default date format.
	 */
	public void fixupDueDate(Map<String, Object> extractedFieldMap) {
		String dueDateValue = (String)extractedFieldMap.get("dueDate");
		if (dueDateValue != null) {
			EMHDateUtils emhd = new EMHDateUtils(fConfig,fReport);
			String suppliedFormat = (String)extractedFieldMap.get("dueDateFormat");
			emhd.setSuppliedDateFormatString(suppliedFormat);
			String dueDateFormatValue = emhd.getDateFormatStringFor(dueDateValue);
			if (dueDateFormatValue == null) {
				String msg = "No valid DueDate date format found via directive " + (suppliedFormat != null ? ("suppliedFormat=" + suppliedFormat) : "") + " or JEMH/JIRA configuration for date [" + dueDateValue + "] using locale [" + fAuthContext.getLocale() + "]";
				fReport.addMessage("Field Processor", msg);
				extractedFieldMap.remove("dueDate");
				extractedFieldMap.remove("dueDateFormat");
				return;
			} else {
				LOG.info("Determined that format [" + dueDateFormatValue + "] is appropriate for [" + dueDateValue + "]");
				extractedFieldMap.put("dueDateFormat",dueDateFormatValue);
			}
			// The flag and the finally block make sure that every caught failure removes both
			// keys; only a successful parse leaves them in the map.
			boolean worked = false;
			try {
				LOG.debug("About to create a SimpleDateFormat with: [" + dueDateFormatValue + "]");
				DateFormat formatter = new SimpleDateFormat(dueDateFormatValue, fAuthContext.getLocale());
				LOG.debug("About to parse the raw date: [" + dueDateValue + "]");
				Date date = formatter.parse(dueDateValue);
				LOG.debug("About to generate a timestamp from the value");
				new Timestamp(date.getTime());
				LOG.debug("Due Date format and value parsing completed");
				worked = true;
			} catch (IllegalArgumentException | NullPointerException | ParseException e) {
				String msg = "An exception occurred during due date fix-up. Supplied format: " + dueDateFormatValue;
				LOG.error(msg,e);
				fReport.addMessage("Exception",msg,e);
			} finally {
				if (!worked) {
					extractedFieldMap.remove("dueDate");
					extractedFieldMap.remove("dueDateFormat");
				}
			}
		} else {
			if(fConfig.getDefaultDueDateDays() != null && fLocalRelatedIssue == null) {
				// The configured value must be an integer string; anything else throws
				// NumberFormatException, which fixup() wraps.
				int days = Integer.parseInt(fConfig.getDefaultDueDateDays());
				try {
					// Jira's DateUtils turns "Nd" into seconds, which are converted to
					// milliseconds to get the raw target time.
					long secondsElapsed = DateUtils.getDuration(days + "d");
					long targetTime = System.currentTimeMillis() + (secondsElapsed * 1000);
					Date targetDate = new Date(targetTime);
					Calendar c = Calendar.getInstance();
					int daysToAdd = 0;
					// Counts weekend days from today up to the target, one day per step, and today
					// itself is checked first. Example: Thursday with 3 days gives a Sunday
					// target. Friday and Saturday are stepped over and Saturday counts 1, so the
					// first pass ends with 1.
					do {
						int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
						if(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
							daysToAdd += 1;
						}
						c.add(Calendar.DAY_OF_YEAR, 1);
					} while(c.getTime().before(targetDate));
					// The 24L literal forces long arithmetic, so day counts times milliseconds
					// cannot overflow int.
					long delta = daysToAdd * 24L * 60 * 60 * 1000;
					Date updatedTargetDate = new Date(targetTime + delta);
					// A second pass rescans from the target to the extended target, and extra
					// weekend days found there are added. Continuing the example: the Sunday
					// target counts again, giving 2, so the date moves to Tuesday, three working
					// days after Thursday.
					if(daysToAdd > 0) {
						c.setTime(targetDate);
						do {
							int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
							if(dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
								daysToAdd += 1;
							}
							c.add(Calendar.DAY_OF_YEAR, 1);
						} while(c.getTime().before(updatedTargetDate));
					}
					long futureDelta = daysToAdd * 24L * 60 * 60 * 1000;
					Date futureDate = new Date(targetTime + futureDelta);
					c.setTime(futureDate);
					int endDateDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
					// A date still landing on a weekend is pulled back to the Friday before it:
					// Saturday by one day, Sunday by two.
					if(endDateDayOfWeek == Calendar.SATURDAY) {
						futureDate = new Date(futureDate.getTime() - (24L * 60 * 60 * 1000)); //sub 1 day
					} else if(endDateDayOfWeek == Calendar.SUNDAY) {
						futureDate = new Date(futureDate.getTime() - (24L * 2 * 60 * 60 * 1000)); //sub 2 days
					}
					// Both the formatted date and the pattern are stored, so later parsing of
					// "dueDate" uses the same pattern it was written with.
					String dueDateFormatValue = ComponentAccessor.getApplicationProperties().getDefaultBackedText("jira.lf.date.dmy");
					DateFormat formatter = new SimpleDateFormat(dueDateFormatValue, fAuthContext.getLocale());
					String formattedDate = formatter.format(futureDate);
					extractedFieldMap.put("dueDate",formattedDate);
					extractedFieldMap.put("dueDateFormat",dueDateFormatValue);
				} catch (InvalidDurationException e) {
					String msg = "An exception occurred during due date fix-up";
					LOG.error(msg,e);
					fReport.addMessage("Exception",msg,e);
				}
			}
		}
	}
	/**
	 * Without a "comment" directive, the rest of the reader becomes the body. That body is
	 * truncated if needed, falls back to the default comment when empty, and gets body cleanups.
	 * Delimiters are then applied unless the message is a forward match, with create or comment
	 * rules depending on the related issue. Text cut off by delimiters is kept under
	 * "_jemh_strippedContent", and an optional profile prefix is added.
	 */
	public void fixupComment(Map<String, Object> extractedFieldMap, LineNumberReader lnr) {
		CommentDto commentDto = new CommentDto(null);
		// Reads from wherever the caller left the reader, after the directive lines it already
		// consumed, to the end; lines are rejoined with "\n" and the result trimmed.
		if (extractedFieldMap.get("comment") == null && lnr != null) {
			try {
				LOG.debug("Using email body as initial description/comment, starting at line: " + lnr.getLineNumber());
				StringBuilder buff = new StringBuilder();
				String line = lnr.readLine();
				while(line != null) {
					buff.append(line).append("\n");
					line = lnr.readLine();
				}
				String extractedBody = buff.toString().trim();
				if (!extractedBody.isEmpty()) {
					// Embedded base64 attachments are moved into the map first, which may bring
					// the body under the limit. Truncation happens only if it is still too long,
					// and the untouched original is kept for the attachment fixer.
					if (isTruncationRequired(extractedBody)) {
						fPreTruncatedBody = extractedBody; 
						EMHAttachmentUtils attachmentUtils = new EMHAttachmentUtils(fReport,fConfig);
						extractedBody = attachmentUtils.extractBase64EmbeddedAttachments(extractedFieldMap, fPreTruncatedBody);
						if (isTruncationRequired(extractedBody)) {
							extractedBody = truncateComment(extractedBody);
						}
					}
				}
				commentDto.setCurrentComment(extractedBody);
				// An empty body falls back to the configured default comment. After an IOException
				// the comment stays null and nothing below runs.
				if (commentDto.getCurrentComment().isEmpty()) {
					String defaultCommentStr = fConfig.getDefaultComment();
					if (defaultCommentStr != null) {
						commentDto.setCurrentComment(defaultCommentStr); 
					}
				}
			} catch (IOException ioe) {
				String msg = "An exception occurred while trying to get the comment from the message";
				LOG.error(msg,ioe);
				fReport.addMessage("Exception",msg,ioe);
			}
		} else {
			// Reached with a "comment" directive, or with no reader; with neither, the value is
			// null and the map is left unchanged.
			commentDto.setCurrentComment((String)extractedFieldMap.get("comment"));
		}
		if (commentDto.getCurrentComment() != null) {
			// Only body-derived comments go through mapping cleanups; a comment given by directive
			// is kept as written.
			if (extractedFieldMap.get("comment") == null) {
				commentDto.setCurrentComment(applyBodyCleanups(fMappedProjectMapping, commentDto.getCurrentComment()));
			}
			// Messages recognised as forwards skip delimiter stripping entirely, so the forwarded
			// text is not cut at a reply marker.
			if (commentDto.getCurrentComment() != null && fEMHMailAndUserUtils.isEmailAForwardMatch(fMessage) == false) {
				if (fLocalRelatedIssue == null) {
					commentDto = applyDelimitersOnCreate(fMappedProjectMapping, commentDto.getCurrentComment());
				} else {
					commentDto = applyDelimitersOnComment(fMappedProjectMapping, commentDto.getCurrentComment());
				}
			}
			// A blank result writes nothing, so "comment" keeps its earlier value, which is null
			// on the body path.
			if (commentDto.getCurrentComment() != null && commentDto.getCurrentComment().trim().isEmpty() == false) {
				if (extractedFieldMap.get("comment") == null && fConfig.isIndicateWhichHandlerProcessedMail()) {
					String prefix = null;
					int pid = fConfig.getProfileId();
					// The prefix is only added for a positive profile id, e.g. "(i) *Processed by
					// JEMH profile (id=3, pname=Support, processorName=...)*" followed by a blank
					// line.
					if (pid >  0) {
						String profileName = fConfig.getProfileName();
						prefix = "(i) *Processed by JEMH profile (id=" + pid + ", pname=" + profileName + ", processorName=" + fFieldProcessor.getName() + ")*" + "\n";
					} 
					String prefixedContent = (prefix != null ? prefix + "\n" : "") + commentDto.getCurrentComment();
					extractedFieldMap.put("comment", prefixedContent);
				} else {
					extractedFieldMap.put("comment", commentDto.getCurrentComment());
				}
			}
			if (commentDto.getStrippedContent() != null && commentDto.getStrippedContent().isEmpty() == false) {
				extractedFieldMap.put("_jemh_strippedContent", commentDto.getStrippedContent());
			}
		}
	}

	/**
	 * Returns the first mapping flagged as default among the configured project mappings, or null
	 * if there is none.
	 */
	private ProjectMappingItemBean getDefaultProjectMapping() {
		ProjectMappingItemBean def = null;
		List<ProjectMappingItemBean> allMappings = fConfig.getProjectDefaults();
		if (allMappings != null) {
			for (ProjectMappingItemBean aBean : allMappings) {
				if (aBean.isDefault()) {
					def = aBean;
					break;
				}
			}
		}
		return def;
	}
	/**
	 * True only when the limit action is "truncate", the computed limit is non-zero and the body
	 * is longer than it; a 40000-character body with a limit of 32000 qualifies.
	 */
	private boolean isTruncationRequired(String body) {
		String limitExceededAction = fConfig.getIssueCommentLimitExceededAction();
		if("truncate".equals(limitExceededAction)){
			int limit = fConfig.calculateFinalCharLimit();
			return (limit != 0) && (body.length() > limit);
		}
		return false;
	}

	/**
	 * Keeps limit minus 1000 characters and appends " (...)", so a limit of 32000 leaves 31000
	 * characters. Callers only use this when the body is longer than the limit, so the cut never
	 * exceeds the body length; a limit below 1000 leaves just " (...)".
	 */
	private String truncateComment(String body){
		int limit = fConfig.calculateFinalCharLimit();
		int endIdx = ((limit < 1000)? 0 : (limit - 1000)); // avoid a negative end index
		body = body.substring(0, endIdx) + " (...)";
		fReport.addMessage("General","Email body length was longer than the configured comment size limit (" + limit + ") so the " +
				"description/comment body has been truncated. The full email body will be attached to the issue.");
		return body;
	}

	/**
	 * Returns the mapping's own cleanups of the requested type, followed by the global subject or
	 * body regexps from the config. The global value is split on commas, so a regexp that itself
	 * contains a comma is split too. A stored type name that is not a CleanupType constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private List<ProjectMappingCleanupRegexpBean> filterCleanupsFor(ProjectMappingItemBean projectMapping, IJEMHDataTypes.CleanupType requiredType) {
		List<ProjectMappingCleanupRegexpBean> globals = new ArrayList<>();
		if (requiredType == IJEMHDataTypes.CleanupType.subject) {
			String globalSubjectCleanups = fConfig.getSubjectCleanupRegexps();
			if (globalSubjectCleanups != null) {
				String[] fromCsv = globalSubjectCleanups.split(",");
				for (int i=0; i<fromCsv.length; i++) {
					ProjectMappingCleanupRegexpBean aBean = new ProjectMappingCleanupRegexpBean();
					aBean.setRegexp(fromCsv[i]);
					aBean.setType(requiredType.name());
					globals.add(aBean);
				}
			}
		} else if (requiredType == IJEMHDataTypes.CleanupType.body) {
			String globalBodyCleanups = fConfig.getBodyCleanupRegexps();
			if (globalBodyCleanups != null) {
				String[] fromCsv = globalBodyCleanups.split(",");
				for (int i=0; i<fromCsv.length; i++) {
					ProjectMappingCleanupRegexpBean aBean = new ProjectMappingCleanupRegexpBean();
					aBean.setRegexp(fromCsv[i]);
					aBean.setType(requiredType.name());
					globals.add(aBean);
				}
			}
		}
		List<ProjectMappingCleanupRegexpBean> cleanupRegexps = new ArrayList<>();
		if (projectMapping.getCleanupRegexps() != null) {
			cleanupRegexps.addAll(projectMapping.getCleanupRegexps());
			List<ProjectMappingCleanupRegexpBean> toRemove = new ArrayList<>();
			for (Iterator iterator = cleanupRegexps.iterator(); iterator.hasNext();) {
				ProjectMappingCleanupRegexpBean aBean = (ProjectMappingCleanupRegexpBean) iterator.next();
				if (IJEMHDataTypes.CleanupType.valueOf(aBean.getType()) != requiredType) {
					toRemove.add(aBean);
				}
			}
			cleanupRegexps.removeAll(toRemove);
		}
		cleanupRegexps.addAll(globals);
		return cleanupRegexps;
	}
	/**
	 * Applies the default mapping's body cleanups (plus the global ones), then, for a different
	 * mapped mapping, that mapping's cleanups (plus the global ones again). Blacklisted URLs are
	 * removed using the default mapping's project only when no mapping was matched, and otherwise
	 * using the mapped project.
	 */
	private String applyBodyCleanups(ProjectMappingItemBean projectMapping, String currentComment) {
		String ret = currentComment;
		if (currentComment != null) {
			ProjectMappingItemBean defaultPm = getDefaultProjectMapping();
			if (defaultPm != null) {
				List<ProjectMappingCleanupRegexpBean> cleanupRegexps = filterCleanupsFor(defaultPm,IJEMHDataTypes.CleanupType.body);
				ret = applyMappingCleanup(ret,cleanupRegexps);
				if (projectMapping == null) {
					Project p = fProjectManager.getProjectObjByKey(defaultPm.getProjectKey());
					if (fAos != null && ret != null && p != null) {
						ret = fEMHMailAndUserUtils.removeBlacklistUrls(p,ret);
					}
				}
			}
			if (projectMapping != null) {
				if (defaultPm == null || defaultPm.getId() != projectMapping.getId()) {
					List<ProjectMappingCleanupRegexpBean> cleanupRegexps = filterCleanupsFor(projectMapping,IJEMHDataTypes.CleanupType.body);
					ret = applyMappingCleanup(ret,cleanupRegexps);
					Project p = fProjectManager.getProjectObjByKey(projectMapping.getProjectKey());
					if (fAos != null && ret != null && p != null) {
						ret = fEMHMailAndUserUtils.removeBlacklistUrls(p,ret);
					}
				}
			}
		}
		return ret;
	}
	/**
	 * The regexps are set on the shared utils object immediately before cleanupBodyIfRequired
	 * reads them, so each call uses exactly the list passed here.
	 */
	private String applyMappingCleanup(String currentComment, List<ProjectMappingCleanupRegexpBean> cleanupRegexps) {
		String ret = currentComment;
		if (cleanupRegexps != null) {
			String[] arr = new String[cleanupRegexps.size()];
			int i = 0;
			for (ProjectMappingCleanupRegexpBean aBean : cleanupRegexps) {
				arr[i++] = aBean.getRegexp();
			}
			fEMHMailAndUserUtils.setCleanupOverrideRegexps(arr);
			ret = fEMHMailAndUserUtils.cleanupBodyIfRequired(currentComment);
		}
		return ret;
	}
	/**
	 * applyBodyDelimiters returns the part of the text that is kept. The stripped content is taken
	 * as everything after that length, which relies on the kept text being a prefix of the input.
	 * Example: "Hi\n-----Original-----\nold", kept as "Hi\n", strips "-----Original-----\nold".
	 */
	private CommentDto applyDelimitersOnCreate(ProjectMappingItemBean context, String currentComment) {
		CommentDto ret = new CommentDto(currentComment);
		if (ret.getCurrentComment() != null) {
			List<ProjectMappingBodyDelimRegexpBean> delimiters = getDelimitersForCreate(context);
			String[] arr = new String[delimiters.size()];
			int i = 0;
			for (ProjectMappingBodyDelimRegexpBean aBean : delimiters) {
				arr[i++] = aBean.getRegexp();
			}
			String modified = fEMHMailAndUserUtils.applyBodyDelimiters(ret.getCurrentComment(), arr);
			ret.setStrippedContent(ret.getCurrentComment().substring(modified.length()));
			ret.setCurrentComment(modified);	
		}
		return ret;
	}
	/**
	 * The text is wrapped in newlines so that line-anchored patterns also see its first and last
	 * lines. Built-in quote stripping runs before the delimiters, and the stripped content is
	 * measured against the quote-stripped text, so quoted lines removed earlier are not part of
	 * it.
	 */
	private CommentDto applyDelimitersOnComment(ProjectMappingItemBean context, String currentComment) {
		CommentDto ret = new CommentDto(currentComment);
		if (ret.getCurrentComment() != null) {
			ret.setCurrentComment("\n" + ret.getCurrentComment() + "\n");
			String modified = stripBuiltInQuotes(ret.getCurrentComment());
			String quoteStripped = modified;
			List<ProjectMappingBodyDelimRegexpBean> commentRegexps = getDelimitersForComment(context);
			String[] arr = new String[commentRegexps.size()];
			int i = 0;
			for (ProjectMappingBodyDelimRegexpBean aBean : commentRegexps) {
				arr[i++] = aBean.getRegexp();
			}
			modified = fEMHMailAndUserUtils.applyBodyDelimiters(modified,arr);
			ret.setStrippedContent(quoteStripped.substring(modified.length()));
			ret.setCurrentComment(modified);	
		}
		return ret;
	}
	/**
	 * Keeps the mapping's delimiters flagged for comments, then appends the default mapping's
	 * comment delimiters unless the given mapping is the default itself, so no pattern is listed
	 * twice.
	 */
	private List<ProjectMappingBodyDelimRegexpBean> getDelimitersForComment(ProjectMappingItemBean projectMapping) {
		List<ProjectMappingBodyDelimRegexpBean> bodyDelimters = new ArrayList<>();
		if (projectMapping != null && projectMapping.getBodyDelimiterRegexps() != null) {
			bodyDelimters.addAll(projectMapping.getBodyDelimiterRegexps());
			// prune delimiters not used on comment
			if (bodyDelimters.isEmpty() == false) {
				List<ProjectMappingBodyDelimRegexpBean> toRemove = new ArrayList<>();
				for (Iterator iterator = bodyDelimters.iterator(); iterator.hasNext();) {
					ProjectMappingBodyDelimRegexpBean aBean = (ProjectMappingBodyDelimRegexpBean) iterator.next();
					if (aBean.isUseOnComment() == false) {
						toRemove.add(aBean);
					}	
				}
				bodyDelimters.removeAll(toRemove);
			}
		}
		boolean addDefaultProjectMappingDelims = true;
		if (projectMapping != null) {
			if (projectMapping.isDefault()) {
				// avoid repetition
				addDefaultProjectMappingDelims = false; // already added!
			}
		}
		if (addDefaultProjectMappingDelims) {
			List<ProjectMappingBodyDelimRegexpBean> defaultProjecftMappingDelims = fConfig.getDefaultMapping().getBodyDelimiterRegexps();
			if (defaultProjecftMappingDelims != null) {
				for (Iterator iterator = defaultProjecftMappingDelims.iterator(); iterator.hasNext();) {
					ProjectMappingBodyDelimRegexpBean aBean = (ProjectMappingBodyDelimRegexpBean) iterator.next();
					if (aBean.isUseOnComment() == true) {
						bodyDelimters.add(aBean);
					}	
				}
			}
		}
		return bodyDelimters;
	}
	/**
	 * Same as the comment variant but uses the create flag. Here a missing default mapping is
	 * tolerated, and the list then holds only the given mapping's delimiters.
	 */
	private List<ProjectMappingBodyDelimRegexpBean> getDelimitersForCreate(ProjectMappingItemBean projectMapping) {
		List<ProjectMappingBodyDelimRegexpBean> bodyDelimters = new ArrayList<>();
		if (projectMapping != null && projectMapping.getBodyDelimiterRegexps() != null) {
			bodyDelimters.addAll(projectMapping.getBodyDelimiterRegexps());
			// prune delimiters not used on create
			if (bodyDelimters.isEmpty() == false) {
				List<ProjectMappingBodyDelimRegexpBean> toRemove = new ArrayList<>();
				for (Iterator iterator = bodyDelimters.iterator(); iterator.hasNext();) {
					ProjectMappingBodyDelimRegexpBean aBean = (ProjectMappingBodyDelimRegexpBean) iterator.next();
					if (aBean.isUseOnCreate() == false) {
						toRemove.add(aBean);
					}	
				}
				bodyDelimters.removeAll(toRemove);
			}
		}
		ProjectMappingItemBean defaultMapping = fConfig.getDefaultMapping();
		if (defaultMapping != null) {
			if (defaultMapping.getBodyDelimiterRegexps() != null) {
				boolean addDefaultProjectMappingDelims = true;
				if (projectMapping != null) {
					if (projectMapping.isDefault()) {
						// avoid repetition
						addDefaultProjectMappingDelims = false; // already added!
					}
				}
				if (addDefaultProjectMappingDelims) {
					List<ProjectMappingBodyDelimRegexpBean> defaultProjecftMappingDelims = defaultMapping.getBodyDelimiterRegexps();
					if (defaultProjecftMappingDelims != null) {
						for (Iterator iterator = defaultProjecftMappingDelims.iterator(); iterator.hasNext();) {
							ProjectMappingBodyDelimRegexpBean aBean = (ProjectMappingBodyDelimRegexpBean) iterator.next();
							if (aBean.isUseOnCreate() == true) {
								bodyDelimters.add(aBean);
							}	
						}
					}
				}
			}
		}
		return bodyDelimters;
	}
	/**
	 * Runs only when quote stripping is enabled. A result that is entirely blank is reported as a
	 * hint but still returned, so the comment may end up empty.
	 */
	private String stripBuiltInQuotes(String body) {
		String modified = body;
		if (fConfig.isStripQuotes()) {
			if (modified != null) {
				QuotedCommentRemover stripper = new QuotedCommentRemover();
				modified = stripper.stripQuotedLines(modified, fReport);
				if (modified != null && modified.trim().isEmpty()) {
					String msg = "Strip Quotes has removed ALL body content. To turn this off, go to the Email -> Pre-Processing tab on your profile configuration";
					LOG.debug(msg);
					fReport.addMessage("Hints", msg);
				}
			}
		}
		return modified;
	}
	/**
	 * The summary comes from the "summary" directive, else "_jemh_FallbackSummary", else the
	 * subject. When commenting that is the raw message subject through CharTypeFilter; when
	 * creating it is the metadata subject. Failing all of these, the default summary is used, or
	 * the outcome is set to REJECTED. Forward prefixes, newlines and tabs are removed. The cleaned
	 * text is written as "summary" only when creating, and only if the cleanups changed it.
	 */
	public void fixupSummary(Map<String, Object> extractedFieldMap) {
		String mapDefinedSummary = (String)extractedFieldMap.get("summary");
		String fallbackSummary = (String)extractedFieldMap.get("_jemh_FallbackSummary");
		if (mapDefinedSummary != null && mapDefinedSummary.trim().length() > 0) {
			LOG.debug("Using mapDefinedSummary as summary");
		} else if (fallbackSummary != null && fallbackSummary.trim().length() > 0) {
			mapDefinedSummary = fallbackSummary;
			LOG.debug("Using fallbackSummary as summary");
		} else {
			try {
				// A MessagingException leaves the value null, which leads to the default-summary
				// branch below.
				mapDefinedSummary = (fLocalRelatedIssue != null) ? CharTypeFilter.filterText(fMessage.getSubject()) : fMessageMetaData.getSubject();
				LOG.debug("Using email subject (from original message) line as summary");
			} catch (MessagingException e) {
				LOG.warn("Error getting subject from email",e);
			}
		}
		if (mapDefinedSummary == null || mapDefinedSummary.trim().length() == 0) {
			String defaultSummary = fConfig.getDefaultSummary();
			if (defaultSummary != null && defaultSummary.length() > 0) {
				LOG.debug("No summary provided, using default");
				mapDefinedSummary = defaultSummary;
			} else {
				String msg = "No summary provided via directive or email subject, and there is no default. This message will eventually be rejected.";
				LOG.debug(msg);
				fReport.addMessage("Hints", msg);
				fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
			}
		} else {
			// strip known forward prefixes
			String prefixCsv = fConfig.getForwardSubjectPrefixes();
			// Prefixes are stripped repeatedly. With "Fw:,Fwd:", "FW: Fwd: Order" becomes "Fwd:
			// Order" and then "Order". Empty entries are skipped, because every string starts with
			// "" and the loop would never end.
			if (prefixCsv != null) {
				String[] prefixCsvSplit = prefixCsv.split(",");
				boolean matched;
				do {
					matched = false;
					for (int i=0; i<prefixCsvSplit.length; i++) {
						String aPrefix = prefixCsvSplit[i];
						if (!aPrefix.isEmpty() && mapDefinedSummary.toLowerCase().startsWith(aPrefix.toLowerCase())) {
							mapDefinedSummary = mapDefinedSummary.substring(aPrefix.length(), mapDefinedSummary.length()).trim();
							matched = true;
							break; //out of for loop to continue the chain stripping
						}
					}
				} while (matched);
			}
		}
		if (mapDefinedSummary != null) {
			mapDefinedSummary = mapDefinedSummary.replace('\n',' ');
			mapDefinedSummary = mapDefinedSummary.replace('\r',' ');
			mapDefinedSummary = mapDefinedSummary.replace('\t',' ');
			SubjectCleanupProcessor subjectCleaner = new SubjectCleanupProcessor(fConfig,fReport);
			String cleanedSummary = subjectCleaner.applyProjectMappingSubjectCleanups(fMappedProjectMapping,mapDefinedSummary);
			// "_jemh_FallbackSummary" below receives the prefix-stripped but uncleaned text; only
			// "summary" gets the cleaned version.
			if (!cleanedSummary.equals(mapDefinedSummary)) {
				if (fLocalRelatedIssue == null) {
					extractedFieldMap.put("summary", cleanedSummary);
				}
			}
			// With a limit of 255, a 300-character summary becomes its first 252 characters plus
			// "...".
			if (mapDefinedSummary.length() > SUMMARY_MAX_LEN) {
				mapDefinedSummary = mapDefinedSummary.substring(0, SUMMARY_MAX_LEN-3) + "...";
				extractedFieldMap.put("_jemh_FallbackSummary",mapDefinedSummary);
			} else if (mapDefinedSummary.trim().length() > 0) {
				extractedFieldMap.put("_jemh_FallbackSummary",mapDefinedSummary);
			} else {
				if (fConfig.getDefaultSummary() != null) {
					extractedFieldMap.put("summary", fConfig.getDefaultSummary());
				}
			}
		}
	} 
	/**
	 * A given assignee, whether a String or an InternetAddress, is reduced to a case-adjusted user
	 * value. Without one, a sub-address such as "user+ABC@domain" on the catch address may name
	 * the assignee. Afterwards "firstCCIsAssignee" and then "first valid user" can override
	 * either, but only with users assignable in the map's project.
	 */
	public void fixupAssignee(Map<String, Object> extractedFieldMap) {
		LOG.info("fixupAssignee");
		Object assigneeObj = extractedFieldMap.get("assignee");
		String projectKey = (String)extractedFieldMap.get("project");
		Project project = null;
		if (projectKey != null) {
			project = getProjectByKeyOrName(projectKey);
		}
		if (assigneeObj != null) {
			String updatedAssignee = null;
			if (assigneeObj instanceof String) {
				updatedAssignee = fEMHMailAndUserUtils.translateCaseIfNeeded((String)extractedFieldMap.get("assignee"));
				extractedFieldMap.put("assignee", updatedAssignee);
			} else if (assigneeObj instanceof InternetAddress) {
				InternetAddress basicEmail = (InternetAddress)extractedFieldMap.get("assignee");
				updatedAssignee = fEMHMailAndUserUtils.translateCaseIfNeeded(basicEmail.getAddress());
				extractedFieldMap.put("assignee",updatedAssignee);
			}
		} else if (fConfig.isProjectAutoAssignSubAddresses()) {
			LOG.debug("isProjectAutoAssignSubAddresses() set, looking to locate user from email of expected format user+key@domain");
			InternetAddress jemhAddressee = fMessageMetaData.getCatchEmailMatch();
			if (jemhAddressee != null) {
				String jemhAddresseeStr = jemhAddressee.getAddress();
				LOG.info("Checking for sub address match in: " + jemhAddresseeStr);
				// Group 1 takes everything up to the last '+', '#' or '|' that is followed only by
				// letters before '@'. For "user+ABC@domain" that is "user", which is then looked
				// up as a user name.
				Pattern p = Pattern.compile("(.*)[+|#]([a-z|A-Z]*)([@].*)");
				Matcher m = TimeLimitedMatcherFactory.matcher(p, jemhAddresseeStr);
				ApplicationUser assignee = null;
				try {
					if (m.find()) {
						if (m.groupCount() == 3) {
							String assigneeStr = m.group(1);
							LOG.info("Sub Address match: " + assigneeStr);
							assignee = fUserManager.getUserByName(assigneeStr);
							if (assignee != null) {
								LOG.info("Matched assignee: " + assignee.getName() + ", deferring security checks, JIRA will enforce.");
							}
							if (assignee != null) {
								extractedFieldMap.put("assignee",assignee.getName());
							} else {
								LOG.info("No match for assignee in format username+projectkey@place.com : " + assigneeStr);
							}
						}
					}
				} catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
					LOG.warn("Timeout evaluating regular expression",e);
				} catch (Exception e) {
					LOG.warn("Exception evaluating regular expression",e);
				}
			}

		}
		boolean gotAssigneeFromCC = false;
		ApplicationUser newAssignee = null;
		String[] ccHandling = fConfig.getCCHandling();
		if (ccHandling != null) {
			for (int i=0; i<ccHandling.length; i++) {
				// Only the first CC recipient is considered; if it is not a user, is not
				// assignable, or no project is known, no CC assignee is set.
				if (ccHandling[i].equals("firstCCIsAssignee")) {
					try {
						Address[] ccRecipients = fMessage.getRecipients(Message.RecipientType.CC);
						if (ccRecipients != null && ccRecipients.length > 0) {
							InternetAddress raw = (InternetAddress)ccRecipients[0];
							InternetAddress sanitized = FromAddressExtractor.sanitizeAddress(raw);
							if (sanitized != null) {
								JiraThreadLocalUtils.preCall();
								ApplicationUser aUser = UserUtils.getUserByEmail(sanitized.getAddress());
								if (aUser != null) {
									if (project != null) {
										if (isUserAssignable(aUser, project)) {
											String aUserName = aUser.getUsername();
											if (aUserName != null && !aUserName.isEmpty()) {
												extractedFieldMap.put("assignee",aUserName);
												gotAssigneeFromCC = true;
												newAssignee = aUser;
												// This break only leaves the loop over CC handling
												// options, after the first CC user has been
												// accepted.
												break;
											}
										}
									}
								}
							}
						}
					} catch (MessagingException e) {
						LOG.error("MessagingException in fixupAssignee (Unable to extract message CC addresses)",e);
					}
				}
			}
		}
		// Recipients are tried in getAllRecipients order (To, then Cc, then Bcc), and the first
		// one that maps to an assignable user wins; this is skipped if a CC assignee was already
		// found.
		if (fConfig.isAssigneeFirstValidUser() && !gotAssigneeFromCC) {
			try {
				Address[] allRecipients = fMessage.getAllRecipients();
				if (allRecipients != null && allRecipients.length > 0) {
					for (int i=0; i<allRecipients.length; i++) {
						InternetAddress aRecipient = (InternetAddress)allRecipients[i];
						String aUserName = fEMHMailAndUserUtils.getUserByEmail(aRecipient);
						if (aUserName != null) {
							ApplicationUser aUser = fEMHMailAndUserUtils.getUserByValue(aUserName);
							if (aUser != null) {
								if (project != null) {
									if (isUserAssignable(aUser, project)) {
										extractedFieldMap.put("assignee",aUserName);
										newAssignee = aUser;
										break;
									}
								}
							}
						}
					}
				}
			} catch (MessagingException e) {
				LOG.error("MessagingException in fixupAssignee (Unable to extract message recipient addresses)",e);
			}
		}
		if (newAssignee != null) {
			fReport.addMessage("General", (gotAssigneeFromCC ? "First email CC user" : "First valid assignee user") + " found and is Assignable [" + newAssignee.getUsername() + "] , using over any supplied/derived assignee");
		}
	}
	/**
	 * Asks Jira's permission manager whether the user holds the assignable-user permission in the
	 * project.
	 */
	private boolean isUserAssignable(ApplicationUser aUser, Project project) {
		return ComponentAccessor.getPermissionManager().hasPermission(ProjectPermissions.ASSIGNABLE_USER, project, aUser);
	}
	/**
	 * Resolves the sender and stores it as "emailSenderAsUser" for fixupWatchers, applying
	 * auto-join groups as configured. When creating with the override set, the default reporter
	 * wins outright. Otherwise determineReporter chooses between the supplied reporter, the sender
	 * and the default reporter. Whatever ends up under "reporter" is then resolved into fReporter.
	 */
	public void fixupReporter(Map<String, Object> extractedFieldMap) throws InvalidDirectiveDataException {
		Object reporterValue = extractedFieldMap.get("reporter");
		String userID = null;
		String defaultReporter = fConfig.getDefaultReporterUserKey();
		ApplicationUser sender = null;
		String senderId = null;
		try {	
			InternetAddress senderEmailAddress = fMessageMetaData.getFrom();
			sender = fEMHMailAndUserUtils.getUserFromSender(fMessage);
			if (sender != null) {
				LOG.debug("Sender found from message: " + sender.getName());
				senderId = sender.getName();
				extractedFieldMap.put("emailSenderAsUser", senderId);
				
				// A null condition skips auto-join. "forAllJiraUsers" always applies it, while
				// "onCreationOrForUsersWithoutGroups" applies it only when the sender currently
				// has no groups.
				IJEMHDataTypes.UserAutoJoinGroupCondition autoJoinCondition = fConfig.getAutoJoinGroupCond();
				if (autoJoinCondition == null) {
					LOG.info("Not auto-joining user, as condition is not defined");
				} else if (autoJoinCondition.equals(IJEMHDataTypes.UserAutoJoinGroupCondition.forAllJiraUsers)) {
					assertAutoJoinGroupMembership(sender, senderId);
				} else if (autoJoinCondition.equals(IJEMHDataTypes.UserAutoJoinGroupCondition.onCreationOrForUsersWithoutGroups)) {
					Collection<Group> senderGroups = fGroupManager.getGroupsForUser(sender);
					if (senderGroups.isEmpty()) {
						assertAutoJoinGroupMembership(sender);
					}
				} else {
					LOG.info("Not auto-joining user, as condition is : " + autoJoinCondition.name());
				}
			} else {
				LOG.debug("No JIRA user found from sender of Message");
			}
			// The override applies only when creating; when commenting, the reporter is still
			// derived normally.
			if (fConfig.isDefaultReporterOverridesDerivedReporter() && defaultReporter != null &&  fLocalRelatedIssue == null) {
				extractedFieldMap.put("reporter", defaultReporter);
				updateReporter(ComponentAccessor.getUserManager().getUserByKey(defaultReporter));
				LOG.debug("Setting reporter as defaultReporter: " + defaultReporter);
			} else {
				if (sender != null) {
					boolean overrideUnprivSenderReporter = fEMHMailAndUserUtils.overrideUnprivSenderReporter(sender.getName());
					// Dropping the sender makes determineReporter fall back to the supplied
					// reporter or the default reporter.
					if (overrideUnprivSenderReporter) {
						sender = null; /* NB reporter will then be forced to given reporter or default reporter if no given reporter, check the logic below.*/
					}
				}
				String chosenReporter = determineReporter(defaultReporter,sender,reporterValue);
				if (chosenReporter != null) {
					extractedFieldMap.put("reporter",chosenReporter);
				} else {
					LOG.debug("Unable to set field [reporter] at this time, The nominated reporter is invalid, the sender [" + senderEmailAddress + "] is not a registered user, the defaultReporter could not be found either and createUsers is off.");
				}
			}
			// The final value is resolved again and pushed through updateReporter, so fReporter
			// becomes null if it no longer resolves. Exceptions here are only reported and leave
			// fReporter unchanged.
			String id = (String)extractedFieldMap.get("reporter");
			if (id != null) {
				LOG.debug("Validating reporter: " + id);
				try {
					updateReporter(fEMHMailAndUserUtils.getUserByValue(id)); 
					if (fReporter != null) {
						LOG.debug("Reporter was found: " + fReporter.getDisplayName() + " " + fReporter.getEmailAddress());
					}
				} catch (Exception e) {
					String msg = "Unhandled exception while trying to get potential reporter";
					LOG.error(msg,e);
					fReport.addMessage("Exception", msg, e);
				}
			}
		} catch (MessagingException me) {
			String msg = "Unable to lookup user with ID [" + userID + "]";
			LOG.error(msg,me);
			fReport.addMessage("Exception", msg, me);
			throw new InvalidDirectiveDataException(msg + " : " + me.getLocalizedMessage());
		} 
		if (extractedFieldMap.get("reporter") != null) {
			LOG.info("Set reporter : " + extractedFieldMap.get("reporter"));
		} else {
			LOG.info("No reporter set during fixup");
		}
	}

	/**
	 * Each later rule overwrites the earlier one, giving the precedence valid supplied reporter,
	 * then sender, then default reporter. Example: supplied "bob" is unknown and the sender is
	 * "alice", so the result is "alice" with a report message about the sender fallback. A valid
	 * supplied reporter clears the message. The supplied value must be a String.
	 */
	private String determineReporter(String defaultReporter, ApplicationUser sender ,Object reporterValue) {
		String reporter = null;
		String reportMessage = null;
		if (defaultReporter != null) {
			reporter = defaultReporter;
			LOG.debug("Setting reporter as defaultReporter: " + defaultReporter);
			UserManager userManager = fUserManager;
			// The default reporter is a user key; the user's name appears in the report message
			// when the key resolves, and the key itself otherwise.
			userManager.getUserByKey(defaultReporter);
			ApplicationUser defaultReporterUser = userManager.getUserByKey(defaultReporter);
			String defaultReporterName = defaultReporter;
			if (defaultReporterUser != null) {
				defaultReporterName = defaultReporterUser.getName() != null ? defaultReporterUser.getName() : defaultReporter;
			}
			reportMessage = "Neither the specified reporter or sender user could be found in Jira, falling back to the Default Reporter user [" + defaultReporterName + "]" + " for [" + "reporter" + "] field.";
		}
		if (sender != null) {
			String fallbackUserId = sender.getName();
			LOG.debug("Setting reporter as sender: " + fallbackUserId);
			reportMessage = "The specified reporter could not be found in Jira, falling back to the sending Jira user [" + fallbackUserId + "] for [" + "reporter" + "] field";
			reporter = fallbackUserId;
		}
		if (reporterValue != null) {
			LOG.debug("A reporter is set, getting user");
			String userID = ((String)reporterValue).trim();
			LOG.debug("reporter userId=" + userID);
			ApplicationUser aUser = fEMHMailAndUserUtils.getUserByValue(userID);
			if (aUser != null) {
				LOG.debug("setting reporter User object: " + userID);
				reportMessage = null;
				reporter = userID;
			}
		}
		if (reportMessage != null) {
			fReport.addMessage("Field Processor",reportMessage);
		}
		return reporter;
	}

	/**
	 * Every change of reporter goes through here, keeping the custom-field/JSM fixer's reporter
	 * equal to fReporter.
	 */
	private void updateReporter(ApplicationUser reporter) {
		fReporter = reporter;
		fEmailCustomFieldAndJsmFixer.setReporter(fReporter);
	}
	
	/**
	 * Used for users without groups. Any exception from adding auto-join groups is logged and
	 * swallowed, so reporter handling continues.
	 */
	private void assertAutoJoinGroupMembership(ApplicationUser sender) {
		LOG.debug("Fixing new watchers group membership (for JIRA users without groups)");
		try {
			LOG.info("Asserting auto-join group membership for : " + sender.getName());
			fEMHMailAndUserUtils.assertAutoJoinGroupMembership(sender);
		} catch (Exception e) {
			LOG.error("Unhandled Exception (Unable to add user auto-join groups for pre-existing user)",e);
		}
		
	}
	/**
	 * Used for the all-users condition; it behaves like the one-argument overload except that it
	 * logs the sender id.
	 */
	private void assertAutoJoinGroupMembership(ApplicationUser sender, String senderId) {
		try {
			LOG.info(ASSERTING_AUTOJOIN_GROUP_FOR + senderId);
			fEMHMailAndUserUtils.assertAutoJoinGroupMembership(sender);
		} catch (Exception e) {
			LOG.error("Unhandled Exception (Unable to add user auto-join groups for pre-existing user)",e);
		}
		
	}
	/**
	 * For "toWatcher" CC handling with a distribution list LDAP config, joins the current watchers
	 * with the final recipient user keys. The result is written back as a de-duplicated list of
	 * strings. That list mixes names and keys; fixupWatchers resolves each entry through
	 * getUserByValue, and the set does not keep the original order.
	 */
	private void applyLdapDistributionGroups(Map<String, Object> extractedFieldMap) {
		LdapDetailsDTO dlConfig = fConfig.getDlLdapConfig();
		if (dlConfig != null) {
			LOG.debug("Found DistributionList ldap config - adding extracted watchers");
			String[] ccHandling = fConfig.getCCHandling();
			if (ccHandling != null) {
				for (int i=0; i<ccHandling.length; i++) {
					if (ccHandling[i].equals("toWatcher")) {
						LOG.debug("applyLdapDistributionGroups() : TO_WATCHER");
						Set<String> watcherStringSet = new HashSet<String>();
						{
							Iterator<String> watcherIterator = getIteratorForField(extractedFieldMap, "watchers");
							if (watcherIterator != null) {
								while (watcherIterator.hasNext()) {
									String currentUser = watcherIterator.next();
									watcherStringSet.add(currentUser);
								}
							}
							// add the user keys of the distribution list recipients
							Set<String> userKeys = fConfig.getMessageMetaData().getFinalRecipientUserKeys();
							watcherStringSet.addAll(userKeys);
							extractedFieldMap.put("watchers",new ArrayList<String>(watcherStringSet));
						}
					}
				}
			}
		}
	}
	/**
	 * Builds the watcher set from several sources. These are the "watchers" entries (minus the
	 * default reporter), the reporter and the sender when adding the sender is enabled on
	 * creation, CC users and distribution list users. Blacklisted addresses are removed and
	 * auto-join groups applied. With "treat unprivileged as non-Jira", users without browse
	 * permission or without groups move to "_jemh_nonJiraWatchers". "watchers" becomes a list of
	 * users only when the set is non-empty.
	 */
	public void fixupWatchers(Map<String, Object> extractedFieldMap) {
		Set<ApplicationUser> ccWatchers = new HashSet<ApplicationUser>();
		Iterator<String> iter = getIteratorForField(extractedFieldMap,"watchers");
		String currentUser = null;
		String defaultReporter = fConfig.getDefaultReporterUserKey();
		if (iter != null) {
			while(iter.hasNext()) {
				currentUser = iter.next();
				if (defaultReporter != null && (currentUser == null || defaultReporter.equalsIgnoreCase(currentUser))) {
					continue; // skip the default reporter
				}
				if (currentUser.trim().length() > 0) {
					ApplicationUser u = fEMHMailAndUserUtils.getUserByValue(currentUser);
					if (u != null) {
						if (defaultReporter != null) {
							if (!defaultReporter.equalsIgnoreCase(currentUser)) {
								ccWatchers.add(u);
							}
						} else {
							ccWatchers.add(u);
						}
					} else {
						String msg = "The user [" + currentUser + "] could not be found so cannot be considered for adding as watcher (" + 
					"createUsers" + " is set to: " + fConfig.isCreateUsers() + ")";
						LOG.debug(msg);
						fReport.addMessage("Field Processor", msg);
					}
				}
			}
		}
		boolean reporterIsDefaultUser = false;
		String projectStr = (String)extractedFieldMap.get("project");
		Project projectObj = fProjectManager != null ? fProjectManager.getProjectObjByKey(projectStr) : null;
		// Counts as creation only when neither an "issueKey" nor a directive-defined issue remains
		// in the map.
		boolean duringCreation = extractedFieldMap.get("issueKey") == null && extractedFieldMap.get("_jemh_directiveDefinedIssue") == null;
		// hasProjectPermission also succeeds when the logged-in context user can browse, so this
		// can be true for a reporter who cannot browse.
		boolean reporterCanBeWatcher = projectObj != null ? hasProjectPermission(ProjectPermissions.BROWSE_PROJECTS, projectObj, fReporter,duringCreation) : false;
 		if (projectObj != null && defaultReporter != null && fReporter != null) {
			reporterIsDefaultUser = fReporter.getName().equalsIgnoreCase(defaultReporter);
			// An unprivileged reporter is replaced by the default reporter when unprivileged users
			// are treated as non-Jira; that reporter is then never added as a watcher.
			if (projectStr != null && !reporterCanBeWatcher && fConfig.isTreatUnprivilegedAsNonJira()) {
				this.updateReporter(fUserManager.getUserByKey(defaultReporter));
				reporterIsDefaultUser = true;
			}
		}
		if (!reporterIsDefaultUser && fReporter != null && duringCreation && fConfig.isAddSenderAsWatcher()) {
			if (reporterCanBeWatcher) {
				boolean present = false;
				for (ApplicationUser aUser : ccWatchers) {
					// compare by user name
					if (aUser.getName().equals(fReporter.getName())) {
						present = true;
						break;
					}
				}
				if (!present) {
					ccWatchers.add(fReporter);
				}	
			}
		}
		// Set by fixupReporter when the sender maps to a user; it is looked up again by name here.
		String senderId = (String)extractedFieldMap.get("emailSenderAsUser");
		if (senderId != null && duringCreation) {
			ApplicationUser nonJiraUser = ComponentAccessor.getUserManager().getUserByName(senderId);
			if (nonJiraUser != null) {
				if (fConfig.isAddSenderAsWatcher()) {
					if (reporterCanBeWatcher) {
						boolean present = false;
						for (Iterator iterator = ccWatchers.iterator(); iterator.hasNext();) {
							ApplicationUser user = (ApplicationUser) iterator.next();
							if (user.equals(nonJiraUser)) {
								present = true;
								break;
							}
						}
						if (present == false) {
							ccWatchers.add(nonJiraUser);
						}
					}	
				}
			} else {
				LOG.info("fixupWatchers, unable to add user as watcher, user not found: " + senderId + ", is " + "createUsers" + " set?");
			}
		}
		
		String[] ccHandling = fConfig.getCCHandling();
		List<ApplicationUser> ccUsers = null;
		if (ccHandling != null) {
			for (int i=0; i<ccHandling.length; i++) {
				// Only the first "toWatcher" option is processed; the break ends the loop after
				// it.
				if (ccHandling[i].equals("toWatcher")) {
						ccUsers = getValidWatcherUsersFromCC(extractedFieldMap);
						updateWatcherList(ccWatchers, ccUsers);
						// add the users resolved from LDAP distribution lists
						LdapDetailsDTO dlConfig = fConfig.getDlLdapConfig();
						if (dlConfig != null) {
							Set<String> userKeys = fConfig.getMessageMetaData().getFinalRecipientUserKeys();
							for(String aUserKey : userKeys) {
								ApplicationUser aUser = fUserManager.getUserByKey(aUserKey);
								if (aUser != null) {
									ccWatchers.add(aUser);
								} else {
									LOG.warn("User not found by key so will not be added as watcher: " + aUserKey);
								}
							}
						}
					break;
				}
			}
		}
		if (!ccWatchers.isEmpty()) {
			// Each entry is compared to the user's address ignoring case, and otherwise used as a
			// whole-string regex through String.matches. An entry such as "noreply.*" removes any
			// address starting with "noreply". An entry that is not a valid regex still works as a
			// plain address.
			String[] blacklistedRecipients = fConfig.getBlacklistRecipients();
			if (blacklistedRecipients != null) {
				if (blacklistedRecipients.length > 0) {
					List<ApplicationUser> toRemove = new ArrayList<>();
					for(Iterator<ApplicationUser> iterator = ccWatchers.iterator(); iterator.hasNext();) {
						ApplicationUser appUser = iterator.next();
						String appUserEmail = appUser.getEmailAddress();
						for (int i=0; i<blacklistedRecipients.length; i++) {
							try {
								if (appUserEmail != null && (appUserEmail.equalsIgnoreCase(blacklistedRecipients[i]) || appUserEmail.matches(blacklistedRecipients[i]))) {
										LOG.debug("Matched on blacklisted recipient [" + appUserEmail + "] with: " + blacklistedRecipients[i]);
										toRemove.add(appUser);
								}
							} catch (PatternSyntaxException pse) {
								LOG.debug("PatternSyntaxException (may not be a problem)", pse);
								/*
								 * the entry may be a plain address rather than a regular expression
								 */
							}
						}
					}
					// Users are collected and removed after the iteration, so the set is not
					// modified while it is being iterated.
					ccWatchers.removeAll(toRemove);
				}
			}
		}
		
		if (!ccWatchers.isEmpty()) {
			List<ApplicationUser> ccWatcherList = new ArrayList<>(ccWatchers);
			// Runs before the permission split, so group changes it makes are visible to the group
			// check below.
			fEmailCustomFieldAndJsmFixer.autoJoinGroupForUsersIfNeeded(ccWatcherList);
			if (fConfig.isTreatUnprivilegedAsNonJira()) {
				// watchers without browse permission or without groups are treated as non-Jira recipients
				ArrayList<String> ccNonJiraList = new ArrayList<>();
				for(Iterator<ApplicationUser> iterator = ccWatchers.iterator(); iterator.hasNext();) {
					ApplicationUser aUser = iterator.next();
					Project permissionCheckProject = fLocalRelatedIssue != null ? fLocalRelatedIssue.getProjectObject() : projectObj;
					// Grouped as (project known and no browse permission) or no groups at all, so
					// users without any group are moved even when no project is known. Their email
					// addresses are joined as a CSV.
					if (permissionCheckProject != null && !EMHProjectAuthUtils.hasProjectPermission(ProjectPermissions.BROWSE_PROJECTS, permissionCheckProject, aUser) || fGroupManager.getGroupsForUser(aUser).isEmpty()) {
						ccWatcherList.remove(aUser);
						String msg = "User [" + aUser.getUsername() + "] lacks BROWSE Permissions on Project, and cannot be added to Watchers field. Treating user as Non-Jira recipient as 'Treat Unprivileged As Non Jira' is enabled";
						LOG.debug(msg);
						ccNonJiraList.add(aUser.getEmailAddress());
					}
				}
				if (!ccNonJiraList.isEmpty()) {
					extractedFieldMap.put("_jemh_nonJiraWatchers", EMHStringUtils.toCSV(ccNonJiraList));
				}
			}
            LOG.debug("Setting new watchers list: " + ccWatcherList);
			// Written even if every watcher was moved to the non-Jira list, so the value can be an
			// empty list.
			extractedFieldMap.put("watchers", ccWatcherList);
		}
	}
	/**
	 * Adds each CC user whose name is not already present, comparing names ignoring case.
	 */
	private void updateWatcherList(Set<ApplicationUser> ccWatcherList,
			List<ApplicationUser> ccUsers) {
		for (Iterator<ApplicationUser> iterator = ccUsers.iterator(); iterator.hasNext();) {
			ApplicationUser aUser = iterator.next();
			boolean exists = false;
			Iterator<ApplicationUser> iterator2 = ccWatcherList.iterator();
			while(iterator2.hasNext()) {
				if (iterator2.next().getName().equalsIgnoreCase(aUser.getName())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				LOG.debug("adding ccwatcher: " + aUser.getName());
				ccWatcherList.add(aUser);
			}
		}
	}

	/**
	 * Gives a string iterator over a CSV string (entries trimmed, so "a, b" yields "a" and "b"),
	 * over a list of users (their names) or over a list of strings. The first element decides the
	 * list type; any other value yields null. An empty string still yields one empty entry, which
	 * fixupWatchers skips.
	 */
	private Iterator<String> getIteratorForField(Map<String, Object> extractedFieldMap, String key) {
		Iterator<String> iter = null;
		Object arg = extractedFieldMap.get(key);
		if (arg instanceof String) {
			String strVal = (String)arg;
			final String[] strArr = strVal.split(",");
			if (strArr.length > 0) {
				iter = new Iterator<String>() {
					private int idx = 0;
					public boolean hasNext() {
						return idx < strArr.length;
					}
					public String next() {
						if (!hasNext())
							throw new NoSuchElementException();
						return strArr[idx++].trim();
					}
					public void remove() { }
				};
			}
		} else if (arg instanceof List<?>) {
			List<?> list = (List<?>)arg;
			if (!list.isEmpty()) {
				Object first = list.iterator().next();
				if (first instanceof ApplicationUser) {
					@SuppressWarnings("unchecked")
					List<ApplicationUser> aslist = (List<ApplicationUser>)arg;
					if (!aslist.isEmpty()) {
						ArrayList<String> out = new ArrayList<String>();
						for(Iterator<ApplicationUser> iterator = aslist.iterator(); iterator.hasNext();) {
							ApplicationUser aUser = iterator.next();
							out.add(aUser.getName());
						}
						if (!out.isEmpty()) {
							iter = out.iterator();
						}
					}
				} else if (first instanceof String) {
					@SuppressWarnings("unchecked")
					List<String> asList = (List<String>)arg;
					if (!asList.isEmpty())
						iter = asList.iterator();
				}
			}
		}
		return iter;
	}
	/**
	 * Runs only when no project directive exists. The user is taken from the "reporter" name, or
	 * from fReporter. Create mappings are used when there is no related issue, comment mappings
	 * otherwise. After a create mapping, the default reporter key is stored if neither a mapping
	 * nor a reporter resulted. A reporter set by the mapping is stored when none was known yet.
	 */
	private void fixupProjectMappings(Map<String, Object> extractedFieldMap, Issue localRelatedIssue) throws EMHProcessingFailureException {
		if (extractedFieldMap.get("project") == null) {
			ApplicationUser user = null;
			String userName = (String) extractedFieldMap.get("reporter");
			if (userName != null) {
				user = ComponentAccessor.getUserManager().getUserByName(userName);
			} else {
				user = fReporter;
			}
			ProjectMapper pm = new ProjectMapper(fGroupManager,fJiraDataAccessor,fJiraApplicationProperties,fCustomFieldManager,fJEMHAcessor,fScriptEngineManager,fReport,fUserManager,fEMHMailAndUserUtils,fPreProcessedBody,fContext,fDomainRuleResolver);
			if (fLocalRelatedIssue == null && localRelatedIssue == null) {
				updateProjectMapping(pm.applyProjectMappingsForCreate(fConfig, fAuditEvent, fMessage, extractedFieldMap, fReporter, user));
				fAdditionalFieldMaps = pm.getAdditionalFieldMaps();
				userName = (String) extractedFieldMap.get("reporter");
				if (fMappedProjectMapping == null && userName == null) {
					String defaultUsername = fConfig.getDefaultReporterUserKey();
					if (defaultUsername != null) {
						userName = defaultUsername;
						LOG.info("Storing default reporter: " + userName);
						updateReporter(ComponentAccessor.getUserManager().getUserByKey(userName));
					} else {
						LOG.debug("No project mapping applied, no default reporter defined, issue creation will probably fail");
					}
				} else if (userName != null && fReporter == null) {
					LOG.info("Storing updated reporter identified through projectMapping: " + userName);
					updateReporter(ComponentAccessor.getUserManager().getUserByKey(userName));
				}
			} else {
				updateProjectMapping(pm.applyProjectMappingsForComment(fConfig, fAuditEvent, fMessage, extractedFieldMap, fReporter, fLocalRelatedIssue));
				fAdditionalFieldMaps = pm.getAdditionalFieldMaps();
			}
		}
	}
	/**
	 * Keeps fMappedProjectMapping and the custom-field/JSM fixer's mapping in step; a null mapping
	 * is passed on too.
	 */
	private void updateProjectMapping(ProjectMappingItemBean pm) {
		fMappedProjectMapping = pm;
		fEmailCustomFieldAndJsmFixer.setMappedProjectMapping(pm);
	}
	/**
	 * A project directive is resolved by numeric id first, then by key (ignoring case) or name. An
	 * unknown or archived project is removed, while a valid one is normalised to its key and gets
	 * its mapping's defaults. When creating without a project, e-mail auto-assign, the subject
	 * regex, the sub-address and finally the default mapping are tried. When commenting, the
	 * directive-defined issue's project is used.
	 */
	public void fixupProject(Map<String, Object> extractedFieldMap) {
		Project proj = null;
		String projStr = (String)extractedFieldMap.get("project");
		if (projStr != null) {
			boolean isNumericID = isNumericID(projStr);
			if (isNumericID) {
				// A numeric value with no project of that id still falls back to key and name
				// lookup.
				proj = this.getProjectByID(Long.valueOf(projStr));
			}
			if (proj == null)
				proj = this.getProjectByKeyOrName(projStr);
			if (proj == null) {
				String msg = "Supplied project directive value [" + projStr + "] is not a known project key or numeric ID. Falling back to defaults to find a project for the issue.";
				LOG.debug(msg);
				fReport.addMessage("Hints", msg);
				extractedFieldMap.remove("project"); // invalid project set, drop it
			} else {
				if (EMHProjectAuthUtils.isArchivedProject(proj)) {
					String msg = "Project from project directive [" + proj.getKey() + "] is archived so cannot be used";
					LOG.warn(msg);
					fReport.addMessage("Hints", msg);
					extractedFieldMap.remove("project");
				} else {
					extractedFieldMap.put("project",proj.getKey());
					applyIssueDefaultsFromProjectMapping(proj,extractedFieldMap);
				}
			}
		}
		if (fLocalRelatedIssue == null && extractedFieldMap.get("project") == null) {
			if (fConfig.isProjectAutoAssign() || fConfig.isProjectAutoAssignSubAddresses()){
				LOG.debug("No project set through directives, projectAutoAssign is set, checking to: address for project match");
				proj = getProjectFromEmail(fMessage);
				if (proj != null) {
					if (EMHProjectAuthUtils.isArchivedProject(proj)) {
						String msg = "Project from auto-assign [" + proj.getKey() + "] is archived so cannot be used";
						fReport.addMessage("Hints", msg);
						extractedFieldMap.remove("project");
						proj = null;
					} else {
						LOG.debug("Project found: " + proj.getName());
						extractedFieldMap.put("project", proj.getKey());
						applyIssueDefaultsFromProjectMapping(proj,extractedFieldMap);
					}
				}
			}
			// Runs only when the earlier stages found nothing. Group 1 must hold a project key or
			// name: with "\[(\w+)\]" and subject "[ABC] broken" the value "ABC" is looked up. The
			// pattern is compiled outside the try, so an invalid configured regexp is wrapped by
			// fixup().
			if (proj == null && fConfig.getProjAssignFromSubj() != null) {
				String regex = fConfig.getProjAssignFromSubj();
				Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL|Pattern.UNICODE_CASE);
				String subject = fConfig.getMessageMetaData().getSubject();
				if (subject != null) {
					Matcher m = TimeLimitedMatcherFactory.matcher(p, subject);
					if (m.find()) {
						try {
							String firstGroup = m.group(1);
							LOG.info("Found possible project Key/Name: " + firstGroup + " from subject: " + subject);
							proj = getProjectByKeyOrName(firstGroup);
							if (proj != null) {
								if (EMHProjectAuthUtils.isArchivedProject(proj)) {
									String msg = "Project [" + proj.getKey() + "] is archived so cannot be used via subject auto-assign";
									LOG.warn(msg);
									fReport.addMessage("Hints", msg);
								} else {
									LOG.info("Matched project: " + proj.getKey() + " : " + proj.getName());
									extractedFieldMap.put("project", proj.getKey());
									applyIssueDefaultsFromProjectMapping(proj,extractedFieldMap);
								}
							} else {
								LOG.info("Project not found for value indicated [ " + firstGroup + " ] by regexp [ " + regex + " ] and subject: " + subject);
	
							}
						} catch (IndexOutOfBoundsException e) {
							LOG.info("The regexp returned no capture group, so can't do project auto assign from subject regexp with [ " + regex + " ] and subject: " + subject,e);
						} catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
							LOG.warn("Timeout evaluating regular expression",e);
						} catch (Exception e) {
							LOG.warn("Exception evaluating regular expression",e);
						}
					} else {
						LOG.info("No subject regexp match with [ " + regex + " ] and subject: " + subject);
					}
				}
			}
			// Runs even when an earlier stage already set a project, and a valid, unarchived
			// sub-address project replaces it. The whole address must match: "support+ABC@host"
			// gives the key "ABC", looked up ignoring case.
			if (fConfig.isProjectAutoAssignSubAddresses()) {
				InternetAddress addressee = fMessageMetaData.getCatchEmailMatch();
				if (addressee != null) {
					String addressStr = addressee.getAddress();
					Pattern p = Pattern.compile("(.*)[+|#]([a-z|A-Z]*)([@].*)");
					Matcher m = TimeLimitedMatcherFactory.matcher(p, addressStr);
					try {
						if (m.matches()) {
							String user = m.group(1);
							String projectKey = m.group(2);
							LOG.info("Found subAddress match from [" + addressStr + "], user was [" + user + "], projectKey was [" + projectKey + "], checking projectKey");
							Project subProj = ComponentAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(projectKey);
							if (subProj != null) {
								if (EMHProjectAuthUtils.isArchivedProject(subProj)) {
									String msg = "Project [" + subProj.getKey() + "] from auto-assign sub-address is archived so cannot be used";
									LOG.warn(msg);
									fReport.addMessage("Hints", msg);
								} else {
									proj = subProj;
									LOG.info("Project is valid for auto-assign from sub-address: " + proj.getKey() + "/" + proj.getName());
									extractedFieldMap.put("project", proj.getKey());
									applyIssueDefaultsFromProjectMapping(proj,extractedFieldMap);
								}
							} else {
								String msg = "The auto-assign sub-address [" + addressStr + "] did not appear to contain a valid project key so no project was set";
								LOG.warn(msg);
								fReport.addMessage("Hints", msg);
							}
						}
					} catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
						LOG.warn("Timeout evaluating regular expression",e);
					} catch (Exception e) {
						LOG.warn("Exception evaluating regular expression",e);
					}
				}
			}
			// As a last resort, the first default mapping's project (by current key) is used. Its
			// components are created and recorded, and its creation defaults are applied. The
			// audit event gets the project key and id. An archived default project is reported,
			// and then nothing is applied.
			if (proj == null) {
				ProjectMappingItemBean defaultEntity = null;
				List<ProjectMappingItemBean> allProjectMappings = fConfig.getProjectDefaults();
				String projKey = null;
				for (Iterator iterator = allProjectMappings.iterator(); iterator.hasNext();) {
					ProjectMappingItemBean projectMappingItemBean = (ProjectMappingItemBean) iterator.next();
					if (projectMappingItemBean.isDefault()) {
						defaultEntity = projectMappingItemBean;
						break;
					}
				}
				if (defaultEntity != null) {
					ProjectMapper pm = new ProjectMapper(fGroupManager,fJiraDataAccessor,fJiraApplicationProperties,fCustomFieldManager,fJEMHAcessor,fScriptEngineManager,fReport,fUserManager,fEMHMailAndUserUtils,fPreProcessedBody,fContext,fDomainRuleResolver);
					MapResult fakeResult = new MapResult();
					fakeResult.setProjectMappingConfig(defaultEntity);
					projKey = defaultEntity.getProjectKey();
					proj = ComponentAccessor.getProjectManager().getProjectByCurrentKey(projKey);
					if (proj != null) {
						if (EMHProjectAuthUtils.isArchivedProject(proj)) {
							String msg = "Project from default project mapping [" + proj.getKey() + "] is archived so cannot be used";
							LOG.warn(msg);
							fReport.addMessage("Hints", msg);
						} else {
							fakeResult.setProject(proj);
						}
					}
					if (fakeResult.getProject() != null) {
						if (fakeResult.getProjectMappingConfig().getComponent() != null) {
							String[] components = fakeResult.getProjectMappingConfig().getComponent().split(",");
							fakeResult.setComponentCsv(fakeResult.getProjectMappingConfig().getComponent());
							pm.createComponentsAsNeeded(fakeResult);
							ProjectComponentsUtils.updateProjectComponentsInResult(fakeResult.getProject(), components, fakeResult);
						}
						LOG.debug("Applying defaults from project mapping [" + projKey + "]");
						pm.applyDefaultsForCreation(fConfig,defaultEntity,fakeResult.getProjectMappingConfig(),extractedFieldMap, fReporter, fakeResult,fMessage);
						fAuditEvent.setProject(projKey);
						if (proj != null) {
							if (proj.getId() != null) {
								fAuditEvent.setProjectId(proj.getId());
							}
						}
					}
				}
			}
		} else if (fLocalRelatedIssue != null) {
			Object referredObj = extractedFieldMap.get("_jemh_directiveDefinedIssue");	
			if (referredObj != null && (referredObj instanceof Issue)) {
				Issue referredIssue = (Issue)referredObj;
				Project referredProject = referredIssue.getProjectObject();
				if (EMHProjectAuthUtils.isArchivedProject(referredProject)) {
					String msg = "Project from directive defined issue [" + referredProject.getKey() + "] is archived so cannot be used";
					LOG.warn(msg);
					fReport.addMessage("Hints", msg);
				} else {
					/*
					 * Use the project of the directive defined issue
					 */
					extractedFieldMap.put("project", referredProject.getKey());
				}
			}
		}
	}
	/**
	 * Chooses the mapping whose project key equals the project's key exactly (the last such
	 * mapping wins), otherwise the first default mapping. Its components are created, then
	 * creation or comment defaults are applied depending on the related issue. Every exception is
	 * reported and swallowed, so the project choice stands even if the defaults fail.
	 */
	private void applyIssueDefaultsFromProjectMapping(Project proj, Map<String, Object> extractedFieldMap) {
		ProjectMapper pm = new ProjectMapper(fGroupManager,fJiraDataAccessor,fJiraApplicationProperties,fCustomFieldManager,fJEMHAcessor,fScriptEngineManager,fReport,fUserManager,fEMHMailAndUserUtils,fPreProcessedBody,fContext,fDomainRuleResolver);
		String reporterName = (String) extractedFieldMap.get("reporter");
		ApplicationUser reporterUser = null;
		if (reporterName != null) {
			reporterUser = ComponentAccessor.getUserManager().getUserByName(reporterName);
		}
		try {
			ProjectMappingItemBean defaultEntity = null;
			ProjectMappingItemBean matchedEntity =  null;
			List<ProjectMappingItemBean> allProjectMappings = fConfig.getProjectDefaults();
			String projKey = proj.getKey();
			for (Iterator iterator = allProjectMappings.iterator(); iterator.hasNext();) {
				ProjectMappingItemBean aBean = (ProjectMappingItemBean) iterator.next();
				String mKey = aBean.getProjectKey();
				if (mKey != null && mKey.equals(projKey)) {
					matchedEntity = aBean;
				} else if (defaultEntity == null) { // the first default wins
					if (aBean.isDefault()) {
						defaultEntity = aBean;
					}
				}
			}
			if (matchedEntity == null && defaultEntity == null) {
				LOG.debug("No project mapping available for issue property setup: " + proj.getKey());
			} else {
				MapResult fakeResult = new MapResult();
				fakeResult.setProject(proj);
				if (matchedEntity != null) {
					fakeResult.setProjectMappingConfig(matchedEntity);
				} else {
					fakeResult.setProjectMappingConfig(defaultEntity);
				}
				if (fakeResult.getProjectMappingConfig().getComponent() != null) {
					String[] components = fakeResult.getProjectMappingConfig().getComponent().split(",");
					fakeResult.setComponentCsv(fakeResult.getProjectMappingConfig().getComponent());
					pm.createComponentsAsNeeded(fakeResult);
					ProjectComponentsUtils.updateProjectComponentsInResult(proj, components, fakeResult);
				}
				LOG.debug("Applying defaults from project mapping [" + projKey + "]");
				if (fLocalRelatedIssue == null) {
					pm.applyDefaultsForCreation(fConfig,defaultEntity,fakeResult.getProjectMappingConfig(),extractedFieldMap, reporterUser, fakeResult, fMessage);
				} else {
					pm.applyDefaultsForComment(fConfig, defaultEntity, fakeResult.getProjectMappingConfig(), extractedFieldMap, fakeResult, fLocalRelatedIssue, fMessage);
				}
			}
		} catch (Exception e) {
			String msg = "An unexpected error occurred while trying to apply apply project mapping";
			LOG.error(msg,e);
			fReport.addMessage("Exception", msg, e);
		}
	}
	/**
	 * Accepts anything Integer.valueOf parses, including signs such as "-5". Values outside int
	 * range, like "3000000000", return false and are then treated as keys or names.
	 */
	public boolean isNumericID(String projKey) {
		boolean ret = false;
		try {
			if (projKey != null) {
				Integer.valueOf(projKey);
				ret = true;
			}
		} catch (NumberFormatException nfe) {
			; //nothing needed
		}
		return ret;
	}
	/**
	 * Resolves each "ccusers" entry, without trimming, and keeps only users who can browse the
	 * map's project, or the context user can, when the project is known. Unknown users are
	 * reported. The list is then extended by the utils from all recipients and the sender.
	 * Auto-join groups are applied when users may be created and both auto-join keys are present.
	 */
	private List<ApplicationUser> getValidWatcherUsersFromCC(Map<String, Object> extractedFieldMap) {
		String userlistStr = (String) extractedFieldMap.get("ccusers");
		String project = (String)extractedFieldMap.get("project");
		Project projectObj = null;
		if (fJiraDataAccessor != null && project != null) {
			projectObj = fJiraDataAccessor.getProjectByNameOrKey(project);
		}
		List<ApplicationUser> targetValues = new ArrayList<ApplicationUser>();
		if ( userlistStr != null ) {
			String[] currValues = userlistStr.split(","); 
			for( int i = 0; i < currValues.length; i++ ) {
				ApplicationUser aUser = fEMHMailAndUserUtils.getUserByValue(currValues[i]);
				boolean allowed = true;
				if ( aUser != null ) {
					if (projectObj != null) {
						// Creation here is judged only by the absence of "issueKey", unlike
						// fixupWatchers, which also checks the directive-defined issue.
						boolean duringCreation = extractedFieldMap.get("issueKey") == null;
						boolean canBrowse = hasProjectPermission(ProjectPermissions.BROWSE_PROJECTS, projectObj, aUser,duringCreation);
						if (!canBrowse) {
							allowed = false;
						}
					}
					if (allowed)
						targetValues.add(aUser);
				} else {
					String msg = "Unable to find user user [" + currValues[i] + "] from field [" + "ccusers" + "] so cannot be added as watcher";
					LOG.error(msg);
					fReport.addMessage("Field Processor",msg);
				}
			}
		}
		fEMHMailAndUserUtils.updateUserListsFromAllRecipientsAndSender(targetValues, null, fLocalRelatedIssue == null, fReporter, null, false);
		
		
		if (fConfig.isCreateUsers() && extractedFieldMap.get("_jemh_AutoJoinGroups") != null && extractedFieldMap.get("_jemh_AutoJoinGroupsAudience") != null) {
			fEmailCustomFieldAndJsmFixer.autoJoinGroupForUsersIfNeeded(targetValues, (String)extractedFieldMap.get("_jemh_AutoJoinGroups"), (String)extractedFieldMap.get("_jemh_AutoJoinGroupsAudience"));
		}
		return targetValues;
	}
	
	/**
	 * True if the logged-in context user or, failing that, the given user holds the permission.
	 * The flag is passed to Jira's permission manager as its issue-creation argument.
	 */
	private boolean hasProjectPermission(ProjectPermissionKey permissionId,
			                             Project proj, 
			                             ApplicationUser reporter, 
			                             boolean duringCreation) {
		boolean hasPermission = false;
		ApplicationUser securityContextUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		if (securityContextUser != null) {
			hasPermission = ComponentAccessor.getPermissionManager().hasPermission(permissionId,proj,securityContextUser,duringCreation);
			LOG.debug("Security Context User [" + securityContextUser.getName() + "] has permission [" + permissionId + "] : " + hasPermission);
		}
		if (!hasPermission && reporter != null) {
			hasPermission = ComponentAccessor.getPermissionManager().hasPermission(permissionId,proj,reporter,duringCreation);
			LOG.debug("User [" + reporter.getName() + "] has permission [" + permissionId + "] : " + hasPermission);
		}
		return hasPermission;
	}
	/**
	 * Direct lookup by numeric project id; null when no such project exists.
	 */
	public Project getProjectByID(Long id) {
		ProjectManager pm = ComponentAccessor.getProjectManager();
		return pm.getProjectObj(id);
	}
	/**
	 * Tries the key ignoring case, then the exact project name; a missing manager or a
	 * NullPointerException during lookup yields null.
	 */
	public Project getProjectByKeyOrName(String key) {
		Project project = null;
		try {
			ProjectManager pm = ComponentAccessor.getProjectManager();
			if ( pm != null ) {
				project = pm.getProjectObjByKeyIgnoreCase(key);
				if ( project == null )
					project = pm.getProjectObjByName(key);
				if (project == null) {
					LOG.debug("Project key not found as a KEY or project NAME: " + key);
				}
			} else {
				LOG.error("No project Manager found, cannot lookup project: " + key + ", could be testing?");
			}
		} catch (NullPointerException e) {
			LOG.error("NullPointerException in getProjectByKeyOrName (No project Manager found, cannot lookup project: " + key + ", could be testing?)",e);
		}
		return project;
	}
	public Project getProjectFromEmail(Message message) {
		return fEMHMailAndUserUtils.getProjectFromEmail(message);
	}
	
	/**
	 * Null until fixupProjectMappings has run without a project directive.
	 */
	public Collection<Map<String, Object>> getAdditionalFieldMaps() {
		return fAdditionalFieldMaps;
	}
}
