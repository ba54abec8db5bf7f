package com.quarotix.j2me.games.world;

/**
 * Placement of an element that can be handed out by a pool
 */
public class Slot extends Decoder {

	public Slot(){
		super();
		// Type 2 marks slots; init sets it too.
		type=2;
	}
	
	public Slot(Element element){
		super();
		init(element);
	}
	protected Slot(Element element, Pool pool, short poolIndex){
		super();
		// Pool and index are set before init, so a pooled slot knows its pool from the start.
		this.pool = pool;
		this.poolIndex = poolIndex;
		init(element);
	}

	public Element element=null;
	
	public short elemId =0;

	public int col=0;

	public int row=0;

	public int layer=0;

	private int lastX=0;

	private int lastY=0;

	private int lastZ=0;

	public long stamp=0;

	short[]cache =  new short[2];
	public int[] cellBounds = new int[2];
	
	public boolean visible = true;
	public byte flags = 0;
	public short poolIndex=-1;
	public Pool pool = null;
	
	public byte kind = -1;
	public short[] extra = null;
	public short mark = 0;
	public short state = 0;
	public int[] pivot =  new int[2];
	public int[] scale =  new int[2];
	public byte alpha = 0;
	public short[] uv =  new short[2];
	public short[] dims =  new short[2];
	
	public byte kindFlag = 0;
	public long stampTwo = 0; 
	
	private void init(Element element){
		type=2;
		this.element=element;
		// Takes the element's id and its position as they are now; later changes to the element
		// are not copied.
		this.elemId = element.id();
		this.position[0] = element.position[0];
		this.position[1] = element.position[1];
	}
	
	public LoadConfig createConfig() {
		config = new SlotLoader((byte)2,super.createConfig(),this);
		return config;
	}

	public short[] cells(){
		// Fills the same two-entry cache each call, so the array returned is overwritten by the
		// next call.
		Decoder.decodeInto(element.cellTable[col][this.row], this.cache,0);
		return cache;
	}
	public void draw(Object g, int x, int y){
		if(visible){
			this.element.paint(g,this.col, this.row, this.layer,x,y);
		}
	}
	
	public void dispose() {
		element=null;
		col=0;
		row=0;
		layer=0;
		this.position[0] = 0;
		this.position[1] = 0;
		// The slot resets its placement and hands itself back to its pool, which can then give it
		// to another element.
		if(pool!=null){
			pool.release(this);	
		}
	}



}
