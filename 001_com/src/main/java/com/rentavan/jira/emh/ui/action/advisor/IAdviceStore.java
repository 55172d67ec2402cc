package com.rentavan.jira.emh.ui.action.advisor;

import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;

/**
 * Sink for advice from checks. Profile-wide advice goes into one collection, and per-mapping
 * advice is grouped by the mapping it concerns.
 */
public interface IAdviceStore {

	/**
	 * Add the piece of advice for the root {@link ProfileBean} item
	 * {@link ConfigurationBean}.
	 * 
	 * @param advice
	 *            the advice to add
	 */
	public void addProfileAdvice(PieceOfAdvice advice);

	/**
	 * Add the piece of advice for the {@link ProjectMappingItemBean} item
	 * contained within the {@link ConfigurationBean} within {@link ProfileBean}
	 * . So the root here would be to get the {@link ConfigurationBean} and then
	 * add the {@link ProjectMappingItemBean}.
	 * 
	 * @param advice
	 *            the advice to add
	 * @param mapping
	 *            the topic of interest in the profile
	 */
	public void addProjectMappingAdvice(PieceOfAdvice advice, ProjectMappingItemBean mapping);
}
