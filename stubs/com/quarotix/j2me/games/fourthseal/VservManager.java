/*
 * Stand-in for VservManager, the Vserv ad SDK: an outside ad service that is not rebuilt. It shows
 * no ad and hands over at once as FourthSealMIDlet expects: showAtStart constructs and starts the
 * game (constructorMainApp, startMainApp), showAtEnd destroys the MIDlet.
 */
package com.quarotix.j2me.games.fourthseal;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class VservManager {
	public static boolean startMainApp = false;

	private MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() throws MIDletStateChangeException {
		FourthSealMIDlet app = (FourthSealMIDlet) midlet;
		app.constructorMainApp();
		startMainApp = true;
		app.startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}
}
