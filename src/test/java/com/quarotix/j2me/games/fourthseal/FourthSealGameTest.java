/*
 * Calls FourthSealGame's static combat, timed-effect, key-queue, text-wrap and save code directly.
 * The state these methods share lives in static fields, so the BeforeEach method resets the hero,
 * board, cooldown slots and effect tables before each test, and reflection reaches the private
 * ones. Each test then fixes just the tables its path reads, so the results are exact.
 */
package com.quarotix.j2me.games.fourthseal;

import static org.junit.jupiter.api.Assertions.*;

import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.graphics.ImageTileLayer;
import com.quarotix.j2me.games.graphics.Midp;
import com.quarotix.j2me.games.graphics.SpriteLayer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Turns, timed effects and the saved game, through FourthSealGame's own methods. */
class FourthSealGameTest {

	/**
	 * A node with 30 stat slots. Slot 21 holds hit points, which the damage tests watch fall.
	 */
	private static SpriteNode unit(int hp) {
		SpriteNode n = new SpriteNode();
		n.data = new short[30];
		n.data[21] = (short) hp;
		return n;
	}

	// private statics of the game that the level start would fill
	private static void setStatic(String name, Object value) throws Exception {
		// Reflection is needed because these fields are private.
		java.lang.reflect.Field f = FourthSealGame.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@BeforeEach
	void level() throws Exception {
		FourthSealGame.hero = unit(0);
		FourthSealGame.board = new SpriteLayer();
		FourthSealGame.board.cellValues = new byte[2][2];
		// Three cooldown slots, all free. The flat-effect test shows -1 is the value given back
		// when a slot is freed.
		FourthSealGame.cooldownTimes = new long[] { -1L, -1L, -1L };
		FourthSealGame.placedCount = 0;
		FourthSealGame.effectRows = new short[4][7];
		FourthSealGame.effectCount = 0;
		setStatic("timedEffects", new ShortMultiMap(true, false));
		setStatic("actors", new SpriteNode[2]);
		setStatic("deadCount", new Byte((byte) 0));
		setStatic("fadingUnits", new ShortMultiMap());
	}

	@Test
	void enemyHitLandsAndKills() {
		// attack 1000 against defense 0 puts every roll of 0..100 under the hit threshold
		SpriteNode enemy = unit(10);
		// Both values in slots 22 and 23 are 7 and the hero's armor is 2, which leaves the 5 in
		// result[1] checked below.
		enemy.data[3] = 1000;
		enemy.data[22] = enemy.data[23] = 7;
		enemy.parent = new ImageTileLayer();
		enemy.parent.cellCounts = new int[][] { { 0 } };
		FourthSealGame.hero.data[0] = 2; // armor
		short[] result = new short[2];
		assertEquals(1, FourthSealGame.resolveAttack(enemy, result));
		assertEquals(5, result[1]);

		// The unit has 10 hit points, so the first hit of 5 leaves 5 and reports no kill. The
		// second brings it to 0 and does.
		assertFalse(FourthSealGame.applyDamage(enemy, result[1]));
		assertEquals(5, enemy.data[21]);
		assertTrue(FourthSealGame.applyDamage(enemy, result[1]));
		assertEquals(0, enemy.data[21]);
		assertEquals(2, FourthSealGame.effectCount); // both hits shown
		assertEquals(128L, enemy.stamp); // fading out
	}

	@Test
	void aKillPastTheRoomOfTheDeadListStillFades() throws Exception {
		// An empty actors array leaves no room to record the dead unit. The kill must still
		// succeed and fade, with deadCount left at 0.
		setStatic("actors", new SpriteNode[0]);
		SpriteNode enemy = unit(1);
		enemy.parent = new ImageTileLayer();
		enemy.parent.cellCounts = new int[][] { { 0 } };
		assertTrue(FourthSealGame.applyDamage(enemy, (short) 1));
		assertEquals(128L, enemy.stamp);
		java.lang.reflect.Field dead = FourthSealGame.class.getDeclaredField("deadCount");
		dead.setAccessible(true);
		assertEquals((byte) 0, dead.get(null));
	}

	@Test
	void flatEffectWaitsThenAppliesOnExpiry() {
		FourthSealGame.levelOrder = new short[] { 2 };
		FourthSealGame.baseStats = new short[9];
		FourthSealGame.cooldownTimes[0] = System.currentTimeMillis();
		// kind 4: a flat amount on the hero side, applied when the 1 s timer in slot 0 runs out
		assertFalse(FourthSealGame.applyEffect((short) 0, 1, (short) 0, (short) -1, (short) 0, (short) 5, (short) 4, (short) 1000, (short) 0, (short) 0));
		assertEquals(0, FourthSealGame.baseStats[2]);
		// Moving the start back 2000 ms makes the next call see the timer as expired.
		FourthSealGame.cooldownTimes[0] -= 2000L;
		assertTrue(FourthSealGame.applyEffect((short) 0, 1, (short) 0, (short) -1, (short) 0, (short) 5, (short) 4, (short) 1000, (short) 0, (short) 0));
		assertEquals(5, FourthSealGame.baseStats[2]);
		assertEquals(-1L, FourthSealGame.cooldownTimes[0]); // slot given back
	}

	@Test
	void percentEffectsReachTheirStat() {
		// kind 3 lowers the enemy's stat 21 by 10 %: dealt as damage
		SpriteNode enemy = unit(100);
		enemy.parent = new ImageTileLayer();
		enemy.parent.cellCounts = new int[][] { { 0 } };
		FourthSealGame.target = enemy;
		FourthSealGame.attackTable = new short[22];
		FourthSealGame.attackTable[21] = 21;
		// Ten percent of 100 hit points is 10, leaving 90.
		FourthSealGame.applyEffect((short) 0, 0, (short) -1, (short) -1, (short) 21, (short) 10, (short) 3, (short) 0, (short) 0, (short) 1);
		assertEquals(90, enemy.data[21]);
		// kind 6 on the hero's stat 9 changes the cooldown its level order names
		FourthSealGame.levelOrder = new short[10];
		FourthSealGame.levelOrder[9] = 2;
		FourthSealGame.bonusTable = new short[][][] { { {}, {}, { 200 } } };
		FourthSealGame.baseStats = new short[9];
		// Stat 9 maps through levelOrder to index 2, whose bonus is 200. Ten percent of 200 is the
		// 20 checked below.
		FourthSealGame.applyEffect((short) 0, 0, (short) -1, (short) -1, (short) 9, (short) 10, (short) 6, (short) 0, (short) 0, (short) 0);
		assertEquals(20, FourthSealGame.baseStats[2]);
	}

	@Test
	void inputQueueHoldsFourteenKeysInOrder() throws Exception {
		java.lang.reflect.Method enqueue = FourthSealGame.class.getDeclaredMethod("enqueue", byte.class, byte.class);
		java.lang.reflect.Method dequeue = FourthSealGame.class.getDeclaredMethod("dequeue");
		enqueue.setAccessible(true);
		dequeue.setAccessible(true);
		// Fifteen slots hold fourteen keys. The loops below check that fourteen fit and a
		// fifteenth is refused.
		FourthSealGame.keyEvents = new byte[15][2];
		FourthSealGame.queueWrite = FourthSealGame.queueRead = 0;
		// One push and pop moves both indices first, so the fourteen keys that follow cross the
		// wrap point.
		enqueue.invoke(null, (byte) 0, (byte) 1);
		dequeue.invoke(null); // both indices wrapped to 14
		for (int i = 0; i < 14; i++) assertEquals(Boolean.TRUE, enqueue.invoke(null, (byte) i, (byte) 1));
		assertEquals(Boolean.FALSE, enqueue.invoke(null, (byte) 14, (byte) 1)); // full
		for (int i = 0; i < 14; i++) assertEquals(i, ((byte[]) dequeue.invoke(null))[0]);
		assertNull(dequeue.invoke(null));
	}

	@Test
	void wrappedTextDrawsTheLineBeforeASpaceThatDoesNotFit() {
		Midp.init();
		javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
		FourthSealGame.textBuffer = new StringBuffer();
		FourthSealGame.logBuffer = new StringBuffer();
		// The width fits "ab" exactly, so the space and "cd" cannot join that line and go on the
		// next one.
		int width = font.stringWidth("ab");
		FourthSealGame.drawWrappedText(javax.microedition.lcdui.Image.createImage(50, 50).getGraphics(), "ab cd", 0, 0, width, 0, font, 0, false);
		assertEquals("cd", FourthSealGame.logBuffer.toString()); // the last line alone
	}

	@Test
	void saveGameWritesStoreA() throws Exception {
		Midp.init();
		// saveGame reads these cell-change maps, so they must exist before it runs.
		setStatic("unsavedCellChanges", new ShortMultiMap(true, false));
		setStatic("savedCellChanges", new ShortMultiMap(true, false));
		FourthSealGame.levelUpPending = true;
		FourthSealGame.levelNumber = 3;
		FourthSealGame.equipSlots = new byte[] { 4, -1, 9 };
		FourthSealGame.hero.data[13] = 42;

		FourthSealGame.saveGame();

		RecordStore rs = RecordStore.openRecordStore("a", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		// restoreGame's read order
		assertTrue(in.readBoolean());
		assertFalse(in.readBoolean());
		in.readBoolean();
		// The level number is stored as a short.
		assertEquals(3, in.readShort());
		assertEquals(0, in.readByte());
		assertArrayEquals(new byte[] { 4, -1, 9 }, new byte[] { in.readByte(), in.readByte(), in.readByte() });
		assertEquals(0, in.readShort());
		in.skipBytes(4 + 2 * 3);
		// After the skipped bytes comes hero stat 13, set to 42 above.
		assertEquals(42, in.readShort());
	}
}
