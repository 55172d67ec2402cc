package com.rentavan.jira.emh.module.fieldproc;

import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.extension.fieldproc.FieldProcessorException;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Field processor with the following features:
 * <ul>
 * <li>Extracts key/value pairs from body lines starting with &#64;key=value</li>
 * <li>Uses alias rules to replace directive lines:
 * <ul><li>An alias can supply both 'key' and 'value', or only a value</li>
 * <li>If the alias value contains an equals sign, it is split into a new key and value</li></ul></li>
 * <li>Field values can span multiple lines for keys that are multi-line capable</li>
 * </ul>
 */
public class AtPrefixedFieldProcessor extends AbstractFieldProcessor {

	/** log4j logger */
	private static final Logger LOG = Logger.getLogger(AtPrefixedFieldProcessor.class);

	/** The Handler's Standard Key */
	private static final String HANDLER_KEY = IJEMHFieldProcessorKeys.AvailableProcessors.atprefix.name();

	/** The Handler's Standard Name */
	public static final String HANDLER_NAME = "AtPrefixedFieldProcessor - @key = value";

	/** The Handler's Standard Description */
	private static final String HANDLER_DESC = "The At (@) prefix FieldProcessor takes directives in the body following @key=value format";

	/** Field map filled from the message body during the getFieldMap method call, cached afterwards */
	private Map<String,Object> fFieldMap;

	/** The Line Number Reader, used to count lines (directive fields) and allow re-reads */
	private LineNumberReader fBodyLineNumberReader;

	/** Number of directives extracted from the email, computed as a side-effect
	 *  of building the field map. **/
	private int fDirectiveCount = 0;

	/**
	 * Constructor for AtPrefixedFieldProcessor
	 *
	 * @param aos - The Active Object Service
	 * @param jda - The Jira data accessor
	 * @param cacheManager - The cache manager
	 * @param apiAccessor - The API accessor
	 * @param jemhStaticAccessor - The static accessor
	 * @param jemhDataService - The data service (not used)
	 * @param scriptEngineManager - The script engine manager
	 * @param attachmentFixer - The attachment fixer
	 * @param messageMgrUtils - The message manager utility
	 * @param genericContextProvider - The context provider
	 * @param fDomainRuleResolver - The domain rule resolver
	 */
	public AtPrefixedFieldProcessor(IJEMHActiveObjectService aos, JiraDataAccessor jda,
			IJEMHCacheManager cacheManager, APIAccessor apiAccessor,
			JemhStaticAccessor jemhStaticAccessor, JEMHDataService jemhDataService,
			IJEMHScriptEngineManager scriptEngineManager, IJEMHAttachmentFixer attachmentFixer,
			MessageMgrUtils messageMgrUtils, IJEMHGenericContextProvider genericContextProvider,
			IJEMHDomainRuleResolver fDomainRuleResolver
			) {
		super(aos, jda, cacheManager, apiAccessor,
				jemhStaticAccessor, scriptEngineManager, attachmentFixer,
				messageMgrUtils, genericContextProvider, fDomainRuleResolver);
	}

	protected LineNumberReader getLineNumberReader() throws MessagingException {
		return new LineNumberReader(new StringReader(getContext().getBody()));
	}

	/**
	 * Get the actual field map CACHED from any previous call to this method
	 * @return a Map of key/object (value) pairs
	 * @throws FieldProcessorException
	 */
	private Map<String,Object> getFieldMap() throws FieldProcessorException {
		try {
			// The map is built once. Later calls return it unchanged and leave the reader where
			// the first call stopped.
			if (fFieldMap == null) {
				fFieldMap = new HashMap<String,Object>();
				String line = null;
				try {
					fBodyLineNumberReader = getLineNumberReader();
				} catch (MessagingException e1) {
					fFieldMap = null;
					throw new FieldProcessorException("Unable to read email body: " + e1.getLocalizedMessage(), e1);
				}
				// BufferedReader.reset() fails with IOException once more than 1024 characters
				// have been read past this mark. Each reset below catches that and only logs it.
				fBodyLineNumberReader.mark(1024);
				line = fBodyLineNumberReader.readLine();
				int lastReadLineLength = 0;
				if (line != null) {
					if (line.startsWith("@")) {
						String[] splits;
						// A line like "@a=1 @b=2" holds several directives. Splitting on "@" gives
						// "", "a=1 " and "b=2", and the leading empty piece is skipped below.
						// Without " @" the whole line, minus its "@", is a single directive.
						if (line.indexOf(" @") != -1) {
							splits = line.split("@");
						} else {
							splits = new String[] {line.substring(1)};
						}
						// used to keep reading directive lines following this one
						boolean amProcessingValues;
						for(int i = 0; i< splits.length; i++) {
							if (splits[i].length() == 0) {
								continue;
							}
							line = "@" + splits[i];
							do {
								int eqIdx = line.indexOf('=');
								String aliasCheckLine = line;
								// Lines longer than two characters lose their leading "@" before
								// the alias lookup. Shorter lines are looked up as they are.
								if (line.length() > 2) {
									aliasCheckLine = line.substring(1);
								}
								// Non-breaking spaces are removed and the text trimmed so alias
								// lookup matches what the user typed.
								KeyValuePair aliasValue = getAliasFor(
										aliasCheckLine.replaceAll("\u00a0", "").trim()
								);
								boolean isValid = false;
								// ok, the first character must be an @
								if (line.length() > 0 && (line.charAt(0) == '@')) {
									// THEN, we must either have an equals sign, or be able to find an
									// alias directive for this line, if not then we have a false positive
									// detected!
									if (eqIdx != -1 || aliasValue != null) {
										isValid = true;
									}
								}
								if (isValid)
								{
									String aKey = null;
									String aValue = null;
									// no alias, proceed as normal:
									if (aliasValue == null) {
										if (eqIdx != -1) {
											aKey = line.substring(1, eqIdx).trim();
											aValue = line.substring(eqIdx+1).trim();
										} else {
											aKey = line;
										}
									} else {
										aKey = aliasValue.getKey();
										aValue = aliasValue.getValue();
										// An alias value holding "=" replaces the alias key. For
										// example a value of "priority = High" gives key
										// "priority" and value "High".
										if (aValue.indexOf('=') != -1) {
											aKey = aValue.substring(0, aValue.indexOf('=')).trim();
											aValue = aValue.substring(aValue.indexOf('=') + 1).trim();
											LOG.info("Directive line [" + line + "] replaced using Alias key/value: " + "[" + aKey + "="+ aValue + "]");
										} else {
											LOG.info("Directive line [" + line + "] has had key & value Aliases applied: " + "[" + aKey + "="+ aValue + "]");
										}
									}
									// start with this, ensure after each successful pass that it is
									// set to this:
									amProcessingValues = true;
									// getting the directive without the @ character
									String correctedCaseKey = getDirective(aKey);
									// getDirective() returns a known key in its corrected case. An
									// unknown key is still stored, but only when it has a value.
									if (correctedCaseKey != null) {
										fFieldMap.put(correctedCaseKey, aValue);
										fDirectiveCount++;
									} else if (aKey != null && aValue != null) {
										// could be custom field or an error or more likely a false positive
										LOG.debug("Got unknown key, possibly a Custom Field: '" + aKey + "' = " + aValue);
										fFieldMap.put(aKey, aValue);
										fDirectiveCount++;
									}
									// The next line is read here. Its trimmed length decides below
									// whether a blank line ends the directive block.
									if (i < splits.length - 1) {
										break;
									}
									line = fBodyLineNumberReader.readLine();
									if (line != null) {
										lastReadLineLength = line.trim().length();
									}
									// MULTI-LINE VALUE HANDLING
									// if multi-line capable, get all text/lines until the next Directive
									// line or the end of the email and process it as a multi-line field.
									// Otherwise, if the next line is empty, this will escape the mail
									// processing loop
									boolean keyMayHaveMultiLineValue = aKey != null && isKeyMultilineCapable(aKey);
									if (keyMayHaveMultiLineValue) {
										line = handleMultiLineValues(
												(correctedCaseKey != null) ? correctedCaseKey : aKey,
														aValue, line);
										if (line != null) {
											lastReadLineLength = line.trim().length();
										}
									} else {
										// continue the while loop if we haven't hit a blank line:
										if (lastReadLineLength == 0) {
											// For a single-line key, a blank line ends the block
											// even when more "@" lines follow it.
											amProcessingValues = false;
										}
									}
								} else {
									// not a directive line, so finish processing of the mail body
									amProcessingValues = false;
								}
							} while (line != null &&
									amProcessingValues &&
									// only keep going while the next line is another directive
									line.startsWith("@"));
						}
					}
					// A non-null line here is the first line that ended the directive block. The
					// reader is now repositioned so that fixup() receives the body from that line
					// onward.
					if (line != null) {
						int currentLineNumber = fBodyLineNumberReader.getLineNumber();
						// Only the first line was read and it did not start a directive block (a fresh
						// reader leaves the whole body for fixup()), or the last read line is not blank:
						// go back to the start of the body and skip the lines already consumed, so that
						// the last read line is read again
						if (currentLineNumber == 1 || lastReadLineLength > 0) {
							try {
								fBodyLineNumberReader = getLineNumberReader();
							} catch (MessagingException e1) {
								throw new FieldProcessorException("Unable to read email body: " + e1.getLocalizedMessage(), e1);
							}
							// A fresh reader starts at line number 0. Skipping
							// currentLineNumber - 1 lines therefore leaves the
							// line that ended the block as the next one read, for example
							// currentLineNumber 3 skips two lines and line 3 is read again.
							for (int i = 0; i < (currentLineNumber - 1); i++) {
								line = fBodyLineNumberReader.readLine();
								LOG.debug("ignoring: " + line);
							}
						}
					} else {
						// reached the end of the body: go back to the marked position and re-read,
						// resetting again whenever a line that is not a directive is found
						int currentLineNumber = fBodyLineNumberReader.getLineNumber();
						try {
							fBodyLineNumberReader.reset();
						} catch (IOException ioe) {
							LOG.info("cant reset LNR, perhaps NO content?");
						}
						// The end of the body was reached. The lines are re-read from the mark,
						// and every line not starting with "@" sends the reader back to the mark
						// again.
						for (int i = 0; i < (currentLineNumber - 0); i++) {
							line = fBodyLineNumberReader.readLine();
							if (line != null) {
								if (!line.startsWith("@")) {
									try {
										fBodyLineNumberReader.reset();
									} catch (IOException ioe) {
										// don't complain
									}
								}
							}
						}
					}
				}
			}
		} catch (IOException ioe) {
			LOG.error("Not able to count directives, processor failed: " + ioe.getLocalizedMessage(), ioe);
			throw new FieldProcessorException("Unable to get email message stream: " + ioe.getLocalizedMessage());
		}
		return fFieldMap;
	}

	/**
	 * Read in mail lines to store under the given Key, until a line starting with &#64;
	 * or the end of the mail is reached. The returned line should be treated as the
	 * 'next line' as it MAY contain the next directive.
	 *
	 * @param aKey String key name
	 * @param aVal String (incomplete) directive value to store
	 * @param nextLine String the line following the directive line
	 * @return The last 'line' read, this allows processing of the next line, even if the line was already read
	 * @throws IOException
	 */
	private String handleMultiLineValues(String aKey, String aVal,
			String nextLine) throws IOException {
		// At the end of the body there is nothing to collect, and the directive keeps its
		// single-line value.
		if (aKey != null && (nextLine != null)) {
			StringBuilder multiLineContentTextBuff = new StringBuilder();
			// collect every line up to the next line starting with @
			try {
				// handleMultiLineValues() replaces the mark set in getFieldMap(), so any later
				// reset() returns here rather than to the start of the body.
				fBodyLineNumberReader.mark(10240);
			} catch (IOException ioe) {
				// ignored
			}
			boolean hasDirective = false;
			do {
				LOG.info("Testing line: " +nextLine);
				hasDirective = (nextLine.matches("^@.*"));
				if (!hasDirective) {
					// Continuation lines are joined with "\n", and blank lines are kept. For
					// example "first", then "second", then end of body, stores "first\nsecond".
					multiLineContentTextBuff.append("\n" + nextLine);
					nextLine = fBodyLineNumberReader.readLine();
				}
			} while (!hasDirective && (nextLine != null));

			// WE EITHER FINISHED THE EMAIL, OR HAD HIT A DIRECTIVE LINE OF SOME SORT...
			if (multiLineContentTextBuff.length() > 0) {
				// This overwrites the single-line value already put in the map for this key.
				String storeVal = (aVal + multiLineContentTextBuff.toString()).trim();
				LOG.info("Storing ["+aKey+ "] multiline value: " + storeVal);
				fFieldMap.put(aKey, storeVal.trim());
				return nextLine;
			} else {
				// no multi-line content: go back to the mark and return the directive line
				try {
					fBodyLineNumberReader.reset();
				} catch (IOException e) {
					// ignored
				}
				return nextLine;
			}
		}
		return nextLine;
	}

	/**
	 * Returns the field map extracted from the message body, after fixup,
	 * followed by any additional result maps.
	 */
	@Override
	public Collection<Map<String,Object>> getFieldMaps() throws FieldProcessorException {
		Collection<Map<String,Object>> processedMapList = new ArrayList<Map<String, Object>>();
		// process the fields in the message content as a KEY VALUE map:
		Map<String, Object> extractedFieldMap = getFieldMap();
		processedMapList.add(extractedFieldMap);
		try
		{
			// The same reader is passed on, positioned by getFieldMap(), so fixup() sees the body
			// after the directives.
			fixup(extractedFieldMap, fBodyLineNumberReader);
		} catch (InvalidDirectiveDataException e) {
			LOG.error("InvalidDirectiveDataException - Failed during getFieldMaps() : " + e.getLocalizedMessage(),e);
			throw new FieldProcessorException(e);
		} catch (EMHProcessingFailureException e) {
			LOG.error("EMHProcessingFailureException - Failed during getFieldMaps() : " + e.getLocalizedMessage(),e);
			throw new FieldProcessorException(e);
		} catch (Exception e) {
			LOG.error("Unhandled: " + e.getClass().getName() + " - Failed during getFieldMaps() : " + e.getLocalizedMessage(),e);
			throw new FieldProcessorException("Unhandled Exception: " + e.getLocalizedMessage(),e);
		}
		LOG.debug("Fields Found:");
		// This lists the map after fixup(), which fills the same map object, so entries added by
		// fixup() are included.
		for (Iterator<String> iterator = fFieldMap.keySet().iterator(); iterator.hasNext();) {
			String aKey = iterator.next();
			String aVal = fFieldMap.get(aKey).toString();
			// Values longer than 80 characters are logged as their first 79 characters plus "
			// ...".
			LOG.debug("Key: " + aKey + " = " + ((aVal.length() > 80) ? aVal.substring(0,79) + " ..." : aVal));
		}
		Collection<Map<String, Object>> additionalMaps = getAdditionalResultMaps();
		if (additionalMaps != null) {
			processedMapList.addAll(additionalMaps);
		}
		return processedMapList;
	}

	/**
	 * This method returns the number of directives extracted from the message body,
	 * building the field map first if needed
	 */
	@Override
	public int getFieldCount() {
		try {
			// On failure the count reached so far is returned, and multi-line continuations never
			// add to it.
			getFieldMap();
		} catch (FieldProcessorException e) {
			LOG.error("FieldProcessorException getting field count: " + e.getLocalizedMessage(),e);
		}
		return fDirectiveCount;
	}

	@Override
	public String getKey() {
		return HANDLER_KEY;
	}

	@Override
	public String getName() {
		return HANDLER_NAME;
	}

	public String getDescription() {
		return HANDLER_DESC;
	}

}
