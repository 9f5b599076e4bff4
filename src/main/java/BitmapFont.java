import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont
{
  public int charSpacing = 1;
  public byte escapeCode;
  public int[] colors;
  public short[] rowStart;
  public byte[] rowLengths;
  public short[] rowItems;
  public short rowCount;
  public short[] charStart;
  public byte[] charLengths;
  public byte[] charData;
  public short charCount;
  public byte[] glyphWidths;
  public byte[] glyphData;
  public short[] glyphStart;
  public static StringBuffer buffer;
  public int extra;
  
  public BitmapFont(String path, int iconBase, int[] palette, int extraRows, int extraChars)
	    throws Exception
	  {
	    this.colors = palette;
	    this.extra = iconBase;
	    buffer = new StringBuffer(10);
	    loadTables(path, extraRows, extraChars);
	    loadGlyphs();
	  }
  
  private void loadTables(String path, int extraRows, int extraChars) throws Exception {
	    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
	    // The stored escape byte is one above the value compared against in the text data.
	    this.escapeCode = ((byte)(stream.readByte() - 1));
	    short s1 = stream.readShort();
	    short s2 = stream.readShort();
	    
	    this.charCount = stream.readShort();
	    
	    int i = this.charCount + extraChars;
	    // Extra entries get 30 bytes each after the loaded data, so runtime text can be written
	    // without reallocating.
	    this.charData = new byte[s1 + extraChars * 30];
	    this.charStart = new short[i];
	    this.charLengths = new byte[i];
	    
	    short s3 = 0;
	    int n;
	    for (n = 0; n < this.charCount; n++)
	    {
	      this.charStart[n] = s3;
	      this.charLengths[n] = stream.readByte();
	      for (int i1 = 0; i1 < this.charLengths[n]; i1++) {
	        this.charData[(s3++)] = stream.readByte();
	      }
	    }
	    // reserve 30 writable bytes for each extra entry
	    for (; n < this.charCount + extraChars; n++)
	    {
	      this.charStart[n] = s3;
	      this.charLengths[n] = 30;
	      s3 = (short)(s3 + 30);
	    }
	    this.rowCount = stream.readShort();
	    
	    n = this.rowCount + extraRows;
	    this.rowStart = new short[n];
	    this.rowLengths = new byte[n];
	    this.rowItems = new short[s2 + extraRows * 30];
	    
	    short s4 = 0;
	    for (n = 0; n < this.rowCount; n++)
	    {
	      this.rowStart[n] = s4;
	      
	      // The mask is lost again by the byte cast, so a stored length above 127 reads back
	      // negative and its row loop runs zero times.
	      this.rowLengths[n] = ((byte)(stream.readByte() & 0xFF));
	      for (int i2 = 0; i2 < this.rowLengths[n]; i2++) {
	        this.rowItems[(s4++)] = stream.readShort();
	      }
	    }
	    // Extra rows start filled with -1, which drawRow and the width code skip as empty slots.
	    for (; n < this.rowCount + extraRows; n++)
	    {
	      this.rowStart[n] = s4;
	      this.rowLengths[n] = 30;
	      for (int i3 = 0; i3 < this.rowLengths[n]; i3++) {
	        this.rowItems[(s4++)] = -1;
	      }
	    }
	    stream.close();
	  }
  
  private void loadGlyphs()
  {
    try
    {
      // Any read failure here is swallowed, leaving the glyph tables null or partly filled.
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/fnt"));
      
      short s = stream.readShort();
      byte b = stream.readByte();
      this.glyphWidths = new byte[b];
      this.glyphData = new byte[s];
      this.glyphStart = new short[b];
      
      short s1 = 0;
      for (int i = 0; i < b; i++)
      {
        this.glyphStart[i] = s1;
        
        // low nibble: width - 1, high nibble: stroke count - 1
        int j = stream.readByte() & 0xFF;
        this.glyphWidths[i] = ((byte)((j & 0xF) + 1));
        
        // Each stroke takes two bytes after the count byte, so a glyph with k strokes occupies 1 +
        // 2k bytes.
        int k = (j >> 4) + 1;
        this.glyphData[(s1++)] = ((byte)k);
        for (int m = 0; m < k; m++)
        {
          this.glyphData[(s1++)] = stream.readByte();
          this.glyphData[(s1++)] = stream.readByte();
        }
      }
      stream.close();
    }
    catch (Exception e) {}
  }
  
  public final int getWidth(int index, int offset)
  {
    if (index < 0) {
      return 0;
    }
    // A null Graphics makes the draw pass only measure and return the width.
    return drawCharacter(null, index, offset, 0, 0);
  }
  
  public final int getRowWidth(int row)
  {
    return measure(row, 0, this.rowLengths[row]);
  }
  
  private int measure(int row, int start, int end)
  {
    return drawRow(null, row, start, 0, 0, end, 0, 0, 4);
  }
  
  private int drawRow(Graphics g, int pos, int start, int color, int offset, int end, int x, int y, int flags)
  {
    int j;
    // flag 4 skips alignment, 8 aligns right, 1 centers
    if ((flags & 0x4) == 0)
    {
      j = measure(pos, start, end);
      if ((flags & 0x8) != 0) {
        x -= j;
      } else if ((flags & 0x1) != 0) {
        // Centering shifts left by half the width plus one pixel, so a width of 20 moves x left by
        // 11.
        x -= j / 2 + 1;
      }
    }
    if (g != null) {
      g.setColor(color);
    }
    j = 0;
    for (int k = start; k < end; k++) {
      // Negative items are empty slots and add neither width nor the 4-pixel gap.
      if (this.rowItems[(this.rowStart[pos] + k)] >= 0)
      {
        if (j > 0) {
          j += 4;
        }
        int m = drawCharacter(g, this.rowItems[(this.rowStart[pos] + k)], offset, x + j, y);
        // A zero-width item after the first one takes back the gap added before it, so empty items
        // leave no double gaps.
        if ((m <= 0) && (k != start)) {
          j -= 4;
        }
        j += m;
        // The offset applies only to the first drawn item of the row.
        offset = 0;
      }
    }
    return j;
  }
  
  public final int drawCharacter(Graphics g, int index, int offset, int x, int y)
  {
    return drawBytes(g, this.charData, this.charStart[index] + offset, this.charStart[index] + this.charLengths[index], x, y);
  }
  
  private int drawBytes(Graphics g, byte[] bs, int i, int j, int k, int l)
  {
    int i1 = 0;
    for (int i2 = i; i2 < j; i2++)
    {
      byte b;
      // Byte 127 is a fixed 4-pixel space drawn without a glyph lookup.
      if ((b = bs[i2]) == 127)
      {
        i1 += 4;
      }
      else if (b == this.escapeCode)
      {
        // escape: codes below 8 pick a colour, 8..13 draw an icon
        if (i2 + 1 < j)
        {
          if ((b = bs[(++i2)]) < 8)
          {
            if (g != null) {
              g.setColor(this.colors[b]);
            }
          }
          else if (b < 14)
          {
            if (g != null)
            {
              int i3 = g.getClipX();
              int i4 = g.getClipY();
              int i5 = g.getClipWidth();
              int i6 = g.getClipHeight();
              // Icons are clipped to a 24x24 box and the old clip is restored afterwards, but they
              // advance only 12 pixels.
              g.setClip(k + i1, l, 24, 24);
              g.drawImage(GameState.instance.images[(this.extra + (b - 8))], k + i1, l - 1, 20);
              g.setClip(i3, i4, i5, i6);
            }
            i1 += 12;
          }
        }
      }
      else
      {
        if (b == 126) {
          // Byte 126 ends the text early, before the stored length runs out.
          break;
        }
        if (i1 > 0) {
          i1 += this.charSpacing;
        }
        i1 += drawGlyph(g, k + i1, l, b);
      }
    }
    return i1;
  }
  
  private int getGlyphWidth(int glyph)
  {
    return this.glyphWidths[glyph];
  }
  
  private int drawGlyph(Graphics g, int x, int y, int glyph)
  {
    if (glyph == 127) {
      return 4;
    }
    if (g != null) {
      for (int i = 0; i < this.glyphData[this.glyphStart[glyph]]; i++)
      {
        // Stroke byte one holds x in its high nibble and y in its low nibble; byte two holds the
        // length minus one shifted left by 1, with bit 0 picking vertical over horizontal.
        int j = (this.glyphData[(this.glyphStart[glyph] + i * 2 + 1)] & 0xFF) >> 4;
        int k = this.glyphData[(this.glyphStart[glyph] + i * 2 + 1)] & 0xF;
        int l = this.glyphData[(this.glyphStart[glyph] + i * 2 + 2)] >> 1;
        if ((this.glyphData[(this.glyphStart[glyph] + i * 2 + 2)] & 0x1) == 0) {
          g.fillRect(x + j, y + k, l + 1, 1);
        } else {
          g.fillRect(x + j, y + k, 1, l + 1);
        }
      }
    }
    return this.glyphWidths[glyph];
  }
  
  public final int drawRowFlags(Graphics g, int pos, int x, int y, int flags, int color)
  {
    return drawRow(g, pos, 0, color, 0, this.rowLengths[pos], x, y, flags);
  }
  
  public final int drawNumber(Graphics g, int value, int x, int y, int align, boolean showSign, int color)
  {
    buffer.delete(0, buffer.length());
    buffer.append(String.valueOf(Math.abs(value)));
    
    // Glyph 10 is the plus sign and glyph 11 the minus sign, as writeNumber also uses them.
    int i = 10;
    if (value < 0) {
      i = 11;
    }
    int j = 0;
    // Align 4 skips measuring; 8 aligns right and 1 centers, as in drawRow.
    if (align != 4)
    {
      if (showSign)
      {
        j += getGlyphWidth(i) + this.charSpacing;
      }
      for (int k = 0; k < buffer.length(); k++) {
        j += getGlyphWidth(buffer.charAt(k) - '0') + this.charSpacing;
      }
      // Spacing is added after every glyph, so the trailing one is taken back.
      j -= this.charSpacing;
      if (align == 8) {
        x -= j;
      } else if (align == 1) {
        x -= j / 2;
      }
    }
    int l = 0;
    if (g != null) {
      g.setColor(color);
    }
    if (showSign)
    {
      l += drawGlyph(g, x + 0, y, i);
      l += this.charSpacing;
    }
    for (int k = 0; k < buffer.length(); k++)
    {
      l += drawGlyph(g, x + l, y, buffer.charAt(k) - '0');
      l += this.charSpacing;
    }
    l -= this.charSpacing;
    return l;
  }
  
  /**
   * Returns the colour of the last colour escape in the entry, or -1 if it has none.
   */
  private int findRowColor(int pos)
  {
    short s1 = this.charStart[pos];
    byte b2;
    for (int p = (b2 = this.charLengths[pos]) - 1; p >= 0; p--) {
      if ((this.charData[(s1 + p)] == this.escapeCode) && (p + 1 < b2) && (this.charData[(s1 + p + 1)] < 8))
      {
    	 return this.colors[this.charData[(s1 + p + 1)]];
      }
    }
    return -1;
  }
  
  public final short wrapText(Graphics g, int pos, int start, int x, int y, int maxWidth, int maxHeight, int flags, int color)
  {
    int i = 0;
    int j = color;
    int k = 0xFFFFFF;
    int m;
    // continue with the last colour set before the start position
    for (int p = start - 1; p >= 0; p--)
    {
      m = this.rowItems[(this.rowStart[pos] + p)] < 0 ? -1 : findRowColor(this.rowItems[(this.rowStart[pos] + p)]);
      if (m >= 0) {
        j = m;
        break;
      }
    }
    if (g != null) {
      g.setColor(j);
    }
    int n;
    do
    {
      // When the next line would pass maxHeight, the item index to resume from is returned; -1
      // means the whole row fit.
      if (i > maxHeight) {
        return (short)start;
      }
      n = findBreak(pos, start, maxWidth);
      if (g != null) {
        k = g.getColor();
      }
      drawRow(g, pos, start, k, 0, n, x, y + i, flags);
      
      // Lines are 12 pixels apart.
      start = n;i += 12;
    } while (n < this.rowLengths[pos]);
    return -1;
  }
  
  public final int findBreak(int pos, int start, int maxWidth)
  {
    int j = 0;
    int k;
    for (k = start; k < this.rowLengths[pos]; k++)
    {
      if (k != start) {
        j += 4;
      }
      j += getWidth(this.rowItems[(this.rowStart[pos] + k)], 0);
      // The item that overflows is not consumed, so the line ends before it; if even the first
      // item is too wide, k equals start.
      if (j > maxWidth) {
        break;
      }
      // an item ending with the escape code forces a line break
      if ((k > start) && (this.rowItems[(this.rowStart[pos] + k - 1)] >= 0))
      {
        int l = this.rowItems[(this.rowStart[pos] + k - 1)];
        if (this.charData[(this.charStart[l] + this.charLengths[l] - 1)] == this.escapeCode) {
          break;
        }
      }
    }
    return k;
  }
  
  public final int countLines(int pos, int maxWidth)
  {
    int i = 0;
    int k = 0;
    int l = 0;
    while (k < this.rowLengths[pos])
    {
      k = findBreak(pos, k, maxWidth);
      // No progress means a single item is wider than maxWidth; counting stops rather than looping
      // forever.
      if (k == l) {
        break;
      }
      l = k;
      i++;
    }
    return i;
  }
  
  public final int writeNumber(int pos, int offset, int value, boolean showSign, byte terminator)
  {
    short s1 = this.charStart[pos];
    if (showSign)
    {
      if (value < 0) {
        this.charData[(s1 + offset)] = 11;
      } else {
        this.charData[(s1 + offset)] = 10;
      }
      offset++;
    }
    buffer.delete(0, buffer.length());
    buffer.append(Math.abs(value));
    int p;
    for (p = 0; (p < buffer.length()) && (offset + p < this.charLengths[pos]); p++) {
      this.charData[(s1 + offset + p)] = ((byte)(buffer.charAt(p) - '0'));
    }
    // The terminator is written just past the digits, unless the digits fill the entry.
    if (offset + p < this.charLengths[pos]) {
      this.charData[(s1 + offset + p)] = terminator;
    }
    
    // The count includes the terminator and, when showSign is set, the sign, even when digits were
    // cut off.
    return buffer.length() + (showSign ? 2 : 1);
  }
  
  public final int writeRow(int row, int target, int offset, byte terminator)
  {
    int p = -1;
    for (int q = 0; (q < this.rowLengths[row]) && (offset + p + 1 < this.charLengths[target]); q++)
    {
      int r = this.rowItems[(this.rowStart[row] + q)];
      // Moves past the previous item and its separator; p starts at -1 so the first item lands at
      // the given offset.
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
    // The terminator is written only if every byte fit, because running out of room returns early.
    this.charData[(this.charStart[pos] + offset + p)] = terminator;
  }
  
  public final void writeText(String text, int pos, int item, int offset, byte terminator)
  {
    short s1 = this.rowItems[(this.rowStart[pos] + item)];
    int q;
    // One byte is kept free for the terminator.
    for (q = 0; (q < text.length()) && (offset + q < this.charLengths[s1] - 1); q++)
    {
      char c = text.charAt(q);
      // Byte 50 is used for any character that is not a digit.
      byte b = 50;
      if ((c >= '0') && (c <= '9')) {
        b = (byte)(c - '0');
      }
      this.charData[(this.charStart[s1] + offset + q)] = b;
    }
    this.charData[(this.charStart[s1] + offset + q)] = terminator;
  }
}
