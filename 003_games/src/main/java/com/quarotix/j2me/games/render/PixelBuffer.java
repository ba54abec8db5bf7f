package com.quarotix.j2me.games.render;

import com.quarotix.j2me.games.world.BaseSurface;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An ARGB pixel array that images are blended into and that can be turned into an Image.
 */
public class PixelBuffer extends BaseSurface {

	private int[] pixels=null;
	
	private int width, height;

	private Graphics g=null;

	
	public PixelBuffer () {

	}

	/**
	 * The array holds width*height pixels in rows; it is replaced on each call.
	 */
	public void setSize(int width, int height) {
		pixels = new int[width * height];
		this.width = width;
		this.height = height;
	}

	public void clear() {
		pixels = null;
	}

	public void drawRegion(Object imgObj, int apos, int bpos,
	  								  int zpos, int hpos,
	  								  int cpos, int dpos,
	  								  int orient_or_alpha){

		int orientation = 0;

    	// map to the MIDP sprite transform values
    	switch(orient_or_alpha) {
    	    case 1:
    	        orientation=3;
    	        break;
    	    case 2:
    	    	orientation=2;
    	        break;
    	    case 3:
    	    	orientation=1;
    	        break;
    	}
    	
    	Image imgOb=(Image)imgObj;
    	// Needs setGraphics to have been called first.
    	g.drawRegion(imgOb,apos,bpos,zpos,hpos,orientation,cpos,dpos,0);		
	}
	
	/**
	 * Reads a zpos by hpos area of the image, flips it, then blends it into the buffer at cpos,
	 * dpos.
	 */
	public void blendImage(Object imgObj, int apos, int bpos,
			  								  int zpos, int hpos,
			  								  int cpos, int dpos,
			  								  int transform, byte alpha){
		int[] pixels2 = null;
		int w=zpos;
		int h=hpos;

		Image imgOb=(Image)imgObj;
		pixels2 = new int[w*h];

    	imgOb.getRGB(pixels2, 0, w, apos, bpos, zpos, hpos);

    	flipPixels(pixels2,w,h,(byte)transform);
		
		
        int x = cpos;
        int y = dpos;
        int pt = 0;
        // row length of the source pixels
        int stride = w;

        // A target fully right of or below the buffer draws nothing.
        if(x >= width || y >= height) {
            pixels2 = null;
            return;
        }

        // Negative positions trim the top rows or left columns and move the source start to match,
        // e.g. y = -2 skips 2*w source pixels.
        if(y < 0) {
            h += y;
            pt += -y * w;
            y = 0;
        }

        if(x < 0) {
            w += x;
            pt += -x;
            x = 0;
        }
		
		if(alpha>0){
			int r1, g1, b1, r2, g2, b2, r3, g3, b3, a1, a2;
			// Alpha is a percentage clamped to 100 and scaled to 0..255, so 50 gives 127.
			int level = (alpha <= 100 ? alpha : 100) * 255 / 100;
			int kt = y * width + x;
			if(w > width - x) w = width - x;
			if(h > height - y) h = height - y;

			for(int i = 0; i < h; i++) {
				for(int j = 0; j < w; j++) {
					r1 = (pixels2[pt+j] & 0x00FF0000) >>> 16;
					r2 = (pixels[kt+j] & 0x00FF0000) >>> 16;
					g1 = (pixels2[pt+j] & 0x0000FF00) >>  8;
					g2 = (pixels[kt+j] & 0x0000FF00) >>  8;
					b1 =  pixels2[pt+j] & 0x000000FF;
					b2 =  pixels[kt+j] & 0x000000FF;

					a1 = (pixels2[pt+j] & 0xFF000000) >>> 24;
					// Fully transparent source pixels leave the buffer pixel unchanged.
					if(a1 > 0) {
						a2 = (pixels[kt+j] & 0xFF000000) >>> 24;

						r3 = a1 * ((r1 + 256) - r2) / 256 + r2 - a1;
						b3 = a1 * ((b1 + 256) - b2) / 256 + b2 - a1;
						g3 = a1 * ((g1 + 256) - g2) / 256 + g2 - a1;
						a1 = level == 255 ? (a1 > a2 ? a1 : a2) : level;

						pixels[kt+j] = a1 << 24 | r1 << 16 | g1 << 8 | b1;
					}
				}
				kt+=width;
				pt+=stride;
			}
		}
		
        pixels2=null;
		
	}
	
	/**
	 * Code 2 mirrors each row, 3 mirrors rows and then the row order, 1 does nothing; other codes
	 * return at once. w must divide the array length.
	 */
	public static void flipPixels(int[] pixels2, int w, int h, byte coding) {
    	
		int i, j, k, l, fix;
		int len = pixels2.length;
		switch(coding) {
			case 1:
				break;
			case 2:
		    case 3:
		    		// mirror each row horizontally
		            for(i = 0; i < len; i += w) {
		                fix = i + w;
		                k = w >> 1;
		                l = 1;
		                for(j = i; j < k + i; j++) {
		                    int t = pixels2[fix-l];
		                    pixels2[fix-l] = pixels2[j];
		                	pixels2[j]=t;
		                	l++;
		                }
		            }
		            
		            if(coding==2)
		            	return;
		            break;
			default:	
					return;
			}

		// mirror the rows vertically
		for(i = 0; i < len; i += w) {
			// Index of the row mirroring row i; stopping once i reaches it swaps each pair only
			// once.
			fix = ((len - i) / w - 1) * w;
			if(i >= fix)
				return;
			for(j = 0; j < w; j++) {
				int t = pixels2[i+j];
				pixels2[i+j] = pixels2[fix+j];
				pixels2[fix+j] = t;
			}
		}
	}
	
	public Object toImage() {
		Image img = null;
		// The alpha channel of the pixels is kept in the new image.
		img = Image.createRGBImage(pixels, width, height, true);
		return img;
	}

	public void setGraphics(Object graphicsObj) { g=(Graphics)graphicsObj; }
	
	public int[] getPixels() { return pixels; }

}
