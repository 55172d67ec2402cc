package com.rentavan.jira.emh.ui.action;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.event.type.EventTypeManager;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.engine.support.KeyValueBean;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Only GET and POST requests are accepted, and the action requires a websudo session.
 */
@SupportedMethods({RequestMethod.GET, RequestMethod.POST})
@WebSudoRequired
/**
 * This class is instantiated to look up a configuration (from the database),
 * update other UI aspects on the screen and set fields when the configuration
 * is being reloaded from the screen after being modified. Many of these
 * fields act as proxies for values in the entity.
 * 
 */
public class JEMHConfiguration extends JEMHTab
{
	// The loaded entity that the getters read from. It is transient, so it is not kept if the
	// action is serialized.
	private transient JEMHConfigEntity		fConfiguration;

	// Set to null when nothing is selected.
	private transient List<String>			fCcHandling				= new ArrayList<String>();

	private boolean							fDebugPrintEmail;

	private int								fEatEmptyBodyLinesMax;

	private boolean							fIndicateActiveProcessor;

	private boolean							fStripQuotes;

	private String							fCustomEmailFromAddress;

	private String							fCustomEmailFromName;

	private String							fAssignNonJiraUserEmailAddressCF;

	private String							fAssignJiraUserEmailAddressCF;

	private String							fAssignJiraUserNameCF;

	private boolean							fAutoFlushMailQueue;

	private String							fCCHandlingJiraUsersCF;

	private String							fCCHandlingNonJiraUsersCF;

	private boolean							fIssueAttachmentsEnabled;

	private String							fBlacklistRecipients;

	private String							fBlacklistSenders;

	private String							fWhitelistSenders;

	public IJEMHDataTypes.HtmlItalicTagHandling[] getHtmlItalicTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlItalicTagHandling.values();
	}

	public IJEMHDataTypes.HtmlUnderlineTagHandling[] getHtmlUnderlineTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlUnderlineTagHandling.values();
	}

	public IJEMHDataTypes.HtmlOrderedListTagHandling[] getHtmlOrderedListTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlOrderedListTagHandling.values();
	}

	public IJEMHDataTypes.HtmlUnorderedListTagHandling[] getHtmlUnorderedListTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlUnorderedListTagHandling.values();
	}

	public IJEMHDataTypes.HtmlEmTagHandling[] getHtmlEmTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlEmTagHandling.values();
	}

	public IJEMHDataTypes.HtmlCiteTagHandling[] getHtmlCiteTagHandlingOptions()
	{
		return IJEMHDataTypes.HtmlCiteTagHandling.values();
	}

	public IJEMHDataTypes.UserCreationOption[] getUserCreationOptionMethods()
	{
		return IJEMHDataTypes.UserCreationOption.values();
	}

	// Takes an int directly, unlike the String setters, and stores it without any range check.
	public void setEatEmptyBodyLinesMax(int eat)
	{
		fEatEmptyBodyLinesMax = eat;
	}

	private IJEMHDataTypes.CommentHeaderCondition	fCommentHeaderCondition;

	private String									fNoCommentHeaderAddresses;

	private String									fNonJiraIssueFormat;

	// valueOf needs the exact, case-sensitive constant name. An unknown or empty name throws
	// IllegalArgumentException, and null throws NullPointerException. The other enum setters in
	// this class behave the same way.
	public void setCommentHeaderCondition(String value)
	{
		fCommentHeaderCondition = IJEMHDataTypes.CommentHeaderCondition.valueOf(value);
	}

	public IJEMHDataTypes.CommentHeaderCondition[] getCommentHeaderConditionOptions()
	{
		return IJEMHDataTypes.CommentHeaderCondition.values();
	}

	public void setNoCommentHeaderAddresses(String value)
	{
		fNoCommentHeaderAddresses = getNulled(value);
	}

	private boolean	fIsPreValidateCustomFieldValues;

	// A checked checkbox is submitted as "on", and any other value, in any case, stores false. An
	// unchecked box is not submitted at all, so the setter is not called and the field keeps its
	// default of false. The other "on" setters in this class follow the same rule.
	public void setPreValidateCustomFieldValues(String value)
	{
		fIsPreValidateCustomFieldValues = value.equalsIgnoreCase("on");
	}

	private String	fEmailSentDateCF;

	public void setEmailSentDateCF(String value)
	{
		fEmailSentDateCF = getNulled(value);
	}

	private boolean					fAutoLabellingEnabled;

	private Integer					fAutoLabellingMinChars;

	private Integer					fAutoLabellingMaxChars;

	private IJEMHDataTypes.AutoLabelCaptureMode	fAutoLabellingCaptureMode;

	private String					fAutoLabellingDelimiter;

	private boolean					fAutoLabellingAddUniqueOriginals;

	private boolean					fAutoLabellingAddSuggestions;

	private boolean					fAutoLabellingCanCreate;

	public void setAutoLabellingEnabled(String value)
	{
		fAutoLabellingEnabled = value.equalsIgnoreCase("on");
	}

	public void setAutoLabellingCaptureMode(String mode)
	{
		fAutoLabellingCaptureMode = IJEMHDataTypes.AutoLabelCaptureMode.valueOf(mode);
	}

	// Empty or non-numeric input throws NumberFormatException. The value is not range checked
	// here.
	public void setAutoLabellingMaxChars(String value)
	{
		fAutoLabellingMaxChars = Integer.valueOf(value);
	}

	public void setAutoLabellingCanCreate(String value)
	{
		fAutoLabellingCanCreate = value.equalsIgnoreCase("on");
	}

	public void setAutoLabellingMinChars(String value)
	{
		fAutoLabellingMinChars = Integer.valueOf(value);
	}

	public void setAutoLabellingDelimiter(String value)
	{
		fAutoLabellingDelimiter = getNulled(value);
	}

	public void setAutoLabellingAddUniqueOriginals(String value)
	{
		fAutoLabellingAddUniqueOriginals = value.equalsIgnoreCase("on");
	}

	public void setAutoLabellingAddSuggestions(String value)
	{
		fAutoLabellingAddSuggestions = value.equalsIgnoreCase("on");
	}

	private String								fAutoLabellingAddSenderDomainWhitelist;
	private String								fAutoLabellingAddSenderDomainBlacklist;
	private boolean								fAutoLabellingAddSenderDomain;
	private String								fAutoLabellingAddSenderDomainCf;
	private IJEMHDataTypes.AutoLabelSenderStorage fAutoLabelSenderStorage;

	public void setAutoLabellingAddSenderDomain(String value)
	{
		fAutoLabellingAddSenderDomain = value.equalsIgnoreCase("on");
	}

	// getNulled may return null, so lower-casing happens only when a value remains. For example,
	// "Example.COM" is stored as "example.com". toLowerCase uses the default locale.
	public void setAutoLabellingAddSenderDomainWhitelist(String value)
	{
		fAutoLabellingAddSenderDomainWhitelist = getNulled(value);

		if (fAutoLabellingAddSenderDomainWhitelist != null)
		{
			fAutoLabellingAddSenderDomainWhitelist = fAutoLabellingAddSenderDomainWhitelist.toLowerCase();
		}
	}

	public void setAutoLabellingAddSenderDomainBlacklist(String value)
	{
		fAutoLabellingAddSenderDomainBlacklist = getNulled(value);

		if (fAutoLabellingAddSenderDomainBlacklist != null)
		{
			fAutoLabellingAddSenderDomainBlacklist = fAutoLabellingAddSenderDomainBlacklist.toLowerCase();
		}
	}

	public void setAutoLabellingAddSenderDomainCf(String value)
	{
		fAutoLabellingAddSenderDomainCf = getNulled(value);
	}

	public void setAutoLabelSenderStorage(String value)
	{
		fAutoLabelSenderStorage = IJEMHDataTypes.AutoLabelSenderStorage.valueOf(value);
	}

	public IJEMHDataTypes.AutoLabelSenderStorage[] getAutoLabelSenderStorageValues()
	{
		return IJEMHDataTypes.AutoLabelSenderStorage.values();
	}

	private Integer	fSourcedByEmailTemplateId	= null;

	// An empty string, or "Default" in any case, leaves the field unchanged. It starts as null,
	// meaning no specific template is chosen. Any other value must be a decimal integer, or
	// Integer.valueOf throws NumberFormatException. The other template ID setters below follow the
	// same rule.
	public void setSourcedByEmailTemplateId(String value)
	{
		if ((value.length() > 0) && (!value.equalsIgnoreCase("Default")))
		{
			fSourcedByEmailTemplateId = Integer.valueOf(value);
		}
	}

	public void setNonJiraIssueFormat(String value)
	{
		fNonJiraIssueFormat = getNulled(value);
	}

	private Integer fHintogramTemplateId;

	public void setHintogramTemplateId(String value)
	{
		if ((value.length() > 0) && (!value.equalsIgnoreCase("Default")))
		{
			fHintogramTemplateId = Integer.valueOf(value);
		}
	}

	private Integer fForwardTemplateId;

	public void setForwardTemplateId(String value)
	{
		if ((value.length() > 0) && (!value.equalsIgnoreCase("Default")))
		{
			fForwardTemplateId = Integer.valueOf(value);
		}
	}

	private Integer	fUserSignupTemplateId;

	public void setUserSignupTemplateId(String value)
	{
		if ((value.length() > 0) && (!value.equalsIgnoreCase("Default")))
		{
			fUserSignupTemplateId = Integer.valueOf(value);
		}
	}

	private Integer fThreadMatchRejectTemplateId;

	public void setThreadMatchRejectTemplateId(String value)
	{
		if ((value.length() > 0) && (!value.equalsIgnoreCase("Default")))
		{
			fThreadMatchRejectTemplateId = Integer.valueOf(value);
		}
	}

	public void setIndicateActiveProcessor(String value)
	{
		fIndicateActiveProcessor = value.equalsIgnoreCase("on");
	}

	public void setStripQuotes(String value)
	{
		fStripQuotes = value.equalsIgnoreCase("on");
	}

	public void setCustomEmailFromAddress(String address)
	{
		fCustomEmailFromAddress = getNulled(address);
	}

	public void setCustomEmailFromName(String name)
	{
		fCustomEmailFromName = getNulled(name);
	}

	private String fCustomEmailReplyToAddress;
	public void setCustomEmailReplyToAddress(String address)
	{
		fCustomEmailReplyToAddress = getNulled(address);
	}

	private String fCustomEmailReplyToName;
	public void setCustomEmailReplyToName(String name)
	{
		fCustomEmailReplyToName = getNulled(name);
	}

	public void setIssueAttachmentsEnabled(String value)
	{
		fIssueAttachmentsEnabled = value.equalsIgnoreCase("on");
	}

	private String									fBlacklistedAttachmentTypes;

	private String									fBlacklistedAttMimeTypes;

	private String									fWhitelistedAttachmentTypes;

	private String									fNonRenamedAttCsvRegexp;

	private IJEMHDataTypes.AttachEmailToIssueCondition	fAddEmailToIssueCond;

	private IJEMHDataTypes.AddOrigBodyToIssueCondition	fAddOrigBodyToIssue;

	private boolean									fEmbeddedAttsEnabled;

	private boolean									fAddAttachmentImageWikiLinks;

	private boolean									fAddAttachmentFileWikiLinks;

	public void setBlacklistedAttachmentTypes(String value)
	{
		fBlacklistedAttachmentTypes = getNulled(value);
	}

	public void setBlacklistedAttMimeTypes(String value)
	{
		fBlacklistedAttMimeTypes = getNulled(value);
	}

	public void setWhitelistedAttachmentTypes(String value)
	{
		fWhitelistedAttachmentTypes = getNulled(value);
	}

	public void setNonRenamedAtts(String value)
	{
		fNonRenamedAttCsvRegexp = getNulled(value);
	}

	public void setAddEmailToIssueCond(String condition)
	{
		fAddEmailToIssueCond = IJEMHDataTypes.AttachEmailToIssueCondition.valueOf(condition);
	}

	public void setAddOrigEmailBodyToIssue(String condition)
	{
		fAddOrigBodyToIssue = IJEMHDataTypes.AddOrigBodyToIssueCondition.valueOf(condition);
	}

	public IJEMHDataTypes.AttachEmailToIssueCondition[] getAddEmailToIssueHandlingOptions()
	{
		return IJEMHDataTypes.AttachEmailToIssueCondition.values();
	}

	public IJEMHDataTypes.AddOrigBodyToIssueCondition[] getAddOrigEmailBodyToIssueHandlingOptions()
	{
		return IJEMHDataTypes.AddOrigBodyToIssueCondition.values();
	}

	public void setEmbeddedAttsEnabled(String value)
	{
		fEmbeddedAttsEnabled = value.equalsIgnoreCase("on");
	}

	public void setAddAttachmentImageWikiLinks(String value)
	{
		fAddAttachmentImageWikiLinks = value.equalsIgnoreCase("on");
	}

	public void setAddAttachmentFileWikiLinks(String value)
	{
		fAddAttachmentFileWikiLinks = value.equalsIgnoreCase("on");
	}

	public void setAssignNonJiraUserEmailCF(String cf)
	{
		fAssignNonJiraUserEmailAddressCF = getNulled(cf);
	}

	private String	fAssignNonJiraUserEmailNameCF;

	public void setAssignNonJiraUserNameCF(String cf)
	{
		fAssignNonJiraUserEmailNameCF = getNulled(cf);
	}

	public void setAssignJiraUserEmailCF(String cf)
	{
		fAssignJiraUserEmailAddressCF = getNulled(cf);
	}

	public void setAssignJiraUserNameCF(String cf)
	{
		fAssignJiraUserNameCF = getNulled(cf);
	}

	private boolean fAddOrgMemberAsReqPart;
	public void setAddOrgMemberAsReqPart(String value)
	{
		fAddOrgMemberAsReqPart = value.equalsIgnoreCase("on");
	}
	

	// Returns the constant array itself, so a caller that changes its elements changes what every
	// later caller sees.
	public String[] getCCHandlingOptions()
	{
		return IJEMHDataTypes.KEY_CC_HANDLING_VALUES.ALL_VALUES;
	}

	private boolean	fAssigneeIsFirstValidUser;

	public void setAssigneeIsFirstValidUser(String val)
	{
		fAssigneeIsFirstValidUser = val.equalsIgnoreCase("on");
	}

	// Selected values are appended to the existing list, so repeated calls add up and duplicates
	// are kept. A null array means nothing was selected and replaces the list with null rather
	// than leaving it empty.
	public void setCcHandling(String[] handling)
	{
		if (handling != null)
		{
			fCcHandling.addAll(Arrays.asList(handling));
		}
		else
		{
			fCcHandling = null;
		}
	}

	public void setCcHandlingNonJiraUsersCF(String cf)
	{
		fCCHandlingNonJiraUsersCF = getNulled(cf);
	}

	public void setCcHandlingJiraUsersCF(String cf)
	{
		fCCHandlingJiraUsersCF = getNulled(cf);
	}

	private String	fCcEmailAddressesCf;

	public void setCcEmailAddressesCf(String cf)
	{
		fCcEmailAddressesCf = getNulled(cf);
	}

	private boolean	fUseTranslatedFieldNames;

	public void setUseTranslatedFieldNames(String value)
	{
		fUseTranslatedFieldNames = value.equalsIgnoreCase("on");
	}

	// Reads the loaded entity, not the submitted field below, so it shows the stored value until
	// the configuration is saved. fConfiguration must be set before this is called.
	public String getDirectiveProcessingBehaviour()
	{
		return fConfiguration.getDirectiveProcessingBehaviour();
	}

	private String fDirectiveProcessingBehaviour;

	public void setDirectiveProcessingBehaviour(String value)
	{
		fDirectiveProcessingBehaviour = getNulled(value);
	}

	private String	fDirectiveGroups;

	public void setDirectiveGroups(String value)
	{
		fDirectiveGroups = getNulled(value);
	}

	private String	fBlacklistDirectives;

	public void setBlacklistDirectives(String value)
	{
		fBlacklistDirectives = getNulled(value);
	}

	private String fWhitelistDirectives;

	public void setWhitelistDirectives(String value)
	{
		fWhitelistDirectives = getNulled(value);
	}

	public String[] getDirectiveProcessingBehaviourOptions()
	{
		return IJEMHDataTypes.KEY_DEFAULT_DIRECTIVE_PROCESSING_BEHAVIOUR_OPTIONS.VALUES;
	}

	public void setAutoFlushMailQueue(String value)
	{
		fAutoFlushMailQueue = value.equalsIgnoreCase("on");
	}

	// Writes one asterisk per character, so "abc" gives "***". Null gives an empty string.
	public String getMaskedPassword(String raw)
	{
		StringBuilder out = new StringBuilder();

		if (raw != null)
		{
			for (int i = 0, len = raw.length(); i < len; i++)
			{
				out.append("*");
			}

		}

		return out.toString();
	}

	public void setWhitelistSenders(String senders)
	{
		fWhitelistSenders = getNulled(senders);
	}

	public void setBlacklistSenders(String senders)
	{
		fBlacklistSenders = getNulled(senders);
	}

	public void setBlacklistRecipients(String recipients)
	{
		fBlacklistRecipients = getNulled(recipients);
	}

	private IJEMHDataTypes.BlacklistOutcomeHandling fBlacklistHandling;

	public void setBlacklistHandling(String value)
	{
		fBlacklistHandling = IJEMHDataTypes.BlacklistOutcomeHandling.valueOf(value);
	}

	// Unlike the other option getters, this returns the constant names in declaration order, not
	// the enum values themselves.
	public String[] getBlacklistHandlingOptions()
	{
		IJEMHDataTypes.BlacklistOutcomeHandling[] methods = IJEMHDataTypes.BlacklistOutcomeHandling.values();
		String[] out = new String[methods.length];

		for (int m = 0; m < out.length; m++)
		{
			out[m] = methods[m].name();
		}

		return out;
	}

	private String fForwardEmail;

	private String fForwardUser;

	private boolean fProjLeadForForward;

	private boolean fNotifyOfAllIssueCreationFailure;

	private boolean fHintogramEnabled;

	private String fOverrideHintOgramEmailAddress;

	private boolean fUseGenericEventEnabled;

	private boolean fUpdateWithCommentsAreUpdates;

	public void setProjLeadForForward(String value)
	{
		fProjLeadForForward = value.equalsIgnoreCase("on");
	}

	// Trims each comma separated entry and rejoins them with bare commas, so " a , b ,c " becomes
	// "a,b,c". String.split drops trailing empty entries, so "a,b," becomes "a,b", but an inner
	// empty entry is kept, so "a, ,b" becomes "a,,b".
	public void setForwardUser(String userid)
	{
		fForwardUser = getNulled(userid);

		if (fForwardUser != null)
		{
			// strip whitespace around each comma separated user
			StringBuilder sb = new StringBuilder("");
			String[] splits = fForwardUser.split(",");
			for (int i = 0; i < splits.length; i++)
			{
				sb.append(splits[i].trim());

				if (i + 1 < splits.length)
				{
					sb.append(",");
				}

			}

			fForwardUser = sb.toString();
		}
	}

	public void setForwardEmail(String email)
	{
		fForwardEmail = getNulled(email);
	}

	public void setHintogramEnabled(String value)
	{
		fHintogramEnabled = value.equalsIgnoreCase("on");
	}

	public void setOverrideHintEmailAddress(String overrideAddress)
	{
		fOverrideHintOgramEmailAddress = getNulled(overrideAddress);
	}

	public void setNotifyOfAllFailure(String value)
	{
		fNotifyOfAllIssueCreationFailure = value.equalsIgnoreCase("on");
	}

	public void setUseGenericEvents(String value)
	{
		fUseGenericEventEnabled = value.equalsIgnoreCase("on");
	}

	@Deprecated
	public void setUpdateWithCommentsAreUpdates(String value)
	{
		fUpdateWithCommentsAreUpdates = value.equalsIgnoreCase("on");
	}

	private String fOnCommentEventBehaviour;
	
	public void setOnCommentEventBehaviour(String value)
	{
		fOnCommentEventBehaviour = getNulled(value);
	}
	
	public IJEMHDataTypes.OnCommentEventBehaviour[] getOnCommentEventBehaviourOptions()
	{
		return IJEMHDataTypes.OnCommentEventBehaviour.values();
	}

	// Builds one ID and name pair per event type and returns them as an array ordered by numeric
	// ID.
	public KeyValueBean[] getEventTypes()
	{
		List<KeyValueBean> kvb = new ArrayList<KeyValueBean>();
		Set<Long> idsWeHave = new HashSet<Long>();

		EventTypeManager etm = ComponentAccessor.getEventTypeManager();

		Collection<EventType> eventTypes = etm.getEventTypes();

		for (EventType eventType : eventTypes)
		{
			if (!idsWeHave.contains(eventType.getId()))
			{
				KeyValueBean aBean = new KeyValueBean(eventType.getId().toString(), eventType.getName());
				kvb.add(aBean);
			}
		}

		// Sorts by the numeric value of the ID rather than the string, so "10" comes after "2"
		// instead of before it. A non-numeric ID would throw NumberFormatException here.
		kvb.sort(new Comparator<KeyValueBean>()
		{
			@Override
			public int compare(KeyValueBean o1, KeyValueBean o2)
			{
				return Integer.compare(Integer.parseInt(o1.getId()), Integer.parseInt(o2.getId()));
			}
		});

		KeyValueBean[] ret = new KeyValueBean[kvb.size()];
		ret = kvb.toArray(ret);
		return ret;
	}

	// Rebuilds and scans the whole sorted list on each call. Returns null when no event type has
	// the given ID.
	public KeyValueBean getEventType(int id)
	{
		KeyValueBean ret = null;

		KeyValueBean[] types = getEventTypes();
		for (KeyValueBean type : types)
		{
			if (Integer.parseInt(type.getId()) == id)
			{
				ret = type;
				break;
			}
		}

		return ret;
	}

	private int fEmailCommentFireEvent;

	// When getNulled returns null, the previous event ID is kept, which is 0 by default. Otherwise
	// the text must parse as an int.
	public void setEmailCommentsFireEvent(String event)
	{
		String s = getNulled(event);

		if (s != null)
		{
			fEmailCommentFireEvent = Integer.parseInt(s);
		}
	}

	private int fEmailCreateFireEvent;

	public void setEmailCreateFireEvent(String event)
	{
		String s = getNulled(event);

		if (s != null)
		{
			fEmailCreateFireEvent = Integer.parseInt(s);
		}
	}

	public IJEMHDataTypes.CustomEventFireMode[] getFireEventTypes()
	{
		return IJEMHDataTypes.CustomEventFireMode.values();
	}

	public void setDebugPrintEmail(String value)
	{
		fDebugPrintEmail = value.equalsIgnoreCase("on");
	}
	
}
