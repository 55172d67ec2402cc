/*
 * Converts assorted Jira, mail and collection values into display strings, and splits or joins
 * comma-separated text. The stringifying methods work together: toCSV on a collection goes through
 * getArrayFrom, which calls getStringifiedVal on each element, and that calls getStringFor for
 * each member of a list, set or array. getStringFor tries its instanceof checks in a fixed order,
 * so the first matching type decides the text. The class holds no state apart from a logger and a
 * line-count constant.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ofbiz.core.entity.GenericValue;

public class EMHStringUtils {

    /**
     * Used only to record a failure while building an exception snippet.
     */
    private static final Logger LOG = Logger.getLogger(EMHStringUtils.class);

    private EMHStringUtils() {
    }

    /**
     * Given an Object that *should* be a String or array of strings, get a string array<br>
     * 
     * If the object is a string, splits it on ',' and returns the trimmed results<br>
     * If it's already a string array just return it<br>
     * If it's an Iterable, stringifies each element and returns them<br>
     * 
     * 
     * @param componentVal
     * @return
     */
    public static String[] extractMultipleValuesFrom(final Object componentVal) {
        // Stays null for any input that is not a String, String[] or Iterable, including null, and
        // null is then returned.
        String[] values = null;
        if (componentVal instanceof String) {
            values = ((String) componentVal).split(",");// split on comma in case multiple were specified
        } else if (componentVal instanceof String[]) {
            // The caller's own array is returned, so the trimming below rewrites that array's
            // elements in place.
            values = ((String[]) componentVal);
        } else if (componentVal instanceof Iterable<?>) {
            // Each element goes through getStringifiedVal, so a null element becomes a null entry,
            // which the trim loop then skips.
            values = getArrayFrom((Iterable<?>) componentVal);
        }

        // trim them to make sure we don't have leading/trailing whitespace
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                // Null entries are left as null rather than made empty.
                if (values[i] != null) {
                    values[i] = values[i].trim();
                }
            }
        }

        return values;
    }

    /**
     * returns the 1st several lines of a stack trace from the inbound error - this can be whatever was hooked up to view details in emails, admin
     * audit trail detail pages - pages etc.
     * 
     * @param e
     * @return
     */
    public static String getExceptionSnippet(final Throwable e) {
        // truncate it to be emailing friendly
        String stack = null;
        if (e != null) {
            try {
                StringBuilder sb = new StringBuilder();

                // The lines are split on "\n" only, so any "\r" already ending a line stays in it
                // before "\r\n" is appended.
                String[] stackLines = ExceptionUtils.getStackTrace(e).split("\n");
                // A header with the simple class name and localized message is written before the
                // trace lines; a null message appears as the word "null".
                sb.append(e.getClass().getSimpleName() + ": " + e.getLocalizedMessage() + ":\n");
                // At most STACK_LINES lines are kept, so a 60-line trace is cut to its first 20
                // while a 5-line trace is copied whole.
                for (int i = 0; i < Math.min(STACK_LINES, stackLines.length); i++) {
                    sb.append(stackLines[i] + "\r\n");
                }
                stack = sb.toString();
            } catch (Exception e2) {
                LOG.error(
                        "An exception occurred while trying to get the referred exception details (yes really) : " + e.getLocalizedMessage(),
                        e2);
            }
        }
        return stack;
    }

    /**
     * Maximum number of stack-trace lines copied into a snippet.
     */
    private static final int STACK_LINES = 20;

    private static String[] getArrayFrom(final Iterable<?> componentVal) {
        String[] values;
        // A null iterable gives an empty array, never null.
        if (componentVal != null) {
            final Iterable<?> l = componentVal;
            final List<String> tmp = new ArrayList<String>();
            for (final Object object : l) {
                // Entries keep the iteration order of the source.
                tmp.add(getStringifiedVal(object));
            }
            values = new String[tmp.size()];
            int i = 0;
            for (final String val : tmp) {
                values[i++] = val;
            }
        } else {
            values = new String[] {};
        }
        return values;
    }

    public static String toCSV(final java.util.Collection<?> aCollection) {
        // Collection elements are first turned into strings by getStringifiedVal, so a list
        // element yields its joined text as one field.
        final String[] values = getArrayFrom(aCollection);
        return toCSV(values);
    }

    public static String toCSV(final Object[] values) {
        final StringBuilder buff = new StringBuilder();
        boolean first = true;
        // A null or empty array gives the empty string.
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                // Null entries are skipped completely, so {"a", null, "b"} gives "a,b" with no
                // empty field.
                if (values[i] != null) {
                    // The first flag, not the index, decides the comma, so a leading null does not
                    // leave a stray comma.
                    if (!first) {
                        buff.append(",");// add commas between only
                    }
                    first = false;
                    buff.append("" + values[i]);
                }
            }
        }
        return buff.toString();
    }

    public static String toUnicodeCSVAddresses(final Collection<InternetAddress> values) {
        final StringBuilder buff = new StringBuilder();
        if (values != null && !values.isEmpty()) {
            final Iterator<InternetAddress> addressIterator = values.iterator();
            while (addressIterator.hasNext()) {
                final InternetAddress aValue = addressIterator.next();
                try {
                    // MimeUtility.decodeText turns MIME encoded-words in the address into Unicode
                    // text; plain addresses come back unchanged.
                    buff.append("" + MimeUtility.decodeText(aValue.getAddress()));
                } catch (UnsupportedEncodingException e) {
                    // If the charset is unsupported the raw address is used instead of failing the
                    // whole list.
                    buff.append(aValue.getAddress());
                }
                if (addressIterator.hasNext()) {
                    buff.append(",");// add commas between only
                }
            }
        }
        return buff.toString();
    }

    public static String toUnicodeCSVAddresses(final javax.mail.Address[] values) {
        final StringBuilder buff = new StringBuilder();
        if (values != null && values.length > 0) {
            for (int i = 0; i < values.length; i++) {
                try {
                    // Each element is cast to InternetAddress so its bare address, without
                    // personal name, can be read.
                    buff.append("" + MimeUtility.decodeText(((InternetAddress) values[i]).getAddress()));
                } catch (UnsupportedEncodingException e) {
                    buff.append("" + ((InternetAddress) values[i]).getAddress());
                }
                // A comma follows every entry but the last, so three addresses give two commas.
                if (i + 1 < values.length) {
                    buff.append(",");// add commas between only
                }
            }
        }
        return buff.toString();
    }

    public static String toUnicodeCSVAddresses(final javax.mail.Address values) {
        // Wraps the single address in a one-element array so it shares the array version's
        // decoding and fallback.
        return toUnicodeCSVAddresses(new javax.mail.Address[] { values });
    }

    /**
     * Returns null for null input; otherwise joins lists, sets and arrays with commas, formats
     * maps as key=value pairs, and hands any other single value to getStringFor.
     */
    public static String getStringifiedVal(final Object aVal) {
        String ret = null;
        if (aVal != null) {
            if (aVal instanceof String) {
                return (String) aVal;
            } else if (aVal instanceof List<?>) {
                final List<?> l = (List<?>) aVal;

                final StringBuilder sb = new StringBuilder();
                for (final Iterator<?> iterator = l.iterator(); iterator.hasNext();) {
                    final Object object = iterator.next();
                    // Each element is converted by getStringFor, so a nested list becomes its
                    // reflective dump rather than being joined.
                    sb.append(getStringFor(object));
                    if (iterator.hasNext()) {
                        sb.append(",");// add comma delimiters between
                    }
                }
                ret = sb.toString();
            } else if (aVal instanceof Set<?>) {
                final Set<?> l = (Set<?>) aVal;
                final StringBuilder sb = new StringBuilder();
                for (final Iterator<?> iterator = l.iterator(); iterator.hasNext();) {
                    final Object object = iterator.next();
                    sb.append(getStringFor(object));
                    if (iterator.hasNext()) {
                        sb.append(",");// add comma delimiters between
                    }
                }
                ret = sb.toString();
            } else if (aVal instanceof Map<?, ?> && !(aVal instanceof GenericValue)) {
                final Map<String, ?> aMap = (Map<String, ?>) aVal;
                final StringBuilder sb = new StringBuilder();
                final Set<String> keys = aMap.keySet();
                for (final Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
                    final String aKey = iterator.next();
                    // Null keys and keys starting with "_jemh" are skipped, so they never reach
                    // the output.
                    if (aKey == null || aKey.startsWith("_jemh")) {
                        continue;
                    }
                    // Every pair, the last included, is followed by ", ", so a map {a=1, b=2}
                    // gives "a=1, b=2, " in the map's key order.
                    sb.append(aKey + "=" + aMap.get(aKey) + ", ");
                }
                ret = sb.toString();
            } else if (aVal instanceof Object[]) {
                final Object[] array = (Object[]) aVal;
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i < array.length; i++) {
                    sb.append(getStringFor(array[i]));
                    // Commas go only between elements, so a 3-element array gives two commas and
                    // an empty array gives "".
                    if (i + 1 < array.length) {
                        sb.append(",");// add comma delimiters between
                    }
                }
                ret = sb.toString();
            } else {
                // some messiness so we don't have to always know and parse/handle all the junk that comes through in
                // these maps (e.g. CustomFields, Resolution, etc...)
                ret = getStringFor(aVal);
            }
        }
        return ret;
    }

    /**
     * Picks a readable field per known type; because ApplicationUser is tested before User, an
     * object that is both is shown by its key, not its name.
     */
    public static String getStringFor(final Object object) {
        String s = null;
        if (object instanceof String) {
            s = (String) object;
        } else if (object instanceof ApplicationUser) {
            s = ((ApplicationUser) object).getKey();
        } else if (object instanceof User) {
            s = ((User) object).getName();
        } else if (object instanceof Option) {
            s = ((Option) object).getValue();
        } else if (object instanceof CustomField) {
            s = ((CustomField) object).getName();
        } else if (object instanceof Label) {
            s = ((Label) object).getLabel();
        } else if (object instanceof ProjectComponent) {
            s = ((ProjectComponent) object).getName();
        } else if (object instanceof ProjectRole) {
            s = ((ProjectRole) object).getName();
        } else if (object instanceof IssueType) {
            s = ((IssueType) object).getName();
        } else if (object instanceof Priority) {
            s = ((Priority) object).getName();
        } else if (object instanceof Status) {
            s = ((Status) object).getName();
        } else if (object instanceof Resolution) {
            s = ((Resolution) object).getName();
        } else if (object instanceof IssueLinkType) {
            s = ((IssueLinkType) object).getName();
        } else if (object instanceof StepDescriptor) {
            s = ((StepDescriptor) object).getName();
        } else if (object instanceof IssueSecurityLevel) {
            s = ((IssueSecurityLevel) object).getName();
        } else if (object instanceof ActionDescriptor) {
            s = ((ActionDescriptor) object).getName();
        } else if (object instanceof Address) {
            // The Address is cast to InternetAddress to read its bare address string.
            InternetAddress address = (InternetAddress) object;
            s = address.getAddress();
        } else if (object instanceof Version) {
            Version v = (Version) object;
            s = v.getName();
        } else if (object instanceof GenericValue) {
            s = ((GenericValue) object).getString("name");
        } else if (object instanceof Double) {
            // Uses the default locale's number format, so 1234.5 prints as "1,234.5" in an English
            // locale and grouping may differ elsewhere.
            NumberFormat myFormatter = DecimalFormat.getNumberInstance(Locale.getDefault());
            s = myFormatter.format(((Double) object).doubleValue());
        } else if (object instanceof Timestamp) {
            Timestamp ts = (Timestamp) object;
            DateTime dt = new DateTime(ts.getTime());
            // The pattern comes from the application property "jira.date.time.picker.java.format",
            // so timestamps look like date-picker values.
            String dateTime = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.date.time.picker.java.format");
            DateTimeFormatter fmt = DateTimeFormat.forPattern(dateTime);
            s = fmt.print(dt);
        } else if (object instanceof EventType) {
            EventType et = (EventType) object;
            // An event type with id 1 and name "Issue Created" is shown as "1 (Issue Created)".
            s = et.getId() + " (" + et.getName() + ")";
        } else {
            // Any type not matched above is rendered by reflection over its fields.
            s = ReflectionToStringBuilder.toString(object);
        }
        return s;
    }

    /**
     * Null-safe inequality: two nulls count as equal (false), one null against a value counts as
     * different (true).
     */
    public static boolean valuesAreDifferent(final String from, final String to) {
        boolean same = false;
        if (from == null && to == null) {
            same = true;
        } else if (from != null && to != null) {
            same = from.equals(to);
        } else {
            same = false;
        }
        return !same;
    }

    public static String quoteNewlines(final String content) {
        final StringBuilder quoted = new StringBuilder();
        final char chars[] = content.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Printable ASCII from space (0x20) to tilde (0x7e) is copied unchanged.
            if ((chars[i] >= 0x20) && (chars[i] <= 0x7e)) {
                quoted.append(chars[i]);
            } else if (chars[i] == '\r') {
                quoted.append('\\');
                quoted.append("r");// place a literal \r
            } else if (chars[i] == '\t') {
                quoted.append('\\');
                quoted.append("t");// place a literal \t
            } else if (chars[i] == '\n') {
                quoted.append('\\');
                quoted.append("n");// place a literal \n
                // After the literal "\n" the real newline is appended too, so the quoted text
                // keeps its line breaks.
                quoted.append(chars[i]);
            } else {
                quoted.append('\\');
                quoted.append("0x");// place a literal 0x
                // Other characters become "\0x" plus unpadded hex, so 0x07 gives "\0x7" and 0xe9
                // gives "\0xe9".
                quoted.append(Integer.toHexString(chars[i]));
            }
        }
        return quoted.toString();
    }

    /**
     * Returns null for null input; "a, b" gives {"a", "b"} and an empty string gives a single
     * empty entry.
     */
    public static String[] splitAndTrim(final String csv) {
        String[] split = null;
        if (csv != null) {
            split = csv.split(",");
            // trim to make sure no extra spaces
            for (int i = 0; i < split.length; i++) {
                split[i] = split[i].trim();
            }
        }

        return split;
    }

    public static String toCSV(final long[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            // Only positive values are written, so {3, 0, -1, 5} gives "3,5".
            if (arr[i] > 0) {
                // A comma is added only when something was already written, which keeps skipped
                // values from leaving empty fields.
                if (sb.length() > 0) {
                    sb.append(",");// add commas between only
                }
                sb.append(arr[i]);
            }
        }
        return sb.toString();
    }

    public static String toCSV(final int[] arr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            // Same rule as the long[] version: zero and negative values are dropped.
            if (arr[i] > 0) {
                if (sb.length() > 0) {
                    sb.append(",");// add commas between only
                }
                sb.append(arr[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Get a value from the CSV String in proper key value pairs (e.g. key1=value1,key2=value2,key3=value3) given a known key.
     * 
     * @param csvStr
     * @param key
     * @return The associated value OR null if e.g. the key doesn't exist or is specified without an associative value
     */
    public static String getValueFromCSVKeyValue(final String csvStr, final String key) {
        String value = null;

        if (csvStr != null && key != null) {
            // Entries are trimmed first, so " b=2 " still matches key "b".
            String[] keyValArray = EMHStringUtils.splitAndTrim(csvStr);

            // Only the first entry whose key part equals key is examined, then the loop stops. With
            // "a=1,b=2" and key "b" the result is "2". An entry with more than one '=' gives null.
            for (String actionMapping : keyValArray) {
                if (actionMapping.split("=")[0].trim().equals(key)) {
                    String[] keyVal = actionMapping.split("=");
                    // An entry like "b=" splits to one part and yields null, as does a bare "b".
                    if (keyVal.length == 2 && !keyVal[1].isEmpty()) {
                        // The value is taken after the first '=' and not trimmed, so "b= 2" yields
                        // " 2".
                        value = actionMapping.substring(actionMapping.indexOf('=') + 1);
                    }
                    break;
                }
            }
        }

        return value;

    }

}
