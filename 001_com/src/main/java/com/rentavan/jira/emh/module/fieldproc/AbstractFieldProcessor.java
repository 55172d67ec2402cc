/*
 * Base class for field processors that turn an inbound mail into maps of issue field values. The
 * constructor stores injected services and fetches Jira managers through ComponentAccessor,
 * swallowing lookup failures, so those managers may stay null. init(context) must run before any
 * helper that uses the configuration, the mail utils or the FieldProcessorFixer, because it builds
 * those per-message objects from the context. Subclasses use the protected helpers to resolve
 * projects, component assignees, aliases, directive keys, custom fields and statuses. fixup hands
 * the primary map to the fixer, then fixes any extra result maps and records each one in the
 * context report.
 */
package com.rentavan.jira.emh.module.fieldproc;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.comments.CommentManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.admin.translation.TranslationManager;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.FieldProcessorFixer;
import com.rentavan.jira.emh.engine.support.EMHAttachmentUtils;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;

import org.apache.log4j.Logger;

public abstract class AbstractFieldProcessor implements IJEMHInternalFieldProcessorMarker
{
   private static Logger LOG = Logger.getLogger(AbstractFieldProcessor.class);
   private CommentManager fCommentManager;
   private IssueFactory fIssueFactory;
   private TranslationManager fTranslationManager;
   private IJEMHVelocityManager fVelocityManager;
   private CustomFieldManager fCustomFieldManager;
   private JiraDataAccessor fJiraDataHelper;
   private IJEMHActiveObjectService fAos;
   private IJEMHCacheManager fCacheManager;
   private APIAccessor fApiAccessor;
   private JemhStaticAccessor fJemhStaticAccessor;
   private IJEMHScriptEngineManager fScriptEngineManager;
   private MessageMgrUtils fMessageMgrUtils;
   private IJEMHGenericContextProvider fGenericContextProvider;
   private FieldProcessorFixer fFieldProcessorFixer;
   private EMHMailAndUserUtils fMailUtils;
   private EMHAttachmentUtils fAttachmentUtils;
   /**
    * Stays null until init; getAliasFor and isValidCustomField dereference it, so calling them
    * before init throws a NullPointerException.
    */
   private IJEMHRuntimeConfig fConfiguration = null;
   /**
    * Taken from the context in init; when it is non-null, fixup skips all processing of additional
    * result maps.
    */
   private Issue fRelatedIssue;
   /**
    * Filled by fixup from the fixer and returned as is by getAdditionalResultMaps; it stays null
    * until fixup has run.
    */
   private Collection<Map<String, Object>> fAdditionalMaps;
   /**
    * Filled on the first getCustomFieldByAnyMeans call and kept for the life of this object, so
    * that method does not see custom fields created later; isKeyMultilineCapable reads the list
    * afresh on each call.
    */
   private List<CustomField> fAllCFs = null;
   private IJEMHFieldProcessorContext fContext;
   private IJEMHDomainRuleResolver fDomainRuleResolver;
   /**
    * Protected so subclasses can use it directly; init also passes it to the FieldProcessorFixer.
    */
   protected IJEMHAttachmentFixer fAttachmentFixer;
   private ConstantsManager fConstantsManager;
   /**
    * Written by subclasses through setExecutionLog and exposed through getExecutionLog; it is null
    * until something is set.
    */
   private String fExecutionLog;

   /**
    * The injected services are assigned outside the try block, so they are kept even when the Jira
    * component lookups below fail.
    */
   public AbstractFieldProcessor(IJEMHActiveObjectService aos, JiraDataAccessor jda, IJEMHCacheManager cacheManager,
                                 APIAccessor apiAccessor, JemhStaticAccessor jemhStaticAccessor, IJEMHScriptEngineManager scriptEngineManager,
                                 IJEMHAttachmentFixer attachmentFixer, MessageMgrUtils messageMgrUtils, IJEMHGenericContextProvider genericContextProvider, IJEMHDomainRuleResolver domainRuleResolver)
   {
      super();

      fAos = aos;
      fJiraDataHelper = jda;
      fMessageMgrUtils = messageMgrUtils;
      fCacheManager = cacheManager;
      fApiAccessor = apiAccessor;
      fJemhStaticAccessor = jemhStaticAccessor;
      fScriptEngineManager = scriptEngineManager;
      fAttachmentFixer = attachmentFixer;
      fGenericContextProvider = genericContextProvider;
      fDomainRuleResolver = domainRuleResolver;
      // The first lookup that throws skips every later assignment in this block. For example, a
      // failure at getCustomFieldManager leaves the custom field, translation, velocity and
      // constants managers null.
      try
      {
         fIssueFactory = ComponentAccessor.getIssueFactory();
         fCommentManager = ComponentAccessor.getCommentManager();
         fCustomFieldManager = ComponentAccessor.getCustomFieldManager();
         fTranslationManager = ComponentAccessor.getTranslationManager();
         // The velocity manager comes from the static accessor parameter rather than from
         // ComponentAccessor.
         fVelocityManager = jemhStaticAccessor.getVelocityManager();
         fConstantsManager = ComponentAccessor.getConstantsManager();
      }
      catch(Exception e)
      {
         // components unavailable, leave them unset
      }
   }

   protected JiraDataAccessor getJiraDataAccessor()
   {
      return fJiraDataHelper;
   }
   
   /**
    * Order matters here: fMailUtils must exist before the FieldProcessorFixer is built, because
    * the fixer takes it together with this processor as a callback.
    */
   @Override
   public void init(IJEMHFieldProcessorContext context)
   {
      try
      {
         fContext = context;
         fConfiguration = context.getConfig();
         fRelatedIssue = context.getRelatedIssue();
         fMailUtils = new EMHMailAndUserUtils(fConfiguration, context.getReport(), fMessageMgrUtils, fCacheManager,
                                              fAos, fApiAccessor, fGenericContextProvider);
         fAttachmentUtils = new EMHAttachmentUtils(context.getReport(), fConfiguration);
         fFieldProcessorFixer = new FieldProcessorFixer(fAos, fContext, fJiraDataHelper, fMailUtils, this,
                                                        fApiAccessor, fJemhStaticAccessor, fScriptEngineManager,
                                                        fAttachmentFixer, fDomainRuleResolver);
      }
      catch(Exception e)
      {
         // The exception itself is not logged. Fields assigned before the failure keep their new
         // values, and the rest keep whatever they held before.
         LOG.error("failed to intialize, likely during unit testing");
      }
   }

   @Override
   public IJEMHFieldProcessorContext getContext()
   {
      return fContext;
   }

   /**
    * Uses the project lead as the default assignee.
    */
   protected ApplicationUser getDefaultAssignee(Project project)
   {
      return project.getProjectLead();
   }

   /**
    * Walks the project's components and stops at the first one whose id equals componentId. That
    * component's lead is resolved to a user through the mail utils. If the lead name gives no
    * user, the project lead is tried instead. The method returns null when no component matches or
    * when neither user can be resolved. A null componentId throws at the id comparison as soon as
    * the project has any component.
    */
   protected ApplicationUser getComponentAssignee(Project project, Long componentId)
   {
      ApplicationUser user = null;
      Collection<ProjectComponent> components = project.getProjectComponents();
      Iterator<ProjectComponent> iterator = components.iterator();
      while(iterator.hasNext())
      {
         ProjectComponent aComponent = iterator.next();
         if(aComponent.getId().longValue() != componentId.longValue())
            continue;
         //its a match
         LOG.debug("Found match for component id:" + componentId + " registered to project: " + project.getName());
         try
         {
            String lead = aComponent.getLead();
            // A component with no lead at all skips the project-lead fallback and moves on to the
            // remaining components.
            if(lead == null)
               continue;
            user = fMailUtils.getUserByValue(lead);
            // A lead name that is set but resolves to no user falls back to the project lead's
            // name.
            if(user == null)
            {
               LOG.debug("found component (" + aComponent.getName() + ") but there was no lead.");
               String leadName = getProjectLeadName(project);
               if(leadName == null)
               {
                  LOG.warn("no component lead set, no project lead set.  No default user assignable.");
                  // With neither lead available, the search goes on rather than returning, so user
                  // stays null unless another component matches.
                  continue;
               }
               else
               {
                  LOG.debug("Getting project lead (" + leadName + ")");
                  user = fMailUtils.getUserByValue(leadName);
               }
            }
            else
            {
               LOG.debug("found component (" + aComponent.getName() + ") owner: " + lead);
            }
         }
         catch(NumberFormatException e)
         {
            // The lookup error is logged and the search continues with the next component.
            LOG.error("NFE for compoentnId(" + componentId + "): " + e.getLocalizedMessage(), e);
            continue;
         }
         // Reached once a match is handled; user may still be null here if the project lead name
         // itself resolved to no user.
         break;
      }
      return user;
   }
   protected String getProjectLeadName(Project project)
   {
      return project.getLeadUserName();
   }
   protected Project getProjectByID(Long id)
   {
      ProjectManager pm = ComponentAccessor.getProjectManager();
      return pm.getProjectObj(id);
   }
   /**
    * Name lookup runs first, so a project whose name equals the text wins over a project whose key
    * matches it case-insensitively.
    */
   protected Project getProjectByKeyOrName(String key)
   {
      Project project = null;
      try
      {
         ProjectManager pm = ComponentAccessor.getProjectManager();
         if(pm != null)
         {
            project = pm.getProjectObjByName(key); //search for name first
            if(project == null)
               project = pm.getProjectObjByKeyIgnoreCase(key);
         }
         else
         {
            LOG.error("No project Manager found, cannot lookup project: " + key + ", could be testing?");
         }
      }
      catch(NullPointerException e)
      {
         // A NullPointerException from the lookups is logged, and null is returned.
         LOG.error("No project Manager found, cannot lookup project: " + key + ", could be testing?", e);
      }
      return project;
   }

   protected Project getProjectFromEmail(Message message)
   {
      return fMailUtils.getProjectFromEmail(message);
   }

   public CommentManager getCommentManager()
   {
      return fCommentManager;
   }

   public IssueFactory getIssueFactory()
   {
      return fIssueFactory;
   }

   protected I18nHelper getI18nBean()
   {
      // Asks the current authentication context on every call, so messages follow the locale of
      // the user running the handler.
      return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
   }

   protected EMHMailAndUserUtils getMailUtils()
   {
      return fMailUtils;
   }

   protected EMHAttachmentUtils getAttachmentUtils()
   {
      return fAttachmentUtils;
   }
   /**
    * Rewrites a "key = value" line using the configured aliases and returns null when no alias
    * applies. The key is lowercased and trimmed, and the value is trimmed. First, the whole raw
    * line is compared with each alias key, and a hit returns that alias pair itself. Next, an
    * alias whose key equals the line's key replaces the key. Then an alias whose key equals the
    * value replaces the value. For example, with aliases pri→priority and urgent→Highest, the line
    * "Pri = urgent" gives priority=Highest. A line without '=' can only match in the whole-line
    * pass, because ret stays null.
    */
   protected KeyValuePair getAliasFor(String aLine)
   {
      KeyValuePair ret = null;
      int eqIdx = aLine.indexOf('=');
      String aKey = null;
      String aValue = null;
      boolean changed = false;
      if(eqIdx != -1)
      {
         aKey = aLine.substring(0, eqIdx).toLowerCase().trim();
         aValue = aLine.substring(eqIdx + 1).trim();
         ret = new KeyValuePair(aKey, aValue);
      }
      else
      {
         aKey = aLine;
      }
      if(aKey != null)
      {
         KeyValuePair[] all = fConfiguration.getAliases();
         if(all != null)
         {
            // first look for simple aias
            for(int i = 0; i < all.length; i++)
            {
               String aliasKey = all[i].getKey();
               // This compares against the untrimmed original line, so surrounding spaces prevent
               // a match.
               if(aliasKey.equalsIgnoreCase(aLine))
               {
                  return all[i];
               }
            }
            for(int i = 0; i < all.length; i++)
            {
               String aliasKey = all[i].getKey();
               if(aliasKey.equalsIgnoreCase(aKey))
               {
                  //we have a change to the key
                  if(ret != null)
                  {
                     ret.setKey(all[i].getValue());
                     changed = true;
                  }
                  // Only the first alias whose key matches is applied, even when ret is null.
                  break;
               }
            }
            //now look for a change to the value
            if(aValue != null)
            {
               for(int j = 0; j < all.length; j++)
               {
                  String aliasKey = all[j].getKey();
                  if(aliasKey.equalsIgnoreCase(aValue))
                  {
                     //we have a change to the value
                     ret.setValue(all[j].getValue());
                     changed = true;
                     break;
                  }
               }
            }
         }
      }
      if(!changed)
      {
         // A split line whose key and value matched no alias is discarded, so callers can treat
         // null as "not an alias".
         ret = null; //wasn't an alias
      }
      return ret;
   }

   protected Issue getRelatedIssue()
   {
      return fRelatedIssue;
   }

   /**
    * Fixes the primary map against the body reader, then collects the fixer's additional result
    * maps. Those maps are processed only when there is no related issue. Each additional map that
    * holds a "project" entry is fixed against a new reader over the full body, so it reads the
    * body from the top rather than sharing the passed reader. Its rendering is then added to the
    * report.
    */
   protected void fixup(Map<String, Object> extractedFieldMap, LineNumberReader bodyLineNumberReader) throws InvalidDirectiveDataException, EMHProcessingFailureException
   {
      fFieldProcessorFixer.fixup(extractedFieldMap, bodyLineNumberReader);
      fAdditionalMaps = fFieldProcessorFixer.getAdditionalFieldMaps();

      if((fRelatedIssue == null) && (fAdditionalMaps != null))
      {
         getContext().getReport().addFormattedMessage("Project Mapping", "Primary ResultMap", renderMapForReport(extractedFieldMap), IJEMHInboundReport.EntryFormat.pre);

         //we have work to do, lets fix up the other result maps
         Iterator<Map<String, Object>> mapIter = fAdditionalMaps.iterator();
         int idx = 1;
         while(mapIter.hasNext())
         {
            Map<String, Object> nextMap = mapIter.next();
            // The project entry is cast to String, so a non-String value throws
            // ClassCastException.
            String nextMapProjectKey = (String)nextMap.get("project");

            if(nextMapProjectKey != null)
            {
               LineNumberReader aLnr = new LineNumberReader(new StringReader(getContext().getBody()));
               fFieldProcessorFixer.fixup(nextMap, aLnr);
               // idx only advances for processed maps, so the maps [A with project, B without, C
               // with project] are reported as #1 and #2.
               getContext().getReport().addFormattedMessage("Project Mapping", "Additional ResultMap #" + idx++, renderMapForReport(nextMap), IJEMHInboundReport.EntryFormat.pre);
            }
            else
            {
               //we are bailing, plain and simple
               String msg = "An extra ResultMap was found, but it didn't contain a Project (required to avoid Script Rule evaluations, again) its ignored.";
               LOG.debug(msg);
               // A map without a project is reported and skipped but stays in fAdditionalMaps, so
               // getAdditionalResultMaps still returns it.
               getContext().getReport().addMessage("Project Mapping", msg);
            }
         }
      }
   }

   /**
    * Builds one "key = value" line per entry, in the map's iteration order, and trims the final
    * newline; an empty map renders as "".
    */
   private String renderMapForReport(Map<String, Object> nextMap)
   {
      StringBuilder sb = new StringBuilder();
      for(String aKey : nextMap.keySet())
      {
         sb.append(aKey + " = " + nextMap.get(aKey) + "\n");
      }
      return sb.toString().trim();
   }

   protected Collection<Map<String, Object>> getAdditionalResultMaps()
   {
      return fAdditionalMaps;
   }

   /**
    * Normalises a directive key. A case-insensitive match in the standard attribute table returns
    * the table's own spelling. Failing that, a custom field found by any means returns its id. The
    * method returns null when neither matches.
    */
   protected String getDirective(String aKey)
   {
      String correctedCaseKey = null;

      //lets get it direct from the string table
      for(int i = 0; i < STANDARD_JIRA_ISSUE_ATTRIBUTES.length; i++)
      {
         if(STANDARD_JIRA_ISSUE_ATTRIBUTES[i].equalsIgnoreCase(aKey))
         {
            correctedCaseKey = STANDARD_JIRA_ISSUE_ATTRIBUTES[i];
            break;
         }
      }
      if(correctedCaseKey == null)
      {
         CustomField aCf = getCustomFieldByAnyMeans(aKey);
         if(aCf != null)
         {
            correctedCaseKey = aCf.getId();
         }
      }
      return correctedCaseKey;
   }

   protected boolean isValidCustomField(String aPossibleCFKeyOrId, String aPossibleCFValue)
   {
      // With pre-validation switched off, every key is accepted without a lookup.
      if(fConfiguration.isPreValidateCustomFieldValues() == false)
         return true;

      CustomField cf = getCustomFieldByAnyMeans(aPossibleCFKeyOrId);
      if(cf == null)
         LOG.debug("No CF match made for: " + aPossibleCFKeyOrId);
      return cf != null;
   }

   /**
    * Finds the first custom field, in list order, whose display name, untranslated name or id
    * equals the text ignoring case. If the configuration enables translated names, it also tries
    * the field's translation in each installed locale. It returns null when the managers are
    * missing, when nothing matches, or when an IllegalStateException or NullPointerException is
    * caught, since ret is only set just before the loop breaks.
    */
   protected CustomField getCustomFieldByAnyMeans(String aPossibleCFKeyOrId)
   {
      CustomField ret = null;
      if(fTranslationManager != null && fCustomFieldManager != null)
      {
         try
         {
            // Installed locales are fetched on every call, even when translated-name matching is
            // off.
            Map<String, String> allLocales = fTranslationManager.getInstalledLocales();

            if(fAllCFs == null)
               fAllCFs = fCustomFieldManager.getCustomFieldObjects();
            for(Iterator<CustomField> cfIterator = fAllCFs.iterator(); cfIterator.hasNext(); )
            {
               CustomField aCF = cfIterator.next();

               boolean nameMatch = aCF.getName().equalsIgnoreCase(aPossibleCFKeyOrId);
               boolean untranslatedNameMatch = aCF.getUntranslatedName().equalsIgnoreCase(aPossibleCFKeyOrId);
               boolean idMatch = aCF.getId().equalsIgnoreCase(aPossibleCFKeyOrId);
               if(nameMatch || untranslatedNameMatch || idMatch)
               {
                  ret = aCF;
               }
               else if(fConfiguration.isUseTranslatedFieldNames())
               {
                  // now check the translated names, vexitatious hu!
                  for(Iterator<String> iterator = allLocales.keySet().iterator(); iterator.hasNext(); )
                  {
                     String aLocaleKey = iterator.next();
                     // Locale keys that do not split into exactly two parts give null and are
                     // skipped.
                     Locale locale = getLocale(aLocaleKey);
                     if(locale != null)
                     {
                        String translation = fTranslationManager.getCustomFieldNameTranslation(aCF, locale);
                        if(translation != null)
                           if(translation.equalsIgnoreCase(aPossibleCFKeyOrId))
                           {
                              LOG.debug("Found customfield [" + aCF.getName() + "/" + aCF.getId() + "] via Locale[" + locale.toString() + "] with value: " + aPossibleCFKeyOrId);
                              ret = aCF;
                              break;
                           }
                     }
                  }
               }
               if(ret != null)
                  break;
            }
         }
         catch(IllegalStateException ise)
         {
            // for testing in maven
            LOG.error("testing", ise);
         }
         catch(NullPointerException npe)
         {
            LOG.error("testing", npe);
         }
      }
      else
      {
         LOG.error("unit testing, can't lookup cf");
      }
      return ret;
   }

   /**
    * Splits on '_' and builds a language and country locale: "en_US" becomes Locale("en","US"),
    * while "en" or "zh_Hant_TW" returns null.
    */
   private Locale getLocale(String aLocaleName)
   {
      Locale theLocale = null;
      String[] localeParts = aLocaleName.split("_");
      if(localeParts.length == 2)
      {
         // here we are presuming the en_US format.
         theLocale = new Locale(localeParts[0], localeParts[1]);
      }
      return theLocale;
   }

   /**
    * Decides whether a key may take a multi-line value. The three built-in names are matched
    * case-sensitively as property keys. Any other key must equal a custom field's display name,
    * ignoring case, and that field's type must be a TextAreaCFType. Ids and translations are not
    * considered. Errors are logged, and the method returns false.
    */
   protected boolean isKeyMultilineCapable(String aKey)
   {
      Properties p = new Properties();
      p.put("environment", "");
      p.put("comment", "");
      p.put("description", "");

      boolean ret = p.containsKey(aKey);
      // Logged at info level on every call, whatever the result.
      LOG.info("MultiLineCapable status " + aKey + " : " + ret);
      if(ret == false)
      {
         try
         {
            List<CustomField> allCustomFields = null;
            if(fCustomFieldManager != null)
               allCustomFields = fCustomFieldManager.getCustomFieldObjects();

            CustomField matchedCustomField = null;
            if(allCustomFields != null)
            {
               for(Iterator<CustomField> iterator = allCustomFields.iterator(); iterator.hasNext(); )
               {
                  CustomField aCustomField = iterator.next();
                  String i18nName = aCustomField.getName();
                  if(i18nName.equalsIgnoreCase(aKey))
                  {
                     matchedCustomField = aCustomField;
                     break;
                  }
               }
            }
            if(matchedCustomField != null)
            {
               CustomFieldType cfType = matchedCustomField.getCustomFieldType();
               if(cfType instanceof TextAreaCFType)
               {
                  ret = true;
               }
            }
         }
         catch(Exception e)
         {
            LOG.error(e);
         }
      }
      return ret;
   }

   /**
    * Fixed vendor details returned unless a subclass overrides them.
    */
   public String getVendor()
   {
      return "Example Vendor";
   }

   public String getVendorUrl()
   {
      return "https://vendor.example/wiki";
   }

   /**
    * Default answers for the handler capability queries; subclasses override them to change the
    * behaviour.
    */
   @Override
   public boolean isHandlerOwnsMessage()
   {
      return false;
   }

   @Override public boolean isHandlerOptOutOfJEMHPostConfig()
   {
      return false;
   }

   /**
    * No-op lifecycle hooks that subclasses may override.
    */
   public void handleDelete()
   {
      // nothing to do, but allow override.
   }

   public void copyTo(int id)
   {
      // nothing to do, but allow override.
   }

   /**
    * Null until init has built the fixer.
    */
   protected FieldProcessorFixer getFieldProcessorFixer()
   {
      return fFieldProcessorFixer;
   }

   /**
    * Fixed status values: the base processor always reports itself as OK and usable.
    */
   public String getStatus()
   {
      return "OK";
   }

   public boolean isUsable()
   {
      return true;
   }

   @Override
   public String getExecutionLog()
   {
      return fExecutionLog;
   }

   protected void setExecutionLog(String log)
   {
      fExecutionLog = log;
   }

   public IJEMHVelocityManager getVelocityManager()
   {
      return fVelocityManager;
   }

   /**
    * Utility method to translate a CSV of Status Strings and/or IDs to a String array containing valid Status IDs.
    * @param statusesCSV
    * @return String array.  Empty if provided statusesCSV is null or contains no valid statuses.
    */
   protected String[] getValidStatusIdsFromCSV(String statusesCSV) {
      // Returned unchanged for null input or when no entry resolves to a status.
      String[] foundValidStatusIds = new String[0];
      List<String> validStatusIDs = new ArrayList<String>();
      if (statusesCSV != null) {
         // Splits the CSV into individual values through EMHStringUtils.
         String[] statuses = EMHStringUtils.extractMultipleValuesFrom(statusesCSV);
         try {
            for (String aStatus : statuses) {
               Status foundStatus = null;
               try {
                  // parseInt only tests whether the entry is numeric. For "3, In Progress", "3" is
                  // looked up as a status id and "In Progress" by translated name. An out-of-range
                  // number such as "99999999999" throws NumberFormatException, so it is looked up
                  // as a name.
                  Integer.parseInt(aStatus);
                  //Status is already an integer
                  foundStatus = fConstantsManager.getStatus(aStatus);
               } catch (NumberFormatException nfe) {
                  //Status is is potentially a string
                  foundStatus = fConstantsManager.getStatusByTranslatedName(aStatus);
               }
               // Unresolvable entries are dropped silently, while duplicates such as "3,3" are
               // kept twice.
               if (foundStatus != null) {
                  validStatusIDs.add(foundStatus.getId());
               }
            }
            
            if (!validStatusIDs.isEmpty()) {
               foundValidStatusIds = new String[validStatusIDs.size()];
               validStatusIDs.toArray(foundValidStatusIds);
            }
         } catch (Exception e) {
            // Something went wrong? falling back to using the raw provided Statuses
            LOG.error(" Could not resolve status IDs from provided Statuses CSV. Falling back to using raw provided values",
                  e);
            // After any other exception, for example a null constants manager left by a failed
            // constructor lookup, the raw split values are returned as given, so names may appear
            // in place of ids.
            foundValidStatusIds = statuses;
         }
      }
      return foundValidStatusIds;
   }
}
