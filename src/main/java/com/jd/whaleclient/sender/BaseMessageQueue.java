/*
 * Buffers byte records in memory and passes them to a MessageProcessor in batches, writing each
 * record as an int length followed by its bytes. Producers call addOneBatchBytes, which refuses a
 * record once the queued total would exceed maxByteArray_Sz. A daemon worker thread waits until
 * oneBatchWriteCnt records are queued and sends them. Each timer period a task also sends up to
 * that many records, so smaller remainders are not held back. ListMutex guards the list and the
 * byte total, and WriteAndReadMutex lets only one batch reach the processor at a time; destroy
 * stops both senders and sends whatever is left.
 */
package com.jd.whaleclient.sender;

import com.jd.whaleclient.util.DataByteArrayOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/*
消息发送端 - 消息队列
根据实际情况在达到限制数量时自动提交一批消息至消息处理器(MessageProcessor)
*/
public class BaseMessageQueue {
	//队列最大长度（数据总字节数）
	private long maxByteArray_Sz = 10 * 1024 * 1024;

	/**
	 * Records in arrival order; the worker, the timer and finalProduce all read from index 0.
	 */
	private ArrayList<byte[]> inMemoryDataList = new ArrayList<byte[]>();

	// 记录当前队列长度（数据总字节数）
	private int curInMemorySz = 0;

	/**
	 * Guards inMemoryDataList and curInMemorySz, and is the monitor the worker waits on.
	 */
	private final Object ListMutex=new Object();
	/**
	 * Held around each doOneBatchMsgs call and the buffer reset that follows it, so the worker,
	 * the timer and finalProduce never hand the processor two batches at once.
	 */
	private final Object WriteAndReadMutex=new Object();
	private Thread thread;
	private int cnt;
	// batch msgs
	private DataByteArrayOutputStream theOutBytes = null;
	/**
	 * Record count that fills a batch for the worker, and the cap on records taken per timer tick.
	 */
	private int oneBatchWriteCnt=20;
	private String charsetName="UTF-8";
	private MessageProcessor theMsgProcessor=null;
	private Timer checkMsgLimitTimer;
	private boolean isStop = false;

	/**
	 * timePeriodParm is in milliseconds and serves as both the timer's first delay and its
	 * interval.
	 */
	public BaseMessageQueue(int oneBatchWriteCntParm,int timePeriodParm,MessageProcessor theMsgProcessorParm) throws Exception {
		oneBatchWriteCnt=oneBatchWriteCntParm;
		theMsgProcessor=theMsgProcessorParm;
		theOutBytes = new DataByteArrayOutputStream(1024 * 1024);
		thread = new Thread() {
			public void run() {
				processQueue();
			}
		};
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.setDaemon(true);
		thread.setName("sponge Data File Writer");
		thread.start();

		checkMsgLimitTimer = new Timer("check Message limit", true);
		checkMsgLimitTimer.schedule(new CheckMsgLimit(), timePeriodParm, timePeriodParm);
	}

	
	/**
	 * Returns false and prints the record when adding it would push the queued total over
	 * maxByteArray_Sz; with 100 bytes of room left, a 200-byte record is refused. notifyAll wakes
	 * the worker so it counts the list again.
	 */
	public boolean addOneBatchBytes(byte[] bytesParm){
		boolean retBool=false;
		cnt++;
		synchronized(ListMutex){
			if(curInMemorySz + bytesParm.length <= maxByteArray_Sz) {//如果不超过MaxByteArray_Sz，直接加到列表里去
				retBool=true;
				inMemoryDataList.add(bytesParm);
				curInMemorySz += bytesParm.length;
				ListMutex.notifyAll();
			}else{
				try{
					System.out.println("已经达到内存上线，丢弃此次数据，原因可能是消息消费能力不足，请确认!!!。数据大小:" + bytesParm.length + "#数据内容:" + new String(bytesParm, charsetName));
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
		return retBool;
	}

	protected void processQueue(){
		byte[] tmpBytes=null;
		try {
			while(true) {
				synchronized (ListMutex) {
					// wait releases ListMutex, so producers can add while the worker sleeps; after
					// each wake the loop counts again, and it returns once isStop is seen.
					while (true) {
						if (isStop) {
							return;
						}
						int tmpListSz = inMemoryDataList.size();
						if (tmpListSz >= oneBatchWriteCnt) {
							// Takes exactly oneBatchWriteCnt records. With a batch of 20 and 45
							// queued, two passes send 20 each, and the last 5 wait for the timer
							// or for more records.
							for (int i = 0; i < oneBatchWriteCnt; i++) {
								tmpBytes = inMemoryDataList.remove(0);
								curInMemorySz -= tmpBytes.length;
								theOutBytes.writeInt(tmpBytes.length);
								theOutBytes.write(tmpBytes, 0, tmpBytes.length);
							}
							ListMutex.notifyAll();
							break;
						} else {
							ListMutex.wait();
						}
					}
				}
				// The processor is called after ListMutex is released, so producers are not
				// blocked while a batch is sent.
				if(theOutBytes.size()>0) {
					synchronized (WriteAndReadMutex) {
						try {
							theMsgProcessor.doOneBatchMsgs(theOutBytes.getDataClone(), 0, theOutBytes.size());
						} catch (Exception e) {
							// A batch the processor fails on is printed and dropped; the worker goes on.
							e.printStackTrace();
						}
						theOutBytes.reset();
					}
				}
			}
		}catch(Exception e) {
			// An exception outside the processor call, such as an interrupted wait, ends the
			// worker for good.
			e.printStackTrace();
		}
	}

	public void destroy(){
		try{
			// Set first so the worker and the timer stop taking records before finalProduce reads
			// the list.
			isStop=true;
			finalProduce();
			inMemoryDataList.clear();
			theOutBytes.close();
			// Cancels the whole Timer, so no further CheckMsgLimit ticks run.
			checkMsgLimitTimer.cancel();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Sends every item still queued, in chunks, without removing any; destroy clears the list
	 * afterwards. It has its own buffer, as the worker may still be sending its last batch.
	 */
	private void finalProduce(){
		try{
			DataByteArrayOutputStream tmpOutBytes = new DataByteArrayOutputStream(1024 * 1024);
			synchronized(ListMutex){
				int tmpListSz=inMemoryDataList.size();
				if(tmpListSz>0){
					for(int i=0;i<tmpListSz;i++){
						byte[] tmpBytes=inMemoryDataList.get(i);
						tmpOutBytes.writeInt(tmpBytes.length);
						tmpOutBytes.write(tmpBytes, 0, tmpBytes.length);
						// Sends at each positive multiple of oneBatchWriteCnt and at the last
						// index. With a batch of 20 and 45 records, the chunks hold records 0 to
						// 20, 21 to 40, and 41 to 44.
						if((i%oneBatchWriteCnt==0&&i!=0)||i==(tmpListSz-1)){
							if(tmpOutBytes.size()>0){
								synchronized(WriteAndReadMutex){
									theMsgProcessor.doOneBatchMsgs(tmpOutBytes.getDataClone(), 0, tmpOutBytes.size());
									tmpOutBytes.reset();
								}
							}
						}
					}
				}
				// wakes the worker if it waits for a full batch, so it sees isStop and returns
				ListMutex.notifyAll();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	//获取当前消息队列的大小
	public int getSize(){
		// Counts records, not bytes, and reads the list without taking ListMutex.
		return inMemoryDataList.size();
	}

	// 定时器任务，用来检查一段时间内队列的情况
	class CheckMsgLimit extends TimerTask {
		/**
		 * Kept separate from theOutBytes because ticks run on the timer thread while the worker
		 * runs.
		 */
		private DataByteArrayOutputStream checkMsgLimitOutBytes = null;

		protected CheckMsgLimit() {
			checkMsgLimitOutBytes = new DataByteArrayOutputStream(1024 * 1024);
		}

		@Override
		public void run() {
			try{
				byte[] tmpBytes=null;
				synchronized(ListMutex){
					// checked under the lock, so a tick never takes items that destroy has already sent
					if(isStop) {
						return;
					}
					int tmpListSz=inMemoryDataList.size();
					if(tmpListSz>=0){
						// Takes at most oneBatchWriteCnt records per tick, or fewer if fewer are
						// queued. With a batch of 20, a queue of 7 sends all 7, while a queue of
						// 30 sends 20 and leaves 10.
						if(tmpListSz>oneBatchWriteCnt){
							tmpListSz=oneBatchWriteCnt;
						}
						for(int i = 0; i < tmpListSz; i++) {
							tmpBytes=inMemoryDataList.remove(0);
							curInMemorySz-=tmpBytes.length;
							checkMsgLimitOutBytes.writeInt(tmpBytes.length);
							checkMsgLimitOutBytes.write(tmpBytes,0,tmpBytes.length);
						}
					}
					ListMutex.notifyAll();
				}
				if(checkMsgLimitOutBytes.size() > 0) {
					synchronized(WriteAndReadMutex) {
						theMsgProcessor.doOneBatchMsgs(checkMsgLimitOutBytes.getDataClone(),0, checkMsgLimitOutBytes.size());
						checkMsgLimitOutBytes.reset();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public boolean cancel(){
			System.out.println("时间调度任务被停止!!!");
			try {
				checkMsgLimitOutBytes.close();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return super.cancel();
		}
	}
}
