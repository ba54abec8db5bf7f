package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.TileMap;
import com.quarotix.j2me.games.engine.SpriteBase;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.Level;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.TextGlyphs;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.engine.TileLayer2;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

// Main run loop with its state dispatch, and the waitForInput helper. Members it uses that are
// declared elsewhere in the class:
// changeState(byte)
// setState(byte)
// handleStateKey(int)
// handleActionKey(int)
// restoreGame()
// spendMana(short)
// layoutText(short)
// costOf(short, short)
// getUnitField(short, short)
// releaseSlot(short)
// dequeue()
// isQueueEmpty()
// executeTurn()
// switchTrack(short)
// updateFrame(Object)
// spawnFromTrigger(short, boolean)
// addEffectSlot(short, short, short, short, short)
// isPlaced(byte, byte)
// randomInRange(int, int)
public final class FourthSealGame extends GameScene implements Runnable, Listener
{

	protected final static char CHEAT_KEY = '4';
	protected static boolean isLoaded = false;
	protected static byte gameMode = 0;
	public static final short[] skillIcons = { 21, 44, 124, 14 };
	protected static int frameCount = 0;
	protected static short[][] cellTable = null;
	protected static short[][][] bonusTable = null;

	protected static Level scene = null;
	protected static TileMap board = null;
	protected static SpriteNode hero = null;
	protected static short[] lastPos = new short[2];
	protected static short[] currentPos = new short[2];
	protected static short lastIndex = -1;
	protected static byte[] animIndex = null;
	protected static byte flagCount = 0;

	protected byte screenMode = -1;
	protected byte returnState = -1;
	protected static byte[] equipSlots = new byte[3];
	protected boolean finished = false;
	protected static byte pendingIndex = -1;
	protected static long startTime = 0, deadlineStart = 0, attackStart = 0, accumTime = 0, elapsedTime2 = 0, delayUntil = 0, elapsedTime = 0, lastCheckTime = 0,
			lastHitTime = 0, lastChaseTime = 0;
	protected static int baseDelay = 0;
	protected static boolean paused = false;
	protected static int[] lastPos2 = new int[2];

	protected static SpriteNode target = null;
	protected static short actionCode = -3;
	protected static boolean chargeActive = false;
	protected boolean blinkState = true;

	protected static TileLayer2 capturedPiece = null;
	protected static byte capturedKind = 0;
	protected static boolean needsRedraw = false;
	protected static FourthSealGame instance = null;
	protected static int viewX = 0, viewY = 0;
	protected static int screenWidth = 0, screenHeight = 0;

	protected byte animState = 0;
	protected SpriteBase cursorA = null, cursor2 = null;
	protected static TextGlyphs font = null;
	protected static short[][] colorTable = null;
	protected TileLayer digitSprite = null;
	SegmentedBar bounds = null;
	protected short[] cursor = null;
	protected static StringBuffer logBuffer = null;

	protected GameInput renderer = null;

	protected int currentPiece = 0;
	protected int screenHeight2 = 0, offsetX = 0;
	protected short remainingTime = 0;
	protected static short[] cooldowns = new short[9];
	protected static short[][] cellData = null;
	protected static int effectCount = 0;
	protected static short effectSlot = -1;
	protected boolean chasePending = false;
	protected static boolean hasItem = false;
	protected static short[][] abilityTable = null;
	private long lastActionTime = 0, fadeStartTime = 0, lastBlinkTime = 0, idleTime = 0;

	private boolean choiceVisible = false;

	private static boolean canSkip = false;
	protected static short chapterIndex = 0;
	protected static boolean paused2 = false;
	protected static boolean eventPending = false;
	protected static long eventStart = 0;

	protected static boolean autoSave = false;
	protected static short exitX = 0;
	protected static short exitDir = 0;

	protected static short textIndex = 0;
	protected static short charSpacing = 0;

	protected static short lastKey = 0;
	private static ShortMultiMap buffer = new ShortMultiMap();
	private static SpriteNode[] actors = null;
	private static byte actorCount = 0;
	private static GameObjectRegistry[] items = null;
	private static byte itemCount = 0;
	private static byte buildingIndex = 0;
	private static boolean lowHealth = false;
	private static boolean animated = true;
	private static long blinkStart = 0;
	private static byte pendingCount = 0;
	protected static long[] cooldownTimes = null;
	protected static short bonusScore = 0;
	protected static boolean actionFlag = false;
	protected static int fadeLevel = 0;
	protected static int fadeTarget = 0;
	protected static Player bgmPlayer = null;
	protected static boolean midiEnabled = true;
	private static long exitTime = 0;
	protected static byte[] buffer2 = null;
	protected static short activeMusicIndex = -1;
	protected static byte lastCode = -1;

	public void run()
	{
		choiceVisible = false;

		changeState((byte) 44);
		short ms = 0;

		while (!finished)
		{
			// The loop idles while isLoaded is set and polls every 50 ms.
			while (isLoaded)
			{
				try { Thread.sleep(50); } catch (Exception e) {}
			}

			frame:
			{
				if (!chasePending)
				{
					// offsetX eases back to 0 by one unit every 25 ms, whatever the state.
					if (System.currentTimeMillis() - idleTime > 25)
					{	
						if (offsetX > 0) offsetX--;
						else if (offsetX < 0) offsetX++;	
						idleTime = System.currentTimeMillis();
					}

					switch (screenMode)
					{
						case 2:
						{
							waitForInput(3000);
							choiceVisible = false;
							changeState((byte) 3);

							break frame;
						}
						case 3:
						{
							if (!midiEnabled)
							{
								waitForInput(3000);
							}
							else if (colorTable[0][1] == 183)
							{
								byte[] event;

								// The loop waits while the music plays and drains the queue until
								// an event with kind 2 arrives. dequeue consumes events, so other
								// keys pressed meanwhile are dropped.
								while (bgmPlayer.getState() == Player.STARTED && (isQueueEmpty() || (event = dequeue()) != null && event[1] != 2))
								{
									renderer.update();
									try { Thread.sleep(50); } catch (InterruptedException e) {}
								}
								try { bgmPlayer.stop(); }
								catch (MediaException e) {}
							}
							choiceVisible = false;
							changeState((byte) 35);

							break frame;
						}
						case 4:
						{
							startTime = System.currentTimeMillis();
							byte[] event;

							// dequeue runs only when the queue is not empty. Events of other kinds
							// are discarded until one with kind 2 ends the wait.
							while (isQueueEmpty() || (event = dequeue()) != null && event[1] != 2)
							{
								if (System.currentTimeMillis() - lastBlinkTime > 500)
								{
									blinkState = !blinkState;
									lastBlinkTime = System.currentTimeMillis();
									renderer.update();
								}
								// After 15 s with no confirming key, this leaves for state 35. The
								// check that follows the loop then skips state 5.
								if (System.currentTimeMillis() - startTime > 15000)
								{
									startTime = System.currentTimeMillis();
									changeState((byte) 35);

									break;
								}
							}
							
							// screenMode is still 35 only when the timeout fired. A key press goes
							// on to state 5.
							if (screenMode != 35)
							{
								blinkState = true;
								changeState((byte) 5);
							}
							break frame;
						}
						case 9:
						{
							if (System.currentTimeMillis() - startTime > 250)
							{
								if (cursor[2] == 0) cursor[2] = 1;
								else cursor[2] = 0;
								startTime = System.currentTimeMillis();
								renderer.update();
							}
							break frame;
						}
						// Case 23 has no break and falls into case 12, then 15/25, then 16/18/28.
						// Its 1.5 s timeout switches to state 24, but the rest of this pass still
						// runs the shared upkeep below.
						case 23:
							if (System.currentTimeMillis() - deadlineStart > 1500)
							{
								changeState((byte) 24);
							}
						// Case 12 also falls through into 15/25 and 16/18/28. Regeneration, the
						// timed outcome and the camera shake all run in the same pass.
						case 12:
						{
							if (hasItem && effectCount == 0 && buffer.size == 0)
							{
								changeState((byte) 9);
							}

							short duration = getUnitField(cellTable[0][3], (short) 4);
							if (hero.data[9] == 2 && System.currentTimeMillis() - fadeStartTime > duration)
							{
								hero.data[9] = 0;
							}

							if (screenMode != 23 && hero.data[13] > 0)
							{
								long now = System.currentTimeMillis();

								// Both regeneration intervals and caps are read from bonusTable
								// row 0, indexed by hero.data[12].
								if (now - elapsedTime > bonusTable[0][10][hero.data[12]])
								{
									elapsedTime = now;
									short limit = bonusTable[0][0][hero.data[12]];
									hero.data[13] += hero.data[15];
									if (hero.data[13] > limit) hero.data[13] = limit;
									// Health above a quarter of the cap clears the low-health
									// blink. For example, with a cap of 200, any value over 50
									// clears it.
									if (hero.data[13] > limit >> 2) lowHealth = false;
								}

								if (now - lastCheckTime > bonusTable[0][12][hero.data[12]])
								{
									lastCheckTime = now;
									short limit = bonusTable[0][8][hero.data[12]];
									hero.data[16] += bonusTable[0][13][hero.data[12]];
									if (hero.data[16] > limit) hero.data[16] = limit;
								}
							}
						}
						// Case 15/25 falls through into 16/18/28, so updateFrame still runs in the
						// same pass after a state change.
						case 15:
						case 25:
						{
							if (remainingTime < 0)
							{
								remainingTime = 0;
								byte previousMode = screenMode;
								short message = -1;
								int nextMode;

								if (screenMode == 15)
								{
									if (hero.data[8] == 0)
									{
										message = skillIcons[3];
										nextMode = 28;
									}
									else if (((GameObjectRegistry) target).cell[0] != ((GameObjectRegistry) hero).cell[0] && ((GameObjectRegistry) target).cell[1] != ((GameObjectRegistry) hero).cell[1]
											|| hero.data[5] <= 0)
									{
										nextMode = 12;
										setState((byte) 0);
									}
									else
									{
										nextMode = 16;
										setState((byte) 7);
									}
								}
								else
								{
									nextMode = 12;
									int allowed = 0;
									switch (capturedKind)
									{
										case 1:
											if (isPlaced((byte) 0, (byte) 4)) allowed = 1;
											break;
										case 2:
											if (isPlaced((byte) 0, (byte) 5)) allowed = 1;
											break;
										default:
											allowed = 1;
											break;
									}

									if (allowed == 0)
									{
										message = 180;
									}
									else
									{
										board.removeEntity(capturedPiece);
										// Collected pieces are appended to items, and
										// buildingIndex counts them.
										items[buildingIndex++] = capturedPiece;
										// The grid is indexed row first, so cell[1] is the row and
										// cell[0] the column. The cell is cleared so the piece no
										// longer occupies it.
										byte cellValue = board.grid[((GameObjectRegistry) capturedPiece).cell[1]][((GameObjectRegistry) capturedPiece).cell[0]];
										board.grid[((GameObjectRegistry) capturedPiece).cell[1]][((GameObjectRegistry) capturedPiece).cell[0]] = 0;

										if (needsRedraw)
										{
											switchTrack((short) 5);
											short offsetY = 0;

											// Apply both bonuses of the piece; the stats show a floating figure.
											for (int k = 0; k < 2; k++)
											{
												// bonuses holds two amount and kind pairs: elements
												// 0 and 1, then elements 2 and 3.
												short amount = k == 0 ? capturedPiece.bonuses[0] : capturedPiece.bonuses[2];
												if (amount != 0)
												{
													int icon = -1;
													short kind = k == 0 ? capturedPiece.bonuses[1] : capturedPiece.bonuses[3];
													switch (kind)
													{
														case 14:
															hero.data[5] += amount;
															icon = 2;
															// Stats 5 and 14 are capped at 99.
															if (hero.data[5] > 99) hero.data[5] = 99;
															break;
														case 15:
															hero.data[14] += amount;
															icon = 1;
															if (hero.data[14] > 99) hero.data[14] = 99;
															break;
														default:
															// Any other kind is stored as a flag and moves to
															// state 26. pendingIndex remembers the first flag
															// not yet handled.
															currentPiece = kind;
															nextMode = 26;
															animIndex[flagCount++] = (byte) kind;
															if (pendingIndex < 0) pendingIndex = (byte) (flagCount - 1);
															break;
													}

													if (icon > -1)
													{
														addEffectSlot((short) (hero.position[0] - board.cameraOffset[0]),
																(short) ((short) (hero.position[1]
																- (short) hero.model.offsets[hero.action][hero.frame] + offsetY) - board.cameraOffset[1]), amount,
																(short) icon, (short) 3);
														// Each figure is placed two lines above the previous
														// one, so both bonuses stay readable.
														offsetY -= digitSprite.lineHeight << 1;
													}
												}
											}
										}
									}
									capturedPiece = null;
									setState((byte) 0);
								}

								if (message != -1)
								{
									addEffectSlot((short) (renderer.getWidth() >> 1), (short) (screenHeight2 - (bounds.tileHeight << 1) - font.length), message, (short) 0, (short) 2);
								}
								changeState((byte) nextMode);
							}
						}
						case 16:
						case 18:
						case 28:
						{
							if (paused)
							{
								if (System.currentTimeMillis() - lastHitTime > 1000)
								{
									((TileMap) scene.root).cameraOffset[0] = lastPos2[0];
									((TileMap) scene.root).cameraOffset[1] = lastPos2[1];
									paused = false;
								}
								else if (System.currentTimeMillis() - lastChaseTime > 80)
								{
									// Shake the camera around its saved offset.
									lastChaseTime = System.currentTimeMillis();
									// Each 80 ms the camera jumps within ±10 of the saved offset.
									// It is restored exactly after one second.
									int dx = randomInRange(-10, 10);
									int dy = randomInRange(-10, 10);
									((TileMap) scene.root).cameraOffset[0] = lastPos2[0] + dx;
									((TileMap) scene.root).cameraOffset[1] = lastPos2[1] + dy;
								}
							}

							if (target != null)
							{
								if (screenMode == 16 && hero.data[8] == 0)
								{
									// The time since the attack started is narrowed to a short and
									// compared with hero.data[2] to decide when the charge
									// completes.
									remainingTime = (short) (System.currentTimeMillis() - attackStart);
									if (remainingTime >= hero.data[2])
									{
										chargeActive = false;

										if (actionCode > -1)
										{
											if (gameMode != 4 && gameMode != 5)
											{	
												// actionCode is copied first because executeTurn may
												// change it, and the music lookup needs the original
												// index.
												short k = actionCode;
												if (executeTurn())
												{
													setState((byte) 4);
													switchTrack((short) buffer2[k]);
												}
											}
										}
										else
										{
											addEffectSlot((short) (renderer.getWidth() >> 1), (short) (screenHeight2 - (bounds.tileHeight << 1) - font.length), (short) 124, (short) 0, (short) 2);
										}
										// The change to state 15 is skipped if the turn already
										// moved the game into the event state 29.
										if (instance.screenMode != 29) changeState((byte) 15);
									}
								}
							}
							else if (gameMode == 0 && (screenMode == 28 || screenMode == 18 || screenMode == 16 || screenMode == 15))
							{
								changeState((byte) 12);
							}

							updateFrame(renderer.getKeyStates());

							// This is a plain break, not break frame, so these states go on to the
							// shared upkeep after the switch: effect expiry, fading enemies, the
							// low-health blink and the redraw. Every state that leaves with break
							// frame skips all of that.
							break;
						}
						case 17:
						{
							break;
						}
						case 26:
						{
							if (autoSave)
							{
								autoSave = false;
								waitForInput(4000);
								changeState((byte) 12);
							}
							break frame;
						}
						case 27:
						{
							restoreGame();

							if (scene != null)
							{
								changeState((byte) 36);
								renderer.update();
							}
							break frame;
						}
						case 29:
						{
							if (eventPending && abilityTable[chapterIndex][0] > 0 && System.currentTimeMillis() - eventStart > abilityTable[chapterIndex][0])
							{
								short trigger = abilityTable[chapterIndex][3];
								// The trigger in column 3 is spawned only when it is set and
								// differs from column 2.
								if (trigger > -1 && trigger != abilityTable[chapterIndex][2])
								{
									spawnFromTrigger(trigger, true);
								}

								byte next = (byte) abilityTable[chapterIndex][1];
								// Chapter 50 always ends in state 5, whatever its table entry
								// says.
								if (chapterIndex == 50) changeState((byte) 5);
								else if (next == 0) changeState(returnState);
								else if (next > 0) changeState(next);
								else
								{
									eventPending = false;
									// A negative next value chains straight into chapter -next
									// without leaving state 29, and restarts the event timer.
									chapterIndex = (short) -next;
									eventStart = System.currentTimeMillis();
									paused2 = true;
									renderer.update();
								}
							}
							break frame;
						}
						// Case 31 loads ms from lastKey and falls into 30/35. ms is declared
						// outside the loop, so states 30 and 35 keep whatever value it last had,
						// and that value shortens the scroll limit below.
						case 31:
							ms = lastKey;
						case 30:
						case 35:
						{
							exitX += exitDir;

							// The text scrolls by exitDir each pass. Once it has moved two
							// character widths off the left, it advances one character and shifts
							// back by one width to keep the position continuous.
							if (exitX < -(charSpacing << 1))
							{
								// At the end of the text the step is undone, so the scroll stops
								// instead of running past the buffer.
								if (textIndex < logBuffer.length() - ms)
								{
									exitX += charSpacing;
									textIndex += 1;
								}
								else exitX -= exitDir;
							}
							else if (exitX > 2 && screenMode == 31)
							{
								if (textIndex > 0)
								{
									exitX -= charSpacing;
									textIndex -= 1;
								}
								else exitX -= exitDir;
							}

							// States 30 and 35 return to returnState once the last character is
							// reached. State 31 stays until a key leaves it.
							if (textIndex == logBuffer.length() - 1 && screenMode != 31)
							{
								changeState(returnState);
							}
							renderer.update();
							try { Thread.sleep(40); } catch (Exception e) {}

							break frame;
						}
						case 36:
						{
							if (fadeLevel < 1)
							{
								changeState((byte) 12);
								break frame;
							}
							if (System.currentTimeMillis() - exitTime > 40)
							{
								// The fade drops 10 per 40 ms step and ends in state 12 once it
								// falls below 1.
								fadeLevel -= 10;
								exitTime = System.currentTimeMillis();
							}
							// The short cast wraps the elapsed time the same way as the main
							// redraw check.
							if ((short) (System.currentTimeMillis() - lastActionTime) > 50) { renderer.update(); lastActionTime = System.currentTimeMillis(); }

							break frame;
						}
						case 37:
						{
							// The fade rises 10 per step and stops once it passes fadeTarget by
							// more than 10.
							if (fadeLevel > fadeTarget + 10)
							{
								renderer.update();
								lastActionTime = System.currentTimeMillis();
								changeState((byte) 12);
								break frame;
							}
							if (System.currentTimeMillis() - exitTime > 40)
							{
								fadeLevel += 10;
								exitTime = System.currentTimeMillis();
							}
							// Same wrapped-time redraw throttle as in state 36.
							if ((short) (System.currentTimeMillis() - lastActionTime) > 50) { renderer.update(); lastActionTime = System.currentTimeMillis(); }

							break frame;
						}
						case 42:
						{
							int i = 0;
							
							try
							{
								RecordStore save = RecordStore.openRecordStore("c", true);
								byte[] record = new byte[1];
								
								// The store "c" holds at most one record. i becomes 1 only when
								// the record has to be added, which sends that run into chapter 50
								// instead of the text screen.
								if (save.getNumRecords() == 1) save.setRecord(1, record, 0, record.length);
								else
								{
									save.addRecord(record, 0, record.length);
									i = 1;
								}
								save = null;
								record = null;
							}
							catch (Exception e) {}

							if (i != 0)
							{
								chapterIndex = 50;
								changeState((byte) 29);
								break frame;
							}
							// The text shown by state 30 returns to state 5 when it finishes.
							this.returnState = 5;
							layoutText((short) 40);
							changeState((byte) 30);

							break frame;
						}
						case 43:
						{
							// Scroll the view one step toward the target position.
							if (System.currentTimeMillis() - cooldownTimes[lastIndex] > 80)
							{
								if (currentPos[0] < lastPos[0]) currentPos[0]++;
								else if (currentPos[0] > lastPos[0]) currentPos[0]--;
								if (currentPos[1] < lastPos[1]) currentPos[1]++;
								else if (currentPos[1] > lastPos[1]) currentPos[1]--;
								if (currentPos[0] == lastPos[0] && currentPos[1] == lastPos[1])
								{
									changeState((byte) 12);
								}
								((TileMap) scene.root).paintRegion(currentPos[0], currentPos[1], viewX, viewY, screenWidth, screenHeight);
								renderer.update();
								cooldownTimes[lastIndex] = System.currentTimeMillis();
							}
							break frame;
						}
						case 44:
						{
							// The splash wait happens only when cursorA has a non-zero first id.
							// Otherwise it goes straight to state 2.
							if (cursorA != null && cursorA.ids[0] != 0)
							{
								waitForInput(3000);
							}
							choiceVisible = false;
							changeState((byte) 2);

							break frame;
						}
						default:
							break frame;
					}

					// cooldownTimes[effectSlot] throttles effect updates to about one every 40 ms.
					if (System.currentTimeMillis() - cooldownTimes[effectSlot] > 40)
					{
						for (int i = 0; i < effectCount; i++)
						{
							if (cellData[i][2] != -1)
							{
								cellData[i][4] += 1;
								// Each effect's own timer lives in cooldownTimes at the index held
								// in element 6. It is released once it is more than a second old.
								if (System.currentTimeMillis() - cooldownTimes[cellData[i][6]] > 1000)
								{
									short[] pack = cellData[i];
									releaseSlot(pack[6]);

									// Expired entries are swapped with the last live one so that
									// cellData[0..effectCount) stays packed. The expired array is
									// kept at the end for reuse.
									if (i != effectCount - 1)
									{
										cellData[i] = cellData[effectCount - 1];
										cellData[effectCount - 1] = pack;
									}
									effectCount--;
								}
							}
						}

						cooldownTimes[effectSlot] = System.currentTimeMillis();
					}

					if (buffer.size > 0)
					{
						Object[] objects = buffer.objects;
						int count = buffer.size;

						for (int i = 0; i < count; i++)
						{
							SpriteNode enemy = (SpriteNode) objects[i];

							if (System.currentTimeMillis() - enemy.timer > enemy.stamp)
							{
								// Each expiry takes 16 off stamp and toggles visibility, so the
								// enemy blinks faster until it is removed. For example, stamp 48
								// becomes 32, then 16, then 0, and the next expiry removes it.
								if (enemy.stamp < 16)
								{
									// Removing an entry shifts the later ones down. Stepping i and
									// count back keeps the next enemy from being skipped and the
									// loop from reading past the live size.
									buffer.removeByObject(enemy);
									i--;
									count--;
									board.removeEntity(enemy);
								}
								else
								{
									enemy.stamp -= 16;
									enemy.timer = System.currentTimeMillis();
									enemy.visible = !enemy.visible;
								}
							}
						}
					}

					if (lowHealth)
					{
						if (System.currentTimeMillis() - blinkStart > 250)
						{
							animated = !animated;
							blinkStart = System.currentTimeMillis();
						}
					}
					else animated = true;

					// Draw the Active Scene.
					long elapsed = (short) (System.currentTimeMillis() - lastActionTime);
					if (elapsed > 50)
					{
						// The delay scales with the frame gap. For example, 60 ms gives 6000, and
						// any gap of 50 ms or less gives 5000.
						baseDelay = (int) (100L * elapsed);
						renderer.update();
						lastActionTime = System.currentTimeMillis();
					}
					else baseDelay = 5000;
				}
				else
				{
					chasePending = false;
					changeState((byte) 5);
				}
			}

			// With equipSlot 10 in slot 2, the combat states regain stat 16 up to cooldowns[8] at
			// a rate set by costOf, and each gain spends mana.
			if (equipSlots[2] == 10)
			{
				switch (screenMode)
				{
					case 15:
					case 16:
					case 18:
					case 28:
						if (System.currentTimeMillis() - delayUntil > costOf((short) 10, (short) 3))
						{
							delayUntil = System.currentTimeMillis();
							short amount = costOf((short) 10, (short) 6);
							hero.data[16] += amount;
							if (hero.data[16] > cooldowns[8]) hero.data[16] = cooldowns[8];
							spendMana(costOf((short) 10, (short) 4));
						}
						break;
					default:
						break;
				}
			}

			// Process Input.
			byte[] event = dequeue();
			if (event != null)
			{
				// Events of kind 1 go to the state key handler and all others to the action
				// handler. At most one event is handled per loop pass.
				if (event[1] == 1) handleStateKey(event[0]);
				else handleActionKey(event[0]);
			}
		}
	}

	// Waits until a pressed key is released or the timeout elapses.
	protected void waitForInput(long timeout)
	{
		boolean pressed = false, released = false, action = false;

		// This overwrites the shared startTime, which state 4 and state 9 also use as their timer.
		startTime = System.currentTimeMillis();

		while (System.currentTimeMillis() - startTime < timeout && !action)
		{
			pressed = false;
			boolean[] event = renderer.getKeyStates();
			for (boolean v : event) pressed |= v;
			// action is set on the first poll with no key down right after a poll with one down,
			// so a key must be released to end the wait early. A key held the whole time waits for
			// the full timeout.
			action = !pressed && released;
			released = pressed;
			renderer.update();
		}
	}
}
