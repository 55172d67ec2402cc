/*
 * Turns arrays, sets or lists of mapping objects into ordered lists. Mappings keyed by project
 * sort case-insensitively by their project key string, with null keys first. Template mappings
 * sort ascending by integer event id. The array and set overloads copy non-null elements into a
 * new ArrayList before sorting, so the caller's input is unchanged, while the List overload and
 * sortProjectMappings reorder the list they are given in place. Collections.sort and List.sort are
 * stable, so elements that compare equal keep their input order.
 */
package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.export.beans.NotificationProjectMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingAdvisoriesBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetMappingBean;
import com.rentavan.jira.emh.rest.ui.model.TemplateMappingBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class JEMHSorter {
    
    
    /**
     * Only this overload accepts a null or empty array, returning an empty list; the other array
     * overloads read the array's length directly and need a non-null argument.
     */
    public List<JEMHLsnProjMapping> sort(JEMHLsnProjMapping[] unsorted) {
        List<JEMHLsnProjMapping> sorted = new ArrayList<JEMHLsnProjMapping>();
        
        if (unsorted != null && unsorted.length > 0) {
            for (int i=0; i<unsorted.length; i++) {
                if (unsorted[i] != null) {
                    sorted.add(unsorted[i]);
                }
            }
            
            // Example: keys "beta", null, "Alpha" sort to null, "Alpha", "beta", since null keys
            // rank lowest and compareToIgnoreCase ignores case.
            Collections.sort(sorted, new Comparator<JEMHLsnProjMapping>() {
                @Override
                public int compare(JEMHLsnProjMapping o1, JEMHLsnProjMapping o2) {
                    if (o1.getProjectKeys() == null && o2.getProjectKeys() == null) {
                        return 0;
                        
                    } else if (o1.getProjectKeys() == null && o2.getProjectKeys() != null) {
                        return -1;
                       
                    } else if (o1.getProjectKeys() != null && o2.getProjectKeys() == null) {
                        return 1; 
                        
                    } else {
                        // Keys that differ only by case compare as 0, so those mappings keep their
                        // input order.
                        return o1.getProjectKeys().compareToIgnoreCase(o2.getProjectKeys());
                    }
                    
                }
            });
        }
        
        return sorted;
    }
    
    
    /**
     * The array must be non-null; null elements are skipped here, so the comparator never sees
     * them.
     */
    public List<JEMHLsnNonJiraProjTemplMapping> sort(JEMHLsnNonJiraProjTemplMapping[] unsorted) {
        List<JEMHLsnNonJiraProjTemplMapping> sorted = new ArrayList<JEMHLsnNonJiraProjTemplMapping>();
        
        for (int i=0; i<unsorted.length; i++) {
            if (unsorted[i] != null) {
                sorted.add(unsorted[i]);
            }
        }
        
        Collections.sort(sorted, new Comparator<JEMHLsnNonJiraProjTemplMapping>() {
            @Override
            public int compare(JEMHLsnNonJiraProjTemplMapping o1, JEMHLsnNonJiraProjTemplMapping o2) {
                int o1evt = o1.getEventId();
                int o2evt = o2.getEventId();
                
                // Comparing explicitly avoids the overflow that o1evt - o2evt would hit: for
                // Integer.MIN_VALUE and 1, the subtraction wraps to a large positive value and
                // reverses the order.
                if (o1evt <  o2evt) {
                    return -1;
                    
                } else if (o1evt >  o2evt) {
                    return 1;
                    
                } else {
                    return 0;
                    
                }                
            }
        });
 
        return sorted;
    }
    
    
    /**
     * A set has no order of its own, so event id fixes one; equal ids come out in the set's
     * iteration order.
     */
    public List<TemplateSetMappingBean> sort(Set<TemplateSetMappingBean> unsorted) {
        List<TemplateSetMappingBean> sorted = new ArrayList<TemplateSetMappingBean>();
        
        for (TemplateSetMappingBean mapping : unsorted) {
            if (mapping != null) {
                sorted.add(mapping);
            }
        }
        
        Collections.sort(sorted, new Comparator<TemplateSetMappingBean>() {
            @Override
            public int compare(TemplateSetMappingBean o1, TemplateSetMappingBean o2) {
                int o1evt = o1.getEventId();
                int o2evt = o2.getEventId();
                
                if (o1evt <  o2evt) {
                    return -1;
                    
                } else if (o1evt >  o2evt) {
                    return 1;
                    
                } else {
                    return 0;
                    
                }                
            }
        });
 
        return sorted;
    }
    
    
    /**
     * Uses the same ascending event-id order as the non-Jira overload, on a fresh list of the
     * non-null entries of a non-null array.
     */
    public List<JEMHLsnJiraProjTemplMapping> sort(JEMHLsnJiraProjTemplMapping[] unsorted) {
        List<JEMHLsnJiraProjTemplMapping> sorted = new ArrayList<JEMHLsnJiraProjTemplMapping>();
        
        for (int i=0; i<unsorted.length; i++) {
            if (unsorted[i] != null) {
                sorted.add(unsorted[i]);
            }
        }
        
        Collections.sort(sorted, new Comparator<JEMHLsnJiraProjTemplMapping>() {
            @Override
            public int compare(JEMHLsnJiraProjTemplMapping o1, JEMHLsnJiraProjTemplMapping o2) {
                int o1evt = o1.getEventId();
                int o2evt = o2.getEventId();
                
                if (o1evt <  o2evt) {
                    return -1;
                    
                } else if (o1evt >  o2evt) {
                    return 1;
                    
                } else {
                    return 0;
                    
                }                
            }
        });
 
        return sorted;
    }
    
    
    /**
     * Orders notification mappings with the same rule as the listener project overload: null
     * project keys first, then case-insensitive key order. The array must not be null.
     */
    public List<NotificationProjectMappingBean> sort(NotificationProjectMappingBean[] unsorted) {
        List<NotificationProjectMappingBean> sorted = new ArrayList<NotificationProjectMappingBean>();
        
        for (int i=0; i<unsorted.length; i++) {
            if (unsorted[i] != null) {
                sorted.add(unsorted[i]);
            }
        }
        
        Collections.sort(sorted, new Comparator<NotificationProjectMappingBean>() {
            @Override
            public int compare(NotificationProjectMappingBean o1, NotificationProjectMappingBean o2) {
                if (o1.getProjectKeys() == null && o2.getProjectKeys() == null) {
                    return 0;
                    
                } else if (o1.getProjectKeys() == null && o2.getProjectKeys() != null) {
                    return -1;
                   
                } else if (o1.getProjectKeys() != null && o2.getProjectKeys() == null) {
                    return 1; 
                    
                } else {
                    return o1.getProjectKeys().compareToIgnoreCase(o2.getProjectKeys());
                }
                
            }
        });
 
        return sorted;
    }
    
    
    /**
     * Sorts the caller's list in place and returns that same list, or returns null when given
     * null. Null elements are not filtered, so every element must be non-null for getEventId to be
     * called.
     */
    public List<TemplateMappingBean> sort(List<TemplateMappingBean> mappings) {
        if (mappings != null) {
            mappings.sort((o1, o2) -> {
                int o1evt = o1.getEventId();
                int o2evt = o2.getEventId();
                
                if (o1evt <  o2evt) {
                    return -1;
                    
                } else if (o1evt >  o2evt) {
                    return 1;
                    
                } else {
                    return 0;
                    
                }                
            });

        }
 
        return mappings;
    }
    
    
    /**
     * Reorders the given list in place: null project keys first, then case-insensitive key order.
     * The list must be non-null, modifiable and free of null elements.
     */
    public void sortProjectMappings(List<ProjectMappingAdvisoriesBean> beans) {
        Collections.sort(beans, new Comparator<ProjectMappingAdvisoriesBean>() {
            
            @Override
            public int compare(ProjectMappingAdvisoriesBean o1, ProjectMappingAdvisoriesBean o2) {
                if (o1.getProjectKey() == null && o2.getProjectKey() == null) {
                    return 0;
                    
                } else if (o1.getProjectKey() == null && o2.getProjectKey() != null) {
                    return -1;
                    
                } else if (o1.getProjectKey() != null && o2.getProjectKey() == null) {
                    return 1;
                    
                } else {
                    return o1.getProjectKey().compareToIgnoreCase(o2.getProjectKey());
                }                
            }
        });
    }   
    
    
    /**
     * Delegates to sortProjectMappings and returns the argument itself, so the result and the
     * input are the same sorted list.
     */
    public List<ProjectMappingAdvisoriesBean> sortProjectMappingsByProjectKey(List<ProjectMappingAdvisoriesBean> pmAdvisories) {
        this.sortProjectMappings(pmAdvisories);
        return pmAdvisories;
    }
}
