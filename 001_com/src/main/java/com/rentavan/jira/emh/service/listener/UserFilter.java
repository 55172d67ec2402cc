package com.rentavan.jira.emh.service.listener;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

/**
 * Implementations decide which users are accepted and keep a list of notified users that
 * flushNotifiedUsers clears.
 */
public interface UserFilter
{
    /**
     * test whether a specified user is accepted by this filter.
     *
     * @param user  The user to test
     * @return true if accepted.
     */
    boolean accept(ApplicationUser user);


    /**
     * get a list of notified users.
     *
     * @return a list of ApplicationUser objects.
     */
    List<ApplicationUser> getNotifiedUsers();

    /**
     * Flush any resident cached data.
     */
    void flushNotifiedUsers();


}
