package unnamed;

/**
 * One of the match screen's two sliding team panels, made with row 0 for the home side and 4 for
 * the away side (nothing reads the row). While active it slides in from the left, a quarter of the
 * remaining way per update, and slides back out when not. header is its picture in the Effects
 * layer; its position x is parked at -19200 (600 pixels left of the field) while hidden. The match
 * loads no image for it, so with header.frame null the layer draws nothing for it.
 */
public class StatsPanel {
   private static final int HIDDEN_X = -19200;
   boolean active;
   Animation header;

   StatsPanel(int row) {
      this.header = new Animation(null);
      this.reset();
   }

   void reset() {
      this.active = false;
      this.header.position.x = HIDDEN_X;
   }

   void update() {
      int targetX = this.active ? 0 : HIDDEN_X;
      int step = (targetX - this.header.position.x) / 4;
      this.header.position.x = step == 0 ? targetX : this.header.position.x + step;
      this.header.visible = this.header.position.x != HIDDEN_X;
   }
}
