/*
 * Finds a SimpleDateFormat pattern that can parse an incoming date or date-time string, and
 * formats dates back out in Jira's configured picker patterns. Each instance holds the runtime
 * config, an inbound report and the authentication context, whose locale drives parsing. A format
 * set through setSuppliedDateFormatString is tried first, then the configured formats, then Jira's
 * own patterns. Each candidate that fails to parse adds a message to the report under "Custom
 * Fields". The static formatForUserLocale renders a timestamp in the logged-in user's timezone and
 * adds the zone name when that differs from the system zone.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.core.user.preferences.Preferences;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class EMHDateUtils {
	private static final Logger LOG = Logger
			.getLogger(EMHDateUtils.class);
	/**
	 * These patterns are read from the application properties once, when the class is initialised,
	 * so later changes to these properties are not seen by this class.
	 */
	private static final String JIRA_DATE_PICKER_JAVA_FORMAT = ComponentAccessor.getApplicationProperties()
            .getDefaultBackedText(
                    "jira.date.picker.java.format");
	private static final String JIRA_DATE_TIME_PICKER_JAVA_FORMAT = ComponentAccessor.getApplicationProperties()
            .getDefaultBackedText(
                    "jira.date.time.picker.java.format");
	
	private static final String JIRA_LF_DATE_DMY = ComponentAccessor.getApplicationProperties()
            .getDefaultBackedText(
                    "jira.lf.date.dmy");
	
	/**
	 * Key in the user's extended preferences that holds the user's timezone ID.
	 */
	private static final String USER_PREFERENCES_TIMEZONE_KEY = "jira.user.timezone";
	private IJEMHRuntimeConfig fConfig;
	/**
	 * Null means no supplied format, so only the configured and Jira fallback patterns are tried.
	 */
	private String fSuppliedFormat;
	private JiraAuthenticationContext fJac;
	private IJEMHInboundReport fReport;
	
	
	
	
	public EMHDateUtils(IJEMHRuntimeConfig config, IJEMHInboundReport report) {
		fConfig = config;
		fReport = report;
		fJac = ComponentAccessor.getJiraAuthenticationContext();
	}
	
	public void setSuppliedDateFormatString(String str) {
		fSuppliedFormat = str;
	}
	
	/**
	 * Returns the supplied format if it parses the value, otherwise the first configured or Jira
	 * date-time pattern that does, or null if none does. A supplied format that fails still leaves
	 * a report message.
	 */
	public String getDateTimeFormatStringFor(String unprocessedDate) {
		String formatString = null;
		String[] availableFormats = fConfig.getDateTimeFormats();
		if (fSuppliedFormat != null && isValidDateTime(fSuppliedFormat,unprocessedDate, fJac.getLocale())) {
			formatString = fSuppliedFormat;
			LOG.debug("Found valid supplied DateTime format ["+formatString+"] for datetime ["+unprocessedDate+"]");
		}
		if (formatString == null) {
			formatString = getDateTimeFormat(unprocessedDate, availableFormats, fJac.getLocale());
		}
		
		return formatString;
	}
	
	/**
	 * The first pattern in testFormats that parses wins, so their order decides between ambiguous
	 * patterns. A null array goes straight to the Jira date-time picker pattern.
	 */
	public String getDateTimeFormat(String dateValue,String[] testFormats, Locale locale) {
	    String formatString = null;
	    if (testFormats != null) {
		    for (String testFormat:testFormats) {
		    	if (isValidDateTime(testFormat, dateValue, locale)) {
		    		formatString = testFormat;
		    		LOG.debug("Found valid available DateTime format ["+formatString+"] for datetime ["+dateValue+"]");
		    		break;
		    	}
		    }
	    }
	    if (formatString == null && isValidDateTime(JIRA_DATE_TIME_PICKER_JAVA_FORMAT, dateValue, locale)) {
	    	formatString = JIRA_DATE_TIME_PICKER_JAVA_FORMAT;
	    	LOG.debug("Found valid JIRA DateTime format ["+formatString+"] for datetime ["+dateValue+"]");
	    }
	   
	    return formatString;
	}
	  
	/**
	 * parse(String) only needs a leading part of the text to match, and the formatter is lenient
	 * by default. A pattern like "dd/MM/yyyy" therefore also accepts a value with time text after
	 * it. An invalid pattern only logs a warning. A parse failure logs and reports an example in
	 * the locale's short date-time style. Other exceptions, such as a null pattern or value, are
	 * logged as errors. In every failing case the result is false.
	 */
	private boolean isValidDateTime(String format, String data, Locale locale) {
		boolean valid = false;
		try {
			DateFormat formatter = new SimpleDateFormat(format,locale);
			formatter.parse(data);
			valid = true;
		} catch (IllegalArgumentException iae) {
			LOG.warn("Date format string ["+format+"] is not a valid date format");
		} catch (ParseException pe) {
			SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,locale);
			String msg = "Could not parse DateTime from string ["+data+"] using format ["+format+"], the user locale ["+locale.toLanguageTag()+"] an example date ["+sdf.format(new java.util.Date())+"] with format ["+sdf.toPattern()+"]";
			LOG.warn(msg);
			fReport.addMessage("Custom Fields", msg);
		} catch (Exception e) {
			LOG.error("Exception during validation of date format string ["+format+"]",e);
		}
		return valid;
	}
	  
	/**
	 * Same checks as isValidDateTime, but the example in the failure message uses the locale's
	 * short date-only style.
	 */
	private boolean isValidDate(String format, String data, Locale locale) {
		boolean valid = false;
		try {
			DateFormat formatter = new SimpleDateFormat(format,locale);
			formatter.parse(data);
			valid = true;
		} catch (IllegalArgumentException iae) {
			LOG.warn("Date format string ["+format+"] is not a valid date format");
		} catch (ParseException pe) {
			SimpleDateFormat sdf = (SimpleDateFormat)SimpleDateFormat.getDateInstance(DateFormat.SHORT,locale);
			String msg = "Could not parse Date from string ["+data+"] using format ["+format+"], the user locale ["+locale.toLanguageTag()+"] an example date ["+sdf.format(new java.util.Date())+"] with format ["+sdf.toPattern()+"]";
			LOG.warn(msg);
			fReport.addMessage("Custom Fields", msg);
		} catch (Exception e) {
			LOG.error("Exception during validation of date format string ["+format+"]",e);
		}
		return valid;
	}
	
	/**
	 * Formats with the Jira date picker pattern in the current user's locale. No timezone is set,
	 * so the JVM default zone applies.
	 */
	public String getDateInSystemFormat(java.util.Date d) {
		return new SimpleDateFormat(JIRA_DATE_PICKER_JAVA_FORMAT,fJac.getLocale()).format(d);
	}
	
	public String getDateTimeInSystemFormat(java.util.Date d) {
		return new SimpleDateFormat(JIRA_DATE_TIME_PICKER_JAVA_FORMAT,fJac.getLocale()).format(d);
	}
	  
	/**
	 * Same order as getDateTimeFormatStringFor, but it draws on the configured date formats and
	 * the date-only fallbacks.
	 */
	public String getDateFormatStringFor(String unprocessedDate) {
		String formatString = null;
		if (fSuppliedFormat != null && isValidDate(fSuppliedFormat,unprocessedDate, fJac.getLocale())) {
			formatString = fSuppliedFormat;
		}
		if (formatString == null) {
			formatString = getDateFormat(unprocessedDate, fConfig.getDateFormats(), fJac.getLocale());
		}
		
		return formatString;
	}
	
	/**
	 * The fallbacks run in a fixed order: the configured formats, then the Jira date picker
	 * pattern, then "dd/MMM/yyyy", then the jira.lf.date.dmy pattern. A value matched only by a
	 * late fallback still leaves report messages for every earlier miss. Null is returned, with an
	 * error log, when nothing parses.
	 */
	public String getDateFormat(String dateValue,String[] testFormats, Locale l) {
	    String formatString = null;
	    if (testFormats != null) {
		    for (String testFormat:testFormats) {
		    	if (isValidDate(testFormat, dateValue, l)) {
		    		formatString = testFormat;
		    		break;
		    	}
		    }
	    }
	    if (formatString == null && isValidDate(JIRA_DATE_PICKER_JAVA_FORMAT, dateValue, l)) {
	    	formatString = JIRA_DATE_PICKER_JAVA_FORMAT;
	    }
	    // Month abbreviations are parsed in Jira's default locale rather than the user's locale.
	    if (formatString == null && isValidDate("dd/MMM/yyyy", dateValue, ComponentAccessor
	            .getApplicationProperties().getDefaultLocale())) {
	    	formatString = "dd/MMM/yyyy";
	    }
	    if (formatString == null && isValidDate(JIRA_LF_DATE_DMY, dateValue, l)) {
	    	formatString = JIRA_LF_DATE_DMY;
	    }
	   
	    if (formatString != null) {
	    	LOG.debug("Found valid date format ["+formatString+"] for date ["+dateValue+"]");
	    } else {
	    	LOG.error("Unable to find valid date format for date ["+dateValue+"]");
	    }

	    return formatString;
	}
	  
	/**
	 * Parses with oldFormat in the JVM default locale and timezone and returns the Timestamp text
	 * form yyyy-mm-dd hh:mm:ss.fffffffff. A parse failure returns null and logs nothing.
	 */
	public String convertFormat(String value, String oldFormat) {
		String ret = null;
		SimpleDateFormat format = new SimpleDateFormat(oldFormat);
		try {
			Date newDate = format.parse(value);
			Timestamp ts = new Timestamp(newDate.getTime());
			ret = ts.toString();
		} catch (ParseException e) {
		      
   	    }
		return ret;
    }
	
	  /**
	   * The argument is treated as milliseconds since the epoch.
	   */
	  public static String formatForUserLocale(long tMillis) {
		  return formatForUserLocale(new Timestamp(tMillis));
	  }
	  
	  public static String formatForUserLocale(java.sql.Timestamp t) {
	        String formatted = null;

            ApplicationUser loggedInUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
	        String systemTimezone = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.default.timezone");
            String formatToUse = ComponentAccessor.getApplicationProperties().getDefaultBackedText("jira.date.time.picker.java.format");

            Preferences userPreferences = ComponentAccessor.getUserPreferencesManager().getExtendedPreferences(loggedInUser);
            String userTimezone = userPreferences.getString(USER_PREFERENCES_TIMEZONE_KEY);
            
	        boolean showTZ = false;
	        TimeZone tz = null;
	        // If neither zone is set, the JVM default is used and no zone is shown. If both are
	        // set, the user zone is used and shown only when its ID differs from the system zone,
	        // ignoring case. If only one is set, that zone is used and shown only if it is the
	        // user's.
	        if(userTimezone == null && systemTimezone == null) {
	        	//no timezone set use the default timezone on the machine
	        	tz = TimeZone.getDefault();
	        } else if (userTimezone != null && systemTimezone != null) {
	        	//the user has a timezone and the default timezone is also set
	        	tz = TimeZone.getTimeZone(userTimezone);
	        	if (!userTimezone.equalsIgnoreCase(systemTimezone)) {
	        		showTZ = true;
	        	}
	        	
	        } else {
	        	//either the user has no timezone set or there is no default timezone
	        	tz = TimeZone.getTimeZone(userTimezone!=null?userTimezone:systemTimezone);
	        	if (userTimezone != null) {
	        		showTZ = true;
	        	}
	        }
	        
	        // Any lowercase 'z' in the pattern, even inside a quoted literal, stops " (z)" from
	        // being added. An uppercase 'Z' does not stop it.
	        if (showTZ && formatToUse.indexOf('z')==-1) {
	        	formatToUse = formatToUse+" (z)";
	        }
	       
            // The pattern is built with the JVM default locale, not the user's locale.
            SimpleDateFormat sdf = new SimpleDateFormat( formatToUse);
            sdf.setTimeZone(tz);
            formatted = sdf.format(t);
	        return formatted;
	  }
}
