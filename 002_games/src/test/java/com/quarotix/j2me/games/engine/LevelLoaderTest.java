package com.quarotix.j2me.games.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class LevelLoaderTest {
	public static class TestLevel extends Level {
		public int getWidth() { return 0; }
		public int getHeight() { return 0; }
		public void handleEvent(Object event) {}
	}

	@Test
	void readsTheRootAsTheBoard() throws Exception {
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
				out.writeShort(41);
				out.writeBoolean(true);
				out.writeBoolean(false);           // not active: no entries, no cell values
				out.write(new byte[16]);
				out.writeByte(1);                  // orthogonal
				out.writeShort(0);
				out.writeShort(16);
				out.writeShort(16);
				out.writeByte(0);
				out.writeInt(2);
				out.writeInt(3);
				out.write(new byte[] {1, 0, 0, 0, 0, 2});
				out.writeByte(1);                  // one extra pair
				out.writeShort(0);
				out.writeByte(0);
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
		assertSame(model, board.owner);
		assertEquals(41, board.getFlags());
		assertEquals(2, board.mapData[1][2]);
		assertArrayEquals(new short[] {3}, model.grid.getValues((short)7));
		assertTrue(model.canAccept(null));
		assertSame(board, model.activeBoard);
	}
}
