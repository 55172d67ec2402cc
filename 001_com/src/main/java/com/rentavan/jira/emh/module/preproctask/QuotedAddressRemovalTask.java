/*
 * Pre-processing task that removes stray single or double quotes around addresses in From, To, Cc
 * and the catch email headers read from the runtime config at init. filterHeader applies four
 * regular expressions in a fixed order, each matched against the untouched incoming value, with
 * every match applied to an accumulating result through String.replace. init must run first so the
 * catch headers are known. Headers not matched by name are only trimmed.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Implements an {@link IJEMHPreProcTask} that strips extraneous quoting around mail addresses. JIRA doesn't cope well with such addresses, eg:
 * 
 * <code>
 * Reporter: "foo" &lt;'foo@blah.com'&gt;
 * </code>
 *
 */
public class QuotedAddressRemovalTask extends AbstractMailHeaderPreProcTask {
	
	private static final String SINGLE_QUOTED_ADDRESS = "<[']+(\\S+@\\S+)[']+>";
	private static final String SINGLE_TRAILING_QUOTED_ADDRESS = "<(\\S+@\\S+)[']+>";
	private static final String DOUBLE_QUOTED_ADDRESS = "<\"(\\S+@\\S+)\">";
	private static final String QUOTED_NAME = "\"[']+(.*[@].*)['']+\"";
	
    private static final Logger LOG = Logger.getLogger(QuotedAddressRemovalTask.class);

    /**
     * Null until init runs, and its entries may be null.
     */
    private String[] fCatchEmailHeaders;
    
	@Override
	public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> fields) throws InitFailureException {
		super.init(config, report, fields);
		
		fCatchEmailHeaders = config.getCatchEmailHeaders();
	}

	@Override
	public Set<String> getHeadersHandled() {
		
        Set<String> handled = new HashSet<String>();
        handled.add(SMTPHeaders.HEADERS.From.name());
        handled.add(SMTPHeaders.HEADERS.To.name());
        handled.add(SMTPHeaders.HEADERS.Cc.name());   
        
        // Names are trimmed but keep their case, while isBccHeaderMatch compares them ignoring
        // case.
        if (fCatchEmailHeaders != null) {
            // The configured catch email headers are handled too
            for (int i=0; i < fCatchEmailHeaders.length; i++) {
                if (fCatchEmailHeaders[i] != null) {
                	String hdr = fCatchEmailHeaders[i].trim();
                	handled.add(hdr);
                }
            }
        }
        
        return handled;
	}

	@Override
	public void filterHeaders(List<PreProcHeaderBean> headerBeans, byte[] mailContent, int profileId) {
		
		// Do nothing, we have no need to fail the entire mail.
		
	}

	@Override
	public String filterHeader(String header, String incomingValue, IJEMHRuntimeConfig config, List<ConfigField> taskConfig) {
		
		String ret = null;		
		
		boolean isBccHeaderMatch = isBccHeaderMatch(header);
	
		if ((isBccHeaderMatch || (header.equalsIgnoreCase(SMTPHeaders.HEADERS.To.name()) || header.equalsIgnoreCase(SMTPHeaders.HEADERS.Cc.name()) ||  header.equalsIgnoreCase(SMTPHeaders.HEADERS.From.name()))) && incomingValue != null) {
			
			try {				
				Pattern p = Pattern.compile(QuotedAddressRemovalTask.SINGLE_QUOTED_ADDRESS);
				Matcher m = TimeLimitedMatcherFactory.matcher(p, incomingValue);
				
				// Set only after the first matcher is created. An exception before this leaves ret
				// null, so the value is just trimmed below; a later exception returns the partly
				// cleaned value untrimmed.
				ret = incomingValue; 
				while(m.find()) {
					
					String all = m.group();
					String group = m.group(1);
					
					// String.replace swaps every occurrence, so a repeated address is fixed on its
					// first match.
					ret = ret.replace(all, "<" + group + ">");
				}
				
				Pattern p2 = Pattern.compile(QuotedAddressRemovalTask.DOUBLE_QUOTED_ADDRESS);
				// Matching runs on incomingValue, not ret, so earlier replacements neither hide
				// nor create matches for later patterns.
				Matcher m2 = TimeLimitedMatcherFactory.matcher(p2, incomingValue);
				
				while(m2.find()) {
					
					String all = m2.group();
					String group = m2.group(1);
					
					if (!ret.contains("<" + group + ">")) {
						ret = ret.replace(all, "<" + group + ">");
					}
				}
				
				Pattern pSt = Pattern.compile(QuotedAddressRemovalTask.SINGLE_TRAILING_QUOTED_ADDRESS);
				Matcher mSt = TimeLimitedMatcherFactory.matcher(pSt, incomingValue);
				
				while(mSt.find()) {
					
					String all = mSt.group();
					String group = mSt.group(1);
					
					ret = ret.replace(all, "<" + group + ">");
				}
				
				Pattern p3 = Pattern.compile(QuotedAddressRemovalTask.QUOTED_NAME);
				Matcher m3 = TimeLimitedMatcherFactory.matcher(p3, incomingValue);
				
				while(m3.find()) {
					
					String all = m3.group();
					String group = m3.group(1);
					
					ret = ret.replace(all, "\"" + group + "\"");
				}
				
				// Every replacement removes quote characters, so a length change means at least
				// one replacement was made.
				if (ret.length() != incomingValue.length()) {
					getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] made some replacements");
				}

							
			} catch (TimeLimitedMatcherFactory.RegexTimeoutException e) {
				// WE should not barf even on more than daily troubles
				LOG.warn("Timeout evaluating regular expression", e);
			} catch (Exception e) {
				// WE should not barf even on more than daily troubles
				LOG.warn("Exception evaluating regular expression", e);
			}

		}
		
		// Reached for unmatched headers or an early failure; the matched-header path does not
		// trim.
		if (ret == null && incomingValue != null) {
			// seems to work better to clean the spaces on everything
			ret = incomingValue.trim();
		}
		
		return ret;
	}
	

	private boolean isBccHeaderMatch(String header) {
		boolean match = false;
		if (fCatchEmailHeaders != null && fCatchEmailHeaders.length > 0) {
		    for (int i=0; i < fCatchEmailHeaders.length; i++) {
		    	// Both sides are trimmed and compared ignoring case, so " cc " in the config
		    	// matches a header named Cc.
		    	if(fCatchEmailHeaders[i] != null && fCatchEmailHeaders[i].trim().equalsIgnoreCase(header.trim())) {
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
		return "jemh-mh-quoted-address-removal";
	}

	@Override
	public String getName() {
		return "Quoted Address Removal";
	}

	public String getDescription() {
		return "Filter From, To and Cc addresses for illegal quoting of addres, eg: \"Some Name\" <'some@place.com'> ==> \"Some Name\" <some@place.com>";
	}

	public String getWiki() {
		return "https://midalor.atlassian.net/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#Quoted-Address-Removal";
	}

}
