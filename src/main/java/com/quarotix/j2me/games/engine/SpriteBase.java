package com.quarotix.j2me.games.engine;

public abstract  class SpriteBase extends GameObjectRegistry {
	public byte type = 0;
	public short slot = -1;
	public short[] xs = null;
	public short[] ys = null;
	public short[] widths = null;
	public short[] heights = null;
	public short[] frames = null;
	public short[] hotX = null;
	public short[] hotY = null;
	public short[] delays = null;
	protected int[] sizes = new int[2];
	public byte flags2 = -1;
	public short[] ids = null;
	
	public SpriteBase() {
		// State 3 is the value EntityList.removeAllOf expects of an item whose map layers should be
		// matched through their source.
		this.kind = 3;
	}

	/**
	 * Creates a sprite in the given slot and allocates the base position and size arrays for
	 * length frames. The hotspot, delay and frame arrays still need allocateExtended.
	 */
	public SpriteBase(short slot,int length) {
		this();
		this.slot = slot;
		// Allocates the four tile arrays together so they share one length, which is length.
		this.allocateBase(length);	

	}

	public Container createState() {
		state = new StreamReader((byte) 3, super.createState(), this);
		return state;
	}

	/**
	 * The four arrays are recreated, never resized, so any earlier tile data is dropped.
	 */
	public void allocateBase(int length) {
		this.xs =  new short[length];
		this.ys = new short[length];
		this.widths = new short[length];
		this.heights = new short[length];
	}

	/**
	 * Same rule as allocateBase: the four frame arrays share the length length and earlier
	 * contents are lost.
	 */
	public void allocateExtended(int length) {
		this.hotX = new short[length];
		this.hotY = new short[length];
		this.delays = new short[length];
		this.frames = new short[length];	
	}

	
	public void setSizeX(int value) {
		this.sizes[0] = value;
	}
	public void setSizeY(int value) {
		this.sizes[1] = value;
	}
	/**
	 * Returns the live array, so a caller that writes into it changes this sprite's size.
	 */
	public int[] getSize() {
		return this.sizes;
	}
	public abstract Object getData();
	
	public abstract void drawAt(Object scopePaintContext, int x, int y,byte perspective);
	
	public short[] getOffsets() {
		return this.size;
	}
	
	/**
	 * Releases the geometry arrays. Frames, delays and ids are kept.
	 */
	public void reset() {
		xs = null;
		ys = null;
		widths = null;
		heights = null;
		hotX = null;
		hotY = null;
		position = null;
		size = null;
	}

	public abstract short getCount();
	public abstract short getLength();
}
