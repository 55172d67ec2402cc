/*
 * Carries a profile's script field processor settings (language, engine, script text and
 * description) as plain strings, each bound to XML through its getter and setter pair.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The script field processor configuration of a profile. Serializable, as it is held by the
 * Serializable ConfigurationBean.
 */
@XmlRootElement(name = "ScriptFieldProcessorConfig")
public class ScriptFPConfigBean implements Serializable {
	/**
	 * A fixed serial version keeps serialized copies readable while the fields stay compatible;
	 * without it the JVM would derive one from the class's shape.
	 */
	private static final long serialVersionUID = 1L;

	private String language;
	private String engine;
	private String script;
	private String description;

	public void setLanguage(String language) {
		this.language = language;
	}
	public String getLanguage() {
		return language;
	}
	public void setEngine(String engine) {
		this.engine = engine;
	}
	public String getEngine() {
		return engine;
	}
	public void setScript(String script) {
		this.script = script;
	}
	public String getScript() {
		return script;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
}
