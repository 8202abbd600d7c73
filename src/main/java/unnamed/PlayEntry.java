package unnamed;

/**
 * One entry of a team's 35-man roster (PlayCalculator.slots): the roster slot the player was loaded
 * into, his eight ratings from resource 20 (small class values, 0 to 7) and his name from resource 21.
 */
final class PlayEntry {
   /**
    * Roster slot the entry was loaded into (0 to 34, an index into PlayCalculator.positionGroups);
    * it travels with the player when the depth chart reorders him. -1 until loaded.
    */
   byte role = -1;
   byte speed;
   byte strength;
   byte agility;
   byte awareness;
   byte catching;
   byte throwing;
   byte tackling;
   byte blocking;
   /**
    * First-name initial, surname, and the "I. Surname" form that screens show.
    */
   char letter;
   TextBuffer text;
   TextBuffer display;

   /**
    * Takes the roster slot and the eight ratings in resource 20's order.
    */
   final void set(byte role, byte speed, byte strength, byte agility, byte awareness, byte catching, byte throwing, byte tackling, byte blocking) {
      this.role = role;
      this.speed = speed;
      this.strength = strength;
      this.agility = agility;
      this.awareness = awareness;
      this.catching = catching;
      this.throwing = throwing;
      this.tackling = tackling;
      this.blocking = blocking;
   }

   final TextBuffer getName() {
      return this.display;
   }
}
