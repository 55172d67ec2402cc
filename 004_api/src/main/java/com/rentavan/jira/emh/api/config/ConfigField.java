package com.rentavan.jira.emh.api.config;

import com.rentavan.jira.emh.api.KeyValuePair;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A named, valued configuration field of an extension (pre-processing task, transport), with the
 * attributes that say how it is edited.
 */
@XmlRootElement(name = "configField")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ConfigField {

    /** How a field is edited. */
    public enum FieldType {
        text, password, checkbox, selectSingle, readonly, script
    }

    private String name;
    private String value;
    private String description;
    private ConfigFieldAttributes attributes = new ConfigFieldAttributes();

    public ConfigField() {
    }

    /**
     * A null type or options list keeps the attribute defaults (text, no options).
     */
    public ConfigField(String name, String value, String description, FieldType type, List<KeyValuePair> options) {
        this.name = name;
        this.value = value;
        this.description = description;
        if (type != null) {
            attributes.setFieldType(type);
        }
        if (options != null) {
            attributes.setOptions(options);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ConfigFieldAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(ConfigFieldAttributes attributes) {
        this.attributes = attributes;
    }
}
