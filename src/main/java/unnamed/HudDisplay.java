package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The UI helper shared by the menus and the match: the fonts, the soft-key bar at the bottom of the
 * screen, the key state that GameCanvas latches once per frame, the scrolling text box and the
 * text and box drawing. Key bits: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16, keypad digit d
 * 1 << (d + 7) (0 = 0x80 ... 9 = 0x10000), star 0x20000, pound 0x40000.
 */
final class HudDisplay {
   /** The direction keys: the four arrows and the digits 1-4 and 6-9. */
   static final int DIRECTION_KEYS = 0x1EF0F;

   static BitmapFont textFont;
   static BitmapFont headerFont;
   static BitmapFont promptFont;

   /** Height of the soft-key bar along the bottom of the screen. */
   static int lineHeight;
   /** The label id shown on the left (0) and right (1) soft key; 0 = none. */
   static int[] softKeyLayout = new int[2];
   /** Where the two soft-key labels are drawn. */
   static Rect[] softKeyRects;
   /** The screen above the soft-key bar. */
   static Rect menuPanelRect;
   /** The area of a full-screen text page (help, about, the sound prompt). */
   static Rect textBoxRect;
   /** Set when the next paint must start from a cleared screen; GameMain's draw clears it. */
   static boolean fullRepaint;

   /** A soft key was pressed since the last frame, and the label it showed. */
   static boolean softKeyPressed;
   static int pressedSoftKey;
   /** A key was pressed (or a held direction key repeated) since the last frame. */
   static boolean inputActive;
   /** The keys of those presses, and the direction keys among them. */
   static int buttonBits;
   static int directionKeys;
   /** The keys held down now. */
   static int heldKeys;
   /** A key was released since the last frame, and that key's bit. */
   static boolean hasKeyEvent;
   static int keyCode;
   /** When the repeating direction key went down and when it last repeated; 0 = no repeat. */
   static long keyDownTime;
   static long keyRepeatTime;

   /** The text of the text box: a help page, a prompt or a match message. */
   static TextBuffer messageBuffer = new TextBuffer(512);

   private static TextBuffer idText = new TextBuffer(64);
   private static BitmapFont boxFont;
   private static Rect boxRect = new Rect();
   private static int boxAnchor;
   /** The box is a full text page (laid out in textBoxRect), cleared before it is painted. */
   private static boolean page;
   private static boolean scrolled;
   private static int[] lineStarts = new int[16];
   private static int[] lineLengths = new int[16];
   private static int lineCount;
   private static int laidOutLength;
   private static int topLine;

   /** Creates the fonts and the screen areas once; every later call does nothing. */
   static void init() {
      if (textFont != null) {
         return;
      }

      textFont = new BitmapFont(Font.SIZE_MEDIUM);
      headerFont = new BitmapFont(Font.SIZE_LARGE);
      promptFont = new BitmapFont(Font.SIZE_LARGE);
      int width = GameEngine.screen.getWidth();
      int height = GameEngine.screen.getHeight();
      lineHeight = textFont.getHeight() + 2;
      menuPanelRect = new Rect();
      menuPanelRect.set(0, 0, width, height - lineHeight);
      textBoxRect = new Rect();
      textBoxRect.set(menuPanelRect);
      softKeyRects = new Rect[2];
      softKeyRects[0] = new Rect();
      softKeyRects[0].set(2, height - lineHeight, width / 2 - 2, lineHeight);
      softKeyRects[1] = new Rect();
      softKeyRects[1].set(width / 2, height - lineHeight, width / 2 - 2, lineHeight);
   }

   /** Shows label on a soft key: kind OK (4) goes left, BACK, CANCEL and EXIT (2, 3, 7) right. */
   static void setSoftKey(int label, int kind) {
      softKeyLayout[(kind == 2 || kind == 3 || kind == 7) ? 1 : 0] = label;
   }

   /** Takes label off the soft key that shows it. */
   static void clearButton(int label) {
      for (int i = 0; i < 2; i++) {
         if (softKeyLayout[i] == label) {
            softKeyLayout[i] = 0;
         }
      }
   }

   static void clearSoftKeys() {
      softKeyLayout[0] = 0;
      softKeyLayout[1] = 0;
   }

   /** Puts label on the back (right) soft key. */
   static void setBackKey(int label) {
      setSoftKey(label, 2);
   }

   /** Drops this frame's key presses (not the soft key), so that nothing else acts on them. */
   static void clearPending() {
      inputActive = false;
      buttonBits = 0;
      directionKeys = 0;
   }

   /** Drops all input of this frame: key presses and releases and the soft key. */
   static void resetInput() {
      clearPending();
      hasKeyEvent = false;
      keyCode = 0;
      softKeyPressed = false;
      pressedSoftKey = 0;
   }

   /**
    * The direction 0-7 (0 = up, clockwise) that keys point to, or -1. Digits 1, 3, 7 and 9 are the
    * diagonals, and two arrows held together make one too.
    */
   static int keyToDirection(int keys) {
      if ((keys & 0x400) != 0) {
         return 1;
      }
      if ((keys & 0x10000) != 0) {
         return 3;
      }
      if ((keys & 0x4000) != 0) {
         return 5;
      }
      if ((keys & 0x100) != 0) {
         return 7;
      }
      int dy = ((keys & 0x8002) != 0 ? 1 : 0) - ((keys & 0x201) != 0 ? 1 : 0);
      int dx = ((keys & 0x2008) != 0 ? 1 : 0) - ((keys & 0x804) != 0 ? 1 : 0);
      if (dy < 0) {
         return dx > 0 ? 1 : (dx < 0 ? 7 : 0);
      }
      if (dy > 0) {
         return dx > 0 ? 3 : (dx < 0 ? 5 : 4);
      }
      return dx > 0 ? 2 : (dx < 0 ? 6 : -1);
   }

   /** Loads text id into the text box buffer and lays it out (see the other setText). */
   static void setText(int id, BitmapFont font, Rect area, int anchor) {
      ResourceLoader.fillText(id, messageBuffer);
      setText(font, area, anchor);
   }

   /**
    * Lays out messageBuffer in area: lines are wrapped at spaces and broken at '|'. The vertical
    * part of anchor (VCENTER, BOTTOM) places a text shorter than area; a longer one scrolls.
    */
   static void setText(BitmapFont font, Rect area, int anchor) {
      boxFont = font;
      boxRect.set(area);
      boxAnchor = anchor;
      page = area == textBoxRect;
      topLine = 0;
      scrolled = false;
      layoutText();
   }

   private static void layoutText() {
      TextBuffer text = messageBuffer;
      int length = text.length();
      // A page keeps room on the right for the scroll arrows.
      int width = page ? boxRect.width - 12 : boxRect.width;
      lineCount = 0;
      laidOutLength = length;
      int start = 0;
      while (start < length) {
         int end = start;
         int lastSpace = -1;
         while (end < length && text.charAt(end) != '|' && text.charAt(end) != '\n') {
            if (text.charAt(end) == ' ') {
               lastSpace = end;
            }
            if (end > start && boxFont.width(text, start, end + 1 - start) > width) {
               if (lastSpace > start) {
                  end = lastSpace;
               }
               break;
            }
            end++;
         }
         addLine(start, end - start);
         start = end;
         if (start < length && (text.charAt(start) == '|' || text.charAt(start) == '\n' || text.charAt(start) == ' ')) {
            start++;
         }
      }
   }

   private static void addLine(int start, int length) {
      if (lineCount == lineStarts.length) {
         int[] starts = new int[lineCount * 2];
         int[] lengths = new int[lineCount * 2];
         System.arraycopy(lineStarts, 0, starts, 0, lineCount);
         System.arraycopy(lineLengths, 0, lengths, 0, lineCount);
         lineStarts = starts;
         lineLengths = lengths;
      }
      lineStarts[lineCount] = start;
      lineLengths[lineCount] = length;
      lineCount++;
   }

   private static int visibleLines() {
      int lines = boxRect.height / boxFont.getHeight();
      return lines < 1 ? 1 : lines;
   }

   /**
    * Scrolls the text box on up and down (2 and 8 too) by percent of its visible lines, at least
    * one. Returns true when it moved and must be painted again.
    */
   static boolean updateTextBox(int percent) {
      if (!inputActive || boxFont == null) {
         return false;
      }
      int visible = visibleLines();
      int step = visible * percent / 100;
      if (step < 1) {
         step = 1;
      }
      int maxTop = lineCount - visible;
      int top = topLine;
      if ((directionKeys & 0x8002) != 0) {
         top = Math.min(top + step, maxTop);
      } else if ((directionKeys & 0x201) != 0) {
         top -= step;
      }
      if (top < 0) {
         top = 0;
      }
      if (top == topLine) {
         return false;
      }
      topLine = top;
      scrolled = true;
      return true;
   }

   /**
    * Draws the visible lines of the text box in colour, each placed across the box by the
    * horizontal part of anchor. A page is cleared to black on its first paint and whenever it
    * scrolled; other boxes are drawn over what is there.
    */
   static void drawTextBox(GraphicsWrapper g, int colour, int anchor, boolean first) {
      if (boxFont == null) {
         return;
      }
      // A message may be rewritten after it was laid out; a page only changes through setText.
      if (!page || messageBuffer.length() != laidOutLength) {
         layoutText();
      }
      if ((first && page) || scrolled) {
         drawRect(g, boxRect, 0, true);
         scrolled = false;
      }
      int fontHeight = boxFont.getHeight();
      int visible = visibleLines();
      int shown = Math.min(visible, lineCount - topLine);
      int y = boxRect.y;
      if (lineCount <= visible) {
         if ((boxAnchor & Graphics.VCENTER) != 0) {
            y += (boxRect.height - shown * fontHeight) / 2;
         } else if ((boxAnchor & Graphics.BOTTOM) != 0) {
            y = boxRect.bottom - shown * fontHeight;
         }
      }
      int x = boxRect.x;
      int lineAnchor = Graphics.TOP | Graphics.LEFT;
      if ((anchor & Graphics.HCENTER) != 0) {
         x += boxRect.width / 2;
         lineAnchor = Graphics.TOP | Graphics.HCENTER;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x = boxRect.right;
         lineAnchor = Graphics.TOP | Graphics.RIGHT;
      }
      for (int i = 0; i < shown; i++) {
         int line = topLine + i;
         drawText(g, boxFont, colour, messageBuffer, lineStarts[line], lineLengths[line], x, y + i * fontHeight, lineAnchor);
      }
      if (page && topLine > 0) {
         drawArrow(g, colour, boxRect.right - 6, boxRect.y + 8, 6, Canvas.UP);
      }
      if (page && topLine + visible < lineCount) {
         drawArrow(g, colour, boxRect.right - 6, boxRect.bottom - 8, 6, Canvas.DOWN);
      }
   }

   /** Fills (or outlines) rect in colour. */
   static void drawRect(GraphicsWrapper g, Rect rect, int colour, boolean fill) {
      g.setColor(colour);
      if (fill) {
         g.fillRect(rect.x, rect.y, rect.width, rect.height);
      } else {
         g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
      }
   }

   /** Fills the whole screen with colour. */
   static void fillBackground(GraphicsWrapper g, int colour) {
      g.setColor(colour);
      g.fillRect(0, 0, GameEngine.screen.getWidth(), GameEngine.screen.getHeight());
   }

   /**
    * A filled arrow whose base is centred on (x, y) and whose tip lies size pixels away in
    * direction dir (Canvas.UP, DOWN, LEFT or RIGHT).
    */
   static void drawArrow(GraphicsWrapper g, int colour, int x, int y, int size, int dir) {
      int half = size / 2;
      g.setColor(colour);
      if (dir == Canvas.UP || dir == Canvas.DOWN) {
         int tipY = dir == Canvas.UP ? y - size : y + size;
         g.graphics.fillTriangle(x - half, y, x + half, y, x, tipY);
      } else {
         int tipX = dir == Canvas.LEFT ? x - size : x + size;
         g.graphics.fillTriangle(x, y - half, x, y + half, tipX, y);
      }
   }

   /** Text id in rect, placed by anchor (lcdui anchors; VCENTER centres it vertically). */
   static void drawText(GraphicsWrapper g, BitmapFont font, int colour, int id, Rect rect, int anchor) {
      ResourceLoader.fillText(id, idText);
      drawText(g, font, colour, idText, 0, idText.length(), rect, anchor);
   }

   static void drawText(GraphicsWrapper g, BitmapFont font, int colour, TextBuffer text, Rect rect, int anchor) {
      drawText(g, font, colour, text, 0, text.length(), rect, anchor);
   }

   static void drawText(GraphicsWrapper g, BitmapFont font, int colour, TextBuffer text, int start, int length, Rect rect, int anchor) {
      int x = rect.x;
      if ((anchor & Graphics.HCENTER) != 0) {
         x += rect.width / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x = rect.right;
      }
      int y = rect.y;
      if ((anchor & Graphics.VCENTER) != 0) {
         y += rect.height / 2;
      } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
         y = rect.bottom;
      }
      drawText(g, font, colour, text, start, length, x, y, anchor);
   }

   /** Text id with its anchor point at (x, y). */
   static void drawText(GraphicsWrapper g, BitmapFont font, int colour, int id, int x, int y, int anchor) {
      ResourceLoader.fillText(id, idText);
      drawText(g, font, colour, idText, 0, idText.length(), x, y, anchor);
   }

   static void drawText(GraphicsWrapper g, BitmapFont font, int colour, TextBuffer text, int x, int y, int anchor) {
      drawText(g, font, colour, text, 0, text.length(), x, y, anchor);
   }

   /** A number, right-aligned on x and centred on y, as the match summary's columns are. */
   static void drawNumber(GraphicsWrapper g, BitmapFont font, int colour, int value, int x, int y) {
      idText.setLength(0);
      idText.append(value);
      drawText(g, font, colour, idText, 0, idText.length(), x, y, Graphics.RIGHT | Graphics.VCENTER);
   }

   private static void drawText(GraphicsWrapper g, BitmapFont font, int colour, TextBuffer text, int start, int length, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= font.width(text, start, length) / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= font.width(text, start, length);
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= font.getHeight() / 2;
      } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
         y -= font.getHeight();
      }
      g.setColor(colour);
      Tracker.graphics = g.graphics;
      font.drawText(text, x, y, start, length, Graphics.TOP | Graphics.LEFT);
   }

   /** The soft-key bar: black, with the labels of the two soft keys in white. */
   static void drawSoftKeys(GraphicsWrapper g) {
      int width = GameEngine.screen.getWidth();
      int height = GameEngine.screen.getHeight();
      g.clip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, height - lineHeight, width, lineHeight);
      if (softKeyLayout[0] != 0) {
         drawText(g, textFont, 0xFFFFFF, softKeyLayout[0], softKeyRects[0], Graphics.LEFT | Graphics.VCENTER);
      }
      if (softKeyLayout[1] != 0) {
         drawText(g, textFont, 0xFFFFFF, softKeyLayout[1], softKeyRects[1], Graphics.RIGHT | Graphics.VCENTER);
      }
   }
}
