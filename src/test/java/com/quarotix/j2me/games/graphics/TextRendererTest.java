/*
 * Tests how TextRenderer wraps text, centres each line and looks up characters. It uses a
 * hand-built two-glyph font drawn onto white mutable images, and each screen row is compared as
 * the string form of its ARGB ints.
 */
package com.quarotix.j2me.games.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TextRendererTest {
	static final int R = 0xFFFF0000, G = 0xFF00FF00, W = 0xFFFFFFFF;

	@BeforeAll
	static void midp() { Midp.init(); }

	/** A font of 2 x 1 glyphs: A red, B green. */
	static TextRenderer font() {
		TextRenderer text = new TextRenderer();
		text.charset = new char[] { 'A', 'B' };
		text.mode = 2;
		text.length = 1;
		text.fontImage = Midp.image(4, 1, new int[] { R, R, G, G });
		// Each entry is the x, y of a glyph in fontImage, in charset order: A at 0,0 over the red
		// pair and B at 2,0 over the green pair.
		text.glyphCoords = new short[][] { { 0, 0 }, { 2, 0 } };
		text.wordBuffer = new StringBuffer();
		text.lineBuffer = new StringBuffer();
		return text;
	}

	/**
	 * Returns row y of the screen as a comparable string. The varargs overload below builds the
	 * expected row in the same form.
	 */
	static String row(Image screen, int y) {
		int[] p = new int[screen.getWidth()];
		screen.getRGB(p, 0, p.length, 0, y, p.length, 1);
		return Arrays.toString(p);
	}

	static String row(int... p) {
		return Arrays.toString(p);
	}

	@Test
	void wrapsAtSpacesAndCentresEachLine() {
		Image screen = Image.createImage(10, 3);
		// Four glyphs fit in 8 pixels, so "AA BB AB" breaks before BB and before AB; each line is
		// centred without the space that ends it.
		font().layoutText(screen.getGraphics(), new StringBuffer("AA BB AB"), 0, 0, 8, 0, 0, 8, false, 0);
		// Each line is four pixels wide inside a width of 8, so it starts at (8 - 4) / 2 = 2.
		assertEquals(row(W, W, R, R, R, R, W, W, W, W), row(screen, 0));
		assertEquals(row(W, W, G, G, G, G, W, W, W, W), row(screen, 1));
		assertEquals(row(W, W, R, R, G, G, W, W, W, W), row(screen, 2));
	}

	@Test
	void withoutWidthDrawsOneLineAndUnknownCharactersTakeTheirPlace() {
		Image screen = Image.createImage(10, 1);
		// With a width of 0 there is no wrapping. The expected row has A at x 1 to 2 and B at x 5
		// to 6, with one glyph width of blank between them.
		font().layoutText(screen.getGraphics(), new StringBuffer("xA?B"), 1, 0, 0, 0, 1, 3, false, 0);
		assertEquals(row(W, R, R, W, W, G, G, W, W, W), row(screen, 0));
	}

	@Test
	void findsCharactersPastTheFirst127() {
		TextRenderer text = font();
		text.charset = new char[200];
		// The charset runs from 0x100 to 0x1C7, so the index 150 it must find lies past 127, and
		// 'A' is absent, which gives -1.
		for (int i = 0; i < 200; i++) text.charset[i] = (char)(0x100 + i);
		assertEquals(150, text.indexOfChar((char)(0x100 + 150)));
		assertEquals(-1, text.indexOfChar('A'));
	}
}
