package unnamed;

/**
 * A point or speed in the world: x across the field, y the height, z along the field.
 */
public final class MotionVector {
   int x;
   int y;
   int z = 0;

   public MotionVector() {
      this.x = this.y = 0;
   }
}
