package com.rentavan.jira.emh.service;

import java.io.InputStream;

/**
 * Compares an emailed avatar image against the avatar linked to an email address.
 */
public interface IJEMHAvatarHashManager {

    /**
     * @param emailAvatarData user's image as in the email form.
     * @param email user's email
     * @return true or false indicating whether the emailed avatar is a tagged Jira avatar.
     */
    public boolean isTaggedJiraAvatar(InputStream emailAvatarData, String email);

}
