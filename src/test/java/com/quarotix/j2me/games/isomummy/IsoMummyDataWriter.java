package com.quarotix.j2me.games.isomummy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import com.quarotix.j2me.games.engine.ArchiveWriter;

/**
 * Writes IsoMummy's archive /0.bw in its plainest working form, in the layouts the engine readers
 * take (notes/data-formats.md): blank art, each text page holding only its own id, one level.
 * Run once: {@code java -cp <test classes>:<classes> ...IsoMummyDataWriter src/main/resources/0.bw}.
 */
public class IsoMummyDataWriter {
	/** The blank image, the map tile sheet, the tile size. */
	static final int IMG = 70, SHEET = 49, T = 8, R = 19, C = 19;
	static final String CHARS = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ:.-";
	/** Seven groups of four cells, three frames each. */
	static final int GROUPS = 7, CELLS = 4, FRAMES = 3;

	/**
	 * Shared by every builder: each begin() replaces it, so a part's bytes must be taken before
	 * the next begin().
	 */
	static ByteArrayOutputStream bytes;

	static DataOutputStream begin() {
		bytes = new ByteArrayOutputStream();
		return new DataOutputStream(bytes);
	}

	/** Entity-list part. */
	static void ent(DataOutputStream o, boolean active, int layer, byte[][] objs) throws IOException {
		o.writeBoolean(true);
		o.writeBoolean(active);
		o.write(new byte[16]);
		o.writeByte(layer);
		// The object count, the objects and the closing 0 come only when active, so objs may be
		// null otherwise.
		if (active) {
			o.writeInt(objs.length);
			for (byte[] obj : objs)
				o.write(obj);
			o.writeByte(0);
		}
	}

	/** Tile layer (kind 1) of GROUPS x CELLS cells of FRAMES frames, its blob values after it. */
	static byte[] layer(int id, int props, int[] blob, int t) throws IOException {
		DataOutputStream o = begin();
		o.writeByte(1);
		o.writeShort(id);
		ent(o, false, 1, null);
		o.write(new byte[12]);
		o.writeByte(GROUPS);
		for (int g = 0; g < GROUPS; g++)
			o.writeShort(IMG);
		o.writeByte(1);
		o.writeShort(0);
		o.writeInt(GROUPS);
		for (int g = 0; g < GROUPS; g++) {
			o.writeInt(CELLS);
			for (int c = 0; c < CELLS; c++) {
				o.writeShort(t);
				o.writeShort(t);
				o.writeInt(FRAMES);
				o.write(new byte[9]);
				o.writeInt(10);
				o.write(new byte[6]);
				o.write(new byte[2 * FRAMES]);
			}
		}
		o.writeByte(0);
		o.write(new byte[8]);
		o.writeByte(props);
		for (int v : blob)
			o.writeShort(v);
		return bytes.toByteArray();
	}

	/** Sprite (kind 3): one rectangle, one part, composed T x T. */
	static byte[] sprite(int id) throws IOException {
		DataOutputStream o = begin();
		o.writeByte(3);
		o.writeShort(id);
		o.writeShort(IMG);
		o.writeInt(1);
		o.write(new byte[4]);
		o.writeShort(T);
		o.writeShort(T);
		o.writeInt(1);
		o.write(new byte[18]);
		o.writeInt(T);
		o.writeInt(T);
		o.writeByte(-1);
		return bytes.toByteArray();
	}

	static byte[] font(int id) throws IOException {
		DataOutputStream o = begin();
		o.writeByte(8);
		o.writeShort(id);
		o.writeShort(IMG);
		o.write(new byte[4]);
		o.writeByte(T);
		o.writeByte(T);
		o.writeBoolean(true);
		// One count byte, then two bytes per char: 40 characters give 80.
		o.writeByte(CHARS.length());
		o.writeChars(CHARS);
		return bytes.toByteArray();
	}

	/** Node (kind 2) of parent tile layer, at column x, row y. */
	static byte[] node(int id, int parent, int x, int y) throws IOException {
		DataOutputStream o = begin();
		o.writeByte(2);
		o.writeShort(id);
		o.writeShort(parent);
		o.write(new byte[12]);
		o.writeInt(x);
		o.writeInt(y);
		o.writeByte(-1);
		o.writeBoolean(true);
		return bytes.toByteArray();
	}

	static void tilemap(DataOutputStream o, int id, boolean active, int[][] cells, int[][] tiles, byte[][] objs) throws IOException {
		o.writeByte(6);
		o.writeShort(id);
		ent(o, active, 4, objs);
		o.writeShort(SHEET);
		o.writeShort(2 * T);
		o.writeShort(T);
		o.writeByte(0);
		o.writeInt(R);
		o.writeInt(C);
		for (int[] row : tiles)
			for (int v : row)
				o.writeByte(v);
		if (active)
			for (int[] row : cells)
				for (int v : row)
					o.writeByte(v);
		// tiles up to 20 keep their numbers in every map
		o.write(new byte[] { 1, 20, 0, 0 });
	}

	/** Sound: format 7 (audio/midi), volume 100, an empty MIDI file. */
	static byte[] sound() throws IOException {
		DataOutputStream o = begin();
		o.write(new byte[] { 7, 100 });
		o.writeBytes("MThd");
		o.writeInt(6);
		// Header: format 0, one track, 96 ticks per quarter note.
		o.write(new byte[] { 0, 0, 0, 1, 0, 96 });
		o.writeBytes("MTrk");
		// The track holds only the end-of-track meta event, 4 bytes long.
		o.writeInt(4);
		o.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
		return bytes.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		int[][] cells = new int[R][C];
		// Fifteen trap pieces and the exit piece fill all 16 slots.
		byte[][] nodes = new byte[16][];
		int n = 0;
		// the level is closed on all four sides by wall cells (value 1)
		for (int r = 0; r < R; r++)
			cells[r][0] = cells[r][C - 1] = 1;
		for (int c = 0; c < C; c++)
			cells[0][c] = cells[R - 1][c] = 1;
		// fifteen trap areas (cell value 2), each with a piece of element 72, walkways around them
		for (int r = 3; r <= 15; r += 3)
			for (int c = 2; c <= 12; c += 5) {
				// Each area is 2 rows by 4 columns; the last, at row 15, column 12, ends at row
				// 16, column 15, inside the wall ring.
				for (int y = r; y <= r + 1; y++)
					for (int x = c; x < c + 4; x++)
						cells[y][x] = 2;
				nodes[n] = node(100 + n, 72, c, r);
				n++;
			}
		cells[1][1] = 3; // the player's start
		// Replaces a wall cell, so it must come after the ring is drawn.
		cells[1][C - 1] = 4; // the exit in the wall ring, with its piece
		nodes[n] = node(100 + n, 72, C - 1, 1);
		// the header: two blobs, nine values (elements 45, 60, 61) and six (72's item-name text ids)
		ArchiveWriter w = new ArchiveWriter("0", "", 16, 16, 9, 6);
		for (int id = 2; id <= 72; id++)
			w.raw(new byte[0]);
		for (int t : new int[] { 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 18, 22, 23, 24, 25, 26, 29, 30, 31, 32, 33, 34, 35,
				36, 37, 38, 39, 40, 42 })
			w.set(t, text(String.valueOf(t)));
		// scrolled pages (credits, help): the line separators the scroller counts
		for (int t : new int[] { 7, 16, 17, 19, 20, 21 })
			w.set(t, text("$" + t + "$"));
		// element values: 45 is the player (points, life step, trap points, ... move, freeze and power times)
		w.set(45, layer(45, 0, new int[] { 1, 1000, 10, 10, 5000, 1, 1, 2000, 5000 }, T));
		w.set(60, layer(60, 0, new int[] { 0, 0, 0, 0, 0, 0, 20, 8, 0 }, T));
		w.set(61, layer(61, 0, new int[] { 0, 0, 0, 0, 0, 0, 20, 8, 0 }, T));
		w.set(71, layer(71, -1, new int[0], 4)); // the bar is half the screen wide and needs ten tiles
		w.set(72, layer(72, 1, new int[] { 3, 5, 11, 14, 22, 26 }, T));
		for (int s : new int[] { 58, 59, 64, 65, 66, 67, 68, 69 })
			w.set(s, sprite(s));
		w.set(62, font(62));
		w.set(63, font(63));
		for (int s = 46; s <= 48; s++)
			w.set(s, sound());
		// 40 characters of 8 pixels: 320 x 64, the art of every layer, sprite and font here.
		w.set(IMG, ArchiveWriter.blankImage(CHARS.length() * T, 64));
		// 80 x 32 in tiles of 16 x 8 is 5 columns by 4 rows.
		w.set(SHEET, ArchiveWriter.blankImage(5 * 2 * T, 4 * T)); // twenty tiles
		int[][] floor = new int[R][C], plain = new int[R][C];
		for (int r = 0; r < R; r++)
			for (int c = 0; c < C; c++)
				floor[r][c] = plain[r][c] = 1;
		// every tile up to the footprints (16-19) the game draws later, so the composed sheet keeps their numbers
		for (int c = 0; c < C; c++)
			floor[R - 1][c] = 2 + c;
		// Starts a fresh buffer, so every part built with begin() must already be set.
		DataOutputStream o = begin();
		o.writeByte(11);
		o.writeShort(57);
		o.writeByte(4);
		o.writeInt(0);
		o.writeInt(0);
		o.writeInt(1);
		o.writeShort(72);
		o.writeInt(1);
		tilemap(o, 1, true, cells, floor, nodes);
		o.writeByte(1);
		// The plain map is inactive, so it carries no cells and no pieces.
		tilemap(o, 2, false, cells, plain, null);
		o.write(new byte[5]);
		w.set(57, bytes.toByteArray());
		w.writeTo(new File(args[0]));
	}

	static byte[] text(String s) throws IOException {
		DataOutputStream o = begin();
		// A two-byte length, then the string in modified UTF-8.
		o.writeUTF(s);
		return bytes.toByteArray();
	}
}
