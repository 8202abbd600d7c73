package unnamed;

/**
 * A rectangle on the screen; right and bottom are kept equal to x + width and y + height.
 */
final class Rect {
   int x;
   int y;
   int width;
   int height;
   int right;
   int bottom;

   final void set(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.right = x + width;
      this.bottom = y + height;
   }

   final void set(Rect other) {
      this.set(other.x, other.y, other.width, other.height);
   }

   /**
    * Moves the top-left corner to (x, y), or with absolute false by (x, y).
    */
   final void moveTo(int x, int y, boolean absolute) {
      if (absolute) {
         this.set(x, y, this.width, this.height);
      } else {
         this.set(this.x + x, this.y + y, this.width, this.height);
      }
   }

   final boolean intersects(Rect other) {
      return this.x < other.right && other.x < this.right && this.y < other.bottom && other.y < this.bottom;
   }
}
