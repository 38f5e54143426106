package com.velvetor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one static helper that reads an entire stream into a String.
 */
public class StreamTools {
	/**
	 * 把流转换成字符串
	 */
	public static String readInputStream(InputStream instream) {
		String result = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		try {
			// Reads in 1024-byte chunks until read returns -1, then closes both streams.
			while ((len = instream.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			instream.close();
			bos.close();

			byte[] dateBytes = bos.toByteArray();
			// Decoded with the platform default charset. On IOException, the method returns a
			// fixed failure text instead of null.
			result = new String(dateBytes);

		} catch (IOException e) {
			result = "获取失败";
			e.printStackTrace();
			try {
				instream.close();
			} catch (IOException e1) {
			}
		}

		return result;

	}
}
