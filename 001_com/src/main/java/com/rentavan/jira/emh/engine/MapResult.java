/*
 * Mutable result of matching a message against a project mapping rule, with no logic of its own.
 * Each field is read and written through a getter and setter pair and starts as null, zero or
 * false until set. The fields hold the mapped project and a component CSV, the mapping bean that
 * matched (domain, group, keyword, script or project config), the rule's priority, type and value,
 * three script timing figures, a result map with any additional result sets, and a match flag.
 * Getters return the stored references directly, so changing a returned map or collection changes
 * the one held here.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.api.export.beans.ProjectDomainMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectGroupMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectKeywordMappingBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.api.export.beans.ProjectScriptMappingBean;

import java.util.Collection;
import java.util.Map;

public class MapResult {
    private Project                        project;
    private String                         componentCsv;
    private ProjectDomainMappingBean       domainMapping;
    private ProjectGroupMappingBean        groupMapping;
    private ProjectKeywordMappingBean      keywordMapping;
    private ProjectMappingItemBean         projectMappingConfig;
    private ProjectScriptMappingBean       scriptMapping;
    /**
     * Starts at 0 until setRulePriority is called; nothing in this class compares or orders by it.
     */
    private int                            rulePriority;
    private String                         mappingRuleType;
    private String                         mappingRuleValue;
    /**
     * Starts at 0L, so a result for which no compile time was recorded reports zero.
     */
    private long                           scriptCompileTime  = 0L;
    /**
     * Unlike the fields around it this one has package access, so classes in this package can
     * write it without the setter; it also starts at 0L.
     */
    long                                   scriptEngineInitTime = 0L;
    long                                   scriptEngineEvalTime = 0L;
    /**
     * Stays null until setResultMap is called; the getter hands back that same instance.
     */
    private Map<String, Object>            resultMap;
    /**
     * Read and written through getAdditionalResultSets and setAdditionalResultSets, whose names
     * differ from the field's; null until set.
     */
    private Collection<Map<String, Object>> additionalSets;
    /**
     * False until setMatch(true); the class never derives it from the other fields, so whoever
     * fills the result must set it.
     */
    private boolean                         match;

    public Project getProject() {
        return project;
    }
    public void setProject(Project project) {
        this.project = project;
    }
    public String getComponentCsv() {
        return componentCsv;
    }
    public void setComponentCsv(String componentCsv) {
        this.componentCsv = componentCsv;
    }
    public ProjectDomainMappingBean getDomainMapping() {
        return domainMapping;
    }
    public void setDomainMapping(ProjectDomainMappingBean domainMapping) {
        this.domainMapping = domainMapping;
    }
    public ProjectGroupMappingBean getGroupMapping() {
        return groupMapping;
    }
    public void setGroupMapping(ProjectGroupMappingBean groupMapping) {
        this.groupMapping = groupMapping;
    }
    public ProjectKeywordMappingBean getKeywordMapping() {
        return keywordMapping;
    }
    public void setKeywordMapping(ProjectKeywordMappingBean keywordMapping) {
        this.keywordMapping = keywordMapping;
    }
    public ProjectMappingItemBean getProjectMappingConfig() {
        return projectMappingConfig;
    }
    public void setProjectMappingConfig(ProjectMappingItemBean projectMappingConfig) {
        this.projectMappingConfig = projectMappingConfig;
    }
    public ProjectScriptMappingBean getScriptMapping() {
        return scriptMapping;
    }
    public void setScriptMapping(ProjectScriptMappingBean scriptMapping) {
        this.scriptMapping = scriptMapping;
    }
    public int getRulePriority() {
        return rulePriority;
    }
    public void setRulePriority(int rulePriority) {
        this.rulePriority = rulePriority;
    }
    public String getMappingRuleType() {
        return mappingRuleType;
    }
    public void setMappingRuleType(String mappingRuleType) {
        this.mappingRuleType = mappingRuleType;
    }
    public String getMappingRuleValue() {
        return mappingRuleValue;
    }
    public void setMappingRuleValue(String mappingRuleValue) {
        this.mappingRuleValue = mappingRuleValue;
    }
    public Map<String, Object> getResultMap() {
        return resultMap;
    }
    public void setResultMap(Map<String, Object> resultMap) {
        this.resultMap = resultMap;
    }

    public void setAdditionalResultSets(Collection<Map<String, Object>> additional) {
        this.additionalSets = additional;
    }

    public Collection<Map<String, Object>> getAdditionalResultSets() {
        return this.additionalSets;
    }

    public long getScriptEngineInitTime() {
        return scriptEngineInitTime;
    }

    public void setScriptEngineInitTime(long scriptEngineInitTime) {
        this.scriptEngineInitTime = scriptEngineInitTime;
    }

    public long getScriptEngineEvalTime() {
        return scriptEngineEvalTime;
    }

    public void setScriptCompileTime(long ct) {
        this.scriptCompileTime = ct;
    }

    public long getScriptCompileTime() {
        return this.scriptCompileTime;
    }

    public void setScriptEngineEvalTime(long scriptEngineEvalTime) {
        this.scriptEngineEvalTime = scriptEngineEvalTime;
    }

    /**
     * @param match the match to set
     */
    public void setMatch(boolean match) {
        this.match = match;
    }

    /**
     * @return the match
     */
    public boolean isMatch() {
        return match;
    }

}
