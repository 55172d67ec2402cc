/*
 * Progress monitor that prints each callback to standard output and keeps only the state it needs
 * to format counts: the stage total, a running stage counter, the operation total and the current
 * operation name.
 */
package com.rentavan.jira.emh.ui.action;

import com.rentavan.jira.emh.ui.ao.export.IProgressMonitor;

/**
 * Writes progress monitor information out to System.out.
 */
public class SysOutProgressMonitor implements IProgressMonitor {
    /**
     * Stays 0 until setTasksTotal is called, so a stage completed before that prints "(1/0)".
     */
    int total = 0;
    /**
     * current starts at 1 and advances as each stage completes, so completed stages print
     * "(1/total)", "(2/total)" and so on, for example "(1/5)".
     */
    int current = 1;
    int operationTotal = 0;
    String operation = null;

    @Override
    public void setTasksTotal(final int total) {
        this.total = total;
    }

    @Override
    public void setStageComplete() {
        System.out.println("Stage complete (" + current++ + "/" + total + ")");
    }

    @Override
    public void setStage(final String stageName) {
        System.out.println("Starting stage: " + stageName);
    }

    @Override
    public void setOperationTasksTotal(final int total) {
        // Kept so that setOperationTasksComplete can print progress such as "Completed 3/10".
        operationTotal = total;
        System.out.println("There are " + total + " operations to perform");
    }

    @Override
    public void setOperationTasksComplete(final int complete) {
        System.out.println("Completed " + complete + "/" + operationTotal);
    }

    @Override
    public void setCurrentOperation(final String operation) {
        this.operation = operation;
        System.out.println("Current operation: " + operation);
    }

    @Override
    public void addError(final String error) {
        // Includes the last name passed to setCurrentOperation, or null if none has been set yet.
        System.out.println("[Error] during operation (" + operation + ") : " + error);
    }
}
