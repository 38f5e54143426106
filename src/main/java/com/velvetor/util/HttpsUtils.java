/*
 * Wraps FastHttp POST and GET so that each response reaches the caller's Handler as exactly one
 * Message whose what is the caller's code. Both methods share the same callback branching: status
 * 0 is parsed as a JSON object and anything else becomes obj null. This lets a handler that
 * receives several requests use the what value as a per-request tag.
 */
package com.velvetor.util;

import android.os.Handler;
import android.os.Message;

import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpsUtils {
	
	/**
	 * Posts what=msg to handler: the parsed JSONObject on status 0, and null otherwise (a body
	 * that is not JSON too), so handlers must check for null.
	 */
	public static void ajaxPostHttp(String url,HashMap<String, String> params,final int msg,final Handler handler){
		FastHttp.ajax(url, params, new AjaxCallBack() {
			
			@Override
			public void callBack(ResponseEntity response) {
				// Only status 0 is parsed; every other status, whatever its number, falls to
				// default.
				switch (response.getStatus()) {
				case 0:
					response.getContentAsString();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
		            	message.what = msg;
		            	handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						// sendEmptyMessage carries obj null, so the handler cannot tell a
						// malformed body from a failed request.
						handler.sendEmptyMessage(msg);
					}
					
					break;
				default:
					Message message = new Message();
					message.obj = null;
            		message.what = msg;
		            handler.sendMessage(message);
					break;
				}
			}
		});
	}
	
	/**
	 * Same contract as ajaxPostHttp, using GET: JSONObject on status 0, null on other statuses
	 * and for invalid JSON.
	 */
	public static void ajaxGetHttp(String url,final int msg,final Handler handler){
		FastHttp.ajaxGet(url, new AjaxCallBack() {
			
			@Override
			public void callBack(ResponseEntity response) {
				// Branching matches ajaxPostHttp, so one handler can serve both.
				switch (response.getStatus()) {
				case 0:
					response.getContentAsString();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
		            	message.what = msg;
		            	handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(msg);
					}
					
					break;
				default:
					Message message = new Message();
					message.obj = null;
            		message.what = msg;
		            handler.sendMessage(message);
					break;
				}
			}
		});
	}
}
