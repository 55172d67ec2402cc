package com.rentavan.jira.emh.processor;

import com.atlassian.core.user.UserUtils;
import com.atlassian.jira.issue.fields.SummarySystemField;
import com.atlassian.jira.project.Project;
import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.engine.AbstractFieldProcessor;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.opensymphony.user.User;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

 /**
 * This class extracts basic mail information such as sender, recipients, subject, priority, body text and
 * attachments, using the configured default issue type.
 */
public class BasicMailProcessor extends AbstractFieldProcessor {
	private static final Logger LOG = Logger.getLogger(BasicMailProcessor.class);

	private Message fMessage;
	private Map<String, Object> fFieldMap;


	public String getName() {
		return "Basic Mail Processor";
	}

	public int getParsePriority() {
		return Integer.MAX_VALUE;
	}

	public Map<String, Object> getFieldMap() throws MessagingException,  InvalidDirectiveDataException {
		if (fFieldMap == null) {
			fMessage = getMessage();
			fFieldMap = new HashMap<String, Object>();
			String reporterID = getReporter(fMessage);
			if (reporterID == null) {
				String errorMessage = "Sender is anonymous, no default reporter specified and creating users is set to false (or external user managment is enabled). Message rejected.";
				LOG.warn(errorMessage);
				throw new InvalidDirectiveDataException(errorMessage);
			}

			fFieldMap.put("reporter", reporterID);
			GenericValue projectGV = null;
			Project projectObj = getProjectFromEmail(fMessage);
			if (projectObj != null) {
				projectGV = getProjectFromEmail(fMessage).getGenericValue();
				LOG.debug("Project = " + projectGV.getString("name"));
			}
			if (projectGV == null){
				String errorMessage = "Cannot handle message as destination project wasn't found";
				LOG.warn(errorMessage);
				throw new InvalidDirectiveDataException(errorMessage);
			}

			fFieldMap.put("project", projectGV.getString("id"));
			Address[] recipients = fMessage.getAllRecipients();
			fFieldMap.put("assignee", recipients);

			String issueType = getConfiguration().getDefaultIssueType();
			if (issueType == null) {
				String errorMessage = "Cannot handle message as issue type is invalid or null (please check defaultIssueType on parameters)";
				LOG.warn(errorMessage);
				throw new InvalidDirectiveDataException(errorMessage);
			}
			fFieldMap.put("issueType", issueType);

			String summary = fMessage.getSubject();
			if (TextUtils.stringSet(summary)) {
				if (summary.length() > SummarySystemField.MAX_LEN.intValue()) {
					LOG.warn("Truncating summary field because it is too long: " + summary);
					summary = summary.substring(0, SummarySystemField.MAX_LEN.intValue() - 3) + "...";
				}
			} else {
				throw new MessagingException("Issue must have a summary. The mail message has an empty or no subject.");
			}
			fFieldMap.put("summary", summary);

			String priority = getMailUtils().getPriority(fMessage);
			fFieldMap.put("priority", priority);

			String description = getMailUtils().getDescription(this, reporterID, fMessage);
			fFieldMap.put("description", description);

			try {
				MailUtils.Attachment[] atts = getMailUtils().getAttachments(fMessage);
				fFieldMap.put("attachments", atts);
			} catch (IOException e) {
				e.printStackTrace();
				throw new InvalidDirectiveDataException("Problem parsing attachments: "+ e.getLocalizedMessage());
			}

			LOG.info("Fields Found:");
			Iterator<String> iterator = fFieldMap.keySet().iterator();
			while ( iterator.hasNext()) {
				String aKey = iterator.next();
				LOG.info("Key: " + aKey + " = " + fFieldMap.get(aKey));
			}
		}
		return fFieldMap;
	}


	public List<Map<String, Object>> extractFieldsAndBody() throws MessagingException, InvalidDirectiveDataException {
		List<Map<String, Object>> processedMapList = new ArrayList<Map<String, Object>>();
		Map<String, Object> extractedFieldMap = getFieldMap();
		processedMapList.add(extractedFieldMap);
		return processedMapList;
	}

	/**
	 * This method will return the correct reporter (as the user name) to report the issue as. If the emails sender
	 * can be found as a user in the system then it will populate the reporter field with the correct authors
	 * username.
	 * If not found, a user is created for the sender when creating users is enabled, otherwise the default
	 * reporter user name is used.
	 * @param message
	 * @return String representing the Username of the reporter or null if one not found and creating users is false
	 * @throws MessagingException
	 */
	protected String getReporter(Message message) throws MessagingException {
		String reporterID = getAuthorFromSender(message);
		if (reporterID == null) {
			// Sender is not a known user, create one from the senders address if configured to do so
			if (getConfiguration().isCreateUsers() && message.getFrom() != null) {
				reporterID = getUserUtils().createUserFromEmailAddress((InternetAddress)message.getFrom()[0]);
			}
			// Still no user, fall back to the configured default reporter
			if (reporterID == null) {
				reporterID = getConfiguration().getDefaultReporterUserName();
			}
		}
		return reporterID;
	}



	/**
	 * This method retrieves the sender of the email message and tries to match it against a existing user in the system.
	 * @param message the email message
	 * @return null if no match found, or the username for the user if we could retrieve that
	 * @throws MessagingException if there was a problem retrieving the senders from the message
	 */
	private String getAuthorFromSender(Message message) throws MessagingException {
		Address[] fromAddresses = message.getFrom();
		String userID = null;
		if (fromAddresses == null) {
			return null;
		}
		for (int i = 0; i < fromAddresses.length; i++) {
			userID = findUserByEmail((InternetAddress) fromAddresses[i]);
			if (userID != null) {
				break;
			}
		}
		return userID;
	}

    /**
     * This method will attempt to locate a user based on their email address. If no user is found, then it will
     * return null, otherwise it will return the username. Note, that this means that if a user has modified their email address
     * and someone tries to email them on a mail that is associated with another client (or a non active email)
     * then nothing will be found by the system.
     * @param emailAddress the InternetAddress object we are to search for
     * @return the username as a String if found, null if not found
     */
    protected String findUserByEmail(InternetAddress emailAddress) {
        String address = emailAddress.getAddress();
        for (final Iterator<User> it = UserUtils.getAllUsers().iterator(); it.hasNext();) {
            User user = it.next();
            if (address.equalsIgnoreCase(user.getEmail())) {
                return user.getName();
            }
        }
        return null;
    }

	public int getDirectiveCount() {
		return -1;
	}

}
