/*
 * Runs a small TCP listener inside a JIRA service so that an outside client can ask for the POP
 * and IMAP mail services that use the EMH handlers to be run at once. Each call of run() starts
 * the listener thread if there is none, then blocks while checking every 15 minutes that it is
 * still alive. init() reads the port and, on a restart flag, closes the shared socket and drops
 * the thread so the next run() builds a new one. The listener reads a request in Properties format
 * ending with a 0xFF byte, and on cmd=poke triggers each matching idle service and writes
 * per-server results back, again followed by 0xFF.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.configurable.ObjectConfiguration;
import com.atlassian.configurable.ObjectConfigurationException;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.service.AbstractService;
import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.MailServer;
import com.atlassian.mail.server.MailServerManager;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.net.ServerSocketFactory;

import org.apache.log4j.Logger;

public class EMHPokerService extends AbstractService implements Runnable {

	private static final Logger LOG;
	private static final String KEY_EMH_POKER_SERVICE_RESTART = "restart";
	private static final String KEY_EMH_POKER_SERVICE_PORT = "port";
	private static final String POKER_CONFIG_PATH = "services/com/rentavan/jira/emh/service/emhservice.xml";
	private static final int DEFAULT_SERVER_PORT = 7777;
	/**
	 * Static, so it is shared by every instance of the service: init() on any instance closes
	 * whatever listener socket is current, which makes the blocked accept() fail and ends that
	 * listener's loop.
	 */
	private static ServerSocket gServerSocket = null;

	/**
	 * Cap on the request bytes read from one connection; anything beyond it is not read.
	 */
	private static final int MAX_INBOUND_PROPERTY_SIZE = 1024;
	/**
	 * Port from configuration; stays 0 when none is configured, and getServerPort() turns any
	 * value of 1024 or less into 7777.
	 */
	private int gServerPort;
	private Thread.UncaughtExceptionHandler fUncaughtExceptionHandler;
	/**
	 * Listener thread; null until run() creates it, and null again after a restart request in
	 * init().
	 */
	private Thread gThread;

	static {
		LOG = Logger.getLogger(EMHPokerService.class);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void run() {
		// After init() has set gThread to null, this is where a restart takes effect.
		if (gThread == null) {
			gThread = createServiceThread();
		}
		// Holds the calling thread here for the listener's lifetime, rechecking every 15 minutes;
		// once the listener has died the call returns.
		while (gThread != null && gThread.isAlive()) {
			try {
				Thread.sleep(1000 * 60 * 15); // every 15 minutes make sure the job is still up
			} catch (InterruptedException e1) {
				e1.printStackTrace();
				LOG.info("run() got InterruptedException, probably due to threading during shutdown.");
				// Restores the interrupt flag so the caller can see it, then returns without
				// waiting on the listener.
				Thread.currentThread().interrupt();
				return;
			} catch (NullPointerException npe) {
				LOG.info("run() got NPE, probably due to threading during shutdowns.");
			}
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void init(PropertySet props) throws ObjectConfigurationException {
		LOG.info("init()");
		super.init(props);
		// A true restart flag is consumed: it is removed from the stored properties so the next
		// init() does not restart again.
		String restart = props.getString(KEY_EMH_POKER_SERVICE_RESTART);
		if (restart != null && Boolean.parseBoolean(restart)) {
			LOG.info("Got a restart trigger");
			props.remove(KEY_EMH_POKER_SERVICE_RESTART);
			if (gServerSocket != null) {
				try {
					// Closing the socket makes the listener's blocked accept() throw, and because
					// the socket is then closed its loop ends.
					gServerSocket.close();
				} catch (IOException e) {
					LOG.warn("Unable to close EMH Service socket: " + e.getLocalizedMessage());
				}
			}
			if (gThread != null) {
				gThread.interrupt();
				// Setting the reference to null, not just interrupting, is what lets the next
				// run() create a fresh listener instead of watching the old one.
				gThread = null;
			}
			LOG.info("Waiting on next service check to restart.");
		}
		String portStr = props.getString(KEY_EMH_POKER_SERVICE_PORT);
		if (portStr != null && portStr.trim().length() > 0) {
			try {
				this.gServerPort = Integer.parseInt(portStr);
				// Ports below 1024 fall back to 7777, e.g. "80" becomes 7777; "1024" passes this
				// check but getServerPort() still turns it into 7777.
				if ( gServerPort < 1024) {
					LOG.warn("Listening in ports < 1024 (requested was " + gServerPort + ") is not adviseable as it would require elevated privileges.  Using Default port: " + DEFAULT_SERVER_PORT);
					gServerPort = DEFAULT_SERVER_PORT;
				}
			} catch (NumberFormatException nfe) {
				// Non-numeric text such as "abc" fails the configuration outright instead of
				// falling back to the default.
				throw new ObjectConfigurationException(
					"Illegal value provided for port, must be numeric, and >1024 to be used");
			}
		} else {
			// With no port given, the default is written back to the stored properties while
			// gServerPort stays 0, which getServerPort() maps to 7777.
			props.setString(KEY_EMH_POKER_SERVICE_PORT, String.valueOf(DEFAULT_SERVER_PORT));
		}
	}

	private int getServerPort() {
		// Normalizes on read: 0 (unset) and anything up to 1024 become 7777, and the field is
		// updated so later reads agree.
		if (gServerPort <= 1024) {
			gServerPort = DEFAULT_SERVER_PORT;
		}
		return gServerPort;
	}

	@Override
	public ObjectConfiguration getObjectConfiguration() throws ObjectConfigurationException {
		// Each configurable key maps to itself; the field descriptions come from the XML at
		// POKER_CONFIG_PATH under the id JIRAEMHSERVICE.
		Map<String, String[]> pmap = new HashMap<String, String[]>();
		pmap.put(KEY_EMH_POKER_SERVICE_PORT, new String[] { KEY_EMH_POKER_SERVICE_PORT
		});
		pmap.put(KEY_EMH_POKER_SERVICE_RESTART, new String[] { KEY_EMH_POKER_SERVICE_RESTART
		});
		ObjectConfiguration config = getObjectConfiguration(
			"JIRAEMHSERVICE", POKER_CONFIG_PATH, pmap);
		return config;
	}

	/**
	 * Create, Initialize and run the thread the will monitor for inbound connections
	 *
	 * @return the started service thread
	 */
	private Thread createServiceThread() {
		Runnable runner = new Runnable() {

			@SuppressWarnings("rawtypes")
			public void run() {
				LOG.info("Creating EMH Service socket listener on :" + gServerPort);
				ServerSocketFactory serverSocketFactory = null;
				try {
					serverSocketFactory = ServerSocketFactory.getDefault();
					final ServerSocket serverSocket = serverSocketFactory.createServerSocket(getServerPort());
					// Published to the static field so that init() can close it from another
					// thread and so stop this loop.
					gServerSocket = serverSocket;
					while (!serverSocket.isClosed()) {
						Socket aClientPoker = null;
						// Created per connection, so each client gets only its own results; the
						// finally block sends it even when nothing was added or handling failed.
						Properties responseProps = new Properties();
						try {
							aClientPoker = serverSocket.accept();
							if (aClientPoker != null && aClientPoker.isConnected()) {
								Properties requestProps = new Properties();
								LOG.info("Loading inbound config");
								loadProperties(requestProps, aClientPoker);
								LOG.info("Inbound config loaded");
								String cmd = (String) requestProps.getProperty(PROPERTY_KEYS.CMD);
								// Any other or missing cmd still gets a reply: an empty property
								// list followed by the trailer byte.
								if (cmd != null && cmd.equalsIgnoreCase(PROPERTY_VALUES.POKE)) {
									LOG.info("processing POKE: " + cmd);
									handlePoke(aClientPoker, requestProps, responseProps);
								}
							}
						} catch (Exception ex) {
							LOG.error("something went wrong: " + ex.getLocalizedMessage());
							// Failures outside the per-server handling are reported under index
							// -1, e.g. server.-1.status=ERROR.
							addExceptionDetails(ex, null, responseProps,
								"createServiceThread() had an Uncaught Exception", -1);
							ex.printStackTrace();
						} finally {
							if (aClientPoker != null && !aClientPoker.isClosed() && responseProps != null) {
								try {
									LOG.debug("Writing response to client");
									responseProps.store(aClientPoker.getOutputStream(), null);
									// write(int) sends the low 8 bits, so this is the byte 0xFF;
									// read back as a signed byte it equals END_OF_STREAM (-1),
									// which is how loadProperties() tells that a message is
									// complete.
									aClientPoker.getOutputStream().write((char) -1); // pump a trailer byte to signal the end of input to reader
									aClientPoker.getOutputStream().flush();
									// One request and one response per connection: the socket is
									// closed after the reply, and again in the catch if writing
									// fails.
									aClientPoker.close();
									LOG.debug("Socket closed");
								} catch (IOException e) {
									e.printStackTrace();
									try {
										aClientPoker.close();
									} catch (IOException ce) {
										ce.printStackTrace();
									}
								}
							}
						}
					}
				} catch (IOException e) {
					// An IOException here, such as the port already being bound, ends this thread
					// without a listener, and run() returns at its next check.
					e.printStackTrace();
				}
			}

			@SuppressWarnings("rawtypes")
			private void handlePoke(Socket aClientPoker, Properties requestProps, Properties responseProps) {
				LOG.info("Got a poke from: " + aClientPoker.getRemoteSocketAddress());
				ComponentManager cm = ComponentManager.getInstance();
				MailServerManager msm = cm.getMailServerManager();
				ServiceManager theServiceManager = (ServiceManager) ComponentManager.getComponentInstanceOfType(ServiceManager.class);
				Collection services = theServiceManager.getServices();
				int serverIdx = 0;
				MailServer ms = null;
				Long popServerID = null;
				for (Iterator iterator = services.iterator(); iterator.hasNext();) {
					JiraServiceContainer aService = (JiraServiceContainer) iterator.next();
					String serviceClass = aService.getServiceClass();
					// Reset for each service so a mail server found for an earlier service is not
					// reported for this one.
					popServerID = null;
					ms = null;
					// Matching is by class-name suffix only, so any service class whose name ends
					// in PopService or ImapService is picked up here.
					if (serviceClass.endsWith("PopService") || serviceClass.endsWith("ImapService")) {
						LOG.info("found service: " + serviceClass);
						String handler = null;
						try {
							handler = aService.getProperty("handler");
							if (isEMHHandler(handler)) {
								Exception ex = null;
								// POP services keep their mail server id under popserver, the rest
								// here under imapserver; a MailException from getMailServer() is
								// not caught here and goes to the outer catch, skipping the run.
								if (serviceClass.endsWith("PopService")) {
									try {
										popServerID = aService.getLongProperty("popserver");
										ms = msm.getMailServer(popServerID);
									} catch (ObjectConfigurationException e1) {
										ex = e1;
									}
								} else {
									try {
										popServerID = aService.getLongProperty("imapserver");
										ms = msm.getMailServer(popServerID);
									} catch (ObjectConfigurationException e1) {
										ex = e1;
									}
								}
								try {
									// Only an idle, usable service is run, so a poke does not
									// start a service that is already running; setLastRun()
									// records this run on the service.
									if (!aService.isRunning() && aService.isUsable()) {
										LOG.info("Triggering POP/IMAP service");
										aService.setLastRun();
										aService.run();
										LOG.info("POP/IMAP service complete");
									} else {
										LOG.warn("Unable to trigger service, its already running or is not usable");
									}
								} catch (Exception e) {
									LOG.error(
										"Unable to retrieve POP Mail Servers list: " + e.getLocalizedMessage());
									ex = e;
								} finally {
									// An OK block needs both no exception and a found mail server;
									// a missing server is reported as ERROR with the message
									// MailServer not found.
									if (ex == null) {
										if (ms != null) {
											responseProps.put(
												"server." + serverIdx + ".name", ms.getName() != null ? ms.getName() : "null");
											responseProps.put(
												"server." + serverIdx + ".description",
												ms.getDescription() != null ? ms.getDescription() : "null");
											responseProps.put(
												"server." + serverIdx + ".hostname",
												ms.getHostname() != null ? ms.getHostname() : "null");
											responseProps.put("server." + serverIdx + ".handler", handler != null ? handler : "null");
											responseProps.put("server." + serverIdx + ".status", "OK");
										} else {
											addExceptionDetails(
												new Exception("MailServer not found"), null, responseProps, handler, serverIdx);
										}
									} else {
										addExceptionDetails(ex, ms, responseProps, handler, serverIdx);
									}
									// Advanced in finally so each service that reaches this block
									// uses up one index whether it succeeded or failed.
									serverIdx++;
								}
							}
						} catch (ObjectConfigurationException e2) {
							LOG.error("ObjectConfigurationException - " + e2.getLocalizedMessage());
							addExceptionDetails(e2, ms, responseProps, handler, serverIdx);
							e2.printStackTrace();
						} catch (MailException e3) {
							LOG.error("MailException - " + e3.getLocalizedMessage());
							addExceptionDetails(e3, ms, responseProps, handler, serverIdx);
							e3.printStackTrace();
						}
					}
				}
			}

			// Writes an ERROR block for one index: the server details when a server is known, the
			// handler when known, the exception class and message, and only the top stack frame.
			private void addExceptionDetails(Exception ex, MailServer ms, Properties responseProps, String handler, int serverIdx) {
				if (ms != null) {
					responseProps.put("server." + serverIdx + ".name", String.valueOf(ms.getName()));
					responseProps.put("server." + serverIdx + ".description", String.valueOf(ms.getDescription()));
					responseProps.put("server." + serverIdx + ".hostname", String.valueOf(ms.getHostname()));
				}
				if (handler != null) {
					responseProps.put("server." + serverIdx + ".handler", handler);
				}
				responseProps.put("server." + serverIdx + ".status", "ERROR");
				responseProps.put("server." + serverIdx + ".exceptionClass", ex.getClass().getName());
				responseProps.put("server." + serverIdx + ".exceptionMessage", ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "null");
				responseProps.put("server." + serverIdx + ".exceptionStack", ex.getStackTrace()[0].toString());
			}

			/**
			 * Determine if the supplied handler is one of the known EMH Handler classes.
			 */
			private boolean isEMHHandler(String handler) {
				boolean isEMH = false;
				// Compared with the fully qualified names of the two handler classes, ignoring
				// case.
				if (handler.equalsIgnoreCase(CreateOrCommentHandler.class.getName())) {
					isEMH = true;
				} else if (handler.equalsIgnoreCase(EMHIssueHandler.class.getName())) {
					isEMH = true;
				}
				return isEMH;
			}

			// Polls available() every 250 ms instead of blocking on read, until the last byte read
			// is 0xFF, 1024 bytes have arrived, or 30 seconds have passed.
			private void loadProperties(Properties properties, Socket clientPoker) {
				LOG.info("loading Properties");
				byte[] cmdBuff = new byte[MAX_INBOUND_PROPERTY_SIZE];
				try {
					InputStream is = clientPoker.getInputStream();
					long startTime = System.currentTimeMillis();
					boolean isTimedOut = false;
					int ch = 0, idx = 0, avail;
					boolean validSize;
					do {
						avail = is.available();
						// If the waiting bytes would reach the cap, only enough to fill the buffer
						// is read: with idx 1000 and 30 bytes waiting, 24 are read and idx becomes
						// 1024, which ends the loop.
						validSize = idx + avail < MAX_INBOUND_PROPERTY_SIZE;
						if (avail > 0) {
							if (validSize) {
								is.read(cmdBuff, idx, avail);
								idx += avail;
							} else {
								is.read(cmdBuff, idx, MAX_INBOUND_PROPERTY_SIZE - idx);
								idx = MAX_INBOUND_PROPERTY_SIZE;
							}
							// Only the last byte of each chunk is checked, so the trailer must be
							// the final byte the client sends before it waits for the reply.
							ch = cmdBuff[idx - 1];
						} else { // only nap if the block half way through the buffer...
							if (validSize) {
								Thread.sleep(250);
							}
						}
						isTimedOut = System.currentTimeMillis() - startTime > 1000 * 30;
					} while (ch != END_OF_STREAM && idx < MAX_INBOUND_PROPERTY_SIZE && !isTimedOut);
					if (idx > 0) {
						LOG.info("Properties received, loading locally");
						// The final byte is left out as the trailer, whichever of the three
						// conditions ended the loop.
						byte[] exactBuff = new byte[idx - 1];
						System.arraycopy(cmdBuff, 0, exactBuff, 0, exactBuff.length);
						InputStream bis = new ByteArrayInputStream(exactBuff);
						// Properties.load reads ISO 8859-1 key=value lines, e.g. cmd=poke.
						properties.load(bis);
						Iterator iterator = properties.keySet().iterator();
						while (iterator.hasNext()) {
							String aKey = (String) iterator.next();
							LOG.info("Got inbound property: " + aKey + " = " + properties.getProperty(aKey));
						}
					} else {
						// No bytes within 30 seconds leaves the properties empty, so the caller
						// finds no cmd and sends back an empty reply.
						LOG.info("No inbound key/values sent, timed out.");
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		};
		// Building the name calls getServerPort(), which normalizes gServerPort before the
		// listener logs and binds it.
		Thread t = new Thread(runner, "EMH Service Thread on :" + getServerPort());
		// Daemon, so the listener on its own does not keep the JVM running.
		t.setDaemon(true);
		// Gives the listener the creating thread's context class loader, so class lookups from the
		// listener resolve as they would on the service thread.
		t.setContextClassLoader(Thread.currentThread().getContextClassLoader());
		// Uncaught errors are only logged; the thread then ends and run() returns at its next
		// check.
		t.setUncaughtExceptionHandler(getUncaughtExceptionHandler());
		t.start();
		return t;
	}

	private Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
		// Created once per service instance and reused for any later listener thread.
		if (fUncaughtExceptionHandler == null) {
			fUncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

				public void uncaughtException(Thread t, Throwable e) {
					LOG.error("OOps, failed: " + t.getName() + " with: " + e.getLocalizedMessage());
				}

			};
		}
		return fUncaughtExceptionHandler;
	}

	/**
	 * Request key holding the command; its one acted-on value, POKE below, is compared ignoring
	 * case.
	 */
	private static final class PROPERTY_KEYS {

		public static final String CMD = "cmd";
	}

	private static final class PROPERTY_VALUES {

		public static final String POKE = "poke";
	}

	/**
	 * -1 is the signed value of the byte 0xFF, the trailer that ends each message in both
	 * directions.
	 */
	private static final int END_OF_STREAM = -1;
}
