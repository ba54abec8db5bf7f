/*
 * Opens a one-page archive holding a tiny MIDI file and checks that SoundManager prepares, reloads
 * and keeps one shared player for it.
 */
package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SoundManagerTest {
	@Test
	void makesAPlayerForAMidiPage() throws Exception {
		ArchiveWriter archive = new ArchiveWriter("sound", "", 16, 16);
		// After those two bytes comes a standard MIDI file: format 0, one track, 96 ticks per
		// quarter note, and a track holding only its end-of-track event.
		short midi = archive.raw(new byte[] {7, 80, // audio/midi, volume 80
				'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte)0xFF, 0x2F, 0});
		archive.open("sound-test.bw");
		SoundManager sounds = SoundManager.getInstance();

		assertEquals(1, sounds.loadPlayers(new short[] {midi}));
		assertTrue(sounds.isPrepared(midi));
		assertTrue(sounds.reloadPlayer(midi));
		assertTrue(sounds.isPrepared(midi));
		// a second load keeps this manager as the one handed out
		assertEquals(1, sounds.loadPlayers(new short[] {midi}));
		assertSame(sounds, SoundManager.getInstance());
		assertTrue(SoundManager.getInstance().isPrepared(midi));
	}
}
