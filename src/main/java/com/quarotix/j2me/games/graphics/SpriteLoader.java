package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Container;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.StreamReader;
import com.quarotix.j2me.games.engine.TileLayer;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Multi-Mode Graphic Asset Loader and Transformer.
 * Loads data for the content of a StreamReader task; the task code selects which kind of content is
 * cast and filled in.
 * <ul>
 * <li><b>Fonts: </b>Merges font into a single texture.</li>
 * <li><b>Sprites: </b>Builds a sprite image from its frames.</li>
 * <li><b>Tilemaps: </b>Builds the images of all tile layers.</li>
 * </ul>
 */
public class SpriteLoader extends StreamReader {
    /** Internal state: True once the tile layer arrays, or the font arrays, are allocated. */
    private boolean initialized = false;
    private boolean fontReady = false;
    /** Store used to open the font image. */
    private ResourceStore resourceLoader = null;

    /**
     * Initializes a new SpriteLoader instance.
     * @param state The chained loader, or null.
     * @param reg The target GameObjectRegistry.
     */
    public SpriteLoader(byte status, Container state, GameObjectRegistry reg) {
        super(status, state, reg);
    }

    /**
     * Initiates loading/flattening based on configured mode.
     * Runs the base step, then the loading work for this loader's kind; false means the load is
     * unfinished or failed.
     * Runs the base step first and only does the task-specific work when it succeeded; a task code
     * other than 3, 8 or 1 returns the base result unchanged.
     * @param lstnr Progress listener, or null.
     */
    public final boolean start(Listener lstnr) {
        boolean completed = super.start(lstnr);

        if (completed) {
            switch (this.kind) {
                case 1:
                    completed = loadAll(lstnr);
                    break;
                case 3:
                    completed = loadDataImage(lstnr);
                    break;
                case 8:
                    // Fonts are always copied into one column here, never used in place.
                    completed = executeFlagged(lstnr, false);
                    break;
            }
        }
        return completed;
    }

    /**
     * Builds the font image and records the position of each glyph.
     * With build set, glyph positions point straight into the font sheet; otherwise the glyphs are
     * copied into a one-glyph-wide strip and the positions point into it.
     * Computes the atlas position of every glyph by stepping from the start point along one axis,
     * so glyph i sits at spacing + i*mode (or offset + i*length); with spacing 0 and mode 8, glyph
     * 3 starts at x 24.
     * @param lstnr Optional progress listener.
     * @return True if successful.
     */
    protected final boolean executeFlagged(Listener lstnr, boolean build) {
        TextRenderer textbox = (TextRenderer) this.target;
        boolean completed = true;

        // Allocates the glyph table and buffers only on the first call.
        if (!this.fontReady) {
            prepareFont(textbox);
        }
        int numChars = textbox.charset.length;

        try {
            if (lstnr != null) {
                lstnr.setMaximum(numChars);
            }

            Image fontImage = null;

            try {
                // A missing or unreadable font image reports failure instead of throwing.
                fontImage = Image.createImage(this.resourceLoader.openStream(textbox.rank, false));
            } catch (IOException e) {
                return false;
            }

            if (build) {
                // Virtual character map
                textbox.fontImage = fontImage;
                // spacing and offset act as the x and y of the first glyph in the source image.
                // Coordinates are shorts, so large counts or steps can wrap past 32767.
                short cumX = textbox.spacing;
                short cumY = textbox.offset;
                for (int idx = 0; idx < numChars; idx++) {
                    // x, y of glyph i
                    textbox.glyphCoords[idx][0] = cumX;
                    textbox.glyphCoords[idx][1] = cumY;
                    // With wrapping set, glyphs sit side by side in the sheet; otherwise they are
                    // stacked vertically.
                    if (textbox.wrapping) {
                        cumX += textbox.mode;
                    } else {
                        cumY += textbox.length;
                    }
                    if (lstnr != null) {
                        lstnr.setProgress(idx);
                    }
                }
                return completed;
            }
            // Repack all glyphs into a single vertical strip
            AlphaBuffer strip = new AlphaBuffer();
            // The strip is one glyph wide and numChars glyphs high; e.g. 60 glyphs of 10 px need
            // 600 rows.
            strip.allocate(textbox.mode, textbox.length * numChars);
            short cumX = textbox.spacing;
            short cumY = textbox.offset;
            short stripY = 0;

            for (int i = 0; i < numChars; i++) {
                strip.blendInto(fontImage, cumX, cumY, textbox.mode, textbox.length, 0, stripY, 0, (byte) 100);
                // Every glyph sits at x 0 in the built column, one length below the one before.
                textbox.glyphCoords[i][0] = 0;
                textbox.glyphCoords[i][1] = stripY;
                stripY = (short) (stripY + textbox.length);
                if (textbox.wrapping) {
                    cumX += textbox.mode;
                } else {
                    cumY += textbox.length;
                }
                if (lstnr != null) {
                    lstnr.setProgress(i);
                }
            }
            textbox.fontImage = (Image) strip.toImage();
            strip = null;
            fontImage = null;
        } catch (OutOfMemoryError e) {

            completed = false;
        }
        return completed;
    }

    /**
     * Allocates required storage for font glyph map and word buffers.
     * @param textbox Target TextRenderer.
     */
    private final void prepareFont(TextRenderer textbox) {
        textbox.glyphCoords = new short[textbox.charset.length][2];

        this.resourceLoader = ResourceStore.getInstance();
        textbox.wordBuffer = new StringBuffer();
        textbox.lineBuffer = new StringBuffer();
        this.fontReady = true;
    }

    /**
     * Loads the source image of a sprite and builds its image from the frames.
     * Any IOException while opening or decoding the image makes the load fail.
     */
    private final boolean loadDataImage(Listener lstnr) {
        boolean completed = true;
        AnimatedSprite animSprite = (AnimatedSprite) this.target;

        try {
            animSprite.sourceImage = Image.createImage(ResourceStore.getInstance().openStream(animSprite.slot, false));

            // If the image opens, every frame is copied from it into the sprite image.
            if (animSprite.sourceImage != null) {
                completed = buildSpriteFrames(animSprite, lstnr);
            }
        } catch (IOException e) {
            completed = false;
        }
        return completed;
    }

    /**
     * Constructs a sprite image by copying individual sprite frames into a new image buffer.
     * Composites every animation frame into one buffer of the sprite's full size and keeps the
     * result as the single image at images[0].
     * @param animSprite Sprite whose frames are copied.
     * @param lstnr Progress listener for the copy operations.
     */
    private final boolean buildSpriteFrames(AnimatedSprite animSprite, Listener lstnr) {
        boolean completed = true;
        try {
            int[] spriteRes = animSprite.getSize();
            AlphaBuffer transBuffer = new AlphaBuffer();
            transBuffer.allocate(spriteRes[0], spriteRes[1]);
            animSprite.images = new Image[4];
            int numFrames = animSprite.frames.length;

            if (lstnr != null) {
                lstnr.setMaximum(numFrames);
            }

            for (int i = 0; i < numFrames; i++) {
                short tileId = animSprite.frames[i];
                short transform = animSprite.delays[i];
                transBuffer.blendInto(animSprite.sourceImage, animSprite.xs[tileId], animSprite.ys[tileId], animSprite.widths[tileId], animSprite.heights[tileId], animSprite.hotX[i], animSprite.hotY[i], transform, (byte) 100);
                if (lstnr != null) {
                    lstnr.setProgress(i);
                }
            }

            animSprite.images[0] = (Image) transBuffer.toImage();
            transBuffer.release();
            transBuffer = null;
            // Drops the source sheet once composited so only the built frame stays loaded.
            animSprite.sourceImage = null;
        } catch (OutOfMemoryError e) {
            completed = false;
        }
        return completed;
    }

    /**
     * Sizes per-layer image tables for the four transform types and the coordinate arrays for each
     * frame, then marks the loader as initialized.
     * @param toRead Target ImageTileLayer.
     */
    private final void allocateArrays(ImageTileLayer toRead) {
        // Each layer gets one slot per image kind and a coordinate pair for every repeat of every
        // frame group.
        int numLayers = toRead.frameCounts.length;
        // Index two is the transform type 0 to 3 used by buildSprite.
        toRead.tileImages = new Image[numLayers][4];
        toRead.layerImages = new Image[numLayers][4];
        toRead.regionImages = new Image[numLayers];
        toRead.tileCoords = new short[numLayers][][][];
        for (int sprId = 0; sprId < numLayers; sprId++) {
            int nTiles = toRead.frameCounts[sprId].length;
            toRead.tileCoords[sprId] = new short[nTiles][][];
            for (int frId = 0; frId < nTiles; frId++) {
                int nQuad = toRead.getFrameCount(sprId, frId);
                toRead.tileCoords[sprId][frId] = new short[nQuad][2];
            }
        }

        toRead.resourceStore = ResourceStore.getInstance();
        this.initialized = true;
    }

    protected final boolean loadAll(Listener lstnr) {
        boolean completed = true;
        ImageTileLayer toRead = (ImageTileLayer) this.target;

        // No other maps are passed, so image sharing is limited to layers of this map.
        TileLayer[] iLayers = null;
        int numLayers = 0;
        System.gc();
        try {
            if (!this.initialized) {
                allocateArrays(toRead);
            }
            loadAllSprites(iLayers, numLayers, toRead, lstnr);
        } catch (OutOfMemoryError e) {
            completed = false;
        } catch (IOException e) {
            completed = false;
        }
        System.gc();
        return completed;
    }

    protected final boolean clearBuffers(TileLayer[] iLayers, int numLayers, short spriteId, boolean preLoad, boolean deleteMain, boolean deleteAux, Listener lstnr) {
        // The base class runs first; here the layer arrays are allocated once, then the requested
        // layer is loaded.
        super.clearBuffers(iLayers, numLayers, spriteId, preLoad, deleteMain, deleteAux, lstnr);
        ImageTileLayer toRead = (ImageTileLayer) this.target;

        boolean completed = true;
        try {
            if (!this.initialized) {
                allocateArrays(toRead);
            }
            if (deleteAux) {
                // A regional layer is copied into its own image, so its base and overlay images are not
                // stored.
                // deleteAux clears the other two flags before the build.
                preLoad = false;
                deleteMain = false;
            }
            buildSprite(iLayers, numLayers, toRead, spriteId, preLoad, deleteMain, deleteAux, lstnr);
        } catch (OutOfMemoryError e) {
            completed = false;
        } catch (IOException e) {
            completed = false;
        }
        return completed;
    }

    /**
     * Executes bulk loading of all layers in the grid by iterating through indices.
     */
    private final void loadAllSprites(TileLayer[] iLayers, int numLayers, ImageTileLayer toRead, Listener lstnr) throws IOException {
        int nSprites = toRead.frameCounts.length;
        if (lstnr != null) {
            lstnr.setMaximum(nSprites);
        }

        for (int sprId = 0; sprId < nSprites; sprId++) {
            // Bulk loading builds region images and stores no base or overlay images, with no other maps
            // to share from.
            buildSprite(iLayers, numLayers, toRead, sprId, false, false, true, null);
            if (lstnr != null) {
                lstnr.setProgress(sprId);
            }
        }
    }

    /**
     * Loads the images of one tile layer and computes the position of each frame.
     * <p>
     * When regional, the frames are copied one below the other into a new region image and their overlays
     * are drawn on top; otherwise the frame positions point into the base image. Base and overlay images
     * already loaded for another layer or map with the same image are reused.
     * <p>
     * Loads or shares the tile image for each frame's transform, then fills the frame's tile
     * coordinates. Coordinates are mirrored when the image is flipped.
     */
    private final void buildSprite(TileLayer[] iLayers, int numLayers, ImageTileLayer toRead, int sprId, boolean preLoad, boolean deleteMain, boolean deleteAux, Listener lstnr) throws IOException {
        short[] coords = new short[2];
        // With deleteAux the layer is built as one region image instead of transformed copies.
        if (deleteAux) {
            buildRegion(toRead, sprId, coords);
            return;
        }
        int nTiles = toRead.frameCounts[sprId].length;

        for (int frId = 0; frId < nTiles; frId++) {
            byte transType = toRead.frameMasks[sprId][frId];
            // Tiles with the same key share one Image: an earlier tile of this layer is checked first,
            // then other layers, and only then is the image loaded.
            if (toRead.tileImages[sprId][transType] == null) {
                int k = 0;
                boolean found = false;
                short dataId = toRead.layerX[sprId];
                // first check if image is already loaded
                // Reuse an image already loaded for an earlier layer of this map
                while (k < sprId && !found) {
                    if (toRead.layerX[k] == dataId && toRead.tileImages[k][transType] != null) {
                        toRead.tileImages[sprId][transType] = toRead.tileImages[k][transType];
                        found = true;
                    }
                    k++;
                }

                // Other maps are searched only when no earlier layer of this map has the image.
                if (!found || toRead.tileImages[sprId][transType] == null) {
                    // Then look in the other maps
                    if (iLayers != null && iLayers.length > 0) {
                        // Only other maps are searched, and the scan stops at the first match.
                        for (int j = 0; j < numLayers; j++) {
                            ImageTileLayer map = (ImageTileLayer) iLayers[j];
                            // Skips this layer itself and layers whose images have not been allocated
                            // yet.
                            // Maps with the same flags as this one are skipped.
                            if (map.getFlags() != toRead.getFlags() && map.tileImages != null) {
                                int otherNSprites = map.frameCounts.length;
                                for (int otherK = 0; otherK < otherNSprites && !found; otherK++) {
                                    if (map.layerX[otherK] == dataId && map.tileImages[otherK][transType] != null) {
                                        toRead.tileImages[sprId][transType] = map.tileImages[otherK][transType];
                                        found = true;
                                        // Setting j to numLayers ends the outer loop once a match
                                        // is found.
                                        j = numLayers;
                                    }
                                }
                            }
                        }
                    }

                    if (!found || toRead.tileImages[sprId][transType] == null) {

                        // any still not found, load it
                        Image src = null;
                        // A transformed copy is made from this layer's untransformed image if
                        // loaded, avoiding a second decode.
                        if (toRead.tileImages[sprId][0] != null) {
                            src = toRead.tileImages[sprId][0];
                        } else {
                            src = Image.createImage(toRead.resourceStore.openStream(dataId, false));
                        }

                        Image tileSrc = null;
                        if (transType == 0) {
                            tileSrc = src;
                        } else {
                            int transform = 0;
                            switch (transType) {
                                case 1:
                                    // Types 1 to 3 are the MIDP transforms of the same number, as
                                    // in AlphaBuffer.
                                    transform = 1;
                                    break;
                                case 2:
                                    transform = 2;
                                    break;
                                case 3:
                                    transform = 3;
                                    break;
                            }
                            tileSrc = Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), transform);
                        }

                        toRead.tileImages[sprId][transType] = tileSrc;
                        src = null;
                        tileSrc = null;
                    }
                }
            }

            byte quadMode = toRead.frameFlags[sprId][frId];
            int ip = toRead.getFrameCount(sprId, frId);
            int delay = toRead.frameDelays[sprId][frId];
            // The delay value is unpacked into two shorts, the start U and V.
            GameObjectRegistry.writeInt(delay, coords, 0);
            short startU = coords[0];
            short startV = coords[1];

            short stepU = toRead.tileIds[sprId][frId];
            short stepV = toRead.tileFlags[sprId][frId];

            for (int iq = 0; iq < ip; iq++) {
                toRead.tileCoords[sprId][frId][iq][0] = startU;
                toRead.tileCoords[sprId][frId][iq][1] = startV;
                // Mode 0 steps along U for each tile; any other value steps along V.
                if (quadMode == 0) {
                    startU = (short) (startU + stepU);
                } else {
                    startV = (short) (startV + stepV);
                }
            }
            int maxU = toRead.tileImages[sprId][transType].getWidth();
            int maxV = toRead.tileImages[sprId][transType].getHeight();

            // Mirror the tile coordinates to match the transformed image
            for (int iq = 0; iq < ip; iq++) {
                switch (transType) {
                    case 3:
                        // Mirrors a tile inside a flipped image, e.g. width 64, step 16, U 0
                        // becomes 64 - 0 - 16 = 48.
                        toRead.tileCoords[sprId][frId][iq][1] = (short) (maxV - toRead.tileCoords[sprId][frId][iq][1] - stepV);
                        toRead.tileCoords[sprId][frId][iq][0] = (short) (maxU - toRead.tileCoords[sprId][frId][iq][0] - stepU);
                        break;
                    case 2:
                        toRead.tileCoords[sprId][frId][iq][0] = (short) (maxU - toRead.tileCoords[sprId][frId][iq][0] - stepU);
                        break;
                    case 1:
                        toRead.tileCoords[sprId][frId][iq][1] = (short) (maxV - toRead.tileCoords[sprId][frId][iq][1] - stepV);
                        break;
                }
            }
        }

        boolean[] transTypes = new boolean[4];
        int numLayerFrames = toRead.frameCounts[sprId].length;
        for (int frId = 0; frId < numLayerFrames; frId++) {
            int nCells = toRead.cellFrames[sprId][frId].length;
            for (int kCelId = 0; kCelId < nCells; kCelId++) {
                short[] cells = toRead.cellFrames[sprId][frId][kCelId];
                if (cells != null) {
                    // Cells are stored as groups of 7 shorts, and index 6 of each group is the
                    // transform type to mark.
                    int nRects = cells.length / 7;
                    for (int kDrawing = 0; kDrawing < nRects; kDrawing++) {
                        transTypes[cells[kDrawing * 7 + 6]] = true;
                    }
                }
            }
        }

        for (int tt = 0; tt < 4; tt++) {
            if (transTypes[tt] && toRead.layerImages[sprId][tt] == null && toRead.layerY != null && toRead.layerY.length > sprId) {
                short overlayId = toRead.layerY[sprId];
                // 0 means the layer has no second image.
                if (overlayId != 0) {
                    // Reuse an overlay image already loaded, else load it
                    // Earlier layers are matched by their overlay id, as in the other maps.
                    int l = 0;
                    boolean found = false;
                    while (l < sprId && !found) {
                        if (toRead.layerY[l] == overlayId && toRead.layerImages[l][tt] != null) {
                            toRead.layerImages[sprId][tt] = toRead.layerImages[l][tt];
                            found = true;
                        }
                        l++;
                    }

                    if (!found || toRead.layerImages[sprId][tt] == null) {
                        if (iLayers != null && iLayers.length > 0) {
                            for (int j = 0; j < numLayers; j++) {
                                ImageTileLayer map = (ImageTileLayer) iLayers[j];
                                if (map.getFlags() != toRead.getFlags() && map.layerImages != null) {
                                    int otherNSprites = map.frameCounts.length;
                                    int otherL = 0;
                                    while (otherL < otherNSprites && !found) {
                                        if (map.layerY != null && map.layerY[otherL] == overlayId && map.layerImages[otherL][tt] != null) {
                                            toRead.layerImages[sprId][tt] = map.layerImages[otherL][tt];
                                            found = true;
                                            j = numLayers;
                                        }
                                        otherL++;
                                    }
                                }
                            }
                        }

                        if (!found || toRead.layerImages[sprId][tt] == null) {
                            // any still not found, load it
                            Image src = null;
                            if (toRead.layerImages[sprId][0] != null) {
                                src = toRead.layerImages[sprId][0];
                            } else {
                                src = Image.createImage(toRead.resourceStore.openStream(overlayId, false));
                            }

                            Image tileSrc = null;
                            if (tt == 0) {
                                tileSrc = src;
                            } else {
                                int transform = 0;
                                switch (tt) {
                                    case 1:
                                        transform = 1;
                                        break;
                                    case 2:
                                        transform = 2;
                                        break;
                                    case 3:
                                        transform = 3;
                                        break;
                                }
                                tileSrc = Image.createImage(src, 0, 0, src.getWidth(), src.getHeight(), transform);
                            }

                            toRead.layerImages[sprId][tt] = tileSrc;
                            src = null;
                            tileSrc = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies every frame of one layer, with its transform and its overlay parts, one below the
     * other into a region image, and points the frame coordinates into it. No other image of the
     * layer is kept.
     */
    private final void buildRegion(ImageTileLayer toRead, int sprId, short[] coords) throws IOException {
        int nTiles = toRead.frameCounts[sprId].length;
        int regionW = 0, regionH = 0, m = 0;
        // Width is the widest frame and height the total of every frame times its repeats, since
        // frames are stacked in one column.
        for (int frId = 0; frId < nTiles; frId++) {
            if (toRead.tileIds[sprId][frId] > regionW) regionW = toRead.tileIds[sprId][frId];
            regionH += toRead.tileFlags[sprId][frId] * toRead.getFrameCount(sprId, frId);
        }
        AlphaBuffer region = new AlphaBuffer();
        region.allocate(regionW, regionH);
        Image src = Image.createImage(toRead.resourceStore.openStream(toRead.layerX[sprId], false));
        Image overlay = null;
        // An overlay is loaded only if this layer has a non-zero second image id.
        if (toRead.layerY != null && toRead.layerY.length > sprId && toRead.layerY[sprId] != 0) {
            overlay = Image.createImage(toRead.resourceStore.openStream(toRead.layerY[sprId], false));
        }
        for (int frId = 0; frId < nTiles; frId++) {
            GameObjectRegistry.writeInt(toRead.frameDelays[sprId][frId], coords, 0);
            short w = toRead.tileIds[sprId][frId];
            short h = toRead.tileFlags[sprId][frId];
            int ip = toRead.getFrameCount(sprId, frId);
            for (int iq = 0; iq < ip; iq++) {
                // Frames are copied down one column, and the frame record keeps the y where each one
                // begins.
                region.blendInto(src, coords[0], coords[1], w, h, 0, m, toRead.frameMasks[sprId][frId], (byte) 100);
                toRead.tileCoords[sprId][frId][iq][0] = 0;
                toRead.tileCoords[sprId][frId][iq][1] = (short) m;
                short[] cells = toRead.cellFrames[sprId][frId][iq];
                // Each overlay part holds 7 values, the last its transform.
                for (int k = 0; overlay != null && cells != null && k + 7 <= cells.length; k += 7) {
                    region.blendInto(overlay, cells[k], cells[k + 1], cells[k + 2], cells[k + 3], cells[k + 4], m + cells[k + 5], cells[k + 6], (byte) 100);
                }
                m += h;
                // Mode 0 steps along U for each repeat; any other value steps along V.
                if (toRead.frameFlags[sprId][frId] == 0) {
                    coords[0] += w;
                } else {
                    coords[1] += h;
                }
            }
        }
        // The region buffer becomes the layer's image, and the buffer is released afterwards.
        toRead.regionImages[sprId] = (Image) region.toImage();
        region.release();
    }
}
