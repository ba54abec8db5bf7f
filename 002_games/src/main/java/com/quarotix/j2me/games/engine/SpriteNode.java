package com.quarotix.j2me.games.engine;

/**
 * A single cell of a TileLayer, which may come from and return to a pool.
 */
public class SpriteNode extends GameObjectRegistry {
	public TileLayer parent = null;
	public short layerId = 0;
	public int row = 0;
	public int col = 0;
	public int phase = 0;
	private int anchorX = 0; // unused
	private int anchorY = 0; // unused
	private int anchorZ = 0; // unused
	public long stamp = 0;
	short[] buffer = new short[2];
	public int[] bounds = new int[2];
	public boolean visible = true;
	public byte state2 = 0;
	public short index = -1;
	public LayerOwner pool = null;
	public byte slot = -1;
	public short[] data = null;
	public short code = 0;
	public short type = 0;
	public int[] pos = new int[2];
	public int[] size2 = new int[2];
	public byte flags3 = 0;
	public short[] cells = new short[2];
	public short[] links = new short[2];
	public byte mode = 0;
	public long timer = 0;

	public SpriteNode() {
		super();
		this.kind = 2;
	}

	/**
	 * Takes the layer's flags and location; the layer must not be null.
	 */
	public SpriteNode(TileLayer layer) {
		super();
		this.set(layer);
	}

	public SpriteNode(TileLayer layer, LayerOwner pool, short index) {
		super();
		this.pool = pool;
		this.index = index;
		this.set(layer);
	}

	private void set(TileLayer layer) {
		this.kind = 2;
		this.parent = layer;
		this.layerId = layer.getFlags();
		super.position[0] = layer.position[0];
		super.position[1] = layer.position[1];
	}

	public Container createState() {
		this.state = new StreamReader((byte)2, super.createState(), this);
		return this.state;
	}

	public short[] getCell() {
		// The packed cell int is written into the shared buffer array, so each call overwrites
		// what the last returned.
		GameObjectRegistry.writeInt(this.parent.cellCounts[this.row][this.col], this.buffer, 0);
		return this.buffer;
	}

	public void paint(Object graphics, int x, int y) {
		if(this.visible) {
			this.parent.drawCell(graphics, this.row, this.col, this.phase, x, y);
		}

	}

	public void reset() {
		this.parent = null;
		this.row = 0;
		this.col = 0;
		this.phase = 0;
		super.position[0] = 0;
		super.position[1] = 0;
		// A pooled node goes back to its pool after its fields are cleared.
		if(this.pool != null) {
			this.pool.release(this);
		}
	}
	}
