/*
 * Holds the shared static state of a two-team play simulation: 22 athletes (team t fills indices
 * t*11 to t*11+10), the game and play clocks, possession, the line of scrimmage and the result of
 * the last play. startPlay creates the athletes and starts or resumes a match, so methods that
 * index players must run after it. setFormations then places both teams from an offense and a
 * defense Play and fills the motion, block and cover slot tables and the zoneEdges boundaries. The
 * selection methods choose the active and ball-holding athletes, and the clock methods count both
 * clocks down in milliseconds. saveState snapshots drive values around a play result so
 * restoreState can put them back, while loadPlayData and loadFormations read plays and lookup
 * tables from numbered archives.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

/**
 * Every member is static, so all callers share one copy of this state.
 */
public final class GameState {

   static int[] rowTable;
   static int[] columnTable;
   static int[] laneTable;
   static int[] gapTable;
   static int[] depthTable;
   static int[] spreadTable;
   static int[] angleTable;
   static int[] timingTable;
   static int[] weightTable;
   static int[] orderTable;
   static int[] costTable;
   /**
    * True exactly while heldIndex names a player, as kept by setHeldPlayer; getHeldPlayer falls
    * back to players[0] when this is false.
    */
   static boolean ballHeld;
   /**
    * Set to 1 when a new match starts and 2 when one resumes; selectNearestPlayer cycles players
    * when it is 3, and evaluateDefense applies pressureScale when it is 4.
    */
   static int playType;
   /**
    * Queued play type that advancePlay swaps in on its next call; 0 means nothing is queued.
    */
   static int nextPlayType;
   static int snapCount;
   /**
    * Frames counted by advancePlay since playType last changed.
    */
   static int playFrames;
   static int activeIndex;
   /**
    * Index into players of the ball holder, or -1 when nobody holds it.
    */
   static int heldIndex;
   /**
    * Index of the controlled athlete; hasActivePlayer treats only 0 to 21 as valid, and
    * setActivePlayer stores -1 when it refuses a player.
    */
   static int activeSlot;
   static int extraCount;
   static int kickTeam;
   static boolean preSnap;
   static boolean paused;
   /**
    * Play clock in milliseconds, reset to 15000; while it reads 0 the game clock stops in
    * tickClock.
    */
   private static int playInterval;
   /**
    * Copy of playInterval taken by freezeClock before it adds the sub-second remainder; minTimer
    * reports the smaller of the two.
    */
   private static int totalPlays;
   static boolean clockRunning;
   static boolean playClockRunning;
   static boolean twoMinuteWarning;
   static boolean visible = true;
   static boolean needsRedraw;
   /**
    * Number of motion slots filled, counted by setFormations and assignSlot.
    */
   static int playersOnField;
   private static Random random = new Random();
   static Play[] selectedPlays = new Play[2];
   /**
    * Each of the eight entries written by resetPlay is a single-bit mask.
    */
   static int[] slotMap = new int[8];
   static int[] rosterSlots = new int[11];
   /**
    * For each block slot k, the index of the defender covering that blocker, or -1.
    */
   static int[] coverSlots = new int[4];
   /**
    * For each of four motion slots, the athlete slot index placed there, or -1 when empty.
    */
   static int[] motionSlots = new int[4];
   /**
    * For each of four block slots, the offensive athlete slot index assigned to it, or -1.
    */
   static int[] blockSlots = new int[4];
   /**
    * Twenty-one x coordinates built by setFormations; entry 10 is the role-10 receiver and entries
    * alternate between receiver positions and midpoints.
    */
   static int[] zoneEdges = new int[21];
   static Font font = null;
   static Play[] offensePlays;
   static Play[] defensePlays;
   /**
    * The first five tables read from archive 14.
    */
   static int[][] lineYs;
   /**
    * Tables from archive 14 for the offense plays; entries 0 to 4 stay null because those tables
    * go to lineYs.
    */
   static int[][] homeLookup;
   /**
    * Tables from archive 15 for the defense plays; entries 0 to 4 stay null because those tables
    * are skipped.
    */
   static int[][] awayLookup;
   /**
    * Filled by loadPlayData with the values 0 to 35 in row-major order, ten per row.
    */
   static int[][] roleData = new int[4][10];
   /**
    * Filled by loadFormations with the values 0 to 23 in row-major order, six per row.
    */
   static int[][] formationGrid = new int[4][6];
   static int playCount;
   private static int slotCount;
   static int formationCount;
   static int[] playSlots;
   static int[] formationOrder;
   static int[][] formationExtras = new int[1][4];
   static int[][] playExtras = new int[1][2];
   static Play currentPlay;
   /**
    * Per-athlete computeScore results, refreshed by updateOrder before the snap.
    */
   static int[] score = new int[22];
   /**
    * For each athlete, the index of its paired opponent as set by updateOrder, or -1.
    */
   static short[] routeIndices = new short[22];
   static Athlete[] players;
   /**
    * Scratch list of offensive athletes with roles 8 to 15, sorted by x inside setFormations.
    */
   private static Athlete[] receivers = new Athlete[10];
   /**
    * Per-team value that starts at 179 and that setFormations raises by 20, capped at 255.
    */
   static int[] teamSides = new int[2];
   static boolean isKickoff;
   /**
    * Set by setFormations to +1 or -1 after counting which side of the line most offensive
    * athletes stand on.
    */
   static int yardDirection;
   static boolean pauseFlag = false;
   static boolean delayFlag = false;
   static int pauseDelay = 100;
   static int pauseTimer = 0;
   static boolean hasBallLockFlag = false;
   static boolean autoMode;
   static boolean autoPending;
   static int autoTimer;
   static int[] autoOrder = new int[11];
   static int autoIndex;
   private static int mode;
   /**
    * Fixed-point multipliers where 256 means 1.0; evaluateDefense picks one by level 0 to 4.
    */
   private static int[] pressureScale = {256, 282, 307, 332, 358};
   private static int[] segmentTable;
   /**
    * Scratch stack passed to Archive.decodeNode and then to each Play built in loadSection.
    */
   private static IntStack historyStack = new IntStack(20);
   private static DataInputStream dataStream = null;
   /**
    * Scratch point reused by minDistance so each call avoids an allocation.
    */
   private static Point pointTmp = new Point();
   static int selectedA;
   static int selectedB;
   static int targetA;
   static int targetB;
   static int targetC;
   static int targetD;
   static int lastTarget;
   static int lastActive;
   static int flagA;
   static int stateA;
   static int stateB;
   static int stateC;
   static int stateD;
   static int stateE;
   /**
    * Outcome code of the last play; 0 means stopped, as isStopped reports.
    */
   static int resultType;
   static int resultValue;
   /**
    * Field spot of the result, kept at a multiple of 192 by roundSpot.
    */
   static int resultSpot;
   static boolean passedLine;
   /**
    * Yards between the line z and the clamped result spot, computed by saveState only in one case.
    */
   static int savedGain;
   static int savedMode;
   static int savedLineZ;
   static int savedFirstDownLine;
   static int savedLineX;
   static int savedKickTeam;
   static int savedOffense;
   static int savedDown;
   /**
    * Points per team that restoreState adds to the stats; saveState zeroes both.
    */
   static short[] scoreDeltas = new short[2];

   static boolean isStopped() {
      return resultType == 0;
   }

   /**
    * Returns the smaller value: with playInterval 9000 and totalPlays 15000 the result is 9000.
    */
   static int minTimer() {
      return playInterval > totalPlays?totalPlays:playInterval;
   }

   /**
    * +1 when the team on offense is kickTeam, -1 otherwise.
    */
   static int getPossessionSign() {
      return DriveState.offense != kickTeam?-1:1;
   }

   /**
    * The stored mode decides which athletes isSelectable accepts.
    */
   static final void setState(int value) {
      mode = value;
   }

   /**
    * Mode 1 accepts only athletes in state 4, mode 2 accepts any, and every other mode accepts
    * none.
    */
   static final boolean isSelectable(int index) {
      switch(mode) {
      case 0:
         return false;
      case 1:
         return players[index].state == 4;
      case 2:
         return true;
      default:
         return false;
      }
   }

   static final boolean hasHeldBall() {
      return heldIndex != -1;
   }

   static final int getClock() {
      return DriveState.clock;
   }

   /**
    * A zero delta leaves the stat untouched.
    */
   private static void addScore(int team, short points) {
      if(points != 0) {
         DriveState.stats[team] += points;
      }
   }

   /**
    * Flag 65536 marks a resumed match; without it, every drive value and both clocks go back to
    * match start, with the game clock at 180000 ms.
    */
   static void resetPlay() {
      if(!DriveState.hasFlag(65536)) {
         snapCount = 0;
         playFrames = 0;
         DriveState.mode = 0;
         heldIndex = -1;
         DriveState.offense = -1;
         DriveState.sidePositionX = 0;
         DriveState.roll = 0;
         DriveState.lean = 0;
         extraCount = 0;
         kickTeam = -1;
         DriveState.down = 0;
         preSnap = false;
         playType = 0;
         nextPlayType = 0;
         DriveState.clock = 180000;
         playInterval = 15000;
         totalPlays = 15000;
         DriveState.quarter = 0;
         DriveState.level = 3;
         clockRunning = false;
         playClockRunning = false;
         twoMinuteWarning = false;
         needsRedraw = true;

         for(int i = 0; i < 2; ++i) {
            DriveState.stats[i] = 0;
         }
      }

      // These tables are refilled whether or not the flag is set, so every play starts with empty
      // motion and cover slots.
      teamSides[0] = 179;
      teamSides[1] = 179;
      slotMap[0] = 512;
      slotMap[1] = 1024;
      slotMap[2] = 8192;
      slotMap[3] = 65536;
      slotMap[4] = 32768;
      slotMap[5] = 16384;
      slotMap[6] = 2048;
      slotMap[7] = 256;
      motionSlots[0] = -1;
      motionSlots[1] = -1;
      motionSlots[2] = -1;
      motionSlots[3] = -1;
      coverSlots[0] = -1;
      coverSlots[1] = -1;
      coverSlots[2] = -1;
      coverSlots[3] = -1;
   }

   /**
    * Without flag 65536 this starts a new match, clearing scores and clocks; with it set, only the
    * play state resets. Both paths then create the athletes if needed and clear the ball state.
    */
   static boolean startPlay() {
      MatchState.prompted = false;
      MatchState.confirmed = false;
      activeIndex = -1;
      if(DriveState.hasFlag(65536)) {
         resetPlayTimer();
         playType = 2;
         playFrames = 0;
         // Only a resumed match still at the very start of the first quarter counts as no kickoff;
         // with quarterMinutes 15 that start is a clock of 900000 ms.
         if(DriveState.quarter == 0 && DriveState.clock == DriveState.quarterMinutes * 60 * 1000) {
            isKickoff = false;
         } else {
            isKickoff = true;
         }
      } else {
         isKickoff = false;
         DriveState.stats[0] = 0;
         DriveState.stats[1] = 0;
         resetClock();
         resetPlayTimer();
         // When no first team is recorded, team 0 takes possession; setPossession then records it,
         // so kickTeam below becomes 0 ^ 1 = 1.
         if(DriveState.firstTeam == -1) {
            setPossession(0);
         } else {
            setPossession(DriveState.firstTeam);
         }

         kickTeam = DriveState.firstTeam ^ 1;
         playType = 1;
         DriveState.down = 0;
         DriveState.quarter = 0;
         DriveState.mode = 1;
         // Places the line z at 3840, well inside the ±9408 clamp of setLineZ.
         setLineZ(3840);
         needsRedraw = false;
         setFlags();
      }

      font = Controller.defaultFont;
      // The athlete array is built once and reused by later matches.
      if(players == null) {
         players = new Athlete[22];

         for(int i = 0; i < 22; ++i) {
            players[i] = new Athlete();
         }
      }

      heldIndex = -1;
      ballHeld = false;
      snapCount = 0;
      nextPlayType = 0;
      playFrames = 0;
      Controller.reset();
      setLineX(0);
      return true;
   }

   /**
    * Returns the absolute value of the next random int.
    */
   static final int nextPositiveRandom() {
      int value;
      return (value = random.nextInt()) < 0?-value:value;
   }

   /**
    * Gives an even value from 0 to 255 inclusive.
    */
   static final short randomByte() {
      return (short)randomRange(0, 255);
   }

   static final boolean randomBool() {
      return (random.nextInt() & 1) != 0;
   }

   /**
    * Both bounds are inclusive: randomRange(2, 4) returns 2 + r % 3. When low exceeds high the
    * result is low.
    */
   static final int randomRange(int low, int high) {
      return low > high?low:low + nextPositiveRandom() % (high + 1 - low);
   }

   /**
    * The play clock counts down first; the game clock then runs only while clockRunning is set and
    * the play clock is not yet 0. Both clocks stop at 0.
    */
   static void tickClock(int delta) {
      int elapsed = delta * 1000 / 1000;
      if(playClockRunning) {
         if(playInterval > elapsed) {
            playInterval -= elapsed;
         } else if(playInterval != 0) {
            playInterval = 0;
         }
      }

      if(clockRunning && playInterval != 0) {
         int previous = DriveState.clock;
         if(DriveState.clock > elapsed) {
            DriveState.clock -= elapsed;
         } else if(DriveState.clock != 0) {
            DriveState.clock = 0;
         }

         // The warning fires only when the clock crosses 120000 ms in quarter 1 or 3: a previous
         // value of 121000 and an elapsed 2000 give 119000 and set it.
         if((DriveState.quarter == 1 || DriveState.quarter == 3) && previous > 120000 && DriveState.clock <= 120000) {
            twoMinuteWarning = true;
         }
      }

   }

   /**
    * Runs only before the first snap: it refreshes each athlete's score, pairs defenders in motion
    * modes 5 and 6 with their nodes, then resets every athlete's tick, motion and slot.
    */
   static void updateOrder() {
      if(snapCount == 0) {
         for(int i = 0; i < 22; ++i) {
            score[i] = players[i].computeScore();
            routeIndices[i] = -1;
         }

         // The defense is the team opposite the offense, so team 0 on offense gives defenders 11
         // to 21.
         int start = (DriveState.offense ^ 1) * 11;
         int end = start + 11;

         for(int i = start; i < end; ++i) {
            switch(players[i].motion.mode) {
            case 5:
            case 6:
               int partner;
               // The pairing is two-way, so routeIndices of both athletes point at each other.
               if((partner = players[i].motion.nodeIndex) != -1) {
                  routeIndices[i] = (short)partner;
                  routeIndices[partner] = (short)i;
               }
               break;
            default:
               break;
            }
         }

         // This reset runs after the pairing pass, so the pairing reads the motion modes and nodes
         // set before the reset.
         for(int i = 21; i >= 0; --i) {
            Athlete athlete = players[i];
            athlete.tick = 0;
            athlete.motion.reset();
         }

         for(int i = 21; i >= 0; --i) {
            players[i].refreshSlot();
         }

      }
   }

   /**
    * Places all 22 athletes for the chosen plays and fills motionSlots, blockSlots, coverSlots and
    * zoneEdges. Returns 2 when a non-kick play has no blocker in block slot 0, otherwise 1.
    */
   static int setFormations(Play offensePlay, Play defensePlay) {
      mode = 0;
      currentPlay = offensePlay;
      // Bit 1 of the play flags marks a kick play, which skips pre-snap and the receiver zones.
      boolean isKickPlay = (offensePlay.flags & 1) != 0;
      int result = 1;
      int lineZ = DriveState.sidePositionX;
      int lineX = DriveState.lean;
      int offenseBase = DriveState.offense * 11;
      int defenseBase = (DriveState.offense ^ 1) * 11;

      // All three slot tables start empty, so only this play's flags fill them.
      for(int i = 3; i >= 0; --i) {
         motionSlots[i] = -1;
         coverSlots[i] = -1;
         blockSlots[i] = -1;
      }

      playersOnField = 0;
      preSnap = !isKickPlay;
      int receiverCount = 0;
      yardDirection = 0;
      int swapSlot = -1;
      int swapRole = -1;
      boolean hasWildcard = false;

      // Role 100 marks a wildcard slot anywhere in the offense play.
      for(int i = 0; i < 11; ++i) {
         if(offensePlay.slots[i].role == 100) {
            hasWildcard = true;
            break;
         }
      }

      // a wildcard role takes the first role number that is not used in the play
      if(hasWildcard) {
         // The first slot with role 2 takes the lowest role from 0 to 9 that no slot uses; if all
         // ten roles are used, nothing is swapped.
         for(int i = 0; i < 11; ++i) {
            if(offensePlay.slots[i].role == 2) {
               for(int role = 0; role <= 9; ++role) {
                  boolean used = false;

                  for(int k = 0; k < 11; ++k) {
                     if(offensePlay.slots[k].role == role) {
                        used = true;
                        break;
                     }
                  }

                  if(!used) {
                     swapSlot = i;
                     swapRole = role;
                     break;
                  }
               }
               break;
            }
         }
      }

      for(int i = 0; i < 11; ++i) {
         Athlete athlete = players[offenseBase + i];
         // The swapped slot reads its entry from the play's slot array at the index equal to the
         // free role number.
         if(swapSlot != i) {
            athlete.slotEntry = offensePlay.slots[i];
         } else {
            athlete.slotEntry = offensePlay.slots[swapRole];
         }

         // This writes to the Slot object that the Play holds, so the change stays in that Play.
         if(athlete.slotEntry.role == 100) {
            athlete.slotEntry.role = 2;
         }

         athlete.tier = MetaGameData.slots[athlete.team][athlete.slotEntry.role];
         athlete.flags = athlete.slotEntry.flags;
         int flags = athlete.flags;
         // Roles 8 to 15 count as receivers for the zone edges built below.
         if(athlete.slotEntry.role >= 8 && athlete.slotEntry.role <= 15) {
            receivers[receiverCount++] = athlete;
         }

         // Flags 32768, 65536, 131072 and 262144 give motion slots 0 to 3; later checks overwrite
         // earlier ones, so the highest set bit wins.
         int motionSlot = -2;
         if((flags & 32768) != 0) {
            motionSlot = 0;
         }

         if((flags & 65536) != 0) {
            motionSlot = 1;
         }

         if((flags & 131072) != 0) {
            motionSlot = 2;
         }

         if((flags & 262144) != 0) {
            motionSlot = 3;
         }

         if(motionSlot != -2) {
            motionSlots[motionSlot] = athlete.slot;
            ++playersOnField;
         }

         // Flags 8, 16, 32 and 64 give block slots 0 to 3 with the same rule; -2 means no block
         // slot.
         int blockSlot = -2;
         if((flags & 8) != 0) {
            blockSlot = 0;
         }

         if((flags & 16) != 0) {
            blockSlot = 1;
         }

         if((flags & 32) != 0) {
            blockSlot = 2;
         }

         if((flags & 64) != 0) {
            blockSlot = 3;
         }

         if(blockSlot != -2) {
            blockSlots[blockSlot] = athlete.slot;
         }

         // setBlock receives -2 when the athlete has no block flag.
         athlete.setBlock(blockSlot);
         // Grid units are 64 world units, so gx -3 with lineX 0 puts the athlete at x -192;
         // offense z adds gy*64 to the line z.
         athlete.pos.x = lineX + 64 * offensePlay.slots[i].gx;
         athlete.pos.y = 0;
         athlete.pos.z = lineZ + 64 * offensePlay.slots[i].gy;
         // Athletes in category type 5 do not vote on yardDirection.
         if(MetaGameData.categoryTypes[athlete.tier.category] != 5) {
            if(athlete.pos.x >= lineX) {
               ++yardDirection;
            } else {
               --yardDirection;
            }
         }

         athlete.setStance(athlete.slotEntry.stance);
         // The first matching flag sets the animation, in this order; kick plays take priority
         // over every flag.
         int anim = 13;
         if(isKickPlay) {
            anim = 10;
         } else if((flags & 512) != 0) {
            anim = 9;
         } else if((flags & 4096) != 0) {
            anim = 111;
         } else if((flags & 8192) != 0) {
            anim = 112;
         } else if((flags & 128) != 0) {
            anim = 14;
         } else if((flags & 1) != 0) {
            anim = 11;
         }

         // Flags 128 and 8192 together select animation 135 even though 8192 alone wins above.
         if((flags & 128) != 0 && (flags & 8192) != 0) {
            anim = 135;
         }

         athlete.animator.setAnim(anim);
         // The mask 12416 covers flags 128, 4096 and 8192 and gives state 4; the mask 120 covers
         // the four block flags and gives state 2.
         int state = 1;
         if((offensePlay.flags & 1) != 0) {
            state = 6;
         } else if((flags & 12416) != 0) {
            state = 4;
         } else if((flags & 16384) != 0) {
            state = 5;
         } else if((flags & 120) != 0) {
            state = 2;
         }

         athlete.state = state;
      }

      if((offensePlay.flags & 1) == 0) {
         int count = receiverCount;

         // Sorts the receivers by ascending x by swapping any later receiver that lies left of an
         // earlier one.
         for(int first = 0; first != count; ++first) {
            for(int second = first + 1; second != count; ++second) {
               if(receivers[second].pos.x < receivers[first].pos.x) {
                  Athlete swap = receivers[second];
                  receivers[second] = receivers[first];
                  receivers[first] = swap;
               }
            }
         }

         int center;
         // Stops at the receiver with role 10; the edge table expects one to be present.
         for(center = 0; center != receiverCount && receivers[center].slotEntry.role != 10; ++center) {
            ;
         }

         // zone edges run outward from the center receiver, a midpoint and a receiver position per step
         zoneEdges[10] = receivers[center].pos.x;
         // Example: center x 0 and a left receiver at -640 give zoneEdges[9] = 0 - 640/2 = -320
         // and zoneEdges[8] = -640.
         int edge = 9;

         for(int r = center - 1; r >= 0; --r) {
            int x = receivers[r].pos.x;
            int next = zoneEdges[edge + 1];
            zoneEdges[edge--] = next - (next - x) / 2;
            zoneEdges[edge--] = x;
         }

         // Unused entries left of the outermost receiver continue the edges at steps of 510.
         for(int e = edge; e >= 0; --e) {
            zoneEdges[e] = zoneEdges[e + 1] - 510;
         }

         int rightEdge = 11;

         for(int r = center + 1; r != receiverCount; ++r) {
            int x = receivers[r].pos.x;
            int previous = zoneEdges[rightEdge - 1];
            // The right side takes the midpoint toward the receiver, then the receiver's x.
            zoneEdges[rightEdge++] = previous + (x - previous) / 2;
            // With the previous edge at 0 and a receiver at 640, the midpoint entry is 320 and the
            // next entry is 640.
            zoneEdges[rightEdge++] = x;
         }

         // Unused entries on the right continue at steps of 510 up to the end of the table.
         for(int e = rightEdge; e != zoneEdges.length; ++e) {
            zoneEdges[e] = zoneEdges[e - 1] + 510;
         }
      }

      // With no blocker in slot 0, the defense's teamSides value rises by 20; 230 becomes 250,
      // while 240 or more is set to 255.
      if((offensePlay.flags & 1) == 0 && blockSlots[0] == -1) {
         result = 2;
         if(teamSides[DriveState.offense ^ 1] >= 235) {
            teamSides[DriveState.offense ^ 1] = 255;
         } else {
            teamSides[DriveState.offense ^ 1] += 20;
         }
      }

      // A zero count counts as +1.
      if(yardDirection < 0) {
         yardDirection = -1;
      } else {
         yardDirection = 1;
      }

      // With the offense facing the other way, the 21-entry table is reversed in place; the two
      // indices meet at entry 10.
      if(yardDirection != 1) {
         int high = zoneEdges.length - 1;

         for(int low = 0; low != high; ++low) {
            int swap = zoneEdges[high];
            zoneEdges[high] = zoneEdges[low];
            zoneEdges[low] = swap;
            --high;
         }
      }

      // Defenders read their slot from the defense play and are mirrored in x by yardDirection.
      for(int i = 0; i < 11; ++i) {
         Athlete athlete = players[defenseBase + i];
         athlete.slotEntry = defensePlay.slots[i];
         athlete.tier = MetaGameData.slots[athlete.team][athlete.slotEntry.role];
         athlete.flags = athlete.slotEntry.flags;
         int flags = athlete.flags;
         int cover = -2;
         // A defender covers block slot k, the player he lines up on, only if an offensive player
         // was assigned to it; as with motion, the highest flag wins.
         if((flags & 8) != 0 && blockSlots[0] != -1) {
            cover = 0;
         }

         if((flags & 16) != 0 && blockSlots[1] != -1) {
            cover = 1;
         }

         if((flags & 32) != 0 && blockSlots[2] != -1) {
            cover = 2;
         }

         if((flags & 64) != 0 && blockSlots[3] != -1) {
            cover = 3;
         }

         if(cover != -2) {
            coverSlots[cover] = defenseBase + i;
         }

         // Defender z subtracts gy*64 from the line z, the opposite sign of the offense.
         int x = lineX + 64 * defensePlay.slots[i].gx * yardDirection;
         // A covering defender lines up on its blocker's x but is pushed outside ±892 of the focus
         // x: with focus 0, x 500 becomes 892 and x -100 becomes -892.
         if(cover != -2) {
            x = players[blockSlots[cover]].pos.x;
            int focusX = CombatDirector.target.x;
            if(x > focusX - 892 && x < focusX + 892) {
               if(x < focusX) {
                  x = focusX - 892;
               } else {
                  x = focusX + 892;
               }
            }
         }

         // On a punt defense against a play with flag 2, the last defender stands 5760 behind the
         // line at lineX; a line z of -8000 gives -13760, clamped to -11520.
         if((offensePlay.flags & 2) != 0 && i == 10 && isPunt(defensePlay)) {
            athlete.pos.x = lineX;
            athlete.pos.y = 0;
            int z = lineZ - 5760;
            if(z < -11520) {
               z = -11520;
            }

            athlete.pos.z = z;
         } else {
            athlete.pos.x = x;
            athlete.pos.y = 0;
            int z = lineZ - 64 * defensePlay.slots[i].gy;
            if(z < -11520) {
               z = -11520;
            }

            athlete.pos.z = z;
         }

         athlete.setStance(defensePlay.slots[i].stance);
         athlete.setBlock(cover);
         // Flag 1024 stops the defender's motion and flag 2048 locks it.
         if((flags & 1024) != 0) {
            athlete.motion.stopped = true;
         }

         if((flags & 2048) != 0) {
            athlete.motion.locked = true;
         }

         int anim = 12;
         if(isKickPlay) {
            anim = 11;
         } else if((flags & 1) != 0) {
            anim = 10;
         }

         athlete.animator.setAnim(anim);
         // Every defender ends in state 6, whatever its flags.
         athlete.state = 6;
      }

      return result;
   }

   /**
    * Moves the selected mark from the old holder to the new one and points the camera target at
    * the holder's position object, so the target follows that athlete.
    */
   static void setHeldPlayer(int index) {
      if(heldIndex != -1) {
         players[heldIndex].selected = false;
      }

      heldIndex = index;
      // Index -1 clears the holder and points the camera target back at the director's own
      // position.
      if(index != -1) {
         Athlete athlete = players[heldIndex];
         athlete.selected = true;
         ballHeld = true;
         CombatDirector.target = athlete.pos;
      } else {
         ballHeld = false;
         CombatDirector.target = CombatDirector.position;
      }

   }

   /**
    * Possession goes to the team of the chosen athlete: index 14 gives team 1.
    */
   static void selectPlayer(int index) {
      setHeldPlayer(index);
      setPossession(index / 11);
      players[index].motion.setMode(7, 0);
      // Only team 0 athletes become the active player here, and only when not already active.
      if(index < 11 && index != -1) {
         if(index == activeSlot) {
            return;
         }

         setActivePlayer(index);
         mode = 0;
      }

   }

   /**
    * Stops the previous active athlete before switching. An in-range athlete with flag 512 cannot
    * be controlled, so activeSlot becomes -1.
    */
   static void setActivePlayer(int index) {
      if(activeSlot == index) {
         return;
      }

      if(hasActivePlayer()) {
         getActivePlayer().stop();
      }

      if(GameController.isInRange(index) && (players[index].flags & 512) != 0) {
         activeSlot = -1;
      } else {
         activeSlot = index;
         if(hasActivePlayer()) {
            getActivePlayer().move();
         }
      }

   }

   /**
    * The first team ever given possession is also recorded as firstTeam.
    */
   static void setPossession(int team) {
      if(DriveState.firstTeam == -1) {
         DriveState.firstTeam = team;
      }

      DriveState.offense = team;
   }

   static void setLineX(int value) {
      DriveState.lean = value;
      // The line x is clamped to plus or minus 640, the line z to 9408, and the first-down line to 9600.
      if(value < -640) {
         DriveState.lean = -640;
      }

      if(DriveState.lean > 640) {
         DriveState.lean = 640;
      }

   }

   static void setLineZ(int value) {
      DriveState.sidePositionX = value;
      if(value < -9408) {
         DriveState.sidePositionX = -9408;
      }

      if(value > 9408) {
         DriveState.sidePositionX = 9408;
      }

   }

   /**
    * The redraw flag is set on every call, even when the value does not change.
    */
   static void setFirstDownLine(int value) {
      DriveState.roll = value;
      if(value < -9600) {
         DriveState.roll = -9600;
      }

      if(value > 9600) {
         DriveState.roll = 9600;
      }

      needsRedraw = true;
   }

   static void clearDirty() {
      needsRedraw = false;
   }

   /**
    * Sets the motion mode for the offense and then the defense, which together cover all 22
    * athletes when offense is 0 or 1.
    */
   static final void setAllStates(int motionMode) {
      int index = DriveState.offense * 11;

      int end;
      for(end = index + 11; index < end; ++index) {
         players[index].motion.setMode(motionMode, 0);
      }

      index = (DriveState.offense ^ 1) * 11;

      for(end = index + 11; index < end; ++index) {
         players[index].motion.setMode(motionMode, 0);
      }

   }

   /**
    * Runs once per play because it clears preSnap: motion switches to mode 2, offensive athletes
    * without flag 524288 return to state 1 or 3 when selected, and defenders to state 6.
    */
   static final void finishPreSnap() {
      if(preSnap) {
         setAllStates(2);
         preSnap = false;
         int offenseBase = DriveState.offense * 11;
         int defenseBase = (DriveState.offense ^ 1) * 11;

         for(int i = 10; i >= 0; --i) {
            Athlete athlete = players[offenseBase + i];
            if((athlete.flags & 524288) == 0) {
               athlete.state = 1;
               if(athlete.selected) {
                  athlete.state = 3;
               }
            }

            players[defenseBase + i].state = 6;
         }

      }
   }

   static void resetClock() {
      // A quarter length of 0 falls back to 180000 ms; 5 minutes gives 300000 ms.
      DriveState.clock = DriveState.quarterMinutes != 0?DriveState.quarterMinutes * 60 * 1000:180000;
      clockRunning = false;
   }

   static void resetPlayTimer() {
      playInterval = 15000;
      playClockRunning = false;
   }

   /**
    * Only the first call while the play clock is stopped acts. It saves playInterval in totalPlays
    * and then adds the game clock's sub-second part: a clock of 123456 adds 456.
    */
   static void freezeClock() {
      if(!MatchState.clockLocked) {
         if(!playClockRunning) {
            totalPlays = playInterval;
            playInterval += DriveState.clock % 1000;
            playClockRunning = true;
         }
      }
   }

   /**
    * Stops the game clock and rounds it up to a whole second: 123001 becomes 124000, while 123000
    * stays 123000.
    */
   static void roundClock() {
      clockRunning = false;
      DriveState.clock += 999;
      DriveState.clock = DriveState.clock / 1000;
      DriveState.clock = DriveState.clock * 1000;
   }

   /**
    * Offensive athletes go to state 3 when selected and 1 otherwise; all others go to state 6.
    */
   static void refreshStates() {
      for(int i = 0; i < 22; ++i) {
         if(players[i].team == DriveState.offense) {
            if(players[i].selected) {
               players[i].state = 3;
            } else {
               players[i].state = 1;
            }
         } else {
            players[i].state = 6;
         }
      }

   }

   /**
    * The argument is not read; every existing athlete is set to state 6.
    */
   static void clearStates(int unusedArgument) {
      for(int i = 0; i < 22; ++i) {
         if(players[i] != null) {
            players[i].state = 6;
         }
      }

   }

   static void setFlags() {
      DriveState.setFlag(1, true);
      DriveState.setFlag(1024, false);
   }

   /**
    * Every athlete goes back to phase 0 and animation 8.
    */
   static void resetAll() {
      for(int i = 0; i < 22; ++i) {
         Athlete athlete = players[i];
         athlete.setPhase(0);
         athlete.animator.setAnim(8);
      }

   }

   /**
    * With playType 3 this cycles from the next index after the active slot; otherwise it picks the
    * active team 0 athlete nearest the focus point other than the current one.
    */
   static void selectNearestPlayer() {
      int chosen = -1;
      if(playType == 3) {
         chosen = activeSlot;

         do {
            // An active slot of -1 makes the search start at index 0.
            chosen = (chosen + 1) % 11;
         } while(!players[chosen].isReadyToPlay());
      } else {
         int targetIndex;
         int x;
         int z;
         // In director mode 2 with a target, the distance is measured to that athlete instead of
         // the target point.
         if(CombatDirector.mode == 2 && (targetIndex = CombatDirector.targetIndex) != -1) {
            x = players[targetIndex].pos.x;
            z = players[targetIndex].pos.z;
         } else {
            x = CombatDirector.target.x;
            z = CombatDirector.target.z;
         }

         int best = 0;

         for(short i = 0; i < 11; ++i) {
            int distance;
            // The first eligible athlete is taken unconditionally; after that, ties go to the
            // later index because the test is less than or equal.
            if(players[i].active && i != activeSlot && ((distance = GameController.distanceSquared(x, z, players[i].pos.x, players[i].pos.z)) <= best || chosen == -1)) {
               best = distance;
               chosen = i;
            }
         }
      }

      if(chosen != -1) {
         // An athlete in state 1 moves to state 6 before it becomes active.
         if(players[chosen].state == 1) {
            players[chosen].state = 6;
         }

         setActivePlayer(chosen);
      }

   }

   /**
    * Counts frames and, when a play type is queued, switches to it and restarts the frame count.
    */
   static void advancePlay() {
      ++playFrames;
      if(nextPlayType != 0) {
         playType = nextPlayType;
         nextPlayType = 0;
         playFrames = 0;
      }

   }

   static final boolean hasActivePlayer() {
      // Only 0 to 21 count as a real athlete index.
      return activeSlot < 22 && activeSlot >= 0;
   }

   static final boolean canSwitchPlayer() {
      // Switching is possible when activeIndex is in range or a valid active slot exists.
      return GameController.isInRange(activeIndex)?true:hasActivePlayer();
   }

   static final Athlete getActivePlayer() {
      // Falls back to players[0] when no valid active slot is set.
      return hasActivePlayer()?players[activeSlot]:players[0];
   }

   static final Athlete getTargetPlayer() {
      // Prefers activeIndex when in range, otherwise the active player.
      return GameController.isInRange(activeIndex)?players[activeIndex]:getActivePlayer();
   }

   static final Athlete getHeldPlayer() {
      return ballHeld?players[heldIndex]:players[0];
   }

   static final Athlete getCameraPlayer() {
      return CombatDirector.getTargetUnit();
   }

   static final int getTargetIndex() {
      // Same choice as getTargetPlayer, returning the index.
      return GameController.isInRange(activeIndex)?activeIndex:activeSlot;
   }

   /**
    * Compares the sign bits with XOR; zero counts as non-negative.
    */
   private static boolean sameSign(int first, int second) {
      return (first ^ second) >= 0;
   }

   // intersects segment (ax, ay)-(bx, by) with segment (cx, cy)-(dx, dy) and stores the rounded crossing point
   static final boolean segmentsIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy, Point out) {
      // Rejects first on the x extent: bx is swapped to hold the larger x of the first segment
      // while minX1 keeps the smaller, and the second segment's order follows the sign of deltaX2.
      int deltaX1 = bx - ax;
      int deltaX2 = cx - dx;
      int minX1;
      if(deltaX1 < 0) {
         minX1 = bx;
         bx = ax;
      } else {
         minX1 = ax;
      }

      if(deltaX2 > 0) {
         if(bx < dx || cx < minX1) {
            return false;
         }
      } else if(bx < cx || dx < minX1) {
         return false;
      }

      // The same extent test runs on y before any products are formed.
      int deltaY1 = by - ay;
      int deltaY2 = cy - dy;
      int minY1;
      if(deltaY1 < 0) {
         minY1 = by;
         by = ay;
      } else {
         minY1 = ay;
      }

      if(deltaY2 > 0) {
         if(by < dy || cy < minY1) {
            return false;
         }
      } else if(by < cy || dy < minY1) {
         return false;
      }

      // numeratorA and numeratorB are the scaled parameters along each segment; each must lie
      // between 0 and the denominator, with the comparison flipped when the denominator is
      // negative.
      int offsetX = ax - cx;
      int offsetY = ay - cy;
      int numeratorA = deltaY2 * offsetX - deltaX2 * offsetY;
      int denominator = deltaY1 * deltaX2 - deltaX1 * deltaY2;
      if(denominator > 0) {
         if(numeratorA < 0 || numeratorA > denominator) {
            return false;
         }
      } else if(numeratorA > 0 || numeratorA < denominator) {
         return false;
      }

      int numeratorB = deltaX1 * offsetY - deltaY1 * offsetX;
      if(denominator > 0) {
         if(numeratorB < 0 || numeratorB > denominator) {
            return false;
         }
      } else if(numeratorB > 0 || numeratorB < denominator) {
         return false;
      }

      // A zero denominator means parallel segments and gives no point.
      if(denominator == 0) {
         return false;
      }

      // Rounds half away from zero. Example: (0,0)-(10,10) against (0,10)-(10,0) gives numeratorA
      // -100 and denominator -200, so x = (-1000 - 100) / -200 = 5, and y = 5 the same way.
      int scaledX = numeratorA * deltaX1;
      int roundX = sameSign(scaledX, denominator)?denominator / 2:-denominator / 2;
      out.x = ax + (scaledX + roundX) / denominator;
      int scaledY = numeratorA * deltaY1;
      int roundY = sameSign(scaledY, denominator)?denominator / 2:-denominator / 2;
      out.y = ay + (scaledY + roundY) / denominator;
      return true;
   }

   /**
    * Returns 0, 1 or 2 for a defender against a target. An ineligible target, a defender marking
    * someone else, or a zero lane gives 0 before any skill checks.
    */
   static final int evaluateDefense(Athlete defender, Athlete target) {
      if(!target.eligible) {
         return 0;
      } else if(defender.marked && defender.markTarget != target.slot) {
         return 0;
      } else if(defender.lane.x == 0 && defender.lane.z == 0) {
         return 0;
      } else {
         // With skill bits 768 set, a compareWith level of 1 or less gives 2.
         if((defender.animator.skills & 768) != 0) {
            int level = target.compareWith(players[defender.slot]);
            if(level <= 1) {
               return 2;
            }
         }

         // Skill 16 gives 2 against the ball carrier; skill 32 gives 2 or 1 on an even random byte
         // split.
         if(target.hasBall() && (defender.animator.skills & 16) != 0) {
            return 2;
         } else if((defender.animator.skills & 32) != 0) {
            short roll = randomByte();
            if(roll < 128) {
               return 2;
            } else {
               return 1;
            }
         } else {
            // The base chance is 64 * speed factor * coverTable value >> 16 and is compared
            // against a byte from 0 to 255, so a chance of 128 gives 0 about half the time.
            int chance = 64 * target.speedFactor(1, false) * Athlete.coverTable[defender.tier.speedClass] >> 16;
            if((defender.animator.skills & 32) != 0) {
               chance = chance * 9 / 10 * Athlete.coverTable[defender.tier.coverClass] >> 8;
            }

            if((defender.animator.skills & 64) != 0) {
               chance = chance * 9 / 10 * Athlete.coverTable[defender.tier.coverClass] >> 8;
            }

            if((defender.animator.skills & 16) != 0) {
               chance <<= 1;
            }

            // In play type 4 a marked target scales the chance by rating * 77 >> 9, capped at 4:
            // rating 20 gives level 3 and multiplies by 332/256.
            if(playType == 4) {
               int level = 0;
               if(target.marked) {
                  level = target.rating * 77 >> 9;
               }

               if(level > 4) {
                  level = 4;
               }

               chance = chance * pressureScale[level] >> 8;
            }

            if(randomByte() < chance) {
               return 0;
            } else {
               // When the first roll misses, a second roll against the press value gives 2;
               // otherwise a ball carrier gets 2 or 0 at random and anyone else gets 1.
               int press = 8 * Athlete.pressTable[defender.tier.speedClass] * target.speedFactor(1, true) >> 16;
               if(randomByte() < press) {
                  return 2;
               } else if(target.hasBall()) {
                  return randomBool()?2:0;
               } else {
                  return 1;
               }
            }
         }
      }
   }

   /**
    * Builds an identity table of 36 entries plus two more that loadSection fills with the
    * archive's last two plays; playSlots holds 72 ints whose even entries count 0 to 35.
    */
   public static final void loadPlayData() {
      if(GameController.tryLoadStep()) {
         try {
            segmentTable = new int[38];
            slotCount = 36;
            playCount = 36;

            for(int i = 0; i < 36; ++i) {
               segmentTable[i] = i;
               roleData[i / 10][i % 10] = i;
            }

            playSlots = new int[slotCount << 1];

            for(int i = 0; i < playSlots.length; i += 2) {
               playSlots[i] = i >> 1;
            }

            Cache.flush();
         } catch (Exception e) {
            System.err.println("Loading error: nflGlobals.java Line: 2456");
            GameController.failLoadStep();
         }
      }

      // Runs whether or not the step above ran, because loadSection checks its own load steps.
      loadSection(16, segmentTable, 36, 2);
      // Records where the two extra entries sit in segmentTable.
      playExtras[0][0] = 36;
      playExtras[0][1] = 37;
   }

   /**
    * Same pattern with 24 identity entries and four extras at indices 24 to 27.
    */
   public static final void loadFormations() {
      if(GameController.tryLoadStep()) {
         try {
            segmentTable = new int[28];
            formationCount = 24;
            formationOrder = new int[24];

            for(int i = 0; i < 24; ++i) {
               segmentTable[i] = i;
               formationGrid[i / 6][i % 6] = i;
               formationOrder[i] = i;
            }

            Cache.flush();
         } catch (Exception e) {
            System.err.println("Loading error: nflGlobals.java Line: 2535");
            GameController.failLoadStep();
         }
      }

      loadSection(17, segmentTable, 24, 4);
      formationExtras[0][0] = 24;
      formationExtras[0][1] = 25;
      formationExtras[0][2] = 26;
      formationExtras[0][3] = 27;
   }

   /**
    * Archive 16 fills offensePlays and any other archive fills defensePlays; each half runs only
    * when GameController.tryLoadStep allows it.
    */
   private static final void loadSection(int archiveId, int[] indices, int offset, int extra) {
      boolean isPlays = archiveId == 16;

      try {
         if(GameController.tryLoadStep()) {
            try {
               // The first byte is the play count. The extras point at the last plays: with count
               // 40 and extra 2, indices[offset] becomes 38 and indices[offset + 1] becomes 39.
               byte count = (dataStream = Archive.openStream(archiveId)).readByte();

               for(int i = 0; i < extra; ++i) {
                  indices[offset + i] = count - (extra - i);
               }

               int total = offset + extra;
               dataStream.skipBytes(2);
               Play[] plays;
               if(isPlays) {
                  // The array holds offset + extra plays, so the archive's count must not exceed
                  // that.
                  plays = offensePlays = new Play[total];
               } else {
                  plays = defensePlays = new Play[total];
               }

               historyStack.setSize(0);
               Slot[] slots = new Slot[11];
               int stored = 0;

               for(int playIndex = 0; playIndex < count; ++playIndex) {
                  byte nodeType = dataStream.readByte();
                  Archive.decodeNode(dataStream, historyStack, nodeType, false);
                  int packed = dataStream.readUnsignedByte();
                  // The packed byte splits into nibbles: 0x3A gives high 3 and low 10.
                  int high = packed >> 4;
                  int low = packed & 15;

                  for(int s = 0; s < 11; ++s) {
                     // Each slot record has x, y, role and stance bytes, then one or four flag
                     // bytes.
                     byte slotX = dataStream.readByte();
                     byte slotY = dataStream.readByte();
                     byte slotRole = dataStream.readByte();
                     byte slotStance = dataStream.readByte();
                     int flagByte = dataStream.readUnsignedByte();
                     int flags;
                     // a 0xC0 marker packs the flags into one byte, otherwise they take four
                     if((flagByte & 240) == 192) {
                        // A flag byte of 0xC5 gives flags 5.
                        flags = flagByte & 63;
                     } else {
                        flags = flagByte << 24 | dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte();
                     }

                     slots[s] = new Slot((short)slotX, (short)slotY, slotRole, slotStance, flags);
                  }

                  byte playByte = dataStream.readByte();
                  int firstValue = dataStream.readUnsignedByte();
                  int secondValue = dataStream.readUnsignedByte();
                  // Plays are stored in file order, so plays[i] is the i-th play in the archive.
                  plays[stored] = new Play(historyStack, high, low, slots, playByte, firstValue, secondValue, playIndex);
                  ++stored;
               }

               dataStream.close();
               Cache.flush();
            } catch (Exception e) {
               System.err.println("Loading error: nflGlobals.java Line: 2731");
               GameController.failLoadStep();
            }
         }

         if(GameController.tryLoadStep()) {
            try {
               int tableArchive;
               if(isPlays) {
                  tableArchive = 14;
               } else {
                  tableArchive = 15;
               }

               // The table archive starts with a header size and a table count, followed by one
               // 16-bit start per table measured in 16-bit words.
               int size = Archive.sizeOf(tableArchive);
               int headerSize = (dataStream = Archive.openStream(tableArchive)).readUnsignedShort();
               int tableCount = dataStream.readUnsignedShort();
               int[][] tables;
               if(isPlays) {
                  tables = homeLookup = new int[tableCount][];
               } else {
                  tables = awayLookup = new int[tableCount][];
               }

               if(lineYs == null) {
                  lineYs = new int[5][];
               }

               int entryOffset = 0;
               dataStream.reset();
               dataStream.skipBytes(headerSize);
               // Each later reset returns to this mark, the end of the header, so both offsets
               // below are counted from there.
               dataStream.mark(size);

               for(int t = 0; t < tableCount; ++t) {
                  dataStream.reset();
                  dataStream.skipBytes(entryOffset);
                  int start = dataStream.readUnsignedShort();
                  int length;
                  // A table ends where the next one starts; the last runs to the end of the
                  // archive. Starts of 100 and 130 give 30 values beginning at byte 200.
                  if(t == tableCount - 1) {
                     length = (size - (start << 1)) / 2;
                  } else {
                     length = dataStream.readUnsignedShort() - start;
                  }

                  int byteOffset = start << 1;
                  // Tables 0 to 4 go to lineYs from archive 14 only; archive 15 skips them.
                  if(t < 5) {
                     if(isPlays) {
                        lineYs[t] = new int[length];
                     }
                  } else {
                     tables[t] = new int[length];
                  }

                  dataStream.reset();
                  dataStream.skipBytes(byteOffset - headerSize);

                  for(int k = 0; k < length; ++k) {
                     if(t < 5) {
                        if(isPlays) {
                           lineYs[t][k] = dataStream.readShort();
                        }
                     } else {
                        short value = 0;

                        // A value that cannot be read is stored as 0 and the loop goes on.
                        try {
                           value = dataStream.readShort();
                        } catch (Exception e) {
                           ;
                        }

                        tables[t][k] = value;
                     }
                  }

                  entryOffset += 2;
               }

               dataStream.close();
               Cache.flush();
            } catch (Exception e) {
               System.err.println("Loading error: nflGlobals.java Line: 2896");
               GameController.failLoadStep();
            }
         }

      } catch (Exception e) {
         ;
      }
   }

   static final boolean isCoachMode() {
      // True when the drive mode is 1 and the first character of the offense's play text matches a
      // fixed character code.
      return DriveState.mode == 1 && getPlayerSet().text.charAt(0) == 79;
   }

   /**
    * Returns the smallest distance from the point to any athlete on the other team; 268435455 is
    * the starting value.
    */
   static final int minDistance(int team, int x, int y) {
      pointTmp.x = x;
      pointTmp.y = y;
      int start = (team ^ 1) * 11;
      int end = start + 11;
      int best = 268435455;

      for(int i = start; i < end; ++i) {
         int distance = players[i].distanceTo(pointTmp);
         if(best > distance) {
            best = distance;
         }
      }

      return best;
   }

   /**
    * Puts the athlete in the first free motion slot and the first free block slot, showing the
    * matching prop; when all four slots of a kind are full, that kind is left unchanged.
    */
   static final void assignSlot(Athlete athlete) {
      int i;
      for(i = 0; i != 4; ++i) {
         if(motionSlots[i] == -1) {
            motionSlots[i] = athlete.slot;
            ++playersOnField;
            Display.props[i].setActive(true);
            break;
         }
      }

      for(i = 0; i != 4; ++i) {
         if(blockSlots[i] == -1) {
            blockSlots[i] = athlete.slot;
            athlete.setBlock(i);
            break;
         }
      }

      athlete.state = 2;
   }

   static final int getPlayDuration(int team) {
      // Adds 40 to the duration stored in the team's slot 31 entry.
      return 40 + MetaGameData.slots[team][31].duration;
   }

   /**
    * Resets every selection index to -1 and every state counter to 0.
    */
   static final void resetIndices() {
      selectedA = -1;
      selectedB = -1;
      targetA = -1;
      targetB = -1;
      targetC = -1;
      targetD = -1;
      lastTarget = -1;
      lastActive = -1;
      stateA = 0;
      flagA = 0;
      stateB = 0;
      stateC = 0;
      stateD = 0;
      stateE = 0;
   }

   /**
    * Marks the play as stopped and rounds the spot that is already stored.
    */
   static void resetFlags() {
      resultType = 0;
      roundSpot();
   }

   /**
    * Stores the outcome and rounds the spot to its 192-unit mark.
    */
   static void setPlayMode(int type, int value, int spot) {
      resultType = type;
      resultValue = value;
      resultSpot = spot;
      roundSpot();
   }

   // rounds the result spot to the nearest 192-unit mark, except at the field limits
   private static void roundSpot() {
      int spot;
      // Example: 300 becomes 396 and then 384, and -300 becomes -384; 9500 skips the offset and
      // truncates to 9408.
      if((spot = resultSpot) > 0 && spot < 9408) {
         spot += 96;
      }

      if(spot < 0 && spot > -9408) {
         spot -= 96;
      }

      resultSpot = spot / 192 * 192;
   }

   static final void saveState() {
      // Set only when the holder is in state 4, the spot lies past the line z and the result type
      // is not 1, 5 or 6.
      passedLine = ballHeld && getHeldPlayer().state == 4 && resultSpot > DriveState.sidePositionX && resultType != 6 && resultType != 5 && resultType != 1;
      // The gain is kept only in this one combination; a line z of 3840 and a spot of 1920 give
      // 1920.
      if(stateA == 0 && targetC == -1 && stateE == 3 && resultType != 6) {
         int spot;
         if((spot = resultSpot) < -9600) {
            spot = -9600;
         } else if(spot > 9600) {
            spot = 9600;
         }

         savedGain = DriveState.sidePositionX - spot;
      } else {
         savedGain = 0;
      }

      // The remaining fields are a plain snapshot that restoreState writes back.
      savedMode = stateE;
      savedLineZ = DriveState.sidePositionX;
      savedFirstDownLine = DriveState.roll;
      savedLineX = DriveState.lean;
      savedKickTeam = kickTeam;
      savedOffense = DriveState.offense;
      savedDown = DriveState.down;
      scoreDeltas[0] = 0;
      scoreDeltas[1] = 0;
   }

   /**
    * Writes the snapshot back through the setters, so the clamps apply again. setFirstDownLine
    * sets needsRedraw before the type 4 check can clear it, so the order matters.
    */
   static final void restoreState() {
      addScore(0, scoreDeltas[0]);
      addScore(1, scoreDeltas[1]);
      DriveState.down = savedDown;
      setPossession(savedOffense);
      kickTeam = savedKickTeam;
      setLineX(savedLineX);
      setFirstDownLine(savedFirstDownLine);
      setLineZ(savedLineZ);
      DriveState.mode = savedMode;
      if(resultType == 4) {
         needsRedraw = false;
      }

      // The target credits its gain only when it was also the first selection, the gain meets the
      // play's minimum and the result type is not 6.
      if(savedGain >= currentPlay.minGain && selectedA != -1 && targetA == selectedA && resultType != 6) {
         players[targetA].total += players[targetA].gain;
      }

      if(!isKickoff) {
         isKickoff = true;
      }

   }

   static final boolean tryAdvance() {
      // A saved down of 3 reports true and is left as is; any other down advances by one and
      // reports false.
      if(savedDown == 3) {
         return true;
      }

      ++savedDown;
      return false;
   }

   static final void clampLow() {
      // The first-down line is placed 1920 units behind the saved line z and then clamped at -9600.
      if((savedFirstDownLine = savedLineZ - 1920) < -9600) {
         savedFirstDownLine = -9600;
      }

   }

   static final void startTimer(int value) {
      // Example: with a saved line z of -9000, a value of -9700 becomes -300 + 64 = -236.
      if(value <= -9600) {
         // A value at or beyond -9600 is replaced by half the distance from -9600 to the saved
         // line z, plus 64.
         value = (-9600 - savedLineZ) / 2 + 64;
      }

      savedLineZ = value;
   }

   static final Play getPlayerSet() {
      // Offense 1 uses the away play; any other value uses the home play.
      return DriveState.offense != 1?MatchState.homePlay:MatchState.awayPlay;
   }

   static final boolean canSnapNow() {
      // The snapper is the first athlete of kickTeam, so kickTeam must be 0 or 1 here.
      Athlete snapper = players[kickTeam * 11];
      // An unselected snapper may snap only in director mode 4.
      if(!snapper.selected && CombatDirector.mode != 4) {
         return false;
      } else {
         return snapper.isSnapReady();
      }
   }

   static final Athlete getQuarterback() {
      return players[kickTeam * 11];
   }

   static final boolean isPunt(Play play) {
      // Compares the characters at positions 0, 1 and 5 with fixed codes; the text needs six
      // characters once the first two match.
      return play.text.charAt(0) == 80 && play.text.charAt(1) == 85 && play.text.charAt(5) != 66;
   }

   static final void startPause(int delay) {
      pauseFlag = true;
      pauseDelay = delay;
   }

   /**
    * Clears the pause and restores the default delay of 100.
    */
   static final void stopPlayClock() {
      pauseFlag = false;
      pauseDelay = 100;
   }

   /**
    * Mode 1 lets isSelectable accept only athletes in state 4. The timer grows with the snapper's
    * skill: skill 7 gives 4000 and skill 5 gives 3000.
    */
   static final void startPlayClock() {
      mode = 1;
      Controller.show(13, 4);
      hasBallLockFlag = true;
      startPause(25);
      delayFlag = true;
      pauseTimer = 4000 - (7 - getQuarterback().tier.skill) * 500;
   }

   /**
    * Hides the element shown by startPlayClock and clears every pause flag.
    */
   static final void stopTimer() {
      Controller.hide(13);
      hasBallLockFlag = false;
      pauseTimer = 0;
      pauseFlag = false;
      delayFlag = false;
   }

   /**
    * Turning on ranks the team 0 athletes by scoreAthlete, lower first, and activates the best;
    * scores 500, 200 and 14745600 give the order 1, 0.
    */
   static final void setAutoMode(boolean on) {
      int found = 0;
      autoMode = on;
      autoPending = false;
      delayFlag = on;
      pauseFlag = on;
      autoIndex = -1;
      if(on) {
         startPause(25);
         pauseTimer = 1000;
         int[] scores = new int[11];

         for(int i = 0; i < 11; ++i) {
            autoOrder[i] = -1;
            scores[i] = 268435455;
         }

         int bestScore = Integer.MAX_VALUE;
         int bestIndex = 0;

         for(int i = 0; i < 11; ++i) {
            Athlete athlete = players[i];
            int value;
            if((value = scoreAthlete(athlete)) < bestScore) {
               bestScore = value;
               bestIndex = i;
            }

            if(value < 14745600) {
               // insert into the ordered candidate list
               for(int k = 0; k < 11; ++k) {
                  // Inserting shifts later entries down by one, so the entry at position 10 is
                  // dropped.
                  if(value < scores[k]) {
                     for(int m = 10; m > k; --m) {
                        autoOrder[m] = autoOrder[m - 1];
                        scores[m] = scores[m - 1];
                     }

                     autoOrder[k] = i;
                     scores[k] = value;
                     ++found;
                     break;
                  }
               }
            }
         }

         // When no athlete scores below the limit, the best one is still used, so with on set at
         // least one candidate is always chosen.
         if(found == 0) {
            autoOrder[0] = bestIndex;
            scores[0] = bestScore;
            found = 1;
         }

         if(found > 0) {
            autoIndex = 0;
            setActivePlayer(autoOrder[autoIndex]);
            Display.refresh();
            getActivePlayer().activate();
         }
      }

      // The block below runs only when switching off, since switching on always leaves at least
      // one candidate.
      if(!on || found == 0) {
         if(found == 0) {
            autoMode = false;
            delayFlag = false;
            pauseFlag = false;
         }

         pauseTimer = 0;
         Display.refresh();
      }

   }

   static final void startRound() {
      // Queues an automatic round with both timers at 1500.
      autoPending = true;
      autoTimer = 1500;
      pauseTimer = 1500;
   }

   static final int scoreAthlete(Athlete athlete) {
      // Returns 14745600 for athletes that cannot act, the same limit setAutoMode uses to skip
      // them.
      if(CombatDirector.mode == 128 || athlete.isDown() || athlete.stunTimer > 0) {
         return 14745600;
      } else {
         int value;
         // With a ball holder, the range to the holder counts four times over when the athlete is
         // farther in z; in director mode 2 the range to the target counts double.
         if(hasHeldBall()) {
            value = athlete.rangeTo(getHeldPlayer().slot);
            if(athlete.pos.z > getHeldPlayer().pos.z) {
               value <<= 2;
            }
         } else if(CombatDirector.mode == 2) {
            value = athlete.rangeTo(CombatDirector.getTargetUnit().slot);
            if(athlete.pos.z > CombatDirector.getTargetUnit().pos.z) {
               value <<= 1;
            }
         } else {
            value = athlete.computeScore();
         }

         return value;
      }
   }
}
