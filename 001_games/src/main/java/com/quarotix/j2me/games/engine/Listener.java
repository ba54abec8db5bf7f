package com.quarotix.j2me.games.engine;

/**
 * Callbacks for events, state changes and numeric codes.
 */
public abstract class Listener {

	public abstract void onEvent(Object eventObject);

	public abstract void onStateChange(int newState);

	public abstract void onCode(int code);

}
