/*
 * Holds the display attributes of one configuration field as a JAXB-bindable bean: field type,
 * option list, maximum length, select height, weight and a long-field flag. With PUBLIC_MEMBER
 * access, the XML property names come from the getter/setter pairs (fieldLengthMax, selectSize,
 * longField), not from the private field names.
 */
package com.rentavan.jira.emh.api.config;

import com.rentavan.jira.emh.api.KeyValuePair;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** Definitions used when defining custom field based structures */
@XmlRootElement(name = "configFieldAttributes")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class ConfigFieldAttributes {

    /**
     * Stays null until setOptions is called, and the caller's list object is stored as is, so
     * later changes to that list show through here.
     */
    private List<KeyValuePair> options = null;
    /**
     * Defaults are type text, length 255, select height 3 and weight 0, and fLongField starts
     * false; each applies until its setter runs.
     */
    private ConfigField.FieldType fieldType = ConfigField.FieldType.text;
    private int maxLen = 255;
    private int selSize = 3;
    private int weight = 0;
    private boolean fLongField;

    public ConfigField.FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(ConfigField.FieldType type) {
        fieldType = type;
    }

    @SuppressWarnings("unused")
    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setOptions(List<KeyValuePair> options) {
        this.options = options;
    }

    @SuppressWarnings("unused")
    public List<KeyValuePair> getOptions() {
        return options;
    }

    public int getFieldLengthMax() {
        return maxLen;
    }

    public void setFieldLengthMax(int max) {
        maxLen = max;
    }

    public boolean isLongField() {
        return fLongField;
    }

    public void setLongField(boolean val) {
        fLongField = val;
    }

    /**
     * @param selSize
     *            used by the XML view tool to define the height of a select
     *            element.
     */
    public void setSelectSize(int selSize) {
        this.selSize = selSize;
    }

    public int getSelectSize() {
        return selSize;
    }

}
