/*
 * Wraps one UserEventType value, set at construction and read back through getType; the enum lists
 * five user account events.
 */
package com.rentavan.jira.emh.service.listener;

public class UserEvent {

    public enum UserEventType
    {
        userCreated,
        userSignup,
        userForgotPassword,
        userForgotUsername,
        userCannotChangePassword;
    }

    private UserEventType fType;

    public UserEvent( UserEventType type ) {
        fType = type;
    }

    public UserEventType getType() {
        return fType;
    }
}
