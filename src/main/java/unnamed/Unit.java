/*
 * Simulates one of the 22 units in PlayState.players: indices 0–10 are side 0 and 11–21 are side
 * 1, and many loops rely on that split through side * 11 and (side ^ 1) * 11. update advances the
 * unit by one tick. It takes held keys or a queued action, runs the down and grapple timers, lets
 * the sprite script run, then turns velocity into a clamped step and resolves contact through
 * findBlocker, which can start grapples, tackles or blocks via resolveCollision. During playPhase
 * 4 it then checks the ball holder for status changes and marker updates. handleInput and
 * openMoveMenu turn keys into steering, passes and menu options, and the short action methods all
 * share one 40-tick actionCooldown. reset must run before the other methods, since it creates the
 * sprite and behavior objects they use, and the static scratch buffers are shared by all units and
 * overwritten on every call.
 */
package unnamed;

public final class Unit {
   /**
    * Indexed by unitType.speed, or by 3 in getSpeed's special case; update multiplies velocity by
    * the entry and shifts right by 8, so 256 keeps the step equal to the velocity.
    */
   static int[] speeds;
   /**
    * Indexed by unitType.strength of the covered unit in the press-coverage roll, where chance *
    * sizes * weights is shifted right by 16 before it is compared with PlayState.randomByte().
    */
   static int[] weights;
   /**
    * Indexed by unitType.strength of the mode-2 unit in the same press-coverage roll as weights.
    */
   static int[] sizes;
   /**
    * Looked up by a rating value in ratingFactor; callers multiply two of these and shift right by
    * 16, so each entry acts as a fraction of 256.
    */
   static int[] ratingFactors;
   /**
    * Second table for ratingFactor, chosen when its alternate argument is true; each caller picks
    * one table for each side of a contest.
    */
   static int[] ratingFactorsAlt;
   /**
    * Indexed by unitType.catching for position groups 0–4 and by 0 for all others; getCatchChance
    * squares the entry and compares it with a squared distance.
    */
   static int[] throwRanges;
   /**
    * Constant 1, set in the static block; setStateIdle stores it in state and isIdleState compares
    * against it.
    */
   private static int stateIdle;
   /**
    * Constant 2, set in the static block; runOutOfBounds stores it in state and
    * isRunningOutOfBounds compares against it. resetState sets state to -1, which matches neither
    * constant.
    */
   private static int stateOutOfBounds;
   /**
    * Shared result point: predictPosition returns this very object and isOffScreen also writes it,
    * so a caller must copy x and y before another such call.
    */
   private static Point tmpPoint;
   int chosenMove;
   /**
    * Holds PlayState.phaseTicks from the last jumpCatch; getJumpCatchScore treats the 50 ticks
    * after it as open.
    */
   private int jumpCatchTime;
   /**
    * Holds phaseTicks from the last swatBall; isSwatting treats the 50 ticks after it as open.
    */
   private int swatTime;
   /**
    * Set by bigHit and cleared only by resetState; while set, resolveCollision gives a fumble roll
    * against fumbleChance whenever this unit is the defender.
    */
   private boolean bigHitting;
   /**
    * Compared with PlayState.randomByte() in resolveCollision; bigHit sets it to 102 and
    * resetState to 0.
    */
   private int fumbleChance;
   /**
    * Set by dive and cleared by update once the ball carrier's dive resolves with zero velocity.
    */
   private boolean diving;
   private int diveAnim;
   /**
    * Holds phaseTicks from the last sprint; getSpeed gives +10% for 23 ticks after it and -10%
    * from tick 23 through tick 37.
    */
   private int sprintTime;
   /**
    * Holds phaseTicks from the last burst; getSpeed gives +10% for 23 ticks after it.
    */
   private int burstTime;
   /**
    * Holds stateIdle, stateOutOfBounds or -1 after resetState.
    */
   private int state;
   int sprintDir;
   /**
    * Selects the case in handleInput's switch: takeBall sets 3 or 4, a thrown pass sets 1, fumble
    * sets 6, and units in mode 5 are never blocked or blocking in findBlocker.
    */
   int mode;
   /**
    * 0 is free, 1 and 2 are linked to partnerIndex, and 3 is down; setPhase keeps idle and active
    * in step with it, so it should only change through setPhase.
    */
   int phase;
   /**
    * Countdown that means different things by phase: in phase 3 it counts ticks before the unit
    * gets up, and on the linking unit it counts ticks to the next grapple roll.
    */
   private int cooldown;
   /**
    * Bit 1 is set only on the unit that started a link; update runs the pair's rolls from that
    * unit alone, so each linked pair is resolved once per tick.
    */
   private int linked;
   /**
    * Index of the unit this one is linked with, or -1; both units of a pair point at each other,
    * and setPhase clears it.
    */
   int partnerIndex;
   /**
    * When not -1, getCatchChance returns it unchanged; update clears it back to -1 as soon as
    * PlayState has a ball carrier.
    */
   int catchChance;
   int index;
   /**
    * 0–3 or -2; setPassSlot maps any slot of 4 or more to -2.
    */
   int passSlot;
   /**
    * Ticks until update plays a stand animation; reactTo sets 10 or 1, and steering in handleInput
    * cancels it with 0.
    */
   private int stopDelay;
   /**
    * 1, 2 or 3 choose a fixed push direction and nextDir when this unit starts a grapple; update
    * clears it when holdTicks counts down to zero.
    */
   int holding;
   int holdTicks;
   /**
    * Direction for the losing side of a grapple, chosen at grapple start, or -1.
    */
   int nextDir;
   /**
    * Counts consecutive ticks spent active (linked) and is zeroed on the first tick the unit is
    * not; it raises the grapple break-off threshold and, at 15 or more, changes resolveCollision's
    * hold outcome.
    */
   short runTicks;
   int side;
   /**
    * Shared gate for the action methods: each refuses to act while it is positive, most of them
    * arm it with 40, and update lowers it by one per tick.
    */
   int actionCooldown;
   /**
    * Bit 2 allows a grapple, bits 4 and 0x200000 zero the catch chance near scrimmageLine, and bit
    * 512 is handled by setFlag and clearFlag.
    */
   int abilityFlags;
   /**
    * True only in phases 1 and 2; set together with idle by setPhase.
    */
   boolean active;
   /**
    * True only in phase 0; findNearest's idleOnly filter reads it.
    */
   boolean idle;
   /**
    * When false, update reads held keys directly for this unit; takeUserControl clears it and
    * releaseButtons sets it back.
    */
   boolean aiControlled;
   boolean hasBall;
   /**
    * Keys queued for a unit that does not read the keyboard this tick; update consumes it once and
    * then clears it.
    */
   int pendingAction;
   /**
    * Chooses how pendingAction is consumed: true sends it to handleInput as a press, false to
    * reactTo as a release.
    */
   boolean pendingPress;
   /**
    * x runs across the field, z along it and y is height; update and the contact code write it
    * directly.
    */
   MotionVector position = new MotionVector();
   MotionVector velocity = new MotionVector();
   AnimPlayer sprite;
   Navigator behavior;
   PlayerSlot playSlot;
   PlayEntry unitType;
   /**
    * Result of takeBall's scan over the opposing side's compareUnit results, or 0 when none gave a
    * result.
    */
   int bestIndex;
   int rank;
   // A receiver's bonus and its running total, added when a completed pass makes the yardage.
   int gain;
   /**
    * Running total of gain, kept beside it.
    */
   int gainTotal;
   /**
    * Makes the behind-scrimmageLine exit in update run once per play; resetState clears it.
    */
   private boolean escaped;
   /**
    * Set on at most one unit of a new grapple pair by the weighted roll; a unit that does not lead
    * gets a nextDir.
    */
   private boolean lead;
   /**
    * Static scratch buffers from here down are shared by every Unit and refilled by each call that
    * uses them, so a method must read its results before another Unit method runs.
    */
   private static int[] nearestDist;
   private static int[] scratchDist;
   private static Point tmpVecA;
   private static Point tmpVecB;
   private static Point tmpTarget;
   private static int[] nearestIds;
   private static int[] distOut;
   private static MotionVector nextPos;
   private static MotionVector scratchA;
   private static MotionVector scratchB;
   private static MotionVector tmpPos;
   private static MotionVector tmpTargetPos;
   private static Point tmpIndex;
   private static MotionVector zeroVec;
   private static MotionVector boundA;
   private static MotionVector boundB;
   private static Point tmpPoint2;
   /**
    * Per-direction offsets added to the step of an active mode-4 ball holder, indexed by its
    * partner's facing, so the pair drifts in that direction.
    */
   static int[] offsetX;
   static int[] offsetZ;
   private static int[] velocityOut;
   /**
    * Per-direction offsets, with dirDY applied to z, used to set linked units one step either side
    * of their midpoint, or two steps (shifted left by 1) from each other.
    */
   static int[] dirDX;
   static int[] dirDY;
   private static int[] nearbyIds;
   private static Point intersectPoint;
   /**
    * Filled by findClosest; only the first count entries it returns are valid, in rising distance
    * order.
    */
   static Unit[] sortedNeighbors;
   private static int[] sortedDist;
   private static Point dirTmp;
   /**
    * takeBall clears it before each compareUnit call and stops its scan at the first call after
    * which it is true.
    */
   static boolean found;

   /**
    * Phase 3 is the down phase that update counts out with cooldown before the unit stands.
    */
   final boolean isDown() {
      return this.phase == 3;
   }

   /**
    * Clears play state, assigns the index, side and lineup spot, and creates the sprite and
    * behavior only when they are null, so the same objects are reused across resets; it always
    * returns true.
    */
   final boolean reset(short newIndex) {
      this.mode = 0;
      this.phase = 0;
      this.active = false;
      this.idle = true;
      this.linked = 0;
      this.partnerIndex = -1;
      this.catchChance = -1;
      this.index = -1;
      this.passSlot = -2;
      this.stopDelay = 0;
      this.holding = 0;
      this.holdTicks = 0;
      this.nextDir = -1;
      this.runTicks = 0;
      this.pendingAction = 0;
      this.pendingPress = false;
      this.index = newIndex;
      // Side depends on index, which must therefore be set first; indices 0–10 give side 0.
      this.side = this.index < 11 ? 0 : 1;
      this.aiControlled = true;
      this.hasBall = false;
      if (this.sprite == null) {
         this.sprite = new AnimPlayer(this);
      }

      // Example: index 3 gives x = 1792 * (3 - 5) = -3584 and z = -2560; index 14 gives 14 % 11 =
      // 3, the same x and z = 2560, so the two sides line up facing each other.
      this.position.x = 1792 * (this.index % 11 - 5);
      this.position.y = 0;
      this.position.z = 256 * (this.index >= 11 ? 10 : -10);
      this.sprite.reset();
      this.velocity.x = 0;
      this.velocity.y = 0;
      this.velocity.z = 0;
      if (this.behavior == null) {
         this.behavior = new Navigator(this);
      }

      this.behavior.reset();
      return true;
   }

   /**
    * Runs one tick in a fixed order: action cooldown, a pending dive, input, hold timer, phase
    * timers and grapple rolls, delayed stand, sprite script, movement with contact, and then the
    * ball-holder checks that only run in playPhase 4.
    */
   final void update() {
      if (this.actionCooldown > 0) {
         --this.actionCooldown;
      }

      // A queued dive only resolves for the ball carrier, and only once all three velocity
      // components are zero.
      if (this.hasBall && this.diving && this.index == PlayState.getBallCarrier().index && this.velocity.x == 0 && this.velocity.y == 0 && this.velocity.z == 0) {
         Point blockerOut = new Point();
         // With testOnly true, findBlocker only reports whether something blocks the move from
         // position to nextPos.
         boolean blocked = findBlocker(this, this.position, nextPos, scratchA, scratchB, blockerOut, true);
         // A blocker only counts in playPhase 5; otherwise the dive finishes once the sprite's
         // waitTicks reach 0.
         if (PlayState.playPhase != 5) {
            blocked = false;
         }

         if (blocked) {
            Unit blocker = PlayState.players[blockerOut.x];
            if (this.side != blocker.side) {
               PlayState.setStatus(3, RacerAi.position.x, RacerAi.position.z);
            }
         } else if (this.sprite.waitTicks == 0) {
            this.sprite.play(8);
            this.diving = false;
            this.active = false;
            this.actionCooldown = 0;
            PlayState.setActivePlayer(this.index);
            this.setPhase(0);
         }
      }

      // User-steered, selectable units read the held keys directly outside playPhase 5; every
      // other unit consumes the action queued for it, which is then cleared so it acts once.
      if (!this.aiControlled && PlayState.isSelectable(this.index) && PlayState.playPhase != 5) {
         if (!this.sprite.active) {
            if ((HudDisplay.heldKeys & 0x1ef0f) != 0) {
               // Steering is reapplied only when the held direction differs from lastDir, so a
               // held key does not restart the run animation on every tick.
               if ((HudDisplay.heldKeys & HudDisplay.directionKeys) != 0 && this.sprite.lastDir != HudDisplay.keyToDirection(HudDisplay.directionKeys)) {
                  this.handleInput(HudDisplay.directionKeys);
               }
            } else if (this.sprite.lastDir != -1 && (this.stopDelay == 0 || !this.aiControlled && (RacerAi.mode & 0x1c0) != 0)) {
               this.reactTo(PlayState.slotCapacity[this.sprite.lastDir]);
            }
         }
      } else {
         if (this.pendingAction != 0 && PlayState.playPhase != 5) {
            if (this.pendingPress) {
               this.handleInput(this.pendingAction);
            } else {
               this.reactTo(this.pendingAction);
            }
         }

         this.pendingAction = 0;
      }

      // holding lapses when holdTicks counts down to zero.
      if (this.holding != 0 && --this.holdTicks == 0) {
         this.holding = 0;
      }

      // Phase 1 goes on to the grapple code below, phase 2 only while PlayState.isIdle() holds,
      // and phase 3 only runs its getting-up countdown and leaves the block.
      phaseUpdate: {
         switch(this.phase) {
         case 1:
            break;
         case 2:
            if (PlayState.isIdle()) {
               break;
            }

            break phaseUpdate;
         case 3:
            // On the first down tick the wait is set: 8 for a user-steered unit without the ball,
            // 25 when play flag bits 1 and 2 are both clear, and 40 otherwise. From 25 the count
            // reaches 1 after 24 ticks, and at 1 the unit waits until PlayState.isIdle() before
            // its get-up animation and phase 0.
            if (this.cooldown == 0) {
               if (!this.aiControlled && !this.hasBall) {
                  this.cooldown = 8;
                  break phaseUpdate;
               }

               if ((PlayState.currentPlay.flags & 1) == 0 && (PlayState.currentPlay.flags & 2) == 0) {
                  this.cooldown = 25;
                  break phaseUpdate;
               }

               this.cooldown = 40;
               break phaseUpdate;
            }

            if (this.cooldown == 1) {
               if (PlayState.isIdle()) {
                  this.sprite.play(9);
                  this.setPhase(0);
               }

               break phaseUpdate;
            }

            --this.cooldown;
            break phaseUpdate;
         default:
            break phaseUpdate;
         }

         // A linked unit not on offenseSide may break off; a user-steered one does so at once when
         // it steers along its partner's facing or one eighth either side of it.
         if (this.side != GameSettings.offenseSide && this.phase == 1) {
            boolean release = false;
            if (!this.aiControlled) {
               release = this.isAdjacentDir(this.sprite.lastDir);
            }

            boolean handled;
            grabCheck: {
               if (!release) {
                  // turn is the smallest angle in eighths, 0–4, between the unit's facing and the
                  // ball. Example: ball direction 0 and facing 3 give (0 + 8 - 3) & 7 = 5, which
                  // folds to 8 - 5 = 3.
                  int toBall = GameMain.computeDirection(RacerAi.position.x - this.position.x, RacerAi.position.z - this.position.z, false);
                  int turn;
                  if ((turn = toBall + 8 - this.sprite.facing & 7) > 4) {
                     turn = 8 - turn;
                  }

                  // With the ball exactly two eighths off and farther from x = 0 than this unit on
                  // its own side, the unit slips the block: it turns and runs toward the ball
                  // while its partner is knocked down.
                  if (turn == 2) {
                     if (this.position.x <= 0 && RacerAi.position.x < this.position.x || this.position.x > 0 && RacerAi.position.x > this.position.x) {
                        // The partner is read before releasePartner, because setPhase inside it
                        // resets partnerIndex to -1.
                        Unit partner = PlayState.players[this.partnerIndex];
                        this.releasePartner();
                        this.sprite.facing = GameMain.computeDirection(RacerAi.position.x - this.position.x, RacerAi.position.z - this.position.z, false);
                        this.sprite.play(PlayState.runAnims[this.sprite.facing]);
                        partner.sprite.play(PlayState.hitAnims[partner.sprite.facing]);
                        partner.setPhase(3);
                        this.setPhase(0);
                        handled = true;
                        break grabCheck;
                     }
                  } else if (turn > 2) {
                     release = true;
                  }
               }

               // The link also ends when the partner can no longer target this unit; if nothing
               // ended it, handled stays false and the grapple rolls below run.
               if (!PlayState.players[this.partnerIndex].canTarget(this.index)) {
                  release = true;
               }

               if (release) {
                  this.releasePartner();
               }

               handled = release;
            }

            if (handled) {
               break phaseUpdate;
            }
         }

         // Only the unit that started the link (linked bit 1) runs the rolls for the pair.
         if ((this.linked & 1) != 0) {
            // A ball holder outside mode 4 that has stood still for 15 or more linked ticks forces
            // a roll this tick by zeroing the cooldown.
            if (this.hasBall && this.mode != 4 && this.velocity.x == 0 && this.velocity.z == 0 && this.runTicks >= 15) {
               this.cooldown = 0;
            }

            Unit partner = PlayState.players[this.partnerIndex];
            if (this.cooldown == 0) {
               if (this.phase == 1) {
                  if (this.behavior.isWaiting()) {
                     // Chances are out of 65536. Example: runTicks 10 against a partner that is
                     // user-steered gives 50 + 2620 + 150 = 2820 (about 4.3%) to break the grapple
                     // one way. The next 50 values of the roll break it the other way.
                     int threshold = 50 + this.runTicks * 262 + (partner.aiControlled ? 0 : 150);
                     int roll;
                     if ((roll = PlayState.randomRange(0, 65535)) < threshold) {
                        matchFacing(this, partner);
                     } else if (roll < threshold + 50) {
                        mirrorFacing(this, partner);
                     }
                  } else {
                     // Otherwise 3276 of 65536 (5%) ends in matchFacing, and mirrorFacing takes
                     // the rolls from there up to threshold, which grows 1966 per phaseTick past
                     // 25. Example: at phaseTicks 30 the threshold is 6552 + 9830 = 16382, so
                     // about 20% of rolls end in mirrorFacing.
                     int threshold = 6552;
                     if (PlayState.phaseTicks >= 25) {
                        threshold = 6552 + 1966 * (PlayState.phaseTicks - 25);
                     }

                     int roll;
                     if ((roll = PlayState.randomRange(0, 65535)) < 3276) {
                        matchFacing(this, partner);
                     } else if (roll < threshold) {
                        mirrorFacing(this, partner);
                     }
                  }
               } else {
                  // A phase-2 pair (holding the carrier) re-rolls the tackle through
                  // resolveCollision as a continuing contact, not a fresh collision.
                  resolveCollision(this, partner, false);
               }

               // The next roll waits a cooldown from randomRange(4, 8), or from randomRange(1, 6)
               // once pressureMode is set, so rolls come faster under pressure.
               this.cooldown = PlayState.randomRange(PlayState.pressureMode != 0 ? 1 : 4, PlayState.pressureMode != 0 ? 6 : 8);
            } else {
               --this.cooldown;
            }
         }
      }

      // When it expires during an animation, stopDelay is set back to 1, so the stand is retried
      // each tick until the sprite stops.
      if (this.stopDelay != 0 && --this.stopDelay == 0) {
         if (this.sprite.active) {
            this.stopDelay = 1;
         } else {
            this.sprite.lastDir = -1;
            int facing = this.sprite.facing;
            // For playType 1 before a receiver is set, each unit whose position group is not 16
            // stands facing direction 4 instead of its own facing.
            if (GameSettings.playType == 1 && PlayState.receiverIndex == -1 && PlayCalculator.positionGroups[this.unitType.role] != 16) {
               facing = 4;
            }

            this.sprite.play(PlayState.standAnims[facing]);
         }
      }

      this.sprite.runScript();
      // z is limited to ±11584. During playPhase 3 the user side may not go behind scrimmageLine, and the
      // other side must stay 384 short of it.
      int minZ = -11584;
      int maxZ = 11584;
      if (PlayState.playPhase == 3) {
         if (this.side == GameSettings.offenseSide) {
            minZ = GameSettings.scrimmageLine;
         } else {
            maxZ = GameSettings.scrimmageLine - 384;
         }
      }

      // Speed is per 256: velocity 10 at speed 300 gives 10 * 300 >> 8 = 11. With isTimerLimited,
      // timerLimit then acts as a percentage, so 11 at 80 becomes 8.
      int[] out = velocityOut;
      int speed = this.getSpeed();
      int stepX = this.velocity.x * speed >> 8;
      int stepY = this.velocity.y * speed >> 8;
      int stepZ = this.velocity.z * speed >> 8;
      if (PlayState.isTimerLimited) {
         stepX = stepX * PlayState.timerLimit / 100;
         stepY = stepY * PlayState.timerLimit / 100;
         stepZ = stepZ * PlayState.timerLimit / 100;
      }

      // A ball holder in phase 2 that is not animating moves at a quarter step in x and z; y is
      // untouched so it can still fall.
      if (this.hasBall && !this.sprite.active && this.phase == 2) {
         stepX >>= 2;
         stepZ >>= 2;
      }

      // An active mode-4 ball holder is dragged by offsetX and offsetZ for its partner's facing,
      // on top of its own step.
      if (this.hasBall && this.active && !this.sprite.active && this.mode == 4) {
         int partnerFacing = PlayState.players[this.partnerIndex].sprite.facing;
         stepX += offsetX[partnerFacing];
         stepZ += offsetZ[partnerFacing];
      }

      // Ball mode 64 speeds the side not on offense by 4/3; a step of 9 becomes 36 / 3 = 12.
      if (RacerAi.mode == 64 && this.side != GameSettings.offenseSide) {
         stepX = (stepX << 2) / 3;
         stepZ = (stepZ << 2) / 3;
      }

      // Steps are scaled by tenths, ×12/10 past scrimmageLine while the ball is live and ×14/10 otherwise.
      // Example: 10 becomes 12 or 14. Division truncates toward zero.
      if (!this.aiControlled && GameSettings.offenseSide != 0 && !this.active) {
         if (PlayState.isPlayActive && this.position.z >= GameSettings.scrimmageLine) {
            stepX = stepX * 12;
            stepZ = stepZ * 12;
         } else {
            stepX = stepX * 14;
            stepZ = stepZ * 14;
         }

         stepX /= 10;
         stepZ /= 10;
      } else if (this.side != GameSettings.offenseSide && (!PlayState.isPlayActive || PlayState.players[PlayState.snapSide * 11].isNearMidline() || PlayState.players[PlayState.snapSide * 11].position.z > GameSettings.scrimmageLine + 1344)) {
         if (PlayState.players[PlayState.snapSide * 11].position.z > GameSettings.scrimmageLine + 1344) {
            stepX = stepX * 333;
            stepZ = stepZ * 333;
            stepX >>= 8;
            stepZ >>= 8;
         } else {
            stepX = stepX * 307;
            stepZ = stepZ * 307;
            stepX >>= 8;
            stepZ >>= 8;
         }
      } else if (this.side == GameSettings.offenseSide && this.position.z > GameSettings.scrimmageLine && PlayState.playPhase == 4 && PlayCalculator.positionGroups[this.unitType.role] == 3) {
         stepX = stepX * 307;
         stepZ = stepZ * 307;
         stepX >>= 8;
         stepZ >>= 8;
      }

      out[0] = stepX;
      out[1] = stepY;
      out[2] = stepZ;
      // out refers to velocityOut, so moveX, moveY and moveZ are the final scaled steps just
      // stored.
      int moveX = velocityOut[0];
      int moveY = velocityOut[1];
      int moveZ = velocityOut[2];
      // Movement also runs with a zero step while y is above 0, so a unit in the air keeps
      // falling.
      if (moveX != 0 || moveY != 0 || moveZ != 0 || this.position.y != 0) {
         int newX = this.position.x + moveX;
         // Each moving tick drops y by 6 on top of velocity.y, and touching 0 zeroes velocity.y so
         // the unit stops on the ground.
         int newY = this.position.y + moveY - 6;
         int newZ = this.position.z + moveZ;
         // A unit already beyond ±5504 may not move further out but can move back in; a unit
         // inside is clamped to the edge. The z limits below follow the same rule. This matters
         // because minZ and maxZ follow scrimmageLine during playPhase 3 and can start on the wrong
         // side of a unit.
         if (this.position.x < -5504) {
            if (this.position.x > newX) {
               newX = this.position.x;
            }
         } else if (-5504 > newX) {
            newX = -5504;
         }

         if (this.position.x > 5504) {
            if (this.position.x < newX) {
               newX = this.position.x;
            }
         } else if (5504 < newX) {
            newX = 5504;
         }

         if (newY <= 0) {
            newY = 0;
            this.velocity.y = 0;
         }

         // gravity while airborne
         if (this.position.y > 0) {
            this.velocity.y -= 12;
         }

         if (this.position.z < minZ) {
            if (this.position.z > newZ) {
               newZ = this.position.z;
            }
         } else if (minZ > newZ) {
            newZ = minZ;
         }

         if (this.position.z > maxZ) {
            if (this.position.z < newZ) {
               newZ = this.position.z;
            }
         } else if (maxZ < newZ) {
            newZ = maxZ;
         }

         // The stop and slide points are zeroed before findBlocker may fill them for this move.
         scratchA.z = 0;
         scratchA.y = 0;
         scratchA.x = 0;
         scratchB.z = 0;
         scratchB.y = 0;
         scratchB.x = 0;
         nextPos.x = newX;
         nextPos.y = newY;
         nextPos.z = newZ;
         // AI units are held to their behavior target outside playPhase 4, and in playPhase 4 only
         // when in position group 0, near the midline and holding the ball; otherwise they may
         // move past it.
         if (this.aiControlled && (PlayState.playPhase != 4 || PlayCalculator.positionGroups[this.unitType.role] == 0 && this.isNearMidline() && this.hasBall)) {
            // The product test below is at least 0 when the target lies between the old and new
            // coordinate. Example: x 100, target 150 and new x 200 give (200 - 150) * (150 - 100)
            // = 2500, so x snaps to 150; a unit already on its target also gives 0 and stays
            // there.
            int limitX = this.behavior.targetX;
            int limitZ = this.behavior.targetY;
            // stop on the target instead of passing it
            if ((nextPos.x - limitX) * (limitX - this.position.x) >= 0) {
               nextPos.x = limitX;
            }

            if ((nextPos.z - limitZ) * (limitZ - this.position.z) >= 0) {
               nextPos.z = limitZ;
            }

            this.behavior.clampPosition(nextPos);
         }

         // A linked pair moves as one: this unit's x and z step is applied to the partner as well,
         // and only when neither path is blocked; otherwise both stay where they are this tick.
         if (this.partnerIndex != -1) {
            Unit partner = PlayState.players[this.partnerIndex];
            tmpPos.x = partner.position.x;
            tmpPos.y = 0;
            tmpPos.z = partner.position.z;
            tmpTargetPos.x = tmpPos.x + moveX;
            tmpTargetPos.y = 0;
            tmpTargetPos.z = tmpPos.z + moveZ;
            boolean selfFree = !findBlocker(this, this.position, nextPos, scratchA, scratchB, tmpIndex, true);
            boolean partnerFree = !findBlocker(partner, tmpPos, tmpTargetPos, scratchA, scratchB, tmpIndex, true);
            if (selfFree && partnerFree) {
               this.position.x = nextPos.x;
               this.position.y = nextPos.y;
               this.position.z = nextPos.z;
               partner.position.x += moveX;
               partner.position.z += moveZ;
            }
         } else if (!findBlocker(this, this.position, nextPos, scratchA, scratchB, tmpIndex, false)) {
            this.position.x = nextPos.x;
            this.position.y = nextPos.y;
            this.position.z = nextPos.z;
         } else {
            // boundB ends as the spot the unit may take: its own position if even the stop point
            // is blocked, the slide point if the path from the stop point to it is clear, and the
            // stop point otherwise.
            if (findBlocker(this, this.position, scratchA, zeroVec, zeroVec, tmpPoint2, true)) {
               boundA.x = this.position.x;
               boundB.x = this.position.x;
               boundA.y = this.position.y;
               boundB.y = this.position.y;
               boundA.z = this.position.z;
               boundB.z = this.position.z;
            } else {
               boundA.x = scratchA.x;
               boundA.y = scratchA.y;
               boundA.z = scratchA.z;
               if (!findBlocker(this, scratchA, scratchB, zeroVec, zeroVec, tmpPoint2, true)) {
                  boundB.x = scratchB.x;
                  boundB.y = scratchB.y;
                  boundB.z = scratchB.z;
               } else {
                  boundB.x = scratchA.x;
                  boundB.y = scratchA.y;
                  boundB.z = scratchA.z;
               }
            }

            // In a cross-side contact, first is always the unit on offenseSide and second its
            // opponent, whichever of them is moving.
            int firstIndex = tmpIndex.x;
            int secondIndex = this.index;
            if (this.side == GameSettings.offenseSide) {
               secondIndex = tmpIndex.x;
               firstIndex = this.index;
            }

            // blocker is the unit that was hit, whichever of first or second it is.
            Unit blocker = PlayState.players[tmpIndex.x];
            Unit first = PlayState.players[firstIndex];
            Unit second = PlayState.players[secondIndex];
            // In playPhase 3 or 5, or with ball mode 256 or 16, contact never starts a grapple; the
            // unit only stops at boundB.
            if (PlayState.playPhase != 3 && PlayState.playPhase != 5 && RacerAi.mode != 256 && RacerAi.mode != 16) {
               // Units on the same side only stop at boundB.
               if (first.side != second.side) {
                  // When the offense unit holds the ball, the contact becomes a tackle attempt
                  // resolved as a fresh collision.
                  if (first.hasBall) {
                     resolveCollision(first, second, true);
                  } else if (!blocker.active) {
                     if (first.mode == 1) {
                        // Engaging needs second's facing within two eighths of first, and first,
                        // if AI-controlled, must be able to target second.
                        boolean canEngage = !(first.aiControlled && !first.canTarget(second.index) || second.directionDelta(first) >= 3);
                        if (canEngage) {
                           // A grapple needs ability bit 2, no carrier or a carrier at least 192
                           // past scrimmageLine, and an unlocked first.
                           if ((first.abilityFlags & 2) != 0 && (PlayState.ballCarrierIndex == -1 || PlayState.players[PlayState.ballCarrierIndex].position.z >= GameSettings.scrimmageLine + 192) && !first.isLocked()) {
                              Unit attacker = first;
                              first.setPhase(1);
                              second.setPhase(1);
                              attacker.linked = 1;
                              attacker.partnerIndex = second.index;
                              second.partnerIndex = attacker.index;
                              // Weights for second leading, neither leading, and attacker leading.
                              // Example: with both rating factors at 256, 50*256*256 >> 16 = 50.
                              int loseWeight;
                              int evenWeight;
                              int winWeight;
                              // When the attacker's behavior is not waiting and second is
                              // AI-controlled, the weights 0, 0 and 1 leave only the
                              // attacker-leads branch; with a user-steered second, winWeight is 0
                              // and the other two are equal.
                              if (attacker.behavior.isWaiting()) {
                                 if (!second.aiControlled) {
                                    loseWeight = 50 * second.ratingFactor(2, false) * attacker.ratingFactor(4, true) >> 16;
                                    evenWeight = 50 * second.ratingFactor(2, false) * attacker.ratingFactor(4, true) >> 16;
                                    winWeight = 0;
                                 } else {
                                    loseWeight = 50 * second.ratingFactor(2, false) * attacker.ratingFactor(4, true) >> 16;
                                    evenWeight = 25 * second.ratingFactor(2, false) * attacker.ratingFactor(4, true) >> 16;
                                    winWeight = 25 * attacker.ratingFactor(4, false) * second.ratingFactor(2, true) >> 16;
                                 }
                              } else if (!second.aiControlled) {
                                 loseWeight = 50 * second.ratingFactor(2, false) * attacker.ratingFactor(4, true) >> 16;
                                 evenWeight = 50 * second.ratingFactor(2, false) * attacker.ratingFactor(4, true) >> 16;
                                 winWeight = 0;
                              } else {
                                 loseWeight = 0;
                                 evenWeight = 0;
                                 winWeight = 1;
                              }

                              int roll;
                              // The roll runs over the sum of the weights. Example: weights 50, 25
                              // and 25 give second the lead on rolls below 50, neither on 50–74,
                              // and the attacker on the rest.
                              if ((roll = PlayState.randomRange(0, loseWeight + evenWeight + winWeight - 1)) < loseWeight) {
                                 attacker.lead = false;
                                 second.lead = true;
                              } else if (roll < evenWeight + loseWeight) {
                                 attacker.lead = false;
                                 second.lead = false;
                              } else {
                                 attacker.lead = true;
                                 second.lead = false;
                              }

                              // dir points from the attacker to second; pushDir is where the
                              // attacker tries to drive the pair.
                              int dir = GameMain.computeDirection(second.position.x - attacker.position.x, second.position.z - attacker.position.z, false);
                              attacker.nextDir = -1;
                              second.nextDir = -1;
                              int pushDir;
                              int placement;
                              // A user-steered second is pushed straight along dir and placed at
                              // the midpoint; against an AI second the leading attacker keeps its
                              // spot (placement 0) and otherwise the pair meets at the midpoint.
                              if (!second.aiControlled) {
                                 pushDir = dir;
                                 placement = 1;
                              } else {
                                 placement = attacker.lead ? 0 : 1;
                                 // When the carrier is ready, holding values 1, 2 and 3 push
                                 // toward directions 7, 0 and 2; otherwise the attacker pushes
                                 // away from the ball.
                                 if (PlayState.isCarrierReady()) {
                                    switch(attacker.holding) {
                                    case 1:
                                       pushDir = 7;
                                       break;
                                    case 2:
                                       pushDir = 0;
                                       break;
                                    case 3:
                                       pushDir = 2;
                                       break;
                                    default:
                                       pushDir = GameMain.computeDirection(attacker.position.x - RacerAi.position.x, attacker.position.z - RacerAi.position.z, false);
                                       break;
                                    }
                                 } else {
                                    pushDir = GameMain.computeDirection(attacker.position.x - RacerAi.position.x, attacker.position.z - RacerAi.position.z, false);
                                 }
                              }

                              // dir turns one eighth toward pushDir: diff is pushDir - dir in
                              // eighths, so 1–3 turn forward, 5–7 turn back, 4 picks at random and
                              // 0 keeps dir. Example: dir 2 and pushDir 0 give diff 8 - 2 = 6, so
                              // dir becomes 1.
                              int diff;
                              if ((diff = (pushDir < dir ? pushDir + 8 : pushDir) - dir) > 4) {
                                 dir = dir + 7 & 7;
                              } else if (diff == 4) {
                                 if (PlayState.randomBool()) {
                                    dir = dir + 7 & 7;
                                 } else {
                                    dir = dir + 1 & 7;
                                 }
                              } else if (diff > 0) {
                                 dir = dir + 1 & 7;
                              }

                              // The pair faces each other: secondDir is attackerDir turned by four
                              // eighths.
                              int attackerDir = dir;
                              int secondDir = dir + 4 & 7;
                              // Placement 0 moves only second, two steps from the attacker along
                              // secondDir; placement 1 puts each unit one step from the midpoint.
                              switch(placement) {
                              case 0:
                                 second.position.x = attacker.position.x - (dirDX[secondDir] << 1);
                                 second.position.y = 0;
                                 second.position.z = attacker.position.z - (dirDY[secondDir] << 1);
                                 break;
                              case 1: {
                                 int midX = (attacker.position.x + second.position.x) / 2;
                                 int midZ = (attacker.position.z + second.position.z) / 2;
                                 attacker.position.x = midX - dirDX[attackerDir];
                                 attacker.position.y = 0;
                                 attacker.position.z = midZ - dirDY[attackerDir];
                                 second.position.x = midX - dirDX[secondDir];
                                 second.position.y = 0;
                                 second.position.z = midZ - dirDY[secondDir];
                                 break;
                              }
                              case 2:
                                 attacker.position.x = second.position.x - (dirDX[attackerDir] << 1);
                                 attacker.position.y = 0;
                                 attacker.position.z = second.position.z - (dirDY[attackerDir] << 1);
                                 break;
                              default:
                                 break;
                              }

                              attacker.sprite.facing = attackerDir;
                              second.sprite.facing = secondDir;
                              attacker.sprite.play(PlayState.grappleAnims[attackerDir]);
                              second.sprite.play(PlayState.grappleAnims[secondDir]);
                              // A non-leading attacker gets nextDir 4 when waiting, or one from
                              // holding and second's facing when second is AI and not leading;
                              // otherwise it reverses its own facing. Example: holding 2 and
                              // second facing 6 give ((6 + 4) & 7) + 1 = 3.
                              if (!attacker.lead) {
                                 if (second.aiControlled && (!second.lead || attacker.behavior.isWaiting())) {
                                    if (attacker.behavior.isWaiting()) {
                                       attacker.nextDir = 4;
                                    } else {
                                       switch(attacker.holding) {
                                       case 1:
                                          attacker.nextDir = second.sprite.facing + 1 & 7;
                                          break;
                                       case 2: {
                                          int facing;
                                          if ((facing = second.sprite.facing) > 4) {
                                             attacker.nextDir = (facing + 4 & 7) + 1 & 7;
                                             break;
                                          }

                                          if (facing < 4 && facing != 0) {
                                             attacker.nextDir = (facing + 4 & 7) + 7 & 7;
                                             break;
                                          }

                                          attacker.nextDir = facing;
                                          break;
                                       }
                                       case 3:
                                          attacker.nextDir = second.sprite.facing + 7 & 7;
                                          break;
                                       default:
                                          attacker.nextDir = second.sprite.facing;
                                          break;
                                       }
                                    }
                                 } else {
                                    attacker.nextDir = attacker.sprite.facing + 4 & 7;
                                 }
                              }

                              // A cooldown of 1 is counted down on the next tick, so the first
                              // grapple roll comes one tick later.
                              attacker.cooldown = 1;
                              second.cooldown = 1;
                           } else {
                              // The rolls are out of 1200: rolls below winChance put second down,
                              // the next loseChance put first down, and the rest put both down.
                              // Example: with all factors 256 and flag bit 1 set, winChance is 250
                              // and loseChance 500.
                              int blockChance = 250 + ((PlayState.currentPlay.flags & 1) != 0 ? 250 : 0);
                              int winChance = (250 + ((PlayState.currentPlay.flags & 1) == 0 && PlayCalculator.positionGroups[first.unitType.role] == 2 ? 250 : 0)) * second.ratingFactor(2, true) * first.ratingFactor(4, false) >> 16;
                              int loseChance = blockChance * second.ratingFactor(2, false) * first.ratingFactor(4, true) >> 16;
                              int roll;
                              if ((roll = PlayState.randomRange(0, 1200)) < winChance) {
                                 second.sprite.play(PlayState.hitAnims[second.sprite.facing + 8]);
                                 first.sprite.play(PlayState.actionAnims[first.sprite.facing + 16]);
                                 first.setPhase(0);
                                 second.setPhase(3);
                              } else if (roll < winChance + loseChance) {
                                 first.sprite.play(PlayState.hitAnims[first.sprite.facing + 8]);
                                 if (PlayState.randomRange(0, 3) != 0) {
                                    second.sprite.play(PlayState.actionAnims[second.sprite.facing + 16]);
                                 }

                                 first.setPhase(3);
                                 second.setPhase(0);
                              } else {
                                 first.sprite.play(PlayState.actionAnims[first.sprite.facing]);
                                 second.sprite.play(PlayState.hitAnims[(second.sprite.facing + 4 & 7) + 8]);
                                 first.setPhase(3);
                                 second.setPhase(3);
                              }
                           }
                        } else {
                           this.position.x = boundB.x;
                           this.position.y = boundB.y;
                           this.position.z = boundB.z;
                        }
                     } else if (first.mode == 2 && second.isLocked()) {
                        if (RacerAi.mode == 2 && !first.sprite.active) {
                           first.sprite.play(PlayState.hitAnims[second.sprite.facing]);
                        }
                     } else if (first.mode == 2 && second.canAct(true) && second.behavior.pressCoverage) {
                        // pressCoverage is cleared before the roll, so each engagement is tried only
                        // once.
                        second.behavior.pressCoverage = false;
                        // The roll needs chance * sizes * weights >> 16 to beat randomByte; with
                        // both table entries at 256, side 0 needs to beat 179 and side 1 needs to
                        // beat 76.
                        int chance = 76;
                        if (first.side == 0) {
                           chance = 179;
                        }

                        if (chance * sizes[first.unitType.strength] * weights[second.unitType.strength] >> 16 > PlayState.randomByte()) {
                           // On success both units are set one step from their midpoint facing
                           // each other, and lastDir is cleared so steering starts afresh after
                           // the clash.
                           int firstDir = GameMain.computeDirection(second.position.x - first.position.x, second.position.z - first.position.z, false);
                           int secondDir = firstDir + 4 & 7;
                           int midX = first.position.x + second.position.x >> 1;
                           int midZ = first.position.z + second.position.z >> 1;
                           first.position.x = midX - dirDX[firstDir];
                           first.position.y = 0;
                           first.position.z = midZ - dirDY[firstDir];
                           second.position.x = midX - dirDX[secondDir];
                           second.position.y = 0;
                           second.position.z = midZ - dirDY[secondDir];
                           first.sprite.facing = firstDir;
                           first.sprite.lastDir = -1;
                           first.sprite.play(PlayState.clashAnims[first.sprite.facing]);
                           second.sprite.facing = secondDir;
                           second.sprite.lastDir = -1;
                           second.sprite.play(PlayState.clashAnims[second.sprite.facing]);
                        } else {
                           // On failure the mode-2 unit plays 116 or 108 at random and the other
                           // unit plays 126.
                           first.sprite.play(PlayState.randomBool() ? 116 : 108);
                           second.sprite.play(126);
                        }
                     } else {
                        this.position.x = boundB.x;
                        this.position.y = boundB.y;
                        this.position.z = boundB.z;
                     }
                  } else {
                     this.position.x = boundB.x;
                     this.position.y = boundB.y;
                     this.position.z = boundB.z;
                  }
               } else {
                  this.position.x = boundB.x;
                  this.position.y = boundB.y;
                  this.position.z = boundB.z;
               }
            } else {
               this.position.x = boundB.x;
               this.position.y = boundB.y;
               this.position.z = boundB.z;
            }
         }
      }

      if (this.active) {
         ++this.runTicks;
      } else {
         this.runTicks = 0;
      }

      // A cached catch chance is dropped once a ball carrier exists.
      if (this.catchChance != -1 && PlayState.hasBallCarrier) {
         this.catchChance = -1;
      }

      // Everything below runs only in playPhase 4.
      if (PlayState.playPhase != 4) {
         return;
      }

      // An idle AI ball holder not facing sideways, with an idle opponent within 384 (147456 =
      // 384²), plays the animation dive() uses when deep in its own end: facing 7, 0 or 1 at z ≤
      // -8960 for snapSide, facing 3, 4 or 5 at z ≥ 8960 for the other side.
      if (this.hasBall && this.idle && this.sprite.facing != 2 && this.sprite.facing != 6 && this.findNearest(nearestDist, true, false) != -1 && nearestDist[0] < 147456 && this.aiControlled) {
         if (this.side == PlayState.snapSide) {
            if ((this.sprite.facing == 7 || this.sprite.facing == 0 || this.sprite.facing == 1) && this.position.z <= -8960 && !this.sprite.active) {
               this.sprite.play(PlayState.actionAnims[24 + this.sprite.facing]);
            }
         } else if ((this.sprite.facing == 3 || this.sprite.facing == 4 || this.sprite.facing == 5) && this.position.z >= 8960 && !this.sprite.active) {
            this.sprite.play(PlayState.actionAnims[24 + this.sprite.facing]);
         }
      }

      // markerZ follows the holder: it is set to z plus waitTicks when the sprite has no flag and
      // the unit is free, and whenever the holder is on the lower-z side of the marker for
      // snapSide, or the higher-z side for the other side.
      if (this.hasBall && (!this.sprite.hasFlag() && !this.active || (this.side == PlayState.snapSide ? this.position.z < PlayState.markerZ : this.position.z > PlayState.markerZ))) {
         PlayState.markerZ = this.position.z + this.sprite.waitTicks;
      }

      if (this.hasBall && PlayState.hasPendingPlay && Math.abs(this.position.z) < 9600) {
         PlayState.hasPendingPlay = false;
      }

      // The first time a holder is below scrimmageLine in z, unless the playbook kind is 2, play
      // mode ends, all units get order 2 and the receiver icons hide; escaped keeps this from
      // repeating.
      if (this.hasBall && this.position.z < GameSettings.scrimmageLine && PlayState.getCurrentPlaybook().kind != 2 && !this.escaped) {
         this.escaped = true;
         PlayState.exitPlayMode();
         PlayState.issueOrderToAll(2);
         PlayScreen.setReceiverIconsVisible(false);
      }

      // A mode-4 unit leaving the midline band sets pressureMode and zeroes the cooldown of each
      // phase-1 unit on its side, so their next grapple roll is not delayed.
      if (this.mode == 4 && PlayState.pressureMode == 0 && !this.isNearMidline()) {
         PlayState.pressureMode = 1;
         int teammateIndex = this.side * 11;
         int teamEnd = teammateIndex + 11;

         for(; teammateIndex < teamEnd; ++teammateIndex) {
            Unit teammate;
            if ((teammate = PlayState.players[teammateIndex]).phase == 1) {
               teammate.cooldown = 0;
            }
         }
      }

      // Same box as isInBounds. Status 5 is used when z*fieldDirection ≥ 9600, 9 instead of 5
      // while a touchback is pending, and 1 otherwise.
      if (this.hasBall && (this.position.x < -5120 || this.position.x > 5120 || this.position.z < -11520 || this.position.z > 11520)) {
         int status;
         if ((status = this.position.z * PlayState.getTeamDirection() >= 9600 ? 5 : 1) == 5 && PlayState.hasPendingPlay) {
            status = 9;
         }

         // Status 6 is never overwritten by the out-of-bounds check.
         if (PlayState.statusCode != 6) {
            PlayState.setStatus(status, this.position.x, PlayState.markerZ);
         }
      }

      // markerDepth flips the sign of markerZ when snapSide is not offenseSide, so the ±9600 tests
      // below read the same for either snapping side.
      int markerDepth = PlayState.markerZ;
      if (PlayState.snapSide != GameSettings.offenseSide) {
         markerDepth = -markerDepth;
      }

      // Sprite flag bit 2 on the holder sets status 3, or 5 when markerDepth reaches 9600, which
      // becomes 9 while a play is pending.
      if (this.hasBall && (this.sprite.flags & 2) != 0) {
         int status;
         if ((status = markerDepth >= 9600 ? 5 : 3) == 5 && PlayState.hasPendingPlay) {
            status = 9;
         }

         PlayState.setStatus(status, this.position.x, PlayState.markerZ);
      }

      // At markerDepth -9600 or below, a sound plays, markerZ is clamped to ±9600, status 4 is
      // set, a snapSide holder plays animation 113 and the clock is rounded.
      if (this.hasBall && markerDepth <= -9600) {
         SoundPlayer.play(22);
         if (PlayState.markerZ > 9600) {
            PlayState.markerZ = 9600;
         }

         if (PlayState.markerZ < -9600) {
            PlayState.markerZ = -9600;
         }

         PlayState.setStatus(4, this.position.x, PlayState.markerZ);
         if (this.side == PlayState.snapSide && !this.sprite.active) {
            this.sprite.play(113);
         }

         PlayState.roundClock();
      }

      if (this.hasBall && PlayState.selectedPlayerIndex == this.index) {
         PlayState.selectedPlayerIndex = -1;
      }

      // A mode-5 unit within 256 of the carrier (65536 = 256²) becomes the receiver when the
      // carrier's sprite has flag 0x400, and RacerAi.kickFieldGoal runs.
      if (this.mode == 5 && PlayState.hasBallCarrier && this.distanceSqTo(PlayState.ballCarrierIndex) < 65536 && (PlayState.getBallCarrier().sprite.flags & 0x400) != 0) {
         PlayState.receiverIndex = this.index;
         RacerAi.kickFieldGoal();
      }
   }

   /**
    * Early exits: the active player ignores a repeat of its own queued 16 or 4096 action; while
    * the carrier is not on side 0, non-selectable units take only their queued action unless a
    * defender is being picked; and an animating sprite takes no input unless picking a defender or
    * it is the active player in phase 1.
    */
   final void handleInput(int keys) {
      if (this.index == PlayState.activePlayerIndex && keys == this.pendingAction && (this.pendingAction == 16 || this.pendingAction == 4096)) {
         return;
      }

      if (PlayState.getBallCarrier().side != 0 && !PlayState.isSelectable(this.index) && keys != this.pendingAction && !PlayState.pickingDefender) {
         return;
      }

      if (!PlayState.pickingDefender && (PlayState.activePlayerIndex != this.index || this.phase != 1) && this.sprite.active) {
         return;
      }

      // Movement keys steer, except while a receiver is being picked or while this active unit is
      // picking a defender; everything else falls through to the mode switch.
      boolean steering = false;
      if ((keys & 0x1ef0f) != 0) {
         steering = true;
      }

      if (PlayState.pickingReceiver) {
         steering = false;
      }

      if (PlayState.pickingDefender && this.index == PlayState.activePlayerIndex) {
         steering = false;
      }

      if (steering) {
         // On side-0 offense, the active player's first direct steer sets play mode 2.
         if (GameSettings.offenseSide == 0 && this.index == PlayState.activePlayerIndex && this.pendingAction == 0) {
            PlayState.setPlayMode(2);
         }

         int dir = HudDisplay.keyToDirection(keys);
         // In playPhase 3 only steerable units respond to steering.
         if (PlayState.playPhase != 3 || this.isSteerable()) {
            this.stopDelay = 0;
            int previousDir = this.sprite.lastDir;
            this.sprite.lastDir = dir;
            this.sprite.facing = this.behavior.adjustDirection(dir);
            // A lined-up unit that is not the active player only sidesteps: directions 1–3 give 2,
            // directions 5–7 give 6, and 0 or 4 keep 2 if lastDir was 2, else 6.
            if (this.behavior.isLinedUp() && PlayState.activePlayerIndex != this.index) {
               int sideDir;
               if (dir > 7 || dir <= 4) {
                  if (dir > 0 && dir < 4) {
                     sideDir = 2;
                  } else if (previousDir == 2) {
                     sideDir = 2;
                  } else {
                     sideDir = 6;
                  }
               } else {
                  sideDir = 6;
               }

               this.sprite.lastDir = sideDir;
               this.sprite.facing = sideDir;
               this.sprite.play(PlayState.sidestepAnims[sideDir == 2 ? 0 : 1]);
               return;
            }

            // A linked unit only plays the run animation when steering along its partner's facing
            // or one eighth either side.
            if (this.phase != 1 || this.isAdjacentDir(dir)) {
               this.sprite.play(PlayState.runAnims[this.sprite.facing]);
            }
         }

         return;
      }

      // On side-0 offense, mode 4 drops to mode 3 unless userPlay has any of flag bits 0x2, 0x4,
      // 0x20 or 0x40.
      if (this.mode == 4 && GameSettings.offenseSide == 0 && (PlayScreen2.userPlay.flags & 6) == 0 && (PlayScreen2.userPlay.flags & 0x20) == 0 && (PlayScreen2.userPlay.flags & 0x40) == 0) {
         this.mode = 3;
      }

      switch(this.mode) {
      case 1:
         if ((keys & 0x1010) != 0) {
            this.sprite.play(PlayState.actionAnims[24 + this.sprite.facing]);
         }
         break;
      case 3:
         if (this.sprite.active) {
            return;
         }

         if ((keys & 0x1010) != 0) {
            if (GameSettings.offenseSide == 0 && (HudDisplay.buttonBits == 16 || HudDisplay.buttonBits == 4096)) {
               this.openMoveMenu();
            }

            if (this.active) {
               return;
            }

            // anim stays 136 unless the unit is deep in its own end facing back, in the same zones
            // as update's AI check, and 136 means nothing is played.
            int anim = 136;
            int facing = this.sprite.facing;
            if (this.side == PlayState.snapSide && this.position.z < -8960 && (facing == 7 || facing == 0 || facing == 1) || this.side != PlayState.snapSide && this.position.z > 8960 && (facing == 5 || facing == 4 || facing == 3)) {
               anim = PlayState.actionAnims[facing + 24];
            }

            if (anim != 136) {
               if (this.sprite.lastDir == -1) {
                  this.sprite.lastDir = this.sprite.facing;
               }

               this.sprite.play(anim);
            }

            return;
         }
         break;
      case 4: {
         if (this.sprite.active) {
            return;
         }

         if (PlayState.isFirstPlay && GameSettings.offenseSide == 0) {
            return;
         }

         int target = -1;
         boolean userControlled = GameSettings.offenseSide == 0;
         if (userControlled) {
            // For side 0, an action press while picking cancels the pick and returns to mode 3, an
            // exact 16 or 4096 press without picking starts the pick, and while picking the
            // direction masks choose passTargets 0–3.
            if (PlayState.pickingReceiver && (HudDisplay.buttonBits & 0x1010) != 0) {
               PlayState.exitPlayMode();
               PlayScreen.setReceiverIconsVisible(false);
               this.mode = 3;
               PlayState.setPlayMode(0);
               return;
            }

            if (!PlayState.pickingReceiver && (HudDisplay.buttonBits == 16 || HudDisplay.buttonBits == 4096)) {
               PlayState.enterPlayMode();
               HudDisplay.clearPending();
               return;
            }

            if (HudDisplay.buttonBits != 16 && HudDisplay.buttonBits != 4096) {
               if (PlayState.pickingReceiver) {
                  if ((keys & 0x201) != 0) {
                     target = PlayState.passTargets[0];
                  } else if ((keys & 0x804) != 0) {
                     target = PlayState.passTargets[1];
                  } else if ((keys & 0x2008) != 0) {
                     target = PlayState.passTargets[2];
                  } else if ((keys & 0x8002) != 0) {
                     target = PlayState.passTargets[3];
                  }

                  if (target != -1) {
                     PlayScreen.setReceiverIconsVisible(false);
                  }
               }
            } else {
               this.openMoveMenu();
            }
         }

         // Units not on side 0 choose a target from these other key bits directly, without the
         // pick screen.
         if ((keys & 0x1000) != 0) {
            if (!userControlled) {
               target = PlayState.passTargets[0];
            }
         } else if ((keys & 0x20000) != 0) {
            if (!userControlled) {
               target = PlayState.passTargets[1];
            }
         } else if ((keys & 0x80) != 0) {
            if (!userControlled) {
               target = PlayState.passTargets[2];
            }
         } else if ((keys & 0x40000) != 0 && !userControlled) {
            target = PlayState.passTargets[3];
         }

         if (target != -1) {
            if (PlayState.pickingReceiver) {
               PlayState.exitPlayMode();
            }

            // The pass is thrown only to a same-side target: the carrier is cleared, the passer
            // gets order 3, the receiver order 4, and the passer moves to mode 1; an active passer
            // also drops its link.
            if (this.side == PlayState.players[target].side) {
               PlayState.setBallCarrier(-1);
               if (PlayState.activePlayerIndex == this.index) {
                  PlayState.setActivePlayer(-1);
               }

               this.behavior.issueOrder(3, 0);
               PlayState.players[target].behavior.issueOrder(4, 0);
               RacerAi.throwPass(this.index, target);
               this.mode = 1;
               PlayScreen.showNameTag(target);
               if (this.active) {
                  this.sprite.play(PlayState.hitAnims[this.sprite.facing]);
                  PlayState.players[this.partnerIndex].setPhase(0);
                  this.setPhase(0);
               }
            }
         }

         return;
      }
      case 6: {
         int pressed = keys;
         if (PlayState.pickingDefender && this.pendingAction == 0) {
            boolean confirm = false;
            int previousCursor = PlayState.selectedRank;
            if (PlayState.selectedRank == -1) {
               PlayState.selectedRank = 0;
            }

            // 1 and 512 move the cursor forward, wrapping to 0 after slot 10 or before a -1 slot.
            // 2 and 32768 move it back, wrapping to the last filled slot. playerRanks[0] must be
            // filled, because the backward scan stops only on a slot that is not -1.
            if (pressed == 1) {
               HudDisplay.clearPending();
               if (PlayState.selectedRank < 10) {
                  if (PlayState.playerRanks[PlayState.selectedRank + 1] != -1) {
                     ++PlayState.selectedRank;
                  } else {
                     PlayState.selectedRank = 0;
                  }
               } else {
                  PlayState.selectedRank = 0;
               }
            } else if (pressed == 2) {
               HudDisplay.clearPending();
               if (PlayState.selectedRank > 0) {
                  --PlayState.selectedRank;
               } else {
                  PlayState.selectedRank = 10;

                  while(PlayState.playerRanks[PlayState.selectedRank] == -1) {
                     --PlayState.selectedRank;
                  }
               }
            }

            if (pressed == 512) {
               HudDisplay.clearPending();
               if (PlayState.selectedRank < 10) {
                  if (PlayState.playerRanks[PlayState.selectedRank + 1] != -1) {
                     ++PlayState.selectedRank;
                  } else {
                     PlayState.selectedRank = 0;
                  }
               } else {
                  PlayState.selectedRank = 0;
               }
            } else if (pressed == 32768) {
               HudDisplay.clearPending();
               if (PlayState.selectedRank > 0) {
                  --PlayState.selectedRank;
               } else {
                  PlayState.selectedRank = 10;

                  while(PlayState.playerRanks[PlayState.selectedRank] == -1) {
                     --PlayState.selectedRank;
                  }
               }
            }

            // Moving the cursor makes the ranked unit the active player and reopens its menu; 4112
            // (both bits of 0x1010 at once) confirms without a move.
            if (previousCursor != PlayState.selectedRank) {
               PlayState.setActivePlayer(PlayState.playerRanks[PlayState.selectedRank]);
               PlayState.selectedPlayerIndex = -1;
               PlayScreen.closeMenu();
               PlayState.getActivePlayer().openMoveMenu();
            } else if (pressed == 4112) {
               confirm = true;
            }

            if (confirm) {
               PlayState.setActivePlayer(PlayState.playerRanks[PlayState.selectedRank]);
               PlayState.setDelay();
            }
         }

         if (this.sprite.active) {
            return;
         }

         if ((keys & 0x1010) != 0) {
            int distance;
            if (RacerAi.mode == 2 && PlayState.passTargetIndex != -1) {
               distance = this.distanceSqTo(PlayState.passTargetIndex);
            } else {
               distance = this.distanceSqToBall();
            }

            // 8294400 is 2880², so a pass is thrown only to targets beyond 2880 and only while
            // ball mode bits 0x1c0 are clear.
            if (distance > 8294400 && (RacerAi.mode & 0x1c0) == 0) {
               PlayState.chooseNextReceiver();
            }

            return;
         }

         // Key 64 leaves defender picking.
         if (keys == 64 && PlayState.pickingDefender) {
            PlayState.setPickingDefender(false);
            return;
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Like every action method here, it does nothing while actionCooldown is positive and arms 40
    * ticks when it acts, so it can act at most once per 40 updates.
    */
   final void spin() {
      if (this.actionCooldown <= 0) {
         this.playAnim(PlayState.gestureAnims[this.sprite.facing]);
         this.actionCooldown = 40;
      }
   }

   /**
    * Acts only when the nearest opponent is within 512 (262144 = 512²), this unit's snapSide is on
    * offense and the opponent is straight to the side: direction 2 plays 110 and 6 plays 109. No
    * cooldown is armed when it does not act.
    */
   final void juke() {
      if (this.actionCooldown <= 0) {
         int[] distance = new int[2];
         int dir = this.directionToIndex(this.findNearest(distance, false, false));
         if (distance[0] < 262144 && PlayState.snapSide == GameSettings.offenseSide && (dir == 2 || dir == 6)) {
            if (dir == 2) {
               this.playAnim(110);
               this.actionCooldown = 40;
               return;
            }

            this.playAnim(109);
            this.actionCooldown = 40;
         }
      }
   }

   final void bump() {
      if (this.actionCooldown <= 0) {
         this.playAnim(PlayState.gestureAnims[this.sprite.facing + 16]);
         this.actionCooldown = 40;
      }
   }

   /**
    * The dive animation starts here; update finishes the dive for the ball carrier once all its
    * velocity components are zero.
    */
   final void dive() {
      if (this.actionCooldown <= 0) {
         this.diving = true;
         this.diveAnim = PlayState.actionAnims[24 + this.sprite.facing];
         this.playAnim(this.diveAnim);
         this.actionCooldown = 40;
      }
   }

   /**
    * Needs a ball carrier index; the stored time gives getSpeed's +10% for 23 ticks.
    */
   final void burst() {
      if (this.actionCooldown <= 0 && PlayState.hasBallCarrierIndex()) {
         this.burstTime = PlayState.phaseTicks;
         this.actionCooldown = 40;
      }
   }

   /**
    * Opens getJumpCatchScore's 50-tick window worth 100.
    */
   final void jumpCatch() {
      if (this.actionCooldown <= 0) {
         this.jumpCatchTime = PlayState.phaseTicks;
         this.actionCooldown = 40;
      }
   }

   /**
    * Opens the 50-tick swat window that getSwatScore (51) and getUrgency (150) read.
    */
   final void swatBall() {
      if (this.actionCooldown <= 0) {
         this.swatTime = PlayState.phaseTicks;
         this.actionCooldown = 40;
      }
   }

   final void celebrate() {
      if (this.actionCooldown <= 0) {
         this.playAnim(113);
         this.actionCooldown = 40;
      }
   }

   /**
    * bigHit sets no cooldown itself; burst sets it, and only when the ball is snapped.
    */
   final void bigHit() {
      if (this.actionCooldown <= 0) {
         this.bigHitting = true;
         this.fumbleChance = 102;
         this.burst();
      }
   }

   /**
    * Records the facing in sprintDir; getSpeed gives +10% for 23 ticks and then -10% until tick
    * 37.
    */
   final void sprint() {
      if (this.actionCooldown <= 0) {
         this.sprintDir = this.sprite.facing;
         this.sprintTime = PlayState.phaseTicks;
         this.actionCooldown = 40;
      }
   }

   /**
    * Unlike the other action methods, it does not arm actionCooldown.
    */
   final void setStateIdle() {
      if (this.actionCooldown <= 0) {
         this.state = stateIdle;
      }
   }

   final void runOutOfBounds() {
      if (this.actionCooldown <= 0) {
         this.state = stateOutOfBounds;
         this.actionCooldown = 40;
      }
   }

   /**
    * This and the next two methods only arm the 40-tick cooldown.
    */
   final void startCooldown() {
      if (this.actionCooldown <= 0) {
         this.actionCooldown = 40;
      }
   }

   final void startPause() {
      if (this.actionCooldown <= 0) {
         this.actionCooldown = 40;
      }
   }

   final void startWait() {
      if (this.actionCooldown <= 0) {
         this.actionCooldown = 40;
      }
   }

   final int getSwatScore() {
      return this.isSwatting() ? 51 : 0;
   }

   final int getJumpCatchScore() {
      return PlayState.phaseTicks - this.jumpCatchTime < 50 ? 100 : 0;
   }

   final int getUrgency() {
      return this.isSwatting() ? 150 : 0;
   }

   /**
    * Swat, jump-catch and sprint windows are 50, 50 and 23 ticks; resetState sets their times to -10000
    * so all start closed.
    */
   private boolean isSwatting() {
      return PlayState.phaseTicks - this.swatTime < 50;
   }

   final boolean isSprinting() {
      return PlayState.phaseTicks - this.sprintTime < 23;
   }

   final boolean isIdleState() {
      return this.state == stateIdle;
   }

   final boolean isRunningOutOfBounds() {
      return this.state == stateOutOfBounds;
   }

   /**
    * Fills the play menu with keys from proximity rules and then opens it. 921600 is 960² and
    * 331776 is 576².
    */
   final void openMoveMenu() {
      if (this.actionCooldown > 0) {
         return;
      }

      // On side-0 offense, options come from opponent counts: those in the steering direction and
      // those within 2880. Option 6 is always added, 12 when the clock is at most 60000, 1 when an
      // idle opponent is within 960, 5 within 576 of firstDownLine or 960 of z 9600, and 11 when
      // either count exceeds one.
      if (GameSettings.offenseSide == 0) {
         int facingCount = 0;
         int nearCount = 0;

         for(int opponentIndex = 11; opponentIndex < 22; ++opponentIndex) {
            if (this.directionTo(PlayState.players[opponentIndex]) == this.sprite.lastDir) {
               ++facingCount;
            }

            if (this.distanceSqTo(opponentIndex) < 8294400) {
               ++nearCount;
            }
         }

         PlayScreen.addMenuOption(6);
         if (PlayState.getGameClock() <= 60000) {
            PlayScreen.addMenuOption(12);
         }

         int[] distance = new int[2];
         this.findNearest(distance, true, false);
         if (distance[0] < 921600) {
            PlayScreen.addMenuOption(1);
            if (this.position.z + 576 > GameSettings.firstDownLine || this.position.z + 960 > 9600) {
               PlayScreen.addMenuOption(5);
            }

            if (facingCount > 1 || nearCount > 1) {
               PlayScreen.addMenuOption(11);
            }
         } else {
            if (this.position.z + 576 > GameSettings.firstDownLine || this.position.z + 960 > 9600) {
               PlayScreen.addMenuOption(5);
            }

            if (facingCount > 1 || nearCount > 1) {
               PlayScreen.addMenuOption(11);
            }
         }
      } else if (RacerAi.mode != 2 && PlayState.hasBallCarrierIndex()) {
         if (!this.active && !(this.playSlot.role >= 15 && this.playSlot.role <= 21)) {
            PlayScreen.addMenuOption(6);
         }

         if (this.active) {
            if (this.unitType.tackling > 4) {
               PlayScreen.addMenuOption(16);
            }

            if (this.unitType.strength > 4) {
               PlayScreen.addMenuOption(15);
            }
         }

         if (PlayState.getBallCarrier().mode == 4) {
            if (this.active) {
               PlayScreen.addMenuOption(14);
               if (this.distanceSqTo(PlayState.ballCarrierIndex) < 331776) {
                  PlayScreen.addMenuOption(10);
               }
            } else if (this.distanceSqTo(PlayState.ballCarrierIndex) < 921600) {
               PlayScreen.addMenuOption(10);
               if (this.unitType.strength > 4 || this.unitType.tackling > 4) {
                  PlayScreen.addMenuOption(9);
               }
            }
         } else if (this.active) {
            if (this.distanceSqTo(PlayState.ballCarrierIndex) < 331776) {
               PlayScreen.addMenuOption(10);
            }
         } else if (this.distanceSqTo(PlayState.ballCarrierIndex) < 921600) {
            PlayScreen.addMenuOption(10);
            if (this.unitType.strength > 4 || this.unitType.tackling > 4) {
               PlayScreen.addMenuOption(9);
            }
         }

         // When nothing has been added, 14 for a linked unit or 6 otherwise is added, so the menu
         // gets at least one option here.
         if (PlayScreen.optionCount == 0) {
            if (this.active) {
               PlayScreen.addMenuOption(14);
            } else {
               PlayScreen.addMenuOption(6);
            }
         }
      } else {
         // Otherwise option 6 is added, plus options by distance to RacerAi's target player: 7, 8
         // and possibly 9 within 576, or 8 when both that player and the ball are within 960 and
         // the ball is below height 384.
         PlayScreen.addMenuOption(6);
         if (RacerAi.getTargetPlayer() != null && RacerAi.getTargetPlayer().index != -1) {
            int vehicleDistance = this.distanceSqTo(RacerAi.getTargetPlayer().index);
            if (vehicleDistance < 331776) {
               PlayScreen.addMenuOption(7);
               PlayScreen.addMenuOption(8);
               if (this.unitType.strength > 4 || this.unitType.tackling > 4) {
                  PlayScreen.addMenuOption(9);
               }
            } else if (vehicleDistance < 921600 && this.distanceSqToBall() < 921600 && RacerAi.position.y < 384) {
               PlayScreen.addMenuOption(8);
            }
         }
      }

      PlayScreen.openMenu();
   }

   /**
    * Only reacts when the keys give the current lastDir. Units that cannot stop at once wait 10
    * ticks, or 1 for user-steered units when ball mode bits 0x1c0 are set.
    */
   final void reactTo(int keys) {
      if (this.sprite.active) {
         return;
      }

      if ((keys & 0x1ef0f) != 0 && HudDisplay.keyToDirection(keys) == this.sprite.lastDir) {
         // AI units, mode-4 units and anyone in playPhase 3 stop at once, facing 0 on offense or 4
         // otherwise, and AI units in playPhase 3 play animation 10.
         if (this.aiControlled || this.mode == 4 || PlayState.playPhase == 3) {
            int facing = this.side == GameSettings.offenseSide ? 0 : 4;
            this.sprite.lastDir = -1;
            this.sprite.facing = facing;
            if (this.aiControlled && PlayState.playPhase == 3) {
               this.sprite.play(10);
               return;
            }

            this.sprite.play(PlayState.standAnims[facing]);
            return;
         }

         if (this.aiControlled || (RacerAi.mode & 0x1c0) == 0) {
            this.stopDelay = 10;
            return;
         }

         this.stopDelay = 1;
      }
   }

   /**
    * Phase 0 is idle, 1 and 2 are active, and any other phase is neither. Every call clears
    * linked, cooldown and partnerIndex, so callers that link units set those after setPhase, as
    * the grapple and tackle code does.
    */
   final void setPhase(int newPhase) {
      this.linked = 0;
      this.cooldown = 0;
      this.phase = newPhase;
      if (newPhase == 0) {
         this.idle = true;
         this.active = false;
      } else if (newPhase != 1 && newPhase != 2) {
         this.idle = false;
         this.active = false;
      } else {
         this.idle = false;
         this.active = true;
      }

      this.partnerIndex = -1;
   }

   /**
    * Slots below 4, negatives included, are stored as given; any larger slot becomes -2.
    */
   final void setPassSlot(int slot) {
      if (slot < 4) {
         this.passSlot = slot;
      } else {
         this.passSlot = -2;
      }
   }

   /**
    * Clears play state before each play; setPhase runs before the partner fields are used, the
    * action windows close through times of -10000, and behavior gets order 1 with scriptIndex.
    */
   final void resetState(int scriptIndex) {
      this.actionCooldown = 0;
      this.escaped = false;
      this.holding = 0;
      this.partnerIndex = -1;
      this.setPhase(0);
      this.stopDelay = 0;
      this.catchChance = -1;
      this.runTicks = 0;
      this.pendingAction = 0;
      this.pendingPress = false;
      this.sprintTime = -10000;
      this.jumpCatchTime = -10000;
      this.swatTime = -10000;
      this.bigHitting = false;
      this.fumbleChance = 0;
      this.diving = false;
      this.diveAnim = -1;
      this.burstTime = -10000;
      this.state = -1;
      this.sprintDir = -1;
      this.behavior.issueOrder(1, scriptIndex);
   }

   /**
    * Takes control only while a direction key is held and the unit is selectable, steering it at
    * once; otherwise the unit stays AI and isFirstPlay is set.
    */
   final void takeUserControl() {
      if ((HudDisplay.heldKeys & HudDisplay.directionKeys) != 0 && PlayState.isSelectable(this.index)) {
         this.handleInput(HudDisplay.directionKeys);
         this.aiControlled = false;
         this.behavior.state = 1;
         PlayState.isFirstPlay = false;
         return;
      }

      PlayState.isFirstPlay = true;
   }

   final void releaseButtons() {
      int held = HudDisplay.heldKeys & 0x1ef0f;

      // bit is shifted until it overflows to 0, so each of the 32 bits is tested; reactTo then
      // only acts on the bit whose direction matches lastDir.
      for(int bit = 1; bit != 0; bit <<= 1) {
         if ((held & bit) != 0) {
            this.reactTo(bit);
         }
      }

      this.aiControlled = true;
      this.behavior.state = 0;
   }

   final void updateAnimation() {
      int dir;
      if ((dir = this.sprite.lastDir) == -1) {
         return;
      }

      // Near a wide target (|targetX| at least 4544), a unit within 448 of it and heading toward
      // that sideline plays 124 for direction 2 or 125 for direction 6 instead of its turn
      // animation.
      int anim = PlayState.turnAnims[dir];
      int limitX;
      if ((limitX = this.behavior.targetX) >= 4544) {
         if (this.position.x > limitX - 448 && dir == 2) {
            anim = 124;
         }
      } else if (limitX <= -4544 && this.position.x < limitX + 448 && dir == 6) {
         anim = 125;
      }

      this.sprite.play(anim);
   }

   /**
    * Records markerZ at the catch; for snapSide in mode 3, bestIndex takes the first compareUnit
    * result after which found is set, or else the first nonzero result, or 0.
    */
   final void takeBall() {
      PlayState.markerZ = this.position.z;
      if (RacerAi.mode == 4) {
         this.mode = 4;
         return;
      }

      this.mode = 3;
      if (this.side == PlayState.snapSide) {
         int opponentIndex = (PlayState.snapSide ^ 1) * 11;
         int opponentEnd = opponentIndex + 11;
         int best = 0;

         for(; opponentIndex != opponentEnd; ++opponentIndex) {
            found = false;
            int result = PlayState.players[opponentIndex].behavior.compareUnit(this);
            if (found) {
               best = result;
               break;
            }

            if (best == 0 && result != 0) {
               best = result;
            }
         }

         this.bestIndex = best;
      }
   }

   /**
    * Hands the loose ball to RacerAi, leaves play mode, sets mode 6 (which handleInput uses for
    * defender picking), records the fumbler and its z, shows message text 201 and gives every unit
    * order 6.
    */
   private void fumble() {
      RacerAi.fumble(this.index);
      PlayState.exitPlayMode();
      PlayScreen.setReceiverIconsVisible(false);
      this.mode = 6;
      PlayState.fumblerIndex = this.index;
      PlayState.fumbleZ = this.position.z;
      ResourceLoader.fillText(201, HudDisplay.messageBuffer);
      PlayScreen.showMessage(30);
      PlayState.issueOrderToAll(6);
   }

   /**
    * Places the unit on the ground and issues behavior order 9.
    */
   final void setPosition(int x, int z) {
      this.position.x = x;
      this.position.y = 0;
      this.position.z = z;
      this.behavior.issueOrder(9, 0);
   }

   private void playAnim(int anim) {
      this.sprite.play(anim);
   }

   /**
    * The box is x from -5120 to 5120 and z from -11520 to 11520, inclusive.
    */
   final boolean isInBounds() {
      if (this.position.x < -5120) {
         return false;
      } else if (this.position.x > 5120) {
         return false;
      } else if (this.position.z < -11520) {
         return false;
      } else {
         return this.position.z <= 11520;
      }
   }

   final int distanceSqToBall() {
      int dx = this.position.x - RacerAi.position.x;
      int dz = this.position.z - RacerAi.position.z;
      return dx * dx + dz * dz;
   }

   /**
    * Each square is capped at 1073676289 (32767²), so the sum is at most 2147352578 and stays
    * within int range; that same value is returned for indices of 22 or more and starts the
    * searches below.
    */
   final int distanceSqTo(int otherIndex) {
      if (otherIndex >= 22) {
         return 2147352578;
      } else {
         MotionVector other = PlayState.players[otherIndex].position;
         int dx = this.position.x - other.x;
         int dz = this.position.z - other.z;
         int dxSq = dx * dx;
         int dzSq = dz * dz;
         if (dxSq > 1073676289) {
            dxSq = 1073676289;
         }

         if (dzSq > 1073676289) {
            dzSq = 1073676289;
         }

         return dxSq + dzSq;
      }
   }

   /**
    * point.y holds the z coordinate.
    */
   final int distanceSqToPoint(Point point) {
      int dx = this.position.x - point.x;
      int dz = this.position.z - point.y;
      int dxSq = dx * dx;
      int dzSq = dz * dz;
      if (dxSq > 1073676289) {
         dxSq = 1073676289;
      }

      if (dzSq > 1073676289) {
         dzSq = 1073676289;
      }

      return dxSq + dzSq;
   }

   private int directionTo(Unit other) {
      return GameMain.computeDirection(other.position.x - this.position.x, other.position.z - this.position.z, false);
   }

   final int directionToIndex(int otherIndex) {
      return this.directionTo(PlayState.players[otherIndex]);
   }

   /**
    * Returns the smallest angle in eighths, 0–4, between this unit's facing and the direction to
    * other.
    */
   final int directionDelta(Unit other) {
      int delta;
      if ((delta = this.directionTo(other) + 8 - this.sprite.facing & 7) > 4) {
         delta = 8 - delta;
      }

      return delta;
   }

   /**
    * Scans only the opposing side; with idleOnly, a non-idle opponent counts only if it is this
    * unit's partner. Strict less-than keeps the lower index on ties, and with no candidate it
    * returns -1 with 2147352578 in distanceOut[0].
    */
   final int findNearest(int[] distanceOut, boolean idleOnly, boolean flag) {
      int opponentIndex = (this.side ^ 1) * 11;
      int opponentEnd = opponentIndex + 11;
      int bestDistance = 2147352578;
      int bestIndex = -1;

      for(; opponentIndex < opponentEnd; ++opponentIndex) {
         Unit opponent = PlayState.players[opponentIndex];
         int distance;
         if ((!idleOnly || opponent.idle || this.partnerIndex == opponentIndex) && (distance = this.distanceSqTo(opponentIndex)) < bestDistance) {
            bestDistance = distance;
            bestIndex = opponentIndex;
         }
      }

      distanceOut[0] = bestDistance;
      return bestIndex;
   }

   final void findNearestEnemy(Point out) {
      this.findNearestTwo(out, 9);
   }

   /**
    * Keeps the two nearest opponents that are not linked and can act, shifting the old best to
    * second when a nearer one appears; -1 marks a missing one.
    */
   private void findNearestTwo(Point out, int limit) {
      int opponentIndex = (this.side ^ 1) * 11;
      int opponentEnd = opponentIndex + 11;
      int bestDistance = 2147352578;
      int secondDistance = 2147352578;
      int bestIndex = -1;
      int secondIndex = -1;

      for(; opponentIndex < opponentEnd; ++opponentIndex) {
         int distance = this.distanceSqTo(opponentIndex);
         Unit opponent;
         if (!(opponent = PlayState.players[opponentIndex]).active && opponent.canAct(true)) {
            if (distance < bestDistance) {
               secondDistance = bestDistance;
               bestDistance = distance;
               secondIndex = bestIndex;
               bestIndex = opponentIndex;
            } else if (distance < secondDistance) {
               secondDistance = distance;
               secondIndex = opponentIndex;
            }
         }
      }

      out.x = bestIndex;
      out.y = secondIndex;
   }

   final boolean isLocked() {
      return (this.sprite.flags & 0x80) != 0;
   }

   /**
    * Returns 0, 1 or 2, from lowest to highest. getCatchChance's levels 245 and 184 map to 0 and 1.
    */
   final int getThreatLevel() {
      if (!this.idle && this.sprite.hasFlag()) {
         return 2;
      }

      if (this.mode != 2 && this.catchChance == -1) {
         // A mode-4 unit uses its pass quality; other units use the nearest opponent's distance,
         // giving 0 beyond 768 (589824 = 768²) and 1 beyond 384.
         if (this.mode == 4) {
            int quality;
            if ((quality = this.getPassQuality()) >= 205) {
               return 0;
            }

            if (quality >= 51) {
               return 1;
            }

            return 2;
         }

         if (this.findNearest(scratchDist, false, false) == -1) {
            return 0;
         }

         if (scratchDist[0] > 589824) {
            return 0;
         }

         if (scratchDist[0] > 147456) {
            return 1;
         }

         return 2;
      }

      int chance;
      if ((chance = this.getCatchChance()) >= 245) {
         return 0;
      }

      if (chance >= 184) {
         return 1;
      }

      return 2;
   }

   /**
    * Needs x or z velocity nonzero; otherwise the current position is returned. Example:
    * offset (300, 400) and velocity (3, 4) give d² 250000 and a dot product of 2500. ticks =
    * 88*250000/5000 = 4400, so the point is position + v*50 = +(150, 200).
    */
   final Point predictPosition(Unit other) {
      if (this.velocity.x != 0 || this.velocity.z != 0) {
         tmpVecA.x = other.position.x - this.position.x;
         tmpVecA.y = other.position.z - this.position.z;
         tmpVecB.x = this.velocity.x;
         tmpVecB.y = this.velocity.z;
         int closing;
         // A non-positive dot product means the other unit is not ahead of this one, so the
         // prediction is simply 20 velocities ahead.
         if ((closing = tmpVecB.dot(tmpVecA)) <= 0) {
            tmpPoint.x = this.position.x + 20 * this.velocity.x;
            tmpPoint.y = this.position.z + 20 * this.velocity.z;
            return tmpPoint;
         }

         // The product is formed in long so that 88 times a squared distance of up to 2147352578
         // does not overflow.
         int ticks = (int) (88L * this.distanceSqTo(other.index) / (closing << 1));
         tmpPoint.x = this.position.x + this.velocity.x * ticks / 88;
         tmpPoint.y = this.position.z + this.velocity.z * ticks / 88;
         return tmpPoint;
      }

      tmpPoint.x = this.position.x;
      tmpPoint.y = this.position.z;
      return tmpPoint;
   }

   /**
    * True only in phase 0 or 1 with behavior mode 3, and in subMode 4 only for the unit named by
    * stateParam.
    */
   final boolean canTarget(int otherIndex) {
      if (this.phase > 1) {
         return false;
      } else if (this.behavior.mode != 3) {
         return false;
      } else {
         return this.behavior.subMode != 4 || otherIndex == this.behavior.stateParam && otherIndex != -1;
      }
   }

   final boolean isSteerable() {
      // The last unit of a side (index side * 11 + 10) cannot be steered when play flag bit 2 is
      // set and the opposing formation has a returner.
      if (this.index == this.side * 11 + 11 - 1 && (PlayState.currentPlay.flags & 2) != 0 && PlayState.hasReturner(PlayState.formationSlots[PlayState.snapSide ^ 1])) {
         return false;
      }

      return true;
   }

   /**
    * Projects the position to the screen and treats it as off screen unless a 10-pixel margin
    * around it fits inside viewRect.
    */
   final boolean isOffScreen(int slot) {
      PlayScreen.projectPointVec(this.position, tmpPoint);
      int screenX = tmpPoint.x;
      int screenY = tmpPoint.y;
      if (screenX - 10 >= 0 && screenX + 10 <= PlayScreen.viewRect.width && screenY - 10 >= 0 && screenY + 10 <= PlayScreen.viewRect.height) {
         return false;
      }

      return true;
   }

   final int getSpeed() {
      int speed;
      // In playType 1 with ball mode 32, every unit uses speeds[3] in place of its own speed
      // rating.
      if (GameSettings.playType == 1 && RacerAi.mode == 32) {
         speed = speeds[3];
      } else {
         speed = speeds[this.unitType.speed];
      }

      // A sprint or burst within the last 23 ticks gives +10%, and a sprint 23–37 ticks ago gives -10%.
      // Example: 300 becomes 330 or 270.
      if (!this.isSprinting() && PlayState.phaseTicks - this.burstTime >= 23) {
         if (PlayState.phaseTicks - this.sprintTime < 38) {
            speed -= speed * 10 / 100;
         }
      } else {
         speed += speed * 10 / 100;
      }

      return speed;
   }

   /**
    * kind picks which rating is read for which position groups, and a group outside the kind's
    * range reads rating 0, except kind 2, which reads 1. For kind 3 in groups 8–15, behavior state
    * 5 reads awareness, 6 reads catching, and anything else 0.
    */
   final int ratingFactor(int kind, boolean alternate) {
      int rating = 0;
      int group = PlayCalculator.positionGroups[this.unitType.role];
      switch(kind) {
      case 0:
         if (group >= 0 && group <= 4) {
            rating = this.unitType.agility;
         }
         break;
      case 1:
      case 2:
      case 3:
         if (kind == 2) {
            rating = 1;
         }

         if (group >= 8 && group <= 15) {
            if (kind == 1) {
               rating = this.unitType.agility;
            } else if (kind != 2) {
               int stance;
               if ((stance = this.behavior.state) == 5) {
                  rating = this.unitType.awareness;
               } else if (stance == 6) {
                  rating = this.unitType.catching;
               }
            } else {
               rating = this.unitType.strength;
            }
         }
         break;
      case 4:
      case 5:
         if (group >= 0 && group <= 7) {
            if (kind == 4) {
               rating = this.unitType.strength;
            } else {
               rating = this.unitType.throwing;
            }
         }
         break;
      case 6:
         rating = this.unitType.awareness;
         break;
      case 7:
         rating = this.unitType.throwing;
         break;
      default:
         break;
      }

      return alternate ? ratingFactorsAlt[rating] : ratingFactors[rating];
   }

   final int getCatchChance() {
      if (this.catchChance != -1) {
         return this.catchChance;
      }

      // Within the field (z above -9600), bit 4 zeroes the chance within 384 of scrimmageLine and
      // otherwise bit 0x200000 zeroes it within 960.
      if (this.position.z > -9600) {
         if ((this.abilityFlags & 4) != 0) {
            if (this.position.z > GameSettings.scrimmageLine - 384) {
               return 0;
            }
         } else if ((this.abilityFlags & 0x200000) != 0 && this.position.z > GameSettings.scrimmageLine - 960) {
            return 0;
         }
      }

      int chance = 256 * this.ratingFactor(5, false) * RacerAi.getPassAccuracy() >> 16;
      if (this.phase == 3) {
         chance /= 2;
      }

      // Each of the two nearest eligible opponents within 768 scales the chance by factor/256
      // times its kind-3 alternate factor/256; a user-steered opponent also takes ×230/256 and a
      // reversing one ×205/256. Example: chance 200 and an opponent at 300 on side 0 with factor
      // 256 give 200 * 125 * 256 >> 16 = 97.
      this.findNearestTwo(tmpTarget, 9);
      nearestIds[0] = tmpTarget.x;
      nearestIds[1] = tmpTarget.y;

      for(int slot = 0; slot < 2; ++slot) {
         if (nearestIds[slot] != -1) {
            int distance = this.distanceSqTo(nearestIds[slot]);
            int factor;
            if (distance < 65536) {
               factor = 90;
            } else if (distance < 262144) {
               factor = this.side == 0 ? 125 : 140;
            } else {
               if (distance >= 589824) {
                  continue;
               }

               factor = this.side == 0 ? 180 : 200;
            }

            chance = chance * factor * PlayState.players[nearestIds[slot]].ratingFactor(3, true) >> 16;
            Unit opponent;
            if (!(opponent = PlayState.players[nearestIds[slot]]).aiControlled) {
               chance = chance * 230 >> 8;
            }

            if (opponent.behavior.reversing) {
               chance = chance * 205 >> 8;
            }
         }
      }

      // A receiver outside the carrier's throw range gets 0.
      if (PlayState.ballCarrierIndex != -1) {
         int radius = PlayState.players[PlayState.ballCarrierIndex].getThrowRange();
         if (this.distanceSqTo(PlayState.ballCarrierIndex) > radius * radius) {
            chance = 0;
         }
      }

      // The result is reduced to three levels: 205 or more becomes 245, below 51 becomes 5 (0
      // included), and the rest become 184; 97 from the example becomes 184.
      if (chance >= 205) {
         chance = 245;
      }

      if (chance < 51) {
         chance = 5;
      }

      if (chance > 5 && chance < 245) {
         chance = 184;
      }

      return chance;
   }

   /**
    * Bands by distance to RacerAi's target: within 192 (36864 = 192²) factor 256, within 384
    * factor 179, within 576 factor 77, and 0 beyond; a user-steered unit gets ×282/256.
    */
   final int getAttackScore() {
      if (RacerAi.getTargetPlayer() == null) {
         return 0;
      }

      int distance;
      int factor;
      if ((distance = this.distanceSqTo(RacerAi.targetIndex)) < 36864) {
         factor = 256;
      } else if (distance < 147456) {
         factor = 179;
      } else {
         if (distance >= 331776) {
            return 0;
         }

         factor = 77;
      }

      int score = this.ratingFactor(3, true) * factor * RacerAi.inaccuracyFactor() >> 16;
      if (!this.aiControlled) {
         score = score * 282 >> 8;
      }

      return score;
   }

   final int getPassQuality() {
      this.findNearest(distOut, true, false);
      int scale;
      // scale grows linearly from 76 at a distance of 192 to 256 at 768 and is clamped outside.
      // Example: nearest idle opponent at 480 gives 76 + 288 * 180 / 576 = 166.
      if ((scale = 76 + (GameMain.squareRoot(distOut[0]) - 192) * 180 / 576) < 76) {
         scale = 76;
      }

      if (scale > 256) {
         scale = 256;
      }

      int chance;
      // The agility factor is scaled by scale/256; 205 or more rounds up to 256 and 50 or less
      // drops to 0.
      if ((chance = this.ratingFactor(0, false) * scale >> 8) >= 205) {
         chance = 256;
      }

      if (chance <= 50) {
         chance = 0;
      }

      return chance;
   }

   /**
    * Units on the user's side never qualify. The line check allows user-steered units up to 384
    * short of scrimmageLine and AI units up to scrimmageLine.
    */
   final boolean canAct(boolean ignoreLine) {
      if (!PlayState.isPlayActive) {
         return false;
      } else {
         if (!ignoreLine) {
            if (this.aiControlled) {
               if (this.position.z > GameSettings.scrimmageLine) {
                  return false;
               }
            } else if (this.position.z > GameSettings.scrimmageLine - 384) {
               return false;
            }
         }

         if (this.side == GameSettings.offenseSide) {
            return false;
         } else if (!this.aiControlled) {
            return true;
         } else {
            switch(this.behavior.state) {
            case 5:
            case 6:
               return true;
            default:
               return false;
            }
         }
      }
   }

   /**
    * PlayState.rollTackle's outcome 0, 1 or 2 selects the tackle, hold or shed branch;
    * fromCollision is true for a fresh contact from update and false for a re-roll of a held pair.
    */
   private static final void resolveCollision(Unit attacker, Unit defender, boolean fromCollision) {
      int outcome = PlayState.rollTackle(attacker, defender);
      // A big-hitting defender's fumble roll happens before the outcome is used, so it applies
      // whatever the outcome is.
      if (defender.bigHitting && PlayState.randomByte() <= defender.fumbleChance) {
         attacker.fumble();
      }

      if (attacker.sprite.hasFlag()) {
         outcome = 0;
      }

      // After 15 or more linked ticks a hold becomes a tackle, or a shed when randomRange(0, 3)
      // returns 0.
      if (attacker.runTicks >= 15 && outcome == 1) {
         outcome = PlayState.randomRange(0, 3) != 0 ? 0 : 2;
      }

      boolean tackle = false;
      boolean hold = false;
      boolean shed = false;
      switch(outcome) {
      case 0:
         tackle = true;
         break;
      case 1:
         hold = true;
         break;
      case 2:
         shed = true;
         break;
      default:
         break;
      }

      // On a shed a locked defender is only unlocked; else attacker flags 0x70 put it down, an
      // attacker facing more than one eighth away leaves it up with a hit, and a head-on one puts
      // it down. A re-roll also frees the attacker and downs the defender.
      if (shed) {
         if (defender.isLocked()) {
            defender.sprite.flags &= ~0x80;
         } else if ((attacker.sprite.flags & 0x70) != 0) {
            defender.sprite.play(PlayState.actionAnims[defender.sprite.facing]);
            defender.setPhase(3);
         } else if (attacker.directionDelta(defender) > 1) {
            defender.sprite.play(PlayState.hitAnims[defender.sprite.facing]);
         } else {
            defender.sprite.play(PlayState.hitAnims[defender.sprite.facing + 8]);
            defender.setPhase(3);
         }

         if (!fromCollision) {
            attacker.setPhase(0);
            defender.setPhase(3);
         }

         return;
      }

      if (tackle) {
         // A flagged attacker cannot be tackled: only the defender reacts and nothing else
         // changes.
         if (attacker.sprite.hasFlag()) {
            if (!defender.isLocked()) {
               defender.sprite.play(PlayState.actionAnims[defender.sprite.facing]);
            }

            return;
         }

         PlayState.tacklerIndex = defender.index;
         Unit reactor = attacker.active && GameMain.isValidIndex(attacker.partnerIndex) ? PlayState.players[attacker.partnerIndex] : PlayState.players[defender.index];
         reactor.sprite.play(PlayState.actionAnims[reactor.sprite.facing]);
         boolean fumble;
         if (GameSettings.playType == 2) {
            fumble = false;
         } else {
            // Each of the three conditions lowers the attacker's blocking rating by one, or at 0
            // raises the defender's up to 7; the fumble chance per 1000 is 15 + 5 * gap, or 1 when
            // gap is -3 or less. Example: attacker 5, defender 3 and one condition give 4 and 3,
            // gap -1 and chance 10.
            int attackerRating = attacker.unitType.blocking;
            int defenderRating = defender.unitType.blocking;
            if (attacker.sprite.hasFlag() || attacker.active) {
               if (attackerRating > 0) {
                  --attackerRating;
               } else if (defenderRating < 7) {
                  ++defenderRating;
               }

               if ((defender.sprite.flags & 0x80) != 0) {
                  if (attackerRating > 0) {
                     --attackerRating;
                  } else if (defenderRating < 7) {
                     ++defenderRating;
                  }
               }
            }

            if ((attacker.sprite.flags & 0x70) != 0) {
               if (attackerRating > 0) {
                  --attackerRating;
               } else if (defenderRating < 7) {
                  ++defenderRating;
               }
            }

            int gap;
            int chance;
            if ((gap = defenderRating - attackerRating) <= -3) {
               chance = 1;
            } else {
               chance = 15 + gap * 5;
            }

            int roll = PlayState.randomRange(0, 1000);
            // Late in the game, when RacerAi's frame snapshot is within 5 frames of the current
            // frame count, the fumble chance rises by 150.
            if (PlayState.isLateGame() && RacerAi.frameCountSnapshot > PlayScreen2.frameCount - 5) {
               chance += 150;
            }

            fumble = roll < chance;
         }

         if (fumble) {
            attacker.fumble();
         }

         // Any existing link of the attacker is broken before a new one is made.
         if (attacker.active && GameMain.isValidIndex(attacker.partnerIndex)) {
            Unit partner = PlayState.players[attacker.partnerIndex];
            partner.setPhase(0);
            attacker.setPhase(0);
         }

         // On a fresh contact, half the time the attacker is knocked down two steps from the
         // defender and the two face apart, with no link.
         if (fromCollision && PlayState.randomBool() && !defender.isLocked()) {
            int dir = GameMain.computeDirection(defender.position.x - attacker.position.x, defender.position.z - attacker.position.z, false);
            int opposite = dir + 4 & 7;
            attacker.position.x = defender.position.x - (dirDX[dir] << 1);
            attacker.position.y = 0;
            attacker.position.z = defender.position.z - (dirDY[dir] << 1);
            attacker.sprite.facing = dir;
            attacker.sprite.lastDir = -1;
            attacker.setPhase(3);
            attacker.sprite.play(PlayState.hitAnims[dir + 8]);
            defender.sprite.facing = opposite;
            defender.sprite.lastDir = -1;
            defender.sprite.play(PlayState.actionAnims[opposite + 16]);
            return;
         }

         // An attacker with the ball starts phase 2, moving at quarter speed, and otherwise phase 1.
         if (attacker.hasBall) {
            attacker.setPhase(2);
            defender.setPhase(2);
         } else {
            attacker.setPhase(1);
            defender.setPhase(1);
         }

         attacker.partnerIndex = defender.index;
         defender.partnerIndex = attacker.index;
         attacker.linked = 1;
         // Otherwise both units are set one step either side of their midpoint, facing each other,
         // and the defender plays a frontal or glancing reaction by angle.
         int dir = GameMain.computeDirection(defender.position.x - attacker.position.x, defender.position.z - attacker.position.z, false);
         int opposite = dir + 4 & 7;
         int midX = attacker.position.x + defender.position.x >> 1;
         int midZ = attacker.position.z + defender.position.z >> 1;
         attacker.position.x = midX - dirDX[dir];
         attacker.position.y = 0;
         attacker.position.z = midZ - dirDY[dir];
         defender.position.x = midX - dirDX[opposite];
         defender.position.y = 0;
         defender.position.z = midZ - dirDY[opposite];
         attacker.sprite.lastDir = -1;
         attacker.sprite.play(PlayState.hitAnims[attacker.sprite.facing]);
         if (!defender.isLocked()) {
            defender.sprite.lastDir = -1;
            defender.sprite.facing = opposite;
            if (attacker.directionDelta(defender) > 1) {
               defender.sprite.play(PlayState.actionAnims[opposite]);
               return;
            }

            defender.sprite.play(PlayState.actionAnims[opposite + 8]);
         }

         return;
      }

      // On a hold both units go to phase 2, and the defender is placed two steps from the
      // attacker, facing the reversed direction, with a push animation.
      if (hold) {
         attacker.setPhase(2);
         defender.setPhase(2);
         attacker.partnerIndex = defender.index;
         defender.partnerIndex = attacker.index;
         attacker.linked = 1;
         int dir = GameMain.computeDirection(defender.position.x - attacker.position.x, defender.position.z - attacker.position.z, false) + 4 & 7;
         int attackerX = attacker.position.x;
         int attackerZ = attacker.position.z;
         defender.position.x = attackerX - (dirDX[dir] << 1);
         defender.position.y = 0;
         defender.position.z = attackerZ - (dirDY[dir] << 1);
         defender.sprite.facing = dir;
         defender.sprite.play(PlayState.pushAnims[dir]);
      }
   }

   /**
    * Needs a valid partnerIndex; both units stand in phase 0, and this unit's lastDir is pointed
    * at the ball.
    */
   final void releasePartner() {
      Unit partner;
      (partner = PlayState.players[this.partnerIndex]).sprite.play(PlayState.standAnims[partner.sprite.facing]);
      partner.setPhase(0);
      partner.sprite.lastDir = -1;
      this.sprite.play(PlayState.standAnims[this.sprite.facing]);
      this.setPhase(0);
      this.sprite.lastDir = GameMain.computeDirection(RacerAi.position.x - this.position.x, RacerAi.position.z - this.position.z, false);
   }

   // Finds another unit in the way of a move from start to end; fills the stop points and the blocker's index.
   private static final boolean findBlocker(Unit mover, MotionVector start, MotionVector end, MotionVector stopPoint, MotionVector slidePoint, Point blockerOut, boolean testOnly) {
      // A downed mover, or one whose sprite has flag 8, is never blocked.
      if (mover.phase == 3) {
         return false;
      } else if ((mover.sprite.flags & 8) != 0) {
         return false;
      } else {
         int count = 0;

         for(int otherIndex = 0; otherIndex < 22; ++otherIndex) {
            if (otherIndex != mover.index) {
               nearbyIds[count++] = otherIndex;
            }
         }

         // The first other unit in index order that passes the filter blocks; same-side idle
         // pairs, free movers meeting phase-2 units without the ball, units able to act against
         // each other, idle mode-6 pairs and mode-5 units all pass through, and the sprite and
         // press-coverage tests decide the rest.
         for(int slot = 0; slot < 21; ++slot) {
            Unit other = PlayState.players[nearbyIds[slot]];
            if (end.x + 255 >= other.position.x && end.x - 255 <= other.position.x && end.z + 255 >= other.position.z && end.z - 255 <= other.position.z
                  && other.phase != 3 && mover.partnerIndex != other.index && (other.sprite.flags & 8) == 0
                  && (mover.phase != 0 || other.phase != 0 || mover.side != other.side) && (mover.phase != 0 || other.phase != 2 || other.hasBall)
                  && (mover.side == GameSettings.offenseSide ? !other.sprite.active || other.isLocked() : !mover.sprite.active || mover.isLocked())
                  && (mover.mode == 2 ? other.behavior.pressCoverage || other.isLocked() : (other.mode == 2 ? mover.behavior.pressCoverage || mover.isLocked() : !mover.canAct(true) || !other.canAct(true)))
                  && (mover.mode != 6 || other.mode != 6 || mover.phase != 0 || other.phase != 0) && mover.mode != 5 && other.mode != 5) {
               int left = other.position.x - 255;
               int right = other.position.x + 255;
               int near = other.position.z - 255;
               int far = other.position.z + 255;
               // When the mover already overlaps the blocker's box, moving away from its center is
               // allowed, and a test-only call then returns false.
               if (start.x >= left && start.x <= right && start.z >= near && start.z <= far) {
                  int startDx = start.x - other.position.x;
                  int startDz = start.z - other.position.z;
                  int endDx = end.x - other.position.x;
                  int endDz = end.z - other.position.z;
                  // already overlapping: moving away is allowed
                  if (endDx * endDx + endDz * endDz > startDx * startDx + startDz * startDz) {
                     if (testOnly) {
                        return false;
                     }

                     stopPoint.x = end.x;
                     stopPoint.y = end.y;
                     stopPoint.z = end.z;
                     slidePoint.x = end.x;
                     slidePoint.y = end.y;
                     slidePoint.z = end.z;
                  } else {
                     if (testOnly) {
                        return true;
                     }

                     stopPoint.x = start.x;
                     stopPoint.y = start.y;
                     stopPoint.z = start.z;
                     slidePoint.x = start.x;
                     slidePoint.y = start.y;
                     slidePoint.z = start.z;
                  }

                  blockerOut.x = other.index;
                  return true;
               }

               // In test-only mode any qualifying unit whose box contains the end point blocks.
               if (testOnly) {
                  return true;
               }

               // Edges are tried in the order near, right, far, left; the stop point sits one unit
               // outside the crossed edge, and the slide point keeps end's coordinate along that
               // edge. Example: crossing the near edge at z = other.z - 255 gives stop z = other.z
               // - 256 and slide point (end.x, stop z).
               if (PlayState.intersectSegments(start.x, start.z, end.x, end.z, left, near, right, near, intersectPoint)) {
                  stopPoint.x = intersectPoint.x;
                  stopPoint.z = intersectPoint.y;
                  --stopPoint.z;
                  slidePoint.x = end.x;
                  slidePoint.z = stopPoint.z;
               } else if (PlayState.intersectSegments(start.x, start.z, end.x, end.z, right, near, right, far, intersectPoint)) {
                  stopPoint.x = intersectPoint.x;
                  stopPoint.z = intersectPoint.y;
                  ++stopPoint.x;
                  slidePoint.x = stopPoint.x;
                  slidePoint.z = end.z;
               } else if (PlayState.intersectSegments(start.x, start.z, end.x, end.z, left, far, right, far, intersectPoint)) {
                  stopPoint.x = intersectPoint.x;
                  stopPoint.z = intersectPoint.y;
                  ++stopPoint.z;
                  slidePoint.x = end.x;
                  slidePoint.z = stopPoint.z;
               } else {
                  if (!PlayState.intersectSegments(start.x, start.z, end.x, end.z, left, near, left, far, intersectPoint)) {
                     return false;
                  }

                  stopPoint.x = intersectPoint.x;
                  stopPoint.z = intersectPoint.y;
                  --stopPoint.x;
                  slidePoint.x = stopPoint.x;
                  slidePoint.z = end.z;
               }

               stopPoint.y = 0;
               slidePoint.y = 0;
               blockerOut.x = other.index;
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Needs facing scaled to length 256; the candidates are unlinked, upright opponents within
    * maxDistance of this unit and inside the cone, and count is at most 11.
    */
   final int findClosest(Point facing, Point origin, int maxDistance) {
      int opponentIndex = (this.side ^ 1) * 11;
      int opponentEnd = opponentIndex + 11;
      int count = 0;

      for(; opponentIndex < opponentEnd; ++opponentIndex) {
         int distance;
         Unit opponent;
         if ((distance = this.distanceSqTo(opponentIndex)) < maxDistance && !(opponent = PlayState.players[opponentIndex]).active && opponent.phase != 3) {
            // The opponent's direction from origin, scaled to length 256 like facing; within 45
            // degrees of facing when the dot product is at least 181 * 256.
            dirTmp.x = (opponent.position.x - origin.x << 8) / (GameMain.squareRoot(distance) + 1);
            dirTmp.y = (opponent.position.z - origin.y << 8) / (GameMain.squareRoot(distance) + 1);
            if (facing.dot(dirTmp) >= 181 << 8) {
               sortedNeighbors[count] = opponent;
               sortedDist[count] = distance;
               ++count;
            }
         }
      }

      // Exchange sort into rising distance, swapping units together with their distances.
      for(int i = 0; i != count; ++i) {
         for(int j = i + 1; j != count; ++j) {
            if (sortedDist[j] < sortedDist[i]) {
               int swapDistance = sortedDist[j];
               sortedDist[j] = sortedDist[i];
               sortedDist[i] = swapDistance;
               Unit swapUnit = sortedNeighbors[j];
               sortedNeighbors[j] = sortedNeighbors[i];
               sortedNeighbors[i] = swapUnit;
            }
         }
      }

      return count;
   }

   /**
    * Clearing bit 512 on the carrier while no unit is active makes the carrier the active player.
    */
   final void clearFlag(int flag) {
      this.abilityFlags &= ~flag;
      if (flag == 512 && PlayState.activePlayerIndex == -1 && PlayState.ballCarrierIndex == this.index) {
         PlayState.setActivePlayer(this.index);
      }
   }

   /**
    * Setting bit 512 on the active player leaves the game with no active player.
    */
   final void setFlag(int flag) {
      this.abilityFlags |= flag;
      if (flag == 512 && PlayState.activePlayerIndex == this.index) {
         PlayState.setActivePlayer(-1);
      }
   }

   /**
    * The band is 640 either side of ballSpotX in x, inclusive.
    */
   final boolean isNearMidline() {
      return Math.abs(this.position.x - GameSettings.ballSpotX) <= 640;
   }

   /**
    * True when dir is the partner's facing or one eighth either side; false without a partner or
    * with dir -1.
    */
   private boolean isAdjacentDir(int dir) {
      if (dir != -1 && this.partnerIndex != -1) {
         int partnerFacing = PlayState.players[this.partnerIndex].sprite.facing;
         if (dir == partnerFacing || dir == (partnerFacing + 1 & 7) || dir == (partnerFacing + 7 & 7)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Groups 0–4 use their range rating, and all others use throwRanges[0].
    */
   final int getThrowRange() {
      switch(PlayCalculator.positionGroups[this.unitType.role]) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
         return throwRanges[this.unitType.catching];
      default:
         return throwRanges[0];
      }
   }

   /**
    * Called with the unit that started the link first; it ends the link with first down (phase 3)
    * and second free, and mirrorFacing ends it the same way with different animations.
    */
   private static void matchFacing(Unit first, Unit second) {
      first.sprite.play(PlayState.hitAnims[first.sprite.facing]);
      second.sprite.play(PlayState.runAnims[second.sprite.facing]);
      first.setPhase(3);
      second.setPhase(0);
   }

   private static void mirrorFacing(Unit first, Unit second) {
      first.sprite.play(PlayState.standAnims[first.sprite.facing]);
      second.sprite.play(PlayState.hitAnims[second.sprite.facing]);
      first.setPhase(3);
      second.setPhase(0);
   }

   static {
      // The buffer sizes follow the unit layout: nearbyIds holds the 21 other units and
      // sortedNeighbors one side of 11.
      stateIdle = 1;
      stateOutOfBounds = 2;
      tmpPoint = new Point();
      nearestDist = new int[1];
      scratchDist = new int[1];
      tmpVecA = new Point();
      tmpVecB = new Point();
      tmpTarget = new Point();
      nearestIds = new int[2];
      distOut = new int[1];
      nextPos = new MotionVector();
      scratchA = new MotionVector();
      scratchB = new MotionVector();
      tmpPos = new MotionVector();
      tmpTargetPos = new MotionVector();
      tmpIndex = new Point();
      zeroVec = new MotionVector();
      boundA = new MotionVector();
      boundB = new MotionVector();
      tmpPoint2 = new Point();
      velocityOut = new int[3];
      nearbyIds = new int[21];
      intersectPoint = new Point();
      sortedNeighbors = new Unit[11];
      sortedDist = new int[11];
      dirTmp = new Point();
   }
}
