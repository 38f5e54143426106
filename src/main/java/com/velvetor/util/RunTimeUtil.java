/*
 * Reads an unsigned 16-bit big-endian value from two adjacent message bytes: 3 and 4, or 9 and 10
 * in getZigbeeRunTimes.
 */
package com.velvetor.util;

public class RunTimeUtil {
	public static int getRunTimes(byte[] msg) {
		int useTime;
		int data1 = toUnsigned(msg[3]);
		int data2 = toUnsigned(msg[4]);
		useTime = data1 * 256 + data2 ;
		return useTime;
	}
	
	public static int getZigbeeRunTimes(byte[] msg) {
		int useTime;
		int data1 = toUnsigned(msg[9]);
		int data2 = toUnsigned(msg[10]);
		useTime = data1 * 256 + data2 ;
		return useTime;
	}
	
	/**
	 * E.g. bytes 0x01, 0xFF (-1 signed) give 1 * 256 + 255 = 511.
	 */
	private static int toUnsigned(int value){
		return value < 0 ? value + 256 : value;
	}
}
