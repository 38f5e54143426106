/*
 * Public-field holder pairing an int user ID with three text values, with no behavior of its own.
 */
package com.velvetor.util;

public class FeedBackMessage {
	public int userID;
	public String say;
	public String time;
	public String reply;
}
