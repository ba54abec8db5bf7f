package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <p>
 * Cargador de niveles.
 * </p>
 */
public class LevelLoader
  extends Component {
  /**
   * Referencia al modelo.
   */
  protected GameLayer model;

  /**
   * CONSTRUCTOR.
   * @param parent Referencia al componente padre.
   * @param model Referencia al modelo.
   */
  public LevelLoader(Component parent, GameLayer model) {
    super(parent);
    this.model = model;
  }

  /**
   * Lee los datos de un archivo.
   * @param in Referencia al stream de entrada.
   * @throws IOException Si ocurre algún error durante la lectura.
   */
  protected void readData(DataInputStream in) throws IOException {
    // Field order here defines the file format: mode byte, index int, two short arrays, entity
    // count, hero flag, tile arrays, grids, then the return positions. Reordering any read breaks
    // every level file.
    model.mode = in.readByte();
    model.index = in.readInt();
    //Indices de referencia a otros recursos.
    model.cells = new short[2][];
    model.cells[0] = readShortArray(in);
    model.cells[1] = readShortArray(in);
    //Lee los objetos.
    int count;
    // A zero count leaves children null rather than an empty array, so later code must null-check
    // it.
    if ((count = in.readInt()) == 0) {
      model.children = null;
    }
    else {
      model.children = new Entity[count];
      for (int i = 0; i < count; i++) {
        // When createByType returns null the slot stays null and the entity's data is not
        // consumed, so the stream position then depends on that type having no payload.
        Byte type = GameObject.readTypeByte(in);
        model.children[i] = (Entity) GameObject.createByType(type);
        if (model.children[i] != null) {
          model.children[i].owner = model;
          model.children[i].readData(in);
        }
      }
    }
    //Lee el heroe.
    Entity hero;
    // A single nonzero byte flags that a hero record follows; zero means no hero data is present
    // in the stream.
    if (in.readByte() != 0) {
      Byte type = GameObject.readTypeByte(in);
      if ( (hero = (Entity) GameObject.createByType(type)) != null) {
        hero.owner = model;
        hero.readData(in);
        model.addObject(hero);
      }
    }
    //Lee las tiled layer.
    model.tileArrays.readData(in);
    //Lee las mallas de las tiled layer.
    short size;
    // Grids are nested four deep: count of tile arrays, each with an index and a list of grids,
    // each grid a list of rows of shorts. A count of zero or less at any level reads nothing
    // further and leaves that slot null.
    if ( (size = in.readShort()) > 0) {
      for (int i = 0; i < size; i++) {
        short index = in.readShort();
        short size2;
        if ( (size2 = in.readShort()) > 0) {
          short[][][] grids = new short[size2][][];
          // The outer array is registered before it is filled, so the stored object is the same
          // array the loop writes into.
          model.tileArrays.putObject(index, grids);
          for (int j = 0; j < size2; j++) {
            short size3;
            if ( (size3 = in.readShort()) > 0) {
              grids[j] = new short[size3][];
              for (int h = 0; h < size3; h++) {
                short size4;
                if ( (size4 = in.readShort()) > 0) {
                  grids[j][h] = new short[size4];
                  for (int k = 0; k < size4; k++) {
                    short val = in.readShort();
                    grids[j][h][k] = val;
                  }
                }
              }
            }
          }
        }
      }
    }
    //Lee las posiciones de regreso.
    if ( (count = in.readByte()) == 0) {
      model.buffer = null;
    }
    else {
      model.buffer = new short[count];
      for (int i = 0; i < count; i++) {
        model.buffer[i] = in.readShort();
      }
    }
  }

  /**
   * Lee un arreglo de datos.
   * @param in Referencia al stream de entrada.
   * @return Arreglo de datos.
   * @throws IOException Si ocurre algún error.
   */
  private final short[] readShortArray(DataInputStream in) throws IOException {
    int size;
    short[] result;
    // A zero length returns null, not an empty array; activate checks for null before using the
    // arrays.
    if ( (size = in.readInt()) == 0) {
      result = null;
    }
    else {
      result = new short[size];
      for (int i = 0; i < size; i++) {
        result[i] = in.readShort();
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   */
  public boolean activate(ProgressListener listener) {
    boolean activated;
    //Activa el componente.
    if ( (activated = super.activate(listener)) == true) {
      TileLayer layer;
      TileMap2 map;
      RecordStorage storage = RecordStorage.getInstance();
      // Activa las layer del mapa.
      int size = (model.cells == null || model.cells[1] == null) ? 0 :
          model.cells[1].length;
      layer = null;
      //Recorre las layer del mapa y las agrega.
      for (int i = 0; i < size; i++) {
        // A record that fails to load is skipped silently; only loaded entities are activated and
        // added.
        if ( (map = (TileMap2) storage.loadEntity(model.cells[1][i], false)) !=
            null) {
          map.behaviour.activate(listener);
          model.addObject(map);
        }
      }
      // Activa las tiled layer.
      size = (model.cells == null || model.cells[0] == null) ? 0 :
          model.cells[0].length;
      layer = null;
      //Recorre las tiled layer y las agrega al modelo.
      for (int i = 0; i < size; i++) {
        if ( (layer = (TileLayer) storage.loadEntity(model.cells[0][i], false)) !=
            null) {
          layer.behaviour.activate(listener);
          model.addObject(layer);
        }
      }
      //Libera las referencias a otros recursos.
      model.cells = null;
      //Activa los objetos.
      size = model.children == null ? 0 : model.children.length;
      for (int i = 0; i < size; i++) {
        // Every child is dereferenced here, so a null slot left by readData makes this throw.
        model.children[i].behaviour.activate(listener);
      }
      //Activa el heroe.
      model.parent.behaviour.activate(listener);
    }
    return activated;
  }

  /**
   * {@inheritDoc}
   */
  public boolean start(ProgressListener listener) {
    boolean started;
    //Inicia el componente.
    if ( (started = super.start(listener)) == true) {
      //Prepara todos los recursos para el juego.
      started = prepare(listener, true, true, true, (byte) 2, (byte) 0);
    }
    return started;
  }

  /**
   * Prepara todos los recursos para el funcionamiento del compoente, este
   * método solo libera, inicia y carga en memoria los recursos.
   * @param listener Oyente para reportar el progreso.
   * @param prepareMaps <code>true</code> para preparar los mapas.
   * @param prepareLayer <code>true</code> para preparar las layer.
   * @param prepareEntities <code>true</code> para preparar las entidades, al
   * igual que el héroe.
   * @return Siempre <code>true</code>.
   */
  public boolean prepare(ProgressListener listener, boolean prepareMaps,
                         boolean prepareLayer, boolean prepareEntities,
                         byte flagUpperLeft, byte flagBelow) {

    TileMap2[] maps = null;
    TileLayer[] layers = null;
    Entity[] children = null;
    if (prepareMaps) {
      maps = (TileMap2[]) model.findByType((short) 1);
    }
    if (prepareLayer) {
      layers = (TileLayer[]) model.findByType((short) 3);
    }
    if (prepareEntities) {
      children = model.children;
    }
    int total, size;
    if (listener != null) {
      total = 0;
      if (prepareMaps) {
        total += (maps == null ? 0 : maps.length);
      }
      if (prepareLayer) {
        total += (layers == null ? 0 : layers.length);
      }
      if (prepareEntities) {
        // The extra 1 counts the hero step. When mode is not zero the entity total is doubled, as
        // entities are walked once to release or remap and once more to restore maps. With 3 maps,
        // 2 layers and 4 children in mode 1 this gives (3 + 2 + 5) * 2 = 20.
        total += ( (children == null ? 0 : children.length) + 1);
        if (model.mode != 0) {
          total *= 2;
        }
      }
      listener.onPick(total);
    }
    System.gc();
    Entity object;
    int count = 0;
    /** Prepara las entidades. **/
    if (prepareEntities) {
      //Libera todos los niveles y libera los recursos del heroe.
      if (model.mode == 0) {
        //Inicia el componente del héroe
        model.parent.behaviour.start(null);
        //Libera el héroe.
        model.parent.dispose();
        count++;
        if (listener != null) {
          listener.onStep(1);
        }
        //Recorre las entidades y las libera
        size = children == null ? 0 : children.length;
        for (int i = 0; i < size; i++) {
          object = children[i];
          object.behaviour.start(null);
          object.dispose();
          System.gc();
          if (listener != null) {
            count++;
            listener.onStep(count);
          }
        }
      }
      else {
        model.currentMap = (TileMap) model.parent;
        short tilesetBase = 0;
        ShortMultiMap values = new ShortMultiMap(true, false);
        // The current map is remapped first with a base of 0; its returned count becomes the
        // offset for each following entity map.
        tilesetBase = remapIndices(model.currentMap, values, (short) 0,
                                   model.currentMap);
        int mapCount = 0;
        if (listener != null) {
          count++;
          listener.onStep(1);
        }
        //Recorre las entidades, las libera y carga los mapas.
        size = children == null ? 0 : children.length;
        for (int i = 0; i < size; i++) {
          object = children[i];
          // A nonzero priority marks an entity whose tilesets are merged and which later becomes a
          // map; the rest are released.
          if (object.priority != 0) {
            //Carga las posibles entidades para el nivel.
            tilesetBase = remapIndices( (TileMap) object, values, tilesetBase,
                                       model.currentMap);
            if (listener != null) {
              count++;
              listener.onStep(count);
            }
            mapCount++;
          }
          else {
            //Libera la entidad.
            object.behaviour.start(null);
            object.dispose();
            System.gc();
            if (listener != null) {
              count++;
              listener.onStep(count);
            }
          }
        }
        //Mezcla las entidades con las otras del nivel.
        model.currentMap.addEntries(values, flagUpperLeft, flagBelow);
        values.clear();
        model.currentMap.dispose();
        System.gc();
        Object[] mappedObjects = model.currentMap.objects.objects;
        // Layers are refreshed only when the object list holds at least one non-null first entry.
        if (model.currentMap.objects.size > 0
            && mappedObjects[0] != null) {
          model.currentMap.refreshLayers();
          System.gc();
        }
        if (listener != null) {
          count++;
          listener.onStep(count);
        }
        //Restaura cada mapa.
        if (mapCount > 0) {
          model.maps = new TileMap[mapCount];
          int k = 0;
          // The same priority test as the first pass keeps k in step with mapCount, so model.maps
          // is filled exactly.
          for (int i = 0, len = children.length; i < len; i++) {
            object = children[i];
            if (object.priority != 0) {
              TileMap origin, target = (TileMap) object;
              origin = model.currentMap;
              //Copia los datos del mapa actual.
              target.setRenderData(origin.getRenderData());
              // These arrays are shared with the current map, not copied, so a change through one
              // map is seen by all.
              target.tileIndices = origin.tileIndices;
              target.packedCoords = origin.packedCoords;
              target.spareBuffer = origin.spareBuffer;
              target.applyDiff(origin.pendingCells);
              target.flagGrid = origin.flagGrid;
              System.gc();
              if (target.objects.size > 0) {
                //Refresca cada layer.
                target.refreshLayers();
                System.gc();
              }
              //Agrega el nivel de la lista de niveles.
              model.maps[k] = target;
              if (listener != null) {
                count++;
                listener.onStep(count);
              }
              k++;
            }
          }
        }
      }
    }
    System.gc();
    // Prepara las tiled layer.
    if (prepareLayer && layers != null) {
      int len = layers.length;
      TileLayer layer;
      final short[] indices = new short[len];
      final RecordStorage storage = RecordStorage.getInstance();
      for (int i = 0; i < len; i++) {
        layer = layers[i];
        // The stream is opened for each layer before it is disposed; the loop after it checks the
        // cache for each saved index once all layers are released.
        storage.openStream(layer.index, true);
        //Guarda el índice de la layer.
        indices[i] = layer.index;
        layer.behaviour.start(null);
        //Libera el componente.
        layer.dispose();
        System.gc();
        if (listener != null) {
          count++;
          listener.onStep(count);
        }
      }
      //Revisa si hay entradas libres.
      for (int i = 0; i < len; i++) {
        storage.hasCachedObject(indices[i]);
      }
    }
    System.gc();
    //Prepara los mapas.
    if (prepareMaps && maps != null) {
      int mapLen = maps.length;
      TileMap2 map;
      for (int i = 0; i < mapLen; i++) {
        map = maps[i];
        int max = map.counts.length;
        //Mueve cada objeto a su posición inicial.
        for (short j = 0; j < max; j++) {
          // Each counter index is moved to its start position against the whole maps array before
          // the map is disposed.
          map.tryMove(maps, mapLen, j, true, true, false, null);
        }
        //Lo libera.
        map.dispose();
        System.gc();
        if (listener != null) {
          count++;
          listener.onStep(count);
        }
      }
    }
    System.gc();
    return true;
  }

  /**
   * Obtiene los tilesets de un mapa que no pertenezcan al mapa padre.
   * @param levelMap Mapa al cual se le tomarán los tilesets a agregar.
   * @param values Valores de referencia.
   * @param tilesetBase Total de tilesets agregados
   * @param target Mapa en el cual se agregaran los tilesets del mapa que se
   * pretende cargar.
   * @return Nuevo total de tilesets agregados.
   */
  private short remapIndices(TileMap levelMap, ShortMultiMap values,
                             short tilesetBase, TileMap target) {
    int newOverlays = 0;
    short maxTileset = 0;
    // Cell values above this first overlay entry are local tilesets that get shifted by
    // tilesetBase; values at or below it keep their number.
    final byte baseOverlay = levelMap.overlayGrid[0][0];

    for (int row = 0, max1 = levelMap.cellGrid.length; row < max1; row++) {
      for (int col = 0, max2 = levelMap.cellGrid[row].length; col < max2;
           col++) {
        if (levelMap.cellGrid[row][col] != 0) {
          short newTileset = (short) GameObject.unsignedByte(levelMap.
              cellGrid[row][col]);
          if (levelMap.cellGrid[row][col] > baseOverlay) {
            short originTileset = newTileset;
            newTileset += tilesetBase;
            // Tilesets are counted as new only when they raise the running maximum, so each one is
            // expected to appear in rising order or it is not counted.
            if (newTileset > maxTileset) {
              maxTileset = newTileset;
              newOverlays++;
              // Overlay rows are appended only when the source map is of a different type than the
              // target. Each append copies the whole array, growing it by one row.
              if (target.getTypeCode() != levelMap.getTypeCode()) {
                byte[][] overlays = new byte[target.overlayGrid.length + 1][2];
                System.arraycopy(target.overlayGrid, 0, overlays, 0,
                                 target.overlayGrid.length);
                overlays[overlays.length - 1][0] = levelMap.overlayGrid[ (
                    originTileset -
                    baseOverlay)][0];
                overlays[overlays.length - 1][1] = levelMap.overlayGrid[ (
                    originTileset -
                    baseOverlay)][1];
                target.overlayGrid = overlays;
              }
            }
            // The shifted value is stored back as a byte, so values above 127 wrap to negative.
            levelMap.cellGrid[row][col] = (byte) newTileset;
          }
          // Adiciona o incrementa el tileset en la tabla de mapeo.
          short[] current;
          // The table keeps one count per tileset; an existing count is removed and re-added plus
          // one, since the multimap appends rather than replaces.
          if ( ( (current = values.getValues(newTileset)) != null)
              && (current.length > 0)) {
            short i = current[0];
            values.removeKey(newTileset);
            i++;
            values.addValue(newTileset, i);
          }
          else {
            values.addValue(newTileset, (short) 1);
          }
        }
      }
    }
    // With a base of 2 and 3 new overlays this returns 5.
    return (short) ( (int) tilesetBase + (int) newOverlays);
  }
}
