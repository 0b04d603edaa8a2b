package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia Sound API, the phone's speaker: a device, so nothing is heard. It keeps
 * the state the game reads, 0 from play until stop, and prints each call.
 */
public class Sound {
	private int state = 1;

	public Sound(byte[] data, int type) {
	}

	public void play(int loops) {
		System.out.println("Sound.play " + loops);
		state = 0;
	}

	public void stop() {
		System.out.println("Sound.stop");
		state = 1;
	}

	public int getState() {
		return state;
	}
}
