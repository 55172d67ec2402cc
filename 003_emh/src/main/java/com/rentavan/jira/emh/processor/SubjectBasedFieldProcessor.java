/*
 * Turns an email's subject line into a map of issue fields: each #key or #key=value token becomes
 * an entry, and the text around the tokens becomes the summary. getFieldMap builds the map once
 * and caches it, and as side effects it stores the message and a body line reader.
 * extractFieldsAndBody and getDirectiveCount both go through getFieldMap, so the reader is set
 * before extractFieldsAndBody hands it to fixup. Aliases from getAliasFor can rename a key or
 * supply a whole key and value pair.
 */
package com.rentavan.jira.emh.processor;

import com.rentavan.jira.emh.engine.AbstractFieldProcessorHelper;
import com.rentavan.jira.emh.service.EMHProcessingFailureException;
import com.rentavan.jira.emh.service.InvalidDirectiveDataException;

import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

public class SubjectBasedFieldProcessor extends AbstractFieldProcessorHelper
{
  private static final Logger LOG = Logger.getLogger(SubjectBasedFieldProcessor.class);
  private Message fMessage;
  private HashMap<String, Object> fFieldMap;
  /**
   * Null until getFieldMap has run; extractFieldsAndBody depends on that call having set it.
   */
  private LineNumberReader fBodyLineNumberReader;

  // matches two possible forms of text, to be parsed to give 'key' and 'value'
  public static String SUBJECT_DIRECTIVE_REGEXP = "([#]([A-Za-z0-9+-_]*))|([#]([A-Za-z0-9+-_]*)[=]([\"]([A-Za-z0-9,+-_ ]*)[\"]|[A-Za-z0-9,+-_]*)[ |])";
  /**
   * Group 1 is the whole first-form token including '#', and group 2 is the same token without it;
   * getFieldMap reads only these two groups.
   */
  private static final Pattern DIRECTIVE_REGEXP_PATTERN = Pattern.compile(SUBJECT_DIRECTIVE_REGEXP);

  protected LineNumberReader getLineNumberReader() throws MessagingException 
  {
    return getMailUtils().getBodyLineReader(getMessage());
  }

  /**
   * Output the subject of the message, always appending a space at the end,
   * for parsing convenience.
   * 
   * @throws MessagingException
   */
  protected String getSubject() throws MessagingException
  {
    // The added space lets the second regex form, which needs a space or '|' after its value,
    // match a directive that ends the subject.
    return fMessage.getSubject() + " ";
  }

  /**
   * Parses the subject line of the message for #key or #key=value directives
   * and collects them into a field map used to populate fields on JIRA issues.
   * Any subject text not consumed by directives becomes the summary, unless a
   * summary directive was given.
   * @throws InvalidDirectiveDataException 
   */
  protected Map<String, Object> getFieldMap() throws InvalidDirectiveDataException
  {
    // Only the first call parses; later calls return the same map object, so changes made by
    // callers persist.
    if (fFieldMap == null)
    {
      fMessage = getMessage();
      try
      {
        fBodyLineNumberReader = getLineNumberReader();
      } catch (MessagingException e)
      {
        throw new InvalidDirectiveDataException("Unable to read body content of email: " + e.getLocalizedMessage());
      }
      fFieldMap = new HashMap<String, Object>();

      // parse the subject part for #field=params
      String whatsLeft = null;
      try
      {
        whatsLeft = getSubject();
      } catch (MessagingException e)
      {
        throw new InvalidDirectiveDataException("Unable to get email subject: " + e.getLocalizedMessage());
      }
      String prefix = null;

      CharSequence currentSequence = whatsLeft.subSequence(0, whatsLeft.length());
      // The matcher walks the original subject once, while whatsLeft is cut down separately after
      // each match to collect the leftover summary text.
      Matcher m = DIRECTIVE_REGEXP_PATTERN.matcher(currentSequence);
      boolean found = false;
      do
      {
        LOG.debug("Subject line: " + whatsLeft);
        found = m.find();
        if (found)
        {
          LOG.debug("matches are found");
          // aKey still carries the '#' and, for #key=value tokens, the '=value' part; both are
          // split off below.
          String aKey = m.group(1);
          String aValue = null;

          Object aliasValue = getAliasFor(aKey.substring(1));

          if (aliasValue == null)
          {
            // The prefix is captured only once, from the text before the first directive. In 'Disk
            // full #priority=Major now ' it is 'Disk full', because the character just before '#'
            // is dropped and the rest is trimmed.
            if (prefix == null && whatsLeft.indexOf(aKey) > 0)
              prefix = whatsLeft.substring(0, whatsLeft.indexOf(aKey) - 1).trim();

            if (aKey.indexOf("=") != -1)
            {
              // Only the first '=' splits key from value, so '#x=a=b' gives key 'x' and value
              // 'a=b'.
              aValue = aKey.substring(aKey.indexOf("=") + 1);
              aKey = aKey.substring(1, aKey.indexOf("="));
            } else
            {
              aKey = aKey.substring(1);
            }
            // strip quotes off if they are there
            if (aValue != null && aValue.startsWith("\"") && aValue.endsWith("\""))
            {
              aValue = aValue.substring(1, aValue.length() - 1);
            }
          } else
          {
            if (aliasValue instanceof String)
            {
              aKey = (String) aliasValue;
              if (prefix == null && whatsLeft.indexOf(aKey) > 0)
                prefix = whatsLeft.substring(0, whatsLeft.indexOf(aKey) - 1).trim();
              // With a String alias, the alias becomes the key and the value is taken from group
              // 2.
              aValue = m.group(2);
              if (aValue != null && aValue.startsWith("\"") && aValue.endsWith("\""))
              {
                aValue = aValue.substring(1, aValue.length() - 1);
              }
            }
            if (aliasValue instanceof String[])
            {
              // A String[] alias supplies a fixed key in element 0 and a fixed value in element 1.
              aKey = ((String[]) aliasValue)[0];
              aValue = ((String[]) aliasValue)[1];
            }

          }
          LOG.debug("Got key: " + aKey + ", value=" + aValue);

          String correctedCaseKey = null;
          // Keys that equal a standard attribute, ignoring case, are stored in that attribute's
          // spelling, so '#PRIORITY' and '#priority' fill the same entry. A repeated key
          // overwrites the earlier value.
          for (int i = 0; i < STANDARD_JIRA_ISSUE_ATTRIBUTES.length; i++)
          {
            if (STANDARD_JIRA_ISSUE_ATTRIBUTES[i].equalsIgnoreCase(aKey))
            {
              correctedCaseKey = STANDARD_JIRA_ISSUE_ATTRIBUTES[i];
              break;
            }
          }
          if (correctedCaseKey != null)
          {
            LOG.info("Got known key: '" + aKey + "' = " + aValue);
            fFieldMap.put(correctedCaseKey, aValue);
          } else
          {
            LOG.info("Got unknown key, possibly a Custom Field: '" + aKey + "' = " + aValue);
            fFieldMap.put(aKey, aValue);
          }
          if (aValue != null)
          {
            // Cuts after the first occurrence of the value, so "Disk full #priority=Major now "
            // becomes " now ". A directive without a value is cut off after its token.
            whatsLeft = whatsLeft.substring(whatsLeft.indexOf(aValue) + aValue.length());
            LOG.debug("Subject line chomped, now: " + whatsLeft);
          } else
          {
            whatsLeft = whatsLeft.substring(whatsLeft.indexOf(m.group(1)) + m.group(1).length());
          }
        }
      } while (found);
      // An explicit summary directive wins. Otherwise the prefix and the trimmed leftover are
      // joined with a space, so 'Disk full #priority=Major now ' gives 'Disk full now'. Nothing is
      // stored when both are empty.
      if (!fFieldMap.containsKey("summary"))
      {
        whatsLeft = whatsLeft.trim();
        if (whatsLeft.length() + (prefix != null ? prefix.length() : 0) > 0)
        {
          fFieldMap.put("summary", (prefix != null ? prefix : "") + " " + whatsLeft);
        }
      }
    }
    return fFieldMap;
  }

  public List<Map<String, Object>> extractFieldsAndBody() throws InvalidDirectiveDataException, EMHProcessingFailureException
  {
    // The list holds exactly one entry, the cached field map. fixup then gets that map and the
    // reader stored by getFieldMap, which must therefore run first.
    List<Map<String, Object>> processedMapList = new ArrayList<Map<String, Object>>();
    Map<String, Object> extractedFieldMap = getFieldMap();
    processedMapList.add(extractedFieldMap);
    fixup(extractedFieldMap, fBodyLineNumberReader);

    LOG.info("Fields Found:");
    for (Iterator<String> iterator = fFieldMap.keySet().iterator(); iterator.hasNext();)
    {
      String aKey = iterator.next();
      LOG.info("Key: " + aKey + " = " + fFieldMap.get(aKey));
    }
    return processedMapList;
  }

  public int getDirectiveCount()
  {
    int fieldsFound;
    try
    {
      fieldsFound = getFieldMap().size();
      // The size less one: 'Disk full #priority=Major now ' yields the entries priority and
      // summary, so it returns 1. A failed parse returns -1.
      return fieldsFound - 1;
    } catch (InvalidDirectiveDataException me)
    {
      LOG.error("Not able to count directives, processor failed: " + me.getLocalizedMessage());
      me.printStackTrace();
      return -1;
    }
  }

  public String getName()
  {
    return "Subject based field processor #key=value";
  }

  public int getParsePriority()
  {
    return 2000;
  }
}
