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

import unnamed.ac;
import unnamed.d;
import unnamed.q;
import unnamed.z;

public class FourthSealMIDlet extends MIDlet implements CommandListener {
	public static final String GAME_RULES_PATH = "/gamerules.bin";	
	
	private q game;
	public z gameCanvas;
	public Form form;
	public TextField nameField;
	public Command okCommand;
	
	public static FourthSealMIDlet instance = null;
	
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;

	/**
	 * Puts the canvas on screen first so the rules screen has a display to draw on; the rules are
	 * shown only when game.aM is false.
	 */
	public void startMainApp() throws MIDletStateChangeException
	{
		Display.getDisplay(this).setCurrent((Canvas) this.gameCanvas);
		
		if (!game.aM)
		{
			d gameRulesScreen = new d();
			gameRulesScreen.a(gameCanvas, this, FourthSealMIDlet.GAME_RULES_PATH, game);
		}
		
		q.m = false;
	}
	
	public void pauseMainApp()
	{
		Display.getDisplay(this).setCurrent((Canvas) this.gameCanvas);
		
		q.m = true;
		System.currentTimeMillis();
	}
	
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}
	
	/**
	 * Lifecycle entry. The game starts only once VservManager.startMainApp is set; until then the
	 * ad flow owns the screen.
	 */
	protected void startApp()
	{		
		if(VservManager.startMainApp)
		{
			startMainApp();
			return;
		}
		
		// Guards against a second ad session when the platform calls startApp again (e.g. after a
		// pause) before the ad has finished.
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
	
	
	/**
	 * Before the ad flow has handed over, there is no game state to pause, so the call is ignored.
	 */
	public void pauseApp() {
		if(!VservManager.startMainApp)
		{
			return;
		}
		
		pauseMainApp();
	}
	
	/**
	 * Clears the static instance first so nothing reaches this MIDlet while it is being torn down;
	 * the exit ad runs afterwards.
	 */
	public final void endGame()
	{				
		FourthSealMIDlet.instance = null;
		
		try
		{
			destroyApp(true);
			
			while(q.aG.aK != null)
				q.aG.aK = null;
			
			Display.getDisplay(this).setCurrent(null);
		}
		catch(MIDletStateChangeException m)
		{			
		}
		
		vservMidlet = this;
		// Only the first call shows the exit ad; repeated calls return here after the teardown
		// above.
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
	
	public final void showNameEntry()
	{
		// The shared buffer q.bL is refilled by each text lookup below, so its text must be read
		// out before the next call.
		StringBuffer buf = q.bL;

		q.aG.aJ.a((short) 114, false, buf);

		form = new Form(buf.toString());
		
		q.aG.aJ.a((short) 116, false, buf);
		
		// Accepts at most 16 digits; TextField.NUMERIC blocks any other characters.
		nameField = new TextField(buf.toString(), null, 16, TextField.NUMERIC);
		form.append(nameField);
		
		q.aG.aJ.a((short) 4, false, buf);
		okCommand = new Command(buf.toString(), Command.OK, 1);

		this.form.addCommand(okCommand);
		this.form.setCommandListener(this);
		
		Display.getDisplay(this).setCurrent(form);
	}
	
	/**
	 * Every command, not just OK, returns to the canvas and drops the form.
	 */
	public void commandAction(Command c, Displayable d)
	{
		Display.getDisplay(this).setCurrent((Canvas) this.gameCanvas);
		this.okCommand = null;
		this.form = null;
		q.u = false;
	}

	/**
	 * Clears every field before building a new game and canvas, so a second call starts from an
	 * empty state.
	 */
	public void constructorMainApp()
	{
		game = null;
		gameCanvas = null;
		form = null;
		nameField = null;
		okCommand = null;
		
		game = q.a();
		gameCanvas = (z) ac.a(new Byte((byte)21));

		gameCanvas.a(true);
		gameCanvas.a(game);
		
		new d();
		d.a();
		
		instance = this;
	}
}
