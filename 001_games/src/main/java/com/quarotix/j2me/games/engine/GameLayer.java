package com.quarotix.j2me.games.engine;

public abstract class GameLayer extends GameObject {
   public byte mode = 1;
   public int index;
   public ObjectManager parent;
   public ObjectManager[] children;
   protected TileMap currentMap;
   protected TileMap[] maps;
   protected int[] offset = new int[2];
   public ShortMultiMap tileArrays = new ShortMultiMap();
   protected short[] buffer;
   protected ShortMultiMap objects = new ShortMultiMap(false, true);
   public short[][] cells;

   public Component createBehaviour() {
      // The LevelLoader wraps the behaviour from the superclass and is stored so that dispatch can
      // cast it back.
      this.behaviour = new LevelLoader(super.createBehaviour(), this);
      return this.behaviour;
   }

   public short[] getTileRow(TileMap2 tileMap, int layer, int row) {
      short[] values = null;
      short[][][] arrays;
      // The map's type code keys a layers-by-rows-by-cells array. A missing entry gives null or
      // does nothing.
      if((arrays = (short[][][])this.tileArrays.getObject(tileMap.getTypeCode())) != null) {
         values = arrays[layer][row];
      }

      return values;
   }

   public short[] lookupArray(TileLayer layer) {
      return this.tileArrays.getValues(layer.getTypeCode());
   }

   public void allocateLayers(TileMap2 tileMap, int layers) {
      short[][][] arrays = new short[layers][][];
      this.tileArrays.putObject(tileMap.getTypeCode(), arrays);
   }

   public void allocateRows(TileMap2 tileMap, int layer, int rows) {
      short[][][] arrays;
      if((arrays = (short[][][])this.tileArrays.getObject(tileMap.getTypeCode())) != null) {
         arrays[layer] = new short[rows][];
      }

   }

   public void allocateCells(TileMap2 tileMap, int layer, int row, int length) {
      short[][][] arrays;
      if((arrays = (short[][][])this.tileArrays.getObject(tileMap.getTypeCode())) != null) {
         // allocateLayers and then allocateRows must run first, because the layer and row arrays
         // must already exist.
         arrays[layer][row] = new short[length];
      }

   }

   public void setCells(TileMap2 tileMap, int layer, int row, short[] values) {
      short[][][] arrays;
      if((arrays = (short[][][])this.tileArrays.getObject(tileMap.getTypeCode())) != null) {
         // The target row must hold at least values.length entries.
         System.arraycopy(values, 0, arrays[layer][row], 0, values.length);
      }

   }

   public void setParent(ObjectManager manager) {
      this.parent = manager;
      if(this.parent != null) {
         // The parent takes this layer's mode as its priority.
         this.parent.priority = this.mode;
         this.parent.owner = this;
      }

   }

   public void moveBy(int dx, int dy, byte type, int x, int y, int width, int height) {
      // Mode 0 turns off scrolling. The layer offset still changes when the parent is null.
      if(this.mode != 0) {
         TileMap map = (TileMap)this.parent;
         this.offset[0] += dx;
         this.offset[1] += dy;
         if(map != null) {
            map.originOffset[0] += dx;
            map.originOffset[1] += dy;
            map.dispatchFill(type, x, y, width, height);
         }
      }

   }

   public boolean dispatch(ValueListener listener, boolean firstFlag, boolean secondFlag, boolean thirdFlag, byte firstCode, byte secondCode) {
      LevelLoader loader;
      return (loader = (LevelLoader)this.behaviour).prepare(listener, firstFlag, secondFlag, thirdFlag, firstCode, secondCode);
   }

   public void clear() {
      this.tileArrays.clear();
      // This needs a non-null parent and children, and children is dropped only after each child
      // is cleared.
      this.parent.clear();
      int count = this.children.length;

      int index;
      for(index = 0; index < count; ++index) {
         this.children[index].clear();
      }

      count = this.objects.size;

      for(index = 0; index < count; ++index) {
         GameObject object;
         (object = (GameObject)this.objects.objects[index]).clear();
      }

      this.children = null;
   }

   public abstract int getWidth();

   public abstract int getHeight();

   public abstract void setData(Object data);

   public final GameObject[] findByType(short type) {
      int count = this.objects.size;
      int matches = 0;

      for(int index = 0; index < count; ++index) {
         GameObject object = (GameObject)this.objects.objects[index];
         if(object.state == type) {
            ++matches;
         }
      }

      GameObject[] result = null;
      if(matches > 0) {
         // Typed arrays exist only for types 1 and 3. For other types count is set to 0, so an
         // array of nulls is never allocated and result stays null.
         switch(type) {
         case 1:
            result = new TileMap2[matches];
            break;
         case 3:
            result = new TileLayer[matches];
            break;
         default:
            count = 0;
         }

         int found = 0;

         for(int index = 0; found < matches && index < count; ++index) {
            GameObject object = (GameObject)this.objects.objects[index];
            if(object.state == type) {
               result[found] = object;
               ++found;
            }
         }
      }

      return result;
   }

   protected int removeByType(short type) {
      int removed = 0;
      short[] keys = this.objects.keys;

      for(int index = 0; index < this.objects.size; ++index) {
         GameObject object = (GameObject)this.objects.getObject(keys[index]);
         if(object.state == type) {
            this.objects.removeKey(keys[index]);
            // Removing a key shifts the later keys down, so the index steps back to look at the
            // same position again.
            --index;
            ++removed;
         }
      }

      return removed;
   }

   public void addObject(GameObject object) {
      this.objects.putObject(object.getTypeCode(), object);
   }

   public GameObject getObject(short key) {
      return (GameObject)this.objects.getObject(key);
   }

   public void removeObject(GameObject object) {
      if(this.parent != null) {
         this.parent.countMatching(object);
      }

      int count = this.children.length;

      for(int index = 0; index < count; ++index) {
         if(this.children[index] != null) {
            this.children[index].countMatching(object);
         }
      }

      // Type 1 objects are TileMap2 instances, and they free their own data before they are
      // unregistered.
      if(object.state == 1) {
         ((TileMap2)object).clearAll();
      }

      this.objects.removeKey(object.getTypeCode());
   }
}
