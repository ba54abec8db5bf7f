package com.quarotix.j2me.games.render;

import com.quarotix.j2me.games.world.LoadConfig;
import com.quarotix.j2me.games.world.TextBase;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapText extends TextBase {
	protected Image fontImage = null;
	protected short[][] glyphCoords = null;

	/** Temporary buffers used for word-wrapping. */
	protected StringBuffer lineBuffer = null;
	protected StringBuffer wordBuffer = null;

	public BitmapText () { }

	public LoadConfig createRenderer () {
		LoadConfig loader = new SpriteLoader((byte) 9, null, this);
		renderer = new SpriteLoader((byte) 8, loader, this);
		return renderer;
	}

	public void reset () {
		super.reset();
		glyphCoords = null;
		fontImage = null;
	}

	/**
	 * With a nonzero length, word-wraps and centers each line within length pixels; with zero,
	 * draws a single line left to right in color.
	 */
	public void drawText (Object context, StringBuffer str, int posX, int posY, int length, int alignment, int offset, int maxCharNum, boolean underline, int color) {
		if (length != 0) {
			Graphics canvas = (Graphics) context;
			byte charHeight = glyphHeight;
			byte charWidth = glyphWidth;
			int xpos = posX;
			int ypos = posY;
			byte glyphIdx;
			char ch;
			int endIdx = offset + maxCharNum;
			boolean stringEnd = false;
			// Both buffers must have been created before this call; they are reused and emptied
			// here.
			lineBuffer.delete(0, lineBuffer.length());
			wordBuffer.delete(0, wordBuffer.length());
			for (int i = offset; i < endIdx; i++) {
				// Identify the boundaries of a word.
				do { ch = str.charAt(i++); stringEnd = (ch != 0x20); if (stringEnd) lineBuffer.append(ch); }
				while (stringEnd && i < endIdx);

				int slen = lineBuffer.length();      // Word length.
				if (slen > 0) {
					// A word overflowing the line flushes the pending line first; one longer than
					// the whole width still goes on its own line.
					if (xpos + (slen * charWidth) > posX + length) {
						// The word will not fit at the end of this line, 
						// draw what's currently in the buffer before adding the word to the buffer.
						// Get the line length and apply the alignment to the location.
						int lineNum = (wordBuffer.length() - 1);
						int lineLen = lineNum * charWidth;
						// Centers the line, e.g. width 100 and 5 glyphs of 8 pixels start 30
						// pixels in.
						xpos = posX + (length / 2) - (lineLen / 2);

						// Draw the string so far.
						for (int idx = 0; idx < lineNum; idx++) {
							ch = wordBuffer.charAt(idx);
							glyphIdx = glyphIndex(ch);
							if (ch != 0x20 && glyphIdx != -1) {
								int coordX = glyphCoords[glyphIdx][0];
								int coordY = glyphCoords[glyphIdx][1];
								canvas.drawRegion(fontImage, coordX, coordY, glyphWidth, glyphHeight, 0, xpos , ypos, 0);
							}
							if (underline) canvas.drawLine(xpos, ypos + charHeight, xpos + charWidth, ypos + charHeight);
							xpos += charWidth;
						}

						ypos += charHeight;         // Move down to the next line.
						xpos = posX;
						wordBuffer.delete(0, wordBuffer.length());
					}

					wordBuffer.append(lineBuffer);
					xpos += slen * charWidth;
				}

				if (!stringEnd) {
					xpos += charWidth;
					wordBuffer.append(' ');
					// Backs up one place so the outer loop's increment does not skip a character
					// after the space.
					i--;
				}
				lineBuffer.delete(0, lineBuffer.length());
			}

			// Get the line length and apply the alignment to the location.
			int lineNum = wordBuffer.length();
			int lineLen = lineNum * charWidth;
			xpos = (posX + (length / 2) - (lineLen / 2));

			for (int idx = 0; idx < lineNum; idx++) {
				ch = wordBuffer.charAt(idx);
				glyphIdx = glyphIndex(ch);
				if (ch != 0x20 && glyphIdx != -1) {
					int coordX = glyphCoords[glyphIdx][0];
					int coordY = glyphCoords[glyphIdx][1];
					canvas.drawRegion(fontImage, coordX, coordY, glyphWidth, glyphHeight, 0, xpos , ypos, 0);
				}
				if (underline) canvas.drawLine(xpos, ypos + charHeight, xpos + charWidth, ypos + charHeight);
				xpos += charWidth;
			}
		} else {
			// Draw one horizontal line of the string.
			Graphics canvas = (Graphics) context;
			// Color is set only here, so underlines in the wrapping branch use the canvas's
			// current color.
			canvas.setColor(color);
			byte glyphIdx;

			for (int i = offset, limit = offset + maxCharNum; i < limit; i++) {
				char ch = str.charAt(i);
				glyphIdx = glyphIndex(ch);
				if (ch != 0x20 && glyphIdx != -1) {
					int coordX = glyphCoords[glyphIdx][0];
					int coordY = glyphCoords[glyphIdx][1];
					canvas.drawRegion(fontImage, coordX, coordY, glyphWidth, glyphHeight, 0, posX , posY, 0);
				}
				if (underline) canvas.drawLine(posX, posY + glyphHeight, posX + glyphWidth, posY + glyphHeight);
				posX += glyphWidth;
			}
		}
	}
}
