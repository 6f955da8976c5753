/*
 * Captures standard output, has TestQuartz schedule MyJob as j1 on a once-a-second cron, and waits
 * up to 5 seconds for its printed line. It then checks that a job with name and group j1 exists
 * and that deleteJob removes it.
 */
package com.jd.whaleclient.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

public class TestQuartzTest {

	@Test
	public void addJobRunsMyJobAndDeleteJobRemovesIt() throws Exception {
		ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
		PrintStream tmpStdout = System.out;
		System.setOut(new PrintStream(tmpOut, true));
		TestQuartz tmpQuartz = new TestQuartz();
		tmpQuartz.useJob();
		tmpQuartz.addJob("j1", "0/1 * * * * ?", MyJob.class);
		for (int i = 0; i < 50 && !tmpOut.toString().contains("j1 "); i++) {
			Thread.sleep(100);
		}
		// Restored before asserting, so later output and any failure message reach the real
		// stream.
		System.setOut(tmpStdout);
		assertTrue(tmpOut.toString().startsWith("j1 "));
		// the same scheduler, looked up by its name
		Scheduler tmpSched = new StdSchedulerFactory().getScheduler();
		assertTrue(tmpSched.checkExists(new JobKey("j1", "j1")));
		tmpQuartz.deleteJob("j1");
		assertFalse(tmpSched.checkExists(new JobKey("j1", "j1")));
		tmpSched.shutdown();
	}
}
