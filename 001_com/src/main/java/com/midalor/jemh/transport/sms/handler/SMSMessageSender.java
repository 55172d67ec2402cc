/*
 * Sends an SMS for a stored transport config. It looks the config up by id, logs the target URL
 * with its allowlist status, then branches on the provider name to build and issue that provider's
 * request. Values named as credentials are decrypted through getDecryptedCredential, and other
 * values are used as stored. Twilio and BulkSMS go through dedicated SMSClient calls that carry
 * credentials, while ViaNett, Nexmo and Clockwork each become one HTTP GET with the message in the
 * query string. The integration-test provider only logs, and a static counter shared by all
 * instances numbers ViaNett messages.
 */
package com.midalor.jemh.transport.sms.handler;

import com.atlassian.jira.util.json.JSONArray;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.security.JEMHEncryptionException;
import com.rentavan.jira.emh.service.security.SecurityUtils;
import com.midalor.jemh.ao.transport.SMSConfigEntity;
import com.midalor.jemh.ao.transport.SMSConfigValueEntity;
import com.midalor.jemh.transport.sms.ao.ISMSAo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SMSMessageSender {
    /**
     * Provider names are compared with case-sensitive equals, so a config whose provider is any
     * other string passes through send without sending anything.
     */
    private static final Logger LOG = Logger.getLogger(SMSMessageSender.class);

    private static final String TWILIO         = "Twilio";
    private static final String VIANETT        = "ViaNett";
    private static final String NEXMO          = "Nexmo";
    private static final String BULK_SMS       = "BulkSMS";
    private static final String CLOCKWORK      = "Clockwork";

    private static final String TWILIO_SMS_URL     = "https://api.twilio.com/2010-04-01/Accounts/0123456789abcdef/Messages.json";
    private static final String BULK_SMS_URL        = "https://api.bulksms.com/v1/messages";
    private static final String VIANETT_SMS_URL     = "https://smsc.vianett.no/V3/CPA/MT/MT.ashx";
    private static final String NEXMO_SMS_URL       = "https://rest.nexmo.com/sms/json";
    private static final String CLOCKWORK_SMS_URL   = "https://api.clockworksms.com/http/send.aspx";
    /**
     * The integration-test provider uses this URL only in the debug log, and it is never
     * redirected by serviceUrl or checked against the allowlist.
     */
    public static final String BUILD_INTEGRATION_URL = "https://build.vendor.example/dev/null";
    public static final String BUILD_INTEGRATION = "integration-test";

    private final ISMSAo fAo;
    private final OutboundWhitelist fAllowlistService;
    private final SecurityUtils fSecurityUtils;
    /**
     * Static, so ViaNett ids rise across every instance and thread until the JVM restarts.
     * incrementAndGet makes the first id sent 2, not 1.
     */
    private static final AtomicInteger fViaNettMsgId = new AtomicInteger(1);

    public SMSMessageSender(ISMSAo ao,
                            @ComponentImport OutboundWhitelist allowlistService,
                            JEMHDataService dataService) {
        super();
        this.fAo = ao;
        this.fAllowlistService = allowlistService;
        // Every credential this sender decrypts goes through this one SecurityUtils, built from
        // the data service.
        this.fSecurityUtils = new SecurityUtils(dataService);

    }

    /**
     * The provider's service URL: the system property "jemh.sms." + provider + ".url" where it is set
     * (as jemh.sms.Twilio.url, to point a run or a test at this machine), else the provider's own address.
     */
    private static String serviceUrl(String provider, String url) {
        return System.getProperty("jemh.sms." + provider + ".url", url);
    }

    /**
     * Looks up the config and logs it before sending. An unknown configId raises
     * TransportException whose text includes the message, so no provider is ever contacted.
     */
    public void send(int configId, String message) throws TransportException {
        SMSConfigEntity configEntity = fAo.getConfig(configId);
        if (configEntity != null) {
            String provider = configEntity.getProvider();
            debugOutput(message, configEntity, provider);
            handleByProvider(configEntity, message);
        } else {
            String msg = "SMS Transport config [" + configId + "] not found, cannot send msg: " + message;
            TransportException te = new TransportException(msg);
            throw te;
		}
	}

	/**
	 * Only logs, and no exception leaves this method. A failed allowlist check becomes "NOT
	 * Allowed" in the log rather than stopping the send, which handleByProvider and SMSClient
	 * handle separately.
	 */
	private void debugOutput(String message, SMSConfigEntity configEntity, String provider) {
		boolean isWhitelisted = false;
		String url = "";
		if (provider.equals(TWILIO)){
			url = serviceUrl(TWILIO, TWILIO_SMS_URL);
		}
		else if (provider.equals(BULK_SMS)){
			url = serviceUrl(BULK_SMS, BULK_SMS_URL);
		}
		else if (provider.equals(VIANETT)){
			url = serviceUrl(VIANETT, VIANETT_SMS_URL);
		}
		else if (provider.equals(NEXMO)){
			url = serviceUrl(NEXMO, NEXMO_SMS_URL);
		}
		else if (provider.equals(CLOCKWORK)){
			url = serviceUrl(CLOCKWORK, CLOCKWORK_SMS_URL);
		}
		// The integration-test branch sets its fixed URL after the provider chain, so it never
		// goes through serviceUrl.
		if (provider.equals(BUILD_INTEGRATION)){
			url = BUILD_INTEGRATION_URL;
		}
		// For a provider that matched none of the branches above, url is still "", and that empty
		// value is what gets checked and logged.
		if (!provider.equals(BUILD_INTEGRATION)){
			try {
				SMSClient.assertWhitelistedUrl(url, fAllowlistService);
				isWhitelisted = true;
			} catch (TransportException e) {
				// isWhitelisted remains false;
			} catch (URISyntaxException e){
				LOG.error("URI not valid: " + url, e);
			}
		}
		LOG.debug("SMS [provider=" + provider + ", configId=" + configEntity.getID() + ", url='" + url + "' is "
				  + (isWhitelisted ? "Allowed" : "NOT Allowed") + "]" + "\n--\n"
                  + "MSG: " + message + "\n--");
	}
	
	/**
	 * Scans the config values once per provider. If a key appears twice, the later value wins
	 * because each match overwrites the variable.
	 */
	private void handleByProvider(SMSConfigEntity configEntity, String message) throws TransportException {
		SMSConfigValueEntity[] configValueEntity = configEntity.getValues();
		String provider = configEntity.getProvider();
		if (provider.equals(TWILIO)){
			String accountsid = null;
			String authToken = null;
			String from = null;
			String to = null;
			for (SMSConfigValueEntity confValue : configValueEntity) {
				if (confValue.getKey().equals("authToken")) {
					authToken = getDecryptedCredential(confValue.getValue());
				} else if (confValue.getKey().equals("accountsid")) {
					accountsid = getDecryptedCredential(confValue.getValue());
				} else if (confValue.getKey().equals("from")) {
					from = confValue.getValue();
				} else if (confValue.getKey().equals("to")) {
					to = confValue.getValue();
				}
			}
			// These checks run after the scan. A credential that fails to decrypt comes back as ""
			// rather than null, so it passes this check.
			if ((accountsid == null) || (authToken == null)) {
				throw new TransportException("'accountsid' and 'authToken' are required for basic auth delivery");
			}
                        if (to == null) {
                                throw new TransportException("'to' phone number (eg +4411111111,+4422222222) not defined");
                        }
			if (message == null) {
				throw new TransportException("'message' is not defined");
			}
			// The Twilio URL carries the account SID in its Accounts path. The replace only works
			// if the URL, including one overridden by system property, still contains the literal
			// segment "0123456789abcdef".
			String urlWithSid = serviceUrl(TWILIO, TWILIO_SMS_URL).replace("0123456789abcdef", accountsid);
			try {
				// The allowlist is checked before anything is sent. A TransportException from
				// either call is logged and rethrown unchanged.
				SMSClient.assertWhitelistedUrl(urlWithSid, fAllowlistService);
				SMSClient.toTwilio(fAllowlistService, urlWithSid, accountsid, authToken, from, to, message);
			} catch (TransportException e) {
				LOG.error(e.getMessage());
				throw e;
			} catch (URISyntaxException e){
				String msg = "Twillio Service URL was not valid.  Check accountSid is hex [0-9a-f]+ " + accountsid;
				LOG.error(msg, e);
				throw new TransportException(msg, e);
			}
		} else if (provider.equals(VIANETT)){
			// Unlike password, username, tel, pricegroup and campaignid start as "". A config
			// missing them still sends an empty parameter, while a missing password leaves the
			// &password parameter out entirely.
			String username = "";
			String password = null;
			String tel = "";
			String pricegroup = "";
			String campaignid = "";
			String url = "";

			for (SMSConfigValueEntity confValue : configValueEntity) {
				if (confValue.getKey().equals("username")) {
					username = getDecryptedCredential(confValue.getValue());
				} else if (confValue.getKey().equals("password")) {
					password = getDecryptedCredential(confValue.getValue());
				} else if (confValue.getKey().equals("tel")) {
					tel = confValue.getValue();
				} else if (confValue.getKey().equals("pricegroup")) {
					pricegroup = confValue.getValue();
				} else if (confValue.getKey().equals("campaignid")) {
					campaignid = confValue.getValue();
				}
            }
            // The id is taken before the URL is built, so an id is used up even if encoding fails.
            int msgid = fViaNettMsgId.incrementAndGet();
			try {
				// All values are URL-encoded before they go into the query.
				// Tel gets an encoded '+' prefix, so "4411111111" is sent as "&tel=%2B4411111111".
				url = serviceUrl(VIANETT, VIANETT_SMS_URL) + "?username=" + URLEncoder.encode(username, "UTF-8") +
                     ((password != null) ? "&password=" + URLEncoder.encode(password, "UTF-8") : "") + "&msgid=" + msgid + "&tel=%2B" + URLEncoder.encode(tel, "UTF-8") +
                     "&msg=" + URLEncoder.encode(message, "UTF-8") + "&pricegroup=" + URLEncoder.encode(pricegroup, "UTF-8") +
                     "&campaignid=" + URLEncoder.encode(campaignid, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				LOG.error("UnsupportedEncodingException during send: " + e1.getLocalizedMessage(), e1);
			}
			// If encoding threw, url is still "" here and is passed on as is.
			SMSClient.toSimpleHttpGet(fAllowlistService, url);
		} else if (provider.equals(NEXMO)){
			String api_key = "";
			String api_secret = "";
			String from = "";
			String to = "";
			String url = "";

			for (SMSConfigValueEntity confValue : configValueEntity) {
				if (confValue.getKey().equals("api_key")) {
					api_key = getDecryptedCredential(confValue.getValue());
				} else if (confValue.getKey().equals("api_secret")) {
					api_secret = getDecryptedCredential(confValue.getValue());
				} else if (confValue.getKey().equals("from")) {
					from = confValue.getValue();
				} else if (confValue.getKey().equals("to")) {
					to = confValue.getValue();
				}
			}
			// The key, secret, numbers and message are all URL-encoded for the query string.
			try {
				// Each parameter is always present. A key that is missing from the config is sent
				// with an empty value.
				url = serviceUrl(NEXMO, NEXMO_SMS_URL) + "?api_key=" + URLEncoder.encode(api_key, "UTF-8") + "&api_secret=" + URLEncoder.encode(api_secret, "UTF-8") +
                      "&from=" + URLEncoder.encode(from, "UTF-8") + "&to=" + URLEncoder.encode(to, "UTF-8") +
                      "&text=" + URLEncoder.encode(message, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				LOG.error("UnsupportedEncodingException during send: " + e1.getLocalizedMessage(), e1);
			}
			SMSClient.toSimpleHttpGet(fAllowlistService, url);
		} else if (provider.equals(BULK_SMS)){
			// The body and encoding go in first. "to" and "from" are added while the values are
			// scanned, so the payload is complete only after the loop.
			JSONObject jsonPayload = new JSONObject();
                        try {
				jsonPayload.put("body", message);
				jsonPayload.put("encoding", "UNICODE");

                                // the comma-separated 'to' config value is sent as a JSON array of numbers
                                String tokenId      = null;
                                String tokenSecret  = null;
				JSONArray to       = null;
                                String from         = "";
                                for (SMSConfigValueEntity confValue : configValueEntity) {
					String configKey = confValue.getKey();
					if (configKey.equals("tokenId")){
						tokenId = getDecryptedCredential(confValue.getValue());
					} else if (configKey.equals("tokenSecret")){
						tokenSecret = getDecryptedCredential(confValue.getValue());
					} else if (configKey.equals("to")) {
                                                String csvVal = confValue.getValue();
                                                // A null or blank "to" leaves the array null, which
                                                // triggers the required-number error below. For
                                                // example, "+4411111111, +4422222222" becomes
                                                // ["+4411111111","+4422222222"] after each part is
                                                // trimmed.
                                                if (csvVal != null && csvVal.trim().length() > 0) {
                                                        String[] arr = csvVal.split(",");
							to = new JSONArray();
                                                        for (int i = 0; i < arr.length; i++){
								to.put(arr[i].trim());
                                                        }
                                                        jsonPayload.put("to",to);
                                                }
					} else if (configKey.equals("from")) {
						from = confValue.getValue();
                                                // A "from" key with a null value is left out of the
                                                // payload rather than being put as null.
                                                if (from != null) {
                                                        jsonPayload.put("from", from);
                                                }
                                        }
                                }
                                // The indented text is used only for the debug log. The JSONObject
                                // itself is what is sent.
                                String payload = jsonPayload.toString(4);
                                LOG.debug("BulkSMS Payload: \n" + payload);
                                // Validation runs after the payload is logged, so an incomplete
                                // config still appears in the debug log before the
                                // TransportException.
                                if ((tokenId == null) || (tokenSecret == null)) {
                                        throw new TransportException("'tokenId' and 'tokenSecret' are required for basic auth BulkSMS delivery");
                                }
                                if (to == null) {
					throw new TransportException("'to' phone number (eg +4411111111,+4422222222) is required for BulkSMS delivery");
                                }
                                if (message == null) {
                                        throw new TransportException("'message' is required for BulkSMS delivery");
                                }
                                SMSClient.toBulkSMS(fAllowlistService, serviceUrl(BULK_SMS, BULK_SMS_URL), tokenId, tokenSecret, jsonPayload);
                        } catch (JSONException e) {
                                LOG.error("JSON error", e);
                        }
                } else	if (provider.equals(CLOCKWORK)){
			String key = "";
			String to = "";
			String url = "";

			for (SMSConfigValueEntity confValue : configValueEntity) {
				if (confValue.getKey().equals("key")) {
					key = getDecryptedCredential(confValue.getValue());
				} else if (confValue.getKey().equals("to")) {
					to = confValue.getValue();
				}
			}
			try {
				// As with the other GET providers, all values are URL-encoded.
				url = serviceUrl(CLOCKWORK, CLOCKWORK_SMS_URL) +"?key=" + URLEncoder.encode(key, "UTF-8") +"&to="+URLEncoder.encode(to, "UTF-8")+"&content="+  URLEncoder.encode(message, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				LOG.error("UnsupportedEncodingException during send: " + e1.getLocalizedMessage(), e1);
			}
			SMSClient.toSimpleHttpGet(fAllowlistService, url);
		} else if (provider.equals(BUILD_INTEGRATION)){
			// The integration-test provider makes no network call at all, so tests can use send
			// without reaching a real provider or the allowlist.
			LOG.debug("Dummy SMS: message= " + message);
		}
	}

	/**
	 * Returns the decrypted text, or "" when decryption throws an IOException or
	 * JEMHEncryptionException. The failure is logged and never thrown, so callers cannot tell a
	 * failed decrypt from an empty stored value.
	 */
	private String getDecryptedCredential(String credential) {
		String decryptedVal = "";
		try {
			decryptedVal = fSecurityUtils.decryptString(credential);
		} catch (IOException ioe) {
			String msg = "Failed to decrypt Transport Config value due to IOException. A likely cause is that that user credentials failed to be decrypted due to a lack of, or outdated Encryption SLT. Please review permissions on the JAVA_HOME/data/jemh directory. See: "
					+ ioe.getLocalizedMessage();
			LOG.error(msg, ioe);
		} catch (JEMHEncryptionException jee) {
			String msg = "Failed to decrypt Transport Config value due to Encryption Exception. See: "
					+ jee.getLocalizedMessage();
			LOG.error(msg, jee);
		}
		// Empty by default, so each caller gets a non-null string.
		return decryptedVal;
	}

}
