package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a level from a stream, then loads its linked layers, sprites and entity lists.
 */
public class LevelLoader extends Container {
	protected Level level;

	public LevelLoader(Container parent, Level level) {
		super(parent);
		this.level = level;
	}

	/**
	 * The field order here has to match the stream: kind2, depth, two link lists, entities, root,
	 * grid, tile layers, codes.
	 */
	protected void readData(DataInputStream in) throws IOException {
		int index;
		this.level.kind2 = in.readByte();
		this.level.depth = in.readInt();
		this.level.links = new short[2][];
		this.level.links[0] = this.readShorts(in);
		this.level.links[1] = this.readShorts(in);
		int entityCount = in.readInt();
		if(entityCount == 0) {
			this.level.entities = null;
		}
		else {
			this.level.entities = new EntityList[entityCount];
			int i = 0;
			while(i < entityCount) {
				// An entity list whose kind yields no object stays null in the array, and its
				// state is not read.
				Byte entityKind = GameObjectRegistry.readKind(in);
				this.level.entities[i] = (EntityList)GameObjectRegistry.readById(entityKind);
				if(this.level.entities[i] != null) {
					this.level.entities[i].owner = this.level;
					this.level.entities[i].readState(in);
				}

				++i;
			}
		}

		// A zero byte means the stream holds no root.
		if(in.readByte() != 0) {
			EntityList root = (EntityList)GameObjectRegistry.readById(GameObjectRegistry.readKind(in));
			if(root != null) {
				root.owner = this.level;
				root.readState(in);
				this.level.setRoot(root);
			}
		}

		this.level.grid.load(in);
		short layerCount = in.readShort();
		if(layerCount > 0) {
			index = 0;
			while(index < layerCount) {
				short key = in.readShort();
				short rows = in.readShort();
				// Counts of zero or below leave that slot null, so readers of the grid must handle
				// null rows, columns and tile arrays.
				if(rows > 0) {
					short[][][] data = new short[rows][][];
					this.level.grid.put(key, data);
					int row = 0;
					while(row < rows) {
						short cols = in.readShort();
						if(cols > 0) {
							data[row] = new short[cols][];
							int col = 0;
							while(col < cols) {
								short tiles = in.readShort();
								if(tiles > 0) {
									data[row][col] = new short[tiles];
									int tile = 0;
									while(tile < tiles) {
										short tileId = in.readShort();
										data[row][col][tile] = tileId;
										++tile;
									}
								}

								++col;
							}
						}

						++row;
					}
				}

				++index;
			}
		}

		// Read as a signed byte, so the code count is limited to 127; a negative count throws when
		// the array is made.
		int codeCount = in.readByte();
		if(codeCount == 0) {
			this.level.codes = null;
		}
		else {
			this.level.codes = new short[codeCount];
			index = 0;
			while(index < codeCount) {
				this.level.codes[index] = in.readShort();
				++index;
			}
		}

	}

	/**
	 * A zero count gives null, not an empty array.
	 */
	private final short[] readShorts(DataInputStream in) throws IOException {
		int count = in.readInt();
		short[] shorts = null;
		if(count != 0) {
			shorts = new short[count];
			for(int i = 0; i < count; ++i) {
				shorts[i] = in.readShort();
			}
		}

		return shorts;
	}

	public boolean activate(Listener listener) {
		boolean finished = super.activate(listener);
		if(finished) {
			// Layers are loaded from links[1] and sprites from links[0]; a resource that does not
			// load is skipped.
			int layerCount = this.level.links != null && this.level.links[1] != null ? this.level.links[1].length : 0;
			TileLayer layer = null;
			int i;
			for(i = 0; i < layerCount; ++i) {
				layer = (TileLayer)ResourceStore.getInstance().loadResource(this.level.links[1][i], false);
				if(layer != null) {
					layer.state.activate(listener);
					this.level.addObject(layer);
				}
			}

			int count = this.level.links != null && this.level.links[0] != null ? this.level.links[0].length : 0;
			SpriteBase sprite = null;
			for(i = 0; i < count; ++i) {
				sprite = (SpriteBase)ResourceStore.getInstance().loadResource(this.level.links[0][i], false);
				if(sprite != null) {
					sprite.state.activate(listener);
					this.level.addObject(sprite);
				}
			}

			// The links are dropped once used, so activate can only resolve them once.
			this.level.links = (short[][])null;
			if(this.level.entities == null) {
				count = 0;
			}
			else {
				count = this.level.entities.length;
			}

			i = 0;
			while(i < count) {
				this.level.entities[i].state.activate(listener);
				++i;
			}

			// Assumes a root was read; with none this throws.
			this.level.root.state.activate(listener);
		}

		return finished;
	}

	public boolean start(Listener listener) {
		boolean started = super.start(listener);
		if(started) {
			started = this.loadAssets(listener, true, true, true, (byte)2, (byte)0);
		}

		return started;
	}

	/**
	 * Runs the entity, sprite and layer phases in that order and reports progress against the
	 * total worked out first.
	 */
	public boolean loadAssets(Listener listener, boolean layers, boolean sprites, boolean entities, byte flags1, byte flags2) {
		TileLayer[] whichLayers = null;
		SpriteBase[] whichSprites = null;
		EntityList[] whichEntities = null;
		if(layers) {
			whichLayers = (TileLayer[])this.level.findByType((short)1);
		}

		if(sprites) {
			whichSprites = (SpriteBase[])this.level.findByType((short)3);
		}

		if(entities) {
			whichEntities = this.level.entities;
		}

		if(listener != null) {
			int total = 0;
			if(layers) {
				total += whichLayers == null ? 0 : whichLayers.length;
			}

			if(sprites) {
				total += whichSprites == null ? 0 : whichSprites.length;
			}

			if(entities) {
				// The extra 1 covers the root; with kind2 nonzero the total is doubled, e.g. 3
				// entities give (3+1)*2 = 8.
				total += (whichEntities == null ? 0 : whichEntities.length) + 1;
				if(this.level.kind2 != 0) {
					total *= 2;
				}
			}

			listener.setMaximum(total);
		}

		System.gc();
		int progress = 0;
		int firstTile = 0;
		if(entities) {
			if(this.level.kind2 == 0) {
				this.level.root.state.start(((Listener)null));
				this.level.root.dispose();
				++progress;
				if(listener != null) {
					listener.setProgress(progress);
				}

				int count = whichEntities == null ? 0 : whichEntities.length;
				for(int i = 0; i < count; ++i) {
					EntityList entity = whichEntities[i];
					entity.state.start(((Listener)null));
					entity.dispose();
					System.gc();
					if(listener != null) {
						++progress;
						listener.setProgress(progress);
					}
				}
			}
			else {
				// When kind2 is nonzero the root is taken to be the TileMap that every other board
				// draws on.
				this.level.activeBoard = (TileMap)this.level.root;
				ShortMultiMap tileCounts = new ShortMultiMap(true, false);
				// Numbering starts at 0 on the root; each board's tiles then follow on from the
				// value the one before it returned.
				short nextTile = this.numberTiles(this.level.activeBoard, tileCounts, (short)firstTile, this.level.activeBoard);
				if(listener != null) {
					++progress;
					listener.setProgress(progress);
				}

				int boardCount = 0;
				int count = whichEntities == null ? 0 : whichEntities.length;
				for(int i = 0; i < count; ++i) {
					if(whichEntities[i].layer != 0) {
						nextTile = this.numberTiles((TileMap)whichEntities[i], tileCounts, nextTile, this.level.activeBoard);
						if(listener != null) {
							++progress;
							listener.setProgress(progress);
						}

						++boardCount;
					}
					else {
						EntityList entity = whichEntities[i];
						entity.state.start(((Listener)null));
						entity.dispose();
						System.gc();
						if(listener != null) {
							++progress;
							listener.setProgress(progress);
						}
					}
				}

				// Runs only after every board is numbered, because tileCounts must hold the
				// tallies from all of them.
				this.level.activeBoard.shiftLayer(tileCounts, flags1, flags2);
				tileCounts.clear();
				tileCounts = null;
				this.level.activeBoard.dispose();
				System.gc();
				Object[] boardObjects = this.level.activeBoard.list.objects;
				if(this.level.activeBoard.list.size > 0 && boardObjects[0] != null) {
					this.level.activeBoard.refreshAll();
					System.gc();
				}

				if(listener != null) {
					++progress;
					listener.setProgress(progress);
				}

				if(boardCount > 0) {
					this.level.boards = new TileMap[boardCount];
					int boardIndex = 0;
					int length = whichEntities.length;
					for(int i = 0; i < length; ++i) {
						if(whichEntities[i].layer != 0) {
							TileMap board = (TileMap)whichEntities[i];
							// Each board takes the active board's buffer and cell arrays, so they
							// share that storage instead of allocating their own.
							board.unloadObject(this.level.activeBoard.createBuffer());
							board.extraCells = this.level.activeBoard.extraCells;
							board.cellPixels = this.level.activeBoard.cellPixels;
							board.scratchShorts = this.level.activeBoard.scratchShorts;
							board.applyDirty(this.level.activeBoard.dirtyCells);
							board.altCells = this.level.activeBoard.altCells;
							System.gc();
							if(board.list.size > 0) {
								board.refreshAll();
								System.gc();
							}

							this.level.boards[boardIndex] = board;
							if(listener != null) {
								++progress;
								listener.setProgress(progress);
							}

							++boardIndex;
						}
					}
				}
			}
		}

		System.gc();
		if(sprites && whichSprites != null) {
			int count = whichSprites.length;
			short[] slots = new short[count];
			ResourceStore store = ResourceStore.getInstance();
			for(int i = 0; i < count; ++i) {
				SpriteBase sprite = whichSprites[i];
				// Each sprite's stream is opened before it starts; the slots are kept so each one
				// is checked in a second pass.
				store.openStream(sprite.slot, true);
				slots[i] = sprite.slot;
				sprite.state.start(((Listener)null));
				sprite.dispose();
				System.gc();
				if(listener != null) {
					++progress;
					listener.setProgress(progress);
				}
			}

			for(int i = 0; i < count; ++i) {
				store.isCached(slots[i]);
			}
		}

		System.gc();
		if(layers && whichLayers != null) {
			int count = whichLayers.length;
			for(int i = 0; i < count; ++i) {
				TileLayer layer = whichLayers[i];
				int frames = layer.cellCounts.length;
				// Each frame of a layer is checked against every layer in the set before the layer
				// is disposed.
				for(short frame = 0; frame < frames; ++frame) {
					layer.checkCollision(whichLayers, count, frame, true, true, false, null);
				}

				layer.dispose();
				System.gc();
				if(listener != null) {
					++progress;
					listener.setProgress(progress);
				}
			}
		}

		System.gc();
		return true;
	}

	// renumbers the tiles of a board above the first entry of its extra bytes, counting every tile number
	private short numberTiles(TileMap which, ShortMultiMap whichMap, short whichShort, TileMap otherEntity) {
		int added = 0;
		short highest = 0;
		byte threshold = which.extraBytes[0][0];
		for(int row = 0; row < which.mapData.length; ++row) {
			for(int col = 0; col < which.mapData[row].length; ++col) {
				if(which.mapData[row][col] != 0) {
					// Map bytes are read unsigned for numbering, but the threshold test below
					// compares the signed byte.
					short tile = (short)GameObjectRegistry.unsignedByte(which.mapData[row][col]);
					if(which.mapData[row][col] > threshold) {
						short original = tile;
						tile += whichShort;
						if(tile > highest) {
							highest = tile;
							++added;
							// The extra bytes for a new tile number are copied to the other board
							// only when it is a different board.
							if(otherEntity.getFlags() != which.getFlags()) {
								int length = otherEntity.extraBytes.length;
								byte[][] newBytes = new byte[length + 1][2];
								System.arraycopy(otherEntity.extraBytes, 0, newBytes, 0, length);
								newBytes[length][0] = which.extraBytes[original - threshold][0];
								newBytes[length][1] = which.extraBytes[original - threshold][1];
								otherEntity.extraBytes = newBytes;
							}
						}

						// Stored back as a byte, so numbers above 255 wrap.
						which.mapData[row][col] = (byte)tile;
					}

					short[] counts = whichMap.getValues(tile);
					if(counts != null && counts.length > 0) {
						short count = (short)(counts[0] + 1);
						// The count is kept as a single value, so the key is removed and added
						// again with the new count.
						whichMap.removeKey(tile);
						whichMap.addValue(tile, count);
					}
					else {
						whichMap.addValue(tile, (short)1);
					}
				}
			}
		}

		// Returns the next free offset: the start plus the number of new highs reached.
		return (short)(added + whichShort);
	}
	}
