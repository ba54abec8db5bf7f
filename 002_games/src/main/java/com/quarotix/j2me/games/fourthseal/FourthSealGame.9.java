package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.Level;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TextGlyphs;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.engine.TileLayer2;
import com.quarotix.j2me.games.engine.TileMap;
import java.util.Random;

public final class FourthSealGame extends GameScene implements Runnable, Listener {

	protected static byte gameMode = 0;
	public static final short[] skillIcons = {21, 44, 124, 14};
	protected static int frameCount = 0;

	protected static short[][] itemTable2 = null;
	protected static Level scene = null;
	protected static TileMap board = null;
	protected static SpriteNode hero = null;
	protected static boolean[] keysPressed = null;

	protected static byte[] animIndex = null;

	protected static byte[] equipSlots = new byte[3];
	protected static int baseDelay;
	protected static SpriteNode[] enemies = null;
	protected static SpriteNode target = null;
	protected static byte counter2 = 0;
	protected static short[][] boardCells = null;
	protected static boolean[] keyPressed = null;
	protected static boolean chargeActive = false;
	protected static TileLayer2 capturedPiece = null;
	protected static Random random = new Random();
	protected static short[] dirtyRect = new short[2];
	protected static FourthSealGame instance = null;
	protected byte screenMode = -1;
	protected ResourceStore textFormatter = null;
	protected static long attackStart = 0;
	protected static long elapsedTime2 = 0;
	protected static long lastChaseTime = 0;
	protected static boolean paused = false;
	protected static TextGlyphs bodyFont2 = null;
	protected static TextGlyphs font = null;
	protected TileLayer cellSprite = null;
	SegmentedBar bounds = null;
	protected String dialogText = null;
	protected static StringBuffer textBuffer = null;
	protected static StringBuffer logBuffer = null;
	protected GameInput renderer = null;
	protected int screenHeight2 = 0;
	protected static short bonusCounter = 0;
	protected static short[] statSlots = new short[9];
	private static boolean gameOver = false;
	private boolean alive = true;
	protected static boolean paused2 = false;
	protected static short lastKey = 0;
	private static SpriteNode[] actors = null;
	private static TileLayer2[] menus = null;
	private static ShortMultiMap entityMap = null;
	protected static boolean actionFlag = false;

	protected static byte[] buffer2 = null;
	protected static short activeMusicIndex = -1;
	private static short[][] gridTable = null;

	private static boolean moveUnit(SpriteNode unit, GameObjectRegistry goal,
			short xSlot, short ySlot, boolean maximize) {
		// The sense of maximize is inverted: true keeps the smallest distance, so the unit closes
		// in, while false keeps the largest and the unit flees. The start value is chosen so the
		// first passable step always counts as better.
		int bestDist = maximize ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		byte bestDir = -1;
		byte fallbackDir = -1;

		Object spare1 = null;
		Object spare2 = null;
		short[] links = unit.links;
		short[] data = unit.data;

		for (byte dir = 0; dir < 4; dir++) {
			int nx = unit.position[0];
			int ny = unit.position[1];

			switch (dir) {
			case 0:
				ny--;
				break;
			case 1:
				nx++;
				break;
			case 2:
				ny++;
				break;
			case 3:
				nx--;
				break;
			}

			int dist = gridDistance(nx, ny, goal.position[0], goal.position[1]);
			// Better must be strict, so on equal distances the earliest direction in the order up,
			// right, down, left wins.
			boolean better = maximize ? (dist < bestDist) : (dist > bestDist);

			// The cell value is read before the bounds test runs, so the neighbour indices must
			// already lie inside cellValues.
			byte cell = board.cellValues[ny][nx];
			boolean passable = nx > 0 && ny > 0
					&& nx <= board.mapData[0].length
					&& ny <= board.mapData.length && better && cell != 1
					&& cell != -127 && cell != -10 && cell != -9 && cell != -11
					&& cell != -25 && cell != -26 && cell != -37 && cell != -39
					&& cell != -4 && board.isCellFree(nx, ny);

			if (!passable)
				continue;

			// Stepping back the same way toward an unchanged goal is only kept as a fallback
			boolean isReverse = (links[0] == nx && links[1] == ny
					&& data[xSlot] == goal.position[0] && data[ySlot] == goal.position[1]);

			if (isReverse) {
				fallbackDir = dir;
			} else {
				bestDist = dist;
				bestDir = dir;
			}
		}

		// With no step at all, the unit drops to idle. A non-hero unit also has its state cleared,
		// so the next update chooses a behaviour again.
		if (bestDir == -1) {
			if (fallbackDir == -1) {
				unit.state2 = 0;
				unit.row = 0;
				unit.phase = 0;
				if (unit != hero) {
					unit.data[0] = 0;
				}
				return false;
			}
			bestDir = fallbackDir;
		}

		// Recording the goal position lets the next call recognise a reverse step taken toward the
		// same goal.
		data[xSlot] = goal.position[0];
		data[ySlot] = goal.position[1];

		tryMove(unit, bestDir, false, (short) 0, (short) 0, (short) 0);

		if (unit.flags3 == 4) {
			unit.row = 2;
		} else {
			unit.row = 1;
		}

		unit.col = bestDir;
		unit.phase = 0;
		// Code is the number of whole frame-sized moves in half a tile. Type spreads the leftover
		// movement. With a half-width of 16 and 5 frames, code is 3, the remainder is 1, and type
		// is 5.
		unit.code = (short) (board.tileHalfWidth / unit.parent.frameTypes[unit.row][unit.col]);

		int remainder = board.tileHalfWidth
				- unit.parent.frameTypes[unit.row][unit.col] * unit.code;
		if (remainder > 0) {
			unit.type = (short) (unit.parent.frameTypes[unit.row][unit.col] / remainder);
		} else {
			unit.type = (short) (unit.parent.frameTypes[unit.row][unit.col] + 1);
		}

		unit.pos[0] = unit.bounds[0];
		unit.pos[1] = unit.bounds[1];
		return true;
	}

	private static void updateUnit(SpriteNode unit) {
		int count = 0;
		short typeId = unit.parent.getTypeId();

		int dist;
		// While hero.data[9] is set, every unit except types 309, 302 and 314 acts as if the hero
		// were 9 cells away.
		if (hero.data[9] != 0 && typeId != 309
				&& typeId != 302 && typeId != 314) {
			dist = 9;
		} else {
			dist = gridDistance(unit.position[0], unit.position[1],
					hero.position[0], hero.position[1]);
		}

		short range = unit.data[26];
		short state = unit.data[0];
		short subState = unit.data[1];

		// Units in a non-zero state2 skip all AI this frame.
		if (unit.state2 == 0) {
			// A hero with data[13] < 1 sends every unit back to idle.
			if (hero.data[13] < 1) {
				unit.data[0] = 0;
				unit.row = 0;
				unit.phase = 0;
			} else if (subState != 0) {
				if (state == 6) {
					// State 6 is the fleeing state, which moveUnit(..., false) drives. After 6
					// seconds the unit stops and changes to sub-state 2, so it never re-engages.
					if (System.currentTimeMillis() - unit.timer > 6000L) {
						unit.phase = 0;
						unit.row = 0;
						unit.data[1] = 2;
						unit.data[0] = 0;
					}
				} else if (unit == target && gameMode == 2) {
					unit.data[0] = 5;
					unit.phase = 0;
					unit.row = 0;
				} else if (state != 4) {
					// Within reach and in line with the hero
					if (dist < unit.data[4] + 2
							&& (hero.position[0] == unit.position[0] || hero.position[1] == unit.position[1])) {
						if (state != 3) {
							unit.data[0] = 3;
							unit.phase = 0;
							unit.row = 0;
							unit.col = getRelativeDirection(unit, hero);
							unit.stamp = System.currentTimeMillis();
						}
					} else if (dist < range) {
						engage(unit, state);
					} else if (state == 1) {
						unit.data[0] = 2;
						unit.phase = 0;
						unit.row = 0;
						unit.stamp = System.currentTimeMillis();
					} else if (state == 2) {
						if (System.currentTimeMillis() - unit.stamp > 3000L) {
							unit.data[0] = 0;
							unit.data[16] = unit.position[0];
							unit.data[17] = unit.position[1];
						}
					} else if (state == 3) {
						unit.data[0] = 2;
						unit.phase = 0;
						unit.row = 0;
						unit.stamp = System.currentTimeMillis();
					}
				}
			}

			short currentState = unit.data[0];
			switch (currentState) {
			case 0:
				switch (subState) {
				case 0:
				case 2:
					if (System.currentTimeMillis() - unit.stamp > 1500L) {
						unit.stamp = System.currentTimeMillis();
						if (randomInRange(0, 100) < 30) {
							unit.col = randomInRange(0, 3);
						}
					}
					break;
				case 1:
				case 3:
					// Inside this branch currentState is always 0, so only the distance test
					// decides whether the unit wanders.
					if (currentState != 6 && dist < 10) {
						wanderUnit(unit);
					} else {
						unit.row = 0;
						unit.phase = 0;
					}
					break;
				default:
					break;
				}
				break;

			case 1:
				moveUnit(unit, hero, (short) 19, (short) 20, true);
				break;

			case 3: {
				long waitTime = unit.data[5];
				// State 3 is the wind-up before a strike. Its length in milliseconds comes from
				// data[5] and is timed from unit.timer.
				if (System.currentTimeMillis() - unit.timer > waitTime) {
					unit.data[0] = 4;
					unit.row = 3;
					unit.timer = System.currentTimeMillis();
				}
				break;
			}

			case 4: {
				// The frame interval shrinks as percentDone grows. A zero there would throw on the
				// division.
				int interval = baseDelay / unit.parent.percentDone[unit.row][unit.col];
				if (System.currentTimeMillis() - unit.stamp > interval) {
					unit.stamp = System.currentTimeMillis();
					unit.phase = (short) (unit.phase + 1);
					// The strike lands only on its last animation frame. The outcome goes into
					// dirtyRect, where [0] is the icon index and [1] is the amount.
					if (unit.phase == unit.parent.frameTypes[unit.row][unit.col]) {
						unit.data[0] = 3;
						unit.phase = 0;
						if (hero.data[8] == 1) {
							hero.data[8] = 0;
						}
						switch (resolveAttack(unit, dirtyRect)) {
						case 0:
							short centerX = (short) (instance.renderer.getWidth() >> 1);
							short centerY = (short) (instance.screenHeight2
									- (instance.bounds.tileHeight << 1) - font.length);

							if (instance.screenMode == 15
									&& isPlaced((byte) 3, (byte) 4)) {
								chargeActive = true;
								// Moving attackStart back by hero.data[2] milliseconds makes the
								// charge timer look further along.
								attackStart -= (long) hero.data[2];
								addEffectSlot(centerX,
										(short) (centerY + (bodyFont2.length << 1) + bodyFont2.length),
										(short) 38, (short) 0, (short) 2);
								instance.changeState((byte) 28);
							} else {
								addEffectSlot(centerX, centerY, (short) 21,
										(short) 0, (short) 2);
							}
							break;

						case 1:
							if (equipSlots[0] == 4) {
								applyDamage(unit,
										(short) ((costOf((short) 4, (short) 3) * dirtyRect[1]) / 100));
							}
							spendMana(dirtyRect[1]);
							break;

						case 2:
							addEffectSlot(
									(short) (unit.bounds[0] - board.cameraOffset[0]),
									(short) (unit.bounds[1]
											- (short) unit.parent.cellCounts[unit.row][unit.col]
											- board.cameraOffset[1] - font.length),
									skillIcons[dirtyRect[0]], (short) 0, (short) 2);
							break;
						}
						unit.row = 0;
					}
				}
				break;
			}

			case 6:
				moveUnit(unit, hero, (short) 19, (short) 20, false);
				break;
			}
		}
	}

	/**
	 * Entering chase clears links, so the first step of the new pursuit cannot count as a reverse
	 * move.
	 */
	private static void engage(SpriteNode unit, short state) {
		if (state != 1) {
			unit.links[0] = -1;
			unit.links[1] = -1;
			unit.data[0] = 1;
			unit.data[19] = hero.position[0];
			unit.data[20] = hero.position[1];
		}
	}

	private static void resetUnitPositions() {
		int count = board.entities.size;
		Object[] objects = board.entities.objects;
		for (int i = 0; i < count; i++) {
			SpriteNode unit = (SpriteNode) objects[i];
			unit.data[16] = unit.position[0];
			unit.data[17] = unit.position[1];
			unit.mode = 0;
		}
	}

	protected static final byte collectNearby(short range) {
		byte count = 0;
		if (range < 0) {
			range = hero.data[18];
		}
		// With hero.data[8] clear, the scan covers a diamond-like area. Otherwise it covers only
		// the four straight lines, each stopping at the first unit met. Either way enemies must
		// have room for every hit, and counter2 mirrors the result.
		if (hero.data[8] == 0) {
			// Check area within range
			int xEnd = hero.position[0] + range + 1;
			// The x loop runs to position+range+1 inclusive, while the y loop stops before
			// position+range+1. The distance test trims both.
			for (int x = hero.position[0] - range; x <= xEnd; x++) {
				if (x < 0)
					continue;
				if (x > board.mapData[0].length)
					break;
				int yEnd = hero.position[1] + range + 1;
				for (int y = hero.position[1] - range; y < yEnd; y++) {
					if (y < 0)
						continue;
					if (y > board.mapData.length)
						break;
					if (gridDistance(x, y, hero.position[0], hero.position[1]) < range + 1) {
						Object[] cell = board.getSpritesAt((byte) x, (byte) y);
						for (int k = 0; k < cell.length; k++) {
							if (cell[k] != null) {
								GameObjectRegistry entity = (GameObjectRegistry) cell[k];
								if (entity.kind == 2 && entity != hero) {
									SpriteNode unit = (SpriteNode) entity;
									if (unit.data[21] > 0
											&& unit.data[0] != 6) {
										enemies[count++] = unit;
									}
								}
							}
						}
					}
				}
			}
		} else {
			// Cardinal direction scan
			Object spare = null;
			short[] heroPos = hero.position;

			// Scan left
			short minX = (short) (heroPos[0] - range);
			// Limits are clamped to -1 and to the board size, because findUnitAlong steps before
			// it checks the cursor against the limit.
			GameObjectRegistry left = findUnitAlong((-1 > minX) ? (short) -1
					: minX, (short) -1, true);
			if (left != null)
				enemies[count++] = (SpriteNode) left;

			// Scan right
			short maxX = (short) (heroPos[0] + range);
			GameObjectRegistry right = findUnitAlong((short) ((board.cellValues[0].length < maxX) ? board.cellValues[0].length
					: maxX), (short) 1, true);
			if (right != null)
				enemies[count++] = (SpriteNode) right;

			// Scan up
			short minY = (short) (heroPos[1] - range);
			GameObjectRegistry up = findUnitAlong((-1 > minY) ? (short) -1
					: minY, (short) -1, false);
			if (up != null)
				enemies[count++] = (SpriteNode) up;

			// Scan down
			short maxY = (short) (heroPos[1] + range);
			GameObjectRegistry down = findUnitAlong((short) ((board.cellValues.length < maxY) ? board.cellValues.length
					: maxY), (short) 1, false);
			if (down != null)
				enemies[count++] = (SpriteNode) down;
		}
		counter2 = count;
		return count;
	}

	private static GameObjectRegistry findUnitAlong(short limit, short stepSize,
			boolean horizontal) {
		// Coordinates are held as bytes, so boards wider or taller than 127 cells would wrap.
		byte heroX = (byte) hero.position[0];
		byte heroY = (byte) hero.position[1];
		boolean searching = true;
		GameObjectRegistry found = null;
		byte cursor = horizontal ? heroX : heroY;

		// Walk from the hero until a blocking cell, a non-unit or a living unit is met
		while (stepSize * cursor < stepSize * limit && searching && found == null) {
			cursor += stepSize;
			if (horizontal) {
				heroX = cursor;
			} else {
				heroY = cursor;
			}

			Object[] cellObjects = board.getSpritesAt(heroX, heroY);
			for (int k = 0; k < cellObjects.length; k++) {
				Object obj = cellObjects[k];
				// Any null slot in a solid cell (value 1) stops the walk. An object in the cell
				// that is not a living unit also blocks the line.
				if (board.cellValues[heroY][heroX] == 1 && obj == null) {
					searching = false;
				} else if (obj != null) {
					GameObjectRegistry ent = (GameObjectRegistry) obj;
					if (ent.kind == 2) {
						SpriteNode unit = (SpriteNode) ent;
						if (unit.data[21] > 0) {
							found = ent;
						} else {
							searching = false;
						}
					} else {
						searching = false;
					}
				}
			}
		}
		return found;
	}

	// Generates random value within a range.
	protected static final int randomInRange(int min, int max) {
		// The remainder keeps the sign of nextInt, and abs folds it into 0..max-min. A span of 1,
		// as in randomInRange(0, 0), always yields min.
		return min + Math.abs(random.nextInt() % (max - min + 1));
	}

	/**
	 * Steps to the target with one step taken off when both axes differ, so a diagonal neighbour
	 * counts as 1. For (0,0) to (3,2) the axis gaps are 3 and 2, giving 4.
	 */
	public static int gridDistance(int x, int y, int targetX, int targetY) {
		int dx = x - targetX;
		int dy = y - targetY;
		if (x < targetX) {
			dx = -dx;
		}
		if (y < targetY) {
			dy = -dy;
		}
		// The diagonal discount applies only once, not per diagonal step, so the result is not a
		// true Chebyshev distance beyond one cell.
		if (dx != 0 && dy != 0) {
			dx--;
		}
		return dx + dy;
	}

	public static void updateFrame(boolean[] keys) {
		if (gameOver) {
			board.removeEntity(hero);
			hero.visible = false;
			instance.changeState((byte) 23);
			gameOver = false;
		}

		// A bonusCounter other than -1 takes the game to state 13 and then to 38 or 36 in place of
		// the normal frame, unless screen mode 13 or 37 is already showing.
		if (bonusCounter != -1 && instance.screenMode != 13
				&& instance.screenMode != 37) {
			instance.changeState((byte) 13);
			if (scene == null) {
				instance.changeState((byte) 38);
			} else {
				placeCursor((short) -1, (short) -1);
				instance.changeState((byte) 36);
			}
		} else {
			if (hero.data[13] > 0) {
				keysPressed = keys;
				if (gameMode == 5 || gameMode == 8) {
					// Modes 5 and 8 play a timed hero animation. Mode 8 deals its damage when the
					// last frame is reached.
					int delay = baseDelay / hero.parent.percentDone[hero.row][hero.col];
					if (System.currentTimeMillis() - hero.stamp > delay) {
						hero.stamp = System.currentTimeMillis();
						hero.phase = (short) (hero.phase + 1);

						if (hero.phase == hero.parent.frameTypes[hero.row][hero.col]) {
							if (gameMode == 8) {
								short spawnX = (short) randomInRange(
										itemTable2[14][1], itemTable2[14][2]);
								hero.col = getRelativeDirection(hero, target);
								applyDamage(target, spawnX);
								hero.phase = 0;
								hero.row = 0;
								setState((byte) 0);

								if (target != null) {
									short targetState = target.data[0];
									if (targetState != 1 && targetState != 3
											&& targetState != 4) {
										target.data[0] = 0;
										target.data[1] = 1;
										// An idle target hit by the hero is given unlimited chase
										// range, so it keeps pursuing.
										target.data[26] = Short.MAX_VALUE;
									}
									if (instance.screenMode != 29) {
										instance.changeState((byte) 15);
									}
								} else {
									if (instance.screenMode != 29) {
										instance.changeState((byte) 12);
									}
								}

								// data[5] counts the hits left in a combo. When it runs out, the
								// target is dropped only if it is no longer adjacent.
								if (--hero.data[5] < 1) {
									hero.data[8] = 0;
									if (target != null
											&& gridDistance(hero.position[0],
													hero.position[1],
													target.position[0],
													target.position[1]) > 1) {
										target = null;
										if (instance.screenMode != 29) {
											instance.changeState((byte) 12);
										}
									}
								}
							} else {
								setState((byte) 0);
								hero.phase = 0;
								hero.row = 0;
								if (target == null) {
									if (instance.screenMode != 29) {
										instance.changeState((byte) 12);
									}
								} else if (target.data[21] < 1) {
									target = null;
								}
							}
						}
					}
				} else if (gameMode != 1 && gameMode != 2 && gameMode != 3
						&& gameMode != 6 && gameMode != 4 && gameMode != 5
						&& gameMode != 7 && gameMode != 8
						&& instance.screenMode != 23
						&& instance.screenMode != 15
						&& instance.screenMode != 28
						&& instance.screenMode != 43) {
					handleKeyMove();
				}
			}

			int count = board.entities.size;
			Object[] objects = board.entities.objects;
			for (int i = 0; i < count; i++) {
				SpriteNode unit = (SpriteNode) objects[i];
				if (unit == hero || unit.data[21] > 0) {
					short flags = unit.getFlags();
					// Each record for this unit holds 11 shorts
					short[] entries = entityMap.getValues(flags);
					if (entries != null) {
						// Each record is 11 shorts. Any trailing partial record is ignored, and a
						// true result from applyEffect stores that record back.
						int entryCount = entries.length / 11;
						for (short entry = 0; entry < entryCount; entry++) {
							int base = entry * 11;
							short kind = entries[base + 0];
							short valueA = entries[base + 7];
							short valueB = entries[base + 8];
							short duration = entries[base + 1];
							short param1 = entries[base + 4];
							short param2 = entries[base + 3];
							short param3 = entries[base + 6];
							short param4 = entries[base + 5];

							if (applyEffect(flags, entries[base + 9], valueA,
									valueB, duration, param1, param2, param3,
									param4, kind)) {
								saveRecord(entries, flags, entry);
							}
						}
						Object spare = null;
					}
					// Living non-hero units get AI. Once the hero is dead, dead units are not
					// reached here either, because the outer test skips them.
					if (unit != hero
							&& (unit.data[21] >= 1 || hero.data[13] <= 0)) {
						updateUnit(unit);
					}
				}
			}
			updateUnits();
		}
	}

	protected static void showStatus() {
		instance.textFormatter.readString((short) 179, false, textBuffer);
		addEffectSlot((short) (instance.renderer.getWidth() >> 1),
				(short) (instance.screenHeight2 - (instance.bounds.tileHeight << 1) - bodyFont2.length),
				(short) 179, (short) 0, (short) 2);
	}

}
