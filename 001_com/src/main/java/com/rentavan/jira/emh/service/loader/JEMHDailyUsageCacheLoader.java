/*
 * Turns every stored daily usage row into a DailyUsageBean and returns them together in one
 * DailyUsageSummaryBean for a Jira cache. The Long key is never consulted: load fetches all daily
 * usage through the active-object service. For each entity it copies the created time, day and
 * month values, project id and key, and the data and message volumes received and sent into a new
 * bean. It then sets the whole list on the summary. An empty result still yields a summary,
 * holding an empty list.
 */
package com.rentavan.jira.emh.service.loader;

import com.atlassian.cache.CacheLoader;
import com.atlassian.jira.util.map.CacheObject;
import com.rentavan.jira.emh.rest.ui.model.DailyUsageBean;
import com.rentavan.jira.emh.rest.ui.model.DailyUsageSummaryBean;
import com.rentavan.jira.emh.rest.ui.model.IJEMHDailyUsageItem;
import com.rentavan.jira.emh.service.JEMHDataService;
import com.rentavan.jira.emh.ui.ao.IJEMHActiveObjectService;
import com.rentavan.jira.emh.ui.ao.JEMHUsageHistoryDailyEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class JEMHDailyUsageCacheLoader implements
		CacheLoader<Long, CacheObject<DailyUsageSummaryBean>>
{

	private final IJEMHActiveObjectService fAos;
	private static final Logger LOG = Logger.getLogger(JEMHDailyUsageCacheLoader.class);
	
	public JEMHDailyUsageCacheLoader(IJEMHActiveObjectService aos)
	{
		this.fAos = aos;
	}

	@Override
	public CacheObject<DailyUsageSummaryBean> load(Long id)
	{
        final boolean isDevAndDebug = JEMHDataService.isDevMode() && LOG.isDebugEnabled();
		
		final DailyUsageSummaryBean dailySummary = new DailyUsageSummaryBean();
		final List<IJEMHDailyUsageItem> data = new ArrayList<IJEMHDailyUsageItem>();
        
    	// start is 0 unless dev-mode debug timing is on. It is read only inside the matching
    	// isDevAndDebug block below, so the 0 never enters a logged duration.
    	final long start = !isDevAndDebug ? 0 : System.currentTimeMillis();

        List<JEMHUsageHistoryDailyEntity> entities = fAos.getAllDailyUsage();
		// The beans keep the order that getAllDailyUsage returns, one bean per entity, with no
		// filtering or merging by project or day.
		for (JEMHUsageHistoryDailyEntity entity : entities)
		{
			final IJEMHDailyUsageItem item = new DailyUsageBean();
			item.setCreated(entity.getCreated());
			item.setDayValue(entity.getDayValue());
			item.setMonthValue(entity.getMonthValue());
			item.setProjectId(entity.getProjectId());
			item.setProjectKey(entity.getProjectKey());
			item.setDataVolRxd(entity.getDataVolumeRxd());
			item.setDataVolTxd(entity.getDataVolumeTxd());
			item.setMessageVolRxd(entity.getMessageVolumeRxd());
			item.setMessageVolTxd(entity.getMessageVolumeTxd());
			data.add(item);
		}
		
        if (isDevAndDebug) 
        {
            final long loadTime = System.currentTimeMillis() - start;
            LOG.debug("CacheLoadTime for " + JEMHUsageHistoryDailyEntity.class.getName() + 
            		" was: " + loadTime + " mS");
        }

		dailySummary.setDailyUsageBeans(data);
		
		return new CacheObject<DailyUsageSummaryBean>(dailySummary);
	}
}
