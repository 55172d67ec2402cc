/*
 * Collects form messages and answers questions about them for JSON and XML output. Each message
 * has a type, an optional field path and text. Messages arrive through the typed helpers (error,
 * warning, info, success) or are copied from other results, where prefixes may be added. Every
 * route skips null and any message equal to one already held. Status flags, the highest type, the
 * HTTP status and both reports are computed on demand from the one message list, so nothing is
 * cached and changes show at once.
 */
package com.rentavan.jira.emh.rest.ui.model.form;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement(name = "FormResult")
@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class FormResult implements IFormResult {

    /**
     * Insertion order is kept and is the order the reports list messages in; a null path marks a
     * message as global rather than tied to a field.
     */
    private List<FormMessage> messages = new ArrayList<>();

    @JsonProperty
    @Override
    public boolean isSuccess() {
        // Only ERROR counts against success, so an empty result, or one holding just warnings, is
        // a success.
        return !isError();
    }

    @JsonProperty
    @Override
    public boolean isError() {
        return messages.stream().anyMatch(message -> message.getType() == FormMessageType.ERROR);
    }

    @JsonProperty
    @Override
    public boolean isWarning() {
        return messages.stream().anyMatch(message -> message.getType() == FormMessageType.WARNING);
    }

    @JsonProperty
    @Override
    public boolean isInfo() {
        return messages.stream().anyMatch(message -> message.getType() == FormMessageType.INFO);
    }

    @JsonProperty
    @Override
    public boolean isGlobalError() {
        // Global means no path, so error(message) gives a global error while error(path, message)
        // with a non-null path does not.
        return messages.stream()
                .anyMatch(message -> message.getType() == FormMessageType.ERROR && message.getPath() == null);
    }

    @JsonProperty
    @Override
    public boolean isGlobalWarning() {
        return messages.stream()
                .anyMatch(message -> message.getType() == FormMessageType.WARNING && message.getPath() == null);
    }

    @JsonProperty
    @Override
    public boolean isGlobal() {
        return messages.stream().anyMatch(message -> message.getPath() == null);
    }

    @JsonProperty
    public FormMessageType getHigherType() {
        FormMessageType higher = null;
        for (FormMessage message : messages) {
            if (higher != null && message.getType().ordinal() <= higher.ordinal()) {
                continue; // found higher already.
            }
            higher = message.getType();
        }
        return higher;
    }

    /**
     * Copies go through addMessage(FormMessage), so duplicates are skipped, but blank texts are
     * not filtered as they are in the typed helpers.
     */
    public void addMessages(IFormResult anotherResult) {
        if (null != anotherResult) {
            for (FormMessage formMessage : anotherResult.getMessages()) {
                addMessage(formMessage);
            }
        }
    }

    public void addMessages(Collection<FormMessage> anotherResult) {
        if (null != anotherResult) {
            for (FormMessage formMessage : anotherResult) {
                addMessage(formMessage);
            }
        }
    }

    public void addMessages(FormMessageType formMessageType, Collection<String> messages) {
        if (null != messages) {
            for (String message : messages) {
                addMessage(formMessageType, message);
            }
        }
    }

    /**
     * Each message is put at index 0 in turn, so the copied block ends up reversed: adding A, B in
     * front of C gives B, A, C.
     */
    public void addMessagesToFront(FormResult anotherResult) {
        if (null != anotherResult) {
            for (FormMessage formMessage : anotherResult.getMessages()) {
                this.addMessageToFront(formMessage);
            }
        }
    }

    /**
     * Type and path are kept as they are; only the text gets the prefix, and a null prefix counts
     * as empty.
     */
    public void addMessages(FormResult anotherResult, String messagePrefix) {
        if (null != anotherResult) {
            for (FormMessage anotherMessage : anotherResult.getMessages()) {
                addMessage(new FormMessage(anotherMessage.getType(), anotherMessage.getPath(),
                        StringUtils.defaultString(messagePrefix) + anotherMessage.getMessage()));
            }
        }
    }

    public void addMessages(FormResult anotherResult, String pathPrefix, String messagePrefix) {
        if (null != anotherResult) {
            for (FormMessage anotherMessage : anotherResult.getMessages()) {
                // Blank parts are dropped. For example, " user " and "name" give "user.name". If
                // both are blank, the path is null, so the copy still counts as global.
                String path = StringUtils.trimToNull(Joiner.on(".").skipNulls().join(StringUtils.trimToNull(pathPrefix),
                        StringUtils.trimToNull(anotherMessage.getPath())));

                // A null message text becomes empty here, so the copy's text is just the prefix.
                addMessage(new FormMessage(anotherMessage.getType(), path,
                        StringUtils.defaultString(messagePrefix) + StringUtils.defaultString(anotherMessage.getMessage())));
            }
        }
    }

    /**
     * Each typed helper returns this for chaining; blank or null text is dropped and the result
     * stays unchanged.
     */
    @Override
    public FormResult error(String message) {
        return addMessage(FormMessageType.ERROR, message);
    }

    @Override
    public FormResult warning(String message) {
        return addMessage(FormMessageType.WARNING, message);
    }

    @Override
    public FormResult success(String message) {
        return addMessage(FormMessageType.SUCCESS, message);
    }

    @Override
    public FormResult info(String message) {
        return addMessage(FormMessageType.INFO, message);
    }

    @Override
    public FormResult error(String path, String message) {
        return addMessage(FormMessageType.ERROR, path, message);
    }

    @Override
    public FormResult warning(String path, String message) {
        return addMessage(FormMessageType.WARNING, path, message);
    }

    @Override
    public FormResult success(String path, String message) {
        return addMessage(FormMessageType.SUCCESS, path, message);
    }

    @Override
    public FormResult info(String path, String message) {
        return addMessage(FormMessageType.INFO, path, message);
    }

    /**
     * Blank text is the only thing rejected here; a null path is allowed and makes the message
     * global.
     */
    private FormResult addMessage(FormMessageType formMessageType, String path, String message) {
        if (!StringUtils.isBlank(message)) {
            addMessage(new FormMessage(formMessageType, path, message));
        }
        return this;
    }

    private FormResult addMessage(FormMessageType formMessageType, String message) {
        return addMessage(formMessageType, null, message);
    }

    /**
     * Warnings, infos and successes never throw; only an ERROR message does.
     */
    public void raiseOnError() {
        if (this.isError()) {
            // throw the exception.
            throw this.toException();
        }
    }

    public FormResultException toException() {
        return new FormResultException(this);
    }

    public static String getReportAsHtml(String header, FormResult result) {
        // A blank header becomes empty. Header and message texts are HTML-escaped, while the type
        // is written by its enum name. With no messages, only the escaped header is returned,
        // without list tags.
        StringBuilder html = new StringBuilder(StringEscapeUtils.escapeHtml4(StringUtils.defaultIfBlank(header, "")));

        if (result != null && null != result.getMessages() && !result.getMessages().isEmpty()) {
            html.append("<ul>");
            for (FormMessage formMessage : result.getMessages()) {
                html.append("<li>" + formMessage.getType() + ": " + StringEscapeUtils.escapeHtml4(formMessage.getMessage()) + "</li>");
            }
            html.append("</ul>");
        }

        return html.toString();
    }

    public static String getReportAsWiki(String header, FormResult result) {
        // Unlike the HTML report, nothing here is escaped. Messages follow the header after a
        // blank line, each as a bullet line led by its type icon.
        StringBuilder wiki = new StringBuilder(StringUtils.defaultIfBlank(header, ""));
        if (result != null && null != result.getMessages() && !result.getMessages().isEmpty()) {
            wiki.append("\n\n");
            for (FormMessage formMessage : result.getMessages()) {
                wiki.append("* " + getWikiIcon(formMessage.getType()) + formMessage.getMessage() + "\n");
            }
        }
        return wiki.toString();
    }

    private static String getWikiIcon(FormMessageType type) {
        // A null type gets no icon, so the line starts straight with the text.
        if (type == null) {
            return "";
        }

        switch (type) {
        case ERROR:
            return "(x) ";
        case WARNING:
            return "(!) ";
        case INFO:
            return "(i) ";
        case SUCCESS:
            return "(v) ";
        default:
            return "";
        }
    }

    @Override
    public String toString() {
        // Built by reflection over the fields, so it includes the message list;
        // FormResultException uses this string as its message.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    // ACCESSORS

    @Override
    @JsonProperty
    public List<FormMessage> getMessages() {
        // Returns the live list, not a copy, so changing it changes this result and every flag
        // computed from it.
        return messages;
    }

    @Override
    public List<FormMessage> getMessages(FormMessageType formMessageType) {
        // Unlike getMessages(), this is a snapshot: an immutable copy that later additions do not
        // affect.
        return ImmutableList.copyOf(Iterables.filter(messages, message -> message.getType() == formMessageType));
    }

    public void setMessages(List<FormMessage> messages) {
        // Replaces the list wholesale with the given one, used as is, with no duplicate check of
        // its contents.
        this.messages = messages;
    }

    /**
     * Keeps, in list order, the texts of messages whose type ordinal is at least the given one.
     * WARNING gives the texts of WARNING and ERROR messages, and null gives every text.
     */
    public List<String> filterMessagesOfOrHigher(FormMessageType formMessageType) {
        List<String> texts = new ArrayList<>();
        for (FormMessage message : messages) {
            if (formMessageType == null || message.getType().ordinal() >= formMessageType.ordinal()) {
                texts.add(message.getMessage());
            }
        }
        return texts;
    }

    public FormResult addMessage(FormMessage message) {
        // contains relies on FormMessage.equals, so what counts as a duplicate depends on that
        // method.
        if (message != null && !messages.contains(message)) {
            messages.add(message);
        }
        return this;
    }

    private FormResult addMessageToFront(FormMessage message) {
        if (message != null && !messages.contains(message)) {
            messages.add(0, message);
        }
        return this;
    }

    @Override
    public int resolveStatus() {
        // Gives 400 (Bad Request) when any error exists, otherwise 200, even if warnings are
        // present.
        return isError() ? 400 : 200;
    }

    // Return field to be serialized as it is (common) json method.

    @JsonProperty
    public boolean isFormResult() {
        // Always true, letting clients tell a serialized form result apart from other JSON.
        return true;
    }
}
