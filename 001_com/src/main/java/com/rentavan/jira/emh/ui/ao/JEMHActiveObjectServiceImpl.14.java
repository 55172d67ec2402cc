package com.rentavan.jira.emh.ui.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;
import com.rentavan.jira.emh.api.IJEMHDataTypes;
import com.rentavan.jira.emh.ui.ao.JEMHAttachmentTagEntity.JEMHAttachmentTagType;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Transactional
@Component
public class JEMHActiveObjectServiceImpl implements IJEMHActiveObjectService
{
  private static final Logger    LOG = Logger.getLogger(JEMHActiveObjectServiceImpl.class);

  @Override
  public boolean doEntitiesExistCreatedBeforeGivenTimestamp(java.sql.Timestamp time,
                                                            final IJEMHDataTypes.UsageEntityTypes entityType)
  {
    boolean result = false;

    // Any type other than CURRENT, HOURLY or DAILY queries the monthly table. A null type throws
    // NullPointerException at the switch.
    switch (entityType)
    {
    case CURRENT:
    {
      JEMHUsageHistoryCurrentEntity[] currentEntities;
      try
      {
        // Any exception from the unquoted column name triggers one retry with the quoted "CREATED"
        // identifier. If that retry also fails, the exception reaches the caller. The same pattern
        // repeats in every branch here and in deleteOldAttachmentTags.
        currentEntities = ao.find(JEMHUsageHistoryCurrentEntity.class, Query.select().where("CREATED < ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        currentEntities = ao.find(JEMHUsageHistoryCurrentEntity.class, Query.select().where("\"CREATED\" < ?", time));
      }
      // True when at least one row is strictly older than time.
      result = (currentEntities != null && currentEntities.length != 0);
      break;
    }
    case HOURLY:
    {
      JEMHUsageHistoryHourlyEntity[] hourlyEntities;
      try
      {
        hourlyEntities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("CREATED < ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        hourlyEntities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("\"CREATED\" < ?", time));
      }
      result = (hourlyEntities != null && hourlyEntities.length != 0);
      break;
    }
    case DAILY:
    {
      JEMHUsageHistoryDailyEntity[] dailyEntities;
      try
      {
        dailyEntities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("CREATED < ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        dailyEntities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("\"CREATED\" < ?", time));
      }
      result = (dailyEntities != null && dailyEntities.length != 0);
      break;
    }
    default:
    {
      JEMHUsageHistoryMonthlyEntity[] monthlyEntities;
      try
      {
        monthlyEntities = ao.find(JEMHUsageHistoryMonthlyEntity.class, Query.select().where("CREATED < ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        monthlyEntities = ao.find(JEMHUsageHistoryMonthlyEntity.class, Query.select().where("\"CREATED\" < ?", time));
      }
      result = (monthlyEntities != null && monthlyEntities.length != 0);
      break;
    }
    }
    return result;
  }

  @Override
  public boolean doEntitiesExistCreatedAfterGivenTimestamp(java.sql.Timestamp time,
                                                           final IJEMHDataTypes.UsageEntityTypes entityType)
  {
    boolean result = false;

    switch (entityType)
    {
    case CURRENT:
    {
      JEMHUsageHistoryCurrentEntity[] currentEntities;
      try
      {
        currentEntities = ao.find(JEMHUsageHistoryCurrentEntity.class, Query.select().where("CREATED > ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        currentEntities = ao.find(JEMHUsageHistoryCurrentEntity.class, Query.select().where("\"CREATED\" > ?", time));
      }
      // The comparison is strictly later, so a row created exactly at time counts as neither
      // before nor after.
      result = (currentEntities != null && currentEntities.length != 0);
      break;
    }
    case HOURLY:
    {
      JEMHUsageHistoryHourlyEntity[] hourlyEntities;
      try
      {
        hourlyEntities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("CREATED > ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        hourlyEntities = ao.find(JEMHUsageHistoryHourlyEntity.class, Query.select().where("\"CREATED\" > ?", time));
      }
      result = (hourlyEntities != null && hourlyEntities.length != 0);
      break;
    }
    case DAILY:
    {
      JEMHUsageHistoryDailyEntity[] dailyEntities;
      try
      {
        dailyEntities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("CREATED > ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        dailyEntities = ao.find(JEMHUsageHistoryDailyEntity.class, Query.select().where("\"CREATED\" > ?", time));
      }
      result = (dailyEntities != null && dailyEntities.length != 0);
      break;
    }
    default:
    {
      JEMHUsageHistoryMonthlyEntity[] monthlyEntities;
      try
      {
        monthlyEntities = ao.find(JEMHUsageHistoryMonthlyEntity.class, Query.select().where("CREATED > ?", time));
      } catch (Exception e)
      {
        LOG.info("Falling back to quoted columns");
        monthlyEntities = ao.find(JEMHUsageHistoryMonthlyEntity.class, Query.select().where("\"CREATED\" > ?", time));
      }
      result = (monthlyEntities != null && monthlyEntities.length != 0);
      break;
    }
    }
    return result;
  }

  @Override
  public boolean isAttachmentTagged(Long attId, final JEMHAttachmentTagType tagType)
  {
    // attId must not be null, or longValue() throws.
    JEMHAttachmentTagEntity tag = getAttachmentTag(attId.longValue());
    return isAttachmentTagged(tag, tagType);
  }

  private boolean isAttachmentTagged(JEMHAttachmentTagEntity tag, final JEMHAttachmentTagType tagType)
  {
    boolean tagged = false;
    // A missing tag, or a tagType matching no branch, gives false. Flags for other types are
    // ignored.
    if (tag != null)
    {
      if (tagType == JEMHAttachmentTagType.EVENT && tag.isSentByEvent())
      {
        tagged = true;
      }
      else if (tagType == JEMHAttachmentTagType.POST_FUNCTION && tag.isSentByPostfunction())
      {
        tagged = true;
      }
      else if (tagType == JEMHAttachmentTagType.ADHOC && tag.isSentByAdHoc())
      {
        tagged = true;
      }
    }
    return tagged;
  }

  @Override
  public boolean isAttachmentTagged(Attachment att, final JEMHAttachmentTagType tagType)
  {
    JEMHAttachmentTagEntity tag = getAttachmentTag(att);
    return isAttachmentTagged(tag, tagType);
  }

  @Override
  public JEMHAttachmentTagEntity getAttachmentTag(Attachment att)
  {
    return getAttachmentTag(att.getId().longValue());
  }

  @Override
  public JEMHAttachmentTagEntity getAttachmentTag(long attId)
  {
    JEMHAttachmentTagEntity ret = null;
    JEMHAttachmentTagEntity[] found = ao.find(JEMHAttachmentTagEntity.class, Query.select().where("ATTACHMENT_ID = ?", attId));
    if (found.length != 0)
    {
      // If several tags share an attachment id, the first row returned is used; the query sets no
      // order.
      ret = found[0];
    }
    return ret;
  }

  @Override
  public JEMHAttachmentTagEntity createAttachmentTag(Long attId, final JEMHAttachmentTagType tagType)
  {
    JEMHAttachmentTagEntity aTag = getAttachmentTag(attId.longValue());
    if (aTag == null)
    {
      DBParam dbtypeParam = null;
      if (tagType == JEMHAttachmentTagType.EVENT)
      {
        dbtypeParam = new DBParam("SENT_BY_EVENT", true);
      }
      else if (tagType == JEMHAttachmentTagType.POST_FUNCTION)
      {
        dbtypeParam = new DBParam("SENT_BY_POSTFUNCTION", true);
      }
      else if (tagType == JEMHAttachmentTagType.ADHOC)
      {
        dbtypeParam = new DBParam("SENT_BY_ADHOC", true);
      }

      // CREATED is set only when the row is first made, and the update branch below keeps it. So
      // deleteOldAttachmentTags drops the tag one hour after its first creation, however many
      // flags were added later.
      aTag = ao.create(JEMHAttachmentTagEntity.class, new DBParam("ATTACHMENT_ID", attId),
          new DBParam("CREATED", new java.sql.Timestamp(System.currentTimeMillis())), dbtypeParam);
    }
    else
    {
      // An existing tag keeps its other flags. Only the flag for tagType is set to true, and no
      // flag is ever cleared.
      if (JEMHAttachmentTagType.EVENT == tagType)
      {
        LOG.debug("Updating existing tag for Attid " + attId + " : " + "Event");
        aTag.setSentByEvent(true);
      }
      else if (JEMHAttachmentTagType.POST_FUNCTION == tagType)
      {
        LOG.debug("Updating existing tag for Attid " + attId + " : " + "Postfunction");
        aTag.setSentByPostfunction(true);
      }
      else if (JEMHAttachmentTagType.ADHOC == tagType)
      {
        LOG.debug("Updating existing tag for Attid " + attId + " : " + "Adhoc");
        aTag.setSentByAdHoc(true);
      }
      aTag.save();
    }
    return aTag;
  }

  @Override
  public JEMHAttachmentTagEntity createAttachmentTag(Attachment att, final JEMHAttachmentTagType tagType)
  {
    JEMHAttachmentTagEntity ret = null;
    // A null attachment gives null and creates nothing.
    if (att != null)
    {
      ret = createAttachmentTag(att.getId(), tagType);
    }
    return ret;
  }

  @Override
  public void deleteOldAttachmentTags()
  {
    // Clear out attachment tags older than an hour
    java.sql.Timestamp anHourAgo = new java.sql.Timestamp(System.currentTimeMillis() - 3600000L);
    Integer deleted = null;

    try
    {
      deleted = ao.deleteWithSQL(JEMHAttachmentTagEntity.class, "CREATED < ?", anHourAgo);
    } catch (Exception e)
    {
      LOG.info("Falling back to quoted columns");
      deleted = ao.deleteWithSQL(JEMHAttachmentTagEntity.class, "\"CREATED\" < ?", anHourAgo);
    }

    // Zero deletions log nothing.
    if (deleted != null && deleted.intValue() > 0)
    {
      LOG.info("Cleared " + deleted.intValue() + " old tags (older than " + anHourAgo.toString() + ")");
    }
  }

  @Override
  public void createAttachmentTagsFor(IssueEvent issueEvent, final JEMHAttachmentTagType tagType)
  {
    long eventEpoch = issueEvent.getTime().getTime();
    Collection<Attachment> attachments = issueEvent.getIssue().getAttachments();
    if (attachments != null)
    {
      LOG.debug("Tagging any attachments added prior to now (" + issueEvent.getTime().toGMTString()
          + ") to prevent sending later");
      Iterator<Attachment> iterator = attachments.iterator();
      while (iterator.hasNext())
      {
        Attachment attachment = iterator.next();
        // Only attachments created less than an hour before the event time are tagged, plus any
        // created after it. With an event at 10:00, an attachment from exactly 09:00 is skipped
        // and one from 09:00:01 is tagged.
        if (attachment.getCreated().getTime() > eventEpoch - 3600000L)
        {
          JEMHAttachmentTagEntity tag = getAttachmentTag(attachment);
          // An existing tag is saved only when the requested flag was not already set.
          if (tag == null)
          {
            createAttachmentTag(attachment, tagType);
          }
          else
          {
            if (JEMHAttachmentTagType.EVENT == tagType && !tag.isSentByEvent())
            {
              tag.setSentByEvent(true);
              tag.save();
            }
            else if (JEMHAttachmentTagType.POST_FUNCTION == tagType && !tag.isSentByPostfunction())
            {
              tag.setSentByPostfunction(true);
              tag.save();
            }
            else if (JEMHAttachmentTagType.ADHOC == tagType && !tag.isSentByAdHoc())
            {
              tag.setSentByAdHoc(true);
              tag.save();
            }
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateLimit(String key, String limit)
  {
    JEMHLimitEntity entity = getLimitByKey(key);
    if (entity == null)
    {
      String msg = "The provided limit with key [" + key + "] could not be found";
      LOG.error(msg);
      // Unknown keys are rejected, but only after getLimitByKey has had its chance to seed
      // defaults.
      throw new IllegalArgumentException(msg);
    }

    // Nothing is written and the cache is untouched when the value is unchanged.
    if (!entity.getLimit().equals(limit))
    {
      entity.setLimit(limit);
      updateEntityUpdateDetails(entity);
      // The change timestamp is recomputed from the stored rows before this key's own cached value
      // is refreshed.
      getCacheManager().refreshCachedLimit("limit_changed_timestamp", "" + getLatestLimitChange());
      getCacheManager().refreshCachedLimit(key, limit);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void updateLimits(Properties limits)
  {
    // Stops at the first key that updateLimit rejects; entries after it are not applied.
    for (Map.Entry<Object, Object> entry : limits.entrySet())
    {
      String key = String.valueOf(entry.getKey());
      String limit = String.valueOf(entry.getValue());
      updateLimit(key, limit);
    }
  }

  @Override
  public List<JEMHLimitEntity> getAllLimits()
  {
    return Arrays.asList(ao.find(JEMHLimitEntity.class));
  }

  @Override
  public JEMHLimitEntity getLimitByKey(String limitKey)
  {
    JEMHLimitEntity limit = null;
    try
    {
      Query query = Query.select().where("LIMIT_KEY = ?", limitKey);
      JEMHLimitEntity[] limits = ao.find(JEMHLimitEntity.class, query);
      if (limits == null || (limits != null && limits.length == 0))
      {
        // Check for limits
        // If there are none then setup the default..
        JEMHLimitEntity[] allLimits = ao.find(JEMHLimitEntity.class);
        LOG.info("No Limit found for: " + limitKey + ", there are: " + allLimits.length + " defined");
        Properties cachedDefaultLimits = getCacheManager().getCachedDefaultLimits();
        // An empty table is seeded with the cached defaults, and the same key is looked up again.
        if (allLimits.length == 0)
        {
          createLimits(cachedDefaultLimits);
          limits = ao.find(JEMHLimitEntity.class, query);
          LOG.info("Created " + limits.length + " default limit entities");
        }
        else
        {
          // Some limits exist but not this key. Every cached default is created, yet the query is
          // not repeated, so this call still returns null.
          for (Map.Entry<Object, Object> entry : cachedDefaultLimits.entrySet())
          {
            final String keyValue = String.valueOf(entry.getKey());
            final String limitValue = String.valueOf(entry.getValue());
            LOG.info("Created default limit entities");
            createLimit(keyValue, limitValue);
          }
        }
      }
      if (limits != null && (limits.length > 0))
      {
        limit = limits[0];
      }
    } catch (Exception e)
    {
      // Any failure is logged and null is returned, so callers cannot tell an error from a missing
      // key.
      LOG.error(e);
    }

    return limit;
  }

  @Override
  public void createLimits(Properties limits)
  {
    // Null or empty properties create nothing.
    if (limits != null && !limits.isEmpty())
    {
      LOG.debug("Creating " + limits.size() + " default limits");
      try
      {
        for (Object limitKey : limits.keySet())
        {
          // Keys and values must be Strings. A ClassCastException on one entry is logged and skips
          // the remaining entries.
          String valStr = (String) limits.get(limitKey);
          createLimit((String) limitKey, valStr);
        }
      } catch (Exception e)
      {
        LOG.error("Failed to create default limit entities: " + e.getLocalizedMessage(), e);
      }
    }
  }

  @Override
  public JEMHLimitEntity createLimit(String key, String limit)
  {
    JEMHLimitEntity entity = ao.create(JEMHLimitEntity.class);
    entity.setLimitKey(key);
    entity.setLimit(limit);
    updateEntityCreationDetails(entity);
    // Every single creation refreshes the cached change timestamp and this key, so createLimits
    // refreshes once per entry.
    getCacheManager().refreshCachedLimit("limit_changed_timestamp", "" + getLatestLimitChange());
    getCacheManager().refreshCachedLimit(key, limit);
    return entity;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long getLatestLimitChange()
  {
    long result = 0L;
    // Takes the newest UPDATED among rows whose key starts with "cache." and whose CREATED is set;
    // gives 0 when there are none.
    Query query = Query.select().where("CREATED IS NOT NULL AND LIMIT_KEY LIKE 'cache.%'").order("UPDATED DESC").offset(0).limit(1);

    JEMHLimitEntity[] newestResult = ao.find(JEMHLimitEntity.class, query);
    if (newestResult.length > 0)
    {
      result = newestResult[0].getUpdated().getTime();
    }

    return result;
  }

  @Override
  public void putNodeStarted(String limitKey, String limit)
  {
    // A null or empty limit is ignored.
    if (StringUtils.isNotEmpty(limit))
    {
      // The lookup may seed default limits as a side effect.
      JEMHLimitEntity e = getLimitByKey(limitKey);
      ApplicationUser user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
      if (e == null)
      {
        e = ao.create(JEMHLimitEntity.class);
        e.setLimitKey(limitKey);
        e.setLimit(limit);
      }
      else
      {
        e.setLimit(limit);
      }
      // Both CreatedBy and UpdatedBy are overwritten, even on an existing row. "SYSTEM" is
      // recorded when no user is logged in.
      if (user != null)
      {
        e.setCreatedBy(user.getKey());
        e.setUpdatedBy(user.getKey());
      }
      else
      {
        e.setCreatedBy("SYSTEM");
        e.setUpdatedBy("SYSTEM");
      }
      // Unlike updateLimit, this write does not refresh the limit cache.
      e.save();
    }
  }

  @Override
  public void delete(JEMHLimitEntity limit)
  {
    ao.delete(limit);
  }

  private ActiveObjects          ao;
}
