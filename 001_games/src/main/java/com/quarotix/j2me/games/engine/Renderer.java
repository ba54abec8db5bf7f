package com.quarotix.j2me.games.engine;

/**
 * Fachada abstracta de dibujo usada por los componentes visuales.
 */
public abstract class Renderer
{
	public Renderer(){
	}
	
	/**
	 * Draws a region of source, sized isrcWidth by isrcHeight, scaled to the destination size and
	 * placed by dstAnchor.
	 */
	public abstract void draw(Object source, int x, int y, int isrcWidth, int isrcHeight, int transform, int idstWidth, int idstHeight, byte dstAnchor);
	
	public abstract Object getBuffer();

	public abstract void resize(int width, int height);
	
	/**
	 * Pushes pending drawing to the current target.
	 */
	public abstract void flush();

	public abstract void setTarget(Object target);

	public abstract void drawRegion(Object source, int x, int y, int isrcWidth, int isrcHeight, int transform, int idstWidth, int idstHeight);
}
