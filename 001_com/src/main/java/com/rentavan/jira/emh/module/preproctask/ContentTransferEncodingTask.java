/*
 * Rewrites or removes chosen Content-Transfer-Encoding values in inbound mail, driven by one
 * comma-separated config field of From=To entries. `init` enables the task only when that field
 * exists and differs from the placeholder default. The `fProcess` flag then gates both
 * `filterHeader`, which edits a single header value, and `filterPostProcessedMail`, which edits
 * the whole raw mail text. Only entries containing '=' act: "X=Y" maps X to Y, and "X=" removes X.
 * An entry without '=', such as "UTF-8", is ignored.
 */
package com.rentavan.jira.emh.module.preproctask;

import com.rentavan.jira.emh.api.IJEMHInboundReport;
import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.config.ConfigField;
import com.rentavan.jira.emh.api.extension.InitFailureException;
import com.rentavan.jira.emh.api.extension.preproctask.EmailHeaderUtil;
import com.rentavan.jira.emh.api.preproc.PreProcHeaderBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ContentTransferEncodingTask extends AbstractMailHeaderPreProcTask {
	private static final Logger LOG = Logger.getLogger(ContentTransferEncodingTask.class);
	
	/*
	 * For simplicity, this task only has one config key
	 * (BrokenEncoding=CorrectedEncoding) or (BrokenEncoding) 
	 */
	private static enum CONFIG_KEYS {
		/**
		 * `getDefaultConfig` names its single field after this constant.
		 */
		ContentTransferEncoding
	};
	
	/**
	 * Doubles as the marker of an unconfigured task: `init` compares the stored value to this
	 * exact text.
	 */
	private static final String DEFAULT_VALUE = "CSV value, eg: BrokenEncoding=CorrectEncoding,";
	
	private ConfigField fConfigField = null;
	/**
	 * Set in `init` to the same report object the base class keeps.
	 */
	private IJEMHInboundReport fReport;
	/**
	 * Stays false unless `init` found a real config. While false, both filter methods return their
	 * input unchanged.
	 */
	private boolean fProcess = false;
	
	public ContentTransferEncodingTask() {
	}
	
	@Override
	public void init(IJEMHRuntimeConfig configuration, IJEMHInboundReport inboundReport, List<ConfigField> taskConfig) throws InitFailureException {
		super.init(configuration, inboundReport, taskConfig);
		
		if (taskConfig != null && taskConfig.isEmpty() == false) {
			// Only the first field is read. Any further fields are ignored.
			fConfigField = taskConfig.get(0);
		}
		
		fReport = inboundReport;
		
		if (fConfigField == null) {
			LOG.debug("No config defined (required)");
			
		} else if (fConfigField.getValue().equals(DEFAULT_VALUE)) {
			LOG.debug("filter has not been setup yet, ignoring");
			fReport.addMessage("Pre-Processing Tasks", 
					"[" + getName() + 
					"] has been enabled but has no useful config, it should be configured or removed");
		} else {
			fProcess = true;
		}
	}
	
	@Override
	public Set<String> getHeadersHandled() {
		Set<String> handled = new HashSet<>();
		handled.add("Content-Transfer-Encoding");
		return handled;
	}
	
	@Override
	public void filterHeaders(List<PreProcHeaderBean> headerBeans, byte[] mailContent, int profileId) {
		// Nothing here, see filterHeader below for note
	}
	
	@Override
	public boolean isFilterPostProccessedMail() {
		return fProcess;
	}
	
	@Override
	public boolean filterPostProcessedMail(EmailHeaderUtil headerUtil, String body) {
		boolean changed = false;
		
		/* config fields may not have values */
		if (fConfigField == null || fProcess == false) {
			return changed;
		}
		
		String replaced = body;
		
		String map = fConfigField.getValue();
		String[] values = map.split(",");
		// Entries are applied in config order.
		for (int i = 0; i < values.length; i++) {
			if (values[i].indexOf('=') != -1) {
				// `split` drops trailing empty strings, so "UTF-8=" yields one element and takes
				// the removal branch.
				String[] keyVal = values[i].split("=");
				String mapFrom = keyVal[0].trim();
				// The match is exact and case-sensitive, with a single space after the colon, and
				// must sit between CRLFs.
				String s = "Content-Transfer-Encoding: " + mapFrom;
				if (keyVal.length >= 2) {
					String mapTo = keyVal[1].trim();
					// String.replace keeps the encoding name literal. The whole CRLF-bounded line
					// is rewritten with the replacement: "\r\nContent-Transfer-Encoding: UTF-8\r\n"
					// becomes "\r\nContent-Transfer-Encoding: 8bit\r\n".
					replaced = replaced.replace("\r\n" + s + "\r\n", "\r\nContent-Transfer-Encoding: " + mapTo + "\r\n");
					s = "Matched incoming value ["+mapFrom+"], converted to: [" + mapTo +"]";
					fReport.addMessage("Pre-Processing Tasks", 
							"[" + getName() + 
							"] " + s);
					
					LOG.debug(s);
					
					changed = true;
					// The first mapping entry ends the loop whether or not the body held that
					// line, so later entries are skipped. Removal entries before it have already
					// run.
					break;
				} else {
					String msg = "Removing: " + s;
					LOG.debug(msg);
					// `Pattern.quote` keeps the encoding name literal. The matched line collapses
					// to one CRLF, so "\r\nContent-Transfer-Encoding: UTF-8\r\n" becomes "\r\n".
					replaced = replaced.replaceAll("\r\n" + Pattern.quote(s) + "\r\n", "\r\n");
					
					fReport.addMessage("Pre-Processing Tasks", 
							"[" + getName() + 
							"] " + msg);
					
					// Set for any removal entry, even one that matched nothing, so the body is
					// then written back unchanged.
					changed = true;
				}
			}
		}
		
		if (changed) {
			headerUtil.setUpdatedBody(replaced);
		}
		
		return changed;
	}
	
	/**
	 * Note: This implementation does not directly filter the set of headers in the header block,
	 * instead, it modifies the headerValue passed to this method, and will filter the content before it is parsed
	 */
	@Override
	public String filterHeader(String header, String incomingValue, IJEMHRuntimeConfig configuration, List<ConfigField> taskConfig) {
		String ret = incomingValue;
		
		/* config fields may not have values */
		if (fConfigField == null || fProcess == false) {
			return ret;
		}
		
		if (header.equalsIgnoreCase("Content-Transfer-Encoding") && incomingValue != null) {
			String map = fConfigField.getValue();
			String[] values = map.split(",");
			for (int i = 0; i < values.length; i++) {
				if (values[i].indexOf('=') != -1) {
					String[] keyVal = values[i].split("=");
					String mapFrom = keyVal[0].trim();
					// Unlike the body rewrite, the match here ignores case and may sit anywhere
					// inside the value.
					String s = mapFrom.toLowerCase();
					int charsetIdx = incomingValue.toLowerCase().indexOf(s);
					if (charsetIdx != -1) {
						if (keyVal.length >= 2) {
							String mapTo = keyVal[1].trim();
							// Replaces the text as it appears in the incoming value, then trims.
							// For example, " UTF-8 " with entry "utf-8=8bit" finds index 1,
							// replaces "UTF-8" and returns "8bit".
							ret = incomingValue.replace(incomingValue.subSequence(charsetIdx, charsetIdx + s.length()), mapTo).trim();
							LOG.debug("Matched incoming value ["+incomingValue+"], converted to: [" + ret +"]");
							// The first mapping hit ends the search. Removal hits do not, so
							// several removals can apply to one value.
							break;
						} else {
							ret = ret.replace(incomingValue.subSequence(charsetIdx, charsetIdx + s.length()), "");
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	@Override
	public List<ConfigField> getDefaultConfig() {
		List<ConfigField> config = new ArrayList<>();
		ConfigField mimeTypeMap = new ConfigField(CONFIG_KEYS.ContentTransferEncoding.name(), DEFAULT_VALUE, 
				"Replacement encoding can be defined (CorrectEncoding), if not supplied, the encoding (BrokenEncoding) will be removed entirely", 
				null, null);
		// Weight 40 places this field among others when `sortConfigFields` orders them.
		mimeTypeMap.getAttributes().setFieldType(ConfigField.FieldType.text);
		mimeTypeMap.getAttributes().setWeight(40);
		config.add(mimeTypeMap);
		return config;
	}
	
	@Override
	public List<ConfigField> getDefaultConfig(int profileID) {
		// The per-profile variant supplies no defaults.
		return null;
	}
	
	@Override
	public String getKey() {
		return "jemh-mh-content-transfer-encoding-type";
	}
	
	@Override
	public String getName() {
		return "Invalid Content Transfer Encoding remover";
	}
	
	public String getDescription() {
		return "Allows illegal/redundant content-encoding (eg UTF-8) to be removed";
	}
	
	public String getWiki() {
		return "https://wiki.example/pages/How+To+Use+Pre-Processing+Tasks#Invalid-Content-Transfer-Encoding-Remover";
	}
}
