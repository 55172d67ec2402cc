/*
 * Active Objects upgrade task for model version 515 that migrates the schema of
 * JEMHNotificationRecipientEntity and logs its start and end.
 */
package com.rentavan.jira.emh.ui.ao.upgrades;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.rentavan.jira.emh.ui.ao.JEMHNotificationRecipientEntity;

import org.apache.log4j.Logger;

public class V515EncryptLdapPasswords implements ActiveObjectsUpgradeTask{
	
	static final Logger LOG = Logger.getLogger(V515EncryptLdapPasswords.class);
	static final ModelVersion VERSION = ModelVersion.valueOf("515");
	
	@Override
	public ModelVersion getModelVersion() {
		return VERSION;
	}

	@Override
	public void upgrade(ModelVersion modelVersion, ActiveObjects ao) {
		// Returns early when the given model version is newer than 515, so the migration runs only
		// for version 515 or older.
		if(modelVersion.isNewerThan(VERSION)) return;
		
		LOG.info("Starting Upgrade Task V515...");
		ao.migrate(JEMHNotificationRecipientEntity.class);
		
		LOG.info("Upgrade Task V515 is complete");
	}

}
