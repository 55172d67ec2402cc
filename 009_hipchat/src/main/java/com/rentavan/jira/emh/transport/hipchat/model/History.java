/*
 * Holds one chat history entry bound by Jackson through the annotated constructor from the date,
 * from and message JSON properties, which stay final; the client and room references are separate
 * mutable fields with plain setters.
 */
package com.rentavan.jira.emh.transport.hipchat.model;

import com.rentavan.jira.emh.transport.hipchat.client.JEMHHipChatAPI;

import java.sql.Timestamp;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class History {

    private final Timestamp date;
    private final User from;
    private final String message;

    /**
     * Not constructor parameters; they stay null until setApi or setRoom is called.
     */
    private JEMHHipChatAPI fApi;
    private Room fRoom;

    @JsonCreator
    public History(@JsonProperty("date") Timestamp date,
            @JsonProperty("from") User from,
            @JsonProperty("message") String message) {
        this.date = date;
        this.from = from;
        this.message = message;
    }

    public Timestamp getDate() {
        return this.date;
    }

    public User getFrom() {
        return this.from;
    }

    public String getMessage() {
        return this.message;
    }

    public void setApi(JEMHHipChatAPI api) {
        this.fApi = api;
    }

    public JEMHHipChatAPI getApi() {
        return this.fApi;
    }
    
    public void setRoom(Room room) {
        this.fRoom = room;
    }
    
    public Room getRoom() {
        return this.fRoom;
    }

}
