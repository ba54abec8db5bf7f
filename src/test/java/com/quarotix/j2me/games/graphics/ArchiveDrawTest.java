package com.quarotix.j2me.games.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.quarotix.j2me.games.engine.ArchiveWriter;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.fourthseal.SegmentedBar;
import com.quarotix.j2me.games.isomummy.ProgressBar;

/** A sprite and a tile layer read from a small archive (notes/data-formats.md) and drawn. */
class ArchiveDrawTest {
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF, BLACK = 0xFF000000;
	static ResourceStore store;

	/** Page 2: a 4 x 2 sheet, 7: a black pixel; 3, 4, 6 and 8: tile layers; 5: sprite. */
	@BeforeAll
	static void archive() throws Exception {
		Midp.init();
		BufferedImage sheet = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
		sheet.setRGB(0, 0, 4, 2, new int[] { RED, GREEN, BLUE, WHITE, BLUE, WHITE, RED, GREEN }, 0, 4);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(sheet, "png", png);
		ArchiveWriter archive = new ArchiveWriter("t", "t", 16, 16);
		archive.raw(png.toByteArray());
		archive.raw(tileLayer(3));
		archive.raw(tileLayer(1));
		archive.raw(sprite());
		archive.raw(tileLayer(0));
		BufferedImage black = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		black.setRGB(0, 0, BLACK);
		png.reset();
		ImageIO.write(black, "png", png);
		archive.raw(png.toByteArray());
		archive.raw(overlaidLayers());
		store = archive.open("graphics-test.bw");
	}

	static DataOutputStream page;
	static ByteArrayOutputStream bytes;

	static DataOutputStream begin(int kind) throws IOException {
		bytes = new ByteArrayOutputStream();
		page = new DataOutputStream(bytes);
		page.writeByte(kind);
		page.writeShort(0);
		return page;
	}

	/** One layer with one 2 x 2 frame at 0,0 of image 2, drawn with the given transform. */
	static byte[] tileLayer(int transform) throws IOException {
		DataOutputStream o = begin(1);
		o.write(new byte[] { 1, 0 });
		o.write(new byte[4 * 4 + 1]);
		o.write(new byte[3 * 4]);
		o.writeByte(1);
		o.writeShort(2);
		o.writeByte(0);
		o.writeInt(1);
		o.writeInt(1);
		o.writeShort(2);
		o.writeShort(2);
		o.writeInt(1);
		o.writeInt(0);
		o.writeInt(0);
		o.writeByte(0);
		o.writeInt(0);
		o.writeByte(transform);
		o.writeShort(0);
		o.writeShort(0);
		o.writeBoolean(false);
		o.write(new byte[] { 0, 0 });
		o.writeByte(0);
		o.write(new byte[8]);
		o.writeByte(-1);
		return bytes.toByteArray();
	}

	/**
	 * Two layers of a 1 x 1 frame, each with the other's image as its overlay, drawn beside the
	 * frame: layer 0 is image 2 under image 7, layer 1 image 7 under image 2.
	 */
	static byte[] overlaidLayers() throws IOException {
		DataOutputStream o = begin(1);
		o.write(new byte[] { 1, 0 });
		o.write(new byte[4 * 4 + 1]);
		o.write(new byte[3 * 4]);
		o.write(new byte[] { 2, 0, 2, 0, 7 });
		o.write(new byte[] { 2, 0, 7, 0, 2 });
		o.writeInt(2);
		for (int layer = 0; layer < 2; layer++) {
			o.writeInt(1);
			o.writeShort(1);
			o.writeShort(1);
			o.writeInt(1);
			o.write(new byte[4 + 4 + 1 + 4 + 1 + 2 + 2 + 1 + 1]);
			o.writeByte(7);
			for (int value : new int[] { 0, 0, 1, 1, 1, 0, 0 }) o.writeShort(value);
		}
		o.writeByte(0);
		o.write(new byte[8]);
		o.writeByte(-1);
		return bytes.toByteArray();
	}

	/** Sprite of image 2: rectangle 0,0 2 x 1 placed at 0,0 mirrored, composed 2 x 1. */
	static byte[] sprite() throws IOException {
		DataOutputStream o = begin(3);
		o.writeShort(2);
		o.writeInt(1);
		o.writeShort(0);
		o.writeShort(0);
		o.writeShort(2);
		o.writeShort(1);
		o.writeInt(1);
		o.writeShort(0);
		o.writeShort(0);
		o.writeByte(2);
		o.writeByte(0);
		o.write(new byte[8 + 4]);
		o.writeInt(2);
		o.writeInt(1);
		o.writeByte(-1);
		return bytes.toByteArray();
	}

	@Test
	void tileLayerDrawsItsFrameTransformed() {
		// Started in full, the layer builds its frame into one region image: rotated by 180.
		ImageTileLayer region = (ImageTileLayer) store.loadResource((short) 3, false);
		assertTrue(region.canAccept(null));
		// Loaded for a level, it keeps a transformed copy of the sheet: mirrored top to bottom.
		ImageTileLayer copy = (ImageTileLayer) store.loadResource((short) 4, false);
		assertTrue(copy.checkCollision(null, 0, (short) 0, true, true, false, null));
		Image screen = Image.createImage(6, 4);
		region.drawLayer(screen.getGraphics(), 0, 0);
		copy.drawLayer(screen.getGraphics(), 3, 2);
		int[] p = new int[24];
		screen.getRGB(p, 0, 6, 0, 0, 6, 4);
		assertEquals(java.util.Arrays.toString(new int[] {
			WHITE, BLUE,  WHITE, WHITE, WHITE, WHITE,
			GREEN, RED,   WHITE, WHITE, WHITE, WHITE,
			WHITE, WHITE, WHITE, BLUE,  WHITE, WHITE,
			WHITE, WHITE, WHITE, RED,   GREEN, WHITE }), java.util.Arrays.toString(p));
	}

	@Test
	void eachLayerDrawsItsOwnOverlay() {
		ImageTileLayer layers = (ImageTileLayer) store.loadResource((short) 8, false);
		assertTrue(layers.checkCollision(null, 0, (short) 0, true, true, false, null));
		assertTrue(layers.checkCollision(null, 0, (short) 1, true, true, false, null));
		Image screen = Image.createImage(2, 1);
		layers.drawCell(screen.getGraphics(), 1, 0, 0, 0, 0);
		assertEquals(BLACK, Midp.pixel(screen, 0, 0));
		// image 2, though it is layer 0's frame image, not layer 0's overlay (image 7)
		assertEquals(RED, Midp.pixel(screen, 1, 0));
	}

	@Test
	void spriteDrawsItsComposedImageWithEachTransform() {
		AnimatedSprite sprite = (AnimatedSprite) store.loadResource((short) 5, false);
		assertTrue(sprite.canAccept(null));
		Image screen = Image.createImage(6, 2);
		sprite.drawAt(screen.getGraphics(), 0, 0, (byte) 0);
		// Mirrored again, the sprite shows the sheet's order.
		sprite.drawAt(screen.getGraphics(), 2, 1, (byte) 2);
		assertEquals(GREEN, Midp.pixel(screen, 0, 0));
		assertEquals(RED, Midp.pixel(screen, 1, 0));
		assertEquals(RED, Midp.pixel(screen, 2, 1));
		assertEquals(GREEN, Midp.pixel(screen, 3, 1));
	}

	@Test
	void tileMapDrawsEachTileWithItsOwnTransform() throws IOException {
		SpriteLayer map = new SpriteLayer();
		map.unloadObject(Image.createImage(store.openStream((short) 2, false)));
		map.tileWidth = 2;
		map.tileHeight = 2;
		map.extraCells = new short[][] { { 0, 0 }, { 2, 0 } };
		// Map values 1 to 3: tile 0 plain, tile 0 mirrored top to bottom, tile 1 mirrored.
		map.altCells = new byte[][] { { 0, 0 }, { 0, 1 }, { 1, 2 } };
		map.mapData = new byte[][] { { 1, 2, 3 } };
		Image screen = Image.createImage(6, 2);
		map.prepareDraw(screen.getGraphics());
		for (byte column = 0; column < 3; column++) {
			map.drawCell(column, (byte) 0, column * 2, 0);
		}
		int[] p = new int[12];
		screen.getRGB(p, 0, 6, 0, 0, 6, 2);
		assertEquals(java.util.Arrays.toString(new int[] {
			RED,  GREEN, BLUE, WHITE, WHITE, BLUE,
			BLUE, WHITE, RED,  GREEN, GREEN, RED }), java.util.Arrays.toString(p));
	}

	@Test
	void emptyCellDrawsNothingAndAResetMapIsPreparedAgain() {
		SpriteLayer map = new SpriteLayer();
		map.mapData = new byte[][] { { 0 } };
		Image screen = Image.createImage(2, 2);
		map.prepareDraw(screen.getGraphics());
		map.drawCell((byte) 0, (byte) 0, 0, 0);
		assertEquals(WHITE, Midp.pixel(screen, 0, 0));
		map.reset();
		map.prepareDraw(screen.getGraphics());
	}

	static String topRow(Image image) {
		int[] p = new int[image.getWidth()];
		image.getRGB(p, 0, p.length, 0, 0, p.length, 1);
		return java.util.Arrays.toString(p);
	}

	@Test
	void barsTileTheirWholeWidthAndTakeFewSegmentsOrANoughtMaximum() throws Exception {
		// page 6's 2 x 2 tile (red, green over blue, white) is both the background and the segment
		ProgressBar bar = new ProgressBar((short) 6, (short) 0, (short) 0, (short) 0, (byte) 0);
		bar.build((short) 100, (short) 12, (byte) 0, true, (byte) 100, (byte) 100, (byte) 100);
		// the first SegmentedBar sets the sheet of all of them
		java.lang.reflect.Field sheet = SegmentedBar.class.getDeclaredField("sheetId");
		sheet.setAccessible(true);
		sheet.set(null, (short) 0);
		try {
			SegmentedBar framed = new SegmentedBar((short) 6, (short) 0, (short) 0, (short) 0, (byte) 0);
			framed.build(100, (short) 12, (byte) 0, true, (byte) 100, (byte) 100, (byte) 100);
			Image barScreen = Image.createImage(12, 2), framedScreen = Image.createImage(12, 2);
			bar.paint(barScreen.getGraphics(), 0, 0);
			framed.paint(framedScreen.getGraphics(), 0, 0);
			// whole tiles across the background and the segment row
			String tiles = java.util.Arrays.toString(new int[] {
				RED, GREEN, RED, GREEN, RED, GREEN, RED, GREEN, RED, GREEN, RED, GREEN });
			assertEquals(tiles, topRow(barScreen));
			assertEquals(tiles, topRow(framedScreen));
			// three segments are groups of one; a maximum of 0 fills nothing
			SegmentedBar small = new SegmentedBar((short) 6, (short) 0, (short) 0, (short) 0, (byte) 0);
			small.build(100, (short) 6, (byte) 0, false, (byte) 100, (byte) 100, (byte) 100);
			small.setMaximum(0);
			small.setValue(0);
			bar.build((short) 100, (short) 6, (byte) 0, false, (byte) 100, (byte) 100, (byte) 100);
			bar.setMaximum(0);
			bar.setValue((short) 0);
		} finally {
			sheet.set(null, (short) 0);
		}
	}
}
