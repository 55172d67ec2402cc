package com.rentavan.jira.emh.transport.hipchat.model;

import com.rentavan.jira.emh.api.extension.command.CommandResult;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.api.extension.transport.UnsupportedContentTypeException;
import com.rentavan.jira.emh.transport.hipchat.client.JEMHHipChatAPI;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A room as read from JSON. Jackson builds it from room_id and name only.
 */
public class Room {

    private final Long roomId;
    private final String name;

    /**
     * The api is not in the JSON. The client sets it before handing the room out, and
     * sendMessage posts through it.
     */
    private JEMHHipChatAPI fApi;

    @JsonCreator
    public Room(@JsonProperty("room_id") Long roomId,
            @JsonProperty("name") String name) {
        this.roomId = roomId;
        this.name = name;
    }

    public Long getRoomId() {
        return this.roomId;
    }

    public String getName() {
        return this.name;
    }

    public void setApi(JEMHHipChatAPI api) {
        this.fApi = api;
    }

    /**
     * Sends the message to this room through the api that was set; returns the raw response body.
     */
    public String sendMessage(String message,
            IJEMHTransportProvider.TransportContentType format, boolean notifyClients,
            CommandResult.COLOUR colour) throws TransportException,
            UnsupportedContentTypeException {
        return this.fApi.sendMessage(this, message, format, notifyClients, colour);
    }

}
