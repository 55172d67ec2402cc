package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Copies values from a template issue into a field map. Keys already in the map win, except
 * "comment", which is merged with the template description.
 */
public class TemplatedIssueFactory {
	private static final String COMMENT_DELIMITER = "%comment%";
	private static final String TEMPLATE_COMMENT_SEPARATOR = "\n\n-----\n\n";

	/**
	 * This method facilitates the generation of a "template" for a JIRA issue
	 * based on the values of an existing issue.
	 * 
	 * @param i
	 *            The issue to be used as the "template" object.
	 * @param ret
	 *            The set of fields that will be mapped over to the template.
	 *            Fields already present in the map are kept in preference to
	 *            the template issue values.
	 * 
	 * @return The newly merged map.
	 */
	public Map<String, Object> convertIssueToMap(final Issue i, final Map<String, Object> ret) {
		// A null issue leaves ret untouched. Otherwise ret is changed in place and returned.
		if (i != null) {
			addEnvironment(i,ret);
			addSummary(i, ret);
			addIssueType(i, ret);
			addLabels(i, ret);
			addPriority(i, ret);
			addComment(i, ret);
			addCustomFields(i,ret);
			addWatchers(i,ret);
		}
		return ret;

	}

	private void addWatchers(Issue i, Map<String, Object> ret) {
		// Do watchers
		final List<String> currentWatchers = ComponentAccessor.getWatcherManager().getCurrentWatcherUsernames(i);
		// Added only when the issue has at least one watcher.
		if(currentWatchers != null && !currentWatchers.isEmpty() && !ret.containsKey("watchers")){
			ret.put("watchers", EMHStringUtils.toCSV(currentWatchers));
		}
	}

	private void addEnvironment(Issue i, Map<String, Object> ret) {
		// Do environment
		if(i.getEnvironment() != null && !ret.containsKey("environment")){
			ret.put("environment", i.getEnvironment());
		}				
	}

	private void addIssueType(Issue i, Map<String, Object> ret) {
		// Add Issue Type to ret
		if(!ret.containsKey("issueType")){
			ret.put("issueType", i.getIssueType().getName());
		}
		
	}

	private void addLabels(Issue i, Map<String, Object> ret) {
		// Add Labels to ret
		if(!ret.containsKey("labels")){
			// Put even when the issue has no labels, unlike watchers.
			String labels = EMHStringUtils.toCSV(i.getLabels());
			ret.put("labels", labels);
		}
		
	}

	private void addPriority(Issue i, Map<String, Object> ret) {
		// Add Priority to ret
		if(!ret.containsKey("priority") && i.getPriority() != null){
			ret.put("priority", i.getPriority().getName());
		}	
	}

	private void addComment(final Issue i, final Map<String, Object> ret) {
		// Add comment to ret
		final String templateDescription = i.getDescription();
		final String incomingDescription = (String) ret.get("comment");
		
		final StringBuilder b = new StringBuilder();
		
		// A blank template description leaves the incoming comment untouched. Otherwise "Hi
		// %comment% bye" with comment "X" becomes "Hi X bye". Without the delimiter, the result is
		// the description, then a "-----" separator line, then the comment.
		if(templateDescription != null && templateDescription.trim().length() > 0){
			if(templateDescription.contains(COMMENT_DELIMITER) && incomingDescription != null){
				b.append(templateDescription.replaceFirst(COMMENT_DELIMITER, Matcher.quoteReplacement(incomingDescription)));
			}else{
				b.append(templateDescription);
				if(incomingDescription != null && incomingDescription.trim().length() > 0 ){
					b.append(TEMPLATE_COMMENT_SEPARATOR);
					b.append(incomingDescription);
				}
			}
			
			ret.put("comment", b.toString());
		}		
	}

	private void addSummary(final Issue i, final Map<String, Object> ret) {
		if (!ret.containsKey("summary")
				&& i.getSummary() != null
				&& i.getSummary().length() > 0) {
			ret.put("summary", i.getSummary());
		}
	}
	
	private void addCustomFields(final Issue i, final Map<String, Object> ret){
		// This is a live view of ret's keys. If two custom fields share a name, the first one with
		// a value wins.
		final Set<String> ks = ret.keySet();
		
		final CustomFieldManager cfManager = ComponentAccessor.getCustomFieldManager();
		final List<CustomField> customFields = cfManager.getCustomFieldObjects(i);
		
		for (Iterator<CustomField> iterator = customFields.iterator(); iterator.hasNext();) {
			CustomField aCustomField = iterator.next();			
			final String aValue = aCustomField.getValueFromIssue(i);
			if(aValue != null && aValue.length() > 0 ){
				
				// don't overwrite any existing template custom fields
				if(!ks.contains(aCustomField.getName())){
					// Keyed by the custom field's display name, not its id.
					ret.put(aCustomField.getName(), aValue);
				}
				
			}
		}
	}

}
