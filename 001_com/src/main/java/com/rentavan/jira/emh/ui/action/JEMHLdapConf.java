/*
 * Serves the admin tab page where LDAP configurations, stored as active-object entities, are
 * listed, created, edited, copied, deleted, imported and exported as XML, and validated. Request
 * parameters reach the form fields through the setters, most of which pass strings through
 * getNulled. doUpdate then writes the fields onto an entity and encrypts the username and password
 * first, while buildDto copies them into an LdapDetailsDTO. The listing is built lazily once per
 * action instance into fLdapConfigs. isLdapValidationErrors runs every listed config through
 * isLdapConfigurationValid, which collects per-DTO error maps in fLdapValidationErrors for the
 * view. Each action calls testForRedirect first and returns null when it reports true; "success"
 * renders the page, and after a getRedirect call most actions return null.
 */
package com.rentavan.jira.emh.ui.action;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.export.beans.ProfileBean;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.engine.support.LdapConfigComparator;
import com.rentavan.jira.emh.net.ldap.DTObuilder;
import com.rentavan.jira.emh.net.ldap.LdapValidator;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ResourceBundleMessageSourceExtension;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;
import com.rentavan.jira.emh.service.security.SecurityUtils;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;
import com.rentavan.jira.emh.ui.ao.bean.UILDAPConfigBean;
import com.rentavan.jira.emh.ui.ao.export.LDAPHydrationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

@SupportedMethods( { RequestMethod.GET, RequestMethod.POST } )
@WebSudoRequired
public class JEMHLdapConf extends JEMHTab
{

	// The example kinds accepted by setLdapflavour, matched by exact, case-sensitive constant
	// name; doCreate maps each one to a bundled XML resource and its default bind credentials.
	private enum LDAPFlavours
	{
		apachedirectory, activedirectory;
	}

	private static final Logger LOG = Logger.getLogger(JEMHLdapConf.class);
	private transient IJEMHActiveObjectService fActiveObjectService;
	// Null means not loaded yet; getLDAPConfigurations fills it once, and later calls reuse the
	// same list for the rest of the request.
	private transient List<UILDAPConfigBean> fLdapConfigs;
	// Keyed by the DTO that was checked, with each value mapping a field key such as "ldapPort" to
	// its message; isLdapConfigurationValid and doDelete add to it, and nothing in this class
	// removes entries.
	private transient Map<LdapDetailsDTO, Map<String, String>> fLdapValidationErrors = new HashMap<LdapDetailsDTO, Map<String, String>>();
	private transient SecurityUtils fSecurityUtils;
	private transient JEMHDataService fDataService;

	public static final String ACTIVE_DIRECTORY_DEFAULT_USERNAME = "binduser@directory.example";
	public static final String ACTIVE_DIRECTORY_DEFAULT_PASSWORD = "CHANGE_ME";
	public static final String APACHE_DIRECTORY_DEFAULT_USERNAME = "uid=admin,ou=system";
	public static final String APACHE_DIRECTORY_DEFAULT_PASSWORD = "secret";

	private static final String LDAP_EXAMPLE_DIR = "com/rentavan/jira/jemh/example-ldap-configs";
	private static final String LDAP_CONFIG_ERROR = "ldapConfig";
	private static final String LDAP_CONFIG_URL = "/secure/admin/jemh/JEMHLdapConf.jspa";

	// Mode flags read by the view through isEditAction, isCreateAction, isImportAction and
	// isExportAction; only the matching action, or doCreate for edit, sets each one.
	private boolean fIsEdit = false;
	private boolean fIsCreate;
	private boolean fIsImport;
	private boolean fIsExport;
	private String fLdapConfigName;
	private String fLdapHostname;
	private int fLdapPort;
	private boolean fLdapUseSSL;
	private String fLdapUsername;
	private String fLdapPassword;
	private String fLdapBaseDN;
	private String fLdapAdditionalUserDN;
	private String fLdapAdditionalGroupDN;
	private String fLdapObjectClass;
	private String fLdapObjectFilter;
	private String fLdapUserAttr;
	private String fLdapUserRDNAttr;
	private String fLdapUserFirstNameAttr;
	private String fLdapUserLastNameAttr;
	private String fLdapUserDisplayNameAttr;
	private String fLdapUserEmailAttr;
	private String fLdapUserPasswordAttr;
	private String fLdapUserGroupMembershipAttr;
	private boolean fLdapUsePagedResults;
	private int fLdapResultsPerPage;
	private int fLdapSearchTimeout;
	private int fLdapConnectionTimeout;
	private String fLdapAdditionalParams;
	private String fLdapTestLookupUsername;
	// 0 means no existing config: updateLdapConfig then creates a new entity, and delete, copy,
	// export and getLdapConfig skip the lookup.
	private int fConfigId = 0;
	private boolean fImportOK;
	private String fLdapProxyAddressesAttr;
	private String fLdapEquivalentDomains;
	// Stays null unless an ldapflavour parameter was bound, and doCreate uses that to choose
	// between the blank form and an example restore.
	private LDAPFlavours fLdapFlavour;
	private String fDistListFilter;
	private String fDlExpandAttr;
	private int fSortOrder;
	private Long fPreferredUserDirectoryForCreate;
	// Filled only as a side effect of getLDAPConfigurations.
	private transient JEMHLDAPConfigEntity[] fAllConfigEntities;

	public JEMHLdapConf(final JiraStaticAccessor pJiraAccessor,
	        final JEMHDataService pDataService,
	        final IJEMHActiveObjectService pActiveObjectService,
	        final JiraDataAccessor pJiraDataAccessor,
			@ComponentImport final PluginLicenseManager pPluginLicenseManager,
			ResourceBundleMessageSourceExtension pMessageSource,
            IJEMHVelocityManager velocityManager)
	{
		super(pJiraAccessor, pDataService, pActiveObjectService, pJiraDataAccessor, pPluginLicenseManager, pMessageSource, velocityManager);
		fActiveObjectService = pActiveObjectService;
		// Used to encrypt credentials before they are stored on entities or passed to an XML
		// restore.
		fSecurityUtils = new SecurityUtils(pDataService);
		fDataService = pDataService;

	}

	@Override
	public String getTabClassAddition(String pTabName)
	{
		// Only the tab named "ldapconf" gets the selected CSS class, so this page's tab is
		// highlighted.
		return (pTabName.equals("ldapconf")) ? "aui-nav-selected" : "";
	}

	public boolean isEditAction()
	{
		return fIsEdit;
	}

	public boolean isCreateAction()
	{
		return fIsCreate;
	}

	public boolean isImportAction()
	{
		return fIsImport;
	}

	public boolean isExportAction()
	{
		return fIsExport;
	}

	@RequiresXsrfCheck
	@SupportedMethods( { RequestMethod.GET })
	public String doEdit()
	{
		// Only switches the page into edit mode; the form then reads its values through
		// getLdapConfig using the bound id.
		fIsEdit = true;
		return "success";
	}

	@RequiresXsrfCheck
	@SupportedMethods( { RequestMethod.POST })
	public String doUpdate()
	{
		if (testForRedirect())
		{
			return null;
		}

		String ret = null;
		// Persistence is skipped when errors were recorded before this point.
		if (!getHasErrors())
		{
			try
			{
				updateLdapConfig();
			}
			catch (IOException ioe)
			{
				String msg = "Failed to Update LDAP Config due to IOException. A likely cause is that that user credentials failed to be encrypted due to a lack of an Encryption SLT. Please review permissions on the JAVA_HOME/data/jemh directory. See: " + ioe.getLocalizedMessage();
				LOG.error(msg, ioe);
				addError(LDAP_CONFIG_ERROR, msg);
			}
			catch (JEMHEncryptionException jee)
			{
				String msg = "Failed to update LDAP config due to Encryption Exception. See: " + jee.getLocalizedMessage();
				LOG.error(msg, jee);
				addError(LDAP_CONFIG_ERROR, msg);
			}
		}
		// Checked again because updateLdapConfig, or either catch block, may have added errors.
		if (!getHasErrors())
		{
			// On success it redirects to the listing and returns null, so no view is rendered by
			// this action.
			getRedirect(LDAP_CONFIG_URL);
		}
		else
		{
			// On failure the listing is loaded so the page can render it alongside the errors.
			fLdapConfigs = getLDAPConfigurations();
			ret = "success";
		}
		return ret;
	}

	// Snapshot of the bound form fields. Additional params and the group-membership attribute are
	// not copied here, and isLdapConfigurationValid sets the additional params on its own.
	// doDelete uses the result as the key for its refusal message.
	private LdapDetailsDTO buildDto()
	{
		LdapDetailsDTO dto = new LdapDetailsDTO();
		dto.setSortOrder(fSortOrder);
		dto.setLdapConfigName(fLdapConfigName);
		dto.setLdapHostname(fLdapHostname);
		dto.setLdapPort(fLdapPort);
		dto.setLdapUseSSL(fLdapUseSSL);
		dto.setLdapUsername(fLdapUsername);
		dto.setLdapPassword(fLdapPassword);
		dto.setLdapBaseDN(fLdapBaseDN);
		dto.setLdapAdditionalUserDN(fLdapAdditionalUserDN);
		dto.setLdapAdditionalGroupDN(fLdapAdditionalGroupDN);
		dto.setLdapObjectClass(fLdapObjectClass);
		dto.setLdapObjectFilter(fLdapObjectFilter);
		dto.setLdapUserAttr(fLdapUserAttr);
		dto.setLdapUserRDNAttr(fLdapUserRDNAttr);
		dto.setLdapUserFirstNameAttr(fLdapUserFirstNameAttr);
		dto.setLdapUserLastNameAttr(fLdapUserLastNameAttr);
		dto.setLdapUserDisplayNameAttr(fLdapUserDisplayNameAttr);
		dto.setLdapUserEmailAttr(fLdapUserEmailAttr);
		dto.setLdapUserPasswordAttr(fLdapUserPasswordAttr);
		dto.setEquivalentMailDomains(fLdapEquivalentDomains);
		dto.setLdapProxyAddressesAttr(fLdapProxyAddressesAttr);
		dto.setDlFilter(fDistListFilter);
		dto.setDlExpandAttr(fDlExpandAttr);
		dto.setLdapUsePagedResults(fLdapUsePagedResults);
		dto.setLdapResultsPerPage(fLdapResultsPerPage);
		dto.setLdapSearchTimeout(fLdapSearchTimeout);
		dto.setLdapConnectionTimeout(fLdapConnectionTimeout);
		dto.setLdapTestLookupUsername(fLdapTestLookupUsername);
		dto.setPreferredUserDirectoryForCreate(fPreferredUserDirectoryForCreate);
		return dto;
	}

	@Override
	@SupportedMethods( { RequestMethod.GET })
	public String doExecute() throws Exception
	{
		return doDefault();
	}

	@Override
	@SupportedMethods( { RequestMethod.GET })
	public String doDefault()
	{
		if (testForRedirect())
		{
			return null;
		}
		try
		{
			// The listing is loaded only when isSupportEnabled reports true; any exception from
			// the check or the load is shown under the "license" key too.
			if (isSupportEnabled())
			{
				fLdapConfigs = getLDAPConfigurations();
			}
			else
			{
				addError("license", "No license is installed");
			}
		}
		catch (Exception e)
		{
			addError("license", e.getLocalizedMessage());
		}

		return "success";
	}

	@RequiresXsrfCheck
	@SupportedMethods( { RequestMethod.GET })
	public String doCreate() throws IOException, JAXBException
	{
		if (testForRedirect())
		{
			return null; // Redirect has occurred.
		}
		// With no flavour the blank create form is shown and nothing is stored.
		if (fLdapFlavour == null)
		{
			fIsCreate = true;
		}
		else
		{
			LOG.info("Creating by example: " + fLdapFlavour.name());
			String resourceName = null;
			String username = null;
			String password = null;
			try
			{
				// Each flavour picks an example resource and encrypts its default credentials,
				// because the restore below is handed the credentials already encrypted.
				if (fLdapFlavour == LDAPFlavours.apachedirectory)
				{
					resourceName = "jemh-example-ldap-apachedirectory.xml";
					username = fSecurityUtils.encryptString(APACHE_DIRECTORY_DEFAULT_USERNAME);
					password = fSecurityUtils.encryptString(APACHE_DIRECTORY_DEFAULT_PASSWORD);
				}
				else if (fLdapFlavour == LDAPFlavours.activedirectory)
				{
					resourceName = "jemh-example-ldap-activedirectory.xml";
					username = fSecurityUtils.encryptString(ACTIVE_DIRECTORY_DEFAULT_USERNAME);
					password = fSecurityUtils.encryptString(ACTIVE_DIRECTORY_DEFAULT_PASSWORD);
				}
			}
			catch (IOException ioe)
			{
				String msg = "Failed to create an Encrypted username and password due to IOException, see: " + ioe.getLocalizedMessage();
				LOG.error(msg, ioe);
				addError(LDAP_CONFIG_ERROR, msg);
			}
			catch (JEMHEncryptionException jee)
			{
				String msg = "Failed to create username and password due to Encryption Exception. See: " + jee.getLocalizedMessage();
				LOG.error(msg, jee);
				addError(LDAP_CONFIG_ERROR, msg);
			}

			// The restore runs only when both encryptions succeeded.
			if (!hasAnyErrors())
			{
				// The path becomes, for example, LDAP_EXAMPLE_DIR +
				// "/jemh-example-ldap-activedirectory.xml". A missing resource yields a null
				// stream; try-with-resources skips closing a null resource, and the null falls
				// through to the "notfound" error.
				try (InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream(LDAP_EXAMPLE_DIR + "/" + resourceName))
				{
					String asXml = resourceAsStream != null ? IOUtils.toString(resourceAsStream, StandardCharsets.UTF_8) : null;
					if (asXml != null && !asXml.isEmpty())
					{
						LDAPHydrationManager pm = new LDAPHydrationManager(fActiveObjectService);
						JEMHLDAPConfigEntity configEntity = pm.restoreLDAPFromXml(asXml, new SysOutProgressMonitor(), username, password);
						// The new entity's id and edit mode are set so the page opens the freshly
						// restored config for editing.
						fConfigId = configEntity.getID();
						fIsEdit = true;
					}
					else
					{
						addError("notfound", "The example file could not be found, please raise a bug report");
					}
				}
			}
			else
			{
				// When encryption failed it redirects to the listing, yet still returns "success".
				getRedirect(LDAP_CONFIG_URL);
			}
		}
		return "success";
	}

	public boolean isImportOK()
	{
		return fImportOK;
	}

	@RequiresXsrfCheck
	@SupportedMethods( { RequestMethod.GET })
	public String doImport()
	{
		String ret = null;
		if (testForRedirect())
		{
			return null; // Redirect has occurred.
		}
		// Shows the upload form; the actual import is done by doUploadLdapXML.
		fIsImport = true;
		ret = "success";
		return ret;
	}

	@RequiresXsrfCheck
	@SupportedMethods( { RequestMethod.POST })
	public String doUploadLdapXML()
	{

		String ret = null;
		if (testForRedirect())
		{
			return null; // Redirect has occurred.
		}
		try
		{
			// For a request that is not multipart the wrapper is null, nothing is imported, and
			// ret stays null.
			MultiPartRequestWrapper mprw = ServletActionContext.getMultiPartRequest();
			if (mprw != null && mprw.getFileNames().hasMoreElements())
			{
				Enumeration<String> fileNames = mprw.getFileNames();
				if (fileNames.hasMoreElements())
				{
					// Every uploaded file is processed in turn, and each non-empty one becomes a
					// separately restored config.
					while (fileNames.hasMoreElements())
					{
						String fileName = fileNames.nextElement();
						File file = mprw.getFile(fileName);
						if (file != null)
						{
							LOG.debug("File is currently: " + file.getAbsolutePath() + " : underlyingFileName=" + fileName);

							String asXml;
							try (InputStream fileStream = new FileInputStream(file))
							{
								asXml = IOUtils.toString(fileStream, StandardCharsets.UTF_8);
							}
							if (asXml != null && asXml.length() != 0)
							{
								String encryptedUsername = null;
								String encryptedPassword = null;
								// Username and password submitted with the upload are optional;
								// whichever is present is encrypted, and the other is handed to
								// the restore as null.
								if (fLdapUsername != null || fLdapPassword != null)
								{
									encryptedUsername = (fLdapUsername != null) ? fSecurityUtils.encryptString(fLdapUsername) : null;
									encryptedPassword = (fLdapPassword != null) ? fSecurityUtils.encryptString(fLdapPassword) : null;
								}

								LDAPHydrationManager pm = new LDAPHydrationManager(fActiveObjectService);
								pm.restoreLDAPFromXml(asXml, new SysOutProgressMonitor(), encryptedUsername, encryptedPassword);
								// Each successful import requests a redirect carrying
								// importOK=true and moves on to the next file, leaving ret null
								// unless some file was empty.
								getRedirect(LDAP_CONFIG_URL + "?importOK=true");
								continue;
							}
							else
							{
								// An empty file records an error and sets "success" so the page
								// renders it.
								addError("upload", "The upload was empty, unable to import.");
								ret = "success";
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			addError("uploadFail", "Failed to upload the LDAP Config, something went wrong: " + e.getLocalizedMessage());
			if (e.getCause() != null)
			{
				addError("uploadFailCause", "Caused by: " + e.getCause().getLocalizedMessage());
			}
			ret = "success";
		}

		return ret;
	}

	@RequiresXsrfCheck
	@SupportedMethods( { RequestMethod.GET })
	public String doExport() throws Exception
	{
		String ret = null;
		if (testForRedirect())
		{
			return null; // Redirect has occurred.
		}
		// An unset id (0) or an unknown id leads to the IllegalStateException below instead of a
		// page.
		JEMHLDAPConfigEntity ldapConfig = (fConfigId > 0) ? fActiveObjectService.getLdapConfigById(fConfigId) : null;
		if (ldapConfig != null)
		{
			LDAPHydrationManager pm = new LDAPHydrationManager(fActiveObjectService);
			try
			{
				String xmlData = pm.exportLDAPAsXml(ldapConfig, new SysOutProgressMonitor());
				if (xmlData != null)
				{
					// The bytes are taken first so that Content-Length counts UTF-8 bytes rather
					// than characters; for example "é" is 1 char but 2 bytes.
					byte[] data = xmlData.getBytes(StandardCharsets.UTF_8);
					HttpServletResponse response = getResponse();
					// Gives, for example, jemh-ldap-7.xml for the config with ID 7.
					String filename = "jemh-ldap-" + ldapConfig.getID() + ".xml";
					response.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
					response.setContentType("application/octet-stream");
					response.setContentLength(data.length);
					response.setStatus(HttpServletResponse.SC_OK);
					// After a successful write ret stays null, because the response body has been
					// sent directly and no view should render.
					try (OutputStream os = response.getOutputStream())
					{
						os.write(data);
						os.flush();
					}
					catch (IOException e)
					{
						LOG.error("doExport failed due to an IOException: " + e.getLocalizedMessage(), e);
						addError("exportError", "A problem occurred during LDAP XML export (" + e.getLocalizedMessage() + ") , please check the logs and raise an issue");
						ret = "success";
					}
				}
				else
				{
					addError("exportError", "Unable to generate LDAP export XML, please check the logs and raise an issue");
					ret = "success";
				}
			}
			catch (JAXBException e)
			{
				LOG.error("doExport failed due to a JAXBException: " + e.getLocalizedMessage(), e);
				addError("exportError",  e.getLocalizedMessage());
				ret = "success";
			}
		}
		else
		{
			throw new IllegalStateException("Profile " + fConfigId + " not found");
		}
		return ret;
	}

	@RequiresXsrfCheck
	@SupportedMethods( { RequestMethod.GET })
	public String doDelete()
	{
		String ret = null;
		if (testForRedirect())
		{
			return null; // Redirect has occurred.
		}
		// An id of 0 or an unknown id is ignored, and the page simply renders again.
		if (fConfigId > 0)
		{
			JEMHLDAPConfigEntity toDelete = fActiveObjectService.getLdapConfigById(fConfigId);
			if (toDelete != null)
			{
				// Deletion is refused while any configuration entity still refers to this LDAP
				// config, and the message is attached under a DTO built from the current form
				// fields.
				JEMHConfigEntity[] referringConfigs = getReferringEntitityConfigs(toDelete);
				if (referringConfigs.length > 0)
				{
					Map<String, String> deleteMap = new HashMap<String, String>();
					deleteMap.put("delete", "Unable to delete LDAP configuration [" + toDelete.getLdapConfigName() + "] it is referred by at least one Profile, clear the profile reference and try again.");
					LdapDetailsDTO dto = buildDto();
					fLdapValidationErrors.put(dto, deleteMap);
				}
				else
				{
					fActiveObjectService.delete(toDelete);
				}
			}
		}
		ret = "success";
		return ret;
	}

	@RequiresXsrfCheck
	@SupportedMethods( { RequestMethod.GET })
	public String doCopy()
	{
		String ret = null;
		if (testForRedirect())
		{
			return null; // Redirect has occurred.
		}
		if (fConfigId > 0)
		{
			JEMHLDAPConfigEntity toCopy = fActiveObjectService.getLdapConfigById(fConfigId);
			if (toCopy != null)
			{
				JEMHLDAPConfigEntity toPopulate = fActiveObjectService.createLdapConfigEntity();
				// The name is prefixed, so "Corp AD" becomes "Copy of Corp AD". Username and
				// password are copied as their stored, encrypted strings. Sort order and the
				// distribution-list filter and expand attribute are not among the copied fields.
				toPopulate.setLdapConfigName("Copy of " + toCopy.getLdapConfigName());
				toPopulate.setHostname(toCopy.getHostname());
				toPopulate.setPort(toCopy.getPort());
				toPopulate.setUseSSL(toCopy.isUseSSL());
				toPopulate.setUsername(toCopy.getUsername());
				toPopulate.setPassword(toCopy.getPassword());
				toPopulate.setTestLookupUsername(toCopy.getTestLookupUsername());
				toPopulate.setBaseDN(toCopy.getBaseDN());
				toPopulate.setAdditionalUserDN(toCopy.getAdditionalUserDN());
				toPopulate.setAdditionalGroupDN(toCopy.getAdditionalGroupDN());
				toPopulate.setObjectClass(toCopy.getObjectClass());
				toPopulate.setObjectFilter(toCopy.getObjectFilter());
				toPopulate.setUsernameAttr(toCopy.getUsernameAttr());
				toPopulate.setGroupMembershipAttr(toCopy.getGroupMembershipAttr());
				toPopulate.setUserRDNAttr(toCopy.getUserRDNAttr());
				toPopulate.setUserFirstNameAttr(toCopy.getUserFirstNameAttr());
				toPopulate.setUserLastNameAttr(toCopy.getUserLastNameAttr());
				toPopulate.setUserDisplayNameAttr(toCopy.getUserDisplayNameAttr());
				toPopulate.setUserEmailAttr(toCopy.getUserEmailAttr());
				toPopulate.setUserPasswordAttr(toCopy.getUserPasswordAttr());
				toPopulate.setProxyAddressesAttr(toCopy.getProxyAddressesAttr());
				toPopulate.setEquivalentMailDomains(toCopy.getEquivalentMailDomains());
				toPopulate.setUsePagedResults(toCopy.getUsePagedResults());
				toPopulate.setResultsPerPage(toCopy.getResultsPerPage());
				toPopulate.setSearchTimeout(toCopy.getSearchTimeout());
				toPopulate.setConnectionTimeout(toCopy.getConnectionTimeout());
				toPopulate.setAdditionalParams(toCopy.getAdditionalParams());
				// The copy is stamped with the current time and the logged-in user's key as its
				// creator.
				toPopulate.setCreated(new Timestamp(System.currentTimeMillis()));
				toPopulate.setCreatedBy(getLoggedInUser().getKey());
				toPopulate.setPreferredUserDir(toCopy.getPreferredUserDir());
				toPopulate.save();
			}
		}
		ret = "success";
		return ret;
	}

	public boolean hasLdapConfigs()
	{
		// False both when the list was never loaded and when it is empty.
		return fLdapConfigs != null && fLdapConfigs.size() > 0;
	}

	// A null bean returns false without recording errors; otherwise the bean is converted by
	// DTObuilder, and its additional-params text is passed separately for parsing.
	public boolean isLdapConfigurationValid(UILDAPConfigBean pConfig)
	{
		LOG.info("isLdapConfigurationValid: " + pConfig);

		if (pConfig != null)
		{
			LdapDetailsDTO dto = new LdapDetailsDTO();
			DTObuilder.updateDto(pConfig, dto);

			return isLdapConfigurationValid(dto, pConfig.getAdditionalParams());
		}

		return false;

	}

	// Validation runs in stages: it parses the additional params, checks required fields and
	// timeout ranges, and only then contacts the server through LdapValidator. Any errors are
	// stored under pDto, and the return value is true only when the server check reported success.
	public boolean isLdapConfigurationValid(LdapDetailsDTO pDto, String additionalParams)
	{
		LOG.info("isLdapConfigurationValid: " + pDto + " for [" + pDto.getLdapConfigName() + "] : " + pDto.getLdapHostname() + ":" + pDto.getLdapPort());
		Map<String, String> errors = new HashMap<String, String>();
		boolean isValid = false;
		Map<String, String> additionalPropertiesMap = null;
		Properties p = new Properties();
		// The text is read in java.util.Properties format, so "a=1\nb=2" becomes {a=1, b=2}. A
		// parse failure is recorded, yet the loop still copies whatever was loaded. A null text
		// leaves the map null.
		if (additionalParams != null)
		{

			try
			{
				p.load(new StringReader(additionalParams));
				LOG.info("Loaded " + p.size() + " values from additional params");
			}
			catch (IOException e1)
			{
				LOG.error("Unable to load ldap additional parameters as a property file: " + e1.getLocalizedMessage(), e1);
				errors.put("ldap", "Unable to load additional params: " + e1.getLocalizedMessage());
			}
			additionalPropertiesMap = new HashMap<String, String>();
			for (Iterator<?> iterator = p.keySet().iterator(); iterator.hasNext();)
			{
				String aKey = (String) iterator.next();
				String aValue = null;
				if (aKey != null)
				{
					aValue = p.getProperty(aKey);
					if (aValue != null)
					{
						additionalPropertiesMap.put(aKey, aValue);
					}
				}
			}

		}
		// The DTO carries the parsed map, or null, into LdapValidator.
		pDto.setLdapAdditionalParams(additionalPropertiesMap);

		try
		{
			if (pDto.getLdapHostname() == null)
			{
				errors.put("ldapHostname", "The hostname was empty");
			}
			// 0 is the int default when no port was bound, so it is treated as empty.
			if (pDto.getLdapPort() == 0)
			{
				errors.put("ldapPort", "The port was empty");
			}
			if (pDto.getLdapPassword() != null)
			{
				if (pDto.getLdapPassword() == null)
				{
					errors.put("ldapPassword", "Password is empty. The password would not be included in the config if this LDAP configuration was Imported, JEMH does not import/export user credentials");
				}
			}
			if (pDto.getLdapUsername() == null)
			{
				if (pDto.getLdapUsername() != null)
				{
					errors.put("ldapUsername", "User is empty. The username would not be included in the config if this LDAP configuration was Imported, JEMH does not import/export user credentials");
				}
			}
			try
			{
				int timeout = pDto.getLdapConnectionTimeout();
				// The accepted range is 1 to 300000 inclusive, which the message reads as five
				// minutes of milliseconds; for example 0 and 300001 fail, and 300000 passes.
				if ((timeout <= 0) || (timeout > 300000))
				{
					errors.put("ldapConnectionTimeout", "Connect timeout is not in the range: 0 > val < 300000 (5mins)");
				}
			}
			catch (NumberFormatException nfe)
			{
				errors.put("ldapConnectionTimeout", nfe.getLocalizedMessage());
			}
			try
			{
				int timeout = pDto.getLdapSearchTimeout();
				if ((timeout <= 0) || (timeout > 300000))
				{
					errors.put("ldapSearchTimeout", "search timeout is not in the range: 0 > val < 300000 (5mins)");
				}
			}
			catch (NumberFormatException nfe)
			{
				errors.put("ldapSearchTimeout", nfe.getLocalizedMessage());
			}
			// The server is contacted only when no field errors exist, so a missing hostname or
			// port, or a timeout out of range, never triggers a connection attempt.
			if (errors.isEmpty())
			{
				LdapValidator lv = new LdapValidator(pDto, fDataService);
				isValid = lv.validateLdapServer();
				LOG.info("Validation success: " + isValid);
			}
		}
		catch (Exception ldape)
		{
			errors.put("Exception", ldape.getLocalizedMessage());
			if (ldape.getCause() != null)
			{
				errors.put("exceptionCause", ldape.getCause().getLocalizedMessage());
			}
		}
		// A config that passes leaves no entry, so the map holds only failures.
		if (errors.size() > 0)
		{
			fLdapValidationErrors.put(pDto, errors);
		}
		LOG.info("LDAP Configuration validation result: " + isValid);
		return isValid;
	}

	public Map<LdapDetailsDTO, Map<String, String>> getLdapValidationErrors()
	{
		return fLdapValidationErrors;
	}

	// Each call validates every listed config, contacting each server whose fields pass the
	// checks. Entries accumulate in fLdapValidationErrors across calls within one request, and the
	// result is true if any entry exists.
	public boolean isLdapValidationErrors()
	{

		// Called for its side effect of filling fLdapConfigs; the return value is not used.
		getLDAPConfigurations();
		if (fLdapConfigs != null)
		{
			for (Iterator<UILDAPConfigBean> iterator = fLdapConfigs.iterator(); iterator.hasNext();)
			{
				UILDAPConfigBean aConfig = iterator.next();
				isLdapConfigurationValid(aConfig);
			}
		}
		return fLdapValidationErrors.size() > 0;

	}

	public UILDAPConfigBean getLdapConfig()
	{
		JEMHLDAPConfigEntity e = null;
		if (fConfigId > 0)
		{
			e = fActiveObjectService.getLdapConfigById(fConfigId);
		}
		// With no id the bean is built from a null entity, which serves the blank create form.
		return new UILDAPConfigBean(e);
	}

	public List<UILDAPConfigBean> getLDAPConfigurations()
	{

		if (fLdapConfigs == null)
		{
			fLdapConfigs = new ArrayList<UILDAPConfigBean>();
			fAllConfigEntities = fActiveObjectService.getAllLdapConfigs();
			if (fAllConfigEntities.length > 0)
			{
				for (int i = 0; i < fAllConfigEntities.length; i++)
				{
					fLdapConfigs.add(new UILDAPConfigBean(fAllConfigEntities[i]));
				}
				// The list is sorted with LdapConfigComparator only when entities exist.
				fLdapConfigs.sort(new LdapConfigComparator());
			}
		}
		return fLdapConfigs;
	}

	// For id 0 a bare entity is created and saved first with its creation stamp. Otherwise the
	// existing one is loaded and stamped as updated, and a missing id records an error and returns
	// without changes. All fields are then overwritten from the form, and the entity is saved
	// again.
	private void updateLdapConfig() throws IOException, JEMHEncryptionException
	{
		JEMHLDAPConfigEntity ldapConfig = null;
		if (fConfigId == 0)
		{
			ldapConfig = fActiveObjectService.createLdapConfigEntity();
			ldapConfig.setCreated(new Timestamp(System.currentTimeMillis()));
			ldapConfig.setCreatedBy(super.getLoggedInUser().getKey());
			ldapConfig.save();
		}
		else
		{
			ldapConfig = fActiveObjectService.getLdapConfigById(fConfigId);
			if (ldapConfig == null)
			{
				addError(LDAP_CONFIG_ERROR, "LDAP config " + fConfigId + " not found");
				return;
			}
			ldapConfig.setUpdated(new Timestamp(System.currentTimeMillis()));
			ldapConfig.setUpdatedBy(super.getLoggedInUser().getKey());
		}
		ldapConfig.setSortOrder(fSortOrder);
		ldapConfig.setLdapConfigName(fLdapConfigName);
		ldapConfig.setHostname(fLdapHostname);
		ldapConfig.setPort(fLdapPort);
		ldapConfig.setUseSSL(fLdapUseSSL);
		// Credentials are encrypted again from the submitted values on every update, so the stored
		// values always come from this request's form.
		ldapConfig.setUsername(fSecurityUtils.encryptString(fLdapUsername));
		ldapConfig.setPassword(fSecurityUtils.encryptString(fLdapPassword));
		ldapConfig.setTestLookupUsername(fLdapTestLookupUsername);
		ldapConfig.setBaseDN(fLdapBaseDN);
		ldapConfig.setAdditionalUserDN(fLdapAdditionalUserDN);
		ldapConfig.setAdditionalGroupDN(fLdapAdditionalGroupDN);
		ldapConfig.setObjectClass(fLdapObjectClass);
		ldapConfig.setObjectFilter(fLdapObjectFilter);
		ldapConfig.setGroupMembershipAttr(fLdapUserGroupMembershipAttr);
		ldapConfig.setUsernameAttr(fLdapUserAttr);
		ldapConfig.setUserRDNAttr(fLdapUserRDNAttr);
		ldapConfig.setUserFirstNameAttr(fLdapUserFirstNameAttr);
		ldapConfig.setUserLastNameAttr(fLdapUserLastNameAttr);
		ldapConfig.setUserDisplayNameAttr(fLdapUserDisplayNameAttr);
		ldapConfig.setUserEmailAttr(fLdapUserEmailAttr);
		ldapConfig.setUserPasswordAttr(fLdapUserPasswordAttr);
		ldapConfig.setDlFilter(fDistListFilter);
		ldapConfig.setDlExpandAttr(fDlExpandAttr);
		ldapConfig.setUsePagedResults(fLdapUsePagedResults);
		ldapConfig.setResultsPerPage(fLdapResultsPerPage);
		ldapConfig.setSearchTimeout(fLdapSearchTimeout);
		ldapConfig.setConnectionTimeout(fLdapConnectionTimeout);
		ldapConfig.setAdditionalParams(fLdapAdditionalParams);
		ldapConfig.setProxyAddressesAttr(fLdapProxyAddressesAttr);
		ldapConfig.setEquivalentMailDomains(fLdapEquivalentDomains);
		// The directory id is stored as a decimal string, so 10000 becomes "10000"; null clears
		// the preference.
		if (fPreferredUserDirectoryForCreate != null)
		{
			ldapConfig.setPreferredUserDir("" + fPreferredUserDirectoryForCreate);
		}
		else
		{
			ldapConfig.setPreferredUserDir(null);
		}

		ldapConfig.save();
	}

	public void setLdapConfigName(String pName)
	{
		this.fLdapConfigName = getNulled(pName);
	}

	public void setHostname(String pHostname)
	{
		this.fLdapHostname = getNulled(pHostname);
	}

	public void setPort(int pPort)
	{
		this.fLdapPort = pPort;
	}

	// Only "on", in any letter case, sets true; any other string sets false.
	public void setLdapUseSSL(String pUseSSL)
	{
		this.fLdapUseSSL = pUseSSL.equalsIgnoreCase("on");
	}

	public void setUsername(String pUsername)
	{
		this.fLdapUsername = getNulled(pUsername);
	}

	public void setPassword(String pPassword)
	{
		this.fLdapPassword = getNulled(pPassword);
	}

	public void setTestLookupUsername(String pUsername)
	{
		this.fLdapTestLookupUsername = getNulled(pUsername);
	}

	public void setBaseDN(String pBaseDN)
	{
		this.fLdapBaseDN = getNulled(pBaseDN);
	}

	public void setAdditionalUserDN(String pUserDN)
	{
		this.fLdapAdditionalUserDN = getNulled(pUserDN);
	}

	public void setAdditionalGroupDN(String pGroupDN)
	{
		this.fLdapAdditionalGroupDN = getNulled(pGroupDN);
	}

	public void setObjectClass(String pObjClass)
	{
		this.fLdapObjectClass = getNulled(pObjClass);
	}

	public void setObjectFilter(String pObjFilter)
	{
		this.fLdapObjectFilter = getNulled(pObjFilter);
	}

	public void setUsernameAttr(String pUserAttr)
	{
		this.fLdapUserAttr = getNulled(pUserAttr);
	}

	public void setGroupAttr(String pGroupAttr)
	{
		this.fLdapUserGroupMembershipAttr = getNulled(pGroupAttr);
	}

	public void setUserRdnAttr(String pUserRdn)
	{
		this.fLdapUserRDNAttr = getNulled(pUserRdn);
	}

	public void setUserFirstNameAttr(String pFirstNameAttr)
	{
		this.fLdapUserFirstNameAttr = getNulled(pFirstNameAttr);
	}

	public void setUserLastNameAttr(String pLastNameAttr)
	{
		this.fLdapUserLastNameAttr = getNulled(pLastNameAttr);
	}

	public void setUserDisplayNameAttr(String pDisplayNameAttr)
	{
		this.fLdapUserDisplayNameAttr = getNulled(pDisplayNameAttr);
	}

	public void setUserEmailAttr(String pEmailAttr)
	{
		this.fLdapUserEmailAttr = getNulled(pEmailAttr);
	}

	public void setUserPasswordAttr(String pPasswordAttr)
	{
		this.fLdapUserPasswordAttr = getNulled(pPasswordAttr);
	}

	public void setProxyAddressesAttr(String proxyAddressesAttr)
	{
		this.fLdapProxyAddressesAttr = getNulled(proxyAddressesAttr);
	}

	public void setEquivalentMailDomains(String pEquiv)
	{
		this.fLdapEquivalentDomains = getNulled(pEquiv);
	}

	// Same "on" rule as setLdapUseSSL, applied to paged results.
	public void setUsePagedResults(String pUse)
	{
		this.fLdapUsePagedResults = pUse.equalsIgnoreCase("on");
	}

	public void setResultsPerPage(int pSize)
	{
		this.fLdapResultsPerPage = pSize;
	}

	public void setSearchTimeout(int pTimeout)
	{
		this.fLdapSearchTimeout = pTimeout;
	}

	public void setConnectionTimeout(int pTimeout)
	{
		this.fLdapConnectionTimeout = pTimeout;
	}

	public void setAdditionalParams(String pParams)
	{
		this.fLdapAdditionalParams = getNulled(pParams);
	}

	// Returns one asterisk per character, so "abc" gives "***"; null gives null.
	public String getMaskedPassword(String pPassword)
	{
		String out = null;
		if (pPassword != null)
		{
			int len = pPassword.length();
			StringBuilder outBuilder = new StringBuilder();
			for (int i = 0; i < len; i++)
			{
				outBuilder.append("*");
			}
			out = outBuilder.toString();
		}
		return out;
	}

	// A blank or whitespace-only id keeps fConfigId at 0; non-numeric text makes parseInt throw
	// NumberFormatException.
	public void setId(final String pConfigId)
	{
		if (pConfigId.trim().length() > 0)
		{
			fConfigId = Integer.parseInt(pConfigId);
		}
	}

	// A non-numeric id or an unknown directory is logged, and null is returned.
	public Directory getDirectory(final String pDirVal)
	{
		Directory dir = null;
		try
		{
			DirectoryManager dm = ComponentAccessor.getComponent(DirectoryManager.class);
			dir = dm.findDirectoryById(Long.parseLong(pDirVal));
		}
		catch (NumberFormatException | DirectoryNotFoundException e)
		{
			LOG.error("Exception during LDAP directory retrieval", e);
		}
		return dir;
	}

	private JEMHConfigEntity[] getReferringEntitityConfigs(JEMHLDAPConfigEntity pE)
	{
		return fActiveObjectService.getReferringConfigurations(pE);
	}

	// A profile matches when its distribution-list LDAP id equals this config's id, or when the id
	// appears in its comma-separated LDAP config list; for example "3,7" matches id 7.
	// Integer.valueOf unboxes for a numeric comparison. A list naming the id twice, such as "7,7",
	// adds the profile twice.
	public List<ProfileBean> getReferringProfiles(UILDAPConfigBean uiBean)
	{
		int referredLdapConfigId = uiBean.getId();
		List<ProfileBean> referring = new ArrayList<ProfileBean>();
		List<JEMHProfileEntity> allProfiles = fActiveObjectService.getAllProfiles();
		for (JEMHProfileEntity aProfile : allProfiles)
		{
			JEMHConfigEntity config = aProfile.getConfiguration();
			if (config.getDlLdapConfigId() == referredLdapConfigId)
			{
				ProfileBean pb = new ProfileBean();
				pb.setProfileId(aProfile.getID());
				pb.setName(aProfile.getName());
				referring.add(pb);
			}
			else if (config.getLdapConfigs() != null)
			{
				String[] split = config.getLdapConfigs().split(",");
				for (int i = 0; i < split.length; i++)
				{
					if (Integer.valueOf(split[i]) == referredLdapConfigId)
					{
						ProfileBean pb = new ProfileBean();
						pb.setProfileId(aProfile.getID());
						pb.setName(aProfile.getName());
						referring.add(pb);
					}
				}
			}
		}
		return referring;
	}

	public void setLdapflavour(String pFlavour)
	{
		// Case-sensitive: the value must equal a constant name exactly, and any other value throws
		// IllegalArgumentException.
		this.fLdapFlavour = LDAPFlavours.valueOf(pFlavour);
	}

	public void setDlFilter(String pDLFilter)
	{
		fDistListFilter = getNulled(pDLFilter);
	}

	public void setDlExpandAttr(String pDLExpandAttr)
	{
		fDlExpandAttr = getNulled(pDLExpandAttr);
	}

	public void setSortOrder(String pOrder)
	{
		// Non-numeric or blank input throws NumberFormatException.
		fSortOrder = Integer.parseInt(pOrder);
	}

	public void setPreferredUserDirectoryForCreate(String pUserDir)
	{
		// Boxed so that an unset value stays null and updateLdapConfig can clear the preference;
		// non-numeric input throws NumberFormatException.
		fPreferredUserDirectoryForCreate = Long.valueOf(pUserDir);
	}

	// Lists every Jira user directory, which supplies the choices for the preferred directory
	// selection.
	public List<Directory> getUserDirectories()
	{
		DirectoryManager dm = ComponentAccessor.getComponent(DirectoryManager.class);
		return dm.findAllDirectories();
	}

}
