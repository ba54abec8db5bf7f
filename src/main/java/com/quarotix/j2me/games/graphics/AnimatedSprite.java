package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Container;
import com.quarotix.j2me.games.engine.SpriteBase;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Sprite que crea bajo demanda y guarda cada transformacion de su imagen base
 * This <code>AnimatedSprite</code> represents a single
 * <code>Image</code>-based sprite.
 * Composite sprite whose frames are built from image regions,
 * each drawn at its own offset with an optional transformation.
 */
public class AnimatedSprite extends SpriteBase {

	protected Image[] images = null;
	/** Image used for sequence frames. */
	protected Image sourceImage= null;

	private AlphaBuffer painter = new AlphaBuffer();
	
	public AnimatedSprite() { }

	/**
	 * count and length are passed to the base class; getCount and getLength read them back from
	 * sizes.
	 */
	public AnimatedSprite(short count, int length) {
		super(count, length);
	}

	public Container createState() {
		SpriteLoader loader = new SpriteLoader((byte) 9, null, this);
		state = new SpriteLoader((byte) 3, loader, this);
		return state;
	}

	public Object getData() {
		return images;
	}

	public void paint(Object target) {
		Graphics g = (Graphics)target;
		painter.setGraphics(g);
		painter.drawClipped(images[0],0,0,images[0].getWidth(),images[0].getHeight(),0,0,0);
	}

	
	public short getCount() {
		// Width and height are read from sizes, not from the image.
		return (short)sizes[0];
	}

	public short getLength() {
		return (short)sizes[1];
	}

	
	public void reset() {
		super.reset();		
		images = null;
		if (painter != null) {
			painter.release();
			painter = null;
		}
		sourceImage= null;
	}

	public void paintScaled(Object target, int x, int y, int w, int h) {
		Graphics g = (Graphics)target;
		painter.setGraphics(g);
		// Draws the top-left w by h region of the image.
		painter.drawClipped(images[0],0,0,w,h,x,y,0);
	}

	public void drawAt(Object target,int x,int y, byte transform) {
		Graphics g = (Graphics)target;
		painter.setGraphics(g);
		// Codes other than 0 to 3 draw the image untransformed.
		if (transform < 0 || transform > 3) {
			transform = 0;
		}
		// Each transformed copy is built once from frame 0 and cached in images, indexed by
		// transform, so transform must be a valid index there.
		if (images[transform] == null) {
			images[transform] = Image.createImage(images[0],0,0,images[0].getWidth(),images[0].getHeight(), transform);
		}
		painter.drawClipped(images[transform],0,0,images[transform].getWidth(),images[transform].getHeight(),x,y,0);
	}
}
