/*
 * Sorts every profile from the active object service into three sets: profiles that are the
 * default of a group, the non-default members of each such group, and all the rest.
 * getGroupedProfileMap does the whole pass and returns a ProfileEntityGroupData;
 * sortGroupMemberProfilesByGroupOrder fills its group map and adds each member to the shared
 * referredProfiles list, which the main method then uses to find the leftovers. Defaults are
 * ordered by group name, members by group order and leftovers by ID, all through ProfileSorter.
 * The helper holds nothing but the service reference, so each call reloads and regroups from
 * scratch.
 */
package com.rentavan.jira.emh.engine;

import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.bean.UIProfileBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileGroupHelper {
  
  public ProfileGroupHelper(IJEMHActiveObjectService aos) {
    fActiveObjectService = aos;
  }
  
  /**
   * Result holder whose fields getGroupedProfileMap writes directly; the bean getters wrap the
   * stored entities in UIProfileBean.
   */
  public static class ProfileEntityGroupData {

    private List<JEMHProfileEntity> defaultEntityProfiles;
    private List<JEMHProfileEntity> singleEntityProfiles;
    private Map<JEMHProfileEntity, List<JEMHProfileEntity>> groupEntitiesMap;
    
    public List<JEMHProfileEntity> getDefaultEntityProfiles() {
      return defaultEntityProfiles;
    }
    
    public void setDefaultEntityProfiles(List<JEMHProfileEntity> defaultEntityProfiles) {
      this.defaultEntityProfiles = defaultEntityProfiles;
    }
    
    /**
     * Builds a new UIProfileBean list on each call, one per default entity in stored order; the
     * default list must be filled first by the setter or by getGroupedProfileMap.
     */
    public List<UIProfileBean> getDefaultProfileBeans() {
      List<UIProfileBean> profileBeans = new ArrayList<UIProfileBean>();
      for(JEMHProfileEntity aProfileEntity : defaultEntityProfiles) {
        profileBeans.add(new UIProfileBean(aProfileEntity));
      }
      return profileBeans;
    }
    
    public List<JEMHProfileEntity> getSingleEntityProfiles() {
      return singleEntityProfiles;
    }
    
    public void setSingleEntityProfiles(List<JEMHProfileEntity> singleEntityProfiles) {
      this.singleEntityProfiles = singleEntityProfiles;
    }
    
    /**
     * Same conversion for the leftover profiles, which getGroupedProfileMap leaves in ID order.
     */
    public List<UIProfileBean> getSingleProfileBeans() {
      List<UIProfileBean> profileBeans = new ArrayList<UIProfileBean>();
      for(JEMHProfileEntity aProfileEntity : singleEntityProfiles) {
        profileBeans.add(new UIProfileBean(aProfileEntity));
      }
      return profileBeans;
    }
    
    /**
     * Keys are the default profiles; the map stays null when getGroupedProfileMap found no
     * defaults, so callers must handle null rather than an empty map.
     */
    public Map<JEMHProfileEntity, List<JEMHProfileEntity>> getGroupEntitiesMap() {
      return groupEntitiesMap;
    }
    
    public void setGroupEntitiesMap(
        Map<JEMHProfileEntity, List<JEMHProfileEntity>> groupEntitiesMap) {
      this.groupEntitiesMap = groupEntitiesMap;
    }    
  }
  
  private final IJEMHActiveObjectService fActiveObjectService;
  
  /**
   * Example: A (key g, default), B and C (key g, not default), D (no key) and E (key h, not
   * default, with no default for h) give defaults [A], a map A to [B, C] in group order, and
   * singles [D, E] in ID order.
   */
  public ProfileEntityGroupData getGroupedProfileMap() {
    ProfileEntityGroupData result = new ProfileEntityGroupData();
    ProfileSorter profileSorter = new ProfileSorter();
 
    List<JEMHProfileEntity> referredProfiles = new ArrayList<JEMHProfileEntity>();
    
    final List<JEMHProfileEntity> allProfiles = fActiveObjectService.getAllProfiles();
    
    //Split profiles into those marked as defaults and those marked as not-default
    result.defaultEntityProfiles = new ArrayList<JEMHProfileEntity>();
    
    for( JEMHProfileEntity jemhProfileEntity : allProfiles ) {
      // A profile flagged as default but with a null group key is not counted as a default and
      // ends up among the singles.
      if( jemhProfileEntity.getGroupKey() != null && jemhProfileEntity.isGroupDefault() ) {
        result.defaultEntityProfiles.add( jemhProfileEntity );
        referredProfiles.add(jemhProfileEntity);
      }
    }
    //Group Name Sort
    profileSorter.sortByGroupName(result.defaultEntityProfiles); 
    
    // With no defaults the member pass is skipped, which leaves groupEntitiesMap null.
    if( !result.defaultEntityProfiles.isEmpty() ) {
      sortGroupMemberProfilesByGroupOrder(result, profileSorter, referredProfiles, allProfiles);
    }
    
    //Pick Profiles not part of the group sets
    result.singleEntityProfiles = new ArrayList<JEMHProfileEntity>();
    // referredProfiles holds every default and every matched member, so whatever is left goes to
    // singles, including members whose group has no default; contains() compares with equals and
    // scans the list once per profile.
    for( JEMHProfileEntity aProfile : allProfiles ) {
      //Put any entity's not contained into the singleEntityProfiles
      if( !referredProfiles.contains(aProfile) ) 
        result.singleEntityProfiles.add(aProfile);
    }
    
    //single entities are sorted in ID order
    profileSorter.sortByID(result.singleEntityProfiles);
    
    return result;
  }

  /**
   * Scans allProfiles once per default profile. Members must be non-default and share the
   * default's group key exactly; two defaults with the same key would each get the same members,
   * and those members would be added to referredProfiles twice.
   */
  private void sortGroupMemberProfilesByGroupOrder(ProfileEntityGroupData result,
      ProfileSorter profileSorter, List<JEMHProfileEntity> referredProfiles,
      final List<JEMHProfileEntity> allProfiles) {
    result.groupEntitiesMap = new HashMap<JEMHProfileEntity, List<JEMHProfileEntity>>();
    
    for( JEMHProfileEntity aDefaultProfileEntity : result.defaultEntityProfiles) {
      List<JEMHProfileEntity> groupMemberProfiles = new ArrayList<JEMHProfileEntity>();
      for( JEMHProfileEntity jemhProfileEntity : allProfiles ) {
        //Add all not default and without a null group, with a group key which matches that of the default profile being considered
        if( !jemhProfileEntity.isGroupDefault() && jemhProfileEntity.getGroupKey() != null && jemhProfileEntity.getGroupKey().equals(aDefaultProfileEntity.getGroupKey()))  {
          groupMemberProfiles.add(jemhProfileEntity);
          referredProfiles.add(jemhProfileEntity);
        }
      }
      //add to the output set sorted on group order
      result.groupEntitiesMap.put(aDefaultProfileEntity, profileSorter.sortByGroupOrder(groupMemberProfiles));
    }
    
  }
}
