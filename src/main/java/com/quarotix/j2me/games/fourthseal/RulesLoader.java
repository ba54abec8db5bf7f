package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.TextGlyphs;
import com.quarotix.j2me.games.engine.TileLayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;

/**
 * Loads FourthSeal: opens the archive named by the MIDlet ({@code /gamerules.bin}), fills the
 * fields of {@link FourthSealGame} that the game reads and sets nowhere itself, drives the loading
 * bar through the game's Listener methods and starts the game thread.
 * <p>
 * The tables stand in page 0 of the archive, which no resource id asks for: first the level
 * tables that {@link #load(InputStream, Listener)} reads (again after the game dropped them), then
 * the tables read once at start. Each table is a short count followed by its values; a table of
 * rows is a short row count followed by the rows, and a row count of -1 stands for a null row.
 * </p>
 */
public class RulesLoader {

    /**
     * Start sequence, called by the MIDlet once the canvas is on screen.
     *
     * @return {@code true} if everything loaded and the game thread was started
     */
    public boolean load(GameInput canvas, FourthSealMIDlet midlet, String path, FourthSealGame game) {
        // A failed index load only clears ok: the fields below are still set, but no archive data
        // is read and no thread starts.
        boolean ok = true;
        try {
            game.textFormatter = ResourceStore.getInstance(path);
            game.textFormatter.loadIndex();
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }
        game.canvas = canvas;
        game.midlet = midlet;
        FourthSealGame.textBuffer = new StringBuffer();
        FourthSealGame.logBuffer = new StringBuffer();
        // enqueue and dequeue wrap their indices at 14, so the key queue holds 15 pairs.
        FourthSealGame.keyEvents = new byte[15][2];
        // Font.getFont(32, 0, 8) is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL.
        FourthSealGame.systemFont = Font.getFont(32, 0, 8);
        FourthSealGame.bodyFont = FourthSealGame.systemFont;
        FourthSealGame.mainFont = FourthSealGame.systemFont;
        // Text 253 is shown above the bar while loading (states 0, 1 and 13).
        game.textFormatter.readString((short) 253, false, FourthSealGame.textBuffer);
        game.dialogText = FourthSealGame.textBuffer.toString();
        // Only the first SegmentedBar sets the sheet for every bar, so this one takes the ids the
        // game gives its enemy bar.
        game.bar = new SegmentedBar((short) 315, (short) 0, (short) 1, (short) 0, (byte) 5);
        game.changeState((byte) 0);
        if (ok) {
            // In state 0 the game builds the bar from the maximum and moves to state 1.
            game.setMaximum(100);
            try {
                // A second stream on the same archive. The level tables come first and the tables
                // read once follow, so these reads must come after load(in, game) and keep this
                // order.
                DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(path));
                ok = load(in, game);
                FourthSealGame.menuTexts = readTable(in);
                // One flag row per menu text row, each a short count followed by that many
                // booleans.
                game.menuEnabled = new boolean[FourthSealGame.menuTexts.length][];
                for (int i = 0; i < game.menuEnabled.length; i++) {
                    game.menuEnabled[i] = new boolean[in.readShort()];
                    for (int j = 0; j < game.menuEnabled[i].length; j++) {
                        game.menuEnabled[i][j] = in.readBoolean();
                    }
                }
                FourthSealGame.labelKeys = readTable(in);
                FourthSealGame.labelKeyRefs = readTable(in);
                FourthSealGame.sequenceCells = readTable(in);
                FourthSealGame.itemStats = readTable(in);
                FourthSealGame.soundIds = readShorts(in);
                FourthSealGame.dropTileIds = readShorts(in);
                FourthSealGame.teleportTileIds = readShorts(in);
                FourthSealGame.goalTileIds = readShorts(in);
                FourthSealGame.levelOrder = readShorts(in);
                FourthSealGame.attackTable = readShorts(in);
                FourthSealGame.altDefs = readShorts(in);
                // Effect rows take seven values each; only their count is stored.
                FourthSealGame.effectRows = new short[in.readShort()][7];
                // A negative time marks a timer slot as free.
                FourthSealGame.cooldownTimes = new long[in.readShort()];
                for (int i = 0; i < FourthSealGame.cooldownTimes.length; i++) {
                    FourthSealGame.cooldownTimes[i] = -1L;
                }
                FourthSealGame.carriedItems = readBytes(in);
                FourthSealGame.actionTracks = readBytes(in);
                FourthSealGame.midiPaths = new String[in.readShort()];
                for (int i = 0; i < FourthSealGame.midiPaths.length; i++) {
                    FourthSealGame.midiPaths[i] = in.readUTF();
                }
                FourthSealGame.resultCode = in.readInt();
                FourthSealGame.weaponId = in.readShort();
                in.close();
                // Progress runs 20 and 40 inside the level load, then 60 after the start tables,
                // 80 after the fonts and 100 at the end.
                game.setProgress(60);
                FourthSealGame.textGlyphs = (TextGlyphs) loadObject(game, (short) 257);
                FourthSealGame.font = (TextGlyphs) loadObject(game, (short) 258);
                FourthSealGame.hudFont = (TextGlyphs) loadObject(game, (short) 259);
                game.setProgress(80);
                game.hintPanel = (TileLayer) loadObject(game, (short) 302);
                // Text 254 is shown while a download runs (state 40).
                game.textFormatter.readString((short) 254, false, FourthSealGame.textBuffer);
                game.hintText = FourthSealGame.textBuffer.toString();
                game.setProgress(100);
            } catch (Exception e) {
                ok = false;
                e.printStackTrace();
            }
        }
        if (ok) {
            // A resumed MIDlet does not load again once the rules are in.
            game.finished = true;
            // The thread starts only when every step succeeded; on failure load returns false and
            // starts no thread.
            game.gameThread = new Thread(game);
            game.gameThread.start();
        }
        return ok;
    }

    /**
     * Reads the level tables from the archive stream, skipping the archive's page header. Called
     * by the start sequence and by FourthSealGame.startLevel once those tables were dropped.
     *
     * @param listener told the progress, or {@code null}
     * @return {@code true} if the tables were read
     */
    public boolean load(InputStream stream, Listener listener) {
        boolean ok = true;
        try {
            DataInputStream in = new DataInputStream(stream);
            // Three bytes and the total length, the page count and the page offsets, then the
            // length field of page 0 (0: stored as is).
            in.skipBytes(7);
            // readShort takes the page count n, then 4 bytes per offset plus the 2 length bytes
            // are skipped. With n = 3, 14 bytes follow the count, so page 0's data starts at byte
            // 7 + 2 + 14 = 23.
            in.skipBytes(in.readShort() * 4 + 2);
            // The read order below is the archive layout; moving one read shifts every later one.
            // A read past the end of the stream throws and leaves ok false.
            FourthSealGame.ruleData = readShorts(in);
            FourthSealGame.cellTable = readTable(in);
            FourthSealGame.freeRows = readBytes(in);
            FourthSealGame.startFreeRows = readBytes(in);
            FourthSealGame.groupNameIds = readShorts(in);
            FourthSealGame.placedCells = readTable(in);
            if (listener != null) {
                listener.setProgress(20);
            }
            // The bonus table has one more level: a count, then that many tables in readTable
            // form.
            FourthSealGame.bonusTable = new short[in.readShort()][][];
            for (int i = 0; i < FourthSealGame.bonusTable.length; i++) {
                FourthSealGame.bonusTable[i] = readTable(in);
            }
            FourthSealGame.keySequences = readTable(in);
            FourthSealGame.comboSequences = readTable(in);
            FourthSealGame.chapterLines = readTable(in);
            FourthSealGame.chapterEvents = readTable(in);
            if (listener != null) {
                listener.setProgress(40);
            }
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * If loadResource returns null, the canAccept call throws NullPointerException, which the
     * start sequence treats as a failed load.
     */
    private static GameObjectRegistry loadObject(FourthSealGame game, short id) {
        GameObjectRegistry object = game.textFormatter.loadResource(id, false);
        object.canAccept(null);
        return object;
    }

    private static short[] readShorts(DataInputStream in) throws IOException {
        // Any negative count, not only -1, gives a null array; the count is a short, so at most
        // 32767 values.
        short count = in.readShort();
        if (count < 0) {
            return null;
        }
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static short[][] readTable(DataInputStream in) throws IOException {
        // A negative row count here is not a null table: it throws NegativeArraySizeException,
        // which the callers catch as a failed load.
        short[][] rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = readShorts(in);
        }
        return rows;
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        // Unlike readShorts, there is no null form; readFully throws EOFException if the stream
        // ends before count bytes.
        byte[] values = new byte[in.readShort()];
        in.readFully(values);
        return values;
    }
}
