/*
 * Defines the table holding one audit row per profile change, with the profile XML before and
 * after the update, the updating user key, the event type and the revision reached.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("PROFILE_AUDIT")
public interface JEMHProfileAuditEntity extends JEMHEntity {
    public String getUpdateUserKey();
    public void setUpdateUserKey(String userName);

    public String getProfileXmlBeforeUpdate();
    @StringLength(StringLength.UNLIMITED)
    public void setProfileXmlBeforeUpdate(String xml);

    public String getProfileXmlAfterUpdate();
    @StringLength(StringLength.UNLIMITED)
    public void setProfileXmlAfterUpdate(String xml);

    /**
     * Holds the profile ID as a plain int rather than an entity reference, so no foreign key ties
     * an audit row to the profile table; the index serves lookups of all rows for one profile.
     */
    @Indexed
    public int getProfileId();
    public void setProfileId(int id);

    public String getEventType();
    public void setEventType(String eventTypeId);

    public int getProfileRevision();
    public void setProfileRevision(int revision);
    
}
