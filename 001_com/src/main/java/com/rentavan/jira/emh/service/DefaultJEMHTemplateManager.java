/*
 * Creates, fills and organises the mail handler's email template sets, which are persisted through
 * the AO service. createTemplateSetEntity names a new set by its type, fills its subject, text and
 * html from the fallback lookups (theme 0) or the service desk themed lookups (theme -2), stamps
 * transport and creator, then saves it and records a version. Each content lookup tries sources in
 * a fixed order: a transport when one is given; otherwise Jira's template mapping and
 * TemplateManager, then the system template util; and finally a Velocity file read from the plugin
 * classpath. The rest of the class keeps the links between template sets and projects, and the
 * per-project or global sort order that getAdHocTemplateSetsForProject applies when listing ad hoc
 * template sets.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.template.TemplateManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean;
import com.rentavan.jira.emh.api.export.beans.TemplateSetBean.TemplateSetType;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.engine.support.EMHStringUtils;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.JiraSystemEmailTemplateUtil;
import com.rentavan.jira.emh.engine.support.tmpl.TemplateMapping;
import com.rentavan.jira.emh.rest.ui.model.AdHocDefaults;
import com.rentavan.jira.emh.ui.action.JEMHTemplates;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLsnTransportEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetEntity;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetProjectLink;
import com.rentavan.jira.emh.ui.ao.JEMHTemplateSetSortOrderEntity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * DefaultJEMHTemplateManager is the default implementation of the JEMHTemplateManager.
 */
@Component
public class DefaultJEMHTemplateManager implements IJEMHTemplateManager {
	
	/**
	 * logging
	 */
	private static final Logger LOG = Logger.getLogger(DefaultJEMHTemplateManager.class);
	/**
	 * template id used as a fallback for templates that cannot be found.
	 */
	private static final Long TWO = Long.valueOf(2);
	/**
	 * template path relative to email resource root.
	 */
	private static final String JIRA_RESOURCE_HOME = "templates/email/";
	/**
	 * template path relative to com.rentavan.jira.jemh resource root.
	 */
	private static final String DEFAULT_RESOURCE_HOME = "templates/com/rentavan/jira/jemh/email/";
	/**
	 * template path relative email resource root for subject.
	 */
	private static final String DEFAULT_RESOURCE_HOME_SUBJECT = "templates/email/subject/";
	/**
	 * path for hint email subject template.
	 */
	private static final String DEFAULT_HINTOGRAM_SUBJECT_TEMPLATE = DEFAULT_RESOURCE_HOME + "errorhintsubject.vm";
	/**
	 * path for hint notification text body template.
	 */
	private static final String DEFAULT_HINTOGRAM_BODY_TEXT_TEMPLATE = DEFAULT_RESOURCE_HOME + "text/errorhint.vm";
	/**
	 * path for hint notification html body template.
	 */
	private static final String DEFAULT_HINTOGRAM_BODY_HTML_TEMPLATE = DEFAULT_RESOURCE_HOME + "html/errorhint.vm";
	/**
	 * path for issue creation message as default subject.
	 */
	private static final String DEFAULT_ISSUECREATED_SUBJECT_TEMPLATE = DEFAULT_RESOURCE_HOME + "issuecreatedsubject.vm";
	/**
	 * default webform template path.
	 */
	private static final String JIRA_WEBFORM_HOME = "templates/com/rentavan/jira/jemh/forms/";
	/**
	 * inbox page webform submission html template.
	 */
	private static final String DEFAULT_WEBFORM_BODY_HTML_TEMPLATE = JIRA_WEBFORM_HOME + "webform.vm";
	/**
	 * the default subject template for forwarding mail. 
	 */
	private static final String DEFAULT_FORWARD_SUBJECT_TEMPLATE = DEFAULT_RESOURCE_HOME + "forwardsubject.vm";
	/**
	 * the default plain text template for forwarded mails.
	 */
	private static final String DEFAULT_FORWARD_BODY_TEXT_TEMPLATE = DEFAULT_RESOURCE_HOME + "text/forwarded.vm";
	/**
	 * the default html template for forwarding mails.
	 */
	private static final String DEFAULT_FORWARD_BODY_HTML_TEMPLATE = DEFAULT_RESOURCE_HOME + "html/forwarded.vm";
	/**
	 * the default header to use as a prefix for comments created by mail. 
	 */
	public static final String DEFAULT_COMMENTHEADER_BODY_TEMPLATE = DEFAULT_RESOURCE_HOME + "commentheader/default.vm";
	/**
	 * the detailed comment header template.
	 */
	private static final String DETAILED_COMMENTHEADER_BODY_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "commentheader/detailed.vm";
	/**
	 * the default template for comments generated using a defaults ad hoc item.
	 */
	public static final String DEFAULT_ADHOC_AUTOCOMMENT_BODY_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "adhocautocomment/default.vm";
	/**
	 * a limited version of the adhoc auto comment template.
	 */
	private static final String LIMITED_ADHOC_AUTOCOMMENT_BODY_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "adhocautocomment/limited.vm";
	/**
	 * the default subject for signup emails.
	 */
	private static final String DEFAULT_USER_SIGNUP_SUBJECT_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "usercreationsignupsubject.vm";
	/**
	 * html template we use as a default template for signup emails.
	 */
	private static final String DEFAULT_USER_SIGNUP_BODY_HTML_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "html/usercreationsignup.vm";
	/**
	 * plain text  template we use as a default template for signup emails.
	 */
	private static final String DEFAULT_USER_SIGNUP_BODY_TEXT_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "text/usercreationsignup.vm";
	/**
	 * default base path for user event templates.
	 */
	private static final String DEFAULT_USER_EVENT_TEMPLATE_BASE = DEFAULT_RESOURCE_HOME 
			+ "userevent/";
	/**
	 * default subject base for user events.
	 */
	private static final String DEFAULT_USER_EVENT_SUBJECT_BASE = DEFAULT_USER_EVENT_TEMPLATE_BASE + "subject/";
	/**
	 * default text base for user events.
	 */
	private static final String DEFAULT_USER_EVENT_TEXT_BASE = DEFAULT_USER_EVENT_TEMPLATE_BASE + "text/";
	/**
	 * default html base for user events.
	 */
	private static final String DEFAULT_USER_EVENT_HTML_BASE = DEFAULT_USER_EVENT_TEMPLATE_BASE + "html/";
	/**
	 * the file for the default subject for status notification.
	 */
	private static final String DEFAULT_STATUS_NOTIFICATION_SUBJECT_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "statusnotificationsubject.vm";
	/**
	 * default text body template for status notification.
	 */
	private static final String DEFAULT_STATUS_NOTIFICATION_BODY_TEXT_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "text/statusnotification.vm";
	/**
	 * default html body template for status notification.
	 */
	private static final String DEFAULT_STATUS_NOTIFICATION_BODY_HTML_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "html/statusnotification.vm";
	/**
	 * the file for the default subject for thread match reject mails.
	 */
	private static final String DEFAULT_THREAD_MATCH_REJECT_SUBJECT_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "threadmatchreject.vm";
	/**
	 * default text body template for thread match reject mails.
	 */
	private static final String DEFAULT_THREAD_MATCH_REJECT_BODY_TEXT_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "text/threadmatchreject.vm";
	/**
	 * default html body template for thread match reject mails.
	 */
	private static final String DEFAULT_THREAD_MATCH_REJECT_BODY_HTML_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "html/threadmatchreject.vm";
	/**
	 * default html template to use as a sample for the directiveset response item. 
	 */
	private static final String DEFAULT_DIRECTIVE_SET_RESPONSE_BODY_HTML_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "html/directivesetresponse.vm";
	/**
	 * default html template to use as a sample for the scriptlet item. 
	 */
	private static final String DEFAULT_SCRIPTLET_RESPONSE_BODY_HTML_TEMPLATE = DEFAULT_RESOURCE_HOME 
			+ "html/scriptlet.vm";
	/**
	 * the AO service for persistence.
	 */
	private IJEMHActiveObjectService fAos;
	/**
	 * the default implementation of the Jira TemplateManager.
	 */
	private TemplateManager fJiraTemplateManager;
	/**
	 * utility class to help with default template values.
	 */
	private JiraSystemEmailTemplateUtil fEmailTemplateMappingUtil = new JiraSystemEmailTemplateUtil();
	/**
	 * Jira Data Accessor provides access to Jira data such as issue event template mappings.
	 */
	private JiraDataAccessor fJiraDataAccessor;
	/**
	 * provides access to projects.
	 */
	private ProjectManager fProjectManager;
	
	/**
	 * provides the ad hoc preset values for a project.
	 */
	private DefaultAdHocNotificationConfigManager fAdHocConfigManager;
	/**
	 * handles templateset version history. 
	 */
	private TemplateSetVersionHistoryService fTemplateHistoryService;
	
	/**
	 * initializes the template manager.
	 * 
	 * @param aos the AO service for persistence.
	 * @param tm the default implementation of the Jira TemplateManager.
	 * @param jda Jira Data Accessor provides access to Jira data
	 * @param projectManager provides access to projects.
	 * @param adHocConfigManager provides the ad hoc preset values for a project.
	 * @param versionHistoryService handles templateset version history. 
	 */
	@Autowired
	public DefaultJEMHTemplateManager(final IJEMHActiveObjectService aos,
			@ComponentImport final TemplateManager tm, final JiraDataAccessor jda, 
			@ComponentImport final ProjectManager projectManager, 
			final DefaultAdHocNotificationConfigManager adHocConfigManager,
			final TemplateSetVersionHistoryService versionHistoryService) {
		// The two ComponentImport parameters are taken from the host Jira application and the rest
		// come from this plugin's Spring context. fAos is used for all persistence,
		// fProjectManager turns project keys into projects, and fJiraDataAccessor and
		// fJiraTemplateManager feed the issue event content lookups.
		fAos = aos;
		fJiraTemplateManager = tm;
		fJiraDataAccessor = jda;
		fProjectManager = projectManager;
		fAdHocConfigManager = adHocConfigManager;
		fTemplateHistoryService = versionHistoryService;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JEMHTemplateSetEntity getTemplateSetById(final Integer entity) {
		// getAdHocTemplateSetsForProject uses this to turn ids from a stored sort order into
		// entities, and it skips any id for which this returns null.
		return fAos.getTemplateSetById(entity);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This is basically a ready-to-use forwarding to the AO service but null
	 * checking ahead.
	 */
	@Override
	public void delete(final JEMHTemplateSetEntity toDelete) {
		// A null entity is ignored instead of being passed on, so a caller can hand over the
		// result of a lookup that found nothing.
		if (toDelete != null) {
			fAos.delete(toDelete);
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This forwards to the full method with 0 as the default theme.
	 */
	@Override
	public JEMHTemplateSetEntity createTemplateSetEntity(final IJEMHTransportProvider transport,
			final TemplateSetType type,	final ApplicationUser u, final int id) 
					throws IOException {
		// Theme 0 makes the full overload fill text and html from the fallback lookups; any other
		// theme there changes which content, if any, is filled.
		return createTemplateSetEntity(transport, type, u, id, 0);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This quickly initializes a template of the given type with Jira's 
	 * default templates for its parts (or EMH's fallback default mapping).
	 */
	@Override
	public JEMHTemplateSetEntity createTemplateSetEntity(final IJEMHTransportProvider transport,
			final TemplateSetType type,	final ApplicationUser u, final int id, final int defaultTheme) throws IOException {
		JEMHTemplateSetEntity e;
		
		// The AO service creates the entity for the given type and theme, and the setters below
		// change it until the save() call near the end writes it out.
		e = fAos.createTemplateSetEntity(type, defaultTheme);
		// Issue event sets keep the event id. Ids from 1 up to
		// JEMHTemplates.MAXIMUM_STANDARD_EVENT_TYPE are named standard; any other id, such as 0, a
		// negative id or the maximum plus one, gets the custom name.
		if (type == TemplateSetType.issueevent) {
			e.setIssueEvent(id);
			if ((id > 0) && (id <= JEMHTemplates.MAXIMUM_STANDARD_EVENT_TYPE)) {
				e.setName("Standard event template");
			} else {
				e.setName("Custom event template");
			}
		} else if (type == TemplateSetType.commentHeader) {
			// CommentHeader block
			e.setCommentHeader(id);
			e.setName("Comment header template");
		} else if (type == TemplateSetType.hintNotification) {
			e.setName("Hint Notification template");
		} else if (type == TemplateSetType.forward) {
			e.setName("Forward template");
		} else if (type == TemplateSetType.userSignup) {
			e.setName("User signup validation template");
		} else if (type == TemplateSetType.adhoc) {
			e.setName("Ad Hoc template");	
		} else if (type == TemplateSetType.adhocAutoComment) {
			// Ad hoc auto-comment sets reuse the comment header field to hold the variant id;
			// getFallbackDefaultText maps 2 to the limited template and every other id to the
			// default one.
			e.setCommentHeader(id);
			e.setName("Ad Hoc Auto-comment template");
		} else if (type == TemplateSetType.userEvent) {
			// Only ids 0 to 4 are accepted for user events. Any other id throws
			// IllegalStateException before content, save or versioning run.
			switch (id) {
				case 0:
					e.setName("USER_CREATED default template");
					break;
				case 1:
					e.setName("USER_SIGNUP default template");
					break;
				case 2:
					e.setName("USER_FORGOT_USERNAME default template");
					break;
				case 3:
					e.setName("USER_FORGOT_PASSWORD default template");
					break;
				case 4:
					e.setName("USER_CANNOT_CHANGE_PASSWORD default template");
					break;
				default:
					throw new IllegalStateException("This shouldn't happen: UserEvents are only valid 0..4, "
							+ "got: " + id);
			}
			// Like issue event sets, user event sets keep their id in the issue event field, which
			// the lookups by issue event can then match.
			e.setIssueEvent(id);
		} else if (type == TemplateSetType.statusNotification) {
			e.setName("Status Notification template");
		} else if (type == TemplateSetType.threadMatchReject) {
			e.setName("Thread Match Reject template");
		} else if (type == TemplateSetType.directiveSetResponse) {
			e.setName("DirectiveSet Response template");
		} else if (type == TemplateSetType.scriptlet) {
			// The scriptlet type is the only one that also gets a description here.
			e.setName("Example Scriptlet Template");
			e.setDescription("customize this template as you need");
		}
		
		// The subject always comes from the fallback lookup, whatever the theme. For commentHeader
		// and webform it is null, and it is also null for types that getFallbackDefaultSubject
		// does not handle.
		e.setSubject(getFallbackDefaultSubject(transport, type, id));
		// Theme 0 takes the fallback text and html, and theme -2 takes the service desk themed
		// versions. Any other theme value leaves text and html as the AO service created them.
		if (defaultTheme == 0) {
			e.setText(getFallbackDefaultText(transport, type, id));
			e.setHtml(getFallbackTransportIssueEventContent(transport, type, id));
		} else if (defaultTheme == -2) {
			e.setText(getServiceDeskIssueEventText(transport, type, id));
			e.setHtml(getServiceDeskIssueEventHtml(transport, type, id));
		}
		// With no transport the set is bound to the key "default-email", so it is found under that
		// key like a set created for a transport.
		if (transport != null) {
			e.setTransportKey(transport.getKey());
		} else {
			e.setTransportKey("default-email");
		}
		// The creator is stored by user key, so u must be non-null; a null user throws
		// NullPointerException here after all content has been looked up.
		e.setCreated(new Timestamp(System.currentTimeMillis()));
		e.setCreatedBy(u.getKey());
		// The css style source is changed only for a service desk themed set with no transport;
		// with a transport it stays as the AO service created it.
		if ((defaultTheme == -2) && (transport == null)) {
			e.setCssStyleSource(-2);
		}
		// The save comes before the version call, so the history service receives the entity only
		// after its values have been stored.
		e.save();
		fTemplateHistoryService.createVersion(e);
		return e;
	}

	/**
	 * get a service desk themed text version of the template.
	 * @param transport the transport 
	 * @param type the template set type
	 * @param id the id of the event type or template variant
	 * @return a String containing the text template or null if an error happened looking for the 
	 *         resource or the cause is the theme doesn't support this item.
	 */
	@Override
	public String getServiceDeskIssueEventText(final IJEMHTransportProvider transport,
			final TemplateSetBean.TemplateSetType type, final int id) throws IOException {
		// Themed text files sit in this folder and are found by appending the template name from
		// Jira's issue event mapping.
		String jsdLoc = "templates/com/rentavan/jira/jemh/email/theme/text/";
		String ret = null;
		InputStream is = null;
		
		// Web forms have no text part, so null is returned before any lookup.
		if (type == TemplateSetBean.TemplateSetType.webform) {
			return null;
		} else if (type == TemplateSetBean.TemplateSetType.hintNotification) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_HINTOGRAM_BODY_TEXT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.issueevent) {
			// Without a transport the text is looked for in order: the themed file for the event's
			// Jira mapping, Jira's stored text for the event id, then the id 17 special case or
			// the system util text.
			if (transport == null) {
				TemplateMapping mapping = fJiraDataAccessor.getIssueEventTemplateMapping(id);
				ret =  getServiceDeskText(mapping, jsdLoc);
				if (ret == null) {
					// Here the event id itself is passed to Jira's TemplateManager as the template
					// id, while getFallbackDefaultText passes the id of the event's mapping.
					ret = fJiraTemplateManager.getTemplateContent(Long.valueOf(id), 
							IJEMHTransportProvider.TransportContentType.text.name());
					if (ret == null) {
						// Event 17 borrows the text of Jira template 2 (TWO). For example, if id
						// 17 has no themed file and no own content, the result is Jira's text for
						// template 2, and the util is not asked.
						if (id == 17) {
							ret = fJiraTemplateManager.getTemplateContent(TWO, 
									IJEMHTransportProvider.TransportContentType.text.name());
						} else {
							ret = fEmailTemplateMappingUtil.getTemplateTextContent(id);
						}
					}
				}
			} else {
				// A transport supplies its own text with no fallback, so a null from the transport
				// is returned as null.
				ret = transport.getIssueEventTemplate(id, 
						IJEMHTransportProvider.TransportContentType.text);
			}
			// Issue events return at once, so the resource read at the end of the method is never
			// used for them.
			return ret;	
		} else if (type == TemplateSetBean.TemplateSetType.commentHeader) {
			// Variant 2 selects the detailed comment header, while 1 and every other id, including
			// 0, select the default one.
			switch (id) {
				case 1:
					is = getClass().getClassLoader().
							getResourceAsStream(DEFAULT_COMMENTHEADER_BODY_TEMPLATE);
					break;
				case 2:
					is = getClass().getClassLoader().
							getResourceAsStream(DETAILED_COMMENTHEADER_BODY_TEMPLATE);
					break;
				default:
					is = getClass().getClassLoader().
							getResourceAsStream(DEFAULT_COMMENTHEADER_BODY_TEMPLATE);
					break;
			}
		} else if (type == TemplateSetBean.TemplateSetType.forward) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_FORWARD_BODY_TEXT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.userSignup) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_USER_SIGNUP_BODY_TEXT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.userEvent) {
			is = getUserEventText(id);
		} else if (type == TemplateSetBean.TemplateSetType.statusNotification) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_STATUS_NOTIFICATION_BODY_TEXT_TEMPLATE);
			} else if (type == TemplateSetBean.TemplateSetType.threadMatchReject) {
				is = getClass().getClassLoader().
						getResourceAsStream(DEFAULT_THREAD_MATCH_REJECT_BODY_TEXT_TEMPLATE);
		} else if (type == TemplateSetType.adhocAutoComment) {
			// Variant 2 selects the limited auto-comment template, while 1 and every other id
			// select the default one.
			switch (id) {
				case 1:
					is = getClass().getClassLoader().
							getResourceAsStream(DEFAULT_ADHOC_AUTOCOMMENT_BODY_TEMPLATE);
					break;
				case 2:
					is = getClass().getClassLoader().
							getResourceAsStream(LIMITED_ADHOC_AUTOCOMMENT_BODY_TEMPLATE);
					break;
				default:
					is = getClass().getClassLoader().
							getResourceAsStream(DEFAULT_ADHOC_AUTOCOMMENT_BODY_TEMPLATE);
			}
		} 
		// The stream is null when the type has no text resource here (adhoc, directiveSetResponse,
		// scriptlet) or when the resource is not on the classpath, and then null is returned. An
		// IOException while reading propagates, and the stream is closed either way.
		if (is != null) {
			try (InputStream in = is) {
				ret = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}
		return ret;
	}
	
	/**
	 * looks for a service desk text version of the template for the given
	 * issue event mapping and returns that. If we cannot find anything null is returned.
	 * @param mapping current mapping for the active issue event
	 * @param jsdLoc path to the folder where the service desk resources are located
	 * @return service desk text template or null
	 */
	private String getServiceDeskText(final TemplateMapping mapping, final String jsdLoc) {
		// Returns null when there is no mapping, the mapping has no template, or no themed file of
		// that name exists. The caller takes null as the cue to try its next source.
		String ret = null;
		
		if (mapping != null) {
			if (mapping.getTemplate() != null) {
				String templateName = mapping.getTemplate().getTemplate();
				// For a mapping template named x.vm the path becomes
				// templates/com/rentavan/jira/jemh/email/theme/text/x.vm.
				String path = jsdLoc + templateName;
				InputStream is = getClass().getClassLoader().getResourceAsStream(path);
				if (is != null) {
					try (InputStream in = is) {
						ret = IOUtils.toString(in, StandardCharsets.UTF_8);
					} catch (IOException e) {
						LOG.error("failed to read issue event subject template: " 
								+ path);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * get a service desk themed html version of the template.
	 * @param transport the transport 
	 * @param type the template set type
	 * @param id the id of the event type or template variant
	 * @return a String containing the html template or null if an error happened looking for the 
	 *         resource or the cause is the theme doesn't support this item.
	 */
	@Override
	public String getServiceDeskIssueEventHtml(final IJEMHTransportProvider transport,
			final TemplateSetBean.TemplateSetType type, final int id) throws IOException {
		// Themed html files sit in this folder and are found by the mapping's template name, as in
		// the text lookup.
		String jsdLoc = "templates/com/rentavan/jira/jemh/email/theme/html/";
		String ret = null;
		InputStream is = null;
		
		// Unlike the text variant, webform is not rejected here; it gets the webform html resource
		// further down.
		if (type == TemplateSetBean.TemplateSetType.hintNotification) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_HINTOGRAM_BODY_HTML_TEMPLATE);
		} else if ((type == TemplateSetBean.TemplateSetType.issueevent) && (id > 0)) {
			// Without a transport the html is looked for in order: the themed file, Jira's html
			// content for the event id, then the system util html. There is no id 17 special case
			// for html.
			if (transport == null) {
				TemplateMapping mapping = fJiraDataAccessor.getIssueEventTemplateMapping(id);
				ret =  getServiceDeskHtml(mapping, jsdLoc);
				if (ret == null) {
					ret = fJiraTemplateManager.getTemplateContent(Long.valueOf(id), 
							IJEMHTransportProvider.TransportContentType.html.name());
					if (ret == null) {
						JiraSystemEmailTemplateUtil util = new JiraSystemEmailTemplateUtil();
						ret = util.getTemplateHtmlContent(id);
					}
				}
			} else {
				// A transport's html falls back to the system util html for the same event id when
				// the transport has none.
				ret = transport.getIssueEventTemplate(id, 
						IJEMHTransportProvider.TransportContentType.html);
				if (ret == null) {
					ret = fEmailTemplateMappingUtil.getTemplateHtmlContent(id);
				}
			}
			return ret;
		} else if (type == TemplateSetBean.TemplateSetType.forward) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_FORWARD_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.commentHeader) {
			// Comment headers are text only, so they have no html.
			return null;
		} else if (type == TemplateSetBean.TemplateSetType.webform) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_WEBFORM_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.userSignup) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_USER_SIGNUP_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.userEvent) {
			is = getUserEventHtml(id);
		} else if (type == TemplateSetBean.TemplateSetType.statusNotification) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_STATUS_NOTIFICATION_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.threadMatchReject) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_THREAD_MATCH_REJECT_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.directiveSetResponse) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_DIRECTIVE_SET_RESPONSE_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.scriptlet) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_SCRIPTLET_RESPONSE_BODY_HTML_TEMPLATE);
		}
		// The stream stays null for types without an html resource here (adhoc, adhocAutoComment)
		// and for resources missing from the classpath, and then the result is null.
		if (is != null) {
			try (InputStream in = is) {
				ret = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}
		return ret;
	}
	
	/**
	 * looks for a service desk html version of the template for the given
	 * issue event mapping and returns that. If we cannot find anything null is returned.
	 * @param mapping current mapping for the active issue event
	 * @param jsdLoc path to the folder where the service desk resources are located
	 * @return service desk html template or null
	 */
	private String getServiceDeskHtml(final TemplateMapping mapping, final String jsdLoc) {
		// Does the same as getServiceDeskText, but for the html theme folder given by the caller.
		String ret = null;
		
		if (mapping != null) {
			if (mapping.getTemplate() != null) {
				String templateName = mapping.getTemplate().getTemplate();
				String path = jsdLoc + templateName;
				// Returns null when no themed html file of that name exists, so the caller moves
				// on to Jira's content.
				InputStream is = getClass().getClassLoader().getResourceAsStream(path);
				if (is != null) {
					try (InputStream in = is) {
						ret = IOUtils.toString(in, StandardCharsets.UTF_8);
					} catch (IOException e) {
						LOG.error("failed to read issue event subject template: " 
								+ path);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JEMHTemplateSetEntity[] getTemplateSets(final String transportKey, 
			final TemplateSetBean.TemplateSetType type, final int issueEvent) {
		// Pure delegation; the AO service decides how the transport key, type and issue event
		// filter the stored sets.
		return fAos.getTemplateSets(transportKey, type, issueEvent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JEMHTemplateSetEntity[] getTemplateSets(
			final TemplateSetBean.TemplateSetType type) {
		// Passes a null transport key and issue event 0. getGlobalTemplateSetsOfType,
		// getTemplateSetsForProjectOfType and the ad hoc listing all take their candidate sets
		// from this call.
		return getTemplateSets(null, type, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public	String getFallbackDefaultSubject(final IJEMHTransportProvider transport, 
			final TemplateSetBean.TemplateSetType type, final int eventId) 
					throws IOException {
		// The subject has no service desk theme variant, so createTemplateSetEntity uses this for
		// every theme.
		String ret = null;
		InputStream is = null;
		
		if (type == TemplateSetBean.TemplateSetType.hintNotification) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_HINTOGRAM_SUBJECT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.webform) {
			// Web forms have no subject.
			return null;
		} else if ((type == TemplateSetType.issueevent) && (eventId > 0)) {
			if (transport == null) {
				TemplateMapping mapping = fJiraDataAccessor.getIssueEventTemplateMapping(eventId);
				// Jira's subject is fetched by the id of the event's mapping, with content type
				// "subject". When there is no mapping this step is skipped.
				ret = (mapping == null) ? null
						: fJiraTemplateManager.getTemplateContent(Long.valueOf(mapping.getId()), "subject");
				if (ret == null) {
					// getEmailTemplateSubject gives a subject folder path for ids 1 to 17 and null
					// for any other id.
					ret = getEmailTemplateSubject(eventId, DEFAULT_RESOURCE_HOME_SUBJECT);
					// The path for event 2 is taken only when the previous step gave null and the
					// id is 17. In every other case the value is replaced by the system util's
					// subject content for the id.
					if ((ret == null) && (eventId == 17)) {
						ret = getEmailTemplateSubject(2, DEFAULT_RESOURCE_HOME_SUBJECT);
					} else {
						ret = fEmailTemplateMappingUtil.getTemplateSubjectContent(eventId);
					}
				}
			} else {
				// A transport supplies its own subject for the event.
				ret = transport.getIssueEventSubject(eventId);
			}
			// A non-null subject is returned as it is. A null one falls back to the issue created
			// subject resource, whatever the event id.
			if (ret != null) {
				return ret;
			}
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_ISSUECREATED_SUBJECT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.forward) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_FORWARD_SUBJECT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.commentHeader) {
			// Comment headers have no subject.
			return null;
		} else if (type == TemplateSetBean.TemplateSetType.userSignup) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_USER_SIGNUP_SUBJECT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.userEvent) {
			is = getUserEventSubject(eventId);
		} else if (type == TemplateSetBean.TemplateSetType.statusNotification) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_STATUS_NOTIFICATION_SUBJECT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.threadMatchReject) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_THREAD_MATCH_REJECT_SUBJECT_TEMPLATE);
		}
		// The stream stays null, and the result with it, for types with no subject resource here
		// (adhoc, adhocAutoComment, directiveSetResponse, scriptlet) and for resources missing
		// from the classpath.
		if (is != null) {
			try (InputStream in = is) {
				ret = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}
		return ret;
	}
	
	/**
	 * get a General User Event subject template.
	 * @param eventId the event ID
	 * @return an InputStream with the subject template content
	 * or null if none could be found.
	 */
	private InputStream getUserEventSubject(final int eventId) {
		// Picks the subject file for user events 0 to 4. The returned stream is null if the file
		// is not on the classpath, and the caller must close it.
		String resourcePath = null;
		
		switch (eventId) {
			case 0:
				resourcePath = DEFAULT_USER_EVENT_SUBJECT_BASE + "usercreated.vm";
				break;
			case 1:
				resourcePath = DEFAULT_USER_EVENT_SUBJECT_BASE + "usersignup.vm";
				break;
			case 2:
				resourcePath = DEFAULT_USER_EVENT_SUBJECT_BASE + "forgotusername.vm";
				break;
			case 3:
				resourcePath = DEFAULT_USER_EVENT_SUBJECT_BASE + "forgotpassword.vm";
				break;
			case 4:
				resourcePath = DEFAULT_USER_EVENT_SUBJECT_BASE + "usercannotchangepassword.vm";
				break;
			default:
				// Unknown ids fail loudly instead of returning null, so callers cannot mistake a
				// bad id for a missing file.
				throw new IllegalStateException("The UserEvent event " + eventId + " is not known.");
		}
		return getClass().getClassLoader().
				getResourceAsStream(resourcePath);
	}
	
	/**
	 * get the resource path of the default subject template for the issue event.
	 * @param issueEvent the event id
	 * @param fileLoc path of the folder holding the subject templates
	 * @return the resource path of the subject template or null.
	 */
	private String getEmailTemplateSubject(final int issueEvent, final String fileLoc) {
		// Maps an issue event id to a subject file path under fileLoc. It does not read the file.
		String issueEventSubject = null;
		
		switch (issueEvent) {
			case 1:
				issueEventSubject = fileLoc + "issuecreated.vm";
				break;
			case 2:
				issueEventSubject = fileLoc + "issueupdated.vm";
				break;
			case 3:
				issueEventSubject = fileLoc + "issueassigned.vm";
				break;
			case 4:
				issueEventSubject = fileLoc + "issueresolved.vm";
				break;
			case 5:
				issueEventSubject = fileLoc + "issueclosed.vm";
				break;
			case 6:
				issueEventSubject = fileLoc + "issuecommented.vm";
				break;
			case 7:
				issueEventSubject = fileLoc + "issuereopened.vm";
				break;
			case 8:
				issueEventSubject = fileLoc + "issuedeleted.vm";
				break;
			case 9:
				issueEventSubject = fileLoc + "issuemoved.vm";
				break;
			case 10:
				issueEventSubject = fileLoc + "issueworklogged.vm";
				break;
			case 11:
				issueEventSubject = fileLoc + "issueworkstarted.vm";
				break;
			case 12:
				issueEventSubject = fileLoc + "issueworkstopped.vm";
				break;
			case 13:
				issueEventSubject = fileLoc + "issuegenericevent.vm";
				break;
			case 14:
				issueEventSubject = fileLoc + "issuecommentedited.vm";
				break;
			case 15:
				issueEventSubject = fileLoc + "issueworklogupdated.vm";
				break;
			case 16:
				issueEventSubject = fileLoc + "issueworklogdeleted.vm";
				break;
			// Event 17 shares the updated subject file with event 2.
			case 17:
				issueEventSubject = fileLoc + "issueupdated.vm";
				break;
			// Ids outside 1 to 17, including 0 and negatives, only log the Jira template id of a
			// matching event type. No path is set, so null is returned.
			default:
				Collection<EventType> allTypes = ComponentAccessor.getEventTypeManager().getEventTypes();
				for(EventType eventType: allTypes) {
					if (eventType.getId().longValue() == issueEvent) {
						Long tmplId = eventType.getTemplateId();
						LOG.info("Found event " + issueEvent + " referring templateID " + tmplId);
					}
				}
				break;
		}
		return issueEventSubject;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFallbackDefaultText(final IJEMHTransportProvider transport, 
			final TemplateSetBean.TemplateSetType type, final int issueeventIdEvent) 
					throws IOException {
		// Same branching as getServiceDeskIssueEventText, minus the themed file step, and with
		// Jira content fetched by the mapping's id instead of the event id.
		String ret = null;
		InputStream is = null;
		
		if (type == TemplateSetBean.TemplateSetType.webform) {
			// Web forms have no text part.
			return null;
		} else if (type == TemplateSetBean.TemplateSetType.hintNotification) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_HINTOGRAM_BODY_TEXT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.issueevent) {
			if (transport == null) {
				// Without a mapping, Jira's content is skipped and the chain goes straight to the
				// fallbacks below.
				TemplateMapping mapping = fJiraDataAccessor.getIssueEventTemplateMapping(issueeventIdEvent);
				ret = (mapping == null) ? null
						: fJiraTemplateManager.getTemplateContent(Long.valueOf(mapping.getId()), "text");
				if (ret == null) {
					// Event 17 takes Jira's text for template 2 (TWO); any other event takes the
					// system util's text for its id.
					if (issueeventIdEvent == 17) {
						ret = fJiraTemplateManager.getTemplateContent(TWO, 
								IJEMHTransportProvider.TransportContentType.text.name());
					} else {
						ret = fEmailTemplateMappingUtil.getTemplateTextContent(issueeventIdEvent);
					}
				}
			} else {
				// The transport's text is returned with no fallback, even when it is null.
				ret = transport.getIssueEventTemplate(issueeventIdEvent, 
						IJEMHTransportProvider.TransportContentType.text);
			}
			// Issue events return here and never reach the resource read below.
			return ret;
		} else if (type == TemplateSetBean.TemplateSetType.commentHeader) {
			// Variant 2 selects the detailed header, while 1 and every other id select the default
			// header.
			switch (issueeventIdEvent) {
				case 1:
					is = getClass().getClassLoader().
							getResourceAsStream(DEFAULT_COMMENTHEADER_BODY_TEMPLATE);
					break;
				case 2:
					is = getClass().getClassLoader().
							getResourceAsStream(DETAILED_COMMENTHEADER_BODY_TEMPLATE);
					break;
				default:
					is = getClass().getClassLoader().
							getResourceAsStream(DEFAULT_COMMENTHEADER_BODY_TEMPLATE);
					break;
			}
		} else if (type == TemplateSetBean.TemplateSetType.forward) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_FORWARD_BODY_TEXT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.userSignup) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_USER_SIGNUP_BODY_TEXT_TEMPLATE);
			} else if (type == TemplateSetBean.TemplateSetType.userEvent) {
			is = getUserEventText(issueeventIdEvent);
		} else if (type == TemplateSetBean.TemplateSetType.statusNotification) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_STATUS_NOTIFICATION_BODY_TEXT_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.threadMatchReject) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_THREAD_MATCH_REJECT_BODY_TEXT_TEMPLATE);
		} else if (type == TemplateSetType.adhocAutoComment) {
			// Variant 2 selects the limited auto-comment, while 1 and every other id select the
			// default one.
			switch (issueeventIdEvent) {
				case 1:
					is = getClass().getClassLoader().
							getResourceAsStream(DEFAULT_ADHOC_AUTOCOMMENT_BODY_TEMPLATE);
					break;
				case 2:
					is = getClass().getClassLoader().
							getResourceAsStream(LIMITED_ADHOC_AUTOCOMMENT_BODY_TEMPLATE);
					break;
				default:
					is = getClass().getClassLoader().
							getResourceAsStream(DEFAULT_ADHOC_AUTOCOMMENT_BODY_TEMPLATE);
			}
		} 
		// Types with no text resource here (adhoc, directiveSetResponse, scriptlet) and missing
		// resources give null. Read errors propagate as IOException after the stream is closed.
		if (is != null) {
			try (InputStream in = is) {
				ret = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}
		return ret;
	}
	
	/**
	 * get the default plain text content for a user event.
	 * @param eventId the event Id (0..4)
	 * @return an InputStream with the template content 
	 * or null if none could be found.
	 */
	private InputStream getUserEventText(final int eventId) {
		// Picks the text file for user events 0 to 4. The returned stream is null if the file is
		// absent, and the caller owns it.
		String resourcePath;
		
		switch (eventId) {
			case 0:
				resourcePath = DEFAULT_USER_EVENT_TEXT_BASE + "usercreated.vm";
				break;
			case 1:
				resourcePath = DEFAULT_USER_EVENT_TEXT_BASE + "usersignup.vm";
				break;
			case 2:
				resourcePath = DEFAULT_USER_EVENT_TEXT_BASE + "forgotusername.vm";
				break;
			case 3:
				resourcePath = DEFAULT_USER_EVENT_TEXT_BASE + "forgotpassword.vm";
				break;
			case 4:
				resourcePath = DEFAULT_USER_EVENT_TEXT_BASE + "usercannotchangepassword.vm";
				break;
			default:
				// Ids outside 0 to 4 throw, which is the same rule createTemplateSetEntity applies
				// when naming user event sets.
				throw new IllegalStateException("The UserEvent event " + eventId + " is not known.");
		}
			return getClass().getClassLoader().
					getResourceAsStream(resourcePath);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public	String getFallbackTransportIssueEventContent(final IJEMHTransportProvider transport, 
			final TemplateSetBean.TemplateSetType type, final int eventId) 
					throws IOException {
		// Supplies the html part used by createTemplateSetEntity for theme 0, with the same type
		// branching as getServiceDeskIssueEventHtml minus the themed file step.
		String ret = null;
		InputStream is = null;
		
		if (type == TemplateSetBean.TemplateSetType.hintNotification) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_HINTOGRAM_BODY_HTML_TEMPLATE);
		} else if ((type == TemplateSetBean.TemplateSetType.issueevent) && (eventId > 0)) {
			if (transport == null) {
				TemplateMapping mapping = fJiraDataAccessor.getIssueEventTemplateMapping(eventId);
				// Jira's html is fetched by the mapping's id with content type "html". If there is
				// no mapping, or Jira has nothing, the system util html for the event id is used.
				ret = (mapping == null) ? null
						: fJiraTemplateManager.getTemplateContent(Long.valueOf(mapping.getId()), "html");
				if (ret == null) {
					JiraSystemEmailTemplateUtil util = new JiraSystemEmailTemplateUtil();
					ret = util.getTemplateHtmlContent(eventId);
				}
			} else {
				// A transport's html falls back to the system util html when the transport returns
				// null.
				ret = transport.getIssueEventTemplate(eventId, IJEMHTransportProvider.
						TransportContentType.html);
				if (ret == null) {
					ret = fEmailTemplateMappingUtil.getTemplateHtmlContent(eventId);
				}
			}
			return ret;
		} else if (type == TemplateSetBean.TemplateSetType.forward) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_FORWARD_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.commentHeader) {
			// Comment headers are text only.
			return null;
		} else if (type == TemplateSetBean.TemplateSetType.webform) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_WEBFORM_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.userSignup) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_USER_SIGNUP_BODY_HTML_TEMPLATE);
			} else if (type == TemplateSetBean.TemplateSetType.userEvent) {
			is = getUserEventHtml(eventId);
		} else if (type == TemplateSetBean.TemplateSetType.statusNotification) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_STATUS_NOTIFICATION_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.threadMatchReject) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_THREAD_MATCH_REJECT_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.directiveSetResponse) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_DIRECTIVE_SET_RESPONSE_BODY_HTML_TEMPLATE);
		} else if (type == TemplateSetBean.TemplateSetType.scriptlet) {
			is = getClass().getClassLoader().
					getResourceAsStream(DEFAULT_SCRIPTLET_RESPONSE_BODY_HTML_TEMPLATE);
		} 
		// The stream stays null, and so does the result, for types with no html resource here
		// (adhoc, adhocAutoComment) and for missing resources. The stream is closed after reading.
		if (is != null) {
			try (InputStream in = is) {
				ret = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
		}
		return ret;
	}
	
	/**
	 * get the default html content for a user event.
	 * @param eventId the event Id (0..4)
	 * @return an InputStream with the template content 
	 * or null if none could be found.
	 */
	private InputStream getUserEventHtml(final int eventId) {
		// Picks the html file for user events 0 to 4, with the same null-if-absent result and the
		// same exception as getUserEventText.
		String resourcePath;
		
		switch (eventId) {
			case 0:
				resourcePath = DEFAULT_USER_EVENT_HTML_BASE + "usercreated.vm";
				break;
			case 1:
				resourcePath = DEFAULT_USER_EVENT_HTML_BASE + "usersignup.vm";
				break;
			case 2:
				resourcePath = DEFAULT_USER_EVENT_HTML_BASE + "forgotusername.vm";
				break;
			case 3:
				resourcePath = DEFAULT_USER_EVENT_HTML_BASE + "forgotpassword.vm";
				break;
			case 4:
				resourcePath = DEFAULT_USER_EVENT_HTML_BASE + "usercannotchangepassword.vm";
				break;
			default:
				throw new IllegalStateException("The UserEvent event " + eventId + " is not known.");
		}
			return getClass().getClassLoader().
					getResourceAsStream(resourcePath);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getProfilesUsing(final JEMHTemplateSetEntity ts) {
		// Delegates the usage lookup to the AO service.
		return fAos.getProfilesUsing(ts);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getListenersUsing(final JEMHTemplateSetEntity ts) {
		// Delegates the usage lookup to the AO service.
		return fAos.getListenersUsing(ts);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<JEMHLsnTransportEntity> getTransportsUsing(
			final JEMHTemplateSetEntity ts) {
		// Delegates the usage lookup to the AO service.
		return fAos.getTransportsUsing(ts);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JEMHTemplateSetEntity getCachedTemplateSetById(final Integer i) {
		// Delegates to the AO service's cached lookup, unlike getTemplateSetById, which uses the
		// plain one.
		return fAos.getCachedTemplateSetById(i);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getDirectiveSetsUsing(
			final JEMHTemplateSetEntity tse) {
		// Always returns a new empty list without any lookup, so callers always see no directive
		// set usages and may change the list freely.
		return new ArrayList<String>();
	}

	@Override
	public String getTemplateSetSubject(final Integer templateId) {
		// Returns null both when no set has this id and when the set's subject is itself null.
		String ret = null;
		
		JEMHTemplateSetEntity template =  fAos.getTemplateSetById(templateId);
		if (template != null) {
			ret = template.getSubject();
		}
		return ret;
	}

	@Override
	public List<String> getProjectKeysForTemplateSet(
			final JEMHTemplateSetEntity ts) {
		// Lists the project key of each link in link order, keeping repeats; ts must be non-null.
		List<String> results = new ArrayList<String>();
		JEMHTemplateSetProjectLink[] links = ts.getProjectLinks();
		for (JEMHTemplateSetProjectLink link: links) {
			results.add(link.getProjectKey());
		}
		return results;
	}

	@Override
	public List<JEMHTemplateSetProjectLink> createProjectLinksForTemplate(
			final JEMHTemplateSetEntity templateSetEntity, 
			final String[] projectKeys) {
		// The returned list holds only links created by this call, not links that already existed.
		List<JEMHTemplateSetProjectLink> createdLinks = new ArrayList<JEMHTemplateSetProjectLink>();
		// A null or empty key array removes every project link.
		if ((projectKeys == null) || (projectKeys.length == 0)) {
			deleteProjectLinksForTemplate(templateSetEntity);
			return createdLinks;
		}
		// First deletes each current link whose key is not among projectKeys. Every key in the
		// array must be non-null, since equals is called on it.
		JEMHTemplateSetProjectLink[] currentLinks = templateSetEntity.getProjectLinks();
		for (JEMHTemplateSetProjectLink link: currentLinks) {
			boolean match = false;
			for (String projectKey: projectKeys) {
				if (projectKey.equals(link.getProjectKey())) {
					match = true;
					break;
				}
			}
			if (!match) {
				fAos.delete(link);
			}
		}
		// Then asks for a link per key. Unknown projects and keys already linked give null and are
		// left out. For example, current links {A, B} and keys [B, C] delete A, skip B and create
		// C, which returns [C] when C is a known project.
		for (String projectKey: projectKeys) {
			JEMHTemplateSetProjectLink newLink = createProjectLinkForTemplate(templateSetEntity, projectKey);
			if (newLink != null) {
				createdLinks.add(newLink);
			}			
		}
		return createdLinks;
	}
	
	@Override
	public void deleteProjectLinksForTemplate(
			final 	JEMHTemplateSetEntity templateSet) {
		// Deletes every current link one by one through the AO service.
		JEMHTemplateSetProjectLink[] allLinks = templateSet.getProjectLinks();
		for (JEMHTemplateSetProjectLink link: allLinks) {
			fAos.delete(link);
		}			
	}

	@Override
	public JEMHTemplateSetProjectLink createProjectLinkForTemplate(
			final JEMHTemplateSetEntity templateSet, final String projectKey) {
		// Returns the new link, or null when the key matches no project by its current key or the
		// set is already linked to that key.
		JEMHTemplateSetProjectLink createdLink = null;
		
		JEMHTemplateSetProjectLink[] existingLinks = templateSet.getProjectLinks();
		if (fProjectManager.getProjectByCurrentKey(projectKey) != null) {
			boolean alreadyLinkedToProject = false;
			for (JEMHTemplateSetProjectLink link: existingLinks) {
				// The duplicate check compares stored keys exactly, so each stored link must have
				// a non-null project key.
				if (link.getProjectKey().equals(projectKey)) {
					alreadyLinkedToProject = true;
					break;
				}
			}
			if (!alreadyLinkedToProject) {
				createdLink = fAos.createTemplateSetProjectLinkEntity(templateSet, projectKey);
			}
			return createdLink;
		}
		return createdLink;
	}

	@Override
	public List<JEMHTemplateSetEntity> getGlobalTemplateSetsOfType(final TemplateSetType type) {
		// A set with no project links counts as global; any linked set is left out.
		List<JEMHTemplateSetEntity> results = new ArrayList<JEMHTemplateSetEntity>();
		JEMHTemplateSetEntity[] allTemplateSets = getTemplateSets(type);
		for (JEMHTemplateSetEntity templateSet: allTemplateSets) {
			if (templateSet.getProjectLinks().length == 0) {
				results.add(templateSet);
			}
		}
		return results;
	}
	
	@Override
	public List<JEMHTemplateSetEntity> getTemplateSetsForProjectOfType(
			final Project project, final TemplateSetType type) {
		// A null project gives an empty list.
		List<JEMHTemplateSetEntity> results = new ArrayList<JEMHTemplateSetEntity>();
		if (project != null) {
			JEMHTemplateSetEntity[] allTemplateSets = getTemplateSets(type);
			for (JEMHTemplateSetEntity template: allTemplateSets) {
				JEMHTemplateSetProjectLink[] projectLinks = template.getProjectLinks();
				// Global sets are included for every project, and linked sets only when one of
				// their links carries this project's key.
				if (projectLinks.length == 0) {
					results.add(template);
				} else {
					// A set linked twice to the same key would be added twice, since there is no
					// break after a match.
					for (JEMHTemplateSetProjectLink projectLink: projectLinks) {
						if (projectLink.getProjectKey().equals(project.getKey())) {
							results.add(template);
						}
					}
				}
			}
		}
		return results;
	}

	@Override
	public void createTemplateSortOrderConfig(final String projectKey,
			final int[] templateSortOrder, final String templateType) {
		// A key that resolves to a project updates or creates that project's sort order, a null
		// key updates or creates the global one, and an unknown non-null key changes nothing.
		Project project = fProjectManager.getProjectByCurrentKey(projectKey);
		if (project != null) {
			final JEMHTemplateSetSortOrderEntity existingConfiguration = 
					fAos.getTemplateSetSortOrderConfigForProject(project.getId(), 
							TemplateSetType.valueOf(templateType));
			if (existingConfiguration != null) {
				// An existing config is rewritten in place, so each project and type keeps at most
				// the one config this method finds. getAdHocTemplateSetsForProject later reads the
				// CSV back by splitting on commas.
				existingConfiguration.setTemplateOrderCsv(EMHStringUtils.toCSV(templateSortOrder));
				existingConfiguration.save();
			} else {
				fAos.createTemplateSortOrderConfig(project.getId(), 
					EMHStringUtils.toCSV(templateSortOrder),
					TemplateSetType.valueOf(templateType));
			}
		} else if (projectKey == null) {
			final JEMHTemplateSetSortOrderEntity existingConfiguration = 
					fAos.getGlobalTemplateSetSortOrderConfig(TemplateSetType.valueOf(templateType));
			if (existingConfiguration != null) {
				existingConfiguration.setTemplateOrderCsv(EMHStringUtils.toCSV(templateSortOrder));
				existingConfiguration.save();
			} else {
				fAos.createTemplateSortOrderConfig(null, EMHStringUtils.toCSV(templateSortOrder),
					TemplateSetType.valueOf(templateType));
			}
		}
	}

	@Override
	public JEMHTemplateSetSortOrderEntity getTemplateSetSortOrderConfigForProject(final String projectKey, 
			final TemplateSetType type) {
		// Returns null when the key matches no project or that project has no sort order for the
		// type.
		Project project = fProjectManager.getProjectByCurrentKey(projectKey);
		JEMHTemplateSetSortOrderEntity matchedConfig = null;
		if (project != null) {
			final JEMHTemplateSetSortOrderEntity sortConfig = 
					fAos.getTemplateSetSortOrderConfigForProject(project.getId(), type);
			if (sortConfig != null) {
				matchedConfig = sortConfig;
			}
		}
		return matchedConfig;
	}

	@Override
	public JEMHTemplateSetSortOrderEntity getGlobalTemplateSetSortOrderConfig(
			final TemplateSetType type) {
		// Delegates to the AO service; null means no global order is stored for the type.
		return fAos.getGlobalTemplateSetSortOrderConfig(type);
	}

	@Override
	public List<JEMHTemplateSetEntity> getAdHocTemplateSetsForProject(
			final Project project, final boolean includeAllForGlobal) {
		// Builds the ordered ad hoc list. Sets named in the chosen sort order come first, in CSV
		// order, followed by every other in-scope set in the order the lookup gave.
		List<JEMHTemplateSetEntity> results = new ArrayList<JEMHTemplateSetEntity>();
		JEMHTemplateSetSortOrderEntity sortConfig;
		List<JEMHTemplateSetEntity> allScopedTemplateSets;
		// find out where we should fetch our configuration from.
		AdHocDefaults projectDefaults = this.fAdHocConfigManager
				.getPresetValues(project);
		// When the project's ad hoc defaults come from "project", both the scope and the order are
		// project specific, and project must be non-null because its key is read.
		if (projectDefaults != null) {
			if (projectDefaults.getConfigSource().equals("project")) {
				allScopedTemplateSets = getTemplateSetsForProjectOfType(
						project, TemplateSetType.adhoc);
				sortConfig = getTemplateSetSortOrderConfigForProject(
						project.getKey(), TemplateSetType.adhoc);
			} else {
				// Otherwise the global order applies. includeAllForGlobal widens the scope from
				// global plus project-linked sets to every ad hoc set.
				if (includeAllForGlobal) {
					allScopedTemplateSets = Arrays.asList(getTemplateSets(TemplateSetType.adhoc));
				} else {
					allScopedTemplateSets = getTemplateSetsForProjectOfType(
							project, TemplateSetType.adhoc);
				}
				sortConfig = getGlobalTemplateSetSortOrderConfig(TemplateSetType.adhoc);
			}
		} else {
			// With no defaults at all, scope and order are chosen as for a non-project config
			// source.
			if (includeAllForGlobal) {
				allScopedTemplateSets = Arrays.asList(getTemplateSets(TemplateSetType.adhoc));
			} else {
				allScopedTemplateSets = getTemplateSetsForProjectOfType(
						project, TemplateSetType.adhoc);
			}
			sortConfig = getGlobalTemplateSetSortOrderConfig(TemplateSetType.adhoc);
		}
		if (sortConfig != null) {
			// Each CSV piece must parse as an int. An empty CSV splits into one empty piece, which
			// parseInt rejects with NumberFormatException.
			String[] splitTemplateIds = sortConfig.getTemplateOrderCsv().split(",");
			for (String templateSetIdStr: splitTemplateIds) {
				int templateId = Integer.parseInt(templateSetIdStr);
				// Ids repeated in the CSV are added only once.
				boolean alreadyAdded = false;
				for (JEMHTemplateSetEntity templateSet: results) {
					if (templateSet.getID() == templateId) {
						alreadyAdded = true;
						break;
					}
				}
				if (!alreadyAdded) {
					JEMHTemplateSetEntity templateSet = getTemplateSetById(templateId);
					if (templateSet != null) {
						// An id is kept only if its set still exists and is in scope, with
						// contains relying on the entities' equals. For example, scope {3, 5, 8}
						// and CSV "5,9,3,5" give [5, 3] here, because 9 is skipped and the second
						// 5 is a repeat.
						if (allScopedTemplateSets.contains(templateSet)) {
							results.add(templateSet);
						}
					}
				}
			}
		}
		// Scoped sets not named in the order are appended, so in the example 8 follows and the
		// result is [5, 3, 8].
		if ((allScopedTemplateSets != null) && (!allScopedTemplateSets.isEmpty())) {
			for (JEMHTemplateSetEntity scopedTemplateSet: allScopedTemplateSets) {
				boolean alreadyAdded = false;
				for (JEMHTemplateSetEntity templateSet: results) {
					if (templateSet.getID() == scopedTemplateSet.getID()) {
						alreadyAdded = true;
						break;
					}
				}
				if (!alreadyAdded) {
					results.add(scopedTemplateSet);
				}				
			}
		}
		return results;
	}
	
	@Override
	public void deleteTemplateSetSortOrderConfigsForProject(final String projectKey) {
		// A key that matches no project deletes nothing.
		Project project = fProjectManager.getProjectByCurrentKey(projectKey);
		if (project != null) {
			this.fAos.deleteTemplateSetSortOrderConfigsForProject(project.getId());
		}
	}
	
	@Override
	public void deleteGlobalTemplateSetSortOrderConfigs() {
		// Removes the global sort orders through the AO service; project sort orders are handled
		// by deleteTemplateSetSortOrderConfigsForProject.
		this.fAos.deleteGlobalTemplateSetSortOrderConfigs();
	}
}
