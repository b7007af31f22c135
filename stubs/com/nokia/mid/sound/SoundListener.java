/*
 * Stand-in for the phone's Nokia UI sound API (com.nokia.mid.sound), which no registry serves:
 * Sound tells its listener of a change of state; event 1 is stopped.
 */
package com.nokia.mid.sound;

public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
