package com.quarotix.j2me.games.engine;

/**
 * Callback for progress values.
 */
public interface ValueListener {
   void onStep(int value);

   void onPick(int value);
}
