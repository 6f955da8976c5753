/*
 * Stand-in for the message service's client library (see README): the address of the service.
 */
package com.jd.bdp.whale.client.Configure;

public class ClientConfigure {
	private String managerNode;
	private int managerNodePort;

	public void setManagerNode(String managerNodeParm) {
		managerNode = managerNodeParm;
	}

	public void setManagerNodePort(int managerNodePortParm) {
		managerNodePort = managerNodePortParm;
	}

	public String getManagerNode() {
		return managerNode;
	}

	public int getManagerNodePort() {
		return managerNodePort;
	}
}
