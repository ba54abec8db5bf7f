/*
 * Tests the registry that turns a type code read from a stream into a game object, and its sort of
 * paired short arrays. The first test empties the static class-name map, so the lookup does not
 * rest on what other tests left in it.
 */
package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class GameObjectRegistryTest {
	@Test
	void makesAndReadsTheObjectOfACodeFromTheShippedMap() throws Exception {
		GameObjectRegistry.classNames = null;
		byte[] triangle = ArchiveWriter.bytes(new ArchiveWriter.Body() {
			public void write(DataOutputStream out) throws IOException {
				// Code 10 comes back as a Polygon, as the cast below shows.
				out.writeByte(10);
				out.writeShort(3);
				out.writeInt(3);
				// Read as three x values and then three y values, this is the triangle (0,0),
				// (0,8), (8,0), which holds (2,2). Read as pairs, it would give no area.
				for (int value : new int[] {0, 0, 8, 0, 8, 0})
					out.writeInt(value);
			}
		});
		Polygon polygon = (Polygon)GameObjectRegistry.read(new ByteArrayInputStream(triangle));

		assertEquals(3, polygon.getFlags());
		assertTrue(polygon.containsPoint((short)2, (short)2));
		// A code that no class is mapped to gives null rather than an exception.
		assertNull(GameObjectRegistry.newInstanceOf(new Byte((byte)99)));
	}

	@Test
	void sortsOnlyTheGivenRangeAndItsPairedValues() {
		short[] keys = {9, 5, 1, 0};
		short[] values = {1, 2, 3, 4};
		// Only indices 1 and 2 are sorted, so the end bound is exclusive: {5, 1} becomes {1, 5},
		// and the 0 at index 3 stays. Each value moves with its key, so 2 and 3 swap too.
		GameObjectRegistry.insertionSort(keys, values, 1, 3);
		assertArrayEquals(new short[] {9, 1, 5, 0}, keys);
		assertArrayEquals(new short[] {1, 3, 2, 4}, values);
	}
}
