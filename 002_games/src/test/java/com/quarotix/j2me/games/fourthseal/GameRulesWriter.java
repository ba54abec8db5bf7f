package com.quarotix.j2me.games.fourthseal;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.quarotix.j2me.games.engine.ArchiveWriter;

/**
 * Writes FourthSeal's /gamerules.bin in its plainest working form, for the start path (ad
 * hand-over, loading bar, splash, title, main menu) and the menu jobs: page 0 the tables
 * RulesLoader reads, page 260 one blank 64 x 16 image that every sprite, font and tile sheet uses,
 * every other page a text holding its own id.
 * Run once: {@code java -cp <test classes>:<classes> ...GameRulesWriter 002_games/src/main/resources/gamerules.bin}.
 */
public class GameRulesWriter {
	/**
	 * Menus (colorTable rows, text ids; 183 / 182 the music on / off label): 0 main (state 5), 1
	 * new game (6), 2 exit (7), 3 battle (19), 4 game (20), 5 defeat (24), 6 level up (33), 7
	 * hints (34).
	 */
	static final short[][] MENUS = { { 317, 183, 318, 319, 320, 321 }, { 322, 323, 324, 325 },
			{ 326, 327, 328 }, { 329, 330, 331, 332, 333, 334, 335 }, { 336, 337, 338, 183, 339, 340 },
			{ 341, 342, 343 }, { 344, 345, 346 }, { 347, 348, 349 } };
	/** The blank image every sprite, font and sheet names (above the texts 2..252 read in a row). */
	static final int IMAGE = 260;

	public static void main(String[] args) throws IOException {
		// blob 0: one short, the splash sprite's first id
		ArchiveWriter w = new ArchiveWriter("gamerules", "", 16, 16, 2);
		w.set(0, ArchiveWriter.bytes(new ArchiveWriter.Body() {
			public void write(DataOutputStream o) throws IOException {
				o.write(new byte[2 * 11]); // level part: empty lists and tables
				table(o, MENUS); // colorTable
				for (short[] row : MENUS) { // enabledCells: every entry enabled
					o.writeShort(row.length);
					for (int i = 0; i < row.length; i++) o.writeBoolean(true);
				}
				o.write(new byte[2 * 11]); // labelKeys .. altDefs empty
				o.writeShort(8); // cellData: eight effect rows
				o.writeShort(16); // cooldownTimes: sixteen timer slots
				o.write(new byte[2 * 2]); // animIndex, buffer2 empty
				o.writeShort(6); // midiPaths: the tracks switchTrack plays (5 on a pick-up)
				for (int i = 0; i < 6; i++) o.writeUTF("/levelup.mid");
				o.writeInt(0); // resultCode
				o.writeShort(0); // weaponId
			}
		}));
		BufferedImage blank = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(blank, "png", png);
		for (int id = 2; id <= 349; id++) {
			switch (id) {
			case IMAGE:
				w.raw(png.toByteArray());
				break;
			case 257: case 258: case 259: case 270: case 271: case 272: case 273: case 276:
			case 302: case 315:
				w.raw(record(id));
				break;
			default:
				w.text(String.valueOf(id));
			}
		}
		w.writeTo(new File(args[0]));
	}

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
				o.writeByte(id < 270 ? 8 : id < 300 ? 3 : 1);
				o.writeShort(id);
				if (id < 270) {
					o.writeShort(IMAGE);
					o.writeInt(0);
					o.writeByte(6);
					o.writeByte(8);
					o.writeBoolean(true);
					o.writeByte(10);
					o.writeChars("0123456789");
				} else if (id < 300) {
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
					o.writeByte(1);
					o.writeShort(IMAGE);
					o.writeByte(0);
					o.writeInt(1);
					o.writeInt(2);
					cell(o, 4, 4, 6);
					cell(o, 4, 6, 1);
					o.write(new byte[1 + 8]);
					o.writeByte(-1);
				}
			}
		});
	}

	/** A cell of frames w x h from 0,0, stepping right, untransformed, with no overlay parts. */
	static void cell(DataOutputStream o, int w, int h, int frames) throws IOException {
		o.writeShort(w);
		o.writeShort(h);
		o.writeInt(frames);
		o.write(new byte[4 + 4 + 1 + 4 + 1 + 2 + 2]);
		o.writeBoolean(false);
		o.write(new byte[2 * frames]);
	}
}
