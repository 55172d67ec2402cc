/*
 * Describes one node for a REST response: its id, a status text, a running flag, a reboot text, an
 * address and whether it is the current node. The six-argument constructor sets everything, and
 * setters allow later changes.
 */
package com.rentavan.jira.emh.rest.ui.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Lets the bean be marshalled as its own root element named NodeBean.
 */
@XmlRootElement(name = "NodeBean")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class NodeBean {
    private String id;
    private String status;
    private boolean running;
    private String reboot;
    private String address;
    private boolean isCurrent; // marks which node is the currently running one

    /**
     * Arguments go by position, with address fifth and isCurrent sixth; status and reboot are both
     * Strings, so passing them in swapped order still compiles.
     */
    public NodeBean(String id, String status, boolean running, String reboot, String address, boolean isCurrent) {
        this.id = id;
        this.status = status;
        this.running = running;
        this.reboot = reboot;
        this.isCurrent = isCurrent;
        this.address = address;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public String getReboot() {
        return reboot;
    }

    public void setReboot(String reboot) {
        this.reboot = reboot;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
