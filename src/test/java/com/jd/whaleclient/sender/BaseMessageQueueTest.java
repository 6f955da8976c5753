package com.jd.whaleclient.sender;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BaseMessageQueueTest {

	private LinkedBlockingQueue<byte[]> batches = new LinkedBlockingQueue<byte[]>();

	private MessageProcessor recorder = (msg, offset, length) -> batches.add(Arrays.copyOfRange(msg, offset, offset + length));

	private byte[] next() throws Exception {
		return batches.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void aFullBatchGoesOutAsLengthFramedItems() throws Exception {
		BaseMessageQueue tmpQueue = new BaseMessageQueue(2, 60000, recorder);
		tmpQueue.addOneBatchBytes(new byte[]{'a'});
		tmpQueue.addOneBatchBytes(new byte[]{'b', 'c'});
		assertArrayEquals(new byte[]{0, 0, 0, 1, 'a', 0, 0, 0, 2, 'b', 'c'}, next());
	}

	@Test
	public void lessThanABatchGoesOutOnTheTimer() throws Exception {
		BaseMessageQueue tmpQueue = new BaseMessageQueue(5, 100, recorder);
		tmpQueue.addOneBatchBytes(new byte[]{'d'});
		assertArrayEquals(new byte[]{0, 0, 0, 1, 'd'}, next());
	}

	@Test
	public void destroySendsWhatIsLeft() throws Exception {
		BaseMessageQueue tmpQueue = new BaseMessageQueue(5, 60000, recorder);
		tmpQueue.addOneBatchBytes(new byte[]{'e'});
		tmpQueue.addOneBatchBytes(new byte[]{'f'});
		assertEquals(2, tmpQueue.getSize());
		tmpQueue.destroy();
		assertArrayEquals(new byte[]{0, 0, 0, 1, 'e', 0, 0, 0, 1, 'f'}, batches.poll());
		assertEquals(0, tmpQueue.getSize());
	}

	@Test
	public void anItemPastTenMegabytesQueuedIsDropped() throws Exception {
		BaseMessageQueue tmpQueue = new BaseMessageQueue(5, 60000, recorder);
		assertTrue(tmpQueue.addOneBatchBytes(new byte[10 * 1024 * 1024 - 1]));
		assertFalse(tmpQueue.addOneBatchBytes(new byte[2]));
		assertEquals(1, tmpQueue.getSize());
	}
}
