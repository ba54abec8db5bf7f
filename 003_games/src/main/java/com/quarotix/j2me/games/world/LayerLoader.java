package com.quarotix.j2me.games.world;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a layer's description from a stream, then resolves and loads the resources it refers to.
 */
public class LayerLoader extends LoadConfig {
	
	protected BaseLayer layer;
	
	public LayerLoader(LoadConfig parentConfig, BaseLayer layer) {
		super(parentConfig);
		this.layer=layer;
	}
	protected void readFrom(DataInputStream input) throws IOException {

        // The field order read here is the stream format and must match whatever writes it.
        layer.mode = input.readByte();
        layer.flags = input.readInt();
        // refs[0] holds asset keys and refs[1] element keys; resolve reads both and then drops
        // them.
        layer.refs = new short[2][];
        layer.refs[0] = readShorts(input);
        layer.refs[1] = readShorts(input);
        
        int count = input.readInt();
        if (count==0) {
            layer.children=null;
        }else{
        layer.children = new ImageSpriteData[count];
        for (int i = 0; i < count; i++) {
        	// A child whose id finds no decoder leaves a null entry and its data is not consumed,
        	// so the reads after it fall out of step.
        	Byte id = Decoder.readId(input);
            layer.children[i] = (ImageSpriteData)Decoder.lookup(id);
            if (layer.children[i]!=null){
                layer.children[i].owner = layer;
                layer.children[i].readFrom(input);
            }
        }
        }
        
       	byte hasSprite = input.readByte();

        if (hasSprite != 0) {
        	Byte id = Decoder.readId(input);
            ImageSpriteData sprite = (ImageSpriteData)Decoder.lookup(id);
            if (sprite!=null){
                sprite.owner = layer;
                sprite.readFrom(input);
                layer.setRoot(sprite);
            }
        }
        
        /**Read each elements tiles*/
        layer.tiles.readFrom(input);


		// Tile tables are read after the store's own data; they are nested counts, where a count
		// of zero or less leaves that level null.
		short totalTiles = input.readShort();
		if (totalTiles>0){
		short[] key = new short[totalTiles];
		short[][][][] tiles = new short[totalTiles][][][];
		for(short i=0;i<totalTiles;i++){
			key[i]=input.readShort();
			short totalAtlases = input.readShort();
			if(totalAtlases>0){
				tiles[i]=new short[totalAtlases][][];
				// The table goes into the store before its rows are read, so the store holds the
				// same arrays that are filled below.
				layer.tiles.put(key[i], tiles[i]);
				for(short j=0;j<totalAtlases;j++){
					short totalRows  = input.readShort();
					if(totalRows > 0){
						tiles[i][j] = new short[totalRows][];
						for(short k=0;k<totalRows;k++){
							short totalCells = input.readShort();
							if(totalCells>0){
								tiles[i][j][k]=new short[totalCells];
								for(short l=0;l<totalCells;l++){
									short cell = input.readShort();
									tiles[i][j][k][l]=cell;
								}								
							}							
						}
					}
				}	
			}
		}
		}
		
        
        // The id count is a single signed byte, so at most 127 ids are read.
        count = input.readByte();
        if (count==0) {
        	layer.ids=null;
        }else{
        	layer.ids = new short[count];
        	for (int i = 0; i < count; i++) {
        		layer.ids[i] = input.readShort();
        	}
        }
    }
    
    private final short[] readShorts(DataInputStream input) throws IOException {
        short[] result = null;
        int count = input.readInt();
        // A count of zero gives null rather than an empty array.
        if (count == 0) {
            result = null;
        } else {
            result = new short[count];
            for (int i = 0; i < count; i++) {
                result[i] = input.readShort();
            }
        }
        return result;
    }
    
    public boolean resolve(ProgressListener listener) {
        boolean result = super.resolve(listener);
        if (result == true) {
        	Element element = null;
            int count = (layer.refs == null || layer.refs[1] == null ? 0 : layer.refs[1].length);
            for (int i = 0; i < count; i++) {
            	// Elements are added before assets, and each one's own config is resolved before
            	// it joins the layer.
            	element = (Element)ResourceSource.getInstance().get(layer.refs[1][i], false);
            	if (element != null) {
            		element.config.resolve(listener);	         
                    layer.addElement(element);
            	}
            }
            Asset atlas = null;
            count = (layer.refs == null || layer.refs[0] == null ? 0 : layer.refs[0].length);
            for (int i = 0; i < count; i++) {
            	atlas = (Asset)ResourceSource.getInstance().get(layer.refs[0][i], false);
            	if (atlas != null) {
            		atlas.config.resolve(listener);
                    layer.addElement(atlas);
            	}
            }
            // Refs are cleared once resolved, so a second resolve adds nothing.
            layer.refs = null;
            count = (layer.children == null ? 0 : layer.children.length);
            for (int i = 0; i < count; i++) {
                layer.children[i].config.resolve(listener);
            }
            // This assumes a root sprite was read; without one it throws.
            layer.root.config.resolve(listener);
        }
         return result;
    }
    
    public boolean load(ProgressListener listener) {
        boolean result = super.load(listener);

        if (result == true) {
            // Loads everything with blackFlag 2 and manifoldFlag 0.
            result = load(listener, true, true, true, (byte)2, (byte)0);
        }
        
        return result;
    }
    
    public boolean load(ProgressListener listener, boolean elements, boolean atlases, boolean sprites, byte blackFlag, byte manifoldFlag) {
        Element[] elementResources = null;
        Asset[] assetResources = null;
        ImageSpriteData[] layerResources = null;

        
        if (elements == true) {
        	elementResources = (Element[])layer.elementsOfType((short)1);
        }
        if (atlases == true) {
        	assetResources = (Asset[])layer.elementsOfType((short)3);
        }
        if (sprites == true) {
        	layerResources = layer.children;
        }

        if (listener != null) {
        	int total = 0;
        	if (elements == true) {
            	total += (elementResources == null ? 0 : elementResources.length);
        	}
        	if (atlases == true) {
            	total += (assetResources == null ? 0 : assetResources.length);
        	}
        	if (sprites == true) {
            	// One extra step for the root; with a mode other than 0 the sum doubles, since
            	// sprites are mapped and then copied.
            	total += (layerResources == null ? 0 : layerResources.length) + 1;
	        	if(layer.mode != 0){
	        		total *= 2;
	        	}
        	}
        	
        	listener.setTotal(total);
        }
        
        System.gc();

        Decoder resource = null;
        int loaded = 0;

        // sprites
        if (sprites == true) {
        	if(layer.mode == 0){
                layer.root.config.load(null);
                layer.root.finish();
                loaded++;
                if (listener != null) {
                	listener.update(loaded);
                }
                int bufferSize = (layerResources == null ? 0 : layerResources.length);
                for (int i = 0; i < bufferSize; i++) {
                    resource = layerResources[i];
                    resource.config.load(null);
                    resource.finish();
                    System.gc();
                    if (listener != null) {
                    	loaded++;
                    	listener.update(loaded);
                    }
                }
	     	}else{
	    		// Mode other than 0 means the root must be an AnimatedSprite, as it is cast here.
	    		layer.rootSprite =(AnimatedSprite)layer.root;

	    		IndexedStore oldCellMap=new IndexedStore(true,false);
	    		short oldCellCeiling=0; 
				// The root is mapped first so its cells start at zero, and each sprite after it is
				// placed past the current cell ceiling.
				oldCellCeiling = mapSprites(layer.rootSprite,oldCellMap, oldCellCeiling,layer.rootSprite);
                if (listener != null) {
                	loaded++;
                	listener.update(loaded);
                }

                short manifoldCount = 0;
                int bufferSize = (layerResources == null ? 0 : layerResources.length);
                for (int i = 0; i < bufferSize; i++) {


	                if (layerResources[i].mode != 0) {	                
		 	            oldCellCeiling= mapSprites((AnimatedSprite)layerResources[i],oldCellMap, oldCellCeiling,layer.rootSprite);
		                if (listener != null) {
		                	loaded++;
		                	listener.update(loaded);
		                }
		                manifoldCount++;
	                   
	                } else {
	                    resource = layerResources[i];
	                    resource.config.load(null);
	                    resource.finish();

	                    System.gc();
	                    if (listener != null) {
	                    	loaded++;
	                    	listener.update(loaded);
	                    }
	                }
	                	
               	}

                // The map is built only after every sprite has added its cell use counts.
                layer.rootSprite.buildMap(oldCellMap, blackFlag, manifoldFlag);
                oldCellMap.clear();
                
                layer.rootSprite.finish();
                System.gc();
                
                Object[] tableItems = layer.rootSprite.table.items;
                if (layer.rootSprite.table.count > 0 && tableItems[0] != null) {
                	layer.rootSprite.optimize();
                	System.gc();
                }
                if (listener != null) {
                	loaded++;
                	listener.update(loaded);
                } 

                if (manifoldCount > 0) {
	                layer.sprites = new AnimatedSprite[manifoldCount];
	                manifoldCount = 0;
	                int SIZE = layerResources.length;
	                for (int i = 0; i < SIZE; i++) {
	                	if (layerResources[i].mode != 0) {
	                		AnimatedSprite sprite = (AnimatedSprite)layerResources[i];
	                		// Children copy the root's merged source, origin, pivot and map, so
	                		// all must be finished and optimized on the root first.
	                		sprite.copyFrom(layer.rootSprite.getSource());
	                		sprite.originX= layer.rootSprite.originX;
	                		sprite.originY= layer.rootSprite.originY;
	                		sprite.pivotX= layer.rootSprite.pivotX;
	                		sprite.mapRef(layer.rootSprite.mapRef);
	                		sprite.pivotY=  layer.rootSprite.pivotY;
		                    System.gc();
			                if (sprite.table.count > 0) {
			                	sprite.optimize();
			                	System.gc();
			                }
		                    layer.sprites[manifoldCount] = sprite;
		                    if (listener != null) {
		                    	loaded++;
		                    	listener.update(loaded);
		                    }
	
		                    manifoldCount++;
	                    }
	                }                	
                }
            }
        }
        
        System.gc();

        // assets
        if (atlases == true && assetResources != null) {
        	
            int bufferSize = assetResources.length;
            Asset atlas = null;
            short[] refKeys = new short[bufferSize];
            ResourceSource source = ResourceSource.getInstance();
	        for (int i = 0; i < bufferSize; i++) {
	        	atlas = (Asset)assetResources[i];
	        	// Each atlas is held by the source while it loads; all are released only after
	        	// every atlas has finished.
	        	source.acquire(atlas.key,true);
				refKeys[i] = atlas.key;
	        	atlas.config.load(null);
				atlas.finish();
	        	System.gc();
	            if (listener != null) {
	            	loaded++;
	            	listener.update(loaded);
	            }
	        }
	        
	        for (int i = 0; i < bufferSize; i++) {
	        	source.release(refKeys[i]);
	        }
	      }
        System.gc();
        // elements
        if (elements == true && elementResources != null) {
            int bufferSize = elementResources.length;
            Element element = null;
            for (int i = 0; i < bufferSize; i++) {
            	element = (Element)elementResources[i];
            	int eleCount = element.frames.length;
            	for (short j = 0; j <eleCount; j++){
            		// Every frame of each element is updated against the whole element set before
            		// it finishes.
            		element.update(elementResources, bufferSize, j, true, true, false, null);
            	}
            	element.finish();
            	System.gc();
                if (listener != null) {
                	loaded++;
                	listener.update(loaded);
                }
            }
        }
   
        System.gc();
        return true;
    }
    
    private short mapSprites(AnimatedSprite sprite, IndexedStore oldCellMap, short oldCellCeiling, AnimatedSprite rootSprite){
	    short mappedCps = 0;
		short cellCeiling=0;
		// The first pair value is the threshold; only cells above it belong to this sprite and get
		// remapped.
		byte spriteCellTop=sprite.pairs[0][0];
	    // shift the sprite's own cells past the cells already mapped and count how often each cell is used
	    for (int j = 0; j < sprite.cells.length; j++) {
	    	for (int k = 0; k < sprite.cells[j].length; k++) {
	    		if(sprite.cells[j][k] != 0){
	    			short spriteCell = (short)Decoder.toIndex(sprite.cells[j][k]);
		    		if(sprite.cells[j][k]> spriteCellTop){
		    			short tempCell = spriteCell;
		    			// Example: with a ceiling of 10 from earlier sprites, local cell 3 becomes
		    			// 13.
		    			spriteCell+=oldCellCeiling;
			            if(spriteCell > cellCeiling){
			                	cellCeiling= spriteCell;
				                mappedCps++;
				                // A sprite other than the root adds the pair for each new cell to
				                // the root's pairs, so the root ends up holding the pairs of all
				                // sprites.
				                if(rootSprite.id() != sprite.id()){
				                	int pairSize= rootSprite.pairs.length;
					                byte[][] spritePairs = new byte[pairSize+1][2];
					                System.arraycopy(rootSprite.pairs, 0, spritePairs, 0, pairSize);
					                spritePairs[pairSize][0] = sprite.pairs[tempCell-spriteCellTop][0];
					                spritePairs[pairSize][1] = sprite.pairs[tempCell-spriteCellTop][1];
					                rootSprite.pairs = spritePairs;
				                }
			           }
			           // The byte store limits mapped cells to 127.
			           sprite.cells[j][k]=(byte)spriteCell;
		    		}
			           
		           // The count for each cell is stored again under the same key, since the value
		           // cannot be changed in place.
		           short[] oldCellCount = oldCellMap.lookup(spriteCell);
		           if(oldCellCount!=null && oldCellCount.length>0){
	        	   		short newCellCeiling = (short)(oldCellCount[0]+1);
	        	   		oldCellMap.remove(spriteCell);
	        	   		oldCellMap.store(spriteCell, newCellCeiling);
	           		}else{
	           			oldCellMap.store(spriteCell, (short)1);	
	           		}
	    		}
	    	}    	
	    }
	    // The new ceiling is the old one plus the number of new cells found.
	    return (short)(mappedCps+oldCellCeiling);
    }
}
