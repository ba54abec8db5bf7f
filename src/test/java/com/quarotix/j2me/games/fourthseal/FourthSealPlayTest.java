package com.quarotix.j2me.games.fourthseal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.sun.net.httpserver.HttpServer;

/**
 * FourthSeal as MicroEmulator runs it, one MIDlet for the whole class: started from the ad
 * hand-over to the main menu, then each job from the main menu, keys pressed as a player does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class FourthSealPlayTest {

	private static int screen() {
		return FourthSealGame.instance == null ? -1 : FourthSealGame.instance.screenMode;
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(FourthSealMIDlet.instance).getDisplayAccess();
	}

	/** Presses and releases a key given by its game action (Canvas.FIRE, UP, DOWN...). */
	private static void press(int action) throws InterruptedException {
		tap(((Canvas) FourthSealMIDlet.instance.gameCanvas).getKeyCode(action));
	}

	private static void tap(int code) throws InterruptedException {
		display().keyPressed(code);
		display().keyReleased(code);
		Thread.sleep(150);
	}

	/** Holds a direction key until the hero starts a step, then waits until it stands still. */
	private static void step(int action) throws InterruptedException {
		int code = ((Canvas) FourthSealMIDlet.instance.gameCanvas).getKeyCode(action);
		display().keyPressed(code);
		long end = System.currentTimeMillis() + 2000; // a wall: no step starts
		while (FourthSealGame.hero != null && FourthSealGame.hero.moveDir == 0 && System.currentTimeMillis() < end) Thread.sleep(5);
		display().keyReleased(code);
		// the hero is dropped when a step ends the level
		until(() -> FourthSealGame.hero == null || FourthSealGame.hero.moveDir == 0 && FourthSealGame.gameMode == 0);
		Thread.sleep(300);
	}

	private static short[] cell() {
		return FourthSealGame.hero.position;
	}

	private static void waitFor(final int state) throws InterruptedException {
		until(() -> screen() == state);
		assertEquals(state, screen());
	}

	/**
	 * Waits up to 40 s: the run loop repaints only when (short) (now - lastActionTime) > 50, and
	 * lastActionTime starts at 0, so the first repaints (which also pace the hero's steps) can
	 * wait up to 32 s.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 40000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
	}

	/** In a menu: moves down to row and selects it. */
	private static void choose(int row) throws InterruptedException {
		while (FourthSealGame.instance.menuEntry != row) press(Canvas.DOWN);
		press(Canvas.FIRE);
	}

	@Test
	@Order(1)
	void startsThroughLoadingSplashAndTitleToTheMainMenu() throws Exception {
		// the store and the board other tests set up are dropped, so the game opens its own
		Field store = ResourceStore.class.getDeclaredField("instance");
		store.setAccessible(true);
		store.set(null, null);
		FourthSealGame.board = null;
		FourthSealGame.hero = null;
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
			if (screen() == 3 || screen() == 35 || screen() == 4) press(Canvas.FIRE);
			Thread.sleep(200);
		}
		assertEquals(5, screen());
	}

	@Test
	@Order(2)
	void newGameShowsTheLevelIntroAndDrawsTheLevel() throws Exception {
		choose(0);
		waitFor(6);
		// no saved game: the continue entry (row 0) is disabled and ignores the select key
		press(Canvas.FIRE);
		assertEquals(6, screen());
		// no completion store c: its entry (row 2) is disabled too
		choose(2);
		assertEquals(6, screen());
		choose(1);
		waitFor(34);
		choose(1); // hints on
		boolean intro = false;
		long end = System.currentTimeMillis() + 20000;
		while (screen() != 12 && System.currentTimeMillis() < end) {
			intro |= screen() == 13; // the level's title over the loading bar
			Thread.sleep(5);
		}
		assertTrue(intro);
		assertEquals(12, screen());
		assertEquals(1, cell()[0]); // on the start cell
		assertEquals(1, cell()[1]);
		assertSame(FourthSealGame.hero, FourthSealGame.board.getEntity(FourthSealGame.hero.getFlags()));
	}

	@Test
	@Order(3)
	void playMovesPicksUpTheItemAndEndsAtTheExit() throws Exception {
		step(Canvas.UP); // a wall: the hero stays
		assertEquals(1, cell()[1]);
		step(Canvas.RIGHT);
		assertEquals(2, cell()[0]);
		// the item lies below: key 1 takes it, its bonus (5 of stat 5) shows as a rising figure
		tap(Canvas.KEY_NUM1);
		until(() -> FourthSealGame.hero.data[5] == 5);
		assertEquals(12, screen());
		assertEquals(5, FourthSealGame.hero.data[5]);
		assertTrue(FourthSealGame.effectCount > 0);
		for (int i = 0; i < 3; i++) step(Canvas.RIGHT);
		// the exit: level 1 is not there, so the game ends on the /custom.txt screen
		waitFor(38);
		assertEquals("custom.txt", FourthSealGame.textBuffer.toString());
		press(Canvas.FIRE);
		waitFor(5);
	}

	@Test
	@Order(4)
	void playMeetsTheUnitAndKillsIt() throws Exception {
		newGameWithoutHints();
		step(Canvas.DOWN);
		step(Canvas.DOWN);
		step(Canvas.RIGHT); // next to the unit (3, 3)
		press(Canvas.FIRE); // the attack: the unit is the target, the hero waits for the sequence
		waitFor(28);
		SpriteNode unit = FourthSealGame.target;
		assertEquals(3, unit.position[0]);
		assertEquals(1, unit.data[21]);
		press(Canvas.FIRE); // the sequence; the turn runs once the attack bar is full
		// base damage 1-2 and every roll hits: the unit dies, play goes on without a target
		waitFor(12);
		assertTrue(unit.data[21] < 1);
		assertNull(FourthSealGame.target);
		saveAndQuit();
	}

	/**
	 * From the main menu: new game with hints off, where the level-up grid opens with a skill to
	 * place, to the first frame of play.
	 */
	private static void newGameWithoutHints() throws InterruptedException {
		choose(0);
		waitFor(6);
		choose(1);
		waitFor(34);
		choose(2);
		waitFor(9);
		press(Canvas.FIRE); // on cell (0, 0), the skill whose key sequence is the select key
		waitFor(33);
		choose(1);
		waitFor(12);
	}

	/** From play back to the main menu: game menu, exit, save and quit. */
	private static void saveAndQuit() throws InterruptedException {
		tap(Canvas.KEY_NUM0);
		waitFor(20);
		choose(5); // exit: save and quit (row 1 of the exit menu, which opens on row 2)
		waitFor(7);
		press(Canvas.UP);
		press(Canvas.FIRE);
		waitFor(5);
	}

	@Test
	@Order(5)
	void inventoryBrowsesShowsAndEquipsTheCarriedItems() throws Exception {
		newGameWithoutHints(); // the hero starts with items 5 and 0
		tap(Canvas.KEY_STAR);
		waitFor(14);
		FourthSealGame game = FourthSealGame.instance;
		press(Canvas.RIGHT);
		until(() -> game.currentPiece == 0);
		assertEquals(1, FourthSealGame.carriedIndex);
		press(Canvas.LEFT);
		until(() -> game.currentPiece == 5);
		assertEquals(0, FourthSealGame.carriedIndex);
		int nine = Canvas.KEY_NUM9;
		display().keyPressed(nine); // the item's page while 9 is held
		waitFor(11);
		display().keyReleased(nine);
		waitFor(14);
		// both go to slot 0: item 5 into the free slot, then item 0 in its place
		press(Canvas.FIRE);
		until(() -> FourthSealGame.carriedCount == 1);
		assertEquals(5, FourthSealGame.equipSlots[0]);
		assertEquals(0, FourthSealGame.carriedItems[0]);
		assertEquals(1, FourthSealGame.hero.data[0]); // its stat bonus
		press(Canvas.FIRE);
		until(() -> FourthSealGame.equipSlots[0] == 0);
		assertEquals(5, FourthSealGame.carriedItems[0]);
		assertEquals(1, FourthSealGame.carriedCount);
		assertEquals(1, FourthSealGame.hero.data[0]);
		tap(Canvas.KEY_POUND);
		waitFor(12);
		saveAndQuit();
	}

	/** From the main menu: new game with hints on, to the first frame of play. */
	private static void newGame() throws InterruptedException {
		choose(0);
		waitFor(6);
		choose(1);
		waitFor(34);
		choose(1);
		waitFor(12);
	}

	@Test
	@Order(6)
	void saveFromTheGameMenuAndContinueFromTheMainMenu() throws Exception {
		newGame();
		step(Canvas.RIGHT);
		saveAndQuit();
		choose(0);
		waitFor(6);
		press(Canvas.FIRE); // continue, enabled by the saved game
		waitFor(12);
		assertEquals(2, cell()[0]);
		assertEquals(1, cell()[1]);
	}

	@Test
	@Order(7)
	void completionStoreEnablesItsMenuEntry() throws Exception {
		step(Canvas.RIGHT);
		step(Canvas.RIGHT);
		step(Canvas.DOWN); // chapter 0's tile: its page, then the completion (42) writes store c
		until(() -> FourthSealGame.chapterIndex == 50); // chapter 50 follows the completion
		waitFor(5);
		choose(0);
		waitFor(6);
		assertTrue(FourthSealGame.instance.menuEnabled[1][2]);
		choose(3); // back
		waitFor(5);
	}

	@Test
	@Order(8)
	void musicTurnsOffAndOnFromTheMainMenu() throws Exception {
		choose(1);
		assertEquals(182, FourthSealGame.menuTexts[0][1]);
		assertEquals(Player.PREFETCHED, FourthSealGame.bgmPlayer.getState());
		press(Canvas.FIRE);
		assertEquals(183, FourthSealGame.menuTexts[0][1]);
		assertEquals(183, FourthSealGame.menuTexts[4][3]);
		assertEquals(Player.STARTED, FourthSealGame.bgmPlayer.getState());
	}

	@Test
	@Order(9)
	void codeFormDownloadIsRefused() throws Exception {
		HttpServer server = KeyServer.start();
		try {
			FourthSealMIDlet midlet = FourthSealMIDlet.instance;
			for (String code : new String[] { "", "1234" }) {
				// an empty field is sent as it is; the stand-in refuses it like any code
				choose(4);
				long end = System.currentTimeMillis() + 5000;
				while (midlet.form == null && System.currentTimeMillis() < end) Thread.sleep(50);
				midlet.keyField.setString(code);
				display().commandAction(midlet.okCommand, midlet.form);
				waitFor(41);
				assertEquals(3, FourthSealGame.loadResult);
				// the refusal's own message
				until(() -> "246".equals(FourthSealGame.textBuffer.toString()));
				assertEquals("246", FourthSealGame.textBuffer.toString());
				waitFor(5);
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	@Order(10)
	void pausesAndResumes() throws Exception {
		MIDletBridge.getMIDletAccess(FourthSealMIDlet.instance).pauseApp();
		assertTrue(FourthSealGame.isLoaded);
		Thread gameThread = FourthSealGame.instance.gameThread;
		MIDletBridge.getMIDletAccess(FourthSealMIDlet.instance).startApp();
		Thread.sleep(500);
		assertEquals(5, screen());
		assertSame(gameThread, FourthSealGame.instance.gameThread);
	}

	@Test
	@Order(11)
	void exitsThroughTheExitAd() throws Exception {
		FourthSealMIDlet midlet = FourthSealMIDlet.instance;
		choose(5);
		waitFor(7);
		press(Canvas.UP); // row 2 (back) to row 1 (exit)
		press(Canvas.FIRE);
		Thread.sleep(1000);
		assertNull(FourthSealMIDlet.instance);
		assertNull(FourthSealGame.instance.gameThread);
		// notifyDestroyed drops the MIDlet's context
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
