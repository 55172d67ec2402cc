package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.Issue;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.api.preproc.ScriptPreProcResultBean;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.script.ScriptException;

/**
 * interface defining the operations for the field processor manager. The
 * generic implementation will be used for pre-processor, post-processor, filter
 * processor and component resolution script processing
 * 
 * 
 */
public interface IJEMHScriptEngineManager {

    /**
     * Language string representing the installed Nashorn scripting environment
     * when the underlying system is of JDK version 8 or 11.
     */
    String JDK8OR11_ORACLE_NASHORN = "Oracle Nashorn";

    /**
     * Full classpath to the nashorn script engine factory in JDK versions 8 and 11.
     */
    String JDK8OR11_NASHORN_FACTORY_PACKAGE = "jdk.nashorn.api.scripting.NashornScriptEngineFactory";

    /**
     * Language string representing the installed Nashorn scripting environment
     * when the underlying system is of JDK version 17
     */
    String JDK17_OPENJDK_NASHORN = "OpenJDK Nashorn";

    /**
     * Full classpath to the nashorn script engine factory in JDK verion 17.
     */
    String JDK17_NASHORN_FACTORY_PACKAGE = "org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory";

    /**
     * ECMAScript is the standard name of the JavaScript language and serves as the default here.
     * These strings name script engines by text, so their spelling and case must match exactly
     * what the engine reports.
     */
    String DEFAULT_LANGUAGE = "ECMAScript";
    /**
     * Groovy and Graal.js engines can be found only when their libraries are present on the
     * classpath, so these names may resolve to no engine at run time.
     */
    String GROOVY = "Groovy";
    String GRAAL_JS = "Graal.js";

    /**
     * return the script engine languages that are supported by the JVM
     * 
     * @return
     */
    List<ScriptBean> getInstalledScriptEngines() throws Exception;

    /**
     * invoke the script engine by constructing a ScriptContext using in script
     * as the variable "JEMH_SCRIPT" and then adding the context entries, before
     * adding the lman, issueManager and customFieldManager. Upon completion the
     * Object returned will be "JEMH_OUTPUT_RESULT" if it has been populatd.
     * 
     * The LoggerFactory is also provided
     * 
     * @param language
     * @param script
     * @param issueKey
     * @param context
     * @return
     * @throws ScriptException
     */
    ScriptExecutionResultBean runScript(String language, String script, 
                                        String issueKey, Map<String, Object> context)
                                                throws ScriptException;

    /**
     * Build a Message from the given raw content
     * 
     * @param content
     * @return
     */
    public Message loadMessage(final byte[] content)
        throws MessagingException;

    /**
     * return a map of context additions that will be needed in order for the
     * script to run the engine with all of the engine context fields
     * 
     * @param message
     * @param issueKey
     * @param runtimeConfig
     * @param reportNode
     * @param possibleJiraIssue
     * @return
     */
    public Map<String, Object> getContextAdditionsFor(final Message message,
        final String issueKey, final IJEMHRuntimeConfig runtimeConfig,
        IJEMHInboundReport reportNode,
        final Issue possibleJiraIssue) throws MessagingException, IOException;

    /**
     * run the pre-processor header script to obtain a list of filter matchers
     * for the Directive Set.
     * 
     * @param language
     * @param content
     * @param scriptBean
     * @param rawBytes
     * @param scriptEngnFlag
     * @param reportNode
     * @return
     */
    public ScriptPreProcResultBean runPreProcHeaderScript(String language, String content, ScriptBean scriptBean, byte[] rawBytes, int scriptEngnFlag, IJEMHInboundReport reportNode);

}
