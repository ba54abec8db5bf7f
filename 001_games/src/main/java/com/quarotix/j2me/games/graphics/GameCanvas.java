package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.GameScreen;
import com.quarotix.j2me.games.engine.Listener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * This <code>GameCanvas</code> class forwards painting and key events to a
 * listener.
 */
public class GameCanvas extends Canvas implements GameScreen {

    /**
     * While null, paints and key events are not forwarded to any listener.
     */
    private Listener listener = null;
    /**
     * Indexed by key number: 0-9 digits, 10 star, 11 pound, 12-15 GAME_A to GAME_D. Directions
     * share the slots of digits 2, 4, 6 and 8, and FIRE shares the slot of 5.
     */
    private boolean[] keyState;
    private int clipX = 0;
    private int clipY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;
    private boolean clipPending = false;

    protected void paint(Graphics graphics) {
	// A clip set through setClipRect is applied once, on the next paint. Otherwise the system clip
	// is recorded so the getters report it.
	if (clipPending) {
	    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	    clipPending = false;
	} else {
	    clipX = graphics.getClipX();
	    clipY = graphics.getClipY();
	    clipWidth = graphics.getClipWidth();
	    clipHeight = graphics.getClipHeight();
	}
	if (listener != null) {
	    listener.onEvent(graphics);
	}
    }

    /**
     * Game actions are mapped first, then raw key codes. When a digit key also maps to an action,
     * the digit's number wins, though both set the same slot. Unmapped keys report -1.
     */
    protected void keyPressed(int keyCode) {
	int key = -1;
	if (listener != null) {
	    switch (getGameAction(keyCode)) {
	    case UP:
		keyState[2] = true;
		key = 2;
		break;
	    case LEFT:
		keyState[4] = true;
		key = 4;
		break;
	    case RIGHT:
		keyState[6] = true;
		key = 6;
		break;
	    case DOWN:
		keyState[8] = true;
		key = 8;
		break;
	    case FIRE:
		keyState[5] = true;
		key = 5;
		break;
	    case GAME_A:
		keyState[12] = true;
		key = 12;
		break;
	    case GAME_B:
		keyState[13] = true;
		key = 13;
		break;
	    case GAME_C:
		keyState[14] = true;
		key = 14;
		break;
	    case GAME_D:
		keyState[15] = true;
		key = 15;
		break;
	    }
	    switch (keyCode) {
	    case KEY_POUND:
		keyState[11] = true;
		key = 11;
		break;
	    case KEY_STAR:
		keyState[10] = true;
		key = 10;
		break;
	    case KEY_NUM0:
		keyState[0] = true;
		key = 0;
		break;
	    case KEY_NUM1:
		keyState[1] = true;
		key = 1;
		break;
	    case KEY_NUM2:
		keyState[2] = true;
		key = 2;
		break;
	    case KEY_NUM3:
		keyState[3] = true;
		key = 3;
		break;
	    case KEY_NUM4:
		keyState[4] = true;
		key = 4;
		break;
	    case KEY_NUM5:
		keyState[5] = true;
		key = 5;
		break;
	    case KEY_NUM6:
		keyState[6] = true;
		key = 6;
		break;
	    case KEY_NUM7:
		keyState[7] = true;
		key = 7;
		break;
	    case KEY_NUM8:
		keyState[8] = true;
		key = 8;
		break;
	    case KEY_NUM9:
		keyState[9] = true;
		key = 9;
		break;
	    }
	    // Presses go to onStateChange, releases to onCode.
	    listener.onStateChange(key);
	}
    }

    /**
     * Mirrors keyPressed, clearing the slot and reporting through onCode.
     */
    protected void keyReleased(int keyCode) {
	int key = -1;
	if (listener != null) {
	    switch (getGameAction(keyCode)) {
	    case UP:
		keyState[2] = false;
		key = 2;
		break;
	    case LEFT:
		keyState[4] = false;
		key = 4;
		break;
	    case RIGHT:
		keyState[6] = false;
		key = 6;
		break;
	    case DOWN:
		keyState[8] = false;
		key = 8;
		break;
	    case FIRE:
		keyState[5] = false;
		key = 5;
		break;
	    case GAME_A:
		keyState[12] = false;
		key = 12;
		break;
	    case GAME_B:
		keyState[13] = false;
		key = 13;
		break;
	    case GAME_C:
		keyState[14] = false;
		key = 14;
		break;
	    case GAME_D:
		keyState[15] = false;
		key = 15;
		break;
	    }
	    switch (keyCode) {
	    case KEY_POUND:
		keyState[11] = false;
		key = 11;
		break;
	    case KEY_STAR:
		keyState[10] = false;
		key = 10;
		break;
	    case KEY_NUM0:
		keyState[0] = false;
		key = 0;
		break;
	    case KEY_NUM1:
		keyState[1] = false;
		key = 1;
		break;
	    case KEY_NUM2:
		keyState[2] = false;
		key = 2;
		break;
	    case KEY_NUM3:
		keyState[3] = false;
		key = 3;
		break;
	    case KEY_NUM4:
		keyState[4] = false;
		key = 4;
		break;
	    case KEY_NUM5:
		keyState[5] = false;
		key = 5;
		break;
	    case KEY_NUM6:
		keyState[6] = false;
		key = 6;
		break;
	    case KEY_NUM7:
		keyState[7] = false;
		key = 7;
		break;
	    case KEY_NUM8:
		keyState[8] = false;
		key = 8;
		break;
	    case KEY_NUM9:
		keyState[9] = false;
		key = 9;
		break;
	    }
	    listener.onCode(key);
	}
    }

    public GameCanvas() {
	super();
	keyState = new boolean[16];
    }

    public void update() {
	// serviceRepaints blocks until the paint completes, so update returns only after the listener
	// has drawn.
	repaint();
	serviceRepaints();
    }

    /**
     * Sets the clip rect applied on the next paint of this screen.
     * 
     * @param x
     *            the x coordinate in pixels.
     * @param y
     *            the y coordinate in pixels.
     * @param width
     *            the width of the clip area in pixels.
     * @param height
     *            the height of the clip area in pixels.
     */
    public void setClipRect(int x, int y, int width, int height) {
	clipX = x;
	clipY = y;
	clipWidth = width;
	clipHeight = height;
	clipPending = true;
    }

    /**
     * 
     * @return the current clip x.
     */
    public int getWidth2() {
	return clipX;
    }

    /**
     * 
     * @return the current clip y.
     */
    public int getHeight2() {
	return clipY;
    }

    /**
     * 
     * @return the clip width or the total width if not set.
     */
    public int getOffsetX() {
	// A width of 0 means no clip has been recorded, so the full canvas width is returned instead.
	return (clipWidth == 0) ? getWidth() : clipWidth;
    }

    /**
     * 
     * @return the clip height or the total height if not set.
     */
    public int getState() {
	// A height of 0 falls back to the full canvas height.
	return (clipHeight == 0) ? getHeight() : clipHeight;
    }

    /**
     * Sets the full screen mode of this canvas.
     * 
     * @param state
     *            <code>true</code> for full screen mode.
     */
    public void setPaused(boolean state) {
	super.setFullScreenMode(state);
    }

    /**
     * Sets the listener to receive callbacks or <code>null</code> to disable
     * calls.
     * 
     * @param listener
     *            the listener drawing the actual screen.
     */
    public void setListener(Listener listener) {
	this.listener = listener;
    }

    /**
     * 
     * @return the screen's array of key states indexed by key number.
     */
    public boolean[] getKeyStates() {
	// The live array is returned, so the caller sees later key changes.
	return keyState;
    }
}
