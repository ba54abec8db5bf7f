package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * This is the base for objects built by type code. The code-to-class registry is loaded from a
 * properties resource when first needed.
 */
public abstract class GameObject {
   private static String propertiesPath = "/com/quarotix/j2me/games/ui/gameobjects.properties";
   protected static Hashtable registry = null;
   public Object target;
   public Component behaviour;
   private short typeCode;
   public byte state;
   public short[] position;
   public short[] size;

   public GameObject() {
      this.typeCode = 0;
      this.state = 0;
      this.position = new short[2];
      this.size = new short[2];
      this.clearOwner();
      this.createBehaviour();
   }

   protected void clearOwner() {
      this.target = null;
   }

   public Component createBehaviour() {
      this.behaviour = new Wrapper((byte)9, (Component)null, this);
      return this.behaviour;
   }

   public void dispose() {
      this.behaviour.release();
      this.behaviour = null;
   }

   public static Object createInstance(Byte type) {
      Object instance = null;
      // Returns null when the registry cannot load, when the code is unregistered, or when
      // creating the instance fails. The class needs a public no-argument constructor.
      if (registry == null && !loadRegistry()) {
         return null;
      } else {
         String className = (String)registry.get(type);
         if (className != null) {
            try {
               Class cls = Class.forName(className);
               if (cls != null) {
                  instance = cls.newInstance();
               }
            } catch (Exception e) {
               instance = null;
            }
         }

         return instance;
      }
   }

   public static GameObject read(InputStream stream) throws IOException {
      GameObject object;
      // The stream starts with one type byte and is followed by the behaviour state; an unknown
      // type reads nothing further.
      if ((object = createByType(readTypeByte(stream))) != null) {
         object.readState(new DataInputStream(stream));
      }

      return object;
   }

   public static GameObject createByType(Byte type) {
      return (GameObject)createInstance(type);
   }

   public static final Byte readTypeByte(InputStream stream) throws IOException {
      // At end of stream read() returns -1, which becomes type byte -1.
      return new Byte((byte)stream.read());
   }

   protected static final synchronized boolean loadRegistry() {
      boolean loaded = true;
      ShortMultiMap entries = new ShortMultiMap(false, false);

      try {
         // A missing resource is not turned into an IOException here, so what happens then depends
         // on parseProperties.
         InputStream resource = entries.getClass().getResourceAsStream(propertiesPath);
         entries = parseProperties(resource);
         registry = new Hashtable();
         short[] keys = entries.keys;
         int count = entries.size;

         for(int i = 0; i < count; ++i) {
            // Keys are truncated to a byte, so two keys 256 apart map to the same type, and the
            // later one wins.
            Byte type = new Byte((byte)keys[i]);
            String className = entries.getObject(keys[i]).toString();
            registry.put(type, className);
         }
      } catch (IOException e) {
         loaded = false;
         registry = null;
         return loaded;
      } finally {
         entries.clear();
      }

      return loaded;
   }

   // Reads "key=value;" pairs, skipping line breaks
   public static final ShortMultiMap parseProperties(InputStream stream) throws IOException {
      ShortMultiMap entries = new ShortMultiMap(false, true);
      int read = 0;
      StringBuffer key = new StringBuffer();
      StringBuffer value = new StringBuffer();
      boolean inValue = false;

      // Keys must parse as a short, or NumberFormatException is thrown. A trailing pair without
      // ';' is dropped.
      while (read != -1 && (read = stream.read()) != -1) {
         char c = (char)read;
         if (c != '\n' && c != '\r') {
            if (!inValue) {
               if (c != '=') {
                  key.append(c);
                  continue;
               }

               inValue = true;
               continue;
            }

            if (c != ';') {
               value.append(c);
               continue;
            }

            inValue = false;
            entries.putObject(Short.parseShort(key.toString()), value.toString());
            key.delete(0, key.length());
            value.delete(0, value.length());
         }
      }

      return entries;
   }

   public void setTypeCode(short typeCode) {
      this.typeCode = typeCode;
   }

   public short getTypeCode() {
      return this.typeCode;
   }

   public void readState(DataInputStream stream) throws IOException {
      this.behaviour.load(stream);
   }

   public boolean handle(ValueListener listener) {
      boolean handled;
      if (handled = this.behaviour.activate(listener)) {
         handled = this.behaviour.start(listener);
      }

      return handled;
   }

   /**
    * Changing the path drops the old registry and reloads it right away, and a failed load leaves
    * the registry null.
    */
   public static void setPropertiesPath(String path) throws IOException {
      if (!propertiesPath.equals(path)) {
         propertiesPath = path;
         registry = null;
         loadRegistry();
      }

   }

   public static String getPropertiesPath() {
      return propertiesPath;
   }

   public abstract void clear();

   public static final void writeShort(short value, byte[] buffer, int offset) {
      buffer[offset] = (byte)(value >>> 8);
      buffer[offset + 1] = (byte)value;
   }

   public static final short readShort(byte[] buffer, int offset) {
      return (short)((buffer[offset] & 255) << 8 | buffer[offset + 1] & 255);
   }

   /**
    * For example, packInt(3, -1) gives 0x0003FFFF, and splitInt takes it back to 3 and -1.
    */
   public static final int packInt(short high, short low) {
      return (high & '\uffff') << 16 | low & '\uffff';
   }

   public static final void splitInt(int value, short[] target, int offset) {
      target[offset] = (short)(value >>> 16);
      target[offset + 1] = (short)value;
   }

   public static final int unsignedByte(byte value) {
      return value & 255;
   }

   public static final int unsignedShort(short value) {
      return value & '\uffff';
   }

   public static final short combineBytes(byte high, byte low) {
      return (short)((high & 255) << 8 | low & 255);
   }

   // Sorts values[from..to) ascending, moving companion entries along when given
   public static final void insertionSort(short[] values, short[] companions, int from, int to) {
      short companion = 0;

      for(int i = from; i < to; ++i) {
         short current = values[i];
         if (companions != null) {
            companion = companions[i];
         }

         int j;
         // The shift runs back to index 0 and not to from, so values before from take part in the
         // ordering.
         for(j = i; j > 0 && values[j - 1] > current; --j) {
            int previous = j - 1;
            values[j] = values[previous];
            if (companions != null) {
               companions[j] = companions[previous];
            }
         }

         values[j] = current;
         if (companions != null) {
            companions[j] = companion;
         }
      }

   }
}
