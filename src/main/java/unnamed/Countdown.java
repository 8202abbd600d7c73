/*
 * Runs a match screen's per-frame logic and drawing as a state machine keyed on
 * PlayField.playType. Each updateFrame call handles the current state, writes the next state to
 * PlayField.pendingPlayType, and ends with PlayField.advancePlay(). States 2 to 6 cover play
 * selection, the pre-snap phase, the live play with teammate positioning and cover-to-defender
 * matching, the play result with its messages and scoring, and the end-of-period and match-result
 * screens. Each state does its one-time setup on the frame where PlayField.timeElapsed is 0. All
 * state is static and shared between these calls; loadResources clears the counters and flags and
 * initialises the 22 players that updateFrame reads, and renderScreen draws what the latest frame
 * left behind.
 */
package unnamed;

public final class Countdown {

   /**
    * Timestamp of the previous updateFrame call; 0 means no frame has run yet, so the first call
    * measures a delta of zero.
    */
   private static long prevTime = 0L;
   private static long curTime = 0L;
   private static boolean finished = false;
   /**
    * frameCount and elapsedTicks are only accumulated by updateFrame and zeroed by loadResources.
    */
   private static int frameCount;
   private static int elapsedTicks;
   /**
    * Frame counter returned by getFrameNumber; state 3 measures its 40-frame deadline against it.
    */
   static int frameNumber;
   static boolean quitRequested;
   /**
    * Set when the 262144 key spends one of Settings.retries, which blocks a second spend until a
    * play is chosen (state 2) or the live play starts (state 4).
    */
   static boolean kickPending;
   /**
    * Requests one applyBoundaries call on the next state 3 or state 4 frame; it is cleared right
    * after that call.
    */
   private static boolean refreshNeeded;
   /**
    * In state 3 this becomes true while the 4112 key is held or once the 40-frame deadline passes,
    * and either case moves play to state 4.
    */
   private static boolean timeoutFlag;
   /**
    * Result of PlayField.setFormations; bit 1 switches menu mode on when the live play starts in
    * state 4.
    */
   private static int playResult;
   /**
    * Its meaning depends on the state: frameNumber + 40 in state 3, a PlayField.timeElapsed
    * threshold in state 5 (-1 until the key is pressed, then 10), and a 0 or 1 'key pressed' mark
    * in state 6.
    */
   private static int deadline;
   static Play selectedPlay;
   static Play otherPlay;
   static boolean gameEnded;
   static boolean resultShown;
   /**
    * Distance from each of the 22 players to the current focus point, rebuilt on every live-play
    * frame and used to rank the cover and defender candidates.
    */
   private static int[] playerDistances = new int[22];
   /**
    * Indices of up to four opposing players, at most as many as there are cover picks, that the
    * cover players can be matched to.
    */
   private static int[] defenderPicks = new int[4];
   /**
    * Indices of up to four own-side players chosen as cover, kept as the nearest to the focus
    * point.
    */
   private static int[] coverPicks = new int[4];
   /**
    * pathCost from each cover row to each defender column. Column 4 is never written and stays 0,
    * so a cover player mapped to 4 (no defender) adds nothing in the swap test.
    */
   private static int[][] matchupScores = new int[4][5];
   /**
    * matchupOrder[cover] is the defender column given to that cover row, or 4 when there are fewer
    * defenders than covers.
    */
   private static int[] matchupOrder = new int[4];
   private static Point scratchPoint = new Point();
   private static Menu unknownText = new Menu("???");
   /**
    * Five formations, each holding ten (x, z) offsets in steps of 192 units around the ball
    * carrier. State 4 multiplies them by the possession sign and subtracts them from the carrier's
    * position. In formations 0 and 1 the first seven spots mirror each other in x.
    */
   private static int[][][] formationOffsets = new int[][][]{
      {{0, 6}, {-2, 6}, {-5, 5}, {-7, 4}, {-9, 2}, {-9, 0}, {-4, 2}, {-3, 3}, {0, 3}, {-3, 3}},
      {{0, 6}, {2, 6}, {5, 5}, {7, 4}, {9, 2}, {9, 0}, {4, 2}, {-3, 3}, {0, 3}, {-3, 3}},
      {{-6, 5}, {-4, 3}, {-2, 5}, {0, 3}, {2, 5}, {4, 3}, {6, 5}, {-3, 3}, {0, 3}, {-3, 3}},
      {{0, 4}, {-1, 3}, {1, 3}, {-4, 2}, {4, 2}, {-7, 1}, {7, 1}, {-3, 3}, {0, 3}, {-3, 3}},
      {{-1, 1}, {1, 1}, {0, 2}, {-4, 0}, {4, 0}, {-3, -2}, {3, -2}, {-3, 3}, {0, 3}, {-3, 3}}
   };
   /**
    * For each formation and spot, up to four other spot indices that are tried in order when the
    * spot has no player. 255 ends a list, and a list that starts with 255 leaves the spot empty.
    */
   private static int[][][] fallbackTargets = new int[][][]{
      {{6, 255, 255, 255}, {6, 2, 255, 255}, {3, 6, 255, 255}, {4, 255, 255, 255}, {5, 255, 255, 255}, {255, 255, 255, 255}, {5, 4, 3, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}},
      {{6, 255, 255, 255}, {6, 2, 255, 255}, {3, 6, 255, 255}, {4, 255, 255, 255}, {5, 255, 255, 255}, {255, 255, 255, 255}, {5, 4, 3, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}},
      {{255, 255, 255, 255}, {0, 255, 255, 255}, {0, 1, 255, 255}, {1, 5, 2, 4}, {6, 5, 255, 255}, {5, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}},
      {{255, 255, 255, 255}, {3, 0, 255, 255}, {4, 0, 255, 255}, {5, 255, 255, 255}, {6, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}},
      {{2, 3, 255, 255}, {2, 4, 255, 255}, {255, 255, 255, 255}, {5, 255, 255, 255}, {6, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}}
   };
   /**
    * Teammate assigned to each of the ten formation spots, or null. The assignment is kept across
    * frames while the formation and the carrier's team stay the same.
    */
   private static Athlete[] chasePlayers = new Athlete[10];
   /**
    * Ids of teammates whose play is not ready yet. Live entries stay packed at the front, and -1
    * fills the rest of the array.
    */
   private static int[] waitingIds = new int[10];
   /**
    * Formation used on the last frame: 0 to 4, 255 when there is no carrier, or -1 after the
    * result state resets it, which forces the next live play to rebuild its assignment.
    */
   private static int formationIndex;
   /**
    * Carrier index stored when the spot assignment was last rebuilt; the keep-or-rebuild test
    * compares its team with the current carrier's.
    */
   private static int ballCarrier;
   /**
    * World (x, z) of each formation spot for this frame, stored in the second index as 0 and 1.
    */
   private static int[][] targetPositions = new int[10][2];
   /**
    * Distance from each ready teammate (row) to each spot (column). Rows are swapped together with
    * chasePlayers while the spots are sorted.
    */
   private static int[][] scoreMatrix = new int[10][10];
   private static Point scratchPoint2 = new Point();


   /**
    * Advances one frame: it measures the time since the last call, runs the handler for the
    * current PlayField.playType, then lets PlayField.advancePlay apply any pending state. For
    * example, prevTime 1000 and now 1033 give elapsed 33, and every clock and timer below uses
    * that value.
    */
   static final void updateFrame(long now) {
      curTime = now;
      // On the very first call prevTime is 0. It is set to now, so the delta is 0 rather than the
      // whole timestamp.
      if(prevTime == 0L) {
         prevTime = now;
      }

      long delta = now - prevTime;
      prevTime = curTime;
      int elapsed = (int)delta;
      elapsedTicks += elapsed;
      ++frameCount;
      ++frameNumber;
      switch(PlayField.playType) {
      // State 1 does nothing itself but request state 2.
      case 1:
         PlayField.pendingPlayType = 2;
         break;
      case 2:
         // Keys are handled only after the state's first frame, so the setup further down always
         // runs before any input is acted on.
         if(Controller.active && PlayField.timeElapsed > 0) {
            // Holding the 262144 key spends one retry, at most once until kickPending clears and
            // not in mode 1. It restarts the play timer, rounds the clock and shows message 163
            // for 60.
            if((Controller.keysHeld & 262144) != 0 && !kickPending && Settings.retries != 0 && Settings.mode != 1) {
               --Settings.retries;
               kickPending = true;
               PlayField.resetPlayTimer();
               PlayField.roundClock();
               refreshNeeded = false;
               Display.clearMessages();
               ResourceLoader.playSound(163, Controller.messageBox);
               Display.showMessageFor(60);
            } else {
               Plays.handleAction(Controller.actionKeys);
            }
         }

         // First frame of selection: possession goes to Settings.homeSide, or to the other side in
         // mode 1, and the held and active players are cleared.
         if(PlayField.timeElapsed == 0) {
            if(Settings.mode != 1) {
               PlayField.possession = Settings.homeSide;
            } else {
               PlayField.possession = Settings.homeSide ^ 1;
            }

            PlayField.resetFlags();
            PlayField.setHeldPlayer(-1);
            PlayField.setActivePlayer(-1);
            CombatDirector.position.x = Settings.startX;
            CombatDirector.position.y = 0;
            CombatDirector.position.z = Settings.startZ;
            CombatDirector.setMode(512);
            // In mode 1 with possession 1 no input is needed. Both plays are fixed here and the
            // state jumps to 3 at once, which skips the clock tick and the rest of this state for
            // this frame.
            if(Settings.mode == 1 && PlayField.possession == 1) {
               otherPlay = Plays.getPlayAt(0);
               selectedPlay = Plays.selectPlay();
               PlayField.pendingPlayType = 3;
               PlayField.teamPlays[0] = selectedPlay;
               PlayField.teamPlays[1] = otherPlay;
               Settings.advance();
               break;
            }

            Display.setMenuMode(false);
            Display.setScoreVisible(false);
            PlayField.clampLow();
            Plays.clearPlays();
            // The clock is frozen during selection unless mode is 1 or a retry has just restarted
            // it.
            if(Settings.mode != 1 && !kickPending) {
               PlayField.freezeClock();
            }
         }

         PlayField.tickClock(elapsed);
         // halfTimeFlag is a one-shot signal. It is cleared here, so the timer reset and message
         // 165 happen once per half.
         if(PlayField.halfTimeFlag) {
            PlayField.halfTimeFlag = false;
            PlayField.resetPlayTimer();
            PlayField.roundClock();
            ResourceLoader.playSound(165, Controller.messageBox);
            Display.showMessageFor(60);
         }

         // While Settings.matchOver is 0 and mode is not 2, selection ends early and control goes
         // to state 6. Both score sprites' x is set to -19200 first.
         if(Settings.matchOver == 0 && Settings.mode != 2) {
            Display.setScoreVisible(true);
            Camera counter = Display.opponentSprite.slot.counter;
            Display.playerSprite.slot.counter.x = -19200;
            counter.x = -19200;
            PlayField.pendingPlayType = 6;
            break;
         }

         if(Plays.hasPlayReady()) {
            selectedPlay = Plays.nextPlay();
            PlayField.teamPlays[0] = selectedPlay;
            // The opposing play is looked up from the chosen play's index, so teamPlays[0] and
            // teamPlays[1] are always set as a pair.
            otherPlay = Plays.getPlayAt(selectedPlay.index);
            PlayField.teamPlays[1] = otherPlay;
            Display.setScoreVisible(true);
            kickPending = false;
            PlayField.pendingPlayType = 3;
         }

         Display.refresh();
         Display.updateHud();
         break;
      case 3:
         if(Controller.active) {
            // State 3 is the pre-snap phase; the HUD is cleared on every frame while input is
            // active.
            Display.clearHud();
         }

         if(Controller.active && PlayField.timeElapsed > 0) {
            if(Settings.mode == 1 && PlayField.timeElapsed == 1) {
               PlayField.clearDirty();
            }

            // This is the same retry as in state 2, but it returns to state 2. In mode 1 it is
            // allowed only when possession is 0, and it is refused while timeoutFlag is still set
            // from the previous frame.
            if((Controller.keysHeld & 262144) != 0 && !kickPending && Settings.retries != 0 && (Settings.mode != 1 || PlayField.possession == 0) && !timeoutFlag) {
               --Settings.retries;
               kickPending = true;
               PlayField.pendingPlayType = 2;
               PlayField.resetPlayTimer();
               PlayField.roundClock();
               refreshNeeded = false;
               Display.clearMessages();
               ResourceLoader.playSound(163, Controller.messageBox);
               Display.showMessageFor(60);
               Display.clearMessages();
               Controller.queueCommand(121);
            }

            timeoutFlag = (Controller.keysHeld & 4112) != 0;
            // A held key from the 126735 mask goes to the active player only if that player is
            // eligible. The first such key also unlocks the player and moves his play to stage 1.
            if((Controller.keysHeld & 126735) != 0 && PlayField.hasActivePlayer() && PlayField.getActivePlayer().isEligible()) {
               if(PlayField.firstPlay) {
                  PlayField.firstPlay = false;
                  PlayField.getActivePlayer().isLocked = false;
                  PlayField.getActivePlayer().currentPlay.stage = 1;
               }

               PlayField.getActivePlayer().onKey(Controller.commandKey);
            }
         }

         // First frame of the pre-snap phase: input is dropped and the deadline is set 40 frames
         // ahead. For example, entering at frameNumber 100 gives a deadline of 140.
         if(PlayField.timeElapsed == 0) {
            Display.updateCamera();
            Controller.clearInput();
            timeoutFlag = false;
            deadline = frameNumber + 40;
            PlayField.clockRunning = false;
            if(Settings.mode != 1) {
               PlayField.possession = Settings.homeSide;
            } else {
               PlayField.possession = Settings.homeSide ^ 1;
            }

            PlayField.resetIndices();
            PlayField.playState = Settings.mode;
            // The two plays are passed in side order, so when homeSide is 1 the opponent's play
            // goes first.
            if(Settings.homeSide == 1) {
               playResult = PlayField.setFormations(otherPlay, selectedPlay);
            } else {
               playResult = PlayField.setFormations(selectedPlay, otherPlay);
            }

            CombatDirector.prepare();
            // In mode 1 the director is switched to mode 32 and updated once here. A refresh is
            // requested when possession is 0.
            if(Settings.mode == 1) {
               CombatDirector.setMode(32);
               CombatDirector.update();
               if(PlayField.possession == 0) {
                  refreshNeeded = true;
               }
            }

            if((selectedPlay.flags & 2) != 0) {
               refreshNeeded = true;
            }

            if((selectedPlay.flags & 4) != 0) {
               refreshNeeded = true;
            }

            // Outside mode 1 the first controlled player is index 3 for home side 1 and index 0
            // otherwise; mode 1 leaves the active player unset.
            if(Settings.homeSide == 1 && Settings.mode != 1) {
               PlayField.setActivePlayer(3);
            } else if(Settings.mode != 1) {
               PlayField.setActivePlayer(0);
            }

            Display.refresh();
            Display.prepareOverlay();
         }

         PlayField.tickClock(elapsed);
         // Unlike state 2, the match-over check runs before the half-time check here, so a
         // finished match never shows the half-time message from this state.
         if(Settings.matchOver == 0 && Settings.mode != 2) {
            PlayField.pendingPlayType = 6;
            break;
         }

         if(PlayField.halfTimeFlag) {
            PlayField.halfTimeFlag = false;
            PlayField.resetPlayTimer();
            PlayField.roundClock();
            ResourceLoader.playSound(165, Controller.messageBox);
            Display.showMessageFor(60);
            PlayField.pendingPlayType = 2;
            break;
         }

         PlayField.updateOrder();
         Display.refresh();
         Renderer.flush();
         Display.updateHud();
         // The refresh request is handled once and then cleared, so the transition test below sees
         // refreshNeeded as false.
         if(refreshNeeded) {
            applyBoundaries();
            refreshNeeded = false;
         }

         // The deadline forces the snap only for the side the player does not control here: in
         // mode 1 when homeSide is 0, otherwise when homeSide is 1. With a deadline of 140 the
         // flag is set from frame 141 on.
         if(Settings.mode == 1) {
            if(Settings.homeSide == 0 && frameNumber > deadline) {
               timeoutFlag = true;
            }
         } else if(Settings.homeSide == 1 && frameNumber > deadline) {
            timeoutFlag = true;
         }

         // Moving to the live play queues command 48 and schedules command 120 with a value of 2.
         if(timeoutFlag && !refreshNeeded) {
            PlayField.pendingPlayType = 4;
            Controller.queueCommand(48);
            Controller.scheduleCommand(120, 2);
         }
         break;
      case 4: {
         // With the ball lock set, a pending command whose last key is 13 stops the play clock.
         if(PlayField.hasBallLockFlag && Controller.hasCommand && Controller.lastKey == 13) {
            PlayField.stopPlayClock();
         }

         // While Display.isInputBlocked is false for the held keys, only drawing runs and input is
         // thrown away; the live-play logic below waits until it returns true.
         if(!Display.isInputBlocked(Controller.keysHeld)) {
            Display.refresh();
            Display.updateHud();
            Renderer.flush();
            Controller.clearInput();
            break;
         }

         if(Controller.active && PlayField.timeElapsed > 0) {
            int key = 0;
            // Keys in the 397456 mask win over the 126735 mask, and within it the order is 4112,
            // then 131072, then 128, then 262144, so only one key is sent per frame.
            if((Controller.keysHeld & 397456) != 0) {
               // The first key unlocks the active player only when the director mode has none of
               // the 448 bits set.
               if(PlayField.firstPlay && PlayField.hasActivePlayer() && (CombatDirector.mode & 448) == 0) {
                  PlayField.firstPlay = false;
                  PlayField.getActivePlayer().isLocked = false;
                  PlayField.getActivePlayer().currentPlay.stage = 1;
               }

               if((Controller.keysHeld & 4112) != 0) {
                  key = 4112;
               } else if((Controller.keysHeld & 131072) != 0) {
                  key = 131072;
               } else if((Controller.keysHeld & 128) != 0) {
                  key = 128;
               } else if((Controller.keysHeld & 262144) != 0) {
                  key = 262144;
               }
            } else if((Controller.keysHeld & 126735) != 0) {
               if(PlayField.firstPlay && PlayField.hasActivePlayer() && (CombatDirector.mode & 448) == 0) {
                  PlayField.firstPlay = false;
                  PlayField.getActivePlayer().isLocked = false;
                  PlayField.getActivePlayer().currentPlay.stage = 1;
               }

               key = Controller.commandKey;
            }

            // key stays 0 when no relevant key is held, and then no key event is sent.
            if(key != 0 && PlayField.hasActivePlayer()) {
               PlayField.getActivePlayer().onKey(key);
            }
         }

         if(Controller.hasAux && PlayField.timeElapsed > 0 && Controller.auxKey != 0 && PlayField.hasActivePlayer()) {
            PlayField.getActivePlayer().onKeyRelease(Controller.auxKey);
         }

         // First frame of the live play: the kicker is index 11 for home side 1 and index 0
         // otherwise.
         if(PlayField.timeElapsed == 0) {
            Controller.clearInput();
            int kickerIndex = Settings.homeSide == 1?11:0;
            int deep = 0;
            // deep is 1 when the kicker stands more than 512 units beyond Settings.startZ. With
            // startZ 0, a z of 600 starts an approach while a z of 400 makes him the held player
            // at once. None of this runs in mode 1.
            if(PlayField.players[kickerIndex].position.z - Settings.startZ > 512) {
               deep = 1;
            }

            if(Settings.mode != 1) {
               if(deep != 0) {
                  CombatDirector.startApproach(kickerIndex);
               } else {
                  CombatDirector.setMode(0);
                  PlayField.setHeldPlayer(kickerIndex);
               }
            }

            if((playResult & 1) != 0) {
               Display.setMenuMode(true);
            }

            if(Settings.mode == 3 && PlayField.isStopped()) {
               PlayField.clockStopped = true;
            }

            // Clearing kickPending here allows a new retry on the next pre-snap phase.
            kickPending = false;
            PlayField.resetPlayTimer();
         }

         // While snapCount is above zero it counts down one per frame, and the clock below waits
         // for it to reach zero.
         if(PlayField.snapCount > 0) {
            --PlayField.snapCount;
         }

         CombatDirector.update();

         // slotX holds, for each of the 11 own-side slots, the player index that slot should mark;
         // -1 means none. It is rebuilt from scratch every frame.
         for(int slot = 0; slot < 11; ++slot) {
            PlayField.slotX[slot] = -1;
         }

         int focusIndex;
         boolean hasFocus;
         // The focus is the held player. Without one it is the director's target, but only in
         // director modes 2, 4, 8, 64 and 128; in any other mode hasFocus stays false.
         if(!(hasFocus = GameController.isInRange(focusIndex = PlayField.heldIndex))) {
            switch(CombatDirector.mode) {
            case 2:
            case 4:
            case 8:
            case 64:
            case 128:
               hasFocus = GameController.isInRange(focusIndex = CombatDirector.target);
            default:
            }
         }

         // The 2D point takes its y from the player's z, so distances are measured on the ground
         // plane.
         if(hasFocus) {
            scratchPoint.x = PlayField.players[focusIndex].position.x;
            scratchPoint.y = PlayField.players[focusIndex].position.z;
         } else {
            scratchPoint.x = CombatDirector.position.x;
            scratchPoint.y = CombatDirector.position.z;
         }

         for(int index = 0; index < 22; ++index) {
            playerDistances[index] = PlayField.players[index].distanceTo(scratchPoint);
         }

         int coverCount = 0;
         int defenderCount = 0;
         int farthestCover = -1;
         // Example: homeSide 1 gives own players 11 to 21 and opponents 0 to 10.
         int ownBase = Settings.homeSide * 11;
         int otherBase = (Settings.homeSide ^ 1) * 11;
         int activeMarked = 0;
         // When the active player is within range and less than 576 units short of
         // Settings.startZ, the own player with the lowest pathCost to him is assigned to mark
         // him, and activeMarked then limits the defender picks below.
         if(PlayField.teamSides && Settings.homeSide == 1 && PlayField.hasActivePlayer() && playerDistances[PlayField.activeSlot] < 3686400 && Settings.startZ - PlayField.getActivePlayer().position.z < 576) {
            int closest = -1;
            int closestCost = 0;

            for(int slot = 0; slot < 11; ++slot) {
               int index = slot + ownBase;
               Athlete athlete;
               if((athlete = PlayField.players[index]).status == 1 && athlete.mode == 0 && athlete.canTarget(PlayField.activeSlot)) {
                  int cost = PlayField.players[index].pathCost(PlayField.activeSlot);
                  if(closest == -1 || cost < closestCost) {
                     closest = index;
                     closestCost = cost;
                  }
               }
            }

            if(GameController.isInRange(closest)) {
               Athlete athlete;
               if((athlete = PlayField.players[closest]).mode != 0 && athlete.mode != 3 && athlete.targetId != PlayField.activeSlot) {
                  athlete.clearTarget();
               }

               // slotX is indexed by slot within the side, so player 14 writes slot 3.
               PlayField.slotX[closest % 11] = PlayField.activeSlot;
               activeMarked = 1;
            }
         }

         // Keep the four nearest free players of our side as cover candidates.
         for(int slot = 0; slot < 11; ++slot) {
            int index = slot + ownBase;
            Athlete athlete;
            // A candidate must be free, within range and not already marking. Once four are held
            // it must be no farther than the current farthest pick. It then replaces that pick and
            // the farthest is found again: with picks at 10, 40, 20 and 30 and a candidate at 25,
            // the 40 is replaced and the 30 becomes the farthest.
            if((athlete = PlayField.players[index]).status == 1 && athlete.mode == 0 && athlete.canTarget(-1) && playerDistances[index] <= 3686400 && PlayField.slotX[slot] == -1 && (coverCount != 4 || playerDistances[index] <= playerDistances[coverPicks[farthestCover]])) {
               int free;
               // A player whose own play still has a free target takes that target directly and is
               // not offered as cover.
               if((free = athlete.currentPlay.nextFree()) != -1) {
                  PlayField.slotX[slot] = free;
               } else if(coverCount == 4) {
                  coverPicks[farthestCover] = index;
                  farthestCover = 0;

                  for(int pick = 1; pick < coverCount; ++pick) {
                     if(playerDistances[coverPicks[pick]] > playerDistances[coverPicks[farthestCover]]) {
                        farthestCover = pick;
                     }
                  }
               } else {
                  if(farthestCover == -1 || playerDistances[index] > playerDistances[coverPicks[farthestCover]]) {
                     farthestCover = coverCount;
                  }

                  coverPicks[coverCount++] = index;
               }
            }
         }

         // Defenders are searched only when there is cover, and at most as many are kept as there
         // are cover players, using the same replace-the-farthest scheme.
         if(coverCount != 0) {
            int farthestDefender = -1;

            for(int slot = 0; slot < 11; ++slot) {
               int index = slot + otherBase;
               Athlete athlete;
               // Opponents qualify when not benched, not in mode 3, in range and not blocked. Once
               // the active player is marked, only locked opponents qualify.
               if(!(athlete = PlayField.players[index]).benched && athlete.mode != 3 && playerDistances[athlete.id] <= 3686400 && !athlete.isBlocked(false) && (activeMarked == 0 || athlete.isLocked) && (defenderCount != coverCount || playerDistances[index] <= playerDistances[defenderPicks[farthestDefender]])) {
                  if(defenderCount == coverCount) {
                     defenderPicks[farthestDefender] = index;
                     farthestDefender = 0;

                     for(int pick = 1; pick < defenderCount; ++pick) {
                        if(playerDistances[defenderPicks[pick]] > playerDistances[defenderPicks[farthestDefender]]) {
                           farthestDefender = pick;
                        }
                     }
                  } else {
                     if(farthestDefender == -1 || playerDistances[index] > playerDistances[defenderPicks[farthestDefender]]) {
                        farthestDefender = defenderCount;
                     }

                     defenderPicks[defenderCount++] = index;
                  }
               }
            }

            if(defenderCount != 0) {
               for(int cover = 0; cover < coverCount; ++cover) {
                  for(int defender = 0; defender < defenderCount; ++defender) {
                     matchupScores[cover][defender] = PlayField.players[coverPicks[cover]].pathCost(defenderPicks[defender]);
                  }
               }

               // Cover rows start on the identity order; rows beyond defenderCount get 4, meaning
               // no defender.
               for(int cover = 0; cover < 4; ++cover) {
                  matchupOrder[cover] = cover < defenderCount?cover:4;
               }

               // Swap assignments pairwise while that lowers the total cost.
               int sorted;
               // Each swap strictly lowers the sum over all rows, so the loop ends. Example: with
               // costs [[5,1],[1,5]], the identity order totals 10 and one swap brings it to 2,
               // after which no pair improves.
               do {
                  sorted = 1;

                  for(int first = 0; first < coverCount; ++first) {
                     for(int second = first + 1; second < coverCount; ++second) {
                        if(matchupScores[first][matchupOrder[second]] + matchupScores[second][matchupOrder[first]] < matchupScores[first][matchupOrder[first]] + matchupScores[second][matchupOrder[second]]) {
                           int swap = matchupOrder[first];
                           matchupOrder[first] = matchupOrder[second];
                           matchupOrder[second] = swap;
                           sorted = 0;
                        }
                     }
                  }
               } while(sorted == 0);

               // Only cover players that received a real defender get a marking entry.
               for(int cover = 0; cover < coverCount; ++cover) {
                  if(matchupOrder[cover] != 4) {
                     PlayField.slotX[coverPicks[cover] % 11] = defenderPicks[matchupOrder[cover]];
                  }
               }
            }
         }

         // The clock waits until snapCount has counted down to zero.
         if(PlayField.snapCount == 0) {
            PlayField.tickClock(elapsed);
         }

         PlayField.updateOrder();
         int carrierIndex;
         // The carrier is found by the same rules as the focus player above.
         if(!GameController.isInRange(carrierIndex = PlayField.heldIndex)) {
            switch(CombatDirector.mode) {
            case 2:
            case 4:
            case 8:
            case 64:
            case 128:
               carrierIndex = CombatDirector.target;
            default:
            }
         }

         int previousFormation = formationIndex;
         // Formation choice: carrier x at or below -3776 gives 1, at or above 3776 gives 0, and
         // otherwise 2, 3 or 4 by play state, director mode bit 32 and current play flag 2. For
         // example, x = -4000 gives formation 1.
         if(GameController.isInRange(carrierIndex)) {
            int carrierX;
            if((carrierX = PlayField.players[carrierIndex].position.x) <= -3776) {
               formationIndex = 1;
            } else if(carrierX >= 3776) {
               formationIndex = 0;
            } else if(PlayField.playState == 1 && (CombatDirector.mode & 32) == 0) {
               formationIndex = 2;
            } else if((PlayField.currentPlay.flags & 2) != 0) {
               formationIndex = 3;
            } else {
               formationIndex = 4;
            }
         } else {
            formationIndex = 255;
         }

         if(formationIndex != 255) {
            int[][] offsets = formationOffsets[formationIndex];
            int carrierX = PlayField.players[carrierIndex].position.x;
            int carrierZ = PlayField.players[carrierIndex].position.z;

            for(int spot = 0; spot != 10; ++spot) {
               // Example: carrier at (1000, 2000) with sign 1 puts formation 0, spot 1 {-2, 6} at
               // (1000 + 384, 2000 - 1152) = (1384, 848).
               targetPositions[spot][0] = carrierX - PlayField.getPossessionSign() * offsets[spot][0] * 192;
               targetPositions[spot][1] = carrierZ - PlayField.getPossessionSign() * offsets[spot][1] * 192;
            }

            // The assignment is kept only when both the formation and the carrier's lastPlayer
            // match the last rebuild. Because && short-circuits, players[ballCarrier] is not read
            // while formationIndex still holds the -1 reset value.
            if(previousFormation == formationIndex && PlayField.players[carrierIndex].lastPlayer == PlayField.players[ballCarrier].lastPlayer) {
               int waiting = 0;
               // Teammates from the waiting list whose play has become ready move into the first
               // empty spot.
               while(waiting != waitingIds.length && waitingIds[waiting] != -1) {
                  Athlete athlete;
                  if((athlete = PlayField.players[waitingIds[waiting]]).currentPlay.isReady()) {
                     for(int spot = 0; spot != 10; ++spot) {
                        if(chasePlayers[spot] == null) {
                           chasePlayers[spot] = athlete;
                           break;
                        }
                     }

                     int last;
                     // Finds the last live entry before the -1 tail.
                     for(last = waiting; last + 1 != waitingIds.length && waitingIds[last + 1] != -1; ++last) {
                     }

                     // The last live id moves into this slot and the last slot becomes -1, keeping
                     // the list packed. waiting is not advanced, so the moved id is tested next.
                     waitingIds[waiting] = -1;
                     int swap = waitingIds[waiting];
                     waitingIds[waiting] = waitingIds[last];
                     waitingIds[last] = swap;
                     continue;
                  }

                  ++waiting;
               }
            } else {
               // Rebuild: the carrier's team is the eleven players starting at lastPlayer * 11.
               // Skipping the carrier maps the other ten, in order, to rows 0 to 9.
               ballCarrier = carrierIndex;
               int index;
               int end = (index = PlayField.players[carrierIndex].lastPlayer * 11) + 11;
               int spotIndex = -1;
               int waitingCount = 0;

               for(; index != end; ++index) {
                  Athlete athlete;
                  if((athlete = PlayField.players[index]).id != carrierIndex) {
                     ++spotIndex;
                     if(athlete.currentPlay.isReady()) {
                        chasePlayers[spotIndex] = athlete;

                        for(int spot = 0; spot != 10; ++spot) {
                           scratchPoint2.x = targetPositions[spot][0];
                           scratchPoint2.y = targetPositions[spot][1];
                           scoreMatrix[spotIndex][spot] = athlete.distanceTo(scratchPoint2);
                        }
                     } else {
                        waitingIds[waitingCount++] = athlete.id;
                        chasePlayers[spotIndex] = null;

                        for(int spot = 0; spot != 10; ++spot) {
                           // A player who is not ready gets a null spot and a row filled with one
                           // fixed constant; the sorting pass below skips null entries.
                           scoreMatrix[spotIndex][spot] = 1611526157;
                        }
                     }
                  }
               }

               // Unused waitingIds entries are set to -1 so the list ends at the right place.
               for(; waitingCount != waitingIds.length; ++waitingCount) {
                  waitingIds[waitingCount] = -1;
               }

               int sorted;
               do {
                  sorted = 1;

                  // This is a greedy bubble pass along the diagonal. Spot i keeps the ready player
                  // that is nearest to target spot i among those still after it in the array; a
                  // player's whole score row moves with him. The loop runs until one full pass
                  // makes no swap, and empty (null) entries are skipped on both sides.
                  for(int first = 0; first != 10; ++first) {
                     if(chasePlayers[first] != null) {
                        for(int second = first + 1; second < 10; ++second) {
                           if(chasePlayers[second] != null && scoreMatrix[first][first] > scoreMatrix[second][first]) {
                              Athlete swapPlayer = chasePlayers[first];
                              chasePlayers[first] = chasePlayers[second];
                              chasePlayers[second] = swapPlayer;
                              int[] swapScore = scoreMatrix[first];
                              scoreMatrix[first] = scoreMatrix[second];
                              scoreMatrix[second] = swapScore;
                              sorted = 0;
                           }
                        }
                     }
                  }
               } while(sorted == 0);
            }

            // Fill empty spots from the formation's fallback list.
            int settled;
            do {
               settled = 1;

               for(int spot = 0; spot != 10; ++spot) {
                  if(chasePlayers[spot] == null) {
                     for(int option = 0; option != 4 && fallbackTargets[formationIndex][spot][option] != 255; ++option) {
                        if(chasePlayers[fallbackTargets[formationIndex][spot][option]] != null) {
                           Athlete swapPlayer = chasePlayers[spot];
                           chasePlayers[spot] = chasePlayers[fallbackTargets[formationIndex][spot][option]];
                           chasePlayers[fallbackTargets[formationIndex][spot][option]] = swapPlayer;
                           settled = 0;
                           break;
                        }
                     }
                  }
               }
            } while(settled == 0);

            // Each assigned teammate is sent to his spot's position, with the spot index passed
            // along.
            for(int spot = 0; spot != 10; ++spot) {
               if(chasePlayers[spot] != null) {
                  chasePlayers[spot].currentPlay.moveTo(targetPositions[spot][0], targetPositions[spot][1], spot);
               }
            }
         }

         Display.refresh();
         Display.updateHud();
         Renderer.flush();
         if(refreshNeeded) {
            applyBoundaries();
            refreshNeeded = false;
         }

         // Once PlayField.isStopped reports false, the play result state 5 is requested; a held
         // ball lock stops the play clock first.
         if(!PlayField.isStopped()) {
            if(PlayField.hasBallLockFlag) {
               PlayField.stopPlayClock();
            }

            PlayField.pendingPlayType = 5;
         }

         // Unless delayFlag is set, the timer depends on the director mode: 50 for mode 2, 75 for
         // modes 128 and 256, and it is stopped for any other mode.
         if(!PlayField.delayFlag) {
            switch(CombatDirector.mode) {
            case 2:
               PlayField.startTimer(50);
               break;
            case 128:
            case 256:
               PlayField.startTimer(75);
               break;
            default:
               PlayField.stopTimer();
            }
         }

         if(PlayField.autoMode) {
            PlayField.startTimer(25);
         }

         // With the ball lock set, pauseTimer counts down by elapsed; once it is no longer
         // positive the play clock is stopped.
         if(PlayField.hasBallLockFlag) {
            if(PlayField.pauseTimer > 0) {
               PlayField.pauseTimer -= elapsed;
            } else if(PlayField.hasBallLockFlag) {
               PlayField.stopPlayClock();
            }
         }

         // In auto mode, while paused and stopped with an active slot, autoTimer counts down and
         // at zero ends the pause and starts the play. The break leaves the state without calling
         // setPlayMode(false).
         if(PlayField.autoMode) {
            if(PlayField.pauseTimer > 0 && PlayField.isStopped() && PlayField.activeSlot != -1) {
               if(PlayField.autoPending && (PlayField.autoTimer -= elapsed) < 0) {
                  PlayField.pauseTimer = 0;
                  PlayField.setPlayMode(false);
                  Display.startPlay();
               }

               PlayField.pauseTimer -= elapsed;
               break;
            }

            PlayField.setPlayMode(false);
         }
         break;
      }
      case 5:
         // After more than 10 ticks on the result screen, the 4112 key sets the deadline to 10,
         // and the test at the end of this state then leaves the screen at once.
         if(Controller.active && (Controller.actionKeys & 4112) > 0 && PlayField.timeElapsed > 0 && PlayField.timeElapsed > 10) {
            deadline = 10;
         }

         // First frame of the result: formationIndex and ballCarrier are reset so the next live
         // play rebuilds its spot assignment, and deadline is -1 until the key is pressed.
         if(PlayField.timeElapsed == 0) {
            finished = false;
            formationIndex = -1;
            ballCarrier = -1;
            Display.resetCamera();
            Display.setMenuMode(false);
            deadline = -1;
            PlayField.saveState();
            PlayField.resetPlayTimer();
            PlayField.freezeClock();
            Display.clearMessages();
            Display.clearHud();
            // Each outcome appends messages, moves the ball with setDepth and spotBall, and sets
            // savedTimer, which the #d placeholder prints (0 is 1st down, 4 is Touchdown). Some
            // outcomes also change savedSide or the points.
            switch(PlayField.playOutcome) {
            case 2:
               if(PlayField.playState == 1) {
                  if(GameController.isInRange(PlayField.targetB)) {
                     showMessage(154);
                     showMessage(158);
                     PlayField.setDepth(PlayField.ballHeight);
                     if(PlayField.savedSide == PlayField.possession) {
                        PlayField.setDepth(-PlayField.savedYaw);
                     }
                  } else {
                     showMessage(182);
                     PlayField.savedSide = PlayField.possession ^ 1;
                     // Depth is chosen by ball height: above -1920 the negated height, otherwise
                     // the height when checkSpot passes, else 1920.
                     if(PlayField.ballHeight > -1920) {
                        PlayField.setDepth(-PlayField.ballHeight);
                     } else if(PlayField.checkSpot()) {
                        PlayField.setDepth(PlayField.ballHeight);
                     } else {
                        PlayField.setDepth(1920);
                     }

                     PlayField.spotBall();
                     Controller.messageBox.append(ResourceLoader.terminator);
                     // The appended number is 50 minus the whole steps of 192 in savedYaw;
                     // savedYaw = -1920 prints 40.
                     Controller.messageBox.append(50 - Math.abs(PlayField.savedYaw / 192));
                     Controller.messageBox.append(".");
                  }

                  PlayField.savedDelta = 3;
                  PlayField.savedTimer = 0;
                  PlayField.spotBall();
                  break;
               }

               // When playState is not 1, outcome 2 may add message 158 and a spot, then continues
               // into the handling for outcome 1.
               if(GameController.isInRange(PlayField.targetD)) {
                  showMessage(158);
                  PlayField.savedSide = PlayField.possession ^ 1;
                  PlayField.savedTimer = 0;
                  PlayField.setDepth(-PlayField.ballHeight);
                  PlayField.spotBall();
               }
               // falls through
            case 1:
               PlayField.roundClock();
               // In play state 2 the outcome is message 145 and a hand-over to the other side at
               // depth 3840.
               if(PlayField.playState == 2) {
                  showMessage(145);
                  PlayField.savedDelta = 1;
                  PlayField.savedSide = PlayField.possession ^ 1;
                  PlayField.savedTilt = 0;
                  PlayField.setDepth(3840);
                  PlayField.spotBall();
                  PlayField.clearDirty();
               } else {
                  showMessageFromBallState();
                  // Message 184 is skipped only for an outcome 2 that already handled targetD
                  // above.
                  if(PlayField.playOutcome != 2 || !GameController.isInRange(PlayField.targetD)) {
                     showMessage(184);
                  }

                  PlayField.savedDelta = 3;
                  PlayField.savedTilt = PlayField.playParamX;
                  PlayField.setDepth(PlayField.ballHeight);
                  if(PlayField.playState == 1) {
                     if(Settings.homeSide != PlayField.possession) {
                        PlayField.setDepth(-PlayField.savedYaw);
                     }

                     PlayField.savedTimer = 0;
                     PlayField.spotBall();
                  } else if(PlayField.stateA == 0 && PlayField.savedYaw <= PlayField.savedRoll) {
                     showMessage(157);
                     PlayField.savedTimer = 0;
                     PlayField.spotBall();
                  } else if(PlayField.stateA != 0 || PlayField.tryAdvance()) {
                     if(PlayField.stateA == 0) {
                        showMessage(156);
                        PlayField.savedSide ^= 1;
                     }

                     PlayField.savedTimer = 0;
                     if(PlayField.savedSide != PlayField.possession) {
                        PlayField.setDepth(-PlayField.savedYaw);
                     }

                     PlayField.spotBall();
                  }
               }
               break;
            case 3:
               if(PlayField.playState == 2) {
                  showMessage(145);
                  PlayField.savedDelta = 1;
                  PlayField.savedSide = PlayField.possession ^ 1;
                  PlayField.savedTimer = 0;
                  PlayField.savedTilt = 0;
                  PlayField.setDepth(3840);
                  PlayField.savedRoll = 0;
                  PlayField.clearDirty();
                  break;
               }

               // An unsecured ball goes to the other side: depth 5760 when the ball is at or below
               // -9600, otherwise the negated height.
               if(!PlayField.ballSecured) {
                  showMessage(183);
                  PlayField.savedSide = PlayField.possession ^ 1;
                  PlayField.savedTilt = 0;
                  if(PlayField.ballHeight <= -9600) {
                     PlayField.setDepth(5760);
                  } else {
                     PlayField.setDepth(-PlayField.ballHeight);
                  }

                  PlayField.savedTimer = 0;
                  PlayField.spotBall();
                  PlayField.roundClock();
                  break;
               }

               showMessageFromBallState();
               PlayField.savedDelta = 3;
               if(PlayField.returnFlag) {
                  showMessage(162);
               } else {
                  showMessage(159);
               }

               if(PlayField.playState == 1) {
                  PlayField.roundClock();
               }

               PlayField.savedTilt = PlayField.playParamX;
               PlayField.setDepth(PlayField.ballHeight);
               if(PlayField.playState == 1) {
                  if(PlayField.savedSide != PlayField.possession) {
                     PlayField.setDepth(-PlayField.savedYaw);
                  }

                  PlayField.savedTimer = 0;
                  PlayField.spotBall();
                  break;
               }

               if(PlayField.stateA == 0 && PlayField.savedYaw <= PlayField.savedRoll) {
                  showMessage(157);
                  PlayField.savedTimer = 0;
                  PlayField.spotBall();
                  break;
               }

               if(PlayField.stateA == 0 && !PlayField.tryAdvance()) {
                  break;
               }

               if(PlayField.stateA == 0) {
                  showMessage(156);
                  PlayField.savedSide ^= 1;
               }

               PlayField.savedTimer = 0;
               if(PlayField.savedSide != PlayField.possession) {
                  PlayField.setDepth(-PlayField.savedYaw);
               }

               PlayField.spotBall();
               PlayField.roundClock();
               break;
            case 4:
               // Outcome 4 adds 2 points in play state 2, otherwise 6 points, with a message
               // chosen from the first of targetE, targetB, targetC and targetA that is set.
               if(PlayField.playState == 2) {
                  showMessage(144);
                  PlayField.points[PlayField.savedSide] += 2;
                  PlayField.savedSide ^= 1;
                  PlayField.savedDelta = 1;
                  PlayField.savedTimer = 0;
                  PlayField.setDepth(3840);
                  PlayField.savedRoll = 0;
                  PlayField.clearDirty();
               } else {
                  if(PlayField.targetE != -1) {
                     showMessage(189);
                  } else if(PlayField.targetB != -1) {
                     showMessage(191);
                  } else if(PlayField.targetC != -1) {
                     showMessage(190);
                  } else if(PlayField.targetA != -1) {
                     showMessage(188);
                  } else {
                     showMessage(187);
                  }

                  PlayField.points[PlayField.savedSide] += 6;
                  PlayField.savedDelta = 2;
                  PlayField.savedTimer = 4;
                  PlayField.setDepth(-9216);
                  PlayField.spotBall();
               }

               PlayField.savedTilt = 0;
               PlayField.clearDirty();
               PlayField.roundClock();
               break;
            case 5:
               // Outcome 5 credits 2 points to the side opposite savedSide, records savedSide as
               // lastScorer, then flips savedSide.
               showMessage(192);
               PlayField.savedDelta = 1;
               PlayField.lastScorer = PlayField.savedSide;
               PlayField.points[PlayField.savedSide ^ 1] += 2;
               PlayField.savedSide ^= 1;
               PlayField.savedTimer = 0;
               PlayField.savedTilt = 0;
               PlayField.setDepth(5760);
               PlayField.savedRoll = 0;
               PlayField.roundClock();
               PlayField.clearDirty();
               break;
            case 6:
               showMessage(153);
               // Outcome 6 always shows 153. In play state 2 it hands over at depth 3840;
               // otherwise the side changes only if tryAdvance succeeds.
               if(PlayField.playState == 2) {
                  showMessage(145);
                  PlayField.savedDelta = 1;
                  PlayField.savedSide ^= 1;
                  PlayField.savedTimer = 0;
                  PlayField.savedTilt = 0;
                  PlayField.setDepth(3840);
                  PlayField.savedRoll = 0;
                  PlayField.clearDirty();
               } else {
                  PlayField.savedDelta = 3;
                  if(PlayField.selectedB != -1) {
                     showMessage(155);
                  }

                  if(PlayField.tryAdvance()) {
                     showMessage(156);
                     PlayField.savedSide ^= 1;
                     PlayField.savedTimer = 0;
                     PlayField.setDepth(-PlayField.savedRoll);
                     PlayField.spotBall();
                  }
               }

               PlayField.roundClock();
               break;
            case 7:
               // Outcome 7 adds 1 point in play state 2 and 3 otherwise; both then hand over to
               // the other side at depth 3840.
               if(PlayField.playState == 2) {
                  showMessage(143);
                  ++PlayField.points[PlayField.savedSide];
                  PlayField.clearDirty();
               } else {
                  showMessage(178);
                  PlayField.points[PlayField.savedSide] += 3;
               }

               PlayField.roundClock();
               PlayField.savedDelta = 1;
               PlayField.savedSide ^= 1;
               PlayField.savedTimer = 0;
               PlayField.savedTilt = 0;
               PlayField.setDepth(3840);
               PlayField.savedRoll = 0;
               PlayField.clearDirty();
               break;
            case 8:
               if(PlayField.playState == 2) {
                  showMessage(180);
                  PlayField.savedDelta = 1;
                  PlayField.setDepth(3840);
                  PlayField.savedRoll = 0;
                  PlayField.clearDirty();
               } else {
                  showMessage(179);
                  // Outside play state 2 the ball is placed 1344 units past savedYaw, with the
                  // sign flipped.
                  PlayField.setDepth(-(1344 + PlayField.savedYaw));
                  PlayField.spotBall();
                  PlayField.clearDirty();
               }

               PlayField.roundClock();
               PlayField.savedSide ^= 1;
               PlayField.savedTimer = 0;
               PlayField.savedTilt = 0;
               break;
            case 9:
               // In play state 1 savedSide is taken from the side opposite possession.
               showMessage(181);
               if(PlayField.playState == 1) {
                  PlayField.savedSide = PlayField.possession ^ 1;
               }

               PlayField.savedTimer = 0;
               PlayField.setDepth(5760);
               PlayField.spotBall();
               PlayField.savedDelta = 3;
               PlayField.roundClock();
               break;
            default:
               break;
            }

            // The collected messages are replaced by the prompt, which stays up until the key
            // press moves the deadline.
            Controller.messageBox.setLength(0);
            Controller.messageBox.append("Press OK to continue");
            Display.showMessageFor(-1);
            if(!kickPending) {
               PlayField.freezeClock();
            }

            // The play is finished and recorded once, on this first frame only.
            PlayField.finishPlay();
            Settings.record();
            Settings.advance();
         }

         PlayField.tickClock(elapsed);
         CombatDirector.update();
         PlayField.updateOrder();
         Display.refresh();
         Renderer.flush();
         Display.updateHud();
         // The deadline counts only after it has been set positive by the key press.
         if(deadline > 0 && PlayField.timeElapsed >= deadline) {
            Display.clearHud();
            if(PlayField.playState != 1) {
               Plays.pickCheck(PlayField.gainedYards);
            }

            Display.clearMessages();
            // && binds tighter than ||, so state 6 follows either a decided game after round 3 or
            // an unfinished match outside mode 2; otherwise the next play is selected.
            if(Settings.roundCount > 3 && Settings.scores[0] != Settings.scores[1] || Settings.matchOver == 0 && Settings.mode != 2) {
               PlayField.pendingPlayType = 6;
            } else {
               PlayField.pendingPlayType = 2;
            }

            Display.clearHud();
         }
         break;
      case 6:
         // A key press while no command is pending marks the screen as acknowledged through
         // deadline = 1.
         if(Controller.active && PlayField.timeElapsed > 0 && !Controller.hasCommand) {
            Display.clearHud();
            deadline = 1;
         }

         if(PlayField.timeElapsed == 0) {
            // Message 177 appears from round 3 on when the scores differ, and 176 otherwise.
            if(Settings.roundCount >= 3 && Settings.scores[0] != Settings.scores[1]) {
               showMessage(177);
            } else {
               showMessage(176);
            }

            Display.showMessageFor(-1);
            deadline = 0;
            PlayField.setFlags();
         }

         Display.updateHud();
         // The round logic waits for more than 20 ticks and the acknowledgement, and never runs
         // once quitRequested is set.
         if(PlayField.timeElapsed > 20 && deadline != 0 && !quitRequested) {
            // Rounds 0 and 2 just advance. Round 1 sets mode 1 with 3 retries and the other
            // possession. From round 3 on, differing scores end the game; otherwise another mode 1
            // round starts with 2 retries, possession taken from hasHeldBall.
            switch(Settings.roundCount) {
            case 0:
            case 2:
               ++Settings.roundCount;
               Settings.advance();
               break;
            case 1:
               ++Settings.roundCount;
               PlayField.setPossession(Settings.pending ^ 1);
               PlayField.possession = Settings.homeSide ^ 1;
               Settings.retries = 3;
               Settings.mode = 1;
               Settings.subState = 0;
               PlayField.setLean(0);
               PlayField.setPitch(3840);
               PlayField.clearDirty();
               Settings.advance();
               break;
            default:
               if(Settings.scores[0] != Settings.scores[1]) {
                  gameEnded = true;
                  break;
               }

               ++Settings.roundCount;
               PlayField.setPossession(PlayField.hasHeldBall()?0:1);
               Settings.retries = 2;
               Settings.mode = 1;
               Settings.subState = 0;
               PlayField.setLean(0);
               PlayField.setPitch(3840);
               PlayField.clearDirty();
               Settings.advance();
               ResourceLoader.playSound(163, Controller.messageBox);
               Display.showMessageFor(60);
               Display.clearMessages();
            }

            // Clocks are reset only for a game that continues.
            if(!gameEnded) {
               PlayField.resetClock();
               PlayField.resetPlayTimer();
            }

            Display.clearMessages();
            if(gameEnded) {
               // The first pass after the game ends shows the winner's name and score, with teamA
               // kept unless scores[1] is higher. Setting deadline back to 0 requires another key
               // press, and that second pass sets quitRequested.
               if(!resultShown) {
                  int teamIndex = Settings.teamA;
                  int winner = 0;
                  if(Settings.scores[1] > Settings.scores[0]) {
                     teamIndex = Settings.teamB;
                     winner = 1;
                  }

                  Controller.messageBox.setLength(0);
                  Controller.messageBox.append(TeamList.entries[teamIndex].name);
                  Controller.messageBox.append(" Win.| ");
                  Controller.messageBox.append(Settings.scores[winner]);
                  Controller.messageBox.append(" - ");
                  Controller.messageBox.append(Settings.scores[winner ^ 1]);
                  Display.showMessageFor(-1);
                  deadline = 0;
                  resultShown = true;
               } else {
                  quitRequested = true;
               }
            } else {
               PlayField.pendingPlayType = 2;
            }

            Settings.advance();
         }
         break;
      default:
         break;
      }

      PlayField.advancePlay();
      // Once quitRequested is set, TeamList.showMenu is called on every following frame.
      if(quitRequested) {
         TeamList.showMenu();
      }

   }

   /**
    * Draws the field, renderer output, players and overlay in camera space between two
    * translations. The plays, ball and labels are drawn in screen space, and the controller
    * overlay last, clipped to the camera rectangle in screen coordinates.
    */
   static final void renderScreen(Graphics2 graphics) {
      graphics.translate(Display.camera.x, Display.camera.y);
      Display.drawField(graphics, 160 + Display.offsetX(), 360 + Display.offsetY());
      Renderer.draw(graphics);
      // This clip is set after the translation, so it covers the camera rectangle starting at the
      // camera origin.
      graphics.setClip(0, 0, Display.camera.width, Display.camera.height);
      Display.drawPlayers(graphics);
      Display.drawOverlay(graphics);
      graphics.translate(-Display.camera.x, -Display.camera.y);
      // The play list is drawn only during selection after its first frame, when mode is not 1 or
      // homeSide is 1.
      if(PlayField.timeElapsed > 0 && (Settings.mode != 1 || Settings.mode == 1 && Settings.homeSide == 1) && PlayField.playType == 2) {
         Plays.drawPlays(graphics, false);
      }

      if(PlayField.hasBallLockFlag) {
         Display.drawBall(graphics);
      }

      Display.drawLabels(graphics);
      if(Display.showOverlay) {
         graphics.setClip(Display.camera.x, Display.camera.y, Display.camera.width, Display.camera.height);
         Controller.drawOverlay(graphics, 16777215, 17, true);
      }

   }

   /**
    * Returns the counter that updateFrame increments and loadResources clears.
    */
   static int getFrameNumber() {
      return frameNumber;
   }

   /**
    * Clears the renderer, drops every player's sprite frame cache and sprite with null checks at
    * each level, then releases the director and image cache.
    */
   static void releaseResources() {
      Renderer.clear();
      if(PlayField.players != null) {
         for(int index = 0; index < 22; ++index) {
            if(PlayField.players[index] != null && PlayField.players[index].sprite != null && PlayField.players[index].sprite.frames != null) {
               PlayField.players[index].sprite.frames.cache = null;
            }

            if(PlayField.players[index] != null) {
               PlayField.players[index].sprite = null;
            }
         }
      }

      CombatDirector.release();
      ImageCache.clearCache();
      GameCanvas.flush();
   }

   /**
    * Each guarded block runs only when GameController.tryLoadStep() returns true. A thrown
    * exception is printed to standard error and reported through failLoadStep. The unguarded calls
    * in between run on every call, and the method always returns true.
    */
   static boolean loadResources() {
      if(GameController.tryLoadStep()) {
         try {
            // Clears every frame counter and flag so that a new match starts from the first-frame
            // setup of each state.
            deadline = 0;
            playResult = 0;
            frameNumber = 0;
            elapsedTicks = 0;
            frameCount = 0;
            timeoutFlag = false;
            refreshNeeded = false;
            kickPending = false;
            quitRequested = false;
            otherPlay = null;
            selectedPlay = null;
            GameCanvas.flush();
         } catch (Exception exception) {
            System.err.println("Loading error: playScreen.java Line: 570");
            GameController.failLoadStep();
         }
      }

      if(GameController.tryLoadStep()) {
         try {
            // The renderer's target is set to the full camera size.
            GameController.menuRect.set(0, 0, Display.camera.width, Display.camera.height);
            Renderer.setTarget(GameController.menuRect);
            GameCanvas.flush();
         } catch (Exception exception) {
            System.err.println("Loading error: playScreen.java Line: 586");
            GameController.failLoadStep();
         }
      }

      ImageCache.initCache();
      if(GameController.tryLoadStep()) {
         try {
            ImageCache.clearCache();
            GameCanvas.flush();
         } catch (Exception exception) {
            System.err.println("Loading error: playScreen.java Line: 601");
            GameController.failLoadStep();
         }
      }

      ImageCache.preloadImages(0, 0);
      ImageCache.preloadImages(0, 1);
      Display.loadAssets();
      if(GameController.tryLoadStep()) {
         try {
            PlayField.loadPlays();
            GameCanvas.flush();
         } catch (Exception exception) {
            System.err.println("Loading error: playScreen.java Line: 625");
            GameController.failLoadStep();
         }
      }

      if(GameController.tryLoadStep()) {
         try {
            // All 22 entries of PlayField.players must already exist here, since each one is
            // initialised with its own index as a short.
            for(int index = 0; index < 22; ++index) {
               PlayField.players[index].initialize((short)index);
            }

            GameCanvas.flush();
         } catch (Exception exception) {
            System.err.println("Loading error: playScreen.java Line: 635");
            GameController.failLoadStep();
         }
      }

      if(GameController.tryLoadStep()) {
         try {
            CombatDirector.init();
            GameCanvas.flush();
         } catch (Exception exception) {
            System.err.println("Loading error: playScreen.java Line: 639");
            GameController.failLoadStep();
         }
      }

      Display.loadCamera();
      if(GameController.tryLoadStep()) {
         try {
            Display.loadImages();
            GameCanvas.flush();
         } catch (Exception exception) {
            System.err.println("Loading error: playScreen.java Line: 645");
            GameController.failLoadStep();
         }
      }

      if(GameController.tryLoadStep()) {
         try {
            Plays.loadFormations(23);
            GameCanvas.flush();
         } catch (Exception exception) {
            System.err.println("Loading error: playScreen.java Line: 691");
            GameController.failLoadStep();
         }
      }

      // Counters are cleared again at the end, so time spent loading is not counted.
      if(GameController.tryLoadStep()) {
         try {
            frameCount = 0;
            elapsedTicks = 0;
            frameNumber = 0;
            GameCanvas.flush();
         } catch (Exception exception) {
            System.err.println("Loading error: playScreen.java Line: 703");
            GameController.failLoadStep();
         }
      }

      return true;
   }

   /**
    * Picks the message for the ball's final position by checking, in order, stateA, selectedA and
    * targetC, and otherwise the sign of the yard count.
    */
   private static final void showMessageFromBallState() {
      // Each term is divided by 192 separately with truncation toward zero. Example: startZ 3840,
      // originZ 0 and ballHeight 1920 give 20 - 10 = 10, which selects message 150.
      int yards = (Settings.startZ - Settings.originZ) / 192 - (PlayField.ballHeight - Settings.originZ) / 192;
      if(PlayField.stateA != 0) {
         if(PlayField.targetB != -1) {
            showMessage(154);
            if(PlayField.lastTarget != -1) {
               showMessage(161);
            }
         } else if(PlayField.targetA != -1) {
            showMessage(160);
         } else if(PlayField.targetD != -1 && PlayField.playOutcome != 2) {
            showMessage(164);
         }
      } else if(PlayField.selectedA != -1) {
         if(PlayField.targetA != -1) {
            if(yards > 0) {
               showMessage(147);
            } else if(yards < 0) {
               showMessage(149);
            } else {
               showMessage(148);
            }
         }
      } else if(PlayField.targetC != -1) {
         // A targetC player on the same team as the current player set gives 193, otherwise 164.
         if(PlayField.players[PlayField.targetC].lastPlayer == PlayField.getPlayerSet().lastPlayer) {
            showMessage(193);
         } else {
            showMessage(164);
         }
      } else if(yards > 0) {
         showMessage(150);
      } else if(yards < 0) {
         showMessage(152);
      } else {
         showMessage(151);
      }

   }

   // Appends a message template, expanding '#' placeholders.
   private static void showMessage(int messageId) {
      // The template is read one character at a time. Plain characters are copied, and each '#'
      // starts a code of one or two letters.
      Menu template = ResourceLoader.loadMessage(messageId);
      Menu messageBox = Controller.messageBox;
      int pos = 0;
      int length = template.length();

      while(pos < length) {
         if(template.charAt(pos) == '#') {
            ++pos;
            // Letters I, n and p add nothing; any unknown code, and several listed ones, add the
            // shared "???" text.
            switch(template.charAt(pos)) {
            case 'I':
            case 'n':
            case 'p':
               break;
            case 'b':
               messageBox.append(unknownText);
               break;
            case 'c':
               messageBox.append(unknownText);
               break;
            case 'd':
               // savedTimer selects the text: 4 is Touchdown, 0 to 2 are 1st to 3rd down, and any
               // other value is 4th down.
               if(PlayField.savedTimer == 4) {
                  messageBox.append("Touchdown");
               } else if(PlayField.savedTimer == 0) {
                  messageBox.append("1st down");
               } else if(PlayField.savedTimer == 1) {
                  messageBox.append("2nd down");
               } else if(PlayField.savedTimer == 2) {
                  messageBox.append("3rd down");
               } else {
                  messageBox.append("4th down");
               }
               break;
            case 'f':
               ++pos;
               switch(template.charAt(pos)) {
               case 'g':
                  // #fg prints 67 plus startZ in steps of 192; startZ 3840 prints 87.
                  messageBox.append(67 + Settings.startZ / 192);
                  break;
               case 's':
                  messageBox.append(50 - Math.abs(PlayField.kickSpot / 192));
                  break;
               case 'u':
                  messageBox.append(unknownText);
                  break;
               default:
                  messageBox.append(unknownText);
               }
               break;
            case 'g': {
               // #g starts from the same yard count as showMessageFromBallState, but in play state
               // 1 or with targetD set it uses the clamped gap between the ball's and stateD's
               // field positions.
               int yards = (Settings.startZ - Settings.originZ) / 192 - (PlayField.ballHeight - Settings.originZ) / 192;
               if(PlayField.playState == 1 || PlayField.targetD != -1) {
                  int ballYard;
                  // Positions are mapped to 0 to 100 and clamped. For example, ballHeight -11520
                  // gives 50 - 60 = -10, which becomes 0.
                  if((ballYard = 50 + PlayField.ballHeight / 192) < 0) {
                     ballYard = 0;
                  }

                  if(ballYard > 100) {
                     ballYard = 100;
                  }

                  int lineYard;
                  if((lineYard = 50 + PlayField.stateD / 192) < 0) {
                     lineYard = 0;
                  }

                  if(lineYard > 100) {
                     lineYard = 100;
                  }

                  yards = ballYard - lineYard;
               }

               // The count keeps its sign only when the letter after g is 'n'; otherwise its
               // absolute value is printed.
               if(template.charAt(pos + 1) != 'n') {
                  yards = Math.abs(yards);
               }

               messageBox.append(yards);
               break;
            }
            case 'i':
               messageBox.append(unknownText);
               break;
            case 'k':
               messageBox.append(unknownText);
               break;
            case 'r':
               ++pos;
               switch(template.charAt(pos)) {
               case 'e':
                  messageBox.append(unknownText);
                  break;
               case 's':
                  messageBox.append(50 - Math.abs(PlayField.stateC / 192));
                  break;
               default:
                  messageBox.append(unknownText);
               }
               break;
            case 's':
               messageBox.append(50 - Math.abs(PlayField.ballHeight / 192));
               break;
            case 't':
               messageBox.append(unknownText);
               break;
            default:
               messageBox.append(unknownText);
            }

            // After a code, characters are skipped up to and past the next '#', so text between
            // the code and that '#' is never copied; a '\0' stops the skip.
            while(template.charAt(pos) != '\0' && template.charAt(pos++) != '#') {
            }
            continue;
         }

         // Plain characters are appended by growing the buffer by one and setting the new last
         // character.
         int end = messageBox.length();
         messageBox.setLength(end + 1);
         messageBox.setCharAt(end, template.charAt(pos++));
      }

      // Every message ends with ResourceLoader.terminator, so several messages can be stacked in
      // the one box.
      messageBox.append(ResourceLoader.terminator);
   }

   private static void applyBoundaries() {
      // Runs only outside mode 1 and when the selected play has flag bit 2. It draws an x in ±4128
      // and a z 3840 to 13440 units short of startZ; startZ 3840 gives z from -9600 to 0.
      if(Settings.mode != 1 && (selectedPlay.flags & 2) != 0) {
         PlayField.randomRange(-4128, 4128);
         PlayField.randomRange(Settings.startZ - 13440, Settings.startZ - 3840);
      }

   }

   /**
    * Moves the athlete at the given spot back to the waiting list and empties that spot. The spot
    * must hold an athlete; when the list is full the id is not stored, but the spot is still
    * cleared.
    */
   static final void releasePlayer(int index) {
      for(int slot = 0; slot != waitingIds.length; ++slot) {
         if(waitingIds[slot] == -1) {
            waitingIds[slot] = chasePlayers[index].id;
            break;
         }
      }

      chasePlayers[index] = null;
   }
}
