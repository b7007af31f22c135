/*
 * Stand-in for the phone's Nokia UI sound API (com.nokia.mid.sound), which no registry serves.
 * It hands the playing to MMAPI (javax.microedition.media), which the emulator provides, and
 * tells the listener 1 (stopped) when the sound has played to its end.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound implements PlayerListener {
	private final byte[] data;
	private SoundListener listener;
	private Player player;

	// type 5 is WAV, the only format the game plays
	public Sound(final byte[] data, final int type) {
		// Ignores type, always playing WAV; Nokia's Sound also plays tone data.
		this.data = data;
	}

	public void setSoundListener(final SoundListener listener) {
		this.listener = listener;
	}

	// loops 0 plays for ever, as on the phone
	public void play(final int loops) {
		try {
			if (this.player != null) {
				this.player.close();
			}
			this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), "audio/x-wav");
			this.player.addPlayerListener(this);
			this.player.setLoopCount(loops == 0 ? -1 : loops);
			this.player.start();
		} catch (Exception ex) {
			throw new IllegalStateException(ex.toString());
		}
	}

	public void playerUpdate(final Player player, final String event, final Object eventData) {
		if (PlayerListener.END_OF_MEDIA.equals(event) && this.listener != null) {
			this.listener.soundStateChanged(this, 1);
		}
	}
}
