package com.quarotix.j2me.games.isomummy;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.Level;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.graphics.TextRenderer;
import com.quarotix.j2me.games.world.ObjectPool;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Handles one-time initialization of the Iso Mummy game.
 * <p>
 * Opens the {@code /0.bw} resource file, loads the game's elements, texts
 * and settings into {@link GameScreen}, and starts the game thread.
 * </p>
 */
public class GameInitializer {

    /**
     * Sound ids handed to the sound manager during setup; released afterwards.
     */
    protected static short[] soundIds = new short[3];

    /**
     * Default constructor.
     */
    public GameInitializer() {

    }

    /**
     * Main initialization sequence called once by the MIDlet at startup.
     * <p>
     * Opens the resources, sets up the shared state, loads the progress bar
     * and background, and calls
     * {@link #loadGame(Listener, GameScreen)} to complete game
     * setup. Starts the game thread on success.
     * </p>
     *
     * @param canvas    the drawing canvas to bind the game to
     * @param midlet    the parent MIDlet reference
     * @param screen    the game screen that will own the game thread
     *
     * @return {@code true} if initialization completed successfully
     */
    public boolean initialize(GameInput canvas, IsoMummyMIDlet midlet, GameScreen screen) {
        boolean ok = true;
        try {
            String path = "/0.bw";
            // A failure to open or index the file only clears ok; the code below still
            // dereferences GameScreen.resources, so a null source throws there.
            GameScreen.resources = ResourceStore.getInstance(path);
            GameScreen.resources.loadIndex();

        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }
        GameScreen.input = canvas;
        GameScreen.midlet = midlet;
        // These tables are created even when loading fails, so later state code does not hit null
        // arrays.
        GameScreen.eventQueue = new byte[15][2];
        GameScreen.timers = new long[11];

        for (int i = 0; i < GameScreen.timers.length; i++) {
            GameScreen.timers[i] = -1;
        }

        canvas.repaint();
        canvas.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
        GameScreen.resources.readString((short) 25, false, GameScreen.textBuf);
        GameScreen.messageText = GameScreen.textBuf.toString();

        // The state changes before loading so the progress updates below are shown on the loading
        // screen.
        GameScreen.switchState((byte) 1);

        if (ok) {
            GameScreen.menuItems = new short[4][];
            GameScreen.menuItems[0] = new short[4];
            GameScreen.menuItems[1] = new short[3];
            GameScreen.menuItems[2] = new short[3];
            GameScreen.menuItems[3] = new short[4];

            GameScreen.topBarEl = (TileLayer) GameScreen.resources.loadResource((short) 71, false);
            GameScreen.topBarEl.canAccept((Listener) null);
            GameScreen.topBarEl.dispose();
            // The bar uses sheet 71, which is also loaded just above as topBarEl; build loads
            // and releases the sheet on its own.
            GameScreen.progressBar = new ProgressBar((short) 71, (short) 0, (short) 0, (short) 1, (byte) 1);
            // The bar is half the screen width, which must be at least ten tiles wide or the
            // framed build divides by zero.
            GameScreen.progressBar.build((short) 100, (short) (canvas.getWidth() / 2), (byte) 0, true, (byte) 100, (byte) 100, (byte) 100);

            GameScreen.textRenderer = (TextRenderer) GameScreen.resources.loadResource((short) 62, false);
            GameScreen.textRenderer.canAccept((Listener) null);
            GameScreen.textRenderer.dispose();
            System.gc();
            GameScreen.getInstance().setProgress(0);
            // The game screen is passed both as progress listener and as owner.
            ok = loadGame(screen, screen);
        }
        GameScreen.gameOver = ok;
        // stateStack and stackTop are reset even on failure; the thread is started only when
        // every step succeeded.
        GameScreen.stateStack = new byte[6];
        GameScreen.stackTop = -1;
        if (ok) {
            screen.thread = new Thread(screen);
            screen.thread.start();
        }
        return ok;
    }

    /**
     * Loads the remaining game assets, settings and texts, reporting the
     * loading progress (0-100) to the game screen.
     *
     * @param progressListener listener for loading progress updates
     * @param screen             the owning game screen
     *
     * @return {@code true} if loading completed successfully
     */
    protected boolean loadGame(Listener progressListener, GameScreen screen) {
        boolean ok = true;
        try {
            GameScreen.getInstance().setProgress(5);
            // This runs inside the try, so a RecordStoreException aborts the whole load and
            // returns false.
            ensureLevelStore();
            // Font.getFont(32, 0, 8) is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL.
            GameScreen.hudFont = Font.getFont(32, 0, 8);
            GameScreen.menuItems[0][0] = 31;
            GameScreen.menuItems[0][1] = 38;
            GameScreen.menuItems[0][2] = 30;
            GameScreen.menuItems[0][3] = 8;
            GameScreen.menuItems[1][0] = 9;
            GameScreen.menuItems[1][1] = 42;
            GameScreen.menuItems[1][2] = 29;
            GameScreen.menuItems[2][0] = 9;
            GameScreen.menuItems[2][1] = 42;
            GameScreen.menuItems[2][2] = 29;

            GameScreen.getInstance().setProgress(15);
            readSoundSetting();
            GameScreen.updateSoundMenu();
            GameScreen.menuItems[3][0] = 15;
            GameScreen.menuItems[3][1] = 2;
            GameScreen.menuItems[3][2] = 35;
            GameScreen.menuItems[3][3] = 4;
            GameScreen.getInstance().setProgress(25);
            GameScreen.mummyEl = (TileLayer) GameScreen.resources.loadResource((short) 60, false);
            GameScreen.mummyEl.canAccept((Listener) null);
            GameScreen.mummyEl.dispose();
            GameScreen.mummyEl.computePercents(40);

            GameScreen.getInstance().setProgress(35);
            // createPool only reads GameScreen.LEVELS_A and LEVELS_B, so it must run after those
            // are set and before the grid layer uses the ObjectPool.
            createPool();
            GameScreen.background = (Level) GameScreen.resources.loadResource((short) 57, false);
            GameScreen.background.state.activate((Listener) null);
            GameScreen.background.load(null, true, true, true, (byte) 3, (byte) 16);
            GameScreen.background.dispose();
            // loadPlayer and locateExit read board, so both must stay after this assignment.
            GameScreen.board = GameScreen.background.boards[0];
            GameScreen.getInstance().setProgress(45);
            GameScreen.background.addObject(GameScreen.mummyEl);

            GameObjectRegistry[] layers = GameScreen.background.findByType((short) 1);

            GameScreen.getInstance().setProgress(55);
            if (layers != null) {
                TileLayer[] elements = new TileLayer[layers.length];
                for (int i = 0, limit = layers.length; i < limit; i++) {
                    elements[i] = (TileLayer) layers[i];
                    elements[i].computePercents(40);
                    // itemNames is sized from the element with id 72; if none is found,
                    // loadItemNames throws on a null blockEl.
                    if (elements[i].getFlags() == 72) {
                        GameScreen.blockEl = elements[i];

                        GameScreen.itemNames = new String[GameScreen.blockEl.layerWidths.length];

                    }
                }
            }

            System.gc();

            loadItemNames();

            layers = null;
            GameScreen.getInstance().setProgress(65);

            // The trap timers form a fixed table of 10 rows of 57 entries.
            GameScreen.effects = new int[10][57];

            GameScreen.bigTextRenderer = (TextRenderer) GameScreen.resources.loadResource((short) 63, false);
            GameScreen.bigTextRenderer.canAccept((Listener) null);
            GameScreen.bigTextRenderer.dispose();
            GameScreen.getInstance().setProgress(75);
            loadPlayer();
            GameScreen.getInstance().setProgress(85);
            System.gc();
            loadHector();
            GameScreen.getInstance().setProgress(95);
            GameScreen.textBuf.setLength(0);
            GameScreen.resources.readString((short) 13, false, GameScreen.textBuf);
            GameScreen.gameTitle = GameScreen.textBuf.toString();
            GameScreen.textBuf.delete(0, GameScreen.textBuf.length());
            GameScreen.resources.readString((short) 39, false, GameScreen.textBuf);
            GameScreen.scoreLabel = GameScreen.textBuf.toString();
            GameScreen.textBuf.delete(0, GameScreen.textBuf.length());
            GameScreen.resources.readString((short) 23, false, GameScreen.textBuf);
            GameScreen.timeLabel = GameScreen.textBuf.toString();
            GameScreen.textBuf.setLength(0);
            GameScreen.getInstance().setProgress(100);
            loadMusic();
            GameScreen.slotUsed = new boolean[15];
            // loadSounds clears soundIds, so a second initialization would throw a
            // NullPointerException there.
            loadSounds();
            // locateExit needs the grid and blocks loaded; if no cell holds 4, exitPiece stays
            // unset and the last line throws.
            locateExit();
            System.gc();
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Loads item name strings from the block element resource and stores
     * them in the static {@link GameScreen#itemNames} array for menu display.
     */
    protected static void loadItemNames() {
        // The last frame group is skipped, so itemNames gets one entry fewer than there are frame
        // groups; layerWidths must have at least that many entries.
        int limit = GameScreen.blockEl.frameCounts.length - 1;
        for (int i = 0; i < limit; i++) {
            GameScreen.resources.readString(GameScreen.blockEl.layerWidths[i], false, GameScreen.nameBuf);
            GameScreen.itemNames[i] = GameScreen.nameBuf.toString();
        }
    }

    /**
     * Loads the Hector element (resource 61), prepares its frames and adds it
     * to the grid layer.
     */
    private static final void loadHector() {

        GameScreen.hectorEl = (TileLayer) GameScreen.resources.loadResource((short) 61, false);
        GameScreen.hectorEl.state.activate((Listener) null);
        for (short i = 0; i < GameScreen.hectorEl.frameCounts.length; i++) {
            GameScreen.hectorEl.checkCollision(null, 0, i, true, true, false, null);
        }
        GameScreen.hectorEl.dispose();
        GameScreen.hectorEl.computePercents(40);
        GameScreen.background.addObject(GameScreen.hectorEl);
    }

    /**
     * Loads the sound track resource.
     */
    private static final void loadMusic() {

        GameObjectRegistry soundTrack = GameScreen.resources.loadResource((short) 59, false);
        soundTrack.canAccept((Listener) null);
    }

    /**
     * Loads the player element, adds it to the grid layer, creates its
     * movement tracker and finds the player's start cell (value 3) in the
     * level grid.
     */
    private static final void loadPlayer() {

        GameScreen.playerEl = (TileLayer) GameScreen.resources.loadResource((short) 45, false);
        GameScreen.playerEl.state.activate((Listener) null);
        for (short i = 0; i < GameScreen.playerEl.frameCounts.length; i++) {
            GameScreen.playerEl.checkCollision(null, 0, i, true, true, false, null);
        }
        GameScreen.playerEl.dispose();
        // The anchors of the four cells of the first group are shifted by 10.
        GameScreen.playerEl.cellCounts[0][0] += 10;
        GameScreen.playerEl.cellCounts[0][1] += 10;

        GameScreen.playerEl.cellCounts[0][2] += 10;
        GameScreen.playerEl.cellCounts[0][3] += 10;

        GameScreen.playerEl.computePercents(40);
        GameScreen.background.addObject(GameScreen.playerEl);
        GameScreen.player = new SpriteNode(GameScreen.playerEl);
        GameScreen.player.data = GameScreen.playerEl.layerWidths;
        GameScreen.player.slot = GameScreen.playerEl.layerIndex;
        // code is the pixels per animation frame; a property of 2, 24 px tiles and 8 frames
        // give 6.
        GameScreen.player.code = (short) (GameScreen.player.data[6] * GameScreen.board.tileWidth / GameScreen.player.parent.frameCounts[GameScreen.player.row][GameScreen.player.col]);
        int height = GameScreen.board.cellValues.length;
        int width = GameScreen.board.cellValues[0].length;

        boolean found = false;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The search stops at the first 3 in row-major order; if none is found, startCol
                // and startRow keep their old values.
                if (GameScreen.board.cellValues[y][x] == 3) {
                    GameScreen.startCol = (byte) x;
                    GameScreen.startRow = (byte) y;

                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
    }

    /**
     * Finds the first cell with value 4 in the level grid and makes its
     * block the active block, set to its last frame.
     */
    private static final void locateExit() {
        int height = GameScreen.board.cellValues.length;
        int width = GameScreen.board.cellValues[0].length;

        boolean found = false;
        for (byte y = ((byte) 0); y < height; y++) {
            for (byte x = 0; (x < width); x++) {
                if ((GameScreen.board.cellValues[y][x] == 4)) {
                    GameScreen.exitPiece = GameScreen.pieceAt(x, y);
                    GameScreen.exitPiece.parent.computePercents(40);
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        // The block starts on the last frame of group 0, animation 0.
        GameScreen.exitPiece.phase = GameScreen.exitPiece.parent.frameCounts[0][0] - 1;
    }

    /**
     * Empty hook called after initialization.
     */
    public void prepare() {
    }

    /**
     * Makes sure the "level" record store exists and holds a record, then
     * loads the high scores.
     */
    private void ensureLevelStore() throws RecordStoreException {
        boolean createStore = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("level", true);
            // An existing store with no records is treated like a missing one, and a single empty
            // record is added.
            if (rs.getNumRecords() == 0) {
                createStore = true;
            }
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {

            // Any failure to open the store leads to a second attempt, and an exception there
            // reaches loadGame.
            createStore = true;
        }
        if (createStore) {

            RecordStore rs = RecordStore.openRecordStore("level", true);
            byte[] empty = new byte[0];
            rs.addRecord(empty, 0, empty.length);
            rs.closeRecordStore();
            rs = null;
            GameScreen.loadHighScores();
        } else {
            GameScreen.loadHighScores();
        }
    }

    /**
     * Sizes the {@link ObjectPool} from the largest spans in
     * {@link GameScreen#LEVELS_A} and {@link GameScreen#LEVELS_B}.
     */
    protected static final void createPool() {
        int maxSize = 0;
        int maxTile = 0;
        for (int i = 0, limit = GameScreen.LEVELS_A.length; i < limit; i++) {
            // LEVELS_B is indexed with LEVELS_A' length, so it must have at least as many entries.
            if (maxSize < GameScreen.LEVELS_A[i][0]) {
                maxSize = GameScreen.LEVELS_A[i][0];
            }
            if (maxSize < GameScreen.LEVELS_B[i][0]) {
                maxSize = GameScreen.LEVELS_B[i][0];
            }
            int span = GameScreen.LEVELS_A[i][1] + GameScreen.LEVELS_A[i][2];
            if (maxTile < span) {
                maxTile = span;
            }
            span = GameScreen.LEVELS_B[i][1] + GameScreen.LEVELS_B[i][2];
            if (maxTile < span) {
                maxTile = span;
            }
        }
        // The size is the largest first entry plus the largest sum of second and third entries; 5
        // and 3+4 give 12.
        GameScreen.pool = new ObjectPool((short) (maxTile + maxSize));
    }

    /**
     * Hands the sound manager its sound ids and releases the buffer.
     */
    private static final void loadSounds() {
        soundIds[0] = 46;
        soundIds[1] = 48;
        soundIds[2] = 47;
        GameScreen.sound.loadPlayers(soundIds);
        soundIds = null;
    }

    /**
     * Reads the saved sound on/off preference from the "SOUND" record
     * store and applies it to {@link GameScreen#soundOn}.
     * <p>
     * If no record exists or an error occurs, the setting is left unchanged.
     * </p>
     */
    private static final void readSoundSetting() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SOUND", true);
            if (rs.getNumRecords() != 0) {
                // Only record 1 is read, and its first byte holds the flag in DataOutput boolean
                // form.
                byte record[] = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);
                DataInputStream dis = new DataInputStream(bais);
                GameScreen.soundOn = dis.readBoolean();
            }

            // Any exception, including on close, is ignored and keeps the current soundOn value.
            rs.closeRecordStore();
            rs = null;
        } catch (Exception e) {
        }
    }

}
