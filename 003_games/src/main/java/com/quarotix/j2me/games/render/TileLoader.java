package com.quarotix.j2me.games.render;

import com.quarotix.j2me.games.world.LoadConfig;
import com.quarotix.j2me.games.world.LoadTarget;
import com.quarotix.j2me.games.world.LoaderBase;
import com.quarotix.j2me.games.world.ResourceSource;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class TileLoader extends LoaderBase {
	public TileLoader (LoadConfig parent, ImageMap control) {
		super(parent, control);
	}

	protected void initTiles (LoadTarget target, byte xtiles, byte ytiles) throws IOException {
		ImageMap _control = (ImageMap) owner;

		// Load the image..
		_control.image = Image.createImage(ResourceSource.getInstance().openStream(_control.imageId, false));

		// Compute the number of tiles in the tileset image.
		int imageW = _control.image.getWidth();
		int imageH = _control.image.getHeight();
		// Counts whole tiles only; the byte cast wraps past 127, so larger sheets turn negative
		// and load nothing.
		byte numTiles = (byte) ((imageW / _control.tileWidth) * (imageH / _control.tileHeight));

		if (numTiles > 0) {
			// Get an array for precomputed image offsets.
			_control.coordTable = buildCoordTable(imageW, imageH);
			// Four slots per tile, each holding an index into coordTable and a drawRegion
			// transform.
			_control.tileSlots = new byte[numTiles * 4][2];

			// Fill the tile slots.
			fillTileSlots(target, numTiles);
			// Requests collection between steps to free temporaries before the next allocation.
			System.gc();

			// Apply the map layout.
			applyTileData(_control.tileData);
			System.gc();
		}
	}
}
