package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/** One entry of a ReasonsBean list. */
@XmlRootElement(name = "reason")
public class ReasonBean {
}
