/*
 * Stores one timer as fourteen fields. The twelve String fields start as "" so their getters
 * return null only after a setter is passed null. id and devType start at 0.
 */
package com.velvetor.util;

/**
 * One timer of a device, as TimingTable stores it. Text fields start as "".
 */
public class Timings {
	private int id;
	private String timeName = "";
	private String sn = "";
	private String job = "";
	private String timeType = "";
	/**
	 * hour and minute are text, so comparing them with compareTo puts "10" before "9".
	 */
	private String hour = "";
	private String minute = "";
	private String power = "";
	private String weeks = "";
	private String effe = "";
	private String shortStr = "";
	private String devName = "";
	private String mac = "";
	private int devType;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTimeName() {
		return timeName;
	}

	public void setTimeName(String timeName) {
		this.timeName = timeName;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public String getMinute() {
		return minute;
	}

	public void setMinute(String minute) {
		this.minute = minute;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	public String getWeeks() {
		return weeks;
	}

	public void setWeeks(String weeks) {
		this.weeks = weeks;
	}

	public String getEffe() {
		return effe;
	}

	public void setEffe(String effe) {
		this.effe = effe;
	}

	public String getShortStr() {
		return shortStr;
	}

	public void setShortStr(String shortStr) {
		this.shortStr = shortStr;
	}

	public String getDevName() {
		return devName;
	}

	public void setDevName(String devName) {
		this.devName = devName;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getDevType() {
		return devType;
	}

	/**
	 * devType is an int, unlike most fields here, so an unset one reads 0 rather than "".
	 */
	public void setDevType(int devType) {
		this.devType = devType;
	}
}
