/*
 * Declares lookup by id, listing, creation and deletion of module config entities, plus an update
 * step driven by a transport config wrapper.
 */
package com.rentavan.jira.emh.ui.ao;

import com.rentavan.jira.emh.api.extension.transport.TransportConfigWrapper;

public interface IJEMHConfigurableField {
    public JEMHModuleConfigEntity getConfig(int id);


    public JEMHModuleConfigEntity[] getAllConfigs();


    public JEMHModuleConfigEntity createConfig();


    public void deleteConfig(JEMHModuleConfigEntity entity);


    public void updateConfig(TransportConfigWrapper dto);
}
