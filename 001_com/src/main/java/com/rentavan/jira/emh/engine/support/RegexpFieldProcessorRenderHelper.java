/*
 * Builds variable maps from an inbound mail message, its body text and a context user, then passes
 * them either to the Velocity manager to render a template or to the script engine manager to run
 * a script. Velocity rendering starts from the user's generic context and returns the trimmed
 * output, rendered against the Jira base URL. Script execution starts from the generic script
 * context and also exposes the regular expression match result. In both paths, mail errors are
 * logged and the call carries on with fewer variables.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.extension.fieldproc.regexp.RegexpScriptResult;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.ScriptExecutionResultBean;

import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.script.ScriptException;

import org.apache.log4j.Logger;

/**
 * 
 * The renderer for regular expression template processors.
 * 
 *
 */
public class RegexpFieldProcessorRenderHelper {

	private static final Logger LOG = Logger.getLogger(RegexpFieldProcessorRenderHelper.class);
	
	private final ApplicationProperties fJiraApplicationProperties;
    
    private final IJEMHVelocityManager fVelocityManager;
    private final IJEMHScriptEngineManager fScriptEngineManager;
    private final IJEMHGenericContextProvider fGenericContextProvider;
    
    /**
     * Each constant's name() is the variable name a template or script sees, so renaming a
     * constant renames that variable for every existing template.
     */
    private enum fContextKeys {
    	message,    
    	subject,
    	body,
    	contextUser,
    	u
    }
    
    public RegexpFieldProcessorRenderHelper(IJEMHScriptEngineManager scriptEngineManager, IJEMHGenericContextProvider genericContextProvider, IJEMHVelocityManager velocityManager){
    	// Application properties are fetched once here, but the base URL is read from them on
    	// every render.
    	fJiraApplicationProperties = ComponentAccessor.getApplicationProperties();
    	
    	fVelocityManager = velocityManager;
    	fScriptEngineManager = scriptEngineManager;
    	fGenericContextProvider = genericContextProvider;    	
    }

	public String renderRegexpVelocityScript(String script,	Message message, String emailContent, ApplicationUser contextUser){
		// Do Velocity calculations...
		
		Map<String, Object> contextParameters = fGenericContextProvider.getGenericContext(contextUser);
		
		// With no message, neither the message nor the subject key is put, so templates must cope
		// with both being absent.
		if(message!= null){
			contextParameters.put(fContextKeys.message.name(), message);
			
			try {
				contextParameters.put(fContextKeys.subject.name(), message.getSubject());
			} catch (MessagingException e) {
				LOG.error("Unable to get message subject", e);
			}
		}
		
		contextParameters.put(fContextKeys.body.name(), emailContent);
		contextParameters.put(fContextKeys.contextUser.name(), contextUser);
		// A new helper is put under u on every call, so no helper state carries over between
		// renders.
		contextParameters.put(fContextKeys.u.name(), new RegexpFieldProcessorContextHelper());
		
		final String baseUrl = fJiraApplicationProperties.getString(APKeys.JIRA_BASEURL);
		// Leading and trailing whitespace from the template output is removed, so blank lines
		// around directives do not reach the field value.
		final String ret = fVelocityManager.getEncodedBodyForContent(script, baseUrl, contextParameters).trim();

				
		return ret;
	}
	
	public ScriptExecutionResultBean executeRegexpScript(	String script, 
															Message message, 
															String emailContent, 
															ApplicationUser contextUser, 
															String engine, 
															String language, 
															RegexpScriptResult scriptResult) throws ScriptException{
		// run the script engine
		Map<String, Object> contextParameters = fGenericContextProvider.getGenericScriptContext();
		
		if(message!= null){
				// The literal key matches fContextKeys.message, so templates and scripts use the
				// same name for the message.
				contextParameters.put("message", message);
				
				try {
					EMHMailAndUserUtils.updateContextWithSubjectAndRecipients(contextParameters, message);
				} catch (MessagingException e) {
					LOG.error("Unable to update contect with recipients: ",e);
				}								
			}
			
		contextParameters.put(fContextKeys.body.name(), emailContent);
		// valueMatch hands the regular expression result to the script.
		contextParameters.put("valueMatch", scriptResult);	// set the regexp result
		contextParameters.put(fContextKeys.contextUser.name(), contextUser);
		
		// A ScriptException from the engine is not caught here and reaches the caller.
		ScriptExecutionResultBean retBean = fScriptEngineManager.runScript(	script, 
																			engine, 
																			language, 
																			contextParameters);
		
		return retBean;
	}
}
