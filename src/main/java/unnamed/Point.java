package unnamed;

/**
 * A point on the screen or in a table.
 */
final class Point {
   int x;
   int y;

   /**
    * Sets the point to (x, y), or with absolute false moves it by (x, y).
    */
   final void set(int x, int y, boolean absolute) {
      if (absolute) {
         this.x = x;
         this.y = y;
      } else {
         this.x += x;
         this.y += y;
      }
   }

   final void setFrom(Point other, boolean absolute) {
      this.set(other.x, other.y, absolute);
   }

   final int dot(Point other) {
      return this.x * other.x + this.y * other.y;
   }
}
