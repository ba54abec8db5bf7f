/*
 * Wraps the MIDP media API for game sound around one shared Player field, which play, stop, volume
 * and release all consult and which does nothing when null. Single tones bypass that player and go
 * straight through Manager. Each volume call looks the control up again from the player and caches
 * it in a field.
 */
package com.quarotix.j2me.games.render;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {
	private Player player = null;
	private VolumeControl volumeControl = null;

	public SoundPlayer () { }

	public boolean loadSound (InputStream inStream) {
		return false;
	}

	public void release () {
		if (player != null) {
			player.deallocate();
			player.close();
		}
	}

	/**
	 * Volume is fixed at 100, the top of the API's 0 to 100 scale; a MediaException becomes a
	 * false result instead of propagating.
	 */
	public boolean playTone (int note, int duration) {
		boolean success;
		try {
			Manager.playTone(note, duration, 100);
			success = true;
		} catch (MediaException e) {
			success = false;
		}
		return success;
	}

	public boolean play () {
		boolean success = false;
		// Halts a player that is already started before start is called again.
		stop();
		if (player != null) {
			try {
				player.start();
				success = true;
			} catch (MediaException e) { }
		}
		return success;
	}

	public boolean stop () {
		boolean success = false;
		// Only a STARTED player is stopped; any other state returns false without touching the
		// player.
		if (player != null && player.getState() == player.STARTED) {
			try {
				player.stop();
				success = true;
			} catch (MediaException e) { }
		}
		return success;
	}

	public void setVolume (int newLevel) {
		// Without a player there is no volume control to set.
		volumeControl = player == null ? null : (VolumeControl) ((Controllable) player).getControl("VolumeControl");
		if (volumeControl != null)
			volumeControl.setLevel(newLevel);
	}

	public int getVolume () {
		// Stays -1 when there is no player or it offers no volume control.
		int volume = -1;
		volumeControl = player == null ? null : (VolumeControl) ((Controllable) player).getControl("VolumeControl");
		if (volumeControl != null)
			volume = volumeControl.getLevel();
		return volume;
	}

	/**
	 * False while no player is loaded.
	 */
	public boolean isPlaying () {
		int state = player == null ? Player.CLOSED : player.getState();
		if (state == player.STARTED)
			return true;
		else
			return false;
	}

	public boolean canPlay () {
		return true;
	}

	public boolean supportsMixing () {
		// An unset property means no mixing.
		return "true".equals(System.getProperty("supports.mixing"));
	}
}
