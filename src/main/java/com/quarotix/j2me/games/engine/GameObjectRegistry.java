/*
 * Turns kind bytes into game objects through a static table, read from a properties resource, that
 * maps each kind to a class name; newInstanceOf creates the named class by reflection. read takes
 * one kind byte from a stream, creates the matching object and lets its state Container load the
 * rest. The table is shared by all callers, loaded on first use and reloaded by setResourcePath.
 * Static helpers pack shorts and ints big-endian and sort short arrays.
 */
package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class GameObjectRegistry
{
    public Object ownerRef;
    /**
     * Made by createState during construction and set to null by dispose, after which readState
     * and canAccept need createState to run again.
     */
    public Container state;
    private short flags = 0;
    public byte kind = 0;
    public short[] position = new short[2];
    public short[] size = new short[2];
    
    //get string class names of resources
    private static String resourcePath = "/com/quarotix/j2me/games/ui/gameobjects.properties";
    /**
     * Maps a Byte kind to a class name; null means not loaded yet or the last load failed.
     */
    protected static Hashtable classNames = null;
    
    /**
     * createState is an overridable call, so a subclass override runs here, before that subclass's
     * own field initializers.
     */
    public GameObjectRegistry()
    {
        resetOwner();
        createState();
    }
    
    protected void resetOwner()
    {
        ownerRef = null;
    }
    
    public Container createState()
    {
        state = new StreamReader((byte)9, null, this);
        return state;
    }
    
    public void dispose()
    {
        state.release();
        state = null;
    }
    
    public static Object newInstanceOf(Byte kind)
    {
        Object instance = null;
        if(classNames == null)
        {
            // Returns null when the registry cannot load, when the kind is unregistered, or when
            // creating the instance fails. The class needs a public no-argument constructor.
            // The name table is loaded once and reused; if loading fails, this call returns null
            // and the next call tries to load it again.
            if(! loadClassNames()) return null;
        }
        // A fresh Byte with the same value finds the entry, because Hashtable matches keys by
        // equals and hashCode.
        String cname = (String)classNames.get(kind);
        if(cname != null)
        {
            try
            {
                Class c = Class.forName(cname);
                if(c != null)
                {
                    instance = c.newInstance();
                }
            }
            catch(Exception e)
            {
                instance = null;
            }
        }
        return instance;
    }
    
    public static GameObjectRegistry read(InputStream is)
            throws IOException
    {
        // The stream starts with one kind byte and is followed by the state; an unknown
        // kind reads nothing further.
        GameObjectRegistry object = readById(readKind(is));
        if(object != null)
        {
            object.readState(new DataInputStream(is));
        }
        return object;
    }
    
    public static GameObjectRegistry readById(Byte kind)
    {
        // The cast throws ClassCastException when the registered class is not a
        // GameObjectRegistry, as newInstanceOf does not check the type.
        return (GameObjectRegistry)GameObjectRegistry.newInstanceOf(kind);
    }
    
    public static final Byte readKind(InputStream is) throws IOException
    {
        // At end of stream read returns -1, which becomes kind -1 and is looked up like any other
        // key.
        return new Byte((byte)is.read());
    }
    
    protected static final synchronized boolean loadClassNames()
    {
        boolean ok = true;
        ShortMultiMap names = new ShortMultiMap(false, false);
        try
        {
            // The map here only supplies a Class for getResourceAsStream; the path begins with a
            // slash, so it resolves from the classpath root.
            InputStream is = names.getClass().getResourceAsStream(resourcePath);
            names = GameObjectRegistry.parseProperties(is);
            is = null;
            //loop through properties, parse class of given index
            classNames = new Hashtable();
            Byte kindKey = null;
            String cname = null;
            short[] keys = names.keys;
            for(int x = 0, y = names.size; x < y; x++)
            {
                // Keys are parsed as shorts but narrowed to bytes, so 300 and 44 map to the same
                // kind and one overwrites the other.
                kindKey = new Byte((byte)keys[x]);
                cname = names.getObject(keys[x]).toString();
                classNames.put(kindKey, cname);
            }
        }
        catch(IOException e)
        {
            // Only IOException is caught; a NumberFormatException from parseProperties propagates
            // and leaves classNames as it was.
            ok = false;
            classNames = null;
        }
        finally
        {
            names.clear();
            names = null;
        }
        return ok;
    }
    
    //parse properties from loaded properties file
    public static final ShortMultiMap parseProperties(InputStream is)
            throws IOException
    {
        // Input is a run of key=value pairs, each ended by ';', read one byte per char; for
        // example 3=pkg.Foo;4=pkg.Bar; yields keys 3 and 4.
        ShortMultiMap props = new ShortMultiMap(false, true);
        int data = 0;
        StringBuffer keyBuf = new StringBuffer();
        StringBuffer valueBuf = new StringBuffer();
        boolean readValue = false;
        char chr = 0;
        while(data != -1)
        {
            data = is.read();
            if(data == -1) break;
            // CR and LF are dropped anywhere, even inside a key or value, so a pair may span
            // lines; spaces and every other character are kept.
            chr = (char)data;
            //check for alternative line endings
            if(chr != '\n' && chr != '\r')
            {
                if(readValue)
                {
                    // Only ';' ends a value, so an '=' inside a value stays as text.
                    if(chr != ';')
                    {
                        valueBuf.append(chr);
                    }
                    else
                    {
                        // The key must be a plain decimal short with no spaces or parseShort
                        // throws NumberFormatException; text after the last ';' is never stored.
                        readValue = false;
                        //save key value, then value
                        props.put(Short.parseShort(keyBuf.toString()), valueBuf.toString());
                        keyBuf.delete(0, keyBuf.length());
                        valueBuf.delete(0, valueBuf.length());
                    }
                }
                else
                {
                    if(chr != '=')
                    {
                        keyBuf.append(chr);
                    }
                    else
                    {
                        readValue = true;
                    }
                }
            }
        }
        return props;
    }
    
    public static void setResourcePath(String classNames_filepath)
    {
        // Setting the same path keeps the loaded table; a new path reloads at once, and if that
        // fails classNames stays null so newInstanceOf tries again.
        if(!GameObjectRegistry.resourcePath.equals(classNames_filepath))
        {
            GameObjectRegistry.resourcePath = classNames_filepath;
            classNames = null;
            loadClassNames();
        }
    }
    
    public static String getResourcePath()
    {
        return GameObjectRegistry.resourcePath;
    }
    
    public abstract void reset();
    
    public static final void writeShort(short toInsert, byte[] dest, int offset)
    {
        // Big-endian: 0x1234 is written as 0x12 then 0x34.
        dest[offset] = (byte)(toInsert >>> 8);
        dest[offset + 1] = (byte)(toInsert);
    }
    
    public static final short readShort(byte[] source, int offset)
    {
        // Masking with 255 stops a negative byte from sign-extending, so bytes 0x12 and 0xF0 read
        // back as 0x12F0.
        return (short)((short) ((short)(source[offset] & 255) << 8)
                       | (short)(source[offset + 1] & 255));
    }
    
    /**
     * For example, packInt(3, -1) gives 0x0003FFFF, and writeInt takes it back to 3 and -1.
     */
    public static final int packInt(short data1, short data2)
    {
        int data = (data1 & 65535) << 16;
        data |= (data2 & 65535);
        return data;
    }
    
    public static final void writeInt(int toInsert, short[] dest, int offset)
    {
        dest[offset] = (short)(toInsert >>> 16);
        dest[offset + 1] = (short)(toInsert);
    }
    
    public static final int unsignedByte(byte byteVal)
    {
        return byteVal & 255;
    }
    
    public static final int unsignedShort(short value)
    {
        return value & 65535;
    }
    
    public static final short packShort(byte byte1, byte byte2)
    {
        // packShort(0x12, (byte)0xFF) gives 0x12FF; without the mask the second byte would
        // sign-extend and set every high bit.
        return (short)((short) ((byte1 & 255) << 8) | (byte2 & 255));
    }
    
    /**
     * Sort the passed array using insertion sort algorithm, limited to
     * specified part of passed array, starting from left_index (included)
     * until right_index (not included).
     */
    public static final void insertionSort(short[] left, short[] right,
                                           int left_index, int right_index)
    {
        int x = 0;
        int j = 0;
        short tvalue_left = 0;
        short tvalue_right = 0;
        // The comparison is strict, so equal values keep their relative order.
        for(x = left_index; x < right_index; x++)
        {
            tvalue_left = left[x];
            if(right != null)
                tvalue_right = right[x];
            // Elements stay at left_index or above. The optional right array is moved in step
            // with left.
            for(j = x; j > left_index && left[j - 1] > tvalue_left; j--)
            {
                left[j] = left[j - 1];
                if(right != null)
                    right[j] = right[j - 1];
            }
            left[j] = tvalue_left;
            if(right != null)
                right[j] = tvalue_right;
        }
    }
    
    public void readState(DataInputStream dis) throws IOException
    {
        state.load(dis);
    }
    
    public boolean canAccept(Listener listener)
    {
        boolean accepted = state.activate(listener);
        // start runs only after activate accepts; a refusal from either returns false.
        if(accepted) accepted = state.start(listener);
        return accepted;
    }
    
    public void setFlags(short flags)
    {
        this.flags = flags;
    }
    
    public short getFlags()
    {
        return flags;
    }
}
