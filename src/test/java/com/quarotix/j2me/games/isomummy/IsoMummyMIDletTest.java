package com.quarotix.j2me.games.isomummy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TileMap;

/**
 * Runs IsoMummyMIDlet in MicroEmulator's Headless host, as the README starts it, and plays each job
 * with keys. GameScreen's private statics are reached by reflection.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IsoMummyMIDletTest {
	static Class<?> screen = GameScreen.class;

	@BeforeAll
	static void start() throws Exception {
		Thread host = new Thread(() -> Headless.main(new String[] { "--logCallLocation", "false", "--usesystemclassloader",
				"com.quarotix.j2me.games.isomummy.IsoMummyMIDlet" }));
		host.setDaemon(true);
		host.start();
	}

	static Field field(String name) throws Exception {
		Field f = screen.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String name) throws Exception { return field(name).get(null); }

	static void set(String name, Object value) throws Exception { field(name).set(null, value); }

	static int state() throws Exception { return ((Byte) get("state")).intValue(); }

	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = screen.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** Waits up to 20 s for the state and returns the states passed on the way. */
	static List<Integer> await(int wanted) throws Exception {
		List<Integer> seen = new ArrayList<Integer>();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			int s = state();
			if (seen.isEmpty() || seen.get(seen.size() - 1) != s)
				seen.add(s);
			if (s == wanted)
				return seen;
			Thread.sleep(10);
		}
		throw new AssertionError("state " + wanted + " not reached; seen " + seen);
	}

	/** Holds a digit key for the given time; the game acts on the release. */
	static void key(int digit, long hold) throws Exception {
		org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
		display.keyPressed('0' + digit);
		Thread.sleep(hold);
		display.keyReleased('0' + digit);
		Thread.sleep(150);
	}

	static void key(int digit) throws Exception { key(digit, 120); }

	/**
	 * Lets the menu finish sliding in (5 skips the slide), moves the selection with 8 until the
	 * option is marked, then selects it with 5.
	 */
	static void choose(int option) throws Exception {
		if (!(Boolean) get("timeUp"))
			key(5);
		for (int i = 0; i < 100 && !(Boolean) get("playerVisible"); i++)
			Thread.sleep(50);
		for (int i = 0; i < 4 && ((Byte) get("menuOption")).intValue() != option; i++)
			key(8);
		assertEquals(option, ((Byte) get("menuOption")).intValue());
		key(5);
	}

	/**
	 * Takes the spawned enemies off the board the way a kill does, so the moves below are certain;
	 * the game is paused meanwhile, so its thread does not draw the board being changed.
	 */
	static void clearEnemies() throws Exception {
		set("paused", true);
		Thread.sleep(200);
		TileMap board = (TileMap) get("board");
		for (SpriteNode piece : (SpriteNode[]) get("pieces"))
			if (piece != null) {
				if (piece.cells[0] != -1) // a piece in mid-step frees the cell it reserved
					call("clearTile", new Class<?>[] { SpriteNode.class }, piece);
				board.removeEntity(piece);
				call("removePiece", new Class<?>[] { SpriteNode.class }, piece);
			}
		set("paused", false);
	}

	static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] r = rs.getRecord(1);
		rs.closeRecordStore();
		return r;
	}

	@Test
	@Order(1)
	void loadingBarFillsThenSplashTitleAndScoreTable() throws Exception {
		List<Integer> seen = await(19);
		assertTrue(seen.containsAll(Arrays.asList(1, 2, 3, 4)), seen.toString());
		Field value = ProgressBar.class.getDeclaredField("value");
		value.setAccessible(true);
		assertEquals(100, value.getShort(get("progressBar")));
	}

	@Test
	@Order(2)
	void selectWhileTheMenuSlidesInOnlyShowsTheWholeMenu() throws Exception {
		key(5);
		await(4);
		key(5);
		await(5);
		key(5);
		assertEquals(5, state());
		assertEquals(4, get("shownItems"));
	}

	@Test
	@Order(3)
	void mainMenuTurnsTheSoundOffAndStoresIt() throws Exception {
		choose(1);
		assertEquals(false, get("soundOn"));
		assertArrayEquals(new byte[] { 0 }, record("SOUND"));
	}

	@Test
	@Order(4)
	void moreMenuTurnsHelpPagesThenCreditsScrollBackToTheMenu() throws Exception {
		choose(2);
		await(47);
		choose(0);
		await(42);
		key(3);
		assertEquals(1, ((int[]) get("menuState"))[0]);
		key(0);
		await(47);
		choose(1);
		await(21);
		await(5);
	}

	@Test
	@Order(5)
	void newGameMovesThePlayerScoresATrapAndPauses() throws Exception {
		choose(0);
		await(44);
		await(6);
		clearEnemies();
		short[] cell = ((SpriteNode) get("player")).position;
		short startX = cell[0], startY = cell[1];
		// Up and left from the start press into the level's wall ring: the player stays and can still move.
		key(2);
		key(4);
		assertEquals(startX, cell[0]);
		assertEquals(startY, cell[1]);
		key(6, 600);
		assertTrue(cell[0] > startX);
		// With the power pickup lit, 5 starts power mode.
		set("blinkOn", true);
		key(5, 600);
		assertEquals(true, get("powerMode"));
		// A trap scores once every tile around it is walked over; its block then plays and acts.
		int score = (Integer) get("score");
		for (int y = 2; y <= 5; y++)
			for (int x = 1; x <= 6; x++)
				call("clearTrail", new Class<?>[] { byte.class, byte.class }, (byte) x, (byte) y);
		SpriteNode block = ((SpriteNode[]) get("blockPieces"))[0];
		assertEquals(-1L, block.timer);
		assertTrue((Integer) get("score") > score);
		Thread.sleep(1000);
		assertEquals(0L, block.timer);
		clearEnemies();
		key(0);
		await(17);
		choose(2);
		await(6);
	}

	@Test
	@Order(6)
	void exitEndsTheLevelThenDeathTimeUpAndGameOver() throws Exception {
		set("exitOpen", true);
		byte lives = (Byte) get("lives");
		key(6, 4000);
		await(9);
		await(12);
		// the tally turns one second of the time left into points every 10 ms
		long left = (Long) get("levelTime");
		Thread.sleep(500);
		assertTrue(left - (Long) get("levelTime") >= 10000L);
		key(5);
		await(7);
		await(6);
		clearEnemies();
		assertEquals((byte) 1, get("levelIndex"));
		call("killPlayer", new Class<?>[0]);
		await(10);
		await(6);
		assertEquals((byte) (lives - 1), get("lives"));
		clearEnemies();
		set("levelTime", 1500L);
		await(15);
		await(6);
		clearEnemies();
		assertEquals((byte) (lives - 2), get("lives"));
		set("lives", (byte) 1);
		call("killPlayer", new Class<?>[0]);
		await(13);
		await(19);
	}

	@Test
	@Order(7)
	void highScoreNameIsEnteredAndStored() throws Exception {
		assertEquals(true, get("enteringName"));
		key(2);
		key(5);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("level")));
		for (int i = 0; i < 9; i++)
			in.readInt();
		assertEquals("BAA-02", in.readUTF());
	}

	@Test
	@Order(8)
	void exitAsksForConfirmationThenQuits() throws Exception {
		key(5);
		await(4);
		key(5);
		await(5);
		choose(3);
		await(16);
		choose(1);
		await(8);
		assertEquals(true, get("quitRequested"));
	}

	@Test
	@Order(9)
	void aFlushDropsEveryStackedState() throws Exception {
		GameScreen.stateStack = new byte[6];
		GameScreen.stackTop = -1;
		for (byte next = 2; next < 5; next++)
			call("pushState", new Class<?>[] { byte.class }, next);
		call("flushStates", new Class<?>[0]);
		assertEquals(-1, GameScreen.stackTop);
	}
}
