package com.rentavan.jira.emh.service;

/**
 * Contains the outcome of an inbound message over a specific event selector i.e. how is processing to continue.
 */
public class EventSelectorResult {
	
	public enum EventBroadcastMethod {
		// when an inbound mail has ran over an event selector, there are two 'states' for continuing processing
		// #1 the event selector asked that it is entirely replaced by another event
		// #2 the event selector asked that an additional event (derived) be ran in addition to the one which fired originally
		useDerivedEventInstead,
		useDerivedEventAsWell
	}
	
	private boolean ignoreEvent;
	/**
	 * Defaults to 0 until set.
	 */
	private int targetEventId;
	/**
	 * Stays null until the setter is called.
	 */
	private EventBroadcastMethod eventBroadcastMethod;
	private String reason;
	private boolean isIgnoreUnsentAttachments;
	
	public int getTargetEventId() {
		return targetEventId;
	}
	public void setTargetEventId(int targetEventId) {
		this.targetEventId = targetEventId;
	}
	public EventBroadcastMethod getEventBroadcastMethod() {
		return eventBroadcastMethod;
	}
	public void setEventBroadcastMethod(String eventBroadcastMethod) {
		// The text must match a constant name exactly, such as "useDerivedEventAsWell". Anything
		// else throws IllegalArgumentException, and null throws NullPointerException.
		this.eventBroadcastMethod = EventBroadcastMethod.valueOf(eventBroadcastMethod);
	}
	public boolean isIgnoreEvent() {
		return ignoreEvent;
	}
	public void setIgnoreEvent(boolean ignoreEvent) {
		this.ignoreEvent = ignoreEvent;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public boolean isIgnoreUnsentAttachments() {
		return isIgnoreUnsentAttachments;
	}
	public void setIgnoreUnsentAttachments(boolean ignoreAtts) {
		this.isIgnoreUnsentAttachments = ignoreAtts;
	}
    
}
