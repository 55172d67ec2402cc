/*
 * Holds one user's directory details (id, email, first and last names, display name, mail aliases,
 * object classes, enabled flag and preferred directory for creation) behind the IJEMHUser
 * accessors. An instance is built empty, from a Jira ApplicationUser, or from id, full name and
 * email with optional aliases, then filled in through setters. getFullName derives a name from the
 * first and last names according to the name format, or returns the user id for any other format.
 */
package com.rentavan.jira.emh.api;

import com.atlassian.jira.user.ApplicationUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LDAPUser implements IJEMHUser
{
    private final static Log LOG = LogFactory.getLog(LDAPUser.class);

    /**
     * The user ID attribute.
     */
    private String fUserId;

    /**
     * The user's full name.
     */
    private String fFullName;

    /**
     * The user's email address.
     */
    private String fEmail;

    /**
     * The user's first name.
     */
    private String fFirstName;

    /**
     * The user's last name.
     */
    private String fLastName;

    /**
     * The proxy addresses of the user.
     */
    private String[] fProxyAddresses;

    /**
     * The user's full name format.
     */
    private JemhUserNameFormat fFullNameFormat = JemhUserNameFormat.lastNameCommaFirstName;

    private String fDisplayName;

    /**
     * Set only by the ApplicationUser constructor; there is no setter, so it stays null for users
     * built any other way.
     */
    private ApplicationUser fJiraUser;

    /**
     * Defaults to false, so every constructor yields a disabled user until setUserEnabled(true) is
     * called.
     */
    private boolean fIsEnabled;

    private String[] fObjectClasses;

    /**
     * Boxed Long, so it is null until a directory is set.
     */
    private Long fPreferredUserDirectoryForCreate;

    public LDAPUser()
    {

    }

    /**
     * Dereferences u, so a null user throws NullPointerException; first and last names stay null,
     * so with the default format getFullName returns null until they are set.
     */
    public LDAPUser(final ApplicationUser u)
    {
        fJiraUser = u;
        this.setEmail(u.getEmailAddress());
        this.setDisplayName(u.getDisplayName());
        this.setUserId(u.getName());
    }

    /**
     * Constructor
     *
     * @param userid   The user id
     * @param fullName The users full name
     * @param email    email address
     */
    public LDAPUser(String userid, String fullName, String email)
    {
        fUserId = userid;
        fFullName = fullName;
        fEmail = email;
    }

    /**
     * Full constructor
     *
     * @param userid   The user id
     * @param fullName The users full name
     * @param email    email address
     * @param proxy    The users mail aliases
     */
    public LDAPUser(String userid, String fullName, String email, String[] proxy)
    {
        fUserId = userid;
        fFullName = fullName;
        fEmail = email;
        // The alias array is kept by reference, so later changes to the caller's array show
        // through getProxyAddresses.
        fProxyAddresses = proxy;
    }

    @Override
    public String getUserId()
    {
        return fUserId;
    }

    @Override
    public void setUserId(String userId)
    {
        fUserId = userId;
    }

    /**
     * Whitespace-only strings such as "  " count as empty; values that pass are not trimmed when
     * joined in getFullName.
     */
    private boolean isEmpty(final String theString)
    {
        return theString == null || theString.trim().length() == 0;
    }

    /**
     * With first "Ann" and last "Lee", lastNameCommaFirstName gives "Lee, Ann" and
     * firstNameSpaceLastName gives "Ann Lee"; if only one name is non-empty it is returned alone,
     * and if both are empty the result is null. Any other format returns fUserId, and a null
     * format throws NullPointerException at the first equals call.
     */
    @Override
    public String getFullName()
    {
        String name = null;
        if (fFullNameFormat.equals(JemhUserNameFormat.lastNameCommaFirstName)
                || fFullNameFormat.equals(JemhUserNameFormat.firstNameSpaceLastName))
        {
            if (!isEmpty(fFirstName) && !isEmpty(fLastName))
            {
                if (fFullNameFormat.equals(JemhUserNameFormat.lastNameCommaFirstName))
                {
                    name = fLastName + ", " + fFirstName;
                }
                else
                {
                    name = fFirstName + " " + fLastName;
                }
            }
            else if (!isEmpty(fFirstName) && isEmpty(fLastName))
            {
                name = fFirstName;
            }
            else if (isEmpty(fFirstName) && !isEmpty(fLastName))
            {
                name = fLastName;
            }
        }
        else
        {
            name = fUserId;
        }
        return name;
    }

    @Override
    public String getEmail()
    {
        return fEmail;
    }

    @Override
    public void setEmail(String email)
    {
        fEmail = email;
    }

    @Override
    public String getFirstName()
    {
        return fFirstName;
    }

    @Override
    public void setFirstName(String firstName)
    {
        fFirstName = firstName;
    }

    @Override
    public String getLastName()
    {
        return fLastName;
    }

    @Override
    public void setLastName(String lastName)
    {
        fLastName = lastName;
    }

    @Override
    public JemhUserNameFormat getFullNameFormat()
    {
        return fFullNameFormat;
    }

    @Override
    public void setFullNameFormat(JemhUserNameFormat fullNameFormat)
    {
        fFullNameFormat = fullNameFormat;
    }

    @Override
    public String[] getProxyAddresses()
    {
        return fProxyAddresses;
    }

    @Override
    public void setProxyAddresses(String[] proxyAliases)
    {
        fProxyAddresses = proxyAliases;
    }

    @Override
    public void setDisplayName(final String theDisplayName)
    {
        fDisplayName = theDisplayName;
    }

    @Override
    public String getDisplayName()
    {
        return fDisplayName;
    }

    @Override
    public boolean isUserEnabled()
    {
        return fIsEnabled;
    }

    @Override
    public void setUserEnabled(final boolean theEnabled)
    {
        fIsEnabled = theEnabled;
    }

    @Override
    public ApplicationUser getJiraUser()
    {
        return fJiraUser;
    }

    @Override
    public void setObjectClasses(final String[] theObjectClasses)
    {
        fObjectClasses = theObjectClasses;
    }

    @Override
    public String[] getObjectClasses()
    {
        return fObjectClasses;
    }

    @Override
    public void setPreferredUserDirectoryForCreate(Long theJiraUserDirectory)
    {
        fPreferredUserDirectoryForCreate = theJiraUserDirectory;
    }

    @Override
    public Long getPreferredUserDirectoryForCreate()
    {
        return fPreferredUserDirectoryForCreate;
    }
}
