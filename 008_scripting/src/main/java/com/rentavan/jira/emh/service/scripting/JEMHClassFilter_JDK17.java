/*
 * Implements Nashorn's ClassFilter as a whitelist of Java classes that scripts may use. The
 * whitelist is kept twice: as Class objects for `contains` and `isClassAccessible`, and as
 * `getName()` strings for `exposeToScripts`, which Nashorn calls with a class name.
 * `allowClassAccess`, `preventClassAccess` and `clearClassFilter` each update both sets together,
 * so the two lookups agree. The constructor seeds the sets from a fixed list, and callers can
 * widen or narrow them afterwards.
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

import org.apache.log4j.Logger;
import org.openjdk.nashorn.api.scripting.ClassFilter;

public class JEMHClassFilter_JDK17 implements ClassFilter {

    private static final Logger LOG = Logger.getLogger(JEMHClassFilter_JDK17.class);


    // these are mutable - careful !
    private final Set<Class<?>> allowed = new HashSet<Class<?>>();
    /**
     * Holds the `getName()` form, so a nested class is stored with '$' rather than the dotted
     * canonical name.
     */
    private final Set<String> stringCache = new HashSet<String>();

    // white listed classes
    private static final Class WHITELISTED_CLASSES[] = new Class[] { Pattern.class, Matcher.class, MatchResult.class, PatternSyntaxException.class, HashMap.class, ArrayList.class, HashSet.class, DateTimeParseException.class, LocalDate.class, LocalDateTime.class, ZoneId.class, ZonedDateTime.class, DateTimeFormatter.class,
            Date.class, Charset.class, PagerFilter.class, JqlQueryBuilder.class };

    /**
     * Any class not seeded here or added later through `allowClassAccess` is hidden from scripts.
     */
    public JEMHClassFilter_JDK17() {

        for (int i = 0; i < WHITELISTED_CLASSES.length; i++) {
            allowClassAccess(WHITELISTED_CLASSES[i]);
        }
    }

    @Override
    public boolean exposeToScripts(String classToCheck) {

        // This is an exact string match, so a name differing in case or in nested-class notation
        // is refused.
        return stringCache.contains(classToCheck);

    }

    // to expose any java class to be used in script allow them after adding in
    // initialization
    public void allowClassAccess(Class<?> toAllow) {

        // A null argument is ignored and neither set changes.
        if (null != toAllow) {
            allowed.add(toAllow);
            // keep in String Cache too
            stringCache.add(toAllow.getName());
        }
    }

    public void preventClassAccess(Class<?> toRemove) {

        if (null != toRemove) {
            allowed.remove(toRemove);
            // The name is removed as well, so Nashorn stops exposing the class at once.
            stringCache.remove(toRemove.getName());
        }

    }

    public void clearClassFilter() {

        allowed.clear();
        stringCache.clear();

    }

    /**
     * This is a silent membership test, used when deciding whether to add a class without logging
     * a denial.
     */
    public boolean contains(Class<?> classToCheck) {
        return allowed.contains(classToCheck);
    }

    public boolean isClassAccessible(Class<?> classToCheck) {

        boolean isAccessible = allowed.contains(classToCheck);
        if (!isAccessible) {
            // Each refused check is logged at error level before false is returned.
            LOG.error("Request for class [" + classToCheck.getCanonicalName() + "] is not accessible");
        }

        return isAccessible;
    }

}
