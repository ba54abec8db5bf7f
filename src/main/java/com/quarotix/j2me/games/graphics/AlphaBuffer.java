package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Buffer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Software RGBA buffer that alpha-blends sprite cells into an int pixel array, one int per pixel,
 * row-major with width per row.
 */
public class AlphaBuffer extends Buffer {
	private int pixels[] = null;
	private int width;
	private int height;
	private Graphics graphics = null;
	/**
	 * Copies a source rectangle, with the transform applied, into the pixel array. Pixels with
	 * zero alpha are skipped.
	 */
	public void blendInto(Object source, int srcX, int srcY, int srcW, int srcH,
	int dstPX, int dstPY, int transform, byte percentage) {
		// MIDP image transforms: 1 mirror + rotate 180, 2 mirror, 3 rotate 180
		int imageTransform = 0;
		switch (transform) {
			case  1: imageTransform = 1; break;
			case  2: imageTransform = 2; break;
			case  3: imageTransform = 3; break;
		}
		Image rotImage = Image.createImage((Image)source, srcX, srcY, srcW, srcH, imageTransform);
		int rotPixels[] = new int[srcW * srcH];
		rotImage.getRGB(rotPixels, 0, srcW, 0, 0, srcW, srcH);
		rotImage = null;
		// A destination that starts at or past the right or bottom edge draws nothing.
		if (dstPX < width && dstPY < height) {
			int buffPos = 0;
			int buffRow = srcW;
			// A negative destination drops the rows or columns that fall off the buffer and moves
			// the read position past them. For example, dstPY = -3 with srcW = 10 skips 30 pixels.
			if (dstPY < 0) {
				srcH   +=  dstPY;
				buffPos += -dstPY * srcW;
				dstPY   =  0;
			}
			if (dstPX < 0) {
				srcW   +=  dstPX;
				buffPos += -dstPX;
				dstPX   = 0;
			}
			// A percentage of zero or less writes nothing. Values above 100 are clamped. For
			// example, 50 gives alpha 127.
			if (percentage > 0) {
				if (percentage > 100) {
					percentage = 100;
				}
				int alpha = (percentage * 255) / 100;
				// Width and height are clipped to the buffer's right and bottom edges so writes stay
				// inside pixels.
				int position = (dstPY * width) + dstPX,
					row      = width,
					columns  = (srcW > (width - dstPX)  ? (width  - dstPX) : srcW),
					rows     = (srcH > (height - dstPY) ? (height - dstPY) : srcH);
				for (int r = 0; r < rows; r++) {
					for (int i = 0; i < columns; i++) {
						int srcR  = (rotPixels           [buffPos + i] & 0xFF0000) >>> 16; // and just red
						int srcG  = (rotPixels           [buffPos + i] & 0x00FF00) >>>  8; // and just green
						int srcB  = (rotPixels           [buffPos + i] & 0x0000FF); // mask so we have just blue
						int srcA  = (rotPixels           [buffPos + i] & 0xFF000000) >>> 24; // and just alpha
						// Fully transparent source pixels are skipped, leaving the buffer pixel as
						// it was.
						if (srcA == 0) {
							continue;
						}
						int backA = (pixels              [position + i] & 0xFF000000) >>> 24; // and just alpha
						// place the pixels over any existing pixels, with resultant alpha
						// the source colour is written as is; alpha is the larger of both or the given percentage
						pixels[position + i] = (
							(alpha == 0xFF
							 ? (srcA > backA ? srcA : backA)
							 : alpha) << 24) |
							(srcR << 16) |
							(srcG << 8)  |
							 srcB;
					}
					// The buffer and the source move by their own row widths, because the two
					// differ.
					position += row;
					buffPos  += buffRow;
				}
			}
		}
		rotPixels = null;
	}
	public Object toImage() {
		// The alpha channel of the pixels is kept in the new image.
		return Image.createRGBImage(pixels, width, height, true);
	}
	/**
	 * Allocates a new, fully transparent buffer and drops earlier content.
	 * The array holds width*height pixels in rows; it is replaced on each call.
	 */
	public void allocate(int width, int height) {
		pixels = new int[width * height];
		this.width  = width;
		this.height = height;
	}
	/**
	 * After release, blendInto and toImage need allocate again before use.
	 */
	public void release() {
		pixels = null;
		graphics = null;
	}
	public void drawClipped(Object source, int srcX, int srcY, int srcW, int srcH,
	int dstPX, int dstPY, int transform) {
		Image sourceImage = (Image) source;
		// Transforms 1 to 3 are the MIDP transforms of the same number, as in blendInto: 1 mirror
		// + rotate 180, 2 mirror, 3 rotate 180. The region is drawn with the transform applied.
		switch (transform) {
			case  1:
			case  2:
			case  3: graphics.drawRegion(sourceImage, srcX, srcY, srcW, srcH, transform, dstPX, dstPY, 0); return;
		}
		int savedX = graphics.getClipX();
		int savedY = graphics.getClipY();
		int savedW = graphics.getClipWidth();
		int savedH = graphics.getClipHeight();
		// The clip is limited to the destination cell and then to the saved clip size. Drawing the
		// whole sheet shifted by the source origin shows only that cell.
		graphics.setClip(dstPX, dstPY, srcW, srcH);
		graphics.clipRect(0, 0, savedW, savedH);
		graphics.drawImage(sourceImage, dstPX - srcX, dstPY - srcY, 0);
		graphics.setClip(savedX, savedY, savedW, savedH);
	}
	public void setGraphics(Object target) {
		graphics = (Graphics) target;
	}
}
