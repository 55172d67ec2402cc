/*
 * Declares the operations for recording profile changes as audit entries, one per kind of change,
 * each taking a tracker with the profile id and its XML before and after. It also declares how to
 * query, page through and delete those entries, and how to restore a profile from one. Restoration
 * reports its problems through a result that collects form errors.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.ui.ao.JEMHProfileAuditEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public interface ProfileAuditingService {
	
	
	void auditProfileUpdate(ProfileAuditTracker profileAuditTracker);

	void auditProfileCreation(ProfileAuditTracker profileAuditTracker);

	void auditProfileDeletion(ProfileAuditTracker profileAuditTracker);

	void auditProfileImport(ProfileAuditTracker profileAuditTracker);

	void auditProfileRestore(ProfileAuditTracker profileAuditTracker);
	
	List<JEMHProfileAuditEntity> getProfileAuditEntities();
	
	SearchResponse<JEMHProfileAuditEntity> findProfileAuditEntities(int page, int pageSize, List<Integer> actions, List<String> profileIds);

	Optional<JEMHProfileAuditEntity> getProfileAuditEntityById(int id);

	Optional<JEMHProfileAuditEntity> getLastUpdateAuditEntityForProfile(int profileId);
	
	ProfileRestorationResult restoreProfile(JEMHProfileAuditEntity profileRestoreEntity);
	
	void deleteAllProfileAuditEntities();
	
	boolean isProfileAuditingEnabled();
	
	
	/**
	 * Restoration counts as successful exactly when no error was added. getErrors returns the live
	 * list, so additions through it also change isSuccess.
	 */
	class ProfileRestorationResult {
		
		private final List<FormMessage> errorMessages = new ArrayList<>();
		
		public void addError(FormMessage error) {
			errorMessages.add(error);
		}
		
		public boolean isSuccess() {
			return errorMessages.isEmpty();
		}
		
		public List<FormMessage> getErrors() {
			return errorMessages;
		}
		
		
	}

}
