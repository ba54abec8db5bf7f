package com.quarotix.j2me.games.engine;

public abstract class Entity extends Item {
    public boolean enabled;
    public boolean active;
    public int countA;
    public int countB;
    public LevelData owner;
    public ShortMultiMap objects;
    public Actor layer;
    public byte priority;
    public ShortMultiMap typeOneObjects;
    public ShortMultiMap typeFourObjects;
    private short nextId;
    public boolean dirty;
    public boolean changed;

    public Entity() {
        this.enabled = true;
        this.active = false;
        this.countA = 0;
        this.countB = 0;
        this.owner = null;
        this.objects = null;
        this.layer = null;
        this.priority = 1;
        this.typeOneObjects = null;
        this.typeFourObjects = null;
        this.nextId = 0;
        this.dirty = false;
        this.changed = false;
        this.active = true;
        this.objects = new ShortMultiMap(false, true);
        this.typeOneObjects = new ShortMultiMap(false, true);
        this.typeFourObjects = new ShortMultiMap(false, true);
        this.state = 5;
    }

    public Component createBehaviour() {
        this.behaviour = new ObjectReader(super.createBehaviour(), this);
        return this.behaviour;
    }

    public int addObject(Item object, boolean generateId) {
        return this.insertObject(object, generateId);
    }

    private int insertObject(Item object, boolean generateId) {
        int key = -1;
        boolean result = true;
        // An inactive entity or a null object adds nothing and returns -1.
        if (!this.active) result = false;
        if (object == null) result = false;
        if (result) {
            if (generateId) {
                // Generated ids come from a counter that only grows.
                object.setTypeCode(this.nextId++);
            } else {
                short typeCode = object.getTypeCode();
                // Explicit ids push the counter past themselves, so later generated ids do not
                // collide with them.
                if (typeCode >= this.nextId) this.nextId = (short)(typeCode + 1);
            }
            short objKey = object.getTypeCode();
            key = objKey;
            this.objects.putObject(objKey, object);
            // Objects in state 2 and state 4 are also indexed in their own maps so they can be
            // found without a full scan.
            switch (object.state) {
                case 2:
                    this.typeOneObjects.putObject(objKey, object);
                    break;
                case 4:
                    this.typeFourObjects.putObject(objKey, object);
                    break;
            }
            this.dirty = true;
            this.changed = true;
        }
        return key;
    }

    public Item getObject(short key) {
        Object object = null;
        if (this.active) {
            object = this.objects.getObject(key);
        }
        return (Item)object;
    }

    public int removeObject(Item object) {
        return this.removeById(object.getTypeCode());
    }

    public int removeById(short key) {
        int result = -1;
        if (this.active) {
            // The object is removed from the typed maps too, so all three stay consistent. The
            // result reflects only the main map.
            result = this.objects.removeKey(key);
            this.typeOneObjects.removeKey(key);
            this.typeFourObjects.removeKey(key);
            this.dirty = true;
            this.changed = true;
        }
        return result;
    }

    public int countMatching(Item other) {
        int count = 0;
        boolean isActive = this.active;
        int i = 0;
        Item matchItem = null;
        if (isActive) {
            int size = this.objects.size;
            Object[] objects = this.objects.objects;
            while (i < size) {
                Item obj = (Item)objects[i];
                matchItem = null;
                switch (obj.state) {
                    case 2:
                        // Only sprites matched against a state 1 item, and map layers matched
                        // against a state 3 item, are compared; all others never match.
                        if (other.state == 1) {
                            Sprite sprite = (Sprite)obj;
                            matchItem = sprite.container;
                        }
                        break;
                    case 4:
                        if (other.state == 3) {
                            MapLayer mapLayer = (MapLayer)obj;
                            matchItem = mapLayer.source;
                        }
                        break;
                    default:
                        matchItem = null;
                        break;
                }
                // Removing the object shrinks the live count, so the index steps back to examine
                // the item now at the same position.
                if (matchItem != null && matchItem.equals(other)) {
                    this.removeObject(obj);
                    count++;
                    i--;
                    size--;
                }
                i++;
            }
        }
        return count;
    }

    public int clearAll() {
        return this.clearObjects();
    }

    private int clearObjects() {
        int result = 0;
        if (this.active) {
            result = this.objects.clear();
            this.typeOneObjects.clear();
            this.typeFourObjects.clear();
            this.dirty = true;
            this.changed = true;
        }
        return result;
    }

    public void setPosition(Item item, short x, short y) {
        if (this.active) {
            item.position[0] = x;
            item.position[1] = y;
            this.dirty = true;
            this.changed = true;
        }
    }

    public abstract void handleEvent(Object event);

    /**
     * Replaces the whole contents and keeps each item's own id; null elements are ignored by
     * insertObject.
     */
    protected void addAll(Item[] itemArray) {
        if (this.active) {
            this.clearObjects();
            if (itemArray != null) {
                for (Item item : itemArray) {
                    this.insertObject(item, false);
                }
            }
        }
    }

    /**
     * clearAll has no effect when the entity is inactive, but the maps are dropped anyway.
     */
    public void clear() {
        this.clearAll();
        this.objects = null;
        this.typeOneObjects = null;
        this.layer = null;
        this.layer = null;
        this.owner = null;
    }
}
