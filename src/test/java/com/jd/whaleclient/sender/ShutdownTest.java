/*
 * Checks that WhaleProducer.shutdown sends both queued items even though neither the batch of 100
 * nor the 60-second period was reached, that sends then fail with the closed-client message, and
 * that a second shutdown and a fresh init both work.
 */
package com.jd.whaleclient.sender;

import static com.jd.whaleclient.StandInBroker.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class ShutdownTest {

	@Test
	public void shutdownSendsWhatIsQueuedThenTheClientIsClosedUntilInitAgain() throws Exception {
		String tmpNameserver = start();
		LinkedBlockingQueue<String> tmpItems = recieve("t", "g");
		WhaleProducer.getInstance().initFromStr(tmpNameserver, "100", "60000", new String[][]{{"t", "t"}});
		sendWhenReady("t", "s0");
		sendWhenReady("t", "s1");
		WhaleProducer.getInstance().shutdown();
		assertEquals(Arrays.asList("s0", "s1"), take(tmpItems, 2));
		assertEquals("客户端已关闭", assertThrows(WhaleClientException.class,
				() -> WhaleProducer.getInstance().sendOneBytesMsg("t", new byte[1])).getMessage());
		// a second shutdown passes, and the client can be started again
		WhaleProducer.getInstance().shutdown();
		// With a batch of 1, s2 goes out at once instead of waiting 60 seconds.
		WhaleProducer.getInstance().initFromStr(tmpNameserver, "1", "60000", new String[][]{{"t", "t"}});
		sendWhenReady("t", "s2");
		assertEquals(Arrays.asList("s2"), take(tmpItems, 1));
	}
}
