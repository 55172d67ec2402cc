/*
 * Strips a stray double or single quote that stands, followed only by whitespace, before an
 * angle-bracketed address in From, To, Cc and configured catch-header values. init stores the
 * catch-header names that getHeadersHandled and isBccHeaderMatch read. filterHeader rewrites
 * matching values, trims every non-null value it receives, and reports when the length changed.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.extension.preproctask.PreProcTaskFailureException;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Removes an illegal lone leading quote in front of an address, such as:
 * 
 * 		" <some@place.com>
 * 
 * 
 */
public class SingleLeadingPersonalQuoteFixerTask extends
		AbstractMailHeaderPreProcTask {
	
	/**
	 * Catch-email header names from the runtime config; null until init runs.
	 */
	private String[] fCatchEmailHeaders;

	@Override
	public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> configFields) throws InitFailureException {
		super.init(config, report, configFields);
		fCatchEmailHeaders = config.getCatchEmailHeaders();
	}

	@Override
	public Set<String> getHeadersHandled() {
		Set<String> handled = new HashSet<String>();
		handled.add(SMTPHeaders.HEADERS.From.name());
		handled.add(SMTPHeaders.HEADERS.To.name());
		handled.add(SMTPHeaders.HEADERS.Cc.name());

		// pick up any additional headers requested, for example 'X-BCC'
		if (fCatchEmailHeaders != null) {
			for (String catchEmailHeader : fCatchEmailHeaders) {
				if (catchEmailHeader != null) {
					String hdr = catchEmailHeader.trim();
					handled.add(hdr);
				}
			}
		}

		return handled;
	}

	@Override
	public void filterHeaders(List<PreProcHeaderBean> headerBeans,
			byte[] mailContent, int profileId) {
		// not needed, just dealing with individual headers
	}

	@Override
	public String filterHeader(String header, String incomingValue,
			IJEMHRuntimeConfig config, List<ConfigField> taskConfig)
			throws PreProcTaskFailureException {
		String ret = null;

		boolean isBccHeaderMatch = isBccHeaderMatch(header);
		
		// Header names are compared ignoring case; catch headers are matched through
		// isBccHeaderMatch.
		if (isBccHeaderMatch || header.equalsIgnoreCase(SMTPHeaders.HEADERS.To.name()) ||
				header.equalsIgnoreCase(SMTPHeaders.HEADERS.Cc.name()) || 
				header.equalsIgnoreCase(SMTPHeaders.HEADERS.From.name())) {
			
			if (incomingValue != null) {
				
				ret = ("\r\n" + incomingValue).replaceAll("(?:^|\\s)\"\\s+<", " <"); 
				// Same rewrite for a lone single quote; trim drops the CRLF prefix and any
				// surrounding whitespace.
				ret = ret.replaceAll("(?:^|\\s)'\\s+<", " <").trim();
				
				// Any length change counts, so whitespace removed by trim alone also produces the
				// report message.
				if (ret.length() != incomingValue.length()) {
					getReport().addMessage("Pre-Processing Tasks", "[" + this.getName() + "] removed some quotes (was " + incomingValue.length() + " chars, is now " + ret.length() + " chars)");
				}
			}
		}

		// Values of headers this task does not handle fall through here and are returned trimmed;
		// a null value stays null.
		if (ret == null) {
			if (incomingValue != null) {
				ret = incomingValue.trim();
			}
		}

		return ret;
	}

	/**
	 * Compares the trimmed header name with each configured entry as stored, ignoring case; false
	 * when no catch headers are configured.
	 */
	private boolean isBccHeaderMatch(String header) {
		boolean match = false;

		if (fCatchEmailHeaders != null && fCatchEmailHeaders.length > 0) {
			for (String catchEmailHeader : fCatchEmailHeaders) {
				if (catchEmailHeader.equalsIgnoreCase(header.trim())) {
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
		return "jemh-mh-leading-quoted-personal-fixer";
	}

	@Override
	public String getName() {
		return "Single Leading Quoted Personal Fixer";
	}

	public String getDescription() {
		return "Filter From, To and Cc addresses for illegal single leading "
				+ "quoting personal eg: \" <some@place.com> "
				+ "==> <some@place.com>";
	}

	public String getWiki() {
		return "https://wiki.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#Single-Leading-Quoted-Personal-Fixer";
	}

}
