/*
 * Talks to the HipChat v1 REST API using the base URL, API key, sender name and default room given
 * at construction. Each read call builds a GET URL carrying the URL-encoded key and reads the
 * whole response into a string. It then scans the JSON tokens for one named field and binds that
 * field's value to model objects with a shared Jackson mapper. Returned Room and History objects
 * get this client through setApi, so they can make further calls. sendMessage instead POSTs a
 * form-encoded body, and assertConnectivity is built on the name lookup of the default room.
 */
package com.rentavan.jira.emh.transport.hipchat.client;

import com.rentavan.jira.emh.api.extension.command.CommandResult;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider;
import com.rentavan.jira.emh.api.extension.transport.TransportException;
import com.rentavan.jira.emh.transport.hipchat.model.History;
import com.rentavan.jira.emh.transport.hipchat.model.Room;
import com.rentavan.jira.emh.transport.hipchat.model.User;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class JEMHHipChatClientImpl implements JEMHHipChatAPI {
	/**
	 * Shared static mapper set to ignore JSON properties that have no matching model field, so
	 * extra fields in a response don't fail binding.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
			.configure(
					DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);

	private String fApiKey;
	private String fUserName;
	private String fRoomName;
	private String fBaseUrl;

	public JEMHHipChatClientImpl(String baseurl, String apiKey, String userName,
			String defaultRoom) {
		fBaseUrl = baseurl;
		fApiKey = apiKey;
		fUserName = userName;
		fRoomName = defaultRoom;

		// Each argument is checked for null in this order, and the first missing one aborts
		// construction with a RuntimeException; empty strings are accepted.
		if (fBaseUrl == null) {
			throw new RuntimeException("No BaseUrl set");
		}

		if (fApiKey == null) {
			throw new RuntimeException("No API Key set");
		}

		if (fUserName == null) {
			throw new RuntimeException("No UserName set");
		}

		if (fRoomName == null) {
			throw new RuntimeException("No Room set");
		}

	}

	@Override
	public Collection<Room> getRoomList() throws TransportException {
		Collection<Room> rooms = null;
		try {
			String url = fBaseUrl + "/v1/rooms/list?auth_token="
					+ URLEncoder.encode(fApiKey, "UTF-8");
			URLConnection urlc = new URL(url).openConnection();

			String response = IOUtils.toString(urlc.getInputStream());

			JsonParser jsonParser = OBJECT_MAPPER.getJsonFactory()
					.createJsonParser(response);
			// Reads tokens until an END_OBJECT is reached. When the current field name is rooms,
			// nextValue steps onto its array and readValueAs binds and consumes it. If the field
			// never appears, null is returned.
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

				if ("rooms".equals(jsonParser.getCurrentName())) {
					jsonParser.nextValue();
					rooms = (Collection<Room>) jsonParser.readValueAs(new TypeReference<List<Room>>() {
					});
				}
			}

		} catch (IOException ioe) {
			throw new TransportException("IO problem getting room list", ioe);
		}
		return rooms;
	}

	@Override
	public Collection<User> getUsers() throws TransportException {
		Collection<User> users = null;
		try {
			String url = fBaseUrl + "/v1/users/list?auth_token="
					+ URLEncoder.encode(fApiKey, "UTF-8");
			URLConnection urlc = new URL(url).openConnection();

			String response = IOUtils.toString(urlc.getInputStream());

			JsonParser jsonParser = OBJECT_MAPPER.getJsonFactory()
					.createJsonParser(response);
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

				// Same token scan as getRoomList, keyed on the users field.
				if ("users".equals(jsonParser.getCurrentName())) {
					jsonParser.nextValue();
					users = (Collection<User>) jsonParser.readValueAs(new TypeReference<List<User>>() {
					});
				}
			}

		} catch (IOException ioe) {
			throw new TransportException("IO problem getting user list", ioe);
		}

		return users;
	}

	@Override
	public User getUser(long userid) throws TransportException {
		User user = null;
		try {
			String url = fBaseUrl + "/v1/users/show?user_id=" + userid
					+ "&auth_token=" + URLEncoder.encode(fApiKey, "UTF-8");
			URLConnection urlc = new URL(url).openConnection();

			String response = IOUtils.toString(urlc.getInputStream());

			JsonParser jsonParser = OBJECT_MAPPER.getJsonFactory()
					.createJsonParser(response);
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

				// The user field holds a single object rather than an array, so it binds to one
				// User.
				if ("user".equals(jsonParser.getCurrentName())) {
					jsonParser.nextValue();
					user = (User) jsonParser.readValueAs(new TypeReference<User>() {
					});
				}
			}

		} catch (IOException ioe) {
			throw new TransportException(
					"IO problem looking up user:" + userid, ioe);
		}

		return user;
	}

	@Override
	public Collection<History> getHistory(Room room) throws TransportException {
		Collection<History> history = null;
		try {
			// The room gets this client before the request is made.
			room.setApi(this);

			String url = fBaseUrl + "/v1/rooms/history?auth_token="
					+ URLEncoder.encode(fApiKey, "UTF-8") + "&room_id="
					+ room.getRoomId().longValue() + "&date=recent";
			URLConnection urlc = new URL(url).openConnection();

			String response = IOUtils.toString(urlc.getInputStream());

			JsonParser jsonParser = OBJECT_MAPPER.getJsonFactory()
					.createJsonParser(response);
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

				if ("messages".equals(jsonParser.getCurrentName())) {
					jsonParser.nextValue();
					history = (Collection<History>) jsonParser.readValueAs(new TypeReference<List<History>>() {
					});
				}
			}

			// we have to inject the new api object and the room into the objects
			// as we compose them.
			Iterator<History> iterator = history.iterator();
			while (iterator.hasNext()) {
				History historyItem = iterator.next();
				historyItem.setApi(this);
				historyItem.setRoom(room);
			}
		} catch (IOException ioe) {
			throw new TransportException("IO problem", ioe);
		}

		return history;
	}

	@Override
	public String sendMessage(Room room, String message,
			IJEMHTransportProvider.TransportContentType message_format, boolean notifyClients,
			CommandResult.COLOUR colour) throws TransportException {
		String responseText = null;
		try {
			String url = fBaseUrl + "/v1/rooms/message?auth_token=" + fApiKey;
			HttpsURLConnection urlc = (HttpsURLConnection) new URL(url)
					.openConnection();

			// Read timeout is 10 s and connect timeout 15 s; doOutput must be set before
			// getOutputStream so the body can be written.
			urlc.setReadTimeout(10000 /* milliseconds */);
			urlc.setConnectTimeout(15000 /* milliseconds */);
			urlc.setRequestMethod("POST");
			urlc.setDoInput(true);
			urlc.setDoOutput(true);

			// add post parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Parameters are sent in the order added; color is added only when a colour is given
			// and is otherwise left out of the body.
			params.add(new NameValuePair("room_id", "" + room.getRoomId().longValue()));
			params.add(new NameValuePair("from", fUserName));
			params.add(new NameValuePair("message", message));
			params.add(new NameValuePair("message_format", message_format
					.name()));
			params.add(new NameValuePair("notify", "" + notifyClients));
			if (colour != null) {
				params.add(new NameValuePair("color", colour.name()));
			}

			// Closing the writer at the end of this block flushes the encoded body before
			// getInputStream sends the request and waits. The raw response text is returned
			// unparsed.
			try (OutputStream os = urlc.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
				writer.write(getQuery(params));
			}

			responseText = IOUtils.toString(urlc.getInputStream());
		} catch (IOException e) {
			throw new TransportException("IO problem sending message ", e);
		}
		return responseText;
	}

	/**
	 * Builds a form-encoded string in which each name and value is URL-encoded as UTF-8 and pairs
	 * are joined by "&". For the pairs (room_id, 42) and (notify, false) it yields
	 * "room_id=42&notify=false".
	 */
	private String getQuery(List<NameValuePair> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (NameValuePair pair : params) {
			// Only the first pair gets no separator in front of it.
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}

		return result.toString();
	}

	@Override
	public Room getRoom(long roomId) throws TransportException {
		Room room = null;
		try {
			String url = fBaseUrl + "/v1/rooms/show?room_id=" + roomId
					+ "&auth_token=" + URLEncoder.encode(fApiKey, "UTF-8");
			URLConnection urlc = new URL(url).openConnection();

			String response = IOUtils.toString(urlc.getInputStream());
			JsonParser jsonParser = OBJECT_MAPPER.getJsonFactory()
					.createJsonParser(response);
			while (jsonParser.nextToken() != JsonToken.END_OBJECT) {

				// The room object is bound and given this client; if the field is absent, null is
				// returned.
				if ("room".equals(jsonParser.getCurrentName())) {
					jsonParser.nextValue();
					room = jsonParser.readValueAs(Room.class);
					room.setApi(this);
				}
			}
		} catch (MalformedURLException e) {
			// A malformed base URL gets its own message, separate from other IO failures.
			throw new TransportException(
					"URL format problem, unable to get room " + roomId, e);

		} catch (IOException e) {
			throw new TransportException(
					"IO problem, unable to get room " + roomId, e);
		}
		return room;
	}

	@Override
	public Room getRoom(String room) throws TransportException {
		// Fetches the full room list and scans it for an exact, case-sensitive name match. The
		// first match gets this client and is returned; otherwise the result is null.
		Collection<Room> rooms = getRoomList();
		Room theRoom = null;
		
		Iterator<Room> iterator = rooms.iterator();
		while (iterator.hasNext()) {
			Room aRoom = iterator.next();
			
			if (aRoom.getName().equals(room)) {
				theRoom = aRoom;
				theRoom.setApi(this);
				break;
			}
		}
		
		return theRoom;
	}
	
	@Override
	public boolean assertConnectivity() throws TransportException {
		boolean ret = false;
		// Returns true only when the default room name resolves to a room; request failures
		// propagate as TransportException rather than returning false.
		Room r = getRoom(fRoomName);
		if (r != null) ret = true;
		return ret;
	}

}
