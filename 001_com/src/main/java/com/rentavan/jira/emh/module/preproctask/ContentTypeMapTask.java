package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.extension.preproctask.EmailHeaderUtil;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.IMailDefinitions;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class ContentTypeMapTask extends AbstractMailHeaderPreProcTask implements IMailDefinitions{
	private static final Logger LOG = Logger.getLogger(ContentTypeMapTask.class);
	@SuppressWarnings("unused")
	private enum CONFIG_KEYS{ContentTypeMap, ApplyToBodyAlso} 

	/**
	 * ContentTypeMap values split on commas, each expected as "from=to".
	 */
	private String[] fMimeTypeMapValues=null;
	private boolean fFilterBody=false;
	private IJEMHInboundReport fReport;
	private String fBoundary=null;

	@Override
	public void init(IJEMHRuntimeConfig config, IJEMHInboundReport report, List<ConfigField> taskConfig) throws InitFailureException {
		super.init(config, report, taskConfig);
		fFilterBody = isFilterBody(taskConfig);
		fMimeTypeMapValues = getCSVMimeTypes(taskConfig);
		fReport = report;
	}

	@Override
	public Set<String> getHeadersHandled() {
		final Set<String> handled = new HashSet<>();
		handled.add("Content-Type");
		handled.add("From");
		handled.add("To");
		handled.add("Cc");
		handled.add("Subject");
		return handled;
	}

	@Override
	public boolean isFilterPostProccessedMail() {
		return fFilterBody;
	}

	@Override
	public boolean filterPostProcessedMail(EmailHeaderUtil emu, String mailContent) {
		boolean changed = false;
		if(fFilterBody){
			String working = mailContent;
			//fix up part mime types...
			working = updateCharTypes(working, fMimeTypeMapValues, fReport, this);
			//now match up any multi-parts...
			try {
				fBoundary = EMHMailAndUserUtils.getBoundary(mailContent);
				if(fBoundary!=null){
					try {
						// The appended CRLF becomes "\n" after normalisation, so a boundary line
						// at the very end of the content still matches boundaryPrefix+'\n'.
						working = ContentTypeMapTask.updateMultipartContentTypes(working+"\r\n" , fBoundary, fMimeTypeMapValues, fReport, this);
					} catch (IOException ioe) {
						LOG.error("Failed to read mail content, general IOE" ,ioe);
					}
				}
				//and set up for next pass..
				if(!working.contentEquals(mailContent)){
					emu.setUpdatedBody(working);
					changed = true;
				}
			} catch (Exception e) {
				LOG.error("Unable to read boundary from content mail" ,e);
			}
		}
		return changed;
	}

	@Override
	public String filterHeader(String header, String incomingValue, final IJEMHRuntimeConfig config, final List<ConfigField> taskConfig) {
		// This stays null only when incomingValue is null or init has not run. Once init has run,
		// the map is at least an empty array and an unmatched header falls back to incomingValue.
		String ret = null;
		if(incomingValue!=null){
			if(fMimeTypeMapValues!=null){
				if(header.equalsIgnoreCase("Content-Type")){
					for(final String mimeTypeMapValue : fMimeTypeMapValues){
						if(mimeTypeMapValue.indexOf('=')!=-1){
							// "cp932=MS962" splits into from "cp932" and to "MS962"; entries
							// without '=' are skipped.
							final String[] keyVal = mimeTypeMapValue.split("=");
							final String mapFrom = keyVal[0].trim();
							final String mapTo = keyVal[1].trim();
							// Three spellings are tried in order: bare, double-quoted, then
							// single-quoted. The replacement is always unquoted, so with
							// cp932=MS962, `text/plain; charset="CP932"` becomes `text/plain;
							// charset=MS962`.
							final String expectedSubStr = "charset="+mapFrom.toLowerCase();
							final String expectedSubStrDoubleQuote = "charset=\""+mapFrom.toLowerCase()+'"';
							final String expectedSubStrSingleQuote = "charset='"+mapFrom.toLowerCase()+'\'';
							final int charsetIdx = incomingValue.toLowerCase().indexOf(expectedSubStr);
							final int charsetIdxDoubleQuote = incomingValue.toLowerCase().indexOf(expectedSubStrDoubleQuote);
							final int charsetIdxSingleQuote = incomingValue.toLowerCase().indexOf(expectedSubStrSingleQuote);
							
							if(charsetIdx!=-1){
								ret = updateCharSet(charsetIdx, incomingValue, expectedSubStr, mapTo);
							}else if(charsetIdxDoubleQuote!=-1){
								ret = updateCharSet(charsetIdxDoubleQuote, incomingValue, expectedSubStrDoubleQuote, mapTo);
							}else if(charsetIdxSingleQuote!=-1){
								ret = updateCharSet(charsetIdxSingleQuote, incomingValue, expectedSubStrSingleQuote, mapTo);
							}
							// The first mapping that matches wins, and later entries are not
							// applied to this header.
							if(ret!=null){
								break;
							}
						}
					}
				}else if(
					header.equalsIgnoreCase("Subject") ||
					header.equalsIgnoreCase("From") ||
					header.equalsIgnoreCase("To") ||
					header.equalsIgnoreCase("Cc")
				){
					//try remove inline character encoding... =?CP932?B?...?=
					String working = incomingValue;
					for(final String mimeTypeMapValue : fMimeTypeMapValues){
						if(mimeTypeMapValue.indexOf('=')!=-1){
							final String[] keyVal = mimeTypeMapValue.split("=");
							final String mapFrom = keyVal[0].trim();
							final String mapTo = keyVal[1].trim();
							
							final String fromStr = "=?"+mapFrom+'?';
							// Encoded words such as "=?CP932?B?...?=" are matched in any letter
							// case. The search resumes after each replacement, so the loop ends
							// once no further occurrence remains.
							int nextIdx = working.toLowerCase().indexOf(fromStr.toLowerCase());
							do{
								if(nextIdx!=-1){
									final String msg = "Updating ["+header+"] index " + nextIdx +" with inline char encoding [" + mapFrom + "] to [" + mapTo + "]";
									LOG.debug(msg);
									final String toStr="=?"+mapTo+'?';
									final String prefix=working.substring(0,nextIdx);
									final String suffix=working.substring(nextIdx+fromStr.length());
									working = prefix+toStr+suffix;
									nextIdx = working.toLowerCase().indexOf(fromStr.toLowerCase(), nextIdx+toStr.length());
								}
							}while(nextIdx != -1);
						}else{
							LOG.info("ignore non key=value entry: " + mimeTypeMapValue);
						}
					}
					// The header value is returned trimmed.
					ret = working != null ? working.trim() : null;
				}
				if(ret == null){
					ret = incomingValue;
				}
			}
		}
		return ret;
	}

	@Override
	protected String getHeaderBlock(String message){
		String ret=null;
		// A CRLF blank line is used whenever one exists, even if an LF blank line appears earlier.
		int doubleRN = message.indexOf("\r\n\r\n");
		int doubleN = message.indexOf("\n\n");
		if(doubleRN!=-1){
			ret = message.substring(0, doubleRN);
		}else if(doubleN!=-1){
			ret = message.substring(0, doubleN);
		}
		return ret;
	}

	@Override
	protected String getContentBlock(String message){
		String ret=null;
		int doubleRN = message.indexOf("\r\n\r\n");
		int doubleN = message.indexOf("\n\n");
		if(doubleRN!=-1){
			// The content block starts at the blank line itself, so it includes the separator.
			ret = message.substring(doubleRN);
		}else if(doubleN!=-1){
			ret = message.substring(doubleN);
		}
		return ret;
	}

	/**
	 * lookup the config fields, and return the boolean value of the FilterBody config field.
	 * 
	 * @param taskConfig - config for this task
	 * @return boolean true if the body of the content is to be filtered also, otherwise false
	 */
	private boolean isFilterBody(List<ConfigField> taskConfig){
		// The last matching field that has a value decides the result. A matching field with a
		// null value stops the search and keeps the earlier result. Only "true", in any case,
		// parses as true.
		boolean ret = false;
		for(final ConfigField configField : taskConfig){
			if(configField.getName().equals(CONFIG_KEYS.ApplyToBodyAlso.name())){
				if(configField.getValue()!=null){
					ret = Boolean.parseBoolean(configField.getValue());
				}else{
					break; //stop at a matching field without a value
				}
			}
		}
		return ret;
	}

	private String[] getCSVMimeTypes(List<ConfigField> taskConfig) {
		for(final ConfigField configField : taskConfig){
			if(configField.getName().equals(CONFIG_KEYS.ContentTypeMap.name())){
				if(configField.getValue()!=null){
					// The first matching field is used; a null value gives an empty array, the
					// same as a missing field.
					return configField.getValue().split(",");
				}else{
					break; //break if we found the field
				}
			}
		}
		return new String[0];
	}

	@Override
	public List<ConfigField> getDefaultConfig() {
		final List<ConfigField> config = new ArrayList<>();
		final ConfigField mimeTypeMap = new ConfigField(CONFIG_KEYS.ContentTypeMap.name(), 
						"CSV value, eg: cp932=MS962,type2=other2", 
						"Define mime type mappings to apply", 
						null, null);
		mimeTypeMap.getAttributes().setFieldType(ConfigField.FieldType.text);
		mimeTypeMap.getAttributes().setWeight(40);
		config.add(mimeTypeMap);
		
		final ConfigField applyToBodyCb = new ConfigField(CONFIG_KEYS.ApplyToBodyAlso.name(), 
						"false", 
						"Apply this replacement in the body also", 
						null, null);
		applyToBodyCb.getAttributes().setFieldType(ConfigField.FieldType.checkbox);
		applyToBodyCb.getAttributes().setWeight(50);
		config.add(applyToBodyCb);
		return config;
	}

	@SuppressWarnings("unused")
	@Override
	public List<ConfigField> getDefaultConfig(int profileID) {
		return null;
	}

	@Override
	public String getKey() {
		return "jemh-mh-content-type";
	}

	@Override
	public String getName() {
		return "Content Type Mapper";
	}

	public String getDescription() {
		return "Filter invalid (really, for Java) email top level email header mime types " +
				"to some sane type that can be processed";
	}

	private String updateCharSet(final int charsetIdx, final String incomingValue, final String expectedSubStr, final String mapTo){
		// replace() swaps every copy of the matched text in its original case, not only the one at
		// charsetIdx, and the result is trimmed.
		final String ret = incomingValue.replace(incomingValue.subSequence(charsetIdx, charsetIdx+expectedSubStr.length()),"charset="+mapTo).trim();
		LOG.debug("Matched incoming mime type ["+incomingValue+"], converted to: " + ret);
		return ret;
	}

	public String getWiki() {
		return "https://wiki.vendor.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#Content-Type-Mapper";
	}
	
	/**
	 * remaps charset values found in thepart following each Multi-Part boundary.
	 * Also remaps valid handlers for those parts, ie: text/x-ms-vcalendar=text/calendar
	 * @param body - mgs body to process
	 * @param boundary - boundary
	 * @param replacementMimeTypeMapValues - mime mappings
	 * @param report - reporting
	 * @param preproctask - current pre-proc task
	 * @return - updated message
	 * @throws IOException - if reading the part headers fails
	 */
	public static String updateMultipartContentTypes(
			final String body, 
			final String boundary,
			final String[] replacementMimeTypeMapValues,
			final IJEMHInboundReport report, 
			final IJEMHMailHeaderPreProcTask preproctask) throws IOException{
		// Each pass handles one boundary line, so at most 50 parts are processed and any later
		// parts are left as they are.
		final int MAX_MULTIPART_LOOP_COUNT=50;//watch for lots of nesting and/or parsing issues...
		LOG.debug("processing multipart content-types");
		//sanitise for \n, enforce this separator..
		String working = body.replaceAll("\r\n", "\n");
		int nextPartIndex=0;
		boolean noMoreParts=false;
		if(boundary!=null && replacementMimeTypeMapValues!=null && replacementMimeTypeMapValues.length>0 && report!=null && preproctask!=null){
			int loopCount=0;
			final String boundaryPrefix="--"+boundary;
			do{
				//find next part...
				nextPartIndex = working.indexOf(boundaryPrefix+'\n',nextPartIndex+1); //+1 to move off from earlier index
				if(nextPartIndex==-1){
					nextPartIndex = working.indexOf(boundaryPrefix+"\r\n",nextPartIndex+1); //+1 to move off from earlier index
				}
				if(nextPartIndex!=-1){
					//found a part
					final int nextPartHeaderBlockEnd = working.indexOf("\n\n", nextPartIndex);
					if(nextPartHeaderBlockEnd!=-1){
						//found the end of this part
						//split out content and continue
						final String prefix = working.substring(0, nextPartIndex);
						// suffix starts at the blank line, so the trimmed header lines at 384
						// rejoin it without losing the separator.
						final String suffix = working.substring(nextPartHeaderBlockEnd);
						final StringBuilder headerLines = new StringBuilder();
						//get part headers text
						final String partHeaders = working.substring(nextPartIndex,nextPartHeaderBlockEnd);
						//do some line processing to get the header
						final LineNumberReader lnr = new LineNumberReader(new StringReader(partHeaders));
						String line = lnr.readLine();
						boolean updated=false;
						do{
							if(line!=null){
								String replacedValue = null; //use a new parent var for the charsets and mimetype matches to loop on - no arr(x2)
								// Only lines starting "content-type: " with exactly one space are
								// examined, in any letter case; folded continuation lines are
								// copied unchanged.
								if(line.toLowerCase().startsWith("content-type: ")){
							//part content type...
									//get part ContentType and CharSet... if any...
									String partContentType = line.substring(line.indexOf(' ')+1); //from first space on, ignore value..
									String partCharSet=null;
									//check for charset pass
									//get part CharSet first, if it is there...
									final int semiIndex = partContentType.indexOf(';');
									if(semiIndex!=-1){
										//handle charset processing...
										String remainder = partContentType.substring(semiIndex+1).trim();
										// "charset=\"UTF-8\""
										final int charsetIdx = remainder.toLowerCase().indexOf("charset");
										if(charsetIdx!=-1){
											//process content charset, assume it is not set as another header
											if(remainder.indexOf('=')!=-1){
												// For `text/plain; charset="CP932"` the remainder is
												// `charset="CP932"` and partCharSet becomes `CP932`.
												partCharSet = remainder.substring(charsetIdx).split("=")[1].split(";")[0].replace("\"", "").trim();
											}//else assume it is on the next line, TODO handle this case
										}
										//now handle content type...
										partContentType = partContentType.substring(0,semiIndex).trim();
									}
									if(partCharSet!=null){
										for(final String charSetMapValue : replacementMimeTypeMapValues){
											if(charSetMapValue.indexOf('=')!=-1){
												final String[] keyVal = charSetMapValue.split("=");
												final String mapFrom = keyVal[0].trim();
												final String mapTo = keyVal[1].trim();
												if(partCharSet.equalsIgnoreCase(mapFrom)){
													// The match ignores case but replace() does not, so
													// the line changes only where its text has the same
													// case as the configured mapFrom.
													replacedValue = line.replace(mapFrom, mapTo);
													final String msg = "Updating incoming Part charSet (index:"+nextPartIndex+") [" + mapFrom + "] to [" + mapTo + "]";
													report.addMessage("Pre-Processing Tasks","["+preproctask.getName() +"] "+msg);
													LOG.debug(msg);
												}
											}
										}
									}
									//process and update any mime type entries
									if(partContentType!=null){
										for(final String mimeTypeMapValue : replacementMimeTypeMapValues){
											if(mimeTypeMapValue.indexOf('=')!=-1){
												final String[] keyVal = mimeTypeMapValue.split("=");
												final String mapFrom = keyVal[0].trim();
												final String mapTo = keyVal[1].trim();
												if(partContentType.equalsIgnoreCase(mapFrom)){
													// A content-type mapping is applied on top of any
													// charset replacement already made to the same line.
													final String source = replacedValue!=null? replacedValue : line;
													replacedValue = source.replace(mapFrom, mapTo);
													final String msg = "Updating incoming Part ContentType (index:"+nextPartIndex+") [" + mapFrom + "] to [" + mapTo + "]";
													report.addMessage("Pre-Processing Tasks","["+preproctask.getName() +"] "+msg);
													LOG.debug(msg);
												}
											}
										}
									}
								}
								if(replacedValue!=null){
									updated=true;
									headerLines.append(replacedValue+'\n');
								}else{
									headerLines.append(line+'\n');
								}
								line = lnr.readLine();
							}
						}while(line!=null);
						if(updated){
							//found replacements, so set message back together..
							working = prefix+ headerLines.toString().trim() +suffix;
						}
						LOG.debug("ContentType Replacement: Full msg: \n-------------------------\n" 
								+ working 
								+ "\n------------------\n");
					}else{
						LOG.debug("no end \n\n found for part at index starting: " + nextPartIndex);
					}
				}else{
					LOG.debug("no more multiparts found");
					noMoreParts=true;
				}
				loopCount++;
			}while(nextPartIndex!=-1 && !noMoreParts && loopCount<MAX_MULTIPART_LOOP_COUNT);
			return working;
		}
		// Even with a null argument or an empty map, the text comes back with LF line endings.
		return working;
	}
	
	/**
	 * Fix charset encodings
	 * 
	 * @param body - body text
	 * @param charTypeMapValues - fixups
	 * @param report - reporting
	 * @param task - current pre-proc task
	 * @return - updated message
	 */
	public static String updateCharTypes(
			final String body, 
			final String[] charTypeMapValues,
			final IJEMHInboundReport report, 
			final IJEMHMailHeaderPreProcTask task){
		String working = body;
		// For each mapping only the first spelling found is used, but every copy of that exact
		// text is replaced. The body is trimmed after each replacement.
		for(final String charTypeMapValue : charTypeMapValues){
			if(charTypeMapValue.indexOf('=')!=-1){
				final String[] keyVal = charTypeMapValue.split("=");
				final String mapFrom = keyVal[0].trim();
				final String mapTo = keyVal[1].trim();
				String expectedSubStr = "charset=" + mapFrom.toLowerCase();
				int charsetIdx = working.toLowerCase().indexOf(expectedSubStr);
				if(charsetIdx==-1){
					expectedSubStr = "charset=\"" + mapFrom.toLowerCase()+"\"";
					charsetIdx = working.toLowerCase().indexOf(expectedSubStr);
					if(charsetIdx==-1){
						expectedSubStr = "charset='" + mapFrom.toLowerCase()+"'";
						charsetIdx = working.toLowerCase().indexOf(expectedSubStr);
					}
				}
				if(charsetIdx!=-1){
					final String msg = "Updating incoming CHARSET type [" + mapFrom + "] to [" + mapTo + "]";
					report.addMessage("Pre-Processing Tasks","["+task.getName() +"] "+msg);
					LOG.debug(msg);
					working = working.replace(working.subSequence(charsetIdx, charsetIdx+expectedSubStr.length()),"charset="+mapTo).trim();
				}
			}
		}
		return working;
	}

}
