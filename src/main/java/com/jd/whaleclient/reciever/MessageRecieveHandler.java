/*
 * Callback given the bytes of one record each time WhaleReciever splits a received payload.
 */
package com.jd.whaleclient.reciever;

public interface  MessageRecieveHandler<T> {
	/*
	 * 接收到消息后的操作
	 */
	void onRecieveMsg(byte[] msg);
}
