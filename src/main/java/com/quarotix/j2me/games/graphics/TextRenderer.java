package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Container;
import com.quarotix.j2me.games.engine.TextGlyphs;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font text renderer. Extends {@link TextGlyphs}.
 * <p>
 * Draws strings character by character from a font image whose glyphs are packed by {@link SpriteLoader}.
 * It supports word wrapping and centering within a given width.
 */
public class TextRenderer extends TextGlyphs {
    /** Reference to the generated font image (all characters packed together). */
    protected Image fontImage = null;
    /** Maps characters to their [x, y] offset within the generated fontImage. */
    protected short[][] glyphCoords = null;
    /** Helper buffers for building text layout. */
    protected StringBuffer wordBuffer = null;
    protected StringBuffer lineBuffer = null;
    private AlphaBuffer layout = new AlphaBuffer();

    public Container createState() {
        // The font loader is chained so that font images are built when this state starts.
        SpriteLoader reader = new SpriteLoader((byte) 9, null, this);
        state = new SpriteLoader((byte) 8, reader, this);

        return state;
    }

    /**
     * Clears the renderer's resources.
     */
    public void reset() {
        super.reset();

        glyphCoords = null;
        fontImage = null;
        if (layout != null) {
            layout.release();
            layout = null;
        }
        wordBuffer = null;
        lineBuffer = null;
        System.gc();
    }

    /**
     * Draws a run of characters using the font image.
     * <p>
     * wrapWidth 0 draws the range on one line at x. Any other value word-wraps, centres each line
     * in wrapWidth and moves down one glyph height per line. wrapHeight is not read.
     * 
     * @param ref The Graphics context.
     * @param text The text to render.
     * @param x Left X coordinate.
     * @param y Top Y coordinate.
     * @param wrapWidth Width of the text box, or 0 to draw without wrapping.
     * @param wrapHeight Height of the text box (unused).
     * @param start Index of the first character to draw.
     * @param count Number of characters to draw.
     * @param underline Whether to underline the text string.
     * @param colorAttr Color used when drawing without wrapping.
     */
    public void layoutText(Object ref, StringBuffer text, int x, int y, int wrapWidth, int wrapHeight, int start, int count, boolean underline, int colorAttr) {
        Graphics gObj = (Graphics) ref;
        layout.setGraphics(gObj);
        if (wrapWidth != 0) {
            // Glyph height and width come from the inherited fields length and mode; every glyph
            // has the same size.
            int rowHeight = this.length;
            int colWidth = this.mode;
            int cursorX = x;
            int cursorY = y;
            int formatLen = 0;
            // The buffers are reused between calls and only exist after the font is prepared; they
            // are null after reset.
            wordBuffer.delete(0, wordBuffer.length());
            lineBuffer.delete(0, lineBuffer.length());

            // Each pass reads one word up to the next space; the inner loop also advances pos, so a
            // space found is stepped back over at the end of the pass.
            for (int pos = start; pos < start + count; pos++) {
                char c = 0;
                boolean notSpace = true;
                // Collect the next word, stopping at a space
                do {
                    c = text.charAt(pos++);
                    notSpace = c != ' ';
                    if (notSpace) {
                        wordBuffer.append(c);
                    }
                    if (!notSpace) {
                        break;
                    }
                } while (pos < start + count);
                formatLen = wordBuffer.length(); // Word length.

                if (formatLen > 0) {
                    // Word does not fit: flush the current line centred and start a new one
                    // A word overflowing the line flushes the pending line first; one longer than
                    // the whole width still goes on its own line.
                    if (cursorX + (formatLen * colWidth) > x + wrapWidth) {
                        // The last character of the line is left out, assumed to be the trailing
                        // space added after each word.
                        // The word will not fit at the end of this line, 
                        // draw what's currently in the buffer before adding the word to the buffer.
                        // Get the line length and apply the alignment to the location.
                        int lineLen = lineBuffer.length() - 1;
                        // Centring, e.g. x=0, wrapWidth=100, 5 glyphs of 8 px: start = 50 - 20 =
                        // 30.
                        int formatStart = (x + (wrapWidth / 2)) - ((lineLen * colWidth) / 2);
                        for (int idx = 0; idx < lineLen; idx++) {
                            c = lineBuffer.charAt(idx);
                            short fi = indexOfChar(c);
                            if (c != ' ' && fi != -1) {
                                layout.drawClipped(this.fontImage, this.glyphCoords[fi][0], this.glyphCoords[fi][1], this.mode, this.length, formatStart, cursorY, 0);
                            }
                            if (underline) {
                                gObj.drawLine(formatStart, cursorY + rowHeight + 0, formatStart + colWidth, cursorY + rowHeight + 0);
                            }
                            formatStart += colWidth;
                        }
                        cursorY += rowHeight; // Move down to the next line.
                        cursorX = x;
                        lineBuffer.delete(0, lineBuffer.length());
                    }
                    lineBuffer.append((Object) wordBuffer);
                    cursorX += formatLen * colWidth;
                }
                if (!notSpace) {
                    cursorX += colWidth;
                    lineBuffer.append(' ');
                    // Steps back over the space, since the for loop's own increment will skip it.
                    pos--;
                }
                wordBuffer.delete(0, wordBuffer.length());
            }
            // Whatever remains is drawn as the last line, trailing space included, so it centres
            // slightly off from the earlier lines.
            // The last line keeps all its characters, including any trailing space, when centred.
            formatLen = lineBuffer.length();
            int formatStart = (x + (wrapWidth / 2)) - ((formatLen * colWidth) / 2);
            for (int idx = 0; idx < formatLen; idx++) {
                char c = lineBuffer.charAt(idx);
                short fi = indexOfChar(c);
                if (c != ' ' && fi != -1) {
                    layout.drawClipped(this.fontImage, this.glyphCoords[fi][0], this.glyphCoords[fi][1], this.mode, this.length, formatStart, cursorY, 0);
                }
                if (underline) {
                    gObj.drawLine(formatStart, cursorY + rowHeight + 0, formatStart + colWidth, cursorY + rowHeight + 0);
                }
                formatStart += colWidth;
            }
            return;
        }
        // The color only affects the underline, since glyphs are copied from the image as they
        // are.
        gObj.setColor(colorAttr);
        int end = start + count;
        // Fixed-width output with no wrapping; characters not found in the charset still advance
        // the pen.
        for (int idx = start; idx < end; idx++) {
            int nextX = x;
            char c = text.charAt(idx);
            short fi = indexOfChar(c);
            if (c != ' ' && fi != -1) {
                layout.drawClipped(this.fontImage, this.glyphCoords[fi][0], this.glyphCoords[fi][1], this.mode, this.length, nextX, y, 0);
            }
            if (underline) {
                int lineY = y + this.length + 0;
                gObj.drawLine(x, lineY, x + this.mode, lineY);
            }
            x = nextX + this.mode;
        }
    }
}
