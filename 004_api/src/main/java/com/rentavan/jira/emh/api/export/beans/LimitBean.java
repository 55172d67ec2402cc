package com.rentavan.jira.emh.api.export.beans;

import com.rentavan.jira.emh.api.IJEMHDataTypes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is used to hold details of a particular limit.
 *
 */
@XmlRootElement(name="LimitBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class LimitBean {

    /**
     * The limit identifier.
     */
    private String fKey;

    /**
     * The limit size.
     */
    private int fValue;

    /**
     * The limit expiry.
     */
    private int fExpiry;
    
    /**
     * The limit section.
     */
    private IJEMHDataTypes.SectionLimit fSection;

    /**
     * @return the fKey
     */
    public String getKey() {
        // With PUBLIC_MEMBER access the private fields are not mapped but the accessor pairs are,
        // so the elements are key, value, expiry and section.
        return fKey;
    }

    /**
     * @param pKey the fKey to set
     */
    public void setKey( String pKey ) {
        this.fKey = pKey;
    }

    /**
     * @return the fValue
     */
    public int getValue() {
        // Value and expiry are 0 when unset or missing from the XML.
        return fValue;
    }

    /**
     * @param pValue the fValue to set
     */
    public void setValue( int pValue ) {
        this.fValue = pValue;
    }

    /**
     * @return the fExpiry
     */
    public int getExpiry() {
        return fExpiry;
    }

    /**
     * @param pExpiry the fExpiry to set
     */
    public void setExpiry( int pExpiry ) {
        this.fExpiry = pExpiry;
    }

    /**
     * @return the fSection
     */
    public IJEMHDataTypes.SectionLimit getSection() {
        // Null when unset; a null section is left out of the marshalled XML.
        return fSection;
    }

    /**
     * @param pSection the fSection to set
     */
    public void setSection( IJEMHDataTypes.SectionLimit pSection ) {
        this.fSection = pSection;
    }

}
