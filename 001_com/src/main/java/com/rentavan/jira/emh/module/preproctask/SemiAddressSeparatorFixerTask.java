/*
 * Rewrites To, Cc and configured catch-header values so that each semicolon directly after an
 * address's domain becomes a comma, then drops a single leading and a single trailing comma. init
 * copies the catch-email header names from the runtime config into a field that getHeadersHandled
 * and isBccHeaderMatch read, so those extra headers are covered only after init has run.
 * filterHeader does all the work one header at a time and reports how many semicolons it replaced.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

/**
 * Removes illegal semi-colons used as address separators in To/Cc headers, such
 * as: "blah@foo.com;blah2@foo.com"
 * 
 */
public class SemiAddressSeparatorFixerTask extends AbstractMailHeaderPreProcTask {
	
	private static final String AT_DOM_SEMI_REGEX = "(.*@[A-Za-z0-9\\.\\-]+;)";

	/**
	 * Catch-email header names from the runtime config; null until init runs, and entries are
	 * trimmed only when copied into the handled set.
	 */
	private String[] fCatchEmailHeaders;

	@Override
	public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report,
			List<ConfigField> configFields) throws InitFailureException {

		super.init(config, report, configFields);
		fCatchEmailHeaders = config.getCatchEmailHeaders();
	}

	@Override
	public Set<String> getHeadersHandled() {

		// A fresh set is built on every call, so isHeaderHandled rebuilds it twice per check;
		// before init only To and Cc are in it.
		Set<String> handledHeaders = new HashSet<String>();
		handledHeaders.add(SMTPHeaders.HEADERS.To.name());
		handledHeaders.add(SMTPHeaders.HEADERS.Cc.name());

		if (fCatchEmailHeaders != null) {
			for (String aHeader : fCatchEmailHeaders) {
				String hdr = aHeader.trim();
				handledHeaders.add(hdr);
			}
		}

		return handledHeaders;
	}

	@Override
	public void filterHeaders(List<PreProcHeaderBean> headerBeans,
			byte[] mailContent, int profileId) {

	}

	@Override
	public String filterHeader(String header, String incomingValue,
			IJEMHRuntimeConfig config, List<ConfigField> taskConfig) {

		String postFilteredHeader = incomingValue;

		// A header qualifies by a case-insensitive match against the catch headers or an exact,
		// case-sensitive match against the handled set; a null value is returned unchanged.
		if (isBccHeaderMatch(header) || isHeaderHandled(header)) {
																	
			if (incomingValue != null) {

				int semisReplaced = 0;

				// Continuation lines are joined first, so a handled value comes back unfolded even
				// when no semicolon is replaced.
				postFilteredHeader = MimeUtility.unfold(postFilteredHeader);

				Pattern thePattern = Pattern.compile(AT_DOM_SEMI_REGEX);
				Matcher matcher = thePattern.matcher(postFilteredHeader);

				while (matcher.find()) {
					
					String matchFromStartToSemi = matcher.group(1);
					String remainder = postFilteredHeader.substring(matchFromStartToSemi.length());

					// replace illegal semi with comma
					String replaced = postFilteredHeader.substring(0, matchFromStartToSemi.length() - 1) + ','; 
					postFilteredHeader = replaced + remainder;
					semisReplaced++;

					// make sure to re-evaluate the updated string now
					matcher = thePattern.matcher(postFilteredHeader);
				}

				if (postFilteredHeader.length() > 0
						&& postFilteredHeader.charAt(0) == ',') {
					postFilteredHeader = postFilteredHeader.substring(1);
				}

				if (postFilteredHeader.length() > 0
						&& postFilteredHeader
								.charAt(postFilteredHeader.length() - 1) == ',') {
					postFilteredHeader = postFilteredHeader.substring(0,
							postFilteredHeader.length() - 1);
				}

				// Nothing is reported when no semicolon was replaced, even if unfolding changed
				// the value.
				if (semisReplaced > 0) {
					getReport().addFormattedMessage(
							"Pre-Processing Tasks",
							this.getName(),
							"Replaced "
									+ semisReplaced
									+ " illegal semi colons used as address separators: "
									+ postFilteredHeader,
							IJEMHInboundReport.EntryFormat.pre);
				}
			}
		}

		return postFilteredHeader;
	}

	private boolean isHeaderHandled(String header) {

		boolean headerIsHandled = false;

		if (getHeadersHandled() != null) {
			for (String handledHeader : getHeadersHandled()) {
				if (handledHeader.equals(header)) {
					headerIsHandled = true;
					break;
				}
			}
		}
		return headerIsHandled;
	}

	/**
	 * Compares the trimmed header name with each configured entry as stored, ignoring case; false
	 * when no catch headers are configured.
	 */
	private boolean isBccHeaderMatch(String header) {
		boolean match = false;

		if (fCatchEmailHeaders != null && fCatchEmailHeaders.length > 0) {
			for (String fCatchEmailHeader : fCatchEmailHeaders) {
				if (fCatchEmailHeader.equalsIgnoreCase(header.trim())) {
					match = true;
					break;
				}
			}
		}
		return match;
	}

	@Override
	public List<ConfigField> getDefaultConfig() {
		return null;
	}

	@Override
	public List<ConfigField> getDefaultConfig(int profileID) {
		return null;
	}

	@Override
	public String getKey() {
		return "jemh-semi-address-separator-remover";
	}

	@Override
	public String getName() {
		return "Semi-colon address separator Removal Task";
	}

	public String getDescription() {
		return "Converts illegal To/Cc headers, eg: user@domain.com;user2@domain.com into legal format: user@domain.com, user@domain.com";
	}

	public String getWiki() {
		return "https://wiki.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks";
	}

}
