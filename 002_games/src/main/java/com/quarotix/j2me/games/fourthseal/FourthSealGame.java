package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.Level;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.SpriteBase;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TextGlyphs;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.engine.TileLayer2;
import com.quarotix.j2me.games.engine.TileMap;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class FourthSealGame extends GameScene
implements Runnable, Listener
{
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

    protected static boolean isLoaded = false;
    protected static long frameStartTime = 0L;
    protected final static String resourceKeyA = "a";
    protected final static String resourceKeyB = "b";
    protected final static String resourceKeyC = "c";
    protected final static String customTextPath = "/custom.txt";
    protected final static String urlFilePath = "/url.txt";
    protected final static String urlKeyQuery = "?key=";

    protected static boolean musicPlaying = false;
    protected static int loadResult = 1;
    protected static byte gameMode = 0;
    protected static byte fallbackState = 0;

    public static final short[] skillIcons = {21, 44, 124, 14};
    protected static byte[][] byteGrid = null;
    protected static int frameCount = 0;
    protected static int queueRead = 0;

    protected static short[] ruleData = null;
    protected static short[][] cellTable = null;
    protected static byte[] freeRows = null;
    protected static byte[] flags = null;
    protected static short[] itemCounts2 = null;
    protected static short[][] enemyTable = null;
    protected static short[][] cellTable2 = null;
    protected static byte placedCount = 0;
    protected static byte currentLevel = 0;
    protected static short[][] itemTable2 = null;
    protected static short[][][] bonusTable = null;
    protected static short[] itemCounts = null;
    protected static short[][] eventTable = null;

    protected static Level scene = null;
    protected static TileMap board = null;
    protected static byte[][] boardBackup = null;

    protected static SpriteNode hero = null;
    protected static TileLayer bossSprite = null;
    protected static SegmentedBar dialogPanel = null;

    protected static short[][][] dropSlots = null;
    protected static byte[] dropCounts = null;

    protected static short[][] goalTiles = null;
    protected static short[] lastPos = new short[2];
    protected static short[] currentPos = new short[2];
    protected static short lastIndex = -1;

    protected static boolean[] keysPressed = null;
    protected static byte[] animIndex = null;
    protected static byte flagCount = 0;
    protected static byte[] equipSlots = new byte[3];
    protected static byte pendingIndex = -1;
    protected static int baseDelay;

    protected static SpriteNode[] enemies = null;

    protected static SpriteNode target = null;
    protected static byte activeSpriteIndex = -1;

    protected static byte counter2 = 0;
    protected static short[][] boardCells = null;
    protected static short[][] animTable = null;

    protected static boolean[] keyHeld = null;
    protected static boolean[] keyPressed = null;
    protected static byte focusIndex = -1;

    protected static short comboCount = 0;
    protected static short actionCode = -3;
    protected static short defendPhase = -3;
    protected static boolean flashFromTop = false;
    protected static boolean chargeActive = false;
    protected static boolean dialogOpen = false;
    protected static TileLayer2 capturedPiece = null;
    protected static byte capturedKind = 0;

    protected static boolean needsRedraw;

    protected static Random random = new Random();
    protected static int halfWidth = 0;
    protected static int halfHeight = 0;
    protected static short[] dirtyRect = new short[2];

    protected static short[][] labelKeys = null;
    protected static short[][] labelKeyRefs = null;
    protected static short[][] labelValues = new short[2][3];

    // Instancia única.
    protected static FourthSealGame instance = null;

    protected byte screenMode = -1;
    protected byte returnState = -1;
    protected ResourceStore textFormatter = null;

    protected Thread gameThread = null;
    protected boolean exitRequested = false;
    protected boolean finished = false;
    protected boolean active = false;

    protected static long lastMoveTime = 0L;
    protected static long elapsedTime = 0L;
    protected static long deadlineStart = 0L;
    protected static long attackStart = 0L;
    protected static long lastChargeTime = 0L;
    protected static long accumTime = 0L;
    protected static long elapsedTime2 = 0L;
    protected static long delayUntil = 0L;
    protected static long startTime = 0L;
    protected static long lastCheckTime = 0L;
    protected static long lastSaveTime = 0L;
    protected static long elapsed = 0L;
    protected static long lastHitTime = 0L;
    protected static long lastChaseTime = 0L;
    protected static long deadline = 0L;

    protected static boolean paused = false;

    protected static int[] lastPos2 = new int[2];

    protected boolean blinkState = true;

    protected static int viewX = 0;
    protected static int viewY = 0;
    protected static int screenWidth = 0;
    protected static int screenHeight = 0;
    protected byte animState = 0;
    protected byte selectedGroup = 0;

    protected SpriteBase cursorA = null;
    protected SpriteBase introSound = null;
    protected SpriteBase cursor2 = null;
    protected SpriteBase babelSound = null;
    protected SpriteBase confirmPanel = null;
    protected TileLayer portraitSprite = null;
    protected TileLayer arrowSprite = null;
    protected TileLayer hintPanel = null;

    protected static TextGlyphs bodyFont2 = null;
    protected static TextGlyphs font = null;
    protected static TextGlyphs hudFont = null;

    protected static Font mainFont = null;
    protected static Font font2 = null;
    protected static Font bodyFont = null;

    protected static short[][] colorTable = null;
    protected boolean[][] enabledCells = null;
    protected TileLayer cellSprite = null;
    protected TileLayer boardPanel = null;
    protected TileLayer digitSprite = null;
    SegmentedBar bounds = null;

    protected String dialogText = null;
    protected String hintText = null;
    protected short[] cursor = null;
    protected SpriteBase cursorIcon = null;
    protected short firstVisibleRow = 0;

    protected static StringBuffer textBuffer = null;
    protected static StringBuffer logBuffer = null;

    protected GameInput renderer = null;
    protected FourthSealMIDlet midlet = null;
    protected int currentPiece = 0;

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

    protected static short bonusCounter = 0;
    protected static short currentLevel2 = 0;
    protected static short currentTrack = -1;

    protected static boolean cheatEnabled = false;
    protected static short[] counter = new short[1];

    protected static short selectedEntry = -1;
    protected static boolean blinkOn;

    public static int resultCode;
    protected static long baseTime = System.currentTimeMillis();

    protected final static short[] levelTrackIds =
    {
        (short) 0x124, (short) 0x125,
        (short) 0x126, (short) 0x127,
        (short) 0x128, (short) 0x129,
        (short) 0x12a, (short) 0x12b,
        (short) 0x12c, (short) 0x121,
        (short) 0x122, (short) 0x123
    };

    protected static short[] soundIds = null;
    protected static short[] animIds = null;
    protected static short[] effectIds = null;
    protected static short[] hazardIds = null;
    protected static short[] cooldowns = new short[9];
    protected static short[] levelOrder = null;
    protected static short[] attackTable = null;
    protected static short[] altDefs = null;
    protected static short[][] cellData = null;
    protected static int effectCount = 0;
    protected static short effectSlot = -1;
    protected boolean chasePending = false;
    protected static boolean hasItem = false;
    protected static boolean levelUpPending = false;
    protected boolean busy = false;
    private static boolean gameOver = false;
    protected static short[][] itemTable = null;
    protected static short[][] abilityTable = null;

    private long lastPaintTime;
    private long lastActionTime;
    private boolean choiceVisible;
    private long animStartTime;
    private boolean alive = true;
    private long fadeStartTime;
    private long blinkTime;
    private boolean blinkState2;
    private long lastBlinkTime;
    private long idleTime;

    private static boolean ready = false;
    private static boolean canSkip = false;

    protected static short chapterIndex = 0;
    protected static boolean paused2 = false;
    protected static boolean eventPending = false;
    protected static long eventStart = 0L;
    protected static boolean autoSave = false;
    protected static boolean pageDrawn = false;
    protected static short exitX = 0;
    protected static short exitDir = 0;
    protected static short textIndex = 0;
    protected static short charSpacing = 0;
    protected static short lastKey = 0;
    protected static boolean textComplete = false;

    private static ShortMultiMap buffer = new ShortMultiMap();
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
    private static boolean inBattle = false;
    private static boolean lowHealth = false;
    private static boolean animated = true;
    private static long blinkStart = 0L;
    private static short[][] bossTable = null;
    private static byte pendingCount = 0;
    private static short[][] activeSlots = null;
    private static byte activeCount = 0;
    private static short[] flashColors = null;
    private static ShortMultiMap entityMap = null;
    protected static long[] cooldownTimes = null;
    protected static short weaponId = 0;
    protected static short bonusScore = 0;
    protected static short armorId = 0;
    protected static boolean autoMode = true;
    protected static boolean actionFlag = false;

    protected static int fadeLevel = 0;
    protected static int fadeTarget = 0;

    protected static int savedW = 0;
    protected static int savedH = 0;

    protected static int cursorDepth = 0;

    protected static Player bgmPlayer = null;
    protected static boolean midiEnabled = true;
    protected static boolean midiLoaded = false;

    private static long exitTime;
    protected static byte[] buffer2 = null;

    protected static String[] midiPaths = null;
    protected static Player[] midiPlayers = null;
    protected static short activeMusicIndex = -1;
    protected static short fallbackSlot = 0;

    private static short[][] delays = null;

    protected static byte lastStateCode = -1;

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
        return FourthSealGame.instance;
    }

    /**
     * <p>requestExit.</p>
     */
    public void requestExit()
    {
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

    private static final void playMidi(String path)
    {
        // Music only plays when midiEnabled is set and colorTable[0][1] is 183; colorTable must
        // already be loaded or this line throws outside the try.
        if (midiEnabled && (FourthSealGame.colorTable[0][1] == 183)) try
        {
            // The previous loose player is released before a new one is made, so only one
            // bgmPlayer is held at a time.
            if (FourthSealGame.bgmPlayer != null)
            {
                // Libera el player previo.
                FourthSealGame.bgmPlayer.deallocate();
                FourthSealGame.bgmPlayer.close();
            }

            // Stops the indexed track only when activeMusicIndex is above 0, so the track in slot
            // 0 is never stopped here.
            if (midiPlayers != null && (FourthSealGame.activeMusicIndex > 0) && (midiPlayers[FourthSealGame.activeMusicIndex].getState() == Player.STARTED))
            {
                midiPlayers[FourthSealGame.activeMusicIndex].stop();
            }

            // The stream is looked up through the single instance's class, so getInstance must
            // have run first.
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

    private void switchTrack(short index)
    {
        // Same gate as playMidi; midiPlayers must be filled, because the index is read before the
        // try.
        if (FourthSealGame.midiEnabled && (FourthSealGame.colorTable[0][1] == 183))
        {
            Player player = midiPlayers[index];
            try
            {
                // Drops any loose MIDI player from playMidi so it cannot play over the preloaded
                // track.
                if (FourthSealGame.bgmPlayer != null)
                {
                    // Libera el player MIDI suelto.
                    FourthSealGame.bgmPlayer.deallocate();
                    FourthSealGame.bgmPlayer.close();
                    FourthSealGame.midiLoaded = false;
                    FourthSealGame.bgmPlayer = null;
                }

                // Only when the index changes is the old track freed. The new one is prefetched
                // only if the old one was PREFETCHED; otherwise start() is left to bring it up.
                if (index != activeMusicIndex)
                {
                    if ((FourthSealGame.activeMusicIndex > -1) && (midiPlayers[FourthSealGame.activeMusicIndex].getState() == Player.PREFETCHED))
                    {
                        midiPlayers[FourthSealGame.activeMusicIndex].deallocate();
                        player.prefetch();
                    }
                    activeMusicIndex = index;
                }

                player.start();
            }
            catch (Exception e)
            {
                // Desactiva la música para evitar errores futuros.
                FourthSealGame.midiEnabled = false;
            }
        }
    }

    /**
     * <p>loadMenus.</p>
     */
    protected void loadMenus()
    {
        cellSprite = (TileLayer) textFormatter.loadResource((short) 0x12d, false);
        // Sets collision state on the cell layer before init(), with no target and no listener.
        cellSprite.checkCollision(null, 0, (short) 0, true, true, false, null);
        cellSprite.init();
        arrowSprite = (TileLayer) textFormatter.loadResource((short) 0x12f, false);
        arrowSprite.setListener((Listener) null);
        arrowSprite.init();
        // Reads each string id in itemCounts2 into the shared textBuffer, one after another, so
        // itemCounts2 must be loaded before this.
        for (int index = 0; index < FourthSealGame.itemCounts2.length; index++)
        {
            textFormatter.readString(FourthSealGame.itemCounts2[index], true, FourthSealGame.textBuffer);
        }
        cursor = new short[3];
        // Third cursor slot starts at 1, the other two at 0.
        cursor[2] = 1;
        cursorIcon = (SpriteBase) textFormatter.loadResource((short) 0x100, false);
        cursorIcon.setListener((Listener) null);
        cursorIcon.init();
    }

    /**
     * Copies the hero's stats for level hero.data[12] from column frameNum of bonusTable[0], one
     * stat per row. When keepLevel is false, slot 13 keeps its current value.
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
        if (keepLevel)
        {
            hero.data[13] = animData[0][frameNum];
            // Writes slot 16 again with the same value set above, so this has no effect.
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
        Graphics g2 = (Graphics) g;
        try
        {
            // Skips all drawing while a chase is pending, and also leaves lastPaintTime untouched
            // by returning early.
            if (chasePending) return;
            // inBattle asks for one HUD-only repaint; it is cleared here, so the next paint draws
            // the full screen.
            if (FourthSealGame.inBattle)
            {
                // Sólo repinta el HUD.
                drawHud(g2, true);
                FourthSealGame.inBattle = false;
                return;
            }

            // Layout works from the clip rectangle rather than the full canvas, and the clip is
            // kept in static fields for the other draw methods.
            FourthSealGame.viewX = g2.getClipX();
            FourthSealGame.viewY = g2.getClipY();
            FourthSealGame.screenWidth = g2.getClipWidth();
            FourthSealGame.screenHeight = g2.getClipHeight();
            // Centro de la zona de pintado.
            int xMid = FourthSealGame.viewX + (FourthSealGame.screenWidth >> 1);
            int yMid = FourthSealGame.viewY + (FourthSealGame.screenHeight >> 1);

            int textTop = 0;

            // Pintado según estado.
            switch (screenMode)
            {
                // Falls through into cases 0, 1 and 40: for mode 13 textTop is first a third of
                // the height, so the text starts yMid minus that; for the others textTop stays 0
                // and the text starts at yMid.
                case 13:
                    textTop = FourthSealGame.screenHeight / 3;
                case 0x00:
                case 0x01:
                case 0x28:
                    textTop = yMid - textTop;
                    // Pintado de fondo.
                    if ((screenMode != 13) && (screenMode != 40))
                    {
                        g2.setColor(0xFFFFFF);
                    }
                    else
                    {
                        g2.setColor(0x000000);
                    }
                    g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    // Pintado de texto.
                    g2.setColor(0xFFD99200);
                    g2.setFont(FourthSealGame.font2);
                    switch (screenMode)
                    {
                        case 0x00:
                        case 0x01:
                            drawWrappedText(g2, dialogText, 0, textTop, FourthSealGame.screenWidth, FourthSealGame.font2.getHeight(), FourthSealGame.font2, 0xFFD99200, true);
                            break;
                        case 13:
                            FourthSealGame.textBuffer.setLength(0);
                            FourthSealGame.textBuffer.append(dialogText);
                            FourthSealGame.bodyFont2.layoutText(g2, FourthSealGame.textBuffer, 0, textTop, FourthSealGame.screenWidth, FourthSealGame.bodyFont2.length, 0, FourthSealGame.textBuffer.length(), false, 0);
                            break;
                        case 0x28:
                            g2.drawString(hintText, xMid, textTop, Graphics.BASELINE | Graphics.HCENTER);
                            break;
                        default:
                            break;
                    }
                    // Mode 0 shows text only; modes 1, 13 and 40 also draw the bounds bar one and
                    // a half font lines below the text, centred on xMid.
                    if (screenMode != 0)
                    {
                        textTop += (3 * (FourthSealGame.font2.getHeight() >> 1));
                        int xStart = xMid - (bounds.width >> 1);
                        bounds.paint(g2, xStart, textTop);
                    }
                    if (screenMode == 13)
                    {
                        drawHeader(g2, FourthSealGame.screenHeight / 3);
                    }
                    break;
                case 2:
                    if (choiceVisible)
                    {
                        int x = xMid - introSound.getWidth() / 2;
                        int y = yMid - introSound.getHeight() / 2;
                        g2.setColor(0xFFFFFF);
                        g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                        introSound.paint(g2, x, y, (byte) 0);
                    }
                    break;
                case 3:
                    if (choiceVisible)
                    {
                        int totalHeight = cursor2.getHeight() + babelSound.getHeight();
                        // Splits the height left over by both images into 4 gaps; the title, the
                        // two images and two gaps form a block centred on yMid.
                        int gap = (FourthSealGame.screenHeight - totalHeight) / 4;
                        int halfBlock = (totalHeight + 2 * gap) / 2;
                        g2.setColor(0xFFFFFF);
                        g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                        int titleY = yMid - halfBlock;
                        g2.setColor(0x000000);
                        textFormatter.readString((short) 189, true, FourthSealGame.textBuffer);
                        g2.drawString(FourthSealGame.textBuffer.toString(), xMid, titleY, Graphics.BASELINE | Graphics.HCENTER);
                        int firstX = FourthSealGame.viewX + FourthSealGame.screenWidth / 2 - cursor2.getWidth() / 2;
                        int firstY = titleY + gap;
                        cursor2.paint(g2, firstX, firstY, (byte) 0);
                        int secondX = FourthSealGame.viewX + FourthSealGame.screenWidth / 2 - babelSound.getWidth() / 2;
                        int secondY = firstY + (gap + cursor2.getHeight());
                        babelSound.paint(g2, secondX, secondY, (byte) 0);
                    }
                    break;
                case 4:
                    if (choiceVisible)
                    {
                        g2.setColor(0x000000);
                        g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                        int x = xMid - confirmPanel.getWidth() / 2;
                        // Moves the panel up by half a font line so the blinking text under it
                        // stays near the centre.
                        int y = yMid - confirmPanel.getHeight() / 2 - FourthSealGame.bodyFont2.length / 2;
                        confirmPanel.paint(g2, x, y, (byte) 0);
                        // The prompt under the panel is drawn only while blinkState is true, which
                        // makes it flash.
                        if (blinkState)
                        {
                            int left = FourthSealGame.viewX;
                            int top = y + confirmPanel.getHeight();
                            textFormatter.readString((short) 190, true, FourthSealGame.textBuffer);
                            int length = FourthSealGame.textBuffer.length();
                            FourthSealGame.bodyFont2.layoutText(g2, FourthSealGame.textBuffer, left, top, FourthSealGame.screenWidth, FourthSealGame.screenHeight, 0, length, false, 0);
                        }
                    }
                    break;
                case 5:
                case 6:
                case 8:
                case 34:
                    drawMenu(g2);
                    break;
                case 7:
                    // When it came from state 5, mode 7 keeps that menu on screen instead of the
                    // message box.
                    if (returnState == 5)
                    {
                        drawMenu(g2);
                        break;
                    }
                    g2.setColor(0x000000);
                    g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    drawMessageBox(g2, 0, FourthSealGame.screenHeight);
                    break;
                case 9:
                    drawMapScreen(g2);
                    break;
                case 10:
                    drawOptionsScreen(g2);
                    break;
                case 11:
                    drawBattleScreen(g2, false);
                    break;
                case 12:
                case 43:
                    FourthSealGame.scene.drawScene(g2);
                    drawHud(g2, false);
                    break;
                case 14:
                    drawInventoryScreen(g2);
                    break;
                // Falls through into case 18: modes 15 and 25 first update remainingTime as
                // bonusScore minus the ms since hero.timerStart, then draw like 18. The cast to
                // short wraps once the difference leaves the short range.
                case 15:
                case 25:
                    remainingTime = (short) (FourthSealGame.bonusScore - (System.currentTimeMillis() - hero.timerStart));
                case 18:
                    FourthSealGame.scene.drawScene(g2);
                    drawHud(g2, true);
                    break;
                case 16:
                case 28:
                    // Draws nothing once remainingTime has reached hero.data[2]; remainingTime is
                    // only updated in modes 15 and 25, so here it keeps its last value.
                    if (remainingTime < hero.data[2])
                    {
                        FourthSealGame.scene.drawScene(g2);
                        drawHud(g2, true);
                        if (hero.data[8] != 1)
                        {
                            bounds.setMaximum(100);
                            // Bar value is comboCount times actionCode plus 1, on a maximum of
                            // 100; the switch below then overrides it for actionCode -4, -2, -3
                            // and for all codes other than -1.
                            bounds.setValue((short) (FourthSealGame.comboCount * FourthSealGame.actionCode + 1));
                            bounds.setMode((byte) 1);
                            switch (FourthSealGame.actionCode)
                            {
                                case -4:
                                case -2:
                                    bounds.setMode((byte) 0);
                                    bounds.setValue(100);
                                    break;
                                case -3:
                                    bounds.setValue(0);
                                    break;
                                case -1:
                                    break;
                                // Only this branch paints the bar, pinned to the bottom edge at
                                // rightX; barY is computed but the paint does not use it.
                                default:
                                {
                                    bounds.setValue(100);
                                    int barY = screenHeight2 - bounds.height - (bounds.height >> 1) - cellSprite.maxTileFlag;
                                    bounds.paint(g2, rightX, screenHeight2 - bounds.height);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case 17:
                {
                    FourthSealGame.scene.drawScene(g2);
                    SpriteNode enemy = FourthSealGame.enemies[FourthSealGame.activeSpriteIndex];
                    int x = enemy.position[0] - FourthSealGame.board.viewOrigin[0];
                    // Marker sits at the enemy's position minus the board view origin, raised by
                    // the frame offset of the current animation row and frame so it tracks the
                    // sprite's drawn top.
                    int y = enemy.position[1] - (short) enemy.animation.frameOffsets[enemy.animRow][enemy.animFrame] - FourthSealGame.board.viewOrigin[1];
                    // Parpadeo del marcador cada 250 ms.
                    if (System.currentTimeMillis() - FourthSealGame.elapsedTime2 > 250L)
                    {
                        FourthSealGame.elapsedTime2 = System.currentTimeMillis();
                        FourthSealGame.blinkOn = !FourthSealGame.blinkOn;
                    }
                    if (FourthSealGame.blinkOn)
                    {
                        portraitSprite.drawTile(g2, 0, 0, 1, x, y);
                    }
                    drawHud(g2, true);
                    break;
                }
                case 19:
                    FourthSealGame.scene.drawScene(g2);
                    drawHud(g2, true);
                    drawMessageBox(g2, FourthSealGame.viewY, FourthSealGame.screenHeight);
                    break;
                case 20:
                    FourthSealGame.scene.drawScene(g2);
                    drawHud(g2, false);
                    drawMessageBox(g2, FourthSealGame.viewY, FourthSealGame.screenHeight);
                    break;
                case 22:
                    drawStatusScreen(g2);
                    break;
                case 23:
                {
                    FourthSealGame.scene.drawScene(g2);
                    textFormatter.readString((short) 133, false, FourthSealGame.textBuffer);
                    g2.setFont(FourthSealGame.font2);
                    g2.setColor(0xFF00AACC);
                    g2.drawString(FourthSealGame.textBuffer.toString(), FourthSealGame.screenWidth >> 1, FourthSealGame.screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
                    drawHud(g2, false);
                    break;
                }
                case 24:
                case 33:
                    g2.setColor(0x000000);
                    g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    drawMessageBox(g2, 0, FourthSealGame.screenHeight);
                    break;
                case 26:
                    drawBattleScreen(g2, true);
                    break;
                case 29:
                {
                    // Screen height minus two font lines, split into 5 rows; only the first 3 rows
                    // are used, starting one row down. Example: height 320, font line 16 gives
                    // (320 - 32) / 5 = 57 px per row.
                    int rowHeight = (FourthSealGame.screenHeight - (FourthSealGame.bodyFont2.length << 1)) / 5;
                    byte margin = FourthSealGame.bodyFont2.charWidth;
                    int y = rowHeight;
                    g2.setColor(0x000000);
                    g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    // Tres entradas por capítulo.
                    for (int row = 0; row < 3; row++)
                    {
                        int x = margin;
                        // itemTable holds three rows per chapter, so chapterIndex c reads entries
                        // 3c, 3c+1 and 3c+2; a -1 icon or text id skips that part of the row.
                        int entry = FourthSealGame.chapterIndex * 3 + row;
                        short icon = FourthSealGame.itemTable[entry][0];
                        if (icon > -1)
                        {
                            hintPanel.drawTile(g2, 0, 0, icon, x, y);
                            // Moves the text right by 1.5 tile widths after the icon: maxTileId 16
                            // gives 32 - 8 = 24 px.
                            x += (hintPanel.maxTileId << 1) - (hintPanel.maxTileId >> 1);
                        }
                        if (FourthSealGame.itemTable[entry][1] > -1)
                        {
                            FourthSealGame.textBuffer.setLength(0);
                            textFormatter.readString(FourthSealGame.itemTable[entry][1], false, FourthSealGame.logBuffer);
                            FourthSealGame.textBuffer.append((Object) FourthSealGame.logBuffer);
                            FourthSealGame.textBuffer.append(": ");
                            textFormatter.readString(FourthSealGame.itemTable[entry][1], false, FourthSealGame.logBuffer);
                            FourthSealGame.textBuffer.append((Object) FourthSealGame.logBuffer);
                            // The length passed is that of logBuffer, the second string read, not
                            // the whole joined line in textBuffer.
                            FourthSealGame.bodyFont2.layoutText(g2, FourthSealGame.textBuffer, x, y, FourthSealGame.screenWidth - FourthSealGame.bodyFont2.charWidth - x, rowHeight, 0, FourthSealGame.logBuffer.length(), false, 0);
                        }
                        y += rowHeight;
                    }
                    // Set after every paint of this page, so other code can tell the page has been
                    // shown.
                    FourthSealGame.eventPending = true;
                    break;
                }
                case 30:
                case 31:
                case 35:
                {
                    g2.setColor(0x000000);
                    g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    int rowY = FourthSealGame.exitX;
                    // logBuffer guarda los inicios de cada línea de textBuffer.
                    for (int line = 0; line < FourthSealGame.lastKey; line++)
                    {
                        // Each line needs both its own start and the next start in logBuffer, so
                        // the last stored offset starts no line; lines past the end are skipped
                        // without moving rowY.
                        if (FourthSealGame.textIndex + line + 1 < FourthSealGame.logBuffer.length())
                        {
                            char lineStart = FourthSealGame.logBuffer.charAt(FourthSealGame.textIndex + line);
                            // Offsets point at the separator before each line, so the text starts
                            // at lineStart + 1 and its length leaves out the next separator.
                            // Example: starts 0 and 6 give 5 characters from index 1.
                            int lineLength = FourthSealGame.logBuffer.charAt(FourthSealGame.textIndex + line + 1) - lineStart - 1;
                            if (lineLength > 0)
                            {
                                // Mode 31 starts half a character in and limits the width to
                                // lineLength characters; modes 30 and 35 use the full screen
                                // width.
                                if (screenMode == 31)
                                {
                                    FourthSealGame.bodyFont2.layoutText(g2, FourthSealGame.textBuffer, FourthSealGame.bodyFont2.charWidth >> 1, rowY, lineLength * FourthSealGame.bodyFont2.charWidth, FourthSealGame.screenHeight, lineStart + 1, lineLength, false, 0);
                                }
                                else
                                {
                                    FourthSealGame.bodyFont2.layoutText(g2, FourthSealGame.textBuffer, 0, rowY, FourthSealGame.screenWidth, FourthSealGame.screenHeight, lineStart + 1, lineLength, false, 0);
                                }
                            }
                            rowY += FourthSealGame.charSpacing;
                        }
                    }
                    // Set after each paint of modes 30, 31 and 35, whether or not every line fit.
                    FourthSealGame.textComplete = true;
                    break;
                }
                case 36:
                case 37:
                    FourthSealGame.scene.drawScene(g2);
                    drawHud(g2, false);
                    // Fade overlay uses the colour left in the Graphics: savedH serves as both x
                    // and y, savedW as width and fadeLevel as height.
                    g2.fillRect(FourthSealGame.savedH, FourthSealGame.savedH, FourthSealGame.savedW, FourthSealGame.fadeLevel);
                    break;
                case 38:
                    g2.setColor(0x000000);
                    g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    FourthSealGame.bodyFont2.layoutText(g2, FourthSealGame.textBuffer, FourthSealGame.bodyFont2.charWidth, FourthSealGame.bodyFont2.length, FourthSealGame.screenWidth - (FourthSealGame.bodyFont2.charWidth << 1), FourthSealGame.screenHeight - (FourthSealGame.bodyFont2.length << 2), 0, FourthSealGame.textBuffer.length(), false, 0);
                    break;
                case 41:
                    g2.setColor(0x000000);
                    g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                    switch (FourthSealGame.loadResult)
                    {
                        // Falls through: loadResult 3 reads string 246, then 244, then the default
                        // branch clears the buffer and reads 245, so only 245 is left to show; -3
                        // likewise ends on 245.
                        case 3:
                            textFormatter.readString((short) 246, false, FourthSealGame.textBuffer);
                        case -3:
                            textFormatter.readString((short) 244, false, FourthSealGame.textBuffer);
                        // Clears textBuffer before reading 245 so it does not build on text read
                        // earlier; any loadResult other than 1, 2, 3 and -3 lands here.
                        default:
                            FourthSealGame.textBuffer.setLength(0);
                            textFormatter.readString((short) 245, false, FourthSealGame.textBuffer);
                            break;
                        case 1:
                            textFormatter.readString((short) 117, false, FourthSealGame.textBuffer);
                            break;
                        case 2:
                            textFormatter.readString((short) 247, false, FourthSealGame.textBuffer);
                            break;
                    }
                    FourthSealGame.bodyFont2.layoutText(g2, FourthSealGame.textBuffer, FourthSealGame.bodyFont2.charWidth, FourthSealGame.bodyFont2.length, FourthSealGame.screenWidth - (FourthSealGame.bodyFont2.charWidth << 1), FourthSealGame.screenHeight - (FourthSealGame.bodyFont2.length << 2), 0, FourthSealGame.textBuffer.length(), false, 0);
                    break;
                case 44:
                    if (choiceVisible)
                    {
                        int x = xMid - cursorA.getWidth() / 2;
                        int y = yMid - cursorA.getHeight() / 2;
                        g2.setColor(0xFFFFFF);
                        g2.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
                        cursorA.paint(g2, x, y, (byte) 0);
                    }
                    break;
                default:
                    break;
            }
            g2.setColor(0xFFD99200);
            g2.setFont(FourthSealGame.font2);
            // Liberación manual de memoria.
            System.gc();
        }
        catch (Exception e)
        {
        }
        // Recorded even when the paint failed, though not when the chase early return above is
        // taken.
        lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Pantalla de estado del héroe.
     *
     * @param g a {@link javax.microedition.lcdui.Graphics} object
     */
    protected void drawStatusScreen(Graphics g)
    {
        int zone = FourthSealGame.screenHeight / 3;
        int padding = FourthSealGame.screenWidth / 3;
        int yMid = FourthSealGame.screenHeight >> 1;
        int xMid = FourthSealGame.screenWidth >> 1;

        g.setColor(0x000000);
        g.fillRect(FourthSealGame.viewX, FourthSealGame.viewY, FourthSealGame.screenWidth, FourthSealGame.screenHeight);
        short[] chrData = hero.data;
        // The hint panel is drawn offset by half its tile size from the origin.
        hintPanel.drawLayer(g, hintPanel.maxTileId >> 1, hintPanel.maxTileFlag >> 1);
        // Level value goes to the right of the centred panel: the x is half the free width plus
        // one tile width.
        drawLabeledValue(g, (short) 10, (short) 154, chrData[12], -1, ((FourthSealGame.screenWidth - hintPanel.maxTileId) >> 1) + hintPanel.maxTileId, 10, true, '\0');

        // Two font lines plus a third of one, halved, centres the score panel on yMid. Example: a
        // 15 px font gives (30 + 5) >> 1 = 17.
        int tmpStart = (font2.getHeight() << 1) + font2.getHeight() / 3;
        tmpStart >>= 1;
        // Parte central.
        drawScorePanel(g, xMid, yMid - tmpStart, xMid, padding, yMid, tmpStart);

        // Encabezado y teclas virtuales.
        drawHeader(g, zone);
        drawSoftKeys(g);
    }
}
