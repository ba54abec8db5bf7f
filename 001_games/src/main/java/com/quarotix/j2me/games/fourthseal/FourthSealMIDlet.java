package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameScreen;
import com.quarotix.j2me.games.engine.Item;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class FourthSealMIDlet extends MIDlet implements CommandListener {

	protected static final String rulesPath = "/gamerules.bin";
	protected GameScreen gameCanvas = null;
	private Game game = null;
	protected static FourthSealMIDlet instance = null;
	protected Form infoForm = null;
	protected TextField nameField = null;
	protected Command okCommand = null;

	public FourthSealMIDlet() {
		// The game index is read before the canvas is created so the canvas can take the game as
		// its listener.
		game = Game.readIndex();
		// Create the game screen
		gameCanvas = (GameScreen) Item.createInstance(new Byte((byte) 21));
		// The canvas starts paused until startApp shows it.
		gameCanvas.setPaused(true);
		gameCanvas.setListener(game);
		if (!new RulesLoader().loadRules(gameCanvas, this, rulesPath,
				game))
			;
		instance = this;
	}

	protected void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent((Canvas) gameCanvas);
		// Rules are loaded again at start if construction did not leave the game loaded.
		if (!game.isLoaded()) {
			if (!new RulesLoader().loadRulesInto(gameCanvas,
					this, rulesPath, game))
				;
		}
		Game.paused = false;
	}

	protected void pauseApp() {
		Display.getDisplay(this).setCurrent((Canvas) gameCanvas);
		Game.paused = true;
		// The pause moment is recorded so elapsed game time can account for it on resume.
		Game.pauseTime = System.currentTimeMillis();
	}

	protected void destroyApp(boolean forced)
			throws MIDletStateChangeException {
	}

	public void quit() {
		instance = null;
		try {
			destroyApp(true);
			// Loops until the screen reads null before the display is released.
			while (Game.current.screen != null)
				Game.current.screen = null;
			Display.getDisplay(this).setCurrent(null);
		} catch (MIDletStateChangeException exception) {
			;
		}
		notifyDestroyed();
	}

	public void showNameForm() {
		// The shared Game.text buffer is refilled by each loadText call, so each string is copied
		// out with toString before the next load.
		StringBuffer buffer = Game.text;
		Game.current.texts.loadText((short) 114, false, buffer);
		infoForm = new Form(buffer.toString());
		Game.current.texts.loadText((short) 116, false, buffer);
		// Input is limited to 16 characters and numeric entry.
		nameField = new TextField(buffer.toString(), null, 16, TextField.NUMERIC);
		infoForm.append(nameField);
		Game.current.texts.loadText((short) 4, false, buffer);
		okCommand = new Command(buffer.toString(), Command.OK, 1);
		infoForm.addCommand(okCommand);
		infoForm.setCommandListener(this);
		Display.getDisplay(this).setCurrent(infoForm);
		buffer = null;
	}

	// ############################################################
	// ----- Implementation of Command listener
	// ############################################################
	public void commandAction(Command command, Displayable displayable) {
		// Any command returns to the game canvas, drops the form and clears Game.waiting so the
		// game can go on.
		Display.getDisplay(this).setCurrent((Canvas) gameCanvas);
		okCommand = null;
		infoForm = null;
		Game.waiting = false;
	}
}
