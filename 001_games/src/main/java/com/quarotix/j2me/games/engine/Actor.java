package com.quarotix.j2me.games.engine;

public abstract class Actor extends Item {

    public byte kind;

    public short index;
    public short[] tileIds;
    public short[] tileFlags;

    public short[] tileAlpha;
    public short[] tileOffsets;

    public short[] frameIndexes;
    public short[] frameFlags;
    public short[] frameAlpha;
    public short[] frameOffsets;

    protected int[] origin;

    public byte layerState;
    public short[] extraData;

    public Actor() {
        this.kind = 0;
        this.index = -1;
        this.tileIds = null;
        this.tileFlags = null;
        this.tileAlpha = null;
        this.tileOffsets = null;
        this.frameIndexes = null;
        this.frameFlags = null;
        this.frameAlpha = null;
        this.frameOffsets = null;
        this.origin = new int[2];
        this.layerState = -1;
        this.extraData = null;
        // State 3 is the value Entity.countMatching expects of an item whose map layers should be
        // matched through their source.
        this.state = 3;
    }

    public Actor(short index, int count) {
        this();
        this.index = index;
        // Allocates the four tile arrays together so they share one length, which is count.
        allocateTiles(count);
    }

    public Component createBehaviour() {
        this.behaviour = new Wrapper((byte) 3, super.createBehaviour(), this);
        return this.behaviour;
    }

    /**
     * The four arrays are recreated, never resized, so any earlier tile data is dropped.
     */
    public void allocateTiles(int count) {
        this.tileIds = new short[count];
        this.tileFlags = new short[count];
        this.tileAlpha = new short[count];
        this.tileOffsets = new short[count];
    }

    /**
     * Same rule as allocateTiles: the four frame arrays share the length count and earlier
     * contents are lost.
     */
    public void allocateFrames(int count) {
        this.frameFlags = new short[count];
        this.frameAlpha = new short[count];
        this.frameOffsets = new short[count];
        this.frameIndexes = new short[count];
    }

    public void setOriginX(int x) {
        this.origin[0] = x;
    }

    public void setOriginY(int y) {
        this.origin[1] = y;
    }

    /**
     * Returns the live array, so writes by the caller move this actor's origin.
     */
    public int[] getOrigin() {
        return this.origin;
    }

    public abstract Object getData();

    public abstract void draw(Object graphics, int x, int y, byte dir);

    public abstract short getWidth();

    public abstract short getHeight();

    public short[] getFrames() {
        return this.size;
    }

    public void clear() {
        this.tileIds = null;
        this.tileFlags = null;
        this.tileAlpha = null;
        this.tileOffsets = null;
        this.frameFlags = null;
        this.frameAlpha = null;
        this.position = null;
        this.size = null;
    }
}
