/*
 * Tests how AlphaBuffer blends images into its pixel row and how it draws clipped sheet cells. The
 * emulated MIDP context is set up once per class by Midp.init. The blend helper writes a source
 * image into the buffer and reads back the buffer's top row as ARGB ints. The buffer is not
 * cleared between calls, so later assertions in a test depend on what earlier blends wrote.
 */
package com.quarotix.j2me.games.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AlphaBufferTest {
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	@BeforeAll
	static void midp() { Midp.init(); }

	/**
	 * Blends all of src with its top-left at (dstX, 0), converts the buffer to an Image and
	 * returns that image's first row. The buffer keeps its pixels afterwards.
	 */
	static int[] blend(AlphaBuffer buffer, Image src, int dstX, int transform, int percentage) {
		buffer.blendInto(src, 0, 0, src.getWidth(), src.getHeight(), dstX, 0, transform, (byte) percentage);
		Image out = (Image) buffer.toImage();
		int[] p = new int[out.getWidth()];
		out.getRGB(p, 0, p.length, 0, 0, p.length, 1);
		return p;
	}

	@Test
	void blendSkipsClearPixelsKeepsTheLargerAlphaOrSetsThePercentage() {
		AlphaBuffer buffer = new AlphaBuffer();
		// The buffer is three by one, and every blend below lands inside this row or is clipped to
		// it.
		buffer.allocate(3, 1);
		// The first source pixel has alpha 0, so it is skipped and p[0] keeps alpha 0. The opaque
		// green lands at x 1.
		int[] p = blend(buffer, Midp.image(2, 1, new int[] { 0x00FF0000, GREEN }), 0, 0, 100);
		assertEquals(0, p[0] >>> 24);
		assertEquals(GREEN, p[1]);
		// A half-clear source over an opaque pixel writes its own colour with the larger alpha.
		p = blend(buffer, Midp.image(1, 1, new int[] { 0x80FF0000 }), 1, 0, 100);
		assertEquals(RED, p[1]);
		// Below 100 the alpha is the percentage: 50 gives 127.
		p = blend(buffer, Midp.image(1, 1, new int[] { BLUE }), 2, 0, 50);
		assertEquals(127, p[2] >>> 24);
		// Zero or less writes nothing.
		p = blend(buffer, Midp.image(1, 1, new int[] { BLUE }), 1, 0, 0);
		// The red written at x 1 by the earlier blend must survive the blend with percentage 0.
		assertEquals(RED, p[1]);
	}

	@Test
	void blendMirrorsAndClipsANegativeDestination() {
		AlphaBuffer buffer = new AlphaBuffer();
		buffer.allocate(3, 1);
		// Transform 2 mirrors RED GREEN BLUE; at x -1 the first mirrored column falls off.
		int[] p = blend(buffer, Midp.image(3, 1, new int[] { RED, GREEN, BLUE }), -1, 2, 100);
		// Mirrored, the row reads BLUE GREEN RED. Placed at x -1, BLUE is clipped off, GREEN lands
		// at 0 and RED at 1, and x 2 is never written.
		assertEquals(GREEN, p[0]);
		assertEquals(RED, p[1]);
		assertEquals(0, p[2] >>> 24);
	}

	@Test
	void drawClippedDrawsOneCellWithItsTransform() {
		Image sheet = Midp.image(3, 1, new int[] { RED, GREEN, BLUE });
		Image screen = Image.createImage(8, 4);
		AlphaBuffer buffer = new AlphaBuffer();
		buffer.setGraphics(screen.getGraphics());
		// Copies the one-pixel cell at sheet x 1 (GREEN) to screen (5, 2). Its neighbours keep the
		// white that a new mutable image starts with.
		buffer.drawClipped(sheet, 1, 0, 1, 1, 5, 2, 0);
		assertEquals(GREEN, Midp.pixel(screen, 5, 2));
		assertEquals(0xFFFFFFFF, Midp.pixel(screen, 4, 2));
		assertEquals(0xFFFFFFFF, Midp.pixel(screen, 6, 2));
		// The two-pixel cell RED GREEN is drawn with transform 2, so it lands as GREEN RED at x 0.
		buffer.drawClipped(sheet, 0, 0, 2, 1, 0, 0, 2);
		assertEquals(GREEN, Midp.pixel(screen, 0, 0));
		assertEquals(RED, Midp.pixel(screen, 1, 0));
	}
}
