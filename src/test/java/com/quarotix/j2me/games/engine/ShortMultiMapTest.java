package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShortMultiMapTest {
	@Test
	void keepsSortedKeysWithTheirLists() {
		ShortMultiMap map = new ShortMultiMap();
		map.addValue((short)9, (short)1);
		map.addValue((short)3, (short)4);
		map.addValue((short)9, (short)2);
		map.put((short)5, "five");
		// Keys stay sorted whatever the insert order; only the first size entries of keys are
		// live.
		assertArrayEquals(new short[] {3, 5, 9}, java.util.Arrays.copyOf(map.keys, map.size));
		// A key's values keep the order they were added in.
		assertArrayEquals(new short[] {1, 2}, map.getValues((short)9));
		assertEquals("five", map.getObject((short)5));

		map.removeValue((short)9, (short)1);
		assertArrayEquals(new short[] {2}, map.getValues((short)9));
		// the last value of a key without an object takes the key with it
		map.removeValue((short)3, (short)4);
		assertFalse(map.containsKey((short)3));
	}

	@Test
	void removalsReachEveryMatchAndKeepAttachedObjects() {
		ShortMultiMap map = new ShortMultiMap();
		map.put((short)1, "same");
		map.put((short)2, "same");
		map.put((short)3, "other");
		// a key with an object and no values: no value matches
		assertEquals(-1, map.removeValue((short)3, (short)7));
		// the second of two adjacent matches is shifted into the slot just checked
		map.removeByObject("same");
		assertArrayEquals(new short[] {3}, java.util.Arrays.copyOf(map.keys, map.size));

		map.addValue((short)3, (short)5);
		map.addValue((short)3, (short)6);
		// Removing every value leaves a null list, but the key stays because it still carries an
		// object.
		map.removeValues((short)3, new short[] {5, 6});
		assertNull(map.getValues((short)3));
		assertEquals("other", map.getObject((short)3));
	}
}
