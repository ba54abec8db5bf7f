package com.quarotix.j2me.games.engine;

/**
 * Per-layer arrays are indexed [layer][index]. allocate sizes the outer level, and allocateRow
 * must run before an index inside a layer is used.
 */
public abstract class TileMap2 extends Entity {
   public long tick;
   public int maxValue = 0;
   public int maxHeight = 0;
   public int cachedCount = 0;
   public int cachedIndex = 0;
   public int phase = 0;
   public byte direction;
   public byte anchor;
   public short[] widths;
   public short[] layerOffsets;
   public short[] layerSpeeds;
   public short[][] heights;
   public short[][] values;
   public int[][] counts;
   public byte[][] kinds;
   public int[][] sources;
   public byte[][] masks;
   public int[][] totals;
   public byte[][] tags;
   public int[] scale;
   public short[][][][] frameData;
   public int[][] timings;
   public byte[][][] weights;
   public short[][][] extras;
   public short originX;
   public short originY;
   public int[] minBounds;
   public int[] maxBounds;
   public byte mode;
   public short[] pivot;
   public short[] delta;
   public byte selectedLayer;
   public long lastUpdate;
   public int[][] percents;

   public TileMap2() {
      this.tick = 0L;
      this.direction = 0;
      this.anchor = -1;
      this.widths = null;
      this.layerOffsets = null;
      this.layerSpeeds = null;
      this.heights = (short[][])null;
      this.values = (short[][])null;
      this.counts = (int[][])null;
      this.kinds = (byte[][])null;
      this.sources = (int[][])null;
      this.masks = (byte[][])null;
      this.totals = (int[][])null;
      this.tags = (byte[][])null;
      this.scale = new int[2];
      this.frameData = (short[][][][])null;
      this.timings = (int[][])null;
      this.weights = (byte[][][])null;
      this.extras = (short[][][])null;
      this.originX = 0;
      this.originY = 0;
      this.minBounds = new int[2];
      this.maxBounds = new int[2];
      this.mode = 0;
      this.pivot = new short[2];
      this.delta = new short[2];
      this.selectedLayer = 0;
      this.lastUpdate = 0L;
      this.percents = (int[][])null;
      this.allocate(1);
   }

   public TileMap2(int layerCount) {
      this.tick = 0L;
      this.direction = 0;
      this.anchor = -1;
      this.widths = null;
      this.layerOffsets = null;
      this.layerSpeeds = null;
      this.heights = (short[][])null;
      this.values = (short[][])null;
      this.counts = (int[][])null;
      this.kinds = (byte[][])null;
      this.sources = (int[][])null;
      this.masks = (byte[][])null;
      this.totals = (int[][])null;
      this.tags = (byte[][])null;
      this.scale = new int[2];
      this.frameData = (short[][][][])null;
      this.timings = (int[][])null;
      this.weights = (byte[][][])null;
      this.extras = (short[][][])null;
      this.originX = 0;
      this.originY = 0;
      this.minBounds = new int[2];
      this.maxBounds = new int[2];
      this.mode = 0;
      this.pivot = new short[2];
      this.delta = new short[2];
      this.selectedLayer = 0;
      this.lastUpdate = 0L;
      this.percents = (int[][])null;
      this.allocate(layerCount);
   }

   private void allocate(int layerCount) {
      this.weights = new byte[layerCount][][];
      this.extras = new short[layerCount][][];
      this.frameData = new short[layerCount][][][];
      this.timings = new int[layerCount][];
      this.counts = new int[layerCount][];
      this.kinds = new byte[layerCount][];
      this.sources = new int[layerCount][];
      this.masks = new byte[layerCount][];
      this.totals = new int[layerCount][];
      this.percents = new int[layerCount][];
      this.tags = new byte[layerCount][];
      this.cachedCount = 0;
      this.cachedIndex = 0;
      this.layerOffsets = new short[layerCount];
      this.layerSpeeds = new short[layerCount];
      this.heights = new short[layerCount][];
      this.values = new short[layerCount][];
      // state 1 marks the arrays as allocated.
      this.state = 1;
   }

   public Component createBehaviour() {
      this.behaviour = new Wrapper((byte)1, super.createBehaviour(), this);
      return this.behaviour;
   }

   public void setHeight(int layer, int index, short height) {
      this.heights[layer][index] = height;
      // Each setter rescans every layer to keep the cached maximum exact, so it costs time
      // proportional to all entries.
      this.maxHeight = this.findMaxHeight();
   }

   public void setValue(int layer, int index, short value) {
      this.values[layer][index] = value;
      this.maxValue = this.findMaxValue();
   }

   public void allocateRow(int layer, int length) {
      this.counts[layer] = new int[length];
      this.kinds[layer] = new byte[length];
      this.sources[layer] = new int[length];
      this.masks[layer] = new byte[length];
      this.totals[layer] = new int[length];
      this.percents[layer] = new int[length];
      this.tags[layer] = new byte[length];
      this.frameData[layer] = new short[length][][];
      this.timings[layer] = new int[length];
      this.heights[layer] = new short[length];
      this.values[layer] = new short[length];
      this.weights[layer] = new byte[length][];
   }

   public void allocateFrames(int layer, int index, int frameCount) {
      this.counts[layer][index] = frameCount;
      // Every frame starts with weight 1. Frame data arrays are left null until they are filled.
      this.frameData[layer][index] = new short[frameCount][];
      this.weights[layer][index] = new byte[frameCount];

      for(int i = 0; i < frameCount; ++i) {
         this.weights[layer][index][i] = 1;
      }

   }

   public int getCount(int layer, int index) {
      return this.counts[layer][index];
   }

   // Each part occupies 7 consecutive shorts
   public void setFrameData(int layer, int index, int frame, int part, short[] data) {
      // The target frame array must be already allocated and hold at least (part + 1) * 7 shorts.
      System.arraycopy(data, 0, this.frameData[layer][index][frame], part * 7, 7);
   }

   public void setFrame(int layer, int index, int frame, int part, short v0, short v1, short v2, short v3, short v4, short v5, byte v6) {
      this.frameData[layer][index][frame][part * 7 + 0] = v0;
      this.frameData[layer][index][frame][part * 7 + 1] = v1;
      this.frameData[layer][index][frame][part * 7 + 2] = v2;
      this.frameData[layer][index][frame][part * 7 + 3] = v3;
      this.frameData[layer][index][frame][part * 7 + 4] = v4;
      this.frameData[layer][index][frame][part * 7 + 5] = v5;
      this.frameData[layer][index][frame][part * 7 + 6] = (short)v6;
   }

   public void clear() {
      this.layerOffsets = null;
      this.layerSpeeds = null;
      this.heights = (short[][])null;
      this.values = (short[][])null;
      this.counts = (int[][])null;
      this.sources = (int[][])null;
      this.masks = (byte[][])null;
      this.totals = (int[][])null;
      this.percents = (int[][])null;
      this.tags = (byte[][])null;
      this.scale = null;
      this.frameData = (short[][][][])null;
      this.weights = (byte[][][])null;
   }

   public void computePercents(int total) {
      int layerCount = this.percents.length;

      for(int i = 0; i < layerCount; ++i) {
         int length = this.percents[i].length;

         for(int j = 0; j < length; ++j) {
            // total must be nonzero. 100 * totals can overflow for totals above about 21 million;
            // totals 3 and total 8 give 37.
            int percent = 100 * this.totals[i][j] / total;
            this.percents[i][j] = percent;
         }
      }

   }

   protected int findMaxValue() {
      // The maximum starts at 0, so all-negative or missing data gives 0.
      short max = 0;
      if (this.values != null) {
         int layerCount = this.values.length;

         for(int i = 0; i < layerCount; ++i) {
            if (this.values[i] != null) {
               int length = this.values[i].length;

               for(int j = 0; j < length; ++j) {
                  if (max < this.values[i][j]) {
                     max = this.values[i][j];
                  }
               }
            }
         }
      }

      return max;
   }

   protected int findMaxHeight() {
      short max = 0;
      if (this.heights != null) {
         int layerCount = this.heights.length;

         for(int i = 0; i < layerCount; ++i) {
            if (this.heights[i] != null) {
               int length = this.heights[i].length;

               for(int j = 0; j < length; ++j) {
                  if (max < this.heights[i][j]) {
                     max = this.heights[i][j];
                  }
               }
            }
         }
      }

      return max;
   }

   // Maps a slot to the frame owning it, each frame taking as many slots as its weight
   protected byte findFrameIndex(byte layer, byte index, byte slot) {
      // The sum is kept in a byte, so weights adding up to more than 127 overflow.
      byte total = 0;
      byte frameCount = (byte)this.weights[layer][index].length;

      for(int i = 0; i < frameCount; ++i) {
         total += this.weights[layer][index][i];
      }

      byte counted = 0;
      byte frame = 0;

      // Weights 2,0,1 map slots 0 and 1 to frame 0 and slot 2 to frame 2. A slot past the total
      // returns -1.
      while(counted < total) {
         int weight;
         if ((weight = this.weights[layer][index][frame]) == 0) {
            ++frame;
            continue;
         }

         while(weight > 0) {
            if (counted == slot) {
               return frame;
            }

            ++counted;
            if (--weight == 0) {
               ++frame;
            }
         }
      }

      return -1;
   }

   public abstract void render(Object g, int x, int y, int w, int h, int flags);

   public abstract void drawLayer(Object g, int x, int y);

   public boolean tryMove(TileMap2[] targets, int index, short layer, boolean firstFlag, boolean secondFlag, boolean thirdFlag, ValueListener listener) {
      Wrapper wrapper = (Wrapper) this.behaviour;
      return wrapper.clearLayers(targets, index, layer, firstFlag, secondFlag, thirdFlag, listener);
   }

   public abstract void setLayer(short layer);

   public abstract Object createCell(byte layer, byte index, byte frame);
}
