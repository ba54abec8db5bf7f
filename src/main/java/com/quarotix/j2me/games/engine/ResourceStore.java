package com.quarotix.j2me.games.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class ResourceStore extends GameObjectRegistry {
	public static final String STORE_SUFFIX = ".bw";
	public static final String INSTALL_RECORD = "/install";
	public static short DEFAULT_TILE_WIDTH = 16;
	public static short DEFAULT_TILE_HEIGHT = 16;

	
	/**
	 * The singleton instance of the ResourceStore class.
	 */
	protected static ResourceStore instance = null;
	
	public String storeName; 
	
	public byte[] header;
	
	public short count;
	
	public String title;
	
	public byte[][] blobs = null;
	
	/**
	 * The cache for storing objects.
	 */
	private ShortMultiMap objectCache;
	
	/**
	 * The cache for storing strings.
	 */
	private ShortMultiMap stringCache = null;
	
	/**
	 * The storage for the resource store.
	 */
	protected RecordPageReader storage;

	/**
	 * The base name of the resource store.
	 */
	public String storeBaseName = null;
	
	protected int[] ids = null;
	
	/**
	 * The keys of the resources in the store.
	 */
	protected short[] keys = null;
	
	/**
	 * The blobs of data for each resource.
	 */
	protected byte[][] payloads;
	
	/**
	 * The sizes of each resource in bytes.
	 */
	protected int[] sizes = null;
	
	/**
	 * The kinds of each resource.
	 */
	protected byte[] kinds = null;
	
	/**
	 * The names of each resource.
	 */
	protected String[] names = null;
	
	/**
	 * The record set IDs for each resource.
	 */
	private int[] recordIds = null;
	
	
	/**
	 * Creates a new instance of the ResourceStore class and sets it as the singleton instance.
	 * It also initializes the object cache, string cache, and sets the flag value.
	 */
	protected ResourceStore() {
		super();
		// The constructor registers itself, so any subclass instance replaces the shared instance.
		ResourceStore.instance = this;

		// Initialize the object cache and string cache
		this.objectCache = new ShortMultiMap(false, true);
		this.stringCache = new ShortMultiMap(false, true);

		this.setFlags((short) 1);
	}
	
	/**
	 * Returns the singleton instance of the ResourceStore class.
	 * This method calls the getInstance(String) method with a null parameter,
	 * which creates the instance if it does not exist and returns it.
	 * 
	 * @return The singleton instance of the ResourceStore class.
	 */
	public static ResourceStore getInstance() {
		return ResourceStore.getInstance(null);
	}
	
	/**
	 * Returns the singleton instance of the ResourceStore class.
	 * If the instance does not already exist, it is created with the given base name.
	 * 
	 * @param baseName The base name of the resource store.
	 * @return The singleton instance of the ResourceStore class.
	 */
	public static ResourceStore getInstance(String baseName) {
		// Only the first call creates the instance, and only that call's baseName is kept; later
		// names are ignored.
		if (instance == null) {
			instance = new ResourceStore();
			instance.storeBaseName = baseName;
		}
		return instance;
	}
	
	
	
	public Container createState() {
		state = new StreamReader((byte) 7, super.createState(), this);
		return state;
	}
	
	/**
	 * The index and records are read only on the first call while no storage is open. After that,
	 * record 1 is read again each time: one leading byte is skipped, then the object state is read
	 * from it.
	 */
	public void loadIndex() throws IOException {
		if (this.storage == null) {
			this.readIndex(); 
			this.loadRecords(true);
		}
		InputStream in = this.storage.getStream((short)1);
		in.read(); // skip leading byte
		this.readState(new DataInputStream(in));
	}
	

	public boolean cacheObject(short sid, Object obj) {
		return this.objectCache.put(sid, obj) != -1;
	}
	
	public Object getCached(short sid) {
		return this.objectCache.getObject(sid);
	}
	
	/**
	 * This goes through removeKey, so checking a key also evicts it from the cache.
	 */
	public boolean isCached(short sid) {
		return this.objectCache.removeKey(sid) != -1;
	}

	
	/**
	 * Loads a resource from the storage with the given key and optionally caches it.
	 * If the resource is already cached, it is returned from the cache.
	 * 
	 * @param key The key identifying the resource to load.
	 * @param cache A boolean indicating whether the loaded resource should be cached.
	 * @return The loaded resource, or null if it could not be loaded.
	 */
	public GameObjectRegistry loadResource(short key, boolean cache) {
		// Check if the resource is already cached
		GameObjectRegistry obj = (GameObjectRegistry) this.getCached(key);
		if (obj == null) {
			try {
				// Load the resource from storage
				obj = GameObjectRegistry.read(this.storage.getStream(key));

				// If caching is enabled, cache the loaded resource
				if (obj != null) {
					// When caching is requested and the cache refuses the entry, null is returned
					// even though the load worked.
					if (cache) 
						if (!cacheObject(key,obj)) obj = null;
				}

			} catch (IOException e) {
				obj = null;
			}
		}

		return obj;

	}
	
	
	public InputStream openStream(short key,boolean cache) {
		 InputStream buf = null;
		 Object cached = this.getCached(key);
		 if (cached == null) {
			 try {
				buf = this.storage.getStream(key);
				if (cache == true) {
					// The whole page is buffered before caching. Later calls then get a fresh
					// ByteArrayInputStream over the cached bytes instead of reading storage again.
					byte[] pending = new byte[this.storage.getPageValue(key)];
					buf.read(pending);
					Runtime.getRuntime().gc();
					this.cacheObject(key, pending);
					buf = new ByteArrayInputStream(pending);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		 } else {
			 if(cached instanceof byte[]) {
				 byte[] pending = (byte[])cached;
				 buf = new ByteArrayInputStream(pending);
			 } else if  (cached instanceof InputStream) {
				 buf = (InputStream)cached;
			 }
		 }
		 return buf;
	}
	public int sizeOf(short sid) {
		return this.storage.getPageValue(sid);
	}
	/**
	 * Looks in the string cache first, then the object cache, then storage. It returns false on a
	 * read failure or when caching was requested and refused. buf is always cleared first.
	 */
	public boolean readString(short key, boolean cache,StringBuffer buf) {
		 String pending = (String)this.stringCache.getObject(key);
		 if (pending == null) pending = (String)this.getCached(key);
		 boolean required = true;
		 // The buffer is emptied first, so it is left empty or partly filled when reading fails.
		 buf.setLength(0);
		 if (pending == null) {
			 try {
					InputStream state = this.storage.getStream(key);
					DataInputStream dis = new DataInputStream(state);
					buf.append(dis.readUTF());
					pending = null;
					if (cache) {
						if (!cacheObject(key,(pending=buf.toString()))) required = false;
					}
				} catch (IOException e) {
					required = false;
					
				}
		   } else {
			   buf.append(pending);	
		   }
		return required;
	}

	
	public boolean loadRange(short first,short last)  {
		boolean required = true;
		try {
			required = storage.readUtfRange(first,last,this.stringCache);
		} catch (IOException e) {
			required= false;
		}
		return required;
	}
	
	public int cachedStringIndex(short key) {
		return this.stringCache.clearObject(key);
	}
	
	public int stringCacheCount() {
		return this.stringCache.clear();
	}

	
	public void reset() {
		if (this.objectCache != null) {
			this.objectCache.clear();
			this.objectCache = null;
		}
		if (this.stringCache != null) {
			this.stringCache.clear();
			this.stringCache = null;
		}
		if (this.storage != null) {
			this.storage.close();
			this.storage = null;
		}
	}

	

	/**
	 * Without an install record, a one-entry index is assumed. Otherwise the record holds a
	 * leading int that is skipped, then an entry count byte. Each entry has an id, a key, a
	 * byte-counted payload, a size, and a flag that sets the kind to 0 when true and 2 when false.
	 * Record ids start at -1, meaning not yet saved.
	 */
	public byte readIndex() throws IOException {
		byte size = -1;
		this.openStorage();
		InputStream in = this.storage.openResource(INSTALL_RECORD);
		// With no install index there is a single entry, and allocateIndex then creates no
		// per-entry arrays.
		if(in == null) {
		   size = 1;
		   this.allocateIndex(size);
		} else {
		   DataInputStream dis = new DataInputStream(in);
		   dis.readInt(); // skip header value
		   size = dis.readByte();
		   this.allocateIndex(size); 
		   for (byte i=0; i < size; i++) {
			  this.ids[i] = dis.readInt();
			  this.keys[i] = dis.readShort();
			  byte num = dis.readByte();
			  if (num > 0) {
				this.payloads[i] = new byte[num];
				for (byte j=0; j < num; j++) 
					this.payloads[i][j] = dis.readByte();
			  } else this.payloads[i] = null;
			  this.sizes[i] = dis.readInt();
			  // A true flag marks a type 0 entry, loaded by name; false marks type 2, which is
			  // skipped when loading.
			  if (dis.readBoolean())
					this.kinds[i] = 0x00;
				 else this.kinds[i] = 0x02;
			   // -1 means no record id in the index store yet; writeRecord assigns one.
			   this.recordIds[i] = -1;
		   }
		}
		return size;
	}

	private void openStorage() {				
		StringBuffer name = new StringBuffer(this.storeBaseName);
		name.append(ResourceStore.STORE_SUFFIX);
		this.storage = new RecordPageReader(name.toString());
	}	
	
	
	/**
	 * Multi-entry indexes are synced with the record store named storeBaseName. Existing records
	 * are read back into kinds, names, split indexes and record ids. If the store is missing, it
	 * is created with one record per entry. A single-entry index instead opens all pages, from 0
	 * to Short.MAX_VALUE, as slot 0.
	 */
	public boolean loadRecords(boolean saveIndex) {
		boolean required = false;
		// A single entry, or no index, takes the direct load of the whole range further down.
		int scanRecords = (this.sizes == null) ?  0 : this.sizes.length;
		if (scanRecords > 1) {
			required = true;
			RecordStore recordStore = null;
			boolean exists = false;
			try {
				// A missing index store means this is the first run, and it is created below from
				// the install index.
				recordStore = RecordStore.openRecordStore(this.storeBaseName, false);
				if (recordStore != null) exists =  true;
			} catch ( RecordStoreNotFoundException e) 
			{
				exists = false;
			}  catch ( Exception e) 
			{
				required = false;
			} 
			if(!required) return false; else {
				try {
					if (exists) {
						RecordEnumeration records = null ;
						byte slot = -1;
						byte[] byteData;
						records = recordStore.enumerateRecords(null,null,false);
						while (records.hasNextElement()) {
							byteData = records.nextRecord();
							ByteArrayInputStream stream = new ByteArrayInputStream(byteData);
							DataInputStream dis = new DataInputStream(stream);
							// Each stored record begins with its entry number, so the enumeration
							// order does not matter.
							slot = dis.readByte();
							// The first byte of each record is the slot index and must be below
							// the index size.
							this.kinds[slot] = dis.readByte();
							switch(this.kinds[slot]) {
								case 0x01:{
									 		 byte num = dis.readByte();
									 		 if (num > 0) {
									 			this.storage.splitIndex[slot] = new short[num];
									 			for (int i=0; i< num; i++) this.storage.splitIndex[slot][i] = dis.readShort(); 
									 		 } else this.storage.splitIndex[slot] = null;
									 		 this.names[slot] = null;
									 } 
									 break;
								case 0x02:	 this.names[slot] = null; dis.readUTF(); break;
								case 0x00:	 this.names[slot] = dis.readUTF(); break;
								}
							// The record id written last by writeRecord is restored, so later writes
							// overwrite the same record.
							this.recordIds[slot] = dis.readInt();
						}
					} else {
						recordStore = RecordStore.openRecordStore(this.storeBaseName, true);
						for (byte i=0; i < scanRecords; i++) {
							switch(this.kinds[i]) {
								// Kind 0 entries are named after their slot number, and kind 2
								// entries get an empty name.
								case 0x00: this.names[i] = (new Byte(i)).toString();  break; 
								case 0x02:	 this.names[i] = new String(); break;
							}
							writeRecord(i,recordStore);
						}
					}
					recordStore.closeRecordStore();
					if (saveIndex) required = this.saveAll();	
				} catch(Exception e) {
					required = false;
				}			
			}
		} else if (saveIndex)  {
			required = true;
			try {
				required = this.storage.openPages((byte) 0, this.storeBaseName, (short)0, Short.MAX_VALUE);
			} catch (IOException e) {
				required = false;
			}
		}
		return required;
	}


	/**
	 * Record layout: slot, kind, a kind-specific body, then the record id. A new record is added
	 * first to obtain its id, which is then appended and written back with setRecord.
	 */
	private void writeRecord(byte slot, RecordStore recordStore) throws IOException, RecordStoreException {
		 ByteArrayOutputStream stream = new ByteArrayOutputStream();
		 DataOutputStream os = new DataOutputStream(stream);
		 os.writeByte(slot);
		 os.writeByte(this.kinds[slot]);
		 switch(this.kinds[slot]) {
					case 0x01:{
						  byte splitCount = 0;
						  if (this.storage.splitIndex[slot] != null) splitCount = (byte) this.storage.splitIndex[slot].length;
						  os.writeByte(splitCount); 
						  for(int j=0; j < splitCount; j++)
							 os.writeShort(this.storage.splitIndex[slot][j]);

					  }break;
					case 0x02:	 os.writeUTF(new String());break;
					case 0x00:	 os.writeUTF(this.names[slot]);break;
				}
		 if (this.recordIds[slot] == -1) {
			this.recordIds[slot] = recordStore.addRecord(
				stream.toByteArray(),  0, stream.size());
		 }
		 os.writeInt(this.recordIds[slot]);
		 recordStore.setRecord(
				this.recordIds[slot], stream.toByteArray(),  0,
				stream.size());
	}
	
	public boolean saveAll()throws IOException {
		int num = this.keys.length;
		short startId,endId;
		boolean required = true;
		byte entryKind;
		// Stops at the first entry that fails to load; later entries are not attempted.
		for(byte i=0; i < num && required == true; i++) {
			startId = this.getBound(i,true);
			endId = this.getBound(i,false);
			entryKind = this.kinds[i];
			switch(entryKind) {
				case 0x00: {
					StringBuffer fileName = new StringBuffer();
					fileName.append('/');
					fileName.append(this.names[i]);
					if (ResourceStore.STORE_SUFFIX != null)
						fileName.append(ResourceStore.STORE_SUFFIX);
					required = this.storage.openPages(i, fileName.toString(), startId, endId);
				} break;  
				// Case 1 has no break, so it falls through into the empty case 2.
				case 0x01:
					required = this.storage.loadRecordStore(i,startId,endId);
				case 0x02: break;
			}
		}
		return required;
	}

	
	protected void allocateIndex(byte size) {
		
		this.storage.allocate(size);
		
		// The per-entry arrays exist only when there are at least two entries.
		if (size > 1) {
			this.ids = new int[size];
			this.keys = new short[size];
			this.payloads = new byte[size][];
			this.sizes = new int[size];
			this.kinds = new byte[size];
			this.recordIds = new int[size];
			this.names = new String[size];
		}
	}
	
	
	/**
	 * Kind 2 marks an entry without data, so it and unknown keys report false.
	 */
	public boolean hasData(short sid) {
		boolean exists = false;
		byte index = this.findIndex(sid);
		if (index >=0) 
			exists = (this.kinds[index] != 0x02);
		// Without an install record the one store holds every id; an empty page holds no data.
		else if (this.keys == null)
			exists = this.storage.getPageValue(sid) > 0;
		return exists;
	}

	
	/**
	 * The keys are expected in ascending order. Finds the last entry whose key is at most sid. A
	 * sid below every key falls back to the last entry, not -1.
	 */
	public byte findIndex(short sid) {
		
		if (this.keys == null) return -1;
		
		int num = this.keys.length;
		byte i = (byte)(num-1);
	
		while (sid < this.keys[i]) {
			i--;
			if (i == -1) {
				i = ((byte)(num-1)); 
			    break;
			}
		}
		
		return  i;
	}
	
	
	/**
	 * Copies slot data from stream into a record store named for the slot. Returns the byte count,
	 * -3 when space runs short, -4 on a truncated stream, or -1 on any other error. When a page
	 * does not fit, writing moves on to a new store suffixed ".1", ".2" and so on, and the
	 * starting page numbers are recorded in splitIndex.
	 */
	public int importResource(byte slot,InputStream stream, Listener progress) {
		int imported = 0;
		try{
			int i;
			int read;
			byte[] blob;
			boolean splitRequired;


			StringBuffer fileName = this.storage.storeName(slot);
			RecordStore recordStore = null;
			recordStore = RecordStore.openRecordStore(fileName.toString(), true);	
			// The entry's declared size is checked before copying anything.
			if (this.sizes[slot] > recordStore.getSizeAvailable()) 
				return -3;
			if (progress != null) {
				progress.setProgress(0);
				progress.setMaximum(this.sizes[slot]);
			}
			DataInputStream blockreader = new DataInputStream(stream);
			short startId = this.getBound(slot,true);
			short endid = this.getBound(slot,false);
			imported += this.storage.readPageHeader(slot,blockreader, startId,endid,false);
			this.storage.saveToRecordStore(slot,recordStore);
			int num = this.storage.pageOffsets[slot].length;
			int pageLength;
			int blobsize = 0;
			for (short j=0; j < num; j++){
				if (this.storage.pageSizes[slot][j] > blobsize) blobsize = this.storage.pageSizes[slot][j];
			}
			// Each page is read with two extra bytes, so the buffer is sized to the largest page
			// plus two.
			blob = new byte[blobsize+2]; 
			byte recordNum = 1;
			ShortMultiMap splitBlobs = null;
			for ( short j=0; j < num; j++ ){

				pageLength = this.storage.pageSizes[slot][j]+2;	
				i = 0;
				while (i < pageLength && (read = stream.read()) != -1) 
					blob[i++] = (byte)read;

				if (i == pageLength) {
					imported += i;
					if (progress != null) progress.setProgress(imported);
					// The free-space check avoids relying only on the exception, but both lead to
					// the same switch of store.
					splitRequired = (i > recordStore.getSizeAvailable());

					 if (!splitRequired) {
						 try {
							 recordStore.addRecord(blob, 0, i );
						 } catch(RecordStoreFullException e){
							 splitRequired = true;
						 }
					}	
					// continue in a numbered overflow store and remember where it starts
					if (splitRequired) {
						StringBuffer fn = new StringBuffer(fileName.toString());
						// Overflow stores are named base.1, base.2 and so on, in the order they
						// are needed.
						fn.append('.');
						fn.append(recordNum++);
						// free existing stores
						try 
						{
							recordStore.closeRecordStore();
						}catch(Exception e2) {}
						recordStore = RecordStore.openRecordStore(fn.toString(), true);	
						if (splitBlobs == null) splitBlobs = new ShortMultiMap(false,false);
						// Only the keys are used: each key is the first record placed in a new
						// overflow store.
						splitBlobs.addValue((short)j,(short)0x8000);
						recordStore.addRecord(blob, 0, i );
					}
					
					
				} else { 
					// A short read leaves the records written so far in place and returns -4.
					recordStore.closeRecordStore();
					return -4;
				}
				// free memory
				this.storage.pageOffsets[slot] = null;
			}
			try 
			{
				stream.close();
				blob =  null;
				recordStore.closeRecordStore();
			}catch(Exception e) {}

			recordStore = RecordStore.openRecordStore(this.storeBaseName, false);
			this.names[slot] = null;
			// After import the slot becomes kind 1, stored in record stores, and its name is
			// dropped.
			this.kinds[slot] = 1;	
			int splitNum = (splitBlobs == null) ? 0 : splitBlobs.size;
			if(splitNum > 0) {
				// splitIndex begins with 0 for the base store, then the first record of
				// each overflow store, e.g. {0, 40, 85}.
				this.storage.splitIndex[slot] = new short[splitNum+1];
				this.storage.splitIndex[slot][0] = 0;
				for (int k=0; k < splitNum; k++) {
					this.storage.splitIndex[slot][k+1] = splitBlobs.keys[k];
				}
			} else this.storage.splitIndex[slot] = null; 
			this.writeRecord(slot,recordStore);
			try 
			{
				recordStore.closeRecordStore();
			}catch(Exception e) {}
			
			return imported;
		}
		
		catch (RecordStoreFullException e) {
			return -3;
		} catch (Exception e) {
			return -1;
		}
	}


	/**
	 * Start is the key minus one, but never below zero. End is one below the next entry's key, or
	 * Short.MAX_VALUE for the last entry. For example, keys 10 and 40 give 9..39 for the first
	 * entry.
	 */
	private short getBound(byte num, boolean start) {
		short bound;
		if (start) {
			bound = this.keys[num]; 
			if (bound > 0 ) bound--;
		}  else {
			bound = Short.MAX_VALUE;
			if (num < this.keys.length-1) bound = (short)(this.keys[num+1]-1);
		}
		return bound;
	}

	
	


	
}
