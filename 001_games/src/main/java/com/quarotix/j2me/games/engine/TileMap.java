package com.quarotix.j2me.games.engine;

public abstract class TileMap extends ObjectManager {
  public byte[][] tileGrid;
  public byte[][] cellGrid;
  protected ShortMultiMap frontLayer, backLayer;
  public ShortMultiMap cellsByKey;
  public short[] rowOffsets;
  public short[][] cellLists;
  private ShortMultiMap outOfBoundsCells;
  public short tileWidth, tileHeight;
  public short halfWidth, halfHeight;
  public byte phase;
  public short[][] tileIndices;
  public byte[][] elevationGrid, overlayGrid;
  protected int[][] packedCoords;
  public ShortMultiMap pendingCells = new ShortMultiMap(),
      scratchCells = new ShortMultiMap(false, false);
  public int[] cellBounds = new int[2], originOffset = new int[2];
  protected int[] screenPos = new int[2], tmpInts = new int[2];
  protected byte[] tmpBytes = new byte[2];
  protected short[] tmpShorts = new short[2];
  public short[] spareBuffer;
  protected static byte[] scratchBytes = new byte[2];
  public byte layerMode;
  public int offsetX, offsetY, depth;
  public short flags;
  protected ShortMultiMap upperLayer, lowerLayer, dirtyCells = new ShortMultiMap(false, false);
  private Object[] objectSlots;
  protected TileRenderer tileRenderer;
  protected Pathfinder shapeRenderer;

  public TileMap() {
    phase = 0;
    layerMode = 0;
    halfHeight = 0;
    flags = 0;
  }

  public abstract void drawCell(byte col, byte row, int screenX, int screenY);

  public abstract void drawTile(byte tileIndex, byte packedColor, int screenX, int screenY);

  public Component createBehaviour() {
    behaviour = new MapLoader(super.createBehaviour(), this);
    return behaviour;
  }

  protected abstract int getWidth();

  protected abstract int getHeight();

  public int addObject(GameObject obj, boolean allowDuplicates) {
    int idx;
    if ((idx = super.addObject(obj, allowDuplicates)) != -1) {
      assignCell(obj);
      updateCellLists(obj, (byte) obj.position[0], (byte) obj.position[1]);
      placeInLayer(obj);
      updatePosition(obj);
    }
    return idx;
  }

  public void updatePosition(GameObject obj) {
    short px = obj.position[0], py = obj.position[1];
    screenPos = toScreenPos(px, py);
    switch (obj.state) {
      case 1:
        TileMap2 tile = (TileMap2) obj;
        tile.scale[0] = screenPos[0];
        tile.scale[1] = screenPos[1];
        tile.mode = tileGrid[py][px];
        break;
      case 2:
        Sprite sprite = (Sprite) obj;
        sprite.ints[0] = screenPos[0];
        sprite.ints[1] = screenPos[1];
        sprite.mode = tileGrid[py][px];
    }
  }

  /**
   * Returns the shared screenPos array, so the result is overwritten by the next call to this,
   * toScreenOffset or toPixelPos; copy it if it must be kept.
   */
  public int[] toScreenPos(int col, int row) {
    GameObject.splitInt(packedCoords[row][col], tmpShorts, 0);
    screenPos[0] = tmpShorts[0] + halfWidth;
    screenPos[1] = tmpShorts[1] + halfHeight;
    return screenPos;
  }

  protected void refreshLayers() {
    if (active) {
      upperLayer.clear();
      lowerLayer.clear();
      frontLayer.clear();
      backLayer.clear();
      int count = objects.size;
      Object[] objs = objects.objects;
      GameObject obj = null;
      for (int i = 0; i < count; i++) {
        if ((obj = (GameObject) objs[i]) != null) {
          assignCell(obj);
          updateCellLists(obj, (byte) obj.position[0], (byte) obj.position[1]);
          placeInLayer(obj);
          updatePosition(obj);
        }
      }
    }
  }

  protected void placeInLayer(GameObject obj) {
    short key = GameObject.combineBytes((byte) obj.position[0], (byte) obj.position[1]);
    switch (obj.state) {
      default:
        frontLayer.addValue(key, obj);
        break;
      case 1:
      case 2:
        backLayer.addValue(key, obj);
    }
  }

  public int removeObject(GameObject obj) {
    return removeById(obj.getTypeCode());
  }

  public int removeById(short id) {
    GameObject obj;
    // Cell registrations are keyed by the object's current position, so it must be unregistered
    // before the superclass forgets it.
    if (active && (obj = getObject(id)) != null) {
      unregisterCell((byte) obj.position[0], (byte) obj.position[1]);
      detachFromLayers(obj);
      frontLayer.removeObject(obj);
      backLayer.removeObject(obj);
      return super.removeById(id);
    }
    return -1;
  }

  public void setPosition(GameObject obj, short col, short row) {
    // moveCells and updateCellLists both read the old position from obj, so they must run before
    // it is overwritten.
    moveCells((byte) obj.position[0], (byte) obj.position[1], (byte) col, (byte) row);
    updateCellLists(obj, (byte) col, (byte) row);
    frontLayer.removeObject(obj);
    backLayer.removeObject(obj);
    obj.position[0] = col;
    obj.position[1] = row;
    dirty = true;
    changed = true;
    placeInLayer(obj);
  }

  public void placeTile(TileMap2 tile, int count, int index) {
    tile.cachedCount = count;
    tile.cachedIndex = index;
    updateCellLists(tile, (byte) tile.position[0], (byte) tile.position[1]);
  }

  public void placeSprite(Sprite sprite, int count, int index) {
    sprite.frameIndex = count;
    sprite.slot = index;
    updateCellLists((GameObject) sprite, (byte) sprite.position[0], (byte) sprite.position[1]);
  }

  /**
   * Returns the shared two-slot array; phases 0 and 2 put the back layer first, 1 and 3 the front
   * layer first.
   */
  public Object[] getLayerObjects(byte col, byte row) {
    if (active) {
      short key = GameObject.combineBytes(col, row);
      switch (phase) {
        case 0:
          objectSlots[1] = frontLayer.getObject(key);
          objectSlots[0] = backLayer.getObject(key);
          break;
        case 1:
          objectSlots[0] = frontLayer.getObject(key);
          objectSlots[1] = backLayer.getObject(key);
          break;
        case 2:
          objectSlots[1] = frontLayer.getObject(key);
          objectSlots[0] = backLayer.getObject(key);
          break;
        case 3:
          objectSlots[0] = frontLayer.getObject(key);
          objectSlots[1] = backLayer.getObject(key);
      }
    }
    return objectSlots;
  }

  /**
   * Returns the first id covering the cell, preferring upperLayer; 0 for cells outside the grid,
   * when inactive, or when nothing covers the cell.
   */
  public short getCellValue(int col, int row) {
    if (col < 0 || col >= cellGrid[0].length || row < 0 || row >= cellGrid.length) {
      return 0;
    } else if (active) {
      short key = GameObject.combineBytes((byte) col, (byte) row);
      short[] values;
      if (typeOneObjects != null && typeOneObjects.size > 0) {
        if ((values = upperLayer.getValues(key)) != null && values.length > 0) return values[0];
      }
      if (typeFourObjects != null && typeFourObjects.size > 0) {
        if ((values = lowerLayer.getValues(key)) != null && values.length > 0) return values[0];
      }
    }
    return (short) 0;
  }

  /**
   * Moves the object's id in upperLayer (states 1, 2) or lowerLayer (states 3, 4) from its
   * footprint around position to the footprint around (col, row); call it before position is
   * overwritten, since the old cells come from position.
   */
  protected void updateCellLists(GameObject obj, byte col, byte row) {
    if (owner == null) return;
    ShortMultiMap layer;
    short[] cells;
    short id = obj.getTypeCode();
    switch (obj.state) {
      default:
        return;
      case 1:
        layer = upperLayer;
        TileMap2 tile = (TileMap2) obj;
        cells = owner.resolveTiles(tile, tile.cachedCount, tile.cachedIndex);
        break;
      case 2:
        layer = upperLayer;
        Sprite sprite = (Sprite) obj;
        cells = owner.resolveTiles(sprite.container, sprite.frameIndex, sprite.slot);
        break;
      case 3:
        layer = lowerLayer;
        TileLayer tl = (TileLayer) obj;
        cells = owner.resolveTiles(tl);
        break;
      case 4:
        layer = lowerLayer;
        MapLayer ml = (MapLayer) obj;
        cells = owner.resolveTiles(ml.source);
    }
    byte ox = (byte) obj.position[0], oy = (byte) obj.position[1];
    boolean sameSlot = false;
    if (cells != null) {
      int len = cells.length;
      byte[] newCell = new byte[] {0, 0}, oldCell = new byte[] {0, 0}, rel = new byte[] {0, 0};
      for (int i = 0; i < len; i++) {
        GameObject.splitInt(cells[i], rel, 0);
        oldCell[0] = (byte) (rel[0] + ox);
        oldCell[1] = (byte) (rel[1] + oy);
        newCell[0] = (byte) (rel[0] + col);
        newCell[1] = (byte) (rel[1] + row);
        if (oldCell[0] != newCell[0] || oldCell[1] != newCell[1]) {
          // an earlier cell of the same object may still cover the old position
          boolean stillOnTop = false;
          for (int j = 0; j < i; j++) {
            GameObject.splitInt(cells[j], rel, 0);
            if ((byte) (rel[0] + ox) == oldCell[0] && (byte) (rel[1] + oy) == oldCell[1]) {
              stillOnTop = true;
              break;
            }
          }
          if (!stillOnTop) layer.removeValue(GameObject.readShort(oldCell, 0), id);
        }
        layer.addValue(GameObject.readShort(newCell, 0), id);
        if (ox == newCell[0] && oy == newCell[1]) sameSlot = true;
      }
    }
    // The anchor cell is cleared only when the object moved and none of its footprint cells was
    // re-added at the old anchor.
    if ((ox != col || oy != row) && !sameSlot) layer.removeValue(GameObject.combineBytes(ox, oy), id);
    layer.addValue(GameObject.combineBytes(col, row), id);
  }

  public void detachFromLayers(GameObject obj) {
    switch (obj.state) {
      default:
        return;
      case 1:
      case 2:
        if (upperLayer != null) upperLayer.removeFromAllKeys(obj.getTypeCode());
        break;
      case 3:
      case 4:
        if (lowerLayer != null) lowerLayer.removeFromAllKeys(obj.getTypeCode());
    }
  }

  private void registerCells(short[] cells, int start, int end, byte col, byte row) {
    // Keys here are built row-first, unlike the col-first keys of the layer maps; unregisterCell
    // and moveCells use the same order and must stay in step.
    short key = GameObject.combineBytes(row, col);
    byte[] cell = tmpBytes;
    short[] grown;
    for (int i = start; i < end; i++) {
      GameObject.splitInt(cells[i], cell, 0);
      // In-grid cells get the owner key appended to their per-cell list; anything outside the grid
      // is kept in outOfBoundsCells so a later move can bring it back in.
      if (cell[0] >= 0 && cell[0] < rowOffsets.length
          && cell[1] >= 0 && cell[1] < cellGrid[cell[0]].length) {
        // rowOffsets[r] is r * cols, so with 10 columns cell (2, 3) maps to flat index 23.
        short flatIndex = (short) (rowOffsets[cell[0]] + cell[1]);
        int pos;
        // Each per-cell list grows by exactly one slot per registration, trading allocation for a
        // compact array.
        if (cellLists[flatIndex] == null) {
          grown = new short[1];
          pos = 0;
        } else {
          pos = cellLists[flatIndex].length;
          grown = new short[pos + 1];
          System.arraycopy(cellLists[flatIndex], 0, grown, 0, pos);
        }
        cellLists[flatIndex] = grown;
        if (pos >= 0 && pos < cellLists[flatIndex].length) {
          cellLists[flatIndex][pos] = key;
          cellsByKey.addValue(key, cells[i]);
        }
      } else {
        outOfBoundsCells.addValue(key, cells[i]);
      }
    }
  }

  /**
   * Removes the owner key from every cell list it was added to, then forgets its in-grid and
   * out-of-bounds cell sets.
   */
  protected void unregisterCell(byte col, byte row) {
    short key = GameObject.combineBytes(row, col);
    short[] refs;
    if ((refs = cellsByKey.getValues(key)) != null) {
      for (int i = 0; i < refs.length; i++) {
        GameObject.splitInt(refs[i], tmpBytes, 0);
        short cellIndex = (short) (rowOffsets[tmpBytes[0]] + tmpBytes[1]);
        short[] list;
        if ((list = cellLists[cellIndex]) != null) {
          int oldLen = list.length;
          int newLen = oldLen - 1;
          for (int j = 0; j < oldLen; j++) {
            if (list[j] == key) {
              // A list whose only entry was this key is dropped to null rather than left empty.
              if (oldLen == 1) {
                cellLists[cellIndex] = null;
                break;
              }
              short[] filtered = new short[newLen];
              if (j == 0) {
                System.arraycopy(list, 1, filtered, 0, newLen);
              } else if (j == newLen) {
                System.arraycopy(list, 0, filtered, 0, newLen);
              } else {
                System.arraycopy(list, 0, filtered, 0, j);
                System.arraycopy(list, j + 1, filtered, j, newLen - j);
              }
              cellLists[cellIndex] = filtered;
              break;
            }
          }
        }
      }
      cellsByKey.removeKey(key);
      outOfBoundsCells.removeKey(key);
    }
  }

  /**
   * Shifts every registered cell of the object by the move delta; out-of-bounds cells are read
   * before unregisterCell clears them, so they can re-enter the grid.
   */
  protected void moveCells(byte oldCol, byte oldRow, byte newCol, byte newRow) {
    int deltaCol = newCol - oldCol, deltaRow = newRow - oldRow;
    short oldKey = GameObject.combineBytes(oldRow, oldCol);
    short[] oobCells = outOfBoundsCells.getValues(oldKey);
    short[] inBoundsCells;
    if ((inBoundsCells = cellsByKey.getValues(oldKey)) != null) {
      // The arrays returned by getValues are rewritten in place after their key is removed, then
      // registered under the new key.
      unregisterCell(oldCol, oldRow);
      for (int i = 0; i < inBoundsCells.length; i++) {
        GameObject.splitInt(inBoundsCells[i], tmpBytes, 0);
        // Cell bytes are row then column, so the row delta goes to index 0.
        tmpBytes[0] += deltaRow;
        tmpBytes[1] += deltaCol;
        inBoundsCells[i] = GameObject.combineBytes(tmpBytes[0], tmpBytes[1]);
      }
      if (oobCells != null && oobCells.length > 0) {
        for (int i = 0; i < oobCells.length; i++) {
          GameObject.splitInt(oobCells[i], tmpBytes, 0);
          tmpBytes[0] += deltaRow;
          tmpBytes[1] += deltaCol;
          oobCells[i] = GameObject.combineBytes(tmpBytes[0], tmpBytes[1]);
        }
        short[] merged = new short[inBoundsCells.length + oobCells.length];
        System.arraycopy(inBoundsCells, 0, merged, 0, inBoundsCells.length);
        System.arraycopy(oobCells, 0, merged, inBoundsCells.length, oobCells.length);
        inBoundsCells = merged;
      }
      registerCells(inBoundsCells, 0, inBoundsCells.length, newCol, newRow);
    }
  }

  /**
   * Returns the shared scratchCells, cleared first, holding each key of source shifted by the
   * deltas; values are a placeholder.
   */
  private ShortMultiMap offsetCells(ShortMultiMap source, byte deltaCol, byte deltaRow) {
    scratchCells.clear();
    int count = source.size;
    if (count > 0) {
      short[] keys = source.keys;
      for (int i = 0; i < count; i++) {
        GameObject.splitInt(keys[i], tmpBytes, 0);
        tmpBytes[0] += deltaRow;
        tmpBytes[1] += deltaCol;
        scratchCells.addValue(GameObject.combineBytes(tmpBytes[0], tmpBytes[1]), (short) -32768);
      }
    }
    return scratchCells;
  }

  /**
   * Computes the object's footprint once around the grid centre, then shifts it to the object's
   * position, so the renderer never needs to handle edge positions.
   */
  protected void assignCell(GameObject obj) {
    short extraW = 0, extraH = 0;
    short[] pos, cellData = null;
    int screenX = 0, screenY = 0;
    byte baseCol = 0, baseRow = 0;
    byte dx, dy;
    switch (obj.state) {
      default:
        return;
      case 1:
        TileMap2 tile = (TileMap2) obj;
        pos = tile.position;
        cellData = tile.size;
        if (cellData != null) {
          extraW = (short) tile.maxHeight;
          extraH = (short) tile.maxValue;
        }
        break;
      case 2:
        Sprite sprite = (Sprite) obj;
        pos = sprite.position;
        cellData = sprite.fillBuffer();
        if (cellData != null) {
          extraW = (short) sprite.container.maxHeight;
          extraH = (short) sprite.container.maxValue;
        }
        break;
      case 3:
        TileLayer tl = (TileLayer) obj;
        pos = tl.position;
        cellData = tl.getFrames();
        if (cellData != null) {
          extraW = tl.getWidth();
          extraH = tl.getHeight();
        }
        break;
      case 4:
        MapLayer ml = (MapLayer) obj;
        pos = ml.position;
        cellData = ml.getTable();
        if (cellData != null) {
          extraW = ml.source.getWidth();
          extraH = ml.source.getHeight();
        }
    }
    if (cellData != null && cellGrid != null && cellGrid[0] != null) {
      // The centre cell is used as a neutral origin; for a 20 x 10 grid that is column 10, row 5.
      baseCol = (byte) (cellGrid[0].length / 2);
      baseRow = (byte) (cellGrid.length / 2);
      int[] origin = toScreenOffset((int) baseCol, (int) baseRow, cellData[0], cellData[1]);
      if (origin != null) {
        screenX = origin[0];
        screenY = origin[1];
        // Negative origins are clamped to zero before the footprint is drawn.
        if (screenX < 0) screenX = 0;
        if (screenY < 0) screenY = 0;
      }
    }
    pendingCells.clear();
    dispatchDrawAll(screenX, screenY, extraW, extraH, baseCol, baseRow, pendingCells);
    if (pendingCells.size > 0) {
      // Delta from the centre origin to the real position, e.g. position (3, 7) with centre (10,
      // 5) gives (-7, 2).
      dx = (byte) (pos[0] - baseCol);
      dy = (byte) (pos[1] - baseRow);
      scratchCells = offsetCells(pendingCells, dx, dy);
      registerCells(scratchCells.keys, 0, scratchCells.size, (byte) pos[0], (byte) pos[1]);
      pendingCells.clear();
      scratchCells.clear();
    }
  }

  public abstract void fillSpan(int shortsPerRow, int startIndex, int endIndex);

  public int[] toScreenOffset(int col, int row, short offsetX, short offsetY) {
    // packedCoords may not be built yet when called during assignCell; building it may create and
    // then dispose a temporary behaviour.
    if (packedCoords == null) ensureInitialized();
    GameObject.splitInt(packedCoords[row][col], tmpShorts, 0);
    screenPos[0] = tmpShorts[0] + halfWidth - offsetX;
    screenPos[1] = tmpShorts[1] + halfHeight - offsetY;
    return screenPos;
  }

  public void setTileHeight(short height) {
    tileHeight = height;
    halfHeight = (short) (tileHeight / 2);
    dirty = true;
    changed = true;
  }

  public void setTileWidth(short width) {
    tileWidth = width;
    halfWidth = (short) (tileWidth / 2);
    dirty = true;
    changed = true;
  }

  public void setMapSize(int width, int height) {
    // cellGrid is indexed [width][height] here while allocateGrids treats its arguments as rows
    // then cols.
    cellGrid = new byte[width][height];
    if (active) allocateGrids(width, height);
    dirty = true;
    changed = true;
  }

  /**
   * Grids and layer maps are rebuilt from scratch, so every registered cell and layer entry is
   * lost and must be repopulated, e.g. by refreshLayers.
   */
  protected void allocateGrids(int rows, int cols) {
    int cells = rows * cols;
    tileGrid = new byte[rows][cols];
    cellLists = new short[cells][];
    rowOffsets = new short[rows];
    for (int i = 0; i < rows; i++) {
      rowOffsets[i] = (short) (i * cols);
    }
    cellsByKey = new ShortMultiMap(true, false);
    upperLayer = new ShortMultiMap(true, false);
    lowerLayer = new ShortMultiMap(true, false);
    frontLayer = new ShortMultiMap(false, true);
    backLayer = new ShortMultiMap(false, true);
    outOfBoundsCells = new ShortMultiMap(true, false);
    objectSlots = new Object[] {null, null};
  }

  public abstract void setData(Object data);

  public abstract int getCellCount();

  public abstract int getLayerCount();

  public abstract void setRenderData(Object renderData);

  public abstract Object getRenderData();

  /**
   * A cell is walkable only if it is inside the grid and no tracked object covers it; when
   * inactive every in-grid cell counts as walkable.
   */
  public boolean isWalkable(int col, int row) {
    if (col < 0 || col >= cellGrid[0].length || row < 0 || row >= cellGrid.length) {
      return false;
    } else if (active) {
      short key = GameObject.combineBytes((byte) col, (byte) row);
      short[] values;
      if (typeOneObjects != null && typeOneObjects.size > 0) {
        if ((values = upperLayer.getValues(key)) != null && values.length > 0) return false;
      }
      if (typeFourObjects != null && typeFourObjects.size > 0) {
        if ((values = lowerLayer.getValues(key)) != null && values.length > 0) return false;
      }
    }
    return true;
  }

  /**
   * Only render orders 1 (rectangular) and 4 (diamond) are computed; any other leaves the previous
   * screenPos values in place.
   */
  public int[] toPixelPos(int col, int row) {
    switch (renderOrder) {
      case 1:
        screenPos[0] = col * tileWidth;
        screenPos[1] = row * tileHeight;
        break;
      case 4:
        // Diamond layout: with halfWidth 16 and halfHeight 8, cell (3, 1) lands at (32, 32) before
        // offsetX.
        screenPos[0] = (col - row) * halfWidth;
        screenPos[1] = (col + row) * halfHeight;
        screenPos[0] += offsetX;
    }
    return screenPos;
  }

  public void updateObjects(Object renderer, boolean nonDestructive) {
    short[] frameIndices = dirtyCells.keys;
    setData(renderer);
    if (active) {
      for (int i = 0; i < dirtyCells.size; i++) {
        // Each dirty key packs row in the high byte and column in the low byte; packedCoords packs
        // x in the high 16 bits and y in the low 16.
        tmpBytes[0] = (byte) (frameIndices[i] >>> 8);
        tmpBytes[1] = (byte) frameIndices[i];
        tmpShorts[0] = (short) (packedCoords[tmpBytes[0]][tmpBytes[1]] >>> 16);
        tmpShorts[1] = (short) packedCoords[tmpBytes[0]][tmpBytes[1]];
        drawTile(
            tmpBytes[1],
            tmpBytes[0],
            tmpShorts[0] - originOffset[0],
            tmpShorts[1] - originOffset[1]);
      }
    } else {
      for (int i = 0; i < dirtyCells.size; i++) {
        tmpBytes[0] = (byte) (frameIndices[i] >>> 8);
        tmpBytes[1] = (byte) frameIndices[i];
        tmpShorts[0] = (short) (packedCoords[tmpBytes[0]][tmpBytes[1]] >>> 16);
        tmpShorts[1] = (short) packedCoords[tmpBytes[0]][tmpBytes[1]];
        drawCell(
            tmpBytes[1],
            tmpBytes[0],
            tmpShorts[0] - originOffset[0],
            tmpShorts[1] - originOffset[1]);
      }
    }
  }

  public void addEntries(ShortMultiMap indices, byte width, byte height) {
    MapLoader loader = (MapLoader) behaviour;
    loader.prepareMap(indices, width, height);
  }

  /**
   * Fills the four diamond corners top, right, bottom, left, each set as (y, x); cells outside the
   * grid get -1 for every corner.
   */
  public void getTileCorners(int col, int row, Polygon quad) {
    if (col < 0 || row < 0 || col >= cellGrid[0].length || row >= cellGrid.length) {
      quad.setPoint(0, (short) -1, (short) -1);
      quad.setPoint(1, (short) -1, (short) -1);
      quad.setPoint(2, (short) -1, (short) -1);
      quad.setPoint(3, (short) -1, (short) -1);
    } else {
      GameObject.splitInt(packedCoords[row][col], tmpShorts, 0);
      quad.setPoint(0, tmpShorts[1], (short) (tmpShorts[0] + halfWidth));
      quad.setPoint(1, (short) (tmpShorts[1] + halfHeight), (short) (tmpShorts[0] + tileWidth));
      quad.setPoint(2, (short) (tmpShorts[1] + tileHeight), (short) (tmpShorts[0] + halfWidth));
      quad.setPoint(3, (short) (tmpShorts[1] + halfHeight), tmpShorts[0]);
    }
  }

  public void dispatchFill(byte y1, int y2, int x1, int x2) {
    switch (renderOrder) {
      case 1:
        tileRenderer.dispatchFill(y1, y2, x1, x2);
        break;
      case 4:
        shapeRenderer.dispatchFill(y1, y2, x1, x2);
    }
  }

  public void dispatchDraw(int x, int y, int p1, int p2, int p3, int p4) {
    switch (renderOrder) {
      case 1:
        tileRenderer.dispatchDraw(x, y, p1, p2, p3, p4);
        break;
      case 4:
        shapeRenderer.dispatchDraw(x, y, p1, p2, p3, p4);
    }
  }

  public void dispatchDrawAll(int x, int y, int p1, int p2, int p3, int p4, ShortMultiMap out) {
    switch (renderOrder) {
      case 1:
        tileRenderer.dispatchDrawAll(x, y, p1, p2, p3, p4, out);
        break;
      case 4:
        shapeRenderer.dispatchDrawAll(x, y, p1, p2, p3, p4, out);
    }
  }
  /**
   * If no behaviour exists, a temporary one is created just for this call and disposed afterwards.
   */
  protected void ensureInitialized() {
	    boolean initializedNow = false;
	    if (behaviour == null) {
	      createBehaviour();
	      initializedNow = true;
	    }
	    MapLoader loader = (MapLoader) behaviour;
	    loader.buildTileIndex();
	    if (initializedNow) dispose();
	  }

  public void dispatchCollide(
      int x, int y, int p1, int p2, int p3, int p4, int[] nodes, ShortMultiMap out,
      boolean flag, boolean layer0, TileMap[] layer1) {
    switch (renderOrder) {
      case 1:
        tileRenderer.dispatchCollide(x, y, p1, p2, p3, p4, nodes, out, flag, layer0, layer1);
        break;
      case 4:
        shapeRenderer.dispatchCollide(x, y, p1, p2, p3, p4, nodes, out, flag, layer0, layer1);
    }
  }

  public void applyDiff(ShortMultiMap diff) {
    boolean initializedNow = false;
    if (behaviour == null) {
      createBehaviour();
      initializedNow = true;
    }
    MapLoader loader = (MapLoader) behaviour;
    loader.remapTiles(diff);
    if (initializedNow) dispose();
  }

  /**
   * Drops all grids and scratch buffers; the static scratchBytes is nulled too, which affects
   * every instance.
   */
  public void clear() {
    super.clear();
    cellGrid = null;
    tileGrid = null;
    rowOffsets = null;
    cellLists = null;
    spareBuffer = null;
    if (active) {
      if (outOfBoundsCells != null) {
        outOfBoundsCells.clear();
        outOfBoundsCells = null;
      }
      if (cellsByKey != null) {
        cellsByKey.clear();
        cellsByKey = null;
      }
      if (upperLayer != null) {
        upperLayer.clear();
        upperLayer = null;
      }
      if (lowerLayer != null) {
        lowerLayer.clear();
        lowerLayer = null;
      }
      if (frontLayer != null) {
        frontLayer.clear();
        frontLayer = null;
      }
      if (backLayer != null) {
        backLayer.clear();
        backLayer = null;
      }
    }
    pendingCells.clear();
    pendingCells = null;
    scratchCells.clear();
    scratchCells = null;
    tmpInts = null;
    screenPos = null;
    tmpBytes = null;
    tmpShorts = null;
    scratchBytes = null;
    dirtyCells.clear();
    dirtyCells = null;
    packedCoords = null;
    originOffset = null;
    tileIndices = null;
    elevationGrid = null;
    overlayGrid = null;
    cellBounds = null;
    objectSlots = null;
  }

  public void initRenderers() {
	    switch (renderOrder) {
	      case 1:
	        cellBounds[0] = -1;
	        cellBounds[1] = -1;
	        tileRenderer = new TileRenderer(this);
	        break;
	      case 4:
	        cellBounds[0] = -1;
	        cellBounds[1] = -1;
	        shapeRenderer = new Pathfinder(this);
	    }
	    state = 6;
	  }
}
