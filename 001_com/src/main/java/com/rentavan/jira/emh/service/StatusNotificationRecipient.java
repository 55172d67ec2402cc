/*
 * Identifies a status-notification target by email address and carries its content type and user
 * kind alongside. Equality and hashing use only the address, so hash-based collections treat two
 * recipients with the same address as one, whatever their content or user type.
 */
package com.rentavan.jira.emh.service;

import javax.mail.internet.InternetAddress;

public class StatusNotificationRecipient {
    public enum ContentType {
        text,
        html
    }
    public enum UserType {
        emailOnlyUser,
        unprivilegedJiraUser
    }
    private InternetAddress emailAddress;
    private ContentType contentType;
    private UserType userType;
    
    public StatusNotificationRecipient(InternetAddress emailAddress, ContentType contentType, UserType userType)
    {
      this.emailAddress = emailAddress;
      this.contentType = contentType;
      this.userType = userType;
    }
   
    @Override
    public int hashCode()
    {
      // A null address hashes to 0, which keeps hashing consistent with equals, where a null
      // address never matches.
      return emailAddress == null ? 0 : emailAddress.hashCode();
    }
    
    @Override
    public boolean equals(Object o)
    {
      boolean same = false;
      InternetAddress address;
      if(o instanceof StatusNotificationRecipient)
      {
        address = ((StatusNotificationRecipient) o).getEmailAddress();
        if (emailAddress != null && address != null) {
            // Content type and user type are ignored, and when either address is null the
            // recipients never compare equal.
            same = emailAddress.equals(address);
        }
      }
      return same;
    }
    
    public InternetAddress getEmailAddress()
    {
      return emailAddress;
    }
    
    public ContentType getContentType()
    {
      return contentType;
    }
    
    public UserType getUserType()
    {
      return userType;
    }
}
