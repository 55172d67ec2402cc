package com.rentavan.jira.emh.processor;

import com.atlassian.core.util.DateUtils;
import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.rentavan.jira.emh.engine.AbstractFieldProcessorHelper;
import com.rentavan.jira.emh.engine.EMHStringUtils;
import com.rentavan.jira.emh.processor.jql.NagiosDuplicateIssueQuery;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.opensymphony.user.EntityNotFoundException;
import com.opensymphony.user.User;
import com.opensymphony.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

public class NagiosFieldProcessor extends AbstractFieldProcessorHelper {
	private static final Logger LOG = Logger
			.getLogger(NagiosFieldProcessor.class);

	/**
	 * 3,600,000 ms. A day is 86,400,000, which still fits in an int.
	 */
	public static final int MILLIS_PER_HOUR = 60 * 60 * 1000;
	public static final int MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

	private static final String NAGIOS_CONFIG_ID = "fp.nagios";
	private static final String NAGIOS_CONF_FROM_REGEXP_KEY = NAGIOS_CONFIG_ID
			+ ".fromEmailAddressRegexps";
	private static final String NAGIOS_CONF_UNRESOLVED_ISSUE_MATCH_TIMELIMIT_KEY = NAGIOS_CONFIG_ID
			+ ".unresolvedIssueMatchTimeLimit";
	private static final String NAGIOS_CONF_DEFAULT_PROJECT_KEY = NAGIOS_CONFIG_ID
			+ ".project";
	private static final String NAGIOS_CONF_DEFAULT_COMPONENTS_KEY = NAGIOS_CONFIG_ID
			+ ".components";
	private static final String NAGIOS_CONF_DEFAULT_REPORTER = NAGIOS_CONFIG_ID
			+ ".reporter";

	private static final String NAGIOS_RESOLVED_WORKFLOW_ACTION = NAGIOS_CONFIG_ID
			+ ".resolvedWorkflowAction";
	private static final String NAGIOS_RESOLVED_WORKFLOW_RESOLUTION = NAGIOS_CONFIG_ID
			+ ".resolvedWorkflowResolution";
	private static final String NAGIOS_OVERRIDE_HINTOGRAM_EMAIL_ADDRESS = NAGIOS_CONFIG_ID
			+ ".overrideHintOgramEmailAddress";

	private static final String NAGIOS_RELATED_PHRASE_KEY = NAGIOS_CONFIG_ID
			+ ".relatedPhrases.";

	private static final String NOTIFICATION_TYPES = NAGIOS_CONFIG_ID
			+ ".notificationTypes";

	private static final String PRIORITY_DOT = "priority" + ".";

	private Message fMessage;
	private HashMap<String, Object> fFieldMap;

	private String[] fNagiosFromEmailRegexps = null;

	private long fUnresolvedTimePeriod = MILLIS_PER_DAY; // one day

	private Properties fNagiosFpConfig;

	private Map<String, String[]> fNagiosPhraseSets;

	private String fOverrideHintOgramEmailAddress;

	private String fWorkflowResolutionAction;

	private ArrayList<String> fNagiosNotificationTypes;

	private Project fDefaultProject = null;
	private List<GenericValue> fComponents = null;
	private ProjectManager fProjectManager = ComponentManager.getInstance()
			.getProjectManager();

	private User fReporter;

	private String fWorkflowResolutionResolution;

	/**
	 * Given an incoming string, try to get the project based on it. Supports
	 * Project Key, Name, Numerical Id as input.
	 * 
	 * @param projVal
	 *            either project key, project name or project id
	 * @return the Project if it could be resolved, otherwise null
	 */
	private Project getProject(String projVal) {
		Project theProject = null;

		// a numeric identifier was given

		Long projValLong = null;

		try {
			// new Long(null) throws NumberFormatException too, so a missing project property falls
			// through to the name scan. Since no key equals null, the result is null.
			projValLong = new Long(projVal);
		} catch (NumberFormatException nfe) {
		}
		;

		if (projValLong == null) {
			List<Project> allProjects = fProjectManager.getProjectObjects();
			// no numeric id, start with looking at all known projects

			for (Project aProjectValue : allProjects) {
				// Ids are compared as strings, so "010" matches none here. That path is only
				// reached when the value does not parse as a Long, though.
				String aProjectId = "" + aProjectValue.getId();
				String aProjectKey = aProjectValue.getKey();
				String aProjectName = aProjectValue.getName();

				// can be key , name, id
				if (aProjectKey.equalsIgnoreCase(projVal)
						|| aProjectName.equalsIgnoreCase(projVal)
						|| aProjectId.equalsIgnoreCase(projVal)) {
					// The match is fetched again by key, so the returned object comes from the
					// manager's key lookup.
					theProject = fProjectManager.getProjectObjByKey(aProjectKey);
					break;
				}
			}

		} else {
			// get the project by id, maybe null
			theProject = fProjectManager.getProjectObj(projValLong);

		}

		return theProject;

	}

	/**
	 * @see com.rentavan.jira.emh.engine.AbstractFieldProcessorHelper#init(com.rentavan.jira.emh.service.EMHConfiguration,
	 *      org.ofbiz.core.entity.GenericValue, javax.mail.Message)
	 */
	@Override
	public void init(EMHConfiguration config, GenericValue relatedIssue,
			Message message) {
		super.init(config, relatedIssue, message);

		// A null config disables the processor. getFieldMap and getDirectiveCount both check
		// fNagiosFpConfig before doing any work.
		fNagiosFpConfig = config.getFieldProcessorConfig(NAGIOS_CONFIG_ID);
		// If this processor is not enabled, no work to do
		// : no configuration found for it
		if (fNagiosFpConfig == null) {
			return;
		}

		// nagios from address(s)
		String regexpStr = fNagiosFpConfig
				.getProperty(NAGIOS_CONF_FROM_REGEXP_KEY);
		if (regexpStr != null) {
			// Regexps are split on commas and not trimmed, so a space after a comma becomes part
			// of the next pattern.
			fNagiosFromEmailRegexps = regexpStr.split(",");
		}

		// unresolved issue match period
		String unresolvedIssueMatchPeriod = fNagiosFpConfig
				.getProperty(NAGIOS_CONF_UNRESOLVED_ISSUE_MATCH_TIMELIMIT_KEY);
		if (unresolvedIssueMatchPeriod != null) {
			// just leave the default in there since the exception below wel
			// only be thrown if
			// could not format, leaving the default in place is the only sane
			// way AFAIC....
			try {
				// On a parse failure the one-day default stays in place.
				fUnresolvedTimePeriod = DateUtils
						.getDuration(unresolvedIssueMatchPeriod);
			} catch (InvalidDurationException nfe) {
				LOG
						.warn("Illegal value for ["
								+ NAGIOS_CONF_UNRESOLVED_ISSUE_MATCH_TIMELIMIT_KEY
								+ "], using default: " + fUnresolvedTimePeriod
								/ MILLIS_PER_HOUR + "h");
			}
		}

		// default project
		String defaultProjectStr = fNagiosFpConfig
				.getProperty(NAGIOS_CONF_DEFAULT_PROJECT_KEY);
		// When the project cannot be resolved, components are not looked up and the field map gets
		// no project or components.
		fDefaultProject = getProject(defaultProjectStr);

		// default components
		String defaultComponentsStr = fNagiosFpConfig
				.getProperty(NAGIOS_CONF_DEFAULT_COMPONENTS_KEY);
		if (fDefaultProject != null && defaultComponentsStr != null) {
			fComponents = getComponents(fDefaultProject, defaultComponentsStr);
		}

		// Reporter determining
		String reporterStr = fNagiosFpConfig
				.getProperty(NAGIOS_CONF_DEFAULT_REPORTER);
		if (reporterStr != null) {
			try {
				// If the user is not found, fReporter stays null and no reporter is put into the
				// field map.
				fReporter = UserManager.getInstance().getUser(reporterStr);
			} catch (EntityNotFoundException e) {
				e.printStackTrace();
				LOG.error("The user specified through ["
						+ NAGIOS_CONF_DEFAULT_REPORTER
						+ "] could not be found: " + e.getLocalizedMessage()
						+ ", relying on other mechanisms");
			}
		}

		// slurp up the phrasesets
		fNagiosPhraseSets = new HashMap<String, String[]>();
		Iterator<?> iterator = fNagiosFpConfig.keySet().iterator();
		// look for phrase-set keys
		while (iterator.hasNext()) {
			String aKey = (String) iterator.next();
			LOG.info("Looking at key:" + aKey);
			// Priority mapping keys also start with this prefix, for example
			// ".relatedPhrases.1.priority.X". The exact-match loop below skips them, so only
			// ".relatedPhrases.1" to ".relatedPhrases.9" become phrase sets.
			if (aKey.startsWith(NAGIOS_RELATED_PHRASE_KEY)) {
				// only phrase-sets numbered 1 to 9 are picked up
				for (int i = 1; i < 10; i++) {
					if (aKey.equals(NAGIOS_RELATED_PHRASE_KEY + i)) {
						// Phrases are split on commas with no trimming, so spaces around a comma
						// become part of the phrase.
						fNagiosPhraseSets.put("" + i,
								((String) fNagiosFpConfig.get(aKey))
										.split(","));
						break;
					}

				}
			}
		}

		// Lookup notification types
		fNagiosNotificationTypes = new ArrayList<String>();
		iterator = fNagiosFpConfig.keySet().iterator();
		// look for notification types key
		while (iterator.hasNext()) {
			String aKey = (String) iterator.next();
			LOG.info("Looking at key:" + aKey);
			if (aKey.equalsIgnoreCase(NOTIFICATION_TYPES)) {
				String values = fNagiosFpConfig.getProperty(aKey);
				;
				String[] valuesArr = values.split(",");
				for (int i = 0; i < valuesArr.length; i++) {
					fNagiosNotificationTypes.add(valuesArr[i]);
				}

			}
		}

		// if we have any phrase sets and notification types, set up the processor
		if (fNagiosPhraseSets.size() > 0 && fNagiosNotificationTypes.size() > 0) {
			// set up some fields used for workflows and ogram
			fOverrideHintOgramEmailAddress = fNagiosFpConfig
					.getProperty(NAGIOS_OVERRIDE_HINTOGRAM_EMAIL_ADDRESS);
			fWorkflowResolutionAction = fNagiosFpConfig
					.getProperty(NAGIOS_RESOLVED_WORKFLOW_ACTION);
			fWorkflowResolutionResolution = fNagiosFpConfig
					.getProperty(NAGIOS_RESOLVED_WORKFLOW_RESOLUTION);

			LOG.info("== Nagios Field Processor created ==");
			LOG
					.info(NAGIOS_CONF_FROM_REGEXP_KEY
							+ " = "
							+ (fNagiosFromEmailRegexps != null ? EMHStringUtils
									.toCSV(fNagiosFromEmailRegexps)
									: "not set"));
			LOG.info(NAGIOS_CONF_UNRESOLVED_ISSUE_MATCH_TIMELIMIT_KEY + " = ["
					+ fUnresolvedTimePeriod + " S] == "
					+ DateUtils.getDurationString(fUnresolvedTimePeriod));
			LOG
					.info(NAGIOS_CONF_DEFAULT_PROJECT_KEY
							+ " = "
							+ (fDefaultProject != null
									&& fDefaultProject.getKey() != null ? fDefaultProject
									.getKey()
									: "not set/cant be found...."));
			LOG
					.info(NAGIOS_CONF_DEFAULT_COMPONENTS_KEY
							+ " = "
							+ (fComponents != null ? fComponents : "not set"));
			LOG.info(NAGIOS_CONF_DEFAULT_REPORTER
					+ " = "
					+ (fReporter != null ? fReporter.getName() : "not set"));

			LOG
					.info(NAGIOS_RESOLVED_WORKFLOW_ACTION
							+ " = "
							+ (fWorkflowResolutionAction != null ? fWorkflowResolutionAction
									: "not set"));
			LOG
					.info(NAGIOS_RESOLVED_WORKFLOW_RESOLUTION
							+ " = "
							+ (fWorkflowResolutionResolution != null ? fWorkflowResolutionResolution
									: "not set"));

			LOG
					.info(NAGIOS_OVERRIDE_HINTOGRAM_EMAIL_ADDRESS
							+ " = "
							+ (fOverrideHintOgramEmailAddress != null ? fOverrideHintOgramEmailAddress
									: "not null"));

			for (int i = 1; i < 10; i++) {
				String[] strings = (String[]) fNagiosPhraseSets.get("" + i);
				if (strings == null) {
					continue;
				}
				StringBuffer buff = new StringBuffer();
				for (int j = 0; j < strings.length; j++) {
					buff.append(strings[j]);
					if (j + 1 < strings.length) {
						buff.append(", ");
					}
				}

				LOG.info(NAGIOS_RELATED_PHRASE_KEY + i + " = "
						+ buff.toString());
			}

			StringBuffer buff = new StringBuffer();
			for (Iterator iterator2 = fNagiosNotificationTypes.iterator(); iterator2
					.hasNext();) {
				String type = (String) iterator2.next();
				buff.append(type);
				if (iterator2.hasNext()) {
					buff.append(", ");
				}

			}

			LOG.info(NOTIFICATION_TYPES + " = " + buff.toString());

		} else {
			LOG.info("No nagios phrase-sets or notificationTypes configured.");
		}
	}

	private List<GenericValue> getComponents(Project p, String comp) {
		String[] values = EMHStringUtils.extractMultipleValuesFrom(comp);
		Collection<GenericValue> components = p.getComponents();
		List<GenericValue> matchingComponents = new ArrayList<GenericValue>();

		for (Iterator<GenericValue> iterator = components.iterator(); iterator
				.hasNext();) {
			GenericValue genericValue = iterator.next();

			// The loop breaks after the first value that matches, so each component is added at
			// most once, in the project's component order. Both id and name are compared
			// case-insensitively.
			for (int i = 0; i < values.length; i++) {
				String id = genericValue.getString("id");
				String name = genericValue.getString("name");
				LOG.debug("Checking known project component: id=" + id
						+ ", name=" + name);
				if (id.equalsIgnoreCase(values[i])
						|| name.equalsIgnoreCase(values[i])) {
					LOG.debug("Found match for component name/id: '" + name
							+ "' in project '" + p.getName() + "'");

					matchingComponents.add(genericValue);
					break;
				}

			}
		}

		return matchingComponents;
	}

	protected Map<String, Object> getFieldMap()
			throws InvalidDirectiveDataException {
		// if we have a config and no index map already try to process
		if ((fNagiosFpConfig != null) && (fFieldMap == null)) {
			fMessage = getMessage();

			// also look up project for default
			Project project = fDefaultProject;
			List<Issue> preExistingIssues = null;
			try {
				// lookup the subject
				String subject = fMessage.getSubject();
				fFieldMap = new HashMap<String, Object>();

				// keep the configured reporter from being overridden
				fFieldMap
						.put("_jemh_defeatReporterOverrideCheck", "true");
				long resolvedPeriodToScanWithin = fUnresolvedTimePeriod;
				boolean closeOffIssue = false;
				NagiosDuplicateIssueQuery dupQ = new NagiosDuplicateIssueQuery(
						fNagiosPhraseSets, fNagiosNotificationTypes, fReporter,
						project, subject, resolvedPeriodToScanWithin);
				preExistingIssues = dupQ.getMatches();

				String[] matchingPhraseSet = null;
				String matchingPhrase = null;
				String priority = null;

				// Look up maximum sequence in provided phrases
				LOG.info("Setting up priority");

				// HashMap iteration order is not the numeric order of the set keys. When a subject
				// contains phrases from several sets, whichever set comes first in hash order
				// wins.
				for (Iterator<?> iterator = fNagiosPhraseSets.keySet()
						.iterator(); iterator.hasNext();) {
					// this is a true set
					String phraseSetIdxKey = (String) iterator.next();
					String[] phraseSet = fNagiosPhraseSets
							.get(phraseSetIdxKey);

					// locate the matching phrases for this set and go
					// with
					// it
					phraseSetExammine: for (int i = 0; i < phraseSet.length; i++) {
						// This is a case-sensitive substring test, so a phrase matches anywhere in
						// the subject.
						if (subject.indexOf(phraseSet[i]) != -1) {
							// grab the full set to figlure out
							// everything else
							matchingPhraseSet = phraseSet;

							// got a match - it might or might not
							// actually be
							// significant
							matchingPhrase = phraseSet[i];

							/*
							 * Use zero-greater-numbered phrases in
							 * phrase-set to determine priority : quicker
							 * to look up that one versus running fields
							 * through transforms later
							 */
							if (i > 0) {
								// matching in middle of phrase-set,
								// grab
								// related priority
								String PRIKEY = NAGIOS_RELATED_PHRASE_KEY
										+ phraseSetIdxKey + "."
										+ PRIORITY_DOT + matchingPhrase;
								LOG
										.info("Looking up mapped priority through: "
												+ PRIKEY);
								priority = fNagiosFpConfig
										.getProperty(PRIKEY);

								LOG
										.info("Setting priority [" + priority
												+ "] for matching Nagios phrase: "
												+ matchingPhrase);
								// If no priority key is configured for the phrase, null is stored
								// under "priority".
								fFieldMap.put("priority", priority);
							}

							// move on, set set and phrase set
							// everything found
							break phraseSetExammine;
						}
					}

					// have we found a matching phrase-set?
					if (matchingPhrase != null) {
						break;
					}

				}

				/*
				 * Match Set 0 default to OK/closing, no defined
				 * priority, that requires that the phrases are always
				 * provided in Jira in the exact same sequence as in
				 * Nagios! no more, no less however would it even make
				 * sense to close off status against another status? we
				 * might not be able to close, even if the system
				 * matches anyway
				 */
				if ((priority == null) && (matchingPhraseSet != null)
						&& (subject.indexOf(matchingPhraseSet[0]) != -1)) {
					resolvedPeriodToScanWithin = -1;
					closeOffIssue = true;
				}

				// Check to see if there is already an open issue
				// fitting this summary
				// try to do something with the list of possible
				// duplicates
				if (preExistingIssues != null
						&& preExistingIssues.size() >= 1) {
					// try a get a pre-existing by using the issue key
					fFieldMap.put("issueKey",
							preExistingIssues.get(0).getKey());

					// run any workflow action defined
					if (closeOffIssue) {
						// The workflow action and resolution are stored as configured, even when
						// they are null.
						fFieldMap.put("workflow",
								fWorkflowResolutionAction);
						// some key needs to be specified to also
						// specify
						// resolution
						fFieldMap
								.put(
										"workflow.params.resolution",
										fWorkflowResolutionResolution);
					}
				}

				// Project specifics
				if (fDefaultProject != null) {
					fFieldMap.put("project", fDefaultProject.getKey());
					if (fComponents != null) {
						// Component names are joined with "," and no spaces, for example "Web,DB".
						StringBuffer buff = new StringBuffer();
						for (Iterator<GenericValue> iterator2 = fComponents
								.iterator(); iterator2.hasNext();) {
							GenericValue aComponent = iterator2.next();
							buff.append(aComponent.get("name"));
							if (iterator2.hasNext()) {
								buff.append(",");
							}
						}
						fFieldMap.put("components", buff.toString());
					}

				}

				// Insert general well-known key-values
				fFieldMap.put("summary", subject);

				// run the body through standard body-processing to get
				// extracted and cleaned pre-post stripping
				fFieldMap.put("description", getMailUtils().getBody(
						fMessage));

				// Set up reporter from config
				if (fReporter != null) {
					fFieldMap.put("reporter", fReporter.getName());
				}

				// Set up override hintogram address
				if (fOverrideHintOgramEmailAddress != null) {
					try {
						// this might throw an exception
						new InternetAddress(fOverrideHintOgramEmailAddress);
						fFieldMap
								.put("overrideHintOgramEmailAddress",
										fOverrideHintOgramEmailAddress);
					} catch (AddressException iae) {
						LOG
								.warn("The provided override hintOgram address ["
										+ fOverrideHintOgramEmailAddress
										+ "] was invalid and will not be used");
					}
				}

			} catch (IllegalArgumentException ia) {
				LOG.warn("Nagios FieldProcessor couldn't process the mail subject ["
						+ ia.getLocalizedMessage() + "]");
				ia.printStackTrace();
			} catch (MessagingException e1) {
				e1.printStackTrace();
				throw new InvalidDirectiveDataException("Generic failure: "
						+ e1.getLocalizedMessage(), e1);
			} catch (IOException e) {
				e.printStackTrace();
				throw new InvalidDirectiveDataException("IO failure: "
						+ e.getLocalizedMessage(), e);
			}
		}

		return fFieldMap;
	}

	public List<Map<String, Object>> extractFieldsAndBody()
			throws InvalidDirectiveDataException, EMHProcessingFailureException {

		try {
			List<Map<String, Object>> processedMapList = new ArrayList<Map<String, Object>>();

			// fail hard if we get here since we have already verified validity
			// of our FieldMap
			if (isNagiosFromAddress()) {
				Map<String, Object> extractedFieldMap = getFieldMap();
				processedMapList.add(extractedFieldMap);

				// Apply fixups using any parent mapping specified
				fixup(extractedFieldMap, null);

				LOG.info("Fields Found:");
				// fFieldMap is the same object as extractedFieldMap, so the log shows the values
				// after fixup.
				for (Iterator<String> iterator = fFieldMap.keySet().iterator(); iterator
						.hasNext();) {
					String aKey = iterator.next();
					LOG.info("Key: " + aKey + " = " + fFieldMap.get(aKey));
				}
			}

			return processedMapList;
		} catch (MessagingException e) {
			LOG.error("Failed during processing: " + e.getLocalizedMessage());
			e.printStackTrace();
			throw new EMHProcessingFailureException(e);

		}
	}

	/**
	 * Returns 0 when the processor is not configured, has no From regexps or the sender does not
	 * match. Returns 100 on a match and -1 when building the field map fails.
	 */
	public int getDirectiveCount() {
		int matchCount = 0;

		// nagios processor configured and running
		if (fNagiosFpConfig != null) {
			// isNagiosFromAddress reads fMessage, so it must be set here first.
			// extractFieldsAndBody never sets it itself, so it relies on this method or
			// getFieldMap having run first on the same instance.
			fMessage = getMessage();

			// match able FROM regexes present
			if ((fNagiosFromEmailRegexps != null)
					&& (fNagiosFromEmailRegexps.length > 0)) {

				try {
					if (isNagiosFromAddress()) {
						// force build of internal fieldmap
						getFieldMap();

						// Bump the maxima number to encourage processing under
						// all
						// circumstances
						matchCount = 100;
					}
				} catch (InvalidDirectiveDataException me) {
					LOG
							.error("Not able to count directives, processor failed: "
									+ me.getLocalizedMessage());
					me.printStackTrace();
					matchCount = -1;
				} catch (MessagingException e) {
					LOG
							.error("Not able to count directives, processor failed: "
									+ e.getLocalizedMessage());
					e.printStackTrace();
					matchCount = -1;
				}

			}
		}
		return matchCount;

	}

	/*
	 * Checks if the FROM is a nagios address.
	 * 
	 * Return true if it checks out to be a nagios address according to
	 * configured parameters
	 */
	private boolean isNagiosFromAddress() throws MessagingException {

		if (fNagiosFromEmailRegexps == null) {
			LOG
					.error("If nagios configuration is present, the ["
							+ NAGIOS_CONF_FROM_REGEXP_KEY
							+ "] field is mandatory - its missing.");
			return false;
		}

		boolean isNagiosFromAddress = false;

		// Here we actually read out the FROM from the mail.Message class
		// our only concern is the first from address
		InternetAddress fromAddress = (InternetAddress) fMessage.getFrom()[0];

		String fromAddressPart = fromAddress.getAddress();
		for (int i = 0; i < fNagiosFromEmailRegexps.length; i++) {
			LOG.info("Checking nagios from: address [" + fromAddressPart
					+ "] against regexp [" + fNagiosFromEmailRegexps[i] + "]");
			// Pattern.matches must match the whole address. For example, "nagios@.*" matches
			// "nagios@host", but "nagios" alone does not.
			if (Pattern.matches(fNagiosFromEmailRegexps[i], fromAddressPart)) {
				isNagiosFromAddress = true;
				break;
			}
		}

		LOG.info("Nagios from: address matched: " + isNagiosFromAddress);

		return isNagiosFromAddress;
	}

	/**
	 * Processor name is used in reporting.
	 * 
	 * @return "Nagios Field Processor"
	 */
	public String getName() {
		return "Nagios Field Processor";
	}

	/**
	 * High priority
	 */
	public int getParsePriority() {
		return 20000;
	}

}
