package com.quarotix.j2me.games.fourthseal;
import com.quarotix.j2me.games.engine.GameScene;
import com.quarotix.j2me.games.engine.Listener;
import com.quarotix.j2me.games.engine.TileLayer;
import com.quarotix.j2me.games.engine.ResourceStore;
import com.quarotix.j2me.games.engine.TextGlyphs;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FourthSealGame extends GameScene implements Runnable, Listener {

    /////////////////// Static members ///////////////////
    protected static short[][] cellTable = null;
    protected static short[][] itemTable2 = null;
    protected static byte[] animIndex = null;
    protected static byte pendingIndex = -1;

    protected ResourceStore textFormatter = null;
    protected static int viewX = 0, viewY = 0, screenWidth = 0, screenHeight = 0;
    protected static TextGlyphs bodyFont2 = null;
    protected static Font font2 = null, bodyFont = null;
    protected TileLayer cellSprite = null, boardPanel = null;
    SegmentedBar segmentBar = null;
    protected short[] cursor = null;
    protected static StringBuffer textBuffer = null, logBuffer = null;

    protected int currentPiece = 0;
    protected static boolean autoSave = false, pageDrawn = false;

    ////////////////////////////////////////////////////////////
    //////////////////////// Render Techniques /////////////////
    protected void drawPage(Graphics graphics) {
        int height = screenHeight >> 1, width3 = screenWidth >> 1, width2 = screenWidth / 5, mid = screenHeight / 3;
        // The cursor selects the row and column of cellTable. The stored short is the id passed to
        // every getUnit* lookup below.
        short actionId = cellTable[cursor[0]][cursor[1]];

        // Clear screen area
        graphics.setColor(0);
        graphics.fillRect(viewX, viewY, screenWidth, screenHeight);

        // Unit name / quantity line
        int y = bodyFont.getHeight();
        int centerX = viewX + width3;
        drawLabeledValue(graphics, getUnitField(actionId, (short) 0), (short) 154, getUnitField(actionId, (short) 6), -1, centerX, y, true, '\0');

        // Unit sprite block
        y = y + ((((y + bodyFont.getHeight() + (bodyFont.getHeight() >> 1) + height - viewY) / 2) - cellSprite.maxTileFlag) >> 1);
        int spriteX = (viewX + width2 - cellSprite.maxTileId) >> 1;
        cellSprite.drawCell(graphics, 0, 0, getUnitField(actionId, (short) 2), spriteX, y);

        // Key sequence block, 10 and 11 stand for the '*' and '#' keys
        short[] keys = getUnitKeys(actionId);
        if (keys != null) {
            textFormatter.readString((short) 144, false, textBuffer);
            int freeWidth = screenWidth - (spriteX + cellSprite.maxTileId);
            int textX = spriteX + cellSprite.maxTileId + (freeWidth >> 1);
            int textY = y + (cellSprite.maxTileFlag >> 1);
            graphics.setColor(-2518528);
            graphics.drawString(textBuffer.toString(), textX, textY, Graphics.BASELINE | Graphics.HCENTER);
            textBuffer.setLength(0);
            int length = keys.length;
            for (int k = 0; k < length; k++) {
                // Key codes 10 and 11 are shown as '*' and '#'. Other codes print as numbers,
                // joined by '-' with no trailing dash.
                switch (keys[k]) {
                    case 10:
                        textBuffer.append('*');
                        break;
                    case 11:
                        textBuffer.append('#');
                        break;
                    default:
                        textBuffer.append(keys[k]);
                        break;
                }
                if (k != length - 1) {
                    textBuffer.append("-");
                }
            }
            y = textY + (bodyFont.getHeight() + (bodyFont.getHeight() >> 1));
            graphics.setFont(bodyFont);
            graphics.setColor(-16733492);
            graphics.drawString(textBuffer.toString(), textX, y, Graphics.BASELINE | Graphics.HCENTER);
        }

        // Unit description block
        int textY = y + (bodyFont.getHeight() >> 1);
        short descriptionId = getUnitField(actionId, (short) 1);
        if (descriptionId > 0) {
            // Without a key block the description is pushed down by half the sprite height plus
            // three quarters of a line, so it does not overlap the sprite.
            if (keys == null) {
                textY += (cellSprite.maxTileFlag >> 1) + (bodyFont.getHeight() * 3 >> 2);
            }
            textFormatter.readString(descriptionId, false, textBuffer);
            // Descriptions shorter than two characters are not drawn and do not move textY.
            if (textBuffer.length() > 1) {
                String description = textBuffer.toString();
                textBuffer.setLength(0);
                textBuffer.append(description);
                bodyFont2.drawTextWindow(graphics, textBuffer, bodyFont2.glyphWidth, textY, screenWidth - bodyFont2.glyphWidth,
                    mid, 0, textBuffer.length(), false, 0);
                textY += height >> 1;
            }
        }

        graphics.setFont(bodyFont);
        int lineHeight = bodyFont.getHeight();
        short baseValue = getUnitField(actionId, (short) 4);
        // Field 5 equal to 1 marks a unit whose field 4 base value is listed with a '+' prefix.
        if (getUnitField(actionId, (short) 5) == 1) {
            drawLabeledValue(graphics, (short) 44, (short) 0, baseValue, -1, viewX + spriteX, textY, false, '+');
            textY += lineHeight * 3 >> 1;
        }

        // Per unit modifiers
        short count = getUnitCount(actionId);
        if (count > 0) {
            for (short n = 0; n < count; n++) {
                short labelId = getUnitEntry(actionId, n, (short) 2);
                short value = getUnitEntry(actionId, n, (short) 4);
                // Modifiers with no label or with a non-positive value are skipped and take no
                // line space.
                if (labelId > 0 && value > 0) {
                    drawLabeledValue(graphics, labelId, (short) 0, value, -1, viewX + spriteX, textY, false, '\0');
                    textY += lineHeight * 3 / 2;
                }
            }
        }
        drawEntryList(graphics, actionId, textY, screenWidth, true);
        // Set after the whole page has been drawn. pageDrawn here and autoSave in drawSummary are
        // only ever set to true in this class.
        pageDrawn = true;
    }

    /**
     * The parameter named x is used as the vertical position: rows are drawn at x, and mid is the
     * space left between x and the bottom of the view.
     */
    protected void drawEntryList(Graphics graphics, short actionId, int x, int width, boolean showItem) {
        int height = width >> 1;
        byte glyphHeight = bodyFont2.glyphHeight;
        int mid = viewY + screenHeight - x;
        short[] items = getUnitDrops(actionId);

        if (items != null) {
            if (showItem) {
                int titleY = x + font2.getHeight() + ((mid >> 1) - ((cellSprite.maxTileFlag + glyphHeight + (glyphHeight >> 1)) >> 1));
                textFormatter.readString((short) 32, false, textBuffer);
                int titleX = viewX + height;
                graphics.setFont(font2);
                graphics.setColor(-2518528);
                graphics.drawString(textBuffer.toString(), titleX, titleY, Graphics.BASELINE | Graphics.HCENTER);
                x = titleY + bodyFont.getHeight() / 2;
            }

            // Count distinct entries and stacked runs of equal entries
            int length = items.length;
            int distinct = length;
            int stacks = 0;
            // Each match advances hi, so the outer loop resumes past the equal entries it has
            // already counted. For items {3, 3, 5} this gives distinct = 2 and stacks = 1.
            for (short hi = 0; hi < length; hi++) {
                short offset = 0;
                for (int lo = hi + 1; lo < length; lo++) {
                    if (items[lo] == items[hi]) {
                        offset++;
                        hi++;
                        distinct--;
                    }
                }
                if (offset > 0) {
                    stacks++;
                }
            }

            // Centres the row on viewX + width / 2. Each entry takes maxTileId plus a quarter gap,
            // the last gap is dropped, and each stack adds three glyph widths for its "X" label.
            // With maxTileId 16, distinct 2, stacks 1 and glyphWidth 4 the row is 20 * 2 - 4 + 12
            // = 48 wide, so it starts 24 left of centre.
            int drawX = viewX + height - (((cellSprite.maxTileId + (cellSprite.maxTileId >> 2)) * distinct - (cellSprite.maxTileId >> 2)
                + stacks * ((bodyFont2.glyphWidth << 1) + bodyFont2.glyphWidth)) >> 1);
            // Uses the same skipping walk as the counting loop so the drawn entries match the
            // width computed above. hi ends on the last equal entry, whose sprite is drawn.
            for (short hi = 0; hi < length; hi++) {
                short totalQty = 1;
                for (int lo = hi + 1; lo < length; lo++) {
                    if (items[lo] == items[hi]) {
                        totalQty++;
                        hi++;
                    }
                }
                short sprite = getUnitField(items[hi], (short) 2);
                cellSprite.drawCell(graphics, 0, 0, sprite, drawX, x);
                drawX += cellSprite.maxTileId + (cellSprite.maxTileId >> 2);
                // Quantity next to stacked entries
                if (totalQty > 1) {
                    textBuffer.setLength(0);
                    textBuffer.append('X');
                    textBuffer.append(totalQty);
                    int textLength = textBuffer.length();
                    int textWidth = bodyFont2.glyphWidth * textLength;
                    bodyFont2.drawTextWindow(graphics, textBuffer, drawX, x + cellSprite.maxTileFlag - bodyFont2.glyphHeight,
                        textWidth, glyphHeight, 0, textLength, false, 0);
                    drawX += textWidth;
                }
            }
        }
    }

    protected void drawSummary(Graphics graphics, boolean clear) {
        int height = screenHeight >> 1, width3 = screenWidth >> 1, width2 = screenWidth / 5, col = screenWidth >> 2;
        short actionId;

        // When clear is false the piece comes from animIndex[pendingIndex], so pendingIndex must
        // be valid (not its initial -1) at that point.
        if (!clear) {
            actionId = itemTable2[animIndex[pendingIndex]][0];
        } else {
            actionId = itemTable2[currentPiece][0];
        }

        graphics.setColor(0);
        graphics.fillRect(viewX, viewY, screenWidth, screenHeight);

        graphics.setColor(-2518528);
        graphics.setFont(font2);
        int y = font2.getHeight();

        if (clear) {
            textFormatter.readString((short) 252, false, textBuffer);
            String str = textBuffer.toString();
            int width = font2.stringWidth(str);
            graphics.drawString(str, (viewX + width3) - (width / 2), y, 0);
            y += font2.getHeight();
        }

        textFormatter.readString(getUnitField(actionId, (short) 0), false, textBuffer);
        String str = textBuffer.toString();
        int width = font2.stringWidth(str);
        graphics.drawString(str, (viewX + width3) - (width / 2), y, 0);

        int spriteY = y + ((viewY + height - y) / 2 - boardPanel.maxTileFlag / 2);
        int xe = (viewX + width2) - (boardPanel.maxTileId / 2);
        boardPanel.drawCell(graphics, 0, 0, getUnitField(actionId, (short) 2), xe, spriteY);

        short digt = itemTable2[currentPiece][3];
        int w = screenWidth - (xe + cellSprite.maxTileId);
        int valueX = xe + boardPanel.maxTileId + w / 2;
        int valueY = spriteY + boardPanel.maxTileFlag / 2;
        int labelId = 9;
        short value = digt;
        short maxValue = -1;
        // A piece whose column 3 is below 1 shows label 44 with column 1 as the value and column 2
        // as the maximum, drawn as "value-max". Otherwise it shows label 9 with the column 3
        // value.
        if (digt < 1) {
            labelId = 44;
            value = itemTable2[currentPiece][1];
            maxValue = itemTable2[currentPiece][2];
        }
        drawLabeledValue(graphics, (short) labelId, (short) 0, value, maxValue, valueX, valueY, true, '\0');

        // Collect the bonuses by modifier type
        short score = 0, durability = 0, hits = 0;
        short count = getUnitCount(actionId);
        for (short n = 0; n < count; n++) {
            short type = getUnitEntry(actionId, n, (short) 1);
            short amount = getUnitEntry(actionId, n, (short) 4);
            // Only modifier types 1, 7 and 13 are shown. If a type occurs more than once, the last
            // entry wins rather than being summed.
            switch (type) {
                case 1:
                    score = amount;
                    break;
                case 7:
                    durability = amount;
                    break;
                case 13:
                    hits = amount;
                    break;
                default:
                    break;
            }
        }

        // Draw stats block
        graphics.setFont(bodyFont);
        int lineHeight = bodyFont.getHeight();
        y = spriteY + boardPanel.maxTileFlag + lineHeight;
        drawLabeledValue(graphics, (short) 14, (short) 0, score, -1, viewX + col, y, true, '+');
        drawLabeledValue(graphics, (short) 50, (short) 0, durability, -1, col * 3, y, true, '+');
        y += lineHeight * 3 / 2;
        drawLabeledValue(graphics, (short) 168, (short) 0, hits, -1, col, y, true, '+');
        if (digt > 0) {
            drawLabeledValue(graphics, (short) 44, (short) 0, itemTable2[currentPiece][1], -1, 3 * col, y, true, '\0');
        }
        y += lineHeight;

        // Description, vertically centred in the remaining space
        short descriptionId = getUnitField(actionId, (short) 1);
        int freeHeight = screenHeight - y;
        if (descriptionId != 0) {
            textFormatter.readString(descriptionId, false, textBuffer);
            String description = textBuffer.toString();
            // Estimates the line count as text width / screen width + 1, each line 1.5 line
            // heights, then centres that block in the free height. A 300 pixel text on a 120 pixel
            // screen counts as 3 lines.
            int textY = y + (freeHeight / 2 - ((font2.stringWidth(description) / screenWidth + 1) * (lineHeight * 3 / 2) - lineHeight / 2) / 2);
            drawWrappedText(graphics, description, viewX, textY, screenWidth, height, bodyFont, -2518528, true);
        }
        autoSave = true;
    }

    /**
     * Draws "label [symbol]: [prefix]value[-type]", with the label in one colour and the value in
     * another. A negative type omits the "-type" part, so a value of 5 with prefix '+' reads
     * "Label: +5".
     */
    protected void drawLabeledValue(Graphics graphics, short header, short symbol, int flags, int type, int hz, int vt, boolean center, char prefix) {
        String str;
        int x, x2;

        logBuffer.setLength(0);
        // textBuffer is overwritten here and reused for the value text below, so callers must not
        // rely on its contents afterwards.
        textFormatter.readString(header, false, textBuffer);
        logBuffer.append((Object) textBuffer);
        if (symbol != 0) {
            logBuffer.append(' ');
            textFormatter.readString(symbol, false, textBuffer);
            logBuffer.append((Object) textBuffer);
        }
        logBuffer.append(':').append(' ');
        textBuffer.setLength(0);
        if (prefix != 0) {
            textBuffer.append(prefix);
        }
        textBuffer.append(flags);
        if (type >= 0)
            textBuffer.append('-').append(type);

        x = bodyFont.stringWidth(textBuffer.toString());
        x2 = bodyFont.stringWidth(str = logBuffer.toString());
        graphics.setFont(bodyFont);
        if (center) { // Centre label and value together around hz
            // Shifts the start left by half the combined width, so label and value together are
            // centred on hz.
            hz -= ((x + x2) >> 1);
        }
        graphics.setColor(-2518528);
        graphics.drawString(str, hz, vt, Graphics.TOP | Graphics.LEFT);
        hz += x2;
        graphics.setColor(-16733492);
        graphics.drawString(textBuffer.toString(), hz, vt, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Uses the shared static textBuffer and logBuffer as scratch space, so their previous contents
     * are lost and the method must not be called while they are in use elsewhere.
     */
    protected static int drawWrappedText(Graphics graphics, String str, int x, int y, int width, int yOffset, Font font, int rgb, boolean center) {
        graphics.setFont(font);
        graphics.setColor(rgb);
        final int depth = font.getHeight();
        int lineX = x;
        int lineY = y;
        final int len = str.length();

        textBuffer.setLength(0);
        logBuffer.setLength(0);
        for (int i = 0; i < len; i++) {
            boolean charTaken;
            // Collect the next word
            do {
                // The post-increment also consumes the space that ends a word. The i-- further
                // down undoes this so the space is handled once by the outer loop.
                final char c = str.charAt(i++);
                charTaken = (c != ' ');
                if (charTaken)
                    textBuffer.append(c);
            } while (charTaken && i < len);

            if (textBuffer.length() > 0) {
                int wordWidth = font.stringWidth(textBuffer.toString());
                // A word that would pass the right edge first flushes the words collected so far,
                // then starts a new line one and a half font heights lower.
                if (lineX + wordWidth > x + width) {
                    lineX = x;
                    int drawX = x;
                    int anchor = 0;
                    if (center) {
                        drawX = width / 2 + x;
                        anchor = Graphics.BASELINE | Graphics.HCENTER;
                    }
                    graphics.drawString(logBuffer.toString(), drawX, lineY + depth, anchor);
                    lineY += 3 * depth / 2;
                    logBuffer.setLength(0);
                }
                logBuffer.append((Object) textBuffer);
                lineX += wordWidth;
            }
            if (!charTaken) {
                // A space that does not fit moves to a new line without printing one. Spaces at
                // the start of a line add neither width nor text.
                int spaceWidth = font.charWidth(' ');
                if (lineX + spaceWidth > x + width) {
                    lineX = x;
                    lineY += depth * 3 / 2;
                }
                if (lineX != x) { // Skip white space at start of line
                    lineX += spaceWidth;
                    logBuffer.append(' ');
                }
                // Steps back over the space consumed in the word loop, because the for loop's own
                // i++ would otherwise skip the next character.
                i--;
            }
            textBuffer.setLength(0);
        }

        int drawX = x;
        int anchor = 0;
        if (center) {
            drawX = width / 2 + x;
            anchor = Graphics.BASELINE | Graphics.HCENTER;
        }
        // The last line is always drawn, even when it is empty. The returned lineY is the top of
        // that line, not the bottom of the text.
        graphics.drawString(logBuffer.toString(), drawX, lineY + depth, anchor);
        return lineY;
    }

}
