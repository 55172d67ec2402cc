package com.rentavan.jira.emh;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;

/**
 * A HipChat server on 127.0.0.1 for the HipChat transport's client, which speaks only https: TLS with
 * a key made for the run, trusted by the client while the server runs. It has room "Dev" (id 9),
 * answers the room's history with {@link #fHistory} and user 5 with {@link #fUser}, and keeps each
 * message posted to the room.
 */
final class HipChatLoopback implements AutoCloseable
{
	final List<String> fPosted = new CopyOnWriteArrayList<>();
	volatile String fHistory = "{\"messages\":[]}";
	volatile String fUser = "{\"user\":{\"user_id\":\"5\",\"name\":\"Fred\",\"email\":\"fred@example.com\"}}";
	private final HttpsServer fServer;
	private final SSLSocketFactory fPrevious = HttpsURLConnection.getDefaultSSLSocketFactory();

	HipChatLoopback() throws Exception
	{
		SSLContext tls = loopbackTls();
		fServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fServer.setHttpsConfigurator(new HttpsConfigurator(tls));
		fServer.createContext("/v1/rooms/list", exchange -> reply(exchange, "{\"status\":\"ok\",\"rooms\":[{\"room_id\":9,\"name\":\"Dev\"}]}"));
		fServer.createContext("/v1/rooms/history", exchange -> reply(exchange, fHistory));
		fServer.createContext("/v1/users/show", exchange -> reply(exchange, fUser));
		fServer.createContext("/v1/rooms/message", exchange -> {
			fPosted.add(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
			reply(exchange, "{\"status\":\"sent\"}");
		});
		fServer.start();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	String baseUrl()
	{
		return "https://127.0.0.1:" + fServer.getAddress().getPort();
	}

	@Override
	public void close()
	{
		HttpsURLConnection.setDefaultSSLSocketFactory(fPrevious);
		fServer.stop(0);
	}

	private static void reply(HttpExchange exchange, String json) throws IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static SSLContext loopbackTls() throws Exception
	{
		Path keystore = Files.createTempDirectory("hipchat-loopback").resolve("loopback.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				keystore.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "loopback", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "1").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore))
		{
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
}
