/*
 * Builds the field map for creating an issue from an incoming message: project ID as text,
 * reporter, default assignee, issue type and priority. The project found by the processor gates
 * both the reporter fallback and the assignee. Issue type and priority are always set, falling
 * back to configured defaults.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.jira.project.Project;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.opensymphony.user.User;

import java.util.HashMap;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class DefaultIssueMapFactory
{
	public static Map<String,Object> createMap(EMHConfiguration config,
			AbstractFieldProcessor afp, Message message)
	{
		HashMap<String, Object> aMap = new HashMap<String, Object>();
        
        Project aProjectObj = afp.getProjectFromEmail(message);

        if (aProjectObj != null)
        {
        	// Stores the project ID in text form, not the Project object.
        	aMap.put("project", "" + aProjectObj.getId().longValue());
        }
        
        // resolve the reporter from the sender's address
        try {
            Address[] from = message.getFrom();
            if (from == null || from.length == 0)
                throw new MessagingException("message has no sender");
            String reporter = afp.getUserUtils().getUserByEmail((InternetAddress)from[0]);
            aMap.put("reporter", reporter);
        } catch (MessagingException me) {
            
            // A missing sender also lands here, through the exception thrown above. Without a
            // project or a configured default reporter, the map gets no reporter key at all.
            if(aProjectObj != null && config.getDefaultReporterUserName() != null) // something broke. set to default user.
                aMap.put("reporter", config.getDefaultReporterUserName());
        }

        if (aProjectObj != null)
        {
	       	User aUser = afp.getDefaultAssignee(aProjectObj);
	        if (aUser != null)
	        {
	        	aMap.put("assignee", aUser);
	        }
        }

        aMap.put("issueType", config.getDefaultIssueType());

        try {            
            aMap.put("priority", afp.getMailUtils().getPriority(message));
        } catch (MessagingException me) {
            // Any MessagingException while reading the priority header falls back to the
            // configured default priority.
            aMap.put("priority", config.getDefaultPriority());
        }
        
        return aMap;
	}

}
