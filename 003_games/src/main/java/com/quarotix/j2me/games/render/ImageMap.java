package com.quarotix.j2me.games.render;

import com.quarotix.j2me.games.world.AttachedSprite;
import com.quarotix.j2me.games.world.Entity;
import com.quarotix.j2me.games.world.LoadConfig;
import com.quarotix.j2me.games.world.MapBase;
import com.quarotix.j2me.games.world.Mover;
import com.quarotix.j2me.games.world.SpriteData;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Tilemap data in an image.  */
public class ImageMap extends MapBase {
	private Graphics graphics = null;
	protected Image image = null;

	public ImageMap () { }

	public LoadConfig createRenderer () {
		LoadConfig loader = new SpriteLoader((byte) 9, null, this);
		loader = new SpriteData(loader, this);
		// The tile loader wraps the sprite data loader, which wraps the base loader, so outer
		// loaders run over inner ones.
		renderer = new TileLoader(loader, this);
		return renderer;
	}

	public byte[] getFrameData (int offX, int offY, int horzNum, int vertNum) {
		return null;
	}

	public void draw (Object context) {
	}

	public void drawForeground (Object context, int posX, int posY, int visibleW, int visibleH) {
	}

	/**
	 * Limits drawing to the current clip rectangle of the canvas.
	 */
	public void drawViewport (Object context, int dispW, int dispH) {
		Graphics canvas = (Graphics) context;
		drawViewClip(dispW, dispH, canvas.getClipX(), canvas.getClipY(), canvas.getClipWidth(), canvas.getClipHeight());
	}

	public final void drawTile (byte xcell, byte ycell, int posX, int posY) {
		// Grid values are unsigned bytes with 0 meaning empty, so 0 gives -1 here; this method
		// does not guard it and will fail on an empty cell.
		int idx = (tileGrid[ycell][xcell] & 0xFF) - 1;
		int xoff = tileSlots[idx][0];
		graphics.drawRegion(image, coordTable[xoff][0], coordTable[xoff][1], tileWidth, tileHeight, tileSlots[idx][1], posX, posY, 0);
	}

	/** Draw a tile at a fixed position based on its tile index.  */
	public final void drawTileAt (int idx, int posX, int posY) {
		graphics.drawRegion(image, coordTable[tileSlots[idx][0]][0], coordTable[tileSlots[idx][0]][1], tileWidth, tileHeight, tileSlots[idx][1], posX, posY, 0);
	}

	/** Draw layer elements: tile, objects, characters and symbols. */
	public final void drawObjects (byte xcell, byte ycell, int posX, int posY) {
		// Cell value minus 1; -1 marks an empty cell and suppresses the tile draws below.
		int idx = (tileGrid[ycell][xcell] & 0xFF) - 1;

		// Paint the tile image, if applicable, before the objects.
		if ((layerType == 2 || layerType == 3) && idx >= 0) {
			int xoff = tileSlots[idx][0];
			graphics.drawRegion(image, coordTable[xoff][0], coordTable[xoff][1], tileWidth, tileHeight, tileSlots[idx][1], posX, posY, 0);
		}

		// See if there is any objects placed at this cell and then draw them based on their locations.
		// Paint the objects.
		Object[] elements = getChildren(xcell, ycell);
		// Origin data packs x in the high 16 bits and y in the low 16, e.g. 0x00050003 gives (5,
		// 3).
		originOffset[0] = (short) (originData[ycell][xcell] >>> 16);
		originOffset[1] = (short) originData[ycell][xcell];

		for (int i = 0; i < elements.length; i++) {
			Entity el = (Entity) elements[i];
			if (el == null) continue;
			switch (el.kind) {
				case 3: {
					FlippableSprite sprite = (FlippableSprite) el;
					// Positions are measured back from the cell's far corner, then shifted by the
					// shared anchor offset.
					drawPos[0] = originOffset[0] + cellWidth - sprite.position[0] - anchorOffset[0];
					drawPos[1] = originOffset[1] + cellHeight - sprite.position[1] - anchorOffset[1];
					sprite.paintFlipped(graphics, drawPos[0], drawPos[1], (byte) 0);
				} break;
				case 2: {
					Mover mover = (Mover) el;
					// Frame offsets use the same high/low 16-bit packing as origin data.
					pivot[0] = (short) (mover.owner.frameOffsets[mover.frameRow][mover.frameCol] >>> 16);
					pivot[1] = (short) mover.owner.frameOffsets[mover.frameRow][mover.frameCol];
					// Align mode 0 places relative to the cell; any other value uses the element's
					// own anchorPos.
					if (mover.alignMode == 0) {
						drawPos[0] = originOffset[0] + cellWidth - pivot[0] - anchorOffset[0];
						drawPos[1] = originOffset[1] + cellHeight - pivot[1] - anchorOffset[1];
					} else {
						drawPos[0] = mover.anchorPos[0] - pivot[0] - anchorOffset[0];
						drawPos[1] = mover.anchorPos[1] - pivot[1] - anchorOffset[1];
					}
					mover.paint(graphics, drawPos[0], drawPos[1]);
				} break;
				case 1: {
					TileLayer tileLayer = (TileLayer) el;
					pivot[0] = (short) (tileLayer.frameOffsets[tileLayer.currentTile][tileLayer.currentColumn] >>> 16);
					pivot[1] = (short) tileLayer.frameOffsets[tileLayer.currentTile][tileLayer.currentColumn];
					if (tileLayer.alignMode == 0) {
						drawPos[0] = originOffset[0] + cellWidth - pivot[0] - anchorOffset[0];
						drawPos[1] = originOffset[1] + cellHeight - pivot[1] - anchorOffset[1];
					} else {
						drawPos[0] = tileLayer.anchorPos[0] - pivot[0] - anchorOffset[0];
						drawPos[1] = tileLayer.anchorPos[1] - pivot[1] - anchorOffset[1];
					}
					tileLayer.drawAt(graphics, drawPos[0], drawPos[1]);
				} break;
				case 4: {
					// Hidden attached sprites are skipped but others in the cell still draw.
					AttachedSprite anchor = (AttachedSprite) el;
					if (anchor.visible) {
						drawPos[0] = originOffset[0] + cellWidth - anchor.sprite.position[0] - anchorOffset[0];
						drawPos[1] = originOffset[1] + cellHeight - anchor.sprite.position[1] - anchorOffset[1];
						anchor.sprite.paintFlipped(graphics, drawPos[0], drawPos[1], anchor.flip);
					}
				} break;
			}
		} // For each drawable object at this cell location.

		// Paint the tile image, if applicable, after the objects.
		if (layerType != 2 && layerType != 3 && idx >= 0) {
			// Align with the top left corner of the cell.
			int xoff = tileSlots[idx][0];
			graphics.drawRegion(image, coordTable[xoff][0], coordTable[xoff][1], tileWidth, tileHeight, tileSlots[idx][1], posX, posY, 0);
		}
	}

	/**
	 * Set the Graphics context for drawing.
	 */
	public void setGraphics (Object context) {
		graphics = (Graphics) context;
	}

	public int getImageWidth () {
		return image.getWidth();
	}

	public int getImageHeight () {
		return image.getHeight();
	}

	public void setImage (Object newImage) {
		image = (Image) newImage;
	}

	public Object getImage () {
		return image;
	}

	/**
	 * Only map type 4 has a size; it is (columns + rows) times the cell size, e.g. 10 columns, 6
	 * rows and 16-pixel cells give 256. Other types give 0.
	 */
	protected int computeWidth () {
		int width = 0;
		switch (mapType) {
			case 4:  width = (tileGrid[0].length * cellWidth) + (tileGrid.length * cellWidth); break;
		}
		return width;
	}

	protected int computeHeight () {
		int height = 0;
		switch (mapType) {
			case 4:  height = (tileGrid[0].length * cellHeight) + (tileGrid.length * cellHeight); break;
		}
		return height;
	}

	public void reset () {
		super.reset();
		graphics = null;
		image = null;
	}

}
