/*
 * Gives templates and scripts a toolbox for inbound and outbound mail work, and collects what they
 * ask for in per-instance state that the caller reads back through getters. That state covers the
 * fParams map (ad hoc and raw headers, extra To/Cc lists, static-resource attachments), extra
 * recipient sets, the generated image cid map, added result sets, the inhibit-sending flag and a
 * processing outcome with its reason. When a field processor context is supplied, it provides the
 * message, config, metadata and report that the mail, LDAP and REST helpers use. Without a context
 * these stay null and a fresh report is used, so message-based helpers return null or empty
 * results. Other methods are stateless lookups of users, permissions, service desk comments,
 * locales and MIME parts, plus REST calls made under a temporarily switched logged-in user.
 */
package com.rentavan.jira.emh.service.contextutil;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarsDisabledException;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.component.pico.ComponentManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;
import com.atlassian.jira.issue.context.ProjectContext;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.mail.TemplateUser;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.WorkflowBasedPermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.RoleActor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.mail.MailUtils;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.TrustedRequest;
import com.atlassian.sal.api.net.TrustedRequestFactory;
import com.atlassian.servicedesk.api.comment.ServiceDeskComment;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHJsdApiUtils;
import com.rentavan.jira.emh.api.IJEMHLdapVelocityContextUtil;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHVelocityContextUtils;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.api.integration.beans.RequestTypeBean;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;
import com.rentavan.jira.emh.engine.FieldProcessorContext;
import com.rentavan.jira.emh.engine.FromAddressExtractor;
import com.rentavan.jira.emh.engine.TimeLimitedMatcherFactory;
import com.rentavan.jira.emh.engine.support.CharTypeFilter;
import com.rentavan.jira.emh.engine.support.EMHMailAndUserUtils;
import com.rentavan.jira.emh.engine.support.EntityPropertyUtils;
import com.rentavan.jira.emh.engine.support.JemhAddresseeLocator;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.MailMessageLoader;
import com.rentavan.jira.emh.engine.support.api.APIAccessor;
import com.rentavan.jira.emh.engine.support.api.IJemhJsdApi;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingReport;
import com.rentavan.jira.emh.service.DefaultJEMHLdapVelocityContextUtil;
import com.rentavan.jira.emh.service.IJEMHAttachmentFixer;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHGenericContextProvider;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.msg.MessageMgrUtils;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHStaticResourceEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public class JEMHVelocityContextUtils implements IJEMHVelocityContextUtils {
	/**
	 * Names the only components that loadComponent will load: each constant pairs an
	 * implementation class name with its interface name, and either one is accepted.
	 */
	public enum AllowList {
		MENTION_FINDER("com.atlassian.jira.mention.MentionFinderImpl", "com.atlassian.jira.mention.MentionFinder");


		private final String className;
		private final String interfaceName;

		AllowList(String className, String interfaceName) {
			this.className = className;
			this.interfaceName = interfaceName;
		}

		public String getClassName() {
			return className;
		}

		public String getInterfaceName() {
			return interfaceName;
		}
	}


	private static final Logger LOG = Logger.getLogger(JEMHVelocityContextUtils.class);
	/**
	 * Factory for locale-specific I18nHelper instances, taken from ComponentAccessor once at
	 * construction; getLocaleI18nBean throws if it is null.
	 */
	private final I18nHelper.BeanFactory fBeanFactory;
	private final APIAccessor fApiAccessor;
	private final JemhAddresseeLocator fAddresseeLocator;
	private final JEMHDataService fJemhDataService;
	private final IJEMHActiveObjectService fAo;
	private final MessageMgrUtils fMessageMgrUtils;
	private final IJEMHGenericContextProvider fGenericContextProvider;
	private final IJEMHFieldProcessorContext fFieldProcessorContext;
	private final IJEMHAttachmentFixer fAttachmentFixer;
	private final EMHMailAndUserUtils fMailUtils;
	/**
	 * Lazily cached by getJsdApi; getRequestType reads this field directly after calling getJsdApi
	 * so that the cache is filled first.
	 */
	private IJemhJsdApi fJsdApi;
	private IJEMHMessageMetaData fMetaData;
	private IJEMHRuntimeConfig fConfig;
	/**
	 * Starts as a helper bound to the processing config; getLdap(int) replaces it, so later
	 * getLdap() calls return the replacement.
	 */
	private IJEMHLdapVelocityContextUtil fLdapUtils;
	/**
	 * Shared output map from header or option names to value lists; keys such as
	 * additionalAttachments, additionalTo, additionalCc and the X-JEMH-ADHOC- and
	 * X_JEMH_RAW_PREFIX headers are written here. The _JEMH_TEMPLATESET_PREVIEW key is only read
	 * here, to switch image rendering to inline data.
	 */
	private Map<String, List<String>> fParams = new HashMap<>();
	private Set<InternetAddress> fAdditionalAddressRecipients = new HashSet<>();
	private Set<InternetAddress> fAdditionalUserRecipients = new HashSet<>();
	private Set<String> fAdditionalUserGroups = new HashSet<>();
	/**
	 * Null until the first getReferencedMessageIds call, which builds it once from the message
	 * headers and caches it.
	 */
	private Set<String> fReferencedMessageIds = null;
	private boolean fInhibitSending = false;
	private String fInhibitSendingReason = null;
	private Message fMessage;
	private final IJEMHInboundReport fReport;
	private String fRejectReason;
	/**
	 * Last outcome chosen by dropMessage, forwardMessage, filterMessage, rejectMessage or
	 * dropAndExitGroupMessage; each of these overwrites it together with fRejectReason.
	 */
	private IJEMHFPAuditEventEntiyDef.ProcessingOutcome fProcessOutcome;
	private List<Map<String, Object>> fAdditionalResultSets = new ArrayList<>();
	/**
	 * Maps each generated content-id to the static resource id rendered under it, so the sender
	 * can attach the matching image parts.
	 */
	private Map<String, Integer> fInlinedImageCidMap = new HashMap<>();
	private IJEMHCacheManager fCacheManager;
	private IJEMHJsdApiUtils fJemhJsdApiUtils;

	/**
	 * Reads message, config and report from the field processor context before it builds
	 * fMailUtils and fLdapUtils, because both take fConfig and fReport as constructor arguments.
	 * The order matters: building them earlier would hand them nulls. With a null context,
	 * fMessage, fConfig and fMetaData stay null and a standalone InboundMailProcessingReport is
	 * used.
	 */
	public JEMHVelocityContextUtils(final IJEMHActiveObjectService ao, final APIAccessor apiAccessor,
			final IJEMHFieldProcessorContext fieldProcContext, final JEMHDataService jemhDataService,
			final IJEMHCacheManager cacheManager, final IJEMHAttachmentFixer attachmentFixer,
			final MessageMgrUtils messageMgrUtils, final IJEMHGenericContextProvider genericContextProvider) {
		fAo = ao;
		fBeanFactory = ComponentAccessor.getI18nHelperFactory();
		fApiAccessor = apiAccessor;
		fFieldProcessorContext = fieldProcContext;
		fGenericContextProvider = genericContextProvider;
		if (fFieldProcessorContext != null) {
			fReport = fieldProcContext.getReport();
			fMessage = fFieldProcessorContext.getMessage();
			fConfig = fFieldProcessorContext.getConfig();
			// Metadata is only taken from a non-null config, so fMetaData can be null even when a
			// context is given.
			if (fConfig != null) {
				fMetaData = fConfig.getMessageMetaData();
			}
		} else {
			fReport = new InboundMailProcessingReport();
		}

		fAddresseeLocator = new JemhAddresseeLocator();
		fJemhDataService = jemhDataService;
		fCacheManager = cacheManager;
		fAttachmentFixer = attachmentFixer;
		fMessageMgrUtils = messageMgrUtils;
		fMailUtils = new EMHMailAndUserUtils(fConfig, fReport, fMessageMgrUtils, fCacheManager, ao, apiAccessor,
				fGenericContextProvider);

		fLdapUtils = new DefaultJEMHLdapVelocityContextUtil(fAo, fCacheManager, fConfig, fReport, fJemhDataService);
	}

	/**
	 * Asks the avatar service for the avatar closest to the requested pixel size, with the user as
	 * both viewer and subject; when avatars are disabled it logs the exception and returns null.
	 */
	public URI getUserAvatarURL(final ApplicationUser user, final int size) {

		URI avatarUri = null;

		try {
			return ComponentAccessor.getAvatarService().getAvatarURL(user, user, Avatar.Size.approx(size));
		} catch (AvatarsDisabledException ade) {
			LOG.info(ade);
		}

		return avatarUri;
	}

	public IJEMHLdapVelocityContextUtil getLdap() {
		return fLdapUtils;
	}

	/**
	 * Looks up the LDAP config by id and, if found, installs a fresh helper initialised from its
	 * DTO with no processing config and a throwaway report. If the id is unknown it logs a warning
	 * and returns whatever helper was current before.
	 */
	public IJEMHLdapVelocityContextUtil getLdap(final int ldapConfigId) {
		final JEMHLDAPConfigEntity ldapConfigEntity = fAo.getLdapConfigById(ldapConfigId);
		if (ldapConfigEntity != null) {
			final LdapDetailsDTO dto = fAo.getLdapDto(ldapConfigEntity);
			fLdapUtils = new DefaultJEMHLdapVelocityContextUtil(fAo, fCacheManager, null,
					new InboundMailProcessingReport(), fJemhDataService);
			fLdapUtils.initWithConfig(dto);
		} else {
			LOG.warn("Referred ldap config entity #" + ldapConfigId + " not found");
		}
		return fLdapUtils;
	}

	/**
	 * Needs both a message and a config; otherwise, or when the locator throws MessagingException,
	 * it returns null without consulting the locator.
	 */
	public InternetAddress getCatchEmailAddress() {
		InternetAddress ret = null;
		if (fMessage != null && fConfig != null && fAddresseeLocator != null) {
			try {
				ret = fAddresseeLocator.getJemhAddressee(fConfig, fMetaData);
			} catch (final MessagingException e) {
				LOG.debug("jemhUtils.getCatchEmailAddresses(); failed: " + e.getLocalizedMessage());
			}
		}
		return ret;
	}

	/**
	 * Filters the text with CharTypeFilter
	 *
	 * @param text the text to filter
	 * @return the text filtered
	 */
	public String filterText(final String text) {
		// A null text is returned as null rather than passed to CharTypeFilter.
		String ret = text;
		if (text != null) {
			ret = CharTypeFilter.filterText(text);
		}
		return ret;
	}

	@Override
	public void setInhibitSending(boolean val) {
		fInhibitSending = val;
	}

	@Override
	public boolean isInhibitSending() {
		return fInhibitSending;
	}

	@Override
	public void setInhibitSendingReason(final String reason) {
		fInhibitSendingReason = reason;
	}

	@Override
	public String getInhibitSendingReason() {
		return fInhibitSendingReason;
	}

	/**
	 * Adds a static resource to outbound mail
	 *
	 * @param id the id of the resource
	 * @return status text, for display purposes, empty string for success, non-blank for fail
	 */
	public String addStaticResourceAttachment(Integer id) {
		return addStaticResourceAttachment(null, id);
	}

	/**
	 * Adds a static resource to outbound mail
	 *
	 * @param p  optional, with a project specified, then the resource must have
	 *           scope for the specific project OR global
	 * @param id the id of the resource
	 * @return status text, for display purposes, empty string for success, non-blank for fail
	 */
	public String addStaticResourceAttachment(Project p, Integer id) {
		JEMHStaticResourceEntity sre = fAo.getStaticResourceEntity(id);
		if (sre == null) {
			String msg = "Static resource [" + id + "] cannot be attached as its entity was not found in the database";
			LOG.error(msg);
			return "<p style='color:red;font-weight:bold;'>" + msg + "</p>";
		}

		String html = null;

		boolean inScope = sre.getProject() == null || (p != null && sre.getProject().equals(p.getKey()));
		if (inScope && fJemhDataService.isStaticResourceFileExists(p, id)) {

			// Ids are stored as strings in the shared list, so the contains check below compares
			// the string form.
			List<String> additional = fParams.computeIfAbsent("additionalAttachments", k -> new ArrayList<>());
			// Don't add duplicates of the same file
			boolean exists = additional.contains("" + id);

			if (!exists) {
				additional.add(id.toString());
				html = "";
				LOG.debug("Static Resource added [id=" + id.toString() + ", filename=" + sre.getFilename() + ", contentType=" + sre.getContentType() + ", size=" + sre.getFilesize() + "] for attachment later");
			} else {
				LOG.debug("Duplicate Static Resource ignored [id=" + id.toString() + ", filename=" + sre.getFilename() + ", contentType=" + sre.getContentType() + ", size=" + sre.getFilesize() + "]");
			}
		} else if (!inScope) {
			String msg = "Static resource [" + id + "] cannot be attached as its scope is " + sre.getProject() + " but notification scope is " + (p != null ? p.getKey() : "global");
			html = "<p style='color:red;font-weight:bold;'>" + msg + "</p>";
			LOG.error(msg);
		} else {
			String msg = "Static resource [" + id + "] file not found";
			html = "<p style='color:red;font-weight:bold;'>" + msg + "</p>";
			LOG.error(msg);
		}
		return html;
	}

	/**
	 * Renders an HTML tag for static resource image, cid encoded
	 */
	public String renderStaticResourceImage(Integer id) {
		return renderStaticResourceImage(null, id, InlineImageEncodingType.cid.name());
	}

	/**
	 * Renders an HTML tag for static resource image, cid encoded
	 */
	public String renderStaticResourceImage(Project p, Integer id) {
		return renderStaticResourceImage(p, id, InlineImageEncodingType.cid.name());
	}

	/**
	 * Renders an HTML tag for a static resource image
	 *
	 * @param p    the project to which the resource must have scope for
	 * @param id   the id of the image in the db
	 * @param type the encoding type, an InlineImageEncodingType name
	 * @return the rendered img tag, or an error paragraph
	 */
	public String renderStaticResourceImage(Project p, Integer id, final String type) {
		JEMHStaticResourceEntity sre = fAo.getStaticResourceEntity(id);
		if (sre == null) {
			String msg = "Static resource [" + id + "] cannot be inlined as it was not found in the database";
			LOG.error(msg);
			return "<p style='color:red;font-weight:bold;'>" + msg + "</p>";
		}

		String html = null;
		boolean inScope = sre.getProject() == null || (p != null && sre.getProject().equals(p.getKey()));
		String msg;
		if (inScope && sre.getContentType().toLowerCase().startsWith("image")) {
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("<!-- JEMH Static Resource #").append(id).append(" -->\n<img ");

				if (sre.getImgRenderHeight() > 0) {
					sb.append(" height=\"").append(sre.getImgRenderHeight()).append("\"");
				}
				if (sre.getImgRenderWidth() > 0) {
					sb.append(" width=\"").append(sre.getImgRenderWidth()).append("\"");
				}
				if (sre.getDescription() != null) {
					// The description is HTML-escaped because it is placed inside a quoted
					// attribute value.
					sb.append(" alt=\"").append(StringEscapeUtils.escapeHtml(sre.getDescription())).append("\"");
				}

				if (sre.getImgRenderHeight() > 0 || sre.getImgRenderWidth() > 0) {
					sb.append(" style=\"");
					if (sre.getImgRenderHeight() > 0) {
						sb.append("height:").append(sre.getImgRenderHeight()).append("px");
						if (sre.getImgRenderWidth() > 0) {
							sb.append(";");
						}
					}
					if (sre.getImgRenderWidth() > 0) {
						sb.append("width:").append(sre.getImgRenderWidth()).append("px");
					}

					sb.append("\"");
				}

				sb.append("\n src=\"");

				// Preview mode is tested first, so in preview the type string is never parsed and
				// inline data is always used. An unknown type name makes valueOf throw
				// IllegalArgumentException, which the catch below turns into an error paragraph.
				if (!fParams.containsKey("_JEMH_TEMPLATESET_PREVIEW") && InlineImageEncodingType.valueOf(type) == InlineImageEncodingType.cid) {
					// outside of preview mode, cid disposition mode requested
					String generatedCid = UUID.randomUUID().toString();
					fInlinedImageCidMap.put(generatedCid, id);
					sb.append("cid:").append(generatedCid);
				} else {
					String inlineData = fJemhDataService.getInlineData(sre);
					sb.append(inlineData);
				}

				sb.append("\"");
				sb.append(">\n</img>");
				html = sb.toString();

			} catch (Exception e) {
				msg = "Static resource [" + id + "] found, but could not be loaded: " + e.getLocalizedMessage();
				html = "<p style='color:red;font-weight:bold;'>" + msg + "</p>";
				LOG.error(msg, e);
			}
		} else {
			if (!inScope) {
				msg = "Static resource [" + id + "] cannot be inlined, its scope is " + sre.getProject() + ", but notification scope is " + (p != null ? p.getKey() : "global");
			} else {
				msg = "Static resource [" + id + "] cannot be inlined as it does not have an image content type: " + sre.getContentType();
			}
			LOG.error(msg);
			html = "<p style='color:red;font-weight:bold;'>" + msg + "</p>";
		}

		return html;
	}

	/**
	 * Treats the comment as private unless a user, a comment and the service desk API are all
	 * present and the API returns a service desk comment marked public.
	 */
	public boolean isPrivateJSDComment(final ApplicationUser contextUser, final Comment c) {
		boolean isPrivate = true;
		if (contextUser != null && c != null && fApiAccessor.getJsdApi() != null) {

			final ServiceDeskComment serviceDeskComment = fApiAccessor.getJsdApi().getServiceDeskCommentForComment(contextUser, c);
			if (serviceDeskComment != null) {
				isPrivate = !serviceDeskComment.isPublic();
			}
		}
		return isPrivate;
	}

	/**
	 * Reads the ApplicationUser from a field named user declared directly on the TemplateUser's
	 * runtime class, using reflection, then delegates to the ApplicationUser overload. If no such
	 * field exists, or reflection fails, the comment stays private.
	 */
	public boolean isPrivateJSDComment(final TemplateUser contextTemplateUser, final Comment c) {
		boolean isPrivate = true;
		if (contextTemplateUser != null) {
			try {
				final Field[] fields = contextTemplateUser.getClass().getDeclaredFields();
				Field userField = null;
				for (final Field field : fields) {
					if (field.getName().equals("user")) {
						userField = field;
						break;
					}
				}

				if (userField != null) {
					userField.setAccessible(true);
					final ApplicationUser u = (ApplicationUser) userField.get(contextTemplateUser);
					isPrivate = isPrivateJSDComment(u, c);
				}
			} catch (IllegalArgumentException | SecurityException | IllegalAccessException e) {
				LOG.error("Exception during comment visibility check", e);
			}
		}
		return isPrivate;
	}

	/**
	 * Returns null for a null comment; otherwise returns the plugin's entity properties stored
	 * against the comment.
	 */
	public Properties getCommentProperties(final Comment comment) {
		Properties properties = null;
		if (comment != null) {
			properties = EntityPropertyUtils.getJemhCommentProperties(comment);
		}
		return properties;
	}

	/**
	 * LocaleUtils.toLocale turns strings such as en_GB into a Locale, returns null for null input
	 * (which falls back to the JVM default locale) and throws IllegalArgumentException for a
	 * malformed string.
	 */
	public I18nHelper getLocaleI18nBean(final String localeIn) {
		final Locale locale = LocaleUtils.toLocale(localeIn);

		if (fBeanFactory != null) {
			final I18nHelper i18nBean;
			if (locale == null) {
				i18nBean = fBeanFactory.getInstance(Locale.getDefault());
			} else {
				i18nBean = fBeanFactory.getInstance(locale);
			}
			return i18nBean;
		} else {
			throw new IllegalStateException("bug: I18NHelper was not defined");
		}
	}

	/**
	 * Spaces are removed from the key before it is prefixed, so "My Header" is stored as
	 * X-JEMH-ADHOC-MyHeader. Keys containing '$' and null values are ignored, and an existing
	 * entry under the same key is kept rather than replaced.
	 */
	public void addMailHeader(String key, String value) {
		// skip keys containing '$' and don't override a header that already exists
		if (key != null && key.indexOf('$') == -1 && value != null
				&& !fParams.containsKey("X-JEMH-ADHOC-" + key.replaceAll(" ", "").trim())) {
			List<String> values = new ArrayList<>();
			values.add(value);
			fParams.put("X-JEMH-ADHOC-" + key.replaceAll(" ", "").trim(), values);
		}
	}

	/**
	 * Unlike addMailHeader, this replaces any existing value for the same key and does not filter
	 * '$'; null keys or values are only logged.
	 */
	public void addRawMailHeader(String key, String value) {
		if (key == null) {
			LOG.error("Key was null");
		} else if (value == null) {
			LOG.error("Value was null");
		} else {
			List<String> values = new ArrayList<>();
			values.add(value);
			fParams.put("X_JEMH_RAW_PREFIX" + key.replaceAll(" ", "").trim(), values);
		}
	}

	/**
	 * A null recipient type means To, and any type other than to or cc (case-insensitive) is
	 * logged and ignored. Users from every actor in the project role are merged into a set, so
	 * someone reached through several actors is listed once, and users without an email address
	 * are dropped.
	 */
	public void addRecipientsFromRole(final String recipientType, final String issueKey, final Project project,
			final String roleName) {
		final boolean isTo = recipientType == null || recipientType.equalsIgnoreCase("to");
		final boolean isCc = recipientType != null && recipientType.equalsIgnoreCase("cc");
		if (isTo || isCc) {
			if (project == null) {
				LOG.info("addRecipientsFromRole() cannot add, as the project supplied was empty/not found");
			} else {

				final ProjectRoleManager prm = ComponentAccessor
						.getComponent(ProjectRoleManager.class);

				final ProjectRole role = prm.getProjectRole(roleName);

				if (role == null) {
					LOG.info("addRecipientsFromRole() Project Role [" + roleName + "] not found");
				} else {
					final ProjectRoleActors roleActors = prm.getProjectRoleActors(role, project);
					final Set<RoleActor> roleActorObjs = roleActors.getRoleActors();
					if (roleActorObjs == null || roleActorObjs.isEmpty()) {
						LOG.info("addRecipientsFromRole() Project Role [" + roleName + "] contains no Actors");
					} else {
						final Set<ApplicationUser> all = new HashSet<>();
						for (final RoleActor roleActor : roleActorObjs) {
							all.addAll(roleActor.getUsers());
						}

						LOG.info("For issue [" + issueKey + "] found [" + all.size() + "] additional recipients in Project ["
								+ project.getKey() + "] Role [" + role.getName() + "] for cc:");

						if (!all.isEmpty()) {
							final List<String> emails = convertToEmailAddresses(all);
							if (isTo) {
								mergeOrPut("additionalTo", emails);
							} else {
								mergeOrPut("additionalCc", emails);
							}
						}
					}
				}
			}
		} else {
			LOG.info("Illegal recipientType given [" + recipientType + "] must be in:  to|cc");
		}
	}

	/**
	 * Adds an additional email address or csv of email addresses as a recipient
	 * to the notification
	 */
	public void addRecipientAddress(final String recipientType, final String addressCsv) {
		final boolean isTo = recipientType == null || recipientType.equalsIgnoreCase("to");
		final boolean isCc = recipientType != null && recipientType.equalsIgnoreCase("cc");

		if (isTo || isCc) {

			final List<String> addresslist = new ArrayList<>();
			final String[] addresses = addressCsv.split(",");
			for (final String address : addresses) {
				addresslist.add(address.trim());
			}
			if (isTo) {
				mergeOrPut("additionalTo", addresslist);
			} else {
				mergeOrPut("additionalCc", addresslist);
			}
		} else {
			LOG.info("Illegal recipientType given [" + recipientType + "] must be in:  to|cc");
		}
	}

	/**
	 * Adds an additional group of user email addresses as a recipient to the
	 * notification
	 */
	public void addRecipientGroup(final String recipientType, final String groupName) {
		final boolean isTo = recipientType == null || recipientType.equalsIgnoreCase("to");
		final boolean isCc = recipientType != null && recipientType.equalsIgnoreCase("cc");

		if (isTo || isCc) {

			final Collection<ApplicationUser> groupMembers = JiraDataAccessor.getAccessor().getGroupManager()
					.getUsersInGroup(groupName);
			if (groupMembers == null || groupMembers.isEmpty()) {
				LOG.info("addRecipientGroup() Group [" + groupName + "] contains no Actors and must be in:  to|cc");
			} else {
				final List<String> addresslist = convertToEmailAddresses(groupMembers);
				if (!addresslist.isEmpty()) {
					if (isTo) {
						mergeOrPut("additionalTo", addresslist);
					} else {
						mergeOrPut("additionalCc", addresslist);
					}
				}
			}
		} else {
			LOG.info("Illegal recipientType given [" + recipientType + "] must be in:  to|cc");
		}
	}

	/**
	 * Appends to an existing list instead of replacing it, so repeated calls accumulate and
	 * duplicates across calls are kept. A new key stores the caller's list object itself.
	 */
	private void mergeOrPut(final String key, final List<String> addresslist) {
		final List<String> current = fParams.get(key);
		if (current == null) {
			fParams.put(key, addresslist);
		} else {
			current.addAll(addresslist);
		}
	}

	/**
	 * Users whose email address is null are skipped, so the result can be shorter than the input
	 * collection.
	 */
	private List<String> convertToEmailAddresses(final Collection<ApplicationUser> all) {
		final List<String> emails = new ArrayList<>(all.size());
		for (final ApplicationUser applicationUser : all) {
			if (applicationUser.getEmailAddress() != null) {
				emails.add(applicationUser.getEmailAddress());
			}
		}
		return emails;
	}

	@Override
	public Map<String, List<String>> getParams() {
		return fParams;
	}

	@Override
	public Set<InternetAddress> getAdditionalAddressRecipients() {
		return fAdditionalAddressRecipients;
	}

	@Override
	public Set<InternetAddress> getAdditionalUserRecipients() {
		return fAdditionalUserRecipients;
	}

	@Override
	public Set<String> getAdditionalRecipientGroups() {
		return fAdditionalUserGroups;
	}

	/**
	 * Reads every In-Reply-To and References header value and collects each angle-bracketed id
	 * into a set, so an id present in both headers appears once. The result is cached on the first
	 * call, and a MessagingException part-way leaves whatever was collected so far as the cached
	 * set.
	 */
	public Set<String> getReferencedMessageIds() {
		if (fReferencedMessageIds == null) {
			fReferencedMessageIds = new HashSet<>();

			String[] inReplyToValues = null;
			String[] references = null;
			try {
				inReplyToValues = fMessage.getHeader("In-Reply-To");
				references = fMessage.getHeader("References");
				if (inReplyToValues != null && inReplyToValues.length > 0) {
					for (String value : inReplyToValues) {
						fReferencedMessageIds.addAll(extractMessageIdsFromReferences(value));
					}
				}
				if (references != null && references.length > 0) {
					for (String value : references) {
						fReferencedMessageIds.addAll(extractMessageIdsFromReferences(value));
					}
				}
			} catch (MessagingException me) {
				LOG.info(me);
			}
		}
		return fReferencedMessageIds;
	}

	/**
	 * Scans for each '<' and takes the text up to and including the next '>'. "<a@x> <b@y>" yields
	 * [<a@x>, <b@y>], and a trailing '<' with no closing '>' ends the scan without adding
	 * anything.
	 */
	private List<String> extractMessageIdsFromReferences(String value) {
		List<String> messageIds = new ArrayList<>();
		if (value == null) {
			return messageIds;
		}
		int nextMessageIdIndex = value.indexOf('<');
		while (nextMessageIdIndex > -1) {
			int endIndex = value.indexOf('>', nextMessageIdIndex);
			if (endIndex == -1) {
				nextMessageIdIndex = -1;
			} else {
				messageIds.add(value.substring(nextMessageIdIndex, endIndex + 1));
				nextMessageIdIndex = value.indexOf('<', endIndex);
			}
		}
		return messageIds;
	}

	@Override
	public Map<String, Integer> getImageCidMap() {
		return fInlinedImageCidMap;
	}

	public IJemhJsdApi getJsdApi() {
		if (fJsdApi == null) {
			fJsdApi = fApiAccessor.getJsdApi();
		}
		return fJsdApi;
	}

	/**
	 * Resolves the custom field by id first and then by name, and reports true if any change item
	 * in the event's change log has a field equal to the custom field's name. It returns false for
	 * null inputs, for an unknown field, or on an entity lookup error, which is logged.
	 */
	public boolean isCustomFieldChanged(final IssueEvent issueEvent, final String cfId) {
		boolean ret = false;
		if (issueEvent != null && cfId != null) {
			try {
				final CustomFieldManager cfm = ComponentAccessor.getCustomFieldManager();
				CustomField aCustomField = cfm.getCustomFieldObject(cfId);
				if (aCustomField == null) {
					aCustomField = cfm.getCustomFieldObjectByName(cfId);
				}
				if (aCustomField != null) {
					final List<GenericValue> changeItemList = issueEvent.getChangeLog().getRelated("ChildChangeItem");
					if (changeItemList != null) {
						for (final GenericValue changeItem : changeItemList) {
							final String fieldName = changeItem.get("field").toString();
							if (fieldName.equals(aCustomField.getName())) {
								ret = true;
							}
						}
					}
				}

			} catch (GenericEntityException e) {
				LOG.error("error detecting if CF changed: " + e.getLocalizedMessage(), e);
			}
		}
		return ret;
	}

	public void log(String msg) {
		log("info", msg);
	}

	/**
	 * A null or blank level logs nothing, and an unrecognised level is logged at debug.
	 */
	public void log(String level, String msg) {
		if (level != null && !level.trim().isEmpty()) {
			if (level.equalsIgnoreCase("debug")) {
				LOG.debug(msg);
			} else if (level.equalsIgnoreCase("info")) {
				LOG.info(msg);
			} else if (level.equalsIgnoreCase("warn")) {
				LOG.warn(msg);
			} else if (level.equalsIgnoreCase("error")) {
				LOG.error(msg);
			} else {
				LOG.debug(msg);
			}
		}
	}

	/**
	 * Encodes as application/x-www-form-urlencoded in UTF-8, so a space becomes "+", not "%20".
	 */
	public String urlencode(String incoming) {
		String str = null;
		try {
			str = URLEncoder.encode(incoming, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOG.error("UTF-8 not support, is required.", e);
		}
		return str;
	}

	/**
	 * Calls the base URL plus path with a plain HTTP client and no user context, with the
	 * X-Atlassian-Token no-check header set. For the directive-set invoke path, a body that does
	 * not start with '{' is wrapped as {"jemhError": body}; for any other path a non-JSON body
	 * throws JSONException to the caller. I/O failures are returned as an exception JSON.
	 */
	public JSONObject invokeLocalAnonRest(String path) throws JSONException {
		JSONObject jsonObj;

		String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
		String url = baseUrl + path;
		HttpGet call = new HttpGet(url);
		call.addHeader("X-Atlassian-Token", "no-check");

		try (final CloseableHttpClient client = HttpClientBuilder.create().build();
				final CloseableHttpResponse response = client.execute(call)) {
			final String asStr = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);

			if (path.toLowerCase().startsWith("/rest/jemh/latest/public/directiveset/invoke")) {
				if (asStr.startsWith("{")) {
					jsonObj = new JSONObject(asStr);
				} else {
					jsonObj = new JSONObject().put("jemhError", asStr);
				}
			} else {
				jsonObj = new JSONObject(asStr);
			}

		} catch (IOException e) {
			LOG.error("Failed to execute HTTP request: " + path, e);

			jsonObj = getJSONForException(e);
		}
		return jsonObj;
	}

	/**
	 * Reads url, method (or type, default GET), username, timeout and data from options. The
	 * method name must match a Request.MethodType constant exactly, so "get" fails. The logged-in
	 * user is switched for the call and restored in finally, even on failure, and any exception is
	 * returned as JSON built by getJSONForException. A null response body yields an empty object.
	 */
	public JSONObject request(final Map<String, Object> options) {
		JSONObject responseJson = new JSONObject();
		final JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		final ApplicationUser originalLoggedInUser = jac.getLoggedInUser();
		try {
			Objects.requireNonNull(options, "options must be defined");
			final String url = (String) options.get("url");
			Objects.requireNonNull(url, "url must be defined");
			final String methodStr = (String) options.getOrDefault("method", options.getOrDefault("type", "GET"));

			final Request.MethodType method = Request.MethodType.valueOf(methodStr);

			final String runAsUsername = (String) options.get("username");
			// get the user that the request will run as
			final ApplicationUser runAs = getUserForRestCall(originalLoggedInUser, runAsUsername);
			Objects.requireNonNull(runAs, "user to execute request as must be defined");
			jac.setLoggedInUser(runAs);

			final TrustedRequest req = createTrustedRequest(url, method);

			if (options.containsKey("timeout")) {
				final String timeoutStr = options.get("timeout").toString();
				// A non-numeric timeout throws NumberFormatException here, which the outer catch
				// converts into the error JSON.
				final int timeout = Integer.parseInt(timeoutStr);
				req.setConnectionTimeout(timeout);
			}

			if (options.containsKey("data")) {
				final String dataStr = (String) options.get("data");
				// For GET, each top-level key of the JSON data becomes a query parameter, so data
				// {"a":1} on url /x becomes /x?a=1; other methods send the data string as an
				// application/json body.
				if (method == Request.MethodType.GET) {
					final JSONObject dataJson = new JSONObject(dataStr);
					UriBuilder uriBuilder = UriBuilder.fromUri(url);
					Iterator<String> it = dataJson.keys();
					while (it.hasNext()) {
						String key = it.next();
						uriBuilder.queryParam(key, dataJson.get(key));
					}
					URI uri = uriBuilder.build();
					req.setUrl(uri.toString());
				} else {
					req.setRequestBody(dataStr, "application/json");
				}
			}

			// execute the request
			final String responseStr = req.execute();
			if (responseStr != null) {
				responseJson = new JSONObject(responseStr);
			}
		} catch (final Exception e) {
			LOG.error("Failed to execute HTTP request", e);
			// return an object including the exception, rather than allow it to exit the script
			responseJson = getJSONForException(e);
		} finally {
			jac.setLoggedInUser(originalLoggedInUser);
		}
		return responseJson;
	}

	/**
	 * Exposes the message, the stack trace array and the cause, so script callers get a JSON
	 * result instead of an exception.
	 */
	private JSONObject getJSONForException(Exception e) {
		final Map<String, Object> exceptionMap = new HashMap<>();
		exceptionMap.put("message", e.getLocalizedMessage());
		exceptionMap.put("stackTrace", e.getStackTrace());
		exceptionMap.put("cause", e.getCause());

		return new JSONObject(exceptionMap);
	}

	public JSONObject createJSONFromSource(String jsonSource) throws JSONException {
		return new JSONObject(jsonSource);
	}

	/**
	 * Uses SAL's TrustedRequestFactory, and authenticates the request as trusted for the host
	 * taken from the configured base URL.
	 */
	private TrustedRequest createTrustedRequest(String url, Request.MethodType method) {
		// setup the request to JIRA
		TrustedRequestFactory trf = ComponentAccessor.getOSGiComponentInstanceOfType(TrustedRequestFactory.class);
		TrustedRequest req = trf.createTrustedRequest(method, url);
		req.addTrustedTokenAuthentication(getHostname(ComponentAccessor.getApplicationProperties().getString("jira.baseurl")));
		return req;
	}

	/**
	 * Runs a GET against the base URL plus path as the user chosen by getUserForRestCall,
	 * restoring the original logged-in user in finally. If no user can be resolved it logs an
	 * error and returns null; failures during the call are returned as an exception JSON.
	 */
	public JSONObject invokeLocalRest(String path) {
		final JiraAuthenticationContext jac = ComponentAccessor.getJiraAuthenticationContext();
		final ApplicationUser currentUser = jac.getLoggedInUser();
		JSONObject jsonObj = null;

		try {
			// get the user that the request will run as
			final ApplicationUser runAsUser = getUserForRestCall(currentUser);

			if (runAsUser != null) {
				// construct the required URL
				String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
				String fullUrl = baseUrl + path;

				LOG.debug("Running invokeLocalRest [" + fullUrl + "] with login context of " + runAsUser);

				// set the runAsUser in the current session
				jac.setLoggedInUser(runAsUser);

				TrustedRequest req = createTrustedRequest(fullUrl, Request.MethodType.GET);

				String asStr = req.execute();
				jsonObj = new JSONObject(asStr);

			} else {
				LOG.error("No JIRA user resolved through Sender or DefaultReporter.  This is required for TrustedRequests.");
			}

		} catch (Exception e) {
			LOG.error("Failed to execute HTTP request: " + path, e);

			jsonObj = getJSONForException(e);
		} finally {
			jac.setLoggedInUser(currentUser);
		}
		return jsonObj;
	}


	private ApplicationUser getUserForRestCall(ApplicationUser currentUser) throws MessagingException {
		return getUserForRestCall(currentUser, null);
	}

	/**
	 * An explicit username wins. Otherwise, with a message, the sender's Jira user is used,
	 * falling back to the profile's default reporter key; without a message the current logged-in
	 * user is used. Each branch can still yield null, which callers must handle.
	 */
	private ApplicationUser getUserForRestCall(ApplicationUser currentUser, String runAsUsername) throws MessagingException {
		ApplicationUser runAsUser = null;
		// does the developer want to run as a specific user?
		if (runAsUsername != null) {
			UserManager userManager = ComponentAccessor.getUserManager();
			runAsUser = userManager.getUserByName(runAsUsername);
		} else {
			// otherwise try to determine a user from the message
			if (fMessage != null) {
				/* if available, lets use the Sender as the user we need to run the request as */
				final InternetAddress fromAddress = FromAddressExtractor.getFromAddress(fMessage,
						fConfig.getFromAddressParseOrder());
				final EMHMailAndUserUtils utils = new EMHMailAndUserUtils(fConfig);
				final UserManager userManager = ComponentAccessor.getUserManager();
				final String senderUserName = utils.getUserByEmail(fromAddress);
				if (senderUserName != null) {
					LOG.debug("Sender [" + fromAddress.getAddress() + "] is found as a Jira user ["
							+ senderUserName + "], will be context for REST call");
					runAsUser = userManager.getUserByName(senderUserName);
				} else {
					final String defaultreporter = fConfig.getDefaultReporterUserKey();
					if (defaultreporter != null) {
						LOG.debug("Sender not found as a Jira user, Profile default reporter ["
								+ defaultreporter + "] will be context for REST call");
						runAsUser = userManager.getUserByKey(defaultreporter);
					}
				}
			} else {
				// if no message is defined just use the current user
				runAsUser = currentUser;
				if (runAsUser != null) {
					LOG.debug("Current logged in user [" + runAsUser.getName() + "] will be context for REST call");
				}
			}
		}
		return runAsUser;
	}

	private String getHostname(final String baseUrl) {
		String hostname = baseUrl;

		final int protocolIdx = hostname.indexOf("://");

		if (protocolIdx != -1) {
			hostname = hostname.substring(protocolIdx + 3);
		}

		final int portIdx = hostname.indexOf(':');

		if (portIdx != -1) {
			hostname = hostname.substring(0, portIdx);
		}

		return hostname;
	}

	/**
	 * Matches to, cc and bcc case-insensitively; any other value is logged as an error and treated
	 * as TO.
	 */
	public Message.RecipientType getRecipientType(String type) {
		Message.RecipientType recipientType;

		switch (type.toLowerCase()) {
			case "to":
				recipientType = Message.RecipientType.TO;
				break;
			case "cc":
				recipientType = Message.RecipientType.CC;
				break;
			case "bcc":
				recipientType = Message.RecipientType.BCC;
				break;
			default:
				LOG.error("Unknown recipientType: " + type + ", expected: (to|cc|bcc)");
				recipientType = Message.RecipientType.TO;
				break;
		}

		return recipientType;
	}

	public Message getMessage() {
		return fMessage;
	}

	public ApplicationUser getUserByEmail(final InternetAddress address) {
		return (address != null ? getUserByEmail(address.getAddress()) : null);
	}

	/**
	 * Delegates to the mail helper, which looks for an active user with that address; a null
	 * string returns null without a lookup.
	 */
	public ApplicationUser getUserByEmail(final String emailStr) {
		ApplicationUser user = null;
		if (emailStr != null) {
			user = fMailUtils.getActiveUserByEmailStr(emailStr);
		}
		return user;
	}

	/**
	 * Records the outcome and reason for the caller to read through getProcessOutcome and
	 * getRejectReason; a later outcome call replaces both.
	 */
	public void dropMessage(String reason) {
		fProcessOutcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.DROPPED;
		fRejectReason = reason;
	}

	public void dropAndExitGroupMessage(String reason) {
		fProcessOutcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.DROP_AND_EXIT_GROUP;
		fRejectReason = reason;
	}

	public void forwardMessage(String reason) {
		fProcessOutcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.FORWARDED;
		fRejectReason = reason;
	}

	public void filterMessage(String reason) {
		fProcessOutcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.IGNORED;
		fRejectReason = reason;
	}

	public void rejectMessage(String reason) {
		fProcessOutcome = IJEMHFPAuditEventEntiyDef.ProcessingOutcome.REJECTED;
		fRejectReason = reason;
	}

	@Override
	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getProcessOutcome() {
		return fProcessOutcome;
	}

	@Override
	public String getRejectReason() {
		return fRejectReason;
	}

	/**
	 * Hash strings
	 *
	 * @param rawText text to be hashed
	 * @return hashed text
	 * @throws NoSuchAlgorithmException if the SHA-256 algorithm is not available
	 */
	public String hash(final String rawText) throws NoSuchAlgorithmException {
		String ret = null;
		if (rawText != null && !rawText.isEmpty()) {
			final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			final byte[] data = messageDigest.digest(rawText.getBytes(StandardCharsets.UTF_8));
			StringBuilder stringBuilder = new StringBuilder();
			for (final byte datum : data) {
				stringBuilder.append(Integer.toString((datum & 0xff) + 0x100, 16).substring(1));
			}
			ret = stringBuilder.toString();
		}
		return ret;
	}

	/**
	 * The new map is registered in fAdditionalResultSets before it is returned, so entries the
	 * caller puts into it later are visible through getResultSets.
	 */
	public Map<String, Object> createResultSet() {
		Map<String, Object> aResultSet = new HashMap<>();
		fAdditionalResultSets.add(aResultSet);
		return aResultSet;
	}

	@Override
	public Collection<Map<String, Object>> getResultSets() {
		return fAdditionalResultSets;
	}

	public void addAdditionalResultSet(Map<String, Object> resultSet) {
		fAdditionalResultSets.add(resultSet);
	}

	public TimeZone getTimeZone(String location) {
		return TimeZone.getTimeZone(location);
	}

	/**
	 * Unpacks the given message's attachments through the attachment fixer, using a throwaway
	 * audit event and report, and parses each message/rfc822 attachment into a MimeMessage. Nested
	 * messages inside those are not unpacked. A MessagingException is logged and added to the
	 * shared report, and the messages found so far are returned.
	 */
	public List<Message> getMessageSubParts(MimeMessage message) {
		List<Message> messages = new ArrayList<>();
		Map<String, Object> extractedFieldMap = new HashMap<>();
		Map<String, String> hashes = new HashMap<>();
		String preTruncatedBody = null;
		FieldProcessorContext fpc = new FieldProcessorContext();
		fpc.setConfig(fConfig);
		fpc.setMessage(message);
		fpc.setAuditEvent(new FakeAuditEventEntity());
		fpc.setReport(new InboundMailProcessingReport());
		try {
			fAttachmentFixer.fixupAttachments(extractedFieldMap, fpc, hashes, null, preTruncatedBody, fMailUtils);

			MailUtils.Attachment[] subParts = (MailUtils.Attachment[]) extractedFieldMap.get("_param_attachments");
			if (subParts != null) {
				for (MailUtils.Attachment p : subParts) {
					// only go 1-level deep for the moment
					if (p.getContentType().equalsIgnoreCase("message/rfc822")) {
						MimeMessage subM = MailMessageLoader.loadMessage(new ByteArrayInputStream(p.getContents()));
						subM.getSubject(); // sub-message found
						messages.add(subM);
					}
				}
			}
		} catch (MessagingException e) {
			LOG.error("SubMessageExtractFailure: ", e);
			fReport.addMessage(
					"Exception", "MessagingException : Unable to extract Message sub-part", e);
		}
		return messages;
	}

	/**
	 * Unpacks the current message's attachments and returns the content of a part whose type
	 * equals contentType, ignoring case. With several matches the last one wins. The bytes are
	 * always decoded as UTF-8, and the result is null when nothing matches.
	 */
	public String getMessagePartText(String contentType) {
		String content = null;
		Map<String, Object> extractedFieldMap = new HashMap<>();
		Map<String, String> hashes = new HashMap<>();
		String preTruncatedBody = null;
		FieldProcessorContext fpc = new FieldProcessorContext();
		fpc.setConfig(fConfig);
		fpc.setMessage(fMessage);
		fpc.setAuditEvent(new FakeAuditEventEntity());
		fpc.setReport(fReport);

		// use the mail Session's class loader while unpacking attachments, restoring the original afterwards
		final ClassLoader originalClassloader = Thread.currentThread().getContextClassLoader();
		try {
			// The context class loader is switched to the one that loaded javax.mail.Session for
			// the duration of the unpack and restored in finally.
			Thread.currentThread().setContextClassLoader(Session.class.getClassLoader());
			fAttachmentFixer.fixupAttachments(extractedFieldMap, fpc, hashes, null, preTruncatedBody, fMailUtils);

			MailUtils.Attachment[] atts = (MailUtils.Attachment[]) extractedFieldMap.get("_param_attachments");
			LOG.info("found " + (atts != null ? atts.length : 0) + " parts of type: " + contentType);
			if (atts != null) {
				for (MailUtils.Attachment p : atts) {
					if (p.getContentType().equalsIgnoreCase(contentType)) {
						content = new String(p.getContents(), StandardCharsets.UTF_8);
					}
				}
			}
		} finally {
			Thread.currentThread().setContextClassLoader(originalClassloader);
		}
		return content;
	}

	/**
	 * Failures are logged and added to the shared report, and null is returned.
	 */
	public String getMessageBody(Message message) {
		String ret = null;
		try {
			ret = fMailUtils.getBody(message);
		} catch (final MessagingException | IOException e) {
			LOG.error("getMessageBody: ", e);
			fReport.addMessage("Exception", "Unable to extract Message body", e);
		}
		return ret;
	}

	/**
	 * Casts the current message to MimePart and asks the mail helper for its text/calendar
	 * content; failures are logged and give null.
	 */
	public String getCalData() {
		String result = null;
		try {
			result = fMailUtils.getCalendarContent(null, (MimePart) fMessage);
		} catch (MessagingException | IOException e) {
			LOG.error("Unable to locate text/calendar part");
		}
		return result;
	}

	public ProjectContext getProjectContext(final Long projectId) {
		return new ProjectContext(projectId);
	}

	public IssueContext getIssueContext(final Long projectId, final String issueTypeId) {
		return new IssueContextImpl(projectId, issueTypeId);
	}

	public boolean isAttachmentPresent(final Message message, final String filename, boolean isRegex) {
		return recursivelyCheckForAttachments(message, filename, isRegex);
	}

	public boolean isAttachmentPresent(final Message message, final String filename) {
		return recursivelyCheckForAttachments(message, filename, false);
	}

	/**
	 * Searches depth-first: a part counts when its disposition is attachment and its file name
	 * passes isFileNamePass. Multiparts are searched child by child, stopping at the first hit. A
	 * single part that is not a matching attachment, or any MessagingException or IOException,
	 * gives false.
	 */
	private boolean recursivelyCheckForAttachments(final Part part,
			final String filename, final boolean isRegex) {
		try {
			final String disp = part.getDisposition();
			if (disp != null && disp.equalsIgnoreCase(Part.ATTACHMENT) && isFileNamePass(part, filename, isRegex)) {
				return true;
			}
			if (part.isMimeType("multipart/*")) {
				final Multipart multipart = (Multipart) part.getContent();
				for (int i = 0; i < multipart.getCount(); i++) {
					final BodyPart bodyPart = multipart.getBodyPart(i);
					if (recursivelyCheckForAttachments(bodyPart, filename, isRegex)) {
						return true;
					}
				}
				return false;
			}
		} catch (MessagingException | IOException e) {
			LOG.error("Problem during email attachment detection in script", e);
		}
		return false;
	}

	/**
	 * A null filename accepts any attachment. In regex mode the whole file name must match,
	 * through a time-limited matcher, and a part without a file name fails. Otherwise the names
	 * are compared ignoring case.
	 */
	private boolean isFileNamePass(final Part part, final String filename, final boolean isRegex) throws MessagingException {
		if (isRegex && filename != null) {
			return part.getFileName() != null
					&& TimeLimitedMatcherFactory.matcher(Pattern.compile(filename), part.getFileName()).matches();
		} else {
			return filename == null || filename.equalsIgnoreCase(part.getFileName());
		}
	}

	/**
	 * The permission is looked up by its system short name. An unknown name, a null issue or a
	 * null user gives false without consulting the workflow-aware manager.
	 */
	public boolean hasWorkflowPermission(final String permission, final Issue issue,
			final ApplicationUser user) {
		final ProjectPermissionKey permissionKey = ProjectPermissions.systemProjectPermissionKeyByShortName(permission);
		WorkflowBasedPermissionManager permissionManager = ComponentAccessor
				.getComponentOfType(WorkflowBasedPermissionManager.class);

		return issue != null && user != null && permissionKey != null
				&& permissionManager.hasPermission(permissionKey, issue, user);
	}

	/**
	 * Same as hasWorkflowPermission, but checks through the standard permission manager.
	 */
	public boolean hasPermission(final String permission, final Issue issue,
			final ApplicationUser user) {
		final ProjectPermissionKey permissionKey = ProjectPermissions.systemProjectPermissionKeyByShortName(permission);
		final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
		return issue != null && user != null && permissionKey != null
				&& permissionManager.hasPermission(permissionKey, issue, user);
	}

	/**
	 * Each comma-separated entry is trimmed and parsed on its own, so one illegal address is
	 * logged and skipped while the others are still added; the set removes exact duplicates.
	 */
	public void addIndividualRecipientAddress(String addressCsv) {
		final String[] addresses = addressCsv.split(",");
		for (final String address : addresses) {
			try {
				fAdditionalAddressRecipients.add(new InternetAddress(address.trim()));
			} catch (AddressException e) {
				LOG.error("Could not add recipient as address is not legal: " + address);
			}
		}
	}

	/**
	 * Users without an email address, or with an empty one, are skipped without a log entry; an
	 * unknown username is logged at info.
	 */
	public void addIndividualRecipientUser(String userName) {
		final UserManager userManager = ComponentAccessor.getUserManager();
		final ApplicationUser user = userManager.getUserByName(userName);
		if (user != null) {
			if (user.getEmailAddress() != null && !user.getEmailAddress().isEmpty()) {
				try {
					fAdditionalUserRecipients.add(new InternetAddress(user.getEmailAddress()));
				} catch (AddressException e) {
					LOG.error("Could not add user recipient as address is not legal: " + user.getEmailAddress());
				}
			}
		} else {
			LOG.info("Application User with the name [" + userName + "] was not found");
		}
	}

	/**
	 * Only group names that exist are kept; these are returned by getAdditionalRecipientGroups.
	 */
	public void addIndividualRecipientGroup(String groupName) {
		if (!JiraDataAccessor.getAccessor().getGroupManager().groupExists(groupName)) {
			LOG.info("Could not add recipient group " + groupName + " as it does not exist");
		} else {
			fAdditionalUserGroups.add(groupName);
		}
	}

	/**
	 * Puts the bean's original header value into a MimeMessage built from the stored template
	 * message data, so JavaMail does the address parsing. To, Cc, Bcc and From go through the
	 * normal recipient accessors and are sanitised and de-duplicated. Delivered-To values are
	 * split on commas and each is validated on its own. Any other header name, or no parsable
	 * address, gives an empty list with an error logged.
	 */
	public List<InternetAddress> getOriginalAddressees(PreProcHeaderBean headerBean) {
		LOG.info("Retrieving InternetAddress list found using PreProcHeaderBean:" + headerBean.getHeaderName());
		List<InternetAddress> ret = new ArrayList<>();
		try {
			final byte[] fakeMessageData = fJemhDataService.getFakeMessageData();
			final InputStream inputStream = new ByteArrayInputStream(fakeMessageData);

			final MimeMessage mimeMessage = MailMessageLoader.loadMessage(inputStream);

			Address[] addresses = null;
			final List<InternetAddress> deliveredToAddresses = new ArrayList<>();

			if (headerBean.getHeaderName().trim().equalsIgnoreCase("to")) {
				mimeMessage.setHeader("To", headerBean.getOriginalVal());
				LOG.info("retrieving TO addressees");
				addresses = mimeMessage.getRecipients(Message.RecipientType.TO);
			} else if (headerBean.getHeaderName().trim().equalsIgnoreCase("cc")) {
				mimeMessage.setHeader("Cc", headerBean.getOriginalVal());
				LOG.info("retrieving CC addressees");
				addresses = mimeMessage.getRecipients(Message.RecipientType.CC);
			} else if (headerBean.getHeaderName().trim().equalsIgnoreCase("bcc")) {
				mimeMessage.setHeader("Bcc", headerBean.getOriginalVal());
				LOG.info("retrieving BCC addressees");
				addresses = mimeMessage.getRecipients(Message.RecipientType.BCC);
			} else if (headerBean.getHeaderName().trim().equalsIgnoreCase("from")) {
				mimeMessage.setHeader("from", headerBean.getOriginalVal());
				LOG.info("retrieving From address");
				addresses = mimeMessage.getFrom();
			} else if (headerBean.getHeaderName().trim().equalsIgnoreCase("Delivered-To")) {
				mimeMessage.setHeader("delivered-to", headerBean.getOriginalVal());
				LOG.info("retrieving Delivered-To address");
				final String[] headers = mimeMessage.getHeader("delivered-to");
				for (String headerRecipient: headers) {
					final String[] splitRecipients = headerRecipient.split(",");
					for (String splitRecipient: splitRecipients) {
						final InternetAddress deliveredTo = createInternetAddress(null, splitRecipient.trim());
						if (deliveredTo != null) {
							deliveredToAddresses.add(deliveredTo);
						}
					}
				}
			}

			if (addresses != null) {
				final InternetAddress[] internetAddresses = addressToInternetAddress(addresses);
				Collections.addAll(ret, internetAddresses);
			} else if (!deliveredToAddresses.isEmpty()) {
				ret.addAll(deliveredToAddresses);
			} else {
				LOG.error("There are no matching recipients for header:" + headerBean.getHeaderName());
			}
		}catch (IOException e) {
			LOG.error("IOException thrown trying to retrieve inputStream for header addressees retrieval", e);
		} catch (MessagingException e) {
			LOG.error("Messaging Exception thrown trying to retrieve addresses from header: " + headerBean.getHeaderName(), e);
		}
		return ret;
	}

	/**
	 * Validates the address after setting it, so an illegal address or an unencodable personal
	 * name returns null instead of throwing.
	 */
	public InternetAddress createInternetAddress(String personal, String address) {
		InternetAddress createdAddress = null;
		try {
			final InternetAddress newAddress = new InternetAddress();
			newAddress.setAddress(address);
			newAddress.setPersonal(personal);
			newAddress.validate();
			createdAddress = newAddress;
		}catch (AddressException e) {
			LOG.error("Address Exception creating new address in PreProcScriptTask HeaderScript", e);
		} catch (UnsupportedEncodingException e) {
			LOG.error("UnsupportedEncodingException whilst attempting to create new Address for recipient", e);
		}
		return createdAddress;
	}

	/**
	 * Joins the addresses as a header value, removing double quotes from personal names. Personal
	 * "A B" plus a bare address gives "\"A B\" <addr1>, <addr2>". An empty list leaves the bean's
	 * updated value unchanged.
	 */
	public PreProcHeaderBean updatePreProcHeader(List<InternetAddress> addresses, PreProcHeaderBean headerBean) {
		StringBuilder newRecipientValue = new StringBuilder();
		for (int i = 0; i < addresses.size(); i++) {

			final String addr = addresses.get(i).getAddress();
			String personal = addresses.get(i).getPersonal();
			if (personal != null) {
				personal = personal.replace("\"", "");
				if (personal.length() > 0) {
					newRecipientValue.append("\"").append(personal).append("\" ");
				}
			}
			newRecipientValue.append("<").append(addr).append(">");
			if (newRecipientValue.length() > 0 && i != addresses.size() - 1) {
				newRecipientValue.append(", ");
			}
		}
		if (newRecipientValue.length() > 0) {
			headerBean.setUpdatedVal(newRecipientValue.toString());
		}

		return headerBean;
	}

	public void updatePreProcHeader(final String newValue, final PreProcHeaderBean headerBean) {
		if (newValue != null && headerBean != null) {
			headerBean.setUpdatedVal(newValue);
		}
	}

	/**
	 * Returns null when either argument is null; otherwise returns a bean with only the name and
	 * updated value set.
	 */
	public PreProcHeaderBean addPreProcHeader(final String headerName, final String newValue) {
		final PreProcHeaderBean ret = new PreProcHeaderBean();
		if (headerName != null && newValue != null) {
			ret.setHeaderName(headerName);
			ret.setUpdatedVal(newValue);
		} else {
			return null;
		}
		return ret;
	}

	/**
	 * Sanitises each address and collects the results in a HashSet, so duplicates are removed and
	 * the input order is not kept. Failures are logged and skipped, and an empty or null input
	 * gives an empty array.
	 */
	private InternetAddress[] addressToInternetAddress(Address[] toConvert) {
		InternetAddress[] ret = new InternetAddress[0];
		if (toConvert != null && toConvert.length > 0) {
			HashSet<InternetAddress> converted = new HashSet<>();
			for (Address address: toConvert) {
				try {
					InternetAddress sanitized = FromAddressExtractor.sanitizeAddress((InternetAddress) address);
					if (sanitized != null) {
						converted.add(sanitized);
					}
				} catch (MessagingException e) {
					LOG.error("Unable to sanitize address " + address, e);
				}
			}
			if (!converted.isEmpty()) {
				ret = new InternetAddress[converted.size()];
				converted.toArray(ret);
			}
		}
		return ret;
	}

	/**
	 * Returns the first request type whose key equals requestTypeKey, or null when the service
	 * desk API is unavailable or nothing matches.
	 */
	public RequestTypeBean getRequestType(String requestTypeKey) {
		RequestTypeBean ret = null;
		if (getJsdApi() != null) {
			final List<RequestTypeBean> requests = fJsdApi.getAllRequestTypes();
			for (RequestTypeBean request : requests) {
				if (requestTypeKey.equals(request.getKey())) {
					ret = request;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Accepts only the allow-listed class or interface name. Either name loads the same
	 * implementation class through the component manager with no extra dependencies, and the
	 * result is cast unchecked to the caller's type. Any other name is refused by throwing
	 * ClassNotFoundException internally, which is logged and turned into a null return.
	 */
	public <T> T loadComponent(final String interfaceOrClassName) {

		try {
			if (!(interfaceOrClassName.equals(AllowList.MENTION_FINDER.getClassName()) || interfaceOrClassName.equals(AllowList.MENTION_FINDER.getInterfaceName()))) {
				final String msg = "The component [" + interfaceOrClassName + "] isn't a present is not allowed to be accessed! "
						+ "If you wish to request access a specific component that is missing please raise a ticket referencing JEMH-7702";
				throw new ClassNotFoundException(msg);
			}

			final Class<?> mentionFinderClass = ClassLoaderUtils.loadClass("com.atlassian.jira.mention.MentionFinderImpl", JEMHVelocityContextUtils.class);
			final Collection<Object> mentionFinderDependencies = Collections.emptyList();
			return (T) ComponentManager.getInstance().loadComponent(mentionFinderClass, mentionFinderDependencies);
		} catch (ClassNotFoundException e) {
			LOG.error("Unable to load component [" + interfaceOrClassName + "] ", e);
			return null;
		}
	}

	/**
	 * Creates one additional result set, through createResultSet, for every catch-email match
	 * other than the address getCatchEmailAddress returns. Each set carries _jemh_recipient and a
	 * reporter key: the sender's user if one is found, otherwise the profile's default reporter.
	 * The new maps are both returned and kept in fAdditionalResultSets.
	 */
	public List<Map<String, Object>> createResultSetForAdditionalMailboxAddresses() {
		final List<Map<String, Object>> newResultSets = new ArrayList<>();
		if (fMetaData != null && fMetaData.getFinalRecipients() != null && !fMetaData.getFinalRecipients().isEmpty()) {
			// we don't want to loop through the naturally occuring catch-email addresses found on the FIELD_TO so retrieve those and check to see if we have any additional to push through
			String reporter = null;
			try {
				if (fMetaData.getFrom() != null) {
					final ApplicationUser reporterUser = fMailUtils.getUserFromSender(fMessage);
					reporter = reporterUser != null ? reporterUser.getKey() : null;
				}
			}	catch (final MessagingException me) {
				LOG.debug("Could not retrieve the From address in order to set the reporter for an additional result set. Resorting to default Reporter", me);
			}
			if (reporter == null) {
				reporter = fConfig.getDefaultReporterUserKey();
			}
			final InternetAddress caughtEmailAddress = getCatchEmailAddress();
			if (fMetaData.getAllCatchEmailMatches() != null) {
				for (final InternetAddress recipient: fMetaData.getAllCatchEmailMatches()) {
					if (!recipient.equals(caughtEmailAddress)) {
						final String msg = "Creating additional Result Map for Catch-email Address recipient [" + recipient + "]";
						LOG.debug(msg);
						fReport.addMessage("Field Processor", msg);
						final Map<String, Object> aResultSet = createResultSet();
						aResultSet.put("_jemh_recipient", recipient.getAddress());
						aResultSet.put("reporter", reporter);
						newResultSets.add(aResultSet);
					}
				}
			}
		} else {
			LOG.debug("Could not retrieve final recipients from Message. No Additional Result Maps will be created for Mailbox Addresses");
		}
		return newResultSets;
	}

	/**
	 * Builds the wrapper only once, the first time the service desk API is available, and returns
	 * null until then.
	 */
	public IJEMHJsdApiUtils getJsdApiUtils() {
		IJemhJsdApi iJemhJsdApi = fApiAccessor.getJsdApi();
		if (iJemhJsdApi != null && fJemhJsdApiUtils == null) {
			fJemhJsdApiUtils = new JEMHJsdApiUtils(iJemhJsdApi);
		}
		return fJemhJsdApiUtils;
	}
}
