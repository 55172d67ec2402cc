/*
 * Pairs an event ID with a mutable map of named values, which callers fill via addToMap and read
 * back through the same live map.
 */
package com.rentavan.jira.emh.engine;

import java.util.HashMap;
import java.util.Map;

public class EMHEventWrapper
{
	private final Long fEvent;
	private final Map<String,Object> fMap = new HashMap<String,Object>();
	public EMHEventWrapper(Long eventID) {
		fEvent = eventID;
	}
	public Long getEvent() {
		return fEvent;
	}
	public void addToMap(String key, Object value) {
		fMap.put(key, value);
	}
	public Map<String,Object> getMap() {
		return fMap;
	}
}
