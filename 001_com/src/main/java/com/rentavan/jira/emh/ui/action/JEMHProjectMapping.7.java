package com.rentavan.jira.emh.ui.action;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHMetaProjectMappingRule;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import org.apache.log4j.Logger;

/**
 * Action for viewing, editing and validating one project mapping of a profile. It accepts GET and
 * POST, and each call needs a web sudo session.
 */
@SupportedMethods({ RequestMethod.GET, RequestMethod.POST })
@WebSudoRequired
public class JEMHProjectMapping extends JEMHTab
{
   private static final Logger LOG = Logger.getLogger( JEMHProjectMapping.class );


   private final transient JiraStaticAccessor         fAccessor;
   private final transient JiraDataAccessor           fJiraDataHelper;
   private final transient CustomFieldManager         fCustomFieldManager;
   private final transient UserManager                fUserManager;
   // Resolved once when the action instance is created, and reused for the empty-domain-mapping
   // error.
   private final transient String                     fProjectDomainMappingErrorMessage = getText( "jemh.mappingrules.projectdomainmapping.errormessage" );

   private int                                        fProjectConfigId;
   private int                                        fProjGroupRuleId;
   private int                                        fProjDomainRuleId;
   private boolean                                    fIsEdit;
   private String                                     fProjectKey;
   private String                                     fComponent;
   private String                                     fReporter;
   private String                                     fAssignee;
   private String                                     fAddGroupToRole;
   private String                                     fJoinGroupToCustomField;
   private String                                     fProjectGroupMapping;
   private String                                     fProjectDomainMapping;
   private String                                     fIssueType;
   private String                                     fPriority;
   private String                                     fAffectsVersion;
   private String                                     fFixForVersion;
   private String                                     fLabels;
   private String                                     fWatchers;
   private String                                     fViewableBy;
   private String                                     fSecurityLevel;
   private String                                     fAutoJoinGroups;
   private String                                     fRulePriorityStr;
   private boolean                                    fIsDefaultMapping;
   private String                                     fPrecedenceBulkAction;
   private String                                     fPrecedenceJunkAction;
   private String                                     fPrecedenceListAction;
   private String                                     fFingerPrintAction;
   private String                                     fXSpamAction;
   private String                                     fArchivedIssueAction;
   private transient JEMHProfileEntity                fProfile;
   private transient JEMHProjectMappingEntity         fProjectConfigEntityForEdit;
   private String                                     fMappingRuleSection;

   // Copies the issue-level form fields onto the rule. Reporter, assignee and watchers are entered
   // as user names but stored as user keys. Always returns "success".
   private String updateRuleIssue(final IJEMHMetaProjectMappingRule pRuleMapping )
   {
      pRuleMapping.setComponent( fComponent );
      pRuleMapping.setIssueType( fIssueType );
      pRuleMapping.setPriority( fPriority );
      pRuleMapping.setAffectsVersion( fAffectsVersion );
      pRuleMapping.setFixForVersion( fFixForVersion );
      pRuleMapping.setLabels( fLabels );

      //* resolve the REPORTER to a user key
      final ApplicationUser user = fUserManager.getUserByName( fReporter );

      if ( user != null )
      {
         pRuleMapping.setReporter( user.getKey() );
      }
      else if ( fReporter == null )
      {
         pRuleMapping.setReporter( null );
      }

      //* resolve the ASSIGNEE to a user key
      final ApplicationUser repUser = fUserManager.getUserByName( fAssignee );

      if ( repUser != null )
      {
         pRuleMapping.setAssignee( repUser.getKey() );
      }
      else if ( fAssignee == null )
      {
         pRuleMapping.setAssignee( null );
      }

      // Watcher names that do not resolve are dropped without an error. For example "u1, nobody"
      // where only u1 exists stores just u1's key. If none resolve, the stored value is an empty
      // string, while a null field clears the watchers.
      final List<String> allWatchers = new ArrayList<>();
      String allWatcherKeys = null;

      if ( fWatchers != null )
      {
         final String [] split = fWatchers.split( "," );

         for ( String s : split )
         {
            s = s.trim();

            final ApplicationUser watcherUser = fUserManager.getUserByName( s );

            if ( watcherUser != null )
            {
               allWatchers.add( watcherUser.getKey() );
            }
         }

         allWatcherKeys = String.join( ",", allWatchers );
      }

      pRuleMapping.setWatchers( allWatcherKeys );


      pRuleMapping.setSecurityLevel( fSecurityLevel );
      pRuleMapping.setViewableBy( fViewableBy );


      return "success";
   }

   private String updateRuleEmail(IJEMHMetaProjectMappingRule pRuleMapping)
   {
      String retVal = null;
      // Delegates only when the rule already has an email config. Otherwise nothing is updated.
      if ( pRuleMapping.getEmailConfig() != null )
      {
         updateEmailConfig( pRuleMapping.getEmailConfig() );
      }
      return retVal;
   }

   private void validateUpdate( final String pProjectKey )
   {
      // The domain rule name is only checked when no mapping rule section is being edited. An
      // empty or missing domain mapping is rejected.
      if ( fProjDomainRuleId > 0 && fMappingRuleSection == null )
      {
         if ( fProjectDomainMapping != null && !fProjectDomainMapping.isEmpty() )
         {
            checkRuleNameDoesntExist();
         }
         else
         {
            addError( "projectDomainMapping", fProjectDomainMappingErrorMessage );
         }
      }

      // A group rule needs a group name that resolves to an existing group.
      if ( fProjGroupRuleId > 0 )
      {
         if ( fProjectGroupMapping == null )
         {
            addError( "projectGroupMapping", "No group was set" );
         }
         else
         {
            final Group group = getUserManager().getGroup( fProjectGroupMapping );

            if ( group == null )
            {
               addError( "projectGroupMapping", "The group (" + fProjectGroupMapping + ") could not be found" );
            }
         }
      }

      // Must parse as an int that is 0 or more. For example "-1" is rejected as negative, while
      // "abc" and values beyond int range such as "3000000000" are rejected as not valid numbers.
      if ( fRulePriorityStr != null )
      {
         try
         {
            final int i = Integer.parseInt( fRulePriorityStr );

            if ( i < 0 )
            {
               addError( "rulePriority", "The rulePriority (" + fRulePriorityStr + ") must be 0 or higher" );
            }
         }
         catch ( final NumberFormatException nfe )
         {
               addError( "rulePriority", "The rulePriority (" + fRulePriorityStr + ") is not a valid number" );
         }
      }

      Project p = null;

      // A missing project key is only acceptable for the default mapping. Either way p stays null,
      // and every project-scoped check below (reporter permission, duplicate mapping, components,
      // issue type, versions, role) is skipped.
      if ( pProjectKey == null )
      {
         if ( !fIsDefaultMapping )
         {
            addError( "project", "Project cannot be found (by name or KEY): " + fProjectKey );
            addErrorMessage( "No project key was defined, this is mandatory for a Project Mapping!" );
         }
      }
      else
      {

         p = fJiraDataHelper.getProjectByNameOrKey(pProjectKey);
      }

      if ( p != null )
      {
         final boolean filtering = fReporter != null;

         if ( filtering && !fIsDefaultMapping)
         {
            final ApplicationUser u = getUserManager().getUserByName( fReporter );

            if ( u == null )
            {
               addError( "reporter", "The reporter (" + fReporter + ") could not be found" );
            }
            else
            {
               final boolean canCreate = ComponentAccessor.getPermissionManager().hasPermission( ProjectPermissions.CREATE_ISSUES, p, u );

               if ( !canCreate )
               {
                  addError( "reporter", "The reporter user [" + fReporter + "] requires that CREATE_ISSUE privilege for project ["+fProjectKey+"]." );
               }
            }
         }
      }
      // The "$reporter" variable, built from the enum name and compared without regard to case, is
      // resolved at mail time, so it is not looked up as a user here. The permission check is
      // skipped for the default mapping.
      if ( fAssignee != null && !fAssignee.equalsIgnoreCase( "$" + IJEMHDataTypes.VARIABLE_REPLACEMENTS.reporter.name() ) )
      {
         final ApplicationUser user = getUserManager().getUserByName( fAssignee );

         if ( user == null )
         {
            addError( "assignee", "The assignee (" + fAssignee + ") could not be found" );
         }
         else
         {
            if ( !fIsDefaultMapping )
            {
               final boolean isAssignable = ComponentAccessor.getPermissionManager().hasPermission( ProjectPermissions.ASSIGNABLE_USER, p, user );

               if ( !isAssignable )
               {
                  addError( "assignee", "The assignee user [" + fAssignee + "] requires the ASSIGNABLE_USER privilege for project ["+fProjectKey+"]." );
               }
            }
         }
      }

      if ( fWatchers != null )
      {
         final String [] split = fWatchers.split( "," );

         for ( final String s : split )
         {
            final String aUser = s.trim();

            final ApplicationUser user = getUserManager().getUserByName( aUser );

            if ( user == null )
            {
               addError( "watchers", "The user (" + s + ") could not be found" );
            }
         }
      }

      if ( p != null )
      {
         if ( !fIsDefaultMapping )
         {
            // Stops validation at the first other mapping, compared without regard to case, that
            // has the same project key, a different ID and is not the default. The later checks
            // (components, issue type, versions, custom field, role, security level, viewableBy,
            // actions, regexp, groups) are then never run, so the user sees only this error.
            final JEMHProjectMappingEntity [] projectMappings = fProfile.getConfiguration().getProjectMappings();

            for ( final JEMHProjectMappingEntity aConfig : projectMappings )
            {
               if ( fProjectKey != null && aConfig.getProjectKey() != null && aConfig.getProjectKey().equalsIgnoreCase( fProjectKey ) && aConfig.getID() != fProjectConfigId && !aConfig.isDefault() )
               {
                  addError( "project", "This update cannot be completed, a mapping for the project (" + fProjectKey + ") already exists." );
                  return;
               }
            }
         }
         // Several components may be given. Blank entries are skipped. Each must match a project
         // component by name, ignoring case, or by its numeric ID as text. The error lists the
         // choices, or "n/a" when the project has none.
         if ( fComponent != null && fComponent.trim().length() > 0 )
         {
            final Collection<ProjectComponent> pci = p.getProjectComponents();

            final String [] components = EMHStringUtils.extractMultipleValuesFrom( fComponent );

            for ( final String component : components )
            {
               if ( component.trim().length() != 0 )
               {
                  ProjectComponent match = null;

                  for ( final ProjectComponent aComponent : pci )
                  {
                     if ( aComponent.getName().equalsIgnoreCase( component ) )
                     {
                        match = aComponent;
                        break;
                     }
                     //* also accept the component id
                     if ( (""+aComponent.getId()).equals( component ) )
                     {
                        match = aComponent;
                        break;
                     }
                  }

                  if ( match == null )
                  {
                     String choices = EMHStringUtils.toCSV( pci );

                     if ( choices.length() == 0 )
                     {
                        choices = "n/a";
                     }

                     addError( "component", "The component (" + component + ") is not a valid Component (ID or Name) for the defaultProject (" + p.getKey() + "), choices are: " + choices );
                  }
               }
            }

         }
         // The issue type must match by name, ignoring case, one of the issue types available in
         // this project.
         if ( this.fIssueType != null )
         {
            final Collection<IssueType> issueTypes = p.getIssueTypes();
            boolean matched = false;

            for ( IssueType aType : issueTypes )
            {
               if ( aType.getName().equalsIgnoreCase( this.fIssueType ) )
               {
                  matched = true;
                  break;
               }
            }

            if ( !matched )
            {
               addError( "issueType", "The issueType (" + this.fIssueType + ") is not valid for project [" + p.getKey() + "]" );
            }
         }

         // Versions are looked up within this project's key only, so a version of the same name in
         // another project does not count.
         if ( this.fAffectsVersion != null )
         {
            Version v = fJiraDataHelper.getVersion( p.getKey(), fAffectsVersion );

            if ( v == null )
            {
               this.addError( "affectsVersion", "The affectsVersion (" + this.fAffectsVersion + ") is not valid for project [" + p.getKey() + "]" );
            }
         }

         if ( this.fFixForVersion != null )
         {
            final Version v = fJiraDataHelper.getVersion( p.getKey(), fFixForVersion );

            if ( v == null )
            {
               this.addError( "fixForVersion", "The fixForVersion (" + this.fFixForVersion + ") is not valid for project [" + p.getKey() + "]" );
            }
         }
      }


      // The field may be given by name or ID and must be a multi-group picker, since groups are
      // added to it.
      if ( fJoinGroupToCustomField != null )
      {
         final CustomField cf = fJiraDataHelper.getCustomFieldByNameOrId( fJoinGroupToCustomField );

         if ( cf == null )
         {
            addError( "joinGroupToCustomField", "The custom field (" + fJoinGroupToCustomField + ") could not be found." );
         }
         else
         {
            final CustomFieldType type = cf.getCustomFieldType();

            if ( !( type instanceof MultiGroupCFType ) )
            {
               addError( "joinGroupToCustomField", "The custom field (" + fJoinGroupToCustomField + ") must be a MultiGroupCFType, but is: " + type.getName() );
            }
         }
      }


      if ( fAddGroupToRole != null && p != null )
      {
         // Looking up a role needs elevated rights, so it is done as the profile's privileged
         // user, stored by key. Errors from the role service land in a local collection and are
         // reported as one "could not be found" error.
         String privilegedUser = this.fProfile.getConfiguration().getPrivilegedUser();

         if ( privilegedUser != null )
         {
            final ErrorCollection errorCollection = new SimpleErrorCollection();
            final ApplicationUser privUser = ComponentAccessor.getUserManager().getUserByKey( privilegedUser );

            if ( privUser != null )
            {

               final  ProjectRoleService projectRoleService = (ProjectRoleService) ComponentAccessor.getComponent(ProjectRoleService.class);

               final ProjectRole r = projectRoleService.getProjectRoleByName( privUser, fAddGroupToRole, errorCollection );

               if ( errorCollection.hasAnyErrors() || r == null )
               {
                  addError( "addGroupToUserRole", "The addGroupToUserRole field specified role [" + this.fAddGroupToRole + "] could not be found." );
               }

            }
            else
            {
               addError( "addGroupToUserRole", "The addGroupToUserRole field requires elevated privileges.  The user [" + privilegedUser + "] is set but cannot be found.  Please update the privilegedUser in the Security Section." );
            }

         }
         else
         {
            addError( "addGroupToUserRole", "The addGroupToUserRole field requires elevated privileges, please set the privilegedUser in the Security Section." );
         }
      }

      if ( fSecurityLevel != null )
      {
         // Security levels are those visible to the privileged user. A null list means either that
         // user or the project could not be resolved, which is reported as "NO security levels".
         // Level names must match exactly, case included.
         final ApplicationUser privilegedUser = fAccessor.getUserManager().getUserByKey( fProfile.getConfiguration().getPrivilegedUser() );
         final List<IssueSecurityLevel> securityLevels = getSecurityLevelsForProject( privilegedUser, pProjectKey );
         boolean matched = false;

         if ( securityLevels != null )
         {
            for ( final IssueSecurityLevel issueSecurityLevel : securityLevels )
            {
               if ( issueSecurityLevel.getName().equals( fSecurityLevel ) )
               {
                  matched = true;
                  break;
               }
            }

            if ( !matched )
            {
               addError( "securityLevel", "The security level specified (" + fSecurityLevel + ") cannot be found for project [" + pProjectKey + "] in the context of privileged user [" + privilegedUser +"]" );
            }
         }
         else
         {
            addError( "securityLevel", "NO security levels can be found for project [" + pProjectKey + "] in the context of privileged user [" + privilegedUser +"]" );
         }
   }

      //* check viewableBy
      if ( fViewableBy!=null )
      {
         String groupLevel = null;

         final ProjectRoleManager projectRoleManager = ComponentAccessor.getComponentOfType( ProjectRoleManager.class );
         ProjectRole role = projectRoleManager.getProjectRole( this.fViewableBy );
         final Collection<ProjectRole> projectRoles = projectRoleManager.getProjectRoles();

         if ( role == null )
         {
            //* fall back to a case insensitive match on the role name
            for ( final ProjectRole projectRole : projectRoles )
            {
               if ( projectRole.getName().equalsIgnoreCase( fViewableBy ) )
               {
                  role = projectRole;
                  break;
               }
            }
         }

         if ( role == null )
         {
            final Group aGroup = fAccessor.getGroupManager().getGroup( this.fViewableBy );

            //* This is a group, we're good
            if ( aGroup != null )
            {
               groupLevel = this.fViewableBy;
            }
            else
            {
               LOG.debug( "validate() ViewableBy, the given comment viewable value [" + this.fViewableBy + "] was not resolvable to a group" );
            }
         }

         if ( role == null && groupLevel == null )
         {
            this.addError( "viewableBy", "The given viewableBy value [" + this.fViewableBy + "] did not match either a [" + fProjectKey + "] project role or a group.  Known roles in the project are: " + EMHStringUtils.toCSV( projectRoles ) );
         }
      }


      // Each comma-separated group name is trimmed and must name an existing group.
      if ( fAutoJoinGroups != null )
      {
         final String [] split = fAutoJoinGroups.split( "," );
         final GroupManager gm = fAccessor.getGroupManager();

         for ( String s : split )
         {
            s = s.trim();
            final Group g = gm.getGroup( s );

            if ( g == null )
            {
               addError( "autoJoinGroups", "Group not found: " + s );
            }
         }
      }

      // Precedence actions must be among the known message filter action values.
      if ( fPrecedenceBulkAction != null && !isValidPrecedenceAction( fPrecedenceBulkAction ) )
      {
         addError( "precedenceBulkAction", "Not valid action: " + fPrecedenceBulkAction );
      }

      if ( fPrecedenceJunkAction != null && !isValidPrecedenceAction( fPrecedenceJunkAction ) )
      {
         addError( "precedenceJunkAction", "Not valid action: " + fPrecedenceJunkAction );
      }

      if ( fPrecedenceListAction != null && !isValidPrecedenceAction( fPrecedenceListAction ) )
      {
         addError( "precedenceListAction", "Not valid action: " + fPrecedenceListAction );
      }

      if ( fXSpamAction != null && IJEMHDataTypes.SpamHandling.valueOf( fXSpamAction ) == null)
      {
         addError( "spamAction", "Not valid action: " + fXSpamAction );
      }

      if ( fFingerPrintAction != null && IJEMHDataTypes.FingerprintHandlingActions.valueOf( fFingerPrintAction ) == null)
      {
         addError( "fingerprintAction", "Not valid action: " + fFingerPrintAction );
      }

      if ( fArchivedIssueAction != null && IJEMHDataTypes.ArchivedIssueHandlingActions.valueOf( fArchivedIssueAction ) == null)
      {
         addError( "archivedIssueAction", "Not valid action: " + fArchivedIssueAction );
      }

      // The domain mapping must compile as a Java regular expression. The compiler's message is
      // shown to the user.
      if ( fProjectDomainMapping != null )
      {
         try
         {
            Pattern.compile( fProjectDomainMapping );
         }
         catch ( final PatternSyntaxException pse )
         {
            addError( "projectDomainMapping", "Regexp isn't valid: " + pse.getLocalizedMessage() );
         }
      }

      if ( fAutoJoinGroups != null )
      {
         final String [] split = fAutoJoinGroups.split( "," );
         final GroupManager gm = fAccessor.getGroupManager();

         for ( String s : split )
         {
            s = s.trim();
            final Group g = gm.getGroup( s );

            if ( g == null )
            {
               addError( "autoJoinGroups", "Group not found: " + s );
            }
         }
      }

   }
   /*
    * Check for custom field existence
    */
   public boolean isValidCustomField( final String cfId )
      {
      final CustomField cf = fCustomFieldManager.getCustomFieldObject( cfId );

      return cf != null;
      }

   // Returns null for a null ID, an unknown field or a field without a type.
   public String getCustomFieldType( final String cfId )
   {
      String cfTypeName = null;

      if ( cfId != null )
      {
         final CustomField cf = fCustomFieldManager.getCustomFieldObject( cfId );

         if ( cf != null )
         {
            final CustomFieldType type = cf.getCustomFieldType();

            if ( type != null )
            {
               cfTypeName = type.getName();
            }
         }
      }

      return cfTypeName;
   }

   private boolean isValidPrecedenceAction( final String pAction )
   {
      return IJEMHFPAuditEventEntiyDef.MessageFilterActionValue.contains( pAction );
   }

   // Lists every project role known to the role manager. The argument does not narrow the list.
   public String getProjectRolesAsCSV( final String pProjectString )
   {
      final ProjectRoleManager projectRoleManager = ComponentAccessor.getComponentOfType( ProjectRoleManager.class );
      final Collection<ProjectRole> projectRoles = projectRoleManager.getProjectRoles();

      return EMHStringUtils.toCSV( projectRoles );
   }

   // Returns null for a null project. The levels are those visible to the profile's privileged
   // user.
   public List<IssueSecurityLevel> getSecurityLevelsForProject( final String pProjectString )
   {
      List<IssueSecurityLevel> ret = null;
      if ( pProjectString != null )
      {
         final ApplicationUser privilegedUser = fAccessor.getUserManager().getUserByKey( fProfile.getConfiguration().getPrivilegedUser() );
         ret = getSecurityLevelsForProject( privilegedUser, pProjectString );
      }

      return ret;
   }
   // The project is looked up by key ignoring case first, then by exact name. Returns null when
   // the user or project is missing. Callers read null as "no levels".
   public List<IssueSecurityLevel> getSecurityLevelsForProject( final ApplicationUser pPrivilegedUser, final String pProjectString )
   {
      List<IssueSecurityLevel> securityLevels = null;

      if ( pPrivilegedUser != null && pProjectString != null )
      {
         Project project = fAccessor.getProjectManager().getProjectObjByKeyIgnoreCase( pProjectString );

         // Maybe the caller has tried project name not key, so lets check name too
         if ( project == null )
         {
            project = fAccessor.getProjectManager().getProjectObjByName( pProjectString );
         }

         if ( project != null )
         {
            securityLevels = fAccessor.getIssueSecurityLevelManager().getUsersSecurityLevels( project, pPrivilegedUser );
         }
      }

      return securityLevels;
   }

   // When a redirect is pending, returns null and the form is not shown. A non-default mapping
   // whose project key is unset or no longer resolves still opens in edit mode, with errors
   // telling the user to reselect the project.
   @RequiresXsrfCheck
   @WebSudoRequired
   @SupportedMethods( { RequestMethod.GET } )
   public String doEdit()
   {
      String ret = null;

      if ( !testForRedirect() )
      {
         if ( !fProjectConfigEntityForEdit.isDefault() )
         {
            if ( fProjectConfigEntityForEdit.getProjectKey() == null )
            {
               this.addError( "project", getText( "jemh.configuration.field.projectMapping.projectNotSet" ) );
               this.addErrorMessage( getText( "jemh.configuration.field.projectMapping.projectNotSet" ) );
            }
            else
            {
               final Project p = getProjectByNameOrKey(fProjectConfigEntityForEdit.getProjectKey() );

               if ( p == null )
               {
                  this.addError( "project", getText( "jemh.configuration.field.projectMapping.projectNotFoundReselect" ) );
                  this.addErrorMessage( getText( "jemh.configuration.field.projectMapping.projectNotFoundReselect" ) );
               }
            }
         }

         // The rule IDs are set up before edit mode is switched on, so the edit view sees them.
         initRuleIds();

         this.fIsEdit = true;
         ret = "success";
      }
      return ret;
   }


   @RequiresXsrfCheck
   @WebSudoRequired
   @SupportedMethods( { RequestMethod.GET } )
   public String doViewMapping()
   {
      String ret = null;

      // When a redirect is pending, returns null without setting the view type.
      if ( !testForRedirect() )
      {
         setCustomViewType( "project-mapping" );


         ret = "success";
      }
      return ret;
   }

   public Project getProjectByNameOrKey( final String pNameOrKey )
   {
      return fJiraDataHelper.getProjectByNameOrKey( pNameOrKey );
   }

   /**
    * Get URI for the avatar of the project with the given key
    * @param pKey the project key
    * @return the avatar URI
    */
   public URI getProjectAvatarUri( final String pKey )
   {
      return fJiraDataHelper.getProjectAvatarUri( pKey );
   }

   // The user is looked up by name, and the small absolute avatar URL is rendered for the
   // logged-in viewer.
   @Override
   public String getUserAvatarUrl( final String pAvatarUserId )
   {
      final ApplicationUser avatarUser = ComponentAccessor.getUserManager().getUserByName( pAvatarUserId );
      return fAccessor.getAvatarService().getAvatarAbsoluteURL( getLoggedInUser(), avatarUser, Avatar.Size.SMALL ).toASCIIString();
   }

   public String getPriorityIconUri( final String pNameOrId )
   {
      return fJiraDataHelper.getPriorityIconUri( pNameOrId );
   }

}
