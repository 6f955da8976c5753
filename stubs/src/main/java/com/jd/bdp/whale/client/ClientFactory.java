/*
 * Stand-in for the message service's client library (see README): one ActiveMQ connection to
 * tcp://managerNode:managerNodePort; each producer and consumer gets a session of its own.
 */
package com.jd.bdp.whale.client;

import com.jd.bdp.whale.client.Configure.ClientConfigure;
import com.jd.bdp.whale.client.Consumer.DefaultConsumer;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

public class ClientFactory {
	private Connection connection;

	public ClientFactory(ClientConfigure configParm) throws JMSException {
		connection = new ActiveMQConnectionFactory("tcp://" + configParm.getManagerNode() + ":"
				+ configParm.getManagerNodePort()).createConnection();
		connection.start();
	}

	// The thread count the real client takes is not needed here.
	public MessageProducer createMessageProducer(int threadCntParm) throws JMSException {
		return new MessageProducer(connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
	}

	public DefaultConsumer createMessageConsumer(int threadCntParm, MessageListener listenerParm) throws JMSException {
		return new DefaultConsumer(connection.createSession(false, Session.AUTO_ACKNOWLEDGE), listenerParm);
	}

	public void shutdown() throws JMSException {
		connection.close();
	}
}
