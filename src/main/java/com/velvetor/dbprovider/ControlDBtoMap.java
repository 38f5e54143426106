/*
 * Loads device, folder and timing rows from the app's content provider into static lists that
 * other code reads directly. Each inflate method clears its own list first and then appends one
 * object per cursor row. Columns are read by index, so the provider's column order must match the
 * indexes used here. inflateSensors and inflateFolders both query folders by token: the first
 * builds a mixed folder-and-device list, the second a folder list headed by a parent entry.
 */
package com.velvetor.dbprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.velvetor.util.ControlInfo;
import com.velvetor.util.FolderInfo;
import com.velvetor.util.Timings;

import java.util.ArrayList;

public class ControlDBtoMap {
	
	/**
	 * Rows for the current folder view, rebuilt by inflateSensors; at the root it holds folders
	 * first, then devices.
	 */
	public static ArrayList<ControlInfo> controllist = new ArrayList<ControlInfo>();
	
	public static ArrayList<ControlInfo> allControllist = new ArrayList<ControlInfo>();
	
	public static ArrayList<Timings> timingList = new ArrayList<Timings>();
	
	public static ArrayList<FolderInfo> folderArrayList = new ArrayList<FolderInfo>();
	
	public static ArrayList<ControlInfo> zigbeeList = new ArrayList<ControlInfo>();
	
	public static void inflateSensors(String token, int folder_id, Context c) {
		sensorClear();
		// -1 is the root: folders for this token are added as ControlInfo entries with a fixed
		// placeholder serial and empty address fields, so they can sit in the same list as
		// devices.
		if (folder_id == -1) {
			ContentResolver cr = c.getContentResolver();
			Cursor cursor = cr.query(DBMeta.FOLDER_URI,
					null, DBMeta.TOKEN+" = ?", new String[] {token}, null);
			while(cursor.moveToNext()) {
				ControlInfo info = new ControlInfo();
				info.setID(cursor.getInt(0));
				info.setDevType(cursor.getInt(1));
				info.setName(cursor.getString(2));
				info.setSn("000000000000");
				info.setIp("");
				info.setMode("读取中…");
				info.setPower("");
				info.setMac("");
				info.setShortSn("");
				controllist.add(info);
			}
			cursor.close();
		}
		
		// Devices are then appended for the given folder id; at the root this matches devices
		// stored with folder_id -1.
		ContentResolver cr = c.getContentResolver();
		Cursor cursor = cr.query(DBMeta.CONTROL_URI,
				null, DBMeta.FOLDER_ID+" = ?", new String[] {String.valueOf(folder_id)}, null);
		while(cursor.moveToNext()){
			ControlInfo info = new ControlInfo();
			info.setID(cursor.getInt(0));
			info.setName(cursor.getString(1));
			info.setSn(cursor.getString(2));
			info.setDevType(cursor.getInt(3));
			info.setIp(cursor.getString(4));
			info.setFolder_id(cursor.getInt(5));
			info.setMode("读取中…");
			info.setPower("");
			info.setMac("");
			info.setShortSn("");
			controllist.add(info);
		}
		cursor.close();
	}
	
	public static void inflateAllSensors(Context c) {
		// Unlike inflateSensors, loads every device regardless of folder.
		allControllist.clear();
		ContentResolver cr = c.getContentResolver();
		Cursor cursor = cr.query(DBMeta.CONTROL_URI,
				null, null, null, null);
		while(cursor.moveToNext()){
			ControlInfo info = new ControlInfo();
			info.setID(cursor.getInt(0));
			info.setName(cursor.getString(1));
			info.setSn(cursor.getString(2));
			info.setDevType(cursor.getInt(3));
			info.setIp(cursor.getString(4));
			info.setFolder_id(cursor.getInt(5));
			info.setMode("读取中…");
			info.setPower("");
			info.setMac("");
			info.setShortSn("");
			allControllist.add(info);
		}
		cursor.close();
	}
	
	public static void inflateFolders(String token, Context c) {
		folderClear();
		// Position 0 is always a synthetic parent entry with folder_id -1 and devType 100, so real
		// folders start at index 1.
		FolderInfo fi = new FolderInfo();
		fi.folder_id = -1;
		fi.devType = 100;
		fi.name = "上一级";
		folderArrayList.add(fi);
		ContentResolver cr = c.getContentResolver();
		Cursor cursor = cr.query(DBMeta.FOLDER_URI,
				null, DBMeta.TOKEN+" = ?", new String[] {token}, null);
		while(cursor.moveToNext()){
			FolderInfo info = new FolderInfo();
			info.folder_id = cursor.getInt(0);
			info.devType = cursor.getInt(1);
			info.name = cursor.getString(2);
			folderArrayList.add(info);
		}
		cursor.close();
	}
	
	public static void inflateTiming(Context c, String DevSN) {
		timingClear();
		ContentResolver cr = c.getContentResolver();
		Cursor cursor;
		// DevSN must be non-null; an empty string selects every timing row, anything else only
		// rows with that serial.
		if(!DevSN.equals("")) {
			cursor = cr.query(DBMeta.TIMING_URI,
					null, DBMeta.SN+" = ?", new String[] {DevSN}, null);
		} else {
			cursor = cr.query(DBMeta.TIMING_URI,
					null, null, null, null);
		}
		while(cursor.moveToNext()){
			Timings timeinfo = new Timings();
			timeinfo.setId(cursor.getInt(0));
			timeinfo.setTimeName(cursor.getString(1));
			timeinfo.setSn(cursor.getString(2));
			timeinfo.setJob(cursor.getString(3));
			timeinfo.setTimeType(cursor.getString(4));
			timeinfo.setHour(cursor.getString(5));
			timeinfo.setMinute(cursor.getString(6));
			timeinfo.setPower(cursor.getString(7));
			timeinfo.setWeeks(cursor.getString(8));
			timeinfo.setEffe(cursor.getString(9));
			timeinfo.setShortStr(cursor.getString(10));
			timeinfo.setDevName(cursor.getString(11));
			timeinfo.setMac(cursor.getString(12));
			timeinfo.setDevType(cursor.getInt(13));
			timingList.add(timeinfo);
		}
		cursor.close();
	}
	
	/**
	 * Clears only the current-folder list; allControllist is cleared by inflateAllSensors itself.
	 */
	public static void sensorClear() {
		controllist.clear();
	}
	
	public static void folderClear() {
		folderArrayList.clear();
	}
	
	public static void timingClear() {
		timingList.clear();
	}

}
