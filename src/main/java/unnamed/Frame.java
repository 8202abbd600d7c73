package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One loaded or drawn image.
 */
final class Frame {
   Image image;

   Frame(Image image) {
      this.image = image;
   }

   /**
    * A wrapper that draws onto this image; the image must be mutable.
    */
   final GraphicsWrapper canvas() {
      GraphicsWrapper canvas = new GraphicsWrapper();
      canvas.setGraphics(this.image.getGraphics());
      return canvas;
   }
}
