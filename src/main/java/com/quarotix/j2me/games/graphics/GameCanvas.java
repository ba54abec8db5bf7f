package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameScene;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas que recibe la entrada de teclado y dibuja la escena del juego.
 * This <code>GameCanvas</code> class forwards painting and key events to a
 * scene.
 */

public class GameCanvas extends Canvas implements GameInput {

	/**
	 * While null, paints and key events are not forwarded to any scene.
	 */
	/** Escena que recibe los eventos del canvas */
	private GameScene scene = null;
	/**
	 * Indexed by key number: 0-9 digits, 10 star, 11 pound, 12-15 GAME_A to GAME_D. Directions
	 * share the slots of digits 2, 4, 6 and 8, and FIRE shares the slot of 5.
	 */
	/** Indica el estado de las teclas */
	private boolean[] keyStates;
	/** coordenada x del area de recorte */
	private int clipX = 0;
	/** coordenada y del area de recorte */
	private int clipY = 0;
	/** Ancho del area de recorte */
	private int clipWidth = 0;
	/** Alto del area de recorte */
	private int clipHeight = 0;
	/** Indica si existe una nueva area de recorte que se aplicara al proximo paint */
	private boolean clipPending = false;

	public GameCanvas() {
		super();
		// Sixteen slots cover keys 0 to 15: digits at their own value, star at 10, pound at 11 and
		// game keys A to D at 12 to 15.
		keyStates= new boolean[16];
	}

	/** Dibuja en el canvas*/
	protected void paint(Graphics g) {
		// A clip set through setClip is applied once, on the next paint; otherwise the system clip
		// is recorded so the getters report it.
		if (clipPending) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			clipPending = false;
		} else {
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
		}
		if (scene != null) {
			scene.paintScreen(g);
		}
	}

	/**
	 * Sets the full screen mode of this canvas.
	 * 
	 * @param on
	 *            <code>true</code> for full screen mode.
	 */
	public void setFullScreen(boolean on) {
		super.setFullScreenMode(on);
	}

	/**
	 * Sets the scene to receive callbacks or <code>null</code> to disable
	 * calls.
	 * 
	 * @param s
	 *            the scene drawing the actual screen.
	 */
	/** Establece la clase que actualizara los gráficos del juego */
	public void setScene(GameScene s) {
		scene = s;
	}

	/** @return Indica el estado de las teclas*/
	public boolean[] getKeyStates() {
		// The live array is returned, so the caller sees later key changes.
		return keyStates;
	}

	/** Marca la tecla como pulsada y avisa a la escena */
	protected void keyPressed(int keyCode) {
		int key = -1;

		// When no scene is set, keys are ignored and keyStates is not updated.
		if (scene != null) {
			// keyState[] se actualiza segun las opciones de getGameAction
			switch(getGameAction(keyCode)) {
				case LEFT:
					keyStates[4] = true;
					key = 4;
					break;
				case RIGHT:
					keyStates[6] = true;
					key = 6;
					break;
				case UP:
					keyStates[2] = true;
					key = 2;
					break;
				case DOWN:
					keyStates[8] = true;
					key = 8;
					break;
				case FIRE:
					keyStates[5] = true;
					key = 5;
					break;
				case GAME_A:
					keyStates[12] = true;
					key = 12;
					break;
				case GAME_B:
					keyStates[13] = true;
					key = 13;
					break;
				case GAME_C:
					keyStates[14] = true;
					key = 14;
					break;
				case GAME_D:
					keyStates[15] = true;
					key = 15;
					break;
			}

			// The raw key code is checked after the game action, so a numeric key overrides the
			// reported key; for example, if 2 is also mapped to UP, both set slot 2.
			switch (keyCode) {
				// 1
				case Canvas.KEY_NUM1:
					keyStates[1] = true;
					key = 1;
					break;
				// 2 (UP)
				case Canvas.KEY_NUM2:
					keyStates[2] = true;
					key = 2;
					break;
				// 3
				case Canvas.KEY_NUM3:
					keyStates[3] = true;
					key = 3;
					break;
				// 4 (LEFT)
				case Canvas.KEY_NUM4:
					keyStates[4] = true;
					key = 4;
					break;
				// 5 (FIRE)
				case Canvas.KEY_NUM5:
					keyStates[5] = true;
					key = 5;
					break;
				// 6 (RIGHT)
				case Canvas.KEY_NUM6:
					keyStates[6] = true;
					key = 6;
					break;
				// 7
				case Canvas.KEY_NUM7:
					keyStates[7] = true;
					key = 7;
					break;
				// 8 (DOWN)
				case Canvas.KEY_NUM8:
					keyStates[8] = true;
					key = 8;
					break;
				// 9
				case Canvas.KEY_NUM9:
					keyStates[9] = true;
					key = 9;
					break;
				// 0
				case Canvas.KEY_NUM0:
					keyStates[0] = true;
					key = 0;
					break;
				// *
				case Canvas.KEY_STAR:
					keyStates[10] = true;
					key = 10;
					break;
				// #
				case Canvas.KEY_POUND:
					keyStates[11] = true;
					key = 11;
					break;
			}
			// Unmapped keys are still passed on, with key -1.
			// Presses go to pressKey, releases to releaseKey.
			scene.pressKey(key);
		}
	}

	/**
	 * Mirrors keyPressed, clearing the slot and reporting through releaseKey.
	 */
	/** Marca la tecla como liberada y avisa a la escena */
	protected void keyReleased(int keyCode) {
		int key = -1;
		if (scene != null) {
			// keyState[] se actualiza segun las opciones de getGameAction
			switch(getGameAction(keyCode)) {
				case LEFT:
					keyStates[4] = false;
					key = 4;
					break;
				case RIGHT:
					keyStates[6] = false;
					key = 6;
					break;
				case UP:
					keyStates[2] = false;
					key = 2;
					break;
				case DOWN:
					keyStates[8] = false;
					key = 8;
					break;
				case FIRE:
					keyStates[5] = false;
					key = 5;
					break;
				case GAME_A:
					keyStates[12] = false;
					key = 12;
					break;
				case GAME_B:
					keyStates[13] = false;
					key = 13;
					break;
				case GAME_C:
					keyStates[14] = false;
					key = 14;
					break;
				case GAME_D:
					keyStates[15] = false;
					key = 15;
					break;
			}

			switch (keyCode) {
				// 1
				case Canvas.KEY_NUM1:
					keyStates[1] = false;
					key = 1;
					break;
				// 2 (UP)
				case Canvas.KEY_NUM2:
					keyStates[2] = false;
					key = 2;
					break;
				// 3
				case Canvas.KEY_NUM3:
					keyStates[3] = false;
					key = 3;
					break;
				// 4 (LEFT)
				case Canvas.KEY_NUM4:
					keyStates[4] = false;
					key = 4;
					break;
				// 5 (FIRE)
				case Canvas.KEY_NUM5:
					keyStates[5] = false;
					key = 5;
					break;
				// 6 (RIGHT)
				case Canvas.KEY_NUM6:
					keyStates[6] = false;
					key = 6;
					break;
				// 7
				case Canvas.KEY_NUM7:
					keyStates[7] = false;
					key = 7;
					break;
				// 8 (DOWN)
				case Canvas.KEY_NUM8:
					keyStates[8] = false;
					key = 8;
					break;
				// 9
				case Canvas.KEY_NUM9:
					keyStates[9] = false;
					key = 9;
					break;
				// 0
				case Canvas.KEY_NUM0:
					keyStates[0] = false;
					key = 0;
					break;
				// *
				case Canvas.KEY_STAR:
					keyStates[10] = false;
					key = 10;
					break;
				// #
				case Canvas.KEY_POUND:
					keyStates[11] = false;
					key = 11;
					break;
			}
			// As on press, unmapped keys are reported to the scene as -1.
			scene.releaseKey(key);
		}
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
	/** Establece el area de recorte del Canvas
	 *  Es aplicado en el proximo evento de refresco. */
	public void setClip(int x, int y, int width, int height) {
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
	/** Coordenada x del area de recorte de la pantalla */
	public int getClipX() {
		return clipX;
	}

	/**
	 * 
	 * @return the current clip y.
	 */
	/** Coordenada y del area de recorte de la pantalla */
	public int getClipY() {
		return clipY;
	}

	/**
	 * 
	 * @return the clip width or the total width if not set.
	 */
	/** Ancho del area de recorte de la pantalla */
	public int getClipWidth() {
		// A width of 0, which is the value before any paint or setClip, falls back to the full
		// canvas width.
		return (clipWidth == 0) ? getWidth() : clipWidth;
	}

	/**
	 * 
	 * @return the clip height or the total height if not set.
	 */
	/** Alto del area de recorte de la pantalla */
	public int getClipHeight() {
		// A height of 0 falls back to the full canvas height.
		return (clipHeight == 0) ? getHeight() : clipHeight;
	}

	public void refresh() {
		repaint();
		// serviceRepaints blocks until the pending paint has run, so refresh returns only after
		// drawing.
		serviceRepaints();
	}

}
