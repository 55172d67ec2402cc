/*
 * Runs the configured email pre-processing tasks against a stored audit copy of an inbound mail
 * and rewrites that copy when any task changes it. runTasks resolves the configured keys to
 * available task implementations, then parses the audit file into an EmailHeaderUtil that every
 * task edits in turn. Header tasks run first, in configured order, and stop at the first
 * non-success outcome. If none failed, body post-processing tasks then run on the same bytes. On
 * any change, the first unmodified copy is kept as an _orig file and the audit file is rewritten.
 * Failures are logged and added to the report instead of being thrown.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef.ProcessingOutcome;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.export.beans.PreProcTaskItemBean;
import com.rentavan.jira.emh.api.extension.preproctask.EmailHeaderUtil;
import com.rentavan.jira.emh.api.extension.preproctask.EmailHeaderUtil.HeaderData;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;
import com.rentavan.jira.emh.module.JEMHModuleFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class PreProcTaskRunner {

	private static final Logger LOG = Logger.getLogger(PreProcTaskRunner.class);


	/**
	 * Holds the first non-success outcome and its reason reported by a task during runTasks. Both
	 * are only written, never cleared, and are read back through the getters.
	 */
	private ProcessingOutcome fOutcome;
	private String fOutcomeReason;

	public boolean runTasks(IJEMHRuntimeConfig config, File auditFile, IJEMHInboundReport report) {
		boolean wasUpdated = false;


		final List<PreProcTaskItemBean> preProcTaskKeys = config.getPreProcTasks();

		final Map<String, IJEMHMailHeaderPreProcTask> keyToTaskMap = collectPreProcTasks(preProcTaskKeys);
		// Stops before any file work when no tasks are configured, when the audit file is missing
		// or zero bytes long, or when none of the configured keys matched an installed task.
		if (isReturnEarly(auditFile, report, preProcTaskKeys, keyToTaskMap)) return false;

		EmailHeaderUtil emu = null;

		LOG.info(keyToTaskMap.size() + " out of "+preProcTaskKeys.size()+" Email Pre-Processing Tasks found.");

		// The saved unmodified copy sits next to the audit file, e.g. /data/mail42.txt gives
		// /data/mail42_orig.txt. String.replace changes every ".txt" in the absolute path, not
		// just the suffix.
		final Path originalFilePath = Paths.get(auditFile.getAbsolutePath().replace(".txt", "_orig.txt"));
		// Prefers the _orig copy when it exists and is readable, so a repeated run starts from the
		// unmodified mail rather than from output of an earlier run.
		final File activeFile = buildAuditFile(auditFile, originalFilePath, report);


		if (activeFile != null) {
			// The whole message is held in emu, and all later edits and the final write work on
			// those in-memory bytes. The input stream is closed when this block ends.
			try (final InputStream fis = new FileInputStream(activeFile);) {
				emu = new EmailHeaderUtil(fis);

				// Iterates the configured list rather than the map so tasks run in configured
				// order. A key can appear in the config but not in the map when no installed task
				// has that key.
				for (final PreProcTaskItemBean preProcTaskKey : preProcTaskKeys) {
					final IJEMHMailHeaderPreProcTask aPreProcTask = keyToTaskMap.get(preProcTaskKey.getKey());
					if (aPreProcTask == null) {
						LOG.warn("Required PreProcTask [" + preProcTaskKey + "] cannot be found skipping.");
						continue;
					}


					// The OR keeps the flag true once any task has changed a header, even if later
					// tasks change nothing.
					wasUpdated |= runPreProcTask(config, report, emu, aPreProcTask);

					final ProcessingOutcome procOutcome = aPreProcTask.getOutcome();
					// A null outcome counts as success. A failing outcome stops the remaining
					// header tasks and also skips the body phase below.
					if (procOutcome != null && procOutcome != ProcessingOutcome.SUCCESS) {
						fOutcome = aPreProcTask.getOutcome();
						fOutcomeReason = aPreProcTask.getOutcomeReason();
						break;
					}
				}

				if (fOutcome == null || fOutcome == ProcessingOutcome.SUCCESS) {
					LOG.info("applying post-process body replacement");
					wasUpdated |= applyPostProcessBodyReplacement(emu, report, preProcTaskKeys, keyToTaskMap);
				}
			} catch (final FileNotFoundException fnfe) {
				final String msg = "Unable to run pre-processing task, the audit file ("+activeFile.getAbsolutePath()+") is missing: "+fnfe.getLocalizedMessage();
				LOG.error(msg);
				report.addMessage("Pre-Processing Tasks", msg, fnfe);
			} catch (final IOException ioe) {
				final String msg = "Unable to run pre-processing task, an IO problem occured with the audit file ("+activeFile.getAbsolutePath()+"): "+ioe.getLocalizedMessage();
				LOG.error(msg);
				report.addMessage("Pre-Processing Tasks", msg, ioe);
			}

			// With no change the audit file is left untouched, and so is any existing _orig file.
			if (wasUpdated) {
				final String activeFileName = activeFile.getName();
				final String originalFileName = originalFilePath.toFile().getName();

				final Path sourcePath = auditFile.toPath();

				LOG.info("Email content changes detected, updating stored Audit Email: "+sourcePath);

				// The move happens only when the audit file itself was the source and no _orig
				// copy exists yet. This keeps the first unmodified copy even across repeated runs.
				if (!activeFileName.equals(originalFileName) && !originalFilePath.toFile().exists()) {

					LOG.info("Moving orig mail content ["+activeFileName+"] to _orig file ["+originalFileName+"]");
					try {
						Files.move(
								sourcePath,
								originalFilePath);
					} catch (final FileAlreadyExistsException fae) {
						// Not expected, the _orig file was checked to not exist before the move.
						final String msg = "Exception during copy of unmodified mail to _orig using nio.File.move(), using fallback method";
						LOG.error(msg, fae);
						report.addMessage("Pre-Processing Tasks", msg, fae);

						// If nio.Files doesn't work, try File.renameTo instead
						if (!activeFile.renameTo(originalFilePath.toFile())) {
							final String msg2 = "Unable to use fallback method of renaming file :"+activeFile.getAbsolutePath()+" to "+originalFilePath.toFile().getAbsolutePath() +". Please report to support@mail-support.example, indicating what file system is in use for JIRA_HOME/data";
							LOG.error(msg2);
							report.addMessage("Pre-Processing Tasks", msg2, fae);
						}
					} catch (final Exception e) {
						final String msg = "Unhandled Exception during copy of original email file";
						LOG.error(msg, e);
						report.addMessage("Pre-Processing Tasks", msg, e);
					}
				}

				// When an existing audit file cannot be deleted, nothing is written and the
				// modified content is not stored. When the move above succeeded, the file no
				// longer exists and is simply recreated.
				if (auditFile.exists() && !auditFile.delete()) {
					final String msg = "Unable to delete pre-existing auditFile: "+auditFile.getAbsolutePath();
					LOG.error(msg);
					report.addMessage("Pre-Processing Tasks", msg);
				} else {
					try {
						if (!auditFile.createNewFile()) {
							final String msg = "Unable to create new file : "+auditFile.getAbsolutePath();
							LOG.error(msg);
							report.addMessage("Pre-Processing Tasks", msg);
						} else {
							if (emu != null) {
								LOG.info("Writing modified mail content to: "+auditFile.getAbsolutePath());
								try (final FileOutputStream fos = new FileOutputStream(auditFile)) {
									// Writes the bytes as they stand after every header and body
									// change, replacing the audit file content in full.
									IOUtils.write(emu.getBytes(), fos);
								}
							}
						}

					} catch (final IOException e) {
						final String msg = "Failed to rename/overwrite updated file: " + auditFile.getAbsolutePath();
						LOG.error(msg);
						report.addMessage("Pre-Processing Tasks", msg, e);
					}
				}
			} else {
				LOG.info("No Email content changes detected, doing nothing.");
			}
		} else {
			LOG.error("Cannot run PreProcTasks, unable to resolve activeFile, was null, for originalFilePath: "+originalFilePath);
		}

		return wasUpdated;
	}

	/**
	 * Applies one task to the parsed mail and returns true if any header was changed, added or
	 * removed. Exceptions are caught and reported. Changes already applied to emu before the
	 * exception stay in place, though the returned flag is then false.
	 */
	private boolean runPreProcTask(final IJEMHRuntimeConfig config, final IJEMHInboundReport report, final EmailHeaderUtil emu, final IJEMHMailHeaderPreProcTask aPreProcTask) {

		boolean wasUpdated = false;

		try {
			final List<ConfigField> taskConfig = config.getPreProcTaskConfig(aPreProcTask);
			// init must come before getHeadersHandled and the filter calls, because the task's
			// settings come from the per-task config passed here.
			aPreProcTask.init(config, report, taskConfig); // Setup the config for the filter.

			LOG.info("Running PreProc Task: ["+aPreProcTask.getKey()+"] "+aPreProcTask.getName());

			final Set<String> headersHandled = aPreProcTask.getHeadersHandled();
			if (headersHandled != null) {

				// In multi-header mode the task sees all of its headers plus the raw mail bytes at
				// once. In single-header mode it is called once per header with just that header's
				// trimmed value.
				if (aPreProcTask.isProcessedMultipleHeaders()) {
					LOG.debug("Multiple header processing");
					final List <PreProcHeaderBean> headerBeans = new ArrayList<>();

					for (final String header : headersHandled) {
						final PreProcHeaderBean headerBean = new PreProcHeaderBean();
						// The name is taken from the mail when the header exists, otherwise from
						// the task's list. originalVal stays null for headers that are absent.
						final HeaderData beforeHeader = emu.getHeader(header);
						if (beforeHeader != null) {
							headerBean.setHeaderName(beforeHeader.getHeaderName());
							headerBean.setOriginalVal(beforeHeader.getHeaderValue());
						} else {
							headerBean.setHeaderName(header);
						}

						headerBeans.add(headerBean);
					}

					LOG.debug("Retrieving updated header Values");
					// The task reports its result by setting updatedVal on these same bean
					// objects. Nothing is returned.
					aPreProcTask.filterHeaders(headerBeans, emu.getBytes(), config.getProfileId());

					for (final PreProcHeaderBean headerBean : headerBeans) {

						// Looked up again after filtering. It is null when the header is not in
						// the mail, which the add branch further down handles.
						HeaderData headerData = emu.getHeader(headerBean.getHeaderName());

						// For both values, null and the literal text "null" (after trimming) both
						// mean absent. Both absent means no change. Both present means update.
						// Only the original present means delete. Only the new value present means
						// add.
						if (headerBean.getOriginalVal() == null && headerBean.getUpdatedVal() == null) {
							LOG.debug("No header data to change, not altering header");
						} else if(headerBean.getOriginalVal() != null && !headerBean.getOriginalVal().trim().equals("null") && headerBean.getUpdatedVal() != null && !headerBean.getUpdatedVal().trim().equals("null")){
							if (!headerBean.getOriginalVal().trim().equalsIgnoreCase(headerBean.getUpdatedVal().trim())) {
								headerData.setHeaderValue(headerBean.getUpdatedVal());
								emu.updateHeader(headerData);

								wasUpdated = true;

								LOG.debug("Header: "+headerBean.getHeaderName()+" changed old value: "+headerBean.getOriginalVal()+" to new value: "+headerBean.getUpdatedVal());
								report.addMessage("Pre-Processing Tasks", aPreProcTask.getName()+" changed the header ["+headerBean.getHeaderName()+"] from ["+(headerBean.getOriginalVal() != null ? headerBean.getOriginalVal():"No Value")+"] to ["+ (headerBean.getUpdatedVal() != null ? headerBean.getUpdatedVal():"No Value")+"]");
							} else {
								LOG.debug("No header data to change (old and new values the same), not altering header: "+headerBean.getHeaderName());
							}
						} else if (headerBean.getOriginalVal() != null && (headerBean.getUpdatedVal() == null || headerBean.getUpdatedVal().trim().equals("null"))) {
							// Deleting the header
							headerData.setHeaderValue(null);
							emu.updateHeader(headerData);

							wasUpdated = true;

							LOG.debug("Header: "+headerBean.getHeaderName()+" removed old value: "+headerBean.getOriginalVal()+" as new provided value was null");
							report.addMessage("Pre-Processing Tasks", aPreProcTask.getName()+" removed the header ["+headerBean.getHeaderName()+"]");
						} else if((headerBean.getOriginalVal() == null || headerBean.getOriginalVal().trim().equals("null")) && (headerBean.getUpdatedVal() != null && !headerBean.getUpdatedVal().trim().equals("null"))) {

							// The header was found in the mail but its original value counted as
							// absent, for example the literal "null", so the existing entry is
							// overwritten rather than duplicated.
							if (headerData != null) { //Update header with new value that didn't exist before.
								headerData.setHeaderValue(headerBean.getUpdatedVal());
								emu.updateHeader(headerData);

								wasUpdated = true;

								LOG.debug("Header: "+headerBean.getHeaderName()+" has been added to mail, with value: "+headerBean.getUpdatedVal());
								report.addMessage("Pre-Processing Tasks", aPreProcTask.getName()+" added the header ["+headerBean.getHeaderName()+"] with the value ["+headerBean.getUpdatedVal()+"]");
							} else {//Add a header that is not present in the mail
								final HeaderData newHeaderData = new HeaderData();
								newHeaderData.setHeaderName(headerBean.getHeaderName());
								newHeaderData.setHeaderValue(headerBean.getUpdatedVal());

								// The new header's position is chosen by emu relative to the set
								// of headers this task handles.
								emu.addHeaderBefore(newHeaderData, headersHandled);
								report.addMessage("Pre-Processing Tasks", aPreProcTask.getName()+" added the header ["+headerBean.getHeaderName()+"] with the value ["+headerBean.getUpdatedVal()+"]");

								wasUpdated = true;
							}
						}
					}
				} else {
					LOG.debug("Single header processing");
					for (final String aHeader : headersHandled) {

						// An absent header is represented by a fresh HeaderData with no value.
						// beforeHeaderExists then decides whether to update or insert.
						HeaderData beforeHeader = emu.getHeader(aHeader);

						final boolean beforeHeaderExists = (beforeHeader != null);
						if (beforeHeader == null) {
							beforeHeader = new HeaderData();
							beforeHeader.setHeaderName(aHeader);
						}

						// Load the before value
						final String beforeHeaderValue = (beforeHeader.getHeaderValue() != null ? beforeHeader.getHeaderValue().trim() : null);

						// Get the after value
						final String afterHeaderValue = aPreProcTask.filterHeader(aHeader, beforeHeaderValue, config, taskConfig);

						// Let's get some states of the before and after to allow us to check for changes
						final boolean isAfterHeaderEmpty = (afterHeaderValue == null || afterHeaderValue.trim().length() == 0);
						// A blank or whitespace-only value counts as empty. For example, a before
						// value of null and an after value of "x" makes wasEmptyButNowSet true.
						final boolean isBeforeHeaderEmpty = (beforeHeaderValue == null || beforeHeaderValue.trim().length() == 0);

						LOG.debug("Header["+aHeader+"] isBeforeHeaderEmpty["+isBeforeHeaderEmpty+"] isAfterHeaderEmpty["+isAfterHeaderEmpty+"]");


						// Was it empty but is now filled
						final boolean wasEmptyButNowSet = (!isAfterHeaderEmpty && isBeforeHeaderEmpty);
						// Was it filled but is now empty
						final boolean wasSetButNowEmpty = (isAfterHeaderEmpty && !isBeforeHeaderEmpty);
						// If it wasn't empty, lets check if it was changed
						final boolean hasChanged = (beforeHeaderValue != null && afterHeaderValue != null && !beforeHeaderValue.equals(afterHeaderValue.trim()));

						// Has any form of change happened?  (null before value means perhaps it wasn't present? then use isEmpty and hasChanged)
						if (wasEmptyButNowSet || wasSetButNowEmpty || hasChanged) {
							// The after value is stored untrimmed. A change from "a" to "" clears
							// the value of an existing header instead of deleting it.
							beforeHeader.setHeaderValue(afterHeaderValue);

							if (beforeHeaderExists) {
								emu.updateHeader(beforeHeader);
							} else {
								emu.addHeaderBefore(beforeHeader, headersHandled);
							}

							wasUpdated = true;

							report.addMessage("Pre-Processing Tasks", aPreProcTask.getName()+" changed the header ["+aHeader+"] from ["+(beforeHeaderValue != null ? beforeHeaderValue:"No Value")+"] to ["+ (afterHeaderValue != null ? afterHeaderValue:"No Value") +"]");
						}
					}
				}
			}
		} catch (final Exception e) {
			// Any task exception is reported here so one faulty task does not stop the run.
			// runTasks then still checks this task's outcome.
			final String msg = "The PreProc Task ["+aPreProcTask.getKey()+"] threw an unhandled exception :"+e.getLocalizedMessage();
			LOG.error(msg);
			report.addMessage("Pre-Processing Tasks", msg, e);
		}
		return wasUpdated;

	}

	/**
	 * Runs tasks that opt in, in configured order. Each task sees the current bytes decoded as
	 * ISO-8859-1, as the util holds them, including changes from earlier tasks. A task that throws
	 * is reported and does not stop the later ones.
	 */
	private boolean applyPostProcessBodyReplacement(final EmailHeaderUtil emu, final IJEMHInboundReport report, final List<PreProcTaskItemBean> preProcTaskKeys, final Map<String, IJEMHMailHeaderPreProcTask> keyToTaskMap) {

		boolean wasUpdated = false;
		for (final PreProcTaskItemBean preProcTaskKey : preProcTaskKeys) {
			final IJEMHMailHeaderPreProcTask aPreProcTask = keyToTaskMap.get(preProcTaskKey.getKey());
			if (aPreProcTask != null && aPreProcTask.isFilterPostProccessedMail()) {
				LOG.info("Running Body PostProcessing PreProc Task: ["+aPreProcTask.getKey()+"] "+aPreProcTask.getName());
				try {
					// ISO-8859-1 maps each byte to exactly one char, so the string covers every
					// byte of the mail whatever its real encoding.
					final String payload = new String(emu.getBytes(), StandardCharsets.ISO_8859_1);
					wasUpdated |= aPreProcTask.filterPostProcessedMail(emu, payload);
				} catch (final Exception e) {
					final String msg = "The Body PostProcessing PreProc Task ["+aPreProcTask.getKey()+"] threw an unhandled exception";
					LOG.error(msg, e);
					report.addMessage("Pre-Processing Tasks", msg, e);
				}
			}
		}

		return wasUpdated;

	}

	/**
	 * Picks which file to parse. The readable _orig copy wins, otherwise the audit file is used,
	 * and an unreadable _orig is also reported.
	 */
	private File buildAuditFile(final File auditFile, final Path originalFilePath, final IJEMHInboundReport report) {
		File activeFile = null;

		if (originalFilePath.toFile().exists()) {
			if (originalFilePath.toFile().canRead()) {
				activeFile = originalFilePath.toFile();
			} else {
				// The original file exists but we don't
				// have rights to read it.  This shouldn't
				// be the case normally, but there could
				// be file system ACL issues.
				// Fall back to the audit file copy.
				final String msg = "Missing read permissions on original email. Using copy which may differ from original.  Please validate user running Jira Instance has read permissions on ["+originalFilePath+"]";
				LOG.error(msg);
				report.addMessage("Pre-Processing Tasks", msg);

				activeFile = auditFile;

			}
		} else {
			activeFile = auditFile;
		}

		return activeFile;
	}

	/**
	 * Scans every installed task against every configured key and keeps only the tasks whose key
	 * is configured. Configured keys with no installed task have no entry, and a key listed twice
	 * still yields one entry. A null list gives an empty map.
	 */
	private Map<String, IJEMHMailHeaderPreProcTask> collectPreProcTasks(final List<PreProcTaskItemBean> preProcTaskKeys) {
		// Map each configured task key to its available task implementation, once per key.
		final Map<String,IJEMHMailHeaderPreProcTask> keyToTaskMap = new HashMap<>();

		if (preProcTaskKeys != null) {

			final JEMHModuleFactory mf = new JEMHModuleFactory(ComponentAccessor.getPluginAccessor());

			final List<IJEMHMailHeaderPreProcTask> allTasks = mf.getMailHeaderPreProcTasks();

			for (final IJEMHMailHeaderPreProcTask aMailHeaderPreProcTask : allTasks) {

				final String taskKey = aMailHeaderPreProcTask.getKey();

				for (final PreProcTaskItemBean preProcTaskKey : preProcTaskKeys) {
					final String entityKey = preProcTaskKey.getKey();

					if (entityKey.equals(taskKey)) {
						keyToTaskMap.put(aMailHeaderPreProcTask.getKey(), aMailHeaderPreProcTask);
						break;
					}
				}
			}
		} else {
			LOG.error("preproctask keys were null");
		}

		return keyToTaskMap;
	}

	/**
	 * Returns true when runTasks should stop at once. A null or empty key list returns true
	 * without adding anything to the report. The other stop reasons are also added to the report.
	 */
	private boolean isReturnEarly(final File auditFile, final IJEMHInboundReport report, final List<PreProcTaskItemBean> preProcTaskKeys, final Map<String, IJEMHMailHeaderPreProcTask> keyToTaskMap) {
		boolean ret = false;
		if (preProcTaskKeys != null && !preProcTaskKeys.isEmpty()){

			if (auditFile == null || !auditFile.exists()) {
				final String msg = "Audit file not found -- perhaps auditing is not enabled, required for pre-proc-tasks!";
				LOG.info(msg);
				report.addMessage("Pre-Processing Tasks", msg);
				ret = true;
			} else if (auditFile.exists() && auditFile.length() == 0) {
				final String msg = "Audit file exists but is empty (0 byte length)";
				LOG.info(msg);
				report.addMessage("Pre-Processing Tasks", msg);
				ret = true;
			} else if (keyToTaskMap.size() == 0) {
				final String msg = "Found keyToTaskMap was a zero count";
				LOG.info(msg);
				report.addMessage("Pre-Processing Tasks", msg);
				ret = true;
			}

		} else {
			LOG.info("No pre-proc tasks configured");
			ret = true;
		}
		return ret;
	}

	/**
	 * @return the outcome
	 */
	public ProcessingOutcome getOutcome() {
		// Stays null unless a task returned a non-success outcome, and callers should treat null
		// as success.
		return fOutcome;
	}

	/**
	 * @return the outcomeReason
	 */
	public String getOutcomeReason() {
		return fOutcomeReason;
	}

}
