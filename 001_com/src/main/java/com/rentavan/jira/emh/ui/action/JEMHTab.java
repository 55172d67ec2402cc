package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.export.beans.JEMHUserBean;
import com.rentavan.jira.emh.engine.support.EMHProjectAuthUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The <code>JEMHTab</code> provides the base for tab presentation logic in JEMH. It
 * abstracts the common functionality required by the menu presentation.
 * <p>
 * Being primarily responsible for determining the '<code>active</code>' indicator
 * on the 'selected' Tab, an abstract method is defined for this purpose. The
 * implementing tab is therefore required override and determine each tab which
 * should be selected.
 */
public abstract class JEMHTab
    extends JEMHTabActionSupport
{
    private static final Logger      LOG = Logger.getLogger(JEMHTab.class);

    private final transient CustomFieldManager     fCustomFieldManager;
    private final transient ProjectService         fProjectService;
    private final transient JiraStaticAccessor fAccessor;
    private final transient UserManager fUserManager;

    public JEMHTab(final JiraStaticAccessor accessor,
                   final JEMHDataService dataService,
                   final IJEMHActiveObjectService aos,
                   final JiraDataAccessor jiraDataAccessor,
                   final PluginLicenseManager plm,
                   final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
                   final IJEMHVelocityManager velocityManager)
    {
        super(accessor, dataService, aos, jiraDataAccessor, plm, resourceBundleMessageSourceExtension, velocityManager);

        // The order matters: getAccessor() only works after the super constructor has run, and
        // fUserManager reads from fAccessor, so fAccessor must be set first.
        fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
        fProjectService = ComponentAccessor.getOSGiComponentInstanceOfType(ProjectService.class);
        fAccessor = getAccessor();
        fUserManager = fAccessor.getUserManager();
    }

    /**
     * Returns true when support is not enabled and a redirect to the licensing page was requested.
     * Callers must then skip their normal result. If the redirect itself throws, the error is only
     * logged and true is still returned.
     */
    protected final boolean testForRedirect()
    {
        boolean enabled = isSupportEnabled();
        try {
            if (!enabled) {
                getRedirect("/secure/admin/jemh/JEMHLicensing.jspa");
            }
        }
        catch (Exception e) {
            LOG.error("can't redirect!", e);
        }
        return !enabled; // true == redirect
    }

    /**
     * This method returns '<code>true</code>' if the given project is
     * archived.
     *
     * @param project Project to be tested.
     * @return boolean result of archived check.
     */
    public boolean isProjectArchived(final Project project)
    {
        boolean archived = false;

        if (project != null) {
            archived = EMHProjectAuthUtils.isArchivedProject(project);
        }

        return archived;
    } // End of isProjectArchived

    /**
     * This method returns '<code>true</code>' if the given project key matches
     * that of the project key in the filter project values array or, if the
     * filterByProjectVal array is NULL AND the project key is the SYSTEM value
     * (_SYSTEM_).
     *
     * @param filterByProjectVal project keys for selected value(s) - typically
     *                           from user configured profile.
     * @param projectKey project key from which determine if it is selected present.
     *
     * @return boolean evaluation of whether the passed in project key was
     * selected in the form.
     */
    public boolean isProjectSelected(final String[] filterByProjectVal,
                                     final String   projectKey)
    {
        boolean ret = false;

        // Project keys are matched ignoring case. An empty filter array selects nothing, and a
        // null projectKey with a non-null filter is never selected.
        if ( (filterByProjectVal != null) &&
             (projectKey != null) ) {
            for (int i = 0; i < filterByProjectVal.length; i++) {
                if ( projectKey.equalsIgnoreCase(filterByProjectVal[i]) ) {
                    ret = true;
                    break;
                }
            }
        }
        else if ( (filterByProjectVal == null) &&
                  ("_SYSTEM_".equals(projectKey)) ) {
            ret = true;
        }

        return ret;
    } // End of isProjectSelected

    public List<CustomField> getCustomFields()
    {
        return fCustomFieldManager.getCustomFieldObjects();
    } // End of getCustomFields


    /**
     * Return a list of all MultiUser custom fields present in the system.
     *
     * @return List of CustomField instances which are of MultiUser type.
     */

    public List<CustomField> getMultiUserCustomFields()
    {

        List<CustomField> multiUserFields = new ArrayList<CustomField>();

        // Every call reads all custom fields again and returns a new list that the caller may
        // change.
        List<CustomField> all = fCustomFieldManager.getCustomFieldObjects();
        CustomField       aCustomField;
        CustomFieldType   cfType;

        for (Iterator<CustomField> iterator = all.iterator(); iterator.hasNext(); ) {
            aCustomField = iterator.next();
            cfType = aCustomField.getCustomFieldType();

            if ( cfType instanceof MultiUserCFType ) {
                multiUserFields.add(aCustomField);
            }
        } // End of for (...)



        return multiUserFields;

    } // End of getMultiUserCustomFields

    /**
     * Return a list of all User custom fields present in the system.
     *
     * @return List of CustomField instances which are of MultiUser/User type.
     */

    public List<CustomField> getUserCustomFields()
    {

        List<CustomField> userFields = new ArrayList<CustomField>();

        List<CustomField> all = fCustomFieldManager.getCustomFieldObjects();
        CustomField       aCustomField;
        CustomFieldType   cfType;

        for (Iterator<CustomField> iterator = all.iterator(); iterator.hasNext(); ) {
            aCustomField = iterator.next();
            cfType = aCustomField.getCustomFieldType();

            // Multi-user fields are included too, so this list always contains everything that
            // getMultiUserCustomFields returns.
            if ( (cfType instanceof UserCFType) ||
                 (cfType instanceof MultiUserCFType) ) {
                userFields.add(aCustomField);
            }
        } // End of for (...)



        return userFields;

    } // End of getUserCustomFields

    /**
     * Return a list of all Text custom fields present in the system.
     *
     * @return List of CustomField instances which are of TextArea/RenderableText type.
     */

    public List<CustomField> getTextCustomFields()
    {
        List<CustomField> textfields = new ArrayList<CustomField>();

        List<CustomField> all = fCustomFieldManager.getCustomFieldObjects();
        CustomField       aCustomField;
        CustomFieldType   cfType;

        for (Iterator<CustomField> iterator = all.iterator(); iterator.hasNext(); ) {
            aCustomField = iterator.next();
            cfType = aCustomField.getCustomFieldType();

            // Only these two text types are collected; other text-like field types are left out.
            if ( (cfType instanceof TextAreaCFType) ||
                 (cfType instanceof RenderableTextCFType) ) {
                textfields.add(aCustomField);
            }
        } // End of for (...)

        return textfields;
    } // End of getTextCustomFields

    /**
     * Return a list of all Group custom fields present in the system.
     *
     * @return List of CustomField instances which are of Group type.
     */

    public List<CustomField> getGroupCustomFields()
    {
        List<CustomField> textfields = new ArrayList<CustomField>();

        List<CustomField> all = fCustomFieldManager.getCustomFieldObjects();
        CustomField       aCustomField;
        CustomFieldType   cfType;

        for (Iterator<CustomField> iterator = all.iterator(); iterator.hasNext(); ) {
            aCustomField = iterator.next();
            cfType = aCustomField.getCustomFieldType();

            // Only MultiGroupCFType matches, even though the list variable is named textfields.
            if ( (cfType instanceof MultiGroupCFType) ) {
                textfields.add(aCustomField);
            }
        } // End of for (...)

        return textfields;
    } // End of getGroupCustomFields

    public CustomField getCustomField(final long id)
    {
        return fCustomFieldManager.getCustomFieldObject(id);
    } // End of getCustomField

    public boolean projectExists(final long projectId)
    {
        boolean exists = false;
        // A project counts as existing whenever the lookup result is non-null.
        exists = fProjectService.getProjectById(projectId) != null;
        return exists;
    }

    public boolean isCustomFieldPresent(final String name)
    {
        // The value is tried as a field name first, then as a field id.
        CustomField field = fCustomFieldManager.getCustomFieldObjectByName(name);

        if ( field == null ) {
            // The passed in value *may* be in this ID format:  customfield_xyz
            field = fCustomFieldManager.getCustomFieldObject(name);
        }

        return field != null;
    } // End of isCustomFieldPresent

    /**
     * Returns null for a null id. An id with no matching field is returned unchanged, so the page
     * still shows something.
     */
    public String getCustomFieldName(final String id)
    {
        String ret = null;

        if ( id != null ) {
            final CustomField cf = fCustomFieldManager.getCustomFieldObject(id);
            if ( cf != null ) {
                ret = cf.getName();
            }
            else {
                ret = id;
            }
        }

        return ret;
    } // End of getCustomFieldName

    /**
     * Returns null when no user exists for the key.
     */
    public String getNameFromKey(final String userKey)
    {
        String ret = null;

        ApplicationUser user = fUserManager.getUserByKey(userKey);

        if ( user != null ) {
            ret = user.getName();
        }

        return ret ;

    } // End of getNameFromKey

    /**
     * Returns null for a null set and "" for an empty one. Null entries are skipped, and names
     * follow the set's iteration order, for example {user1, user2} gives "user1,user2".
     */
    public String createCsvUsernames(final Set<JEMHUserBean> users) {
        String ret = null;
        if (users != null) {
            final StringBuilder sb = new StringBuilder();
            for (Iterator<JEMHUserBean> iterator = users.iterator(); iterator.hasNext(); ) {
                final JEMHUserBean aUserBean = iterator.next();
                if (aUserBean != null) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(aUserBean.getName());
                }
            }
            ret = sb.toString();
        }
        return ret;
    }

    public String getSectionTitle(final String section)
    {
        // The section is appended to a fixed key prefix, so section "mail" looks up
        // "jemh.configuration.edit.form.section.mail".
        return getText("jemh.configuration.edit.form.section." + section);
    }

} // End of  JEMHTab
