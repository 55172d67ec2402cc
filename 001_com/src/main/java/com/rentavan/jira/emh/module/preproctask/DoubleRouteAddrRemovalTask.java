/*
 * Rewrites From, To and Cc header values in which an address is written as two adjacent
 * angle-bracketed addresses. The first address becomes a quoted display name before the second
 * one. init keeps the inbound report, and filterHeader then records one report message for each
 * replacement it makes.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.extension.preproctask.PreProcTaskFailureException;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Remove double routes from email address strings.
 */
public class DoubleRouteAddrRemovalTask extends AbstractMailHeaderPreProcTask {
	/**
	 * Group 1 is the first bracketed address and group 2 is the second, with only whitespace or
	 * newlines allowed between them. Because the pattern is compiled case-insensitively, the A-Z
	 * ranges also match lowercase letters.
	 */
	private static final String REGEXP="<([0-9A-Z+_:\\(\\)\\.\\-]*@[0-9A-Za-z\\.\\- ]*)>[\n\\s]*<([0-9A-Z+_:\\.\\-]*@[0-9A-Z\\.\\- ]*)>";
	private static final Logger LOG = Logger.getLogger(DoubleRouteAddrRemovalTask.class);
	private IJEMHInboundReport fReport;

	@Override
	public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> taskConfig) throws InitFailureException{
		super.init(config, report, taskConfig);
		fReport = report;
	}
	
	@Override
	public Set<String> getHeadersHandled() {
		final Set<String> handled = new HashSet<>();
		handled.add(SMTPHeaders.HEADERS.From.name());
		handled.add(SMTPHeaders.HEADERS.To.name());
		handled.add(SMTPHeaders.HEADERS.Cc.name());
		return handled;
	}

	/**
	 * Leaves the header beans untouched; all rewriting is done per value in filterHeader.
	 */
	@SuppressWarnings("unused")
	@Override
	public void filterHeaders(
			final List<PreProcHeaderBean> headerBeans,
			final byte[] mailContent,
			final int profileId){
		
	}
	
	@Override
	public String filterHeader(String header, 
							   String incomingValue, 
							   final IJEMHRuntimeConfig config, 
							   final List<ConfigField> taskConfig) throws PreProcTaskFailureException {
		String ret=null;
		if(	(header.equalsIgnoreCase(SMTPHeaders.HEADERS.To.name()) || 
				header.equalsIgnoreCase(SMTPHeaders.HEADERS.Cc.name()) || 
				header.equalsIgnoreCase(SMTPHeaders.HEADERS.From.name())) 
			&& incomingValue!=null){
			final Pattern p = Pattern.compile(REGEXP,Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
			// If the time limit is hit, the exception is caught below and ret keeps whatever
			// replacements were already made.
			final Matcher m = TimeLimitedMatcherFactory.matcher(p, incomingValue);
			ret = incomingValue;
			try{
				while(m.find()){
					final String all = m.group();
					final String personal=m.group(1);
					final String address=m.group(2);
					
					String newline = "";
					if(all.trim().endsWith("\n")){
						newline = "\n";
					}
					ret = ret.replace(all,'"'+personal.trim() + "\" <" + address.trim()+ ">" + newline);
					fReport.addMessage("Pre-Processing Tasks", "["+this.getName()+"] Replaced values in: "+all);
				}
			}catch(TimeLimitedMatcherFactory.RegexTimeoutException rte){
				LOG.warn("Timeout evaluating regular expression", rte);
			}catch(Exception e){
				LOG.warn("Exception evaluating regular expression", e);
			}
		}
		// Only a value that is not null but whose header is not one of the three handled ones
		// reaches this step, and it is returned trimmed; a null value is returned as null.
		if(ret == null && incomingValue != null){
			ret = incomingValue.trim();
		}
		return ret;
	}

	/**
	 * This task has no configuration fields.
	 */
	@Override
	public List<ConfigField> getDefaultConfig() {
		return null;
	}

	@SuppressWarnings("unused")
	@Override
	public List<ConfigField> getDefaultConfig(int profileID) {
		return null;
	}

	@Override
	public String getKey() {
		return "jemh-mh-double-route-removal";
	}

	@Override
	public String getName() {
		return "Double Route Address Removal";
	}

	public String getDescription() {
		return "Filter From, To and Cc addresses for illegal double addres, eg: <some@place.com> <some@place.com> ==> \"some@place.com\" <some@place.com>";
	}

	public String getWiki() {
		return "https://wiki.vendor.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#Double-Route-Address-Removal";
	}

}
