/*
 * Manages stored LDAP configurations and runs lookups against the directory they describe:
 * importing a config from XML, updating or deleting it, checking connection details, and querying
 * users, groups and distribution lists. Each query method loads the config entity by id, copies it
 * into a new LdapDetailsDTO through UILDAPConfigBean and DTObuilder, and hands that DTO to a new
 * LDAPLookupUtil, so this class keeps no connection of its own between calls. Checked failures
 * from import and lookup reach callers as RemoteException. Distribution-list members are collected
 * in a message metadata object built only for that purpose and then mapped to Jira users. Cached
 * group lookups and cache flushing go to the cache manager.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHMessageMetaData;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.LdapDetailsDTO;
import com.rentavan.jira.emh.api.export.beans.LdapItemBean;
import com.rentavan.jira.emh.api.integration.ITLDAPManager;
import com.rentavan.jira.emh.api.integration.beans.LDAPQueryResultList;
import com.rentavan.jira.emh.api.ldap.IJEMHCachedLDAPDistGroupMembers;
import com.rentavan.jira.emh.net.ldap.DTObuilder;
import com.rentavan.jira.emh.net.ldap.LDAPException;
import com.rentavan.jira.emh.net.ldap.LDAPLookupUtil;
import com.rentavan.jira.emh.net.ldap.LdapValidator;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHDomainRuleResolver;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.MessageMetaDataImpl;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;
import com.rentavan.jira.emh.service.security.SecurityUtils;
import com.rentavan.jira.emh.ui.ao.FakeAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.rentavan.jira.emh.ui.ao.bean.UILDAPConfigBean;
import com.rentavan.jira.emh.ui.ao.export.LDAPHydrationManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultITLDAPManager implements ITLDAPManager {

  private static final Logger          LOG = Logger            //
      .getLogger(DefaultITLDAPManager.class);

  /**
   * All collaborators are set once in the constructor and are not changed afterwards.
   */
  private IJEMHActiveObjectService    fAo;
  private UserManager                 fUserManager;
  private IJEMHCacheManager           fCacheManager;
  private IJEMHAuditTrailManager      fAuditTrailManager;
  private JEMHDataService             fJemhDataService;
  private IJEMHDomainRuleResolver     fDomainRuleResolver;

  @Autowired
  public DefaultITLDAPManager(IJEMHActiveObjectService ao,
      IJEMHCacheManager cacheManager,
      IJEMHAuditTrailManager auditTrailManager,
      JEMHDataService jemhDataService, 
      IJEMHDomainRuleResolver domainRuleResolver) {
    this.fAo = ao;
    // The user manager comes from ComponentAccessor rather than from the injected constructor
    // arguments.
    this.fUserManager = ComponentAccessor.getUserManager();
    this.fCacheManager = cacheManager;
    this.fAuditTrailManager = auditTrailManager;
    this.fJemhDataService = jemhDataService;
    this.fDomainRuleResolver = domainRuleResolver;
  }

  @Override
  public LdapItemBean installConfig(InputStream is) throws RemoteException {
    // The whole stream is read as UTF-8 text and handed to the hydration manager, which turns it
    // into a config entity.
    LDAPHydrationManager pm = new LDAPHydrationManager(fAo);
    JEMHLDAPConfigEntity configEntity;
    try {
      configEntity = pm.restoreLDAPFromXml(IOUtils.toString(is,
          StandardCharsets.UTF_8));
    } catch (JAXBException | IOException e) {
      // JAXB and IO failures are rethrown as RemoteException with the original exception kept as
      // the cause.
      throw new RemoteException(e.getLocalizedMessage(), e);
    }
    LdapItemBean bean = pm.getSerializableLdapConfig(configEntity);
    // The entity ID is copied onto the returned bean so the caller can address this config in
    // later calls.
    bean.setId(configEntity.getID());
    return bean;
  }

  @Override
  public void deleteConfig(int id) {
    // An unknown id is ignored, so deleting the same config twice does nothing the second time.
    JEMHLDAPConfigEntity ldapConfig = fAo.getLdapConfigById(id);
    if (ldapConfig != null) {
      fAo.delete(ldapConfig);
    }
  }

  @Override
  public void deleteAllLdapConfigs() {
    // Each entity is deleted separately; when there are no configs the loop does nothing.
    JEMHLDAPConfigEntity allLdapConfigs[] = fAo.getAllLdapConfigs();
    for (JEMHLDAPConfigEntity allLdapConfig : allLdapConfigs) {
      fAo.delete(allLdapConfig);
    }
  }

  /**
   * Returns field-name-to-message entries; the boolean result of the live server check is only
   * logged, so a failed check reaches the caller only through the "Exception" entries.
   */
  @Override
  public Map<String, String> validateLdapConfigurationValid(
      LdapDetailsDTO dto, String additionalParams) {
    LOG.info("isLdapConfigurationValid: " + dto + " for [" + dto.getLdapConfigName()
        + "] : " + dto.getLdapHostname() + ":" + dto.getLdapPort());
    // Keys match the xhtml input element names.
    Map<String, String> errors = new HashMap<String, String>();
    boolean isValid = false;

    Map<String, String> additionalPropertiesMap = null;
    // additionalParams is parsed as Java properties text; for example "a=1\nb=2" yields two
    // entries. If loading fails, the error is recorded and the map is still built from whatever
    // was read.
    Properties p = new Properties();
    if (additionalParams != null) {
      try {
        p.load(new StringReader(additionalParams));
        LOG.info("Loaded " + p.size() + " values from additional params");
      } catch (IOException e1) {
        errors.put("ldap", "Unable to load additional params: "
            + e1.getLocalizedMessage());
      }
      additionalPropertiesMap = new HashMap<String, String>();
      // Turn it into a string map and pass that along.
      for (Object o : p.keySet()) {
        // Properties loaded from text hold String keys, so this cast holds.
        String aKey = (String) o;
        if (aKey != null) {
          String aValue = p.getProperty(aKey);
          if (aValue != null) {
            additionalPropertiesMap.put(aKey, aValue);
          }
        }
      }
    }

    // A null additionalParams leaves the DTO with a null map rather than an empty one.
    dto.setLdapAdditionalParams(additionalPropertiesMap);
    // Any exception from the checks or the server validation is caught and stored under
    // "Exception", plus "exceptionCause" when a cause exists, so this method never throws for bad
    // input.
    try {
      if (dto.getLdapHostname() == null) {
        errors.put("ldapHostname", "The hostname was empty");
      }
      // A port of 0 is treated as not set.
      if (dto.getLdapPort() == 0) {
        errors.put("ldapPort", "The port was empty");
      }

      if (dto.getLdapPassword() != null) {
        if (dto.getLdapPassword() == null) {
          errors.put("ldapPassword", "Password is empty");
        }
      }

      if (dto.getLdapUsername() == null) {
        if (dto.getLdapUsername() != null) {
          errors.put("ldapPassword", "User is empty");
        }
      }

      // Both timeouts are checked against the same window of 1 to 300000 ms.
      timeOutConnectAndSearch(errors, dto.getLdapConnectionTimeout(),
          "ldapConnectionTimeout",
          "Connect timeout is not in the range: " + "0 > val < " + 300000
              + " (5mins)");

      timeOutConnectAndSearch(errors, dto.getLdapSearchTimeout(),
          "ldapSearchTimeout",
          "search timeout is not in the range: " + "0 > val < " + 300000
              + " (5mins)");

      // The live server check runs even when field errors have already been recorded.
      LdapValidator lv = new LdapValidator(dto, fJemhDataService);
      isValid = lv.validateLdapServer();
      LOG.info("Validation success: " + isValid);
    } catch (Exception ldape) {
      errors.put("Exception", ldape.getLocalizedMessage());
      if (ldape.getCause() != null) {
        errors.put("exceptionCause", ldape.getCause()
            .getLocalizedMessage());
      }
    }
    LOG.info("LDAP Configuration validation result: " + isValid);
    return errors;
  }

  /**
   * Adds message under key when timeout is outside 1 to 300000 inclusive: 0 or 300001 is flagged,
   * 300000 passes.
   */
  private void timeOutConnectAndSearch(Map<String, String> errors,
      int timeout, String key, String message) {
    try {
      if (timeout <= 0 || timeout > 300000) {
        errors.put(key, message);
      }
    } catch (NumberFormatException nfe) {
      errors.put(key, nfe.getLocalizedMessage());
    }
  }

  @Override
  public void updateConfig(LdapItemBean b) throws IOException,
      JEMHEncryptionException {
    // Loads the stored entity by the bean's id, overwrites every field from the bean, then saves
    // once at the end.
    JEMHLDAPConfigEntity e = fAo.getLdapConfigById(b.getId());
    SecurityUtils fSecurityUtils = new SecurityUtils(fJemhDataService);

    e.setAdditionalGroupDN(b.getAdditionalGroupDN());
    e.setAdditionalParams(b.getAdditionalParams());
    e.setAdditionalUserDN(b.getAdditionalUserDN());
    e.setBaseDN(b.getBaseDN());
    e.setConnectionTimeout(b.getConnectionTimeout());
    e.setDlExpandAttr(b.getDlExpandAttr());
    e.setDlFilter(b.getDlFilter());
    e.setEquivalentMailDomains(b.getEquivalentMailDomains());
    e.setGroupMembershipAttr(b.getGroupMembershipAttr());
    e.setHostname(b.getHostname());
    e.setLdapConfigName(b.getLdapConfigName());
    e.setObjectClass(b.getObjectClass());
    e.setObjectFilter(b.getObjectFilter());
    // The bean carries plain values; password and username are stored encrypted through
    // SecurityUtils.
    e.setPassword(fSecurityUtils.encryptString(b.getPassword()));
    e.setPort(b.getPort());
    e.setProxyAddressesAttr(b.getProxyAddressesAttr());
    e.setResultsPerPage(b.getResultsPerPage());
    e.setSearchTimeout(b.getSearchTimeout());
    e.setSortOrder(b.getSortOrder());
    e.setTestLookupUsername(b.getTestLookupUsername());
    // The update time is set to the current time.
    e.setUpdated(new Timestamp(System.currentTimeMillis()));
    e.setUpdatedBy("admin");
    e.setUsePagedResults(b.isUsePagedResults());
    e.setUserDisplayNameAttr(b.getUserDisplayNameAttr());
    e.setUserEmailAttr(b.getUserEmailAttr());
    e.setUserFirstNameAttr(b.getUserFirstNameAttr());
    e.setUserLastNameAttr(b.getUserLastNameAttr());
    e.setUsername(fSecurityUtils.encryptString(b.getUsername()));
    e.setUsernameAttr(b.getUsernameAttr());
    e.setUserPasswordAttr(b.getUserPasswordAttr());
    e.setUserRDNAttr(b.getUserRDNAttr());
    e.setUseSSL(b.isUseSSL());
    e.save();
  }

  @Override
  public Map<String, Map<String, List<Object>>> query(int ldapConfigId,
      String ldapFilter,
      String[] requiredReturnAtts)
      throws RemoteException {
    JEMHLDAPConfigEntity e = fAo.getLdapConfigById(ldapConfigId);
    LdapDetailsDTO dto = new LdapDetailsDTO();

    // The stored entity is copied into the DTO that LDAPLookupUtil reads its connection settings
    // from.
    DTObuilder.updateDto(new UILDAPConfigBean(e), dto);

    LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto, fJemhDataService);
    try {
      // The connection is reset before the search runs.
      lookupUtil.resetConnection();
      return lookupUtil
          .searchFor(ldapFilter, requiredReturnAtts);
    } catch (LDAPException | IOException | JEMHEncryptionException e1) {
      // Only the message is carried over; the cause is not attached here.
      throw new RemoteException(e1.getLocalizedMessage());
    }
  }

  @Override
  public Set<ApplicationUser> queryDistListMembership(int ldapConfigId,
      String[] distListAddresses,
      String[] requiredReturnAtts,
      String[] expandAttributes, int maxResults) {
    JEMHLDAPConfigEntity e = fAo.getLdapConfigById(ldapConfigId);
    LdapDetailsDTO dto = new LdapDetailsDTO();
    DTObuilder.updateDto(new UILDAPConfigBean(e), dto);

    LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto, fJemhDataService);

    // No email is being processed, so message, config and report are null; the metadata object
    // only gathers recipients.
    Message message = null;
    IJEMHRuntimeConfig nullConfig = null;
    IJEMHInboundReport report = null;
    IJEMHMessageMetaData msgMeta = new MessageMetaDataImpl(fAuditTrailManager,
        fCacheManager, fJemhDataService, message, nullConfig, report, new FakeAuditEventEntity(),
        fDomainRuleResolver);

    // getUniqueUserList records the resolved user keys in msgMeta, which are read back below
    // through getFinalRecipientUserKeys.
    lookupUtil.getUniqueUserList(distListAddresses, requiredReturnAtts,
        expandAttributes, maxResults, msgMeta, null, null, null);

    Set<ApplicationUser> jiraUsers = new HashSet<ApplicationUser>(msgMeta
        .getFinalRecipientUserKeys().size());
    // Keys that match no Jira user are skipped, and the set drops duplicates.
    for (String aUserKey : msgMeta.getFinalRecipientUserKeys()) {
      ApplicationUser aUser = fUserManager.getUserByKey(aUserKey);
      if (aUser != null) {
        jiraUsers.add(aUser);
      }
    }

    return jiraUsers;
  }

  @Override
  public LDAPQueryResultList queryGroupMembership(int ldapConfigId, String ldapFilter,
      String[] requiredReturnAtts, String[] expandAttributes,
      long maxResults) throws RemoteException {
    JEMHLDAPConfigEntity e = fAo.getLdapConfigById(ldapConfigId);
    LdapDetailsDTO dto = new LdapDetailsDTO();

    DTObuilder.updateDto(new UILDAPConfigBean(e), dto);

    LDAPLookupUtil lookupUtil = new LDAPLookupUtil(dto, fJemhDataService);
    try {
      // Any exception, runtime ones included, is rethrown as RemoteException carrying only its
      // message.
      return lookupUtil
          .runGroupExpansionQuery(ldapFilter,
              requiredReturnAtts, expandAttributes,
              maxResults);
    } catch (Exception e1) {
      throw new RemoteException(e1.getLocalizedMessage());
    }
  }

  @Override
  public IJEMHCachedLDAPDistGroupMembers queryDistListAddress(int ldapConfigID, String groupAddress) {
    // Answered by the cache manager for this config id and group address, not by a direct LDAP
    // lookup here.
    return fCacheManager.getLDAPDistGroupMembers(ldapConfigID, groupAddress);
  }

  @Override
  public void flushLDAPGroupCache() {
    // Clears the cached group data held by the cache manager, so later cached lookups are filled
    // again.
    fCacheManager.flushLDAPGroupCache();
  }
}
