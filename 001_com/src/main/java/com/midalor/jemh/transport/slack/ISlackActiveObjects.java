package com.midalor.jemh.transport.slack;

import com.midalor.jemh.ao.transport.SlackConfigEntity;

/**
 * Active objects interface for Slack transport.
 */
public interface ISlackActiveObjects
{
    /**
     * Return all configs in storage.
     */
    SlackConfigEntity[] getAllConfigs();
    /**
     * Return config entity with specified ID or null.
     */
    SlackConfigEntity getConfiguration(int id);
    /**
     * Return new config entity.
     */
    SlackConfigEntity createConfiguration();
    /**
     * Delete config entity with specified ID. 
     */
    void deleteConfiguration(int id);
}
