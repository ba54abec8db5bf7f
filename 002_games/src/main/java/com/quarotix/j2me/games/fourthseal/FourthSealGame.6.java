package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameInput;
import com.quarotix.j2me.games.engine.TileMap;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.TextGlyphs;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.engine.TileLayer2;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game screen that routes raw key presses to the handler for the current screen mode. All game
 * state is static and shared through instance, so only one game runs at a time.
 */
public final class FourthSealGame extends GameScene implements Runnable, Listener {

    // ── Static game state ──
    protected static byte                gameMode        = 0;
    protected static byte                resumeMode      = 0;
    protected static int                 levelIndex      = 0;
    protected static short[][]           cellTable       = null;
    protected static byte[]              itemTable2f     = null;
    protected static short[][]           cellTable2      = null;
    protected static byte                countall        = 0;
    protected static short[][]           itemData        = null;
    protected static short[][][]         bonusTable      = null;
    protected static TileMap             board           = null;
    protected static SpriteNode          hero            = null;
    protected static byte[]              inventory       = null;
    protected static byte                inventoryCount  = 0;
    protected static byte[]              equipped        = new byte[3];
    protected static byte                inventoryCursor = -1;
    protected static SpriteNode[]        enemies         = null;
    protected static SpriteNode          target          = null;
    protected static byte                enemyIndex      = -1;
    protected static byte                enemyCount      = 0;
    protected static short[][]           positions       = null;
    protected static byte                pendingState    = -1;
    protected static short               turnPhase       = -3;
    protected static TileLayer2          adjacentObject  = null;
    protected static byte                adjacentKind    = 0;
    protected static boolean             adjacentFlag;
    protected static FourthSealGame      instance        = null;

    // ── State fields ──
    protected byte                       screenMode      = -1;
    protected byte                       returnState     = -1;
    protected boolean                    solved          = false;
    protected static long                tartex          = 0L;
    protected static long                targetSelectTime = 0L;
    protected static long                attackTime      = 0L;
    protected static long                lastTickTime    = 0L;
    protected static int                 screenWidth     = 0;
    protected static int                 screenHeight    = 0;
    protected byte                       currentPage     = 0;
    protected byte                       selectedGroup   = 0;
    protected static TextGlyphs          font            = null;
    protected static short[][]           cellData        = null;
    protected boolean[][]                buttonEnabled   = null;
    protected TileLayer                  layer           = null;
    Bounds                               bounds          = null;
    protected String                     displayedItem   = null;
    protected short[]                    selection       = null;
    protected static StringBuffer        buf             = null;
    protected GameInput                  timerRenderer   = null;
    protected int                        selectedItem    = 0;
    protected static boolean             targetChanged;
    protected static long                lastActionTime  = System.currentTimeMillis();
    protected static short[][]           effects         = null;
    protected boolean                    continueRequested = false;
    protected static boolean             doubleDamage    = false;
    private static boolean               gameOver        = false;
    protected static short[][]           sequenceTable   = null;
    private boolean                      needsRedraw     = true;
    private long                         passStartTime;
    private long                         pauseTime;
    private static boolean               returnToStatus  = false;
    private static boolean               returnToInventory = false;
    protected static short               sequenceIndex   = 0;
    protected static boolean             busy            = false;
    protected static boolean             sequenceActive  = false;
    protected static long                sequenceTime    = 0L;
    protected static boolean             loadingDone     = false;
    protected static short               textScroll      = 0;
    protected static short               scroll          = 0;
    protected static short               textLength      = 0;
    private static SpriteNode[]          spriteCache     = null;
    private static boolean               estadoLatido    = false;
    protected static long[]              effectTimers    = null;
    protected static short               confirmKey      = 0;
    protected static boolean             hintsEnabled    = true;
    protected static boolean             restartRequested = false;
    protected static Player              bgmPlayer       = null;
    protected static boolean             midiEnabled     = true;
    protected static boolean             midiLoaded      = false;
    protected static short               lastEffect      = -1;
    protected static byte                lastState       = -1;

    /**
     * Key codes are cast to byte before queueing, so only codes from -128 to 127 survive
     * unchanged. Press events are tagged 1 and release events 2.
     */
    public void pressKey(int keyCode) {
        enqueue((byte) keyCode, (byte) 1);
    }

    public void releaseKey(int keyCode) {
        enqueue((byte) keyCode, (byte) 2);
    }

    /**
     * Handles keys for scrolling screens. In modes 14, 30 and 35 every key doubles scroll. Mode 31
     * sets scroll to 2 or -2 for keys 2 and 8 and ignores the others.
     */
    public void handleStateKey(int keyCode) {
        switch (screenMode) {
            case 9:
                if (keyCode == 9) {
                    handleInput(keyCode, true);
                    timerRenderer.update();
                }
                return;
            case 14:
                switch (keyCode) {
                    case 9:
                        if (inventoryCount > 0) {
                            changeState((byte) 11);
                        }
                        // Runs whether or not the inventory screen opened, so scroll doubles on
                        // every key in this mode.
                        scroll <<= 1;
                        return;
                    default:
                        scroll <<= 1;
                        return;
                }
            case 30:
                scroll <<= 1;
                return;
            case 31:
                switch (keyCode) {
                    case 2:
                        scroll = 2;
                        return;
                    case 8:
                        scroll = -2;
                        return;
                    default:
                        return;
                }
            case 35:
                break;
            default:
                return;
        }
        scroll <<= 1;
    }

    /**
     * Main key dispatcher. Does nothing once gameOver is set. Stores the handled mode in lastState
     * at the end, and mode 29 compares against that value on the next key.
     */
    public void handleActionKey(int keyCode) {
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
                // buttonEnabled is indexed by selectedGroup and currentPage, so both must stay
                // inside the table's bounds on every menu screen listed here.
                if (keyCode == 5 && !buttonEnabled[selectedGroup][currentPage]) {
                    return;
                }
                break;
            default:
                break;
        }
        switch (screenMode) {
            case 5:
                if (solved) {
                    if (keyCode == 5) {
                        switch (currentPage) {
                            case 0:
                                changeState((byte) 6);
                                break;
                            case 1:
                                // 183 and 182 are the two values of this on/off setting. The
                                // player is stopped before the flag flips so the music stops along
                                // with the setting.
                                if (midiEnabled && cellData[0][1] == 183) {
                                    try {
                                        bgmPlayer.stop();
                                    } catch (MediaException e) {}
                                }
                                if (cellData[0][1] == 183) {
                                    cellData[0][1] = 182;
                                    // cellData[4][3] mirrors cellData[0][1], so both must change
                                    // together every time.
                                    cellData[4][3] = 182;
                                    break;
                                }
                                cellData[0][1] = 183;
                                cellData[4][3] = 183;
                                if (midiEnabled && cellData[0][1] == 183) {
                                    try {
                                        // The MIDI file is loaded and started only the first time.
                                        // Later toggles restart the existing bgmPlayer.
                                        if (!midiLoaded) {
                                            playMidi("/midi_el_cuartosello.mid");
                                            midiLoaded = true;
                                            break;
                                        }
                                        bgmPlayer.start();
                                    } catch (MediaException e) {}
                                }
                                break;
                            case 2:
                                layoutText((short) 139);
                                textScroll = 0;
                                changeState((byte) 31);
                                break;
                            case 3:
                                layoutText((short) 40);
                                scroll = -2;
                                changeState((byte) 30);
                                break;
                            case 4:
                                changeState((byte) 39);
                                break;
                            case 5:
                                changeState((byte) 7);
                                break;
                            default:
                                break;
                        }
                    } else {
                        moveSelection(keyCode, (byte) 6, (byte) 0);
                    }
                    timerRenderer.update();
                }
                break;
            case 6:
                // Labelled so that options 0, 3 and the default skip the record deletion below.
                // Only options 1 and 2 fall through to it.
                pauseMenu: {
                    if (keyCode == 5) {
                        switch (currentPage) {
                            case 0:
                                if (midiEnabled) {
                                    try {
                                        bgmPlayer.stop();
                                    } catch (MediaException e) {}
                                }
                                bounds.setValue(0);
                                changeState((byte) 27);
                                break pauseMenu;
                            case 1:
                                break;
                            case 2:
                                // Sets the restart flag and then also deletes the saved game, like
                                // option 1.
                                restartRequested = true;
                                break;
                            case 3:
                                changeState((byte) 5);
                                break pauseMenu;
                            default:
                                break pauseMenu;
                        }
                        // Discard the saved game
                        RecordStore rs = null;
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
                        bounds.setValue(0);
                        changeState((byte) 34);
                    } else {
                        moveSelection(keyCode, (byte) 4, (byte) 0);
                    }
                }
                timerRenderer.update();
                break;
            case 7:
                if (keyCode == 5) {
                    switch (currentPage) {
                        case 1:
                            {
                                // When this menu was reached from mode 5, the level restarts.
                                // Otherwise the saved state is loaded and play resumes.
                                if (returnState == 5) {
                                    restartLevel();
                                    break;
                                }
                                loadState();
                                resumeGame();
                                continueRequested = true;
                                break;
                            }
                        case 2:
                            if (returnState == 5) {
                                changeState((byte) 5);
                                break;
                            }
                            changeState((byte) 20);
                            // Set after changeState so the next screen returns to mode 12, not to
                            // the screen that was current before this change.
                            returnState = 12;
                            break;
                        default:
                            break;
                    }
                } else {
                    moveSelection(keyCode, (byte) 3, (byte) 1);
                }
                timerRenderer.update();
                break;
            case 8:
                if (keyCode == 5) {
                    switch (currentPage) {
                        case 0:
                            // Toggles the setting for selectedGroup between 183 and 182, keeping
                            // cellData[4][3] in step.
                            if (cellData[selectedGroup][0] == 183) {
                                cellData[selectedGroup][0] = 182;
                                cellData[4][3] = 182;
                                break;
                            }
                            cellData[selectedGroup][0] = 183;
                            cellData[4][3] = 183;
                            break;
                        case 1:
                            changeState((byte) 5);
                            break;
                        default:
                            break;
                    }
                } else {
                    moveSelection(keyCode, (byte) 2, (byte) 0);
                }
                timerRenderer.update();
                break;
            case 9:
                handleInput(keyCode, false);
                timerRenderer.update();
                break;
            case 10:
                // Input is ignored until loading has finished.
                if (loadingDone) {
                    if (keyCode == 9) {
                        changeState((byte) 9);
                    }
                    timerRenderer.update();
                }
                break;
            case 11:
                if (returnToInventory) {
                    changeState((byte) 14);
                    break;
                }
                changeState(returnState);
                break;
            case 12:
                switch (keyCode) {
                    case 0:
                        if (gameMode == 0) {
                            changeState((byte) 20);
                        }
                        break;
                    case 1:
                        // Interaction is allowed only while the hero is idle (state2 0) in normal
                        // play (gameMode 0).
                        if (hero.state2 == 0 && gameMode == 0) {
                            // Look for an interactive object on the four neighbouring cells
                            int direction = 0;
                            // Checks up, right, down and left in that order and stops at the first
                            // kind-4 object found on a door tile. Coordinates are bytes, so a cell
                            // off the board edge is passed as -1 or one past the last index.
                            while (direction < 4 && adjacentObject == null) {
                                // Each direction starts again from the hero's own cell, because
                                // column and row are redeclared on every pass.
                                byte column = (byte) ((GameObjectRegistry) hero).position[0];
                                byte row = (byte) ((GameObjectRegistry) hero).position[1];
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
                                Object[] objects = board.objectsAt(column, row);
                                byte tile = -1;
                                for (int index = 0; index < objects.length; index++) {
                                    if (objects[index] != null) {
                                        GameObjectRegistry candidate = (GameObjectRegistry) objects[index];
                                        if (candidate.kind == 4) {
                                            adjacentObject = (TileLayer2) candidate;
                                            tile = board.cells[row][column];
                                            // Tiles 5, 6, 12 and 7, 13 map to kinds 0, 1 and 2.
                                            // Any other tile resets tile to -1, which rejects the
                                            // object.
                                            switch (tile) {
                                                case 5:
                                                    adjacentKind = 0;
                                                    break;
                                                case 6:
                                                case 12:
                                                    adjacentKind = 1;
                                                    break;
                                                case 7:
                                                case 13:
                                                    adjacentKind = 2;
                                                    break;
                                                default:
                                                    tile = -1;
                                                    break;
                                            }
                                            adjacentFlag = false;
                                            // adjacentFlag is set only for the base tiles 5, 6 and
                                            // 7, not for the variants 12 and 13.
                                            switch (tile) {
                                                case 5:
                                                case 6:
                                                case 7:
                                                    adjacentFlag = true;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (tile != -1) {
                                    break;
                                }
                                // The object on this cell was not on a usable tile, so it is
                                // cleared and the search continues.
                                adjacentObject = null;
                            }
                            if (adjacentObject != null) {
                                // Clearing data[9] here ends the mode toggled by key 9 before
                                // interaction mode 25 starts.
                                hero.data[9] = 0;
                                changeState((byte) 25);
                                setState((byte) 6);
                            }
                        }
                        break;
                    case 3:
                        {
                            tryConsumeCharge();
                            break;
                        }
                    case 5:
                        // Attacking is blocked while data[9] is 2, the value set by the pass
                        // option in menu 19.
                        if (hero.state2 == 0 && gameMode == 0 && hero.data[9] != 2) {
                            findTargets((short) -1);
                            if (enemyCount > 0) {
                                attackTime = System.currentTimeMillis();
                                // A single enemy is targeted at once. When data[8] is 0, a melee
                                // attack starts at once (mode 18). When it is 1, a ranged shot
                                // follows as long as data[5] is still above zero. Several enemies
                                // open target selection instead.
                                if (enemyCount == 1) {
                                    target = enemies[0];
                                    if (hero.data[8] == 0) {
                                        changeState((byte) 18);
                                        setState((byte) 2);
                                    } else if (hero.data[5] > 0) {
                                        hero.aim = aimAt(hero, target);
                                        hero.actionTime = System.currentTimeMillis();
                                        setState((byte) 7);
                                    }
                                } else {
                                    enemyIndex = 0;
                                    changeState((byte) 17);
                                }
                            } else if (hero.data[8] == 1) {
                                endTurn();
                            }
                        }
                        break;
                    case 7:
                        if (isUnlocked((byte) 3, (byte) 2) && hero.data[5] > 0) {
                            // Toggles data[8] between 0 and 1. Allowed only once unlock (3,2) is
                            // set and data[5] is above zero.
                            hero.data[8] = hero.data[8] == 1 ? (short) 0 : (short) 1;
                        }
                        break;
                    case 9:
                        {
                            // The toggle is blocked while any other object has state 1, 3, 4 or 5.
                            int busyNearby = 0;
                            int count = board.objectList.size;
                            Object[] objects = board.objectList.objects;
                            for (int index = 0; index < count; index++) {
                                SpriteNode other = (SpriteNode) objects[index];
                                if (other != hero) {
                                    short otherState = other.data[0];
                                    if (otherState == 3 || otherState == 4 || otherState == 1 || otherState == 5) {
                                        busyNearby = 1;
                                        break;
                                    }
                                }
                            }
                            if (isUnlocked((byte) 0, (byte) 6) && busyNearby == 0) {
                                hero.data[9] = hero.data[9] == 1 ? (short) 0 : (short) 1;
                                needsRedraw = true;
                            }
                            break;
                        }
                    case 10:
                        changeState((byte) 14);
                        break;
                    case 11:
                        changeState((byte) 9);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                // The cursor is -1 while the inventory is empty and is placed on the first item
                // once one exists.
                if (FourthSealGame.inventoryCursor == -1 && inventoryCount > 0) {
                    FourthSealGame.inventoryCursor = 0;
                }
                switch (keyCode) {
                    case 1:
                        changeState((byte) 9);
                        break;
                    case 3:
                        changeState((byte) 22);
                        break;
                    case 4:
                        if (inventoryCount > 1 && FourthSealGame.inventoryCursor > 0) {
                            FourthSealGame.inventoryCursor--;
                        }
                        break;
                    case 5:
                        if (inventoryCount > 0) {
                            byte cursor = FourthSealGame.inventoryCursor;
                            byte item = inventory[cursor];
                            // itemData[item][4] is the equip slot and must be 0 to 2 to index
                            // equipped. A value of -1 in equipped marks a free slot.
                            short slot = itemData[item][4];
                            if (equipped[slot] == -1) {
                                // Equip into a free slot and remove from the list
                                equipped[slot] = item;
                                inventoryCount--;
                                // Shifts later items down one place to close the gap. The cursor
                                // then steps back, so removing item 0 gives -1 even when items
                                // remain.
                                for (int index = cursor; index < inventoryCount; index++) {
                                    inventory[index] = inventory[index + 1];
                                }
                                FourthSealGame.inventoryCursor--;
                            } else if (inventoryCount > 0) {
                                // Swap with the item already equipped in that slot
                                recalcStats((short) -1);
                                inventory[cursor] = equipped[slot];
                                equipped[slot] = item;
                            }
                            clearRecords(hero.getFlags());
                            applyFrameData(false);
                            if (isUnlocked((byte) 1, (byte) 5)) {
                                applyEffects((short) 9, false, (short) -2);
                            }
                            recalcStats((short) 1);
                            timerRenderer.update();
                        }
                        break;
                    case 6:
                        if (inventoryCount > 1 && FourthSealGame.inventoryCursor < inventoryCount - 1) {
                            FourthSealGame.inventoryCursor++;
                        }
                        break;
                    case 7:
                        layoutText((short) 139);
                        textScroll = 0;
                        changeState((byte) 31);
                        scroll = -2;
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
                if (FourthSealGame.inventoryCursor > -1) {
                    // Runs after any key, so a cursor of -1 leaves selectedItem at its previous
                    // value.
                    selectedItem = inventory[FourthSealGame.inventoryCursor];
                }
                timerRenderer.update();
                break;
            case 15:
            case 18:
                if (keyCode == confirmKey && gameMode != 5) {
                    changeState((byte) 19);
                }
                break;
            case 28:
                // Falls through into mode 16 on purpose, so the same key is also handled there.
                changeState((byte) 16);
            case 16:
                if (keyCode == confirmKey) {
                    changeState((byte) 19);
                } else if (gameMode == 3 && turnPhase != -4) {
                    advanceSequence(keyCode);
                }
                timerRenderer.update();
                break;
            case 17:
                switch (keyCode) {
                    case 4:
                        enemyIndex--;
                        // Wraps around in both directions. With three enemies, stepping left from
                        // 0 gives 2 and stepping right from 2 gives 0.
                        if (enemyIndex == -1) {
                            enemyIndex = (byte) (enemyCount - 1);
                        }
                        break;
                    case 5:
                        target = enemies[enemyIndex];
                        if (hero.data[8] == 0) {
                            // When data[8] is 0, a target more than one cell away starts an
                            // approach (mode 18). An adjacent target is struck directly (mode 15).
                            if (distance(((GameObjectRegistry) target).position[0], ((GameObjectRegistry) target).position[1],
                                    ((GameObjectRegistry) hero).position[0], ((GameObjectRegistry) hero).position[1]) > 1
                                    && hero.data[8] != 1) {
                                changeState((byte) 18);
                                setState((byte) 2);
                                break;
                            }
                            hero.aim = aimAt(hero, target);
                            changeState((byte) 15);
                            setState((byte) 4);
                            hero.data[8] = 0;
                            break;
                        }
                        if (hero.data[5] > 0) {
                            changeState((byte) 16);
                            setState((byte) 7);
                            hero.aim = aimAt(hero, target);
                            break;
                        }
                        // A ranged attack with data[5] at zero falls back to the idle state in
                        // mode 12.
                        setState((byte) 0);
                        instance.changeState((byte) 12);
                        break;
                    case 6:
                        enemyIndex++;
                        if (enemyIndex == enemyCount) {
                            enemyIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                targetSelectTime = System.currentTimeMillis();
                targetChanged = true;
                timerRenderer.update();
                break;
            case 19:
                if (keyCode == 5) {
                    switch (currentPage) {
                        case 0:
                            changeState((byte) 15);
                            break;
                        case 1:
                            instance.changeState((byte) 17);
                            break;
                        case 2:
                            if (tryConsumeCharge()) {
                                changeState((byte) 15);
                            }
                            break;
                        case 3:
                            {
                                // Pass: sets data[9] to 2, which blocks attacks, and resets the
                                // state of every other object to 0.
                                needsRedraw = true;
                                passStartTime = System.currentTimeMillis();
                                hero.data[9] = 2;
                                int count = board.objectList.size;
                                Object[] objects = board.objectList.objects;
                                for (int index = 0; index < count; index++) {
                                    if (objects[index] != hero) {
                                        ((SpriteNode) objects[index]).data[0] = 0;
                                    }
                                }
                                lastActionTime = System.currentTimeMillis();
                                changeState((byte) 12);
                                if (hero.state2 == 0) {
                                    hero.animFrame = 0;
                                    hero.animTime = 0;
                                    setState((byte) 0);
                                }
                                break;
                            }
                        case 4:
                            instance.changeState((byte) 14);
                            break;
                        case 5:
                            layoutText((short) 139);
                            textScroll = 0;
                            changeState((byte) 31);
                            break;
                        case 6:
                            // Only a target left in state 5 is reset before play resumes.
                            if (target != null && target.data[0] == 5) {
                                target.data[0] = 0;
                            }
                            changeState((byte) 12);
                            // Modes other than 0, 2 and 3 resume the state saved in resumeMode.
                            // Mode 2 resumes state 1, and modes 0 and 3 go idle with the animation
                            // reset.
                            if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                                setState(resumeMode);
                                break;
                            }
                            if (gameMode == 2) {
                                setState((byte) 1);
                                break;
                            }
                            setState((byte) 0);
                            hero.animFrame = 0;
                            hero.animTime = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                moveSelection(keyCode, (byte) 7, (byte) 0);
                timerRenderer.update();
                break;
            case 20:
                if (keyCode == 5) {
                    switch (currentPage) {
                        case 0:
                            changeState(returnState);
                            break;
                        case 1:
                            {
                                resetEffects();
                                short effect = addEffect((short) (screenWidth >> 1),
                                        (short) ((screenHeight >> 1) - font.lineHeight), (short) 134, (short) 0,
                                        (short) 2);
                                // Adds 1000 ms to the timer of the new effect, so the message
                                // stays on screen one second longer.
                                effectTimers[effects[effect][6]] += 1000L;
                                changeState(returnState);
                                break;
                            }
                        case 2:
                            changeState((byte) 14);
                            break;
                        case 3:
                            if (cellData[0][1] == 183) {
                                cellData[0][1] = 182;
                                cellData[4][3] = 182;
                                if (midiEnabled) {
                                    stopMusic();
                                }
                                break;
                            }
                            cellData[0][1] = 183;
                            cellData[4][3] = 183;
                            if (midiEnabled && cellData[0][1] == 183) {
                                startMusic();
                            }
                            break;
                        case 4:
                            layoutText((short) 139);
                            textScroll = 0;
                            changeState((byte) 31);
                            break;
                        case 5:
                            changeState((byte) 7);
                            break;
                        default:
                            break;
                    }
                } else {
                    moveSelection(keyCode, (byte) 6, (byte) 0);
                }
                timerRenderer.update();
                break;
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
                timerRenderer.update();
                break;
            case 24:
                if (keyCode == 5) {
                    switch (currentPage) {
                        case 1:
                            bounds.setValue(0);
                            changeState((byte) 27);
                            break;
                        case 2:
                            continueRequested = true;
                            resumeGame();
                            break;
                        default:
                            break;
                    }
                } else {
                    moveSelection(keyCode, (byte) 3, (byte) 1);
                }
                timerRenderer.update();
                break;
            case 29:
                if (lastState == 29 && sequenceActive) {
                    // offset is computed and never read. Only the reset of sequenceTime has any
                    // effect.
                    short offset = (short) -sequenceTable[sequenceIndex][0];
                    sequenceTime = 0L;
                }
                break;
            case 30:
                scroll >>= 1;
                if (keyCode == 5) {
                    changeState((byte) 5);
                }
                break;
            case 31:
                scroll = 0;
                // Keys 2 and 8 scroll the text. Every other key, including 5, leaves the screen,
                // going back to status, inventory or returnState in that order.
                if (keyCode == 5 || keyCode != 2 && keyCode != 8) {
                    if (returnToStatus) {
                        changeState((byte) 9);
                    } else if (returnToInventory) {
                        changeState((byte) 14);
                    } else {
                        changeState(returnState);
                    }
                }
                timerRenderer.repaint();
                break;
            case 33:
                if (keyCode == 5) {
                    switch (currentPage) {
                        case 1:
                            if (doubleDamage) {
                                short chosenGroup = selection[0];
                                short chosenIndex = selection[1];
                                // Records the chosen group, index and level in the next cellTable2
                                // row, and countall advances past it. countall is a byte, and the
                                // table must have room for every row added.
                                cellTable2[countall][0] = chosenGroup;
                                cellTable2[countall][1] = chosenIndex;
                                cellTable2[countall++][2] = hero.data[12];
                                short group = selection[0];
                                itemTable2f[group]++;
                                // Skip entries that are no longer available
                                while (itemTable2f[group] < cellTable[group].length && cellTable[group][itemTable2f[group]] < 0) {
                                    itemTable2f[group]++;
                                }
                                doubleDamage = false;
                                clearRecords(hero.getFlags());
                                applyFrameData(true);
                                short level = hero.data[12];
                                // Level-up refills data[13] to the maximum for the new level, read
                                // from bonusTable[0][0].
                                short maxCharge = bonusTable[0][0][level];
                                hero.data[13] = maxCharge;
                                recalcStats((short) 1);
                                changeState((byte) 12);
                            }
                            break;
                        case 2:
                            changeState((byte) 9);
                            break;
                        default:
                            break;
                    }
                } else {
                    moveSelection(keyCode, (byte) 3, (byte) 1);
                }
                timerRenderer.update();
                break;
            case 34:
                if (keyCode == 5) {
                    switch (currentPage) {
                        case 1:
                            hintsEnabled = true;
                            break;
                        case 2:
                            hintsEnabled = false;
                            break;
                        default:
                            break;
                    }
                    if (midiEnabled && cellData[0][1] == 183) {
                        try {
                            bgmPlayer.stop();
                        } catch (MediaException e) {}
                    }
                    // Music stops before moving to mode 27 whichever hint option was chosen.
                    changeState((byte) 27);
                } else {
                    moveSelection(keyCode, (byte) 3, (byte) 1);
                }
                timerRenderer.update();
                break;
            case 35:
                if (keyCode == 5) {
                    changeState((byte) 4);
                }
                scroll >>= 1;
                break;
            case 38:
                if (keyCode == 5) {
                    changeState((byte) 5);
                }
                break;
            default:
                break;
        }
        lastState = screenMode;
    }

    /**
     * Spends one charge from data[14] if the cooldown given by unit field (43,6) has passed since
     * tartex. Returns true only when a charge was spent.
     */
    private static final boolean tryConsumeCharge() {
        boolean stateChange = false;
        if (hero.data[14] > 0 && System.currentTimeMillis() - tartex > getUnitField((short) 43, (short) 6)) {
            tartex = System.currentTimeMillis();
            hero.data[14]--;
            applyEffects((short) 43, false, (short) 1);
            // The effect may raise data[13], so it is capped at the per-level maximum afterwards.
            short limit = bonusTable[0][0][hero.data[12]];
            if (hero.data[13] > limit) {
                hero.data[13] = limit;
            }
            stateChange = true;
            // The estadoLatido flag is cleared only when data[13] is above a quarter of the
            // maximum. With a maximum of 40, the value must be above 10.
            if (hero.data[13] > limit >> 2) {
                estadoLatido = false;
            }
        }
        return stateChange;
    }
}
