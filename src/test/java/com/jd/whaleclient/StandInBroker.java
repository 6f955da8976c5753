package com.jd.whaleclient;

import com.jd.bdp.whale.server.WhaleServer;
import com.jd.whaleclient.reciever.MessageRecieveHandler;
import com.jd.whaleclient.reciever.WhaleReciever;
import com.jd.whaleclient.sender.WhaleClientException;
import com.jd.whaleclient.sender.WhaleProducer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

/*
 * Test helper: the stand-in service in-process on a free port of 127.0.0.1; every wait is bounded.
 */
public class StandInBroker {
	private static BrokerService broker;
	private static String nameserver;

	// returns the nameserver, host:port
	public static String start() throws Exception {
		broker = WhaleServer.start(0);
		nameserver = "127.0.0.1:" + broker.getTransportConnectors().get(0).getConnectUri().getPort();
		return nameserver;
	}

	// a WhaleReciever on topic and group, once subscribed; its items land in the returned queue
	public static LinkedBlockingQueue<String> recieve(String topicParm, String groupParm) throws Exception {
		LinkedBlockingQueue<String> tmpItems = new LinkedBlockingQueue<String>();
		new WhaleReciever(nameserver, topicParm, groupParm, into(tmpItems));
		awaitGroup(topicParm, groupParm);
		return tmpItems;
	}

	public static MessageRecieveHandler into(BlockingQueue<String> itemsParm) {
		return msg -> itemsParm.add(new String(msg, StandardCharsets.UTF_8));
	}

	// WhaleReciever subscribes on its own thread: waits until the group's queue exists
	public static void awaitGroup(String topicParm, String groupParm) throws Exception {
		ActiveMQQueue tmpQueue = new ActiveMQQueue("Consumer." + groupParm + ".VirtualTopic." + topicParm);
		for (int i = 0; i < 100 && !broker.getRegionBroker().getDestinationMap().containsKey(tmpQueue); i++) {
			Thread.sleep(100);
		}
	}

	public static List<String> take(BlockingQueue<String> itemsParm, int cntParm) throws Exception {
		List<String> tmpList = new ArrayList<String>();
		for (int i = 0; i < cntParm; i++) {
			tmpList.add(itemsParm.poll(10, TimeUnit.SECONDS));
		}
		return tmpList;
	}

	// retries while WhaleProducer's init (or a topic's publishing) has not finished
	public static void sendWhenReady(String logicTopicParm, String itemParm) throws Exception {
		for (int i = 0; ; i++) {
			try {
				WhaleProducer.getInstance().sendOneBytesMsg(logicTopicParm, itemParm.getBytes(StandardCharsets.UTF_8));
				return;
			} catch (WhaleClientException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
