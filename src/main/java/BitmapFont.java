/*
 * Renders text from a resource of byte-coded entries drawn with small stroke glyphs, and lets
 * callers rewrite spare entries and rows at run time. The constructor reads two resources:
 * loadTables builds entries (strings of glyph bytes) and rows (lists of entry indices), then
 * loadGlyphs reads the stroke shapes. Drawing runs from row to entry to glyph through drawRow,
 * drawBytes and drawGlyph. Each returns the pixel width it covered, and a null Graphics turns any
 * of them into a pure measurement. Rows place items 4 pixels apart, and wrapText and countLines
 * split them into 12-pixel lines through findBreak. The write methods fill the 30-byte entries and
 * 30-item rows reserved past the loaded data.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
  /**
   * Gap in pixels between consecutive glyphs within one entry, and after each digit in drawNumber.
   */
  public int charSpacing = 1;
  /**
   * Byte that introduces a colour or icon code inside an entry; stored as the value read from the
   * resource minus one.
   */
  public byte escapeCode;
  /**
   * Palette indexed by escape codes 0 to 7 in drawBytes and findRowColor.
   */
  public int[] colors;
  /**
   * Offset of each row's first item in rowItems; a row's items are entry indices, with -1 marking
   * an empty slot.
   */
  public short[] rowStart;
  public byte[] rowLengths;
  public short[] rowItems;
  public short rowCount;
  /**
   * Offset of each entry's bytes in charData; those bytes are glyph indices plus the special codes
   * handled by drawBytes.
   */
  public short[] charStart;
  public byte[] charLengths;
  public byte[] charData;
  public short charCount;
  public byte[] glyphWidths;
  /**
   * Per glyph, a stroke count followed by two bytes per stroke, as decoded by drawGlyph.
   */
  public byte[] glyphData;
  public short[] glyphStart;
  /**
   * Scratch buffer for number-to-digit conversion, shared by every instance; each constructor call
   * replaces it.
   */
  public static StringBuffer buffer;
  /**
   * Index in GameState.instance.images of the icon for escape code 8; codes up to 13 follow it.
   */
  public int iconBase;
  
  public BitmapFont(String path, int iconBase, int[] palette, int extraRows, int extraChars)
	    throws Exception
	  {
	    this.colors = palette;
	    this.iconBase = iconBase;
	    buffer = new StringBuffer(10);
	    // loadTables lets read errors reach the caller, while loadGlyphs swallows its own and
	    // leaves the glyph tables unset on failure.
	    loadTables(path, extraRows, extraChars);
	    loadGlyphs();
	  }
  
  private void loadTables(String path, int extraRows, int extraChars) throws Exception {
	    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
	    this.escapeCode = ((byte)(stream.readByte() - 1));
	    short charDataSize = stream.readShort();
	    short rowItemCount = stream.readShort();
	    
	    this.charCount = stream.readShort();
	    
	    int entryCount = this.charCount + extraChars;
	    // Loaded entries are packed back to back and each extra entry then gets 30 bytes, so 100
	    // data bytes and 2 extras give 160 bytes, with the extras starting at 100 and 130.
	    this.charData = new byte[charDataSize + extraChars * 30];
	    this.charStart = new short[entryCount];
	    this.charLengths = new byte[entryCount];
	    
	    short charOffset = 0;
	    int n;
	    for (n = 0; n < this.charCount; n++)
	    {
	      this.charStart[n] = charOffset;
	      this.charLengths[n] = stream.readByte();
	      for (int k = 0; k < this.charLengths[n]; k++) {
	        this.charData[(charOffset++)] = stream.readByte();
	      }
	    }
	    // reserve 30 writable bytes for each extra entry
	    for (; n < this.charCount + extraChars; n++)
	    {
	      this.charStart[n] = charOffset;
	      this.charLengths[n] = 30;
	      charOffset = (short)(charOffset + 30);
	    }
	    this.rowCount = stream.readShort();
	    
	    // n is reused here as the total row count, then reset to walk the rows.
	    n = this.rowCount + extraRows;
	    this.rowStart = new short[n];
	    this.rowLengths = new byte[n];
	    this.rowItems = new short[rowItemCount + extraRows * 30];
	    
	    short itemOffset = 0;
	    for (n = 0; n < this.rowCount; n++)
	    {
	      this.rowStart[n] = itemOffset;
	      
	      this.rowLengths[n] = ((byte)(stream.readByte() & 0xFF));
	      for (int k = 0; k < this.rowLengths[n]; k++) {
	        this.rowItems[(itemOffset++)] = stream.readShort();
	      }
	    }
	    // Extra rows get 30 slots each, all -1, so they draw and measure as empty until copyRow
	    // fills them.
	    for (; n < this.rowCount + extraRows; n++)
	    {
	      this.rowStart[n] = itemOffset;
	      this.rowLengths[n] = 30;
	      for (int k = 0; k < this.rowLengths[n]; k++) {
	        this.rowItems[(itemOffset++)] = -1;
	      }
	    }
	    stream.close();
	  }
  
  private void loadGlyphs()
  {
    try
    {
      // The glyph resource path is fixed, so every instance reads the same glyph shapes and only
      // the tables differ.
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/fnt"));
      
      short dataSize = stream.readShort();
      byte glyphCount = stream.readByte();
      this.glyphWidths = new byte[glyphCount];
      this.glyphData = new byte[dataSize];
      this.glyphStart = new short[glyphCount];
      
      short offset = 0;
      for (int i = 0; i < glyphCount; i++)
      {
        this.glyphStart[i] = offset;
        
        // low nibble: width - 1, high nibble: stroke count - 1
        int packed = stream.readByte() & 0xFF;
        this.glyphWidths[i] = ((byte)((packed & 0xF) + 1));
        
        int strokes = (packed >> 4) + 1;
        // The stroke count is stored ahead of the strokes so drawGlyph knows how many byte pairs
        // follow glyphStart.
        this.glyphData[(offset++)] = ((byte)strokes);
        for (int m = 0; m < strokes; m++)
        {
          this.glyphData[(offset++)] = stream.readByte();
          this.glyphData[(offset++)] = stream.readByte();
        }
      }
      stream.close();
    }
    catch (Exception e) {}
  }
  
  /**
   * Measures one entry without drawing; a negative index, the empty-slot marker in rows, measures
   * 0.
   */
  public final int getWidth(int index, int offset)
  {
    if (index < 0) {
      return 0;
    }
    return drawCharacter(null, index, offset, 0, 0);
  }
  
  /**
   * Measures a whole row with the same 4-pixel item gap used when drawing.
   */
  public final int getRowWidth(int row)
  {
    return measure(row, 0, this.rowLengths[row]);
  }
  
  private int measure(int row, int start, int end)
  {
    // Flag 4 is needed because drawRow measures through this method when aligning; without it each
    // measurement would recurse into another.
    return drawRow(null, row, start, 0, 0, end, 0, 0, 4);
  }
  
  /**
   * Draws items start to end-1 of row pos from left to right and returns their total width; offset
   * skips that many bytes of the first non-empty item only.
   */
  private int drawRow(Graphics g, int pos, int start, int color, int offset, int end, int x, int y, int flags)
  {
    int width;
    // flag 4 skips alignment, 8 aligns right, 1 centers
    if ((flags & 0x4) == 0)
    {
      width = measure(pos, start, end);
      if ((flags & 0x8) != 0) {
        x -= width;
      } else if ((flags & 0x1) != 0) {
        // Centring shifts one extra pixel left, so a 30-pixel row drawn at x 100 starts at 84.
        x -= width / 2 + 1;
      }
    }
    if (g != null) {
      // Colour is set once here; escape codes inside the items may change it later in the row.
      g.setColor(color);
    }
    width = 0;
    for (int k = start; k < end; k++) {
      // Slots holding -1 are skipped without adding a gap.
      if (this.rowItems[(this.rowStart[pos] + k)] >= 0)
      {
        if (width > 0) {
          width += 4;
        }
        int itemWidth = drawCharacter(g, this.rowItems[(this.rowStart[pos] + k)], offset, x + width, y);
        // An item after the first position that draws nothing gives back the gap added before it,
        // so empty entries take no space.
        if ((itemWidth <= 0) && (k != start)) {
          width -= 4;
        }
        width += itemWidth;
        offset = 0;
      }
    }
    return width;
  }
  
  /**
   * Draws entry index from byte offset to its end at x, y and returns the width; a null Graphics
   * only measures.
   */
  public final int drawCharacter(Graphics g, int index, int offset, int x, int y)
  {
    return drawBytes(g, this.charData, this.charStart[index] + offset, this.charStart[index] + this.charLengths[index], x, y);
  }
  
  /**
   * Walks data from start to end-1 with the pen at width. 127 is a 4-pixel space, the escape code
   * takes the next byte as a colour or icon code, 126 ends the entry early, and any other byte is
   * a glyph index. An escape code in the last byte has no code after it and is ignored.
   */
  private int drawBytes(Graphics g, byte[] data, int start, int end, int x, int y)
  {
    int width = 0;
    for (int p = start; p < end; p++)
    {
      byte b;
      if ((b = data[p]) == 127)
      {
        width += 4;
      }
      else if (b == this.escapeCode)
      {
        // escape: codes below 8 pick a colour, 8..13 draw an icon
        if (p + 1 < end)
        {
          if ((b = data[(++p)]) < 8)
          {
            if (g != null) {
              g.setColor(this.colors[b]);
            }
          }
          else if (b < 14)
          {
            if (g != null)
            {
              int clipX = g.getClipX();
              int clipY = g.getClipY();
              int clipWidth = g.getClipWidth();
              int clipHeight = g.getClipHeight();
              // The clip is narrowed to a 24-pixel square at the pen so only that part of the icon
              // image shows, then restored for the caller.
              g.setClip(x + width, y, 24, 24);
              // Anchor 20 is Graphics.TOP | Graphics.LEFT; the icon sits one pixel above the text
              // line.
              g.drawImage(GameState.instance.images[(this.iconBase + (b - 8))], x + width, y - 1, 20);
              g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // Icons advance the pen 12 pixels, also when only measuring.
            width += 12;
          }
        }
      }
      else
      {
        if (b == 126) {
          break;
        }
        // Spacing goes only between glyphs, so three glyphs of width 5 with spacing 1 measure 17.
        if (width > 0) {
          width += this.charSpacing;
        }
        width += drawGlyph(g, x + width, y, b);
      }
    }
    return width;
  }
  
  private int getGlyphWidth(int glyph)
  {
    return this.glyphWidths[glyph];
  }
  
  /**
   * Each stroke is a line one pixel thick: the first byte holds x in its high nibble and y in its
   * low nibble, the second holds length minus one shifted left once, with bit 0 choosing vertical
   * (1) or horizontal (0). Bytes 0x23 and 0x07 fill a 1 by 4 rectangle at x+2, y+3.
   */
  private int drawGlyph(Graphics g, int x, int y, int glyph)
  {
    if (glyph == 127) {
      return 4;
    }
    if (g != null) {
      for (int i = 0; i < this.glyphData[this.glyphStart[glyph]]; i++)
      {
        int strokeX = (this.glyphData[(this.glyphStart[glyph] + i * 2 + 1)] & 0xFF) >> 4;
        int strokeY = this.glyphData[(this.glyphStart[glyph] + i * 2 + 1)] & 0xF;
        int length = this.glyphData[(this.glyphStart[glyph] + i * 2 + 2)] >> 1;
        if ((this.glyphData[(this.glyphStart[glyph] + i * 2 + 2)] & 0x1) == 0) {
          g.fillRect(x + strokeX, y + strokeY, length + 1, 1);
        } else {
          g.fillRect(x + strokeX, y + strokeY, 1, length + 1);
        }
      }
    }
    // The advance is the stored width even when nothing is drawn.
    return this.glyphWidths[glyph];
  }
  
  /**
   * Draws a whole row with the given alignment flags and starting colour.
   */
  public final int drawRowFlags(Graphics g, int pos, int x, int y, int flags, int color)
  {
    return drawRow(g, pos, 0, color, 0, this.rowLengths[pos], x, y, flags);
  }
  
  /**
   * Draws value as glyphs 0 to 9 for its digits, optionally preceded by glyph 10, or glyph 11 for
   * negatives, and returns the drawn width. align 4 draws at x, 8 ends the number at x and 1
   * centres it on x.
   */
  public final int drawNumber(Graphics g, int value, int x, int y, int align, boolean showSign, int color)
  {
    // The shared buffer is cleared first because other calls leave their digits in it.
    buffer.delete(0, buffer.length());
    buffer.append(String.valueOf(Math.abs(value)));
    
    int signGlyph = 10;
    if (value < 0) {
      signGlyph = 11;
    }
    int width = 0;
    if (align != 4)
    {
      if (showSign)
      {
        width += getGlyphWidth(signGlyph) + this.charSpacing;
      }
      for (int k = 0; k < buffer.length(); k++) {
        width += getGlyphWidth(buffer.charAt(k) - '0') + this.charSpacing;
      }
      // The loop adds spacing after every glyph, so one is taken back; 42 with glyph widths 4 and
      // 2 at 5 and 4 pixels and spacing 1 gives 10.
      width -= this.charSpacing;
      if (align == 8) {
        x -= width;
      } else if (align == 1) {
        // Unlike drawRow, centring here does not shift an extra pixel.
        x -= width / 2;
      }
    }
    int drawn = 0;
    if (g != null) {
      g.setColor(color);
    }
    if (showSign)
    {
      drawn += drawGlyph(g, x, y, signGlyph);
      drawn += this.charSpacing;
    }
    for (int k = 0; k < buffer.length(); k++)
    {
      drawn += drawGlyph(g, x + drawn, y, buffer.charAt(k) - '0');
      drawn += this.charSpacing;
    }
    drawn -= this.charSpacing;
    return drawn;
  }
  
  /**
   * Scans entry pos from its last byte back for the final escape colour code and returns that
   * palette colour, or -1 if the entry sets none.
   */
  private int findRowColor(int pos)
  {
    short start = this.charStart[pos];
    byte length;
    for (int p = (length = this.charLengths[pos]) - 1; p >= 0; p--) {
      if ((this.charData[(start + p)] == this.escapeCode) && (p + 1 < length) && (this.charData[(start + p + 1)] < 8))
      {
    	 return this.colors[this.charData[(start + p + 1)]];
      }
    }
    return -1;
  }
  
  public final short wrapText(Graphics g, int pos, int start, int x, int y, int maxWidth, int maxHeight, int flags, int color)
  {
    int lineY = 0;
    int startColor = color;
    int lineColor = 0xFFFFFF;
    int itemColor;
    // continue with the last colour set before the start position
    for (int p = start - 1; p >= 0; p--)
    {
      // Empty slots and entries without a colour code yield -1, and the scan continues further
      // back.
      itemColor = this.rowItems[(this.rowStart[pos] + p)] < 0 ? -1 : findRowColor(this.rowItems[(this.rowStart[pos] + p)]);
      if (itemColor >= 0) {
        startColor = itemColor;
        break;
      }
    }
    if (g != null) {
      g.setColor(startColor);
    }
    int end;
    do
    {
      if (lineY > maxHeight) {
        return (short)start;
      }
      end = findBreak(pos, start, maxWidth);
      if (g != null) {
        // Reading the current colour carries any colour set by escape codes on the previous line
        // onto the next.
        lineColor = g.getColor();
      }
      drawRow(g, pos, start, lineColor, 0, end, x, y + lineY, flags);
      
      start = end;lineY += 12;
    } while (end < this.rowLengths[pos]);
    return -1;
  }
  
  /**
   * Returns the index of the first item that does not fit on a line beginning at item start,
   * counting 4 pixels between items. With maxWidth 50 and items 20 wide, the sum is 44 after two
   * items and 68 after three, so it returns start + 2. If the first item alone is too wide it
   * returns start.
   */
  public final int findBreak(int pos, int start, int maxWidth)
  {
    int width = 0;
    int k;
    for (k = start; k < this.rowLengths[pos]; k++)
    {
      if (k != start) {
        width += 4;
      }
      // An empty slot still adds the 4-pixel gap here, unlike in drawRow.
      width += getWidth(this.rowItems[(this.rowStart[pos] + k)], 0);
      if (width > maxWidth) {
        break;
      }
      // an item ending with the escape code forces a line break
      if ((k > start) && (this.rowItems[(this.rowStart[pos] + k - 1)] >= 0))
      {
        int item = this.rowItems[(this.rowStart[pos] + k - 1)];
        if (this.charData[(this.charStart[item] + this.charLengths[item] - 1)] == this.escapeCode) {
          break;
        }
      }
    }
    return k;
  }
  
  /**
   * Counts the lines wrapText would need for the whole row; it stops when findBreak makes no
   * progress, so an item wider than maxWidth ends the count instead of looping.
   */
  public final int countLines(int pos, int maxWidth)
  {
    int lines = 0;
    int next = 0;
    int previous = 0;
    while (next < this.rowLengths[pos])
    {
      next = findBreak(pos, next, maxWidth);
      if (next == previous) {
        break;
      }
      previous = next;
      lines++;
    }
    return lines;
  }
  
  /**
   * Writes value's digits into entry pos from offset as glyph indices, preceded by glyph 11 or 10
   * when showSign is set, then the terminator; digits past the entry's capacity are dropped. The
   * return counts digits, sign and terminator whether or not they fit: -7 with a sign writes 11, 7
   * and the terminator and returns 3.
   */
  public final int writeNumber(int pos, int offset, int value, boolean showSign, byte terminator)
  {
    short base = this.charStart[pos];
    if (showSign)
    {
      if (value < 0) {
        this.charData[(base + offset)] = 11;
      } else {
        this.charData[(base + offset)] = 10;
      }
      offset++;
    }
    buffer.delete(0, buffer.length());
    buffer.append(Math.abs(value));
    int p;
    for (p = 0; (p < buffer.length()) && (offset + p < this.charLengths[pos]); p++) {
      this.charData[(base + offset + p)] = ((byte)(buffer.charAt(p) - '0'));
    }
    // The terminator is written just past the digits, unless the digits fill the entry.
    if (offset + p < this.charLengths[pos]) {
      this.charData[(base + offset + p)] = terminator;
    }
    
    return buffer.length() + (showSign ? 2 : 1);
  }
  
  /**
   * Copies the entries of row into entry target from offset, putting byte 127 after each, and
   * returns the index just past the terminator, which overwrites the last 127. Items of lengths 3
   * and 2 from offset 0 fill 0-2, a 127 at 3, then 4-5, and the terminator at 6, returning 7.
   */
  public final int writeRow(int row, int target, int offset, byte terminator)
  {
    // p starts at -1 so the first item begins at offset itself; each later item begins one past
    // the previous separator.
    int p = -1;
    for (int q = 0; (q < this.rowLengths[row]) && (offset + p + 1 < this.charLengths[target]); q++)
    {
      int r = this.rowItems[(this.rowStart[row] + q)];
      offset += p + 1;
      p = 0;
      // Each item is copied up to its own length and stops one byte short of the target's capacity,
      // followed by a 127 space separator; items that no longer fit are left out.
      while ((p < this.charLengths[r]) && (offset + p < this.charLengths[target] - 1))
      {
        this.charData[(this.charStart[target] + offset + p)] = this.charData[(this.charStart[r] + p)];
        p++;
      }
      this.charData[(this.charStart[target] + offset + p)] = 127;
    }
    this.charData[(this.charStart[target] + offset + p)] = terminator;
    return offset + p + 1;
  }
  
  /**
   * Copies item indices from row source into row target up to the shorter length and marks
   * target's remaining slots -1, so items left from an earlier, longer copy disappear.
   */
  public final void copyRow(int source, int target)
  {
    int p;
    for (p = 0; (p < this.rowLengths[source]) && (p < this.rowLengths[target]); p++) {
      this.rowItems[(this.rowStart[target] + p)] = this.rowItems[(this.rowStart[source] + p)];
    }
    for (; p < this.rowLengths[target]; p++) {
      this.rowItems[(this.rowStart[target] + p)] = -1;
    }
  }
  
  /**
   * Writes count copies of b from offset into entry pos, then the terminator; if the entry fills
   * first it returns without writing a terminator.
   */
  public final void fillRow(int pos, byte b, int offset, int count, byte terminator)
  {
    int p;
    for (p = 0; p < count; p++)
    {
      if (offset + p >= this.charLengths[pos]) {
        return;
      }
      this.charData[(this.charStart[pos] + offset + p)] = b;
    }
    this.charData[(this.charStart[pos] + offset + p)] = terminator;
  }
  
  /**
   * Writes text into the entry referenced by slot item of row pos: digits become glyph indices 0
   * to 9 and every other character becomes 50. Copying stops one byte before capacity, keeping
   * room for the terminator.
   */
  public final void writeText(String text, int pos, int item, int offset, byte terminator)
  {
    short entry = this.rowItems[(this.rowStart[pos] + item)];
    int q;
    for (q = 0; (q < text.length()) && (offset + q < this.charLengths[entry] - 1); q++)
    {
      char c = text.charAt(q);
      byte b = 50;
      if ((c >= '0') && (c <= '9')) {
        b = (byte)(c - '0');
      }
      this.charData[(this.charStart[entry] + offset + q)] = b;
    }
    this.charData[(this.charStart[entry] + offset + q)] = terminator;
  }
}
