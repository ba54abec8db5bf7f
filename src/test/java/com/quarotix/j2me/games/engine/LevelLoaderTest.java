/*
 * Drives Level.readState over hand-built byte streams, then checks the board, grid and entity
 * lists it builds. Also covers the loaders and tile-layer helpers at edges: counts above 127,
 * durations that sum past 127, null node maps, and cells beyond a sheet's tile count. The
 * registry's static class map is shared by every test, so each load first makes sure it is filled.
 */
package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class LevelLoaderTest {
	/**
	 * A minimal concrete Level, so readState can run without a game behind it.
	 */
	public static class TestLevel extends Level {
		public int getWidth() { return 0; }
		public int getHeight() { return 0; }
		public void handleEvent(Object event) {}
	}

	@Test
	void readsTheRootAsTheBoard() throws Exception {
		// Called only for its side effect. Afterwards classNames is non-null, so code 6 can be
		// mapped to Board on the next line.
		GameObjectRegistry.newInstanceOf(new Byte((byte)0));
		GameObjectRegistry.classNames.put(new Byte((byte)6), Board.class.getName());
		byte[] level = ArchiveWriter.bytes(new ArchiveWriter.Body() {
			public void write(DataOutputStream out) throws IOException {
				out.writeShort(40);
				out.writeByte(1);                  // the root is the board
				out.writeInt(0);
				out.writeInt(0);                   // no sprites
				out.writeInt(0);                   // no tile layers
				out.writeInt(0);                   // no entity lists
				out.writeByte(1);                  // a root follows
				out.writeByte(6);
				// Read back as the board's flags, checked as 41 below.
				out.writeShort(41);
				out.writeBoolean(true);
				out.writeBoolean(false);           // not active: no entries, no cell values
				out.write(new byte[16]);
				out.writeByte(1);                  // orthogonal
				out.writeShort(0);
				out.writeShort(16);
				out.writeShort(16);
				out.writeByte(0);
				// Two rows of three columns. The six bytes that follow fill them row by row, so
				// the last byte, 2, lands at mapData[1][2].
				out.writeInt(2);
				out.writeInt(3);
				out.write(new byte[] {1, 0, 0, 0, 0, 2});
				out.writeByte(1);                  // one extra pair
				out.writeShort(0);
				out.writeByte(0);
				// One key, 7, holding one value, 3, which grid.getValues returns as {3}.
				out.writeShort(1);                 // grid: key 7 -> {3}
				out.writeShort(7);
				out.writeShort(1);
				out.writeShort(3);
				out.writeShort(0);                 // no tile lists
				out.writeByte(0);                  // no codes
			}
		});
		TestLevel model = new TestLevel();
		model.readState(new DataInputStream(new ByteArrayInputStream(level)));

		Board board = (Board)model.root;
		// Loading makes the level the board's owner and its active board.
		assertSame(model, board.owner);
		assertEquals(41, board.getFlags());
		assertEquals(2, board.mapData[1][2]);
		assertArrayEquals(new short[] {3}, model.grid.getValues((short)7));
		assertTrue(model.canAccept(null));
		assertSame(board, model.activeBoard);
		// with no entity lists, an object still leaves the level
		Polygon shape = new Polygon();
		// The flags are the key getObject looks up by, so asking for 5 after removal must give
		// null.
		shape.setFlags((short)5);
		model.addObject(shape);
		model.removeObject(shape);
		assertNull(model.getObject((short)5));
	}

	@Test
	void loadsALevelWithAnUnknownEntityAndNoRoot() throws Exception {
		GameObjectRegistry.newInstanceOf(new Byte((byte)0));
		byte[] level = ArchiveWriter.bytes(new ArchiveWriter.Body() {
			public void write(DataOutputStream out) throws IOException {
				out.writeShort(40);
				out.writeByte(0);
				out.writeInt(0);
				out.writeInt(0);                   // no sprites
				out.writeInt(0);                   // no tile layers
				out.writeInt(1);                   // one entity list, of a kind with no class
				// Kind 99 has no class, so the slot stays null instead of the load failing.
				out.writeByte(99);
				out.writeByte(0);                  // no root
				out.writeShort(0);                 // empty grid
				out.writeShort(0);                 // no tile lists
				out.writeByte(0);                  // no codes
			}
		});
		TestLevel model = new TestLevel();
		model.readState(new DataInputStream(new ByteArrayInputStream(level)));

		assertNull(model.entities[0]);
		assertNull(model.root);
		assertTrue(model.canAccept(null));
	}

	@Test
	void startsATileLayerOfMoreThan127Rows() {
		com.quarotix.j2me.games.graphics.ImageTileLayer layer = new com.quarotix.j2me.games.graphics.ImageTileLayer();
		// 200 rows is more than a signed byte holds. The preemptive timeout fails the test if
		// start never returns.
		layer.frameTypes = new byte[200][];
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10),
				() -> assertTrue(new StreamReader((byte)1, null, layer).start(null)));
	}

	@Test
	void findsTheFrameOfAStepWhenTheDurationsPass127() {
		TileLayer layer = new com.quarotix.j2me.games.graphics.ImageTileLayer();
		layer.cellDurations = new byte[][][] {{{100, 100}}};
		// Step 120 is past the first frame's 100, so frame 1 is chosen. Step 99 is still inside
		// frame 0.
		assertEquals(1, layer.findFrameIndex((byte)0, (byte)0, (byte)120));
		assertEquals(0, layer.findFrameIndex((byte)0, (byte)0, (byte)99));
	}

	@Test
	void linksAListThatHasNoNodeOrLayerMaps() {
		Board list = new Board();
		list.owner = new TestLevel();
		list.listOfType2 = null;
		list.listOfType4 = null;
		// With both node maps null, activate must still report success.
		assertTrue(new SaveStateReader(null, list).activate(null));
	}

	@Test
	void readsAMapWithManyExtraPairsAndOutlinesItsDiamond() throws Exception {
		byte[] map = ArchiveWriter.bytes(new ArchiveWriter.Body() {
			public void write(DataOutputStream out) throws IOException {
				out.writeShort(0);
				out.writeShort(32);
				out.writeShort(16);
				out.writeByte(0);
				out.writeInt(2);                   // 2 rows of 3 columns
				out.writeInt(3);
				out.write(new byte[6]);
				out.write(new byte[6]);            // the cell values of an active map
				// Written as one byte but read back as 200 entries, so the count is taken
				// unsigned. The 400 bytes below give two bytes for each pair.
				out.writeByte(200);                // 200 extra pairs
				out.write(new byte[400]);
				out.writeByte(0);
			}
		});
		Board board = new Board();
		board.layer = 4;
		TileMapReader reader = new TileMapReader(null, board);
		reader.readData(new DataInputStream(new ByteArrayInputStream(map)));
		reader.refresh();

		assertEquals(200, board.extraBytes.length);
		// the right corner lies 3 half tile heights down (y before x)
		assertEquals(3 * 8, board.pathFinder.outline.xs[1]);
	}

	@Test
	void spansCellsAboveTheTileCountOfAMapWithoutExtraPairs() {
		// An isometric board made this way has no extra pairs, which is the case under test.
		Board board = Board.isometric(1, 1);
		assertNull(board.extraBytes);
		// Six rows, so cell 5 from the rows map below has a row to write into.
		board.altCells = new byte[6][2];
		ShortMultiMap rows = new ShortMultiMap();
		rows.addValue((short)1, (short)1);
		rows.addValue((short)5, (short)1);
		// cell 5 lies above the sheet's 2 tiles: with no pair it keeps its own number
		short[][] spans = new TileMapReader(null, board).buildSpanCells(rows, 2, 1, 1);
		assertEquals(4, board.altCells[1][0]);
		assertEquals(1, spans[0][0]);
	}
}
