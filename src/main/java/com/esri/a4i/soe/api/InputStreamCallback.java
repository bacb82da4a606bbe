/*
 * Reads a stream to its end, handing each block to an overridable hook and counting the bytes.
 */
package com.esri.a4i.soe.api;

import java.io.InputStream;

public class InputStreamCallback<IN extends InputStream> implements Callback<IN> {
	private int m_byteCount = 0;

	public void doWith(IN in) throws Exception {
		int len = -1;
		// Reused for each read; only the first len bytes are fresh.
		byte[] buffer = new byte[512];
		while ((len = in.read(buffer)) != -1) {
			doWith(buffer, len);
			m_byteCount += len;
		}
	}

	public void doWith(byte[] buffer, int len) throws Exception {

	}

	public int getByteCount() {
		return m_byteCount;
	}
}
