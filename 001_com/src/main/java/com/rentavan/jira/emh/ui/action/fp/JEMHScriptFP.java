/*
 * Backs an admin web screen that edits the script settings of one configuration profile. A request
 * first calls setConfigId, which loads the configuration, its profile entity and its script
 * entity, and then reads the profile bean from the cache; if the configuration has no script
 * entity yet, one is created and saved. doExecute and doEdit only prepare the view, while doUpdate
 * copies the posted form fields onto the script entity, saves it and redirects back to the profile
 * view. The remaining getters feed the template: installed engines, test cases, and the generic
 * script context keys with a type name, string form and documentation link for each value.
 */
package com.rentavan.jira.emh.ui.action.fp;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ScriptFPConfigBean;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.ui.model.TestCaseBean;
import com.rentavan.jira.emh.service.DefaultJEMHSystemConfigHelper;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.action.JEMHTabActionSupport;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHScriptFPEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTestCaseEmailEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Web sudo is required, and only GET and POST are accepted; the method annotations below narrow
 * each action to one of these.
 */
@WebSudoRequired
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@SuppressWarnings({"serial"})
public class JEMHScriptFP extends JEMHTabActionSupport {

	private static final Logger LOG = Logger.getLogger(JEMHScriptFP.class);
	private final transient IJEMHGenericContextProvider fContextProvider;
	private final transient IJEMHActiveObjectService fAos;
	private final transient DefaultJEMHSystemConfigHelper fSystemConfigHelper;
	private final transient IJEMHScriptEngineManager fSem;
	private final transient ProjectManager fProjectManager;
	private final transient IJEMHCacheManager fJemhCacheManager;
	private final transient IJEMHAdviceManager fAdviceManager;
	// These five fields stay null until setConfigId runs with a non-empty id, and most getters
	// dereference them.
	private transient JEMHScriptFPEntity fJEMHScriptFPEntity;
	private transient ProfileBean fProfileBean;
	private transient JEMHConfigEntity fConfigEntity;
	private transient Map<String, Object> fGenericContext;
	private transient JEMHProfileEntity fProfileEntity;
	// Set only by doExecute and read by the view through isEditAction.
	private boolean fIsEditAction;
	// The form setters fill these four fields, and doUpdate writes them onto the script entity.
	private String fLanguage;
	private String fEngine;
	private String fScript;
	private String fDescription;
	

	public JEMHScriptFP(final JiraStaticAccessor accessor, final JEMHDataService dataService, final IJEMHActiveObjectService aos,
		final JiraDataAccessor jiraDataAccessor, final IJEMHScriptEngineManager sem,
		final IJEMHGenericContextProvider contextProvider,
		@ComponentImport final PluginLicenseManager plm,
		final IJEMHCacheManager jemhCacheManager,
		final ResourceBundleMessageSourceExtension resourceBundleMessageSourceExtension,
		final IJEMHVelocityManager velocityManager,
		final IJEMHAdviceManager adviceManager){

		super(accessor, dataService, aos, jiraDataAccessor, plm,resourceBundleMessageSourceExtension,velocityManager);

		fAos = aos;
		
		fSem = sem;		
		setCustomEditType("scriptfp");
		
		fProjectManager = ComponentAccessor.getProjectManager();
		
		//Capture the generic context at the start
		fContextProvider = contextProvider;
		// The context map is fetched once, and the key, value and link getters all read this same
		// instance, so the additions made in getGenericScriptContextKeys stay visible to later
		// lookups.
		fGenericContext = contextProvider.getGenericScriptContext();
		
		// Supplies the Jira and plugin API versions that getUrlFrom puts into documentation links.
		fSystemConfigHelper = new DefaultJEMHSystemConfigHelper(getSupport());
		fJemhCacheManager = jemhCacheManager;
		
		fAdviceManager = adviceManager;
	}

	@Override
	public String getTabClassAddition(final String tabName){
		// Only the "profiles" tab gets the selected class, and only when support is enabled;
		// otherwise the result is an empty string.
		return this.isSupportEnabled()?(tabName.equals("profiles")?"aui-nav-selected":""):"";
	}

	@RequiresXsrfCheck
	@SupportedMethods( RequestMethod.GET )
	public String doEdit() {
		return doExecute();
	}

	public void setConfigId(final String value){
		// A null or empty id loads nothing, and a non-numeric id makes parseInt throw
		// NumberFormatException.
		if((value != null) && (value.length() > 0)){
			fConfigEntity = fAos.getConfigurationById(Integer.parseInt(value));
			fProfileEntity = fConfigEntity.getJEMHProfileEntity();
			fJEMHScriptFPEntity = fConfigEntity.getScriptConfiguration();
			if(fJEMHScriptFPEntity==null){
				//If we are going to create a record lets put an ECMAScript default one in here.
				try{
					//Find an ECMAScript engine name if you can
					String relatedEngine = null;
					// The loop never breaks, so if several engines report ECMAScript the last one
					// wins; if none do, relatedEngine stays null and is passed on as null.
					final List<ScriptBean> installedScriptEngines = fSem.getInstalledScriptEngines();
					for(final ScriptBean installedScriptEngine:installedScriptEngines){
						if(installedScriptEngine.getLanguage().equals("ECMAScript")){
							relatedEngine = installedScriptEngine.getEngine();
						}
					}
					fJEMHScriptFPEntity = fAos.createScriptConfigEntity(relatedEngine);
					fJEMHScriptFPEntity.setConfiguration(fConfigEntity);
					// The new entity is linked and saved at once, so loading the screen with a GET
					// already persists a default record.
					fAos.saveJEMHConfigEntity(fJEMHScriptFPEntity, fProfileEntity);
				} catch (final Exception e) {
					LOG.error("Unable to Create Script FP, an error occurred trying to find related Engine.", e);
				}
			}
			// Runs whether or not the default entity was created, so the profile bean is loaded
			// either way.
			updateProfileBean();
		}
	}

	private void updateProfileBean() {
		fProfileBean = fJemhCacheManager.getProfile(fProfileEntity.getID());
	}

	@Override
	@RequiresXsrfCheck
	@SupportedMethods( RequestMethod.GET )
	public String doExecute(){
		// Marks the request as an edit so the template renders the edit form.
		fIsEditAction = true;
		setupConfigSection();
		return "success";
	}

	@RequiresXsrfCheck
	@SupportedMethods( RequestMethod.POST )
	public String doUpdate(){
		// With no script entity nothing is saved, but the redirect below still happens when there
		// are no errors.
		if(fJEMHScriptFPEntity!=null){
			// Each save stamps the current time and the key of the logged-in user.
			fJEMHScriptFPEntity.setUpdated(new Timestamp(System.currentTimeMillis()));
			fJEMHScriptFPEntity.setUpdatedBy(getLoggedInUser().getKey());
			fJEMHScriptFPEntity.setDescription(fDescription);
			fJEMHScriptFPEntity.setEngine(fEngine);
			fJEMHScriptFPEntity.setLanguage(fLanguage);
			fJEMHScriptFPEntity.setScript(fScript);
			fAos.saveJEMHConfigEntity(fJEMHScriptFPEntity, fProfileEntity);
		}
		// Without errors the action redirects to the profile configuration view, carrying the
		// profile id, form section and form token, and returns null so no view is rendered; with
		// errors the form is shown again.
		if(!hasAnyErrors()){
			final String url  = "/secure/admin/jemh/JEMHConfiguration!view.jspa?profileId=" + fProfileBean.getProfileId() + "&section=" + getJemhFormSection() +"&atl_token=" + getFormToken();
			getRedirect( url );
			return null;
		}
		return "success";
	}

	public int getProfileID(){
		return fProfileBean.getProfileId();
	}

	public boolean isEditAction(){
		return fIsEditAction;
	}

	// Engine names are compared case-insensitively, and a null on either side counts as no match;
	// for example "Nashorn" and "nashorn" match.
	public boolean isEngineSelected(final ScriptFPConfigBean scriptConfig,final ScriptBean engineOption){
		Boolean match = null;
		final String scriptEngine = scriptConfig.getEngine();
		if( 	(scriptEngine != null) &&
		 		(engineOption.getEngine()!=null) &&
		 		(scriptEngine.equalsIgnoreCase(engineOption.getEngine())) ){
			match = true;
		}else{
			match = false;
		}
		return match;
	}

	public void setScriptContent(final String script){
		fScript = script;
	}

	public void setScriptLanguage(final String languageEngine){
		// The value has the form language_engine, so "ECMAScript_nashorn" sets language
		// "ECMAScript" and engine "nashorn". Without an underscore only the language is set and
		// fEngine keeps any value from setScriptEngine. Text after a second underscore is dropped.
		final String[] parts = languageEngine.split("_");
		fLanguage = parts[0];
		if(parts.length > 1){
			fEngine = parts[1];
		}
	}

	public void setScriptEngine(final String engine){
		fEngine = engine;
	}

	public void setDescription(final String description){
		fDescription = description;
	}

	public List<ScriptBean> getInstalledScriptEngines() throws Exception {
		return fSem.getInstalledScriptEngines();
	}

	public List<TestCaseBean> getProjectTestCases(){
		// Each test-case email of the current profile is wrapped in a TestCaseBean, in the order
		// the service returns them.
		final JEMHTestCaseEmailEntity[] all = fAos.getAllTestCaseEmails(fProfileEntity);
		final List<TestCaseBean> testCases= new ArrayList<TestCaseBean>();
		for(int i=0;i< all.length;i++){
			final TestCaseBean aBean = new TestCaseBean(all[i]);
			testCases.add(aBean);
		}
		return testCases;
	}

	public Project getProject(final String key){
		// The project key is matched without regard to case.
		return fProjectManager.getProjectObjByKeyIgnoreCase(key);
	}

	public @HtmlSafe List<String> getGenericScriptContextKeys() {
		// Each call merges the fake additions into the shared context and replaces resultMap with
		// a fresh empty map, so repeated calls overwrite entries instead of adding new ones. The
		// keys come back sorted alphabetically.
		fGenericContext.putAll(fContextProvider.getFakeScriptContextAdditions());
		fGenericContext.put("resultMap", new HashMap<>());
		final List<String> keys = new ArrayList<String>(fGenericContext.keySet());
		Collections.sort(keys);
		return keys;
	}

	public @HtmlSafe String getUrlForContextKey(final String key) {
		String ret = null;
		final Object o = fGenericContext.get(key);
		if(o!=null){
			String asName;
			// For an array the component type is used, so a String[] value links to the String
			// documentation.
			if(o.getClass().isArray()){
				asName = o.getClass().getComponentType().getName();
			}else{
				asName = o.getClass().getName();
			}
			// JDK dynamic proxies have generated class names, so the part of toString before '@'
			// is used instead; if '@' is missing or at index 0, the proxy name is kept.
			if(asName.startsWith("com.sun.proxy.$Proxy")){
				//Look for good ol toString to end in an @ and strip it.
				final String clazzStr = o.toString();
				final int atIdx = clazzStr.indexOf('@');
				if(atIdx>0){
					asName = clazzStr.substring(0, atIdx);
				}
			}
			// Null is returned when no documentation mapping fits the name.
			ret = getUrlFrom(asName);
		}
		return ret;
	}

	private String getUrlFrom(String name) {
		String ret = null;
		final String jemhApiVersion = fSystemConfigHelper.getJemhApiVersion();
		if(name!=null){
			// The nested-class suffix is cut off, so "java.util.Map$Entry" becomes
			// "java.util.Map".
			if(name.indexOf('$') != -1){
				name = name.substring(0, name.indexOf('$'));
			}
			// The implementation class is mapped to its interface, which is the type that has
			// documentation.
			if(name.equals("com.atlassian.jira.datetime.DateTimeFormatterImpl") ){
				name = "com.atlassian.jira.datetime.DateTimeFormatter";
			}
			/* Get the URL Base for the class, based on the package name. Basically fit the package name and compare to
			 * broad names.
			 */
			String baseurl = null;
			// Order matters: the exact TextUtils match and the narrower com.atlassian.core and
			// com.atlassian.plugin prefixes must be tested before the broad com.atlassian prefix.
			if(name.equals("com.opensymphony.util.TextUtils")){
				baseurl = "https://code.google.com/p/oscore/source/browse/trunk/src/java";
			}else if(name.startsWith("com.atlassian.core.")){
				baseurl = "https://docs.atlassian.com/atlassian-core/5.0.8/atlassian-core/apidocs/";
			}else if(name.startsWith("com.atlassian.plugin.")){
				baseurl = "https://docs.atlassian.com/DAC/javadoc/plugins/2.10/reference/";
			}else if(name.startsWith("com.atlassian.")){
				baseurl = "https://docs.atlassian.com/jira/"+ fSystemConfigHelper.getJiraApiVersion()+"/";
			}else if(name.startsWith("java.")){
				baseurl = "https://docs.oracle.com/javase/8/docs/api/";
			}else if(name.startsWith("org.apache.velocity.")){
				baseurl = "https://velocity.apache.org/engine/2.0/apidocs/";
			}else if(name.startsWith("org.apache.commons.lang.")){
				baseurl = "http://commons.apache.org/proper/commons-lang/javadocs/api-2.6/";
			}else if(name.startsWith("javax.mail.")){
				baseurl = "https://javaee.github.io/javamail/docs/api/";
			}else if(name.startsWith("com.rentavan.jira.emh.api.")){
				baseurl = "http://apidocs.vendor.example/JEMH/"+jemhApiVersion+"/";
			}
			if(baseurl != null){
				// Package dots become path separators, so "java.util.List" gives the base followed
				// by "java/util/List.html".
				ret = baseurl + name.replace('.', '/') +".html";
			}else if(name.equals("com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils")){
				ret = "http://apidocs.vendor.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/IJEMHVelocityContextUtils.html";
			}else if(name.equals("com.rentavan.jira.emh.velocity.JemhDateUtils")){
				ret = "http://apidocs.vendor.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/util/IJEMHVelocityDateUtil.html";
			}else if(name.equals("com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager")){
				ret = "http://apidocs.vendor.example/JEMH/"+jemhApiVersion+"/com/rentavan/jira/emh/api/util/IJEMHDirectiveSetLinkManager.html";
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
		return ret;
	}

	public @HtmlSafe String getGenericContextValue(final String key) {
		String name = null;
		final Object o = fGenericContext.get(key);
		if(o!=null){
			// The canonical name is used here, so arrays show with "[]", unlike the component type
			// that getUrlForContextKey uses.
			final String nameStr = o.getClass().getCanonicalName();
			if(nameStr.startsWith("com.sun.proxy.$Proxy")){
				//Look for good ol toString to end in an @ and strip it.
				final String clazzStr = o.toString();
				final int atIdx = clazzStr.indexOf('@');
				if(atIdx>0){
					name = clazzStr.substring(0, atIdx);
				}
			}else{
				name = nameStr;
			}
			//Now lets see if we can jig it from com.rentavan to com.rentavan.jira.emh.api
			if((name !=null) && name.startsWith("com.rentavan") ){
				if(name.equals("com.rentavan.jira.emh.service.contextutil.JEMHVelocityContextUtils")){
					name = "com.rentavan.jira.emh.api.IJEMHVelocityContextUtils";
				}else if(name.equals("com.rentavan.jira.emh.velocity.JemhDateUtils")){
					name = "com.rentavan.jira.emh.api.util.IJEMHVelocityDateUtil";
				}else if(name.equals("com.rentavan.jira.emh.service.DefaultDirectiveSetLinkManager")){
					name = "com.rentavan.jira.emh.api.util.IJEMHDirectiveSetLinkManager";
				}
			}
		}else{
			// A missing key and a null value both give this placeholder.
			name = "(null) really";
		}
		return name ;
	}

	public ProfileBean getProfile(){
		return fProfileBean;
	}

	public @HtmlSafe String getGenericContextValueAsString(final String key) {
		String name;
		final Object o = fGenericContext.get(key);
		if(o!=null){
			// The toString text is cut at the first '@', so "Foo@1a2b" becomes "Foo"; an '@' at
			// index 0 leaves the text whole.
			name = o.toString();
			final int atIdx = name.indexOf('@');
			if(atIdx>0){
				name = name.substring(0, atIdx);
			}
		}else{
			name = "(null) really";
		}
		return name ;
	}

    public int getTotalMappingAdvisories(){
    	// Delegates the advisory count for the loaded profile to the advice manager.
    	return fAdviceManager.getTotalAdvisories(fProfileBean);
    }

    public int getProjectMappingsCount(){
    	int result = 0;
    	// A null mapping list counts as zero mappings.
    	final List<ProjectMappingItemBean> projectMappings = fProfileBean.getConfiguration().getProjectMappings();
    	if(projectMappings != null){
    		result = projectMappings.size();
    	}
    	return result;
    }
}
