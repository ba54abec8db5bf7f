/*
 * Loads a TileMap from a stream and derives its lookup tables. readData fills the map's header,
 * tile rows, optional cell values and overlay pairs in stream order, then sets up the renderer
 * and, for layer 4, a MapDrawer. buildLayers refreshes the pixel index, runs the prepareLayers
 * hook, then computes the viewport cell grid and the diagonal step table. The remaining helpers
 * rewrite tiles and build span and link tables from a ShortMultiMap of keys, each finding overlay
 * pairs in extraBytes at offset key minus threshold.
 */
package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads TileMap data from a stream and builds the map's derived cell tables.
 */
public class TileMapReader extends Container {
    protected TileMap map;
    /**
     * Created only for layer 4 by readData; refresh skips it while null.
     */
    private MapDrawer animator = null;

    public TileMapReader(Container owner, TileMap target) {
        super(owner);
        this.map = target;
    }

    /**
     * Only layer 4 gets a MapDrawer; any other layer leaves animator null. readData calls this
     * last, after initRenderer.
     */
    private void initAnimator() {
        switch (map.layer) {
            case 4:
                animator = new MapDrawer(this, map.pathFinder, map);
                break;
        }
    }

    /**
     * Field order is fixed: flags, tile width, tile height, draw order, row count, column count,
     * the tile rows, the cell value rows only for an active map, the pair count and pairs, then
     * layer mode. Each row is filled by one read call of width bytes.
     */
    protected void readData(DataInputStream stream) throws IOException {
        map.stateFlags = stream.readShort();
        map.setTileWidth(stream.readShort());
        map.setTileHeight(stream.readShort());
        map.drawOrder = stream.readByte();
        // Rows are stored first; setSize must allocate mapData, and cellValues when active,
        // before the reads below.
        int height = stream.readInt();
        int width = stream.readInt();
        map.setSize(height, width);
        map.layer = map.layer;
        for (int j = 0; j < height; j++) {
            stream.read(map.mapData[j], 0, width);
        }
        if (map.active) {
            for (int j = 0; j < height; j++) {
                stream.read(map.cellValues[j], 0, width);
            }
        }
        // Unsigned, so up to 255 pairs; zero leaves extraBytes null, which the offset lookups
        // treat as no pairs.
        int extraCount = GameObjectRegistry.unsignedByte(stream.readByte());
        if (extraCount == 0) {
            map.extraBytes = null;
        } else {
            map.extraBytes = new byte[extraCount][2];
            for (int k = 0; k < extraCount; k++) {
                map.extraBytes[k][0] = stream.readByte();
                map.extraBytes[k][1] = stream.readByte();
            }
        }
        map.layerMode = stream.readByte();
        // initRenderer runs only after every field, including layerMode, has been read.
        map.initRenderer();
        initAnimator();
    }

    /**
     * Returns false when prepareLayers or a later step throws IOException, and true otherwise.
     */
    protected boolean buildLayers(ShortMultiMap objects, byte packMode, byte optLevel) {
        boolean ok = true;
        // refresh runs first, so the pixel index and offsets are rebuilt before any later step.
        refresh();
        try {
            if (false) {
                throw new IOException();
            }
            prepareLayers(objects, packMode, optLevel);
            // Viewport cells are sized from the screen, not from the map.
            map.extraCells = computeCells(map.getScreenWidth(), map.getScreenHeight());

            if(map.mapData != null){
                int start[] = map.cellToPixel(0, 0);
                int startX = start[0];
                int startY = start[1];
                int startH = -1;
                int startW = -1;
                // The second sample is the next row's first cell, or the next column's when there
                // is one row; with a single cell start is unchanged, so endX equals startX and no
                // table is built.
                if (map.mapData.length > 1) {
                    start = map.cellToPixel(1, 0);
                } else if (map.mapData[0].length > 1) {
                    start = map.cellToPixel(0, 1);
                }
                int endX = start[0];
                int endY = start[1];
                // A step table is built only when moving one cell changes both x and y, as on a
                // diagonal layout; samples (0,0) and (16,8) give dX 16 and dY 8.
                if (startX != endX && startY != endY) {
                    map.scratchShorts = interpolateCells(startX, startY, endX, endY);
                }
            }
        } catch (IOException e) {
            ok = false;
        }
        return ok;
    }

    /** Does nothing by default. */
    protected void prepareLayers(ShortMultiMap objects, byte packMode, byte optLevel) throws IOException {}

    // Top-left pixel positions of every tile, row by row
    protected short[][] computeCells(int width, int height) {
        short[][] viewportCells = null;
        // Integer division drops partial tiles: a 176x208 screen with 16x16 tiles gives 11 columns
        // and 13 rows, 143 cells, with cell 11 at (0,16). Tile sizes must be nonzero, and zero
        // cells returns null.
        int tileColumns = width / map.tileWidth;
        int numCells = tileColumns * (height / map.tileHeight);
        if (numCells > 0) {
            viewportCells = new short[numCells][2];
            int column = 0;
            int row = 0;
            short x = 0;
            short y = 0;
            for (int cell = 0; cell < numCells; cell++) {
                viewportCells[cell][0] = x;
                viewportCells[cell][1] = y;
                if (++column >= tileColumns) {
                    column = 0;
                    row++;
                }
                // Positions are recomputed from column and row after each step, then cut to short.
                x = (short) (column * map.tileWidth);
                y = (short) (row * map.tileHeight);
            }

        }
        return viewportCells;
    }

    // Accumulated minor-axis steps along a line, Bresenham style
    protected short[] interpolateCells(int startX, int startY, int endX, int endY) {
        // Holds tileHalfWidth + 1 entries and the loop runs dX + 1 times, so the horizontal
        // distance must not exceed tileHalfWidth.
        short[] result = new short[(map.tileHalfWidth + 1)];
        int dX = Math.abs(endX - startX);
        int dY = Math.abs(endY - startY);
        int y = startY;
        int accumulator = 0;
        short i = 0;
        // Bresenham-style step: record the accumulated y offset for each x
        for (int j = 0, max = Math.abs(endX - startX) + 1; j < max; j++) {
            accumulator += dY;
            // Doubling the accumulator rounds to the nearest step: dX 4 and dY 2 give the table 1,
            // 1, 2, 2, 3. Only magnitudes are used, so line direction has no effect.
            if ((accumulator << 1) >= dX) {
                i++;
                y++;
                accumulator -= dX;
            }
            result[j] = i;
        }
        return result;
    }

    protected int countTiles() {
        int result = 0;
        switch (map.layer) {
            case 4:
                // One half tile width per row after the first: 10 rows with tileHalfWidth 16 give
                // 144. Other layers give 0.
                result = map.mapData.length * map.tileHalfWidth - map.tileHalfWidth;
                break;
        }
        return result;
    }

    /**
     * Recalculates internal cell indices metrics
     */
    public void refresh() {
        // Nonzero only for layer 4, since countTiles returns 0 for any other layer.
        map.viewOffsetX = countTiles();
        buildTileIndex();
        map.pixelOffsetX = map.getMapWidth();
        map.pixelOffsetY = map.getMapHeight();
        switch (map.layer) {
            case 4:
                if (animator != null) {
                    animator.refresh();
                }
                break;
        }
    }

    protected void buildTileIndex() {
        if (map.mapData != null) {
            int rowCount = map.mapData.length;
            // Column count comes from row 0, so every row is taken to be that wide.
            int colCount = map.mapData[0].length;

            // Allocated only while null, so later refreshes overwrite the same array; a null
            // tileToPixel result leaves that slot's earlier value.
            if (map.cellPixels == null) {
                map.cellPixels = new int[rowCount][colCount];
            }
            for (int row = 0; row < rowCount; row++) {
                for (int column = 0; column < colCount; column++) {
                    int[] xy = map.tileToPixel(column, row);
                    if (xy != null) {
                        map.cellPixels[row][column] = GameObjectRegistry.packInt((short) xy[0], (short) xy[1]);
                    }
                }

            }
        }
    }

    protected void remapTiles(ShortMultiMap objects) {
        for (int row = 0; row < map.mapData.length; row++) {
            for (int column = 0; column < map.mapData[row].length; column++) {
                byte tile = map.mapData[row][column];
                // Tile 0 stays as is; a nonzero tile becomes the first value stored under it as
                // key, cut to a byte, and a tile with no entry is left unchanged. Tiles above 127
                // are negative bytes and look up negative keys.
                if (tile != 0) {
                    short keys[] = objects.getValues((short) tile);
                    if (keys != null) {
                        map.mapData[row][column] = (byte) keys[0];
                    }
                }
            }

        }
    }

    protected short[][] buildSpanCells(ShortMultiMap objects, int threshold, int minLength, int length) {
        short[][] spans = null;
        int mapSize = objects.size;
        // minLength is capped at length; length must be at least the count of keys above
        // threshold, as countAbove gives, or filling the temporary arrays overruns them.
        if (minLength > length) {
            minLength = length;
        }
        if (length > 0) {
            spans = new short[minLength][2];
            short[] tKeys = new short[length];
            short[] tValues = new short[length];
            short[] keys = objects.keys;
            for (int k = 0, filled = 0; k < mapSize; k++) {
                // Collects each key above threshold with the first value stored under it.
                if (keys[k] > threshold) {
                    tKeys[filled] = keys[k];
                    tValues[filled] = objects.getValues(keys[k])[0];
                    filled++;
                }
            }
            // Values and keys are passed together over the first length slots, so both arrays stay
            // paired after sorting.
            GameObjectRegistry.insertionSort(tValues, tKeys, 0, length);
            // Walks back from the last sorted entry over minLength entries. offset works out to
            // key minus threshold: threshold 10 and key 13 give pair 3, whose first byte minus one
            // becomes the span's link.
            for (int k = length - 1, idx = 0; k > length - minLength - 1; k--) {
                spans[idx][0] = tKeys[k];
                int offset = (short) (tKeys[k] - 1) - threshold + 1;
                // Entries whose overlay index falls outside extraBytes, or a map without pairs, are
                // skipped, which leaves their spans slot unfilled and reused.
                if (map.extraBytes != null && offset < map.extraBytes.length) {
                    short link = (short) (map.extraBytes[offset][0] - 1);
                    spans[idx][1] = link;
                    idx++;
                }
            }
            // buildCellMap refills dirtyCells with each key's one-based track index; each span
            // whose key matches is then rewritten to that index minus one.
            buildCellMap(objects, threshold);
            short[] linkKeys = map.dirtyCells.keys;
            for (int k = 0; k < map.dirtyCells.size; k++) {
                for (int idx = 0; idx < spans.length; idx++) {
                    if (linkKeys[k] == spans[idx][0]) {
                        short link = (short) (map.dirtyCells.getValues(linkKeys[k])[0] - 1);
                        spans[idx][0] = link;
                        break;
                    }
                }
            }
        }

        return spans;
    }

    protected void buildRowLinks(ShortMultiMap objects, int threshold) {
        // altCells rows 1 to threshold map to themselves; later rows form groups of three sharing
        // one index with levels 1, 2 and 3. With threshold 2, rows 3 to 5 hold index 1 and rows 6
        // to 8 index 2. Rows past threshold must come in whole groups of three, or k + 2 runs past
        // the table.
        map.dirtyCells.clear();
        for (byte k = 1; k <= threshold; k++) {
            map.altCells[k][0] = k;
        }

        byte intIndex = 1;
        for (int k = (threshold + 1); k < map.altCells.length; k += 3) {
            map.altCells[k][0] = intIndex;
            map.altCells[k][1] = (byte) 1;
            map.altCells[k + 1][0] = intIndex;
            map.altCells[k + 1][1] = (byte) 2;
            map.altCells[k + 2][0] = intIndex;
            map.altCells[k + 2][1] = (byte) 3;
            intIndex++;
        }
        linkSpans(objects, map.dirtyCells, threshold, map, map.altCells);
    }

    protected static final void linkSpans(ShortMultiMap objects, ShortMultiMap cells, int threshold, TileMap owner, byte[][] altRows) {
        byte startT,
                one, two;
        short[] keys = objects.keys;
        for (short k = 0; k < objects.size; k++) {
            int occurrence = keys[k] - 1;
            if (occurrence >= threshold) {
                // For a key with a pair, the first altRows row past threshold whose index equals
                // the pair's first byte is found, and the key gets row plus level minus 3: row 3
                // with level 2 gives 2. A key with no matching row adds nothing.
                int offset = occurrence - threshold + 1;
                if (owner.extraBytes != null && offset < owner.extraBytes.length) {
                    startT = (byte) (occurrence + 1);
                    one = owner.extraBytes[offset][0];
                    two = owner.extraBytes[offset][1];
                    for (int z = (threshold + 1); z < altRows.length; z++) {
                        if (one == altRows[z][0]) {
                            cells.addValue((short) startT, (short) ((z + two) - 3));
                            break;
                        }
                    }
                }
            }
        }
    }

    protected void buildCellMap(ShortMultiMap objects, int threshold) {
        short[] keys = objects.keys;
        map.dirtyCells.clear();
        for (short k = 0; k < objects.size; k++) {
            // With threshold 10, keys 5 and 13, and pair 3 equal to (7, 2), key 5 gets track 1 and
            // row 0 as (4, 0), while key 13 gets track 2 and row 1 as (6, 2).
            int occurrence = keys[k] - 1;
            int startTile = occurrence;
            int linkTile = 0;
            if (occurrence >= threshold) {
                int offset = occurrence - threshold + 1;
                if (map.extraBytes != null && offset < map.extraBytes.length) {
                    startTile = map.extraBytes[offset][0] - 1;
                    linkTile = map.extraBytes[offset][1];
                }
            }
            // The track index is a byte, so sizes above 127 wrap negative and index altCells out
            // of range.
            // The slot numbers are one-based source positions, and each row gets the remapped cell
            // and level, or the raw cell with level 0.
            byte trackIndex = (byte) (k + 1);
            map.dirtyCells.addValue(keys[k], (short) trackIndex);
            map.altCells[trackIndex - 1][0] = (byte) startTile;
            map.altCells[trackIndex - 1][1] = (byte) linkTile;
        }
    }

    /**
     * Tests key greater than threshold, the same rule buildSpanCells uses when filling its arrays,
     * so the result fits that method's length argument.
     */
    protected int countAbove(ShortMultiMap objects, int threshold) {
        int count = 0;
        short[] keys = objects.keys;
        for (short idx = 0; idx < objects.size; idx++) {
            // Keys are one-based, so a key counts only when key - 1 is at least threshold.
            if ((keys[idx] - 1) >= threshold) {
                count++;
            }
        }
        return count;
    }
}
