package com.quarotix.j2me.games.engine;

/**
 * Fachada abstracta de dibujo usada por los componentes visuales.
 */
public abstract class Buffer
{
	/**
	 * The constructor holds no state; subclasses hold any buffer data themselves.
	 */
	public Buffer(){
	}
	
	/**
	 * Blends a region of source, sized srcWidth by srcHeight and turned by transform, into the
	 * buffer at the destination.
	 */
	public abstract void blendInto(Object source, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int transform, byte percentage);
	
	public abstract Object toImage();

	public abstract void allocate(int width, int height);
	
	/**
	 * Frees the buffer; allocate is needed again before use.
	 */
	public abstract void release();

	public abstract void setGraphics(Object target);

	/**
	 * This takes the same source region, destination and transform arguments as blendInto, but has
	 * no blend percentage.
	 */
	public abstract void drawClipped(Object source, int srcX, int srcY, int srcWidth, int srcHeight, int dstX, int dstY, int transform);
}
