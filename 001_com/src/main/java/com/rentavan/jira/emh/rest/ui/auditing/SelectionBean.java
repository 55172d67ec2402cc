/*
 * JAXB bean that carries one string, read and written by field access as the attribute "selection"
 * on its root element.
 */
package com.rentavan.jira.emh.rest.ui.auditing;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SelectionBean
{
	@XmlAttribute
	private String selection;

	public String getSelection()
	{
		return selection;
	}

	public void setSelection(String selection)
	{
		this.selection = selection;
	}
}
