/*
 * Reports two counts and a starting date-time string as a JAXB bean with no logic of its own.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class PurgeCountCheck {

    private int matches = 0;
    /**
     * Exposed as the property totalCount through getTotalCount and setTotalCount, not under the
     * field name; both counts start at 0.
     */
    private int total = 0;
    private String fromDateTime;

    public void setMatches(int matches) {
        this.matches = matches;
    }

    public int getMatches() {
        return this.matches;
    }

    public int getTotalCount() {
        return this.total;
    }

    public void setTotalCount(int t) {
        this.total = t;
    }

    public void setFromDateTime(String dt) {
        this.fromDateTime = dt;
    }

    public String getFromDateTime() {
        return this.fromDateTime;
    }

}
