/*
 * Pre-processing task that cleans only the Subject header. The subject goes through
 * CharTypeFilter.filterText, and if that changes it, every UTF-16 surrogate char is then dropped,
 * so characters outside the Basic Multilingual Plane (four bytes in UTF-8) are removed.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MysqlSubjectCleanTask extends AbstractMailHeaderPreProcTask {
	
	@Override
	public Set<String> getHeadersHandled() {
		
        Set<String> handled = new HashSet<String>();
        handled.add("Subject");
        return handled;
	}

	@Override
	public void filterHeaders(List<PreProcHeaderBean> headerBeans, byte[] mailContent, int profileId) {
		
		// Do nothing, we have no need to fail the entire mail.
		
	}

	/**
	 * Returns null for a null subject. Otherwise it returns either the original string as is or
	 * the filtered text with its surrogates removed.
	 */
	@Override
	public String filterHeader(String header, String originalSubject, IJEMHRuntimeConfig config, List<ConfigField> taskConfig) {
		
		String ret = null;
		
        if (originalSubject != null) {
        
            String decodedSubject = CharTypeFilter.filterText(originalSubject);
            
            // Surrogates are stripped only when filterText altered the subject; an unaltered
            // subject is returned with any surrogates still in it.
            if (!originalSubject.equals(decodedSubject)) {
            
                StringBuilder sb = new StringBuilder();
                
                for( int i = 0; i < decodedSubject.length(); i++ ) {
                    
                	// Both halves of a pair are dropped: "Hi", a space and one emoji is five chars
                	// and comes out as "Hi " of length three.
                	if (!Character.isSurrogate( decodedSubject.charAt( i ) )) {
                        sb.append( decodedSubject.charAt( i ) );
                    }
                }
                
                ret = sb.toString();
            } else {
            	ret = originalSubject;
            }
            
            // Only lengths are compared, so a change that keeps the length is not reported.
            if (ret.length() != originalSubject.length()) {
            	getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] removed some chars, subject is now: " + ret);
            }
        }
		
		return ret;
	}

	@Override
	public List<ConfigField> getDefaultConfig() {
		return null;
	}

	@Override
	public List<ConfigField> getDefaultConfig(int profileID) {
		return null;
	}

	@Override
	public String getKey() {
		return "jemh-mysql-subject-cleaner";
	}

	@Override
	public String getName() {
		return "MySQL Subject Cleaner";
	}

	public String getDescription() {
		return "Removes 4-byte characters from  encoded email subjects which can cause failures when saving to MySQL databases";
	}

	public String getWiki() {
        return "https://midalor.atlassian.net/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks";
	}
}
