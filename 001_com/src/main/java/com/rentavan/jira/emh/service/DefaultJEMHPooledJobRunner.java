/*
 * Runs submitted jobs on a bounded thread pool, each job running as the user given to enqueue.
 * enqueue wraps the job so that on pool threads it sets up Jira thread-local state, logs and
 * swallows exceptions, and clears the user afterwards. The wrapper checks whether the caller-runs
 * fallback has put it on the submitting thread, and in that case restores that thread's previous
 * user instead. shutdown and destroy stop the pool and null it, after which startup builds a new
 * pool.
 */
package com.rentavan.jira.emh.service;

import com.atlassian.activeobjects.spi.ContextClassLoaderThreadFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJEMHPooledJobRunner implements IJEMHPooledJobRunner, DisposableBean {

	public static final int QUEUE_SIZE = 100;
	private static final Logger LOG = Logger.getLogger(DefaultJEMHPooledJobRunner.class);

	/**
	 * ThreadPoolExecutor adds threads beyond the 4 core ones only when the 100-slot queue is full,
	 * so the pool reaches 8 threads only under that backlog. Threads above the core size exit
	 * after 2 idle minutes.
	 */
	private static final int CORE_POOL_SIZE = 4 , MAX_POOL_SIZE = 8;
	private static final long KEEP_ALIVE_TIME = 2;
	
	/**
	 * Captured once, when the class loads, from the loading thread's context class loader; every
	 * worker thread gets this loader.
	 */
	private static final ClassLoader CLASS_LOADER = Thread.currentThread().getContextClassLoader();
	private static final ContextClassLoaderThreadFactory CONTEXT_CLASS_LOADER_THREAD_FACTORY = new ContextClassLoaderThreadFactory(CLASS_LOADER);
	private ThreadPoolExecutor fExecutor = null;
	private JiraAuthenticationContext fJac;
	private JiraThreadLocalUtil fJiraThreadLocalUtil;

	public class PooledThreadFactory implements ThreadFactory {
		private final AtomicInteger threadNumber = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread t = CONTEXT_CLASS_LOADER_THREAD_FACTORY.newThread(r);
			// NORM_PRIORITY is 5, so workers run at priority 9.
			t.setPriority(Thread.NORM_PRIORITY + 4);
			t.setName("JEMH-EventListener-Worker-" + threadNumber.getAndIncrement());
			LOG.debug("---JEMH JobRunner Thread Created---");
			return t;
		}
	}

	@Autowired
	public DefaultJEMHPooledJobRunner(@ComponentImport JiraAuthenticationContext jac,
			@ComponentImport JiraThreadLocalUtil jiraThreadLocalUtil) {
		this.fJac = jac;
		this.fJiraThreadLocalUtil = jiraThreadLocalUtil;
		init();
	}

	/**
	 * Builds a fresh executor. Both the constructor and startup call it, and startup does so only
	 * after a shutdown has nulled fExecutor.
	 */
	private void init() {
		// when the queue is full, jobs run on the submitting thread
		BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(QUEUE_SIZE);
		fExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME, TimeUnit.MINUTES, queue,
				new PooledThreadFactory(), new ThreadPoolExecutor.CallerRunsPolicy());
	}

	@Override
	public synchronized void enqueue(final TypedRunnable r, final Issue issue, final ApplicationUser currentUser) {
		final Thread submitter = Thread.currentThread();
		fExecutor.submit(new Runnable() {
			@Override
			public void run() {
				long start = System.currentTimeMillis();
				LOG.debug("Starting Job type [" + r.getType().name() + 
					"] about issue " + ((issue == null) ? "na" : issue.getKey()) + 
					", running as: " + ((currentUser != null) ? currentUser.getName() : "na") + " (system)");

				// CallerRunsPolicy runs this wrapper on the submitting thread when the pool is
				// saturated, and this check tells that case apart from a pool thread.
				final boolean onSubmitter = Thread.currentThread() == submitter;
				final ApplicationUser previousUser = onSubmitter ? fJac.getLoggedInUser() : null;
				if (!onSubmitter) {
					// preCall and postCall run only on pool threads, so the submitting thread's
					// own Jira thread-local state is left as it was.
					fJiraThreadLocalUtil.preCall();
				}
				try {
					// The user is set per job and cleared in finally (restored when run on the
					// submitting thread), so a pooled thread does not carry one job's user into the next.
					fJac.setLoggedInUser(currentUser);
					r.run();
				} catch (Exception ex) {
					LOG.error("Unhandled Exception in Job type [" + r.getType().name() + 
						"] about issue " + ((issue == null) ? "na" : issue.getKey()) + 
						", running as: " + ((currentUser != null) ? currentUser.getName() : "na") + " (system) : " +
						ex.getLocalizedMessage());
				} finally {
					if (onSubmitter) {
						fJac.setLoggedInUser(previousUser);
					} else {
						fJac.clearLoggedInUser();
						fJiraThreadLocalUtil.postCall(LOG, null);
					}
				}

				LOG.debug("Completed Job type [" + r.getType().name() + 
					"] about issue " + ((issue == null) ? "na" : issue.getKey()) + 
					", running as: " + ((currentUser != null) ? currentUser.getName() : "na") + " (system), took: " +
					(System.currentTimeMillis() - start) + " mS");
			}
		});
	}

	/**
	 * True while at least one worker is executing a task; queued jobs alone do not count.
	 */
	public boolean isActive() {
		return fExecutor.getActiveCount() > 0;
	}

	@Override
	public void shutdown() {
		shutdownJob();
	}

	@Override
	public void startup() {
		if (fExecutor == null) {
			LOG.debug("Starting EventListener Pooled JobRunner");
			init();
		}
	}

	/**
	 * Interrupts running jobs, drops queued ones and waits up to 30 seconds. The executor is then
	 * set to null even if the wait was interrupted, so that startup can create a new one.
	 */
	private void shutdownJob() {
		if (fExecutor != null) {
			if (!fExecutor.isShutdown()) {
				try {
					LOG.debug("Shutting down EventListener Pooled Job runner job");
					fExecutor.shutdownNow();
					fExecutor.awaitTermination(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					LOG.error("EventListener Pooled Job runner shutdown interrupted", e);
					Thread.currentThread().interrupt();
				} finally {
					fExecutor = null;
				}
			}
		}
	}

	/**
	 * Spring calls this when the bean is destroyed; it does the same as shutdown.
	 */
	public void destroy() throws Exception {
		shutdownJob();
	}
}
