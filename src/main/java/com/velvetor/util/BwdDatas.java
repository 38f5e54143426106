/*
 * Holds nine text readings that WeatherInterface resets to "--" and then overwrites from sensor
 * frames or cloud replies, one setter per value.
 */
package com.velvetor.util;

/**
 * The latest readings of a bound air sensor, as text ("--" when unknown).
 */
public class BwdDatas {
	private String PM25;
	private String JQ;
	private String T;
	private String H;
	private String CO2;
	private String CO;
	private String PM10;
	/**
	 * TVOC is set only through the constructor.
	 */
	private String TVOC;
	private String time;

	/**
	 * All nine parameters are Strings, so callers must keep this order (PM25, JQ, T, H, CO2, CO,
	 * PM10, TVOC, time); swapped arguments still compile.
	 */
	public BwdDatas(String PM25, String JQ, String T, String H, String CO2, String CO, String PM10, String TVOC,
			String time) {
		this.PM25 = PM25;
		this.JQ = JQ;
		this.T = T;
		this.H = H;
		this.CO2 = CO2;
		this.CO = CO;
		this.PM10 = PM10;
		this.TVOC = TVOC;
		this.time = time;
	}

	public String getPM25() {
		return PM25;
	}

	public void setPM25(String pM25) {
		PM25 = pM25;
	}

	public String getJQ() {
		return JQ;
	}

	public void setJQ(String jQ) {
		JQ = jQ;
	}

	public String getT() {
		return T;
	}

	public void setT(String t) {
		T = t;
	}

	public String getH() {
		return H;
	}

	public void setH(String h) {
		H = h;
	}

	public String getCO2() {
		return CO2;
	}

	public void setCO2(String cO2) {
		CO2 = cO2;
	}

	public String getCO() {
		return CO;
	}

	public void setCO(String cO) {
		CO = cO;
	}

	public String getPM10() {
		return PM10;
	}

	public void setPM10(String pM10) {
		PM10 = pM10;
	}

	public String getTime() {
		return time;
	}

	/**
	 * time is stored as given, with no format check.
	 */
	public void setTime(String time) {
		this.time = time;
	}
}
