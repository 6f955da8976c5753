/*
 * Tests BaseMessageQueue, built from a batch count, a period in milliseconds and a
 * MessageProcessor. Each item is framed as a 4-byte length plus its bytes and handed out when a
 * batch fills, when the timer fires, or on destroy. Once the queued total would pass 10 MB,
 * further items are refused. The worker thread must also survive a processor that throws.
 */
package com.jd.whaleclient.sender;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class BaseMessageQueueTest {

	private LinkedBlockingQueue<byte[]> batches = new LinkedBlockingQueue<byte[]>();

	/**
	 * Copies only the slice offset to offset + length, so each entry is exactly one batch's bytes.
	 */
	private MessageProcessor recorder = (msg, offset, length) -> batches.add(Arrays.copyOfRange(msg, offset, offset + length));

	/**
	 * Waits up to 10 seconds and yields null on timeout, so a missing batch fails the comparison
	 * instead of hanging.
	 */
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
		// destroy hands out the remainder before it returns, so a poll without waiting already
		// finds it.
		assertArrayEquals(new byte[]{0, 0, 0, 1, 'e', 0, 0, 0, 1, 'f'}, batches.poll());
		assertEquals(0, tmpQueue.getSize());
	}

	@Test
	public void anItemPastTenMegabytesQueuedIsDropped() throws Exception {
		BaseMessageQueue tmpQueue = new BaseMessageQueue(5, 60000, recorder);
		// 10 MB minus one byte fits; two more bytes would pass 10 * 1024 * 1024, so the next add
		// returns false and the count stays 1.
		assertTrue(tmpQueue.addOneBatchBytes(new byte[10 * 1024 * 1024 - 1]));
		assertFalse(tmpQueue.addOneBatchBytes(new byte[2]));
		assertEquals(1, tmpQueue.getSize());
	}

	@Test
	public void addsFromSeveralThreadsKeepTheQueuedTotal() throws Exception {
		AtomicBoolean tmpHold = new AtomicBoolean();
		CountDownLatch tmpHeld = new CountDownLatch(1);
		CountDownLatch tmpRelease = new CountDownLatch(1);
		BaseMessageQueue tmpQueue = new BaseMessageQueue(1, 60000, (msg, offset, length) -> {
			if (tmpHold.get()) {
				tmpHeld.countDown();
				try {
					tmpRelease.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
		});
		Thread[] tmpThreads = new Thread[4];
		for (int i = 0; i < tmpThreads.length; i++) {
			tmpThreads[i] = new Thread(() -> {
				for (int j = 0; j < 50000; j++) {
					tmpQueue.addOneBatchBytes(new byte[1]);
				}
			});
			tmpThreads[i].start();
		}
		for (Thread tmpThread : tmpThreads) {
			tmpThread.join();
		}
		// Waits up to 10 seconds for the worker to drain all 200000 one-byte items, which brings
		// the queued total back to zero.
		for (int i = 0; i < 100 && tmpQueue.getSize() > 0; i++) {
			Thread.sleep(100);
		}
		// the worker then waits in the processor, so no item leaves the queue during the checks
		tmpHold.set(true);
		tmpQueue.addOneBatchBytes(new byte[1]);
		tmpHeld.await(10, TimeUnit.SECONDS);
		// With the worker parked, a full 10 MB item is accepted only if the concurrent adds left
		// the total at zero; one more byte must then be refused.
		assertTrue(tmpQueue.addOneBatchBytes(new byte[10 * 1024 * 1024]));
		assertFalse(tmpQueue.addOneBatchBytes(new byte[1]));
		tmpRelease.countDown();
	}

	@Test
	public void aBatchTheProcessorFailsOnDoesNotStopTheWorker() throws Exception {
		AtomicBoolean tmpFailed = new AtomicBoolean();
		BaseMessageQueue tmpQueue = new BaseMessageQueue(1, 60000, (msg, offset, length) -> {
			if (!tmpFailed.getAndSet(true)) {
				throw new IllegalStateException("fails once");
			}
			// 'g' fails, and 'h' must still arrive as its own one-item batch.
			recorder.doOneBatchMsgs(msg, offset, length);
		});
		tmpQueue.addOneBatchBytes(new byte[]{'g'});
		tmpQueue.addOneBatchBytes(new byte[]{'h'});
		assertArrayEquals(new byte[]{0, 0, 0, 1, 'h'}, next());
	}

	@Test
	public void destroyWhileTheWorkerSendsLosesNothing() throws Exception {
		CountDownLatch tmpSending = new CountDownLatch(1);
		CountDownLatch tmpRelease = new CountDownLatch(1);
		BaseMessageQueue tmpQueue = new BaseMessageQueue(1, 60000, (msg, offset, length) -> {
			recorder.doOneBatchMsgs(msg, offset, length);
			tmpSending.countDown();
			try {
				tmpRelease.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		tmpQueue.addOneBatchBytes(new byte[]{'i'});
		tmpSending.await(10, TimeUnit.SECONDS);
		// 'j' is queued while the worker is blocked sending 'i'; destroy, which is released after
		// 300 ms, must still deliver 'j'.
		tmpQueue.addOneBatchBytes(new byte[]{'j'});
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			tmpRelease.countDown();
		}).start();
		tmpQueue.destroy();
		assertArrayEquals(new byte[]{0, 0, 0, 1, 'i'}, next());
		assertArrayEquals(new byte[]{0, 0, 0, 1, 'j'}, next());
		// No further batch arrives, so 'j' was not sent twice.
		assertNull(batches.poll(500, TimeUnit.MILLISECONDS));
	}
}
