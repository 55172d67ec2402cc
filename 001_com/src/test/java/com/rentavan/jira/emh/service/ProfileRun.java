package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.ConfigFixture;
import com.rentavan.jira.emh.InboundMail;
import com.rentavan.jira.emh.StartedHost;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.export.beans.CatchAddressBean;
import com.rentavan.jira.emh.api.export.beans.ConfigurationBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.engine.EMHEventWrapper;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.ProjectMappingSorter;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationHistoryEntity.NotificationDirection;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProjectMappingEntity;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.mail.internet.MimeMessage;

import standin.mail.MailFolderPoller;

/**
 * A profile made through the plug-in's services, and mail run from behind the licence checks: the
 * runtime configuration is the plug-in's DefaultConfigAdapter carrying the profile's settings (as
 * the profile's configuration bean holds them), where the licensed profile configuration would
 * stand, and the engine is the started host's ProcessorRunner, called as the profile group runner
 * calls it.
 */
public class ProfileRun extends DefaultConfigAdapter
{
	public final JEMHProfileEntity fProfile;
	public InboundMailProcessingReport fReport;
	public JEMHAuditEventEntity fAuditEvent;
	private IJEMHMessageMetaData fMetaData;

	public ProfileRun(String name) throws Exception
	{
		fProfile = ConfigFixture.createProfileMappedToTest(name);
	}

	/**
	 * The host's Jira licence check refuses every user, so a sender with the project's create
	 * permission creates issues as the profile's "treat unprivileged users as non-Jira users" setting,
	 * with a default reporter (admin), lets it.
	 */
	public ProfileRun unprivilegedSendersCreate()
	{
		config().setTreatUnprivAsNonJira(true);
		config().setReporterUserName("admin");
		return this;
	}

	/** The profile's default project mapping. */
	public JEMHProjectMappingEntity defaultMapping()
	{
		return ConfigFixture.defaultMapping(fProfile);
	}

	/** The profile's configuration entity, as the configuration screens change it. */
	public JEMHConfigEntity config()
	{
		return fProfile.getConfiguration();
	}

	/** Saves the profile's configuration entity, as the configuration screens do. */
	public void save() throws Exception
	{
		ConfigFixture.aos().saveJEMHConfigEntity(fProfile.getConfiguration(), fProfile);
	}

	/** The mail's audit event and message metadata, as the handler and the profile configuration make them. */
	public MimeMessage begin(String text) throws Exception
	{
		MimeMessage message = InboundMail.parse(text);
		fReport = new InboundMailProcessingReport();
		IJEMHAuditTrailManager auditTrail = StartedHost.component(IJEMHAuditTrailManager.class);
		fAuditEvent = auditTrail.createEntity(MailFolderPoller.context(), message.getMessageID());
		auditTrail.initEvent(fAuditEvent, message, message.getMessageID(), MailFolderPoller.context(),
				IJEMHDataTypes.FromAddressParseOrder.fromThenReplyTo, fReport);
		fMetaData = new MessageMetaDataImpl(auditTrail, StartedHost.component(IJEMHCacheManager.class),
				StartedHost.component(JEMHDataService.class), message, this, fReport, fAuditEvent,
				StartedHost.component(IJEMHDomainRuleResolver.class));
		fMetaData.init();
		return message;
	}

	public EMHMailAndUserUtils mailUtils() throws Exception
	{
		return new EMHMailAndUserUtils(this, fReport, StartedHost.component(MessageMgrUtils.class),
				StartedHost.component(IJEMHCacheManager.class), ConfigFixture.aos(), StartedHost.component(APIAccessor.class),
				StartedHost.component(IJEMHGenericContextProvider.class));
	}

	/** Runs a new mail through the engine, as the profile group runner runs it once its filters let it through. */
	public ProcessingOutcome run(MimeMessage message) throws Exception
	{
		fAuditEvent.setCanHandle(true);
		// the mail service runs with nobody signed in
		ComponentAccessor.getJiraAuthenticationContext().clearLoggedInUser();
		return StartedHost.component(ProcessorRunner.class).execute(MailFolderPoller.context(), fReport, new HashMap<>(), message, this,
				null, fAuditEvent, mailUtils(), StartedHost.component(INotificationHistoryManager.class).createNotificationHistoryBean(null,
						message, fAuditEvent, NotificationDirection.inbound), new HashMap<>());
	}

	/** The issue the mail belongs to, as the profile group runner finds it. */
	public EMHMailAndUserUtils.RelatedIssueMatch locate(MimeMessage message) throws Exception
	{
		return mailUtils().locateIssue(message);
	}

	/**
	 * Runs the mail through one bundled field processor, as the runner runs the processor it elected
	 * (behind its licence check, which elects only the basic one unlicensed): the processor is
	 * initialised on the context the runner builds and asked for its directive count, then run against the related issue.
	 */
	public void runWith(String processorKey, MimeMessage message, Issue relatedIssue) throws Exception
	{
		ComponentAccessor.getJiraAuthenticationContext().clearLoggedInUser();
		EMHMailAndUserUtils mailUtils = mailUtils();
		FieldProcessorContext context = new FieldProcessorContext();
		context.setAdditionalMapValues(new HashMap<>());
		context.setReport(fReport);
		context.setConfig(this);
		context.setAuditEvent(fAuditEvent);
		context.setRelatedIssue(relatedIssue);
		context.setMessage(message);
		context.setBody(mailUtils.getBody(message, relatedIssue));
		IJEMHFieldProcessor processor = null;
		for (IJEMHFieldProcessor aProcessor : StartedHost.component(JEMHModuleFactory.class).getFieldProcessors())
		{
			if (aProcessor.getKey().equals(processorKey))
			{
				processor = aProcessor;
			}
		}
		processor.init(context);
		processor.getFieldCount();
		List<MutableIssue> changed = new ArrayList<>();
		List<EMHEventWrapper> events = new ArrayList<>();
		StartedHost.component(ProcessorRunner.class).runProcessor(message, fReport, relatedIssue, this, new HashMap<>(), changed,
				changed, changed, new HashMap<>(), processor, mailUtils, fAuditEvent, new HashMap<>(), new IEmailEventTypeSink()
				{
					@Override
					public void addEvent(EMHEventWrapper event)
					{
						events.add(event);
					}

					@Override
					public Collection<EMHEventWrapper> getEvents()
					{
						return events;
					}
				});
	}

	/** The report's entries, one a line, as "section: message". */
	public String said()
	{
		StringBuilder ret = new StringBuilder();
		fReport.getMessages().forEach((section, entries) -> entries.forEach(anEntry -> ret.append(section).append(": ")
				.append(anEntry.getMessage()).append(anEntry.getExceptionMessage() != null ? " " + anEntry.getExceptionMessage() : "").append('\n')));
		return ret.toString();
	}

	// the profile's settings

	@Override
	public IJEMHMessageMetaData getMessageMetaData()
	{
		return fMetaData;
	}

	@Override
	public int getProfileId()
	{
		return fProfile.getID();
	}

	@Override
	public String getProfileName()
	{
		return fProfile.getName();
	}

	@Override
	public IJEMHDataTypes.OperatingMode getOperatingMode()
	{
		return IJEMHDataTypes.OperatingMode.valueOf(get().getOperatingMode());
	}

	/** The profile's project mappings in the order the plug-in evaluates them. */
	@Override
	public List<ProjectMappingItemBean> getProjectDefaults()
	{
		List<ProjectMappingItemBean> ret = get().getProjectMappings();
		ProjectMappingSorter.sortProjectMappings(ret);
		return ret;
	}

	@Override
	public List<CatchAddressBean> getCatchEmailAddresses()
	{
		return get().getCatchAddresses();
	}

	@Override
	public IJEMHDataTypes.CommentHeaderCondition getCommentHeaderCondition()
	{
		return IJEMHDataTypes.CommentHeaderCondition.valueOf(get().getCommentHeaderCondition());
	}

	@Override
	public String getDefaultReporterUserKey()
	{
		return get().getReporterUser() != null ? get().getReporterUser().getKey() : null;
	}

	@Override
	public boolean isTreatUnprivilegedAsNonJira()
	{
		return get().isTreatUnprivilegedAsNonJira();
	}

	@Override
	public IJEMHDataTypes.HtmlBoldTagHandling getHtmlBoldTagHandling()
	{
		return IJEMHDataTypes.HtmlBoldTagHandling.valueOf(get().getHtmlBoldTagHandling());
	}

	@Override
	public IJEMHDataTypes.ProjectMappingEvalStrategy getProjectMappingEvalStrategy()
	{
		return IJEMHDataTypes.ProjectMappingEvalStrategy.valueOf(get().getProjectMappingEvalStrategy());
	}

	@Override
	public boolean isStripQuotes()
	{
		return get().isStripQuotes();
	}

	@Override
	public boolean isIssueAttachmentsEnabled()
	{
		return get().isIssueAttachmentsEnabled();
	}

	@Override
	public String getDefaultIssueLinkType()
	{
		return get().getIssueLinkType();
	}

	/** Jira's own setting, as the plug-in's system configuration reads it from the host. */
	@Override
	public boolean isIssueLinkingEnabled()
	{
		return ComponentAccessor.getIssueLinkManager().isLinkingEnabled();
	}

	@Override
	public IJEMHDataTypes.ThreadMatchLimitType getThreadMatchLimit()
	{
		return IJEMHDataTypes.ThreadMatchLimitType.valueOf(get().getThreadMatchLimit());
	}

	@Override
	public boolean isThreadMatchRejectEnforced()
	{
		return get().isThreadMatchRejectEnforced();
	}

	@Override
	public boolean isNotifyThreadMatchReject()
	{
		return get().isNotifyThreadMatchReject();
	}

	@Override
	public IJEMHDataTypes.ThreadMatchRejectFromSource getThreadMatchRejectFromSrc()
	{
		return IJEMHDataTypes.ThreadMatchRejectFromSource.profileOrSystem;
	}

	@Override
	public String getNonJiraIssueFormat()
	{
		return get().getNonJiraIssueFormat();
	}

	@Override
	public String getForwardEmails()
	{
		return get().getForwardEmails();
	}

	@Override
	public boolean isHintOgramEnabled()
	{
		return get().isHintogramEnabled();
	}

	@Override
	public String getDefaultSummary()
	{
		return get().getSummary();
	}

	@Override
	public boolean isNotifyOfAllIssueCreationFailure()
	{
		return get().isNotifyOfAllIssueCreationFailure();
	}

	@Override
	public boolean isDefaultReporterOverridesDerivedReporter()
	{
		return get().isReporterOverridesDerived();
	}

	/** The message filters are another test's: none runs here. */
	@Override
	public IJEMHMessageFilterProvider[] getEnabledMessageFilters()
	{
		return new IJEMHMessageFilterProvider[0];
	}

	/** The profile's settings, as the plug-in's cache builds them from the saved profile. */
	private ConfigurationBean get()
	{
		try
		{
			return StartedHost.component(IJEMHCacheManager.class).getProfile(fProfile.getID()).getConfiguration();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
