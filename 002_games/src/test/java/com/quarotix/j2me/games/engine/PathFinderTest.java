package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PathFinderTest {
	@Test
	void findsTheNeighbourUnderABoxOrNone() {
		Board board = new Board();
		board.layer = 4;
		board.setTileWidth((short)32);
		board.setTileHeight((short)16);
		board.setSize(4, 4);
		board.initRenderer();
		board.pendingIds[0] = 1;
		board.pendingIds[1] = 1;
		int[] centre = board.cellToScreen(2, 1, (short)0, (short)0);
		board.updateTile((byte)0, centre[0] - 1, centre[1] - 1, 2, 2);
		assertArrayEquals(new int[] {2, 1}, board.pendingIds);

		board.updateTile((byte)0, -1000, -1000, 2, 2);
		assertArrayEquals(new int[] {2, 1}, board.pendingIds);
	}
}
