/*
 * Maps a link from a template set to a project key with an int type; these rows appear in
 * JEMHTemplateSetEntity.getProjectLinks().
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Table;

@Table("template_set_prjlnk")
public interface JEMHTemplateSetProjectLink extends JEMHEntity {

    public void setTemplateSet(JEMHTemplateSetEntity tSet);
    public JEMHTemplateSetEntity getTemplateSet();

    public void setProjectKey(String project);
    public String getProjectKey();
    
    public void setType(int type);
    public int getType();
}
