/*
 * Maps pixel positions on a tile map to cell coordinates and walks the cells that a pixel
 * rectangle covers. It keeps no coordinates of its own: results go into scratch arrays on the
 * layer (tmpCoords, screenPos, cellCoords, sharedBytes, cameraOffset), so one call's output can be
 * overwritten by the next. centerOn sets cameraOffset, which drawRegion subtracts from each cell's
 * pixel position when drawing; drawRegion can also collect covered cell keys into a map and mark
 * changed cells on extra layers.
 */
package com.quarotix.j2me.games.engine;

public class MapCamera {
	protected TileMap layer;
	protected Polygon corners = null;
	
	public MapCamera(TileMap layer) {
		this.layer = layer;
		this.corners = new Polygon(4);
	}
	
	/**
	 * Converts the pixel point, shifted by the layer's camera offset, into cell coordinates. The
	 * result is truncated to a byte, so maps wider or taller than 127 cells wrap negative. The
	 * direction, w and h arguments are not read here.
	 */
	public void updateTile(byte direction, int x, int y, int w, int h) {
		layer.tmpCoords[0] = (byte) ((x + layer.cameraOffset[0]) / layer.tileWidth);
		layer.tmpCoords[1] = (byte) ((y + layer.cameraOffset[1]) / layer.tileHeight);
		this.layer.fillCellCorners(layer.tmpCoords[0], layer.tmpCoords[1], corners);
	}
	
	public void centerOn(int x, int y, int w, int h, int level_width, int level_height) {
		// Columns are bounded by the first row's length and rows by the row count; a cell outside
		// leaves the camera unchanged.
		if (x < 0 || x >= layer.mapData[0].length || y < 0 || y >= layer.mapData.length)
			return;
		// computeOrigin returns the layer's screenPos array itself, so tmpCoords now shares it.
		this.layer.tmpCoords = computeOrigin(x, y, w, h, level_width, level_height);
		this.layer.fillCellCorners(layer.tmpCoords[0], layer.tmpCoords[1],corners);

		GameObjectRegistry.writeInt(this.layer.cellPixels[y][x], layer.pixelPos, 0);
		// Puts the cell's centre at the view centre, e.g. pixelPos 200, width 176 and half tile 8
		// give 200 - 88 + 8 = 120.
		layer.cameraOffset[0] = layer.pixelPos[0] - (level_width >> 1) + layer.tileHalfWidth;
		layer.cameraOffset[1] = layer.pixelPos[1] - (level_height >> 1) + layer.tileHalfHeight;
	
	}

	public void refreshView(int x, int y, int w, int h , int level_width, int level_height, ShortMultiMap hash) {
		// Cell pixel positions are built on first use.
		if (this.layer.cellPixels == null) this.layer.buildCellPixels();
		this.layer.tmpCoords[0] = 0;
		this.layer.tmpCoords[1] = 0;
		this.layer.screenPos = computeOrigin(level_width, level_height, x, y, w, h);
		drawRegion(x, y, w, h, this.layer.screenPos[0], this.layer.screenPos[1], this.layer.tmpCoords, hash, false, false, null);
	}

	public void drawRegion(int x, int y, int width, int height, int camera_x_offset, int camera_y_offset, int[] offset, ShortMultiMap hash, boolean draw, boolean use_pool, TileMap[] tmp_map_layers_ref) {
		int l;
		int l1;	
		
		int anz_layers = 0;
		boolean tmp_mode = (tmp_map_layers_ref != null);
		if (tmp_mode) {
			anz_layers = tmp_map_layers_ref.length;
			for (l = 0; l < anz_layers; l++) {
				tmp_map_layers_ref[l].cameraOffset[0] = offset[0];
				tmp_map_layers_ref[l].cameraOffset[1] = offset[1];
				// Each extra layer starts empty, so afterwards it holds only marks from this walk.
				tmp_map_layers_ref[l].changedCells.clear();
			}
		}
	
		x += offset[0];
		y += offset[1];
		this.layer.cellCoords[0] = (byte) (x / this.layer.tileWidth);
		this.layer.cellCoords[1] = (byte) (y / this.layer.tileHeight);
		// Cells left of or above the map clamp to 0.
		if (this.layer.cellCoords[0] < 0) this.layer.cellCoords[0] = 0;
		if (this.layer.cellCoords[1] < 0) this.layer.cellCoords[1] = 0;
		// Exclusive end cell: x 0, width 100 and tile width 16 give 100 / 16 + 1 = 7, so columns 0
		// to 6.
		this.layer.sharedBytes[0] = (byte) ((width + x) / this.layer.tileWidth + 1);
		this.layer.sharedBytes[1] = (byte) ((height + y) / this.layer.tileHeight + 1);
		int max_rows = this.layer.mapData.length;
		int max_cols = this.layer.mapData[0].length;

		for (byte row = this.layer.cellCoords[1]; row < max_rows && row < this.layer.sharedBytes[1]; row++) {
			for (byte col = this.layer.cellCoords[0]; col < max_cols && col < this.layer.sharedBytes[0]; col++) {
				// the key packs row (high byte) and column (low byte) into one short
				if (hash != null) {
					hash.addValue((short)(((row&0xFF)<<8) | (col&0xFF) ),(short)0x8000);
				}
				if (draw) {
					// Map values are tile index plus one; 0 marks an empty cell, which is not
					// drawn.
					int aid = this.layer.mapData[row][col] - 1;
					if (aid >= 0) {
						if (!use_pool) {
							// Each cellPixels entry holds x in its high 16 bits and y in its low
							// 16 bits, read signed through the short cast.
							this.layer.fillRow(aid,
									(this.layer.cellPixels[row][col] >>> 16)
											- this.layer.cameraOffset[0],
									(short) (this.layer.cellPixels[row][col])
											- this.layer.cameraOffset[1]);
						} else {
							this.layer.drawTileCell(col,row,
									(this.layer.cellPixels[row][col] >>> 16) - this.layer.cameraOffset[0],
									(short) (this.layer.cellPixels[row][col]) - this.layer.cameraOffset[1]
							);
						}
					}
				}
				if (tmp_mode) {
					for (l1 = 0; l1 < anz_layers; l1++) {
						if (tmp_map_layers_ref[l1].mapData[row][col] != 0) {
							tmp_map_layers_ref[l1].changedCells.addValue((short)(((row&0xFF)<<8) | (col&0xFF) ),(short)0x8000);
						}
						if (tmp_map_layers_ref[l1].active) {
							// cellSprites is flat, indexed by the row's start offset plus the
							// column.
							int idx = tmp_map_layers_ref[l1].rowOffsets[row] + col;
							tmp_map_layers_ref[l1].changedCells.addKeys(tmp_map_layers_ref[l1].cellSprites[idx]);
						}								
					}
				}

			}
		}
	}
	
	public int[] computeOrigin(int x, int y, int w, int h, int level_width, int level_height) {
		this.layer.screenPos[0] = (x - ((level_width >> 1)) / this.layer.tileWidth);
		this.layer.screenPos[1] = (y - ((level_height >> 1)) / this.layer.tileHeight);
		if (this.layer.screenPos[0] < 0)
			this.layer.screenPos[0] = 0;
		if (this.layer.screenPos[1] < 0)
			this.layer.screenPos[1] = 0;
		return this.layer.screenPos;
	}
}
