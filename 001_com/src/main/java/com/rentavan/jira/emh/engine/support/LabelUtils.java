/*
 * Adds labels parsed from a delimited string to an issue through the Jira label service and
 * returns the combined label set. The labels go either on the issue's own labels or on a given
 * label custom field. Each value from EMHStringUtils.extractMultipleValuesFrom is split again on
 * single spaces. Every piece not already among the existing label names is validated and then
 * added as the given reporter. Validation errors are written to the inbound report instead of
 * being applied.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.service.IEmailEventTypeSink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class LabelUtils
{
	private static final Logger LOG = Logger.getLogger(LabelUtils.class);
	
	@SuppressWarnings("deprecation")
	public Set<Label> applyLabels
	(
		final IEmailEventTypeSink relatedIssueEvents,
		final Long labelCFId, /* nullable label custom field id */
		final Set<Label> existingLabels,
		final IJEMHInboundReport report,
		final ApplicationUser applicableReporter,
		final Issue relatedIssue,
		final String csvLabels
	)
	{
		// Starts from a copy of the existing labels, so the result holds the old labels plus any
		// added ones; a null relatedIssue returns it empty.
		final Set<Label> updatedLabels = new HashSet<Label>();
		
		if (relatedIssue == null)
		{
			LOG.error("relatedIssue was null, cannot applyLabels");
			return updatedLabels;
		}
		
		if (existingLabels != null)
		{
			updatedLabels.addAll(existingLabels);
		}
			 
		final String [] newValues = EMHStringUtils.extractMultipleValuesFrom(csvLabels);
		// Holds only the names present before this call, so a piece added earlier in the loop is
		// not recorded here and a repeated piece is validated again.
		final List<String> existingLabelNames = new ArrayList<String>();
		
		if (existingLabels != null)
		{
			for (Label l : existingLabels)
			{
				existingLabelNames.add(l.getLabel());
			}
		}
		
		final LabelService labelService = ComponentAccessor.getComponent(LabelService.class);
		
		final Long id = relatedIssue.getId();
		
		for (int i = 0; i < newValues.length; i++)
		{						
			// Splitting on one space turns "a b" into labels "a" and "b"; two spaces in a row give
			// an empty piece that still goes through validation.
			String [] subKeys = newValues[i].split(" "); 
			
			for (int j = 0; j < subKeys.length; j++)
			{					
				if (!existingLabelNames.contains(subKeys[j]))
				{					
					LabelService.AddLabelValidationResult result = null;
					
					// A null labelCFId targets the issue's system labels; otherwise the label is
					// validated against that custom field.
					if (labelCFId == null)
					{						
						result =
							labelService.validateAddLabel(
								applicableReporter
								, id
								, subKeys[j]
							);						
					}
					else
					{
						result =
							labelService.validateAddLabel(
									applicableReporter
								, id
								, labelCFId
								, subKeys[j]
							);							
					}						
					
					LOG.info("Add label ["+subKeys[j]+"] valid: "+result.isValid());
					
					// Errors are joined as numbered lines, so two messages give "1. x" and "2. y"
					// on separate lines; the label is then reported and not added.
					if (result.getErrorCollection().hasAnyErrors())
					{	
						StringBuilder sb = new StringBuilder();
						Iterator<String> iterator = result.getErrorCollection().getErrorMessages().iterator();								
						int index = 1;
						
						while (iterator.hasNext())
						{
							String message = iterator.next();
							sb.append( index++ + ". " + message);
					                
							if (iterator.hasNext())
							{
								sb.append("\n");
							}
						}
						String msg = 
							"During Label update on ["
							+relatedIssue.getKey()
							+"], some problems were reported during adding the label: \n"
							+sb.toString()
							+ (subKeys[j] != null ? "subkey=" + subKeys[j] : "");
				
						report.addMessage("Field Processor", "applLabels() : "+msg);
					}
					else
					{
						// The false argument is the library's send-notification flag, and the
						// labels it returns are merged into the result set.
						LabelService.LabelsResult lr = labelService.addLabel(applicableReporter,result,false);
						
						updatedLabels.addAll(lr.getLabels());
					}
				}
			}
		}				
		
		return updatedLabels;
	}
}
