package com.rentavan.jira.emh.processor;

import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.engine.AbstractFieldProcessorHelper;
import com.rentavan.jira.emh.service.IMessageFieldProcessor;
import com.mindprod.csv.CSVReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * This class will handle multi-issue CSV payloads of the form:
 <pre>
 username, jiraServer, jiraProject, priority, status, summary
 jdoe,jiraserver,brokensoftware,1,1,blah
 username,jiraServer,jiraProject,priority,status,summary, reportOnStrangeLines
 jdoe,jiraserver,brokensoftware,1,3,Some summary text goes here
 jdoe,jiraserver,brokensoftware,1,3,More summary text - so we dont have commas /,\
 </pre>
 
 Expected Behaviour
 	IF first line CONTAINS KNOWN ATTRIB FIELDS (summary, description, etc)
  	 	DO
  			NEXT LINE
  			PROCESS RAW LINE COLS into KEYS
  			WRITE MAP WITH KEYS AND VALUES
  		CONDITION:
			The first line contains at least three known Jira field names
  
<ul><li>1. Comma separation is not firm between fields</li>
<li>2. Quotes are not used in account data that includes commas</li>
<li>3. Optional multiple values for multi-select type fields</li>
</ul>
The values are assumed to always be text, as soon as you get a problem with a comma this causes the CSV 
or file separation to be suspect. If data is structured properly then range checking an individual field should be possible
 */
public class CSVFieldProcessor extends AbstractFieldProcessorHelper {
	private static final Logger LOG = Logger.getLogger(CSVFieldProcessor.class);
	
	private static final int MINIMUM_DELIMITER_COUNT = 3;
	
	private List<Map<String,Object>> fFieldMapList = null;
	
	public String getName() {
		return "Comma Separated Variable (CSV) Field Processor";
	}
	
	public List<Map<String,Object>> getFieldMap() throws MessagingException {
		fFieldMapList = new ArrayList<Map<String,Object>>(); 
		String[] columnHeadings = null;
		try {
			String str = getBody();
			if (str.startsWith("useAttachmentFilename=true")) {
				MailUtils.Attachment[] atts = getMailUtils().getAttachments(getMessage());
				if (atts.length > 0) {
					LOG.info("Loading CSV from first attachment file");
					str = new String(atts[0].getContents());
				} else {
					throw new MessagingException("CSV Parser got the hint that there was a CSV attachment, but no files were attached");
				}
			}
			CSVReader r = new CSVReader(new StringReader(str));
			String[] nextLine = null;
			int lineCount = 0;
			while ((nextLine = r.getAllFieldsInLine()) != null) {
				if (columnHeadings == null) {
					columnHeadings = nextLine;
					int knownJiraKeyHeadingMatch = processHeaderLine(columnHeadings);
					if (knownJiraKeyHeadingMatch < MINIMUM_DELIMITER_COUNT)  {
						LOG.info("CSV Parser didnt find enough (> "+ MINIMUM_DELIMITER_COUNT +" known Jira field names on the first CSV line");
						return fFieldMapList;
					}
					LOG.info("columns: " + getContentAsString(columnHeadings));
				} else {
					if (columnHeadings.length != nextLine.length) {
						LOG.info("Header Row: " + getContentAsString(columnHeadings));
						LOG.info("Data Row: " + getContentAsString(nextLine));
						throw new MessagingException(
								"Unable to process CSV line, expected " + columnHeadings.length + ", only got" + nextLine.length);
					}
					Map<String,Object> values = createNewDefaultMap(getMessage());
					// Values containing commas are split so multi-value inputs such as groups ( One,Two,Three ) are populated
					for (int i = 0; i < columnHeadings.length; i++) {
						Object obj = null;
						if (nextLine[i].indexOf(',') != -1) {
							obj = nextLine[i].split(",");
						} else {
							obj = nextLine[i];
						}
						values.put(columnHeadings[i], obj);
					}
					validateRow(values);
					fFieldMapList.add(values);
				}
				LOG.info("Processed line:" + lineCount++);
			}
		} catch (EOFException e) {
			LOG.info("End of CSV reached.");
		} catch (IOException e) {
			e.printStackTrace();
			throw new MessagingException("CSV Parser unable to get body from email: " + e.getLocalizedMessage(), e);
		}
		LOG.info("Returning field map with:"+ fFieldMapList.size() + " entries");
		return fFieldMapList;
	}
	
	private String getContentAsString(String arr[]) {
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			buff.append(" " + i + "=" + arr[i]);
		}
		return buff.toString();
	}
	
	/**
	 * Split out to aid testing.
	 * @throws MessagingException
	 * @throws IOException
	 */
	protected String getBody() throws MessagingException, IOException {
		return getMailUtils().getBody(getMessage());
	}
	
	private int processHeaderLine(String[] columnHeadings) {
		int knownJiraKeyHeadingMatch = 0;
		for (int i = 0; i < columnHeadings.length; i++) {
			columnHeadings[i] = columnHeadings[i].trim();
			for (String aStandardAttrib : IMessageFieldProcessor.STANDARD_JIRA_ISSUE_ATTRIBUTES) {
				if (columnHeadings[i].equalsIgnoreCase(aStandardAttrib)) {
					columnHeadings[i] = aStandardAttrib;
					LOG.debug("found known jira field key: " + columnHeadings[i]);
					knownJiraKeyHeadingMatch++;
					break;
				}
			}
		}
		return knownJiraKeyHeadingMatch;
	}
	
	public List<Map<String, Object>> extractFieldsAndBody() throws MessagingException {
		if (fFieldMapList == null) {
			fFieldMapList = getFieldMap();
		}
		return fFieldMapList;
	}
	
	private void validateRow(Map<String, Object> values) throws MessagingException {
		LOG.info("Validating csv row");
		boolean hasProject = false;
		boolean hasReporter = false;
		boolean hasSummary = false;
		if (values.containsKey("project")) {
			hasProject = true;
		}
		if (values.containsKey("reporter")) {
			hasReporter = true;
		}
		if (values.containsKey("summary")) {
			hasSummary = true;
		}
		if (hasProject && hasReporter && hasSummary) {
 			return;
		}
		throw new MessagingException("Row does not contain enough information to build an issue");
	}
	
	public int getParsePriority() {
		return 10000;
	}
	
	public int getDirectiveCount() {
		int counter = 0;
		try {
			List<Map<String, Object>> map = extractFieldsAndBody();
			Iterator<Map<String, Object>> iterator = map.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> anIssueMap = iterator.next();
				counter += anIssueMap.size();
			}
			return counter;
		} catch (MessagingException me) {
			LOG.error("Not able to count directives, processor failed: " + me.getLocalizedMessage());
			me.printStackTrace();
			return -1;
		}
	}
}
