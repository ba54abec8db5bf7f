package com.quarotix.j2me.games.engine;

/** A tile map that draws nothing, for the engine tests. */
public class Board extends TileMap {
	/**
	 * Every drawing and size hook does nothing or returns 0 or null, so tests run only the shared
	 * TileMap logic.
	 */
	public void drawCell(byte col, byte row, int screenX, int screenY) {}
	public void fillRow(int row, int startCol, int endCol) {}
	public void drawTileCell(byte col, byte row, int screenX, int screenY) {}
	protected int getMapWidth() { return 0; }
	protected int getMapHeight() { return 0; }
	public void prepareDraw(Object g) {}
	public int getScreenWidth() { return 0; }
	public int getScreenHeight() { return 0; }
	public void unloadObject(Object g) {}
	public Object createBuffer() { return null; }
	public void update(Object g) {}

	/** An isometric board of rows x columns tiles 32 x 16, with its renderer. */
	static Board isometric(int rows, int columns) {
		Board board = new Board();
		board.layer = 4;
		board.setTileWidth((short)32);
		board.setTileHeight((short)16);
		// Tile size and map size are both set before initRenderer runs.
		board.setSize(rows, columns);
		board.initRenderer();
		return board;
	}
}
