package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the saved state of an EntityList from a stream and links its nodes and
 * layers to the loaded objects.
 */
public class SaveStateReader extends Container {
    protected EntityList target;

    /**
     * Constructor initializing basic entity data loading state.
     */
    public SaveStateReader(Container parent, EntityList list) {
        super(parent);
        this.target = list;
    }

    /**
     * Deserializes core entity state from stream for EntityList instances.
     * Field order must match the writer: two flags, two coordinates read as ints and cut to short,
     * two counters, layer, then the items and optional sprite only when active.
     */
    protected void readData(DataInputStream stream) throws IOException {
        // Field order must match the writer: two flags, two ints cast to short, two ints, one
        // byte.
        target.enabled = stream.readBoolean();
        target.active = stream.readBoolean();
        target.position[0] = (short) stream.readInt();
        target.position[1] = (short) stream.readInt();
        target.xPos = stream.readInt();
        target.yPos = stream.readInt();
        target.layer = stream.readByte();

        if (target.active) {
            GameObjectRegistry[] objects;
            // A zero count makes readEntries() return null, so the list receives a one-element
            // array holding null.
            if ((objects = readEntries(stream)) == null) {
                target.addAll(new GameObjectRegistry[1]);
            } else {
                target.addAll(objects);
            }
            // A nonzero byte marks a serialized sprite that follows.
            if (stream.readByte() != 0) {
                target.sprite = (SpriteBase) GameObjectRegistry.read(stream);
            }
        }
    }

    /**
     * Reads a count-prefixed array of objects; returns null when the count is
     * zero.
     */
    public static final GameObjectRegistry[] readEntries(DataInputStream stream) throws IOException {
        // A negative count throws NegativeArraySizeException.
        int size = stream.readInt();
        GameObjectRegistry[] entries;
        if (size == 0) {
            entries = null;
        } else {
            entries = new GameObjectRegistry[size];
            for (int i = 0; i < size; i++) {
                entries[i] = GameObjectRegistry.read(stream);
            }
        }
        return entries;
    }

    public boolean activate(Listener listener) {
        int count;
        // Links read by id are resolved through the owner's objects table; any id that fails to
        // resolve makes the result false so activation can be retried.
        boolean ok = super.activate(listener);
        // Links are resolved only after every object is loaded, since nodes and layers refer to
        // others by id.
        if (ok && target.active) {
            ShortMultiMap objects = target.owner.objects;

            //Set Node parents after all objects are loaded
            count = target.listOfType2 == null ? 0 : target.listOfType2.size;
            Object[] entries = target.listOfType2 == null ? null : target.listOfType2.objects;
            for (int j = 0; j < count; j++) {
                SpriteNode node = (SpriteNode) entries[j];
                if (node.parent == null) {
                    TileLayer layer = (TileLayer) objects.getObject(node.layerId);
                    if (layer != null) {
                        node.parent = layer;
                    } else {
                        // Any unresolved id makes the result false while the remaining entries are
                        // still linked.
                        ok = false;
                    }
                }
            }

            //Set layer tile maps after all objects are loaded
            count = target.listOfType4 == null ? 0 : target.listOfType4.size;
            entries = target.listOfType4 == null ? null : target.listOfType4.objects;
            for (int j = 0; j < count; j++) {
                TileLayer2 layer = (TileLayer2) entries[j];
                if (layer.tileMap == null) {
                    // The layer's cellCount is used as the object id of its tile map.
                    SpriteBase tileMap = (SpriteBase) objects.getObject(layer.cellCount);
                    if (tileMap != null) {
                        layer.tileMap = tileMap;
                    } else {
                        ok = false;
                    }
                }
            }
        }
        return ok;
    }
}
