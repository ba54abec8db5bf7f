package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Component;
import com.quarotix.j2me.games.engine.TextElement;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font text renderer. Extends {@link TextElement}.
 * <p>
 * Draws strings character by character from a font image whose glyphs are packed by {@link SpriteLoader}.
 * It supports word wrapping and centering within a given width.
 */
public class TextRenderer extends TextElement {
	
	public Component createBehaviour() {
		// The font loader is chained so that font images are built when this behaviour starts.
		SpriteLoader loader = new SpriteLoader(SpriteLoader.READ_FONTS,null,this);
		this.behaviour = new SpriteLoader(SpriteLoader.LOAD_FONTS,loader,this);
		return this.behaviour;
	}
  /** Reference to the generated font image (all characters packed together). */
  protected Image fontImage=null;
  /** Maps characters to their [x, y] offset within the generated fontImage. */
  protected short glyphPositions[][]=null;
  /** Helper buffers for building text layout. */
  protected StringBuffer wordBuffer=null,lineBuffer=null;
  /**
   * Clears the renderer's resources.
   */
  public void clear() {
    super.clear();
    fontImage=null;
    glyphPositions=null;
  }  
  /**
   * Draws a run of characters using the font image.
   * <p>
   * With a non-zero width, the text is wrapped at spaces and each line is centered within the width.
   * With a zero width, the characters are drawn in one row from (x, y) in the given color.
	 * 
	 * @param graphics The Graphics context.
	 * @param text The text to render.
	 * @param x Left X coordinate.
	 * @param y Top Y coordinate.
	 * @param width Width of the text box, or 0 to draw without wrapping.
	 * @param height Height of the text box (unused).
	 * @param offset Index of the first character to draw.
	 * @param size Number of characters to draw.
   * @param underline Whether to underline the text string.
   * @param color Color used when drawing without wrapping.
	 */
  public void drawText(Object graphics, StringBuffer text, int x, int y, int width, int height, int offset, int size, boolean underline, int color) {
		// Wrapping reads the glyph width from alignment and the row height from lineSpacing; the
		// buffers must already exist, which the font loader guarantees.
		if (width!=0) {
			Graphics g = (Graphics)graphics;
			int i, line, dx, dy;
			StringBuffer string=text;
	    char c; boolean reading=true;
	    dx=x; dy=y;
	    byte l=lineSpacing,a=alignment,i0;
	    wordBuffer.delete(0,wordBuffer.length());
	    lineBuffer.delete(0,lineBuffer.length());
	    // Each pass reads one word up to the next space; the inner loop also advances j, so a
	    // space found is stepped back over at the end of the pass.
	    for(int j=offset;j<offset+size;j++) {
	      reading=true;
	      do {
	        c=string.charAt(j++);
	        if(c!=' ') {
	          wordBuffer.append(c);
	        } else {
	          reading=false;
	        }
	      } while(reading&&j<offset+size);
	      if((i=wordBuffer.length())>0) {
	        // A word is measured at its full width; if it would pass the right edge, the current
	        // line is drawn first and the word starts the next line.
	        if(dx+i*a>x+width) {
	          // Flush the current line, without its trailing space, centered
	          line=(lineBuffer.length()-1);
	          // Centering uses the line's width in glyphs; for example 10 glyphs of 6 pixels in a
	          // 100-pixel box start at x+20.
	          dx=x+width/2-line*a/2;
	          for(int k=0;k<line;k++) {
              c=lineBuffer.charAt(k);
              i0=indexOfChar(c);
              // Spaces and characters missing from the font take up a cell but draw nothing.
              if(c!=' '&&i0!=-1) {
                g.drawRegion(fontImage, glyphPositions[i0][0], glyphPositions[i0][1], a, l, 0, dx, dy, 0);
              }
	            if(underline) {
	            	g.drawLine(dx,dy+l+0,dx+a,dy+l+0);
		          }
	            dx+=a;
	          }
	          dy+=l;
	          dx=x;
	          lineBuffer.delete(0,lineBuffer.length());
	        }
	        lineBuffer.append(wordBuffer);
	        dx+=i*a;
	      }
	      // The space after a word moves the pen and is kept in the line; j is stepped back
	      // because the for loop adds one again.
	      if(!reading) { dx+=a; lineBuffer.append(' '); j--; }
	      wordBuffer.delete(0,wordBuffer.length());
	    }
	    // Whatever remains is drawn as the last line, trailing space included, so it centres
	    // slightly off from the earlier lines.
	    i=(lineBuffer.length());
	    dx=x+width/2-i*a/2;
	    for(int j=0;j<i;j++) {
	      c=lineBuffer.charAt(j);
	      i0=indexOfChar(c);
        if(c!=' '&&i0!=-1) {
          g.drawRegion(fontImage, glyphPositions[i0][0], glyphPositions[i0][1], a, l, 0, dx, dy, 0);
	      }
	      if(underline) {
          g.drawLine(dx,dy+l+0,dx+a,dy+l+0);
	      }
	      dx+=a;
	    }
		} else {
			Graphics g = (Graphics)graphics;
	    // The color only affects the underline, since glyphs are copied from the image as they
	    // are.
	    g.setColor(color);
		  int fin = offset+size;
			for (int i = offset; i < fin; i++) {
				char c = text.charAt(i);
		    byte i0=indexOfChar(c);
        if(c!=' '&&i0!=-1) {
          g.drawRegion(fontImage, glyphPositions[i0][0], glyphPositions[i0][1], alignment, lineSpacing, 0, x, y, 0);
	      }
	      if(underline) {
		      g.drawLine(x, y + lineSpacing + 0, x + alignment, y + lineSpacing + 0);
	      }
		    x += alignment;	
			}
		}
  }
}
