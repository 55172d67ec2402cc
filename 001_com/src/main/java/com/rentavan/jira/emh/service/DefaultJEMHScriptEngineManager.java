/*
 * Finds the javax.script engines visible to the plugin and runs scripts on a chosen one, including
 * header pre-processing scripts over inbound mail. getInstalledScriptEngines builds ScriptBeans
 * from the system class loader and, when ScriptRunner is installed, its Groovy class loader.
 * runScript uses getScriptEngine to pick a factory from that list, then prepares bindings,
 * compiles and evaluates the script with a captured writer and timings. runPreProcHeaderScript
 * loads the mail bytes and collects the requested headers into PreProcHeaderBeans.
 * processHeaderScript passes those beans to the script as the "headerBeans" map, reads back the
 * script's values, and populateScriptPreProcResultBean turns them into header names plus old/new
 * value maps. The thread context class loader is switched during discovery and execution and put
 * back in finally blocks.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.mail.TemplateIssueFactory;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.integration.beans.ScriptBean;
import com.rentavan.jira.emh.api.pm.ScriptRuleResult;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;
import com.rentavan.jira.emh.api.preproc.ScriptPreProcResultBean;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHScriptEngineManager implements IJEMHScriptEngineManager {
	private static final Logger	LOG	= Logger.getLogger(DefaultJEMHScriptEngineManager.class);
	/**
	 * Separator for the alias list, the available-language list (each followed by a space) and the
	 * header-name CSV built in populateScriptPreProcResultBean.
	 */
	public static final String	COMMA		= ",";
	private final JEMHDataService fDataService;
	private final JEMHModuleFactory fJemhModuleFactory;
	private final JEMHSupport fSupport;
	private final IJEMHActiveObjectService fAo;
	private final IJEMHCacheManager				fCacheManager;
	private final TemplateIssueFactory fTemplateIssueFactory;
	private final APIAccessor fApiAccessor;
	private final IJEMHGenericContextProvider fContextProvider;
	private final IJEMHAuditTrailManager fAuditTrailManager;
	private final IJEMHAttachmentFixer fAttachmentFixer;
	private final JemhStaticAccessor fJemhStaticAccessor;
	private final MessageMgrUtils fMessageMgrUtils;
	private final IJEMHDomainRuleResolver fDomainRuleResolver;

	/**
	 * Records which class loader an engine was discovered through; it is stored on
	 * ScriptBean.source as the constant's name.
	 */
	enum EngineSource {
		System,
		ScriptRunner
	}

	/**
	 * Binding names that runScript removes from the engine-scope bindings before evaluation; the
	 * removal is done for every engine, not only Nashorn ones.
	 */
	private static final class NashornBindings {
		private static final String QUIT = "quit";
		private static final String EXIT = "exit";
		private static final String READ_FULLY = "readFully";
		private static final String READ_LINE = "readLine";
		private static final String LOAD = "load";
		private static final String LOAD_WITH_NEW_GLOBAL = "loadWithNewGlobal";
	}

	/**
	 * Option name set to true in the bindings only when the engine's name is exactly "Graal.js".
	 */
	private static class GraalBindings {
		private static final String POLYGLOT_JS_ALLOW_ALL_ACCESS = "polyglot.js.allowAllAccess";
	}

	@Autowired
	public DefaultJEMHScriptEngineManager(final APIAccessor api
			, final IJEMHActiveObjectService ao
			, final IJEMHCacheManager cacheManager
			, final @ComponentImport TemplateIssueFactory tmpIssueFactory
			, final JiraDataAccessor jda
			, final @ComponentImport PluginLicenseManager plm
			, final JEMHDataService jemhDataService
			, final IJEMHGenericContextProvider contextProvider
			, final IJEMHAuditTrailManager auditTrailManager
			, final IJEMHAttachmentFixer attachmentFixer
			, final JEMHModuleFactory moduleFactory
			, final JemhStaticAccessor jemhStaticAccessor
			, final MessageMgrUtils messageMgrUtils
			, final IJEMHDomainRuleResolver domainRuleResolver) {
		fAo = ao;
		fApiAccessor = api;
		fCacheManager = cacheManager;
		fTemplateIssueFactory = tmpIssueFactory;
		fContextProvider = contextProvider;
		fAuditTrailManager = auditTrailManager;
		fAttachmentFixer = attachmentFixer;
		fDataService = jemhDataService;
		fJemhModuleFactory = moduleFactory;
		fJemhStaticAccessor = jemhStaticAccessor;

		// jda and plm are used only to build this JEMHSupport, which is later handed to each
		// DefaultProfileBasedConfigImpl created in processHeaderScript.
		fSupport = new JEMHSupport(fAo, fDataService, jda, plm, jemhStaticAccessor.getVelocityManager());
		fMessageMgrUtils = messageMgrUtils;
		fDomainRuleResolver = domainRuleResolver;
	}

	@Override
	public List<ScriptBean> getInstalledScriptEngines() throws Exception {
		Exception ex = null;
		ArrayList<ScriptBean> scriptBeans = new ArrayList<>();
		// Each listing pass replaces the context class loader, so the caller's loader is saved
		// here and restored in finally before any caught exception is rethrown.
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		try {
			listAvailableScriptEngines(scriptBeans, UserManager.class.getClassLoader(), EngineSource.System);

			if (fApiAccessor.isScriptRunnerInstalled()) {
				listAvailableScriptEngines(scriptBeans, fApiAccessor.getScriptRunnerGroovyClassLoader(), EngineSource.ScriptRunner);
			}

			// Sorts by lower-cased language name, so "ECMAScript" sorts before "groovy" whatever
			// the case; getScriptEngine's first-match-by-language depends on this order.
			scriptBeans.sort(Comparator.comparing(o -> o.getLanguage().toLowerCase()));
		} catch (Exception e) {
			ex = e;
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}

		if (ex != null) {
			throw ex;
		}

		return scriptBeans;
	}

	private void listAvailableScriptEngines(ArrayList<ScriptBean> engines, ClassLoader cl, EngineSource source) {
		// The no-argument ScriptEngineManager finds factories through the thread context class
		// loader, so setting it here decides which engines the pass sees.
		Thread.currentThread().setContextClassLoader(cl);
		javax.script.ScriptEngineManager manager = new javax.script.ScriptEngineManager();
		for (javax.script.ScriptEngineFactory aFactory : manager.getEngineFactories()) {
			String language = aFactory.getLanguageName();
			// From the ScriptRunner loader only Groovy factories are kept; the System pass keeps
			// every factory it finds.
			if (source == EngineSource.System || (source == EngineSource.ScriptRunner && language.equalsIgnoreCase("Groovy"))) {
				listEngines(engines, source, aFactory, language);
			}
		}
	}

	/**
	 * Builds one ScriptBean per factory and keeps the factory itself on the bean so
	 * getScriptEngine can return it without a new lookup.
	 */
	private void listEngines(ArrayList<ScriptBean> engines, EngineSource source, ScriptEngineFactory aFactory, String language) {
		ScriptBean b = new ScriptBean();
		b.setLanguage(language);
		b.setLanguageVer(aFactory.getLanguageVersion());

		b.setEngine(aFactory.getEngineName());
		b.setVersion(aFactory.getEngineVersion());
		b.setFactory(aFactory);

		b.setSource(source.name());

		// Aliases are joined with ", ", e.g. names [nashorn, js, JavaScript] give "nashorn, js,
		// JavaScript"; with a null or empty name list the aliases stay unset.
		if (aFactory.getNames() != null && !aFactory.getNames().isEmpty()) {
			StringBuilder sb = new StringBuilder();
			Iterator<String> aliasIter = aFactory.getNames().iterator();
			while (aliasIter.hasNext()) {
				sb.append(aliasIter.next());
				if (aliasIter.hasNext()) {
					sb.append(COMMA).append(" ");
				}
			}
			b.setAliases(sb.toString());
		}

		engines.add(b);
	}

	/**
	 * contextAdditions is both read and changed: its entries become engine-scope attributes, and a
	 * "headerBeans" entry is replaced with what the script left in the context, which is how
	 * processHeaderScript gets its results back.
	 */
	@Override
	public ScriptExecutionResultBean runScript(String script, String engineName, String language, Map<String, Object> contextAdditions) throws ScriptException {
		LOG.debug("Running ScriptEngineManager runScript");
		ScriptExecutionResultBean resultBean = new ScriptExecutionResultBean();
		if (script != null) {
			ScriptException ex = null;
			ClassLoader old = Thread.currentThread().getContextClassLoader();
			try (StringWriter debugWriter = new StringWriter()) {
				// Init time runs from here to just after the bindings are set, so it includes
				// engine discovery, the Nashorn factory choice and binding setup.
				long scriptEngineInitStart = System.currentTimeMillis();
				ScriptEngineFactory factory = getScriptEngine(engineName, language);
				// A request for "OpenJDK Nashorn" that finds nothing is retried under the older
				// "Oracle Nashorn" engine name.
				if (factory == null && engineName != null && "OpenJDK Nashorn".equals(engineName)) {
					factory = getScriptEngine("Oracle Nashorn", language);
				}

				if (factory != null) {
					// Engines are created and run with the factory's own class loader as context
					// loader; the finally block restores the caller's loader.
					ClassLoader factoryCl = factory.getClass().getClassLoader();
					Thread.currentThread().setContextClassLoader(factoryCl);

					ScriptEngine engine = null;
					String factoryEngineName = factory.getEngineName();
					// Only engines whose name is one of the two Nashorn names take the
					// JDK-specific path below; every other engine comes straight from the
					// discovered factory.
					if (!factoryEngineName.equalsIgnoreCase("Oracle Nashorn") && !factoryEngineName.equalsIgnoreCase("OpenJDK Nashorn")) {
						engine = factory.getScriptEngine();
					} else {
						// Nashorn: pick the factory matching the running JDK
						boolean isJdk8or11 = JEMHNashornEngineManager.isJdk8or11();
						boolean isJdk17modules = JEMHNashornEngineManager.isJdk17();
						boolean isJdk17lib = JEMHNashornEngineManager.isJdk17lib(factoryCl);

						// JDK 8/11 loads the bundled factory class by name, JDK 17 with the module
						// tries Class.forName, and otherwise the class is loaded from the
						// discovered factory's own class loader; if none applies a ScriptException
						// ends the run.
						ScriptEngineFactory nashornFactory = null;
						if (isJdk8or11) {
							nashornFactory = (ScriptEngineFactory) Class.forName("jdk.nashorn.api.scripting.NashornScriptEngineFactory").newInstance();
							LOG.debug("Found JDK8/11 bundled ScriptEngineFactory: jdk.nashorn.api.scripting.NashornScriptEngineFactory");
						} else {
							if (isJdk17modules) {
								nashornFactory = (ScriptEngineFactory) Class.forName("org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory").newInstance();
								LOG.debug("Found JDK17 modular ScriptEngineFactory: org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory");
							} else if (isJdk17lib) {
								LOG.debug("Found JDK17 /lib ScriptEngineFactory: " + factoryEngineName);
								nashornFactory = (ScriptEngineFactory) factoryCl.loadClass("org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory").newInstance();
							} else {
								String msg = "Unable to find any supported ScriptEngineFactory, to install on JDK17 see https://docs.vendor.example/wiki/x/BABfDg";
								LOG.error(msg);
								throw new ScriptException(msg);
							}
						}

						if (nashornFactory != null) {
							JEMHNashornEngineManager nashornEngineManager = new JEMHNashornEngineManager();
							// The Nashorn engine is built by JEMHNashornEngineManager from
							// contextAdditions and the chosen factory; when it returns null the
							// discovered factory's engine is used and no prefix is added to the
							// script.
							ScriptEngine nashornScriptEngine = nashornEngineManager.getNashornScriptEngine(contextAdditions, nashornFactory);
							if (nashornScriptEngine != null) {
								engine = nashornScriptEngine;
								// Statements prepended to the user script: they redefine the
								// global "engine" and "context" properties with empty descriptors
								// and delete __noSuchProperty__ before any user code runs.
								String blockAccessToEngine = "Object.defineProperty(this, 'engine', {});" +
										" Object.defineProperty(this, 'context', {});" +
										"delete this.__noSuchProperty__;";

								script = blockAccessToEngine + script;

							} else {
								LOG.debug("Could not retrieve Nashorn ScriptEngine, reverting to engine found from factory");
								engine = factory.getScriptEngine();
							}

						} else {
							LOG.error("ScriptEngineFactory not available, scripting not available.");
						}
					}

					// Reached with a null engine when the Nashorn branch found no factory
					// instance, or when the factory itself returned null.
					if (engine == null) {
						throw new ScriptException("Script Engine unable to be found from Factory using Engine: [" + factory.getEngineName() + "]");
					} else {
						Bindings bindings = engine.createBindings();

						// Graal.js alone gets the allow-all-access option and the contextAdditions
						// copied into its bindings; if the option cannot be set because the JS
						// context already exists, the error is logged and the run continues.
						if (engine.getFactory().getEngineName().equals("Graal.js")) {
							try{ bindings.put(GraalBindings.POLYGLOT_JS_ALLOW_ALL_ACCESS, true);
							} catch (Exception exc) {
								LOG.error("Option \"polyglot.js.allowAllAccess\": js context is already initialized");
							}
							bindings.putAll(contextAdditions);
						}

						// Removing names that are absent is harmless, so these calls run on every
						// engine's bindings.
						bindings.remove(NashornBindings.QUIT);
						bindings.remove(NashornBindings.EXIT);
						bindings.remove(NashornBindings.READ_FULLY);
						bindings.remove(NashornBindings.READ_LINE);
						bindings.remove(NashornBindings.LOAD);
						bindings.remove(NashornBindings.LOAD_WITH_NEW_GLOBAL);
						engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);

						resultBean.setScriptEngineInitTime(System.currentTimeMillis() - scriptEngineInitStart);

						ScriptContext context = engine.getContext();
						context.setWriter(debugWriter);
						// shove in all the initial binding values
						for (Map.Entry<String, Object> contextEntry : contextAdditions.entrySet()) {
							// Every engine, Graal.js included, receives each contextAdditions
							// entry as an engine-scope attribute of the context that evaluates the
							// script.
							context.setAttribute(contextEntry.getKey(), contextEntry.getValue(), ScriptContext.ENGINE_SCOPE);
						}

						long compileStart = System.currentTimeMillis();
						// The engine must implement Compilable; if it does not, the
						// ClassCastException is caught below and wrapped in a ScriptException.
						CompiledScript compiledScript = ((Compilable)engine).compile(script);
						long compileEnd = System.currentTimeMillis();
						resultBean.setScriptCompileTime(compileEnd - compileStart);

						// Evaluating against the engine context means script writes to the console
						// go to debugWriter, and assignments to attributes such as headerBeans
						// stay readable afterwards.
						compiledScript.eval(context);
						resultBean.setScriptEngineEvalTime(System.currentTimeMillis() - compileEnd);

						// Output is only set when the script wrote something, so callers see null
						// rather than an empty string for a silent script.
						String output = debugWriter.toString();
						if (output != null && !output.isEmpty()) {
							resultBean.setOutput(output);
						}

						// Only runs when the caller supplied headerBeans; the entry is replaced
						// with the context's current value, which may be a new object if the
						// script reassigned it.
						if (contextAdditions.get("headerBeans") != null) {
							// let's put the new header bean list in.
							LOG.debug("Retrieving new header data");
							contextAdditions.remove("headerBeans");
							ScriptContext updatedContext = engine.getContext();

							contextAdditions.put("headerBeans", updatedContext.getAttribute("headerBeans"));
						}
					}

				} else {
					// A null engineName or language still counts as "not empty" here, so the
					// detailed message listing the available languages is used; only an empty
					// string for either gives the dropdown hint.
					if (!"".equals(engineName) && !"".equals(language)) {
						throw new ScriptException("Script Engine [Engine:" + engineName + "] not found, Language [Language:" + language + "] not found. Available Languages are: " + getAvailableLanguages());
					} else {
						throw new ScriptException("Script Engine/Language not found, is a Script Language selected in the dropdown?");
					}

				}
			} catch (ScriptException scriptEx) {
				ex = scriptEx;
			} catch (Exception e2) {
				// Any other failure, such as a missing class, a bad cast or a script runtime
				// error, is reported as a ScriptException whose message holds the original
				// exception's text.
				ex = new ScriptException("An unhandled exception occurred during script execution, it could a script fault, or an attempt to use a Class not specifically cleared, see cause: \n" + e2);
			} finally {
				Thread.currentThread().setContextClassLoader(old);
			}

			// The exception is logged and rethrown only after the context class loader has been
			// restored.
			if (ex != null) {
				LOG.error("Exception processing script: " + ex.getLocalizedMessage(), ex);
				throw ex;
			}
		} else {
			throw new ScriptException("Script is null");
		}

		return resultBean;
	}

	/**
	 * Rediscovers the installed engines on every call, then looks for a factory by engine name and
	 * language; each match also sets the context class loader to that factory's loader.
	 */
	private ScriptEngineFactory getScriptEngine(String wantEngine, String wantLanguage) throws Exception {
		ScriptEngineFactory match = null;
		List<ScriptBean> scriptBeans = getInstalledScriptEngines();
		if (scriptBeans != null && !scriptBeans.isEmpty()) {
			// Get by language if null engine
			if (wantEngine == null) {
				// With no engine name, the first bean whose language equals wantLanguage ignoring
				// case wins, in the sorted order.
				for (ScriptBean aBean : scriptBeans) {
					if (aBean.getLanguage().equalsIgnoreCase(wantLanguage)) {
						Thread.currentThread().setContextClassLoader(aBean.getFactory().getClass().getClassLoader());

						match = (ScriptEngineFactory) aBean.getFactory();
						break;
					}
				}
			} else {
				// Engine names are only matched for Nashorn, and only when a supported JDK Nashorn
				// is detected; for any other engine name the lookup falls through to language
				// alone.
				boolean isJdk8or11NashornFound = JEMHNashornEngineManager.isJdk8or11();
				boolean isJdk17NashornFound = JEMHNashornEngineManager.isJdk17();

				if (isJdk8or11NashornFound || isJdk17NashornFound) {
					// legacy check....
					if (wantEngine.equals("Oracle Nashorn") || wantEngine.equalsIgnoreCase("OpenJDK Nashorn")) {
						for (ScriptBean aBean : scriptBeans) {
							String foundEngine = aBean.getEngine();
							// On JDK 17 an installed "OpenJDK Nashorn" satisfies a request for
							// "Oracle Nashorn"; the language must still match, e.g. engine "Oracle
							// Nashorn" with language "ECMAScript".
							boolean isNashornEngineMatch = foundEngine.equalsIgnoreCase(wantEngine)
									|| (isJdk17NashornFound && foundEngine.equalsIgnoreCase("OpenJDK Nashorn") && wantEngine.equals("Oracle Nashorn"));

							if (isNashornEngineMatch) {
								if (aBean.getLanguage().equalsIgnoreCase(wantLanguage)) {
									Thread.currentThread().setContextClassLoader(aBean.getFactory().getClass().getClassLoader());
									match = (ScriptEngineFactory) aBean.getFactory();
									LOG.debug("Found Nashorn script engine " + match.getEngineName() + "] through language [" + wantLanguage + "]");
									break;
								}
							}
						}
					}
				}
				// try finding by language
				if (match == null) {
					// Any name that did not match above ends here, so a request for engine
					// "Graal.js" with language "ECMAScript" returns the first ECMAScript factory
					// in sorted order, whichever engine it is.
					for (ScriptBean aBean : scriptBeans) {
						if (aBean.getLanguage().equalsIgnoreCase(wantLanguage)) {
							Thread.currentThread().setContextClassLoader(aBean.getFactory().getClass().getClassLoader());
							match = (ScriptEngineFactory) aBean.getFactory();
							LOG.debug("Found script engine " + match.getEngineName() + "] through language [" + wantLanguage + "]");
							break;
						}
					}

				}
			}
		}

		return match;
	}

	/**
	 * Builds the language list for the not-found error, e.g. "ECMAScript, Groovy", running engine
	 * discovery again.
	 */
	private String getAvailableLanguages() throws Exception {
		StringBuilder sb = new StringBuilder();
		List<ScriptBean> list = getInstalledScriptEngines();
		for (Iterator<ScriptBean> iterator = list.iterator(); iterator.hasNext(); ) {
			ScriptBean b = iterator.next();
			sb.append(b.getLanguage());

			if (iterator.hasNext()) {
				sb.append(COMMA).append(" ");
			}
		}

		return sb.toString();
	}

	@Override
	public Message loadMessage(final byte[] data) throws MessagingException {
		// The raw bytes are wrapped in an in-memory stream for MailMessageLoader.
		return MailMessageLoader.loadMessage(new ByteArrayInputStream(data));
	}

	/**
	 * Builds a fresh map for the script context: the message, entries that EMHMailAndUserUtils
	 * derives from the body and message, and the related issue.
	 */
	@Override
	public Map<String, Object> getContextAdditionsFor(final Message msg
			, final String body
			, final IJEMHRuntimeConfig config
			, final IJEMHInboundReport inboundReport
			, Issue relatedTo) throws MessagingException, IOException {
		Map<String, Object> ctxExtras = new HashMap<>();

		//////////////////////////////////////////////////////////////////////////////////////////////
		// First we add in the Message itself
		//////////////////////////////////////////////////////////////////////////////////////////////
		ctxExtras.put("message", msg);

		//////////////////////////////////////////////////////////////////////////////////////////////
		// Now we add in the context extracted from the message
		//////////////////////////////////////////////////////////////////////////////////////////////
		EMHMailAndUserUtils mailUtil = new EMHMailAndUserUtils(config, inboundReport, fMessageMgrUtils, fCacheManager, fAo, fApiAccessor, fContextProvider);
		// The from-address parse order from config decides how EMHMailAndUserUtils reads the
		// sender; relatedTo is passed in before it is swapped for its template form below.
		mailUtil.updateContextFromMessage(body, msg, ctxExtras, config.getFromAddressParseOrder(), relatedTo);

		//////////////////////////////////////////////////////////////////////////////////////////////
		// Put in Issue TemplateIssue
		//////////////////////////////////////////////////////////////////////////////////////////////
		if (relatedTo != null) {
			// The script sees the TemplateIssueFactory wrapper rather than the issue itself; the
			// "relatedIssue" key is added even when no issue is given, with a null value.
			relatedTo = fTemplateIssueFactory.getTemplateIssue(relatedTo);
		}
		ctxExtras.put("relatedIssue", relatedTo);
		return ctxExtras;
	}




	/**
	 * Requested header names come in as a comma-separated string; the result carries console
	 * output, outcome, timing, any exception snippet and the old/new values of headers the script
	 * touched.
	 */
	@Override
	public ScriptPreProcResultBean runPreProcHeaderScript(String headerScript, String matchingHeaders,
														  ScriptBean matchedEngine, byte[] mailContent, int profileID,
														  IJEMHInboundReport report) {

		ScriptPreProcResultBean scriptPreProcResultBean = new ScriptPreProcResultBean();
		Map<String, String> presentHeadersMap = new HashMap<>();
		LOG.debug("Run Header Script, retrieving Headers..");
		MimeMessage actualMessageContent = null;
		try {
			// Without mail bytes no header can be read, so every requested header later becomes a
			// bean with no original value.
			if (mailContent != null) {
				//create InputStream out of byte array
				InputStream is = new ByteArrayInputStream(mailContent);
				actualMessageContent = MailMessageLoader.loadMessage(is);
				LOG.debug("MimeMessage created: " + actualMessageContent.toString());
			} else {
				LOG.error("Unable to retrieve actualMailContent");
			}
			// The comma-separated names are trimmed for the message lookup. JavaMail header
			// lookup ignores case.
			String[] matchHeaderArray = matchingHeaders.trim().split("\\s*,\\s*");
			for (String headerToMatch : matchHeaderArray) {
				if (actualMessageContent != null) {
					String[] foundHeaders = actualMessageContent.getHeader(headerToMatch);
					if (foundHeaders != null) {
						for (String foundHeader : foundHeaders) {
							// Keyed by the requested name, so when a header occurs more than once
							// only its last value is kept.
							presentHeadersMap.put(headerToMatch, foundHeader);
						}
					}
				} else {
					LOG.error("Unable to get MessageContent");
				}
			}
		} catch (MessagingException e) {
			// A failure while reading headers returns early with only the exception snippet set;
			// the script does not run.
			LOG.error("Error Retrieving Headers from fake MimeMessage", e);
			report.addMessage("Pre-Processing Tasks", "Exception Thrown retrieving Headers:", e);
			scriptPreProcResultBean.setException(EMHStringUtils.getExceptionSnippet(e));
			return scriptPreProcResultBean;
		}
		LOG.debug("Map of headers found, size: " + presentHeadersMap.size());
		//Create beans from map of csv headers found in mail;
		List<PreProcHeaderBean>	preProcHeaderBeans = getPreProcHeaderBeans(presentHeadersMap);
		//add into system any headers from csvHeaderNames that were not found.
		addNewHeaderBeans(preProcHeaderBeans,matchingHeaders);
		LOG.debug("List of beans retrieved using Map of headers");
		// Runs the script over the combined beans; afterwards each bean's updated value is filled
		// in by processHeaderScript.
		ScriptRuleResult scriptRuleResult = processHeaderScript(preProcHeaderBeans,headerScript,matchedEngine,
				actualMessageContent,profileID,report);

		// These fields are copied again by populateScriptPreProcResultBean; the exception snippet
		// is set only here.
		scriptPreProcResultBean.setConsoleLog(scriptRuleResult.getConsoleLog());
		scriptPreProcResultBean.setProcessingTime(scriptRuleResult.getDuration());
		scriptPreProcResultBean.setOutcome(scriptRuleResult.getOutcome());
		scriptPreProcResultBean.setOutcomeReason(scriptRuleResult.getOutcomeReason());
		scriptPreProcResultBean.setException(scriptRuleResult.getException());

		populateScriptPreProcResultBean(scriptRuleResult,preProcHeaderBeans,scriptPreProcResultBean);
		return scriptPreProcResultBean;
	}


	/**
	 * One bean per header found in the mail, with its original value set and the updated value
	 * unset; the list follows HashMap order, not the order requested.
	 */
	private List<PreProcHeaderBean> getPreProcHeaderBeans
			(Map<String, String> csvHeaderKeyValues) {
		LOG.debug("Creating List of Beans from header values found..");
		List<PreProcHeaderBean> allBeansBeforeProcess = new ArrayList<>();
		if (!csvHeaderKeyValues.isEmpty()) {
			for (Map.Entry<String, String> headerEntry : csvHeaderKeyValues.entrySet()) {
				PreProcHeaderBean newBean = new PreProcHeaderBean();
				newBean.setHeaderName(headerEntry.getKey());
				newBean.setOriginalVal(headerEntry.getValue());
				allBeansBeforeProcess.add(newBean);
			}
		}
		return allBeansBeforeProcess;
	}

	/**
	 * Adds a bean with no original value for each requested header that the mail lacks, so the
	 * script can still set it.
	 */
	private void addNewHeaderBeans(List<PreProcHeaderBean> preProcHeaderBeans,
								  String matchingHeaders) {

		// Splits on bare commas and trims each part; an empty part such as in "A,,B" yields a bean
		// with an empty name.
		String[] headers = matchingHeaders.split(",");
		for(String header : headers){
			PreProcHeaderBean matchingBean = null;
			for (PreProcHeaderBean preProcHeaderBean : preProcHeaderBeans) {
				// Matching ignores case and surrounding spaces, so a request for "x-a" is
				// satisfied by a bean named "X-A".
				if(preProcHeaderBean.getHeaderName().trim().equalsIgnoreCase(header.trim()))
				{
					matchingBean = preProcHeaderBean;
					break;
				}
			}
			if(matchingBean == null) {
				LOG.debug("Adding new HeaderBean (Has no OriginalVal)");
				matchingBean = new PreProcHeaderBean();
				matchingBean.setHeaderName(header.trim());
				preProcHeaderBeans.add(matchingBean);
			}
		}
	}

	/**
	 * Runs the header script with a full generic context for the profile, then copies the script's
	 * header values back onto preProcHeaderBeans as updated values; failures are reported to
	 * inboundReport and do not propagate.
	 */
	private ScriptRuleResult processHeaderScript(List<PreProcHeaderBean> preProcHeaderBeans, String headerScript,
												 ScriptBean matchedEngine, Message message, int profileId,
												 IJEMHInboundReport inboundReport) {
		long startMillis = System.currentTimeMillis();
		ScriptRuleResult resultBean = new ScriptRuleResult();
		Map<String, PreProcHeaderBean> returnedHeaderBeans = new HashMap<>();
		Map<String, PreProcHeaderBean> headersMap = new HashMap<>();
		try {
			// The profile comes from the cache by id; the config built from it receives its own
			// InboundMailProcessingReport, separate from the inboundReport that receives the
			// user-visible messages.
			ProfileBean profileBean = fCacheManager.getProfile(profileId);
			IJEMHInboundReport report = new InboundMailProcessingReport();

			IJEMHRuntimeConfig profileConfig = new DefaultProfileBasedConfigImpl(fAuditTrailManager, fApiAccessor, fDataService, fContextProvider,  fJemhModuleFactory, fCacheManager, fSupport, fAo, fAttachmentFixer, fMessageMgrUtils, report, profileBean, fJemhStaticAccessor.getVelocityManager(), fDomainRuleResolver);
			Map<String, Object> contextAdditions = fContextProvider.getGenericScriptContext(message, profileConfig, report, this, fJemhStaticAccessor);
			//add in all headerPreProcBeans as a map keyed by lower-case header name
			for (PreProcHeaderBean preProcHeaderBean : preProcHeaderBeans) {
				// Keys are lower-cased and trimmed, e.g. "X-Spam " becomes "x-spam"; the values
				// are the same bean objects held in preProcHeaderBeans.
				headersMap.put(preProcHeaderBean.getHeaderName().toLowerCase().trim(), preProcHeaderBean);
			}
			contextAdditions.put("headerBeans",headersMap);
			LOG.debug("Placed headerBeans into contextAdditions");
			// Overwrites any "message" entry from the generic context with the message loaded from
			// the mail bytes, which is null when no bytes were given.
			contextAdditions.put("message", message);
			ScriptExecutionResultBean scriptExecutionResultBean;
			LOG.debug("Running script...");
			// Without a selected engine the script is not run; the empty result has no output, so
			// the console log falls back to "No Console Output".
			if (matchedEngine != null) {
				scriptExecutionResultBean  = runScript(headerScript, matchedEngine.getEngine(), matchedEngine.getLanguage(), contextAdditions);
			} else{
				inboundReport.addMessage("Pre-Processing Tasks", "No Script Type selected. ScriptPreProcTask requires a Script Type to work.");
				scriptExecutionResultBean = new ScriptExecutionResultBean();
			}
			String consoleOutput = scriptExecutionResultBean.getOutput();
			if (consoleOutput != null && !consoleOutput.isEmpty()) {
				LOG.debug("Setting consoleLog");
				resultBean.setConsoleLog(consoleOutput);
			} else {
				//default if nothing returned form console
				LOG.debug("No console log found? Informing user..");
				resultBean.setConsoleLog("No Console Output");
			}
			// The outcome is read from the jemhUtils object the generic context supplied, which
			// the script can change during evaluation.
			IJEMHVelocityContextUtils jemhUtils = (IJEMHVelocityContextUtils) contextAdditions.get("jemhUtils");
			IJEMHFPAuditEventEntiyDef.ProcessingOutcome evalOutcome = jemhUtils.getProcessOutcome();
			// With no outcome set, SUCCESS is reported along with a reason saying the outcome
			// could not be retrieved.
			if (evalOutcome != null) {
				LOG.debug("Setting outcome");
				resultBean.setOutcome(evalOutcome);
				resultBean.setOutcomeReason(jemhUtils.getRejectReason());
			} else {
				LOG.debug("Unknown outcome, informing user");
				resultBean.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.SUCCESS);
				resultBean.setOutcomeReason("Unable to retrieve Outcome of Script Process");
			}
			// Read after runScript replaced this entry with the context's value, so the map
			// reflects what the script left behind.
			returnedHeaderBeans = (HashMap<String,PreProcHeaderBean>)contextAdditions.get("headerBeans");
		} catch (Exception e) {
			// On any exception returnedHeaderBeans stays the empty map created above, so the
			// fallback rules below still run.
			inboundReport.addMessage("Pre-Processing Tasks","Exception Thrown running Script:",e);
			resultBean.setException(EMHStringUtils.getExceptionSnippet(e));
		}

		LOG.debug("repopulating headers with new values. There are this many headers:" + returnedHeaderBeans.size());
		// A single requested header with nothing returned gets the string "null" as its updated
		// value; with several headers and nothing returned, each keeps its original value instead.
		if ((preProcHeaderBeans.size() ==1 && returnedHeaderBeans.size() == 0) ) {
			for (PreProcHeaderBean preProcHeaderBean : preProcHeaderBeans) {
				preProcHeaderBean.setUpdatedVal("null");
			}
		} else {
			for (PreProcHeaderBean preProcHeaderBean : preProcHeaderBeans) {
				if(returnedHeaderBeans.size() != 0) {
					for (Map.Entry<String, PreProcHeaderBean> entry : returnedHeaderBeans.entrySet()) {
						String headerName = entry.getKey();
						if (preProcHeaderBean.getHeaderName().equalsIgnoreCase(headerName)) {
							PreProcHeaderBean returnedBean = entry.getValue();
							// Rules per returned bean: both values null gives "null"; no original,
							// or an original of "null" with an update, takes the update; an update
							// equal to the original ignoring case, or a null update, keeps the
							// original; otherwise the update wins, e.g. "spam" to "ham" gives
							// "ham".
							if(returnedBean.getOriginalVal() == null && returnedBean.getUpdatedVal() == null) {
								preProcHeaderBean.setUpdatedVal("null");
							} else if (returnedBean.getOriginalVal() == null || (returnedBean.getOriginalVal().equalsIgnoreCase("null") && returnedBean.getUpdatedVal() != null)) {
								preProcHeaderBean.setUpdatedVal(returnedBean.getUpdatedVal());
							} else if (preProcHeaderBean.getOriginalVal().equalsIgnoreCase(returnedBean.getUpdatedVal()) || returnedBean.getUpdatedVal() == null) {
								preProcHeaderBean.setUpdatedVal(preProcHeaderBean.getOriginalVal());
							} else {
								preProcHeaderBean.setUpdatedVal(returnedBean.getUpdatedVal());
							}
						}
					}
				} else{
					// Beans whose name has no returned entry keep their updated value unset unless
					// this branch runs.
					preProcHeaderBean.setUpdatedVal(preProcHeaderBean.getOriginalVal());
				}
			}
		}
		// Duration is in milliseconds and covers context setup, the script run and the
		// repopulation.
		resultBean.setDuration((int) (System.currentTimeMillis() - startMillis));
		return resultBean;
	}

	/**
	 * Builds the header-name CSV and the old/new value maps from each bean's original and updated
	 * value, writing "null" where one side is missing.
	 */
	private void populateScriptPreProcResultBean(ScriptRuleResult scriptRuleResult, List<PreProcHeaderBean> preProcHeaderBeans, ScriptPreProcResultBean scriptPreProcResultBean) {
		StringBuilder csvHeaderNames = null;
		Map<String, String> newCsvHeaderVals = new HashMap<>();
		Map<String, String> oldCsvHeaderVals = new HashMap<>();
		LOG.debug("We now have this many headers: " + preProcHeaderBeans.size());
		// The first bean is handled in the branch below and always contributes its name and
		// values, even when unchanged or empty; later beans are added only when new, deleted or
		// updated.
		int first = 0;
		for (PreProcHeaderBean preProcHeaderBean : preProcHeaderBeans) {
			if(first == 0) {
				if (preProcHeaderBean.getOriginalVal() == null && preProcHeaderBean.getUpdatedVal() == null) {
					csvHeaderNames = new StringBuilder(preProcHeaderBean.getHeaderName());
					oldCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getOriginalVal());
					newCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getUpdatedVal());
				} else if (preProcHeaderBean.getOriginalVal() == null) {
					//new
					csvHeaderNames = new StringBuilder(preProcHeaderBean.getHeaderName());
					oldCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), "null");
					newCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getUpdatedVal());
				} else if (preProcHeaderBean.getUpdatedVal() == null) {
					//deleted
					csvHeaderNames = new StringBuilder(preProcHeaderBean.getHeaderName());
					oldCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getOriginalVal());
					newCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), "null");

				} else if (preProcHeaderBean.getOriginalVal().equalsIgnoreCase(preProcHeaderBean.getUpdatedVal())) {
					//unchanged
					csvHeaderNames = new StringBuilder(preProcHeaderBean.getHeaderName());
					oldCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getOriginalVal());
					newCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getUpdatedVal());
				} else {
					// updated
					csvHeaderNames = new StringBuilder(preProcHeaderBean.getHeaderName());
					// Both maps are still empty for the first bean, so this get/remove/put ends as
					// a plain put.
					String oldValue = oldCsvHeaderVals.get(preProcHeaderBean.getHeaderName());
					if (oldValue != null) {
						oldCsvHeaderVals.remove(preProcHeaderBean.getHeaderName());
						oldCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getOriginalVal());
					} else {
						oldCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getOriginalVal());
					}
					String updateValue = newCsvHeaderVals.get(preProcHeaderBean.getHeaderName());
					if (updateValue != null) {
						newCsvHeaderVals.remove(preProcHeaderBean.getHeaderName());
					newCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getUpdatedVal());
					} else {
						newCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getUpdatedVal());
					}
				}
			} else {
				// E.g. beans A(1→1), B(none→x), C(2→3) give names "A,B,C", old {A=1, B="null",
				// C=2} and new {A=1, B=x, C=3}; an unchanged A placed second would be left out.
				if (preProcHeaderBean.getOriginalVal() == null && preProcHeaderBean.getUpdatedVal() == null) {
					//ignore!
					LOG.debug("Header: " + preProcHeaderBean.getHeaderName() + " does not have old/new values. Ignoring");
				} else if (preProcHeaderBean.getOriginalVal() == null) {
					//new
					csvHeaderNames.append(COMMA).append(preProcHeaderBean.getHeaderName());
					oldCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), "null");
					newCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getUpdatedVal());
				} else if (preProcHeaderBean.getUpdatedVal() == null) {
					//deleted
					csvHeaderNames.append(COMMA).append(preProcHeaderBean.getHeaderName());
					oldCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getOriginalVal());
					newCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), "null");

				} else if (preProcHeaderBean.getOriginalVal().equalsIgnoreCase(preProcHeaderBean.getUpdatedVal())) {
					//unchanged
				} else {
					// updated
					csvHeaderNames.append(COMMA).append(preProcHeaderBean.getHeaderName());
					oldCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getOriginalVal());
					newCsvHeaderVals.put(preProcHeaderBean.getHeaderName(), preProcHeaderBean.getUpdatedVal());
				}
			}
			first++;
		}

		// Names and value maps are set only when something was collected; otherwise the result
		// bean keeps its previous values.
		if (csvHeaderNames != null) {
			LOG.debug("Headers names set to: " + csvHeaderNames);
			scriptPreProcResultBean.setHeaderNames(String.valueOf(csvHeaderNames));
		}
		if(!oldCsvHeaderVals.isEmpty()){
			scriptPreProcResultBean.setHeaderOldValues(oldCsvHeaderVals);
		}
		if(!newCsvHeaderVals.isEmpty()){
			scriptPreProcResultBean.setHeaderNewValues(newCsvHeaderVals);
		}

		// Copies the same console log, outcome, reason and timing that runPreProcHeaderScript
		// already set from the same ScriptRuleResult.
		scriptPreProcResultBean.setConsoleLog(scriptRuleResult.getConsoleLog());
		scriptPreProcResultBean.setOutcome(scriptRuleResult.getOutcome());
		scriptPreProcResultBean.setOutcomeReason(scriptRuleResult.getOutcomeReason());
		scriptPreProcResultBean.setProcessingTime(scriptRuleResult.getDuration());
	}


}
