package com.quarotix.j2me.games.engine;

/**
 * Callbacks for painting and key presses and releases.
 */
public abstract class GameScene {

	public abstract void paintScreen(Object graphics);

	public abstract void pressKey(int key);

	public abstract void releaseKey(int key);

}
