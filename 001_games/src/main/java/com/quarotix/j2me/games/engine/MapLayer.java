package com.quarotix.j2me.games.engine;

/**
 * Capa de mapa que dibuja un {@link TileLayer} en una posicion.
 */
public class MapLayer extends Item
{

	/** si es false, la capa no se dibuja */
	public boolean enabled = true;

	public boolean paused = false;

	public byte phase = 0;

	public short cellCount;

	public TileLayer source;

	/** indice del item en el visitor padre */
	public short index = -1;

	/** visitir de referencia... */
	public Visitor parent = null;

	public byte level = -1;

	public short [] slots = null;

	public MapLayer(){
		super();
		// A layer without a source has zero cells.
		this.init(null, (short)0, (short)0, true);
	}

	public MapLayer(TileLayer layout, int x, int y, boolean enabled ){
		super();

		this.init(layout, (short)x, (short)y, enabled);
	}

	/**
	 * crea el layer en el origen de src, ligado al visitor parent
	 */
	protected MapLayer(TileLayer src, Visitor parent, short index){
		super();
		this.init(src, src.origin[0], src.origin[1], true);
		this.parent = parent;
		this.index = index;
	}

	private void init(TileLayer src, short x, short y, boolean enabled)
	{
		this.source = src;
		this.cellCount = this.source==null ? 0 : this.source.getCellCount();
		this.position[0] = x;
		this.position[1] = y;
		this.enabled = enabled;
		// The behaviour wrapper and the item state both use the value 4.
		super.state=4;
	}

	public Component createBehaviour()
	{
		super.behaviour = new Wrapper((byte) 4, super.createBehaviour(), this);
		return super.behaviour;
	}

	public short[] getTable(){
		// Throws if there is no source, e.g. after clear().
		return this.source.table;
	}

	public void emit(Object sink, int x, int y, byte na)
	{
		if(enabled){
			this.source.draw(sink, x, y, na);
		}
	}

	public void clear()
	{
		source = null;
		position[0] = 0;
		position[1] = 0;
		enabled = true;
		// avisa al visitor padre
		if(parent!=null)
			parent.visit(this);
	}
}
