package com.quarotix.j2me.games.fourthseal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.quarotix.j2me.games.engine.ResourceStore;

/** FourthSeal started as MicroEmulator starts it, from the ad hand-over to the main menu. */
class FourthSealStartTest {

	private static int screen() {
		return FourthSealGame.instance == null ? -1 : FourthSealGame.instance.screenMode;
	}

	@Test
	void startsThroughLoadingSplashAndTitleToTheMainMenu() throws Exception {
		// the store another test opened is dropped, so the game opens its own archive
		Field store = ResourceStore.class.getDeclaredField("instance");
		store.setAccessible(true);
		store.set(null, null);
		Thread emulator = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--logCallLocation", "false", "--usesystemclassloader",
						FourthSealMIDlet.class.getName() });
			}
		});
		emulator.setDaemon(true);
		emulator.start();
		long end = System.currentTimeMillis() + 30000;
		while (screen() != 5 && System.currentTimeMillis() < end) {
			// the second splash (3) waits while the music plays, the intro text (35) and the title
			// (4) until the select key
			if (screen() == 3 || screen() == 35 || screen() == 4) {
				FourthSealMIDlet midlet = FourthSealMIDlet.instance;
				int fire = ((Canvas) midlet.gameCanvas).getKeyCode(Canvas.FIRE);
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(fire);
				MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(fire);
			}
			Thread.sleep(200);
		}
		assertEquals(5, screen());
	}
}
