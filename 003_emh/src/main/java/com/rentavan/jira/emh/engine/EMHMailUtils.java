/*
 * Helpers for turning an incoming mail into issue data: mapping the X-Priority header onto JIRA
 * priorities, extracting the body with leading blank lines removed, flattening multipart content
 * to text, building a description, recording message IDs for threading and picking which recipient
 * addressed this handler. An instance holds the configuration and the addressee regular
 * expressions, which are read once at construction and used by getJemhAddressee and its helpers.
 * The character replacement table is loaded once per class from the classpath and shared by all
 * instances.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.jira.ManagerFactory;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.service.util.handler.RegexCommentHandler;
import com.atlassian.mail.MailUtils;
import com.rentavan.jira.emh.service.EMHConfiguration;
import com.opensymphony.util.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericValue;

public class EMHMailUtils
{
	private static final Logger LOG = Logger.getLogger(EMHMailUtils.class);
    
    public static final String TO_COLON = "to:";
    public static final String TEXT_SLASH_PLAIN = "text/plain";
    
    private static final String EMH_CHAR_REPLACEMENT_PROPERTY_FILENAME = "emhCharacterReplacementMap.properties";
    
    private final EMHConfiguration fConfig;
    /**
     * Copied from the configuration once in the constructor, so later configuration changes are
     * not seen; null means every recipient matches.
     */
    private final String[] fJemhAddresses;

    /**
     * Keys are replaced by their values in text decoded by hand from badly encoded parts. The
     * table stays empty if the properties file is not found.
     */
    private static final Properties UTF7_REPLACEMENTS = new Properties();

    static {
        
        // The context class loader of whichever thread first loads this class decides where the
        // file is searched for.
        ClassLoader aCL = Thread.currentThread().getContextClassLoader();
        InputStream is = aCL.getResourceAsStream(EMH_CHAR_REPLACEMENT_PROPERTY_FILENAME);
        if(is != null) {
            try (is)
            {
                UTF7_REPLACEMENTS.load(is);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        } else {
            LOG.warn("Unable to find character mapping file: " + EMH_CHAR_REPLACEMENT_PROPERTY_FILENAME);
        }
    }
    
    public EMHMailUtils(EMHConfiguration config) {
        fConfig = config;
        fJemhAddresses = fConfig.getJemhAddresseeRegexps();
    }
    
    
    public String getPriority(Message message) throws MessagingException {
        
        
        ConstantsManager constantsManager = ManagerFactory.getConstantsManager();

        String[] xPrioHeaders = message.getHeader("X-Priority");
        if (xPrioHeaders != null && xPrioHeaders.length > 0)
        {
            final String priorityHeader = xPrioHeaders[0];
            int priorityValue =  Integer.parseInt(TextUtils.extractNumber(priorityHeader));

            // Zero is treated as no stated priority and maps to the configured system default, not
            // to the general default used when the header is absent.
            if (priorityValue == 0)
            {
                return fConfig.getDefaultSystemPriority();
            }

            Collection priorities = constantsManager.getPriorities();

            Iterator priorityIt = priorities.iterator();
            // Scales the header's 1 to 5 range onto however many priorities exist, rounding up.
            // With X-Priority 3 and 5 priorities, ceil(3/5*5)=3; with 4 priorities, ceil(0.6*4)=3.
            // A value of 7 with 5 priorities gives 7, which is clamped to 5 below.
            int priorityNumber = (int) Math.ceil(((double)(priorityValue) / 5.0) * (double) priorities.size());
            if (priorityNumber > priorities.size())
            {
                priorityNumber = priorities.size();
            }
            
            String priority = null;
            // Walks the priorities in the order the constants manager returns them and keeps the
            // ID of the priorityNumber-th one.
            for (int i=0; i< priorityNumber; i++)
            {
            	GenericValue o = (GenericValue) priorityIt.next();
            	priority = o.getString("id");
            }

            return priority;
        }
        return fConfig.getDefaultPriority();
    }

    public MailUtils.Attachment[] getAttachments(Message message) throws MessagingException, IOException
    {
        return MailUtils.getAttachments(message);
    }
    
    /**
     * Get a LineNumberReader so we can iterate the message line by line
     * @param message we're looking at.
     * @return
     * @throws MessagingException
     */
    public LineNumberReader getBodyLineReader(Message message) throws MessagingException
    {
    	LineNumberReader r = null;
    	// Any NullPointerException in this block, including one from a null message, is rethrown
    	// as a MessagingException, so callers handle only that one type.
    	try {
	        String body = null;
	        try {
	            // An IOException here is printed and leaves body null, which is then reported as a
	            // MessagingException.
	            body = getBody(message);
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        if(body == null) {
	            throw new MessagingException("Unable to process message, body was null. from: " + message.getFrom() + ", subject: " + message.getSubject());
	        }
	        
	        r = new LineNumberReader(new StringReader(body));
    	} catch(NullPointerException npe) {
    	
    		if(message != null) {
    			throw new MessagingException("Unable to process message from " + message.getFrom() + " subject: " + message.getSubject() + " Got a NPE.");
    		} else {
    			throw new MessagingException("Message was null");
    		}
    	}
        return r;
    }
    
    /**
     * parses out the body of an email message
     * 
     * Leading empty lines are removed, up to the configured maximum.
     * 
     * @param message
     * @return
     * @throws MessagingException
     * @throws IOException
     */
    public String getBody(Message message) throws MessagingException, IOException
    {
    	// Uses JIRA's body extraction, then trims up to getEatEmptyBodyLinesMax blank lines from
    	// the top; a maximum of zero or less keeps the body as it is.
    	String body = MailUtils.getBody(message);
    	
    	int eatCount = fConfig.getEatEmptyBodyLinesMax();
    	if(eatCount > 0) {
    	    LineNumberReader r = new LineNumberReader(new StringReader(body));
    	    
    	    
    	    int readCount = 0;
    	    int emptyCount = 0;
    	    String aLine = null;
    	    boolean lineIsEmpty = false;
    	    // Counts leading whitespace-only lines, but never more than eatCount; the loop stops
    	    // at the first non-empty line or once the limit is passed. For example, with eatCount
    	    // 2 and body "\n\n\nHi", lines one and two are counted and line three exceeds the
    	    // limit, so emptyCount is 2.
    	    do{
    	        aLine = r.readLine();
    	        readCount++;
    	        lineIsEmpty = (aLine != null && aLine.trim().length() == 0);
    	        if(lineIsEmpty && readCount <= eatCount) {
    	            emptyCount++;
                }
    	    } while(lineIsEmpty && readCount <= eatCount);
    	    
    	    if(emptyCount > 0) {
                LOG.info("Removing " + emptyCount + " (" + eatCount + " max) empty leading body lines");
                int fromIdx = 0;
                
                // Skips one newline per counted line: with emptyCount 2, fromIdx ends at 2 and the
                // body becomes "\nHi". A carriage return before each newline is removed along with
                // it.
                for (int i = 0; i < emptyCount; i++)
                {
                    int idx = body.indexOf("\n", fromIdx);
                    if(idx != -1)
                        fromIdx = idx+1;
                    
                }
                
                if(fromIdx > 0)
                    body = body.substring(fromIdx, body.length());
    	    }
    	}
    	
        return body;
    }
    
    
    public String getMimeMessageAttachmentAsText(Message message) throws IOException, MessagingException
    {
        LOG.info("------------ Processing part --------------");
        Object content = message.getContent();
        LOG.info("Got content: " + content.getClass());
        
        List<String> parts = new ArrayList<String>();
        
        // Only MimeMultipart content produces text; any other content gives an empty string.
        if (content instanceof MimeMultipart) {
            MimeMultipart mp = (MimeMultipart) content;
            
            int bpParts = mp.getCount();
            LOG.debug(bpParts + " parts found.");
            
            for (int i = 0; i < bpParts; i++)
            {
                BodyPart bpx = mp.getBodyPart(i);
                Object bpxContent = null;
                // If the part declares a charset Java cannot decode, the raw stream is decoded by
                // its Content-Transfer-Encoding header when there is one, then read by hand with
                // cheapBodyExtract.
                try {
                    bpxContent = bpx.getContent();
                } catch(UnsupportedEncodingException uee) {
                    /* known correctable problem, ignore. handle below.
                     * seems to be some problems with weird 
                     * encode-related character codes, so this code tries 
                     * to clean it up
                     */
                    LOG.debug("Encoding problem (correctable), need to parse out text: " + uee.getLocalizedMessage());
                    String[] vals = bpx.getHeader("Content-Transfer-Encoding"); // QUOTED-PRINTABLE, 8bit, etc
                    if(vals != null && vals.length > 0) {
                        // the encoding that is stated in the part header is invalid, so have to parse by hand.
                        String contentType = vals[0];
                        
                        try (InputStream is = MimeUtility.decode(bpx.getInputStream(), contentType)) {
                            bpxContent = cheapBodyExtract(is);
                        }
                    } else {
                        
                        // the encoding that is stated in the part header is invalid, so have to parse by hand.
                        bpxContent = ""+cheapBodyExtract(bpx.getInputStream());
                    }
                } 
                
                // Parts that are not text, a nested message (flattened by recursion) or a
                // multipart with a usable text/plain part contribute a literal question mark.
                String strData = "?";
                if(bpxContent instanceof String) {
                    strData = bpxContent.toString();
                } else if(bpxContent instanceof MimeMessage) {
                    LOG.debug("Found another mime component, recursing:");
                    strData = getMimeMessageAttachmentAsText((MimeMessage)bpxContent);
                } else if(bpxContent instanceof Multipart) {
                    // For a nested multipart, only its first non-attachment text/plain part is
                    // used.
                    BodyPart textPart = getFirstPartWithType((Multipart) bpxContent, TEXT_SLASH_PLAIN);
                    if(textPart != null && textPart.getContent() instanceof String) {
                        strData = textPart.getContent().toString();
                    }
                }
                
                LOG.info(strData);
                parts.add(strData);
            }
        }
        
        // Joins the parts in order with no separator between them.
        StringBuffer buff = new StringBuffer();
        for(Iterator<String> iterator = parts.iterator(); iterator.hasNext();)
        {
            String str = iterator.next();
            buff.append(str);
        }
        return buff.toString();
    }
    
    /**
     * reads the stream into a string and applies the configured character replacements.
     * 
     * @param input
     * @return
     * @throws IOException
     */
    private String cheapBodyExtract(InputStream input) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int c = 0;
        while((c = input.read()) != -1) {
            baos.write(c);
        }
        
        byte [] bytes = baos.toByteArray();
        
        for(byte b : bytes) {
            if(b < 32 || b > 127) {
                b = (byte) '?';
            }
        }
        
        // Decodes the bytes with the platform default charset.
        String s = new String(bytes);
        
        // Every key found in the text is replaced by its value. Properties iterates in no set
        // order, so overlapping keys may be applied in any order.
        for(Iterator<?> iterator = UTF7_REPLACEMENTS.keySet().iterator(); iterator.hasNext();)
        {
            String aKey = (String) iterator.next();
            CharSequence toBeReplaced = aKey.subSequence(0, aKey.length());
            String replacement = UTF7_REPLACEMENTS.getProperty(aKey);
            CharSequence replacedWith = replacement.subSequence(0, replacement.length());
            s = s.replace(toBeReplaced, replacedWith);
        }
        
        return s;
    }
    
    /**
     * @param address
     * @return name part of address. e.g. blah@company.example will return 'blah'.
     */
    public String getNamePartOfAddress(InternetAddress address) {
    	String addressStr = address.getAddress();
        int atIdx = addressStr.indexOf('@');
        
        // For "blah@host" this gives "blah". An address starting with '@' gives the whole address,
        // and one without '@' gives null.
        String name = null;
        if(atIdx != -1) {
            name = addressStr.substring(0, atIdx);
            if(name.length() == 0)
                name = addressStr;
        }
        return name;
    }
    
    /**
     * 
     * @param message
     * @return description of issue including header of EMH info and 'from' address
     * @throws javax.mail.MessagingException
     */
    public String getDescription(AbstractFieldProcessor processor, String reporterID, Message message) throws MessagingException
    {
        StringBuffer b = new StringBuffer();
        
        // note which processor handled the mail
        if(fConfig.isIndicateWhichHandlerProcessedMail())
            b.append("(i) *Pocessed by EMH processor: name="+processor.getName()+", priority="+processor.getParsePriority()+"*\n");
        
        // Uses the raw body from JIRA's MailUtils, so the leading blank-line removal in getBody
        // does not apply to descriptions.
        String description = MailUtils.getBody(message);
        
        description = recordFromAddressForAnon(reporterID, message, description);
        b.append(description);
        return b.toString();
    }
    
    private String recordFromAddressForAnon(String reporterID, Message message, String description) throws MessagingException
    {
        
        String defaultReporter = fConfig.getDefaultReporterUserName();
        
        // Only issues reported as the configured default reporter get the sender note, so the real
        // address is kept when the mail could not be tied to a user.
        if(defaultReporter != null && defaultReporter.equals(reporterID)) {
            description = description + "\n[Created via e-mail ";
            if(message.getFrom() != null && message.getFrom().length > 0) {
                description = description + "received from: " + message.getFrom()[0]+ "]";
            } else {
                description = description + "but could not establish sender's address.]";
            }
        }
        
        return description;
    }

    public void recordMessageId(String type, Message message,Long issueId) throws MessagingException
    {
        String[] messageIds = message.getHeader("Message-Id");

        // Nothing is recorded without a Message-Id header. Only the first value is used, and the
        // sender address is passed as null when the message has no From.
        if (messageIds != null && messageIds.length > 0)
        {
        	Address[] froms = message.getFrom();
        	String fromAddress = null;
        	if(froms != null && froms.length > 0) {
        		fromAddress =  ((InternetAddress)froms[0]).getAddress();
        	}
            // Links the message ID to the issue in JIRA's mail thread manager under the given
            // type.
            ManagerFactory.getMailThreadManager().createMailThread(type, issueId, fromAddress, messageIds[0]);
        }
    }
    
    /**
     * retrieve InternetAddress matching emh config to apply processor
     * @param message
     * @return
     * @throws MessagingException 
     */
    public InternetAddress getJemhAddressee(Message message) throws MessagingException
    {
    	InternetAddress ia = null;
    	
        // With addressee patterns configured, the first matching TO recipient wins, then the first
        // matching CC recipient, or null if none match. Without patterns, the first TO recipient
        // is returned whatever it is, or null if there is none.
        if(fJemhAddresses != null) {
        	// iterate addresses till we find the right match patch
        	ia = getRegexpMatchJemhAddressFrom(message.getRecipients(Message.RecipientType.TO));
        	if(ia == null) {
        		ia = getRegexpMatchJemhAddressFrom(message.getRecipients(Message.RecipientType.CC));
        	}
        } else {
            // just pick the first to address.
            Address[] toAddresses = message.getRecipients(Message.RecipientType.TO);
            if(toAddresses != null && toAddresses.length > 0) {
                ia = (InternetAddress) toAddresses[0];
            }
        }
        return ia;
    }
    
    public boolean isAddressJemhAddresseeMatch(InternetAddress ia)
    {
    	boolean isMatch = false;
    	if(fJemhAddresses != null) {
        	String strAddress = ia.getAddress();
        	for (int j = 0; j < fJemhAddresses.length; j++)
			{
				// String.matches needs the whole address to match, so a pattern like support@.*
				// matches "support@host" but not "x.support@host".
				if(strAddress.matches(fJemhAddresses[j])) {
					isMatch = true;
					break;
				}
			}
    	} else {
    	    // no specific addressee matches were set, so take everyone.
    	    isMatch = true;
    	}
    	return isMatch;
    }
    
    private InternetAddress getRegexpMatchJemhAddressFrom(Address[] addressees)
    {
    	InternetAddress ia = null;
    	
    	// A null recipient array yields null, and each address must be an InternetAddress for the
    	// cast to succeed.
    	if(addressees != null) {
	    	for (int i = 0; i < addressees.length; i++)
			{
				InternetAddress anAddress = (InternetAddress) addressees[i];
				if(isAddressJemhAddresseeMatch(anAddress)) {
					ia = anAddress;
					break;
				}
			}
    	}
    	
    	return ia;
    }
    
  
    
    /**
     * 
     * Utility method that retrieves the text content of a mime multipart which relies on header "Content-Type".
     *
     * @param message message
     * @param mimeType text mime type
     * @return the text content of the mime multipart or <tt>null</tt> if no parts match the given mime type.
     * @throws MessagingException If there is a problem retrieving the content
     * @throws IOException If there is a problem retrieving the content.
     */
    protected static Object getMessageContent(Message message, String mimeType) throws MessagingException, IOException
    {
        Object content = null;
        String contentType = message.getContentType();
        if (message != null && contentType != null)
        {
            // Content types are lowercased before the prefix check, so "text/plain; charset=UTF-8"
            // matches "text/plain"; mimeType itself must be lowercase to match.
            if (contentType.toLowerCase().startsWith(mimeType))
                content = message.getContent();
            else if (message.getContentType().toLowerCase().startsWith(MULTIPART_ALTERNATE_CONTENT_TYPE))
            {
                Multipart multipart = (Multipart) message.getContent();
                BodyPart part = getFirstPartWithType(multipart, mimeType);
                if (part != null)
                    content = part.getContent();
            }
        }
        return content;
    }

    /**
     *  Return the first non-attachment body part in the specified multipart that matches the given mime type content type or null if not found.
     *
     * @param multipart
     * @param mimeType
     *
     * @return
     *
     * @throws MessagingException
     */
    protected static BodyPart getFirstPartWithType(Multipart multipart, String mimeType) throws MessagingException
    {
        int n = multipart.getCount();
        for (int i = 0; i < n; i++)
        {
            BodyPart part = multipart.getBodyPart(i);
            if (part != null)
            {
                String contentType = part.getContentType();
                // Parts whose disposition is attachment are skipped even when their type matches,
                // while parts with no disposition are accepted.
                if (!"attachment".equals(part.getDisposition())
                            && contentType != null && contentType.toLowerCase().startsWith(mimeType))
                    return part;
            }
        }
        return null;
    }
    
    /**
     *
     * utilise JIRA's built in RegexCommentHandler to do this.
     *
     * @param initialBody
     * @param regex
     * @return
     */
    protected static String regexStrip(String initialBody, String regex)
    {
        // Configures a new handler on each call and returns the body as that handler splits it
        // with the given regex.
        RegexCommentHandler regexStripper = new RegexCommentHandler();
        regexStripper.setSplitRegex(regex);

        return regexStripper.splitMailBody(initialBody);
    }
 
    
    protected static final String KEY_REGEX = "splitregex";

    /**
     * Lazily matches text running from From: through Sent: to Subject:, across newlines, and is
     * written between slashes.
     */
    protected static final String OUTLOOK_STRIP_REGEX = "/From:(.|\\n)*?Sent:(.|\\n)*?Subject:/";

    protected static final String OUTLOOK_META_TAG = "<meta name=Generator content=\"Microsoft Word 12 (filtered medium)\">";
    protected static final String MULTIPART_ALTERNATE_CONTENT_TYPE = "multipart/alternative";
    
    protected static final String TEXT_CONTENT_TYPE = "text/plain";
    protected static final String HTML_CONTENT_TYPE = "text/html";
}
