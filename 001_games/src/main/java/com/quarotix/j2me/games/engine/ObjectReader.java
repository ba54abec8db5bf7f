package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ObjectReader extends Component {
	protected Entity target;
	
	public ObjectReader(Component parent, Entity target) {
		super(parent);
		this.target = target;
	}

	/**
	 * Field order must match the writer: two flags, two coordinates read as ints and cut to short,
	 * two counters, priority, then the items and optional layer only when active.
	 */
	protected void readData(DataInputStream input) throws IOException {
		int type;
		Item[] items;
		target.enabled = input.readBoolean();
		target.active = input.readBoolean();
		((Item)target).position[0] = (short)input.readInt();
		((Item)target).position[1] = (short)input.readInt();
		target.countA = input.readInt();
		target.countB = input.readInt();
		target.priority = input.readByte();
		if(target.active) {
			items = readArray(input);
			// A zero item count still adds a one-element array holding null.
			target.addAll(items == null ? new Item[1] : items); 
			type = input.readByte();
			// A zero type byte means no layer follows in the stream.
			if (type != 0) {
				target.layer = (Actor)Item.read2((InputStream) input);
			}
		}
	}
	

	
	/**
	 * A length of 0 returns null, not an empty array.
	 */
	public final static Item[] readArray(DataInputStream input) throws IOException {
		int len;
		if ((len = input.readInt()) == 0) {
			return null;
		}
		Item[] cabs = new Item[len];
		for (int i = 0; i < len; i++) {
			Item item = Item.read2((InputStream) input);
            cabs[i] = item;
		}
		return cabs;
	} 

	public boolean activate(ProgressListener loader) {
		boolean r;
		// Links read by id are resolved through the owner's span table; any id that fails to
		// resolve makes the result false so activation can be retried.
		if ((r = super.activate(loader))) {
			if (target.active) {
				SpanTable w = target.owner.spanTable;
				Object[] objs;
				int size = 0;
				
				// resolve the grid of each sprite
				size = target.typeOneObjects == null ? 0 : target.typeOneObjects.size;
				// Throws if typeOneObjects is null, even though size was guarded.
				objs = target.typeOneObjects.objects;
				for(int i = 0; i < size; i++) {
					Sprite col;
					if ((col = (Sprite) objs[i]).container == null) {
						Grid g;
						if ( (g = (Grid) w.getObject(col.index)) != null) {
							col.container = g;
						} else {
							r = false;
						}
					}
				}
				// resolve the actor of each map layer
				size = target.typeFourObjects == null ? 0 : target.typeFourObjects.size;
				objs = target.typeFourObjects.objects;
				for (int i = 0; i < size; i++) {
					MapLayer layer;
					if ((layer = (MapLayer) objs[i]).source == null) {
						Actor actor;
						if ((actor = (Actor) w.getObject(layer.cellCount)) != null) {
							layer.source = actor;
						} else {
							r = false;
						}
					}
				}
				
			} 
		}
		return r;
	}
}
