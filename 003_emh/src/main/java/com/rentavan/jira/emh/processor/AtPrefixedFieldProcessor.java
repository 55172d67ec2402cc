package com.rentavan.jira.emh.processor;

import com.rentavan.jira.emh.engine.AbstractFieldProcessorHelper;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Email Message Body Parser for the EMH system.
 * This class parses name value pairs in the form:
 * <ol><li>
 * 		@key=value
 * </li>
 * <li>
 * 		@key= value
 * </li>
 * <li>
 * 		@key=
 * 			value of varying length, can include strange characters such as '=' etc
 * </li>
 * <li>
 * 		@key value
 *  </li>
 * </ol>
 */
public class AtPrefixedFieldProcessor extends AbstractFieldProcessorHelper {
	private static final Logger LOG = Logger.getLogger(AtPrefixedFieldProcessor.class);

	private Map<String, Object> fFieldMap;
	private LineNumberReader fBodyLineNumberReader;

	/*
	 * Getter method separated out to aid testing
	 */
	protected LineNumberReader getLineNumberReader() throws MessagingException {
		return getMailUtils().getBodyLineReader(getMessage());
	}

	/**
	 * The main parsing method of the module, line by line iterates through the body of the email and looks for directives that look
	 * like this:
	 * <ol>
	 * 		<li> @TEST K=V</li>
	 * 		<li> @TEST K= V</li>
	 * 		<li> @TEST K =V</li>
	 * 		<li> @TEST=</li>
	 * </ol>
	 *
	 * Aliases for short key names are also supported such as @desc for description.
	 */
	protected Map<String, Object> getFieldMap() throws  InvalidDirectiveDataException {
		try {
			if (fFieldMap == null) {
				fFieldMap = new HashMap<String, Object>();
				String line = null;
				reopenLineNumberReader();

				line = fBodyLineNumberReader.readLine();
				int lastReadLineLength = 0;
				if (line != null) {
					boolean amProcessingValues = false;
					do {
						amProcessingValues = false;
						// Dont trim the whole line as @description can have blank lines
						int eqIdx = line.indexOf("=");
						String aliasCheckLine = line;
						if (line.length() > 2) {
							aliasCheckLine = line.substring(1);
						}
						Object aliasValue = getAliasFor(aliasCheckLine);
						boolean isValid = false;
						if (line.length() > 0 && (line.charAt(0) == '@')) {
							if (eqIdx != -1) {
								isValid = true;
							} else {
								aliasValue = getAliasFor(line.substring(1).split(" ")[0]);
								if (aliasValue != null) {
									isValid = true;
								}
							}
						}
						if (isValid) {
							String aKey = null;
							String aValue = null;
							if (aliasValue == null) {
								// Plain @key=value directive, the key is lower cased for case insensitive lookup
								aKey = line.substring(1,eqIdx).toLowerCase().trim();
								aValue = line.substring(eqIdx+1).trim();
							} else {
								if (aliasValue instanceof String) {
									aKey = (String) aliasValue;
									if (eqIdx != -1) {
										aValue = line.substring(eqIdx+1).trim();
									} else {
										aValue = line.substring(1 + line.substring(1).split(" ")[0].length()).trim();
									}
								} if (aliasValue instanceof String[]) {
									aKey = ((String[]) aliasValue)[0];
									aValue = ((String[]) aliasValue)[1];
								}
							}
							amProcessingValues = true;

							String correctedCaseKey = getDirective(aKey);
							if (correctedCaseKey != null) {
								LOG.info("Got known key: '" + aKey + "' = " + aValue);
								fFieldMap.put(correctedCaseKey, aValue);
							} else {
								LOG.info("Got unknown key, possibly a Custom Field: '" + aKey + "' = " + aValue);
								fFieldMap.put(aKey, aValue);
							}
							line = fBodyLineNumberReader.readLine();
							if (line != null) {
								lastReadLineLength = line.trim().length();
							} else {
								amProcessingValues = false;
								lastReadLineLength = 0;
							}

							// special handling for description as we want to respect and keep newlines fo user formatting
							if (line != null && correctedCaseKey != null && correctedCaseKey.equals("description")) {
								StringBuilder descTextBuff = new StringBuilder();
								descTextBuff.append(aValue + "\n");
								boolean newDirectiveFound = false;
								do {
									correctedCaseKey = null;
									if (line != null) {
										boolean hasDirective = line.matches("^@[a-zA-Z]+[\\s]?=.*");
										if (hasDirective) {
											eqIdx = line.indexOf("=");
											aKey = line.substring(0,eqIdx).toLowerCase().trim();
											aValue = line.substring(eqIdx + 1).trim();
											amProcessingValues = true;
											LOG.info("Checking key: " + aKey);
											correctedCaseKey = getDirective(aKey);
											if (correctedCaseKey != null) {
												newDirectiveFound = true;
											}
										}
										// If a new field comes along, we want to stop this process of reading lines into description.
										if (!newDirectiveFound) {
											descTextBuff.append(line + "\n");
											line = fBodyLineNumberReader.readLine();
										}
										if (line != null) {
											lastReadLineLength = line.trim().length();
										}
									}
								} while (line != null && !newDirectiveFound);
								fFieldMap.put("description",  descTextBuff.toString());
							}
						} else { // its a line that has stuff on it, but not in the form of @key=value
							amProcessingValues = false;
						}
						// This skips a blank line after a directive and attempts to go to the next block of text.
						if (amProcessingValues && line != null && line.length() == 0) {
							line = fBodyLineNumberReader.readLine();
							if (line != null) {
								lastReadLineLength = line.trim().length();
							}
						}
					} while (line != null && amProcessingValues);
					int currentLineNumber = fBodyLineNumberReader.getLineNumber();
					// If we didnt find any directives, and only read one line, we need to reset the buffer so when passing to the
					// default processor it works the other processors wont find any directives and will return.
					if (currentLineNumber == 1) {
						reopenLineNumberReader();
					} else if (line != null && lastReadLineLength > 0) {
						reopenLineNumberReader();
						// If we reset the reader, we need to skip the lines read up to this point
						// so we dont process the data twice
						for (int i = 0; i < currentLineNumber-1; i++) {
							line = fBodyLineNumberReader.readLine();
							LOG.info("ignoring: " +line);
						}
					}
				} // end if !=null
			} // end if null check
		} catch (IOException ioe) {
			LOG.error("Not able to count directives, processor failed: " + ioe.getLocalizedMessage());
			ioe.printStackTrace();
			throw new InvalidDirectiveDataException("Unable to get email message stream: "+ ioe.getLocalizedMessage());
		}
		return fFieldMap;
	}

	private void reopenLineNumberReader() throws InvalidDirectiveDataException {
		try {
			fBodyLineNumberReader = getLineNumberReader();
		} catch(MessagingException me) {
			throw new InvalidDirectiveDataException("Unable to read email body: " + me.getLocalizedMessage(), me);
		}
	}

	public List<Map<String, Object>> extractFieldsAndBody()throws InvalidDirectiveDataException, EMHProcessingFailureException {
		List<Map<String, Object>> processedMapList = new ArrayList<Map<String, Object>>();
		Map<String, Object> extractedFieldMap = getFieldMap();
		processedMapList.add(extractedFieldMap);
		fixup(extractedFieldMap, fBodyLineNumberReader);
		LOG.info("Fields Found:");
		Iterator<String> iterator = fFieldMap.keySet().iterator();
		while ( iterator.hasNext()) {
			String aKey = iterator.next();
			LOG.info("Key: " + aKey + " = " + fFieldMap.get(aKey));
		}
		return processedMapList;
	}

	public String getName() {
		return "AtPrefixedFieldProcessor - @key = value";
	}

	public int getParsePriority() {
		return 1100;
	}

	public int getDirectiveCount() {
		try {
			return getFieldMap().size();
		} catch (InvalidDirectiveDataException me) {
			LOG.error("Not able to count directives, processor failed: " + me.getLocalizedMessage());
			me.printStackTrace();
			return -1;
		}
	}
}
