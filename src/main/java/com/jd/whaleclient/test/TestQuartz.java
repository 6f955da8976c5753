/*
 * Shows how to control Quartz jobs through one static Scheduler. useJob creates and starts that
 * scheduler, so it must run before addJob, pauseJob, resumeJob or deleteJob, since each of them
 * uses the shared field. main schedules one MyJob that fires every second, pauses it after ten
 * seconds, resumes it ten seconds later, then sleeps. Each job uses its name as both its name and
 * its group, so a JobKey built from the name alone finds the job again.
 */
package com.jd.whaleclient.test;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

public class TestQuartz {

	private static Scheduler sched = null;

	public static void main(String[] args) throws SchedulerException {
		TestQuartz t = new TestQuartz();
		t.useJob();
		for (int i = 0; i < 1; i++) {
			t.addJob("myjob" + i, "0/1 * * * * ?", MyJob.class);
		}
		try {
			Thread.sleep(10000);
			t.pauseJob(sched, "myjob" + 0);
			Thread.sleep(10000);
			t.resumeJob(sched, "myjob" + 0);
			Thread.sleep(10000000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void pauseJob(Scheduler sched, String jobName) throws SchedulerException {
		JobKey key = new JobKey(jobName, jobName);
		sched.pauseJob(key);
	}

	private void resumeJob(Scheduler sched, String jobName) throws SchedulerException {
		JobKey key = new JobKey(jobName, jobName);
		sched.resumeJob(key);
	}

	public void useJob() throws SchedulerException {
		SchedulerFactory sf = new StdSchedulerFactory();
		try {
			sched = sf.getScheduler();
			sched.start();
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param spaceTime
	 *            cron expression for the trigger
	 */
	@SuppressWarnings("rawtypes")
	public void addJob(String jobName, String spaceTime, Class clazz) {
			String groupName = jobName;

			
			JobDetail job = JobBuilder.newJob(clazz).withIdentity(jobName, groupName).build();
			
			// Puts the job name into the JobDataMap, where the job can read it when it runs.
			job.getJobDataMap().put("jobName", jobName);

			try {
				// Tries to start the scheduler if it was shut down. Failures, such as a duplicate
				// key when the same name is added twice, are printed rather than thrown.
				if (sched.isShutdown()) {
					sched.start();
				}
				// With "0/1 * * * * ?", the trigger fires every second, counting from second 0.
				CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, groupName)
						.withSchedule(CronScheduleBuilder.cronSchedule(spaceTime)).forJob(job).build();
				sched.scheduleJob(job, trigger);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}

	public void deleteJob(String jobName) {
		String groupName = jobName;
		try {
			// If the scheduler was shut down, this call only tries to restart it, which Quartz
			// refuses with the error printed, and does not delete the job.
			if (sched.isShutdown()) {
				sched.start();
			} else {
				JobKey key = new JobKey(jobName, groupName);
				sched.deleteJob(key);
			}

		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

}
