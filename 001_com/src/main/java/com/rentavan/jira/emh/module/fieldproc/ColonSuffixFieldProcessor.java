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
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

//Parses the body content looking for directives in the format 'key followed by colon followed by value'
//		   eg:
//		   		project:FOO
//		   
//		   will set the project of an incoming message to the JIRA Project with key 'FOO'
//
//Multiline capable keys collect the following lines as their value until a line holding a valid directive is found.
//An empty line directly after a processed value is skipped.
//Optionally the whole body can be scanned for directives.

/**
 * Key Value subject Field Processor, parses body for subject like content
 */
public class ColonSuffixFieldProcessor extends AbstractFieldProcessor {

	/**
	 * One parse per instance: the fields below are filled by the first getFieldMap call and never
	 * reset, so later calls return the first result.
	 */
	private static final Logger LOG = Logger.getLogger(ColonSuffixFieldProcessor.class);

	private static final String HANDLER_KEY = IJEMHFieldProcessorKeys.AvailableProcessors.colonsuffix.name();
	private static final String HANDLER_NAME = "ColonSuffix (key:value)";
	private static final String HANDLER_DESC = "The Colon suffix FieldProcessor takes directives in the body following key:value format";
	private static final String DIRECTIVE_EXPRESSION = "^(?:\\P{M}\\p{M}*)+[\\s]?[:].*"; //to allow international format names to pass RegEx

	private int fDirectiveCount = 0;
	private HashMap<String, Object> fFieldMap;
	private LineNumberReader fBodyLineNumberReader;
	private boolean fScanAllBodyLinesForDirectives = false;
	private boolean fFixup = true; //default 

    public ColonSuffixFieldProcessor(IJEMHActiveObjectService aos, JiraDataAccessor jda, IJEMHCacheManager cacheManager, APIAccessor apiAccessor, JemhStaticAccessor jemhStaticAccessor, IJEMHScriptEngineManager scriptEngineManager, IJEMHAttachmentFixer attachmentFixer, MessageMgrUtils messageMgrUtils, IJEMHGenericContextProvider genericContextProvider, IJEMHDomainRuleResolver fDomainRuleResolver) {
        super(aos, jda, cacheManager, apiAccessor, jemhStaticAccessor, scriptEngineManager, attachmentFixer, messageMgrUtils, genericContextProvider, fDomainRuleResolver);
    }
    
	@Override
	public int getFieldCount() {
		try {
			getFieldMap(); //do as its possible this can be called prior to getFieldMaps
			return fDirectiveCount;
		} catch (InvalidDirectiveDataException me) {
			LOG.error("Not able to count directives, processor failed: " + me.getLocalizedMessage(), me);
		}
		// -1 means the parse failed, as distinct from 0, which means no directives were found.
		return -1;
	}

	//--------------------------------------------------------------------------------------------------------------
	// Protected methods
	//--------------------------------------------------------------------------------------------------------------

	/**
	 * Gets a line number reader over the message body
	 *
	 * @return LineNumberReader
	 */
	protected LineNumberReader getLineNumberReader() {
		String body = getContext().getBody();
		return new LineNumberReader(new StringReader(body));
	}



	/**
	 * Parses the leading directive block once and caches it in fFieldMap. Afterwards
	 * fBodyLineNumberReader is left positioned for fixup.
	 */
	private Map<String, Object> getFieldMap() throws InvalidDirectiveDataException {
		try {
			boolean isMultilineDisabled = getContext().getConfig().isColonSuffixMultilineDisabled();
			if (fFieldMap == null) {
				fFieldMap = new HashMap<String, Object>();
				fBodyLineNumberReader = getLineNumberReader();
				// The mark covers the whole body, so reset works however far the parse has read.
				fBodyLineNumberReader.mark(getContext().getBody().length() + 1); //mark the start so processed lines can be skipped later
				String line = fBodyLineNumberReader.readLine();
				// 1-based number of the last line whose value was stored. 0 means none was stored,
				// and then the reader is not repositioned.
				int lastLineWithDirectives = 0;
				
				boolean amProcessingValues = false;
				
				if (line != null) {
					do {
						
						amProcessingValues = false;
						// The index is taken before the colon is swapped. replaceFirst swaps one
						// character for one, so it still marks the separator. For example,
						// "Project: FOO" gives key "project" and value "FOO".
						int colonIdx = line.indexOf(':');
						//Must ignore / break out as we get to content block
						boolean isDirective = colonIdx != -1; 
						KeyValuePair aliasValue = null;
						
						if (isDirective) {
							//-------------------------------------------------------------------------
							// Switch the first colon to an equals sign so the line can be
							// handled as key=value
							//-------------------------------------------------------------------------
							line = line.replaceFirst("\\:","=");

							//resolve any alias for the line
							aliasValue = getAliasFor(line);
							
							LOG.debug("Processing: " + line);
							
							String aKey = null;
							String aValue = null;
							
							// null returned for no alias
							if (aliasValue == null) {
								if (colonIdx != -1) {
									aKey = line.substring(0, colonIdx).toLowerCase().trim();
									aValue = line.substring(colonIdx + 1).trim();
								} else {
									aKey = line;
								}
							} else {
								//apply alias, if the value has '=' then move value onto key
								aKey = aliasValue.getKey();
								aValue = aliasValue.getValue();
								
								// An alias value such as "priority=High" replaces both parts,
								// giving key "priority" and value "High".
								if (aValue.indexOf('=') != -1) {
									aKey = aValue.substring(0, aValue.indexOf('=')).toLowerCase().trim();
									aValue = aValue.substring(aValue.indexOf('=') + 1).trim();
									
									LOG.info("Directive line [" + line + "] replaced using Alias key/value: [" + aKey + "=" + aValue + "]");
								} else {
									LOG.info("Directive line [" + line + "] has had key & value Aliases applied: [" + aKey 
										+ "=" + aValue + "]");
								}
								
							}
							//Process Values
							amProcessingValues = true;
							String correctedCaseKey = null;
							
							LOG.debug("Checking key: " + aKey);
							
							// Null means this is not a built-in directive, and the key is then
							// tried as a custom field in its lower-cased form.
							correctedCaseKey = getDirective(aKey); //lookup the potentially alias resolved key
							
							if (correctedCaseKey != null) {
								fFieldMap.put(correctedCaseKey, aValue);
								fDirectiveCount++;
								// LineNumberReader counts the lines read so far, so this is the
								// number of the line just handled, e.g. 2 for the second body
								// line.
								lastLineWithDirectives = fBodyLineNumberReader.getLineNumber();
							} else {
								LOG.debug("Got unknown key, possibly a Custom Field: '" + aKey + "' = " + aValue);
								if (aKey != null && isValidCustomField(aKey, aValue)) {
									fFieldMap.put(aKey, aValue);
									fDirectiveCount++;
									lastLineWithDirectives = fBodyLineNumberReader.getLineNumber();
								}
							}
							
							//-------------------------------------------------------------------------
							// Test for Multi Line
							//-------------------------------------------------------------------------
							
							//advance to the next line
							line = fBodyLineNumberReader.readLine();
							
							// 1st Check if we can have multiline - we cant if we dont have a key
							boolean keyMayHaveMultiLineValue = aKey != null && isKeyMultilineCapable(aKey);
							
							//handle multiline values if the key takes multiline and multiline is not disabled
							if (keyMayHaveMultiLineValue && !isMultilineDisabled) {
								// Uses the same key the single-line value went under, so a
								// collected multiline value overwrites that entry.
								line = handleMultiLineValues(correctedCaseKey != null ? correctedCaseKey : aKey, aValue, line);
							} else {
								//single value 
								if (correctedCaseKey != null) {
									LOG.info("Could not find Custom Field [" + correctedCaseKey + "] , ignoring.");
						 		}
							}
							if (amProcessingValues) {
								// Only one blank line is skipped. A second blank line has no colon
								// and ends the block unless scan-all is on.
								if (line != null && line.length() == 0) {
									//skip a single empty line
									line = fBodyLineNumberReader.readLine();
								}
							}
						} else {
							//not a directive line, advance
							line = fBodyLineNumberReader.readLine();
						}					
					} while (line != null && ((amProcessingValues && (line.indexOf(':') != -1)) || fScanAllBodyLinesForDirectives) );
					
					LOG.info("dropped out: " + line);
					
					//reset to last line with valid command
					if (line != null && lastLineWithDirectives > 0) {
						// LineNumberReader.reset also restores the line count to 0. Reading
						// lastLineWithDirectives lines then leaves the reader on the line after
						// the last stored directive; with 3, the next read returns line 4.
						fBodyLineNumberReader.reset(); //reset to the mark, then skip past the processed lines
						for (int i=0; i < lastLineWithDirectives; i++) {
							//step past all the lines we have processed
							line = fBodyLineNumberReader.readLine(); 
							LOG.info("ignoring already processed line: " + line);
						}
					}
				}//END If we had at least one line
			}
		} catch (IOException ioe) {
			LOG.error("Not able to count directives, processor failed: " + ioe.getLocalizedMessage(), ioe);
			// IOException is converted so callers only deal with InvalidDirectiveDataException.
			throw new InvalidDirectiveDataException("Unable to get email message stream: " + ioe.getLocalizedMessage());
		}
		return fFieldMap;
	}
	
	/**
	 * Method handles multiline values, gets next line until a valid directive is found, and
	 * stores the multiline value on aKey
	 * @throws IOException 
	 */
	private String handleMultiLineValues( String aKey, String aVal, String nextLine) throws IOException {

		// Does nothing when the directive was the last line, and returns null.
		if (aKey != null && nextLine != null) {
			StringBuilder multiLineContentTextBuff = new StringBuilder();		
			boolean hasDirective = false;
			
			do {
				LOG.debug("Testing line: " + nextLine);
				// Matches any line with a colon preceded by at least one character. Combining
				// marks are allowed so accented key names pass.
				hasDirective = nextLine.matches(DIRECTIVE_EXPRESSION);
				
				if (hasDirective) {
					//now dig a bit deeper
					hasDirective = isLineAValidDirective(nextLine);
				}
				if (!hasDirective) {
					// Each collected line is prefixed with a newline. "description:first" followed
					// by "second" and "third" stores "first\nsecond\nthird".
					multiLineContentTextBuff.append("\n").append(nextLine);
					nextLine = fBodyLineNumberReader.readLine();
					//test again, will be false if null, will contain a new match if not null
					if (nextLine != null && nextLine.matches(DIRECTIVE_EXPRESSION) && isLineAValidDirective(nextLine)) {
						// The directive line is returned unconsumed, so getFieldMap handles it as
						// the next directive.
						hasDirective = true; //will manage this forward when it returns!
					}
				}
				
			} while (!hasDirective && nextLine != null);			
			
			//if we got data of value then merge and store for key
			if (multiLineContentTextBuff.length() > 0) {
				//store, trim as every line hits append was after \n
				String storeVal = (aVal + multiLineContentTextBuff.toString()).trim();
				LOG.info("Storing [" + aKey + "] multiline value: " + storeVal); //-------could be sensitive
				fFieldMap.put(aKey, storeVal);
			}
		}
		
		return nextLine;
	}

	/**
	 * encapsulates test for key/value, returns false if not a match
	 * 
	 * @param nextLine line
	 * @return true if key was found (alias, customfield or inbuilt key)
	 */
	private boolean isLineAValidDirective(String nextLine){
		boolean hasDirective = true;
		//split into key and value on the colon
		String[] content =  nextLine.split(":");
		String cfName = content[0].trim();
		String cfValue = null;
		
		if (content.length > 1) {
			cfValue = content[1].trim();
		}
		
		LOG.debug("Found key [" + cfName + "] in multiline content, checking if is actual CF");
		boolean isValidCustomFieldNameAndValue = isValidCustomField(cfName, cfValue);
		boolean isValidDirective = getDirective(cfName) != null;
		//null returned for no alias
		boolean isValidAlias = getAliasFor(cfName) != null;

		// A line counts as a directive if it passes any one of the custom field, built-in or alias
		// checks.
		if (!isValidCustomFieldNameAndValue && !isValidDirective && !isValidAlias) {
			LOG.debug("Ignoring non-CF/unknown field/alias/bad value supplied: " + cfName);
			hasDirective = false;
		}		
		return hasDirective;
	}

	@Override
	public Collection<Map<String, Object>> getFieldMaps() throws FieldProcessorException {
		List<Map<String, Object>> processedMapList = new ArrayList<>();
		try {
			Map<String, Object> fieldMap = getFieldMap();
			
			processedMapList.add(fieldMap);
			
			if ( fFixup ) {
				// Receives the reader positioned after the processed directive lines, not at the
				// start of the body.
				fixup(fieldMap, fBodyLineNumberReader); //may throws invalidirective or EMH
			}
		} catch (InvalidDirectiveDataException|EMHProcessingFailureException e) {
			throw new FieldProcessorException(e);
			
		}
		LOG.debug("Fields Found:");
		
		for (Map.Entry<String, Object> entry : fFieldMap.entrySet()) {
			Object value = entry.getValue();
			if (value != null) {
				String aVal = value.toString();
				// Long values are cut for the log. A 100-character value logs its first 79
				// characters followed by " ...".
				LOG.debug("Key: " + entry.getKey() + " = " + (aVal.length() > 80 ? aVal.substring(0, 79) + " ..." : aVal));
			}
		}
		
		Collection<Map<String, Object>> additionalMaps = getAdditionalResultMaps();
		if (additionalMaps != null) {
			// The parsed directive map always stays first, ahead of any additional maps.
			processedMapList.addAll(additionalMaps);
		}
		return processedMapList;
	} 
	
	/**
	 * Must be set before the first getFieldCount or getFieldMaps call, because the parse result is
	 * cached.
	 */
	public void setScanAllBodyLinesForDirectives(boolean doit) {
		fScanAllBodyLinesForDirectives = doit;
	}
	
	//--------------------------------------------------------------------------------------------------------------
    // Abstract method implementations 
    //--------------------------------------------------------------------------------------------------------------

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
	
	/**
	 * When false, getFieldMaps returns the parsed map without fixup.
	 */
	void setFixup(boolean b) {
		fFixup = b;
	}
}
