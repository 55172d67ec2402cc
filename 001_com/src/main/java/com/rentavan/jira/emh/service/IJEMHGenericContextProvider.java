package com.rentavan.jira.emh.service;

import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHGenericContextProviderKeys;
import com.rentavan.jira.emh.api.IJEMHGenericContextProviderValues;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;

import java.util.Map;

import javax.mail.Message;

/**
 * Extends the key and value interfaces, so callers reach the context key constants and their
 * values through this one type. Each getGenericContext and getGenericScriptContext overload builds
 * a map for a different stage: the login user, the runtime config, a field processor, or a
 * preprocessor script. Picking an overload decides which entries exist, so a script run with a
 * context from the wrong stage may find keys it expects to be missing.
 * addNonJemhContextAdditionsFrom does nothing when given null.
 */
public interface IJEMHGenericContextProvider extends
    IJEMHGenericContextProviderKeys, IJEMHGenericContextProviderValues {

    /**
     * return generic context with the current loggedin user set to user,
     * branding information and version.
     * 
     * @param user
     * @return generic context
     */
    public abstract Map<String, Object> getGenericContext(ApplicationUser user);

    /**
     * return a generic context that contains a set of default critical values,
     * but is close to what is usually required when running a script. The
     * context will contain methods and service defaulted with no messages
     * 
     * @return generic context
     */
    public abstract Map<String, Object> getGenericScriptContext();

    /**
     * Return a generic context for the user that contais a set of values needed
     * by the RuntimeConfig object and the scripts to function correctly. This is
     * the main post-field processing/ProjectRole resolution/Component
     * resolution context provider
     * 
     * @param user
     * @param runtimeConfig
     * @return context
     */
    public abstract Map<String, Object> getGenericContext(ApplicationUser user,
        IJEMHRuntimeConfig runtimeConfig);

    /**
     * return a generic context that contins a set of default keyed values
     * required for running post-preprocessor scripts
     * 
     * @param message
     * @return
     */
    public abstract Map<String, Object> getGenericScriptContext(Message message,
        IJEMHRuntimeConfig runtimeConfig, IJEMHInboundReport inboundReport,
        IJEMHScriptEngineManager scriptEngineManager,
        JemhStaticAccessor jemhStaticAccessor);

    /**
     * Produces a set of fake values to put into a post IJEMHRuntimeConfig
     * created context to provide a complete context for running scripts after
     * pre-processing the process flow.
     * 
     * @return
     */
    public abstract Map<String, Object> getFakeScriptContextAdditions();

    /**
     * return a generic context that contains a set of keys relevent for an
     * IJEMHFieldProcessor script to execute correctly
     * 
     * @param user
     * @param processorContext
     * @return
     */
    public abstract Map<String, Object> getGenericContext(ApplicationUser user,
        IJEMHFieldProcessorContext processorContext);

    /**
     * update any jemh defaults with the keys from additions
     * 
     * nothing will happen to the keys if the additions map is null
     * 
     * @param additions
     */
    public abstract void addNonJemhContextAdditionsFrom(
        Map<String, Object> additions);

    /**
     * return the engine conf. reader version of the generic context provider
     * for use when obtaining the values in a generic manner
     * 
     * from property
     * 
     * @return
     */
    public abstract Map<String, Object> getGenericScriptContextProperties();

    /**
     * Return the field processor version of the context keyes from allowing
     * retrieval of the properties via getKeys or Keys
     * 
     * @param user
     * @param processorContext
     * @return
     */
    public abstract Map<String, Object> getGenericContextProperties(
        ApplicationUser user, IJEMHFieldProcessorContext processorContext);

}
