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
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class FourthSealGame extends GameScene implements Runnable, Listener {

    protected static final byte
            KEY_BACK = -11;
    protected static final char
            CHEAT_KEY = '4';

    protected static byte gameMode = 0;
    protected static byte[][] byteGrid = null;
    protected static int frameCounter = 0;
    // Rule records loaded from /gamerules.bin.
    protected static short[] ruleData = null;
    protected static short[][] cellTable = null;
    protected static byte[] freeRows = null;
    protected static byte[] stateFlags = null;
    protected static short[] flags = null;
    protected static short[][] occurrenceGrid = null;
    protected static short[][] cellData = null;
    protected static short[][][] bonusTable = null;
    protected static short[] itemCounts = null;
    protected static short[][] eventTable = null;
    protected static Level scene = null;
    protected static TileMap board = null;
    protected static byte[][] boardBackup = null;
    protected static SpriteNode hero = null;
    protected static TileLayer bossSprite = null;
    protected static short[][][] dropSlots = null;
    protected static byte[] dropCounts = null;
    protected static short[][] goalTiles = null;
    protected static SpriteNode[] enemies = null;
    protected static SpriteNode target = null;
    protected static short[][] boardCells = null;
    protected static short[][] animTable = null;
    protected static boolean[] keyHeld = null;
    protected static boolean[] keyPressed = null;
    protected static int halfWidth = 0;
    protected static int halfHeight = 0;
    protected static short[] dirtyRect = new short[2];
    protected static FourthSealGame instance = null;
    protected byte screenMode = -1;
    protected ResourceStore textFormatter = null;
    protected boolean released = false;
    // Viewport dimensions.
    protected static int viewX = 0;
    protected static int viewY = 0;
    protected static int screenWidth = 0;
    protected static int screenHeight = 0;
    protected SpriteBase confirmPanel = null;
    protected TileLayer arrowSprite = null;
    protected TileLayer hintPanel = null;
    protected static TextGlyphs bodyFont2 = null;
    protected static TextGlyphs font = null;
    protected static TextGlyphs hudFont = null;
    protected static short[][] colorTable = null;
    protected boolean[][] enabledCells = null;
    protected TileLayer cellSprite = null;
    protected TileLayer boardPanel = null;
    SegmentedBar bounds = null;
    protected short[] cursor = null;
    protected SpriteBase cursorIcon = null;
    protected static StringBuffer textBuffer = null;
    protected static StringBuffer logBuffer = null;
    protected GameInput renderer = null;
    protected FourthSealMIDlet midlet = null;
    protected SpriteBase buttonIcon = null;
    protected static short[] counter = new short[1];
    protected static short[] soundIds = null;
    protected static short[] animIds = null;
    protected static short[] effectIds = null;
    protected static short[] hazardIds = null;
    protected static short[] cooldowns = new short[9];
    protected static short[] attackTable = null;
    protected static short[] altDefs = null;
    protected static short[][] effectTable = null;
    protected static int effectCount = 0;
    protected static short[][] itemTable = null;
    protected static short[][] abilityTable = null;
    protected static boolean paused2 = false;
    protected static short charSpacing = 0;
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
    private static short[][] bossTable = null;
    private static byte pendingCount = 0;
    private static short[][] activeSlots = null;
    private static byte activeCount = 0;
    private static short[] flashColors = null;
    private static ShortMultiMap entityMap = null;
    protected static long[] cooldownTimes = null;
    protected static short bonusScore = 0;
    protected static Player bgmPlayer = null;
    protected static boolean midiEnabled = true;
    protected static String[] midiPaths = null;
    protected static Player[] midiPlayers = null;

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
        // A record applies on start only in mode 1, and on end only in modes 0 and 3; any other
        // pairing returns before touching stats.
        short slotCount = getUnitCount(ruleIndex);
        short mode = getUnitField(ruleIndex, (short) 5);
        if (mode != 1 && onStart || mode != 0 && mode != 3 && !onStart) {
            return;
        }
        for (short slot = 0; slot < slotCount; slot++) {
            boolean matched = false;
            short owner = getUnitSlot(ruleIndex, slot, (short) 0);
            short stat = getUnitSlot(ruleIndex, slot, (short) 1);
            short[] stats;
            short baseColumn;
            short sourceStat;
            // Owner 0 is the hero, whose stat column comes from data[12]; any other owner means
            // the current target, and its slots are skipped when no target is set.
            if (owner == 0) {
                stats = hero.data;
                baseColumn = stats[12];
                sourceStat = attackTable[stat];
            } else {
                if (target == null) {
                    continue;
                }
                stats = target.data;
                baseColumn = 0;
                sourceStat = altDefs[stat];
            }
            short kind = getUnitSlot(ruleIndex, slot, (short) 3);
            short amount = getUnitSlot(ruleIndex, slot, (short) 4);
            short duration = getUnitSlot(ruleIndex, slot, (short) 6);
            short limit = getUnitSlot(ruleIndex, slot, (short) 5);
            // A timed slot first looks for entries already stored for the same unit with the same
            // stat (or kind 8 for both); matches are queued in activeSlots, and the amount is then
            // not applied again.
            if (duration > 0) {
                short key = owner != 0 ? target.getId() : hero.getId();
                short[] entries = entityMap.get(key);
                if (entries != null) {
                    // Each entry takes 11 shorts.
                    int entryCount = entries.length / 11;
                    int offset = 0;
                    for (short entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                        // Entries with flag 9 set to 1 are reversal entries and never count as a
                        // match.
                        if ((entries[offset + 1] == stat || entries[offset + 3] == kind && kind == 8) && entries[offset + 9] != 1) {
                            // activeSlots has 10 rows and is not bounds checked; more than 10
                            // matches or additions before it is drained overflow it.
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
            if (!matched) {
                if (mode == 1) {
                    // A duration of 1 queues a single reversal in bossTable (also 10 rows,
                    // unchecked) with the negated amount instead of storing a timed entry.
                    if (duration == 1) {
                        bossTable[pendingCount][0] = stat;
                        bossTable[pendingCount][1] = kind;
                        bossTable[pendingCount][2] = (short) -amount;
                        short key = owner != 0 ? target.getId() : hero.getId();
                        bossTable[pendingCount][3] = key;
                        pendingCount++;
                    } else if (duration > 1) {
                        short[] entry = new short[11];
                        entry[1] = stat;
                        entry[3] = kind;
                        entry[4] = amount;
                        entry[6] = duration;
                        entry[5] = limit;
                        entry[8] = currentTick();
                        entry[7] = currentTick();
                        entry[9] = 0;
                        entry[0] = owner;
                        short key = owner != 0 ? target.getId() : hero.getId();
                        short[] existing = entityMap.get(key);
                        short entryIndex;
                        if (existing != null) {
                            // Computed before put, so this is one less than the entry count: 0 for
                            // the first added entry when one already exists.
                            entryIndex = (short) (existing.length / 11 - 1);
                        } else {
                            entryIndex = 0;
                        }
                        entry[10] = entryIndex;
                        entityMap.put(key, entry);
                        activeSlots[activeCount][0] = entryIndex;
                        activeSlots[activeCount][1] = key;
                        activeSlots[activeCount][2] = 0;
                        activeCount++;
                        // A reversal entry is stored only when the limit outlasts the duration or
                        // the kind is 8; it carries the negated amount and index + 1.
                        if (limit > duration || kind == 8) {
                            // Entry that undoes the effect later.
                            short[] reverse = new short[11];
                            reverse[0] = owner;
                            reverse[1] = stat;
                            reverse[3] = kind;
                            reverse[4] = (short) -amount;
                            reverse[6] = duration;
                            // The reversal's limit is 500 past the duration.
                            reverse[5] = (short) (duration + 500);
                            reverse[8] = currentTick();
                            reverse[7] = currentTick();
                            reverse[10] = (short) (entryIndex + 1);
                            reverse[9] = 1;
                            entityMap.put(key, reverse);
                        }
                    }
                }
                // A limit of 0 applies at once; a nonzero limit within the duration defers it to
                // the stored entry.
                if (limit == 0 || limit > duration || kind == 8) {
                    short factor = sign;
                    // Odd kinds negate the factor and fall through to the even kind below them.
                    switch (kind) {
                        case 1:
                            factor *= -1;
                        case 0:
                            // Lowering stat 21 goes through applyDamage rather than a direct
                            // subtraction.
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
                                if (owner == 0) {
                                    // The percentage is integer division after multiplying, so 30
                                    // × 15 / 100 gives 4, not 4.5.
                                    stats[stat] += bonusTable[0][sourceStat][baseColumn] * amount * factor / 100;
                                    break;
                                }
                                // The product is cast to short, so large stats times amounts can
                                // wrap.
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
                        case 4:
                            {
                                short change = (short) (amount * factor);
                                if (owner == 0) {
                                    cooldowns[sourceStat] += change;
                                    break;
                                }
                                stats[sourceStat] += change;
                                break;
                            }
                        case 7:
                            factor *= -1;
                        case 6:
                            if (owner == 0) {
                                cooldowns[sourceStat] += bonusTable[0][sourceStat][baseColumn] * amount * factor / 100;
                                break;
                            }
                            stats[sourceStat] += stats[sourceStat] * amount * factor / 100;
                            break;
                        case 8:
                            // Kind 8 reads target without a null check; a hero-owned slot of kind
                            // 8 with no target throws.
                            if (target.data[1] != 0) {
                                target.data[18] = target.data[1];
                                target.data[1] = 0;
                                target.data[0] = 0;
                                target.actionValue = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (target != null) {
                        applyDamage(target, (short) -1);
                    }
                    // Stops the remaining slots once the target's stat 21 has fallen below 1.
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
        // Mode 21 and the released flag are set first so other code sees the scene as shutting
        // down while resources go.
        screenMode = 21;
        released = true;
        // Level resources go before fonts and sprites; resetLevelState needs
        // instance.textFormatter, which is reset only near the end.
        resetLevelState();
        if (bodyFont2 != null) {
            bodyFont2.reset();
            bodyFont2 = null;
        }
        if (hudFont != null) {
            hudFont.reset();
            hudFont = null;
        }
        if (font != null) {
            font.reset();
            font = null;
        }
        colorTable = null;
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
        if (entityMap != null) {
            entityMap.clear();
            entityMap = null;
        }
        cursor = null;
        buttonIcon = null;
        keyHeld = null;
        counter = null;
        cursor = null;
        animTable = null;
        dirtyRect = null;
        keyPressed = null;
        effectTable = null;
        cooldownTimes = null;
        byteGrid = null;
        soundIds = null;
        animIds = null;
        dropSlots = null;
        dropCounts = null;
        goalTiles = null;
        occurrenceGrid = null;
        textFormatter.reset();
        // The MIDlet is told to quit after every resource is released.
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
    public void processInput(int key) {
        switch (screenMode) {
            case 0: {
                // Example: a width of 240 gives 240 / 10 × 9 / 2 = 108.
                int margin = renderer.getWidth() / 10 * 9 / 2;
                bounds.build((short) key, (short) margin, (byte) 4, true, (byte) 100, (byte) 100, (byte) 100);
                // Mode 0 builds the progress bar on the first call and moves to state 1, so later
                // calls only update the maximum.
                changeState((byte) 1);
                break;
            }
            case 13:
            case 40: {
                bounds.setMaximum(key);
                break;
            }
            default:
                break;
        }
        renderer.flush();
    }

    /**
     * <p>
     * Passes the current progress value to the progress bar.</p>
     *
     * @param status The progress value.
     *               <p>
     **********************************************************************************************************************************************************************************
     */
    public void dispatchEvent(int status) {
        bounds.setValue(status);
        renderer.flush();
    }

    /**
     * <p>
     * Stores a new effect row and returns its index, or -1 when the table is full.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    public static short addEffect(short kind, short source, short value, short duration, short extra) {
        if (effectCount < effectTable.length) {
            effectTable[effectCount][0] = kind;
            effectTable[effectCount][1] = source;
            effectTable[effectCount][2] = value;
            effectTable[effectCount][4] = 0;
            effectTable[effectCount][5] = extra;
            effectTable[effectCount][3] = duration;
            effectTable[effectCount][6] = currentTick();
            // Returns the index before incrementing; rows past effectTable.length are never
            // written.
            return (short) effectCount++;
        }
        return -1;
    }

    /**
     * <p>
     * Clears the hero's status flag.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    private static void clearStatusFlag() {
        if (hero != null && hero.data[9] != 0) hero.data[9] = 0;
    }

    /**
     * <p>
     * Releases the confirm and hint panels and tells whether a board is loaded.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    private boolean releaseLayers() {
        if (confirmPanel != null) {
            confirmPanel.reset();
            confirmPanel = null;
        }
        if (hintPanel != null) {
            hintPanel.reset();
            hintPanel = null;
        }
        System.gc();
        return (board != null);
    }

    /**
     * <p>
     * Releases level management resources.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    protected void resetLevelState() {
        clearStatusFlag();
        // The hero, boss sprite and scene are released only while a board is loaded; the hero is
        // removed from the board first.
        if (board != null) {
            board.removeEntity(hero);
            hero = null;
            if (bossSprite != null) {
                bossSprite.reset();
            }
            bossSprite = null;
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
            // buttonIcon is assumed non-null whenever boardPanel is.
            buttonIcon.reset();
            buttonIcon = null;
        }
        actors = null;
        items = null;
        menus = null;
        if (actionQueue2 != null) {
            actionQueue2.clear();
        }
        actionQueue2 = null;
        if (actionQueue != null) {
            actionQueue.clear();
        }
        actionQueue = null;
        if (buffer != null) {
            buffer.clear();
        }
        buffer = null;
        dropSlots = null;
        dropCounts = null;
        goalTiles = null;
        enemies = null;
        keyHeld = null;
        keyPressed = null;
        boardBackup = null;
        bossTable = null;
        pendingCount = 0;
        activeSlots = null;
        activeCount = 0;
        flashColors = null;
        if (entityMap != null) {
            entityMap.clear();
        }
        entityMap = null;
        // Game loaded data.
        ruleData = null;
        cellTable = null;
        freeRows = null;
        flags = null;
        stateFlags = null;
        cellData = null;
        bonusTable = null;
        itemCounts = null;
        eventTable = null;
        boardCells = null;
        animTable = null;
        itemTable = null;
        abilityTable = null;
        // Covers the same string range 2..252 that startLevel loads.
        for (short stringIndex = 2; stringIndex < 253; stringIndex++) {
            instance.textFormatter.cachedStringIndex(stringIndex);
        }
        releasePlayers();
        System.gc();
    }

    /**
     * <p>
     * Returns the number of records in the rule data.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getCharCount() {
        return ruleData[0];
    }

    /**
     * <p>
     * Returns a field of a record.</p>
     *
     * @param charIndex  The record index.
     * @param paramIndex The field index within the record.
     *                   <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getUnitField(short charIndex, short paramIndex) {
        int charBase = getRecordOffset(charIndex);
        return ruleData[charBase + paramIndex];
    }

    /**
     * <p>
     * Returns the number of effect slots of a record.</p>
     *
     * @param charIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getUnitCount(short charIndex) {
        short itemCount = 0;
        // Record 0 starts at index 1, so its slot count sits at 1 + 9 = 10; the branch gives the
        // same result as the general path.
        if (charIndex == 0) {
            itemCount = ruleData[10];
        } else {
            int charBase = getRecordOffset(charIndex) + 9;
            itemCount = ruleData[charBase];
        }
        return itemCount;
    }

    /**
     * <p>
     * Returns a field of an effect slot of a record (each slot takes seven values).</p>
     *
     * @param charIndex  The record index.
     * @param itemIndex  The slot index.
     * @param fieldIndex The field index within the slot.
     *                   <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getUnitSlot(short charIndex, short itemIndex, short fieldIndex) {
        // Slots begin one past the slot count; slot k starts 7·k further on.
        int charBase = getRecordOffset(charIndex) + 9 + 1;
        if (itemIndex > 0) {
            charBase += itemIndex * 7;
        }
        return ruleData[charBase + fieldIndex];
    }

    /**
     * <p>
     * Returns a value from the block that follows the slots of a record.</p>
     *
     * @param charIndex The record index.
     * @param dir       The value index within that block.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getSubField(short charIndex, short dir) {
        // Skips header, slot count, slots, list count and list, the tail count, and one more value
        // before adding dir.
        int charBase = getRecordOffset(charIndex) + 9 + 2 + getUnitCount(charIndex) * 7 + getOwnerCount(charIndex) * 1 + 1 + dir;
        return ruleData[charBase];
    }

    /**
     * <p>
     * Returns the count stored right after the slots of a record.</p>
     *
     * @param charIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getOwnerCount(short charIndex) {
        int weaponCount = 1;
        if (charIndex == 0) {
            // For record 0 this is 1 + 10 + n·7, the same position the general path reaches.
            int weaponBase = weaponCount + (10 + ruleData[10] * 7);
            weaponCount = ruleData[weaponBase];
        } else {
            int weaponBase = getRecordOffset(charIndex) + 9 + 1 + getUnitCount(charIndex) * 7;
            weaponCount = ruleData[weaponBase];
        }
        return (short) weaponCount;
    }

    /**
     * <p>
     * Returns the count that precedes the drop list of a record.</p>
     *
     * @param charIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getExtraCount(short charIndex) {
        short itemCount = 1;
        if (charIndex == 0) {
            // Adds 1 for the list count to reach the tail count of record 0.
            int charBase = itemCount + (11 + ruleData[10] * 7 + getOwnerCount(charIndex) * 1);
            itemCount = ruleData[charBase];
        } else {
            int charBase = getRecordOffset(charIndex) + 9 + getUnitCount(charIndex) * 7 + getOwnerCount(charIndex) * 1 + 2;
            itemCount = ruleData[charBase];
        }
        return (short) itemCount;
    }

    /**
     * <p>
     * Returns the reward value of a record, or 0 when it has none.</p>
     *
     * @param charIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getRewardId(short charIndex) {
        short rewardId = 0;
        int index = 1;
        if (charIndex == 0) {
            index += (11 + ruleData[10] * 7 + getOwnerCount(charIndex) * 1);
            // The reward is read two past the tail count only when that count is positive;
            // otherwise 0 is returned.
            if (ruleData[index] > 0) {
                rewardId = ruleData[index + 2];
            }
        } else {
            index = getRecordOffset(charIndex) + 9 + 2 + getUnitCount(charIndex) * 7 + getOwnerCount(charIndex) * 1;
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
     * @param charIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short[] getUnitDrops(short charIndex) {
        short[] drops = null;
        // This position is the tail count, which is also the drop count.
        int charBase = getRecordOffset(charIndex) + 9 + getUnitCount(charIndex) * 7 + getOwnerCount(charIndex) * 1 + 2;
        short dropCount = ruleData[charBase++];
        if (dropCount > 0) {
            // Skips the two values after the count and the second list whose length is stored at
            // the second of them, so the drops are read from the list that follows.
            charBase += (2 + ruleData[charBase + 1] * 1);
            drops = new short[dropCount];
            for (int dropIndex = 0; dropIndex < dropCount; dropIndex++) {
                drops[dropIndex] = ruleData[charBase++];
            }
        }
        return drops;
    }

    /**
     * <p>
     * Returns the list stored right after the slots of a record, or NULL if it is empty.</p>
     *
     * @param charIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short[] getTileList(short charIndex) {
        short[] tiles = null;
        int charBase = getRecordOffset(charIndex) + 9;
        // Moves past the slot count and all slots to the list count.
        charBase += (ruleData[charBase] * 7 + 1);
        short tileCount = ruleData[charBase++];
        if (tileCount > 0) {
            tiles = new short[tileCount];
            for (int tileIndex = 0; tileIndex < tileCount; tileIndex++) {
                tiles[tileIndex] = ruleData[charBase++];
            }
        }
        return tiles;
    }

    /**
     * <p>
     * Returns the slot count stored in the tail of a record.</p>
     *
     * @param charIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getSlotCount(short charIndex) {
        short itemCount;
        int index = 1;
        if (charIndex == 0) {
            index += (11 + ruleData[10] * 7 + getOwnerCount(charIndex) * 1);
            itemCount = ruleData[index];
        } else {
            index = getRecordOffset(charIndex) + 9 + 2 + getUnitCount(charIndex) * 7 + getOwnerCount(charIndex) * 1;
            itemCount = ruleData[index];
        }
        return (short) itemCount;
    }

    /**
     * <p>
     * Returns a value from the table stored after the list of a record.</p>
     *
     * @param charIndex The record index.
     * @param state     The row offset.
     * @param state2    The value offset.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    public static short getTableField(short charIndex, short state, short state2) {
        int charBase = getRecordOffset(charIndex) + 9;
        charBase += (ruleData[charBase] * 7 + 1);
        // Moves past the list count, the list, the tail count and two more values; state and
        // state2 are added as plain offsets.
        charBase += (ruleData[charBase] * 1 + 1 + 1 + 1);
        if (state > 0) charBase += state * 1;
        return ruleData[charBase + state2 + 1];
    }

    /**
     * <p>
     * Gets the index where a record starts in the rule data.</p>
     *
     * @param charIndex The record index.
     *                  <p>
     **********************************************************************************************************************************************************************************
     */
    private static int getRecordOffset(short charIndex) {
        // Walks records from the start, so the cost grows with the record index. Record layout: 9
        // header values, a slot count n, n slots of 7 values, a list count m, m list values, a
        // tail count c, and when c > 0 two values and c values plus the value at that position + 2
        // as a second length, then one value that closes the record.
        int itemCount = 1;
        // Example: a record with 2 slots, a 3-value list and c = 0 takes 9 + 1 + 14 + 1 + 3 + 1 +
        // 1 = 30 values, so the next record starts 30 further on.
        for (short charCount = 0; charCount < charIndex; charCount++) {
            itemCount += 9;
            itemCount += (ruleData[itemCount] * 7 + 1);
            itemCount += (ruleData[itemCount] * 1 + 1);
            if (ruleData[itemCount] > 0) {
                // Skips the two values after c, the c drops and the second list whose length is
                // stored two places after c.
                itemCount += (2 + ruleData[itemCount] * 1 + ruleData[itemCount + 2] * 1);
            }
            ++itemCount;
        }
        return itemCount;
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
        // Returns false without changing anything when the store has no entry for the level.
        if (instance.textFormatter.contains(levelIndex)) {
            scene = (Level) instance.textFormatter.get(levelIndex, false);
            scene.state.finish(null);
            sceneDispatcher.dispatchEvent(0);
            LevelLoader loader = (LevelLoader) scene.state;
            try {
                // A failed asset load is only printed; the level is still set up.
                loader.loadAssets(sceneDispatcher, true, true, true, (byte) 3, (byte) 10);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            scene.dispose();
            board = (TileMap) scene.entities[0];
            FourthSealGame.viewX = scrollX;
            FourthSealGame.viewY = scrollY;
            FourthSealGame.screenWidth = scrollWidth;
            FourthSealGame.screenHeight = scrollHeight;
            // Quarter of the tile's half width and half height.
            halfWidth = board.tileHalfWidth >> 1;
            halfHeight = board.tileHalfHeight >> 1;
            // The progress values 5, 4 and 5 reach processInput and dispatchEvent, so the bar
            // shows steps while the level starts.
            sceneDispatcher.processInput(5);
            sceneDispatcher.dispatchEvent(4);
            startLevel();
            sceneDispatcher.dispatchEvent(5);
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
        // With x == -1 the hero stays where it was when no cell holds 3.
        if (x == -1) {
            final int rows = board.cellValues.length;
            final int cols = board.cellValues[0].length;
            boolean foundCursor = false;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (board.cellValues[i][j] == 3) {
                        ((GameObjectRegistry) hero).position[0] = (short) j;
                        ((GameObjectRegistry) hero).position[1] = (short) i;
                        foundCursor = true;
                        // Takes the first match in row-major order; the row break ends the outer
                        // loop too.
                        break;
                    }
                }
                if (foundCursor) {
                    break;
                }
            }
        } else {
            ((GameObjectRegistry) hero).position[0] = x;
            ((GameObjectRegistry) hero).position[1] = y;
        }
        // The hero's pixel position follows its cell before it is added to the board.
        System.arraycopy(board.cellToPixel(((GameObjectRegistry) hero).position[0], ((GameObjectRegistry) hero).position[1]), 0, hero.bounds, 0, 2);
        hero.setFlags((short) board.addEntity(hero, true));
        hero.state2 = 0;
        refreshView();
    }

    /**
     * <p>
     * Paints the map region around the hero.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    protected static void refreshView() {
        ((TileMap) scene.root).paintRegion((((GameObjectRegistry) hero).position[0] - 1),
                (((GameObjectRegistry) hero).position[1] - 1),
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
        GameObjectRegistry[] scriptnodes = scene.findByType((short) 1);
        if (scriptnodes != null) {
            worldTileList = new TileLayer[scriptnodes.length];
            for (int nodeIndex = 0; nodeIndex < worldTileList.length; nodeIndex++) {
                worldTileList[nodeIndex] = (TileLayer) scriptnodes[nodeIndex];
            }
        }
        scriptnodes = null;
        // The hero is created only once; later levels reuse it.
        if (hero == null) {
            createHero(null, worldTileList);
            setState((byte) 0);
            hero.dispose();
            setAllCells((short) 12);
        }
        if (worldTileList != null) {
            final int count = worldTileList.length;
            for (int i = 0; i < count; i++) {
                worldTileList[i].computePercents(20);
            }
        }
        worldTileList = null;
        hero.parent.computePercents(20);
        instance.textFormatter.loadRange((short) 2, (short) 252);
        boardBackup = null;
        // Row copy of the cell values, kept after the lookup tables need the board.
        boardBackup = new byte[board.cellValues.length][board.cellValues[0].length];
        for (int backupRow = 0; backupRow < board.cellValues.length; backupRow++) {
            System.arraycopy(board.cellValues[backupRow], 0, boardBackup[backupRow], 0, board.cellValues[backupRow].length);
        }
        System.gc();
        buildLookupTables();
        resetUnitPositions();
        actors = new SpriteNode[board.actorTable.size];
        actorCount = 0;
        deadCount = 0;
        items = new GameObjectRegistry[board.objectTable.size];
        itemCount = 0;
        buildingIndex = 0;
        menus = new TileLayer2[board.objectTable.size];
        menuCount = 0;
        maxNpcs = 0;
        actionQueue2 = new ShortMultiMap(true, false);
        actionQueue = new ShortMultiMap(true, false);
        buffer = new ShortMultiMap();
        enemies = new SpriteNode[20];
        // Rules are read once and kept until resetLevelState clears them.
        if (ruleData == null) {
            new RulesLoader().load(instance.getClass().getResourceAsStream("/gamerules.bin"), null);
        }
        short charCount = getCharCount();
        // Key arrays are sized by the record count, so the rules must be loaded first.
        keyHeld = new boolean[charCount];
        keyPressed = new boolean[charCount];
        resetSequences();
        bossTable = new short[10][4];
        pendingCount = 0;
        activeSlots = new short[10][3];
        activeCount = 0;
        flashColors = new short[11];
        entityMap = new ShortMultiMap(true, false);
        loadMusic();
    }

    /**
     * <p>
     * Records where the drop tiles and the goal tiles lie on the board.</p>
     * <p>
     **********************************************************************************************************************************************************************************
     */
    private static void buildLookupTables() {
        int tileGroupCount = animIds.length;
        dropSlots = new short[tileGroupCount][10][2];
        dropCounts = new byte[tileGroupCount];
        int hazardCount = effectIds.length;
        goalTiles = new short[hazardCount][2];
        for (short col = 0; col < board.cellValues[0].length; col++) {
            for (short row = 0; row < board.cellValues.length; row++) {
                int matched = 0;
                for (short groupIndex = 0; groupIndex < tileGroupCount; groupIndex++) {
                    if (board.cellValues[row][col] == animIds[groupIndex]) {
                        // Each drop group holds at most 10 cells; an 11th matching cell overflows.
                        dropSlots[groupIndex][dropCounts[groupIndex]][0] = col;
                        dropSlots[groupIndex][dropCounts[groupIndex]][1] = row;
                        dropCounts[groupIndex]++;
                        matched = 1;
                    }
                }
                // A cell that is a drop tile is never taken as a goal tile; a later goal cell
                // overwrites an earlier one of the same group.
                if (matched == 0) {
                    for (short groupIndex = 0; groupIndex < hazardCount; groupIndex++) {
                        if (board.cellValues[row][col] == hazardIds[groupIndex]) {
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
        midiPlayers = new Player[count];
        for (int i = 0; i < count; i++) {
            InputStream inputStream = null;
            try {
                inputStream = instance.getClass().getResourceAsStream(midiPaths[i]);
                midiPlayers[i] = Manager.createPlayer(inputStream, "audio/midi");
                midiPlayers[i].realize();
                midiPlayers[i].setLoopCount(1);
            } catch (Exception ignored) {
                // One failed player turns MIDI off and leaves the rest of the array null.
                midiEnabled = false;
                break;
            } finally {
                inputStream = null;
            }
        }
    }

}
