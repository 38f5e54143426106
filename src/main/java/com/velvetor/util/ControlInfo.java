/*
 * Carries one device-list row. Identity rests only on sn, mac and shortSn, so list lookups and
 * hash sets treat rows that differ in name, type, folder or state as the same device.
 */
package com.velvetor.util;

/**
 * One row of the device list: a Wi-Fi device, a gateway, a Zigbee node behind it or a folder.
 * Rows are equal when serial, MAC and short address agree, so a gateway's nodes are told apart.
 */
public class ControlInfo {
	/**
	 * ID is not part of equality, so two rows with different ids but the same three keys are
	 * equal.
	 */
	private int ID;
	private String name = "";
	private String sn = "";
	private int devType;
	private String ip = "";
	private int folder_id;
	private String mode = "";
	private String power = "";
	private String shortSn = "";
	private String mac = "";
	private String runTime = "";

	public int getID() {
		return ID;
	}

	public void setID(int iD) {
		ID = iD;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public int getDevType() {
		return devType;
	}

	public void setDevType(int devType) {
		this.devType = devType;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setFolder_id(int folder_id) {
		this.folder_id = folder_id;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}

	public String getShortSn() {
		return shortSn;
	}

	public void setShortSn(String shortSn) {
		this.shortSn = shortSn;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getRunTime() {
		return runTime;
	}

	public void setRunTime(String runTime) {
		this.runTime = runTime;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ControlInfo))
			return false;
		ControlInfo other = (ControlInfo) o;
		// String.valueOf turns a null field into the text "null", so null matches null without
		// throwing, and it also matches a field that holds that text.
		return String.valueOf(sn).equals(String.valueOf(other.sn))
				&& String.valueOf(mac).equals(String.valueOf(other.mac))
				&& String.valueOf(shortSn).equals(String.valueOf(other.shortSn));
	}

	@Override
	public int hashCode() {
		// Joins the same three fields with "#", so equal rows give equal hashes; sn "A", mac "B",
		// shortSn "C" hashes the string "A#B#C".
		return (String.valueOf(sn) + "#" + mac + "#" + shortSn).hashCode();
	}
}
