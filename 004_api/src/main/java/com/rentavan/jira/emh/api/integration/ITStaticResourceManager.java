/*
 * Declares creating a StaticResourceBean from raw bytes, with a file name, MIME type and
 * extension, for a project, designator and profile id. It also declares lookup by int id and
 * deletion of all resources.
 */
package com.rentavan.jira.emh.api.integration;

import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.api.export.beans.StaticResourceBean;

public interface ITStaticResourceManager {
    StaticResourceBean createStaticResource(Project project, int designator, int profileId, String fileName, String mimeType, String ext, byte[] data);


    StaticResourceBean getStaticResourceById(int resourceId);

    void deleteAllResources();
}
