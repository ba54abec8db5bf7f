package com.quarotix.j2me.games.world;

/**
 * Fixed-size pool of slots with a list of released indices
 */
public class ObjectPool implements Pool {

	/**
	 * maxIndex is capacity minus one; topIndex is the highest slot index created so far and
	 * freeCount is the top index of freeList, so -1 means each is empty.
	 */
	private short maxIndex;
	private short topIndex;
	private Slot[] slots;
	private short[] freeList;
	private short freeCount;
	
	public ObjectPool(short maxSize) {
		this.slots = new Slot[maxSize];
		this.freeList = new short[maxSize];
		this.maxIndex = (short) (maxSize - 1);
		this.topIndex = -1;
		this.freeCount = -1;
	}
	
	protected static final int indexOf(Object[] store,int counter, Object object){
		int result=-1;
		if(store!=null){
			for(int j=0;j<counter;j++ ){
				if(object == store[j]){
					result=j;
					break;
				}
			}	
		}
		return result;
	}
	
	public Slot obtain(Element element) {
		Slot result = null;

        if (freeCount != -1) {
            // Released indices are reused oldest first, taking freeList[0] ahead of creating a new
            // slot.
            result = slots[freeList[0]];
            result.element = element;
            popFree();
        } else if (topIndex < maxIndex) {
            ++topIndex;
            result = new Slot(element, this, topIndex);
            slots[topIndex] = result;
        }

		return result;
	}
	
	public void release(Decoder obj) {
		Slot result = (Slot)obj;
        // Only slots created or registered by this pool are taken back; other objects are ignored.
        if (result != null && result.pool != null && result.pool.equals(this)) {
            if (freeCount < maxIndex){
                freeCount++;
                freeList[freeCount] = result.poolIndex;
            }
        }
	}

	
	private void popFree() {
		if(freeCount > 0) {
            // Shifts the remaining free indices down one so freeList[0] is always the next index
            // to reuse.
            System.arraycopy(freeList, 1, freeList, 0, freeCount);
	    }
	    freeCount--;
	}
	
	public boolean register(Slot object) {
		int index = -1;
        // Only slots already created are searched, so registering the same object twice fails.
        if (indexOf(slots, topIndex+1, object) == -1) {
            if (topIndex < maxIndex) {
                topIndex++;
                index = topIndex;
            } else if (freeCount != -1) {
                // Unlike obtain, a full pool reuses the most recently released index here.
                index = freeList[freeCount];
                freeCount--;
            }
            if (index != -1) {
           	 	object.pool = this;
           	 	object.poolIndex= (short)index;
                slots[index] = object;
            }
        }
        return (index != -1);
	}
	
}
