/*
 * Empty class: it declares no fields or methods, so it only supplies a type.
 */
package com.rentavan.jira.emh.service;

public class JEMHLifecycleAwareApiManager {
}
