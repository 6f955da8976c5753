/*
 * Checks that a send on a topic missing from the init table first fails with a message starting
 * with topic:[fresh], and that a later send reaches the topic of that same name.
 */
package com.jd.whaleclient.sender;

import static com.jd.whaleclient.StandInBroker.*;
import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class UnconfiguredTopicTest {

	@Test
	public void theFirstSendIsRefusedThenItGoesToTheTopicOfThatName() throws Exception {
		String tmpNameserver = start();
		LinkedBlockingQueue<String> tmpItems = recieve("fresh", "g");
		WhaleProducer.getInstance().initFromStr(tmpNameserver, "1", "100", new String[][]{{"known", "known"}});
		// Succeeds only once init has finished, so the next failure comes from the unknown topic
		// alone.
		sendWhenReady("known", "k0");
		assertTrue(assertThrows(WhaleClientException.class, () -> WhaleProducer.getInstance()
				.sendOneBytesMsg("fresh", "f0".getBytes())).getMessage().startsWith("topic:[fresh]"));
		sendWhenReady("fresh", "f1");
		assertEquals("f1", take(tmpItems, 1).get(0));
	}
}
