/*
 * Stand-in for the message service's server (see README): an ActiveMQ broker, not persistent and
 * without JMX, on tcp://127.0.0.1:PORT; PORT is the first argument, 10086 by default.
 */
package com.jd.bdp.whale.server;

import org.apache.activemq.broker.BrokerService;

public class WhaleServer {

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 10086).waitUntilStopped();
	}

	// Port 0 takes a free port.
	public static BrokerService start(int portParm) throws Exception {
		BrokerService tmpBroker = new BrokerService();
		tmpBroker.setPersistent(false);
		tmpBroker.setUseJmx(false);
		tmpBroker.addConnector("tcp://127.0.0.1:" + portParm);
		tmpBroker.start();
		return tmpBroker;
	}
}
