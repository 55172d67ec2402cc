/*
 * Rewrites To and Cc header values so that malformed addressee lists become comma-separated
 * addresses, and either strips group names or turns them into addresses built from a configured
 * pattern. filterHeader reloads the task configuration into instance fields on every call. It then
 * passes the whole value through fixSplitLineAddressees, which joins names and addresses broken
 * over folded lines, and then through fixAddresseeGroups, which handles each line with
 * replaceGroupname and then replaceBrokenAddresses. The helper methods read the mode, whitelist,
 * pattern and space character that filterHeader stores, so these must be set before any rewriting
 * runs. init must run first because it stores the report used for messages.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.extension.preproctask.PreProcTaskFailureException;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Each filterHeader call overwrites the configuration fields, so they hold only the latest call's
 * settings and are shared by every helper method that call reaches.
 */
public class GroupwiseAddresseePreProcTask extends AbstractMailHeaderPreProcTask {

	public static final Logger	LOG	= Logger.getLogger(GroupwiseAddresseePreProcTask.class);

	/** Config : The task configuration */
	private List<ConfigField>		fConfiguration;
	
	/** Config : Groupwise Handling - Whitelisted Groups */
	private String[]						fWhitelistedGroups;
	
	/** Config : The pattern on which a converted group will be based */
	private String									fReplacementPattern;
	
	/** Config : Define the character that will replace space when converting a group to address */
	private char										fSpaceReplacementChar;
	
	/** Config : Whether groups should be removed */
	private boolean									fIsRemoveGroups;

	/** Config : Whether groups should be renamed */
	private boolean									fIsRenameGroups;

	/** Processing Report */
	private IJEMHInboundReport				fReport;

	/**
	 * Constant names are compared case-sensitively with ConfigField.getName() in the configuration
	 * getters, and they serve as the field names in getDefaultConfig.
	 */
	public enum CONFIG_KEYS {
		GroupHandling,
		GroupWhitelist,
		RenamePattern,
		SpaceReplacementChar;
	}

	/**
	 * The GroupHandling value must equal one of these names exactly. Any other value, or no
	 * GroupHandling field at all, sets neither mode flag, and replaceGroupname then throws
	 * IllegalStateException on the first line it processes.
	 */
	public enum CONFIG_GROUP_HANDLING {
		Remove,
		Rename;
	}
	
	@Override
	public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> taskConfig) throws InitFailureException {
		// Keeps the report so that filterHeader can record change and failure messages;
		// filterHeader uses it with no null check, so init has to run before it.
		super.init(config, report, taskConfig);
		fReport = report;
	}
	
	@Override
	public Set<String> getHeadersHandled() {
		// A new set holding the names of the To and Cc constants is built on each call.
		Set<String> handled = new HashSet<String>();
		handled.add(SMTPHeaders.HEADERS.To.name());
		handled.add(SMTPHeaders.HEADERS.Cc.name());
		return handled;
	}
	
	@Override
	public void filterHeaders(List<PreProcHeaderBean> headerBeans, byte[] mailContent, int profileId) {
		// NOOP
	}

	@Override
	public String filterHeader(String headerName, String headerValue, IJEMHRuntimeConfig config, List<ConfigField> taskConfig) throws PreProcTaskFailureException {
		String workingValue = null;
		try {
			// Configuration is read again on every call, so later changes to taskConfig take
			// effect; the helper methods below read these fields, so this must come before the
			// rewriting steps.
			fConfiguration = taskConfig;
			fIsRemoveGroups = isRemoveGroupnames();
			fIsRenameGroups = isRenameGroupnames();
			fWhitelistedGroups = getWhitelistGroups();
			fReplacementPattern = getReplacementPattern();
			fSpaceReplacementChar = getSpaceReplacementChar();
			// Folded names are joined first because fixAddresseeGroups works line by line and
			// would otherwise treat each half of a split name as a separate line. A null
			// headerValue passes through both steps unchanged and null is returned.
			workingValue = fixSplitLineAddressees(headerValue);
			workingValue = fixAddresseeGroups(workingValue);
			// Drops one trailing comma left after the last addressee; the length check stops a
			// lone "," from being cut to empty.
			if(workingValue!=null && workingValue.trim().endsWith(",") && workingValue.length()>1) {
				workingValue = workingValue.substring(0, workingValue.length()-1).trim();
			}
			// Change is detected by length alone, so a rewrite of equal length, such as ';'
			// becoming ',', adds no report message.
			if(workingValue!= null && workingValue.length()!= headerValue.length()) {
				fReport.addMessage("Pre-Processing Tasks", "[" + getName() + "] ran and made recipient changes");
			}
		} catch (IOException ioe) {
			String msg = "Failed to run preProcTask due to an IO problem";
			fReport.addMessage("Pre-Processing Tasks", msg, ioe);
			throw new PreProcTaskFailureException(msg, ioe);
		}
		return workingValue;
	}

	@Override
	public String getKey() {
		return "jemh-mh-groupwise";
	}

	@Override
	public String getName() {
		return "Groupwise Addressee";
	}

	public String getDescription() {
		return "Fixes various problems with Groupwise addressees";
	}
	
	/**
	 * Fixes quoted addressee names and long addressee names that have been split over lines,
	 * and adds commas missing between addressees on separate lines.
	 */
	private String fixSplitLineAddressees(String headerValue) {
		if(headerValue==null) {
			return headerValue;
		}
		String workingVal = headerValue;
		// Each pass scans a snapshot of the value taken before its loop, while edits go into
		// workingVal; String.replace changes every occurrence, so a repeated match of the same
		// text changes nothing more. This pass joins a name, a CRLF plus tab, and then '<', so
		// that Jo Smith, fold, <js becomes Jo Smith <js.
		Pattern personalSplitOverLinePattern = Pattern.compile("([\\w ]*)\\r\\n\\t<([\\w ]*)");
		Matcher personalSplitOverLineMatcher = personalSplitOverLinePattern.matcher(Matcher.quoteReplacement(workingVal));
		while(personalSplitOverLineMatcher.find()) {
			String match = personalSplitOverLineMatcher.group();
			if(match.trim().length()>0) {
				String line1 = personalSplitOverLineMatcher.group(1);
				String line2 = personalSplitOverLineMatcher.group(2);
				workingVal = workingVal.replace(match, line1 + " <" + line2);
			}
		}
		
		// A letter, a fold and a letter are joined by one space, so Accounts, fold, Dept becomes
		// Accounts Dept; only the CRLF and the whitespace after it are replaced, and any pipe
		// characters stay.
		Pattern personalSplit2 = Pattern.compile("[A-Za-z]\r\n\t[\\s|]*[A-Za-z]");
		Matcher personalSplitOverLineMatcher2 = personalSplit2.matcher(Matcher.quoteReplacement(workingVal));
		while(personalSplitOverLineMatcher2.find()) {
			String match = personalSplitOverLineMatcher2.group();
			if(match.trim().length()>0) {
				String group = personalSplitOverLineMatcher2.group();
				workingVal = workingVal.replace(group, group.replaceAll("(\r\n\\s*)", " "));
			}
		}

		// A closing quote folded before its address is pulled onto the same line, so "Jo Smith",
		// fold, <js@x> becomes "Jo Smith" <js@x>.
		Pattern personalSplit3 = Pattern.compile("\"\r\n\t[\\s|]*<");
		Matcher personalSplitOverLineMatcher3 = personalSplit3.matcher(Matcher.quoteReplacement(workingVal));
		while(personalSplitOverLineMatcher3.find()) {
			String match = personalSplitOverLineMatcher3.group();
			if(match.trim().length()>0) {
				String group = personalSplitOverLineMatcher3.group();
				workingVal = workingVal.replace(group, group.replaceAll("(\r\n\\s*)", " "));
			}
		}

		// Adds the missing comma where an address ends one line and the next line opens a quoted
		// name: <a@x>, CRLF, "Ann becomes <a@x>, then CRLF, tab and "Ann. The line break is kept,
		// so the later line split still yields two lines.
		Pattern missingCommaPattern = Pattern.compile(">\r\n\\s*\"");
		Matcher missingCommaMatcher = missingCommaPattern.matcher(Matcher.quoteReplacement(workingVal));
		while(missingCommaMatcher.find()) {
			String match = missingCommaMatcher.group();
			if(match.trim().length()>0) {
				String group = missingCommaMatcher.group();
				workingVal =workingVal.replace(group, group.replaceAll(">\r\n\\s*\"", ">,\r\n\t\""));
			}
		}
		
		return workingVal;
	}

	/**
	 * Converts Addressee Group Names to Addresses
	 * and Removes group names on split lines
	 */
	private String fixAddresseeGroups(String headerValue) throws IOException {
		if(headerValue==null) {
			return headerValue;
		}
		StringBuilder processed = new StringBuilder();

		// readLines splits at line breaks and drops the terminators. Each line is rewritten by
		// replaceGroupname and then replaceBrokenAddresses, and is rejoined with CRLF, so a line
		// emptied along the way still leaves an empty line.
		List<String> lines = IOUtils.readLines(new StringReader(headerValue));
		for (Iterator<String> iterator = lines.iterator(); iterator.hasNext();) {
			String aLine = iterator.next();
			aLine = replaceGroupname(aLine);

			if(aLine!=null) {
				aLine = replaceBrokenAddresses(aLine);
			}
			if(aLine!=null) {
				processed.append(aLine).append("\r\n");
			}
		}

		// Trimming removes the final CRLF and any indent of the first line. The next replacement
		// rejoins a quoted name whose address fell onto the following line, giving "Ann" <a@x>.
		String processedStr = processed.toString().trim();
		processedStr = processedStr.replaceAll("\"\r\n\\s*<", "\" <");
		// A lone quote left between addresses is dropped, so <a@x>, ", becomes <a@x>,.
		processedStr = processedStr.replaceAll(">,\\s*\",", ">,");
		if(processedStr.endsWith(",")) {
			processedStr = processedStr.substring(0, processedStr.length()-1);
		}
		return processedStr;
	}

	/**
	 * Fixes broken addressees, such as escaped or doubled quotes around personal names,
	 * missing quotes and semicolon separators.
	 */
	private String replaceBrokenAddresses(String aLine) {
		String replacement = aLine;
		// A backslash in the header appears doubled in the scanned text, so these patterns look
		// for two backslashes to find an escaped quote. The matched text is then either unescaped
		// and quoted, or used as a regex in replaceFirst, where each doubled backslash matches one
		// real backslash again.
		String personalAndAddressPatternRegexp = "\"; \\\\\\\\\"(.*)\\\\\\\\\"\"";
		// Turns a semicolon-led escaped name into a plain quoted one, so "; \"Jo Smith\"" becomes
		// "Jo Smith". The greedy group runs to the last escaped quote on the line.
		Pattern personalAndAddressPattern = Pattern.compile(personalAndAddressPatternRegexp);
		Matcher personalAndAddressMatcher = personalAndAddressPattern.matcher(Matcher.quoteReplacement(replacement));
		while(personalAndAddressMatcher.find()) {
			String matchGroup = personalAndAddressMatcher.group();
			String nameGroup = personalAndAddressMatcher.group(1);
			replacement = replacement.replaceFirst(unescapedLiteral(matchGroup), "\"" + nameGroup + "\"");
		}

		// An escaped quoted name directly before its address, "\"Jo\" <, becomes "Jo" <.
		String personalPartRegexp = "\"\\\\\\\\\"(.*)\\\\\\\\\"\\s*<";
		Pattern personalPartPattern = Pattern.compile(personalPartRegexp);
		Matcher personalPartMatcher = personalPartPattern.matcher(Matcher.quoteReplacement(replacement));
		while(personalPartMatcher.find()) {
			String matchGroup = personalPartMatcher.group();
			String nameGroup = personalPartMatcher.group(1);
			replacement = replacement.replaceFirst(unescapedLiteral(matchGroup), "\"" + nameGroup + "\" <");
		}

		// The same with one extra quote, "\"Jo\"" <, also becomes "Jo" <. The previous pass misses
		// this form because a quote stands between the escaped quote and '<'.
		String personalPartRegexp2 = "\"\\\\\\\\\"(.*)\\\\\\\\\"\"\\s*<";
		Pattern personalPartPattern2 = Pattern.compile(personalPartRegexp2);
		Matcher personalPartMatcher2 = personalPartPattern2.matcher(Matcher.quoteReplacement(replacement));
		while(personalPartMatcher2.find()) {
			String matchGroup = personalPartMatcher2.group();
			String nameGroup = personalPartMatcher2.group(1);
			replacement = replacement.replaceFirst(unescapedLiteral(matchGroup), "\"" + nameGroup + "\" <");
		}
		
		// A name of up to 60 letters that is opened by a quote but never closed gets its closing
		// quote, so "Smith <s@x> becomes "Smith" <s@x>.
		String missingQuoteRegexp = "\"([a-zA-Z]{1,60})[| ]*<";
		Pattern missingQuotePattern = Pattern.compile(missingQuoteRegexp);
		Matcher missingQuoteMatcher = missingQuotePattern.matcher(Matcher.quoteReplacement(replacement));
		while(missingQuoteMatcher.find()) {
			String matchGroup = missingQuoteMatcher.group();
			String nameGroup = missingQuoteMatcher.group(1);
			replacement = replacement.replaceFirst(matchGroup, "\"" + nameGroup + "\" <");
		}
		
		// Strips an at-sign fragment that follows an address after a comma, up to the end of the
		// line, and keeps the comma if the line ended with one: <a@x>, @Sales, becomes <a@x>,. The
		// semicolon form is not seen here; it becomes a comma further down and the last pass
		// handles it.
		String noAddresseeRegexp = ">, @.*,*";
		Pattern noAddresseePattern = Pattern.compile(noAddresseeRegexp);
		Matcher noAddresseeMatcher = noAddresseePattern.matcher(Matcher.quoteReplacement(replacement));
		while(noAddresseeMatcher.find()) {
			String matchGroup = noAddresseeMatcher.group();
			if(matchGroup.endsWith(",")){
				replacement = replacement.replaceFirst(matchGroup, ">,");
			} else {
				replacement = replacement.replaceFirst(matchGroup, ">");
			}
		}
		// The run ", _, ," shrinks to ", ", every remaining backslash is removed, and each doubled
		// quote becomes one.
		replacement = replacement.replaceAll(", _, ,", ", ");
		replacement = replacement.replaceAll("\\\\", "");
		replacement = replacement.replaceAll("\"\"", "\"");
		
		if(replacement.endsWith(";")) {
			replacement = replacement.substring(0, replacement.length()-1) + ",";
		}
		// Every remaining semicolon becomes a comma, then empty entries collapse, so <a@x>; ;
		// <b@x> ends with a single comma between the two addresses.
		replacement = replacement.replace(';', ',');
		replacement = replacement.replace(", ,,", ", ");
		replacement = replacement.replace(",,", ",");
		replacement = replacement.replaceAll(",\\s*,", ", ");
		// A line ending in >, followed by two spaces, a lone quote and a comma is cut back to end
		// in >,.
		if(replacement.endsWith(">,  \",")) {
			int idx = replacement.lastIndexOf(">,  \",");
			replacement = replacement.substring(0, idx) + ">,";
		}
		// An at-sign fragment that followed a ';' is now ">, @": "<a@x>, @Sales" becomes "<a@x>,
		// Sales: ;", an empty group.
		Pattern compoundPersonalPattern = Pattern.compile("(<[^<>]*>), @([^,]*)");
		Matcher compoundPersonalMatcher = compoundPersonalPattern.matcher(Matcher.quoteReplacement(replacement));
		while(compoundPersonalMatcher.find()) {
			String matchGroup = compoundPersonalMatcher.group();
			String address = compoundPersonalMatcher.group(1);
			String groupName = compoundPersonalMatcher.group(2);
			replacement = replacement.replaceFirst(unescapedLiteral(matchGroup), address + ", " + groupName +": ;");
		}

		return replacement;
	}

	/**
	 * Rewrites one line according to the mode. The remove path delegates to removeGroupsFromLine.
	 * The rename path runs a fixed sequence of passes, each on the result of the one before, that
	 * turn group names into <converted address> entries. Order matters: the leading-name pass acts
	 * only at the start of the line and relies on the earlier passes having handled groups
	 * elsewhere.
	 */
	private String replaceGroupname(String aLine) {
		String replacement = aLine;
		if(fIsRemoveGroups) {
			replacement = removeGroupsFromLine(replacement);
		} else if (fIsRenameGroups) {
			// Repeated semicolons collapse to one, and an at-sign fragment between a colon and the
			// last semicolon is removed, so Sales:@x; becomes Sales:.
			replacement = replacement.replaceAll(";+", ";");
			replacement = replacement.replaceAll(":@.*;", ":");
			// A group named after an address and ending in a quote and colon is either converted
			// or dropped. With pattern %group%@co and no whitelist, <a@x>;Sales Team": becomes
			// <a@x>, <Sales_Team@co>, and if the whitelist excludes the group it becomes <a@x>,.
			Pattern groupPattern = Pattern.compile(">;([\\S ]*)\":");
			Matcher groupMatcher = groupPattern.matcher(Matcher.quoteReplacement(replacement));
			while(groupMatcher.find()) {
				String fullMatch = groupMatcher.group();
				String groupName = groupMatcher.group(1).trim();
				if(checkForReplacement(groupName)) {
					String convertedToEmail = convertGroupToEmail(groupName).replaceAll("\"", "");
					replacement = replacement.replace(fullMatch, ">, <" + convertedToEmail + ">, ");
				} else {
					replacement = replacement.replace(fullMatch, ">,");
				}
			}

			// Handles a group after "; " that is followed by a quoted name. A lone opening quote
			// in the text before it is removed, then the whole match except its last two
			// characters (the quote and the first letter of the next name) is replaced: "Jo;
			// Sales": "Ann becomes Jo, <Sales@co>, "Ann.
			Pattern startGroupFollowedByPersonal = Pattern.compile("; (.*)\": \"\\w");
			Matcher startGroupFollowedByPersonalMatcher = startGroupFollowedByPersonal.matcher(Matcher.quoteReplacement(replacement));
			while(startGroupFollowedByPersonalMatcher.find()) {
				String fullMatch = startGroupFollowedByPersonalMatcher.group();
				String groupName = startGroupFollowedByPersonalMatcher.group(1);
				String convertedToEmail = convertGroupToEmail(groupName);
				int matchIdx = replacement.indexOf(fullMatch);
				if(matchIdx>0) {
					String leadIn = replacement.substring(0, matchIdx);
					// The quote is removed only when it opens the lead-in and no other quote
					// follows it, that is, for an unclosed quoted name.
					boolean startsWithQuot = leadIn.trim().startsWith("\"");
					boolean noOtherQuotAfter = leadIn.trim().indexOf('"', 1) == -1;
					if(startsWithQuot && noOtherQuotAfter) {
						replacement = replacement.replace(leadIn, leadIn.replaceFirst("\"", ""));
					}
				}
				if(matchIdx==0) {
					replacement = replacement.replace(fullMatch.subSequence(0, fullMatch.length()-2), "<" + convertedToEmail + ">, ");
				} else {
					replacement = replacement.replace(fullMatch.subSequence(0, fullMatch.length()-2), ", <" + convertedToEmail + ">, ");
				}
			}

			// Trailing group name
			Pattern trailingGroupPattern = Pattern.compile(">; (.*): ;");
			Matcher trailingGroupMatcher = trailingGroupPattern.matcher(Matcher.quoteReplacement(replacement));
			while(trailingGroupMatcher.find()) {
				String fullMatch = trailingGroupMatcher.group();
				String groupName = trailingGroupMatcher.group(1);
				String convertedToEmail = convertGroupToEmail(groupName);
				// Starting the subsequence at 1 keeps the '>' of the address, so <a@x>; Field
				// Staff: ; becomes <a@x>, <Field_Staff@co>,.
				replacement = replacement.replace(fullMatch.subSequence(1, fullMatch.length()), ", <" + convertedToEmail + ">,");
			}

			// Leading Group name
			Pattern leadingGroupNamePattern = Pattern.compile("([\\s\\w]*): \"\\w");
			Matcher leadingGroupNameMatcher = leadingGroupNamePattern.matcher(Matcher.quoteReplacement(replacement));
			while(leadingGroupNameMatcher.find()) {
				String fullMatch = leadingGroupNameMatcher.group();
				if(replacement.indexOf(fullMatch)==0) { // Only match start groups, we'll rely on others to run first
					String groupName = leadingGroupNameMatcher.group(1);
					String convertedToEmail = convertGroupToEmail(groupName);
					// Replacement runs only up to the colon, so in Sales: "Ann" <n@x> the Sales:
					// part becomes <Sales@co>, and the space and "Ann" after it are kept.
					replacement = replacement.replace(fullMatch.subSequence(0, fullMatch.lastIndexOf(':')+1), "<" + convertedToEmail + ">, ");
				}
			}

			// The outer group spans all three alternatives, so group(1) always equals the whole
			// match. groupNameOf reduces it to the bare name for the whitelist test, and the
			// branches below choose a rewrite by the shape of the matched text. Because [\S ]
			// excludes tabs, a match on a continuation line starts after its leading tab.
			Pattern groupNamePattern = Pattern.compile("((.*): \";|([\\S ]*: ;)|([\\S ]*:))");
			Matcher groupNameMatcher = groupNamePattern.matcher(Matcher.quoteReplacement(replacement));
			while(groupNameMatcher.find()) {
				String fullMatch = groupNameMatcher.group();
				String groupName = groupNameMatcher.group(1);
				if(checkForReplacement(groupNameOf(groupName))) {
					// Covers the shape "Jo; Sales": ; which is a quoted personal name followed by
					// a group. When that text starts after the first character of the line, the
					// character before it and its opening quote are deleted, and a comma is put
					// before the ';' part if the name now standing there begins with a letter.
					if(groupName.startsWith("\"") && groupName.indexOf(';')!=-1) {
						// Handle a quoted personal name followed by a group separator
						int groupIdx = replacement.indexOf(groupName.trim());
						if(groupIdx>0) {
							replacement = replacement.substring(0, groupIdx - 1) + replacement.substring(groupIdx + 1);
						}

						fullMatch = fullMatch.substring(fullMatch.indexOf(';'));
						groupName = fullMatch;

						// Tidy up any unwanted string changes
						if(groupIdx>0) {
							if(groupName.startsWith(";") && Character.isLetter(replacement.charAt(groupIdx-1))) {
								replacement = replacement.replace(groupName, "," + groupName);
							}
						} else {
							// At the start of the line the ; Sales": ; tail is converted, and a
							// leftover opening quote with no partner is dropped, so "Jo; Sales": ;
							// becomes Jo, <Sales@co>, .
							if(groupName.startsWith("; ") && groupName.endsWith("\": ;")) {
								String groupNameTrimmed = groupName.substring(2, groupName.length()- 4);
								String convertedToEmail = convertGroupToEmail(groupNameTrimmed);
								replacement = replacement.replace(groupName, ", <" + convertedToEmail + ">, ");
								if(replacement.startsWith("\"") && replacement.lastIndexOf('"')==0) {
									replacement = replacement.substring(1);
								}
							}
						}
					} else if(Character.isLetterOrDigit(groupName.charAt(0)) && groupName.endsWith(": \";")) {
						// Sales: "; becomes <Sales@co>, .
						String groupNameTrimmed = groupName.substring(0, groupName.indexOf(':'));
						String convertedToEmail = convertGroupToEmail(groupNameTrimmed);
						replacement = replacement.replace(groupName, "<" + convertedToEmail + ">, ");
					} else if (groupName.startsWith("; ")
							&& groupName.endsWith(": ;")) {
						// Replace anything like ; Mobile Workers: ;
						String groupNameTrimmed = groupName.substring(2, groupName.length() - 3);
						// substring(2, length-3) strips the leading "; " and the trailing ": ;",
						// so the example above gives , <Mobile_Workers@co>, .
						String convertedToEmail = convertGroupToEmail(groupNameTrimmed);
						replacement = replacement.replace(groupName, ", <" + convertedToEmail + ">, ");
					} else if (groupName.startsWith("<")
							&& groupName.endsWith(":") ) {
						// Replace anything like <Group One, <Group Two, <Group Three:
						// Where sometimes trailing groups haven't been marked
						 String[] curseThem = groupName.substring(1).split(","); 
						 // Each comma-separated piece is replaced where it occurs, and cleanup
						 // then merges the doubled '<', so <Sales: becomes <Sales@co>, . The
						 // whitelist test above uses the whole comma-joined name, which no
						 // whitelist entry can equal because entries are split on commas, so with
						 // several pieces this branch runs only when no whitelist is set.
						 if(curseThem.length > 0) {
							 for (int i = 0; i < curseThem.length; i++) {
								groupName = curseThem[i];
								String convertedToEmail = convertGroupToEmail(curseThem[i]).replaceAll("\"", "");	
								int groupIndexInFull = fullMatch.indexOf(curseThem[i]);
								replacement = replacement.replace(fullMatch.substring(groupIndexInFull, groupIndexInFull + curseThem[i].length()), "<" + convertedToEmail + ">, ");
								replacement = replacement.replaceAll("<<", "<");
								replacement = replacement.replaceAll(", _, ,", ", <");
								// Between pieces an empty ", ," entry is squeezed to ", "; after
								// the last piece it becomes ", <" instead.
								if(i + 1 < curseThem.length) {
									replacement = replacement.replaceAll(", ,", ", ");
								} else {
									replacement = replacement.replaceAll(", ,", ", <");
								}
							}
						 } else {
						 	groupName = groupName.substring(1, groupName.length() - 1);
							replacement = calculateReplacement(fullMatch, groupName, replacement);
						 }					
					} else {
						// Other shapes, such as Sales Team: ; or Sales Team:, go through
						// calculateReplacement, giving <Sales_Team@co>, .
						replacement = calculateReplacement(fullMatch, groupName, replacement);
					}
				}
			}	
		} else {
			throw new IllegalStateException("Unexpected state - require Remove/Rename as a value for groupHandling");
		}

		if(replacement!= null) {
			String trimmed = replacement.trim();
			// A line that is one whole MIME encoded word (=?...?=), left undecoded, is blanked;
			// fixAddresseeGroups still keeps it as an empty line.
			if(trimmed.startsWith("=?") && trimmed.endsWith("?=")) {
				LOG.debug("Removing offending entry: " + trimmed);
				replacement = "";
			}
		}
		return replacement;
	}

	private String calculateReplacement(String fullMatch, String groupName,
			String replacement) {
		// Quotes are stripped from the converted address and every occurrence of the matched text
		// is replaced, not only the first; a resulting ", _, ," run becomes ", <".
		String convertedToEmail = convertGroupToEmail(groupName).replaceAll("\"", "");
		replacement = replacement.replace(fullMatch, "<" + convertedToEmail + ">, ");
		replacement = replacement.replaceAll(", _, ,", ", <");
		return replacement;
	}

	/**
	 * A group is converted if no whitelist is configured, or if it is whitelisted (case insensitive)
	 */
	private boolean checkForReplacement(String groupName) {
		boolean convertDecision = false;
		// fWhitelistedGroups is null when the GroupWhitelist field is missing or blank. Entries
		// arrive already trimmed, while groupName is compared exactly as passed in.
		if(fWhitelistedGroups!=null) {					
			for (int i = 0; i < fWhitelistedGroups.length; i++) {
				if(fWhitelistedGroups[i].equalsIgnoreCase(groupName)) {
					LOG.debug("case insensitive match found: " + fWhitelistedGroups[i]);
					convertDecision = true;
					break; // Got a match
				}
			}
		} else {	
			convertDecision = true;
		}
		return convertDecision;
	}

	/**
	 * Returns a regex matching the matched text literally, with its escaping backslashes removed
	 */
	private static String unescapedLiteral(String matchGroup) {
		// For example, an escaped quote that reads as two backslashes and a quote in the scanned
		// text goes back to one backslash and a quote, and Pattern.quote then makes replaceFirst
		// match it literally.
		return Pattern.quote(matchGroup.replaceAll("\\\\(.)", "$1"));
	}

	/**
	 * Returns the bare group name from a matched group text, without separators or quotes
	 */
	private String groupNameOf(String groupMatch) {
		// Strips a trailing colon with optional space, quote and semicolon, keeps the text after
		// the last ';', then removes '<' and quotes: "Jo; Sales": ; gives Sales, and ; Mobile
		// Workers: ; gives Mobile Workers.
		String name = groupMatch.trim().replaceFirst(":\\s*\"?;?$", "");
		name = name.substring(name.lastIndexOf(';') + 1);
		return name.replaceAll("[<\"]", "").trim();
	}

	/**
	 * Removes any addressee groupings from the header line
	 */
	private String removeGroupsFromLine(String replacement) {
		
		// A group prefix inside angle brackets before the real address is dropped, so <Sales:_,
		// a@x>, becomes <a@x>,.
		String corruptAddressRegexp = "<.*:_[,| ]*(.*@.*)>[,|]";
		Pattern corruptAddressPattern = Pattern.compile(corruptAddressRegexp);
		Matcher corruptAddressMatcher = corruptAddressPattern.matcher(Matcher.quoteReplacement(replacement));
		while(corruptAddressMatcher.find()) {
			String matchGroup = corruptAddressMatcher.group();
			String addressGroup = corruptAddressMatcher.group(1);
			replacement = replacement.replaceFirst(matchGroup, "<" + addressGroup + ">,");
		}
		
		// <Sales:,a@x> becomes <a@x>.
		String additionalGroupRegexp = "<.*:,(.*)>";
		Pattern additionalAddressPattern = Pattern.compile(additionalGroupRegexp);
		Matcher additionalAddressMatcher = additionalAddressPattern.matcher(Matcher.quoteReplacement(replacement));
		while(additionalAddressMatcher.find()) {
			String matchGroup = additionalAddressMatcher.group();
			String addressGroup = additionalAddressMatcher.group(1);
			replacement = replacement.replaceFirst(matchGroup, "<" + addressGroup + ">");
		}
		
		// Applies the same semicolon and at-sign cleanup as the rename path, but a group after an
		// address is always dropped, since this mode never consults the whitelist: <a@x>;Sales":
		// becomes <a@x>, .
		String working = replacement.replaceAll(";+",";");
		working = working.replaceAll(":@.*;", ":");
		working = working.replaceAll(">;[\\S ]*\":", ">, ");
		// Each match is found on the trimmed snapshot and deleted from working. Because [\S ]
		// takes everything except tabs and line breaks, a match normally runs from the line start
		// to the last ": ;" or, failing that, to the last colon.
		Pattern groupRemovePattern2 = Pattern.compile("([\\S ]*: ;)|([\\S ]*:)");
		Matcher groupRemoveMatcher2 = groupRemovePattern2.matcher(Matcher.quoteReplacement(working.trim()));
		while(groupRemoveMatcher2.find()) {
		   String group = groupRemoveMatcher2.group();
		   if(group.startsWith("\"") && group.indexOf(';')!=-1) { // Need special handling on blah" somename: ;
			   // Keep the good bit
			   group = group.substring(group.indexOf(';'));
			   // This continues from working, so the earlier removals in this loop are kept.
			   working = working.replace(group, ", ").trim();
		   } else {
			   working = working.replace(group, "");
		   }
		}
		
		// Deletes everything up to the last : "; on the line, then turns each ; Name: ; run into a
		// comma, with the greedy .* reaching the last such marker.
		working = working.replaceFirst(".*: \";", "");
		working = working.replaceAll("; .*: ;", ","); // Leading group name remove
		// Earlier trims can remove the leading tab or space of a continuation line; it is restored
		// so the rejoined header keeps that line indented.
		if((replacement.startsWith("\t") || replacement.startsWith(" ")) 
				&& !working.startsWith("\t") && !working.startsWith(" ")) {
			working = "\t" + working;
		}
		return working;
	}

	/**
	 * Defaults are:
	 * spaceReplacementChar = _
	 * renamePattern = %group%@yourco.net
	 * 
	 * [Your Accounts Dept] becomes:
	 * Your_Accounts_Dept@yourco.net
	 * 
	 * If the converted value ends with "_" it'll be lopped off
	 */
	private String convertGroupToEmail(String groupName) {
		// Every ';' and ':' is removed, the rest is trimmed, and each single space becomes the
		// configured character, so Sales  Team: ; gives Sales__Team with '_'. Only a trailing '_'
		// is cut, whatever character is configured, and every %group% in the pattern is replaced.
		String spaceReplaced = groupName.replaceAll("(;|:)", "").trim().replaceAll(" ", "" + fSpaceReplacementChar);
		if(spaceReplaced.endsWith("_")) {
			spaceReplaced = spaceReplaced.substring(0, spaceReplaced.length()-1);
		}
		return fReplacementPattern.replace("%group%", spaceReplaced);
	}
	
	private char getSpaceReplacementChar() {
		// The first field named SpaceReplacementChar decides; without one, '_' is used.
		char spaceReplacement = '_';
		for (Iterator<ConfigField> iterator = fConfiguration.iterator(); iterator.hasNext(); ) {
			ConfigField aField = iterator.next();
			if(aField.getName().equals(CONFIG_KEYS.SpaceReplacementChar.name())) {
				// An empty value keeps the default. Only its first character is used.
				if(aField.getValue()!=null && aField.getValue().length()>0) {
					spaceReplacement = aField.getValue().charAt(0);
				}
				break;
			} 
		}
		return spaceReplacement;
	}

	private String getReplacementPattern() {
		// Stays null when no RenamePattern field exists; in rename mode the first conversion then
		// throws NullPointerException, while remove mode never reads it.
		String pattern = null;
		for (Iterator<ConfigField> iterator = fConfiguration.iterator(); iterator.hasNext(); ) {
			ConfigField aField = iterator.next();
			if(aField.getName().equals(CONFIG_KEYS.RenamePattern.name())) {
				pattern = aField.getValue();
				break;
			} 
		}
		return pattern;
	}

	private String[] getWhitelistGroups() {
		String groupsCsv = null;
		for (Iterator<ConfigField> iterator = fConfiguration.iterator(); iterator.hasNext(); ) {
			ConfigField aField = iterator.next();
			if(aField.getName().equals(CONFIG_KEYS.GroupWhitelist.name())) {
				groupsCsv = aField.getValue();
				break;
			} 
		}
		String[] ret = null;
		if(groupsCsv!=null && groupsCsv.trim().length()>0) {
			// Splitting on commas with the whitespace around them turns " Sales , Field Staff "
			// into Sales and Field Staff; a missing or blank value returns null, which
			// checkForReplacement treats as converting every group.
			ret = groupsCsv.trim().split("\\s*,\\s*");
		}
		return ret;
	}

	private boolean isRenameGroupnames() {
		boolean isRename = false;
		for (Iterator<ConfigField> iterator = fConfiguration.iterator(); iterator.hasNext(); ) {
			ConfigField aField = iterator.next();
			if(aField.getName().equals(CONFIG_KEYS.GroupHandling.name())) {
				// Only the first GroupHandling field is read, and the comparison is exact and
				// case-sensitive, so a lowercase rename matches neither mode.
				isRename = aField.getValue().equals(CONFIG_GROUP_HANDLING.Rename.name());
				break;
			} 
		}
		return isRename;
	}

	private boolean isRemoveGroupnames() {
		boolean isRemove = false;
		for (Iterator<ConfigField> iterator = fConfiguration.iterator(); iterator.hasNext(); ) {
			ConfigField aField = iterator.next();
			if(aField.getName().equals(CONFIG_KEYS.GroupHandling.name())) {
				// Uses the same exact, case-sensitive match as isRenameGroupnames.
				isRemove = aField.getValue().equals(CONFIG_GROUP_HANDLING.Remove.name());
				break;
			} 
		}
		return isRemove;
	}

	@Override
	public List<ConfigField> getDefaultConfig() {
		// Builds the four fields with weights 10 to 40 and passes them to sortConfigFields. The
		// defaults select Remove mode, '_' and the shown rename template. The default whitelist
		// holds one placeholder name, so in Rename mode only a group with that name is converted
		// until the list is edited or cleared.
		List<ConfigField> config = new ArrayList<ConfigField>();

		// The address coverter can operate in 2 modes
		// Remove - Where group names are removed when extracting addressees, ideal when the recipient (of the ticket/comment) won't be changed
		// Rename - where group names are renamed to user addresses, ideal when the recipient will have add/change operation done upon it
		ConfigField autoConvertGroupToAddress = new ConfigField(CONFIG_KEYS.GroupHandling.name(), CONFIG_GROUP_HANDLING.Remove.name(), "Control how an invalid addressee GroupName like " +
				"[Your Accounts Dept] is handled", null, null);
		autoConvertGroupToAddress.getAttributes().setFieldType(ConfigField.FieldType.selectSingle);
		autoConvertGroupToAddress.getAttributes().setWeight(10);
		List<KeyValuePair> options = new ArrayList<KeyValuePair>();
		options.add(new KeyValuePair(CONFIG_GROUP_HANDLING.Remove.name(), CONFIG_GROUP_HANDLING.Remove.name()));
		options.add(new KeyValuePair(CONFIG_GROUP_HANDLING.Rename.name(), CONFIG_GROUP_HANDLING.Rename.name()));
		autoConvertGroupToAddress.getAttributes().setOptions(options);
		config.add(autoConvertGroupToAddress);
		
		ConfigField groupWhitelist = new ConfigField(CONFIG_KEYS.GroupWhitelist.name(), "Some Whitelisted Groupname", "List (comma separated) Groups that should be converted to addresses", null, null);
		groupWhitelist.getAttributes().setWeight(20);
		groupWhitelist.getAttributes().setLongField(true);
		config.add(groupWhitelist);
		
		ConfigField spaceReplacementChar = new ConfigField(CONFIG_KEYS.SpaceReplacementChar.name(), "_", 
				"Define the template on which a converted group will be based where %G is the replacement, eg: [Your Accounts Dept] after conversion becomes: your_accounts_dept@yourco.net", null, null);
		spaceReplacementChar.getAttributes().setWeight(30);
		config.add(spaceReplacementChar);

		ConfigField renamePattern = new ConfigField(CONFIG_KEYS.RenamePattern.name(), "%group%@yourco.net", 
				"Define the template on which a converted group will be based where %G is the replacement, eg: [Your Accounts Dept] after conversion becomes: your_accounts_dept@yourco.net", null, null);
		renamePattern.getAttributes().setWeight(40);
		config.add(renamePattern);
		
		sortConfigFields(config);
		return config;
	}

	@Override
	public List<ConfigField> getDefaultConfig(int profileID) {
		// No per-profile defaults are supplied; null is returned.
		return null;
	}
	
	public String getWiki() {
		return "https://wiki.example/spaces/docs/pages/18251785/How+To+Use+Pre-Processing+Tasks#Groupwise-Addressee";
	}

}
