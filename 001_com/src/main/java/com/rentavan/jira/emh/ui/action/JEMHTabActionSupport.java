/*
 * Shared base for the admin tab actions: it holds per-request form state (edit type, view type,
 * form section) and offers formatting, lookup and splitting helpers that subclasses and view
 * templates call. setupConfigSection copies the "section" request parameter into the form section,
 * so it has to run during a request before getJemhFormSection is read.
 * getAllProjectsThatCanBePMAssigned uses the profile store kept in fAos to drop projects that a
 * profile's configuration already maps more than once. decryptUIValue sends every value through
 * the single SecurityUtils built from the data service in the constructor.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.project.Project;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;
import com.rentavan.jira.emh.service.security.SecurityUtils;
import com.rentavan.jira.emh.service.velocity.JEMHStatusNotificationHelper;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * This base action class provides support for an individual Action of the
 * JIRA Email Message Handler. Most of the Actions will extend from this
 * class so that common settings will be readily available for them.
 */
@WebSudoRequired
public abstract class JEMHTabActionSupport
    extends JEMHActionSupport
    implements ITabProvider
{
    private static final long serialVersionUID = -1975296847642888867L;

    private static final Logger                    LOG = Logger.getLogger(JEMHTabActionSupport.class);
    public static final String UTF8 = "UTF-8";
    /**
     * CSS class that subclasses return from getTabClassAddition for the selected tab;
     * JEMHTestCases returns it for "testcases".
     */
    public static final String ACTIVE_TAB_STYLE = "aui-nav-selected";

    /**
     * One helper shared by every instance; getStyledTimeImpl hands all time styling to it.
     */
    private static final JEMHStatusNotificationHelper  STATUS_NOTIFICATION_HELPER = new JEMHStatusNotificationHelper();

    /**
     * Form state filled in through the setters below or by setupConfigSection; each stays null
     * until something sets it.
     */
    private String fCustomEditType = null;
    private String fJemhFormSection = null;
    private String fCustomViewType = null;
    /**
     * Profile store queried by getAllProjectsThatCanBePMAssigned.
     */
    private final IJEMHActiveObjectService fAos;
    /**
     * Built once per action from the data service and reused on every decryptUIValue call.
     */
    private final transient SecurityUtils fSecurityUtils;

    /**
     * The <code>JEMHTabActionSupport</code> takes a JEMH Data Access layer which
     * is used to perform EMH specific tasks.
     *
     * @param accessor    access for JEMH specific needs.
     * @param dataService access to JEMH Engine processing data.
     */
    public JEMHTabActionSupport(final JiraStaticAccessor accessor,
                                final JEMHDataService dataService,
                                final IJEMHActiveObjectService aos,
                                final JiraDataAccessor jiraDataAccessor,
                                final PluginLicenseManager plm,
                                final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
                                final IJEMHVelocityManager velocityManager) {
        // The parent takes the active-object service first and the accessor second, the reverse of
        // this constructor's own parameter order.
        super(aos, accessor, dataService, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);
        fAos = aos;
        fSecurityUtils = new SecurityUtils(dataService);
    }

    public String getCustomEditType()
    {
        return fCustomEditType;
    } // End of getCustomEditType

    public void setCustomEditType(final String editType)
    {
        fCustomEditType = editType;
    } // End of setCustomEditType

    public void setCustomViewType(final String type)
    {
        fCustomViewType = type;
    } // End of setCustomViewType

    public String getCustomViewType()
    {
        return fCustomViewType;
    } // End of getCustomViewType

    public void setJemhFormSection(final String section)
    {
        fJemhFormSection = section;
    } // End of setJemhFormSection

    public String getJemhFormSection()
    {
        return fJemhFormSection;
    } // End of getJemhFormSection

    protected void setupConfigSection()
    {
        final HttpServletRequest req = getRequest();
        final String configSection = req.getParameter("section");
        // The section is only overwritten when the parameter is present, so a section set earlier
        // survives a request that lacks it.
        if ( configSection != null ) {
            setJemhFormSection(configSection);
        }
    } // End of setupConfigSection


    /**
     * Tidy up the string by using a 'trim' and if it is empty, null it.
     *
     * @param value String value to be trimmed and/or
     * @return String nulled value.
     */
    protected String getNulled(final String value)
    {
        // Examples: "  abc " gives "abc", "   " gives null, and null stays null.
        String ret = value;
        String trimmed;

        if ( value != null ) {
            trimmed = value.trim();

            if ( trimmed.length() == 0 ) {
                ret = null;
            }
            else {
                ret= trimmed;
            }
        }
        return ret;
    } // End of getNulled

    protected Message getMessage(final byte[] data)
        throws MessagingException
    {
        // The bytes are wrapped in an in-memory stream for MailMessageLoader, so data must not be
        // null, because ByteArrayInputStream dereferences its array.
        return MailMessageLoader.loadMessage(new ByteArrayInputStream(data));
    } // End of getMessage


    public String getReadable(final long size)
    {
        // Zero and negative sizes return "0" with no unit.
        String ret = "0";

        if ( size > 0 ) {
            String[] units = new String[] { "bytes" ,"Kb", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
            // digitGroups is the whole number of 1024 steps in size. For 1536,
            // log10(1536)/log10(1024) is about 1.06, so the value is 1, 1536/1024 = 1.5, and the
            // result is "1.5 Kb". For 1023 the value is 0, giving "1,023 bytes".
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            try {
                ret = new DecimalFormat("#,##0.#")
                                    .format(size / Math.pow(1024, digitGroups) )
                                    + " " +
                                    units[digitGroups];
            }
            catch(ArrayIndexOutOfBoundsException ex) {
                LOG.error("Exception occurred during size calculation", ex);
                // If digitGroups indexes past the units array, the size falls back to a plain byte
                // count.
                ret = Long.toString(size) + " bytes";
            }
        }

        return ret;
    } // End of getReadable

    public Resolution getResolution(final String id)
    {
        return ComponentAccessor.getComponentOfType(ResolutionManager.class).getResolution(id);
    } // End of getResolution

    public String[] splitCSV(final String csv)
    {
        String[] data = null;

        if ( csv != null ) {
            // String.split keeps empty inner entries but drops trailing ones. " a, b ,,c" gives
            // ["a","b","","c"] and "a,," gives ["a"]. Input made only of commas yields no
            // elements, which the check below turns into null. An empty string yields one empty
            // element, not null.
            data = csv.split(",");
            for (int i = 0; i < data.length; i++) {
                data[i] = data[i].trim();
            }
        }

        if ( (data != null) && (data.length == 0) ) {
            data = null;
        }

        return data;
    } // End of splitCSV

    /**
     * This method is now deprecated in favour of the similar functionality in
     * the <code>splitCSV</code> method.
     *
     * @deprecated Use <code>splitCSV</code> in place of <code>split</code>.
     */
    @Deprecated
    public List<String> split(final String csv)
    {
        // Unlike splitCSV, this always returns a list, and the list is empty for null input.
        List<String> data = new ArrayList<String>();

        if ( csv != null ) {
            final String[] strData = csv.split(",");
            for (int i = 0; i < strData.length; i++) {
                data.add(strData[i].trim());
            }
        }

        return data;
    } // End of split

    public String[] splitNewlines(final String text)
    {
        String[] data = null;

        if ( text != null ) {
            // Lines are not trimmed, so text with CRLF endings keeps a trailing "\r" on each line.
            // As with splitCSV, text made only of newlines gives zero elements and becomes null.
            data = text.split("\n");
        }

        if ( (data != null) && (data.length == 0) ) {
            data = null;
        }

        return data;
    } // End of splitNewlines

    public String getStyledTime(final Timestamp t)
    {
        String styled = null;
        if ( t != null ) {
            styled = getStyledTimeImpl(t.getTime());
        }
        else {
            // A missing timestamp is shown as the literal text "NULL", not left blank.
            styled = "NULL";
        }
        return styled;
    } // End of getStyledTime

    public String getStyledTimeImpl(final long givenTime)
    {
        return STATUS_NOTIFICATION_HELPER.getStyledTime(givenTime);
    } // End of getStyledTimeImpl

    public String getSystemFormatDateTime(final long givenTime)
    {
        // The pattern comes from the Jira date-time picker property. A new SimpleDateFormat is
        // built on every call and formats in the JVM default time zone.
        String format =
            ComponentAccessor.getApplicationProperties().
                    getDefaultBackedText("jira.date.time.picker.java.format");
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(givenTime));
    } // End of getSystemFormatDateTime

    public List<Project> getAllProjects()
    {
        return ComponentAccessor.getProjectManager().getProjectObjects();
    }

    public List<Project> getAllProjectsThatCanBePMAssigned(final int profileId)
    {
        // Unfiltered projects are returned whenever there is no profile with this id or the
        // profile has no configuration. Only a configured profile triggers filtering through
        // validateProjectCanBeAssigned.
        List<Project> allProjects = ComponentAccessor.getProjectManager().getProjectObjects();
        List<Project> finalProjects = new ArrayList<Project>();
        JEMHProfileEntity profile = fAos.getProfileById(profileId);
        if (profile != null) {
            JEMHConfigEntity profileConfig = profile.getConfiguration();
            if (profileConfig != null) {
                for (Project project : allProjects) {
                    if (validateProjectCanBeAssigned(project.getKey(), profileConfig)) {
                        finalProjects.add(project);
                    }
                }
            }
            else {
                finalProjects = allProjects;
            }
        }
        else {
            finalProjects = allProjects;
        }

        return finalProjects;
    }

    /**
     * Reports false once a second mapping with the same project key, compared case-insensitively,
     * is found. With mappings [ABC, abc] and key "ABC", the first match raises the counter to 1
     * and the second sees 1 and stops. A null mappings array, or zero or one match, gives true.
     */
    private boolean validateProjectCanBeAssigned(final String projectKey, final JEMHConfigEntity configEntity) {
        boolean isValidCreate = true;

        JEMHProjectMappingEntity[] projectMappingEntities = configEntity.getProjectMappings();
        if (projectMappingEntities != null) {
            int existingMappingsForChosenProject = 0;
            for (JEMHProjectMappingEntity projectMappingEntity : projectMappingEntities) {
                if (projectMappingEntity.getProjectKey() != null && projectMappingEntity.getProjectKey().equalsIgnoreCase(projectKey)) {
                    if (existingMappingsForChosenProject >= 1) {
                        isValidCreate = false;
                        break;
                    } else {
                        existingMappingsForChosenProject++;
                    }
                }
            }
        }

        return isValidCreate;
    }

    public Project getProjectByKey(final String projectKey)
    {
    	// Lookup uses the project's current key, not earlier keys it may have had.
    	return  ComponentAccessor.getProjectManager().
    								getProjectByCurrentKey(projectKey);
    }

    public String mimeTranslate(final String subject)
    {
        // Null passes straight through, and any other subject is filtered by CharTypeFilter.
        if ( subject != null ) {
            return CharTypeFilter.filterText(subject);
        }
        return subject;
    } // End of mimeTranslate

    public long getMaxAttachmentSize()
    {
        // Long.parseLong throws NumberFormatException if the property text is not a whole number.
        return Long.parseLong(ComponentAccessor.getApplicationProperties().
                getDefaultBackedText("webwork.multipart.maxSize"));
    } // End of getMaxAttachmentSize

    public String decryptUIValue(final String toDecrypt)
    {
        String decryptedString = null;

        // Null or empty input returns null without calling decrypt. Decryption failures are logged
        // and also return null, so a caller cannot tell a failure from empty input by the result.
        if ( (toDecrypt != null) && !toDecrypt.isEmpty() ) {
             final SecurityUtils su = fSecurityUtils;
             try {
                 decryptedString = su.decryptString(toDecrypt);
             }
             catch (IOException ioe) {
                 final String msg = "Failed to decrypt UI value due to IOException. A likely cause is that that user credentials failed to be decrypted due to a lack of, or outdated Encryption SLT. Please review permissions on the JAVA_HOME/data/jemh directory. See: " + ioe.getLocalizedMessage();
                 LOG.error(msg, ioe);
             }
             catch (JEMHEncryptionException jee) {
                 final String msg = "Failed to decrypt UI value due to Encryption Exception. See: " + jee.getLocalizedMessage();
                 LOG.error(msg, jee);
             }
        }

        return decryptedString;
    } // End of decryptUIValue
} // End of JEMHTabActionSupport
