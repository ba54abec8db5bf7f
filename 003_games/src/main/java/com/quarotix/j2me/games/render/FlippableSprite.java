package com.quarotix.j2me.games.render;

import com.quarotix.j2me.games.world.LoadConfig;
import com.quarotix.j2me.games.world.Sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Composite sprite whose frames are built from image regions,
 * each drawn at its own offset with an optional transformation.
 */
public class FlippableSprite extends Sprite {
	/** Image used for sequence frames. */
	protected Image image = null;

	public FlippableSprite () { }
	public FlippableSprite (short imageId, int imageSize) {
		super(imageId, imageSize);
	}

	public LoadConfig createRenderer () {
		LoadConfig loader = new SpriteLoader((byte) 9, null, this);
		renderer = new SpriteLoader((byte) 3, loader, this);
		return renderer;
	}

	/**
	 * Build the composite image.
	 */
	public Object buildImage () {
		PixelBuffer imgBlender = new PixelBuffer();
		imgBlender.setSize(size[0], size[1]);
		short frame;
		short mode;
		// Each row places one frame region at its own offset with its own transform into a buffer
		// sized by size.
		for (int row = 0, max = frameIndices.length; row < max; row++) {
			frame = frameIndices[row];
			mode = frameFlips[row];
			imgBlender.blendImage(image, sourceX[frame], sourceY[frame], sourceWidth[frame], 
						sourceHeight[frame], offsetX[row], offsetY[row], mode, (byte) 100);
		}

		return imgBlender.toImage();
	}

	/**
	 * Always draws at the origin unflipped.
	 */
	public void paint (Object context) {
		Graphics canvas = (Graphics) context;
		paintFlipped(context, 0, 0, (byte) 0);
	}

	public short getX () {
		return (short) size[0];
	}

	public short getY () {
		return (short) size[1];
	}

	public void reset () {
		super.reset();
	}

	/**
	 * Position and skew arguments are ignored; this draws like paint(context).
	 */
	public void paint (Object context, int posX, int posY, int skewX, int skewY) {
		Graphics canvas = (Graphics) context;
		paintFlipped(context, 0, 0, (byte) 0);
	}

	public void paintFlipped (Object context, int posX, int posY, byte flip) {
		Graphics canvas = (Graphics) context;
		short frame;
		short mode;

		if (flip == 0) {
			// Normal drawing position.
			for (int row = 0, max = frameIndices.length; row < max; row++) {
				frame = frameIndices[row];
				mode = frameFlips[row];
				canvas.drawRegion(image, sourceX[frame], sourceY[frame], sourceWidth[frame], sourceHeight[frame], mode, posX + offsetX[row], posY + offsetY[row], 0);
			}
		} else {
			// Properly position the mirrored sprite so it doesn't look shifted.
			int[] bounds = getBounds();
			for (int row = 0, max = frameIndices.length; row < max; row++) {
				frame = frameIndices[row];
				mode = frameFlips[row];

				// Flip 1 mirrors vertically, 2 horizontally, 3 both; each part's stored mode is
				// combined with it.
				boolean rotated = (flip == 3);
				boolean flipY = (flip == 1);
				boolean flipX = (flip == 2);

				// Frame already flipped at this mode, so just draw normal.
				if (mode == flip) {
					mode = 0;
				} else {
					switch (mode) {
						case 0: mode = flip; break;
						case 1: mode = (short) ((rotated) ? 2 : 3); break;
						case 2: mode = (short) ((rotated) ? 1 : 3); break;
						case 3: mode = 2; if (flipX) mode = 1; break;
					}
				}

				int x = posX + offsetX[row];
				int y = posY + offsetY[row];

				// Horizontal flips keep the unflipped x offset.
				if (flipX || rotated)
					x = posX + offsetX[row];
				if (flipY || rotated) {
					// Mirror the part vertically within the sprite bounds.
					int regionOffY = bounds[1] - (offsetY[row] + sourceHeight[frame]);
					y = posY + regionOffY;
				}

				canvas.drawRegion(image, sourceX[frame], sourceY[frame], sourceWidth[frame], sourceHeight[frame], mode, x, y, 0);
			}
		}
	}
}
