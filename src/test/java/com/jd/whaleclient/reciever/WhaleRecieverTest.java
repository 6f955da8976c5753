/*
 * Tests WhaleReciever in two ways: over a broker started in-process, two groups on one topic must
 * each receive every item of a framed message in order; without a broker, its CustMessageListener
 * is fed bytes directly to check how it splits a message into length-prefixed items, where it
 * stops on a bad length, and that it keeps going when the handler throws.
 */
package com.jd.whaleclient.reciever;

import static com.jd.whaleclient.StandInBroker.*;
import static org.junit.Assert.*;

import com.jd.bdp.whale.client.ClientFactory;
import com.jd.bdp.whale.client.Configure.ClientConfigure;
import com.jd.bdp.whale.client.MessageProducer;
import com.jd.whaleclient.util.DataByteArrayOutputStream;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class WhaleRecieverTest {

	/**
	 * Each item is written as a 4-byte big-endian length and then its bytes; at index
	 * badLengthAtParm the length is written as 100 instead, so frames(1, "y0", "y1", "y2") gives
	 * lengths 2, 100, 2.
	 */
	private byte[] frames(int badLengthAtParm, String... itemsParm) throws Exception {
		DataByteArrayOutputStream tmpOut = new DataByteArrayOutputStream(64);
		for (int i = 0; i < itemsParm.length; i++) {
			tmpOut.writeInt(i == badLengthAtParm ? 100 : itemsParm[i].length());
			tmpOut.write(itemsParm[i].getBytes(), 0, itemsParm[i].length());
		}
		return tmpOut.getDataClone();
	}

	@Test
	public void everyGroupGetsEachItemInOrder() throws Exception {
		String tmpNameserver = start();
		LinkedBlockingQueue<String> tmpItems1 = new LinkedBlockingQueue<String>();
		LinkedBlockingQueue<String> tmpItems2 = new LinkedBlockingQueue<String>();
		WhaleReciever tmpReciever = new WhaleReciever(tmpNameserver,
				new Object[][]{{"t", "g1", into(tmpItems1)}, {"t", "g2", into(tmpItems2)}});
		awaitGroup("t", "g1");
		awaitGroup("t", "g2");
		ClientConfigure tmpConfig = new ClientConfigure();
		tmpConfig.setManagerNode("127.0.0.1");
		tmpConfig.setManagerNodePort(Integer.parseInt(tmpNameserver.split(":")[1]));
		MessageProducer tmpProducer = new ClientFactory(tmpConfig).createMessageProducer(1);
		tmpProducer.publish("t");
		tmpProducer.sendMessage(frames(-1, "x0", "x1"));
		assertEquals(Arrays.asList("x0", "x1"), take(tmpItems1, 2));
		assertEquals(Arrays.asList("x0", "x1"), take(tmpItems2, 2));
		tmpReciever.shutdown();
	}

	@Test
	public void aLengthPastTheEndDropsTheRestOfTheMessage() throws Exception {
		LinkedBlockingQueue<String> tmpItems = new LinkedBlockingQueue<String>();
		WhaleReciever tmpReciever = new WhaleReciever("127.0.0.1:1", new Object[0][]);
		// After y0 (4 + 2 bytes), y1 claims 100 bytes but only 8 remain (2 of y1, then 4 + 2 of
		// y2), so both y1 and y2 are dropped.
		tmpReciever.new CustMessageListener(into(tmpItems)).recieveMessages(frames(1, "y0", "y1", "y2"));
		assertEquals(Arrays.asList("y0"), Arrays.asList(tmpItems.toArray()));
	}

	@Test
	public void anItemTheHandlerFailsOnDoesNotDropTheNext() throws Exception {
		LinkedBlockingQueue<String> tmpItems = new LinkedBlockingQueue<String>();
		WhaleReciever tmpReciever = new WhaleReciever("127.0.0.1:1", new Object[0][]);
		tmpReciever.new CustMessageListener(msg -> {
			// msg[1] is the second character, which is '0' only for z0.
			if (msg[1] == '0') {
				throw new IllegalStateException("fails on z0");
			}
			into(tmpItems).onRecieveMsg(msg);
		}).recieveMessages(frames(-1, "z0", "z1"));
		assertEquals(Arrays.asList("z1"), Arrays.asList(tmpItems.toArray()));
	}
}
