/*
 * Builds the advice shown for one profile and answers queries about it. initAdvice runs a fresh
 * ConfigAdvisor and copies its profile-level and per-project-mapping PieceOfAdvice items into
 * AdvisoryBean arrays. It attaches them to the profile as an AdvisoriesBean. The mapping whose
 * configuration is flagged default is stored apart from the other mapping entries. Each step adds
 * its own count to the bean's running total. Every other public method only reads the
 * AdvisoriesBean already attached to the profile, so initAdvice must run on that profile first.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.export.beans.AdvisoriesBean;
import com.rentavan.jira.emh.api.export.beans.AdvisoryBean;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingAdvisoriesBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.ui.action.advisor.ConfigAdvisor;
import com.rentavan.jira.emh.ui.action.advisor.PieceOfAdvice;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHSorter;
import com.rentavan.jira.emh.ui.ao.bean.UIProfileBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHAdviceManagerImpl implements IJEMHAdviceManager {
     
    /**
     * The JIRA accessor, active-object service, module factory and API accessor are only handed to
     * each new ConfigAdvisor; the cache manager is used only to re-fetch UI profiles.
     */
    private final JEMHModuleFactory fModuleFactory;
    private JiraDataAccessor fJda;
    private IJEMHActiveObjectService fAos;
    private IJEMHCacheManager fCacheManager;
    private APIAccessor fApiAccessor;

    
    @Autowired
    public DefaultJEMHAdviceManagerImpl(IJEMHActiveObjectService aos, JiraDataAccessor jda, JEMHModuleFactory moduleFactory,
                                        IJEMHCacheManager cacheManager, APIAccessor apiAccessor) {
                                            
        fAos = aos;
        fJda = jda;
        fModuleFactory = moduleFactory;
        fCacheManager = cacheManager;
        fApiAccessor = apiAccessor;

    }
    

    /**
     * May return a different object than it was given: for a UIProfileBean the cached profile is
     * fetched, filled and returned, and the argument is left unchanged.
     */
    @Override
    public ProfileBean initAdvice(ProfileBean profileBean){

        if(profileBean instanceof UIProfileBean){
            //re-fetch the Profile so advice is built from its most up-to-date data
            profileBean = fCacheManager.getProfile(profileBean.getProfileId());
        }
        
        // A new advisor is built on every call, so no advice carries over between calls.
        ConfigAdvisor configAdvisor = new ConfigAdvisor(fAos, fJda, profileBean, fModuleFactory, fApiAccessor);
        configAdvisor.validate(); //method which trigger advice list to be built.
        AdvisoriesBean advisoriesBean = new AdvisoriesBean();

        // Profile advice is copied before mapping advice; both add to the same total, so the final
        // total is the sum of both counts.
        initProfileAdvice(configAdvisor, advisoriesBean);

        initProjectMappingAdvice(configAdvisor, advisoriesBean, profileBean);

        profileBean.setAdvisories( advisoriesBean );
        return profileBean;
    }

    /**
     * Process list of ProjectMappingAdvice in order set each onto a
     * ProjectMappingAdvisories bean which can be mapped to the correct 
     * item in the UI Json.
     * 
     * 
     * @param configAdvisor
     * @param advisoriesBean
     */
    private void initProjectMappingAdvice(ConfigAdvisor configAdvisor, AdvisoriesBean advisoriesBean, ProfileBean profileBean){

        // Counts every piece of advice across all mappings, the default one included, and is added
        // to the total at the end.
        int profileAdviceCount = 0;
        ProjectMappingAdvisoriesBean projectMappingAdvisoryBean = null;
        Map<Integer, List<PieceOfAdvice>> projectMappingAdvisories = configAdvisor.getProjectMappingAdvice();
        List<ProjectMappingAdvisoriesBean> mapMappingIdsArrsWithAdvisories = new ArrayList<ProjectMappingAdvisoriesBean>();
        ProjectMappingAdvisoriesBean[] arrMappingAdvisories;
        
        boolean isProjectMappingDefault = false;

        // A null or empty map leaves the default slot untouched, sets an empty mapping array and
        // adds nothing to the total.
        if(projectMappingAdvisories != null && projectMappingAdvisories.isEmpty() == false){

            for(Map.Entry<Integer, List<PieceOfAdvice>> pm : projectMappingAdvisories.entrySet() )
            {
                // Reset for each entry so that one default mapping does not mark the ones after
                // it.
                isProjectMappingDefault = false;
                projectMappingAdvisoryBean = new ProjectMappingAdvisoriesBean();
                projectMappingAdvisoryBean.setProjectMappingId( pm.getKey() );
               
                // Linear search of the profile's configured mappings for the one whose id matches
                // this entry's key. If none matches, the project key stays unset and the entry is
                // treated as non-default.
                for(ProjectMappingItemBean aMapping : profileBean.getConfiguration().getProjectMappings()){

                    if(aMapping.getId() != pm.getKey()){
                        continue;
                    }

                    if(aMapping.getProjectKey() != null){
                        projectMappingAdvisoryBean.setProjectKey( aMapping.getProjectKey() );
                    }
                    // The default flag decides further down whether this entry goes into the
                    // mapping array or into the default slot.
                    if(aMapping.isDefault()){
                        isProjectMappingDefault = true;
                    }
                    break;
                }
                
                List<AdvisoryBean> projectMappingAdvisoryBeans = new ArrayList<AdvisoryBean>();

                
                List<PieceOfAdvice> listOfAdvices = pm.getValue();
                // A null or empty advice list still produces an entry, with an empty advisories
                // array.
                if(listOfAdvices != null && listOfAdvices.isEmpty() == false){

                    for(PieceOfAdvice pmAdvice : listOfAdvices ){

                        AdvisoryBean advisory = new AdvisoryBean();
                        advisory.setPriority( pmAdvice.getPriority() );
                        advisory.setImpact( pmAdvice.getImpact() );
                        advisory.setLearnMoreURL( pmAdvice.getLearnMoreURL() );
                        advisory.setNextSteps( pmAdvice.getNextSteps() );
                        // The enum type is stored as its constant name, so the bean carries plain
                        // strings for JSON.
                        advisory.setType(pmAdvice.getType().name());
                        advisory.setSummary( pmAdvice.getSummary() );
                        advisory.setSection( pmAdvice.getSection() );
                        projectMappingAdvisoryBeans.add( advisory );
                        profileAdviceCount++;
                    }
                }

                projectMappingAdvisoryBean.setAdvisories(projectMappingAdvisoryBeans.toArray( new AdvisoryBean[0] ) );
                // The default mapping is kept out of the mapping array, so callers reach it only
                // through getDefaultMapping.
                if(!isProjectMappingDefault) {
                    mapMappingIdsArrsWithAdvisories.add(projectMappingAdvisoryBean);
                } else {
                    advisoriesBean.setDefaultMapping(projectMappingAdvisoryBean);
                }
            }
        }

        arrMappingAdvisories = mapMappingIdsArrsWithAdvisories.toArray( new ProjectMappingAdvisoriesBean[0] );
        advisoriesBean.setMappingAdvisories( arrMappingAdvisories );
        // Example: if profile advice left the total at 3 and two mappings carry 1 and 2 pieces,
        // the total becomes 6.
        int totalAdvisories = advisoriesBean.getTotalAdvisories();
        advisoriesBean.setTotalAdvisories( totalAdvisories + profileAdviceCount );
    }

    
    /**
     * Process profile advisories List of PieceOfAdvice in order to create a bean Model which can
     * be mapped to JSON and socketed into UI
     * 
     * 
     * @param configAdvisor
     * @param advisoriesBean
     */
    private void initProfileAdvice(ConfigAdvisor configAdvisor, AdvisoriesBean advisoriesBean){
        
        // Same copy as the mapping case, but the result goes into a single flat array.
        int profileAdviceCount = 0;
        ArrayList<AdvisoryBean> advisoryBeans = new ArrayList<AdvisoryBean>();
        List<PieceOfAdvice> profileAdvisories = configAdvisor.getProfileAdvice();

        if(profileAdvisories != null && profileAdvisories.isEmpty() == false){
            
            for(PieceOfAdvice poa : profileAdvisories){

                AdvisoryBean advisoryBean = new AdvisoryBean();
                advisoryBean.setSummary( poa.getSummary() );
                advisoryBean.setSection( poa.getSection() );
                advisoryBean.setPriority( poa.getPriority() );
                advisoryBean.setImpact( poa.getImpact() );
                advisoryBean.setLearnMoreURL( poa.getLearnMoreURL() );
                advisoryBean.setNextSteps( poa.getNextSteps() );
                advisoryBean.setType(poa.getType().name());

                advisoryBeans.add(advisoryBean);
                profileAdviceCount++;
            }
        }

        // The array is set even when there is no advice, so getProfileAdvisories gets an empty
        // array from this path rather than an unset value.
        advisoriesBean.setProfileAdvisories( advisoryBeans.toArray(new AdvisoryBean[advisoryBeans.size()]) );
        int totalAdvisories = advisoriesBean.getTotalAdvisories();
        advisoriesBean.setTotalAdvisories( totalAdvisories + profileAdviceCount );
    }


    /**
     * Reads what initAdvice attached; nothing is recomputed.
     */
    @Override
    public AdvisoryBean[] getProfileAdvice(ProfileBean profileBean) {

        return profileBean.getAdvisories().getProfileAdvisories();
    }


    @Override
    public ProjectMappingAdvisoriesBean[] getProjectMappingAdvice(ProfileBean profileBean) { 
        return profileBean.getAdvisories().getMappingAdvisories();  
    }

    /**
     * Retrieve advisory row corresponding to specific Project Mapping ID.
     * @param specificProjectMappingId
     * @param profileBean
     * @return
     */
    @Override
    public List<AdvisoryBean> getSpecificMappingsAdvisories(int specificProjectMappingId, ProfileBean profileBean){ 

        // Stays an empty list when no mapping matches the id.
        List<AdvisoryBean> advisories = new ArrayList<AdvisoryBean>();

        ProjectMappingAdvisoriesBean defaultMapping = profileBean.getAdvisories().getDefaultMapping();
        // The default slot is checked first because the default mapping is absent from the mapping
        // array.
        if(defaultMapping != null && specificProjectMappingId == defaultMapping.getProjectMappingId()){
            
            // Arrays.asList gives a fixed-size list backed by the stored array, so callers cannot
            // add or remove entries.
            advisories = Arrays.asList( profileBean.getAdvisories().getDefaultMapping().getAdvisories());
            return advisories;

        } else {
            
            for(ProjectMappingAdvisoriesBean projectMappingAdvisoriesBean : this.getProjectMappingAdvice(profileBean)){
      
                if(specificProjectMappingId == projectMappingAdvisoriesBean.getProjectMappingId()){
                    advisories = Arrays.asList( projectMappingAdvisoriesBean.getAdvisories() );
                    break;
                }
            }
        }

        return advisories;
    }

    /**
     * Retrieve number of advisory rows corresponding to specific Project Mapping ID.
     * @param specificProjectMappingId
     * @param profileBean
     * @return
     */
    @Override
    public int getSpecificMappingsAdvisoriesCount(int specificProjectMappingId, ProfileBean profileBean){

        // Counts through the same lookup, so an unknown id gives 0.
        List<AdvisoryBean> mappingAdvisories = getSpecificMappingsAdvisories(specificProjectMappingId, profileBean);
        return mappingAdvisories.size();
    }

    /**
     * Return combined amount of profile advisories
     * + default advisories + project mapping advisories
     */
    @Override
    public int getTotalAdvisories(ProfileBean profileBean) {

        // Recounts from the stored arrays instead of reading the total set during initAdvice. The
        // default entry is checked for null because it may never have been set.
        int advisoryCount = this.getProfileAdvice(profileBean).length;

        if(this.getDefaultAdvisory(profileBean) != null && this.getDefaultAdvisory(profileBean).getAdvisories() != null){
            advisoryCount = advisoryCount + this.getDefaultAdvisory(profileBean).getAdvisories().length;
        }

        // Entries built by initProjectMappingAdvice always carry an array, possibly empty.
        for(ProjectMappingAdvisoriesBean projectMappingAdvisoriesBean : this.getProjectMappingAdvice(profileBean)){
            advisoryCount += projectMappingAdvisoriesBean.getAdvisories().length;
        }

        return advisoryCount;
    }

    /**
     * Utility method that takes in a list of Project Mapping advisory beans that correspond
     * to Project Mappings with advisories and sorts them (by Project Key).
     * 
     * @param projectMappingWithAdvisoriesIds
     * @return
     */
    @Override
    public List<ProjectMappingAdvisoriesBean> sortedProjectMappingsWithAdvisories(List<ProjectMappingAdvisoriesBean> projectMappingWithAdvisoriesIds) {
        // A new sorter is built on each call; the result is the sorter's list, ordered by project
        // key.
        return new JEMHSorter().sortProjectMappingsByProjectKey( projectMappingWithAdvisoriesIds );
    }

    /**
     * Convenience method to retrieve Default Project Mapping bean.
     * @param profileBean
     * @return
     */
    @Override
    public ProjectMappingAdvisoriesBean getDefaultAdvisory(ProfileBean profileBean){
        // Null when initAdvice found no mapping flagged default.
        return profileBean.getAdvisories().getDefaultMapping();
    }

}
