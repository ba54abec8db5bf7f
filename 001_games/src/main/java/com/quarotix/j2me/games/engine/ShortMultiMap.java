package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sorted short keys mapped to value lists and/or objects, kept in parallel arrays. Slots past size
 * hold -32768, which is also the sentinel for free slots and for a value that is never stored.
 */
public class ShortMultiMap {

    public int growStep = 5;
    public int size = 0;
    public boolean allowDuplicates = false;
    private int slotCapacity = 1;
    public short[] keys = null;
    public short[][] valueLists = null;
    public Object[] objects = null;
    /**
     * This is shared scratch space for binarySearch, so concurrent calls on one map would
     * overwrite each other.
     */
    protected int[] searchResult = new int[2];

    public ShortMultiMap() {
        this(1, 5, true, true);
    }

    public ShortMultiMap(boolean useValues, boolean useObjects) {
        this(1, 5, useValues, useObjects);
    }

    public ShortMultiMap(int initialCapacity, boolean useValues, boolean useObjects) {
        this(initialCapacity, 5, useValues, useObjects);
    }

    /**
     * A capacity of zero or less becomes 1. A null valueLists or objects array means that side of
     * the map is disabled; methods that touch it assume the caller enabled it.
     */
    public ShortMultiMap(int initialCapacity, int growStep, boolean useValues, boolean useObjects) {
        this.growStep = growStep;
        if (initialCapacity <= 0) {
            initialCapacity = 1;
        }
        if (useValues) {
            this.valueLists = new short[initialCapacity][];
        }
        if (useObjects) {
            this.objects = new Object[initialCapacity];
        }
        this.keys = new short[initialCapacity];
        fill(this.keys, (short) -32768, 0, initialCapacity - 1);
    }

    /**
     * The key is inserted even when value is -32768, so the map can hold keys that have no values.
     */
    public final int addValue(short key, short value) {
        int index = findIndex(key);
        if (value != -32768) {
            addValueAt(index, value);
        }
        return index;
    }

    public final int addValues(short key, short[] values) {
        int result = -1;
        boolean update = false;
        boolean size = false;
        // The search tells whether the key is new; a key created here is removed again if no
        // values get appended.
        binarySearch(this.keys, this.size, key, this.searchResult);
        result = -1;
        if (searchResult[0] == 0) {
            result = searchResult[1];
        }
        if (result == -1) {
            result = findIndex(key);
            size = true;
        }
        if (result != -1) {
            short[] newValues = null;
            short[] origValues = valueLists[result];
            int valuesLen = values.length;
            if (origValues == null) {
                newValues = new short[valuesLen];
                System.arraycopy(values, 0, newValues, 0, valuesLen);
                update = true;
            } else {
                int existingLen = origValues.length;
                // Without duplicates allowed, the block is appended only if the exact sequence
                // isn't already present as a contiguous run.
                if ((allowDuplicates) || (indexOfSubarray(origValues, values) == -1)) {
                    newValues = new short[existingLen + valuesLen];
                    System.arraycopy(origValues, 0, newValues, 0, existingLen);
                    System.arraycopy(values, 0, newValues, existingLen, valuesLen);
                    update = true;
                }
            }
            if (update) {
                valueLists[result] = newValues;
            } else if (size) {
                removeKey(key);
            }
        }
        return result;
    }

    public final int putObject(short key, Object value) {
        int index = findIndex(key);
        setObject(index, value);
        return index;
    }

    /**
     * Returns the existing slot or inserts the key at its sorted position; either way the result
     * is a valid index.
     */
    private final int findIndex(short key) {
        binarySearch(this.keys, this.size, key, this.searchResult);
        int result = -1;
        switch (searchResult[0]) {
            case 0:
                result = searchResult[1];
                break;
            case -1:
                result = insertKey(key, searchResult[1]);
        }
        return result;
    }

    public final void addKeys(short[] newKeys) {
        if (newKeys != null) {
            int origLen = newKeys.length;
            for (int i = 0; i < origLen; i++) {
                binarySearch(this.keys, this.size, newKeys[i], searchResult);
                if (searchResult[0] == -1) {
                    insertKey(newKeys[i], searchResult[1]);
                }
            }
        }
    }

    private final void setObject(int index, Object value) {
        if (index != -1) {
            this.objects[index] = value;
        }
    }

    /**
     * With slotCapacity 1, each add grows the list by one and puts the value last, for example
     * [4,7] plus 9 gives [4,7,9].
     */
    private final void addValueAt(int index, short value) {
        if (index != -1) {
            short[] newValues;
            short[] origValues = valueLists[index];

            if (origValues == null) {
                newValues = new short[this.slotCapacity];
            } else {
                int origLen = origValues.length;
                if (!allowDuplicates) {
                    for (int i = 0; i < origLen; i++) {
                        if (origValues[i] == value) {
                            return;
                        }
                    }
                }
                newValues = new short[this.slotCapacity + origLen];
                System.arraycopy(origValues, 0, newValues, 0, origValues.length);
            }
            this.valueLists[index] = newValues;
            newValues[newValues.length - 1] = value;
        }
    }

    /**
     * index must be the insertion point from binarySearch so the keys stay sorted. Each parallel
     * array shifts right from index, and the slot left open is cleared.
     */
    private final int insertKey(short key, int index) {
        int newIndex;
        int origCap = this.keys.length;

        if (origCap == size) {
            grow();
        }
        System.arraycopy(this.keys, index, this.keys, index + 1, this.size - index);
        if (this.valueLists != null) {
            System.arraycopy(this.valueLists, index, this.valueLists, index + 1, this.size - index);
            this.valueLists[index] = null;
        }
        if (this.objects != null) {
            System.arraycopy(this.objects, index, this.objects, index + 1, this.size - index);
            this.objects[index] = null;
        }
        newIndex = index;
        this.keys[newIndex] = key;
        this.size++;
        return newIndex;
    }

    private final void grow() {
        // Capacity grows by a fixed growStep, for example size 5 and step 5 gives 10. A growStep
        // of 0 or less would leave no room for the insert.
        int newCap = this.size + this.growStep;
        short[] newKeys = new short[newCap];

        System.arraycopy(this.keys, 0, newKeys, 0, this.size);
        this.keys = newKeys;
        fill(this.keys, (short) -32768, this.size, newCap - 1);
        if (this.valueLists != null) {
            short[][] newSLists = new short[newCap][];
            System.arraycopy(this.valueLists, 0, newSLists, 0, this.size);
            this.valueLists = newSLists;
        }
        if (this.objects != null) {
            Object[] newObjs = new Object[newCap];
            System.arraycopy(this.objects, 0, newObjs, 0, this.size);
            this.objects = newObjs;
        }
    }

    public final short[] getValues(short key) {
        short[] result = null;
        binarySearch(this.keys, this.size, key, this.searchResult);
        if (searchResult[0] == 0) {
            result = valueLists[searchResult[1]];
        }
        return result;
    }

    public final boolean containsKey(short key) {
        binarySearch(this.keys, this.size, key, this.searchResult);
        boolean result = false;
        if (searchResult[0] == 0) {
            result = true;
        }
        return result;
    }

    public final Object getObject(short key) {
        Object result = null;
        binarySearch(this.keys, this.size, key, this.searchResult);
        int index = -1;
        if (searchResult[0] == 0) {
            index = searchResult[1];
        }
        if (index != -1) {
            result = objects[index];
        }
        return result;
    }

    public final int removeKey(short key) {
        binarySearch(this.keys, this.size, key, this.searchResult);
        int index = -1;
        if (searchResult[0] == 0) {
            index = searchResult[1];
        }
        removeAt(index);
        return index;
    }

    /**
     * When the last value is removed, the key survives only if it still has an object; otherwise
     * the whole entry is dropped.
     */
    public final int removeValue(short key, short value) {
        int result = -1;
        binarySearch(this.keys, this.size, key, this.searchResult);
        int index = -1;
        if (searchResult[0] == 0) {
            index = searchResult[1];
        }
        if (index != -1) {
            short[] oldVals = this.valueLists[index];
            int oLen = oldVals.length;

            for (int i = 0; i < oLen; i++) {
                if (oldVals[i] == value) {
                    result = index;
                    if (oLen == 1) {
                        if ((this.objects != null) && (this.objects[index] != null)) {
                            this.valueLists[index] = null;
                        } else {
                            removeAt(index);
                        }
                    } else {
                        int newLen = oLen - 1;
                        short[] newVals = new short[newLen];
                        if (i == 0) {
                            System.arraycopy(oldVals, 1, newVals, 0, newLen);
                        } else if (i == newLen) {
                            System.arraycopy(oldVals, 0, newVals, 0, newLen);
                        } else {
                            System.arraycopy(oldVals, 0, newVals, 0, i);
                            System.arraycopy(oldVals, i + 1, newVals, i, newLen - i);
                        }
                        this.valueLists[index] = newVals;
                    }
                    break;
                }
            }
        }
        return result;
    }

    public final int removeValues(short key, short[] values) {
        binarySearch(this.keys, this.size, key, this.searchResult);
        int index = -1;
        if (searchResult[0] == 0) {
            index = searchResult[1];
        }
        if (index != -1) {
            short[] existing = this.valueLists[index];
            int existingLen = existing.length;
            int valuesLen = values.length;
            // The block must match as a contiguous run; only the first occurrence is cut out.
            int subStart = indexOfSubarray(existing, values);
            if (subStart != -1) {
                short[] newValues = null;
                int newLen = existingLen - valuesLen;
                if (subStart == 0) {
                    // Removing the entire list leaves newValues null, and the key is then dropped
                    // unless it holds an object.
                    if (newLen != 0) {
                        newValues = new short[newLen];
                        System.arraycopy(existing, valuesLen, newValues, 0, newLen);
                    }
                } else if (subStart + valuesLen == existingLen) {
                    newValues = new short[newLen];
                    System.arraycopy(existing, 0, newValues, 0, newLen);
                } else {
                    newValues = new short[newLen];
                    System.arraycopy(existing, 0, newValues, 0, subStart);
                    System.arraycopy(existing, subStart + valuesLen, newValues, subStart, existingLen - (subStart + valuesLen));
                }
                if (newValues != null) {
                    valueLists[index] = newValues;
                } else if ((objects == null) || (objects[index] == null)) {
                    removeKey(key);
                }
            }
        }
        return index;
    }

    protected static final int indexOfSubarray(short[] array, short[] subarray) {
        int aLen = array.length;
        int subLen = subarray.length;
        int result = -1;
        int i = 0;
        while ((aLen - i) >= subLen) {
            boolean equal = true;
            for (int i2 = 0; i2 < subLen; i2++) {
                if (array[i + i2] != subarray[i2]) {
                    equal = false;
                    break;
                }
            }
            if (equal) {
                result = i;
                break;
            }
            i++;
        }
        return result;
    }

    public final int clearObject(short key) {
        binarySearch(this.keys, this.size, key, this.searchResult);
        int index = -1;
        if (searchResult[0] == 0) {
            index = searchResult[1];
        }
        if (index != -1) {
            objects[index] = null;
            if ((valueLists == null) || (valueLists[index] == null)) {
                removeKey(key);
            }
        }
        return index;
    }

    /**
     * Every match is nulled, not just the first. Because removeAt shifts the following entry into
     * slot i, that entry is skipped on this pass.
     */
    public final int removeObject(Object object) {
        int result = -1;
        for (int i = 0; i < this.size; i++) {
            if ((this.objects[i] != null) && (this.objects[i].equals(object))) {
                result = i;
                this.objects[i] = null;
                if ((valueLists == null) || (valueLists[result] == null)) {
                    removeAt(result);
                }
            }
        }
        return result;
    }

    public final int removeFromAllKeys(short value) {
        short[] affectedKeys = keysWithValue(value);
        int len = affectedKeys == null ? 0 : affectedKeys.length;
        for (int i = 0; i < len; i++) {
            removeValue(affectedKeys[i], value);
        }
        return len;
    }

    /**
     * Entries after index shift left one place, and the last slot is reset to -32768/null so the
     * free-slot invariant holds.
     */
    private final void removeAt(int index) {
        if (index != -1) {
            if (this.valueLists != null) {
                this.valueLists[index] = null;
            }
            if (this.objects != null) {
                this.objects[index] = null;
            }
            int numToMove = this.size - index - 1;
            int lastIndex = this.size - 1;
            //--shift
            for (int i = index; i < index + numToMove; i++) {
                this.keys[i] = this.keys[i + 1];
            }
            this.keys[lastIndex] = -32768;
            if (this.valueLists != null) {
                for (int i = index; i < index + numToMove; i++) {
                    this.valueLists[i] = this.valueLists[i + 1];
                }
            }
            if (this.objects != null) {
                for (int i = index; i < index + numToMove; i++) {
                    this.objects[i] = this.objects[i + 1];
                }
            }
            if (this.valueLists != null) {
                this.valueLists[lastIndex] = null;
            }
            if (this.objects != null) {
                this.objects[lastIndex] = null;
            }
            this.size--;
        }

    }

    /**
     * The scan stops at the first -32768 key, which is the first slot past size. keysWithValue
     * reads valueLists without checking, so the map needs values enabled.
     */
    public final short[] keysWithValue(short value) {
        short[] result = null;
        short key;
        short[] values;
        int len = valueLists.length;
        int keyCount = 0;
        // The first pass only counts matches, so the result array can be sized exactly; the second
        // pass fills it.
        for (int i = 0; i < len && (key = keys[i]) != -32768; i++) {
            if ((values = valueLists[i]) != null) {
                for (int i2 = 0; i2 < values.length; i2++) {
                    if (values[i2] == value) {
                        keyCount++;
                        break;
                    }
                }
            }
        }
        if (keyCount > 0) {
            result = new short[keyCount];
            int keyIndex = 0;
            for (int i = 0; i < len; i++) {
                if ((key = keys[i]) != -32768) {
                    if ((values = valueLists[i]) != null) {
                        for (int i2 = 0; i2 < values.length; i2++) {
                            if (values[i2] == value) {
                                result[keyIndex] = keys[i];
                                keyIndex++;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only the first size slots are reset; capacity is unchanged. Returns the number of entries
     * that were cleared.
     */
    public final int clear() {
        int numCleared = 0;
        for (int i = 0; i < this.size; i++) {
            this.keys[i] = -32768;
            numCleared++;
        }

        if (this.valueLists != null) {
            for (int i = 0; i < this.size; i++) {
                this.valueLists[i] = null;
            }
        }
        if (this.objects != null) {
            for (int i = 0; i < this.size; i++) {
                this.objects[i] = null;
            }
        }
        this.size = 0;
        return numCleared;
    }

    //--results[0] is 0 when found, -1 otherwise; results[1] is the index or the insertion point
    public static final void binarySearch(short[] keys, int size, short target, int[] results) {
        int low = 0;
        int high = size - 1;
        int index = 0;
        while (high >= low) {
            index = (low + high) >> 1;
            if (keys[index] == target) {
                results[0] = 0;
                results[1] = index;
                return;
            } else if (keys[index] > target) {
                high = index - 1;
            } else {
                low = index + 1;
            }
        }
        results[0] = -1;
        results[1] = low;
    }

    public static final void fill(short[] keys, short value, int startIndex, int endIndex) {
        for (int i = startIndex; i <= endIndex; i++) {
            keys[i] = value;
        }
    }

    /**
     * Stream format: an entry count, then for each entry a key, a value count and that many
     * values, all as shorts. Entries are merged into the current contents.
     */
    public final void load(InputStream input) throws IOException {
        DataInputStream dis = new DataInputStream(input);
        int size = dis.readShort();
        for (short i = 0; i < size; i++) {
            short key = dis.readShort();
            short valCount = dis.readShort();
            for (short vi = 0; vi < valCount; vi++) {
                short v = dis.readShort();
                this.addValue(key, v);
            }
        }
    }

}
