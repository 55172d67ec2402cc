package com.rentavan.jira.emh.transport.hipchat;

import com.rentavan.jira.emh.api.extension.command.ICommandSetManager;

/**
 * 
 * Class expressly for framework use to help obtain things like the ICommandSetManager
 * when we are only working with plain old classes.
 *
 */
public class LocalAccessor
{
  /**
   * Set only by the constructor and never reassigned; no null check is made, so it may be null.
   */
  private ICommandSetManager fCsm;
  
  public LocalAccessor(ICommandSetManager csm)
  { fCsm = csm; }
  
  public ICommandSetManager getCommandSetManager()
  {
    return fCsm;
  }
};
