package com.midalor.jemh.transport.sms.handler;

import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.rentavan.jira.emh.api.extension.transport.TransportException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Sends the HTTP requests of the SMS providers. Every request goes only to a URL that the Jira outbound allowlist
 * allows; any answer other than 2xx fails the send.
 */
public class SMSClient {
	private static final Logger LOG = Logger.getLogger(SMSClient.class);

	private SMSClient() {
	}

	/**
	 * @throws TransportException
	 *             when the allowlist does not allow the URL
	 * @throws URISyntaxException
	 *             when the URL is not a valid URI
	 */
	public static void assertWhitelistedUrl(String url, OutboundWhitelist allowlist) throws TransportException, URISyntaxException {
		URI uri = new URI(url);
		if (!allowlist.isAllowed(uri)) {
			throw new TransportException("The URI for host [" + uri.getHost() + "] is not Allowed (Jira > Security > Allowlist): " + url);
		}
	}

	/**
	 * Posts the message to Twilio once for each number of the comma separated 'to', with basic auth of the account
	 * sid and auth token.
	 */
	public static void toTwilio(OutboundWhitelist allowlist, String url, String accountSid, String authToken, String from, String to, String message)
			throws TransportException {
		assertAllowed(url, allowlist);
		for (String number : to.split(",")) {
			if (number.trim().isEmpty()) {
				continue;
			}
			List<NameValuePair> form = new ArrayList<>();
			form.add(new BasicNameValuePair("To", number.trim()));
			if (from != null) {
				form.add(new BasicNameValuePair("From", from));
			}
			form.add(new BasicNameValuePair("Body", message));
			HttpPost post = new HttpPost(url);
			post.setHeader(HttpHeaders.AUTHORIZATION, basicAuth(accountSid, authToken));
			post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
			execute(post);
		}
	}

	/**
	 * Sends a GET to the URL, which carries all the parameters of the message.
	 */
	public static void toSimpleHttpGet(OutboundWhitelist allowlist, String url) throws TransportException {
		assertAllowed(url, allowlist);
		execute(new HttpGet(url));
	}

	/**
	 * Posts the JSON payload to BulkSMS with basic auth of the token id and secret.
	 */
	public static void toBulkSMS(OutboundWhitelist allowlist, String url, String tokenId, String tokenSecret, JSONObject payload)
			throws TransportException {
		assertAllowed(url, allowlist);
		HttpPost post = new HttpPost(url);
		post.setHeader(HttpHeaders.AUTHORIZATION, basicAuth(tokenId, tokenSecret));
		post.setEntity(new StringEntity(payload.toString(), ContentType.APPLICATION_JSON));
		execute(post);
	}

	private static void assertAllowed(String url, OutboundWhitelist allowlist) throws TransportException {
		try {
			assertWhitelistedUrl(url, allowlist);
		} catch (URISyntaxException e) {
			throw new TransportException("SMS service URL is not valid: " + e.getLocalizedMessage(), e);
		}
	}

	private static String basicAuth(String user, String password) {
		return "Basic " + Base64.encodeBase64String((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	private static void execute(HttpUriRequest request) throws TransportException {
		try (CloseableHttpClient client = HttpClients.createSystem();
				CloseableHttpResponse response = client.execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			String body = entity != null ? EntityUtils.toString(entity, StandardCharsets.UTF_8) : "";
			if (status < 200 || status >= 300) {
				throw new TransportException("SMS send to [" + request.getURI().getHost() + "] failed with " + status + " response: " + body);
			}
			LOG.debug("SMS sent to [" + request.getURI().getHost() + "], response " + status + ": " + body);
		} catch (IOException e) {
			throw new TransportException("SMS send to [" + request.getURI().getHost() + "] failed: " + e.getLocalizedMessage(), e);
		}
	}
}
