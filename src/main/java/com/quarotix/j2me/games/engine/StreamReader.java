package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A step that fills an object with data read from a DataInputStream.
 */
public class StreamReader extends Container {
    /** Selects which kind of target this reader fills. */
    protected byte kind;

    /** Object receiving the loaded data. */
    protected GameObjectRegistry target;

    /** Shared error message for invalid format. */
    protected final static String invalidFormatMessage = "Invalid file format";

    /**
     * Creates a reader of the given kind for the given target.
     * 
     * @param action the kind of target
     * @param makeChain the next step in the chain
     * @param reference the target
     */
    public StreamReader(byte action, Container makeChain, GameObjectRegistry reference) {
        super(makeChain);
        kind = action;
        target = reference;
    }

    /**
     * {@inheritDoc}
     */
    public boolean activate(Listener listener) {
        boolean success = true;

        // The chain runs first, so steps further down are resolved before this one. If any of them
        // fails, this step resolves nothing and the failure is returned.
        if (next != null)
            success = next.activate(listener);

        if (success) {
            // Resolve the linked entities for specific types
            // Types 2 and 4 are the only ones whose links are resolved on activation.
            // the resolve results do not affect the returned value
            switch (kind) {
            case 2: // sprite
                resolveAnimation(listener);
                break;

            case 4:
                resolveSprite(listener);
                break;
            }
        }

        return success;
    }

    /**
     * Execute the step using the given event parameters.
     * 
     * @param app event context
     * @return true if success, false otherwise
     */
    public boolean start(Listener app) {
        boolean success = true;

        // The per-kind work runs only when the base step succeeds; otherwise true is returned
        // unchanged.
        if (super.start(app)) {
            // Perform supplementary operations for specific types
            switch (kind) {
            case 1:
                int framesResult = ((TileLayer) target).frameTypes.length;

                // Clearing stops at the first row that fails, and that failure is returned.
                for (int frameIndex = 0; frameIndex < framesResult; frameIndex++) {
                    success = clearBuffers(null, 0,(short) frameIndex, false,
                                    false, true, app);

                    if (!success)
                        break;
                }
                break;

            case 8: // text style
                success = executeFlagged(app, true);
                break;
            }
        }

        return success;
    }

    /**
     * Reads data from the input stream into the target.
     * 
     * @param input source stream
     * @throws IOException if the read fails
     */
    protected void load(DataInputStream input) throws IOException {
        // The chained reader consumes its part of the stream before this one, so the file must
        // hold the records in chain order, innermost link first.
        if (next != null)
            next.load(input);

        readData(input);
    }

    /**
     * Delegates reading to the strategy specified by kind.
     * 
     * @param input source stream
     * @throws IOException if the read fails
     */
    protected void readData(DataInputStream input) throws IOException {
        switch (kind) {
        case 2:
            readEvent(input);
            break;

        case 1:
            readBlocks(input);
            break;

        case 3:
            readTileLayer(input);
            break;

        case 4:
            readFrameData(input);
            break;

        case 10:
            readLookup(input);
            break;

        case 7:
            readHeader(input);
            break;

        case 8:
            readText(input);
            break;

        case 9:
            target.setFlags(input.readShort());
            break;
        }
    }

    /**
     * Reads resource store header.
     * 
     * @param stream stream
     * @throws IOException if IO fails
     */
    private final void readHeader(DataInputStream stream) throws IOException {
        ResourceStore store = ((ResourceStore) target);
        byte major = stream.readByte();
        byte minor = stream.readByte();
        byte patch = stream.readByte();

        // Only format version 1.2.0 is accepted; any other triple throws before anything else is
        // read, so the store is left unchanged.
        if (((major == 1) && (minor == 2) && (patch == 0))) {
            store.storeName = stream.readUTF();
            store.header = new byte[16];
            // A short read leaves trailing header bytes zero and desynchronises every later field,
            // because the return count is ignored.
            stream.read(store.header);
            store.count = stream.readShort();
            store.title = stream.readUTF();
            // The default tile sizes are static, so loading a header changes them for every
            // ResourceStore.
            ResourceStore.DEFAULT_TILE_WIDTH = stream.readShort();
            ResourceStore.DEFAULT_TILE_HEIGHT = stream.readShort();
            // The blob count and each blob length are signed bytes, so at most 127 entries are
            // kept. A blob of length zero or less stays null.
            byte blobsLength = stream.readByte();

            if (blobsLength > 0) {
                store.blobs = new byte[blobsLength][];

                for (int i = 0; i < blobsLength; i++) {
                    byte countResult = stream.readByte();

                    if (countResult > 0) {
                        store.blobs[i] = new byte[countResult];

                        for (int k = 0; k < countResult; k++) {
                            store.blobs[i][k] = stream.readByte();
                        }
                    }
                }
            } else
                store.blobs = null;
        } else
            throw new IOException(invalidFormatMessage);
    }

    /**
     * Reads text properties.
     * 
     * @param input stream
     * @throws IOException if IO fails
     */
    private final void readText(DataInputStream input) throws IOException {
        TextGlyphs tobj = ((TextGlyphs) target);
        tobj.rank = input.readShort();
        tobj.spacing = input.readShort();
        tobj.offset = input.readShort();
        tobj.mode = input.readByte();
        tobj.length = input.readByte();
        tobj.wrapping = input.readBoolean();
        // A negative count makes the array allocation throw NegativeArraySizeException, not
        // IOException.
        byte charCount = input.readByte();
        tobj.charset = new char[charCount];

        for (int i = 0; i < charCount; i++) {
            tobj.charset[i] = input.readChar();
        }
    }

    /**
     * Returns false here, so a text style fails to start unless this is overridden.
     */
    protected boolean executeFlagged(Listener app, boolean set) {
        return false;
    }

    /**
     * Reads a TileLayer2 record. The length of the trailing cache is not in the stream; it is the
     * length of the shared blob selected by the frame byte, so the header must already be loaded.
     */
    private final void readFrameData(DataInputStream input) throws IOException {
        TileLayer2 frame = ((TileLayer2) target);
        // Positions are stored as ints but kept as shorts, so values outside the short range wrap.
        frame.position[0] = (short) input.readInt();
        frame.position[1] = (short) input.readInt();
        frame.visible = input.readBoolean();
        frame.locked = input.readBoolean();
        frame.depth = input.readByte();
        frame.cellCount = input.readShort();
        frame.frame = input.readByte();

        if (frame.frame != -1) {
            // The frame byte indexes the store's blobs array, so a value other than -1 assumes the
            // header listed at least that many blobs and that blob is non-null; an empty-length
            // header leaves blobs null.
            int maxCount = ResourceStore.getInstance().blobs[frame.frame].length;

            if (maxCount > 0) {
                frame.cache = new short[maxCount];

                for (int i = 0; i < maxCount; i++) {
                    frame.cache[i] = input.readShort();
                }
            }
        }
    }

    protected boolean resolveSprite(Listener app) {
        TileLayer2 frame = ((TileLayer2) target);
        boolean success = true;

        // This loads the sprite only once, on the first resolve while no map is attached.
        // cellCount 0 means none.
        if ((frame.cellCount != 0) && (frame.tileMap == null)) {
            frame.tileMap = (SpriteBase) ResourceStore.getInstance()
                            .loadResource(frame.cellCount, false);

            // A failed lookup resets cellCount to 0, so later activations do not retry the load.
            if (frame.tileMap == null) {
                frame.cellCount = 0;
                success = false;
            }
        }

        return success;
    }

    private final void readTileLayer(DataInputStream input) throws IOException {
        SpriteBase sprite = ((SpriteBase) target);
        sprite.slot = input.readShort();
        int dx_count = input.readInt();
        // The base arrays are sized before the loop, which fills x, y, width and height for each
        // index.
        sprite.allocateBase(dx_count);

        for (int i = 0; i < dx_count; i++) {
            sprite.xs[i] = input.readShort();
            sprite.ys[i] = input.readShort();
            sprite.widths[i] = input.readShort();
            sprite.heights[i] = input.readShort();
        }

        int mapping_count = input.readInt();
        sprite.allocateExtended(mapping_count);

        for (int i = 0; i < mapping_count; i++) {
            sprite.hotX[i] = input.readShort();
            sprite.hotY[i] = input.readShort();
            // Delay and frame are signed bytes widened to shorts, so stored values above 127
            // become negative.
            sprite.delays[i] = (short)input.readByte();
            sprite.frames[i] = (short)input.readByte();
        }

        sprite.position[0] = (short) input.readInt();
        sprite.position[1] = (short) input.readInt();
        sprite.size[0] = input.readShort();
        sprite.size[1] = input.readShort();
        sprite.sizes[0] = input.readInt();
        sprite.sizes[1] = input.readInt();
        sprite.flags2 = input.readByte();

        if (sprite.flags2 != -1) {
            int filter_maxCount = ResourceStore.getInstance().blobs[sprite.flags2].length;

            if (filter_maxCount > 0) {
                sprite.ids = new short[filter_maxCount];

                for (int i = 0; i < filter_maxCount; i++) {
                    sprite.ids[i] = input.readShort();
                }
            }
        }
    }

    /**
     * Every argument is ignored here; only the per-cell weights and extras are dropped.
     */
    protected boolean clearBuffers(TileLayer[] layers, int layerCount, short frame,
                    boolean overlay, boolean allFlags, boolean resetStart,
                    Listener listener) {
        TileLayer layer = ((TileLayer) target);
        layer.cellIds = null;
        layer.cellDurations = null;

        return true;
    }

    private final void readBlocks(DataInputStream input) throws IOException {
        TileLayer maps = ((TileLayer) target);
        maps.startRow = input.readInt();
        maps.startColumn = input.readInt();
        maps.columnCount = input.readInt();

        // A count of zero or a negative count, such as a byte above 127, leaves the array null and
        // reads no shorts.
        byte xs_count = input.readByte();

        if (xs_count > 0) {
            maps.layerX = new short[xs_count];

            for (int i = 0; i < xs_count; i++) {
                maps.layerX[i] = input.readShort();
            }
        } else
            maps.layerX = null;

        byte ys_count = input.readByte();

        if (ys_count > 0) {
            maps.layerY = new short[ys_count];

            for (int i = 0; i < ys_count; i++) {
                maps.layerY[i] = input.readShort();
            }
        } else
            maps.layerY = null;

        int startsCount = input.readInt();
        maps.tileIds = new short[startsCount][];
        maps.tileFlags = new short[startsCount][];
        maps.frameCounts = new int[startsCount][];
        maps.frameTypes = new byte[startsCount][];
        maps.frameDelays = new int[startsCount][];
        maps.frameFlags = new byte[startsCount][];
        maps.frameTimes = new int[startsCount][];
        maps.percentDone = new int[startsCount][];
        maps.frameMasks = new byte[startsCount][];
        maps.cellDurations = new byte[startsCount][][];
        maps.cellIds = new short[startsCount][][];
        maps.cellFrames = new short[startsCount][][][];
        maps.cellCounts = new int[startsCount][];

        for (int i = 0; i < startsCount; i++) {
            int starts_i_count = input.readInt();
            maps.tileIds[i] = new short[starts_i_count];
            maps.tileFlags[i] = new short[starts_i_count];
            maps.frameCounts[i] = new int[starts_i_count];
            maps.frameTypes[i] = new byte[starts_i_count];
            maps.frameDelays[i] = new int[starts_i_count];
            maps.frameFlags[i] = new byte[starts_i_count];
            maps.frameTimes[i] = new int[starts_i_count];
            maps.percentDone[i] = new int[starts_i_count];
            maps.frameMasks[i] = new byte[starts_i_count];
            maps.cellDurations[i] = new byte[starts_i_count][];
            maps.cellIds[i] = new short[starts_i_count][];
            maps.cellFrames[i] = new short[starts_i_count][][];
            maps.cellCounts[i] = new int[starts_i_count];

            for (int j = 0; j < starts_i_count; j++) {
                maps.tileIds[i][j] = input.readShort();
                maps.tileFlags[i][j] = input.readShort();
                maps.frameCounts[i][j] = input.readInt();
                // Two ints are truncated to shorts and packed into one int. The high 16 bits of
                // each value read are lost.
                int frameDelaysResult = GameObjectRegistry.packInt(
                                (short) input.readInt(),
                                (short) input.readInt());
                maps.frameDelays[i][j] = frameDelaysResult;
                maps.frameFlags[i][j] = input.readByte();
                maps.frameTimes[i][j] = input.readInt();
                maps.frameMasks[i][j] = input.readByte();
                short puckdetector_count = input.readShort();
                short puckdetector_results_count = input.readShort();
                int cellCountsResult = GameObjectRegistry.packInt(puckdetector_count,
                                puckdetector_results_count);
                maps.cellCounts[i][j] = cellCountsResult;
                int cellFramesLength = maps.frameCounts[i][j];
                boolean cellDurationsCond = input.readBoolean();

                if (cellDurationsCond)
                    maps.cellDurations[i][j] = new byte[cellFramesLength];
                else
                    maps.cellDurations[i][j] = null;

                maps.cellFrames[i][j] = new short[cellFramesLength][];
                // The sum is a byte, so totals above 127 wrap around. For example, three frames
                // with durations 100, 20 and 10 give 130, which is stored as -126.
                // Sum of the frame weights, 1 per frame without weights
                byte cellFrames_i_Sum = 0;

                // Each frame record holds a byte count followed by that many bytes, which are read
                // only to advance the stream. Then comes a byte count of shorts, then a duration
                // byte if the flag is set.
                for (int k = 0; k < cellFramesLength; k++) {
                    // these bytes are skipped
                    byte cellFrames_i_k_count = input.readByte();

                    if (cellFrames_i_k_count > 0) {
                        for (int l = 0; l < cellFrames_i_k_count; l++) {
                            input.readByte();
                        }
                    }

                    byte cellFrames_i_k_results_count = input.readByte();

                    // When the count is zero or negative, the entry stays null rather than
                    // becoming an empty array.
                    if (cellFrames_i_k_results_count > 0) {
                        maps.cellFrames[i][j][k] = new short[cellFrames_i_k_results_count];

                        for (int l = 0; l < cellFrames_i_k_results_count; l++) {
                            maps.cellFrames[i][j][k][l] = input.readShort();
                        }
                    }

                    if (cellDurationsCond) {
                        maps.cellDurations[i][j][k] = input.readByte();
                        cellFrames_i_Sum += maps.cellDurations[i][j][k];
                    } else {
                        // Without per-frame durations, each frame counts as 1, so the stored value
                        // equals the frame count, within byte range.
                        cellFrames_i_Sum++;
                    }
                }

                // frameTypes holds the total duration in frames, not a type. In execute, its outer
                // length sets how many rows are cleared.
                maps.frameTypes[i][j] = cellFrames_i_Sum;
            }
        }

        // Read the extra entities, each preceded by its type
        byte detector_actions_count = input.readByte();
        int max = -1;

        // Each entry names a registry object by id and lets it read its own state from the stream
        // in place. The id must resolve to a Polygon, or the cast fails.
        for (int i = 0; i < detector_actions_count; i++) {
            byte action = input.readByte();
            Object actionObj = GameObjectRegistry.readById(new Byte(action));
            Polygon detector = ((Polygon) actionObj);
            detector.readState(input);
        }

        maps.bounds[0] = input.readInt();
        maps.bounds[1] = input.readInt();

        maps.layerIndex = input.readByte();

        if (maps.layerIndex != -1) {
            // As with the cache, the width list takes its length from the selected blob and not
            // from the stream.
            int tile_widthsSubLength = ResourceStore.getInstance().blobs[maps.layerIndex].length;

            if (tile_widthsSubLength > 0) {
                maps.layerWidths = new short[tile_widthsSubLength];

                for (int i = 0; i < tile_widthsSubLength; i++) {
                    maps.layerWidths[i] = input.readShort();
                }
            }
        }

        // These maxima are computed after every row is read, so they cover the whole grid.
        maps.maxTileId = maps.findMaxTileId();
        maps.maxTileFlag = maps.findMaxTileFlag();
    }

    private final void readEvent(DataInputStream input) throws IOException {
        SpriteNode container = (SpriteNode) target;
        container.layerId = input.readShort();
        container.row = input.readInt();
        container.col = input.readInt();
        container.phase = input.readInt();
        target.position[0] = (short) input.readInt();
        target.position[1] = (short) input.readInt();
        container.slot = input.readByte();

        if (container.slot != -1) {
            int data_hotXSubLength = ResourceStore.getInstance().blobs[container.slot].length;

            if (data_hotXSubLength > 0) {
                container.data = new short[data_hotXSubLength];

                for (int i = 0; i < data_hotXSubLength; i++) {
                    container.data[i] = input.readShort();
                }
            }
        }

        container.visible = input.readBoolean();
    }

    protected boolean resolveAnimation(Listener app) {
        SpriteNode container = (SpriteNode) target;
        boolean success = true;

        // layerId 0 means no parent layer. An existing parent is not reloaded.
        if ((container.layerId != 0) && (container.parent == null)) {
            container.parent = (TileLayer) ResourceStore
                            .getInstance()
                            .loadResource(container.layerId, false);

            // A failed lookup resets layerId to 0, so later activations do not retry the load.
            if (container.parent == null) {
                container.layerId = 0;
                success = false;
            }
        }

        return success;
    }

    private final void readLookup(DataInputStream input) throws IOException {
        Polygon detector = (Polygon) target;

        // One count governs both arrays. All y values come first, then all x values, not
        // interleaved pairs.
        int ys_count = input.readInt();
        detector.allocate(ys_count);
        for (int i = 0; i < ys_count; i++) {
            detector.ys[i] = (short) input.readInt();
        }

        for (int i = 0; i < ys_count; i++) {
            detector.xs[i] = (short) input.readInt();
        }
    }
}
