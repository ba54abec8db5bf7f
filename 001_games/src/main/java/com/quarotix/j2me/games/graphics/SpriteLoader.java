package com.quarotix.j2me.games.graphics;

import com.quarotix.j2me.games.engine.Component;
import com.quarotix.j2me.games.engine.GameObject;
import com.quarotix.j2me.games.engine.RecordStorage;
import com.quarotix.j2me.games.engine.SerialLoader;
import com.quarotix.j2me.games.engine.TileMap2;
import com.quarotix.j2me.games.engine.ValueListener;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Multi-Mode Graphic Asset Loader and Transformer.
 * <ul>
 * <li><b>Fonts: </b>{@link #READ_FONTS}, {@link #LOAD_FONTS}. Merges font into a single texture.</li>
 * <li><b>Sprites: </b>{@link #READ_SPRITESHEET}. Builds a sprite image from its frames.</li>
 * <li><b>Tilemaps: </b>{@link #LOAD_ALL}. Builds the images of all tile layers.</li>
 * </ul>
 */
public class SpriteLoader extends SerialLoader {

	public final static byte READ_FONTS = 9;
	public final static byte LOAD_FONTS = 8;

  /** Mode: Load all tiles at once. */
  public final static byte LOAD_ALL=1;
  /** Mode: Build a sprite image from its source sheet. */
  public final static byte READ_SPRITESHEET=3;

  /** Internal state: True once the tile layer arrays, or the font arrays, are allocated. */
  private boolean layersReady=false, textReady=false;
  /** Store used to open the font image. */
  private RecordStorage resources=null;
  /**
   * Initializes a new SpriteLoader instance.
   * @param id Loading mode ({@link #LOAD_ALL}, {@link #READ_SPRITESHEET}, {@link #LOAD_FONTS}, etc.).
   * @param owner The chained loader, or null.
   * @param receiver The target GameObject.
   */
  public SpriteLoader(byte id, Component owner, GameObject receiver) {
    super(id,owner,receiver);
  }
  
  /**
   * Initiates loading/flattening based on configured mode.
   * @param view Progress listener, or null.
   */
  public final boolean start(ValueListener view) {
    boolean completed=true;
    // The mode-specific work runs only if the base start succeeds; otherwise its result is
    // returned unchanged.
    if (completed=super.start(view)) {
      switch (type) {
      case LOAD_ALL:
        completed=loadAll(view);
      break;
      case READ_SPRITESHEET:
        completed=loadSpriteSheet(view);
      break;
      case LOAD_FONTS:
        // Fonts are always copied into one column here, never used in place.
        completed=applyFlag(view,false);
      break;
      default:
      		break;
      }
    }
    return completed;
  }

  /**
   * Builds the font image and records the position of each glyph.
   * @param view Optional progress listener.
   * @param flag If true, the source image is used as is. If false, the glyphs are copied into a single column.
   * @return True if successful.
   */
  protected final boolean applyFlag(ValueListener view, boolean flag) {
  	TextRenderer renderer = (TextRenderer)this.target;
    boolean completed = true;
  	// The glyph table and buffers are allocated once per loader and reused on later starts.
  	if(!this.textReady) initFrames(renderer);
    int s=renderer.charMap.length;
    int i=0;
    try {
      if(view!=null) view.onPick(s);
      Image glyphs=null;
      // A missing font resource fails the load rather than leaving a null image.
      try { glyphs=Image.createImage(resources.openStream(renderer.selectedIndex,false)); }
      catch (IOException tx) { return false; }
      if(flag) {
      	// Virtual character map
      	renderer.fontImage = glyphs;
  	    // spacing and charCount act as the x and y of the first glyph in the source image.
  	    short bx=renderer.spacing;
  	    short by=renderer.charCount;
  	    for(i=0;i<s;i++) {
  	      renderer.glyphPositions[i][0]=bx;
  	      renderer.glyphPositions[i][1]=by;
  	      // Glyphs run across the source when wrapText is set, otherwise down it.
  	      if(renderer.wrapText) bx+=renderer.alignment; else by+=renderer.lineSpacing;
  	      if(view!=null) view.onStep(i);
  	    }
      } else {
  	    AlphaBuffer textMap=new AlphaBuffer();
  	    // The column is one glyph wide and s glyphs tall; for example 64 glyphs of 10 pixels need
  	    // 640 pixels.
  	    textMap.resize(renderer.alignment,renderer.lineSpacing*s);
  	    short by=0;
  	    short bx=renderer.spacing;
  	   	short gy=renderer.charCount;
  	    for(i=0;i<s;i++) {
  	      textMap.draw(glyphs,bx,gy,renderer.alignment,renderer.lineSpacing,0,by,0,(byte)100);
  	      // Every glyph sits at x 0 in the built column, one lineSpacing below the one before.
  	      renderer.glyphPositions[i][0]=0;
  	      renderer.glyphPositions[i][1]=by;
  	      by+=renderer.lineSpacing;
  	      if(renderer.wrapText) bx+=renderer.alignment; else gy+=renderer.lineSpacing;
  	      if(view!=null) view.onStep(i);
  	    }
  	    renderer.fontImage=(Image)textMap.getBuffer();
      }
      return completed;
    } catch (OutOfMemoryError err) { return false; }
  }

  /**
   * Allocates required storage for font glyph map and word buffers.
   * @param info Target TextRenderer.
   */
  private final void initFrames(TextRenderer info) {
    info.glyphPositions=new short[info.charMap.length][2];
    resources=RecordStorage.getInstance();
    info.wordBuffer=new StringBuffer();
    info.lineBuffer=new StringBuffer();
    this.textReady=true;
  }

  /**
   * Loads the source image of a sprite and builds its image from the frames.
   */
  private final boolean loadSpriteSheet(ValueListener view) {
    boolean completed = true;
    ImageSprite info = (ImageSprite)this.target;
    try {
    	info.altImage=Image.createImage(RecordStorage.getInstance().openStream(info.index,false));
      // If the image opens, every frame is copied from it into the sprite image.
      if(info.altImage!=null) {
	      completed = buildSprite(info,view);
      }
    } catch(IOException err) { return false; }
    return completed;
  }

  /**
   * Constructs a sprite image by copying individual sprite frames into a new image buffer.
   * @param info Sprite whose frames are copied.
   * @param view Progress listener for the copy operations.
   */
  private final boolean buildSprite(ImageSprite info, ValueListener view) {
    boolean completed = true;
    try {
      int dim[]=info.getOrigin();
      AlphaBuffer outline=new AlphaBuffer();
      outline.resize(dim[0],dim[1]);
      int i=0,frames=info.frameIndexes.length;
      if(view!=null) view.onPick(frames);
      short cells,tile;
      for(i=0;i<frames;i++) {
        cells=info.frameIndexes[i];
        tile=info.frameOffsets[i];
        outline.draw(info.altImage,info.tileIds[cells],info.tileFlags[cells],info.tileAlpha[cells],info.tileOffsets[cells],info.frameFlags[i],info.frameAlpha[i],tile,(byte)100);
        if(view!=null) view.onStep(i);
      }
      info.image=(Image)outline.getBuffer();
      outline.flush();
      // The source image is released once the sprite image is built.
      info.altImage=null;
    } catch (OutOfMemoryError merr) { completed = false; }
    return completed;
  }
  
  /**
   * Allocates the image arrays and the frame coordinate arrays of every layer.
   * @param info Target TileLayer.
   */
  private final void initTileSets(TileLayer info) {
    // Each layer gets one slot per image kind and a coordinate pair for every repeat of every
    // frame group.
    int a=info.counts.length,b,c;
    info.baseImages=new Image[a];
    info.regionImages=new Image[a];
    info.overlayImages=new Image[a];
    
    info.frameCoords = new short[a][][][];
    for(int i=0;i<a;i++) {
      b=info.counts[i].length;
      info.frameCoords[i]=new short[b][][];
      for(int j=0;j<b;j++) {
        c=info.getCount(i,j);
        info.frameCoords[i][j]=new short[c][2];
      }
    }
    info.loader=RecordStorage.getInstance();
    this.layersReady=true;
  }

  protected final boolean loadAll(ValueListener view) {
  	boolean completed = true;
    TileLayer info=(TileLayer)this.target;
    System.gc();
    try {
      if(!this.layersReady) {
        initTileSets(info);
      }
      loadAllTiles(null,0,info,view);
    } catch (OutOfMemoryError err) { completed = false; } catch (IOException ex) { completed = false; }
    System.gc();
    return completed;
  }


  protected final boolean clearLayers(TileMap2 layers[], int size, short offset, boolean store, boolean overlay, boolean regional, ValueListener view) {
		// The base class runs first; here the layer arrays are allocated once, then the requested
		// layer is loaded.
		super.clearLayers(layers,size,offset,store,overlay,regional,view);
  	TileLayer info=(TileLayer)this.target;
    boolean completed = true;
    try {
      if(!this.layersReady) {
        initTileSets(info);
      }
      if(regional) {
        // A regional layer is copied into its own image, so its base and overlay images are not
        // stored.
        store=false;
        overlay=false;
      }
      loadTile(layers,size,info,offset,store,overlay,regional,view);
    } catch (OutOfMemoryError err) { completed = false; } catch (IOException ex) { completed = false; }
    return completed;
  }

  /**
   * Executes bulk loading of all layers in the grid by iterating through indices.
   */
  private final void loadAllTiles(TileMap2 layers[], int size, TileLayer info, ValueListener view) throws OutOfMemoryError, IOException {
    int c=info.counts.length;
    if(view!=null) view.onPick(c);
    for(int index=0; index<c; index++) {
      // Bulk loading builds region images and stores no base or overlay images, with no other maps
      // to share from.
      loadTile(layers,size,info,index,false,false,true,null);
      if(view!=null) view.onStep(index);
    }
    
  }

  /**
   * Loads the images of one tile layer and computes the position of each frame.
   * <p>
   * When regional, the frames are copied one below the other into a new region image and their overlays
   * are drawn on top; otherwise the frame positions point into the base image. Base and overlay images
   * already loaded for another layer or map with the same image are reused.
   */
  private final void loadTile(TileMap2 layers[], int size, TileLayer info, int index, boolean store, boolean overlay, boolean regional, ValueListener view) throws OutOfMemoryError, IOException {
  	AlphaBuffer region = null;
  	Image newImage = null, spriteBuff = null;
  	// Progress has three fixed steps plus, when regional, three for each frame group: sizing,
  	// copying and overlays.
  	int i=0, j=0, m=0, step=0, fh=0, c=3+(regional?info.counts[index].length*3:0);
    if(view!=null) view.onPick(c);
    short pair[], mh=0, x0,y0,w0,h0;
    pair=new short[2];
    short[] data;
    if(regional) {
    	region = new AlphaBuffer();
      c=info.counts[index].length;
      for(i=0;i<c;i++) {
        w0=info.heights[index][i];
        h0=info.values[index][i];
        // Width is the widest frame and height the total of every frame times its repeats, since
        // frames are stacked in one column.
        if(w0>mh) mh=w0;
        fh+=h0*info.getCount(index,i);
      	if(view!=null) view.onStep(++step);
      }
    	region.resize(mh,fh);
    }
    if((newImage=info.baseImages[index])==null) {
      short offset=info.layerOffsets[index];
      int id0=0;
      boolean found=false;
      // Reuse a base image already loaded, else load it
    	search:
      while (id0<index&&!found) {
      	// Layers with the same image offset share one base image, looked for among earlier layers
      	// first.
      	if(info.layerOffsets[id0]==offset) {
      		info.baseImages[index]=info.baseImages[id0];
      		found=true;
      		break search;
      	}
      	id0++;
      }
      if(!found||info.baseImages[index]==null) {
      	if (layers!=null&&layers.length>0) {
      	  for (j=0;j<size;j++) {
      	  	TileLayer info0 = (TileLayer)layers[j];
      	    // Only other maps are searched, and the scan stops at the first match.
      	    if(info.getSheet()!=info0.getSheet()) {
      	    	if(info0.baseImages != null) {
      	        m=0;
      	    	  int n=info0.counts.length;
      	    	  while(m<n&&!found) {
      	      		if(info0.layerOffsets[m]==offset) {
      	      		  info.baseImages[index]=info0.baseImages[m];
      	      		  found=true;
      	      		  j=size;
      	      		  break;
      	      		}
      	        	m++;
      	    	  }
      	      }
      		}
      	}
      }
      }
      // An image loaded here is kept only when stored; otherwise it is used only for this call.
      if(!found||info.baseImages[index]==null) {
    		newImage=Image.createImage(info.loader.openStream(offset,false));
      	if(store) info.baseImages[index]=newImage;
      }
    }
  	if(view!=null) view.onStep(++step);
    if(regional) {
      m=0;
      c=info.counts[index].length;
      for(j=0;j<c;j++) {
        int cell=info.sources[index][j];
        GameObject.splitInt(cell,pair,0);
        x0=pair[0];
        y0=pair[1];
        byte flip=info.masks[index][j];
        byte add=info.tags[index][j];
        int repeat=info.getCount(index,j);
        w0=info.heights[index][j];
        h0=info.values[index][j];
        for(int i0=0;i0<repeat;i0++) {
          // Frames are copied down one column, and the frame record keeps the y where each one
          // begins.
          region.draw(newImage,x0,y0,w0,h0,0,m,add,(byte)100);
  	      info.frameCoords[index][j][i0][0]=0;
  	      info.frameCoords[index][j][i0][1]=(short)m;
          m+=h0;
          // A flip of 0 takes repeats to the right in the source, any other value takes them
          // downwards.
          if(flip==0) x0+=w0; else y0+=h0;
        }
      	if(view!=null) view.onStep(++step);
      }
    } else {
      c=info.counts[index].length;
      for(j=0;j<c;j++) {
        byte flip=info.masks[index][j];
        int repeat=info.getCount(index,j);
        int cell=info.sources[index][j];
        GameObject.splitInt(cell,pair,0);
        x0=pair[0];
        y0=pair[1];
        w0=info.heights[index][j];
        h0=info.values[index][j];
        for(int i0=0;i0<repeat;i0++) {
  	      info.frameCoords[index][j][i0][0]=x0;
  	      info.frameCoords[index][j][i0][1]=y0;
          if(flip==0) x0+=w0; else y0+=h0;
        }
      }
    }
    short offset;
    // An overlay is loaded only if this layer has a non-zero overlay offset in layerSpeeds.
    if(((spriteBuff=info.overlayImages[index])==null)&&(info.layerSpeeds!=null)&&(info.layerSpeeds.length>index)&&((offset=info.layerSpeeds[index])!=0)) {
        int id0=0;
        boolean found=false;
        // Reuse an overlay image already loaded, else load it
      	search:
        while (id0<index&&!found) {
        	// Earlier layers are matched by their base offset, not their overlay offset.
        	if(info.layerOffsets[id0]==offset) {
        		info.overlayImages[index]=info.overlayImages[id0];
        		found=true;
        		break search;
        	}
        	id0++;
        }
        if(!found||info.overlayImages[index]==null) {
        	if (layers!=null&&layers.length>0) {
        		for (j=0;j<size;j++) {
      	  	  TileLayer info0 = (TileLayer)layers[j];
      	      if(info.getSheet()!=info0.getSheet()) {
      	      	if(info0.overlayImages != null) {
      	          m=0;
      	      	  int n=info0.counts.length;
      	      	  while(m<n&&!found) {
      	        		if(info0.layerSpeeds != null && info0.layerSpeeds[m]==offset) {
      	        		  info.overlayImages[index]=info0.overlayImages[m];
      	        		  found=true;
      	        		  j=size;
      	        		  break;
      	        		}
      	          	m++;
      	      	  }
      	        }
      		  }
        	}
        }
        }
        if(!found||info.overlayImages[index]==null) {
    		  spriteBuff=Image.createImage(info.loader.openStream(offset,false));
      		if(overlay) info.overlayImages[index]=spriteBuff;
        }
    }
  	if(view!=null) view.onStep(++step);
    if(regional&&spriteBuff!=null) {
      c=info.counts[index].length;
      for(j=0;j<c;j++) {
        int repeat=info.getCount(index,j);
        for(int i0=0;i0<repeat;i0++) {
          if((data=info.frameData[index][j][i0])!=null) {
            // Each overlay record holds 7 values
            int cells=data.length/7;
            for(i=0;i<cells;i++) {
              int k=i*7;
              short add=data[k+6];
	            region.draw(spriteBuff,data[k+0],data[k+1],data[k+2],data[k+3],
	              data[k+4]+info.frameCoords[index][j][i0][0],data[k+5]+info.frameCoords[index][j][i0][1],
	              add,(byte)100);
            }
          }
        }
      	if(view!=null) view.onStep(++step);
      }
    }
    if(regional) {
    	// The region buffer becomes the layer's image, and the buffer is released afterwards.
    	info.regionImages[index]=(Image)region.getBuffer();
		  region.flush();
    }
  	if(view!=null) view.onStep(++step);
  }

}
