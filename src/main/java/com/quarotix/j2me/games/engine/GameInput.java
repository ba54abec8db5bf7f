/*
 * Declares what the game needs from its screen: full-screen mode, the scene receiving paint and
 * key callbacks, key states, repaints, a clip rectangle and the screen size.
 */
package com.quarotix.j2me.games.engine;

public interface GameInput {

    public void setFullScreen(boolean on);

    public void setScene(GameScene scene);

    public boolean[] getKeyStates();

    public void repaint();

    public void setClip(int x, int y, int width, int height);

    public int getClipX();

    public int getClipY();

    public int getClipWidth();

    public int getClipHeight();

    public int getWidth();

    public int getHeight();

    public void refresh();

}
