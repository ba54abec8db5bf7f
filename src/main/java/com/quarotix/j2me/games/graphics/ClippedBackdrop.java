package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Level;

import javax.microedition.lcdui.Graphics;

/**
 * Fills the current clip with one colour and then draws tiles on top. The reported size is always
 * zero.
 * Layer that fills a clip region with the colour held in depth, then paints overlay or map content
 * over it.
 */
public class ClippedBackdrop extends Level {
	public int getWidth() {
		return 0;
	}
	public int getHeight() {
		return 0;
	}
	/**
	 * The event object must be a Graphics. Only its current clip rectangle is repainted.
	 */
	public void handleEvent(Object obj) {
		Graphics graphics = (Graphics) obj;
		paintRegion(graphics,
			graphics.getClipX(),
			graphics.getClipY(),
			graphics.getClipWidth(),
			graphics.getClipHeight());
	}
	public void paintRegion(Object obj, int clipX, int clipY, int clipW, int clipH) {
		Graphics graphics = (Graphics) obj;
		// The caller's colour is saved and restored after the background fill, so painting leaves
		// the colour unchanged.
		int color = graphics.getColor();
		graphics.setColor(depth);
		graphics.fillRect(clipX, clipY, clipW, clipH);
		// A rootLayer of 0 leaves only the flat fill. Any other value draws the board tiles.
		switch (rootLayer) {
			case  0: paintEmpty(graphics, clipX, clipY, clipW, clipH); break; // overlay mode
			default: paintTiles(graphics, clipX, clipY, clipW, clipH); break; // layer map mode
		}
		graphics.setColor(color);
	}
	private void paintEmpty(Graphics graphics, int clipX, int clipY, int clipW, int clipH) {
	}
	private void paintTiles(Graphics graphics, int clipX, int clipY, int clipW, int clipH) {
		activeBoard.prepareDraw(graphics);
		// If either pending id is -1, the region is drawn at the stored offset before the full
		// paint.
		if (activeBoard.pendingIds[0] == -1 ||
		activeBoard.pendingIds[1] == -1) {
			activeBoard.paintRegion(offset[0], offset[1], clipX, clipY, clipW, clipH);
		}
		activeBoard.paintFull(clipX, clipY, clipW, clipH,
		activeBoard.pendingIds[0], activeBoard.pendingIds[1],
		activeBoard.cameraOffset, null, true, true, boards);
		// A null boards array just skips the extra boards.
		if (boards != null) {
			int length = boards.length;
			for (int i = 0; i < length; i++) {
				boards[i].redrawChanged(graphics, true);
			}
		}
	}
}
