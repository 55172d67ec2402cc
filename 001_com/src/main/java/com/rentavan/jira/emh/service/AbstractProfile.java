/*
 * Abstract base that types a profile as IJEMHRuntimeConfig and adds no members of its own.
 */
package com.rentavan.jira.emh.service;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;

public abstract class AbstractProfile implements IJEMHRuntimeConfig {
}
