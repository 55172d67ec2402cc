/*
 * Posts a JSON message to one Slack incoming-webhook URL with Apache HttpClient. Both public send
 * methods first ask the outbound allowlist whether the webhook URI may be contacted. If it may
 * not, they only write a debug log and return, without sending or throwing. sendTestMessage wraps
 * plain text as a JSON object with a text key, while sendMessage posts the item's content
 * unchanged, so that content must already be the JSON body. Both end in send(String), which picks
 * a proxy route from JVM system properties and turns any status of 300 or above into a
 * SlackException.
 */
package com.midalor.jemh.transport.slack;

import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.rentavan.jira.emh.api.extension.transport.ITransportNotificationItem;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Class for sending message to slack.
 */
public class SlackNotifier
{

    private static final Logger LOG = Logger.getLogger(SlackNotifier.class);
    
    private static final String HTTPS_PROXY_HOST_KEY = "https.proxyHost";
    private static final String HTTPS_PROXY_HOST_PORT = "https.proxyPort";
    
    /**
     * Read once when the class loads, so proxy properties set later in the JVM are not seen here.
     */
    private static final String gProxyHost = System.getProperty(HTTPS_PROXY_HOST_KEY);
    private static final String gProxyPort = System.getProperty(HTTPS_PROXY_HOST_PORT);
    
    private final String fWebhook;
    private OutboundWhitelist fOutboundWhitelist;
    
    public SlackNotifier(String webhook, OutboundWhitelist outboundWhitelist_)
    {
        fWebhook = webhook;
        fOutboundWhitelist = outboundWhitelist_;
    }
        
    public void sendTestMessage(String msg) throws IOException, SlackException {
        if(fOutboundWhitelist.isAllowed(URI.create(fWebhook))) {
            // For msg "hello" this builds the body {"text":"hello"}.
            Map<String,Object> jsonMap = new HashMap<String,Object>();
            jsonMap.put("text", msg);
            JSONObject jsonObject = new JSONObject(jsonMap);
            send(jsonObject.toString());
        } else {
            String exmsg = "The URI for host [" + URI.create(fWebhook).getHost() + "] is not Allowed (Jira > Security > Allowlist";
            LOG.debug(exmsg);

        }
    }

    /**
     * Send a notification item to Slack.
     * @param item
     */
    public void sendMessage(ITransportNotificationItem item) throws IOException, SlackException
    {
        if(fOutboundWhitelist.isAllowed(URI.create(fWebhook))) {
            send(item);
        } else {
            String msg = "The URI for host [" + URI.create(fWebhook).getHost() + "] is not Allowed (Jira > Security > Allowlist";
            LOG.debug(msg);

        }
    }
    
    private void send(ITransportNotificationItem message) throws IOException, SlackException
    {
        send(message.getContent());
    }
    
    private void send(String message) throws IOException, SlackException
    {
        // Route through the HTTPS proxy from the system properties when set
        DefaultProxyRoutePlanner routePlanner = null;

        if (gProxyHost != null && gProxyPort != null){
        	// The port string is parsed to an int here, so "8080" gives port 8080; the connection
        	// to the proxy itself uses the plain http scheme.
        	HttpHost proxy = new HttpHost(gProxyHost, Integer.valueOf(gProxyPort), "http");
        	routePlanner = new DefaultProxyRoutePlanner(proxy);
        }
 
        // A new client is built and closed for every message, so no connection state carries over
        // between sends.
        try (CloseableHttpClient client = gProxyHost == null ? HttpClients.createDefault() : HttpClients.custom().setRoutePlanner(routePlanner).build())
        {
            HttpPost httpPost = new HttpPost(fWebhook);
            // Sets the Content-Type to application/json and sends the string as it is.
            StringEntity ent = new StringEntity(message, ContentType.APPLICATION_JSON);
            httpPost.setEntity(ent);
            try
            (CloseableHttpResponse response = client.execute(httpPost)) {
                // Any status of 300 or above counts as a failure
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode >= 300)
                {
                    HttpEntity body = response.getEntity();
                    // When the response has a body, it is appended so that both the log and the
                    // exception carry Slack's reason after the status code.
                    String errorMsg = "Slack message failed to send with " + statusCode + " response" + (body != null ? ": " + EntityUtils.toString(body) : "");
                    LOG.error(errorMsg);
                    throw new SlackException(errorMsg);
                }
            }
            catch (Exception e) {
                // Every failure reaches this catch, including the SlackException thrown just
                // above, and is logged before being rethrown. Because e is effectively final,
                // Java's precise rethrow keeps the declared exceptions to IOException and
                // SlackException.
                String errorMsg = "Slack message failed to send, exception: " + e.getLocalizedMessage();
                LOG.error(errorMsg);
                throw e;
            }
        }
    }
}
