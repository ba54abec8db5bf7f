package com.quarotix.j2me.games.isomummy;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameObjectRegistry;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point for the Iso Mummy game.
 * <p>
 * Obtains the game screen, creates the drawing canvas, delegates initialization
 * to {@link GameInitializer} on first startup, and manages the application
 * lifecycle (start, pause, destroy).
 * </p>
 */
public class IsoMummyMIDlet extends MIDlet {

    /**
     * Main game screen containing all game state and logic.
     */
    private GameScreen game;

    /**
     * Drawing canvas that renders the current game state to the display.
     */
    private GameInput canvas;

    /**
     * Constructs the MIDlet, obtaining the game screen and creating the drawing canvas.
     * <p>
     * The canvas is instantiated via the factory and linked to the game
     * screen for rendering delegation.
     * </p>
     */
    public IsoMummyMIDlet() {
        game = GameScreen.getInstance();
        // The canvas comes from the factory and is cast, so the object made for this code must be
        // a GameInput or the constructor throws ClassCastException.
        canvas = (GameInput) GameObjectRegistry.newInstanceOf(new Byte((byte) 21));
        canvas.setFullScreen(true);
        canvas.setScene(game);
    }

    /**
     * Called when the MIDlet is started or resumed.
     * <p>
     * Activates the canvas display and initializes the game on first run
     * using {@link GameInitializer}. Subsequent calls simply unpause the game.
     * </p>
     */
    protected void startApp() {

        // The canvas is made current before initialization so that setProgress calls during
        // loading have a visible screen to update.
        Display.getDisplay(this).setCurrent((Canvas) canvas);
        // Only the first start runs the initializer; a resume after pauseApp skips straight to
        // clearing the paused flag.
        if (!GameScreen.isGameOver()) {
            GameInitializer initializer = new GameInitializer();

            // A failed initialization is only logged; the game is still unpaused and
            // GameScreen.gameOver stays false.
            if (!initializer.initialize(canvas, this, game)) {
                System.out.println("Init Error");
            }
            initializer.prepare();
            // Dropping the reference before System.gc lets the initializer and its loading
            // temporaries be reclaimed on low-memory devices.
            initializer = null;
            System.gc();
        }
        GameScreen.paused = false;
    }

    /**
     * Called when the MIDlet is paused.
     * <p>
     * Restores the canvas display and sets the paused flag on the game
     * screen.
     * </p>
     */
    protected void pauseApp() {
        // The canvas is made current again on pause so the game screen is what shows when the
        // platform resumes the MIDlet.
        Display.getDisplay(this).setCurrent((Canvas) canvas);
        GameScreen.paused = true;
    }

    /**
     * Called when the MIDlet is being destroyed. Does nothing.
     *
     * @param unconditional {@code true} if the MIDlet must be destroyed
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {

    }

    /**
     * Shuts down the MIDlet by calling {@link #destroyApp(boolean)} and
     * notifying the platform that the MIDlet has been destroyed.
     */
    public void exit() {

        try {
            // destroyApp is empty, so the catch never runs today; notifyDestroyed is still reached
            // either way.
            destroyApp(true);
        } catch (MIDletStateChangeException e) {

            e.printStackTrace();
        }
        notifyDestroyed();
    }
}
