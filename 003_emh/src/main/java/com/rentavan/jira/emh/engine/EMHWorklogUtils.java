/*
 * Performs worklog create, update and delete operations and permission checks for one issue
 * through Jira's WorklogService, using the service context and issue fixed at construction. Each
 * write follows a two-step protocol: a validate call returns a worklog or a result object, and a
 * matching create, update or delete call consumes it. The context's error collection is checked
 * after both steps, so a validation failure stops before anything is written. The three variants
 * of each write differ only in how the remaining estimate is treated: adjusted automatically, kept
 * as it is, or replaced by a given value.
 */
package com.rentavan.jira.emh.engine;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.issue.worklog.WorklogService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.util.JiraDurationUtils;

import java.util.Date;
import java.util.List;

/**
 * Wrapper around the Jira worklog service for a single issue. Every operation
 * throws an IssueProcessingException when the service reports errors.
 */
public class EMHWorklogUtils {
   
   private final WorklogService fWorklogService;
   private final JiraDurationUtils fJiraDurationUtils;
   /**
    * Shared by every call: the service records validation and execution errors in this context's
    * error collection. Nothing in this class clears it, so errors left by one call are still
    * present when a later call on the same context checks.
    */
   private final JiraServiceContext fServiceContext;
   /**
    * Issue that the add methods, the worklog listing and the create-permission check act on;
    * update, delete and the other permission methods locate worklogs by id instead.
    */
   private final Issue fIssue;
   
   public EMHWorklogUtils(
         JiraServiceContext serviceContext, 
         Issue issue,
         WorklogService worklogService, 
         JiraDurationUtils jiraDurationUtils) {
      fServiceContext = serviceContext;
      fIssue = issue;
      fWorklogService = worklogService;
      fJiraDurationUtils = jiraDurationUtils;
   }
   
   /**
    * Validates the arguments, creates a worklog on the issue, sets the remaining estimate to
    * newRemainingEstimate, and returns the created worklog; any error from either step becomes an
    * IssueProcessingException.
    */
   public Worklog addWorklogWithNewRemainingEstimate(
         String timeSpent, Date startDate,
         String comment, String groupLevel,
         String roleLevelId, String newRemainingEstimate) throws IssueProcessingException {
      
      // Validation bundles the worklog built from these strings with the new estimate into one
      // result, and creation must be given that object rather than the raw arguments.
      WorklogService.WorklogNewEstimateResult result = fWorklogService.validateCreateWithNewEstimate(
            fServiceContext,
            fIssue,
            timeSpent,
            startDate,
            comment,
            groupLevel,
            roleLevelId,
            newRemainingEstimate);
      
      // Errors are checked before the null test so that the exception message carries the
      // service's error text when validation rejected the input.
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in addWorklogWithNewRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      // A null result with no recorded errors still aborts, with a message that has no error
      // detail.
      if (result == null) {
         throw new IssueProcessingException("broke in addWorklogWithNewRemainingEstimate()");
      }
      
      // The false flag tells the service not to dispatch an issue event for this change.
      Worklog createdWorklog = fWorklogService.createWithNewRemainingEstimate(
            fServiceContext, result, false);
      
      // Creation can fail even after validation passed, and it reports this through the same error
      // collection.
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in addWorklogWithNewRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      return createdWorklog;
   }
   
   /**
    * Same validate-then-create sequence, but the service adjusts the remaining estimate from the
    * time spent instead of taking a new value.
    */
   public Worklog addWorklogAndAutoAdjustRemainingEstimate(
         String timeSpent, Date startDate,
         String comment, String groupLevel,
         String roleLevelId) throws IssueProcessingException {
      
      // validateCreate returns an unsaved worklog built from the arguments, and that worklog is
      // what the create call below persists.
      Worklog worklog = fWorklogService.validateCreate(
            fServiceContext,
            fIssue,
            timeSpent,
            startDate,
            comment,
            groupLevel,
            roleLevelId);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in addWorklogAndAutoAdjustRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      if (worklog == null) {
         throw new IssueProcessingException("broke in addWorklogAndAutoAdjustRemainingEstimate()");
      }
      
      Worklog createdWorklog = fWorklogService.createAndAutoAdjustRemainingEstimate(
            fServiceContext, worklog, false);

      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in addWorklogAndAutoAdjustRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }

      return createdWorklog;
   }
   
   /**
    * Creates a worklog while leaving the issue's remaining estimate unchanged; otherwise it
    * matches the auto-adjust variant step for step.
    */
   public Worklog addWorklogAndRetainRemainingEstimate(
         String timeSpent, Date startDate,
         String comment, String groupLevel,
         String roleLevelId) throws IssueProcessingException {
      
      Worklog worklog = fWorklogService.validateCreate(
            fServiceContext,
            fIssue,
            timeSpent,
            startDate,
            comment,
            groupLevel,
            roleLevelId);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in addWorklogAndRetainRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      if (worklog == null) {
         throw new IssueProcessingException("broke in addWorklogAndRetainRemainingEstimate()");
      }
      
      Worklog createdWorklog = fWorklogService.createAndRetainRemainingEstimate(
            fServiceContext, worklog, false);

      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in addWorklogAndRetainRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }

      return createdWorklog;
   }
   
   /**
    * Deletes the worklog with the given id, letting the service adjust the remaining estimate. A
    * null return or recorded errors from validateDelete aborts before anything is deleted.
    */
   public void deleteWorklogAndAutoAdjustRemainingEstimate(Long worklogId) throws IssueProcessingException {
      Worklog worklog = fWorklogService.validateDelete(fServiceContext, worklogId);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in deleteWorklogAndAutoAdjustRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      if (worklog == null) {
         throw new IssueProcessingException("broke in deleteWorklogAndAutoAdjustRemainingEstimate()");
      }
      
      fWorklogService.deleteAndAutoAdjustRemainingEstimate(fServiceContext, worklog, false);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in deleteWorklogAndAutoAdjustRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
   }
   
   /**
    * Deletes by id without touching the remaining estimate, using the same validate, null-check
    * and error-check order as the other deletes.
    */
   public void deleteWorklogAndRetainRemainingEstimate(Long worklogId) throws IssueProcessingException {
      Worklog worklog = fWorklogService.validateDelete(fServiceContext, worklogId);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in deleteWorklogAndRetainRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      if (worklog == null) {
         throw new IssueProcessingException("broke in deleteWorklogAndRetainRemainingEstimate()");
      }
      
      fWorklogService.deleteAndRetainRemainingEstimate(fServiceContext, worklog, false);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in deleteWorklogAndRetainRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
   }
   
   /**
    * Deletes by id and sets the remaining estimate to newRemainingEstimate; validation bundles the
    * worklog and the estimate into one result that the delete call consumes.
    */
   public void deleteWorklogWithNewRemainingEstimate(Long worklogId, String newRemainingEstimate)
         throws IssueProcessingException {
      
      WorklogService.WorklogNewEstimateResult wner;
      
      wner = fWorklogService.validateDeleteWithNewEstimate(fServiceContext, worklogId, newRemainingEstimate);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in deleteWorklogWithNewRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      if (wner == null) {
         throw new IssueProcessingException("broke in deleteWorklogWithNewRemainingEstimate()");
      }
      
      fWorklogService.deleteWithNewRemainingEstimate(fServiceContext, wner, false);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in deleteWorklogWithNewRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
   }
   
   /**
    * Replaces the fields of the worklog with the given id with the supplied values and lets the
    * service adjust the remaining estimate automatically.
    */
   public void updateWorklogAndAutoAdjustRemainingEstimate(
         Long worklogId, String timeSpent,
         Date startDate, String comment,
         String groupLevel, String roleLevelId) throws IssueProcessingException {
      
      // validateUpdate returns a worklog carrying the new values, and nothing is saved until the
      // update call below.
      Worklog worklog = fWorklogService.validateUpdate(
            fServiceContext,
            worklogId,
            timeSpent,
            startDate,
            comment,
            groupLevel,
            roleLevelId);

      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in updateWorklogAndAutoAdjustRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      if (worklog == null) {
         throw new IssueProcessingException("broke in updateWorklogAndAutoAdjustRemainingEstimate()");
      }
      
      fWorklogService.updateAndAutoAdjustRemainingEstimate(fServiceContext, worklog, false);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in updateWorklogAndAutoAdjustRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
   }
   
   /**
    * Same update sequence, leaving the remaining estimate as it was.
    */
   public void updateWorklogAndRetainRemainingEstimate(
         Long worklogId, String timeSpent,
         Date startDate, String comment,
         String groupLevel, String roleLevelId) throws IssueProcessingException {
      
      Worklog worklog = fWorklogService.validateUpdate(
            fServiceContext,
            worklogId,
            timeSpent,
            startDate,
            comment,
            groupLevel,
            roleLevelId);

      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in updateWorklogAndRetainRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      if (worklog == null) {
         throw new IssueProcessingException("broke in updateWorklogAndRetainRemainingEstimate()");
      }
      
      fWorklogService.updateAndRetainRemainingEstimate(fServiceContext, worklog, false);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in updateWorklogAndRetainRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
   }
   
   /**
    * Updates the worklog and sets the remaining estimate to newRemainingEstimate, passing a
    * WorklogNewEstimateResult between the two steps as the other new-estimate methods do.
    */
   public void updateWorklogWithNewRemainingEstimate(Long worklogId, String timeSpent,
         Date startDate, String comment, String groupLevel,
         String roleLevelId, String newRemainingEstimate) throws IssueProcessingException {
      
      WorklogService.WorklogNewEstimateResult wne = fWorklogService.validateUpdateWithNewEstimate(fServiceContext,
            worklogId, timeSpent, startDate, comment, groupLevel, roleLevelId,
            newRemainingEstimate);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in updateWorklogWithNewRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      if (wne == null) {
         throw new IssueProcessingException("broke in updateWorklogWithNewRemainingEstimate()");
      }
      
      fWorklogService.updateWithNewRemainingEstimate(fServiceContext, wne, false);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in updateWorklogWithNewRemainingEstimate() : " + 
            fServiceContext.getErrorCollection().toString());
      }
   }
   
   /**
    * Returns the issue's worklogs that the context's user may see; unlike the write methods, it
    * does not inspect the error collection.
    */
   public List<Worklog> getWorklogs() throws IssueProcessingException {
      return fWorklogService.getByIssueVisibleToUser(fServiceContext, fIssue);
   }
   
   /**
    * Asks the service whether the context's user may log work on the issue; no error check
    * follows.
    */
   public boolean hasPermissionToCreateWorklog() throws IssueProcessingException {
      return fWorklogService.hasPermissionToCreate(fServiceContext, fIssue);
   }
   
   /**
    * Throws if the lookup recorded errors, and returns false without asking the service when no
    * worklog exists for the id.
    */
   public boolean hasPermissionToDeleteWorklog(Long worklogId) throws IssueProcessingException {
      Worklog worklog = fWorklogService.getById(fServiceContext, worklogId);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in hasPermissionToDeleteWorklog() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      return worklog != null && fWorklogService.hasPermissionToDelete(fServiceContext, worklog);
   }
   
   /**
    * Same lookup and null handling as the delete check, but asks about update permission instead.
    */
   public boolean hasPermissionToUpdateWorklog(Long worklogId) throws IssueProcessingException {
      Worklog worklog = fWorklogService.getById(fServiceContext, worklogId);
      
      if (fServiceContext.getErrorCollection().hasAnyErrors()) {
         throw new IssueProcessingException("broke in hasPermissionToDeleteWorklog() : " + 
            fServiceContext.getErrorCollection().toString());
      }
      
      return worklog != null && fWorklogService.hasPermissionToUpdate(fServiceContext, worklog);
   }
   
   /**
    * Package-private helper that formats a duration with Jira's duration formatting; the argument
    * is in seconds, not milliseconds.
    */
   String formatTimeDuration(long timeSpentInSeconds) {
      return fJiraDurationUtils.getFormattedDuration(new Long(timeSpentInSeconds));
   }
   
   

}
