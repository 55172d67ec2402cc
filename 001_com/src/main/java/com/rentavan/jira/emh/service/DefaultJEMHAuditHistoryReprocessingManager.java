/*
 * Runs audit-history reprocessing on one background thread and reports its progress. The
 * reprocessing type named in the cached audit config selects one of two ReProcessorTasks built at
 * construction and keyed by enum name. getList, doCheck and run all look up the task this way.
 * doStart launches a thread that executes run(), which publishes each progress result into
 * fLastResult for getStatus and getLastRunResult to read. doStop and onStop signal the task to
 * stop, wait about ten seconds, then interrupt the thread. The two reanimate methods reprocess a
 * single audit event on the caller's thread.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.rentavan.jira.emh.api.IJEMHDataTypes.AuditReProcessingOption;
import com.rentavan.jira.emh.api.integration.beans.AuditEventBean;
import com.rentavan.jira.emh.engine.support.AuditingUtils;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.service.reprocessing.AuditHistoryNecromancer;
import com.rentavan.jira.emh.service.reprocessing.IReProcessorTask;
import com.rentavan.jira.emh.service.reprocessing.ReProcessingRunResult;
import com.rentavan.jira.emh.service.reprocessing.ReProcessorTask;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHAuditEventEntity;
import com.rentavan.jira.emh.ui.ao.JEMHProfileEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHAuditHistoryReprocessingManager implements IJEMHAuditReProcessingManager, LifecycleAware, Runnable {
	
	private static final Logger LOG = Logger.getLogger(DefaultJEMHAuditHistoryReprocessingManager.class);

	/**
	 * Static, so every instance in the class loader shares one reprocessing thread.
	 */
	private static Thread fReProcessingThread = null;

	private volatile PROCESSING_STATUS fStatus = PROCESSING_STATUS.notRunning;
	
	/**
	 * Volatile because the worker thread writes it while request threads read it.
	 */
	private volatile ReProcessingRunResult fLastResult;
	
	private IJEMHActiveObjectService fAos;
	
	private Map<String,IReProcessorTask> fOptions;
	
	private AuditHistoryNecromancer fNecromancer;
	
	private IJEMHCacheManager fCacheManager;
	
	@Autowired
	public DefaultJEMHAuditHistoryReprocessingManager (
	        IJEMHActiveObjectService activeObjectService,
	        AuditHistoryNecromancer necromancer,
	        IJEMHCacheManager cacheManager
	) {
		this.fAos = activeObjectService;
		this.fNecromancer = necromancer;
		// Must follow the fAos and fNecromancer assignments, because each task receives those
		// references when it is constructed.
		this.fOptions = this.buildOptions();
		this.fCacheManager = cacheManager;
	}
	
	/**
	 * Build up the options list
	 * initialise the options
	 */
	private Map<String,IReProcessorTask> buildOptions() {
		// Keys are enum constant names, matching the valueOf(...).name() lookups elsewhere.
		Map<String,IReProcessorTask> options = new HashMap<String,IReProcessorTask>();
		options.put(AuditReProcessingOption.withException.name(), new ReProcessorTask(fAos, fNecromancer, AuditReProcessingOption.withException));
		options.put(AuditReProcessingOption.withNoCreateOrComment.name(), new ReProcessorTask(fAos, fNecromancer, AuditReProcessingOption.withNoCreateOrComment));
		return options;
	}


	@Override
	public void getList(OutputStream os) throws IOException {
		// A null reprocessing type writes nothing. An unrecognised name makes valueOf throw, so
		// the "Unknown TaskName" branch covers only a known constant that has no task.
		IJEMHCachedAuditConfig auditConfig = fCacheManager.getCachedAuditConfig();
		String reprocType = auditConfig.getReprocType();
		if ( reprocType != null ) {
			AuditReProcessingOption reProcessingOption = AuditReProcessingOption.valueOf(reprocType);
			IReProcessorTask task = fOptions.get(reProcessingOption.name());
			if ( task != null ) {
				task.getList(auditConfig, os);
			} else {
				os.write(("Unknown TaskName: "+reprocType).getBytes());
			}
		}
	}


	/**
	 * Start Event processing in the background
	 */
	@Override
	synchronized public void doStart() {
		// Cleared first so getStatus reports notRunning until the worker publishes a result.
		fLastResult = null;
		// Starts a thread only if none exists yet, or the previous one is dead and marked
		// notRunning; otherwise the call does nothing.
		if ( fReProcessingThread == null || 
			( !fReProcessingThread.isAlive() && fStatus.equals(PROCESSING_STATUS.notRunning) )
			) {
			fAos.flushAll();
			try {
				fReProcessingThread = new Thread(this, "JEMH AuditHistory Re-Processing Thread");
				fReProcessingThread.start();
			} catch (Exception e) {
				LOG.error("Failed to start thread: "+e.getLocalizedMessage());
			}
		} 
	}


	@Override
	public ReProcessingRunResult doCheck() {
		// Returns null when no type is set or no task matches; both cases are only logged.
		ReProcessingRunResult ret = null;
		IJEMHCachedAuditConfig auditConfig = fCacheManager.getCachedAuditConfig();
		if ( auditConfig.getReprocType() != null ) {
			AuditReProcessingOption reProcessingOption = AuditReProcessingOption.valueOf(auditConfig.getReprocType());
			IReProcessorTask task = fOptions.get(reProcessingOption.name());
			if ( task != null ) {
				ret = task.checkMatches(auditConfig);
			} else {
				LOG.error("Unknown TaskName: "+auditConfig.getReprocType());
			}
		} else {
			LOG.error("No TaskName has been defined.");
		}
		return ret;
	}

	
	@Override
	public void run() {
		try {

			fAos.flushAll();
			IJEMHCachedAuditConfig auditConfig = fCacheManager.getCachedAuditConfig();
			// check we have something
			if ( (auditConfig.getReprocType() == null) || auditConfig.getReprocType().equals("debug")) {
				throw new IllegalStateException("AuditConfig doesnt have a Reproc Type set");
			}
			AuditReProcessingOption reProcessingOption = AuditReProcessingOption.valueOf(auditConfig.getReprocType());
			// A fresh result marked running is published before the task starts, so status reads
			// running at once.
			fLastResult = new ReProcessingRunResult();
			fLastResult.setProcessingStatus(PROCESSING_STATUS.running);
			fStatus = PROCESSING_STATUS.running;
			IReProcessorTask task = fOptions.get(reProcessingOption.name());
			if ( task != null ) {
				// Each progress result replaces fLastResult and is forced to running until the
				// finishing block below.
				task.execute(auditConfig, (result) -> {
					result.setProcessingStatus(PROCESSING_STATUS.running);
					fLastResult = result;
				} );
			} else {
				fStatus = PROCESSING_STATUS.notRunning;
				ReProcessingRunResult result = new ReProcessingRunResult();
				result.setProcessingStatus(PROCESSING_STATUS.notRunning);
				result.setException("The Re-Processing task ["+auditConfig.getReprocType()+"] could not be found");
				fLastResult = result;
			}
			
			// Same monitor as doStart, so a restart cannot interleave with marking the run
			// finished.
			synchronized (this) {
				if ( fLastResult != null ) {
					fStatus = PROCESSING_STATUS.notRunning;
					fLastResult.setProcessingStatus(PROCESSING_STATUS.notRunning);
					// A run that reported 0% stays at 0; any progress snaps to 100.
					if ( fLastResult.getPercent() > 0) fLastResult.setPercent(100);
					fLastResult.setStatus("Finished");
				}
			}
			return;
		} catch ( Exception e ) {
			ReProcessingRunResult result = new ReProcessingRunResult();
			fStatus = PROCESSING_STATUS.notRunning;
			result.setProcessingStatus(PROCESSING_STATUS.notRunning);
			result.setException(e.getLocalizedMessage());
			fLastResult = result;
		} finally {
			// Ensures fStatus is notRunning on every exit, including the normal return.
			fStatus = PROCESSING_STATUS.notRunning;
		}
		
	}
	
	
	@Override
	public void doStop() {
		shuttingDown();
	}


	/**
	 * Required by LifecycleAware; the thread starts only through doStart.
	 */
	public void onStart(){
		//This is just to satisfy atlassian plugin lifecyle - task is in doStart()
	}


	public void onStop() {
		shuttingDown();
	}

	@Override
	public ReProcessingRunResult getLastRunResult() {
		return fLastResult;
	}


	@Override
	public PROCESSING_STATUS getStatus() {
		// Status comes from the last published result, not from fStatus.
		if ( fLastResult == null) return PROCESSING_STATUS.notRunning;
		return fLastResult.getProcessingStatus();
	}


	public void shuttingDown() {
		if ( fReProcessingThread == null ) return;
		if ( fReProcessingThread.isAlive() ) {
			// Static call that signals the running task to stop; the wait loop below gives it time
			// to finish.
			ReProcessorTask.shutdownTask();
			// The loop waits up to a second per check. A thread still alive after ten checks is
			// interrupted.
			for(int i=0;i<10;i++) {
				LOG.info("AuditHistoryReProcessor - waiting for thread to complete "+i);
				if ( !fReProcessingThread.isAlive() ) break;	
				try {
					fReProcessingThread.join(1000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops waiting without interrupting the
					// worker.
					Thread.currentThread().interrupt();
					break;
				}
			}
			if ( fReProcessingThread.isAlive() ) {
				LOG.info("AuditHistoryReProcessor - interrupting executing thread");
				fReProcessingThread.interrupt();	
			}
		}	
	}


	@Override
	public void reanimate(int eventId) {
		
		// The event's profile id selects the profile entity the necromancer runs against.
		JEMHAuditEventEntity event = fAos.getAuditEventById(eventId);
		int profileId = event.getProfileId();
		JEMHProfileEntity profileEntity = fAos.getProfileById(profileId);
		fNecromancer.reanimate(event, profileEntity);
	}


	@Override
	public AuditEventBean reanimateReturnAuditEvent(int eventId) {
		AuditEventBean result = null;
		JEMHAuditEventEntity event = fAos.getAuditEventById(eventId);
		int profileId = event.getProfileId();
		JEMHProfileEntity profileEntity = fAos.getProfileById(profileId);
		JEMHAuditEventEntity auditEventEntity= fNecromancer.reanimate(event, profileEntity);
		// Null when the necromancer returns no entity.
		if ( auditEventEntity != null ) {
			result = AuditingUtils.getAuditEventAsBean(auditEventEntity);
		}
		return result;
	}

	
	
}
