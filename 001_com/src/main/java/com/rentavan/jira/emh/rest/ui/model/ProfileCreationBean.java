/*
 * Carries the fields of a profile-creation request as a JAXB-bound bean: a profile name, a mailbox
 * address with its type, whether and where to place the profile in a group, and whether to make it
 * the default. It holds no logic. Each setter simply replaces its field, so callers read back
 * exactly what was bound or set.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "profileCreationBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ProfileCreationBean {

    private String profileName;
    private String mailboxAddress;
    private String mailboxAddressType;
    /**
     * When false, groupKey and groupOrder are still stored and returned; nothing here ties them to
     * this flag.
     */
    private boolean addToProfileGroup;
    private String groupKey;
    /**
     * A primitive, so it reads as 0 when never set, rather than null.
     */
    private int groupOrder;
    /**
     * Also primitive, so it defaults to false when a request omits it.
     */
    private boolean makeDefault;

    /**
     * @return the profileName
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * @param profileName the profileName to set
     */
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * @return the mailboxAddress
     */
    public String getMailboxAddress() {
        return mailboxAddress;
    }

    /**
     * @param mailboxAddress the mailboxAddress to set
     */
    public void setMailboxAddress(String mailboxAddress) {
        this.mailboxAddress = mailboxAddress;
    }

    /**
     * @return the mailboxAddressType
     */
    public String getMailboxAddressType() {
        return mailboxAddressType;
    }

    /**
     * @param mailboxAddressType the mailboxAddressType to set
     */
    public void setMailboxAddressType(String mailboxAddressType) {
        this.mailboxAddressType = mailboxAddressType;
    }

    public boolean getAddToProfileGroup() {
        return addToProfileGroup;
    }

    public void setAddToProfileGroup(boolean add) {
        addToProfileGroup = add;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String key) {
        groupKey = key;
    }

    public int getGroupOrder() {
        return groupOrder;
    }

    public void setGroupOrder(int order) {
        groupOrder = order;
    }

    public boolean getMakeDefault() {
        return makeDefault;
    }

    public void setMakeDefault(boolean flag) {
        makeDefault = flag;
    }
}
