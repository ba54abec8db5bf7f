/*
 * Hands out SpriteNode slots from a fixed array, filling fresh indices up to maxIndex and then
 * reusing indices that release has queued in freeList. obtain takes the oldest queued index while
 * register takes the newest; freeCount is the position of the last queued entry, -1 when none.
 */
package com.quarotix.j2me.games.world;

import com.quarotix.j2me.games.engine.GameObjectRegistry;
import com.quarotix.j2me.games.engine.LayerOwner;
import com.quarotix.j2me.games.engine.SpriteNode;
import com.quarotix.j2me.games.engine.TileLayer;

/**
 * Fixed-size pool of slots with a list of released indices
 */
public class ObjectPool implements LayerOwner {

	private short maxIndex;
	private short topIndex;
	private SpriteNode[] slots;
	private short[] freeList;
	private short freeCount;
	
	public ObjectPool(short maxSize) {
		this.slots = new SpriteNode[maxSize];
		this.freeList = new short[maxSize];
		this.maxIndex = (short) (maxSize - 1);
		this.topIndex = -1;
		this.freeCount = -1;
	}
	
	/**
	 * Matches by identity among the first count entries only, returning -1 for a null store or no
	 * match.
	 */
	protected static final int indexOf(Object[] store,int count, Object object){
		int result=-1;
		if(store!=null){
			for(int j=0;j<count;j++ ){
				if(object == store[j]){
					result=j;
					break;
				}
			}	
		}
		return result;
	}
	
	public SpriteNode obtain(TileLayer element) {
		SpriteNode result = null;

        if (freeCount != -1) {
            result = slots[freeList[0]];
            result.parent = element;
            popFree();
        } else if (topIndex < maxIndex) {
            ++topIndex;
            result = new SpriteNode(element, this, topIndex);
            slots[topIndex] = result;
        }

		return result;
	}
	
	public void release(GameObjectRegistry obj) {
		SpriteNode node = (SpriteNode)obj;
        // Nodes from other pools are ignored, and a release is dropped once the free list already
        // holds maxSize entries.
        if (node != null && node.pool != null && node.pool.equals(this)) {
            if (freeCount < maxIndex){
                freeCount++;
                freeList[freeCount] = node.index;
            }
        }
	}

	
	private void popFree() {
		if(freeCount > 0) {
            // With freeCount 2 and entries 4,7,9, the copy leaves 7,9 at the front, and freeCount
            // then becomes 1.
            System.arraycopy(freeList, 1, freeList, 0, freeCount);
	    }
	    freeCount--;
	}
	
	public boolean register(SpriteNode object) {
		int index = -1;
        if (indexOf(slots, topIndex+1, object) == -1) {
            if (topIndex < maxIndex) {
                topIndex++;
                index = topIndex;
            } else if (freeCount != -1) {
                index = freeList[freeCount];
                freeCount--;
            }
            if (index != -1) {
           	 	object.pool = this;
           	 	object.index= (short)index;
                slots[index] = object;
            }
        }
        return (index != -1);
	}
	
}
