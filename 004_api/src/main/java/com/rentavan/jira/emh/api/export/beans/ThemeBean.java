package com.rentavan.jira.emh.api.export.beans;

import com.rentavan.jira.emh.api.ao.IJEMHEntityLifecycle;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Beanie used for marshalling/unmarshalling data to XML.
 *
 */
@XmlRootElement(name = "css")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ThemeBean implements Serializable, IJEMHEntityLifecycle {

    /**
     * The root element is css. Element names come from the accessors, so fThemeCss, fThemeName and
     * fThemeId appear as css, name and id.
     */
    private boolean fEnabled;

    private String fThemeCss;

    private String fThemeName;

    private int fThemeId;

    /**
     * usedByTemplates has a public pair and no XmlTransient, so it is exported and read back on
     * import like the theme content.
     */
    private int fUsedByTemplates;

    private Timestamp fCreated;
    private String fCreatedBy;
    
    private Timestamp fUpdated;
    private String fUpdatedBy;


    /**
     * Sets the css
     *
     * @param themeCss
     */
    public void setCss(String themeCss) {
        fThemeCss = themeCss;
    }

    /**
     * Get the css string
     *
     * @return css
     */
    public String getCss() {
        return fThemeCss;
    }

    /**
     * @param themeName
     *            the css theme name to set
     */
    public void setName(String themeName) {
        this.fThemeName = themeName;
    }

    /**
     * @return the css theme name
     */
    public String getName() {
        return fThemeName;
    }

    /**
     * @param id
     *            the id of the css style theme
     */
    public void setId(int id) {
        fThemeId = id;
    }

    /**
     * @return the id of the css theme
     */
    public int getId() {
        return fThemeId;
    }

    /**
     * Is the theme enabled
     *
     * @return true or false
     */
    public boolean isEnabled() {
        // isEnabled and getEnabled both read the same flag, so keep them returning the same field.
        return fEnabled;
    }

    /**
     * Set enabled
     *
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        fEnabled = enabled;
    }

    /**
     * Get whether style is enabled
     *
     * @return true=enabled, false=disabled
     */
    public boolean getEnabled() {
        return fEnabled;
    }

    public void setUsedByTemplates(int usedByTemplates) {
        this.fUsedByTemplates = usedByTemplates;
    }

    public int getUsedByTemplates() {
         return fUsedByTemplates;
    }
    
	/**
	 * The audit fields are XmlTransient, so exports carry no creator, updater or timestamps and an
	 * import leaves them null.
	 */
	@XmlTransient
	public String getCreatedBy() {
		return fCreatedBy;
	}

	public void setCreatedBy(String userKey) {
		fCreatedBy = userKey;
	}

	@XmlTransient
	public String getUpdatedBy() {
		return fUpdatedBy;
	}

	public void setUpdatedBy(String userKey) {
		fUpdatedBy = userKey;
	}

	@XmlTransient
	public Timestamp getCreated() {
		return fCreated;
	}

	public void setCreated(Timestamp created) {
		fCreated = created;
	}

	@XmlTransient
	public Timestamp getUpdated() {
		return fUpdated;
	}

	public void setUpdated(Timestamp updated) {
		fUpdated = updated;
	}
    
}
