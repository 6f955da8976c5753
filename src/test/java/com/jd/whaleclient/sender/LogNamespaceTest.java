package com.jd.whaleclient.sender;

import static com.jd.whaleclient.StandInBroker.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class LogNamespaceTest {

	// the free port is never 10086, so this also needs the namespace init to keep its address
	@Test
	public void levelsOfANamespaceReachItsLogTopic() throws Exception {
		String tmpNameserver = start();
		LinkedBlockingQueue<String> tmpItems = recieve("app_log", "g");
		WhaleProducer.getInstance().initFromStr(tmpNameserver, "2", "100", "app");
		sendWhenReady("info", "i0");
		sendWhenReady("error", "e0");
		assertEquals(Arrays.asList("i0", "e0"), take(tmpItems, 2));
	}
}
