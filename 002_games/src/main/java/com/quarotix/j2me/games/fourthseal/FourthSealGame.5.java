package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.TileMap;
import com.quarotix.j2me.games.engine.SpriteBase;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.engine.TextGlyphs;
import com.quarotix.j2me.games.engine.ResourceStore;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class FourthSealGame
extends GameScene
implements Runnable, Listener
{

    protected static final byte KEY_BACK = -11;
    protected static boolean waitingForOptions = false;
    protected static int loadResult = 1;
    protected static byte gameState = 0;
    protected static short[][] levelGrid = null;
    protected static byte[] rowProgress = null;
    protected static short[] rowValues = null;
    protected static TileMap tileMap = null;
    protected static SpriteNode player = null;
    protected static short statsSlot = -1;
    protected static byte helpPageCount = 0;
    protected static byte helpPage = -1;
    protected static byte attemptCount = 0;
    protected static short[][] valueTable = null;
    protected static short progressPercent = 0;
    protected static FourthSealGame instance = null;
    protected byte state = -1;
    protected byte returnState = -1;
    protected ResourceStore resource = null;
    protected boolean titleActive = false;
    protected static long screenStartTime = 0L;
    protected static long cursorMoveTime = 0L;
    protected static long pickupTime = 0L;
    protected static long confirmTime = 0L;
    protected static long abilityTime = 0L;
    protected static long accumulatedTime = 0L;
    protected static long decodeEndTime = 0L;
    protected static long loadGameTime = 0L;
    protected static long lastUpdateTime = 0L;
    protected static long stateStartTime = 0L;
    protected static long pausedDuration = 0L;
    protected static int screenWidth = 0;
    protected static int screenHeight = 0;
    protected byte menuSelection = 0;
    protected byte menuId = 0;
    protected SpriteBase inkSprite = null;
    protected SpriteBase introSprite = null;
    protected SpriteBase logoSprite = null;
    protected SpriteBase logoBackgroundSprite = null;
    protected SpriteBase titleSprite = null;
    protected TileLayer hudLayer = null;
    protected static TextGlyphs largeFont = null;
    protected static TextGlyphs smallFont = null;
    protected static short[][] menuOptions = null;
    protected boolean[][] menuEnabled = null;
    protected TileLayer gameLayer = null;
    protected TileLayer panelLayer = null;
    protected TileLayer buttonLayer = null;
    SegmentedBar bar = null;
    protected short[] cursor = null;
    protected short firstVisibleColumn = 0;
    protected static StringBuffer textBuffer = null;
    protected static StringBuffer editBuffer = null;
    protected GameInput gameInput = null;
    protected SpriteBase backgroundSprite = null;
    protected int leftPanelY = 0;
    protected int leftPanelX = 0;
    protected int rightPanelY = 0;
    protected int rightPanelX = 0;
    protected int bottomPanelX = 0;
    protected int bottomPanelY = 0;
    protected int footerY = 0;
    protected int slideOffset = 0;
    protected int footerX = 0;
    protected static short pendingLevel = 0;
    protected static short currentLevel = 0;
    protected static short levelResourceId = -1;
    protected static boolean decodeDone;
    public static int progressDivisor;
    // holds a start time while running and an elapsed time while paused
    protected static long abilityClock = System.currentTimeMillis();
    protected static final short[] levelMapIds = {292, 293, 294, 295, 296, 297, 298, 299, 300, 289, 290, 291};
    protected static short[] levelResourceIds = null;
    protected static short gameSlot = -1;
    protected static boolean lockedMode = false;
    protected boolean busy = false;
    private long animationStartTime;
    private boolean spritesReady;
    private long titleStartTime;
    private static boolean playing = false;
    private static boolean helpShown = false;
    protected static boolean secondaryFlag = false;
    protected static boolean inscribing = false;
    protected static long inscribeStartTime = 0L;
    protected static boolean pendingAction = false;
    protected static boolean openRequested = false;
    protected static short scrollPosition = 0;
    protected static short scrollDirection = 0;
    private static ShortMultiMap pendingItems = new ShortMultiMap();
    protected static int transitionOffset = 0;
    protected static int transitionHeight = 0;
    protected static int transitionWidth = 0;
    protected static int transitionX = 0;
    protected static int transitionY = 0;
    protected static Player musicPlayer = null;
    protected static boolean soundEnabled = true;
    protected static boolean introMusicStarted = false;
    private static long transitionStartTime;

    protected void changeState(byte newState) {
        syncState();
        // leave the current state
        switch (this.state) {
            case 2:
                introSprite.release();
                introSprite = null;
                break;
            case 3:
                logoBackgroundSprite.release();
                logoBackgroundSprite = null;
                logoSprite.release();
                logoSprite = null;
                break;
            case 5:
                titleActive = false;
                break;
            case 9:
            case 19:
            case 20:
            case 31:
                // Records how long the overlay or game screen was open, measured from
                // stateStartTime.
                pausedDuration = System.currentTimeMillis() - stateStartTime;
                if (newState == 12) {
                    // Going back to play, abilityClock is rebuilt from the current time plus the
                    // time just spent in this state.
                    abilityClock = System.currentTimeMillis() + pausedDuration;
                }
                break;
            case 16:
            case 28:
                pausedDuration = 0L;
                break;
            case 17:
                pausedDuration = System.currentTimeMillis() - stateStartTime;
                decodeEndTime = System.currentTimeMillis();
                decodeDone = true;
                break;
            case 22:
                pausedDuration = System.currentTimeMillis() - stateStartTime;
                break;
            case 29:
                inscribing = false;
                // Clears the tile under the player's cell when inscribing ends. cell[1] is the row
                // and cell[0] is the column.
                tileMap.tiles[((GameObjectRegistry) player).cell[1]][((GameObjectRegistry) player).cell[0]] = 0;
                break;
            case 36:
                {
                    clearEffects();
                    addEffect((short) (screenWidth >> 1), (short) ((screenHeight >> 1) - largeFont.height), (short) 134, (short) 0, (short) 2);
                    break;
                }
            case 43:
                // Gives back the slot taken when state 43 was entered.
                releaseSlot(statsSlot);
                break;
            case 44:
                inkSprite.release();
                inkSprite = null;
                break;
            default:
                break;
        }
        // enter the new state
        switch (newState) {
            case 2:
                if (introSprite == null) {
                    introSprite = (SpriteBase) resource.getResource((short) 273, false);
                    introSprite.setListener((Listener) null);
                    introSprite.activate();
                }
                spritesReady = true;
                break;
            case 3:
                playMidi("/midi_babel_dimensions.mid");
                introMusicStarted = true;
                if (logoSprite == null) {
                    logoSprite = (SpriteBase) resource.getResource((short) 272, false);
                    logoSprite.setListener((Listener) null);
                    logoSprite.activate();
                }
                if (logoBackgroundSprite == null) {
                    logoBackgroundSprite = (SpriteBase) resource.getResource((short) 271, false);
                    logoBackgroundSprite.setListener((Listener) null);
                    logoBackgroundSprite.activate();
                }
                spritesReady = true;
                break;
            case 4:
                if (titleSprite == null) {
                    titleSprite = (SpriteBase) resource.getResource((short) 270, false);
                    titleSprite.setListener((Listener) null);
                    titleSprite.activate();
                }
                spritesReady = true;
                screenStartTime = System.currentTimeMillis();
                titleStartTime = System.currentTimeMillis();
                // 400 is Player.STARTED
                if (soundEnabled && menuOptions[0][1] == 183 && musicPlayer.getState() != 400) {
                    playMidi("/midi_el_cuartosello.mid");
                }
                break;
            case 5:
                playing = false;
                helpShown = false;
                titleActive = false;
                if (titleSprite == null) {
                    titleSprite = (SpriteBase) resource.getResource((short) 270, false);
                    titleSprite.setListener((Listener) null);
                    titleSprite.activate();
                }
                if (!soundEnabled) {
                    // Without sound, the music entry is disabled and shows the off label (182).
                    menuEnabled[0][1] = false;
                    menuOptions[0][1] = 182;
                } else if (menuOptions[0][1] == 183) {
                    if (!introMusicStarted) {
                        playMidi("/midi_el_cuartosello.mid");
                    } else {
                        try {
                            musicPlayer.start();
                        } catch (MediaException e) {}
                    }
                }
                menuId = 0;
                menuSelection = 0;
                titleActive = true;
                break;
            case 6:
                // enable the menu entries whose record stores exist
                try {
                    // A store counts as present only if it opens without being created and record
                    // 1 can be read. Any exception disables the entry.
                    RecordStore store = RecordStore.openRecordStore("a", false);
                    store.getRecord(1);
                    store.closeRecordStore();
                    menuEnabled[1][0] = true;
                } catch (Exception e) {
                    menuEnabled[1][0] = false;
                }
                try {
                    RecordStore store = RecordStore.openRecordStore("c", false);
                    store.getRecord(1);
                    store.closeRecordStore();
                    menuEnabled[1][2] = true;
                } catch (Exception e) {
                    menuEnabled[1][2] = false;
                }
                menuId = 1;
                menuSelection = 0;
                break;
            case 7:
                menuId = 2;
                menuSelection = 2;
                break;
            case 8:
                if (player.data[9] != 0) {
                    player.data[9] = 0;
                }
                break;
            case 9:
                {
                    playing = true;
                    helpShown = false;
                    stateStartTime = System.currentTimeMillis();
                    busy = true;
                    if (gameLayer == null) {
                        loadGameLayers();
                    }
                    cursorMoveTime = System.currentTimeMillis();
                    short row = cursor[0];
                    short column = cursor[1];
                    // move the cursor to the first selectable cell if the current one is not selectable
                    if (row == 0 && column == 0 || lockedMode && rowProgress[row] < column
                            || lockedMode && player.data[12] + 2 - 1 < rowProgress[row] && !isCellCompleted((byte) row, (byte) column)
                            || lockedMode && isCellCompleted((byte) row, (byte) column) || levelGrid[row][column] < 0) {
                        int found = 0;
                        for (short r = 0; r < levelGrid.length; r++) {
                            for (short c = 0; c < levelGrid[r].length; c++) {
                                if (levelGrid[r][c] > -1) {
                                    if (!lockedMode) {
                                        cursor[0] = r;
                                        cursor[1] = c;
                                        found = 1;
                                        break;
                                    }
                                    // A row is unlocked when player.data[12] + 1 >=
                                    // rowProgress[r]. For example, with data[12] = 0, only rows
                                    // whose progress is 0 or 1 can take the cursor. Completed
                                    // cells are skipped.
                                    if (player.data[12] + 2 - 1 >= rowProgress[r] && !isCellCompleted((byte) r, (byte) c)) {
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
                    // Three columns are shown at a time (see handleInput), with the cursor kept in
                    // the second one. The value is clamped at 0 for the first column.
                    firstVisibleColumn = (short) (cursor[1] - 1);
                    if (firstVisibleColumn < 0) {
                        firstVisibleColumn = 0;
                    }
                    // Busy-waits, refreshing input, until two seconds have passed since
                    // screenStartTime. The busy flag is held true for that whole time.
                    while (System.currentTimeMillis() - screenStartTime < 2000L) {
                        gameInput.refresh();
                    }
                    busy = false;
                    break;
                }
            case 10:
                openRequested = false;
                break;
            case 12:
                if (this.state == 19 || this.state == 15 || this.state == 25 || this.state == 18) {
                    slideOffset = -(smallFont.height << 1);
                }
                animationStartTime = System.currentTimeMillis();
                loadGameTime = System.currentTimeMillis();
                lastUpdateTime = System.currentTimeMillis();
                if (gameSlot < 0) {
                    gameSlot = acquireSlot();
                }
                break;
            case 13:
                {
                    // The state is already 13 for the whole load, before the common assignment
                    // further down.
                    this.state = newState;
                    short[] savedData = null;
                    // Keeps the player data of a running game so that it carries over into the new
                    // level after the old game is unloaded.
                    if (hasActiveGame()) {
                        savedData = player.data;
                        unloadGame();
                    }
                    bar.setMode((byte) 4);
                    bar.setValue(0);
                    currentLevel = pendingLevel;
                    // pendingLevel is consumed: -1 marks that no level change is queued.
                    pendingLevel = -1;
                    levelResourceId = levelResourceIds[currentLevel];
                    instance.resource.loadRange((short) 181, (short) 181);
                    instance.resource.loadRange((short) 172, (short) 172);
                    instance.resource.loadRange(levelResourceId, levelResourceId);
                    gameInput.refresh();
                    // If loading fails, the rest of the setup is skipped. The state still becomes
                    // 13 below.
                    if (!loadLevel(levelMapIds[currentLevel], gameInput.getViewX(), gameInput.getViewY(), gameInput.getViewWidth(), gameInput.getViewHeight(), this)) {
                        break;
                    }
                    if (savedData != null) {
                        player.data = savedData;
                    }
                    initLevel((short) 1);
                    loadGameLayers();
                    buttonLayer = (TileLayer) resource.getResource((short) 316, false);
                    buttonLayer.init(null, 0, (short) 0, true, true, false, null);
                    buttonLayer.activate();
                    // layout of the in-game panels
                    int panelWidth = gameInput.getViewWidth() / 10 * 9 / 2;
                    leftPanelX = gameInput.getViewWidth() / 4 - panelWidth / 2;
                    leftPanelY = smallFont.height / 2;
                    rightPanelX = 3 * gameInput.getViewWidth() / 4 - (buttonLayer.frameWidth * 3 + smallFont.charWidth * 5) / 2;
                    rightPanelY = smallFont.height / 2;
                    bottomPanelX = leftPanelX;
                    // Puts the bottom panel above the button row, with half a line of margin plus
                    // two text lines.
                    bottomPanelY = gameInput.getViewHeight() - buttonLayer.frameHeight - smallFont.height / 2 - smallFont.height * 2;
                    footerX = gameInput.getViewWidth() / 2 - panelWidth / 2;
                    footerY = gameInput.getViewHeight() - smallFont.height;
                    panelLayer = (TileLayer) resource.getResource((short) 308, false);
                    panelLayer.init(null, 0, (short) 0, true, true, false, null);
                    panelLayer.activate();
                    this.backgroundSprite = (SpriteBase) resource.getResource((short) 269, false);
                    this.backgroundSprite.setListener((Listener) null);
                    this.backgroundSprite.activate();
                    hudLayer = (TileLayer) resource.getResource((short) 312, false);
                    hudLayer.setListener((Listener) null);
                    hudLayer.activate();
                    break;
                }
            case 14:
                helpShown = true;
                playing = false;
                // Keeps helpPage when it lies in 0 .. helpPageCount - 1. It also keeps -1 when
                // there are no pages. Otherwise helpPage restarts at 0.
                if (helpPage <= helpPageCount - 1 && (helpPage >= 0 || helpPageCount <= 0)) {
                    break;
                }
                helpPage = 0;
                break;
            case 15:
                if (this.state == 12) {
                    slideOffset = smallFont.height;
                }
                refreshGameView();
                if (this.state == 17 || this.state == 19) {
                    // shift the timers of the other objects by the paused time
                    int count = tileMap.objects.size;
                    Object[] items = tileMap.objects.items;
                    for (int i = 0; i < count; i++) {
                        if (items[i] != player) {
                            ((SpriteNode) items[i]).lastUpdate += pausedDuration;
                        }
                    }
                }
                // Re-entering 15 from 15 keeps the player's timer. Any other entry restarts it
                // now.
                if (this.state != newState) {
                    player.lastUpdate = System.currentTimeMillis();
                }
                break;
            case 16:
                confirmTime = System.currentTimeMillis();
                if (player.data[8] == 0) {
                    // progressDivisor must not be 0. For example, 100 / 4 gives 25 percent.
                    progressPercent = (short) (100 / progressDivisor);
                    setPlayerMode((byte) 3);
                    break;
                }
                player.lastUpdate = System.currentTimeMillis();
                progressPercent = 100;
                setPlayerMode((byte) 8);
                // A player with data[8] set goes straight on to state 15 at 100 percent.
                changeState((byte) 15);
                break;
            case 17:
                {
                    if (this.state == 12) {
                        slideOffset = smallFont.height;
                    }
                    prepareInventory((short) -1);
                    stateStartTime = System.currentTimeMillis();
                    break;
                }
            case 18:
                accumulatedTime += stateStartTime;
                if (this.state == 12) {
                    slideOffset = smallFont.height;
                }
                break;
            case 19:
                {
                    playing = false;
                    helpShown = false;
                    // The menu entry stays disabled until the player has data[14] > 0 and the
                    // cooldown looked up in the table has elapsed since abilityTime.
                    if (player.data[14] > 0 && System.currentTimeMillis() - abilityTime > lookupValue((short) 43, (short) 6)) {
                        menuEnabled[3][2] = true;
                    } else {
                        menuEnabled[3][2] = false;
                    }
                    // The table value is in seconds. For example, 5 gives a 5000 ms cooldown
                    // measured against abilityClock.
                    int cooldown = lookupValue(levelGrid[0][3], (short) 3) * 1000;
                    if (gameState != 2 && isCellCompleted((byte) 0, (byte) 3) && System.currentTimeMillis() - abilityClock > cooldown) {
                        menuEnabled[3][3] = true;
                    } else {
                        menuEnabled[3][3] = false;
                    }
                    prepareInventory(player.data[18]);
                    // This entry is only offered with no damage and at least two attempts.
                    if (player.damage == 0 && attemptCount >= 2) {
                        menuEnabled[3][1] = true;
                    } else {
                        menuEnabled[3][1] = false;
                    }
                    stateStartTime = System.currentTimeMillis();
                    // On opening a menu, abilityClock switches from a start time to an elapsed
                    // time. The exit branch turns it back into a start time.
                    abilityClock = System.currentTimeMillis() - abilityClock;
                    menuId = 3;
                    menuSelection = 0;
                    break;
                }
            case 20:
                // This entry is disabled while items are still pending.
                if (pendingItems.size > 0) {
                    menuEnabled[4][1] = false;
                } else {
                    menuEnabled[4][1] = true;
                }
                playing = false;
                helpShown = false;
                stateStartTime = System.currentTimeMillis();
                abilityClock = System.currentTimeMillis() - abilityClock;
                menuId = 4;
                menuSelection = 0;
                break;
            case 22:
            case 31:
                stateStartTime = System.currentTimeMillis();
                break;
            case 23:
                pickupTime = System.currentTimeMillis();
                // Picking up ends locked mode.
                lockedMode = false;
                break;
            case 24:
                menuId = 5;
                menuSelection = 1;
                break;
            case 25:
                {
                    if (this.state == 12) {
                        slideOffset = smallFont.height;
                    }
                    player.lastUpdate = System.currentTimeMillis();
                    addEffect((short) (gameInput.getViewWidth() >> 1), (short) (footerY - (bar.height << 1) - largeFont.height), (short) 184, (short) 0, (short) 2);
                    break;
                }
            case 26:
                pendingAction = false;
                break;
            case 28:
                refreshGameView();
                progressPercent = 100;
                break;
            case 29:
                stateStartTime = System.currentTimeMillis();
                if (hudLayer == null) {
                    hudLayer = (TileLayer) resource.getResource((short) 312, false);
                    hudLayer.setListener((Listener) null);
                    hudLayer.activate();
                }
                inscribeStartTime = System.currentTimeMillis();
                break;
            case 33:
                menuId = 6;
                menuSelection = 1;
                break;
            case 34:
                menuId = 7;
                menuSelection = 1;
                break;
            case 35:
                showMessage((short) 142);
                scrollDirection = -1;
                scrollPosition = (short) screenHeight;
                screenStartTime = System.currentTimeMillis();
                returnState = 4;
                break;
            case 36:
                animationStartTime = System.currentTimeMillis();
                transitionStartTime = System.currentTimeMillis();
                transitionHeight = gameInput.getViewHeight();
                transitionWidth = gameInput.getViewWidth();
                transitionX = gameInput.getViewX();
                transitionY = gameInput.getViewY();
                transitionOffset = transitionHeight;
                // state is set here too. Because state already equals newState, the returnState
                // check below sees this value.
                this.state = newState;
                break;
            case 37:
                animationStartTime = System.currentTimeMillis();
                transitionStartTime = System.currentTimeMillis();
                transitionHeight = gameInput.getViewHeight();
                transitionWidth = gameInput.getViewWidth();
                transitionX = gameInput.getViewX();
                transitionY = gameInput.getViewY();
                // The slide starts from the bottom only when returning to state 6, and fully open
                // otherwise.
                if (returnState == 6) {
                    transitionOffset = transitionHeight;
                } else {
                    transitionOffset = 0;
                }
                this.state = newState;
                break;
            case 38:
                {
                    InputStream resourceAsStream = getClass().getResourceAsStream("/custom.txt");
                    textBuffer.setLength(0);
                    try {
                        int read;
                        // If the resource is missing, the read throws, the exception is swallowed
                        // and textBuffer stays empty.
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
                    instance.state = 38;
                    break;
                }
            case 39:
                // wait until the options screen of the MIDlet is closed
                waitingForOptions = true;
                FourthSealMIDlet.instance.showOptions();
                // Blocks the calling thread, polling every two seconds, until waitingForOptions is
                // cleared elsewhere. Input stays unserviced until then.
                while (waitingForOptions) {
                    try {
                        Thread.sleep(2000L);
                    } catch (Exception e) {}
                }
                gameInput.refresh();
                // Runs the download synchronously (40 goes on to 41, which goes on to 5). The
                // state is then forced to 5 directly, so the enter code for 5 is not run a second
                // time here.
                changeState((byte) 40);
                newState = 5;
                this.state = 5;
                break;
            case 40:
                {
                    HttpConnection connection = null;
                    InputStream stream = null;
                    try {
                        this.state = 40;
                        textBuffer.setLength(0);
                        // the first line of url.txt holds the address
                        InputStream resourceAsStream = instance.getClass().getResourceAsStream("/url.txt");
                        // Stops at end of stream, at a zero byte or at a newline (10), so only the
                        // first line becomes the address. Each byte is taken as one char with no
                        // charset decoding.
                        for (int read = resourceAsStream.read(); read > 0 && read != 10; read = resourceAsStream.read()) {
                            textBuffer.append((char) read);
                        }
                        resourceAsStream.close();
                        resourceAsStream = null;
                        prepareRequest(0);
                        textBuffer.append("?key=");
                        textBuffer.append(FourthSealMIDlet.instance.keyField.getString());
                        // loadResult is 1 on success, 3 if any exception occurs, and keeps a
                        // negative value returned by readStream.
                        loadResult = 1;
                        connection = (HttpConnection) Connector.open(textBuffer.toString());
                        stream = connection.openInputStream();
                        if (stream != null) {
                            // Any non-negative result from readStream is normalised to 1.
                            loadResult = resource.readStream((byte) 1, stream, this);
                            if (loadResult > -1) {
                                loadResult = 1;
                            }
                        }
                        connection.close();
                        connection = null;
                    } catch (Exception e) {
                        e.printStackTrace();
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
                    changeState((byte) 41);
                    break;
                }
            case 41:
                this.state = 41;
                gameInput.refresh();
                // Shows the result screen for four seconds before going back to the title.
                waitFor(4000L);
                changeState((byte) 5);
                break;
            case 43:
                stateStartTime = System.currentTimeMillis();
                statsSlot = acquireSlot();
                break;
            case 44:
                if (inkSprite == null) {
                    inkSprite = (SpriteBase) resource.getResource((short) 276, false);
                    inkSprite.setListener((Listener) null);
                    inkSprite.activate();
                }
                spritesReady = true;
                break;
            default:
                break;
        }
        // overlay states do not become the state to return to
        if (this.state != 20 && this.state != 19 && this.state != 3 && this.state != 14 && this.state != 31 && this.state != 9
                && this.state != 22 && this.state != 10 && this.state != 11) {
            returnState = this.state;
        }
        this.state = newState;
        // These states redraw at once after the switch.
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
                gameInput.refresh();
                break;
            default:
                break;
        }
    }

    /**
     * direction 2 moves up and 8 moves down. The selection wraps within minValue .. maxValue - 1.
     * For example, with min 0 and max 4, moving up from 0 gives 3.
     */
    protected void moveSelection(int direction, byte maxValue, byte minValue)
    {
        byte current = this.menuSelection;

        if (direction == 2)
        {
            this.menuSelection--;
        }
        else if (direction == 8)
        {
            this.menuSelection++;
        }

        // wrap around
        if (this.menuSelection < minValue)
        {
            this.menuSelection = (byte)(maxValue - 1);
        }
        else if (this.menuSelection >= maxValue)
        {
            this.menuSelection = minValue;
        }

        if (current != this.menuSelection) {

            current = this.menuSelection;

            // A redraw is requested only when the selection actually changed.
            this.gameInput.refresh();

        }
    }

    protected boolean skipBlockedCells(int rowStep, int columnStep) {

        boolean changed = true;

        // column movement
        if (rowStep == 0)
        {
            short start = cursor[1];

            while (levelGrid[cursor[0]][cursor[1]] < 0)
            {
                cursor[1] += columnStep;

                if (cursor[1] == levelGrid[cursor[0]].length || cursor[1] < 0) {

                    cursor[1] = (short)(start - columnStep);

                    return false;
                }
            }

            return changed;
        }

        // row movement
        short start = cursor[0];

        while (levelGrid[cursor[0]][cursor[1]] < 0)
        {
            cursor[0] += rowStep;

            if (cursor[0] == levelGrid.length || cursor[0] < 0) {

                cursor[0] = (short)(start - rowStep);

                changed = false;
                break;
            }
        }

        return changed;
    }

    /**
     * Keys act on release. Key 9 is the only one handled on press.
     */
    protected void handleInput(int key, boolean pressed) {

        short previousRow = cursor[0];
        short previousColumn = cursor[1];

        if (!pressed) {

            // Set to 0 when a move hits an edge and nothing changed, so no redraw is needed.
            int redraw = 1;

            switch (key)
            {
                case 1:
                    if (!lockedMode) {
                        changeState((byte) 22);
                    }
                    break;
                case 2:
                    if (!lockedMode) {
                        cursor[1]--;
                        if (cursor[1] < 0) {
                            cursor[1] = 0;
                            redraw = 0;
                        }
                        if (!lockedMode) {
                            boolean moved = skipBlockedCells(0, -1);
                            // A redraw is still needed if skipping blocked cells moved the cursor,
                            // even after clamping at the edge.
                            redraw = redraw == 0 && !moved ? 0 : 1;
                        }
                    }
                    break;
                case 3:
                    if (!lockedMode) {
                        changeState((byte) 14);
                    }
                    break;
                case 4:
                    if (cursor[0] > 0) {
                        cursor[0]--;
                    }
                    if (!lockedMode) {
                        skipBlockedCells(-1, 0);
                    }
                    break;
                case 5:
                    if (lockedMode) {
                        changeState((byte) 33);
                    }
                    break;
                case 6:
                    cursor[0]++;
                    // rowValues.length bounds the rows, so it must match levelGrid.length.
                    if (cursor[0] >= rowValues.length) {
                        cursor[0] = (short) (rowValues.length - 1);
                        redraw = 0;
                    }
                    if (!lockedMode) {
                        skipBlockedCells(1, 0);
                    }
                    break;
                case 7:
                    showMessage((short) 139);
                    scrollPosition = 0;
                    scrollDirection = -2;
                    changeState((byte) 31);
                    break;
                case 8:
                    if (!lockedMode) {
                        cursor[1]++;
                        if (cursor[1] >= levelGrid[cursor[0]].length) {
                            cursor[1]--;
                            redraw = 0;
                        }
                        if (!lockedMode) {
                            boolean moved = skipBlockedCells(0, 1);
                            redraw = redraw == 0 && !moved ? 0 : 1;
                        }
                    }
                    break;
                case 10:
                case 11:
                    if (!lockedMode) {
                        // Back returns to the previous screen. If that was the inscribing state
                        // 29, back goes to play state 12 instead, because 29's exit code clears
                        // the player's tile.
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
            while (again != 0) {
                again = 0;
                if (lockedMode) {
                    // In locked mode the column is always the row's progress. Rows that are
                    // already full or not yet unlocked are skipped upward for key 4 and downward
                    // otherwise.
                    cursor[1] = (short) rowProgress[cursor[0]];
                    if (cursor[1] != levelGrid[cursor[0]].length && player.data[12] + 2 - 1 >= rowProgress[cursor[0]]) {
                        continue;
                    }
                    if (key == 4) {
                        cursor[0]--;
                        if (cursor[0] < 0) {
                            // Running off the grid restores the position from before the key,
                            // which ends the loop.
                            cursor[0] = previousRow;
                            cursor[1] = previousColumn;
                            again = 0;
                            continue;
                        }
                        again = 1;
                        continue;
                    }
                    cursor[0]++;
                    if (cursor[0] == levelGrid.length) {
                        cursor[0] = previousRow;
                        cursor[1] = previousColumn;
                        again = 0;
                        continue;
                    }
                    again = 1;
                    continue;
                }
                if (cursor[0] < 0) {
                    cursor[0] = (short) (byte) levelGrid.length;
                    redraw = 0;
                    again = 1;
                }
                if (cursor[1] < firstVisibleColumn) {
                    redraw = 1;
                }
                // Leaving the three visible columns forces the view to scroll.
                if (cursor[1] >= firstVisibleColumn + 3) {
                    redraw = 1;
                }
                // Vertical moves into a shorter row clamp the column to that row's last cell and
                // check again.
                if (key != 4 && key != 6 || cursor[1] < levelGrid[cursor[0]].length) {
                    continue;
                }
                cursor[1] = (short) (levelGrid[cursor[0]].length - 1);
                again = 1;
            }

            if (redraw != 0) {
                cursorMoveTime = System.currentTimeMillis();
                // Sets a flag on the cursor alongside the time of the move.
                cursor[2] = 1;
                // Keeps the cursor in the second visible column, or the first when it is at column
                // 0.
                firstVisibleColumn = (short) (cursor[1] - 1);
                if (firstVisibleColumn < 0) {
                    firstVisibleColumn = 0;
                }
                gameInput.refresh();
            }
        }
        else if (key == 9)
        {
            changeState((byte) 10);
        }
    }
}
