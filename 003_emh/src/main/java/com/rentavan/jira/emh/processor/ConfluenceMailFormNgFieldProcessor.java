/*
 * Parses the leading block of a mail body into a map of field names to values, then passes the map
 * and the rest of the body to the inherited fixup step. getFieldMap reads the body once and treats
 * each line with a colon as a field, renamed through aliases and case-corrected through known
 * directives. It gathers multi-line description text and stops at the first line without a colon.
 * It then reopens the body and skips past the directive block, so fBodyLineNumberReader is left at
 * the first remaining line. The map and the reader are cached in fields, so getDirectiveCount and
 * extractFieldsAndBody share one parse.
 */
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
 *
 * Field processor - looks for Field Name alias defined in processor, then the XXXXX: directives, then body text
 *
 */
public class ConfluenceMailFormNgFieldProcessor extends AbstractFieldProcessorHelper {
    private static final Logger LOG = Logger.getLogger(ConfluenceMailFormNgFieldProcessor.class);

    /**
     * Built lazily by getFieldMap; null until the first call, after which the same map is returned
     * for the life of this instance.
     */
    private HashMap<String, Object> fFieldMap;
    /**
     * After getFieldMap this points just past the directive block, and extractFieldsAndBody hands
     * it to fixup.
     */
    private LineNumberReader fBodyLineNumberReader;

    public String getName() {
        return "ConfluenceMailFormNgFieldProcessor";
    }

    @Override
    public int getParsePriority() {
        return 1000;
    }

    @Override
    public int getDirectiveCount() {
        // Calling this runs the full parse and positions the body reader as a side effect; -1
        // means the body could not be parsed.
        try {
            return getFieldMap().size();
        } catch (InvalidDirectiveDataException me) {
            LOG.error("Not able to count directives, processor failed: " + me.getLocalizedMessage());
            me.printStackTrace();
            return -1;
        }
    }


    /**
     * Called twice per parse; each call must return a fresh reader at the top of the body, because
     * the skip loop after parsing counts lines from there.
     */
    protected LineNumberReader getLineNumberReader() throws MessagingException {
        return getMailUtils().getBodyLineReader(getMessage());
    }

    protected Map<String, Object> getFieldMap() throws InvalidDirectiveDataException {
        try {
        if (fFieldMap == null) {
            fFieldMap = new HashMap<String, Object>();
            String line = null;
            // create a single reader that we build up the map from, then continue to process from
            try {
                fBodyLineNumberReader = getLineNumberReader();
            } catch (MessagingException e) {
                throw new InvalidDirectiveDataException("Unable to read email body: " + e.getLocalizedMessage(), e);
            }

            // If the body has no lines, the map stays empty and the reader is not reopened.
            line = fBodyLineNumberReader.readLine();
            Object aliasValue;
            int colonIdx;
            // Line number of the last consumed directive or skipped blank line; after parsing,
            // this many lines are skipped in a fresh reader.
            int lastLineWithDirectives=0;

            if (line != null) {
                boolean amProcessingValues;
                String aKey;
                String aValue;
                boolean isDirective;


                // Each pass handles one line; the loop ends at the end of the body or at a line
                // without a colon, which leaves amProcessingValues false.
                do {
                    amProcessingValues = false;

                    colonIdx = line.indexOf(":");
                    isDirective = (colonIdx != -1);
                    aliasValue = null;
                    if (isDirective) {
                        // The alias lookup uses the raw text before the first colon, untrimmed and
                        // in its original case, so "Summary : x" looks up "Summary ".
                        aliasValue = getAliasFor(line.split(":")[0]);
                    }
                    // Aliases are looked up only for lines with a colon, so this holds exactly
                    // when the line contains a colon.
                    if (isDirective || (aliasValue != null)) {

                        LOG.info("Processing: " + line);

                        aKey = null;
                        aValue = null;

                        if (aliasValue == null) {
                            // For example, "Summary : Van broken" gives key "summary" and value
                            // "Van broken".
                            aKey = line.substring(0, colonIdx).toLowerCase().trim();
                            aValue = line.substring(colonIdx + 1).trim();
                        } else {
                            if (aliasValue instanceof String) {
                                aKey = (String) aliasValue;
                                aValue = line.substring(colonIdx + 1).trim();
                            }
                            // A String[] alias supplies both the key and a fixed value, ignoring
                            // the text after the colon.
                            if (aliasValue instanceof String[]) {
                                aKey = ((String[]) aliasValue)[0];
                                aValue = ((String[]) aliasValue)[1];
                            }
                        }


                        amProcessingValues = true;
                        String correctedCaseKey = null;
                        LOG.info("Checking key: " + aKey);
                        // A non-null result is the known spelling of the directive and becomes the
                        // map key; otherwise the lowercased key is stored as is.
                        correctedCaseKey = getDirective(aKey);
                        if (correctedCaseKey != null) {
                            LOG.info("Got known key: '" + aKey + "' = " + aValue);
                            fFieldMap.put(correctedCaseKey, aValue);
                            // getLineNumber counts the lines read so far, which here is the number
                            // of this directive's line.
                            lastLineWithDirectives=fBodyLineNumberReader.getLineNumber();
                        } else {
                            LOG.info("Got unknown key, possibly a Custom Field: '" + aKey + "' = " + aValue);
                            fFieldMap.put(aKey, aValue);
                            lastLineWithDirectives=fBodyLineNumberReader.getLineNumber();
                        }

                        line = fBodyLineNumberReader.readLine();

                        if (line != null) {
                            // Only the known directive "description" swallows the lines after it;
                            // its entry is replaced below with the joined text, each line ending
                            // in "\n".
                            if ((correctedCaseKey != null) && correctedCaseKey.equals("description")) {
                                // eat lines from the buffer, we will get the whole desc
                                StringBuilder descTextBuff = new StringBuilder();
                                descTextBuff.append(aValue+"\n");
                                boolean newDirectiveFound = false;
                                do {
                                    // check line - if we find a known directive, stop parsing and return what we have
                                    correctedCaseKey = null;
                                    if (line != null) {
                                        // directives are a single word of letters, followed by an optional whitespace,
                                        //   then a ':'
                                        isDirective = line.matches("^[a-zA-Z]+[\\s]?:.*");
                                        if (isDirective) {
                                            colonIdx = line.indexOf(":");
                                            aKey = line.substring(0, colonIdx).toLowerCase().trim();
                                            aValue = line.substring(colonIdx + 1).trim();
                                            amProcessingValues = true;
                                            LOG.info("Checking key: " + aKey);
                                            // Matching the pattern is not enough to end the
                                            // description; only a key that getDirective recognizes
                                            // does. That line is not consumed and becomes the next
                                            // line for the outer loop. "Due Date: x" never
                                            // matches, because the pattern allows no space inside
                                            // the key.
                                            correctedCaseKey = getDirective(aKey);
                                            if (correctedCaseKey != null) {
                                                newDirectiveFound=true;
                                            }
                                        }
                                        if (!newDirectiveFound) {
                                            descTextBuff.append(line+"\n");
                                            line = fBodyLineNumberReader.readLine();
                                        }
                                    }
                                } while ((line != null) && (!newDirectiveFound));

                                fFieldMap.put("description", descTextBuff.toString());
                            }
                        }
                    }

                    // One blank line after a directive is skipped and counted. A second blank line
                    // has no colon, so the next pass ends the block.
                    if ((amProcessingValues) &&
                (line != null) &&
                (line.length() == 0)) {
                        lastLineWithDirectives=fBodyLineNumberReader.getLineNumber();
                        line = fBodyLineNumberReader.readLine();
                    }

                } while ((line != null) && amProcessingValues);
                
                // now reset to start of message
                fBodyLineNumberReader.close();
                try {
                    // Reopening the body rewinds to its start, since the first reader has already
                    // read past the directive block.
                    fBodyLineNumberReader = getLineNumberReader();
                } catch (MessagingException e) {
                    throw new InvalidDirectiveDataException("Unable to read email body: " + e.getLocalizedMessage(), e);
                }

                // now read to the end of the directives
                if (lastLineWithDirectives > 0) {
                    // This reads lastLineWithDirectives lines, which includes a skipped blank line
                    // that follows the last directive. For example, if the last directive is on
                    // line 3 and line 4 is blank, it reads 4 lines. When the value is 0, the
                    // reader stays at the start.
                    for (int i=0; i<lastLineWithDirectives; i++) {
                        // These lines are discarded; only the reader's position matters.
                        line = fBodyLineNumberReader.readLine();
                    }
                }
                
            }
        }
        } catch (IOException ioe) {
            LOG.error("Not able to count directives, processor failed: " + ioe.getLocalizedMessage());
            ioe.printStackTrace();
            // Only the message text of the IOException is kept in the new exception.
            throw new InvalidDirectiveDataException("Unable to get email message stream: " + ioe.getLocalizedMessage());
        }
        return fFieldMap;
    }


    public List<Map<String, Object>> extractFieldsAndBody() throws InvalidDirectiveDataException, EMHProcessingFailureException {
        // The list always holds exactly one map.
        List<Map<String, Object>> processedMapList = new ArrayList<Map<String, Object>>();

        // fieldMap and fFieldMap are the same object, so any changes fixup makes appear in the
        // logged entries below.
        Map<String, Object> fieldMap = getFieldMap();
        processedMapList.add(fieldMap);

        // fixup receives the reader already positioned after the directive block, so it sees only
        // the remaining body text.
        fixup(fieldMap, fBodyLineNumberReader);

        LOG.info("Fields Found:");
        String aKey;
        for (Iterator<String> iterator = fFieldMap.keySet().iterator(); iterator.hasNext();) {
            aKey = iterator.next();
            LOG.info("Key: " + aKey + " = " + fFieldMap.get(aKey));
        }

        return processedMapList;
    }

}
