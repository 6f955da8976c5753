/*
 * Stand-in for the message service's client library (see README): gets the bytes of each message.
 */
package com.jd.bdp.whale.client;

public interface MessageListener {
	void recieveMessages(byte[] msg);
}
