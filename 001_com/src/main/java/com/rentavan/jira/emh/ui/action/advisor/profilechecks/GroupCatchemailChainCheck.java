package com.rentavan.jira.emh.ui.action.advisor.profilechecks;

import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.ui.action.advisor.AbstractCheck;
import com.rentavan.jira.emh.ui.action.advisor.IAdviceStore;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

/**
 * Profile-level check of a profile group. Mail fetched for a group's default profile runs through
 * the group's member profiles and then the default, so a group needs exactly one default: with
 * none its members only ever run as single profiles, with several each default runs the members
 * again.
 */
public class GroupCatchemailChainCheck extends AbstractCheck {

	private static final String GROUP_SECTION = "advisory.section.profilegroup";

	private final ProfileBean fProfile;

	public GroupCatchemailChainCheck(IJEMHActiveObjectService aos,
			JiraDataAccessor jda, IAdviceStore store, ProfileBean profile) {
		super(aos, jda, store, null);
		fProfile = profile;
	}

	@Override
	public void validate() {
		try {
			String groupKey = fProfile.getGroupKey();
			if ((groupKey == null) || groupKey.isEmpty()) {
				return;
			}
			int defaults = 0;
			JEMHProfileEntity[] members = getActiveObjects().getProfilesInGroup(groupKey);
			if (members != null) {
				for (JEMHProfileEntity member : members) {
					if (member.isGroupDefault()) {
						defaults++;
					}
				}
			}
			if (defaults != 1) {
				String key = defaults == 0 ? "advisory.groupNoDefault" : "advisory.groupManyDefaults";
				PieceOfAdvice advice = new PieceOfAdvice();
				advice.setPriority(1);
				advice.setSummary(getI18nHelper().getText(key + ".summary", groupKey, defaults));
				advice.setSection(getI18nHelper().getText(GROUP_SECTION));
				advice.setImpact(getI18nHelper().getText(key + ".impact"));
				advice.setNextSteps(getI18nHelper().getText(key + ".nextSteps"));
				advice.setLearnMoreURL(DOCUMENTATION_URL);
				addAdvice(advice);
			}
		} catch (Exception e) {
			handleException(GROUP_SECTION, e);
		}
	}
}
