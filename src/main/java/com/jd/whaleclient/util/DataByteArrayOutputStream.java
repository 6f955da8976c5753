package com.jd.whaleclient.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
 * 可重复使用的字节输出流, 消息队列用它拼装一批消息: 4字节长度 + 消息内容
 */
public class DataByteArrayOutputStream extends ByteArrayOutputStream {

	public DataByteArrayOutputStream(int initialSizeParm) {
		super(initialSizeParm);
	}

	/**
	 * Writes the int as 4 bytes, big-endian; Utilities.getIntFromBytes reads it back.
	 */
	public void writeInt(int vParm) throws IOException {
		write(vParm >>> 24);
		write(vParm >>> 16);
		write(vParm >>> 8);
		write(vParm);
	}

	/**
	 * A copy of exactly the size() bytes written.
	 */
	public byte[] getDataClone() {
		return toByteArray();
	}
}
