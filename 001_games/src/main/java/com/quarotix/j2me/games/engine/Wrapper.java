package com.quarotix.j2me.games.engine;

import java.io.DataInputStream;
import java.io.IOException;

public class Wrapper extends EntityLoader {

	public Wrapper(byte type, EntityLoader wrapped, Entity target) {
		super(wrapped);

		this.type = type;
		this.target = target;
	}

	public boolean activate(LoadContext loader) {

		boolean status = true;

		// The wrapped loader must activate successfully before links are resolved; on failure
		// nothing is resolved and false is returned.
		if (wrapped != null)
			status = wrapped.activate(loader);

		if (status) {

			// Resolve the linked entities for specific types
			switch (type) {

			// Types 2 and 4 are the only ones whose links are resolved on activation.
			case 2: // sprite
				resolveSprite(loader);
				break;

			case 4: // frame
				resolveLinks(loader);

			}

		}

		return status;

	}

	public boolean start(LoadContext loader) {

		boolean status = true;

		// When the base start fails, status stays true and true is returned.
		if (super.start(loader)) {

			// Perform supplementary operations for specific types
			switch (type) {

			case 1: // layer
				int count = ((Layer) target).kinds.length;
				// Stops at the first row that fails to clear and returns false; with an empty
				// kinds array status stays true.
				for (byte i = 0; i < count; i++)
					if (!(status = clearLayers(null, 0, i, false, false, true,
							loader)))
						break;
				break;
			case 8: // text style
				status = applyFlag(loader, true);

			}

		}

		return status;

	}

	protected void load(DataInputStream in) throws IOException {

		// The wrapped loader reads its part of the stream first; the order of fields in the file
		// relies on this.
		if (wrapped != null)
			wrapped.load(in);

		readData(in);

	}

	protected void readData(DataInputStream in) throws IOException {

		// Load supplementary information
		switch (type) {

		case 7:
			readHeader(in);
			return;
		case 8:
			readStats(in);
			return;
		case 9:
			target.setTypeCode(in.readShort());
			return;
		case 10:
			readIndexes(in);
			return;
		case 1:
			readLayout(in);
			return;
		case 2:
			readSprite(in);
			return;
		case 3:
			readTiles(in);
			return;
		case 4:
			readFrame(in);

		}

	}

	private final void readHeader(DataInputStream in) throws IOException {

		ResourcePool pool = (ResourcePool) target;

		byte major = in.readByte();
		byte minor = in.readByte();
		byte build = in.readByte();

		// Only format version 1.2.0 is accepted; any other version fails before any pool field is
		// changed.
		if (major != 1 || minor != 2 || build != 0)
			throw new IOException(INVALID_FORMAT);
		else {

			pool.title = in.readUTF();

			pool.digest = new byte[16];

			// A short read leaves trailing digest bytes zero and desynchronises every later field,
			// because the return count is ignored.
			in.read(pool.digest);

			pool.revision = in.readShort();
			pool.label = in.readUTF();

			// Base dimensions are static, so loading a header changes them for every pool.
			ResourcePool.baseWidth = in.readShort();

			ResourcePool.baseHeight = in.readShort();

			byte length;

			// The counts are signed bytes, so 128 or more reads as negative and is treated like
			// zero: records becomes null, or that entry stays null.
			if ((length = in.readByte()) > 0) {

				pool.records = new byte[length][];

				for (int i = 0; i < length; i++) {

					byte len;

					if ((len = in.readByte()) > 0) {

						pool.records[i] = new byte[len];

						for (int j = 0; j < len; j++)
							pool.records[i][j] = in.readByte();

					}

				}

			} else
				pool.records = null;

		}

	}

	private final void readStats(DataInputStream in) throws IOException {

		TextStyle stats = (TextStyle) target;

		stats.selectedIndex = in.readShort();
		stats.spacing = in.readShort();
		stats.charCount = in.readShort();
		stats.alignment = in.readByte();
		stats.lineSpacing = in.readByte();
		stats.wrapText = in.readBoolean();

		byte length = in.readByte();

		stats.charMap = new char[length];

		for (int i = 0; i < length; i++)
			stats.charMap[i] = in.readChar();

	}

	/**
	 * Returns false here, so a text style fails to start unless this is overridden.
	 */
	protected boolean applyFlag(LoadContext loader, boolean all) {

		return false;
	}

	private final void readFrame(DataInputStream in) throws IOException {

		Frame frame = (Frame) target;

		// Ints are truncated to short, so only the low 16 bits of each coordinate are kept.
		frame.position[0] = (short) in.readInt();
		frame.position[1] = (short) in.readInt();

		frame.enabled = in.readBoolean();
		frame.paused = in.readBoolean();

		frame.phase = in.readByte();
		frame.cellCount = in.readShort();

		frame.level = in.readByte();

		if (frame.level != -1) {

			// The number of slots is not in the stream; it comes from the length of the header
			// record at index level, so the header must be loaded first and its record must be
			// non-null.
			int length = ResourcePool.getInstance().records[frame.level].length;

			if (length > 0) {

				frame.slots = new short[length];

				for (int i = 0; i < length; i++)
					frame.slots[i] = in.readShort();

			}

		}

	}

	protected boolean resolveLinks(LoadContext loader) {

		Frame fome = (Frame) target;

		boolean status = true;

		if (fome.cellCount != 0 && fome.source == null) {
			// A failed lookup resets cellCount to 0, so later activations do not retry the load.
			fome.source = (TileSet) ResourcePool.getInstance()
					.loadEntity(fome.cellCount, false);
			if (fome.source == null) {
				fome.cellCount = 0;
				status = false;
			}
		}

		return status;

	}

	private final void readTiles(DataInputStream in) throws IOException {

		TileSet access = (TileSet) target;

		access.index = in.readShort();

		int count;

		// allocateTiles is expected to size all four tile arrays to count before they are filled.
		access.allocateTiles(count = in.readInt());

		for (int j = 0; j < count; j++) {

			access.tileIds[j] = in.readShort();

			access.tileFlags[j] = in.readShort();
			access.tileAlpha[j] = in.readShort();

			access.tileOffsets[j] = in.readShort();

		}

		access.allocateFrames(count = in.readInt());

		for (int j = 0; j < count; j++) {

			access.frameFlags[j] = in.readShort();
			access.frameAlpha[j] = in.readShort();

			access.frameOffsets[j] = in.readByte();
			access.frameIndexes[j] = in.readByte();

		}

		access.position[0] = (short) in.readInt();
		access.position[1] = (short) in.readInt();

		access.scale[0] = in.readShort();
		access.scale[1] = in.readShort();

		access.origin[0] = in.readInt();
		access.origin[1] = in.readInt();

		access.layerState = in.readByte();

		if (access.layerState != -1) {

			int length = ResourcePool.getInstance().records[access.layerState].length;

			if (length > 0) {

				access.extraData = new short[length];

				for (int i = 0; i < length; i++)
					access.extraData[i] = in.readShort();

			}

		}

	}

	/**
	 * Every argument is ignored here; only the per-cell weights and extras are dropped.
	 */
	protected boolean clearLayers(Layer[] layers,
			int start, short row, boolean redraw, boolean reset, boolean release, LoadContext loader) {

		Layer layer = (Layer) target;

		layer.extras = null;

		layer.weights = null;

		return true;

	}

	private final void readLayout(DataInputStream in) throws IOException {

		Layer layer = (Layer) target;

		layer.cachedCount = in.readInt();
		layer.cachedIndex = in.readInt();

		layer.phase = in.readInt();

		byte length;

		if ((length = in.readByte()) > 0) {

			layer.layerOffsets = new short[length];

			for (int i = 0; i < length; i++)
				layer.layerOffsets[i] = in.readShort();

		} else
			layer.layerOffsets = null;

		if ((length = in.readByte()) > 0) {

			layer.layerSpeeds = new short[length];

			for (int i = 0; i < length; i++)
				layer.layerSpeeds[i] = in.readShort();

		} else
			layer.layerSpeeds = null;

		int height = in.readInt();

		layer.heights = new short[height][];
		layer.values = new short[height][];
		layer.counts = new int[height][];
		layer.kinds = new byte[height][];
		layer.sources = new int[height][];
		layer.masks = new byte[height][];
		layer.totals = new int[height][];
		layer.percents = new int[height][];
		layer.tags = new byte[height][];
		layer.weights = new byte[height][][];
		layer.extras = new short[height][][];
		layer.frameData = new short[height][][][];
		layer.timings = new int[height][];

		int width;

		for (int i = 0; i < height; i++) {

			width = in.readInt();

			layer.heights[i] = new short[width];
			layer.values[i] = new short[width];
			layer.counts[i] = new int[width];
			layer.kinds[i] = new byte[width];
			layer.sources[i] = new int[width];
			layer.masks[i] = new byte[width];
			layer.totals[i] = new int[width];
			layer.percents[i] = new int[width];
			layer.tags[i] = new byte[width];
			layer.weights[i] = new byte[width][];
			layer.extras[i] = new short[width][];
			layer.frameData[i] = new short[width][][];
			layer.timings[i] = new int[width];

			for (int j = 0; j < width; j++) {

				layer.heights[i][j] = in.readShort();
				layer.values[i][j] = in.readShort();

				layer.counts[i][j] = in.readInt();

				// Both ints are truncated to short before packing into one int.
				layer.sources[i][j] = Entity.packInt((short) in.readInt(),
						(short) in.readInt());

				layer.masks[i][j] = in.readByte();

				layer.totals[i][j] = in.readInt();

				layer.tags[i][j] = in.readByte();

				layer.timings[i][j] = Entity.packInt(in.readShort(), in.readShort());

				int frameCount = layer.counts[i][j];

				// Whether each frame carries its own weight
				boolean varying = in.readBoolean();

				layer.weights[i][j] = varying ? new byte[frameCount] : null;
				layer.frameData[i][j] = new short[frameCount][];

				byte kind = 0;

				for (int k = 0; k < frameCount; k++) {

					byte len;

					// These bytes are consumed only to keep the stream aligned; their values are
					// discarded.
					if ((len = in.readByte()) > 0)
						for (int l = 0; l < len; l++)
							in.readByte();

					if ((len = in.readByte()) > 0) {

						layer.frameData[i][j][k] = new short[len];

						for (int l = 0; l < len; l++)
							layer.frameData[i][j][k][l] = in.readShort();

					}

					// Sum of the frame weights, 1 per frame without weights
					kind += (varying ? layer.weights[i][j][k] = in.readByte()
							: (byte) 1);

				}

				layer.kinds[i][j] = kind;

			}

		}

		// Read the extra entities, each preceded by its type
		if ((height = in.readByte()) > 0)
			for (int i = 0; i < height; i++)
				((CoordinateList) Entity.createByType(new Byte(in.readByte())))
						.readFrom(in);

		layer.scale[0] = in.readInt();
		layer.scale[1] = in.readInt();

		layer.anchor = in.readByte();

		if (layer.anchor != -1) {

			int length2 = ResourcePool.getInstance().records[layer.anchor].length;

			if (length2 > 0) {

				layer.widths = new short[length2];

				for (int i = 0; i < length2; i++)
					layer.widths[i] = in.readShort();

			}

		}

		// This must run after all rows are read, since both maxima are computed from the filled
		// arrays.
		layer.maxHeight = layer.findMaxHeight();

		layer.maxValue = layer.findMaxValue();

	}

	private final void readSprite(DataInputStream in) throws IOException {

		Sprite cell = (Sprite) target;

		cell.index = in.readShort();
		cell.frameIndex = in.readInt();
		cell.slot = in.readInt();
		cell.phase = in.readInt();

		target.position[0] = (short) in.readInt();
		target.position[1] = (short) in.readInt();

		cell.kind = in.readByte();

		if (cell.kind != -1) {

			int length = ResourcePool.getInstance().records[cell.kind].length;

			if (length > 0) {

				cell.cells = new short[length];

				for (int i = 0; i < length; i++)
					cell.cells[i] = in.readShort();

			}

		}

		cell.visible = in.readBoolean();

	}

	protected boolean resolveSprite(LoadContext loader) {

		Sprite image = (Sprite) target;

		boolean status = true;

		if (image.index != 0 && image.container == null) {
			// A failed lookup resets index to 0, so later activations do not retry the load.
			image.container = (Layer) ResourcePool.getInstance()
					.loadEntity(image.index, false);
			if (image.container == null) {
				image.index = 0;
				status = false;
			}
		}

		return status;

	}

	private final void readIndexes(DataInputStream in) throws IOException {

		CoordinateList mapper = (CoordinateList) target;

		int len = in.readInt();

		// allocate is expected to size both coordinate arrays to len; all y values come before all
		// x values in the stream.
		mapper.allocate(len);

		for (int i = 0; i < len; i++)
			mapper.yCoords[i] = (short) in.readInt();

		for (int i = 0; i < len; i++)
			mapper.xCoords[i] = (short) in.readInt();

	}

	protected Entity target;
	protected byte type;

	protected static final String INVALID_FORMAT = "Invalid file format";

}
