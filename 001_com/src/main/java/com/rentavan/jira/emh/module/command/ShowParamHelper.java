package com.rentavan.jira.emh.module.command;

import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.NotNull;
import com.rentavan.jira.emh.api.extension.command.CommandHandlingException;
import com.rentavan.jira.emh.engine.support.JEMHSupport;
import com.rentavan.jira.emh.ui.action.LicenseDetail;

import java.lang.management.ManagementFactory;
import java.util.Iterator;

import org.joda.time.Interval;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Helps with showing parameters by the <b>&show jira:</b> command
 */
public class ShowParamHelper
{
    private I18nHelper fI18n;
    private JEMHSupport fSupport;
    
    public ShowParamHelper(I18nHelper i18n, JEMHSupport support)
    {
        fI18n = i18n;
        fSupport = support;
    }
    
    /**
     * These parameters are supported by the <b>&show jira:</b> command
     */
    public enum JiraParams {
      /** Show the total number of JIRA users, the maximum number of users permitted by the JIRA and JEMH licenses and the expiry of the JEMH license */
      usercount,
      
      /** Show how long the JIRA server is up */
      uptime
    }
    
    public String showParam(@NotNull String paramStr) throws CommandHandlingException
    {
      String ret = null;
      // valueOf is case-sensitive and throws IllegalArgumentException for any name not in
      // JiraParams.
      JiraParams param = JiraParams.valueOf(paramStr);
      
      // supported parameters
      if (param.equals(JiraParams.usercount))
      {
        ret = showUsercount();
      }
      else if (param.equals(JiraParams.uptime))
      {
        ret = showUptime();
      }
      
      return ret;
    }
    
    private LicenseDetails getJiraLicense()
    {
      LicenseDetails details = null;
      
        JiraLicenseService licenseService = (JiraLicenseService)ComponentAccessor.getComponentOfType(JiraLicenseService.class);
        
        // Only the first license is used; with none, null is returned.
        for(Iterator<LicenseDetails> iter = licenseService.getLicenses().iterator(); iter.hasNext();) {
          details = iter.next();
          break;
        }
        
      return details;
    }
    
    private String showUsercount()
    {
      long jiraUsersTotal = ComponentAccessor.getUserManager().getTotalUserCount();
      int usedPercent = 0; // share of the permitted users in use, JEMH's user limit is used if JIRA license is unlimited
      
      String jiraUsers = "unknown";
      String jemhUsers = "unknown";
      String maintenanceUntil = "unknown";
      String expiresIn = "unknown";
    
      // ask JIRA how many users the current server instance is licensed for
      LicenseDetails jl = this.getJiraLicense();
      // Without a JIRA license every field stays "unknown" and usedPercent stays 0.
      if (jl != null)
      {
        // JIRA says this server has limited/unlimited number of users
        int maxNumUsers = jl.getJiraLicense().getMaximumNumberOfUsers();
        if (jl.isUnlimitedNumberOfUsers()) {
          jiraUsers = "unlimited";
        }
        else {
          jiraUsers = "" + maxNumUsers;
        }

        long jemhMaxUsers = 0;
        try {
          // ask JEMH support if the JEMH license is valid and what's permited
          LicenseDetail jemhDetail = fSupport.getLicenseDetail();

          // maintenance
          maintenanceUntil = jemhDetail.getExpiryDate().toGMTString();

          // it is not important whether the maintenance has already expired
          Interval interval = new Interval(System.currentTimeMillis(), jemhDetail.getExpiryDate().getTime());
          Period period = interval.toPeriod(PeriodType.yearMonthDayTime());
          expiresIn = getFormatter().print(period);

          jemhMaxUsers = jemhDetail.getUserLimit();
          // A JEMH limit of Integer.MAX_VALUE means unlimited; usedPercent then stays 0.
          if (jemhMaxUsers == Integer.MAX_VALUE) {
            jemhUsers = "unlimited";
          }
          else {
            jemhUsers = "" + jemhMaxUsers;
            if (jl.isUnlimitedNumberOfUsers()) {
              // With an unlimited JIRA license the share is taken against the JEMH limit, e.g. 45
              // users of 50 gives 90. The float result is truncated, so 2 of 3 gives 66.
              usedPercent = (int)(((float)jiraUsersTotal / jemhMaxUsers) * 100.0f);
            }
            else {
              usedPercent = (int)(((float)jiraUsersTotal / maxNumUsers) * 100.0f);
            }
          }
        }
        catch(Exception e) {
          // Any failure here leaves usedPercent at 0 and keeps whichever maintenance fields were
          // set before the failure.
          jemhUsers = "[unable to compute, perhaps license has been invalidated: " + e.getLocalizedMessage() + "]";
        }
      }

      // The argument order must match the placeholders of this message key.
      return fI18n.getText("com.rentavan.jira.emh.extension.commands.show.usercount", jiraUsersTotal, jiraUsers, jemhUsers, usedPercent, maintenanceUntil, expiresIn);
    }
    
    private String showUptime()
    {
      long millis = ManagementFactory.getRuntimeMXBean().getUptime();
      long now = System.currentTimeMillis();
      
      // The start instant is derived as now minus the JVM uptime.
      Interval interval = new Interval(now - millis, now);
      Period period = interval.toPeriod(PeriodType.yearMonthDayTime());
      String formatted = getFormatter().print(period);
      
      return fI18n.getText("com.rentavan.jira.emh.extension.commands.show.uptime", formatted);
    }
    
    private PeriodFormatter getFormatter()
    {
      // Zero fields are skipped, and seconds are never printed. The suffix follows the number
      // directly, so 1 day, 2 hours and 5 minutes prints as "1day 2hours 5minutes".
      return new PeriodFormatterBuilder().printZeroRarelyFirst()
                                   .appendYears().appendSuffix("year ", "years ")
                                   .appendMonths().appendSuffix("month ", "months ")
                                   .appendDays().appendSuffix("day ", "days ")
                                   .appendHours().appendSuffix("hour ", "hours ")
                                   .appendMinutes().appendSuffix("minute", "minutes")
                                   .toFormatter();
    }
}
