package com.quarotix.j2me.games.engine;

public abstract class TextElement extends GameObject {
  public short charCount = 0;
  public short selectedIndex = -1;
  public char[] charMap = null;
  public byte alignment = 0;
  public byte lineSpacing = 0;
  public short spacing = 0;
  public boolean wrapText = true;

  public Component createBehaviour() {
    behaviour =
        new com.quarotix.j2me.games.engine.SerialLoader(
            (byte) 8, super.createBehaviour(), this);
    return behaviour;
  }

  public abstract void drawText(
      Object renderer,
      StringBuffer text,
      int maxWidth,
      int maxLines,
      int xOffset,
      int yOffset,
      int lineWidth,
      int lineHeight,
      boolean clip,
      int align);

  /**
   * Linear search; returns -1 when the map is null or lacks the character, and indices past 127 do
   * not fit the byte result.
   */
  public byte indexOfChar(char ch) {
    if (charMap != null) {
      int len = charMap.length;
      for (byte i = 0; i < len; i++) {
        if (charMap[i] == ch) return i;
      }
    }
    return -1;
  }

  public void clear() {
    charMap = null;
  }

  /**
   * Delegates to the SerialLoader built in createBehaviour, which must have run first or the cast
   * fails.
   */
  public boolean handleEvent(ValueListener listener, boolean allowDuplicates) {
    SerialLoader loader = (SerialLoader) behaviour;
    return loader.applyFlag(listener, allowDuplicates);
  }
}
