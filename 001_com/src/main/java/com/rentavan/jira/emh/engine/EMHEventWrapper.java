/*
 * Pairs a fixed event ID with a string-keyed map of extra values that callers add one entry at a
 * time.
 */
package com.rentavan.jira.emh.engine;

import java.util.HashMap;
import java.util.Map;

public class EMHEventWrapper {
    private final Long fEvent;
    private final Map<String, Object> fMap = new HashMap<>();

    public EMHEventWrapper(Long eventID) {
        fEvent = eventID;
    }

    public Long getEvent() {
        return fEvent;
    }

    public void addToMap( String key, Object o) {
        fMap.put(key, o);
    }

    /**
     * Returns the live map, so changes a caller makes to it change this wrapper's contents.
     */
    public Map<String, Object> getMap() {
        return fMap;
    }

}
