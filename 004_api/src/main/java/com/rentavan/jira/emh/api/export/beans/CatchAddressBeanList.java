/*
 * Carries an array of CatchAddressBean entries and a separate int array named deleted under
 * CatchAddressList; both are null until set and are stored as the caller's own arrays.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Used in deserializing of multiple catch addresses.
 * 
 */
@XmlRootElement(name = "CatchAddressList")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CatchAddressBeanList {

    private CatchAddressBean[] data;
    /**
     * Kept apart from data, and nothing here checks its values against the entries in data.
     */
    private int[] deleted;

    public CatchAddressBeanList() {
    }

    public CatchAddressBean[] getData() {
        return data;
    }

    public void setData(CatchAddressBean[] data) {
        this.data = data;
    }

    public int[] getDeleted() {
        return deleted;
    }

    public void setDeleted(int[] deleted) {
        this.deleted = deleted;
    }

}
