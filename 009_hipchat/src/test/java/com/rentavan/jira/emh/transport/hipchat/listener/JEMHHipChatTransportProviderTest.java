package com.rentavan.jira.emh.transport.hipchat.listener;

import static org.junit.Assert.assertEquals;

import com.rentavan.jira.emh.api.extension.transport.DefaultTransportNotificationItem;
import com.rentavan.jira.emh.api.extension.transport.IJEMHTransportProvider.TransportContentType;
import com.rentavan.jira.emh.transport.hipchat.ao.HipChatConfigEntity;
import com.rentavan.jira.emh.transport.hipchat.ao.IHipChatAo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * A queued notification goes out as the core sends it: through send(item), to a HipChat stand-in on
 * 127.0.0.1. The client posts only over https, so the stand-in serves TLS with a key made for this run.
 */
public class JEMHHipChatTransportProviderTest {

	private static <T> T answering(Class<T> type, Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answers.get(method.getName())));
	}

	private static SSLContext loopbackTls() throws Exception {
		Path keystore = Files.createTempDirectory("hipchat-test").resolve("loopback.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "loopback",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			store.load(in, "secret".toCharArray());
		}
		Files.delete(keystore);
		Files.delete(keystore.getParent());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return tls;
	}

	private static void reply(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	@Test
	public void notificationIsPostedToTheConfiguredRoomWithTheToken() throws Exception {
		SSLContext tls = loopbackTls();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		List<String> received = new ArrayList<String>();
		server.createContext("/v1/rooms/list", exchange -> reply(exchange,
				"{\"status\":\"ok\",\"rooms\":[{\"room_id\":7,\"name\":\"Ops\",\"topic\":\"t\"},{\"room_id\":9,\"name\":\"Dev\"}]}"));
		server.createContext("/v1/rooms/message", exchange -> {
			received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			received.add(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
			reply(exchange, "{\"status\":\"sent\"}");
		});
		server.start();
		SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			HipChatConfigEntity config = answering(HipChatConfigEntity.class, Map.of(
					"getBaseUrl", "https://127.0.0.1:" + server.getAddress().getPort(), "getApiKey", "t0ken",
					"getUserName", "JEMH Bot", "getRoom", "Dev", "getContentType", "text"));
			IHipChatAo ao = answering(IHipChatAo.class, Map.of("getConfig", config));

			new JEMHHipChatTransportProvider(ao).send(new DefaultTransportNotificationItem(
					"ABC-1 created: Printer on fire & smoking", TransportContentType.text, "ppl-jemh-hipchat", 3, 1L,
					"ABC-1", 10000L, null, true));

			assertEquals(List.of("POST /v1/rooms/message?auth_token=t0ken",
					"room_id=9&from=JEMH+Bot&message=ABC-1+created%3A+Printer+on+fire+%26+smoking"
							+ "&message_format=text&notify=true&color=green"), received);
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(previous);
			server.stop(0);
		}
	}
}
