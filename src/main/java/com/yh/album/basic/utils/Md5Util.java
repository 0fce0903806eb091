/*
 * Computes MD5 digests of strings or streams and returns them as 32-character lowercase hex
 * strings, or null when reading or hashing fails. hashString wraps the string's bytes in a stream
 * and delegates to hashStream. hashStream feeds the data to MessageDigest in 1024-byte chunks and
 * formats the 16-byte result with toHex.
 */
package com.yh.album.basic.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {

	private final static char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private Md5Util() {
	}

	/**
	 * Each call stores a new instance in the static field and returns it.
	 */
	public static Md5Util getInstance() {
		Md5Util result = null;
		try {
			instance = new Md5Util();
		} catch (Exception e) {
			return result;
		}
		result = instance;
		return result;

	}

	private static Md5Util instance = null;

	private char digits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'a', 'b', 'c', 'd', 'e', 'f'};

	public String hashString(String str) {
		String s = null;
		try {
			// getBytes() uses the platform default charset, so the digest of non-ASCII text
			// depends on that charset.
			ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes());
			s = hashStream(in);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public String hashStream(InputStream in) {
		String result = null;
		int len;
		BufferedInputStream bin = null;
		byte[] b = new byte[1024];
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			bin = new BufferedInputStream(in);
			while ((len = bin.read(b)) > 0) {
				m.update(b, 0, len);
			}
			// Closing the buffered wrapper also closes the caller's stream.
			bin.close();
			byte[] bs = m.digest();
			result = toHex(bs);
		} catch (Exception e) {
			if (bin != null) {
				try {
					bin.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			e.printStackTrace();
		}
		return result;
	}

	private String toHex(byte[] binaryData) {
		StringBuilder sb = new StringBuilder(binaryData.length * 2);
		for (byte b : binaryData) {
			// Example: byte 0xA7 (-89) gives (b & 0xF0) >>> 4 = 10 and b & 0xF = 7, appending a
			// and 7; the masks keep both indexes in 0..15 despite sign extension.
			sb.append(digits[(b & 0Xf0) >>> 4]);
			sb.append(digits[b & 0Xf]);
		}
		return sb.toString();
	}
}
