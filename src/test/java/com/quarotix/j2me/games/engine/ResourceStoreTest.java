/*
 * Builds archives in memory with ArchiveWriter and reads them back through ResourceStore and
 * RecordPageReader. It covers raw, packed and UTF pages, a page number past the end, an archive
 * that does not exist, reopening the same archive, and a store copied into a record store one
 * record per page.
 */
package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import com.quarotix.j2me.games.graphics.Midp;

class ResourceStoreTest {
	@Test
	void readsRawPackedAndTextPagesAndNoMissingOne() throws Exception {
		ArchiveWriter archive = new ArchiveWriter("store", "Title", 24, 12);
		short raw = archive.raw(new byte[] {5, 6, 7});
		// "ababab" as a UTF page: literals 0, 6, 'a', 'b', then marker 0xFF with length 4, distance 2
		short packed = archive.packed(new byte[] {(byte)0xFF, 0, 6, 'a', 'b', (byte)0xFF, 4, 2}, 8);
		short text = archive.text("12");
		ResourceStore store = archive.open("store-test.bw");

		assertEquals("Title", store.title);
		// Opening the store sets this static from the tile width given to the writer, so the value
		// is shared by every later reader.
		assertEquals(24, ResourceStore.DEFAULT_TILE_WIDTH);
		byte[] page = new byte[3];
		new DataInputStream(store.openStream(raw, false)).readFully(page);
		assertArrayEquals(new byte[] {5, 6, 7}, page);
		StringBuffer buffer = new StringBuffer();
		assertTrue(store.readString(packed, false, buffer));
		assertEquals("ababab", buffer.toString());
		// The same buffer is reused, and only "12" is left afterwards, so readString does not
		// append to the buffer's earlier content.
		assertTrue(store.readString(text, true, buffer));
		assertEquals("12", buffer.toString());
		// One past the last written page gives null rather than an exception.
		assertNull(store.openStream((short)(text + 1), false));
	}

	@Test
	void aMissingArchiveOpensNoPages() throws Exception {
		RecordPageReader pages = new RecordPageReader("none");
		// A slot must be allocated before slot 0 can be opened.
		pages.allocate((byte)1);
		// A missing resource reports false rather than throwing.
		assertFalse(pages.openPages((byte)0, "/no-such-archive.bw", (short)0, (short)9));
	}

	@Test
	void anArchiveOpenedAgainReadsItsHeaderFromTheStart() throws Exception {
		ArchiveWriter archive = new ArchiveWriter("again", "", 16, 16);
		short text = archive.text("ab");
		String name = archive.writeResource("again-test.bw");
		RecordPageReader pages = new RecordPageReader("again");
		pages.allocate((byte)1);
		assertTrue(pages.openPages((byte)0, name, (short)0, text));
		// saveAll opens every archive again after a download
		assertTrue(pages.openPages((byte)0, name, (short)0, text));
		assertEquals("ab", new DataInputStream(pages.getStream(text)).readUTF());
	}

	@Test
	void readsTheTextsOfAStoreKeptAsOneRecordAPage() throws Exception {
		// Sets up the platform before RecordStore is used.
		Midp.init();
		ArchiveWriter archive = new ArchiveWriter("records", "", 16, 16);
		short first = archive.text("ab");
		short last = archive.text("cd");
		RecordPageReader pages = new RecordPageReader("records");
		pages.allocate((byte)1);
		pages.openPages((byte)0, archive.writeResource("records-test.bw"), (short)0, last);
		// as a download stores it: the header, then each page (length field 0, raw) in turn
		RecordStore store = RecordStore.openRecordStore("records.0", true);
		pages.saveToRecordStore((byte)0, store);
		for (String page : new String[] {"", "", "ab", "cd"}) {
			// A page with an empty string holds only its zero length field.
			byte[] record = ArchiveWriter.bytes(out -> { out.writeShort(0); if (!page.isEmpty()) out.writeUTF(page); });
			store.addRecord(record, 0, record.length);
		}
		store.closeRecordStore();
		assertTrue(pages.loadRecordStore((byte)0, (short)0, last));

		ShortMultiMap texts = new ShortMultiMap(false, true);
		// Each page in the range is stored under its own page number, with its string as the
		// object.
		assertTrue(pages.readUtfRange(first, last, texts));
		assertEquals("ab", texts.getObject(first));
		assertEquals("cd", texts.getObject(last));
	}
}
