/*
 * Static tone call whose empty body ignores frequency and duration.
 */
package com.siemens.mp.game;

public class Sound {
	public static void playTone( int tone_freq, int tone_time ) {}
};
