/*
 * Declares management of TemplateSetBeans, CSS ThemeBeans and per-project template sort orders:
 * install from InputStreams, update, bulk delete, cache clearing, and rendering a set against an
 * Issue. It also declares String checks for applied CSS and disabled links, and a read of blocked
 * content as a String array.
 */
package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetSortOrderBean;
import com.rentavan.jira.emh.api.export.beans.ThemeBean;

import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;

public interface ITTemplateSetManager {

    List<TemplateSetBean> getIssueEventTemplateSets();

    TemplateSetBean installTemplateSet(InputStream templateSetInputStream) throws RemoteException;
    /**
     * Overload that also takes an int issue event type. Both install overloads declare
     * RemoteException.
     */
    TemplateSetBean installTemplateSet(InputStream templateSetInputStream, int issueEventType) throws RemoteException;

    void deleteAllTemplateSets();

    void clearTemplateCache();

    void updateTemplate(TemplateSetBean templateBean);

    /**
     * Takes the order as an int array and ties it to a project by String key.
     * getTemplateSetSortOrderConfigForProject reads a config back by project key plus a separate
     * sort-order key.
     */
    void createTemplateSortOrderConfig(String name, int[] order, String projectKey);

    TemplateSetSortOrderBean getTemplateSetSortOrderConfigForProject(String projectKey, final String sortOrderKey);

    List<TemplateSetBean> getAdHocTemplateSetsForProject(Project project, boolean mustBeActive);

    ThemeBean createCssTheme(String theme, String body);

    ThemeBean installCssTheme(InputStream css) throws RemoteException;

    void deleteAllCss();

    boolean isCssApplied(String themeKey, String result);

    String[] getBlockedContent();

    boolean hasDisabledLinks(String emailBody);

    /**
     * Takes one TemplateSetBean, an Issue and a String context, and returns the result as a
     * String.
     */
    String render(TemplateSetBean templateSetBeans, Issue issue, String context);
}
