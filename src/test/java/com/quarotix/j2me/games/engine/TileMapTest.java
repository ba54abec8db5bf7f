/*
 * Checks that a board lists each cell a sprite covers exactly once while the sprite is added,
 * refreshed, moved and removed. It also covers a sprite that starts wholly off the map. The
 * covered helper sums the lengths of the per-cell sprite lists, so any duplicate or leftover entry
 * changes the count.
 */
package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.quarotix.j2me.games.graphics.ImageTileLayer;

import org.junit.jupiter.api.Test;

class TileMapTest {
	private static int covered(TileMap map) {
		int n = 0;
		// A cell with no list counts as zero.
		for (short[] cell : map.cellSprites) n += cell == null ? 0 : cell.length;
		return n;
	}

	/** A 32 x 16 sprite on cell (cell, cell), drawn offset by (offset, offset). */
	private static ImageTileLayer sprite(int cell, int offset) {
		ImageTileLayer sprite = new ImageTileLayer();
		sprite.kind = 1;
		sprite.maxTileId = 32;
		sprite.maxTileFlag = 16;
		// The same value fills both entries of each array, so the sprite sits on a diagonal cell
		// with an equal offset on each axis.
		sprite.position[0] = sprite.position[1] = (short)cell;
		sprite.size[0] = sprite.size[1] = (short)offset;
		return sprite;
	}

	@Test
	void refreshingTheCellsKeepsEachCoveredCellOnce() {
		Board board = Board.isometric(4, 4);
		ImageTileLayer sprite = sprite(1, 0);
		board.addEntity(sprite, true);
		int once = covered(board);
		assertTrue(once > 0);

		board.refreshAll();
		// A refresh must rebuild the lists, not add to them, or this count would double.
		assertEquals(once, covered(board));
		board.removeEntity(sprite);
		assertEquals(0, covered(board));
	}

	@Test
	void aSpriteWhollyOutsideTheMapMovesIntoIt() {
		Board board = Board.isometric(4, 4);
		// drawn off its corner cell: every cell it covers lies outside the map
		ImageTileLayer sprite = sprite(0, 32);
		board.addEntity(sprite, true);
		assertEquals(0, covered(board));

		board.setPosition(sprite, (short)2, (short)2);
		// After the move the sprite covers three cells, so it is listed three times.
		assertEquals(3, covered(board));
		board.removeEntity(sprite);
		assertEquals(0, covered(board));
	}
}
