/*
 * Contract for a form outcome: status flags, fluent methods that add a typed message with or
 * without a field path, message lookup, and the HTTP status it maps to. FormResult implements it
 * and narrows the fluent return type to itself.
 */
package com.rentavan.jira.emh.rest.ui.model.form;

import java.util.List;

public interface IFormResult {

    boolean isSuccess();

    boolean isError();

    boolean isWarning();

    boolean isInfo();

    boolean isGlobalError();

    boolean isGlobalWarning();

    boolean isGlobal();

    IFormResult error(String message);

    IFormResult error(String path, String message);

    IFormResult warning(String message);

    IFormResult warning(String path, String message);

    IFormResult info(String message);

    IFormResult info(String path, String message);

    IFormResult success(String message);

    IFormResult success(String path, String message);

    List<FormMessage> getMessages();

    List<FormMessage> getMessages(FormMessageType formMessageType);
    
    public int resolveStatus();
}
