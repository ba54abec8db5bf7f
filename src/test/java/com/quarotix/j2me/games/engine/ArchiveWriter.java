package com.quarotix.j2me.games.engine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes an archive in the layout RecordPageReader reads (notes/data-formats.md): 3 zero bytes,
 * int total length, short page count N, N int absolute page offsets, then the pages, each a
 * 2-byte length field (0 = raw) and its payload. Page n is resource id n; resource 1 is the
 * header, so page 0 is a filler unless set.
 */
public class ArchiveWriter {
	/**
	 * Writes one page's bytes; bytes() runs it against an in-memory stream.
	 */
	public interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	private final List<byte[]> pages = new ArrayList<byte[]>();
	private final List<Integer> lengths = new ArrayList<Integer>();

	/**
	 * Starts with a filler page 0 and the header (resource 1) in the version the reader accepts;
	 * each blob length sets how many shorts follow where a record names that blob.
	 */
	public ArchiveWriter(final String name, final String title, final int tileWidth, final int tileHeight, final int... blobLengths) {
		raw(new byte[0]);
		raw(bytes(new Body() {
			public void write(DataOutputStream out) throws IOException {
				out.writeByte(7);
				out.writeShort(1);
				out.write(new byte[] {1, 2, 0});
				out.writeUTF(name);
				out.write(new byte[16]);
				out.writeShort(0);
				out.writeUTF(title);
				out.writeShort(tileWidth);
				out.writeShort(tileHeight);
				// The count and each length are single bytes, so values above 255 keep only their
				// low 8 bits.
				out.writeByte(blobLengths.length);
				for (int length : blobLengths) {
					out.writeByte(length);
					out.write(new byte[length]);
				}
			}
		}));
	}

	public static byte[] bytes(Body body) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			body.write(new DataOutputStream(buffer));
		} catch (IOException e) {
			// Any IOException here comes from the body and is rethrown unchecked so callers need
			// no checked handling.
			throw new RuntimeException(e);
		}
		return buffer.toByteArray();
	}

	/** A blank (fully transparent) PNG image of w x h pixels. */
	public static byte[] blankImage(int w, int h) throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", png);
		return png.toByteArray();
	}

	/** Adds a raw page and returns its id. */
	public short raw(byte[] payload) {
		return packed(payload, 0);
	}

	/** Adds a page packed in RecordPageReader.decompress's format, with its unpacked length. */
	public short packed(byte[] payload, int unpackedLength) {
		pages.add(payload);
		lengths.add(unpackedLength);
		// The id is the page's position in the list, so ids run 0, 1, 2 in the order pages are
		// added.
		return (short)(pages.size() - 1);
	}

	/** Replaces the payload of page id (raw), e.g. page 0, which the constructor leaves empty. */
	public void set(int id, byte[] payload) {
		pages.set(id, payload);
		lengths.set(id, 0);
	}

	/** Adds a text page (one writeUTF). */
	public short text(final String text) {
		return raw(bytes(new Body() {
			public void write(DataOutputStream out) throws IOException {
				out.writeUTF(text);
			}
		}));
	}

	public byte[] toBytes() {
		int count = pages.size();
		// The fixed header is 3 + 4 + 2 = 9 bytes plus a 4-byte offset per page; with 3 pages,
		// page 0 starts at 21.
		int offset = 9 + 4 * count;
		int[] offsets = new int[count];
		for (int i = 0; i < count; i++) {
			offsets[i] = offset;
			// Each page adds its 2-byte length field; after the loop offset is the whole archive
			// length, written as the total below.
			offset += 2 + pages.get(i).length;
		}
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			out.write(new byte[3]);
			out.writeInt(offset);
			out.writeShort(count);
			for (int i = 0; i < count; i++)
				out.writeInt(offsets[i]);
			for (int i = 0; i < count; i++) {
				// This field holds the unpacked length for packed pages and 0 for raw ones, never
				// the payload size.
				out.writeShort(lengths.get(i));
				out.write(pages.get(i));
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return buffer.toByteArray();
	}

	public void writeTo(File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(toBytes());
		} finally {
			out.close();
		}
	}

	/** Writes the archive into the test classpath root and returns its resource name ("/" + name). */
	public String writeResource(String name) throws Exception {
		// Resolves the directory the test classes load from, so the written file can be found as a
		// classpath resource.
		File root = new File(ArchiveWriter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		writeTo(new File(root, name));
		return "/" + name;
	}

	/** Writes the archive as a resource and opens it as the current ResourceStore. */
	public ResourceStore open(String name) throws Exception {
		String resource = writeResource(name);
		// Clearing the shared instance makes getInstance open this archive instead of handing back
		// one from an earlier test.
		ResourceStore.instance = null;
		ResourceStore store = ResourceStore.getInstance(resource);
		store.loadIndex();
		return store;
	}
}
