package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.export.beans.AdvisoryBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingAdvisoriesBean;

import java.util.List;

/**
 * Derives advisories from a ProfileBean, at profile level and for each of its project mappings.
 */
public interface IJEMHAdviceManager {

    /**
     * Walk the profile and determine if there are any specific code-based / profile element-based issues
     * that may be detected and warned about to the user.
     *
     * @param profile the profile to examine
     * @return the profile with advice applied
     */
    ProfileBean initAdvice(ProfileBean profile);

    /**
     * advise about the profile attributes/properties that are not at the mapping level.
     *
     * @return the profile level advisories
     */
    AdvisoryBean[] getProfileAdvice(ProfileBean profile);

    /**
     * For each mapping within the profile, advise about that mapping's attributes/properties and return the
     * advisories in a collection of mapping advisory classes
     *
     * @return a collection of mapping advisory classes
     */
    ProjectMappingAdvisoriesBean[] getProjectMappingAdvice(ProfileBean profile);

    /**
     * return the specific mapping advice messages as bean objects.
     *
     * @return return a list of advisories as beans.
     */
    List<AdvisoryBean> getSpecificMappingsAdvisories(int mappingIndex, ProfileBean profile);

    /**
     * Returns the number of advisories for the mapping at mappingIndex, the same index that
     * getSpecificMappingsAdvisories takes.
     */
    int getSpecificMappingsAdvisoriesCount(int mappingIndex, ProfileBean profile);

    /**
     * return the number of advisories
     *
     * @return count of advisories
     */
    int getTotalAdvisories(ProfileBean profile);

    /**
     * Take the list of mapping advisories and resort them taking account of their advisory levels.
     *
     * @param advisories a list of the advisories in a mapping/profile
     * @return the sorted list of advisories
     */
    List<ProjectMappingAdvisoriesBean> sortedProjectMappingsWithAdvisories(
            List<ProjectMappingAdvisoriesBean> advisories);

    /**
     * Build and return an advisory bean for the default mapping of the profile.
     *
     * @param profile the Profile to be advised about
     * @return the advisory
     */
    ProjectMappingAdvisoriesBean getDefaultAdvisory(ProfileBean profile);

}
