/*
 * Thin wrapper over an LCDUI Graphics. setGraphics must supply the target before any drawing call,
 * since every method forwards straight to it. Frames are drawn through their image field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GraphicsWrapper {
   public Graphics graphics;

   GraphicsWrapper() {
   }

   public final void setGraphics(Object target) {
      // The cast throws ClassCastException if the target is not a Graphics.
      this.graphics = (Graphics)target;
   }

   public final void drawLine(int x1, int y1, int x2, int y2) {
      this.graphics.drawLine(x1, y1, x2, y2);
   }

   public final void drawRect(int x, int y, int width, int height) {
      this.graphics.drawRect(x, y, width, height);
   }

   public final void fillRect(int x, int y, int width, int height) {
      this.graphics.fillRect(x, y, width, height);
   }

   public final void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
      this.graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
   }

   public final void clip(int x, int y, int width, int height) {
      // setClip replaces the current clip rather than intersecting with it.
      this.graphics.setClip(x, y, width, height);
   }

   public final void setColor(int color) {
      this.graphics.setColor(color);
   }

   public final void translate(int x, int y) {
      // Translations add up, so each call shifts the origin relative to the previous one.
      this.graphics.translate(x, y);
   }

   public final void drawFrame(Frame frame, int x, int y, int anchor) {
      this.graphics.drawImage(frame.image, x, y, anchor);
   }

   /**
    * x, y, width and height pick a source region inside the frame's image, transform is a Sprite
    * transform constant, and destX, destY with anchor place the result.
    */
   public final void drawRegion(Frame frame, int x, int y, int width, int height, int transform, int destX, int destY, int anchor) {
      this.graphics.drawRegion(frame.image, x, y, width, height, transform, destX, destY, anchor);
   }
}
