/*
 * Backs a project tab that lists, uploads, edits, downloads and deletes static resources. Each
 * resource is a metadata entity held through IJEMHActiveObjectService plus a byte file stored
 * through JEMHDataService under the entity's ID. Webwork fills the per-request fields (id,
 * description, image size, content type, filename, project filter) through the setters before a
 * do* command runs. Every command first applies the inherited project-admin check and then loads
 * the current project into fProject, which the ownership checks and redirect URLs depend on. The
 * project filter lives in the HTTP session, so it carries over between requests.
 */
package com.rentavan.jira.emh.ui.action.project;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIStaticResourceBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
public class JEMHStaticResourcesProjectTab extends AbstractJEMHProjectTabAction
{
    private static final Logger LOG = Logger.getLogger(JEMHStaticResourcesProjectTab.class);

    // Target of every redirect; the projectKey query parameter is appended so the tab reopens on
    // the same project.
    private static final String ACTION_PATH = "/secure/jemh/project/JEMHStaticResourcesProjectTab.jspa";

    // Filter tokens: _SYSTEM_ selects global resources, and _ALL_ selects global plus
    // current-project resources (see getFilteredResources).
    private static final String US_SYSTEM_US = "_SYSTEM_";
    private static final String US_ALL_US = "_ALL_";

    // Session attribute key holding the String[] project filter. setFilterByProject writes it,
    // doUpdateFilter clears it and getFilterByProjectVal reads it.
    private static final String JEMH_STATIC_RESOURCES_FILTER_BY_PROJECT = "JEMH_STATIC_RESOURCES_FILTER_BY_PROJECT_projectview";
    // Content type recorded when the uploaded multipart part reports none.
    private static final String APPLICATION_OCTET = "application/octet-stream";
    private static final String STATIC_RESOURCES_TAB = "staticresources";

    private final transient IJEMHActiveObjectService fAo;
    private final transient JEMHDataService fJemhDataService;
    private final transient ProjectManager fProjectManager;

    private final transient JiraDataAccessor fJiraDataAccessor;

    // Set from getProject() at the start of each command; the ownership checks and redirect URLs
    // read it, so it must be loaded before them.
    private transient Project fProject;

    /* Properties used by action */
    private Integer fId;
    private String fContentType;
    private String fFileName;

    // Requested image render size. 0 means none was given, and doUpdateResource stores 0 for
    // non-positive values or non-image types.
    private int fImgHeight = 0;
    private int fImgWidth = 0;
    private String fDescription;

    // Set only by doEdit and reported through isEditMode.
    private boolean fEditMode;

    // Filter bound from the request. It stays null when no filter parameter arrives, which
    // doUpdateFilter treats as clearing the session filter.
    private String[] fFilterByProjectKeys;

    public JEMHStaticResourcesProjectTab(@ComponentImport ProjectRoleManager roleManager, IJEMHActiveObjectService ao, @ComponentImport GlobalPermissionManager globalPermissionManager, JEMHDataService dataService,
            JiraDataAccessor jiraDataAccessor, JiraStaticAccessor jsa, @ComponentImport PluginLicenseManager plm, IJEMHVelocityManager velocityManager)
    {
        super(roleManager, ao, globalPermissionManager, dataService, jiraDataAccessor, jsa, plm, velocityManager);
        this.fAo = ao;
        this.fJemhDataService = dataService;
        this.fJiraDataAccessor = jiraDataAccessor;
        // ProjectManager is taken from the static ComponentAccessor rather than injected.
        this.fProjectManager = ComponentAccessor.getProjectManager();
        setCurrentTab(STATIC_RESOURCES_TAB);
    }

    @SupportedMethods(RequestMethod.GET)
    public String doEdit() throws Exception
    {
        if(!this.isProjectAdmin())
        {
            throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
        }

        fProject = this.getProject();
        
        // Switches the rendered tab into edit mode; doDefault leaves this false.
        this.fEditMode = true;
        return SUCCESS;
    }

    @SupportedMethods(RequestMethod.GET)
    public String doDefault() throws Exception
    {
    	if(!this.isProjectAdmin())
    	{
    		throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
    	}
    	
        fProject = this.getProject();
    	
        return SUCCESS;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doUploadResource() throws Exception
    {
    	if(!this.isProjectAdmin())
    	{
    		throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
    	}
    	
        fProject = this.getProject();
        
        String ret = null;
        // When testForRedirect reports true, the command returns null without touching the upload.
        if (testForRedirect())
        {
            return null;
        }

        // getUploadedFile also overwrites fFileName and fContentType with the multipart part's
        // values, so those come from the upload rather than from form fields.
        File f = getUploadedFile();

        // Only a readable, non-empty regular file is stored. Anything else is logged, and the
        // command returns ERROR after still queuing the redirect.
        if ((f != null) && f.exists() && f.isFile() && f.canRead() && (f.length() > 0))
        {
            byte[] data;
            try (FileInputStream in = new FileInputStream(f))
            {
                data = IOUtils.toByteArray(in);
            }

            // The entity is created first because its generated ID names the file written in the
            // next call; the file size is the number of bytes actually read.
            JEMHStaticResourceEntity entity = this.fAo.createStaticResource(this.fProject, this.fContentType, this.fFileName, data.length, this.fImgWidth, this.fImgHeight, this.fDescription);
            this.fJemhDataService.createStaticResourceFile(this.fProject, entity.getID(), data);

            // ret stays null on success, so the redirect is the whole response.
            getRedirect(ACTION_PATH + "?projectKey=" + this.fProject.getKey());
        }
        else
        {
            if (f != null)
            {
                LOG.error("Provided file [" + f.getName() + "]for Static Resource upload could not be uploaded");
            }
            else
            {
                LOG.error("Provided file for Static Resource upload was null ");
            }
            
            getRedirect(ACTION_PATH + "?projectKey=" + this.fProject.getKey());
            
            ret = ERROR;
        }

        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doUpdateResource() throws Exception
    {
    	if(!this.isProjectAdmin())
    	{
    		throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
    	}
    	
        fProject = this.getProject();
        
        String ret = null;
        if (testForRedirect())
        {
            return null;
        }

        try
        {
            JEMHStaticResourceEntity entity = this.fAo.getStaticResourceEntity(fId);
            // Only resources tied to this project may be edited. Global (null-project) resources
            // and other projects' resources are refused even when isVisibleInProject would show
            // them.
            if ((entity != null) && !isOwnedByProject(entity))
            {
                throw new SecurityException("You are not authorized for this operation, the Static Resource does not belong to this project.");
            }
            // An unknown id falls through with ret null and no redirect.
            if (entity != null)
            {

                entity.setDescription(fDescription);

                // Replacing the file is optional; with no uploaded part, only the description and
                // image size change.
                File f = getUploadedFile();
                if (f != null)
                {
                    // An empty or unreadable upload keeps the old bytes, but the part's filename
                    // and content type below still overwrite the entity's.
                    if (f.exists() && f.isFile() && f.canRead() && (f.length() > 0))
                    {
                        byte[] data;
                        try (FileInputStream in = new FileInputStream(f))
                        {
                            data = IOUtils.toByteArray(in);
                        }

                        entity.setFilesize(data.length);
                        // The new bytes are written under the same entity ID as the original
                        // upload.
                        this.fJemhDataService.createStaticResourceFile(this.fProject, entity.getID(), data);
                    }

                    if (fContentType != null)
                    {
                        entity.setContentType(fContentType);
                    }
                    if (fFileName != null)
                    {
                        entity.setFilename(fFileName);
                    }

                }

                // Determine if this is an image
                if ((fContentType != null) && fContentType.toLowerCase().startsWith("image"))
                {
                    // Render size applies only to image types. For example, "image/png" with
                    // height 120 and width 0 stores 120 and 0, while "text/html" stores 0 and 0
                    // whatever the form sent.
                    if (fImgHeight > 0)
                    {
                        entity.setImgRenderHeight(fImgHeight);
                    }
                    else
                    {
                        entity.setImgRenderHeight(0);
                    }
                    if (fImgWidth > 0)
                    {
                        entity.setImgRenderWidth(fImgWidth);
                    }
                    else
                    {
                        entity.setImgRenderWidth(0);
                    }
                }
                else
                {
                    entity.setImgRenderHeight(0);
                    entity.setImgRenderWidth(0);
                }

                // Audit fields are set just before save(), which persists every change made above.
                entity.setUpdated(new Timestamp(System.currentTimeMillis()));
                entity.setUpdatedBy(getLoggedInUser().getKey());
                entity.save();

                getRedirect(ACTION_PATH + "?projectKey=" + this.fProject.getKey());
            }
        }
        catch (IOException ioe)
        {
            // Returning SUCCESS re-renders the tab with the error message instead of redirecting.
            addErrorMessage("Unable to move underlying Static Resource file: " + ioe.getLocalizedMessage());
            ret = SUCCESS;
        }

        return ret;
    }

    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.GET)
    public String doDelete()
    {
    	if(!this.isProjectAdmin())
    	{
    		throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
    	}
    	
    	
        fProject = this.getProject();
        
        // A missing or unknown id just redirects back to the tab.
        JEMHStaticResourceEntity sre = (fId != null) ? this.fAo.getStaticResourceEntity(fId) : null;
        if (sre == null)
        {
            getRedirect(ACTION_PATH + "?projectKey=" + this.fProject.getKey());
            return null;
        }
        if (!isOwnedByProject(sre))
        {
            throw new SecurityException("You are not authorized for this operation, the Static Resource does not belong to this project.");
        }
        String ret = null;
        Project p = null;
        if (sre.getProject() != null)
        {
            // The resource's stored key is resolved ignoring case; the ownership check above
            // already makes it the same project as fProject.
            p = this.getProjectManager().getProjectObjByKeyIgnoreCase(sre.getProject());
        }

        try
        {
            LOG.debug("Deleting db entity for static resource " + sre.getID());
            // The entity row is deleted before the file. If the file deletion throws, the row is
            // already gone and the command returns ERROR.
            this.fAo.delete(sre);

            LOG.debug("Deleting raw file for static resource " + sre.getID() + " : " + sre.getFilename());
            this.fJemhDataService.deleteStaticResourceFile(p, sre.getID());

            getRedirect(ACTION_PATH + "?projectKey=" + this.fProject.getKey());
        }
        catch (Exception e)
        {
            LOG.error("Failed to delete static resource entity #" + fId + " : " + e.getMessage(), e);
            ret = ERROR;
        }

        return ret;
    }

    @SupportedMethods(RequestMethod.GET)
    public String doDownload() throws Exception
    {
    	if(!this.isProjectAdmin())
    	{
    		throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
    	}
    	
        fProject = this.getProject();
        
        LOG.info("doDownload()");

        // When isSupportEnabled returns false, the command returns null and writes nothing.
        if (!isSupportEnabled())
        {
            return null;
        }

        if (fId != null)
        {
            JEMHStaticResourceEntity sre = this.fAo.getStaticResourceEntity(fId);
            // Download uses the looser visibility rule, so both global resources and this
            // project's resources are allowed.
            if ((sre != null) && !isVisibleInProject(sre))
            {
                throw new SecurityException("You are not authorized for this operation, the Static Resource does not belong to this project.");
            }
            if (sre != null)
            {
                Project p = null;
                // p stays null for a global resource and is passed to the data service as null.
                if (sre.getProject() != null)
                {
                    p = this.fProjectManager.getProjectObjByKeyIgnoreCase(sre.getProject());
                }

                byte[] data = this.fJemhDataService.getStaticResourceData(p, sre.getID());
                if (data != null)
                {
                    try
                    {
                        HttpServletResponse response = getResponse();

                        // The filename is URL-encoded for the header; for example, "my logo.png"
                        // is sent as my+logo.png.
                        response.setHeader("Content-Disposition", "Attachment;filename=" + URLEncoder.encode(sre.getFilename(), "UTF-8"));
                        response.setContentType(sre.getContentType());
                        // Content length comes from the stored entity filesize rather than
                        // data.length, so the two must agree.
                        response.setContentLength(sre.getFilesize());

                        OutputStream os = response.getOutputStream();
                        os.write(data);
                        os.flush();
                    }
                    catch (IOException ioe)
                    {
                        LOG.error("IOException - Unable to download resource: " + ioe.getLocalizedMessage(), ioe);
                        addError("download", "Unable to download.  The associated email for this event can't be loaded: " + ioe.getLocalizedMessage());

                        // On a write failure, SUCCESS re-renders the tab with the error. Otherwise
                        // null signals that the body was written directly.
                        return SUCCESS;
                    }
                }
                else
                {
                    // Missing data is only logged, and the response body stays empty.
                    LOG.error("Data not found for StaticResource: " + fId);
                }
            }
        }

        return null;

    }

    @SupportedMethods(RequestMethod.POST)
    public String doUpdateFilter() throws Exception
    {
    	if(!this.isProjectAdmin())
    	{
    		throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
    	}
    	
        fProject = this.getProject();

    	
        // A non-null filter was already stored in the session by setFilterByProject during
        // parameter binding, so only an absent selection needs an explicit clear here.
        if (fFilterByProjectKeys == null)
        {
            getRequest().getSession().setAttribute(JEMH_STATIC_RESOURCES_FILTER_BY_PROJECT, null);
        }

        getRedirect(ACTION_PATH+"?projectKey=" + this.fProject.getKey());
        return null;
    }

    public UIStaticResourceBean[] getFilteredResources()
    {
    	
    	if(!this.isProjectAdmin())
    	{
    		throw new SecurityException("You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.");
    	}
    	
        fProject = this.getProject();
        
        UIStaticResourceBean[] ret = null;

        // The filter is read from the session, not the request, so it persists across visits to
        // this tab.
        String[] currentFilter = getFilterByProjectVal();

        List<JEMHStaticResourceEntity> results = new ArrayList<JEMHStaticResourceEntity>();

        // _ALL_ anywhere in the filter overrides every other key.
        boolean allIsPresent = false;
        if (currentFilter != null)
        {
            for (int i = 0; i < currentFilter.length; i++)
            {
                if (currentFilter[i].equals(US_ALL_US))
                {
                    allIsPresent = true;
                    break;
                }
            }
        }

        // With no filter selected, show all
        if ((currentFilter == null) || allIsPresent)
        {

            // With no filter or with _ALL_, global resources come first, followed by this
            // project's resources.
            JEMHStaticResourceEntity[] globalResources = this.fAo.getGlobalStaticResources();
            if (globalResources != null)
            {
                Collections.addAll(results, globalResources);
            }

            JEMHStaticResourceEntity[] projectResources = this.fAo.getProjectStaticResources(this.fProject);
            if (projectResources != null)
            {
                Collections.addAll(results, projectResources);
            }

        }

        // Specific keys are processed only when the branch above added nothing. For example,
        // filter {"_SYSTEM_", "ABC"} with current project ABC yields global resources, then ABC's.
        if ((currentFilter != null) && results.isEmpty())
        {
            for (int i = 0; i < currentFilter.length; i++)
            {
                String key = currentFilter[i];

                if (key.equals(US_SYSTEM_US))
                {
                    JEMHStaticResourceEntity[] globalResources = this.fAo.getGlobalStaticResources();
                    if (globalResources != null)
                    {
                        Collections.addAll(results, globalResources);
                    }
                }
                else 
                {

                    // A project key must equal the current project's key exactly, so keys for
                    // other projects are ignored. The loop stops after adding this project, so
                    // later keys such as a trailing _SYSTEM_ are skipped.
                    if (this.fProject != null && key.equals(this.fProject.getKey()))
                    {
                        // Only deliver if we are admin of the project
                        if (!isProjectAdmin(this.getLoggedInUser()))
                        {
                            LOG.error("Unable to locate project by key [" + key + "]");
                        }
                        else
                        {

                            JEMHStaticResourceEntity[] projectResources = this.fAo.getProjectStaticResources(this.fProject);
                            if (projectResources != null)
                            {
                                Collections.addAll(results, projectResources);
                            }

                            // Break out of loop
                            break;
                        }
                    }
                }
            }
        }

        List<UIStaticResourceBean> setOfResults = new ArrayList<UIStaticResourceBean>();
        for (JEMHStaticResourceEntity aResult : results)
        {
            setOfResults.add(new UIStaticResourceBean(aResult));
        }

        // Returns null rather than an empty array when nothing matched, so callers must handle
        // null.
        if (!setOfResults.isEmpty())
        {
            ret = new UIStaticResourceBean[setOfResults.size()];
            setOfResults.toArray(ret);
        }

        return ret;
    }

    // Tells whether a filter option is selected: a key matches any stored entry ignoring case.
    // With no stored filter, only _ALL_ counts as selected, so (null, "_ALL_") is true and (null,
    // "ABC") is false.
    public boolean isProjectSelected(String[] filterByProjectVal, String projectKey)
    {
        boolean ret = false;
        if ((filterByProjectVal != null) && (projectKey != null))
        {
            for (int i = 0; i < filterByProjectVal.length; i++)
            {
                if (projectKey.equalsIgnoreCase(filterByProjectVal[i]))
                {
                    ret = true;
                    break;
                }
            }

        }
        else if (filterByProjectVal == null)
        {
            ret = US_ALL_US.equals(projectKey);
        }
        return ret;
    }

    // Global resources (null project) are visible in every project; a project resource is visible
    // only in the matching project, compared ignoring case.
    private boolean isVisibleInProject(JEMHStaticResourceEntity sre)
    {
        String resourceProject = sre.getProject();
        return (resourceProject == null) || ((this.fProject != null) && resourceProject.equalsIgnoreCase(this.fProject.getKey()));
    }

    // Stricter than isVisibleInProject: a global resource is never owned, so it cannot be updated
    // or deleted from a project tab.
    private boolean isOwnedByProject(JEMHStaticResourceEntity sre)
    {
        String resourceProject = sre.getProject();
        return (resourceProject != null) && (this.fProject != null) && resourceProject.equalsIgnoreCase(this.fProject.getKey());
    }

    private File getUploadedFile()
    {
        // Takes the first multipart part that has a file and sets fFileName from the part's
        // filesystem name and fContentType from its content type, defaulting to
        // application/octet-stream. It returns null when there is no multipart request or no file
        // part.
        File f = null;
        MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();
        if ((mprw != null) && mprw.getFileNames().hasMoreElements())
        {
            Enumeration<String> fileNames = mprw.getFileNames();
            if (fileNames.hasMoreElements())
            {
                while (fileNames.hasMoreElements())
                {
                    String fileName = fileNames.nextElement();
                    f = mprw.getFile(fileName);
                    if (f != null)
                    {
                        LOG.info("Resource File is currently: " + f.getAbsolutePath() + " : underlyingFileName=" + fileName);
                        this.fFileName = mprw.getFilesystemName(fileName);
                        this.fContentType = mprw.getContentType(fileName);
                        if (fContentType == null)
                        {
                            fContentType = APPLICATION_OCTET;
                        }
                        break;
                    }
                }
            }
        }
        return f;
    }

    public void setFilterByProject(String[] projectKeys)
    {
        fFilterByProjectKeys = projectKeys;
        // Also stores the filter in the session so later requests see it through
        // getFilterByProjectVal; storing null removes the attribute.
        getRequest().getSession().setAttribute(JEMH_STATIC_RESOURCES_FILTER_BY_PROJECT, fFilterByProjectKeys);
    }

    public String[] getFilterByProjectVal()
    {
        return (String[]) getRequest().getSession().getAttribute(JEMH_STATIC_RESOURCES_FILTER_BY_PROJECT);
    }

    public UIStaticResourceBean getEntity()
    {
        // Looks the entity up again by the bound id on every call.
        return new UIStaticResourceBean(this.fAo.getStaticResourceEntity(fId));
    }

    @Override
    public boolean isEditMode()
    {
        return this.fEditMode;
    }

    public void setId(String id)
    {
        // Integer.valueOf throws NumberFormatException for a non-numeric id, whereas the image
        // size setters record an error message instead.
        this.fId = Integer.valueOf(id);
    }

    public boolean isImage(UIStaticResourceBean staticResourceBean)
    {
        boolean isImage = false;
        // Checks the stored entity's content type rather than the bean's, which costs one lookup
        // per call.
        JEMHStaticResourceEntity sre = this.fAo.getStaticResourceEntity(staticResourceBean.getID());
        if (sre != null)
        {
            isImage = ((sre.getContentType() != null) && sre.getContentType().toLowerCase().startsWith("image"));
        }

        return isImage;
    }

    @HtmlSafe
    public String getFormattedLength(int filesize)
    {
        String filesizeStr = null;

        // Thresholds are 1024 and 1048576 bytes, with two decimals above them. For example, 500
        // gives "500 bytes", 1536 gives "1.50 Kb" and 3145728 gives "3.00 Mb".
        if (filesize < 1024)
        {
            filesizeStr = filesize + " bytes";
        }
        else if (filesize < 1048576)
        {
            DecimalFormat df = new DecimalFormat("#0.00");
            filesizeStr = df.format((filesize / 1024.0)) + " Kb";
        }
        else
        {
            DecimalFormat df = new DecimalFormat("#0.00");
            filesizeStr = df.format((filesize / 1048576.0)) + " Mb";
        }

        return filesizeStr;
    }

    @HtmlSafe
    public String getInlineData(JEMHStaticResourceEntity sre)
    {
        return this.fJemhDataService.getInlineData(sre);
    }

    public void setImgHeight(String height)
    {
        // When getNulled returns null the height keeps its previous value, 0 by default. An
        // invalid number adds an error message instead of throwing.
        String str = getNulled(height);
        if (str != null)
        {
            try
            {
                this.fImgHeight = Integer.parseInt(height);
            }
            catch (NumberFormatException nfe)
            {
                addErrorMessage("Height is not a valid integer [" + height + "] : " + nfe.getLocalizedMessage());
            }
        }
    }

    public void setImgWidth(String width)
    {
        // Same handling as setImgHeight, applied to the width.
        String str = getNulled(width);
        if (str != null)
        {
            try
            {
                this.fImgWidth = Integer.parseInt(width);
            }
            catch (NumberFormatException nfe)
            {
                addErrorMessage("Width is not a valid integer [" + width + "] : " + nfe.getLocalizedMessage());
            }
        }
    }

    public void setFileDescription(String description)
    {
        // These setters route through getNulled, and the update logic tests their results for
        // null. fContentType and fFileName may later be overwritten by getUploadedFile.
        this.fDescription = getNulled(description);
    }

    public void setContentType(String contentType)
    {
        this.fContentType = getNulled(contentType);
    }

    public void setFilename(String filename)
    {
        this.fFileName = getNulled(filename);
    }

    @Override
    public Project getProjectByKey(String key)
    {
        // Project keys are matched ignoring case.
        return this.fProjectManager.getProjectObjByKeyIgnoreCase(key);
    }

    public URI getProjectAvatarUri(String key)
    {
        return this.fJiraDataAccessor.getProjectAvatarUri(key);
    }
}
