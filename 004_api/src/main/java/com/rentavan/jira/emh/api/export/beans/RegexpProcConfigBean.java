/*
 * Holds one regular-expression field processor configuration for XML export as a
 * RegexpFPConfiguration element. It covers the processor's name, its subject and quoting flags,
 * and a value expression or value script with script engine, language and type. It also carries
 * project, status and address strings, test data, election and matching flags, an issue
 * association custom field reference, a reporter user and a list of per-field mappings. There is
 * no logic here: setters store references and getters return them unchanged. JAXB builds element
 * names from the accessor pairs, so the f prefix on the fields never reaches the XML.
 */
package com.rentavan.jira.emh.api.export.beans;

import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * A regexp field processor configuration in export form
 * 
 */

@XmlRootElement(name = "RegexpFPConfiguration")
public class RegexpProcConfigBean {

	private String fName;
	private boolean fSearchInSubject;
	private boolean fUnquotedSubject;
	private boolean fUnquotedBody;
	private String fValueRegexp;
	/**
	 * Stored as one string exactly as given to setProjects, and no splitting or checking of the
	 * project list happens in this bean.
	 */
	private String fProjects;
	private boolean fAllowProjectMappings;
	private String fToAddress;
	private String fFromAddress;
	private String fResolvedStatuses;
	private String fExpectedValue;
	private String fTestCaseEmail;
	/**
	 * Null until setFieldMappings is called, and getFieldMappings returns this same list rather
	 * than a copy.
	 */
	private List<RegexpFieldProcMappingBean> fRegexpFieldProcMappings;
	private String fSelectBodyType;
	/**
	 * Bound as matchMany and keyMatchMany through isMatchMany/setMatchMany and
	 * isKeyMatchMany/setKeyMatchMany. Like every boolean here, each reads as false when its
	 * element is missing.
	 */
	private boolean fIsMatchMany;
	private boolean fIsKeyMatchMany;
	private boolean fUseElection;
	private boolean fRequireValueMatch;
	private String fValueType;
	private String fValueScript;
	private String fScriptEngine;
	private String fScriptLanguage;
	private String fScriptType;
	private String fIssueAssociationCfId;
	private JEMHUserBean fReporterUser;
	/**
	 * Bound as issueAssociationCFSelection, because the capitalised CF run in the accessor name is
	 * kept as is. It sits beside the separate issueAssociationCfId string.
	 */
	private CustomFieldSelectionBean fIssueAssociationCFSelection;
	/**
	 * Read and written as the id element, and left at 0 when that element is absent.
	 */
	private int fId;
	
	public String getName() {
		return fName;
	}

	public void setName(String name) {
		this.fName = name;
	}

	public void setSearchInSubject(boolean isInSubject) {
		this.fSearchInSubject = isInSubject;
	}

	public boolean isSearchInSubject() {
		return fSearchInSubject;
	}

	public void setUnquotedSubject(boolean isUnquotedSubject) {
		this.fUnquotedSubject = isUnquotedSubject;
	}

	public boolean isUnquotedSubject() {
		return fUnquotedSubject;
	}

	public void setUnquotedBody(boolean isUnquotedBody) {
		this.fUnquotedBody = isUnquotedBody;
	}

	public boolean isUnquotedBody() {
		return fUnquotedBody;
	}

	public boolean isKeyMatchMany() {
		return fIsKeyMatchMany;
	}

	public void setKeyMatchMany(boolean matchMany) {
		this.fIsKeyMatchMany = matchMany;
	}
	
	public boolean isMatchMany() {
		return fIsMatchMany;
	}

	public void setMatchMany(boolean matchMany) {
		this.fIsMatchMany = matchMany;
	}
	

	public void setValueType(String valueType) {
		this.fValueType = valueType;
	}

	public String getValueType() {
		return fValueType;
	}

	public void setValueRegexp(String regexp) {
		this.fValueRegexp = regexp;
	}

	public String getValueRegexp() {
		return fValueRegexp;
	}

	public void setValueScript(String script) {
		this.fValueScript = script;
	}

	public String getValueScript() {
		return fValueScript;
	}

	public void setScriptLanguage(String language) {
		this.fScriptLanguage = language;
	}

	public String getScriptLanguage() {
		return fScriptLanguage;
	}

	public void setScriptEngine(String engine) {
		this.fScriptEngine = engine;
	}

	public String getScriptEngine() {
		return fScriptEngine;
	}

	
	public void setScriptType(String scriptType) {
		this.fScriptType = scriptType;
	}

	public String getScriptType() {
		return fScriptType;
	}
	
	public void setProjects(String csvProjects) {
		this.fProjects = csvProjects;
	}

	public String getProjects() {
		return fProjects;
	}

	public void setToAddress(String toAddress) {
		this.fToAddress = toAddress;
	}

	public String getToAddress() {
		return fToAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fFromAddress = fromAddress;
	}

	public String getFromAddress() {
		return fFromAddress;
	}

	public String getResolvedStatuses() {
		return fResolvedStatuses;
	}

	public void setResolvedStatuses(String statuses) {
		this.fResolvedStatuses = statuses;
	}
	
	

	public String getExpectedValue() {
		return fExpectedValue;
	}

	public void setExpectedValue(String val) {
		this.fExpectedValue = val;
	}

	public void setTestCaseEmail(String str) {
		this.fTestCaseEmail = str;
	}

	public String getTestCaseEmail() {
		return fTestCaseEmail;
	}

	public List<RegexpFieldProcMappingBean> getFieldMappings() {
		return fRegexpFieldProcMappings;
	}

	/**
	 * Annotations on the setter apply to the whole fieldMappings property. For two mappings the
	 * output is a RegexpFieldProcFields wrapper holding two RegexpFPField elements, because each
	 * item is named by RegexpFieldProcMappingBean's root element declaration and XmlElementRef
	 * uses its own name only for JAXBElement values. A null list leaves out the wrapper, while an
	 * empty list writes it with no children.
	 */
	@XmlElementWrapper(name = "RegexpFieldProcFields")
	@XmlElementRef(name = "RegexpFieldProcField")
	public void setFieldMappings(List<RegexpFieldProcMappingBean> mappedFieldBeans) {
		this.fRegexpFieldProcMappings = mappedFieldBeans;
	}

	public void setSelectBodyType(String selectBodyType) {
		this.fSelectBodyType = selectBodyType;
	}

	public String getSelectBodyType() {
		return fSelectBodyType;
	}

	public boolean isAllowProjectMappings() {
		return fAllowProjectMappings;
	}

	public void setAllowProjectMappings(boolean allowProjectMappings) {
		this.fAllowProjectMappings = allowProjectMappings;
	}
	
	public void setUseElection(boolean val) {
		this.fUseElection=val;
	}
	
	public boolean isUseElection() {
		return this.fUseElection;
	}

	public boolean isRequireValueMatch() {
		return this.fRequireValueMatch;
	}

	public void setRequireValueMatch(boolean val) {
		this.fRequireValueMatch=val;
	}

	
	public String getIssueAssociationCfId() {
		return fIssueAssociationCfId;
	}

	public void setIssueAssociationCfId(String issueAssociationCfId) {
		this.fIssueAssociationCfId = issueAssociationCfId;
	}

	public JEMHUserBean getReporterUser() {
		return fReporterUser;
	}

	public void setReporterUser(JEMHUserBean userBean) {
		this.fReporterUser = userBean;
	}
	
	public void setIssueAssociationCFSelection(CustomFieldSelectionBean issueAssociationCFSelection) {
		this.fIssueAssociationCFSelection = issueAssociationCFSelection;
	}
	
	public CustomFieldSelectionBean getIssueAssociationCFSelection() {
		return fIssueAssociationCFSelection;
	}
	
	/**
	 * @return the id
	 */
	public int getId() {
		return fId;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.fId = id;
	}
}
