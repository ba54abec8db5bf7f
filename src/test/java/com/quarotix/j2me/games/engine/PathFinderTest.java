/*
 * Checks three engine edge cases: a tile hit test that sets pendingIds to the hit cell and leaves
 * them alone on a miss, path walking to rows past a signed byte's range, and copying into a
 * polygon built without points.
 */
package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PathFinderTest {
	@Test
	void findsTheNeighbourUnderABoxOrNone() {
		Board board = Board.isometric(4, 4);
		board.pendingIds[0] = 1;
		board.pendingIds[1] = 1;
		int[] centre = board.cellToScreen(2, 1, (short)0, (short)0);
		board.updateTile((byte)0, centre[0] - 1, centre[1] - 1, 2, 2);
		assertArrayEquals(new int[] {2, 1}, board.pendingIds);

		board.updateTile((byte)0, -1000, -1000, 2, 2);
		assertArrayEquals(new int[] {2, 1}, board.pendingIds);
	}

	@Test
	void walksTheRowsPast127() {
		Board board = Board.isometric(130, 2);
		board.buildCellPixels();
		ShortMultiMap visited = new ShortMultiMap();
		board.pathFinder.walkPath(-10000, -10000, 20000, 20000, 0, 129, new int[2], visited, true, false, null);
		// Visited keys hold the row in the high byte and the column in the low byte, so row 129,
		// column 0 gives 33024, which the short cast turns into -32512.
		assertTrue(visited.containsKey((short)((129 << 8) | 0)));
	}

	@Test
	void copiesIntoAPolygonWithoutPoints() {
		Polygon source = new Polygon(4);
		source.setVertex(3, (short)5, (short)6);
		Polygon target = new Polygon();
		Polygon.copy(source, target);
		assertEquals(5, target.xs[3]);
		assertEquals(6, target.ys[3]);
	}
}
