/*
 * Removes a stray dot that ends an address in From, To, Cc and configured catch-header values.
 * init stores the catch-header names that getHeadersHandled and isBccHeaderMatch read.
 * filterHeader fixes angle-bracketed addresses first, then dots before commas, then one dot at the
 * very end of the value, and reports when the length changed.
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

/**
 * Removes incorrect trailing '.' from addresses, such as:
 * 
 * <something@place.com.> ==&gt; <something@place.com>
 * 
 * 
 */
public class TrailingDotOnAddressRemovalTask extends AbstractMailHeaderPreProcTask {
	/**
	 * Matches an angle-bracketed address with no nested brackets that contains '@' and ends in
	 * '.', capturing the inner text including that dot.
	 */
	private static final String ENCLOSED_ADDRESS = "<([^<>]*[@][^<>]*\\.)>";
	private String[] fCatchEmailHeaders;

	
	@Override
	public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report,
			List<ConfigField> configFields) throws InitFailureException {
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
			IJEMHRuntimeConfig config, List<ConfigField> taskConfig) {

		String ret = incomingValue;

		boolean isBccHeaderMatch = isBccHeaderMatch(header);

		if (isBccHeaderMatch
				|| header.equalsIgnoreCase(SMTPHeaders.HEADERS.To.name())
				|| header.equalsIgnoreCase(SMTPHeaders.HEADERS.Cc.name())
				|| header.equalsIgnoreCase(SMTPHeaders.HEADERS.From.name())) {

			if (incomingValue != null) {

				boolean isChevron = false;

				Pattern p2 = Pattern.compile(ENCLOSED_ADDRESS);
				Matcher m2 = p2.matcher(incomingValue);
				while (m2.find()) {
					String all = m2.group();
					String group = m2.group(1);
					ret = ret.replace(all, "<" + group.substring(0, group.length() - 1) + ">");
					isChevron = true;
				}

				if (isChevron) {
					ret = ret.replaceAll("\\.,", ",");
				} else {
					ret = incomingValue.replaceAll("\\.,", ",");
				}

				// trim any trailing dot
				if (ret.endsWith(".")) {
					ret = ret.substring(0, ret.length() - 1);
				}
			}
		}
		// ret is null only when incomingValue is null, so incomingValue is never null when its
		// length is read; unhandled headers keep ret equal to the input and report nothing.
		if ((ret != null) && (ret.length() != incomingValue.length())) {
			getReport().addMessage("Pre-Processing Tasks",
					"[" + this.getName() + "] fixed trailing . on"
							+ "address");
		}

		return ret;
	}
	/**
	 * Both the configured entry and the header name are trimmed before they are compared ignoring
	 * case.
	 */
	private boolean isBccHeaderMatch(String header) {
		boolean match = false;

		if (fCatchEmailHeaders != null && fCatchEmailHeaders.length > 0) {
			for (String catchEmailHeader : fCatchEmailHeaders) {
				if (catchEmailHeader.trim().equalsIgnoreCase(header.trim())) {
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
		return "jemh-mh-trailing-dot-address-removal";
	}

	@Override
	public String getName() {
		return "Trailing Dot Address Removal";
	}

	public String getDescription() {
		return "Filter From, To and Cc addresses for illegal trailing . on"
				+ " addresses, eg: \"Some Name\" <'some@place.com.'>"
				+ " ==> \"Some Name\" <some@place.com>";
	}

	public String getWiki() {
		return "https://wiki.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#Trailing-Dot-Address-Removal";
	}

}
