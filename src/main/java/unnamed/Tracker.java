package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * BitmapFont's glyph engine. A font is either a platform Font or a Tracker: glyphs cut from one
 * image strip. Font data (resource 10): byte 0 kind. Kind 0: the platform font, byte 1 size
 * (Font.SIZE_*), byte 2 style (Font.STYLE_*). Kind 1: byte 1 glyph height, byte 2 first
 * character, byte 3 glyph count, byte 4 space between glyphs, then per glyph u16 x and u8 width
 * in the strip. One font is selected at a time; text is drawn on graphics.
 */
public class Tracker {
   /** Where drawText draws; the caller sets it (and its colour, for platform fonts). */
   static Graphics graphics;
   private static Object current;

   private Image strip;
   private byte[] data;

   static Object create(Object image, byte[] data) {
      if (data == null || data.length < 5 || data[0] != 1) {
         return Font.getFont(Font.FACE_SYSTEM, data != null && data.length > 2 ? data[2] : 0, data != null && data.length > 1 ? data[1] : Font.SIZE_SMALL);
      }
      Tracker font = new Tracker();
      font.strip = (Image)image;
      font.data = data;
      return font;
   }

   static void select(Object font) {
      current = font;
   }

   static int getHeight() {
      return current instanceof Font ? ((Font)current).getHeight() : ((Tracker)current).data[1];
   }

   /** Offset of the glyph record of c in data, or -1 if the font has no such glyph. */
   private int glyph(char c) {
      int index = c - (data[2] & 0xFF);
      return index >= 0 && index < (data[3] & 0xFF) ? 5 + 3 * index : -1;
   }

   static int width(TextBuffer text, int start, int length) {
      if (current instanceof Font) {
         return ((Font)current).substringWidth(text.toString(), start, length);
      }
      Tracker font = (Tracker)current;
      int width = 0;
      for (int i = start; i < start + length; i++) {
         int g = font.glyph(text.charAt(i));
         width += (g < 0 ? font.data[1] / 2 : font.data[g + 2] & 0xFF) + font.data[4];
      }
      return width;
   }

   /** Draws length characters from start; anchor is an lcdui anchor (VCENTER allowed). */
   static void drawText(TextBuffer text, int x, int y, int start, int length, int anchor) {
      int width = width(text, start, length);
      int height = getHeight();
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= width / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= height / 2;
      } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
         y -= height;
      }
      if (current instanceof Font) {
         graphics.setFont((Font)current);
         graphics.drawSubstring(text.toString(), start, length, x, y, Graphics.TOP | Graphics.LEFT);
         return;
      }
      Tracker font = (Tracker)current;
      for (int i = start; i < start + length; i++) {
         int g = font.glyph(text.charAt(i));
         int w = g < 0 ? font.data[1] / 2 : font.data[g + 2] & 0xFF;
         if (g >= 0 && w > 0) {
            int sx = (font.data[g] & 0xFF) << 8 | font.data[g + 1] & 0xFF;
            graphics.drawRegion(font.strip, sx, 0, w, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
         }
         x += w + font.data[4];
      }
   }
}
