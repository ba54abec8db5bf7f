package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;

public class MapLoader extends Component {
   protected TileMap map;
   private MapOverlay overlay = null;

   public MapLoader(Component parent, TileMap map) {
      super(parent);
      this.map = map;
   }

   private void initOverlay() {
      switch(this.map.priority) {
      case 4:
         this.overlay = new MapOverlay(this, this.map.shapeRenderer, this.map);
      default:
      }
   }

   /**
    * Fields are read in a fixed stream order: flags, cell width, cell height, phase, row count,
    * column count, cell grid, tile grid only when the map is active, overlay pairs, then the layer
    * mode.
    */
   protected void readData(DataInputStream stream) throws IOException {
      this.map.flags = stream.readShort();
      this.map.setCellWidth(stream.readShort());
      this.map.setCellHeight(stream.readShort());
      this.map.phase = stream.readByte();
      int rows = stream.readInt();
      int columns = stream.readInt();
      // The map is sized before the row reads because each row read fills an array that setMapSize
      // allocates.
      this.map.setMapSize(rows, columns);
      this.map.priority = this.map.priority;

      for(int row = 0; row < rows; ++row) {
         // A single read call may return fewer than columns bytes, and the returned count is not
         // checked here.
         stream.read(this.map.cellGrid[row], 0, columns);
      }

      if(this.map.active) {
         for(int row = 0; row < rows; ++row) {
            stream.read(this.map.tileGrid[row], 0, columns);
         }
      }

      int overlayCount;
      // The overlay count is read as an unsigned byte, so it runs from 0 to 255, and 0 leaves
      // overlayGrid null.
      if((overlayCount = GameObject.unsignedByte(stream.readByte())) != 0) {
         this.map.overlayGrid = new byte[overlayCount][2];

         // A byte loop counter would wrap at 127, so any overlay count above 127 never ends this
         // loop.
         for(byte index = 0; index < overlayCount; ++index) {
            this.map.overlayGrid[index][0] = stream.readByte();
            this.map.overlayGrid[index][1] = stream.readByte();
         }
      } else {
         this.map.overlayGrid = (byte[][])null;
      }

      this.map.layerMode = stream.readByte();
      // Renderers and the overlay are built last because they depend on every field read above.
      this.map.initRenderers();
      this.initOverlay();
   }

   /**
    * Returns false when onPrepare or a later step throws IOException, and true otherwise.
    */
   protected boolean prepareMap(ShortMultiMap source, byte first, byte second) {
      boolean success = true;
      this.refresh();

      try {
         this.onPrepare(source, first, second);
         this.map.tileIndices = this.gridCells(this.map.getCellCount(), this.map.getLayerCount());
         if(this.map.cellGrid != null) {
            int[] position = this.map.toScreenPos(0, 0);
            int startX = position[0];
            int startY = position[1];
            // The second sample point moves one row down if there are at least two rows, otherwise
            // one column across, and it stays at the start for a 1x1 grid.
            if(this.map.cellGrid.length > 1) {
               position = this.map.toScreenPos(1, 0);
            } else if(this.map.cellGrid[0].length > 1) {
               position = this.map.toScreenPos(0, 1);
            }

            int endX = position[0];
            int endY = position[1];
            // Steps are only built for a diagonal run, because a zero change in either axis makes
            // the line flat and no step table is needed.
            if(startX != endX && startY != endY) {
               this.map.spareBuffer = this.lineSteps(startX, startY, endX, endY);
            }
         }
      } catch (IOException e) {
         success = false;
      }

      return success;
   }

   // Top-left pixel positions of every tile, row by row
   protected short[][] gridCells(int width, int height) {
      short[][] cells = (short[][])null;
      // Partial tiles are dropped by integer division, so a width of 100 with a tile width of 32
      // gives 3 columns. A zero total returns null.
      int columns = width / this.map.tileWidth;
      int total;
      if((total = columns * (height / this.map.tileHeight)) > 0) {
         cells = new short[total][2];
         int column = 0;
         int row = 0;
         short x = 0;
         short y = 0;

         for(int index = 0; index < total; ++index) {
            cells[index][0] = x;
            cells[index][1] = y;
            ++column;
            if(column >= columns) {
               column = 0;
               ++row;
            }

            // The row and column wrap before the next position is computed, so with 3 columns the
            // index 3 gets (0, tileHeight).
            x = (short)(column * this.map.tileWidth);
            y = (short)(row * this.map.tileHeight);
         }
      }

      return cells;
   }

   // Accumulated minor-axis steps along a line, Bresenham style
   protected short[] lineSteps(int startX, int startY, int endX, int endY) {
      // The table has halfWidth + 1 entries, so a horizontal span wider than halfWidth would
      // overrun it.
      short[] steps = new short[this.map.halfWidth + 1];
      int deltaX = Math.abs(endX - startX);
      int deltaY = Math.abs(endY - startY);
      int error = 0;
      short step = 0;
      int count = Math.abs(endX - startX) + 1;

      for(int index = 0; index < count; ++index) {
         // The doubled error is compared with deltaX. With deltaX 4 and deltaY 2, the steps come
         // out as 0, 1, 1, 2, 2.
         if((error += deltaY) << 1 >= deltaX) {
            ++step;
            error -= deltaX;
         }

         steps[index] = step;
      }

      return steps;
   }

   protected int maxScroll() {
      int scroll = 0;
      switch(this.map.priority) {
      case 4:
         // For priority 4 this gives (rows - 1) * halfWidth. With 5 rows and a halfWidth of 16
         // that is 64. Any other priority gives 0.
         scroll = this.map.cellGrid.length * this.map.halfWidth - this.map.halfWidth;
      default:
         return scroll;
      }
   }

   protected void remapTiles(ShortMultiMap source) {
      for(int row = 0; row < this.map.cellGrid.length; ++row) {
         for(int column = 0; column < this.map.cellGrid[row].length; ++column) {
            byte cell;
            short[] values;
            // Cell 0 and cells with no mapping keep their value, and only the first mapped value
            // is used.
            if((cell = this.map.cellGrid[row][column]) != 0 && (values = source.getValues((short)cell)) != null) {
               this.map.cellGrid[row][column] = (byte)values[0];
            }
         }
      }

   }

   protected short[][] collectRows(ShortMultiMap source, int base, int limit, int count) {
      short[][] rows = (short[][])null;
      int size = source.size;
      // The limit is capped at count so the rows array never holds more entries than there are
      // matching keys.
      if(limit > count) {
         limit = count;
      }

      if(count > 0) {
         rows = new short[limit][2];
         short[] keys = new short[count];
         short[] values = new short[count];
         short[] sourceKeys = source.keys;
         int found = 0;

         for(int index = 0; index < size; ++index) {
            if(sourceKeys[index] > base) {
               keys[found] = sourceKeys[index];
               values[found] = source.getValues(sourceKeys[index])[0];
               ++found;
            }
         }

         // The values and keys are sorted together in ascending order, and the loop below takes
         // the top limit entries from the end.
         GameObject.insertionSort(values, keys, 0, count);
         int last = count - 1;
         int filled = 0;

         for(int index = last; index > last - limit; --index) {
            rows[filled][0] = keys[index];
            int overlayIndex;
            // Entries whose overlay index falls outside overlayGrid are skipped, which leaves
            // their rows slot unfilled and reused.
            if((overlayIndex = (short)(keys[index] - 1) - base + 1) < this.map.overlayGrid.length) {
               rows[filled][1] = (short)(this.map.overlayGrid[overlayIndex][0] - 1);
               ++filled;
            }
         }

         this.fillTileRows(source, base);
         short[] pendingKeys = this.map.pendingCells.keys;

         for(int index = 0; index < this.map.pendingCells.size; ++index) {
            for(int row = 0; row < rows.length; ++row) {
               if(pendingKeys[index] == rows[row][0]) {
                  // The row keys are replaced with the pending slot numbers minus one, which
                  // fillTileRows assigns from zero.
                  rows[row][0] = (short)(this.map.pendingCells.getValues(pendingKeys[index])[0] - 1);
                  break;
               }
            }
         }
      }

      return rows;
   }

   protected void setupTiles(ShortMultiMap source, int count) {
      this.map.pendingCells.clear();

      // Rows 1 to count are numbered with their own index. The byte type limits count to 127.
      for(byte row = 1; row <= count; ++row) {
         this.map.flagGrid[row][0] = row;
      }

      byte group = 1;

      // The remaining rows come in groups of three, numbered 1 to 3
      for(int start = count + 1; start < this.map.flagGrid.length; start += 3) {
         int row = start;
         this.map.flagGrid[row][0] = group;
         this.map.flagGrid[row][1] = 1;
         ++row;
         this.map.flagGrid[row][0] = group;
         this.map.flagGrid[row][1] = 2;
         ++row;
         this.map.flagGrid[row][0] = group;
         this.map.flagGrid[row][1] = 3;
         ++group;
      }

      mapTiles(source, this.map.pendingCells, count, this.map, this.map.flagGrid);
   }

   protected static final void mapTiles(ShortMultiMap source, ShortMultiMap target, int base, TileMap map, byte[][] flagGrid) {
      short[] keys = source.keys;

      for(short index = 0; index < source.size; ++index) {
         int cell;
         int overlayIndex;
         if((cell = keys[index] - 1) >= base && (overlayIndex = cell - base + 1) < map.overlayGrid.length) {
            byte key = (byte)(cell + 1);
            byte group = map.overlayGrid[overlayIndex][0];
            byte offset = map.overlayGrid[overlayIndex][1];

            for(int row = base + 1; row < flagGrid.length; ++row) {
               if(group == flagGrid[row][0]) {
                  // The value is row + offset - 3, so an offset of 1 to 3 selects one of the three
                  // rows that follow the matching group row.
                  target.addValue((short)key, (short)(row + offset - 3));
                  break;
               }
            }
         }
      }

   }

   /**
    * This is a hook for subclasses and does nothing by default.
    */
   protected void onPrepare(ShortMultiMap source, byte first, byte second) throws IOException {
   }

   public void refresh() {
      // Width and height are read after buildTileIndex, which refreshes the pixel positions.
      this.map.offsetX = this.maxScroll();
      this.buildTileIndex();
      this.map.offsetY = this.map.getWidth();
      this.map.depth = this.map.getHeight();
      switch(this.map.priority) {
      case 4:
         if(this.overlay != null) {
            this.overlay.render();
         }
      default:
      }
   }

   protected void buildTileIndex() {
      if(this.map.cellGrid != null) {
         int rows = this.map.cellGrid.length;
         // Every row is assumed to have the length of row 0. The packed array is allocated once
         // and then reused.
         int columns = this.map.cellGrid[0].length;
         if(this.map.packedCoords == null) {
            this.map.packedCoords = new int[rows][columns];
         }

         for(int row = 0; row < rows; ++row) {
            for(int column = 0; column < columns; ++column) {
               int[] position;
               if((position = this.map.toPixelPos(column, row)) != null) {
                  this.map.packedCoords[row][column] = GameObject.packInt((short)position[0], (short)position[1]);
               }
            }
         }
      }

   }

   protected int countTilesFrom(ShortMultiMap source, int base) {
      int count = 0;
      short[] keys = source.keys;

      for(short index = 0; index < source.size; ++index) {
         // Keys are one-based, so a key counts only when key - 1 is at least base.
         if(keys[index] - 1 >= base) {
            ++count;
         }
      }

      return count;
   }

   protected void fillTileRows(ShortMultiMap source, int base) {
      short[] keys = source.keys;
      this.map.pendingCells.clear();

      for(short index = 0; index < source.size; ++index) {
         int cell = keys[index] - 1;
         byte level = 0;
         int overlayIndex;
         if(cell >= base && (overlayIndex = cell - base + 1) < this.map.overlayGrid.length) {
            cell = this.map.overlayGrid[overlayIndex][0] - 1;
            level = this.map.overlayGrid[overlayIndex][1];
         }

         // The slot numbers are one-based source positions, and each row gets the remapped cell
         // and level, or the raw cell with level 0.
         byte slot = (byte)(index + 1);
         this.map.pendingCells.addValue(keys[index], (short)slot);
         int row = slot - 1;
         this.map.flagGrid[row][0] = (byte)cell;
         this.map.flagGrid[row][1] = level;
      }

   }
}
