/*
 * Writes a temporary ini file with a broker section, a batch of 2 items every 100 ms, and a topic
 * section mapping pay to pay_real, then checks that items sent on pay arrive in order on pay_real.
 */
package com.jd.whaleclient.sender;

import static com.jd.whaleclient.StandInBroker.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class IniFileTest {

	@Test
	public void itemsOnTheIniTopicReachItsRealName() throws Exception {
		String tmpNameserver = start();
		LinkedBlockingQueue<String> tmpItems = recieve("pay_real", "g");
		File tmpFile = File.createTempFile("whale", ".ini");
		tmpFile.deleteOnExit();
		Files.writeString(tmpFile.toPath(), "[broker]\nnameserver=" + tmpNameserver
				+ "\n[baseMessageQueue]\noneBatchWriteCnt=2\ntimePeriod=100\n[topic=pay]\nrealName=pay_real\n");
		WhaleProducer.getInstance().initFromFile(tmpFile.getPath());
		sendWhenReady("pay", "p0");
		sendWhenReady("pay", "p1");
		assertEquals(Arrays.asList("p0", "p1"), take(tmpItems, 2));
	}
}
