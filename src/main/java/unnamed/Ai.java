package unnamed;

/**
 * Start-up of the league side that the computer runs: one loading step that fills both rosters
 * (PlayCalculator.slots) for the current pairing, so the roster screen and a restored season
 * have players before any match is set up.
 */
final class Ai {
   static void init() {
      PlayCalculator.loadRosters();
   }
}
