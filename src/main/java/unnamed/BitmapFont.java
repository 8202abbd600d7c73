/*
 * Wraps either a bitmap font, built from a tinted image and glyph data, or a system font of a
 * given size, and sends all measuring and drawing to Tracker. Each call selects this font in
 * Tracker first, so it works with this font and not one chosen by an earlier call.
 */
package unnamed;

import javax.microedition.lcdui.Font;

final class BitmapFont {
   public Object font;

   public BitmapFont(int rgb, byte[] glyphData) {
      this.font = Tracker.create(ResourceLoader.loadTintedImage(11, rgb), glyphData);
   }

   public BitmapFont(int size) {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
   }

   public final int getHeight() {
      Tracker.select(this.font);
      return Tracker.getHeight();
   }

   public final int width(TextBuffer text) {
      // Measures the whole text, from index 0 to its length.
      return this.width(text, 0, text.length());
   }

   public final int width(TextBuffer text, int start, int length) {
      Tracker.select(this.font);
      return Tracker.width(text, start, length);
   }

   public final void drawText(TextBuffer target, int x, int y, int start, int length, int anchor) {
      Tracker.select(this.font);
      Tracker.drawText(target, x, y, start, length, anchor);
   }
}
