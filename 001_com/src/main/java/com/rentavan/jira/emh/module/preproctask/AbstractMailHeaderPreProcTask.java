/*
 * Base class for mail header pre-processing tasks. `init` keeps the inbound report so subclasses
 * can reach it through `getReport`, which means overriding `init` must call `super.init`. Most
 * interface methods get fixed defaults here: false, null or no-op. Outcome and outcome reason are
 * plain fields set by subclasses and read back by the caller. Helpers split raw mail text at the
 * first blank line into its header and content parts.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.ao.IJEMHFPAuditEventEntiyDef;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.extension.preproctask.EmailHeaderUtil;
import com.rentavan.jira.emh.api.extension.preproctask.IJEMHMailHeaderPreProcTask;
import com.rentavan.jira.emh.api.extension.preproctask.PreProcTaskFailureException;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;
import com.rentavan.jira.emh.module.AbstractBundledProvider;
import com.rentavan.jira.emh.module.InternalModuleMarker;

import java.util.List;
import java.util.Set;

public abstract class AbstractMailHeaderPreProcTask extends AbstractBundledProvider implements IJEMHMailHeaderPreProcTask, InternalModuleMarker {
	private IJEMHInboundReport fReport;
	
	/**
	 * Null until a subclass calls `setOutcome`, so `getOutcome` returns null for tasks that never
	 * set one.
	 */
	private IJEMHFPAuditEventEntiyDef.ProcessingOutcome fOutcome = null;
	private String fOutcomeReason = null;
	
	public AbstractMailHeaderPreProcTask() {
	}
	
	@Override
	public void init(IJEMHRuntimeConfig configuration, IJEMHInboundReport inboundReport, List<ConfigField> fields) throws InitFailureException {
		fReport = inboundReport;
	}
	
	public IJEMHInboundReport getReport() {
		return fReport;
	}
	
	/**
	 * Sorts the given Collection of ConfigFields by their weight
	 * as reported by the attached ConfigAttributes
	 * @param toSort the fields to sort in place
	 */
	protected void sortConfigFields(List<ConfigField> toSort) {
		// Sorts ascending by weight. A field without attributes counts as weight -1 and so sorts
		// first. For example, weights 40, none and 10 sort to none, 10, 40.
		toSort.sort((o1, o2) -> {
			if (o1 == null && o2 == null)
				return 0;
			if (o1 == null || o2 == null)
				return -1;
			int w1 = (o1.getAttributes() != null) ? o1.getAttributes().getWeight() : -1;
			int w2 = (o2.getAttributes() != null) ? o2.getAttributes().getWeight() : -1;
			return Integer.compare(w1, w2);
		});
	}
	
	/**
	 * @return false, scripts do not have self test functionality.
	 */
	@Override
	public boolean isScriptSelfTest() {
		return false;
	}
	
	public boolean runSelfTest(List<ConfigField> updatedConfig) {
		return false;
	}
	
	@Override /* No need to implement */
	public boolean isProcessedMultipleHeaders() {
		return false;
	}
	
	@Override /* No need to implement */
	public boolean isFilterPostProccessedMail() {
		return false;
	}
	
	@Override /* No need to implement */
	public boolean filterPostProcessedMail(EmailHeaderUtil headerUtil, String body) {
		return false;
	}
	
	public String getStatus() {
		return "OK";
	}
	
	public boolean isUsable() {
		return true;
	}
	
	/**
	 * No need to implement
	 */
	@Override
	public Set<String> getHeadersHandled() {
		// A null return means this task declares no handled headers. Subclasses that rewrite
		// headers override this to name them.
		return null;
	}
	
	/**
	 * No need to implement
	 */
	@Override
	public void filterHeaders(List<PreProcHeaderBean> headerBeans, byte[] inboundMailBytes, int profileId) {
	}
	
	/**
	 * No need to implement
	 */
	@Override
	public String filterHeader(String header, String value, IJEMHRuntimeConfig configuration, List<ConfigField> taskConfig) throws PreProcTaskFailureException {
		// Returns null, not the incoming value, unless a subclass overrides it.
		return null;
	}
	
	/**
	 * Returns the text before the first blank line, preferring a CRLF blank line whenever one
	 * exists anywhere over an LF one. For example, "A: 1\r\n\r\nbody" gives "A: 1". Returns null
	 * when there is no blank line.
	 */
	protected String getHeaderBlock(String inboundBody) {
		String ret = null;
		int doubleRN = inboundBody.indexOf("\r\n\r\n");
		int doubleN = inboundBody.indexOf("\n\n");
		if (doubleRN != -1) {
			ret = inboundBody.substring(0, doubleRN);
		} else if (doubleN != -1) {
			ret = inboundBody.substring(0, doubleN);
		}
		return ret;
	}
	
	/**
	 * Uses the same separator rule as `getHeaderBlock`, but keeps the text from the separator on,
	 * separator included. "A: 1\r\n\r\nbody" gives "\r\n\r\nbody". Returns null when there is no
	 * blank line.
	 */
	protected String getContentBlock(String inboundBody) {
		String ret = null;
		int doubleRN = inboundBody.indexOf("\r\n\r\n");
		int doubleN = inboundBody.indexOf("\n\n");
		if (doubleRN != -1) {
			ret = inboundBody.substring(doubleRN);
		} else if (doubleN != -1) {
			ret = inboundBody.substring(doubleN);
		}
		return ret;
	}

	@Override
	public IJEMHFPAuditEventEntiyDef.ProcessingOutcome getOutcome() {
		return fOutcome;
	}

	@Override
	public String getOutcomeReason() {
		return fOutcomeReason;
	}
	
	public void setOutcome(IJEMHFPAuditEventEntiyDef.ProcessingOutcome outcome) {
		fOutcome = outcome;
	}
	
	public void setOutcomeReason(String reason) {
		fOutcomeReason = reason;
	}
}
