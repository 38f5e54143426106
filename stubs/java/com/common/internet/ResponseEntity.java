package com.common.internet;

/**
 * Replacement for the small in-house HTTP helper that no registry serves: the outcome of a
 * {@link FastHttp} request. Status 0 is an HTTP 200 reply with a body; any other is a failure.
 */
public class ResponseEntity {
	public static final int SUCCESS = 0;
	public static final int FAILURE = -1;

	private final int status;
	private final String content;

	ResponseEntity(int status, String content) {
		this.status = status;
		this.content = content;
	}

	public int getStatus() {
		return status;
	}

	public String getContentAsString() {
		return content;
	}
}
