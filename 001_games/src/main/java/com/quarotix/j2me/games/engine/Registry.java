package com.quarotix.j2me.games.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Registry extends Item {
    public static final String BW_EXTENSION = ".bw";
    public static final String INSTALL_PATH = "/install";
    public static short TILE_WIDTH = 16;
    public static short TILE_HEIGHT = 16;
    protected static Registry instance = null;
    public String name;
    public byte[] data;
    public short count;
    public String path;
    public byte[][] records = (byte[][]) null;
    private ShortMultiMap objectCache;
    private ShortMultiMap offsetCache;
    protected RecordStreamCache resources;
    public String storeName;
    protected int[] recordIds;
    protected short[] recordStarts;
    protected byte[][] recordData;
    protected int[] recordSizes;
    protected byte[] recordTypes;
    protected String[] recordStrings;
    private int[] recordOffsets;

    protected Registry() {
        this.offsetCache = null;
        this.storeName = null;
        this.recordIds = null;
        this.recordStarts = null;
        this.recordSizes = null;
        this.recordTypes = null;
        this.recordOffsets = null;
        // The constructor registers itself, so any subclass instance replaces the shared instance.
        instance = this;
        this.objectCache = new ShortMultiMap(false, true);
        this.offsetCache = new ShortMultiMap(false, true);
        setTypeCode((short) 1);
    }

    public static Registry getInstance() {
        return getInstanceNamed((String) null);
    }

    public static Registry getInstanceNamed(String storeName) {
        // Only the first call creates the instance, and only that call's storeName is kept; later
        // names are ignored.
        if (instance == null) {
            instance = new Registry();
            instance.storeName = storeName;
        }
        return instance;
    }

    public Component createBehaviour() {
        behaviour = new Wrapper((byte) 7, super.createBehaviour(), this);
        return behaviour;
    }

    public void loadIndex() throws IOException {
       if( resources == null ){
            readIndex();
            loadRecords( true );
        }
        InputStream is = resources.getStream((short) 1);
        // The first byte of resource 1 is not part of the state read by readState.
        is.read();  // skip leading byte
        DataInputStream dis = new DataInputStream(is);
        readState(dis);
    }

    public boolean putCachedObject(short key, Object value) {
        if (objectCache.putObject(key, value) != -1) {
            return true;
        }
        return false;
    }

    public Object getCachedObject(short key) {
        return objectCache.getObject(key);
    }

    public boolean hasCachedObject(short key) {
        // This removes the key, so the object is no longer cached once the check succeeds.
        if (objectCache.removeKey(key) != -1) {
            return true;
        }
        return false;
    }

    public Item loadEntity(short key, boolean cache) {
        Item entity;
        if ((entity = (Item) getCachedObject(key)) == null) {
          try {
                entity = Item.readItem(resources.getStream(key));
                if ((entity != null) && (cache) && !putCachedObject(key, entity)) {
                    entity = null;
                }
            }
            catch (IOException ioe) {
                entity = null;
            }
        }
        return entity;
    }

    public InputStream openStream(short key, boolean cache) {
        InputStream stream = null;
        Object cached;
         
            if ((cached = getCachedObject(key)) == null) {
                try {
                    stream = resources.getStream(key);
                    if (cache) {
                        // The whole resource is buffered by one read call, sized by the stored
                        // resource length.
                        byte[] bytes = new byte[resources.getValue(key)];
                        stream.read(bytes);
                        // Collects garbage before the cache takes another reference to the buffer.
                        System.gc();
                        putCachedObject(key, bytes);
                        stream = new ByteArrayInputStream(bytes);
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            else {
                if ((cached instanceof byte[])) {
                    byte[] bytes = (byte[]) cached;
                    stream = new ByteArrayInputStream(bytes);
                }
                else {
                    if ((cached instanceof InputStream)) {
                        stream = (InputStream) cached;
                    }

                }
            }
        return stream;
    }

    public int getResourceSize(short key) {
        return resources.getValue(key);
    }

    public boolean loadText(short key, boolean cache, StringBuffer buffer) {
        String text;
        // Strings loaded by copyRecord take precedence over the general object cache.
        if ((text = ((String) offsetCache.getObject(key))) == null) {
            text = (String) getCachedObject(key);
        }
        boolean result = true;
        // The buffer is emptied first, so it is left empty or partly filled when reading fails.
        buffer.setLength(0);
        if (text == null) {
          try {
                DataInputStream in = new DataInputStream(resources.getStream(key));
                buffer.append(in.readUTF());
                if ((cache) && !putCachedObject(key, buffer.toString())) {
                    result = false;
                }
            }
            catch (IOException ioe) {
                result = false;
            }
        }
        else {
            buffer.append(text);
        }
        return result;
    }

    public boolean copyRecord(short first, short last) {
        boolean result = false;
      try {
            result = resources.readStrings(first, last, offsetCache);
        }
        catch (IOException e) { }
        return result;
    }

    public int getOffset(short key) {
        return offsetCache.clearObject(key);
    }

    public int getOffsetCount() {
        return offsetCache.clear();
    }

    public void clear() {
        if (objectCache != null) {
            objectCache.clear();
            objectCache = null;
        }
        if (offsetCache != null) {
            offsetCache.clear();
            offsetCache = null;
        }
        if (resources != null) {
            resources.release();
            resources = null;
        }
    }

    public byte readIndex() throws IOException {
        int i;
        DataInputStream is;
        openStore();
        byte entryCount= 0;
        // With no install index there is a single entry, and allocateIndex then creates no
        // per-entry arrays.
        InputStream index = resources.openResource(Registry.INSTALL_PATH);
        if (index != null) {
            is = new DataInputStream(index);
            // The leading int is read and discarded.
            is.readInt();  // skip header value
            entryCount = is.readByte();
            this.allocateIndex(entryCount);
            i = 0;
            while (i < entryCount) {
                this.recordIds[i] = is.readInt();
                this.recordStarts[i] = is.readShort();
                byte partCount = is.readByte();
                if (partCount > 0) {
                    this.recordData[i] = new byte[partCount];
                    for (byte j = 0; j < partCount; j++) {
                        this.recordData[i][j] = is.readByte();
                    }
                } else {
                    this.recordData[i] = null;
                }
                this.recordSizes[i] = is.readInt();
                // A true flag marks a type 0 entry, loaded by name; false marks type 2, which is
                // skipped when loading.
                this.recordTypes[i] = is.readBoolean() ? (byte) 0 : 2;
                // -1 means no record id in the index store yet; writeRecord assigns one.
                this.recordOffsets[i] = -1;
                i++;
            }
        } else {
            entryCount = 1;
            this.allocateIndex(entryCount);
        }
        return entryCount;
    }

    private void openStore() {
        StringBuffer name = new StringBuffer(storeName);
        name.append(BW_EXTENSION);
        resources = new RecordStreamCache(name.toString());
    }

    public boolean loadRecords(boolean load) {
        boolean result = false;
        // A single entry, or no index, takes the direct load of the whole range further down.
        int count = recordSizes == null ? 0 : recordSizes.length;
        if (count > 1) {
            result = true;
            int exists = 0;
            RecordStore recordStore = null;
            try {
                // A missing index store means this is the first run, and it is created below from
                // the install index.
                recordStore = RecordStore.openRecordStore(storeName, false);
                if (recordStore != null) {
                    exists = 1;
                }
            } catch (RecordStoreNotFoundException rsnfe) {
                exists = 0;
            } catch (Exception ex) {
                result = false;
            }
            if (!result) {
                return false;
            }
            try {
                if (exists == 0) {
                    recordStore = RecordStore.openRecordStore(storeName, true);
                    for (byte index = 0; index < count; index = (byte) (index + 1)) {
                        switch (recordTypes[index]) {
                            case 0:
                                // Type 0 entries are named after their number, so entry 3 resolves
                                // to "/3.bw" in saveRecords.
                                recordStrings[index] = new Byte(index).toString();
                                break;
                            case 2:
                                recordStrings[index] = new String();
                                break;
                            case 1:
                               break;
                        }
                        writeRecord(index, recordStore);
                    }
                } else {
                    RecordEnumeration entries = recordStore.enumerateRecords(null, null, false);
                    byte length = 0;
                    while (entries.hasNextElement()) {
                        byte[] bytes = entries.nextRecord();
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
                        // Each stored record begins with its entry number, so the enumeration
                        // order does not matter.
                        byte index = in.readByte();
                        recordTypes[index] = in.readByte();
                        switch (recordTypes[index]) {
                            case 0:
                                recordStrings[index] = in.readUTF();
                                break;
                            case 1:
                                length = in.readByte();
                                if (length > 0) {
                                    resources.subPageStarts[index] = new short[length];
                                    for (int i = 0; i < length; i++) {
                                        resources.subPageStarts[index][i] = in.readShort();
                                    }
                                } else {
                                    resources.subPageStarts[index] = null;
                                }
                                recordStrings[index] = null;
                                break;
                            case 2:
                                recordStrings[index] = null;
                                in.readUTF();
                                break;
                        }
                        // The record id written last by writeRecord is restored, so later writes
                        // overwrite the same record.
                        recordOffsets[index] = in.readInt();
                    }
                }
                recordStore.closeRecordStore();
                if (load) {
                    result = saveRecords();
                }
            } catch (Exception ioe) {
                result = false;
            }
        } else if (load) {
            try {
                result = resources.loadGroup((byte) 0, storeName, (short) 0, Short.MAX_VALUE);
            } catch (IOException e) {
                result = false;
            }
        }
        return result;
    }

    private void writeRecord(byte index, RecordStore store) throws Exception {
        ByteArrayOutputStream out;
        DataOutputStream dos = new DataOutputStream(out = new ByteArrayOutputStream());
        dos.writeByte(index);
        dos.writeByte(recordTypes[index]);
        switch (recordTypes[index]) {
            case 0:
                dos.writeUTF(recordStrings[index]);
                break;
            case 2:
                dos.writeUTF(new String());
                break;
            case 1:
                byte i= 0;
                byte len = 0;
                if(resources.subPageStarts[index] != null) {
                    len = (byte) resources.subPageStarts[index].length;
                }
                dos.writeByte(len);
                for (i = 0; i < len; i++) {
                    dos.writeShort(resources.subPageStarts[index][i]);
                }
                break;

        }
        // A new record is first added without its id to learn the id; the id is then appended and
        // the record rewritten.
        if (recordOffsets[index] == -1) {
            recordOffsets[index] = store.addRecord(out.toByteArray(), 0, out.size());
        }
        dos.writeInt(recordOffsets[index]);
        store.setRecord(recordOffsets[index], out.toByteArray(), 0, out.size());
    }

    /**
     * Example with recordStarts {0, 100, 250}: entry 1 gives start 99 and end 249, and the last
     * entry ends at Short.MAX_VALUE.
     */
    private short computeBound(byte index, boolean start) {
        short bound = 0;
        if (start) {
            bound = recordStarts[index];
            // A start of 0 stays 0 so the bound never becomes negative.
            if (bound > 0) {
                bound = (short) (bound - 1);
            }
        } else {
            bound = Short.MAX_VALUE;
            if (index < recordStarts.length - 1) {
                bound = (short) (recordStarts[index + 1] - 1);
            }
        }
        return bound;
    }

    public boolean saveRecords() throws IOException {
        boolean result = true;
        int count = recordStarts.length;
        // Stops at the first entry that fails to load; later entries are not attempted.
        for (byte index = 0; result && index < count; index++) {
            short first = computeBound(index, true);
            short last = computeBound(index, false);
            StringBuffer path;
            switch (recordTypes[index]) {
                case 0: 
                    path = new StringBuffer();
                    path.append('/');
                    path.append(recordStrings[index]);
                    path.append(Registry.BW_EXTENSION);
                    result = resources.loadGroup(index, path.toString(), first, last);
                    break;
                case 1:
                    result = resources.loadRecord(index, first, last);
                    break;
                case 2:
                    break;
                default:
            }
        }
        return result;
    }

    protected void allocateIndex(byte count) {
        resources.allocate(count);
        // The per-entry arrays exist only when there are at least two entries.
        if (count > 1) {
            recordIds = new int[count];
            recordStarts = new short[count];
            recordData = new byte[count][];
            recordSizes = new int[count];
            recordTypes = new byte[count];
            recordOffsets = new int[count];
            recordStrings = new String[count];
        }
    }

    public boolean isEntryActive(short id) {
        boolean active = false;
        byte entry = 0;
        if ((entry = this.findEntry(id)) >= 0) {
            active = recordTypes[entry] != 2 ? true : false;
        }
        return active;
    }

    /**
     * Scans from the last entry down to the first whose start is at most id. With starts {0, 100,
     * 250}, id 120 gives 1.
     */
    public byte findEntry(short id) {
        byte entry = 0;
        int length = 0;
        if (recordStarts == null) {
            return -1;
        }
        length = recordStarts.length;
        entry = (byte) (length - 1);
        while (id < recordStarts[entry]) {
            entry = (byte) (entry - 1);
            if (entry != -1) {
                continue;
            }
            // An id below every start maps to the last entry, not to -1.
            return (byte) (length - 1);
        }
        return entry;
    }

    /**
     * Returns the bytes written on success, -3 when space runs out, -4 when the stream ends early,
     * and -1 on any other error.
     */
    public int writeStream(byte entry, InputStream in, ProgressListener listener) {
        int result = 0;
        byte part = 1;
        try {
            StringBuffer baseName = resources.buildStoreName(entry);
            RecordStore store = RecordStore.openRecordStore(baseName.toString(), true);
            // The entry's declared size is checked before copying anything.
            if (recordSizes[entry] > store.getSizeAvailable()) {
                result = -3;
            }
            else {
                if (listener != null) {
                    listener.onStep(0);
                    listener.onPick(recordSizes[entry]);
                }
                DataInputStream dis = new DataInputStream(in);
                short first = this.computeBound(entry, true);
                short last = this.computeBound(entry, false);
                int written = resources.readHeader(entry, dis, first, last, false);
                resources.writeRecord(entry, store);
                int recordCount = resources.recordOffsets[entry].length;
                int maxSize = 0;
                int i = 0;
                while (i < recordCount) {
                    if (resources.recordSizes[entry][i] > maxSize) {
                        maxSize = resources.recordSizes[entry][i];
                    }
                    ++i;
                }
                // Each record carries 2 extra bytes beyond its listed size, so the buffer is the
                // largest size plus 2.
                byte[] buffer = new byte[maxSize + 2];
                short record = 0;
                int value = 0;
                ShortMultiMap splits = null;
                while (record < recordCount) {
                    int size = resources.recordSizes[entry][record] + 2;
                    int read = 0;
                    value = 0;
                    while (value != -1 && read < size) {
                        value = in.read();
                        if (value != -1) {
                            buffer[read] = ((byte) value);
                            ++read;
                        }
                    }
                    // A short read leaves the records written so far in place and returns -4.
                    if (read != size) {
                        store.closeRecordStore();
                        result = -4;
                        return result;
                    }
                    written += read;
                    if (listener != null) {
                        listener.onStep(written);
                    }
                    boolean full = false;
                    // The free-space check avoids relying only on the exception, but both lead to
                    // the same switch of store.
                    if (read > store.getSizeAvailable()) {
                        full = true;
                    }
                    if (!full) {
                      try {
                            store.addRecord(buffer, 0, read);
                        }
                        catch (RecordStoreFullException rsfe) {
                            full = true;
                        }
                    }
                    // continue in a numbered overflow store and remember where it starts
                    if (full) {
                        StringBuffer partName = new StringBuffer(baseName.toString());
                        partName.append('.');
                        byte partNumber = part;
                        part = (byte) (part + 1);
                        // Overflow stores are named base.1, base.2 and so on, in the order they
                        // are needed.
                        partName.append(partNumber);
                      try {
                            store.closeRecordStore();
                        }
                        catch (Exception e) {
                        }
                        store = RecordStore.openRecordStore(partName.toString(), true);
                        if (splits == null) {
                            splits = new ShortMultiMap(false, false);
                        }
                        // Only the keys are used: each key is the first record placed in a new
                        // overflow store.
                        splits.addValue(record, (short) -32768);
                        store.addRecord(buffer, 0, read);
                    }
                    resources.recordOffsets[entry] = null;
                    ++record;
                }
              try {
                    in.close();
                    store.closeRecordStore();
                }
                catch (Exception e) { 
                }
                RecordStore indexStore = RecordStore.openRecordStore(storeName, false);
                recordStrings[entry] = null;
                // The entry is marked as installed (type 1) so later loads read it from record
                // stores and not by name.
                recordTypes[entry] = 1;
                int splitCount = splits == null ? 0 : splits.size;
                if (splitCount > 0) {
                    // subPageStarts begins with 0 for the base store, then the first record of
                    // each overflow store, e.g. {0, 40, 85}.
                    resources.subPageStarts[entry] = new short[splitCount + 1];
                    resources.subPageStarts[entry][0] = 0;
                    for (int j = 0; j < splitCount; j++) {
                        resources.subPageStarts[entry][j + 1] = splits.keys[j];
                    }
                }
                else {
                    resources.subPageStarts[entry] = null;
                }
                writeRecord(entry, indexStore);
                result = written;
              try {
                    indexStore.closeRecordStore();
                }
                catch (Exception e) { 
                }
            }
        }
       catch (RecordStoreFullException rsfe) {
            result = -3;
        }
        catch (Exception e) {
              result = -1;
           
        }
        return result;
    }
}
