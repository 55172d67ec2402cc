package com.rentavan.jira.emh.module.fieldproc;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.KeyValuePair;
import com.rentavan.jira.emh.api.extension.fieldproc.FieldProcessorException;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHMessageManager;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Parses #name=value and [#name=value] directives out of the message subject into one field map.
 * Directives that are rejected or not recognised are written back into the leftover subject, and
 * that leftover text can become the summary.
 */
public class SubjectBasedFieldProcessor extends AbstractFieldProcessor {

	private static final Logger LOG = Logger.getLogger(SubjectBasedFieldProcessor.class);
	
	private static final String HANDLER_KEY = IJEMHFieldProcessorKeys.AvailableProcessors.subject.name();
	private static final String HANDLER_NAME = "Subject based field processor #key=value";
	private static final String HANDLER_DESC = "The Subject FieldProcessor supports Directives supplied through #key=value in the subject";

	private HashMap<String, Object> fFieldMap;
	private LineNumberReader fBodyLineNumberReader;

	private Set<String> fAllCfNames;
	
	private CustomFieldManager fCustFieldManager;
	
	private IJEMHRuntimeConfig fConfig;

	private IJEMHMessageMetaData fMessageMetaData;

    private int fDirectiveCount = 0;

	public SubjectBasedFieldProcessor(IJEMHActiveObjectService aos, 
			JiraDataAccessor jda, 
            IJEMHMessageManager mailManager,
			IJEMHCacheManager cacheManager, 
			APIAccessor apiAccessor,
			JemhStaticAccessor jemhStaticAccessor,
			JEMHDataService jemhDataService, 
			IJEMHScriptEngineManager scriptEngineManager,
			IJEMHAttachmentFixer attachmentFixer,
			MessageMgrUtils messageMgrUtils,
			IJEMHGenericContextProvider contextProvider,
			IJEMHDomainRuleResolver fDomainRuleResolver) {			
		
		            super(aos, jda, cacheManager, apiAccessor, jemhStaticAccessor, scriptEngineManager, attachmentFixer, messageMgrUtils, contextProvider, fDomainRuleResolver);
        
		// [#DIR=some val] [#SUMMARY See if this works] yyyx #DIR2 = val2 xxx"
		try {
			// A failure here is only logged at debug level. fAllCfNames then stays null, so the
			// next getCustomFieldNames call tries to build it again.
			fCustFieldManager = ComponentAccessor.getCustomFieldManager();
			fAllCfNames = getCustomFieldNames();
		} catch (Exception e) {
			LOG.debug("testing", e);
		}
	}

	/**
	 * The set is built once per instance. Custom fields added after that are not in it.
	 */
	protected Set<String> getCustomFieldNames () {
		if (fAllCfNames == null) {
			fAllCfNames = new HashSet<String>();
			List<CustomField> allFields = fCustFieldManager.getCustomFieldObjects();
			Iterator<CustomField> iterator = allFields.iterator();
			while (iterator.hasNext()) {
				CustomField customField = iterator.next();
				fAllCfNames.add(customField.getName());
			}			
		}
		return fAllCfNames;
	}

	@Override
	public void init(IJEMHFieldProcessorContext context) {
		//set the context
		super.init(context);
		// This must run before getFieldMap, because getSubject reads fMessageMetaData.
		fConfig = context.getConfig();
		fMessageMetaData = fConfig.getMessageMetaData();
	}
	
	protected LineNumberReader getLineNumberReader() {
		return new LineNumberReader(new StringReader(getContext().getBody()));
	}

	protected String getSubject() {
		// The trailing space makes sure a directive at the very end is closed by a space. Without
		// it, the end-of-input branch closes the directive without appending its last character,
		// so "#priority=high" would lose the final "h".
		return fMessageMetaData.getSubject() + " ";
	}

	private Map<String, Object> getFieldMap() {

		IJEMHRuntimeConfig config = getContext().getConfig();
		StringBuilder remainingSubject = new StringBuilder();
		String originalSubject = null;
		// The subject is parsed once per instance, and later calls reuse fFieldMap. Both
		// getFieldCount and getFieldMaps rely on this.
		if (fFieldMap == null) {
			//we haven't processed yet this message
			fFieldMap = new HashMap<String, Object>();
			fBodyLineNumberReader = getLineNumberReader();
			originalSubject = getSubject();
			char currChar, nextChar;		

			StringBuilder directiveNameBuff = new StringBuilder();
			StringBuilder directiveValueBuff = new StringBuilder();

			int len = originalSubject.length();
			boolean inBracket = false,
					inDirective = false,
					equalsFound = false,
					inQuote = false; 
					
			for (int i = 0; i < len; i++) {
				currChar = originalSubject.charAt(i);
				nextChar = 0;
				if ((i+1) < len) {
					nextChar = originalSubject.charAt(i+1);
				}
				switch (currChar) {
					case '[':
						// A "[" opens a bracketed directive only when '#' follows it directly. Any
						// other "[" stays as subject text.
						if (!inBracket && nextChar == '#') {
							//this is the start of an inline directive
							inBracket = true;
							inDirective = true;
							// Skipping the append keeps directive characters out of the leftover
							// subject.
							continue;
						}
						break;
						
					case ']':
						// A "]" closes the directive only when a space or the end of the subject
						// follows. Otherwise it falls through and is kept as subject text.
						if (inBracket && inDirective && (nextChar == 0 || nextChar == ' ')) {
							//this is the end of a bracketed directive
							inDirective = false;
							equalsFound = false;
							inQuote = false;
							handleDirective(config, remainingSubject, directiveNameBuff, 
									directiveValueBuff, inBracket, inQuote);
							inBracket = false;
							//reset the buffers after handling is done
							directiveNameBuff = new StringBuilder();
							directiveValueBuff = new StringBuilder();
							continue;
						}
						break;
						
					// Quote characters never reach the leftover subject. After '=', a quote
					// followed by more text opens a quoted value. A quote followed by a space or
					// the end closes the directive, as in #summary="two words".
					case '"':
						if (inDirective) {
							if (equalsFound) {
								directiveValueBuff.append(currChar);
								if (nextChar != 0 && nextChar != ' ') {
									inQuote = true;
								} else {
									//this is the start/end of a value
									inBracket = false;
									inDirective = false;
									equalsFound = false;
									inQuote = false;
									handleDirective(config, remainingSubject, directiveNameBuff, 
											directiveValueBuff, inBracket, inQuote);
									//reset the buffers after handling is done
									directiveNameBuff = new StringBuilder();
									directiveValueBuff = new StringBuilder();
								}
							} 
						} 
						continue;
					
					// Outside quotes, a new '#' first flushes any pending name and value, so
					// "#a=1#b=2" gives two directives. Inside quotes the '#' is kept as part of
					// the value.
					case '#':
						//this is an independent directive
						if (!inDirective) {
							//this is the start of an inline directive					
							inDirective = true;
							continue;
						} else {
							//we only handle a multivalue if it is inside a quote pair
							if (inQuote) {
								//if we are inside a quoted value, retain
								directiveValueBuff.append(currChar);
							} else {
								inDirective = true;
								if (directiveNameBuff.length() > 0 && directiveValueBuff.length() > 0) {
									//we have the name and value so handle directive
									inBracket = false;
									equalsFound = false;
									inQuote = false;
									handleDirective(config, remainingSubject, directiveNameBuff, 
											directiveValueBuff, inBracket, inQuote);					
								}
								//reset the buffers after handling is done
								directiveNameBuff = new StringBuilder();
								directiveValueBuff = new StringBuilder();
							}
						}			
						continue;
						
					case '=':
						// Only the first '=' separates the name from the value. A later '=' falls
						// through to the subject text.
						if (inDirective && !equalsFound) {
							equalsFound = true;
							continue;
						} 
						break;

					default:
						// Characters before '=' build the name. After '=', an unquoted space
						// outside brackets ends the value, but inside brackets spaces are kept, so
						// "[#DIR=some val]" gives the value "some val".
						if (inDirective) {
							//we have found either Name or Value
							if (!equalsFound || (!inQuote && nextChar == '#') || (i+1) >= len || 
									(equalsFound && currChar == ' ' && nextChar == '[') || 
									(equalsFound && !inBracket && !inQuote && currChar == ' ')) {
								//we are in the name part of the directive, or at a value character before a '#'
								if (((i+1) >= len) || currChar == ' ') {
									//this is the end of a directive
									inBracket = false;
									inDirective = false;
									equalsFound = false;
									inQuote = false;
									handleDirective(config, remainingSubject,
											directiveNameBuff, directiveValueBuff,
											inBracket, inQuote);	
									//reset the buffers after handling is done
									directiveNameBuff = new StringBuilder();
									directiveValueBuff = new StringBuilder();
								} else {
									//note: the lack of an else enforces cleaning out whitespace
									(equalsFound ? directiveValueBuff : directiveNameBuff).append(currChar);
								}
							} else {
								//we are in the value part of the directive
								directiveValueBuff.append(currChar);
							}
							continue;
						}
						break;

				}					
				//wasn't in a directive, don't build up duplicate trailing white space
				if (!remainingSubject.toString().endsWith(" ") || currChar != ' ') {
					remainingSubject.append(currChar);
				}
			}													
		} 
		// If no directive was stored, the whole original subject becomes the fallback summary.
		if (originalSubject == null) {
			// the subject was already parsed by an earlier call
		} else if (fFieldMap.size() == 0) {
			fFieldMap.put("_jemh_FallbackSummary", originalSubject.trim());
		} else if (!fFieldMap.containsKey("summary")) {									
			// The leftover subject becomes the summary only when no related issue exists or a
			// parentIssueKey was given.
			if ((getContext().getRelatedIssue() == null || fFieldMap.containsKey("parentIssueKey"))) {
				String val = remainingSubject.toString().trim();
				if (val.trim().length() > 0) {
					fFieldMap.put("summary", val.trim());
				} else {
					//nothing left in the subject and no summary set, use default summary if available
					fFieldMap.put("_jemh_FallbackSummary", config.getDefaultSummary() != null ? 
							config.getDefaultSummary() : "No summary provided!"); //TODO Translate!								
				}
			}
		}
						
		return fFieldMap;
	}
	
	/**
	 * Resolves one parsed directive (underscore handling, quote stripping, alias, white/blacklist,
	 * name matching). It stores the directive in fFieldMap or writes it back into the leftover
	 * subject.
	 */
	private void handleDirective (IJEMHRuntimeConfig config,
			StringBuilder remainingSubject, 
			StringBuilder directiveNameBuff, 
			StringBuilder directiveValueBuff, 
			boolean inBracket, 
			boolean valueQuoted) {
		
		String origName = directiveNameBuff.toString().trim();
		String origValue = directiveValueBuff.toString().trim();
		
		// now try to parse out the key/value pair
		
		String directiveNameStr = origName;
		//if this doesn't start with customfield_, then
		//replace underscores with spaces
		if (!origName.startsWith("customfield_")) {
			// Underscores stand for spaces in field names, so "#Due_Date" becomes "Due Date".
			// Names starting with customfield_ keep their underscores.
			directiveNameStr = origName.replaceAll("_", " ");
		}
		String directiveValStr = origValue;
		// Quotes are removed only when the value both starts and ends with one.
		if (directiveValStr != null && 
				directiveValStr.startsWith("\"") &&
				directiveValStr.endsWith("\"")) {
			//strip the surrounding quotes
			directiveValStr = directiveValStr.substring(1, directiveValStr.length()-1);
		}
		
		LOG.debug(directiveNameStr + " = " + directiveValStr);					
		
		//look for possible alias
		Object aliasValue = getAliasFor(directiveNameStr.trim());
		// If the alias value contains '=', it supplies both name and value and replaces the
		// directive's own value. For example, an alias value "priority=High" gives the name
		// priority and the value High.
		if (aliasValue instanceof KeyValuePair) {
			KeyValuePair aliasVal = (KeyValuePair) aliasValue;
			
			String aliasValueStr = aliasVal.getValue();
			if (aliasValueStr.indexOf('=') == -1) {
				//directive is aliased to a directive name only
				LOG.info("Directive [" + directiveValStr + "] aliased to [" + aliasVal.getKey() + " = " + aliasVal.getValue() +"]");									
				directiveNameStr = aliasVal.getValue();
			} else {
				//directive is aliased to a name=value pair
				String[] actualKeyVal = aliasValueStr.split("=", 2);
				directiveNameStr = actualKeyVal[0].trim();
				directiveValStr = actualKeyVal[1].trim();
			} 
		}
		
		
		String correctedCaseKey = null;
		
		//Before wasting any time "correcting" value retrieved,
		//first off, see if this directive is even valid
		if (!isValidDirective(config, directiveNameStr)) {
			updateRemaining(remainingSubject, inBracket, valueQuoted, origName, origValue);
		} else if (directiveNameStr != null) {
			LOG.debug("Got key: [" + directiveNameStr + "], value=[" + directiveValStr + "]");									
			//try to allow a few mistakes by normalizing
			if (!directiveNameStr.toLowerCase().startsWith("customfield_")) {
				for (int i = 0; i < STANDARD_JIRA_ISSUE_ATTRIBUTES.length; i++) {
					if (STANDARD_JIRA_ISSUE_ATTRIBUTES[i].equalsIgnoreCase(directiveNameStr)) {
						correctedCaseKey = STANDARD_JIRA_ISSUE_ATTRIBUTES[i];
						break;
					}
				}
			} else {
				correctedCaseKey = directiveNameStr.toLowerCase();
			}
			if (directiveValStr != null) {	
				//we got a value so..
				if (correctedCaseKey != null) {
					//We are recognizing the directive
					LOG.debug("Got known key: " + directiveNameStr);									
					fFieldMap.put(correctedCaseKey, directiveValStr.trim());
                    // Only stored directives are counted. getFieldCount returns this, not the map
                    // size, which may also hold a fallback summary.
                    fDirectiveCount++;
				} else {									
					//maybe this is a CF specified by name (CF always start with customfield_ so wouldn't get here)
					LOG.debug("Got unknown key, possibly a Custom Field: " + directiveNameStr);									
					String matchedCfName = null;
					// let's see if we've seen a CF with this name before
					// if we have, add it to the list
					matchedCfName = getDirective(directiveNameStr);
					if (matchedCfName != null) { 
                        fDirectiveCount++;
						fFieldMap.put(matchedCfName, directiveValStr);
					}
					else {
						updateRemaining(remainingSubject, inBracket, valueQuoted, origName, origValue);					}
				}
			} else {									
				LOG.debug("No associated value found for possible alias [" + directiveValStr + "]");									
				updateRemaining(remainingSubject, inBracket, valueQuoted, origName, origValue);
			}
		}
	} 
	
	/**
	 * Writes the directive back as text, with a space before it when needed and always one after.
	 * For example, name "foo" and value "bar" become " #foo=bar ".
	 */
	private void updateRemaining(StringBuilder remainingSubject, boolean inBracket, 
			boolean valueQuoted, String origName, String origValue) {
		String curr = remainingSubject.toString();
		if (curr.length() > 0 && !curr.endsWith(" ")) {
			remainingSubject.append(" ");
		}
		if (inBracket) {remainingSubject.append("[");}
		remainingSubject.append("#" + origName);
		// A name-only directive is written back without '='.
		if (origValue.length()>0) {
			remainingSubject.append("=");
			if (valueQuoted) {
				remainingSubject.append("\"" + origValue + "\"");
			} else {
				remainingSubject.append(origValue);
			}

		}
		if (inBracket) {remainingSubject.append("]");}
		remainingSubject.append(" ");
	}
	
	/**
	 * A non-empty whitelist admits only the names it lists. The blacklist is checked after that.
	 * Both compare without regard to case, and a null or empty list imposes nothing.
	 */
	private boolean isValidDirective(IJEMHRuntimeConfig config, String directive) {
		boolean isValid = true;

		String[] blacklistDirectives = config.getBlacklistDirectives();
		String[] whitelistDirectives = config.getWhitelistDirectives();

		//test the whitelist if available
		if (whitelistDirectives != null && 
				whitelistDirectives.length > 0) {
			//we must verify the directive is on the whitelist
			boolean matched = false;
			for (int i = 0; i < whitelistDirectives.length; i++) {
				if (whitelistDirectives[i].equalsIgnoreCase(directive)) {
					matched = true;
					break;
				}
			}
			isValid = matched;
		}
		
		//only check the blacklist if we are configured to 
		//and if whitelisting has passed or was not configured
		if (isValid && 
				blacklistDirectives != null && 
				blacklistDirectives.length > 0) {
			//verify it is not on the blacklist
			for (int i = 0; i < blacklistDirectives.length; i++) {
				if (blacklistDirectives[i].equalsIgnoreCase(directive)) {
					isValid = false; //it is on the blacklist, DENY it thru!
					break;
				}
			}
		}

		
		return isValid;
	}

	
	@Override
	public Collection<Map<String, Object>> getFieldMaps() throws FieldProcessorException {
		Collection<Map<String, Object>> processedMapList = new ArrayList<Map<String, Object>>();
		try {
			Map<String, Object> extractedFieldMap = getFieldMap();
			processedMapList.add(extractedFieldMap);
			// getFieldMap must run first, because it creates fBodyLineNumberReader. The map is
			// added before fixup, so fixup's changes to the same map are returned.
			fixup(extractedFieldMap, fBodyLineNumberReader);
		} catch (InvalidDirectiveDataException | EMHProcessingFailureException e) {
			throw new FieldProcessorException(e);
		}
		LOG.debug("Fields Found:");
		for (Iterator<String> iterator = fFieldMap.keySet().iterator(); iterator.hasNext();) {
			String aKey = iterator.next();
			LOG.debug("Key: " + aKey + " = " + fFieldMap.get(aKey));
		}
		
		Collection<Map<String, Object>> additionalMaps = getAdditionalResultMaps();
		if (additionalMaps != null) {
			processedMapList.addAll(additionalMaps);
		}		
		
		return processedMapList;
	}
	
	

	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor#getFieldCount()
	 */
	@Override
	public int getFieldCount() {
		// Parsing first ensures fDirectiveCount has been filled.
		this.getFieldMap();
		return fDirectiveCount;
	}

	@Override
	public String getName() {
		return HANDLER_NAME;
	}
	
	@Override
	public String getKey() {
		return HANDLER_KEY;
	}

	public String getDescription() {
		return HANDLER_DESC;
	}

}
