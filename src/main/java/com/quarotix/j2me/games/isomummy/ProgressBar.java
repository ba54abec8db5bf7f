package com.quarotix.j2me.games.isomummy;

import com.quarotix.j2me.games.engine.Buffer;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.TileLayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Graphical progress bar widget that fills proportionally based on a
 * current value relative to a maximum.
 * <p>
 * The progress bar is composed of up to four visual elements:
 * </p>
 * <ul>
 *   <li><em>fillImage</em> - pre-rendered background of the empty bar</li>
 *   <li><em>segmentImage</em> - repeated full-width fill segments</li>
 *   <li><em>partialImage</em> - single-tile fill drawn after the full segments</li>
 *   <li><em>parts[]</em> - optional two-part overlay, split at the current fill position</li>
 * </ul>
 * <p>
 * Two layouts are supported: framed (segments inset by one tile on each side)
 * and unframed (segments across the whole width). The bar can be updated either by
 * setting a progress value via {@link #setProgress(int)} or by
 * {@link #setValue(short)} (clamped) and {@link #setMaximum(int)}.
 * </p>
 */
public final class ProgressBar implements Listener {

    /**
     * Pre-rendered image of the empty bar for the full bar width.
     */
    private Image fillImage = null;

    /**
     * Single-tile image (one row per frame) drawn for the tiles left over
     * after the full groups.
     */
    private Image partialImage = null;

    /**
     * Repeatable fill segment image composed of {@link #groupSize}
     * tiles (one row per frame).
     */
    private Image segmentImage = null;

    /**
     * Current animation frame index, selecting which row of the segment
     * images is drawn.
     */
    private byte frame = 0;

    /**
     * Total number of individual tile segments across the fill area.
     */
    private short segmentCount = 0;

    /**
     * Number of tiles grouped together as a single repeatable unit.
     */
    private short groupSize = 0;

    /**
     * Maximum progress value.
     */
    protected short maxValue = 0;

    /**
     * Current progress value.
     */
    protected short value = 0;

    /**
     * Width of a single tile in pixels.
     */
    private short tileSize = 0;

    /**
     * Pixel width of a single group of tiles.
     */
    private short groupWidth = 0;

    /**
     * Total pixel width of the fill area.
     */
    private short totalWidth = 0;

    /**
     * Height of the background tile row in pixels.
     */
    protected short height = 0;

    /**
     * Total width of the progress bar in pixels.
     */
    protected short width = 0;

    /**
     * Height of the drawn segment row in pixels.
     */
    private short cellHeight = 0;

    /**
     * Horizontal pixel offset where segment drawing begins.
     */
    private short offsetX = 0;

    /**
     * Vertical pixel offset where segment drawing begins.
     */
    private short offsetY = 0;

    /**
     * Number of individual tiles remaining after all full groups.
     */
    private short remainder = 0;

    /**
     * Number of complete groups of tiles to draw.
     */
    private short fullGroups = 0;

    /**
     * Alpha shade value applied to the fill segment tiles.
     */
    private byte shade = 0;

    /**
     * Resource ID of the tile sheet.
     */
    private short sheetId = 0;

    /**
     * Group index within the tile sheet.
     */
    private short group = 0;

    /**
     * Animation used for the background tiles.
     */
    private short backgroundAnim = 0;

    /**
     * Animation used for the segment tiles.
     */
    private short segmentAnim = 0;

    /**
     * Frame of the segment animation used for the empty bar.
     */
    private byte variant = 0;

    /**
     * Two-part overlay image array drawn over the progress bar.
     */
    private Image[] parts = null;

    /**
     * Surface used to composite all layers for final rendering.
     */
    private Buffer painter = (Buffer) GameObjectRegistry.newInstanceOf(new Byte((byte) 20));

    /**
     * Constructs a new progress bar referencing the specified tile sheet
     * layout.
     *
     * @param sheetId    resource ID of the tile sheet
     * @param group   group index within the tile sheet
     * @param backgroundAnim   animation used for the background tiles
     * @param segmentAnim     animation used for the segment tiles
     * @param variant    frame of the segment animation used for the empty bar
     */
    public ProgressBar(short sheetId, short group, short backgroundAnim, short segmentAnim, byte variant) {
        this.sheetId = sheetId;
        this.group = group;
        this.backgroundAnim = backgroundAnim;
        this.segmentAnim = segmentAnim;
        this.variant = variant;
    }

    /**
     * Releases the loaded overlay parts, freeing memory.
     */
    public void releaseParts() {

        parts = null;
    }

    /**
     * Loads a two-part overlay image from a tile sheet and builds the
     * progress bar sized to fit it.
     * <p>
     * The first part is shown over the filled portion and the second over
     * the rest of the bar.
     * </p>
     *
     * @param maxValue     maximum progress value
     * @param sheetId      resource ID containing the overlay frames
     * @param frame        animation frame index for segments
     */
    public void loadParts(short maxValue, short sheetId, byte frame) {

        // The overlay sheet is loaded only long enough to copy out its frames, then released at
        // once.
        TileLayer sheet = (TileLayer) ResourceStore.getInstance().loadResource(sheetId, false);
        sheet.canAccept((Listener) null);
        sheet.dispose();
        // Every frame of group 0, animation 0 is kept, but paint reads only parts[0] and parts[1],
        // so the sheet needs at least two frames.
        parts = new Image[sheet.getFrameCount(0, 0)];
        for (byte i = 0; i < parts.length; i++) {
            parts[i] = (Image) sheet.createCell((byte) 0, (byte) 0, i);
        }
        sheet.reset();
        sheet = null;
        // The bar is two pixels wider than the overlay; for a 60 px overlay the bar is 62 px.
        build(maxValue, (short) (parts[0].getWidth() + 2), frame, true, (byte) 100, (byte) 100, (byte) 100);
    }

    /**
     * Builds the progress bar images from the tile sheet.
     * <p>
     * Composites the empty bar image and the segment/partial fill images.
     * When {@code tiled} is true the segments are inset by one tile on each
     * side of a background row; otherwise they span the whole width.
     * </p>
     *
     * @param maxValue        maximum progress value
     * @param width           total bar width in pixels
     * @param frame           animation frame index
     * @param tiled           true for an inset segment row over a background
     * @param endAlpha        alpha shade for the background and loose segment tiles
     * @param fillAlpha       alpha shade for the chunked empty segment tiles
     * @param segmentAlpha    alpha shade for the fill segment tiles
     */
    public void build(short maxValue, short width, byte frame, boolean tiled, byte endAlpha, byte fillAlpha, byte segmentAlpha) {
        int yPos = 0;
        int cellX = 0;
        int segmentX = 0;
        int segmentY = 0;
        int rowCount = 0;
        int rowY = 0;
        TileLayer sheet = null;
        sheet = (TileLayer) ResourceStore.getInstance().loadResource(sheetId, false);
        sheet.canAccept((Listener) null);
        sheet.dispose();
        this.shade = segmentAlpha;
        this.frame = frame;
        this.maxValue = maxValue;
        this.width = width;
        // Tile width and background height come from backgroundAnim; the segment row height comes from
        // segmentAnim and may be smaller.
        this.tileSize = sheet.tileIds[group][backgroundAnim];
        this.height = sheet.tileFlags[group][backgroundAnim];
        this.cellHeight = sheet.tileFlags[group][segmentAnim];
        Buffer surface = null;
        if (tiled) {
            // The segment row is inset by one tile on each side; a 120 px bar with 8 px tiles
            // leaves 104 px, that is 13 segments and groups of 3.
            this.totalWidth = (short) (width - 2 * (tileSize));
            this.segmentCount = (short) (totalWidth / tileSize);
            // Fewer than four segments make groups of one.
            this.groupSize = (short) Math.max(1, segmentCount / 4);
            this.groupWidth = (short) (tileSize * groupSize);
            surface = (Buffer) GameObjectRegistry.newInstanceOf(new Byte((byte) 20));
            surface.allocate(width, height);
            // rows are drawn as a few loose tiles followed by repeated pre-built chunks
            short drawX = 0;
            short tileColumns = (short) (width / tileSize);
            // A chunk is 10% of the tile columns, rounded down, and at least one tile.
            short chunkSize = (short) Math.max(1, tileColumns * 10 / 100);
            Buffer chunkSurface = (Buffer) GameObjectRegistry.newInstanceOf(new Byte((byte) 20));
            // chunkSize is a tile count, so a chunk is chunkSize tiles wide.
            chunkSurface.allocate(chunkSize * tileSize, height);
            int drawY = 0;
            Image tileImage = (Image) sheet.createCell((byte) group, (byte) backgroundAnim, (byte) 0);
            for (int k = 0; k < chunkSize; k++) {
                chunkSurface.blendInto(tileImage, 0, 0, tileSize, height, drawX, drawY, 0, endAlpha);
                drawX = (short) (drawX + (tileSize));

            }
            int chunkCount = tileColumns / chunkSize;
            drawX = 0;
            // Loose tiles fill the leftover width first, and the chunks follow after them.
            int looseTiles = (width - (chunkSize * tileSize * chunkCount)) / tileSize;
            for (int k = 0; k < looseTiles; k++) {
                surface.blendInto(tileImage, 0, 0, tileSize, height, drawX, drawY, 0, endAlpha);
                drawX = (short) (drawX + (tileSize));

            }
            tileImage = (Image) (chunkSurface.toImage());
            chunkSurface.release();
            chunkSurface = null;
            for (int k = 0; k < chunkCount; k++) {
                surface.blendInto(tileImage, 0, 0, chunkSize * tileSize, height, drawX, drawY, 0, endAlpha);
                drawX = (short) (drawX + (chunkSize * tileSize));

            }
            tileImage = null;
            this.offsetX = tileSize;
            // The segment row is centred vertically; a 16 px background with a 10 px row gives
            // offsetY 3.
            this.offsetY = (short) (yPos + ((height - cellHeight) / 2));
            // This uses the same 10% rule as the background, again at least one segment.
            int segmentChunk = (short) Math.max(1, segmentCount * 10 / 100);
            chunkCount = (segmentCount / segmentChunk);
            chunkSurface = (Buffer) GameObjectRegistry.newInstanceOf(new Byte((byte) 20));
            chunkSurface.allocate(segmentChunk * tileSize, cellHeight);
            drawX = 0;
            drawY = 0;
            Image segmentTile = (Image) sheet.createCell((byte) group, (byte) segmentAnim, variant);

            for (int k = 0; k < segmentChunk; k++) {
                chunkSurface.blendInto(segmentTile, 0, 0, tileSize, cellHeight, drawX, drawY, 0, fillAlpha);
                drawX = (short) (drawX + (tileSize));
            }
            drawX = tileSize;
            drawY = offsetY;
            // The loose segment tiles use endAlpha, while the chunked ones use fillAlpha.
            looseTiles = (totalWidth - (segmentChunk * tileSize * chunkCount)) / tileSize;
            for (int k = 0; k < looseTiles; k++) {
                surface.blendInto(segmentTile, 0, 0, tileSize, cellHeight, drawX, drawY, 0, endAlpha);
                drawX = (short) (drawX + (tileSize));

            }
            segmentTile = (Image) (chunkSurface.toImage());
            chunkSurface.release();
            chunkSurface = null;
            for (int k = 0; k < chunkCount; k++) {
                surface.blendInto(segmentTile, 0, 0, segmentChunk * tileSize, cellHeight, drawX, drawY, 0, fillAlpha);
                drawX = (short) (drawX + (segmentChunk * tileSize));

            }
            segmentTile = null;
            this.fillImage = (Image) (surface.toImage());
            surface.release();
            surface = null;
        } else {
            this.totalWidth = width;
            this.segmentCount = (short) (totalWidth / tileSize);
            this.groupSize = (short) Math.max(1, this.segmentCount / 4);
            this.groupWidth = (short) (tileSize * groupSize);
            // updateSegments runs here, before the bar images are drawn.
            updateSegments();
            surface = (Buffer) GameObjectRegistry.newInstanceOf(new Byte((byte) 20));
            surface.allocate(width, this.height);
            segmentX = 0;
            segmentY = 0;
            this.offsetX = (short) segmentX;
            this.offsetY = (short) segmentY;
            Image segmentTile = (Image) sheet.createCell((byte) group, (byte) segmentAnim, variant);

            for (short j = 0; j < this.segmentCount;) {
                surface.blendInto(segmentTile, 0, 0, tileSize, cellHeight, segmentX, segmentY, 0, fillAlpha);
                segmentX += tileSize;
                j++;
            }
            segmentTile = null;
            this.fillImage = (Image) (surface.toImage());
            surface.release();
            surface = null;
        }
        // rowCount is the number of frames in the segment animation; each frame becomes one row in
        // the strip, so paint's frame index must stay below it.
        rowCount = sheet.frameCounts[group][segmentAnim];
        surface = (Buffer) GameObjectRegistry.newInstanceOf(new Byte((byte) 20));
        surface.allocate(this.tileSize * this.groupSize, this.cellHeight * rowCount);
        Buffer partialSurface = (Buffer) GameObjectRegistry.newInstanceOf(new Byte((byte) 20));
        // The partial strip is totalWidth wide but holds one tile per row in column 0, the only
        // part paint reads.
        partialSurface.allocate(this.totalWidth, this.cellHeight * rowCount);
        Image rowImage = null;
        for (short i = 0; i < rowCount;) {
            cellX = 0;
            rowImage = (Image) sheet.createCell((byte) group, (byte) segmentAnim, (byte) i);
            partialSurface.blendInto(rowImage, 0, 0, tileSize, cellHeight, cellX, rowY, 0, shade);

            for (short j = 0; j < this.groupSize;) {
                surface.blendInto(rowImage, 0, 0, tileSize, cellHeight, cellX, rowY, 0, shade);
                cellX += tileSize;
                j++;
            }
            rowImage = null;
            rowY += cellHeight;
            i++;
        }
        this.partialImage = (Image) (partialSurface.toImage());
        partialSurface.release();
        partialSurface = null;
        this.segmentImage = (Image) (surface.toImage());
        surface.release();
        surface = null;
        sheet.reset();
        sheet = null;
    }

    /**
     * Renders the progress bar at the specified coordinates.
     * <p>
     * Draws the empty bar image, then the appropriate number of
     * full-width segments and single tiles, followed by the optional
     * overlay parts split at the end of the filled portion.
     * </p>
     *
     * @param g   graphics context to draw on
     * @param x     horizontal position of the bar's left edge
     * @param y     vertical position of the bar's top edge
     */
    public void paint(Graphics g, int x, int y) {
        painter.setGraphics(g);
        g.drawImage(fillImage, x, y, 0);
        int drawX = offsetX + x;
        int drawY = offsetY + y;
        // indent picks the row for the current frame; for frame 2 with a 10 px cell height it is
        // 20.
        int indent = frame * cellHeight;
        for (int i = 0; i < fullGroups; i++) {
            painter.drawClipped(segmentImage, 0, indent, groupWidth, cellHeight, drawX, drawY, 0);
            drawX += groupWidth;
        }
        for (int i = 0; i < remainder; i++) {
            painter.drawClipped(partialImage, 0, indent, tileSize, cellHeight, drawX, drawY, 0);
            drawX += tileSize;
        }
        if (parts != null) {
            int partWidth = parts[0].getWidth();
            int partHeight = parts[0].getHeight();
            // split is the filled width in pixels, so the first overlay covers the filled part and
            // the second covers the rest.
            int split = drawX - (x + offsetX);
            painter.drawClipped(parts[0], 0, 0, split, partHeight, x + offsetX, y + offsetY + ((cellHeight - partHeight) >> 1), 0);
            painter.drawClipped(parts[1], split, 0, partWidth - split, partHeight, x + offsetX + split, y + offsetY + ((cellHeight - partHeight) >> 1), 0);
        }
    }

    /**
     * Sets the animation frame used for rendering bar segments.
     *
     * @param frame  the frame index to display
     */
    public void setFrame(byte frame) {
        this.frame = frame;
    }

    /**
     * Sets the current progress value and recomputes the visible segments.
     * <p>
     * The value is clamped to the range [0, {@link #maxValue}] before
     * computing the number of full groups and the remainder segments.
     * </p>
     *
     * @param value   progress value to set
     */
    public void setValue(short value) {
        this.value = value;
        if (this.value < 0) {
            this.value = 0;
        } else {
            if (this.value > this.maxValue) {
                this.value = this.maxValue;
            }
        }
        updateSegments();
    }

    /**
     * Recalculates {@link #fullGroups} and {@link #remainder} based on
     * the current {@link #value}, {@link #maxValue}, {@link #segmentCount}, and {@link #groupSize}.
     */
    private void updateSegments() {
        // For 13 segments, value 50 and max 100 this gives filled = 6; with groupSize 3 that is 2 full
        // groups and remainder 0. maxValue 0 fills nothing.
        short filled = (short) (maxValue == 0 ? 0 : segmentCount * value / maxValue);
        this.fullGroups = (short) ((filled) / groupSize);
        this.remainder = (short) ((filled) - ((fullGroups) * groupSize));
    }

    /**
     * Sets the maximum progress value and resets the current value to zero.
     *
     * @param maximum   the maximum value
     */
    public void setMaximum(int maximum) {
        // The segment counts are not recomputed here, so the drawn fill keeps its old state until
        // setProgress or setValue runs.
        this.maxValue = (short) maximum;
        this.value = 0;
    }

    /**
     * Updates the current progress value to the specified amount and
     * recalculates the visible segments.
     *
     * @param progress   the new progress value
     */
    public void setProgress(int progress) {
        // Unlike setValue, this does not clamp the value, so a value above the maximum draws past
        // the fill area.
        this.value = (short) progress;
        updateSegments();
    }

}
