package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.Level;
import com.quarotix.j2me.games.engine.LevelLoader;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.SpriteBase;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TextGlyphs;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.engine.TileLayer2;
import com.quarotix.j2me.games.engine.TileMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the game-loop thread body, and Listener lets the level loader and the download
 * in state 40 report progress through setMaximum and setProgress.
 */
public final class FourthSealGame extends GameScene
implements Runnable, Listener
{
    /**
     * These negative cell values, together with 1 and the value in WALL_TILE, are the set that
     * tryMove treats as blocking; tryMove compares against the literals, so changing a constant
     * here does not change movement.
     */
    protected static final byte stateCodeA = (byte) -25;
    protected static final byte WALL_TILE = (byte) -26;
    protected static final byte stateCodeC = (byte) -37;
    protected static final byte stateCodeD = (byte) -39;
    protected static final byte stateCodeE = (byte) -127;
    protected static final byte stateCodeF = (byte) -4;
    protected static final byte stateCodeG = (byte) -2;
    protected static final byte stateCodeH = (byte) -9;
    protected static final byte stateCodeI = (byte) -10;
    protected static final byte KEY_BACK = (byte) -11;

    protected static final char digitFive = '5';
    protected static final char CHEAT_KEY = '4';

    /**
     * While this is true the game thread sleeps in 50 ms steps at the top of every loop pass, so
     * nothing is updated or handled until it is cleared again.
     */
    protected static boolean isLoaded = false;
    protected static long frameStartTime = 0L;
    protected final static String resourceKeyA = "a";
    protected final static String resourceKeyB = "b";
    protected final static String resourceKeyC = "c";
    /**
     * changeState cases 38 and 40 open these same paths and append the same query text as literals
     * instead of through these constants.
     */
    protected final static String customTextPath = "/custom.txt";
    protected final static String urlFilePath = "/url.txt";
    protected final static String urlKeyQuery = "?key=";

    /**
     * Set by changeState(39) before it shows the MIDlet's options screen; the game thread then
     * blocks until this is cleared again.
     */
    protected static boolean musicPlaying = false;
    /**
     * Outcome of the download in state 40: set to 1 before connecting, kept at 1 when
     * importResource returns a non-negative value, 3 after any exception. Screen 41 picks its
     * message from this value.
     */
    protected static int loadResult = 1;
    /**
     * Current hero action mode written only by setState; run, updateFrame and the key handlers
     * branch on it, for example 1 walking, 2 approaching a target, 3 entering a key sequence, 5
     * and 8 playing an attack animation.
     */
    protected static byte gameMode = 0;
    /**
     * setState copies the old gameMode here before changing it; the combat menu's last entry
     * resumes this value for modes other than 0, 2 and 3.
     */
    protected static byte fallbackState = 0;

    /**
     * Text ids shown as floating messages: indexes 0 and 2 follow the attack outcomes of the same
     * number, and index 3 is shown when the attack window closes with the hero in melee mode.
     */
    public static final short[] skillIcons = {21, 44, 124, 14};
    /**
     * Circular queue of byte pairs {key code, 1 for press or 2 for release} filled by pressKey and
     * releaseKey; the enqueue and dequeue code uses rows 0 to 14.
     */
    protected static byte[][] keyEvents = null;
    protected static int queueWrite = 0;
    protected static int queueRead = 0;

    // Rule records loaded from /gamerules.bin.
    protected static short[] ruleData = null;
    /**
     * Rule record ids arranged as [group][row]; a negative entry is an empty cell that the grid
     * draws as a plain strip and that cursor movement skips.
     */
    protected static short[][] cellTable = null;
    /**
     * For each group, the first row that is not yet placed, or the group length when every row is;
     * recalcStats recomputes it and the grid uses it as the only row placement can reach.
     */
    protected static byte[] freeRows = null;
    /**
     * Copied into freeRows at the start of restoreGame before the saved placements are read.
     */
    protected static byte[] startFreeRows = null;
    /**
     * One string id per group, drawn as the column titles of the grid; its length also bounds
     * cursor row moves, so it has to match cellTable.length.
     */
    protected static short[] groupNameIds = null;
    /**
     * For each key sequence index, the (group, row) cell whose placement unlocks that sequence in
     * advanceSequence.
     */
    protected static short[][] sequenceCells = null;
    /**
     * Rows of {group, row, hero level at placement}; only the first placedCount rows are live, and
     * isPlaced, lookupCellValue and saveGame scan just those.
     */
    protected static short[][] placedCells = null;
    protected static byte placedCount = 0;
    /**
     * restoreGame starts placedCount from this value before reading the saved placements.
     */
    protected static byte currentLevel = 0;
    /**
     * Per item: {rule record id, minimum value, maximum value, bonus, equip slot index};
     * carriedItems and equipSlots store indexes into this table.
     */
    protected static short[][] itemStats = null;
    /**
     * Per-level tables read as bonusTable[0][statRow][level]: row 0 is the health maximum, row 8
     * the second bar's maximum, row 9 the experience thresholds, rows 10 to 13 the regeneration
     * periods and amounts.
     */
    protected static short[][][] bonusTable = null;
    protected static short[] itemCounts = null;
    protected static short[][] eventTable = null;

    protected static Level scene = null;
    /** The board map, with its camera offset. */
    protected static TileMap board = null;
    /**
     * Copy of board.cellValues taken when a level starts; restoreGame copies it back when the
     * saved level equals the one already loaded, undoing all cell marks made since.
     */
    protected static byte[][] boardBackup = null;

    /** The player's sprite node. */
    protected static SpriteNode hero = null;
    /**
     * Animation sheet of the hero; hero.data is this sheet's layerWidths array and
     * setWalkFrameTimes rewrites its walk rows.
     */
    protected static TileLayer heroSheet = null;
    /** The bar drawn above each enemy. */
    protected static SegmentedBar enemyBar = null;

    /**
     * For each entry of dropTileIds, up to ten {column, row} cells holding that value, found by
     * buildLookupTables; dropCounts holds how many are filled.
     */
    protected static short[][][] dropSlots = null;
    protected static byte[] dropCounts = null;

    /**
     * For each goalTileIds entry, the {column, row} of the last matching cell found; updateUnits
     * sends the hero there when it arrives on the matching teleport tile.
     */
    protected static short[][] goalTiles = null;
    /**
     * Target origin of the view scroll in state 43; currentPos is the origin being painted and
     * moves one cell per axis toward this value.
     */
    protected static short[] lastPos = new short[2];
    protected static short[] currentPos = new short[2];
    /**
     * Timer slot allocated when state 43 starts and released when it ends; it paces the 80 ms
     * scroll steps.
     */
    protected static short lastIndex = -1;

    /**
     * Key state array taken from the canvas each frame in updateFrame; handleKeyMove reads entries
     * 2, 4, 6 and 8 as the four directions.
     */
    protected static boolean[] keysPressed = null;
    /**
     * Item indexes the player carries but has not equipped; carriedCount says how many leading
     * entries are live, and removing one shifts the rest left.
     */
    protected static byte[] carriedItems = null;
    protected static byte carriedCount = 0;
    /**
     * Equipped item per slot, -1 meaning empty. The array starts as zeros, and restoreGame sets
     * all three to -1 before reading saved values.
     */
    protected static byte[] equipSlots = new byte[3];
    /**
     * Selected carried entry on the slot screen, or -1 when none is selected yet; changeState(14)
     * and the slot key handler bring it back into range.
     */
    protected static byte carriedIndex = -1;
    /**
     * Set by run to 100 times the milliseconds between screen refreshes, or 5000 when no refresh
     * happened; dividing it by an animation's percentDone gives each step delay.
     */
    protected static int baseDelay;

    /**
     * Units found by collectNearby or chosen for an attack; enemyCount says how many leading
     * entries are valid, and startLevel allocates twenty slots.
     */
    protected static SpriteNode[] enemies = null;

    /**
     * Unit the hero is fighting; applyDamage clears it when that unit dies, and many combat paths
     * test it for null before use.
     */
    protected static SpriteNode target = null;
    /**
     * Index into enemies of the unit marked in target-selection state 17; keys 4 and 6 wrap it
     * around enemyCount.
     */
    protected static byte activeSpriteIndex = -1;

    protected static byte enemyCount = 0;
    /**
     * Key sequences per action index; a null entry means that index has no sequence.
     */
    protected static short[][] keySequences = null;
    protected static short[][] comboSequences = null;

    /**
     * Per action index, whether the second (comboSequences) sequence still matches the keys
     * entered so far; sequenceOpen does the same for keySequences.
     */
    protected static boolean[] comboOpen = null;
    protected static boolean[] sequenceOpen = null;
    /**
     * Position of the next key within the sequences; -1 before the first key of a window.
     */
    protected static byte keyIndex = -1;

    /**
     * Percentage step used by the combo bar; state 16 sets it to 100 divided by resultCode, and
     * the ranged path and state 28 set 100.
     */
    protected static short comboCount = 0;
    /**
     * Result of sequence entry: -3 idle, -2 nothing matched, -1 partway through, -4 failed and
     * reset, or a non-negative action index once a sequence is complete.
     */
    protected static short actionCode = -3;
    /**
     * Action index of the last completed sequence, shown for one second after deadline as the
     * notice in the HUD.
     */
    protected static short defendPhase = -3;
    /**
     * True when the last completed action came through the second sequence; the HUD notice then
     * shows the drop list instead of the action's sprite.
     */
    protected static boolean flashFromTop = false;
    /**
     * Set by a blocked enemy strike in state 15 when cell (3, 4) is placed; while set, only key
     * sequence 23 is accepted.
     */
    protected static boolean chargeActive = false;
    /**
     * True once a second (combo) sequence has been completed; executeTurn then reads the skill
     * from the record's sub-field and state 4 picks its animation row from the record's table.
     */
    protected static boolean dialogOpen = false;
    /**
     * Interactive object picked with key 1 in state 12 and handled when the interaction timer of
     * state 25 runs out; capturedKind (0 to 2) decides which placed cell is needed to use it.
     */
    protected static TileLayer2 capturedPiece = null;
    protected static byte capturedKind = 0;

    /**
     * Set only when the picked object stood on tile 5, 6 or 7; only then does the handling in run
     * apply the object's bonuses and play track 5.
     */
    protected static boolean needsRedraw;

    protected static Random random = new Random();
    /**
     * A quarter of a tile in pixels; once a moving unit has gone this far from its start, its walk
     * row switches by the destination cell.
     */
    protected static int quarterTileWidth = 0;
    protected static int quarterTileHeight = 0;
    /**
     * Shared output of rollAttack and resolveAttack: [0] the outcome (0 blocked, 1 hit, 2 missed)
     * and [1] the damage on a hit.
     */
    protected static short[] attackResult = new short[2];

    /**
     * String ids of the score-panel labels, [row][column], matched with labelKeyRefs, which holds
     * the hero.data index shown under each label.
     */
    protected static short[][] labelKeys = null;
    protected static short[][] labelKeyRefs = null;
    /**
     * Scratch values for the score panel, filled from hero.data each time drawScorePanel runs.
     */
    protected static short[][] labelValues = new short[2][3];

    // Instancia única.
    protected static FourthSealGame instance = null;

    /**
     * Current screen and game state; only changeState is meant to move it, although a few states
     * assign it directly so code in the middle of a transition sees the new value.
     */
    protected byte screenMode = -1;
    /**
     * State to go back to after an overlay; changeState records the old screenMode here unless
     * that mode is one of the overlays.
     */
    protected byte returnState = -1;
    /**
     * Resource store used for every string and sprite this class loads.
     */
    protected ResourceStore textFormatter = null;

    /**
     * The loop in run keeps going while this field is non-null.
     */
    protected Thread gameThread = null;
    /**
     * Read by the main menu, which only reacts to keys while it is true; entering state 5 ends
     * with it set.
     */
    protected boolean exitRequested = false;
    protected boolean finished = false;
    protected boolean active = false;

    /**
     * Reused for several waits: changeState(9) busy-waits until two seconds after it, state 4 sets
     * it on entry, and tryConsumeCharge uses it as the charge cooldown start.
     */
    protected static long lastMoveTime = 0L;
    /**
     * Start of the current regeneration period for hero.data[13] in play state 12.
     */
    protected static long elapsedTime = 0L;
    /**
     * Time state 23 started, after which the game-over menu follows 1.5 s later; the attack key
     * also records it.
     */
    protected static long deadlineStart = 0L;
    /**
     * Start of the key-entry window in state 16; subtracting hero.data[2] from it makes the window
     * close on the next pass.
     */
    protected static long attackStart = 0L;
    protected static long lastChargeTime = 0L;
    protected static long accumTime = 0L;
    /**
     * Last toggle of the blinking target marker in state 17.
     */
    protected static long markerBlinkTime = 0L;
    /**
     * Last time the slot-10 equipment gave its regeneration in the combat states.
     */
    protected static long delayUntil = 0L;
    protected static long startTime = 0L;
    /**
     * Start time of several things: the current overlay or menu, used to measure pause length, and
     * the regeneration period of hero.data[16].
     */
    protected static long lastCheckTime = 0L;
    /**
     * Length of the last pause in ms, added to other units' timers when combat resumes in state
     * 15.
     */
    protected static long lastSaveTime = 0L;
    protected static long elapsed = 0L;
    /**
     * When the current camera shake started; the shake stops one second later.
     */
    protected static long lastHitTime = 0L;
    protected static long lastChaseTime = 0L;
    /**
     * Time the last key sequence completed; the HUD shows the notice for one second after it.
     */
    protected static long deadline = 0L;

    /**
     * While true, the combat states jitter the camera around savedCamera, which holds the offset
     * saved when the shake started.
     */
    protected static boolean cameraShaking = false;

    protected static int[] savedCamera = new int[2];

    /**
     * Toggled every 500 ms in state 4 so the prompt under the title blinks.
     */
    protected boolean blinkState = true;

    // Viewport dimensions.
    protected static int viewX = 0;
    protected static int viewY = 0;
    protected static int screenWidth = 0;
    protected static int screenHeight = 0;
    /**
     * Selected entry of the current menu, used with menuIndex to index menuTexts and menuEnabled.
     */
    protected byte menuEntry = 0;
    protected byte menuIndex = 0;

    protected SpriteBase splashImage = null;
    protected SpriteBase introImage = null;
    protected SpriteBase upperLogo = null;
    protected SpriteBase babelLogo = null;
    protected SpriteBase confirmPanel = null;
    protected TileLayer portraitSprite = null;
    protected TileLayer arrowSprite = null;
    protected TileLayer hintPanel = null;

    /**
     * Bitmap fonts; the drawing code uses a TextGlyphs' mode as its glyph width and its length as
     * its line height.
     */
    protected static TextGlyphs textGlyphs = null;
    protected static TextGlyphs font = null;
    protected static TextGlyphs hudFont = null;

    protected static Font mainFont = null;
    protected static Font systemFont = null;
    protected static Font bodyFont = null;

    /**
     * String ids of menu entries as [menu][entry]; the value at [0][1] doubles as the music
     * switch, 183 meaning on and 182 off, and [4][3] is kept equal to it.
     */
    protected static short[][] menuTexts = null;
    /**
     * Whether each menu entry can be chosen, same shape as menuTexts; the select key is ignored on
     * a disabled entry.
     */
    protected boolean[][] menuEnabled = null;
    protected TileLayer cellSprite = null;
    protected TileLayer boardPanel = null;
    protected TileLayer digitSprite = null;
    SegmentedBar bar = null;

    protected String dialogText = null;
    protected String hintText = null;
    /**
     * Grid cursor {group, row within group, blink phase}; the cell under it is drawn only while
     * the blink phase is 1.
     */
    protected short[] cursor = null;
    protected SpriteBase cursorIcon = null;
    /**
     * First of the three grid rows shown for every group; it is kept one above the cursor row, or
     * 0.
     */
    protected short firstVisibleRow = 0;

    /**
     * Shared scratch buffers for strings; most drawing helpers overwrite both, so their content
     * never outlives the call that filled it, except logBuffer between layoutText and the
     * scrolling-text screens.
     */
    protected static StringBuffer textBuffer = null;
    protected static StringBuffer logBuffer = null;

    protected GameInput canvas = null;
    protected FourthSealMIDlet midlet = null;
    protected int currentPiece = 0;

    protected SpriteBase buttonIcon = null;

    /**
     * HUD layout computed when a level is loaded in changeState(13), in screen pixels.
     */
    protected int hudTop = 0;
    protected int hudLeft = 0;
    protected int countersY = 0;
    protected int countersX = 0;
    protected int iconsX = 0;
    protected int iconsY = 0;
    protected int lowerBarY = 0;
    /**
     * Vertical slide offset of the HUD bars: set to a font height when combat opens, to minus two
     * heights when play resumes, and moved one pixel toward 0 every 25 ms by run.
     */
    protected int hudShiftY = 0;
    protected int rightX = 0;

    /**
     * In states 15 and 25 the ms left before the timer runs out, computed each paint; in state 16
     * the ms elapsed since attackStart.
     */
    protected short remainingTime = 0;

    /**
     * Level queued to load next, or -1 when none is queued; updateFrame acts on it and
     * changeState(13) consumes it.
     */
    protected static short nextLevel = 0;
    protected static short levelNumber = 0;
    /**
     * Taken from soundIds for the loaded level, and loaded into the string cache as a one-id
     * range.
     */
    protected static short currentTrack = -1;

    protected static boolean cheatEnabled = false;
    protected static short[] singleSkill = new short[1];

    protected static short selectedEntry = -1;
    protected static boolean blinkOn;

    /**
     * Divisor for comboCount when the key window opens in state 16; it must not be 0.
     */
    public static int resultCode;
    // holds a start time while running and an elapsed time while paused
    protected static long baseTime = System.currentTimeMillis();

    /**
     * Resource id of each level, indexed by levelNumber and passed to loadLevel.
     */
    protected final static short[] levelTrackIds =
    {
        (short) 0x124, (short) 0x125,
        (short) 0x126, (short) 0x127,
        (short) 0x128, (short) 0x129,
        (short) 0x12a, (short) 0x12b,
        (short) 0x12c, (short) 0x121,
        (short) 0x122, (short) 0x123
    };

    /**
     * Indexed by level number for currentTrack; tryMove and callListener also compare cell values
     * against its entries.
     */
    protected static short[] soundIds = null;
    /**
     * Cell values gathered into dropSlots; callListener clears all cells of a group when the tile
     * given in soundIds at the same index is triggered.
     */
    protected static short[] dropTileIds = null;
    protected static short[] teleportTileIds = null;
    protected static short[] goalTileIds = null;
    /**
     * Stats rebuilt from bonusTable for the current level by recalcStats; rule effects of kinds 4
     * to 7 then add to it.
     */
    protected static short[] baseStats = new short[9];
    /**
     * Indexed by level number for the header string id, and by stat number for a stat row in
     * applyEffect's hero branch.
     */
    protected static short[] levelOrder = null;
    /**
     * Maps a rule slot's stat number to the stat row it draws on: attackTable for the hero in
     * applyRuleEffects, altDefs for the target.
     */
    protected static short[] attackTable = null;
    protected static short[] altDefs = null;
    /**
     * Floating texts as rows {x, y, value, icon, rise, kind, timer slot}; only the first
     * effectCount rows are live and addEffect fills the next.
     */
    protected static short[][] effectRows = null;
    protected static int effectCount = 0;
    /**
     * Timer slot that paces the 40 ms rise of floating texts, allocated when state 12 is first
     * entered.
     */
    protected static short effectSlot = -1;
    /**
     * Set when the player leaves the game from a menu; paintScreen draws nothing and the next loop
     * pass clears it and goes to the main menu.
     */
    protected boolean chasePending = false;
    /**
     * True while a grid placement is owed: the grid then lets the cursor reach only each group's
     * next free row and offers confirmation.
     */
    protected static boolean hasItem = false;
    /**
     * Set on a level-up so later kills cannot give a second one; it is saved and restored with the
     * game.
     */
    protected static boolean levelUpPending = false;
    /**
     * True while changeState(9) busy-waits on entry; the grid hides its footer text during that
     * time.
     */
    protected boolean busy = false;
    /**
     * Set by damageHero when health drops below 1; updateFrame then removes the hero and goes to
     * state 23, and key handling stops.
     */
    private static boolean gameOver = false;
    /**
     * Three lines per chapter, each {icon, text id}, drawn by state 29.
     */
    protected static short[][] chapterLines = null;
    /**
     * Per chapter {delay ms, next state, tile that triggers it, tile passed to callListener}; next
     * state 0 returns, a positive value is a state, and a negative value chains to chapter -value.
     */
    protected static short[][] chapterEvents = null;

    /**
     * Time of the last paint; updateUnits compares it with each unit's last step, so movement
     * advances only as fast as frames are painted.
     */
    private long lastPaintTime;
    private long lastActionTime;
    private boolean choiceVisible;
    private long animStartTime;
    private boolean iconBlinkOn = true;
    private long fadeStartTime;
    private long blinkTime;
    private boolean barBlinkOn;
    private long lastBlinkTime;
    private long idleTime;

    /**
     * Tell the help screen (state 31) where to return: ready leads to the grid, canSkip to the
     * slot screen, neither to returnState.
     */
    private static boolean ready = false;
    private static boolean canSkip = false;

    protected static short chapterIndex = 0;
    protected static boolean paused2 = false;
    protected static boolean eventPending = false;
    protected static long eventStart = 0L;
    /**
     * Set by drawSummary once the item card has been painted, so state 26 starts its four-second
     * wait only after the card is on screen.
     */
    protected static boolean autoSave = false;
    protected static boolean pageDrawn = false;
    protected static short scrollY = 0;
    /**
     * Pixels added to scrollY on each pass of the scrolling-text states; negative values move text
     * up, and key presses and releases double and halve it.
     */
    protected static short scrollStep = 0;
    protected static short firstLine = 0;
    protected static short lineSpacing = 0;
    protected static short visibleLines = 0;
    protected static boolean textComplete = false;

    /**
     * Dead units still blinking out, keyed by their flags; run toggles their visibility and
     * removes them when their countdown ends.
     */
    private static ShortMultiMap fadingUnits = new ShortMultiMap();
    /**
     * Units killed since the level started; deadCount counts them, and actorCount is the part
     * already written by the last save.
     */
    private static SpriteNode[] actors = null;
    private static byte actorCount = 0;
    private static byte deadCount = 0;
    /**
     * Objects taken off the board, either collected or cleared by callListener; removedItemCount
     * counts them and itemCount is the saved part.
     */
    private static GameObjectRegistry[] items = null;
    private static byte itemCount = 0;
    private static byte removedItemCount = 0;
    /**
     * Objects lifted off tile-11 cells when the hero steps on tile 9, put back by tile 10 once
     * their cell is empty.
     */
    private static TileLayer2[] liftedEntities = null;
    private static byte liftedCount = 0;
    private static byte savedLiftedCount = 0;
    /**
     * Cells changed by replaceCellValue since the last save, keyed by packed coordinate with the
     * old value; saveGame moves the keys into savedCellChanges.
     */
    private static ShortMultiMap unsavedCellChanges = null;
    private static ShortMultiMap savedCellChanges = null;
    /**
     * Set by executeTurn just before a refresh so the next paint only redraws the HUD; paintScreen
     * clears it.
     */
    private static boolean inBattle = false;
    /**
     * True while health is below a quarter of its maximum; run then toggles animated every 250 ms
     * so the health bar blinks.
     */
    private static boolean lowHealth = false;
    private static boolean animated = true;
    private static long blinkStart = 0L;
    /**
     * Amount reversals queued by rule slots with duration 1 during one executeTurn, applied at the
     * end of that turn.
     */
    private static short[][] pendingReversals = null;
    private static byte pendingCount = 0;
    /**
     * Timed entries touched during the current turn as {entry index, owner key, 1 if refreshed or
     * 0 if new}; executeTurn settles and clears them.
     */
    private static short[][] activeSlots = null;
    private static byte activeCount = 0;
    private static short[] recordBuffer = null;
    /**
     * Timed effect entries per entity flag, eleven shorts each: {owner side, stat, unused, kind,
     * amount, interval, duration, timer slot, tick slot, reversal flag, index}.
     */
    private static ShortMultiMap timedEffects = null;
    /**
     * Timer slots: a negative value is free, otherwise the time the slot was taken or last reset;
     * allocateSlot and releaseSlot manage them.
     */
    protected static long[] cooldownTimes = null;
    /**
     * Key code that opens the combat menu from states 15, 16 and 18.
     */
    protected static short weaponId = 0;
    /**
     * Length in ms of the attack and interaction timers, set from the record of cell (1, 3) and
     * lowered by item 8 in slot 2.
     */
    protected static short bonusScore = 0;
    protected static short armorId = 0;
    /**
     * Chosen in menu 34; when no save exists, restoreGame starts at level 0 with true, or at
     * fallbackSlot with a starter kit with false.
     */
    protected static boolean autoMode = true;
    /**
     * Difficulty flag chosen from menu 6: resolveAttack raises enemy damage by half while it is
     * set.
     */
    protected static boolean actionFlag = false;

    /**
     * Height of the band drawn over the scene in fade states 36 and 37; run changes it by 10 every
     * 40 ms.
     */
    protected static int fadeLevel = 0;
    protected static int fadeTarget = 0;

    /**
     * Clip width and clip X saved on entering a fade state, used as the band's width and position.
     */
    protected static int savedW = 0;
    protected static int savedH = 0;

    protected static int cursorDepth = 0;

    /**
     * Loose player for single MIDI files started by playMidi; the preloaded level tracks live in
     * midiPlayers.
     */
    protected static Player bgmPlayer = null;
    protected static boolean midiEnabled = true;
    /**
     * True once the menu music has been started through playMidi, so menus restart bgmPlayer
     * instead of creating it again.
     */
    protected static boolean midiLoaded = false;

    private static long exitTime;
    /**
     * Track index in midiPlayers to play for each action code when it executes.
     */
    protected static byte[] actionTracks = null;

    /**
     * Resource paths of the level tracks that loadMusic turns into players.
     */
    protected static String[] midiPaths = null;
    protected static Player[] midiPlayers = null;
    /**
     * Index of the track last started through switchTrack, or -1 when none.
     */
    protected static short activeMusicIndex = -1;
    /**
     * Level to start when there is no save and autoMode is false.
     */
    protected static short fallbackSlot = 0;

    /**
     * Units whose saved cell was taken during restoreGame: {id, packed cell}, retried by
     * resolvePendingLoads.
     */
    private static short[][] delays = null;

    /**
     * Screen mode seen by the previous action key; state 29 only reacts when the previous key was
     * also handled in 29.
     */
    protected static byte lastStateCode = -1;

    /**
     * Protected so code goes through getInstance, which keeps the single instance in the static
     * field.
     */
    protected FourthSealGame() {}

    /**
     * <p>getInstance.</p>
     *
     * @return a {@link com.quarotix.j2me.games.fourthseal.FourthSealGame} object
     */
    public static FourthSealGame getInstance()
    {
        // Crea la instancia la primera vez.
        if (FourthSealGame.instance == null) FourthSealGame.instance = new FourthSealGame();
        // Every static helper reaches instance fields through instance, so this has to run before
        // any of them.
        return FourthSealGame.instance;
    }

    /**
     * <p>requestExit.</p>
     */
    public void requestExit()
    {
        // The main menu handles keys only while this flag is true, and entering or leaving state 5
        // also rewrites it.
        exitRequested = true;
    }

    /**
     * <p>isFinished.</p>
     *
     * @return a boolean
     */
    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Plays one MIDI resource once through a new bgmPlayer after closing the previous one and
     * stopping the level track, so only one source sounds. Any exception turns music off for the
     * rest of the session.
     */
    private static final void playMidi(String path)
    {
        // Music only plays when midiEnabled is set and menuTexts[0][1] is 183; menuTexts must
        // already be loaded or this line throws outside the try.
        if (midiEnabled && (FourthSealGame.menuTexts[0][1] == 183)) try
        {
            // The previous loose player is deallocated and closed before a new one is created.
            if (FourthSealGame.bgmPlayer != null)
            {
                // Libera el player previo.
                FourthSealGame.bgmPlayer.deallocate();
                FourthSealGame.bgmPlayer.close();
            }

            // Stops the indexed track that is playing, slot 0 included.
            if (midiPlayers != null && (FourthSealGame.activeMusicIndex > -1) && (midiPlayers[FourthSealGame.activeMusicIndex].getState() == Player.STARTED))
            {
                // Only a track in the STARTED state is stopped; its resources are kept for later
                // reuse.
                midiPlayers[FourthSealGame.activeMusicIndex].stop();
            }

            // The stream is looked up through the singleton's class, so instance has to exist; the
            // media type given lets the platform pick its MIDI decoder.
            bgmPlayer = Manager.createPlayer(FourthSealGame.instance.getClass().getResourceAsStream(path), "audio/midi");
            FourthSealGame.bgmPlayer.prefetch();
            FourthSealGame.bgmPlayer.realize();
            // A loop count of 1 plays the file once.
            FourthSealGame.bgmPlayer.setLoopCount(1);
            FourthSealGame.bgmPlayer.start();
        }
        catch (Exception e)
        {
            // Desactiva la música para evitar errores futuros.
            FourthSealGame.midiEnabled = false;
        }
    }

    /**
     * Plays one preloaded level track by index, closing the loose menu player first so the two
     * never overlap; index comes from actionTracks or is 5 for a collected object.
     */
    private void switchTrack(short index)
    {
        if (FourthSealGame.midiEnabled && (FourthSealGame.menuTexts[0][1] == 183))
        {
            // midiPlayers is built by loadMusic in startLevel, so this needs a level to have been
            // loaded.
            Player player = midiPlayers[index];
            try
            {
                if (FourthSealGame.bgmPlayer != null)
                {
                    // Libera el player MIDI suelto.
                    FourthSealGame.bgmPlayer.deallocate();
                    FourthSealGame.bgmPlayer.close();
                    FourthSealGame.midiLoaded = false;
                    FourthSealGame.bgmPlayer = null;
                }

                // Only when the index changes is the old track stopped and freed. The new one is
                // prefetched only if the old one was PREFETCHED or playing; otherwise start() is
                // left to bring it up.
                if (index != activeMusicIndex)
                {
                    if ((FourthSealGame.activeMusicIndex > -1) && (midiPlayers[FourthSealGame.activeMusicIndex].getState() == Player.STARTED))
                    {
                        midiPlayers[FourthSealGame.activeMusicIndex].stop();
                    }
                    if ((FourthSealGame.activeMusicIndex > -1) && (midiPlayers[FourthSealGame.activeMusicIndex].getState() == Player.PREFETCHED))
                    {
                        midiPlayers[FourthSealGame.activeMusicIndex].deallocate();
                        player.prefetch();
                    }
                    // Recorded so the next switch can stop and free this track.
                    activeMusicIndex = index;
                }

                // With the same index as last time, start() resumes the player from where it
                // stopped.
                player.start();
            }
            catch (Exception e)
            {
                // Desactiva la música para evitar errores futuros.
                FourthSealGame.midiEnabled = false;
            }
        }
    }

    // Stops the loose MIDI player and the preloaded track that is playing; both are kept.
    private static void stopMusic()
    {
        // Any media error is ignored, so music simply stays in whatever state it reached.
        try
        {
            if (FourthSealGame.bgmPlayer != null) FourthSealGame.bgmPlayer.stop();
            if (midiPlayers != null && (FourthSealGame.activeMusicIndex > -1)) midiPlayers[FourthSealGame.activeMusicIndex].stop();
        }
        catch (Exception e) {}
    }

    // Restarts the loose MIDI player that stopMusic stopped; the tracks start again when next called.
    private static void startMusic()
    {
        // Only the loose player restarts here; a level track is started again by the next
        // switchTrack call.
        try
        {
            if (FourthSealGame.bgmPlayer != null) FourthSealGame.bgmPlayer.start();
        }
        catch (Exception e) {}
    }

    /**
     * <p>loadMenus.</p>
     */
    protected void loadMenus()
    {
        // Loads the grid's cell sprites, arrow strips and cursor icon and prefetches the group
        // names; changeState(9) runs this if cellSprite is missing and changeState(13) after each
        // level load.
        cellSprite = (TileLayer) textFormatter.loadResource((short) 0x12d, false);
        // Sets collision state on the cell layer before dispose(), with no target and no listener.
        cellSprite.checkCollision(null, 0, (short) 0, true, true, false, null);
        // dispose() follows the setup calls on every sprite loaded in this class.
        cellSprite.dispose();
        arrowSprite = (TileLayer) textFormatter.loadResource((short) 0x12f, false);
        arrowSprite.canAccept((Listener) null);
        arrowSprite.dispose();
        // Reads each string id in groupNameIds into the shared textBuffer, one after another, so
        // groupNameIds must be loaded before this.
        for (int index = 0; index < FourthSealGame.groupNameIds.length; index++)
        {
            textFormatter.readString(FourthSealGame.groupNameIds[index], true, FourthSealGame.textBuffer);
        }
        // The cursor starts on group 0, row 0 with its blink phase visible; changeState(9) moves
        // it to a selectable cell.
        cursor = new short[3];
        cursor[2] = 1;
        cursorIcon = (SpriteBase) textFormatter.loadResource((short) 0x100, false);
        cursorIcon.canAccept((Listener) null);
        cursorIcon.dispose();
    }

    /**
     * Copies per-level stats for the hero's level, hero.data[12], from rows of bonusTable[0] into
     * hero.data: for example data[0] from row 5, data[1] from row 4 and data[15] from row 11.
     */
    private static void applyFrameData(boolean keepLevel)
    {
        short frameNum = hero.data[12];
        short[][] animData = bonusTable[0];
        hero.data[16] = animData[8][frameNum];
        hero.data[0] = animData[5][frameNum];
        hero.data[6] = animData[1][frameNum];
        hero.data[1] = animData[4][frameNum];
        hero.data[7] = animData[7][frameNum];
        // With keepLevel, after a grid placement, health data[13] is also refilled to row 0, the
        // value used as its maximum elsewhere.
        if (keepLevel)
        {
            hero.data[13] = animData[0][frameNum];
            hero.data[16] = animData[8][frameNum];
        }
        hero.data[17] = animData[3][frameNum];
        hero.data[18] = animData[14][frameNum];
        hero.data[15] = animData[11][frameNum];
    }

    /**
     * <p>paintScreen.</p>
     *
     * @param g a {@link java.lang.Object} object
     */
    public void paintScreen(Object g)
    {
        // Draws the screen for screenMode into the clip area; any exception is swallowed so a
        // failed paint leaves the previous frame and the loop continues.
        Graphics graphics = (Graphics) g;
        try
        {
            // While leaving to the menu nothing is drawn; the next loop pass changes state.
            if (chasePending) return;
            // After an attack, executeTurn requests a repaint with inBattle set, and only the HUD
            // is redrawn over the last scene image for that one frame.
            if (FourthSealGame.inBattle)
            {
                // Sólo repinta el HUD.
                drawHud(graphics, true);
                FourthSealGame.inBattle = false;
                return;
            }

            // The clip becomes the shared view area that the drawing helpers and refreshView use.
            FourthSealGame.viewX = graphics.getClipX();
            FourthSealGame.viewY = graphics.getClipY();
            FourthSealGame.screenWidth = graphics.getClipWidth();
            FourthSealGame.screenHeight = graphics.getClipHeight();
            // Centro de la zona de pintado.
            int xMid = FourthSealGame.viewX + (FourthSealGame.screenWidth >> 1);
            int yMid = FourthSealGame.viewY + (FourthSealGame.screenHeight >> 1);

            // Vertical position of the text on the loading and result screens, set by the
            // falling-through cases below.
            int textTop = 0;

            // Pintado según estado.
            switch (screenMode)
            {
                // Case 13 falls through into 0, 1 and 40: it raises the text by a third of the
                // screen. With height 240, mode 13 gets 120 - 80 = 40 and the others get 120.
                case 13:
                    textTop = FourthSealGame.screenHeight / 3;
                case 0x00:
                case 0x01:
                case 0x28:
                    textTop = yMid - textTop;
                    // Pintado de fondo.
                    if ((screenMode != 13) && (screenMode != 40))
                    {
                        graphics.setColor(0xFFFFFF);
                    }
                    else
                    {
                        graphics.setColor(0x000000);
                    }
                    graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    // Pintado de texto.
                    graphics.setColor(0xFFD99200);
                    graphics.setFont(FourthSealGame.systemFont);
                    switch (screenMode)
                    {
                        case 0x00:
                        case 0x01:
                            drawWrappedText(graphics, dialogText, 0, textTop, FourthSealGame.screenWidth, FourthSealGame.systemFont.getHeight(), FourthSealGame.systemFont, 0xFFD99200, true);
                            break;
                        case 13:
                            FourthSealGame.textBuffer.setLength(0);
                            FourthSealGame.textBuffer.append(dialogText);
                            FourthSealGame.textGlyphs.layoutText(graphics, FourthSealGame.textBuffer, 0, textTop, FourthSealGame.screenWidth, FourthSealGame.textGlyphs.length, 0, FourthSealGame.textBuffer.length(), false, 0);
                            break;
                        case 0x28:
                            graphics.drawString(hintText, xMid, textTop, Graphics.BASELINE | Graphics.HCENTER);
                            break;
                        default:
                            break;
                    }
                    // Mode 0 shows text only; modes 1, 13 and 40 also draw the bar one and
                    // a half font lines below the text, centred on xMid.
                    if (screenMode != 0)
                    {
                        // With a 12 px font the bar starts 18 px below the text top.
                        textTop += (3 * (FourthSealGame.systemFont.getHeight() >> 1));
                        // Centring: the bar's left edge is half its total length left of the
                        // middle.
                        int xStart = xMid - (bar.totalLength >> 1);
                        bar.paint(graphics, xStart, textTop);
                    }
                    // The level screen also draws the level header a third of the screen down.
                    if (screenMode == 13)
                    {
                        drawHeader(graphics, FourthSealGame.screenHeight / 3);
                    }
                    break;
                // Intro and title screens draw only while choiceVisible is true, which changeState
                // sets on entry and run clears before moving on.
                case 2:
                    if (choiceVisible)
                    {
                        // getCount and getLength are the image's width and height here, so the
                        // image is centred on the clip.
                        int x = xMid - introImage.getCount() / 2;
                        int y = yMid - introImage.getLength() / 2;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                        introImage.drawAt(graphics, x, y, (byte) 0);
                    }
                    break;
                // Title: a string and two stacked images, spaced by a quarter of the free height.
                case 3:
                    if (choiceVisible)
                    {
                        int totalHeight = upperLogo.getLength() + babelLogo.getLength();
                        // Example: height 200, images 40 and 40: total 80, gap 30, halfBlock 70,
                        // so with yMid 100 the title sits at 30, the first image at 60 and the
                        // second at 130.
                        int gap = (FourthSealGame.screenHeight - totalHeight) / 4;
                        int halfBlock = (totalHeight + 2 * gap) / 2;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                        int titleY = yMid - halfBlock;
                        graphics.setColor(0x000000);
                        textFormatter.readString((short) 189, true, FourthSealGame.textBuffer);
                        graphics.drawString(FourthSealGame.textBuffer.toString(), xMid, titleY, Graphics.BASELINE | Graphics.HCENTER);
                        int firstX = FourthSealGame.viewX + FourthSealGame.screenWidth / 2 - upperLogo.getCount() / 2;
                        int firstY = titleY + gap;
                        upperLogo.drawAt(graphics, firstX, firstY, (byte) 0);
                        int secondX = FourthSealGame.viewX + FourthSealGame.screenWidth / 2 - babelLogo.getCount() / 2;
                        int secondY = firstY + (gap + upperLogo.getLength());
                        babelLogo.drawAt(graphics, secondX, secondY, (byte) 0);
                    }
                    break;
                // Press-start screen: image centred and raised by half a text line; string 190
                // below it blinks with blinkState.
                case 4:
                    if (choiceVisible)
                    {
                        graphics.setColor(0x000000);
                        graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                        int x = xMid - confirmPanel.getCount() / 2;
                        // Raising by half a text line leaves room for the blinking line
                        // underneath.
                        int y = yMid - confirmPanel.getLength() / 2 - FourthSealGame.textGlyphs.length / 2;
                        confirmPanel.drawAt(graphics, x, y, (byte) 0);
                        if (blinkState)
                        {
                            int left = FourthSealGame.viewX;
                            int top = y + confirmPanel.getLength();
                            textFormatter.readString((short) 190, true, FourthSealGame.textBuffer);
                            int length = FourthSealGame.textBuffer.length();
                            FourthSealGame.textGlyphs.layoutText(graphics, FourthSealGame.textBuffer, left, top, FourthSealGame.screenWidth, FourthSealGame.screenHeight, 0, length, false, 0);
                        }
                    }
                    break;
                // Menus 5, 6, 8 and 34 share the prompt layout with the title panel.
                case 5:
                case 6:
                case 8:
                case 34:
                    drawCenteredPrompt(graphics);
                    break;
                // The quit confirmation uses the prompt layout when opened from the main menu, and
                // a plain black screen with the menu in play.
                case 7:
                    if (returnState == 5)
                    {
                        drawCenteredPrompt(graphics);
                        break;
                    }
                    graphics.setColor(0x000000);
                    graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    drawLevelRow(graphics, 0, FourthSealGame.screenHeight);
                    break;
                // The grid, item page and item card are drawn by their own helpers.
                case 9:
                    drawLevelGrid(graphics);
                    break;
                case 10:
                    drawPage(graphics);
                    break;
                case 11:
                    drawSummary(graphics, false);
                    break;
                // Play states draw the scene first and then the HUD over it; modes 12 and 43 show
                // the overworld HUD, without enemy bars.
                case 12:
                case 43:
                    FourthSealGame.scene.handleEvent(graphics);
                    drawHud(graphics, false);
                    break;
                case 14:
                    drawSlotScreen(graphics);
                    break;
                // Falls through into case 18: modes 15 and 25 first update remainingTime as
                // bonusScore minus the ms since hero.timer, then draw like 18. The cast to
                // short wraps once the difference leaves the short range.
                case 15:
                case 25:
                    remainingTime = (short) (FourthSealGame.bonusScore - (System.currentTimeMillis() - hero.timer));
                case 18:
                    FourthSealGame.scene.handleEvent(graphics);
                    drawHud(graphics, true);
                    break;
                // Attack window: drawn only while the elapsed time in remainingTime is below the
                // window length hero.data[2].
                case 16:
                case 28:
                    if (remainingTime < hero.data[2])
                    {
                        FourthSealGame.scene.handleEvent(graphics);
                        drawHud(graphics, true);
                        // In ranged mode (hero.data[8] == 1) no combo bar is drawn.
                        if (hero.data[8] != 1)
                        {
                            bar.setMaximum(100);
                            // The product of comboCount and actionCode is only kept for actionCode
                            // -1; every other branch below overwrites the value.
                            bar.setValue((short) (FourthSealGame.comboCount * FourthSealGame.actionCode + 1));
                            bar.setRow((byte) 1);
                            // Only the default branch, a completed action, paints this bar, one
                            // bar height above lowerBarY at rightX; the other branches just leave
                            // the bar's row and value set for the next user.
                            switch (FourthSealGame.actionCode)
                            {
                                case -4:
                                case -2:
                                    bar.setRow((byte) 0);
                                    bar.setValue(100);
                                    break;
                                case -3:
                                    bar.setValue(0);
                                    break;
                                case -1:
                                    break;
                                default:
                                {
                                    bar.setValue(100);
                                    int barY = lowerBarY - bar.tileHeight - (bar.tileHeight >> 1) - cellSprite.maxTileFlag;
                                    bar.paint(graphics, rightX, lowerBarY - bar.tileHeight);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                // Target selection: the marker is drawn over the highlighted enemy's head.
                case 17:
                {
                    FourthSealGame.scene.handleEvent(graphics);
                    // activeSpriteIndex has to be below enemyCount here; the key handler wraps it.
                    SpriteNode enemy = FourthSealGame.enemies[FourthSealGame.activeSpriteIndex];
                    int x = enemy.bounds[0] - FourthSealGame.board.cameraOffset[0];
                    // Screen y is the unit's pixel y, minus the height of its current animation
                    // cell, minus the camera y, which is the top of the sprite.
                    int y = enemy.bounds[1] - (short) enemy.parent.cellCounts[enemy.row][enemy.col] - FourthSealGame.board.cameraOffset[1];
                    // Parpadeo del marcador cada 250 ms.
                    if (System.currentTimeMillis() - FourthSealGame.markerBlinkTime > 250L)
                    {
                        FourthSealGame.markerBlinkTime = System.currentTimeMillis();
                        FourthSealGame.blinkOn = !FourthSealGame.blinkOn;
                    }
                    if (FourthSealGame.blinkOn)
                    {
                        portraitSprite.drawCell(graphics, 0, 0, 1, x, y);
                    }
                    drawHud(graphics, true);
                    break;
                }
                // Combat menu: scene, battle HUD and the menu rows over them.
                case 19:
                    FourthSealGame.scene.handleEvent(graphics);
                    drawHud(graphics, true);
                    drawLevelRow(graphics, FourthSealGame.viewY, FourthSealGame.screenHeight);
                    break;
                // Pause menu: same as the combat menu but with the overworld HUD.
                case 20:
                    FourthSealGame.scene.handleEvent(graphics);
                    drawHud(graphics, false);
                    drawLevelRow(graphics, FourthSealGame.viewY, FourthSealGame.screenHeight);
                    break;
                case 22:
                    drawStatusScreen(graphics);
                    break;
                // Game over: string 133 centred over the scene.
                case 23:
                {
                    FourthSealGame.scene.handleEvent(graphics);
                    textFormatter.readString((short) 133, false, FourthSealGame.textBuffer);
                    graphics.setFont(FourthSealGame.systemFont);
                    graphics.setColor(0xFF00AACC);
                    graphics.drawString(FourthSealGame.textBuffer.toString(), FourthSealGame.screenWidth >> 1, FourthSealGame.screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
                    drawHud(graphics, false);
                    break;
                }
                // Game-over and placement-confirm menus on a black screen.
                case 24:
                case 33:
                    graphics.setColor(0x000000);
                    graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    drawLevelRow(graphics, 0, FourthSealGame.screenHeight);
                    break;
                // Item card of an object just collected.
                case 26:
                    drawSummary(graphics, true);
                    break;
                // Chapter page: three rows from chapterLines, each an optional icon and a text.
                case 29:
                {
                    // Rows split the height left after two text lines into five parts; drawing
                    // starts one row down, so three rows fill the middle.
                    int rowHeight = (FourthSealGame.screenHeight - (FourthSealGame.textGlyphs.length << 1)) / 5;
                    // Left margin of one glyph width.
                    byte margin = FourthSealGame.textGlyphs.mode;
                    int y = rowHeight;
                    graphics.setColor(0x000000);
                    graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    // Tres entradas por capítulo.
                    for (int row = 0; row < 3; row++)
                    {
                        int x = margin;
                        // chapterLines holds three rows per chapter, so chapterIndex c reads entries
                        // 3c, 3c+1 and 3c+2; a -1 icon or text id skips that part of the row.
                        int entry = FourthSealGame.chapterIndex * 3 + row;
                        short icon = FourthSealGame.chapterLines[entry][0];
                        if (icon > -1)
                        {
                            hintPanel.drawCell(graphics, 0, 0, icon, x, y);
                            // The text starts 1.5 icon widths to the right of an icon.
                            x += (hintPanel.maxTileId << 1) - (hintPanel.maxTileId >> 1);
                        }
                        if (FourthSealGame.chapterLines[entry][1] > -1)
                        {
                            FourthSealGame.textBuffer.setLength(0);
                            textFormatter.readString(FourthSealGame.chapterLines[entry][1], false, FourthSealGame.logBuffer);
                            FourthSealGame.textBuffer.append((Object) FourthSealGame.logBuffer);
                            FourthSealGame.textBuffer.append(": ");
                            textFormatter.readString(FourthSealGame.chapterLines[entry][1], false, FourthSealGame.logBuffer);
                            FourthSealGame.textBuffer.append((Object) FourthSealGame.logBuffer);
                            // The whole joined line in textBuffer is laid out.
                            FourthSealGame.textGlyphs.layoutText(graphics, FourthSealGame.textBuffer, x, y, FourthSealGame.screenWidth - FourthSealGame.textGlyphs.mode - x, rowHeight, 0, FourthSealGame.textBuffer.length(), false, 0);
                        }
                        // Rows keep their place even when an entry is skipped.
                        y += rowHeight;
                    }
                    // Tells the chapter timer in run that the page has been shown.
                    FourthSealGame.eventPending = true;
                    break;
                }
                // Scrolling text screens: help (31), text 40 (30) and credits (35).
                case 30:
                case 31:
                case 35:
                {
                    graphics.setColor(0x000000);
                    graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    // scrollY is the y of the first visible line and is moved by run.
                    int rowY = FourthSealGame.scrollY;
                    // logBuffer guarda los inicios de cada línea de textBuffer.
                    for (int line = 0; line < FourthSealGame.visibleLines; line++)
                    {
                        // A line is drawn only when a break position follows it, since its length
                        // is measured to the next break.
                        if (FourthSealGame.firstLine + line + 1 < FourthSealGame.logBuffer.length())
                        {
                            char lineStart = FourthSealGame.logBuffer.charAt(FourthSealGame.firstLine + line);
                            // Lines run from the character after one break to the one before the
                            // next. Breaks at 4 and 10 give characters 5 to 9, length 5.
                            int lineLength = FourthSealGame.logBuffer.charAt(FourthSealGame.firstLine + line + 1) - lineStart - 1;
                            if (lineLength > 0)
                            {
                                // Help text lays each line out at exactly its glyph count, half a
                                // glyph in from the left.
                                if (screenMode == 31)
                                {
                                    FourthSealGame.textGlyphs.layoutText(graphics, FourthSealGame.textBuffer, FourthSealGame.textGlyphs.mode >> 1, rowY, lineLength * FourthSealGame.textGlyphs.mode, FourthSealGame.screenHeight, lineStart + 1, lineLength, false, 0);
                                }
                                else
                                {
                                    FourthSealGame.textGlyphs.layoutText(graphics, FourthSealGame.textBuffer, 0, rowY, FourthSealGame.screenWidth, FourthSealGame.screenHeight, lineStart + 1, lineLength, false, 0);
                                }
                            }
                            // Every valid line advances the y, even an empty one.
                            rowY += FourthSealGame.lineSpacing;
                        }
                    }
                    // Set after each paint of the scrolling text.
                    FourthSealGame.textComplete = true;
                    break;
                }
                // Fade states: the scene and HUD with a band over them whose height, fadeLevel,
                // run changes every 40 ms; the band uses the colour left set by drawHud.
                case 36:
                case 37:
                    FourthSealGame.scene.handleEvent(graphics);
                    drawHud(graphics, false);
                    graphics.fillRect(FourthSealGame.savedH, FourthSealGame.savedH, FourthSealGame.savedW, FourthSealGame.fadeLevel);
                    break;
                // Custom text screen: textBuffer holds the file read on entering state 38.
                case 38:
                    graphics.setColor(0x000000);
                    graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    // The text area has a one-glyph margin at the sides and starts one line down.
                    FourthSealGame.textGlyphs.layoutText(graphics, FourthSealGame.textBuffer, FourthSealGame.textGlyphs.mode, FourthSealGame.textGlyphs.length, FourthSealGame.screenWidth - (FourthSealGame.textGlyphs.mode << 1), FourthSealGame.screenHeight - (FourthSealGame.textGlyphs.length << 2), 0, FourthSealGame.textBuffer.length(), false, 0);
                    break;
                // Download result: the message is picked from loadResult.
                case 41:
                    graphics.setColor(0x000000);
                    graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    switch (FourthSealGame.loadResult)
                    {
                        // loadResult 3 shows string 246 and -3 shows 244.
                        case 3:
                            textFormatter.readString((short) 246, false, FourthSealGame.textBuffer);
                            break;
                        case -3:
                            textFormatter.readString((short) 244, false, FourthSealGame.textBuffer);
                            break;
                        default:
                            FourthSealGame.textBuffer.setLength(0);
                            textFormatter.readString((short) 245, false, FourthSealGame.textBuffer);
                            break;
                        // 1 is the value left by a successful download.
                        case 1:
                            textFormatter.readString((short) 117, false, FourthSealGame.textBuffer);
                            break;
                        case 2:
                            textFormatter.readString((short) 247, false, FourthSealGame.textBuffer);
                            break;
                    }
                    FourthSealGame.textGlyphs.layoutText(graphics, FourthSealGame.textBuffer, FourthSealGame.textGlyphs.mode, FourthSealGame.textGlyphs.length, FourthSealGame.screenWidth - (FourthSealGame.textGlyphs.mode << 1), FourthSealGame.screenHeight - (FourthSealGame.textGlyphs.length << 2), 0, FourthSealGame.textBuffer.length(), false, 0);
                    break;
                // Splash screen: centred image on white, shown only while choiceVisible.
                case 44:
                    if (choiceVisible)
                    {
                        int x = xMid - splashImage.getCount() / 2;
                        int y = yMid - splashImage.getLength() / 2;
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                        splashImage.drawAt(graphics, x, y, (byte) 0);
                    }
                    break;
                default:
                    break;
            }
            // Leaves colour and font in a known state for the next paint.
            graphics.setColor(0xFFD99200);
            graphics.setFont(FourthSealGame.systemFont);
            // Liberación manual de memoria.
            System.gc();
        }
        catch (Exception e)
        {
        }
        // Set even after a failed paint; updateUnits measures unit steps against it.
        lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Pantalla de estado del héroe.
     *
     * @param g a {@link javax.microedition.lcdui.Graphics} object
     */
    protected void drawStatusScreen(Graphics g)
    {
        // Status screen: portrait, level line, score panel, header and soft keys.
        int zone = FourthSealGame.screenHeight / 3;
        int padding = FourthSealGame.screenWidth / 3;
        int yMid = FourthSealGame.screenHeight >> 1;
        int xMid = FourthSealGame.screenWidth >> 1;

        g.setColor(0x000000);
        g.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
        short[] heroData = hero.data;
        // The portrait sits half a tile in from the top-left corner.
        hintPanel.drawLayer(g, hintPanel.maxTileId >> 1, hintPanel.maxTileFlag >> 1);
        // Level value hero.data[12] with label 10 and symbol string 154, centred in the space
        // right of the portrait, 10 px from the top.
        drawLabeledValue(g, (short) 10, (short) 154, heroData[12], -1, ((FourthSealGame.screenWidth - hintPanel.maxTileId) >> 1) + hintPanel.maxTileId, 10, true, '\0');

        // Example with a 12 px font: (24 + 4) / 2 = 14 px, half the height of two lines plus a
        // third of one.
        int titleH = (systemFont.getHeight() << 1) + systemFont.getHeight() / 3;
        titleH >>= 1;
        // Parte central.
        drawScorePanel(g, xMid, yMid - titleH, xMid, padding, yMid, titleH);

        // Encabezado y teclas virtuales.
        drawHeader(g, zone);
        drawSoftKeys(g);
    }


	/**
	 * Draws two-glyph strings at the top corners, each two glyph widths wide, using the shared
	 * textBuffer.
	 */
	private void drawSoftKeys(Graphics graphics) {
		textBuffer.setLength(0);
		textBuffer.append("\u00b41"); // left soft key
		// Laid out at y equal to one text line, starting at the left edge.
		textGlyphs.layoutText(graphics, textBuffer, 0, textGlyphs.length, textGlyphs.mode << 1, textGlyphs.length, 0, 2, false, 0);

		textBuffer.setLength(0);
		textBuffer.append("3\u00e7"); // right soft key
		// Right-aligned by starting two glyph widths from the right edge.
		textGlyphs.layoutText(graphics, textBuffer, screenWidth - (textGlyphs.mode << 1), textGlyphs.length, textGlyphs.mode << 1, textGlyphs.length, 0, 2, false, 0);
	}

	/**
	 * Level header: string 181, " - ", then the level's name from levelOrder, laid out across the
	 * full width.
	 */
	protected void drawHeader(Graphics graphics, int paddingVertical) {
		textBuffer.setLength(0);

		logBuffer.setLength(0);
		// Read into logBuffer and appended so textBuffer can collect the whole line.
		textFormatter.readString((short) 181, false, logBuffer);
		textBuffer.append((Object) logBuffer).append(" - ");
		textFormatter.readString(levelOrder[levelNumber], false, logBuffer);
		textBuffer.append((Object) logBuffer);

		// paddingVertical is used twice: the text starts at twice it and its layout height is it
		// once.
		textGlyphs.layoutText(graphics, textBuffer, 0, paddingVertical << 1, screenWidth, paddingVertical, 0, textBuffer.length(), false, 0);

	}

	/**
	 * Draws the enemy bars, the player's bars and counters, the unit notice
	 * and the floating effect texts.
	 */
	protected void drawHud(Graphics graphics, boolean isBattle) {
		// Enemy bars appear only in battle HUDs and not in the interaction state 25.
		if (enemyCount > 0 && screenMode != 25 && isBattle) {
			// bar above each enemy
			SegmentedBar unitBar = enemyBar;
			byte count = enemyCount;
			SpriteNode[] enemyArr = enemies;
			// Half the bar length, used to centre it on the unit.
			int half = unitBar.totalLength >> 1;
			for (int idx = 0; idx < count; idx++) {
				SpriteNode enemy = enemyArr[idx];
				int sx = enemy.bounds[0] - board.cameraOffset[0];
				// Same head position as the target marker: pixel y minus the animation cell height
				// minus the camera.
				int sy = enemy.bounds[1] - (short) enemy.parent.cellCounts[enemy.row][enemy.col] - board.cameraOffset[1];
				// Maximum data[11], value data[21], so the bar shows remaining health.
				unitBar.setMaximum(enemy.data[11]);
				unitBar.setValue(enemy.data[21]);
				unitBar.paint(graphics, sx - half, sy - unitBar.tileHeight);
			}
		}

		// Hero level, used to pick per-level bar maximums.
		short stage = hero.data[12];
		int iconY = iconsY;
		// Outside battle the status icons sit two HUD lines lower.
		if (!isBattle) {
			iconY += hudFont.length << 1;
		}

		// The second bar is hidden in state 25; in the overworld modes it shows only while the HUD
		// is still sliding in, that is hudShiftY below minus one HUD line, and the previous state
		// was not 25.
		if (screenMode != 25
				&& (screenMode != 12 && screenMode != 20 && screenMode != 36 && screenMode != 37 && screenMode != 23 && screenMode != 43 || returnState != 25 && hudShiftY < -hudFont.length)) {
			// blinks while the value is below 1
			short blinkValue = hero.data[16];
			if (blinkValue < 1) {
				if (System.currentTimeMillis() - blinkTime > 250L) {
					barBlinkOn = !barBlinkOn;
					blinkTime = System.currentTimeMillis();
				}
			} else {
				barBlinkOn = true;
			}
			if (barBlinkOn) {
				// Maximum for the level from bonusTable row 8.
				bar.setMaximum(bonusTable[0][8][stage]);
				bar.setValue(blinkValue);
				bar.setRow((byte) 3);
				int y = hudTop + bar.tileHeight - hudShiftY;
				// A negative hudShiftY shifts this bar up by two HUD text lines. The bottom bar
				// moves down by the same amount.
				if (hudShiftY < 0) {
					y -= hudFont.length << 1;
				}
				// With hudShiftY 0 the bar sits one bar height below hudTop.
				bar.paint(graphics, hudLeft, y);
			}
		}

		// Health bar at the top-left, maximum from bonusTable row 0; animated goes false every
		// other 250 ms while health is low, so the bar blinks.
		if (animated) {
			bar.setMaximum(bonusTable[0][0][stage]);
			bar.setValue(hero.data[13]);
			bar.setRow((byte) 0);
			bar.paint(graphics, hudLeft, hudTop);
		}

		// Two counters at the top right: icon 0 with hero.data[5] and icon 1 with hero.data[14].
		int firstIconX = countersX;
		digitSprite.drawCell(graphics, 0, 0, 0, countersX, countersY);
		textBuffer.setLength(0);
		textBuffer.append(hero.data[5]);
		// Value starts 1.5 icon widths after its icon.
		int firstValueX = firstIconX + (digitSprite.maxTileId + (digitSprite.maxTileId >> 1));
		hudFont.layoutText(graphics, textBuffer, firstValueX, countersY, hudFont.mode << 1, 100, 0, textBuffer.length(), false, 0);

		// The next icon starts three glyph widths after the first value, room for two digits and a
		// gap.
		int secondIconX = firstValueX + hudFont.mode * 3;
		digitSprite.drawCell(graphics, 0, 0, 1, secondIconX, countersY);

		int secondValueX = secondIconX + (digitSprite.maxTileId + (digitSprite.maxTileId >> 1));
		textBuffer.setLength(0);
		textBuffer.append(hero.data[14]);
		hudFont.layoutText(graphics, textBuffer, secondValueX, countersY, hudFont.mode << 1, 100, 0, textBuffer.length(), false, 0);

		// The lower bar shows outside the overworld modes, or while the HUD is still sliding.
		if (screenMode != 12 && screenMode != 20 && screenMode != 36 && screenMode != 37 && screenMode != 23 && screenMode != 43 || hudShiftY != 0) {
			short barValue = 0;
			short barMax = 0;
			int barKind = 0;
			// Note the names: barValue becomes the bar's maximum and barMax its value.
			switch (screenMode) {
				// Timer states: maximum bonusScore, value bonusScore - remainingTime, which is the
				// time elapsed. With bonusScore 3000 and 1000 ms gone, remaining is 2000 and the
				// bar shows 1000 of 3000.
				case 15 :
				case 25 :
					barValue = bonusScore;
					barMax = (short) (bonusScore - remainingTime);
					barKind = 2;
					break;
				// Attack window: maximum hero.data[2], value decreasing as the elapsed time in
				// remainingTime grows; empty in ranged mode.
				case 16 :
					barValue = hero.data[2];
					if (hero.data[8] == 1) {
						barMax = 0;
					} else {
						barMax = (short) (barValue - remainingTime);
					}
					barKind = 4;
					break;
				// Target choice and approach show an empty timer bar.
				case 17 :
				case 18 :
					barValue = bonusScore;
					barMax = 0;
					barKind = 2;
					break;
				// Combat menu and counter state show a full timer bar.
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
			// barValue 0 was replaced above by 10, so the bar never gets a zero maximum.
			bar.setMaximum(barValue);
			bar.setRow((byte) barKind);
			bar.setValue(barMax);
			// The lower bar moves by the slide offset and, when it is negative, two more HUD lines
			// down.
			int barY = lowerBarY + hudShiftY;
			if (hudShiftY < 0) {
				barY += hudFont.length << 1;
			}
			bar.paint(graphics, rightX, barY);
		}

		// Mode icon: row 2 in ranged mode (hero.data[8] == 1), row 4 otherwise.
		short mode8 = hero.data[8];
		int iconX = iconsX;
		int rowIdx = 4;
		if (mode8 == 1) {
			rowIdx = 2;
		}
		digitSprite.drawCell(graphics, 0, 0, rowIdx, iconX, iconY + hudShiftY);
		// The status icon sits two icon widths to the right.
		iconX += (digitSprite.maxTileId << 1);
		// While hero.data[9] is non-zero, the status icon blinks every 250 ms.
		if (hero.data[9] != 0) {
			if (System.currentTimeMillis() - animStartTime > 250L) {
				iconBlinkOn = !iconBlinkOn;
				animStartTime = System.currentTimeMillis();
			}
			if (iconBlinkOn) {
				digitSprite.drawCell(graphics, 0, 0, 3, iconX, iconY + hudShiftY);
			}
		}
		// unit notice, shown for one second
		if (System.currentTimeMillis() - deadline < 1000L) {
			// The notice sits 1.5 cell heights above lowerBarY.
			if (flashFromTop) {
				drawEntryList(graphics, defendPhase, lowerBarY - cellSprite.maxTileFlag - (cellSprite.maxTileFlag >> 1), screenWidth, false);
			} else {
				// Field 2 of the action's rule record is its sprite cell.
				short unitField = getUnitField(defendPhase, (short) 2);
				cellSprite.drawCell(graphics, 0, 0, unitField, (screenWidth >> 1) - (cellSprite.maxTileFlag >> 1), lowerBarY - cellSprite.maxTileFlag - (cellSprite.maxTileFlag >> 1));
			}
		}
		// Floating texts: each live row is drawn at its x, raised by its rise counter, which run
		// increments every 40 ms so the text floats up.
		for (int idx = 0; idx < effectCount; idx++) {
			if (effectRows[idx][2] != -1) {
				logBuffer.setLength(0);
				logBuffer.append(effectRows[idx][2]);
				int len = logBuffer.length();
				// Half the digit count, used to centre the number on x.
				int halfLen = len >> 1;
				short cx = effectRows[idx][0];
				// y minus the rise: the text moves up one pixel per tick.
				int rowY = effectRows[idx][1] - effectRows[idx][4];
				com.quarotix.j2me.games.engine.TextGlyphs glyphs = hudFont;
				// Kind picks the content: 0 a number in the HUD font, 1 a number in the other
				// font, 2 a string id, 3 a count with an icon.
				switch (effectRows[idx][5]) {
					case 0 :
						break;
					case 1 :
						glyphs = font;
						break;
					// text looked up by id
					case 2 : {
						logBuffer.setLength(0);
						textFormatter.readString(effectRows[idx][2], false, logBuffer);
						int textLength = logBuffer.length();
						textGlyphs.layoutText(graphics, logBuffer, cx - (textLength >> 1) * textGlyphs.mode, rowY, textLength * textGlyphs.mode, font.length, 0, textLength, false, 0);
						continue;
					}
					// count followed by " X " and an icon
					case 3 : {
						int startX = cx - (textGlyphs.mode << 1);
						logBuffer.append(" X ");
						int textLength = logBuffer.length();
						textGlyphs.layoutText(graphics, logBuffer, startX, rowY, textGlyphs.mode * 5, textGlyphs.length, 0, textLength, false, 0);
						int endX = startX + textLength * textGlyphs.mode;
						digitSprite.drawCell(graphics, 0, 0, effectRows[idx][3], endX, rowY - (digitSprite.maxTileFlag >> 1));
						continue;
					}
					default :
						continue;
				}
				// Kinds 0 and 1 end here with the number in the chosen font.
				glyphs.layoutText(graphics, logBuffer, cx - halfLen * hudFont.mode, rowY, len * glyphs.mode, glyphs.length, 0, len, false, 0);
			}
		}
	}

	/**
	 * Slot screen: three equipped slots on top, a scrollable row of three
	 * entries at the bottom, and the score panel in between.
	 */
	protected void drawSlotScreen(Graphics graphics) {
		// Layout in thirds: equipped slots in the top third, carried entries in the bottom third,
		// score panel in the middle.
		int third = screenHeight / 3;
		int thirdW = screenWidth / 3;
		int halfH = screenHeight >> 1;
		int halfW = screenWidth >> 1;
		// getCount and getLength are the button image's width and height.
		int iconHalfW = buttonIcon.getCount() >> 1;
		int iconHalfH = buttonIcon.getLength() >> 1;
		int boardHalfW = boardPanel.maxTileId >> 1;
		int boardHalfH = boardPanel.maxTileFlag >> 1;
		// offset that centers a cell inside a button
		int offX = iconHalfW - boardHalfW;
		// Example: a 40 px button and a 24 px cell give offset 8, centring the cell.
		int offY = iconHalfH - boardHalfH;

		// This is read before carriedIndex is reset below. On the frame where it changes from -1
		// to 0, the window still starts at -2, so only the third slot can show an entry.
		byte pending = carriedIndex;
		// Local copies of the carried list for this paint.
		byte[] animArr = carriedItems;
		byte flagTot = carriedCount;
		graphics.setColor(0);
		graphics.fillRect(viewX, viewY, screenWidth, screenHeight);
		// Three button positions in the top third: left, right and middle column, each centred in
		// its third.
		int leftCol = (thirdW >> 1) - iconHalfW;
		int rowTop = (third >> 1) - iconHalfH;
		int rightCol = screenWidth - (thirdW >> 1) - iconHalfW;
		// The middle column is centred at 1.5 thirds of the width.
		int midCol = thirdW + (thirdW >> 1) - iconHalfW;

		// Slot 2 is drawn at the left, slot 1 at the right and slot 0 in the middle.
		buttonIcon.drawAt(graphics, leftCol, rowTop, (byte) 0);
		if (equipSlots[2] != -1) {
			short icon = itemField((short) equipSlots[2], (short) 2);
			boardPanel.drawCell(graphics, 0, 0, icon, leftCol + offX, rowTop + offY);
		}

		buttonIcon.drawAt(graphics, rightCol, rowTop, (byte) 0);
		if (equipSlots[1] != -1) {
			short icon = itemField((short) equipSlots[1], (short) 2);
			boardPanel.drawCell(graphics, 0, 0, icon, rightCol + offX, rowTop + offY);
		}

		buttonIcon.drawAt(graphics, midCol, rowTop, (byte) 0);
		if (equipSlots[0] != -1) {
			short icon = itemField((short) equipSlots[0], (short) 2);
			boardPanel.drawCell(graphics, 0, 0, icon, midCol + offX, rowTop + offY);
		}
		// A single button centred in the bottom third frames the selected entry.
		int lowY = screenHeight - third / 2 - iconHalfH;
		buttonIcon.drawAt(graphics, (screenWidth >> 1) - iconHalfW, lowY, (byte) 0);
		// Item indexes for the three visible positions, -1 for an empty one.
		int[] slots = new int[3];
		if (carriedCount > 0) {
			if (carriedIndex == -1) {
				carriedIndex = 0;
			}
			// the three entries around the selected one
			int slotPos = pending - 1;
			// Window: entries pending-1, pending, pending+1, so the selection is in the middle.
			// With pending 0 the slots are {-1, item 0, item 1}.
			for (int slot = 0; slot < slots.length; slot++) {
				if (slotPos > -1 && slotPos < flagTot) {
					slots[slot] = animArr[slotPos];
				} else {
					slots[slot] = -1;
				}
				slotPos++;
			}
			// The cards start at the left column and step one third of the width each.
			int cardX = leftCol + offX;
			int cardY = lowY + offY;
			for (int s2 = 0; s2 != slots.length; s2++) {
				if (slots[s2] > -1) {
					short unitField = getUnitField(itemStats[slots[s2]][0], (short) 2);
					boardPanel.drawCell(graphics, 0, 0, unitField, cardX, cardY);
				}
				// The x advances even over an empty position, so cards stay in their column.
				cardX += thirdW;
			}
			// left and right arrows
			int arrowX = 0;
			// Both arrows sit in the bottom third, half the cell offset lower than its middle.
			int arrowY = screenHeight - third / 2 - offY / 2;
			if (pending > 0) {
				arrowSprite.drawCell(graphics, 0, 0, 1, arrowX, arrowY);
			}
			// Right arrow at the right edge, only when entries remain to the right.
			int arrowRight = screenWidth - arrowSprite.maxTileId;
			if (pending < carriedCount - 1) {
				arrowSprite.drawCell(graphics, 0, 0, 2, arrowRight, arrowY);
			}
		}
		// Same title height as on the status screen, halved.
		int titleH = (systemFont.getHeight() << 1) + systemFont.getHeight() / 3 >> 1;
		int titleX = halfW;
		int titleY = halfH - titleH;
		graphics.setFont(bodyFont);
		// bodyFont is selected before the panel, which also uses bodyFont for its labels.
		drawScorePanel(graphics, titleX, titleY, halfW, thirdW, halfH, titleH);
		drawSoftKeys(graphics);
		textBuffer.setLength(0);
		// Footer string 138 one and a half text lines above the bottom edge.
		textFormatter.readString((short) 138, false, textBuffer);
		textGlyphs.layoutText(graphics, textBuffer, 0, screenHeight - (textGlyphs.length >> 1) - textGlyphs.length, screenWidth, textGlyphs.length, 0, textBuffer.length(), false, 0);
	}

	/**
	 * Score panel: two rows of three labelled values from hero.data, then the experience bar and
	 * its label. x is the middle column, w the width of a third, baseY and gap the vertical
	 * anchor.
	 */
	protected void drawScorePanel(Graphics graphics, int x, int y, int cx, int w, int baseY, int gap) {
		short[] heroData = hero.data;
		// Fills labelValues from hero.data through labelKeyRefs before drawing.
		for (int r = 0; r < labelKeyRefs.length; r++) {
			for (int c = 0; c < labelKeyRefs[r].length; c++) {
				labelValues[r][c] = heroData[labelKeyRefs[r][c]];
			}
		}
		// Column centres: middle of the left third, x, and middle of the right third.
		short[] xs = new short[]{(short) (w / 2), (short) x, (short) (screenWidth - w / 2) };
		// The rows start below the bar by twice the taller of a bar tile and a text line.
		short shift = (short) ((bar.tileHeight > textGlyphs.length ? bar.tileHeight : (short) textGlyphs.length) << 1);
		// The second row sits a line and a third below the first.
		short[] ys = new short[]{(short) (baseY - gap + shift), (short) (baseY - gap + (bodyFont.getHeight() + bodyFont.getHeight() / 3 + shift))};
		// Position [1][2] always shows health, whatever labelKeyRefs says.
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
			// The bar ends at the next level's threshold, or at 1 on the last level.
			bar.setMaximum(bonusTable[0][9][heroData[12] + 1]);
		} else {
			bar.setMaximum(1);
		}
		// From level 2 up, the previous threshold minus 1 is subtracted from both ends, so the bar
		// shows progress within the current level.
		int bonusOff = 0;
		if (heroData[12] > 1) {
			bonusOff = bonusTable[0][9][heroData[12]] - 1;
		}
		// Example: thresholds {0, 100, 250, 450}, level 2, experience 300: offset 249, maximum 450
		// - 249 = 201, value 51.
		bar.setMaximum(bar.maxValue - bonusOff);
		// Experience is hero.data[19].
		bar.setValue((short) (heroData[19] - bonusOff));
		bar.setRow((byte) 1);
		// The bar starts at the screen centre, at the panel's top line.
		bar.paint(graphics, screenWidth >> 1, baseY - gap);

		// label left of the bar
		textFormatter.readString((short) 250, false, textBuffer);
		// The label ends one glyph width left of cx.
		int textW = textGlyphs.mode * textBuffer.length();
		textGlyphs.layoutText(graphics, textBuffer, cx - textW - textGlyphs.mode, baseY - gap, textW, textGlyphs.length, 0, textBuffer.length(), false, 0);
	}

	/**
	 * Draws the entries of menu menuIndex centred vertically in an area whose top is x and whose
	 * height is y, with a selection line over menuEntry.
	 */
	protected void drawLevelRow(Graphics graphics, int x, int y) {
		byte cols = (byte) menuTexts[menuIndex].length;
		// Block height: one line per entry plus half a line between entries. Three entries with a
		// 12 px line give 36 + 12 = 48.
		int rowW = cols * textGlyphs.length + (cols - 1) * textGlyphs.length / 2;
		// Fill characters: the screen width in glyphs minus three, leaving room for the two
		// brackets.
		int bars = screenWidth / textGlyphs.mode - 3;
		textBuffer.setLength(0);
		int open;
		int close;
		int fill;
		// Disabled entries get a different line from enabled ones.
		if (!menuEnabled[menuIndex][menuEntry]) {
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
		// The line steps 1.5 text lines per menuEntry, matching the step between entry texts
		// below, so it sits on the selected entry.
		int lineY = x + ((y >> 1) - (rowW >> 1)) + (textGlyphs.length >> 1) * 3 * menuEntry;
		textGlyphs.layoutText(graphics, textBuffer, startX, lineY, screenWidth, 0, 0, textBuffer.length(), false, 0);
		// Entry positions are recorded in rects but nothing here reads them.
		int[][] rects = new int[cols][2];
		// entry texts
		int textY = x + ((y >> 1) - (rowW >> 1));
		// Each entry is centred horizontally and stepped 1.5 lines down.
		for (int c = 0; c < cols; c++) {
			textFormatter.readString(menuTexts[menuIndex][c], true, textBuffer);
			int len = textBuffer.length();
			int textW = len * textGlyphs.mode;
			// Centring uses the glyph count times the glyph width.
			int textX = viewX + screenWidth / 2 - textW / 2;
			textGlyphs.layoutText(graphics, textBuffer, textX, textY, 0, 0, 0, len, false, 0);
			rects[c][0] = textX;
			rects[c][1] = textY;
			// Same step as the selection line, so menuEntry n lines up with entry n.
			textY += (textGlyphs.length >> 1) * 3;
		}
	}

	/**
	 * Menu screen with the title panel on top, the menu below it and string 36 along the bottom.
	 */
	protected void drawCenteredPrompt(Graphics graphics) {
		int top = viewY;
		int halfW = screenWidth / 2;
		// boxY is the height left for the menu: the screen minus the panel and 4/3 of a font
		// height.
		int boxY = screenHeight - (confirmPanel.getLength() + mainFont.getHeight() / 3 * 4);
		// clear background
		graphics.setColor(0);
		graphics.fillRect(viewX, viewY, screenWidth, screenHeight);
		// draw the choices
		drawLevelRow(graphics, top + confirmPanel.getLength(), boxY);
		int textX = viewX + halfW;
		int textY = viewY + screenHeight - mainFont.getHeight() / 3;
		// The colour value keeps its high byte, which setColor ignores.
		graphics.setColor(-14960869);
		graphics.setFont(mainFont);
		textFormatter.readString((short) 36, true, textBuffer);
		graphics.drawString(textBuffer.toString(), textX, textY, Graphics.HCENTER | Graphics.BASELINE);
		// Panel centred horizontally.
		int btnX = viewX + halfW - confirmPanel.getCount() / 2;
		// Vertically it is centred in the strip of height screenHeight - boxY at the top of the
		// view.
		int btnY = viewY + (screenHeight - boxY >> 1) - (confirmPanel.getLength() >> 1);
		confirmPanel.drawAt(graphics, btnX, btnY, (byte) 0);
	}

	/**
	 * Grid of columns, each showing three rows of cells starting at the
	 * first visible row, joined by strips, with the cursor, the placed
	 * values and the lock marks.
	 */
	protected void drawLevelGrid(Graphics graphics) {
		// Layout of the grid: column names, three rows of cells per group with arrow strips
		// between them, cursor and marks.
		int halfH = screenHeight >> 1;
		int halfW = screenWidth >> 1;
		int sepH = textGlyphs.length / 3;
		int trackH = arrowSprite.maxTileFlag;
		int cellHalfW = cellSprite.maxTileId >> 1;
		int trackGap = trackH / 3;
		int arrowHalfW = arrowSprite.maxTileId >> 1;
		// Height of one group's block: name, three cells and the strips between them.
		int blockH = textGlyphs.length * 5 / 3 + 3 * cellSprite.maxTileFlag + trackH * 5 / 3 + trackH;
		// Equal gaps between and around the groups. Width 240, 32 px cells, 4 groups: (240 - 128)
		// / 5 = 22.
		int gapX = (screenWidth - cellSprite.maxTileId * cellTable.length) / (cellTable.length + 1);
		// Cursor icon width, used both as offset and as half-size.
		short iconCount = cursorIcon.getCount();
		int iconHalf = iconCount >> 1;
		byte lineH = textGlyphs.length;
		graphics.setColor(0);
		graphics.fillRect(viewX, viewY, screenWidth, screenHeight);
		// header
		if (!hasItem) {
			// Header string 2 when no placement is owed.
			textFormatter.readString((short) 2, false, textBuffer);
			int len = textBuffer.length();
			int lx = viewX + halfW - len * textGlyphs.mode / 2;
			textGlyphs.layoutText(graphics, textBuffer, lx, lineH, 0, 0, 0, len, false, 0);
		}
		int cellX = viewX + gapX;
		// Groups are drawn left to right, each as one column of cells.
		for (int g = 0; g < cellTable.length; g++) {
			// column name
			int rowY = viewY + halfH - blockH / 2;
			textFormatter.readString(groupNameIds[g], false, textBuffer);
			int nameLen = textBuffer.length();
			int nameX = cellX + cellHalfW - nameLen * textGlyphs.mode / 2;
			textGlyphs.layoutText(graphics, textBuffer, nameX, rowY, 0, 0, 0, nameLen, false, 0);
			// last character redrawn in the HUD font
			int valX = nameX + (nameLen - 1) * textGlyphs.mode;
			// Laid out again from the last character with a count of 1.
			hudFont.layoutText(graphics, textBuffer, valX, rowY, 0, 0, nameLen - 1, 1, false, 0);
			int arrowX = cellX + cellHalfW - arrowHalfW;
			int cellY = rowY + (sepH + textGlyphs.length);
			// Three rows from firstVisibleRow; the loop ends early at the group's last row.
			for (int slotRow = firstVisibleRow; slotRow < firstVisibleRow + 3; slotRow++) {
				short cell = cellTable[g][slotRow];
				// A non-negative entry is a rule record, drawn with its sprite field 2.
				if (cell > -1) {
					short unitField = getUnitField(cell, (short) 2);
					// The cursor cell blinks: drawn only when the blink phase in cursor[2] is 1.
					if (cursor[0] == g && cursor[1] == slotRow) {
						// the cell under the cursor is drawn only while cursor[2] is 1
						if (cursor[2] == 1) {
							cellSprite.drawCell(graphics, 0, 0, unitField, cellX, cellY);
						}
					} else {
						cellSprite.drawCell(graphics, 0, 0, unitField, cellX, cellY);
					}
					// marker 1 puts the lock mark over the cell.
					int marker = 0;
					// placed means the cell appears in placedCells.
					boolean placed = isPlaced((byte) g, (byte) slotRow);
					// While a placement is owed, every cell except the group's free row is locked,
					// and the free row too while its position is above the hero level plus one.
					if (hasItem) {
						// Example: level 0 unlocks free rows 0 and 1; a free row of 2 stays
						// locked.
						if (freeRows[g] != slotRow || hero.data[12] + 2 - 1 < freeRows[g]) {
							marker = 1;
						}
					} else if (!placed) {
						marker = 1;
					}
					// Placed cells show the hero level at which they were placed.
					if (placed) {
						// lookupCellValue returns placedCells[k][2], the level stored at
						// placement.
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
						// The strip runs from the cell's top to one strip gap below a full cell.
						int stripBottom = cellY + trackGap + cellSprite.maxTileFlag;
						int stripY = cellY;
						// Below the first visible row the strip also starts 1.5 strip heights
						// higher, joining the row above.
						if (firstVisibleRow != slotRow) {
							stripY -= arrowSprite.maxTileFlag + (arrowSprite.maxTileFlag >> 1);
						}
						for (; stripY < stripBottom; stripY++) {
							arrowSprite.drawCell(graphics, 0, 0, 0, arrowX, stripY);
						}
					}
				}
				// Past the group's last row there is nothing more to link.
				if (slotRow == cellTable[g].length - 1) {
					break;
				}
				// link to the next row
				int nextY = cellY + (trackGap + cellSprite.maxTileFlag);
				// A link strip goes under non-empty cells only; empty cells draw their own strip.
				if (cellTable[g][slotRow] > -1) {
					arrowSprite.drawCell(graphics, 0, 0, 0, arrowX, nextY);
				}
				// Next cell: one strip gap, the link strip, and another gap further down.
				cellY = nextY + (trackGap + trackH);
			}
			// Next group one gap and one cell width to the right.
			cellX += gapX + cellSprite.maxTileId;
		}
		// Footer hidden during the two-second busy wait on entering the grid.
		if (!busy) {
			// While a placement is owed, string 31 replaces the soft keys.
			if (hasItem) {
				textFormatter.readString((short) 31, false, textBuffer);
				graphics.setFont(systemFont);
				String label = textBuffer.toString();
				graphics.setColor(-16733492);
				graphics.drawString(label, halfW, systemFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
			} else {
				drawSoftKeys(graphics);
			}
		}
		// Footer string 138 one and a half lines above the bottom.
		textBuffer.setLength(0);
		textFormatter.readString((short) 138, false, textBuffer);
		textGlyphs.layoutText(graphics, textBuffer, 0, screenHeight - (textGlyphs.length >> 1) - textGlyphs.length, screenWidth, textGlyphs.length, 0, textBuffer.length(), false, 0);
	}

	/**
	 * Returns the level stored when grid cell (x = group, y = row) was placed, or 0 if it is not
	 * placed.
	 */
	protected short lookupCellValue(int x, int y) {
		byte count = placedCount;
		for (int k = 0; k < count; k++) {
			if (placedCells[k][0] == x && placedCells[k][1] == y) {
				return placedCells[k][2];
			}
		}
		return 0;
	}

    ////////////////////////////////////////////////////////////
    //////////////////////// Render Techniques /////////////////
    protected void drawPage(Graphics graphics) {
        // Information page for the grid cell under the cursor: name, sprite, key sequence,
        // description, values, modifiers and drops, top to bottom.
        int height = screenHeight >> 1, halfW = screenWidth >> 1, fifthW = screenWidth / 5, mid = screenHeight / 3;
        // The cursor has to be on a non-negative cell; the record id drives every lookup below.
        short actionId = cellTable[cursor[0]][cursor[1]];

        // Clear screen area
        graphics.setColor(0);
        graphics.fillRect(viewX, viewY, screenWidth, screenHeight);

        // Unit name / quantity line
        int y = bodyFont.getHeight();
        int centerX = viewX + halfW;
        // Title: name field 0, symbol string 154 and value field 6, centred one font line down.
        drawLabeledValue(graphics, getUnitField(actionId, (short) 0), (short) 154, getUnitField(actionId, (short) 6), -1, centerX, y, true, '\0');

        // Unit sprite block
        y = y + ((((y + bodyFont.getHeight() + (bodyFont.getHeight() >> 1) + height - viewY) / 2) - cellSprite.maxTileFlag) >> 1);
        // Sprite centred on the first fifth of the width, halved.
        int spriteX = (viewX + fifthW - cellSprite.maxTileId) >> 1;
        // Sprite cell from the record's field 2.
        cellSprite.drawCell(graphics, 0, 0, getUnitField(actionId, (short) 2), spriteX, y);

        // Key sequence block, 10 and 11 stand for the '*' and '#' keys
        short[] keys = getTileList(actionId);
        // Only records with a key sequence show this block.
        if (keys != null) {
            // Label string 144 centred in the space right of the sprite.
            textFormatter.readString((short) 144, false, textBuffer);
            // Width left right of the sprite, used to centre the texts.
            int freeWidth = screenWidth - (spriteX + cellSprite.maxTileId);
            int textX = spriteX + cellSprite.maxTileId + (freeWidth >> 1);
            int textY = y + (cellSprite.maxTileFlag >> 1);
            graphics.setColor(-2518528);
            graphics.drawString(textBuffer.toString(), textX, textY, Graphics.BASELINE | Graphics.HCENTER);
            textBuffer.setLength(0);
            // Keys are joined with '-'. For {1, 10, 3} the line reads "1-*-3".
            int length = keys.length;
            for (int k = 0; k < length; k++) {
                // Other values are written as decimal numbers.
                switch (keys[k]) {
                    case 10:
                        textBuffer.append('*');
                        break;
                    case 11:
                        textBuffer.append('#');
                        break;
                    default:
                        textBuffer.append(keys[k]);
                        break;
                }
                // No dash after the last key.
                if (k != length - 1) {
                    textBuffer.append("-");
                }
            }
            // The key line sits 1.5 font lines below the label.
            y = textY + (bodyFont.getHeight() + (bodyFont.getHeight() >> 1));
            graphics.setFont(bodyFont);
            graphics.setColor(-16733492);
            graphics.drawString(textBuffer.toString(), textX, y, Graphics.BASELINE | Graphics.HCENTER);
        }

        // Unit description block
        int textY = y + (bodyFont.getHeight() >> 1);
        // Field 1 is the description string id; 0 or less means none.
        short descriptionId = getUnitField(actionId, (short) 1);
        if (descriptionId > 0) {
            // Without a key block the description moves down by half a sprite and three quarters
            // of a line.
            if (keys == null) {
                textY += (cellSprite.maxTileFlag >> 1) + (bodyFont.getHeight() * 3 >> 2);
            }
            textFormatter.readString(descriptionId, false, textBuffer);
            // Descriptions of one character or less are not drawn.
            if (textBuffer.length() > 1) {
                String description = textBuffer.toString();
                textBuffer.setLength(0);
                textBuffer.append(description);
                textGlyphs.layoutText(graphics, textBuffer, textGlyphs.mode, textY, screenWidth - textGlyphs.mode,
                    mid, 0, textBuffer.length(), false, 0);
                // The next block starts a quarter of the screen lower.
                textY += height >> 1;
            }
        }

        graphics.setFont(bodyFont);
        int lineHeight = bodyFont.getHeight();
        // Field 4 is a base value, shown with a '+' only when field 5 is 1.
        short baseValue = getUnitField(actionId, (short) 4);
        // Field 5 equal to 1 is also the mode that applyRuleEffects runs when an action starts.
        if (getUnitField(actionId, (short) 5) == 1) {
            drawLabeledValue(graphics, (short) 44, (short) 0, baseValue, -1, viewX + spriteX, textY, false, '+');
            textY += lineHeight * 3 >> 1;
        }

        // Per unit modifiers
        short count = getUnitCount(actionId);
        // One line per slot with a label (slot field 2) and a positive amount (field 4).
        if (count > 0) {
            for (short n = 0; n < count; n++) {
                short labelId = getUnitSlot(actionId, n, (short) 2);
                short value = getUnitSlot(actionId, n, (short) 4);
                if (labelId > 0 && value > 0) {
                    drawLabeledValue(graphics, labelId, (short) 0, value, -1, viewX + spriteX, textY, false, '\0');
                    textY += lineHeight * 3 / 2;
                }
            }
        }
        // The drop list follows the last line.
        drawEntryList(graphics, actionId, textY, screenWidth, true);
        // Set after each paint of the page.
        pageDrawn = true;
    }

    /**
     * Draws the drop list of a rule record as sprites in a centred row, stacking equal neighbours
     * as one sprite with "X" and a count. x is the row's y, and width gives the centre at width /
     * 2.
     */
    protected void drawEntryList(Graphics graphics, short actionId, int x, int width, boolean showItem) {
        // height is the centre x here, width / 2.
        int height = width >> 1;
        byte glyphHeight = textGlyphs.length;
        // Space left below the starting y.
        int mid = viewY + screenHeight - x;
        // getUnitDrops returns null for records without drops, and nothing is drawn.
        short[] items = getUnitDrops(actionId);

        if (items != null) {
            if (showItem) {
                // The title and row are centred in the space below y.
                int titleY = x + systemFont.getHeight() + ((mid >> 1) - ((cellSprite.maxTileFlag + glyphHeight + (glyphHeight >> 1)) >> 1));
                textFormatter.readString((short) 32, false, textBuffer);
                int titleX = viewX + height;
                graphics.setFont(systemFont);
                graphics.setColor(-2518528);
                graphics.drawString(textBuffer.toString(), titleX, titleY, Graphics.BASELINE | Graphics.HCENTER);
                // The row starts half a body line under the title.
                x = titleY + bodyFont.getHeight() / 2;
            }

            // Count distinct entries and stacked runs of equal entries
            int length = items.length;
            // Counts distinct values and stacked runs; it works on runs of equal neighbours, as
            // the drawing loop below does.
            int distinct = length;
            int stacks = 0;
            // Example {a, a, b}: index 0 matches index 1, so one stack and distinct becomes 2; b
            // has no match.
            for (short hi = 0; hi < length; hi++) {
                short offset = 0;
                for (int lo = hi + 1; lo < length; lo++) {
                    if (items[lo] == items[hi]) {
                        offset++;
                        // Skips the matched entry so it is not counted again.
                        hi++;
                        distinct--;
                    }
                }
                if (offset > 0) {
                    stacks++;
                }
            }

            // Row width: each sprite takes 1.25 cell widths, minus the quarter after the last,
            // plus three glyphs per stack. Cell 24, glyph 6, two sprites, one stack: (60 - 6 + 18)
            // / 2 = 36 px left of the centre.
            int drawX = viewX + height - (((cellSprite.maxTileId + (cellSprite.maxTileId >> 2)) * distinct - (cellSprite.maxTileId >> 2)
                + stacks * ((textGlyphs.mode << 1) + textGlyphs.mode)) >> 1);
            // Same run walk as the count above, drawing each run once.
            for (short hi = 0; hi < length; hi++) {
                short totalQty = 1;
                for (int lo = hi + 1; lo < length; lo++) {
                    if (items[lo] == items[hi]) {
                        totalQty++;
                        // hi ends on the last equal entry, which is the one drawn.
                        hi++;
                    }
                }
                // Sprite field 2 of the dropped record.
                short sprite = getUnitField(items[hi], (short) 2);
                cellSprite.drawCell(graphics, 0, 0, sprite, drawX, x);
                // Next sprite a quarter cell apart.
                drawX += cellSprite.maxTileId + (cellSprite.maxTileId >> 2);
                // Quantity next to stacked entries
                if (totalQty > 1) {
                    textBuffer.setLength(0);
                    // The count text reads "X" followed by the run length, on the sprite's bottom
                    // line.
                    textBuffer.append('X');
                    textBuffer.append(totalQty);
                    int textLength = textBuffer.length();
                    int textWidth = textGlyphs.mode * textLength;
                    textGlyphs.layoutText(graphics, textBuffer, drawX, x + cellSprite.maxTileFlag - textGlyphs.length,
                        textWidth, glyphHeight, 0, textLength, false, 0);
                    drawX += textWidth;
                }
            }
        }
    }

    /**
     * Item card: name, sprite, value line, three modifier totals and the description. clear is
     * true for an item just collected.
     */
    protected void drawSummary(Graphics graphics, boolean clear) {
        int height = screenHeight >> 1, halfW = screenWidth >> 1, fifthW = screenWidth / 5, col = screenWidth >> 2;
        // When clear is false the piece comes from carriedItems[carriedIndex], so carriedIndex must
        // be valid (not its initial -1) at that point; its name, sprite and stats are all shown.
        int piece = clear ? currentPiece : carriedItems[carriedIndex];
        // Field 0 of itemStats is the item's rule record, used for name, sprite, modifiers and
        // description.
        short actionId = itemStats[piece][0];

        graphics.setColor(0);
        graphics.fillRect(viewX, viewY, screenWidth, screenHeight);

        graphics.setColor(-2518528);
        graphics.setFont(systemFont);
        int y = systemFont.getHeight();

        // A collected item first shows header string 252.
        if (clear) {
            textFormatter.readString((short) 252, false, textBuffer);
            String str = textBuffer.toString();
            int width = systemFont.stringWidth(str);
            graphics.drawString(str, (viewX + halfW) - (width / 2), y, 0);
            y += systemFont.getHeight();
        }

        textFormatter.readString(getUnitField(actionId, (short) 0), false, textBuffer);
        String str = textBuffer.toString();
        int width = systemFont.stringWidth(str);
        graphics.drawString(str, (viewX + halfW) - (width / 2), y, 0);

        // Sprite centred in the upper half, below the name.
        int spriteY = y + ((viewY + height - y) / 2 - boardPanel.maxTileFlag / 2);
        // Sprite centred on the first fifth of the width.
        int iconX = (viewX + fifthW) - (boardPanel.maxTileId / 2);
        boardPanel.drawCell(graphics, 0, 0, getUnitField(actionId, (short) 2), iconX, spriteY);

        // itemStats[3] is a flat bonus; the card shows either it or the min-max range.
        short bonus = itemStats[piece][3];
        // Space right of the sprite, used to centre the value line.
        int w = screenWidth - (iconX + cellSprite.maxTileId);
        int valueX = iconX + boardPanel.maxTileId + w / 2;
        int valueY = spriteY + boardPanel.maxTileFlag / 2;
        // Label 9 with the bonus when positive, else label 44 with minimum-maximum from
        // itemStats[1] and [2].
        int labelId = 9;
        short value = bonus;
        short maxValue = -1;
        // Zero or less counts as no bonus.
        if (bonus < 1) {
            labelId = 44;
            value = itemStats[piece][1];
            maxValue = itemStats[piece][2];
        }
        // A maxValue of -1 leaves out the range part.
        drawLabeledValue(graphics, (short) labelId, (short) 0, value, maxValue, valueX, valueY, true, '\0');

        // Collect the bonuses by modifier type
        short score = 0, durability = 0, hits = 0;
        short count = getUnitCount(actionId);
        // Sums nothing: a later slot of the same type replaces the earlier amount.
        for (short n = 0; n < count; n++) {
            short type = getUnitSlot(actionId, n, (short) 1);
            short amount = getUnitSlot(actionId, n, (short) 4);
            // Slot types 1, 7 and 13 feed the three lines drawn below.
            switch (type) {
                case 1:
                    score = amount;
                    break;
                case 7:
                    durability = amount;
                    break;
                case 13:
                    hits = amount;
                    break;
                default:
                    break;
            }
        }

        // Draw stats block
        graphics.setFont(bodyFont);
        int lineHeight = bodyFont.getHeight();
        // Stats start one body line under the sprite.
        y = spriteY + boardPanel.maxTileFlag + lineHeight;
        // Two values per line, at the first and third quarter of the width.
        drawLabeledValue(graphics, (short) 14, (short) 0, score, -1, viewX + col, y, true, '+');
        // Drawn at 3 * col without viewX.
        drawLabeledValue(graphics, (short) 50, (short) 0, durability, -1, col * 3, y, true, '+');
        y += lineHeight * 3 / 2;
        drawLabeledValue(graphics, (short) 168, (short) 0, hits, -1, col, y, true, '+');
        // When the bonus is shown above, the minimum moves down here with label 44.
        if (bonus > 0) {
            drawLabeledValue(graphics, (short) 44, (short) 0, itemStats[piece][1], -1, 3 * col, y, true, '\0');
        }
        y += lineHeight;

        // Description, vertically centred in the remaining space
        short descriptionId = getUnitField(actionId, (short) 1);
        // Space left under the stats, used to centre the description.
        int freeHeight = screenHeight - y;
        if (descriptionId != 0) {
            textFormatter.readString(descriptionId, false, textBuffer);
            String description = textBuffer.toString();
            // Lines are estimated as the text width divided by the screen width plus one, each 1.5
            // lines high. Width 500 on a 240 screen with 12 px lines: 3 lines, 54 - 6 = 48, so the
            // text starts 24 px above the middle of the space.
            int textY = y + (freeHeight / 2 - ((systemFont.stringWidth(description) / screenWidth + 1) * (lineHeight * 3 / 2) - lineHeight / 2) / 2);
            // Wrapped and centred in bodyFont.
            drawWrappedText(graphics, description, viewX, textY, screenWidth, height, bodyFont, -2518528, true);
        }
        // Tells state 26 in run that the card has been drawn.
        autoSave = true;
    }

    /**
     * Draws "label [symbol]: [prefix]value[-maxValue]", with the label in one colour and the value in
     * another. A negative maxValue omits the "-maxValue" part, so a value of 5 with prefix '+' reads
     * "Label: +5".
     */
    protected void drawLabeledValue(Graphics graphics, short header, short symbol, int value, int maxValue, int x, int y, boolean center, char prefix) {
        // Uses both shared buffers: the label in logBuffer and the value in textBuffer, so
        // callers' buffer content is lost.
        String str;
        int valueWidth, labelWidth;

        // The label is built in logBuffer because textBuffer receives each string read.
        logBuffer.setLength(0);
        textFormatter.readString(header, false, textBuffer);
        logBuffer.append((Object) textBuffer);
        // A symbol id of 0 means no symbol.
        if (symbol != 0) {
            logBuffer.append(' ');
            textFormatter.readString(symbol, false, textBuffer);
            logBuffer.append((Object) textBuffer);
        }
        // Every label ends with ": ".
        logBuffer.append(':').append(' ');
        textBuffer.setLength(0);
        // A zero prefix means no prefix character.
        if (prefix != 0) {
            textBuffer.append(prefix);
        }
        textBuffer.append(value);
        // Only a non-negative maxValue adds "-maxValue".
        if (maxValue >= 0)
            textBuffer.append('-').append(maxValue);

        // Widths in bodyFont, the font used to draw both parts.
        valueWidth = bodyFont.stringWidth(textBuffer.toString());
        labelWidth = bodyFont.stringWidth(str = logBuffer.toString());
        graphics.setFont(bodyFont);
        if (center) { // Centre label and value together around x
            // Shifts the start left by half the combined width, so label and value together are
            // centred on x.
            x -= ((valueWidth + labelWidth) >> 1);
        }
        // Label colour first, then the value colour just after it.
        graphics.setColor(-2518528);
        graphics.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
        x += labelWidth;
        // The value starts where the label ends.
        graphics.setColor(-16733492);
        graphics.drawString(textBuffer.toString(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Greedy word wrap: words are added to the current line until the next word would pass x +
     * width, then the line is drawn and a new one starts 1.5 font heights lower. Returns the last
     * line's y.
     */
    protected static int drawWrappedText(Graphics graphics, String str, int x, int y, int width, int yOffset, Font font, int rgb, boolean center) {
        graphics.setFont(font);
        graphics.setColor(rgb);
        // Baselines sit one font height below each line's y.
        final int depth = font.getHeight();
        int lineX = x;
        int lineY = y;
        final int len = str.length();

        // textBuffer holds the current word and logBuffer the current line; both are overwritten.
        textBuffer.setLength(0);
        logBuffer.setLength(0);
        // The inner loop takes one word; a space ends it and is handled below.
        for (int i = 0; i < len; i++) {
            boolean charTaken;
            // Collect the next word
            do {
                final char c = str.charAt(i++);
                charTaken = (c != ' ');
                if (charTaken)
                    textBuffer.append(c);
            } while (charTaken && i < len);

            // An empty word comes from two spaces in a row and adds nothing.
            if (textBuffer.length() > 0) {
                int wordWidth = font.stringWidth(textBuffer.toString());
                // The word does not fit: the finished line is drawn before the word starts a new
                // one.
                if (lineX + wordWidth > x + width) {
                    lineX = x;
                    int drawX = x;
                    int anchor = 0;
                    if (center) {
                        drawX = width / 2 + x;
                        anchor = Graphics.BASELINE | Graphics.HCENTER;
                    }
                    graphics.drawString(logBuffer.toString(), drawX, lineY + depth, anchor);
                    // Line step of 1.5 font heights. A 12 px font gives 18 px steps.
                    lineY += 3 * depth / 2;
                    logBuffer.setLength(0);
                }
                // The word joins the line after any flush.
                logBuffer.append((Object) textBuffer);
                lineX += wordWidth;
            }
            if (!charTaken) {
                // A space that does not fit draws the line so far and moves to a new line without
                // printing one. Spaces at the start of a line add neither width nor text.
                int spaceWidth = font.charWidth(' ');
                if (lineX + spaceWidth > x + width) {
                    lineX = x;
                    graphics.drawString(logBuffer.toString(), center ? width / 2 + x : x, lineY + depth, center ? Graphics.BASELINE | Graphics.HCENTER : 0);
                    lineY += depth * 3 / 2;
                    logBuffer.setLength(0);
                }
                if (lineX != x) { // Skip white space at start of line
                    lineX += spaceWidth;
                    logBuffer.append(' ');
                }
                // Steps back so the for loop's increment lands just past the space.
                i--;
            }
            // Clears the word for the next one.
            textBuffer.setLength(0);
        }

        // Whatever remains is drawn as the last line.
        int drawX = x;
        int anchor = 0;
        if (center) {
            drawX = width / 2 + x;
            anchor = Graphics.BASELINE | Graphics.HCENTER;
        }
        graphics.drawString(logBuffer.toString(), drawX, lineY + depth, anchor);
        // Returns the top of the last line, not the position below it.
        return lineY;
    }

	public void run()
	{
		// Game-loop body: every pass runs one step of the current state, then one queued input
		// event.
		choiceVisible = false;

		// The game starts at the splash state.
		changeState((byte) 44);
		// Line limit for the help scroll, loaded in state 31 and kept between passes.
		short tailLines = 0;

		// The MIDlet's quit clears gameThread to stop this loop; finished tells the MIDlet that
		// the rules are loaded.
		while (gameThread != null)
		{
			// A paused game sleeps here without touching state.
			while (isLoaded)
			{
				try { Thread.sleep(50); } catch (Exception e) {}
			}

			// States that break out of this block skip the shared per-frame work below (floating
			// texts, fading units, blinking, refresh) but still reach the equipment regeneration
			// and input handling.
			frame:
			{
				// chasePending sends the game back to the main menu in the else branch.
				if (!chasePending)
				{
					// hudShiftY eases back to 0 by one unit every 25 ms, whatever the state.
					if (System.currentTimeMillis() - idleTime > 25)
					{	
						if (hudShiftY > 0) hudShiftY--;
						else if (hudShiftY < 0) hudShiftY++;	
						idleTime = System.currentTimeMillis();
					}

					// Play states 23, 12, 15 and 25 fall through into 16, 18 and 28, so each runs
					// every block after its own.
					switch (screenMode)
					{
						// Intro image for up to three seconds or until a key is released.
						case 2:
						{
							// Returns early when a key is pressed and released.
							waitForInput(3000);
							choiceVisible = false;
							changeState((byte) 3);

							break frame;
						}
						// Title screen: while its music plays, waits for it to end or for a key
						// release.
						case 3:
						{
							// Without music, a fixed three-second wait.
							if (!midiEnabled)
							{
								waitForInput(3000);
							}
							else if (menuTexts[0][1] == 183)
							{
								byte[] event;

								// Keeps waiting while the player runs and either the queue is
								// empty or the event taken is not a release; each press found here
								// is consumed and dropped.
								while (bgmPlayer.getState() == Player.STARTED && (isQueueEmpty() || (event = dequeue()) != null && event[1] != 2))
								{
									canvas.refresh();
									try { Thread.sleep(50); } catch (InterruptedException e) {}
								}
								// The music stops before the credits scroll in state 35.
								try { bgmPlayer.stop(); }
								catch (MediaException e) {}
							}
							choiceVisible = false;
							changeState((byte) 35);

							break frame;
						}
						// Press-start screen: blinks the prompt until a key release, and after 15
						// s without one returns to the credits.
						case 4:
						{
							startTime = System.currentTimeMillis();
							byte[] event;

							// Same release wait as the title screen, without the music condition.
							while (isQueueEmpty() || (event = dequeue()) != null && event[1] != 2)
							{
								if (System.currentTimeMillis() - lastBlinkTime > 500)
								{
									blinkState = !blinkState;
									lastBlinkTime = System.currentTimeMillis();
									canvas.refresh();
								}
								// Fifteen seconds without a key send the game back to the credits.
								if (System.currentTimeMillis() - startTime > 15000)
								{
									startTime = System.currentTimeMillis();
									changeState((byte) 35);

									break;
								}
							}
							
							// A key release goes to the main menu instead.
							if (screenMode != 35)
							{
								blinkState = true;
								changeState((byte) 5);
							}
							break frame;
						}
						// Grid: toggles the cursor cell's visibility every 250 ms.
						case 9:
						{
							if (System.currentTimeMillis() - startTime > 250)
							{
								if (cursor[2] == 0) cursor[2] = 1;
								else cursor[2] = 0;
								startTime = System.currentTimeMillis();
								canvas.refresh();
							}
							break frame;
						}
						// Game over: the game-over menu follows 1.5 s after the state started, and
						// the play blocks below still run until then.
						case 23:
							if (System.currentTimeMillis() - deadlineStart > 1500)
							{
								changeState((byte) 24);
							}
						// Normal play.
						case 12:
						{
							// Once a placement is owed and all floating texts and fading units are
							// gone, the grid opens.
							if (hasItem && effectCount == 0 && fadingUnits.size == 0)
							{
								changeState((byte) 9);
							}

							// Status 2 lasts as long as field 4 of the record in cell (0, 3).
							short duration = getUnitField(cellTable[0][3], (short) 4);
							// fadeStartTime was set when the status was chosen from the combat
							// menu.
							if (hero.data[9] == 2 && System.currentTimeMillis() - fadeStartTime > duration)
							{
								hero.data[9] = 0;
							}

							// Regeneration needs the hero alive and is off during game over.
							if (screenMode != 23 && hero.data[13] > 0)
							{
								long now = System.currentTimeMillis();

								// Health gains data[15] each period from bonusTable row 10, capped
								// at row 0.
								if (now - elapsedTime > bonusTable[0][10][hero.data[12]])
								{
									elapsedTime = now;
									short limit = bonusTable[0][0][hero.data[12]];
									hero.data[13] += hero.data[15];
									if (hero.data[13] > limit) hero.data[13] = limit;
									// Above a quarter of the maximum, the bar stops blinking.
									if (hero.data[13] > limit >> 2) lowHealth = false;
								}

								// The second stat gains row 13 each row-12 period, capped at row
								// 8.
								if (now - lastCheckTime > bonusTable[0][12][hero.data[12]])
								{
									lastCheckTime = now;
									short limit = bonusTable[0][8][hero.data[12]];
									hero.data[16] += bonusTable[0][13][hero.data[12]];
									if (hero.data[16] > limit) hero.data[16] = limit;
								}
							}
						}
						// Timers of the attack-choice state 15 and the interaction state 25.
						case 15:
						case 25:
						{
							// remainingTime goes negative once paintScreen finds the timer has run
							// out.
							if (remainingTime < 0)
							{
								remainingTime = 0;
								byte previousMode = screenMode;
								short message = -1;
								int nextMode;

								// Attack timer run out.
								if (screenMode == 15)
								{
									// Melee mode: shows the message and waits in state 28.
									if (hero.data[8] == 0)
									{
										message = skillIcons[3];
										nextMode = 28;
									}
									else if (target.position[0] != hero.position[0] && target.position[1] != hero.position[1]
											|| hero.data[5] <= 0)
									{
										// Target not in line, or no ammunition: back to plain
										// play.
										nextMode = 12;
										setState((byte) 0);
									}
									else
									{
										// Ranged: the attack window opens with a shot.
										nextMode = 16;
										setState((byte) 7);
									}
								}
								else
								{
									// Interaction timer run out: the picked object is handled.
									nextMode = 12;
									int allowed = 0;
									// Kind 1 needs cell (0, 4) placed and kind 2 needs (0, 5);
									// kind 0 is always allowed.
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

									// Refused: message 180 is shown and the object stays on the
									// board.
									if (allowed == 0)
									{
										message = 180;
									}
									else
									{
										// Taken off the board before being recorded as removed.
										board.removeEntity(capturedPiece);
										// Collected pieces are appended to items, and
										// removedItemCount counts them.
										items[removedItemCount++] = capturedPiece;
										// The grid is indexed row first, so position[1] is the row and
										// position[0] the column. The cell is cleared so the piece no
										// longer occupies it.
										byte cellValue = board.cellValues[capturedPiece.position[1]][capturedPiece.position[0]];
										board.cellValues[capturedPiece.position[1]][capturedPiece.position[0]] = 0;

										// Only objects from tiles 5, 6 or 7 carry bonuses.
										if (needsRedraw)
										{
											// Track 5 plays for a collected object.
											switchTrack((short) 5);
											short offsetY = 0;

											// Apply both bonuses of the piece; the stats show a floating figure.
											for (int k = 0; k < 2; k++)
											{
												// The object's cache holds two {amount, kind} pairs
												// at [0, 1] and [2, 3].
												short amount = k == 0 ? capturedPiece.cache[0] : capturedPiece.cache[2];
												if (amount != 0)
												{
													int icon = -1;
													short kind = k == 0 ? capturedPiece.cache[1] : capturedPiece.cache[3];
													switch (kind)
													{
														// Kind 14 adds to hero.data[5], capped at 99.
														case 14:
															hero.data[5] += amount;
															icon = 2;
															if (hero.data[5] > 99) hero.data[5] = 99;
															break;
														// Kind 15 adds to hero.data[14], capped at 99.
														case 15:
															hero.data[14] += amount;
															icon = 1;
															if (hero.data[14] > 99) hero.data[14] = 99;
															break;
														default:
															// Any other kind is stored as a flag and moves to
															// state 26. carriedIndex remembers the first flag
															// not yet handled.
															currentPiece = kind;
															nextMode = 26;
															carriedItems[carriedCount++] = (byte) kind;
															if (carriedIndex < 0) carriedIndex = (byte) (carriedCount - 1);
															break;
													}

													// Counter gains float up from the hero with their
													// icon.
													if (icon > -1)
													{
														addEffect((short) (hero.position[0] - board.cameraOffset[0]),
																(short) ((short) (hero.position[1]
																- (short) hero.parent.cellCounts[hero.row][hero.col] + offsetY) - board.cameraOffset[1]), amount,
																(short) icon, (short) 3);
														// Each further figure starts two icon heights
														// higher.
														offsetY -= digitSprite.maxTileFlag << 1;
													}
												}
											}
										}
									}
									// Cleared whether the object was taken or refused.
									capturedPiece = null;
									setState((byte) 0);
								}

								// Messages are centred two bar tiles and a font line above
								// lowerBarY.
								if (message != -1)
								{
									addEffect((short) (canvas.getWidth() >> 1), (short) (lowerBarY - (bar.tileHeight << 1) - font.length), message, (short) 0, (short) 2);
								}
								// Passes through changeState so the exit work of 15 or 25 runs.
								changeState((byte) nextMode);
							}
						}
						// Attack states: camera shake and the key window.
						case 16:
						case 18:
						case 28:
						{
							// Shaking lasts one second from lastHitTime, with a new offset every
							// 80 ms.
							if (cameraShaking)
							{
								// After a second the saved offset is restored.
								if (System.currentTimeMillis() - lastHitTime > 1000)
								{
									((TileMap) scene.root).cameraOffset[0] = savedCamera[0];
									((TileMap) scene.root).cameraOffset[1] = savedCamera[1];
									cameraShaking = false;
								}
								else if (System.currentTimeMillis() - lastChaseTime > 80)
								{
									// Shake the camera around its saved offset.
									lastChaseTime = System.currentTimeMillis();
									// Offsets of up to ten pixels either way on each axis.
									int dx = randomInRange(-10, 10);
									int dy = randomInRange(-10, 10);
									((TileMap) scene.root).cameraOffset[0] = savedCamera[0] + dx;
									((TileMap) scene.root).cameraOffset[1] = savedCamera[1] + dy;
								}
							}

							// With a target the attack window runs; without one, play resumes.
							if (target != null)
							{
								// Only melee mode uses the key window.
								if (screenMode == 16 && hero.data[8] == 0)
								{
									// Elapsed time since the window opened.
									remainingTime = (short) (System.currentTimeMillis() - attackStart);
									if (remainingTime >= hero.data[2])
									{
										chargeActive = false;

										// A non-negative actionCode is a completed sequence.
										if (actionCode > -1)
										{
											// Modes 4 and 5 are already animating an attack, so
											// nothing starts.
											if (gameMode != 4 && gameMode != 5)
											{	
												short k = actionCode;
												// executeTurn returns true when the action was paid
												// for and resolved.
												if (executeTurn())
												{
													setState((byte) 4);
													// The track comes from actionTracks for the action
													// code saved before executeTurn.
													switchTrack((short) actionTracks[k]);
												}
											}
										}
										else
										{
											// No completed sequence: message 124.
											addEffect((short) (canvas.getWidth() >> 1), (short) (lowerBarY - (bar.tileHeight << 1) - font.length), (short) 124, (short) 0, (short) 2);
										}
										// A chapter opened by a kill keeps the screen.
										if (instance.screenMode != 29) changeState((byte) 15);
									}
								}
							}
							else if (gameMode == 0 && (screenMode == 28 || screenMode == 18 || screenMode == 16 || screenMode == 15))
							{
								// Without a target, the attack states return to play in normal
								// mode.
								changeState((byte) 12);
							}

							// The normal frame update runs in every play state that reaches this
							// point.
							updateFrame(canvas.getKeyStates());

							break;
						}
						// Target choice waits for keys only, but still gets the shared frame work.
						case 17:
						{
							break;
						}
						// Item card: waits four seconds once drawSummary has drawn it, then
						// returns to play.
						case 26:
						{
							// autoSave is the painted flag, cleared so the wait runs once.
							if (autoSave)
							{
								autoSave = false;
								waitForInput(4000);
								changeState((byte) 12);
							}
							break frame;
						}
						// Continue: restoreGame loads the save or starts a new game, then play
						// fades in.
						case 27:
						{
							restoreGame();

							// scene stays null when no level could be loaded.
							if (scene != null)
							{
								changeState((byte) 36);
								canvas.refresh();
							}
							break frame;
						}
						// Chapter page: after its delay the chapter's next step runs.
						case 29:
						{
							// A delay of 0 or less keeps the page until a key.
							if (eventPending && chapterEvents[chapterIndex][0] > 0 && System.currentTimeMillis() - eventStart > chapterEvents[chapterIndex][0])
							{
								// The listener tile is fired unless it equals the trigger tile.
								short trigger = chapterEvents[chapterIndex][3];
								if (trigger > -1 && trigger != chapterEvents[chapterIndex][2])
								{
									callListener(trigger, true);
								}

								// Next state: 0 returns, positive is a state, negative chains to
								// another chapter.
								byte next = (byte) chapterEvents[chapterIndex][1];
								// Chapter 50 ends at the main menu.
								if (chapterIndex == 50) changeState((byte) 5);
								else if (next == 0) changeState(returnState);
								else if (next > 0) changeState(next);
								else
								{
									// Chaining restarts the timer on the new chapter and repaints.
									eventPending = false;
									chapterIndex = (short) -next;
									eventStart = System.currentTimeMillis();
									paused2 = true;
									canvas.refresh();
								}
							}
							break frame;
						}
						// Case 31 loads tailLines from visibleLines and falls into 30/35; only state 31's
						// scroll limit below is shortened by it.
						case 31:
							tailLines = visibleLines;
						case 30:
						case 35:
						{
							// Moves the text by the step, negative going up.
							scrollY += scrollStep;

							// The text scrolls by scrollStep each pass. Once it has moved two
							// line spacings off the top, it advances one line and shifts
							// back by one spacing to keep the position continuous.
							if (scrollY < -(lineSpacing << 1))
							{
								// Help text stops advancing tailLines before the end so the last
								// screen stays full.
								if (firstLine < logBuffer.length() - (screenMode == 31 ? tailLines : 0))
								{
									scrollY += lineSpacing;
									firstLine += 1;
								}
								else scrollY -= scrollStep;
							}
							else if (scrollY > 2 && screenMode == 31)
							{
								if (firstLine > 0)
								{
									scrollY -= lineSpacing;
									firstLine -= 1;
								}
								else scrollY -= scrollStep;
							}

							// Other scrolls end when the last break reaches the top line.
							if (firstLine == logBuffer.length() - 1 && screenMode != 31)
							{
								changeState(returnState);
							}
							canvas.refresh();
							// 40 ms per pass: a step of -1 moves the text 25 px a second.
							try { Thread.sleep(40); } catch (Exception e) {}

							break frame;
						}
						// Fade in: the band shrinks 10 px every 40 ms and play resumes when it is
						// gone.
						case 36:
						{
							// An empty band ends the fade.
							if (fadeLevel < 1)
							{
								changeState((byte) 12);
								break frame;
							}
							if (System.currentTimeMillis() - exitTime > 40)
							{
								fadeLevel -= 10;
								exitTime = System.currentTimeMillis();
							}
							// The elapsed time is cast to short before the comparison, and the
							// screen is refreshed at most every 50 ms.
							if ((short) (System.currentTimeMillis() - lastActionTime) > 50) { canvas.refresh(); lastActionTime = System.currentTimeMillis(); }

							break frame;
						}
						// Fade out: the band grows until it covers the view, then state 12, where
						// updateFrame sees the queued nextLevel and loads it.
						case 37:
						{
							// fadeTarget is the clip height, so the screen is covered here.
							if (fadeLevel > fadeTarget + 10)
							{
								canvas.refresh();
								lastActionTime = System.currentTimeMillis();
								changeState((byte) 12);
								break frame;
							}
							if (System.currentTimeMillis() - exitTime > 40)
							{
								fadeLevel += 10;
								exitTime = System.currentTimeMillis();
							}
							if ((short) (System.currentTimeMillis() - lastActionTime) > 50) { canvas.refresh(); lastActionTime = System.currentTimeMillis(); }

							break frame;
						}
						// Flag record in store "c": the first time, chapter 50 is shown; later,
						// text 40 scrolls back to the main menu.
						case 42:
						{
							int i = 0;
							
							try
							{
								// Opened with create set, so a missing store is made.
								RecordStore save = RecordStore.openRecordStore("c", true);
								byte[] record = new byte[1];
								
								// An existing single record is overwritten; otherwise the first
								// record is added and i marks the first time.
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

							// The first time shows chapter 50.
							if (i != 0)
							{
								chapterIndex = 50;
								changeState((byte) 29);
								break frame;
							}
							// Later times scroll text 40 and return to the main menu.
							this.returnState = 5;
							layoutText((short) 40);
							changeState((byte) 30);

							break frame;
						}
						// Teleport: the painted region steps one cell per axis every 80 ms toward
						// lastPos.
						case 43:
						{
							// Scroll the view one step toward the target position.
							if (System.currentTimeMillis() - cooldownTimes[lastIndex] > 80)
							{
								// Moves each axis independently, so the path is diagonal first.
								if (currentPos[0] < lastPos[0]) currentPos[0]++;
								else if (currentPos[0] > lastPos[0]) currentPos[0]--;
								if (currentPos[1] < lastPos[1]) currentPos[1]++;
								else if (currentPos[1] > lastPos[1]) currentPos[1]--;
								if (currentPos[0] == lastPos[0] && currentPos[1] == lastPos[1])
								{
									changeState((byte) 12);
								}
								((TileMap) scene.root).paintRegion(currentPos[0], currentPos[1], viewX, viewY, screenWidth, screenHeight);
								// The view is repainted after each step.
								canvas.refresh();
								// Resets the slot's time for the next 80 ms.
								cooldownTimes[lastIndex] = System.currentTimeMillis();
							}
							break frame;
						}
						case 44:
						{
							// The splash wait happens only when splashImage has a non-zero first id.
							// Otherwise it goes straight to state 2.
							if (splashImage != null && splashImage.ids[0] != 0)
							{
								waitForInput(3000);
							}
							choiceVisible = false;
							changeState((byte) 2);

							break frame;
						}
						// Other states only get input handling.
						default:
							break frame;
					}

					// Floating texts rise one pixel every 40 ms and are dropped after a second.
					if (System.currentTimeMillis() - cooldownTimes[effectSlot] > 40)
					{
						for (int i = 0; i < effectCount; i++)
						{
							if (effectRows[i][2] != -1)
							{
								// The rise counter moves the text up in drawHud.
								effectRows[i][4] += 1;
								// Each text expires one second after its slot was taken in
								// addEffect.
								if (System.currentTimeMillis() - cooldownTimes[effectRows[i][6]] > 1000)
								{
									short[] pack = effectRows[i];
									releaseSlot(pack[6]);

									// Expired entries are swapped with the last live one so that
									// effectRows[0..effectCount) stays packed. The expired array is
									// kept at the end for reuse.
									if (i != effectCount - 1)
									{
										effectRows[i] = effectRows[effectCount - 1];
										effectRows[effectCount - 1] = pack;
									}
									effectCount--;
								}
							}
						}

						cooldownTimes[effectSlot] = System.currentTimeMillis();
					}

					// Fading units blink faster and faster until removed.
					if (fadingUnits.size > 0)
					{
						Object[] objects = fadingUnits.objects;
						int count = fadingUnits.size;

						for (int i = 0; i < count; i++)
						{
							SpriteNode enemy = (SpriteNode) objects[i];

							// stamp is both the wait and the countdown: 128, 112, … 16, then 0,
							// giving eight toggles over 576 ms before removal.
							if (System.currentTimeMillis() - enemy.timer > enemy.stamp)
							{
								// Once below 16 the unit leaves the map and the list.
								if (enemy.stamp < 16)
								{
									fadingUnits.removeByObject(enemy);
									i--;
									count--;
									board.removeEntity(enemy);
								}
								else
								{
									// Each step shortens the next wait by 16 ms and flips
									// visibility.
									enemy.stamp -= 16;
									enemy.timer = System.currentTimeMillis();
									enemy.visible = !enemy.visible;
								}
							}
						}
					}

					// Low health makes the health bar blink every 250 ms.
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
					// A refresh at most every 50 ms.
					if (elapsed > 50)
					{
						// Example: 60 ms since the last refresh gives baseDelay 6000.
						baseDelay = (int) (100L * elapsed);
						canvas.refresh();
						lastActionTime = System.currentTimeMillis();
					}
					else baseDelay = 5000;
				}
				else
				{
					// Leaves to the main menu and clears the flag.
					chasePending = false;
					changeState((byte) 5);
				}
			}

			// With equipSlot 10 in slot 2, the combat states regain stat 16 up to baseStats[8] at
			// a rate set by itemField, and each gain spends mana.
			if (equipSlots[2] == 10)
			{
				// Only the combat states regenerate.
				switch (screenMode)
				{
					case 15:
					case 16:
					case 18:
					case 28:
						if (System.currentTimeMillis() - delayUntil > itemField((short) 10, (short) 3))
						{
							delayUntil = System.currentTimeMillis();
							short amount = itemField((short) 10, (short) 6);
							hero.data[16] += amount;
							if (hero.data[16] > baseStats[8]) hero.data[16] = baseStats[8];
							damageHero(itemField((short) 10, (short) 4));
						}
						break;
					default:
						break;
				}
			}

			// Process Input.
			byte[] event = dequeue();
			// One event per pass; more wait for later passes.
			if (event != null)
			{
				// Kind 1 is a press and goes to the state key handler; releases go to the action
				// key handler.
				if (event[1] == 1) handleStateKey(event[0]);
				else handleActionKey(event[0]);
			}
		}
	}

	// Waits until a pressed key is released or the timeout elapses.
	protected void waitForInput(long timeout)
	{
		// A key counts once pressed and then released; holding a key does not end the wait.
		boolean pressed = false, released = false, action = false;

		startTime = System.currentTimeMillis();

		// Polls the key states and refreshes the canvas on every pass until the timeout.
		while (System.currentTimeMillis() - startTime < timeout && !action)
		{
			pressed = false;
			boolean[] event = canvas.getKeyStates();
			for (boolean v : event) pressed |= v;
			// action becomes true on the first pass with no key down after a pass with one down.
			action = !pressed && released;
			released = pressed;
			canvas.refresh();
		}
	}

    /**
     * Leaves the current screen state and enters newState, then records returnState and requests a
     * repaint for screens that need one. Several entries call changeState again, and the outer
     * call then finishes with its own newState.
     */
    protected void changeState(byte newState) {
        // Drops unread input so keys meant for the old screen do not act on the new one.
        resetQueue();
        // leave the current state
        switch (this.screenMode) {
            // Intro and title images are released once shown.
            case 2:
                introImage.reset();
                introImage = null;
                break;
            case 3:
                babelLogo.reset();
                babelLogo = null;
                upperLogo.reset();
                upperLogo = null;
                break;
            // Leaving the main menu clears its ready flag.
            case 5:
                exitRequested = false;
                break;
            // Overlays and menus opened from play record how long they were open.
            case 9:
            case 19:
            case 20:
            case 31:
                // Records how long the overlay or game screen was open, measured from
                // lastCheckTime.
                lastSaveTime = System.currentTimeMillis() - lastCheckTime;
                if (newState == 12) {
                    // Going back to play, baseTime is rebuilt from the current time plus the
                    // time just spent in this state.
                    baseTime = System.currentTimeMillis() + lastSaveTime;
                }
                break;
            // The attack window leaves no pause time to add.
            case 16:
            case 28:
                lastSaveTime = 0L;
                break;
            // Target choice also records its time and restarts the marker blink.
            case 17:
                lastSaveTime = System.currentTimeMillis() - lastCheckTime;
                markerBlinkTime = System.currentTimeMillis();
                cheatEnabled = true;
                break;
            // The status screen records its time too.
            case 22:
                lastSaveTime = System.currentTimeMillis() - lastCheckTime;
                break;
            // Leaving a chapter clears the page-drawn flag.
            case 29:
                eventPending = false;
                // Clears the tile under the player's cell when inscribing ends. position[1] is the row
                // and position[0] is the column.
                board.cellValues[hero.position[1]][hero.position[0]] = 0;
                break;
            // Leaving the fade shows text 134 as the only floating text.
            case 36:
                {
                    // Old texts are dropped with their slots.
                    clearEffects();
                    addEffect((short) (screenWidth >> 1), (short) ((screenHeight >> 1) - textGlyphs.length), (short) 134, (short) 0, (short) 2);
                    break;
                }
            // The teleport scroll's slot is freed.
            case 43:
                releaseSlot(lastIndex);
                break;
            // Splash image released.
            case 44:
                splashImage.reset();
                splashImage = null;
                break;
            default:
                break;
        }
        // enter the new state
        switch (newState) {
            // Intro image, loaded once.
            case 2:
                if (introImage == null) {
                    introImage = (SpriteBase) textFormatter.loadResource((short) 273, false);
                    introImage.canAccept((Listener) null);
                    introImage.dispose();
                }
                choiceVisible = true;
                break;
            // Title: starts the title music and loads both logos.
            case 3:
                // midiLoaded is set even if playMidi failed and turned music off.
                playMidi("/midi_babel_dimensions.mid");
                midiLoaded = true;
                if (upperLogo == null) {
                    upperLogo = (SpriteBase) textFormatter.loadResource((short) 272, false);
                    upperLogo.canAccept((Listener) null);
                    upperLogo.dispose();
                }
                if (babelLogo == null) {
                    babelLogo = (SpriteBase) textFormatter.loadResource((short) 271, false);
                    babelLogo.canAccept((Listener) null);
                    babelLogo.dispose();
                }
                choiceVisible = true;
                break;
            // Press-start: loads the panel and restarts the menu music if needed.
            case 4:
                if (confirmPanel == null) {
                    confirmPanel = (SpriteBase) textFormatter.loadResource((short) 270, false);
                    confirmPanel.canAccept((Listener) null);
                    confirmPanel.dispose();
                }
                choiceVisible = true;
                // Both times restart so the prompt blink starts fresh.
                lastMoveTime = System.currentTimeMillis();
                animStartTime = System.currentTimeMillis();
                // 400 is Player.STARTED
                if (midiEnabled && menuTexts[0][1] == 183 && bgmPlayer.getState() != 400) {
                    playMidi("/midi_el_cuartosello.mid");
                }
                break;
            // Main menu: loads the panel and fixes the music entry.
            case 5:
                ready = false;
                canSkip = false;
                exitRequested = false;
                if (confirmPanel == null) {
                    confirmPanel = (SpriteBase) textFormatter.loadResource((short) 270, false);
                    confirmPanel.canAccept((Listener) null);
                    confirmPanel.dispose();
                }
                // With music off for the session, entry 1 is disabled and shows string 182.
                if (!midiEnabled) {
                    menuEnabled[0][1] = false;
                    menuTexts[0][1] = 182;
                } else if (menuTexts[0][1] == 183) {
                    // The first visit creates the menu player; later visits restart it.
                    if (!midiLoaded) {
                        playMidi("/midi_el_cuartosello.mid");
                    } else {
                        try {
                            bgmPlayer.start();
                        } catch (MediaException e) {}
                    }
                }
                // First entry of menu 0 selected.
                menuIndex = 0;
                menuEntry = 0;
                // The menu now reacts to keys.
                exitRequested = true;
                break;
            // Continue menu: entries 0 and 2 are enabled by the record stores that exist.
            case 6:
                // enable the menu entries whose record stores exist
                try {
                    // Record 1 of store "a" is the save; reading it without an exception enables
                    // Continue.
                    RecordStore store = RecordStore.openRecordStore("a", false);
                    store.getRecord(1);
                    store.closeRecordStore();
                    menuEnabled[1][0] = true;
                } catch (Exception e) {
                    menuEnabled[1][0] = false;
                }
                // Store "c" is the flag written by state 42.
                try {
                    RecordStore store = RecordStore.openRecordStore("c", false);
                    store.getRecord(1);
                    store.closeRecordStore();
                    menuEnabled[1][2] = true;
                } catch (Exception e) {
                    menuEnabled[1][2] = false;
                }
                menuIndex = 1;
                menuEntry = 0;
                break;
            // Quit confirmation starts on entry 2.
            case 7:
                menuIndex = 2;
                menuEntry = 2;
                break;
            // Menu 8 clears the hero's status.
            case 8:
                if (hero.data[9] != 0) {
                    hero.data[9] = 0;
                }
                break;
            // Grid: resets its timers, loads its sprites if needed and places the cursor on a
            // usable cell.
            case 9:
                {
                    // From the grid the help screen returns to the grid.
                    ready = true;
                    canSkip = false;
                    lastCheckTime = System.currentTimeMillis();
                    // busy hides the footer during the two-second wait below.
                    busy = true;
                    // cellSprite is null after resetLevelState.
                    if (cellSprite == null) {
                        loadMenus();
                    }
                    // Restarts the regeneration timer.
                    elapsedTime = System.currentTimeMillis();
                    short row = cursor[0];
                    short column = cursor[1];
                    // move the cursor to the first selectable cell if the current one is not selectable
                    if (row == 0 && column == 0 || hasItem && freeRows[row] < column
                            || hasItem && hero.data[12] + 2 - 1 < freeRows[row] && !isPlaced((byte) row, (byte) column)
                            || hasItem && isPlaced((byte) row, (byte) column) || cellTable[row][column] < 0) {
                        int found = 0;
                        for (short r = 0; r < cellTable.length; r++) {
                            for (short c = 0; c < cellTable[r].length; c++) {
                                if (cellTable[r][c] > -1) {
                                    if (!hasItem) {
                                        cursor[0] = r;
                                        cursor[1] = c;
                                        found = 1;
                                        break;
                                    }
                                    // A row is unlocked when player.data[12] + 1 >=
                                    // freeRows[r]. For example, with data[12] = 0, only rows
                                    // whose progress is 0 or 1 can take the cursor. Completed
                                    // cells are skipped.
                                    if (hero.data[12] + 2 - 1 >= freeRows[r] && !isPlaced((byte) r, (byte) c)) {
                                        cursor[0] = r;
                                        cursor[1] = c;
                                        found = 1;
                                        break;
                                    }
                                }
                            }
                            if (found != 0) {
                                break;
                            }
                        }
                    }
                    // The cursor's row is shown in the middle of the three visible rows where
                    // possible.
                    firstVisibleRow = (short) (cursor[1] - 1);
                    if (firstVisibleRow < 0) {
                        firstVisibleRow = 0;
                    }
                    // Busy-waits, refreshing input, until two seconds have passed since
                    // lastMoveTime. The busy flag is held true for that whole time.
                    while (System.currentTimeMillis() - lastMoveTime < 2000L) {
                        canvas.refresh();
                    }
                    // Only after the wait does the grid show its footer.
                    busy = false;
                    break;
                }
            // Page: the flag is set again when drawPage runs.
            case 10:
                pageDrawn = false;
                break;
            // Back to play.
            case 12:
                // Returning from combat slides the HUD back from two font lines.
                if (this.screenMode == 19 || this.screenMode == 15 || this.screenMode == 25 || this.screenMode == 18) {
                    hudShiftY = -(font.length << 1);
                }
                // Timers restart so no time from the previous state is counted.
                lastPaintTime = System.currentTimeMillis();
                delayUntil = System.currentTimeMillis();
                startTime = System.currentTimeMillis();
                // The floating-text timer slot is taken once and kept.
                if (effectSlot < 0) {
                    effectSlot = allocateSlot();
                }
                break;
            // Level load: releases the old level, loads the next one and lays out the HUD.
            case 13:
                {
                    // Set early so setMaximum and setProgress during the load update this screen's
                    // bar.
                    this.screenMode = newState;
                    short[] savedData = null;
                    // releaseLayers returns true when a board was loaded, so the hero's data array
                    // carries over to the new level.
                    if (releaseLayers()) {
                        savedData = hero.data;
                        resetLevelState();
                    }
                    // Row 4 starts empty for the load.
                    bar.setRow((byte) 4);
                    bar.setValue(0);
                    // The queued level becomes current.
                    levelNumber = nextLevel;
                    // nextLevel is consumed: -1 marks that no level change is queued.
                    nextLevel = -1;
                    // soundIds is indexed by level.
                    currentTrack = soundIds[levelNumber];
                    // String ranges for the header and the level name are loaded before the load
                    // screen draws them.
                    instance.textFormatter.loadRange((short) 181, (short) 181);
                    instance.textFormatter.loadRange((short) 172, (short) 172);
                    instance.textFormatter.loadRange(currentTrack, currentTrack);
                    canvas.refresh();
                    // A failed load leaves scene null and skips the rest; callers then go to state
                    // 38.
                    if (!loadLevel(levelTrackIds[levelNumber], canvas.getClipX(), canvas.getClipY(), canvas.getClipWidth(), canvas.getClipHeight(), this)) {
                        break;
                    }
                    // The previous level's stats replace the fresh sheet's values.
                    if (savedData != null) {
                        hero.data = savedData;
                    }
                    // Rebuilds stats, free rows and placed effects for the new hero.
                    recalcStats((short) 1);
                    // Grid sprites for the new level.
                    loadMenus();
                    // Digit and icon sprites for the HUD.
                    digitSprite = (TileLayer) textFormatter.loadResource((short) 316, false);
                    digitSprite.checkCollision(null, 0, (short) 0, true, true, false, null);
                    digitSprite.dispose();
                    // layout of the in-game panels
                    int panelWidth = canvas.getClipWidth() / 10 * 9 / 2;
                    // Left panel centred on the first quarter.
                    hudLeft = canvas.getClipWidth() / 4 - panelWidth / 2;
                    hudTop = font.length / 2;
                    // Counters centred on the third quarter, leaving room for three icons and five
                    // glyphs.
                    countersX = 3 * canvas.getClipWidth() / 4 - (digitSprite.maxTileId * 3 + font.mode * 5) / 2;
                    countersY = font.length / 2;
                    iconsX = hudLeft;
                    // Icons two and a half font lines above the bottom, above one icon height.
                    iconsY = canvas.getClipHeight() - digitSprite.maxTileFlag - font.length / 2 - font.length * 2;
                    rightX = canvas.getClipWidth() / 2 - panelWidth / 2;
                    // Lower bar one font line from the bottom.
                    lowerBarY = canvas.getClipHeight() - font.length;
                    // Panels for the slot and summary screens.
                    boardPanel = (TileLayer) textFormatter.loadResource((short) 308, false);
                    boardPanel.checkCollision(null, 0, (short) 0, true, true, false, null);
                    boardPanel.dispose();
                    this.buttonIcon = (SpriteBase) textFormatter.loadResource((short) 269, false);
                    this.buttonIcon.canAccept((Listener) null);
                    this.buttonIcon.dispose();
                    // Portrait used for the target marker and chapter icons.
                    portraitSprite = (TileLayer) textFormatter.loadResource((short) 312, false);
                    portraitSprite.canAccept((Listener) null);
                    portraitSprite.dispose();
                    break;
                }
            // Slot screen: the help screen returns here.
            case 14:
                canSkip = true;
                ready = false;
                // Keeps carriedIndex when it lies in 0 .. carriedCount - 1. It also keeps -1 when
                // there are no pages. Otherwise carriedIndex restarts at 0.
                if (carriedIndex <= carriedCount - 1 && (carriedIndex >= 0 || carriedCount <= 0)) {
                    break;
                }
                carriedIndex = 0;
                break;
            // Attack choice: starts its timer and catches units up with the pause.
            case 15:
                // Opening combat from play slides the HUD in by one font line.
                if (this.screenMode == 12) {
                    hudShiftY = font.length;
                }
                // Repaints the map around the hero.
                refreshView();
                // Returning from target choice or the combat menu, other units' timers move
                // forward by the pause so their actions keep their remaining delay.
                if (this.screenMode == 17 || this.screenMode == 19) {
                    // shift the timers of the other objects by the paused time
                    int count = board.listOfType2.size;
                    Object[] items = board.listOfType2.objects;
                    for (int i = 0; i < count; i++) {
                        if (items[i] != hero) {
                            ((SpriteNode) items[i]).timer += lastSaveTime;
                        }
                    }
                }
                // A fresh entry restarts the hero timer used for remainingTime.
                if (this.screenMode != newState) {
                    hero.timer = System.currentTimeMillis();
                }
                break;
            // Attack window.
            case 16:
                // The window starts now.
                attackStart = System.currentTimeMillis();
                // Melee: the combo bar step is set and gameMode 3 makes keys feed advanceSequence.
                if (hero.data[8] == 0) {
                    // resultCode must not be 0. For example, 100 / 4 gives 25 percent.
                    comboCount = (short) (100 / resultCode);
                    setState((byte) 3);
                    break;
                }
                // Ranged: fires at once through gameMode 8.
                hero.timer = System.currentTimeMillis();
                comboCount = 100;
                setState((byte) 8);
                // After this nested call returns, the outer call sets screenMode to 16 with
                // returnState 15.
                changeState((byte) 15);
                break;
            // Target choice: gathers units in range and starts the pause time.
            case 17:
                {
                    if (this.screenMode == 12) {
                        hudShiftY = font.length;
                    }
                    // -1 uses the hero's range in data[18].
                    collectNearby((short) -1);
                    lastCheckTime = System.currentTimeMillis();
                    break;
                }
            // Approach state: the HUD slides in from play.
            case 18:
                accumTime += lastCheckTime;
                if (this.screenMode == 12) {
                    hudShiftY = font.length;
                }
                break;
            // Combat menu: works out which entries can be used.
            case 19:
                {
                    ready = false;
                    canSkip = false;
                    // The menu entry stays disabled until the player has data[14] > 0 and the
                    // cooldown looked up in the table has elapsed since lastChargeTime.
                    if (hero.data[14] > 0 && System.currentTimeMillis() - lastChargeTime > getUnitField((short) 43, (short) 6)) {
                        menuEnabled[3][2] = true;
                    } else {
                        menuEnabled[3][2] = false;
                    }
                    // The table value is in seconds. For example, 5 gives a 5000 ms cooldown
                    // measured against baseTime.
                    int cooldown = getUnitField(cellTable[0][3], (short) 3) * 1000;
                    if (gameMode != 2 && isPlaced((byte) 0, (byte) 3) && System.currentTimeMillis() - baseTime > cooldown) {
                        menuEnabled[3][3] = true;
                    } else {
                        menuEnabled[3][3] = false;
                    }
                    // Gathers the units within the hero's range before checking the count.
                    collectNearby(hero.data[18]);
                    // This entry is only offered while the hero stands still and at least two units are in range.
                    if (hero.moveDir == 0 && enemyCount >= 2) {
                        menuEnabled[3][1] = true;
                    } else {
                        menuEnabled[3][1] = false;
                    }
                    lastCheckTime = System.currentTimeMillis();
                    // On opening a menu, baseTime switches from a start time to an elapsed
                    // time. The exit branch turns it back into a start time.
                    baseTime = System.currentTimeMillis() - baseTime;
                    // Menu 3 is the combat menu.
                    menuIndex = 3;
                    menuEntry = 0;
                    break;
                }
            // Pause menu.
            case 20:
                // Entry 1 is disabled while units are fading out.
                if (fadingUnits.size > 0) {
                    menuEnabled[4][1] = false;
                } else {
                    menuEnabled[4][1] = true;
                }
                // The help screen returns to returnState from here.
                ready = false;
                canSkip = false;
                lastCheckTime = System.currentTimeMillis();
                // Turns baseTime into an elapsed value; leaving with state 12 turns it back.
                baseTime = System.currentTimeMillis() - baseTime;
                menuIndex = 4;
                menuEntry = 0;
                break;
            // Status and help record when they opened.
            case 22:
            case 31:
                lastCheckTime = System.currentTimeMillis();
                break;
            // Game over clears any owed placement.
            case 23:
                deadlineStart = System.currentTimeMillis();
                hasItem = false;
                break;
            // Game-over menu, entry 1 selected.
            case 24:
                menuIndex = 5;
                menuEntry = 1;
                break;
            // Interaction: timer, HUD slide and text 184.
            case 25:
                {
                    if (this.screenMode == 12) {
                        hudShiftY = font.length;
                    }
                    // The timer for remainingTime.
                    hero.timer = System.currentTimeMillis();
                    // The text is centred two bar tiles and a line above lowerBarY.
                    addEffect((short) (canvas.getClipWidth() >> 1), (short) (lowerBarY - (bar.tileHeight << 1) - textGlyphs.length), (short) 184, (short) 0, (short) 2);
                    break;
                }
            // Item card: waits until drawSummary has run.
            case 26:
                autoSave = false;
                break;
            // Counter state: repaints the map and sets a full combo bar.
            case 28:
                refreshView();
                comboCount = 100;
                break;
            // Chapter page: timing starts and the portrait is loaded if missing.
            case 29:
                lastCheckTime = System.currentTimeMillis();
                if (portraitSprite == null) {
                    portraitSprite = (TileLayer) textFormatter.loadResource((short) 312, false);
                    portraitSprite.canAccept((Listener) null);
                    portraitSprite.dispose();
                }
                // The page delay is measured from here.
                eventStart = System.currentTimeMillis();
                break;
            // Placement confirmation menu, entry 1 selected.
            case 33:
                menuIndex = 6;
                menuEntry = 1;
                break;
            // Mode menu after a new game, entry 1 selected.
            case 34:
                menuIndex = 7;
                menuEntry = 1;
                break;
            // Credits: text 142 scrolls up from the bottom at one pixel per pass and returns to
            // the press-start screen.
            case 35:
                // layoutText sets scrollY and the step too; the lines below override the step.
                layoutText((short) 142);
                // One pixel per pass, half the usual speed.
                scrollStep = -1;
                scrollY = (short) screenHeight;
                lastMoveTime = System.currentTimeMillis();
                // Returns to the press-start screen.
                returnState = 4;
                break;
            // Fade in: stores the clip and starts with the band covering the view.
            case 36:
                lastPaintTime = System.currentTimeMillis();
                exitTime = System.currentTimeMillis();
                // The band grows or shrinks toward the clip height.
                fadeTarget = canvas.getClipHeight();
                savedW = canvas.getClipWidth();
                // savedH gets the clip X, and cursorDepth the clip Y.
                savedH = canvas.getClipX();
                cursorDepth = canvas.getClipY();
                // Starts full and shrinks in run.
                fadeLevel = fadeTarget;
                this.screenMode = newState;
                break;
            // Fade out: same setup; starts empty and grows, except after the continue menu.
            case 37:
                lastPaintTime = System.currentTimeMillis();
                exitTime = System.currentTimeMillis();
                fadeTarget = canvas.getClipHeight();
                savedW = canvas.getClipWidth();
                savedH = canvas.getClipX();
                cursorDepth = canvas.getClipY();
                // Coming from the continue menu the band starts full, so run ends the fade on the
                // next pass.
                if (returnState == 6) {
                    fadeLevel = fadeTarget;
                } else {
                    fadeLevel = 0;
                }
                this.screenMode = newState;
                break;
            // Custom text: reads the resource into textBuffer one byte per char.
            case 38:
                {
                    // A missing resource gives null, and the read below throws into the empty
                    // catch.
                    InputStream resourceAsStream = getClass().getResourceAsStream("/custom.txt");
                    textBuffer.setLength(0);
                    try {
                        int read;
                        // Each byte becomes one char with the same code.
                        while ((read = resourceAsStream.read()) > -1) {
                            textBuffer.append((char) read);
                        }
                    } catch (Exception e) {} finally {
                        if (resourceAsStream != null) {
                            try {
                                resourceAsStream.close();
                            } catch (Exception e) {}
                        }
                        resourceAsStream = null;
                    }
                    // Set directly before the common code sets it again.
                    instance.screenMode = 38;
                    break;
                }
            // Options: waits for the MIDlet's options screen, then downloads.
            case 39:
                // wait until the options screen of the MIDlet is closed
                musicPlaying = true;
                // The MIDlet clears musicPlaying when its screen closes.
                FourthSealMIDlet.instance.showOptions();
                // Blocks the calling thread, polling every two seconds, until the MIDlet's
                // commandAction clears musicPlaying. Input stays unserviced until then.
                while (musicPlaying) {
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception e) {}
                }
                // Repaint after the options screen closes.
                canvas.refresh();
                // Runs the whole download synchronously, then the outer call continues.
                changeState((byte) 40);
                // The outer call then ends at the main menu.
                newState = 5;
                this.screenMode = 5;
                break;
            // Download: reads the address, adds the key and imports the response.
            case 40:
                {
                    HttpConnection connection = null;
                    InputStream stream = null;
                    try {
                        // Set early so progress callbacks update this screen's bar.
                        this.screenMode = 40;
                        textBuffer.setLength(0);
                        // the first line of url.txt holds the address
                        InputStream resourceAsStream = instance.getClass().getResourceAsStream("/url.txt");
                        // Reads until end, a zero byte or a line feed.
                        for (int read = resourceAsStream.read(); read > 0 && read != 10; read = resourceAsStream.read()) {
                            textBuffer.append((char) read);
                        }
                        resourceAsStream.close();
                        resourceAsStream = null;
                        // The bar starts at 0.
                        setProgress(0);
                        textBuffer.append("?key=");
                        // The key is whatever the MIDlet's field holds.
                        textBuffer.append(FourthSealMIDlet.instance.keyField.getString());
                        // Assumed successful unless the import or connection fails.
                        loadResult = 1;
                        connection = (HttpConnection) Connector.open(textBuffer.toString());
                        stream = connection.openInputStream();
                        if (stream != null) {
                            // importResource reports progress through this object's setMaximum and
                            // setProgress.
                            loadResult = textFormatter.importResource((byte) 1, stream, this);
                            // Any non-negative result counts as success, 1.
                            if (loadResult > -1) {
                                loadResult = 1;
                            }
                        }
                        connection.close();
                        connection = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure reports result 3.
                        loadResult = 3;
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception e) {}
                            stream = null;
                        }
                        if (connection != null) {
                            try {
                                connection.close();
                            } catch (Exception e) {}
                            connection = null;
                        }
                    }
                    // Shows the result.
                    changeState((byte) 41);
                    break;
                }
            // Result screen: four seconds or a key release, then the main menu.
            case 41:
                this.screenMode = 41;
                canvas.refresh();
                // Blocks the caller for the wait.
                waitForInput(4000L);
                changeState((byte) 5);
                break;
            // Teleport: the scroll step slot is taken.
            case 43:
                lastCheckTime = System.currentTimeMillis();
                // Stamped with the current time, so the first step waits 80 ms.
                lastIndex = allocateSlot();
                break;
            // Splash: image loaded once.
            case 44:
                if (splashImage == null) {
                    splashImage = (SpriteBase) textFormatter.loadResource((short) 276, false);
                    splashImage.canAccept((Listener) null);
                    splashImage.dispose();
                }
                choiceVisible = true;
                break;
            default:
                break;
        }
        // overlay states do not become the state to return to
        if (this.screenMode != 20 && this.screenMode != 19 && this.screenMode != 3 && this.screenMode != 14 && this.screenMode != 31 && this.screenMode != 9
                && this.screenMode != 22 && this.screenMode != 10 && this.screenMode != 11) {
            // returnState is recorded from the old mode.
            returnState = this.screenMode;
        }
        // The new state becomes current.
        this.screenMode = newState;
        // These screens repaint at once; the others are repainted by run.
        switch (newState) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
            case 14:
            case 15:
            case 19:
            case 20:
            case 22:
            case 24:
            case 26:
            case 29:
            case 31:
            case 35:
            case 38:
                canvas.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the menu selection: 2 is up and 8 is down, wrapping between minValue and maxValue - 1;
     * other keys leave it alone.
     */
    protected void moveSelection(int direction, byte maxValue, byte minValue)
    {
        byte current = this.menuEntry;

        // Up decreases the entry.
        if (direction == 2)
        {
            this.menuEntry--;
        }
        else if (direction == 8)
        {
            this.menuEntry++;
        }

        // wrap around
        if (this.menuEntry < minValue)
        {
            // Wraps to the last entry: with minValue 0 and maxValue 6, up from 0 gives 5.
            this.menuEntry = (byte)(maxValue - 1);
        }
        else if (this.menuEntry >= maxValue)
        {
            this.menuEntry = minValue;
        }

        // Repaints only on a change.
        if (current != this.menuEntry) {

            current = this.menuEntry;

            this.canvas.refresh();

        }
    }

    /**
     * After the caller stepped the cursor by one, keeps stepping over negative cells. If it runs
     * off the table it goes back to the cell before the caller's step and returns false.
     */
    protected boolean skipBlockedCells(int rowStep, int columnStep) {

        boolean changed = true;

        // column movement
        if (rowStep == 0)
        {
            // start is the position after the caller's step.
            short start = cursor[1];

            // Negative cells are empty and cannot hold the cursor.
            while (cellTable[cursor[0]][cursor[1]] < 0)
            {
                cursor[1] += columnStep;

                if (cursor[1] == cellTable[cursor[0]].length || cursor[1] < 0) {

                    // start - step is where the cursor stood before the caller moved it. From
                    // column 2 stepping to 3 and running off, it goes back to 2.
                    cursor[1] = (short)(start - columnStep);

                    return false;
                }
            }

            // Valid cell found.
            return changed;
        }

        // row movement
        short start = cursor[0];

        while (cellTable[cursor[0]][cursor[1]] < 0)
        {
            cursor[0] += rowStep;

            if (cursor[0] == cellTable.length || cursor[0] < 0) {

                // Same rule for rows: back to the position before the caller's step.
                cursor[0] = (short)(start - rowStep);

                changed = false;
                break;
            }
        }

        // False only when no cell was found.
        return changed;
    }

    /**
     * Grid key handling. On release: 1 status, 3 slot screen, 5 placement confirm, 7 help, 10 and
     * 11 back; 2 and 8 move within a group, 4 and 6 between groups. A press of 9 opens the page.
     */
    protected void handleInput(int key, boolean pressed) {

        // Kept to restore the cursor if placement finds no group to go to.
        short previousRow = cursor[0];
        short previousColumn = cursor[1];

        // Release events come with pressed false.
        if (!pressed) {

            // Set to 0 when nothing moved, which skips the repaint.
            int redraw = 1;

            switch (key)
            {
                // Status screen, not while a placement is owed.
                case 1:
                    if (!hasItem) {
                        changeState((byte) 22);
                    }
                    break;
                // Up within the group, not during placement.
                case 2:
                    if (!hasItem) {
                        cursor[1]--;
                        if (cursor[1] < 0) {
                            cursor[1] = 0;
                            redraw = 0;
                        }
                        // The row step moves over empty cells.
                        if (!hasItem) {
                            boolean moved = skipBlockedCells(0, -1);
                            // No repaint only if both the clamp and the skip failed.
                            redraw = redraw == 0 && !moved ? 0 : 1;
                        }
                    }
                    break;
                // Slot screen.
                case 3:
                    if (!hasItem) {
                        changeState((byte) 14);
                    }
                    break;
                // Left to the previous group.
                case 4:
                    if (cursor[0] > 0) {
                        cursor[0]--;
                    }
                    if (!hasItem) {
                        skipBlockedCells(-1, 0);
                    }
                    break;
                // Confirmation only while a placement is owed.
                case 5:
                    if (hasItem) {
                        changeState((byte) 33);
                    }
                    break;
                // Right to the next group.
                case 6:
                    cursor[0]++;
                    // groupNameIds.length bounds the rows, so it must match cellTable.length.
                    if (cursor[0] >= groupNameIds.length) {
                        cursor[0] = (short) (groupNameIds.length - 1);
                        redraw = 0;
                    }
                    if (!hasItem) {
                        skipBlockedCells(1, 0);
                    }
                    break;
                // Help, which returns here via the ready flag.
                case 7:
                    layoutText((short) 139);
                    scrollY = 0;
                    scrollStep = -2;
                    changeState((byte) 31);
                    break;
                // Down within the group.
                case 8:
                    if (!hasItem) {
                        cursor[1]++;
                        if (cursor[1] >= cellTable[cursor[0]].length) {
                            cursor[1]--;
                            redraw = 0;
                        }
                        if (!hasItem) {
                            boolean moved = skipBlockedCells(0, 1);
                            redraw = redraw == 0 && !moved ? 0 : 1;
                        }
                    }
                    break;
                // Back to the state before the grid, or to play when that was a chapter.
                case 10:
                case 11:
                    if (!hasItem) {
                        if (returnState != 29) {
                            changeState(returnState);
                            break;
                        }
                        changeState((byte) 12);
                    }
                    break;
                default:
                    break;
            }

            // correct the cursor until it rests on a valid cell
            int again = 1;
            // Fixes the cursor until it sits on a usable cell.
            while (again != 0) {
                again = 0;
                // During placement the cursor can only stand on a group's free row, and only where
                // that row is unlocked.
                if (hasItem) {
                    // Snaps to the group's free row.
                    cursor[1] = (short) freeRows[cursor[0]];
                    // The free row exists and the level unlocks it: done.
                    if (cursor[1] != cellTable[cursor[0]].length && hero.data[12] + 2 - 1 >= freeRows[cursor[0]]) {
                        continue;
                    }
                    // Key 4 tries groups further left; other keys try groups further right.
                    if (key == 4) {
                        cursor[0]--;
                        if (cursor[0] < 0) {
                            cursor[0] = previousRow;
                            cursor[1] = previousColumn;
                            again = 0;
                            continue;
                        }
                        again = 1;
                        continue;
                    }
                    // Moving right or staying: the next group is tried.
                    cursor[0]++;
                    if (cursor[0] == cellTable.length) {
                        cursor[0] = previousRow;
                        cursor[1] = previousColumn;
                        again = 0;
                        continue;
                    }
                    again = 1;
                    continue;
                }
                // Outside placement, keeps the group index in range.
                if (cursor[0] < 0) {
                    cursor[0] = (short) (byte) cellTable.length;
                    redraw = 0;
                    again = 1;
                }
                // Rows out of the visible window need the window moved.
                if (cursor[1] < firstVisibleRow) {
                    redraw = 1;
                }
                if (cursor[1] >= firstVisibleRow + 3) {
                    redraw = 1;
                }
                // After a group change, the row is clamped to the new group's length.
                if (key != 4 && key != 6 || cursor[1] < cellTable[cursor[0]].length) {
                    continue;
                }
                // Clamped row; loops again to check it.
                cursor[1] = (short) (cellTable[cursor[0]].length - 1);
                again = 1;
            }

            // A repaint also restarts the cursor blink visible.
            if (redraw != 0) {
                elapsedTime = System.currentTimeMillis();
                cursor[2] = 1;
                // The cursor's row becomes the middle visible row, or the first when at the top.
                firstVisibleRow = (short) (cursor[1] - 1);
                if (firstVisibleRow < 0) {
                    firstVisibleRow = 0;
                }
                canvas.refresh();
            }
        }
        else if (key == 9)
        {
            // Only a press of 9 opens the page.
            changeState((byte) 10);
        }
    }

    /**
     * Called from the canvas; the code is cut to a byte and dropped if the queue is full.
     */
    public void pressKey(int keyCode) {
        enqueue((byte) keyCode, (byte) 1);
    }

    /**
     * Release events drive most actions.
     */
    public void releaseKey(int keyCode) {
        enqueue((byte) keyCode, (byte) 2);
    }

    /**
     * Key presses: they only change scroll speed, except 9 in the grid and slot screen.
     */
    public void handleStateKey(int keyCode) {
        switch (screenMode) {
            case 9:
                if (keyCode == 9) {
                    handleInput(keyCode, true);
                    canvas.refresh();
                }
                return;
            // In the slot screen, 9 opens the card of the selected item.
            case 14:
                switch (keyCode) {
                    case 9:
                        if (carriedCount > 0) {
                            changeState((byte) 11);
                        }
                        // Every press here doubles the scroll step, even outside a scroll screen.
                        scrollStep <<= 1;
                        return;
                    default:
                        scrollStep <<= 1;
                        return;
                }
            // Holding a key in text 40 doubles the speed until the release halves it.
            case 30:
                scrollStep <<= 1;
                return;
            // Help scrolls only while 2 (back) or 8 (forward) is held.
            case 31:
                switch (keyCode) {
                    case 2:
                        // A positive step moves the text down, toward the start.
                        scrollStep = 2;
                        return;
                    case 8:
                        scrollStep = -2;
                        return;
                    default:
                        return;
                }
            // Credits fall to the doubling below.
            case 35:
                break;
            default:
                return;
        }
        // Doubling, undone by the release.
        scrollStep <<= 1;
    }

    /**
     * Main key dispatcher. Does nothing once gameOver is set. Stores the handled mode in lastStateCode
     * at the end, and mode 29 compares against that value on the next key.
     */
    public void handleActionKey(int keyCode) {
        // After death, keys do nothing until updateFrame finishes the game-over steps.
        if (gameOver) {
            return;
        }
        // Menus ignore the select key on disabled entries
        switch (screenMode) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 19:
            case 20:
            case 24:
            case 33:
            case 34:
                // menuEnabled is indexed by menuIndex and menuEntry, so both must stay
                // inside the table's bounds on every menu screen listed here.
                if (keyCode == 5 && !menuEnabled[menuIndex][menuEntry]) {
                    return;
                }
                break;
            default:
                break;
        }
        // The actions for each screen.
        switch (screenMode) {
            // Main menu.
            case 5:
                // Keys count only after the menu is ready.
                if (exitRequested) {
                    if (keyCode == 5) {
                        // Entry 0 opens the continue menu.
                        switch (menuEntry) {
                            case 0:
                                changeState((byte) 6);
                                break;
                            // Entry 1 switches music.
                            case 1:
                                if (midiEnabled && menuTexts[0][1] == 183) {
                                    try {
                                        bgmPlayer.stop();
                                    } catch (MediaException e) {}
                                }
                                // On → off: both mirrors become 182.
                                if (menuTexts[0][1] == 183) {
                                    menuTexts[0][1] = 182;
                                    // menuTexts[4][3] mirrors menuTexts[0][1], so both must change
                                    // together every time.
                                    menuTexts[4][3] = 182;
                                    break;
                                }
                                menuTexts[0][1] = 183;
                                menuTexts[4][3] = 183;
                                // Off → on: the menu player is created the first time and
                                // restarted later.
                                if (midiEnabled && menuTexts[0][1] == 183) {
                                    try {
                                        // The first time playMidi creates the player.
                                        if (!midiLoaded) {
                                            playMidi("/midi_el_cuartosello.mid");
                                            midiLoaded = true;
                                            break;
                                        }
                                        bgmPlayer.start();
                                    } catch (MediaException e) {}
                                }
                                break;
                            // Help, returning to the main menu.
                            case 2:
                                layoutText((short) 139);
                                scrollY = 0;
                                changeState((byte) 31);
                                break;
                            // Text 40 scrolling.
                            case 3:
                                layoutText((short) 40);
                                scrollStep = -2;
                                changeState((byte) 30);
                                break;
                            // Options and download.
                            case 4:
                                changeState((byte) 39);
                                break;
                            // Quit confirmation.
                            case 5:
                                changeState((byte) 7);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Other keys move through six entries.
                        moveSelection(keyCode, (byte) 6, (byte) 0);
                    }
                    canvas.refresh();
                }
                break;
            // Continue menu: 0 continues, 1 and 2 start a new game (2 with higher enemy damage), 3
            // goes back.
            case 6:
                // Named block so entries 0, 3 and others skip the save removal.
                pauseMenu: {
                    if (keyCode == 5) {
                        switch (menuEntry) {
                            // Continue: stops the menu music and restores.
                            case 0:
                                if (midiEnabled) {
                                    try {
                                        bgmPlayer.stop();
                                    } catch (MediaException e) {}
                                }
                                // Empties the load bar.
                                bar.setValue(0);
                                changeState((byte) 27);
                                break pauseMenu;
                            // New game: falls to the save removal.
                            case 1:
                                break;
                            // New game with the damage flag.
                            case 2:
                                actionFlag = true;
                                break;
                            // Back to the main menu.
                            case 3:
                                changeState((byte) 5);
                                break pauseMenu;
                            default:
                                break pauseMenu;
                        }
                        // Discard the saved game
                        RecordStore rs = null;
                        // Deletes record 1 and then the store, so state 6 will see no save.
                        try {
                            rs = RecordStore.openRecordStore("a", false);
                            rs.deleteRecord(1);
                        } catch (Exception e) {} finally {
                            if (rs != null) {
                                try {
                                    rs.closeRecordStore();
                                    RecordStore.deleteRecordStore("a");
                                } catch (Exception e) {}
                            }
                        }
                        // Load bar starts empty.
                        bar.setValue(0);
                        // Mode selection follows.
                        changeState((byte) 34);
                    } else {
                        // Four entries.
                        moveSelection(keyCode, (byte) 4, (byte) 0);
                    }
                }
                canvas.refresh();
                break;
            // Quit confirmation: 1 yes, 2 no.
            case 7:
                if (keyCode == 5) {
                    switch (menuEntry) {
                        // Yes.
                        case 1:
                            {
                                // From the main menu, it quits the application.
                                if (returnState == 5) {
                                    release();
                                    break;
                                }
                                // In play it saves first and then leaves.
                                saveGame();
                                resetLevelState();
                                // The next loop pass goes to the main menu.
                                chasePending = true;
                                break;
                            }
                        // No.
                        case 2:
                            if (returnState == 5) {
                                changeState((byte) 5);
                                break;
                            }
                            // In play, back to the pause menu, which returns to play.
                            changeState((byte) 20);
                            // Set after the call so the pause menu returns to play.
                            returnState = 12;
                            break;
                        default:
                            break;
                    }
                } else {
                    // Entries 1 and 2 only.
                    moveSelection(keyCode, (byte) 3, (byte) 1);
                }
                canvas.refresh();
                break;
            // Settings toggle and back.
            case 8:
                if (keyCode == 5) {
                    switch (menuEntry) {
                        // Toggles the entry between 183 and 182 and mirrors it.
                        case 0:
                            // Toggles the setting for menuIndex between 183 and 182, keeping
                            // menuTexts[4][3] in step.
                            if (menuTexts[menuIndex][0] == 183) {
                                menuTexts[menuIndex][0] = 182;
                                menuTexts[4][3] = 182;
                                break;
                            }
                            menuTexts[menuIndex][0] = 183;
                            menuTexts[4][3] = 183;
                            break;
                        // Back to the main menu.
                        case 1:
                            changeState((byte) 5);
                            break;
                        default:
                            break;
                    }
                } else {
                    moveSelection(keyCode, (byte) 2, (byte) 0);
                }
                canvas.refresh();
                break;
            // Grid keys go to handleInput.
            case 9:
                handleInput(keyCode, false);
                canvas.refresh();
                break;
            // Page: only once autoSave is set does key 9 return to the grid.
            case 10:
                if (autoSave) {
                    if (keyCode == 9) {
                        changeState((byte) 9);
                    }
                    canvas.refresh();
                }
                break;
            // Item card: any key goes back.
            case 11:
                // From the slot screen back to it.
                if (canSkip) {
                    changeState((byte) 14);
                    break;
                }
                changeState(returnState);
                break;
            // Play.
            case 12:
                switch (keyCode) {
                    // Key 0 pauses, only in normal mode.
                    case 0:
                        if (gameMode == 0) {
                            changeState((byte) 20);
                        }
                        break;
                    // Key 1 interacts with an object next to the hero.
                    case 1:
                        // Interaction is allowed only while the hero is idle (moveDir 0) in normal
                        // play (gameMode 0).
                        if (hero.moveDir == 0 && gameMode == 0) {
                            // Look for an interactive object on the four neighbouring cells
                            int direction = 0;
                            // Directions 0 up, 1 right, 2 down, 3 left, until an object is found.
                            while (direction < 4 && capturedPiece == null) {
                                // Positions are cast to byte for the board lookup.
                                byte column = (byte) hero.position[0];
                                byte row = (byte) hero.position[1];
                                switch (direction++) {
                                    case 0:
                                        row--;
                                        break;
                                    case 1:
                                        column++;
                                        break;
                                    case 2:
                                        row++;
                                        break;
                                    case 3:
                                        column--;
                                        break;
                                    default:
                                        break;
                                }
                                // The objects on the neighbouring cell.
                                Object[] objects = board.getSpritesAt(column, row);
                                // -1 means nothing usable was found in this direction.
                                byte tile = -1;
                                for (int index = 0; index < objects.length; index++) {
                                    if (objects[index] != null) {
                                        GameObjectRegistry candidate = (GameObjectRegistry) objects[index];
                                        // Kind 4 objects are interactive.
                                        if (candidate.kind == 4) {
                                            capturedPiece = (TileLayer2) candidate;
                                            tile = board.cellValues[row][column];
                                            // The cell value sets the kind: 5 → 0, 6 and 12 → 1, 7
                                            // and 13 → 2; any other is not usable.
                                            switch (tile) {
                                                case 5:
                                                    capturedKind = 0;
                                                    break;
                                                case 6:
                                                case 12:
                                                    capturedKind = 1;
                                                    break;
                                                case 7:
                                                case 13:
                                                    capturedKind = 2;
                                                    break;
                                                default:
                                                    tile = -1;
                                                    break;
                                            }
                                            // Cleared before the base-tile check.
                                            needsRedraw = false;
                                            // needsRedraw is set only for the base tiles 5, 6 and
                                            // 7, not for the variants 12 and 13.
                                            switch (tile) {
                                                case 5:
                                                case 6:
                                                case 7:
                                                    needsRedraw = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Found: stops searching.
                                if (tile != -1) {
                                    break;
                                }
                                // Objects on other tiles are not kept.
                                capturedPiece = null;
                            }
                            // The interaction starts with the status cleared, state 25 and
                            // gameMode 6.
                            if (capturedPiece != null) {
                                hero.data[9] = 0;
                                changeState((byte) 25);
                                // gameMode 6 lets damageHero interrupt the interaction.
                                setState((byte) 6);
                            }
                        }
                        break;
                    // Key 3 spends a charge.
                    case 3:
                        {
                            tryConsumeCharge();
                            break;
                        }
                    // Key 5 attacks, only when idle in normal mode and not in status 2.
                    case 5:
                        if (hero.moveDir == 0 && gameMode == 0 && hero.data[9] != 2) {
                            // Gathers enemies in the hero's range.
                            collectNearby((short) -1);
                            if (enemyCount > 0) {
                                deadlineStart = System.currentTimeMillis();
                                // One enemy becomes the target at once.
                                if (enemyCount == 1) {
                                    target = enemies[0];
                                    // Melee approaches it; ranged shoots if ammunition remains.
                                    if (hero.data[8] == 0) {
                                        changeState((byte) 18);
                                        setState((byte) 2);
                                    } else if (hero.data[5] > 0) {
                                        // Ranged faces the target first.
                                        hero.col = getRelativeDirection(hero, target);
                                        hero.stamp = System.currentTimeMillis();
                                        setState((byte) 7);
                                    }
                                } else {
                                    // Several enemies: choose one.
                                    activeSpriteIndex = 0;
                                    changeState((byte) 17);
                                }
                            } else if (hero.data[8] == 1) {
                                // No enemy in ranged mode: the shot still runs.
                                executeTurn();
                            }
                        }
                        break;
                    // Key 7 switches melee and ranged when cell (3, 2) is placed and ammunition
                    // remains.
                    case 7:
                        if (isPlaced((byte) 3, (byte) 2) && hero.data[5] > 0) {
                            hero.data[8] = hero.data[8] == 1 ? (short) 0 : (short) 1;
                        }
                        break;
                    // Key 9 switches status 1.
                    case 9:
                        {
                            // Not while any other unit is chasing, winding up, striking or held.
                            int busyNearby = 0;
                            int count = board.listOfType2.size;
                            Object[] objects = board.listOfType2.objects;
                            for (int index = 0; index < count; index++) {
                                SpriteNode other = (SpriteNode) objects[index];
                                if (other != hero) {
                                    short otherState = other.data[0];
                                    // Unit states 1, 3, 4 and 5.
                                    if (otherState == 3 || otherState == 4 || otherState == 1 || otherState == 5) {
                                        busyNearby = 1;
                                        break;
                                    }
                                }
                            }
                            // Also needs cell (0, 6).
                            if (isPlaced((byte) 0, (byte) 6) && busyNearby == 0) {
                                hero.data[9] = hero.data[9] == 1 ? (short) 0 : (short) 1;
                                iconBlinkOn = true;
                            }
                            break;
                        }
                    // Slot screen.
                    case 10:
                        changeState((byte) 14);
                        break;
                    // Grid.
                    case 11:
                        changeState((byte) 9);
                        break;
                    default:
                        break;
                }
                break;
            // Slot screen keys.
            case 14:
                // Selects the first entry if there is one.
                if (FourthSealGame.carriedIndex == -1 && carriedCount > 0) {
                    FourthSealGame.carriedIndex = 0;
                }
                switch (keyCode) {
                    case 1:
                        changeState((byte) 9);
                        break;
                    case 3:
                        changeState((byte) 22);
                        break;
                    // Key 4 moves the selection left.
                    case 4:
                        if (carriedCount > 1 && FourthSealGame.carriedIndex > 0) {
                            FourthSealGame.carriedIndex--;
                        }
                        break;
                    // Key 5 equips the selected item.
                    case 5:
                        if (carriedCount > 0) {
                            byte cursor = FourthSealGame.carriedIndex;
                            byte item = carriedItems[cursor];
                            // itemStats[item][4] is the equip slot and must be 0 to 2 to index
                            // equipped. A value of -1 in equipped marks a free slot.
                            short slot = itemStats[item][4];
                            // The item's slot is free: it moves from the list into the slot.
                            if (equipSlots[slot] == -1) {
                                // Equip into a free slot and remove from the list
                                equipSlots[slot] = item;
                                // Shifts later entries left over the equipped one.
                                carriedCount--;
                                for (int index = cursor; index < carriedCount; index++) {
                                    carriedItems[index] = carriedItems[index + 1];
                                }
                                // The selection moves left, to -1 if it was 0.
                                FourthSealGame.carriedIndex--;
                            } else if (carriedCount > 0) {
                                // Swap with the item already equipped in that slot
                                recalcStats((short) -1);
                                // Occupied: the two items trade places, after the old item's
                                // effects were removed by recalcStats(-1).
                                carriedItems[cursor] = equipSlots[slot];
                                equipSlots[slot] = item;
                            }
                            // The hero's timed effects are dropped with their slots.
                            clearRecords(hero.getFlags());
                            // Per-level stats back from the table.
                            applyFrameData(false);
                            // Cell (1, 5) reapplies rule 9 with sign -2.
                            if (isPlaced((byte) 1, (byte) 5)) {
                                applyRuleEffects((short) 9, false, (short) -2);
                            }
                            // Stats rebuilt with the new equipment.
                            recalcStats((short) 1);
                            canvas.refresh();
                        }
                        break;
                    // Key 6 moves the selection right.
                    case 6:
                        if (carriedCount > 1 && FourthSealGame.carriedIndex < carriedCount - 1) {
                            FourthSealGame.carriedIndex++;
                        }
                        break;
                    // Help, returning here.
                    case 7:
                        layoutText((short) 139);
                        scrollY = 0;
                        changeState((byte) 31);
                        scrollStep = -2;
                        break;
                    // Back to the previous state, or to play after a chapter.
                    case 10:
                    case 11:
                        if (returnState != 29) {
                            changeState(returnState);
                            break;
                        }
                        changeState((byte) 12);
                        break;
                    default:
                        break;
                }
                // The card shows the selected item.
                if (FourthSealGame.carriedIndex > -1) {
                    // Runs after any key, so a cursor of -1 leaves currentPiece at its previous
                    // value.
                    currentPiece = carriedItems[FourthSealGame.carriedIndex];
                }
                canvas.refresh();
                break;
            // Attack choice and approach: the weapon key opens the combat menu.
            case 15:
            case 18:
                // Not while an attack animation plays.
                if (keyCode == weaponId && gameMode != 5) {
                    changeState((byte) 19);
                }
                break;
            // Counter state: any key opens the window, then is handled as in 16.
            case 28:
                // The window opens before the key is handled.
                changeState((byte) 16);
            // Attack window.
            case 16:
                // The weapon key opens the combat menu.
                if (keyCode == weaponId) {
                    changeState((byte) 19);
                } else if (gameMode == 3 && actionCode != -4) {
                    // While entering keys in mode 3, each key advances the sequences until they
                    // fail.
                    advanceSequence(keyCode);
                }
                canvas.refresh();
                break;
            // Target choice: 4 and 6 cycle, 5 selects.
            case 17:
                switch (keyCode) {
                    // Wraps from the first to the last.
                    case 4:
                        activeSpriteIndex--;
                        if (activeSpriteIndex == -1) {
                            activeSpriteIndex = (byte) (enemyCount - 1);
                        }
                        break;
                    // Select.
                    case 5:
                        target = enemies[activeSpriteIndex];
                        // Melee: approach when further than one cell, else strike.
                        if (hero.data[8] == 0) {
                            // gridDistance counts a diagonal neighbour as 1, so diagonal targets
                            // strike at once.
                            if (gridDistance(target.position[0], target.position[1],
                                    hero.position[0], hero.position[1]) > 1
                                    && hero.data[8] != 1) {
                                changeState((byte) 18);
                                setState((byte) 2);
                                break;
                            }
                            // Faces the target for the strike.
                            hero.col = getRelativeDirection(hero, target);
                            changeState((byte) 15);
                            // gameMode 4 starts the strike animation.
                            setState((byte) 4);
                            // Melee mode is kept.
                            hero.data[8] = 0;
                            break;
                        }
                        // Ranged with ammunition: opens the window with a shot.
                        if (hero.data[5] > 0) {
                            changeState((byte) 16);
                            setState((byte) 7);
                            hero.col = getRelativeDirection(hero, target);
                            break;
                        }
                        // Ranged without ammunition: back to play.
                        setState((byte) 0);
                        instance.changeState((byte) 12);
                        break;
                    // Wraps from the last to the first.
                    case 6:
                        activeSpriteIndex++;
                        if (activeSpriteIndex == enemyCount) {
                            activeSpriteIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                // Regeneration restarts after target choice.
                elapsedTime = System.currentTimeMillis();
                cheatEnabled = true;
                canvas.refresh();
                break;
            // Combat menu: 0 attack, 1 choose target, 2 charge, 3 status 2, 4 slots, 5 help, 6
            // leave combat.
            case 19:
                if (keyCode == 5) {
                    switch (menuEntry) {
                        // Attack again.
                        case 0:
                            changeState((byte) 15);
                            break;
                        // Choose another target.
                        case 1:
                            instance.changeState((byte) 17);
                            break;
                        // A charge spent returns to the attack choice.
                        case 2:
                            if (tryConsumeCharge()) {
                                changeState((byte) 15);
                            }
                            break;
                        // Status 2: every other unit goes idle and the cooldown restarts.
                        case 3:
                            {
                                iconBlinkOn = true;
                                fadeStartTime = System.currentTimeMillis();
                                // Status 2 ends in run after field 4 of cell (0, 3).
                                hero.data[9] = 2;
                                int count = board.listOfType2.size;
                                Object[] objects = board.listOfType2.objects;
                                for (int index = 0; index < count; index++) {
                                    if (objects[index] != hero) {
                                        ((SpriteNode) objects[index]).data[0] = 0;
                                    }
                                }
                                // The cooldown in state 19 starts from here.
                                baseTime = System.currentTimeMillis();
                                changeState((byte) 12);
                                // An idle hero is reset to its plain pose.
                                if (hero.moveDir == 0) {
                                    hero.phase = 0;
                                    hero.stamp = 0;
                                    setState((byte) 0);
                                }
                                break;
                            }
                        // Slot screen.
                        case 4:
                            instance.changeState((byte) 14);
                            break;
                        // Help.
                        case 5:
                            layoutText((short) 139);
                            scrollY = 0;
                            changeState((byte) 31);
                            break;
                        // Leave combat.
                        case 6:
                            // A target held in state 5 is released.
                            if (target != null && target.data[0] == 5) {
                                target.data[0] = 0;
                            }
                            // Back to play, then the hero's mode is set.
                            changeState((byte) 12);
                            // Modes other than 0, 2 and 3 resume the state saved in fallbackState.
                            // Mode 2 resumes state 1, and modes 0 and 3 go idle with the animation
                            // reset.
                            if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                                setState(fallbackState);
                                break;
                            }
                            if (gameMode == 2) {
                                setState((byte) 1);
                                break;
                            }
                            setState((byte) 0);
                            hero.phase = 0;
                            hero.stamp = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Seven entries.
                moveSelection(keyCode, (byte) 7, (byte) 0);
                canvas.refresh();
                break;
            // Pause menu: 0 resume, 1 text 134, 2 slots, 3 music, 4 help, 5 quit.
            case 20:
                if (keyCode == 5) {
                    switch (menuEntry) {
                        // Resume.
                        case 0:
                            changeState(returnState);
                            break;
                        // Shows text 134 for two seconds.
                        case 1:
                            {
                                clearEffects();
                                // Existing floating texts are cleared first.
                                short effect = addEffect((short) (screenWidth >> 1),
                                        (short) ((screenHeight >> 1) - font.length), (short) 134, (short) 0,
                                        (short) 2);
                                // Adding 1000 ms to the slot time doubles the one-second display.
                                cooldownTimes[effectRows[effect][6]] += 1000L;
                                changeState(returnState);
                                break;
                            }
                        // Slot screen.
                        case 2:
                            changeState((byte) 14);
                            break;
                        // Music switch, stopping or restarting without closing players.
                        case 3:
                            if (menuTexts[0][1] == 183) {
                                menuTexts[0][1] = 182;
                                menuTexts[4][3] = 182;
                                if (midiEnabled) {
                                    stopMusic();
                                }
                                break;
                            }
                            menuTexts[0][1] = 183;
                            menuTexts[4][3] = 183;
                            if (midiEnabled && menuTexts[0][1] == 183) {
                                startMusic();
                            }
                            break;
                        // Help.
                        case 4:
                            layoutText((short) 139);
                            scrollY = 0;
                            changeState((byte) 31);
                            break;
                        // Quit confirmation.
                        case 5:
                            changeState((byte) 7);
                            break;
                        default:
                            break;
                    }
                } else {
                    moveSelection(keyCode, (byte) 6, (byte) 0);
                }
                canvas.refresh();
                break;
            // Status screen: 1 slots, 3 grid, back.
            case 22:
                switch (keyCode) {
                    case 1:
                        changeState((byte) 14);
                        break;
                    case 3:
                        changeState((byte) 9);
                        break;
                    case 10:
                    case 11:
                        if (returnState != 29) {
                            changeState(returnState);
                            break;
                        }
                        changeState((byte) 12);
                        break;
                    default:
                        break;
                }
                canvas.refresh();
                break;
            // Game-over menu: 1 continue from the save, 2 main menu.
            case 24:
                if (keyCode == 5) {
                    switch (menuEntry) {
                        // Restore.
                        case 1:
                            bar.setValue(0);
                            changeState((byte) 27);
                            break;
                        // Leave to the main menu.
                        case 2:
                            chasePending = true;
                            resetLevelState();
                            break;
                        default:
                            break;
                    }
                } else {
                    moveSelection(keyCode, (byte) 3, (byte) 1);
                }
                canvas.refresh();
                break;
            // Chapter page.
            case 29:
                if (lastStateCode == 29 && eventPending) {
                    // offset is computed and never read. Only the reset of eventStart has any
                    // effect.
                    short offset = (short) -chapterLines[chapterIndex][0];
                    eventStart = 0L;
                }
                break;
            // Text 40: a release halves the speed; 5 ends it.
            case 30:
                // Undoes the doubling of the press.
                scrollStep >>= 1;
                if (keyCode == 5) {
                    changeState((byte) 5);
                }
                break;
            // Help: a release stops the scroll; 5 or any key but 2 and 8 leaves.
            case 31:
                // Stops the scroll when the key is released.
                scrollStep = 0;
                // 2 and 8 only scroll.
                if (keyCode == 5 || keyCode != 2 && keyCode != 8) {
                    if (ready) {
                        changeState((byte) 9);
                    } else if (canSkip) {
                        changeState((byte) 14);
                    } else {
                        changeState(returnState);
                    }
                }
                // repaint is called here instead of refresh.
                canvas.repaint();
                break;
            // Placement confirmation: 1 places, 2 goes back to the grid.
            case 33:
                if (keyCode == 5) {
                    switch (menuEntry) {
                        case 1:
                            if (hasItem) {
                                short chosenGroup = cursor[0];
                                short chosenIndex = cursor[1];
                                // Records the chosen group, index and level in the next placedCells
                                // row, and placedCount advances past it. placedCount is a byte, and the
                                // table must have room for every row added.
                                placedCells[placedCount][0] = chosenGroup;
                                placedCells[placedCount][1] = chosenIndex;
                                placedCells[placedCount++][2] = hero.data[12];
                                short group = cursor[0];
                                // The group's free row moves past the placed row.
                                freeRows[group]++;
                                // Skip entries that are no longer available
                                while (freeRows[group] < cellTable[group].length && cellTable[group][freeRows[group]] < 0) {
                                    freeRows[group]++;
                                }
                                // The placement is done.
                                hasItem = false;
                                // The hero's timed effects are dropped.
                                clearRecords(hero.getFlags());
                                // Per-level stats with health refilled.
                                applyFrameData(true);
                                short level = hero.data[12];
                                short maxCharge = bonusTable[0][0][level];
                                // Health set to the level's maximum.
                                hero.data[13] = maxCharge;
                                // Stats rebuilt with the new cell.
                                recalcStats((short) 1);
                                changeState((byte) 12);
                            }
                            break;
                        // No: back to the grid.
                        case 2:
                            changeState((byte) 9);
                            break;
                        default:
                            break;
                    }
                } else {
                    moveSelection(keyCode, (byte) 3, (byte) 1);
                }
                canvas.refresh();
                break;
            // Mode selection.
            case 34:
                if (keyCode == 5) {
                    switch (menuEntry) {
                        // Entry 1 starts at level 0 without a starter kit.
                        case 1:
                            autoMode = true;
                            break;
                        case 2:
                            autoMode = false;
                            break;
                        default:
                            break;
                    }
                    // Menu music stops before the game loads.
                    if (midiEnabled && menuTexts[0][1] == 183) {
                        try {
                            bgmPlayer.stop();
                        } catch (MediaException e) {}
                    }
                    // Restore finds no save and starts a new game per autoMode.
                    changeState((byte) 27);
                } else {
                    moveSelection(keyCode, (byte) 3, (byte) 1);
                }
                canvas.refresh();
                break;
            // Credits: 5 goes to the press-start screen; releases halve the step.
            case 35:
                if (keyCode == 5) {
                    changeState((byte) 4);
                }
                // Undoes the doubling of the press.
                scrollStep >>= 1;
                break;
            // Custom text: 5 goes back.
            case 38:
                if (keyCode == 5) {
                    changeState((byte) 5);
                }
                break;
            default:
                break;
        }
        lastStateCode = screenMode;
    }

    /**
     * Spends one charge from data[14] if the cooldown given by unit field (43,6) has passed since
     * lastMoveTime. Returns true only when a charge was spent.
     */
    private static final boolean tryConsumeCharge() {
        // No charge spent by default.
        boolean stateChange = false;
        // A charge needs hero.data[14] above 0 and the cooldown from field 6 of record 43.
        if (hero.data[14] > 0 && System.currentTimeMillis() - lastMoveTime > getUnitField((short) 43, (short) 6)) {
            lastMoveTime = System.currentTimeMillis();
            hero.data[14]--;
            // Rule 43's effects are applied as an immediate action.
            applyRuleEffects((short) 43, false, (short) 1);
            // Health may not pass the level's maximum.
            short limit = bonusTable[0][0][hero.data[12]];
            if (hero.data[13] > limit) {
                hero.data[13] = limit;
            }
            stateChange = true;
            // The inBattle flag is cleared only when data[13] is above a quarter of the
            // maximum. With a maximum of 40, the value must be above 10.
            if (hero.data[13] > limit >> 2) {
                inBattle = false;
            }
        }
        return stateChange;
    }

    /**
     * <p>
     * Applies the effect slots of a rule record to the hero or to the current target.</p>
     *
     * @param ruleIndex The record index in the rule data.
     * @param onStart   Whether the rule is being started.
     * @param sign      The factor the amounts are multiplied with.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    private static final void applyRuleEffects(short ruleIndex, boolean onStart, short sign) {
        // Slot count and mode of the record.
        short slotCount = getUnitCount(ruleIndex);
        // Mode field 5 decides when the record applies.
        short mode = getUnitField(ruleIndex, (short) 5);
        // onStart runs only mode 1; passive calls (equipment, placed cells) run only modes 0 and
        // 3.
        if (mode != 1 && onStart || mode != 0 && mode != 3 && !onStart) {
            return;
        }
        // Each slot holds {owner, stat, label, kind, amount, limit, duration}.
        for (short slot = 0; slot < slotCount; slot++) {
            boolean matched = false;
            // Owner 0 is the hero; anything else the target.
            short owner = getUnitSlot(ruleIndex, slot, (short) 0);
            short stat = getUnitSlot(ruleIndex, slot, (short) 1);
            short[] stats;
            short baseColumn;
            short sourceStat;
            // The hero's percentages read bonusTable at its level through attackTable.
            if (owner == 0) {
                stats = hero.data;
                baseColumn = stats[12];
                sourceStat = attackTable[stat];
            } else {
                // Target slots are skipped without a target.
                if (target == null) {
                    continue;
                }
                stats = target.data;
                baseColumn = 0;
                // The target maps through altDefs.
                sourceStat = altDefs[stat];
            }
            // kind picks the operation below; odd kinds are negated forms of the even kind beneath
            // them.
            short kind = getUnitSlot(ruleIndex, slot, (short) 3);
            short amount = getUnitSlot(ruleIndex, slot, (short) 4);
            short duration = getUnitSlot(ruleIndex, slot, (short) 6);
            // limit is stored as the tick interval of the timed entry.
            short limit = getUnitSlot(ruleIndex, slot, (short) 5);
            // Timed slots refresh an existing entry on the same stat instead of stacking.
            if (duration > 0) {
                // Timed entries are keyed by the owner's flags.
                short key = owner != 0 ? target.getFlags() : hero.getFlags();
                short[] entries = timedEffects.getValues(key);
                if (entries != null) {
                    // Each entry takes 11 shorts.
                    int entryCount = entries.length / 11;
                    int offset = 0;
                    for (short entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                        // Same stat, or both kind 8, and not a reversal entry.
                        if ((entries[offset + 1] == stat || entries[offset + 3] == kind && kind == 8) && entries[offset + 9] != 1) {
                            // Recorded as refreshed, so executeTurn resets its timers if the
                            // action hits.
                            activeSlots[activeCount][0] = entryIndex;
                            activeSlots[activeCount][1] = key;
                            activeSlots[activeCount][2] = 1;
                            activeCount++;
                            matched = true;
                        }
                        offset += 11;
                    }
                }
            }
            // Unmatched slots create their entries, and may apply at once.
            if (!matched) {
                // Only actions create timed entries.
                if (mode == 1) {
                    // A duration of 1 queues a single reversal in pendingReversals (also 10 rows,
                    // unchecked) with the negated amount instead of storing a timed entry.
                    if (duration == 1) {
                        pendingReversals[pendingCount][0] = stat;
                        pendingReversals[pendingCount][1] = kind;
                        pendingReversals[pendingCount][2] = (short) -amount;
                        short key = owner != 0 ? target.getFlags() : hero.getFlags();
                        pendingReversals[pendingCount][3] = key;
                        pendingCount++;
                    } else if (duration > 1) {
                        // New timed entry: two slots, the timer first and the tick second.
                        short[] entry = new short[11];
                        // The entry layout matches what updateFrame reads: stat at 1, kind at 3,
                        // amount at 4, interval at 5, duration at 6.
                        entry[1] = stat;
                        entry[3] = kind;
                        entry[4] = amount;
                        entry[6] = duration;
                        entry[5] = limit;
                        // Slot 8 is the tick timer and slot 7 the lifetime timer.
                        entry[8] = allocateSlot();
                        entry[7] = allocateSlot();
                        entry[9] = 0;
                        entry[0] = owner;
                        short key = owner != 0 ? target.getFlags() : hero.getFlags();
                        short[] existing = timedEffects.getValues(key);
                        short entryIndex;
                        // The new entry's index in the key's list.
                        if (existing != null) {
                            // Computed before put, so this is the count of entries already
                            // stored: 1 when one already exists.
                            entryIndex = (short) (existing.length / 11);
                        } else {
                            entryIndex = 0;
                        }
                        entry[10] = entryIndex;
                        // addValues appends the entry's eleven shorts under the key.
                        timedEffects.addValues(key, entry);
                        activeSlots[activeCount][0] = entryIndex;
                        activeSlots[activeCount][1] = key;
                        activeSlots[activeCount][2] = 0;
                        activeCount++;
                        // An interval longer than the duration means the effect never ticks: it is
                        // applied once now and a reversal entry undoes it at expiry.
                        if (limit > duration || kind == 8) {
                            // Entry that undoes the effect later.
                            short[] reverse = new short[11];
                            reverse[0] = owner;
                            reverse[1] = stat;
                            reverse[3] = kind;
                            reverse[4] = (short) -amount;
                            reverse[6] = duration;
                            // The reversal's interval exceeds its duration, so it never ticks and
                            // only applies at expiry.
                            reverse[5] = (short) (duration + 500);
                            reverse[8] = allocateSlot();
                            reverse[7] = allocateSlot();
                            // It points to the entry after its own.
                            reverse[10] = (short) (entryIndex + 1);
                            reverse[9] = 1;
                            timedEffects.addValues(key, reverse);
                        }
                    }
                }
                // Applied at once when the interval is 0, longer than the duration, or the kind is
                // 8; otherwise the entry ticks every interval ms.
                if (limit == 0 || limit > duration || kind == 8) {
                    short factor = sign;
                    // Odd kinds negate the factor and fall through to the even kind below them.
                    switch (kind) {
                        case 1:
                            factor *= -1;
                        case 0:
                            // Lowering the target's stat 21 is dealt as damage.
                            if (factor == -1 && stat == 21) {
                                applyDamage(target, amount);
                            } else {
                                stats[stat] += amount * factor;
                            }
                            break;
                        case 3:
                            factor *= -1;
                        case 2:
                            {
                                // The hero's percentage comes from its table value. Table 200,
                                // amount 10, factor 1: +20.
                                if (owner == 0) {
                                    // Percent of the table value at the hero's level.
                                    stats[stat] += bonusTable[0][sourceStat][baseColumn] * amount * factor / 100;
                                    break;
                                }
                                // The target's percentage comes from its own stat.
                                short change = (short) (stats[sourceStat] * amount * factor / 100);
                                if (factor == -1 && stat == 21) {
                                    applyDamage(target, change);
                                    break;
                                }
                                stats[stat] += change;
                                break;
                            }
                        case 5:
                            factor *= -1;
                        // Flat change.
                        case 4:
                            {
                                // amount times the sign.
                                short change = (short) (amount * factor);
                                if (owner == 0) {
                                    // The hero's flat changes go to baseStats.
                                    baseStats[sourceStat] += change;
                                    break;
                                }
                                stats[sourceStat] += change;
                                break;
                            }
                        case 7:
                            factor *= -1;
                        // Percent of the base value.
                        case 6:
                            if (owner == 0) {
                                // The hero's percentage goes to baseStats.
                                baseStats[sourceStat] += bonusTable[0][sourceStat][baseColumn] * amount * factor / 100;
                                break;
                            }
                            // The target's percentage of its own stat.
                            stats[sourceStat] += stats[sourceStat] * amount * factor / 100;
                            break;
                        // Kind 8 stores the target's data[1] in data[18], clears it and makes it
                        // idle.
                        case 8:
                            // A hero-owned slot of kind 8 with no target changes nothing.
                            if (target != null && target.data[1] != 0) {
                                target.data[18] = target.data[1];
                                target.data[1] = 0;
                                target.data[0] = 0;
                                target.mode = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    // A damage of -1 normally skips the subtraction, so this mainly runs the
                    // target's death check.
                    if (target != null) {
                        applyDamage(target, (short) -1);
                    }
                    // A dead target ends the record.
                    if (target != null && target.data[21] < 1) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Releases the level and every remaining resource, then tells the MIDlet.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    protected void release() {
        // State 21 has no screen or loop work.
        screenMode = 21;
        exitRequested = true;
        // Level objects first, then fonts, sprites and tables.
        resetLevelState();
        if (textGlyphs != null) {
            textGlyphs.reset();
            textGlyphs = null;
        }
        if (hudFont != null) {
            hudFont.reset();
            hudFont = null;
        }
        if (font != null) {
            font.reset();
            font = null;
        }
        menuTexts = null;
        textBuffer = null;
        if (cellSprite != null) {
            cellSprite.reset();
            cellSprite = null;
        }
        if (buttonIcon != null) {
            buttonIcon.reset();
            buttonIcon = null;
        }
        if (boardPanel != null) {
            boardPanel.reset();
            boardPanel = null;
        }
        if (arrowSprite != null) {
            arrowSprite.reset();
            arrowSprite = null;
        }
        if (cursorIcon != null) {
            cursorIcon.reset();
            cursorIcon = null;
        }
        if (timedEffects != null) {
            timedEffects.clear();
            timedEffects = null;
        }
        cursor = null;
        buttonIcon = null;
        comboOpen = null;
        singleSkill = null;
        cursor = null;
        comboSequences = null;
        attackResult = null;
        sequenceOpen = null;
        effectRows = null;
        cooldownTimes = null;
        keyEvents = null;
        soundIds = null;
        dropTileIds = null;
        dropSlots = null;
        dropCounts = null;
        goalTiles = null;
        sequenceCells = null;
        // The resource store is reset before the MIDlet quits.
        textFormatter.reset();
        // The MIDlet closes the application.
        midlet.quit();
        bgmPlayer = null;
    }

    /**
     * <p>
     * Receives the maximum of a progress step and passes it to the progress bar.</p>
     *
     * @param key The maximum value.
     *            <p>
     **********************************************************************************************************************************************************************************
     */
    public void setMaximum(int key) {
        // Listener callback from loaders.
        switch (screenMode) {
            case 0: {
                // Bar width 45% of the canvas.
                int margin = canvas.getWidth() / 10 * 9 / 2;
                bar.build((short) key, (short) margin, (byte) 4, true, (byte) 100, (byte) 100, (byte) 100);
                // State 0 turns into 1, which draws the bar.
                changeState((byte) 1);
                break;
            }
            // Level load and download only change the maximum.
            case 13:
            case 40: {
                bar.setMaximum(key);
                break;
            }
            default:
                break;
        }
        canvas.refresh();
    }

    /**
     * <p>
     * Passes the current progress value to the progress bar.</p>
     *
     * @param status The progress value.
     *               <p>
     **********************************************************************************************************************************************************************************
     */
    public void setProgress(int status) {
        // Called by loaders, the download and loadLevel.
        bar.setValue(status);
        canvas.refresh();
    }

    /**
     * <p>
     * Stores a new effect row and returns its index, or -1 when the table is full.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    public static short addEffect(short x, short y, short value, short icon, short kind) {
        // Full table returns -1; callers using the index have to handle it.
        if (effectCount < effectRows.length) {
            effectRows[effectCount][0] = x;
            effectRows[effectCount][1] = y;
            effectRows[effectCount][2] = value;
            effectRows[effectCount][4] = 0;
            effectRows[effectCount][5] = kind;
            effectRows[effectCount][3] = icon;
            // The slot's time is when the text was created, and run removes it a second later.
            effectRows[effectCount][6] = allocateSlot();
            // Returns the index before incrementing; rows past effectRows.length are never
            // written.
            return (short) effectCount++;
        }
        return -1;
    }

    /**
     * <p>
     * Drops every effect row and frees the timer slot each one holds.</p>
     */
    private static void clearEffects() {
        // Frees each row's slot.
        for (int i = 0; i < effectCount; i++) {
            releaseSlot(effectRows[i][6]);
        }
        effectCount = 0;
    }

    /**
     * <p>
     * Clears the hero's status flag.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    private static void clearStatusFlag() {
        // data[9] is the hero's status.
        if (hero != null && hero.data[9] != 0) hero.data[9] = 0;
    }

    /**
     * <p>
     * Releases the confirm and hint panels and tells whether a board is loaded.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    private boolean releaseLayers() {
        // Panels used by menus and chapters.
        if (confirmPanel != null) {
            confirmPanel.reset();
            confirmPanel = null;
        }
        if (hintPanel != null) {
            hintPanel.reset();
            hintPanel = null;
        }
        // Frees memory before a new level is loaded.
        System.gc();
        // Tells the caller whether a level was loaded.
        return (board != null);
    }

    /**
     * <p>
     * Releases level management resources.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    protected void resetLevelState() {
        // Clears the hero's status while it still exists.
        clearStatusFlag();
        // The hero, its sheet and scene are released only while a board is loaded; the hero is
        // removed from the board first.
        if (board != null) {
            // Taken off the board before being dropped.
            board.removeEntity(hero);
            hero = null;
            if (heroSheet != null) {
                heroSheet.reset();
            }
            heroSheet = null;
            board = null;
            if (scene != null) {
                scene.reset();
            }
            scene = null;
        }
        if (cellSprite != null) {
            cellSprite.reset();
            cellSprite = null;
        }
        if (arrowSprite != null) {
            arrowSprite.reset();
            arrowSprite = null;
        }
        if (cursorIcon != null) {
            cursorIcon.reset();
            cursorIcon = null;
        }
        if (boardPanel != null) {
            boardPanel.reset();
            boardPanel = null;
            buttonIcon.reset();
            buttonIcon = null;
        }
        // The level's entity lists.
        actors = null;
        items = null;
        liftedEntities = null;
        if (savedCellChanges != null) {
            savedCellChanges.clear();
        }
        savedCellChanges = null;
        if (unsavedCellChanges != null) {
            unsavedCellChanges.clear();
        }
        unsavedCellChanges = null;
        // fadingUnits is only emptied: the frame that ends the last level still reads it.
        if (fadingUnits != null) {
            fadingUnits.clear();
        }
        // The level's lookup tables.
        dropSlots = null;
        dropCounts = null;
        goalTiles = null;
        enemies = null;
        comboOpen = null;
        sequenceOpen = null;
        boardBackup = null;
        pendingReversals = null;
        pendingCount = 0;
        activeSlots = null;
        activeCount = 0;
        recordBuffer = null;
        if (timedEffects != null) {
            timedEffects.clear();
        }
        timedEffects = null;
        // Game loaded data.
        ruleData = null;
        cellTable = null;
        freeRows = null;
        groupNameIds = null;
        startFreeRows = null;
        placedCells = null;
        bonusTable = null;
        itemCounts = null;
        eventTable = null;
        keySequences = null;
        comboSequences = null;
        chapterLines = null;
        chapterEvents = null;
        // Releases the strings that startLevel loaded as range 2 to 252.
        for (short stringIndex = 2; stringIndex < 253; stringIndex++) {
            instance.textFormatter.cachedStringIndex(stringIndex);
        }
        // Level tracks are closed.
        disposeMidi();
        System.gc();
    }

    /**
     * <p>
     * Returns the number of records in the rule data.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getRecordCount() {
        // ruleData[0] holds the record count and records start at index 1.
        return ruleData[0];
    }

    /**
     * <p>
     * Returns a field of a record.</p>
     *
     * @param recordIndex  The record index.
     * @param paramIndex The field index within the record.
     *                   <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getUnitField(short recordIndex, short paramIndex) {
        // Header fields are 0 to 8.
        int offset = getRecordOffset(recordIndex);
        return ruleData[offset + paramIndex];
    }

    /**
     * <p>
     * Returns the number of effect slots of a record.</p>
     *
     * @param recordIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getUnitCount(short recordIndex) {
        short count = 0;
        // Record 0 starts at 1, so its slot count is at 10; other records walk from their offset.
        if (recordIndex == 0) {
            count = ruleData[10];
        } else {
            int offset = getRecordOffset(recordIndex) + 9;
            count = ruleData[offset];
        }
        return count;
    }

    /**
     * <p>
     * Returns a field of an effect slot of a record (each slot takes seven values).</p>
     *
     * @param recordIndex  The record index.
     * @param slotIndex  The slot index.
     * @param fieldIndex The field index within the slot.
     *                   <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getUnitSlot(short recordIndex, short slotIndex, short fieldIndex) {
        // Slots start after the header and the slot count.
        int offset = getRecordOffset(recordIndex) + 9 + 1;
        if (slotIndex > 0) {
            // Seven values per slot.
            offset += slotIndex * 7;
        }
        return ruleData[offset + fieldIndex];
    }

    /**
     * <p>
     * Returns a value from the block that follows the slots of a record.</p>
     *
     * @param recordIndex The record index.
     * @param valueIndex       The value index within that block.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getSubField(short recordIndex, short valueIndex) {
        // Skips header, slot count, slots, list count and list, the tail count, and one more value
        // before adding valueIndex.
        int offset = getRecordOffset(recordIndex) + 9 + 2 + getUnitCount(recordIndex) * 7 + getOwnerCount(recordIndex) * 1 + 1 + valueIndex;
        // The index is the tail's second value plus valueIndex.
        return ruleData[offset];
    }

    /**
     * <p>
     * Returns the count stored right after the slots of a record.</p>
     *
     * @param recordIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getOwnerCount(short recordIndex) {
        int count = 1;
        // Record 0's list count sits after its slot block: 1 + 10 + 7n.
        if (recordIndex == 0) {
            int offset = count + (10 + ruleData[10] * 7);
            count = ruleData[offset];
        } else {
            // The list count follows the slots.
            int offset = getRecordOffset(recordIndex) + 9 + 1 + getUnitCount(recordIndex) * 7;
            count = ruleData[offset];
        }
        return (short) count;
    }

    /**
     * <p>
     * Returns the count that precedes the drop list of a record.</p>
     *
     * @param recordIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getExtraCount(short recordIndex) {
        short count = 1;
        if (recordIndex == 0) {
            int offset = count + (11 + ruleData[10] * 7 + getOwnerCount(recordIndex) * 1);
            count = ruleData[offset];
        } else {
            // The tail count: record start + 11 + 7n + list length.
            int offset = getRecordOffset(recordIndex) + 9 + getUnitCount(recordIndex) * 7 + getOwnerCount(recordIndex) * 1 + 2;
            count = ruleData[offset];
        }
        return count;
    }

    /**
     * <p>
     * Returns the reward value of a record, or 0 when it has none.</p>
     *
     * @param recordIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getRewardId(short recordIndex) {
        short rewardId = 0;
        int index = 1;
        if (recordIndex == 0) {
            index += (11 + ruleData[10] * 7 + getOwnerCount(recordIndex) * 1);
            if (ruleData[index] > 0) {
                rewardId = ruleData[index + 2];
            }
        } else {
            // Same tail count as getExtraCount.
            index = getRecordOffset(recordIndex) + 9 + 2 + getUnitCount(recordIndex) * 7 + getOwnerCount(recordIndex) * 1;
            // A positive count exposes the tail's third value.
            if (ruleData[index] > 0) {
                rewardId = ruleData[index + 2];
            }
        }
        return rewardId;
    }

    /**
     * <p>
     * Returns the drop list of a record, or NULL if it has none.</p>
     *
     * @param recordIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short[] getUnitDrops(short recordIndex) {
        short[] drops = null;
        // Tail layout: {count t, value, length u, u values, t drops}.
        int offset = getRecordOffset(recordIndex) + 9 + getUnitCount(recordIndex) * 7 + getOwnerCount(recordIndex) * 1 + 2;
        short dropCount = ruleData[offset++];
        if (dropCount > 0) {
            // Skips the value, the length and u values.
            offset += (2 + ruleData[offset + 1] * 1);
            drops = new short[dropCount];
            for (int dropIndex = 0; dropIndex < dropCount; dropIndex++) {
                drops[dropIndex] = ruleData[offset++];
            }
        }
        return drops;
    }

    /**
     * <p>
     * Returns the list stored right after the slots of a record, or NULL if it is empty.</p>
     *
     * @param recordIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short[] getTileList(short recordIndex) {
        short[] tiles = null;
        int offset = getRecordOffset(recordIndex) + 9;
        // Skips the slots to the list count.
        offset += (ruleData[offset] * 7 + 1);
        // The list holds this record's key sequence.
        short tileCount = ruleData[offset++];
        if (tileCount > 0) {
            tiles = new short[tileCount];
            for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                tiles[tileIndex] = ruleData[offset++];
            }
        }
        return tiles;
    }

    /**
     * <p>
     * Returns the slot count stored in the tail of a record.</p>
     *
     * @param recordIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getSlotCount(short recordIndex) {
        short count;
        int index = 1;
        if (recordIndex == 0) {
            index += (11 + ruleData[10] * 7 + getOwnerCount(recordIndex) * 1);
            count = ruleData[index];
        } else {
            // Same tail count as getExtraCount and getUnitDrops.
            index = getRecordOffset(recordIndex) + 9 + 2 + getUnitCount(recordIndex) * 7 + getOwnerCount(recordIndex) * 1;
            count = ruleData[index];
        }
        return count;
    }

    /**
     * <p>
     * Returns a value from the table stored after the list of a record.</p>
     *
     * @param recordIndex The record index.
     * @param rowOffset     The row offset.
     * @param valueOffset    The value offset.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getTableField(short recordIndex, short rowOffset, short valueOffset) {
        int offset = getRecordOffset(recordIndex) + 9;
        // Skips the slots.
        offset += (ruleData[offset] * 7 + 1);
        // Moves past the list count, the list, the tail count and two more values; rowOffset and
        // valueOffset are added as plain offsets.
        offset += (ruleData[offset] * 1 + 1 + 1 + 1);
        if (rowOffset > 0) offset += rowOffset * 1;
        // With offsets 0 and 0 this is the first of the tail's u values.
        return ruleData[offset + valueOffset + 1];
    }

    /**
     * <p>
     * Gets the index where a record starts in the rule data.</p>
     *
     * @param recordIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    private static int getRecordOffset(short recordIndex) {
        // Walks every earlier record, so each lookup costs time proportional to the record index.
        int count = 1;
        for (short record = 0; record < recordIndex; record++) {
            count += 9;
            /**
             * Skips the slot count and slots.
             */
            count += (ruleData[count] * 7 + 1);
            /**
             * Skips the list count and list.
             */
            count += (ruleData[count] * 1 + 1);
            /**
             * A non-empty tail also has a value, a length u, u values and t drops.
             */
            if (ruleData[count] > 0) {
                // Record 0 with one slot, two list values and no tail: 10, 18, 21, then the next
                // record at 22.
                count += (2 + ruleData[count] * 1 + ruleData[count + 2] * 1);
            }
            ++count;
        }
        return count;
    }

    /**
     * <p>
     * Loads a level and sets up the view.</p>
     *
     * @param levelIndex The resource index of the level.
     *                   <p>
     **********************************************************************************************************************************************************************************
     */
    public static boolean loadLevel(short levelIndex, int scrollX, int scrollY, int scrollWidth, int scrollHeight, Listener sceneDispatcher) {
        boolean result;
        System.gc();
        // Only levels present in the resource store load.
        if (instance.textFormatter.hasData(levelIndex)) {
            scene = (Level) instance.textFormatter.loadResource(levelIndex, false);
            // Activating the level state before loading assets.
            scene.state.activate(null);
            sceneDispatcher.setProgress(0);
            LevelLoader loader = (LevelLoader) scene.state;
            try {
                // Asset loading errors are printed and ignored, so the level may be partly loaded.
                loader.loadAssets(sceneDispatcher, true, true, true, (byte) 3, (byte) 10);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            // Setup finishes before the board is read.
            scene.dispose();
            // The board is the level's first entity.
            board = (TileMap) scene.entities[0];
            FourthSealGame.viewX = scrollX;
            FourthSealGame.viewY = scrollY;
            FourthSealGame.screenWidth = scrollWidth;
            FourthSealGame.screenHeight = scrollHeight;
            // Quarter tile sizes for the walk row switch.
            quarterTileWidth = board.tileHalfWidth >> 1;
            quarterTileHeight = board.tileHalfHeight >> 1;
            // The progress values 5, 4 and 5 reach setMaximum and setProgress, so the bar
            // shows steps while the level starts.
            sceneDispatcher.setMaximum(5);
            sceneDispatcher.setProgress(4);
            // Builds the hero, tables, lists and music.
            startLevel();
            sceneDispatcher.setProgress(5);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * <p>
     * Places the hero on the given cell, or on the first cell of value 3 when x is -1.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    public static void placeCursor(short x, short y) {
        // -1 searches for the start cell, value 3, row by row.
        if (x == -1) {
            final int rows = board.cellValues.length;
            final int cols = board.cellValues[0].length;
            boolean foundCursor = false;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (board.cellValues[i][j] == 3) {
                        hero.position[0] = (short) j;
                        hero.position[1] = (short) i;
                        foundCursor = true;
                        break;
                    }
                }
                if (foundCursor) {
                    break;
                }
            }
        } else {
            hero.position[0] = x;
            hero.position[1] = y;
        }
        // The hero's pixel position comes from its cell.
        System.arraycopy(board.cellToPixel(hero.position[0], hero.position[1]), 0, hero.bounds, 0, 2);
        // Registering the hero returns its flags, used as its id and timed-effect key.
        hero.setFlags((short) board.addEntity(hero, true));
        hero.moveDir = 0;
        // Paints the region around the new position.
        refreshView();
    }

    /**
     * <p>
     * Paints the map region around the hero.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    protected static void refreshView() {
        ((TileMap) scene.root).paintRegion((hero.position[0] - 1),
                (hero.position[1] - 1),
                viewX,
                viewY,
                screenWidth,
                screenHeight);
    }

    /**
     * <p>
     * Prepares the loaded level: hero, lookup tables, entity lists, rules and music.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    public static void startLevel() {
        TileLayer[] worldTileList = null;
        // Type 1 entities are animation sheets.
        GameObjectRegistry[] scriptnodes = scene.findByType((short) 1);
        if (scriptnodes != null) {
            worldTileList = new TileLayer[scriptnodes.length];
            for (int nodeIndex = 0; nodeIndex < worldTileList.length; nodeIndex++) {
                worldTileList[nodeIndex] = (TileLayer) scriptnodes[nodeIndex];
            }
        }
        scriptnodes = null;
        // The hero is created only once; later levels keep it.
        if (hero == null) {
            // Creates the hero from sheet 304.
            startLevel(null, worldTileList);
            setState((byte) 0);
            // Sets up the hero after its first state.
            hero.dispose();
            // Walk frame times start at 12.
            setWalkFrameTimes((short) 12);
        }
        if (worldTileList != null) {
            final int count = worldTileList.length;
            for (int i = 0; i < count; i++) {
                // Speeds for each sheet.
                worldTileList[i].computePercents(20);
            }
        }
        worldTileList = null;
        // The hero's sheet too.
        hero.parent.computePercents(20);
        // Level strings loaded as range 2 to 252.
        instance.textFormatter.loadRange((short) 2, (short) 252);
        boardBackup = null;
        // Backup of the board for same-level restores.
        boardBackup = new byte[board.cellValues.length][board.cellValues[0].length];
        for (int backupRow = 0; backupRow < board.cellValues.length; backupRow++) {
            System.arraycopy(board.cellValues[backupRow], 0, boardBackup[backupRow], 0, board.cellValues[backupRow].length);
        }
        System.gc();
        // Tile lookups for drops and goals.
        buildLookupTables();
        resetUnitPositions();
        // Lists sized to the level's units and objects.
        actors = new SpriteNode[board.listOfType2.size];
        actorCount = 0;
        deadCount = 0;
        // Objects removed during play.
        items = new GameObjectRegistry[board.listOfType4.size];
        itemCount = 0;
        removedItemCount = 0;
        // Objects lifted by tile 9.
        liftedEntities = new TileLayer2[board.listOfType4.size];
        savedLiftedCount = 0;
        liftedCount = 0;
        // Cell change maps.
        savedCellChanges = new ShortMultiMap(true, false);
        unsavedCellChanges = new ShortMultiMap(true, false);
        fadingUnits = new ShortMultiMap();
        // Room for twenty units in combat.
        enemies = new SpriteNode[20];
        // Rules load only once.
        if (ruleData == null) {
            // The loader fills ruleData and the related tables.
            new RulesLoader().load(instance.getClass().getResourceAsStream("/gamerules.bin"), null);
        }
        short recordCount = getRecordCount();
        // One flag per rule record.
        comboOpen = new boolean[recordCount];
        sequenceOpen = new boolean[recordCount];
        resetSequences();
        // Ten pending reversals per turn.
        pendingReversals = new short[10][4];
        pendingCount = 0;
        activeSlots = new short[10][3];
        activeCount = 0;
        recordBuffer = new short[11];
        timedEffects = new ShortMultiMap(true, false);
        // Level tracks.
        loadMusic();
    }

    /**
     * <p>
     * Records where the drop tiles and the goal tiles lie on the board.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    private static void buildLookupTables() {
        int tileGroupCount = dropTileIds.length;
        // Each drop group holds up to ten cells.
        dropSlots = new short[tileGroupCount][10][2];
        dropCounts = new byte[tileGroupCount];
        int hazardCount = teleportTileIds.length;
        // One destination per teleport tile.
        goalTiles = new short[hazardCount][2];
        // Scans by column, then by row.
        for (short col = 0; col < board.cellValues[0].length; col++) {
            for (short row = 0; row < board.cellValues.length; row++) {
                int matched = 0;
                for (short groupIndex = 0; groupIndex < tileGroupCount; groupIndex++) {
                    if (board.cellValues[row][col] == dropTileIds[groupIndex]) {
                        // dropCounts has to stay below ten.
                        dropSlots[groupIndex][dropCounts[groupIndex]][0] = col;
                        dropSlots[groupIndex][dropCounts[groupIndex]][1] = row;
                        dropCounts[groupIndex]++;
                        matched = 1;
                    }
                }
                // Drop cells are not checked as goals.
                if (matched == 0) {
                    for (short groupIndex = 0; groupIndex < hazardCount; groupIndex++) {
                        if (board.cellValues[row][col] == goalTileIds[groupIndex]) {
                            // A later match overwrites the earlier one.
                            goalTiles[groupIndex][0] = col;
                            goalTiles[groupIndex][1] = row;
                        }
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Creates a MIDI player for each music file; stops at the first failure.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    private static void loadMusic() {
        int count = midiPaths.length;
        // One player per track.
        midiPlayers = new Player[count];
        for (int i = 0; i < count; i++) {
            InputStream inputStream = null;
            try {
                inputStream = instance.getClass().getResourceAsStream(midiPaths[i]);
                midiPlayers[i] = Manager.createPlayer(inputStream, "audio/midi");
                midiPlayers[i].realize();
                midiPlayers[i].setLoopCount(1);
            } catch (Exception ignored) {
                // The first failure disables music and leaves the rest null.
                midiEnabled = false;
                break;
            } finally {
                inputStream = null;
            }
        }
    }

	/**
	 * Closes every level track, ignoring errors.
	 */
	private void disposeMidi() {
		if (midiPlayers != null) {
			for (int i = 0; i < midiPlayers.length; i++) {
				try {
					midiPlayers[i].deallocate();
					midiPlayers[i].close();
				} catch (Exception e) {
				} finally {
					// Each entry is cleared even on error.
					midiPlayers[i] = null;
				}
			}
		}
		midiPlayers = null;
		// No track is active.
		activeMusicIndex = -1;
	}

	/**
	 * Creates the hero from sheet 304 and the enemy bar; always returns true.
	 */
	public static boolean startLevel(Listener listener, TileLayer[] spriteAnimCounts) {
		boolean result = true;
		// Sheet 304 from the shared store.
		heroSheet = (TileLayer) ResourceStore.getInstance().loadResource((short) 304, false);
		for (short id = 0; id < heroSheet.frameTypes.length; id++) {
			int count = (spriteAnimCounts != null ? spriteAnimCounts.length : 0);
			// Sets collision data for each frame type.
			heroSheet.checkCollision(spriteAnimCounts, count, id, true, true, false, null);
		}
		heroSheet.dispose();
		// The hero node built from the sheet.
		hero = new SpriteNode(heroSheet);
		// hero.data is the sheet's array itself, not a copy.
		hero.data = heroSheet.layerWidths;
		// Slot from the sheet.
		hero.slot = heroSheet.layerIndex;
		hero.cellState = 0;
		hero.row = 0;
		// Row 0 idle and column 1 facing right.
		hero.col = 1;
		hero.phase = 0;
		// The enemy bar is built once.
		if (enemyBar == null) {
			enemyBar = new SegmentedBar((short) 315, (short) 0, (short) 1, (short) 0, (byte) 5);
			// Bar width is half the sheet's tile width.
			enemyBar.build(100, (short) (heroSheet.maxTileId >> 1), (byte) 4, false, (byte) 100, (byte) 100, (byte) 100);
			enemyBar.setRow((byte) 0);
		}
		Object cleared = null;
		return result;
	}

	// Moves a unit one cell in the given direction when the target tile lets it pass.
	private static boolean tryMove(SpriteNode unit, byte direction, boolean validateTile, short targetColumn, short targetRow, short steps) {
		// Directions 0 up, 1 right, 2 down, 3 left; moveDir is 1, 3, 5 or 7.
		int newX = unit.position[0];
		int newY = unit.position[1];
		int dirToSet = 0;
		int tileMapSlot = 0;
		int rangeCheck = 1;
		int canMoveFlag = 1;
		// The neighbouring cell and the moveDir code.
		switch (direction) {
		case 0 :
			newX += 0;
			newY--;
			// Up is moveDir 1.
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
		// Without validation the move is always taken.
		if (validateTile) {
			// With steps, a unit may not go more than steps cells from the target cell on either
			// axis.
			if (steps > 0 && (Math.abs(newX - targetColumn) > steps || Math.abs(newY - targetRow) > steps)) {
				rangeCheck = 0;
			}
			// The destination cell's value.
			tileMapSlot = (short) board.cellValues[newY][newX];
			// Wall, blocking marks and occupied cells stop the move.
			canMoveFlag = ((tileMapSlot != 1) && (tileMapSlot != -4) && (tileMapSlot != -127) && (tileMapSlot != -10) && (tileMapSlot != -11) && (tileMapSlot != -2) && (tileMapSlot != -9) && (tileMapSlot != -37) && (tileMapSlot != -39) && (tileMapSlot != -25) && (tileMapSlot != WALL_TILE)
					&& (rangeCheck != 0)
					&& (board.isCellFree(newX, newY)) ? 1 : 0);
			// Only non-hero units are also kept off navigation points, timer items, tile slots and
			// tile definitions; all four arrays are scanned with the length of dropTileIds, so
			// they must be at least that long.
			if (unit != hero) {
				int len = dropTileIds.length;
				for (int d = 0; d < len; d++) {
					if (tileMapSlot == dropTileIds[d]) {
						canMoveFlag = 0;
					}
				}
				if (canMoveFlag != 0) {
					for (int d = 0; d < len; d++) {
						if (tileMapSlot == goalTileIds[d]) {
							canMoveFlag = 0;
						}
					}
					if (canMoveFlag != 0) {
						for (int d = 0; d < len; d++) {
							if (tileMapSlot == teleportTileIds[d]) {
								canMoveFlag = 0;
							}
						}
						if (canMoveFlag != 0) {
							for (int d = 0; d < len; d++) {
								if (tileMapSlot == soundIds[d]) {
									canMoveFlag = 0;
								}
							}
						}
					}
				}
			}
		}

		boolean moved;
		// The move is taken.
		if (canMoveFlag != 0) {
			// The unit starts walking.
			unit.moveDir = (byte) dirToSet;
			unit.stamp = System.currentTimeMillis();
			// cells holds the destination.
			unit.cells[0] = (short) newX;
			unit.cells[1] = (short) newY;
			// targetPos is the destination in pixels.
			System.arraycopy(board.cellToPixel(newX, newY), 0, unit.targetPos, 0, 2);
			// The old cell gets back the value the unit was standing on, and cellState takes over the
			// new cell's value, so cellState always holds the tile beneath the unit.
			board.cellValues[unit.position[1]][unit.position[0]] = unit.cellState;
			unit.cellState = board.cellValues[newY][newX];
			// The new cell is marked according to what was there.
			switch (unit.cellState) {
			// An empty cell becomes -127.
			case 0 :
				board.cellValues[newY][newX] = -127;
				break;
			case 2 :
				if (unit == hero) {
					// The hero stepping on tile 2 switches scene and leaves the cell unmarked;
					// nextLevel becomes the next level number, e.g. 3 on level 2.
					instance.changeState((byte) 37);
					hero.moveDir = 0;
					nextLevel = (short) (levelNumber + 1);
					break;
				}
				board.cellValues[newY][newX] = -2;
				break;
			// These tiles become their negative.
			case 4 :
			case 5 :
			case 6 :
			case 7 :
			case 11 :
			case 25 :
			case 26 :
			case 37 :
			case 39 :
				// Negating lets the value be restored later from cellState.
				board.cellValues[newY][newX] = (byte) (-(unit.cellState));
				break;
			// Tile 9 lifts objects on nearby tile-11 cells.
			case 9 :
				if (unit == hero) {
					// Checks the four neighbours of the new cell for tile 11 and lifts kind-4
					// entities off them into liftedEntities, growing liftedCount; liftedEntities must have room for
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
						if (board.cellValues[ty][tx] == 11) {
							Object[] entry = board.getSpritesAt((byte) tx, (byte) ty);
							int len = entry.length;
							for (int itx = 0; itx < len; itx++) {
								if (entry[itx] != null) {
									GameObjectRegistry entity = (GameObjectRegistry) entry[itx];
									if (entity.kind == 4) {
										board.removeEntity(entity);
										liftedEntities[liftedCount++] = (TileLayer2) entity;
									}
								}
							}
						}
					}
				}
				// -9 blocks other units.
				board.cellValues[newY][newX] = -9;
				break;
			// Tile 10 puts lifted objects back.
			case 10 : {
				byte waitingCount = 0;
				if (unit == hero) {
					// Restores each lifted entity whose cell is now empty; those still blocked are
					// swapped to the front, so after the loop the first waitingCount entries are the ones
					// left waiting.
					for (int q = 0; q < liftedCount; q++) {
						boolean empty = true;
						Object[] sprites = board.getSpritesAt((byte) liftedEntities[q].position[0], (byte) liftedEntities[q].position[1]);
						int spriteCount = sprites.length;
						for (int i = 0; i < spriteCount; i++) {
							if (sprites[i] != null) {
								empty = false;
								break;
							}
						}
						if (empty) {
							board.addEntity(liftedEntities[q], false);
						} else {
							TileLayer2 swap = liftedEntities[q];
							liftedEntities[q] = liftedEntities[waitingCount];
							liftedEntities[waitingCount++] = swap;
						}
					}
					liftedCount = waitingCount;
					savedLiftedCount = waitingCount;
				}
				board.cellValues[newY][newX] = -10;
				break;
			}
			// Other tiles.
			default :
				if (unit == hero) {
					// The hero fires the cell's listener.
					callListener((short) hero.cellState, false);
					// Chapters fire in level 0 only with autoMode, always in later levels.
					if ((autoMode && (levelNumber == 0)) || (levelNumber > 0)) {
						short keyValue = (short) unit.cellState;
						// Looks for a chapter triggered by this tile.
						int count = chapterEvents.length;
						for (int i = 0; i < count; i++) {
							if (chapterEvents[i][2] == keyValue) {
								chapterIndex = (short) i;
								paused2 = false;
								// A chapter whose listener tile differs clears every cell of this
								// value.
								if (chapterEvents[chapterIndex][3] != unit.cellState) {
									replaceCellValue((short) unit.cellState, (short) 0);
									unit.cellState = 0;
								}
								// Opens the chapter.
								instance.changeState((byte) 29);
								break;
							}
						}
					}
				} else {
					board.cellValues[newY][newX] = (byte) (-(unit.cellState));
				}
				// Every default cell ends as -127.
				board.cellValues[newY][newX] = -127;
				break;
			}
			// links records the cell just left.
			unit.links[0] = unit.position[0];
			unit.links[1] = unit.position[1];
			// The left cell's restored value.
			byte tile = board.cellValues[unit.links[1]][unit.links[0]];
			// Down and right moves update the board position at once; up and left do it on
			// arrival.
			if ((direction == 2) || (direction == 1)) {
				board.setPosition(unit, unit.cells[0], unit.cells[1]);
			}
			// Row 2 on tile 4 cells, 1 elsewhere.
			if ((tile != 4) && (tile != -4)) {
				unit.row = 1;
			} else {
				unit.row = 2;
			}
			moved = true;
		} else {
			// Blocked: the unit faces that way idle.
			moved = false;
			// col is the facing.
			unit.col = direction;
			unit.row = 0;
		}
		return moved;
	}

	// Clears the cells bound to the given tile and parks the sprites standing on them.
	private static boolean callListener(short tileValue, boolean autoPick) {
		// True when a drop group was handled.
		boolean handled = false;
		int len = dropTileIds.length;
		for (short i = 0; i < len; i++) {
			// Only the first soundIds entry matching the tile with references is handled; the loop
			// stops after it.
			if ((tileValue == soundIds[i]) && (dropSlots[i] != null)) {
				// Cells of this drop group.
				byte count = dropCounts[i];
				for (int q = 0; q < count; q++) {
					short cellX = dropSlots[i][q][0];
					short cellY = dropSlots[i][q][1];
					byte oldTile = board.cellValues[cellY][cellX];
					// Each cell is cleared.
					board.cellValues[cellY][cellX] = 0;
					Object[] sprites = board.getSpritesAt((byte) cellX, (byte) cellY);
					// Other cells with the old value are cleared and recorded.
					if (oldTile != 0) {
						replaceCellValue((short) oldTile, (short) 0);
					}
					if (sprites != null) {
						int spriteCount = sprites.length;
						for (int s = 0; s < spriteCount; s++) {
							GameObjectRegistry sprite = (GameObjectRegistry) sprites[s];
							if (sprite != null) {
								board.removeEntity(sprite);
								// Removed sprites are pushed onto items, which needs room for
								// all of them; removedItemCount is a byte.
								items[removedItemCount++] = sprite;
							}
						}
					}
				}
				handled = true;
				break;
			}
		}
		// Unhandled with autoPick: cells of this value are cleared.
		if ((!handled) && (autoPick)) {
			replaceCellValue(tileValue, (short) 0);
		}
		return handled;
	}

	private static void wanderUnit(SpriteNode unit) {
		// Runs when the unit has a destination, or after three seconds of rest.
		if ((unit.cells[0] != -1) || (System.currentTimeMillis() - unit.stamp > 3000L)) {
			// Home cell and range.
			short homeColumn = unit.data[16];
			short homeRow = unit.data[17];
			short wanderRange = unit.data[24];
			// 90% of the time the unit tries to move.
			if (randomInRange(0, 100) >= 10) {
				byte direction;
				boolean moved;
				// Up to fifty tries.
				do {
					int newMapX = unit.position[0];
					int newMapY = unit.position[1];
					unit.mode++;
					int range = randomInRange(0, 100);
					// The first ten tries keep the facing 70% of the time.
					if ((unit.mode <= 10) && (range >= 30)) {
						direction = (byte) unit.col;
					} else {
						direction = (byte) randomInRange(0, 3);
					}
					switch (direction) {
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
					// The first ten tries avoid stepping back.
					if ((unit.mode <= 10) && (unit.links[0] == newMapX) && (unit.links[1] == newMapY)) {
						moved = false;
					} else {
						moved = tryMove(unit, direction, true, homeColumn, homeRow, wanderRange);
					}
				} while ((!moved) && (unit.mode < 50));
				// Counter reset.
				unit.mode = 0;
				unit.row = 1;
				unit.col = direction;
				unit.phase = 0;
				// Pixels per frame across half a tile.
				unit.code = (short) (board.tileHalfWidth / unit.parent.frameTypes[unit.row][unit.col]);
				// Pixels left over.
				int remainder = board.tileHalfWidth - unit.parent.frameTypes[unit.row][unit.col] * unit.code;
				// Spreads the extra pixels. Half tile 16, 5 frames: 3 px each, 1 left, so every
				// 5th frame adds one.
				if (remainder > 0) {
					unit.type = (short) (unit.parent.frameTypes[unit.row][unit.col] / remainder);
				} else {
					unit.type = (short) ((short) unit.parent.frameTypes[unit.row][unit.col] + 1);
				}
				// The step start.
				unit.pos[0] = unit.bounds[0];
				unit.pos[1] = unit.bounds[1];
				return;
			}
			// Rest: no destination and a timestamp.
			unit.cells[0] = -1;
			unit.stamp = System.currentTimeMillis();
			unit.mode = 0;
			unit.row = 0;
			unit.phase = 0;
		}
	}

	private static boolean handleKeyMove() {
		boolean moved = false;
		int col = 0;
		int direction = 0;
		int keyDown;
		// numeric keypad: 2 up, 8 down, 4 left, 6 right
		if (keysPressed[2]) {
			direction = 0;
			col = 0;
			keyDown = 1;
		} else if (keysPressed[8]) {
			direction = 2;
			col = 2;
			keyDown = 1;
		} else if (keysPressed[4]) {
			direction = 3;
			col = 3;
			keyDown = 1;
		} else if (keysPressed[6]) {
			direction = 1;
			col = 1;
			keyDown = 1;
		} else {
			keyDown = 0;
		}

		// A direction key held.
		if (keyDown != 0) {
			// Hero moves are validated.
			moved = tryMove(hero, (byte) direction, true, (short) 0, (short) 0, (short) 0);
			if (moved) {
				// Walking mode.
				setState((byte) 1);
				hero.col = col;
				hero.phase = 0;
				// Pixels per frame.
				hero.code = (short) (board.tileHalfWidth / hero.parent.frameTypes[hero.row][hero.col]);
				int remainder = board.tileHalfWidth - hero.parent.frameTypes[hero.row][hero.col] * hero.code;
				if (remainder > 0)
					hero.type = (short) (hero.parent.frameTypes[hero.row][hero.col] / remainder);
				else
					hero.type = (short) ((short) hero.parent.frameTypes[hero.row][hero.col] + 1);
				hero.pos[0] = hero.bounds[0];
				hero.pos[1] = hero.bounds[1];
			} else {
				// Blocked: idle facing that way.
				setState((byte) 0);
				hero.pos[0] = hero.bounds[0];
				hero.pos[1] = hero.bounds[1];
				hero.phase = 0;
				switch (direction) {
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
			// No key: idle.
			setState((byte) 0);
			hero.pos[0] = hero.bounds[0];
			hero.pos[1] = hero.bounds[1];
			hero.phase = 0;
		}
		// True only when a move started.
		return ((keyDown != 0) && (moved));
	}

	private static void updateUnits() {
		int stepX = 0;
		int travelled = 0;
		int stepY = 0;
		int scrollDirection = 0;
		// Walking or approaching, only while alive.
		if (((gameMode == 1) || (gameMode == 2)) && (hero.data[13] > 0)) {
			int stepDelay;
			// Status 1 slows the hero.
			if (hero.data[9] == 1) {
				// Example: field 50 gives 150%.
				short slowPercent = (short) (100 + getUnitField(cellTable[0][6], (short) 3));
				// Step delay from baseDelay.
				stepDelay = baseDelay / hero.parent.percentDone[hero.row][hero.col] * slowPercent / 100;
			} else {
				stepDelay = baseDelay / hero.parent.percentDone[hero.row][hero.col];
			}
			long currentStamp = System.currentTimeMillis();
			// Time since the last paint.
			long cycleTime = currentStamp - instance.lastPaintTime;
			// Equal to lastPaintTime - stamp, so a step happens only when the last paint came more
			// than stepDelay after the previous step.
			if ((currentStamp - (hero.stamp + cycleTime)) > stepDelay) {
				hero.stamp = System.currentTimeMillis();
				// Base pixels per step.
				stepX = hero.code;
				// Every type-th phase adds a pixel.
				if ((hero.phase != 0) && (hero.type != 0) && ((hero.phase % hero.type) == 0)) {
					stepX++;
				}
				// Distance from the step start.
				travelled = Math.abs(hero.bounds[0] - hero.pos[0]);
				// The y step is the difference of scratchShorts between the distances before and
				// after this step.
				stepY = board.scratchShorts[travelled + stepX] - board.scratchShorts[travelled];
				// Each moveDir moves diagonally on screen.
				switch (hero.moveDir) {
					case 1 :
						stepY = -stepY;
						scrollDirection = 6;
						break;
					case 3 :
						scrollDirection = 4;
						break;
					case 5 :
						stepX = -stepX;
						scrollDirection = 5;
						break;
					case 7 :
						stepX = -stepX;
						stepY = -stepY;
						scrollDirection = 7;
						break;
					default :
						break;
				}
				// Scrolls the scene with the hero.
				scene.moveBy(stepX, stepY, (byte) scrollDirection, viewX, viewY, screenWidth, screenHeight);
				hero.bounds[0] += stepX;
				hero.bounds[1] += stepY;
				// Past a quarter tile the row follows the destination cell.
				if (Math.abs(hero.bounds[0] - hero.pos[0]) > quarterTileWidth) {
					switch (board.cellValues[hero.cells[1]][hero.cells[0]]) {
						case -4 :
						case 4 :
							hero.row = 2;
							break;
						default :
							hero.row = 1;
							break;
					}
				}
				// Next frame.
				hero.phase++;
				// Arrived when the remaining distance is under one step.
				if (Math.abs(hero.targetPos[0] - hero.bounds[0]) < Math.abs(stepX)) {
					// Up and left update the board position on arrival.
					if ((hero.moveDir == 1) || (hero.moveDir == 7)) {
						board.setPosition(hero, hero.cells[0], hero.cells[1]);
					}
					// Tiles 36 and 38 teleport the hero to the matching goalTiles entry;
					// departure and arrival cells are stored one less than the map cells.
					if ((hero.cellState == 36) || (hero.cellState == 38)) {
						int link = teleportTileIds.length;
						for (short c = 0; c < link; c++) {
							if (teleportTileIds[c] == hero.cellState) {
								currentPos[0] = (short) (hero.position[0] - 1);
								currentPos[1] = (short) (hero.position[1] - 1);
								board.cellValues[hero.cells[1]][hero.cells[0]] = hero.cellState;
								board.setPosition(hero, goalTiles[c][0], goalTiles[c][1]);
								System.arraycopy(board.cellToPixel(hero.position[0], hero.position[1]), 0, hero.bounds, 0, 2);
								hero.pos[0] = hero.bounds[0];
								hero.pos[1] = hero.bounds[1];
								lastPos[0] = (short) (goalTiles[c][0] - 1);
								lastPos[1] = (short) (goalTiles[c][1] - 1);
								hero.moveDir = 0;
								hero.phase = 0;
								hero.row = 0;
								setState((byte) 0);
								hero.cellState = (byte) goalTileIds[c];
								instance.changeState((byte) 43);
								return;
							}
						}
					}
					// Snaps to the destination.
					hero.bounds[0] = hero.targetPos[0];
					hero.bounds[1] = hero.targetPos[1];
					// Walking mode continues with the keys.
					if ((gameMode != 2) && (gameMode != 5) && (gameMode != 4) && (gameMode != 7) && (gameMode != 8) && (gameMode != 3) && (gameMode != 6)) {
						// No key: idle facing the move direction.
						if (!handleKeyMove()) {
							int facing = 0;
							switch (hero.moveDir) {
								case 1 :
									facing = 0;
									break;
								case 3 :
									facing = 1;
									break;
								case 5 :
									facing = 2;
									break;
								case 7 :
									facing = 3;
									break;
								default :
									break;
							}
							// Idle pose.
							hero.row = 0;
							System.arraycopy(board.cellToPixel(hero.position[0], hero.position[1]), 0, hero.bounds, 0, 2);
							hero.col = facing;
							hero.moveDir = 0;
							hero.phase = 0;
							setState((byte) 0);
						}
					} else if ((System.currentTimeMillis() - lastMoveTime) > hero.data[4]) {
						// Approaching past data[4] ms: gives up.
						hero.row = 0;
						System.arraycopy(board.cellToPixel(hero.position[0], hero.position[1]), 0, hero.bounds, 0, 2);
						target = null;
						hero.links[0] = -1;
						hero.links[1] = -1;
						hero.moveDir = 0;
						hero.phase = 0;
						setState((byte) 0);
						// Back to play.
						instance.changeState((byte) 12);
					} else if ((gridDistance(target.position[0], target.position[1], hero.position[0], hero.position[1]) == 1)
							&& ((hero.position[0] == target.position[0]) || (hero.position[1] == target.position[1]))
							|| !moveUnit(hero, target, (short) 10, (short) 11, true)) {
						hero.row = 0;
						System.arraycopy(board.cellToPixel(hero.position[0], hero.position[1]), 0, hero.bounds, 0, 2);
						hero.col = getRelativeDirection(hero, target);
						hero.moveDir = 0;
						hero.phase = 0;
						setState((byte) 0);
						// Strikes.
						instance.changeState((byte) 15);
					}
				}
			}
		}
		// Other units.
		if (board.listOfType2 != null) {
			int count = board.listOfType2.size;
			Object[] units = board.listOfType2.objects;
			for (int l = 0; l < count; l++) {
				SpriteNode unit = (SpriteNode) units[l];
				if (unit != hero) {
					stepX = 0;
					travelled = 0;
					// Only units with a destination and a move in progress.
					if ((unit.cells[0] != -1) && (unit.moveDir != 0)) {

						// Step delay from baseDelay.
						int stepDelay = baseDelay / unit.parent.percentDone[unit.row][unit.col];
						long currentStamp = System.currentTimeMillis();
						long cycleTime = currentStamp - instance.lastPaintTime;

						// Same lastPaintTime test as the hero.
						if ((currentStamp - (unit.stamp + cycleTime)) > stepDelay) {
							unit.stamp = System.currentTimeMillis();
							stepX = unit.code;
							if ((unit.phase != 0) && (unit.type != 0) && ((unit.phase % unit.type) == 0)) {
								stepX++;
							}
							travelled = Math.abs(unit.bounds[0] - unit.pos[0]);
							stepY = board.scratchShorts[travelled + stepX] - board.scratchShorts[travelled];
							switch (unit.moveDir) {
								case 1 :
									stepY = -stepY;
									break;
								case 5 :
									stepX = -stepX;
									break;
								case 7 :
									stepX = -stepX;
									stepY = -stepY;
									break;
								default :
									break;
							}
							unit.bounds[0] += stepX;
							unit.bounds[1] += stepY;
							if (Math.abs(unit.bounds[0] - unit.pos[0]) > quarterTileWidth) {
								switch (board.cellValues[unit.cells[1]][unit.cells[0]]) {
									case -4 :
									case 4 :
										unit.row = 2;
										break;
									default :
										unit.row = 1;
										break;
								}
							}
							unit.phase++;
							// Arrived.
							if (Math.abs(unit.targetPos[0] - unit.bounds[0]) < Math.abs(stepX)) {
								if ((unit.moveDir == 1) || (unit.moveDir == 7)) {
									board.setPosition(unit, unit.cells[0], unit.cells[1]);
								}
								unit.bounds[0] = unit.targetPos[0];
								unit.bounds[1] = unit.targetPos[1];
								unit.moveDir = 0;
								unit.row = 0;
								unit.phase = 0;
								// Decides the next action.
								updateUnit(unit);
							}
						}
					} else if (unit.data[1] < 0) {
						// Units with negative data[1] animate in place.
						long stepDelay = baseDelay / unit.parent.percentDone[unit.row][unit.col];
						long currentStamp = System.currentTimeMillis();
						long cycleTime = currentStamp - instance.lastPaintTime;
						if ((currentStamp - unit.stamp) > stepDelay) {
							// Loops the animation.
							if (++unit.phase == unit.parent.frameTypes[unit.row][unit.col]) {
								unit.phase = 0;
							}
							unit.stamp = System.currentTimeMillis();
						}
					}
				}
			}
		}
	}

	private static byte getRelativeDirection(SpriteNode from, SpriteNode to) {
		int direction;
		// Horizontal differences first: 3 left, 1 right; otherwise 2 below, 0 above or same.
		if (to.position[0] < from.position[0]) {
			direction = 3;
		} else if (to.position[0] > from.position[0]) {
			direction = 1;
		} else if (to.position[1] > from.position[1]) {
			direction = 2;
		} else {
			direction = 0;
		}
		return (byte) direction;
	}

	private static boolean moveUnit(SpriteNode unit, GameObjectRegistry goal,
			short xSlot, short ySlot, boolean maximize) {
		// maximize true picks the closest neighbour, false the farthest.
		int bestDist = maximize ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		byte bestDir = -1;
		byte fallbackDir = -1;

		short[] links = unit.links;
		short[] data = unit.data;

		// Four neighbours.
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

			// Distance after the step.
			int dist = gridDistance(nx, ny, goal.position[0], goal.position[1]);
			// Better than the best so far.
			boolean better = maximize ? (dist < bestDist) : (dist > bestDist);

			byte cell = board.cellValues[ny][nx];
			// Cells in row or column 0 are never chosen.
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

			// Reverse steps are kept only as fallback.
			if (isReverse) {
				fallbackDir = dir;
			} else {
				bestDist = dist;
				bestDir = dir;
			}
		}

		// No move possible.
		if (bestDir == -1) {
			if (fallbackDir == -1) {
				unit.moveDir = 0;
				unit.row = 0;
				unit.phase = 0;
				if (unit != hero) {
					unit.data[0] = 0;
				}
				return false;
			}
			// Falls back to stepping back.
			bestDir = fallbackDir;
		}

		// The goal's position is stored for the reverse check.
		data[xSlot] = goal.position[0];
		data[ySlot] = goal.position[1];

		// Unvalidated move.
		tryMove(unit, bestDir, false, (short) 0, (short) 0, (short) 0);

		// Row 2 on tile 4.
		if (unit.cellState == 4) {
			unit.row = 2;
		} else {
			unit.row = 1;
		}

		unit.col = bestDir;
		unit.phase = 0;
		// Pixels per frame.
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
		// Unit type.
		short typeId = unit.parent.getFlags();

		int dist;
		// Status hides the hero from other types.
		if (hero.data[9] != 0 && typeId != 309
				&& typeId != 302 && typeId != 314) {
			dist = 9;
		} else {
			dist = gridDistance(unit.position[0], unit.position[1],
					hero.position[0], hero.position[1]);
		}

		// Sight range.
		short range = unit.data[26];
		short state = unit.data[0];
		short subState = unit.data[1];

		// Units in a non-zero moveDir skip all AI this frame.
		if (unit.moveDir == 0) {
			// Dead hero: every unit idles.
			if (hero.data[13] < 1) {
				unit.data[0] = 0;
				unit.row = 0;
				unit.phase = 0;
			} else if (subState != 0) {
				// Fleeing units return after six seconds.
				if (state == 6) {
					if (System.currentTimeMillis() - unit.timer > 6000L) {
						unit.phase = 0;
						unit.row = 0;
						unit.data[1] = 2;
						unit.data[0] = 0;
					}
				} else if (unit == target && gameMode == 2) {
					// Target held.
					unit.data[0] = 5;
					unit.phase = 0;
					unit.row = 0;
				} else if (state != 4) {
					// Within reach and in line with the hero
					if (dist < unit.data[4] + 2
							&& (hero.position[0] == unit.position[0] || hero.position[1] == unit.position[1])) {
						// Wind-up starts.
						if (state != 3) {
							unit.data[0] = 3;
							unit.phase = 0;
							unit.row = 0;
							unit.col = getRelativeDirection(unit, hero);
							// State 3's wind-up is timed from unit.timer.
							unit.timer = System.currentTimeMillis();
						}
					} else if (dist < range) {
						// Chase.
						engage(unit, state);
					} else if (state == 1) {
						// Lost.
						unit.data[0] = 2;
						unit.phase = 0;
						unit.row = 0;
						unit.stamp = System.currentTimeMillis();
					} else if (state == 2) {
						// Gives up after three seconds.
						if (System.currentTimeMillis() - unit.stamp > 3000L) {
							unit.data[0] = 0;
							unit.data[16] = unit.position[0];
							unit.data[17] = unit.position[1];
						}
					} else if (state == 3) {
						// Lost.
						unit.data[0] = 2;
						unit.phase = 0;
						unit.row = 0;
						unit.stamp = System.currentTimeMillis();
					}
				}
			}

			// Acts on the state.
			short currentState = unit.data[0];
			switch (currentState) {
			case 0:
				switch (subState) {
				case 0:
				case 2:
					// Turns every 1.5 s.
					if (System.currentTimeMillis() - unit.stamp > 1500L) {
						unit.stamp = System.currentTimeMillis();
						// 30% chance.
						if (randomInRange(0, 100) < 30) {
							unit.col = randomInRange(0, 3);
						}
					}
					break;
				case 1:
				case 3:
					// Wanders within ten cells.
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
				// Chases.
				moveUnit(unit, hero, (short) 19, (short) 20, true);
				break;

			case 3: {
				// Wind-up length.
				long waitTime = unit.data[5];
				// Strikes.
				if (System.currentTimeMillis() - unit.timer > waitTime) {
					unit.data[0] = 4;
					unit.row = 3;
					unit.timer = System.currentTimeMillis();
				}
				break;
			}

			case 4: {
				// Animation step.
				int interval = baseDelay / unit.parent.percentDone[unit.row][unit.col];
				if (System.currentTimeMillis() - unit.stamp > interval) {
					unit.stamp = System.currentTimeMillis();
					unit.phase = (short) (unit.phase + 1);
					// The strike lands only on its last animation frame. The outcome goes into
					// attackResult, where [0] is the icon index and [1] is the amount.
					if (unit.phase == unit.parent.frameTypes[unit.row][unit.col]) {
						unit.data[0] = 3;
						unit.phase = 0;
						if (hero.data[8] == 1) {
							hero.data[8] = 0;
						}
						// Result of the strike.
						switch (resolveAttack(unit, attackResult)) {
						case 0:
							short centerX = (short) (instance.canvas.getWidth() >> 1);
							short centerY = (short) (instance.lowerBarY
									- (instance.bar.tileHeight << 1) - font.length);

							// Blocked during the attack choice with cell (3, 4): counter window.
							if (instance.screenMode == 15
									&& isPlaced((byte) 3, (byte) 4)) {
								// Only sequence 23.
								chargeActive = true;
								// The window closes at once.
								attackStart -= (long) hero.data[2];
								addEffect(centerX,
										(short) (centerY + (textGlyphs.length << 1) + textGlyphs.length),
										(short) 38, (short) 0, (short) 2);
								instance.changeState((byte) 28);
							} else {
								// Blocked text.
								addEffect(centerX, centerY, (short) 21,
										(short) 0, (short) 2);
							}
							break;

						case 1:
							// Item 4 in slot 0 reflects a percentage.
							if (equipSlots[0] == 4) {
								applyDamage(unit,
										(short) ((itemField((short) 4, (short) 3) * attackResult[1]) / 100));
							}
							// Hero takes damage.
							damageHero(attackResult[1]);
							break;

						case 2:
							// Miss text.
							addEffect(
									(short) (unit.bounds[0] - board.cameraOffset[0]),
									(short) (unit.bounds[1]
											- (short) unit.parent.cellCounts[unit.row][unit.col]
											- board.cameraOffset[1] - font.length),
									skillIcons[attackResult[0]], (short) 0, (short) 2);
							break;
						}
						unit.row = 0;
					}
				}
				break;
			}

			case 6:
				// Flees.
				moveUnit(unit, hero, (short) 19, (short) 20, false);
				break;
			}
		}
	}

	private static void engage(SpriteNode unit, short state) {
		// Starts a chase.
		if (state != 1) {
			unit.links[0] = -1;
			unit.links[1] = -1;
			unit.data[0] = 1;
			unit.data[19] = hero.position[0];
			unit.data[20] = hero.position[1];
		}
	}

	private static void resetUnitPositions() {
		int count = board.listOfType2.size;
		Object[] objects = board.listOfType2.objects;
		for (int i = 0; i < count; i++) {
			SpriteNode unit = (SpriteNode) objects[i];
			// Home cell.
			unit.data[16] = unit.position[0];
			unit.data[17] = unit.position[1];
			unit.mode = 0;
		}
	}

	protected static final byte collectNearby(short range) {
		byte count = 0;
		// -1 uses the hero's range.
		if (range < 0) {
			range = hero.data[18];
		}
		// With hero.data[8] clear, the scan covers a diamond-like area. Otherwise it covers only
		// the four straight lines, each stopping at the first unit met. Either way enemies must
		// have room for every hit, and enemyCount mirrors the result.
		if (hero.data[8] == 0) {
			// Check area within range
			int xEnd = hero.position[0] + range + 1;
			// Square loop filtered by distance.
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
					// gridDistance (1, 1) gives 1, so range 1 is a 3×3 square.
					if (gridDistance(x, y, hero.position[0], hero.position[1]) < range + 1) {
						Object[] cell = board.getSpritesAt((byte) x, (byte) y);
						for (int k = 0; k < cell.length; k++) {
							if (cell[k] != null) {
								GameObjectRegistry entity = (GameObjectRegistry) cell[k];
								if (entity.kind == 2 && entity != hero) {
									SpriteNode unit = (SpriteNode) entity;
									// Living and not fleeing.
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
			short[] heroPos = hero.position;

			// Scan left
			short minX = (short) (heroPos[0] - range);
			// Left limit.
			GameObjectRegistry left = findUnitAlong((-1 > minX) ? (short) -1
					: minX, (short) -1, true);
			if (left != null)
				enemies[count++] = (SpriteNode) left;

			// Scan right
			short maxX = (short) (heroPos[0] + range);
			// Right limit.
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
		// Count mirrored.
		enemyCount = count;
		return count;
	}

	private static GameObjectRegistry findUnitAlong(short limit, short stepSize,
			boolean horizontal) {
		// Walks from the hero.
		byte heroX = (byte) hero.position[0];
		byte heroY = (byte) hero.position[1];
		boolean searching = true;
		GameObjectRegistry found = null;
		byte cursor = horizontal ? heroX : heroY;

		// Walk from the hero until a blocking cell, a non-unit or a living unit is met
		while (stepSize * cursor < stepSize * limit && searching && found == null) {
			// Next cell.
			cursor += stepSize;
			if (horizontal) {
				heroX = cursor;
			} else {
				heroY = cursor;
			}

			Object[] cellObjects = board.getSpritesAt(heroX, heroY);
			for (int k = 0; k < cellObjects.length; k++) {
				Object obj = cellObjects[k];
				// Wall with no object stops.
				if (board.cellValues[heroY][heroX] == 1 && obj == null) {
					searching = false;
				} else if (obj != null) {
					GameObjectRegistry ent = (GameObjectRegistry) obj;
					if (ent.kind == 2) {
						SpriteNode unit = (SpriteNode) ent;
						// Living unit found.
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
		// The first living unit.
		return found;
	}

	// Generates random value within a range.
	protected static final int randomInRange(int min, int max) {
		// Inclusive range. (-10, 10) gives -10 to 10.
		return min + Math.abs(random.nextInt() % (max - min + 1));
	}

	public static int gridDistance(int x, int y, int targetX, int targetY) {
		// Absolute differences.
		int dx = x - targetX;
		int dy = y - targetY;
		if (x < targetX) {
			dx = -dx;
		}
		if (y < targetY) {
			dy = -dy;
		}
		// Diagonal counts one less: (1, 1) → 1, (2, 1) → 2, (2, 2) → 3.
		if (dx != 0 && dy != 0) {
			dx--;
		}
		return dx + dy;
	}

	public static void updateFrame(boolean[] keys) {
		// Death is handled once.
		if (gameOver) {
			board.removeEntity(hero);
			hero.visible = false;
			instance.changeState((byte) 23);
			gameOver = false;
		}

		// A nextLevel other than -1 takes the game to state 13 and then to 38 or 36 in place of
		// the normal frame, unless screen mode 13 or 37 is already showing.
		if (nextLevel != -1 && instance.screenMode != 13
				&& instance.screenMode != 37) {
			instance.changeState((byte) 13);
			if (scene == null) {
				instance.changeState((byte) 38);
			} else {
				placeCursor((short) -1, (short) -1);
				instance.changeState((byte) 36);
			}
		} else {
			// Alive.
			if (hero.data[13] > 0) {
				keysPressed = keys;
				// Attack animation modes.
				if (gameMode == 5 || gameMode == 8) {
					// Step delay.
					int delay = baseDelay / hero.parent.percentDone[hero.row][hero.col];
					if (System.currentTimeMillis() - hero.stamp > delay) {
						hero.stamp = System.currentTimeMillis();
						hero.phase = (short) (hero.phase + 1);

						// Last frame.
						if (hero.phase == hero.parent.frameTypes[hero.row][hero.col]) {
							// Ranged shot.
							if (gameMode == 8) {
								// Damage from item 14.
								short damage = (short) randomInRange(
										itemStats[14][1], itemStats[14][2]);
								hero.col = getRelativeDirection(hero, target);
								applyDamage(target, damage);
								hero.phase = 0;
								hero.row = 0;
								setState((byte) 0);

								if (target != null) {
									// Aggro.
									short targetState = target.data[0];
									if (targetState != 1 && targetState != 3
											&& targetState != 4) {
										target.data[0] = 0;
										target.data[1] = 1;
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

								// Ammunition spent.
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
								// Melee strike finished.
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
					// Walking only in normal play.
					handleKeyMove();
				}
			}

			// Timed effects per unit.
			int count = board.listOfType2.size;
			Object[] objects = board.listOfType2.objects;
			for (int i = 0; i < count; i++) {
				SpriteNode unit = (SpriteNode) objects[i];
				// Hero and living units.
				if (unit == hero || unit.data[21] > 0) {
					short ownerId = unit.getFlags();
					// Each record for this unit holds 11 shorts
					short[] entries = timedEffects.getValues(ownerId);
					if (entries != null) {
						int entryCount = entries.length / 11;
						for (short entry = 0; entry < entryCount; entry++) {
							int base = entry * 11;
							short side = entries[base + 0];
							short timerSlot = entries[base + 7];
							short tickSlot = entries[base + 8];
							short stat = entries[base + 1];
							short amount = entries[base + 4];
							short kind = entries[base + 3];
							short duration = entries[base + 6];
							short interval = entries[base + 5];

							// One tick.
							if (applyEffect(ownerId, entries[base + 9], timerSlot,
									tickSlot, stat, amount, kind, duration,
									interval, side)) {
								// Expired entries are passed back.
								saveRecord(entries, ownerId, entry);
							}
						}
					}
					// AI.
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
		// Text 179.
		instance.textFormatter.readString((short) 179, false, textBuffer);
		addEffect((short) (instance.canvas.getWidth() >> 1),
				(short) (instance.lowerBarY - (instance.bar.tileHeight << 1) - textGlyphs.length),
				(short) 179, (short) 0, (short) 2);
	}

   protected static boolean executeTurn() {
      // Skill id.
      short skill = actionCode;
      boolean nullifyDamage = false;
      boolean result = true;
      // Status cancels damage.
      if (hero.data[9] != 0) {
         hero.data[9] = 0;
         nullifyDamage = true;
      }

      short[] skills;
      // Combo path.
      if (dialogOpen) {
         // Skill from sub-field 0.
         skill = getSubField(actionCode, (short)0);
         // Below -1: several skills.
         if (skill < -1) {
            skills = getUnitDrops(actionCode);
         } else {
            skills = singleSkill;
            singleSkill[0] = skill;
         }
      } else {
         skills = singleSkill;
         singleSkill[0] = actionCode;
      }

      if (target != null) {
         getRelativeDirection(hero, target);
      }

      short[] heroData = hero.data;
      // Targeting field 3.
      switch(getUnitField(skill, (short)3)) {
         // Single target.
         case 0:
            enemyCount = 1;
            enemies[0] = target;
            break;
         // Case 2 falls into 3.
         case 2:
            {
               short previousState = hero.data[18];
            }
         // All within 1.
         case 3:
            collectNearby((short)1);
            break;
         default:
            break;
      }

      // Item costs.
      short manaCost = 0;
      short resourceCost = 0;
      pendingCount = 0;
      // skills 25 and 26 are paid from a second resource instead of going through applySkill
      boolean itemSkill = skill == 25 || skill == 26;
      // Skills apply rule effects.
      if (!itemSkill) {
         applyRuleEffects(skill, true, (short)1);
      } else {
         // Cost per enemy.
         for(int n = 0; n < enemyCount; ++n) {
            manaCost += getUnitField(skill, (short)8);
            resourceCost += getUnitField(skill, (short)4);
         }

         // Mana and ammunition.
         hero.data[16] -= manaCost;
         hero.data[5] -= resourceCost;
      }

      // Paid.
      if (hero.data[16] >= 0 && (!itemSkill || hero.data[5] >= 0)) {
         short heroAttack = heroData[1];
         // Base damage.
         short baseDamage = (short)randomInRange(baseStats[1], baseStats[2]);
         // Next paint shows only the HUD.
         inBattle = true;
         instance.canvas.refresh();
         short bonusDamage = 0;
         // All ranged.
         boolean allRanged = true;
         if (!itemSkill) {
            // Per skill.
            for(int n = 0; n < skills.length; ++n) {
               // Field 4 adds damage.
               baseDamage += getUnitField(skills[n], (short)4);
               short minBonus = 0;
               short maxBonus = 0;
               // Weapon type.
               short weaponType = getUnitField(skills[n], (short)7);
               if (weaponType != 2) {
                  allRanged = false;
               }

               // Type 2 adds slot 1 and falls into type 1.
               switch(weaponType) {
                  case 2:
                     if (equipSlots[1] > -1) {
                        minBonus += itemStats[equipSlots[1]][1];
                        maxBonus += itemStats[equipSlots[1]][2];
                     }
                  // Slot 2.
                  case 1:
                     if (equipSlots[2] > -1) {
                        minBonus += itemStats[equipSlots[2]][1];
                        maxBonus += itemStats[equipSlots[2]][2];
                     }
                     break;
                  default:
                     break;
               }

               // Bonus rolled.
               bonusDamage += randomInRange(minBonus, maxBonus);
            }
         }

         // Per enemy.
         for(int n = 0; n < enemyCount; ++n) {
            SpriteNode enemy = enemies[n];
            if (!itemSkill) {
               short enemyDefense = enemy.data[15];
               short enemyArmor = enemy.data[2];
               // Attack roll.
               rollAttack(heroAttack, enemyDefense, bonusDamage, baseDamage, enemy.data[14], enemyArmor, attackResult);
               // Flee check.
               if (enemies[n].data[1] == 3 || enemies[n].data[1] == 4) {
                  // an enemy left with less than 20% of its base value runs away
                  int fleeThreshold = enemy.data[11] * 20 / 100;
                  int remaining = enemies[n].data[21] - attackResult[1];
                  if (remaining > 0 && remaining < fleeThreshold) {
                     enemies[n].links[0] = -1;
                     enemies[n].links[1] = -1;
                     enemies[n].data[0] = 6;
                     enemies[n].timer = System.currentTimeMillis();
                     if (enemies[n] == target) {
                        target = null;
                        setState((byte)0);
                     }
                  }
               }

               // Outcome.
               switch(attackResult[0]) {
                  // Blocked or miss.
                  case 0:
                  case 2:
                     addEffect((short)(instance.canvas.getWidth() >> 1), (short)(instance.lowerBarY - (instance.bar.tileHeight << 1) - font.length), skillIcons[attackResult[0]], (short)0, (short)2);

                     // Cancels this turn's effects.
                     for(int k = 0; k < activeCount; ++k) {
                        short ownerId = activeSlots[k][1];
                        short slot = activeSlots[k][0];
                        short[] records = timedEffects.getValues(ownerId);
                        int offset = slot * 11;
                        releaseSlot(records[offset + 8]);
                        releaseSlot(records[offset + 7]);
                        short recordType = records[offset + 3];
                        // Reversal expires soon.
                        if (records.length - 1 > offset + 11 && records[offset + 11 + 9] == 1) {
                           records[offset + 11 + 6] = 2;
                        }

                        // Passes the entry back.
                        saveRecord(records, ownerId, slot);
                     }
                     break;
                  // Hit.
                  case 1:
                     // Not killed.
                     if (!applyDamage(enemies[n], attackResult[1])) {
                        // Slot 1 item 13 drains life only when every combined skill was ranged.
                        // The hero's health is capped at baseStats[0].
                        if (equipSlots[1] == 13 && allRanged) {
                           short drain = itemField((short)13, (short)4);
                           applyDamage(enemies[n], drain);
                           heroData[13] += drain;
                           if (heroData[13] > baseStats[0]) {
                              heroData[13] = baseStats[0];
                           }
                        }

                        // Text 213.
                        if (enemy.data[1] == 0) {
                           addEffect((short)(enemy.pos[0] - font.mode - (short)board.cameraOffset[0]), (short)(enemy.pos[1] - (short)enemy.parent.cellCounts[enemy.row][enemy.col] - board.cameraOffset[1] - (textGlyphs.length << 1)), (short)213, (short)0, (short)2);
                        }

                        // Refreshes timers.
                        for(int k = 0; k < activeCount; ++k) {
                           short ownerId = activeSlots[k][1];
                           short slot = activeSlots[k][0];
                           short kind = activeSlots[k][2];
                           // Refreshed entries.
                           if (ownerId == enemies[n].getFlags() && kind == 1 && enemies[n].data[21] > 0) {
                              short[] records = timedEffects.getValues(ownerId);
                              int offset = slot * 11;
                              releaseSlot(records[offset + 8]);
                              // New slots.
                              records[offset + 8] = allocateSlot();
                              releaseSlot(records[offset + 7]);
                              records[offset + 7] = allocateSlot();
                              // Reversal slots too.
                              if (records.length - 1 > offset + 11 && records[offset + 11 + 9] == 1) {
                                 short linkedEnd = records[offset + 11 + 8];
                                 if (linkedEnd > -1) {
                                    releaseSlot(linkedEnd);
                                    records[offset + 11 + 8] = allocateSlot();
                                 }

                                 short linkedStart = records[offset + 11 + 7];
                                 if (linkedStart > -1) {
                                    releaseSlot(linkedStart);
                                    records[offset + 11 + 7] = allocateSlot();
                                 }
                              }
                           }
                        }
                     }
                     break;
                  default:
                     break;
               }
            } else {
               // Item skill: camera shake.
               savedCamera[0] = ((TileMap)scene.root).cameraOffset[0];
               savedCamera[1] = ((TileMap)scene.root).cameraOffset[1];
               lastHitTime = System.currentTimeMillis();
               cameraShaking = true;
               // Damage from item 14.
               baseDamage = !nullifyDamage ? (short)(randomInRange(itemStats[14][1], itemStats[14][2]) * getUnitField(skill, (short)4)) : (short)0;
               applyDamage(enemies[n], baseDamage);
               if (enemies[n] != null) {
                  // Aggro.
                  engage(enemies[n], enemies[n].data[0]);
                  short state = enemies[n].data[0];
                  // Makes it chase.
                  if (state != 1 && state != 3 && state != 4) {
                     enemies[n].data[0] = 0;
                     enemies[n].data[1] = 1;
                     enemies[n].data[26] = 32767;
                  }
               }
            }
         }

         // Pending reversals.
         for(int n = 0; n < pendingCount; ++n) {
            short stat = pendingReversals[n][0];
            short kind = pendingReversals[n][1];
            short amount = pendingReversals[n][2];
            short ownerId = pendingReversals[n][3];
            int side;
            // Side.
            if (ownerId == hero.getFlags()) {
               side = 0;
            } else {
               side = 2;
            }

            // Applied at once.
            applyEffect(ownerId, 1, (short)-1, (short)-1, stat, amount, kind, (short)-1, (short)-1, (short)side);
         }

         // Enemy list refreshed.
         collectNearby((short)-1);
         // Cleared.
         activeCount = 0;
         return result;
      }

      // Not paid.
      if (!itemSkill || manaCost > 0) {
         hero.data[16] = 0;
      }

      if (itemSkill && hero.data[5] < 0) {
         hero.data[5] = 0;
      }

      // Text 124.
      addEffect((short)(instance.canvas.getWidth() >> 1), (short)(instance.lowerBarY - (instance.bar.tileHeight << 1) - font.length), (short)124, (short)0, (short)2);

      // Cancels new entries.
      for(int k = 0; k < activeCount; ++k) {
         short ownerId = activeSlots[k][1];
         short slot = activeSlots[k][0];
         // New entries only.
         if (activeSlots[k][2] != 1) {
            short[] records = timedEffects.getValues(ownerId);
            int offset = slot * 11;
            releaseSlot(records[offset + 8]);
            releaseSlot(records[offset + 7]);
            // Kind 8 restores.
            if (records[offset + 3] == 8) {
               SpriteNode owner = (SpriteNode)board.getEntity(ownerId);
               owner.data[1] = owner.data[18];
            } else if (records.length - 1 > offset + 11 && records[offset + 11 + 9] == 1) {
               // Reversal expires.
               records[offset + 11 + 6] = 2;
            }

            saveRecord(records, ownerId, slot);
         }
      }

      activeCount = 0;
      // Failure.
      return false;
   }

   protected static void saveRecord(short[] records, short ownerId, short slot) {
      System.arraycopy(records, slot * 11, recordBuffer, 0, 11);
      timedEffects.addValues(ownerId, recordBuffer);
   }

   protected static boolean applyEffect(short ownerId, int applyOnExpire, short timerSlot, short tickSlot, short stat, short amount, short kind, short duration, short interval, short side) {
      boolean expired = false;
      boolean apply = false;
      SpriteNode owner = (SpriteNode)board.getEntity(ownerId);
      int sign = 1;
      short[] data;
      short heroLevel;
      short statIndex;
      if (side == 0) {
         data = hero.data;
         heroLevel = data[12];
         statIndex = levelOrder[stat];
      } else {
         if (target == null) {
            return false;
         }

         data = target.data;
         heroLevel = 0;
         statIndex = attackTable[stat];
      }

      // odd kinds are the negative variants of the even kind below them
      switch(kind) {
         case 1:
            sign = -1;
         case 0:
            if (timerSlot >= 0 && System.currentTimeMillis() - cooldownTimes[timerSlot] <= duration) {
               if (tickSlot < 0 || System.currentTimeMillis() - cooldownTimes[tickSlot] > interval) {
                  if (tickSlot > -1) {
                     cooldownTimes[tickSlot] = System.currentTimeMillis();
                     apply = true;
                  } else {
                     apply = false;
                  }
               }
            } else {
               expired = true;
               releaseSlot(tickSlot);
               releaseSlot(timerSlot);
               if (timerSlot > -1) {
                  if (applyOnExpire == 1) {
                     apply = true;
                  } else {
                     apply = false;
                  }
               } else {
                  apply = true;
               }
            }

            if (apply) {
               if (sign == -1 && stat == 21) {
                  applyDamage(owner, amount);
               } else {
                  owner.data[stat] += amount * sign;
               }
            }
            break;
         case 3:
            sign = -1;
         case 2:
            if (timerSlot >= 0 && System.currentTimeMillis() - cooldownTimes[timerSlot] <= duration) {
               if (tickSlot < 0 || System.currentTimeMillis() - cooldownTimes[tickSlot] > interval) {
                  if (tickSlot > -1) {
                     cooldownTimes[tickSlot] = System.currentTimeMillis();
                     apply = true;
                  } else {
                     apply = false;
                  }
               }
            } else {
               expired = true;
               releaseSlot(tickSlot);
               releaseSlot(timerSlot);
               if (timerSlot > -1) {
                  if (applyOnExpire == 1) {
                     apply = true;
                  } else {
                     apply = false;
                  }
               } else {
                  apply = true;
               }
            }

            if (apply) {
               if (side == 0) {
                  data[stat] += bonusTable[0][statIndex][heroLevel] * amount * sign / 100;
                  break;
               }

               short change = (short)(data[statIndex] * amount * sign / 100);
               if (sign == -1 && stat == 21) {
                  // The lowering is dealt as damage, so its size is passed.
                  applyDamage(target, (short)-change);
                  break;
               }

               data[stat] += change;
            }
            break;
         case 5:
            sign = -1;
         case 4:
            if (timerSlot >= 0 && System.currentTimeMillis() - cooldownTimes[timerSlot] <= duration) {
               if (tickSlot < 0 || System.currentTimeMillis() - cooldownTimes[tickSlot] > interval) {
                  if (tickSlot > -1) {
                     cooldownTimes[tickSlot] = System.currentTimeMillis();
                     apply = true;
                  } else {
                     apply = false;
                  }
               }
            } else {
               expired = true;
               releaseSlot(tickSlot);
               releaseSlot(timerSlot);
               if (timerSlot > -1) {
                  if (applyOnExpire == 1) {
                     apply = true;
                  } else {
                     apply = false;
                  }
               } else {
                  apply = true;
               }
            }

            if (apply) {
               // Kinds 4 and 5 add a flat amount. For the hero they change baseStats rather than
               // the live data.
               short change = (short)(amount * sign);
               if (side == 0) {
                  baseStats[statIndex] += change;
                  break;
               }

               data[statIndex] += change;
            }
            break;
         case 7:
            sign = -1;
         case 6:
            if (timerSlot >= 0 && System.currentTimeMillis() - cooldownTimes[timerSlot] <= duration) {
               if (tickSlot < 0 || System.currentTimeMillis() - cooldownTimes[tickSlot] > interval) {
                  if (tickSlot > -1) {
                     cooldownTimes[tickSlot] = System.currentTimeMillis();
                     apply = true;
                  } else {
                     apply = false;
                  }
               }
            } else {
               expired = true;
               releaseSlot(tickSlot);
               releaseSlot(timerSlot);
               if (timerSlot > -1) {
                  if (applyOnExpire == 1) {
                     apply = true;
                  } else {
                     apply = false;
                  }
               } else {
                  apply = true;
               }
            }

            if (apply) {
               if (side == 0) {
                  baseStats[statIndex] += bonusTable[0][statIndex][heroLevel] * amount * sign / 100;
                  break;
               }

               data[statIndex] += data[statIndex] * amount * sign / 100;
            }
            break;
         case 8:
            if (timerSlot >= 0 && System.currentTimeMillis() - cooldownTimes[timerSlot] <= duration) {
               if (tickSlot >= 0 && System.currentTimeMillis() - cooldownTimes[tickSlot] <= interval || tickSlot <= -1) {
                  break;
               }

               cooldownTimes[tickSlot] = System.currentTimeMillis();
               addEffect((short)(owner.pos[0] - font.mode - (short)board.cameraOffset[0]), (short)(owner.pos[1] - (short)owner.parent.cellCounts[owner.row][owner.col] - board.cameraOffset[1] - (textGlyphs.length << 1)), (short)213, (short)0, (short)2);
               break;
            }

            if (applyOnExpire == 1) {
               owner.data[1] = owner.data[18];
            }

            expired = true;
            releaseSlot(timerSlot);
            releaseSlot(tickSlot);
            break;
         default:
            break;
      }

      return expired;
   }

   protected static void damageHero(short damage) {
      if (damage < 0) {
         return;
      }

      hero.data[13] -= damage;
      addEffect((short)(hero.pos[0] - (short)board.cameraOffset[0]), (short)(hero.pos[1] - (short)hero.parent.cellCounts[hero.row][hero.col] - mainFont.getHeight() - board.cameraOffset[1]), damage, (short)0, (short)0);
      short health = hero.data[13];
      if (health < (short)(bonusTable[0][0][hero.data[12]] >> 2)) {
         lowHealth = true;
      }

      if (health < 1) {
         gameOver = true;
      } else if (gameMode == 6) {
         setState((byte)0);
         instance.changeState((byte)12);
      }
   }

   protected static boolean applyDamage(SpriteNode victim, short damage) {
      boolean killed = false;

      try {
         if (hero.data[9] != 0) {
            damage = 0;
         }

         if (isPlaced((byte)3, (byte)5)) {
            damage += getUnitField((short)24, (short)7) * damage / 100;
         }
      } catch (Exception e) {
      }

      try {
         if (damage > -1) {
            addEffect((short)(victim.pos[0] - (short)board.cameraOffset[0]), (short)(victim.pos[1] - (short)victim.parent.cellCounts[victim.row][victim.col] - (short)board.cameraOffset[1]), damage, (short)0, (short)1);
            victim.data[21] -= damage;
         }
      } catch (Exception e) {
      }

      if (victim.data[21] < 1) {
         killed = true;

         try {
            if (victim == target) {
               target = null;
            }

            short trigger = victim.data[25];
            if (trigger > 0) {
               chapterIndex = trigger;
               instance.changeState((byte)29);
            } else if (trigger < 0) {
               callListener((short)(-trigger), true);
            }
         } catch (Exception e) {
         }

         try {
            if (victim.moveDir != 0) {
               board.cellValues[victim.cells[1]][victim.cells[0]] = victim.cellState;
            } else {
               board.cellValues[victim.position[1]][victim.position[0]] = victim.cellState;
            }
         } catch (Exception e) {
         }

         try {
            victim.data[0] = 0;
            victim.moveDir = 0;
            // The dead actor is kept for a fade of 128 ms, and counted once actors holds it.
            victim.timer = System.currentTimeMillis();
            victim.stamp = 128L;
            fadingUnits.put(victim.getFlags(), victim);
            actors[deadCount] = victim;
            deadCount++;
         } catch (Exception e) {
         }

         clearRecords(victim.getFlags());

         try {
            hero.data[19] += victim.data[27];
            short heroLevel = hero.data[12];
            if (!levelUpPending && heroLevel < bonusTable[0][9].length - 1 && hero.data[19] > bonusTable[0][9][heroLevel + 1]) {
               addEffect((short)(hero.pos[0] - font.mode - board.cameraOffset[0]), (short)(hero.pos[1] - hero.parent.cellCounts[hero.row][hero.col] - board.cameraOffset[1]), (short)167, (short)0, (short)2);
               playMidi("/levelup.mid");
               midiLoaded = false;
               ++hero.data[12];
               levelUpPending = true;
               instance.busy = false;
            }
         } catch (Exception e) {
         }
      }

      return killed;
   }

   // result[0]: 0 blocked, 1 hit (damage in result[1]), 2 missed
   protected static short rollAttack(short attack, short defense, short bonusDamage, short baseDamage, short evasion, short armor, short[] result) {
      int missThreshold = attack - defense + 50;
      int hitThreshold = missThreshold - evasion;
      int roll = randomInRange(0, 100);
      if (roll < missThreshold + 1 && roll > hitThreshold - 1) {
         result[0] = 0;
      } else if (roll > missThreshold) {
         result[0] = 2;
      } else if (roll < hitThreshold) {
         result[0] = 1;
         result[1] = (short)(bonusDamage + baseDamage - armor);
         if (result[1] < 0) {
            result[1] = 0;
         }
      }

      return result[0];
   }

   private static final void clearRecords(short ownerId) {
      short[] records = timedEffects.getValues(ownerId);
      if (records != null) {
         int count = records.length / 11;
         int offset = 0;

         for(int n = 0; n < count; ++n) {
            short startSlot = records[offset + 7];
            short endSlot = records[offset + 8];
            offset += 11;
            releaseSlot(endSlot);
            releaseSlot(startSlot);
         }

         timedEffects.removeKey(ownerId);
      }
   }

   protected static final short resolveAttack(SpriteNode attacker, short[] result) {
      short[] heroData = hero.data;
      short attack = attacker.data[3];
      short damage = (short)randomInRange(attacker.data[23], attacker.data[22]);
      short defense = hero.data[7];
      short armor = hero.data[0];
      short evasion = heroData[3];
      clearStatusFlag();
      if (actionFlag) {
         damage += damage >> 1;
      }

      rollAttack(attack, defense, (short)0, damage, evasion, armor, result);
      if (result[0] == 1 && gameMode == 12) {
         result[1] <<= 1;
      }

      return result[0];
   }

	/**
	 * Feeds one key into every combo sequence at once. Sequences that stop matching are switched
	 * off in sequenceOpen or comboOpen, and resetSequences turns them back on. actionCode ends as -1
	 * when a sequence is still partway through, as a sequence index when one is finished, or as -4
	 * after the sequences are reset.
	 */
	protected static void advanceSequence(int key) {
		short prevAction = actionCode;
		actionCode = -2;
		keyIndex++;
		int sequenceCount = keySequences.length;
		// key 5 after the first key keeps the previous action
		if (key == 5 && keyIndex > 0) {
			actionCode = prevAction;
			attackStart -= hero.data[2];
			return;
		}
		if (hero.data[9] != 0) {
			if (keySequences[5].length > keyIndex) {
				if (keySequences[5][keyIndex] == key
						&& isPlaced((byte) 0, (byte) 8)) {
					if (keyIndex + 1 == keySequences[5].length) {
						actionCode = 5;
					} else {
						actionCode = -1;
					}
				}
			}
		} else {
			sequenceOpen[5] = false;
			if (chargeActive) {
				if (keySequences[23].length > keyIndex) {
					if (keySequences[23][keyIndex] == key
							&& isPlaced((byte) 3, (byte) 4)) {
						if (keyIndex + 1 == keySequences[23].length) {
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
				sequenceOpen[23] = false;
				for (short j = 0; j < sequenceCount; j++) {
					if (keySequences[j] != null
							&& isPlaced((byte) sequenceCells[j][0],
									(byte) sequenceCells[j][1])) {
						int sequenceLength = keySequences[j].length;
						if (keyIndex < sequenceLength && sequenceOpen[j]) {
							if (keySequences[j][keyIndex] == key) {
								if (sequenceLength == keyIndex + 1) {
									actionCode = j;
								} else if (actionCode < -1) {
									actionCode = -1;
								}
							} else {
								sequenceOpen[j] = false;
							}
						} else {
							sequenceOpen[j] = false;
						}
					}
					// the second sequence only counts once all prerequisite cells are placed
					short[] prereqs = getUnitDrops(j);
					if (prereqs != null) {
						if (comboOpen[j]) {
							boolean prereqsMet = true;
							int sequenceLength = prereqs.length;
							for (int k = 0; k < sequenceLength; k++) {
								if (!isPlaced((byte) sequenceCells[prereqs[k]][0],
										(byte) sequenceCells[prereqs[k]][1])) {
									prereqsMet = false;
									break;
								}
							}
							if (comboSequences[j] != null && prereqsMet) {
								sequenceLength = comboSequences[j].length;
								if (keyIndex < sequenceLength && comboOpen[j]) {
									if (comboSequences[j][keyIndex] == key) {
										if (sequenceLength == keyIndex + 1) {
											actionCode = j;
											dialogOpen = true;
											attackStart -= hero.data[2];
										} else if (actionCode < -1) {
											actionCode = -1;
										}
									} else {
										comboOpen[j] = false;
									}
								} else {
									comboOpen[j] = false;
								}
							} else {
								comboOpen[j] = false;
							}
						}
					}
				}
			}
		}

		switch (actionCode) {
			case -4:
			case -2:
				resetSequences();
				actionCode = -4;
				// Places effect 124 centred horizontally, two tiles plus one font height above
				// lowerBarY.
				addEffect((short) (instance.canvas.getWidth() >> 1),
						(short) (instance.lowerBarY
								- (instance.bar.tileHeight << 1) - font.length),
						(short) 124, (short) 0,
						(short) 2);
				attackStart -= hero.data[2];
				hero.data[9] = 0;
				break;
			case -1:
				break;
			default:
				// A completed sequence becomes the pending defend action. flashFromTop records
				// whether it was finished through the second (comboSequences) sequence.
				clearStatusFlag();
				deadline = System.currentTimeMillis();
				defendPhase = actionCode;
				flashFromTop = dialogOpen;
				break;
		}
	}

	protected static final void resetSequences() {
		keyIndex = -1;
		actionCode = -3;
		dialogOpen = false;
		int count = sequenceOpen.length;
		for (int i = 0; i < count; i++) {
			if (keySequences[i] != null) {
				sequenceOpen[i] = true;
				comboOpen[i] = true;
			}
		}
	}

	protected static void setState(byte state) {
		fallbackState = gameMode;
		gameMode = state;
		switch (state) {
			case 2:
				accumTime = System.currentTimeMillis();
				hero.links[0] = -1;
				hero.links[1] = -1;
				boolean notAdjacent = true;
				int curDist = gridDistance(
						hero.position[0],
						hero.position[1],
						target.position[0],
						target.position[1]);
				if (curDist == 1) {
					if (target.position[0] == hero.position[0]
							|| target.position[1] == hero.position[1]) {
						notAdjacent = false;
					}
				}
				if (!notAdjacent) {
					hero.phase = 0;
					setState((byte) 0);
					if (target != null) {
						hero.col = getRelativeDirection(hero, target);
					}
					hero.row = 0;
					instance.changeState((byte) 15);
				} else {
					if (moveUnit(hero, target,
							(short) 10, (short) 11, true)) {
						hero.data[10] = target.position[0];
						hero.data[11] = target.position[1];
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
				// Row 0 is the plain pose, used when hero.data[16] is below 1 and attackResult[0] is
				// not 1. Otherwise the row comes from the unit table, or from the sequence table
				// when the second sequence finished.
				if (hero.data[16] < 1 && attackResult[0] != 1) {
					hero.row = 0;
				} else if (!dialogOpen) {
					hero.row = getUnitField(actionCode, (short) 8);
				} else {
					hero.row = getTableField(actionCode, (short) 0, (short) 0);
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
			if (j == cellTable[i].length) {
				freeRows[i] = j;
			}
		}
		short level = hero.data[12];
		for (int count = baseStats.length, i = 0; i < count; i++) {
			baseStats[i] = bonusTable[0][i][level];
		}
		hero.data[7] = bonusTable[0][7][level];
		hero.data[1] = bonusTable[0][4][level];
		short stat0 = bonusTable[0][5][level];
		short slot = (short) equipSlots[2];
		if (slot > -1) {
			stat0 += itemStats[slot][3] * mult;
		}
		slot = (short) equipSlots[0];
		if (slot > -1) {
			stat0 += itemStats[slot][3] * mult;
		}
		slot = (short) equipSlots[1];
		if (slot > -1) {
			stat0 += itemStats[slot][3] * mult;
		}
		hero.data[0] = stat0;
		short stat6 = bonusTable[0][1][level];
		slot = (short) equipSlots[2];
		if (slot > -1) {
			stat6 += itemField(slot, (short) 4) * mult;
		}
		slot = (short) equipSlots[0];
		if (slot > -1) {
			stat6 += itemField(slot, (short) 4) * mult;
		}
		slot = (short) equipSlots[1];
		if (slot > -1) {
			stat6 += itemField(slot, (short) 4) * mult;
		}
		hero.data[6] = stat6;
		hero.data[3] = (short) (bonusTable[0][6][level] * mult);
		slot = (short) equipSlots[2];
		if (slot > -1) {
			applyRuleEffects(itemStats[slot][0], false, mult);
		}
		slot = (short) equipSlots[0];
		if (slot > -1) {
			applyRuleEffects(itemStats[slot][0], false, mult);
		}
		slot = (short) equipSlots[1];
		if (slot > -1) {
			applyRuleEffects(itemStats[slot][0], false, mult);
		}
		// Placed cells are applied with multiplier 1 whatever mult is. Cells (1, 2) and (1, 3)
		// also set the hero sheet's walk frame times and bonusScore.
		for (int i = 0; i < placedCount; i++) {
			short column = placedCells[i][0];
			short row = placedCells[i][1];
			short cell = cellTable[column][row];
			applyRuleEffects(cell, false, (short) 1);
			if (column == 1 && row == 2) {
				setWalkFrameTimes(getUnitField(cell, (short) 3));
			}
			if (column == 1 && row == 3) {
				bonusScore = getUnitField(cell, (short) 7);
			}
		}
		if (equipSlots[2] == 8) {
			bonusScore -= itemField((short) 8,
					(short) 7);
		}
		if (hero.data[13] <
				(short) (bonusTable[0][0][hero.data[12]] >> 2)) {
			lowHealth = true;
		} else {
			lowHealth = false;
		}
	}

	public static void setWalkFrameTimes(short value) {
		int count = heroSheet.frameTypes[1].length;
		for (int i = 0; i < count; i++) {
			heroSheet.frameTimes[1][i] = value;
			heroSheet.frameTimes[2][i] = value;
		}
		heroSheet.computePercents(20);
	}

	public static short itemField(short item, short field) {
		return getUnitField(
				itemStats[item][0],
				field);
	}

	public static boolean isPlaced(byte column, byte row) {
		for (int i = 0; i < placedCount; i++) {
			if (placedCells[i][0] == column) {
				if (placedCells[i][1] == row) {
					return true;
				}
			}
		}
		return false;
	}

	public static void saveGame() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream dos
					= new DataOutputStream(buffer);
			dos.writeBoolean(levelUpPending);
			dos.writeBoolean(hasItem);
			dos.writeBoolean(actionFlag);
			dos.writeShort(levelNumber);
			dos.writeByte(carriedCount);
			for (int i = 0; i < carriedCount; i++) {
				dos.writeByte(carriedItems[i]);
			}
			for (int i = 0, count = equipSlots.length; i < count; i++) {
				dos.writeByte(equipSlots[i]);
			}
			dos.writeShort(placedCount);
			for (int i = 0; i < placedCount; i++) {
				dos.writeShort(placedCells[i][0]);
				dos.writeShort(placedCells[i][1]);
				dos.writeShort(placedCells[i][2]);
			}

			// The hero is taken off the board while saving and put back at the end, also when a
			// step throws.
			board.removeEntity(hero);
			board.cellValues[hero.position[1]][hero.position[0]]
					= hero.cellState;

			dos.writeShort(hero.position[0]);
			dos.writeShort(hero.position[1]);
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
			dos.writeByte(hero.cellState);

			actorCount = deadCount;
			dos.writeByte(actorCount);//# of objects
			for (int i = 0; i < actorCount; i++) {
				dos.writeShort(actors[i].getFlags());
			}
			itemCount = removedItemCount;
			dos.writeByte(itemCount);
			for (int i = 0; i < itemCount; i++) {
				dos.writeShort(items[i].getFlags());
			}
			savedLiftedCount = liftedCount;
			dos.writeByte(savedLiftedCount);
			for (int i = 0; i < savedLiftedCount; i++) {
				dos.writeShort(liftedEntities[i].getFlags());
			}

			Object[] units = board.listOfType2.objects;
			int unitCount = board.listOfType2.size;
			dos.writeShort(unitCount);
			for (int i = 0; i < unitCount; i++) {
				SpriteNode unit = (SpriteNode) units[i];
				dos.writeShort(unit.getFlags());
				dos.writeShort(unit.data[21]);
				dos.writeShort(unit.data[16]);
				dos.writeShort(unit.data[17]);
				dos.writeShort(unit.data[1]);
				dos.writeShort(unit.data[19]);
				dos.writeShort(unit.data[20]);
				dos.writeShort(unit.data[26]);
				dos.writeShort(unit.data[1]);
				dos.writeShort(unit.data[0]);
				dos.writeShort(unit.position[0]);
				dos.writeShort(unit.position[1]);
				dos.writeByte(unit.cellState);
			}
			// Saving moves each key of unsavedCellChanges, with its first value, into savedCellChanges and
			// then empties unsavedCellChanges. After a save, queued actions live only in savedCellChanges.
			short[] keys = unsavedCellChanges.keys;
			int count = unsavedCellChanges.size;
			for (int i = 0; i < count; i++) {
				savedCellChanges.addValue(keys[i],
						unsavedCellChanges.getValues(keys[i])[0]);
			}
			unsavedCellChanges.clear();
			short[] elements = savedCellChanges.keys;
			count = savedCellChanges.size;
			dos.writeShort(count);
			for (int i = 0; i < count; i++) {
				dos.writeShort(elements[i]);
			}
			dos.writeLong(System.currentTimeMillis() - baseTime);
			dos.writeBoolean(autoMode);

			dos.flush();
			byte[] record = buffer.toByteArray();

			String recordStoreName = "a";
			try {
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
			if (board.getEntity(hero.getFlags()) == null) {
				board.addEntity(hero, false);
			}
		}
	}

	public static void restoreGame() {
		effectCount = 0;	
		for(int i=0;i<equipSlots.length;i++) equipSlots[i] = -1;
		placedCount = currentLevel;
		carriedCount = 0;
		
		try {
			if(hero != null) {
				hero.visible = true;
				hero.data[12] = 0;
				board.removeEntity(hero);
				short[] heroPos = hero.position;
				board.cellValues[heroPos[1]][heroPos[0]] = hero.cellState;
			}
			
			RecordStore store = RecordStore.openRecordStore("a", false);
			byte[] record = store.getRecord(1);
			ByteArrayInputStream bytes = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(bytes);
			levelUpPending = in.readBoolean(); 
			hasItem = in.readBoolean(); 
			actionFlag = in.readBoolean();
			nextLevel = in.readShort();
			
			if(nextLevel == levelNumber && scene != null) {
				nextLevel = -1;
				instance.changeState((byte)37);
				instance.screenMode = instance.returnState; 
				for(int i=0;i<board.cellValues.length;i++) {
					System.arraycopy(boardBackup[i], 0, board.cellValues[i], 0, board.cellValues[i].length);
				}
			}
			else {		
				instance.changeState((byte)13);
				if(scene == null) {
					instance.changeState((byte)38);
					return;
				}
			}
				
			placedCount = currentLevel;
			carriedCount = 0;
			System.arraycopy(startFreeRows, 0, freeRows, 0, freeRows.length);
			
			carriedCount = in.readByte();
			for(int i=0;i<carriedCount;i++){
				carriedItems[i] = in.readByte();
			}
			
			if(carriedCount > 0) carriedIndex = 0;
			else carriedIndex = -1;
			
			for(int i=0;i<equipSlots.length;i++) {
				equipSlots[i] = in.readByte();
			}
								
			int rowCount = cellTable.length;
			for(int i=0;i<rowCount;i++) freeRows[i] = 0;
			placedCount = (byte)in.readShort();
			
			for(int i=0;i<placedCount;i++) {
				placedCells[i][0] = in.readShort();
				placedCells[i][1] = in.readShort();
				placedCells[i][2] = in.readShort();			
				freeRows[placedCells[i][0]] = (byte)(placedCells[i][1] + 1);
			}
			
			short heroX = 0, heroY = 0, key = 0;
			
			heroX = in.readShort();
			heroY = in.readShort();
			
			hero.data[5] = in.readShort();
			hero.data[12] = in.readShort();
			hero.data[16] = in.readShort();
			hero.data[13] = in.readShort();
			hero.data[14] = in.readShort();
			hero.data[10] = in.readShort();
			hero.data[11] = in.readShort();
			hero.data[9] = in.readShort();
			hero.data[19] = in.readShort();
			hero.data[8] = in.readShort();
			
			hero.cellState = in.readByte();
			board.cellValues[heroY][heroX] = hero.cellState;

			for(int i=actorCount;i<deadCount;i++) {
				board.addEntity(actors[i], false);
			}
			deadCount = actorCount = in.readByte();
			
			SpriteNode unit = null;
			for(int i=0;i<actorCount;i++) {
				key = in.readShort(); // entity id
				unit = (SpriteNode)board.getEntity(key);
				if(unit != null) {
					board.removeEntity(unit);
					board.cellValues[unit.position[1]][unit.position[0]] = unit.cellState;
					actors[i] = unit;
				}
			}
			
			GameObjectRegistry item = null;
			// Items get the same treatment: entries from itemCount up to removedItemCount go back onto
			// the board before the saved list is read.
			for(int i=itemCount;i<removedItemCount;i++) {
				board.addEntity(items[i], false);
			}
			removedItemCount = itemCount = in.readByte();
			for(int i=0;i<itemCount;i++) {
				key = in.readShort(); // entity id
				item = board.getEntity(key);	
				if(item != null) {
					items[i] = item;
					board.removeEntity(item);
					// A restored item's cell is cleared, whereas an actor's cell gets its cellState
					// value.
					board.cellValues[item.position[1]][item.position[0]] = 0;
				}
			}
			
			savedLiftedCount = liftedCount = in.readByte();
			TileLayer2 lifted = null;
			for(int i=0;i<savedLiftedCount;i++) {
				key = in.readShort(); // entity id
				lifted = (TileLayer2)board.getEntity(key);	
				if(lifted != null) {
					board.removeEntity(lifted);
					liftedEntities[i] = lifted;
				}
			}
			
			short unitCount = in.readShort();
			delays = new short[unitCount][2];
			int delayIndex = 0;
			for(int i=0;i<unitCount;i++) {
				key = in.readShort(); // entity id
				unit = (SpriteNode)board.getEntity(key);
				unit.data[0] = 0;
				unit.phase = 0;
				unit.data[21] = in.readShort();
				unit.data[16] = in.readShort();
				unit.data[17] = in.readShort();
				unit.data[1] = in.readShort();
				unit.data[19] = in.readShort();
				unit.data[20] = in.readShort();
				unit.data[26] = in.readShort();
				unit.data[1] = in.readShort();
				unit.data[0] = in.readShort();
				
				short tx = in.readShort();
				short ty = in.readShort();
				short[] pos = unit.position;
				board.cellValues[pos[1]][pos[0]] = unit.cellState;
				unit.cellState = in.readByte();
				board.cellValues[ty][tx] = unit.cellState;
				if(board.isCellFree(tx, ty)) {
					board.setPosition(unit, tx, ty);	
					System.arraycopy(board.cellToPixel(unit.position[0], unit.position[1]), 0, unit.bounds, 0, 2);
				}
				else {
					// target cell is taken: retry once the other entities are placed
					delays[delayIndex][0] = unit.getFlags();
					delays[delayIndex][1] = GameObjectRegistry.packShort((byte)tx, (byte)ty);
					delayIndex++;
				}
				unit.phase = 0;
				unit.row = 0;
			}
			
			resolvePendingLoads();
			
			int size = board.listOfType2.size;
			Object[] objects = board.listOfType2.objects;
			for(int i=0;i<size;i++) {
				if(objects[i] != null) {
					unit = (SpriteNode)objects[i];
					unit.row = 0;
					unit.phase = 0;
					unit.phase = 0;
				}
			}
			
			// keys pack the row in the low byte and the column in the high byte
			int count = unsavedCellChanges.size;
			for(int i=0;i<count;i++) {
				key = unsavedCellChanges.keys[i];
				board.cellValues[(byte)(key & 0xFF)][(byte)((key >> 8) & 0xFF)] = (byte)unsavedCellChanges.getValues(key)[0];
			}
			
			unsavedCellChanges.clear();
			savedCellChanges.clear();
								
			count = in.readShort();
			for(int i=0;i<count;i++) {
				key = in.readShort();
				savedCellChanges.addValue(key, key);
				board.cellValues[(byte)(key & 0xFF)][(byte)((key >> 8) & 0xFF)] = 0;
			}
			
			baseTime = System.currentTimeMillis() - in.readLong();
			autoMode = in.readBoolean();
		
			applyFrameData(false);
			recalcStats((short)1);
			store.closeRecordStore();
			in.close();
			in = null;
			record = null;
			bytes.close();
			bytes = null;
			placeCursor(heroX, heroY);
			hero.phase = 0;
			hero.row = 0;
			setState((byte)0);
			buildLookupTables();
			hero.visible = true;
		}
		catch(Exception e) {
			if(autoMode) nextLevel = 0;
			else nextLevel = fallbackSlot;
			instance.changeState((byte)13); 
			if(scene == null) {
				instance.changeState((byte)38);
				return;
			}
			placeCursor((short)-1, (short)-1);
			hero.data[5] = 0;
			hero.data[14] = 0;
			hero.data[19] = 0;
			hero.data[13] = bonusTable[0][8][0];
			applyFrameData(false);
			recalcStats((short)1);
			
			if(!autoMode) {
				hero.data[5] = 15;
				hero.data[14] = 3;
				hero.data[19] = 100;
				carriedItems[0] = 5;
				carriedItems[1] = 0;
				carriedCount = 2;
				hero.data[12]++;
				hasItem = true;
			}
			else hasItem = false;
		}
		fadingUnits.clear();
		resetQueue();
	}
	
	/**
	 * Places the sprites whose target cell was taken during restoration. Each delay
	 * entry holds a sprite id and its packed target cell. The list is walked round
	 * by round until every entry is handled or a whole round places nothing, and is
	 * released afterwards.
	 */
	private static void resolvePendingLoads() {
		short id = 0;
		int remaining = delays.length;
		boolean placedAny = false;
		int index = 0;
		while(remaining > 0) {
			id = delays[index][0];
			if(id > 0) {
				SpriteNode unit = (SpriteNode)board.getEntity(id);
				byte[] cell = new byte[2];
				GameObjectRegistry.writeShort(delays[index][1], cell, 0);
				if(board.isCellFree(cell[0], cell[1])) {
					board.setPosition(unit, (short)cell[0], (short)cell[1]);	
					System.arraycopy(board.cellToPixel(unit.position[0], unit.position[1]), 0, unit.bounds, 0, 2);
					delays[index][0] = 0;
					remaining--;
					placedAny = true;
				}
			}
			else remaining--;
			
			index++;
			if(index==delays.length) {
				index=0;
				// placedAny is never reset between rounds. After any success, the loop only ends
				// once the remaining count reaches zero, and a zero-id entry lowers that count
				// again on every round it is visited.
				if(!placedAny) {
					remaining = 0;
				}
			}
		}
		delays = null;
	}
	
	protected void layoutText(short read) {
		// load the text and record the positions of its line breaks
		textBuffer.setLength(0);
		textFormatter.readString(read, false, textBuffer);
		logBuffer.setLength(0);
		int length = textBuffer.length();
		
		for(int i = 0; i < length; i++) {
			char c = textBuffer.charAt(i);
			if(c == '$' || c == '¬') {
				logBuffer.append((char)i);
			}
		}
		firstLine = 0;
		scrollY = (short)screenHeight;
		lineSpacing = (short)(textGlyphs.length + (textGlyphs.length >> 1));
		visibleLines = (short)((screenHeight / lineSpacing) + 3);
		scrollStep = -2;
	}
	
	/**
	 * Takes the first free slot, stores the current time in it and returns its
	 * index. Returns -1 when all slots are occupied.
	 */
	private static short allocateSlot() {
		int len = cooldownTimes.length;
		short slot = 0;
		short retval = -1;
		for(slot = 0;slot<len;slot++) {
			if(cooldownTimes[slot] < 0L) {
				cooldownTimes[slot] = System.currentTimeMillis(); 
				retval = slot;
				break;
			}
		}
		return retval;
	}
	private static void releaseSlot(short slot) {
		if(slot > -1 && slot < cooldownTimes.length)
		cooldownTimes[slot] = -1L;
	}
	
	/**
	 * Pushes a byte pair into the circular queue. Returns false without storing
	 * anything when the queue is full.
	 */
	private static synchronized boolean enqueue(byte keyCode, byte eventKind) {
		// The queue is full when the write index sits one slot above the read index; index 0
		// wraps to 14. Both indices count down and wrap from below 0 to 14, so at most 14 slots are
		// in use.
		if(queueRead != queueWrite - 1 && !(queueRead == 14 && queueWrite == 0)) {
			keyEvents[queueWrite][0] = keyCode;
			keyEvents[queueWrite][1] = eventKind;
			queueWrite--;
			if(queueWrite < 0) {
				queueWrite = 14;
			}
			return true;
		}
		else return false;
	}
	/**
	 * Pops the oldest queued byte pair. The returned byte[] is a view into the
	 * circular queue storage, so callers must consume it immediately. Returns null
	 * when the queue is empty.
	 */
	private static synchronized byte[] dequeue() {
		if(queueRead == queueWrite) return null;
		else {
			byte[] event = keyEvents[queueRead--];
			if(queueRead < 0) queueRead = 14;
			return event;
		}
	}
	private static synchronized boolean isQueueEmpty() {
		return queueRead == queueWrite;
	}
	private static synchronized void resetQueue() {
		queueWrite = queueRead = 0;
	}
	
	/**
	 * Replaces every board cell holding one value with another and remembers the
	 * replaced cells in unsavedCellChanges.
	 */
	final private static void replaceCellValue(short oldValue, short newValue) {
		short coord = 0;
		int columns = board.cellValues[0].length, rows = board.cellValues.length;
        								
		for(int i=0;i<columns;i++) {
			for(int j=0;j<rows;j++) {
				if(board.cellValues[j][i] == oldValue) {
					coord = (short)((i << 8) | j);
					board.cellValues[j][i] = (byte)newValue;
					unsavedCellChanges.addValue(coord, oldValue);
				}
			}
		}
	}
}
