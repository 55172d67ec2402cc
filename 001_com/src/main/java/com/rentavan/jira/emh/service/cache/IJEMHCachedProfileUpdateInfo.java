/*
 * Serializable cached record pairing a profile ID with a long last-updated time, both readable and
 * settable.
 */
package com.rentavan.jira.emh.service.cache;

import java.io.Serializable;

public interface IJEMHCachedProfileUpdateInfo extends Serializable {
      
      public long getLastUpdatedTime();
      
      public void setLastUpdatedTime(long lastUpdatedTime);
      
      public int getProfileId();
      
      public void setProfileId(int profileId);

}
