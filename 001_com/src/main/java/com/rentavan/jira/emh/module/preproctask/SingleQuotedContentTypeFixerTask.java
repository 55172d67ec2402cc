/*
 * Removes single quotes from a Content-Type value that gives its charset in single quotes, such as
 * charset='utf-8'. getHeadersHandled names only Content-Type, isHeaderHandled matches it ignoring
 * case, and filterHeader unfolds the value, rewrites it and reports the change.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeUtility;

/**
 * Removes illegal single-quoted string from top-level Content-Type definition
 * such as:
 *
 * 		Content-Type: text/plain; charset='utf-8'
 *
 *
 */
public class SingleQuotedContentTypeFixerTask extends AbstractMailHeaderPreProcTask {


	@Override
	public Set<String> getHeadersHandled() {

		Set<String> handledHeaders = new HashSet<String>();
		handledHeaders.add("Content-Type");

		return handledHeaders;
	}

	@Override
	public void filterHeaders(List<PreProcHeaderBean> headerBeans,
			byte[] mailContent, int profileId) {
		// not needed, just dealing with individual headers
	}

	@Override
	public String filterHeader(String header, String incomingValue,
			IJEMHRuntimeConfig config, List<ConfigField> taskConfig) {

		String postFilteredHeader = incomingValue;

		if (isHeaderHandled(header)) {

			if (incomingValue != null) {

				// A handled value is returned unfolded even when it has no quoted charset.
				postFilteredHeader = MimeUtility.unfold(postFilteredHeader);

				// The check ignores case, but the replacement then drops every single quote in the
				// whole value: "text/plain; charset='utf-8'" becomes "text/plain; charset=utf-8".
				if (postFilteredHeader.toLowerCase().contains("charset=\'")) {
					postFilteredHeader = postFilteredHeader.replaceAll("\'", "");
				}

				// The report fires on any length change against the raw value, including one
				// caused by unfolding alone.
				if (postFilteredHeader.length() != incomingValue.length()) {
					getReport().addMessage(
							"Pre-Processing Tasks",
							"[" + this.getName()+ "] Illegal single quoted top-level Content-Type cleared, is now: "
									+ postFilteredHeader);
				}
			}
		}

		return postFilteredHeader;
	}

	/**
	 * Builds a new one-entry set on each check and compares ignoring case; a null header name
	 * gives false.
	 */
	private boolean isHeaderHandled(String header) {

		boolean headerIsHandled = false;

		if (getHeadersHandled() != null) {
			for (String handledHeader : getHeadersHandled()) {
				if (handledHeader.equalsIgnoreCase(header)) {
					headerIsHandled = true;
					break;
				}
			}
		}
		return headerIsHandled;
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
		return "jemh-single-qutoed-content-type-fixer";
	}

	@Override
	public String getName() {
		return "Single quoted contentype Removal Task";
	}

	public String getDescription() {
		return "Converts illegal format: [ContentType: text/plain; chartype='utf-8'] into [ContentType: text/plain; chartype=utf-8]";
	}

	public String getWiki() {
		return "https://wiki.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks";
	}

}
