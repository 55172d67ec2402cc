package com.rentavan.jira.emh.ui.action;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHImportExportHelper;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.ImportExportHelper;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHDirectiveSetLinkEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIDirectiveSetBean;
import com.rentavan.jira.emh.ui.ao.bean.UITemplateSetBean;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHDirectiveSet extends JEMHTab {

    /** Log4j Logger for the class. */
    private static final Logger LOG = Logger.getLogger(JEMHDirectiveSet.class);

    /** active objects service. */
    private final transient IJEMHActiveObjectService fAos;

    /** jira auth context. */
    private final transient JiraAuthenticationContext fJac;

    /** import/export helper service. */
    private final transient IJEMHImportExportHelper fImpExpHelper;

    /** directive set id. */
    private String fDirectiveSetId = null;

    /** editing the directive set. */
    private boolean fEdit;

    /** directive set content. */
    private String fContent;

    /** directive set status. */
    private String fStatus;

    private String fName;

    private String fDescription;

    // 0 means no response template set. It stays 0 unless setResponseTemplateSet receives a
    // non-blank value.
    private int fResponseTemplateSetId = 0;

    private String fToAddress = null;

    private static final String EXPORT_ERROR = "exportError";

    // Every mutating action, and a failed export, sends the browser back to this page.
    private static final String DIRECTIVE_SET_REDIRECT = "/secure/admin/jemh/JEMHEventListener.jspa";

    /** import the directive set. */
    private boolean fIsImportAction;

    /**
     * Directive set constructor.
     *
     * @param accessor static access class
     * @param dataService data accessor service
     * @param aos JEMH active objects service
     * @param jiraDataAccessor JIRA component accessor
     * @param pluginLicenseManager license manager for JEMH if ext is present, nullable
     */
    public JEMHDirectiveSet(final JiraStaticAccessor accessor, final JEMHDataService dataService,
            final IJEMHActiveObjectService aos, final JiraDataAccessor jiraDataAccessor,
            @ComponentImport final PluginLicenseManager pluginLicenseManager,
            final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
            final IJEMHVelocityManager velocityManager) {
        super(accessor, dataService, aos, jiraDataAccessor, pluginLicenseManager,
                resourceBundleMessageSourceExtension, velocityManager);
        fAos = aos;
        fJac = accessor.getJiraAuthenticationContext();
        // The helper is built per action instance from the same collaborators passed to the tab.
        fImpExpHelper = new ImportExportHelper(aos, dataService, jiraDataAccessor, pluginLicenseManager,
                velocityManager);
    }

    /**
     * Is the current action an import.
     *
     * @return true if importing directive sets
     */
    public boolean isImportAction() {
        return fIsImportAction;
    }

    /**
     * Delete the selected directive set.
     *
     * @return null, a redirect is issued
     */
    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doDeleteDirectiveSet() throws Exception {

        // When a redirect is already pending, nothing is deleted and no further redirect is
        // issued. Null is returned either way because the response is the redirect.
        if (!testForRedirect()) {

            if (fDirectiveSetId != null) {
                // A non-numeric id throws NumberFormatException; an unknown id deletes nothing.
                final JEMHDirectiveSetEntity ds = fAos.getDirectiveSet(Integer.valueOf(fDirectiveSetId));
                if (ds != null) {
                    fAos.delete(ds);
                }
            }

            getRedirect(DIRECTIVE_SET_REDIRECT);
        }

        return null;
    }

    /**
     * Set the directive set ID.
     *
     * @param val the id
     */
    public void setDirectiveSetId(String val) {
        // The actions below treat a null id as "no directive set selected".
        fDirectiveSetId = getNulled(val);
    }

    /**
     * Copy the selected directive set.
     *
     * @return null, a redirect is issued
     */
    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doCopyDirectiveSet() throws Exception {
        if (!testForRedirect()) {

            final JEMHDirectiveSetEntity orig = getDirectiveSetEntity();
            if (orig != null) {
                final JEMHDirectiveSetEntity ds;
                ds = fAos.createDirectiveSet("Copy of " + orig.getName(), "Copy of " + orig.getDescription(),
                        orig.getDirectives(), orig.getToAddress());

                // The template set and status are copied from the original. The creation time and
                // creator are the current request and user, not the original's. Links are not
                // copied.
                ds.setTemplateSetId(orig.getTemplateSetId());
                ds.setCreated(new Timestamp(System.currentTimeMillis()));
                ds.setCreatedBy(fJac.getLoggedInUser().getKey());
                ds.setStatus(orig.getStatus());
                ds.save();
            }

            getRedirect(DIRECTIVE_SET_REDIRECT);
        }

        return null;
    }

    /**
     * Do the directive set have links.
     *
     * @param ds the directive set to test
     * @return true if they do
     */
    public boolean hasLinks(UIDirectiveSetBean ds) {
        return (ds.getLinks().size() > 0);
    }

    /**
     * Clear all links for this directive set.
     *
     * @return null, a redirect is issued
     */
    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doClearDirectiveSetLinks() throws Exception {

        if (!testForRedirect()) {

            final JEMHDirectiveSetEntity ds = getDirectiveSetEntity();
            if (ds != null) {

                // Only the link entities are deleted; the directive set itself remains.
                final JEMHDirectiveSetLinkEntity[] links = ds.getLinks();

                for (int i = 0; i < links.length; i++) {
                    fAos.delete(links[i]);
                }
            }

            getRedirect(DIRECTIVE_SET_REDIRECT);
        }

        return null;
    }

    /**
     * Create or update the directive set.
     *
     * @return null on redirect, "success" to redisplay the edit page
     */
    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.POST })
    public String doUpdate() throws Exception {

        String ret = null;

        if (!testForRedirect()) {

            // On a validation failure, the edit page is shown again with errors ("success", no
            // redirect) and nothing is saved.
            if (validateUpdate()) {
                JEMHDirectiveSetEntity ds = getDirectiveSetEntity();

                if (ds == null) {
                    // No id, or an id that matches nothing, creates a new directive set instead of
                    // updating.
                    ds = fAos.createDirectiveSet(fName, fDescription, fContent, fToAddress);

                    ds.setCreated(new Timestamp(System.currentTimeMillis()));
                    ds.setCreatedBy(fJac.getLoggedInUser().getKey());

                } else {
                    // directive updates
                    ds.setName(fName);
                    ds.setDescription(fDescription);
                    ds.setToAddress(fToAddress);
                    ds.setDirectives(fContent);
                    ds.setUpdated(new Timestamp(System.currentTimeMillis()));
                    ds.setUpdatedBy(fJac.getLoggedInUser().getKey());
                }

                // end result
                ds.setTemplateSetId(fResponseTemplateSetId);
                ds.setStatus(fStatus);

                ds.save();

                getRedirect(DIRECTIVE_SET_REDIRECT);

            } else {
                fEdit = true;
                ret = "success";
            }

        }

        return ret;
    }

    /**
     * Validate input.
     *
     * @return true if valid
     */
    private boolean validateUpdate() {

        boolean isValid = true;

        // The name is the only required field.
        if (getNulled(fName) == null) {

            addError("name", "Name is a required field", ErrorCollection.Reason.VALIDATION_FAILED);
            isValid = false;
        }

        return isValid;
    }

    /**
     * Set the directive set content.
     *
     * @param content the content
     */
    public void setContent(String content) {
        fContent = getNulled(content);
    }

    /**
     * Get the directive set, null if not known (probably a create).
     *
     * @return the directive set
     */
    public UIDirectiveSetBean getDirectiveSet() {

        UIDirectiveSetBean ds = null;
        if (fDirectiveSetId != null) {
            // Whatever getDirectiveSet returns for the id is wrapped, including null for an
            // unknown id.
            ds = new UIDirectiveSetBean(fAos.getDirectiveSet(Integer.valueOf(fDirectiveSetId)));
        }
        return ds;
    }

    /**
     * Get the directive set, null if not known (probably a create).
     *
     * @return the directive set
     */
    private JEMHDirectiveSetEntity getDirectiveSetEntity() {

        JEMHDirectiveSetEntity ds = null;
        if (fDirectiveSetId != null) {
            ds = fAos.getDirectiveSet(Integer.valueOf(fDirectiveSetId));
        }
        return ds;
    }

    /**
     * Edit the selected directive set.
     *
     * @return result, results in display of the edit page
     */
    @SupportedMethods({ RequestMethod.GET })
    public String doEditDirectiveSet() throws Exception {

        String ret = null;

        // With a pending redirect, null is returned and the edit page is not shown.
        if (testForRedirect()) {

        } else {
            fEdit = true;
            ret = "success";
        }

        return ret;
    }

    public boolean isEdit() {
        return fEdit;
    }

    /**
     * Get extra class details, indicating the current tab.
     *
     * @param tabName the name of this tab
     * @return always null, no class is applied
     */
    @Override
    public String getTabClassAddition(String tabName) {
        return null;
    }

    /**
     * Set the status to be saved against the directive set.
     *
     * @param value status text
     */
    public void setStatus(String value) {

        IJEMHDataTypes.DIRECTIVE_SET_STATUS dirStatus = null;

        String statStr = getNulled(value);
        if (statStr != null) {
            try {
                // valueOf is case-sensitive, so the value must exactly match an enum constant
                // name. Anything else falls back to disabled instead of failing.
                dirStatus = IJEMHDataTypes.DIRECTIVE_SET_STATUS.valueOf(statStr);
            } catch (Exception e) {
                dirStatus = IJEMHDataTypes.DIRECTIVE_SET_STATUS.disabled;
            }
        } else {
            // A blank or missing status is saved as disabled.
            dirStatus = IJEMHDataTypes.DIRECTIVE_SET_STATUS.disabled;
        }
        fStatus = dirStatus.name();
    }

    /**
     * Get the available directive set statuses.
     *
     * @return the statuses
     */
    public IJEMHDataTypes.DIRECTIVE_SET_STATUS[] getStatuses() {
        return IJEMHDataTypes.DIRECTIVE_SET_STATUS.values();
    }

    /**
     * Create a new directive set, based on default content.
     *
     * @return result, results in display of the create page (JSPA)
     */
    @SupportedMethods({ RequestMethod.GET })
    public String doCreateDirectiveSet() throws Exception {

        String ret = null;

        if (testForRedirect()) {

        } else {
            // Clearing the id makes the following doUpdate create a new set rather than update
            // one.
            fDirectiveSetId = null;
            fEdit = true;
            ret = "success";
        }

        return ret;
    }

    /**
     * Set the name of the directive set.
     *
     * @param name the name
     */
    public void setName(String name) {
        fName = getNulled(name);
    }

    /**
     * Set the optional description of the directive set.
     *
     * @param desc the description
     */
    public void setDescription(String desc) {
        fDescription = getNulled(desc);
    }

    /**
     * Set the response template set for the directive set.
     *
     * @param tsId the template set ID
     */
    public void setResponseTemplateSet(String tsId) {
        String str = getNulled(tsId);
        if (str != null) {
            // A non-numeric value throws NumberFormatException. A blank value leaves the previous
            // id, which is 0 by default.
            fResponseTemplateSetId = Integer.valueOf(str);
        }
    }

    /**
     * Set the to address to which directive response email are sent.
     *
     * @param address the address
     */
    public void setToAddress(String address) {
        fToAddress = getNulled(address);
    }

    /**
     * Get the starting point for directive sets.
     *
     * @return the default directive set content
     */
    public String getDefaultContent() {
        // The trailing blank lines give the editor room to add directives.
        return "@labels=example1,example2\n" + "@priority=highest\n" + "@workflow=Start Progress\n" + "\n" + "\n"
                + "\n" + "\n" + "\n" + "\n";
    }

    /**
     * For existing directive sets, add a few lines to the end.
     *
     * @param content the content to expand
     * @return the content, with additional lines
     */
    public String getExpandedContent(String content) {
        // Appends six newlines so the edit area has free lines below the existing content.
        return content + "\n" + "\n" + "\n" + "\n" + "\n" + "\n";
    }

    /**
     * Get the list of template sets, to be used as directive response sets.
     *
     * @return the template sets array
     */
    public UITemplateSetBean[] getTemplateSets() {

        // do not want transport specific sets
        String transportType = null;

        // no issue event applies
        int issueEvent = 0;

        // response templates
        List<JEMHTemplateSetEntity> templateSetEntities = Arrays.asList(fAos.getTemplateSets(transportType,
                TemplateSetBean.TemplateSetType.directiveSetResponse, issueEvent));

        List<UITemplateSetBean> tsBeans = new ArrayList<UITemplateSetBean>();

        templateSetEntities.forEach((templateSetEntity) -> {
            tsBeans.add(new UITemplateSetBean(templateSetEntity));
        });

        // Passing an array of exactly the list size lets toArray fill and return that same array.
        UITemplateSetBean[] tsBeanArray = new UITemplateSetBean[tsBeans.size()];

        return tsBeans.toArray(tsBeanArray);
    }

    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doImportDirectiveSet() {

        if (testForRedirect()) {
            return null;
        }
        // Import mode is switched on only when support is enabled. Otherwise the page renders
        // without it.
        if (isSupportEnabled()) {
            fIsImportAction = true;
        }

        return "success";

    }

    @RequiresXsrfCheck
    @SupportedMethods({ RequestMethod.GET })
    public String doExportAllDirectiveSet() throws IOException {
        // Unlike the other actions, export does not check testForRedirect first. A null file means
        // the export produced nothing.
        File directiveSetFile = fImpExpHelper.directiveSetExport();
        if (directiveSetFile != null) {
            streamDirectiveSetExportZip(directiveSetFile);
        } else {
            LOG.error("Failed to export DirectiveSet(s), no File found.");
            addError(EXPORT_ERROR,
                    "A problem occurred during DirectiveSets XML export , please check the logs and raise an issue");
            getRedirect(DIRECTIVE_SET_REDIRECT);
        }
        return null;
    }

    private void streamDirectiveSetExportZip(File directiveSetZipFile) throws IOException {
        HttpServletResponse response = getResponse();

        if (directiveSetZipFile != null) {
            String filename = directiveSetZipFile.getName();
            response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
            response.setContentType("application/octet-stream");
            // Math.toIntExact throws ArithmeticException for files over Integer.MAX_VALUE bytes,
            // before any body is written.
            response.setContentLength(Math.toIntExact(directiveSetZipFile.length()));
            response.setStatus(200);

            try (OutputStream os = response.getOutputStream())//
            {
                Files.copy(directiveSetZipFile.toPath(), os);
                os.flush();
            } catch (IOException e) {
                LOG.error("Can't export DirectiveSets due to IOException: " + e.getLocalizedMessage(), e);
                addError(EXPORT_ERROR, "A problem occurred during DirectiveSets XML export (" + e.getLocalizedMessage()
                        + ") , please check the logs and raise an issue");
                getRedirect(DIRECTIVE_SET_REDIRECT);
            } finally {
                // The export file is deleted whether or not streaming succeeded, so every export
                // writes a fresh file.
                if (Files.exists(directiveSetZipFile.toPath()))
                    Files.delete(directiveSetZipFile.toPath());
            }
        }
    }

}
