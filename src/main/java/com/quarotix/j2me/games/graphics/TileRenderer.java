/*
 * Builds the packed tile image for a sprite layer. prepareLayers loads the sheet named by the
 * layer's stateFlags and records each tile's source offset. It then fills altCells with one (tile,
 * flip) pair per used row, using the builder for the chosen mode. composeFrame copies the needed
 * tiles into a one-tile-wide vertical strip and renumbers altCells to point into that strip.
 * remapTiles runs only after the new image exists, so composeFrame must come first; dest.image and
 * altCells are the state the steps share.
 */
package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Container;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.ShortMultiMap;
import com.quarotix.j2me.games.engine.TileMapReader;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Unified Image Assembly for Tiled Graphics.
 * <p>
 * Builds final sprite-sheets by loading source atlases and mapping used tile indices into
 * a new compact layout. Supports memory-saving optimizations like tile flipping and duplicate detection.
 */
public class TileRenderer extends TileMapReader {
    /**
     * Constructs a loader for sprite layers.
     */
    public TileRenderer(Container state, SpriteLayer sprite) {
        super(state, sprite);
    }

    /**
     * Loads the source atlas and builds the packed tile image for the given mode.
     */
    protected void prepareLayers(ShortMultiMap rows, byte originFlags, byte optLevel) throws IOException {
        // Any mode other than 1 to 4 is treated as 2, so the switch below only ever sees 1, 2, 3 or
        // 4.
        if (originFlags < 1 || originFlags > 4) {
            originFlags = 2;
        }
        SpriteLayer dest = (SpriteLayer) this.map;

        // Load the image..
        dest.image = Image.createImage(ResourceStore.getInstance().openStream(dest.stateFlags, false));
        int width = dest.image.getWidth();
        int height = dest.image.getHeight();
        // Integer division drops partial tiles at the right and bottom edges; a 64x32 sheet with
        // 16x16 tiles gives 4 * 2 = 8 cells.
        byte totalCells = (byte) (width / dest.tileWidth * (height / dest.tileHeight));
        // When the sheet holds no whole tile, nothing else runs and dest.image stays the sheet as
        // loaded.
        if (totalCells > 0) {
            short[] rowKeys = rows.keys;
            int numRows = rows.size;
            // The last key is taken as the largest row, which sizes altCells in modes 3 and 4.
            // rows must not be empty, or this index is -1 and throws.
            short maxRow = rowKeys[numRows - 1];
            // Get an array for precomputed image offsets.
            dest.extraCells = computeCells(width, height);
            short[][] spans = null;
            switch (originFlags) {
                case 1:
                    // Mode 1 sizes the table at four entries per cell plus one, so 8 cells give 33
                    // rows.
                    dest.altCells = new byte[(totalCells * 4) + 1][2];
                    buildRowLinks(rows, totalCells);
                    break;
                case 2:
                    dest.altCells = new byte[rows.size][2];
                    buildCellMap(rows, totalCells);
                    break;
                case 3:
                case 4:
                    // Every row starts as -1, so rows the builders leave untouched count as unused
                    // in composeFrame.
                    dest.altCells = new byte[maxRow + 1][2];
                    for (int i = 0; i < dest.altCells.length; i++) {
                        dest.altCells[i][0] = -1;
                        dest.altCells[i][1] = -1;
                    }
                    int gapCount = countAbove(rows, totalCells);
                    // Spans are built only in mode 3 and only when countAbove finds some.
                    // Otherwise the plain cell map is built and the mode becomes 4, so spans stays
                    // null; composeFrame does not read spans in mode 4.
                    if (originFlags != 4 && gapCount > 0) {
                        spans = buildSpanCells(rows, totalCells, optLevel, gapCount);
                        break;
                    } else {
                        buildCellMap(rows, totalCells);
                        originFlags = 4;
                        break;
                    }
            }
            // Replaces the loaded sheet with the composed strip before tiles are remapped against
            // it.
            // The layout grid is renumbered in place here, so the cells must be remapped only after
            // the new image exists.
            dest.image = composeFrame(dest.altCells, originFlags, spans);
            System.gc();
            remapTiles(dest.dirtyCells);
            System.gc();
        }
    }

    /**
     * Generates the final packed image buffer.
     * Builds a one-tile-wide vertical strip holding each needed tile once and rewrites cellMap so
     * slot 0 holds the new row and slot 1 is 0. Mode 1 returns the sheet unchanged.
     */
    private Image composeFrame(byte[][] cellMap, byte originFlags, short[][] spans) {
        Image result = null;
        SpriteLayer dest = (SpriteLayer) this.map;
        // origY is the y in the output strip where the next tile is written; it grows by one tile
        // height per copy.
        int origY = 0;
        switch (originFlags) {
            case 1:
                result = dest.image;
                System.gc();
                break;
            case 2:
            case 3:
            case 4:
                // absRefs maps a source tile to the rows that draw it only flipped. A tile that
                // some row also draws unflipped is left out, because its unflipped copy is placed
                // anyway; absCount counts the distinct keys.
                ShortMultiMap absRefs = new ShortMultiMap(true, false);
                int directCount = 0;
                int absCount = 0;
                int rawCount = 0;
                boolean targeted = false;
                for (short i = 0; i < cellMap.length; i = (short) (i + 1)) {
                    // Entries with a nonzero transform or no source are counted separately from
                    // plain untransformed cells.
                    // Column 1 of a row is its flip code; 0 means the tile is drawn unflipped, and -1 in
                    // column 0 means the row is unused.
                    if (cellMap[i][1] != 0 || cellMap[i][0] == -1) {
                        if (cellMap[i][0] != -1) {
                            rawCount++;
                            for (int k = 0; k < cellMap.length; k++) {
                                if (cellMap[k][0] == cellMap[i][0] && cellMap[k][1] == 0) {
                                    targeted = true;
                                }
                            }
                            if (!targeted) {
                                if (!absRefs.containsKey(cellMap[i][0])) {
                                    absCount++;
                                }
                                absRefs.addValue(cellMap[i][0], i);
                            }
                            // targeted is declared outside the loop, so it must be cleared before
                            // the next row is checked.
                            targeted = false;
                        }
                    } else {
                        directCount++;
                    }
                }
                int dstHeight = 0;
                switch (originFlags) {
                    case 2:
                        // Mode 2 gives every flipped row its own copy after the unflipped tiles;
                        // with 5 unflipped and 3 flipped rows, the strip is 8 tiles tall.
                        dstHeight = (directCount + rawCount) * dest.tileHeight;
                        break;
                    case 3:
                        // A row found as the first value of a span entry with a matching second
                        // value is removed from absRefs, and a key left with no rows lowers
                        // absCount. The strip then holds the unflipped tiles, one tile per
                        // remaining key, and one tile per span.
                        short[] absKeys = absRefs.keys;
                        for (int m = 0; m < absRefs.size; m++) {
                            short[] absRefPool = absRefs.getValues(absKeys[m]);
                            for (int n = 0; n < absRefPool.length; n++) {
                                for (int per = 0; per < spans.length; per++) {
                                    if (spans[per][0] == absRefPool[n] && spans[per][1] == cellMap[absKeys[m]][1]) {
                                        absRefs.removeValue(absKeys[m], absRefPool[n]);
                                        if (!absRefs.containsKey(absKeys[m])) {
                                            absCount--;
                                        }
                                    }
                                }
                            }
                        }
                        dstHeight = (directCount + absCount + spans.length) * dest.tileHeight;
                        break;
                    case 4:
                        // Mode 4 holds the unflipped tiles plus one unflipped copy of each
                        // only-flipped source tile.
                        dstHeight = (directCount + absCount) * dest.tileHeight;
                        break;
                }
                AlphaBuffer output = new AlphaBuffer();
                output.allocate(dest.tileWidth, dstHeight);
                // relRow counts the tiles placed so far and is the new tile number written into
                // cellMap.
                byte relRow = 0;
                // Copy the untransformed cells first, renumbering their rows
                for (int k = 0; k < cellMap.length; k++) {
                    byte sourceTile = cellMap[k][0];
                    byte transform = cellMap[k][1];
                    if (transform == 0 && sourceTile != -1) {
                        // Modes 3 and 4 give every row drawing sourceTile the new number; mode 2
                        // renumbers only unflipped rows, because its flipped rows get their own
                        // copies below. For example, tile 5 placed as the strip's third tile turns
                        // 5 into 2 in those rows.
                        if (relRow != sourceTile) {
                            // Renumber tile IDs to maintain sequential mapping in the new image
                            for (int p = 0; p < cellMap.length; p++) {
                                if (cellMap[p][0] == sourceTile) {
                                    if (originFlags != 2) {
                                        cellMap[p][0] = relRow;
                                    } else if (cellMap[p][1] == 0) {
                                        cellMap[p][0] = relRow;
                                    }
                                }
                            }
                        }
                        // sourceTile was read before renumbering, so it still indexes the loaded
                        // sheet's offsets.
                        int srcX = dest.extraCells[sourceTile][0];
                        int srcY = dest.extraCells[sourceTile][1];
                        output.blendInto(dest.image, srcX, srcY, dest.tileWidth, dest.tileHeight, 0, origY, transform, (byte) 100);
                        origY += dest.tileHeight;
                        relRow++;
                    }
                }
                switch (originFlags) {
                    case 2:
                        for (short k = 0; k < cellMap.length; k++) {
                            if (cellMap[k][1] != 0 && cellMap[k][0] != -1) {
                                int sourceTile = cellMap[k][0];
                                byte transform = cellMap[k][1];
                                int srcX = dest.extraCells[sourceTile][0];
                                int srcY = dest.extraCells[sourceTile][1];
                                output.blendInto(dest.image, srcX, srcY, dest.tileWidth, dest.tileHeight, 0, origY, transform, (byte) 100);
                                // The copy already has the flip applied, so the row now points at
                                // it with flip code 0.
                                cellMap[k][0] = relRow;
                                cellMap[k][1] = 0;
                                origY += dest.tileHeight;
                                relRow++;
                            }
                        }
                        break;
                    case 3:
                        short[] absKeys2 = absRefs.keys;
                        for (int m = 0; m < absRefs.size; m++) {
                            byte absRow = (byte) absKeys2[m];
                            // An only-flipped tile is copied unflipped and every row using it
                            // takes the new number. Those rows keep their flip code in column 1,
                            // so the flip is applied at draw time.
                            output.blendInto(dest.image, dest.extraCells[absRow][0], dest.extraCells[absRow][1], dest.tileWidth, dest.tileHeight, 0, origY, 0, (byte) 100);
                            short[] absRefPool = absRefs.getValues(absRow);
                            for (int per = 0; per < absRefPool.length; per++) {
                                cellMap[absRefPool[per]][0] = relRow;
                            }
                            origY += dest.tileHeight;
                            relRow++;
                        }
                        System.gc();
                        if (originFlags == 3) {
                            for (int rem = 0; rem < spans.length; rem++) {
                                // Each span entry names a cellMap row and a source tile. The tile
                                // is copied with that row's flip applied, and the row then points
                                // at the copy with flip code 0.
                                short cell = spans[rem][0];
                                byte tileRow = (byte) spans[rem][1];
                                byte transform = cellMap[cell][1];
                                int srcX = dest.extraCells[tileRow][0];
                                int srcY = dest.extraCells[tileRow][1];
                                output.blendInto(dest.image, srcX, srcY, dest.tileWidth, dest.tileHeight, 0, origY, transform, (byte) 100);
                                cellMap[cell][0] = relRow;
                                cellMap[cell][1] = 0;
                                origY += dest.tileHeight;
                                relRow++;
                            }
                            break;
                        }
                        break;
                    case 4:
                        short[] absKeys3 = absRefs.keys;
                        for (int m = 0; m < absRefs.size; m++) {
                            byte absRow = (byte) absKeys3[m];
                            output.blendInto(dest.image, dest.extraCells[absRow][0], dest.extraCells[absRow][1], dest.tileWidth, dest.tileHeight, 0, origY, 0, (byte) 100);
                            short[] absRefPool = absRefs.getValues(absRow);
                            for (int per = 0; per < absRefPool.length; per++) {
                                cellMap[absRefPool[per]][0] = relRow;
                            }
                            origY += dest.tileHeight;
                            relRow++;
                        }
                        System.gc();
                        break;
                }

                System.gc();
                absRefs.clear();
                absRefs = null;
                // The sheet reference is dropped before toImage, so the sheet can be collected
                // while the strip image is created. prepareLayers stores the returned image back
                // into dest.image.
                dest.image = null;
                System.gc();
                result = (Image) output.toImage();
                output.release();
                output = null;
                System.gc();
                break;
        }

        // result is null only for a mode outside 1 to 4, which prepareLayers rules out.
        return result;
    }
}
