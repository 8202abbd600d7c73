/*
 * Simulates the football as one static object whose integer mode decides, on each tick of update,
 * whether the ball flies freely under gravity, closes on a player for a snap or pitch, follows a
 * pass arc toward a led point, or waits for the kicker. Launch methods (throwPass, pitchTo,
 * snapTo, fumble, kickFieldGoal, punt) set position, velocity, cooldown and targetIndex, then call
 * setMode. update advances the flight and resolves pickups, catches, interceptions and
 * deflections, and finishAction hands the ball to a player and sets mode 0. applyPhysics moves the
 * ball with a gravity of 12 per tick, handles blocked kicks and the field edges, and damps
 * bounces. position aliases origin, which is also the main sprite's position, so setup must run
 * before reset or any launch because it creates these vectors.
 */
package unnamed;

public final class RacerAi {

   /**
    * Three body bitmaps loaded by setup; update picks one per tick for the main sprite.
    */
   private static Frame[] frames;
   /**
    * Ball sprite drawn at origin; its column in the sheet is chosen from the velocity in update.
    */
   private static Animation mainSprite;
   /**
    * Ground shadow, kept at y 0 under the ball's x and z by update.
    */
   private static Animation shadowSprite;

   /**
    * Created once in setup and shared with mainSprite.position, so any write through position also
    * moves the drawn ball.
    */
   static MotionVector origin;
   /**
    * Set to origin by reset; all flight code reads and writes the ball's coordinates through this
    * reference.
    */
   static MotionVector position;
   /**
    * Per-tick displacement; y is reduced by 12 each tick in applyPhysics and in the mode 4 and 8
    * steps.
    */
   private static MotionVector velocity;

   /**
    * Frame counter taken from PlayScreen2 at the moment finishAction gives the ball to a player.
    */
   static int frameCountSnapshot;
   /**
    * Index into PlayState.players of the player the ball is heading for, or -1 when there is none.
    */
   static int targetIndex;
   /**
    * Landing or lead point of the current pass or kick, also used by jitterTarget to place the
    * receiver.
    */
   static int targetX;
   static int targetZ;

   /**
    * Selects the branch of update and applyPhysics; 0 means a player holds the ball and hides both
    * sprites.
    */
   static int mode;

   /**
    * Quality of the current pass from the thrower; 256 when reset, and only reported outside 256
    * while mode is 2.
    */
   private static int passAccuracy;

   /**
    * Ticks left before pickups or catches are checked; applyPhysics counts it down by one per tick
    * and never below 0.
    */
   private static int cooldown;

   /**
    * One-shot latch for the mode 2 reaction timers, cleared by throwPass.
    */
   private static boolean reactionsArmed;
   private static int turnTimer;
   private static int reactTimer;
   // counts down
   private static int stepsLeft;

   /**
    * One-element buffer passed to findNearest in the pass-catch logic.
    */
   private static int[] scratch = new int[1];

   /**
    * Returns every field to its idle value and puts the ball at rest at the origin in mode 0x200;
    * it always returns true. It reads origin and velocity, so setup must have created them.
    */
   static final boolean reset() {
      mode = 0x200;
      targetIndex = -1;
      passAccuracy = 256;
      reactionsArmed = false;
      targetX = 0;
      targetZ = 0;
      frameCountSnapshot = 0;
      stepsLeft = 0;
      turnTimer = 0;
      reactTimer = 0;
      cooldown = 0;
      position = origin;
      position.x = 0;
      position.y = 0;
      position.z = 0;
      velocity.x = 0;
      velocity.y = 0;
      velocity.z = 0;
      return true;
   }

   /**
    * Loads the three body frames and builds both sprites only while frames is null, so repeated
    * calls reuse them until release; each call then resets the ball and hides both sprites. The
    * frames come from one buffer read from resource 35, 0x30 bytes apart. Always returns true.
    */
   static final boolean setup() {
      if (frames == null) {
         origin = new MotionVector();
         velocity = new MotionVector();
         frames = new Frame[3];

         // The buffer is sized from the resource before reading so the whole block fits.
         byte[] data = new byte[ResourceLoader.getDataLength(35)];
         ResourceLoader.readData(35, data, 0);

         frames[0] = ResourceLoader.loadFrame(37, data, 0x00);
         frames[1] = ResourceLoader.loadFrame(37, data, 0x30);
         frames[2] = ResourceLoader.loadFrame(37, data, 0x60);

         mainSprite = new Animation(frames[0]);
         mainSprite.position = origin;
         mainSprite.sprite.set(0, 0, 8, 8);
         mainSprite.offset.set(4, 4, true);

         shadowSprite = new Animation(frames[0]);
         shadowSprite.sprite.set(32, 0, 8, 8);
         shadowSprite.offset.set(4, 4, true);
         shadowSprite.onGround = true;
      }
      reset();
      // reset leaves mode 0x200 without calling setMode, so visibility is set here explicitly.
      shadowSprite.visible = mainSprite.visible = false;
      return true;
   }

   /**
    * Drops the frames and sprites so the next setup loads them again; origin and velocity are
    * kept.
    */
   static final void release() {
      frames = null;
      mainSprite = null;
      shadowSprite = null;
   }

   /**
    * Runs one tick of ball behaviour for the current mode, then chooses the sprite frame and moves
    * the shadow. Modes that fall to default return before the sprite code, so their sprites keep
    * the last frame.
    */
   static final void update() {
      // Nothing moves while a player holds the ball or while playTicks is still counting.
      if (!PlayState.hasBallCarrier && PlayState.playTicks == 0) {
         // Modes 1, 64 and 128 are a loose ball, a kickoff in flight and a punt in flight; each
         // can be picked up once the cooldown has expired.
         switch (mode) {
         case 1:
         case 64:
         case 128:
            applyPhysics();
            if (cooldown == 0 && PlayState.isIdle()) {
               // find the closest reachable player
               int closestIndex = -1;
               int minDist = 0;
               // Scans all 22 players for the nearest one in phase 0 within 192 units (36864 is
               // 192 squared) of the ball on the ground plane and standing in bounds.
               for (int index = 0; index < 22; index++) {
                  Unit player = PlayState.players[index];
                  if (player.phase == 0) {
                     int distSq = GameMain.distanceSquared(position.x, position.z, player.position.x, player.position.z);
                     if (distSq <= 36864 && (closestIndex == -1 || distSq < minDist)) {
                        // too high above the player
                        if (position.y > player.position.y + 576) continue;

                        if (player.isInBounds()) {
                           closestIndex = index;
                           minDist = distSq;
                        }
                     }
                  }
               }
               // A pickup first checks two cases that end the play with status 3 instead of
               // handing over the ball; the break leaves this case and skips finishAction.
               if (closestIndex != -1) {
                  Unit targetPlayer = PlayState.players[closestIndex];

                  if (PlayState.punterIndex != -1 && targetPlayer.side == PlayState.snapSide) {
                     setMode(0x200);
                     PlayState.setStatus(3, position.x, position.z);
                     break;
                  }
                  else if (GameSettings.playType == 2) {
                     if (targetPlayer.side != PlayState.snapSide) {
                        setMode(0x200);
                        PlayState.setStatus(3, position.x, position.z);
                        break;
                     }
                  }

                  // A fumble recovery records who recovered and where; a recovery by the
                  // non-offensive side also marks a pending play.
                  if (PlayState.fumblerIndex != -1) {
                     PlayState.recovererIndex = closestIndex;
                     PlayState.recoveryZ = targetPlayer.position.z;
                     if (targetPlayer.side != GameSettings.offenseSide) PlayState.hasPendingPlay = true;
                  }
                  // On a kickoff play type or a punt the picker-up becomes the returner and his z
                  // is stored as the start of the return.
                  if (PlayState.playType == 1 || PlayState.punterIndex != -1) {
                     PlayState.returnerIndex = closestIndex;
                     PlayState.returnStartZ = targetPlayer.position.z;
                     PlayState.hasPendingPlay = true;
                  }
                  finishAction(targetPlayer);
               }
            }
            break;

         // Mode 2 is a pass in flight; after the cooldown set by throwPass, it runs the defenders'
         // reactions and resolves the catch once the ball is close to the receiver.
         case 2:
            applyPhysics();
            if (cooldown == 0 && PlayState.isIdle()) {
               // targetIndex is the receiver set by throwPass.
               Unit targetPlayer = PlayState.players[targetIndex];
               int distSq = GameMain.distanceSquared(position.x, position.z, targetPlayer.position.x, targetPlayer.position.z);

               // findNearest on the receiver gives the player whose distance to the ball drives
               // the reaction timer below.
               int closeIndex = targetPlayer.findNearest(scratch, true, false);
               Unit closePlayer = PlayState.players[closeIndex];
               int closeDistSq = GameMain.distanceSquared(position.x, position.z, closePlayer.position.x, closePlayer.position.z);

               boolean react = false;

               // Arms once per pass, when the target is between 384 and 960 units away (147456
               // and 921600 are their squares). throwPass clears reactionsArmed for the next pass.
               if (distSq <= 921600 && distSq >= 147456 && !reactionsArmed) {
                  reactionsArmed = true;
                  // turnTimer of 1 makes the receiver's animation update on this same tick;
                  // reactTimer waits a random 1 to 4 qualifying ticks.
                  turnTimer = 1;
                  reactTimer = PlayState.randomRange(1, 4);
               }
               if (turnTimer != 0) {
                  if (--turnTimer == 0) {
                     targetPlayer.updateAnimation();
                  }
               }
               // The reaction only counts down while the nearest player is within 960 units, and
               // pauses while that player is farther away.
               if (closeDistSq <= 921600) {
                  if (reactTimer != 0 && --reactTimer == 0) react = true;
               }
               // Only a player other than the active one is driven with input 0x1010.
               if (react && closePlayer.index != PlayState.activePlayerIndex) {
                  closePlayer.handleInput(0x1010);
               }

               // The catch is resolved once the ball is within 128 units of the receiver (16384 is
               // 128 squared).
               if (distSq <= 921600 && distSq <= 16384) {
                  PlayScreen.hideTargetMarker();
                  if (targetPlayer.side == 0) {
                     PlayState.setActivePlayer(targetIndex);
                     targetPlayer.mode = 6;
                  }

                  int action = 0;
                  int chosenIndex = -1;
                  int targetPlayer2 = -1, targetPlayer3 = -1;

                  // findNearestEnemy fills targetPair with up to two nearby opposing players, -1
                  // where none.
                  targetPlayer.findNearestEnemy(ResourceLoader.targetPair);
                  targetPlayer2 = ResourceLoader.targetPair.x;
                  targetPlayer3 = ResourceLoader.targetPair.y;

                  short roll = PlayState.randomByte();
                  int coverage = 0;

                  // Each nearby enemy adds his swat score, making the clean catch harder; with no
                  // enemies only the random byte counts.
                  if (targetPlayer2 != -1) coverage += PlayState.players[targetPlayer2].getSwatScore();
                  if (targetPlayer3 != -1) coverage += PlayState.players[targetPlayer3].getSwatScore();

                  // For a clean catch (action 1), a random byte plus the nearby enemies' swat
                  // scores must not exceed the target's catch chance.
                  if (roll + coverage <= targetPlayer.getCatchChance()) {
                     action = 1;
                     chosenIndex = targetPlayer2;
                  } else {
                     // On a failed catch the first enemy, then the second, each get one random
                     // roll against their attack score to become the chooser for action 4, unless
                     // locked.
                     if (targetPlayer2 != -1) {
                        if (PlayState.randomByte() < PlayState.players[targetPlayer2].getAttackScore() && !PlayState.players[targetPlayer2].isLocked()) {
                           action = 4;
                           chosenIndex = targetPlayer2;
                        }
                     }
                     if (action == 0 && targetPlayer3 != -1) {
                        if (PlayState.randomByte() < PlayState.players[targetPlayer3].getAttackScore() && !PlayState.players[targetPlayer3].isLocked()) {
                           action = 4;
                           chosenIndex = targetPlayer3;
                        }
                     }
                     if (chosenIndex != -1) {
                        // By precedence this is (action 4 and not fourth down and a roll below 51)
                        // or a positive jump-catch score; either turns the play into action 3.
                        if (GameSettings.offenseSide == 0 || PlayState.players[chosenIndex].getJumpCatchScore() > 0) {
                           if (action == 4 && GameSettings.down != 3 && PlayState.randomByte() < 51
                                 || PlayState.players[chosenIndex].getJumpCatchScore() > 0) action = 3;
                        }
                     }
                  }
                  // Nothing chosen means the ball glances off the receiver (action 2); on play
                  // type 2, action 3 is downgraded to a deflection.
                  if (action == 0) action = 2;
                  if (GameSettings.playType == 2 && action == 3) action = 4;

                  switch (action) {
                  case 1: {
                     finishAction(targetPlayer);
                  } break;
                  case 2: {
                     setMode(0x10);
                     targetIndex = -1;

                     // The glance-off gives z a negative velocity, the opposite of deflect's
                     // positive z.
                     velocity.x = PlayState.randomRange(-150, 150);
                     velocity.y = PlayState.randomRange(-75, 64);
                     velocity.z = PlayState.randomRange(-150, -75);
                     // The large cooldown keeps a loose ball from being picked up until it bounces
                     // and its mode changes.
                     cooldown = 10000;
                  } break;
                  // Action 3 gives the ball to the chosen enemy unless he is out of bounds, in
                  // which case it is deflected instead.
                  case 3: {
                     Unit chosenPlayer = PlayState.players[chosenIndex];
                     if (!chosenPlayer.isInBounds()) {
                        deflect(chosenPlayer);
                     } else {
                        // Mode 0 hides the ball sprites because the new holder now carries it.
                        setMode(0);
                        targetIndex = -1;
                        PlayState.applyPendingPlay();

                        PlayState.selectPlayer(chosenPlayer.index);
                        chosenPlayer.takeBall();
                        PlayState.setPossession(chosenPlayer.side);
                        PlayState.refreshPlayerStates();

                        PlayState.hasPendingPlay = true;
                        PlayState.issueOrderToAll(5);

                        ResourceLoader.fillText(200, HudDisplay.messageBuffer);

                        PlayScreen.showMessage(30);

                        PlayState.catcherIndex = chosenPlayer.index;
                        // Counted as a change of possession, and the 40 play ticks pause update
                        // through its opening check.
                        PlayState.possessionChanges++;

                        PlayState.playTicks = 40;
                     }
                  } break;

                  case 4: {
                     deflect(PlayState.players[chosenIndex]);
                  }
                  }
               }
            }
            break;

         // Mode 4 is the snap: each step moves the ball a fraction of the remaining gap to the
         // target.
         case 4:
            Unit targetPlayer = getTargetPlayer();
            if (targetPlayer != null) {
               int distX = targetPlayer.position.x - position.x;
               int distZ = targetPlayer.position.z - position.z;

               // The arc step matches applyPhysics: half of the 12-unit gravity comes off the
               // displacement and all of it comes off the velocity.
               position.y += velocity.y - 6;
               velocity.y -= 12;

               // Dividing by the steps left closes the gap in exactly that many steps; with 4
               // steps the ball covers 1/4, then 1/3, 1/2 and finally all of what remains.
               position.x += distX / stepsLeft;
               position.z += distZ / stepsLeft;

               stepsLeft--;
            }

            // The target is fetched again so the distance test runs even if getTargetPlayer
            // returned null.
            targetPlayer = PlayState.players[targetIndex];
            int distSq = GameMain.distanceSquared(position.x, position.z, targetPlayer.position.x, targetPlayer.position.z);

            if (distSq <= 36864) {
               finishAction(targetPlayer);
            }
            break;
         // Mode 8 is a pitch; it uses the same stepping as the snap but gives the ball to the
         // target on the last step, whatever the distance.
         case 8:
            Unit receiver = getTargetPlayer();
            if (receiver != null) {
               int distX = receiver.position.x - position.x;
               int distZ = receiver.position.z - position.z;

               position.y += velocity.y - 6;
               velocity.y -= 12;
               position.x += distX / stepsLeft;
               position.z += distZ / stepsLeft;

               if (--stepsLeft == 0) {
                  finishAction(PlayState.players[targetIndex]);
               }
            }
            break;
         // Mode 16 is a deflected ball that only moves under physics; its cooldown of 10000 blocks
         // pickup until a bounce changes the mode.
         case 16:
            applyPhysics();
            break;

         // Mode 32 waits for the kicker to reach the ball, then launches the kickoff.
         case 32:
            // The players array is walked in blocks of 11 per side throughout; this is the first
            // player of the kicking side's (snapSide's) block, the kicker.
            targetPlayer = PlayState.players[PlayState.snapSide * 11];
            distSq = GameMain.distanceSquared(position.x, position.z, targetPlayer.position.x, targetPlayer.position.z);

            boolean onside = false;
            if (distSq <= 36864) {
               Unit kicker = targetPlayer;
               PlayState.kickerIndex = targetPlayer.index;
               onside = PlayState.isOnsideKick();
               PlayState.applyPendingPlay();
               PlayState.setBallCarrier(-1);

               kicker.mode = 6;
               kicker.position.x = position.x;
               kicker.position.y = 0;
               kicker.position.z = position.z;

               int targetX;
               int targetZ;
               int speedScale;

               if (onside) {
                  // Onside kick: offset is minus a random multiple of 192; for a multiple of 3 it
                  // is -576, giving targetX 1920 - 192 = 1728 and targetZ 1344.
                  int offset = 0 - PlayState.randomRange(0, 5) * 192;

                  if (PlayState.snapSide == 0) {
                     PlayState.setActivePlayer(10);
                  } else {
                     PlayState.setActivePlayer(0);
                  }
                  targetX = 1920 + (offset / 192 << 6);

                  if (targetX < 0) targetX = 0;
                  else if (targetX > 4800) targetX = 4800;

                  targetZ = offset + 1920;
                  if (targetZ < -2880) targetZ = -2880;

                  speedScale = 128;

                  targetIndex = -1;

                  // Every offensive player except the active one is re-placed at his own current x
                  // and z.
                  for (int blocker = GameSettings.offenseSide * 11; blocker != GameSettings.offenseSide * 11 + 11; blocker++) {
                     if (PlayState.activePlayerIndex != blocker) PlayState.players[blocker].setPosition(PlayState.players[blocker].position.x, PlayState.players[blocker].position.z);
                  }

                  PlayState.hideLines();
               } else {
                  // For example, 45 gives -8640; with scrimmageLine 5760 that becomes -6720. Anything
                  // above -2880 is pulled down to -2880.
                  targetZ = -(PlayState.randomRange(43, 50) * 192);
                  if (GameSettings.scrimmageLine == 5760) targetZ += 1920;

                  if (targetZ > -2880) targetZ = -2880;

                  // Deep kick: x starts at the centre, or at 4160 to either side when the kicker's
                  // ability flags say so.
                  targetX = 0;

                  if ((kicker.abilityFlags & 0x100000) != 0) targetX = -4160;
                  else if ((kicker.abilityFlags & 0x80000) != 0) targetX = 4160;

                  // Lower throwing ratings spread wider; throwing 8 allows up to (12 - 8) *
                  // 96 = 384 units to either side.
                  targetX += PlayState.randomRange(0, (12 - kicker.unitType.throwing) * 192 / 2) * (PlayState.randomBool() ? -1 : +1);

                  // Deep kicks travel 192 z units per tick, onside kicks 128.
                  speedScale = 192;
                  // The receiving side's first player becomes the target that jitterTarget places
                  // near the landing point.
                  targetIndex = (PlayState.snapSide ^ 1) * 11;

                  if (PlayState.snapSide == 1) {
                     PlayState.setActivePlayer(targetIndex);
                  } else {
                     PlayState.setActivePlayer(0);
                  }
                  PlayState.getActivePlayer().mode = 6;
               }

               // Flight time in ticks; a z distance of 6720 at 192 per tick gives 35 ticks, so
               // velocity.y is 6 * 35 = 210.
               int averageMoveFrames = Math.abs(targetZ - position.z) / speedScale;

               velocity.x = (targetX - position.x) / averageMoveFrames;
               // An upward speed of 6 per tick of flight makes the arc return to y 0 after that
               // many ticks, since n ticks of applyPhysics drop 6 * n * n.
               velocity.y = -averageMoveFrames * -12 / 2;
               velocity.z = (targetZ - position.z) / averageMoveFrames;

               // The onside branch takes 5 ticks off the flight cooldown, which never drops
               // below 1.
               cooldown = averageMoveFrames - (onside ? 5 : 0);
               if (cooldown < 1) {
                  cooldown = 1;
               }

               // The class fields are named through the class because locals of the same names
               // shadow them here.
               RacerAi.targetX = targetX;
               RacerAi.targetZ = targetZ;

               PlayScreen.showTargetMarker(targetX, targetZ, 0);
               // Mode 0x40 marks the kickoff as in flight for the pickup and out-of-field logic.
               setMode(0x40);

               jitterTarget();
            }
            break;

         // Mode 0x100 is a field goal in flight and 0x200 a ball at rest; both only run physics
         // here.
         case 0x100:
         case 0x200:
            applyPhysics();
            break;

         default:
            return;
         }

         // index is the sprite-sheet column and body the frame bitmap; both start at the defaults.
         int index = 0;

         int body = 0;

         // Squared components compare speeds without roots: z >= x << 4 means |vz| is at least 4 *
         // |vx|, e.g. vx 10 and vz 40 give 1600 >= 1600 and column 1.
         int x = velocity.x * velocity.x;
         int y = velocity.y * velocity.y;
         int z = velocity.z * velocity.z;

         // In mode 2 the body frame follows passAccuracy: 50 or less uses frames[2], up to 204 uses
         // frames[1], and above that frames[0].
         if (mode == 2) {
            if (passAccuracy <= 50) body = 2;
            else if (passAccuracy <= 204) body = 1;
         }
         // Mode 32 shows column 1 of frame 0 whatever the velocity; mode 16, mode 0x200 and poor
         // passes pick a random column while the ball still moves.
         if (mode == 32) {
            body = 0;
            index = 1;
         } else if (mode == 16 || mode == 0x200 || (mode == 2 && passAccuracy <= 50)) {
            if (velocity.x != 0 || velocity.y != 0 || velocity.z != 0) {
               index = PlayState.randomRange(0, 3);
            }
         } else if (z >= x << 4) {
            index = 1;
         } else if (velocity.z <= 0 || z * 3 <= x) {
            if (y < 2304) {
               index = 3;
            } else if (velocity.x <= 0) {
               index = velocity.y > 0 ? 0 : +2;
            } else {
               index = velocity.y > 0 ? 2 : 0;
            }
         } else {
            index = velocity.x > 0 ? 0 : 2;
         }

         // Each column is 8 pixels wide, so the column is shifted left by 3 to get the sheet x.
         mainSprite.frame = frames[body];
         mainSprite.sprite.moveTo(index << 3, 0, true);

         // The shadow copies the ball's ground position and stays at y 0.
         shadowSprite.position.x = position.x;
         shadowSprite.position.y = 0;
         shadowSprite.position.z = position.z;
      }
   }

   /**
    * Launches a pass from one player to another: it leads the receiver by his velocity, pulls the
    * lead point inside the field and the thrower's range, and sets a velocity that reaches it in
    * predictScale ticks. Indices of 22 or more return without doing anything.
    */
   static final void throwPass(int fromPlayer, int targetPlayer) {
      if (fromPlayer >= 22 || targetPlayer >= 22) return;
      Unit fromP = PlayState.players[fromPlayer];
      Unit toP = PlayState.players[targetPlayer];

      // start the pass from the thrower's position
      position.x = fromP.position.x;
      // The pass starts 320 above the thrower.
      position.y = fromP.position.y + 320;
      position.z = fromP.position.z;

      PlayState.passTargetIndex = targetPlayer;
      passAccuracy = fromP.getPassQuality();
      toP.catchChance = toP.getCatchChance();

      int distSq = GameMain.distanceSquared(fromP.position.x, fromP.position.z, toP.position.x, toP.position.z);
      int dist = GameMain.squareRoot(distSq);
      // A first guess of flight time assumes 256 units per tick; a distance of 2560 gives 10
      // ticks.
      int speedRatio = dist / 256;
      int vecScale = toP.getSpeed();
      // The receiver's velocity scaled by his speed, in 1/256 units, is his movement per tick.
      int receiverStepX = (toP.velocity.x * vecScale) >> 8;
      int receiverStepZ = (toP.velocity.z * vecScale) >> 8;

      // predict where the target will be
      distSq = GameMain.distanceSquared(
            fromP.position.x,
            fromP.position.z,
            (receiverStepX * speedRatio) + toP.position.x,
            (receiverStepZ * speedRatio) + toP.position.z);
      int receiverLeadDist = GameMain.squareRoot(distSq);
      // Flight time from the led distance, with at least 1 tick so the velocity divisions below
      // stay defined.
      int predictScale = receiverLeadDist < 256 ? 1 : receiverLeadDist / 256;

      int targetX = (receiverStepX * predictScale) + toP.position.x;
      int targetZ = (receiverStepZ * predictScale) + toP.position.z;

      // A lead point beyond x 5120 either side is mirrored to the other side of the receiver;
      // beyond z -11520 it is moved back from that line.
      if (targetX > 5120) targetX = (toP.position.x - receiverStepX * predictScale);
      else if (targetX < -5120) targetX = (toP.position.x - receiverStepX * predictScale);
      if (targetZ < -11520) targetZ = (-11520 - receiverStepZ * predictScale);

      // limit to the source player's radius, pulling the lead point toward the source player
      if (receiverLeadDist > fromP.getThrowRange()) {
         // Scaling both offsets by range over distance keeps the direction; a lead of 4000 with a
         // range of 3000 uses 3/4 of each offset, and the flight time is then recomputed for the
         // shorter throw.
         targetX = fromP.position.x + ((targetX - fromP.position.x) * fromP.getThrowRange()) / receiverLeadDist;
         targetZ = fromP.position.z + ((targetZ - fromP.position.z) * fromP.getThrowRange()) / receiverLeadDist;

         predictScale = GameMain.squareRoot(GameMain.distanceSquared(fromP.position.x, fromP.position.z, targetX, targetZ)) / 256;
      }

      RacerAi.targetX = targetX;
      RacerAi.targetZ = targetZ;

      velocity.x = (targetX - position.x) / predictScale;
      // 320 / n plus 6 * n for an even flight time n; with n 8 this is 40 + 48 = 88.
      velocity.y = 320 / predictScale - -12 * (predictScale / 2);
      velocity.z = (targetZ - position.z) / predictScale;

      // Catch checks in mode 2 wait for the first half of the flight, e.g. 4 ticks of an 8-tick
      // pass.
      cooldown = predictScale >> 1;

      // Clearing these rearms the one-time trigger in the mode 2 update for this new pass.
      reactionsArmed = false;
      turnTimer = 0;
      reactTimer = 0;

      // The marker shows the lead point with the receiver's threat level.
      PlayScreen.showTargetMarker(targetX, targetZ, toP.getThreatLevel());
      setMode(2);
      targetIndex = targetPlayer;
   }

   /**
    * Starts the snap toward a player in mode 4: 4 steps, starting at height 256, with x and z
    * closed in by the mode 4 update.
    */
   static final void snapTo(int inTarget) {
      Unit target = PlayState.players[inTarget];
      setMode(4);
      targetIndex = inTarget;
      // The z gap in 1/256 units divided by 156, the fixed z speed set below.
      int speedZ = (target.position.z - position.z << +8) / 156;

      position.y = 0;
      velocity.x = 0;
      velocity.y = 0x1000000 / speedZ - (speedZ * -12 >> 1) >> 8;
      velocity.z = 156;
      position.y = 256;
      stepsLeft = 4;
   }

   /**
    * Starts a pitch in mode 8 toward a moving player, leading him with a two-pass estimate at 196
    * units per tick. It does nothing unless PlayState is idle.
    */
   static final void pitchTo(int sourceIndex, int inTarget) {
      if (!PlayState.isIdle()) return;
      PlayState.setBallCarrier(-1);
      if (GameSettings.offenseSide == 0) PlayState.setActivePlayer(-1);
      setMode(8);
      targetIndex = inTarget;
      Unit pitcher = PlayState.players[sourceIndex];
      Unit targetPlayer = PlayState.players[inTarget];

      // start the pitch from the pitcher's position
      position.x = pitcher.position.x;
      position.y = pitcher.position.y + 256;
      position.z = pitcher.position.z;

      // initial pass
      int distSq = GameMain.distanceSquared(pitcher.position.x, pitcher.position.z, targetPlayer.position.x, targetPlayer.position.z);
      int dist = GameMain.squareRoot(distSq);
      // A distance of 980 gives 5 ticks, so the first lead is 5 ticks of the target's velocity.
      int approxTime = (dist / 196);
      int adjustX = approxTime * targetPlayer.velocity.x;
      int adjustZ = approxTime * targetPlayer.velocity.z;

      distSq = GameMain.distanceSquared(pitcher.position.x, pitcher.position.z, targetPlayer.position.x + adjustX, targetPlayer.position.z + adjustZ);
      int dist2 = GameMain.squareRoot(distSq);

      // refine time-step approximation; a lead point under 196 away still takes one tick
      int approxTime2 = dist2 < 196 ? 1 : (dist2 / 196);
      int adjustX2 = approxTime2 * targetPlayer.velocity.x;
      int adjustZ2 = approxTime2 * targetPlayer.velocity.z;

      int attackTargetX = targetPlayer.position.x + adjustX2;
      int attackTargetZ = targetPlayer.position.z + adjustZ2;

      velocity.x = ((attackTargetX - position.x) / approxTime2);
      // For an even approxTime2 this is 6 * approxTime2, which returns the arc to its start
      // height, 256 above the pitcher, on the last step of mode 8.
      velocity.y = (0 / approxTime2) - -12 * (approxTime2 / 2);
      velocity.z = ((attackTargetZ - position.z) / approxTime2);

      // The mode 8 update gives the ball to the target when this count reaches 0.
      stepsLeft = approxTime2;
   }

   /**
    * Knocks the ball loose from a player into mode 1, rolling in one of 8 directions with a random
    * force.
    */
   static final void fumble(int inTarget) {
      Unit target = PlayState.players[inTarget];
      PlayState.setBallCarrier(-1);
      position.x = target.position.x;
      position.y = target.position.y + 320;
      position.z = target.position.z;

      setMode(1);
      PlayState.clearPlayerStates(6);
      // Pickups wait 10 ticks, and the 40 play ticks pause update through its opening check.
      cooldown = 10;
      PlayState.playTicks = 40;

      // Masking with 0x07 picks one of the 8 entries of the direction tables.
      int roll = PlayState.randomByte() & 0x07;
      int force = PlayState.randomRange(55, 105);

      // The table value times a force of 55 to 105, shifted right by 8, gives the per-tick ground
      // speed.
      velocity.x = (GameMain.directionX[roll] * force) >> 8;
      velocity.y = 0;
      velocity.z = (GameMain.directionZ[roll] * force) >> 8;
   }

   /**
    * Kicks a field goal from the ball carrier in mode 256. The farther section gets a higher
    * chance of a kick aimed 1920 to the side; otherwise the kick lands 960 farther in negative z.
    */
   static final void kickFieldGoal() {
      boolean isStraighten = true;
      int targetX = 0;

      // For scrimmageLine -3840, section is 67 - 20 = 47, where a random value below 128 gives a
      // sideways kick; at section 40 or less the kick is never sideways.
      int section = 67 + GameSettings.scrimmageLine / 192;
      int random = PlayState.randomRange(0, 255);

      if (section > 50) {
         isStraighten = random < 192 ? false : true;
      } else if (section > 45) {
         isStraighten = random < 128 ? false : true;
      } else if (section > 40) {
         isStraighten = random < 65 ? false : true;
      }

      int defaultTargetZ = GameSettings.scrimmageLine;
      // The landing z is taken in negative z from scrimmageLine, between (speed - 2) and (speed + 2)
      // steps of 192, then moved 1920 further.
      defaultTargetZ += PlayState.randomRange(-(PlayState.getPlayerSpeed(PlayState.snapSide) + 2) * 192, -(PlayState.getPlayerSpeed(PlayState.snapSide) - 2) * 192);
      defaultTargetZ -= 1920;

      int targetZ = defaultTargetZ;

      if (isStraighten) {
         targetZ -= 960;
      } else {
         targetX += 1920 * (PlayState.randomBool() ? 1 : -1);
      }

      Unit target = PlayState.getBallCarrier();

      PlayState.applyPendingPlay();
      PlayState.setBallCarrier(-1);
      setMode(256);

      target.mode = 6;
      target.sprite.play(8);

      position.x = target.position.x;
      position.y = 0;
      position.z = target.position.z;

      // Flight at 192 to 256 z units per tick; velocity.y of 6 per tick returns the ball to y 0
      // when the time runs out.
      int probableTime = Math.abs(targetZ - position.z) / PlayState.randomRange(192, 256);
      velocity.x = (targetX - position.x) / probableTime;
      velocity.y = -probableTime * -12 >> 1;
      velocity.z = (targetZ - position.z) / probableTime;
      cooldown = probableTime;
   }

   /**
    * Punts the ball from the carrier in mode 128, 35 to 45 steps of 192 toward negative z, and
    * names the receiving side's last player as target when the playbook has a returner.
    */
   static final void punt(Unit carrier) {
      PlayState.kickerIndex = PlayState.punterIndex = carrier.index;
      // targetZ is measured from the ball's current position, before the ball is moved to the
      // carrier.
      int targetZ = position.z - PlayState.randomRange(35, 45) * 192;

      int targetX = 0;

      if ((carrier.abilityFlags & 0x100000) != 0) {
         targetX = -4160;
      } else if ((carrier.abilityFlags & 0x80000) != 0) {
         targetX = 4160;
      }

      PlayState.applyPendingPlay();
      PlayState.setBallCarrier(-1);
      setMode(128);

      carrier.mode = 6;

      position.x = carrier.position.x;
      position.y = 0;
      position.z = carrier.position.z;

      // Lower throwing ratings widen the random sideways spread, as in the deep kickoff.
      targetX += PlayState.randomRange(0, (12 - carrier.unitType.throwing) * 192 / 2) * (PlayState.randomBool() ? -1 : +1);

      // The same flight arc as kickFieldGoal, here at 128 to 192 z units per tick.
      int probableTime = Math.abs(targetZ - position.z) / PlayState.randomRange(128, 192);
      velocity.x = (targetX - position.x) / probableTime;
      velocity.y = -probableTime * -12 >> 1;
      velocity.z = (targetZ - position.z) / probableTime;
      cooldown = probableTime;

      PlayState.issueOrderToAll(6);

      RacerAi.targetX = targetX;
      RacerAi.targetZ = targetZ;

      targetIndex = -1;
      // The receiving side is the opposite of snapSide; its last player is at index side * 11 +
      // 10.
      int quarterback = PlayState.snapSide ^ 1;
      if (PlayState.hasReturner(PlayState.getCurrentPlaybook())) {
         targetIndex = quarterback * 11 + 11 - 1;

         if (PlayState.snapSide == 1) {
            PlayState.setActivePlayer(targetIndex);
            PlayState.getActivePlayer().mode = 6;
         }
      }
      jitterTarget();

      PlayState.hideLines();
   }

   /**
    * Stops any flight with the ball at rest and hidden; the sprites are hidden after setMode
    * because setMode shows them for mode 0x200.
    */
   static final void cancelAction() {
      setMode(0x200);
      shadowSprite.visible = mainSprite.visible = false;
      targetIndex = -1;
   }

   // sprites are visible in every mode except 0
   static final void setMode(int takeMode) {
      // The visibility is derived only from mode, so every mode change must go through here to
      // keep the sprites in step.
      mode = takeMode;
      shadowSprite.visible = mainSprite.visible = mode == 0 ? false : true;
   }

   /**
    * Gives the ball to a player and ends the flight in mode 0, then settles possession and play
    * status according to the mode the ball was in.
    */
   private static void finishAction(Unit hitPlayer) {
      // The previous mode is kept because setMode(0) below overwrites it and later checks depend
      // on how the ball arrived.
      int prevMode = mode;

      if (PlayState.playType != 1) {
         // On a loose ball or a punt picked up by the non-offensive side, possession changes
         // unless it is an onside kick.
         if ((prevMode == 1 || prevMode == 128) && hitPlayer.side != GameSettings.offenseSide) {
            if (!PlayState.isOnsideKick()) {
               PlayState.possessionChanges++;
            }
         }
      }

      PlayState.selectPlayer(hitPlayer.index);
      hitPlayer.takeBall();

      // A snap does not apply the pending play.
      if (prevMode != 4) {
         PlayState.applyPendingPlay();
      }

      setMode(0x000);
      targetIndex = -1;

      // Ends of kicks and fumbles refresh the players and give them order 8.
      if (prevMode == 1 || prevMode == 64 || prevMode == 128) {
         PlayState.refreshPlayerStates();
         PlayState.issueOrderToAll(8);

         PlayScreen.hideTargetMarker();
      }

      if (PlayState.isOnsideKick()) {
         if (hitPlayer.side == PlayState.players[PlayState.kickerIndex].side) {
            // On an onside kick recovered by the kicking side beyond z 1920 with no change of
            // possession, status 2 is set with z negated and the rest is skipped.
            if (position.z > 1920 && (PlayState.possessionChanges == 0)) {
               PlayState.setStatus(2, position.x, -position.z);
               return;
            }
         }
      }
      // A pass or pitch caught by a player out of bounds sets status 6 at his position.
      if ((prevMode == 2) || (prevMode == 8)) {
         if (!hitPlayer.isInBounds()) {
            PlayState.setStatus(6, hitPlayer.position.x, hitPlayer.position.z);
         }
      }
      if (prevMode == 2) {
         PlayState.catcherIndex = hitPlayer.index;
      }
      frameCountSnapshot = PlayScreen2.getFrameCount();
      if (PlayState.playType == 1) {
         PlayState.clockRunning = true;
      }
   }

   /**
    * Sends the ball off a player in mode 0x10 with a random velocity that has positive z, and
    * records him as the deflector.
    */
   private static void deflect(Unit player) {
      setMode(0x10);
      targetIndex = -1;
      velocity.x = PlayState.randomRange(-150, 150);
      velocity.y = PlayState.randomRange(-75, 64);
      velocity.z = PlayState.randomRange(75, 150);
      PlayState.deflectorIndex = player.index;
      cooldown = 10000;
   }

   // moves the target player near the landing point
   private static void jitterTarget() {
      // The target player is moved to a point near the landing spot, pulled back inside the field
      // when beyond x 5120 or z 11520 either side; with no target only the marker is shown.
      if (targetIndex != -1) {
         Unit target = PlayState.players[targetIndex];
         int px = targetX;
         int pz = targetZ;

         int x;
         int z;

         if (px < 0) {
            x = px + PlayState.randomRange(864, 864);
            z = pz + PlayState.randomRange(864, 864);
         } else {
            x = px + PlayState.randomRange(-864, 864);
            z = pz + PlayState.randomRange(-864, 864);
         }

         if (x < -5120) x = -4800;
         if (x > 5120) x = 4800;
         if (z < -11520) z = -11200;
         if (z > 11520) z = 11200;

         target.setPosition(x, z);
      }

      PlayScreen.showTargetMarker(targetX, targetZ, 0);
   }

   /**
    * Only the snap, pitch and pass modes have a player target; any other mode gives null.
    */
   static final Unit getTargetPlayer() {
      switch (mode) {
      case 8:
      case 4:
      case 2:
         return PlayState.players[targetIndex];
      default:
         return null;
      }
   }

   /**
    * Outside a pass the accuracy is reported as perfect, 256.
    */
   static final int getPassAccuracy() {
      switch (mode) {
      case 2:
         return passAccuracy;

      default:
         return 256;
      }
   }

   static final int inaccuracyFactor() {
      // Maps the pass accuracy to a factor: 256 and up gives 256, 205-255 gives 281, 128-204 gives
      // 307, and 127 or less gives 333. Outside mode 2 it is always 256.
      return getPassAccuracy() >= 256
         ? 256
         : ((getPassAccuracy()) > 204
            ? 281
            : ((getPassAccuracy()) > 127 ? 307 : 333));
   }

   /**
    * Moves the ball by one tick of velocity under gravity, then handles blocked kicks, leaving the
    * field and bouncing. It also counts the cooldown down, and returns early for a ball at rest on
    * the ground.
    */
   private static void applyPhysics() {
      if (cooldown > 0) {
         cooldown--;
      } else {
         cooldown = 0;
      }
      // A still ball on the ground needs no movement or bounce checks.
      if (velocity.x == 0 && velocity.y == 0 && velocity.z == 0 && position.y == 0) return;

      // The position before this tick is saved for the field goal test at the field edge;
      // tmpVector is a shared buffer.
      MotionVector prevMotion = ResourceLoader.tmpVector;
      prevMotion.x = position.x;
      prevMotion.y = position.y;
      prevMotion.z = position.z;

      int velX = velocity.x;
      // Taking 6, half of the gravity, from the displacement uses the average speed over the tick,
      // so n ticks from rest fall exactly 6 * n * n.
      int velY = velocity.y - 6;
      int velZ = velocity.z;
      int gravityY = -12;

      // With timerLimit 50 the motion and gravity are halved, so the ball flies at half speed.
      if (PlayState.isTimerLimited) {
         velX = (velX * PlayState.timerLimit) / 100;
         velY = (velY * PlayState.timerLimit) / 100;
         velZ = (velZ * PlayState.timerLimit) / 100;
         gravityY = (-12 * PlayState.timerLimit) / 100;
      }

      position.x += velX;
      position.y += velY;
      position.z += velZ;
      velocity.y += gravityY;

      // A field goal or punt below height 640 is blocked by any locked defender within 640 units
      // (409600 is 640 squared); the ball becomes loose in mode 1 and pops up.
      if (PlayState.isIdle() && (mode == 256 || mode == 128) && position.y < 640) {
         int start = (GameSettings.offenseSide ^ 1) * 11;

         for (int index = start; index < start + 11; index++) {
            Unit player = PlayState.players[index];
            if (player.isLocked() && player.distanceSqToBall() < 409600) {
               if (GameSettings.offenseSide == 1) {
                  PlayState.setActivePlayer(index);
               }

               setMode(1);

               velocity.x = PlayState.randomRange(-175, 175);
               velocity.y = 100;
               velocity.z = PlayState.randomRange(-175, 175);

               PlayState.clearPlayerStates(6);
               PlayState.issueOrderToAll(6);

               cooldown = 50;
               break;
            }
         }
      }

      // left the field
      if (PlayState.isIdle() && (mode != 0x200 && (position.x > 5120 || position.x < -5120 || position.z > 11520 || position.z < -11520))) {
         int message = 6;

         switch (mode) {
         case 1:
            // A loose ball beyond z 9600 either side is judged by which end it left and which side
            // snapped; inside that it gets message 2.
            if (position.z > 9600 || position.z < -9600) {
               message = (GameSettings.offenseSide == PlayState.snapSide) ? 0 : 1;
               if (message == (position.z > 0 ? 0 : 1)) {
                  if (PlayState.playType != 1) {
                     message = 5;
                  } else {
                     message = 9;
                  }
               } else {
                  message = 9;
                  if ((PlayState.formationSlots[PlayState.snapSide].flags & 2) != 0) {
                     PlayState.possessionChanges++;
                  }
               }
            } else {
               message = 2;
               if ((PlayState.formationSlots[PlayState.snapSide].flags & 2) != 0) {
                  PlayState.possessionChanges++;
               }
            }
            break;

         case 128:
            PlayScreen.hideTargetMarker();
            PlayState.setPossession(GameSettings.offenseSide ^ 1);
            PlayState.refreshPlayerStates();

            PlayState.possessionChanges++;

            if (position.z < -9600) message = 9;
            else message = 2;
            break;

         case 256:
            // A field goal that left the field while at least 640 high and within 592 of the
            // centre line gets message 7, otherwise 8.
            if (prevMotion.y >= 640 && prevMotion.x >= -592 && prevMotion.x <= 592) {
               message = 7;
            } else {
               message = 8;
            }
            PlayState.hideLines();
            break;

         case 64:
            PlayScreen.hideTargetMarker();
            if (position.z > 9600) {
               message = 9;
            } else {
               message = 2;
            }
            break;

         default:
            break;
         }
         // A pass leaving the field sets no status here.
         if (mode != 2) {
            PlayState.setStatus(message, position.x, position.z);
         }
      }

      if (position.y < 0) {
         // bounce off the ground
         position.y = 0;

         // Taken before the switch because modes 2, 4, 16, 64 and 128 are changed to 1 there.
         boolean altPhysicsFunction = (mode == 128 || mode == 64 || mode == 256) ? true : false;
         if (mode == 256 && PlayState.isIdle()) {
            PlayState.setStatus(8, position.x, position.z);
            PlayState.hideLines();
         }

         // Modes 1, 256 and 512 keep their mode; 2 falls through to 16 and then to the kick modes,
         // so all of them set status 6 as needed and become loose in mode 1. Other modes return
         // with no damping.
         switch (mode) {
         case 1:
         case 256:
         case 512:
            break;

         case 2:
            PlayScreen.hideTargetMarker();
         case 16:
            PlayState.setStatus(6, position.x, position.z);

         case 4:
         case 64:
         case 128:
            setMode(1);
            break;

         default:
            return;
         }
         // x and z keep 45 to 125 percent of their speed, and y reverses at 20 to 45 percent, e.g.
         // vy -100 with -30 becomes 30.
         int bounceX = PlayState.randomRange(45, 125);
         velocity.x = (velocity.x * bounceX) / 100;
         int bounceY = PlayState.randomRange(-45, -20);
         velocity.y = (velocity.y * bounceY) / 100;
         int bounceZ = PlayState.randomRange(45, 125);
         velocity.z = (velocity.z * bounceZ) / 100;

         int chance;
         // Kicked balls lose more forward speed: z may reverse and drop to a fifth, or drop to a
         // fifth or a third; the other random values leave it unchanged.
         if (altPhysicsFunction) {
            chance = PlayState.randomRange(0, 7);
            switch (chance) {
            case 0:
               // invert Z...
               velocity.z = -velocity.z;
               velocity.z /= 5;
               break;

            case 1:
               velocity.z /= 5;
               break;

            case 2:
            case 3:
            case 4:
            case 5:
               velocity.z /= 3;
               break;
            }
            chance = PlayState.randomRange(0, 3);
            switch (chance) {
            case 1:
            case 2:
               velocity.x /= 3;
               break;

            case 3:
               // invert X...
               velocity.x = -velocity.x;
               velocity.x /= 5;
               break;
            }
         } else {
            // Other balls may reverse x or z, each at a third of its speed.
            if (PlayState.randomBool()) {
               velocity.x = -velocity.x;
               velocity.x /= 3;
            }
            if (PlayState.randomBool()) {
               velocity.z = -velocity.z;
               velocity.z /= 3;
            }
         }

         // Speeds under 5 are zeroed so the ball comes to rest and the early return above applies.
         if (Math.abs(velocity.x) < 5) {
            velocity.x = 0;
         }

         if (Math.abs(velocity.y) < 5) {
            velocity.y = 0;
         }

         if (Math.abs(velocity.z) < 5) {
            velocity.z = 0;
         }
         PlayScreen.hideTargetMarker();
      }
   }
}
