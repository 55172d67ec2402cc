/*
 * Declares the listener configuration row, which holds the global outbound notification settings.
 * Its links to per-project mappings and to its user event configuration are kept on those related
 * rows, not as columns here.
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToMany;
import net.java.ao.OneToOne;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Active Objects {@link Entity} for saving the JIRA integrated EMH configuration entities.
 * Allows configuration of a listener instance.
 *
 */
@Table("LSNR_CONF")
public interface JEMHLsnConfigEntity extends JEMHEntity
{
    @StringLength(StringLength.UNLIMITED)
    public String getPrivilegedUser();
    public void setPrivilegedUser(String sPrivilegedUser);

    public boolean isListenerEnabled();
    public void setListenerEnabled(boolean bEnableListener);

    @StringLength(StringLength.UNLIMITED)
    public String getDisabledDomains();
    public void setDisabledDomains(String s);

    public String getNonJiraUserCF();
    public void setNonJiraUserCF(String s);

    public void setJiraNotifyEntityMax(int iMax);
    public int getJiraNotifyEntityMax();

    public String getEntityMaxAction();
    public void setEntityMaxAction(String sEntityMaxAction);

    public String getMultipartType();
    public void setMultipartType(String s);

    public boolean isInjectImgDim();
    public void setInjectImgDim(boolean b);

    public void setEntityMaxAdhocTmpl(int iMax);
    public int getEntityMaxAdhocTmpl();

    /**
     * Returns every project mapping whose config reference, set through setConfig, points at this
     * row. The order of the returned array is not fixed here.
     */
    @OneToMany
    public JEMHLsnProjMapping[] getProjectMappings();

    /**
     * One-to-one: the user event configuration row holds the foreign key back to this listener
     * configuration.
     */
    @OneToOne
    public JEMHUserEventConfigEntity getUserEventConfig();

    public boolean isQueueingEnabled();
    public void setQueueingEnabled(boolean bQueueingEnabled);

    public boolean isWebhooksEnabled();
    public void setWebhooksEnabled(boolean bWebhooksEnabled);

    public String getWebhookUris();
    public void setWebhookUris(String sWebhookUris);
}
