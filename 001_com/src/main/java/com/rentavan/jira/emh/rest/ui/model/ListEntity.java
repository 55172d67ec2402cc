package com.rentavan.jira.emh.rest.ui.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wraps a list so that it is sent as one entity. The list is kept as given, not copied.
 */
@XmlRootElement(name = "list")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ListEntity<T> {

    private List<T> list;

    public ListEntity() {
    }

    public ListEntity(List<T> list) {
        this.list = list;
    }

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
