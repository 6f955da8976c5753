/*
 * A Quartz job that prints the jobName entry of its job data map, a space and the current time to
 * standard output.
 */
package com.jd.whaleclient.test;

import java.util.Date;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/*
 * TestQuartz调度的任务: 打印addJob放入的jobName和当前时间
 */
public class MyJob implements Job {

	public void execute(JobExecutionContext context) throws JobExecutionException {
		String tmpJobName = context.getJobDetail().getJobDataMap().getString("jobName");
		System.out.println(tmpJobName + " " + new Date());
	}
}
