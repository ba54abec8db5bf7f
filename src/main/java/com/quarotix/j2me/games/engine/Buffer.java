package com.quarotix.j2me.games.engine;

/**
 * Fachada abstracta de dibujo usada por los componentes visuales.
 */
public abstract class Buffer
{
	public Buffer(){
	}
	
	/**
	 * Blends a region of source, sized isrcWidth by isrcHeight and turned by transform, into the
	 * buffer at the destination.
	 */
	public abstract void blendInto(Object source, int x, int y, int isrcWidth, int isrcHeight, int idstX, int idstY, int transform, byte percentage);
	
	public abstract Object toImage();

	public abstract void allocate(int width, int height);
	
	/**
	 * Frees the buffer; allocate is needed again before use.
	 */
	public abstract void release();

	public abstract void setGraphics(Object target);

	public abstract void drawClipped(Object source, int x, int y, int isrcWidth, int isrcHeight, int idstX, int idstY, int transform);
}
