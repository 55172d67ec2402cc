/* Stand-in host (stubs/): Jira's user anonymization as it calls the plug-ins' handlers (the ownership-transfer-handler, user-anonymization-handler and user-key-change-handler modules): each reports what it will change, then the ownership goes to another user, the user's data is anonymized and the user key changes, each step counting its tasks first. */
package standin.jira.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.anonymize.AffectedEntity;
import com.atlassian.jira.user.anonymize.OwnershipTransferHandler;
import com.atlassian.jira.user.anonymize.OwnershipTransferParameter;
import com.atlassian.jira.user.anonymize.UserAnonymizationHandler;
import com.atlassian.jira.user.anonymize.UserAnonymizationParameter;
import com.atlassian.jira.user.anonymize.UserKeyChangeHandler;
import com.atlassian.jira.user.anonymize.UserPropertyChangeParameter;

import standin.plugin.HostModuleDescriptor;

public class HostUserAnonymization
{
	/** What one anonymization did: the entities the handlers reported, their results, and the user's new key. */
	public static final class Run
	{
		public final List<AffectedEntity> fAffectedEntities = new ArrayList<>();
		public final List<ServiceResult> fResults = new ArrayList<>();
		public String fNewUserKey;
	}

	/** The progress of one step, counted in units of work. */
	private static final class Progress implements Context
	{
		private final AtomicInteger fDone = new AtomicInteger();

		@Override
		public void setName(String name)
		{
		}

		@Override
		public Task start(Object input)
		{
			return fDone::incrementAndGet;
		}
	}

	/**
	 * Anonymizes the user: transfers what they own to the new owner, anonymizes their data and
	 * changes their key to the anonymized one (JIRAUSER and the user's id), as Jira runs the steps.
	 */
	public Run anonymize(String userKey, String newOwnerKey)
	{
		ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userKey);
		Run run = new Run();
		run.fNewUserKey = "JIRAUSER" + (user instanceof HostUser ? ((HostUser) user).getId() : userKey);
		List<OwnershipTransferHandler> transfers = handlers("ownership-transfer-handler", OwnershipTransferHandler.class);
		List<UserAnonymizationHandler> anonymizations = handlers("user-anonymization-handler", UserAnonymizationHandler.class);
		List<UserKeyChangeHandler> keyChanges = handlers("user-key-change-handler", UserKeyChangeHandler.class);
		Context context = new Progress();
		OwnershipTransferParameter transfer = new OwnershipTransferParameter()
		{
			public String getCurrentUserKey()
			{
				return userKey;
			}

			public String getTransferToUserKey()
			{
				return newOwnerKey;
			}

			public Context getContext()
			{
				return context;
			}
		};
		UserAnonymizationParameter anonymization = new UserAnonymizationParameter()
		{
			public String getUserKey()
			{
				return userKey;
			}

			public Context getContext()
			{
				return context;
			}
		};
		UserPropertyChangeParameter keyChange = new UserPropertyChangeParameter()
		{
			public String getOriginal()
			{
				return userKey;
			}

			public String getTarget()
			{
				return run.fNewUserKey;
			}

			public Context getContext()
			{
				return context;
			}
		};
		transfers.forEach(h -> run.fAffectedEntities.addAll(nonNull(h.getAffectedEntities(transfer))));
		anonymizations.forEach(h -> run.fAffectedEntities.addAll(nonNull(h.getAffectedEntities(anonymization))));
		keyChanges.forEach(h -> run.fAffectedEntities.addAll(nonNull(h.getAffectedEntities(keyChange))));
		for (OwnershipTransferHandler handler : transfers)
		{
			handler.getNumberOfTasks(transfer);
			run.fResults.add(handler.update(transfer));
		}
		for (UserAnonymizationHandler handler : anonymizations)
		{
			handler.getNumberOfTasks(anonymization);
			run.fResults.add(handler.update(anonymization));
		}
		for (UserKeyChangeHandler handler : keyChanges)
		{
			handler.getNumberOfTasks(keyChange);
			run.fResults.add(handler.update(keyChange));
		}
		return run;
	}

	private static <T> Collection<T> nonNull(Collection<T> values)
	{
		return values == null ? List.of() : values;
	}

	/** One instance of each enabled handler module of the type, used for the whole anonymization. */
	private static <T> List<T> handlers(String moduleType, Class<T> type)
	{
		List<T> ret = new ArrayList<>();
		for (HostModuleDescriptor descriptor : ComponentAccessor.getPluginAccessor().getEnabledModuleDescriptorsByClass(HostModuleDescriptor.class))
		{
			if (moduleType.equals(descriptor.getType()))
			{
				ret.add(type.cast(descriptor.getModule()));
			}
		}
		return ret;
	}
}
