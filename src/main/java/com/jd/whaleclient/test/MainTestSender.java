/*
 * Runs a manual send test. It sets up the shared WhaleProducer singleton with a name server taken
 * from the "nameserver" system property and sends 100000 UTF-8 messages to one topic. A long sleep
 * then keeps the JVM running.
 */
package com.jd.whaleclient.test;

import com.jd.whaleclient.sender.WhaleProducer;

public class MainTestSender {

	
	public static void main(String[] args) {
		try {
			
			doProducer();
			Thread.sleep(1000000000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void doProducer() throws Exception{

		
		
		String[][] tmpTopics=new String[1][2];
		tmpTopics[0][0]="test_demo_1";
		tmpTopics[0][1]="test_demo_1";
		WhaleProducer.getInstance().initFromStr(System.getProperty("nameserver", "192.168.198.87:10086"), "20", "50", tmpTopics);
		try {
			Thread.sleep(1000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		for (int i = 0; i < 100000; i++) {
			try {
				
				
				// A failed send is printed, and the loop goes on to the next index.
				WhaleProducer.getInstance().sendOneBytesMsg("test_demo_1",("我们测试hahagogo new world " + i).getBytes("utf-8"));
				System.out.println("z");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

  
}
