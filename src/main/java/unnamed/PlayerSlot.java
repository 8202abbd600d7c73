package unnamed;

/**
 * One player's place in a play: offsets, roster slot, behaviour script and flags.
 */
final class PlayerSlot {
   short x;
   short y;
   byte role;
   byte startPhase;
   int flags;

   PlayerSlot(short x, short y, byte role, byte startPhase, int flags) {
      this.x = x;
      this.y = y;
      this.role = role;
      this.startPhase = startPhase;
      this.flags = flags;
   }
}
