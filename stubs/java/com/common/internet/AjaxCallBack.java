package com.common.internet;

/**
 * Replacement for the small in-house HTTP helper that no registry serves: the callback of a
 * {@link FastHttp} request, called on the request's background thread.
 */
public interface AjaxCallBack {
	void callBack(ResponseEntity response);
}
