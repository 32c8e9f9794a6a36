/*
 * Static vibrator calls; every body is empty, so each returns immediately.
 */
package com.siemens.mp.game;

public class Vibrator {
	public static void startVibrator() {}

	public static void stopVibrator() {}

	public static void triggerVibrator (int time_ms) {}
};
