/*
 * Active Objects upgrade task for model version 516 that encrypts stored credentials in place. It
 * first gets a salt from slt.properties in the jemh folder of the Jira data directory, creating
 * that file with a random value if it is missing. It then encrypts each LDAP config's password and
 * username, and each SMS config value whose key is a user-credential key. A failure to get the
 * salt stops the task with IllegalStateException before any entity is changed, while an encryption
 * failure on one entity is logged and the loop moves on.
 */
package com.rentavan.jira.emh.ui.ao.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;
import com.rentavan.jira.emh.service.security.SecurityUtils;
import com.rentavan.jira.emh.ui.ao.JEMHLDAPConfigEntity;
import com.midalor.jemh.ao.transport.SMSConfigEntity;
import com.midalor.jemh.ao.transport.SMSConfigValueEntity;
import com.midalor.jemh.transport.sms.listener.JEMHSMSTransportProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.log4j.Logger;

public class V516EncryptCredentials implements ActiveObjectsUpgradeTask {

	static final Logger LOG = Logger.getLogger(V516EncryptCredentials.class);
	static final ModelVersion VERSION = ModelVersion.valueOf("516");
	/**
	 * Name of the folder under the Jira data directory that holds the salt file.
	 */
	private static final String JEMH = "jemh";
	
	/**
	 * If this is not injected, getJemhHomeDir looks it up through ComponentAccessor on first use.
	 */
	@ComponentImport
	private JiraHome fJiraHome;
	
	@Override
	public ModelVersion getModelVersion() {
		return VERSION;
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		// The task proceeds only when the stored model version is 516 or older.
		if (modelVersion.isNewerThan(VERSION)) return;

		LOG.info("Starting Upgrade Task V516...");
		SecurityUtils securityUtils = SecurityUtils.getSecurityUtilsForUpgradeTask();
		// This call sits outside the try blocks, so its IllegalStateException ends the upgrade
		// before anything is encrypted.
		String localSlt = this.getSLT();

		try {
			JEMHLDAPConfigEntity[] ldapConfigEntities = ao.find(JEMHLDAPConfigEntity.class);
			if (ldapConfigEntities != null) {
				for (JEMHLDAPConfigEntity aLdapConfig : ldapConfigEntities) {
					// The password and username are encrypted with the same salt and saved
					// together. If the username step throws after the password was set, the save
					// for that entity is skipped, and the next entity is still processed.
					try {
						String encryptedPassword = securityUtils.encryptString(aLdapConfig.getPassword(), localSlt);
						aLdapConfig.setPassword(encryptedPassword);
						String encryptedUsername = securityUtils.encryptString(aLdapConfig.getUsername(), localSlt);
						aLdapConfig.setUsername(encryptedUsername);
						aLdapConfig.save();
					} catch (IOException ioe) {
						String msg = "Failed to Update LDAP Config due to IOException. A likely cause is that that user credentials failed to be encrypted due to a lack of an Encryption SLT. "
								+ "Please review permissions on the JAVA_HOME/data/jemh directory. See: "
								+ ioe.getLocalizedMessage();
						LOG.error(msg, ioe);
					} catch (JEMHEncryptionException | RuntimeException re) {
						LOG.error("Failed to Update LDAP Config. See: " + re.getLocalizedMessage(), re);
					}
				}
			}
		} catch (Exception e) {
			LOG.debug(
					"No LDAP Config entities could be retrieved. Continuing with Upgrade Task V516: For context see: "
							+ e.getLocalizedMessage());
		}

		try {
			SMSConfigEntity[] smsConfigEntities = ao.find(SMSConfigEntity.class);
			if (smsConfigEntities != null) {
				for (SMSConfigEntity smsConfigEntity : smsConfigEntities) {
					SMSConfigValueEntity[] configValueEntities = smsConfigEntity.getValues();

					if (configValueEntities != null) {
						for (SMSConfigValueEntity smsConfigValueEntity : configValueEntities) {
							String configValueKey = smsConfigValueEntity.getKey();

							// Values whose key is not a user-credential key are left exactly as
							// stored.
							if (isConfigValueUserCredential(configValueKey)) {
								try {
									String encryptedValue = securityUtils.encryptString(smsConfigValueEntity.getValue(),
											localSlt);
									smsConfigValueEntity.setValue(encryptedValue);
									smsConfigValueEntity.save();
								} catch (IOException ioe) {
									String msg = "Failed to Update Transport Config due to IOException. A likely cause is that that user credentials failed to be encrypted due to a lack of an Encryption SLT. "
											+ "Please review permissions on the JAVA_HOME/data/jemh directory. See: "
											+ ioe.getLocalizedMessage();
									LOG.error(msg, ioe);
								} catch (JEMHEncryptionException | RuntimeException re) {
									LOG.error("Failed to Update Transport Config. See: " + re.getLocalizedMessage(), re);
								}
							}
						}
					}
					// The parent config is saved even when none of its values changed.
					smsConfigEntity.save();
				}
			}
		} catch (Exception e) {
			LOG.debug(
					"No SMS Config entities could be retrieved. Continuing with Upgrade Task V516: For context see: "
							+ e.getLocalizedMessage());
		}
		// Completion is logged even if lookups or individual encryptions failed above.
		LOG.info("Upgrade Task V516 is complete");
	}

	private boolean isConfigValueUserCredential(String configValue) {
		boolean isUserCredential = false;
		try {
			// valueOf serves as an exact, case-sensitive membership test. A null key throws
			// NullPointerException and is treated as not a credential key.
			JEMHSMSTransportProvider.USER_CREDENTIAL_KEYS.valueOf(configValue);
			isUserCredential = true;
		} catch (IllegalArgumentException | NullPointerException illegalArgumentException) {
			// not a credential key
		}
		return isUserCredential;
	}

	/**
	 * Returns the salt text, reading slt.properties when it exists and creating it otherwise.
	 * Every failure path ends in an IllegalStateException that carries the logged message.
	 */
	private String getSLT() {

		File jemhSaltDir = this.getJemhHomeDir();
		File jemhSLT = new File(jemhSaltDir, "slt.properties");
		String sltString = null;

		if (!jemhSLT.exists()) {
			try {
				// createNewFile returns false only if the file exists by now, for example because
				// it appeared after the exists check. That case is treated as a failure, and the
				// file is not read.
				boolean didCreateNeFile = jemhSLT.createNewFile();

				if (didCreateNeFile) {

					// Generate 30 char length random string which includes
					// number and letters, and use it as the salt.
					sltString = RandomStringUtils.random(30, 0, 0, true, true, null, new SecureRandom());
					// A write failure is logged here and rethrown, so the outer catch logs it
					// again and turns it into an IllegalStateException.
					try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(jemhSLT)))) {
						out.write(sltString);
					} catch (IOException ioe) {
						String msg = "Failed to write SLT to JEMH SLT properties. See: " + ioe.getLocalizedMessage();
						LOG.error(msg, ioe);
						throw new IOException(msg);
					}
				} else {
					throw new IOException(
							"Failed to create new JEMH SLT Properties file. Please review the Read/Write permissions on the JIRA_HOME/data/jemh directory");
				}
			} catch (IOException ioe) {
				String msg = "An IOException was thrown whilst attempting to create a new JEMH SLT Properties File. See: "
						+ ioe.getLocalizedMessage();
				LOG.error(msg, ioe);

				throw new IllegalStateException(msg);
			}
		} else {
			try {
				// The whole file is used as the salt, decoded with the platform default charset
				// and not trimmed, so a trailing newline added by hand becomes part of the salt.
				sltString = new String(Files.readAllBytes(jemhSLT.toPath()));
			} catch (IOException ioe) {
				String msg = "Failed to read JEMH SLT properties. See: " + ioe.getLocalizedMessage();
				LOG.error(msg, ioe);
				throw new IllegalStateException(msg);
			}
		}
		return sltString;

	}

	/**
	 * Resolves the jemh folder under the Jira data directory and creates it if it is absent.
	 * Returns null when no JiraHome can be obtained.
	 */
	private File getJemhHomeDir() {

		if (fJiraHome == null) {
			fJiraHome = ComponentAccessor.getComponent(JiraHome.class);
		}
		File jemhHomeDir = null;
		if (fJiraHome != null) {
			jemhHomeDir = new File(fJiraHome.getDataDirectory(), File.separatorChar + JEMH);
			if (!jemhHomeDir.exists()) {

				// mkdir creates only the last level, so the data directory must already exist; if
				// mkdir fails, the task ends with IllegalStateException.
				boolean isJemhHomeCreated = jemhHomeDir.mkdir();

				if (!isJemhHomeCreated) {
					String msg = "Could not create a JEMH Home directory which is required for Encryption/Decryption. "
							+ "Please review the permissions on the JIRA_HOME/data directory";

					throw new IllegalStateException(msg);
				}
			}
		}
		return jemhHomeDir;

	}
}
