package com.quarotix.j2me.games.engine;

/**
 * <p>
 * Representación de un <code>TileMap2</code>.
 * </p>
 * <p>
 * Es la representación de un <code>TileMap2</code> para el dibujado. Esta es la
 * unidad lógica.
 * </p>
 */
public class Sprite
  extends GameObject {
  /**
   * Referencia al contenedor.
   */
  public TileMap2 container = null;
  /**
   * Código de tipo del contenedor.
   */
  public short index = 0;
  /**
   * Frame actual.
   */
  public int frameIndex = 0;
  /**
   * Fotograma actual.
   */
  public int slot = 0;
  /**
   * Etapa dentro del fotograma.
   */
  public int phase = 0;
  /**
   * Marca de tiempo.
   */
  public long timestamp = 0;
  /**
   * Datos secundarios.
   */
  short[] buffer = new short[2];
  /**
   * Listener que es notificado cuando se liberan los datos.
   */
  public Visitor listener = null;
  /**
   * Vector de contadores.
   */
  public int[] ints = new int[2];
  /**
   * Visibilidad de la unidad.
   */
  public boolean visible = true;
  /**
   * Indicadores de comportamiento.
   */
  public byte flags = 0;
  /**
   * Etiqueta asociada con la unidad.
   */
  public short tag = -1;
  /* --- Recursos --- */
  /**
   * Indices de los recursos utilizados por el objeto.
   */
  public short[] cells = null;
  /**
   * Tipo de objeto.
   */
  public byte kind = -1;
  /// Desplazamiento en X.
  public short offsetX = 0;
  /// Desplazamiento en Y.
  public short offsetY = 0;
  /// Anchos.
  public int[] widths = new int[2];
  /// Altos.
  public int[] heights = new int[2];
  //Modo de posición.
  public byte mode = 0;
  //Coordenadas del sprite sobre el contenedor.
  public short[] coordsA = new short[2];
  //Coordenadas del sprite sobre el contenedor.
  public short[] coordsB = new short[2];
  //Indice de la Layer a la que corresponde el TileMap2.
  public byte layer = 0;

  public long stamp = 0;

  /**
   * CONSTRUCTOR.
   */
  public Sprite() {
    // State 2 is also set by bind, so every constructor leaves the sprite in that state.
    state = 2;
  }

  /**
   * CONSTRUCTOR.
   * @param container Referencia al TileMap2 contenedor.
   */
  public Sprite(TileMap2 container) {
    // bind reads the container's type code and position at once, so the container must not be
    // null.
    this.bind(container);
  }

  /**
   * CONSTRUCTOR.
   * @param container Contenedor.
   * @param listener Objeto que puede ser notificado.
   * @param tag Etiqueta.
   */
  protected Sprite(TileMap2 container, Visitor listener, short tag) {
    //Inicializa los datos.
    this.listener = listener;
    this.tag = tag;
    this.bind(container);
  }

  /**
   * Prepara el objeto para su funcionamiento.
   * @param container Referencia al TileMap2 contenedor.
   */
  private void bind(TileMap2 container) {
    //Inicializa los datos.
    this.state = 2;
    this.container = container;
    // index stores the container's type code rather than a position in any list.
    this.index = container.getTypeCode();
    position[0] = container.position[0];
    position[1] = container.position[1];
  }

  /**
   * {@inheritDoc}
   */
  public Component createBehaviour() {
    // The parent behaviour is created first and wrapped, so it runs before the serial loader in
    // every chained call.
    behaviour = new SerialLoader((byte) 2, super.createBehaviour(),
                                 this);
    return behaviour;
  }

  /**
   * Obtiene los datos del fotograma actual.
   * @return Vector que contiene los datos desempaquetados.
   */
  public short[] fillBuffer() {
    int timings;
    //Obtiene el bloque que pertenece al fotograma.
    timings = this.container.timings[this.frameIndex][this.slot];
    //Obtiene los datos empaquedados.
    GameObject.splitInt(timings, this.buffer, 0);
    return this.buffer;
  }

  /**
   * Dibuja el sprite si su estado de visibilidad lo permite.
   * @param graphics Contexto gráfico.
   * @param xPos Posición en X a la que se dibujará.
   * @param yPos Posición en Y a la que se dibujará.
   */
  public void paint(Object graphics, int xPos, int yPos) {
    // An invisible sprite skips rendering but still keeps its frame state.
    if (this.visible) {
      //Hace el renderizado.
      this.container.render(graphics, this.frameIndex, this.slot, this.phase,
                            xPos, yPos);
    }
  }

  /**
   * {@inheritDoc}
   */
  public void clear() {
    //Remueve los datos.
    this.container = null;
    this.index = 0;
    this.frameIndex = 0;
    this.slot = 0;
    this.phase = 0;
    this.position[0] = 0;
    this.position[1] = 0;
    //Si tiene un listener, notifica que fue liberado.
    if (this.listener != null) {
      // The listener is called after the fields are reset, so it sees a sprite with no container
      // and zeroed position.
      this.listener.visit(this);
    }
  }
}
