/*
 * Stand-in for the message service's client library (see README): sends bytes messages to the
 * ActiveMQ virtual topic "VirtualTopic.<topic>", so that every group gets each message.
 */
package com.jd.bdp.whale.client;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

public class MessageProducer {
	private Session session;
	private jakarta.jms.MessageProducer producer;

	MessageProducer(Session sessionParm) {
		session = sessionParm;
	}

	public void publish(String topicParm) throws JMSException {
		producer = session.createProducer(session.createTopic("VirtualTopic." + topicParm));
	}

	// The stand-in is one broker, so the cluster selects nothing.
	public void publish(String topicParm, String clusterParm) throws JMSException {
		publish(topicParm);
	}

	public void sendMessage(byte[] msgParm) throws JMSException {
		BytesMessage tmpMsg = session.createBytesMessage();
		tmpMsg.writeBytes(msgParm);
		producer.send(tmpMsg);
	}
}
