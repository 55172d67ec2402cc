/*
 * Holds service desk portal security flags, either left at their defaults by the no-argument
 * constructor or read from a JSON object, which also marks the instance live.
 * getWhoCanRaiseRequests folds the open-access and public-signup flags into one of three enum
 * levels. setWhoCanRaiseRequests writes those two flags back from a chosen level and always clears
 * the manage and autocomplete flags.
 */
package com.rentavan.jira.emh.api.integration.beans;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

public class PortalSecuritySettingsBean {

	public enum WhoCanRaiseRequests {
		CustomersAddedToTheProject ,
		CustomerWhoHaveAnAccountOnThisSite, 
		Anyone
	}
	
	/**
	 * Set true only as the JSON constructor's last step, so an instance built with defaults
	 * reports false.
	 */
	private boolean fIsLive = false;
	private boolean fManageEnabled;
	private boolean fAutocompleteEnabled;
	private boolean fCanAdministerJIRA;
	private boolean fReadOnlyJIRA;
	private boolean fCustomerRoleMisconfigured;
	private boolean fGlobalPublicSignup;
	/**
	 * Defaults to true, so an instance built with defaults reports
	 * CustomerWhoHaveAnAccountOnThisSite rather than CustomersAddedToTheProject.
	 */
	private boolean fServiceDeskOpenAccess = true;
	private boolean fServiceDeskPublicSignup;
	
	public PortalSecuritySettingsBean() {
	}
	
	/**
	 * Reads the settings from a JSON object and marks them as live
	 * @param json
	 * @throws JSONException
	 */
	public PortalSecuritySettingsBean(JSONObject json) throws JSONException {
		// A missing or non-boolean key makes getBoolean throw JSONException, which propagates, so
		// no half-read instance is returned.
		fManageEnabled = json.getBoolean("manageEnabled");
		fAutocompleteEnabled = json.getBoolean("autocompleteEnabled");
		fCanAdministerJIRA = json.getBoolean("canAdministerJIRA");
		fReadOnlyJIRA = json.getBoolean("readOnlyJIRA");
		fCustomerRoleMisconfigured = json.getBoolean("customerRoleMisconfigured");
		fGlobalPublicSignup = json.getBoolean("globalPublicSignup");
		fServiceDeskOpenAccess = json.getBoolean("serviceDeskOpenAccess");
		fServiceDeskPublicSignup = json.getBoolean("serviceDeskPublicSignup");
		fIsLive = true;
	}
	
	public boolean isManageEnabled() {
		return fManageEnabled;
	}

	public boolean isAutocompleteEnabled() {
		return fAutocompleteEnabled;
	}

	public boolean isCanAdministerJIRA() {
		return fCanAdministerJIRA;
	}

	public boolean isReadOnlyJIRA() {
		return fReadOnlyJIRA;
	}

	public boolean isCustomerRoleMisconfigured() {
		return fCustomerRoleMisconfigured;
	}

	public boolean isGlobalPublicSignup() {
		return fGlobalPublicSignup;
	}

	public boolean isServiceDeskOpenAccess() {
		return fServiceDeskOpenAccess;
	}

	public boolean isServiceDeskPublicSignup() {
		return fServiceDeskPublicSignup;
	}

	public boolean isLive() {
		return fIsLive;
	}

	/**
	 * Open access is checked first, so false gives CustomersAddedToTheProject whatever public
	 * signup says; open=true with signup=false gives CustomerWhoHaveAnAccountOnThisSite, and both
	 * true gives Anyone.
	 */
	public WhoCanRaiseRequests getWhoCanRaiseRequests() {
		WhoCanRaiseRequests ret = null;
		if (!fServiceDeskOpenAccess) {
			ret = WhoCanRaiseRequests.CustomersAddedToTheProject;
		}
		else if (! fServiceDeskPublicSignup) {
			ret = WhoCanRaiseRequests.CustomerWhoHaveAnAccountOnThisSite;
		}
		else {
			ret = WhoCanRaiseRequests.Anyone;
		}
		return ret;
	}

	/**
	 * Mirrors the getter, so a get after a set returns the same level; a null argument falls to
	 * the else branch and is treated as Anyone.
	 */
	public void setWhoCanRaiseRequests(WhoCanRaiseRequests whoCanRaiseRequests) {
		if (whoCanRaiseRequests == WhoCanRaiseRequests.CustomersAddedToTheProject) {
			fManageEnabled = false;
			fAutocompleteEnabled = false;
			fServiceDeskOpenAccess = false;
			fServiceDeskPublicSignup = false;
		}
		else if (whoCanRaiseRequests == WhoCanRaiseRequests.CustomerWhoHaveAnAccountOnThisSite) {
			fManageEnabled = false;
			fAutocompleteEnabled = false;
			fServiceDeskOpenAccess = true;
			fServiceDeskPublicSignup = false;
		}
		else {
			fManageEnabled = false;
			fAutocompleteEnabled = false;
			fServiceDeskOpenAccess = true;
			fServiceDeskPublicSignup = true;
		}
	}
	
}
