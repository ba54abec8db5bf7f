/*
 * Runs a tile-board maze game as a single state machine on the thread that calls run(). Each pass
 * of run() does the work for the current byte state and then peeks a small state stack. When the
 * top differs, switchState runs the exit steps of the old state and the entry steps of the new
 * one. Key presses and releases arrive through a synchronized circular queue, and run() hands one
 * queued event per pass to handleKeyDown or handleKeyUp. paintScreen draws whatever the current
 * state shows, using static text buffers that the logic code fills. Play itself runs through
 * initLevel, updateGameLogic and the movement, trap and effect helpers, and high scores and the
 * sound flag are kept in record stores.
 */
package com.quarotix.j2me.games.isomummy;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.Level;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.SoundManager;
import com.quarotix.j2me.games.engine.SpriteBase;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.engine.TileMap;
import com.quarotix.j2me.games.graphics.TextRenderer;
import com.quarotix.j2me.games.world.ObjectPool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameScene
  implements Runnable, Listener
{
  /**
   * One row per level: count of kind-61 pieces, count of kind-60 pieces, count of extra traps
   * given mode 4, and level time in ms. initLevel picks this table or LEVELS_B at random. Row 0
   * here gives 216000 ms, which extractTime turns into 216 s and so 3:36.
   */
  protected static final int[][] LEVELS_A = { 
    { 
      1, 0, 0, 216000 }, { 
      2, 0, 0, 181000 }, { 
      2, 1, 0, 161000 }, { 
      2, 1, 1, 161000 }, { 
      2, 1, 2, 181000 }, { 
      1, 2, 3, 191000 }, { 
      3, 1, 2, 211000 }, { 
      0, 4, 1, 210000 }, { 
      0, 0, 6, 166000 }, { 
      6, 0, 0, 161000 }, { 
      2, 1, 5, 171000 }, { 
      3, 2, 3, 221000 } };
  /**
   * Same column layout as LEVELS_A. initLevel chooses between the two tables with randomRange(0,
   * 1) each time a level loads, so one level index can get different piece counts and times.
   */
  protected static final int[][] LEVELS_B = { 
    { 
      1, 0, 0, 216000 }, { 
      2, 0, 0, 181000 }, { 
      3, 1, 0, 161000 }, { 
      2, 1, 2, 161000 }, { 
      1, 2, 2, 181000 }, { 
      2, 3, 2, 191000 }, { 
      3, 1, 3, 211000 }, { 
      0, 5, 1, 210000 }, { 
      0, 0, 7, 171000 }, { 
      0, 0, 0, 161000 }, { 
      1, 0, 6, 171000 }, { 
      3, 3, 2, 226000 } };

  /**
   * While true, run() sleeps in 50 ms steps before doing any state work.
   */
  protected static boolean paused = false;
  /**
   * Index of the highlighted item in the current menu, kept in range by moveSelection.
   */
  protected static byte menuOption = 0;
  /**
   * Row of menuItems that drawMenuItems shows; set by setupMenu.
   */
  protected static byte menuSet = 0;
  /**
   * One row of string ids per menu set. updateSoundMenu rewrites entry [0][1] so the sound item
   * matches soundOn.
   */
  protected static short[][] menuItems = null;
  /**
   * Number of menu items that have finished sliding in. drawMenuItems draws every item up to and
   * including this index, and the item equal to it only as far as the sliding sprites have
   * reached.
   */
  protected static int shownItems = 0;
  /**
   * Horizontal pixel position of the sliding sprite pair in menus and of the walking sprite on the
   * end screen.
   */
  protected static int scrollOffset = 0;
  /**
   * Rows of [key, type]. queueSlot is the next write row and eventHead the next read row, and both
   * move downward and wrap to 14.
   */
  protected static byte[][] eventQueue = null;
  protected static int queueSlot = 0;
  protected static int eventHead = 0;
  protected static boolean[] keyState = null;
  /**
   * Scaled frame interval: 100 times the ms since the last animated pass, or 2500 when that was 25
   * ms or less. Movement code divides it by percentDone to get step delays.
   */
  protected static int frameTime;
  protected static Random random = new Random();
  /**
   * Current state. It starts at -1, so the first switchState from run() runs no exit steps.
   */
  protected static byte state = -1;
  protected static ResourceStore resources = null;
  protected Thread thread = null;
  /**
   * Toggled every 500 ms in state 4 to flash the prompt under the title.
   */
  protected static boolean blink = false;
  /**
   * Ends the run() loop after the current pass.
   */
  protected static boolean quitRequested = false;
  protected static boolean gameOver = false;
  /**
   * The clip rectangle captured at the start of every paint. Logic code also uses clipW and clipH
   * for layout, so they hold the last painted size.
   */
  protected static int clipX = 0;
  protected static int clipY = 0;
  protected static int clipW = 0;
  protected static int clipH = 0;
  protected static final char DIGIT_FIVE = '5';
  protected static final char DIGIT_FOUR = '4';
  /**
   * Shared text buffers whose meaning depends on state. In play, textBuf holds the lives text,
   * rowBuf the score and timeBuf the clock. In scroll-text states, textBuf holds the text and
   * rowBuf holds separator offsets stored as chars.
   */
  protected static StringBuffer textBuf = new StringBuffer();
  protected static StringBuffer rowBuf = new StringBuffer();
  protected static StringBuffer timeBuf = new StringBuffer();
  protected static StringBuffer nameBuf = new StringBuffer();
  protected static String[] itemNames = null;
  protected static String scoreLabel = null;
  protected static String timeLabel = null;
  protected static String gameTitle = null;
  protected static String messageText = null;
  protected static TextRenderer textRenderer = null;
  protected static TextRenderer bigTextRenderer = null;
  protected static Font hudFont = null;
  protected static GameInput input = null;
  protected static IsoMummyMIDlet midlet = null;
  protected static boolean destroyed = false;
  /**
   * Set after every paint. advancePiece and the other step timers compare against it, so movement
   * only advances after a paint has happened.
   */
  private static long lastPaintTime;
  private static long lastFrameTime;
  protected static long waitStartTime = 0L;
  /**
   * Separate stopwatches used by timerElapsed, indices 0 to 9. Index 0 is shared by several states
   * and by power mode, so those uses restart each other.
   */
  protected static long[] timers = null;
  protected static short spare = 0;
  /**
   * Pending states. stackTop is -1 when empty, and pushState refuses once index 5 is filled, so at
   * most six entries are held.
   */
  protected static byte[] stateStack = null;
  protected static byte stackTop = -1;
  protected static GameScreen instance = null;
  /**
   * Minutes and seconds written by extractTime.
   */
  protected static byte[] timeParts = new byte[2];
  protected static Level background = null;
  protected static TileMap board = null;
  protected static byte levelIndex = 0;
  /**
   * Height of menu sprite 58. drawMenuScreen moves the item list down by this amount.
   */
  private static short topOffset = 0;

  protected static SpriteBase wallSprite = null;
  protected static SpriteBase tileSprite = null;
  protected static SpriteBase arrowSprite = null;
  protected static SpriteBase blockSprite = null;
  protected static SpriteBase markerSprite = null;
  protected static SpriteBase menuSprite = null;
  protected static ObjectPool pool = null;

  /**
   * Enemy pieces of the current level. removePiece leaves null holes, so every loop over it checks
   * for null.
   */
  private static SpriteNode[] pieces = null;
  protected static TileLayer hectorEl = null;
  protected static TileLayer mummyEl = null;
  protected static TileLayer blockEl = null;
  protected static SpriteNode exitPiece = null;
  protected static TileLayer playerEl = null;
  protected static SpriteNode player = null;
  /**
   * 1 while the player is walking between cells, 0 while idle. setTurnMode(0) also snaps the
   * player back onto its cell.
   */
  protected static byte turnMode = 0;
  /**
   * Lives left. killPlayer and state 15 take one, checkExtraLife adds one, and new games reset it
   * to 4.
   */
  private static byte lives = 4;
  /**
   * Cell the player is placed on by placePlayer and restartLevel.
   */
  protected static byte startCol = 0;
  protected static byte startRow = 0;
  /**
   * While true, enemies run from the player instead of chasing, and a collision removes the enemy
   * instead of killing the player.
   */
  private static boolean powerMode = true;
  protected static boolean playerOut = false;
  /**
   * Nine entries: ranks 1 to 8 that are shown, plus slot 8, which sortHighScores overwrites with
   * the new score before sorting.
   */
  private static String[] scoreNames = new String[9];
  private static int[] scoreValues = new int[9];
  /**
   * Score row whose name is being entered, or -1.
   */
  protected static byte editSlot = -1;
  /**
   * Multi-use pair. [0] is the help page in state 42, a y position while menus draw, and the
   * turn-back x on the end screen. [1] is the last extra-life threshold during play.
   */
  private static int[] menuState = new int[2];
  /**
   * [0] is the name-entry cursor. movePiece also uses both entries as scratch for the target cell,
   * so the cursor is only valid in state 19.
   */
  private static byte[] letterIdx = new byte[2];
  private static byte[] posBuf = new byte[2];
  /**
   * Scratch pair. drawItemList leaves the y of the last item in [1], and canScroll reads it on
   * help page 5.
   */
  private static short[] hudPos = new short[2];
  /**
   * Player cell recorded when a grab froze it, and -1 after death. A Hector will not chase again
   * until the player has left that cell.
   */
  private static short[] lastPlayerPos = new short[2];
  // effects[n]: x, y, lifetime, step delay, lifetime timer, step timer, particle count,
  // then 5 values per particle (dx, dy, color, direction, speed)
  protected static int[][] effects = null;
  protected static ProgressBar progressBar = null;
  protected static TileLayer topBarEl = null;

  protected static int scrollY = 0;
  protected static int visibleRows = 0;
  protected static int firstRow = 0;
  protected static int rowHeight = 0;
  protected static int scrollStep = 0;
  protected static boolean dirty = false;

  /**
   * Fifteen trap slots. blockPieces and blockIds hold each trap's block piece and its packed cell.
   * blockTiles holds up to 16 packed cells around the trap, each zeroed once stepped on. blockMap
   * maps a packed cell to the slots that contain it.
   */
  protected static SpriteNode[] blockPieces = new SpriteNode[15];
  protected static ShortMultiMap blockMap = new ShortMultiMap(true, true);
  protected static short[][] blockTiles = new short[15][16];
  protected static short[] blockIds = new short[15];
  /**
   * Marks slots that assignTrapRoles has already given a role.
   */
  protected static boolean[] slotUsed = null;
  protected static int pieceCount = 0;

  /**
   * Milliseconds left in the level. updateHud takes 1000 per second, trap mode 0 adds time, and
   * the tally in state 12 drains it into score.
   */
  protected static long levelTime = 0L;
  protected static long lastTimeTick = 0L;
  /**
   * Set by trap mode 2. Only then does walking into a tile-4 cell finish the level.
   */
  protected static boolean exitOpen = false;
  /**
   * Set by trap mode 3. While true the status icon shows, and key 5 can start power mode.
   */
  protected static boolean blinkOn = true;
  protected static boolean redrawStatusBar = true;
  /**
   * Status strip layout taken from the wall sprite size in initLevel.
   */
  protected static short boardX = 0;
  protected static short boardY = 0;
  protected static short wallHeight = 0;
  protected static short wallWidth = 0;
  /**
   * Multi-use flag: the blink phase in states 19 and 44, the tally-running flag in state 12, the
   * end-of-slide flag in menus, and the clock-blink-active flag during play.
   */
  protected static boolean playerVisible = true;
  /**
   * Multi-use flag: all menu items have slid in, or the last animatePiece step reached the end of
   * its animation.
   */
  protected static boolean timeUp = false;

  protected static boolean enteringName = false;
  /**
   * In play, the level intro has finished. On help page 1 it shows an extra hint after 2 s.
   */
  protected static boolean playerStuck = false;
  /**
   * While true, drawHud draws the clock with the big renderer.
   */
  protected static boolean blinkText = false;
  /**
   * False until restartLevel runs in a level. State 44 uses it to choose which way the exit
   * animation plays.
   */
  protected static boolean playerMoved = false;
  protected static boolean soundOn = true;
  /**
   * -1 means there is no score to enter in the table. resetLevelState turns -1 into 0 when play
   * starts.
   */
  protected static int score = -1;
  protected static long levelDuration = 0L;
  protected static char letter = 'A';
  protected static long clockBlinkTime = 0L;

  protected static SoundManager sound = SoundManager.getInstance();
  /**
   * In states 10 and 15, the y of the scrolling message. In state 48, the walking direction, +1 or
   * -1.
   */
  protected static short textPos = 0;
  protected static short boardBottom = 0;

  protected GameScreen()
  {
  }

  /**
   * Lazily creates the shared instance. Most state is static, so the instance mainly carries
   * run(), painting and the progress-bar calls.
   */
  public static final GameScreen getInstance()
  {
    if (instance == null)
      instance = new GameScreen();
    return instance;
  }

  public static final void stopGame() {
    quitRequested = true;
  }

  public static final synchronized boolean isGameOver()
  {
    return gameOver;
  }

  /**
   * Draws a help page only while dirty is set. The body comes first, then the header is repainted
   * over any text scrolled above it, and the footer comes last.
   */
  private void drawHelpScreen(Graphics g, byte screenState)
  {
    if (dirty) {
      g.setColor(0);
      g.fillRect(clipX, clipY, clipW, clipH);
      int headerHeight;
      int nameX;
      if (menuState[0] == 3) {
        headerHeight = hectorEl.maxTileFlag;
        nameX = clipW - mummyEl.maxTileId >> 1;
      } else {
        headerHeight = mummyEl.maxTileFlag;
        nameX = clipW - mummyEl.maxTileId >> 1;
      }
      // Body text starts below the header and moves with scrollY, which the key handlers change in
      // steps of 10.
      int y = scrollY + headerHeight;
      // Page 5 lists items with icons instead of text rows.
      if (menuState[0] == 5) {
        drawItemList(g, 0, y);
      } else {
        for (int row = 0; row < visibleRows; row++) {
          // rowBuf holds separator offsets, so row r is the text strictly between separators r and
          // r+1. For separators at 0 and 12, the row starts at index 1 and has length 11.
          if (firstRow + row + 1 < rowBuf.length()) {
            char start = rowBuf.charAt(firstRow + row);
            int length = rowBuf.charAt(firstRow + row + 1) - start - 1;
            if (length > 0) {
              textRenderer.layoutText(g, textBuf, 0, y, clipW, clipH, start + 1, length, false, 0);
            }
            y += rowHeight;
          }
        }
      }
      // Repaint the header band after the body so scrolled rows do not show through it.
      g.setColor(0);
      g.fillRect(clipX, 0, clipW, headerHeight);
      nameBuf.delete(0, nameBuf.length());
      if (menuState[0] == 3) {
        nameBuf.append("HECTOR");
        hectorEl.drawLayer(g, 0, 0);
        textRenderer.layoutText(g, nameBuf, nameX, headerHeight >> 1, 0, clipH, 0, nameBuf.length(), false, 0);
      } else {
        nameBuf.append("MUMMY");
        mummyEl.drawLayer(g, 0, 0);
        textRenderer.layoutText(g, nameBuf, nameX, headerHeight >> 1, 0, clipH, 0, nameBuf.length(), false, 0);
      }
      g.setColor(-1456896);
      g.drawRect(clipX, headerHeight, clipW, 1);
      // On help page 1, run() sets playerStuck after 2000 ms, which adds this hint under the text.
      if (playerStuck) {
        resources.readString((short)18, false, nameBuf);
        int iconY = y + rowHeight;
        hectorEl.drawLayer(g, 0, iconY);
        int textY = iconY + rowHeight + (hectorEl.maxTileFlag >> 1);
        textRenderer.layoutText(g, nameBuf, clipW >> 4, textY - textRenderer.length, clipW, clipH, 0, nameBuf.length(), false, 0);
      }
      int footerY = clipH - textRenderer.length;
      g.setColor(0);
      g.fillRect(clipX, footerY, clipW, clipH);
      textRenderer.layoutText(g, timeBuf, 0, footerY, clipW, clipH, 0, timeBuf.length(), false, 0);
    }
  }

  /**
   * Draws one icon and caption per row of blockEl except the last, each using the last frame of
   * its row. Item 4 uses one frame earlier. Rows are spaced two tile heights apart, and the y of
   * the last item is kept in hudPos[1] for canScroll.
   */
  private static final void drawItemList(Graphics g, int x, int y) {
    int count = blockEl.frameCounts.length - 1;
    int iconX = (clipW >> 1) - (blockEl.maxTileId >> 1);
    for (int item = 0; item < count; item++) {
      nameBuf.delete(0, nameBuf.length());
      nameBuf.append(itemNames[item]);
      int frame = blockEl.frameCounts[item][blockEl.startColumn] - 1;
      if (item == 4) {
        frame--;
      }
      blockEl.drawCell(g, item, 0, frame, iconX, y);
      textRenderer.layoutText(g, nameBuf, 0, y + blockEl.maxTileFlag + 3, clipW, clipH, 0, nameBuf.length(), false, 0);
      y += blockEl.maxTileFlag << 1;
    }
    hudPos[1] = (short)(y - (blockEl.maxTileFlag << 1));
  }

  /**
   * Clears the screen as each state needs and draws it. Any exception is swallowed so a failed
   * paint does not stop the caller. lastPaintTime is updated only when the paint finishes.
   */
  public void paintScreen(Object screen)
  {
    try {
      if (destroyed)
        return;
      Graphics g = (Graphics)screen;
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipW = g.getClipWidth();
      clipH = g.getClipHeight();
      switch (state) {
      case 1:
      // Loading screen: the message plus the progress bar that initLevel advances.
      case 7:
        {
          g.setColor(0);
          g.fillRect(clipX, clipY, clipW, clipH);
          int centerX = clipW >> 1;
          nameBuf.delete(0, nameBuf.length());
          nameBuf.append(messageText);
          if (textRenderer != null) {
            int textY = (clipH >> 1) - (textRenderer.length << 1);
            textRenderer.layoutText(g, nameBuf, 0, textY, clipW, textRenderer.length, 0, nameBuf.length(), false, 0);
            drawProgressBar(g, centerX - (progressBar.width >> 1), textY + (textRenderer.length << 1));
          }
          break;
        }
      case 2:
      case 3:
        if (menuSprite != null) {
          int x = (clipW >> 1) - (menuSprite.getCount() >> 1);
          int y = (clipH >> 1) - (menuSprite.getLength() >> 1);
          g.setColor(0);
          g.fillRect(clipX, clipY, clipW, clipH);
          menuSprite.drawAt(g, x, y, (byte)0);
        }
        break;
      // Title screen. The prompt text is drawn only while blink is on.
      case 4:
        if (menuSprite != null) {
          g.setColor(0);
          g.fillRect(clipX, clipY, clipW, clipH);
          int x = (clipW >> 1) - (menuSprite.getCount() >> 1);
          int y = (clipH >> 1) - (menuSprite.getLength() >> 1) - (textRenderer.length >> 1);
          menuSprite.drawAt(g, x, y, (byte)0);
          if (blink) {
            int textX = clipX;
            int textY = y + menuSprite.getLength();
            resources.readString((short)34, true, textBuf);
            int length = textBuf.length();
            textRenderer.layoutText(g, textBuf, textX, textY, clipW, clipH, 0, length, false, 0);
          }
        }
        break;
      case 5:
      case 14:
      case 16:
      case 47:
        g.setColor(0);
        g.fillRect(clipX, clipY, clipW, clipH);
        drawMenuScreen(g);
        break;
      case 6:
        drawGame(g);
        break;
      // The time-up text is read into textBuf, which drawHud also uses for the lives text, so the
      // old contents are saved and put back.
      case 9:
        drawGame(g);
        if (timeUp) {
          int textY = clipH >> 1;
          String saved = textBuf.toString();
          resources.readString((short)24, false, textBuf);
          textRenderer.layoutText(g, textBuf, 0, textY, clipW, textRenderer.length, 0, textBuf.length(), false, 0);
          textBuf.delete(0, textBuf.length());
          textBuf.append(saved);
        }
        break;
      case 10:
        drawGame(g);
        textRenderer.layoutText(g, nameBuf, 0, textPos, clipW, textRenderer.length, 0, nameBuf.length(), false, 0);
        break;
      // Level tally. updateStatusText has put the time line in textBuf, the score line in timeBuf
      // and the lives line in rowBuf, and they are drawn in that order, 4 * top pixels apart.
      case 12:
        {
          g.setColor(0);
          g.fillRect(clipX, clipY, clipW, clipH);
          int top = clipH >> 4;
          g.setColor(-1456896);
          topBarEl.drawCell(g, 0, 2, 0, clipX, top);
          g.fillRect(clipX, top + topBarEl.tileFlags[0][2], clipW, 1);
          int rightX = clipW - (clipX + topBarEl.tileIds[0][2]);
          topBarEl.drawCell(g, 0, 3, 0, rightX, top);
          resources.readString((short)36, false, nameBuf);
          textRenderer.layoutText(g, nameBuf, 0, top, clipW, textRenderer.length, 0, nameBuf.length(), false, 0);
          hudPos[0] = (short)(top << 2);
          hudPos[0] += topBarEl.tileFlags[0][2];
          textRenderer.layoutText(g, textBuf, 0, hudPos[0], clipW, textRenderer.length, 0, textBuf.length(), false, 0);
          hudPos[0] += (short)(top << 2);
          textRenderer.layoutText(g, timeBuf, 0, hudPos[0], clipW, textRenderer.length, 0, timeBuf.length(), false, 0);
          hudPos[0] += (short)(top << 2);
          textRenderer.layoutText(g, rowBuf, 0, hudPos[0], clipW, textRenderer.length, 0, rowBuf.length(), false, 0);
          // The arrow sits just left of the right-aligned lives text.
          int arrowX = clipW - rowBuf.length() * textRenderer.mode - topBarEl.tileIds[0][2];
          arrowSprite.drawAt(g, arrowX, hudPos[0], (byte)0);
          break;
        }
      case 13:
        {
          int top = clipH >> 2;
          g.setColor(-16777216);
          g.fillRect(clipX, clipY, clipW, clipH);
          g.setColor(-1);
          g.fillRect(clipX, clipY + top, clipW, clipH - (clipH >> 1));
          int textY = clipW >> 1;
          resources.readString((short)12, false, textBuf);
          textRenderer.layoutText(g, textBuf, 0, textY, clipW, textRenderer.length, 0, textBuf.length(), false, 0);
          break;
        }
      case 15:
        drawGame(g);
        textRenderer.layoutText(g, nameBuf, 0, textPos, clipW, textRenderer.length, 0, nameBuf.length(), false, 0);
        break;
      case 17:
        drawMenuScreen(g);
        break;
      case 19:
        drawScoreTable(g);
        break;
      // Scroll-text screen, using the same row extraction as drawHelpScreen.
      case 21:
        {
          g.setColor(0);
          g.fillRect(clipX, clipY, clipW, clipH);
          int y = scrollY;
          for (int row = 0; row < visibleRows; row++) {
            if (firstRow + row + 1 < rowBuf.length()) {
              char start = rowBuf.charAt(firstRow + row);
              int length = rowBuf.charAt(firstRow + row + 1) - start - 1;
              if (length > 0) {
                textRenderer.layoutText(g, textBuf, 0, y, clipW, clipH, start + 1, length, false, 0);
              }
              y += rowHeight;
            }
          }
          dirty = true;
          break;
        }
      case 42:
        drawHelpScreen(g, state);
        break;
      case 44:
        {
          drawGame(g);
          int textY = clipH >> 1;
          if (playerVisible) {
            textRenderer.layoutText(g, nameBuf, 0, textY, clipW, textRenderer.length, 0, nameBuf.length(), false, 0);
          }
          break;
        }
      // End screen. The sprite walks across and the text is shown only up to its position.
      case 48:
        {
          g.setColor(0);
          g.fillRect(clipX, clipY, clipW, clipH);
          int textY = hectorEl.maxTileId >> 1;
          textRenderer.layoutText(g, nameBuf, 0, textY, clipW, clipH, 0, nameBuf.length(), false, 0);
          int playerY = (clipH >> 1) - (playerEl.maxTileFlag - hectorEl.maxTileFlag);
          playerEl.drawLayer(g, scrollOffset, playerY);
          int logoY = playerY + (playerEl.maxTileFlag >> 1);
          int logoX = (clipW >> 1) - (timeBuf.length() * textRenderer.mode >> 1);
          // Characters shown equals the sprite's centre column minus the text's start column. With
          // mode 8, logoX 40, scrollOffset 60 and width 16, that is 68/8 - 40/8 = 8 - 5 = 3
          // characters.
          int shown = (scrollOffset + (playerEl.maxTileId >> 1)) / textRenderer.mode - logoX / textRenderer.mode;
          textRenderer.layoutText(g, timeBuf, logoX, logoY, 0, clipH, 0, shown, false, 0);
          break;
        }
      default:
        break;
      }
      lastPaintTime = System.currentTimeMillis();
    } catch (Exception e) {
    }
  }

  /**
   * Paints the bar, then end caps from topBarEl columns 2 and 3, centred on the bar's left and
   * right edges. Their bottoms line up with the bar's bottom, since iconY = y - (cap height - bar
   * height).
   */
  private static final void drawProgressBar(Graphics g, int x, int y) {
    progressBar.paint(g, x, y);
    topBarEl.startColumn = 2;
    int leftX = x - (topBarEl.tileIds[0][2] >> 1);
    int iconY = y - (topBarEl.tileFlags[0][2] - progressBar.height);
    topBarEl.drawLayer(g, leftX, iconY);
    topBarEl.startColumn = 3;
    int rightX = x + progressBar.width - (topBarEl.tileIds[0][2] >> 1);
    topBarEl.drawLayer(g, rightX, iconY);
  }

  /**
   * Lists ranks 1 to 8. A ninth row is added only when the new entry landed in slot 8.
   */
  private static final void drawScoreTable(Graphics g)
  {
    g.setColor(0);
    g.fillRect(clipX, clipY, clipW, clipH);
    int top = clipH >> 4;
    resources.readString((short)35, false, textBuf);
    textRenderer.layoutText(g, textBuf, 0, top, clipW, textRenderer.length, 0, textBuf.length(), false, 0);
    g.setColor(-1456896);
    topBarEl.drawCell(g, 0, 2, 0, clipX, top);
    g.fillRect(clipX, top + topBarEl.tileFlags[0][2], clipW, 1);
    int rightX = clipW - (clipX + topBarEl.tileIds[0][2]);
    topBarEl.drawCell(g, 0, 3, 0, rightX, top);
    int y = top + topBarEl.tileFlags[0][2];
    int rows = 8;
    for (int row = 0; row < rows; row++) {
      rowBuf.delete(0, rowBuf.length());
      formatScoreRow(row);
      // Names start at index 2, after rank text such as "1.". While a name is being typed, the
      // letter under the cursor is blanked on alternate 200 ms phases, then put back so the buffer
      // is left unchanged.
      char saved = rowBuf.charAt(2 + letterIdx[0]);
      if (editSlot == row && playerVisible && enteringName) {
        rowBuf.setCharAt(2 + letterIdx[0], ' ');
      }
      y += textRenderer.length << 1;
      textRenderer.layoutText(g, rowBuf, topBarEl.maxTileId - (textRenderer.mode >> 1), y, 0, textRenderer.length, 0, rowBuf.length(), false, 0);
      rowBuf.setCharAt(2 + letterIdx[0], saved);
    }
    if (editSlot == rows) {
      int lastY = y + (textRenderer.length << 1);
      rowBuf.delete(0, rowBuf.length());
      formatScoreRow(editSlot);
      textRenderer.layoutText(g, rowBuf, topBarEl.maxTileId - (textRenderer.mode >> 1), lastY, 0, textRenderer.length, 0, rowBuf.length(), false, 0);
    }
  }

  /**
   * Right-aligns the score in the available columns. It first builds a sample row with the
   * six-character name shape to measure the padding, then rebuilds the row with the real name.
   * With 20 columns and score 1500, the sample "1." + "1500" + "AAA-00" is 12 characters, so 8
   * spaces follow "1.ABC-03".
   */
  private static final void formatScoreRow(int row) {
    int columns = (clipW - (topBarEl.maxTileId << 1) + textRenderer.mode) / textRenderer.mode;
    if (row == 8) {
      rowBuf.append(".");
    } else {
      rowBuf.append(row + 1).append(".");
    }
    rowBuf.append(scoreValues[row]);
    rowBuf.append("AAA-00");
    int padding = columns - rowBuf.length();
    rowBuf.delete(0, rowBuf.length());
    if (row == 8) {
      rowBuf.append(".");
    } else {
      rowBuf.append(row + 1).append(".");
    }
    // While this row is being typed, the name comes from nameBuf. The level suffix is added only
    // when the name has exactly three characters, that is, before confirmation adds its own
    // suffix.
    if (editSlot == row) {
      rowBuf.append((Object)nameBuf);
      if (nameBuf.length() == 3) {
        rowBuf.append("-");
        if (levelIndex + 1 < 10)
          rowBuf.append("0");
        rowBuf.append(levelIndex + 1);
      }
    } else {
      rowBuf.append(scoreNames[row]);
    }
    for (int j = 0; j < padding; j++)
      rowBuf.append(" ");
    rowBuf.append(scoreValues[row]);
  }

  /**
   * The board is clipped to the area above the status strip. The HUD is then drawn at full size,
   * and live particles are drawn as 2x2 squares in board pixels offset by the camera.
   */
  private static final void drawGame(Graphics g)
  {
    g.setClip(0, 0, clipW, boardBottom);
    background.handleEvent(g);
    g.setClip(0, 0, clipW, clipH);
    drawHud(g);
    for (int i = 0; i < 10; i++) {
      if (effects[i][4] != -1) {
        int x = effects[i][0];
        int y = effects[i][1];
        int baseX = x - board.cameraOffset[0];
        int baseY = y - board.cameraOffset[1];
        int count = effects[i][6];
        int offset = 7;
        for (int k = 0; k < count; k++) {
          int px = baseX + effects[i][offset + 0];
          int py = baseY + effects[i][offset + 1];
          g.setColor(effects[i][offset + 2]);
          g.fillRect(px, py, 2, 2);
          offset += 5;
        }
      }
    }
  }

  private static final void drawHud(Graphics g)
  {
    // The static status strip is costly to draw, so it is redrawn only when redrawStatusBar is set.
    // Anything that changes it must set that flag.
    if (redrawStatusBar) {
      // The strip is filled by placing tile and wall sprites left to right. The block, marker and
      // fill sections each step x one pixel at a time up to their end.
      g.setColor(-3562444);
      g.fillRect(0, boardBottom, clipW, clipH);
      wallSprite.drawAt(g, boardX, boardY, (byte)2);
      wallSprite.drawAt(g, clipX, boardY, (byte)0);
      int iconY = clipH - (wallHeight >> 1);
      int x = wallWidth;
      int blockEnd = x + blockSprite.getCount();
      for (; x <= blockEnd; x++) {
        tileSprite.drawAt(g, x, boardY, (byte)0);
      }
      if (exitOpen) {
        blockSprite.drawAt(g, blockEnd - blockSprite.getCount(), iconY - (blockSprite.getLength() >> 1), (byte)0);
      }
      wallSprite.drawAt(g, x, boardY, (byte)2);
      int rightWallX = x + wallWidth;
      wallSprite.drawAt(g, rightWallX, boardY, (byte)0);
      int markerX = rightWallX + wallWidth;
      int markerEnd = markerX + markerSprite.getCount();
      for (; markerX <= markerEnd; markerX++) {
        tileSprite.drawAt(g, markerX, boardY, (byte)0);
      }
      int markerY = iconY - (markerSprite.getLength() >> 1);
      if (blinkOn) {
        markerSprite.drawAt(g, markerEnd - markerSprite.getCount(), markerY, (byte)0);
      }
      wallSprite.drawAt(g, markerX, boardY, (byte)2);
      int nextWallX = markerX + wallWidth;
      wallSprite.drawAt(g, nextWallX, boardY, (byte)0);
      int fillX = nextWallX + wallWidth;
      int fillEnd = clipW - wallWidth;
      for (; fillX <= fillEnd; fillX++) {
        tileSprite.drawAt(g, fillX, boardY, (byte)0);
      }
      int length = textBuf.length();
      int textY = boardY + (wallHeight >> 1);
      int textX = boardX - textRenderer.mode * length;
      textRenderer.layoutText(g, textBuf, textX, textY - (textRenderer.length >> 1), length * textRenderer.mode, textRenderer.length, 0, length, false, 0);
      int arrowX = textX - arrowSprite.getCount();
      arrowSprite.drawAt(g, arrowX, textY - (arrowSprite.getLength() >> 1), (byte)0);
      redrawStatusBar = false;
    }
    // Clock at the top left, big while blinkText is on, and score at the top right.
    int timeLength = timeBuf.length();
    if (blinkText) {
      bigTextRenderer.layoutText(g, timeBuf, 0, 2, timeLength * bigTextRenderer.mode, bigTextRenderer.length, 0, timeLength, false, 0);
    } else {
      textRenderer.layoutText(g, timeBuf, 0, 2, timeLength * textRenderer.mode, textRenderer.length, 0, timeLength, false, 0);
    }
    int rowLength = rowBuf.length();
    int rowWidth = rowLength * textRenderer.mode;
    textRenderer.layoutText(g, rowBuf, clipW - rowWidth, 2, rowWidth, textRenderer.length, 0, rowLength, false, 0);
  }

  /**
   * Main loop. Each pass runs the logic for the current state, then switches to whatever state is
   * on top of the state stack (via switchState), updates frameTime, and dispatches one queued key.
   */
  public void run()
  {
    int j = 0;
    // Starting through switchState runs the entry steps for state 1 before the loop begins.
    switchState((byte)1);
    while (!quitRequested) {
      while (paused) {
        try {
          Thread.sleep(50L);
        } catch (Exception e) {
        }
      }
      int animate = 0;
      switch (state) {
      case 1:
        flushStates();
        pushState((byte)2);
        break;
      // Splash states 2 and 3 last up to 3 s each, or end as soon as held keys are all released.
      case 2:
        waitForInput(3000L);
        flushStates();
        pushState((byte)3);
        break;
      case 3:
        waitForInput(3000L);
        flushStates();
        pushState((byte)4);
        break;
      // Title screen. The loop discards events until a release event arrives, flashing the prompt
      // every 500 ms. After 6000 ms with no release it shows the score table instead.
      case 4:
        {
          waitStartTime = System.currentTimeMillis();
          int timedOut = 0;
          byte[] event;
          while (hasNoPendingEvents() || (event = pollEvent()) != null && event[1] != 2) {
            if (timerElapsed(500L, 0)) {
              blink = !blink;
              input.refresh();
            }
            if (timerElapsed(6000L, 2)) {
              timedOut = 1;
              break;
            }
          }
          blink = true;
          if (timedOut == 0) {
            flushStates();
            pushState((byte)5);
            break;
          }
          // No flush here, so state 4 stays under 19 and leaving the table returns to the title.
          pushState((byte)19);
          break;
        }
      // Menu slide. Each time the mummyEl frame timer fires, the sprite pair moves 10 px. When it
      // passes the right edge, the next item starts sliding from the left. After the last item,
      // timeUp is set and the selection marker appears.
      case 5:
      case 16:
      case 17:
      case 47:
        if (!timeUp && frameElapsed(mummyEl, 0)) {
          frameElapsed(playerEl, -40);
          scrollOffset += 10;
          if (scrollOffset >= clipW - 1) {
            scrollOffset = -mummyEl.maxTileId;
            shownItems++;
            if (shownItems >= menuItems[menuSet].length) {
              timeUp = true;
              playerEl.startColumn = 1;
            }
          }
        }
        if (timeUp) {
          if (!playerVisible) {
            if (state != 5) {
              playerVisible = true;
            } else {
              // In the main menu the marker waits until the blockEl animation wraps to frame 0,
              // then stays on its last frame.
              frameElapsed(blockEl, 0);
              if (blockEl.columnCount == 0) {
                blockEl.columnCount = blockEl.frameCounts[blockEl.startRow][blockEl.startColumn] - 1;
                playerVisible = true;
              }
            }
          }
          if (timeUp && playerVisible) {
            frameElapsed(playerEl, 40);
          }
        }
        animate = 1;
        break;
      case 6:
        updateGameLogic();
        animate = 1;
        break;
      case 7:
        initLevel();
        // initLevel can take long enough that the exit animation would jump, so its clock is
        // reset after loading.
        exitPiece.stamp = System.currentTimeMillis();
        flushStates();
        pushState((byte)44);
        animate = 1;
        break;
      // Level exit. The exit animation plays backward to frame 0, then the player is removed and
      // 5000 ms later, on timer 1, the tally starts.
      case 9:
        if (!timeUp) {
          animatePiece(exitPiece, true);
        }
        if (timeUp) {
          board.removeEntity(player);
          if (timerElapsed(5000L, 1)) {
            flushStates();
            pushState((byte)12);
          }
        }
        input.refresh();
        break;
      // Death message. Play keeps updating while the message rises 2 px every 50 ms. At the top it
      // goes to game over if no lives are left, otherwise back to play, and the exit steps for
      // state 10 return the player to the start.
      case 10:
        redrawStatusBar = true;
        updateGameLogic();
        if (timerElapsed(50L, 4)) {
          textPos -= 2;
        }
        if (textPos <= textRenderer.length) {
          if (lives == 0) {
            flushStates();
            timers[3] = System.currentTimeMillis();
            pushState((byte)13);
          } else {
            flushStates();
            pushState((byte)6);
          }
        }
        input.refresh();
        break;
      case 11:
        releaseResources();
        break;
      case 12:
        // Score tally. Every 10 ms one second of leftover time becomes data[0] points. A key
        // press sets playerVisible false, which converts the rest at once.
        if (levelTime > 0L && playerVisible) {
          if (timerElapsed(10L, 6)) {
            score += player.data[0];
            levelTime -= 1000L;
            checkExtraLife();
            updateStatusText();
            timers[6] = System.currentTimeMillis();
            timers[1] = System.currentTimeMillis();
          }
        } else if (!playerVisible) {
          score = (int)(score + levelTime / 1000L * player.data[0]);
          levelTime = 0L;
          checkExtraLife();
          updateStatusText();
        }
        input.refresh();
        // When the tally is done, wait up to 10 s (timer 1, restarted by each tally step) or for
        // any event, then load the next level. Past index 97 the index stays at the last level and
        // the score table follows.
        if (levelTime == 0L) {
          stopSounds();
          byte[] event;
          while (!timerElapsed(10000L, 1) && (event = pollEvent()) == null) {
          }
          flushStates();
          levelIndex++;
          if (levelIndex < 98) {
            pushState((byte)7);
            break;
          }
          levelIndex--;
          pushState((byte)19);
        }
        break;
      // Game-over screen is held for 3000 ms, then the score table.
      case 13:
        animate = 1;
        if (timerElapsed(3000L, 3)) {
          flushStates();
          pushState((byte)19);
        }
        break;
      // Time-out message scrolls like the death message. When it finishes a life is lost, and the
      // level reloads through state 7 unless none are left.
      case 15:
        if (timerElapsed(50L, 4)) {
          textPos -= 2;
          input.refresh();
        }
        if (textPos <= textRenderer.length) {
          flushStates();
          lives--;
          if (lives == 0) {
            timers[3] = System.currentTimeMillis();
            pushState((byte)13);
            break;
          }
          pushState((byte)7);
        }
        break;
      case 19:
        if (timerElapsed(200L, 0)) {
          playerVisible = !playerVisible;
        }
        animate = 1;
        break;
      // Scroll text moves by scrollStep each 40 ms pass. Once a row has gone fully above the top,
      // scrollY moves down one row and firstRow advances, so drawing restarts at the next row.
      // With rowHeight 12 and scrollY -13, firstRow goes up by one and scrollY becomes -1.
      case 21:
        scrollY += scrollStep;
        if (scrollY < -rowHeight) {
          if (firstRow < rowBuf.length() - j) {
            scrollY += rowHeight;
            firstRow++;
          } else {
            scrollY -= scrollStep;
          }
        }
        if (firstRow == rowBuf.length() - 1) {
          flushStates();
          pushState((byte)5);
        }
        input.refresh();
        try {
          Thread.sleep(40L);
          break;
        } catch (Exception e) {
          break;
        }
      // Help screen. Every 100 ms, held keys 2 and 8 scroll when canScroll allows it, and the hint
      // on page 1 appears after 2000 ms.
      case 42:
        frameElapsed(mummyEl, 0);
        if (timerElapsed(100L, 0)) {
          keyState = input.getKeyStates();
          if (keyState[2] && canScroll((byte)2)) {
            scrollY += 10;
          } else if (keyState[8] && canScroll((byte)8)) {
            scrollY -= 10;
          }
        }
        if (menuState[0] == 1 && timerElapsed(2000L, 6)) {
          playerStuck = true;
        }
        if (menuState[0] == 1 || menuState[0] == 3) {
          frameElapsed(hectorEl, 0);
        }
        animate = 1;
        break;
      // Level intro. With playerMoved false, the exit animation plays backward and restartLevel
      // puts the player in. It then plays forward, and at its end playerStuck starts a 1000 ms
      // wait on timer 5 before play begins.
      case 44:
        if (!playerStuck && animatePiece(exitPiece, !playerMoved) && timeUp) {
          if (!playerMoved) {
            restartLevel();
          } else {
            playerStuck = true;
            timers[5] = System.currentTimeMillis();
          }
        }
        if (timerElapsed(500L, 0)) {
          playerVisible = !playerVisible;
        }
        if (playerStuck && timerElapsed(1000L, 5)) {
          flushStates();
          pushState((byte)6);
          spawnEffect(player.bounds[0], player.bounds[1], 1, 10, 650, 60);
        }
        animate = 1;
        break;
      // End screen. textPos turns the walker around at menuState[0] on the left and past the end
      // of the text on the right, and startColumn picks the matching animation row.
      case 48:
        if (scrollOffset - playerEl.maxTileFlag > menuState[0] + timeBuf.length() * textRenderer.mode) {
          textPos = -1;
          playerEl.startColumn = 2;
        } else if (scrollOffset < menuState[0]) {
          textPos = 1;
          playerEl.startColumn = 1;
        }
        if (frameElapsed(playerEl, 200)) {
          scrollOffset += textPos * 10;
        }
        animate = 1;
        break;
      default:
        break;
      }
      // popState(false) only peeks. The state stays on the stack until something removes it, so
      // switchState runs only when the top differs from the current state.
      byte next = popState(false);
      if (state != next) {
        switchState(next);
      }
      // Only animated states refresh frameTime. For example, 40 ms since the last refresh gives
      // 4000, while 25 ms or less gives a fixed 2500.
      if (animate != 0) {
        long elapsed = (short)(int)(System.currentTimeMillis() - lastFrameTime);
        if (elapsed > 25L) {
          frameTime = (int)(100L * elapsed);
          input.refresh();
          lastFrameTime = System.currentTimeMillis();
        } else {
          frameTime = 2500;
        }
      }
      byte[] event = pollEvent();
      if (event != null) {
        // Type 1 events (key down) go to handleKeyDown. Everything else, including key up, goes to
        // handleKeyUp.
        if (event[1] == 1) {
          handleKeyDown(event[0]);
          continue;
        }
        handleKeyUp(event[0]);
      }
    }
  }

  /**
   * Blocks the run thread until the sprite pair has walked off the right edge, then pushes next
   * unless it is 0. timeUp and playerVisible are cleared so the next menu starts its slide fresh.
   */
  private static final void slideMenuOut(byte next)
  {
    int done = 0;
    scrollOffset = 0;
    playerEl.lastTick = System.currentTimeMillis();
    while (done == 0) {
      if (frameElapsed(playerEl, 0)) {
        scrollOffset += 10;
        input.refresh();
        if (scrollOffset >= clipW) {
          if (next != 0) {
            pushState(next);
          }
          done = 1;
        }
      }
    }
    timeUp = false;
    playerVisible = false;
  }

  /**
   * Returns true when a frame step happened. timeUp is cleared on entry and set only by the step
   * that hits an end. Forward play restarts from phase 2, backward play stops at 0.
   */
  private static final boolean animatePiece(SpriteNode piece, boolean backwards) {
    boolean advanced = false;
    timeUp = false;
    // frameTimes holds frames per second. For example, 20 gives a 50 ms delay. A zero entry would
    // divide by zero.
    long delay = 1000 / piece.parent.frameTimes[piece.row][piece.col];
    if (System.currentTimeMillis() - piece.stamp > delay) {
      advanced = true;
      piece.stamp = System.currentTimeMillis();
      if (backwards) {
        piece.phase--;
        if (piece.phase < 0) {
          piece.phase = 0;
          timeUp = true;
        }
      } else {
        piece.phase++;
        if (piece.phase >= piece.parent.frameCounts[piece.row][piece.col]) {
          piece.phase = 2;
          timeUp = true;
        }
      }
    }
    return advanced;
  }

  /**
   * Advances element.columnCount by one and wraps it when the delay has passed. The delay is 1000
   * / fps plus extraDelay, so 10 fps with extra 200 gives 300 ms, and a negative extra such as -40
   * makes it faster.
   */
  private static final boolean frameElapsed(TileLayer element, int extraDelay) {
    boolean elapsed = false;
    long delay = 1000 / element.frameTimes[element.startRow][element.startColumn];
    if (System.currentTimeMillis() - element.lastTick > delay + extraDelay) {
      element.lastTick = System.currentTimeMillis();
      element.columnCount++;
      elapsed = true;
      if (element.columnCount >= element.frameCounts[element.startRow][element.startColumn]) {
        element.columnCount = 0;
      }
    }
    return elapsed;
  }

  /**
   * One extra life per data[1] points. menuState[1] keeps the last threshold passed. For example,
   * with data[1] 1000 and a score of 2350 it becomes 2000, so the next life comes at 3000.
   */
  private static final void checkExtraLife() {
    // Gives at most one life per call. A jump from 0 to 2350 with data[1] 1000 grants one life,
    // not two.
    if (score - menuState[1] >= player.data[1]) {
      redrawStatusBar = true;
      lives++;
      int steps = score / player.data[1];
      menuState[1] = steps * player.data[1];
    }
  }

  /**
   * Returns true and restarts the stopwatch once more than delay ms have passed since
   * timers[index] was last set.
   */
  private static final boolean timerElapsed(long delay, int index)
  {
    boolean elapsed = false;
    if (System.currentTimeMillis() - timers[index] > delay) {
      timers[index] = System.currentTimeMillis();
      elapsed = true;
    }
    return elapsed;
  }

  /**
   * Puts the current score in slot 8, in place of the lowest entry, and sorts all nine in
   * descending order, using textBuf as swap space, which clobbers it. The entry is stored at once,
   * still without a name.
   */
  private static final void sortHighScores() {
    int last = 8;
    editSlot = -1;
    if (score > -1) {
      scoreValues[last] = score;
      scoreNames[last] = "";
    }
    for (int i = 0; i <= last; i++) {
      for (int j = i; j <= last; j++) {
        if (scoreValues[i] < scoreValues[j]) {
          int value = scoreValues[i];
          scoreValues[i] = scoreValues[j];
          scoreValues[j] = value;
          textBuf.delete(0, textBuf.length());
          textBuf.append(scoreNames[i]);
          scoreNames[i] = scoreNames[j];
          scoreNames[j] = textBuf.toString();
        }
      }
    }
    if (score > -1) {
      for (byte slot = 0; slot < 9; slot++) {
        // The name check uses ==, so it matches only the literal "" set above, never names read
        // from storage. Ties with older equal scores therefore find the new entry.
        if (scoreValues[slot] == score && scoreNames[slot] == "") {
          editSlot = slot;
          enteringName = true;
          break;
        }
      }
    }
    saveHighScores();
  }

  /**
   * Busy-waits until duration ms have passed or until keys go from some pressed to none pressed.
   * It does not look at the event queue.
   */
  protected static final void waitForInput(long duration)
  {
    int released = 0;
    boolean wasPressed = false;
    waitStartTime = System.currentTimeMillis();
    while (System.currentTimeMillis() - waitStartTime < duration && released == 0) {
      boolean pressed = false;
      boolean[] keys = input.getKeyStates();
      for (int i = 0; i < keys.length; i++) {
        pressed |= keys[i];
      }
      if (!pressed && wasPressed) {
        released = 1;
      } else {
        released = 0;
      }
      wasPressed = pressed;
      input.refresh();
    }
  }

  /**
   * Events queued for the old state are dropped first. Exit steps run by the old state, then entry
   * steps by the new one. state changes only after the entry steps, so entry code still sees the
   * previous state.
   */
  protected static final void switchState(byte next) {
    clearEventQueue();
    switch (state) {
    case 3:
      menuSprite.reset();
      menuSprite = null;
      break;
    // Leaving the death message puts the player back on the start cell.
    case 10:
      setTurnMode((byte)0);
      restartLevel();
      break;
    case 42:
      menuState[1] = 0;
      nameBuf.delete(0, nameBuf.length());
      textBuf.delete(0, textBuf.length());
      rowBuf.delete(0, rowBuf.length());
      timeBuf.delete(0, timeBuf.length());
      break;
    case 44:
      playerStuck = false;
      blinkText = false;
      break;
    case 47:
      enteringName = false;
      break;
    case 48:
      timeUp = false;
      playerVisible = false;
      resetLevelState();
      break;
    default:
      break;
    }
    switch (next) {
    case 3:
      menuSprite = (SpriteBase)resources.loadResource((short)69, false);
      menuSprite.canAccept((Listener)null);
      break;
    case 4:
      loadMenuSprite();
      timers[2] = System.currentTimeMillis();
      timers[0] = System.currentTimeMillis();
      break;
    // A new game: score -1 so the table is not offered yet, four lives, threshold 0, and the main
    // menu slide starts.
    case 5:
      playSound((short)48, true);
      score = -1;
      lives = 4;
      menuState[1] = 0;
      lastFrameTime = System.currentTimeMillis();
      setupMenu((byte)0, (byte)0);
      blockEl.startRow = 6;
      playerEl.startColumn = 1;
      mummyEl.startColumn = 1;
      loadMenuSprite();
      break;
    case 6:
      lastFrameTime = System.currentTimeMillis();
      timers[0] = System.currentTimeMillis();
      break;
    case 7:
      instance.setMaximum(100);
      instance.setProgress(0);
      break;
    case 9:
      timeUp = false;
      timers[1] = System.currentTimeMillis();
      break;
    case 10:
      playerOut = true;
      timers[3] = System.currentTimeMillis();
      textPos = (short)(clipH >> 1);
      timers[4] = System.currentTimeMillis();
      resources.readString((short)32, false, nameBuf);
      break;
    case 12:
      playSound((short)46, true);
      playerVisible = true;
      updateStatusText();
      timers[6] = System.currentTimeMillis();
      break;
    case 13:
      timers[3] = System.currentTimeMillis();
      break;
    case 14:
      resetLevelState();
      loadMenuSprite();
      break;
    case 15:
      playerOut = true;
      textPos = (short)(clipH >> 1);
      timers[3] = System.currentTimeMillis();
      timers[4] = System.currentTimeMillis();
      resources.readString((short)40, false, nameBuf);
      break;
    case 16:
      setupMenu((byte)1, (byte)2);
      break;
    case 17:
      setupMenu((byte)2, (byte)2);
      break;
    // Entering the table inserts any pending score. If it ranked, a three-letter name starts as
    // "AAA" with the cursor on the first letter.
    case 19:
      timers[2] = System.currentTimeMillis();
      sortHighScores();
      if (enteringName) {
        nameBuf.delete(0, nameBuf.length());
        for (int i = 0; i < 3; i++) {
          nameBuf.append('A');
        }
      }
      letterIdx[0] = 0;
      break;
    case 21:
      setupScrollText((short)7);
      break;
    case 42:
      setupScrollText((short)16);
      resources.readString((short)33, false, timeBuf);
      timers[0] = System.currentTimeMillis();
      timers[6] = System.currentTimeMillis();
      menuState[0] = 0;
      menuState[1] = 1;
      scrollY = rowHeight << 1;
      dirty = true;
      break;
    case 44:
      timers[0] = System.currentTimeMillis();
      updateHud();
      break;
    case 47:
      setupMenu((byte)3, (byte)0);
      break;
    // menuState[0] is where the walker turns back. The text is centred, and the walker starts one
    // sprite width to its left.
    case 48:
      resources.readString((short)10, false, nameBuf);
      timeBuf.delete(0, timeBuf.length());
      timeBuf.append("ACMEGAME");
      menuState[0] = (clipW >> 1) - (timeBuf.length() * textRenderer.mode >> 1) - playerEl.maxTileId;
      scrollOffset = 0;
      textPos = 1;
      break;
    default:
      break;
    }
    state = next;
    switch (next) {
    case 1:
    case 5:
    case 7:
    case 9:
    case 12:
    case 14:
    case 16:
    case 17:
    case 19:
    case 42:
    case 44:
    case 47:
    case 48:
      input.refresh();
      break;
    default:
      break;
    }
  }

  /**
   * Resets the slide so the sprite pair starts one width off the left edge with no items shown.
   */
  private static final void setupMenu(byte set, byte option)
  {
    menuSet = set;
    menuOption = option;
    playerVisible = false;
    shownItems = 0;
    timeUp = false;
    scrollOffset = -mummyEl.maxTileId;
  }

  /**
   * A new sound starts only when sound is on and nothing is already playing. Nothing is cut off.
   */
  private static final void playSound(short soundId, boolean loop) {
    if (soundOn && !sound.isAnyPlaying()) {
      sound.playSound(soundId, loop);
    }
  }

  private static final void stopSounds() {
    if (sound.isAnyPlaying()) {
      sound.stopSound((short)46);
      sound.stopSound((short)48);
    }
  }

  /**
   * Builds the three tally lines, each padded to the same column count. For example, with 16
   * columns, a four-character label and time "1:05", 8 spaces go between them. timeBuf is scratch
   * until it gets the score line.
   */
  private static final void updateStatusText() {
    textBuf.delete(0, textBuf.length());
    textBuf.append(timeLabel);
    int columns = (clipW - (topBarEl.tileIds[0][2] << 1)) / textRenderer.mode;
    extractTime(levelTime, timeParts);
    timeBuf.setLength(0);
    timeBuf.append(timeParts[0]);
    timeBuf.append(":");
    if (timeParts[1] < 10)
      timeBuf.append("0");
    timeBuf.append(timeParts[1]);
    int timePadding = columns - (textBuf.length() + timeBuf.length());
    for (int k = 0; k < timePadding; k++)
      textBuf.append(" ");
    textBuf.append((Object)timeBuf);
    rowBuf.delete(0, rowBuf.length());
    rowBuf.append(score);
    timeBuf.delete(0, timeBuf.length());
    timeBuf.append(scoreLabel);
    int scorePadding = columns - (timeBuf.length() + rowBuf.length());
    for (int k = 0; k < scorePadding; k++)
      timeBuf.append(" ");
    timeBuf.append(score);
    rowBuf.delete(0, rowBuf.length());
    rowBuf.append(lives);
    // The lives line is padding with an X at its middle, then the count. With 16 columns and 3
    // lives, 15 padding characters put the X at index 7.
    int livesPadding = columns - rowBuf.length();
    rowBuf.delete(0, rowBuf.length());
    for (int k = 0; k < livesPadding; k++) {
      if (livesPadding >> 1 == k)
        rowBuf.append("X");
      else
        rowBuf.append(" ");
    }
    rowBuf.append(lives);
  }

  /**
   * Loads the title sprite once and keeps its height as topOffset for menu layout.
   */
  private static final void loadMenuSprite() {
    if (menuSprite == null) {
      menuSprite = (SpriteBase)resources.loadResource((short)58, false);
      menuSprite.canAccept((Listener)null);
      menuSprite.dispose();
      topOffset = menuSprite.getLength();
    }
  }

  /**
   * Press and release only enqueue. A full queue drops the event, and run() handles one event per
   * pass.
   */
  public void pressKey(int key) {
    queueEvent((byte)key, (byte)1);
  }

  public void releaseKey(int key) {
    queueEvent((byte)key, (byte)2);
  }

  /**
   * Only the scroll-text state reacts to key down: each press doubles the scroll speed, for
   * example from -2 to -4.
   */
  public static final void handleKeyDown(int key) {
    switch (state) {
    case 21:
      scrollStep <<= 1;
      break;
    default:
      break;
    }
  }

  /**
   * Most input acts on key release. In menus key 5 acts on the selected option, and other keys go
   * to moveSelection.
   */
  public static final void handleKeyUp(int key)
  {
    switch (state) {
    case 5:
      if (key == 5) {
        // Key 5 acts only after the slide has finished. Otherwise showWholeMenu just completes the
        // slide, so a first press skips the animation.
        if (shownItems == 4 && playerVisible) {
          switch (menuOption) {
          case 0:
            levelIndex = 0;
            lives = 4;
            flushStates();
            slideMenuOut((byte)7);
            break;
          case 1:
            soundOn = !soundOn;
            saveSoundSetting();
            if (soundOn) {
              playSound((short)48, false);
            }
            break;
          case 2:
            flushStates();
            slideMenuOut((byte)47);
            break;
          case 3:
            flushStates();
            slideMenuOut((byte)16);
            break;
          default:
            break;
          }
        }
        showWholeMenu();
        break;
      }
      moveSelection(key, (byte)4, (byte)0);
      break;
    // Key 0 pushes the in-game menu above state 6, so leaving it with popState returns to play.
    case 6:
      if (key == 0) {
        pushState((byte)17);
      }
      break;
    case 10:
    case 15:
      // Sets the message position to its end so run() finishes the state on the next pass.
      if (key == 5) {
        textPos = (short)textRenderer.length;
      }
      break;
    case 12:
      playerVisible = false;
      break;
    case 16:
      if (key == 5) {
        if (timeUp) {
          switch (menuOption) {
          case 1:
            flushStates();
            slideMenuOut((byte)11);
            break;
          case 2:
            flushStates();
            slideMenuOut((byte)5);
            break;
          default:
            break;
          }
        }
        showWholeMenu();
        break;
      }
      moveSelection(key, (byte)3, (byte)1);
      break;
    case 17:
      if (key == 5) {
        if (timeUp) {
          switch (menuOption) {
          case 1:
            flushStates();
            slideMenuOut((byte)5);
            break;
          case 2:
            slideMenuOut((byte)0);
            popState(true);
            break;
          default:
            break;
          }
        }
        showWholeMenu();
        break;
      }
      moveSelection(key, (byte)3, (byte)1);
      break;
    case 19:
      {
        // Name entry: keys 4 and 6 move the cursor within 0 to 2, key 5 confirms, and any other
        // key goes to changeLetter.
        if (enteringName) {
          switch (key) {
          case 4:
            letterIdx[0]--;
            if (letterIdx[0] < 0) {
              letterIdx[0] = 0;
            }
            // Loads the letter under the cursor so changeLetter steps from it.
            letter = nameBuf.charAt(letterIdx[0]);
            break;
          case 5:
            enteringName = false;
            score = -1;
            // Confirming adds "-" and the two-digit level, saves, and reloads the table from
            // storage.
            nameBuf.append("-");
            if (levelIndex + 1 < 10) {
              nameBuf.append("0");
            }
            nameBuf.append(levelIndex + 1);
            scoreNames[editSlot] = nameBuf.toString();
            saveHighScores();
            loadHighScores();
            break;
          case 6:
            letterIdx[0]++;
            if (letterIdx[0] >= 3) {
              letterIdx[0] = 2;
            }
            letter = nameBuf.charAt(letterIdx[0]);
            break;
          default:
            changeLetter(key);
            nameBuf.setCharAt(letterIdx[0], letter);
            break;
          }
          input.refresh();
          break;
        }
        // Leaving the table: out of lives goes to the title, otherwise the state beneath 19 is
        // resumed. After the last level the end screen follows.
        if (levelIndex < 98) {
          if (lives <= 0) {
            pushState((byte)4);
            break;
          }
          popState(true);
          break;
        }
        flushStates();
        pushState((byte)48);
        break;
      }
    case 21:
      // Halves the speed that handleKeyDown doubled. Key 5 leaves for the main menu.
      scrollStep >>= 1;
      if (key == 5) {
        flushStates();
        pushState((byte)5);
      }
      break;
    // Help keys: 0 back to the options menu, 1 previous page, 3 next page, 2 and 8 scroll. Pages
    // run 0 to 5, and page 5 loads no text because drawItemList draws it.
    case 42:
      switch (key) {
      case 0:
        System.gc();
        flushStates();
        pushState((byte)47);
        break;
      case 1:
        dirty = false;
        switch (menuState[0]) {
        case 1:
          setupScrollText((short)16);
          resources.readString((short)33, false, timeBuf);
          menuState[0] = 0;
          menuState[1] = 1;
          playerStuck = false;
          scrollY = rowHeight << 1;
          break;
        case 2:
          menuState[0] = 1;
          timers[6] = System.currentTimeMillis();
          setupScrollText((short)20);
          scrollY = rowHeight << 1;
          break;
        case 3:
          playerStuck = false;
          menuState[0] = 2;
          setupScrollText((short)19);
          scrollY = rowHeight << 1;
          break;
        case 4:
          playerStuck = false;
          menuState[0] = 3;
          setupScrollText((short)17);
          scrollY = rowHeight << 1;
          break;
        case 5:
          playerStuck = false;
          menuState[0] = 4;
          setupScrollText((short)21);
          scrollY = rowHeight << 1;
          break;
        default:
          break;
        }
        dirty = true;
        break;
      case 2:
        if (canScroll((byte)2)) {
          scrollY += 10;
        }
        input.refresh();
        break;
      case 3:
        dirty = false;
        switch (menuState[0]) {
        case 0:
          menuState[0] = 1;
          timers[6] = System.currentTimeMillis();
          setupScrollText((short)20);
          scrollY = rowHeight << 1;
          break;
        case 1:
          playerStuck = false;
          menuState[0] = 2;
          setupScrollText((short)19);
          scrollY = rowHeight << 1;
          break;
        case 2:
          playerStuck = false;
          menuState[0] = 3;
          setupScrollText((short)17);
          scrollY = rowHeight << 1;
          break;
        case 3:
          playerStuck = false;
          menuState[0] = 4;
          setupScrollText((short)21);
          scrollY = rowHeight << 1;
          break;
        case 4:
          playerStuck = false;
          menuState[0] = 5;
          scrollY = rowHeight << 1;
          break;
        default:
          break;
        }
        dirty = true;
        break;
      case 8:
        if (canScroll((byte)8)) {
          scrollY -= 10;
        }
        input.refresh();
        break;
      default:
        break;
      }
      break;
    // Options menu: help, scroll text, score table with score -1 so no entry is offered, and back
    // to the main menu. The table is pushed without a flush so leaving it comes back here.
    case 47:
      if (key == 5) {
        if (timeUp) {
          switch (menuOption) {
          case 0:
            flushStates();
            slideMenuOut((byte)42);
            break;
          case 1:
            flushStates();
            slideMenuOut((byte)21);
            break;
          case 2:
            score = -1;
            slideMenuOut((byte)19);
            break;
          case 3:
            flushStates();
            slideMenuOut((byte)5);
            break;
          default:
            break;
          }
        }
        showWholeMenu();
        break;
      }
      moveSelection(key, (byte)4, (byte)0);
      break;
    default:
      break;
    }
  }

  /**
   * Direction 2 is allowed while the text start is still above the header line by more than one
   * row. Direction 8 is allowed while the estimated text bottom is below the screen bottom less
   * one row. Page 5 uses the item list bottom kept in hudPos[1].
   */
  private static final boolean canScroll(byte direction) {
    boolean allowed = true;
    int bottom;
    int limit;
    if (menuState[0] == 3) {
      bottom = hectorEl.maxTileFlag + rowHeight + scrollY;
      limit = hectorEl.maxTileFlag - rowHeight;
    } else if (menuState[0] == 5) {
      bottom = hudPos[1];
      limit = mummyEl.maxTileFlag - rowHeight;
    } else {
      bottom = mummyEl.maxTileFlag + rowHeight + scrollY;
      limit = mummyEl.maxTileFlag - rowHeight;
    }
    switch (direction) {
    case 2:
      allowed = scrollY + rowHeight < limit;
      break;
    case 8:
      allowed = bottom + (rowHeight - 1) * rowBuf.length() > clipH - rowHeight;
      break;
    default:
      break;
    }
    return allowed;
  }

  /**
   * Finishes the menu slide at once: all four items shown, sprite reset off the left edge, and the
   * marker enabled.
   */
  private static final void showWholeMenu()
  {
    scrollOffset = clipW;
    shownItems = 4;
    scrollOffset = -mummyEl.maxTileId;
    timeUp = true;
  }

  /**
   * Key 2 moves to the next letter and key 8 to the previous one, wrapping between 'A' and 'Z'.
   */
  protected static final void changeLetter(int key) {
    switch (key) {
    case 2:
      letter++;
      if (letter > 'Z')
        letter = 'A';
      break;
    case 8:
      letter--;
      if (letter < 'A')
        letter = 'Z';
      break;
    default:
      break;
    }
  }

  /**
   * Final teardown before exit. It stops the loop, drops the buffers and the event queue, resets
   * every loaded sprite and layer, and returns pieces to the pool before the midlet exits, so
   * nothing may touch these statics afterwards.
   */
  protected static final void releaseResources()
  {
    state = 8;
    quitRequested = true;
    textBuf = null;
    rowBuf = null;
    timeBuf = null;
    nameBuf = null;
    timers = null;
    eventQueue = null;
    lives = 4;
    if (background != null) {
      background.reset();
      background = null;
    }
    if (wallSprite != null) {
      wallSprite.reset();
      wallSprite = null;
    }
    if (tileSprite != null) {
      tileSprite.reset();
      tileSprite = null;
    }
    if (arrowSprite != null) {
      arrowSprite.reset();
      arrowSprite = null;
    }
    if (blockSprite != null) {
      blockSprite.reset();
      blockSprite = null;
    }
    if (menuSprite != null) {
      menuSprite.reset();
      menuSprite = null;
    }
    System.gc();
    if (mummyEl != null) {
      mummyEl.reset();
      mummyEl = null;
    }
    if (hectorEl != null) {
      hectorEl.reset();
      hectorEl = null;
    }
    if (blockEl != null) {
      blockEl.reset();
      blockEl = null;
    }
    if (player != null) {
      player.reset();
      player = null;
    }
    if (playerEl != null) {
      playerEl.reset();
      playerEl = null;
    }
    if (pieces != null) {
      for (int i = 0; i < pieces.length; i++) {
        if (pieces[i] != null) {
          pool.release(pieces[i]);
          pieces[i].reset();
        }
      }
      pieces = null;
    }
    pool = null;
    if (progressBar != null) {
      progressBar.releaseParts();
      progressBar = null;
    }
    resources.isCached((short)34);
    resources.reset();
    System.gc();
    midlet.exit();
  }

  /**
   * Returns a value from min to max inclusive, with min raised to 0. If min exceeds max, the
   * result is max. randomRange(9, 11) takes |nextInt % 3| + 9.
   */
  protected static final int randomRange(int min, int max) {
    if (min < 0)
      min = 0;
    int offset;
    if (min > max) {
      offset = max - min;
    } else {
      offset = Math.abs(random.nextInt() % (max + 1 - min));
    }
    return offset + min;
  }

  /**
   * True when the read and write indexes meet, which is how an empty queue looks.
   */
  private static synchronized boolean hasNoPendingEvents()
  {
    return eventHead == queueSlot;
  }

  // Circular buffer of [key, type] pairs; type 1 comes from pressKey, 2 from releaseKey.
  private static final synchronized boolean queueEvent(byte key, byte type)
  {
    // The test against queueSlot - 1 keeps a write from moving the write index onto the read
    // index, which would make the queue look empty. In that case the event is dropped and false is
    // returned.
    if (eventHead != queueSlot - 1 && (eventHead != 15 || queueSlot != 0)) {
      eventQueue[queueSlot][0] = key;
      eventQueue[queueSlot][1] = type;
      queueSlot--;
      if (queueSlot < 0) {
        queueSlot = 14;
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the queue row itself, not a copy. A later write can overwrite it, so callers read both
   * bytes right away.
   */
  private static final synchronized byte[] pollEvent() {
    if (eventHead == queueSlot) {
      return null;
    }
    byte[] event = eventQueue[eventHead--];
    if (eventHead < 0) {
      eventHead = 14;
    }
    return event;
  }

  private static final synchronized void clearEventQueue()
  {
    queueSlot = 0;
    eventHead = 0;
  }

  /**
   * Returns false and drops the state once six entries are held.
   */
  private static final synchronized boolean pushState(byte next) {
    boolean pushed = true;
    if (stackTop < 5) {
      stateStack[++stackTop] = next;
    } else {
      pushed = false;
    }
    return pushed;
  }

  /**
   * Returns -1 when the stack is empty. With remove false it only peeks, which is how run() finds
   * the next state.
   */
  private static final synchronized byte popState(boolean remove) {
    byte top = -1;
    if (stackTop > -1) {
      top = stateStack[stackTop];
      if (remove) {
        stackTop--;
      }
    }
    return top;
  }

  private static final void flushStates() {
    while (stackTop > -1)
      popState(true);
  }

  /**
   * Both are called during initLevel on the run thread, and each change is followed by an input
   * refresh.
   */
  public void setMaximum(int maximum)
  {
    progressBar.setMaximum(maximum);
    input.refresh();
  }

  public void setProgress(int value) {
    progressBar.setValue((short)value);
    input.refresh();
  }

  /**
   * Clears everything a level owns: enemies go back to the pool, trap slots and the cell map are
   * emptied, effects are freed and flags reset. A score of -1 becomes 0 so a new game starts
   * counting while a running score carries over.
   */
  private static final void resetLevelState() {
    if (pieces != null) {
      for (int i = 0; i < pieces.length; i++) {
        if (pieces[i] != null) {
          board.removeEntity(pieces[i]);
          pool.release(pieces[i]);
          pieces[i] = null;
        }
      }
      pieces = null;
    }
    if (player != null) {
      board.removeEntity(player);
    }
    for (int i = 0; i < 15; i++) {
      if (blockPieces[i] != null) {
        blockPieces[i].timer = 0L;
      }
      blockIds[i] = 0;
      slotUsed[i] = false;
      for (int k = 0; k < 16; k++) {
        blockTiles[i][k] = 0;
      }
    }
    blockMap.clear();
    System.gc();
    for (int i = 0; i < 10; i++) {
      effects[i][4] = -1;
    }
    exitOpen = false;
    blinkOn = false;
    playerVisible = false;
    blinkText = false;
    playerMoved = false;
    redrawStatusBar = true;
    editSlot = -1;
    if (score == -1) {
      score = 0;
    }
    pieceCount = 0;
    powerMode = false;
    playerOut = false;
    System.gc();
  }

  /**
   * Scans every third row for cells of value 2, and each one found starts a trap slot. Skipping
   * four extra columns plus the loop step keeps the rest of that trap's wall from starting another
   * slot.
   */
  private static final void findTraps() {
    int rows = board.cellValues.length;
    int cols = board.cellValues[0].length;
    int count = 0;
    for (byte row = 0; row < rows; row = (byte)(row + 3)) {
      for (byte col = 0; col < cols; col++) {
        if (board.cellValues[row][col] == 2) {
          addTrap(count, col, row);
          col += 4;
          count++;
        }
      }
    }
  }

  /**
   * Walks a 6 x 4 cell box starting one cell up and left of the trap corner. A corner at col 3,
   * row 6 covers x 2 to 7 and y 5 to 8. Every cell not valued 2 is added to the slot's tile list
   * and the map, and a layer-72 piece inside becomes the slot's block.
   */
  private static final void addTrap(int slot, byte col, byte row)
  {
    int tileCount = 0;
    int rowEnd = row + 4 - 1;
    int colEnd = col + 6 - 1;
    byte colStart = (byte)(col - 1);
    for (byte y = (byte)(row - 1); y < rowEnd; y++) {
      for (byte x = colStart; x < colEnd; x++) {
        if (board.cellValues[y][x] != 2) {
          short key = GameObjectRegistry.packShort(x, y);
          blockTiles[slot][tileCount] = key;
          blockMap.addValue(key, (short)slot);
          tileCount++;
        }
        SpriteNode piece = pieceAt(x, y);
        if (piece != null && piece.layerId == 72) {
          blockIds[slot] = GameObjectRegistry.packShort(x, y);
          blockPieces[slot] = piece;
        }
      }
    }
  }

  /**
   * Loads a level in a fixed order: reset state, clear footprints and move marks, pick the level
   * row, find traps, spawn enemies at random free cells, load status sprites and set the strip
   * layout, place the player, then give trap roles. The progress bar advances along the way.
   */
  private static final void initLevel() {
    stopSounds();
    instance.setProgress(0);
    resetLevelState();
    int rows = board.cellValues.length;
    int cols = board.cellValues[0].length;
    for (byte y = 0; y < rows; y++) {
      for (byte x = 0; x < cols; x++) {
        // Values 16 and up are player footprints written by placePiece, and 33 to 35 are move
        // reservations, so both are cleared from the previous level.
        if (board.mapData[y][x] >= 16) {
          board.mapData[y][x] = 0;
        }
        byte tile = board.cellValues[y][x];
        if (tile == 34 || tile == 33 || tile == 35) {
          board.cellValues[y][x] = -1;
        }
      }
    }
    instance.setProgress(5);
    setTurnMode((byte)0);
    instance.setProgress(15);
    int table = randomRange(0, 1);
    int level = levelIndex;
    // Levels past the twelfth reuse rows 9 to 11 at random.
    if (levelIndex > 11) {
      level = randomRange(9, 11);
    }
    int hectorCount;
    int mummyCount;
    int extraCount;
    if (table == 0) {
      hectorCount = LEVELS_A[level][0];
      mummyCount = LEVELS_A[level][1];
      extraCount = LEVELS_A[level][2];
      levelTime = LEVELS_A[level][3];
    } else {
      hectorCount = LEVELS_B[level][0];
      mummyCount = LEVELS_B[level][1];
      extraCount = LEVELS_B[level][2];
      levelTime = LEVELS_B[level][3];
    }
    levelDuration = levelTime;
    instance.setProgress(25);
    findTraps();
    // Assumes all 15 trap slots found a block piece. Blocks start in mode 5 until assignTrapRoles
    // gives them a role.
    for (byte slot = 0; slot < 15; slot++) {
      GameObjectRegistry.writeShort(blockIds[slot], posBuf, 0);
      SpriteNode block = pieceAt(posBuf[0], posBuf[1]);
      block.row = 5;
      block.phase = 0;
    }
    // Sized for the starting enemies plus one mummy for each mode-4 trap.
    pieces = new SpriteNode[extraCount + hectorCount + mummyCount];
    for (int h = 0; h < hectorCount; h++) {
      int[] free = randomFreeTile();
      spawnPiece((byte)free[0], (byte)free[1], (short)61, (short)0);
    }
    for (int h = 0; h < mummyCount; h++) {
      int[] free = randomFreeTile();
      spawnPiece((byte)free[0], (byte)free[1], (short)60, (short)0);
    }
    instance.setProgress(35);
    if (wallSprite == null) {
      wallSprite = (SpriteBase)resources.loadResource((short)67, false);
      wallSprite.canAccept((Listener)null);
      wallSprite.dispose();
    }
    instance.setProgress(45);
    boardX = (short)(clipW - wallSprite.getCount());
    boardY = (short)(clipH - wallSprite.getLength());
    wallHeight = wallSprite.getLength();
    wallWidth = wallSprite.getCount();
    boardBottom = (short)(clipH - wallSprite.getLength());
    placePlayer();
    if (tileSprite == null) {
      tileSprite = (SpriteBase)resources.loadResource((short)66, false);
      tileSprite.canAccept((Listener)null);
      tileSprite.dispose();
    }
    instance.setProgress(50);
    if (arrowSprite == null) {
      arrowSprite = (SpriteBase)resources.loadResource((short)65, false);
      arrowSprite.canAccept((Listener)null);
      arrowSprite.dispose();
    }
    System.gc();
    instance.setProgress(60);
    if (blockSprite == null) {
      blockSprite = (SpriteBase)resources.loadResource((short)68, false);
      blockSprite.canAccept((Listener)null);
      blockSprite.dispose();
    }
    instance.setProgress(65);
    if (markerSprite == null) {
      markerSprite = (SpriteBase)resources.loadResource((short)64, false);
      markerSprite.canAccept((Listener)null);
      markerSprite.dispose();
    }
    rowBuf.delete(0, rowBuf.length());
    rowBuf.append(scoreLabel);
    instance.setProgress(75);
    // The extra traps get mode 4 first, then one trap each gets modes 0 to 3. The tables use at
    // most 7 extras, so at most 11 of the 15 slots are taken.
    for (int e = 0; e < extraCount; e++) {
      assignTrapRoles((byte)1, 4);
    }
    System.gc();
    assignTrapRoles((byte)1, 0);
    instance.setProgress(85);
    assignTrapRoles((byte)1, 1);
    assignTrapRoles((byte)1, 2);
    assignTrapRoles((byte)1, 3);
    instance.setProgress(95);
    updateHud();
    instance.setProgress(100);
    // nameBuf holds the title and level number that state 44 flashes.
    nameBuf.delete(0, nameBuf.length());
    nameBuf.append(gameTitle);
    nameBuf.append(" ");
    nameBuf.append(levelIndex + 1);
    System.gc();
  }

  private static final int[] randomFreeTile()
  {
    return findFreeTile(0, board.cellValues[0].length - 1, 0, board.cellValues.length - 1);
  }

  /**
   * Makes up to 50 random draws in the inclusive box and stops at the first free cell. If it gives
   * up, it returns -1, -1.
   */
  private static final int[] findFreeTile(int minX, int maxX, int minY, int maxY)
  {
    int[] cell = new int[2];
    byte tries = 0;
    for (boolean found = false; !found && 50 > tries; found = isFreeTile(cell[0], cell[1]), tries++) {
      cell[0] = randomRange(minX, maxX);
      cell[1] = randomRange(minY, maxY);
    }
    if (tries >= 50) {
      cell[0] = -1;
      cell[1] = -1;
    }
    return cell;
  }

  /**
   * A cell is free when it is not a wall value 1, 2 or 3, carries no move reservation 33 to 35,
   * and the board reports it empty.
   */
  private static final boolean isFreeTile(int x, int y)
  {
    boolean free = false;
    byte tile = board.cellValues[y][x];
    if (tile != 1 && tile != 2 && tile != 3 && tile != 34 && tile != 33 && tile != 35 && board.isCellFree(x, y)) {
      free = true;
    }
    return free;
  }

  /**
   * Gives count random unused slots the role mode by setting their block's row. pickFreeSlot
   * retries until it finds an unused slot, so callers must leave one unused for each call.
   */
  private static final void assignTrapRoles(byte count, int mode) {
    for (byte n = 0; n < count; n++) {
      byte slot = pickFreeSlot();
      slotUsed[slot] = true;
      GameObjectRegistry.writeShort(blockIds[slot], posBuf, 0);
      pieceAt(posBuf[0], posBuf[1]).row = mode;
    }
  }

  private static final byte pickFreeSlot() {
    int slot = -1;
    while (slot == -1) {
      slot = randomRange(0, 14);
      if (slotUsed[slot]) {
        slot = -1;
      }
    }
    return (byte)slot;
  }

  /**
   * Takes a node from the pool for the kind's layer, copies the layer's tuning values into data
   * (read later as data[0] to data[7]), and places it on the cell with no move pending.
   */
  private static final void spawnPiece(byte x, byte y, short kind, short flags) {
    TileLayer element;
    if (kind == 61) {
      element = hectorEl;
    } else {
      element = mummyEl;
    }
    SpriteNode piece = pool.obtain(element);
    piece.layerId = piece.parent.getFlags();
    piece.col = 0;
    piece.phase = 0;
    piece.row = 0;
    int length = element.layerWidths.length;
    piece.data = new short[length];
    System.arraycopy(element.layerWidths, 0, piece.data, 0, length);
    piece.layerId = piece.parent.getFlags();
    piece.mode = element.cellFlag;
    piece.position[0] = (short)x;
    piece.position[1] = (short)y;
    piece.cells[0] = -1;
    piece.cells[1] = -1;
    System.arraycopy(board.cellToPixel(piece.position[0], piece.position[1]), 0, piece.bounds, 0, 2);
    piece.pos[0] = piece.bounds[0];
    piece.pos[1] = piece.bounds[1];
    piece.targetPos[0] = 0;
    piece.targetPos[1] = 0;
    piece.moveDir = 0;
    board.addEntity(piece, true);
    board.setPosition(piece, (short)x, (short)y);
    pieces[pieceCount++] = piece;
  }

  /**
   * Resets the player's pose to the start cell and repaints the board around it.
   */
  public static final void placePlayer() {
    player.row = 0;
    player.col = 1;
    player.phase = 0;
    player.position[0] = (short)startCol;
    player.position[1] = (short)startRow;
    ((TileMap)background.root).paintRegion(player.position[0] - 1, player.position[1] - 1, clipX, clipY, clipW, boardBottom);
  }

  /**
   * Works out the target cell in letterIdx, decides whether the move is allowed, and if so
   * reserves the cell and sets up the move. A reserved cell gets 35 for the player, 34 for layer
   * 60 and 33 for others. moveDir values 1, 3, 5 and 7 stand for directions 0 to 3.
   */
  private static final boolean movePiece(SpriteNode piece, byte dir, boolean checkFree)
  {
    letterIdx[0] = (byte)piece.position[0];
    letterIdx[1] = (byte)piece.position[1];
    int moveDir = 0;
    boolean allowed = true;
    stepPos(dir, letterIdx);
    if (piece != player) {
      if (checkFree) {
        allowed = isFreeTile(letterIdx[0], letterIdx[1]);
      }
    } else {
      byte tile = board.cellValues[letterIdx[1]][letterIdx[0]];
      // The player is blocked by walls (1, 2) and by exit tile 4, and cannot move while frozen
      // (timer set). Walking into tile 4 with the exit open ends the level.
      if (tile != 1 && tile != 2 && tile != 4 && player.timer == 0L) {
        if (!powerMode) {
          // Outside power mode, a Hector in the player's way blocks the move. A Hector only
          // heading into the target cell is first snapped onto it. Either one loses its
          // reservation and turns toward a player within three cells to start its grab.
          SpriteNode blocker = pieceNear((byte)player.position[0], (byte)player.position[1], dir);
          if (blocker == null && tile == 33) {
            blocker = findBlockingPiece(letterIdx[0], letterIdx[1]);
            placePiece(blocker);
          }
          if (blocker != null) {
            if (board.cellValues[blocker.cells[1]][blocker.cells[0]] == 33) {
              board.cellValues[blocker.cells[1]][blocker.cells[0]] = -1;
            }
            blocker.cells[0] = -1;
            blocker.cells[1] = -1;
            setPieceState(blocker, findPlayerDir(blocker.position[0], blocker.position[1], (byte)3));
            cancelMove(blocker);
            allowed = false;
          }
        }
      } else {
        if (exitOpen && tile == 4) {
          flushStates();
          pushState((byte)9);
        }
        allowed = false;
      }
    }
    boolean moved;
    if (allowed) {
      switch (dir) {
      case 0:
        moveDir = 1;
        break;
      case 1:
        moveDir = 3;
        break;
      case 2:
        moveDir = 5;
        break;
      case 3:
        moveDir = 7;
        break;
      default:
        break;
      }
      if (piece == player) {
        // Cells valued 3 keep their value when the player reserves them.
        if (board.cellValues[letterIdx[1]][letterIdx[0]] != 3) {
          board.cellValues[letterIdx[1]][letterIdx[0]] = 35;
        }
      } else if (piece.layerId == 60) {
        board.cellValues[letterIdx[1]][letterIdx[0]] = 34;
      } else {
        board.cellValues[letterIdx[1]][letterIdx[0]] = 33;
      }
      piece.moveDir = (byte)moveDir;
      piece.stamp = System.currentTimeMillis();
      piece.cells[0] = (short)letterIdx[0];
      piece.cells[1] = (short)letterIdx[1];
      System.arraycopy(board.cellToPixel(letterIdx[0], letterIdx[1]), 0, piece.targetPos, 0, 2);
      piece.links[0] = piece.position[0];
      piece.links[1] = piece.position[1];
      moved = true;
    } else {
      moved = false;
      piece.col = dir;
      piece.row = 0;
    }
    return moved;
  }

  /**
   * Removes the stepped tile from every trap area that contains it, adding data[5] points per
   * tile. An area left with no tiles scores its trap.
   */
  private static void clearTrail(byte x, byte y)
  {
    // Points are given once for each slot containing the tile. Removing the key at the first match
    // makes later visits to the same cell score nothing.
    short key = GameObjectRegistry.packShort(x, y);
    if (blockMap.containsKey(key)) {
      short[] slots = blockMap.getValues(key);
      int length = slots.length;
      for (int n = 0; n < length; n++) {
        int cleared = 1;
        for (int t = 0; t < 16; t++) {
          if (blockTiles[slots[n]][t] == key) {
            blockTiles[slots[n]][t] = 0;
            GameObjectRegistry.writeShort(key, posBuf, 0);
            blockMap.removeKey(key);
            score += player.data[5];
            checkExtraLife();
          }
          // Unused entries are already 0, so a slot counts as cleared once none of its 16 entries
          // is left.
          if (blockTiles[slots[n]][t] != 0) {
            cleared = 0;
          }
        }
        if (cleared != 0) {
          GameObjectRegistry.writeShort(blockIds[slots[n]], posBuf, 0);
          scoreTrap(slots[n]);
        }
      }
    }
  }

  /**
   * Returns the first object on the cell whose kind is 2, or null.
   */
  protected static final SpriteNode pieceAt(byte x, byte y)
  {
    Object[] objects = board.getSpritesAt(x, y);
    SpriteNode found = null;
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] != null) {
        GameObjectRegistry object = (GameObjectRegistry)objects[i];
        if (object.kind == 2) {
          found = (SpriteNode)object;
          break;
        }
      }
    }
    return found;
  }

  /**
   * Drops a pending move: target and pixel position go back to the current cell and no reservation
   * remains.
   */
  private static final void cancelMove(SpriteNode piece) {
    System.arraycopy(board.cellToPixel(piece.position[0], piece.position[1]), 0, piece.targetPos, 0, 2);
    piece.cells[0] = -1;
    piece.cells[1] = -1;
    System.arraycopy(board.cellToPixel(piece.position[0], piece.position[1]), 0, piece.bounds, 0, 2);
    piece.pos[0] = piece.bounds[0];
    piece.pos[1] = piece.bounds[1];
    piece.moveDir = 0;
    piece.links[0] = piece.position[0];
    piece.links[1] = piece.position[1];
  }

  /**
   * Turns a moving piece around: facing and moveDir flip, and its start and destination cells
   * swap. pos becomes the old destination's pixels, so the distance travelled is measured from
   * there as it walks back.
   */
  private static final void reverseMove(SpriteNode piece)
  {
    switch (piece.col) {
    case 0:
      piece.col = 2;
      piece.moveDir = 5;
      break;
    case 1:
      piece.col = 3;
      piece.moveDir = 7;
      break;
    case 2:
      piece.col = 0;
      piece.moveDir = 1;
      break;
    case 3:
      piece.col = 1;
      piece.moveDir = 3;
      break;
    default:
      break;
    }
    System.arraycopy(board.cellToPixel(piece.cells[0], piece.cells[1]), 0, piece.pos, 0, 2);
    System.arraycopy(board.cellToPixel(piece.position[0], piece.position[1]), 0, piece.targetPos, 0, 2);
    hudPos[0] = piece.cells[0];
    hudPos[1] = piece.cells[1];
    piece.cells[0] = piece.position[0];
    piece.cells[1] = piece.position[1];
    piece.position[0] = hudPos[0];
    piece.position[1] = hudPos[1];
  }

  /**
   * Completes an arrival: the reservation is cleared, and for the player the trail is scored and a
   * footprint 16 to 19 matching its facing is written. The board position is then updated and
   * targetPos is recomputed from piece.position.
   */
  private static final void placePiece(SpriteNode piece)
  {
    byte tile = board.cellValues[piece.cells[1]][piece.cells[0]];
    if (tile == 33 || tile == 34 || tile == 35) {
      clearTile(piece);
    }
    if (piece == player) {
      clearTrail((byte)piece.cells[0], (byte)piece.cells[1]);
      int flag = 0;
      switch (player.col) {
      case 0:
        flag = 16;
        break;
      case 1:
        flag = 17;
        break;
      case 2:
        flag = 18;
        break;
      case 3:
        flag = 19;
        break;
      default:
        break;
      }
      board.mapData[piece.cells[1]][piece.cells[0]] = (byte)flag;
    }
    board.setPosition(piece, piece.cells[0], piece.cells[1]);
    System.arraycopy(board.cellToPixel(piece.position[0], piece.position[1]), 0, piece.targetPos, 0, 2);
    piece.pos[0] = piece.bounds[0];
    piece.pos[1] = piece.bounds[1];
    piece.links[0] = piece.position[0];
    piece.links[1] = piece.position[1];
  }

  /**
   * Settles what happens when a piece reaches its cell and returns false if it was stopped. While
   * the death state is on top, player arrivals are ignored. Pieces are removed with an effect in
   * power mode or when the other one is layer 61. Two enemies meeting turns the mover around, and
   * meeting the player outside power mode with a non-61 piece kills the player.
   */
  private static final boolean handlePieceMove(SpriteNode piece)
  {
    if (popState(false) == 10 && piece == player) {
      return false;
    }
    int blocked = 0;
    SpriteNode other = pieceAt((byte)piece.cells[0], (byte)piece.cells[1]);
    if (other != null && other != piece) {
      if (piece != player && (powerMode || other.layerId == 61)) {
        clearTile(piece);
        spawnEffect(piece.bounds[0], piece.bounds[1], 0, 10, 650, 60);
        board.removeEntity(piece);
        removePiece(piece);
        blocked = 1;
      }
      if (other != player && (powerMode || other.layerId == 61)) {
        clearTile(other);
        spawnEffect(other.bounds[0], other.bounds[1], 0, 10, 650, 60);
        board.removeEntity(other);
        removePiece(other);
      }
      if (piece != player && other != player) {
        if (piece != null && other != null) {
          reverseMove(piece);
          blocked = 1;
        }
      } else if (!powerMode && other.layerId != 61) {
        if (piece == player) {
          blocked = 1;
        }
        killPlayer();
        if (piece != player) {
          placePiece(piece);
        }
      } else if (piece == player) {
        placePiece(piece);
      }
    } else {
      placePiece(piece);
    }
    return blocked == 0;
  }

  private static final void clearTile(SpriteNode piece)
  {
    board.cellValues[piece.cells[1]][piece.cells[0]] = -1;
  }

  /**
   * Returns the piece to the pool and leaves a null hole, so the array keeps its length.
   */
  private static final void removePiece(SpriteNode piece) {
    int length = pieces.length;
    for (int i = 0; i < length; i++) {
      if (pieces[i] != null && pieces[i] == piece) {
        pool.release(piece);
        pieces[i] = null;
      }
    }
  }

  /**
   * Takes the player off the board, frees its reserved cell, costs a life, ends power mode, clears
   * the grab memory and pushes the death message.
   */
  private static final void killPlayer()
  {
    if (board.cellValues[player.position[1]][player.position[0]] == 35) {
      board.cellValues[player.position[1]][player.position[0]] = -1;
    }
    board.removeEntity(player);
    playerOut = true;
    powerMode = false;
    lives--;
    player.cells[0] = -1;
    player.cells[1] = -1;
    setTurnMode((byte)0);
    lastPlayerPos[0] = -1;
    lastPlayerPos[1] = -1;
    pushState((byte)10);
    spawnEffect(player.bounds[0], player.bounds[1], 0, 10, 650, 60);
  }

  /**
   * Keys 2, 8, 4 and 6 map to directions 0, 2, 3 and 1. With no direction held, key 5 starts power
   * mode if the pickup is lit, timed on timer 5. A successful move enters walk mode unless the
   * death state was just pushed.
   */
  private static final boolean tryMovePlayer()
  {
    int dir = 0;
    keyState = input.getKeyStates();
    int pressed;
    if (keyState[2]) {
      dir = 0;
      pressed = 1;
    } else if (keyState[8]) {
      dir = 2;
      pressed = 1;
    } else if (keyState[4]) {
      dir = 3;
      pressed = 1;
    } else if (keyState[6]) {
      dir = 1;
      pressed = 1;
    } else {
      pressed = 0;
      if (blinkOn && keyState[5] && !playerOut && !powerMode) {
        powerMode = true;
        timers[5] = System.currentTimeMillis();
        blinkText = false;
        playerVisible = false;
        player.timer = 0L;
      }
    }
    boolean moved;
    if (pressed != 0) {
      moved = movePiece(player, (byte)dir, true);
      if (moved && popState(false) != 10) {
        setTurnMode((byte)1);
        player.row = 0;
        player.col = dir;
        // type spreads the pixels a walk step leaves over across the frames. With tileWidth 24, 8
        // frames and code 2, slack is 8 and type 1, so advancePiece adds one pixel on every
        // nonzero phase.
        int slack = board.tileWidth - player.parent.frameCounts[player.row][player.col] * player.code;
        if (slack > 0) {
          player.type = (short)(player.parent.frameCounts[player.row][player.col] / slack);
        } else {
          player.type = (short)(player.parent.frameCounts[player.row][player.col] + 1);
        }
        player.pos[0] = player.bounds[0];
        player.pos[1] = player.bounds[1];
      } else {
        moved = false;
      }
    } else {
      moved = false;
    }
    return pressed != 0 && moved;
  }

  /**
   * Moves the walking player, continuing with a held key on arrival or stopping to face the last
   * direction. Then trap animations run, moving enemies advance, and a layer-61 piece in grab row
   * 1 plays its grab.
   */
  private static final void updateMovingPieces()
  {
    int dir = 0;
    if (turnMode == 1 && player.timer == 0L && advancePiece(player)) {
      player.bounds[0] = player.targetPos[0];
      player.bounds[1] = player.targetPos[1];
      if (!tryMovePlayer()) {
        switch (player.moveDir) {
        case 1:
          dir = 0;
          break;
        case 3:
          dir = 1;
          break;
        case 5:
          dir = 2;
          break;
        case 7:
          dir = 3;
          break;
        default:
          break;
        }
        player.col = dir;
        setTurnMode((byte)0);
      }
    }
    updateTrapTimers();
    if (pieces != null) {
      int length = pieces.length;
      for (int n = 0; n < length; n++) {
        SpriteNode piece = pieces[n];
        if (piece != null && piece != player) {
          if (piece.cells[0] != -1 && piece.moveDir != 0) {
            if (advancePiece(piece)) {
              piece.bounds[0] = piece.targetPos[0];
              piece.bounds[1] = piece.targetPos[1];
              piece.moveDir = 0;
              piece.row = 0;
            }
          } else if (piece.layerId == 61 && piece.row == 1) {
            // Phase 0 of a grab freezes the player (player.timer) and starts the clock blink for
            // layerWidths[7] ms.
            if (piece.phase == 0) {
              startClockBlink((long)playerEl.layerWidths[7]);
              player.timer = System.currentTimeMillis();
              lastPlayerPos[0] = player.position[0];
              lastPlayerPos[1] = player.position[1];
            }
            int delay = frameTime / piece.parent.percentDone[piece.row][piece.col];
            long now = System.currentTimeMillis();
            long sincePaint = now - lastPaintTime;
            // now - (stamp + sincePaint) equals lastPaintTime - stamp, so a step happens only once
            // a paint has landed more than delay ms after the last step. With frameTime 4000 and
            // percentDone 100, delay is 40 ms.
            if (now - (piece.stamp + sincePaint) > delay) {
              piece.stamp = System.currentTimeMillis();
              piece.phase++;
              // At the end of the grab the piece stands again, the player is refrozen from now and
              // an effect marks it, and updatePiece picks the next move.
              if (piece.phase > piece.parent.getFrameCount(piece.row, piece.col) - 1) {
                piece.row = 0;
                spawnEffect(player.bounds[0], player.bounds[1], 0, 10, 650, 60);
                player.timer = System.currentTimeMillis();
                updatePiece(piece);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Takes one paint-gated step of code pixels across, plus one on phases that are multiples of
   * type. The vertical step is the difference of two board.scratchShorts entries, indexed by
   * pixels travelled, so if entries 10 and 12 held 5 and 6, moving from 10 to 12 gives dy 1.
   * moveDir sets the signs, and only the player scrolls the view. Arrival is handled once less
   * than one step remains.
   */
  private static final boolean advancePiece(SpriteNode piece) {
    boolean arrived = false;
    int quadrant = 0;
    long delay = frameTime / piece.parent.percentDone[piece.row][piece.col];
    long now = System.currentTimeMillis();
    long sincePaint = now - lastPaintTime;
    if (now - (piece.stamp + sincePaint) > delay) {
      piece.stamp = System.currentTimeMillis();
      int dx = piece.code;
      if (piece.phase != 0 && piece.type != 0 && piece.phase % piece.type == 0) {
        dx++;
      }
      int travelled = Math.abs(piece.bounds[0] - piece.pos[0]);
      int dy = board.scratchShorts[travelled + dx] - board.scratchShorts[travelled];
      switch (piece.moveDir) {
      case 1:
        dy = -dy;
        quadrant = 6;
        break;
      case 3:
        quadrant = 4;
        break;
      case 5:
        dx = -dx;
        quadrant = 5;
        break;
      case 7:
        dx = -dx;
        dy = -dy;
        quadrant = 7;
        break;
      default:
        break;
      }
      if (piece == player) {
        background.moveBy(dx, dy, (byte)quadrant, clipX, clipY, clipW, boardBottom);
      }
      piece.bounds[0] += dx;
      piece.bounds[1] += dy;
      piece.phase++;
      if (piece.phase > piece.parent.frameCounts[piece.row][piece.col] - 1) {
        piece.phase = 0;
      }
      if (Math.abs(piece.targetPos[0] - piece.bounds[0]) < Math.abs(dx)) {
        arrived = handlePieceMove(piece);
      }
    }
    return arrived;
  }

  /**
   * Every one of the 15 slots must hold a block piece, since each is read without a null check.
   */
  private static final void updateTrapTimers()
  {
    for (int i = 0; i < 15; i++) {
      // timer -1 marks a scored trap whose block is still animating. At the last frame its
      // action fires once and the mark is cleared.
      if (blockPieces[i].timer == -1L) {
        long delay = frameTime / blockPieces[i].parent.percentDone[blockPieces[i].row][blockPieces[i].col];
        long now = System.currentTimeMillis();
        long sincePaint = now - lastPaintTime;
        if (now - (blockPieces[i].stamp + sincePaint) > delay) {
          blockPieces[i].stamp = System.currentTimeMillis();
          blockPieces[i].phase++;
          if (blockPieces[i].phase > blockPieces[i].parent.frameCounts[blockPieces[i].row][blockPieces[i].col] - 1) {
            blockPieces[i].phase = blockPieces[i].parent.frameCounts[blockPieces[i].row][blockPieces[i].col] - 1;
            triggerBlockAction(blockPieces[i]);
            blockPieces[i].timer = 0L;
          }
        }
      }
    }
  }

  /**
   * One play tick: clock and HUD, end of any clock blink, movement, new player input when idle,
   * frame wrap, enemy decisions, power mode timer, then effects.
   */
  private static final void updateGameLogic()
  {
    updateHud();
    if (playerVisible) {
      if (timerElapsed(500L, 0)) {
        blinkText = !blinkText;
      }
      if (timerElapsed(clockBlinkTime, 9)) {
        blinkText = false;
        playerVisible = false;
      }
    }
    updateMovingPieces();
    // New input is taken only while the player is standing on the board outside the death and exit
    // states.
    if (turnMode == 0 && player.position[0] != -1 && state != 10 && state != 9 && !playerOut) {
      tryMovePlayer();
    }
    if (player.phase > player.parent.getFrameCount(player.row, player.col) - 1) {
      player.phase = 0;
    }
    if (pieces != null) {
      int length = pieces.length;
      for (int i = 0; i < length; i++) {
        SpriteNode piece = pieces[i];
        if (piece != null) {
          updatePiece(piece);
          if (piece.phase > piece.parent.frameCounts[piece.row][piece.col] - 1) {
            piece.phase = 0;
          }
        }
      }
    }
    if (powerMode) {
      if (timerElapsed(250L, 0)) {
        blinkOn = !blinkOn;
        redrawStatusBar = true;
      }
      // Power mode blinks the icon every 250 ms and ends after layerWidths[8] ms.
      if (timerElapsed((long)playerEl.layerWidths[8], 5)) {
        powerMode = false;
        blinkOn = false;
        redrawStatusBar = true;
      }
    }
    updateEffects();
  }

  /**
   * An effect ends once lifetime ms have passed on the timer in [4]. Otherwise, every stepDelay ms
   * on the timer in [5], each particle moves speed pixels along one of eight directions. Direction
   * 3 at speed 2 moves +2, +2 per step.
   */
  private static final void updateEffects()
  {
    for (int i = 0; i < 10; i++) {
      if (effects[i][4] != -1) {
        // All effects use timers 8 and 7, which spawnEffect restarts, so a new effect also extends
        // the ones still running.
        if (System.currentTimeMillis() - timers[effects[i][4]] > effects[i][2]) {
          effects[i][4] = -1;
        } else if (System.currentTimeMillis() - timers[effects[i][5]] > effects[i][3]) {
          timers[effects[i][5]] = System.currentTimeMillis();
          int count = effects[i][6];
          int offset = 7;
          for (int k = 0; k < count; k++) {
            int direction = effects[i][offset + 3];
            int dx = 0;
            int dy = 0;
            switch (direction) {
            case 0:
              dx--;
              dy--;
              break;
            case 1:
              dx++;
              dy--;
              break;
            case 2:
              dx--;
              dy++;
              break;
            case 3:
              dx++;
              dy++;
              break;
            case 4:
              dx++;
              dy += 0;
              break;
            case 5:
              dx += 0;
              dy++;
              break;
            case 6:
              dx += 0;
              dy--;
              break;
            case 7:
              dx--;
              dy += 0;
              break;
            default:
              break;
            }
            int stepX = dx * effects[i][offset + 4];
            int stepY = dy * effects[i][offset + 4];
            effects[i][offset + 0] += stepX;
            effects[i][offset + 1] += stepY;
            offset += 5;
          }
        }
      }
    }
  }

  /**
   * Rebuilds the score and lives text on every call. Once per second it takes 1000 ms off
   * levelTime, so 65000 becomes 64000 and shows as "1:04". It starts the clock blink at 10 s, and
   * at 0 it replaces the stack with the time-out state.
   */
  private static void updateHud()
  {
    rowBuf.delete(0, rowBuf.length());
    rowBuf.append(scoreLabel);
    rowBuf.append(" ");
    rowBuf.append(score);
    textBuf.delete(0, textBuf.length());
    textBuf.append(" X ");
    textBuf.append(lives);
    if (System.currentTimeMillis() - lastTimeTick > 1000L) {
      lastTimeTick = System.currentTimeMillis();
      levelTime -= 1000L;
      if (levelTime < 0L) {
        levelTime = 0L;
      } else if (levelTime == 10000L || !blinkText && levelTime < 10000L) {
        startClockBlink(10000L);
      }
      extractTime(levelTime, timeParts);
      timeBuf.delete(0, timeBuf.length());
      timeBuf.append(timeParts[0]);
      timeBuf.append(":");
      if (timeParts[1] < 10) {
        timeBuf.append("0");
      }
      timeBuf.append(timeParts[1]);
      if (levelTime == 0L) {
        flushStates();
        pushState((byte)15);
      }
    }
  }

  /**
   * Mode 0 stops the player on its cell: the pixel position snaps to the cell and facing is kept
   * within 0 to 3. The mode is stored in either case.
   */
  private static final void setTurnMode(byte mode)
  {
    switch (mode) {
    case 0:
      if (player != null && player.position[0] != -1) {
        player.moveDir = 0;
        player.row = 0;
        if (player.col > 3) {
          player.col = 0;
        }
        System.arraycopy(board.cellToPixel(player.position[0], player.position[1]), 0, player.bounds, 0, 2);
        player.pos[0] = player.bounds[0];
        player.pos[1] = player.bounds[1];
      }
      break;
    default:
      break;
    }
    turnMode = mode;
  }

  /**
   * Puts the player back on the start cell: the start tile is scored like a step, a footprint is
   * written, the view is repainted, and the player rejoins the board with the returned value kept
   * through setFlags. It is also unfrozen and marked as moved.
   */
  public static final void restartLevel()
  {
    player.position[0] = (short)startCol;
    player.position[1] = (short)startRow;
    player.cells[0] = -1;
    player.cells[1] = -1;
    clearTrail(startCol, startRow);
    board.mapData[startRow][startCol] = 17;
    ((TileMap)background.root).paintRegion(player.position[0] - 1, player.position[1] - 1, clipX, clipY, clipW, boardBottom);
    System.arraycopy(board.cellToPixel(player.position[0], player.position[1]), 0, player.bounds, 0, 2);
    player.setFlags((short)board.addEntity(player, true));
    player.moveDir = 0;
    playerOut = false;
    playerMoved = true;
    player.timer = 0L;
    spawnEffect(player.bounds[0], player.bounds[1], 1, 10, 650, 60);
  }

  /**
   * Directions 0 to 3 move up, right, down and left by one cell (y decreases for 0), and 4 to 7
   * move diagonally.
   */
  private static final void stepPos(byte dir, byte[] cell)
  {
    switch (dir) {
    case 0:
      cell[1]--;
      cell[0] += 0;
      break;
    case 1:
      cell[1] += 0;
      cell[0]++;
      break;
    case 2:
      cell[1]++;
      cell[0] += 0;
      break;
    case 3:
      cell[1] += 0;
      cell[0]--;
      break;
    case 4:
      cell[1]--;
      cell[0]++;
      break;
    case 5:
      cell[1]--;
      cell[0]--;
      break;
    case 6:
      cell[1]++;
      cell[0]++;
      break;
    case 7:
      cell[1]++;
      cell[0]--;
      break;
    default:
      break;
    }
  }

  /**
   * Lifts the player freeze once it has lasted layerWidths[7] ms. An idle enemy then tries a new
   * move. If it cannot, it is reset to stand still, unless it is a Hector in the middle of a grab.
   */
  private static final void updatePiece(SpriteNode piece)
  {
    // The freeze set by a grab is lifted here, once for each enemy per tick, as soon as it has
    // lasted layerWidths[7] ms.
    if (player.timer != 0L && System.currentTimeMillis() - player.timer > playerEl.layerWidths[7]) {
      player.timer = 0L;
    }
    if (piece.moveDir == 0 && !movePieceAuto(piece, !powerMode) && (piece.layerId != 61 || piece.row != 1)) {
      piece.cells[0] = -1;
      piece.cells[1] = -1;
      piece.links[0] = piece.position[0];
      piece.links[1] = piece.position[1];
      piece.row = 0;
      piece.phase = 0;
    }
  }

  /**
   * Picks a direction: chase or flee by distance (data[0] 1, or any non-Hector), or a Hector's
   * wander-and-grab rule. On success it sets the speed and pixel spread for the new move.
   */
  private static boolean movePieceAuto(SpriteNode piece, boolean chase) {
    byte dir;
    // Chooses the move rule from data[0] and layer 61, as described above.
    if (piece.data[0] == 1) {
      dir = chooseTarget(chase, piece);
    } else if (piece.layerId == 61 && chase) {
      // A Hector chases only once the player has left the cell where it was last grabbed. While a
      // grab is playing it does not move.
      if (!playerOut && (lastPlayerPos[0] != player.position[0] || lastPlayerPos[1] != player.position[1])) {
        dir = chooseDirection(piece, true);
      } else if (piece.row == 1) {
        dir = -1;
      } else {
        dir = chooseDirection(piece, false);
      }
    } else {
      dir = chooseTarget(chase, piece);
    }
    if (dir != -1) {
      // The chooser has already checked the cell, so movePiece skips its free test. Speed comes
      // from data[7], and the spread works as in tryMovePlayer.
      movePiece(piece, dir, false);
      piece.row = 0;
      piece.col = dir;
      int frames = piece.parent.frameCounts[piece.row][piece.col];
      piece.code = piece.data[7];
      int slack = board.tileWidth - piece.parent.frameCounts[piece.row][piece.col] * piece.code;
      if (slack > 0) {
        piece.type = (short)(frames / slack);
      } else {
        piece.type = (short)(frames + 1);
      }
      piece.pos[0] = piece.bounds[0];
      piece.pos[1] = piece.bounds[1];
      return true;
    }
    return false;
  }

  /**
   * Keeps going straight while the next cell is free. data[6] percent of the time it turns
   * anyway. A Hector beside the player (range 1) stops and turns to grab.
   */
  private static final byte chooseDirection(SpriteNode piece, boolean chase)
  {
    int dir = piece.col;
    short x = piece.position[0];
    short y = piece.position[1];
    byte[] cell = new byte[2];
    cell[0] = (byte)x;
    cell[1] = (byte)y;
    stepPos((byte)dir, cell);
    byte nextX = cell[0];
    byte nextY = cell[1];
    boolean free = nextX >= 0 && nextY >= 0 && nextY < board.cellValues.length && nextX < board.cellValues[0].length;
    if (free) {
      free = isFreeTile(nextX, nextY);
    }
    // With the player one cell away in a straight line, the Hector stops, turns to face the player
    // in grab row 1 and makes no move.
    if (chase && !powerMode && findPlayerDir(piece.position[0], piece.position[1], (byte)1) != -1) {
      resetDirection(piece);
      return -1;
    }
    // randomRange(1, 100) < data[6] holds for values 1 to data[6] - 1, so data[6] = 20 forces a
    // turn 19 times in 100.
    if (randomRange(1, 100) < piece.data[6]) {
      free = false;
    }
    if (!free) {
      // one byte per direction already tried; -1 once all four are set
      int tried = 0;
      // The current direction is marked tried at the start, and random candidates never pick it.
      // With col 1, trying 0, 2 and 3 fills every byte, and the loop returns dir, now -1, meaning
      // no move.
      switch (piece.col) {
      case 0:
        tried |= 0xff;
        break;
      case 1:
        tried |= 0xff00;
        break;
      case 2:
        tried |= 0xff0000;
        break;
      case 3:
        tried |= 0xff000000;
        break;
      default:
        break;
      }
      int tx;
      int ty;
      int candidate;
      do {
        if (-1 == tried) {
          return (byte)dir;
        }
        dir = -1;
        tx = piece.position[0];
        ty = piece.position[1];
        for (candidate = randomRange(0, 3); piece.col == candidate; candidate = randomRange(0, 3)) {
        }
        switch (candidate) {
        case 0:
          ty--;
          tried |= 0xff;
          break;
        case 1:
          tx++;
          tried |= 0xff00;
          break;
        case 2:
          ty++;
          tried |= 0xff0000;
          break;
        case 3:
          tx--;
          tried |= 0xff000000;
          break;
        default:
          break;
        }
      } while (tx <= -1 || ty <= -1 || tx >= board.mapData[0].length || ty >= board.mapData.length || !isFreeTile(tx, ty));
      dir = candidate;
    }
    return (byte)dir;
  }

  /**
   * Returns the direction from (x, y) to the player when both share a row or column within range
   * cells, else -1. From (5, 7) with the player at (5, 5), range 2 gives 0, while range 1 gives
   * -1.
   */
  private static final byte findPlayerDir(int x, int y, byte range)
  {
    byte found = -1;
    for (byte dir = 0; dir < 4; dir++) {
      int cx = x;
      int cy = y;
      switch (dir) {
      case 0:
        {
          int delta = cy - player.position[1];
          if (cx == player.position[0] && delta > 0 && Math.abs(delta) <= range) {
            found = dir;
          }
          break;
        }
      case 1:
        {
          int delta = cx - player.position[0];
          if (cy == player.position[1] && delta < 0 && Math.abs(delta) <= range) {
            found = dir;
          }
          break;
        }
      case 2:
        {
          int delta = cy - player.position[1];
          if (cx == player.position[0] && delta < 0 && Math.abs(delta) <= range) {
            found = dir;
          }
          break;
        }
      case 3:
        {
          int delta = cx - player.position[0];
          if (cy == player.position[1] && delta > 0 && Math.abs(delta) <= range) {
            found = dir;
          }
          break;
        }
      default:
        break;
      }
    }
    return found;
  }

  /**
   * Returns the first layer-61 neighbour, checking directions 0 to 3 in order.
   */
  private static final SpriteNode findBlockingPiece(byte x, byte y)
  {
    SpriteNode found = null;
    for (byte dir = 0; dir < 4; dir++) {
      found = pieceNear(x, y, dir);
      if (found != null) {
        break;
      }
    }
    return found;
  }

  /**
   * Returns the piece in the neighbouring cell only if it is on layer 61. x and y are local
   * copies.
   */
  private static final SpriteNode pieceNear(byte x, byte y, byte dir)
  {
    switch (dir) {
    case 0:
      y--;
      break;
    case 1:
      x++;
      break;
    case 2:
      y++;
      break;
    case 3:
      x--;
      break;
    default:
      break;
    }
    SpriteNode piece = pieceAt(x, y);
    if (piece != null && piece.layerId != 61) {
      piece = null;
    }
    return piece;
  }

  private static final void resetDirection(SpriteNode piece)
  {
    setPieceState(piece, findPlayerDir(piece.position[0], piece.position[1], (byte)1));
  }

  /**
   * Row 1 is the grab row that updateMovingPieces plays for layer-61 pieces.
   */
  private static final void setPieceState(SpriteNode piece, int dir)
  {
    piece.moveDir = 0;
    piece.row = 1;
    piece.phase = 0;
    piece.col = dir;
  }

  /**
   * Picks the neighbour that is closest to the player's target cell when chasing, or farthest when
   * fleeing. The previous cell is used only as a fallback, which stops back-and-forth moves. On a
   * data[6] percent roll, or when fleeing, that memory is ignored.
   */
  private static final byte chooseTarget(boolean chase, SpriteNode piece)
  {
    byte best = -1;
    byte fallback = -1;
    int bestDistance = chase ? Integer.MAX_VALUE : Integer.MIN_VALUE;
    int reset = 0;
    short[] prev = piece.links;
    int roll = randomRange(0, 100);
    if (!chase || roll < piece.data[6]) {
      prev[0] = -1;
      prev[1] = -1;
      reset = 1;
    }
    for (byte dir = 0; dir < 4; dir++) {
      int x = piece.position[0];
      int y = piece.position[1];
      switch (dir) {
      case 0:
        y--;
        break;
      case 1:
        x++;
        break;
      case 2:
        y++;
        break;
      case 3:
        x--;
        break;
      default:
        break;
      }
      // Distance is measured to player.cells, the cell the player is walking into.
      int dist = distance(x, y, player.cells[0], player.cells[1]);
      boolean better = chase ? dist < bestDistance : dist > bestDistance;
      SpriteNode other = pieceAt((byte)x, (byte)y);
      byte tile = board.cellValues[y][x];
      if (x > -1 && y > -1 && x < board.mapData[0].length && y < board.mapData.length && better && tile != 1 && tile != 2
          && tile != 3 && tile != 33 && tile != 34 && (other == null || other == player || other == piece)) {
        // A neighbour equal to the remembered previous cell is kept only as a fallback when memory
        // is on, or after a reset when data[2] and data[3] equal the player's cell.
        if (prev[0] == x && prev[1] == y && (reset == 0 || piece.data[2] == player.position[0] && piece.data[3] == player.position[1])) {
          fallback = dir;
        } else {
          bestDistance = dist;
          best = dir;
        }
      }
    }
    if (best == -1) {
      best = fallback;
    }
    return best;
  }

  /**
   * Grid distance in which a diagonal step costs one: one is taken off the x distance when both
   * distances are nonzero. (2, 3) to (5, 7) gives 2 + 4 = 6, while (0, 0) to (3, 0) gives 3.
   */
  private static int distance(int x1, int y1, int x2, int y2) {
    int dx = Math.abs(x1 - x2);
    int dy = Math.abs(y1 - y2);
    if (dx != 0 && dy != 0) {
      dx--;
    }
    return dx + dy;
  }

  /**
   * Uses the first free slot, and does nothing if all ten are busy. Each particle starts at the
   * centre with one of two colours for kind, a random direction (6 or 7 only for kind 2) and speed
   * 1 or 2. A slot needs 7 + 5 * count ints, which is 57 for the usual count 10.
   */
  private static final void spawnEffect(int x, int y, int kind, int count, int lifetime, int stepDelay)
  {
    int slot = -1;
    for (int i = 0; i < 10; i++) {
      if (effects[i][4] == -1) {
        slot = i;
        break;
      }
    }
    if (slot != -1) {
      int color1 = 0;
      int color2 = 0;
      switch (kind) {
      case 0:
        color1 = -65536;
        color2 = -13108;
        break;
      case 1:
        color1 = -1;
        color2 = -16742145;
        break;
      case 2:
        color1 = -16777216;
        color2 = -13421773;
        break;
      case 3:
        color1 = -13108;
        color2 = -1;
        break;
      default:
        break;
      }
      effects[slot][6] = count;
      effects[slot][2] = lifetime;
      effects[slot][3] = stepDelay;
      effects[slot][0] = x;
      effects[slot][1] = y;
      int offset = 7;
      for (int m = 0; m < count; m++) {
        effects[slot][offset + 0] = 0;
        effects[slot][offset + 1] = 0;
        switch (kind) {
        case 0:
        case 1:
        case 3:
          effects[slot][offset + 3] = randomRange(0, 7);
          break;
        case 2:
          {
            int direction;
            if (randomRange(0, 1) == 1) {
              direction = 7;
            } else {
              direction = 6;
            }
            effects[slot][offset + 3] = direction;
            break;
          }
        default:
          break;
        }
        if (randomRange(0, 1) == 0) {
          effects[slot][offset + 2] = color1;
        } else {
          effects[slot][offset + 2] = color2;
        }
        effects[slot][offset + 4] = randomRange(1, 2);
        offset += 5;
      }
      effects[slot][5] = 7;
      effects[slot][4] = 8;
      timers[7] = System.currentTimeMillis();
      timers[8] = System.currentTimeMillis();
    }
  }

  /**
   * Menus outside state 17 show the logo above and a footer line below and push the items down by
   * the logo height. State 17 draws an inset box over the game instead. The footer anchor 65 is
   * Graphics.HCENTER | BASELINE.
   */
  protected static final void drawMenuScreen(Graphics g)
  {
    int top = clipY;
    int centerX = clipW >> 1;
    int height = clipH;
    if (state != 17) {
      height -= topOffset + hudFont.getHeight() / 3 * 4;
      top += topOffset;
    } else {
      int boxY = clipH >> 2;
      g.setColor(-1456896);
      g.drawRect(clipX, clipY + boxY, clipW - 1, clipH - (clipH >> 1));
      g.setColor(0);
      g.fillRect(clipX + 1, clipY + boxY + 1, clipW - 2, clipH - (clipH >> 1) - 1);
    }
    menuState[0] = top;
    if (state != 17) {
      resources.readString((short)6, true, textBuf);
      g.setColor(-1);
      g.setFont(hudFont);
      int textX = clipX + centerX;
      int textY = clipY + clipH - hudFont.getHeight() / 3;
      g.drawString(textBuf.toString(), textX, textY, 65);
      int logoX = clipX + centerX - (menuSprite.getCount() >> 1);
      int logoY = clipY + (clipH - height >> 1) - (menuSprite.getLength() >> 1);
      menuSprite.drawAt(g, logoX, logoY, (byte)0);
      int listY = clipH - hudFont.getHeight() - blockEl.maxTileFlag;
      blockEl.drawLayer(g, clipW - blockEl.maxTileId, listY);
    }
    drawMenuItems(g, menuState[0], height);
  }

  /**
   * Centres the item block vertically and draws items one after another. The sliding item is cut
   * at scrollOffset / mode characters, so 40 px at mode 8 shows 5. Once the slide is done, the
   * selected item gets " <", its leading characters up to the sprite are blanked, and the sprite
   * is drawn there when playerVisible is set.
   */
  protected static final void drawMenuItems(Graphics g, int top, int height)
  {
    byte count = (byte)menuItems[menuSet].length;
    int blockHeight = count * textRenderer.length + (count - 1) * (textRenderer.length >> 1);
    textBuf.delete(0, textBuf.length());
    int x = 0;
    int selectedY = top + ((height >> 1) - (blockHeight >> 1)) + (textRenderer.length << 1) * menuOption;
    bigTextRenderer.layoutText(g, textBuf, x, selectedY, clipW, 0, 0, textBuf.length(), false, 0);
    int visibleChars = scrollOffset / textRenderer.mode;
    int[][] positions = new int[count][2];
    int y = top + ((height >> 1) - (blockHeight >> 1));
    for (int item = 0; item < count; item++) {
      if (item <= shownItems) {
        resources.readString(menuItems[menuSet][item], true, textBuf);
        textBuf.insert(0, "   ");
        if (timeUp && menuOption == item) {
          textBuf.append(" <");
        }
        int length = textBuf.length();
        if (item == shownItems) {
          if (visibleChars < textBuf.length()) {
            length = visibleChars;
          }
          mummyEl.drawLayer(g, scrollOffset, y - (mummyEl.maxTileFlag - textRenderer.length));
          playerEl.drawLayer(g, scrollOffset + mummyEl.maxTileId, y - (mummyEl.maxTileFlag - textRenderer.length));
        }
        if (timeUp && menuOption == item) {
          visibleChars = (scrollOffset + (playerEl.maxTileId >> 1)) / textRenderer.mode;
          for (int c = 0; c < visibleChars; c++) {
            if (c < textBuf.length()) {
              textBuf.setCharAt(c, ' ');
            }
          }
        }
        menuState[0] = y;
        int width = length * textRenderer.mode;
        int centeredX = clipX + (clipW >> 1) - (width >> 1);
        textRenderer.layoutText(g, textBuf, 4, y, 0, 0, 0, length, false, 0);
        if (timeUp && menuOption == item && playerVisible) {
          playerEl.drawLayer(g, scrollOffset + 4, y - (playerEl.maxTileFlag >> 1));
        }
        positions[item][0] = centeredX;
        positions[item][1] = y;
        y += textRenderer.length << 1;
      }
    }
  }

  /**
   * Key 2 moves up and key 8 down, wrapping within min to count - 1. In state 16 (min 1, count 3),
   * moving up from 1 wraps to 2.
   */
  protected static final void moveSelection(int key, byte count, byte min)
  {
    byte previous = menuOption;
    if (key == 2) {
      menuOption--;
    } else if (key == 8) {
      menuOption++;
    }
    if (menuOption < min) {
      menuOption = (byte)(count - 1);
    } else if (menuOption >= count) {
      menuOption = min;
    }
    if (previous != menuOption) {
      input.refresh();
    }
  }

  /**
   * Splits milliseconds into minutes and seconds: 95000 gives 1 and 35.
   */
  protected static final void extractTime(long millis, byte[] parts) {
    long seconds = millis / 1000L;
    parts[0] = (byte)(int)(seconds / 60L);
    parts[1] = (byte)(int)(seconds % 60L);
  }

  /**
   * Reads record 1 of store "level": nine ints, then nine UTF names, and blank names become
   * "AAA-00". Opening does not create the store, so any failure is printed and the arrays keep
   * their previous contents.
   */
  protected static final void loadHighScores()
  {
    try {
      RecordStore store = RecordStore.openRecordStore("level", false);
      byte[] record = store.getRecord(1);
      if (record != null) {
        ByteArrayInputStream stream = new ByteArrayInputStream(record);
        DataInputStream data = new DataInputStream(stream);
        for (int i = 0; i < 9; i++) {
          scoreValues[i] = data.readInt();
        }
        for (int i = 0; i < 9; i++) {
          scoreNames[i] = data.readUTF();
          if (scoreNames[i].trim().equals(""))
            scoreNames[i] = "AAA-00";
        }
        data.close();
        stream.close();
      } else {
        for (int i = 0; i < 9; i++) {
          scoreValues[i] = 0;
          scoreNames[i] = "AAA-00";
        }
      }
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Writes the same layout loadHighScores reads into record 1, and errors are ignored.
   */
  protected static final void saveHighScores() {
    try {
      RecordStore store = RecordStore.openRecordStore("level", true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(stream);
      for (int i = 0; i < 9; i++) {
        data.writeInt(scoreValues[i]);
      }
      for (int i = 0; i < 9; i++) {
        data.writeUTF(scoreNames[i]);
      }
      data.flush();
      byte[] bytes = stream.toByteArray();
      store.setRecord(1, bytes, 0, bytes.length);
      data.close();
      stream.close();
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  protected static void setupScrollText(short textId) {
    textBuf.setLength(0);
    resources.readString(textId, false, textBuf);
    // rowBuf holds the offsets of the line separators found in textBuf
    rowBuf.setLength(0);
    int length = textBuf.length();
    for (int i = 0; i < length; i++) {
      char c = textBuf.charAt(i);
      if (c == '$' || c == '\u00ac') {
        rowBuf.append((char)i);
      }
    }
    scrollY = (short)clipH;
    firstRow = 0;
    rowHeight = (short)(textRenderer.length + (textRenderer.length >> 1));
    visibleRows = (short)(clipH / rowHeight + 1);
    scrollStep = -2;
  }

  /**
   * Marks the trap's block to play its animation (timer -1). Its action runs when
   * updateTrapTimers reaches the last frame.
   */
  private static void scoreTrap(short slot) {
    // Scores data[2] points and starts the block animation. The trap's action comes later.
    blockPieces[slot].timer = -1L;
    score += player.data[2];
    checkExtraLife();
  }

  /**
   * Trap effects by mode: 0 adds data[4] ms of time, 1 adds data[3] points, 2 opens the exit, 3
   * lights the power pickup, 4 releases a mummy.
   */
  private static void triggerBlockAction(SpriteNode block) {
    switch (block.row) {
    case 0:
      playSound((short)47, false);
      startClockBlink(4000L);
      levelTime += (long)player.data[4];
      break;
    case 1:
      playSound((short)47, false);
      score += player.data[3];
      checkExtraLife();
      break;
    case 2:
      playSound((short)47, false);
      exitOpen = true;
      redrawStatusBar = true;
      break;
    case 3:
      playSound((short)47, false);
      blinkOn = true;
      redrawStatusBar = true;
      break;
    case 4:
      {
        // The mummy goes to the right of the block, or failing that up and to the right. Each cell
        // is rejected if taken or if the player is within two cells in a line. Otherwise a random
        // free cell from four left to one right and two up to one down is used, and none found
        // means no mummy.
        playSound((short)47, false);
        int[] cell = new int[2];
        cell[0] = block.position[0] + 1;
        cell[1] = block.position[1];
        if (!isFreeTile(cell[0], cell[1]) || findPlayerDir(cell[0], cell[1], (byte)2) != -1) {
          cell[0] = block.position[0] + 1;
          cell[1] = block.position[1] - 1;
          if (!isFreeTile(cell[0], cell[1]) || findPlayerDir(cell[0], cell[1], (byte)2) != -1) {
            int minX = block.position[0] - 4;
            int minY = block.position[1] - 2;
            cell = findFreeTile(minX, block.position[0] + 1, minY, block.position[1] + 1);
          }
        }
        if (cell[0] != -1) {
          spawnPiece((byte)cell[0], (byte)cell[1], (short)60, (short)0);
        }
        break;
      }
    default:
      break;
    }
  }

  /**
   * Starts the big-clock blink for duration ms, timed on timer 9. Timer 0 drives the 500 ms
   * toggle.
   */
  private static final void startClockBlink(long duration) {
    blinkText = true;
    playerVisible = true;
    timers[9] = System.currentTimeMillis();
    timers[0] = System.currentTimeMillis();
    clockBlinkTime = duration;
  }

  /**
   * Keeps one boolean in store "SOUND", adding record 1 the first time and replacing it afterward.
   * The menu label is refreshed, and sound stops when switched off.
   */
  protected static final void saveSoundSetting() {
    try {
      RecordStore store = RecordStore.openRecordStore("SOUND", true);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(stream);
      data.writeBoolean(soundOn);
      data.flush();
      byte[] bytes = stream.toByteArray();
      if (store.getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
      data.close();
      stream.close();
      store.closeRecordStore();
      updateSoundMenu();
      if (!soundOn) {
        stopSounds();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Swaps the string id of item 1 in menu set 0 to match soundOn.
   */
  protected static final void updateSoundMenu() {
    if (soundOn) {
      menuItems[0][1] = 38;
    } else {
      menuItems[0][1] = 37;
    }
  }
}
