/*
 * Collects static resources into one StaticResources document together with a version string. Each
 * item is written under the StaticResource root name its class declares, directly under the root
 * with no wrapper element. A null list writes no items.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "StaticResources")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class StaticResourcesBean {
    
    private List<StaticResourceBean> fStaticResources;
    private String fJemhVersion;

    public StaticResourcesBean() {
    }

    @XmlElementRef(name = "StaticResource")
    public List<StaticResourceBean> getStaticResources() {
        return fStaticResources;
    }

    public void setStaticResources(List<StaticResourceBean> aAddresses) {
        fStaticResources = aAddresses;
    }
    
    /**
     * Lazily creates the list on the first add. After setStaticResources, adds go into the
     * caller's list object, and duplicates or nulls are kept.
     */
    public void addStaticResources(StaticResourceBean aBeanToAdd) {
        if (fStaticResources == null) {
            fStaticResources = new ArrayList<>();
        }
        fStaticResources.add(aBeanToAdd);
    }

    public void setJemhVersion(String aVersion) {
        fJemhVersion = aVersion;
    }

    public String getJemhVersion() {
        return fJemhVersion;
    }

}
