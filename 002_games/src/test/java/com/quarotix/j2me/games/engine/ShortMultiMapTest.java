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
		assertArrayEquals(new short[] {3, 5, 9}, java.util.Arrays.copyOf(map.keys, map.size));
		assertArrayEquals(new short[] {1, 2}, map.getValues((short)9));
		assertEquals("five", map.getObject((short)5));

		map.removeValue((short)9, (short)1);
		assertArrayEquals(new short[] {2}, map.getValues((short)9));
		// the last value of a key without an object takes the key with it
		map.removeValue((short)3, (short)4);
		assertFalse(map.containsKey((short)3));
	}
}
