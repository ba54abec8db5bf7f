package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.Level;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TextGlyphs;
import com.quarotix.j2me.games.engine.TileLayer2;
import com.quarotix.j2me.games.engine.TileMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;

public final class FourthSealGame extends GameScene implements Runnable, Listener {
	protected static byte[][] byteGrid = (byte[][]) null;
	protected static int frameCount = 0;
	protected static int queueRead = 0;
	protected static short[][] placementTable = (short[][]) null;
	protected static byte[] freeRows = null;
	protected static byte[] flags = null;
	protected static short[][] cellTable2 = (short[][]) null;
	protected static byte placedCount = 0;
	protected static byte currentLevel = 0;
	protected static short[][][] bonusTable = (short[][][]) null;
	protected static Level scene = null;
	protected static TileMap board = null;
	protected static byte[][] boardBackup = (byte[][]) null;
	protected static SpriteNode hero = null;
	protected static byte[] animIndex = null;
	protected static byte flagCount = 0;
	protected static byte[] equipSlots = new byte[3];
	protected static byte pendingIndex = -1;
	protected static short[][] auxTable = (short[][]) null;
	protected static byte markerIndex = -1;
	protected static TileLayer2 activeLayer = null;
	protected static FourthSealGame instance = null;
	protected byte screenMode = -1;
	protected byte returnState = -1;
	protected ResourceStore textFormatter = null;
	protected static long timestamp = 0L;
	protected static int screenHeight = 0;
	protected static TextGlyphs bodyFont2 = null;
	protected boolean[][] cellMarks = (boolean[][]) null;
	Controller controller = null;
	protected String pendingText = null;
	protected static StringBuffer textBuffer = null;
	protected static StringBuffer logBuffer = null;
	protected FourthSealMIDlet midlet = null;
	protected static short bonusCounter = 0;
	protected static short currentLevel2 = 0;
	protected static long baseTime = System.currentTimeMillis();
	protected static int effectCount = 0;
	protected boolean busy = false;
	protected static boolean hasItem = false;
	protected static boolean levelUpPending = false;
	private boolean enabled = true;
	protected static boolean toggled = false;
	protected static short exitX = 0;
	protected static short exitDir = 0;
	protected static short textIndex = 0;
	protected static short charSpacing = 0;
	protected static short lastKey = 0;
	private static ShortMultiMap buffer = new ShortMultiMap();
	private static SpriteNode[] actors = null;
	private static byte actorCount = 0;
	private static byte deadCount = 0;
	private static GameObjectRegistry[] items = null;
	private static byte itemCount = 0;
	private static byte itemLimit = 0;
	private static TileLayer2[] menus = null;
	private static byte maxNpcs = 0;
	private static byte menuCount = 0;
	private static ShortMultiMap actionQueue = null;
	private static ShortMultiMap actionQueue2 = null;
	protected static long[] slotTimes = null;
	protected static short selection = 0;
	protected static boolean autoMode = true;
	protected static boolean actionFlag = false;
	protected static short pendingSlot = -1;
	protected static short fallbackSlot = 0;
	private static short[][] delays = (short[][]) null;

	public static void restoreGame() {
		effectCount = 0;	
		for(int i=0;i<equipSlots.length;i++) equipSlots[i] = -1;
		placedCount = currentLevel;
		flagCount = 0;
		
		try {
			if(hero != null) {
				hero.visible = true;
				hero.data[12] = 0;
				board.removeEntity(hero);
				short[] pxx123 = ((GameObjectRegistry)hero).position;
				// The hero leaves the entity list but keeps its marker in the board cell at its
				// current position.
				board.cellValues[pxx123[1]][pxx123[0]] = hero.flags3;
			}
			
			RecordStore cx = RecordStore.openRecordStore("a", false);
			byte[] jx = cx.getRecord(1);
			ByteArrayInputStream noxdp = new ByteArrayInputStream(jx);
			DataInputStream ejdx = new DataInputStream(noxdp);
			levelUpPending = ejdx.readBoolean(); 
			hasItem = ejdx.readBoolean(); 
			actionFlag = ejdx.readBoolean();
			bonusCounter = ejdx.readShort();
			
			// A saved level matching the current one restores the board from boardBackup instead
			// of reloading the level.
			if(bonusCounter == currentLevel2 && scene != null) {
				bonusCounter = -1;
				instance.changeState((byte)37);
				instance.screenMode = instance.returnState; 
				for(int i=0;i<board.cellValues.length;i++) {
					System.arraycopy(boardBackup[i], 0, board.cellValues[i], 0, board.cellValues[i].length);
				}
			}
			else {		
				instance.changeState((byte)13);
				// A null scene after the state change means the level could not be loaded, so the
				// code switches to state 38 and stops.
				if(scene == null) {
					instance.changeState((byte)38);
					return;
				}
			}
				
			placedCount = currentLevel;
			flagCount = 0;
			System.arraycopy(flags, 0, freeRows, 0, freeRows.length);
			
			flagCount = ejdx.readByte();
			for(int i=0;i<flagCount;i++){
				animIndex[i] = ejdx.readByte();
			}
			
			if(flagCount > 0) pendingIndex = 0;
			else pendingIndex = -1;
			
			for(int i=0;i<equipSlots.length;i++) {
				equipSlots[i] = ejdx.readByte();
			}
								
			int rowCount = placementTable.length;
			for(int i=0;i<rowCount;i++) freeRows[i] = 0;
			// This is read as a short but stored in a byte, so a count above 127 wraps negative.
			placedCount = (byte)ejdx.readShort();
			
			for(int i=0;i<placedCount;i++) {
				cellTable2[i][0] = ejdx.readShort();
				cellTable2[i][1] = ejdx.readShort();
				cellTable2[i][2] = ejdx.readShort();			
				// Each stored row is marked as taken by its second value plus one, so 0 always
				// means a free row.
				freeRows[cellTable2[i][0]] = (byte)(cellTable2[i][1] + 1);
			}
			
			short xs = 0, ys = 0, uy = 0;
			
			xs = ejdx.readShort();
			ys = ejdx.readShort();
			
			hero.data[5] = ejdx.readShort();
			hero.data[12] = ejdx.readShort();
			hero.data[16] = ejdx.readShort();
			hero.data[13] = ejdx.readShort();
			hero.data[14] = ejdx.readShort();
			hero.data[10] = ejdx.readShort();
			hero.data[11] = ejdx.readShort();
			hero.data[9] = ejdx.readShort();
			hero.data[19] = ejdx.readShort();
			hero.data[8] = ejdx.readShort();
			
			hero.flags3 = ejdx.readByte();
			board.cellValues[ys][xs] = hero.flags3;

			// The entries from actorCount up to deadCount are actors that were taken off the board
			// earlier. They are re-added before the list is replaced.
			for(int i=actorCount;i<deadCount;i++) {
				board.addEntity(actors[i], false);
			}
			// Any actors still in use from the previous state are put back on the board first.
			// Then the count is read from the save, and both counters start equal.
			deadCount = actorCount = ejdx.readByte();
			
			SpriteNode eis2 = null;
			for(int i=0;i<actorCount;i++) {
				uy = ejdx.readShort(); // entity id
				eis2 = (SpriteNode)board.findEntity(uy);
				if(eis2 != null) {
					board.removeEntity(eis2);
					board.cellValues[((GameObjectRegistry)eis2).position[1]][((GameObjectRegistry)eis2).position[0]] = eis2.flags3;
					actors[i] = eis2;
				}
			}
			
			GameObjectRegistry barr = null;
			// Items get the same treatment: entries from itemCount up to itemLimit go back onto
			// the board before the saved list is read.
			for(int i=itemCount;i<itemLimit;i++) {
				board.addEntity(items[i], false);
			}
			itemLimit = itemCount = ejdx.readByte();
			for(int i=0;i<itemCount;i++) {
				uy = ejdx.readShort(); // entity id
				barr = board.findEntity(uy);	
				if(barr != null) {
					items[i] = barr;
					board.removeEntity(barr);
					// A restored item's cell is cleared, whereas an actor's cell gets its flags3
					// value.
					board.cellValues[barr.position[1]][barr.position[0]] = 0;
				}
			}
			
			menuCount = maxNpcs = ejdx.readByte();
			TileLayer2 thol = null;
			for(int i=0;i<menuCount;i++) {
				uy = ejdx.readShort(); // entity id
				thol = (TileLayer2)board.findEntity(uy);	
				if(thol != null) {
					board.removeEntity(thol);
					menus[i] = thol;
				}
			}
			
			short gxy1 = ejdx.readShort();
			delays = new short[gxy1][2];
			int delayIndex = 0;
			for(int i=0;i<gxy1;i++) {
				uy = ejdx.readShort(); // entity id
				eis2 = (SpriteNode)board.findEntity(uy);
				eis2.data[0] = 0;
				eis2.animFrame = 0;
				eis2.data[21] = ejdx.readShort();
				eis2.data[16] = ejdx.readShort();
				eis2.data[17] = ejdx.readShort();
				eis2.data[1] = ejdx.readShort();
				eis2.data[19] = ejdx.readShort();
				eis2.data[20] = ejdx.readShort();
				eis2.data[26] = ejdx.readShort();
				eis2.data[1] = ejdx.readShort();
				eis2.data[0] = ejdx.readShort();
				
				short tx = ejdx.readShort();
				short ty = ejdx.readShort();
				short[] pos = ((GameObjectRegistry)eis2).position;
				board.cellValues[pos[1]][pos[0]] = eis2.flags3;
				eis2.flags3 = ejdx.readByte();
				board.cellValues[ty][tx] = eis2.flags3;
				// When the target cell is taken, the move is retried in resolvePendingLoads after
				// every other entity has been placed.
				if(board.isCellFree(tx, ty)) {
					board.setPosition((GameObjectRegistry)eis2, tx, ty);	
					System.arraycopy(board.cellToPixel(((GameObjectRegistry)eis2).position[0], ((GameObjectRegistry)eis2).position[1]), 0, eis2.bounds, 0, 2);
				}
				else {
					// target cell is taken: retry once the other entities are placed
					delays[delayIndex][0] = eis2.getFlags();
					delays[delayIndex][1] = GameObjectRegistry.packShort((byte)tx, (byte)ty);
					delayIndex++;
				}
				eis2.phase = 0;
				eis2.row = 0;
			}
			
			resolvePendingLoads();
			
			int size = board.entities.size;
			Object[] objects = board.entities.objects;
			for(int i=0;i<size;i++) {
				if(objects[i] != null) {
					eis2 = (SpriteNode)objects[i];
					eis2.row = 0;
					eis2.phase = 0;
					eis2.animFrame = 0;
				}
			}
			
			// keys pack the row in the low byte and the column in the high byte
			int ikey = actionQueue.size;
			for(int i=0;i<ikey;i++) {
				uy = actionQueue.keys[i];
				// Cells changed by replaceCellValue get their first stored value back before the
				// saved queue is read.
				board.cellValues[(byte)(uy & 0xFF)][(byte)((uy >> 8) & 0xFF)] = (byte)actionQueue.getValues(uy)[0];
			}
			
			actionQueue.clear();
			actionQueue2.clear();
								
			ikey = ejdx.readShort();
			for(int i=0;i<ikey;i++) {
				uy = ejdx.readShort();
				actionQueue2.addValue(uy, uy);
				// Each saved key is also stored as its own value, and its cell is cleared.
				board.cellValues[(byte)(uy & 0xFF)][(byte)((uy >> 8) & 0xFF)] = 0;
			}
			
			// The saved value is elapsed play time. Subtracting it from the current time lets
			// timers continue from where they stopped.
			baseTime = System.currentTimeMillis() - ejdx.readLong();
			autoMode = ejdx.readBoolean();
		
			applyFrameData(false);
			recalcStats((short)1);
			cx.closeRecordStore();
			ejdx.close();
			ejdx = null;
			jx = null;
			noxdp.close();
			noxdp = null;
			placeCursor(xs, ys);
			hero.phase = 0;
			hero.row = 0;
			setState((byte)0);
			buildLookupTables();
			hero.visible = true;
		}
		catch(Exception e2) {
			// Any failure while reading the record, including a missing store, falls back to a
			// fresh game.
			if(autoMode) bonusCounter = 0;
			else bonusCounter = fallbackSlot;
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
			
			// Without auto mode, a new game starts with preset hero stats, two queued animation
			// indices and one item.
			if(!autoMode) {
				hero.data[5] = 15;
				hero.data[14] = 3;
				hero.data[19] = 100;
				animIndex[0] = 5;
				animIndex[1] = 0;
				flagCount = 2;
				hero.data[12]++;
				hasItem = true;
			}
			else hasItem = false;
		}
		// Queued input from before the restore is dropped.
		buffer.clear();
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
		int ikey = delays.length;
		boolean canWork = false;
		int cx = 0;
		// Each entry is tried in turn, and a placed sprite frees its entry by setting the id to 0.
		// A round that places nothing ends the loop, so sprites whose cell stays taken are left
		// where they are.
		while(ikey > 0) {
			id = delays[cx][0];
			if(id > 0) {
				SpriteNode eis2 = (SpriteNode)board.findEntity(id);
				byte[] xs = new byte[2];
				GameObjectRegistry.writeShort(delays[cx][1], xs, 0);
				if(board.isCellFree(xs[0], xs[1])) {
					board.setPosition((GameObjectRegistry)eis2, (short)xs[0], (short)xs[1]);	
					System.arraycopy(board.cellToPixel(((GameObjectRegistry)eis2).position[0], ((GameObjectRegistry)eis2).position[1]), 0, eis2.bounds, 0, 2);
					delays[cx][0] = 0;
					ikey--;
					canWork = true;
				}
			}
			else ikey--;
			
			cx++;
			if(cx==delays.length) {
				cx=0;
				// canWork is never reset between rounds. After any success, the loop only ends
				// once the remaining count reaches zero, and a zero-id entry lowers that count
				// again on every round it is visited.
				if(!canWork) {
					ikey = 0;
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
			char char_ = textBuffer.charAt(i);
			if(char_ == '$' || char_ == '¬') {
				// The index of each break character ('$' or '¬') is stored as a char, so texts
				// longer than 65535 characters would wrap.
				logBuffer.append((char)i);
			}
		}
		textIndex = 0;
		// Text starts scrolling from the bottom of the screen.
		exitX = (short)screenHeight;
		// Line spacing is 1.5 times the font height. A 10-pixel font gives 15.
		charSpacing = (short)(bodyFont2.height + (bodyFont2.height >> 1));
		// This is the number of lines that fit on screen plus three. A 240-pixel screen with
		// 15-pixel spacing gives 19.
		lastKey = (short)((screenHeight / charSpacing) + 3);
		exitDir = -2;
	}
	
	/**
	 * Takes the first free slot, stores the current time in it and returns its
	 * index. Returns -1 when all slots are occupied.
	 */
	private static short allocateSlot() {
		int len = slotTimes.length;
		short slot = 0;
		short retval = -1;
		for(slot = 0;slot<len;slot++) {
			// A negative time marks a slot as free, and releaseSlot sets it back to -1.
			if(slotTimes[slot] < 0L) {
				slotTimes[slot] = System.currentTimeMillis(); 
				retval = slot;
				break;
			}
		}
		return retval;
	}
	private static void releaseSlot(short slot) {
		// Out-of-range indices, including the -1 returned by allocateSlot when no slot is free,
		// are ignored.
		if(slot > -1 && slot < slotTimes.length)
		slotTimes[slot] = -1L;
	}
	
	/**
	 * Pushes a byte pair into the circular queue. Returns false without storing
	 * anything when the queue is full.
	 */
	private static synchronized boolean enqueue(byte col, byte row) {
		// The queue is full when the write index sits one slot behind the read index; index 15
		// wraps to 0. Both indices count down and wrap from below 0 to 14, so at most 15 slots are
		// in use.
		if(queueRead != frameCount - 1 && !(queueRead == 15 && frameCount == 0)) {
			byteGrid[frameCount][0] = col;
			byteGrid[frameCount][1] = row;
			frameCount--;
			if(frameCount < 0) {
				frameCount = 14;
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
		// Equal read and write indices mean the queue is empty, which is also the state resetQueue
		// sets.
		if(queueRead == frameCount) return null;
		else {
			// The read index moves down after the read, mirroring enqueue, and wraps from -1 to
			// 14.
			byte[] eis = byteGrid[queueRead--];
			if(queueRead < 0) queueRead = 14;
			return eis;
		}
	}
	private static synchronized boolean isQueueEmpty() {
		return queueRead == frameCount;
	}
	private static synchronized void resetQueue() {
		frameCount = queueRead = 0;
	}
	
	/**
	 * Replaces every board cell holding one value with another and remembers the
	 * replaced cells in the action queue.
	 */
	final private static void replaceCellValue(short grass, short grass2) {
		short coord = 0;
		int collums = board.cellValues[0].length, rows = board.cellValues.length;
        								
		for(int i=0;i<collums;i++) {
			for(int j=0;j<rows;j++) {
				if(board.cellValues[j][i] == grass) {
					// The key packs the column into the high byte and the row into the low byte.
					// Column 3 and row 5 give 0x0305, which the restore step unpacks again.
					coord = (short)((i << 8) | j);
					board.cellValues[j][i] = (byte)grass2;
					// The original value is stored under its cell key so the change can be undone
					// when a save is restored.
					actionQueue.addValue(coord, grass);
				}
			}
		}
	}
}
