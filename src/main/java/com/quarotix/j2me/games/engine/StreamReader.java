/*
 * Reads one typed record from a DataInputStream into a target object, then later resolves that
 * record's references to other loaded resources. Readers form a chain through next. load lets the
 * next step read first and then this reader reads its own record, and activate also runs the next
 * step before this one's own work. The kind byte picks both the record layout and the class that
 * target is cast to, so a reader's kind must match its target's real class. Several layouts take
 * an array length from a blob in the resource store, so the store header (kind 7) must be read
 * before those records.
 */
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
        // kind is fixed at construction. Values that readData does not handle, such as 5 or 6,
        // make this step consume no bytes.
        kind = action;
        target = reference;
    }

    /**
     * {@inheritDoc}
     */
    public boolean activate(Listener listener) {
        boolean success = true;

        // The next step activates first. If it fails, this step's links are not resolved and false
        // is passed back unchanged.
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
     * @param listener event context
     * @return true if success, false otherwise
     */
    public boolean start(Listener listener) {
        boolean success = true;

        // Container's start runs first. The per-kind extra work below happens only when that call
        // reports success.
        if (super.start(listener)) {
            // Perform supplementary operations for specific types
            switch (kind) {
            case 1:
                // frameTypes has one entry per row read by readBlocks, so the loop runs once per
                // row. In this class clearBuffers ignores its arguments, so frameIndex only counts
                // iterations.
                int framesResult = ((TileLayer) target).frameTypes.length;

                // Clearing stops at the first row that fails, and that failure is returned.
                for (int frameIndex = 0; frameIndex < framesResult; frameIndex++) {
                    success = clearBuffers(null, 0,(short) frameIndex, false,
                                    false, true, listener);

                    if (!success)
                        break;
                }
                break;

            case 8: // text style
                // In this class executeFlagged returns false, so a kind-8 start reports failure
                // unless a subclass overrides it.
                success = executeFlagged(listener, true);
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
        // The next step reads before this one, so along a chain the innermost record comes first
        // in the stream. For example, a kind-7 reader set as next of a kind-1 reader makes the
        // header precede the block data, which readBlocks needs for its blob lookup.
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
            // setFlags is declared on GameObjectRegistry, so kind 9 works with any target and
            // reads exactly one short.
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

        // Only version 1.2.0 is accepted. Any other triple throws before any field of the store is
        // changed.
        if (((major == 1) && (minor == 2) && (patch == 0))) {
            store.storeName = stream.readUTF();
            store.header = new byte[16];
            // A short read leaves trailing header bytes zero and desynchronises every later field,
            // because the return count is ignored.
            stream.read(store.header);
            store.count = stream.readShort();
            store.title = stream.readUTF();
            // The default tile sizes are static fields, so reading any header changes them for
            // every user of ResourceStore.
            ResourceStore.DEFAULT_TILE_WIDTH = stream.readShort();
            ResourceStore.DEFAULT_TILE_HEIGHT = stream.readShort();
            // The blob count and each blob length are signed bytes, so there are at most 127 blobs
            // of at most 127 bytes each. A count of zero or below leaves blobs null, and a length
            // of zero or below leaves that entry null.
            byte blobsLength = stream.readByte();

            if (blobsLength > 0) {
                store.blobs = new byte[blobsLength][];

                for (int i = 0; i < blobsLength; i++) {
                    byte blobLength = stream.readByte();

                    if (blobLength > 0) {
                        store.blobs[i] = new byte[blobLength];

                        for (int k = 0; k < blobLength; k++) {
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
        TextGlyphs glyphs = ((TextGlyphs) target);
        glyphs.rank = input.readShort();
        glyphs.spacing = input.readShort();
        glyphs.offset = input.readShort();
        glyphs.mode = input.readByte();
        glyphs.length = input.readByte();
        glyphs.wrapping = input.readBoolean();
        // The character count is a signed byte, and each character is read as two raw bytes with
        // readChar, not as UTF.
        byte charCount = input.readByte();
        glyphs.charset = new char[charCount];

        for (int i = 0; i < charCount; i++) {
            glyphs.charset[i] = input.readChar();
        }
    }

    /**
     * Overridable hook used by start for kind 8. Here it does nothing and reports failure.
     */
    protected boolean executeFlagged(Listener listener, boolean set) {
        return false;
    }

    private final void readFrameData(DataInputStream input) throws IOException {
        TileLayer2 layer = ((TileLayer2) target);
        // Positions are stored as ints but kept as shorts, so only the low 16 bits survive. For
        // example, 70000 becomes 4464.
        layer.position[0] = (short) input.readInt();
        layer.position[1] = (short) input.readInt();
        layer.visible = input.readBoolean();
        layer.locked = input.readBoolean();
        layer.depth = input.readByte();
        // cellCount is later used by resolveSprite as the id of the sprite resource to load.
        layer.cellCount = input.readShort();
        layer.frame = input.readByte();

        // A frame of -1 means no cache follows. Otherwise the stream carries no count of its own,
        // and the number of shorts equals the length of blob number frame in the store.
        if (layer.frame != -1) {
            int maxCount = ResourceStore.getInstance().blobs[layer.frame].length;

            if (maxCount > 0) {
                layer.cache = new short[maxCount];

                for (int i = 0; i < maxCount; i++) {
                    layer.cache[i] = input.readShort();
                }
            }
        }
    }

    /**
     * Loads the sprite resource named by cellCount only when none is attached yet. On failure it
     * zeroes cellCount, so later activations skip the lookup, and it returns false.
     */
    protected boolean resolveSprite(Listener listener) {
        TileLayer2 layer = ((TileLayer2) target);
        boolean success = true;

        if ((layer.cellCount != 0) && (layer.tileMap == null)) {
            layer.tileMap = (SpriteBase) ResourceStore.getInstance()
                            .loadResource(layer.cellCount, false);

            if (layer.tileMap == null) {
                layer.cellCount = 0;
                success = false;
            }
        }

        return success;
    }

    private final void readTileLayer(DataInputStream input) throws IOException {
        SpriteBase sprite = ((SpriteBase) target);
        sprite.slot = input.readShort();
        int baseCount = input.readInt();
        // The base arrays are sized before the loop writes into them, and each entry takes four
        // shorts in the order x, y, width, height.
        sprite.allocateBase(baseCount);

        for (int i = 0; i < baseCount; i++) {
            sprite.xs[i] = input.readShort();
            sprite.ys[i] = input.readShort();
            sprite.widths[i] = input.readShort();
            sprite.heights[i] = input.readShort();
        }

        int extendedCount = input.readInt();
        sprite.allocateExtended(extendedCount);

        for (int i = 0; i < extendedCount; i++) {
            sprite.hotX[i] = input.readShort();
            sprite.hotY[i] = input.readShort();
            // Delays and frame numbers are signed bytes widened to short, so a stored byte of 200
            // arrives as -56.
            sprite.delays[i] = (short)input.readByte();
            sprite.frames[i] = (short)input.readByte();
        }

        // As in readFrameData, the int positions are truncated to their low 16 bits.
        sprite.position[0] = (short) input.readInt();
        sprite.position[1] = (short) input.readInt();
        sprite.size[0] = input.readShort();
        sprite.size[1] = input.readShort();
        sprite.sizes[0] = input.readInt();
        sprite.sizes[1] = input.readInt();
        sprite.flags2 = input.readByte();

        // flags2 doubles as a blob index: -1 means no ids follow, and otherwise the id count is
        // that blob's length.
        if (sprite.flags2 != -1) {
            int idCount = ResourceStore.getInstance().blobs[sprite.flags2].length;

            if (idCount > 0) {
                sprite.ids = new short[idCount];

                for (int i = 0; i < idCount; i++) {
                    sprite.ids[i] = input.readShort();
                }
            }
        }
    }

    /**
     * Ignores all its parameters, drops the cellIds and cellDurations tables of the target layer,
     * and returns true. Subclasses may override it, and start calls it once per row for kind 1.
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
        TileLayer layer = ((TileLayer) target);
        layer.startRow = input.readInt();
        layer.startColumn = input.readInt();
        layer.columnCount = input.readInt();

        // Each axis list has a signed byte count. A count of zero or below stores null instead of
        // an empty array.
        byte xs_count = input.readByte();

        if (xs_count > 0) {
            layer.layerX = new short[xs_count];

            for (int i = 0; i < xs_count; i++) {
                layer.layerX[i] = input.readShort();
            }
        } else
            layer.layerX = null;

        byte ys_count = input.readByte();

        if (ys_count > 0) {
            layer.layerY = new short[ys_count];

            for (int i = 0; i < ys_count; i++) {
                layer.layerY[i] = input.readShort();
            }
        } else
            layer.layerY = null;

        int startsCount = input.readInt();
        // All thirteen row tables are sized by the same row count, so index i means the same row
        // in each one.
        layer.tileIds = new short[startsCount][];
        layer.tileFlags = new short[startsCount][];
        layer.frameCounts = new int[startsCount][];
        layer.frameTypes = new byte[startsCount][];
        layer.frameDelays = new int[startsCount][];
        layer.frameFlags = new byte[startsCount][];
        layer.frameTimes = new int[startsCount][];
        layer.percentDone = new int[startsCount][];
        layer.frameMasks = new byte[startsCount][];
        layer.cellDurations = new byte[startsCount][][];
        layer.cellIds = new short[startsCount][][];
        layer.cellFrames = new short[startsCount][][][];
        layer.cellCounts = new int[startsCount][];

        for (int i = 0; i < startsCount; i++) {
            int starts_i_count = input.readInt();
            layer.tileIds[i] = new short[starts_i_count];
            layer.tileFlags[i] = new short[starts_i_count];
            layer.frameCounts[i] = new int[starts_i_count];
            layer.frameTypes[i] = new byte[starts_i_count];
            layer.frameDelays[i] = new int[starts_i_count];
            layer.frameFlags[i] = new byte[starts_i_count];
            layer.frameTimes[i] = new int[starts_i_count];
            layer.percentDone[i] = new int[starts_i_count];
            layer.frameMasks[i] = new byte[starts_i_count];
            layer.cellDurations[i] = new byte[starts_i_count][];
            layer.cellIds[i] = new short[starts_i_count][];
            layer.cellFrames[i] = new short[starts_i_count][][];
            layer.cellCounts[i] = new int[starts_i_count];

            for (int j = 0; j < starts_i_count; j++) {
                // Per entry the stream holds, in order: tile id, tile flags, frame count, two ints
                // for the delay pair, flags byte, time int, mask byte, two shorts for the cell
                // count, a duration flag, and then the frames.
                layer.tileIds[i][j] = input.readShort();
                layer.tileFlags[i][j] = input.readShort();
                layer.frameCounts[i][j] = input.readInt();
                // Both ints are cut to shorts before GameObjectRegistry.packInt combines them into
                // one int.
                layer.frameDelays[i][j] = GameObjectRegistry.packInt(
                                (short) input.readInt(),
                                (short) input.readInt());
                layer.frameFlags[i][j] = input.readByte();
                layer.frameTimes[i][j] = input.readInt();
                layer.frameMasks[i][j] = input.readByte();
                short cellCountHigh = input.readShort();
                short cellCountLow = input.readShort();
                layer.cellCounts[i][j] = GameObjectRegistry.packInt(cellCountHigh,
                                cellCountLow);
                // The frame count read earlier for this entry sets how many frame records follow.
                int cellFramesLength = layer.frameCounts[i][j];
                boolean cellDurationsCond = input.readBoolean();

                // Durations are stored only when the flag is set. Otherwise the entry is null and
                // each frame weighs 1.
                if (cellDurationsCond)
                    layer.cellDurations[i][j] = new byte[cellFramesLength];
                else
                    layer.cellDurations[i][j] = null;

                layer.cellFrames[i][j] = new short[cellFramesLength][];
                // The sum is a byte, so totals above 127 wrap around. For example, three frames
                // with durations 100, 20 and 10 give 130, which is stored as -126.
                // Sum of the frame weights, 1 per frame without weights
                byte cellFrames_i_Sum = 0;

                for (int k = 0; k < cellFramesLength; k++) {
                    // these bytes are skipped
                    byte cellFrames_i_k_count = input.readByte();

                    if (cellFrames_i_k_count > 0) {
                        for (int l = 0; l < cellFrames_i_k_count; l++) {
                            input.readByte();
                        }
                    }

                    byte cellFrames_i_k_results_count = input.readByte();

                    if (cellFrames_i_k_results_count > 0) {
                        // A result count of zero or below leaves this frame's slot null.
                        layer.cellFrames[i][j][k] = new short[cellFrames_i_k_results_count];

                        for (int l = 0; l < cellFrames_i_k_results_count; l++) {
                            layer.cellFrames[i][j][k][l] = input.readShort();
                        }
                    }

                    if (cellDurationsCond) {
                        layer.cellDurations[i][j][k] = input.readByte();
                        cellFrames_i_Sum += layer.cellDurations[i][j][k];
                    } else {
                        cellFrames_i_Sum++;
                    }
                }

                // For example, four frames without durations store 4.
                layer.frameTypes[i][j] = cellFrames_i_Sum;
            }
        }

        // Read the extra entities, each preceded by its type
        byte polygonCount = input.readByte();

        for (int i = 0; i < polygonCount; i++) {
            byte action = input.readByte();
            // The type byte is boxed and looked up in the registry. The Polygon found there reads
            // its own bytes with readState, so their layout is defined by that class.
            Object actionObj = GameObjectRegistry.readById(new Byte(action));
            Polygon detector = ((Polygon) actionObj);
            detector.readState(input);
        }

        layer.bounds[0] = input.readInt();
        layer.bounds[1] = input.readInt();

        layer.layerIndex = input.readByte();

        // Same blob rule as elsewhere: -1 means no widths, and otherwise the count is that blob's
        // length.
        if (layer.layerIndex != -1) {
            int widthCount = ResourceStore.getInstance().blobs[layer.layerIndex].length;

            if (widthCount > 0) {
                layer.layerWidths = new short[widthCount];

                for (int i = 0; i < widthCount; i++) {
                    layer.layerWidths[i] = input.readShort();
                }
            }
        }

        // The maxima are computed only after every table has been filled.
        layer.maxTileId = layer.findMaxTileId();
        layer.maxTileFlag = layer.findMaxTileFlag();
    }

    private final void readEvent(DataInputStream input) throws IOException {
        SpriteNode node = (SpriteNode) target;
        node.layerId = input.readShort();
        node.row = input.readInt();
        node.col = input.readInt();
        node.phase = input.readInt();
        // The position is written through the GameObjectRegistry field and truncated to 16 bits,
        // as in the other readers.
        target.position[0] = (short) input.readInt();
        target.position[1] = (short) input.readInt();
        node.slot = input.readByte();

        // slot works as a blob index. -1 skips the data, and otherwise the count of shorts is that
        // blob's length.
        if (node.slot != -1) {
            int dataCount = ResourceStore.getInstance().blobs[node.slot].length;

            if (dataCount > 0) {
                node.data = new short[dataCount];

                for (int i = 0; i < dataCount; i++) {
                    node.data[i] = input.readShort();
                }
            }
        }

        // The visibility flag comes after the variable-length data, so a wrong blob length shifts
        // this read.
        node.visible = input.readBoolean();
    }

    /**
     * Loads the tile layer named by layerId only when no parent is attached yet, and returns false
     * if the load yields nothing.
     */
    protected boolean resolveAnimation(Listener listener) {
        SpriteNode node = (SpriteNode) target;
        boolean success = true;

        if ((node.layerId != 0) && (node.parent == null)) {
            node.parent = (TileLayer) ResourceStore
                            .getInstance()
                            .loadResource(node.layerId, false);

            // A failed lookup resets layerId to 0, so later activations do not retry the load.
            if (node.parent == null) {
                node.layerId = 0;
                success = false;
            }
        }

        return success;
    }

    private final void readLookup(DataInputStream input) throws IOException {
        Polygon detector = (Polygon) target;

        // The layout is columnar: all y values come first, then all x values, each an int cut to a
        // short. For example, count 2 followed by 5, 6, 7, 8 gives ys {5, 6} and xs {7, 8}.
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
