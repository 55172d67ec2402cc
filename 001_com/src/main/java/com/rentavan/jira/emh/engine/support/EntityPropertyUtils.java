/*
 * Stores mail metadata as JSON entity properties on Jira comments and issues, and decides whether
 * a mail-created comment in a Jira Service Management project is public or internal. Properties
 * objects are turned into flat JSON strings by Jackson and written under fixed keys through Jira's
 * property services. tagComment builds that metadata from the inbound Message and writes it, while
 * getJemhCommentProperties and isCommentCreatedByDefaultReporter read it back. Visibility is
 * decided from role membership found by role name, agent permission, application access and the
 * runtime config. generateJsdCommentProperties builds the sd.public.comment and
 * sd.allow.public.comment JSON values, which isInternalComment and getJsdCommentProperties later
 * read.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.application.ApplicationAuthorizationService;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.issue.comment.property.CommentPropertyService;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.entity.property.EntityProperty;
import com.atlassian.jira.entity.property.EntityPropertyService;
import com.atlassian.jira.entity.property.EntityPropertyType;
import com.atlassian.jira.entity.property.JsonEntityPropertyManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;

import io.atlassian.fugue.Option;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public class EntityPropertyUtils {

	private static final Logger LOG = Logger.getLogger(EntityPropertyUtils.class);

	/**
	 * Key written into the comment's JSON by tagComment, only for projects where isJSDProject is
	 * true; its value is the string form of isCommentToBeTreatedAsPublic.
	 */
	private static final String JEMH_JSD_PUBLIC_COMMENT = "com.ppl.jsd.public.comment";

	/**
	 * Role names here are matched against every project role name, ignoring case, by
	 * getJSMProjectRole, so a renamed role in Jira is no longer found.
	 */
	private static final String SERVICE_DESK_CUSTOMER_ROLE_KEY = "Service Desk Customers";

	private static final String SERVICE_DESK_TEAM_ROLE_KEY = "Service Desk Team";

	private static final String SERVICE_DESK_ADMINISTRATORS_ROLE_KEY = "Administrators";

	private static final String SERVICE_DESK_DEVELOPERS_KEY = "Developers";

	/**
	 * Entity property key whose JSON value is an object with a boolean "internal"; true marks the
	 * comment internal and false marks it public.
	 */
	private static final String SD_PUBLIC_COMMENT_KEY = "sd.public.comment";

	private static final String INTERNAL = "internal";

	/**
	 * Companion key with the value {"allow": true}; generateJsdCommentProperties writes it only
	 * alongside a public comment.
	 */
	private static final String SD_ALLOW_PUBLIC_COMMENT_KEY = "sd.allow.public.comment";

	private static final String ALLOW = "allow";

	/**
	 * Comment property key under which tagComment stores its metadata JSON and
	 * getJemhCommentProperties reads it.
	 */
	private static final String JEMH_COMMENT_KEY = "com.ppl.jemh.comment";

	/**
	 * Issue property key shared by getJemhIssueProperties and setJemhIssueProperties.
	 */
	private static final String JEMH_ISSUE_PROPERTY_KEY = "com.ppl.jemh";

	public static enum ISSUE_PROPERTY_KEYS {
		MESSAGE_ID,
		IN_REPLY_TO,
		REFERENCES;
	}

	/*
	 * Keys of the metadata stored on Jira comments
	 */
	public static enum COMMENT_PROPERTY_KEYS {
		/**
		 * tagComment uses each constant's name() as the key in the stored JSON, so renaming a
		 * constant changes the stored key and stops older comments from matching it.
		 */
		from,
		to,
		cc,
		messageId,
		profileId,
		sentByNonJiraUser,
		reporterIsDefaultReporter;
	}

	/**
	 * Each constant carries the role display name that toString returns, which is the string
	 * getJSMProjectRole compares with.
	 */
	private enum ServiceDeskRole {

		ADMINISTRATORS(SERVICE_DESK_ADMINISTRATORS_ROLE_KEY), TEAM(SERVICE_DESK_TEAM_ROLE_KEY), DEVELOPER(
				SERVICE_DESK_DEVELOPERS_KEY), CUSTOMER(SERVICE_DESK_CUSTOMER_ROLE_KEY);

		private final String name;

		private ServiceDeskRole ( String name ) {
			this.name = name;
		}

		@Override
		public final String toString () {
			return this.name;
		}
	}

	/**
	 * Permission checked by isCommentToBeTreatedAsPublic, together with team role membership and
	 * service desk application access, to decide whether an author counts as an agent.
	 */
	public static final ProjectPermissionKey SERVICEDESK_AGENT = new ProjectPermissionKey("SERVICEDESK_AGENT");

	/**
	 * Entity name that createJsdCommentPropertiesFromJiraCommentProperties copies comment
	 * properties into, and that isInternalComment looks under first.
	 */
	private static final String SD_COMMENT_ENTITY_PROPERTY_NAME = "sd.comment.property";

	private EntityPropertyUtils () {
	}

	public static ProjectRole getJSMDevRole () {

		return getJSMProjectRole(ServiceDeskRole.DEVELOPER);
	}

	public static ProjectRole getJSMAdminRole () {

		return getJSMProjectRole(ServiceDeskRole.ADMINISTRATORS);
	}

	public static ProjectRole getJSMCustomerRole () {

		return getJSMProjectRole(ServiceDeskRole.CUSTOMER);
	}

	public static ProjectRole getJSMTeamRole () {

		return getJSMProjectRole(ServiceDeskRole.TEAM);
	}

	/**
	 * Walks every project role and returns the first whose name equals the enum's name ignoring
	 * case; returns null when none matches, which isUserInProjectRole then treats as not in the
	 * role.
	 */
	private static ProjectRole getJSMProjectRole ( ServiceDeskRole role ) {

		ProjectRole targetRole = null;
		ProjectRoleManager prm = ComponentAccessor
				.getComponent(ProjectRoleManager.class);
		Collection<ProjectRole> roles = prm.getProjectRoles();
		Iterator<ProjectRole> iterator = roles.iterator();
		while (iterator.hasNext()) {
			ProjectRole projectRole = iterator.next();

			if (projectRole.getName().equalsIgnoreCase(role.toString())) {
				targetRole = projectRole;
				break;
			}
		}
		return targetRole;
	}

	/**
	 * Returns false when the project or role is null; otherwise it asks the role manager directly
	 * and, if that says no, checks each group actor of the role in that project and returns true
	 * at the first group holding the user.
	 */
	public static boolean isUserInProjectRole ( ApplicationUser contextUser, Project targetProject,
			ProjectRole sdRole ) {

		boolean ret = false;

		if (targetProject != null && sdRole != null) {

			GroupManager gm = JiraDataAccessor.getAccessor().getGroupManager();
			ProjectRoleManager prm = ComponentAccessor
					.getComponent(ProjectRoleManager.class);
			ret = prm.isUserInProjectRole(contextUser, sdRole, targetProject);
			if (!ret) {
				ProjectRoleActors actors = prm.getProjectRoleActors(sdRole, targetProject);
				// Only group-type actors are read here, so role membership granted only through a
				// group is still found when the direct check misses it.
				Set<RoleActor> groupActors = actors.getRoleActorsByType("atlassian-group-role-actor");
				for (RoleActor aGroupRoleActor : groupActors) {
					String groupName = aGroupRoleActor.getParameter();
					ret = gm.isUserInGroup(contextUser, groupName);
					if (ret) {
						LOG.debug("group [" + groupName + "] contains user [" + contextUser.getName() + "]");
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Jackson writes the Properties as one flat JSON object with string values; for example,
	 * profileId 3 is stored as "3", not as a number.
	 */
	private static String getJsonFromProperties ( Properties properties ) throws IOException {

		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(properties);
	}

	/**
	 * Reads a JSON object back into Properties; invalid JSON raises IOException, which callers log
	 * and turn into a null result.
	 */
	private static Properties getPropertiesFromJson ( String json ) throws IOException {

		ObjectMapper mapper = new ObjectMapper();
		return mapper.readValue(json, Properties.class);
	}

	/**
	 * Acts only when the comment is non-null, a From address can be parsed using the configured
	 * parse order, and the comment author has an email address. It builds the metadata, validates
	 * it as commentUser, and writes it first as commentUser and then again as the author. Service
	 * failures go to the log and the report; only MessagingException from reading the message
	 * headers leaves the method.
	 */
	public static void tagComment ( Comment comment, ApplicationUser commentUser, Message message,
			IJEMHRuntimeConfig config, IJEMHInboundReport report, EMHMailAndUserUtils uu )
			throws MessagingException {

		if (comment != null) {

			LOG.debug("tagComment " + comment.getId() + " on issue " + comment.getIssue().getKey());

			InternetAddress fromAddress = FromAddressExtractor.getFromAddress(message,
					config.getFromAddressParseOrder());

			if (fromAddress != null) {

				if (comment.getAuthorApplicationUser() != null
						&& comment.getAuthorApplicationUser().getEmailAddress() != null) {
					// True when no Jira user has the sender's email address, even though the
					// comment itself has a Jira author.
					boolean sentByNonJiraUser = uu.getUserByEmail(fromAddress) == null;
					Properties p = new Properties();
					// reporterIsDefaultReporter is written only when true;
					// isCommentCreatedByDefaultReporter treats a missing key as false.
					if (config.getDefaultReporterUserKey() != null) {
						if (comment.getAuthorApplicationUser().getKey().equals(config.getDefaultReporterUserKey())) {
							p.setProperty(EntityPropertyUtils.COMMENT_PROPERTY_KEYS.reporterIsDefaultReporter.name(),
									"true");
						}
					}
					p.setProperty(EntityPropertyUtils.COMMENT_PROPERTY_KEYS.profileId.name(),
							Integer.toString(config.getProfileId()));
					p.setProperty(EntityPropertyUtils.COMMENT_PROPERTY_KEYS.sentByNonJiraUser.name(),
							"" + sentByNonJiraUser);
					p.setProperty(EntityPropertyUtils.COMMENT_PROPERTY_KEYS.from.name(), fromAddress.getAddress());

					// To and cc are written only when the message has such recipients, so readers
					// must allow those keys to be absent.
					Address[] toList = message.getRecipients(Message.RecipientType.TO);
					if (toList != null && toList.length > 0)
						p.setProperty(EntityPropertyUtils.COMMENT_PROPERTY_KEYS.to.name(), EMHStringUtils.toCSV(toList));
					Address[] ccList = message.getRecipients(Message.RecipientType.CC);
					if (ccList != null && ccList.length > 0) {
						p.setProperty(EntityPropertyUtils.COMMENT_PROPERTY_KEYS.cc.name(), EMHStringUtils.toCSV(ccList));
					}
					// Only the first Message-ID header is kept when several are present.
					String[] messageID = message.getHeader("Message-ID");
					if (messageID != null && messageID.length > 0) {
						p.setProperty(EntityPropertyUtils.COMMENT_PROPERTY_KEYS.messageId.name(), messageID[0]);
					}
					// The author's email is known to be non-null here, which
					// isCommentToBeTreatedAsPublic needs for its sender comparison.
					if (EMHProjectAuthUtils.isJSDProject(comment.getIssue().getProjectObject())) {
						p.setProperty(JEMH_JSD_PUBLIC_COMMENT,
								Boolean.toString(isCommentToBeTreatedAsPublic(comment, fromAddress, config,
										getJSMCustomerRole(), getJSMTeamRole())));
					}
					try {
						String json = getJsonFromProperties(p);

						EntityPropertyService.PropertyInput jemhCommentPropertyInput = new EntityPropertyService.PropertyInput(json,
								JEMH_COMMENT_KEY);

						// The property is set only after validation passes, and the validation
						// result is the object that setProperty consumes.
						CommentPropertyService cps = ComponentAccessor
								.getComponent(CommentPropertyService.class);

						EntityPropertyService.SetPropertyValidationResult propValidationResult = cps.validateSetProperty(commentUser,
								comment.getId(), jemhCommentPropertyInput);
						if (propValidationResult.isValid()) {
							EntityPropertyService.PropertyResult result = cps.setProperty(commentUser, propValidationResult);

							// Only the first error message is logged and reported, even when the
							// service returns several.
							if (!result.getErrorCollection().getErrorMessages().isEmpty()) {
								String firstError = result.getErrorCollection().getErrorMessages().iterator().next();
								String msg = "Unable to set JEMH Comment Entity Property on [" +
										comment.getIssue().getKey() + "] comment " + comment.getId() + " by " +
										commentUser.getName() + " : " + firstError;
								LOG.error(msg);
								report.addMessage("General", msg);
							} else {
								// On success the same validation result is used for a second write
								// as the comment author, and that second write's result is not
								// checked.
								String msg = "Correctly set Comment Entity Property on [" +
										comment.getIssue().getKey() + "] comment " + comment.getId() + " by " +
										commentUser.getName();
								LOG.info(msg);
								report.addMessage("General", msg);
								// Set the property a second time, as the comment author
								cps.setProperty(comment.getAuthorApplicationUser(), propValidationResult);
							}
						} else {
							String msg = "Unable to tag Comment in project [" +
									comment.getIssue().getProjectObject().getKey() + "] (as user [" +
									commentUser.getUsername() + "]) with Entity Property: [" +
									jemhCommentPropertyInput.getPropertyKey() + " = " +
									jemhCommentPropertyInput.getPropertyValue() +
									"] Users has permission to edit this comment. Please review the following: " +
									EMHStringUtils.toCSV(propValidationResult.getErrorCollection().getErrorMessages());
							report.addMessage("General", msg);
							LOG.error(msg);
						}

					} catch (IOException e) {
						// IOException here comes from Jackson serialization; any other exception
						// raised by the property service is caught by the broader handler below.
						String msg = "Unable to tag Comment with Entity Property: " + e.getLocalizedMessage();
						LOG.error(msg);
						report.addMessage("General", msg, e);
					} catch (Exception e) {
						String msg = "Unable to tag Comment with Entity Property (Unhandled Exception) : "
								+ e.getLocalizedMessage();
						LOG.error(msg);
						report.addMessage("General", msg, e);
					}
				}
			}
		}

	}

	/**
	 * Returns null when the comment is null, when no property result or stored value exists, or
	 * when the stored JSON cannot be parsed; a parse failure is logged only at debug level.
	 */
	public static Properties getJemhCommentProperties ( Comment comment ) {

		Properties p = null;
		if (comment != null) {

			LOG.debug("Checking [" + comment.getIssue().getKey() + "] comment for Jemh Comment properties");

			CommentPropertyService commentPropertyService = ComponentAccessor
					.getComponent(CommentPropertyService.class);
			// The lookup runs with the comment author as the acting user, not the user who
			// triggered the mail processing.
			EntityPropertyService.PropertyResult property = commentPropertyService.getProperty(comment.getAuthorApplicationUser(),
					comment.getId(), JEMH_COMMENT_KEY);

			if (property != null) {
				Option<EntityProperty> entityProperty = property.getEntityProperty();
				EntityProperty ep = entityProperty.getOrNull();
				if (ep != null) {
					String json = ep.getValue();
					try {
						p = getPropertiesFromJson(json);
					} catch (IOException e) {
						LOG.debug(
								"No properties found (must be created by JEMH to have this): " + e.getLocalizedMessage(),
								e);
					}
				} else {
					LOG.debug("No properties found (must be created by JEMH to have this), was null.");
				}
			}
		}

		return p;
	}

	/**
	 * First confirms the issue still resolves by its current key and returns null if not. It then
	 * reads the stored JSON directly through the property manager, without a user, and returns
	 * null when the property is missing or its JSON cannot be read.
	 */
	public static Properties getJemhIssueProperties ( Issue issue ) {

		Properties p = null;
		Issue checkedIssue = ComponentAccessor.getIssueManager().getIssueByCurrentKey(issue.getKey());
		if (checkedIssue == null) {
			LOG.warn("Error retrieving properties for issue [" + issue.getKey() + "], perhaps it was deleted?");
			return null;
		}
		JsonEntityPropertyManager propertyManager = ComponentAccessor
				.getComponent(JsonEntityPropertyManager.class);
		boolean propertyExists = propertyManager.exists(EntityPropertyType.ISSUE_PROPERTY.getDbEntityName(),
				issue.getId(), JEMH_ISSUE_PROPERTY_KEY);
		if (propertyExists) {
			EntityProperty property = propertyManager.get(EntityPropertyType.ISSUE_PROPERTY.getDbEntityName(),
					issue.getId(), JEMH_ISSUE_PROPERTY_KEY);
			if (property != null) {
				try {
					p = getPropertiesFromJson(property.getValue());
				} catch (Exception e) {
					LOG.warn("Exception loading JEMH issue properties", e);
				}
			}
		}

		return p;
	}

	/**
	 * Does nothing for a null or empty Properties. Otherwise the whole JSON value is built from p
	 * alone, so a caller adding one key should read the current properties first and write back
	 * the merged set.
	 */
	public static void setJemhIssueProperties ( ApplicationUser user, Issue issue, Properties p ) {

		try {
			if (p != null && p.size() > 0) {
				String json = getJsonFromProperties(p);
				IssuePropertyService ips = ComponentAccessor
						.getComponent(IssuePropertyService.class);
				EntityPropertyService.PropertyInput pi = new EntityPropertyService.PropertyInput(json, JEMH_ISSUE_PROPERTY_KEY);
				EntityPropertyService.SetPropertyValidationResult validationResult = ips.validateSetProperty(user, issue.getId(),
						pi);
				// Writes only when validation is valid and reports neither warnings nor errors;
				// any of those cases logs the flags and the error messages instead.
				if (validationResult.isValid() && !validationResult.hasWarnings()
						&& !validationResult.getErrorCollection().hasAnyErrors()) {
					EntityPropertyService.PropertyResult setResult = ips.setProperty(user, validationResult);
					if (setResult.hasWarnings() || setResult.getErrorCollection().hasAnyErrors()) {
						LOG.error("Could not set json issue entity properties");
					} else {
						LOG.debug("Properties stored against [" + issue.getKey() + "] :\n" + json + "\n");
					}
				} else {
					LOG.error("Entity property update on [" + issue.getKey() + "] could not be validated" +
							": isValid=" + validationResult.isValid() +
							", hasWarnings=" + validationResult.hasWarnings() +
							", hasErrors=" + validationResult.getErrorCollection().hasAnyErrors() +
							", detail: " + EMHStringUtils.toCSV(validationResult.getErrorCollection().getErrorMessages()));
				}
			}
		} catch (IOException e) {
			LOG.error("IOException during setJemhIssueProperties: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Reads the metadata stored by tagComment; Boolean.valueOf makes "true" in any letter case
	 * count as true and anything else false.
	 */
	public static boolean isCommentCreatedByDefaultReporter ( Comment c ) {

		boolean isCreatedByDefaultReporter = false;
		if (c != null) {
			Properties p = getJemhCommentProperties(c);
			if (p != null) {
				if (p.containsKey(COMMENT_PROPERTY_KEYS.reporterIsDefaultReporter.name())) {
					String value = p.getProperty(COMMENT_PROPERTY_KEYS.reporterIsDefaultReporter.name());
					isCreatedByDefaultReporter = Boolean.valueOf(value);
				}
			} else {
				LOG.debug("comment has no JEMH properties, assuming a 'real' user and therefore false");
			}
		}
		return isCreatedByDefaultReporter;
	}

	/**
	 * Decides public visibility for an emailed comment in order. A comment is public when the
	 * author is not in the team role and is either in the customer role or is the default reporter
	 * posting for a different sender address; otherwise, if the author is an agent, the configured
	 * agent visibility decides; in every other case it is internal. The comment's author and that
	 * author's email must be non-null, as tagComment ensures.
	 */
	public static boolean isCommentToBeTreatedAsPublic ( Comment comment, InternetAddress senderEmailAddress,
			IJEMHRuntimeConfig config, ProjectRole jsdCustomerRole, ProjectRole jsdTeamRole ) {

		boolean isToBePublic = false;
		if (comment != null) {
			Issue relatedIssue = comment.getIssue();
			ApplicationUser commentAuthor = comment.getAuthorApplicationUser();

			PermissionManager permissionManager = ComponentAccessor.getPermissionManager();

			ApplicationAuthorizationService appAuthService = ComponentAccessor
					.getComponentOfType(ApplicationAuthorizationService.class);
			boolean isCustomer = isUserInProjectRole(commentAuthor, relatedIssue.getProjectObject(),
					jsdCustomerRole);
			boolean isTeamRole = isUserInProjectRole(commentAuthor, relatedIssue.getProjectObject(),
					jsdTeamRole);
			// An agent needs all three: the team role, SERVICEDESK_AGENT permission on the issue,
			// and the right to use the service desk application.
			boolean isAgent = isTeamRole &&
					permissionManager.hasPermission(
							SERVICEDESK_AGENT,
							comment.getIssue(),
							commentAuthor) &&
					appAuthService.canUseApplication(commentAuthor, ApplicationKeys.SERVICE_DESK);

			// When the config has no default reporter key, equalsIgnoreCase(null) gives false, so
			// nobody counts as the default reporter.
			boolean isDefaultReporter = commentAuthor.getKey().equalsIgnoreCase(config.getDefaultReporterUserKey());
			boolean isEmailSenderDefault = commentAuthor.getEmailAddress()
					.equalsIgnoreCase(senderEmailAddress.getAddress());

			// For example, if the default reporter's email is a@x and the mail came from b@y, the
			// comment stands for a non-Jira sender and counts like a customer's.
			boolean isCustomerOrDefaultReporter = (isCustomer) || (isDefaultReporter && !isEmailSenderDefault);

			// Team membership takes priority: a user who is in both the customer and team roles
			// can only become public through the agent branch.
			if (!isTeamRole && isCustomerOrDefaultReporter) {

				// When a customer adds a comment, we'll make it public.

				isToBePublic = true;

			} else if (isAgent) {
				isToBePublic = IJEMHDataTypes.JsdCommentVisibilityType.PUBLIC.equals(config.getAgentCommentVisibility());
			}

			LOG.debug(
					"Comment by [" + commentAuthor.getName() + "] on [" + comment.getIssue().getKey() +
							"] isCustomer: " + isCustomer +
							", isSenderDefault: " + isEmailSenderDefault +
							", isToBePublic: " + isToBePublic);

		}
		return isToBePublic;
	}

	// Respect JIRA Service Desk entity properties on incoming comments
	public static Map<String, JSONObject> generateJsdCommentProperties (
			ApplicationUser author, InternetAddress senderAddress,
			Issue issue, IJEMHRuntimeConfig config, String internalCommentDirective) {

		// Returns an empty map when the author or issue is null. Otherwise the first matching case
		// wins: customer or default reporter for another sender gives public with allow, agent
		// gives a directive- or config-driven internal flag, collaborator follows the collaborator
		// config, and anyone else gives internal. A JSONException leaves whatever entries were
		// already added.
		Map<String, JSONObject> properties = new HashMap<>();
		if (author != null && issue != null) {
			APIAccessor apiAccessor = ComponentAccessor.getComponentOfType(APIAccessor.class);
			IJemhJsdApi jsdApi = apiAccessor.getJsdApi();
			// Role checks here go through the service desk API component rather than the project
			// role lookups used by isCommentToBeTreatedAsPublic.
			boolean isCustomer = jsdApi.isCustomerForIssue(author, issue);
			boolean isAgent = jsdApi.isServiceDeskAgent(author, issue);
			boolean isDefaultReporter = author.getKey().equalsIgnoreCase(config.getDefaultReporterUserKey());
			boolean isEmailSenderDefault = author.getEmailAddress().equalsIgnoreCase(senderAddress.getAddress());
			boolean isDefaultReporterForNonJiraUser = isDefaultReporter && !isEmailSenderDefault;
			boolean isCollaborator = jsdApi.isCollaborator(author, issue);
			try {
				if (isCustomer || isDefaultReporterForNonJiraUser) {
					properties.put(SD_PUBLIC_COMMENT_KEY, new JSONObject().put(INTERNAL, false));
					properties.put(SD_ALLOW_PUBLIC_COMMENT_KEY, new JSONObject().put(ALLOW, true));
				} else if (isAgent) {
					boolean isAgentConfigInternal;
					// A non-empty directive overrides the config and is parsed by parseBoolean, so
					// "TRUE" makes the comment internal while "yes" makes it public.
					if (internalCommentDirective != null && !internalCommentDirective.isEmpty()) {
						isAgentConfigInternal = Boolean.parseBoolean(internalCommentDirective);
					} else {
						isAgentConfigInternal = IJEMHDataTypes.JsdCommentVisibilityType.PRIVATE.equals(config.getAgentCommentVisibility());
					}

					properties.put(SD_PUBLIC_COMMENT_KEY, new JSONObject().put(INTERNAL, isAgentConfigInternal));
				} else if (isCollaborator) {
					boolean isCollabConfigInternal = IJEMHDataTypes.JsdCommentVisibilityType.PRIVATE.equals(config.getCollabCommentVisibility());
					// A private collaborator config maps to generateJsdCommentProperties(false),
					// which gives internal=true and no allow key.
					if (isCollabConfigInternal) {
						// we need to use INTERNAL - false for public, true for private
						properties.putAll(generateJsdCommentProperties(false));
					} else {
						properties.putAll(generateJsdCommentProperties(true));
					}
				} else {
					// Authors who match no case get an internal comment and no allow key.
					properties.put(SD_PUBLIC_COMMENT_KEY, new JSONObject().put(INTERNAL, true));
				}
			} catch (JSONException e) {
			}
		}

		return properties;
	}

	/**
	 * With isPublic true the map holds {"internal": false} and {"allow": true}; with false it
	 * holds only {"internal": true}.
	 */
	public static Map<String, JSONObject> generateJsdCommentProperties ( boolean isPublic ) {

		Map<String, JSONObject> properties = new HashMap<>();
		try {
			properties.put(SD_PUBLIC_COMMENT_KEY, new JSONObject().put(INTERNAL, !isPublic));
			if (isPublic) {
				properties.put(SD_ALLOW_PUBLIC_COMMENT_KEY, new JSONObject().put(ALLOW, true));
			}
		} catch (JSONException e) {
		}

		return properties;
	}

	/**
	 * Reads both service desk keys as the given user and adds each one only when its result is
	 * valid and a value exists, so the list holds zero to two entries, the public-comment key
	 * first.
	 */
	public static List<EntityProperty> getJsdCommentProperties ( ApplicationUser user, Comment comment ) {

		List<EntityProperty> props = new ArrayList<>();
		CommentPropertyService cps = ComponentAccessor
				.getComponentOfType(CommentPropertyService.class);

		EntityPropertyService.PropertyResult publicCommentKeyRes = cps.getProperty(user, comment.getId(), SD_PUBLIC_COMMENT_KEY);
		if (publicCommentKeyRes.isValid()) {
			EntityProperty publicCommentKeyEnt = publicCommentKeyRes.getEntityProperty().getOrNull();
			if (publicCommentKeyEnt != null) {
				props.add(publicCommentKeyEnt);
			}
		}

		EntityPropertyService.PropertyResult allowPublicCommentKeyRes = cps.getProperty(user, comment.getId(),
				SD_ALLOW_PUBLIC_COMMENT_KEY);
		if (allowPublicCommentKeyRes.isValid()) {
			EntityProperty allowPublicCommentKeyEnt = allowPublicCommentKeyRes.getEntityProperty().getOrNull();
			if (allowPublicCommentKeyEnt != null) {
				props.add(allowPublicCommentKeyEnt);
			}
		}

		return props;
	}

	/**
	 * True only when the event carries a comment and its JSD_COMMENT_IS_PRIVATE parameter parses
	 * as "true" ignoring case; a missing parameter gives false.
	 */
	public static boolean isJSDInternalComment ( IssueEvent issueEvent ) {

		boolean isPrivateComment = false;
		String privateJsdFlagStr = (String) issueEvent.getParams().get("JSD_COMMENT_IS_PRIVATE");
		if (issueEvent.getComment() != null && privateJsdFlagStr != null) {
			isPrivateComment = Boolean.parseBoolean(privateJsdFlagStr);
		}
		return isPrivateComment;
	}

	/**
	 * Looks under the service desk entity name first and then under "CommentProperty". It returns
	 * false when neither has a value, and also when the JSON is invalid or has no "internal"
	 * boolean, after logging the error.
	 */
	public static boolean isInternalComment ( Comment comment ) {

		boolean isInternal = false;
		JsonEntityPropertyManager entityPropertyManager = ComponentAccessor
				.getComponentOfType(JsonEntityPropertyManager.class);

		EntityProperty prop = entityPropertyManager.get(SD_COMMENT_ENTITY_PROPERTY_NAME,
				comment.getId(), SD_PUBLIC_COMMENT_KEY);

		if (prop == null) {
			prop = entityPropertyManager.get("CommentProperty",
					comment.getId(), SD_PUBLIC_COMMENT_KEY);
		}
		if (prop != null && prop.getValue() != null) {
			try {
				JSONObject json = new JSONObject(prop.getValue());
				isInternal = json.getBoolean(INTERNAL);
			} catch (JSONException e) {
				LOG.error("Error during service project comment property read", e);
			}
		}
		return isInternal;
	}

	/**
	 * Copies every property that the author can read on the comment into the service desk entity
	 * store under the same key and value, so that isInternalComment then finds them in its first
	 * lookup.
	 */
	public static void createJsdCommentPropertiesFromJiraCommentProperties ( Comment comment ) {

		if (comment != null) {
			CommentPropertyService commentPropertyService = ComponentAccessor
					.getOSGiComponentInstanceOfType(CommentPropertyService.class);
			JsonEntityPropertyManager jsonEntityPropertyManager = ComponentAccessor
					.getOSGiComponentInstanceOfType(JsonEntityPropertyManager.class);
			List<EntityProperty> jiraCommentProperties = commentPropertyService.getProperties(
					comment.getAuthorApplicationUser(),
					comment.getId());
			if (jiraCommentProperties != null) {
				for (EntityProperty jiraCommentProperty : jiraCommentProperties) {
					jsonEntityPropertyManager.put(
							comment.getAuthorApplicationUser(),
							SD_COMMENT_ENTITY_PROPERTY_NAME,
							comment.getId(),
							jiraCommentProperty.getKey(),
							jiraCommentProperty.getValue(),
							null,
							false);
				}
			}
		}
	}
}
