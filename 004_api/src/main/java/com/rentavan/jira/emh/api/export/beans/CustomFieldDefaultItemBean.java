/*
 * Describes one field default for XML export as a CustomFieldDefault element: name, the system
 * field id and type written as XML attributes, the value, an apply rule, a value type, script
 * engine and language, an id and a validity flag. Each accessor only stores or returns its field.
 */
package com.rentavan.jira.emh.api.export.beans;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CustomFieldDefault")
public class CustomFieldDefaultItemBean {

    private String name;
    private String systemFieldId;
    private String systemFieldType;
    private String value;
    private String fApplyRule;
    private String fCustomFieldValueType;
    private int fId;
    /**
     * Starts true, so an entry reads as valid until setValidField(false) is called; every other
     * field starts null or 0.
     */
    private boolean fValidField = true;
    /**
     * The two script fields are independent strings, so setting one neither sets nor checks the
     * other.
     */
    private String fScriptEngine;
    private String fScriptLanguage;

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

    public void setName(String name) {
        this.name = name;

    }

    public String getName() {
        return name;
    }

    public void setValue(String value) {
        this.value = value;

    }

    public String getValue() {
        return value;
    }

    public void setApplyRule(String rule) {
        fApplyRule = rule;

    }

    public String getApplyRule() {
        return fApplyRule;
    }

    public String getCustomFieldValueType() {
        return fCustomFieldValueType;
    }

    public void setCustomFieldValueType(String type) {
        this.fCustomFieldValueType = type;
    }

    public void setId(int id) {
        this.fId = id;
    }

    public int getId() {
        return fId;
    }

    public void setValidField(boolean isValid) {
        this.fValidField = isValid;
    }

    public boolean isValidField() {
        return fValidField;
    }

    public String getScriptEngine() {
        return fScriptEngine;
    }

    public void setScriptEngine(String scriptEngine) {
        fScriptEngine = scriptEngine;
    }

    public String getScriptLanguage() {
        return fScriptLanguage;
    }

    public void setScriptLanguage(String scriptLanguage) {
        fScriptLanguage = scriptLanguage;
    }

}
