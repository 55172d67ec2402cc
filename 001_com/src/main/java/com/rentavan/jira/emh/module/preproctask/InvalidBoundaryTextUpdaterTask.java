/*
 * Repairs multipart boundaries that end in extra dashes, which clash with the '--' that closes a
 * multipart body. filterHeader receives the top-level Content-Type value, strips trailing '--'
 * pairs from its boundary parameter, returns the shortened value and records the
 * original-to-shortened pair in fReplacements. filterPostProcessedMail then rewrites the raw text
 * in two passes: first every recorded boundary, then any Content-Type: multipart header in the
 * text whose quoted boundary ends in '-'. Each pass adds a single '--' after the last occurrence
 * of the new boundary, and filterHeader must run first for the first pass to have anything to do.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.preproctask.EmailHeaderUtil;
import com.rentavan.jira.emh.api.extension.preproctask.PreProcTaskFailureException;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Handles pre-proc filtering of the initial Content-Type header and of multipart boundaries with trailing dashes
 */
public class InvalidBoundaryTextUpdaterTask extends AbstractMailHeaderPreProcTask
{
  private static final Logger LOG = Logger.getLogger(InvalidBoundaryTextUpdaterTask.class);
  static final String CONTENT_TYPE = "Content-Type";
  static final String DBL_DASH = "--";
  /**
   * Maps an original boundary to its shortened form; filled by filterHeader and read by
   * filterPostProcessedMail on the same instance.
   */
  private Map<String, String> fReplacements = new HashMap<String, String>();

  /**
   * Only Content-Type headers are routed to filterHeader.
   */
  @Override
  public Set<String> getHeadersHandled()
  {
    Set<String> handled = new HashSet<String>();
    handled.add(CONTENT_TYPE);
    return handled;
  }

  @Override
  public void filterHeaders(List<PreProcHeaderBean> headerBeans, byte[] mailContent, int profileId)
  {
    // NO-OP
  }

  @Override
  public boolean isFilterPostProccessedMail()
  {
    return true;
  }

  @Override
  public boolean filterPostProcessedMail(EmailHeaderUtil emu, String content)
  {
    boolean changed = false;
    String replaced = content;
    // Note: we need to do an initial update in the case of the main mime multipart boundary text, if there is an invalid end
    for (String origBoundary: fReplacements.keySet())
    {
      String replacement = fReplacements.get(origBoundary);
      LOG.debug("replacing [" + origBoundary + "] with [" + replacement + "]");
      int foundIdx = replaced.indexOf(origBoundary);
      if(foundIdx >= 0)
      {
        // Pattern.quote makes dots, '=' and other characters in the boundary match literally.
        replaced = replaced.replaceAll(Pattern.quote(origBoundary), replacement);
        // find the last occurrence of replacement and substring it to allow for multiple instances of string
        int lastIdx = replaced.lastIndexOf(replacement);

        // Example: with 'abc----' recorded as 'abc', the delimiters become '--abc' and the closing
        // '--abc------' becomes '--abc--'; s2 then starts with that leftover '--', which is
        // dropped before one closing '--' is appended.
        String s1 = replaced.substring(0, lastIdx);
        String s2 = replaced.substring(lastIdx + replacement.length());
        if(s2.startsWith(DBL_DASH))
        {
          s2 = s2.substring(2);
        }

        replaced = s1.trim() + replacement  + DBL_DASH + s2;
      }
    }
    // Example: Content-Type: multipart/mixed;\tboundary="--------=BoundaryPydog1429292905.16------"
    // This expression looks for a mime multipart section whose boundary ends with '-': Content-Type: multipart/<anything>;\tboundary="<anything>-"
    LOG.debug("Replace main invalid mime mulitpart boundaries, next, internal boundaries");

    // Group 1 is the quoted boundary, which must end in '-'; each bracketed class needs one
    // character before 'Content-Type' and one after the closing quote, and only lowercase subtypes
    // such as 'mixed' match.
    String regexp = "[\n|\r\n]Content-Type: multipart/[a-z]+;\\s+boundary=\"(.*-)\"[\n|\r\n|]";
    // the line ending can vary depending on the email client sending the mail
    Pattern pattern = Pattern.compile(regexp);
    Matcher matcher = pattern.matcher(replaced);
    // The matcher keeps scanning the string it was created on, while each rewrite below goes into
    // replaced.
    while (matcher.find())
    {
      String matchedGroup = matcher.group(1);
      String updatedBounary = matchedGroup;
      // Strips every trailing dash, not only pairs: '=Boundary.16------' becomes '=Boundary.16'.
      while(updatedBounary.endsWith("-"))
      {
        updatedBounary = updatedBounary.substring(0, updatedBounary.length()-1);
      }
      if(!updatedBounary.equals(matchedGroup))
      {
        LOG.debug("saving matched group [" + matchedGroup + "] for replacement by [" + updatedBounary + "]");
        replaced = replaced.replaceAll(Pattern.quote(matchedGroup), updatedBounary);
        int lastIdx = replaced.lastIndexOf(updatedBounary);
        // the plus allows for the added end section boundary
        String s1 = replaced.substring(0,  lastIdx + updatedBounary.length());
        String s2 = replaced.substring(lastIdx + updatedBounary.length());
        // Dashes left after the last occurrence are dropped and exactly one '--' is added, so a
        // closing '--X--------' becomes '--X--' once 'X------' is shortened to X.
        while(s2.startsWith("-"))
        {
          s2 = s2.substring(1);
        }
        replaced = s1 + "--" + s2;
        changed = true;
      }
    }
    // The length check also reports a change when only the first pass altered the text.
    if(changed || replaced.length() != content.length())
    {
      getReport().addMessage("Pre-Processing Tasks", "[" + getName() + "] made boundary replacements");
      emu.setUpdatedBody(replaced);
      changed = true;
    }
    return changed; 
  }

  @Override
  public String filterHeader(String header, String incomingValue, IJEMHRuntimeConfig config, List<ConfigField> taskConfig) throws PreProcTaskFailureException
  {
    String ret = incomingValue;
    // Usual start of mail format: Content-Type: multipart/mixed;  boundary=\"--------=BoundaryPydog1429292905.16------\"
    if(header.equalsIgnoreCase(CONTENT_TYPE) && incomingValue != null && incomingValue.indexOf("boundary") != -1)
    {
      // Only a value with exactly one ';' is handled, as in 'multipart/mixed; boundary="..."'; a
      // value with further parameters is returned unchanged.
      String values[] = incomingValue.split(";");
      if(values.length == 2)
      {
        String origBoundaryStr = values[1];
        if(origBoundaryStr.indexOf('=') != -1)
        {
          // Everything after the first '=' is taken, so an '=' inside the quoted boundary is kept.
          origBoundaryStr = origBoundaryStr.substring(origBoundaryStr.indexOf('=') + 1).trim();
        }
        if(origBoundaryStr.startsWith("\""))
        {
          origBoundaryStr = origBoundaryStr.substring(1);
        }
        if(origBoundaryStr.endsWith("\""))
        {
          origBoundaryStr = origBoundaryStr.substring(0, origBoundaryStr.length()-1);
        }
        String boundary = origBoundaryStr;
        LOG.info("Testing boundary: " + boundary);
        // Removes dashes two at a time: '--=B.16------' loses three pairs to give '--=B.16', while
        // an odd count such as 'B---' leaves 'B-'.
        while(boundary.endsWith(DBL_DASH))
        {
          boundary = boundary.substring(0, boundary.length()-2);
        }
        if(!boundary.equals(origBoundaryStr))
        {
          LOG.debug("Computed replaced boundary [" + boundary + "] for existing boundary [" + origBoundaryStr + "]");
          fReplacements.put(origBoundaryStr, boundary);
          // The returned value keeps the text before 'boundary' and ends with the shortened
          // boundary in quotes.
          int bdryIdx = incomingValue.indexOf("boundary");
          // Note: the boundary value is quoted
          ret = incomingValue.substring(0, bdryIdx) + "boundary=\"" + boundary + "\"";
        }
      }
    }
    return ret;
  }

  @Override
  public List<ConfigField> getDefaultConfig()
  {
    // no config here, just coded stuff
    return null;
  }

  @Override
  public List<ConfigField> getDefaultConfig(int profileID)
  {
    return null;
  }

  @Override
  public String getKey()
  {
    return "jemh-mh-invalid-boundary-text-updater";
  }

  @Override
  public String getName()
  {
    return "Mime Multipart boundary updater";
  }

  public String getDescription()
  {
    return "Allows illegal mime mulitpart boundaries ( Content-Type: multipart/mixed;\tboundary=\"--------=BoundaryPydog1429292905.16------\") to be fixed dynamically";
  }

  public String getWiki()
  {
    return "https://docs.example/wiki/spaces/JEMH/pages/18251785/How+To+Use+Pre-Processing+Tasks#MIME-Multipart-Boundary-Updater";
  }
}
