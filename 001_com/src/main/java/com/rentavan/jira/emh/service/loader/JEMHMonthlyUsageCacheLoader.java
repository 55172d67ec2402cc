/*
 * Turns every stored monthly usage row into a MonthlyUsageBean and returns them in one
 * MonthlyUsageSummaryBean for a Jira cache. The Long key is never consulted: load fetches all
 * monthly usage through the active-object service. For each entity it copies the created time,
 * month value, project id and key, and the received and sent data and message volumes into a new
 * bean. Unlike the daily and hourly rows, no day or hour value is carried. The list is set on the
 * summary before the timing is logged. An empty result gives a summary with an empty list.
 */
package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.rest.ui.model.IJEMHMonthlyUsageItem;
import com.rentavan.jira.emh.rest.ui.model.MonthlyUsageBean;
import com.rentavan.jira.emh.rest.ui.model.MonthlyUsageSummaryBean;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryMonthlyEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class JEMHMonthlyUsageCacheLoader implements
		CacheLoader<Long, CacheObject<MonthlyUsageSummaryBean>>
{

	private final IJEMHActiveObjectService fAos;
	private static final Logger LOG = Logger.getLogger(JEMHMonthlyUsageCacheLoader.class);
	
	public JEMHMonthlyUsageCacheLoader(IJEMHActiveObjectService aos)
	{
		this.fAos = aos;
	}

	@Override
	public CacheObject<MonthlyUsageSummaryBean> load(Long id)
	{
        final boolean isDevAndDebug = JEMHDataService.isDevMode() && LOG.isDebugEnabled();
		// start stays 0 unless dev-mode debug timing is on. It is read only in the isDevAndDebug
		// block below.
		final long start = !isDevAndDebug ? 0 : System.currentTimeMillis();
		
		final MonthlyUsageSummaryBean monthlySummary = new MonthlyUsageSummaryBean();
		
        final List<IJEMHMonthlyUsageItem> data = new ArrayList<IJEMHMonthlyUsageItem>();

        List<JEMHUsageHistoryMonthlyEntity> entities = fAos.getAllMonthlyUsage();
		// One bean is added per entity, in the order getAllMonthlyUsage returns them.
		for (JEMHUsageHistoryMonthlyEntity entity : entities)
		{
			final IJEMHMonthlyUsageItem item = new MonthlyUsageBean();
			item.setCreated(entity.getCreated());
			item.setMonthValue(entity.getMonthValue());
			item.setProjectId(entity.getProjectId());
			item.setProjectKey(entity.getProjectKey());
			item.setDataVolRxd(entity.getDataVolumeRxd());
			item.setDataVolTxd(entity.getDataVolumeTxd());
			item.setMessageVolRxd(entity.getMessageVolumeRxd());
			item.setMessageVolTxd(entity.getMessageVolumeTxd());
			data.add(item);
		}

		monthlySummary.setMonthlyUsageBeans(data);
		
        if (isDevAndDebug) 
        {
            final long loadTime = System.currentTimeMillis() - start;
            LOG.debug("CacheLoadTime for " + JEMHUsageHistoryMonthlyEntity.class.getName() +
            		" was: " + loadTime + " mS");
        }
        
		return new CacheObject<MonthlyUsageSummaryBean>(monthlySummary);
	}
}
