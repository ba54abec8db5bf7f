package com.quarotix.j2me.games.engine;

/**
 * Holds a level's grid, entity lists, boards and the objects registered by flag key.
 */
public abstract class Level extends GameObjectRegistry {
	public byte rootLayer = 1;
	public int depth;
	public EntityList root;
	public EntityList[] entities;
	protected TileMap activeBoard;
	public TileMap[] boards;
	protected int[] offset = new int[2];
	public ShortMultiMap grid = new ShortMultiMap();
	protected short[] codes;
	protected ShortMultiMap objects = new ShortMultiMap(false, true);
	public short[][] links;

	public Container createState() {
		state = new LevelLoader(super.createState(), this);
		return state;
	}

	public short[] getTileRow(TileLayer layer, int row, int col) {
		short[] result = null;
		// The map's type code keys a layers-by-rows-by-cells array. A missing entry gives null or
		// does nothing.
		// Returns null when no grid data is registered under the layer's flags; otherwise row and
		// col must be in range.
		short[][][] layerData = (short[][][])this.grid.getObject(layer.getFlags());
		if(layerData != null) {
			result = layerData[row][col];
		}

		return result;
	}

	public short[] getGrid(SpriteBase sprite) {
		// Asset tiles come from the same store, looked up by the asset's id instead of by col and
		// row.
		return this.grid.getValues(sprite.getFlags());
	}

	/**Creates an empty table for each atlas of the element
	 */
	public void allocateRows(TileLayer layer, int size) {
		// Only the row array is created; columns and tiles are filled later by allocateColumns and
		// allocateTiles.
		short[][][] rows = new short[size][][];
		this.grid.put(layer.getFlags(), rows);
	}

	public void allocateColumns(TileLayer layer, int row, int size) {
		// allocateRows must run first for this layer; otherwise no table exists and the call does
		// nothing.
		short[][][] layerData = (short[][][])this.grid.getObject(layer.getFlags());
		if(layerData != null) {
			layerData[row] = new short[size][];
		}

	}

	public void allocateTiles(TileLayer layer, int row, int col, int size) {
		short[][][] layerData = (short[][][])this.grid.getObject(layer.getFlags());
		if(layerData != null) {
			// Needs allocateColumns for the same atlas first, or the row array is null and this throws.
			layerData[row][col] = new short[size];
		}

	}

	public void copyTiles(TileLayer layer, int row, int col, short[] data) {
		short[][][] layerData = (short[][][])this.grid.getObject(layer.getFlags());
		if(layerData != null) {
			// The target tile array must already exist and hold at least data.length entries.
			System.arraycopy(data, 0, layerData[row][col], 0, data.length);
		}

	}

	public void setRoot(EntityList root) {
		this.root = root;
		if(this.root != null) {
			// The root takes the level's rootLayer as its layer, so it must be set after rootLayer is
			// known.
			this.root.layer = this.rootLayer;
			this.root.owner = this;
		}

	}

	public void addObject(GameObjectRegistry object) {
		this.objects.put(object.getFlags(), object);
	}

	public GameObjectRegistry getObject(short flags) {
		return (GameObjectRegistry)this.objects.getObject(flags);
	}

	/**
	 * Strips the object from the root and every entity list before dropping its key, so no list
	 * keeps a reference to it.
	 */
	public void removeObject(GameObjectRegistry object) {
		if(this.root != null) {
			this.root.removeAllOf(object);
		}

		// A level read with no entity lists, or reset, has entities null.
		int count = this.entities == null ? 0 : this.entities.length;
		for(int i = 0; i < count; ++i) {
			if(this.entities[i] != null) {
				this.entities[i].removeAllOf(object);
			}
		}

		// Kind 1 objects are TileLayers and are unlinked before removal.
		if(object.kind == 1) {
			((TileLayer)object).clear();
		}

		this.objects.removeKey(object.getFlags());
	}

	public void moveBy(int dx, int dy, byte direction, int blockX, int blockY, int width, int height) {
		// Mode 0 turns off scrolling. The layer offset still changes when the parent is null.
		// A rootLayer of 0 means the root is not treated as a TileMap, so nothing scrolls.
		if(this.rootLayer != 0) {
			TileMap board = (TileMap)this.root;
			// The layer offset and the root sprite offset both move by the same amount, so they stay
			// in step.
			this.offset[0] += dx;
			this.offset[1] += dy;
			if(board != null) {
				board.cameraOffset[0] += dx;
				board.cameraOffset[1] += dy;
				board.updateTile(direction, blockX, blockY, width, height);
			}
		}

	}

	public boolean load(Listener listener, boolean assets, boolean resources, boolean monsters, byte packMode, byte optLevel) {
		return ((LevelLoader)this.state).loadAssets(listener, assets, resources, monsters, packMode, optLevel);
	}

	/**
	 * Needs root to be non-null; entities may be null, as in a level read with no entity lists
	 * or after a first reset, which clears it at the end.
	 */
	public void reset() {
		this.grid.clear();
		this.root.reset();
		int count = this.entities == null ? 0 : this.entities.length;
		for(int i = 0; i < count; ++i) {
			this.entities[i].reset();
		}

		count = this.objects.size;
		for(int i = 0; i < count; ++i) {
			((GameObjectRegistry)this.objects.objects[i]).reset();
		}

		// Only entities is cleared here; grid was emptied above, and the reset root and
		// objects stay referenced.
		this.entities = null;
	}

	public abstract int getWidth();
	public abstract int getHeight();
	public abstract void handleEvent(Object event);

	protected int removeByType(short type) {
		int removed = 0;
		short[] keys = this.objects.keys;
		int i = 0;
		// The size is re-read on every pass, and i steps back after a removal, so the entry
		// shifted into slot i is checked too.
		for(i = 0; i < this.objects.size; ++i) {
			if(((GameObjectRegistry)this.objects.getObject(keys[i])).kind == type) {
				this.objects.removeKey(keys[i]);
				--i;
				++removed;
			}
		}

		return removed;
	}

	// collects the objects of the given kind into an array typed for that kind
	public final GameObjectRegistry[] findByType(short type) {
		int size = this.objects.size;
		int count = 0;
		for(int i = 0; i < size; ++i) {
			if(((GameObjectRegistry)this.objects.objects[i]).kind == type) {
				++count;
			}
		}

		GameObjectRegistry[] found = null;
		if(count > 0) {
			switch(type) {
			case 1: {
				found = new TileLayer[count];
				break;
			}
			case 3: {
				found = new SpriteBase[count];
				break;
			}
			default: {
				// Size is set to 0 so the fill loop below is skipped for kinds that have no array.
				size = 0;
			}
			}

			int filled = 0;
			// Found holds exactly count slots, so the loop also stops once filled reaches count.
			for(int i = 0; filled < count && i < size; ++i) {
				GameObjectRegistry object = (GameObjectRegistry)this.objects.objects[i];
				if(object.kind == type) {
					found[filled] = object;
					++filled;
				}
			}
		}

		// Null when nothing matches, never an empty array.
		return found;
	}
	}
