package com.quarotix.j2me.games.engine;

/**
 * 2D tile-based map that holds tiles and sprites.
 * The per-cell buffers are only allocated while the map is active.
 */
public abstract class TileMap extends EntityList
{
    /** Width of each tile in pixels. */
    public short tileWidth;

    /** Height of each tile in pixels. */
    public short tileHeight;

    public short tileHalfWidth;
    

    /** Half height of a tile. */
    public short tileHalfHeight = 0;
    
    /** Tile layout, indexed as [row][column]. */
    public byte mapData[][];
    
    
    /** Per-cell values, indexed as [row][column]. */
    public byte cellValues[][];

    /** Row offsets used to index into the flat per-cell array. */
    public short rowOffsets[];

    /** For each cell, the packed anchor cells of the sprites whose image covers it. */
    public short cellSprites[][];    
    
    public short scratchShorts[];

    /** Selects the order of the entries returned by getSpritesAt. */
    public byte drawOrder = 0;
    
    private ShortMultiMap outsideSprites;

    public ShortMultiMap spriteIndex;

    protected ShortMultiMap frontSprites;
    
    protected ShortMultiMap backSprites;

    protected ShortMultiMap allSprites;
    
    protected ShortMultiMap spritesAtCell;
    
    
    public short stateFlags = 0;

    public ShortMultiMap dirtyCells = new ShortMultiMap();
    
    public ShortMultiMap shiftedCells = new ShortMultiMap(false, false);
        
    protected int[] tmpCoords = new int[2];
    
    protected int[] screenPos = new int[2];
    
    protected byte[] cellCoords = new byte[2];
    
    protected short[] pixelPos = new short[2];

    protected static byte[] sharedBytes = new byte[2];
    
    protected ShortMultiMap changedCells = new ShortMultiMap(false, false);

    protected int[][] cellPixels;
    
    public int[] cameraOffset = new int[2];

    public short[][] extraCells;

    public byte[][] extraBytes;

    public int[] pendingIds = new int[2];
    
    public int viewOffsetX;

    public int pixelOffsetX;

    public int pixelOffsetY;

    public byte layerMode = 0;
    
    private Object[] resultPair;
    
    public byte altCells[][];
    
    protected PathFinder pathFinder;
    
    protected MapCamera mapCamera;
    

    /**
     * Creates the renderer for the current layer mode and sets the object kind.
     */
    public void initRenderer() {
        switch (layer) {
            case 1: // orthogonal
                pendingIds[0] = -1;
                pendingIds[1] = -1;
                mapCamera = new MapCamera(this);
                break;
            case 4: // isometric
                pendingIds[0] = -1;
                pendingIds[1] = -1;                
                pathFinder = new PathFinder(this);
                break;
            default:
                break;
        }
        kind = 6;
    }

    public Container createState() {
        state = new TileMapReader(super.createState(), this);
        return state;
    }

    /**
     * Adds a renderable entity to the map. Depending on the sprite kind this method adds
     * to the front or back sprite passes and updates the cell structures.
     */
    public int addEntity(GameObjectRegistry entity, boolean retry) {
        // Cell bookkeeping runs only when the base list accepted the entity; -1 means it was not
        // added.
        int id = super.addEntity(entity, retry);

        if (id != -1) {
            // updateVisibility must run before updateSpriteLayer so the covered cells are recorded
            // under the same packed key the layer maps use.
            updateVisibility(entity);
            updateCellLists(entity, (byte) entity.position[0], (byte) entity.position[1]);
            updateSpriteLayer(entity);
            updateSpritePosition(entity);
        }
        return id;
    }

    public void updateSpritePosition(GameObjectRegistry entity) {
        short cellX = entity.position[0];
        short cellY = entity.position[1];
        screenPos = cellToPixel(cellX, cellY);
        switch (entity.kind) {
            case 1:
                TileLayer tileLayer = (TileLayer) entity;
                tileLayer.bounds[0] = screenPos[0];
                tileLayer.bounds[1] = screenPos[1];
                tileLayer.cellState = cellValues[cellY][cellX];
                break;
            case 2:
                SpriteNode node = (SpriteNode) entity;
                node.bounds[0] = screenPos[0];
                node.bounds[1] = screenPos[1];
                node.cellState = cellValues[cellY][cellX];
                break;
            default:
                break;
        }
    }

    /**
     * Returns the shared screenPos array, so the result is overwritten by the next call to this,
     * cellToScreen or tileToPixel; copy it if it must be kept.
     */
    public int[] cellToPixel(int col, int row) {
        GameObjectRegistry.writeInt(cellPixels[row][col], pixelPos, 0);
        screenPos[0] = pixelPos[0] + tileHalfWidth;
        screenPos[1] = pixelPos[1] + tileHalfHeight;
        return screenPos;
    }

    
    /**
     * Rebuilds every cell structure from the entity list; does nothing while the map is inactive,
     * as the structures are only allocated then.
     */
    protected void refreshAll() {
        if (!active) {
            return;
        }

        
        // The maps are emptied first because every sprite re-adds itself; without this each
        // rebuild would duplicate entries.
        allSprites.clear();

        frontSprites.clear();
        backSprites.clear();
        spritesAtCell.clear();
        spriteIndex.clear();
        outsideSprites.clear();
        for (int i = 0; i < cellSprites.length; i++) {
            cellSprites[i] = null;
        }
        
        int count = list.size;
        Object[] objects = list.objects;
        for (int i = 0; i < count; i++) {
            GameObjectRegistry entity = (GameObjectRegistry) objects[i];
            if (entity != null) {
                updateVisibility(entity);
                updateCellLists(entity, (byte) entity.position[0], (byte) entity.position[1]);
                updateSpriteLayer(entity);               
                updateSpritePosition(entity);
            }
        }
    }
    
    
    protected void updateSpriteLayer(GameObjectRegistry entity) {
        // The key packs column and row as bytes, so positions outside the byte range wrap and may
        // collide with other cells.
        short key = GameObjectRegistry.packShort((byte) entity.position[0], (byte) entity.position[1]);
        switch (entity.kind) {
            case 1: case 2:
                allSprites.put(key, entity);
                break;
            default:
                spritesAtCell.put(key, entity);
                break;
        }
    }

    /**
     * Removes a sprite from this map using its pointer.
     */
    public int removeEntity(GameObjectRegistry entity) {
        return removeById(entity.getFlags());
    }

    /**
     * Removes a sprite identified by its id and cleans up the cell structures
     * that reference it. Returns the result of the base removal or -1 if the
     * sprite was not found.
     */
    public int removeById(short id) {
        // Stays -1 when the map is inactive or no entity has this id.
        int rc = -1;
        if (active) {
            GameObjectRegistry entity = getEntity(id);
            if (entity != null) {
                // Remove entity references from the grid lists
                // Cell registrations are keyed by the object's current position, so it must be unregistered
                // before the superclass forgets it.
                removeFromCell((byte) entity.position[0], (byte) entity.position[1]);
                unregisterSprite(entity);
                spritesAtCell.removeByObject(entity);
                allSprites.removeByObject(entity);
                rc = super.removeById(id);
            }
        }
        return rc;
    }

    /**
     * Moves a sprite to a new cell and adjusts the cell lists.
     */
    public void setPosition(GameObjectRegistry entity, short col, short row) {
        // The covered-cell entries must be shifted while position still holds the old cell,
        // because they are keyed by it; position is overwritten only after the move.
        moveCellSprites((byte) entity.position[0], (byte) entity.position[1], (byte) col, (byte) row);

        // Cell lists are updated before position changes, since updateCellLists reads the old cell
        // from position to compute removals.
        updateCellLists(entity, (byte) col, (byte) row);
        spritesAtCell.removeByObject(entity);
        allSprites.removeByObject(entity);
        entity.position[0] = col;
        entity.position[1] = row;
        dirty = true;
        changed = true;     
        // Re-registers the sprite under its new cell key after the stale entries keyed by the old
        // cell were removed just above.
        updateSpriteLayer(entity);
    }

    /**
     * Sets the tile map frame used by a sprite. The startRow/startColumn values
     * are stored on the sprite and the cell assignments are updated; the old footprint's cells
     * are released first, since the anchor does not move.
     */
    public void setSpriteFrame(TileLayer entity, int startRow, int startColumn) {
        unregisterSprite(entity);
        entity.startRow = startRow;
        entity.startColumn = startColumn;
        updateCellLists(entity, (byte) entity.position[0], (byte) entity.position[1]);
    }

    /**
     * Sets offsets for a tile map sprite and updates the cell assignments, releasing the old
     * footprint's cells first.
     */
    public void setSpriteOffset(SpriteNode entity, int row, int col) {
        unregisterSprite(entity);
        entity.row = row;
        entity.col = col;

        updateCellLists(entity, (byte) entity.position[0], (byte) entity.position[1]);
    }

    /**

    Gets all sprites at the specified cell coordinates. The order of the two
    entries depends on drawOrder.
    @param col column coordinate
    @param row row coordinate
    @return array containing the sprites at the cell
*/
    public Object[] getSpritesAt(byte col, byte row) {
        // While inactive resultPair is never allocated by allocateBuffers, so the returned value
        // may be null.
        if (!active) {
            return resultPair;
        }
        // Index 0 and 1 swap roles by drawOrder: even values put the allSprites entry first, odd
        // values put the spritesAtCell entry first.
        short cellIndex = GameObjectRegistry.packShort(col, row);
        switch (drawOrder) {
            case 0:
                resultPair[1] = spritesAtCell.getObject(cellIndex);
                resultPair[0] = allSprites.getObject(cellIndex);
                break;
            case 1:
                resultPair[0] = spritesAtCell.getObject(cellIndex);
                resultPair[1] = allSprites.getObject(cellIndex);
                break;
            case 2:
                resultPair[1] = spritesAtCell.getObject(cellIndex);
                resultPair[0] = allSprites.getObject(cellIndex);
                break;
            case 3:
                resultPair[0] = spritesAtCell.getObject(cellIndex);
                resultPair[1] = allSprites.getObject(cellIndex);
                break;
        }
        return resultPair;
    }

    /**
     * Returns the first sprite stored at the given cell. Front sprites are
     * checked first and then back sprites. Zero is returned if no sprite
     * occupies the cell or if the coordinates are out of range.
     */
    public short getFirstSpriteAt(int col, int row) {
        // Bounds are checked before active; an out-of-range cell returns 0, which is also the
        // no-sprite result, so callers cannot tell the two apart.
        if (col < 0 || col >= mapData[0].length || row < 0 || row >= mapData.length) {
            return 0;
        }

        if (!active) {
            return 0;
        }

        short key = GameObjectRegistry.packShort((byte) col, (byte) row);

        // The front map is consulted only when the base class holds entities of that list, and
        // front sprites win over back ones.
        if (listOfType2 != null && listOfType2.size > 0) {
            short[] values = frontSprites.getValues(key);
            if (values != null && values.length > 0) {
                return values[0];
            }
        }

        if (listOfType4 != null && listOfType4.size > 0) {
            short[] values = backSprites.getValues(key);
            if (values != null && values.length > 0) {
                return values[0];
            }
        }

        return 0;
    }

    /**
     * Registers the occupied map cells for the supplied sprite. The cell
     * coordinates are packed into shorts; cells left behind by the move are
     * removed and the cells at the new position are added.
     * Moves the object's id in frontSprites (kinds 1, 2) or backSprites (kinds 3, 4) from its
     * footprint around position to the footprint around (newCellX, newCellY); call it before position is
     * overwritten, since the old cells come from position.
     */
    protected void updateCellLists(GameObjectRegistry entity, byte newCellX, byte newCellY) {
        // Without an owner there is no footprint source, so the sprite's cell lists are left as
        // they are.
        if (owner == null) {
            return;
        }

        // The sprite's flags value is what gets stored in the per-cell lists and is later removed
        // by unregisterSprite.
        short id = entity.getFlags();
        ShortMultiMap targetList;
        short[] cellCoords;
        switch (entity.kind) {
            case 1: {
                targetList = frontSprites;
                TileLayer tileLayer = (TileLayer) entity;
                cellCoords = owner.getTileRow(tileLayer, tileLayer.startRow, tileLayer.startColumn);
                break;
            }
            case 2: {
                targetList = frontSprites;
                SpriteNode node = (SpriteNode) entity;
                cellCoords = owner.getTileRow(node.parent, node.row, node.col);
                break;
            }
            case 3: {
                targetList = backSprites;
                SpriteBase spriteBase = (SpriteBase) entity;
                cellCoords = owner.getGrid(spriteBase);
                break;
            }
            case 4: {
                targetList = backSprites;
                TileLayer2 tileLayer2 = (TileLayer2) entity;
                cellCoords = owner.getGrid(tileLayer2.tileMap);
                break;
            }
            default:
                return; // sprite has no cell list
        }

        byte oldCellX = (byte) entity.position[0];
        byte oldCellY = (byte) entity.position[1];

        // Set to 1 when a footprint cell at the new position coincides with the old anchor cell;
        // the old anchor entry is then kept.
        int fixed = 0;
        if (cellCoords != null) {
            int len = cellCoords.length;
            byte[] a = new byte[2];
            byte[] b = new byte[2];
            byte[] cellTmp = {0, 0};
            for (int i = 0; i < len; i++) {
                GameObjectRegistry.writeShort(cellCoords[i], cellTmp, 0);
                // Footprint entries are offsets relative to the anchor, so each one is resolved
                // twice: a against the old anchor and b against the new one. Example: offset (1,0)
                // with old anchor (3,4) and new anchor (5,4) gives a=(4,4), b=(6,4).
                a[0] = (byte) (cellTmp[0] + oldCellX);
                a[1] = (byte) (cellTmp[1] + oldCellY);
                b[0] = (byte) (cellTmp[0] + newCellX);
                b[1] = (byte) (cellTmp[1] + newCellY);
                // An unchanged cell is not removed, so the addValue below only re-adds a cell the
                // sprite already holds.
                if (a[0] != b[0] || a[1] != b[1]) {
                    int j = 0;
                    boolean done = false;
                    // skip the removal if an earlier footprint entry already maps to this old cell
                    for (; j < i; j++) {
                        GameObjectRegistry.writeShort(cellCoords[j], cellTmp, 0);
                        cellTmp[0] += oldCellX;
                        cellTmp[1] += oldCellY;
                        if (cellTmp[0] == a[0] && cellTmp[1] == a[1]) {
                            done = true;
                            break;
                        }
                    }
                    // Duplicate offsets resolving to the same old cell would otherwise try to
                    // remove the value twice.
                    if (!done) {
                        targetList.removeValue(GameObjectRegistry.readShort(a, 0), id);
                    }
                }
                // add sprite to new cell list
                targetList.addValue(GameObjectRegistry.readShort(b, 0), id);
                fixed |= (oldCellX == b[0] && oldCellY == b[1]) ? 1 : 0;
            }
        }
        // The anchor cell itself is always registered in addition to the footprint, so it is moved
        // separately here.
        // The anchor cell is cleared only when the object moved and none of its footprint cells was
        // re-added at the old anchor.
        if (oldCellX != newCellX || oldCellY != newCellY) {
            if (fixed == 0) {
                targetList.removeValue(GameObjectRegistry.packShort(oldCellX, oldCellY), id);
            }
        }
        targetList.addValue(GameObjectRegistry.packShort(newCellX, newCellY), id);
    }

    /**
     * Removes a sprite from the per cell lists. The sprite may be registered
     * multiple times depending on its footprint so all cells are cleared.
     */
    public void unregisterSprite(GameObjectRegistry entity) {
        switch (entity.kind) {
            case 1: case 2:
                if (frontSprites != null) {
                    frontSprites.removeValueFromAll(entity.getFlags());
                }
                break;
            case 3: case 4:
                if (backSprites != null) {
                    backSprites.removeValueFromAll(entity.getFlags());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends key to the covered-sprite array of every in-bounds cell listed in srcList and
     * records the cell under key in spriteIndex; cells outside the map go to outsideSprites so
     * they can be shifted back in on a later move.
     */
    private void addToCell(short[] srcList, int start, int len, byte destRow, byte destCol) {
    	byte[] idx = cellCoords;
        int i = start;
        short key = GameObjectRegistry.packShort(destCol, destRow);
        for (; i < len; i++) {
            GameObjectRegistry.writeShort(srcList[i], idx, 0);
            // idx[0] is treated as the row and idx[1] as the column here.
            if (idx[0] < 0 || idx[0] >= rowOffsets.length || idx[1] < 0 || idx[1] >= mapData[idx[0]].length) {
                // outside boundaries
                outsideSprites.addValue(key, srcList[i]);
            } else {
                // rowOffsets[r] is r * cols, so with 10 columns cell (2, 3) maps to flat index 23.
                short rowOff = rowOffsets[idx[0]];
                short k = (short) (rowOff + idx[1]);
                int oldLen;
                // Arrays grow by one element per insert, so adding n sprites to one cell copies
                // O(n squared) entries.
                if (cellSprites[k] == null) {
                    cellSprites[k] = new short[1];
                    oldLen = 0;
                } else {
                    oldLen = cellSprites[k].length;
                    short[] arr = new short[oldLen + 1];
                    System.arraycopy(cellSprites[k], 0, arr, 0, oldLen);
                    cellSprites[k] = arr;
                }
                if (oldLen >= 0 && oldLen < cellSprites[k].length) {
                    cellSprites[k][oldLen] = key;
                    spriteIndex.addValue(key, srcList[i]);
                }
            }
        }
    }

    /**
     * Undoes addToCell for the sprite anchored at this cell: removes key from each covered cell's
     * array, then drops both index entries.
     */
    protected void removeFromCell(byte row, byte col) {
    	byte[] idx = cellCoords;
        short key = GameObjectRegistry.packShort(col, row);
        short[] oldList = spriteIndex.getValues(key);
        // A sprite whose covered cells all lie outside the map has only its outside entry.
        if (oldList == null) {
            outsideSprites.removeKey(key);
            return;
        }
        for (int i = 0; i < oldList.length; i++) {
            GameObjectRegistry.writeShort(oldList[i], idx, 0);
            short rowOff = rowOffsets[idx[0]];
            short cellIndex = (short) (rowOff + idx[1]);
            short[] arr = cellSprites[cellIndex];
            
            if (arr == null) {
                continue;
            }
            int len = arr.length;
            int newLen = len - 1;
            short[] shorter = null;
            int n = 0;
            for (; n < len; n++) {
                if (arr[n] == key) {
                    // A cell's array is set back to null rather than to length zero, matching the
                    // null check in addToCell.
                    if (len == 1) {
                        cellSprites[cellIndex] = null;
                    } else {
                        shorter = new short[newLen];
                        // The three branches copy around the removed slot; only the first matching
                        // occurrence of key is removed.
                        if (n == 0) {
                            System.arraycopy(arr, 1, shorter, 0, newLen);
                        } else if (n == newLen) {
                            System.arraycopy(arr, 0, shorter, 0, newLen);
                        } else {
                            System.arraycopy(arr, 0, shorter, 0, n);
                            System.arraycopy(arr, n + 1, shorter, n, newLen - n);
                        }
                        cellSprites[cellIndex] = shorter;
                    }
                    break;
                }
            }
        }
        spriteIndex.removeKey(key);
        outsideSprites.removeKey(key);
    }

    /**
     * Moves every covered cell, including ones that were outside the map, by the anchor delta and
     * re-registers them under the new anchor.
     * Out-of-bounds cells are read before removeFromCell clears them, so they can re-enter the grid.
     */
    protected void moveCellSprites(byte fromRow, byte fromCol, byte toRow, byte toCol) {
        int dr = toRow - fromRow;
        int dc = toCol - fromCol;
        short oldKey = GameObjectRegistry.packShort(fromCol, fromRow);
        short[] outsideList = outsideSprites.getValues(oldKey);
        short[] list = spriteIndex.getValues(oldKey);
        // With every covered cell outside the map, only the outside cells move.
        if (list == null && outsideList != null) {
            list = new short[0];
        }
        if (list != null) {
            // Removal has to happen before list is rewritten, because removeFromCell looks up
            // cells from the same stored list values.
            removeFromCell(fromRow, fromCol);
            for (int i = 0; i < list.length; i++) {
                // shift the covered cell by the move delta
                GameObjectRegistry.writeShort(list[i], cellCoords, 0);
                cellCoords[0] += dc;
                cellCoords[1] += dr;
                list[i] = GameObjectRegistry.packShort(cellCoords[0], cellCoords[1]);
            }
            // Cells that were out of bounds are shifted as well and may land inside the map after
            // the move.
            if (outsideList != null && outsideList.length > 0) {
                for (int i = 0; i < outsideList.length; i++) {
                    // shift the covered cell by the move delta
                    GameObjectRegistry.writeShort(outsideList[i], cellCoords, 0);
                    cellCoords[0] += dc;
                    cellCoords[1] += dr;
                    outsideList[i] = GameObjectRegistry.packShort(cellCoords[0], cellCoords[1]);
                }
                short[] merged = new short[list.length + outsideList.length];
                System.arraycopy(list, 0, merged, 0, list.length);
                System.arraycopy(outsideList, 0, merged, list.length, outsideList.length);
                list = merged;
            }
            addToCell(list, 0, list.length, toRow, toCol);
        }
    }

    /**
     * Offsets every key of cells by the given column and row amounts; returns the shared
     * shiftedCells instance, which is cleared on each call.
     */
    private ShortMultiMap shiftCells(ShortMultiMap cells, byte deltaRow, byte deltaCol) {
        shiftedCells.clear();
        
        int count = cells.size;
        if (count > 0) {
            byte[] idx = cellCoords;
            short[] arr = cells.keys;
            for (int i = 0; i < count; i++) {
                // shift each cell by the given offsets
                GameObjectRegistry.writeShort(arr[i], idx, 0);
                idx[0] += deltaCol;
                idx[1] += deltaRow;
                // Only the keys are used afterwards; the value is a placeholder.
                shiftedCells.addValue(GameObjectRegistry.packShort(idx[0], idx[1]), Short.MIN_VALUE);
            }
        }
        return shiftedCells;
    }
    

    /**
     * Computes the cells covered by the sprite's image and records them in the
     * per-cell sprite lists.
     * Computes the object's footprint once around the grid centre, then shifts it to the object's
     * position, so the renderer never needs to handle edge positions.
     */

    protected void updateVisibility(GameObjectRegistry entity) {
        short maxId = 0;
        short maxFlags = 0;
        int screenX = 0;
        int screenY = 0;
        byte centreCol = 0;
        byte centreRow = 0;
        short[] position;
        short[] tile;
        switch (entity.kind) {
            case 1: {
                TileLayer tileLayer = (TileLayer) entity;
                position = tileLayer.position;
                tile = tileLayer.size;
                if (tile != null) {
                    maxId = (short) tileLayer.maxTileId;
                    maxFlags = (short) tileLayer.maxTileFlag;
                }
            }
            break;
            case 2: {
                SpriteNode node = (SpriteNode) entity;
                position = entity.position;
                tile = node.getCell();
                if (tile != null) {
                    maxId = (short) node.parent.maxTileId;
                    maxFlags = (short) node.parent.maxTileFlag;
                }
            }
            break;
            case 3: {
                SpriteBase spriteBase = (SpriteBase) entity;
                position = spriteBase.position;
                tile = spriteBase.getOffsets();
                if (tile != null) {
                    maxId = spriteBase.getCount();
                    maxFlags = spriteBase.getLength();
                }
            }
            break;
            case 4: {
                TileLayer2 tileLayer2 = (TileLayer2) entity;
                position = tileLayer2.position;
                tile = tileLayer2.getTiles();
                if (tile != null) {
                    maxId = tileLayer2.tileMap.getCount();
                    maxFlags = tileLayer2.tileMap.getLength();
                }
            }
            break;
            default:
                return; // sprite has no cell list
        }

        
        // The image offset is projected from the map's centre cell so the cells it covers can
        // later be shifted relative to that centre.
        if (tile != null && mapData != null && mapData[0] != null) {
            // The centre cell is used as a neutral origin; for a 20 x 10 grid that is column 10, row 5.
            centreCol = (byte) (mapData[0].length / 2);
            centreRow = (byte) (mapData.length / 2);
            int[] screen = cellToScreen(centreCol, centreRow, tile[0], tile[1]);
            if (screen != null) {
                screenX = screen[0];
                screenY = screen[1];
                // Negative screen positions are clamped to zero before the region is collected.
                if (screenX < 0) screenX = 0;
                if (screenY < 0) screenY = 0;
            }
        }
        
        dirtyCells.clear();
        paintRegionLayered(screenX, screenY, maxId, maxFlags, centreCol, centreRow, dirtyCells);
        int count = dirtyCells.size;
        if (count > 0) {
            byte col = (byte) position[0];
            byte row = (byte) position[1];
            // The collected cells are relative to the centre cell (centreCol, centreRow); subtracting it
            // and adding the sprite's cell moves them to the sprite. Example: centre (5,5), sprite
            // at (7,3) shifts each cell by (+2,-2).
            shiftedCells = shiftCells(dirtyCells, (byte) (col - centreCol), (byte) (row - centreRow));
            addToCell(shiftedCells.keys, 0, shiftedCells.size, col, row);
            dirtyCells.clear();
            shiftedCells.clear();
        }
    }

    
    /*
     * Converts cell coordinates into pixel coordinates. The returned array
     * contains the x position at index 0 and y position at index 1.
     * Only render orders 1 (rectangular) and 4 (diamond) are computed; any other leaves the previous
     * screenPos values in place.
     */
    public int[] tileToPixel(int col, int row) {
        // For the isometric mode, col 2 row 1 with 32x16 tiles gives x = (2-1)*16 plus viewOffsetX
        // and y = (2+1)*8 = 24.
        switch (layer) {
            case 1: {
                screenPos[0] = col * tileWidth;
                screenPos[1] = row * tileHeight;
            }
            break;
            case 4: {
                screenPos[0] = (col - row) * tileHalfWidth;
                screenPos[1] = (col + row) * tileHalfHeight;
                // Shift by the horizontal view offset
                screenPos[0] += viewOffsetX;
            }
            break;
            default:
                break;
        }
        return screenPos;
    }

    /**
     * Sets tile height in pixels and invalidates render state.
     */
    public void setTileHeight(short tileHeight) {
        this.tileHeight = tileHeight;
        // Integer division, so an odd height drops the remainder: 15 gives 7.
        this.tileHalfHeight = (short)(tileHeight/2);
        dirty = true;
        changed = true;
    }

    /**
     * Sets tile width in pixels and invalidates render state.
     */
    public void setTileWidth(short tileWidth) {
        this.tileWidth = tileWidth;
        this.tileHalfWidth = (short) (tileWidth/2);
        dirty = true;
        changed = true;
    }

    /**
     * Sets the map size in tiles.
     * @param width size of the first dimension (rows)
     * @param height size of the second dimension (columns)
     */
    public void setSize(int width, int height) {
        // width  == rows
        // height == columns
        this.mapData = new byte[width][height];
        // The per-cell buffers are only created while active; an inactive map keeps just mapData.
        if (active) {
            allocateBuffers(width, height);
        }
        dirty = true;
        changed = true;
    }

    /**
     * w is the row count and h the column count; the flat index of cell (r, c) is rowOffsets[r] +
     * c.
     * Grids and layer maps are rebuilt from scratch, so every registered cell and layer entry is
     * lost and must be repopulated, e.g. by refreshAll.
     */
    protected void allocateBuffers(int w, int h) {

                
        cellValues = new byte[w][h];

        cellSprites = new short[w*h][];

        rowOffsets = new short[w];
        for (int i = 0; i < w; i++) {
            // Stored as short, so w*h above 32767 overflows the offsets.
            rowOffsets[i] = (short) (i * h);
        }        
        spriteIndex = new ShortMultiMap(true, false);

        frontSprites = new ShortMultiMap(true, false);
        
        backSprites = new ShortMultiMap(true, false);

        allSprites = new ShortMultiMap(false, true);
        spritesAtCell = new ShortMultiMap(false, true);
        outsideSprites = new ShortMultiMap(true, false);
        resultPair = new Object[2];
    }

    /**
     * Checks whether the specified cell contains any sprite.
     * @param col column of the cell
     * @param row row of the cell
     * @return true if the cell has no sprites
     */

    public boolean isCellFree(int col, int row) {
        // An out-of-range cell is reported as occupied, while an inactive map reports every
        // in-range cell as free.
        if (col < 0 || col >= mapData[0].length || row < 0 || row >= mapData.length) {
            return false;
        }

        if (!active) {
            return true;
        }

        short key = GameObjectRegistry.packShort((byte) col, (byte) row);

        if (listOfType2 != null && listOfType2.size > 0) {
            short[] values = frontSprites.getValues(key);
            if (values != null && values.length > 0) {
                return false;
            }
        }

        if (listOfType4 != null && listOfType4.size > 0) {
            short[] values = backSprites.getValues(key);
            if (values != null && values.length > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Draws only the cells stored in the changed cell set.
     */
    public void redrawChanged(Object g, boolean prepare) {
        short[] values = changedCells.keys;
        prepareDraw(g);

        if (active) {
            for (int i = 0; i < changedCells.size; i++) {
                // Each key holds the row in its high byte and the column in its low byte.
                cellCoords[0] = (byte) (values[i] >>> 8);
                cellCoords[1] = (byte) values[i];
                // cellPixels packs the x position in the upper 16 bits and y in the lower 16 bits.
                pixelPos[0] = (short) (cellPixels[cellCoords[0]][cellCoords[1]] >>> 16);
                pixelPos[1] = (short) (cellPixels[cellCoords[0]][cellCoords[1]]);
          
                drawTileCell(cellCoords[1], cellCoords[0], pixelPos[0] - cameraOffset[0], pixelPos[1] - cameraOffset[1]);
            }
        } else {
            for (int i = 0; i < changedCells.size; i++) {
                cellCoords[0] = (byte) (values[i] >>> 8);
                cellCoords[1] = (byte) values[i];
                pixelPos[0] = (short) (cellPixels[cellCoords[0]][cellCoords[1]] >>> 16);
                pixelPos[1] = (short) cellPixels[cellCoords[0]][cellCoords[1]];

                drawCell(cellCoords[1], cellCoords[0], pixelPos[0] - cameraOffset[0], pixelPos[1] - cameraOffset[1]);
            }
        }
    }

    /**
     * Moves the sparse tile layers by the specified delta.
     */
    public void shiftLayer(ShortMultiMap sparse, byte packMode, byte optLevel) {
        ((TileMapReader) state).buildLayers(sparse, packMode, optLevel);
    }

    /**

    Calculates the four corner pixel positions of the specified cell and stores them in the provided Polygon.
    Fills the four diamond corners top, right, bottom, left, each set as (y, x); cells outside the
    grid get -1 for every corner.
    @param col column coordinate
    @param row row coordinate
    @param corners Polygon that receives the cell corners
    */
    public void fillCellCorners(int col, int row, Polygon corners) {
        // An out-of-range cell yields four (-1,-1) vertices instead of throwing.
        if (col < 0 || row < 0 || col >= mapData[0].length || row >= mapData.length) {
            // Indicate invalid cell by returning -1 coordinates
            corners.setVertex(0, (short) -1, (short) -1);
            corners.setVertex(1, (short) -1, (short) -1);
            corners.setVertex(2, (short) -1, (short) -1);
            corners.setVertex(3, (short) -1, (short) -1);
            return;
        }
        GameObjectRegistry.writeInt(cellPixels[row][col], pixelPos, 0);
        int halfW = tileHalfWidth;
        int halfH = tileHalfHeight;
        int width = tileWidth;
        int height = tileHeight;

        // Top
        corners.setVertex(0, pixelPos[1], (short) (pixelPos[0] + halfW));
        // Right
        corners.setVertex(1, (short) (pixelPos[1] + halfH), (short) (pixelPos[0] + width));
        // Bottom
        corners.setVertex(2, (short) (pixelPos[1] + height), (short) (pixelPos[0] + halfW));
        // Left
        corners.setVertex(3, (short) (pixelPos[1] + halfH), pixelPos[0]);
    }

    /**
     * Forwards to the renderer of the current layer mode.
     */
    public void updateTile(byte direction, int x, int y, int width, int height) {
        switch (layer) {
            case 1:

                mapCamera.updateTile(direction, x, y, width, height);
                break;
            case 4:

                pathFinder.moveToFreeCell(direction, x, y, width, height);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the given region to the renderer of the current layer mode.
     */
    public void paintRegion(int screenX, int screenY, int offsetX, int offsetY, int width, int height) {
        switch (layer) {
            case 1:

                mapCamera.centerOn(screenX, screenY, offsetX, offsetY, width, height);
                break;
            case 4:

                pathFinder.placeAt(screenX, screenY, offsetX, offsetY, width, height);
                break;
            default:
                break;
        }
    }

    /**
     * Lets the renderer of the current layer mode collect cells into the given set.
     */
    public void paintRegionLayered(int screenX, int screenY, int tileX, int tileY, int offsetX, int offsetY, ShortMultiMap cells) {
        switch (layer) {
            case 1:

                mapCamera.refreshView(screenX, screenY, tileX, tileY, offsetX, offsetY, cells);
                break;
            case 4:

                pathFinder.findPath(screenX, screenY, tileX, tileY, offsetX, offsetY, cells);
                break;
            default:
                break;
        }
    }

    /**
     * Variant that accepts an explicit map context.
     * The behaviour depends on the active layer mode.
     */
    public void paintFull(int screenX, int screenY, int tileX, int tileY, int offsetX, int offsetY, int[] transform, ShortMultiMap cells, boolean draw, boolean usePool, TileMap[] map) {
        switch (layer) {
            case 1:

                mapCamera.drawRegion(screenX, screenY, tileX, tileY, offsetX, offsetY, transform, cells, draw, usePool, map);
                break;
            case 4:

                pathFinder.walkPath(screenX, screenY, tileX, tileY, offsetX, offsetY, transform, cells, draw, usePool, map);
                break;
            default:
                break;
        }
    }

    /**
     * A temporary state is created when none exists and disposed again after building the index.
     */
    protected void buildCellPixels() {
        boolean tmpState = false;
        if (this.state == null) {
            createState();
            tmpState = true;
        }
        ((TileMapReader) state).buildTileIndex();
        if (tmpState) {
            dispose();
        }
    }

    /**

    Converts cell coordinates into pixel coordinates of the cell center, minus the given offsets.
    @param col cell column
    @param row cell row
    @param cameraXOffset value subtracted from the x position
    @param cameraYOffset value subtracted from the y position
    @return array with x at index 0 and y at index 1
    */
    public int[] cellToScreen(int col, int row, short cameraXOffset, short cameraYOffset) {
        // cellPixels may not be built yet when called during updateVisibility; building it may create and
        // then dispose a temporary state.
        // Builds the pixel table lazily on first use.
        if (cellPixels == null) {
            buildCellPixels();
        }

        GameObjectRegistry.writeInt(cellPixels[row][col], pixelPos, 0);
        screenPos[0] = pixelPos[0] + tileHalfWidth - cameraXOffset;
        screenPos[1] = pixelPos[1] + tileHalfHeight - cameraYOffset;

        return screenPos;
    }

    /**
     * Maps tiles from a dirty set into the container state.
     */
    public void applyDirty(ShortMultiMap dirty) {
        boolean tmpState = false;
        if (state == null) {
            createState();
            tmpState = true;
        }
        ((TileMapReader) state).remapTiles(dirty);
        if (tmpState) {
            dispose();
        }

    }

    /**
     * Clears references to internal arrays so they can be garbage collected.
     */
    public void reset() {
        super.reset();
        mapData = null;
        cellValues = null;
        rowOffsets = null;
        cellSprites = null;
        scratchShorts = null;
        // The cell maps are only cleared while active, because only allocateBuffers creates them.
        if (active) {

            if (outsideSprites != null) {
                outsideSprites.clear();
                outsideSprites = null;
            }

            if (spriteIndex != null) {
                spriteIndex.clear();
                spriteIndex = null;
            }

            if (frontSprites != null) {
                frontSprites.clear();
                frontSprites = null;
            }

            if (backSprites != null) {
                backSprites.clear();
                backSprites = null;
            }

            if (spritesAtCell != null) {
                spritesAtCell.clear();
                spritesAtCell = null;
            }

            if (allSprites != null) {
                allSprites.clear();
                allSprites = null;
            }
        }
        dirtyCells.clear();
        dirtyCells = null;
        shiftedCells.clear();
        shiftedCells = null;
        tmpCoords = null;
        screenPos = null;
        cellCoords = null;
        pixelPos = null;
        // sharedBytes is static, so clearing it here affects every TileMap instance.
        sharedBytes = null;
        changedCells.clear();
        changedCells = null;
        cellPixels = null;
        cameraOffset = null;
        extraCells = null;
        extraBytes = null;
        pendingIds = null;
        resultPair = null;
        altCells = null;
    }

    /**
     * Draws a cell on the screen.
     * @param col column coordinate
     * @param row row coordinate
     * @param screenX pixel X position on screen
     * @param screenY pixel Y position on screen
     */
    public abstract void drawCell(byte col, byte row, int screenX, int screenY);

    public abstract void fillRow(int row, int startCol, int endCol);

    /**
     * Renders only one tile at the specified cell on the screen.
     * @param col tile column
     * @param row tile row
     * @param screenX X position on screen
     * @param screenY Y position on screen
     */
    public abstract void drawTileCell(byte col, byte row, int screenX, int screenY);

    protected abstract int getMapWidth();

    protected abstract int getMapHeight();

    /**
     * Prepares the given graphics object before the changed cells are drawn.
     */
    public abstract void prepareDraw(Object g);

    /**
     * Returns the screen width available to the map.
     * @return screen width in pixels
     */
    public abstract int getScreenWidth();

    /**
     * Returns the screen height available to the map.
     * @return screen height in pixels
     */
    public abstract int getScreenHeight();

    public abstract void unloadObject(Object g);

    public abstract Object createBuffer();
}
