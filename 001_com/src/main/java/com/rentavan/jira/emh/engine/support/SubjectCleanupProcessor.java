package com.rentavan.jira.emh.engine.support;

import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingCleanupRegexpBean;
import com.rentavan.jira.emh.api.export.beans.ProjectMappingItemBean;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The regular expression based subject cleaner for inbound email messages. This cleaner provides support for stripping the subject prior to JIRA Issue creation. 
 * 
 *
 */
public class SubjectCleanupProcessor {
	
	private IJEMHRuntimeConfig fConfig;
	private IJEMHInboundReport fReport;
	
	/**
	 * Longer subjects are cut to 251 characters plus "...", which gives 254.
	 */
	private final static int JIRA_SUMMARY_MAX_LENGTH = 255;
	
	public SubjectCleanupProcessor(IJEMHRuntimeConfig configuration, IJEMHInboundReport report) {
		this.fConfig = configuration;
		this.fReport = report;
	}

	/**
	 * Apply all profile subject cleanups
	 */
	public String applyProfileSubjectCleanups(String inputSubject){
		String outputSubject = inputSubject;
		final String csvRegexps = fConfig.getSubjectCleanupRegexps();
		// A null expression list or a null subject returns the input unchanged.
		if(csvRegexps != null && inputSubject != null){		
			// The split is on plain commas, so no single expression can contain a comma.
			// Expressions run in order, each on the previous output.
			final String[] allRegexps =	csvRegexps.split(",");
			for (String aRegexp : allRegexps) {
				outputSubject = applyCleanup(aRegexp, outputSubject);
			}
			return outputSubject;
		}
		else
			return inputSubject;
	}
	
	/**
	 * Apply the cleanups as defined in the project mapping
	 */
	public String applyProjectMappingSubjectCleanups(ProjectMappingItemBean projectMapping, String inputSubject) {
		String outputSubject = inputSubject;
		if(projectMapping != null){	
					
			
			// The mapping's own cleanups run first, then the default mapping's. The default ones
			// are skipped when the mapping is the default, so they don't run twice. The default
			// mapping must not be null.
			final List<ProjectMappingCleanupRegexpBean> mappedProjectCleanups = getSubjectCleanupRegexpsFor(projectMapping, IJEMHDataTypes.CleanupType.subject);
			final List<ProjectMappingCleanupRegexpBean> defaultProjectMappingCleanups = getSubjectCleanupRegexpsFor(fConfig.getDefaultMapping(), IJEMHDataTypes.CleanupType.subject);
		
			// first apply the mapped project cleanups
			for (ProjectMappingCleanupRegexpBean aRegexpBean : mappedProjectCleanups) {
				outputSubject = applyCleanup(aRegexpBean.getRegexp(), outputSubject);				
			}
		
			// second apply the default project cleanups
			if(!projectMapping.isDefault()){
				for (ProjectMappingCleanupRegexpBean aRegexpBean : defaultProjectMappingCleanups) {
						outputSubject = applyCleanup(aRegexpBean.getRegexp(), outputSubject);				
				}
			}
		}
		else{
			// no project mapping given, so apply only the default project mapping cleanups
			final List<ProjectMappingCleanupRegexpBean> defaultProjectMappingCleanups = getSubjectCleanupRegexpsFor(fConfig.getDefaultMapping(), IJEMHDataTypes.CleanupType.subject);
			
			for (ProjectMappingCleanupRegexpBean aRegexpBean : defaultProjectMappingCleanups) {				
				outputSubject = applyCleanup(aRegexpBean.getRegexp(), outputSubject);				
			}
		}
		
		return outputSubject;
	}
		
	
	/**
	 * Apply the subject cleanup
	 * 
	 * @param regexp The Regular Expression to apply
	 * @param subjectToBeCleaned The String you wish to clean
	 * @return The cleaned subject
	 */
	private String applyCleanup(final String regexp, final String subjectToBeCleaned){	
		String outputSubject = subjectToBeCleaned;		
		// Compiled outside the try below, so a malformed expression throws PatternSyntaxException
		// to the caller rather than being reported.
		final Pattern p = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);		
		int replacedCount = 0;
		boolean matched = false;		
		// Each pass searches again from the start of the new subject. The loop stops on the first
		// pass without a match, or after 11 replacements. This cap also ends patterns that match
		// an empty string and leave the subject unchanged.
		do{
			final Matcher m = TimeLimitedMatcherFactory.matcher(p, outputSubject);
		   try {
			   matched = m.find();
			   if(matched){			
					// Note: If the pattern contains a match group, the match is replaced by the match with the group string removed,
					// otherwise the entire match is removed from the subject
					String replaceTarget = "";
					
					// With a participating group 1, every copy of its text is removed from the
					// match. For example, \[(ext)\] on "[ext] Hi" gives "[] Hi". Otherwise the
					// whole match is removed.
					if(m.groupCount() > 0 && m.group(1) != null){
						// Get the entire match
						final String fullCapture = m.group(0);
						
						// Get the first captured group
						final String group = m.group(1);
						
						// remove the captured group from the fullCapture
						replaceTarget = fullCapture.replace(group, "");
					}
					
					final int startIDx = m.start();
					final int endIdx = m.end();
					
					final String prefix = outputSubject.substring(0, startIDx);
					final String suffix = outputSubject.substring(endIdx);
					
					outputSubject = prefix + replaceTarget + suffix;
			   }
		   }catch(TimeLimitedMatcherFactory.RegexTimeoutException e){			   
                // The 5000 ms here is a literal and isn't read from TimeLimitedMatcherFactory.
                // Replacements made in earlier passes are kept.
                fReport.addMessage("Cleanup", "The subject cleanup expression ["+regexp+"] exceeded the regular expression evaluation timeout of "+5000L+"ms, this cleanup rule will be skipped!");
                break;
            }
            catch(Exception e){				
				fReport.addMessage("Cleanup", "Exception evaluating subject cleanup expression [" +regexp+"]", e);
				// Kill the loop at this point as we have encountered exceptions.
				break;
			}					
		} while(matched && replacedCount++ < 10);	// limit the runs through each regex to ensure we don't become stuck in an infinite loop.
		
		// Only the length is compared, so a change that keeps the same length is not reported.
		if(outputSubject.length() != subjectToBeCleaned.length() && fReport != null){
			fReport.addMessage("Cleanup",
					"The SUBJECT cleanup expression ["+regexp+"] resulted in smaller subject.");
		}
	
		return outputSubject;
	}
	
	/**
	 * Returns a new list in the original order, or an empty list when the mapping has none. Each
	 * bean's type must name a CleanupType constant, otherwise valueOf throws
	 * IllegalArgumentException.
	 */
	private java.util.List<ProjectMappingCleanupRegexpBean> getSubjectCleanupRegexpsFor(ProjectMappingItemBean projectMapping, IJEMHDataTypes.CleanupType requiredType){
		final List<ProjectMappingCleanupRegexpBean> cleanupRegexps =  new ArrayList<>();
		
		if(projectMapping.getCleanupRegexps()!= null){
			cleanupRegexps.addAll(projectMapping.getCleanupRegexps());
			
			final List<ProjectMappingCleanupRegexpBean> toRemove = new ArrayList<>();
			
			for (final Iterator<ProjectMappingCleanupRegexpBean> iterator = cleanupRegexps.iterator(); iterator.hasNext();) {
				ProjectMappingCleanupRegexpBean aBean = iterator.next();
				
				if(IJEMHDataTypes.CleanupType.valueOf(aBean.getType()) != requiredType)
					toRemove.add(aBean);
			}
			
			cleanupRegexps.removeAll(toRemove);
		}
		
		return cleanupRegexps;
	}
	
	/**
	 * Enforce subject length this is > the JIRA Summary Maximum Length
	 */
	public String truncateSubjectIfNeeded(final String subjectToBeTruncated){		
		String ret =	subjectToBeTruncated;
				
		// A null subject is returned as is.
		if(subjectToBeTruncated!= null && subjectToBeTruncated.length() > JIRA_SUMMARY_MAX_LENGTH){			
			fReport.addMessage("Cleanup", "The Subject has been truncated as it exceeds the ["+JIRA_SUMMARY_MAX_LENGTH+"]character limit for summaries");			
			ret =	subjectToBeTruncated.substring(0,251) + "...";
		}
		
		return ret;
	}
	
}
