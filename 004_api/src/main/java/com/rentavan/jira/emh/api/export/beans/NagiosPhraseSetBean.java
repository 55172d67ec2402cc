/*
 * Groups an ordered list of phrase beans under one id as the PhraseSet element.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO class to represent a set of Phrases.
 */
@XmlRootElement(name="PhraseSet")
public class NagiosPhraseSetBean {

	private List <NagiosPhraseBean> fPhrases;
	private int fId;

	/**
	 * Each entry is written as a Phrase element, taken from NagiosPhraseBean's root name, inside a
	 * Phrases wrapper.
	 */
	@XmlElementWrapper(name="Phrases")
	@XmlElementRef(name="Phrase")
	public List<NagiosPhraseBean> getPhrases() {
		return fPhrases;
	}

	public void setPhrases( List<NagiosPhraseBean> phrases) {
		this.fPhrases = phrases;
	}
	
	public void setId(int id) {
		fId = id;
	}
	
	public int getId() {
		return fId;
	}
}
