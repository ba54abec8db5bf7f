/*
 * Keeps a level's entities in a map keyed by short id, with side maps that also hold kind 2 and
 * kind 4 entities so they can be reached without scanning every entry. Ids are either issued from
 * an internal counter or taken from the object, and the counter is raised past any kept id. Every
 * operation does nothing while active is false, and each change sets both dirty and changed.
 */
package com.quarotix.j2me.games.engine;

/**
 * A container for GameObject entities kept in the level.
 * 
 */
abstract public class EntityList extends GameObjectRegistry {

	public boolean enabled = true;
	public boolean active = false;
	public int xPos = 0;
	public int yPos = 0;
	public Level owner = null;
	public ShortMultiMap list = null;
	
	
	public SpriteBase sprite = null;
	public byte layer = 1;
	public ShortMultiMap listOfType2 = null;
	public ShortMultiMap listOfType4 = null;
	/**
	 * Next id to hand out; kept ids push it forward, e.g. inserting kept id 7 while it is 3 sets
	 * it to 8, so later new ids do not collide.
	 */
	private short nextId = 0;
	public boolean dirty = false;
	public boolean changed = false;
	
	public EntityList() {
		super();
		this.active = true;
		this.list = new ShortMultiMap(false,true);
		this.listOfType2 = new ShortMultiMap(false,true);
		this.listOfType4 = new ShortMultiMap(false,true);
		this.kind = 5;
	}

	
	public Container createState() {
		this.state =  new SaveStateReader(super.createState(),this);
		return this.state;
	}
	
	public int addEntity(GameObjectRegistry obj, boolean newRecord) {
		return this.insertEntity(obj, newRecord);
	}

	private int insertEntity(GameObjectRegistry obj, boolean createNewId) {
		 short id = -1;
		 if (active && obj != null) {
			
			 // The id lives in the object's flags: a new id is written there, a kept id is read
			 // from there.
			 if (createNewId == true) {
				 obj.setFlags(nextId++);
			 }	else {
				 id = obj.getFlags(); 
				 if (id >= this.nextId) nextId = (short)(id+1);
			}
			
			id = obj.getFlags(); 
			this.list.put(id, obj);
			// Only kinds 2 and 4 get a second entry; removal and clearing touch all three maps so
			// they stay matched.
			switch(obj.kind) {
				case 2: this.listOfType2.put(id, obj); break;
				case 4: this.listOfType4.put(id, obj); break;
			}
			this.dirty = true;
			this.changed = true;
		}
		// Stays -1 when inactive or obj is null.
		return id;
	}
	
	
	public abstract void update(Object scopePaintContext);
	
	public GameObjectRegistry getEntity(short id) {
		GameObjectRegistry obj = null;
		if (active) obj = (GameObjectRegistry)this.list.getObject(id);
		return obj;
	}


	public int removeEntity(GameObjectRegistry obj) {
		return this.removeById(obj.getFlags());
	}
	
	public int removeById(short id) {

		int result = -1;
		if (active) {
			result = this.list.removeKey(id);
			this.listOfType2.removeKey(id);
			this.listOfType4.removeKey(id);
			this.dirty = true;
			this.changed = true;
		}
		return result;
	}

	public int removeAllOf(GameObjectRegistry obj) {
		int removed = 0;

		if (active) {
			int size = this.list.size;
			GameObjectRegistry item;
			Object[] itemList = this.list.objects;
			GameObjectRegistry source = null;
			for (int j=0; j < size; j++ ) {
				item =((GameObjectRegistry)itemList[j]);
				source = null;

				// Kind 2 items match a kind 1 obj through parent, kind 4 items match a kind 3 obj
				// through tileMap; any other pairing never matches.
				switch (item.kind){
				case 2: if (obj.kind == 1)  source = ((SpriteNode)item).parent; break;
				case 4: if (obj.kind == 3)  source = ((TileLayer2)item).tileMap; break;
				default: source = null;
				}
				if (source != null) 
					if(source.equals(obj)) {
						this.removeEntity(item); 
						removed++;
						// After a removal, j and size step back so the same slot is read again and
						// the loop ends at the shrunken count.
						j--;
						size--;
					}
			}
		}
		return removed;
	}
	

	public int clear() {
		return this.clearAll();
	}

	private int clearAll() { 
		int removed = 0;
		if (active) {
			removed = this.list.clear();
			this.listOfType2.clear();
			this.listOfType4.clear();
			this.dirty = true;
			this.changed = true;
		} 
		return removed;
	}


	public void setPosition(GameObjectRegistry obj, short x, short y) {
		if (this.active) {
			obj.position[0] = x;
			obj.position[1] = y;
			this.dirty = true;
			this.changed = true;
		}
	}


	/**
	 * Replaces the contents while keeping each object's existing id.
	 * Null elements are ignored by insertEntity.
	 */
	protected void addAll(GameObjectRegistry[] obj) {
		if (this.active) {
			this.clearAll();
			if (obj != null) 
				for (GameObjectRegistry i : obj) {
					this.insertEntity(i, false);
				}
		}
	}


	/**
	 * listOfType4 is not cleared to null here, unlike list and listOfType2.
	 * clear has no effect when the entity is inactive, but the maps are dropped anyway.
	 */
	public void reset() {
		this.clear();
		this.list = null;

		this.listOfType2 = null;
		this.sprite = null;
		this.sprite = null;
		this.owner = null;
	}
	
}
