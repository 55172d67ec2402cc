/*
 * Maps a template history row: by extending JEMHTemplateSetEntity it inherits every template
 * column, and adds an indexed reference to its template set plus the updating user key; these rows
 * feed JEMHTemplateSetEntity.getHistoryEntities().
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("TEMPLATE_HISTORY")
public interface JEMHTemplateHistoryEntity extends JEMHTemplateSetEntity, JEMHVersionedEntity {

    @Indexed
    public JEMHTemplateSetEntity getTemplateSet();
    public void setTemplateSet(JEMHTemplateSetEntity tSet);

    public String getUpdateUserKey();
    public void setUpdateUserKey(String userName);
}
