package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.MapEntity;
import com.quarotix.j2me.games.engine.ResourceManager;
import com.quarotix.j2me.games.engine.ScrollLayer;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.engine.TileLayer2;
import com.quarotix.j2me.games.engine.TileMap;
import javax.microedition.media.Player;

public final class FourthSealGame extends GameScene
		implements Runnable, Listener {

	protected static final byte WALL_TILE = -26;
	protected static final byte LOCKED_TILE = -11;
	protected static byte gameMode = 0;
	protected static short[][] cellTable = null;
	protected static short[][][] unitTables = null;
	protected static ScrollLayer layerScroller = null;
	protected static TileMap tileGrid = null;
	protected static SpriteNode hero = null;
	protected static TileLayer bossSprite = null;
	protected static SegmentedBar dialogPanel = null;
	protected static short[][][] tileRefs = null;
	protected static byte[] tileRefCounts = null;
	protected static short[][] tilePositions = null;
	protected static short[] arrivalCell = new short[2];
	protected static short[] departureCell = new short[2];
	protected static boolean[] keyStates = null;
	protected static int baseDelay;
	protected static SpriteNode targ = null;
	protected static short[][] extraCells = null;
	protected static int animSwitchDistance = 0;
	protected static FourthSealGame instance = null;
	protected static long nextBlinkTime = 0L;
	protected static int scrollMinX = 0;
	protected static int scrollMinY = 0;
	protected static int scrollMaxX = 0;
	protected static int scrollMaxY = 0;
	protected boolean[][] cellFlags = null;
	protected TileLayer overlaySprite = null;
	SegmentedBar statusBar = null;
	protected static StringBuffer textBuffer = null;
	protected static short bonusCounter = 0;
	protected static short levelIndex = 0;
	protected static short[] tileDefs = null;
	protected static short[] navPointIds = null;
	protected static short[] tileSlots = null;
	protected static short[] timerItemIds = null;
	protected static short[][] flagTable = null;
	private long lastUpdateTime;
	protected static short flagIndex = 0;
	protected static boolean flagActive = false;
	private static MapEntity[] timerStack = null;
	private static byte timerIndex = 0;
	private static TileLayer2[] menus = null;
	private static byte maxNpcs = 0;
	private static byte menuCount = 0;
	protected static boolean autoTriggerEnabled = true;
	protected static Player[] midiPlayers = null;
	protected static short activeMusicIndex = -1;

	private void disposeMidi() {
		if (midiPlayers != null) {
			for (int i = 0; i < midiPlayers.length; i++) {
				try {
					midiPlayers[i].deallocate();
					midiPlayers[i].close();
				} catch (Exception e) {
				} finally {
					midiPlayers[i] = null;
				}
			}
		}
		midiPlayers = null;
		activeMusicIndex = -1;
	}

	public static boolean startLevel(Listener listener, TileLayer[] spriteAnimCounts) {
		boolean result = true;
		bossSprite = (TileLayer) ResourceManager.getInstance().getResource((short) 304, false);
		for (short id = 0; id < bossSprite.frameTypes.length; id++) {
			int countr = (spriteAnimCounts != null ? spriteAnimCounts.length : 0);
			bossSprite.checkCollision(spriteAnimCounts, countr, id, true, true, false, null);
		}
		bossSprite.prepare();
		hero = new SpriteNode(bossSprite);
		hero.data = bossSprite.layerWidths;
		hero.slot = bossSprite.layerIndex;
		hero.flags3 = 0;
		hero.row = 0;
		hero.col = 1;
		hero.phase = 0;
		if (dialogPanel == null) {
			dialogPanel = new SegmentedBar((short) 315, (short) 0, (short) 1, (short) 0, (byte) 5);
			dialogPanel.build(100, (short) (bossSprite.maxTileId >> 1), (byte) 4, false, (byte) 100, (byte) 100, (byte) 100);
			dialogPanel.setRow((byte) 0);
		}
		Object cleared = null;
		return result;
	}

	// Moves a unit one cell in the given direction when the target tile lets it pass.
	private static boolean tryMove(SpriteNode game, byte direction, boolean validateTile, short targetColumn, short targetRow, short steps) {
		int newX = ((MapEntity) game).mapPos[0];
		int newY = ((MapEntity) game).mapPos[1];
		int dirToSet = 0;
		int tileMapSlot = 0;
		int rangeCheck = 1;
		int canMoveFlag = 1;
		switch (direction) {
		case 0 :
			newX += 0;
			newY--;
			dirToSet = 1;
			break;
		case 1 :
			newX++;
			newY += 0;
			dirToSet = 3;
			break;
		case 2 :
			newX += 0;
			newY++;
			dirToSet = 5;
			break;
		case 3 :
			newX--;
			newY += 0;
			dirToSet = 7;
			break;
		default :
			break;
		}
		if (validateTile) {
			// With a positive step limit, a target cell more than that many columns or rows from
			// the anchor cell is refused; zero steps disables the range check.
			if (steps > 0 && (Math.abs(newX - targetColumn) > steps || Math.abs(newY - targetRow) > steps)) {
				rangeCheck = 0;
			}
			tileMapSlot = (short) tileGrid.cellValues[newY][newX];
			// Blocked tile codes are refused, as are cells isCellFree rejects; a cell at the map
			// edge is read without a bounds check, so the map must be bordered by blocking tiles.
			canMoveFlag = ((tileMapSlot != 1) && (tileMapSlot != -4) && (tileMapSlot != -127) && (tileMapSlot != -10) && (tileMapSlot != -11) && (tileMapSlot != -2) && (tileMapSlot != -9) && (tileMapSlot != -37) && (tileMapSlot != -39) && (tileMapSlot != -25) && (tileMapSlot != WALL_TILE)
					&& (rangeCheck != 0)
					&& (tileGrid.isCellFree(newX, newY)) ? 1 : 0);
			// Only non-hero units are also kept off navigation points, timer items, tile slots and
			// tile definitions; all four arrays are scanned with the length of navPointIds, so
			// they must be at least that long.
			if (game != hero) {
				int len = navPointIds.length;
				for (int d = 0; d < len; d++) {
					if (tileMapSlot == navPointIds[d]) {
						canMoveFlag = 0;
					}
				}
				if (canMoveFlag != 0) {
					for (int d = 0; d < len; d++) {
						if (tileMapSlot == timerItemIds[d]) {
							canMoveFlag = 0;
						}
					}
					if (canMoveFlag != 0) {
						for (int d = 0; d < len; d++) {
							if (tileMapSlot == tileSlots[d]) {
								canMoveFlag = 0;
							}
						}
						if (canMoveFlag != 0) {
							for (int d = 0; d < len; d++) {
								if (tileMapSlot == tileDefs[d]) {
									canMoveFlag = 0;
								}
							}
						}
					}
				}
			}
		}

		boolean moved;
		if (canMoveFlag != 0) {
			game.state2 = (byte) dirToSet;
			game.stamp = System.currentTimeMillis();
			game.cells[0] = (short) newX;
			game.cells[1] = (short) newY;
			System.arraycopy(tileGrid.cellToPixel(newX, newY), 0, game.size2, 0, 2);
			// The old cell gets back the value the unit was standing on, and flags3 takes over the
			// new cell's value, so flags3 always holds the tile beneath the unit.
			tileGrid.cellValues[((MapEntity) game).mapPos[1]][((MapEntity) game).mapPos[0]] = game.flags3;
			game.flags3 = tileGrid.cellValues[newY][newX];
			switch (game.flags3) {
			case 0 :
				// Occupied cells are marked with a negative code; an empty cell (0) becomes -127,
				// and the blocked-tile test above refuses these marks, so two units never share a
				// cell.
				tileGrid.cellValues[newY][newX] = -127;
				break;
			case 2 :
				if (game == hero) {
					// The hero stepping on tile 2 switches scene and leaves the cell unmarked;
					// bonusCounter becomes the next level number, e.g. 3 on level 2.
					instance.changeScene((byte) 37);
					hero.state2 = 0;
					bonusCounter = (short) (levelIndex + 1);
					break;
				}
				tileGrid.cellValues[newY][newX] = -2;
				break;
			case 4 :
			case 5 :
			case 6 :
			case 7 :
			case 11 :
			case 25 :
			case 26 :
			case 37 :
			case 39 :
				tileGrid.cellValues[newY][newX] = (byte) (-(game.flags3));
				break;
			case 9 :
				if (game == hero) {
					// Checks the four neighbours of the new cell for tile 11 and lifts kind-4
					// entities off them into menus, growing maxNpcs; menus must have room for
					// every one lifted.
					for (int dir = 0; dir < 4; dir++) {
						int tx = newX;
						int ty = newY;
						switch (dir) {
						case 0 :
							ty--;
							break;
						case 1 :
							tx++;
							break;
						case 2 :
							ty++;
							break;
						case 3 :
							tx--;
							break;
						default :
							break;
						}
						if (tileGrid.cellValues[ty][tx] == 11) {
							Object[] entry = tileGrid.getSpritesAt((byte) tx, (byte) ty);
							int len = entry.length;
							for (int itx = 0; itx < len; itx++) {
								if (entry[itx] != null) {
									MapEntity entity = (MapEntity) entry[itx];
									if (entity.kind == 4) {
										tileGrid.removeEntity(entity);
										menus[maxNpcs++] = (TileLayer2) entity;
									}
								}
							}
						}
					}
				}
				tileGrid.cellValues[newY][newX] = -9;
				break;
			case 10 : {
				byte s1 = 0;
				if (game == hero) {
					// Restores each lifted entity whose cell is now empty; those still blocked are
					// swapped to the front, so after the loop the first s1 entries are the ones
					// left waiting.
					for (int q = 0; q < maxNpcs; q++) {
						boolean empty = true;
						Object[] enlist = tileGrid.getSpritesAt((byte) ((MapEntity) menus[q]).mapPos[0], (byte) ((MapEntity) menus[q]).mapPos[1]);
						int siz = enlist.length;
						for (int i = 0; i < siz; i++) {
							if (enlist[i] != null) {
								empty = false;
								break;
							}
						}
						if (empty) {
							tileGrid.addEntity(menus[q], false);
						} else {
							TileLayer2 tli = menus[q];
							menus[q] = menus[s1];
							menus[s1++] = tli;
						}
					}
					maxNpcs = s1;
					menuCount = s1;
				}
				tileGrid.cellValues[newY][newX] = -10;
				break;
			}
			default :
				if (game == hero) {
					callListener((short) hero.flags3, false);
					// On level 0 auto-triggers can be switched off; on later levels they always
					// run.
					if ((autoTriggerEnabled && (levelIndex == 0)) || (levelIndex > 0)) {
						short keyValue = (short) game.flags3;
						int listlen = flagTable.length;
						for (int i = 0; i < listlen; i++) {
							if (flagTable[i][2] == keyValue) {
								flagIndex = (short) i;
								flagActive = false;
								// If the entry's fourth field differs from the tile, the bonus
								// tiles for it are removed and the hero is left standing on an
								// empty value.
								if (flagTable[flagIndex][3] != game.flags3) {
									removeBonusTiles((short) game.flags3, (short) 0);
									game.flags3 = 0;
								}
								instance.changeScene((byte) 29);
								break;
							}
						}
					}
				} else {
					// This negated value is overwritten just below, so non-hero units also leave
					// -127 here.
					tileGrid.cellValues[newY][newX] = (byte) (-(game.flags3));
				}
				tileGrid.cellValues[newY][newX] = -127;
				break;
			}
			game.links[0] = ((MapEntity) game).mapPos[0];
			game.links[1] = ((MapEntity) game).mapPos[1];
			byte ti = tileGrid.cellValues[game.links[1]][game.links[0]];
			// Only moves down or right re-place the entity now; up and left moves are re-placed in
			// updateUnits once the step has finished.
			if ((direction == 2) || (direction == 1)) {
				tileGrid.setPosition((MapEntity) game, game.cells[0], game.cells[1]);
			}
			// Row 2 is the animation row for tile 4 cells, row 1 for other walking.
			if ((ti != 4) && (ti != -4)) {
				game.row = 1;
			} else {
				game.row = 2;
			}
			moved = true;
		} else {
			moved = false;
			// A refused move still turns the unit to face the direction and sets the idle row.
			game.col = direction;
			game.row = 0;
		}
		return moved;
	}

	// Clears the cells bound to the given tile and parks the sprites standing on them.
	private static boolean callListener(short tileValue, boolean autoPick) {
		boolean handled = false;
		int len = navPointIds.length;
		for (short i = 0; i < len; i++) {
			// Only the first tileDefs entry matching the tile with references is handled; the loop
			// stops after it.
			if ((tileValue == tileDefs[i]) && (tileRefs[i] != null)) {
				byte qi = tileRefCounts[i];
				for (int q = 0; q < qi; q++) {
					short cellX = tileRefs[i][q][0];
					short cellY = tileRefs[i][q][1];
					byte tiletoremove = tileGrid.cellValues[cellY][cellX];
					// Each referenced cell is emptied before its sprites are removed; a non-zero
					// previous value also has its bonus tiles cleared.
					tileGrid.cellValues[cellY][cellX] = 0;
					Object[] sprites2 = tileGrid.getSpritesAt((byte) cellX, (byte) cellY);
					if (tiletoremove != 0) {
						removeBonusTiles((short) tiletoremove, (short) 0);
					}
					if (sprites2 != null) {
						int sproness = sprites2.length;
						for (int s = 0; s < sproness; s++) {
							MapEntity tilelil = (MapEntity) sprites2[s];
							if (tilelil != null) {
								tileGrid.removeEntity(tilelil);
								// Removed sprites are pushed onto timerStack, which needs room for
								// all of them; timerIndex is a byte.
								timerStack[timerIndex++] = tilelil;
							}
						}
					}
				}
				handled = true;
				break;
			}
		}
		// With autoPick, a tile with no references still has its bonus tiles removed.
		if ((!handled) && (autoPick)) {
			removeBonusTiles(tileValue, (short) 0);
		}
		return handled;
	}

	private static void wanderUnit(SpriteNode game) {
		int trylen = 0;
		// Units wander when they hold a cell, or when they have idled more than 3000 ms since
		// being parked.
		if ((game.cells[0] != -1) || (System.currentTimeMillis() - game.stamp > 3000L)) {
			short spawnsType = game.data[16];
			short spawnsOffsetX = game.data[17];
			short spawnsOffsetY = game.data[24];
			// About 10 percent of the time the unit parks instead (cells[0] becomes -1) and stays
			// idle.
			if (mathRandom(0, 100) >= 10) {
				byte dez;
				boolean permit;
				do {
					int newMapX = ((MapEntity) game).mapPos[0];
					int newMapY = ((MapEntity) game).mapPos[1];
					game.mode++;
					int range = mathRandom(0, 100);
					// For the first 10 tries the unit keeps its current heading 70 percent of the
					// time and won't step back onto its previous cell; after that directions are
					// random.
					if ((game.mode <= 10) && (range >= 30)) {
						dez = (byte) game.col;
					} else {
						dez = (byte) mathRandom(0, 3);
					}
					switch (dez) {
						case 0 :
							newMapY--;
							break;
						case 1 :
							newMapX++;
							break;
						case 2 :
							newMapY++;
							break;
						case 3 :
							newMapX--;
							break;
						default :
							break;
					}
					if ((game.mode <= 10) && (game.links[0] == newMapX) && (game.links[1] == newMapY)) {
						permit = false;
					} else {
						permit = tryMove(game, dez, true, spawnsType, spawnsOffsetX, spawnsOffsetY);
					}
				} while ((!permit) && (game.mode < 50));
				game.mode = 0;
				game.row = 1;
				game.col = dez;
				game.phase = 0;
				// Splits the map pixel width over the frame count; e.g. width 24 with 5 frames
				// gives code 4 with remainder 4, so type is 5/4 = 1 and every frame after the
				// first adds one extra pixel.
				game.code = (short) (tileGrid.mapPixelWidth / game.parent.frameTypes[game.row][game.col]);
				int pixelWay = tileGrid.mapPixelWidth - game.parent.frameTypes[game.row][game.col] * game.code;
				if (pixelWay > 0) {
					game.type = (short) (game.parent.frameTypes[game.row][game.col] / pixelWay);
				} else {
					// With no remainder, type exceeds the frame count so the extra pixel never
					// applies.
					game.type = (short) ((short) game.parent.frameTypes[game.row][game.col] + 1);
				}
				game.pos[0] = game.bounds[0];
				game.pos[1] = game.bounds[1];
				return;
			}
			game.cells[0] = -1;
			game.stamp = System.currentTimeMillis();
			game.mode = 0;
			game.row = 0;
			game.phase = 0;
		}
	}

	private static boolean handleKeyMove() {
		int dez = 0;
		boolean sequenceIsDone = false;
		int col = 0;
		int parenting = 0;
		int keyPressIsACount;
		// numeric keypad: 2 up, 8 down, 4 left, 6 right
		if (keyStates[2]) {
			parenting = 0;
			col = 0;
			keyPressIsACount = 1;
		} else if (keyStates[8]) {
			parenting = 2;
			col = 2;
			keyPressIsACount = 1;
		} else if (keyStates[4]) {
			parenting = 3;
			col = 3;
			keyPressIsACount = 1;
		} else if (keyStates[6]) {
			parenting = 1;
			col = 1;
			keyPressIsACount = 1;
		} else {
			keyPressIsACount = 0;
		}

		if (keyPressIsACount != 0) {
			// The hero uses no step limit, so only the tile rules restrict its moves.
			sequenceIsDone = tryMove(hero, (byte) parenting, true, (short) 0, (short) 0, (short) 0);
			if (sequenceIsDone) {
				setState((byte) 1);
				hero.col = col;
				hero.phase = 0;
				hero.code = (short) (tileGrid.mapPixelWidth / hero.parent.frameTypes[hero.row][hero.col]);
				int pixelWay = tileGrid.mapPixelWidth - hero.parent.frameTypes[hero.row][hero.col] * hero.code;
				if (pixelWay > 0)
					hero.type = (short) (hero.parent.frameTypes[hero.row][hero.col] / pixelWay);
				else
					hero.type = (short) ((short) hero.parent.frameTypes[hero.row][hero.col] + 1);
				hero.pos[0] = hero.bounds[0];
				hero.pos[1] = hero.bounds[1];
			} else {
				setState((byte) 0);
				hero.pos[0] = hero.bounds[0];
				hero.pos[1] = hero.bounds[1];
				hero.phase = 0;
				switch (parenting) {
					case 0 :
						hero.col = 0;
						break;
					case 1 :
						hero.col = 1;
						break;
					case 2 :
						hero.col = 2;
						break;
					case 3 :
						hero.col = 3;
						break;
					default :
						break;
				}
			}
		} else {
			setState((byte) 0);
			hero.pos[0] = hero.bounds[0];
			hero.pos[1] = hero.bounds[1];
			hero.phase = 0;
		}
		return ((keyPressIsACount != 0) && (sequenceIsDone));
	}

	private static void updateUnits() {
		int resp = 0;
		int ianpro = 0;
		int arrind = 0;
		int arraindex = 0;
		if (((gameMode == 1) || (gameMode == 2)) && (hero.data[13] > 0)) {
			int iandroid2;
			if (hero.data[9] == 1) {
				short percenttick = (short) (100 + getUnitField(cellTable[0][6], (short) 3));
				// The speed field from getUnitField stretches the step delay by that percentage;
				// e.g. 20 makes a 100 ms delay 120 ms.
				iandroid2 = baseDelay / hero.parent.percentDone[hero.row][hero.col] * percenttick / 100;
			} else {
				iandroid2 = baseDelay / hero.parent.percentDone[hero.row][hero.col];
			}
			long currentStamp = System.currentTimeMillis();
			long cycleTime = currentStamp - instance.lastPaintTime;
			// The time since the last paint is subtracted so a slow frame doesn't let the unit
			// advance early.
			if ((currentStamp - (hero.stamp + cycleTime)) > iandroid2) {
				hero.stamp = System.currentTimeMillis();
				resp = hero.code;
				if ((hero.phase != 0) && (hero.type != 0) && ((hero.phase % hero.type) == 0)) {
					resp++;
				}
				ianpro = Math.abs(hero.bounds[0] - hero.pos[0]);
				// scratchShorts maps the horizontal distance already travelled to a vertical
				// offset; the difference gives this step's vertical movement.
				arrind = tileGrid.scratchShorts[ianpro + resp] - tileGrid.scratchShorts[ianpro];
				switch (hero.state2) {
					case 1 :
						arrind = -arrind;
						arraindex = 6;
						break;
					case 3 :
						arraindex = 4;
						break;
					case 5 :
						resp = -resp;
						arraindex = 5;
						break;
					case 7 :
						resp = -resp;
						arrind = -arrind;
						arraindex = 7;
						break;
					default :
						break;
				}
				// The scroll layers move by the same step as the hero, clamped to the scroll
				// limits.
				layerScroller.moveAnchoredLayers(resp, arrind, (byte) arraindex, scrollMinX, scrollMinY, scrollMaxX, scrollMaxY);
				hero.bounds[0] += resp;
				hero.bounds[1] += arrind;
				if (Math.abs(hero.bounds[0] - hero.pos[0]) > animSwitchDistance) {
					switch (tileGrid.cellValues[hero.cells[1]][hero.cells[0]]) {
						case -4 :
						case 4 :
							hero.row = 2;
							break;
						default :
							hero.row = 1;
							break;
					}
				}
				hero.phase++;
				// The step is finished when the hero is within one step of its target pixel.
				if (Math.abs(hero.size2[0] - hero.bounds[0]) < Math.abs(resp)) {
					if ((hero.state2 == 1) || (hero.state2 == 7)) {
						tileGrid.setPosition((MapEntity) hero, hero.cells[0], hero.cells[1]);
					}
					// Tiles 36 and 38 teleport the hero to the matching tilePositions entry;
					// departure and arrival cells are stored one less than the map cells.
					if ((hero.flags3 == 36) || (hero.flags3 == 38)) {
						int link = tileSlots.length;
						for (short c = 0; c < link; c++) {
							if (tileSlots[c] == hero.flags3) {
								departureCell[0] = (short) (((MapEntity) hero).mapPos[0] - 1);
								departureCell[1] = (short) (((MapEntity) hero).mapPos[1] - 1);
								tileGrid.cellValues[hero.cells[1]][hero.cells[0]] = hero.flags3;
								tileGrid.setPosition((MapEntity) hero, tilePositions[c][0], tilePositions[c][1]);
								System.arraycopy(tileGrid.cellToPixel(((MapEntity) hero).mapPos[0], ((MapEntity) hero).mapPos[1]), 0, hero.bounds, 0, 2);
								hero.pos[0] = hero.bounds[0];
								hero.pos[1] = hero.bounds[1];
								arrivalCell[0] = (short) (tilePositions[c][0] - 1);
								arrivalCell[1] = (short) (tilePositions[c][1] - 1);
								hero.state2 = 0;
								hero.phase = 0;
								hero.row = 0;
								setState((byte) 0);
								hero.flags3 = (byte) timerItemIds[c];
								instance.changeScene((byte) 43);
								return;
							}
						}
					}
					hero.bounds[0] = hero.size2[0];
					hero.bounds[1] = hero.size2[1];
					// Only in modes 0, 1 and others outside 2 to 8 does the keypad drive the hero;
					// otherwise it follows targ.
					if ((gameMode != 2) && (gameMode != 5) && (gameMode != 4) && (gameMode != 7) && (gameMode != 8) && (gameMode != 3) && (gameMode != 6)) {
						if (!handleKeyMove()) {
							int noWay = 0;
							switch (hero.state2) {
								case 1 :
									noWay = 0;
									break;
								case 3 :
									noWay = 1;
									break;
								case 5 :
									noWay = 2;
									break;
								case 7 :
									noWay = 3;
									break;
								default :
									break;
							}
							hero.row = 0;
							System.arraycopy(tileGrid.cellToPixel(((MapEntity) hero).mapPos[0], ((MapEntity) hero).mapPos[1]), 0, hero.bounds, 0, 2);
							hero.col = noWay;
							hero.state2 = 0;
							hero.phase = 0;
							setState((byte) 0);
						}
					} else if ((System.currentTimeMillis() - nextBlinkTime) > hero.data[4]) {
						hero.row = 0;
						System.arraycopy(tileGrid.cellToPixel(((MapEntity) hero).mapPos[0], ((MapEntity) hero).mapPos[1]), 0, hero.bounds, 0, 2);
						targ = null;
						hero.links[0] = -1;
						hero.links[1] = -1;
						hero.state2 = 0;
						hero.phase = 0;
						setState((byte) 0);
						instance.changeScene((byte) 12);
					} else if ((gridDistance(((MapEntity) targ).mapPos[0], ((MapEntity) targ).mapPos[1], ((MapEntity) hero).mapPos[0], ((MapEntity) hero).mapPos[1]) == 1)
							&& ((((MapEntity) hero).mapPos[0] == ((MapEntity) targ).mapPos[0]) || (((MapEntity) hero).mapPos[1] == ((MapEntity) targ).mapPos[1]))
							|| !moveUnit(hero, targ, (short) 10, (short) 11, true)) {
						hero.row = 0;
						System.arraycopy(tileGrid.cellToPixel(((MapEntity) hero).mapPos[0], ((MapEntity) hero).mapPos[1]), 0, hero.bounds, 0, 2);
						hero.col = getRelativeDirection(hero, targ);
						hero.state2 = 0;
						hero.phase = 0;
						setState((byte) 0);
						instance.changeScene((byte) 15);
					}
				}
			}
		}
		if (tileGrid.spriteMap != null) {
			int leni = tileGrid.spriteMap.size;
			Object[] animated = tileGrid.spriteMap.has;
			for (int l = 0; l < leni; l++) {
				SpriteNode charGame = (SpriteNode) animated[l];
				if (charGame != hero) {
					resp = 0;
					ianpro = 0;
					// Parked units (cells -1) or idle ones are not moved here; those with a
					// negative data[1] only loop their animation.
					if ((charGame.cells[0] != -1) && (charGame.state2 != 0)) {

						int charCelda = baseDelay / charGame.parent.percentDone[charGame.row][charGame.col];
						long currentStamp = System.currentTimeMillis();
						long cycleTime = currentStamp - instance.lastPaintTime;

						if ((currentStamp - (charGame.stamp + cycleTime)) > charCelda) {
							charGame.stamp = System.currentTimeMillis();
							resp = charGame.code;
							if ((charGame.phase != 0) && (charGame.type != 0) && ((charGame.phase % charGame.type) == 0)) {
								resp++;
							}
							ianpro = Math.abs(charGame.bounds[0] - charGame.pos[0]);
							arrind = tileGrid.scratchShorts[ianpro + resp] - tileGrid.scratchShorts[ianpro];
							switch (charGame.state2) {
								case 1 :
									arrind = -arrind;
									break;
								case 5 :
									resp = -resp;
									break;
								case 7 :
									resp = -resp;
									arrind = -arrind;
									break;
								default :
									break;
							}
							charGame.bounds[0] += resp;
							charGame.bounds[1] += arrind;
							if (Math.abs(charGame.bounds[0] - charGame.pos[0]) > animSwitchDistance) {
								switch (tileGrid.cellValues[charGame.cells[1]][charGame.cells[0]]) {
									case -4 :
									case 4 :
										charGame.row = 2;
										break;
									default :
										charGame.row = 1;
										break;
								}
							}
							charGame.phase++;
							if (Math.abs(charGame.size2[0] - charGame.bounds[0]) < Math.abs(resp)) {
								if ((charGame.state2 == 1) || (charGame.state2 == 7)) {
									tileGrid.setPosition((MapEntity) charGame, charGame.cells[0], charGame.cells[1]);
								}
								charGame.bounds[0] = charGame.size2[0];
								charGame.bounds[1] = charGame.size2[1];
								charGame.state2 = 0;
								charGame.row = 0;
								charGame.phase = 0;
								// Once a step finishes, updateUnit picks the unit's next action.
								updateUnit(charGame);
							}
						}
					} else if (charGame.data[1] < 0) {
						long charCelda = baseDelay / charGame.parent.percentDone[charGame.row][charGame.col];
						long currentStamp = System.currentTimeMillis();
						long cycleTime = currentStamp - instance.lastPaintTime;
						if ((currentStamp - charGame.stamp) > charCelda) {
							// The phase wraps at the frame count of the current row and column.
							if (++charGame.phase == charGame.parent.frameTypes[charGame.row][charGame.col]) {
								charGame.phase = 0;
							}
							charGame.stamp = System.currentTimeMillis();
						}
					}
				}
			}
		}
	}

	/**
	 * Horizontal difference wins over vertical; returns 3 left, 1 right, 2 down, and 0 up or same
	 * cell.
	 */
	private static byte getRelativeDirection(SpriteNode search, SpriteNode isMyTarget) {
		int targetedMoves;
		if (((MapEntity) isMyTarget).mapPos[0] < ((MapEntity) search).mapPos[0]) {
			targetedMoves = 3;
		} else if (((MapEntity) isMyTarget).mapPos[0] > ((MapEntity) search).mapPos[0]) {
			targetedMoves = 1;
		} else if (((MapEntity) isMyTarget).mapPos[1] > ((MapEntity) search).mapPos[1]) {
			targetedMoves = 2;
		} else {
			targetedMoves = 0;
		}
		return (byte) targetedMoves;
	}
}
