/*
 * Carries one entity of any type alongside the inherited form messages, so a REST response can
 * return data and validation feedback together.
 */
package com.rentavan.jira.emh.rest.ui.model.form;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormResponse<T> extends FormResult implements IFormResult {

    @JsonProperty
    private T entity = null;

    public FormResponse(T dataObject) {
        entity = dataObject;
    }

    public FormResponse() {
    }

    /**
     * Entity and messages merge differently: a null entity in the other response keeps the current
     * one, while its messages are appended with duplicates skipped.
     */
    public void addAll(FormResponse<? extends T> anotherResult) {
        if (null != anotherResult) {
            if (null != anotherResult.getEntity()) {
                setEntity(anotherResult.getEntity());
            }
            addMessages(anotherResult);
        }
    }

    public T getEntity() {
        return entity;
    }

    public void setEntity(T entity) {
        this.entity = entity;
    }
}
