/*
 * Holds a standard and a customer template set entity plus four default flags, all fixed at
 * construction and exposed only through getters.
 */
package com.rentavan.jira.emh.service.listener;

import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;

public class TemplateSelectionBean
{
    private JEMHTemplateSetEntity standardTemplate;
    private JEMHTemplateSetEntity customerTemplate;
    private boolean fIsJiraDefault;
    private boolean fIsJSDDefault;
    private boolean fIsCustomerJiraDefault;
    private boolean fIsCustomerJSDDefault;

    /**
     * The four booleans are positional and their names differ from the getters: the third feeds
     * getJiraDefault, the fourth getJSDDefault, the fifth getCustomerJiraDefault and the sixth,
     * isJSDJiraDefault, feeds getCustomerJSDDefault, so callers must keep this order.
     */
    public TemplateSelectionBean(   JEMHTemplateSetEntity standardTemplate,
                                    JEMHTemplateSetEntity customerTemplate,
                                    boolean isStandardDefault,
                                    boolean isJSDDefault,
                                    boolean isCustomerJiraDefault,
                                    boolean isJSDJiraDefault )
    {
        this.standardTemplate = standardTemplate;
        this.customerTemplate = customerTemplate;
        fIsJiraDefault = isStandardDefault;
        fIsJSDDefault = isJSDDefault;
        fIsCustomerJiraDefault = isCustomerJiraDefault;
        fIsCustomerJSDDefault = isJSDJiraDefault;
    }

    public JEMHTemplateSetEntity getStandardTemplate()
    {
        return standardTemplate;
    }

    public JEMHTemplateSetEntity getCustomerTemplate()
    {
        return customerTemplate;
    }

    public boolean getJiraDefault()
    {
        return fIsJiraDefault;
    }

    public boolean getJSDDefault()
    {
        return fIsJSDDefault;
    }

    public boolean getCustomerJiraDefault()
    {
        return fIsCustomerJiraDefault;
    }

    public boolean getCustomerJSDDefault()
    {
        return fIsCustomerJSDDefault;
    }

}
