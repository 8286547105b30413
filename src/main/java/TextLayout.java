/*
 * Measures and draws text with a bitmap font whose glyphs are frames of a Layer, and uses the
 * canvas font for any character the table lacks; it also splits character arrays into
 * width-limited lines. read builds the character table from a stream and picks the renderer.
 * measureString or measureChars fill the shared static charInfo with glyph and width pairs, and
 * drawString and drawChars then consume those pairs. Because that buffer is static, a measure call
 * and the draw that follows it must not interleave with another instance's calls. The wrap methods
 * write start and length pairs into a caller's char array.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout
{
  Layer glyphRenderer;
  static int[] bounds = new int[4];
  /**
   * Layout: [0] is the layer index, [1] is the code count n, [2, 2+n) holds the character codes in
   * ascending order, and [2+n, 2+2n) holds the matching glyph frame ids.
   */
  char[] charData;
  /**
   * Height of frame 0 of the renderer; used for vertical anchoring.
   */
  int lineHeight;
  /**
   * Holds glyph id and width pairs from the last measure call; 64 entries fit 32 characters.
   */
  static short[] charInfo = new short[64];

  static int count = 0;
  static int lastGlyph;
  static int lastWidth;

  public static TextLayout read(DataInputStream in, Layer[] layers) throws Exception {
    int length = in.readShort() & 0xFFFF;
    if (length <= 0) {
      return null;
    }
    TextLayout layout = new TextLayout();
    layout.charData = new char[length];
    for (int i = 0; i < length; i++)
      layout.charData[i] = (char)(in.readShort() & 0xFFFF);
    // The renderer is set only when the first value indexes a non-null layer; otherwise
    // glyphRenderer stays null.
    if ((layers != null) && (layout.charData[0] < layers.length) && 
      (layers[layout.charData[0]] != null)) {
      layout.setRenderer(layers[layout.charData[0]]);
    }
    return layout;
  }

  public void setRenderer(Layer renderer) {
    glyphRenderer = renderer;
    renderer.getFrameBounds(bounds, 0, 0);
    lineHeight = (bounds[3] - bounds[1]);
  }

  // 二分查找字符对应的字形编号，找不到返回-1
  private int findGlyph(char theChar)
  {
    // The loop never tests index lower, so the first code is checked here. With n=3, codes
    // 'A','C','E' at 2..4: for 'E', cursor 3 holds 'C', so lower becomes 3, and cursor 4 matches,
    // giving charData[7]. For 'B', cursor 3 holds 'C', so upper becomes 3, cursor becomes 2, which
    // equals lower, and the result is -1.
    int lower = 2;
    int upper = lower + charData[1];

    if (charData[lower] == theChar) {
      lastGlyph = charData[(lower + charData[1])];
    } else {
      int cursor = lower + upper >> 1;
      lastGlyph = -1;
      while (cursor != lower) {
        int code = charData[cursor];
        if (code > theChar)
        {
          upper = cursor;
        } else if (code < theChar)
        {
          lower = cursor;
        } else {
          lastGlyph = charData[(cursor + charData[1])];
          break;
        }
        cursor = lower + upper >> 1;
      }
    }
    return lastGlyph;
  }

  public int charWidth(char theChar)
  {
    int id = findGlyph(theChar);
    if (id == -1)
      lastWidth = GameCanvas.font.charWidth(theChar);
    else {
      glyphRenderer.getFrameBounds(bounds, id, 0);
      lastWidth = (bounds[2] - bounds[0]);
    }
    return lastWidth;
  }

  public int measureChars(char[] data, int offset, int length)
  {
    int width = 0;
    count = 0;
    // The buffer is replaced with exactly 2*length entries; shorter runs reuse the current array,
    // which always has at least 64 entries.
    if (length > 32) {
      charInfo = new short[length << 1];
    }
    for (int i = 0; i < length; i++) {
      width += charWidth(data[offset + i]);
      charInfo[count++] = (short)lastGlyph;
      charInfo[count++] = (short)lastWidth;
    }
    return width;
  }

  public int measureString(String str) {
    int width = 0;
    count = 0;
    int length = str.length();
    if (length > 32) {
      charInfo = new short[length << 1];
    }
    for (int i = 0; i < length; i++) {
      width += charWidth(str.charAt(i));
      charInfo[count++] = (short)lastGlyph;
      charInfo[count++] = (short)lastWidth;
    }
    return width;
  }

  public void drawString(String str, Graphics g, int x, int y, int anchor) {
    int totalWidth = measureString(str);

    // Bits follow the Graphics anchors: 0x1 HCENTER, 0x8 RIGHT, 0x2 VCENTER, 0x20 BOTTOM. Vertical
    // shifts use lineHeight, not the font height.
    if ((anchor & 0x1) != 0)
      x -= (totalWidth >> 1);
    else if ((anchor & 0x8) != 0) {
      x -= totalWidth;
    }
    if ((anchor & 0x2) != 0)
      y -= (lineHeight >> 1);
    else if ((anchor & 0x20) != 0) {
      y -= lineHeight;
    }
    for (int i = 0; i < str.length() << 1; i += 2) {
      // A -1 glyph marks a fallback character, drawn in green with the canvas font; the cursor
      // then advances by the width that was stored for it.
      if (charInfo[i] == -1) {
        g.setColor(0x00ff00);
        g.drawChar(str.charAt(i >> 1), x, y, 0);
      } else {
        glyphRenderer.drawFrame(g, charInfo[i], x, y, false);
      }
      x += charInfo[(i + 1)];
    }
  }

  public void drawChars(char[] data, int offset, int length, Graphics g, int x, int y, int anchor)
  {
    int totalWidth = measureChars(data, offset, length);
    int i = 0;
    if ((anchor & 0x1) != 0)
      x -= (totalWidth >> 1);
    else if ((anchor & 0x8) != 0) {
      x -= totalWidth;
    }
    if ((anchor & 0x2) != 0)
      y -= (lineHeight >> 1);
    else if ((anchor & 0x20) != 0) {
      y -= lineHeight;
    }
    for (int j = offset; j < length + offset; j++) {
      // Here i walks charInfo in steps of two, so i>>1 is the index of the character within the
      // run.
      if (charInfo[i] == -1) {
        g.setColor(0x00ff00);
        g.drawChar(data[offset + (i >> 1)], x, y, 0);
        i++;
      } else {
        glyphRenderer.drawFrame(g, charInfo[(i++)], x, y, false);
      }
      x += charInfo[(i++)];
    }
  }

  /**
   * Writes pairs (start index, length) from splitData[splitOffset] on and returns the line count.
   * Positions are stored as char. For "ab\ncd" from 0: the pairs are (0,2) and (3,2), and the
   * method returns 2.
   */
  public static int wrapText(Font font, int lineWidth, char[] data, int startIndex, int length, char[] splitData, int splitOffset)
  {
    int index = splitOffset;
    int end = startIndex + length;
    int width = 0;
    int charWidth = 0;

    splitData[(index++)] = (char)startIndex;
    int i = startIndex;
    while (i < end) {
      char theChar = data[i];
      // A line break ends the current line. A '\r' followed by '\n' counts as one break because
      // the second character is skipped. A break at the very end opens no new line.
      if ((theChar == '\r') || (theChar == '\n')) {
        splitData[index] = (char)(i++ - splitData[(index - 1)]);
        index++;
        if (i < end) {
          char nextChar = data[i];
          if ((nextChar == '\n') && (nextChar != data[(i - 1)])) {
            i++;
          }
          splitData[(index++)] = (char)i;
          width = 0;
        }
      } else {
        charWidth = font.charWidth(theChar);
        width += charWidth;
        // The character that overflows starts the next line, so that line's width begins with its
        // width.
        if (width > lineWidth) {
          splitData[index] = (char)(i - splitData[(index - 1)]);
          index++;
          splitData[(index++)] = (char)i;
          width = charWidth;
        }
        i++;
      }
    }
    // An odd count means the last start still lacks its length, which is then measured to end.
    if (((index - splitOffset & 0x1) != 0)) {
      splitData[index] = (char)(end - splitData[(index - 1)]);
      index++;
    }
    return index - splitOffset >> 1;
  }

  /**
   * Works like wrapText, but splitChar is the only break character and no pairs of characters are
   * merged.
   */
  public static int wrapTextOnChar(Font font, int lineWidth, char splitChar, char[] data, int startIndex, int length, char[] splitData, int splitOffset)
  {
    int index = splitOffset;
    int end = startIndex + length;
    int width = 0;
    int charWidth = 0;

    splitData[(index++)] = (char)startIndex;
    int i = startIndex;
    while (i < end) {
      char theChar = data[i];
      if (theChar == splitChar) {
        splitData[index] = (char)(i++ - splitData[(index - 1)]);
        index++;
        if (i < end) {
          splitData[(index++)] = (char)i;
          width = 0;
        }
      } else {
        charWidth = font.charWidth(theChar);
        width += charWidth;
        if (width > lineWidth) {
          splitData[index] = (char)(i - splitData[(index - 1)]);
          index++;
          splitData[(index++)] = (char)i;
          width = charWidth;
        }
        i++;
      }
    }
    if (((index - splitOffset & 0x1) != 0)) {
      splitData[index] = (char)(end - splitData[(index - 1)]);
      index++;
    }
    return index - splitOffset >> 1;
  }
}
