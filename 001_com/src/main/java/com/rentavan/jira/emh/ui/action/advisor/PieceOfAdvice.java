package com.rentavan.jira.emh.ui.action.advisor;

/**
 * Used to carry meaningful advice about configuration issues (either for a
 * Profile or perhaps the Configuration at least has issues with it that cannot
 * be validated when entered. An example here is an alias that is not used).
 *
 */
public class PieceOfAdvice {

	/**
	 * Kind of target the advice concerns. New advice starts as Profile until setType changes it.
	 */
	public enum AdviceType {
		Profile, ProjectMappings
	};

	/**
	 * The type of advice that we relate to
	 */
	private AdviceType fAdviceType = AdviceType.Profile;
	/**
	 * The importance of this piece of advice
	 */
	private int fPriority;
	/**
	 * The short summary of this piece of advice
	 */
	private String fSummary;
	/**
	 * An explanation of the impacts upon their mail processing if this issue
	 * remains active
	 */
	private String fImpact;
	/**
	 * How to access the documentation relating to this piece of advice.
	 */
	private String fLearnMoreUrl;
	/**
	 * A list of actions that the user can take to help them reach resolution of
	 * the problem.
	 */
	private String fNextSteps;
	/**
	 * The section of the configuration that this advice relates to.
	 */
	private String fSection;

	/**
	 * @return the priority
	 */
	public int getPriority() {
		return fPriority;
	}

	/**
	 * @param priority
	 *            the priority to set
	 */
	public void setPriority(int priority) {
		// Lower values sort first. An unset priority stays 0 and so sorts ahead of priority-1
		// advice.
		fPriority = priority;
	}

	/**
	 * @return the summary
	 */
	public String getSummary() {
		return fSummary;
	}

	/**
	 * @param summary
	 *            the summary to set
	 */
	public void setSummary(String summary) {
		// The summary breaks ties when priorities match, so it must be set before the advice is
		// sorted.
		fSummary = summary;
	}

	/**
	 * @param impact
	 *            the impact to set
	 */
	public void setImpact(String impact) {
		fImpact = impact;
	}

	/**
	 * @return the impact
	 */
	public String getImpact() {
		return fImpact;
	}

	/**
	 * @param learnMore
	 *            the learnMore to set
	 */
	public void setLearnMoreURL(String learnMore) {
		// Stored as given. The checks here pass the shared documentation link.
		fLearnMoreUrl = learnMore;
	}

	/**
	 * @return the learn more URL
	 */
	public String getLearnMoreURL() {
		return fLearnMoreUrl;
	}

	/**
	 * Assign the next steps that they need to take to help resolution.
	 * 
	 * @param text
	 *            the nextSteps to set
	 */
	public void setNextSteps(String text) {
		fNextSteps = text;
	}

	/**
	 * @return the nextSteps
	 */
	public String getNextSteps() {
		return fNextSteps;
	}

	/**
	 * Assign the section of the configuration that this advice relates to.
	 * 
	 * @param text
	 *            the section to set
	 */
	public void setSection(String text) {
		fSection = text;
	}

	/**
	 * @return the section
	 */
	public String getSection() {
		return fSection;
	}

	/**
	 * Set the type of advice that this relates to
	 * 
	 * @param type
	 *            the type of advice that this relates to
	 */
	public void setType(AdviceType type) {
		fAdviceType = type;
	}

	/**
	 * Ascertain the type of advice for this instance
	 * 
	 * @return the type of advice for this instance
	 */
	public AdviceType getType() {
		return fAdviceType;
	}
}
