/*
 * Holds animation data for tile layers: for each layer and cell a tile id and flag, frame timing,
 * and per-frame lists of tile rectangles of seven shorts each. A layer is built with
 * allocateCells, then allocateFrames per cell, and each frame's short array must be assigned
 * before setCellData or setCellFields write into it. setTileId and setTileFlag keep maxTileId and
 * maxTileFlag current by rescanning all layers. Drawing and cell creation are left to subclasses,
 * and collision checks go to the StreamReader state.
 */
package com.quarotix.j2me.games.engine;

/**
 * Layers and cells are stored per layer; every per-cell array of a layer has the size given to
 * allocateCells.
 * Per-layer arrays are indexed [layer][index]. allocate sizes the outer level, and allocateCells
 * must run before an index inside a layer is used.
 */
public abstract class TileLayer extends EntityList
{
    public long lastTick = 0;
    public int maxTileFlag = 0;
    public int maxTileId = 0;
    public int startRow = 0;
    public int startColumn = 0;
    public int columnCount = 0;
    public byte animMode = 0;
    public byte layerIndex = -1;
    public short[] layerWidths = null;
    public short[] layerX = null;
    public short[] layerY = null;
    public short[][] tileIds = null;
    public short[][] tileFlags = null;
    public int[][] frameCounts = null;
    public byte[][] frameTypes = null;
    public int[][] frameDelays = null;
    public byte[][] frameFlags = null;
    public int[][] frameTimes = null;
    public byte[][] frameMasks = null;
    public int[] bounds = new int[2];
    /**
     * Indexed [layer][cell][frame], then a flat array holding seven shorts per tile in the order
     * setCellFields writes.
     */
    public short[][][][] cellFrames = null;
    public int[][] cellCounts = null;
    /**
     * Indexed [layer][cell][frame]: how many steps each frame lasts; findFrameIndex skips frames
     * whose count is 0.
     */
    public byte[][][] cellDurations = null;
    public short[][][] cellIds = null;
    public short pivotX = 0;
    public short pivotY = 0;
    public int[] cellPosition = new int[2];
    public int[] cellSize = new int[2];
    public byte cellState = 0;
    public short[] pixelPosition = new short[2];
    public short[] pixelSize = new short[2];
    public byte cellFlag = 0;
    public long elapsed = 0;
    /**
     * Filled by computePercents from frameTimes.
     */
    public int[][] percentDone = null;
    
    public TileLayer()
    {
        // One layer when no count is given.
        allocate(1);
    }
    
    public TileLayer(int layers)
    {
        allocate(layers);
    }
    
    private void allocate(int maxLayers)
    {
        // Only outer arrays of length maxLayers are made; every inner array stays null until
        // allocateCells, and each cell's frames until allocateFrames.
        cellDurations = new byte[maxLayers][][];
        cellIds = new short[maxLayers][][];
        cellFrames = new short[maxLayers][][][];
        cellCounts = new int[maxLayers][];
        frameCounts = new int[maxLayers][];
        frameTypes = new byte[maxLayers][];
        frameDelays = new int[maxLayers][];
        frameFlags = new byte[maxLayers][];
        frameTimes = new int[maxLayers][];
        percentDone = new int[maxLayers][];
        frameMasks = new byte[maxLayers][];
        startRow = 0;
        startColumn = 0;
        layerX = new short[maxLayers];
        layerY = new short[maxLayers];
        tileIds = new short[maxLayers][];
        tileFlags = new short[maxLayers][];
        kind = (byte)1;
    }
    
    public Container createState()
    {
        // The inherited reader becomes the second argument of a new type-1 StreamReader, and
        // checkCollision casts state back to StreamReader.
        state = new StreamReader((byte)1, super.createState(), this);
        return state;
    }
    
    public void setTileId(int layer, int tile, short tileId)
    {
        tileIds[layer][tile] = tileId;
        // Rescans every layer on each call, so lowering the largest id also lowers maxTileId; cost
        // grows with the total cell count.
        maxTileId = findMaxTileId();
    }
    
    public void setTileFlag(int layer, int tile, short flag)
    {
        tileFlags[layer][tile] = flag;
        // Same rescan as setTileId, over tileFlags.
        maxTileFlag = findMaxTileFlag();
    }
    
    public void allocateCells(int layer, int cellCount)
    {
        // Replaces every cell array of this layer, dropping earlier ids, flags and frames; frame
        // counts restart at 0.
        frameCounts[layer] = new int[cellCount];
        frameTypes[layer] = new byte[cellCount];
        frameDelays[layer] = new int[cellCount];
        frameFlags[layer] = new byte[cellCount];
        frameTimes[layer] = new int[cellCount];
        percentDone[layer] = new int[cellCount];
        frameMasks[layer] = new byte[cellCount];
        cellFrames[layer] = new short[cellCount][][];
        cellCounts[layer] = new int[cellCount];
        tileIds[layer] = new short[cellCount];
        tileFlags[layer] = new short[cellCount];
        cellDurations[layer] = new byte[cellCount][];
    }
    
    public void allocateFrames(int layer, int cell, int frameCount)
    {
        frameCounts[layer][cell] = frameCount;
        // The frame arrays are left null; getFrameCount returns the count stored just above.
        cellFrames[layer][cell] = new short[frameCount][];
        cellDurations[layer][cell] = new byte[frameCount];
        for(int x = 0; x < frameCount; x++)
        {
            // Every frame starts one step long, so findFrameIndex maps step n to frame n until
            // durations change.
            cellDurations[layer][cell][x] = (byte)1;
        }
    }
    
    public int getFrameCount(int layer, int cell)
    {
        return frameCounts[layer][cell];
    }
    
    public void setCellData(int layer, int cell, int frame, int tile, short[] data)
    {
        // Each tile takes 7 shorts in order x, y, width, height, u, v, o; data must hold at least
        // 7 values.
        // The target frame array must be already allocated and hold at least (tile + 1) * 7 shorts.
        System.arraycopy(data, 0, cellFrames[layer][cell][frame], tile * 7, 7);
    }
    
    public void setCellFields(int layer, int cell, int frame, int tile, short x,
                              short y, short width, short height, short u, short v, byte o)
    {
        cellFrames[layer][cell][frame][tile * 7 + 0] = x;
        cellFrames[layer][cell][frame][tile * 7 + 1] = y;
        cellFrames[layer][cell][frame][tile * 7 + 2] = width;
        cellFrames[layer][cell][frame][tile * 7 + 3] = height;
        cellFrames[layer][cell][frame][tile * 7 + 4] = u;
        cellFrames[layer][cell][frame][tile * 7 + 5] = v;
        // o is widened from byte to short; the layout matches setCellData.
        cellFrames[layer][cell][frame][tile * 7 + 6] = o;
    }
    
    /**
     * After this the outer arrays are null, so allocateCells, setTileId and computePercents cannot
     * run until they are assigned again; maxTileId and maxTileFlag keep their old values.
     */
    public void reset()
    {
        layerX = null;
        layerY = null;
        tileIds = null;
        tileFlags = null;
        frameCounts = null;
        frameDelays = null;
        frameFlags = null;
        frameTimes = null;
        percentDone = null;
        frameMasks = null;
        bounds = null;
        cellFrames = null;
        cellDurations = null;
    }
    
    public abstract void setFrame(short newFrame);
    
    //convert the frame times of every cell into percents of the given cycle length
    public void computePercents(int cycleLength)
    {
        // cycleLength must not be 0; division truncates, so a frame time of 333 in a cycle of 1000
        // gives 33, and 100 * frameTimes overflows once a time exceeds 21474836. Every layer needs
        // allocateCells first, as its length is read without a null check.
        int layers = percentDone.length;
        for(int x = 0, y = 0, cells = 0, percent = 0; x < layers; x++)
        {
            cells = percentDone[x].length;
            for(y = 0; y < cells; y++)
            {
                percent = (100 * frameTimes[x][y]) / cycleLength;
                percentDone[x][y] = percent;
            }
        }
    }
    
    /**
     * Starts at 0, so empty or all-negative flags give 0; layers not yet allocated are skipped.
     */
    protected int findMaxTileFlag()
    {
        short maxTile = 0;
        if(tileFlags != null)
        {
            for(int layer = 0, tile = 0,
                            layers = tileFlags.length, tiles = 0; layer < layers; layer++)
            {
                if(tileFlags[layer] != null)
                {
                    tiles = tileFlags[layer].length;
                    for(tile = 0; tile < tiles; tile++)
                    {
                        if(maxTile < tileFlags[layer][tile])
                            maxTile = tileFlags[layer][tile];
                    }
                }
            }
        }
        return maxTile;
    }
    
    /**
     * Works like findMaxTileFlag over tileIds.
     */
    protected int findMaxTileId()
    {
        short maxTile = 0;
        if(tileIds != null)
        {
            for(int layer = 0, tile = 0,
                            layers = tileIds.length, tiles = 0; layer < layers; layer++)
            {
                if(tileIds[layer] != null)
                {
                    tiles = tileIds[layer].length;
                    for(tile = 0; tile < tiles; tile++)
                    {
                        if(maxTile < tileIds[layer][tile])
                            maxTile = tileIds[layer][tile];
                    }
                }
            }
        }
        return maxTile;
    }
    
    /**
     * Returns the frame whose run of steps contains step, each frame taking as many steps as its
     * duration; with durations {2, 0, 3}, steps 0 and 1 give frame 0, steps 2 to 4 give frame 2,
     * and step 5 or a negative step gives -1.
     */
    protected byte findFrameIndex(byte layer, byte cell, byte step)
    {
        // The total and the step count are ints, so durations may add up to more than 127.
        int frames = 0;
        byte durationLength = (byte)cellDurations[layer][cell].length;
        for(byte x = 0; x < durationLength; x++)
        {
            frames += cellDurations[layer][cell][x];
        }
        int z = 0;
        byte frame = 0;
        while(z < frames)
        {
            //retrieve duration
            byte duration = cellDurations[layer][cell][frame];
            // A zero duration takes no steps, so its frame is passed over without matching any
            // step.
            if(duration == 0)
            {
                frame++;
                continue;
            }
            else
            {
                //check every delta copy
                while(duration > 0)
                {
                    if(z == step)
                    {
                        return frame;
                    }
                    z++;
                    duration--;
                    if(duration == 0)
                    {
                        // The frame advances only when its duration is used up, so z and frame
                        // stay in step.
                        frame++;
                    }
                }
            }
        }
        return -1;
    }
    
    public abstract void drawCell(Object destGraphics, int row, int col, int step, int x, int y);
    
    public abstract void drawLayer(Object destGraphics, int x, int y);
    
    public abstract Object createCell(byte frameType, byte animMode, byte layerIndex);
    
    public boolean checkCollision(TileLayer[] layers, int layerCount,
                                  short frame, boolean onlyTile, boolean onlySprite, boolean clear, Listener listener)
    {
        // state must be the StreamReader made by createState, or this cast throws
        // ClassCastException.
        return ((StreamReader)state).clearBuffers(layers, layerCount, frame,
                onlyTile, onlySprite, clear, listener);
    }
}
