package com.quarotix.j2me.games.fourthseal;

import com.quarotix.j2me.games.engine.Grid;
import com.quarotix.j2me.games.engine.Item;
import com.quarotix.j2me.games.engine.ProgressListener;
import com.quarotix.j2me.games.engine.Registry;
import com.quarotix.j2me.games.engine.Renderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Segmented progress bar built once into images: a background bar, a strip of whole blocks and a
 * strip of single segments, one row per cell frame.
 */
public final class Gauge implements ProgressListener {
	
	private static final short segmentsLimit = 10;

	private Image fullImage = null;

	private Image  emptyImage = null;
	
	private Image filledImage = null;
	
	private byte frameIndex = 0;
	
	private short segmentCount = 0;

	private short segmentsPerBlock = 0;
	
	protected int maxValue = 0;
	
	protected int value = 0;

	private short segmentWidth = 0;
	
	private short blockWidth = 0;

	private short totalWidth = 0;

	protected short barHeight = 0;

	protected short barWidth = 0;
	
	private short segmentHeight = 0;

	private short startX = 0;

	private short startY = 0;
	
	private int partialCount = 0;
	
	private int fullCount = 0;

	private byte drawMode = 0;

	private static short resourceId = 0;
	
	private static short sheetRow = 0;
	
	private static short sheetColumn = 0;
	
	private static short stateIndex = 0;

	private static byte frameAlpha = 0;

	private static Renderer painter = (Renderer)Item.createInstance(new Byte((byte) 20));
	
	public Gauge(short spriteIndex, short rowIndex, short columnIndex, short state, byte frame) {
		// Sprite placement is static and set only by the first Gauge made; later constructor
		// arguments are ignored while resourceId stays nonzero.
		if(resourceId == 0) {
			resourceId = spriteIndex;
			sheetRow = rowIndex;
			sheetColumn = columnIndex;
			stateIndex = state;
			frameAlpha = frame;
		}
	}
	
	public void buildBar(int maximum, short width, byte frame, boolean seamless, byte blockBlending, byte borderBlending, byte alphaLevel) {
		
		int promotionLimit = 0;
		int segmentsPerBorder = 0;
		int blockCount = 0;
		int groupsPerBorder = 0;
		int promoQuota = 0;
		Grid baseSprite = null;
		baseSprite = (Grid)Registry.getInstance().loadEntity(resourceId, false);
		baseSprite.behaviour.readTypeByte(null);
		baseSprite.setListener((ProgressListener) null);
		drawMode = alphaLevel;
		frameIndex = frame;
		maxValue = maximum;
		barWidth = width;
		segmentWidth = baseSprite.heights[sheetRow][sheetColumn];
		barHeight = baseSprite.values[sheetRow][sheetColumn];
		segmentHeight = baseSprite.values[sheetRow][stateIndex];
		// Seamless mode keeps one segment width free at each end; width 120 with 8-pixel segments
		// leaves 104, giving 13 segments and 3 per block.
		if(seamless) {
			totalWidth = (short)(width - (2 * segmentWidth));
			segmentCount = (short)(totalWidth / segmentWidth);
			segmentsPerBlock = (short)(segmentCount / 4);
			blockWidth = (short)(segmentWidth * segmentsPerBlock);
			Renderer barPainter = (Renderer)Item.createInstance(new Byte((byte) 20));
			barPainter.resize(width, barHeight);
	        int leftX = 0;
	        int region = 0;    
	        int drawIndex = 0;
	        int limit;
	        // Border pieces are 10% of segments across the whole width; fewer than 10 gives 0, and
	        // the division below by segmentsPerBorder would then throw.
	        blockCount = (short)(width/segmentWidth);
	        segmentsPerBorder = (short)(blockCount * 10/100);
	        Renderer decorative = (Renderer)Item.createInstance(new Byte((byte) 20));
			decorative.resize(segmentsPerBorder, barHeight);
	    	Image halfFrame = (Image)baseSprite.createCell((byte)sheetRow, (byte)sheetColumn, (byte)0);
			for(drawIndex = 0; drawIndex < segmentsPerBorder; drawIndex++) {				
				decorative.draw(halfFrame, 0, 0, segmentWidth, barHeight, leftX, 0, 0, blockBlending);
	            leftX += segmentWidth;
			}
			groupsPerBorder = (short)(blockCount/segmentsPerBorder);
		    leftX = region = 0;
			// Plain segments fill what the repeated border groups leave; the groups follow from
			// that x.
			limit = (barWidth-(groupsPerBorder*segmentsPerBorder))/segmentWidth;
		    for(drawIndex = 0; drawIndex < limit; drawIndex++) {       	
		    	barPainter.draw(halfFrame, 0, 0, segmentWidth, barHeight, leftX, region, 0, blockBlending);
		    	leftX += segmentWidth;
			}    
			final Image decoration = (Image)decorative.getBuffer();
			decorative.flush();
	        decorative = null;
		    for(drawIndex = 0; drawIndex < groupsPerBorder; drawIndex++) {       	
		    	barPainter.draw(decoration, 0, 0, segmentsPerBorder, barHeight, leftX, region, 0, blockBlending);
		    	leftX += segmentsPerBorder;
			}    
		    startX = segmentWidth;
		    startY = (short)(region + ((barHeight - segmentHeight)/2));
			leftX = region = 0;
			// The same 10% rule applies to the inner track, so segmentCount under 10 makes
			// promoQuota divide by zero.
			promotionLimit = (short)(segmentCount * 10/100);
			promoQuota = (short)(segmentCount / promotionLimit);
			Renderer promotion = (Renderer)Item.createInstance(new Byte((byte) 20));
			promotion.resize(promotionLimit, segmentHeight);
	        final Image halfPromo = (Image)baseSprite.createCell((byte)sheetRow, (byte)stateIndex, frameAlpha);
			for(drawIndex = 0; drawIndex < promotionLimit; drawIndex++) {				
				promotion.draw(halfPromo, 0, 0, segmentWidth, segmentHeight, leftX, region, 0, borderBlending);
				leftX += segmentWidth;
			}   			
			leftX = startX;
			region = startY;
			limit = (totalWidth-(promoQuota*promotionLimit))/segmentWidth;
			for(drawIndex = 0; drawIndex < limit; drawIndex++) {       	
				barPainter.draw(halfPromo, 0, 0, segmentWidth, segmentHeight, leftX, region, 0, blockBlending);
				leftX += segmentWidth;
			}    
			final Image promoBar = (Image)promotion.getBuffer();
			promotion.flush();
			promotion = null;
			for(drawIndex = 0; drawIndex < promoQuota; drawIndex++) {       	
				barPainter.draw(promoBar, 0, 0, promotionLimit, segmentHeight, leftX, region, 0, borderBlending);
				leftX += promotionLimit;
			}    		
			// The composed background is kept and the temporary buffer released to free its pixel
			// array.
			fullImage = (Image)barPainter.getBuffer();
			barPainter.flush();
			barPainter = null;
		}
		else {
			// Plain mode fills the whole width with segments and starts the fill at the bar's
			// origin.
			segmentCount = (short)(width / segmentWidth);
			segmentsPerBlock = (short)(segmentCount / 4);
			blockWidth = (short)(segmentWidth * segmentsPerBlock);
			totalWidth = width;
			// Needs maxValue and segmentsPerBlock nonzero; otherwise updateSegments divides by
			// zero.
			updateSegments();
			Renderer barPainter = (Renderer)Item.createInstance(new Byte((byte) 20));
			barPainter.resize(width, barHeight);
	        int leftX = 0;
	        int region = 0;
			startX = (short)leftX;
			startY = (short)region;
			final Image halfBar = (Image)baseSprite.createCell((byte)sheetRow, (byte)stateIndex, frameAlpha);
			for(int drawIndex = 0; drawIndex < segmentCount; drawIndex++) {
				barPainter.draw(halfBar, 0, 0, segmentWidth, segmentHeight, leftX, region, 0, borderBlending);
	            leftX += segmentWidth;
			}
			final Image wholeBar = (Image)barPainter.getBuffer();
			barPainter.flush();
			barPainter = null;
			fullImage = wholeBar;
		}
		// Each cell frame of the state column gets its own row of height segmentHeight, so
		// setFrame picks a row by offset.
		final byte itemIndex = baseSprite.kinds[sheetRow][stateIndex];
		Renderer filledBlocks = (Renderer)Item.createInstance(new Byte((byte) 20));
		filledBlocks.resize(blockWidth, segmentHeight * itemIndex);
		Renderer partialBlocks = (Renderer)Item.createInstance(new Byte((byte) 20));
		partialBlocks.resize(totalWidth, segmentHeight * itemIndex);
		short barStartX = 0;
		short barStartY = 0;
		for(short count = 0; count < itemIndex; count++) {
			barStartX = 0;
	    	Image cellFrame = (Image)baseSprite.createCell((byte)sheetRow, (byte)stateIndex, (byte)count);
			// The partial strip holds one segment per row; the filled strip holds a full block.
			partialBlocks.draw(cellFrame, 0, 0, segmentWidth, segmentHeight, barStartX, barStartY, 0, alphaLevel);	
			for(short j = 0; j < segmentsPerBlock; j++) {
				filledBlocks.draw(cellFrame, 0, 0, segmentWidth, segmentHeight, barStartX, barStartY, 0, alphaLevel);	
				barStartX += segmentWidth;
			}    			
			 barStartY += segmentHeight;
		}
		emptyImage = (Image)partialBlocks.getBuffer();
		partialBlocks.flush();
		partialBlocks = null;
		filledImage = (Image)filledBlocks.getBuffer();
		filledBlocks.flush();
		filledBlocks = null;
		baseSprite.clear();
		baseSprite = null;
	}

	/**
	 * Draws the background, then whole blocks, then leftover single segments, left to right from
	 * the fill origin.
	 */
	public void drawBar(Graphics targetGraphics, int x, int y) {
		
		painter.setTarget(targetGraphics);
		targetGraphics.drawImage(fullImage, x, y, 0);
		int drawIndex = startX + x;
		int stripOffset = startY + y;
		int baseIndex = frameIndex*segmentHeight;
		for(int count = 0; count < fullCount; count++) {
			painter.drawRegion(filledImage, 0, baseIndex, blockWidth, segmentHeight, drawIndex, stripOffset, 0);
			drawIndex += blockWidth;
		}
		for(int count = 0; count < partialCount; count++) {
			painter.drawRegion(emptyImage, 0, baseIndex, segmentWidth, segmentHeight, drawIndex, stripOffset, 0);
			drawIndex += segmentWidth;
		}
	}
	
	public void setFrame(byte index) {
		frameIndex = index;
	}
	
	public void setProgress(int val) {
		value = val;
		if(value < 0)
			value = 0;
		else if(value > maxValue)
			value = maxValue;
		updateSegments();
	}

	private void updateSegments() {
		// Progress becomes segments, then whole blocks and leftovers: 13 segments, 3 per block,
		// value 50 of 100 gives 6 segments = 2 blocks and 0 left.
		int segments = (segmentCount * value)/maxValue;
		int blocks = segments / segmentsPerBlock;
		partialCount = segments - (blocks * segmentsPerBlock);
		fullCount = blocks;
	}

	public void onPick(int steps) {
		// A new step count resets progress to zero but does not recount segments until the next
		// onStep.
		maxValue = steps;
		value = 0;
	}

	public void onStep(int step) {
		value = step;
		updateSegments();
	}
}
