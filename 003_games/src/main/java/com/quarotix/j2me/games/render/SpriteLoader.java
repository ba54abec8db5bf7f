package com.quarotix.j2me.games.render;

import com.quarotix.j2me.games.world.BaseLoader;
import com.quarotix.j2me.games.world.Decoder;
import com.quarotix.j2me.games.world.Element;
import com.quarotix.j2me.games.world.LoadConfig;
import com.quarotix.j2me.games.world.ProgressListener;
import com.quarotix.j2me.games.world.ResourceSource;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads data for the content of a BaseLoader task; the task code selects which kind of content is
 * cast and filled in.
 */
public class SpriteLoader extends BaseLoader {

	private boolean tablesReady=false;
	private boolean imagesReady=false;
	private ResourceSource resources=null;

	
	public SpriteLoader(byte taskp, LoadConfig configp, Decoder decodp){
		super(taskp,configp,decodp);
	}

	
	/**
	 * Runs the base step first and only does the task-specific work when it succeeded; a task code
	 * other than 3, 8 or 1 returns the base result unchanged.
	 */
	public final boolean process(ProgressListener progp){		
		boolean result=super.process(progp);
		if(result){			
			switch(task){
				case 3:				
					result=loadFrames(progp);				
					break;
				case 8:
					result=loadTiles(progp,false);					
					break;
				case 1:
					result=runFrame(progp);
					break;
			}
		}
		return result;
	}


	/**
	 * Computes the atlas position of every glyph by stepping from the start point along one axis,
	 * so glyph i sits at startX + i*stepX (or startY + i*stepY); with startX 0 and stepX 8, glyph
	 * 3 starts at x 24.
	 */
	protected final boolean loadTiles(ProgressListener progp, boolean overlayp){
		boolean result=true;
		BitmapText bitmaptextOb=(BitmapText)content;

		// Per-loader state is set up once, so calling again with the same loader reuses the
		// coordinate table and buffers.
		if (!imagesReady){
			initTileState(bitmaptextOb);
		}

		int nrtiles=bitmaptextOb.glyphs.length;
		try {
			if(progp!=null)
				progp.start(nrtiles);

			Image imgOb=null;
			try {
				imgOb=Image.createImage(
						resources.openResource(bitmaptextOb.fontResource,false)
					);
			} catch (IOException e) {				
				// An unreadable font image fails the load without filling in coordinates.
				return false;
			}
			bitmaptextOb.fontImage=imgOb;

			// Coordinates are shorts, so large counts or steps can wrap past 32767.
			short xoff=bitmaptextOb.startX,
			      yoff=bitmaptextOb.startY;
			for(int i=0; i < nrtiles; i++){
				// x, y of glyph i
				bitmaptextOb.glyphCoords[i][0]=xoff;
				bitmaptextOb.glyphCoords[i][1]=yoff;

				// advance either horizontally or vertically
				if(bitmaptextOb.horizontal)
					xoff+=bitmaptextOb.stepX;
				else
					yoff+=bitmaptextOb.stepY;
				
				if(progp!=null)
					progp.step(i);
			}
			imgOb=null;
		} catch(OutOfMemoryError err){
			result=false;
		}
		return result;
	}


	private final void initTileState(BitmapText bitmaptextOb){
		// first time around
		bitmaptextOb.glyphCoords=new short[bitmaptextOb.glyphs.length][2];		
		resources=ResourceSource.getInstance();
		bitmaptextOb.lineBuffer=new StringBuffer();
		bitmaptextOb.wordBuffer=new StringBuffer();
		imagesReady=true;
	}

	
	
	/**
	 * Any IOException while opening or decoding the image makes the load fail.
	 */
	private final boolean loadFrames(ProgressListener progp){
		boolean result=true;
		FlippableSprite flippableSpriteOb=(FlippableSprite)content;
		try {
			ResourceSource resource=ResourceSource.getInstance();
			flippableSpriteOb.image=Image.createImage(
					resource.openResource(flippableSpriteOb.imageResource,false)
				);

			if(flippableSpriteOb.image!=null)
				result=prepareFrames(flippableSpriteOb,progp);

		} catch (IOException e) {
			result=false;
		}
		return result;
	}
		
	private final boolean prepareFrames(FlippableSprite flippableSpriteOb, ProgressListener progp) {
		boolean result=true;	
		return result;
	}



	
	/**
	 * Allocates all per-tile tables sized from regionTable, and the region arrays from
	 * getRegionCount, before any tile is prepared; prepareTile indexes these without null checks.
	 */
	private final void initAnimation(TileLayer tiffOb){
		int nrtiles=tiffOb.regionTable.length;
		tiffOb.tileImages=new Image[nrtiles];
		tiffOb.regionImages=new Image[nrtiles];
		tiffOb.overlayImages=new Image[nrtiles];
		tiffOb.regionCoords=new short[nrtiles][][][];
		for(int i=0; i < nrtiles; i++){
			int nrlines=tiffOb.regionTable[i].length;
			tiffOb.regionCoords[i]=new short[nrlines][][];
			for(int j=0; j < nrlines; j++){
				int nrregions=tiffOb.getRegionCount(i,j);
				tiffOb.regionCoords[i][j]=new short[nrregions][2];
			}
		}
		tiffOb.resources=ResourceSource.getInstance();
		tablesReady=true;
	}


	
	protected final boolean runFrame(ProgressListener progp){
		boolean result=true;
		TileLayer tiffOb=(TileLayer)content;
		// Collecting garbage before and after gives the bulk load the most free heap and frees its
		// temporaries.
		System.gc();
		try {
			if(!tablesReady)
				initAnimation(tiffOb);
			prepareAll(null,0,tiffOb,progp);			
		} catch(OutOfMemoryError memerr){
			result=false;
		} catch(IOException ioerr){
			result=false;
		}
		System.gc();
		return result;
	}
	
	
	/**
	 * Prepares only the tile given by key, reusing images already held by other layers in
	 * elements.
	 */
	protected final boolean prepare(Element[] elements,
					   				    int nrelements, 
					   				    short key,
					   				    boolean doAllp, 
					   				    boolean overlayp,
					   				    boolean tilesp,
					   				    ProgressListener progp){
		super.prepare(elements,nrelements,key,doAllp,overlayp,tilesp,progp);

		TileLayer tiffOb=(TileLayer)content;
		boolean result=true;
		try {			
			if(!tablesReady)
				initAnimation(tiffOb);			
			prepareTile(elements,nrelements,tiffOb,key,doAllp,overlayp,tilesp,progp);			
		} catch(OutOfMemoryError memerr){
			result=false;			
		} catch(IOException ioerr){
			result=false;			
		}

		return result;
	}


	
	/**
	 * Prepares every tile with no other layers to share from and preloading of region steps
	 * counted; per-tile progress is not reported, only the outer count.
	 */
	private final void prepareAll(Element[] elements, int nrelements, TileLayer tiffOb, ProgressListener progp) throws IOException {		
		int nrtiles=tiffOb.regionTable.length;
		if(progp!=null)
			progp.start(nrtiles);		
		for(int i=0; i < nrtiles; i++){
			prepareTile(elements,nrelements,tiffOb,i,false,false,true,null);
			if(progp!=null)
				progp.step(i);
		}
	}


	private final void prepareTile(Element[] elements,
	  				 				   int nrelements, 
	  				 				   TileLayer tiffOb, 
	  				 				   int idx,
	  				 				   boolean overlayp, 
	  				 				   boolean compactp, 
	  				 				   boolean nopreloadp,
	  				 				   ProgressListener progp) throws IOException {

		short[] assets=new short[2];
		boolean storeOverlay=true;
		boolean storeTile=true;
		Image imgOb;
		// Three fixed steps plus three per region line when nopreloadp is set; only three steps
		// are ever reported.
		int proggie=0, nsteps=3 + (nopreloadp ? (tiffOb.regionTable[idx].length * 3) : 0);
		if(progp!=null)
			progp.start(nsteps);	

		// Tiles with the same key share one Image: an earlier tile of this layer is checked first,
		// then other layers, and only then is the image loaded.
		if(tiffOb.tileImages[idx]==null){
			short key=tiffOb.tileKeys[idx];
			boolean found=false;
			// first check if image is already loaded
			for(int i=0; i < idx && !found; i++){
				if(tiffOb.tileKeys[i]==key){
					tiffOb.tileImages[idx]=tiffOb.tileImages[i];
					found=true;
				}
			}
			if(!found || tiffOb.tileImages[idx]==null){
				// check other tiffs
				if(elements!=null && elements.length>0){
					for(int i=0; i<nrelements; i++){
						TileLayer tiff=(TileLayer)elements[i];
						// Skips this layer itself and layers whose images have not been allocated
						// yet.
						if(tiff.getId()!=tiffOb.getId() && tiff.tileImages!=null){							
							int n=tiff.regionTable.length;
							for(int j=0; j<n && !found; j++){
								if(tiff.tileKeys[j]==key){
									tiffOb.tileImages[idx]=tiff.tileImages[j];
									found=true;
									// Setting i to the count ends the outer loop once a match is
									// found.
									i=nrelements;
								}
							}
						}
					}
				}
				if(!found || tiffOb.tileImages[idx]==null){			
					// any still not found, load it					
					imgOb=Image.createImage(
							tiffOb.resources.openResource(key,false)
						);					
					if(storeTile)
						tiffOb.tileImages[idx]=imgOb;
				}
			}
		}
		if(progp!=null)				
			progp.step(++proggie);
		
		int nrlines=tiffOb.regionTable[idx].length;
		for(int j=0; j < nrlines; j++){			
			byte flip=tiffOb.flipModes[idx][j];
			int nrregions=tiffOb.getRegionCount(idx,j);
			// origin
			Decoder.decode(tiffOb.sourceRefs[idx][j],assets,0);
			short x0=assets[0],
				  y0=assets[1];
			// subsequent regions
			short stepx=tiffOb.stepsX[idx][j],
				  stepy=tiffOb.stepsY[idx][j];			

			// Each region is offset one step from the last, along x when the flip mode is 0 and
			// along y otherwise.
			for(int k=0; k < nrregions; k++){
				// origin
				tiffOb.regionCoords[idx][j][k][0]=x0;
				tiffOb.regionCoords[idx][j][k][1]=y0;
				// subsequent regions
				if(flip==0){
					// horizontal
					x0+=stepx;
				} else {
					// vertical
					y0+=stepy;
				}				
			}
		}
		assets=null;
		
		// optional overlay
		if(tiffOb.overlayImages[idx]==null &&
		   tiffOb.overlayKeys!=null &&
		   tiffOb.overlayKeys.length>idx){
			short key=tiffOb.overlayKeys[idx];
			if(key!=0){
				boolean found=false;
				// first check if image is already loaded
				for(int i=0; i < idx && !found; i++){
					if(tiffOb.overlayKeys[i]==key){
						tiffOb.overlayImages[idx]=tiffOb.overlayImages[i];
						found=true;
					}
				}
				if(!found || tiffOb.overlayImages[idx]==null){
					// check other tiffs
					if(elements!=null && elements.length>0){
						for(int i=0; i<nrelements; i++){
							TileLayer tiff=(TileLayer)elements[i];
							if(tiff.getId()!=tiffOb.getId() && tiff.overlayImages!=null){
								int n=tiff.regionTable.length;
								for(int j=0; j<n && !found; j++){
									if(tiff.overlayKeys!=null && tiff.overlayKeys[j]==key){
										tiffOb.overlayImages[idx]=tiff.overlayImages[j];
										found=true;
										i=nrelements;
									}
								}
							}
						}
					}
					if(!found || tiffOb.overlayImages[idx]==null){			
						// any still not found, load it					
						imgOb=Image.createImage(
								tiffOb.resources.openResource(key,false)
							);					
						if(storeOverlay)
							tiffOb.overlayImages[idx]=imgOb;
					}
				}
			}
		}
		if(progp!=null)
			progp.step(++proggie);
		imgOb=null;		

		// final progress step
		if(progp!=null)			
			progp.step(++proggie);			
	}	

}
