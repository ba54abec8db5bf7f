package com.quarotix.j2me.games.engine;

/**
 * Screen contract used by the engine; the bool array from getKeyStates holds key states.
 */
public interface GameScreen {

    public void setPaused(boolean pause);

    public void setListener(Listener listener);

    public boolean[] getKeyStates();

    public void repaint();

    public void setClipRect(int x, int y, int width, int height);

    public int getWidth2();

    public int getHeight2();

    public int getOffsetX();

    public int getState();

    public void update();

}
