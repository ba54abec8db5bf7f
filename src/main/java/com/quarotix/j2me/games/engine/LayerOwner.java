/*
 * Defines a single callback, release, that implementers receive a GameObjectRegistry through.
 */
package com.quarotix.j2me.games.engine;

public interface LayerOwner {
  void release(GameObjectRegistry obj);
}
