package com.rentavan.jira.emh;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import standin.Host;

/**
 * The stand-in host the tests run against: started once per test run, in-process, on a temporary
 * home folder and any free port, as the README's start command starts it. Its mail poller and
 * scheduler wait for the tests to call them.
 */
public final class StartedHost
{
	private static Host gHost;

	private StartedHost()
	{
	}

	/**
	 * Stops the host that runs, if any, and starts a new one on a new home folder: a test class
	 * that sets up its own profiles and data calls it first, in @BeforeClass.
	 */
	public static synchronized Host fresh() throws Exception
	{
		if (gHost != null)
		{
			gHost.stop();
			gHost = null;
		}
		return get();
	}

	public static synchronized Host get() throws Exception
	{
		if (gHost == null)
		{
			File home = Files.createTempDirectory("host-home").toFile();
			gHost = Host.start(home, 0, "mail.poll.seconds", "0", "scheduler.enabled", "false");
			Runtime.getRuntime().addShutdownHook(new Thread(gHost::stop));
		}
		return gHost;
	}

	/** A host service or plug-in component of the started host. */
	public static <T> T component(Class<T> type) throws Exception
	{
		return get().getComponent(type);
	}

	/** A request to the host's HTTP server as the given user (password from the settings), or anonymous when null. */
	public static HttpRequest.Builder request(String path, String user) throws Exception
	{
		HttpRequest.Builder ret = HttpRequest.newBuilder(URI.create(get().getBaseUrl() + path));
		if (user != null)
		{
			String password = get().getSettings().getUserSetting(user, "password");
			ret.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
		}
		return ret;
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws Exception
	{
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> get(String path, String user) throws Exception
	{
		return send(request(path, user).GET());
	}
}
