package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TextGlyphs;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.engine.TileLayer2;
import com.quarotix.j2me.games.engine.TileMap;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

public final class FourthSealGame extends GameScene implements Runnable, Listener {

	protected static byte gameMode = 0;
	protected static byte fallbackState = 0;
	protected static int frameCount = 0;
	protected static short[][] cellTable = null;
	protected static byte[] freeRows = null;
	protected static short[][] enemyTable = null;
	protected static short[][] cellTable2 = null;
	protected static byte placedCount = 0;
	protected static short[][] itemTable2 = null;
	protected static short[][][] bonusTable = null;
	protected static TileMap board = null;
	protected static SpriteNode hero = null;
	protected static TileLayer bossSprite = null;
	protected static byte[] animIndex = null;
	protected static byte flagCount = 0;
	protected static byte[] equipSlots = new byte[3];
	protected static SpriteNode target = null;
	protected static short[][] boardCells = null;
	protected static short[][] animTable = null;
	protected static boolean[] keyPressed = null;
	protected static boolean[] keyHeld = null;
	protected static byte focusIndex = -1;
	protected static short actionCode = -3;
	protected static short defendPhase = -3;
	protected static boolean flashFromTop = false;
	protected static boolean chargeActive = false;
	protected static boolean dialogOpen = false;
	protected static short[] dirtyRect = new short[2];
	protected static FourthSealGame instance = null;
	protected static long attackStart = 0;
	protected static long accumTime = 0;
	protected static long deadline = 0;
	protected static TextGlyphs font = null;
	
	protected TileLayer cellSprite = null;
	SegmentedBar bounds = null;
	protected String dialogText = null;
 
	protected static StringBuffer logBuffer = null;
	protected GameInput renderer = null;
	protected FourthSealMIDlet midlet = null;
	protected int screenHeight2 = 0;

	protected static short currentLevel2 = 0;

	protected static long baseTime = System.currentTimeMillis();
	protected static short[] cooldowns = new short[9];
	protected static boolean hasItem = false;
	protected static boolean levelUpPending = false;
	
	private long lastBlinkTime;
	protected static boolean paused2 = false;

	private static SpriteNode[] actors = null;
	private static byte actorCount = 0;
	private static byte deadCount = 0;

	private static GameObjectRegistry[] items = null;
	private static byte itemCount = 0;
	private static byte buildingIndex = 0;

	private static TileLayer2[] menus = null;
	private static byte maxNpcs = 0;
	private static byte menuCount = 0;

	private static ShortMultiMap actionQueue = null;
	private static ShortMultiMap actionQueue2 = null;

	/**
	 * Set by recalcStats when hero.data[13] falls below a quarter of the bonusTable[0][0] entry
	 * for the hero's level.
	 */
	private static boolean lowHealth = false;
	protected static short bonusScore = 0;

	protected static boolean autoMode = true;
	protected static boolean actionFlag = false;

	/**
	 * Feeds one key into every combo sequence at once. Sequences that stop matching are switched
	 * off in keyPressed or keyHeld, and resetSequences turns them back on. actionCode ends as -1
	 * when a sequence is still partway through, as a sequence index when one is finished, or as -4
	 * after the sequences are reset.
	 */
	protected static void advanceSequence(int key) {
		short prevAction = actionCode;
		// -2 means no sequence matched this key. It stays -2 unless some branch below sets -1, -4
		// or a finished index.
		actionCode = -2;
		focusIndex++;
		int cellCycles = boardCells.length;
		// key 5 after the first key keeps the previous action
		if (key == 5 && focusIndex > 0) {
			actionCode = prevAction;
			attackStart -= hero.data[2];
			return;
		}
		// While hero.data[9] is nonzero, only sequence 5 can match, and only if cell (0, 8) is
		// placed. A mismatch keeps -2, which triggers the reset below.
		if (hero.data[9] != 0) {
			if (boardCells[5].length > focusIndex) {
				if (boardCells[5][focusIndex] == key
						&& isPlaced((byte) 0, (byte) 8)) {
					if (focusIndex + 1 == boardCells[5].length) {
						actionCode = 5;
					} else {
						actionCode = -1;
					}
				}
			}
		} else {
			// Sequence 5 gets no chance outside the branch above, so it is switched off for this
			// attempt.
			keyPressed[5] = false;
			// While a charge is active, only sequence 23 can match, and only if cell (3, 4) is
			// placed. Any mismatch sets -4 at once.
			if (chargeActive) {
				if (boardCells[23].length > focusIndex) {
					if (boardCells[23][focusIndex] == key
							&& isPlaced((byte) 3, (byte) 4)) {
						if (focusIndex + 1 == boardCells[23].length) {
							actionCode = 23;
						} else {
							actionCode = -1;
						}
					} else {
						actionCode = -4;
					}
				} else {
					actionCode = -4;
				}
			} else {
				keyPressed[23] = false;
				// Every sequence is checked on each key. When two finish on the same key, the
				// higher index wins because actionCode is overwritten.
				for (short j = 0; j < cellCycles; j++) {
					if (boardCells[j] != null
							&& isPlaced((byte) enemyTable[j][0],
									(byte) enemyTable[j][1])) {
						int cycCnt2 = boardCells[j].length;
						if (focusIndex < cycCnt2 && keyPressed[j]) {
							if (boardCells[j][focusIndex] == key) {
								if (cycCnt2 == focusIndex + 1) {
									actionCode = j;
								} else {
									actionCode = -1;
								}
							} else {
								keyPressed[j] = false;
							}
						} else {
							keyPressed[j] = false;
						}
					}
					// the second sequence only counts once all prerequisite cells are placed
					short[] dep = getUnitDrops(j);
					if (dep != null) {
						if (keyHeld[j]) {
							boolean prereqsMet = true;
							int cycCnt2 = dep.length;
							for (int j0 = 0; j0 < cycCnt2; j0++) {
								if (!isPlaced((byte) enemyTable[dep[j0]][0],
										(byte) enemyTable[dep[j0]][1])) {
									prereqsMet = false;
									break;
								}
							}
							if (animTable[j] != null && prereqsMet) {
								cycCnt2 = animTable[j].length;
								if (focusIndex < cycCnt2 && keyHeld[j]) {
									if (animTable[j][focusIndex] == key) {
										if (cycCnt2 == focusIndex + 1) {
											actionCode = j;
											dialogOpen = true;
											attackStart -= hero.data[2];
										} else if (actionCode < -1) {
											actionCode = -1;
										}
									} else {
										keyHeld[j] = false;
									}
								} else {
									keyHeld[j] = false;
								}
							} else {
								keyHeld[j] = false;
							}
						}
					}
				}
			}
		}

		// Case -4 reaches this point only while a charge is active, because the loop above never
		// sets it.
		switch (actionCode) {
			case -4:
			case -2:
				resetSequences();
				// Whether nothing matched or a charge attempt failed, the result is normalised to
				// -4 after the reset.
				actionCode = -4;
				// Places effect 124 centred horizontally, two tiles plus one font height above
				// screenHeight2.
				addEffectSlot((short) (instance.renderer.getWidth() >> 1),
						(short) (instance.screenHeight2
								- (instance.bounds.tileHeight << 1) - font.length),
						(short) 124, (short) 0,
						(short) 2);
				attackStart -= hero.data[2];
				hero.data[9] = 0;
				break;
			case -1:
				break;
			default:
				// A completed sequence becomes the pending defend action. flashFromTop records
				// whether it was finished through the second (animTable) sequence.
				clearStatusFlag();
				deadline = System.currentTimeMillis();
				defendPhase = actionCode;
				flashFromTop = dialogOpen;
				break;
		}
	}

	protected static final void resetSequences() {
		focusIndex = -1;
		actionCode = -3;
		dialogOpen = false;
		int cycCnt2 = keyPressed.length;
		for (int i = 0; i < cycCnt2; i++) {
			if (boardCells[i] != null) {
				keyPressed[i] = true;
				keyHeld[i] = true;
			}
		}
	}

	/**
	 * The previous mode is saved in fallbackState before the change. Some states start an action
	 * and then switch on straight away, so one call can recurse: 4 leads to 5, 7 leads to 8, and 2
	 * can lead to 0.
	 */
	protected static void setState(byte state) {
		fallbackState = gameMode;
		gameMode = state;
		switch (state) {
			case 2:
				accumTime = System.currentTimeMillis();
				hero.nextStep[0] = -1;
				hero.nextStep[1] = -1;
				boolean notAdjacent = true;
				int curDist = gridDistance(
						((GameObjectRegistry) hero).position[0],
						((GameObjectRegistry) hero).position[1],
						((GameObjectRegistry) target).position[0],
						((GameObjectRegistry) target).position[1]);
				// Only a distance of 1 along a shared row or column counts as adjacent. Diagonal
				// neighbours still walk.
				if (curDist == 1) {
					if (((GameObjectRegistry) target).position[0] == ((GameObjectRegistry) hero).position[0]
							|| ((GameObjectRegistry) target).position[1] == ((GameObjectRegistry) hero).position[1]) {
						notAdjacent = false;
					}
				}
				if (!notAdjacent) {
					hero.phase = 0;
					// Entering state 0 here overwrites fallbackState with 2 before the scene moves
					// to state 15.
					setState((byte) 0);
					if (target != null) {
						hero.col = getRelativeDirection(hero, target);
					}
					hero.row = 0;
					instance.changeState((byte) 15);
				} else {
					// When no move toward the target is possible, the hero drops back to state 0
					// and is put back on its bounds position.
					if (moveUnit(hero, target,
							(short) 10, (short) 11, true)) {
						hero.data[10] = ((GameObjectRegistry) target).position[0];
						hero.data[11] = ((GameObjectRegistry) target).position[1];
					} else {
						setState((byte) 0);
						hero.row = 0;
						hero.col = getRelativeDirection(hero, target);
						hero.phase = 0;
						hero.pos[0] = hero.bounds[0];
						hero.pos[1] = hero.bounds[1];
					}
				}
				break;
			case 4:
				if (target != null) {
					getRelativeDirection(hero, target);
				}
				hero.phase = 0;
				// Row 0 is the plain pose, used when hero.data[16] is below 1 and dirtyRect[0] is
				// not 1. Otherwise the row comes from the unit table, or from the sequence table
				// when the second sequence finished.
				if (hero.data[16] < 1 && dirtyRect[0] != 1) {
					hero.row = 0;
				} else if (!dialogOpen) {
					hero.row = getUnitField(actionCode, (short) 8);
				} else {
					hero.row = getSequenceField(actionCode, (short) 0, (short) 0);
				}
				hero.stamp = System.currentTimeMillis();
				setState((byte) 5);
				break;
			case 5:
				if (target != null) {
					getRelativeDirection(hero, target);
				}
				break;
			case 6:
				hero.phase = 0;
				hero.row = 0;
				break;
			case 7:
				hero.phase = 0;
				actionCode = cellTable[3][2];
				hero.row = getUnitField(actionCode, (short) 8);
				hero.stamp = System.currentTimeMillis();
				if (target != null) {
					hero.col = getRelativeDirection(hero, target);
				}
				setState((byte) 8);
				break;
			default:
				break;
		}
	}

	/**
	 * Rebuilds the hero's stats from the level row hero.data[12], the three equipment slots (a
	 * slot of -1 is empty) and every placed cell. mult scales the equipment bonuses, so calling it
	 * again with another mult recomputes from the base values rather than adding to them.
	 */
	protected static void recalcStats(short mult) {
		// first unplaced cell of each row, or the row length when all are placed
		for (byte i = 0; i < cellTable.length; i++) {
			byte j = 0;
			for (; j < cellTable[i].length; j++) {
				if (cellTable[i][j] > -1) {
					if (!isPlaced(i, j)) {
						freeRows[i] = j;
						break;
					}
				}
			}
			// A row with no free cell gets its length. For example, a fully placed row of 4 cells
			// gives freeRows[i] = 4.
			if (j == cellTable[i].length) {
				freeRows[i] = j;
			}
		}
		short blvLevel = hero.data[12];
		for (int cooldownCnt = cooldowns.length, i = 0; i < cooldownCnt; i++) {
			cooldowns[i] = bonusTable[0][i][blvLevel];
		}
		hero.data[7] = bonusTable[0][7][blvLevel];
		hero.data[1] = bonusTable[0][4][blvLevel];
		short stat0 = bonusTable[0][5][blvLevel];
		short slot = (short) equipSlots[2];
		if (slot > -1) {
			stat0 += itemTable2[slot][3] * mult;
		}
		slot = (short) equipSlots[0];
		if (slot > -1) {
			stat0 += itemTable2[slot][3] * mult;
		}
		slot = (short) equipSlots[1];
		if (slot > -1) {
			stat0 += itemTable2[slot][3] * mult;
		}
		hero.data[0] = stat0;
		short stat6 = bonusTable[0][1][blvLevel];
		slot = (short) equipSlots[2];
		if (slot > -1) {
			stat6 += costOf(slot, (short) 4) * mult;
		}
		slot = (short) equipSlots[0];
		if (slot > -1) {
			stat6 += costOf(slot, (short) 4) * mult;
		}
		slot = (short) equipSlots[1];
		if (slot > -1) {
			stat6 += costOf(slot, (short) 4) * mult;
		}
		hero.data[6] = stat6;
		hero.data[3] = (short) (bonusTable[0][6][blvLevel] * mult);
		slot = (short) equipSlots[2];
		if (slot > -1) {
			applyEffects(itemTable2[slot][0], false, mult);
		}
		slot = (short) equipSlots[0];
		if (slot > -1) {
			applyEffects(itemTable2[slot][0], false, mult);
		}
		slot = (short) equipSlots[1];
		if (slot > -1) {
			applyEffects(itemTable2[slot][0], false, mult);
		}
		// Placed cells are applied with multiplier 1 whatever mult is. Cells (1, 2) and (1, 3)
		// also set the boss frame times and bonusScore.
		for (int i = 0; i < placedCount; i++) {
			short animIdx = cellTable2[i][0];
			short type = cellTable2[i][1];
			short cell = cellTable[animIdx][type];
			applyEffects(cell, false, (short) 1);
			if (animIdx == 1 && type == 2) {
				setAllCells(getUnitField(cell, (short) 3));
			}
			if (animIdx == 1 && type == 3) {
				bonusScore = getUnitField(cell, (short) 7);
			}
		}
		if (equipSlots[2] == 8) {
			bonusScore -= costOf((short) 8,
					(short) 7);
		}
		// The threshold is a quarter of the table value, taken with a shift. For example, 50 >> 2
		// = 12, so lowHealth holds while hero.data[13] is 11 or less.
		if (hero.data[13] <
				(short) (bonusTable[0][0][hero.data[12]] >> 2)) {
			lowHealth = true;
		} else {
			lowHealth = false;
		}
	}

	/**
	 * Every frame of animations 1 and 2 gets the same time. The loop is bounded by the length of
	 * frameTypes[1].
	 */
	public static void setAllCells(short value) {
		int cycCount = bossSprite.frameTypes[1].length;
		for (int i = 0; i < cycCount; i++) {
			bossSprite.frameTimes[1][i] = value;
			bossSprite.frameTimes[2][i] = value;
		}
		bossSprite.computePercents(20);
	}

	public static short costOf(short itemNum, short field) {
		return getUnitField(
				itemTable2[itemNum][0],
				field);
	}

	public static boolean isPlaced(byte row, byte start) {
		for (int i = 0; i < placedCount; i++) {
			if (cellTable2[i][0] == row) {
				if (cellTable2[i][1] == start) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Field order here is the save format. Reading it back needs the same order.
	 */
	public static void saveGame() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos
					= new DataOutputStream(buffer);
			dos.writeBoolean(levelUpPending);
			dos.writeBoolean(hasItem);
			dos.writeBoolean(actionFlag);
			dos.writeShort(currentLevel2);
			dos.writeByte(flagCount);
			for (int i = 0; i < flagCount; i++) {
				dos.writeByte(animIndex[i]);
			}
			for (int i = 0, cycCount = equipSlots.length; i < cycCount; i++) {
				dos.writeByte(equipSlots[i]);
			}
			dos.writeShort(placedCount);
			for (int i = 0; i < placedCount; i++) {
				dos.writeShort(cellTable2[i][0]);
				dos.writeShort(cellTable2[i][1]);
				dos.writeShort(cellTable2[i][2]);
			}

			// The hero is taken off the board while saving and put back at the end. If any step
			// throws, the exception is swallowed and the hero is not re-added.
			board.removeEntity(hero);
			board.cellValues[((GameObjectRegistry) hero).position[1]][((GameObjectRegistry) hero).position[0]]
					= hero.flags3;

			dos.writeShort(((GameObjectRegistry) hero).position[0]);
			dos.writeShort(((GameObjectRegistry) hero).position[1]);
			dos.writeShort(hero.data[5]);
			dos.writeShort(hero.data[12]);
			dos.writeShort(hero.data[16]);
			dos.writeShort(hero.data[13]);
			dos.writeShort(hero.data[14]);
			dos.writeShort(hero.data[10]);
			dos.writeShort(hero.data[11]);
			dos.writeShort(hero.data[9]);
			dos.writeShort(hero.data[19]);
			dos.writeShort(hero.data[8]);
			dos.writeByte(hero.flags3);

			// These assignments permanently change the live counts to the values being saved.
			actorCount = deadCount;
			dos.writeByte(actorCount);//# of objects
			for (int i = 0; i < actorCount; i++) {
				dos.writeShort(actors[i].getId());
			}
			itemCount = buildingIndex;
			dos.writeByte(itemCount);
			for (int i = 0; i < itemCount; i++) {
				dos.writeShort(items[i].getId());
			}
			menuCount = maxNpcs;
			dos.writeByte(menuCount);
			for (int i = 0; i < menuCount; i++) {
				dos.writeShort(menus[i].getId());
			}

			Object[] listOfType1_objects = board.listOfType2.objects;
			int listOfType1_size = board.listOfType2.size;
			dos.writeShort(listOfType1_size);
			for (int i = 0; i < listOfType1_size; i++) {
				SpriteNode sn = (SpriteNode) listOfType1_objects[i];
				dos.writeShort(sn.getId());
				dos.writeShort(sn.data[21]);
				dos.writeShort(sn.data[16]);
				dos.writeShort(sn.data[17]);
				dos.writeShort(sn.data[1]);
				dos.writeShort(sn.data[19]);
				dos.writeShort(sn.data[20]);
				dos.writeShort(sn.data[26]);
				// data[1] is written twice. The duplicate is part of the record layout.
				dos.writeShort(sn.data[1]);
				dos.writeShort(sn.data[0]);
				dos.writeShort(((GameObjectRegistry) sn).position[0]);
				dos.writeShort(((GameObjectRegistry) sn).position[1]);
				dos.writeByte(sn.flags3);
			}
			// Saving moves each key of actionQueue, with its first value, into actionQueue2 and
			// then empties actionQueue. After a save, queued actions live only in actionQueue2.
			short[] keys = actionQueue.keys;
			int cycCnt = actionQueue.size;
			for (int i = 0; i < cycCnt; i++) {
				actionQueue2.addValue(keys[i],
						actionQueue.getValues(keys[i])[0]);
			}
			actionQueue.clear();
			short[] elements = actionQueue2.keys;
			cycCnt = actionQueue2.size;
			dos.writeShort(cycCnt);
			for (int i = 0; i < cycCnt; i++) {
				dos.writeShort(elements[i]);
			}
			// Elapsed play time is stored relative to baseTime, not as a wall-clock time.
			dos.writeLong(System.currentTimeMillis() - baseTime);
			dos.writeBoolean(autoMode);

			dos.flush();
			byte[] record = buffer.toByteArray();

			String recordStoreName = "a";
			try {
				// The old store is deleted so the new record is the only one. The delete fails
				// harmlessly when no store exists yet.
				RecordStore.deleteRecordStore(recordStoreName);
			} catch (Exception ex) {
			}

			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);

			rs.addRecord(record, 0, record.length);
			rs.closeRecordStore();
			rs = null;
			record = null;
			dos.close();
			dos = null;
			buffer.close();
			buffer = null;

			board.addEntity(hero, false);
		} catch (Exception ex) {
		}
	}

}
