package unnamed;

/**
 * Options, the match in progress and the season, all static with one member per value, and
 * their saves. Saves are RMS records through ResourceLoader.readSaveData/writeSaveData: 1 the
 * options, 2 the season (setup, season and career counts, then PlayCalculator's match log and
 * depth chart), 3 the match in progress (resumed while flag 65536 is set). Record 18 is
 * BattleScreen's (play-calling weights); it shares saveBuffer and its cursor writeIndex.
 */
public class GameSettings {
   /**
    * Flag bits: 1 the match was left unfinished, 2 skip the next season step, 4 sound on, 8 plain
    * pass icons (option 307), 32 past the regular season, 64 final reached, 128 wild card, 256 no
    * season started, 32768 season running, 65536 match in progress.
    */
   static int flags;
   /** The option bits of flags (a new exhibition keeps them); they go in record 1. */
   private static final int OPTION_BITS = 0x201C;

   /** 0 exhibition, 1 short season, 2 full season (PlayCalculator.seasonLengths: 1, 7, 16 games). */
   static int seasonMode;
   /** Playoff format: 0 two rounds, 1 four rounds (follows seasonMode 1 / 2). */
   static int playoffFormat;
   /** Game length option 0-2 (PlayCalculator.quarterLengths: 3, 5, 7 minutes a quarter). */
   static int gameLength;
   /** Minutes a quarter for the match (from gameLength). */
   static int quarterMinutes;
   /** Team indices (PlayCalculator.teams) of side 0, the user's, and of side 1. */
   static int homeTeam;
   static int awayTeam = -1;
   /** Records of those two teams: the user's team and its opponent. */
   static TeamStats activeSlot;
   static TeamStats opposingSlot;

   /** Season: games in the season, season status 0-7 (GameMain's next screen after a match). */
   static int seasonGames;
   static int seasonStatus;
   /** Season: games played, week (schedule block), playoff round, wins, the 7-game opponents. */
   static int gamesPlayed;
   static int week;
   static int playoffRound;
   static int seasonWins;
   static short[] opponents = new short[7];
   /** Season: the user's column in the schedule pair, and counters PlayCalculator only resets. */
   static int sideToggle;
   static int stage;
   static int holdTicks;
   static int rollCount;
   static int sideMark;
   /** Career: games, points for, points against, wins, ties. */
   static int careerGames;
   static int careerPointsFor;
   static int careerPointsAgainst;
   static int careerWins;
   static int careerTies;

   /** Match: the side in possession, which calls from the offence plays (0 = the user's side). */
   static int offenseSide;
   /** Match: ball spot across the field (x, within the hashes, +-640) and line of scrimmage (z). */
   static int ballSpotX;
   static int scrimmageLine;
   /** Match: the first-down line (z). */
   static int firstDownLine;
   /** Match: play type 1 kickoff, 2 try, 3 from scrimmage. */
   static int playType;
   /** Match: the down 0-3, 4 on a try. */
   static int down;
   /** Match: period 0-3, 4 and on overtime; game clock in ms; timeouts left. */
   static int quarter;
   static int clockMs;
   static int timeouts;
   /** Match: the side that had the first possession (-1 until the first kickoff). */
   static int firstPossession = -1;
   /** Match, per side: points, rushing and passing yards (world units), seconds in possession. */
   static int[] scores = new int[2];
   static int[] rushingYards = new int[2];
   static int[] passingYards = new int[2];
   static int[] possessionTime = new int[2];
   /** Whole yards are counted from this line (the goal line, a multiple of 192). */
   static final int originX = -9600;

   /** Save image of one record; writeIndex is the read and write cursor. */
   static byte[] saveBuffer = new byte[2048];
   static int writeIndex;

   static boolean hasFlag(int mask) {
      return (flags & mask) != 0;
   }

   static void setFlag(int mask, boolean on) {
      if (on) {
         flags |= mask;
      } else {
         flags &= ~mask;
      }
   }

   /** Sets the teams of side 0 and 1; an away of -1 keeps the away team. */
   static void setPair(int home, int away) {
      homeTeam = home;
      activeSlot = PlayCalculator.teams[home];
      if (away >= 0) {
         awayTeam = away;
         opposingSlot = PlayCalculator.teams[away];
      }
   }

   /**
    * Loads the saves, as one loading step after the league data. A save that cannot be read
    * leaves the defaults.
    */
   static void init() {
      if (GameMain.tryLoadStep()) {
         try {
            if (read(1) > 0) {
               flags = readInt() & OPTION_BITS;
            }
            if (read(2) > 0) {
               flags = flags & OPTION_BITS | readInt() & ~OPTION_BITS;
               seasonMode = readByte();
               playoffFormat = readByte();
               gameLength = readByte();
               quarterMinutes = readByte();
               int home = readByte();
               int away = readByte();
               seasonGames = readShort();
               seasonStatus = readShort();
               gamesPlayed = readShort();
               week = readShort();
               playoffRound = readShort();
               seasonWins = readShort();
               for (int i = 0; i < opponents.length; i++) {
                  opponents[i] = readShort();
               }
               sideToggle = readShort();
               stage = readShort();
               holdTicks = readShort();
               rollCount = readShort();
               sideMark = readShort();
               careerGames = readInt();
               careerPointsFor = readInt();
               careerPointsAgainst = readInt();
               careerWins = readInt();
               careerTies = readInt();
               setPair(home, away);
               PlayCalculator.loadRosters();
               PlayCalculator.loadState();
            } else {
               PlayCalculator.loadRosters();
            }
         } catch (Exception e) {
            System.err.println("Save not loaded: " + e);
         }
      }
   }

   /** Saves the options (record 1). */
   static void saveOptions() {
      writeIndex = 0;
      writeInt(flags & OPTION_BITS);
      write(1);
   }

   /** Saves everything but the match: options, season and the play-calling weights. */
   static void commit() {
      saveOptions();
      writeIndex = 0;
      writeInt(flags & ~OPTION_BITS);
      writeByte(seasonMode);
      writeByte(playoffFormat);
      writeByte(gameLength);
      writeByte(quarterMinutes);
      writeByte(homeTeam);
      writeByte(awayTeam);
      writeShort(seasonGames);
      writeShort(seasonStatus);
      writeShort(gamesPlayed);
      writeShort(week);
      writeShort(playoffRound);
      writeShort(seasonWins);
      for (int i = 0; i < opponents.length; i++) {
         writeShort(opponents[i]);
      }
      writeShort(sideToggle);
      writeShort(stage);
      writeShort(holdTicks);
      writeShort(rollCount);
      writeShort(sideMark);
      writeInt(careerGames);
      writeInt(careerPointsFor);
      writeInt(careerPointsAgainst);
      writeInt(careerWins);
      writeInt(careerTies);
      PlayCalculator.saveState();
      write(2);
      BattleScreen.saveState();
   }

   /**
    * Stores the match in progress (record 3), so that it resumes from here: called when a match
    * is set up, after each down, at each change of period and when a play call opens.
    */
   static void apply() {
      writeIndex = 0;
      writeByte(offenseSide);
      writeShort(ballSpotX);
      writeShort(scrimmageLine);
      writeShort(firstDownLine);
      writeByte(playType);
      writeByte(down);
      writeByte(quarter);
      writeInt(clockMs);
      writeByte(timeouts);
      writeByte(firstPossession);
      for (int side = 0; side < 2; side++) {
         writeShort(scores[side]);
         writeInt(rushingYards[side]);
         writeInt(passingYards[side]);
         writeInt(possessionTime[side]);
      }
      write(3);
   }

   /** Brings back the stored match in progress (main menu "continue" with flag 65536). */
   static void resumeMatch() {
      if (read(3) > 0) {
         offenseSide = readByte();
         ballSpotX = readShort();
         scrimmageLine = readShort();
         firstDownLine = readShort();
         playType = readByte();
         down = readByte();
         quarter = readByte();
         clockMs = readInt();
         timeouts = readByte();
         firstPossession = readByte();
         for (int side = 0; side < 2; side++) {
            scores[side] = readShort();
            rushingYards[side] = readInt();
            passingYards[side] = readInt();
            possessionTime[side] = readInt();
         }
      }
   }

   /** Zeroes the match for a rematch, as PlayState.resetState does for a new match. */
   static void clear() {
      offenseSide = -1;
      firstPossession = -1;
      ballSpotX = scrimmageLine = firstDownLine = 0;
      playType = down = quarter = 0;
      clockMs = 180000;
      timeouts = 3;
      for (int side = 0; side < 2; side++) {
         scores[side] = rushingYards[side] = passingYards[side] = possessionTime[side] = 0;
      }
   }

   /** Clears the career counts and saves. */
   static void resetRecords() {
      careerGames = careerPointsFor = careerPointsAgainst = careerWins = careerTies = 0;
      commit();
   }

   static void writeByte(int value) {
      saveBuffer[writeIndex++] = (byte) value;
   }

   static void writeShort(int value) {
      writeByte(value >> 8);
      writeByte(value);
   }

   static byte readByte() {
      return saveBuffer[writeIndex++];
   }

   static short readShort() {
      int high = readByte() << 8;
      return (short) (high | readByte() & 0xFF);
   }

   private static void writeInt(int value) {
      writeShort(value >> 16);
      writeShort(value);
   }

   private static int readInt() {
      int high = readShort() << 16;
      return high | readShort() & 0xFFFF;
   }

   /** Reads a record into saveBuffer from the start; returns its length (0 when there is none). */
   private static int read(int record) {
      writeIndex = 0;
      return ResourceLoader.readSaveData(record, saveBuffer, 0);
   }

   private static void write(int record) {
      ResourceLoader.writeSaveData(record, saveBuffer, writeIndex);
   }
}
