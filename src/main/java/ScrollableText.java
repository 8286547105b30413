import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The list model the menus fill: items of text, each with a row of int cells, inside a bounding
 * rectangle. Nothing draws it; it keeps what it is given.
 */
public class ScrollableText {

   int lineSpacing;

   boolean centerWhenSmall;

   TextLayout customFont;

   int count;

   int selected;

   int[] bounds = new int[4];

   int boundsFlags;

   int alignment;

   char fillChar;

   Vector items;

   int[][] cells;

   public ScrollableText(int capacity, int cellsPerItem, Font font) {
      lineSpacing = font.getHeight();
      items = new Vector(capacity);
      cells = new int[capacity][cellsPerItem];
   }

   public void setBounds(int x, int y, int w, int h, int flags) {
      bounds[0] = x;
      bounds[1] = y;
      bounds[2] = w;
      bounds[3] = h;
      boundsFlags = flags;
   }

   public void setBoundsFrom(int[] rect, int flags) {
      setBounds(rect[0], rect[1], rect[2], rect[3], flags);
   }

   public void reset() {
      items.removeAllElements();
      count = 0;
      selected = 0;
   }

   public void setAlignment(int alignment) {
      this.alignment = alignment;
   }

   public void setFillChar(char fillChar) {
      this.fillChar = fillChar;
   }

   public void addItem(String text) {
      items.addElement(text);
      count++;
   }

   public void setCell(int item, int cell, int value) {
      cells[item][cell] = value;
   }

   public int cellOfSelected(int cell) {
      return cells[selected][cell];
   }
}
