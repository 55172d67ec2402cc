/*
 * Moves a departing user's email address out of notification settings when Jira anonymizes that
 * user. The counting methods resolve the user key to an email address and run count queries over
 * two entity tables. getAffectedEntities turns those counts into a REMOVE entry for addresses held
 * in BCC lists and a TRANSFER_OWNERSHIP entry for single-address fields. update finds the same
 * rows, replaces exact address matches with the receiving user's address, strips the address from
 * comma-separated BCC lists, saves each row and reports the count taken beforehand as progress. No
 * state is kept between calls besides the injected services.
 */
package com.rentavan.jira.emh.gdpr;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.AffectedEntityLink;
import com.atlassian.jira.user.anonymize.AffectedEntityType;
import com.atlassian.jira.user.anonymize.ContextUtil;
import com.atlassian.jira.user.anonymize.OwnershipTransferHandler;
import com.atlassian.jira.user.anonymize.OwnershipTransferParameter;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLsnProjMapping;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <i>EmailAddressTransferHandler</i> - performs ownership transfer function
 * within the notification settings of the Event Listeners.
 *
 * The "Anonymize User" function is leveraged in this context for the GDPR
 * compliance.
 */
public class EmailAddressTransferHandler implements OwnershipTransferHandler {

	// Standard Logging
	private static final Logger LOG = LoggerFactory.getLogger(EmailAddressTransferHandler.class);

	/**
	 * Supplies the absolute base URL that getUri joins with the event listener page path.
	 */
	private final ApplicationProperties applicationProperties;

	// Define the injected <I><B>ActiveObjects</B></I> object.
	private ActiveObjects fAo;

	/**
	 * Used for the progress stage name and for the localized error message that update returns.
	 */
	private final I18nHelper fI18nHelper;

	/**
	 * Constructor - provides dependency injection
	 */
	public EmailAddressTransferHandler(@ComponentImport ActiveObjects ao,
									   @ComponentImport I18nHelper i18nHelper,
									   ApplicationProperties appProp) {
		this.fAo = ao;
		this.fI18nHelper = i18nHelper;
		this.applicationProperties = appProp;
	}

	/**
	 * The total from getNumberOfTasks is the sum of the remove and transfer counts, so it is
	 * positive exactly when at least one of the two entries below is built. For example, an
	 * address in the from field of two mappings, in one BCC list and in one config entity gives
	 * remove 1 and transfer 3, so two entries are returned. Both entries link to the same page,
	 * and a URISyntaxException from getUri reaches the caller as an IllegalArgumentException.
	 */
	@Override
	public Collection<AffectedEntity> getAffectedEntities(OwnershipTransferParameter param) {
		LOG.debug("Any data need transferring from {} to another user?", param.getCurrentUserKey());

		long entityCount = this.getNumberOfTasks(param);
		if (entityCount > 0) {
			long removeCount = this.getNumberOfRemoveTasks(param);
			long transferCount = this.getNumberOfTransferTasks(param);

			List<AffectedEntity> affectedEntities = new ArrayList<>();

			if (removeCount > 0) {
				affectedEntities.add(AffectedEntity
						.newBuilder(AffectedEntityType.REMOVE)
						.descriptionKey("jemh.gdpr.transfer.email.entity")
						.numberOfOccurrences(removeCount)
						.link(new AffectedEntityLink(this.getUri(), "jemh.entity.transfer.url.notifications"))
						.build());
			}
			if (transferCount > 0) {
				affectedEntities.add(AffectedEntity
						.newBuilder(AffectedEntityType.TRANSFER_OWNERSHIP)
						.descriptionKey("jemh.gdpr.transfer.email.entity")
						.numberOfOccurrences(transferCount)
						.link(new AffectedEntityLink(this.getUri(), "jemh.entity.transfer.url.notifications"))
						.build());
			}
			return affectedEntities;
		}

		// DEFAULT
		return Collections.emptyList();
	}

	/**
	 * Provide the URL link of the event listeners.
	 */
	private URI getUri() {
		// The path is appended directly to the base URL, so the base URL is expected to have no
		// trailing slash.
		String baseUrl = this.applicationProperties.getBaseUrl(UrlMode.ABSOLUTE);
		String fullUrl = baseUrl + "/secure/admin/jemh/JEMHEventListener.jspa";
		try {
			return new URI(fullUrl);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Exception during URI parsing", e);
		}
	}


	/**
	 * Single-address fields are reassigned to the receiving user's address, while BCC lists only
	 * lose the departing address, which matches the REMOVE versus TRANSFER_OWNERSHIP split that
	 * getAffectedEntities reports.
	 */
	@Override
	public ServiceResult update(OwnershipTransferParameter param) {
		String fromUserKey = param.getCurrentUserKey();
		String toUserKey = param.getTransferToUserKey();
		Context context = param.getContext();

		ApplicationUser fromUserByKey = ComponentAccessor.getUserManager().getUserByKey(fromUserKey);
		ApplicationUser toUserByKey = ComponentAccessor.getUserManager().getUserByKey(toUserKey);

		// Both users must resolve. Otherwise an error result is returned before any task is
		// started, so no progress is reported for this handler.
		if (fromUserByKey == null || toUserByKey == null) {
			return ServiceOutcomeImpl.error("User being Anonymized and/or user to transfer ownership to couldn't be found.");
		}

		String fromUserEmail = fromUserByKey.getEmailAddress();
		String toUserEmail = toUserByKey.getEmailAddress();

		// Start task to update progress.
		//
		int numberOfTasks = 0;
		// Opening the task in try-with-resources closes it whether the updates finish or throw.
		// Because numberOfTasks starts at 0, the finally block reports 0 if the count itself
		// fails.
		try (Context.Task unused = context.start(null)) {
			numberOfTasks = this.getNumberOfTasks(param);
			// The condition is the union of getEmailQuery and getCsvEmailQuery, so this selects
			// the same mapping rows that the remove and transfer counts cover.
			JEMHLsnProjMapping[] jemhLsnProjMappings = fAo.find(JEMHLsnProjMapping.class, Query.select().where(
					"JIRA_FROM_ADDRESS = ? OR JIRA_REPLY_TO_ADDRESS = ? OR NON_JIRA_FROM_ADDRESS = ? OR NON_JIRA_REPLY_TO_ADDRESS = ?"
							+ " OR BCC_JIRA_ADDRESSEES LIKE ? OR BCC_NON_JIRA_ADDRESSEES LIKE ?",
					fromUserEmail, fromUserEmail, fromUserEmail, fromUserEmail, "%" + fromUserEmail + "%", "%" + fromUserEmail + "%"));

			for (JEMHLsnProjMapping jemhLsnProjMapping : jemhLsnProjMappings) {
				context.setName(fI18nHelper.getText("jemh.gdpr.transfer.email.stage"));

				String nonJiraReplyToAddress = jemhLsnProjMapping.getNonJiraReplyToAddress();
				// Each single-address field is compared with String.equals, so only an exact,
				// case-sensitive match is replaced.
				if (nonJiraReplyToAddress != null && nonJiraReplyToAddress.equals(fromUserEmail)) {
					jemhLsnProjMapping.setNonJiraReplyToAddress(toUserEmail);
				}

				String jiraReplyToAddress = jemhLsnProjMapping.getJiraReplyToAddress();
				if (jiraReplyToAddress != null && jiraReplyToAddress.equals(fromUserEmail)) {
					jemhLsnProjMapping.setJiraReplyToAddress(toUserEmail);
				}

				String nonJiraFromAddress = jemhLsnProjMapping.getNonJiraFromAddress();
				if (nonJiraFromAddress != null && nonJiraFromAddress.equals(fromUserEmail)) {
					jemhLsnProjMapping.setNonJiraFromAddress(toUserEmail);
				}

				String jiraFromAddress = jemhLsnProjMapping.getJiraFromAddress();
				if (jiraFromAddress != null && jiraFromAddress.equals(fromUserEmail)) {
					jemhLsnProjMapping.setJiraFromAddress(toUserEmail);
				}

				String bccNonJiraAddressees = jemhLsnProjMapping.getBccNonJiraAddressees();
				// The contains test also passes when the address is part of a longer entry, e.g.
				// "a@x" inside "aa@x". The split and filter then keep "aa@x", and the list is
				// written back unchanged.
				if (bccNonJiraAddressees != null && bccNonJiraAddressees.contains(fromUserEmail)) {
					// Entries are split on bare commas and each is compared as it stands. For
					// example, "a@x,b@y" with a@x removed becomes "b@y".
					String altered = Arrays.stream(bccNonJiraAddressees.split(","))
							.filter(s -> !s.equals(fromUserEmail))
							.collect(Collectors.joining(","));

					// When every entry was the departing address, e.g. "a@x", the joined result is
					// empty and the column is cleared to null instead of storing an empty string.
					if (altered.equals("")) {
						jemhLsnProjMapping.setBccNonJiraAddressees(null);
					} else {
						jemhLsnProjMapping.setBccNonJiraAddressees(altered);
					}
				}

				String bccJiraAddressees = jemhLsnProjMapping.getBccJiraAddressees();
				if (bccJiraAddressees != null && bccJiraAddressees.contains(fromUserEmail)) {
					String altered = Arrays.stream(bccJiraAddressees.split(","))
							.filter(s -> !s.equals(fromUserEmail))
							.collect(Collectors.joining(","));

					if (altered.equals("")) {
						jemhLsnProjMapping.setBccJiraAddressees(null);
					} else {
						jemhLsnProjMapping.setBccJiraAddressees(altered);
					}
				}

				// Every selected row is saved, even if only one of its fields changed.
				jemhLsnProjMapping.save();
			}

			// Config entities hold only the two custom address fields, and both are reassigned
			// rather than removed.
			JEMHConfigEntity[] jemhConfigEntities = fAo.find(JEMHConfigEntity.class, this.getConfigEmailFieldsQuery(fromUserEmail));
			for (JEMHConfigEntity jemhConfigEntity : jemhConfigEntities) {
				String customEmailFromAddress = jemhConfigEntity.getCustomEmailFromAddress();
				if (customEmailFromAddress != null && customEmailFromAddress.equals(fromUserEmail)) {
					jemhConfigEntity.setCustomEmailFromAddress(toUserEmail);
				}

				String customEmailReplyToAddress = jemhConfigEntity.getCustomEmailReplyToAddress();
				if (customEmailReplyToAddress != null && customEmailReplyToAddress.equals(fromUserEmail)) {
					jemhConfigEntity.setCustomEmailReplyToAddress(toUserEmail);
				}

				jemhConfigEntity.save();
			}

			return ServiceOutcomeImpl.ok(null);
		} catch (Exception e) {
			// Any failure is logged and returned as an error result carrying the exception's
			// message instead of being thrown to the anonymization caller.
			final String msg = fI18nHelper.getText("jemh.transfer.ownership.handler.error", e.getLocalizedMessage());
			LOG.error(msg, e);
			return ServiceOutcomeImpl.error(msg);
		} finally {
			// Runs on success and on failure alike, with the count taken before the updates above.
			ContextUtil.updateProgress(context, numberOfTasks);
		}
	}

	/**
	 * Returns 0 when the user key does not resolve or the user has no email address. A mapping row
	 * that matches both an address field and a BCC list is counted once by each query, so it adds
	 * 2.
	 */
	@Override
	public int getNumberOfTasks(OwnershipTransferParameter param) {
		int count = 0;
		String currentUserKey = param.getCurrentUserKey();

		ApplicationUser userByKey = ComponentAccessor.getUserManager().getUserByKey(currentUserKey);
		if (userByKey != null) {
			String emailAddress = userByKey.getEmailAddress();

			if (emailAddress != null) {
				count += fAo.count(JEMHLsnProjMapping.class, this.getEmailQuery(emailAddress));
				count += fAo.count(JEMHLsnProjMapping.class, this.getCsvEmailQuery(emailAddress));
				count += fAo.count(JEMHConfigEntity.class, this.getConfigEmailFieldsQuery(emailAddress));
			}
		}
		return count;
	}

	/**
	 * Counts mapping rows whose BCC lists match the address by LIKE substring, which are the rows
	 * whose entries update removes.
	 */
	public int getNumberOfRemoveTasks(OwnershipTransferParameter param) {
		int count = 0;
		String currentUserKey = param.getCurrentUserKey();

		ApplicationUser userByKey = ComponentAccessor.getUserManager().getUserByKey(currentUserKey);
		if (userByKey != null) {
			String emailAddress = userByKey.getEmailAddress();

			if (emailAddress != null) {
				count += fAo.count(JEMHLsnProjMapping.class, this.getCsvEmailQuery(emailAddress));
			}
		}
		return count;
	}

	/**
	 * Counts rows with an exact match in a single-address field of either entity type, which are
	 * the rows update reassigns.
	 */
	public int getNumberOfTransferTasks(OwnershipTransferParameter param) {
		int count = 0;
		String currentUserKey = param.getCurrentUserKey();

		ApplicationUser userByKey = ComponentAccessor.getUserManager().getUserByKey(currentUserKey);
		if (userByKey != null) {
			String emailAddress = userByKey.getEmailAddress();

			if (emailAddress != null) {
				count += fAo.count(JEMHLsnProjMapping.class, this.getEmailQuery(emailAddress));
				count += fAo.count(JEMHConfigEntity.class, this.getConfigEmailFieldsQuery(emailAddress));
			}
		}
		return count;
	}

	private Query getEmailQuery(String userEmail) {
		return Query.select().where("JIRA_FROM_ADDRESS = ? OR JIRA_REPLY_TO_ADDRESS = ? OR NON_JIRA_FROM_ADDRESS = ? OR NON_JIRA_REPLY_TO_ADDRESS = ?",
				userEmail, userEmail, userEmail, userEmail);
	}

	/**
	 * The pattern wraps the address in % on both sides, so it matches the address anywhere in
	 * either comma-separated column.
	 */
	private Query getCsvEmailQuery(String userEmail) {
		return Query.select().where("BCC_JIRA_ADDRESSEES LIKE ? OR BCC_NON_JIRA_ADDRESSEES LIKE ?",
				"%" + userEmail + "%", "%" + userEmail + "%");
	}

	private Query getConfigEmailFieldsQuery(String userEmail) {
		return Query.select().where("CUSTOM_EMAIL_FROM_ADDRESS = ? OR CUSTOM_EMAIL_REPLY_TO_ADDRESS = ?", userEmail, userEmail);
	}

}
