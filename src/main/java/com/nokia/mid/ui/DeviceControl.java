/*
 * Static light and vibration calls; each body is empty, so every argument is ignored.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void flashLights( long duration ) {}

	public static void setLights( int light, int level ) {}

	public static void startVibra( int intensity, long duration ) {}

	public static void stopVibra() {}

};
