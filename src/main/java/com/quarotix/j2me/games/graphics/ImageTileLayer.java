package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Container;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.SaveStateReader;
import com.quarotix.j2me.games.engine.TileLayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Capa de tiles que dibuja cada celda a partir de bloques de imagenes
 * y de cuadros adicionales.
 * This <code>TileLayer</code> draws image based frames with MIDP graphics,
 * optionally with overlay regions on top of each frame.
 * Layer element drawing tiles from per-layer images; a layer draws from its region image when one
 * is set, otherwise from its tile image plus an optional overlay.
 */
public class ImageTileLayer extends TileLayer {

	/**
	 * Alpha value passed to every AlphaBuffer.blendInto call in createCell.
	 */
	protected static final byte FULL_ALPHA  = 100;
	protected static final byte TILE_DEPTH  = 4;

	/** Almacena los bloques de imagenes base*/
	protected Image[][] tileImages = null;
	/** Almacena los cuadros adicionales que se dibujan en cada tile*/
	protected Image[][] layerImages = null;
	/** Frames of a layer built in one column, with transforms and extra frames applied */
	protected Image[] regionImages = null;
	/**
	 * Indexed [row][col][frame]; entry 0 is the source x and entry 1 the source y of the frame
	 * in its image.
	 */
	/** Coordenadas de recorte para los cuadros de todos los bloques del mapa principal*/
	protected short[][][][] tileCoords= null;
	protected ResourceStore resourceStore = null;


	private AlphaBuffer batch = new AlphaBuffer();

	/**
	 * The state chain nests a loader of kind 9 inside a save-state reader, which in turn feeds a
	 * loader of kind 1; the result is kept in state and returned.
	 */
	public Container createState() {
		SpriteLoader loader = new SpriteLoader((byte) 9, null, this);
		SaveStateReader reader = new SaveStateReader(loader, this);
		state = new SpriteLoader((byte) 1, reader, this);
		return state;
	}


	/**
	 * Draws one frame of the sprite set selected by row and col at x, y. A cached region
	 * image takes priority; otherwise the base image and any overlay regions are drawn.
	 */
	public void drawCell(Object target, int row, int col, int step, int x, int y) {
		Graphics g = (Graphics)target;
		batch.setGraphics(g);

		// Row and column both index the per-cell tables, so they must lie inside the map or these
		// reads throw.
		short cellWidth = tileIds[row][col];
		short cellHeight = this.tileFlags[row][col];

		int cell = step;

		// Without cell durations the caller's value is used directly as the cell index; with them
		// it is a step into cellIds.
		if (cellDurations != null) {
			cell = cellIds[row][col][step];
		}

		byte transType = frameMasks[row][col];

		// Do we have a region image?
		// A region image holds the frame as built, so it is drawn untransformed and alone.
		if (regionImages[row] != null) {
			batch.drawClipped(regionImages[row], tileCoords[row][col][cell][0], tileCoords[row][col][cell][1], cellWidth, cellHeight, x, y, 0);
			return;
		}
		// The base image is picked by row and by the cell's frame mask, so the mask must be a
		// valid second index into tileImages. That image is already transformed by the mask (see
		// SpriteLoader), so it is drawn untransformed.
		Image tileImg = tileImages[row][transType];
		batch.drawClipped(tileImg
						, tileCoords[row][col][cell][0]
						, tileCoords[row][col][cell][1]
						, cellWidth, cellHeight
						, x, y, 0);

		// Check the region overlay and draw if any.
		short[] layerPtr = cellFrames[row][col][cell];
		int maxLayers;
		int ptr, overlayTransform, frameWidth, frameHeight;
		// A null overlay entry means the frame has no overlay parts.
		if (layerPtr != null) {
			// cada cuadro adicional ocupa 7 valores: x, y, ancho, alto, desplazamiento x, desplazamiento y y transformacion
			maxLayers = layerPtr.length / 7;
			for(int i = 0; i < maxLayers ; i++) {
				// For example, entry 2 starts at base 14 and its transform is at 20. Trailing shorts
				// that do not fill a whole entry are ignored.
				ptr = i * 7;
				overlayTransform = layerPtr[ptr+6];
				short sx = layerPtr[ptr+0];
				short sy = layerPtr[ptr+1];

				frameWidth = layerImages[row][overlayTransform].getWidth();
				frameHeight = layerImages[row][overlayTransform].getHeight();

				int width = layerPtr[ptr+2];
				int height = layerPtr[ptr+3];

				// Transformation 1 mirrors the source rectangle vertically, 2 horizontally and 3
				// both; for example, a frame 64 high with sy 10 and height 20 gives sy 34.
				switch(overlayTransform) {
					case 1:
						sy = (short) (frameHeight - sy - height);
						break;
					case 2:
						sx = (short) (frameWidth - sx - width);
						break;
					case 3:
						sy = (short) (frameHeight - sy - height);
						sx = (short) (frameWidth - sx - width);
						break;
				}

				batch.drawClipped(layerImages[row][overlayTransform]
						, sx
						, sy
						, layerPtr[ptr+2]
						, layerPtr[ptr+3]
						, x + layerPtr[ptr+4]
						, y + layerPtr[ptr+5]
						, 0
				);
			}
		}
	}

	/**
	 * draw
	 *
	 * Dibuja el objeto en su estado actual
	 *
	 * target (Object): referencia a Graphics con el contexto de dibujo
	 * cx,cy: (int) coordenadas de dibujo
	 */
	public void drawLayer(Object target, int cx, int cy) {
		drawCell(target, startRow
							, startColumn
							, columnCount, cx, cy);
	}

	public void update(Object target) {
		drawCell(target, startRow, startColumn, columnCount, 0, 0);
	}

	/**
	 * Limits drawing to the given box, then restores the caller's clip even though the tile is
	 * drawn at rx, ry.
	 */
	public void drawClipped(Object target, int rx, int ry, int w, int h) {
		Graphics g = (Graphics)target;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(rx,ry,w,h);
		drawCell(target, startRow, startColumn, columnCount, rx, ry);
		// Restoring the saved clip keeps later drawing on the same Graphics unaffected by the
		// temporary clip.
		g.setClip(cx,cy,cw,ch);
	}

	/**
	 * Libera los recursos usados por el objeto
	 */

	public void reset() {
		super.reset();
		tileImages = null;

		layerImages = null;
		regionImages = null;
		tileCoords= null;

		resourceStore = null;

		// The null check lets reset run twice, because the first call clears batch.
		if (batch != null) {
			batch.release();
			batch = null;
		}
		System.gc();
	}

	/**
	 * Only the image slots for this row are cleared; later drawing of that row throws until they
	 * are filled again.
	 * Drops all three images of one layer; the index must be within the arrays, which must not
	 * be null, as after reset.
	 */
	public void setFrame(short frame) {
		tileImages[frame] = null;
		layerImages[frame] = null;
		regionImages[frame] = null;
	}

	public void drawOverlay(Object target, int dx, int dy) {	}

	/**
	 * Renders one frame into a new AlphaBuffer of the frame's size at 0,0 and returns the
	 * resulting Image.
	 * Same lookup as drawCell, but composites into a new image of the tile's size with the
	 * tile at (0, 0).
	 */
	public Object createCell(byte row, byte col, byte step) {
		Object img = null;
		short sx;
		short sy;
		// Each call builds its own off-screen buffer and releases it after the image is made, so
		// the shared batch is left untouched.
		AlphaBuffer offScreen = new AlphaBuffer();

		short cellWidth = tileIds[row][col];
		short cellHeight = this.tileFlags[row][col];

		offScreen.allocate(cellWidth, cellHeight);

		int cell = step;

		if (cellDurations != null) {
			cell = cellIds[row][col][step];
		}

		byte transType = frameMasks[row][col];

		Image tileImg = regionImages[row] != null ? regionImages[row] : tileImages[row][transType];
		// Region images blend with transform 0 regardless of frameMasks.
		// The offset is 0,0 because the cell is composed into its own buffer rather than at a
		// screen position. The images are already transformed, as in drawCell.
		offScreen.blendInto(tileImg
						, tileCoords[row][col][cell][0]
						, tileCoords[row][col][cell][1]
						, cellWidth, cellHeight
						, 0, 0, 0, FULL_ALPHA);

		// Check the region overlay and draw if any.
		short[] layerPtr = cellFrames[row][col][cell];
		int maxLayers;
		int ptr, width, height, overlayTransform, frameWidth, frameHeight;
		if (layerPtr != null && regionImages[row] == null) {
			maxLayers = layerPtr.length / 7;
			for(int i = 0; i < maxLayers ; i++) {
				ptr = i * 7;
				width = layerPtr[ptr+2];
				height = layerPtr[ptr+3];
				overlayTransform = layerPtr[ptr+6];
				sx = layerPtr[ptr+0];
				sy = layerPtr[ptr+1];

				frameWidth = layerImages[row][overlayTransform].getWidth();
				frameHeight = layerImages[row][overlayTransform].getHeight();

				switch(overlayTransform) {
					case 1:
						sy = (short) (frameHeight - sy - height);
						break;
					case 2:
						sx = (short) (frameWidth - sx - width);
						break;
					case 3:
						sy = (short) (frameHeight - sy - height);
						sx = (short) (frameWidth - sx - width);
						break;
				}

				// Overlay offsets are used as is, since the buffer origin is the tile's top
				// left.
				offScreen.blendInto(layerImages[row][overlayTransform]
						, sx
						, sy
						, layerPtr[ptr+2]
						, layerPtr[ptr+3]
						, layerPtr[ptr+4]
						, layerPtr[ptr+5]
						, 0
						, FULL_ALPHA
				);
			}
		}
		// The buffer is read before release, because release follows the read.
		img = offScreen.toImage();

		offScreen.release();

		return img;
	}
}
