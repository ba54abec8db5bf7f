/*
 * Callback interface that receives a progress value and its maximum.
 */
package com.quarotix.j2me.games.engine;

public interface Listener {
   void setProgress(int value);

   void setMaximum(int maximum);
}
