package unnamed;

/**
 * The match's world layer: every Animation (the 22 players, the ball and its shadow, the pass-target
 * marker) drawn over the field, farthest first, at screen = (x / 32, (z - y) / 32) - scroll as
 * PlayScreen.projectPointVec projects it.
 */
final class Effects {
   private static Animation[] sprites = new Animation[32];
   private static int count;
   private static Rect view;

   static void add(Animation sprite) {
      if (count == sprites.length) {
         Animation[] more = new Animation[count * 2];
         System.arraycopy(sprites, 0, more, 0, count);
         sprites = more;
      }
      sprites[count++] = sprite;
   }

   /**
    * Projects every picture for this frame's camera (screenPos) and sorts them by depth: ground
    * pictures first, then by z, so nearer players cover farther ones.
    */
   static void update() {
      for (int i = 0; i < count; i++) {
         Animation sprite = sprites[i];
         PlayScreen.projectPointVec(sprite.position, sprite.screenPos);
         int j = i;
         while (j > 0 && isBehind(sprite, sprites[j - 1])) {
            sprites[j] = sprites[j - 1];
            j--;
         }
         sprites[j] = sprite;
      }
   }

   private static boolean isBehind(Animation a, Animation b) {
      if (a.onGround != b.onGround) {
         return a.onGround;
      }
      return a.position.z < b.position.z;
   }

   /**
    * Copies the view rectangle (width and height of the field view) that the layer is clipped to;
    * a copy, since the caller's Rect is a shared scratch.
    */
   static void setView(Rect viewRect) {
      if (view == null) {
         view = new Rect();
      }
      view.set(viewRect);
   }

   static void draw(GraphicsWrapper g) {
      update();
      if (view != null) {
         g.clip(0, 0, view.width, view.height);
      }
      for (int i = 0; i < count; i++) {
         Animation sprite = sprites[i];
         if (!sprite.visible || sprite.frame == null || sprite.frame.image == null) {
            continue;
         }
         Rect src = sprite.sprite;
         int x = sprite.screenPos.x - sprite.offset.x;
         int y = sprite.screenPos.y - sprite.offset.y;
         // A source rectangle outside the sheet would throw, so such a frame is not drawn.
         if (src.width <= 0 || src.height <= 0 || src.x < 0 || src.y < 0
               || src.right > sprite.frame.image.getWidth() || src.bottom > sprite.frame.image.getHeight()) {
            continue;
         }
         if (view != null && (x >= view.width || y >= view.height || x + src.width <= 0 || y + src.height <= 0)) {
            continue;
         }
         g.drawRegion(sprite.frame, src.x, src.y, src.width, src.height, 0, x, y, 20);
      }
   }

   /**
    * Drops the match's pictures; only those marked persistent stay.
    */
   static void release() {
      int kept = 0;
      for (int i = 0; i < count; i++) {
         if (sprites[i].persistent) {
            sprites[kept++] = sprites[i];
         }
      }
      for (int i = kept; i < count; i++) {
         sprites[i] = null;
      }
      count = kept;
   }
}
