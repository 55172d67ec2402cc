package com.rentavan.jira.emh.rest.ui.auditing;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.whitelist.OutboundWhitelist;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.rentavan.jira.emh.engine.support.JiraDataAccessor;
import com.rentavan.jira.emh.rest.AbstractJEMHResource;
import com.rentavan.jira.emh.rest.ui.model.DailyUsageSummaryBean;
import com.rentavan.jira.emh.rest.ui.model.HourlyUsageSummaryBean;
import com.rentavan.jira.emh.rest.ui.model.IJEMHDailyUsageItem;
import com.rentavan.jira.emh.rest.ui.model.IJEMHHourlyUsageItem;
import com.rentavan.jira.emh.rest.ui.model.IJEMHMonthlyUsageItem;
import com.rentavan.jira.emh.rest.ui.model.MonthlyUsageSummaryBean;
import com.rentavan.jira.emh.service.IJEMHCacheManager;
import com.rentavan.jira.emh.service.IJEMHVelocityManager;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.service.cache.IJEMHCachedAuditConfig;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;

/**
 * REST resource class for usage history auditing
 */
@Path("/auditing/usage")
public class UsageHistoryResource extends AbstractJEMHResource {

	private static final Logger LOG = Logger.getLogger(UsageHistoryResource.class);
	private final IJEMHCacheManager fCacheManager;
	private final IJEMHActiveObjectService fAos;
	private final OutboundWhitelist fOutboundWhiteList;

	/**
	 * Constructor
	 * 
	 * @param aos The JEMH active object service
	 * @param data Service provider
	 * @param jda Data accessor
	 * @param authenticationContext authentication context
	 * @param globalPermissionManager The {@link GlobalPermissionManager} object
	 * @param issuePermissionManager The {@link PermissionManager} object
	 * @param plm Plugin license manager
	 * @param velocityManager The velocity template manager object
	 * @param cacheManager The JEMH cache manager
	 * @param outboundWhitelist The allowlist of allowed URLs
	 */
	public UsageHistoryResource(IJEMHActiveObjectService aos, JEMHDataService data, JiraDataAccessor jda, @ComponentImport JiraAuthenticationContext authenticationContext, 
			@ComponentImport GlobalPermissionManager globalPermissionManager, @ComponentImport PermissionManager issuePermissionManager, @ComponentImport PluginLicenseManager plm, 
			IJEMHVelocityManager velocityManager, IJEMHCacheManager cacheManager, @ComponentImport OutboundWhitelist outboundWhitelist) {
		
		super(aos, data, jda, authenticationContext, globalPermissionManager, issuePermissionManager, plm, velocityManager);
		fCacheManager = cacheManager;
		fAos = aos;
		// fAos holds the same service passed to the superclass, and the delete endpoints use it.
		fOutboundWhiteList = outboundWhitelist;
	}

	/**
	 * Type of data for readability in map
	 */
	private enum DataOrMessageType {
		/**
		 * The constant names are used as map keys and become the keys of the JSON returned to the
		 * graphs, so renaming a constant changes the response.
		 */
		DATA_TXD, DATA_RXD, MESSAGES_TXD, MESSAGES_RXD
	}

	/**
	 * Timeframe context for readability passed into collate function(s)
	 */
	private enum Timeframe {
		/**
		 * Selects which collate path and slot layout collateDataAndMessages uses.
		 */
		SIX_MONTHS, CURRENT_MONTH, HOURLY
	}

	/**
	 * Gets a boolean denoting if the usage history functionality is enabled
	 * @return A {@link Response} object - true if usage history is enabled, false otherwise
	 */
	@GET
	@Path("/isUsageEnabled")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresXsrfCheck
	public Response getIsUsageEnabled() {
		if (!this.isAuthorized()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}
		Response response = Response.ok(false).build();

		boolean usageEnabled = false;

		//Get configCache from cacheManager to determine if true
		IJEMHCachedAuditConfig auditConfig = fCacheManager.getCachedAuditConfig();
		// With no cached audit config the endpoint answers false.
		if (auditConfig != null) {
			usageEnabled = auditConfig.isUsageHistoryEnabled();
		}

		if(usageEnabled == true) {
			response = Response.ok(true).build();
		}

		return response;
	}

	/**
	 * Gets usage history in the past 6 months
	 * 
	 * @return a {@link Response} containing a data object mapping data and message volume transmitted/received for presented data
	 */
	@GET
	@Path("/sixmonths")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresXsrfCheck
	public Response getSixMonthsUsage(@QueryParam(value = "projects") String projects) {
		if (!this.isAuthorized()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}

		MonthlyUsageSummaryBean data = fCacheManager.getMonthlyUsageSummary();
		List<IJEMHMonthlyUsageItem> items = data.getMonthlyUsageBeans();
		// An empty cache returns a null body. A project filter that matches nothing still returns
		// six zero slots.
		if (items.isEmpty()) {
			return Response.ok(null).build();
		}

		// Loop through results and apply project filter if applicable
		List<IJEMHMonthlyUsageItem> filteredItems = new ArrayList<>();
		if (projects != null && !projects.isEmpty()) {
			List<String> projectKeyList = getProjectKeys(projects);

			for (IJEMHMonthlyUsageItem item : items) {
				if (projectKeyList.contains(item.getProjectKey())) {
					filteredItems.add(item);
				}
			}
		} else {
			// The cached list is passed on as is. The collate steps only read it, so nothing here
			// may modify it.
			filteredItems = items;
		}

		//Same logic used to collate data and message volume by day but swapped with months as sorting mechanism
		Map<Integer, Map<String, Long>> collatedFilteredItems = collateFilteredMonthlyItems(filteredItems);

		//Creates objects to be passed into view as maps object containing all data and message volume
		Map<String, Object[]> toReturn = collateDataAndMessages(collatedFilteredItems, Timeframe.SIX_MONTHS, 6);
		
		return Response.ok(toReturn).build();
	}

	/**
	 * Sums the four volumes per month value, so rows for several projects in the same month add
	 * up. A negative volume counts as 0. The per-slot maps are keyed by the enum names.
	 */
	private Map<Integer, Map<String, Long>> collateFilteredMonthlyItems(List<IJEMHMonthlyUsageItem> filteredItems) {
		Map<Integer, Map<String, Long>> allDataAndMessageVolume = new HashMap<>();
		for (IJEMHMonthlyUsageItem item : filteredItems) {
			if (allDataAndMessageVolume.containsKey(item.getMonthValue())) {
				Map<String, Long> map = allDataAndMessageVolume.get(item.getMonthValue());
				map.put(DataOrMessageType.DATA_RXD.name(), 
						map.get(DataOrMessageType.DATA_RXD.name()) + (item.getDataVolRxd() > 0 ? item.getDataVolRxd() : 0));
				map.put(DataOrMessageType.DATA_TXD.name(), 
						map.get(DataOrMessageType.DATA_TXD.name()) + (item.getDataVolTxd() > 0 ? item.getDataVolTxd() : 0));
				map.put(DataOrMessageType.MESSAGES_RXD.name(), 
						map.get(DataOrMessageType.MESSAGES_RXD.name()) + (item.getMessageVolRxd() > 0 ? item.getMessageVolRxd() : 0));
				map.put(DataOrMessageType.MESSAGES_TXD.name(), 
						map.get(DataOrMessageType.MESSAGES_TXD.name()) + (item.getMessageVolTxd() > 0 ? item.getMessageVolTxd() : 0));
				allDataAndMessageVolume.put(item.getMonthValue(), map);
			} else {
				Map<String, Long> map = new HashMap<>();
				map.put(DataOrMessageType.DATA_RXD.name(), item.getDataVolRxd() > 0 ? item.getDataVolRxd() : 0);
				map.put(DataOrMessageType.DATA_TXD.name(), item.getDataVolTxd() > 0 ? item.getDataVolTxd() : 0);
				map.put(DataOrMessageType.MESSAGES_RXD.name(), item.getMessageVolRxd() > 0 ? item.getMessageVolRxd() : 0);
				map.put(DataOrMessageType.MESSAGES_TXD.name(), item.getMessageVolTxd() > 0 ? item.getMessageVolTxd() : 0);
				allDataAndMessageVolume.put(item.getMonthValue(), map);
			}
		}
		return allDataAndMessageVolume;
	}

	/**
	 * Get data and message usage volume for current month and returns object mapping in response
	 * 
	 * @return a {@link Response} containing a data object mapping data and message volume transmitted/received for presented data
	 */
	@GET
	@Path("/currentmonth")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresXsrfCheck
	public Response getCurrentMonthsUsage(@QueryParam(value = "projects") String projects) {
		if (!this.isAuthorized()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}

		DailyUsageSummaryBean allData = fCacheManager.getDailyUsageSummary();
		
		List<IJEMHDailyUsageItem> allItems = allData.getDailyUsageBeans();
		// An empty cache returns a null body. If only the month or project filter removes
		// everything, the response is a full month of zero slots.
		if (allItems.isEmpty()) {
			return Response.ok(null).build();
		}
		
		// Loop through results and apply project filter if applicable
		List<IJEMHDailyUsageItem> filteredItems = new ArrayList<>();
		// The month number comes from the server's default time zone.
		int currentMonth = (new Timestamp(System.currentTimeMillis())).toLocalDateTime().getMonthValue();
		if (projects != null && !projects.isEmpty()) {
			List<String> projectKeyList = getProjectKeys(projects);

			for (IJEMHDailyUsageItem item : allItems) {
				if (projectKeyList.contains(item.getProjectKey()) && item.getMonthValue() == currentMonth) {
					filteredItems.add(item);
				}
			}
		} else {
			for (IJEMHDailyUsageItem item : allItems) { //Loop through all data and remove anything not from current month
				if (item.getMonthValue() == currentMonth) {
					filteredItems.add(item);
				}
			}
		}

		//Create a mapping that collates on a daily time-frame (based off current month) all data and message volumes 
		Map<Integer, Map<String, Long>> collatedFilteredItems = collateFilteredDailyItems(filteredItems);

		//Creates objects to be passed into view as maps object containing all data and message volume
		Map<String, Object[]> toReturn = collateDataAndMessages(collatedFilteredItems, Timeframe.CURRENT_MONTH, LocalDate.now().lengthOfMonth());
		return Response.ok(toReturn).build();
	}

	/**
	 * 
	 * Will interface with an underlying JEMHC license service via a URL endpoint to collect data back on the 
	 * Recommended license based off users, message volume, and count
	 * 
	 * @param totalMessageCount The total message count for the last date range of time
	 * @param totalMessageVolume The total message volume for the last date range of time
	 * @return A {@link Response} holding the JSON object returned by the license service
	 */
	@GET
	@Path("/recommendedLicense")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresXsrfCheck
	public Response getRecommendedJEMHCLicense(@QueryParam(value = "totalMessageCount") Long totalMessageCount, 
			@QueryParam(value = "totalMessageVolume") Long totalMessageVolume) {
		
		if (!isAuthorized()) return Response.noContent().status(Status.UNAUTHORIZED).build();
		
		Response response = null;
		// The Jira total user count is sent as the users parameter of the request.
		int totalLicensedUsers = ComponentAccessor.getUserManager().getTotalUserCount();

		// Build URL to collect from JEMHC service with these request parameters and user count
		String uri = "https://license-service.example/app/tier"+
				"?volume="+totalMessageVolume+"&count="+totalMessageCount+"&users="+totalLicensedUsers;
		
		
		try {
			URI getUri = new URI(uri);
			
			//Only call the endpoint if it is allowed by the outbound allowlist
			if(fOutboundWhiteList.isAllowed(getUri)) {
				// All three timeouts are in milliseconds: connecting, waiting for a pooled
				// connection, and waiting between data packets on the socket.
				final int THIRTY_SECONDS = 30000;
				RequestConfig.Builder requestBuilder = RequestConfig.custom();
				requestBuilder = requestBuilder.setConnectTimeout(THIRTY_SECONDS);
				requestBuilder = requestBuilder.setConnectionRequestTimeout(THIRTY_SECONDS);
				requestBuilder = requestBuilder.setSocketTimeout(THIRTY_SECONDS);
				HttpClientBuilder builder = HttpClientBuilder.create();
				// useSystemProperties makes this client honour the JVM's proxy and TLS system
				// properties.
				builder.setDefaultRequestConfig(requestBuilder.build()).useSystemProperties();

				// Try-with-resources closes the client and its connections on every path,
				// including exceptions.
				try (CloseableHttpClient httpClient = builder.build();){
					HttpGet httpGet = new HttpGet(getUri);				
					HttpResponse httpResponse;

					httpResponse = httpClient.execute(httpGet);
					
					String asStr = IOUtils.toString(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8);
					// The body is parsed and re-serialized, so only a JSON object passes through.
					// Any other body raises JSONException.
					JSONObject jsonObj = new JSONObject(asStr);
					response = Response.ok(jsonObj.toString()).build();		

				} catch (IOException e) {
					String msg = "IOException occurred when attempting to create URI for endpoint to retrieve recommended JEMHC license";
					LOG.error(msg, e);
				} catch (JSONException e) {
					LOG.error("JSON exception when collecting JEMHC recommended license", e);
				}
			}else {
				// When the allowlist blocks the URI, the caller gets an empty JSON object with
				// status 200, not an error status.
				JSONObject jsonObj = new JSONObject();
				response = Response.ok(jsonObj.toString()).build();		
				LOG.error("URL to gather recommended JEMHC license is not allowed within the active Jira allowlist");
			}
		
		} catch (URISyntaxException e) {
			String msg = "URISyntaxException occurred when attempting to create URI for endpoint to retrieve recommended JEMHC license";
			LOG.error(msg, e);
		}
		return response;
	}
	
	/**
	 * Returns the total user count within Jira
	 * 
	 * @return A {@link Response} containing the total user count
	 */
	@GET
	@Path("/licensedUsers")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresXsrfCheck
	public Response getRecommendedJEMHCLicense() {
		
		Response response = null;
		
		// This parameterless overload serves /licensedUsers and is distinct from the
		// recommendedLicense endpoint despite the shared name.
		if (!isAuthorized()) {
			response = Response.noContent().status(Status.UNAUTHORIZED).build();
		}else {
			int licensedUsers = ComponentAccessor.getUserManager().getTotalUserCount();
			response = Response.ok(licensedUsers).build();		
		}
		
		return response;
	}

	/**
	 * 
	 * Collates the daily usage from the cache into a usable data object
	 * @param filteredItems as the filtered list from all available data
	 * @return a map object with key, value pair; day of month, data object (entity object)
	 */
	private Map<Integer, Map<String, Long>> collateFilteredDailyItems(List<IJEMHDailyUsageItem> filteredItems) {
		// Same summing as the monthly variant, keyed by day value. Rows for several projects on
		// the same day add up, and a negative volume counts as 0.
		Map<Integer, Map<String, Long>> allDataAndMessageVolume = new HashMap<>();
		for (IJEMHDailyUsageItem item : filteredItems) {
			if (allDataAndMessageVolume.containsKey(item.getDayValue())) {
				Map<String, Long> map = allDataAndMessageVolume.get(item.getDayValue());
				map.put(DataOrMessageType.DATA_RXD.name(), map.get(DataOrMessageType.DATA_RXD.name()) + (item.getDataVolRxd() > 0 ? item.getDataVolRxd() : 0));
				map.put(DataOrMessageType.DATA_TXD.name(), map.get(DataOrMessageType.DATA_TXD.name()) + (item.getDataVolTxd() > 0 ? item.getDataVolTxd() : 0));
				map.put(DataOrMessageType.MESSAGES_RXD.name(), map.get(DataOrMessageType.MESSAGES_RXD.name()) + (item.getMessageVolRxd() > 0 ? item.getMessageVolRxd() : 0));
				map.put(DataOrMessageType.MESSAGES_TXD.name(), map.get(DataOrMessageType.MESSAGES_TXD.name()) + (item.getMessageVolTxd() > 0 ? item.getMessageVolTxd() : 0));
				allDataAndMessageVolume.put(item.getDayValue(), map);
			} else {
				Map<String, Long> map = new HashMap<>();
				map.put(DataOrMessageType.DATA_RXD.name(), item.getDataVolRxd() > 0 ? item.getDataVolRxd() : 0);
				map.put(DataOrMessageType.DATA_TXD.name(), item.getDataVolTxd() > 0 ? item.getDataVolTxd() : 0);
				map.put(DataOrMessageType.MESSAGES_RXD.name(), item.getMessageVolRxd() > 0 ? item.getMessageVolRxd() : 0);
				map.put(DataOrMessageType.MESSAGES_TXD.name(), item.getMessageVolTxd() > 0 ? item.getMessageVolTxd() : 0);
				allDataAndMessageVolume.put(item.getDayValue(), map);
			}
		}
		return allDataAndMessageVolume;
	}

	/**
	 * Get all hourly usage and return in mapping object
	 * @param projects Grabbed from multi-select fields in the History usage screen
	 * @return {@link Response} object that holds mapping data that is fit to be used by Javascript render graphs
	 */
	@GET
	@Path("/hourly")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresXsrfCheck
	public Response getAllHourlyUsage(@QueryParam(value = "projects") String projects) {
		if (!this.isAuthorized()) {
			return Response.noContent().status(Status.UNAUTHORIZED).build();
		}
		HourlyUsageSummaryBean data = fCacheManager.getHourlyUsageSummary();
		List<IJEMHHourlyUsageItem> allItems = data.getHourlyUsageBeans();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		// Day of year runs 1 to 366 in the server's default time zone. Items are kept only when
		// their day value equals this number.
		int currentDay = currentTime.toLocalDateTime().getDayOfYear(); //We only care about current day of year
		List<IJEMHHourlyUsageItem> finalItems = new ArrayList<>();
		
		for (IJEMHHourlyUsageItem hourlyBeanItem: allItems) {
			if (hourlyBeanItem.getDayValue() == currentDay) {
				finalItems.add(hourlyBeanItem);
			}
		}
		// The empty check comes before the project filter. A filter that matches nothing therefore
		// yields 24 zero slots, not a null body.
		if (finalItems.isEmpty()) {
			return Response.ok(null).build();
		}

		// Loop through results and apply project filter if applicable
		List<IJEMHHourlyUsageItem> filteredItems = new ArrayList<>();
		if (projects != null && !projects.isEmpty()) {
			List<String> projectKeyList = getProjectKeys(projects);

			for (IJEMHHourlyUsageItem item : finalItems) {
				if (projectKeyList.contains(item.getProjectKey())) {
					filteredItems.add(item);
				} 
			}
		} else {
			filteredItems = finalItems;
		}

		//Same logic used to collate data and message volume by day but swapped with hours as sorting mechanism
		Map<Integer, Map<String, Long>> collatedFilteredItems = collateFilteredHourlyItems(filteredItems);

		//Creates objects to be passed into view as maps object containing all data and message volume
		Map<String, Object[]> toReturn = collateDataAndMessages(collatedFilteredItems, Timeframe.HOURLY, 24); //Always 24 hours in day
		return Response.ok(toReturn).build();
	}
	
	private Map<Integer, Map<String, Long>> collateFilteredHourlyItems(List<IJEMHHourlyUsageItem> filteredItems) {
		// Same summing as the monthly variant, keyed by hour value. A negative volume counts as 0.
		Map<Integer, Map<String, Long>> allDataAndMessageVolume = new HashMap<>();
		for (IJEMHHourlyUsageItem item : filteredItems) {
			if (allDataAndMessageVolume.containsKey(item.getHourValue())) {
				Map<String, Long> map = allDataAndMessageVolume.get(item.getHourValue());
				map.put(DataOrMessageType.DATA_RXD.name(), 
						map.get(DataOrMessageType.DATA_RXD.name()) + (item.getDataVolRxd() > 0 ? item.getDataVolRxd() : 0));
				map.put(DataOrMessageType.DATA_TXD.name(), 
						map.get(DataOrMessageType.DATA_TXD.name()) + (item.getDataVolTxd() > 0 ? item.getDataVolTxd() : 0));
				map.put(DataOrMessageType.MESSAGES_RXD.name(), 
						map.get(DataOrMessageType.MESSAGES_RXD.name()) + (item.getMessageVolRxd() > 0 ? item.getMessageVolRxd() : 0));
				map.put(DataOrMessageType.MESSAGES_TXD.name(), 
						map.get(DataOrMessageType.MESSAGES_TXD.name()) + (item.getMessageVolTxd() > 0 ? item.getMessageVolTxd() : 0));
				allDataAndMessageVolume.put(item.getHourValue(), map);
			} else {
				Map<String, Long> map = new HashMap<>();
				map.put(DataOrMessageType.DATA_RXD.name(), item.getDataVolRxd() > 0 ? item.getDataVolRxd() : 0);
				map.put(DataOrMessageType.DATA_TXD.name(), item.getDataVolTxd() > 0 ? item.getDataVolTxd() : 0);
				map.put(DataOrMessageType.MESSAGES_RXD.name(), item.getMessageVolRxd() > 0 ? item.getMessageVolRxd() : 0);
				map.put(DataOrMessageType.MESSAGES_TXD.name(), item.getMessageVolTxd() > 0 ? item.getMessageVolTxd() : 0);
				allDataAndMessageVolume.put(item.getHourValue(), map);
			}
		}
		return allDataAndMessageVolume;
	}

	/**
	 * 
	 * @param projects request parameter
	 * @return List of strings holding the project keys
	 */
	private List<String> getProjectKeys(String projects) {
		List<String> projectList = new ArrayList<>();
		if (projects != null) {
			// Keys are split on commas and compared exactly. "A, B" gives " B", which matches a
			// key only if it carries the space. String.split drops trailing empty parts, so "A,B,"
			// gives [A, B].
			String[] split = projects.split(",");
			Collections.addAll(projectList,split);
		}
		return projectList;
	}

	/**
	 * Collates data and message volume into map object where each key, value pair looks like this: data/message type (rxd or txd), list of long values
	 * 
	 * @param allDataAndMessages as all data and messages mapping object
	 * @param timeframe as context for which timeframe asset is coming from
	 * @param arraySize as max size of ArrayList containing data for a given data/message type -- varies based off timeframe
	 * @return a map holding the data/messages (present/not) leveled across a timeframe -- used by Javascript to render graphs
	 */
	private Map<String, Object[]> collateDataAndMessages(Map<Integer, Map<String, Long>> allDataAndMessages, Timeframe timeframe, int arraySize) {
		//data and messages received and transmitted
		List<Long> dataRxd = new ArrayList<>(); 
		List<Long> dataTxd = new ArrayList<>();
		List<Long> messagesRxd = new ArrayList<>(); 
		List<Long> messagesTxd = new ArrayList<>();

		// The lists are zero-filled first for two reasons. List.set throws on an empty ArrayList,
		// and every slot without data must still report 0.
		for (int x=0; x < arraySize; x++) {
			//Initialize array values as zero prior to collating since data and messages
			//may only be present for some of the time slots
			dataRxd.add(0L);
			dataTxd.add(0L);
			messagesRxd.add(0L);
			messagesTxd.add(0L);
		}

		//Returns an entity object as hash map to associate data and messages (past 6 mo, current month, hourly)
		Map<String, Object[]> collatedData;
		// Only CURRENT_MONTH writes by key instead of walking arraySize, so its arraySize must
		// cover every day value that was collated.
		if (timeframe == Timeframe.SIX_MONTHS) {
			collatedData = collateMonthlyData(allDataAndMessages, arraySize, dataRxd, dataTxd, messagesRxd, messagesTxd);
		} else if (timeframe == Timeframe.CURRENT_MONTH) {
			collatedData = collateDailyData(allDataAndMessages, dataRxd, dataTxd, messagesRxd, messagesTxd);
		} else { //HOURLY DATA
			collatedData = collateHourlyData(allDataAndMessages, arraySize, dataRxd, dataTxd, messagesRxd, messagesTxd);
		}
		return collatedData;
	}

	/**
	 * 
	 * @param allDataAndMessages map of all data and message volumes
	 * @param arraySize max size to loop through up to (24 for hourly)
	 * @param dataRxd large array of all data received
	 * @param dataTxd large array of all data transmitted
	 * @param messagesRxd large array of all messages received
	 * @param messagesTxd large array of all messages transmitted
	 * @return data object/mapping of each hour and its respective data/message volume
	 */
	private Map<String, Object[]> collateHourlyData(Map<Integer, Map<String, Long>> allDataAndMessages, int arraySize,
			List<Long> dataRxd, List<Long> dataTxd, List<Long> messagesRxd, List<Long> messagesTxd) {
		Map<String, Object[]> collatedData = new HashMap<>();
		// Hours are read as keys 0 to 23, so any key outside that range in the map is never used.
		for (int i=0; i < arraySize; i++) {
			//Data Received for hour
			dataRxd.set(i, allDataAndMessages.get(i) != null ? allDataAndMessages.get(i).get(DataOrMessageType.DATA_RXD.name()) : 0);

			//Data Transmitted for hour
			dataTxd.set(i, allDataAndMessages.get(i) != null ? allDataAndMessages.get(i).get(DataOrMessageType.DATA_TXD.name()) : 0);

			//Messages Received for hour
			messagesRxd.set(i, allDataAndMessages.get(i) != null ? allDataAndMessages.get(i).get(DataOrMessageType.MESSAGES_RXD.name()) : 0);

			//Messages Transmitted for hour
			messagesTxd.set(i, allDataAndMessages.get(i) != null ? allDataAndMessages.get(i).get(DataOrMessageType.MESSAGES_TXD.name()) : 0);
		}

		collatedData.put(DataOrMessageType.DATA_RXD.name(), dataRxd.toArray());
		collatedData.put(DataOrMessageType.DATA_TXD.name(), dataTxd.toArray());
		collatedData.put(DataOrMessageType.MESSAGES_RXD.name(), messagesRxd.toArray());
		collatedData.put(DataOrMessageType.MESSAGES_TXD.name(), messagesTxd.toArray());
		return collatedData;
	}

	/**
	 * Collates all data and messages for the current month at a day interval
	 * 
	 * @param allDataAndMessages Map object holding all data and messages for the current month
	 * @param dataRxd List of data received for each given day of the month
	 * @param dataTxd List of data transmitted for each given day of the month
	 * @param messagesRxd List of messages received for each given day of the month
	 * @param messagesTxd List of messages transmitted for each given day of the month
	 * @return collated mapping for all data and messages received and transmitted for current month
	 */
	private Map<String, Object[]> collateDailyData(Map<Integer, Map<String, Long>> allDataAndMessages,
			List<Long> dataRxd, List<Long> dataTxd, List<Long> messagesRxd, List<Long> messagesTxd) {
		Map<String, Object[]> collatedData = new HashMap<>();
		// Only days present in the map are written; every other slot keeps the zero set by
		// collateDataAndMessages. Keys must lie in 1..arraySize, since day 1 maps to index 0 and
		// day 31 to index 30. Any other key makes List.set throw IndexOutOfBoundsException.
		for (Integer key : allDataAndMessages.keySet()) {
			//days of the month map to array index range 0-30

			//Data Received
			dataRxd.set(key-1, allDataAndMessages.get(key) != null ? allDataAndMessages.get(key).get(DataOrMessageType.DATA_RXD.name()) : 0);

			//Data Transmitted
			dataTxd.set(key-1, allDataAndMessages.get(key) != null ? allDataAndMessages.get(key).get(DataOrMessageType.DATA_TXD.name()) : 0);

			//Messages Received
			messagesRxd.set(key-1, allDataAndMessages.get(key) != null ? allDataAndMessages.get(key).get(DataOrMessageType.MESSAGES_RXD.name()) : 0);

			//Message Transmitted
			messagesTxd.set(key-1, allDataAndMessages.get(key) != null ? allDataAndMessages.get(key).get(DataOrMessageType.MESSAGES_TXD.name()) : 0);
		}

		collatedData.put(DataOrMessageType.DATA_RXD.name(), dataRxd.toArray());
		collatedData.put(DataOrMessageType.DATA_TXD.name(), dataTxd.toArray());
		collatedData.put(DataOrMessageType.MESSAGES_RXD.name(), messagesRxd.toArray());
		collatedData.put(DataOrMessageType.MESSAGES_TXD.name(), messagesTxd.toArray());
		return collatedData;
	}

	/**
	 * 
	 * @param allDataAndMessages map of all data and message volume
	 * @param arraySize max size to loop through up to (6 for monthly)
	 * @param dataRxd large array of all data received
	 * @param dataTxd large array of all data transmitted
	 * @param messagesRxd large array of all messages received
	 * @param messagesTxd large array of all messages transmitted
	 * @return collated data and message volume for last 6 months
	 */
	private Map<String, Object[]> collateMonthlyData(Map<Integer, Map<String, Long>> allDataAndMessages, int arraySize,
			List<Long> dataRxd, List<Long> dataTxd, List<Long> messagesRxd, List<Long> messagesTxd) {
		int monthValue;
		Map<String, Object[]> collatedData = new HashMap<>();
		Timestamp currentTime = new Timestamp(System.currentTimeMillis());
		// Starting at current month
		for (int i=0; i < arraySize; i++) {
			// Walks back from the current month, and minusMonths handles the year boundary: in
			// February, i = 0..5 gives months 2, 1, 12, 11, 10, 9.
			monthValue = currentTime.toLocalDateTime().minusMonths(i).getMonthValue(); //0 would be current month, 1 would be previous month etc...
			//From oldest to newest [0 to n]
			dataRxd.set(arraySize-1-i, allDataAndMessages.get(monthValue) != null ? 
					allDataAndMessages.get(monthValue).get(DataOrMessageType.DATA_RXD.name()) : 0);

			//to set the data transmitted 
			dataTxd.set(arraySize-1-i, allDataAndMessages.get(monthValue) != null ? 
					allDataAndMessages.get(monthValue).get(DataOrMessageType.DATA_TXD.name()) : 0);

			//to set the messages received
			messagesRxd.set(arraySize-1-i, allDataAndMessages.get(monthValue) != null ? 
					allDataAndMessages.get(monthValue).get(DataOrMessageType.MESSAGES_RXD.name()) : 0);

			//to set the messages transmitted
			messagesTxd.set(arraySize-1-i, allDataAndMessages.get(monthValue) != null ? 
					allDataAndMessages.get(monthValue).get(DataOrMessageType.MESSAGES_TXD.name()) : 0);
		}

		collatedData.put(DataOrMessageType.DATA_RXD.name(), dataRxd.toArray());
		collatedData.put(DataOrMessageType.DATA_TXD.name(), dataTxd.toArray());
		collatedData.put(DataOrMessageType.MESSAGES_RXD.name(), messagesRxd.toArray());
		collatedData.put(DataOrMessageType.MESSAGES_TXD.name(), messagesTxd.toArray());

		return collatedData;
	}
	
	/**
	 * Deletes all usage data in the database
	 * 
	 * @param atlToken - XSRF token
	 * @return {@link Response} - true on success
	 */
	@DELETE
	@Path("/deleteAllUsageData")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresXsrfCheck
	public Response deleteAllUsageData(@QueryParam(value = "atl_token") String atlToken) {
		Response response;
		// Both the authorization check and the atl_token check must pass before anything is
		// deleted. Either failing returns 401 with no body.
		if (!isAuthorized() || !isTokenValid(atlToken)) return Response.noContent().status(Status.UNAUTHORIZED).build();
		
		fAos.deleteAllUsage();
		response = Response.ok(true).build();

		return response;
	}
	
	/**
	 * Deletes usage data in the database
	 *   before a date provided by the UI
	 * 
	 * @param beforeDate - String attribute (yyyy-MM-dd) that we will turn into a Date object
	 * @param atlToken - XSRF token
	 * @return {@link Response} - true works, false fails
	 */
	@DELETE
	@Path("/deleteUsageDataBeforeGivenDate")
	@Produces(MediaType.APPLICATION_JSON)
	@RequiresXsrfCheck
	public Response deleteUsageDataBeforeGivenDate(@QueryParam(value = "beforeDate") String beforeDate, 
			@QueryParam(value = "atl_token") String atlToken) {
		
		// Both the authorization check and the atl_token check must pass before anything is
		// deleted. Either failing returns 401 with no body.
		if (!isAuthorized() || !isTokenValid(atlToken)) return Response.noContent().status(Status.UNAUTHORIZED).build();
		
		// A new formatter is made per call, since SimpleDateFormat is not thread-safe and requests
		// can run concurrently. It is lenient by default, so month 13 rolls into the next year
		// instead of failing. The parsed date is midnight in the server's default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = formatter.parse(beforeDate);
			fAos.deleteDataUsageBeforeGivenDate(date);
			return Response.ok(true).build();
		} catch (ParseException e) {
			LOG.error("Parse exception when parsing provided date string: "+beforeDate, e);
		}
		
		// Reached only after a ParseException, answering 200 with false rather than an error
		// status.
		return Response.ok(false).build();
	}

}
