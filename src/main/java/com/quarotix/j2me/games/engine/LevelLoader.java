package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a level from a stream, then loads its linked layers, sprites and entity lists.
 * <p>
 * Cargador de niveles.
 * </p>
 */
public class LevelLoader extends Container {
	/**
	 * Referencia al modelo.
	 */
	protected Level level;

	/**
	 * CONSTRUCTOR.
	 * @param parent Referencia al componente padre.
	 * @param level Referencia al modelo.
	 */
	public LevelLoader(Container parent, Level level) {
		super(parent);
		this.level = level;
	}

	/**
	 * Lee los datos de un archivo.
	 * The field order here has to match the stream: rootLayer, depth, two link lists, entities, root,
	 * grid, tile layers, codes.
	 * @param in Referencia al stream de entrada.
	 * @throws IOException Si ocurre algún error durante la lectura.
	 */
	protected void readData(DataInputStream in) throws IOException {
		int index;
		this.level.rootLayer = in.readByte();
		this.level.depth = in.readInt();
		//Indices de referencia a otros recursos.
		this.level.links = new short[2][];
		this.level.links[0] = this.readShorts(in);
		this.level.links[1] = this.readShorts(in);
		//Lee los objetos.
		// A zero count leaves entities null rather than an empty array, so later code must null-check
		// it.
		int entityCount = in.readInt();
		if(entityCount == 0) {
			this.level.entities = null;
		}
		else {
			this.level.entities = new EntityList[entityCount];
			int i = 0;
			while(i < entityCount) {
				// A child whose id finds no decoder leaves a null entry and its data is not consumed,
				// so the reads after it fall out of step.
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

		//Lee el heroe.
		// A zero byte means the stream holds no root.
		if(in.readByte() != 0) {
			EntityList root = (EntityList)GameObjectRegistry.readById(GameObjectRegistry.readKind(in));
			if(root != null) {
				root.owner = this.level;
				root.readState(in);
				this.level.setRoot(root);
			}
		}

		//Lee las tiled layer.
		this.level.grid.load(in);
		//Lee las mallas de las tiled layer.
		// Grids are nested four deep: count of tile arrays, each with an index and a list of grids,
		// each grid a list of rows of shorts. A count of zero or less at any level reads nothing
		// further and leaves that slot null.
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
					// The outer array is registered before it is filled, so the stored object is the same
					// array the loop writes into.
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
										data[row][col][tile] = in.readShort();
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

		//Lee las posiciones de regreso.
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
	 * Lee un arreglo de datos.
	 * A zero count gives null, not an empty array.
	 * @param in Referencia al stream de entrada.
	 * @return Arreglo de datos.
	 * @throws IOException Si ocurre algún error.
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

	/**
	 * {@inheritDoc}
	 */
	public boolean activate(Listener listener) {
		//Activa el componente.
		boolean finished = super.activate(listener);
		if(finished) {
			// Elements are added before assets, and each one's own config is resolved before
			// it joins the layer.
			// Layers are loaded from links[1] and sprites from links[0]; a resource that does not
			// load is skipped.
			// Activa las layer del mapa.
			int layerCount = this.level.links != null && this.level.links[1] != null ? this.level.links[1].length : 0;
			TileLayer layer = null;
			int i;
			//Recorre las layer del mapa y las agrega.
			for(i = 0; i < layerCount; ++i) {
				// A record that fails to load is skipped silently; only loaded entities are activated and
				// added.
				layer = (TileLayer)ResourceStore.getInstance().loadResource(this.level.links[1][i], false);
				if(layer != null) {
					layer.state.activate(listener);
					this.level.addObject(layer);
				}
			}

			// Activa las tiled layer.
			int count = this.level.links != null && this.level.links[0] != null ? this.level.links[0].length : 0;
			SpriteBase sprite = null;
			//Recorre las tiled layer y las agrega al modelo.
			for(i = 0; i < count; ++i) {
				sprite = (SpriteBase)ResourceStore.getInstance().loadResource(this.level.links[0][i], false);
				if(sprite != null) {
					sprite.state.activate(listener);
					this.level.addObject(sprite);
				}
			}

			//Libera las referencias a otros recursos.
			// The links are dropped once used, so activate can only resolve them once.
			this.level.links = null;
			//Activa los objetos.
			if(this.level.entities == null) {
				count = 0;
			}
			else {
				count = this.level.entities.length;
			}

			i = 0;
			while(i < count) {
				// A null slot left by readData holds nothing to activate.
				if(this.level.entities[i] != null) {
					this.level.entities[i].state.activate(listener);
				}
				++i;
			}

			//Activa el heroe.
			if(this.level.root != null) {
				this.level.root.state.activate(listener);
			}
		}

		return finished;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean start(Listener listener) {
		//Inicia el componente.
		boolean started = super.start(listener);
		if(started) {
			//Prepara todos los recursos para el juego.
			// Loads everything with packMode 2 and optLevel 0.
			started = this.loadAssets(listener, true, true, true, (byte)2, (byte)0);
		}

		return started;
	}

	/**
	 * Prepara todos los recursos para el funcionamiento del compoente, este
	 * método solo libera, inicia y carga en memoria los recursos.
	 * Runs the entity, sprite and layer phases in that order and reports progress against the
	 * total worked out first.
	 * @param listener Oyente para reportar el progreso.
	 * @param layers <code>true</code> para preparar los mapas.
	 * @param sprites <code>true</code> para preparar las layer.
	 * @param entities <code>true</code> para preparar las entidades, al
	 * igual que el héroe.
	 * @return Siempre <code>true</code>.
	 */
	public boolean loadAssets(Listener listener, boolean layers, boolean sprites, boolean entities, byte packMode, byte optLevel) {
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
				// The extra 1 covers the root; with rootLayer nonzero the total is doubled, e.g. 3
				// entities give (3+1)*2 = 8.
				total += (whichEntities == null ? 0 : whichEntities.length) + 1;
				if(this.level.rootLayer != 0) {
					total *= 2;
				}
			}

			listener.setMaximum(total);
		}

		System.gc();
		int progress = 0;
		int firstTile = 0;
		/** Prepara las entidades. **/
		if(entities) {
			//Libera todos los niveles y libera los recursos del heroe.
			if(this.level.rootLayer == 0) {
				//Inicia el componente del héroe
				if(this.level.root != null) {
					this.level.root.state.start(((Listener)null));
					//Libera el héroe.
					this.level.root.dispose();
				}
				++progress;
				if(listener != null) {
					listener.setProgress(progress);
				}

				//Recorre las entidades y las libera
				int count = whichEntities == null ? 0 : whichEntities.length;
				for(int i = 0; i < count; ++i) {
					EntityList entity = whichEntities[i];
					if(entity != null) {
						entity.state.start(((Listener)null));
						entity.dispose();
					}
					System.gc();
					if(listener != null) {
						++progress;
						listener.setProgress(progress);
					}
				}
			}
			else {
				// When rootLayer is nonzero the root is taken to be the TileMap that every other board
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
				//Recorre las entidades, las libera y carga los mapas.
				int count = whichEntities == null ? 0 : whichEntities.length;
				for(int i = 0; i < count; ++i) {
					// A nonzero layer marks an entity whose tilesets are merged and which later becomes a
					// map; the rest are released.
					if(whichEntities[i] != null && whichEntities[i].layer != 0) {
						//Carga las posibles entidades para el nivel.
						nextTile = this.numberTiles((TileMap)whichEntities[i], tileCounts, nextTile, this.level.activeBoard);
						if(listener != null) {
							++progress;
							listener.setProgress(progress);
						}

						++boardCount;
					}
					else {
						//Libera la entidad.
						EntityList entity = whichEntities[i];
						if(entity != null) {
							entity.state.start(((Listener)null));
							entity.dispose();
						}
						System.gc();
						if(listener != null) {
							++progress;
							listener.setProgress(progress);
						}
					}
				}

				//Mezcla las entidades con las otras del nivel.
				// Runs only after every board is numbered, because tileCounts must hold the
				// tallies from all of them.
				this.level.activeBoard.shiftLayer(tileCounts, packMode, optLevel);
				tileCounts.clear();
				tileCounts = null;
				this.level.activeBoard.dispose();
				System.gc();
				Object[] boardObjects = this.level.activeBoard.list.objects;
				// Layers are refreshed only when the object list holds at least one non-null first entry.
				if(this.level.activeBoard.list.size > 0 && boardObjects[0] != null) {
					this.level.activeBoard.refreshAll();
					System.gc();
				}

				if(listener != null) {
					++progress;
					listener.setProgress(progress);
				}

				//Restaura cada mapa.
				if(boardCount > 0) {
					this.level.boards = new TileMap[boardCount];
					int boardIndex = 0;
					int length = whichEntities.length;
					// The same layer test as the first pass keeps boardIndex in step with boardCount, so
					// level.boards is filled exactly.
					for(int i = 0; i < length; ++i) {
						if(whichEntities[i] != null && whichEntities[i].layer != 0) {
							TileMap board = (TileMap)whichEntities[i];
							//Copia los datos del mapa actual.
							// Children copy the root's merged source, origin, pivot and map, so
							// all must be finished and optimized on the root first.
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
								//Refresca cada layer.
								board.refreshAll();
								System.gc();
							}

							//Agrega el nivel de la lista de niveles.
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
		// Prepara las tiled layer.
		if(sprites && whichSprites != null) {
			int count = whichSprites.length;
			short[] slots = new short[count];
			ResourceStore store = ResourceStore.getInstance();
			for(int i = 0; i < count; ++i) {
				SpriteBase sprite = whichSprites[i];
				// The stream is opened for each layer before it is disposed; the loop after it checks the
				// cache for each saved index once all layers are released.
				// Each sprite's stream is opened before it starts; the slots are kept so each one
				// is checked in a second pass.
				store.openStream(sprite.slot, true);
				//Guarda el índice de la layer.
				slots[i] = sprite.slot;
				sprite.state.start(((Listener)null));
				//Libera el componente.
				sprite.dispose();
				System.gc();
				if(listener != null) {
					++progress;
					listener.setProgress(progress);
				}
			}

			//Revisa si hay entradas libres.
			for(int i = 0; i < count; ++i) {
				store.isCached(slots[i]);
			}
		}

		System.gc();
		//Prepara los mapas.
		if(layers && whichLayers != null) {
			int count = whichLayers.length;
			for(int i = 0; i < count; ++i) {
				TileLayer layer = whichLayers[i];
				int frames = layer.cellCounts.length;
				//Mueve cada objeto a su posición inicial.
				// Each frame of a layer is checked against every layer in the set before the layer
				// is disposed.
				for(short frame = 0; frame < frames; ++frame) {
					layer.checkCollision(whichLayers, count, frame, true, true, false, null);
				}

				//Lo libera.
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

	/**
	 * Obtiene los tilesets de un mapa que no pertenezcan al mapa padre.
	 * @param board Mapa al cual se le tomarán los tilesets a agregar.
	 * @param tileCounts Valores de referencia.
	 * @param firstTile Total de tilesets agregados
	 * @param rootBoard Mapa en el cual se agregaran los tilesets del mapa que se
	 * pretende cargar.
	 * @return Nuevo total de tilesets agregados.
	 */
	// renumbers the tiles of a board above the first entry of its extra bytes, counting every tile number
	private short numberTiles(TileMap board, ShortMultiMap tileCounts, short firstTile, TileMap rootBoard) {
		int added = 0;
		short highest = 0;
		// Cell values above this first overlay entry are local tilesets that get shifted by
		// firstTile; values at or below it keep their number.
		byte threshold = board.extraBytes[0][0];
		// shift the sprite's own cells past the cells already mapped and count how often each cell is used
		for(int row = 0; row < board.mapData.length; ++row) {
			for(int col = 0; col < board.mapData[row].length; ++col) {
				if(board.mapData[row][col] != 0) {
					// Map bytes are read unsigned for numbering, but the threshold test below
					// compares the signed byte.
					short tile = (short)GameObjectRegistry.unsignedByte(board.mapData[row][col]);
					if(board.mapData[row][col] > threshold) {
						short original = tile;
						// Example: with a ceiling of 10 from earlier sprites, local cell 3 becomes
						// 13.
						tile += firstTile;
						// Tilesets are counted as new only when they raise the running maximum, so each one is
						// expected to appear in rising order or it is not counted.
						if(tile > highest) {
							highest = tile;
							++added;
							// The extra bytes for a new tile number are copied to the other board
							// only when it is a different board.
							if(rootBoard.getFlags() != board.getFlags()) {
								int length = rootBoard.extraBytes.length;
								byte[][] newBytes = new byte[length + 1][2];
								System.arraycopy(rootBoard.extraBytes, 0, newBytes, 0, length);
								newBytes[length][0] = board.extraBytes[original - threshold][0];
								newBytes[length][1] = board.extraBytes[original - threshold][1];
								rootBoard.extraBytes = newBytes;
							}
						}

						// Stored back as a byte, so numbers above 255 wrap.
						board.mapData[row][col] = (byte)tile;
					}

					// Adiciona o incrementa el tileset en la tabla de mapeo.
					short[] counts = tileCounts.getValues(tile);
					if(counts != null && counts.length > 0) {
						short count = (short)(counts[0] + 1);
						// The count is kept as a single value, so the key is removed and added
						// again with the new count.
						tileCounts.removeKey(tile);
						tileCounts.addValue(tile, count);
					}
					else {
						tileCounts.addValue(tile, (short)1);
					}
				}
			}
		}

		// With a base of 2 and 3 new overlays this returns 5.
		// Returns the next free offset: the start plus the number of new highs reached.
		return (short)(added + firstTile);
	}
	}
