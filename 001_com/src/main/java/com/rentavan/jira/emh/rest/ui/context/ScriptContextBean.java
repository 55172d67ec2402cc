package com.rentavan.jira.emh.rest.ui.context;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Map JEMH related script engine context entries, for provided scripts, into a result bean returned to browser, see {@link ScriptContextResource}.
 */

@XmlRootElement(name = "ScriptContext")
@XmlAccessorType(XmlAccessType.FIELD)
public class ScriptContextBean {

	/**
	 * Serialized as an "items" element that wraps one "item" element per entry.
	 */
	@XmlElementWrapper(name = "items")
	@XmlElement(name = "item")
	private List<ScriptContextItemBean> items;

	private ScriptContextBean() {
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes to that list show in the
	 * response.
	 */
	public ScriptContextBean(List<ScriptContextItemBean> items){
		this.items = items;
	}

	public List<ScriptContextItemBean> getItems() {
		return items;
	}

	public void setItems(List<ScriptContextItemBean> items) {
		this.items = items;
	}	
}
