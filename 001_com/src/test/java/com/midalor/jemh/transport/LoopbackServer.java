package com.midalor.jemh.transport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A server on 127.0.0.1 that a test starts in place of an outside service: it records each request
 * and answers with the status and body set for its path (200 and "{}" otherwise). Over https it
 * serves a key made for the run, which the JDK's https client trusts while the server runs.
 */
public final class LoopbackServer implements AutoCloseable
{
	/** A request received: method, path, query and body as sent, and the Authorization header. */
	public static final class Request
	{
		public final String method;
		public final String path;
		public final String query;
		public final String body;
		public final String authorization;

		Request(HttpExchange exchange) throws IOException
		{
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getPath();
			query = exchange.getRequestURI().getRawQuery();
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			try (InputStream in = exchange.getRequestBody())
			{
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	private final HttpServer fServer;
	private final SSLContext fTls;
	private final SSLSocketFactory fPreviousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final List<Request> fReceived = new CopyOnWriteArrayList<>();
	private final Map<String, Object[]> fAnswers = new ConcurrentHashMap<>();

	private LoopbackServer(HttpServer server, SSLContext tls)
	{
		fServer = server;
		fTls = tls;
		server.createContext("/", exchange -> {
			fReceived.add(new Request(exchange));
			Object[] answer = fAnswers.getOrDefault(exchange.getRequestURI().getPath(), new Object[] { 200, "{}" });
			byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders((Integer) answer[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		if (tls != null)
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		}
	}

	public static LoopbackServer start() throws IOException
	{
		return new LoopbackServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), null);
	}

	/** Over https, with a key pair for 127.0.0.1 made by the JDK's keytool for this run, trusted until it closes. */
	public static LoopbackServer startTls() throws Exception
	{
		Path keystore = Files.createTempDirectory("loopback").resolve("loopback.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
				keystore.toString(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "loopback", "-keyalg", "RSA",
				"-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "1").inheritIO().start();
		if (keytool.waitFor() != 0)
		{
			throw new IOException("keytool failed");
		}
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
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		return new LoopbackServer(server, tls);
	}

	/** The server's address followed by the path. */
	public String url(String path)
	{
		return (fTls != null ? "https" : "http") + "://127.0.0.1:" + fServer.getAddress().getPort() + path;
	}

	public void answer(String path, int status, String body)
	{
		fAnswers.put(path, new Object[] { status, body });
	}

	public List<Request> received()
	{
		return fReceived;
	}

	/** The requests received at the path, in the order they came. */
	public List<Request> received(String path)
	{
		return fReceived.stream().filter(r -> r.path.equals(path)).collect(Collectors.toList());
	}

	@Override
	public void close()
	{
		if (fTls != null)
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(fPreviousFactory);
		}
		fServer.stop(0);
	}
}
