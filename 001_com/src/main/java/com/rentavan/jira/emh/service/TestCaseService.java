package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.rest.ui.model.TestCaseBean;
import com.rentavan.jira.emh.rest.ui.model.form.FormMessage;
import com.rentavan.jira.emh.testcase.TestCase;
import com.rentavan.jira.emh.testcase.TestCaseNotFoundException;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Service-class that handles test cases.
 *
 */
public interface TestCaseService {
    /**
     * Validates parameters for test-case creation.
     */
    TestCaseCreationValidationResult validateCreate(TestCaseCreationParameters params, boolean extraValidation);
    /**
     * Validates action for test-case update.
     */
    TestCaseUpdateValidationResult validateUpdate(TestCase tc);
    /**
     * Creates a new test case based on the given validation result.
     */
    TestCaseCreationResult createTestCase(TestCaseCreationValidationResult v);
    /**
     * Updates the test case that is associated with the given validation result.
     */

    TestCaseUpdateResult updateTestCase(TestCaseUpdateValidationResult v);
    
    
    /**
     * Returns entity by id
     */
    TestCase getTestCaseBydId(int id) throws TestCaseNotFoundException;
    
    /**
     * Returns entity by id (content is excluded)
     */
    TestCase getTestCaseBydIdExcludingContent(int id) throws TestCaseNotFoundException;
    
    /**
     * Returns all test cases.
     */
    List<TestCase> getAllTestCases();
    
    /**
     * Returns all test cases (content is excluded)
     */
    List<TestCase> getAllTestCasesExcludingContent();
    

    /**
     * Runs a test of the given test case.
     * 
     * @param testCaseId
     * @return audit event
     */
    JEMHAuditEventEntity runTestCase(int testCaseId);
    
    /**
     * Runs a test of the given test case with the given sample event.
     * 
     * @param testCaseId
     * @return audit event
     */
    JEMHAuditEventEntity runTestCase(int testCaseId, String sampleEventJSON);

    /**
     * Deletes all the test cases.
     */
    void deleteAllTestCases() throws IOException;

    /**
     * Deletes the test case.
     */
    void deleteTestCase(TestCase profile) throws IOException;

    /**
     * Deletes the test case by ID.
     */
    void deleteTestCaseById(int id) throws IOException;
    
    /**
     * Copies given test case.
     * 
     * @return Copy of given test case.
     */
    TestCase copy(TestCase testCase) throws TestCaseNotFoundException;
    

    /**
     * Parameters for creating a test case.
     */
    public static class TestCaseCreationParameters {
        /**
         * Only the constructor assigns these fields, and it copies them straight from the Builder.
         * Nothing in this class checks or changes them afterwards.
         */
        private final String comment;
        private final int profileId;
        private final int messageSize;
        private final String projectKey;
        private final String fromAddress;
        private final String recipients;
        private final String subject;
        private final String content;
        /**
         * Not final, but nothing in this class assigns it outside the constructor. If the builder
         * never sets it, it stays false.
         */
        private boolean skipValidation;
        
        
        /** 
         * Returns whether the validation step of creation process should be skipped.
         */
        public boolean isSkipValidation() {
            return skipValidation;
        }

        /**
         * Builder for parameters.
         */
        public static class Builder {
            /**
             * Unset builder fields keep Java defaults: null for strings, 0 for the ints and false
             * for skipValidation. build() passes them on unchanged.
             */
            private String comment;
            private int profileId;
            private int messageSize;
            private String projectKey;
            private String fromAddress;
            private String recipients;
            private String subject;
            private String content;
            private boolean skipValidation;
            public Builder comment(final String comment) {
                this.comment = comment;
                return this;
            }
            public Builder profileId(final int profileId) {
                this.profileId = profileId;
                return this;
            }
            public Builder messageSize(final int messageSize) {
                this.messageSize = messageSize;
                return this;
            }
            public Builder projectKey(final String projectKey) {
                this.projectKey = projectKey;
                return this;
            }
            public Builder fromAddress(final String fromAddress) {
                this.fromAddress = fromAddress;
                return this;
            }
            public Builder recipients(final String recipients) {
                this.recipients = recipients;
                return this;
            }
            public Builder subject(final String subject) {
                this.subject = subject;
                return this;
            }
            public Builder content(final String content) {
                this.content = content;
                return this;
            }
            public Builder skipValidation(boolean skipValidation) {
                this.skipValidation = skipValidation;
                return this;
            }
            public TestCaseCreationParameters build() {
                // Does no checking. Missing or out-of-range values reach the parameters object as
                // they are.
                return new TestCaseCreationParameters(this);
            }
        }
        /**
         * Private, so instances can only be made through Builder.build().
         */
        private TestCaseCreationParameters(final Builder builder) {
            this.comment = builder.comment;
            this.profileId = builder.profileId;
            this.messageSize = builder.messageSize;
            this.projectKey = builder.projectKey;
            this.fromAddress = builder.fromAddress;
            this.recipients = builder.recipients;
            this.subject = builder.subject;
            this.content = builder.content;
            this.skipValidation = builder.skipValidation;
        }
        
        /**
         * Returns comment for update/create.
         */
        public String getComment() {
            return comment;
        }
        
        /**
         * Returns ID of profile.
         */
        public int getProfileId() {
            return profileId;
        }
        /**
         * Returns message size for test-case.
         */
        public int getMessageSize() {
            return messageSize;
        }
        
        /**
         * Returns project-key for the project of the test-case.
         */
        public String getProjectKey() {
            return projectKey;
        }
        
        /**
         * Returns email-address for FROM in test message.
         */
        public String getFromAddress() {
            return fromAddress;
        }
        /**
         * Returns recipients of test message.
         */
        public String getRecipients() {
            return recipients;
        }
        /**
         * Returns message subject value.
         */
        public String getSubject() {
            return subject;
        }
        /**
         * Returns message body value.
         */
        public String getContent() {
            return content;
        }
    }


    /**
     * Result of validation of creation parameters.
     */
    public static class TestCaseCreationValidationResult {
        /**
         * Starts empty and is never replaced. An empty list is the only condition for isValid().
         */
        private final List<FormMessage> errorMessages = new ArrayList<FormMessage>();
        private TestCase validatedTestCase;

        /**
         * Adds a new validation-related error message.
         */
        public void addError(FormMessage errorToAdd) {
            errorMessages.add(errorToAdd);
        }

        /**
         * Returns set of errors related to creation.
         */
        public List<FormMessage> getErrors() {
            // Returns the live list, not a copy. Anything a caller adds here makes isValid()
            // false.
            return errorMessages;
        }

        /**
         * Returns whether no errors were found.
         */
        public boolean isValid() {
            // Depends only on errors. A result with no errors and no test case set still counts as
            // valid.
            return errorMessages.isEmpty();
        }

        /**
         * Returns the validated test case, or {@code null} if validation failed.
         */
        public TestCase getTestCase() {
            // Any error hides the stored test case. Adding an error after setTestCase makes this
            // return null, and the test case comes back only if the errors are gone.
            if (isValid()) {
                return validatedTestCase;
            } else {
                return null;
            }
        }

        /**
         * Sets validated test case (internal use).
         */
        public void setTestCase(TestCase testCase) {
            // Does not touch the error list, so a test case set on a result that already has
            // errors is never returned.
            validatedTestCase = testCase;
        }
    }
    
    /**
     * Result of validation of update parameters.
     */
    public static class TestCaseUpdateValidationResult {
        /**
         * Follows the same rules as TestCaseCreationValidationResult: an empty error list means
         * valid, and any error hides the test case.
         */
        private final List<FormMessage> errorMessages = new ArrayList<FormMessage>();
        private TestCase validatedTestCase;

        /**
         * Adds a new validation-related error message.
         */
        public void addError(FormMessage errorToAdd) {
            errorMessages.add(errorToAdd);
        }

        /**
         * Returns set of errors related to update.
         */
        public List<FormMessage> getErrors() {
            // Live list. Callers adding to it change both isValid() and getTestCase().
            return errorMessages;
        }

        /**
         * Returns whether no errors were found.
         */
        public boolean isValid() {
            return errorMessages.isEmpty();
        }

        /**
         * Returns the validated test case, or {@code null} if validation failed.
         */
        public TestCase getTestCase() {
            // Returns null as soon as any error exists, whatever setTestCase stored.
            if (isValid()) {
                return validatedTestCase;
            } else {
                return null;
            }
        }

        /**
         * Sets validated test case (internal use).
         */
        public void setTestCase(TestCase testCase) {
            validatedTestCase = testCase;
        }
    }


    /**
     * Result of creating a test case.
     */
    public static class TestCaseCreationResult {
        /**
         * Unlike the validation results, validity here also needs a created test case.
         */
        private final List<FormMessage> errorMessages = new ArrayList<FormMessage>();
        private TestCase createdTestCase;

        /**
         * Adds a new creation-related error message.
         */
        public void addError(FormMessage errorToAdd) {
            errorMessages.add(errorToAdd);
        }

        /**
         * Returns set of errors created during creating a test case.
         */
        public List<FormMessage> getErrors() {
            return errorMessages;
        }

        /**
         * Returns whether a test case was created without errors.
         */
        public boolean isValid() {
            // Both conditions must hold. An empty error list with no test case set is invalid, and
            // so is a set test case with errors.
            return (createdTestCase != null) && errorMessages.isEmpty();
        }

        /**
         * Sets created test case (internal use).
         */
        public void setTestCase(TestCase profile) {
            createdTestCase = profile;
        }

        /**
         * Returns created test case.
         */
        public TestCase getTestCase() {
            // Returned even when errors exist. Check isValid() first if only a clean result is
            // wanted.
            return createdTestCase;
        }
    }

    /**
     * Result of updating a test case.
     */
    public static class TestCaseUpdateResult {
        private final List<FormMessage> errorMessages = new ArrayList<FormMessage>();
        /**
         * Holds a TestCaseBean rather than a TestCase, unlike the other result types.
         */
        private TestCaseBean updatedTestCase;

        /**
         * Adds a new update-related error message.
         */
        public void addError(FormMessage errorToAdd) {
            errorMessages.add(errorToAdd);
        }

        /**
         * Returns set of errors created during updating a test case.
         */
        public List<FormMessage> getErrors() {
            return errorMessages;
        }

        /**
         * Returns whether a test case was updated without errors.
         */
        public boolean isValid() {
            // Needs both a non-null bean and an empty error list, the same as the creation result.
            return (updatedTestCase != null) && errorMessages.isEmpty();
        }

        /**
         * Sets updated test case (internal use).
         */
        public void setTestCase(TestCaseBean testCase) {
            updatedTestCase = testCase;
        }

        /**
         * Returns updated test case.
         */
        public TestCaseBean getTestCase() {
            // Not filtered by errors, unlike getTestCase() on the validation results.
            return updatedTestCase;
        }
    }
}
