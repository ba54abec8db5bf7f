package com.quarotix.j2me.games.engine;

/**
 * A drawable layer over a SpriteBase; position holds the start and end values, and kind is 4.
 * Capa de mapa que dibuja un {@link SpriteBase} en una posicion.
 */
public class TileLayer2 extends GameObjectRegistry {
    /** si es false, la capa no se dibuja */
    public boolean visible;
    public boolean locked;
    public byte depth;
    public short cellCount;
    public SpriteBase tileMap;
    public short index;
    /** visitir de referencia... */
    public LayerOwner owner;
    public byte frame;
    public short[] cache;

    public TileLayer2() {
        this.visible = true;
        this.locked = false;
        this.depth = 0;
        this.index = -1;
        this.owner = null;
        this.frame = -1;
        this.cache = null;
        init(null, (short)0, (short)0, true);
    }

    public TileLayer2(SpriteBase tiles, int start, int end, boolean visible) {
        this.visible = true;
        this.locked = false;
        this.depth = 0;
        this.index = -1;
        this.owner = null;
        this.frame = -1;
        this.cache = null;
        init(tiles, (short)start, (short)end, visible);
    }

    /**
     * crea el layer en el origen de tiles, ligado al visitor owner
     * Takes its range from the tiles' own position and remembers its owner and slot index for
     * detaching.
     */
    protected TileLayer2(SpriteBase tiles, LayerOwner owner, short index) {
        this.visible = true;
        this.locked = false;
        this.depth = 0;
        this.index = -1;
        this.owner = null;
        this.frame = -1;
        this.cache = null;
        init(tiles, tiles.position[0], tiles.position[1], true);
        this.owner = owner;
        this.index = index;
    }

    private void init(SpriteBase tiles, short start, short end, boolean visible) {
        this.tileMap = tiles;
        this.cellCount = (tiles == null) ? 0 : tiles.getFlags();
        this.position[0] = start;
        this.position[1] = end;
        this.visible = visible;
        this.kind = 4;
    }

    public Container createState() {
        // The state wraps the inherited state in a StreamReader tagged 4, matching kind.
        this.state = new StreamReader((byte)4, super.createState(), this);
        return this.state;
    }

    public short[] getTiles() {
        // Throws if there is no tileMap, e.g. after reset().
        return this.tileMap.getOffsets();
    }

    public void drawTiles(Object target, int x, int y, byte flags) {
        if (this.visible)
            this.tileMap.drawAt(target, x, y, flags);
    }

    /**
     * Clears the layer and detaches it from its owner, if any.
     */
    public void reset() {
        this.tileMap = null;
        this.position[0] = 0;
        this.position[1] = 0;
        this.visible = true;
        if (this.owner != null)
            this.owner.release(this);
    }
}
