/*
 * Callback interface whose single method, sendCode, takes an int and a String.
 */
package com.velvetor.interfaces;

public interface SendCodeInterface {
	public void sendCode(int inRange, String outRange);
}
