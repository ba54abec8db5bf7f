package com.quarotix.j2me.games.world;

/**
 * Abstract layer that owns the root sprite data, child sprite data, per-element tile tables and a
 * keyed store of elements and assets; mode 0 keeps sprites as loaded data, any other mode builds
 * AnimatedSprite instances at load time.
 */
public abstract class BaseLayer extends Decoder {

	public byte mode = 1;
	public int flags;
	public ImageSpriteData root;
	public ImageSpriteData[] children;
	protected AnimatedSprite rootSprite;
	protected AnimatedSprite[] sprites;
	protected int[] offset =  new int[2];
	public IndexedStore tiles= new IndexedStore();
	protected short [] ids;
	protected IndexedStore elements = new IndexedStore(false,true);	
	public short[][] refs;
	public LoadConfig createConfig() {
		config = new LayerLoader(super.createConfig(),this);
		return config;
	}
	
	public short[] getTile(Element e, int col, int row){
		short [] result=null;
		// Tile tables are keyed by element id and indexed as [atlas][row][cell]; this returns one
		// row, or null when the element has no table.
		short [][][]table = (short [][][])tiles.get(e.id());
		if(table!=null){
			result = table[col][row];
		}
		return result;

	}
	
	public short[]getTile(Asset asset){
		// Asset tiles come from the same store, looked up by the asset's id instead of by col and
		// row.
		short [] result= tiles.lookup(asset.id());
		return result;
	}
	/**Creates an empty table for each atlas of the element
	 */
	public void setRows(Element e, int atlasCount) {

		short[][][] atlases = new short[atlasCount][][];
		tiles.put(e.id(), atlases);

	}
	
	public void setRow(Element e, int atlasIndex, int rowCount){
		
		// setRows must run first for this element; otherwise no table exists and the call does
		// nothing.
		short[][][] atlases = (short[][][])tiles.get(e.id());
		if(atlases!=null){
	        atlases[atlasIndex] = new short[rowCount][];
		}
	}
	
	public void setCell(Element e, int atlasIndex, int rowIndex, int cellCount) {
		
		short[][][] atlases = (short[][][])tiles.get(e.id());
		if(atlases!=null){
	        // Needs setRow for the same atlas first, or the row array is null and this throws.
	        atlases[atlasIndex][rowIndex] = new short[cellCount];
		}
	}
	
	public void setTile(Element e, int atlasIndex, int rowIndex, short[] tile) {
		
		short[][][] atlases = (short[][][])tiles.get(e.id());
		if(atlases!=null){
	        // The tile is copied into the row allocated by setCell, so that row must hold at least
	        // tile.length cells.
	        System.arraycopy(tile, 0, atlases[atlasIndex][rowIndex],0, tile.length);
		}
	}

	public void setRoot(ImageSpriteData root) {
		this.root = root;
		if (root!=null){
			// The root takes the layer's current mode, so mode should be set before the root is
			// attached.
			root.mode = mode;
			root.owner = this;
		}
	}
	
    public final Decoder[] elementsOfType(short type) {
        // The first pass counts matches so the result array can be created with the exact subtype
        // that callers cast it to.
        int bufferSize = elements.count;
        int count = 0;
        
        for (int i = 0; i < bufferSize; i++) {
        	Decoder ele = (Decoder)elements.items[i];
        	if(ele.type==type){
        		++count;
        	}
        }
        
        Decoder[] result = null;
        if (count>0) {
        	switch (type) {
        	case 1:
        		result = new Element[count];
        		break;
        	case 3:
        		result = new Asset[count];
        		break;
        	default:
        		// Types other than 1 and 3 have no array type, so the fill loop is skipped and
        		// null comes back.
        		bufferSize = 0;
        		break;
        	}
            int index=0;
            for (int i = 0; index < count && i < bufferSize; i++) {
            	Decoder ele = (Decoder)elements.items[i];
            	if(ele.type==type){
            		result[index]=ele;
            		index++;
            	}
            }
        }
        // Null when nothing matches, never an empty array.
        return result;
    }
    
    protected int removeElementsOfType(short type) {
        int result = 0;
        short[] keys = elements.keys;
        for (int i = 0; i < elements.count; i++) {
        	Decoder ele = (Decoder)elements.get(keys[i]);
            if (ele.type == type) {
            	// Removal shifts the later keys down, so i steps back to check the key that moved
            	// into this position.
            	elements.remove(keys[i]);
                i--;
                result++;
            }
        }
        return result;
    }
    
    public void addElement(Decoder element) {
    	elements.put( element.id(), element);
    }
        
    public Decoder elementById(short id) {
        return (Decoder)elements.get(id);
    }
    
    public void removeElement(Decoder ele) {
    	
        // The element is detached from the root and from every child sprite before it leaves the
        // store, so no sprite keeps a reference to it.
        if (root != null) {
        	root.detach(ele);
        }
        int bufferSize = children.length;
        for (int i = 0; i < bufferSize; i++) {
            if (children[i] != null) {
                children[i].detach(ele);
            }
        }

        if (ele.type==1) {
        	((Element)ele).unload();
        }
        elements.remove(ele.id());
    }
    
    public void shift(int xAmount, int yAmount, byte movement, int minX, int minY,
					  int maxX, int maxY) {
        // In mode 0 the layer keeps no offset and never shifts.
        if (mode == 0) {
            return;
        }
        
		// The layer offset and the root sprite offset both move by the same amount, so they stay
		// in step.
		AnimatedSprite sprite = (AnimatedSprite)root;
        offset[0] += xAmount;
        offset[1] += yAmount;
        
        if (sprite != null) {
            sprite.offset[0] += xAmount;
            sprite.offset[1] += yAmount;
            sprite.shift(movement, minX, minY, maxX, maxY);
        }
    }
    
    public boolean load(ProgressListener listener, boolean elements, boolean atlases, boolean sprites, byte blackFlag, byte manifoldFlag) {
        return ((LayerLoader)config).load(listener, elements, atlases, sprites, blackFlag, manifoldFlag);
    }
    
    public void dispose() {
    	this.tiles.clear();
        root.dispose();
        int bufferSize = children.length;
        for (int i = 0; i < bufferSize; i++) {
            children[i].dispose();
        }
        bufferSize = elements.count;
        for (int i = 0; i < bufferSize; i++) {
            ((Decoder)elements.items[i]).dispose();
        }
        // Only children is cleared here; tiles were emptied above, and the disposed root and
        // elements stay referenced.
        children = null;
    }
    
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract void setData(Object data);
    
}
