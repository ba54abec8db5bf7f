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
 * hand-over, loading bar, splash, title, main menu): page 0 the tables RulesLoader reads, page 2
 * one blank 64 x 16 image that every sprite, font and tile sheet uses, texts holding their own id.
 * Run once: {@code java -cp <test classes>:<classes> ...GameRulesWriter 002_games/src/main/resources/gamerules.bin}.
 */
public class GameRulesWriter {
	/** Main menu entries (colorTable[0]): 183 / 182 is the music on / off label. */
	static final short[] MAIN_MENU = { 317, 183, 318, 319, 320, 321 };

	public static void main(String[] args) throws IOException {
		// blob 0: one short, the splash sprite's first id
		ArchiveWriter w = new ArchiveWriter("gamerules", "", 16, 16, 2);
		w.set(0, ArchiveWriter.bytes(new ArchiveWriter.Body() {
			public void write(DataOutputStream o) throws IOException {
				o.write(new byte[2 * 11]); // level part: empty lists and tables
				o.writeShort(1); // colorTable: the main menu
				shorts(o, MAIN_MENU);
				o.writeShort(MAIN_MENU.length); // enabledCells[0]: every entry enabled
				for (int i = 0; i < MAIN_MENU.length; i++) o.writeBoolean(true);
				o.write(new byte[2 * 16 + 4 + 2]); // the other start tables empty, resultCode, weaponId
			}
		}));
		BufferedImage blank = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(blank, "png", png);
		w.raw(png.toByteArray());
		for (int id = 3; id <= 321; id++) {
			switch (id) {
			case 36: case 142: case 182: case 183: case 189: case 190: case 253: case 254:
			case 317: case 318: case 319: case 320: case 321:
				w.text(String.valueOf(id));
				break;
			case 257: case 258: case 259: case 270: case 271: case 272: case 273: case 276:
			case 302: case 315:
				w.raw(record(id));
				break;
			default:
				w.raw(new byte[0]);
			}
		}
		w.writeTo(new File(args[0]));
	}

	static void shorts(DataOutputStream o, short[] values) throws IOException {
		o.writeShort(values.length);
		for (short v : values) o.writeShort(v);
	}

	/**
	 * Fonts 257-259 (kind 8): the ten digits, 6 x 8 glyphs side by side from 0,0 of image 2.
	 * Sprites 270-276 (kind 3): one 16 x 16 rectangle of image 2 at 0,0; the splash 276 names
	 * blob 0 with first id 1. Sheets 302 and 315 (kind 1): one layer of image 2 with two cells, as
	 * SegmentedBar reads it: cell 0 the segment strip, six 4 x 4 frames side by side (row 4 and
	 * frame style 5 are read), cell 1 the 4 x 6 bar tile.
	 */
	static byte[] record(final int id) {
		return ArchiveWriter.bytes(new ArchiveWriter.Body() {
			public void write(DataOutputStream o) throws IOException {
				o.writeByte(id < 270 ? 8 : id < 300 ? 3 : 1);
				o.writeShort(id);
				if (id < 270) {
					o.writeShort(2);
					o.writeInt(0);
					o.writeByte(6);
					o.writeByte(8);
					o.writeBoolean(true);
					o.writeByte(10);
					o.writeChars("0123456789");
				} else if (id < 300) {
					o.writeShort(2);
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
					o.writeShort(2);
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
