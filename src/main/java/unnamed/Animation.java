package unnamed;

/**
 * A picture placed in the world: the source rectangle sprite of frame, drawn with its anchor offset
 * at position as projected on screen. position may be replaced by the owner's own vector, so the
 * picture follows it. Each one joins the Effects layer, which draws the match's players and ball.
 */
final class Animation {
   Frame frame;
   MotionVector position = new MotionVector();
   Rect sprite = new Rect();
   Point offset = new Point();
   // Where Effects last projected position, in view pixels.
   Point screenPos = new Point();
   boolean visible = true;
   // Made once and kept by Effects.release for the next match (the pass-target marker).
   boolean persistent;
   // Lies flat on the ground (the ball's shadow), so it is drawn beneath the standing pictures.
   boolean onGround;

   Animation(Frame frame) {
      this.frame = frame;
      if (frame != null && frame.image != null) {
         this.sprite.set(0, 0, frame.image.getWidth(), frame.image.getHeight());
      }
      Effects.add(this);
   }
}
