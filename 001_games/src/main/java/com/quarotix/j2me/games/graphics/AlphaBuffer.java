package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Renderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Software RGBA buffer that alpha-blends sprite cells into an int pixel array, one int per pixel,
 * row-major with bufferWidth per row.
 */
public class AlphaBuffer extends Renderer {

	
    private int[] pixels = null;
    private int bufferWidth;
    private int bufferHeight;
	private Graphics targetGraphics = null;

    public AlphaBuffer() {
	}
    
	public void draw(Object sprite, int x, int y, int w, int h, int dx, int dy, int tf, byte alpha) {
		int mirror = Sprite.TRANS_NONE;
		switch (tf) {
		case 1:
			mirror = Sprite.TRANS_MIRROR_ROT180;
			break;
		case 2:
			mirror = Sprite.TRANS_MIRROR;
			break;
		case 3:
			mirror = Sprite.TRANS_ROT180;
			break;
		}
		
		// The transform maps 1 to TRANS_MIRROR_ROT180 and 3 to TRANS_ROT180, the reverse of
		// drawRegion's mapping for the same codes.
		Image toCopy = Image.createImage((Image)sprite, x, y, w, h, mirror);
        int array[] = new int[w*h];
        toCopy.getRGB(array, 0, w, 0, 0, w, h);
        boolean loop = true;
        
        int pixelPtr = 0;
        int clipArrPtr = 0;
        int pixelPtrDelta = bufferWidth;
        int clipW = w;

        // A start past the right or bottom edge draws nothing, though the clipping below still
        // runs.
        if (dx >= bufferWidth || dy >= bufferHeight)
        	loop = false;
        
        // Negative dx trims the left columns: with dx = -3 and w = 10, 7 columns are copied
        // starting at source column 3.
        if (dx < 0) {
        	clipW = clipW + (dx);
        	clipArrPtr = clipArrPtr + (0-dx);
        	dx = 0;
        }
        
        // Negative dy skips whole source rows, so the source pointer moves by rows times w.
        if (dy < 0) {
        	h = h + (dy);
        	clipArrPtr = clipArrPtr + ((0-dy) * w);
        	dy = 0;
        }
        
        pixelPtr = (dy * bufferWidth) + dx;
        
        // Width and height are clipped to the buffer's right and bottom edges so writes stay
        // inside pixels.
        if (clipW > (bufferWidth-dx)) {
        	clipW = (bufferWidth - dx);
        }
        
        if (h > (bufferHeight-dy)) {
        	h = (bufferHeight - dy);
        }
        
        // Alpha is a percentage capped at 100; zero or negative draws nothing. 50 gives 50*255/100
        // = 127.
        final byte actualAlpha = alpha > 100 ? 100 : alpha;
        
        if(actualAlpha > 0) {
        
        	final int pixelAlpha = actualAlpha*255/100;
	        if(loop) {
		        for (int j = 0; j < h; j++) {
		        	for (int i = 0; i < clipW; i++) {
		        		
		        		final int blue = array[clipArrPtr+i]&0x0000ff;  // mask so we have just blue
		        		final int green = (array[clipArrPtr+i]&0x00ff00)>>>8; // and just green
		        		final int red = (array[clipArrPtr+i]&0xff0000)>>>16;// and just red
		        		final int modA = (array[clipArrPtr+i]&0xff000000)>>>24;// and just alpha
		        		// Fully transparent source pixels are skipped, leaving the buffer pixel as
		        		// it was.
		        		if(modA != 0) {
			        		int existingA = (pixels[pixelPtr+i]&0xff000000)>>>24; // and just alpha
			
			        		// place the pixels over any existing pixels, with resultant alpha
			        		if(pixelAlpha == 255)
			        			existingA = modA > existingA ? modA : existingA;
			        		else
			        			existingA = pixelAlpha;
			
			        		pixels[pixelPtr+i] = (existingA<<24) | (red<<16) | (green<<8) | blue;
		        		}
		        	}
		        	pixelPtr = pixelPtr + pixelPtrDelta;
		        	// The source advances by its full width w, not clipW, because clipping only
		        	// narrows what is copied per row.
		        	clipArrPtr += w;
		        } 
		    }
        }
	}

	
 
	public Object getBuffer() {
		return Image.createRGBImage(pixels, bufferWidth, bufferHeight, true);
	}
	
    /**
     * Resizing allocates a new, fully transparent buffer and drops earlier content.
     */
    public void resize(int width, int height) {
        pixels = new int[width * height];
        bufferWidth = width;
        bufferHeight = height;
	}
	
	/**
	 * After flush, draw and getBuffer need resize again before use.
	 */
	public void flush() {
        pixels = null;
	}

	public void drawRegion(Object image, int srcX, int srcY, int width,
			int height, int transformedX, int transformedY, int transform) {
		
		int tform = Sprite.TRANS_NONE;
		switch (transform) {
		case 1:
			tform = Sprite.TRANS_ROT180;
			break;
		case 2:
			tform = Sprite.TRANS_MIRROR;
			break;
		case 3:
			tform = Sprite.TRANS_MIRROR_ROT180;
			break;
		}
		Image img = (Image)image;
		targetGraphics.drawRegion(img, srcX, srcY, width, height, tform, transformedX, transformedY, 0);
	}

	public void setTarget(Object graphicContext) {
		targetGraphics = (Graphics)graphicContext;
	}
}
