/*
 * Names the database, its version, its tables and columns, and the content provider authority, and
 * builds the content URIs that queries elsewhere pass to ContentResolver. Column names are plain
 * strings shared by the tables.
 */
package com.velvetor.dbprovider;

import android.net.Uri;

import java.util.ArrayList;

public class DBMeta {
    public static String DB_NAME = "velvetor.db";
    public static int DB_VERSION = 1;
    public static String CONTROL_TABLE = "ControlTable";
    public static String TIMING_TABLE = "TimingTable";
    public static String BIND_TABLE = "BindTable";
    public static String ID = "_id";
    public static String IP = "ip";
    public static String TOKEN = "token";
    public static String GATEWAYSN = "gatewaysn";
	public static String SHORT = "short";
	public static String MAC = "mac";
	public static String RUNTIME = "runtime";
	public static String FOLDER_TABLE = "FolderTable";
	public static String FOLDER = "folder";
    public static String FOLDER_ID = "folder_id";
    
    public static String NAME = "name";
    public static String SN = "sn";
    public static String BWDSN = "bwdsn";
    
    public static String JOB = "job";
    public static String DEVTYPE = "devtype";
    public static String DEVNAME = "devname";
    public static String TIMETYPE = "timetype";
    public static String MODE = "mode";
    public static String HOUR = "hour";
    public static String MINUTE = "minute";
    public static String POWER = "power";
    public static String EFFE = "effe";
    public static String DEVMAC = "devmac";
    
    public static String AUTHORITY = "com.velvetor.dbprovider";
    
    public static Uri CONTROL_URI = Uri.parse("content://"+AUTHORITY+"/"+CONTROL_TABLE);
    public static Uri TIMING_URI = Uri.parse("content://"+AUTHORITY+"/"+TIMING_TABLE);
    public static Uri BIND_URI = Uri.parse("content://"+AUTHORITY+"/"+BIND_TABLE);
    public static Uri FOLDER_URI = Uri.parse("content://"+AUTHORITY+"/"+FOLDER_TABLE);
    
    /**
     * Static initialisers run in source order, so the four URIs are already built when the block
     * below adds them, in the order control, timing, bind, folder; the fields are not final, and
     * reassigning one later changes neither the other URIs nor this list.
     */
    public static ArrayList<Uri> URI_LIST = new ArrayList<Uri>();
    static {
    	URI_LIST.add(CONTROL_URI);
    	URI_LIST.add(TIMING_URI);
    	URI_LIST.add(BIND_URI);
    	URI_LIST.add(FOLDER_URI);
    }
}
