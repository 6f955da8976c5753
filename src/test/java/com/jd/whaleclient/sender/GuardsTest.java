/*
 * Checks WhaleProducer's guards: before init, a send fails with the closed-client message; init
 * with a null nameserver or an empty topic table throws; and after one good init, a second init is
 * refused with its own message.
 */
package com.jd.whaleclient.sender;

import static org.junit.Assert.*;

import org.junit.Test;

public class GuardsTest {

	@Test
	public void refusedInitsLeaveTheClientUnstartedAndASecondInitIsRefused() throws Exception {
		WhaleProducer tmpProducer = WhaleProducer.getInstance();
		assertEquals("客户端已关闭", assertThrows(WhaleClientException.class,
				() -> tmpProducer.sendOneBytesMsg("t", new byte[1])).getMessage());
		assertThrows(WhaleClientException.class, () -> tmpProducer.initFromStr(null, "1", "1", new String[][]{{"t", "t"}}));
		assertThrows(WhaleClientException.class, () -> tmpProducer.initFromStr("127.0.0.1:1", "1", "1", new String[0][]));
		tmpProducer.initFromStr("127.0.0.1:1", "1", "1", new String[][]{{"t", "t"}});
		assertEquals("已经初始化了, 不用再调用该方法!!!", assertThrows(WhaleClientException.class,
				() -> tmpProducer.initFromStr("127.0.0.1:1", "1", "1", "app")).getMessage());
	}
}
