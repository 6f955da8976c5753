/*
 * Sends four items on the logic topic orders, which the table maps to orders_real, with a batch of
 * 3 and a 500 ms period, and checks that they arrive in order.
 */
package com.jd.whaleclient.sender;

import static com.jd.whaleclient.StandInBroker.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class TopicTableTest {

	@Test
	public void itemsOnTheLogicTopicReachTheRealTopicOnceInOrder() throws Exception {
		String tmpNameserver = start();
		LinkedBlockingQueue<String> tmpItems = recieve("orders_real", "g");
		WhaleProducer.getInstance().initFromStr(tmpNameserver, "3", "500", new String[][]{{"orders", "orders_real"}}, "c1");
		// three make a full batch, the fourth goes on the timer
		for (int i = 0; i < 4; i++) {
			sendWhenReady("orders", "a" + i);
		}
		assertEquals(Arrays.asList("a0", "a1", "a2", "a3"), take(tmpItems, 4));
		// Waits longer than the period, so any item sent a second time would show up.
		Thread.sleep(600);
		assertTrue(tmpItems.isEmpty());
	}
}
