/*
 * Single-method callback that ControlTopInterface hands to ShowDialogUtils when adding a sensor.
 */
package com.velvetor.interfaces;

public interface BindSensorInterface {
	public void  updateWeather();
}
