/*
 * Plain holder of license details with one getter and setter per field and no validation or
 * conversion; any field that was never set reads as null, or 0 for the user limit.
 */
package com.rentavan.jira.emh.ui.action;

import java.util.Date;

/**
 * Summarised license information.
 */
public class LicenseDetail {

    private String fOrganisation;
    /**
     * Date fields keep the references they are given, so a caller that later changes a Date also
     * changes what this object returns.
     */
    private Date fDatePurchased;
    private Date fExpiryDate;
    private String fLicenseType;
    /**
     * Exposed as getServerId and setServerId, so views must use the property name serverId.
     */
    private String fServerID;
    /**
     * A primitive, so it reads 0 until it is set.
     */
    private int fUserLimit;
    private Date fEvalExpiry;
    private String fContactName;
    private String fCountryName;

    public String getOrganisation() {
        return fOrganisation;
    }

    public void setOrganisation(final String organisation) {
        fOrganisation = organisation;
    }

    public Date getDatePurchased() {
        return fDatePurchased;
    }

    public void setDatePurchased(final Date datePurchased) {
        fDatePurchased = datePurchased;
    }

    public Date getExpiryDate() {
        return fExpiryDate;
    }

    public void setExpiryDate(final Date expiryDate) {
        fExpiryDate = expiryDate;
    }

    public String getLicenseType() {
        return fLicenseType;
    }

    public void setLicenseType(final String licenseType) {
        fLicenseType = licenseType;
    }

    public String getServerId() {
        return fServerID;
    }

    public void setServerId(final String serverID) {
        fServerID = serverID;
    }

    public int getUserLimit() {
        return fUserLimit;
    }

    public void setUserLimit(final int userLimit) {
        fUserLimit = userLimit;
    }

    public void setEvaluationExpiry(final Date evalExpiry) {
        fEvalExpiry = evalExpiry;
    }

    public Date getEvaluationExpiry() {
        return fEvalExpiry;
    }

    /**
     * Stores the given user name as the contact name.
     */
    public void setContactName(final String userName) {
        fContactName = userName;
    }

    public String getContactName() {
        return fContactName;
    }

    public void setCountryName(final String countryName) {
        fCountryName = countryName;
    }

    public String getCountryName() {
        return fCountryName;
    }
}
