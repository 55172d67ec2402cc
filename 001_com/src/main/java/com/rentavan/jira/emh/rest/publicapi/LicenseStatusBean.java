package com.rentavan.jira.emh.rest.publicapi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB marshals this through public getter/setter pairs. Boolean getters named isX publish the
 * property without the prefix, so the field isExpired appears as expired. Renaming a getter
 * renames the output property.
 */
@XmlRootElement(name = "LicenseStatus")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LicenseStatusBean {
    /**
     * Primitive fields default to false and 0 until a setter runs. An unset flag therefore looks
     * the same as a false one in the output.
     */
    private boolean isExpired, isDueToExpire, isLicenseValid, isLicensePresent;
    /**
     * daysToExpiry is stored as given. Nothing here ties it to expiryDate or isExpired, so the
     * caller must keep them consistent.
     */
    private int daysToExpiry;
    /**
     * Dates such as expiryDate are held as preformatted strings. This bean does no parsing or
     * formatting.
     */
    private String status, errorMessage, expiryDate, organisation;
    private String serverId, jemhTier, parentApplicationTier, licenseType, parentApplicationType;
    /**
     * parentApplicationJSDAgents is a String, not a number, and is passed through unchanged.
     */
    private String parentApplicationLicense, parentApplicationOrganisation, parentApplicationServerId, parentApplicationJSDAgents;
    /**
     * The mismatch flags are independent booleans. Nothing here derives them from the parent
     * application fields, so callers set each one.
     */
    private boolean licenseSizeMismatch, licenseTypeMismatch, licenseOrganisationMismatch;
    private int jemhReminderPeriod;
    private String jemhReminderSentDate;
    private String largestApplication;

    /**
     * @return the license type
     */
    public String getLicenseType() {
        return licenseType;
    }

    /**
     * @param licenseType the licenseType to set
     */
    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * @return the is expired
     */
    public boolean isExpired() {
        return isExpired;
    }

    /**
     * @param isExpired the isExpired to set
     */
    public void setExpired(boolean isExpired) {
        this.isExpired = isExpired;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the err
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * @param errorMessage the err to set
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * @return the expiryDate
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * @param expiryDate the expiryDate to set
     */
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * @return the organisation
     */
    public String getOrganisation() {
        return organisation;
    }

    /**
     * @param organisation the organisation to set
     */
    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    /**
     * @return the serverId
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * @param serverId the serverId to set
     */
    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * @return the jemhTier
     */
    public String getJemhTier() {
        return jemhTier;
    }

    /**
     * @param tier the jemhTier to set
     */
    public void setJemhTier(String tier) {
        // tier must not be null. Both "-1" and the text of Integer.MAX_VALUE are stored as
        // "unlimited"; any other value, including "0", is stored unchanged. Because the mapping
        // happens on set, the getter never returns those two raw values.
        if(tier.equals("-1") || tier.equals("2147483647")) {
            this.jemhTier = "unlimited";
        }
        else {
            this.jemhTier = tier;
        }
    }

    /**
     * @return the parentApplicationTier
     */
    public String getParentApplicationTier() {
        return parentApplicationTier;
    }

    /**
     * @param applicationTier the parentApplicationTier to set
     */
    public void setParentApplicationTier(String applicationTier) {
        // Unlike setJemhTier, this accepts null and stores it as null. Only "-1" maps to
        // "unlimited"; the text of Integer.MAX_VALUE is kept as given.
        if(applicationTier != null && applicationTier.equals("-1")) {
            this.parentApplicationTier = "unlimited";
        }
        else {
            this.parentApplicationTier = applicationTier;
        }
    }

    /**
     * @return the largestApplication
     */
    public String getLargestApplication() {
        return largestApplication;
    }

    /**
     * @param largestApplication the largestApplication to set
     */
    public void setLargestApplication(String largestApplication) {
        this.largestApplication = largestApplication;
    }

    /**
     * @return the isDueToExpire
     */
    public boolean isDueToExpire() {
        return isDueToExpire;
    }

    /**
     * @param isDueToExpire the isDueToExpire to set
     */
    public void setDueToExpire(boolean isDueToExpire) {
        this.isDueToExpire = isDueToExpire;
    }

    /**
     * @return the isLicenseValid
     */
    public boolean isLicenseValid() {
        return isLicenseValid;
    }

    /**
     * @param isLicenseValid the isLicenseValid to set
     */
    public void setLicenseValid(boolean isLicenseValid) {
        this.isLicenseValid = isLicenseValid;
    }

    /**
     * @return the daysToExpiry
     */
    public int getDaysToExpiry() {
        return daysToExpiry;
    }

    /**
     * @param daysToExpiry the daysToExpiry to set
     */
    public void setDaysToExpiry(int daysToExpiry) {
        this.daysToExpiry = daysToExpiry;
    }

    /**
     * @return the parentApplicationType
     */
    public String getParentApplicationType() {
        return parentApplicationType;
    }

    /**
     * @param parentApplicationType the parentApplicationType to set
     */
    public void setParentApplicationType(String parentApplicationType) {
        this.parentApplicationType = parentApplicationType;
    }

    /**
     * @return the licenseSizeMismatch
     */
    public boolean isLicenseSizeMismatch() {
        return licenseSizeMismatch;
    }

    /**
     * @param licenseSizeMismatch the licenseSizeMismatch to set
     */
    public void setLicenseSizeMismatch(boolean licenseSizeMismatch) {
        this.licenseSizeMismatch = licenseSizeMismatch;
    }

    /**
     * @return the licenseTypeMismatch
     */
    public boolean isLicenseTypeMismatch() {
        return licenseTypeMismatch;
    }

    /**
     * @param licenseTypeMismatch the licenseTypeMismatch to set
     */
    public void setLicenseTypeMismatch(boolean licenseTypeMismatch) {
        this.licenseTypeMismatch = licenseTypeMismatch;
    }

    /**
     * @return the licenseOrganisationMismatch
     */
    public boolean isLicenseOrganisationMismatch() {
        return licenseOrganisationMismatch;
    }

    /**
     * @param licenseOrganisationMismatch the licenseOrganisationMismatch to set
     */
    public void setLicenseOrganisationMismatch(boolean licenseOrganisationMismatch) {
        this.licenseOrganisationMismatch = licenseOrganisationMismatch;
    }

    /**
     * @return the parentApplicationLicense
     */
    public String getParentApplicationLicense() {
        return parentApplicationLicense;
    }

    /**
     * @param parentApplicationLicense the parentApplicationLicense to set
     */
    public void setParentApplicationLicense(String parentApplicationLicense) {
        this.parentApplicationLicense = parentApplicationLicense;
    }

    /**
     * @return the parentApplicationOrganisation
     */
    public String getParentApplicationOrganisation() {
        return parentApplicationOrganisation;
    }

    /**
     * @param parentApplicationOrganisation the parentApplicationOrganisation to set
     */
    public void setParentApplicationOrganisation(String parentApplicationOrganisation) {
        this.parentApplicationOrganisation = parentApplicationOrganisation;
    }

    /**
     * @return the parentApplicationServerId
     */
    public String getParentApplicationServerId() {
        return parentApplicationServerId;
    }

    /**
     * @param parentApplicationServerId the parentApplicationServerId to set
     */
    public void setParentApplicationServerId(String parentApplicationServerId) {
        this.parentApplicationServerId = parentApplicationServerId;
    }

    /**
     * @return the jSD agents
     */
    public String getParentApplicationJSDAgents() {
        return parentApplicationJSDAgents;
    }

    /**
     * @param parentApplicationJSDAgents the parentApplicationJSDAgents to set
     */
    public void setParentApplicationJSDAgents(String parentApplicationJSDAgents) {
        this.parentApplicationJSDAgents = parentApplicationJSDAgents;
    }

    /**
     * @return the jemhReminderPeriod
     */
    public int getJemhReminderPeriod() {
        return jemhReminderPeriod;
    }

    /**
     * @param jemhReminderPeriod the jemhReminderPeriod to set
     */
    public void setJemhReminderPeriod(int jemhReminderPeriod) {
        this.jemhReminderPeriod = jemhReminderPeriod;
    }

    /**
     * @return the jemhReminderSentDate
     */
    public String getJemhReminderSentDate() {
        return jemhReminderSentDate;
    }

    /**
     * @param jemhReminderSentDate the jemhReminderSentDate to set
     */
    public void setJemhReminderSentDate(String jemhReminderSentDate) {
        this.jemhReminderSentDate = jemhReminderSentDate;
    }

    /**
     * @return the isLicensePresent
     */
    public boolean isLicensePresent() {
        return isLicensePresent;
    }

    /**
     * @param isLicensePresent the isLicensePresent to set
     */
    public void setLicensePresent(boolean isLicensePresent) {
        // isLicensePresent is independent of isLicenseValid, so a bean can report a present but
        // invalid license.
        this.isLicensePresent = isLicensePresent;
    }
}
