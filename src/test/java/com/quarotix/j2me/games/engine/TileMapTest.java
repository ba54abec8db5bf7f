package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.quarotix.j2me.games.graphics.ImageTileLayer;

import org.junit.jupiter.api.Test;

class TileMapTest {
	/**
	 * Sums the entries in every cell; a sprite listed twice in one cell would raise the total.
	 */
	private static int covered(TileMap map) {
		int n = 0;
		for (short[] cell : map.cellSprites) n += cell == null ? 0 : cell.length;
		return n;
	}

	@Test
	void refreshingTheCellsKeepsEachCoveredCellOnce() {
		Board board = Board.isometric(4, 4);
		ImageTileLayer sprite = new ImageTileLayer();
		sprite.kind = 1;
		sprite.maxTileId = 32;
		sprite.maxTileFlag = 16;
		sprite.position[0] = sprite.position[1] = 1;
		board.addEntity(sprite, true);
		int once = covered(board);
		assertTrue(once > 0);

		// A full refresh must not add second entries for cells the sprite already covers, and
		// removal clears every one.
		board.refreshAll();
		assertEquals(once, covered(board));
		board.removeEntity(sprite);
		assertEquals(0, covered(board));
	}
}
