/*
 * Base for the project-scoped admin tab actions: it gathers Jira services, builds the support and
 * config helpers, and offers view helpers for avatars, times, CSV and tab styling. The constructor
 * captures the servlet request and response and builds fSupport before fConfigHelper, which wraps
 * it. setProjectKey must run before doValidation or isProjectAdmin, since both need fProject and
 * isProjectAdmin throws IllegalStateException without it. Subclasses share fCurrentTab and
 * fEditMode with their templates through setCurrentTab, getTabClassAddition and isEditMode.
 * Licence checks go through isSupportEnabled, which turns failures into a field error instead of
 * an exception.
 */
package com.rentavan.jira.emh.ui.action.project;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.ProjectActionSupport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.velocity.JEMHStatusNotificationHelper;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;

public abstract class AbstractJEMHProjectTabAction extends
        ProjectActionSupport {

    private final static Logger LOG = Logger
            .getLogger(AbstractJEMHProjectTabAction.class);
    public static final String NOT_AUTH = "You are not authorized for this operation, PROJECT ADMIN or SYSTEM admin required.";
    public final static String ACTIVE_TAB_STYLE = "aui-nav-selected";

    /**
     * One helper per action instance; getStyledTimeImpl hands it every time value to format.
     */
    private transient JEMHStatusNotificationHelper STATUS_NOTIFICATION_HELPER = new JEMHStatusNotificationHelper();
    
    /**
     * The service fields are transient, so Java default serialization of the action skips them.
     */
    private transient ProjectManager fProjectManager;
    private transient Project fProject;
    private transient IJEMHActiveObjectService fAo;
    private transient ProjectRoleManager fRoleManager;
    private transient GroupManager fGroupManager;
    private transient UserManager fUserManager;
    private transient AvatarService fAvatarService;
    private transient ApplicationProperties fAppProps;
    private transient JiraAuthenticationContext fJac;
    private transient GlobalPermissionManager fGlobalPermissionManager;
    private transient JEMHDataService fDataService;
    private transient JiraDataAccessor fJiraDataAccessor;
    private transient JiraStaticAccessor fJiraStaticAccessor;
    private transient JEMHSupport fSupport;
    private transient DefaultJEMHSystemConfigHelper fConfigHelper;
    private transient HttpServletRequest fRequest;
    private transient HttpServletResponse fResponse;

    /**
     * Set by setCurrentTab and compared in getTabClassAddition; while null, no tab is marked
     * active.
     */
    private String fCurrentTab;
    private boolean fEditMode = false;
    
    protected static final String ON = "on";                    
    
    /** Maximum size for small editable message: 10MiB */
    protected static final long MAX_EDITABLE_MESSAGE_SIZE = 10 * 1024L * 1024L;     
    
    /**
     * Some services come from ComponentAccessor rather than the parameters, and the group manager
     * comes from the static JiraDataAccessor accessor; plm and velocityManager are only used to
     * build fSupport.
     */
    public AbstractJEMHProjectTabAction(ProjectRoleManager roleManager,
            IJEMHActiveObjectService ao,
            GlobalPermissionManager globalPermissionManager,
            JEMHDataService dataService,
            JiraDataAccessor jiraDataAccessor,
            JiraStaticAccessor jsa,
            PluginLicenseManager plm,
            IJEMHVelocityManager velocityManager){
        
        super();

        this.fProjectManager = ComponentAccessor.getProjectManager();
        this.fAo = ao;
        this.fRoleManager = roleManager;
        this.fGroupManager = JiraDataAccessor.getAccessor().getGroupManager();
        this.fUserManager = ComponentAccessor.getUserManager();
        this.fAvatarService = ComponentAccessor.getAvatarService();
        this.fAppProps = ComponentAccessor.getApplicationProperties();
        this.fJac = ComponentAccessor.getJiraAuthenticationContext();
        this.fGlobalPermissionManager = globalPermissionManager;
        this.fDataService = dataService;
        this.fJiraDataAccessor = jiraDataAccessor;
        this.fJiraStaticAccessor = jsa;
        
        // fSupport has to exist before fConfigHelper is built from it, and isSupportEnabled plus
        // the version and build-date getters depend on both.
        fSupport = new JEMHSupport(ao,
            fDataService,
            fJiraDataAccessor,
            plm,
            velocityManager);
            
        this.fConfigHelper = new DefaultJEMHSystemConfigHelper(fSupport);

        // Request and response are read once from the webwork context here; getRequest and
        // getResponse later return these same objects.
        setRequest(ServletActionContext.getRequest());
        setResponse(ServletActionContext.getResponse());        
        
    }
    
    /**
     * Because of short-circuit evaluation, isProjectAdmin is not called when support is disabled.
     * getProject() must be non-null here, since its key builds the config page path.
     */
    @Override
    protected void doValidation(){
        
        if(!(isSupportEnabled() && isProjectAdmin())){

            // drop through to the config page content
            getRedirect("/plugins/servlet/project-config/" + getProject().getKey());    
            
        }
        
    }
          
    public ProjectManager getProjectManager(){
        
        return fProjectManager;
        
    }

    public IJEMHActiveObjectService getAo(){
        
        return fAo;
        
    }    
    public ProjectRoleManager getRoleManager() {
        
        return fRoleManager;
        
    }

    public GroupManager getGroupManager() {
        
        return fGroupManager;
        
    }

    public UserManager getUserManager() {
        
        return fUserManager;
        
    }

    public AvatarService getAvatarService() {
        
        return fAvatarService;
        
    }

    public ApplicationProperties getAppProps() {
        
        return fAppProps;
        
    }
    
    public JiraAuthenticationContext getJac(){
        
        return fJac;
        
    }

    public GlobalPermissionManager getGlobalPermissionManager() {
                
        return fGlobalPermissionManager; 
        
    }

    /**
     * A null key leaves any previously set project in place.
     */
    public void setProjectKey(String key) {
        
        if(key != null) {
            
            fProject  = fProjectManager.getProjectObjByKey(key);
            
        }
        
    }

    public Project getProject() {
        
        return fProject;
        
    }
        
    /**
     * The URL is resolved as seen by the logged-in user, at small size, and returned in ASCII
     * form, so non-ASCII characters come back escaped.
     */
    public String getUserAvatarUrl(ApplicationUser avatarUser){
        
        return fAvatarService.getAvatarAbsoluteURL(getLoggedInUser(), avatarUser, Avatar.Size.SMALL).toASCIIString(); 
        
    }
            
    /**
     * getDefaultBackedText falls back to the default when no base URL value is stored.
     */
    public String getBaseurl(){
        
        return fAppProps.getDefaultBackedText(APKeys.JIRA_BASEURL);
        
    }

    public boolean isProjectAdmin(){
        
        return isProjectAdmin(getJac().getLoggedInUser());

    }
    
    /**
     * Needs fProject, otherwise it logs and throws IllegalStateException, so callers must set the
     * project key first. It returns true when the inherited hasProjectPermission grants
     * ADMINISTER_PROJECTS on the project, or when isSystemAdmin() is true.
     */
    protected boolean isProjectAdmin(ApplicationUser authUser){        
        
        boolean ret = false; 
        
        if(fProject != null) {
                        
            boolean isProjectAdmin = hasProjectPermission(ProjectPermissions.ADMINISTER_PROJECTS, fProject);
            
            ret = isProjectAdmin || isSystemAdmin();
            
        } else {
        
            LOG.error("No project defined");
            throw new IllegalStateException("Requests must be scoped to a project, none was defined"); 
            
        }
        
        return ret;
    }    

    public boolean isSystemAdmin(){

        return isSystemAdmin(fJac.getLoggedInUser());
        
    }

    /**
     * Either the SYSTEM_ADMIN or the ADMINISTER global permission is enough for true.
     */
    protected boolean isSystemAdmin(ApplicationUser authUser){

        boolean ret = fGlobalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, authUser)||
                fGlobalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authUser);        

        return ret;        
        
    }
    
    public boolean isJEMHHomeDirectoryUsable() {

        return fDataService.isJEMHHomeDirectoryUsable();
        
    }
    
    public boolean isJemhSnapshot(){
        
        
        return fConfigHelper.isJemhSnapshot();
        
    }
    
    public String getJemhVersion(){

        
        return fConfigHelper.getJemhVersion();
        
    }
    public String getJemhBuildDate(){

        return fConfigHelper.getJemhBuildDate();
        
    }
       
   /**
    * Returns the CSS class only for the tab that matches fCurrentTab. With current tab "mail",
    * "mail" gives "aui-nav-selected" and "rules" gives null. tabName must be non-null once a
    * current tab is set, because equals is called on it.
    */
   public String getTabClassAddition(String tabName){

       String ret = null; 

       if( fCurrentTab != null && tabName.equals(fCurrentTab)){
           
           ret = ACTIVE_TAB_STYLE;
           
       }
       
       return ret;
       
   }
   
   public void setCurrentTab(String tabname){
       
       fCurrentTab = tabname;
       
   }
   
   public boolean isEditMode(){
       
       return fEditMode;
       
   }
   
   protected void setEditMode(boolean editMode){
       
       fEditMode = editMode;
       
   }    
   
   
    /**
     * Any exception from the licence check becomes a field error under "license" and a false
     * result, so callers never see it thrown.
     */
    protected final boolean isSupportEnabled(){

        boolean isEnabled = false;
        
        try{
                    
            isEnabled = fSupport.isSupportEnabled();     
	        
        } catch (Exception e) {
        	
            addError("license", "The JEMH License has a problem: " + e.getLocalizedMessage());        	
        	
        }
            
        return isEnabled;
        
    }   
    
    /**
     * Checks whether support is enabled. If not then it will go to
     * JEMHProjectConfig.jspa. Should not be overridden.
     *
     * @return  true if a redirect to JEMHProjectConfig.jspa is required.
     */
    protected final boolean testForRedirect(){

        // Calling isSupportEnabled can add the "license" field error as a side effect.
        boolean enabled = isSupportEnabled();
        
        // Exceptions while building or issuing the redirect, such as a missing project, are logged
        // and swallowed. The return value depends only on the enabled flag.
        try {
            
            if (!enabled) {

                getRedirect("/secure/jemh/project/JEMHProjectConfig.jspa?projectKey=" + getProject().getKey());

            }
            
        } catch (Exception e) {
            
            LOG.error("testForRedirect: " + e.getLocalizedMessage(), e);
            
        }

        return !enabled;
        
    }   
    
    private void setRequest(HttpServletRequest request){
        
        fRequest = request;
        
    }
    
    protected HttpServletRequest getRequest(){
        
        return fRequest;
        
    }

    private void setResponse(HttpServletResponse response){
        
        fResponse = response;
        
    }
    
    protected HttpServletResponse getResponse(){
        
        return fResponse;
        
    }    
    
    /**
     * Strips one trailing slash, so a base URL ending in "/jira/" becomes one ending in "/jira".
     * It reads the raw stored value with getString, so a base URL must be configured or endsWith
     * throws.
     */
    public String getServletPrefix(){

        String baseUrl = ComponentAccessor.getApplicationProperties().getString(APKeys.JIRA_BASEURL);
        String servletPrefix = baseUrl;
        if(baseUrl.endsWith("/")){
            servletPrefix = baseUrl.substring(0,baseUrl.length() -1 );
        }
        
        LOG.debug("getServletPrefix: " + servletPrefix);
        
        return servletPrefix;
        
    }
    
    /**
     * Redirects through the response currently in ServletActionContext, not the fResponse captured
     * at construction. An IOException is logged, not rethrown.
     */
    protected void sendRedirect(String url){
        
        try {
            
            ServletActionContext.getResponse().sendRedirect(url);
            
        } catch (IOException e) {
            
            LOG.error("Unable to redirect to: " + url,e);
            
        }
        
    }
    
    /**
     * Filters the given text for display in the UI.
     */    
    public String mimeTranslate(String subject){
        
        String ret = null; 
        
        // Null passes through as null; any other text goes through CharTypeFilter.filterText.
        if(subject!= null){
            
          ret = CharTypeFilter.filterText(subject);
          
        }else{
            
            ret = subject;
            
        }
        
        return ret;
        
    }
    
    public long getMaxAttachmentSize(){

        // The configured text is parsed with Long.parseLong, so a missing or non-numeric value
        // throws NumberFormatException.
        return Long.parseLong(ComponentAccessor.getApplicationProperties().getDefaultBackedText(APKeys.JIRA_ATTACHMENT_SIZE.equals("") ? "" : "webwork.multipart.maxSize"));
        
    }
    
    public String getFormToken(){
        
            // The inherited XSRF token is URL-encoded so it can be put into a query string; this
            // encode overload uses the platform default charset.
            String token = super.getXsrfToken();
            
            return URLEncoder.encode(token);
        
    }
    
    public String getUserAvatarUrl(String avatarUserName){
        
        // Looks the user up by user name; getUserAvatarUrlByKey below does the same by user key.
        // Both resolve the URL as seen by the logged-in user, at small size.
        ApplicationUser avatarUser = ComponentAccessor.getUserManager().getUserByName(avatarUserName);
        return fJiraStaticAccessor.getAvatarService().getAvatarAbsoluteURL(getLoggedInUser(), avatarUser, 
            Avatar.Size.SMALL).toASCIIString();
        
    }

    public String getUserAvatarUrlByKey(String avatarUserKey){
        
        ApplicationUser avatarUser = ComponentAccessor.getUserManager().getUserByKey(avatarUserKey);
        return fJiraStaticAccessor.getAvatarService().getAvatarAbsoluteURL(getLoggedInUser(), avatarUser, 
            Avatar.Size.SMALL).toASCIIString();
        
    }

    public ApplicationUser getUserByKey(String key){
        
        return fJiraStaticAccessor.getUserManager().getUserByKey(key); 
        
    }
    
    /**
     * Splits on commas and trims each part, so " a, b ,c" gives ["a","b","c"]. String.split drops
     * trailing empty strings, so "," yields an empty array, which is turned into null. An empty
     * string still gives one empty element, and null gives null.
     */
    public String[] splitCSV(String csv){
        
        String[] data = null; 
        
        if(csv != null){           
           
            data = csv.split(",");
            
            // strip cruft
            for(int i=0; i < data.length; i++){
                
                data[i] = data[i].trim(); 
                
            }
            
        }

        if(data != null && data.length == 0){
            
            data = null;
            
        }        
        
        return data;
        
    }
    
    /**
     * A null timestamp yields the literal text "NULL"; otherwise its epoch milliseconds go to the
     * notification helper.
     */
    public String getStyledTime(Timestamp t){
        
       String styled = null; 
       
       if(t != null){
        styled = getStyledTimeImpl(t.getTime());
        }else{
            
            styled = "NULL";
            
        }
        
        return styled;
        
    }
    
    public String getStyledTimeImpl(long givenTime){
        
        return STATUS_NOTIFICATION_HELPER.getStyledTime(givenTime);
        
    }

    public String getSystemFormatDateTime(long givenTime){

        // The pattern comes from Jira's date-time picker property. A new SimpleDateFormat is built
        // on each call and formats in the JVM default time zone.
        String format = ComponentAccessor.getApplicationProperties().getDefaultBackedText("jira.date.time.picker.java.format");             
        return new SimpleDateFormat(format).format(new Date(givenTime));
       
   }
    
    /**
     * Normalises blank input: "  x " gives "x", "   " gives null, and null stays null.
     */
    protected String getNulled(String value){
        
        if(value != null){
            
            String trimmed = value.trim();
            
            if(trimmed.length() == 0){
                
                return null; 
                
            }else{
                
                return trimmed; 
                
            }
            
        }else{
            
            return value;
            
        }
        
    }
    
    /**
     * Null-safe length for templates: a null array counts as 0.
     */
    public <T> int getArrayLength(T[] arr){
        
        if(arr != null){
            
            return arr.length; 
            
        }else{
            
            return 0; 
            
        }
        
    }

    /**
     * Uses a different ProjectManager lookup than setProjectKey and does not change fProject.
     */
    public Project getProjectByKey(String projectKey){
        
        return fProjectManager.getProjectByCurrentKey(projectKey);
        
    }
}
