package com.rentavan.jira.emh.api.extension.idprovider;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.IJEMHUser;
import com.rentavan.jira.emh.api.extension.IJEMHModuleProvider;

/**
 * Interface used by a JIRA addon to support Alternate Identity integration. to
 * allow JEMH.
 * 
 */
public interface IJEMHAlternateIdProvider extends IJEMHModuleProvider {

	/**
	 * An extension which performs additional logic to allow an IJEMHMailBoxHandler
	 * to lookup an IJEMHUser from an email address. For DB or standard
	 * implementations an new IJEMHUser can just be returned, for any other
	 * implementation a IJEMHUser should be returned which represents the IJEMHUser
	 * being used for the look up. This should be the generic user that represents
	 * the 'external' provider. None of the users 'fields' need to be populated but
	 * the type field should be unique and ensures that if the name of the user is
	 * returned by the provider the email processor can error out.
	 * 
	 * @param config
	 * @param email
	 * 
	 * @return IJEMHUser if there is a user, or null if there is none.
	 */
	public IJEMHUser getUserByEmail(IJEMHRuntimeConfig config, String email);

}
