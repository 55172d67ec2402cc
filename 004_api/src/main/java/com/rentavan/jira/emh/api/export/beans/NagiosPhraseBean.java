/*
 * Pairs one Nagios status phrase with an OK flag, a mapped priority string and an id, bound as the
 * Phrase element.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * DTO to represent a Nagios (Status) Phrase and its mapped JIRA priority.
 */
@XmlRootElement(name="Phrase")
public class NagiosPhraseBean {

	private boolean isOkPhrase;
	private String phrase;
	private String mappedPriority;
	private int fId;

	public NagiosPhraseBean() {
		super();
	}

	/**
	 * Goes through the setters for two values only, so mappedPriority stays null and the id stays
	 * 0 until they are set.
	 */
	public NagiosPhraseBean(boolean isOk, String phrase) {
		super();
		setOkPhrase(isOk);
		setPhrase(phrase);
	}

	/**
	 * Binds as okPhrase through the isOkPhrase/setOkPhrase pair.
	 */
	public void setOkPhrase(boolean isOkPhrase) {
		this.isOkPhrase = isOkPhrase;
	}

	public boolean isOkPhrase() {
		return isOkPhrase;
	}

	public void setPhrase(String phrase) {
		this.phrase = phrase;
	}

	public String getPhrase() {
		return phrase;
	}

	public void setMappedPriority(String mappedPriority) {
		this.mappedPriority = mappedPriority;
	}

	public String getMappedPriority() {
		return mappedPriority;
	}
	
	public void setId(int id) {
		fId = id;
	}
	
	public int getId() {
		return fId;
	}
}
