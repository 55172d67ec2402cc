/*
 * Helps a scripted project mapping step fill in or refine a list of result maps, each a
 * String-keyed map describing one outcome for the inbound message. findProjectKeyForResultMaps
 * fills any missing "project" entry from a domain rule matched on the map's "_jemh_recipient"
 * address, and falls back to the default mapping's project key.
 * applyProjectMappingDomainRulesToResultMaps takes maps that already name a project and looks for
 * a domain rule of that project, or of the default mapping, matching the recipient. It then has
 * the ProjectMapper apply comment or creation defaults, with summary and reporter prepared first
 * for a create. Both lookups read the catch-email matches held in the message metadata, and both
 * methods return the list untouched on an instance built with the no-argument constructor.
 */
package com.rentavan.jira.emh.service.contextutil;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.SummaryField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.CatchEmailResult;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHProjectMapperUtils;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.MapResult;
import com.rentavan.jira.emh.engine.ProjectMapper;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.SubjectCleanupProcessor;

import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Utility Methods for use in Scripted Project Mapping Scripts.
 */
public class JEMHProjectMapperUtils implements IJEMHProjectMapperUtils {

//########################################################################
// Constants
//########################################################################
	
	private static final Logger LOG = Logger.getLogger(JEMHProjectMapperUtils.class);

//########################################################################
// Private Members
//########################################################################
	private IJEMHRuntimeConfig fConfig;
	private IJEMHFieldProcessorContext fFieldProcessorContext;
	private final ProjectMapper fProjectMapper;
	private Message fMessage;
	private EMHMailAndUserUtils fMailUtils;
	private IssueManager fIssueManager;
	private final IJEMHInboundReport fReport;
	/**
	 * Set true only by the full constructor; the public methods test it because the no-argument
	 * constructor leaves fConfig, fIssueManager and the other collaborators null.
	 */
	private boolean isInitialised = false;
	private IJEMHMessageMetaData fMessageMetaData;

//########################################################################
// Constructors
//########################################################################

	public JEMHProjectMapperUtils(ProjectMapper projectMapper, IJEMHFieldProcessorContext fieldProcessorContext,Message message, 
								  EMHMailAndUserUtils mailUtils) {
		this.fProjectMapper = projectMapper;
		this.fFieldProcessorContext = fieldProcessorContext;
		// A null fieldProcessorContext fails here with NullPointerException, and a null config
		// fails a few lines below when its metadata is read.
		this.fConfig = fieldProcessorContext.getConfig();
		this.fMessage = message;
		this.fMailUtils = mailUtils;
		// Used only to turn an "issueKey" entry into an Issue when deciding between comment and
		// creation defaults.
		this.fIssueManager = ComponentAccessor.getIssueManager();
		this.fReport = fieldProcessorContext.getReport();
		// The metadata reference is captured once; both domain rule lookups read its catch-email
		// matches through this field, and if it is null they find nothing.
		this.fMessageMetaData = this.fConfig.getMessageMetaData();
		this.isInitialised = true;
	}
	
	/**
	 * Every collaborator stays null and isInitialised stays false, so both public methods only log
	 * and hand back their argument.
	 */
	public JEMHProjectMapperUtils() {
		this.fProjectMapper = null;
		this.fReport = null;
		this.isInitialised = false;
	}

//########################################################################
// Public Methods
//########################################################################


	@Override
	public List<Map<String, Object>> findProjectKeyForResultMaps(List<Map<String, Object>> resultMaps) {
		if (this.isInitialised) {
			// Computed once per call; if there is no default mapping it is null, and unmatched
			// maps then still receive a "project" key, holding null.
			String defaultProjectKey =  this.fConfig.getDefaultMapping()!=null?this.fConfig.getDefaultMapping().getProjectKey():null;
			if (resultMaps != null && !resultMaps.isEmpty()) {
				LOG.debug("Finding Project for ["+resultMaps.size()+"] Result Map(s) via Script");
				for (Map<String, Object> aResultMap : resultMaps ) {
					// Any map that already has a "project" key, even one mapped to null, is
					// skipped, so existing choices are never overwritten.
					if (!aResultMap.containsKey("project")) {
						// The lookup writes into aResultMap in place; its return value is the same
						// map and is not needed.
						this.getProjectViaDomainRule(aResultMap);
						if (!aResultMap.containsKey("project")) {
							aResultMap.put("project", defaultProjectKey);
						}
					}
				}
			}
		} else {
			LOG.debug("Attempting to use Un-initialised instance of Project Mapper. Returning unmodified ResultMap list");
		}
		return resultMaps;
	}


	/**
	 * Only maps whose String "project" and "_jemh_recipient" lead to a matching domain rule are
	 * changed; others, and the list itself, come back as given.
	 */
	@Override
	public List<Map<String, Object>> applyProjectMappingDomainRulesToResultMaps(List<Map<String, Object>> resultMaps) {
		if (this.isInitialised) {
			if (resultMaps != null && !resultMaps.isEmpty()) {
				LOG.debug("Applying Domain mappings for ["+resultMaps.size()+"] Result Map(s) via Script");
				for (Map<String, Object> aResultMap : resultMaps ) {
					MapResult mapResult = this.getMatchingDomainRule(aResultMap);
					if (mapResult != null) {
						if (mapResult.getDomainMapping() != null) {
							ProjectMappingItemBean defaultMapping = this.fConfig.getDefaultMapping();
							Issue aIssue = null;
							// A String "issueKey" selects comment handling; if the key is absent,
							// not a String, or resolves to no issue, aIssue stays null and
							// creation defaults are applied instead.
							if (aResultMap.containsKey("issueKey") && 
									aResultMap.get("issueKey") instanceof String) {
								String issueKey = (String) aResultMap.get("issueKey");
								aIssue = this.fIssueManager.getIssueByCurrentKey(issueKey);
							}
							// The result is ignored because the defaults are written into
							// aResultMap itself.
							this.createDefaultResultSetForProject(aIssue, mapResult, defaultMapping, aResultMap);
							
						}
					}
				}
			}
		} else {
			LOG.debug("Attempting to use Un-initialised instance of Project Mapper. Returning unmodified ResultMap list");
		}
		return resultMaps;
	}
	
//########################################################################
// Private Methods
//########################################################################
	private MapResult getMatchingDomainRule(Map<String,Object> resultMap) {
		// Yields null unless the map holds a non-empty String project key that names an existing
		// project and a recipient that appears among the catch-email matches with a rule id of
		// zero or more, where that rule belongs to the project's own mapping or, failing that, to
		// the default mapping.
		MapResult mapResult = null;
		if (resultMap.containsKey("project") && resultMap.get("project") instanceof String && 
				resultMap.containsKey("_jemh_recipient")) {
			String projectKey = (String) resultMap.get("project");
			String recipientAddress = null;
			// The recipient may be a String or an InternetAddress; any other type leaves
			// recipientAddress null and no match is attempted.
			if (resultMap.get("_jemh_recipient") instanceof String) {
				recipientAddress = (String) resultMap.get("_jemh_recipient");
			} else if (resultMap.get("_jemh_recipient") instanceof InternetAddress) {
				InternetAddress recipient = (InternetAddress) resultMap.get("_jemh_recipient");
				recipientAddress = recipient.getAddress();
			}
			if (recipientAddress != null && (projectKey != null && !projectKey.isEmpty())) {
				LOG.debug("Attempting to Map Project via Script based on Addressee domain rule using recipient Address ["+recipientAddress+"]");
				if (this.fMessageMetaData != null && this.fMessageMetaData.getDomainRuleCatchEmailMatches()!= null) {
					List<CatchEmailResult> caughtEmailResults = this.fMessageMetaData.getDomainRuleCatchEmailMatches();
					for (CatchEmailResult aCaughtEmailResult: caughtEmailResults) {
						if (aCaughtEmailResult.getCatchEmailAddress() != null && 
								aCaughtEmailResult.getCatchEmailAddress().getAddress().equals(recipientAddress)) {
							int matchingDomainRuleId = aCaughtEmailResult.getMatchingDomainRuleId();
							// A negative id means the catch address matched no domain rule, so
							// that entry is passed over.
							if (matchingDomainRuleId > -1) {
								List<ProjectMappingItemBean> allMappings = this.fConfig.getProjectDefaults();
								ProjectMappingItemBean defaultMapping = null;
								ProjectMappingItemBean projectMapping = null;
								Project project = ComponentAccessor.getProjectManager().getProjectObjByKeyIgnoreCase(projectKey);
								// An unknown project key gives a null project and skips the whole
								// search.
								if (allMappings != null && !allMappings.isEmpty() && project != null) {
									LOG.debug("Finding valid Domain Rule matches for Project ["+projectKey+"] using Recipient Address ["+recipientAddress+"]");
									// The scan records a default mapping and a non-default mapping
									// whose key matches, stopping once both are found; for
									// [default D, other X, project P] it stops at P with D as
									// default.
									for (ProjectMappingItemBean aMapping : allMappings ) {
										if (aMapping.isDefault()) {
											defaultMapping = aMapping; 
										} else if (aMapping.getProjectKey().equalsIgnoreCase(projectKey)) {
											projectMapping = aMapping;
										}
										if (projectMapping != null && defaultMapping != null) {
											break;
										}
									}
									// Falling back to the default mapping lets its domain rules
									// apply to any existing project that has no mapping of its
									// own.
									if (projectMapping == null) {
										if (defaultMapping != null) {
											projectMapping = defaultMapping;
										}
									}
									if (projectMapping != null) {
										List<ProjectDomainMappingBean> projectDomainMappingBeans = projectMapping.getProjectDomainMappings();
										for (ProjectDomainMappingBean domainMappingBean: projectDomainMappingBeans) {
											// The first domain mapping carrying the matched rule
											// id wins.
											if (domainMappingBean.getRuleId() == matchingDomainRuleId) {
												String msg = "Valid Domain Rule match found for Project ["+projectKey+"] using Recipient Address ["+recipientAddress+"] Domain Rule ["+ domainMappingBean.getRuleId()+"]";
												LOG.debug(msg);
												// The match is also recorded in the inbound report
												// under "Project Mapping".
												fReport.addMessage("Project Mapping", msg);
												mapResult = new MapResult();
												mapResult.setDomainMapping(domainMappingBean);
												mapResult.setProject(project);
												// The mapping config stored here may be the default
												// mapping; createDefaultResultSetForProject passes
												// it on to the ProjectMapper.
												mapResult.setProjectMappingConfig(projectMapping);
												break;
											}
										}
										// Once one catch entry produced a match, later catch
										// entries are not examined, so the first matching entry
										// decides.
										if (mapResult != null) {
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return mapResult;
	}
	
	
    /*
     * Applies the matched project mapping configuration and the default mapping to the result set,
     * for a comment when a parent issue is given, otherwise for a create.
     * 
     * @param parentIssue the issue being commented on, or null
     * @param mapResult the matched domain rule result
     * @param defaultMapping the default project mapping
     * @param resultSet the map in which we want to set default matches
     * @return the resultSet, with any defaults explicitly coded into the <code>Map</code>.
     */
    private Map<String, Object> createDefaultResultSetForProject(Issue parentIssue, MapResult mapResult, 
    		ProjectMappingItemBean defaultMapping, Map<String, Object> resultSet) {
        // res is the same object as resultSet; the map is changed in place and returned.
        Map<String, Object> res = resultSet;
        if (mapResult != null) {
        	// With a parent issue only the comment defaults are applied; summary and reporter are
        	// not touched.
        	if (parentIssue != null) {
        		LOG.debug("Applying matched Project Mapping configuration for Comment");
        		this.fProjectMapper.applyDefaultsForComment(this.fConfig, defaultMapping, mapResult.getProjectMappingConfig(), resultSet, mapResult, parentIssue, fMessage);
        	} else {
        		LOG.debug("Applying matched Project Mapping configuration for Create, setting summary and reporter");
        		// Summary and reporter are written into resultSet before applyDefaultsForCreation
        		// is called, so the map already holds them when that method receives it.
        		this.setupSummary(resultSet, mapResult.getProjectMappingConfig());
        		// parentIssue is always null on this branch, so the default reporter override in
        		// setupReporter can take effect.
        		ApplicationUser reporter = this.setupReporter(resultSet, parentIssue);
        		this.fProjectMapper.applyDefaultsForCreation(this.fConfig, defaultMapping, mapResult.getProjectMappingConfig(), resultSet, reporter, mapResult, fMessage);
        	}
        }

        return res;
    }
    
    /*
     * Sets up the default reporter for the request.
     */
    private ApplicationUser setupReporter(Map<String,Object> resultMap, Issue parentIssue) {
    	// May be null, in which case the no-sender branch stores a null "reporter".
    	String defaultReporter = this.fConfig.getDefaultReporterUserKey();
    	ApplicationUser sender = null;
    	String senderId = null;
    	ApplicationUser reporter = null;
        sender = this.fMailUtils.getUserFromSender(this.fMessage);
        // A sender that resolves to a Jira user is recorded by name under "emailSenderAsUser" and
        // leaves any existing "reporter" as it is; with no such user, "reporter" is overwritten
        // with the default.
        if (sender != null) {
            LOG.debug("Sender found from message: " + sender.getName());
            senderId = sender.getName();
            resultMap.put("emailSenderAsUser", senderId);
        } else {
            LOG.debug("No JIRA user found from sender of Message. Using Default Reporter");
            resultMap.put("reporter", defaultReporter);
            LOG.debug("Setting reporter as defaultReporter: " + defaultReporter);
        }
        // Handle any defaultReporterOverridesDerivedReporter.
        if (this.fConfig.isDefaultReporterOverridesDerivedReporter()) {
            // Check if we have a defaultReporter.
            if (defaultReporter != null) {
            	// If we don't have a parent issue we can override now
            	if (parentIssue == null) {
                    // This replaces any reporter already in the map, but only when a default
                    // exists and there is no parent issue.
                    resultMap.put("reporter", defaultReporter);
                    LOG.debug("Setting reporter as defaultReporter: " + defaultReporter);
            	}
            }
        }
        // Set the reporter.
        if (resultMap.get("reporter") != null) {
            LOG.info("Set reporter : " + resultMap.get("reporter"));
            // The "reporter" value must be a String or this cast throws ClassCastException; when
            // no reporter is set the method returns null.
            reporter = fMailUtils.getUserByValue((String) resultMap.get("reporter"));
        } else {
            LOG.info("No reporter set");
        }
        
        return reporter;
    }
    
    /*
     * Sets up the summary.
     * 
     * @param newResultMap the resultMap in which to set the summary. Side effect.
     */
    private void setupSummary(Map<String,Object> newResultMap, ProjectMappingItemBean projectMapping) {
		// A non-String "summary" entry would throw ClassCastException here; a null or
		// whitespace-only value falls through to the message subject.
		String mapDefinedSummary = (String) newResultMap.get("summary");
		if (null != mapDefinedSummary && mapDefinedSummary.trim().length() > 0) {
            LOG.debug("Using mapDefinedSummary as summary");
		} else {
			try {
				// If reading the subject throws, the summary keeps the null or blank map value and
				// the default summary branch below is taken.
				mapDefinedSummary = this.fMessage.getSubject();
				LOG.debug("Using email subject (from original message) line as summary");
			} catch (MessagingException e) {
				// Log only, the error is ignored here.
				LOG.warn("Error getting subject from email", e);
			}
		}
		
		if (null != mapDefinedSummary && mapDefinedSummary.trim().length() != 0) {
			// Tidy the start of the summary up by removing forwarding detritus..
			String prefixCsv = this.fConfig.getForwardSubjectPrefixes();
			if (null != prefixCsv) {
				// Entries are split on commas without trimming, so a space after a comma becomes
				// part of the following prefix.
				String[] prefixCsvSplit = prefixCsv.split(",");
				boolean matched;
				// Prefixes are stripped repeatedly: with "Re:,Fwd:" and subject "Re: Fwd: Order
				// late" the first pass leaves "Fwd: Order late", the second "Order late", and the
				// third finds nothing and ends the loop.
				do {
					matched = false;
					for (int i = 0; i < prefixCsvSplit.length; i++) {
						String aPrefix = prefixCsvSplit[i];
						// Matching ignores case; empty entries, such as those from ",,", are
						// skipped because an empty prefix would match on every pass and the loop
						// would never end.
						if (!aPrefix.isEmpty() && mapDefinedSummary.toLowerCase().startsWith(aPrefix.toLowerCase())) {
							// Trimming after each strip lets the next prefix match text that
							// followed a space.
							mapDefinedSummary = mapDefinedSummary.substring(aPrefix.length(), mapDefinedSummary.length()).trim();
							matched = true;
							break;
						}
					}
				} while (matched);
			}
		} else {
			// We have no summary.
			// Try the default.
			String defaultSummary = this.fConfig.getDefaultSummary();
			if (null != defaultSummary && defaultSummary.length() > 0) {
				LOG.debug("No summary provided, using default");
				// The default summary is used as it stands, without prefix stripping.
				mapDefinedSummary = defaultSummary;
			} else {
				// If we have no summary, then we have no defaultSummary, therefore a rejection.
				String msg = "No summary provided via directive or email subject, and there is no default. This message will eventually be rejected.";
				// The summary is left null or blank; only a log entry is written.
				LOG.debug(msg);
			}
		}
		
		// Null only when the map, the subject and the default all gave nothing.
		if (null != mapDefinedSummary) {
			// Change tabs and line breaks in the summary to spaces.
			mapDefinedSummary = mapDefinedSummary.replace('\n', ' ');
			mapDefinedSummary = mapDefinedSummary.replace('\r', ' ');
			mapDefinedSummary = mapDefinedSummary.replace('\t', ' ');

			// Apply any project specific subject cleanups.
			SubjectCleanupProcessor subjectCleaner = new SubjectCleanupProcessor(fConfig, fFieldProcessorContext.getReport());
			// Project cleanups affect only "summary"; "_jemh_FallbackSummary" keeps the uncleaned
			// text.
			String cleanedSummary = subjectCleaner.applyProjectMappingSubjectCleanups(projectMapping, mapDefinedSummary);
			
			newResultMap.put("summary", cleanedSummary);
			// The length test uses the uncleaned text: one of MAX_LEN + 10 characters keeps its
			// first MAX_LEN - 3 characters plus "...", exactly MAX_LEN in all, while "summary"
			// itself is not shortened here.
			if (mapDefinedSummary.length() > SummaryField.MAX_LEN) {
				// Keep a truncated copy of the summary as a fallback.
				mapDefinedSummary = mapDefinedSummary.substring(0, SummaryField.MAX_LEN - 3) + "...";
				newResultMap.put("_jemh_FallbackSummary", mapDefinedSummary);
			} else if (mapDefinedSummary.trim().length() > 0) {
				// Keep a copy of the uncleaned summary as a fallback.
				newResultMap.put("_jemh_FallbackSummary", mapDefinedSummary);
			} else if (this.fConfig.getDefaultSummary() != null) {
				// Reached only when the text is whitespace only; "summary" is then replaced by the
				// configured default.
				newResultMap.put("summary", this.fConfig.getDefaultSummary());
			}
		}
    }
	
	/**
	 * Find the project by using the Addressee mapping information that was stored in the message metadata
	 * during processing of the Domain Mapping directives. This allows a Scripted Project Mapper to detect if a project
	 * was found via the domain mapping rules, rather than defaulted elsewhere in the code.
	 * @param resultMap the result map in which to set the project
	 * @return the given result map
	 */
	private Map<String,Object> getProjectViaDomainRule(Map<String,Object> resultMap) {
		// Unlike getMatchingDomainRule this starts from the recipient alone and searches every
		// non-default mapping for one owning the matched rule id, storing the first such mapping's
		// key as "project"; default mappings are skipped, so the caller falls back to the default
		// key.
		if (resultMap != null  && resultMap.containsKey("_jemh_recipient")) {
			Object recipientObj = resultMap.get("_jemh_recipient");
			String recipientAddress = null;
			if (recipientObj != null) {
				if (recipientObj instanceof String) {
					recipientAddress  = (String) recipientObj;
				} else if (recipientObj instanceof InternetAddress) {
					InternetAddress recipient = (InternetAddress) recipientObj;
					recipientAddress = recipient.getAddress();
				}
			}
			if (recipientAddress != null ) {
				LOG.debug("Attempting to Map Project via Script based on Addressee domain rule using recipient Address ["+recipientAddress+"]");
				if (this.fMessageMetaData != null && this.fMessageMetaData.getDomainRuleCatchEmailMatches()!= null) {
					List<CatchEmailResult> caughtEmailResults = this.fMessageMetaData.getDomainRuleCatchEmailMatches();
					for (CatchEmailResult aCaughtEmailResult: caughtEmailResults) {
						// Checked before each catch entry so scanning stops as soon as a project
						// has been set.
						if (resultMap.containsKey("project")) {
							break;
						}
						// An exact, case-sensitive address comparison, as in
						// getMatchingDomainRule.
						if (aCaughtEmailResult.getCatchEmailAddress() != null && aCaughtEmailResult.getCatchEmailAddress().getAddress().equals(recipientAddress)) {
							int matchingDomainRuleId = aCaughtEmailResult.getMatchingDomainRuleId();
							if (matchingDomainRuleId > -1) {
								List<ProjectMappingItemBean> allMappings = this.fConfig.getProjectDefaults();
								if (allMappings != null && !allMappings.isEmpty()) {
									for (ProjectMappingItemBean aMapping : allMappings ) {
										if (aMapping != null && !aMapping.isDefault()) {
											if (aMapping.getProjectDomainMappings() != null && !aMapping.getProjectDomainMappings().isEmpty()) {
												List<ProjectDomainMappingBean> allDomainRules = aMapping.getProjectDomainMappings();
												for (ProjectDomainMappingBean aDomainRule : allDomainRules) {
													if (aDomainRule.getRuleId() == matchingDomainRuleId) { 
														String msg = "Found valid Project ["+aMapping.getProjectKey()+"] via Addressee Domain rule using recipient address ["+recipientAddress+"]";
														LOG.debug(msg);
														this.fReport.addMessage("Project Mapping", msg);
														// Only the key is stored; nothing here checks that
														// the project exists.
														resultMap.put("project", aMapping.getProjectKey());
														break;
													}
												}
												if (resultMap.containsKey("project")) {
													// This exits the mapping loop; the catch loop
													// then stops before examining later entries.
													break;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// The same map that was passed in, possibly now holding "project".
		return resultMap;
	}

}
