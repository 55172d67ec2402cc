/*
 * Finds email template files and event names for a numeric event id, using an XML mapping file
 * read from the classpath and falling back to Jira's event type manager when no mapping fits. The
 * raw XML text is cached in a static field shared by all instances, while each instance turns it
 * into a mapping bean anew on every call to getEmailTemplateMappings. Every lookup method calls
 * getEmailTemplateMappings first, then scans its mappings in file order and takes the first match.
 */
package com.rentavan.jira.emh.engine.support;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.rentavan.jira.emh.engine.support.tmpl.EmailTemplateMappingBean;
import com.rentavan.jira.emh.engine.support.tmpl.Template;
import com.rentavan.jira.emh.engine.support.tmpl.TemplateMapping;
import com.rentavan.jira.emh.engine.support.tmpl.TemplateName;
import com.rentavan.jira.emh.engine.support.tmpl.TemplateType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class JiraSystemEmailTemplateUtil {
  private static final String EMAIL_TEMPLATE_ID_MAPPINGS_FILE = "email-template-id-mappings.xml";
  /**
   * Stays null if the resource is missing or unreadable, so the read is tried again on the next
   * call; once set, it is never refreshed.
   */
  private static String gText = null;
  private static final Logger LOG = Logger.getLogger(JiraSystemEmailTemplateUtil.class);

  /**
   * Overwritten on each successful unmarshal; if unmarshalling fails, the value from the previous
   * call is returned, which is null on a first call.
   */
  private EmailTemplateMappingBean gEmailTemplateMappingBean = null;

  public EmailTemplateMappingBean getEmailTemplateMappings() {
    try {
      if (gText == null) {
        // Resources here and below are looked up through the class loader of ComponentAccessor,
        // not through this class's own loader.
        try (InputStream stream = ComponentAccessor.class.getClassLoader().getResourceAsStream(EMAIL_TEMPLATE_ID_MAPPINGS_FILE)) {
          if (stream != null) {
            gText = IOUtils.toString(stream, StandardCharsets.UTF_8);
          }
        } catch (IOException e) {
          LOG.error("Unable to load EMAIL_TEMPLATE_ID_MAPPINGS_FILE : " + e.getLocalizedMessage(), e);
        }
      }

      // Unmarshalling runs on every call, even when the text is already cached; the listed classes
      // make up the JAXB context for the mapping tree.
      gEmailTemplateMappingBean = (EmailTemplateMappingBean) JAXBContextLoader.unmarshall(gText, EmailTemplateMappingBean.class,
          TemplateMapping.class, TemplateName.class, Template.class, TemplateType.class);
    } catch (ParserConfigurationException | SAXException | JAXBException e) {
      LOG.warn("Failed to read " + EMAIL_TEMPLATE_ID_MAPPINGS_FILE + ", will not be able to locate custom templates", e);
    }

    return gEmailTemplateMappingBean;
  }

  public String getTemplateFileName(long issueEvent) {
    String fileName = null;

    List<TemplateMapping> templateMappings = getEmailTemplateMappings().getTemplateMappings();
    for (TemplateMapping templateMapping : templateMappings) {
      // The string id is parsed to an Integer and unboxed for comparison with the long, so mapping
      // "2" matches event 2; a non-numeric id throws NumberFormatException, which is not caught
      // here. The template type is not checked, so the first mapping with this id wins, whatever
      // its type.
      if (templateMapping != null && templateMapping.getId() != null && Integer.valueOf(templateMapping.getId()) == issueEvent) {
        fileName = templateMapping.getTemplate().getTemplate();
        break;
      }
    }

    return fileName;
  }

  public String getTemplateTextContent(long issueeventIdEvent) {
    String fileName = getTemplateFileName(issueeventIdEvent);
    String content = null;
    if (fileName != null) {
      // The same file name is resolved under separate text, html and subject folders by the three
      // content methods.
      String path = "templates/email/text/" + fileName;
      try (InputStream in = ComponentAccessor.class.getClassLoader().getResourceAsStream(path)) {
        // Reads with the platform default charset, unlike the UTF-8 read of the mapping file; a
        // missing resource ends in the catch-all handler below, so the method returns null.
        content = IOUtils.toString(in);
      } catch (Exception e) {
        LOG.info("The email template [" + path + "] specified in " + EMAIL_TEMPLATE_ID_MAPPINGS_FILE + " could not be read: "
            + e.getLocalizedMessage());
      }
    }
    return content;
  }

  public String getTemplateHtmlContent(long issueeventIdEvent) {
    String fileName = getTemplateFileName(issueeventIdEvent);
    String content = null;

    if (fileName != null) {
      String path = "templates/email/html/" + fileName;
      try (InputStream in = ComponentAccessor.class.getClassLoader().getResourceAsStream(path)) {
        // Same handling as the text variant: any failure, including a missing resource, is logged
        // at info level and yields null.
        content = IOUtils.toString(in);
      } catch (Exception e) {
        LOG.info("The email template [" + path + "] specified in " + EMAIL_TEMPLATE_ID_MAPPINGS_FILE + " could not be read: "
            + e.getLocalizedMessage());
      }
    }
    return content;
  }

  public String getTemplateSubjectContent(long issueeventIdEvent) {
    String fileName = getTemplateFileName(issueeventIdEvent);
    String content = null;
    if (fileName != null) {
      String path = "templates/email/subject/" + fileName;
      try (InputStream in = ComponentAccessor.class.getClassLoader().getResourceAsStream(path)) {
        // Same handling as the text and html variants, reading from the subject folder.
        content = IOUtils.toString(in);
      } catch (Exception e) {
        LOG.info("The email Subject template [" + path + "] specified in " + EMAIL_TEMPLATE_ID_MAPPINGS_FILE + " could not be read: "
            + e.getLocalizedMessage());
      }
    }
    return content;
  }

  public String getEventName(long issueEvent) {
    String eventName = null;
    List<TemplateMapping> templateMappings = getEmailTemplateMappings().getTemplateMappings();
    for (TemplateMapping templateMapping : templateMappings) {
      if (templateMapping != null && templateMapping.getId() != null && Integer.valueOf(templateMapping.getId()) == issueEvent) {
        eventName = templateMapping.getName().getName();
        break;
      }
    }

    return eventName;
  }

  public String getIssueEventName(long issueEvent) {
    String eventName = null;
    List<TemplateMapping> templateMappings = getEmailTemplateMappings().getTemplateMappings();
    for (TemplateMapping templateMapping : templateMappings) {
      if (templateMapping != null && templateMapping.getId() != null) {
        boolean isIssueEventTemplateType = (templateMapping.getTemplatetype() != null && templateMapping.getTemplatetype()
            .getTemplateType() != null && templateMapping.getTemplatetype().getTemplateType().equalsIgnoreCase("issueevent"));

        // Both conditions are needed: a mapping with a matching id but another template type is
        // skipped and the scan goes on.
        if (Integer.valueOf(templateMapping.getId()) == issueEvent && isIssueEventTemplateType) {
          eventName = templateMapping.getName().getName();
          break;
        }
      }
    }

    // Only Jira event types whose getType() is null give a name; a typed event type leaves the
    // result null.
    if (eventName == null) {
      // Fallback to known JIRA events:
      EventType ev = ComponentAccessor.getEventTypeManager().getEventType(issueEvent);
      if (ev != null) {
        if (ev.getType() == null) {
          eventName = ev.getName();
        }
      }
    }

    return eventName;
  }

  /**
   * Provides all issue event template mappings and untyped JIRA event types as key/value pairs, sorted by id.
   * 
   * @return the sorted key/value pairs
   */
  public KeyValueBean[] getEventTypesAsKeyValue() {
    List<KeyValueBean> kvb = new ArrayList<KeyValueBean>();

    List<TemplateMapping> allMappings = getEmailTemplateMappings().getTemplateMappings();
    Set<Long> idSet = new HashSet<Long>();

    // Mappings with no template type, or a type other than issueevent, are left out; the ids of
    // those kept are recorded so that Jira event types with the same id are not added twice.
    for (TemplateMapping aMapping : allMappings) {
      String type = aMapping.getTemplatetype() != null ? aMapping.getTemplatetype().getTemplateType() : null;
      if (type != null) {
        if (type.equalsIgnoreCase("issueevent")) {
          KeyValueBean aBean = new KeyValueBean(aMapping.getId(), aMapping.getName().getName());
          kvb.add(aBean);
          idSet.add(Long.valueOf(aMapping.getId()));
        }
      }
    }

    // Now grab a list of EventTypes as we have use for them too:
    Collection<EventType> evt = ComponentAccessor.getEventTypeManager().getEventTypes();
    for (EventType anEvent : evt) {
      if (!idSet.contains(anEvent.getId())) {
        // As in getIssueEventName, only untyped Jira event types are listed.
        if (anEvent.getType() == null) {
          KeyValueBean aBean = new KeyValueBean(anEvent.getId().toString(), anEvent.getName());
          kvb.add(aBean);
        }
      }
    }

    // Ids are compared as integers, so "2" sorts before "10", unlike string order; a non-numeric
    // id would throw here.
    kvb.sort(new Comparator<KeyValueBean>() {
      public int compare(final KeyValueBean o1, final KeyValueBean o2) {
        return Integer.valueOf(o1.getId()).compareTo(Integer.valueOf(o2.getId()));
      }
    });

    KeyValueBean[] ret = new KeyValueBean[kvb.size()];
    return kvb.toArray(ret);
  }

  /**
   * Gets the first matching (in sequence) {@link TemplateMapping}
   * 
   * If no mapping has the given id, the template id of the JIRA event type with that id is used.
   * 
   * @param id - the Event.getId value in question
   * @return a matching {@link TemplateMapping} , or null if not matched.
   */
  public TemplateMapping getIssueEventTemplateMapping(long id) {
    List<TemplateMapping> allMappings = getEmailTemplateMappings().getTemplateMappings();

    // We only ever want the first I suppose:
    TemplateMapping match = this.getTemplateMatch(id, allMappings);

    // Fallback: find the Jira event type with this id and look up the mapping for its template id
    // instead, e.g. event 10001 with template id 2 gives the issueevent mapping with id 2; the
    // loop stops at the first event type with that id, even when it has no template id.
    if (match == null) {

      Collection<EventType> allEventTypes = ComponentAccessor.getEventTypeManager().getEventTypes();
      for (EventType eventType : allEventTypes) {
        final Long evTypeId = eventType.getId();
        final Long evTemplateId = eventType.getTemplateId();
        if (evTypeId != null && evTypeId.longValue() == id) {
          match = evTemplateId != null ? this.getTemplateMatch(evTemplateId, allMappings) : null;
          break;
        }
      }
    }

    return match;
  }

  private TemplateMapping getTemplateMatch(long id, List<TemplateMapping> allMappings) {
    TemplateMapping match = null;
    for (TemplateMapping templateMapping : allMappings) {
      boolean isIssueEvent = (templateMapping.getTemplatetype() != null && "issueevent".equalsIgnoreCase(templateMapping
          .getTemplatetype().getTemplateType()));

      // Unlike the other lookups, this parses the id as a long; only mappings of the issueevent
      // type qualify.
      if (templateMapping.getId() != null && Long.parseLong(templateMapping.getId()) == id && isIssueEvent) {
        match = templateMapping;
        break;
      }
    }
    return match;
  }

}
