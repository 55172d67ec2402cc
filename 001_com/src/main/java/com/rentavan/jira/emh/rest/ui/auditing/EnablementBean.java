/*
 * Holds one boolean flag for JAXB, written as an enabled XML attribute; the no-argument
 * constructor lets JAXB create it and then set the field directly.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class EnablementBean {
    @XmlAttribute
    private boolean enabled;

    public EnablementBean(boolean enabled) {
        this.enabled = enabled;
    }

    public EnablementBean() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
