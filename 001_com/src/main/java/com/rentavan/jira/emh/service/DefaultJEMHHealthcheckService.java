package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

/**
 * Accepts the active object service but stores nothing; the class has no state.
 */
public class DefaultJEMHHealthcheckService {

    public DefaultJEMHHealthcheckService(IJEMHActiveObjectService aos) {
    }

}
