/*
 * Holds a fixed id and name pair for JAXB output under the keyValue element; with public-member
 * access, the two public getters are what JAXB binds, not the private fields.
 */
package com.rentavan.jira.emh.engine.support;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "keyValue")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class KeyValueBean {

  private String kvId;

  private String kvName;

  public KeyValueBean(String id, String name) {
    super();
    this.kvId = id;
    this.kvName = name;
  }

  public String getId() {
    return this.kvId;
  }

  public String getName() {
    return this.kvName;
  }

}
