package com.quarotix.j2me.games.render;

import com.quarotix.j2me.games.world.BaseLayer;

import javax.microedition.lcdui.Graphics;

/**
 * Fills the clip with the background colour, then draws the tile layer and sprites on top.
 */
public class LayerPainter extends BaseLayer {

	public LayerPainter(){
		super();
	}
	
	public int getOffsetX() { return 0; }
	
	public int getOffsetY() { return 0; }
	

	/**
	 * Paints exactly the current clip rectangle of the Graphics.
	 */
	public void paint(Object graphicsObj){
		Graphics graphicsob=(Graphics)graphicsObj;
    	int[] dimensions={
    			graphicsob.getClipX(),
    			graphicsob.getClipY(),
    			graphicsob.getClipWidth(),
    			graphicsob.getClipHeight(),
    	};
    	paintClipped(graphicsObj,dimensions[0],dimensions[1],dimensions[2],dimensions[3]);
	}
	
	public void paintClipped(Object graphicsObj, int startX, int startY, int viewportWidth, int viewportHeight){

		Graphics graphicsob=(Graphics)graphicsObj;

		// The caller's colour is restored after painting.
		int oldColor=graphicsob.getColor();
		graphicsob.setColor(backgroundColor);
		graphicsob.fillRect(startX,startY,viewportWidth,viewportHeight);
		
		switch(backgroundMode){
			case 0:
				paintBackground(graphicsob,startX,startY,viewportWidth,viewportHeight);
				break;
			default:
				paintLayers(graphicsob,startX,startY,viewportWidth,viewportHeight);
		}

		graphicsob.setColor(oldColor);
	}
		

	private void paintBackground(Graphics g, int startX, int startY, int viewportWidth, int viewportHeight){

	}


	
	private void paintLayers(Graphics g, int startX, int startY, int viewportWidth, int viewportHeight){
		tileLayer.drawOverlay(g);
		// A viewport coordinate of -1 means it has not been computed yet, so it is derived from
		// origin and the visible area before drawing.
		if(tileLayer.viewport[0]==-1 ||
		   tileLayer.viewport[1]==-1){
			tileLayer.clipView(origin[0],origin[1],startX,startY,viewportWidth,viewportHeight);
		}
		tileLayer.drawRegions(startX, startY, viewportWidth, viewportHeight, tileLayer.viewport[0], tileLayer.viewport[1], tileLayer.tileMap, null, true, true, sprites);
		// Sprites are painted after the regions so they appear above the layer.
		if(sprites!=null){
			// draw the sprites over the layer
			int n=sprites.length;
			for(int i=0; i<n; i++){
				sprites[i].paint(g,true);
			}
		}
	}

}
