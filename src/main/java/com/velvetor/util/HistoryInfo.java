/*
 * Holds one history sample. Its int readings read 0 until set, and postTime reads null.
 */
package com.velvetor.util;

/**
 * One reading of a sensor's history.
 */
public class HistoryInfo {
	private int CO2;
	private int CO;
	private int T;
	private int H;
	private int TVOC;
	private int PM10;
	private int PM25;
	/**
	 * postTime is kept as the text given, so ordering samples by it compares strings.
	 */
	private String postTime;

	public void setCO2(int cO2) {
		CO2 = cO2;
	}

	public void setCO(int cO) {
		CO = cO;
	}

	public int getT() {
		return T;
	}

	public void setT(int t) {
		T = t;
	}

	public void setH(int h) {
		H = h;
	}

	public int getTVOC() {
		return TVOC;
	}

	public void setTVOC(int tVOC) {
		TVOC = tVOC;
	}

	public int getPM10() {
		return PM10;
	}

	public void setPM10(int pM10) {
		PM10 = pM10;
	}

	public int getPM25() {
		return PM25;
	}

	public void setPM25(int pM25) {
		PM25 = pM25;
	}

	public String getPostTime() {
		return postTime;
	}

	/**
	 * No format check is made on the time text.
	 */
	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}
}
