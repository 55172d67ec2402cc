package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * The Class AutoLabelSupport is designed to support the assignment of Auto
 * Labels on the basis of an emails Subject.
 */
public class AutoLabelSupport {

	/** The Constant LOG. */
	private static final Logger LOG = Logger.getLogger(AutoLabelSupport.class);

	/** The f applicable reporter. */
	private ApplicationUser fApplicableReporter;

	/** The f issue. */
	private Issue fIssue;

	/** The f config. */
	private IJEMHRuntimeConfig fConfig;

	/** The f param map. */
	private Map<String, Object> fParamMap;

	/** The f label manager. */
	private LabelManager fLabelManager;

	/** The message being processed */
	private Message fRawMessage;

	/** The f subject. */
	private String fSubject;

	/**
	 * Null when no subject delimiter is configured. addSuggestedLabels then treats the delimiter
	 * as unused.
	 */
	private String fDelimiter;

	/** The f capture mode. */
	private IJEMHDataTypes.AutoLabelCaptureMode fCaptureMode;

	/** The f sender domain. */
	private String fSenderDomain;

	/**
	 * Creates a new AutoLabelSupport instance. The raw message is taken from
	 * the passed paramMap, the subject, delimiter and capture mode from the
	 * passed config.
	 * 
	 * @param config
	 *            the config
	 * @param reporter
	 *            the reporter
	 * @param issue
	 *            the issue
	 * @param paramMap
	 *            the param map
	 */
	AutoLabelSupport(IJEMHRuntimeConfig config, ApplicationUser reporter, Issue issue, Map<String, Object> paramMap) {
		fConfig = config;
		fApplicableReporter = reporter;
		fIssue = issue;
		fParamMap = paramMap;
		// The raw message is read from the param map under "_jemh_RawMessage" and is used only to
		// derive the sender domain. A missing entry leaves it null.
		fRawMessage = (Message) fParamMap.get("_jemh_RawMessage");
		fSubject = fConfig.getMessageMetaData().getSubject();
		fDelimiter = fConfig.getAutoLabelSubjectDelimiter();
		fCaptureMode = fConfig.getAutoLabelCaptureMode();
		fLabelManager = ComponentAccessor.getComponent(LabelManager.class);
	}

	/**
	 * Add the qualifying suggested labels. A qualifying label is a label that
	 * exists in the latest of new labels which matches the current labels
	 * already applied to the issue. This equality matching is case insensitive.
	 * <p>
	 * This method scans all new label candidates against all labels
	 * suggested by
	 * {@link LabelManager#getSuggestedLabels(ApplicationUser, Long, String)}. It then
	 * conatenates a unique set of labels and returns the merged labels as one
	 * string array. The algorithm logic is as follows:
	 * </p>
	 * <ol>
	 * <li>match exact case sensitive suggestions
	 * <li>match case insensitive suggestions
	 * <li>if enabled, assign first match to: 'fallback' to exact case sensitive
	 * <li>lastly, if still enabled, assign to useless token
	 * </ol>
	 * 
	 * @param labels
	 *            The labels to match against
	 * @param addUniqueOriginalTokens
	 *            whether original tokens not matched yet are added too
	 * @return adjusted labels match against pre-assigned labels.
	 */
	public String[] addSuggestedLabels(String[] labels, boolean addUniqueOriginalTokens) {
		/*
		 * canCreate = true will force all non-existing candidates to be added
		 * as labels to the issue. canCreate = false will merge any candidate
		 * that matches an existing pre-assigned issue label. The candidate is
		 * however added as a label if, and only if, the Subject itself is used
		 * as a label. i.e. in this case the pre-assigned label is unused.
		 */
		final boolean canCreate = fConfig.isCanCreateLabels();
		// True only when a delimiter is configured and occurs in the subject. Together with
		// isCreateOrSmart, it lets unmatched original tokens become labels even when label
		// creation is disabled.
		final boolean delimiterDefinedAndUsed = fDelimiter == null || fSubject == null ? false : fSubject.contains(fDelimiter);
		final boolean isCreateOrSmart = fCaptureMode == IJEMHDataTypes.AutoLabelCaptureMode.subjectAfterDelimiter
				|| fCaptureMode == IJEMHDataTypes.AutoLabelCaptureMode.smartSubject;

		// new merged labels
		final List<String> toAdd = new ArrayList<String>();

		// Prescan. Capture valid suggestions. Prevent multiple JIRA calls.
		final Set<String> popularSuggestions = requestLabels(null);

		/*
		 * Try to auto match all labels to existing suggestions. Such as: If JIRA
		 * already has a label: 'net', try to match to a candidate label: 'net'
		 * Matching is intelligent.
		 */
		for (String aLabel : labels) {

			// prescan. suggestions for the current token. i.e. does this label
			// 'token' already exist as a label in JIRA
			final Set<String> suggested = requestLabels(aLabel);

			// we need to strongly validate this assertion. We are only grabbing
			// the first suggestion below for validation that it aint a
			// suggestion of the raw token
			if (suggested != null) {

				// ensure we dont pre-pend a top level suggested label that is
				// simply the label itself.
				if (suggested.size() == 1 && suggested.iterator().next().equals(aLabel) && popularSuggestions.contains(aLabel)) {

					// Reached when JIRA suggests exactly this token and nothing else, and the
					// token is also a popular label. The token is then kept with its own case.
					if (!toAdd.contains(aLabel)) {
						LOG.info("Adding the suggested (pre-existing) label: " + aLabel);
						toAdd.add(aLabel);
					}

				} else {
					/*
					 * The user provided label is NOT a suggestion. The first
					 * exact match we should enumerate all 'our' popular
					 * suggestions to see
					 */
					boolean suggestionFound = false;
					// Otherwise an exact-case popular label wins over a case-insensitive one. With
					// popular labels "Net" and "net", the token "net" yields "net".
					LOG.info("Scanning all popular labels");
					// iterate over all popular labels.
					for (String aSuggestion : popularSuggestions) {
						// The toAdd check keeps the list free of duplicates. If the exact match is
						// already present, the case-insensitive pass below may still add a variant
						// differing only by case.
						if (aSuggestion.equals(aLabel) && !toAdd.contains(aSuggestion)) {
							LOG.info("Adding a case-perfect suggested label: " + aSuggestion);
							toAdd.add(aSuggestion);
							suggestionFound = true;
							break;
						}
					}

					/*
					 * no case-sensitive match, lets do a case insensitive match
					 * Cool feature
					 */
					if (!suggestionFound) {
						// The iteration order of the suggestion set decides which variant is taken
						// when several differ only by case.
						for (String aSuggestion : popularSuggestions) {
							if (aSuggestion.equalsIgnoreCase(aLabel) && !toAdd.contains(aSuggestion)) {
								LOG.info("Adding a case insensitive suggested label: " + aSuggestion);
								toAdd.add(aSuggestion);
								break;
							}
						}
					}
				}
			}
		}

		// Lastly, let's be inclusive and add all unique original tokens if this
		// is enabled. First we need to determine if we need to add a unique
		// original token (not-already-added). This method uses a case in-sens
		// algorithm to match against all suitable labels

		if (addUniqueOriginalTokens) {
			// Second pass over the original tokens that are not yet present, ignoring case. An
			// unused popular label equal ignoring case is preferred. Failing that, the raw token
			// is added when labels may be created, or when the subject used the delimiter in
			// subjectAfterDelimiter or smartSubject mode. Otherwise the token is dropped.
			for (String aLabel : labels) {

				boolean alreadyMatched = false; // does this add as dup? if not,
												// then we flag for addition.

				// scan the currently merged list to see if we've add this raw
				// label already.
				for (String aMerged : toAdd) {
					if (aMerged.equalsIgnoreCase(aLabel)) {
						alreadyMatched = true;
						break;
					}
				}

				// if we're not current a "unique" toAdd label
				if (!alreadyMatched) {

					// When JIRA returned no popular set, this pass adds nothing.
					if (popularSuggestions != null) {
						/*
						 * Lets be intelligent about finding the right label to
						 * add here if this label exists (case in-sens) as a
						 * 'popular suggested' label then lets use that label
						 * instead. This will give us a match on any pre-emptive
						 * add labels from the client
						 */

						String toAddStr = null;
						for (String aLabel2 : popularSuggestions) {
							if (aLabel2.equalsIgnoreCase(aLabel) && !toAdd.contains(aLabel2)) {
								toAddStr = aLabel2;
								break;
							}
						}

						if (toAddStr != null) {
							toAdd.add(toAddStr);
						} else if (canCreate || (delimiterDefinedAndUsed && isCreateOrSmart)) {
							toAdd.add(aLabel);
						}
					}
				}
			}
		}

		// Order follows insertion into toAdd: first-pass matches come first, then original tokens.
		// The result is an empty array, never null, when nothing qualifies.
		labels = new String[toAdd.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = toAdd.get(i);
		}
		return labels;
	}

	/**
	 * Request suggested auto labels for the passed token by submitting a
	 * request to JIRA. This method will suggest labels for the passed token
	 * only. If the token is null, a request for popular label suggestions from
	 * JIRA will be made.
	 * 
	 * @param token
	 *            the token
	 * 
	 * @return Any JIRA suggested labels matching the current tiken.
	 */
	private Set<String> requestLabels(String token) {
		// A null token asks JIRA for popular labels. Without an issue, a null issue id is passed.
		return fLabelManager.getSuggestedLabels(fApplicableReporter, fIssue != null ? fIssue.getId() : null, token);
	}

	/**
	 * Gets the label candidates.
	 * 
	 * @param captureMode
	 *            the capture mode
	 * 
	 * @return the label candidates
	 */
	public String[] getLabelCandidates(IJEMHDataTypes.AutoLabelCaptureMode captureMode) {

		// Stays null when auto-labelling is disabled, captureMode is null, the subject is blank or
		// null, or no capture path applies. Callers must handle null.
		String[] labels = null;

		// establish the core criteria.
		boolean enabledWithCaptureMode = fConfig.isAutoLabelEnabled() && captureMode != null;

		if (enabledWithCaptureMode) {

			String subject = fSubject;
			// The full subject is used whenever no delimiter is configured, whatever capture mode
			// was requested.
			if (captureMode == IJEMHDataTypes.AutoLabelCaptureMode.fullSubject || fConfig.getAutoLabelSubjectDelimiter() == null) {
				// always the case when a user wants the full subject used as a
				// label OR if no delimiter is specified.
				if (subject != null && subject.trim().length() > 0) {
					subject = subject.trim();
					if (subject.length() > 0) {

						LOG.info("Processing FullSubject for auto labelling: [" + subject + "]");
						labels = getLabelsFrom(subject);
					}
				}

			} else if (captureMode == IJEMHDataTypes.AutoLabelCaptureMode.subjectAfterDelimiter || captureMode == IJEMHDataTypes.AutoLabelCaptureMode.smartSubject) {

				// user might want some or all of the subject after the first
				// occurrence of the delimiter available

				String delim = fConfig.getAutoLabelSubjectDelimiter();
				String whatsLeft = null;
				if (subject != null) {

					// Only the first occurrence of the delimiter splits the subject.
					int delimIdx = subject.indexOf(delim);
					if (delimIdx != -1) { // we have a delim
						whatsLeft = subject;

						// Subject "Printer broken :: hw, urgent" with delimiter "::" gives the
						// prefix "Printer broken" and the remainder "hw, urgent".
						String baseComponent = whatsLeft.substring(0, delimIdx).trim();
						LOG.info("Processing Subject after Delim for for auto labelling: [" + whatsLeft + "]");

						/*
						 * We DO have a Subject before the Delimiter here to use
						 * it as a suitable summary. The following call to 'get'
						 * summary will suffice. If its null, then lets update
						 * the paramMap to have a summary elememnt.
						 */
						String currentSummary = (String) fParamMap.get("summary");
						// A summary is only filled in when none is present and the prefix is
						// non-empty. An existing summary is never overwritten.
						if (currentSummary == null && baseComponent.length() > 0) {

							// TODO: fix me.
							fParamMap.put("summary", baseComponent);
							LOG.warn("TODO: fix summary here");
						}

						// process the char(s) after the delimiter
						whatsLeft = whatsLeft.substring(delimIdx + delim.length());
						whatsLeft = whatsLeft.trim();
					}
				}

				// whatsLeft is null only when the subject is null or lacks the delimiter. Then
				// subjectAfterDelimiter yields null, and smartSubject falls back to the whole
				// subject.
				if (whatsLeft != null) {
					labels = getLabelsFrom(whatsLeft);
				} else {
					if (captureMode == IJEMHDataTypes.AutoLabelCaptureMode.smartSubject) {
						if (subject != null) {
							// grab entire subject and parse it in 'smart'
							// mode!
							labels = getLabelsFrom(subject);
						}
					}
				}
			}
		}
		return labels;
	}

	/**
	 * Gets the added labels from the long delimited text string. This method
	 * allows the consumer to leverage all configuration options for generating
	 * the labels as if using a full suibject. The heavy work is done inside
	 * this method, where the following actions are performed to build up the
	 * labels:
	 * <ol>
	 * <li>retrieves the labels from config
	 * <li>calculates the max and mix char lengths for an acceptable label.
	 * Crucially, it does NOT check global label name length restrictions
	 * <li>replaces ',' with ' ' in the incoming long string
	 * <li>splits long string by space char, and trim() each resulting string
	 * <li>performs the foloowing checks on each candidate label:
	 * <ol>
	 * <li>is substituted: substitute the current label with it's 'substitute'
	 * <li>is qualified: if the current labels is a qualifying label for
	 * auto-labels (qualifying is length suitability)
	 * <li>is ignored: ignore the current label if it appears in the ignore list
	 * </ol>
	 * <li>Builds up all valid labels and retuns them to an array
	 * </ol>
	 *
	 * @param text
	 *            the text text return the labels for
	 * @return the added labels from
	 */
	private String[] getLabelsFrom(String text) {

		// Both bounds are inclusive: tokens of exactly MIN_CHARS or MAX_CHARS characters are kept.
		int MAX_CHARS = fConfig.getAutoLabelMaxCharCount();
		int MIN_CHARS = fConfig.getAutoLabelMinCharCount();
		List<String> ignoreList = fConfig.getAutoLabelIgnores();
		Map<String, String> substitutions = fConfig.getAutoLabelSubstitutions();
		Set<String> substitutionKeysSet = null;
		
		if(null != substitutions){
			substitutionKeysSet = substitutions.keySet();
		}

		// Commas act as separators, so "hw,urgent net" gives "hw", "urgent" and "net". Consecutive
		// spaces produce empty tokens, which the minimum-length check drops when the minimum is
		// above zero.
		String workingText = text.replace(',', ' ');
		String labelCandidateStr;
		List<String> candidates = new ArrayList<String>();

		for (String s : workingText.split(" ")) {

			labelCandidateStr = s.trim();

			// 1) since the length checks below use the length of
			// 'labelCandidate', we substitute the label first.
			if (null != substitutionKeysSet && substitutionKeysSet.contains(labelCandidateStr)) {

				// The substituted value is what gets length-checked, ignore-checked and stored.
				// Substitution is applied once and is not chained.
				String aSubstitutionLabel = substitutions.get(labelCandidateStr);
				LOG.info("replacing labelCandidate [" + labelCandidateStr + "] for: " + aSubstitutionLabel);
				labelCandidateStr = aSubstitutionLabel;
			}

			// 2)Clean and qualify: too small
			final int len = labelCandidateStr.length();
			if (len < MIN_CHARS) {
				LOG.info("ignoring labelCandidate (too small) : " + labelCandidateStr);
				continue;
			}

			// 3)Clean and qualify: too big
			else if (len > MAX_CHARS) {
				LOG.info("ignoring labelCandidate (too big) : " + labelCandidateStr);
				continue;
			}

			// 4) not ignored
			boolean isIgnored = ignoreList == null ? false : ignoreList.contains(labelCandidateStr);
			// Duplicate checking here is case-sensitive, so "Net" and "net" are both kept.
			boolean notStoredAlready = !candidates.contains(labelCandidateStr);

			if (isIgnored || !notStoredAlready) {
				LOG.info("ignoring labelCandidate (ignore list): " + labelCandidateStr);
			} else {
				// 5) qualifies for use
				candidates.add(labelCandidateStr);
			}

		}

		if (LOG.isInfoEnabled()) {
			for (String candidate : candidates) {
				LOG.info("Candiate word: " + candidate);
			}
		}

		// Returns an empty array, not null, when no token qualifies.
		return candidates.toArray(new String[0]);
	}

	/**
	 * Adds the sender domain to the array of label tokens, if it passes the
	 * whitelist and is not blacklisted. A null 'existingLabels' argument
	 * results in an array holding only the sender domain.
	 *
	 * @param existingLabels
	 *            the existing labels
	 * @return the string[]
	 */
	public String[] addSenderDomains(String[] existingLabels) {

		// When the domain is rejected, the input array (possibly null) is returned unchanged.
		// Otherwise a new array one element longer is returned, with the domain last. The input
		// array is never modified.
		String[] updatedLabels = existingLabels;
		String domain = getSenderDomain();

		// isSenderDomainPassBlacklist returns true for a blacklisted domain, hence the negation.
		// When both lists are empty, a null domain passes and is appended as a null element.
		if (isSenderDomainPassWhitelist(fConfig, domain) && !isSenderDomainPassBlacklist(fConfig, domain)) {
			if (existingLabels == null) {
				// we're all good to use this domain.
				updatedLabels = new String[] { domain };
			} else {
				updatedLabels = new String[existingLabels.length + 1];
				System.arraycopy(existingLabels, 0, updatedLabels, 0, existingLabels.length);
				updatedLabels[updatedLabels.length - 1] = domain;
			}
		}

		return updatedLabels;
	}

	/**
	 * Determines if is allowed to auto label the passed domain. The domain is
	 * applicable in this context if it satisifes the whitelist regex pattern
	 * associated with the 'current' admin profile.
	 *
	 * @param config
	 *            the config
	 * @param domain
	 *            the domain
	 * @return true, if is sender domain pass whitelist
	 */
	public static boolean isSenderDomainPassWhitelist(IJEMHRuntimeConfig config, String domain) {

		Set<String> whitelistedDomains = config.getWhitelistAutoLabelSenderDomains();
		// A missing or empty whitelist admits every domain.
		boolean whitelisted = true;

		if (whitelistedDomains == null || whitelistedDomains.isEmpty()) {
			// if there are no domains defined, then we need to return true.
			// Note, we are still constrained by the blacklist: see
			// isSenderDomainPassBlacklist
			whitelisted = true;

		} else {
			// Each entry is first compared literally, then tried as a regex that must match the
			// whole domain (matches, not find). For example, ".*\.edu" admits "cs.uni.edu" but not
			// "uni.edu.au".
			whitelisted = whitelistedDomains.contains(domain);
			if (!whitelisted) {
				// no exact match found. lets try each entry as a regex.

				for (String aWhitelistEntry : whitelistedDomains) {
					// An invalid pattern, a timeout or any other error counts as no match for that
					// entry, and the loop moves on to the next one.
					try {
						Pattern p = Pattern.compile(aWhitelistEntry);
						whitelisted = TimeLimitedMatcherFactory.matcher(p, domain).matches();
						if (whitelisted) {
							break;
						}
					} catch (PatternSyntaxException pse) {
						LOG.debug("isSenderDomainPassWhitelist() Regexp [" + aWhitelistEntry + "] not valid as a regexp against [" + domain + "] ", pse);
					} catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
						LOG.warn("Timeout evaluating isSenderDomainPassWhitelist() regular expression", e);
					} catch (Exception e) {
						LOG.warn("Exception evaluating isSenderDomainPassWhitelist() regular expression", e);
					}
				}
			}
		}

		return whitelisted;
	}

	/**
	 * Determines if the passed domain is blacklisted for auto labelling. The
	 * domain is blacklisted if it equals, or matches as a regex, any entry in
	 * the blacklist for the current admin profile.
	 *
	 * @param config
	 *            the config
	 * @param domain
	 *            the domain
	 * @return true, if the sender domain is blacklisted
	 */
	public static boolean isSenderDomainPassBlacklist(IJEMHRuntimeConfig config, String domain) {
		Set<String> blacklistedDomains = config.getBlacklistAutoLabelSenderDomains();
		boolean blacklisted = false;
		if (blacklistedDomains == null || blacklistedDomains.isEmpty()) {
			// if there are no domains defined, nothing is blacklisted.
			// Note, we are still constrained by the whitelist: see
			// isSenderDomainPassWhitelist
			blacklisted = false;
		} else {
			// Same rules as the whitelist. A missing or empty blacklist blocks nothing.
			blacklisted = blacklistedDomains.contains(domain);

			if (!blacklisted) {
				// no exact match found. lets try each entry as a regex.

				for (String aBlacklistEntry : blacklistedDomains) {
					try {
						Pattern p = Pattern.compile(aBlacklistEntry);
						blacklisted = TimeLimitedMatcherFactory.matcher(p,domain).matches();
						if (blacklisted) {
							break;
						}
					} catch (PatternSyntaxException pse) {
						LOG.debug("isSenderDomainPassBlacklist() Regexp [" + aBlacklistEntry + "] not valid as a regexp against [" + domain + "] ", pse);
					} catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
						LOG.warn("Timeout evaluating isSenderDomainPassBlacklist() regular expression", e);
					} catch (Exception e) {
						LOG.warn("Exception evaluating isSenderDomainPassBlacklist() regular expression", e);
					}
				}
			}
		}
		return blacklisted;
	}

	/**
	 * Lazily gets the email address domain of the 'From' address, as extracted
	 * by {@link FromAddressExtractor#getFromAddress(Message, Object)} using the
	 * configured parse order. We'll return this domain lowercased and trimmed.
	 *
	 * @return the domain like "gmail.com" if not null
	 */
	public String getSenderDomain() {

		// lazily get this.
		if (fSenderDomain == null) {

			try {

				// A MessagingException, or an address without exactly one '@', leaves the domain
				// null. Because null means "not yet computed", the lookup is repeated on every
				// later call.
				final InternetAddress fromInetAddress = FromAddressExtractor.getFromAddress(fRawMessage, fConfig.getFromAddressParseOrder());
				if (fromInetAddress != null) {
					String emailAddress = fromInetAddress.getAddress();
					String[] split = emailAddress.split("@");

					if (split.length == 2) {
						// exactly one '@': the part after it is the domain
						fSenderDomain = split[1].trim().toLowerCase();
					}
				}
			} catch (MessagingException e) {
				LOG.error("MessagingException during getSenderDomain: " + e.getLocalizedMessage(), e);
			}
		}

		return fSenderDomain;
	}

	/**
	 * Takes an array of strings, pass of which *may* be comma deliminated. We
	 * build a set of unique strings, with all tokens exploded on ','. The
	 * returned set contains all strings, including the filtering on ','.
	 *
	 * @param labels
	 *            the labels to return as unique strings
	 * @return the unique labels
	 */
	public static Set<String> getUniqueLabels(String... labels) {

		// Null elements are skipped. Other elements are split on ',' without trimming, so "a, b"
		// yields "a" and " b". An element without a comma is added as is.
		final HashSet<String> ret = new HashSet<String>();
		String[] splitLabels;
		for (String label : labels) {
			if (label != null) {

				splitLabels = label.split(",");

				if (splitLabels.length > 1) {
					ret.addAll(Arrays.asList(splitLabels));
				} else {
					ret.add(label);
				}

			}
		}

		return ret;
	}
}
