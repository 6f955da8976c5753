package com.jd.whaleclient.util;

public class Utilities {

	/**
	 * The 4-byte big-endian int at offsetParm, as DataByteArrayOutputStream.writeInt writes it.
	 */
	public static int getIntFromBytes(byte[] dataParm, int offsetParm) {
		return ((dataParm[offsetParm] & 0xff) << 24)
				| ((dataParm[offsetParm + 1] & 0xff) << 16)
				| ((dataParm[offsetParm + 2] & 0xff) << 8)
				| (dataParm[offsetParm + 3] & 0xff);
	}
}
