package com.quarotix.j2me.games.engine;

public abstract class TextGlyphs  extends GameObjectRegistry {
	public short rank = -1;
	public byte mode = 0;
	public byte length = 0;
	public short spacing = 0;
	public short offset = 0;
	public boolean wrapping = true;
	public char[] charset = null;

	public Container createState() {
		state = new StreamReader((byte) 8, super.createState(), this);
		return state;
	}
	
	public void reset() {
		this.charset = null;
	}
	
	/**
	 * Delegates to the StreamReader built in createState, which must have run first or the cast
	 * fails.
	 */
	public boolean paint(Listener listener,boolean render) {
		return ((StreamReader)this.state).executeFlagged(listener,render); 
	}

	/**
	 * Returns the position of ch in charset, or -1 when there is no charset or the character is
	 * absent.
	 */
	public short indexOfChar(char ch) {
		if (this.charset != null) {
			int l = this.charset.length;	
			for (short i=0; i<l; i++) {
				if (this.charset[i] == ch) return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Subclasses lay out one word of txt, starting at word_pos, inside max_width, using the given
	 * spacings, wrapping flag and alignment.
	 */
	public abstract void layoutText(Object o, StringBuffer txt, int word_pos, int word_length, int max_width, int line_height, int line_spacing, int letter_spacing, boolean word_wrap, int alignment);
	
}
