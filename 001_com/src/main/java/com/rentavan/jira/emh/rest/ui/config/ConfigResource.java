package com.rentavan.jira.emh.rest.ui.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBeanList;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.ListEntity;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditTracker;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHCatchAddressEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.export.ProfileExporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The resource class for retrieving custom field details from JIRA for the angular app.
 *
 */
@Path("/api/config")
@AnonymousAllowed
@Produces({MediaType.APPLICATION_JSON})
public class ConfigResource extends AbstractJEMHResource {

    /** logger instance */
    protected final static Logger LOG = Logger.getLogger(ConfigResource.class);

    /** the key of the Customer Request Type CF type (from Service Desk project)*/
    private final static String fCustomerRequestTypeCFKey = "com.atlassian.servicedesk:vp-origin";
    
    /** the key of the select CF type*/
    private final static String fSelectTypeCFKey = "com.atlassian.jira.plugin.system.customfieldtypes:select";
    
    /** The active object service. */
    private IJEMHActiveObjectService fAo;
    
    /** The JIRA project manager */
    private ProjectManager fProjectManager;
    
    /** The JIRA data accessor */
    private JiraDataAccessor fJiraDataAccessor;
    
    /** Access layer for the unified jsd/jei APIs. */
    private APIAccessor fApiAccessor;

    /** Profile Auditing service */
    private ProfileAuditingService fProfileAuditingService;

    /** Profile exporter */
    private ProfileExporter fProfileExporter;
    
    /** Profile service */
    private ProfileService fProfileService;

    /**
     * Constructs the config resource class for providing details to the frontend.
     * 
     * @param activeObjectService for AO data access  
     * @param profileService for JEMH profile shared functions 
     * @param data the data access layer
     * @param jiraDataAccessor the JIRA data accessor
     * @param authenticationContext the JIRA authentication context
     * @param globalPermissionManager the JIRA global permissions manager
     * @param apiAccessor layer for the unified jsd/jei APIs
     * @param profileAuditingService to audit profile changes
     * @param jiraStaticAccessor the app's static access layer to JIRA
     * @param velocityManager To manage rendering the right template given location
     * 
     */
    public ConfigResource(IJEMHActiveObjectService activeObjectService, JEMHDataService data,
            JiraDataAccessor jiraDataAccessor, 
            @ComponentImport JiraAuthenticationContext authenticationContext,
            @ComponentImport GlobalPermissionManager globalPermissionManager,
            APIAccessor apiAccessor,
            @ComponentImport PluginLicenseManager plm,
            ProfileAuditingService profileAuditingService,
            JiraStaticAccessor jiraStaticAccessor,
            IJEMHVelocityManager velocityManager,
            IJEMHAdviceManager adviceManager,
            ProfileService profileService) {
        
        super(activeObjectService, data, jiraDataAccessor, authenticationContext,
        		globalPermissionManager, ComponentAccessor.getPermissionManager(), plm, velocityManager);
        
        fAo = activeObjectService;
        
        fProjectManager = ComponentAccessor.getProjectManager();
        
        fJiraDataAccessor = jiraDataAccessor;
        
        fApiAccessor = apiAccessor;
        
        fProfileAuditingService = profileAuditingService;
        
        fProfileExporter = new ProfileExporter(activeObjectService, jiraStaticAccessor, plm, jiraDataAccessor, data, velocityManager, adviceManager);
        
        fProfileService = profileService;
    }// end public constructor.
    
    /**
     * Get the list of the project's custom fields from JIRA.
     * Processes the HTTP GET call for retrieving the list of the
     * project's custom fields from JIRA. 
     * 
     * @return a list of the project's custom fields from JIRA 
     */
    @GET
    @Path("/customFields")
    @Produces(MediaType.APPLICATION_JSON)
    @RequiresXsrfCheck
    public Response getProjectCustomFields(@QueryParam("atl_token") final String atlToken, @Context HttpServletRequest req) {
        //determine if authorized
        if (!isAuthorized()) {
            return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
        }
        
        List<KeyValueBean> cfList = new ArrayList<KeyValueBean>();

        List<CustomField> allCf = ComponentAccessor.getCustomFieldManager().getCustomFieldObjects();
        for (Iterator<CustomField> iterator = allCf.iterator(); iterator.hasNext();) {
            CustomField aCf = iterator.next();
            cfList.add(new KeyValueBean(aCf.getId(), aCf.getName()));
        }
        
        ListEntity<KeyValueBean> le = new ListEntity<KeyValueBean>(cfList);
        
        return Response.ok(le).build();
    }//end getProjectCustomFields()
    
    /**
     * Gets an CFOptionBean bean structure for the option and its children. 
     * 
     * @param option the JIRA CF type option
     * @return  CFOptionBean bean structure for the option and its children
     */
    private CFOptionBean getOptionWithChildren(Option option) {
        CFOptionBean ret = new CFOptionBean(option.getValue(), option.getValue());
        List<CFOptionBean> children = new ArrayList<CFOptionBean>();
        for (Option opt : option.getChildOptions()) {
            children.add(getOptionWithChildren(opt));
        }// end for
        ret.setChildren(children);
        
        return ret;
    }//end getOptionWithChildren()
    
    /**
     * Gets the details for a custom field, so it it can be recreated in the frontend UI.
     * @param matchingCF the matching custom field instance
     * @param project the project it belongs to.
     * @param issueTypeName the name of the issue type it is being used by (if it is request type)
     * @param jsdApi interface to the service desk API.
     * @return the created response to send back to the UI.
     */
    private Response getCustomFieldDetails(CustomField matchingCF, Project project, String issueTypeName, IJemhJsdApi jsdApi) {
        //make a details bean instance to return.
        CFValueDetailsBean details = new CFValueDetailsBean(matchingCF.getId());
        
        //build up the options for the field and add to the details container.
        List<CFOptionBean> optionBeans = new ArrayList<CFOptionBean>();
        
        //try and get all the options for the field (this works for user chosen fields like select, multi, radio buttons, etc).
        Options options = matchingCF.getOptions(null, new ProjectContext(project != null ? project.getId() : null));
        if (options == null) { //try the case where the project doesn't exist anymore
            options = matchingCF.getOptions(null, new ProjectContext(null));
        }
        if (options != null ) {
            //populate each of the options into the option beans for the details.
            for (Option opt : options) {
                optionBeans.add(getOptionWithChildren(opt));
            }// end for
            
            //check the project friendly custom field type and check for custom field specific features that could need to be setup.
            details.setMultiSelect( matchingCF.getCustomFieldType() instanceof MultiSelectCFType );
            details.setCascading( matchingCF.getCustomFieldType() instanceof CascadingSelectCFType );
        } else if (fCustomerRequestTypeCFKey.equalsIgnoreCase(matchingCF.getCustomFieldType().getKey()) && jsdApi != null) {
            //special case - for the custom field that is a request type lookup (only when jsd installed)

            //get the issue type instance for the specified name
            IssueType issueType = fJiraDataAccessor.getIssueTypeByNameOrId(issueTypeName);
            
            //get the request types for it, restricted by the project if it is specified.
            if (issueType != null && issueType.getId() != null) {
                String issueTypeId = issueType.getId();
                for (RequestTypeBean type : ( project != null ? jsdApi.getRequestTypesForIssueType(project, issueTypeId) :
                                                                jsdApi.getAllRequestTypes())) {
                    optionBeans.add(new CFOptionBean(type.getKey(), type.getName()));
                }//end for
            }//end if
        } else if ("com.atlassian.servicedesk:sd-customer-organizations".equalsIgnoreCase(matchingCF.getCustomFieldType().getKey()) && jsdApi != null) {
            //special case - that is the organisations lookup.
            
            //setting it to multi-select
            details.setMultiSelect(true);
            for( KeyValuePair kV : jsdApi.getAllOrganizations(getLoggedInUser(), project)) {
                optionBeans.add(new CFOptionBean(kV.getKey(), kV.getValue()));
            }//end for
        }//end if..else
        
        //see if we got the name of the field being a date/time
        details.setDateBased( matchingCF.getCustomFieldType() instanceof DateCFType || 
                              matchingCF.getCustomFieldType() instanceof DateTimeCFType);
        
        details.setOptions(optionBeans);
        return Response.ok(details).build();
    }//end getCustomFieldDetails()
    
    /**
     * Get the custom field request type details from JIRA for the details provided. This corresponds to getting the
     * options put into the multi-select option for the Request Type cf options for the Service Desk project.
     * 
     * @param customFieldId the ID of the custom field being requested.
     * @param projectKey the key of the project that the config is for 
     * @param issueTypeName the name of the issue type it is being used by
     * @param atlToken the atlassian token to prevent XRSF
     * 
     * @return the details of the Custom Field Request Type values.
     */
    @GET
    @RequiresXsrfCheck
    @Path("/data/customfield/{cfId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCFRequestTypeOptions(@PathParam("cfId") final String customFieldId,
                                            @QueryParam("projectKey") String projectKey,
                                            @QueryParam("issueTypeName") final String issueTypeName, 
                                            @QueryParam("atl_token") final String atlToken) {
        //determine if authorized
        if (!isAuthorized()) {
            return Response.noContent().status(Status.UNAUTHORIZED).build();
        }

        Response response = Response.noContent().build();
        boolean isJsd = false;
        IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();
        //determine if the request is for a JSD project - only then look for a request type CF and return details about it.
        if (jsdApi != null && projectKey != null) {
            Project project = fProjectManager.getProjectObjByKey(projectKey);

            if (project != null) {
                isJsd = jsdApi.isJsdProject(project);
            }// end if
        }// end if
        
        //determine if it proceeds to look for request type details or not given the JSD flag.
        if (isJsd) {
            //find the CF by its ID to return it.
            CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
            CustomField matchingCF = cfm.getCustomFieldObject(customFieldId);
            if (matchingCF != null && issueTypeName != null && !issueTypeName.equals("")) {
                response = getCustomFieldDetails(matchingCF, fProjectManager.getProjectObjByKeyIgnoreCase(projectKey), issueTypeName, jsdApi);
            } else {
                response = Response.status(Status.NOT_FOUND).build();
            }
        }// end if
        
        return response;
    } //end getCFRequestTypeOptions()
    
    /**
     * Get the custom field details from JIRA for the values it should contain. 
     * 
     * @param customFieldId the ID of the custom field being requested.
     * @param projectKey the key of the project that the config is for 
     * @param issueTypeName the name of the issue type it is being used by
     * @param atlToken the atlassian token to prevent XRSF
     * 
     * @return the details of the Custom Field values.
     */
    @GET
    @RequiresXsrfCheck
    @Path("/data/select/customfield/{cfId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCFSelectOptions(@PathParam("cfId") final String customFieldId,
                                       @QueryParam("projectKey") String projectKey,
                                       @QueryParam("issueTypeName") final String issueTypeName, 
                                       @QueryParam("atl_token") final String atlToken) {
        //determine if authorized
        if (!isAuthorized()) {
            return Response.noContent().status(Status.UNAUTHORIZED).build();
        }

        Response response = Response.noContent().build();

        //find the CF by its ID to return it.
        CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
        CustomField matchingCF = cfm.getCustomFieldObject(customFieldId);
        if (matchingCF != null && issueTypeName != null && !issueTypeName.equals("")) {
            response = getCustomFieldDetails(matchingCF, fProjectManager.getProjectObjByKeyIgnoreCase(projectKey), issueTypeName, null);
        } else {
            response = Response.status(Status.NOT_FOUND).build();
        }
        
        return response;
    } //end getCFSelectOptions()
    
    /**
     * Gets the catch email addresses configured on a profile.
     * 
     * @param configId - the configuration to get the catch email addresses from
     *  
     * @return the catch email addresses of the configuration.
     */
    @GET
    @RequiresXsrfCheck
    @Path("{configId}/catchemails")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getCatchEmails(@PathParam("configId") int configId) {
        //determine if authorized
        if (!isAuthorized()) {
            return Response.noContent().status(Status.UNAUTHORIZED).build();
        }

        List<CatchAddressBean> data = new ArrayList<CatchAddressBean>();
        
        JEMHConfigEntity configEntity = fAo.getConfigurationById(configId);
        
        if (configEntity != null) {
            //build up data from the entity values.
            JEMHCatchAddressEntity[] catchEnts = configEntity.getCatchAddressValues();
            for(JEMHCatchAddressEntity catchEnt : catchEnts) {
                CatchAddressBean bean = new CatchAddressBean();
                
                bean.setRegex(catchEnt.isRegex());
                bean.setPlain(catchEnt.isPlain());
                bean.setValue(catchEnt.getValue());
                bean.setId(catchEnt.getID());
                data.add(bean);
            }//end for
        }// end if
        
        return Response.ok(data).build();
    }//end getCatchEmails()

    /**
     * Set the catch email addresses values.
     * 
     * @param configId - the configuration to set the catch email addresses on
     * @param data list of catch email address entities
     * 
     * @return OK if anything changed, no content otherwise.
     */
    @POST
    @RequiresXsrfCheck
    @Path("{configId}/catchemails")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response setCatchEmails(@PathParam("configId") final int configId, final CatchAddressBeanList data) throws Exception {      
        //determine if authorized
        if (!isAuthorized()) {
            return Response.noContent().status(Status.UNAUTHORIZED).build();
        }

        //validate input
        if (data == null) { 
            return Response.status(Response.Status.BAD_REQUEST).build();
        }// end if

        boolean configChanged = false;
        JEMHConfigEntity configEntity = fAo.getConfigurationById(configId);
        if (configEntity == null) {
            return Response.noContent().build();
        }

        JEMHProfileEntity jemhProfileEntity = configEntity.getJEMHProfileEntity();
        ProfileAuditTracker profileAuditTracker = fProfileAuditingService.isProfileAuditingEnabled() ? new ProfileAuditTracker() : null;
        if (profileAuditTracker != null) {
            profileAuditTracker.setProfileId(jemhProfileEntity.getID());
            profileAuditTracker.setProfileXmlBeforeUpdate(fProfileExporter.exportForDiff(jemhProfileEntity));
        }
        for (int deletedId: data.getDeleted()) {
            JEMHCatchAddressEntity toDelete = fAo.getCatchAddressEntity(deletedId);
            if (toDelete != null) {
                fAo.delete(toDelete);
                configChanged = true;
            }
        }

        //loop through all the CatchAddressBeans in the list of data from the user.
        for (CatchAddressBean postedBean : data.getData()) {
            
            int id = postedBean.getId();
            
            //do logic based on if it is new or not (and just created it as new)
            if (id == 0) {
                //it is a new one as there is no ID - so create a new AO entity to save the data on.
                JEMHCatchAddressEntity newEntity = fAo.createCatchAddressEntity();
                newEntity.setValue(postedBean.getValue().trim());
                newEntity.setPlain(postedBean.isPlain());
                newEntity.setRegex(postedBean.isRegex());
                newEntity.setConfiguration(configEntity);

                newEntity.save();
                configChanged = true;
            } else {
                if (hasConfigChangedFromProcessing(postedBean, id)) {
                    configChanged = true;
                }// end if                
            }// end if .. else
        }// end for

        if (!configChanged) {
            return Response.noContent().build();
        }
        if (profileAuditTracker != null) {
            jemhProfileEntity.save();
            final JEMHProfileEntity profileEntityAfterUpdate = fAo.getProfileById(jemhProfileEntity.getID());
            profileAuditTracker.setProfileXmlAfterUpdate(fProfileExporter.exportForDiff(profileEntityAfterUpdate));
            fProfileAuditingService.auditProfileUpdate(profileAuditTracker);
        }

        return Response.ok().build();
    }//end setCatchEmails()

    /**
     * validate the catch email addresses values.
     * 
     * @param value catch email addresses to check
     * @param isRegex if current catch address is regex type
     * @param isPlain if current catch address is plain type
     * 
     * @return the list of invalid catch email addresses, if any.
     */
    @GET
    @RequiresXsrfCheck
    @Path("/validate/catchemails")
    @Produces({MediaType.APPLICATION_JSON})
    public Response validateCatchEmails(@QueryParam("atl_token") final String atlToken, 
                                        @QueryParam("value") String value,
                                        @QueryParam("isRegex") boolean isRegex,
                                        @QueryParam("isPlain") boolean isPlain) {
        Response result = Response.ok().build();
        //determine if authorized
        if (!isAuthorized()) {
            result = Response.noContent().status(Status.UNAUTHORIZED).build();
        } else if (StringUtils.isEmpty(value)) {
            result = Response.status(Response.Status.BAD_REQUEST).build();
        } else {
            List<String> notValidCatchEmails = new ArrayList<String>();
            if (StringUtils.isNotEmpty(value)) {
                String[] catchEmails = value.trim().split(",");

                for (String catchEmailValue : catchEmails) {
                    final String clearCatchEmailValue = catchEmailValue.trim();
                    boolean isValid = isValidCatchEmail(clearCatchEmailValue, isRegex, isPlain);

                    if (!isValid) {
                        notValidCatchEmails.add(clearCatchEmailValue);
                    }
                }//end for
            }
            if (!CollectionUtils.isEmpty(notValidCatchEmails)) {
                result = Response.ok(notValidCatchEmails).build();
                LOG.info("Catch email addresses is not valid: " + notValidCatchEmails);
            } 
        }
        return result;
    }//end validateCatchEmails()

    /**
     * Method for determining if email addresses is valid
     *
     * @param catchEmailValue catch email addresses to check
     * @param isRegex if current catch address is regex type
     * @param isPlain if current catch address is plain type
     * @return true if catch email addresses match to their regex
     */
    private boolean isValidCatchEmail(final String catchEmailValue, boolean isRegex, boolean isPlain) {
        boolean isValidRegex = false;
        boolean isValidPlain = false;
        if (isRegex) {
            isValidRegex = fProfileService.isValidRegExp(catchEmailValue);
        }
        if (isPlain) {
            isValidPlain = fProfileService.isValidInternetAddress(catchEmailValue);
        }
        return isValidRegex || isValidPlain;
    }//end isValidCatchEmail()

    /**
     * Update an existing item's value and regex/plain state from the posted data.
     * @param postedBean the user data that has been posted to us from the frontend UI.
     * @param id the ID of the item.
     * @return if the completion of processing the user data has caused the underlying configuration to change.
     */
    private boolean hasConfigChangedFromProcessing(CatchAddressBean postedBean, int id) {
        //it isn't new so it is probably an update to an existing one.
        JEMHCatchAddressEntity catchAddressEntity = fAo.getCatchAddressEntity(id);
        
        //if it is there then we are going to carry on and act on it.
        if (catchAddressEntity != null) {
            
            boolean changed = false;
            if (catchAddressEntity.isPlain() != postedBean.isPlain()) {
                catchAddressEntity.setPlain(postedBean.isPlain());
                changed = true;
            }
            if (catchAddressEntity.isRegex() != postedBean.isRegex()) {
                catchAddressEntity.setRegex(postedBean.isRegex());
                changed = true;
            }
            if (!catchAddressEntity.getValue().equals(postedBean.getValue())) {
                catchAddressEntity.setValue(postedBean.getValue().trim());
                changed = true;
            }
                            
            //save the item if there was a change detected
            if (changed) {
                catchAddressEntity.save();
                return true;
            }// end if
        }// end if
        
        return false;
    }// hasConfigChangedFromProcessing()
    
    /**
     * Method for determining if a project is a JSD project.
     *
     * @return true if project is a JSD project.
     */
    @GET
    @RequiresXsrfCheck
    @Path("/isJsd")
    @Produces({MediaType.APPLICATION_JSON})
	public Response getIsJsdProject(@QueryParam("projectKey") String projectKey, 
			@QueryParam("atl_token") final String atlToken) {
        //determine if authorized
        if (!isAuthorized()) {
            return Response.noContent().status(Status.UNAUTHORIZED).build();
        }

		boolean isJsd = false;

		IJemhJsdApi jsdApi = fApiAccessor.getJsdApi();

		if (jsdApi != null && projectKey != null) {
			Project project = fProjectManager.getProjectObjByKey(projectKey);

			if (project != null) {
				isJsd = jsdApi.isJsdProject(project);
			}
		}

		return Response.ok(isJsd).build();
	}
    
    /**
     * Method for determining if a custom field is request type field.
     *
     * @param id the id of the custom field.
     * @param atlToken the atlassian auth token
     * @return returns true if the the cf is request type field, false otherwise.
     */
    @GET
    @RequiresXsrfCheck
    @Path("/isRequestTypeCF")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIsRequestTypeCF(@QueryParam("id") String id, 
            @QueryParam("atl_token") final String atlToken) {
        //determine if authorized
        if (!isAuthorized()) {
            return Response.noContent().status(Status.UNAUTHORIZED).build();
        }

        boolean isRequestTypeCf = false;
        
        CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();
        if (cfManager != null) {
            CustomField cfObject = cfManager.getCustomFieldObject(id);
            if (cfObject != null) {
                CustomFieldType customFieldType = cfObject.getCustomFieldType();
                if (customFieldType != null && customFieldType.getKey() != null) {
                    if (customFieldType.getKey().equalsIgnoreCase(fCustomerRequestTypeCFKey)) {
                        isRequestTypeCf = true;
                    }//end if
                }// end if
            }// end if
        }// end if
        
        return Response.ok(isRequestTypeCf).build();
    }//end getIsRequestTypeCF()

    /**
     * Method for determining if a custom field is select field.
     *
     * @param id the id of the custom field.
     * @param atlToken the atlassian auth token
     * @return returns true if the the cf is select field, false otherwise.
     */
    @GET
    @RequiresXsrfCheck
    @Path("/isSelectCF")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getIsSelectCF(@QueryParam("id") final String id, 
            @QueryParam("atl_token") final String atlToken) {
        //determine if authorized
        if (!isAuthorized()) {
            return Response.noContent().status(Status.UNAUTHORIZED).build();
        }

        boolean isSelectCf = false;
        
        CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();
        if (cfManager != null) {
            CustomField cfObject = cfManager.getCustomFieldObject(id);
            if (cfObject != null) {
                CustomFieldType customFieldType = cfObject.getCustomFieldType();
                if (customFieldType != null && customFieldType.getKey() != null) {
                    if (customFieldType.getKey().equalsIgnoreCase(fSelectTypeCFKey)) {
                        isSelectCf = true;
                    }//end if
                }// end if
            }// end if
        }// end if
        
        return Response.ok(isSelectCf).build();
    }//end getIsSelectCF()
}// end class.
