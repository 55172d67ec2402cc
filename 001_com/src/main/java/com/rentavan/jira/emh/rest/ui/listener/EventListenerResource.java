/*
 * Serves REST endpoints under /eventlistener that report a user's listener roles, resolve which
 * listener project mapping applies to a project, ping or check a transport, and render a mapping's
 * template assignments as HTML. Project matching walks the sorted mappings and takes the first one
 * whose comma-separated entries match the project, either by key lookup or by regular expression.
 * The transport endpoints pick the first provider from the module factory whose key equals the
 * path's transportKey, and they report provider failures inside a 200 body. Template rendering
 * builds per-event rows into a map, puts it into a Velocity context and renders a single template.
 */
package com.rentavan.jira.emh.rest.ui.listener;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.TransportStatus;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.EventListenerConfigBean;
import com.rentavan.jira.emh.rest.ui.model.SubmissionStatus;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnJsdProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnNonJiraProjTemplMapping;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;
import com.rentavan.jira.emh.ui.ao.JEMHSorter;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

/**
 * Rest resource used for the event listener configuration, transports and template mappings.
 */
@Path("/eventlistener")
public class EventListenerResource extends AbstractJEMHResource
{
    private static final Logger LOG = Logger.getLogger(EventListenerResource.class);
    
    /**
     * Services are held in fields for use by the endpoint methods. Several of them are looked up
     * from ComponentAccessor in the constructor rather than injected.
     */
    private JiraAuthenticationContext fJac;
    private ProjectManager fProjectManager;
    private IJEMHActiveObjectService fAos;
    private JEMHModuleFactory fModuleFactory;
    private JiraDataAccessor fJda;
    private IJEMHGenericContextProvider fContextProvider;
    private ApplicationProperties fApplicationProperties;
    private IJEMHVelocityManager fVelocityManager;
    private IJEMHTemplateManager fTemplateManager;
    private EventTypeManager fEventTypeManager;

    
    public EventListenerResource( final IJEMHActiveObjectService aos, 
                                  final JEMHDataService data, 
                                  final JiraDataAccessor jda,
                                  final IJEMHTemplateManager jemhTemplateManager,
                                  @ComponentImport final PluginLicenseManager plm,
                                  @ComponentImport final JiraAuthenticationContext authenticationContext,
                                  final IJEMHGenericContextProvider jemhGenericContextProvider,
                                  final IJEMHVelocityManager velocityManager)
    {
        // The global and issue permission managers are not constructor parameters, so they are
        // fetched from ComponentAccessor to satisfy the base class.
        super(aos, data, jda, authenticationContext, ComponentAccessor.getGlobalPermissionManager(), ComponentAccessor.getPermissionManager(), plm, velocityManager );
        fAos                    = aos;
        fJda                    = jda;
        fJac                    = authenticationContext;
        fProjectManager         = ComponentAccessor.getProjectManager();
        // The module factory is built over the plugin accessor and supplies the transport
        // providers that ping and checkTransportConfig iterate.
        fModuleFactory          = new JEMHModuleFactory(ComponentAccessor.getPluginAccessor());
        fContextProvider        = jemhGenericContextProvider;
        fApplicationProperties  = ComponentAccessor.getApplicationProperties();
        fVelocityManager        = velocityManager;
        fEventTypeManager       = ComponentAccessor.getEventTypeManager();
        fTemplateManager        = jemhTemplateManager;
    }
    
    
    @Path("/enablement/authinfo/{projectKey}")
    @Produces( { MediaType.APPLICATION_JSON })
    @RequiresXsrfCheck
    @GET
      public Response getUserRoles(@PathParam("projectKey") final String projectKey)
      {
        
        // The project is looked up case-insensitively and passed to isProjectAdmin exactly as the
        // lookup returns it.
        Project project = fProjectManager.getProjectObjByKeyIgnoreCase(projectKey);
        
        
        final boolean isProjectAdmin = isProjectAdmin(project);
        final boolean isSystemOrJiraAdmin = isSystemOrJiraAdmin();

        //return a json with project admin or system admin roles
        final Map<String, String> ret = new HashMap<String, String>();
        
        // Both values are sent as the strings "true" or "false", not as JSON booleans.
        ret.put("admin", Boolean.toString(isSystemOrJiraAdmin));
        // visible requires the feature to be enabled and either role, while admin reports only the
        // system/Jira admin role. For example, a project admin on an enabled install gets
        // admin=false and visible=true.
        ret.put("visible", Boolean.toString(isEnabled() && (isProjectAdmin || isSystemOrJiraAdmin)));

        return Response.ok(ret).build();
      }
    
    
    @Path("/enablement/project/{projectKey}")
    @Produces( { MediaType.APPLICATION_JSON })
    @RequiresXsrfCheck
    @GET
    public  Response getProjectConfig(@PathParam("projectKey") final String projectKey) 
    {
        Response ret;

        Project project = fProjectManager.getProjectObjByKeyIgnoreCase(projectKey);
        
        // Access requires either system/Jira admin or admin of this project, the same two roles
        // reported by getUserRoles.
        if (!isSystemOrJiraAdmin() && !isProjectAdmin(project)) 
        {
            ret = Response.noContent().status(Status.UNAUTHORIZED).build();
        }        
        else 
        {
            JEMHLsnConfigEntity listenerConfig = fAos.getListenerConfiguration();
            // A disabled listener and a project with no matching mapping both return 200 with a
            // SubmissionStatus explaining that no events will fire. The client tells these apart
            // from a real configuration by the shape of the body.
            if(listenerConfig.isListenerEnabled())
            {
                final JEMHSorter sorter = new JEMHSorter();
                // Mappings are put into JEMHSorter order first because the loop stops at the first
                // match, so that order decides which mapping wins when several match.
                List<JEMHLsnProjMapping> allProjectMappings = sorter.sort(listenerConfig.getProjectMappings());
                JEMHLsnProjMapping matchedConfig = null;
                
                for(final JEMHLsnProjMapping jemhLsnProjMapping : allProjectMappings)
                {
                    boolean isMatch = isProjectKeyOrRegexpMatchFor(jemhLsnProjMapping, project);
                    if(isMatch){
                        matchedConfig = jemhLsnProjMapping;
                        break;
                    }
                }
                
                if(matchedConfig != null)
                {
                    // The bean combines the matched mapping with the project and is returned as
                    // that project's listener configuration.
                    final EventListenerConfigBean bean = new EventListenerConfigBean(fJda, fAos,  matchedConfig, project);
                    ret = Response.ok(bean).build();
                }
                else
                {
                    ret = Response.ok(new SubmissionStatus("No Events will fire","No JEMH Event Listener Project Mapping is defined for this project: " + projectKey)).build();
                }
            }
            else{
                ret = Response.ok(new SubmissionStatus("No Events will fire","JEMH Event Listener is currently disabled")).build();
            }
        }
        return ret;    
    }

    
    /** 
     * Helper method
     *
     * @param aMapping mapping whose comma separated project keys or regexps are checked
     * @param project to match key or regex against
     * 
     * @return true if matched, or false
     */
    private boolean isProjectKeyOrRegexpMatchFor(JEMHLsnProjMapping aMapping, Project project) 
    {
        // A null project (unknown key) matches no mapping.
        if (project == null)
        {
            return false;
        }
        final String projectKey = project.getKey();
        // Entries are split on commas and each one is trimmed, so "ABC, X.*" gives the entries ABC
        // and X.*.
        String[] keys = aMapping.getProjectKeys().split(",");
        boolean match = false;

        for(int i=0; i<keys.length; i++)
        {
            String aKeyOrRegexp = keys[i].trim();

            // First: project key matches?
            Project p = fProjectManager.getProjectObjByKeyIgnoreCase(aKeyOrRegexp);
            // A key match compares project IDs after a case-insensitive lookup, so the entry abc
            // matches project ABC.
            if(p != null && p.getId().equals(project.getId())){
                match = true;
                break;
            } 
                // An entry not matched as a key is also tried as a regex, and String.matches needs
                // it to match the whole key. For project XYZ with entries ABC and X.*: ABC doesn't
                // resolve to XYZ and the regex ABC fails, then X.* matches all of XYZ, so the
                // result is true.
                try{
                    // Compiling throws PatternSyntaxException for an entry that is not a valid
                    // regex; the catch below skips that entry and moves on to the next.
                    @SuppressWarnings("unused")
                    Pattern pattern = Pattern.compile(aKeyOrRegexp);  // test exception
                    // regex: check if matches 
                    if(projectKey.matches(aKeyOrRegexp))
                    {
                        match = true;
                        break;
                    }
                }catch (PatternSyntaxException pse) {;} // Eat it... not a regex
        }
        // true as soon as any entry matches, false if none does.
        return match;
    }

    
    /** 
     * Trigger a simple ping of the transport (implemented generically for all transport types) 
     *
     * @param transportKey  key of the transport 
     * @param configId      transport config id
     *
     * @return OK (200) with the ping status, UNAUTHORIZED if not permitted
     */
    @Path("/transport/ping/{transportKey}/{configId}")
    @Produces( { MediaType.APPLICATION_JSON })
    @RequiresXsrfCheck
    @GET
    public  Response ping( @PathParam("transportKey")   String transportKey,
                           @PathParam("configId")  int configId)
    {
        LOG.info("PING: transportKey="+transportKey + ", configId=" + configId);
        // ret is assigned only when a provider with the requested key is found, and the loop stops
        // at the first such provider.
        Response ret = null;
        
        if (isAuthorized()) 
        {
            List<IJEMHTransportProvider> providers = fModuleFactory.getTransportProviders();
            
            for(IJEMHTransportProvider aTransportProvider: providers)
            {
                LOG.info("Found transport: " + aTransportProvider.getName()); 
                if(aTransportProvider.getKey().equals(transportKey))
                {
                    LOG.info("Matched transport: " + aTransportProvider.getName()); 
                    
                    try{
                        // The test message text carries the config id and the current time in GMT.
                        aTransportProvider.sendTestMessage(configId, "config #"+configId+ " hello world @ " + (new Date()).toGMTString());
                        // On success the SubmissionStatus has a null title and a success message.
                        ret = Response.ok(new SubmissionStatus(null,transportKey + " ping with config " + configId + " succeeded")).build();
                    }
                    catch(Exception e)
                    {
                        LOG.error(e.getLocalizedMessage());
                        // A failed send is still answered with 200. The failure appears as a
                        // titled SubmissionStatus carrying the exception message.
                        ret = Response.ok(new SubmissionStatus(transportKey + " ping with config " + configId + " failed",e.getLocalizedMessage())).build();
                    }
                    
                    break;
                }
            }
        } 
        else
        {
            ret = Response.noContent().status(Status.UNAUTHORIZED).build();
        }
        
        return ret;
    }
    
    @Path("/transport/check/{transportKey}/{configId}")
    @Produces( { MediaType.APPLICATION_JSON })
    @RequiresXsrfCheck
    @GET
    public Response checkTransportConfig(@PathParam ("transportKey")final String transportKey,
                                         @PathParam("configId")final int configId )
    {
        Response ret = null;
        
        // Uses the same provider lookup as ping: the first provider whose key equals transportKey.
        // ret stays null if no key matches.
        if (isAuthorized()){
            List<IJEMHTransportProvider> providers = fModuleFactory.getTransportProviders();

            for(final IJEMHTransportProvider aTransportProvider: providers)
            {
                LOG.info("Found transport: " + aTransportProvider.getName()); 
                if(aTransportProvider.getKey().equals(transportKey))
                {
                    LOG.info("Matched transport: " + aTransportProvider.getName()); 

                    try{
                        // The provider's own TransportStatus for this config id is returned
                        // unchanged.
                        TransportStatus transportStatus = aTransportProvider.getTransportStatus(configId);

                        ret = Response.ok(transportStatus).build();

                    }
                    catch(Exception e)
                    {
                        LOG.error(e.getLocalizedMessage());
                        // On any exception a fresh TransportStatus is filled with the current time
                        // as lastError plus the exception message. The client thus receives an
                        // error status inside a 200 reply.
                        TransportStatus transportStatus = new TransportStatus();
                        
                        transportStatus.setLastError(System.currentTimeMillis());
                        transportStatus.setLastErrorMessage(e.getLocalizedMessage());
                        ret = Response.ok(transportStatus).build();
                    }
                    break;
                }
            }
        } 
        else
        {
            ret = Response.noContent().status(Status.UNAUTHORIZED).build();
        }
        return ret;
    }
    
    @Path("/transport/{transportKey}/{mappingId}/renderTemplateInfo")
    @Produces( { MediaType.TEXT_HTML })
    @RequiresXsrfCheck
    @GET
    public Response renderTemplateInfo(@PathParam ("transportKey")final String transportKey,
                                             @PathParam ("mappingId")final int mappingId,
                                             @QueryParam ("type")final String type)
    {
        LOG.info("Getting template sets for: transportKey="+transportKey + ", mappingId=" + mappingId);
        Response ret = null;
        // The user is read before the permission check and is used only to translate event names.
        ApplicationUser user = fJac.getLoggedInUser();
        
        if(!isAuthorized()) {
           ret = Response.noContent().status(Status.UNAUTHORIZED).build();
        } else {

            // ret stays null if no listener project mapping has this id.
            JEMHLsnProjMapping lsnrProjMapping = fAos.getListenerProjectMapping(mappingId);
            
            if (lsnrProjMapping != null)
            {
                // The base URL and encoding come from Jira application properties and are passed
                // to the Velocity render call.
                String baseURL  = fApplicationProperties.getString("jira.baseurl");
                String encoding = fApplicationProperties.getString("webwork.i18n.encoding");
                Boolean isCustomerTemplate = lsnrProjMapping.isCustomerTemplates();
                // The generic context gains transportKey and, when type is non-null, dataMap;
                // these are the values the template receives.
                Map<String, Object> context = fContextProvider.getGenericContext(getLoggedInUser());
                context.put("transportKey", transportKey);
                
                String html = null;
                // The linked map keeps rows in the event-id order produced by the sorts below; its
                // keys are template mapping IDs as strings.
                LinkedHashMap<String, Map<String, String>> dataMap = new LinkedHashMap<>();
                
                // type selects the rows. "jira" and "nonjira" build rows, any other value gives an
                // empty dataMap, and null leaves dataMap out of the context.
                if (type != null)
                {
                    if (type.equals("jira"))
                    {
                        // Get all JIRA template mappings and sort them by Event ID
                        JEMHLsnJiraProjTemplMapping[] jiraTemplateMappings = lsnrProjMapping.getJiraTemplateMappings();
                        // Both the Jira and JSD arrays are sorted by event id so that index i
                        // usually refers to the same event in each. The pairing below relies on
                        // this and falls back to a search where it fails.
                        Arrays.sort(jiraTemplateMappings, Comparator.comparing(JEMHLsnJiraProjTemplMapping::getEventId));
                        
                        // Get all JSD template mappings and sort them by Event ID
                        JEMHLsnJsdProjTemplMapping[] jsdProjTemplateMappings = lsnrProjMapping.getJsdTemplateMappings();
                        Arrays.sort(jsdProjTemplateMappings, Comparator.comparing(JEMHLsnJsdProjTemplMapping::getEventId));
                        
                        for(int i=0; i < jiraTemplateMappings.length; i++)
                        {
                            HashMap<String, String> templateMap = new HashMap<>();
                            JEMHLsnJiraProjTemplMapping mapping = jiraTemplateMappings[i];
                            
                            templateMap.put("mappingId", Integer.toString(mapping.getID()));
                            int eventId = mapping.getEventId();
                            templateMap.put("eventId", Integer.toString(eventId));
                            // Event IDs above zero are resolved to event type names translated for
                            // the user; zero or less shows "0".
                            templateMap.put("eventName", eventId > 0 ? fEventTypeManager.getEventType(Long.valueOf(eventId)).getTranslatedName(user) : "0" );
                            
                            // JIRA Template
                            int templateSetId = mapping.getTemplateSetId();
                            // A template set id above zero marks a custom set, shown by its id and
                            // cached name. Otherwise the row shows N/A and Default.
                            templateMap.put("templateSetId", templateSetId > 0 ? Integer.toString(templateSetId) : "N/A" );
                            templateMap.put("templateName", templateSetId > 0 ? fTemplateManager.getCachedTemplateSetById(templateSetId).getName() : "Default");
                            templateMap.put("isCustomTemplate", templateSetId > 0 ? "true" : "false");
                            
                            // JSD Template
                            if(isCustomerTemplate)
                            {	
                            	// Customer (JSD) template names are added only when the mapping
                            	// uses customer templates. The JSD entry at the same index is used
                            	// when its event id agrees; otherwise, or when the JSD array is
                            	// shorter, the first JSD entry with that event id is searched for,
                            	// with None if there is none. For Jira events [1,2,5] and JSD
                            	// [1,5]: event 1 pairs directly, event 2 meets JSD event 5 and
                            	// finds nothing (None), and event 5 lies past the JSD array and is
                            	// found by the search.
                            	if(i>= jsdProjTemplateMappings.length)
                            	{
                            		String foundJsdTemplate = "None";
                            		
                            		for(JEMHLsnJsdProjTemplMapping jsdTemplateMap : jsdProjTemplateMappings)
                            		{
                            			if(jsdTemplateMap.getEventId() == eventId)
                            			{
                            				int jsdTemplateId = jsdTemplateMap.getTemplateSetId();
                            				// A found JSD mapping whose template set id is zero or
                            				// less shows Default rather than a set name.
                            				foundJsdTemplate = jsdTemplateId > 0 ? fTemplateManager.getCachedTemplateSetById(jsdTemplateId).getName() : "Default" ;
                            				break;									
                            			}
                            		}
                            		templateMap.put("customerTemplateName", foundJsdTemplate);
                            	}
                            	else
                            	{
                            		// Positional lookup, valid because i is below the JSD array
                            		// length on this branch.
                            		JEMHLsnJsdProjTemplMapping jsdMapping = jsdProjTemplateMappings[i];
                            		int jsdEventId = jsdMapping.getEventId();
                            		if(jsdEventId != eventId) // Ensure the Event ID is the same
                            		{
                            			String foundJsdTemplate = "None";
                            			
                            			for(JEMHLsnJsdProjTemplMapping jsdTemplateMap : jsdProjTemplateMappings)
                                		{
                                			if(jsdTemplateMap.getEventId() == eventId)
                                			{
                                				int jsdTemplateId = jsdTemplateMap.getTemplateSetId();
                                				foundJsdTemplate = jsdTemplateId > 0 ? fTemplateManager.getCachedTemplateSetById(jsdTemplateId).getName() : "Default" ;
                                				break;
                                			}
                                		}
                            			templateMap.put("customerTemplateName", foundJsdTemplate);
                            		}
                            		else
                            		{
                            			int jsdTemplateSetId = jsdMapping.getTemplateSetId();
                            			templateMap.put("customerTemplateName", jsdTemplateSetId > 0 ? fTemplateManager.getCachedTemplateSetById(jsdTemplateSetId).getName() : "Default");
                            		}
                            	}
                            } 
                            // Each row is stored under its template mapping's ID as a string.
                            dataMap.put(Integer.toString(mapping.getID()), templateMap);
                        } 
                    }
                    else if (type.equals("nonjira"))
                    {
                        JEMHLsnNonJiraProjTemplMapping[] nonJiraTemplateMappings = lsnrProjMapping.getNonJiraTemplateMappings();
                        // Non-Jira mappings get the same row fields as Jira ones, except that
                        // there is no customer template pairing.
                        Arrays.sort(nonJiraTemplateMappings, Comparator.comparing(JEMHLsnNonJiraProjTemplMapping::getEventId));
                        
                        for(int i=0; i < nonJiraTemplateMappings.length; i++)
                        {
                            HashMap<String, String> templateMap = new HashMap<>();
                            JEMHLsnNonJiraProjTemplMapping mapping = nonJiraTemplateMappings[i];
                            
                            templateMap.put("mappingId", Integer.toString(mapping.getID()));
                            int eventId = mapping.getEventId();
                            templateMap.put("eventId", Integer.toString(eventId));
                            templateMap.put("eventName", eventId > 0 ? fEventTypeManager.getEventType(Long.valueOf(eventId)).getTranslatedName(user) : "0" );
                            int templateSetId = mapping.getTemplateSetId();
                            templateMap.put("templateSetId", templateSetId > 0 ? Integer.toString(templateSetId) : "N/A" );
                            templateMap.put("templateName", templateSetId > 0 ? fTemplateManager.getCachedTemplateSetById(templateSetId).getName() : "Default");
                            templateMap.put("isCustomTemplate", templateSetId > 0 ? "true" : "false");
                            dataMap.put(Integer.toString(mapping.getID()), templateMap);
                        }       
                    }
                    
                    context.put("dataMap", dataMap);
                }
                
                try{
                    // Renders the mapping view template from the issuelistener template folder
                    // using the assembled context.
                    html = fVelocityManager.getEncodedBody("templates/com/rentavan/jira/jemh/ui/issuelistener/", "template-mapping-view.vm", baseURL, encoding, context);
                }
                catch (VelocityException ve)
                {
                    // A Velocity failure is only logged. html stays null, so the response below
                    // becomes 500.
                    LOG.error("Problem rendering template set view: "  + ve.getLocalizedMessage());
                }
                if (html != null)
                { 
                    // The trimmed HTML is returned as the text/html body.
                    ret = Response.ok(html.trim()).build();
                }
                else
                {
                    ret = Response.noContent().status(Status.INTERNAL_SERVER_ERROR).build();
                }
            }
        }
        return ret;
    }
}
