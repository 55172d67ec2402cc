package com.rentavan.jira.emh.module.fieldproc;

import com.rentavan.jira.emh.api.IJEMHRuntimeConfig;
import com.rentavan.jira.emh.api.extension.fieldproc.FieldProcessorException;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor;
import com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessorContext;
import com.rentavan.jira.emh.engine.FromAddressExtractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Message;
import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Example processor that returns fixed field values, but only for messages from the one sender
 * address it checks.
 */
public class TestProvider implements IJEMHFieldProcessor {

	private static final Logger LOG = Logger.getLogger(TestProvider.class);
	
	private Map<String, Object> fFieldMap = new HashMap<String, Object>();
	private Message fMessage;
	private IJEMHRuntimeConfig fConfig;
	private IJEMHFieldProcessorContext fContext;

	/**
	 * We will only trigger this handler to own messages
	 * if they came from an address jemhtestfp@localhost.localdomain
	 */
	@Override
	public boolean isHandlerOwnsMessage() {
		
		// The From address is read in the configured parse order. A MessagingException is logged,
		// and the message is then treated as not owned.
		boolean owns = false;
		String senderAddress;
		try {
			senderAddress = FromAddressExtractor.getFromAddress(fMessage, fConfig.getFromAddressParseOrder()).getAddress();
			//change the line below to the from address you would like
			//to be considered "owned" when testing this plugin!
			owns = senderAddress.equals("jemhtestfp@localhost.localdomain");
		} catch (MessagingException e) {
			LOG.error("isHandlerOwnsMessage() failed:", e);
		}

		return owns; 
	}

	@Override
	public int getFieldCount() {
		// Counts the keys of the first map only. Calling getFieldMaps also fills fFieldMap as a
		// side effect.
		int size = 0;
		try {
			Collection<Map<String, Object>> maps = getFieldMaps();
			if (!maps.isEmpty()) {
				size = maps.iterator().next().keySet().size();
			}
		} catch (FieldProcessorException fpe) {
			LOG.error("getFieldCount() failed:", fpe);
		}
		return size;
	}

	@Override
	public Collection<Map<String, Object>> getFieldMaps() throws FieldProcessorException {
		// A message it does not own still gets a list holding one empty map, so getFieldCount
		// gives 0.
		if (isHandlerOwnsMessage()) {
			try {
				//just build up some fixed sample values
				fFieldMap.put("comment", "hello world from the Test Field Processor");
				fFieldMap.put("priority", "critical");
				fFieldMap.put("project", "project");
				fFieldMap.put("reporter", "admin");
				fFieldMap.put("issueType", "task");
				// If getSubject throws, the values already put stay in the map.
				fFieldMap.put("summary", fMessage.getSubject() != null ? fMessage.getSubject() : "Not provided :(");				
			} catch (MessagingException e) {
				LOG.error("getFieldMaps() failed:", e);
			}
		}
		Collection<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
		maps.add(fFieldMap);
		return maps;
	}

	@Override
	public String getKey() {
		return "example-fieldproc-test";
	}

	@Override
	public String getName() {
		return "Test JEMH Field Processor";
	}

	public String getDescription() {
		return "Test FieldProcessor that owns mails sent by jemhtestfp@localhost.localdomain";
	}
	
	@Override
	public void init(IJEMHFieldProcessorContext context) {
		// This must run before isHandlerOwnsMessage or getFieldMaps, because both read fMessage
		// and fConfig.
		fContext = context;
		fConfig = context.getConfig();
		fMessage = context.getMessage();
	}

	public String getVendor() {
		return "Mystery Vendor";
	}
	
	public String getVendorUrl() {
		return "http://wwww.vendor.com";
	}

	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor#getContext()
	 */
	@Override
	public IJEMHFieldProcessorContext getContext() {
		return fContext;
	}

	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor#isHandlerOptOutOfJEMHPostConfig()
	 */
	@Override
	public boolean isHandlerOptOutOfJEMHPostConfig() {
		//this provider is opting out of handling CFs and such
		//i.e. it is a very simpler example, but normally the default 
		//behavior is to allow JEMH to then attempt
		//to match email body patterns with CFs
		return true;
	}

	public void handleDelete() {
	}

	public void copyTo(int id) {
	}

	public String getStatus() {
		return "OK";
	}
	
	public boolean isUsable() {
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.rentavan.jira.emh.api.extension.fieldproc.IJEMHFieldProcessor#getExecutionLog()
	 */
	@Override
	public String getExecutionLog() {
		// No execution log is recorded.
		return null;
	}

}
