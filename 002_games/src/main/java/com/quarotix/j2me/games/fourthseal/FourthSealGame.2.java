package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.TileMap;
import com.quarotix.j2me.games.engine.SpriteBase;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.TileLayer;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FourthSealGame extends GameScene implements Runnable, Listener {
	protected byte screenMode = -1;

	protected byte returnState = -1;

	protected com.quarotix.j2me.games.engine.TextFormatter textFormatter = null;

	protected static int frameCount = 0;

	protected static short[][] cellTable = null;

	protected static byte[] freeRows = null;

	protected static short[] itemCounts2 = null;
	protected static short[][] cellTable2 = null;

	protected static byte placedCount = 0;
	protected static short[][] itemTable2 = null;
	protected static short[][][] bonusTable = null;

	/** The board map, with its camera offset. */
	protected static TileMap board = null;

	/** The player's sprite node. */
	protected static SpriteNode hero = null;

	/** The bar drawn above each enemy. */
	protected static SegmentedBar dialogPanel = null;

	protected static byte[] animIndex = null;
	protected static byte flagCount = 0;

	protected static byte[] equipSlots = new byte[3];
	protected static byte pendingIndex = -1;
	protected static SpriteNode[] enemies = null;

	protected static byte counter2 = 0;
	protected static short[][] boardCells = null;
	protected static short defendPhase = -3;

	protected static boolean flashFromTop = false;

	protected static short[][] labelKeys = null;
	protected static short[][] labelKeyRefs = null;
	protected static short[][] labelValues = new short[2][3];

	protected static long elapsedTime2 = 0L;

	protected static long lastChaseTime = 0L;

	protected static long deadline = 0L;

	protected static boolean paused = false;

	protected static int viewX = 0;

	protected static int viewY = 0;

	protected static int screenWidth = 0;

	protected static int screenHeight = 0;
	protected byte animState = 0;
	protected byte selectedGroup = 0;
	protected SpriteBase confirmPanel = null;
	protected TileLayer arrowSprite = null;
	protected static com.quarotix.j2me.games.engine.TextGlyphs bodyFont2 = null;

	protected static com.quarotix.j2me.games.engine.TextGlyphs font = null;

	protected static com.quarotix.j2me.games.engine.TextGlyphs hudFont = null;

	protected static Font mainFont = null;
	protected static Font font2 = null;
	protected static Font bodyFont = null;

	protected static short[][] menuTexts = null;

	protected boolean[][] enabledCells = null;

	protected TileLayer cellSprite = null;

	protected TileLayer boardPanel = null;

	protected TileLayer digitSprite = null;
	SegmentedBar bounds = null;
	protected short[] cursor = null;
	protected SpriteBase cursorIcon = null;
	protected short firstVisibleRow = 0;
	protected static StringBuffer textBuffer = null;
	protected static StringBuffer logBuffer = null;
	protected SpriteBase buttonIcon = null;
	protected int hudTop = 0;

	protected int hudLeft = 0;

	protected int midX = 0;

	protected int bottomY = 0;
	protected int gridTop = 0;
	protected int gridBaseY = 0;

	protected int screenHeight2 = 0;

	protected int offsetX = 0;

	protected int rightX = 0;

	protected short remainingTime = 0;

	protected static short currentLevel2 = 0;

	protected static final short[] keyTexts = {292, 293, 294, 295, 296, 297, 298, 299, 300, 289, 290, 291};

	protected static short[] levelOrder = null;

	protected static short[][] cellData = null;

	protected static int effectCount = 0;

	protected boolean chasePending = false;

	protected static boolean hasItem = false;

	protected boolean busy = false;

	private long animStartTime = 0;
	private boolean alive = true;

	private long blinkTime = 0;
	private boolean blinkState2 = false;

	private static boolean toggleFlag = false;
	protected static boolean stateFlag = false;
	private static byte stepIndex = 0;
	private static byte subStepIndex = 0;

	private static boolean animated = true;
	private static byte tickCount = 0;
	protected static short bonusScore = 0;

	private void drawSoftKeys(Graphics graphics) {
		textBuffer.setLength(0);
		textBuffer.append("\u00b41"); // left soft key
		bodyFont2.layoutText(graphics, textBuffer, 0, bodyFont2.length, bodyFont2.mode << 1, bodyFont2.length, 0, 2, false, 0);

		textBuffer.setLength(0);
		textBuffer.append("3\u00e7"); // right soft key
		bodyFont2.layoutText(graphics, textBuffer, screenWidth - (bodyFont2.mode << 1), bodyFont2.length, bodyFont2.mode << 1, bodyFont2.length, 0, 2, false, 0);
	}

	protected void drawHeader(Graphics graphics, int paddingVertical) {
		textBuffer.setLength(0);

		logBuffer.setLength(0);
		textFormatter.readString((short) 181, false, logBuffer);
		textBuffer.append((Object) logBuffer).append(" - ");
		textFormatter.readString(levelOrder[currentLevel2], false, logBuffer);
		textBuffer.append((Object) logBuffer);

		bodyFont2.layoutText(graphics, textBuffer, 0, paddingVertical << 1, screenWidth, paddingVertical, 0, textBuffer.length(), false, 0);

	}

	/**
	 * Draws the enemy bars, the player's bars and counters, the unit notice
	 * and the floating effect texts.
	 */
	protected void drawHud(Graphics graphics, boolean isBattle) {
		if (counter2 > 0 && screenMode != 25 && isBattle) {
			// bar above each enemy
			SegmentedBar dialog = dialogPanel;
			byte count = counter2;
			SpriteNode[] enemyArr = enemies;
			// Half the bar's length, so each enemy bar is centred on the enemy's x position.
			int half = dialog.totalLength >> 1;
			for (int idx = 0; idx < count; idx++) {
				SpriteNode enemy = enemyArr[idx];
				int sx = enemy.bounds[0] - board.cameraOffset[0];
				// The height of the cell the enemy stands on (from its parent's cellCounts) is
				// subtracted, so the bar follows the raised ground. The camera offset turns map
				// coordinates into screen coordinates.
				int sy = enemy.bounds[1] - (short) enemy.parent.cellCounts[enemy.row][enemy.col] - board.cameraOffset[1];
				dialog.setMaximum(enemy.data[11]);
				dialog.setValue(enemy.data[21]);
				dialog.paint(graphics, sx - half, sy - dialog.tileHeight);
			}
		}

		short stage = hero.data[12];
		int gridBase = gridBaseY;
		if (!isBattle) {
			gridBase += hudFont.length << 1;
		}

		if (screenMode != 25
				&& (screenMode != 12 && screenMode != 20 && screenMode != 36 && screenMode != 37 && screenMode != 23 && screenMode != 43 || returnState != 25 && offsetX < -hudFont.length)) {
			// blinks while the value is below 1
			short blinkValue = hero.data[16];
			// Below 1, the bar toggles on and off every 250 ms. At 1 or more it is always drawn.
			if (blinkValue < 1) {
				if (System.currentTimeMillis() - blinkTime > 250L) {
					blinkState2 = !blinkState2;
					blinkTime = System.currentTimeMillis();
				}
			} else {
				blinkState2 = true;
			}
			if (blinkState2) {
				bounds.setMaximum(bonusTable[0][8][stage]);
				bounds.setValue(blinkValue);
				bounds.setRow((byte) 3);
				int y = hudTop + bounds.tileHeight - offsetX;
				// A negative offsetX shifts this bar up by two HUD text lines. The bottom bar
				// moves down by the same amount.
				if (offsetX < 0) {
					y -= hudFont.length << 1;
				}
				bounds.paint(graphics, hudLeft, y);
			}
		}

		if (animated) {
			bounds.setMaximum(bonusTable[0][0][stage]);
			bounds.setValue(hero.data[13]);
			bounds.setRow((byte) 0);
			bounds.paint(graphics, hudLeft, hudTop);
		}

		int bottom = bottomY;
		digitSprite.drawCell(graphics, 0, 0, 0, bottomY, midX);
		textBuffer.setLength(0);
		textBuffer.append(hero.data[5]);
		int pos = bottom + (digitSprite.maxTileId + (digitSprite.maxTileId >> 1));
		hudFont.layoutText(graphics, textBuffer, pos, midX, hudFont.mode << 1, 100, 0, textBuffer.length(), false, 0);

		int pos2 = pos + hudFont.mode * 3;
		digitSprite.drawCell(graphics, 0, 0, 1, pos2, midX);

		int pos3 = pos2 + (digitSprite.maxTileId + (digitSprite.maxTileId >> 1));
		textBuffer.setLength(0);
		textBuffer.append(hero.data[14]);
		hudFont.layoutText(graphics, textBuffer, pos3, midX, hudFont.mode << 1, 100, 0, textBuffer.length(), false, 0);

		if (screenMode != 12 && screenMode != 20 && screenMode != 36 && screenMode != 37 && screenMode != 23 && screenMode != 43 || offsetX != 0) {
			short barValue = 0;
			short barMax = 0;
			int barKind = 0;
			// setMaximum receives barValue and setValue receives barMax. For example, in modes 15
			// and 25 with bonusScore 100 and remainingTime 30, the bar has a maximum of 100 and is
			// filled to 70.
			switch (screenMode) {
				case 15 :
				case 25 :
					barValue = bonusScore;
					barMax = (short) (bonusScore - remainingTime);
					barKind = 2;
					break;
				case 16 :
					barValue = hero.data[2];
					// When data[8] is 1, the bar is shown empty instead of counting down with
					// remainingTime.
					if (hero.data[8] == 1) {
						barMax = 0;
					} else {
						barMax = (short) (barValue - remainingTime);
					}
					barKind = 4;
					break;
				case 17 :
				case 18 :
					barValue = bonusScore;
					barMax = 0;
					barKind = 2;
					break;
				case 19 :
				case 28 :
					barValue = bonusScore;
					barMax = bonusScore;
					barKind = 2;
					break;
				default :
					break;
			}
			// an empty maximum falls back to an empty bar of 10
			if (barValue == 0) {
				barValue = 10;
				barMax = 0;
			}
			bounds.setMaximum(barValue);
			bounds.setRow((byte) barKind);
			bounds.setValue(barMax);
			int barY = screenHeight2 + offsetX;
			if (offsetX < 0) {
				barY += hudFont.length << 1;
			}
			bounds.paint(graphics, rightX, barY);
		}

		short mode8 = hero.data[8];
		int gridY = gridTop;
		int rowIdx = 4;
		// Icon cell 2 is drawn instead of 4 while data[8] is 1.
		if (mode8 == 1) {
			rowIdx = 2;
		}
		digitSprite.drawCell(graphics, 0, 0, rowIdx, gridY, gridBase + offsetX);
		gridY += (digitSprite.maxTileId << 1);
		// While data[9] is non-zero, icon 3 flashes with a 250 ms period, using its own timer
		// separate from the bar blink.
		if (hero.data[9] != 0) {
			if (System.currentTimeMillis() - animStartTime > 250L) {
				alive = !alive;
				animStartTime = System.currentTimeMillis();
			}
			if (alive) {
				digitSprite.drawCell(graphics, 0, 0, 3, gridY, gridBase + offsetX);
			}
		}
		// unit notice, shown for one second
		if (System.currentTimeMillis() - deadline < 1000L) {
			if (flashFromTop) {
				drawEntryList(graphics, defendPhase, screenHeight2 - cellSprite.maxTileFlag - (cellSprite.maxTileFlag >> 1), screenWidth, false);
			} else {
				short unitField = getUnitField(defendPhase, (short) 2);
				cellSprite.drawCell(graphics, 0, 0, unitField, (screenWidth >> 1) - (cellSprite.maxTileFlag >> 1), screenHeight2 - cellSprite.maxTileFlag - (cellSprite.maxTileFlag >> 1));
			}
		}
		// Each effect row holds: [0] x, [1] base y, [2] number or text id (-1 means unused), [3]
		// icon cell, [4] how far it has risen, and [5] the kind.
		for (int idx = 0; idx < effectCount; idx++) {
			if (cellData[idx][2] != -1) {
				logBuffer.setLength(0);
				logBuffer.append(cellData[idx][2]);
				int len = logBuffer.length();
				int halfLen = len >> 1;
				short cx = cellData[idx][0];
				int rowY = cellData[idx][1] - cellData[idx][4];
				com.quarotix.j2me.games.engine.TextGlyphs glyphs = hudFont;
				switch (cellData[idx][5]) {
					case 0 :
						break;
					case 1 :
						glyphs = font;
						break;
					// text looked up by id
					case 2 : {
						logBuffer.setLength(0);
						textFormatter.readString(cellData[idx][2], false, logBuffer);
						int len1 = logBuffer.length();
						bodyFont2.layoutText(graphics, logBuffer, cx - (len1 >> 1) * bodyFont2.mode, rowY, len1 * bodyFont2.mode, font.length, 0, len1, false, 0);
						continue;
					}
					// count followed by " X " and an icon
					case 3 : {
						int startX = cx - (bodyFont2.mode << 1);
						logBuffer.append(" X ");
						int len1 = logBuffer.length();
						bodyFont2.layoutText(graphics, logBuffer, startX, rowY, bodyFont2.mode * 5, bodyFont2.length, 0, len1, false, 0);
						int endX = startX + len1 * bodyFont2.mode;
						digitSprite.drawCell(graphics, 0, 0, cellData[idx][3], endX, rowY - (digitSprite.maxTileFlag >> 1));
						continue;
					}
					default :
						continue;
				}
				// The string is centred on cx. The half width always uses hudFont's glyph width,
				// even when font is selected.
				glyphs.layoutText(graphics, logBuffer, cx - halfLen * hudFont.mode, rowY, len * glyphs.mode, glyphs.length, 0, len, false, 0);
			}
		}
	}

	/**
	 * Slot screen: three equipped slots on top, a scrollable row of three
	 * entries at the bottom, and the score panel in between.
	 */
	protected void drawSlotScreen(Graphics graphics) {
		int third = screenHeight / 3;
		int thirdW = screenWidth / 3;
		int halfH = screenHeight >> 1;
		int halfW = screenWidth >> 1;
		int iconHalfW = buttonIcon.getCount() >> 1;
		int iconHalfH = buttonIcon.getLength() >> 1;
		int boardHalfW = boardPanel.maxTileId >> 1;
		int boardHalfH = boardPanel.maxTileFlag >> 1;
		// offset that centers a cell inside a button
		int offX = iconHalfW - boardHalfW;
		int offY = iconHalfH - boardHalfH;

		// This is read before pendingIndex is reset below. On the frame where it changes from -1
		// to 0, the window still starts at -2, so only the third slot can show an entry.
		byte pending = pendingIndex;
		byte[] animArr = animIndex;
		byte flagTot = flagCount;
		graphics.setColor(0);
		graphics.fillRect(viewX, viewY, screenWidth, screenHeight);
		int leftCol = (thirdW >> 1) - iconHalfW;
		int rowTop = (third >> 1) - iconHalfH;
		int rightCol = screenWidth - (thirdW >> 1) - iconHalfW;
		int rowTop2 = rowTop;
		int midCol = thirdW + (thirdW >> 1) - iconHalfW;
		int rowTop3 = rowTop;
		int noIndex = -1;

		buttonIcon.drawAt(graphics, leftCol, rowTop, (byte) 0);
		if (equipSlots[2] != -1) {
			short cost = costOf((short) equipSlots[2], (short) 2);
			boardPanel.drawCell(graphics, 0, 0, cost, leftCol + offX, rowTop + offY);
		}

		buttonIcon.drawAt(graphics, rightCol, rowTop2, (byte) 0);
		if (equipSlots[1] != -1) {
			short cost = costOf((short) equipSlots[1], (short) 2);
			boardPanel.drawCell(graphics, 0, 0, cost, rightCol + offX, rowTop2 + offY);
		}

		buttonIcon.drawAt(graphics, midCol, rowTop3, (byte) 0);
		if (equipSlots[0] != -1) {
			short cost = costOf((short) equipSlots[0], (short) 2);
			boardPanel.drawCell(graphics, 0, 0, cost, midCol + offX, rowTop3 + offY);
		}
		int spare = 0;
		int lowY = screenHeight - third / 2 - iconHalfH;
		buttonIcon.drawAt(graphics, (screenWidth >> 1) - iconHalfW, lowY, (byte) 0);
		int[] slots = new int[3];
		if (flagCount > 0) {
			if (pendingIndex == -1) {
				pendingIndex = 0;
			}
			// the three entries around the selected one
			int slotPos = pending - 1;
			for (int slot = 0; slot < slots.length; slot++) {
				if (slotPos > -1 && slotPos < flagTot) {
					slots[slot] = animArr[slotPos];
				} else {
					slots[slot] = -1;
				}
				slotPos++;
			}
			int cardX = leftCol + offX;
			int cardY = lowY + offY;
			for (int s2 = 0; s2 != slots.length; s2++) {
				if (slots[s2] > -1) {
					short unitField = getUnitField(itemTable2[slots[s2]][0], (short) 2);
					boardPanel.drawCell(graphics, 0, 0, unitField, cardX, cardY);
				}
				cardX += thirdW;
			}
			// left and right arrows
			int arrowX = 0;
			int arrowY = screenHeight - third / 2 - offY / 2;
			// The left arrow is drawn only when an entry exists before the selection. The right
			// arrow is drawn only when one exists after it.
			if (pending > 0) {
				arrowSprite.drawCell(graphics, 0, 0, 1, arrowX, arrowY);
			}
			int arrowRight = screenWidth - arrowSprite.maxTileId;
			if (pending < flagCount - 1) {
				arrowSprite.drawCell(graphics, 0, 0, 2, arrowRight, arrowY);
			}
		}
		// The shift applies after the addition. For example, a font height of 12 gives (24 + 4) >>
		// 1 = 14.
		int titleH = (font2.getHeight() << 1) + font2.getHeight() / 3 >> 1;
		int titleX = halfW;
		int titleY = halfH - titleH;
		graphics.setFont(bodyFont);
		drawScorePanel(graphics, titleX, titleY, halfW, thirdW, halfH, titleH);
		drawSoftKeys(graphics);
		textBuffer.setLength(0);
		textFormatter.readString((short) 138, false, textBuffer);
		bodyFont2.layoutText(graphics, textBuffer, 0, screenHeight - (bodyFont2.length >> 1) - bodyFont2.length, screenWidth, bodyFont2.length, 0, textBuffer.length(), false, 0);
	}

	protected void drawScorePanel(Graphics graphics, int x, int y, int cx, int w, int baseY, int gap) {
		short[] heroData = hero.data;
		// labelKeyRefs holds indexes into hero.data. labelValues must be at least as large as
		// labelKeyRefs in both dimensions.
		for (int r = 0; r < labelKeyRefs.length; r++) {
			for (int c = 0; c < labelKeyRefs[r].length; c++) {
				labelValues[r][c] = heroData[labelKeyRefs[r][c]];
			}
		}
		// Column centres: the middle of the left third, the given x, and the middle of the right
		// third.
		short[] xs = new short[]{(short) (w / 2), (short) x, (short) (screenWidth - w / 2) };
		// The rows start below twice the taller of the bar tile and the text line.
		short shift = (short) ((bounds.tileHeight > bodyFont2.length ? bounds.tileHeight : (short) bodyFont2.length) << 1);
		short[] ys = new short[]{(short) (baseY - gap + shift), (short) (baseY - gap + (bodyFont.getHeight() + bodyFont.getHeight() / 3 + shift))};
		// The last value of the second row is always taken from data[13], whatever its reference
		// index says.
		labelValues[1][2] = heroData[13];
		int panelX = cx;
		for (int r = 0; r < labelKeyRefs.length; r++) {
			short rowY = ys[r];
			for (int c = 0; c < labelKeyRefs[r].length; c++) {
				short colX = xs[c];
				drawLabeledValue(graphics, labelKeys[r][c], (short) 0, labelValues[r][c], -1, colX, rowY, true, '\0');
			}
		}
		// progress bar between the current and the next threshold
		if (heroData[12] + 1 < bonusTable[0][9].length) {
			bounds.setMaximum(bonusTable[0][9][heroData[12] + 1]);
		} else {
			bounds.setMaximum(1);
		}
		int bonusOff = 0;
		// From stage 2 on, the bar shows progress from the current threshold. For example,
		// thresholds 100 (current) and 250 (next) give bonusOff 99, maximum 151, and a value of
		// data[19] - 99.
		if (heroData[12] > 1) {
			bonusOff = bonusTable[0][9][heroData[12]] - 1;
		}
		bounds.setMaximum(bounds.maxValue - bonusOff);
		bounds.setValue((short) (heroData[19] - bonusOff));
		bounds.setRow((byte) 1);
		bounds.paint(graphics, screenWidth >> 1, baseY - gap);

		// label left of the bar
		textFormatter.readString((short) 250, false, textBuffer);
		int textW = bodyFont2.mode * textBuffer.length();
		bodyFont2.layoutText(graphics, textBuffer, cx - textW - bodyFont2.mode, baseY - gap, textW, bodyFont2.length, 0, textBuffer.length(), false, 0);
	}

	protected void drawLevelRow(Graphics graphics, int x, int y) {
		byte cols = (byte) menuTexts[selectedGroup].length;
		int rowW = cols * bodyFont2.length + (cols - 1) * bodyFont2.length / 2;
		// Three glyph widths are left free for the brackets around the fill.
		int bars = screenWidth / bodyFont2.mode - 3;
		textBuffer.setLength(0);
		int open;
		int close;
		int fill;
		// The bracket and fill characters select the enabled or disabled look of the selection
		// line.
		if (!enabledCells[selectedGroup][animState]) {
			open = '['; // disabled
			close = ']';
			fill = '\u00b7';
		} else {
			open = '{';
			close = '}';
			fill = '\u00ac';
		}
		// selection line
		textBuffer.append((char) open);
		for (int b = 0; b < bars; b++) {
			textBuffer.append((char) fill);
		}
		textBuffer.append((char) close);
		int startX = 0;
		// The line steps 1.5 text lines per animState, matching the step between entry texts
		// below, so it sits on the selected entry.
		int lineY = x + ((y >> 1) - (rowW >> 1)) + (bodyFont2.length >> 1) * 3 * animState;
		bodyFont2.layoutText(graphics, textBuffer, startX, lineY, screenWidth, 0, 0, textBuffer.length(), false, 0);
		int[][] rects = new int[cols][2];
		// entry texts
		int textY = x + ((y >> 1) - (rowW >> 1));
		for (int c = 0; c < cols; c++) {
			textFormatter.readString(menuTexts[selectedGroup][c], true, textBuffer);
			int len = textBuffer.length();
			int textW = len * bodyFont2.mode;
			int textX = viewX + screenWidth / 2 - textW / 2;
			bodyFont2.layoutText(graphics, textBuffer, textX, textY, 0, 0, 0, len, false, 0);
			rects[c][0] = textX;
			rects[c][1] = textY;
			textY += (bodyFont2.length >> 1) * 3;
		}
	}

	protected void drawCenteredPrompt(Graphics graphics) {
		int top = viewY;
		int halfW = screenWidth / 2;
		int boxY = screenHeight - (confirmPanel.getLength() + mainFont.getHeight() / 3 * 4);
		// clear background
		graphics.setColor(0);
		graphics.fillRect(viewX, viewY, screenWidth, screenHeight);
		// draw the choices
		drawLevelRow(graphics, top + confirmPanel.getLength(), boxY);
		int textX = viewX + halfW;
		int textY = viewY + screenHeight - mainFont.getHeight() / 3;
		graphics.setColor(-14960869);
		graphics.setFont(mainFont);
		textFormatter.readString((short) 36, true, textBuffer);
		graphics.drawString(textBuffer.toString(), textX, textY, Graphics.HCENTER | Graphics.BASELINE);
		int btnX = viewX + halfW - confirmPanel.getCount() / 2;
		// The shift applies after the subtraction, halving the gap between the screen height and
		// boxY.
		int btnY = viewY + (screenHeight - boxY >> 1) - (confirmPanel.getLength() >> 1);
		confirmPanel.drawAt(graphics, btnX, btnY, (byte) 0);
	}

	/**
	 * Grid of columns, each showing three rows of cells starting at the
	 * first visible row, joined by strips, with the cursor, the placed
	 * values and the lock marks.
	 */
	protected void drawLevelGrid(Graphics graphics) {
		int halfH = screenHeight >> 1;
		int halfW = screenWidth >> 1;
		int sepH = bodyFont2.length / 3;
		int trackH = arrowSprite.maxTileFlag;
		int cellHalfW = cellSprite.maxTileId >> 1;
		int trackGap = trackH / 3;
		int arrowHalfW = arrowSprite.maxTileId >> 1;
		int blockH = bodyFont2.length * 5 / 3 + 3 * cellSprite.maxTileFlag + trackH * 5 / 3 + trackH;
		// This spreads the columns evenly with equal gaps at both edges. For example, a width of
		// 176 with four 32-wide cells gives (176 - 128) / 5 = 9.
		int gapX = (screenWidth - cellSprite.maxTileId * cellTable.length) / (cellTable.length + 1);
		int spare8 = 0;
		int spare9 = 0;
		int spare10 = 0;
		short iconCount = cursorIcon.getCount();
		int iconHalf = iconCount >> 1;
		byte lineH = bodyFont2.length;
		graphics.setColor(0);
		graphics.fillRect(viewX, viewY, screenWidth, screenHeight);
		// header
		if (!hasItem) {
			textFormatter.readString((short) 2, false, textBuffer);
			int len = textBuffer.length();
			int lx = viewX + halfW - len * bodyFont2.mode / 2;
			bodyFont2.layoutText(graphics, textBuffer, lx, lineH, 0, 0, 0, len, false, 0);
		}
		int cellX = viewX + gapX;
		for (int g = 0; g < cellTable.length; g++) {
			// column name
			int rowY = viewY + halfH - blockH / 2;
			textFormatter.readString(itemCounts2[g], false, textBuffer);
			int nameLen = textBuffer.length();
			int nameX = cellX + cellHalfW - nameLen * bodyFont2.mode / 2;
			bodyFont2.layoutText(graphics, textBuffer, nameX, rowY, 0, 0, 0, nameLen, false, 0);
			// last character redrawn in the HUD font
			int valX = nameX + bodyFont2.mode;
			hudFont.layoutText(graphics, textBuffer, valX, rowY, 0, 0, nameLen - 1, 1, false, 0);
			int arrowX = cellX + cellHalfW - arrowHalfW;
			int cellY = rowY + (sepH + bodyFont2.length);
			// Three rows are shown from firstVisibleRow. firstVisibleRow must not exceed the
			// column's last index, and the break below stops the loop at that last index.
			for (int slotRow = firstVisibleRow; slotRow < firstVisibleRow + 3; slotRow++) {
				short cell = cellTable[g][slotRow];
				if (cell > -1) {
					short unitField = getUnitField(cell, (short) 2);
					if (cursor[0] == g && cursor[1] == slotRow) {
						// the cell under the cursor is drawn only while cursor[2] is 1
						if (cursor[2] == 1) {
							cellSprite.drawCell(graphics, 0, 0, unitField, cellX, cellY);
						}
					} else {
						cellSprite.drawCell(graphics, 0, 0, unitField, cellX, cellY);
					}
					int marker = 0;
					boolean placed = isPlaced((byte) g, (byte) slotRow);
					// With an item, every cell is locked except the column's free row. That row is
					// also locked once freeRows[g] exceeds data[12] + 1. Without an item, only
					// cells without a placed value are locked.
					if (hasItem) {
						if (freeRows[g] != slotRow || hero.data[12] + 2 - 1 < freeRows[g]) {
							marker = 1;
						}
					} else if (!placed) {
						marker = 1;
					}
					if (placed) {
						short placedVal = lookupCellValue(g, slotRow);
						textBuffer.setLength(0);
						textBuffer.append(placedVal);
						hudFont.layoutText(graphics, textBuffer, cellX + hudFont.mode / 2, cellY + hudFont.length / 2, 0, 0, 0, textBuffer.length(), false, 0);
					}
					// cursor
					if (cursor[0] == g && cursor[1] == slotRow && cursor[2] == 1) {
						cursorIcon.drawAt(graphics, cellX + iconCount, cellY + iconHalf, (byte) 0);
					}
					// lock mark
					if (marker != 0) {
						cellSprite.drawCell(graphics, 0, 0, 24, cellX, cellY);
					}
				} else {
					// strip through an empty cell
					if (slotRow > 1) {
						// An empty cell below row 1 is crossed by a strip drawn one pixel line at
						// a time. Unless it is the first visible row, the strip starts 1.5 track
						// heights higher to join the link above.
						int stripBottom = cellY + trackGap + cellSprite.maxTileFlag;
						int stripY = cellY;
						if (firstVisibleRow != slotRow) {
							stripY -= arrowSprite.maxTileFlag + (arrowSprite.maxTileFlag >> 1);
						}
						for (; stripY < stripBottom; stripY++) {
							arrowSprite.drawCell(graphics, 0, 0, 0, arrowX, stripY);
						}
					}
				}
				if (slotRow == cellTable[g].length - 1) {
					break;
				}
				// link to the next row
				int nextY = cellY + (trackGap + cellSprite.maxTileFlag);
				// A link to the next row is drawn only below a non-empty cell.
				if (cellTable[g][slotRow] > -1) {
					arrowSprite.drawCell(graphics, 0, 0, 0, arrowX, nextY);
				}
				cellY = nextY + (trackGap + trackH);
			}
			cellX += gapX + cellSprite.maxTileId;
		}
		// While busy, neither the item prompt nor the soft keys are drawn.
		if (!busy) {
			if (hasItem) {
				textFormatter.readString((short) 31, false, textBuffer);
				graphics.setFont(font2);
				String label = textBuffer.toString();
				graphics.setColor(-16733492);
				graphics.drawString(label, halfW, font2.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
				Object placeholder = null;
			} else {
				drawSoftKeys(graphics);
			}
		}
		textBuffer.setLength(0);
		textFormatter.readString((short) 138, false, textBuffer);
		bodyFont2.layoutText(graphics, textBuffer, 0, screenHeight - (bodyFont2.length >> 1) - bodyFont2.length, screenWidth, bodyFont2.length, 0, textBuffer.length(), false, 0);
	}

	/**
	 * Returns the value of the first placed entry at column x, row y, among the first placedCount
	 * entries, or 0 if there is none.
	 */
	protected short lookupCellValue(int x, int y) {
		byte count = placedCount;
		for (int k = 0; k < count; k++) {
			if (cellTable2[k][0] == x && cellTable2[k][1] == y) {
				return cellTable2[k][2];
			}
		}
		return 0;
	}
}
