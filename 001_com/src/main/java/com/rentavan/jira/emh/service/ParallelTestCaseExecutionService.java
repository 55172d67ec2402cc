package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.testcase.TestCase;

/**
 * Service to run specific TestCases over a series of iterations and multiple threads.
 */
public interface ParallelTestCaseExecutionService {

    /**
     * Runs executionsOfTestCase executions of testcase over the given number of threads; progress
     * is read through getStatus.
     */
    ParallelTestCaseSubmissionResult runTestCaseInParallel(TestCase testcase, int executionsOfTestCase, int threads);

	ParallelTestCaseExecutionStatus getStatus();
}
