/*
 * Declares the HipChat operations the transport needs: listing and looking up users and rooms,
 * reading a room's history, posting a formatted message with optional notification and colour, and
 * checking connectivity. Request failures surface as TransportException, and sendMessage may also
 * reject the content type with UnsupportedContentTypeException.
 */
package com.rentavan.jira.emh.transport.hipchat.client;

import com.rentavan.jira.emh.api.extension.command.CommandResult;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.api.extension.transport.UnsupportedContentTypeException;
import com.rentavan.jira.emh.transport.hipchat.model.History;
import com.rentavan.jira.emh.transport.hipchat.model.Room;
import com.rentavan.jira.emh.transport.hipchat.model.User;

import java.util.Collection;

public interface JEMHHipChatAPI {

	public Collection<User> getUsers() throws TransportException;

	public User getUser(long userid) throws TransportException;

	public Collection<History> getHistory(Room room) throws TransportException;

	public String sendMessage(Room room, String message,
			IJEMHTransportProvider.TransportContentType message_format, boolean notifyClients,
			CommandResult.COLOUR colour) throws TransportException,
			UnsupportedContentTypeException;

	public Collection<Room> getRoomList() throws TransportException;

	public Room getRoom(long roomId) throws TransportException;

	public Room getRoom(String name) throws TransportException;

	public boolean assertConnectivity() throws TransportException;

}
