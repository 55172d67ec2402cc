/*
 * A Nashorn class filter that lets scripts reach a Java class only if that class's name is in its
 * allow set. The constructor seeds the set from a fixed list. allowClassAccess, preventClassAccess
 * and clearClassFilter change a Class set and a name set together, so both always hold the same
 * classes. Nashorn asks by name through exposeToScripts. Java callers ask by Class through
 * contains or isClassAccessible.
 */
package com.rentavan.jira.emh.service.scripting;

import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.web.bean.PagerFilter;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import jdk.nashorn.api.scripting.ClassFilter;

import org.apache.log4j.Logger;

public class JEMHClassFilter_JDK11 implements ClassFilter {
    private static final Logger LOG = Logger.getLogger(JEMHClassFilter_JDK11.class);

    /**
     * Class objects that are allowed, checked by contains and isClassAccessible.
     */
    private final Set<Class<?>> allowed = new HashSet<Class<?>>();
	/**
	 * Holds the getName() form of every class in allowed, so exposeToScripts can answer a name
	 * query with a set lookup.
	 */
	private final Set<String> stringCache = new HashSet<String>();
    /**
     * The classes every new filter starts with.
     */
    private static final Class<?> [] WHITELISTED_CLASSES = new Class<?>[] 
    		{ 
    				Pattern.class,
    				Matcher.class,
    				MatchResult.class,
    				PatternSyntaxException.class,
    				HashMap.class,
    				ArrayList.class,
    				HashSet.class,
    				DateTimeParseException.class,
    				LocalDate.class,
    				LocalDateTime.class,
    				ZoneId.class,
    				ZonedDateTime.class,
    				DateTimeFormatter.class,
    				Date.class,
    				Charset.class,
    				PagerFilter.class,
    				JqlQueryBuilder.class
    		};
    
    
    public JEMHClassFilter_JDK11() {
    	for(int i = 0; i < WHITELISTED_CLASSES.length; i++) { allowClassAccess(WHITELISTED_CLASSES[i]); } 
    }
    
	@Override
	public boolean exposeToScripts(String classToCheck) {
		// Only an exact name match passes, e.g. "java.util.HashMap" for HashMap.class.
		return stringCache.contains(classToCheck);
	}

    /**
     * A null argument is ignored, and adding a class twice changes nothing because both
     * collections are sets.
     */
    public void allowClassAccess(final Class<?> classToAllow) {
        if (classToAllow != null) {
			allowed.add(classToAllow);
			stringCache.add(classToAllow.getName());
		}
    }

    /**
     * Removing a class that was never added is a no-op.
     */
    public void preventClassAccess(final Class<?> classToPrevent) {
    	if (classToPrevent != null) {
			allowed.remove(classToPrevent);
			stringCache.remove(classToPrevent.getName());
		}
    }

    public void clearClassFilter() {
    	allowed.clear();
    	stringCache.clear();
    }

    public boolean contains(final Class<?> classToCheck) { return allowed.contains(classToCheck); }

    public boolean isClassAccessible(final Class<?> classToCheck) { 
    	boolean isAccessible = allowed.contains(classToCheck); 
    	// Each refusal is logged at error level before false is returned.
    	if(!isAccessible) { LOG.error("Request for class [" + classToCheck.getCanonicalName() + "] is not accessible"); }
    	return isAccessible; 
    }
}
