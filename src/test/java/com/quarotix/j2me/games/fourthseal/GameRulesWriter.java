package com.quarotix.j2me.games.fourthseal;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import com.quarotix.j2me.games.engine.ArchiveWriter;

/**
 * Writes FourthSeal's /gamerules.bin in its plainest working form, for the start path (ad
 * hand-over, loading bar, splash, title, main menu) and the menu jobs: page 0 the tables
 * RulesLoader reads, page 260 one blank 64 x 32 image that every sprite, font and tile sheet uses,
 * every other page a text holding its own id.
 * Run once: {@code java -cp <test classes>:<classes> ...GameRulesWriter src/main/resources/gamerules.bin}.
 */
public class GameRulesWriter {
	/**
	 * Menus (menuTexts rows, text ids; 183 / 182 the music on / off label): 0 main (state 5), 1
	 * new game (6), 2 exit (7), 3 battle (19), 4 game (20), 5 defeat (24), 6 level up (33), 7
	 * hints (34).
	 */
	static final short[][] MENUS = { { 317, 183, 318, 319, 320, 321 }, { 322, 323, 324, 325 },
			{ 326, 327, 328 }, { 329, 330, 331, 332, 333, 334, 335 }, { 336, 337, 338, 183, 339, 340 },
			{ 341, 342, 343 }, { 344, 345, 346 }, { 347, 348, 349 } };
	/** Rows of itemStats; the game reads up to row 14. */
	static final int ITEMS = 15;
	/** The blank image every sprite, font and sheet names (above the texts 2..252 read in a row). */
	static final int IMAGE = 260;
	/**
	 * Level 0 (resource 292; 293, level 1, is an empty page, so the game ends after it): cell
	 * values of 5 rows x 7 columns, 1 a wall, 3 the hero's start, 2 the exit, 5 under the item
	 * (column 2, row 2), 20 the tile of chapter 0; the unit stands at column 3, row 3.
	 */
	static final byte[][] CELLS = { { 1, 1, 1, 1, 1, 1, 1 }, { 1, 3, 0, 0, 0, 2, 1 }, { 1, 0, 5, 1, 20, 0, 1 },
			{ 1, 0, 0, 0, 0, 0, 1 }, { 1, 1, 1, 1, 1, 1, 1 } };

	public static void main(String[] args) throws IOException {
		// blobs: 0 the splash sprite's ids, 1 a unit's (and the hero's) 30 values, 2 an item's bonuses
		ArchiveWriter w = new ArchiveWriter("gamerules", "", 16, 16, 2, 30, 4);
		w.set(0, ArchiveWriter.bytes(new ArchiveWriter.Body() {
			public void write(DataOutputStream o) throws IOException {
				// level part: ruleData (24 records of 12 values, 9 fields and the empty slot, list
				// and tail counts, then zeros; all 0 but the name and description texts of the
				// items' records 0-14: advanceSequence switches off sequences 5 and 23), cellTable,
				// freeRows, startFreeRows, groupNameIds (row labels), placedCells (room for 16
				// placements)
				short[] rules = new short[1 + 24 * 13];
				// Item i's name text is 200 + i and its description 215 + i, so item 14 gets 214
				// and 229.
				rules[0] = 24;
				for (int i = 0; i < ITEMS; i++) {
					rules[1 + 12 * i] = (short) (200 + i);
					rules[2 + 12 * i] = (short) (200 + ITEMS + i);
				}
				shorts(o, rules);
				table(o, rows(4, new short[4]));
				o.writeShort(4);
				o.writeInt(0);
				o.writeShort(4);
				o.writeInt(0);
				shorts(o, new short[] { 10, 11, 12, 13 });
				table(o, rows(16, new short[3]));
				// bonusTable[0]: the hero's stats by level (0, 1): max health, baseStats 1-8 (base
				// damage 1-2), attack 100 (every roll hits), regeneration every 1000 ms
				o.writeShort(1);
				table(o, new short[][] { { 100, 100 }, { 1, 1 }, { 2, 2 }, { 2, 2 }, { 100, 100 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 100, 100 }, { 0, 0 },
						{ 1000, 1000 }, { 1, 1 }, { 1000, 1000 }, { 1, 1 }, { 1, 1 } });
				// keySequences: the key sequences of the 24 records; record 0's is the select key,
				// sequenceCells row 0 its level-up cell (0, 0)
				o.writeShort(24);
				shorts(o, new short[] { 5 });
				// -1 means records 1 to 23 have no key sequence.
				for (int i = 1; i < 24; i++) o.writeShort(-1);
				o.writeShort(1); // comboSequences
				o.writeShort(-1);
				// chapterLines: three rows per chapter (icon, text); chapterEvents: chapters (time, next
				// state, tile, tile kept); chapter 0 on tile 20 goes to the completion (42), which
				// shows chapter 50 and returns to the main menu
				short[][] lines = rows(153, new short[] { -1, -1 });
				// There are three rows per chapter, so 51 chapters need 153 rows and chapter 50
				// starts at row 150. Texts 20 and 21 are pages that hold their own id.
				lines[0] = new short[] { -1, 20 };
				lines[150] = new short[] { -1, 21 };
				table(o, lines);
				short[][] chapters = rows(51, new short[] { 0, 0, -1, -1 });
				chapters[0] = new short[] { 1000, 42, 20, 20 };
				chapters[50] = new short[] { 1000, 5, -1, -1 };
				table(o, chapters);
				table(o, MENUS); // menuTexts
				// menuEnabled is written row by row and must match the length of each menuTexts
				// row.
				for (short[] row : MENUS) { // menuEnabled: every entry enabled
					o.writeShort(row.length);
					for (int i = 0; i < row.length; i++) o.writeBoolean(true);
				}
				o.write(new byte[2 * 2]); // labelKeys, labelKeyRefs
				table(o, new short[][] { { 0, 0 } }); // sequenceCells
				// itemStats: item i names record i (its icon cell 0), damage 1-2; items 0-5 (a new game
				// without hints gives 5 and 0) go to slot 0 with a stat bonus of 1, 6-10
				// to slot 2, 11-14 to slot 1
				o.writeShort(ITEMS);
				// Each item row is (record, damage min, damage max, bonus, slot); item 7 gives {7,
				// 1, 2, 0, 2}.
				for (int i = 0; i < ITEMS; i++) shorts(o, new short[] { (short) i, 1, 2, (short) (i < 6 ? 1 : 0), (short) (i < 6 ? 0 : i < 11 ? 2 : 1) });
				shorts(o, new short[] { 30, 31 }); // soundIds: the levels' track texts
				o.write(new byte[2 * 3]); // dropTileIds, teleportTileIds, goalTileIds
				shorts(o, new short[] { 32, 33 }); // levelOrder: the levels' names
				o.write(new byte[2 * 2]); // attackTable, altDefs
				o.writeShort(8); // effectRows: eight effect rows
				o.writeShort(16); // cooldownTimes: sixteen timer slots
				o.writeShort(10); // carriedItems: room for ten carried items
				o.write(new byte[10]);
				o.writeShort(1); // actionTracks: the track of record 0's attack
				o.writeByte(0);
				o.writeShort(6); // midiPaths: the tracks switchTrack plays (5 on a pick-up)
				// All six tracks name the same file.
				for (int i = 0; i < 6; i++) o.writeUTF("/levelup.mid");
				o.writeInt(4); // resultCode: a quarter per step of the attack bar
				o.writeShort(0); // weaponId
			}
		}));
		byte[] png = ArchiveWriter.blankImage(64, 32);
		// Pages are appended in id order from 2 through 349, the last menu text, so the loop order
		// fixes each page's id.
		for (int id = 2; id <= 349; id++) {
			switch (id) {
			case IMAGE:
				w.raw(png);
				break;
			case 292:
				w.raw(level());
				break;
			case 289: case 290: case 291: case 293: case 294: case 295: case 296: case 297: case 298:
			case 299: case 300:
				w.raw(new byte[0]);
				break;
			// record() makes fonts, sprites or sheets from these ids; 304 and 305 become the
			// hero's and the unit's sheets.
			case 257: case 258: case 259: case 256: case 269: case 270: case 271: case 272: case 273:
			case 276: case 306: case 301: case 302: case 303: case 304: case 305: case 308: case 312:
			case 315: case 316:
				w.raw(record(id));
				break;
			default:
				w.text(String.valueOf(id));
			}
		}
		w.writeTo(new File(args[0]));
	}

	static short[][] rows(int n, short[] row) {
		short[][] rows = new short[n][];
		// Each row is its own copy, so changing one row leaves the others as they are.
		for (int i = 0; i < n; i++) rows[i] = row.clone();
		return rows;
	}

	/**
	 * Level 292 (kind 11): the root map is the board every map draws on, the unit sheet 305 and item sprite 306 linked,
	 * one entity list (the board with the unit and the item) and the root map, both kind 6.
	 */
	static byte[] level() {
		return ArchiveWriter.bytes(new ArchiveWriter.Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeByte(11);
				o.writeShort(292);
				o.writeByte(4); // the root is the board, isometric
				o.writeInt(0);
				// One linked sprite, 306, then one linked sheet, 305.
				o.writeInt(1);
				o.writeShort(306);
				o.writeInt(1);
				o.writeShort(305);
				o.writeInt(1);
				map(o, 1, true);
				o.writeByte(1);
				map(o, 2, false);
				o.writeShort(0); // grid
				o.writeShort(0); // tile lists
				o.writeByte(0); // codes
			}
		});
	}

	/** A kind 6 isometric map of CELLS, 32 x 16 tiles all tile 1 of the image; the board holds the unit and the item. */
	static void map(DataOutputStream o, int id, boolean board) throws IOException {
		o.writeByte(6);
		o.writeShort(id);
		o.writeBoolean(true);
		o.writeBoolean(true);
		o.write(new byte[16]);
		o.writeByte(4); // isometric: the game steps units along the map's slope
		if (board) {
			// Two entities follow: the unit, then the item.
			o.writeInt(2);
			o.writeByte(2); // the unit: sheet 305, at 3,3, blob 1: health 1 of 1 (the bar over it)
			o.writeShort(10);
			o.writeShort(305);
			o.write(new byte[12]);
			o.writeInt(3);
			o.writeInt(3);
			o.writeByte(1);
			short[] data = new short[30];
			// Values 11 and 21 are both 1, which gives health 1 of 1; the play test reads 21 as
			// the unit's health.
			data[11] = 1;
			data[21] = 1;
			for (short v : data) o.writeShort(v);
			o.writeBoolean(true);
			o.writeByte(4); // the item: sprite 306, at 2,2, blob 2: 5 of stat 14
			o.writeShort(11);
			o.writeInt(2);
			o.writeInt(2);
			o.writeBoolean(true);
			o.writeBoolean(false);
			o.writeByte(0);
			o.writeShort(306);
			o.writeByte(2);
			o.writeShort(5);
			o.writeShort(14);
			o.writeInt(0);
		} else {
			o.writeInt(0);
		}
		o.writeByte(0); // no sprite
		o.writeShort(IMAGE);
		o.writeShort(32);
		o.writeShort(16);
		o.writeByte(0);
		// The map has 5 rows of 7 columns: first a tile index per cell (all 1), then the CELLS
		// values.
		o.writeInt(CELLS.length);
		o.writeInt(CELLS[0].length);
		for (byte[] row : CELLS) for (int i = 0; i < row.length; i++) o.writeByte(1);
		for (byte[] row : CELLS) o.write(row);
		o.writeByte(1); // one extra pair: tiles above 100 are extra
		o.writeShort(100 << 8);
		o.writeByte(0);
	}

	/**
	 * A table is its row count, then each row with its own length.
	 */
	static void table(DataOutputStream o, short[][] rows) throws IOException {
		o.writeShort(rows.length);
		for (short[] row : rows) shorts(o, row);
	}

	static void shorts(DataOutputStream o, short[] values) throws IOException {
		o.writeShort(values.length);
		for (short v : values) o.writeShort(v);
	}

	/**
	 * Fonts 257-259 (kind 8): the ten digits, 6 x 8 glyphs side by side from 0,0 of the image.
	 * Sprites 270-276 (kind 3): one 16 x 16 rectangle of the image at 0,0; the splash 276 names
	 * blob 0 with first id 1. Sheets 302 and 315 (kind 1): one layer of the image with two cells, as
	 * SegmentedBar reads it: cell 0 the segment strip, six 4 x 4 frames side by side (row 4 and
	 * frame style 5 are read), cell 1 the 4 x 6 bar tile.
	 */
	static byte[] record(final int id) {
		return ArchiveWriter.bytes(new ArchiveWriter.Body() {
			public void write(DataOutputStream o) throws IOException {
				// The id picks the kind: 8 for fonts, 3 for sprites, 1 for every other sheet.
				boolean font = id >= 257 && id <= 259, sprite = id == 256 || id == 269 || id == 306 || id >= 270 && id < 300;
				o.writeByte(font ? 8 : sprite ? 3 : 1);
				o.writeShort(id);
				if (font) {
					o.writeShort(IMAGE);
					o.writeInt(0);
					o.writeByte(6);
					o.writeByte(8);
					o.writeBoolean(true);
					o.writeByte(10);
					// writeChars writes two bytes per char, so the ten digits take 20 bytes.
					o.writeChars("0123456789");
				} else if (sprite) {
					o.writeShort(IMAGE);
					o.writeInt(1);
					o.write(new byte[4]);
					o.writeShort(16);
					o.writeShort(16);
					o.writeInt(1);
					o.write(new byte[6 + 12]);
					o.writeInt(16);
					o.writeInt(16);
					o.writeByte(id == 276 ? 0 : -1);
					if (id == 276) o.writeShort(1);
				} else {
					o.write(new byte[] { 1, 0 });
					o.write(new byte[4 * 4 + 1 + 3 * 4]);
					if (id == 304 || id == 305) {
						// the hero and the unit: rows 0-2 (still, walking, walking on tile 4), each
						// of the image, one 32 x 32 frame of 20 ms per direction (the bar over a unit is half as wide); the hero's values in blob
						// 1 (attack time 1500 ms)
						o.writeByte(3);
						for (int row = 0; row < 3; row++) o.writeShort(IMAGE);
						o.writeByte(0);
						o.writeInt(3);
						for (int row = 0; row < 3; row++) {
							o.writeInt(4);
							// Each row has four directions, each a single 32 x 32 frame of 20 ms.
							for (int dir = 0; dir < 4; dir++) cell(o, 32, 32, 1, 20);
						}
						o.write(new byte[1 + 8]);
						// The hero names blob 1. The unit has none, since its values come with its
						// map entry.
						o.writeByte(id == 304 ? 1 : -1);
						if (id == 304) {
							short[] data = new short[30];
							data[2] = 1500;
							for (short v : data) o.writeShort(v);
						}
						// The return skips the plain one-layer sheet written below.
						return;
					}
					o.writeByte(1);
					o.writeShort(IMAGE);
					o.writeByte(0);
					o.writeInt(1);
					o.writeInt(2);
					cell(o, 4, 4, 6, 0);
					cell(o, 4, 6, 1, 0);
					o.write(new byte[1 + 8]);
					o.writeByte(-1);
				}
			}
		});
	}

	/**
	 * A cell of frames w x h from 0,0, stepping right, untransformed, with no overlay parts, its
	 * frame time time ms (the game steps a unit's animation by it).
	 */
	static void cell(DataOutputStream o, int w, int h, int frames, int time) throws IOException {
		o.writeShort(w);
		o.writeShort(h);
		o.writeInt(frames);
		o.write(new byte[4 + 4 + 1]);
		o.writeInt(time);
		o.write(new byte[1 + 2 + 2]);
		o.writeBoolean(false);
		// Two zero bytes per frame.
		o.write(new byte[2 * frames]);
	}
}
