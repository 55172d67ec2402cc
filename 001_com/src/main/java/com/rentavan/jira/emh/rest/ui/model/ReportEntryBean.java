/*
 * Records one report entry: a message, optional exception details, and supporting strings such as
 * a supplied value, valid values, a format name and a title. The exception-taking constructor
 * breaks an Exception into its canonical class name, its localized message and a stack snippet
 * from EMHStringUtils, and stores an entry format enum as its name. Field access means JAXB binds
 * all eight private fields directly, whatever the getters and setters do.
 */
package com.rentavan.jira.emh.rest.ui.model;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHReportEntry;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "entry")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportEntryBean implements IJEMHReportEntry {
    private String message;
    private String exceptionType;
    private String exceptionMessage;
    private String exceptionStack;
    private String valueSupplied;
    private String validValues;
    private String format;
    private String title;

    public ReportEntryBean() {
        // required by JAXB
    }

    public ReportEntryBean(String message) {
        // Chains to the two-argument form with a null exception, which in turn passes a null
        // format, so only message is set.
        this(message, null);
    }

    public String getFormat() {
		return format;
	}

    public void setFormat(String format) {
        this.format = format;
	}

    public ReportEntryBean(String message, Exception e) {
        this(message, e, null);
    }

    public ReportEntryBean(String message, Exception e, IJEMHInboundReport.EntryFormat format) {
        this.message = message;

        // With a null exception, all three exception fields stay null.
        if (e != null) {
            // getCanonicalName returns null for anonymous or local exception classes.
            exceptionType = e.getClass().getCanonicalName();
            exceptionMessage = e.getLocalizedMessage();
            exceptionStack = EMHStringUtils.getExceptionSnippet(e);
        }

        // Stored as the enum constant's name, and a null format leaves this null; setFormat
        // accepts any string, so values set there need not match a constant.
        this.format = (format != null ? format.name() : null);
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exception) {
        this.exceptionMessage = exception;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String type) {
        this.exceptionType = type;
    }

    /**
	 * @return the exceptionStack
	 */
	public String getExceptionStack() {
		return exceptionStack;
	}

	/**
	 * @param stack the exceptionStack to set
	 */
	public void setExceptionStack(String stack) {
		exceptionStack = stack;
	}

	/**
     * @return the valueSupplied
     */
    public String getValueSupplied() {
        return valueSupplied;
    }
    /**
     * @param valueSupplied the valueSupplied to set
     */
    public void setValueSupplied(String valueSupplied) {
        this.valueSupplied = valueSupplied;
    }

    /**
     * @return the validValues
     */
    public String getValidValues() {
        return validValues;
    }

    /**
     * @param validValues the validValues to set
     */
    public void setValidValues(String validValues) {
        this.validValues = validValues;
    }

	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return this.title;
	}

}
