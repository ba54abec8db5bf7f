package com.quarotix.j2me.games.render;

import com.quarotix.j2me.games.world.Element;
import com.quarotix.j2me.games.world.LoadConfig;
import com.quarotix.j2me.games.world.ResourceSource;
import com.quarotix.j2me.games.world.SpriteData;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layer element drawing tiles from per-layer images; a layer draws from its region image when one
 * is set, otherwise from its tile image plus an optional overlay.
 */
public class TileLayer extends Element {
	protected static final byte defaultAlpha = 100;
	protected Image[] tileImages = null;
	protected Image[] regionImages = null;
	protected Image[] overlayImages = null;
	protected short[][][][] regionCoords = null;
	protected ResourceSource resources = null;

	public TileLayer () { }

	public LoadConfig createRenderer () {
		LoadConfig loader = new SpriteLoader((byte) 9, null, this);
		loader = new SpriteData(loader, this);
		renderer = new SpriteLoader((byte) 1, loader, this);
		return renderer;
	}

	/**
	 * Draws one tile frame at (posX, posY); frameIdx is remapped through frameIndexes whenever
	 * frameMap is set.
	 */
	public void drawTile (Object context, int layerIdx, int tileIdx, int frameIdx, int posX, int posY) {
		Graphics canvas = (Graphics) context;
		short _width = tileWidths[layerIdx][tileIdx];
		short _height = tileHeights[layerIdx][tileIdx];
		int frame = frameIdx;
		if (frameMap != null)
			frame = frameIndexes[layerIdx][tileIdx][frameIdx];
		// Do we have a region image?
		if (regionImages[layerIdx] != null) {
			// Region images are drawn untransformed; blend modes and overlays apply only to the
			// tile-image path.
			canvas.drawRegion(regionImages[layerIdx], regionCoords[layerIdx][tileIdx][frame][0], regionCoords[layerIdx][tileIdx][frame][1], _width, _height, 0, posX, posY, 0);
		} else {
			Image _image = tileImages[layerIdx];
			// A missing tile image is read from resources for this call but never stored, so each
			// later draw reads the stream again.
			if (_image == null) {
				short resId = imageIds[layerIdx];			
				InputStream resStream = resources.openStream(resId, false);
				try { _image = Image.createImage(resStream); } catch (IOException e) { }
			}
			int _mode = 0;
			// Only modes 1 to 3 pass through as drawRegion transforms; any other stored value
			// draws untransformed.
			switch (blendModes[layerIdx][tileIdx]) {
				case 1: _mode = 1; break;
				case 2:  _mode = 2; break;
				case 3: _mode = 3; break;
				default: _mode = 0; break;
			}

			canvas.drawRegion(_image, regionCoords[layerIdx][tileIdx][frame][0], regionCoords[layerIdx][tileIdx][frame][1], _width, _height, _mode, posX, posY, 0);

			// Check the region overlay and draw if any.
			short[] overlay = overlays[layerIdx][tileIdx][frame];
			// A null overlay entry means the frame has no overlay parts.
			if (overlay != null) {
				Image overlyImage = overlayImages[layerIdx];
				if (overlyImage == null) {
					short overlyId = overlayIds[layerIdx];
					InputStream overlyStream = resources.openStream(overlyId, false);
					try { overlyImage = Image.createImage(overlyStream); } catch (IOException e) { }
				}

				// Draw the parts of the region overlay; each part takes 7 values.
				int maxIdx = overlay.length / 7;
				int drawMode = 0;
				int fromX;
				int fromY;
				int regionW;
				int regionH;
				int posX2;
				int posY2;
				for (int i = 0; i < maxIdx; i++) {
					int idx = i * 7;
					fromX = overlay[idx+0];
					fromY = overlay[idx+1];
					regionW = overlay[idx+2];
					regionH = overlay[idx+3];
					posX2 = overlay[idx+4];
					posY2 = overlay[idx+5];
					
					switch (overlay[idx+6]) {
						case 1: drawMode = 1; break;
						case 2:  drawMode = 2; break;
						case 3: drawMode = 3; break;
						default: drawMode = 0; break;
					}
				
					// Overlay offsets are relative to the tile position, so parts move with the
					// tile.
					canvas.drawRegion(overlyImage, fromX, fromY, regionW, regionH, drawMode, posX + posX2, posY + posY2, 0);
				}
			}
		}
	}


	/**
	 * Retrieve a tile image.
	 */
	public Object createTileImage (byte layerIdx, byte tileIdx, byte frameIdx) {
		// Same lookup as drawTile, but composites into a new image of the tile's size with the
		// tile at (0, 0).
		Object image = null;
		PixelBuffer imgBlender = new PixelBuffer();
		short _width = tileWidths[layerIdx][tileIdx];
		short _height = tileHeights[layerIdx][tileIdx];
		imgBlender.setSize(_width, _height);

		short frame = frameIdx;
		if (frameMap != null)
			frame = frameIndexes[layerIdx][tileIdx][frameIdx];
		// Do we have a region image?
		if (regionImages[layerIdx] != null) {
			// Region images blend with transform 0 regardless of blendModes.
			imgBlender.blendImage(regionImages[layerIdx], regionCoords[layerIdx][tileIdx][frame][0], regionCoords[layerIdx][tileIdx][frame][1], 
						_width, _height, 0, 0, 0, defaultAlpha);
		} else {
			Image _image = tileImages[layerIdx];
			if (_image == null) {
				short resId = imageIds[layerIdx];			
				InputStream resStream = resources.openStream(resId, false);
				try { _image = Image.createImage(resStream); } catch (IOException e) { }
			}
			byte _mode = blendModes[layerIdx][tileIdx];
			// Here the raw blend mode goes to the blender without the 0 to 3 clamp used in
			// drawTile.
			imgBlender.blendImage(_image, regionCoords[layerIdx][tileIdx][frame][0], regionCoords[layerIdx][tileIdx][frame][1], 
						_width, _height, 0, 0, _mode, defaultAlpha);

			// Check the region overlay and draw if any.
			short[] overlay = overlays[layerIdx][tileIdx][frame];
			if (overlay != null) {
				Image overlyImage = overlayImages[layerIdx];
				if (overlyImage == null) {
					short overlyId = overlayIds[layerIdx];
					InputStream overlyStream = resources.openStream(overlyId, false);
					try { overlyImage = Image.createImage(overlyStream); } catch (IOException e) { }
				}

				// Draw the parts of the region overlay; each part takes 7 values.
				int maxIdx = overlay.length / 7;
				short fromX;
				short fromY;
				short regionW;
				short regionH;
				short posX2;
				short posY2;
				for (int i = 0; i < maxIdx; i++) {
					int idx = i* 7;
					fromX = overlay[idx+0];
					fromY = overlay[idx+1];
					regionW = overlay[idx+2];
					regionH = overlay[idx+3];
					posX2 = overlay[idx+4];
					posY2 = overlay[idx+5];
					short _mode2 = overlay[idx+6];
					// Overlay offsets are used as is, since the buffer origin is the tile's top
					// left.
					imgBlender.blendImage(overlyImage, fromX, fromY, regionW, regionH, posX2, posY2, _mode2, defaultAlpha);
				}
			}
		}

		image = (Image) imgBlender.toImage();
		// The buffer is cleared only after toImage has produced the result.
		imgBlender.clear();
		imgBlender = null;

		return image;
	}

	public void drawOverlay (Object context, int posX, int posY) {
	}

	public void drawAt (Object context, int posX, int posY) {
		drawTile(context, currentTile, currentColumn, currentFrame, posX, posY);
	}

	public void draw (Object context) {
		drawTile(context, currentTile, currentColumn, currentFrame, 0, 0);
	}

	/**
	 * Limits drawing to the given box, then restores the caller's clip even though the tile is
	 * drawn at posX, posY.
	 */
	public void drawClipped (Object context, int posX, int posY, int clipW, int clipH) {
		Graphics canvas = (Graphics) context;
		int prevX = canvas.getClipX();
		int prevY = canvas.getClipY();
		int prevW = canvas.getClipWidth();
		int prevH = canvas.getClipHeight();

		canvas.setClip(posX, posY, clipW, clipH);

		drawTile(context, currentTile, currentColumn, currentFrame, posX, posY);

		canvas.setClip(prevX, prevY, prevW, prevH);
	}

	public void reset () {
		super.reset();
		tileImages = null;
		regionImages = null;
		overlayImages = null;
		regionCoords = null;
	}

	/**
	 * Unload the tile images to free up memory.
	 */
	public void unloadTile (short idx) {
		// Drops all three images of one layer; the index must be within the arrays, which must not
		// be null, as after reset.
		tileImages[idx] = null;
		regionImages[idx] = null;
		overlayImages[idx] = null;
	}
}
