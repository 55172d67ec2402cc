package com.rentavan.jira.emh.engine;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.Project;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class ProjectComponentsUtils {
	
	private static final Logger LOG = Logger.getLogger(ProjectComponentsUtils.class);

    private ProjectComponentsUtils() {
      // NOOP
    }

    /**
     * method matches the given component names against the project's components and sets the matched ones as csv in the result
     * @param projectObj
     * @param components
     * @param result
     */
    public static void updateProjectComponentsInResult(Project projectObj,
            String[] components, final MapResult result) {
        // components
        if (components != null && components.length > 0) {

            StringBuilder sb = new StringBuilder();

            // The CSV follows the project's component order and spelling, not the input's. For
            // example, inputs {"ui", "Core"} against project components Core, UI, DB give
            // "Core,UI".
            Iterator<ProjectComponent> iterator = projectObj
                    .getProjectComponents().iterator();
            while (iterator.hasNext()) {
                ProjectComponent projectComponent = iterator.next();
                for (int i = 0; i < components.length; i++) {
                    String cName = projectComponent.getName();
                    if (cName.equalsIgnoreCase(components[i])) {
                        LOG.info("Matched component: " + cName);
                        if(sb.length() > 0){
                            sb.append(",");
                        }
                        sb.append(cName);
                        // Stop at the first match so each project component is added once, even
                        // when the input repeats a name.
                        break;
                    }
                }
            }

            // When nothing matches, the result keeps whatever component CSV it already held.
            if (sb.length() > 0) {
                result.setComponentCsv(sb.toString());
            }
        }
    }

    /**
     * method take projectComponent string, splits it on "," and trims each elements and returns array of components
     * @param projectComponent
     * @return the trimmed components, or null if projectComponent is null
     */
    public static String [] getComponents(String projectComponent){
        String [] components = null;
        if (projectComponent != null) {
            // split drops trailing empty strings but keeps inner ones, so "a, ,b," gives {"a", "",
            // "b"} after trimming.
            components = projectComponent.split(",");
            // trim all components
            if (components != null && components.length > 0) {
                for (int i = 0; i < components.length; i++) {
                    components[i] = components[i].trim();
                }
            }
        }
        return components;
    }
}
