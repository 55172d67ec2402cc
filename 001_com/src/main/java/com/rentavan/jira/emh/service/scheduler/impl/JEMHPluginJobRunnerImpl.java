/*
 * Handles every scheduled run by parsing the job type from the job ID and dispatching on it. A
 * purge resets the stored purge status and then runs HousekeepingJob. A transport send runs only
 * when queued notification items exist. Profile-change auditing builds and runs a
 * ProfileChangeAuditingJob from the injected services. An exception thrown by any of these jobs
 * becomes a failed response; otherwise the scheduler gets success.
 */
package com.rentavan.jira.emh.service.scheduler.impl;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.module.JEMHModuleFactory;
import com.rentavan.jira.emh.rest.ui.model.PurgeStatus;
import com.rentavan.jira.emh.service.IJEMHAdviceManager;
import com.rentavan.jira.emh.service.IJEMHAuditTrailManager;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.ProfileAuditingService;
import com.rentavan.jira.emh.service.ProfileService;
import com.rentavan.jira.emh.service.scheduler.JEMHPluginJobRunner;
import com.rentavan.jira.emh.service.scheduler.jobs.HousekeepingJob;
import com.rentavan.jira.emh.service.scheduler.jobs.ProfileChangeAuditingJob;
import com.rentavan.jira.emh.service.scheduler.jobs.TransportSendJob;
import com.rentavan.jira.emh.ui.JiraStaticAccessor;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditConfigEntity;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JEMHPluginJobRunnerImpl implements JEMHPluginJobRunner {
    private final static Logger LOG = Logger
	    .getLogger(JEMHPluginJobRunnerImpl.class);

    private final IJEMHActiveObjectService fAo;
    private IJEMHAuditTrailManager fAuditTrailManager;
    private List<IJEMHTransportProvider> fTransportProviders;
    private JEMHModuleFactory fModuleFactory;
    private JEMHDataService fJemhDataService;
    private ProfileService fProfileService;
    private ProfileAuditingService fProfileAuditingService;
    private JiraStaticAccessor fJiraStaticAccessor;
    private PluginLicenseManager fPluginLicenseManager;
    private final JiraDataAccessor fJiraDataAccessor;
    private IJEMHVelocityManager fVelocityManager;
    private IJEMHAdviceManager fAdviceManager;
    private IJEMHCacheManager fCacheManager;

    @Autowired
    public JEMHPluginJobRunnerImpl(final IJEMHActiveObjectService ao,
	    final IJEMHAuditTrailManager atm,
	    final JEMHDataService dataService,
	    @ComponentImport final PluginAccessor pa,
	    final ProfileService profileService,
	    final ProfileAuditingService profileAuditingService,
	    final JiraStaticAccessor jiraStaticAccessor,
	    @ComponentImport final PluginLicenseManager pluginLicenseManager,
	    final JiraDataAccessor jiraDataAccessor,
	    final IJEMHVelocityManager velocityManager,
	    final IJEMHAdviceManager adviceManager,
	    final IJEMHCacheManager cacheManager) {
	fAo = ao;
	fAuditTrailManager = atm;
	fJemhDataService = dataService;
	// Built once here; it supplies the transport providers on every send run.
	fModuleFactory = new JEMHModuleFactory(pa);
	fProfileService = profileService;
	fProfileAuditingService = profileAuditingService;
	fJiraStaticAccessor = jiraStaticAccessor;
	fPluginLicenseManager = pluginLicenseManager;
	fJiraDataAccessor = jiraDataAccessor;
	fVelocityManager = velocityManager;
	fAdviceManager = adviceManager;
	fCacheManager = cacheManager;
    }

    @Override
    public JobRunnerResponse runJob(final JobRunnerRequest request) {
	final String jobKey = request.getJobId().toString();
	// Resolved outside the try, so a malformed key or an unknown type name propagates as an
	// exception instead of becoming a failed response.
	final JEMHJobType jobType = getJobType(jobKey);

	try {
	    if (jobType == JEMHJobType.PurgeAuditHistory) {
		runHousekeepingNow(request);
	    } else if (jobType == JEMHJobType.TransportSend) {
		// With nothing queued, the send is skipped and the run is still reported as success.
		if (fAo.getAllQueuedTransportNotificationItems().length > 0) {
		    runTransportSend(request);
		}
	    } else if (jobType == JEMHJobType.ProfileChangeAuditing) {
		runProfileChangeAuditingJob();
	    } else {
		LOG.error("Unknown job type: " + jobType.name());
		return JobRunnerResponse.failed("Unknown jobtype: "
			+ jobType.name());
	    }

	} catch (Exception e) {
	    // Any exception from a job becomes a failed response carrying it, so the scheduler records
	    // the failure.
	    LOG.error("Unhandled exception during Job: " + jobType.name(), e);
	    return JobRunnerResponse.failed(e);
	}
	return JobRunnerResponse.success();
    }

    private void runProfileChangeAuditingJob() {
	// A new job object is built from the injected services on each run.
	ProfileChangeAuditingJob auditingJob = new ProfileChangeAuditingJob(
		fProfileAuditingService, fProfileService, fAo,
		fJiraStaticAccessor, fPluginLicenseManager, fModuleFactory,
		fJiraDataAccessor, fJemhDataService, fVelocityManager,
		fAdviceManager);
	auditingJob.run();
    }

    private JEMHJobType getJobType(String jobKey) {
	if (!jobKey.startsWith(JEMHPluginJobLauncher.JEMH_JOB_KEY_PREFIX)) {
	    throw new IllegalStateException(
		    "Unexpected job prefix, expected: ["
			    + JEMHPluginJobLauncher.JEMH_JOB_KEY_PREFIX + "] got: " + jobKey);
	}

	// Takes everything after the first colon, which is the last character of the prefix.
	// "com.rentavan.jira.jemh-ui:TransportSend" yields "TransportSend", which valueOf maps to the
	// enum or rejects with IllegalArgumentException.
	final String jobTypeName = jobKey.substring(
		jobKey.indexOf(':') + 1, jobKey.length());
	return JEMHJobType.valueOf(jobTypeName);
    }

    private String runHousekeepingNow(final JobRunnerRequest jobInfo)
	    throws Exception {
	// initialise the purge status
	JEMHAuditConfigEntity auditConfig = fAo.getAuditConfigEntity();
	// The status is set to STARTING, the previous purge exception is cleared, and both are saved
	// before the purge begins, so the stored status reflects this run from its start.
	auditConfig.setPurgeStatus(PurgeStatus.PURGE_STATUS.STARTING.name());
	auditConfig.setLastPurgeException(null);
	fAo.saveAuditConfigEntity(auditConfig);

	// run the purge job
	final HousekeepingJob phj = new HousekeepingJob(fAo, fAuditTrailManager,
		fJemhDataService, fCacheManager);
	phj.run();

	return "PurgeAuditHistory job complete";
    }

    private String runTransportSend(final JobRunnerRequest jobInfo) {
	// Providers are fetched fresh on every run and replace the field's previous list.
	fTransportProviders = fModuleFactory.getTransportProviders();
	final TransportSendJob phj = new TransportSendJob(fAo,
		fTransportProviders);
	phj.run();

	return "TransportSend job complete, sent:" + phj.getItemsSent();
    }
}
