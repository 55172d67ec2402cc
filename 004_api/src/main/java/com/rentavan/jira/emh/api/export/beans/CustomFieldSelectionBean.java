/*
 * Names one field choice as a CustomFieldSelection element, with a name, a system field id, a
 * system field type and a jemh field key, all written as XML attributes.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CustomFieldSelection")
public class CustomFieldSelectionBean {

	private String name;
	private String systemFieldId;
	private String systemFieldType;
	private String jemhFieldKey;

	@XmlAttribute
	public String getSystemFieldId() {
		return systemFieldId;
	}

	public void setSystemFieldId(String fieldId) {
		this.systemFieldId = fieldId;
	}

	@XmlAttribute
	public String getSystemFieldType() {
		return systemFieldType;
	}

	public void setSystemFieldType(String fieldType) {
		this.systemFieldType = fieldType;
	}

	/**
	 * Here XmlAttribute sits on the setter; JAXB accepts it on either half of a getter/setter
	 * pair, so name is still written as an attribute.
	 */
	@XmlAttribute
	public void setName(String name) {
		this.name = name;

	}

	public String getName() {
		return name;
	}

	@XmlAttribute
	public String getJemhFieldKey() {
		return jemhFieldKey;
	}

	public void setJemhFieldKey(String key) {
		jemhFieldKey = key;
	}

}
