/* Stand-in host (stubs/): the scheduler (atlassian-scheduler's SchedulerService and SAL's PluginScheduler): runs each scheduled job at its interval on one thread, and logs each run. */
package standin;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.status.JobDetails;

public class HostScheduler implements SchedulerService, PluginScheduler
{
	private static final Logger LOG = Logger.getLogger(HostScheduler.class);

	private final Host fHost;
	private final Map<JobRunnerKey, JobRunner> fRunners = new ConcurrentHashMap<>();
	/**
	 * Jobs are kept in memory only, so none survive a restart of the host, unlike
	 * atlassian-scheduler, which keeps its scheduled jobs in Jira's database.
	 */
	private final Map<JobId, JobConfig> fJobs = new ConcurrentHashMap<>();
	private final Map<String, Runnable> fPluginJobs = new ConcurrentHashMap<>();
	private final Map<String, long[]> fPluginJobTimes = new ConcurrentHashMap<>();
	private final Map<String, ScheduledFuture<?>> fFutures = new ConcurrentHashMap<>();
	private ScheduledExecutorService fExecutor;

	public HostScheduler(Host host)
	{
		fHost = host;
	}

	/** Starts running the jobs scheduled so far and those scheduled from now on. */
	public synchronized void start()
	{
		// Every job here shares one daemon thread, so a long run holds back the others and no two
		// ever overlap, unlike Jira's scheduler, which runs jobs on a pool of worker threads.
		fExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "host-scheduler");
			t.setDaemon(true);
			return t;
		});
		fJobs.forEach(this::plan);
		fPluginJobs.keySet().forEach(this::planPluginJob);
	}

	public synchronized void stop()
	{
		if (fExecutor != null)
		{
			fExecutor.shutdownNow();
			fExecutor = null;
		}
		fFutures.clear();
	}

	@Override
	public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner)
	{
		fRunners.put(jobRunnerKey, jobRunner);
	}

	@Override
	public void unregisterJobRunner(JobRunnerKey jobRunnerKey)
	{
		fRunners.remove(jobRunnerKey);
	}

	@Override
	public synchronized void scheduleJob(JobId jobId, JobConfig jobConfig)
	{
		unscheduleJob(jobId);
		fJobs.put(jobId, jobConfig);
		plan(jobId, jobConfig);
	}

	@Override
	public synchronized void unscheduleJob(JobId jobId)
	{
		fJobs.remove(jobId);
		ScheduledFuture<?> future = fFutures.remove("job:" + jobId);
		if (future != null)
		{
			future.cancel(false);
		}
	}

	@Override
	public JobDetails getJobDetails(JobId jobId)
	{
		JobConfig config = fJobs.get(jobId);
		// The details answer only with the job's runner key, while atlassian-scheduler's details
		// also give the job's schedule, next run time and parameters.
		return config == null ? null : config::getJobRunnerKey;
	}

	@Override
	public synchronized void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap, Date startTime, long repeatInterval)
	{
		Runnable run = () -> {
			try
			{
				LOG.info("Job " + jobKey + " runs");
				jobClass.getDeclaredConstructor().newInstance().execute(jobDataMap);
			}
			catch (Exception e)
			{
				LOG.error("Job " + jobKey + " failed", e);
			}
		};
		fPluginJobs.put(jobKey, run);
		fPluginJobTimes.put(jobKey, new long[] { startTime == null ? 0 : startTime.getTime(), repeatInterval });
		planPluginJob(jobKey);
	}

	@Override
	public synchronized void unscheduleJob(String jobKey)
	{
		if (fPluginJobs.remove(jobKey) == null)
		{
			throw new IllegalArgumentException("No job " + jobKey);
		}
		fPluginJobTimes.remove(jobKey);
		ScheduledFuture<?> future = fFutures.remove("plugin:" + jobKey);
		if (future != null)
		{
			future.cancel(false);
		}
	}

	private void planPluginJob(String jobKey)
	{
		ScheduledFuture<?> old = fFutures.remove("plugin:" + jobKey);
		if (old != null)
		{
			old.cancel(false);
		}
		if (fExecutor != null)
		{
			long[] times = fPluginJobTimes.get(jobKey);
			long delay = Math.max(0, times[0] - System.currentTimeMillis());
			Runnable run = fPluginJobs.get(jobKey);
			fFutures.put("plugin:" + jobKey, times[1] > 0 ? fExecutor.scheduleAtFixedRate(run, delay, times[1], TimeUnit.MILLISECONDS)
					: fExecutor.schedule(run, delay, TimeUnit.MILLISECONDS));
		}
	}

	private void plan(JobId jobId, JobConfig config)
	{
		if (fExecutor == null)
		{
			return;
		}
		Date first = config.getSchedule().getFirstRunTime();
		long delay = Math.max(0, first == null ? 0 : first.getTime() - System.currentTimeMillis());
		long interval = config.getSchedule().getIntervalMillis();
		Runnable run = () -> runJob(jobId);
		fFutures.put("job:" + jobId, interval > 0 ? fExecutor.scheduleAtFixedRate(run, delay, interval, TimeUnit.MILLISECONDS)
				: fExecutor.schedule(run, delay, TimeUnit.MILLISECONDS));
	}

	/** Runs a scheduled job now, as the scheduler does at its time; returns the runner's response (null when it has no runner). */
	public JobRunnerResponse runJob(JobId jobId)
	{
		JobConfig config = fJobs.get(jobId);
		JobRunner runner = config == null ? null : fRunners.get(config.getJobRunnerKey());
		if (runner == null)
		{
			LOG.warn("Job " + jobId + " has no runner");
			return null;
		}
		LOG.info("Job " + jobId + " runs (" + config.getJobRunnerKey() + ")");
		try
		{
			JobRunnerResponse response = runner.runJob(new JobRunnerRequest()
			{
				@Override
				public JobId getJobId()
				{
					return jobId;
				}

				public JobConfig getJobConfig()
				{
					return config;
				}
			});
			LOG.info("Job " + jobId + " done" + (response != null && response.getMessage() != null ? ": " + response.getMessage() : ""));
			return response;
		}
		catch (RuntimeException e)
		{
			LOG.error("Job " + jobId + " failed", e);
			return JobRunnerResponse.failed(e);
		}
	}

	/** Runs a job scheduled through the SAL scheduler now. */
	public void runPluginJob(String jobKey)
	{
		Runnable run = fPluginJobs.get(jobKey);
		if (run != null)
		{
			run.run();
		}
	}

	/** The ids of the scheduled jobs. */
	public java.util.Set<JobId> getJobIds()
	{
		return fJobs.keySet();
	}

	/** The keys of the jobs scheduled through the SAL scheduler. */
	public java.util.Set<String> getPluginJobKeys()
	{
		return fPluginJobs.keySet();
	}
}
