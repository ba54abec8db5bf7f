package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;

import org.junit.jupiter.api.Test;

class ResourceStoreTest {
	@Test
	void readsRawPackedAndTextPagesAndNoMissingOne() throws Exception {
		ArchiveWriter archive = new ArchiveWriter("store", "Title", 24, 12);
		// The header gives tile width 24 and no blobs.
		short raw = archive.raw(new byte[] {5, 6, 7});
		// "ababab" as a UTF page: literals 0, 6, 'a', 'b', then marker 0xFF with length 4, distance 2
		short packed = archive.packed(new byte[] {(byte)0xFF, 0, 6, 'a', 'b', (byte)0xFF, 4, 2}, 8);
		short text = archive.text("12");
		ResourceStore store = archive.open("store-test.bw");

		assertEquals("Title", store.title);
		// The header's tile width ends up in a static default, shared by everything that reads it
		// afterwards.
		assertEquals(24, ResourceStore.DEFAULT_TILE_WIDTH);
		byte[] page = new byte[3];
		new DataInputStream(store.openStream(raw, false)).readFully(page);
		assertArrayEquals(new byte[] {5, 6, 7}, page);
		StringBuffer buffer = new StringBuffer();
		assertTrue(store.readString(packed, false, buffer));
		assertEquals("ababab", buffer.toString());
		// The buffer ends as just "12", so none of the earlier "ababab" remains.
		assertTrue(store.readString(text, true, buffer));
		assertEquals("12", buffer.toString());
		// One past the last page id has no page and gives null.
		assertNull(store.openStream((short)(text + 1), false));
	}

	@Test
	void aMissingArchiveOpensNoPages() throws Exception {
		RecordPageReader pages = new RecordPageReader("none");
		pages.allocate((byte)1);
		// A missing archive is reported as false rather than an exception.
		assertFalse(pages.openPages((byte)0, "/no-such-archive.bw", (short)0, (short)9));
	}
}
