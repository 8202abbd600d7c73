package unnamed;

/**
 * One player's place in a play: offsets, roster slot, behaviour script and flags.
 */
final class PlayerSlot {
   short x;
   short y;
   byte role;
   byte scriptIndex;
   int flags;

   PlayerSlot(short x, short y, byte role, byte scriptIndex, int flags) {
      this.x = x;
      this.y = y;
      this.role = role;
      this.scriptIndex = scriptIndex;
      this.flags = flags;
   }
}
