/* Host stand-in (stubs/): the agile app's PageRequests; only the members this plug-in calls. */
package com.atlassian.greenhopper.service;

public class PageRequests
{
}
