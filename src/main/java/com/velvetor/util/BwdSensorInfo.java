/*
 * Fetches a sensor's readings by serial number over HTTP and posts the parsed JSON to the caller's
 * Handler as what=6, with obj null on a non-zero status. Separately, createBwdDatas copies a JSON
 * string's fields into the shared AppControlVariables.bwdDatas, and stringToInt cuts a decimal
 * string down to its integer part.
 */
package com.velvetor.util;

import android.os.Handler;
import android.os.Message;

import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class BwdSensorInfo {
	Handler handler;
	public BwdSensorInfo(Handler handler){
		this.handler = handler;
	}
	
	public void getBwdSensorInfo(final String SN){
		final String url = "http://sensordata.example/sensor/getdatabysn/" + SN;
		FastHttp.ajaxGet(url, new AjaxCallBack() {
			
			@Override
			public void callBack(ResponseEntity response) {
				switch (response.getStatus()) {
				case 0:
					response.getContentAsString();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(response.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
		            	message.what = 6;
		            	handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					break;
				default:
					Message message2 = new Message();
					message2.obj = null;
            		message2.what = 6;
		            handler.sendMessage(message2);
					break;
				}
			}
		});
	}
	
	/**
	 * Replaces bwdDatas with all nine fields set to "--" before parsing. A false "Successful"
	 * therefore leaves every field as "--", and a JSONException partway keeps the fields already
	 * set while the rest stay "--".
	 */
	public void createBwdDatas(String info_str){
		AppControlVariables.bwdDatas = new BwdDatas("--","--","--","--", "--", "--", "--", "--", "--");
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(info_str);
			if (jsonObject.getBoolean("Successful")) {
				AppControlVariables.bwdDatas.setPM25(jsonObject.getString("PM25"));
				AppControlVariables.bwdDatas.setJQ(jsonObject.getString("JQ"));
				// TEMP and HUMI are parsed only as a check and the result is dropped; a
				// NumberFormatException is not caught by the JSONException handler below.
				Integer.parseInt(jsonObject.getString("TEMP"));
				AppControlVariables.bwdDatas.setT(jsonObject.getString("TEMP"));
				Integer.parseInt(jsonObject.getString("HUMI"));
				AppControlVariables.bwdDatas.setH(jsonObject.getString("HUMI"));
				AppControlVariables.bwdDatas.setCO2(jsonObject.getString("CO2"));
				AppControlVariables.bwdDatas.setCO(jsonObject.getString("CO"));
				AppControlVariables.bwdDatas.setPM10(jsonObject.getString("PM10"));
				AppControlVariables.bwdDatas.setTime(jsonObject.getString("updataTime"));
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the text before the first dot, so "23.7" gives 23 and "-4.0" gives -4. str must
	 * contain a dot, because indexOf returns -1 otherwise and substring throws.
	 */
	public int stringToInt(String str){
		String str_b = str.substring(0,str.indexOf("."));
		int result = Integer.parseInt(str_b);
		return result;
	}
}
