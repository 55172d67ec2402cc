/*
 * Receives inbound mail processing webhooks as JSON, maps any payload longer than two characters
 * onto a bean with Jackson and keeps that bean in a static field exposed by the static getters. A
 * call to unexpectedResponse discards the stored bean and answers 403.
 */
package com.rentavan.jira.emh.rest.integration;

import com.atlassian.jira.util.json.JSONException;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rentavan.jira.emh.rest.ui.model.InboundMailProcessingWebhookBean;

import java.io.IOException;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
@Path("/integration/inboundwebhook")
public class EmailProcessingWebhookService{
	
	private static final Logger LOG = Logger.getLogger(EmailProcessingWebhookService.class);
	private static InboundMailProcessingWebhookBean gInboundMailProcessingWebhookBean;
	
	 @POST
	 @Consumes("application/json")
	 @AnonymousAllowed
	 @Path("/unexpectedResponse")
	 public Response unexpectedResponse(String jsonPayLoad) {
		 // After this, getInboundMailProcessingWebhookBean returns null whatever the payload was,
		 // until the next isprocessed call stores a new bean.
		 gInboundMailProcessingWebhookBean = null;
		 return Response.status(Status.FORBIDDEN).build();
	 }
	
	public static InboundMailProcessingWebhookBean getInboundMailProcessingWebhookBean(){
		return gInboundMailProcessingWebhookBean;
	}
	
	public static long getAuditEventId(){
		// Reads directly from the stored bean, so it depends on a preceding successful isprocessed
		// call with no unexpectedResponse call in between.
		return gInboundMailProcessingWebhookBean.getAuditEventId();
	}
	
    @POST
    @Consumes("application/json")
    @AnonymousAllowed
    @Path("/isprocessed")
    public Response consumeInboundProcessingWebhook(String jsonPayload) throws JSONException, IOException {
        LOG.debug("Received Webhook JSON Payload: [" + jsonPayload + "]");

        // Payloads of two characters or fewer, such as "{}" or "[]", are rejected by throwing
        // JSONException. Anything longer goes to Jackson, whose parse or mapping errors propagate
        // as IOException.
        if(jsonPayload.length() > 2){
        	 ObjectMapper om = new ObjectMapper();
        	 gInboundMailProcessingWebhookBean = om.readValue(jsonPayload, InboundMailProcessingWebhookBean.class);
        	 return Response.status(Status.OK).build();
        }
           
        throw new JSONException ("Its empty");
    }
}
