/*
 * Declares paired accessors for digest settings: a boolean flag, a queue string, an address
 * whitelist and an address blacklist, each declared once for Jira users and once for non-Jira
 * users.
 */
package com.rentavan.jira.emh.api.ao.deprecated;

import net.java.ao.schema.StringLength;

/**
 * Keeps deprecation warnings from being reported inside this interface.
 */
@SuppressWarnings("deprecation")
public interface IEMQProjectMapping {
	
	/**
	 * Only the setters are marked deprecated; the matching getters stay unmarked.
	 */
	@Deprecated
	public void setDigestJiraUserMsgs(boolean digestJiraUserMsgs);
	public boolean isDigestJiraUserMsgs();
	
	/**
	 * Every String setter carries unlimited Active Objects length; the boolean pairs carry no
	 * length annotation.
	 */
	@StringLength(StringLength.UNLIMITED)
	@Deprecated
	public void setDigestJiraQueueCf(String digestJiraQueueCf);
	public String getDigestJiraQueueCf();
	
	@Deprecated
	public void setDigestNonJiraUserMsgs(boolean digestNonJiraUserMsgs);
	public boolean isDigestNonJiraUserMsgs();
	
	@StringLength(StringLength.UNLIMITED)
	@Deprecated
	public void setDigestNonJiraQueueCf(String digestNonJiraQueueCf);
	public String getDigestNonJiraQueueCf();
	
	@StringLength(StringLength.UNLIMITED)
	@Deprecated
	public void setDigestJiraAddrWhitelist(String digestJiraAddrWhitelist);
	public String getDigestJiraAddrWhitelist();
	
	@StringLength(StringLength.UNLIMITED)
	@Deprecated
	public void setDigestNonJiraAddrWhitelist(String digestNonJiraAddrWhitelist);
	public String getDigestNonJiraAddrWhitelist();
	
	/**
	 * The blacklist pair follows the same Jira and non-Jira split as the whitelist pair.
	 */
	@StringLength(StringLength.UNLIMITED)
	@Deprecated
	public void setDigestJiraAddrBlacklist(String digestJiraAddrBlacklist);
	public String getDigestJiraAddrBlacklist();
	
	@StringLength(StringLength.UNLIMITED)
	@Deprecated
	public void setDigestNonJiraAddrBlacklist(String digestNonJiraAddrBlacklist);
	public String getDigestNonJiraAddrBlacklist();

}
