package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Container;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.SaveStateReader;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TileLayer2;
import com.quarotix.j2me.games.engine.TileMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mapa de tiles que toma sus tiles de una unica imagen y dibuja
 * los objetos situados en cada celda.
 * This <code>SpriteLayer</code> is a tile map drawn with MIDP graphics.
 * Tilemap data in an image.
 */
public class SpriteLayer extends TileMap {

	private Graphics g = null;
	protected Image image = null;
	private AlphaBuffer batch = new AlphaBuffer();

	public Container createState() {
		SpriteLoader loader = new SpriteLoader((byte) 9, null, this);
		// The tile loader wraps the sprite data loader, which wraps the base loader, so outer
		// loaders run over inner ones.
		SaveStateReader reader = new SaveStateReader(loader, this);
		state = new TileRenderer(reader, this);
		return state;
	}

	public byte[] getCellBytes(int col, int row, int length, int rows) {
		return null;
	}

	/** 
	 * no utilizado por esta clase
	 */
	public void update(Object target) { }

	/** 
	 * no utilizado por esta clase
	 */
	public void drawWithArea(Object target, int clipX, int clipY, int clipWidth, int clipHeight) { }

	/**
	 * draw
	 *
	 * Dibuja el objeto en su estado actual
	 *
	 * target (Object): referencia a Graphics con el contexto de dibujo
	 * cx,cy: (int) coordenadas de dibujo
	 */
	public void drawAtPosition(Object target, int cx, int cy) {
		Graphics g = (Graphics)target;
		paintRegion(cx, cy, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	public final void drawCell(byte column, byte row, int x, int y) {
		// Map values are 1-based unsigned bytes; 0 gives -1, an empty cell that draws nothing.
		int cellFrame = (mapData[row][column] & 0xFF) - 1;

		// altCells holds a tile index into extraCells and the tile's transform.
		if (cellFrame >= 0) batch.drawClipped(image, extraCells[altCells[cellFrame][0]][0], extraCells[altCells[cellFrame][0]][1], tileWidth, tileHeight, x, y, altCells[cellFrame][1]);
	}

	/** Draw a tile at a fixed position based on its tile index.  */
	public final void fillRow(int cellFrame, int cx, int cy) {
		batch.drawClipped(image, extraCells[altCells[cellFrame][0]][0], extraCells[altCells[cellFrame][0]][1], tileWidth, tileHeight, cx, cy, altCells[cellFrame][1]);
	}

	/**
	 * Draws the tile and the objects on it. In drawOrder 2 and 3 the tile goes under the objects; in
	 * other drawOrder values it is drawn over them. An empty cell, with value -1, draws no tile.
	 */
	public final void drawTileCell(byte column, byte row, int x, int y) {
		// Cell value minus 1; -1 marks an empty cell and suppresses the tile draws below.
		int cellFrame = (mapData[row][column] & 0xFF) - 1;

		// Paint the tile image, if applicable, before the objects.
		// con los ordenes de dibujo 2 y 3 el tile va debajo de los objetos de la celda
		if ((drawOrder == 2 || drawOrder == 3)
				&& cellFrame >= 0) {
			batch.drawClipped(image, extraCells[altCells[cellFrame][0]][0], extraCells[altCells[cellFrame][0]][1], tileWidth, tileHeight, x, y, altCells[cellFrame][1]);
		}

		// See if there is any objects placed at this cell and then draw them based on their locations.
		// Paint the objects.
		Object[] sprites = getSpritesAt(column, row);

		// Each cell's pixel position is packed as x in the high 16 bits and y in the low 16 bits;
		// for example, 0x00200010 gives x 32 and y 16.
		pixelPos[0] = (short)(cellPixels[row][column] >>> 16);
		pixelPos[1] = (short)cellPixels[row][column];

		for(int i = 0;i < sprites.length;i++) {
			GameObjectRegistry obj = (GameObjectRegistry)sprites[i];
			if (obj != null) {
				// Objects with a state other than 1 to 4 are skipped.
				switch(obj.kind) {
					case 2:
						SpriteNode node = (SpriteNode)obj;
						// Frame offsets use the same high/low 16-bit packing as origin data.
						tmpCoords[0] = (short) (node.parent.cellCounts[node.row][node.col] >>> 16);
						tmpCoords[1] = (short) (node.parent.cellCounts[node.row][node.col]);
						if (node.moveDir != 0) {
							// A node with a nonzero moveDir is placed at its own location;
							// otherwise it is centred on the cell.
							screenPos[0] = node.bounds[0] - tmpCoords[0] - cameraOffset[0];
							screenPos[1] = node.bounds[1] - tmpCoords[1] - cameraOffset[1];
						}
						else {
							screenPos[0] = pixelPos[0] + tileHalfWidth - tmpCoords[0] - cameraOffset[0];
							screenPos[1] = pixelPos[1] + tileHalfHeight - tmpCoords[1] - cameraOffset[1];
						}
						node.paint(g, screenPos[0], screenPos[1]);
						break;
					case 1:
						ImageTileLayer tileLayer = (ImageTileLayer)obj;
						tmpCoords[0] = (short)(tileLayer.cellCounts[tileLayer.startRow][tileLayer.startColumn] >>> 16);
						tmpCoords[1] = (short)(tileLayer.cellCounts[tileLayer.startRow][tileLayer.startColumn]);

						// Tile layers with animMode 0 are centred on the cell; otherwise they use
						// their own bounds.
						if (tileLayer.animMode == 0) {
							screenPos[0] = pixelPos[0] + tileHalfWidth - tmpCoords[0] - cameraOffset[0];
							screenPos[1] = pixelPos[1] + tileHalfHeight - tmpCoords[1] - cameraOffset[1];
						} else {
							screenPos[0] = tileLayer.bounds[0] - tmpCoords[0] - cameraOffset[0];
							screenPos[1] = tileLayer.bounds[1] - tmpCoords[1] - cameraOffset[1];
						}
						tileLayer.drawLayer(g, screenPos[0], screenPos[1]);
						break;
					case 3:
						AnimatedSprite animSprite = (AnimatedSprite)obj;
						screenPos[0] = pixelPos[0] + tileHalfWidth - animSprite.size[0] - cameraOffset[0];
						screenPos[1] = pixelPos[1] + tileHalfHeight - animSprite.size[1] - cameraOffset[1];
						animSprite.drawAt(g, screenPos[0], screenPos[1], (byte) 0);
						break;
					case 4:
						TileLayer2 currentLayer = (TileLayer2)obj;
						// Hidden layers are skipped but still occupy their slot in the list.
						if (currentLayer.visible) {
							screenPos[0] = pixelPos[0] + tileHalfWidth - currentLayer.tileMap.size[0] - cameraOffset[0];
							screenPos[1] = pixelPos[1] + tileHalfHeight - currentLayer.tileMap.size[1] - cameraOffset[1];
							currentLayer.tileMap.drawAt(g,screenPos[0],screenPos[1],currentLayer.depth);
						}
						break;
				}
			}
		} // For each drawable object at this cell location.
		// Paint the tile image, if applicable, after the objects.
		if ((drawOrder != 2 && drawOrder != 3)
				&& cellFrame >= 0) {
			batch.drawClipped(image, extraCells[altCells[cellFrame][0]][0], extraCells[altCells[cellFrame][0]][1], tileWidth, tileHeight, x, y, altCells[cellFrame][1]);
		}
	}

	/**
	 * Set the Graphics context for drawing.
	 */
	public void prepareDraw(Object target) {
		g = (Graphics)target;
		// A reset layer gets a new batch when it is prepared again.
		if (batch == null) batch = new AlphaBuffer();
		batch.setGraphics(g);
	}

	public int getScreenWidth() {
		return image.getWidth();
	}

	public int getScreenHeight() {
		return image.getHeight();
	}

	/**
	 * Carga los elementos necesarios para el dibujo de la capa
	 * target: objeto que contiene los recursos para dibujar la capa
	 */
	public void unloadObject(Object target) {
		image = (Image)target;
	}

	public Object createBuffer() {
		return image;
	}

	protected int getMapWidth() {
		int mapWidth = 0;
		// Only layer type 4 has a size; any other type reports 0. For a 10 by 8 map with a
		// half-width of 16, the width is 288.
		switch(layer) {
			case 4:
				mapWidth = (mapData[0].length * tileHalfWidth);
				mapWidth += (mapData.length * tileHalfWidth);
				break;
		}
		return mapWidth;
	}

	protected int getMapHeight() {
		int mapHeight = 0;
		switch(layer) {
			case 4:
				mapHeight = (mapData[0].length * tileHalfHeight);
				mapHeight += (mapData.length * tileHalfHeight);
				break;
		}
		return mapHeight;
	}

	public void reset() {
		super.reset();
		g = null;
		image = null;
		if (batch != null) batch.release();
		batch = null;
	}
}
