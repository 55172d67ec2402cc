/*
 * Maps one regular-expression processing configuration owned by a JEMH configuration. It stores
 * which to and from addresses and reporter it covers, where to search, and how to extract the
 * value (a regexp, or a script with engine and language). It also keeps the expected value,
 * project and resolved-status settings, election and match-many flags, and an unbounded test
 * email. Its field mappings are JEMHRegexpFieldMappingEntity rows whose regexpConfig points back
 * here, read through getFieldMappings().
 */
package com.rentavan.jira.emh.ui.ao;

import net.java.ao.OneToMany;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("regexpproccnf")
public interface JEMHRegexpConfigurationEntity extends JEMHEntity {

    /**
     * ValueType and BodyContentType type the valueType and selectBodyType columns; Active Objects
     * converts them to and from stored values, so renaming or reordering constants can affect
     * existing rows, depending on how the library stores enums.
     */
    public static enum ValueType {
        regexp, script
    }

    /**
     * ScriptType is not the type of the scriptType column, which is a plain String.
     */
    public static enum ScriptType {
        velocity
    }

    public static enum BodyContentType {
        TEXT_PLAIN, TEXT_HTML
    }

    // Configuration name.
    public void setName(String name);

    public String getName();

    // JEMH Configuration in which this configuration belongs to.
    public void setConfiguration(JEMHConfigEntity config);

    public JEMHConfigEntity getConfiguration();

    public void setToAddress(String toAddress);

    public String getToAddress();

    public void setFromAddress(String fromAddress);

    public String getFromAddress();

    public void setReporter(String reporter);

    public String getReporter();

    /**
     * Deprecation only warns callers; the pair still maps a column, so stored values stay
     * readable, and issueAssociationCfId is a separate column.
     */
    @Deprecated
    public void setCustomFieldName(String customFieldName);

    @Deprecated
    public String getCustomFieldName();

    public void setIssueAssociationCfId(String value);
    public String getIssueAssociationCfId();

    // Whether the search is in the email subject or the body.
    public void setSearchInSubject(boolean searchInSubject);

    public boolean isSearchInSubject();

    /**
     * These unquoted flags are separate from the quotedSubject and quotedBody columns on
     * JEMHRegexpFieldMappingEntity, so the two levels hold independent settings.
     */
    public void setUnquotedSubject(boolean unquotedSubject);

    public boolean isUnquotedSubject();

    public void setUnquotedBody(boolean unquotedBody);

    public boolean isUnquotedBody();

    public boolean isRequireValueMatch();

    public void setRequireValueMatch(boolean requireValue);

    public void setValueType(ValueType valueType);

    public ValueType getValueType();

    public void setEngine(String engine);

    public String getEngine();

    public void setLanguage(String language);

    public String getLanguage();

    /**
     * valueRegexp has no length annotation and so uses the library's default bounded length,
     * unlike valueScript below.
     */
    public void setValueRegexp(String valueRegexp);

    public String getValueRegexp();

    public void setScriptType(String scriptType);

    public String getScriptType();

    @StringLength(StringLength.UNLIMITED)
    public void setValueScript(String valueScript);

    public String getValueScript();

    public boolean isKeyMatchMany();

    public void setKeyMatchMany(boolean keyMatchMany);

    @StringLength(StringLength.UNLIMITED)
    public void setExpectedValue(String expectedValue);

    public String getExpectedValue();

    // List of projects.
    public void setProjects(String projects);

    public String getProjects();

    // Allow the use of project mappings
    public void setAllowProjectMappings(boolean allowProjectMappings);

    public boolean isAllowProjectMappings();

    // Should election be used to select best values.
    public void setUseElection(boolean useElection);

    public boolean isUseElection();

    // Resolved workflow statuses.
    public void setResolvedStatuses(String statuses);

    public String getResolvedStatuses();

    // Test case email.
    @StringLength(StringLength.UNLIMITED)
    public void setTestCaseEmail(String testCaseEmail);

    public String getTestCaseEmail();

    /**
     * Filled from JEMHRegexpFieldMappingEntity rows whose regexpConfig reference holds this row's
     * ID; a mapping is linked by calling setRegexpConfig on it.
     */
    @OneToMany
    public JEMHRegexpFieldMappingEntity[] getFieldMappings();

    public void setSelectBodyType(BodyContentType t);

    public BodyContentType getSelectBodyType();

    public boolean isMatchMany();

    public void setMatchMany(boolean matchMany);

    public boolean isUseSubjectIssueKey();

    public void setUseSubjectIssueKey(boolean useSubjectIssueKey);

}
