/*
 * Subscribes to topics on a messaging service and passes each received record to a handler chosen
 * per topic. Each constructor stores the manager address and a table of rows {topic, group,
 * handler}, then starts a background thread that runs init. Subscription therefore happens after
 * the constructor returns, and init's failures are only printed. init builds one ClientFactory
 * and, for each row, a consumer whose CustMessageListener splits each delivered payload into
 * length-prefixed records. shutdown drops the consumer list and shuts the factory down.
 */
package com.jd.whaleclient.reciever;

import com.jd.bdp.whale.client.ClientFactory;
import com.jd.bdp.whale.client.Configure.ClientConfigure;
import com.jd.bdp.whale.client.Consumer.DefaultConsumer;
import com.jd.bdp.whale.client.MessageListener;
import com.jd.whaleclient.sender.WhaleClientException;
import com.jd.whaleclient.util.Utilities;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

/*
 * 消息接收客户端Api
 */
public class WhaleReciever {

	//消息客户端的工厂类
	private ClientFactory sessionFactory;

	/**
	 * Holds one consumer per topicsCfg row, in row order, once init has run.
	 */
	private Vector<DefaultConsumer> consumers=new Vector<DefaultConsumer>();

	/**
	 * Manager address in the form "host:port"; init splits it at ':' and parses the second part as
	 * the port number.
	 */
	private String zk=null;

	/**
	 * Each row is {topic String, group String, MessageRecieveHandler}; init casts the three cells
	 * in that order, so any other layout fails with ClassCastException.
	 */
	private Object[][] topicsCfg;

	public WhaleReciever(String zkConnectParm,Object[][] topicsCfgParm) throws WhaleClientException{
		zk = zkConnectParm;
		topicsCfg = topicsCfgParm;
		WhaleRecieverInitWorkThrld tmpWhaleRecieverInitWorkThrld=new WhaleRecieverInitWorkThrld();
		tmpWhaleRecieverInitWorkThrld.start();
	}

	/**
	 * Wraps the single topic, group and handler into a one-row topicsCfg table, then initialises
	 * the same way as the table constructor.
	 */
	public WhaleReciever(String zkConnectParm,String topicParm,String topicGroupParm,MessageRecieveHandler theMessageRecieveHandlerParm) throws Exception{
		zk = zkConnectParm;
		Object[][] tmpObjs=new Object[1][3];
		tmpObjs[0][0]=topicParm;
		tmpObjs[0][1]=topicGroupParm;
		tmpObjs[0][2]=theMessageRecieveHandlerParm;
		topicsCfg = tmpObjs;
		WhaleRecieverInitWorkThrld tmpWhaleRecieverInitWorkThrld=new WhaleRecieverInitWorkThrld();
		tmpWhaleRecieverInitWorkThrld.start();
	}

	/**
	 * sessionFactory is set to null after shutdown, so a second call skips it; any failure is
	 * printed and rethrown with its message only.
	 */
	public void shutdown() throws WhaleClientException {
		try {
			consumers.clear();

			if(sessionFactory!=null) {
				sessionFactory.shutdown();
				sessionFactory = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new WhaleClientException(ex.getMessage());
		}
	}

	private void init() throws Exception{
		ClientConfigure metaClientConfig = new ClientConfigure();
		// Splitting "nodeA:9000" gives {"nodeA","9000"}, so the node is "nodeA" and the port 9000;
		// without a ':' index 1 does not exist and init fails on its own thread.
		String[] nameserver=zk.split(":");
		metaClientConfig.setManagerNode(nameserver[0]);
		metaClientConfig.setManagerNodePort(Integer.valueOf(nameserver[1]));
		sessionFactory = new ClientFactory(metaClientConfig);

		for(int i=0;i<topicsCfg.length;i++){
			String tmpGroup=(String) topicsCfg[i][1];
			// Each row gets its own listener, so records of one topic reach only that row's
			// handler.
			DefaultConsumer tmpConsumer=sessionFactory.createMessageConsumer(1,new CustMessageListener((MessageRecieveHandler) topicsCfg[i][2]));
			tmpConsumer.subscribe((String) topicsCfg[i][0], tmpGroup);
			tmpConsumer.completeSubscribe();
			consumers.add(tmpConsumer);
		}
	}

	//WhaleReciever的初始化线程
	class WhaleRecieverInitWorkThrld extends Thread{
		public void run(){
			try {
				// An exception here ends this thread after printing; the code that called the
				// constructor is not told.
				init();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}


	class CustMessageListener implements MessageListener {

		private MessageRecieveHandler theMessageRecieveHandler;

		protected CustMessageListener(MessageRecieveHandler theMessageRecieveHandlerParm) {
			theMessageRecieveHandler = theMessageRecieveHandlerParm;
		}

		private AtomicLong count = new AtomicLong(0);
		private AtomicLong total = new AtomicLong(0);
		/**
		 * Walks the payload as a sequence of records, each a 4-byte length read by
		 * Utilities.getIntFromBytes followed by that many bytes. For a 10-byte payload whose
		 * prefix is 6, bytes 4 to 9 become one record and the position reaches 10, which ends the
		 * loop.
		 */
		@Override
		public void recieveMessages(byte[] tmpOneMsgData) {
			try{

				// 每条消息格式：4字节长度 + 消息内容
				int tmpCurPosi=0;
				int tmpOneItemLength;
				byte[] tmpOneItemBytes = null;
				while(tmpCurPosi<tmpOneMsgData.length){
					// A tail shorter than 4 bytes, or a length that is negative or longer than
					// what follows, stops parsing. Records before it have already been delivered,
					// and the outer catch drops the rest.
					if(tmpOneMsgData.length-tmpCurPosi<4){
						throw new IllegalArgumentException("消息长度字段不完整, 位置:" + tmpCurPosi);
					}
					tmpOneItemLength=Utilities.getIntFromBytes(tmpOneMsgData,tmpCurPosi);
					if(tmpOneItemLength<0||tmpOneItemLength>tmpOneMsgData.length-tmpCurPosi-4){
						throw new IllegalArgumentException("消息长度不合法:" + tmpOneItemLength);
					}
					tmpOneItemBytes=new byte[tmpOneItemLength];
					tmpCurPosi+=4;
					System.arraycopy(tmpOneMsgData,tmpCurPosi,tmpOneItemBytes,0,tmpOneItemLength);
					tmpCurPosi+=tmpOneItemLength;
					try{
						theMessageRecieveHandler.onRecieveMsg(tmpOneItemBytes);
					}catch(Exception ex){
						// a handler that fails on one item is printed; the next items still reach it
						ex.printStackTrace();
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}

	}
}
