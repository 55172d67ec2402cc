/*
 * Represents a typed message tied either to one named form field or to the form as a whole,
 * written by JAXB as a FormMessage element. The two-argument constructor delegates with a null
 * path. equals, hashCode and toString all work on the same three fields.
 */
package com.rentavan.jira.emh.rest.ui.model.form;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One message of a form result. A null path makes the message global, not tied to a field. Two
 * messages are equal when type, path and text are, so a result holds each message once.
 */
@XmlRootElement(name = "FormMessage")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class FormMessage {

    private FormMessageType type;
    private String path;
    private String message;

    /**
     * The no-argument constructor lets JAXB create a message when reading input. The fields then
     * come from the setters.
     */
    public FormMessage() {
    }

    public FormMessage(FormMessageType type, String message) {
        this(type, null, message);
    }

    public FormMessage(FormMessageType type, String path, String message) {
        this.type = type;
        this.path = path;
        this.message = message;
    }

    public FormMessageType getType() {
        return type;
    }

    public void setType(FormMessageType type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null.
        if (!(obj instanceof FormMessage)) {
            return false;
        }
        FormMessage other = (FormMessage) obj;
        // type is compared with ==, so two messages match only when they hold the same
        // FormMessageType instance. path and message use Objects.equals, so two nulls count as
        // equal.
        return type == other.type && Objects.equals(path, other.path) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal messages fall into the same
        // bucket of a HashSet.
        return Objects.hash(type, path, message);
    }

    @Override
    public String toString() {
        // Example: a message with path "name" and text "Required" prints as the type followed by "
        // [name]: Required". With a null path the bracket part is left out.
        return type + (path != null ? " [" + path + "]" : "") + ": " + message;
    }
}
