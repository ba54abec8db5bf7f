package com.quarotix.j2me.games.engine;

public class Pathfinder {
   protected Polygon selection;
   public Polygon hover;
   public Polygon probe;
   public Polygon footprint;
   protected TileMap map;
   private int[] lastTarget;

   public Pathfinder(TileMap map) {
      this.selection = null;
      this.hover = null;
      this.probe = null;
      this.footprint = null;
      this.map = null;
      this.lastTarget = new int[]{-1000, -1000};
      this.selection = new Polygon(4);
      this.hover = new Polygon(4);
      this.probe = new Polygon(4);
      this.footprint = new Polygon(4);
      this.map = map;
   }

   public void moveNearest(byte mode, int x, int y, int width, int height) {
      boolean found = false;
      this.setFootprint(x, y, width, height);
      // Probing starts at the cell up and left of the current one, then tries the other neighbours
      // in a fixed order; the first neighbour whose tile overlaps the footprint wins.
      this.map.screenPos[0] = this.map.cellBounds[0] - 1;
      this.map.screenPos[1] = this.map.cellBounds[1] - 1;
      this.map.getTileCorners(this.map.screenPos[0], this.map.screenPos[1], this.probe);
      // A negative column or row means the probe fell off the grid, so it is rejected even when
      // the tile corners happen to overlap.
      if (!this.footprint.intersects(this.probe) || this.map.screenPos[0] < 0 || this.map.screenPos[1] < 0) {
         this.map.screenPos[0] = this.map.cellBounds[0] + 0;
         this.map.screenPos[1] = this.map.cellBounds[1] - 1;
         this.map.getTileCorners(this.map.screenPos[0], this.map.screenPos[1], this.probe);
         if (this.footprint.intersects(this.probe) && this.map.screenPos[0] >= 0 && this.map.screenPos[1] >= 0) {
            found = true;
         } else {
            this.map.screenPos[0] = this.map.cellBounds[0] + 1;
            this.map.screenPos[1] = this.map.cellBounds[1] - 1;
            this.map.getTileCorners(this.map.screenPos[0], this.map.screenPos[1], this.probe);
            if (this.footprint.intersects(this.probe) && this.map.screenPos[0] >= 0 && this.map.screenPos[1] >= 0) {
               found = true;
            } else {
               this.map.screenPos[0] = this.map.cellBounds[0] - 1;
               this.map.screenPos[1] = this.map.cellBounds[1] + 0;
               this.map.getTileCorners(this.map.screenPos[0], this.map.screenPos[1], this.probe);
               if (this.footprint.intersects(this.probe) && this.map.screenPos[0] >= 0 && this.map.screenPos[1] >= 0) {
                  found = true;
               } else {
                  // If the footprint still covers the current cell, the remaining neighbours are
                  // not probed and found stays false, so the selection does not move.
                  this.map.getTileCorners(this.map.cellBounds[0], this.map.cellBounds[1], this.probe);
                  if (!this.footprint.intersects(this.probe)) {
                     this.map.screenPos[0] = this.map.cellBounds[0] + 1;
                     this.map.screenPos[1] = this.map.cellBounds[1] + 0;
                     this.map.getTileCorners(this.map.screenPos[0], this.map.screenPos[1], this.probe);
                     if (this.footprint.intersects(this.probe) && this.map.screenPos[0] >= 0 && this.map.screenPos[1] >= 0) {
                        found = true;
                     } else {
                        this.map.screenPos[0] = this.map.cellBounds[0] - 1;
                        this.map.screenPos[1] = this.map.cellBounds[1] + 1;
                        this.map.getTileCorners(this.map.screenPos[0], this.map.screenPos[1], this.probe);
                        if (this.footprint.intersects(this.probe) && this.map.screenPos[0] >= 0 && this.map.screenPos[1] >= 0) {
                           found = true;
                        } else {
                           this.map.screenPos[0] = this.map.cellBounds[0] + 0;
                           this.map.screenPos[1] = this.map.cellBounds[1] + 1;
                           this.map.getTileCorners(this.map.screenPos[0], this.map.screenPos[1], this.probe);
                           // This last probe does not check for negative coordinates; row is
                           // cellBounds[1] + 1, so it is only negative when cellBounds[1] is below
                           // -1.
                           if (this.footprint.intersects(this.probe)) {
                              found = true;
                           }
                        }
                     }
                  }
               }
            }
         }
      } else {
         found = true;
      }

      // screenPos holds the winning neighbour only when found is true; otherwise it keeps the last
      // rejected probe and cellBounds is left unchanged.
      if (found) {
         this.map.cellBounds[0] = this.map.screenPos[0];
         this.map.cellBounds[1] = this.map.screenPos[1];
         this.map.getTileCorners(this.map.cellBounds[0], this.map.cellBounds[1], this.selection);
      }

   }

   /**
    * Builds the footprint rectangle in map space by adding originOffset. Corners run clockwise
    * from top-left, and each setPoint takes y before x.
    */
   public void setFootprint(int x, int y, int width, int height) {
      // Coordinates are truncated to short, so sums beyond the short range wrap around.
      short left = (short)(x + this.map.originOffset[0]);
      short top = (short)(y + this.map.originOffset[1]);
      this.footprint.setPoint(0, top, left);
      this.footprint.setPoint(1, top, (short)(left + width));
      this.footprint.setPoint(2, (short)(top + height), (short)(left + width));
      this.footprint.setPoint(3, (short)(top + height), left);
   }

   /**
    * First guesses a start cell from the centred screen offset, then lets findSpot adopt that
    * offset as the new origin and settle on a cell.
    */
   public void placeAt(int col, int row, int x, int y, int width, int height) {
      this.map.screenPos = this.computeOffset(col, row, x, y, width, height);
      this.map.screenPos = this.findSpot(col, row, x, y, width, height, this.map.screenPos, true);
      this.map.cellBounds[0] = this.map.screenPos[0];
      this.map.cellBounds[1] = this.map.screenPos[1];
      this.map.getTileCorners(this.map.cellBounds[0], this.map.cellBounds[1], this.selection);
   }

   /**
    * Returns the shared map.screenPos array rather than a new one, and writes (0, 0) when col or
    * row is outside cellGrid.
    */
   private int[] computeOffset(int col, int row, int x, int y, int width, int height) {
      this.map.screenPos[0] = 0;
      this.map.screenPos[1] = 0;
      if (col >= 0 && col < this.map.cellGrid[0].length && row >= 0 && row < this.map.cellGrid.length) {
         // Halving centres the box on the tile; for example, width 40 at a tile x of 100 with
         // halfWidth 16 gives 100 - 20 + 16 = 96.
         width /= 2;
         height /= 2;
         GameObject.splitInt(this.map.packedCoords[row][col], this.map.tmpShorts, 0);
         this.map.screenPos[0] = this.map.tmpShorts[0] - width + this.map.halfWidth;
         this.map.screenPos[1] = this.map.tmpShorts[1] - height + this.map.halfHeight;
      }

      return this.map.screenPos;
   }

   /**
    * Finds the top-left-most cell in reach of (col, row) whose tile still overlaps the footprint.
    * The result is written into map.screenPos and that same array is returned.
    */
   public int[] findSpot(int col, int row, int x, int y, int width, int height, int[] origin, boolean resetOrigin) {
      // The footprint corners are saved so that a call with resetOrigin false leaves the shared
      // footprint as it found it.
      short[] savedY = new short[]{footprint.yCoords[0], footprint.yCoords[1], footprint.yCoords[2], footprint.yCoords[3]};
      short[] savedX = new short[]{footprint.xCoords[0], footprint.xCoords[1], footprint.xCoords[2], footprint.xCoords[3]};
      if (resetOrigin) {
         this.map.originOffset[0] = (short) origin[0];
         this.map.originOffset[1] = (short) origin[1];
         this.setFootprint(x, y, width, height);
      } else {
         short left = (short) (x + origin[0]);
         short top = (short) (y + origin[1]);
         this.footprint.setPoint(0, top, left);
         this.footprint.setPoint(1, top, (short) (left + width));
         this.footprint.setPoint(2, (short) (top + height), (short) (left + width));
         this.footprint.setPoint(3, (short) (top + height), left);
      }

      this.map.screenPos[0] = col;
      this.map.screenPos[1] = row;

      // Slide diagonally towards the top-left corner while the footprint still covers the tile
      boolean searching = true;
      // Each step moves one column and one row at once, and it stops at either grid edge before
      // the index can go below 0.
      while (searching && col > 0 && row > 0) {
         --col;
         --row;
         this.map.getTileCorners(col, row, this.selection);
         if (!this.footprint.intersects(this.selection)) {
            ++col;
            ++row;
            searching = false;
         }
      }

      searching = true;
      // After the diagonal slide, at least one of col and row is 0 unless the slide stopped on an
      // uncovered tile. Each of the three branches below walks along a different edge.
      if (col != 0 || row != 0) {
         if (col == 0) {
            while (searching && row != 0) {
               col += 0;
               --row;
               this.map.getTileCorners(col, row, this.selection);
               if (!this.footprint.intersects(this.selection)) {
                  col += 0;
                  // The ++row and --row cancel out, so the net step is one column to the right on
                  // the same row.
                  ++row;
                  ++col;
                  --row;
                  this.map.getTileCorners(col, row, this.selection);
                  if (this.footprint.intersects(this.selection)) {
                     // This climbs up and to the right. The guard col != 0 always holds here
                     // because col has just been incremented, so the loop ends only on an
                     // uncovered tile.
                     while (searching && col != 0) {
                        ++col;
                        --row;
                        this.map.getTileCorners(col, row, this.selection);
                        if (!this.footprint.intersects(this.selection)) {
                           --col;
                           ++row;
                           this.map.getTileCorners(col, row, this.selection);
                           searching = false;
                        }
                     }
                  } else {
                     --col;
                     ++row;
                  }

                  searching = false;
               }
            }
         } else if (row == 0) {
            while (searching && col != 0) {
               --col;
               row += 0;
               this.map.getTileCorners(col, row, this.selection);
               if (!this.footprint.intersects(this.selection)) {
                  ++col;
                  row += 0;
                  searching = false;
               }
            }
         } else {
            // This climbs up and to the right until the last column; row is not bounded below
            // here, so the tiles under the footprint must keep this loop in range.
            while (searching && col != this.map.cellGrid[0].length - 1) {
               ++col;
               --row;
               this.map.getTileCorners(col, row, this.selection);
               if (!this.footprint.intersects(this.selection)) {
                  --col;
                  ++row;
                  searching = false;
               }
            }

            // One more step is tried, first straight up and then straight left, and is taken only
            // if that tile still overlaps the footprint.
            int nextCol = col + 0;
            int nextRow = row - 1;
            this.map.getTileCorners(nextCol, nextRow, this.selection);
            if (!this.footprint.intersects(this.selection)) {
               nextCol = col - 1;
               nextRow = row + 0;
               this.map.getTileCorners(nextCol, nextRow, this.selection);
               if (this.footprint.intersects(this.selection)) {
                  col = nextCol;
                  row = nextRow;
               }
            } else {
               col = nextCol;
               row = nextRow;
            }
         }
      }

      this.map.screenPos[0] = col;
      this.map.screenPos[1] = row;
      // The selection polygon was used as a scratch probe above, so it is rebuilt from cellBounds
      // as well.
      if (!resetOrigin) {
         this.footprint.setPoint(0, savedY[0], savedX[0]);
         this.footprint.setPoint(1, savedY[1], savedX[1]);
         this.footprint.setPoint(2, savedY[2], savedX[2]);
         this.footprint.setPoint(3, savedY[3], savedX[3]);
         this.map.getTileCorners(this.map.cellBounds[0], this.map.cellBounds[1], this.selection);
      }

      return this.map.screenPos;
   }

   /**
    * Searches with a zero origin and leaves the map offsets untouched. The tiles it visits are
    * recorded into cells, and none are drawn.
    */
   public void moveTo(int x, int y, int width, int height, int col, int row, ShortMultiMap cells) {
      if (this.map.packedCoords == null) {
         this.map.ensureInitialized();
      }

      this.map.tmpInts[0] = 0;
      this.map.tmpInts[1] = 0;
      this.map.screenPos = this.findSpot(col, row, x, y, width, height, this.map.tmpInts, false);
      this.walkPath(x, y, width, height, this.map.screenPos[0], this.map.screenPos[1], this.map.tmpInts, cells, false, false, (TileMap[])null);
   }

   /**
    * Visits every cell whose tile overlaps the rectangle (left, top, width, height), given
    * relative to origin. Each row is scanned left to right, starting from startCol and startRow.
    */
   public void walkPath(int left, int top, int width, int height, int startCol, int startRow, int[] origin, ShortMultiMap cells, boolean drawTiles, boolean unusedFlag, TileMap[] layers) {
      this.lastTarget[0] = origin[0];
      this.lastTarget[1] = origin[1];
      boolean hasLayers = false;
      int layerCount = 0;
      if (layers != null) {
         hasLayers = true;
         layerCount = layers.length;

         for(int i = 0; i < layerCount; ++i) {
            layers[i].originOffset[0] = origin[0];
            layers[i].originOffset[1] = origin[1];
            // Every layer is aligned to this origin, and its dirty set is emptied before the walk
            // fills it again.
            layers[i].dirtyCells.clear();
         }
      }

      int rowStart = startCol;
      int col = startCol;
      int row = startRow;
      // packedCoords holds the x position in the high 16 bits and the y position in the low 16
      // bits (see GameObject.packInt).
      GameObject.splitInt(this.map.packedCoords[row][col], this.map.tmpShorts, 0);
      int cellX = this.map.tmpShorts[0] - origin[0];
      int cellY = this.map.tmpShorts[1] - origin[1];
      int right = left + width;
      int bottom = top + height;

      while (true) {
         // Indices are narrowed to bytes for the cell key, so columns and rows above 127 become
         // negative when used below to index cellGrid.
         byte colByte = (byte)col;
         byte rowByte = (byte)row;
         // Cell key: row in the high byte, column in the low byte
         if (cells != null) {
            // Short.MIN_VALUE is stored as the value, and the key is the only information kept.
            // For example, row 2 and col 5 give the key 0x0205.
            cells.addValue((short)((rowByte & 255) << 8 | colByte & 255), Short.MIN_VALUE);
         }

         int tile;
         // A grid value of 0 means an empty cell; stored values are tile index plus one.
         if (drawTiles && (tile = this.map.cellGrid[rowByte][colByte] - 1) >= 0) {
            this.map.fillSpan(tile, (this.map.packedCoords[rowByte][colByte] >>> 16) - this.map.originOffset[0], (short)this.map.packedCoords[rowByte][colByte] - this.map.originOffset[1]);
         }

         if (hasLayers) {
            for(int i = 0; i < layerCount; ++i) {
               if (layers[i].cellGrid[rowByte][colByte] != 0) {
                  layers[i].dirtyCells.addValue((short)((rowByte & 255) << 8 | colByte & 255), Short.MIN_VALUE);
               }

               if (layers[i].active) {
                  int cellIndex = layers[i].rowOffsets[rowByte] + colByte;
                  // For active layers, the key held in cellLists for this cell is taken back out
                  // of the dirty set after it may have been added above.
                  layers[i].dirtyCells.removeKey(layers[i].cellLists[cellIndex]);
               }
            }
         }

         ++col;
         if (col < this.map.cellGrid[0].length) {
            cellX = (this.map.packedCoords[row][col] >>> 16) - origin[0];
            cellY = (short)this.map.packedCoords[row][col] - origin[1];
         }

         // The row goes on while the next tile still starts within the right and bottom edges.
         if (cellX <= right && cellY <= bottom && col < this.map.cellGrid[0].length) {
            continue;
         }

         ++row;
         nextRow: {
            if (row < this.map.cellGrid.length) {
               // The next row may start one column further left, and does so only if that tile
               // overlaps the rectangle, because rows shift in the map projection.
               if (rowStart != 0) {
                  col = rowStart - 1;
                  int prevX = (this.map.packedCoords[row][col] >>> 16) - origin[0];
                  int prevY = (short)this.map.packedCoords[row][col] - origin[1];
                  if (prevX <= right && prevY <= bottom && prevX + this.map.tileWidth >= left && prevY + this.map.tileHeight >= top) {
                     rowStart = col;
                  } else {
                     col = rowStart;
                  }
               } else {
                  col = rowStart;
               }

               cellX = (this.map.packedCoords[row][col] >>> 16) - origin[0];
               cellY = (short)this.map.packedCoords[row][col] - origin[1];
               // If the row's first tile lies entirely left of the rectangle, the start moves
               // right until a tile overlaps. If the row's end is reached first, the search gives
               // up on that row.
               if (cellX < left && cellX + this.map.tileWidth < left && cellY >= top && cellY + this.map.tileHeight <= bottom) {
                  int cellRight;
                  int cellBottom;
                  do {
                     if (col >= this.map.cellGrid[0].length - 1) {
                        break nextRow;
                     }

                     ++col;
                     cellX = (this.map.packedCoords[row][col] >>> 16) - origin[0];
                     cellY = (short)this.map.packedCoords[row][col] - origin[1];
                     cellRight = cellX + this.map.tileWidth;
                     cellBottom = cellY + this.map.tileHeight;
                  } while(cellRight < left || cellBottom < top || cellX + this.map.tileWidth > right && cellY + this.map.tileHeight > bottom);

                  rowStart = col;
               }
            }
         }

         // The walk ends once the rows run out, or when a new row's start tile lies fully outside
         // the rectangle horizontally.
         if (row >= this.map.cellGrid.length || (cellX < left && cellX + this.map.tileWidth < left || cellX > right) && (cellY >= top && cellY + this.map.tileHeight <= bottom || cellY > bottom)) {
            return;
         }
      }
   }
}
