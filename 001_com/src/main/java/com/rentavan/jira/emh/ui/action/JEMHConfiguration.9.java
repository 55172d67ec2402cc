package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.AutoLabelIgnoreItemBean;
import com.rentavan.jira.emh.api.export.beans.AutoLabelSubstituteItemBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseBean;
import com.rentavan.jira.emh.api.export.beans.NagiosPhraseSetBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.RegexpFieldProcMappingBean;
import com.rentavan.jira.emh.api.export.beans.RegexpProcConfigBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.fieldproc.regexp.RegexpScriptResult;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.RegexUtil;
import com.rentavan.jira.emh.engine.support.RegexpFieldProcessorRenderHelper;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.html.HTMLConversionManager;
import com.rentavan.jira.emh.module.InternalModuleMarker;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.AuditEventStub;
import com.rentavan.jira.emh.service.DefaultProfileBasedConfigImpl;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHTemplateManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHFieldProcessorEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNagiosPhraseSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHRegexpConfigurationEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.bean.UITemplateSetBean;
import com.rentavan.jira.emh.ui.ao.export.TemplateHydrationManager;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;

/**
 * Main UI class for plugin configuration. Operations in this class act as a
 * mostly direct pass-through from the HTML configuration templates to the
 * underlying {@link JEMHDataService}.
 */
@SuppressWarnings("serial")
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
public class JEMHConfiguration extends JEMHTab
{
    /** Standard Logger */
    private static final Logger LOG = Logger.getLogger(JEMHConfiguration.class);

    /** The Data Service */
    private final transient JEMHDataService fDataService;
    /** AO Service */
    private final transient IJEMHActiveObjectService fActiveObjectService;
    /** The template manager */
    private final transient IJEMHTemplateManager fTemplateSetManager;
    /** The velocity-specific manager */
    private final transient IJEMHVelocityManager fVelocityManager;
    /** The context object */
    private final transient IJEMHGenericContextProvider fContextProvider;
    /** The api accessor */
    private final transient APIAccessor fApiAccessor;
    /** The JEMH module factory */
    private final transient JEMHModuleFactory fModuleFactory;
    /** The service to cache module instances. */
    private final transient IJEMHCacheManager fJemhCacheManager;
    /** The supporting script engine management service */
    private final transient IJEMHScriptEngineManager fScem;
    /** Audit trail manager service */
    private final transient IJEMHAuditTrailManager fAuditTrailManager;
    /** The message manager utils */
    private final transient MessageMgrUtils fMessageMgrUtils;
    /** The attachment fixer */
    private final transient IJEMHAttachmentFixer fAttachmentFixer;
    /** The template hydration manager */
    private final transient TemplateHydrationManager fTemplateHydrationManager;
    /** The model bean */
    private transient JEMHConfigEntity fConfiguration;
    
    // Filled from the third party enablement setter, one entry per non-empty submitted value.
    private transient List<String> fThirdPartyFieldProcEnablement = new ArrayList<String>();
    private transient List<IJEMHFieldProcessor> fAvailableFieldProcs;
    private boolean fBasicProcessorEnabled;
    private boolean fAtPrefixProcessorEnabled;
    private boolean fColonSuffixProcessorEnabled;
    private boolean fSubjectProcessorEnabled;
    private boolean fXmlProcessorEnabled;
    private boolean fCsvProcessorEnabled;
    private boolean fNagiosProcessorEnabled;
    private boolean fWufooProcessorEnabled;
    private boolean fScriptProcessorEnabled;
	private boolean fXheaderProcessorEnabled;
	private boolean fRegexpProcessorEnabled;
	private boolean fWebFormsProcessorEnabled;
	private transient ProfileBean fProfileBean;
	private transient IJEMHDomainRuleResolver fDomainRuleResolver;

    /**
     * Indicates whether field processor with that name is enabled or not.
     * 
     * @param val processor name
     * @return "true" if enabled
     */
    public String isFieldProcessorEnabled(final String val)
    {
        // Returns "true" or null, never "false". Matching ignores case and uses the key when one
        // is set; the name is compared only when the key is null.
        String match = null;
        final JEMHFieldProcessorEntity[] procs = fConfiguration.getEnabledFieldProcessors();
        for (final JEMHFieldProcessorEntity proc : procs)
        {
            final String name = proc.getName();
            final String key = proc.getKey();
            if (key == null)
            {
                if (name.equalsIgnoreCase(val))
                {
                    match = "true";
                    break;
                }
            }
            else
            {
                if (key.equalsIgnoreCase(val))
                {
                    match = "true";
                    break;
                }
            }
        }
        return match;
    }
    
    public void setBasicProcessorEnabled(final String value)
    {
        // Only "on", in any case, sets the flag; any other value clears it. The same rule holds
        // for every processor setter below.
        fBasicProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setAtPrefixProcessorEnabled(final String value)
    {
        fAtPrefixProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setColonSuffixProcessorEnabled(final String value)
    {
        fColonSuffixProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setSubjectProcessorEnabled(final String value)
    {
        fSubjectProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setRegexpProcessorEnabled(final String value)
    {
    	fRegexpProcessorEnabled = value.equalsIgnoreCase("on");
    }    
    
    public void setXmlProcessorEnabled(final String value)
    {
        fXmlProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setCsvProcessorEnabled(final String value)
    {
        fCsvProcessorEnabled = value.equalsIgnoreCase("on");
    }

	public void setXheaderProcessorEnabled(final String value)
	{
		fXheaderProcessorEnabled = value.equalsIgnoreCase("on");
	}
        
    public void setNagiosProcessorEnabled(final String value)
    {
        fNagiosProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setWufooProcessorEnabled(final String value)
    {
        fWufooProcessorEnabled = value.equalsIgnoreCase("on");
    }

    public void setWebFormsProcessorEnabled(final String value)
    {
        fWebFormsProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setScriptProcessorEnabled(final String value)
    {
        fScriptProcessorEnabled = value.equalsIgnoreCase("on");
    }
    
    public void setThirdPartyFieldProcEnablement(final String value)
    {
        // Each call appends, so repeated submitted values accumulate and duplicates are kept;
        // empty strings are skipped. Nothing here clears the list.
        if (value.length() > 0)
        {
            fThirdPartyFieldProcEnablement.add(value);
        }
    }
    
    // Internal processors offered by getInternalFieldProcessors, in display order. wufoo and
    // webForms have flags above but are not listed here.
    final static String[] CutDownFP = {
    	IJEMHFieldProcessorKeys.AvailableProcessors.basic.name(),
    	IJEMHFieldProcessorKeys.AvailableProcessors.atprefix.name(),
    	IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name(), 
    	IJEMHFieldProcessorKeys.AvailableProcessors.subject.name(), 
    	IJEMHFieldProcessorKeys.AvailableProcessors.regexp.name(),
        IJEMHFieldProcessorKeys.AvailableProcessors.xml.name(), 
        IJEMHFieldProcessorKeys.AvailableProcessors.csv.name(), 
    	IJEMHFieldProcessorKeys.AvailableProcessors.xheader.name(),
        IJEMHFieldProcessorKeys.AvailableProcessors.nagios.name(), 
        IJEMHFieldProcessorKeys.AvailableProcessors.script.name()
    };
    
    public String[] getInternalFieldProcessors()
    {
    	return CutDownFP;
    }

    /**
     * Get third party field processors from collection of involved processors.
     * 
     * @return third party field processors
     */
    public IJEMHFieldProcessor[] getThirdPartyFieldProcessors()
    {
        // Anything not carrying InternalModuleMarker counts as third party. The original order is
        // kept.
        final List<IJEMHFieldProcessor> thirdPartyProcs = new ArrayList<>();
        for (final IJEMHFieldProcessor aFieldProcessor : fAvailableFieldProcs)
        {
            if (!(aFieldProcessor instanceof InternalModuleMarker))
            {
                thirdPartyProcs.add(aFieldProcessor); 
            }
        }
        final IJEMHFieldProcessor[] ar = new IJEMHFieldProcessor[thirdPartyProcs.size()];
        thirdPartyProcs.toArray(ar);
        return ar;
    }
    
    /**
     * Indicates whether an internal field processor is enabled or not.
     * 
     * @param procName processor to check
     * @return true if enabled
     */
    public boolean isInternalFieldProcessorEnabled(final String procName)
    {
        boolean match = false;
        // Unlike isFieldProcessorEnabled, this compares only the name, case-sensitively, and
        // treats a null or empty array as not enabled.
        final JEMHFieldProcessorEntity[] procs = fConfiguration.getEnabledFieldProcessors();
        if (procs != null && procs.length > 0)
        {
            for (final JEMHFieldProcessorEntity proc : procs)
            {
                final String aProcName = proc.getName();
                if (procName.equals(aProcName))
                {
                    match = true;
                    break;
                }
            }
        }

        return match;
    }

    /**
     * Builds the UI template beans of the given type, hydrated by the template hydration manager.
     * @param type the template set type
     * @return the list of templates for the given type.
     */
	private UITemplateSetBean[] getTemplateBeans(final TemplateSetBean.TemplateSetType type)
	{
		// Types that are not issue-event templates are looked up with issue event 0.
		return getTemplateBeans(type, 0);
	}
	
	private UITemplateSetBean[] getTemplateBeans(final TemplateSetBean.TemplateSetType type, final int issueEvent)
	{
		// The bean array has the same length and order as the entities returned.
		final JEMHTemplateSetEntity[] e = fTemplateSetManager.getTemplateSets(null, type, issueEvent);
		final UITemplateSetBean[] beans = new UITemplateSetBean[e.length];
		for (int i = 0; i < e.length; i++)
    	{
    		final UITemplateSetBean bean = new UITemplateSetBean(e[i]);
    		// Each bean is hydrated from its own entity before it is exposed to the page.
    		fTemplateHydrationManager.updateSerializableTemplateSet(e[i], bean);
    		beans[i] = bean;
    	}
		return beans;
	}
    
    public UITemplateSetBean[] getSourcedByEmailOptions()
    {
    	return getTemplateBeans(TemplateSetBean.TemplateSetType.commentHeader);
    }

    public UITemplateSetBean[] getIssueCreatedEmailOptions()
    {
    	return getTemplateBeans(TemplateSetBean.TemplateSetType.issueevent, 1);
    }
    
    public UITemplateSetBean[] getHintogramEmailOptions()
    {
    	return getTemplateBeans(TemplateSetBean.TemplateSetType.hintNotification);
    }

    public UITemplateSetBean[] getForwardEmailOptions()
    {
    	return getTemplateBeans(TemplateSetBean.TemplateSetType.forward);
    }

	public UITemplateSetBean[] getUserSignupEmailOptions() 
	{
		return getTemplateBeans(TemplateSetBean.TemplateSetType.userSignup);
	}
	
	public UITemplateSetBean[] getThreadMatchRejectOptions()
	{
		return getTemplateBeans(TemplateSetBean.TemplateSetType.threadMatchReject);
	}

    public int getNagiosPhraseSetCount()
    {
        final JEMHNagiosPhraseSetEntity[] entities = fConfiguration.getNagiosConfiguration()
            .getRelatedPhraseSets();
        // Number of phrase sets related to the Nagios configuration.
        return entities.length;
    }
    
    /**
     * Extract OK phrases from phrase set.
     * 
     * @param phraseSet phrase set to extract from
     * @return phrases marked as OK phrases
     */
    public List<NagiosPhraseBean> getOKPhrases(final NagiosPhraseSetBean phraseSet)
    {
        // Together with getRelatedPhrases this splits the set by isOkPhrase, so every phrase lands
        // in exactly one list, in its original order.
        final List<NagiosPhraseBean> ok = new ArrayList<>();
        final List<NagiosPhraseBean> all = phraseSet.getPhrases();
        for (final NagiosPhraseBean aPhrase : all)
        {
            if (aPhrase.isOkPhrase())
            {
                ok.add(aPhrase);
            }
        }
        return ok;
    }
    
    /**
     * Extract related phrases from phrase set. Related phrases are phrases
     * not marked as OK phrases.
     * 
     * @param phraseSet phrase set to get phrases from
     * @return related phrases
     */
    public List<NagiosPhraseBean> getRelatedPhrases(final NagiosPhraseSetBean phraseSet)
    {
        // Complement of getOKPhrases: phrases whose isOkPhrase is false.
        final List<NagiosPhraseBean> related = new ArrayList<>();
        final List<NagiosPhraseBean> all = phraseSet.getPhrases();
        for (final NagiosPhraseBean aPhrase : all)
        {
            if (!aPhrase.isOkPhrase())
            {
                related.add(aPhrase);
            }
        }
        return related;
    }

    /**
     * Decorate spaces in string with spans to facilitate visual inspection of spaces.
     * 
     * @param s string to decorate
     * @return decorated string
     */
    public String highlightSpaces(final String s)
    {
        if (s != null)
        {
            // Each single space becomes an underscore wrapped in a highlight span, e.g. "a b"
            // gives "a<span class='jemh-nagios-highlight-spaces'>_</span>b". Null is returned as
            // null.
            return s.replaceAll(" ", "<span class='jemh-nagios-highlight-spaces'>_</span>");
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Get template set bean by its id.
     * 
     * @param id set id
     * @return bean for set
     */
    public UITemplateSetBean getTemplateSetBean(final Integer id)
    {
    	// A null id gives null. An id of zero or below builds and hydrates a bean from a null
    	// entity instead of looking one up.
    	UITemplateSetBean tsb = null;
		if (id != null)
    	{
    		JEMHTemplateSetEntity e = null;
	    	if (id != null && id > 0)
	    	{
	    		e = fActiveObjectService.getTemplateSetById(id);
	    	}
	    	tsb = new UITemplateSetBean(e);
    		fTemplateHydrationManager.updateSerializableTemplateSet(e, tsb);
    	}
    	
        return tsb;
    }

	/**
	 * @return the names of the available HTML conversion methods
	 */
	public String[] getHtmlExtractMethods()
	{
		// Names follow the enum's declaration order, as do the two option lists below.
		final HTMLConversionManager.HTML_Converter[] values = HTMLConversionManager.HTML_Converter.values();
		final String[] methods = new String[values.length];
		for (int i = 0; i < methods.length; i++)
		{
			methods[i] = values[i].name();
		}
		return methods;
	}

	/**
	 * @return the set of possible image handling options
	 */
	public String[] getHtmlImageHandlingMethods()
	{
		final IJEMHDataTypes.HtmlImageHandling[] handlingValues = IJEMHDataTypes.HtmlImageHandling.values();
		final String[] methods = new String[handlingValues.length];
		for (int i = 0; i < methods.length; i++)
		{
			methods[i] = handlingValues[i].name();
		}
		return methods;
	}

	/**
	 * @return the set of possible link handling options
	 */
	public String[] getHtmlLinkHandlingMethods()
	{
		final IJEMHDataTypes.HtmlLinkHandling[] handlingValues = IJEMHDataTypes.HtmlLinkHandling.values();
		final String[] methods = new String[handlingValues.length];
		for (int i = 0; i < methods.length; i++)
		{
			methods[i] = handlingValues[i].name();
		}
		return methods;
	}

	/**
	 * Check if an array has a given option
	 * @param handlingOptions the array of Strings
	 * @param anOption the option to test
	 * @return true or false
	 */
	public boolean hasOption(String[] handlingOptions, String anOption)
	{
		// Exact, case-sensitive match. An empty array gives false.
		boolean b = false;
		for (String handlingOption : handlingOptions)
		{
			if (handlingOption.equals(anOption))
			{
				b = true;
				break;
			}
		}
		return b;
	}
	
	/**
	 * Run a regexp configuration against the stored test case (and scripts as needed)
	 * and check if result is equal to stored result.
	 * 
	 * @param aConfig regexp configuration to test
	 * @return true if test result matches stored result
	 */
	public boolean isRegexpFieldMappingValid(final RegexpProcConfigBean aConfig)
	{
		// Counts mappings whose result exactly equals the stored expectation. A null result or
		// null expectation counts as a miss.
		int yesCount = 0;
		final List<RegexpFieldProcMappingBean> mappings = aConfig.getFieldMappings();
		for (final RegexpFieldProcMappingBean mapping_ : mappings)
		{
			final String result = getFieldMatchResult(aConfig, mapping_);
			if (result != null)
			{
				final int resultLen = result.length();
				final String expectedValue = mapping_.getTestCaseExpects();
				if (expectedValue != null)
				{
					final int expectedLen = expectedValue.length();
					if (resultLen == expectedLen && result.equals(expectedValue))
					{
						yesCount++;
					}
				}
			}
		}
		
		boolean ret = false;
		// An empty mapping list counts as valid, since zero matches equals zero mappings.
		final boolean mappedFieldsValid = yesCount == mappings.size();
		// Without a test email, or with neither a value regexp nor a value script, the result is
		// just the field mapping outcome.
		if (mappedFieldsValid
				&& aConfig.getTestCaseEmail() != null
				&& (aConfig.getValueRegexp() != null || aConfig.getValueScript() != null))
		{
			// Enum.valueOf throws for a null or unknown value type, and that exception leaves this
			// method uncaught.
			if (JEMHRegexpConfigurationEntity.ValueType.valueOf(aConfig.getValueType())
					== JEMHRegexpConfigurationEntity.ValueType.regexp)
			{
				final String matchResult = RegexUtil
					.getRegexpMatchResult(aConfig.isMatchMany(), aConfig.getTestCaseEmail(),
							aConfig.getValueRegexp());
				if (matchResult != null)
				{
					final String expected = aConfig.getExpectedValue();
					ret = mappedFieldsValid && matchResult.equals(expected);
				}
			}
			else
			{
				Message message = null;
				String emailBody = null;
				String emailSubject = null;
				try
				{
					String retStr = null;
					final String expected = aConfig.getExpectedValue();
					// The stored test case text is turned into a message from its UTF-8 bytes.
					message = getMessage(aConfig.getTestCaseEmail().getBytes(StandardCharsets.UTF_8));
					if (message != null)
					{
						final IJEMHInboundReport report = new InboundMailProcessingReport();
						// A fresh runtime config and report are built for every check. initWith
						// binds them to the parsed test message with an AuditEventStub rather than
						// an audit event from mail processing.
						IJEMHRuntimeConfig runtimeConfig = new DefaultProfileBasedConfigImpl(fAuditTrailManager,
								fApiAccessor, fDataService, fContextProvider, fModuleFactory, fJemhCacheManager, 
								getSupport(), fActiveObjectService, fAttachmentFixer, fMessageMgrUtils, 
								report, fProfileBean, fVelocityManager, fDomainRuleResolver);
						runtimeConfig.initWith(message, new AuditEventStub());
						final EMHMailAndUserUtils mailUtils = 
							new EMHMailAndUserUtils(runtimeConfig, report, 
									fMessageMgrUtils, fJemhCacheManager, fActiveObjectService, fApiAccessor, fContextProvider);
						emailBody = mailUtils.getBody(message, null);
						emailSubject = message.getSubject();
					}
					// If parsing gave no message, body and subject stay null and isRet still runs.
					// The script branch then returns false, but the Velocity branch renders with a
					// null message.
					if (aConfig.isSearchInSubject())
					{
						ret = isRet(aConfig, message, emailSubject, retStr, expected);
					}
					else
					{
						ret = isRet(aConfig, message, emailBody, retStr, expected);
					}
				}
				catch (final Exception e)
				{
					LOG.error("Testcase content is not valid to parse as an email. some fields "
							+"will not be available ($message, $subject)", e);
				}
			}
		}
		else
		{
			ret = mappedFieldsValid;
		}
		return ret;
	}

	// Validity here depends only on the script or template output equalling expected. Any failure
	// is logged and yields false. A null or velocity script type takes the Velocity branch; every
	// other non-null type runs through the script engine. The caller always passes retStr as null,
	// so the logs show null unless a result was produced.
	private boolean isRet(final RegexpProcConfigBean aConfig, final Message message, final String emailBody,
			String retStr, final String expected)
	{
		boolean ret = false;
		RegexpFieldProcessorRenderHelper regexpScriptRenderer = new RegexpFieldProcessorRenderHelper(fScem, fContextProvider, fVelocityManager);
		final ApplicationUser contextUser = ComponentAccessor.getJiraAuthenticationContext()
				.getLoggedInUser();
		// A script type that is present and not velocity selects the script engine path.
		if (aConfig.getScriptType() != null && 
				(!(aConfig.getScriptType().equals(JEMHRegexpConfigurationEntity.ScriptType.velocity.name()))))
		{
			if (message != null)
			{
				try
				{
					final RegexpScriptResult scriptResult = new RegexpScriptResult();
					regexpScriptRenderer.executeRegexpScript(aConfig.getValueScript(), message, emailBody, 
								contextUser, aConfig.getScriptEngine(), aConfig.getScriptLanguage(), scriptResult);
					retStr = scriptResult.getMatch();
					// A null match makes equals throw. The generic catch below logs it and the
					// result stays false.
					ret = retStr.equals(expected);
				}
				catch (final ScriptException se)
				{
					LOG.error("Script Exception:\n\n" + EMHStringUtils.getExceptionSnippet(se)
							+ "\n\n---\n" + retStr + "\n---\n", se);	
				}
				catch (final Exception e)
				{
					LOG.error("Exception:\n\n" + EMHStringUtils.getExceptionSnippet(e)
							+ "\n\n---\n" + retStr + "\n---\n", e);					
				}
			}
		}
		else
		{
			try
			{
				retStr = regexpScriptRenderer.renderRegexpVelocityScript(aConfig.getValueScript(), 
						message, emailBody, contextUser);
				// A null render result throws NullPointerException here, which is not a
				// VelocityException. It reaches the catch in the caller, which logs it and leaves
				// the result false.
				ret = retStr.equals(expected);
			}
			catch (final VelocityException e)
			{
				LOG.error("Rendering Failure:\n\n" + EMHStringUtils.getExceptionSnippet(e)
						+ "\n\n---\n" + retStr + "\n---\n", e);
			}
		}
		return ret;
	}

    /**
     * Gets the match result for field and configuration.
     * @param aConfig config to use for test
     * @param mapping_ actual mapping to test
     * @return the result of executing mapping_'s regexp
     */
    public String getFieldMatchResult(final RegexpProcConfigBean aConfig,
            final RegexpFieldProcMappingBean mapping_) 
    {
    	return RegexUtil.getFieldMatchResult(aConfig, mapping_);
    }  
    
    public List<AutoLabelIgnoreItemBean> getSortedIgnores(final List<AutoLabelIgnoreItemBean> ignores)
    {
    	return ProjectMappingSorter.getSortedIgnores(ignores);
    }
    
    public List<AutoLabelSubstituteItemBean> getSortedSubsts(final List<AutoLabelSubstituteItemBean> substs)
    {
    	return ProjectMappingSorter.getSortedSubsts(substs);
    }

    /**
     * @return the available auto labelling capture modes
     */
	public IJEMHDataTypes.AutoLabelCaptureMode[] getAutoLabellingCaptureOptions(){
		// Capture modes in declaration order.
		return IJEMHDataTypes.AutoLabelCaptureMode.values();
	}
    
}
