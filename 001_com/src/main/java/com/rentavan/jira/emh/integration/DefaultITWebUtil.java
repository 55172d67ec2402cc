/*
 * Fetches a URL with one HTTP GET and returns the body decoded as UTF-8, or null when the status
 * is not 200 or an I/O error occurs; both cases are logged. Each call builds and closes its own
 * client, so no connection state is kept between calls.
 */
package com.rentavan.jira.emh.integration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.rentavan.jira.emh.api.integration.ITWebUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class DefaultITWebUtil implements ITWebUtil {
	private static final Logger LOG = Logger.getLogger(DefaultITWebUtil.class);
	
    public String getUrl(String href) {
    	String responseBody = null;
    	// RequestConfig timeouts are in milliseconds, so 10000 gives ten seconds each for
    	// connecting, leasing a pooled connection and waiting on socket reads.
    	final int TEN_SECONDS = 10000;
    	RequestConfig.Builder requestBuilder = RequestConfig.custom()
        		.setConnectTimeout(TEN_SECONDS)
        		.setConnectionRequestTimeout(TEN_SECONDS)
        		.setSocketTimeout(TEN_SECONDS);
    	HttpClientBuilder builder = HttpClientBuilder.create();
    	builder.setDefaultRequestConfig(requestBuilder.build())
	    		.useSystemProperties();
        try (CloseableHttpClient client = builder.build()) {
    		HttpGet imageLoader = new HttpGet(href);
			try (CloseableHttpResponse response = client.execute(imageLoader)) {
				// Only exactly 200 yields a body; any other status, for example 404, is logged and
				// null is returned.
				if(response.getStatusLine().getStatusCode() == 200) {
					responseBody = IOUtils.toString(response.getEntity().getContent(), StandardCharsets.UTF_8);
				} else {
				    LOG.error("Got " + response.getStatusLine().getStatusCode() + " code for : " + href);
				}
			}
		} catch (IOException ioe) {
			LOG.error("Failed to get: " + href, ioe);
		}
        return responseBody;
    }
}
