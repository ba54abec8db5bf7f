/*
 * Checks how GameCanvas maps MIDP key codes to key indices, keeps them in a boolean array and
 * forwards them to its GameScene. It also checks that paint passes a pending clip to the scene
 * only once. The Scene subclass logs each call as text, so a single string comparison checks both
 * the order and the arguments of the calls.
 */
package com.quarotix.j2me.games.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quarotix.j2me.games.engine.GameScene;

class GameCanvasTest {
	/** Records the calls the canvas makes on its scene. */
	static class Scene extends GameScene {
		final StringBuffer calls = new StringBuffer();
		public void paintScreen(Object graphics) { calls.append("paint "); }
		/**
		 * The logged number is the index the canvas mapped, not the raw key code: 2 for KEY_NUM2,
		 * 4 for LEFT, 10 for star, 5 for FIRE and 11 for pound.
		 */
		public void pressKey(int key) { calls.append("+" + key + " "); }
		public void releaseKey(int key) { calls.append("-" + key + " "); }
	}

	@BeforeAll
	static void midp() { Midp.init(); }

	@Test
	void keysBecomeKeyStatesAndSceneCalls() {
		GameCanvas canvas = new GameCanvas();
		Scene scene = new Scene();
		canvas.setScene(scene);
		canvas.keyPressed(Canvas.KEY_NUM2);
		canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
		canvas.keyPressed(Canvas.KEY_STAR);
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		canvas.keyReleased(Canvas.KEY_NUM2);
		canvas.keyPressed(Canvas.KEY_POUND);
		boolean[] keys = canvas.getKeyStates();
		// Every press and release reaches the scene in call order. Releasing 2 clears only
		// keys[2], and the other pressed keys stay set.
		assertEquals("+2 +4 +10 +5 -2 +11 ", scene.calls.toString());
		assertFalse(keys[2]);
		assertTrue(keys[4] && keys[10] && keys[5] && keys[11]);
	}

	@Test
	void unmappedKeyIsReportedAsMinusOneAndNoSceneIgnoresKeys() {
		GameCanvas canvas = new GameCanvas();
		// Pressed before any scene is set, KEY_NUM7 causes no scene call, and its state at index 7
		// stays false.
		canvas.keyPressed(Canvas.KEY_NUM7);
		assertFalse(canvas.getKeyStates()[7]);
		Scene scene = new Scene();
		canvas.setScene(scene);
		// Code 9999 maps to no key, so both the press and the release pass -1 to the scene, which
		// logs them as "+-1 --1 ".
		canvas.keyPressed(9999);
		canvas.keyReleased(9999);
		assertEquals("+-1 --1 ", scene.calls.toString());
	}

	@Test
	void paintHandsTheSceneAPendingClipOnce() {
		GameCanvas canvas = new GameCanvas();
		Scene scene = new Scene();
		canvas.setScene(scene);
		// The clip is held until the next paint. The first paint reports its width of 3, and after
		// that the clip comes from the 20-wide screen at x 0.
		canvas.setClip(1, 2, 3, 4);
		Image screen = Image.createImage(20, 20);
		canvas.paint(screen.getGraphics());
		assertEquals("paint ", scene.calls.toString());
		assertEquals(3, canvas.getClipWidth());
		// The next paint records the system clip instead.
		canvas.paint(screen.getGraphics());
		assertEquals(20, canvas.getClipWidth());
		assertEquals(0, canvas.getClipX());
	}
}
