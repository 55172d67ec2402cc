/*
 * Turns the body of an inbound email, or its first attachment, into one field map per CSV data row
 * so that a single message can create or update many issues. The first CSV line is the header:
 * processHeaderLine normalises each heading and counts how many match standard issue attributes or
 * custom fields, and parsing stops with an empty result when fewer than three match. Each later
 * row is split into cells and checked by validateRow. csvFixup then resolves issue and project
 * references, checks the sender's permissions and fills in a missing summary. Both methods write
 * to the shared report from init, so init must run before getFieldMaps.
 */
package com.rentavan.jira.emh.module.fieldproc;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.api.IJEMHFieldProcessorKeys;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.extension.fieldproc.FieldProcessorException;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.support.EMHAttachmentUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.IJEMHScriptEngineManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.JemhStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.mindprod.csv.CSVReader;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * The CSVFieldProcessor takes directives from the message body in CSV format.
 * Assuming headers are set to proper field names (either custom field name or
 * ID) and all rows are fixed length (length of header row first row) a best
 * effort attempt will be made to allow the creation of issues based on CSV
 * "directives". This will allow the creation of many issues using a single
 * email.
 * 
 */
public class CSVFieldProcessor extends AbstractFieldProcessor {

    private static final Logger   LOG                  = Logger.getLogger(CSVFieldProcessor.class);

    /**
     * The required number of known JIRA/custom field names found in header line
     * for required fields for issue create
     */
    private static final int      MINIMUM_DELIMITER_COUNT = 3;
    /**
     * The key is the name of the csv constant in the available-processors enum, so it lines up
     * with how processors are keyed elsewhere.
     */
    private static final String   HANDLER_KEY             = IJEMHFieldProcessorKeys.AvailableProcessors.csv.name();
    private static final String   HANDLER_NAME            = "Comma Separated Variable (CSV) Field Processor";
    private static final String   HANDLER_DESC            = "The CSV FieldProcessor takes directives in the body in CSV format, can trigger creation of many issues at once";

    /**
     * Recreated at the start of every getFieldMaps call, so it only ever holds the rows of the
     * most recent parse.
     */
    private Collection<Map<String, Object>> fFieldMapList         = null;
    private IssueManager          fIssueManager  = ComponentAccessor.getIssueManager();
    /**
     * Config and report are both assigned only in init; getFieldMaps and csvFixup dereference
     * them, so calling either before init fails.
     */
    private IJEMHRuntimeConfig      fConfig;
    private IJEMHInboundReport      fReport;

    public CSVFieldProcessor(IJEMHActiveObjectService aos,
            JiraDataAccessor jda,
            IJEMHCacheManager cacheManager,
            APIAccessor apiAccessor,
            JemhStaticAccessor jemhStaticAccessor,
            JEMHDataService jemhDataService,
            IJEMHScriptEngineManager scriptEngineManager,
            IJEMHAttachmentFixer attachmentFixer,
            MessageMgrUtils messageMgrUtils,
            IJEMHGenericContextProvider genericContextProvider,
            IJEMHDomainRuleResolver fDomainRuleResolver){
        super(aos, jda, cacheManager, apiAccessor, jemhStaticAccessor, 
                scriptEngineManager, attachmentFixer, messageMgrUtils, genericContextProvider, fDomainRuleResolver);
    }

    @Override
    public void init(IJEMHFieldProcessorContext context) {
        // The superclass init runs first so that getContext() and the helper accessors are ready
        // before the config and report are taken from the same context.
        super.init(context);

        fConfig = context.getConfig();
        fReport = context.getReport();
    }

    @Override
    public Collection<Map<String, Object>> getFieldMaps()
            throws FieldProcessorException {
        // A fresh list on each call means getFieldCount, which calls this method again, re-parses
        // the message rather than reusing earlier results.
        fFieldMapList = new ArrayList<Map<String, Object>>();
        String[] columnHeadings = null;

        try {
            String str = getContext().getBody();
            LOG.debug("CSV BODY: " + str);
            
            // With no body at all the empty list is returned at once, and any additional result
            // maps are skipped as well.
            if(str == null){
                LOG.error("No body content found");
                return fFieldMapList;
            }
            
            // A body that begins with this marker means the CSV text is the first attachment
            // rather than the body itself; the message must then carry at least one attachment or
            // processing fails.
            if(str.startsWith("useAttachmentFilename=true")){
                
                Map<String, String> ignored = new HashMap<String,String>();
                EMHAttachmentUtils.InlineAttachmentDTO attDto = getAttachmentUtils().getAttachments( getContext().getMessage(), str, ignored, getRelatedIssue() );
                MailUtils.Attachment[] atts = attDto.getAtts();
                if(atts.length > 0){
                    // use the first attachment
                    LOG.debug("Loading CSV from first attachment file");
                    // The attachment bytes are decoded with the platform default charset, because
                    // no charset is passed to the String constructor.
                    str = new String(atts[0].getContents()); 
                }else{
                    throw new MessagingException("CSV Parser got the hint that there was a CSV attachment, but no files were attached");
                }
            }

            // make a best effort to get the from address (used to identify the sending user)
            ApplicationUser senderUserObj = null;
            // Resolving the sender is best effort: if the from address cannot be read, the error
            // is logged, senderUserObj stays null and the rows simply carry no emailSenderAsUser
            // entry.
            try{
                InternetAddress fromAddress = FromAddressExtractor.getFromAddress(getContext().getMessage(), 
                    fConfig.getFromAddressParseOrder());
                String user = getMailUtils().getUserByEmail(fromAddress);
                if(user != null){
                    senderUserObj = getMailUtils().getUserByValue(user);
                }
            }catch(MessagingException me){
                LOG.error("Unable to get from: address (include in-reply-to: )", me);
            }
            
            CSVReader r = new CSVReader(new StringReader(str));
            String[] nextLine = null;
            int lineCount = 0;
            // The first line read becomes the header and every later line is a data row; lineCount
            // is only used for the debug log.
            while ((nextLine = r.getAllFieldsInLine()) != null) {
                if (columnHeadings == null) {
                    columnHeadings = nextLine;

                    // get the header row defines which will impact FieldProcessKey usage
                    int knownJiraKeyHeadingMatch = processHeaderLine(columnHeadings);
                    
                    // Example: the header "project,summary,Foo" with Foo unknown scores 2, which
                    // is below 3, so an empty list is returned. The report message is added only
                    // when at least one heading matched, so a body that is not CSV at all leaves
                    // no hint.
                    if(knownJiraKeyHeadingMatch < MINIMUM_DELIMITER_COUNT){
                        String msg =  "CSV Parser only found " + knownJiraKeyHeadingMatch
                              + " known JIRA fields (< " + MINIMUM_DELIMITER_COUNT + ") on the first CSV line";
                        LOG.debug(msg);
                        // report
                        if(knownJiraKeyHeadingMatch > 0){
                            getContext().getReport().addMessage("Field Processor", msg);
                        }
                        return fFieldMapList;
                    }
                    LOG.debug("columns: " + getContentAsString(columnHeadings));

                } else {
                    // Every data row must have exactly as many cells as the header, whether it has
                    // more or fewer; a mismatch aborts the whole parse, including rows that were
                    // already accepted.
                    if (columnHeadings.length != nextLine.length) {
                        LOG.debug("Header Row: " + getContentAsString(columnHeadings));
                        LOG.debug("Data Row: " + getContentAsString(nextLine));
                        throw new FieldProcessorException("Unable to process CSV line, expected " + columnHeadings.length + ", got MORE: " + nextLine.length);
                    }

                    // process a data row
                    Map<String, Object> values = new HashMap<String, Object>();
                    
                    // add in the from address to help find the user account
                    if(senderUserObj != null){
                        // The sender's user name is written into every row before the cells, so a
                        // column headed emailSenderAsUser would overwrite it.
                        values.put("emailSenderAsUser", senderUserObj.getName());
                    }
                    try {
                        Message message = this.getContext().getMessage();// cache the lookup 
                        
                        // Cell i is stored under heading i. This relies on the header having been
                        // trimmed and case-normalised by processHeaderLine.
                        for (int i = 0; i < columnHeadings.length; i++) {
                            Object obj = null;
                            // A cell holding a comma, which can only happen when it was quoted in
                            // the CSV, becomes a String array of its parts. Example: "a,b" under
                            // labels gives {"a","b"}. Cells under issueKey and summary always stay
                            // whole strings.
                            if (nextLine[i].indexOf(',') != -1
                                    && !columnHeadings[i].equalsIgnoreCase("issueKey")
                                    && !columnHeadings[i].equals("summary")) {
                                obj = nextLine[i].split(",");
                            } else {
                                obj = nextLine[i];
                            }
                            values.put(columnHeadings[i], obj);
                            
                            // make best effort or right issueKey directive
                            if (columnHeadings[i].equalsIgnoreCase("issueKey") && obj != null) {
                                // An issueKey cell that is exactly the empty string is removed
                                // from the row. Any other issueKey value is also stored under
                                // _jemh_directiveDefinedIssue, and csvFixup later swaps it for the
                                // matching Issue.
                                if(!values.remove(columnHeadings[i],"")){
                                    if(!values.remove(columnHeadings[i], new String[0])){
                                        values.put("_jemh_directiveDefinedIssue", obj);
                                    }
                                }
                            }
                        }
                        // Validation comes before the fixup, so rows without a project or issue
                        // key and a summary column never reach the permission checks. Its
                        // MessagingException is reported below and aborts every row.
                        validateRow(values);
                        // The message is looked up once per row and handed on, so the fixup can
                        // resolve the sender again without another context lookup.
                        csvFixup(message, values);
                        fFieldMapList.add(values);
                    } catch (MessagingException e) {
                        getContext().getReport().addMessage("Field Processor", e.getLocalizedMessage());
                        throw new FieldProcessorException("Problem processing message", e);
                    }
                }

                LOG.debug("Processed line:" + lineCount++);
            }
            
        } catch (EOFException e1) {
            LOG.debug("End of CSV reached.");
        } catch (IOException e1) {
            throw new FieldProcessorException("CSV Parser unable to get body from email: " + e1.getLocalizedMessage(), e1);
        } catch (MessagingException e) {
            throw new FieldProcessorException("Generic messaging exception processing message", e);
        }
        
        // get additional
        Collection<Map<String, Object>> additionalMaps = getAdditionalResultMaps();
        // Maps supplied by the superclass are appended after the CSV rows, and only when that call
        // returns non-null.
        if(additionalMaps != null){
            fFieldMapList.addAll(additionalMaps);
        }

        // done processing, return list
        LOG.debug("Returning field map with:" + fFieldMapList.size() + " entries");
       
        return fFieldMapList;
    }
    
    private void csvFixup(Message message, Map<String, Object> values) {
        Issue anIssue = null;
        InternetAddress fromAddress = null;
        String user = null;
        ApplicationUser userObj = null;
        // Captured once per row before any check runs. Because the outcome lives on the shared
        // report, once any row has been rejected, the permission checks for every later row are
        // skipped.
        boolean isAlreadyRejected = 
                fReport.getOutcome() != null && 
                fReport.getOutcome() == IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED;
        try {
            fromAddress = FromAddressExtractor.getFromAddress(message, 
                fConfig.getFromAddressParseOrder());
            user = getMailUtils().getUserByEmail(fromAddress);
            if(user != null){
                userObj = getMailUtils().getUserByValue(user);
            }
        } catch (MessagingException e) {
            LOG.error("unable to get from: address", e);
        }
        // Exactly one reference is checked, in this order of precedence: an issue key directive,
        // then parentIssueKey, then project. The key string is replaced in the map by the resolved
        // Issue object, and a key that does not resolve is left as its string.
        if(values.get("_jemh_directiveDefinedIssue") != null){
            anIssue = fIssueManager.getIssueByKeyIgnoreCase((String) values.get("_jemh_directiveDefinedIssue"));            
            if(anIssue != null){
                values.put("_jemh_directiveDefinedIssue", anIssue);
                // A missing edit permission only adds a hint and marks the outcome REJECTED; the
                // row stays in the returned list. When the sender is not known as a user, no check
                // is made at all.
                if(!isAlreadyRejected && 
                   userObj != null && !ComponentAccessor.getPermissionManager()
                        .hasPermission(ProjectPermissions.EDIT_ISSUES, anIssue, userObj)) {
                    this.fReport.addMessage("Hints", "The remote email sender [" + 
                            (fromAddress != null ? "address=" + fromAddress.getAddress() : "") + 
                            ", user=" + userObj.getName() + "] does not have the EDIT_ISSUE permission for ["
                            + anIssue.getKey() + "]");
                    this.fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                }
            }
        }else if(values.get("parentIssueKey") != null){
            anIssue = fIssueManager.getIssueByKeyIgnoreCase((String) values.get("parentIssueKey"));            
            if(anIssue != null){
                // When the parent resolves, its string is replaced by the Issue, and create
                // permission is checked against the parent's project rather than the parent issue
                // itself.
                values.put("parentIssueKey", anIssue);
                if(!isAlreadyRejected && 
                   userObj != null && !ComponentAccessor.getPermissionManager()
                        .hasPermission(ProjectPermissions.CREATE_ISSUES, anIssue.getProjectObject(), userObj)) {
                    this.fReport.addMessage("Hints", "The remote email sender [" + 
                            (fromAddress != null ? "address=" + fromAddress.getAddress() : "") + 
                            ", user=" + userObj.getName() + "] does not have the CREATE_ISSUE in project ["
                            + anIssue.getProjectObject().getKey() + "]");
                    this.fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                }
            }
            
        }else if(values.get("project") != null){
            // The project is looked up, and an unknown key rejected, only when a sender user was
            // resolved; with no such user the project value passes through unchecked.
            if(!isAlreadyRejected && userObj != null){
                Project po = ComponentAccessor.getProjectManager()
                        .getProjectObjByKeyIgnoreCase((String) values.get("project"));
                if(po == null){
                    this.fReport.addMessage("Hints", "The project cannot be found by key: " + 
                            values.get("project"));
                    this.fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                }
                else if(!ComponentAccessor.getPermissionManager()
                  .hasPermission(ProjectPermissions.CREATE_ISSUES, po, userObj)) {
                    this.fReport.addMessage("Hints", "The remote email sender [" + 
                            (fromAddress != null ? "address=" + fromAddress.getAddress() : "") +
                            ",user=" + userObj.getName() + "] does not have the CREATE_ISSUE in project ["
                            + po.getKey() + "]");
                    this.fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
                }
            }
        }
        
        // validate value and attempt to fix up if missing
        if(values.get("summary") == null || 
            ((String)values.get("summary")).trim().length() == 0){           
            String defaultSummary = fConfig.getDefaultSummary();
            if(defaultSummary != null && defaultSummary.trim().length() > 0){
                values.put("summary", defaultSummary.trim());
            }else{
                this.fReport.addMessage("Hints", "The issue could not be created because no non-whitespace summary was defined in the processed row and the profile doesn't have a default summary defined.");
                this.fReport.setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED);
            }
        }
    }

    /**
     * Used for debug logging of headers and mismatched rows. Example: {"a","b"} gives " 0=a 1=b".
     */
    private String getContentAsString(String[] arr) {
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            buff.append(" ").append(i).append("=").append(arr[i]);
        }
        return buff.toString();
    }

    protected String getBody() throws MessagingException, IOException {
        // Gets the body through the mail utilities, passing the related issue along with the
        // message.
        return getMailUtils().getBody(getContext().getMessage(), getRelatedIssue());
    }

    /**
     * Look at each column heading and decide if that will be used as a directive (lookup)
     * based on the heading that can match a known directive key (like KEY) or match a JIRA
     * custom field key (so that exact value is sent in as the directive key).
     * 
     * @param columnHeadings The array of column headings from the first CSV line
     * @return The number of known JIRA/custom field names found in header line
     */
    private int processHeaderLine(String[] columnHeadings) {

        int knownJiraKeyHeadingMatch = 0;
        for (int i = 0; i < columnHeadings.length; i++) {
            // Headings are trimmed in place, so the caller's array, which is also used as the map
            // keys, ends up holding the cleaned names.
            columnHeadings[i] = columnHeadings[i].trim();
            
            // test first it this matches any of the known standard field names
            boolean matched = false; 
            for(String aStandardAttrib : IJEMHFieldProcessorKeys.STANDARD_JIRA_ISSUE_ATTRIBUTES){
                if(columnHeadings[i].equalsIgnoreCase(aStandardAttrib)){
                    // The heading is rewritten to the canonical spelling of the standard
                    // attribute. Example: "PROJECT" becomes the listed spelling, which is why
                    // validateRow and csvFixup can use exact-case map lookups.
                    columnHeadings[i] = aStandardAttrib;
                    LOG.debug("found known jira field key: " + columnHeadings[i]);
                    knownJiraKeyHeadingMatch++;
                    matched = true;
                    break;
                }
            }
            // if standard attribute was not matched, look for a custom field
            if(!matched){
                // Custom field headings are counted but left as they are, so rows are keyed by
                // whatever name or id was written in the header.
                CustomField customField = this.getJiraDataAccessor().getCustomFieldByNameOrId(columnHeadings[i]);
                if(customField != null){
                    LOG.debug("found known custom field key: " + columnHeadings[i]);    
                    knownJiraKeyHeadingMatch++;
                }
            }
            
        }
        
        return knownJiraKeyHeadingMatch;
    }
    
    private void validateRow(Map<String, Object> values) throws MessagingException{
        LOG.debug("Validating csv row");
        
        //validate this looks like a proper issue values
        boolean hasProjectOrIssueKey = false;
        boolean hasSummary = false;
        // issueKey is only present here if its cell was non-empty, because an empty string was
        // removed earlier. parentIssueKey is present whenever the column exists, even if the cell
        // is blank.
        boolean hasIssueKey = 
                values.containsKey("parentIssueKey") ||
                values.containsKey("issueKey");
        // the header's standard field names were set to their own case by processHeaderLine
        
        if(values.containsKey("project") || hasIssueKey){
            hasProjectOrIssueKey = true;
        }
        if (values.containsKey("summary")){
            hasSummary = true;
        }
        
        
        // Only the presence of the keys is checked here. An empty summary passes this point and is
        // handled by the default summary logic in csvFixup.
        if(!hasProjectOrIssueKey || !hasSummary){
            throw new MessagingException("Row does not contain enough"
                + " information to build an issue (hasProjectOrIssueKey:"+hasProjectOrIssueKey 
                +", hasSummary:"+hasSummary+"). This may affect expected directives from" +
                " being set properly and defaults are used (if set).");
        }
    }

    @Override
    public int getFieldCount() {        
        int counter = 0;
        try {
            // The count is the total number of entries across all maps, including
            // emailSenderAsUser and _jemh_directiveDefinedIssue. Example: two rows of 4 entries
            // each give 8. Because this calls getFieldMaps, it re-parses the message and can add
            // report messages again.
            Collection<Map<String, Object>> map = getFieldMaps();
            Iterator<Map<String, Object>> iterator = map.iterator();
            while(iterator.hasNext()){
                Map<String, Object> anIssueMap = iterator.next();
                counter += anIssueMap.size();
            }
        } catch (FieldProcessorException me) {
            LOG.error("Not able to count directives, processor failed: " + me.getLocalizedMessage(), me);
            // A result of -1 tells the caller that parsing failed, which is different from 0 for a
            // message with no usable rows.
            return -1;
        }
        return counter;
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
