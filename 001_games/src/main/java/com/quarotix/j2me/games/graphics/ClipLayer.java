package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.GameLayer;

import javax.microedition.lcdui.Graphics;

/**
 * Layer that fills a clip region with the colour held in index, then paints overlay or map content
 * over it.
 */
public class ClipLayer extends GameLayer {
	
	public int getWidth() {		
		return 0;		
	}
	
	public int getHeight() {		
		return 0;		
	}

	public void setData(Object data) {	
		Graphics targetG = (Graphics)data;
		final int clipX = targetG.getClipX();
		final int clipY = targetG.getClipY();
		final int clipW = targetG.getClipWidth();
		final int clipH = targetG.getClipHeight();
		// Repaints exactly the target's current clip rectangle, so anything drawn lands inside it.
		paintRegion(targetG, clipX, clipY, clipW, clipH);
	}


	public void paintRegion(Object data, int x, int y, int width, int height) {
		Graphics targetG = (Graphics)data;
		// The caller's colour is saved here and restored at the end, so painting leaves the
		// Graphics colour as it found it.
		final int currentColor = targetG.getColor();
		targetG.setColor(index);
		targetG.fillRect(x, y, width, height);
		// Mode 0 draws the overlay; any other mode value paints the map layers.
		switch (mode) {
		case 0: // overlay mode
			drawOverlay(targetG, x, y, width, height);
			break;
		default: // layer map mode
			drawLayers(targetG, x, y, width, height);
			break;
		}
		targetG.setColor(currentColor);
	}
	
	private void drawOverlay(Graphics targetG, int x, int y, int width, int height) {}
	
	private void drawLayers(Graphics targetG, int x, int y, int width, int height) {
		currentMap.paintOverlay(targetG);		
		// A view offset of -1 on either axis means the view is not yet placed, so it is clamped to
		// the region before drawing.
		if(currentMap.viewOffset[0] == -1 || currentMap.viewOffset[1] == -1) 
			currentMap.clampView(offset[0], offset[1], x, y, width, height);
		
		currentMap.drawView(x, y, width, height, currentMap.viewOffset[0], currentMap.viewOffset[1], currentMap.viewSize, null, true, true, maps);
		// A null maps array just skips the extra maps.
		if(maps != null) {
			final int len = maps.length;
			for(int idx = 0; idx < len; idx++) {
				maps[idx].draw(targetG, true);
			}
		}
	} 
}
