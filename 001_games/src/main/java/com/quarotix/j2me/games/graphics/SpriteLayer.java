package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.ChainedBehaviour;
import com.quarotix.j2me.games.engine.Component;
import com.quarotix.j2me.games.engine.Item;
import com.quarotix.j2me.games.engine.MapLayer;
import com.quarotix.j2me.games.engine.Sprite;
import com.quarotix.j2me.games.engine.TileMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This <code>SpriteLayer</code> is a tile map drawn with MIDP graphics.
 */
public class SpriteLayer extends TileMap {
    private Graphics graphics = null;
    protected Image image = null;

    public SpriteLayer() {
	super();
    }

    public void prepareWith(Object data, int x, int y, int w, int h) {
    }

    public Component createBehaviour() {
	behaviour = new TileImageBuilder(new ChainedBehaviour(
		new SpriteLoader((byte) 9, null, this), this), this);
	return behaviour;
    }

    public byte[] encodeCell(int x, int y, int headerWidth, int headerHeight) {
	return null;
    }

    public void handleEvent(Object data) {
    }

    public void drawAt(Object data, int offsetX, int offsetY) {
	Graphics g;

	g = (Graphics) data;

	dispatchDraw(offsetX, offsetY, g.getClipX(), g.getClipY(), g
		.getClipWidth(), g.getClipHeight());
    }

    public final void drawCell(byte tx, byte ty, int dx, int dy) {
	int cell;
	// cellGrid stores cell+1, so 0 means an empty cell. Here it is not checked, so an empty cell
	// would index flagGrid with -1.
	cell = cellGrid[ty][tx] - 1;
	// flagGrid[cell] holds a tile index and a transform; tileIndices gives the tile's x and y in
	// the sheet.
	graphics.drawRegion(image, tileIndices[flagGrid[cell][0]][0],
		tileIndices[flagGrid[cell][0]][1], tileWidth, tileHeight,
		flagGrid[cell][1], dx, dy, 0);
    }

    public void setRenderData(Object data) {
	image = (Image) data;
    }

    public Object getRenderData() {
	return (Object) image;
    }

    public final void fillSpan(int index, int dx, int dy) {
	graphics.drawRegion(image, tileIndices[flagGrid[index][0]][0],
		tileIndices[flagGrid[index][0]][1], tileWidth, tileHeight,
		flagGrid[index][1], dx, dy, 0);
    }

    /**
     * Returns the pixel width of the tile sheet image.
     */
    public int getCellCount() {
	return (image.getWidth());
    }

    public int getLayerCount() {
	return (image.getHeight());
    }

    /**
     * Draws the tile and the objects on it. In phases 2 and 3 the tile goes under the objects; in
     * other phases it is drawn over them. An empty cell, with value -1, draws no tile.
     */
    public final void drawTile(byte tx, byte ty, int dx, int dy) {
	int cell;
	Object[] components;

	cell = cellGrid[ty][tx] - 1;
	// In phases 2 and 3 the tile is drawn below its objects
	if ((phase == 2 || phase == 3)
		&& cell >= 0) {
	    graphics.drawRegion(image, tileIndices[flagGrid[cell][0]][0],
		    tileIndices[flagGrid[cell][0]][1], tileWidth, tileHeight,
		    flagGrid[cell][1], dx, dy, 0);
	}

	components = getLayerObjects(tx, ty);
	// x is packed in the high 16 bits, y in the low 16 bits
	tmpShorts[0] = (short) (packedCoords[ty][tx] >>> 16);
	tmpShorts[1] = (short) packedCoords[ty][tx];

	for (int i = 0; i < components.length; i++) {
	    Item component;

	    if ((component = (Item) components[i]) == null) {
		continue;
	    }

	    switch (component.state) {
	    default:
		continue;
	    case 1:
		TileLayer layer = (TileLayer) component;

		tmpInts[0] = (short) (layer.timings[layer.cachedCount][layer.cachedIndex] >>> 16);
		tmpInts[1] = (short) layer.timings[layer.cachedCount][layer.cachedIndex];

		// Direction 0 anchors the object to the cell centre. Any other value uses the layer's own
		// scale position.
		if (layer.direction == 0) {
		    this.screenPos[0] = tmpShorts[0] + this.halfWidth
			    - tmpInts[0] - this.originOffset[0];
		    this.screenPos[1] = tmpShorts[1] + this.halfHeight
			    - tmpInts[1] - this.originOffset[1];
		} else {
		    this.screenPos[0] = layer.scale[0] - tmpInts[0]
			    - this.originOffset[0];
		    this.screenPos[1] = layer.scale[1] - tmpInts[1]
			    - this.originOffset[1];
		}

		// Objects with a state other than 1 to 4 are skipped.
		layer.drawLayer(graphics, screenPos[0], screenPos[1]);
		break;
	    case 2:

		Sprite sprite = (Sprite) component;

		tmpInts[0] = (short) (sprite.container.timings[sprite.frameIndex][sprite.slot] >>> 16);
		tmpInts[1] = (short) sprite.container.timings[sprite.frameIndex][sprite.slot];

		if (sprite.flags == 0) {
		    this.screenPos[0] = tmpShorts[0] + this.halfWidth
			    - tmpInts[0] - this.originOffset[0];
		    this.screenPos[1] = tmpShorts[1] + this.halfHeight
			    - tmpInts[1] - this.originOffset[1];
		} else {
		    this.screenPos[0] = sprite.ints[0] - tmpInts[0]
			    - this.originOffset[0];
		    this.screenPos[1] = sprite.ints[1] - tmpInts[1]
			    - this.originOffset[1];
		}

		sprite.paint(graphics, screenPos[0], screenPos[1]);
		break;
	    case 3:
		ImageSprite imageSprite = (ImageSprite) component;

		screenPos[0] = tmpShorts[0] + halfWidth - imageSprite.size[0]
			- originOffset[0];
		screenPos[1] = tmpShorts[1] + halfHeight - imageSprite.size[1]
			- originOffset[1];

		imageSprite.draw(graphics, screenPos[0], screenPos[1], (byte) 0);
		break;
	    case 4:

		MapLayer mapLayer = (MapLayer) component;

		// Disabled map layers take their slot but draw nothing.
		if (mapLayer.enabled) {
		    screenPos[0] = tmpShorts[0] + halfWidth
			    - mapLayer.source.size[0] - originOffset[0];
		    screenPos[1] = tmpShorts[1] + halfHeight
			    - mapLayer.source.size[1] - originOffset[1];

		    mapLayer.source.draw(graphics, screenPos[0], screenPos[1],
			    mapLayer.phase);
		}
		break;
	    }
	}

	if ((phase != 2 && phase != 3)
		&& cell >= 0) {
	    graphics.drawRegion(image, tileIndices[flagGrid[cell][0]][0],
		    tileIndices[flagGrid[cell][0]][1], tileWidth, tileHeight,
		    flagGrid[cell][1], dx, dy, 0);
	}
    }

    public void setData(Object data) {
	graphics = (javax.microedition.lcdui.Graphics) data;
    }

    /**
     * Only priority 4 has a size, which is the sum of rows and columns times half a tile. For
     * example, 10x8 cells with halfWidth 16 give 288. Other priorities return 0.
     */
    protected int getWidth() {
	int value = 0;
	switch (priority) {
	case 4:
	    value = cellGrid[0].length * halfWidth + cellGrid.length
		    * halfWidth;
	}
	return value;
    }

    protected int getHeight() {
	int value = 0;
	switch (priority) {
	case 4:
	    value = cellGrid[0].length * halfHeight + cellGrid.length
		    * halfHeight;
	}
	return value;
    }

    public void clear() {
	super.clear();
	graphics = null;
	image = null;
    }
}
