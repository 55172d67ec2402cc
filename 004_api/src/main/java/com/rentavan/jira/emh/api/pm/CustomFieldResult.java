package com.rentavan.jira.emh.api.pm;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A model object containing the return information from the execution of a script,
 * with a <code>value</code> String to output as a CustomField value.
 *
 */
@XmlRootElement(name="CustomFieldResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class CustomFieldResult extends ScriptResult
{
    /**
     * Hides ScriptResult.RESULT_KEY with the same value "result". Changing one alone makes the
     * keys differ.
     */
    public static final String RESULT_KEY = "result";

    private String fValue;

    /**
     * Leaves the value and all inherited fields at null or 0. JAXB needs a no-arg constructor to
     * build instances.
     */
    public CustomFieldResult()
    {
    }

    /**
     *
     * @param value - the value to output as a CustomField value
     * @param consoleLog - console log for messages logged as a result of script processing
     * @param exceptionMsg - exception message for script exceptions
     */
    public CustomFieldResult(final String value, final String consoleLog, final String exceptionMsg)
    {
        // The timing fields are not set here and stay 0.
        super(consoleLog, exceptionMsg);
        this.fValue = value;
    }

    /**
     *
     * @return the value to output as a CustomField value
     */
    public String getValue()
    {
        return fValue;
    }

    /**
     * Set the value to output as a CustomField value
     * @param value - string to set as the CustomField value
     */
    public void setValue( String value )
    {
        fValue = value;
    }
}
