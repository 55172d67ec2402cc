package com.rentavan.jira.emh.module.msgfilter;

import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.extension.msgfilter.IJEMHMessageFilterProvider;
import com.rentavan.jira.emh.module.AbstractBundledProvider;
import com.rentavan.jira.emh.module.InternalModuleMarker;

import javax.mail.internet.InternetAddress;

/**
 * Supplies default 'no-op ' implementations of the methods on
 * IJEMHMessageFilterProvider
 */
public abstract class AbstractJEMHMessageFilter extends AbstractBundledProvider
    implements IJEMHMessageFilterProvider, InternalModuleMarker {

    /**
     * Subclasses report OK and usable unless they override these.
     */
    public String getStatus() {
        return "OK";
    }

    public boolean isUsable() {
        return true;
    }

    @Override
    public boolean isLateRunning() {
        return false; // the default is early-running
    }

    @Override
    public void init() {
        // nothing by default
    }

    /*
     * Only provided for convenience, for those filters able to
     * lookup a user by email address.
     */
    public ApplicationUser getUserByEmail(InternetAddress ia) {
        // Subclasses that can resolve users override this; callers must handle null.
        return null; // always no-match
    }
}
