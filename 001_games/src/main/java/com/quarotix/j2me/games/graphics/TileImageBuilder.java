package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Component;
import com.quarotix.j2me.games.engine.MapLoader;
import com.quarotix.j2me.games.engine.RecordStorage;
import com.quarotix.j2me.games.engine.ShortMultiMap;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Unified Image Assembly for Tiled Graphics.
 * <p>
 * Builds final sprite-sheets by loading source atlases and mapping used tile indices into
 * a new compact layout. Supports memory-saving optimizations like tile flipping and duplicate detection.
 */
public class TileImageBuilder extends MapLoader {
   /**
	 * Constructs a loader for sprite layers.
	 */
	public TileImageBuilder(Component input, SpriteLayer layer) {
		super(input,layer);
	}
	/**
	 * Loads the source atlas and builds the packed tile image for the given mode.
	 */
	protected void onPrepare(ShortMultiMap caster, byte contents, byte flagger) throws IOException {
		SpriteLayer layer = (SpriteLayer)map;
	  byte c;
	  short t;
	  layer.image=Image.createImage(RecordStorage.getInstance().openStream(layer.flags,false));
	  int w=layer.image.getWidth(),h=layer.image.getHeight();
	  // The tile count is narrowed to a byte, so more than 127 tiles wraps and a result of zero or
	  // below skips the build entirely.
	  if((c=(byte)((w/layer.tileWidth)*(h/layer.tileHeight)))>0) {
	    // Keys are taken as sorted, so the last key is the highest tile index in use and sizes the
	    // layout grid for modes 3 and 4.
	    t=caster.keys[caster.size-1];
	    layer.tileIndices=gridCells(w,h);
	    short mapper[][]=null;
	    switch (contents) {
	    case 1:
	      // Mode 1 reserves four rows per source tile plus one, enough for every flip variant of
	      // each tile.
	      layer.flagGrid=new byte[c*4+1][2];
	      setupTiles(caster,c);
	    break;
	    case 2:
	      layer.flagGrid=new byte[caster.size][2];
	      fillTileRows(caster,c);
	    break;
	    case 3:
	    case 4:
	      layer.flagGrid=new byte[t+1][2];
	      // Every row starts as -1 in both columns, marking the cell unused so the composer skips
	      // it.
	      for(int k=0;k<layer.flagGrid.length;k++) { layer.flagGrid[k][0]=-1; layer.flagGrid[k][1]=-1; }
	      int b=countTilesFrom(caster,c);
	      // Mode 3 needs at least one extra row from the count; with none, or in mode 4, the rows
	      // are filled plainly and the build falls back to mode 4.
	      if(contents!=4&&b>0) {
	        mapper=collectRows(caster,c,flagger,b);
	      } else {
	        fillTileRows(caster,c);
	        contents=4;
	      }
	    break;
	    default:
	    	break;
	    }
	    // The layout grid is renumbered in place here, so the cells must be remapped only after
	    // the new image exists.
	    layer.image=composeImage(layer.flagGrid,contents,mapper);
	    remapTiles(layer.pendingCells);
	    System.gc(); 
	  }
	}
	/**
	 * Generates the final packed image buffer.
	 * Copies the used tiles of the layout grid one below the other into a new image
	 * and renumbers the grid to their new positions.
	 */
	private Image composeImage(byte layout[][], byte contents, short mapper[][]) throws IOException {
	  Image mapped=null;
		SpriteLayer layer = (SpriteLayer)map;
	  ShortMultiMap faces;
	  int c=0, t=0,r=0,n=0;
	  switch (contents) {
	  case 1:
	    // Mode 1 keeps the source atlas unchanged and renumbers nothing.
	    mapped=layer.image;
	  break;
	  case 2:
	  case 3:
	  case 4:
	    faces=new ShortMultiMap(true,false);
	    for(short y=0;y<layout.length;y++) {
	      // Column 1 of a row is its flip code; 0 means the tile is drawn unflipped, and -1 in
	      // column 0 means the row is unused.
	      if(layout[y][1]==0&&layout[y][0]!=-1) {
	        c++;
	      } else if(layout[y][0]!=-1) {
	        t++;
	        for(int m=0;m<layout.length;m++) {
	          if(layout[m][0]==layout[y][0]&&layout[m][1]==0) { n=1; break; }
	        }
	        // A flipped tile whose plain version also appears needs no image row of its own, so
	        // only flipped tiles without an unflipped twin are grouped by tile.
	        if(n==0) {
	          if(!faces.containsKey((short)layout[y][0])) r++;
	          faces.addValue((short)layout[y][0],y);
	        }
	        n=0;
	      }
	    }
	    switch (contents) {
	    case 2:
	      // Mode 2 gives every used row, plain or flipped, its own image row, so 3 plain and 2
	      // flipped rows give a height of 5 tile heights.
	      t=c+t;
	      r=layer.tileHeight*t;
	    break;
	    case 3:
	      short d[]=faces.keys;
	      short s[];
	      for(int m=0;m<faces.size;m++) {
	        s=faces.getValues(d[m]);
	        for(int k=0;k<s.length;k++) {
	          for(int l=0;l<mapper.length;l++) {
	            if(mapper[l][0]==s[k]&&mapper[l][1]==layout[d[m]][1]) {
	              faces.addValueAt(d[m],s[k]);
	              if(!faces.containsKey(d[m])) r--;
	            }
	          }
	        }
	      }
	      // Height counts plain tiles, distinct flipped-only tiles and one row per extra mapper
	      // entry; for example 4, 2 and 3 with 16-pixel tiles give 144 pixels.
	      r=layer.tileHeight*((c+r)+mapper.length);
	    break;
	    case 4:
	      r=layer.tileHeight*((c+r));
	    break;
	    default:
	    	break;
	    }
	    AlphaBuffer graphics=new AlphaBuffer();
	    graphics.resize(layer.tileWidth,r);
	    // The height variable is reused as the drawing y cursor from here on.
	    r=0;
	    byte u=0,tile,flipper;
	    for(int m=0;m<layout.length;m++) {
	      tile=layout[m][0];
	      flipper=layout[m][1];
	      if(flipper==0 && tile!=-1) {
	        // The first unused slot is u; when a tile's index differs from it, every row using
	        // that tile is renamed to u so the new image stays numbered from 0.
	        if(u!=tile) {
	        	// Renumber tile IDs to maintain sequential mapping in the new image
	          for(int l=0;l<layout.length;l++) { if(layout[l][0]==tile&&(contents!=2||layout[l][1]==0) ) layout[l][0]=u;; }
	        }
	        graphics.draw(layer.image,layer.tileIndices[tile][0],layer.tileIndices[tile][1],layer.tileWidth,layer.tileHeight,0,r,flipper,(byte)100);
          r+=layer.tileHeight;
	        u++;
	      }
	    }
	    switch (contents) {
	    case 2:
	      for(short y=0;y<layout.length;y++) {
	        flipper=layout[y][1];
	        if(flipper!=0 && layout[y][0]!=-1) {
	          tile=layout[y][0];
  	        graphics.draw(layer.image,layer.tileIndices[tile][0],layer.tileIndices[tile][1],layer.tileWidth,layer.tileHeight,0,r,flipper,(byte)100);
  	        // Each flipped row becomes a plain row of its own, so the flip is baked into the image
  	        // and the flag is cleared.
  	        layout[y][0]=u;
  	        layout[y][1]=0;
  	        r+=layer.tileHeight;
  	        u++;
	        }
	      }
	    break;
	    case 3:
	    case 4:
	      short d[]=faces.keys;
	      short s[];
	      for(int m=0;m<faces.size;m++) {
	        // A grouped flipped tile is drawn once, unflipped, and all its rows point to that one
	        // slot while keeping their flip codes.
	        tile=(byte)d[m];
	        graphics.draw(layer.image,layer.tileIndices[tile][0],layer.tileIndices[tile][1],layer.tileWidth,layer.tileHeight,0,r,0,(byte)100);
	        s=faces.getValues((short)tile);
	        for(int k=0;k<s.length;k++) {
	          layout[s[k]][0]=u;
	        }
          r+=layer.tileHeight;
	        u++;
	      }
	      System.gc(); 
	      if(contents==3) {
		      for(int d0=0;d0<mapper.length;d0++) {
		        short cell=mapper[d0][0];
		        tile=(byte)mapper[d0][1];
		      	flipper=layout[cell][1];
		        graphics.draw(layer.image,layer.tileIndices[tile][0],layer.tileIndices[tile][1],layer.tileWidth,layer.tileHeight,0,r,flipper,(byte)100);
		        layout[cell][0]=u;
		        // Mapper entries are drawn with their cell's flip applied, so the cell's flip flag
		        // is cleared afterwards.
		        layout[cell][1]=0;
	          r+=layer.tileHeight;
	          u++;
		      }
	      }
	    break;
	    default:
	    	break;
	    }
      System.gc(); 
	    faces.clear();
	    // The source atlas is dropped before the buffer is turned into an image so that both are
	    // not held at once.
	    layer.image=null;
	    System.gc();
      mapped=(Image)graphics.getBuffer();
      graphics.flush();
	  break;
	  default:
	return mapped;
	  }
    System.gc(); 
	  return mapped;   
	}


}
