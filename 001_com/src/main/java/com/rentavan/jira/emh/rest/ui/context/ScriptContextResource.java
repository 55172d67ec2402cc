package com.rentavan.jira.emh.rest.ui.context;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.extension.fieldproc.regexp.RegexpScriptResult;
import com.rentavan.jira.emh.api.pm.CustomFieldResult;
import com.rentavan.jira.emh.api.pm.ScriptRuleResult;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.service.DefaultConfigAdapter;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.contextutil.JEMHProjectMapperUtils;
import com.rentavan.jira.emh.service.contextutil.JEMHThreadMatchUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Script engine context service.
 * <p>
 * To return context for a set of scripts provided available, when editing each type.
 * <p>
 * Service to return information about JEMH script context. Similar of the existing admin view for
 * mapping engine content but unique to scriptlets and providing more context depending on view.
 */
@Path("contexts")
@AnonymousAllowed
@Produces(MediaType.APPLICATION_JSON)
public class ScriptContextResource extends AbstractJEMHResource {

	/**
	 * Local instance of Log4j logger.
	 */
	protected static final Logger LOG = Logger.getLogger(ScriptContextResource.class);
	
	private final IJEMHGenericContextProvider fContextProvider;
	private final JiraAuthenticationContext fAuthContext;
	private final DefaultJEMHSystemConfigHelper fConfigHelper;
	private final JEMHDataService fDataService;
	
	/**
	 * Instantiate the resource with the services it needs.
	 */
	
	public ScriptContextResource(IJEMHActiveObjectService activeObjectService, JEMHDataService data, JiraDataAccessor jda, @ComponentImport JiraAuthenticationContext authenticationContext,
			@ComponentImport GlobalPermissionManager globalPermissionManager, @ComponentImport PluginLicenseManager plm, IJEMHGenericContextProvider provider,
			IJEMHVelocityManager velocityManager) {

		super(activeObjectService, data, jda, authenticationContext, globalPermissionManager, ComponentAccessor.getPermissionManager(), plm, velocityManager);
		fContextProvider = provider;
		fAuthContext = authenticationContext;

		JEMHSupport support = new JEMHSupport(activeObjectService, data, jda, plm, velocityManager);
		fConfigHelper = new DefaultJEMHSystemConfigHelper(support);
		fDataService = data;
	}
	
	/**
	 * The endpoint to get the custom field script context, built from the generic context
	 * plus a fake message and its subject and recipients.
	 */
	@GET @Path("/customfield") @Produces(MediaType.APPLICATION_JSON) @RequiresXsrfCheck
	public Response getCustomFieldContext(){
		
		// Each endpoint checks authorization first, despite the class-level anonymous access. A
		// refused caller gets 401 with no body.
		if(!isAuthorized()){
			//means not authorized, no action and just return unauthorized...
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}
		
		//get base context information first.
		Map<String, Object> context = fContextProvider.getGenericScriptContext();
		//expose a default config adapter
		context.put("config", new DefaultConfigAdapter());
		// Placeholder text, so scripts that read "body" have something to show while being edited.
		context.put("body", "message body");
		
		// A failure here is only logged and the context is still returned. If the message cannot
		// be built, "message" is absent. If the update fails, "message" is present but subject and
		// recipient entries may be missing.
		try {
			Message fakeMessage = getFakeMessage();
			context.put("message", fakeMessage);
			//make sure to fetch email message provided information!!!
			EMHMailAndUserUtils.updateContextWithSubjectAndRecipients(context, fakeMessage);
		} catch (MessagingException | IOException e) {

			LOG.error("Failed to update script context with fake message", e);
		}

		//see if able or convert Objects into set available in the service response
		List<ScriptContextItemBean> contextItemBeans = parseContextMap(new TreeMap<String, Object>(context));
		//process key details to generate a JSON object to return
		ScriptContextBean bean = new ScriptContextBean(contextItemBeans);
		
		return Response.ok(bean).build();
	}
	
	/**
	 * The script rule context is the engine context plus its result holders and the thread and
	 * project mapper helpers.
	 */
	@GET @Path("/scriptrule") @Produces(MediaType.APPLICATION_JSON) @RequiresXsrfCheck
	public Response getScriptRuleContext(){
		if(!isAuthorized()){
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}

		// These puts come after the generic and fake entries, so they replace any entries with the
		// same keys.
		Map<String, Object> context = createScriptEngineContextMap();
		context.put("result", new ScriptRuleResult());
		context.put("resultMap", new HashMap<>());
		context.put("jemhThreadUtils", new JEMHThreadMatchUtils());
		context.put("jemhMapperUtils", new JEMHProjectMapperUtils());

		//process key details to generate a JSON object to return
		List<ScriptContextItemBean> items = parseContextMap(new TreeMap<String, Object>(context));
		ScriptContextBean bean = new ScriptContextBean(items);

		return Response.ok(bean).build();
	}

	@GET @Path("/scriptfp") @Produces(MediaType.APPLICATION_JSON) @RequiresXsrfCheck
	public Response getScriptFieldProcContext(){
		if(!isAuthorized()){
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}

		Map<String, Object> context = createScriptEngineContextMap();
		context.put("resultMap", new HashMap<String, String>());
		context.put("jemhThreadUtils", new JEMHThreadMatchUtils());
		context.put("jemhMapperUtils", new JEMHProjectMapperUtils());

		//process key details to generate a JSON object to return
		List<ScriptContextItemBean> items = parseContextMap(new TreeMap<String, Object>(context));
		ScriptContextBean bean = new ScriptContextBean(items);

		return Response.ok(bean).build();
	}
	
	/**
	 * The pre-processing task context adds only an empty header bean map to the engine context.
	 */
	@GET @Path("/scriptpreproc") @Produces(MediaType.APPLICATION_JSON) @RequiresXsrfCheck
	public Response getScriptPreProcTaskContext(@QueryParam("atl_token") String atlToken){
		if(!isAuthorized()){
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}

		Map<String, Object> context = createScriptEngineContextMap();
		context.put("headerBeans", new HashMap<String, Object>());

		//process key details to generate a JSON object to return
		List<ScriptContextItemBean> items = parseContextMap(new TreeMap<String, Object>(context));
		ScriptContextBean bean = new ScriptContextBean(items);

		return Response.ok(bean).build();
	}

	/**
	 * The custom field default context is like the field processor one, plus a CustomFieldResult
	 * holder.
	 */
	@GET @Path("/scripcfdefault") @Produces(MediaType.APPLICATION_JSON) @RequiresXsrfCheck
	public Response getScriptCfDefaultContext(){
		if(!isAuthorized()){
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}

		Map<String, Object> context = createScriptEngineContextMap();

		context.put("resultMap", new HashMap<String, String>());
		context.put("jemhThreadUtils", new JEMHThreadMatchUtils());
		context.put("jemhMapperUtils", new JEMHProjectMapperUtils());
		context.put("result", new CustomFieldResult());

		//process key details to generate a JSON object to return
		List<ScriptContextItemBean> items = parseContextMap(new TreeMap<String, Object>(context));
		ScriptContextBean bean = new ScriptContextBean(items);

		return Response.ok(bean).build();
	}

	@GET @Path("regexp") @Produces(MediaType.APPLICATION_JSON) @RequiresXsrfCheck
	public Response getRegexpValueScriptContext(){
		if(!isAuthorized()){
			return Response.noContent().status(Response.Status.UNAUTHORIZED).build();
		}

		Map<String, Object> context = fContextProvider.getGenericScriptContext();

		//result holder for the regexp value script
		context.put("valueMatch", new RegexpScriptResult());
		//the logged in user
		context.put("contextUser", ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser());
		// Placeholder body that explains where the regexp is applied.
		context.put("body", "Email content to apply search, see 'Search in Subject'");
		
		try {
			Message fakeMessage = getFakeMessage();
			context.put("message", fakeMessage);
			//make sure to fetch email message provided information!!!
			EMHMailAndUserUtils.updateContextWithSubjectAndRecipients(context, fakeMessage);
		} catch (MessagingException | IOException e) {

			LOG.error("Failed to update script context with fake message", e);
		}
		
		//process key details to generate a JSON object to return
		List<ScriptContextItemBean> items = parseContextMap(new TreeMap<String, Object>(context));
		ScriptContextBean bean = new ScriptContextBean(items);

		return Response.ok(bean).build();
	}

	/**
	 * Generic context first, then fake additions. On a shared key, the fake addition wins because
	 * putAll overwrites.
	 */
	private Map<String, Object> createScriptEngineContextMap(){
		Map<String, Object> context = fContextProvider.getGenericScriptContext();
		//make sure to add generated fake items...
		context.putAll(fContextProvider.getFakeScriptContextAdditions());

		return context;
	}

	
	/**
	 * Convert the script engine context entries into item beans describing name, class, API doc URL and value.
	 * 
	 * @param contextMap the script context entries
	 * @return the item beans, one per entry
	 */
	private List<ScriptContextItemBean> parseContextMap(Map<String, Object> contextMap){
		// Items are added in the input map's iteration order, which is key order for the TreeMap
		// callers.
		List<ScriptContextItemBean> items = new LinkedList<ScriptContextItemBean>();
		for(Entry<String, Object> contextEntry : contextMap.entrySet()){
			String contextKey = contextEntry.getKey();
			Object contextObj = contextEntry.getValue();
			String className = null;
			String classURL = null;

			if(contextKey != null){
				className = getName(contextObj);
				// getName returns the text "null" for a null value. Such entries get an empty URL,
				// while unmapped class names get a null URL.
				classURL = !className.equals("null") ? resolveClassUrl(className) : "";
			}

			// The value is filled in even when no class name or URL was resolved.
			String value = getValue(contextObj);
			//build an object to allow type conversion JSON...
			items.add(new ScriptContextItemBean(contextEntry.getKey(), className, classURL, value));
		}

		return items;
	}
	
	
	/**
	 * Make sure to return a JEMH fake message to provide the context in the same as does when process.
	 * 
	 * @return the fake message
	 * @throws MessagingException
	 * @throws IOException 
	 */
	private Message getFakeMessage() throws MessagingException, IOException{
	
		final byte[] fakeMessageData = fDataService.getFakeMessageData();
		// A null Session is passed because the message is only parsed to fill the context, never
		// sent. Parsing bad data throws MessagingException.
		return new MimeMessage((Session) null, new ByteArrayInputStream(fakeMessageData));
	}
	
	private String getName(Object contextObj){
		// The text "null" stands for a missing value, and callers compare against it.
		String name = "null";
		if(contextObj != null){
			// For arrays the element type is named, so the docs link points at the element class
			// rather than the array.
			if(contextObj.getClass().isArray())
				name = contextObj.getClass().getComponentType().getCanonicalName();
			else
				name = contextObj.getClass().getCanonicalName();

			// Generated proxy class names mean nothing to a script author, so the value's text is
			// used instead.
			if(name.startsWith("com.sun.proxy.$Proxy")) {
				//proxies have no useful class name, use the value text instead
				name = getValue(contextObj);
			}
		}
		return name;
	}
	
	private String getValue(Object contextObj){
		if(contextObj != null){
			String val = "";
			// For arrays, the type name such as "java.lang.String[]" is shown instead of the
			// contents.
			if(contextObj.getClass().isArray())
				val = contextObj.getClass().getCanonicalName();
			else
				val = contextObj.toString();

			// Cuts everything from the first '@', so a default toString like "a.b.Foo@1f2e3d"
			// becomes "a.b.Foo". A leading '@' (index 0) is kept.
			int atIdx = val.indexOf('@');
			if(atIdx > 0)
				val = val.substring(0, atIdx);

			return val;
		}else{
			return "null";
		}	
	}
	
	
	/**
	 * Maps a class name to a browsable API docs page. Returns null for a null name or for a class
	 * with no known docs.
	 */
	private String resolveClassUrl(String name){
		String ret = null;
		if(name != null){

			// Fetched once up front because several branches below build URLs from it.
			final String jemhApiVersion = fConfigHelper.getJemhApiVersion();
			// Drops a nested or generated suffix, so "a.b.Outer$Inner" resolves to the "a.b.Outer"
			// page.
			if(name.indexOf('$') != -1)
				name = name.substring(0, name.indexOf('$'));

			// The implementation class has no docs page of its own, so its interface is linked
			// instead.
			if(name.equals("com.atlassian.jira.datetime.DateTimeFormatterImpl"))
				name = "com.atlassian.jira.datetime.DateTimeFormatter";

			String baseurl = null;
			//if known details then set the base URL to append API docs info
			if(name.startsWith("com.atlassian.core.")){
				baseurl = "https://docs.atlassian.com/atlassian-core/5.0.8/atlassian-core/apidocs/";
			}else if(name.startsWith("com.atlassian.plugin.")){
				baseurl = "https://docs.atlassian.com/DAC/javadoc/plugins/2.10/reference/";
			}else if(name.startsWith("com.atlassian.")){
				baseurl = "https://docs.atlassian.com/jira/"+fConfigHelper.getJiraApiVersion()+"/";
			}else if(name.startsWith("java.")){
				baseurl = "https://docs.oracle.com/javase/8/docs/api/";
			}else if(name.startsWith("org.apache.velocity.")){
				baseurl = "https://velocity.apache.org/engine/2.0/apidocs/";
			}else if(name.startsWith("org.apache.commons.lang.")){
				baseurl = "http://commons.apache.org/proper/commons-lang/javadocs/api-2.6/";
			}else if(name.startsWith("javax.mail.")){
				baseurl = "https://javaee.github.io/javamail/docs/api/";
			}else if(name.startsWith("com.rentavan.jira.emh.api.")){
				baseurl = "http://api-docs.example/JEMH/"+jemhApiVersion+"/";
			}
			//With a base URL path do append class URL resolved name
			if(baseurl != null){
				// For example, "java.util.Map" becomes the base URL plus "java/util/Map.html".
				ret = baseurl + name.replace('.', '/') + ".html";
			}else{
				// Implementation classes without public docs are mapped one by one to the page of
				// the API interface they expose. Any other name leaves the result null.
				if(name.equals("com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils")){
					ret = "http://api-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/IJEMHVelocityContextUtils.html";
				}else if(name.equals("com.rentavan.jira.emh.velocity.JemhDateUtils")){
					ret = "http://api-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/util/IJEMHVelocityDateUtil.html";
				}else if(name.equals("com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager")){
					ret = "http://api-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/util/IJEMHDirectiveSetLinkManager.html";
				}else if(name.equals("com.rentavan.jira.emh.service.security.SafeGroupManager")){
					ret = "https://docs.atlassian.com/software/jira/docs/api/"+fConfigHelper.getJiraApiVersion()+"/com/atlassian/jira/security/groups/RequestCachingGroupManager.html";
				}else if(name.equals("com.rentavan.jira.emh.service.security.SafeTextUtils")){
					ret = "http://api-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/util/ISafeTextUtils.html";
				}else if(name.equals("com.rentavan.jira.emh.service.contextutil.JEMHThreadMatchUtils")){
					ret = "http://api-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/IJEMHThreadMatchUtils.html";
				}else if(name.equals("com.rentavan.jira.emh.service.contextutil.JEMHProjectMapperUtils")){
					ret = "http://api-docs.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/IJEMHProjectMapperUtils.html";
				}else if(name.equals("com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectSchemaFacadeImpl")){
					ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectSchemaFacade.html";
				}else if(name.equals("com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectTypeFacadeImpl")){
					ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectTypeFacade.html";
				}else if(name.equals("com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectTypeAttributeFacadeImpl")){
					ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectTypeAttributeFacade.html";
				}else if(name.equals("com.riadalabs.jira.plugins.insight.channel.external.api.facade.impl.ObjectFacadeImpl")){
					ret = "https://docs.atlassian.com/insight/8.9.2/com/riadalabs/jira/plugins/insight/channel/external/api/facade/ObjectFacade.html";
				}
			}
		}
		
		return ret;
	}
}
