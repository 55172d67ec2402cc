package com.rentavan.jira.emh.module.preproctask;

/**
 * A class define some common headers names in a list of static fields, which can then be rendered by simply doing
 * <code>SMTPHeaders.HEADERS.Cc</code>
 * 
 * If a useful header is missing, then update it here or reference directly
 *
 */
public class SMTPHeaders {

	
	public static final String ContentType = "Content-Type";
	public static final String ContentDisposition = "Content-Disposition";

    /**
     * Constant names are spelled as the header names, so name() yields "To", "Cc" and "From"
     * directly for handled-header sets and case-insensitive comparisons.
     */
    public static enum HEADERS {

        To,
        Cc,
        From;
        
    }
	
}
