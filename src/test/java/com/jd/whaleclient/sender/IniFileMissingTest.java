/*
 * initFromFile must throw WhaleClientException when the named ini file does not exist.
 */
package com.jd.whaleclient.sender;

import org.junit.Test;

public class IniFileMissingTest {

	@Test(expected = WhaleClientException.class)
	public void aMissingFileIsRefused() throws Exception {
		WhaleProducer.getInstance().initFromFile("no_such_whale.ini");
	}
}
