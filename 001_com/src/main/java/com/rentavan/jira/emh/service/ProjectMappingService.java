/*
 * Declares project-mapping creation, lookups of issue types and priorities within a target
 * project, and service-project request-type queries. Creation works in two steps. validateCreate
 * collects FormMessage errors and the validated creation bean in one holder, and
 * createProjectMapping takes that holder and returns a second holder with its own errors and the
 * created ProjectMappingItemBean. Each holder is valid exactly when its error list is empty.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingListBean;
import com.rentavan.jira.emh.rest.ui.model.ProjectMappingCreationBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;

import java.util.ArrayList;
import java.util.List;

public interface ProjectMappingService {
    ProjectMappingCreationValidationResult validateCreate(
            ProjectMappingCreationBean projectMappingCreationBean);

    ProjectMappingCreationResult createProjectMapping(
            ProjectMappingCreationValidationResult creationValidationResult);

    IssueType findIssueType(Project targetProject, String issueTypeName);
    Priority findPriority(Project targetProject, String priorityName);

    boolean isJsdProject(String projectKey);
    List<String> getRequestTypesForIssueType(String projectKey, String issueName);
    List<ProjectMappingListBean> convertPmItemToListBeans(int profileId,
            List<ProjectMappingItemBean> projectMapping);

    public static class ProjectMappingCreationValidationResult {
        public void addError(FormMessage errorToAdd) {
            errorMessages.add(errorToAdd);
        }

        /**
         * Returns the live list, so additions made through it change what isValid reports.
         */
        public List<FormMessage> getErrors() {
            return errorMessages;
        }

        public boolean isValid() {
            return errorMessages.isEmpty();
        }

        public ProjectMappingCreationBean getValidatedCreationBean() {
            return validatedCreationBean;
        }

        /**
         * Package-private, so only code in this package can attach the validated bean; callers
         * elsewhere can read it but not set it.
         */
        void setValidatedCreationBean(ProjectMappingCreationBean validatedCreationBean) {
            this.validatedCreationBean = validatedCreationBean;
        }

        private List<FormMessage> errorMessages = new ArrayList<>();

        /**
         * Stays null until set, whatever the error list holds.
         */
        private ProjectMappingCreationBean validatedCreationBean;
    }

    public static class ProjectMappingCreationResult {
        private List<FormMessage> errorMessages = new ArrayList<>();

        private ProjectMappingItemBean createdProjectMappingBean;

        public void addError(FormMessage errorToAdd) {
            errorMessages.add(errorToAdd);
        }

        /**
         * The same live list addError appends to, so callers see every error added later.
         */
        public List<FormMessage> getErrors() {
            return errorMessages;
        }

        public boolean isValid() {
            return errorMessages.isEmpty();
        }

        /**
         * Null until setCreatedProjectMappingBean is called, even when isValid is true.
         */
        public ProjectMappingItemBean getCreatedProjectMappingBean() {
            return createdProjectMappingBean;
        }

        public void setCreatedProjectMappingBean(ProjectMappingItemBean projectMappingBean) {
            this.createdProjectMappingBean = projectMappingBean;
        }
    }
}
