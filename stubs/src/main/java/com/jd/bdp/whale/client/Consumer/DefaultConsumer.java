/*
 * Stand-in for the message service's client library (see README): a group consumes the ActiveMQ
 * queue "Consumer.<group>.VirtualTopic.<topic>", so each group gets every message once and the
 * consumers of one group share them.
 */
package com.jd.bdp.whale.client.Consumer;

import com.jd.bdp.whale.client.MessageListener;

import java.util.ArrayList;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.MessageConsumer;
import jakarta.jms.Session;

public class DefaultConsumer {
	private Session session;
	private MessageListener listener;
	private ArrayList<MessageConsumer> consumers = new ArrayList<MessageConsumer>();

	public DefaultConsumer(Session sessionParm, MessageListener listenerParm) {
		session = sessionParm;
		listener = listenerParm;
	}

	public void subscribe(String topicParm, String groupParm) throws JMSException {
		consumers.add(session.createConsumer(session.createQueue("Consumer." + groupParm + ".VirtualTopic." + topicParm)));
	}

	// Delivery starts here; messages that came in since subscribe wait in the group's queue.
	public void completeSubscribe() throws JMSException {
		for (MessageConsumer tmpConsumer : consumers) {
			tmpConsumer.setMessageListener(msgParm -> {
				try {
					BytesMessage tmpMsg = (BytesMessage) msgParm;
					byte[] tmpBytes = new byte[(int) tmpMsg.getBodyLength()];
					tmpMsg.readBytes(tmpBytes);
					listener.recieveMessages(tmpBytes);
				} catch (JMSException e) {
					e.printStackTrace();
				}
			});
		}
	}
}
