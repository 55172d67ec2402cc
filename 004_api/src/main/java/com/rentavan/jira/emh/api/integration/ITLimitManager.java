/*
 * Declares installing a LimitsSetBean from an InputStream, listing, bulk update and delete of
 * limits, and int lookups of a cached limit and a cached expiry keyed by a String designator.
 */
package com.rentavan.jira.emh.api.integration;

import com.rentavan.jira.emh.api.export.beans.LimitBean;
import com.rentavan.jira.emh.api.export.beans.LimitsSetBean;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;

public interface ITLimitManager {
    LimitsSetBean installLimits(InputStream in) throws RemoteException;

    void deleteAllLimits();

    List<LimitBean> getAllLimits();

    void updateAllLimits(LimitsSetBean limits);

    int getCachedLimit(String designator);

    int getCachedExpiry(String designator);

}
