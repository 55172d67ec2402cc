package com.rentavan.jira.emh.rest.ui.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The cluster nodes with their limit state. needUpdate is true when at least one live node must be
 * rebooted to pick up changed limits.
 */
@XmlRootElement(name = "NodeBeanResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NodeBeanResult {

    private List<NodeBean> nodes = new ArrayList<>();
    private boolean needUpdate;

    public List<NodeBean> getNodes() {
        return nodes;
    }

    public void setNodes(List<NodeBean> nodes) {
        this.nodes = nodes;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }
}
