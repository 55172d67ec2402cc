package com.rentavan.jira.emh.cf;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.persistence.PersistenceFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.rentavan.jira.emh.service.velocity.JEMHStatusNotificationHelper;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Defines a custom field type that offers the attachments of an issue for selection.
 */
public class JEMHTransitionAttachmentsCustomField extends AbstractMultiCFType<String> {

    /**
     * One helper instance shared by every field of this type, because it is static.
     */
    public static final JEMHStatusNotificationHelper STATUS_NOTIFICATION_HELPER = new JEMHStatusNotificationHelper();
    /**
     * Looked up from ComponentAccessor when the field is constructed, not injected like the other
     * services.
     */
    private AttachmentManager attachmentManager = ComponentAccessor.getAttachmentManager();
    private ApplicationProperties ap;
    private JiraAuthenticationContext jac;
    private AvatarService avatarService;

    /**
     * Constructor
     * @param customFieldValuePersister The custom field value persister
     * @param genericConfigManager The generic config manager
     */
    public JEMHTransitionAttachmentsCustomField(
            @ComponentImport CustomFieldValuePersister customFieldValuePersister,
            @ComponentImport GenericConfigManager genericConfigManager,
            @ComponentImport("salApplicationProperties") ApplicationProperties ap,
            @ComponentImport JiraAuthenticationContext jac,
            @ComponentImport AvatarService as) {
        super(customFieldValuePersister, genericConfigManager);
        this.ap = ap;
        this.jac = jac;
        this.avatarService = as;
    }

    @Override
    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        Map<String, Object> parameters = super.getVelocityParameters(issue, field, fieldLayoutItem);
        if (issue != null) {
            Object issueValue = field.getValue(issue);
            String selectedKey = "";
            // Keyed by the id as a string, because stored field values are strings. HashMap
            // iteration does not keep the attachment order.
            Map<String, Attachment> values = new HashMap<>();
            List<Attachment> attachments = getAttachments(issue);

            if (attachments != null) {
                for (Attachment iter : attachments) {
                    values.put(Long.toString(iter.getId()), iter);
                }

                for (Map.Entry<String, Attachment> entry : values.entrySet()) {
                    // selectedKey stays "" unless the field's value is, or (as this multi-value
                    // type stores it) holds, one of the id strings.
                    if (null != issueValue && (issueValue.equals(entry.getKey())
                            || issueValue instanceof Collection && ((Collection<?>) issueValue).contains(entry.getKey()))) {
                        selectedKey = entry.getKey();
                    }
                }
                // Exposes this object so templates can call the formatting helpers below.
                parameters.put("action", this);
                parameters.put("valuesMap", values);
                parameters.put("selectedKey", selectedKey);
            }
        }
        return parameters;
    }

    public String getAttachmentName(String asId) {
        // A non-numeric id throws NumberFormatException. An unknown id gives placeholder text
        // rather than null.
        Long id = Long.valueOf(asId);
        Attachment att = attachmentManager.getAttachment(id);
        String filename = null;
        if (att != null) {
            filename = att.getFilename();
        } else {
            filename = "(attachment not found: " + asId + ")";
        }
        return filename;
    }

    public String getFormattedLength(Attachment attachment) {
        // Bytes shown as KB with one decimal, using the default locale's grouping; for example
        // 1536 gives "1.5" and 2097152 gives "2,048.0".
        return String.format("%,.1f", (attachment.getFilesize() / 1024.0));
    }

    private List<Attachment> getAttachments(Issue issue) {
        // An issue that is not yet created has no stored attachments, so callers get an empty
        // list, never null.
        if (issue.isCreated()) {
             return attachmentManager.getAttachments(issue);
        }

        return new ArrayList<>();
    }

    /**
     * Returns a string representing the url for the avatar of the specified user
     * @return The url of the avatar of the specified user
     */
    public String getUserAvatarUrl(ApplicationUser avatarUser) {
        // The URL is resolved as seen by the logged-in user, not by avatarUser.
        return this.avatarService
                .getAvatarAbsoluteURL(this.jac.getLoggedInUser(), avatarUser, Avatar.Size.SMALL)
                .toASCIIString();
    }

    /**
     * Formats a Timestamp using the current instance's default locale
     * @param t The Timestamp object to format
     * @return A formatted date with time
     */
    public String formatDate(Timestamp t) {
        // A null timestamp gives null rather than an exception.
        String formatted = null;
        if (t != null) {
            formatted = DateFormat.getDateTimeInstance().format(t);
        }
        return formatted;
    }

    /**
     * Formats a Timestamp relative to the current date and time.
     * @param t The Timestamp object to format
     * @return The styled time
     */
    public String formatRelativeDate(Timestamp t) {
        // t must not be null, since there is no null check here.
        return STATUS_NOTIFICATION_HELPER.getStyledTime(t.getTime());
    }

    /**
     * Formats a Timestamp using the instance's "jira.date.picker.java.format" system property to
     * determine the format.
     *
     * @param t The Timestamp object to format
     * @return A formatted date based off of the "jira.date.picker.java.format" system property
     */
    public String formatSystemDate(Timestamp t) {
        // Read on every call, so a changed format setting applies without a restart. A new
        // SimpleDateFormat is built each time because instances are not thread-safe.
        String systemDateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.date.picker.java.format");
        SimpleDateFormat format = new SimpleDateFormat(systemDateFormat);
        return format.format(new Date(t.getTime()));
    }

    /**
     * Formats a Timestamp with the format EEE MMM d yyyy, HH:mm:ss aaa
     *
     * @param t The Timestamp object to format
     * @return A formatted date with the format EEE MMM d yyyy, HH:mm:ss aaa
     */
    public String formatSystemDateWithTimestamp(Timestamp t) {
        // New instance per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM d yyyy, HH:mm:ss aaa");
        return format.format(new Date(t.getTime()));
    }

    /**
     * Formats an attachment length into a String
     * @param length The length of an attachment to format
     * @return A formatted String of the passed in length
     */
    public String formatLength(Long length) {
        String formatted = null;
        if (length != null) {
            // Same KB formatting as getFormattedLength, but a null length gives null.
            formatted = String.format("%,.1f", (length / 1024.0));
        }
        return formatted;
    }

    /**
     * Gets the JIRA's base url
     * @return The JIRA instance's base url
     */
    public String getBaseUrl(){
        return ap.getBaseUrl(UrlMode.ABSOLUTE);
    }

    /**
     * Get the extension of the given filename
     * @param filename The filename to get the extension of
     * @return the extension, or the filename itself if it has none
     */
    public String getType(String filename) {
        String ret = filename;

        if (filename != null && filename.indexOf('.') != -1) {
            // Text after the last dot; for example "a.tar.gz" gives "gz", ".bashrc" gives "bashrc"
            // and "name." gives "".
            ret = filename.substring(filename.lastIndexOf('.') + 1).trim();
        }
        return ret;
    }

    /**
     * Implementation of abstract method
     */
    @Override
    public String getSingularObjectFromString(String value) {
        return value;
    }

    /**
     * Implementation of abstract method
     */
    @Override
    public String getStringFromSingularObject(String value) {
        return value;
    }

    /**
     * Implementation of abstract method
     */
    public Object getStringValueFromCustomFieldParams(CustomFieldParams params) {
        // Joins the selected values with "|"; for example ["10","12"] gives "10|12". A null or
        // empty selection gives "".
        String ret = "";
        Collection<String> selection = params.getValuesForNullKey();

        if (selection != null) {
            StringBuilder sb = new StringBuilder();
            Iterator<String> iterator = selection.iterator();

            while (iterator.hasNext()) {
                String aCf = iterator.next();
                sb.append(aCf);

                if (iterator.hasNext()) {
                    sb.append("|");
                }
            }

            if (sb.length() > 0) {
                ret = sb.toString();
            }
        }

        return ret;
    }

    /**
     * Implementation of abstract method
     */
    @Override
    public Collection<String> getValueFromCustomFieldParams(CustomFieldParams params) {
        return params.getValuesForNullKey();
    }

    /**
     * Implementation of abstract method
     */
    public void validateFromParams(CustomFieldParams params,
            ErrorCollection errorCollection, FieldConfig fieldConfig) {
    }

    /**
     * Implementation of abstract method
     */
    @Override
    protected String convertDbValueToType(Object dbValue) {
        // dbValue must not be null.
        return dbValue.toString();
    }

    /**
     * Implementation of abstract method
     */
    @Override
    protected Object convertTypeToDbValue(String value) {
        return value;
    }

    /**
     * Implementation of abstract method
     */
    protected PersistenceFieldType getDatabaseType() {
        return PersistenceFieldType.TYPE_UNLIMITED_TEXT;
    }

    /**
     * Implementation of abstract method
     */
    protected Comparator<String> getTypeComparator() {
        // Nulls sort first. Otherwise the order is plain string order, so "100" sorts before "99".
        return (o1, o2) -> {
            if (o1 == null && o2 == null) {
                return 0;
            }
            if (o1 == null) {
                return -1;
            }
            if (o2 == null) {
                return 1;
            }

            return o1.compareTo(o2);
        };
    }

}
