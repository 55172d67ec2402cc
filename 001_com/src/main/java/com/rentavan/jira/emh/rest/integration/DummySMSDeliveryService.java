/*
 * Accepts JSON posted to the sms message path, parses it and keeps the last parsed object in a
 * static field, which getLastMessage reads and clearLastMessage resets. A body that fails to parse
 * yields HTTP 500 and leaves the previously stored object in place.
 */
package com.rentavan.jira.emh.rest.integration;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
@Path("/integration/sms")
public class DummySMSDeliveryService {
	
	private static final Logger LOG = Logger.getLogger(DummySMSDeliveryService.class);
	
	/**
	 * Static, so the stored message is shared by every instance and persists between requests
	 * until clearLastMessage sets it back to null.
	 */
	private static JSONObject fJsonObject;
	
	@POST
	@Consumes("application/json")
	@Path("/message")	
	/**
	 * This web resource can be used to receive messages
	 * 
	 */
	public Response deliverSMS(String jsonPayLoad){
		LOG.debug("Received Webhook JSON Payload: [" + jsonPayLoad + "]");
		
		Response response = null;
		
		try {
			JSONObject jsonObject = new JSONObject(jsonPayLoad);		
			fJsonObject = jsonObject;
			response = Response.status(Status.OK).build();

		} catch (JSONException jse) {
			LOG.error("Failed to get create JSONObject: " + jse.getLocalizedMessage(), jse);
			response = Response.serverError().build();
		} 
		
		return response;
	}


	public JSONObject getLastMessage() {
		return fJsonObject;
	}


	public void clearLastMessage() {
		fJsonObject = null;
	}	
}
