package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 OrderedMultiMap
 It can store values with the same key (keys are not allowed to duplicate).
 The larger the data, the slower, obviously.
 It can add single value or many values with one operation.
 */
/**
 * Sorted short keys mapped to value lists and/or objects, kept in parallel arrays. Slots past size
 * hold -32768, which is also the sentinel for free slots and for a value that is never stored.
 */
public class ShortMultiMap
{
    //Default is 5
    public int growthSize = 5;
    /**
     * Live keys are sorted ascending in keys[0..size). Unused slots hold Short.MIN_VALUE, and
     * values and objects are kept parallel to keys.
     */
    public int size = 0;
    public boolean allowDuplicates = false;
    private int slotSize = 1;
    public short[] keys = null;
    public short[][] values = null;
    public Object[] objects = null;
    /**
     * Scratch buffer overwritten by every binarySearch call; read it right after the search that
     * filled it.
     */
    protected int[] searchResult = new int[2];

    public ShortMultiMap()
    {
        // A one-slot map that grows by 5, with both value lists and objects enabled.
        this(1, 5, true, true);
    }

    public ShortMultiMap(boolean valuesAllocated, boolean objectsAllocated)
    {
        this(1, 5, valuesAllocated, objectsAllocated);
    }

    public ShortMultiMap(int size, boolean valuesAllocated, boolean objectsAllocated)
    {
        this(size, 5, valuesAllocated, objectsAllocated);
    }

    /**
     * A capacity of zero or less becomes 1. A null values or objects array means that side of
     * the map is disabled; methods that touch it assume the caller enabled it.
     */
    public ShortMultiMap(int size, int growth, boolean valuesAllocated, boolean objectsAllocated)
    {
        growthSize = growth;

        // A size of zero or below is raised to 1 so the arrays are never empty.
        if (size <= 0)
        {
            size = 1;
        }

        if (valuesAllocated)
        {
            values = new short[size][];
        }

        if (objectsAllocated)
        {
            objects = new Object[size];
        }

        keys = new short[size];

        fill(keys, Short.MIN_VALUE, 0, size - 1);
    }

    public final int addValue(short key, short value)
    {
        int destinySlot = indexOf(key);

        // Short.MIN_VALUE as a value only makes sure the key exists; nothing is appended.
        if (value != Short.MIN_VALUE)
        {
            appendValue(destinySlot, value);
        }
        return destinySlot;

    }

    /**
     * Appends the whole array as one run. With duplicates disallowed, the run is skipped if it
     * already appears contiguously. A key created here is removed again when nothing was added, so
     * the call leaves no empty key.
     */
    public final int addValues(short key, short[] values)
    {
        boolean added = false;
        boolean newKeyCreated = false;
        binarySearch(keys, size, key, searchResult);
        int destinySlot = -1;

        if (searchResult[0] == 0)
        {
            destinySlot = searchResult[1];
        }

        if (destinySlot == -1)
        {
            // Inserts the missing key at its sorted position.
            destinySlot = indexOf(key);
            newKeyCreated = true;
        }

        if (destinySlot != -1)
        {


            short[] previousValues = this.values[destinySlot];
            short[] destinyArray = null;

            int addedSize = values.length;

            if (previousValues == null)
            {
                destinyArray = new short[addedSize];
                added = true;
                System.arraycopy(values, 0, destinyArray, 0, addedSize);
            } else if (allowDuplicates || indexOfSubarray(previousValues, values) == -1)
            {
                int previousSize = previousValues.length;
                destinyArray = new short[previousSize + addedSize];
                System.arraycopy(previousValues, 0, destinyArray, 0, previousSize);
                System.arraycopy(values, 0, destinyArray, previousSize, addedSize);

                added = true;
            }
            if (added)
            {
                this.values[destinySlot] = destinyArray;
            } else if (newKeyCreated)
            {
                removeKey(key);
            }
        }

        return destinySlot;
    }

    public final int put(short key, Object object)
    {
        int destinySlot = indexOf(key);

        setObject(destinySlot, object);

        return destinySlot;
    }

    //Adds new or replace
    /**
     * Returns the existing slot or inserts the key at its sorted position; either way the result
     * is a valid index.
     */
    private final int indexOf(short key)
    {
        binarySearch(keys, size, key, searchResult);
        int destinySlot = -1;
        switch (searchResult[0])
        {
            case -1:
                //The key was not found
                // Add
                destinySlot = insertKey(key, searchResult[1]);
                break;
            case 0:
                //Exists, replace
                destinySlot = searchResult[1];
                break;
        }
        return destinySlot;
    }

    public final void addKeys(short[] keys)
    {
        if (keys != null)
        {
            int length = keys.length;
            for (int i = 0; i < length; i++)
            {
                binarySearch(this.keys, size, keys[i], searchResult);

                switch (searchResult[0])
                {
                    case -1:
                        //The key was not found
                        // Add
                        insertKey(keys[i], searchResult[1]);
                        break;
                }
            }
        }
    }

    private final void setObject(int index, Object object)
    {
        if (index != -1)
        {
            objects[index] = object;
        }
    }

    /**
     * With slotSize 1, each add grows the list by one and puts the value last, for example
     * [4,7] plus 9 gives [4,7,9].
     */
    private final void appendValue(int destinySlot, short value)
    {

        if (destinySlot != -1)
        {
            // Each append copies into a new array one slot longer, so n appends cost O(n squared)
            // copying.
            short[] previousValues = values[destinySlot];
            short[] destinyArray;

            if (previousValues == null)
            {
                //New array of size 1
                destinyArray = new short[slotSize];
                values[destinySlot] = destinyArray;
            } else
            {
                int previousSize = previousValues.length;

                if (!allowDuplicates)
                {
                    for (int i = 0; i < previousSize; i++)
                    {
                        if (previousValues[i] == value)
                        {
                            //Duplicates are not allowed.
                            return;
                        }
                    }
                }
                //Slot size is 1 by default, which means that we are adding one data
                //per slot
                destinyArray = new short[previousSize + slotSize];
                System.arraycopy(previousValues, 0, destinyArray, 0, previousValues.length);
                values[destinySlot] = destinyArray;
            }


            //Add the value to the "top" of the array.
            destinyArray[destinyArray.length - 1] = value;
        }
    }

    //The keys are ordered, so the index returned by binarySearch is the same 
    //for the equivalencies.
    /**
     * destinyIndex must be the insertion point from binarySearch so the keys stay sorted. Each parallel
     * array shifts right from destinyIndex, and the slot left open is cleared.
     */
    private final int insertKey(short newKeyValue, int destinyIndex)
    {
        //The array is full
        if (keys.length == size)
        {
            grow();
        }

        //Shift the entries from the destiny index one place up.
        System.arraycopy(keys, destinyIndex, keys, destinyIndex + 1, size - destinyIndex);
        if (values != null)
        {
            System.arraycopy(values, destinyIndex, values, destinyIndex + 1, size - destinyIndex);
            // The new slot must not inherit the shifted value list or object.
            values[destinyIndex] = null;
        }

        if (objects != null)
        {
            System.arraycopy(objects, destinyIndex, objects, destinyIndex + 1, size - destinyIndex);

            objects[destinyIndex] = null;
        }
        keys[destinyIndex] = newKeyValue;

        size++;
        return destinyIndex;
    }

    private final void grow()
    {
        // Grows by a fixed step. For example, size 5 with growthSize 5 gives 10 slots.
        int newSize = size + growthSize;
        short[] largerKeys = new short[newSize];
        System.arraycopy(keys, 0, largerKeys, 0, size);
        keys = largerKeys;

        // Fresh slots get the Short.MIN_VALUE sentinel.
        fill(keys, Short.MIN_VALUE, size, newSize - 1);

        if (values != null)
        {
            short[][] largerValues = new short[newSize][];
            System.arraycopy(values, 0, largerValues, 0, size);
            values = largerValues;
        }

        if (objects != null)
        {
            Object[] largerObjects = new Object[newSize];
            System.arraycopy(objects, 0, largerObjects, 0, size);
            objects = largerObjects;
        }
    }

    public final short[] getValues(short key)
    {
        binarySearch(keys, size, key, searchResult);
        short[] values = null;
        if (searchResult[0] == 0)
        {
            values = this.values[searchResult[1]];
        }
        return values;
    }

    public final boolean containsKey(short key)
    {
        binarySearch(keys, size, key, searchResult);
        return searchResult[0] == 0;
    }

    public final Object getObject(short key)
    {
        binarySearch(keys, size, key, searchResult);
        int index = -1;
        Object object = null;
        if (searchResult[0] == 0)
        {
            index = searchResult[1];
        }

        if (index != -1)
        {
            object = objects[index];
        }
        return object;
    }

    public final int removeKey(short key)
    {
        // An absent key gives -1, which removeAt ignores.
        binarySearch(keys, size, key, searchResult);
        int removedIndex = -1;
        if (searchResult[0] == 0)
        {
            removedIndex = searchResult[1];
        }

        removeAt(removedIndex);

        return removedIndex;
    }

    /**
     * Removes the first matching value and returns the key slot, or -1 if nothing matched. A key
     * left with no values and no object is removed.
     */
    public final int removeValue(short key, short value)
    {
        int found = -1;

        binarySearch(keys, size, key, searchResult);
        int destinySlot = -1;

        if (searchResult[0] == 0)
        {
            destinySlot = searchResult[1];
        }

        if (destinySlot != -1)
        {
            short[] match = this.values[destinySlot];

            // A key added with put alone has no value list, so nothing matches.
            int length = match == null ? 0 : match.length;

            for (int i = 0; i < length; i++)
            {
                if (match[i] == value)
                {
                    found = destinySlot;

                    if (length != 1)
                    {
                        int removedValueMatchSize = length - 1;

                        short[] matchRemoved = new short[removedValueMatchSize];

                        // Builds a copy without position i. For example, {4,7,9} without 7 becomes
                        // {4,9}.
                        if (i == 0)
                        {
                            System.arraycopy(match, 1, matchRemoved, 0, removedValueMatchSize);
                        } else if (i == removedValueMatchSize)
                        {
                            System.arraycopy(match, 0, matchRemoved, 0, removedValueMatchSize);
                        } else
                        {
                            System.arraycopy(match, 0, matchRemoved, 0, i);
                            System.arraycopy(match, i + 1, matchRemoved, i, removedValueMatchSize - i);
                        }
                        this.values[destinySlot] = matchRemoved;
                    } else
                    {
                        //No k-v to associate with the key. 
                        if (objects == null || objects[destinySlot] == null)
                        {
                            removeAt(destinySlot);
                        } else
                        {
                            //There is an object!!!!
                            this.values[destinySlot] = null;
                        }
                    }

                    break;
                }
            }
        }

        return found;
    }

    /**
     * Removes a contiguous run of values. For example, {1,2,3,4} minus {2,3} gives {1,4}. A key
     * left empty with no object is removed, and the key slot is returned even if no run matched.
     */
    public final int removeValues(short key, short[] values)
    {
        binarySearch(keys, size, key, searchResult);
        int destinySlot = -1;

        if (searchResult[0] == 0)
        {
            destinySlot = searchResult[1];
        }

        if (destinySlot != -1 && this.values[destinySlot] != null)
        {
            short[] match = this.values[destinySlot];
            int matchSize = match.length;
            int searchedSize = values.length;

            int index = indexOfSubarray(match, values);
            if (index != -1)
            {
                short[] result = null;

                int resultSize = matchSize - searchedSize;

                if (index == 0)
                {
                    // Removing the whole list leaves result null, which removes the key unless an
                    // object is still attached.
                    if (resultSize != 0)
                    {
                        result = new short[resultSize];
                        System.arraycopy(match, searchedSize, result, 0, resultSize);
                    }

                } else if (index + searchedSize == matchSize)
                {
                    result = new short[resultSize];
                    System.arraycopy(match, 0, result, 0, index);
                } else
                {
                    result = new short[resultSize];
                    System.arraycopy(match, 0, result, 0, index);
                    System.arraycopy(match, index + searchedSize, result, index, matchSize - (index + searchedSize));
                }

                if (result != null)
                {
                    this.values[destinySlot] = result;
                } else
                {
                    if (objects == null || objects[destinySlot] == null)
                    {
                        removeKey(key);
                    } else
                    {
                        //There is an object, so only the values go.
                        this.values[destinySlot] = null;
                    }
                }
            }
        }
        return destinySlot;
    }

    /**
     * Returns the first index where sub occurs contiguously, or -1. An empty sub matches at 0.
     */
    protected final static int indexOfSubarray(short[] source, short[] sub)
    {
        int len = source.length;
        int sublen = sub.length;
        int match = 1;
        for (int i = 0; len - i >= sublen; i++)
        {
            match = 1;
            for (int j = 0; j < sublen; j++)
                if (source[i + j] != sub[j])
                {
                    match = 0;
                    break;
                }
            if (match != 0)
            {
                return i;
            }
        }
        return -1;
    }

    public final int clearObject(short key)
    {
        binarySearch(keys, size, key, searchResult);
        int destinySlot = -1;
        if (searchResult[0] == 0)
        {
            destinySlot = searchResult[1];
        }

        if (destinySlot != -1)
        {
            objects[destinySlot] = null;
            // The key is dropped only once it has neither an object nor values.
            if (values == null || values[destinySlot] == null)
            {
                removeKey(key);
            }
        }

        return destinySlot;
    }

    /**
     * Scans every entry and returns the index of the last match, or -1 if none matched.
     * Every match is nulled, not just the first. When removeAt shifts the following entry into
     * slot i, that slot is checked again.
     */
    public final int removeByObject(Object object)
    {
        int index = -1;
        for (int i = 0; i < size; i++)
        {
            if (objects[i] != null && objects[i].equals(object))
            {
                index = i;
                objects[index] = null;
                if (values == null || values[index] == null)
                {
                    //No k-v to associate with the key. 
                    removeAt(index);
                    i--;
                }
            }
        }
        return index;
    }

    //Finds all the keys with such value and removes them from the values.
    public final int removeValueFromAll(short value)
    {
        //Get all the keys with such value.
        short[] relatedKeys = keysWithValue(value);

        int size = relatedKeys == null ? 0 : relatedKeys.length;

        for (int i = 0; i < size; i++)
        {
            removeValue(relatedKeys[i], value);
        }

        return size;
    }

    private final void removeAt(int index)
    {
        if (index != -1)
        {

            if (values != null)
            {
                values[index] = null;
            }
            if (objects != null)
            {
                objects[index] = null;
            }

            // Shifts the entries after index down one slot, then clears the freed last slot.
            int dataLengthToPush = size - index - 1;

            int lastIndex = size - 1;

            for (int i = index; i < index + dataLengthToPush; i++)
            {
                keys[i] = keys[i + 1];
            }

            // The freed slot becomes the sentinel again.
            keys[lastIndex] = Short.MIN_VALUE;

            int limit = (index + dataLengthToPush);
            if (values != null)
            {
                for (int i = index; i < limit; i++)
                {
                    values[i] = values[i + 1];
                }
            }

            if (objects != null)
            {
                for (int i = index; i < limit; i++)
                {
                    objects[i] = objects[i + 1];
                }
            }

            if (values != null)
            {
                values[lastIndex] = null;
            }

            if (objects != null)
            {
                objects[lastIndex] = null;
            }



            size--;

        }
    }

    //Find the keys that contain at least one value = value
    /**
     * The scan stops at the first -32768 key, which is the first slot past size. keysWithValue
     * reads values without checking, so the map needs values enabled.
     */
    public final short[] keysWithValue(short value)
    {
        short[] result = null;

        int arrayLength = values.length;

        int relatedCount = 0;

        // The first pass only counts matches, so the result array can be sized exactly; the second
        // pass fills it.
        //Get the related keys length.
        for (int i = 0; i < arrayLength; i++)
        {
            // The Short.MIN_VALUE sentinel marks the end of the live keys.
            if (keys[i] != Short.MIN_VALUE)
            {
                short[] ownedValues = values[i];
                if (ownedValues != null)
                {
                    int owvalsLength = ownedValues.length;
                    inner:
                    for (int j = 0; j < owvalsLength; j++)
                    {
                        if (ownedValues[j] == value)
                        {
                            relatedCount++;
                            break inner;
                        }
                    }
                }
            } else
            {
                //MIN_VALUE is reached, means there are no longer keys.
                break;
            }
        }

        if (relatedCount > 0)
        {
            //Second pass, relatedCount = result len.
            result = new short[relatedCount];

            int resIndex = 0;
            for (int i = 0; i < arrayLength; i++)
            {
                if (keys[i] != Short.MIN_VALUE)
                {
                    short[] ownedValues = values[i];
                    if (ownedValues != null)
                    {
                        int owvalsLength = ownedValues.length;
                        inner:
                        for (int j = 0; j < owvalsLength; j++)
                        {
                            if (ownedValues[j] == value)
                            {
                                result[resIndex] = keys[i];
                                resIndex++;
                                break inner;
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
    public final int clear()
    {
        int count = 0;
        for (int i = 0; i < size; i++)
        {
            // The backing arrays keep their capacity; only the contents are reset.
            keys[i] = Short.MIN_VALUE;
            count++;
        }

        if (values != null)
        {
            for (int i = 0; i < size; i++)
            {
                values[i] = null;
            }
        }

        if (objects != null)
        {
            for (int i = 0; i < size; i++)
            {
                objects[i] = null;
            }
        }

        size = 0;

        return count;
    }

    //Returns [Status, Index]. If status 0 (key found), 
    //the present key is located at "Index". 
    //If status == -1 (key not found), the first key > key is in the index.

    public final static void binarySearch(short[] arr, int arrayLength,
                                          short key, int[] result)
    {
        int low = 0;
        int high = arrayLength - 1;

        int median = 0;
        while (high >= low)
        {
            // The shift halves the sum, and low plus high stays far below int overflow for array
            // sizes.
            median = (low + high) >> 1;

            if (arr[median] == key)
            {
                result[0] = 0;
                result[1] = median;
                return;
            }
            if (arr[median] > key)
            {
                high = median - 1;
            } else
            {
                low = median + 1;
            }
        }
        result[0] = -1;
        result[1] = low;
    }

    /**
     * Finish is inclusive.
     */
    public final static void fill(short[] arr, short value, int start, int finish)
    {
        for (int i = start; i <= finish; i++)
        {
            arr[i] = value;
        }
    }

    //MAY HAVE SAME VALUES FOR MULTIPLE KEYS!
    /**
     * Stream format: an entry count, then for each entry a key, a value count and that many
     * values, all as shorts. Entries are merged into the current contents.
     */
    public final void load(InputStream stream) throws IOException
    {
        int keysCount = 0;
        short valuesCount = 0;

        DataInputStream dataInputStream = new DataInputStream(stream);

        keysCount = dataInputStream.readShort();


        for (short i = 0; i < keysCount; i++)
        {
            //Next is a sequence of "key", "valuesCount", values...
            int key = dataInputStream.readShort();
            valuesCount = dataInputStream.readShort();

            for (short j = 0; j < valuesCount; j++)
            {
                int value = dataInputStream.readShort();
                addValue((short) key, (short) value);
            }
        }
    }

}
