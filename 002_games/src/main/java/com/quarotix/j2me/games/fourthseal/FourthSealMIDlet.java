package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameObjectRegistry;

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
	private FourthSealGame game = null;
	protected GameInput canvas = null;
	protected Form form = null;
	protected TextField textField = null;
	protected Command command = null;
	protected static FourthSealMIDlet instance = null;
	/**
	 * Type code 21 from the registry must produce a GameInput that is also a Canvas, because
	 * startApp casts it.
	 */
	public FourthSealMIDlet() {
		game = FourthSealGame.getInstance();
		canvas = (GameInput) GameObjectRegistry.newInstanceOf(new Byte((byte) 21));
		canvas.setFullScreen(true);
		canvas.setScene(game);
		if(! new RulesLoader().loadOnCreate(canvas, this, rulesPath, game))
		{
		}
		Object loader = null;
		instance = this;
	}
	/**
	 * A finished game is not loaded again when the app resumes.
	 */
	protected void startApp() {
		Display.getDisplay(this).setCurrent((Canvas)canvas);
		if(!game.isFinished())
		{
			if(! new RulesLoader().loadOnStart(canvas, this, rulesPath, game))
			{
			}
			Object loader = null;
		}
		// The isLoaded flag is false while the app is active and is set true on pause.
		FourthSealGame.isLoaded = false;
	}
	protected void pauseApp() {
		Display.getDisplay(this).setCurrent((Canvas)canvas);
		FourthSealGame.isLoaded = true;
		// The frame timer restarts at pause time, so time spent paused is not counted as one long
		// frame.
		FourthSealGame.frameStartTime = System.currentTimeMillis();
	}
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}
	public void quit() {
		instance = null;
		try {
			destroyApp(true);
			// The thread reference is cleared, which the thread loop can read as a stop request.
			while(FourthSealGame.instance.gameThread != null)
			{
				FourthSealGame.instance.gameThread = null;
			}
			Display.getDisplay(this).setCurrent(null);
		} catch(MIDletStateChangeException msce) {
		}
		notifyDestroyed();
	}
	/**
	 * The form title, field label and OK label come from text ids 114, 116 and 4, all read through
	 * the shared buffer. The field takes up to 16 digits.
	 */
	public void showOptionsForm() {
		StringBuffer buffer = FourthSealGame.textBuffer;
		FourthSealGame.instance.textFormatter.readString((short)114, false, buffer);
		form = new Form(buffer.toString());
		FourthSealGame.instance.textFormatter.readString((short)116, false, buffer);
		textField = new TextField(buffer.toString(), null, 16, TextField.NUMERIC);
		form.append(textField);
		FourthSealGame.instance.textFormatter.readString((short)4, false, buffer);
		command = new Command(buffer.toString(), Command.OK, 1);
		form.addCommand(command);
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
		Object loader = null;
	}
	/**
	 * Any command returns to the canvas, drops the form and turns the music flag off.
	 */
	public void commandAction(Command command, Displayable displayable) {
		Display.getDisplay(this).setCurrent((Canvas)canvas);
		this.command = null;
		this.form    = null;
		FourthSealGame.musicPlaying = false;
	}
}
