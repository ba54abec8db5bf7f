package com.quarotix.j2me.games.engine;

/**
 * A single cell of a TileLayer, which may come from and return to a pool.
 * <p>
 * Representación de un <code>TileLayer</code>.
 * </p>
 * <p>
 * Es la representación de un <code>TileLayer</code> para el dibujado. Esta es la
 * unidad lógica.
 * </p>
 */
public class SpriteNode extends GameObjectRegistry {
	/**
	 * Referencia al contenedor.
	 */
	public TileLayer parent = null;
	/**
	 * Código de tipo del contenedor.
	 */
	public short layerId = 0;
	/**
	 * Frame actual.
	 */
	public int row = 0;
	/**
	 * Fotograma actual.
	 */
	public int col = 0;
	/**
	 * Etapa dentro del fotograma.
	 */
	public int phase = 0;
	private int anchorX = 0; // unused
	private int anchorY = 0; // unused
	private int anchorZ = 0; // unused
	/**
	 * Marca de tiempo.
	 */
	public long stamp = 0;
	/**
	 * Datos secundarios.
	 */
	short[] buffer = new short[2];
	/**
	 * Vector de contadores.
	 */
	public int[] bounds = new int[2];
	/**
	 * Visibilidad de la unidad.
	 */
	public boolean visible = true;
	/**
	 * Indicadores de comportamiento.
	 */
	public byte moveDir = 0;
	/**
	 * Etiqueta asociada con la unidad.
	 */
	public short index = -1;
	/**
	 * Listener que es notificado cuando se liberan los datos.
	 */
	public LayerOwner pool = null;
	public byte slot = -1;
	/* --- Recursos --- */
	/**
	 * Indices de los recursos utilizados por el objeto.
	 */
	public short[] data = null;
	public short code = 0;
	public short type = 0;
	public int[] pos = new int[2];
	public int[] targetPos = new int[2];
	public byte cellState = 0;
	public short[] cells = new short[2];
	public short[] links = new short[2];
	//Modo de posición.
	public byte mode = 0;
	public long timer = 0;

	/**
	 * CONSTRUCTOR.
	 */
	public SpriteNode() {
		super();
		// State 2 is also set by set, so every constructor leaves the sprite in that state.
		this.kind = 2;
	}

	/**
	 * Takes the layer's flags and location; the layer must not be null.
	 * @param layer Referencia al TileLayer contenedor.
	 */
	public SpriteNode(TileLayer layer) {
		super();
		this.set(layer);
	}

	/**
	 * CONSTRUCTOR.
	 * @param layer Contenedor.
	 * @param pool Objeto que puede ser notificado.
	 * @param index Etiqueta.
	 */
	public SpriteNode(TileLayer layer, LayerOwner pool, short index) {
		super();
		//Inicializa los datos.
		// Pool and index are set before set, so a pooled slot knows its pool from the start.
		this.pool = pool;
		this.index = index;
		this.set(layer);
	}

	/**
	 * Prepara el objeto para su funcionamiento.
	 * @param layer Referencia al TileLayer contenedor.
	 */
	private void set(TileLayer layer) {
		//Inicializa los datos.
		this.kind = 2;
		this.parent = layer;
		// layerId stores the container's type code rather than a position in any list.
		// Takes the element's id and its position as they are now; later changes to the element
		// are not copied.
		this.layerId = layer.getFlags();
		super.position[0] = layer.position[0];
		super.position[1] = layer.position[1];
	}

	/**
	 * {@inheritDoc}
	 */
	public Container createState() {
		// The parent state is created first and wrapped, so it runs before the stream reader in
		// every chained call.
		this.state = new StreamReader((byte)2, super.createState(), this);
		return this.state;
	}

	/**
	 * Obtiene los datos del fotograma actual.
	 * @return Vector que contiene los datos desempaquetados.
	 */
	public short[] getCell() {
		// The packed cell int is written into the shared buffer array, so each call overwrites
		// what the last returned.
		//Obtiene el bloque que pertenece al fotograma.
		//Obtiene los datos empaquedados.
		GameObjectRegistry.writeInt(this.parent.cellCounts[this.row][this.col], this.buffer, 0);
		return this.buffer;
	}

	/**
	 * Dibuja el sprite si su estado de visibilidad lo permite.
	 * @param graphics Contexto gráfico.
	 * @param x Posición en X a la que se dibujará.
	 * @param y Posición en Y a la que se dibujará.
	 */
	public void paint(Object graphics, int x, int y) {
		// An invisible sprite skips rendering but still keeps its frame state.
		if(this.visible) {
			//Hace el renderizado.
			this.parent.drawCell(graphics, this.row, this.col, this.phase, x, y);
		}

	}

	/**
	 * {@inheritDoc}
	 */
	public void reset() {
		//Remueve los datos.
		this.parent = null;
		this.row = 0;
		this.col = 0;
		this.phase = 0;
		super.position[0] = 0;
		super.position[1] = 0;
		//Si tiene un listener, notifica que fue liberado.
		// A pooled node goes back to its pool after its fields are cleared.
		if(this.pool != null) {
			this.pool.release(this);
		}
	}
	}
