/*
 * Draws a horizontal bar that fills in groups of segments as a value rises toward a maximum. The
 * constructor records, once for all bars, which tile-sheet cell to use. build then reads tile
 * sizes from that sheet and pre-renders three images: the background in composed, a stack of
 * group-wide strips in fullImage, and a stack of single-tile strips in partialImage, with one
 * strip per variant row. setValue and setProgress turn the value into counts of whole groups and
 * single segments, and paint draws the background and then those strips from the chosen row. build
 * must run before paint, since the images start null.
 */
package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.Buffer;
import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.TileLayer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SegmentedBar implements Listener {
	private static final short SEGMENTS_LIMIT = 10;
	private Image composed = null;
	private Image partialImage = null;
	private Image fullImage = null;
	private byte row = (byte)0x00;
	private short segmentCount = (short)0x00;
	private short groupSize = (short)0x00;
	protected int maxValue = 0;
	protected int value = 0;
	private short tileWidth = (short)0x00;
	private short groupWidth = (short)0x00;
	private short barLength = (short)0x00;
	protected short tileHeight = (short)0x00;
	protected short totalLength = (short)0x00;
	private short stripHeight = (short)0x00;
	private short offsetX = (short)0x00;
	private short offsetY = (short)0x00;
	private int partialCount = 0;
	private int fullCount = 0;
	private byte tint = 0x00;
	/**
	 * The sheet coordinates are static, so every bar shares the cell set by the first constructor
	 * call that passes a nonzero sheetId.
	 */
	private static short sheetId = (short)0x00;
	private static short sheetRow = (short)0x00;
	private static short sheetCol = (short)0x00;
	private static short frameCol = (short)0x00;
	private static byte frameStyle = (byte)0x00;
	/**
	 * One renderer serves every bar, and paint hands it the current Graphics before each draw.
	 */
	private static Buffer renderer = (Buffer)GameObjectRegistry.newInstanceOf(new Byte((byte)20));
	public SegmentedBar(short sheetId, short sheetRow, short sheetCol, short frameCol, byte frameStyle) {
		// A sheetId of 0 means not yet set, so once it is set, later constructions with other
		// arguments change nothing.
		if(SegmentedBar.sheetId == (short)0x00)
		{
			SegmentedBar.sheetId    = sheetId;
			SegmentedBar.sheetRow   = sheetRow;
			SegmentedBar.sheetCol   = sheetCol;
			SegmentedBar.frameCol   = frameCol;
			SegmentedBar.frameStyle = frameStyle;
		}
	}
	public void build(int max, short pixelSize, byte row, boolean large, byte backgroundPercentage,
	byte segmentPercentage, byte tint) {
		int top = 0;
		TileLayer tileSheet = (TileLayer)ResourceStore.getInstance().loadResource(SegmentedBar.sheetId, false);
		tileSheet.canAccept(null);
		this.tint        = tint;
		this.row         = row;
		this.maxValue    = max;
		this.totalLength = pixelSize;
		// Sizes come from per-cell tables of the sheet: tileHeight is the background cell's height
		// and stripHeight is the frame cell's height, which the fill strips use.
		tileWidth        = tileSheet.tileIds  [SegmentedBar.sheetRow][SegmentedBar.sheetCol];
		tileHeight       = tileSheet.tileFlags[SegmentedBar.sheetRow][SegmentedBar.sheetCol];
		stripHeight      = tileSheet.tileFlags[SegmentedBar.sheetRow][SegmentedBar.frameCol];
		if(large)
		{
			// The large bar keeps one tile of border at each end, which is why offsetX later
			// becomes tileWidth. For example, pixelSize 100 and tileWidth 8 give barLength 84, 10
			// segments and groups of 2.
			barLength    = (short)(pixelSize - (2 * tileWidth));
			segmentCount = (short)(barLength / tileWidth);
			groupSize    = (short)Math.max(1, segmentCount / 4);
			groupWidth   = (short)(tileWidth * groupSize);
			Buffer small = (Buffer)GameObjectRegistry.newInstanceOf(new Byte((byte)20));
			small.allocate(pixelSize, tileHeight);
			int lineX = 0, lineY = 0;
			int tileCount = (pixelSize / tileWidth);
			// This separate value is 10% of the tile count, computed in integer arithmetic, and at
			// least one tile.
			int separate  = Math.max(1, (tileCount * 10) / 100);
			Buffer glues = (Buffer)GameObjectRegistry.newInstanceOf(new Byte((byte)20));
			glues.allocate(separate * tileWidth, tileHeight);
			Image sheet = (Image)tileSheet.createCell((byte)SegmentedBar.sheetRow,
			(byte)SegmentedBar.sheetCol, (byte)0x00);
			for(int i = 0; i < separate; i++)
			{
				glues.blendInto(sheet, 0, 0, tileWidth, tileHeight,
				  lineX, lineY, 0, backgroundPercentage);
				 lineX += tileWidth;
			}
			// The background is laid as smallCount single tiles followed by count copies of the
			// glue strip. With pixelSize 100 and tileWidth 8, tileCount is 12 and separate is 1,
			// so count is 12. smallSize is then 4, giving smallCount 0, and twelve 8-pixel copies
			// cover 96 pixels.
			int count = tileCount / separate;
			lineX = 0;
			int  smallSize = (pixelSize - (separate * tileWidth * count));
			int  smallCount = smallSize / tileWidth;
			for(int i = 0; i < smallCount; i++)
			{
				small.blendInto(sheet, 0, 0, tileWidth, tileHeight,
				  lineX, lineY, 0, backgroundPercentage);
				lineX += tileWidth;
			}
			Image gluesImage = (Image)glues.toImage();
			glues.release();
			glues = null;
			for(int i = 0; i < count; i++)
			{
				small.blendInto(gluesImage, 0, 0, separate * tileWidth, tileHeight,
				  lineX, lineY, 0, backgroundPercentage);
				lineX += separate * tileWidth;
			}
			gluesImage = null;
			offsetX = tileWidth;
			// Centres the fill strip vertically within the background height.
			offsetY = (short)(top + (tileHeight - stripHeight) / 2);
			// The same glue scheme repeats for the frame strip, now measured over barLength and
			// starting one tile in from the left.
			separate = Math.max(1, (segmentCount * 10) / 100);
			count    = (segmentCount / separate);
			glues = (Buffer)GameObjectRegistry.newInstanceOf(new Byte((byte)20));
			glues.allocate(separate * tileWidth, stripHeight);
			lineX = 0;
			lineY = 0;
			sheet = (Image)tileSheet.createCell((byte)SegmentedBar.sheetRow,
			(byte)SegmentedBar.frameCol, SegmentedBar.frameStyle);
			for(int i = 0; i < separate; i++)
			{
				glues.blendInto(sheet, 0, 0, tileWidth, stripHeight,
				  lineX, lineY, 0, segmentPercentage);
				 lineX += tileWidth;
			}
			lineX = tileWidth;
			lineY = offsetY;
			smallSize = (barLength - (separate * tileWidth * count));
			smallCount    = smallSize / tileWidth;
			for(int i = 0; i < smallCount; i++)
			{
				small.blendInto(sheet, 0, 0, tileWidth, stripHeight,
				  lineX, lineY, 0, backgroundPercentage);
				lineX += tileWidth;
			}
			gluesImage = (Image)glues.toImage();
			glues.release();
			glues = null;
			for(int i = 0; i < count; i++)
			{
				small.blendInto(gluesImage, 0, 0, separate * tileWidth, stripHeight,
				  lineX, lineY, 0, segmentPercentage);
				lineX += separate * tileWidth;
			}
			gluesImage = null;
			composed = (Image)small.toImage();
			small.release();
			small = null;
		}
		else
		{
			barLength    = pixelSize;
			segmentCount = (short)(barLength / tileWidth);
			groupSize    = (short)Math.max(1, segmentCount / 4);
			groupWidth   = (short)(tileWidth * groupSize);
			// Recomputes the counts with the new segment and group sizes and the current value.
			updateSegments();
			Buffer small = (Buffer)GameObjectRegistry.newInstanceOf(new Byte((byte)20));
			small.allocate(pixelSize, tileHeight);
			int lineX = 0, lineY = 0;
			offsetX = (short)lineX;
			offsetY = (short)lineY;
			Image sheet = (Image)tileSheet.createCell((byte)SegmentedBar.sheetRow,
			(byte)SegmentedBar.frameCol, SegmentedBar.frameStyle);
			for(int i = 0; i < segmentCount; i++)
			{
				small.blendInto(sheet, 0, 0, tileWidth, stripHeight, lineX, lineY, 0, segmentPercentage);
				 lineX += tileWidth;
			 }
			sheet = null;
			composed = (Image)small.toImage();
			small.release();
			small = null;
		}
		// Each variant of the frame cell becomes one strip-high row in both images, so setRow
		// picks a row and paint reads it at row * stripHeight.
		byte rowCount    = tileSheet.frameTypes[SegmentedBar.sheetRow][SegmentedBar.frameCol];
		Buffer full  = (Buffer)GameObjectRegistry.newInstanceOf(new Byte((byte)20));
		full.allocate((tileWidth * groupSize), (stripHeight * rowCount));
		Buffer partial = (Buffer)GameObjectRegistry.newInstanceOf(new Byte((byte)20));
		partial.allocate((barLength), (stripHeight * rowCount));
		int lineX = 0, lineY = 0;
		for(short variant = 0; variant < rowCount; variant++)
		{
			lineX = 0;
			Image sheet = (Image)tileSheet.createCell((byte)SegmentedBar.sheetRow,
			(byte)SegmentedBar.frameCol, (byte)variant);
			// partial receives only one tile per row, and paint draws that one tile repeatedly for
			// the leftover segments.
			partial.blendInto(sheet, 0, 0, tileWidth, stripHeight, lineX, lineY, 0, tint);
			for(short col = 0; col < groupSize; col++)
			{
				full.blendInto(sheet, 0, 0, tileWidth, stripHeight, lineX, lineY, 0, tint);
				lineX += tileWidth;
			}
			sheet = null;
			lineY += stripHeight;
		}
		partialImage = (Image)partial.toImage();
		partial.release();
		partial = null;
		fullImage = (Image)full.toImage();
		full.release();
		full = null;
		tileSheet.reset();
		tileSheet = null;
	}
	public void paint(Graphics graphics, int originX, int originY) {
		renderer.setGraphics(graphics);
		graphics.drawImage(composed, originX, originY, 0);
		int x = offsetX + originX;
		int y = offsetY + originY;
		int rowY = (row * stripHeight);
		// Whole groups come first and single segments continue from where they end, so the fill
		// always grows from the left.
		for(int i = 0; i < fullCount; i++)
		{
			renderer.drawClipped(fullImage, 0, rowY, groupWidth, stripHeight, x, y, 0);
			x += groupWidth;
		}
		for(int i = 0; i < partialCount; i++)
		{
			renderer.drawClipped(partialImage, 0, rowY, tileWidth, stripHeight, x, y, 0);
			x += tileWidth;
		}
	}
	/**
	 * Picks which variant strip paint reads, with 0 for the first.
	 */
	public void setRow(byte row) {
		this.row = row;
	}
	/**
	 * Clamps to the range 0 to maxValue before recomputing, so the filled segments never exceed
	 * segmentCount.
	 */
	public void setValue(int value) {
		this.value = value;
		if(this.value < 0)
		{
			this.value = 0;
		}
		else
		if(this.value > maxValue)
		{
			this.value = maxValue;
		}
		updateSegments();
	}
	// splits the filled segments into whole groups and leftover single segments
	private void updateSegments() {
		// A maximum of 0 fills nothing, and fewer than 4 segments make groups of one. For
		// example, 8 segments at value 50 out of 100 gives n = 4, which is 2 full groups and 0
		// single segments.
		int n = maxValue == 0 ? 0 : ((segmentCount * value) / maxValue);
		// build sets groupSize to at least 1, so this division is defined once build has run.
		fullCount    = (n / groupSize);
		partialCount = (n - (fullCount * groupSize));
	}
	public void setMaximum(int max) {
		// The value is reset to 0, but the counts are not recomputed here; the next setValue or
		// setProgress does that.
		this.maxValue = max;
		this.value = 0;
	}
	public void setProgress(int value) {
		// Unlike setValue, this stores the value without clamping.
		this.value = value;
		updateSegments();
	}
}
