package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Component;
import com.quarotix.j2me.games.engine.ImageItem;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This <code>ImageSprite</code> represents a single
 * <code>Image</code>-based sprite.
 */
public class ImageSprite extends ImageItem {
    protected Image image = null;
    protected Image altImage = null;

    public ImageSprite() {
	super();
    }

    public ImageSprite(short oldWidth, int oldHeight) {
	super(oldWidth, oldHeight);
    }

    public Component createBehaviour() {
	behaviour = new SpriteLoader((byte) 3,
		new SpriteLoader((byte) 9, null, this), this);
	return behaviour;
    }

    public Object getData() {
	return (Object) image;
    }

    public void drawTo(Object data) {
	Graphics g;
	g = (Graphics) data;
	g.drawImage(image, 0, 0, 0);
    }

    public short getWidth() {
	// Width and height are read from origin, not from the image.
	return (short) origin[0];
    }

    public short getHeight() {
	return (short) origin[1];
    }

    public void clear() {
	super.clear();
	image = null;
    }

    public void drawRegionTo(Object data, int x, int y, int w, int h) {
	Graphics g;
	g = (Graphics) data;
	// Draws the top-left w by h region of the image.
	g.drawRegion(image, 0, 0, w, h, 0, x, y, 0);
    }

    /**
     * w and h are the target position, not a size. Transform 0 uses drawImage, 1 to 3 map to a
     * Sprite transform, and any other code draws the whole image untransformed.
     */
    public void draw(Object data, int w, int h, byte transform) {
	Graphics g;
	int flags;

	g = (Graphics) data;

	if (transform == 0) {
	    g.drawImage(image, w, h, 0);
	} else {
	    switch (transform) {
	    default:
		flags = 0;
		break;
	    case 1:
		flags = Sprite.TRANS_MIRROR_ROT180;
		break;
	    case 2:
		flags = Sprite.TRANS_MIRROR;
		break;
	    case 3:
		flags = Sprite.TRANS_ROT180;
		break;
	    }

	    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
		    flags, w, h, 0);
	}
    }
}
