/*
 * Turns every stored hourly usage row into an HourlyUsageBean and returns them in one
 * HourlyUsageSummaryBean, held in dailySummary, for a Jira cache. The Long key is never consulted:
 * load fetches all hourly usage through the active-object service. For each entity it copies the
 * created time, day and hour values, project id and key, and the received and sent data and
 * message volumes into a new bean. It sets the list on the summary before the timing is logged, so
 * the logged duration includes that step. An empty result yields a summary with an empty list.
 */
package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.rest.ui.model.HourlyUsageBean;
import com.rentavan.jira.emh.rest.ui.model.HourlyUsageSummaryBean;
import com.rentavan.jira.emh.rest.ui.model.IJEMHHourlyUsageItem;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryHourlyEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class JEMHHourlyUsageCacheLoader implements
		CacheLoader<Long, CacheObject<HourlyUsageSummaryBean>>
{

	private final IJEMHActiveObjectService fAos;
	private static final Logger LOG = Logger.getLogger(JEMHHourlyUsageCacheLoader.class);

	public JEMHHourlyUsageCacheLoader(IJEMHActiveObjectService aos)
	{
		this.fAos = aos;
	}

	@Override
	public CacheObject<HourlyUsageSummaryBean> load(Long id)
	{
		final boolean isDevAndDebug = JEMHDataService.isDevMode() && LOG.isDebugEnabled();
		// start is 0 unless dev-mode debug timing is on. It is read only inside the isDevAndDebug
		// block further down.
		final long start = !isDevAndDebug ? 0 : System.currentTimeMillis();

		final HourlyUsageSummaryBean dailySummary = new HourlyUsageSummaryBean();
		
		final List<IJEMHHourlyUsageItem> data = new ArrayList<IJEMHHourlyUsageItem>();
		
		List<JEMHUsageHistoryHourlyEntity> entities = fAos.getAllHourlyUsage();
		// Each entity produces exactly one bean, in the order getAllHourlyUsage returns them.
		for (JEMHUsageHistoryHourlyEntity entity : entities)
		{
			final IJEMHHourlyUsageItem item = new HourlyUsageBean();
			item.setCreated(entity.getCreated());
			item.setDayValue(entity.getDayValue());
			item.setHourValue(entity.getHourValue());
			item.setProjectId(entity.getProjectId());
			item.setProjectKey(entity.getProjectKey());
			item.setDataVolRxd(entity.getDataVolumeRxd());
			item.setDataVolTxd(entity.getDataVolumeTxd());
			item.setMessageVolRxd(entity.getMessageVolumeRxd());
			item.setMessageVolTxd(entity.getMessageVolumeTxd());
			data.add(item);
		}

		dailySummary.setHourlyUsageBeans(data);
		
		if (isDevAndDebug)
		{
			final long loadTime = System.currentTimeMillis() - start;
			LOG.debug("CacheLoadTime for " + JEMHUsageHistoryHourlyEntity.class.getName() + " was: " + loadTime + " mS");
		}

		return new CacheObject<HourlyUsageSummaryBean>(dailySummary);
	}
}
