/*
 * Runs the game's MIDlet lifecycle, routing each start and pause through a display-ad manager
 * until its static startMainApp flag is set. Until then, the first startApp builds an ad
 * configuration table and asks the manager to show the opening ad; once the flag is set, starts
 * and pauses go to startMainApp and pauseMainApp, which put the game canvas on screen. Those
 * methods use game and gameCanvas, so constructorMainApp must have run first. quit stops the game
 * thread, clears the display and shows the closing ad once. showOptions swaps in a numeric entry
 * form that any command dismisses.
 */
package com.quarotix.j2me.games.fourthseal;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameObjectRegistry;

public class FourthSealMIDlet extends MIDlet implements CommandListener {
	/**
	 * Resource path handed to RulesLoader by startMainApp.
	 */
	public static final String GAME_RULES_PATH = "/gamerules.bin";	
	
	private FourthSealGame game;
	public GameInput gameCanvas;
	public Form form;
	public TextField keyField;
	public Command okCommand;
	
	/**
	 * Set at the end of constructorMainApp and cleared first thing in quit.
	 */
	public static FourthSealMIDlet instance = null;
	
	/**
	 * Rebuilt from scratch by both startApp and quit, so each ad request gets only its own keys.
	 */
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;

	/**
	 * Puts the canvas on screen first so the rules screen has a display to draw on; the rules are
	 * shown only when game.isFinished() is false.
	 */
	public void startMainApp() throws MIDletStateChangeException
	{
		Display.getDisplay(this).setCurrent((Canvas) this.gameCanvas);
		
		if (!game.isFinished())
		{
			new RulesLoader().load(gameCanvas, this, FourthSealMIDlet.GAME_RULES_PATH, game);
		}
		
		// pauseMainApp sets this back to true and stamps frameStartTime with the pause time.
		FourthSealGame.isLoaded = false;
	}
	
	public void pauseMainApp()
	{
		Display.getDisplay(this).setCurrent((Canvas) this.gameCanvas);
		
		FourthSealGame.isLoaded = true;
		FourthSealGame.frameStartTime = System.currentTimeMillis();
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}
	
	protected void startApp() throws MIDletStateChangeException
	{		
		if(VservManager.startMainApp)
		{
			startMainApp();
			return;
		}
		
		// The flag is never reset here, so a repeated startApp before the manager sets
		// startMainApp builds no second table and requests no second ad.
		if(!isStartInstanceRunning)
		{
			isStartInstanceRunning = true;
			
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("staticAdTemplate", "staticAd_start.txt");
			configHashTable.put("zoneId", "e56ef9ff");	
			configHashTable.put("viewMandatory", "true");	
			configHashTable.put("staticAdPosition", "0");	
			configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("showAds", "true");
			VservManager vs = new VservManager(this,configHashTable);
			vs.showAtStart();
		}
	}
	
	
	public void pauseApp() {
		// Pauses before the main app has started are ignored, since gameCanvas may not exist yet.
		if(!VservManager.startMainApp)
		{
			return;
		}
		
		pauseMainApp();
	}
	
	public final void quit()
	{				
		FourthSealMIDlet.instance = null;
		
		try
		{
			destroyApp(true);
			
			// Dropping the thread reference is what lets the game loop see that it should end.
			while(FourthSealGame.instance.gameThread != null)
				FourthSealGame.instance.gameThread = null;
			
			Display.getDisplay(this).setCurrent(null);
		}
		catch(MIDletStateChangeException m)
		{			
		}
		
		// Assigned before the guard, so every quit records this MIDlet even when the closing ad is
		// skipped.
		vservMidlet = this;
		// A second quit returns here, so the closing ad is requested at most once.
		if(isEndInstanceRunning)
		{
			return;
		}
		isEndInstanceRunning = true;
		
		configHashTable = new Hashtable();
		configHashTable.put("staticAdOnlyOnFailure", "false");
		configHashTable.put("zoneId", "e56ef9ff");
		configHashTable.put("viewMandatory", "true");
		configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
		configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
		configHashTable.put("staticAdPosition", "0");
		configHashTable.put("staticAdTemplate", "staticAd_end.txt");
		configHashTable.put("showAds", "true");
		VservManager vs = new VservManager(vservMidlet,configHashTable);
		vs.showAtEnd();
	}
	
	public final void showOptions()
	{
		// The shared buffer FourthSealGame.textBuffer is refilled by each text lookup below, so
		// its text must be read out before the next call.
		StringBuffer buf = FourthSealGame.textBuffer;

		FourthSealGame.instance.textFormatter.readString((short) 114, false, buf);

		form = new Form(buf.toString());
		
		FourthSealGame.instance.textFormatter.readString((short) 116, false, buf);
		
		// Accepts at most 16 digits, with no initial text.
		keyField = new TextField(buf.toString(), null, 16, TextField.NUMERIC);
		form.append(keyField);
		
		FourthSealGame.instance.textFormatter.readString((short) 4, false, buf);
		okCommand = new Command(buf.toString(), Command.OK, 1);

		this.form.addCommand(okCommand);
		this.form.setCommandListener(this);
		
		Display.getDisplay(this).setCurrent(form);
	}
	
	public void commandAction(Command c, Displayable d)
	{
		// Both arguments are ignored: any command on any screen returns to the canvas.
		Display.getDisplay(this).setCurrent((Canvas) this.gameCanvas);
		// Dropping these references lets the form be collected; showOptions builds a new one each
		// time.
		this.okCommand = null;
		this.form = null;
		FourthSealGame.musicPlaying = false;
	}

	public void constructorMainApp()
	{
		// Clearing the fields first means a failure below leaves nulls rather than objects from an
		// earlier run.
		game = null;
		gameCanvas = null;
		form = null;
		keyField = null;
		okCommand = null;
		
		game = FourthSealGame.getInstance();
		// The registry builds the canvas from byte key 21; the cast fails if that key yields a
		// non-GameInput.
		gameCanvas = (GameInput) GameObjectRegistry.newInstanceOf(new Byte((byte)21));

		gameCanvas.setFullScreen(true);
		gameCanvas.setScene(game);
		
		// The rules are loaded by startMainApp, once the canvas is on screen.
		
		instance = this;
	}
}
