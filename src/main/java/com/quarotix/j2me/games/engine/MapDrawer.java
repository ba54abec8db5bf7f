package com.quarotix.j2me.games.engine;

public class MapDrawer {

	protected PathFinder host;
	private TileMap board = null;
	
	public MapDrawer(TileMapReader reader, PathFinder host, TileMap board) { this.host = host; this.board = board;}

	protected void drawBorders() {
		// Only layer type 4 sets outline points; every other layer leaves the outline untouched.
		int maxMapX, maxMapY, maxOffY;
		switch (board.layer) {
		case 4: // outline corners for layer type 4
			// Extents scale by map size, e.g. half width 16 over 10 rows gives 160; values are
			// cast to short, so larger maps wrap. Each vertex takes y before x, as in fillCellCorners.
			maxMapX = board.tileHalfWidth * board.mapData.length;
			maxMapY = board.tileHalfHeight * board.mapData[0].length;
			maxOffY = board.tileHalfHeight * board.mapData.length;
			host.outline.setVertex(0, (short)0, (short)maxMapX);
			host.outline.setVertex(1, (short)maxMapY, (short)board.pixelOffsetX);
			host.outline.setVertex(2, (short)board.pixelOffsetY, (short)(board.pixelOffsetX - maxMapX));
			host.outline.setVertex(3, (short)maxOffY, (short)0);
			break;

		default:
		}
	}

	protected void refresh() { drawBorders(); }
}
