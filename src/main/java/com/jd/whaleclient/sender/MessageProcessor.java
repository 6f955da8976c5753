/*
 * Callback that BaseMessageQueue gives each batch, as the bytes of msg from offset for length
 * bytes.
 */
package com.jd.whaleclient.sender;

/*
 *消息发送器接口
 *MessageProcessor
 *实现MessageProcessor接口，可以用来处理队列中的消息
 */

public interface MessageProcessor<T> {

	void doOneBatchMsgs(byte[] msg, int offset, int length);
}
