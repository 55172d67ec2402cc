/*
 * Maps a named profile with readiness, revision, an API flag, group settings and a link to its
 * configuration. Group key, order, default flag and outcome-control flag are independent columns,
 * and nothing at this layer keeps them consistent across rows.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToOne;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("profile")
public interface JEMHProfileEntity extends JEMHEntity {

    public String getDescription();
    public void setDescription(String description);

    public String getName();
    public void setName(String name);

    public int getReadiness();
    public void setReadiness(int readiness);

    public int getRevision();
    public void setRevision(int revision);

    @OneToOne
    public JEMHConfigEntity getConfiguration();

    public boolean isApiEnabled();
    public void setApiEnabled(boolean enabled);

    void setGroupKey(String key);
    public String getGroupKey();

    void setGroupOrder(int order);
    public int getGroupOrder();

    boolean isGroupDefault();
    void setGroupDefault(boolean isDefault);

    boolean isGroupOutcomeControlEnabled();
    void setGroupOutcomeControlEnabled(boolean isEnabled);

    /**
     * Kept as one unbounded text column, so any structure inside it is up to the code that reads
     * it.
     */
    @StringLength(StringLength.UNLIMITED)
    public String getProcessOutcomesToIgnore();
    public void setProcessOutcomesToIgnore(String outcomes);

}
