/*
 * Checked exception for client failures; WhaleReciever.shutdown throws it with only a message,
 * while the second constructor also keeps a cause.
 */
package com.jd.whaleclient.sender;

/*
 * Whale 客户端 exception
 */
public class WhaleClientException extends Exception {
	public WhaleClientException(String errStrParm) {
		super(errStrParm);
	}

	public WhaleClientException(String errStrParm, Throwable causeParm) {
		super(errStrParm, causeParm);
	}
}
