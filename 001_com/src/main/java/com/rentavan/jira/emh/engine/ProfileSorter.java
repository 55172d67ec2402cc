/*
 * Sorts a list of profile entities in place by group order, ID or group key and returns that same
 * list, so the list passed in must be modifiable.
 */
package com.rentavan.jira.emh.engine;

import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileSorter {

	public List<JEMHProfileEntity> sortByGroupOrder(List<JEMHProfileEntity> profiles){
		
		Collections.sort(profiles, new Comparator<JEMHProfileEntity>() {
		    @Override
		    public int compare(JEMHProfileEntity o1, JEMHProfileEntity o2) {
		        // Higher group order comes first (5 before 3); ties fall back to ascending ID, so
		        // ID 2 precedes ID 7.
		        if (o1.getGroupOrder() > o2.getGroupOrder()) {
		            return -1;
		        } 
		        else if (o1.getGroupOrder() < o2.getGroupOrder()) {
		            return 1;
		        }
		        return Integer.compare(o1.getID(), o2.getID());
		    }
		});
		return profiles;
	}
	public List<JEMHProfileEntity> sortByID(List<JEMHProfileEntity> profiles){
		
		Collections.sort(profiles, new Comparator<JEMHProfileEntity>() {
		    @Override
		    public int compare(JEMHProfileEntity o1, JEMHProfileEntity o2) {
		    	// Nulls sort last: a non-null o1 against a null o2 returns -1.
		    	if(o1 == null || o2 ==null)
		    	{
		    		if(o1!=null) return -1;
		    		if(o2!=null) return 1;
		    		return 0;
		    	}
		    	// Descending ID, e.g. 9 before 4; the final compare only runs for equal IDs and
		    	// yields 0.
		    	if (o1.getID() > o2.getID()) {
		            return -1;
		        } 
		        else if (o2.getID() > o1.getID()) {
		            return 1;
		        }
		        return Integer.compare(o1.getID(), o2.getID());
		    }
		});
		return profiles;
	}
	public List<JEMHProfileEntity> sortByGroupName(List<JEMHProfileEntity> profiles){
		
		Collections.sort(profiles, new Comparator<JEMHProfileEntity>() {
		    @Override
		    public int compare(JEMHProfileEntity o1, JEMHProfileEntity o2) {
		    	// Here nulls sort first, then entries with a null group key, then keys in
		    	// ascending natural order.
		    	if(o1 == null || o2 == null)
		    	{
		    		if(o1!=null) return 1;
		    		if(o2!=null) return -1;
		    		return 0;
		    	}
		    	if(o1.getGroupKey()==null || o2.getGroupKey()==null)
		    	{
		    		if(o1.getGroupKey()!=null) return 1;
		    		if(o2.getGroupKey()!=null) return -1;
		    		return 0;
		    	}
		        return o1.getGroupKey().compareTo(o2.getGroupKey());
		    }
		});
		return profiles;
	}
}
