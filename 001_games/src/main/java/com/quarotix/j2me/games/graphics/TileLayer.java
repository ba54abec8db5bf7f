package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.ChainedBehaviour;
import com.quarotix.j2me.games.engine.Component;
import com.quarotix.j2me.games.engine.Grid;
import com.quarotix.j2me.games.engine.Registry;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This <code>Grid</code> draws image based frames with MIDP graphics,
 * optionally with overlay regions on top of each frame.
 */
public class TileLayer extends Grid {
    /**
     * Alpha value passed to every AlphaBuffer.draw call in createCell.
     */
    protected static final byte OPAQUE_ALPHA = (byte) 100;
    protected Image[] baseImages = null;
    protected Image[] regionImages = null;
    protected Image[] overlayImages = null;
    /**
     * Indexed [cellX][cellY][frame]; entry 0 is the source x and entry 1 the source y of the frame
     * in its image.
     */
    protected short[][][][] frameCoords = null;
    protected Registry loader = null;

    public TileLayer() {
	super();
    }

    public Component createBehaviour() {
	// Two SpriteLoader stages with codes 1 and 9, the second wrapped in a ChainedBehaviour; the
	// stored behaviour is also returned.
	behaviour = new SpriteLoader((byte) 1, new ChainedBehaviour(
		new SpriteLoader((byte) 9, null, this), this), this);
	return behaviour;
    }

    /**
     * Draws one frame of the sprite set selected by cellX and cellY at tx, ty. A cached region
     * image takes priority; otherwise the base image and any overlay regions are drawn.
     */
    public void render(Object data, int cellX, int cellY, int tile, int tx,
	    int ty) {
	Graphics g;
	short w;
	short h;
	int frameTile;
	Image overlay;
	short[] overlayData;
	Image image;
	InputStream stream;
	short indexSprite;
	short indexImage;

	g = (Graphics) data;

	w = heights[cellX][cellY];
	h = values[cellX][cellY];

	frameTile = tile;

	// When weights is set, tile is an index into a per-set frame table rather than the frame
	// itself.
	if (weights != null) {
	    frameTile = extras[cellX][cellY][tile];
	}

	// Region images are drawn untransformed, so tags only apply to base images.
	if (regionImages[cellX] != null) {
	    g.drawRegion(regionImages[cellX], frameCoords[cellX][cellY][frameTile][0],
		    frameCoords[cellX][cellY][frameTile][1], w, h, 0, tx, ty, 0);
	} else {		
	    // Images that are not cached are loaded on every draw
	    if ((image = baseImages[cellX]) == null) {
		// An uncached image is decoded again from the loader on every call. On IOException, image
		// stays null and drawRegion is then called with null.
		indexImage=layerOffsets[cellX];
		stream=loader.openStream(indexImage,false);
		try {
		    image=Image.createImage(stream);
		} catch (IOException ex) {
		    ;
		}
	    }
	    int flip = 0;		

	    // Tag codes 1, 2 and 3 select a transform; any other value draws untransformed.
	    switch (tags[cellX][cellY]) {
	    case 1:
		flip = Sprite.TRANS_MIRROR_ROT180;
		break;
	    case 2:
		flip = Sprite.TRANS_MIRROR;
		break;
	    case 3:
		flip = Sprite.TRANS_ROT180;
		break;
	    }

	    g.drawRegion(
		    image,
		    frameCoords[cellX][cellY][frameTile][0],
		    frameCoords[cellX][cellY][frameTile][1],
		    w, h, flip, tx, ty, 0);    

	    if ((overlayData = frameData[cellX][cellY][frameTile]) != null) {

		if ((overlay = overlayImages[cellX]) == null) {
		    // Overlay sheets use layerSpeeds as their stream index, while base images use
		    // layerOffsets.
		    indexSprite = layerSpeeds[cellX];
		    stream = loader.openStream(indexSprite,false);
		    try {
			overlay = Image.createImage(stream);
		    } catch (IOException ex) {
			;
		    }
		}

		// Each overlay entry is 7 shorts: x, y, width, height,
		// offset x, offset y and transform
		int len = overlayData.length / 7;
		for (int i = 0; i < len; i++) {
		    // For example, entry 2 starts at base 14 and its transform is at 20. Trailing shorts
		    // that do not fill a whole entry are ignored.
		    int base = i * 7;

		    flip = 0;
		    switch (overlayData[base + 6]) {
		    case 1:
			flip = Sprite.TRANS_MIRROR_ROT180;
			break;
		    case 2:
			flip = Sprite.TRANS_MIRROR;
			break;
		    case 3:
			flip = Sprite.TRANS_ROT180;
			break;
		    }

		    g.drawRegion(overlay, overlayData[base + 0],
			    overlayData[base + 1], overlayData[base + 2],
			    overlayData[base + 3], flip, tx
				    + overlayData[base + 4],
			    ty + overlayData[base + 5], 0);
		}
	    }		
	}

    }

    public void drawLayer(Object data, int cellX, int cellY) {
	// Draws the cached frame selection at the given screen position.
	render(data, cachedCount, cachedIndex, cachedTile, cellX, cellY);
    }

    public void handleEvent(Object data) {
	// Draws the cached frame selection at the origin.
	render(data, cachedCount, cachedIndex, cachedTile, 0, 0);
    }

    public void drawTileClipped(Object data, int cellX, int cellY,
	    int cellWidth, int cellHeight) {
	Graphics g;
	int cx;
	int cy;
	int cw;
	int ch;

	g = (Graphics) data;

	cx = g.getClipX();
	cy = g.getClipY();
	cw = g.getClipWidth();
	ch = g.getClipHeight();

	// The caller's clip is saved first and restored after drawing, so later drawing is not
	// confined to this cell.
	g.setClip(cellX, cellY, cellWidth, cellHeight);
	render(data, cachedCount, cachedIndex, cachedTile, cellX, cellY);
	g.setClip(cx, cy, cw, ch);

    }

    public void clear() {
	super.clear();
	baseImages = null;
	regionImages = null;
	overlayImages = null;
	frameCoords = null;
    }

    public void setLayer(short layer) {
	// Drops the cached images for one set, so they are reloaded from the stream on the next draw.
	baseImages[layer] = null;
	regionImages[layer] = null;
	overlayImages[layer] = null;
    }

    public void paintOverlay(Object data, int width, int height) {
	;
    }

    /**
     * Renders one frame into a new AlphaBuffer of the frame's size at 0,0 and returns the
     * resulting Image. Unlike render, the raw tag and overlay codes are passed straight to
     * AlphaBuffer.draw.
     */
    public Object createCell(byte tx, byte ty, byte tile) {
	Object dataBuffer;
	AlphaBuffer gfx;
	short w;
	short h;
	short frameTile;
	Image overlay;
	short[] overlayData;
	Image image;
	short indexSprite;
	short indexImage;
	InputStream stream;

	dataBuffer = null;
	gfx = new AlphaBuffer();

	w = heights[tx][ty];
	h = values[tx][ty];

	gfx.resize(w, h);

	frameTile = (short) tile;
	if (weights != null) {
	    frameTile = (short) extras[tx][ty][tile];
	}

	if (regionImages[tx] != null) {
	    gfx.draw(regionImages[tx], frameCoords[tx][ty][frameTile][0],
		    frameCoords[tx][ty][frameTile][1], w, h, 0, 0, 0,
		    OPAQUE_ALPHA);
	} else {
	    if ((image = baseImages[tx]) == null) {
		indexImage=layerOffsets[tx];
		stream=loader.openStream(indexImage,false);
		try {
		    image=Image.createImage(stream);
		} catch (IOException ex) {
		    ;
		}
	    }			

	    byte flip = tags[tx][ty];

	    gfx.draw(image, frameCoords[tx][ty][frameTile][0],
		    frameCoords[tx][ty][frameTile][1], w, h, 0, 0, flip,
		    OPAQUE_ALPHA);

	    if ((overlayData = frameData[tx][ty][frameTile]) != null) {
		if ((overlay = overlayImages[tx]) == null) {
		    indexSprite = layerSpeeds[tx];
		    stream=loader.openStream(indexSprite,false);
		    try {
			overlay = Image.createImage(stream);
		    } catch (IOException ex) {
			;
		    }
		}
		int len = overlayData.length / 7;
		for (int i = 0; i < len; i++) {
		    int base = i * 7;

		    short layer = overlayData[base + 6];
		    gfx.draw(overlay, overlayData[base + 0],
			    overlayData[base + 1], overlayData[base + 2],
			    overlayData[base + 3], overlayData[base + 4],
			    overlayData[base + 5], layer, OPAQUE_ALPHA);
		}
	    }		
	}

	// The buffer is read before flush, because flush follows the read.
	dataBuffer = (Image) gfx.getBuffer();
	gfx.flush();

	return (Object) dataBuffer;
    }
}
