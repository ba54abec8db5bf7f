package com.quarotix.j2me.games.engine;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Cache de streams y metadatos para grupos de registros, leidos desde recursos
 * o desde RecordStores (storeName.grupo[.subindice]).
 * Mantiene en memoria offsets, tamanos y valores de cada registro.
 */
public class RecordStreamCache
{
	/**
	 * offsets en bytes de cada registro en el stream
	 */
	protected int[][] recordOffsets;

	/**
	 * tamanos (en bytes) de cada registro en el stream
	 */
	protected int[][] recordSizes;

	/**
	 * valor leido del header de cada registro (-1 si aun no se ha leido)
	 */
	protected int[][] cachedValues;

	private String[] groupNames;

	/** rango de ids [inicio, fin] de cada grupo, empaquetado */
	private int[] packedRanges;

	/** cada slot cuida una inputstream */
	private InputStream[] streams = null;

	/** el grupo q guarda la stream de cada slot */
	private byte[] streamOwners = null;

	/** si en esa stream se peude hacer reset mark */
	private boolean[] streamResettable = null;
	
	/** numero de streams a matener abiertas */
	private byte slotCount = 2;

	protected String storeName = null;

	protected short[][] subPageStarts = null;

	private static short[] rangeBuf = new short[2];
	private static int[] sizeOut = new int[1];
	private static int[] deltaOut = new int[1];
	private static byte[] headerBuf = new byte[2];

	/**
	 * crea cache con storeName como prefijo de los recordstores
	 */
	protected RecordStreamCache(String storeName){
		this.storeName = storeName;
	}

	/**
	 * asigna memoria para arreglos para almacenar tamanos y valores de cada grupo
	 * maxGroups es el numero de grupos.
	 *
	 * el numero de streams abiertas se limita a maxGroups
	 */
	protected void allocate(byte maxGroups){
		this.groupNames = new String[maxGroups];
		this.recordOffsets = new int[maxGroups][];
		this.recordSizes = new int[maxGroups][];
		this.cachedValues = new int[maxGroups][];
		this.packedRanges = new int[maxGroups];

		if(this.slotCount > maxGroups){
			this.slotCount = maxGroups;
		}

		this.streams = new InputStream[this.slotCount];
		this.streamOwners = new byte[this.slotCount];
		this.streamResettable = new boolean[this.slotCount];
		for(int i = 0; i < this.slotCount; i++){
			this.streamResettable[i] = true;
			this.streamOwners[i] = -1;
		}
		this.subPageStarts = new short[maxGroups][];
	}

	/**
	 * carga el header de un grupo, conteniendo informacion basica
	 * para seguir.
	 * si resName es null, libera la informacion del grupo.
	 * si es diferente a null, el nombre se sobreentiende como el path
	 * del recurso con los datos del grupo */
	public boolean loadGroup(byte groupId,
			String resName,
			short startId, short endId) throws IOException
	{
		boolean r = true;

		if (resName==null) {
			// no hay archivo, libera los arreglos

			// si es reutilizado, lo descargo instantaneamente
			this.recordOffsets[groupId] = null;
			this.recordSizes[groupId] = null;
			this.cachedValues[groupId] = null;
			this.groupNames[groupId] = null;
			this.packedRanges[groupId] = 0;
		}else{
			// si hay archivo, lo abre, lee el header y queda listo
			// para leer los bloques de datos

			this.groupNames[groupId] = resName;

			// groupNames must be set before the slot search, since findStreamSlot and
			// openGroupStream choose resource versus RMS from it.
			int s = findStreamSlot(groupId, (short)-1);
			if(s<0) {
				this.groupNames[groupId] = null;
				r = false;
			}else{
				DataInputStream dis = new DataInputStream( this.streams[s] );
				readHeader(groupId, dis, startId, endId, true);
				this.groupNames[groupId] = resName;
			}
		}
		return r;
	}


	/** carga el header de un grupo de datos almacenado en RMS
	 * (registro 1 del recordstore storeName.groupId) */
	public boolean loadRecord(byte groupId, short startId, short endId)
	{
		boolean r = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(buildStoreName(groupId).toString(), false);
			byte []rec = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));
			readHeader(groupId, dis, startId, endId, false);
			// RMS groups keep no resource name and no offsets: each record is its own RMS record,
			// so callers read from its start without skipping.
			this.groupNames[groupId] = null;
			this.recordOffsets[groupId] = null;
			r = true;
		} catch (Exception ex) {
			r = false;
		}
		finally
		{
			if(rs!=null)
				try{rs.closeRecordStore();}catch(Exception ex){}
		}
		return r;
	}

	/**
	 * lee de un inputStream (ya posicionado) el header de un grupo:
	 * dataLen: el tamano en bytes de todos los datos.
	 * recordNum: el numero de registros en el bloque.
	 * El tamano de cada registro es el offset del siguiente registro - el offset
	 * del registro actual - 2
	 * Para el ultimo registro se usa dataLen como limite.
	 * si loadStrings es true, lee tambien el valor inicial de cada registro.
	 * @return el tamano del header
	 * @throws java.io.IOException
	 */
	protected int readHeader(byte groupId, DataInputStream dis, short startId, short endId, boolean loadStrings)
		throws IOException {

		dis.readByte();
		dis.readByte();
		dis.readByte();
		int dataLen = dis.readInt();

		int hdrLen = 0;

		short recordNum = dis.readShort();
		// offsets de los registros
		this.recordOffsets[groupId] = new int[recordNum];
		for(short i = 0; i< recordOffsets[groupId].length; i++) {
			recordOffsets[groupId][i] = dis.readInt();
		}
		// calcula tamano
		hdrLen = 9 + recordNum*4;

		// calcula tamano de cada registro
		short recordCount = (short) (recordNum - 1);
		this.recordSizes[groupId] = new int[recordNum];
		// Only the first recordNum-1 sizes come from offset differences; the last is taken from
		// dataLen, so a header with recordNum 0 makes recordCount -1 and the write at
		// [recordCount] throws.
		for(short i = 0; i< recordCount; i++) {
			// The 2 subtracted is the per-record short header (uncompressed length or value) that
			// precedes each record's data; offsets 0, 12 and 30 give sizes 10 and 16.
			this.recordSizes[groupId][i] = this.recordOffsets[groupId][i+1] - this.recordOffsets[groupId][i] -2;
		}
		this.recordSizes[groupId][recordCount] = dataLen - this.recordOffsets[groupId][recordCount] - 2;

		this.cachedValues[groupId] = new int[recordCount+1];

		if(loadStrings){
			// cargo los valores del header de cada registro
			this.cachedValues[groupId][0] = (int)dis.readShort();
			// A stored value of 0 means "uncompressed", so the record's data size stands in for
			// it; getValue applies the same rule.
			if ( this.cachedValues[groupId][0] == 0 )
				this.cachedValues[groupId][0] = this.recordSizes[groupId][0];
			for(short s=1; s<=recordCount; s++) {
				// brinca lo que sobra
				int skipped = (int) this.recordSizes[groupId][s-1];
				if (skipped>0)
					dis.skip(skipped);
				this.cachedValues[groupId][s] = (int)dis.readShort();
				if ( this.cachedValues[groupId][s] == 0 )
					this.cachedValues[groupId][s] = this.recordSizes[groupId][s];
			}
		}else{
			// -1 marks values not yet read; getValue fills them lazily from the stream.
			for(int i = 0; i<recordCount+1; i++)
				this.cachedValues[groupId][i] = -1;
		}

		// guarda este subgrupo
		this.packedRanges[groupId] = Item.packInt(startId, endId);
		
		return hdrLen;
	}

	/**
	 * graba el header de un grupo de datos, como registro en un recordstore
	 */
	protected int writeRecord(byte groupId, RecordStore rs)
		throws RecordStoreNotOpenException, RecordStoreFullException, RecordStoreException {
		int i;
		if (this.recordOffsets[groupId]==null) return -1;
		short n = (short) this.recordOffsets[groupId].length;
		byte []out = new byte[ 9 + n*4 ]; // header info
		// calcula posicion total de todos los datos
		int dataLen = this.recordSizes[groupId][0] + 2;
		for(i=1; i< n; i++)
			dataLen += this.recordSizes[groupId][i] + 2;
		
		dataLen += out.length;

		short [] aux = new short[2];
		// dataLen goes at byte 3 and the count at 7, matching the 3 bytes readHeader discards
		// before dataLen; those 3 bytes stay zero here.
		writeIntPair(dataLen, out, 3, aux);

		// numero de registros
		Item.writeShort((short)n, out, 7);
		// offsets
		for(i=0; i<n; i++) {
			writeIntPair(this.recordOffsets[groupId][i], out, 9 + i*4, aux);
		}

		// guarda el registro
		return rs.addRecord(out, 0, out.length);
	}

	private int ensureStream(byte groupId, short id)
		throws IOException
	{
		// busca el stream a utilizar
		int s = findStreamSlot(groupId, id);
		if(s<0) return -1; // no hay slot

		if(this.groupNames[groupId]!=null){
			// data almacenada en un solo archivo, busca si puede
			// hacer reset
			if(this.streamResettable[s]){
				// Reading one byte then reset proves the stream can rewind to its mark; failure
				// falls back to reopening the resource.
				try{
					this.streams[s].read();
					this.streams[s].reset();
				}catch(Exception ex){
					// no es resetable! se abre el archivo nueva
					this.streams[s] = openGroupStream(groupId, id);
				}
			}else{
				// si no es resetable, abrir ir el archivo...
				try {this.streams[s].close();} catch(IOException ex) {}
				this.streams[s] = openGroupStream(groupId, id);
			}
		}
		return s;
	}

	/** devuelve un stream con los datos del registro id, descomprimidos si hace falta */
	public InputStream getStream(short id) throws IOException {
		InputStream is = null;

		// grupo de datos que contiene el registro
		byte groupId = this.findGroup(id);

		if(groupId==-1) return null;
		int s = ensureStream(groupId, id);
		if(s<0) return null;

		try{
			Item.splitInt(this.packedRanges[groupId], rangeBuf, 0);
			// limites del stream
			short realId = (short) (id - rangeBuf[0]);

			// salto a donde esta el registro
			int skipped = 0;
			if(this.recordOffsets[groupId]!=null){
				skipped = (int)this.recordOffsets[groupId][realId];
				// Offsets are absolute from the stream start, so this relies on ensureStream
				// having left the stream at position 0.
				this.streams[s].skip(skipped);
			}

			int uncomprLen = 0;
			this.streams[s].read(headerBuf);
			// tamano descomprimido del registro (0 = sin comprimir)
			uncomprLen = (int) Item.combineBytes(headerBuf[0], headerBuf[1]);
					
			if ( uncomprLen==0 ) {
				// no hay que descomprimir
				is = this.streams[s];
			}else {
				// The header is a signed short; lengths above 32767 are restored to their unsigned
				// value before allocating the output.
				uncomprLen = Item.unsignedShort((short) uncomprLen);
				// baja la data comprimida
				byte []comprData = new byte[this.recordSizes[groupId][realId]];
				this.streams[s].read(comprData);
				byte []rawData = new byte[uncomprLen];
				decompress(comprData, rawData);
				// reemplaza el is con el descomprimido
				is = new ByteArrayInputStream(rawData);
			}
		}catch(Exception ex){
			// Any failure drops the slot so the next request reopens a fresh stream instead of one
			// at an unknown position.
			this.streams[s] = null;
			this.streamOwners[s] = -1;
			is = null;
		}

		return is;
	}

	/** lee los strings de un rango de registros y los guarda en dst */
	public boolean readStrings(short startId, short endId, ShortMultiMap dst) throws IOException
	{
		// veo si todos estan dentro del mismo bloque
		byte groupId = -100;
		boolean rval = true;
		// An empty range succeeds with nothing read.
		if(endId < startId) return rval;
		for(int i=startId; i<= endId; i++){
			byte gid = this.findGroup((short) i);
			if(gid==-1) return false;

			// -100 marks "no group chosen yet"; -1 is already taken by findGroup for "not found".
			if (groupId==-100){
				groupId = gid;
				Item.splitInt(this.packedRanges[groupId], rangeBuf, 0);
			}else if (groupId!=gid)
				return false; // no estan en el mismo grupo

			if(this.recordOffsets[groupId]!=null) {
				int index = (int) (i - rangeBuf[0]);
				// An offset of -1 marks a record not loaded, so the whole range is refused.
				if( this.recordOffsets[groupId][index] == -1 )
					return false; // no esta cargado!!!
			}
		}

		// busca un stream para el subgrupo
		int s = findStreamSlot(groupId, startId);
		if(s<0) return false; // no hay slot

		// prepara el archivo y se posiciona donde debe ir el inputStream
		if(this.groupNames[groupId]!=null){
			if(this.streamResettable[s]){
				try{
					this.streams[s].read();
					this.streams[s].reset();
				}catch(Exception ex){
					// no es resetable! se abre el archivo nueva
					this.streams[s] = openResource(this.groupNames[groupId]);
				}
			}else{
				// si no es resetable, abrir ir el archivo...
				try{this.streams[s].close();}catch(IOException ex){}
				this.streams[s] = openResource(this.groupNames[groupId]);
			}
		}

		int index = (int)startId - rangeBuf[0];
		// salto a donde esta el primer registro
		if(this.recordOffsets[groupId]!=null)
			this.streams[s].skip(this.recordOffsets[groupId][index]);

		DataInputStream dis = null;
		for(int i=startId; i<= endId; i++){

			try{
				int uncomprLen = 0;
				this.streams[s].read(headerBuf);
				// tamano descomprimido del registro (0 = sin comprimir)
				uncomprLen = (int) Item.combineBytes(headerBuf[0], headerBuf[1]);

				if ( uncomprLen==0 ) {
					// no hay que descomprimir
					dis = new DataInputStream(this.streams[s]);
				}else {
					uncomprLen = Item.unsignedShort((short) uncomprLen);

					// The size index is shifted by the distance from startId, since records are
					// read back to back after a single initial skip.
					byte []comprData = new byte[this.recordSizes[groupId][index + i - startId]];
					this.streams[s].read(comprData);
					byte []rawData = new byte[uncomprLen];
					decompress(comprData, rawData);
					// reemplaza el is con el descomprimido
					dis = new DataInputStream(new ByteArrayInputStream(rawData));
				}
				dst.putObject((short)i, dis.readUTF());
			}catch(Exception ex){
				this.streams[s] = null;
				this.streamOwners[s] = -1;
				rval = false;
			}
		}

		return rval;
	}

	public int findStreamSlot(byte groupId, short id) throws IOException
	{
		// busca el slot
		int s = -1;
		// Only resource groups share one stream per group; RMS groups open a record per id, so
		// they always take a new slot.
		if(this.groupNames[groupId]!=null) {
			// archivo unico, busca si ya tiene un slot
			for(int i=0; i<this.slotCount; i++){
				if (this.streamOwners[i]==groupId){
					s = i; break;
				}
			}
		}

		if (s==-1){
			// no hay ninguno usado, busca el primero libre
			for(int i = 0; i<this.slotCount; i++){
				if (this.streamOwners[i]==-1){
					s = i; break;
				}
			}

			if (s==-1){
				// no hay libre, agarra el ultimo
				s = this.slotCount - 1;
			}

			this.streams[s] = openGroupStream(groupId, id);
			// no se pudo abrir
			if(this.streams[s]==null) return -2;

			this.streamOwners[s] = groupId;

			if(this.groupNames[groupId]==null) {
				// datos en RMS, el stream no se reutiliza
				this.streamResettable[s] = false;
			}else if(this.streams[s].markSupported()){
				try{
					// prueba si el stream soporta reset
					this.streams[s].read();
					this.streams[s].reset();
					this.streamResettable[s] = true;
				}catch(Exception ex){
					this.streamResettable[s] = false;
				}finally{
					// reabre el stream para dejarlo al inicio
					try {this.streams[s].close();} catch(IOException ex){}
					// The read used to test reset consumes a byte, so the stream is reopened to
					// leave it at the start.
					this.streams[s] = openGroupStream(groupId, id);
				}
			} else
				this.streamResettable[s] = false;
		}
		return s;
	}

	/** abre un inputStream del grupo indicado. si el grupo esta en RMS, busca
	 * el subregistro donde esta el registro indicado id; si no, abre el
	 * recurso del grupo */
	private InputStream openGroupStream(byte groupId, short id) throws IOException {
		InputStream is = null;
		if(this.groupNames[groupId]==null){
			// data almacenada en recordStore, calcula el subregistro
			try{
				RecordStore rs = null;
				Item.splitInt(this.packedRanges[groupId], rangeBuf, 0);
				short realId = (short) (id - rangeBuf[0]);
				byte subId = this.findSubIndex(groupId, realId);

				StringBuffer sb = this.buildStoreName(groupId);		       
				if (subId>0) {
					// tiene subregistro
					// modifica el nombre del groupstore
					sb.append('.').append(subId);
				}
				try{
					rs = RecordStore.openRecordStore(sb.toString(), false);

					// posiciona el stream del registro adecuado
					int recordNum = 2;
					if(subId==0){
						// stream del primer bloque, empieza en 2
						recordNum = recordNum + realId;
					}else{
						// los subregistros empiezan en 1
						recordNum = 1 + (short) (realId - this.subPageStarts[groupId][subId]);
					}
					byte []rec = rs.getRecord((short) recordNum);
					
					is = new ByteArrayInputStream(rec);
				}finally{
					if(rs!=null)
						try{rs.closeRecordStore();}catch(Exception ex){}
				}
			}catch(Exception ex){
				is = null;
			}
		}else{
			// abre el archivo del grupo
			is = openResource( this.groupNames[groupId] );
		}
		return is;
	}

	protected InputStream openResource(String name) throws IOException
	{
		return this.getClass().getResourceAsStream(name);
	}

	public int getValue(short id)
	{
		byte gid = this.findGroup(id);

		int val = 0;

		try{
			Item.splitInt(this.packedRanges[gid], rangeBuf, 0);
			short realId = (short) (id - rangeBuf[0]);

			val = this.cachedValues[gid][realId];
			if ( val!=-1 )
				return val;

			// The local index is turned back into a global id because openGroupStream subtracts
			// the range start again.
			int s = ensureStream(gid, (short) (realId + rangeBuf[0]));
			if(s<0) return 0;

			if(this.recordOffsets[gid]!=null)
				this.streams[s].skip(this.recordOffsets[gid][realId]);

			this.streams[s].read(headerBuf);
			val = (int) Item.combineBytes(headerBuf[0], headerBuf[1]);
			if ( val==0 )
				val = this.recordSizes[gid][realId];
			this.cachedValues[gid][realId] = val;
			return val;
		}catch(Exception io){
		}
		// 0 is returned on any error, including an id outside every group.
		return 0;
	}

	protected byte findGroup(short id) {
		short []aux = new short[2];
		// bloque al que pertenece el registro id

		for(byte i = 0; i<this.packedRanges.length; i++){
			Item.splitInt(this.packedRanges[i], aux, 0);
			// limites del stream
			if( id >= aux[0] && id <= aux[1]) return i;
		}

		return -1;
	}

	public void release() {

		// libera los streams
		for(int i=0; i<this.slotCount; i++){
			if(this.streams[i]!=null){
				try{ this.streams[i].close(); }catch(Exception ie){}
				this.streams[i] = null;
				this.streamOwners[i] = -1;
			}
		}

		this.recordOffsets = null;
		this.recordSizes = null;
		this.groupNames = null;
		this.packedRanges = null;
		this.streamResettable = null;
		
		this.subPageStarts = null;
	}

    /** descomprime packed en output. packed[0] es el byte marcador;
     * marcador seguido de 0 es el marcador literal, si no le siguen
     * dos varints (largo y distancia) de una copia hacia atras */
	public static final void decompress(
        byte []packed, final byte []output)
    {
		final int len = packed.length;
        if (len < 1)
        {
			return;
        }
        int mark = packed[0] & 0xFF;
        int outLen = 0;

        int inIndex = 1;
        // The do-while reads packed[1] even when packed holds only the marker byte.
        do
        {
            int value = packed[inIndex++] & 0xFF;
            if (value == mark)
            {
                if (packed[inIndex] == 0)
                {
                    output[outLen++] = (byte)value;
                    inIndex++;
                }
                else
                {
                    inIndex += readVarint(sizeOut, packed, inIndex);
                    inIndex += readVarint(deltaOut, packed, inIndex);
                    for (int j = 0; j < sizeOut[0]; j++, outLen++)
                    {
                        // The copy runs byte by byte so a distance smaller than the length repeats
                        // recent output, as LZ77 overlaps require.
                        output[outLen] = output[outLen - deltaOut[0]];
                    }
                }
            }
            else
            {
                output[outLen++] = (byte)value;
            }
        } while (inIndex < len);
    }

	/**
	 * Big-endian 7-bit groups, high bit meaning "more"; bytes 0x81 0x05 give 1*128 + 5 = 133.
	 * Returns bytes consumed.
	 */
	private static final int readVarint(int[] num, byte[] input, int inIndex)
	{
		int out = 0;
		int bitsRead = 0;
		byte read;
		do
		{
			read = input[inIndex++];
			int przBits = read & 0x7F;
			out <<= 7;
			out |= przBits;
			bitsRead++;
		} while ((read & 0x80) != 0);
		num[0] = out;

		return bitsRead;
	}

	protected static final void writeIntPair(int in, byte []out, int iniPos, short []aux) {
		Item.splitInt(in, aux, 0);
		Item.writeShort(aux[0], out, iniPos) ;
		Item.writeShort(aux[1], out, iniPos+2) ;
	}
	
	protected StringBuffer buildStoreName(byte grpId){
		// nombre del recordstore: storeName.grpId
		StringBuffer sb = new StringBuffer(this.storeName);
		sb.append('.').append(grpId);
		return sb;
	}

	/** busca el subindice */
	protected byte findSubIndex(byte grp, short real) {
		byte subId = 0;
		int len = this.subPageStarts[grp]!=null ? this.subPageStarts[grp].length : 0;
				
		if (len > 1){
			int i = len;
			while((subId = (byte)--i)>0 && this.subPageStarts[grp][subId] > real);
		}
		
		return subId;
	}
}
