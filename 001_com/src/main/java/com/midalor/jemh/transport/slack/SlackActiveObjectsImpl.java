/*
 * Stores, looks up and removes Slack transport configuration rows through Active Objects, which
 * the host supplies by Spring component import. Each method is a single call on the injected
 * ActiveObjects service.
 */
package com.midalor.jemh.transport.slack;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.midalor.jemh.ao.transport.SlackConfigEntity;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

/**
 * Implementation of active objects access.
 */
@Component
public class SlackActiveObjectsImpl implements ISlackActiveObjects
{

    private final ActiveObjects fAo;


    public SlackActiveObjectsImpl(@ComponentImport ActiveObjects ao)
    {
        fAo = ao;
    }

    @Override
    public SlackConfigEntity[] getAllConfigs()
    {
        return fAo.find(SlackConfigEntity.class);
    }

    @Override
    public SlackConfigEntity getConfiguration(int id)
    {
        return fAo.get(SlackConfigEntity.class, id);
    }

    @Override
    public SlackConfigEntity createConfiguration()
    {
        // Creates a row with no initial column values; updateConfig later fills its webhook and
        // description and saves it.
        return fAo.create(SlackConfigEntity.class, new DBParam[0]);
    }

    @Override
    public void deleteConfiguration(int id)
    {
        // Deleting an ID with no stored row does nothing: get returns null and the delete call is
        // skipped.
        SlackConfigEntity configuration = getConfiguration(id);
        if (configuration != null)
        {
            fAo.delete(configuration);
        }
    }
}
