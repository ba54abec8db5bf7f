package com.quarotix.j2me.games.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads paged data from either a bundled resource or record stores named baseName.N, keeping at
 * most maxStreams open input streams shared among the stores by owner slot.
 * Cache de streams y metadatos para grupos de registros, leidos desde recursos
 * o desde RecordStores (baseName.grupo[.subindice]).
 * Mantiene en memoria offsets, tamanos y valores de cada registro.
 */
public class RecordPageReader {
    protected String baseName;
    /**
     * offsets en bytes de cada registro en el stream
     */
    protected int[][] pageOffsets;
    /**
     * tamanos (en bytes) de cada registro en el stream
     */
    protected int[][] pageSizes;
    /**
     * valor leido del header de cada registro (-1 si aun no se ha leido)
     */
    protected int[][] pageRefs;
    private String[] storeNames;
    /** rango de ids [inicio, fin] de cada grupo, empaquetado */
    private int[] storeRanges;
    /** cada slot cuida una inputstream */
    private InputStream[] streams = null;
    /** el grupo q guarda la stream de cada slot */
    private byte[] streamOwners = null;
    /** si en esa stream se peude hacer reset mark */
    private boolean[] streamMarked = null;
    /** numero de streams a matener abiertas */
    private byte maxStreams = 2;
    protected short[][] splitIndex = (short[][])null;
    private static short[] rangeBuffer = new short[2];
    private static int[] lengthOut = new int[1];
    private static int[] distanceOut = new int[1];
    private static byte[] headerBuf = new byte[2];

    /**
     * crea cache con baseName como prefijo de los recordstores
     */
    protected RecordPageReader(String baseName) {
        this.baseName = null;
        this.baseName = baseName;
    }

    /**
     * Must run before any other call, since every per-store array is sized here; count is the
     * number of stores and caps the number of stream slots.
     */
    protected void allocate(byte count) {
        this.storeNames = new String[count];
        this.pageOffsets = new int[count][];
        this.pageSizes = new int[count][];
        this.pageRefs = new int[count][];
        this.storeRanges = new int[count];
        // The stream pool never exceeds the store count, so with one store there is one slot.
        if (this.maxStreams > count)
            this.maxStreams = count;
        this.streams = new InputStream[this.maxStreams];
        this.streamOwners = new byte[this.maxStreams];
        this.streamMarked = new boolean[this.maxStreams];
        for (int index = 0; index < this.maxStreams; index++) {
            this.streamMarked[index] = true;
            // Owner -1 marks a free slot for findStreamSlot.
            this.streamOwners[index] = -1;
        }
        this.splitIndex = new short[count][];
    }

    /**
     * carga el header de un grupo, conteniendo informacion basica
     * para seguir.
     * si name es null, libera la informacion del grupo.
     * si es diferente a null, el nombre se sobreentiende como el path
     * del recurso con los datos del grupo.
     * A null name clears the store so findStoreIndex no longer matches it; otherwise the page
     * header is read from the resource stream and false is returned when no slot can be opened.
     */
    public boolean openPages(byte storeIndex, String name, short first, short last) throws IOException {
        if (name == null) {
            // no hay archivo, libera los arreglos
            // si es reutilizado, lo descargo instantaneamente
            this.pageOffsets[storeIndex] = null;
            this.pageSizes[storeIndex] = null;
            this.pageRefs[storeIndex] = null;
            this.storeNames[storeIndex] = null;
            this.storeRanges[storeIndex] = 0;
        } else {
            // si hay archivo, lo abre, lee el header y queda listo
            // para leer los bloques de datos
            this.storeNames[storeIndex] = name;
            // The name is set before the lookup because findStreamSlot and openStream choose
            // resource mode only when the name is non-null; a slot the store already owns is
            // rewound or opened again.
            int slot = prepareStream(storeIndex, (short)-1);
            if (slot < 0) {
                this.storeNames[storeIndex] = null;
                return false;
            }
            readPageHeader(storeIndex, new DataInputStream(this.streams[slot]), first, last, true);
            this.storeNames[storeIndex] = name;
        }
        return true;
    }

    /**
     * Reads the header from record 1 of store baseName.N; clearing the name and offsets afterwards
     * switches this store to record mode, where each page is its own record.
     */
    public boolean loadRecordStore(byte storeIndex, short first, short last) {
        RecordStore store = null;
        boolean success = false;
        try {
            store = RecordStore.openRecordStore(storeName(storeIndex).toString(), false);
            byte[] record = store.getRecord(1);
            readPageHeader(storeIndex, new DataInputStream(new ByteArrayInputStream(record)), first, last, false);
            this.storeNames[storeIndex] = null;
            this.pageOffsets[storeIndex] = null;
            success = true;
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
        }
        return success;
    }

    /**
     * lee de un inputStream (ya posicionado) el header de un grupo:
     * totalLength: el tamano en bytes de todos los datos.
     * count: el numero de registros en el bloque.
     * El tamano de cada registro es el offset del siguiente registro - el offset
     * del registro actual - 2
     * Para el ultimo registro se usa totalLength como limite.
     * si readValues es true, lee tambien el valor inicial de cada registro.
     * @return el tamano del header
     * @throws java.io.IOException
     * Header layout is three ignored bytes, a total length int, a short page count, then count
     * offset ints, so the size is 9 + 4 * count; for 3 pages that is 21.
     */
    protected int readPageHeader(byte storeIndex, DataInputStream stream, short first, short last, boolean readValues) throws IOException {
        stream.readByte();
        stream.readByte();
        stream.readByte();
        int totalLength = stream.readInt();
        short count = stream.readShort();
        // offsets de los registros
        this.pageOffsets[storeIndex] = new int[count];
        for (short index = 0; index < count; index = (short)(index + 1))
            this.pageOffsets[storeIndex][index] = stream.readInt();
        // calcula tamano
        int headerSize = 9 + count * 4;
        // calcula tamano de cada registro
        short lastIndex = (short)(count - 1);
        this.pageSizes[storeIndex] = new int[count];
        // Only the first count-1 sizes come from offset differences; the last is taken from
        // totalLength, so a header with count 0 makes lastIndex -1 and the write at
        // [lastIndex] throws.
        // The 2 subtracted is the per-record short header (uncompressed length or value) that
        // precedes each record's data; offsets 0, 12 and 30 give sizes 10 and 16.
        for (short index = 0; index < lastIndex; index = (short)(index + 1))
            this.pageSizes[storeIndex][index] = this.pageOffsets[storeIndex][index + 1] - this.pageOffsets[storeIndex][index] - 2;
        // The last page is measured against the total length instead of a following offset.
        this.pageSizes[storeIndex][lastIndex] = totalLength - this.pageOffsets[storeIndex][lastIndex] - 2;
        this.pageRefs[storeIndex] = new int[lastIndex + 1];
        // With readValues, each page's leading short is cached and the payload is skipped; a zero
        // marks an uncompressed page and is replaced by its size. Otherwise every entry is -1,
        // meaning not yet read, and getPageValue fills it lazily.
        if (readValues) {
            // cargo los valores del header de cada registro
            // A stored value of 0 means "uncompressed", so the record's data size stands in for
            // it; getPageValue applies the same rule.
            this.pageRefs[storeIndex][0] = stream.readShort();
            if (this.pageRefs[storeIndex][0] == 0)
                this.pageRefs[storeIndex][0] = this.pageSizes[storeIndex][0];
            for (short index = 1; index <= lastIndex; index = (short)(index + 1)) {
                // brinca lo que sobra
                int size = this.pageSizes[storeIndex][index - 1];
                if (size > 0)
                    stream.skip(size);
                this.pageRefs[storeIndex][index] = stream.readShort();
                if (this.pageRefs[storeIndex][index] == 0)
                    this.pageRefs[storeIndex][index] = this.pageSizes[storeIndex][index];
            }
        } else {
            short refCount = (short)(lastIndex + 1);
            for (int index = 0; index < refCount; index++)
                this.pageRefs[storeIndex][index] = -1;
        }
        // Keys first to last map to this store; findStoreIndex relies on this packed range.
        // guarda este subgrupo
        this.storeRanges[storeIndex] = GameObjectRegistry.packInt(first, last);
        return headerSize;
    }

    /**
     * graba el header de un grupo de datos, como registro en un recordstore.
     * Writes a header in the same layout readPageHeader parses, with the first three bytes left
     * zero; returns -1 when the store has no offsets.
     */
    protected int saveToRecordStore(byte storeIndex, RecordStore store) throws RecordStoreException {
        if (this.pageOffsets[storeIndex] == null)
            return -1;
        short count = (short)this.pageOffsets[storeIndex].length;
        int headerSize = 9 + count * 4;
        byte[] record = new byte[headerSize]; // header info
        int pos = 3;
        // Each page contributes its size plus its 2-byte length field.
        // calcula posicion total de todos los datos
        int total = this.pageSizes[storeIndex][0] + 2;
        for (int index = 1; index < count; index++)
            total += this.pageSizes[storeIndex][index] + 2;
        int dataEnd = total + headerSize;
        short[] range = new short[2];
        // dataEnd goes at byte 3 and the count at 7, matching the 3 bytes readPageHeader discards
        // before totalLength; those 3 bytes stay zero here.
        writeRange(dataEnd, record, pos, range);
        pos += 4;
        // numero de registros
        GameObjectRegistry.writeShort(count, record, pos);
        pos += 2;
        // offsets
        for (int index = 0; index < count; index++)
            writeRange(this.pageOffsets[storeIndex][index], record, pos + index * 4, range);
        // guarda el registro
        return store.addRecord(record, 0, headerSize);
    }

    private int prepareStream(byte storeIndex, short key) {
        // busca el stream a utilizar
        int slot = findStreamSlot(storeIndex, key);
        if (slot < 0)
            return -1; // no hay slot
        if (this.storeNames[storeIndex] != null)
            // data almacenada en un solo archivo, busca si puede
            // hacer reset
            if (this.streamMarked[slot]) {
                try {
                    // Reading one byte then reset proves the stream can rewind to its mark; failure
                    // falls back to reopening the resource.
                    this.streams[slot].read();
                    this.streams[slot].reset();
                } catch (Exception e) {
                    // no es resetable! se abre el archivo nueva
                    this.streams[slot] = openStream(storeIndex, key);
                }
            } else {
                // si no es resetable, abrir ir el archivo...
                try {
                    this.streams[slot].close();
                } catch (IOException iOException) {}
                this.streams[slot] = openStream(storeIndex, key);
            }
        return slot;
    }

    /** devuelve un stream con los datos del registro key, descomprimidos si hace falta */
    public InputStream getStream(short key) {
        InputStream stream = null;
        Object placeholder = null;
        // grupo de datos que contiene el registro
        byte owner = findStoreIndex(key);
        if (owner == -1)
            return null;
        int slot = prepareStream(owner, key);
        if (slot < 0)
            return null;
        placeholder = null;
        try {
            GameObjectRegistry.writeInt(this.storeRanges[owner], rangeBuffer, 0);
            // Page position within the store is the key minus the store's first key.
            // limites del stream
            short relative = (short)(key - rangeBuffer[0]);
            // salto a donde esta el registro
            // Offsets are absolute from the stream start, so this relies on prepareStream
            // having left the stream at position 0.
            if (this.pageOffsets[owner] != null)
                this.streams[slot].skip(this.pageOffsets[owner][relative]);
            this.streams[slot].read(headerBuf);
            // tamano descomprimido del registro (0 = sin comprimir)
            short rawLength = GameObjectRegistry.packShort(headerBuf[0], headerBuf[1]);
            // A zero length field means the page is stored raw and the shared stream itself is
            // returned, positioned at the payload; otherwise the page is inflated into a new
            // buffer of that unsigned length.
            if (rawLength == 0) {
                // no hay que descomprimir
                stream = this.streams[slot];
            } else {
                // The header is a signed short; lengths above 32767 are restored to their unsigned
                // value before allocating the output.
                int unpackedLength = GameObjectRegistry.unsignedShort(rawLength);
                // baja la data comprimida
                byte[] packed = new byte[this.pageSizes[owner][relative]];
                this.streams[slot].read(packed);
                byte[] unpacked = new byte[unpackedLength];
                decompress(packed, unpacked);
                // reemplaza el is con el descomprimido
                stream = new ByteArrayInputStream(unpacked);
            }
        } catch (Exception e) {
            // On failure the slot is freed so the next request reopens it.
            this.streams[slot] = null;
            this.streamOwners[slot] = -1;
            stream = null;
        } finally {
            placeholder = null;
        }
        return stream;
    }

    /**
     * lee los strings de un rango de registros y los guarda en map.
     * Every key in the range must belong to one store and have a page, otherwise false is returned
     * before any reading; an empty range returns true.
     */
    public boolean readUtfRange(short first, short last, ShortMultiMap map) throws IOException {
        boolean success = true;
        if (last < first)
            return true;
        int end = last + 1;
        // -100 marks that no owner has been seen yet, since -1 already means no store.
        // veo si todos estan dentro del mismo bloque
        byte owner = -100;
        for (short key = first; key < end; key = (short)(key + 1)) {
            byte index = findStoreIndex(key);
            if (index == -1)
                return false;
            if (owner == -100) {
                owner = index;
                GameObjectRegistry.writeInt(this.storeRanges[owner], rangeBuffer, 0);
            } else if (owner != index)
                return false; // no estan en el mismo grupo
            if (this.pageOffsets[owner] != null) {
                int relative = key - rangeBuffer[0];
                // An offset of -1 marks a record not loaded, so the whole range is refused.
                if (this.pageOffsets[owner][relative] == -1)
                    return false; // no esta cargado!!!
            }
        }
        // busca un stream para el subgrupo
        int slot = findStreamSlot(owner, first);
        if (slot < 0)
            return false; // no hay slot
        // prepara el archivo y se posiciona donde debe ir el inputStream
        if (this.storeNames[owner] != null)
            if (this.streamMarked[slot]) {
                try {
                    this.streams[slot].read();
                    this.streams[slot].reset();
                } catch (Exception e) {
                    // no es resetable! se abre el archivo nueva
                    this.streams[slot] = openResource(this.storeNames[owner]);
                }
            } else {
                // si no es resetable, abrir ir el archivo...
                try {
                    this.streams[slot].close();
                } catch (IOException iOException) {}
                this.streams[slot] = openResource(this.storeNames[owner]);
            }
        int offset = first - rangeBuffer[0];
        int splitOffset = offset;
        // salto a donde esta el primer registro
        if (this.pageOffsets[owner] != null)
            this.streams[slot].skip(this.pageOffsets[owner][offset]);
        short current = first;
        Object placeholder = null;
        // Pages are laid out back to back, so after the first skip each string is read in sequence
        // without seeking again. In record mode each page is its own record, opened in turn.
        while (current < end) {
            placeholder = null;
            try {
                if (this.storeNames[owner] == null && current > first)
                    this.streams[slot] = openStream(owner, current);
                this.streams[slot].read(headerBuf);
                short rawLength = GameObjectRegistry.packShort(headerBuf[0], headerBuf[1]);
                DataInputStream stream;
                if (rawLength == 0) {
                    // no hay que descomprimir
                    stream = new DataInputStream(this.streams[slot]);
                } else {
                    int unpackedLength = GameObjectRegistry.unsignedShort(rawLength);
                    // The size index is shifted by the distance from first, since records are
                    // read back to back after a single initial skip.
                    byte[] packed = new byte[this.pageSizes[owner][splitOffset]];
                    this.streams[slot].read(packed);
                    byte[] unpacked = new byte[unpackedLength];
                    decompress(packed, unpacked);
                    // reemplaza el is con el descomprimido
                    stream = new DataInputStream(new ByteArrayInputStream(unpacked));
                }
                map.put(current, stream.readUTF());
            } catch (Exception e) {
                this.streams[slot] = null;
                this.streamOwners[slot] = -1;
                success = false;
            } finally {
                placeholder = null;
            }
            current = (short)(current + 1);
            splitOffset++;
        }
        return success;
    }

    /**
     * Reuses the slot already owned by the store in resource mode; otherwise takes a free slot or,
     * when none is free, evicts the last one. Returns -2 when the stream cannot be opened.
     */
    public int findStreamSlot(byte storeIndex, short key) {
        // busca el slot
        // Only resource groups share one stream per group; RMS groups open a record per key, so
        // they always take a new slot.
        int slot = -1;
        if (this.storeNames[storeIndex] != null)
            for (int index = 0; index < this.maxStreams; index++) {
                // archivo unico, busca si ya tiene un slot
                if (this.streamOwners[index] == storeIndex) {
                    slot = index;
                    break;
                }
            }
        if (slot == -1) {
            for (int index = 0; index < this.maxStreams; index++) {
                // no hay ninguno usado, busca el primero libre
                if (this.streamOwners[index] == -1) {
                    slot = index;
                    break;
                }
            }
            // no hay libre, agarra el ultimo
            if (slot == -1)
                slot = this.maxStreams - 1;
            this.streams[slot] = openStream(storeIndex, key);
            // no se pudo abrir
            if (this.streams[slot] == null)
                return -2;
            this.streamOwners[slot] = storeIndex;
            // Record-mode streams are opened per page and never rewound, so they stay unmarked.
            if (this.storeNames[storeIndex] == null) {
                this.streamMarked[slot] = false;
                return slot;
            }
            // When mark is supported and the probe succeeds, the slot is marked; the finally block
            // then reopens the stream so the probe read is not consumed.
            if (this.streams[slot].markSupported()) {
                try {
                    // prueba si el stream soporta reset
                    this.streams[slot].read();
                    this.streams[slot].reset();
                    this.streamMarked[slot] = true;
                } catch (Exception e) {
                    this.streamMarked[slot] = false;
                    return slot;
                } finally {
                    // reabre el stream para dejarlo al inicio
                    try {
                        this.streams[slot].close();
                    } catch (IOException iOException) {}
                    this.streams[slot] = openStream(storeIndex, key);
                }
                return slot;
            }
            this.streamMarked[slot] = false;
            return slot;
        }
        return slot;
    }

    /** abre un inputStream del grupo indicado. si el grupo esta en RMS, busca
     * el subregistro donde esta el registro indicado key; si no, abre el
     * recurso del grupo */
    private InputStream openStream(byte storeIndex, short key) {
        InputStream stream = null;
        Object placeholder = null;
        if (this.storeNames[storeIndex] == null) {
            try {
                // data almacenada en recordStore, calcula el subregistro
                GameObjectRegistry.writeInt(this.storeRanges[storeIndex], rangeBuffer, 0);
                short relative = (short)(key - rangeBuffer[0]);
                byte splitIdx = findSplitIndex(storeIndex, relative);
                StringBuffer buffer = storeName(storeIndex);
                if (splitIdx > 0) {
                    // tiene subregistro
                    // modifica el nombre del groupstore
                    buffer.append('.');
                    buffer.append(splitIdx);
                }
                RecordStore store = null;
                try {
                    store = RecordStore.openRecordStore(buffer.toString(), false);
                    // posiciona el stream del registro adecuado
                    short recordId;
                    // In the first split file, record 1 holds the header, so pages start at record
                    // 2. Later split files start at record 1, offset by that split's first page.
                    if (splitIdx == 0) {
                        recordId = (short)(relative + 2);
                    } else {
                        recordId = (short)(relative - this.splitIndex[storeIndex][splitIdx]);
                        recordId = (short)(recordId + 1);
                    }
                    byte[] record = store.getRecord(recordId);
                    stream = new ByteArrayInputStream(record);
                } finally {
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (Exception e) {}
                        store = null;
                    }
                }
            } catch (Exception e) {
                stream = null;
            } finally {
                placeholder = null;
            }
        } else {
            // abre el archivo del grupo
            stream = openResource(this.storeNames[storeIndex]);
        }
        return stream;
    }

    protected InputStream openResource(String name) {
        return getClass().getResourceAsStream(name);
    }

    /**
     * Returns the cached value of a page's length field, or its size when uncompressed, reading
     * and caching it on first use; returns 0 on any failure.
     */
    public int getPageValue(short key) {
        int result = 0;
        byte owner = findStoreIndex(key);
        try {
            GameObjectRegistry.writeInt(this.storeRanges[owner], rangeBuffer, 0);
            short relative = (short)(key - rangeBuffer[0]);
            result = this.pageRefs[owner][relative];
            if (result != -1)
                return result;
            // The local index is turned back into a global id because openStream subtracts
            // the range start again.
            int slot = prepareStream(owner, (short)(relative + rangeBuffer[0]));
            if (slot >= 0) {
                if (this.pageOffsets[owner] != null)
                    this.streams[slot].skip(this.pageOffsets[owner][relative]);
                this.streams[slot].read(headerBuf);
                result = GameObjectRegistry.packShort(headerBuf[0], headerBuf[1]);
                if (result == 0)
                    result = this.pageSizes[owner][relative];
                this.pageRefs[owner][relative] = result;
                return result;
            }
            return 0;
        } catch (Exception e) {
            // 0 is returned on any error, including an id outside every group.
            return 0;
        }
    }

    protected byte findStoreIndex(short key) {
        short[] range = new short[2];
        int length = this.storeRanges.length;
        // bloque al que pertenece el registro key
        for (byte index = 0; index < length; ++index) {
            GameObjectRegistry.writeInt(this.storeRanges[index], range, 0);
            // limites del stream
            if (key >= range[0] && key <= range[1])
                return index;
        }
        return -1;
    }

    public void close() {
        // libera los streams
        for (int index = 0; index < this.maxStreams; index++) {
            if (this.streams[index] != null) {
                try {
                    this.streams[index].close();
                } catch (Exception e) {}
                this.streams[index] = null;
                this.streamOwners[index] = -1;
            }
        }
        this.pageOffsets = (int[][])null;
        this.pageSizes = (int[][])null;
        this.storeNames = null;
        this.storeRanges = null;
        this.streamMarked = null;
        this.splitIndex = (short[][])null;
    }
    
    // The first byte is an escape marker; marker + 0 is a literal marker byte,
    // otherwise marker is followed by varint length and distance of a back-reference.
    public static final void decompress(byte[] compressed, byte[] output) {
        int length = compressed.length;
        if (length < 1)
            return;
        int marker = compressed[0] & 0xFF;
        int pos = 1;
        int outPos = 0;
        // The do-while reads compressed[1] even when compressed holds only the marker byte.
        do {
          int value = compressed[pos++] & 0xFF;
          if (value == marker) {
            if (compressed[pos] == 0) {
              output[outPos++] = (byte)value;
              pos++;
            } else {
              int next = pos + readVarint(lengthOut, compressed, pos);
              pos = next + readVarint(distanceOut, compressed, next);
              for (int copy = 0; copy < lengthOut[0]; copy++) {
                // The copy runs byte by byte so a distance smaller than the length repeats
                // recent output, as LZ77 overlaps require.
                output[outPos] = output[outPos - distanceOut[0]];
                outPos++;
              }
            }
          } else {
            output[outPos++] = (byte)value;
          }
        } while (pos < length);
      }

    // Reads a 7-bit-per-byte varint (high bit = continuation) into out[0]; returns bytes consumed.
    /**
     * Big-endian 7-bit groups, high bit meaning "more"; bytes 0x81 0x05 give 1*128 + 5 = 133.
     * Returns bytes consumed.
     */
    private static final int readVarint(int[] out, byte[] bs, int pos) {
        int result = 0;
        int count = 0;
        byte b;
        do {
            b = bs[pos++];
            result = result << 7 | b & 0x7F;
            count++;
        } while ((b & 0x80) != 0);
        out[0] = result;
        return count;
    }

    protected static final void writeRange(int value, byte[] bs, int pos, short[] range) {
        GameObjectRegistry.writeInt(value, range, 0);
        GameObjectRegistry.writeShort(range[0], bs, pos);
        GameObjectRegistry.writeShort(range[1], bs, pos + 2);
    }

    protected StringBuffer storeName(byte storeIndex) {
        // nombre del recordstore: baseName.storeIndex
        StringBuffer buffer = new StringBuffer(this.baseName);
        buffer.append('.');
        buffer.append(storeIndex);
        return buffer;
    }

    /** busca el subindice */
    protected byte findSplitIndex(byte storeIndex, short key) {
        byte split = 0;
        int count = 0;
        if (this.splitIndex[storeIndex] != null)
            count = this.splitIndex[storeIndex].length;
        if (count > 1)
            for (split = (byte)(count - 1); split > 0 && this.splitIndex[storeIndex][split] > key; --split);
        return split;
    }
}
