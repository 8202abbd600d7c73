/*
 * Moves a single flying object, with all of its state held in static fields. throwPass,
 * startApproach, startFlight, fumble, startKick and startPunt each set position, velocity,
 * cooldown and target, then pick a mode. update advances one tick: it calls move or homes in on a
 * player, then decides catches, deflections and turnovers and picks the sprite frame and column.
 * move applies gravity of -12 per tick, checks the field edges and the ground, and reports
 * outcomes through GameState.setFlagsAndPos. init must run before anything else, because it
 * creates the vectors and views that every other method uses. After release, init rebuilds them.
 */
package unnamed;

public final class CombatDirector {
    // Current flight mode
    static int mode;
    /**
     * Index into GameState.players, or -1 for none. getTargetUnit and the mode 2, 4 and 8 branches
     * of update index players with it directly, so it must be a valid slot in those modes.
     */
    static int target;
    /**
     * Tick counter that move lowers by one per call and never lets go below zero. The pickup
     * search in modes 1, 0x40 and 0x80 and the catch checks in mode 2 wait until it reaches zero.
     */
    private static int cooldown;
    /**
     * Rating copied from the passer by throwPass. It selects the sprite frame in mode 2 and feeds
     * getRange and getIntervalScale. init resets it to 256.
     */
    private static int range;
    /**
     * Latch so that the phase and counter setup in mode 2 runs only once per pass. throwPass
     * clears it.
     */
    private static boolean engaged;
    /**
     * Set to 1 when engaged latches and decremented in the same update call. The carrier's
     * knockDown therefore fires on that same tick.
     */
    private static int phase;
    /**
     * Ticks left before the nearest teammate gets flags 0x1010. It is drawn from randomRange(1, 4)
     * and counts down only while that teammate is within 960.
     */
    private static int counter;
    /**
     * Remaining homing steps for modes 4 and 8. startApproach sets it to 4 and startFlight sets it
     * to the computed flight length. Each tick moves x and z by the remaining gap divided by it.
     */
    private static int steps;
    /**
     * Frame number taken from PlayScreen when giveBallTo completes without its early return.
     */
    static int lastResult;
    /**
     * targetX and targetY hold the x and z of the planned landing point. targetY stores a z
     * coordinate, not a y.
     */
    static int targetX;
    static int targetY;
    /**
     * Three frames loaded by init. In mode 2, update picks one of them by range.
     */
    private static Sprite[] sprites;
    private static SpriteView primaryView;
    private static SpriteView secondaryView;
    /**
     * The one vector allocated for the position. init makes position and primaryView.origin refer
     * to this same object, so every write to position also moves primaryView.
     */
    static MotionVector positionCache;
    static MotionVector position;
    private static MotionVector velocity;
    private static int[] outBuffer = new int[1]; // Scratch array passed to findClosest
    
    /**
     * Allocates the vectors, sprites and views only when sprites is null, then resets every state
     * field on each call. Always returns true.
     */
    static final boolean init() {
        if (sprites == null) {
            positionCache = new MotionVector();
            velocity = new MotionVector();
            sprites = new Sprite[3];
            
            // Reads the whole of archive entry 23 into a buffer sized from its reported length.
            // The three readSprite calls use it as their palette.
            byte[] paletteData = new byte[Archive.readLength(23)];
            Archive.readBytes(23, paletteData, 0);
            
            // Load the three sprite frames
            sprites[0] = Archive.readSprite(25, paletteData, 0);
            // The frames differ only in the palette offset, which steps by 48 per frame.
            sprites[1] = Archive.readSprite(25, paletteData, 48);
            sprites[2] = Archive.readSprite(25, paletteData, 96);
            
            primaryView = new SpriteView(sprites[0]);
            // Ties the view's origin to the position object, so the primary sprite follows the
            // flight without further copying.
            primaryView.origin = positionCache;
            primaryView.hitBox.setBounds(0, 0, 8, 8);
            primaryView.animator.setOffset(4, 4, true);
            
            // The second view starts at hit box x 32, which is the fifth 8-pixel column, and is
            // flipped. update copies position's x and z into its origin with y 0, so it tracks the
            // flight at ground level.
            secondaryView = new SpriteView(sprites[0]);
            secondaryView.hitBox.setBounds(32, 0, 8, 8);
            secondaryView.animator.setOffset(4, 4, true);
            secondaryView.flipped = true;
        }
        
        // Sets the mode directly rather than through setMode, which is why the views are hidden
        // explicitly further down.
        mode = 0x200;
        target = -1;
        range = 256;
        engaged = false;
        targetY = 0;
        targetX = 0;
        lastResult = 0;
        steps = 0;
        counter = 0;
        phase = 0;
        cooldown = 0;
        
        // Re-aliases position to the cached vector, so callers can read position right after init.
        position = positionCache;
        positionCache.z = positionCache.y = positionCache.x = 0;
        velocity.z = velocity.y = velocity.x = 0;
        
        secondaryView.visible = primaryView.visible = false;
        return true;
    }
    
    /**
     * Drops the sprites and views. sprites becomes null, so the next init reloads everything;
     * update must not run in between.
     */
    static final void release() {
        sprites = null;
        primaryView = null;
        secondaryView = null;
    }
    
    // Per-frame update of the flight state machine and its sprites
    static final void update() {
        if (GameState.ballInAir || GameState.snapCount != 0) {
            return;
        }
        
        switch (mode) {
            // Loose, aimed (0x40) and punted (0x80) flights share one step: move, then once
            // cooldown is zero and the game reports stopped, award the object to the nearest
            // eligible player.
            case 0x01:
            case 0x40:
            case 0x80:
                move();
                // Once the cooldown has expired, look for the nearest available player
                if (cooldown == 0 && GameState.isStopped()) {
                    // -1 means no candidate yet, so the first player who qualifies is taken even
                    // though minDistSq starts at 0.
                    int targetPlayer = -1;
                    int minDistSq = 0;
                    
                    // Find nearest player within range
                    for (int i = 0; i < 22; i++) {
                        Athlete p = GameState.players[i];
                        if (p.recovering != 0) {
                            continue;
                        }
                        
                        int distSq = GameController.distanceSquared(position.x, position.z, p.pos.x, p.pos.z);
                        
                        // A player qualifies when within 192 in x/z (36864 is 192 squared), when
                        // the object is no more than 576 above the player, and when isAvailable
                        // holds. Closer players replace earlier ones. For example, distances 150
                        // and 100 give 22500 and 10000, and the second wins.
                        if (distSq <= 36864 && (distSq < minDistSq || targetPlayer == -1) && position.y <= p.pos.y + 576 && p.isAvailable()) {
                            targetPlayer = i;
                            minDistSq = distSq;
                        }
                    }
                    
                    if (targetPlayer != -1) {
                        Athlete p = GameState.players[targetPlayer];
                        // Both early exits return to mode 512 and report outcome 3 at the current
                        // spot; giveBallTo is then skipped.
                        if (GameState.targetD != -1 && p.team == GameState.possession) {
                            setMode(512);
                            GameState.setFlagsAndPos(3, position.x, position.z);
                            break;
                        }
                        
                        // At difficulty 2, any pickup by the team without possession ends the play
                        // the same way.
                        if (DriveState.difficulty == 2 &&  p.team != GameState.possession) {
                            setMode(512);
                            GameState.setFlagsAndPos(3, position.x, position.z);
                            break;
                        }
                        
                        // These records happen before giveBallTo. dirtyFlag is raised only when
                        // the picker is not on offense.
                        if (GameState.targetB != -1) {
                            GameState.lastTarget = targetPlayer;
                            GameState.stateC = p.pos.z;
                            if (p.team != DriveState.offense) {
                                GameState.dirtyFlag = true;
                            }
                        }
                        
                        if (GameState.stateE == 1 || GameState.targetD != -1) {
                            GameState.lastActive = targetPlayer;
                            GameState.stateD = p.pos.z;
                            GameState.dirtyFlag = true;
                        }
                        
                        // Ends the flight: giveBallTo sets mode 0, which hides both views and
                        // makes later update calls return early.
                        giveBallTo(p);
                    }
                }
                break;
            
            // Pass flight set up by throwPass. After the cooldown it checks the intended receiver
            // and the receiver's nearest teammate on every tick.
            case 0x02:
                move();
                if (cooldown == 0 && GameState.isStopped()) {
                    // target must hold a valid slot in this mode; throwPass sets it after
                    // setMode(2).
                    Athlete carrier = GameState.players[target];
                    int carrierDistSq = GameController.distanceSquared(position.x, position.z, carrier.pos.x, carrier.pos.z);
                    // findClosest fills outBuffer, and its return value is used directly as a
                    // players slot for the teammate.
                    int mateIdx = carrier.findClosest(outBuffer, true, false);
                    Athlete mate = GameState.players[mateIdx];
                    int mateDistSq = GameController.distanceSquared(position.x, position.z, mate.pos.x, mate.pos.z);
                    
                    int attackChoice = 0;
                    // Latches once, when the object is within 960 of the receiver but not nearer
                    // than 384 (921600 and 147456 are their squares).
                    if (carrierDistSq <= 921600 && carrierDistSq >= 147456 && !engaged) {
                        engaged = true;
                        phase = 1;
                        counter = GameState.randomRange(1, 4);
                    }
                    
                    // Execute phase countdown
                    if (phase != 0 && --phase == 0) { // knock the carrier down when the phase ends
                        carrier.knockDown();
                    }

                    // Only counts down while the teammate is within 960. When it reaches zero on
                    // this tick, attackChoice becomes 1 for this tick only.
                    if (mateDistSq <= 921600 && counter != 0 && --counter == 0) {
                        attackChoice = 1;
                    }
                    
                    if (attackChoice != 0 && mate.index != GameState.activeSlot) {
                        mate.addFlags(0x1010);
                    }
                    
                    // Close enough to the carrier
                    if (carrierDistSq <= 921600 && carrierDistSq <= 16384) {
                        Camera.shake();
                        
                        // A team 0 receiver becomes the active player and gets action 6 before the
                        // outcome is rolled.
                        if (carrier.team == 0) {
                            GameState.setActivePlayer(target);
                            carrier.action = 6;
                        }
                        
                        int actionChoice = 0;
                        int impactTargetIndex = -1;
                        // pickTargets writes up to two nearby slots into Archive.targetPair, with
                        // -1 for an empty entry. Their weights count against the catch.
                        carrier.pickTargets(Archive.targetPair);
                        int impactA = Archive.targetPair.first;
                        int impactB = Archive.targetPair.second;
                        short loadCapacity = GameState.randomByte();
                        int totalWeight = 0;
                        if (impactA != -1) {
                            totalWeight += GameState.players[impactA].getWeight();
                        }
                        if (impactB != -1) {
                            totalWeight += GameState.players[impactB].getWeight();
                        }
                        // Clean catch when a random byte plus the nearby players' weights stays
                        // within the receiver's load cap. For example, a roll of 100 with weights
                        // 40 and 30 makes 170, which a cap of 200 accepts, giving choice 1.
                        if (loadCapacity + totalWeight <= carrier.getLoadCap()) {
                            actionChoice = 0x1;
                            impactTargetIndex = impactA;
                        } else {
                            // On a failed catch, the first nearby player may deflect it (choice 4)
                            // if a random byte is below their limit and isFree is false. The
                            // second is tried only when the first was not chosen.
                            if (impactA != -1 && GameState.randomByte() < GameState.players[impactA].getLimit() && !GameState.players[impactA].isFree()) {
                                actionChoice = 0x4;
                                impactTargetIndex = impactA;
                            }
                            
                            if (actionChoice == 0 && impactB != -1 && GameState.randomByte() < GameState.players[impactB].getLimit() && !GameState.players[impactB].isFree()) {
                                actionChoice = 0x4;
                                impactTargetIndex = impactB;
                            }
                            
                            // A deflection can be upgraded to a takeaway (choice 3), either by a
                            // roll below 0x33 when downNumber is not 3 or whenever the chosen
                            // player's penalty is positive. impactTargetIndex is set here only
                            // together with choice 4.
                            if (impactTargetIndex != -1 && (actionChoice == 0x4 && DriveState.downNumber != 0x3 && GameState.randomByte() < 0x33 || GameState.players[impactTargetIndex].getPenalty() > 0)) {
                                actionChoice = 0x3;
                            }
                        }
                        
                        // With nothing chosen, the object bounces away (choice 2).
                        if (actionChoice == 0) {
                            actionChoice = 0x2;
                        }
                        
                        // Difficulty 2 never allows a takeaway; it stays a deflection.
                        if (DriveState.difficulty == 2 && actionChoice == 0x3) {
                            actionChoice = 0x4;
                        }
                        
                        switch (actionChoice) {
                            case 0x1:
                                giveBallTo(carrier);
                                break;
                            
                            case 0x2:
                                // Bounces off with negative z velocity. Mode 0x10 only calls move,
                                // so the flight ends on ground contact, where move reports outcome
                                // 6 and switches to mode 1. The 10000-tick cooldown then holds off
                                // mode 1's pickup search.
                                setMode(0x10);
                                target = -1;
                                velocity.x = GameState.randomRange(-150, 150);
                                velocity.y = GameState.randomRange(-75, 64);
                                velocity.z = GameState.randomRange(-150, -75);
                                cooldown = 10000;
                                break;
                            
                            case 0x3:
                                Athlete targetPlayer = GameState.players[impactTargetIndex];
                                // A takeaway falls back to a deflection when the chosen player is
                                // not available.
                                if (!targetPlayer.isAvailable()) {
                                    deflect(targetPlayer);
                                } else {
                                    // Mode 0 hides the views. Possession passes to the chosen
                                    // player's team, and snapCount 40 makes update return early
                                    // until it is cleared.
                                    setMode(0);
                                    target = -1;
                                    GameState.finishPreSnap();
                                    GameState.selectPlayer(targetPlayer.index);
                                    targetPlayer.releaseBall();
                                    GameState.setPossession(targetPlayer.team);
                                    GameState.refreshStates();
                                    GameState.dirtyFlag = true;
                                    GameState.setAllStates(0x5);
                                    Archive.playSound(185, Controller.soundBuffer);
                                    Camera.setFade(30);
                                    GameState.targetA = targetPlayer.index;
                                    GameState.stateA++;
                                    GameState.snapCount = 40;
                                }
                                break;
                            
                            case 0x4:
                                deflect(GameState.players[impactTargetIndex]);
                                break;
                        }
                    }
                }
                break;
            
            // Ignores velocity for x and z and closes the gap evenly. For example, a gap of 400
            // with 4 steps moves 100, and the next tick's 300 with 3 steps moves 100 again.
            case 0x04: // Homing in on the target player
                Athlete route_player = getTargetUnit();
                if (route_player != null) {
                    int dx = route_player.pos.x - position.x;
                    int dz = route_player.pos.z - position.z;
                    // Height follows the same gravity rule as move: y gains velocity.y - 6, then
                    // velocity.y drops by 12.
                    position.y += velocity.y - 6;
                    velocity.y -= 12;
                    position.x += dx / steps;
                    position.z += dz / steps;
                    steps--;
                }
                
                // Reads players[target] even when getTargetUnit gave null, so target must be valid
                // here. The object is handed over once within 192.
                Athlete targetPlayer = GameState.players[target];
                int targetDistSq = GameController.distanceSquared(position.x, position.z, targetPlayer.pos.x, targetPlayer.pos.z);
                
                if (targetDistSq <= 36864) {
                    giveBallTo(targetPlayer);
                }
                break;
            
            // The same homing as mode 4, but the object is handed to the target when steps reaches
            // zero, with no distance test.
            case 0x08: // Homing in on the target player until the steps run out
                Athlete chase_player = getTargetUnit();
                if (chase_player != null) {
                    int dx = chase_player.pos.x - position.x;
                    int dz = chase_player.pos.z - position.z;
                    position.y += velocity.y - 6;
                    velocity.y -= 12;
                    position.x += dx / steps;
                    position.z += dz / steps;
                    if (--steps == 0) {
                        giveBallTo(GameState.players[target]);
                    }
                }
                break;
            
            case 0x10:
                move();
                break;
            
            // Waits until the object is within 192 of the first slot of the team not on offense.
            // It then hands that player a new launch toward a computed landing point and switches
            // to mode 0x40.
            case 0x20:
                Athlete receiver_player = GameState.players[(DriveState.offense ^ 1) * 11];
                int distSq = GameController.distanceSquared(position.x, position.z, receiver_player.pos.x, receiver_player.pos.z);
                
                if (distSq <= 36864) {
                    Athlete actor = receiver_player;
                    GameState.targetC = receiver_player.index;
                    // The branch is taken from GameState.isCoachMode. Each branch computes a
                    // landing x and z, a speed divisor and a target for aimAtTarget.
                    boolean isComputer = GameState.isCoachMode();
                    GameState.finishPreSnap();
                    GameState.setHeldPlayer(-1);
                    actor.action = 0x6;
                    actor.pos.x = position.x;
                    actor.pos.y = 0;
                    actor.pos.z = position.z;
                    
                    int throwTargetX;
                    int throwTargetZ;
                    int speedMultiplier;
                    if (isComputer) {
                        // lateralOffset is a non-positive multiple of 192. For example, a draw of
                        // 2 gives -384, so throwTargetX is 1920 + (-2 << 6) = 1792 and
                        // throwTargetZ is 1920 - 384 = 1536.
                        int lateralOffset = 0 - GameState.randomRange(0, 5) * 192;
                        if (GameState.possession == 0) {
                            GameState.setActivePlayer(10);
                        } else {
                            GameState.setActivePlayer(0);
                        }
                        
                        throwTargetX = 1920 + (lateralOffset / 192 << 0x6);
                        if (throwTargetX < 0) {
                            throwTargetX = 0;
                        } else if (throwTargetX > 4800) {
                            throwTargetX = 4800;
                        }
                        
                        throwTargetZ = 1920 + lateralOffset;
                        if (throwTargetZ < -2880) {
                            throwTargetZ = -2880;
                        }
                        
                        speedMultiplier = 128;
                        target = -1;
                        
                        // Each non-active player of the offense is sent to the spot where it
                        // already stands.
                        for (int i = DriveState.offense * 11; i != DriveState.offense * 11 + 11; i++) {
                            if (GameState.activeSlot != i) {
                                int playerX = GameState.players[i].pos.x;
                                int playerZ = GameState.players[i].pos.z;
                                GameState.players[i].moveTo(playerX, playerZ);
                            }
                        }
                        
                        GameState.clearDirty();
                    } else {
                        // Landing z is a random multiple of 192 between 43 and 50 below zero, for
                        // example 45 giving -8640. It is raised by 1920 when fieldX is 5760 and
                        // capped at -2880.
                        throwTargetZ = -(GameState.randomRange(43, 50) * 192);
                        
                        if (DriveState.fieldX == 5760) {
                            throwTargetZ += 1920;
                        }
                        
                        if (throwTargetZ > -2880) {
                            throwTargetZ = -2880;
                        }
                        
                        int xAdjust = 0;
                        if ((actor.flags & 0x100000) != 0) {
                            xAdjust = -4160;
                        } else if ((actor.flags & 0x80000) != 0) {
                            xAdjust = 4160;
                        }
                        
                        // Flag bits move the landing x to -4160 or 4160 before a random spread
                        // scaled by 12 minus the speed stat. A speed of 8, for instance, allows up
                        // to (4 * 192) / 2 = 384 either way.
                        throwTargetX = xAdjust + GameState.randomRange(0, (12 - actor.stats.speed) * 192 / 2) * (GameState.randomBool() ? -1 : 1);
                        speedMultiplier = 192;
                        target = (GameState.possession ^ 1) * 11;
                        
                        if (GameState.possession == 1) {
                            GameState.setActivePlayer(target);
                        } else {
                            GameState.setActivePlayer(0);
                        }
                        
                        GameState.getActivePlayer().action = 0x6;
                    }
                    
                    // velocity.y is 6 * timeSteps. Without pause scaling, n ticks of move change y
                    // by n*vy - 6n², which is zero here, so the object is back at its launch
                    // height after timeSteps ticks. For example, dz 9600 at 192 gives 50 ticks
                    // with vy 300.
                    int timeSteps = Math.abs(throwTargetZ - position.z) / speedMultiplier;
                    velocity.x = (throwTargetX - position.x) / timeSteps;
                    velocity.y = -timeSteps * -12 / 2;
                    velocity.z = (throwTargetZ - position.z) / timeSteps;
                    // In the first branch the pickup check is armed 5 ticks before the flight
                    // ends, but never sooner than 1 tick.
                    cooldown = timeSteps - (isComputer ? 5 : 0);
                    
                    if (cooldown < 1) {
                        cooldown = 1;
                    }
                    
                    targetX = throwTargetX;
                    targetY = throwTargetZ;
                    Camera.focusOn(throwTargetX, throwTargetZ, 0);
                    // Mode 0x40 makes the next update calls run move and the pickup search.
                    // aimAtTarget then sends the chosen target toward the landing point.
                    setMode(0x40);
                    aimAtTarget();
                }
                break;
            
            case 0x100:
            case 0x200:
                move();
                break;
            
            default:
                return;
        }
        
        // Sprite facing based on direction
        int column = 0;
        int frame = 0;
        int vxSq = velocity.x * velocity.x;
        int vySq = velocity.y * velocity.y;
        int vzSq = velocity.z * velocity.z;
        
        // Frame 2 for range up to 50, frame 1 for up to 204, otherwise frame 0. Other modes always
        // use frame 0.
        if (mode == 0x02) { // Pick the sprite based on range
            if (range <= 50) {
                frame = 0x2;
            } else if (range <= 204) {
                frame = 0x1;
            }
        }
        
        if (mode == 0x20) {
            frame = 0x0;
            column = 0x1;
        } else if (mode == 0x10 || mode == 0x200 || (mode == 0x02 && range <= 50)) { // Random frame while moving
            if (velocity.x != 0 || velocity.y != 0 || velocity.z != 0) {
                column = GameState.randomRange(0, 3);
            }
        } else if (vzSq >= vxSq << 0x4) { // Mostly along z
            column = 0x1;
        } else if (velocity.z > 0 && vzSq * 3 > vxSq) {
            column = velocity.x > 0 ? 0x0 : 0x2;
        } else if (vySq < 0x900) { // Little vertical speed
            column = 0x3;
        } else {
            if (velocity.x > 0) {
                column = velocity.y > 0 ? 0x2 : 0x0;
            } else {
                column = velocity.y > 0 ? 0x0 : 0x2;
            }
        }
        
        // Update the sprites
        primaryView.sprite = sprites[frame];
        // Each column is an 8-pixel strip in the hit box.
        primaryView.hitBox.setOffset(column << 0x3, 0, true);
        // Writes into secondaryView's existing origin object, keeping it under the object at
        // ground level.
        secondaryView.origin.x = position.x;
        secondaryView.origin.y = 0;
        secondaryView.origin.z = position.z;
    }
    
    // Launch from the passer toward where the target player is heading and enter mode 2
    static final void throwPass(int passer_slot, int target_slot) {
        // Slots 22 and above are rejected, since players has 22 entries as scanned in update.
        if (passer_slot >= 0x16 || target_slot >= 0x16) {
            return;
        }
        
        Athlete passer = GameState.players[passer_slot];
        Athlete receiver = GameState.players[target_slot];
        position.x = passer.pos.x;
        // The object starts 320 above the passer at the passer's x and z.
        position.y = passer.pos.y + 320;
        position.z = passer.pos.z;
        GameState.selectedA = target_slot;
        range = passer.getSpeedRating();
        // Caches the receiver's load cap, which mode 2 later compares against in the catch roll.
        receiver.loadCap = receiver.getLoadCap();
        int distLog = GameController.approxSqrt(GameController.distanceSquared(passer.pos.x, passer.pos.z, receiver.pos.x, receiver.pos.z));
        // approxSqrt output divided by 256 serves as a frame count for the first intercept guess.
        // That guess is then refined with the predicted spot.
        int interceptCount = distLog / 256;
        // Per-tick lead of the receiver is its step scaled by getScale over 256. For example, a
        // scale of 256 and step.x of 10 give forwardX 10.
        int focusFactor = receiver.getScale();
        int forwardX = focusFactor * receiver.step.x >> 8;
        int forwardZ = focusFactor * receiver.step.z >> 8;
        int predictedDistLog = GameController.approxSqrt(GameController.distanceSquared(passer.pos.x, passer.pos.z, receiver.pos.x + interceptCount * forwardX, receiver.pos.z + interceptCount * forwardZ));
        // The refined tick count is the predicted distance over 256, and at least 1 here. For
        // example, 2560 gives 10 ticks, so the intercept is the receiver's position plus 10 leads.
        int stepDistance = predictedDistLog < 256 ? 0x1 : predictedDistLog / 256;
        int interceptX = receiver.pos.x + stepDistance * forwardX;
        int interceptZ = receiver.pos.z + stepDistance * forwardZ;
        // When the intercept falls outside x ±5120, it is mirrored to the other side of the
        // receiver. In z, beyond -11520 it is pushed back from the end line.
        if (interceptX > 5120) {
            interceptX = receiver.pos.x - stepDistance * forwardX;
        } else if (interceptX < -5120) {
            interceptX = receiver.pos.x - stepDistance * forwardX;
        }
        if (interceptZ < -11520) {
            interceptZ = -11520 - stepDistance * forwardZ;
        }
        // When the intercept is beyond the passer's reach, it is pulled toward the passer in
        // proportion. The flight time is then recomputed.
        if (predictedDistLog > passer.getMaxDistance()) {
            // Scales the offset from the passer by maxDistance over predictedDistLog. For example,
            // a max of 1280 against 2560 halves it; the tick count is then recomputed from the
            // shortened distance.
            interceptX = passer.pos.x + (interceptX - passer.pos.x) * passer.getMaxDistance() / predictedDistLog;
            interceptZ = passer.pos.z + (interceptZ - passer.pos.z) * passer.getMaxDistance() / predictedDistLog;
            stepDistance = GameController.approxSqrt(GameController.distanceSquared(passer.pos.x, passer.pos.z, interceptX, interceptZ)) / 256;
        }
        targetX = interceptX;
        targetY = interceptZ;
        velocity.x = (interceptX - position.x) / stepDistance;
        // Without pause scaling, an even tick count n gives a net height change of +320 over n
        // ticks of move. For example, n 10 gives vy 32 + 60 = 92, and 920 - 600 = 320.
        velocity.y = 320 / stepDistance - -12 * (stepDistance / 2);
        velocity.z = (interceptZ - position.z) / stepDistance;
        // Catch checks in mode 2 start only after half the flight.
        cooldown = stepDistance >> 1;
        engaged = false;
        phase = 0;
        counter = 0;
        // target is assigned after setMode. That is safe because setMode only touches mode and
        // visibility.
        Camera.focusOn(interceptX, interceptZ, receiver.getDrawMode());
        setMode(0x2);
        target = target_slot;
    }
    
    // Home in on the given player over four steps
    static final void startApproach(int target_slot) {
        Athlete target_player = GameState.players[target_slot];
        setMode(0x4);
        target = target_slot;
        int z_gap = target_player.pos.z - position.z;
        // Scales the z gap by 256/156. For example, a gap of 1560 gives 2560.
        int interval_duration = (z_gap << 0x8) / 0x9C;
        position.y = 0;
        velocity.x = 0;
        // Subtraction binds tighter than the shift, so the whole difference is shifted. With 2560
        // this is (6553 + 15360) >> 8 = 85.
        velocity.y = 0x1000000 / interval_duration - (interval_duration * -12 >> 1) >> 8;
        // Mode 4 moves x and z by gap over steps rather than by velocity, so this value affects
        // only the sprite column choice.
        velocity.z = 0x9C;
        position.y = 256;
        steps = 4;
    }
    
    // Launch from the passer toward where the target player will be
    static final void startFlight(int passer_slot, int target_slot) {
        // Does nothing unless the game reports stopped. No state changes in that case.
        if (!GameState.isStopped()) {
            return;
        }
        
        GameState.setHeldPlayer(-1);
        if (DriveState.offense == 0) {
            GameState.setActivePlayer(-1);
        }
        
        setMode(0x8);
        target = target_slot;
        Athlete passer = GameState.players[passer_slot];
        Athlete receiver = GameState.players[target_slot];
        position.x = passer.pos.x;
        position.y = passer.pos.y + 256;
        position.z = passer.pos.z;
        int distLog = GameController.approxSqrt(GameController.distanceSquared(passer.pos.x, passer.pos.z, receiver.pos.x, receiver.pos.z));
        // This uses 196 per step, not the 256 that throwPass uses. A close target still takes
        // one step.
        int interceptCount = distLog / 196;
        int predictedDistLog = GameController.approxSqrt(GameController.distanceSquared(passer.pos.x, passer.pos.z, receiver.pos.x + interceptCount * receiver.step.x, receiver.pos.z + interceptCount * receiver.step.z));
        int stepDistance = 0;
        stepDistance = predictedDistLog < 196 ? 1 : predictedDistLog / 196;
        int interceptX = receiver.pos.x + stepDistance * receiver.step.x;
        int interceptZ = receiver.pos.z + stepDistance * receiver.step.z;
        velocity.x = (interceptX - position.x) / stepDistance;
        // With no start offset, an even tick count gives a net height change of zero over that
        // many ticks, starting from 256 above the passer.
        velocity.y = 0 / stepDistance - -12 * (stepDistance / 2);
        velocity.z = (interceptZ - position.z) / stepDistance;
        // Mode 8 homes on the receiver and hands the object over when these steps run out.
        steps = stepDistance;
    }
    
    // Launch from the given player in a random direction
    static final void fumble(int carrier_slot) {
        Athlete carrier = GameState.players[carrier_slot];
        GameState.setHeldPlayer(-1);
        position.x = carrier.pos.x;
        position.y = carrier.pos.y + 320;
        position.z = carrier.pos.z;
        // Loose mode: the pickup search in update waits out the 10-tick cooldown. snapCount 40
        // makes update return early until it is cleared.
        setMode(0x1);
        GameState.clearStates(0x6);
        cooldown = 10;
        GameState.snapCount = 40;
        // One of 8 directions from the GameController tables, scaled by a power of 55 to 105 over
        // 256. For example, a table value of 256 with power 80 gives 80.
        int angleIdx = GameState.randomByte() & 0x7;
        int power = GameState.randomRange(55, 105);
        velocity.x = GameController.directionX[angleIdx] * power >> 8;
        velocity.y = 0;
        velocity.z = GameController.directionZ[angleIdx] * power >> 8;
    }
    
    // Launch a kick; the longer it is, the likelier it goes wide
    static final void startKick() {
        int onTarget = 1;
        int aimX = 0;
        // Distance grows by one per 192 of fieldX. For example, fieldX 0 gives 67, which is over
        // 50, so a roll below 192 misses; at 40 or below the kick is always on target.
        int kickDistance = 67 + DriveState.fieldX / 192;
        int roll = GameState.randomRange(0, 255);
        if (kickDistance > 50) {
            if (roll < 192) {
                onTarget = 0;
            }
        } else if (kickDistance > 45) {
            if (roll < 128) {
                onTarget = 0;
            }
        } else if (kickDistance > 40 && roll < 65) {
            onTarget = 0;
        }
        // Random z between two multiples of 192 around the possession team's yard offset, shifted
        // by fieldX - 1920.
        int aimZ = GameState.randomRange(-(GameState.getYardOffset(GameState.possession) + 2) * 192, -(GameState.getYardOffset(GameState.possession) - 2) * 192) + DriveState.fieldX - 1920;
        // An on-target kick moves 960 further in negative z and keeps x at 0. A miss keeps z and
        // puts x at ±1920.
        if (onTarget != 0) {
            aimZ -= 960;
        } else {
            aimX = 1920 * (GameState.randomBool() ? 1 : -1);
        }
        Athlete kicker = GameState.getKicker();
        GameState.finishPreSnap();
        GameState.setHeldPlayer(-1);
        setMode(0x100);
        kicker.action = 6;
        kicker.animation.play(8);
        position.x = kicker.pos.x;
        position.y = 0;
        position.z = kicker.pos.z;
        int speed = GameState.randomRange(192, 256);
        int timeSteps = Math.abs(aimZ - position.z) / speed;
        velocity.x = (aimX - position.x) / timeSteps;
        // 6 * timeSteps, so without pause scaling the object returns to height 0 after timeSteps
        // ticks. move then reports outcome 8 if it is still in mode 0x100.
        velocity.y = -timeSteps * -12 >> 1;
        velocity.z = (aimZ - position.z) / timeSteps;
        cooldown = timeSteps;
    }
    
    // Launch a long kick downfield from the given player
    static final void startPunt(Athlete punter) {
        GameState.targetC = GameState.targetD = punter.index;
        int landingZ = position.z - GameState.randomRange(35, 45) * 192;
        int xAdjust = 0;
        if ((punter.flags & 0x100000) != 0) {
            xAdjust = -4160;
        } else if ((punter.flags & 0x80000) != 0) {
            xAdjust = 4160;
        }
        GameState.finishPreSnap();
        GameState.setHeldPlayer(-1);
        setMode(0x80);
        punter.action = 6;
        position.x = punter.pos.x;
        position.y = 0;
        position.z = punter.pos.z;
        // Same landing spread as the second branch of mode 0x20: flag bits pick ±4160, and a
        // random offset is scaled by 12 minus the punter's speed stat.
        int landingX = xAdjust + GameState.randomRange(0, (12 - punter.stats.speed) * 192 / 2) * (GameState.randomBool() ? -1 : 1);
        int speed = GameState.randomRange(128, 192);
        int timeSteps = Math.abs(landingZ - position.z) / speed;
        velocity.x = (landingX - position.x) / timeSteps;
        velocity.y = -timeSteps * -12 >> 1;
        velocity.z = (landingZ - position.z) / timeSteps;
        // Pickup by the nearest player is held off for the whole flight, but move's takeover check
        // can still switch to mode 1 while the object is below 640.
        cooldown = timeSteps;
        GameState.setAllStates(6);
        targetX = landingX;
        targetY = landingZ;
        target = -1;
        int receivingTeam = GameState.possession ^ 1;
        if (GameState.hasReturner(GameState.getReturnMode())) {
            // The returner is the last slot (index 10) of the team without possession.
            target = receivingTeam * 11 + 11 - 1;
            if (GameState.possession == 1) {
                GameState.setActivePlayer(target);
                GameState.getActivePlayer().action = 6;
            }
        }
        // Sends the returner toward the landing point, if there is one, and focuses the camera on
        // it either way.
        aimAtTarget();
        GameState.clearDirty();
    }
    
    // Stop: hide the views and clear the target
    static final void stop() {
        // setMode already hides nothing for 0x200, so the views are hidden here explicitly.
        setMode(0x200);
        secondaryView.visible = primaryView.visible = false;
        target = -1;
    }
    
    // Set the mode; the views are visible in every mode but 0
    static final void setMode(int new_mode) {
        mode = new_mode;
        // Keeps visibility tied to the mode, so the views show during any flight and hide only
        // after a handoff sets mode 0.
        secondaryView.visible = primaryView.visible = new_mode != 0;
    }
    
    // Target player in modes 2, 4 and 8, else null
    static final Athlete getTargetUnit() {
        switch (mode) {
            case 0x02:
            case 0x04:
            case 0x08:
                // Indexes players without checking target, relying on the launch methods having
                // set it for these modes.
                return GameState.players[target];
            
            default:
                return null;
        }
    }
    
    // Rating set by throwPass while in mode 2, else 256
    static final int getRange() {
        if (mode == 0x2) {
            return range;
        }
        
        return 256;
    }
    
    // Scale factor from getRange(): 256, 281, 307 or 333
    static final int getIntervalScale() {
        // Example: a range of 150 fails the 256 and 204 tests and passes the 127 test, giving 307.
        // Outside mode 2 the result is always 256.
        if (getRange() >= 256) {
            return 256;
        }
        
        if (getRange() > 204) {
            return 281;
        }
        
        if (getRange() > 127) {
            return 307;
        }
        
        return 333;
    }
    
    // Advance position by velocity with gravity, then handle pickup, out of bounds and ground contact
    private static void move() {
        // The else branch only pins the value at zero, so a negative cooldown is cleared on the
        // next call.
        if (cooldown > 0) {
            cooldown--;
        } else {
            cooldown = 0;
        }
        
        // A fully stopped object on the ground skips the step and all edge and ground checks.
        if (velocity.x == 0 && velocity.y == 0 && velocity.z == 0 && position.y == 0) {
            return;
        }
        
        // Keeps the position before this step in the shared Archive.tempPos. The mode 0x100 edge
        // test uses that pre-step height and x.
        MotionVector temp = Archive.tempPos;
        temp.x = position.x;
        temp.y = position.y;
        temp.z = position.z;
        int scaledX = velocity.x;
        int scaledY = velocity.y - 6;
        int scaledZ = velocity.z;
        int gravity = -12;
        
        // While paused, velocity and gravity scale by pauseDelay percent. For example, a delay of
        // 50 turns vx 100 into 50 and gravity into -6.
        if (GameState.pauseFlag) {
            scaledX = velocity.x * GameState.pauseDelay / 100;
            scaledY = (velocity.y - 6) * GameState.pauseDelay / 100;
            scaledZ = velocity.z * GameState.pauseDelay / 100;
            gravity = -0xC * GameState.pauseDelay / 100;
        }
        
        // Apply velocity
        position.x += scaledX;
        position.y += scaledY;
        position.z += scaledZ;
        velocity.y += gravity;
        
        // A free player of the other side close enough takes over
        if (GameState.isStopped() && (mode == 0x100 || mode == 0x80) && position.y < 640) {
            int startIndex = (DriveState.offense ^ 1) * 11;
            int endIndex = startIndex + 11;
            for (int i = startIndex; i < endIndex; i++) {
                // The first free player of the non-offense team whose getDistSq is under 409600
                // (640 squared) knocks the object loose. It pops up at vy 100 with a 50-tick
                // cooldown before pickup.
                if (GameState.players[i].isFree() && GameState.players[i].getDistSq() < 409600) {
                    if (DriveState.offense == 1) {
                        GameState.setActivePlayer(i);
                    }
                    setMode(0x01);
                    velocity.x = GameState.randomRange(-175, 175);
                    velocity.y = 100;
                    velocity.z = GameState.randomRange(-175, 175);
                    GameState.clearStates(0x6);
                    GameState.setAllStates(0x6);
                    cooldown = 50;
                    break;
                }
            }
        }
        
        // Check out-of-bounds: per-state handling
        if (GameState.isStopped() && mode != 0x200 && (position.x > 5120 || position.x < -5120 || position.z > 11520 || position.z < -11520)) {
            // Outcome 6 is the default for modes not handled below, such as 0x10. Mode 2 computes
            // an outcome but never reports it.
            int outcome = 6;
            
            switch (mode) {
                case 0x01:
                    // Inside z ±9600 the outcome is 2. Beyond that, it depends on whether the end
                    // it crossed matches the defending side.
                    if (position.z <= 9600 && position.z >= -9600) {
                        outcome = 2;
                        if ((GameState.teamSides[GameState.possession].flags & 2) != 0) {
                            GameState.stateA++;
                        }
                    } else {
                        int defenseSide = DriveState.offense == GameState.possession ? 0 : 1;
                        int outOfBoundsSide = position.z > 0 ? 0 : 1;
                        
                        if (defenseSide == outOfBoundsSide) {
                            if (GameState.stateE != 1) {
                                outcome = 5;
                            } else {
                                outcome = 9;
                            }
                        } else {
                            outcome = 9;
                            if ((GameState.teamSides[GameState.possession].flags & 2) != 0) {
                                GameState.stateA++;
                            }
                        }
                    }
                    break;
                
                case 0x40:
                    Camera.shake();
                    if (position.z > 9600) {
                        outcome = 9;
                    } else {
                        outcome = 2;
                    }
                    break;
                
                case 0x100:
                    // Uses the pre-step point: at least 640 high and within x ±592 gives outcome
                    // 7, anything else gives 8.
                    if (temp.y >= 640 && temp.x >= -592 && temp.x <= 592) {
                        outcome = 7;
                    } else {
                        outcome = 8;
                    }
                    GameState.clearDirty();
                    break;
                
                case 0x80:
                    Camera.shake();
                    // Leaving the field in punt mode first hands possession to the team not on
                    // offense. Beyond z -9600 the outcome is 9.
                    GameState.setPossession(DriveState.offense ^ 1);
                    GameState.refreshStates();
                    GameState.stateA++;
                    
                    if (position.z < -9600) {
                        outcome = 9;
                    } else {
                        outcome = 2;
                    }
                    break;
            }
            
            if (mode != 0x02) {
                GameState.setFlagsAndPos(outcome, position.x, position.z);
            }
        }
        
        // Check ground collision: apply bounce if airborne
        if (position.y < 0) {
            position.y = 0;
            // Computed before the switch below changes mode 0x40 and 0x80 to 1, so those flights
            // still get the stronger bounce pattern.
            int shouldBounce = mode == 0x80 || mode == 0x40 || mode == 0x100 ? 1 : 0;
            
            if (mode == 0x100 && GameState.isStopped()) {
                GameState.setFlagsAndPos(8, position.x, position.z);
                GameState.clearDirty();
            }
            
            // Intentional fall-through: mode 2 shakes, reports 6 and becomes loose; mode 0x10
            // reports 6 and becomes loose; modes 4, 0x40 and 0x80 just become loose. Unlisted
            // modes return with no damping.
            switch (mode) {
                case 0x01:
                case 0x100:
                case 0x200:
                    break;
                
                case 0x02:
                    Camera.shake();
                
                case 0x10:
                    GameState.setFlagsAndPos(6, position.x, position.z);
                
                case 0x04:
                case 0x40:
                case 0x80:
                    setMode(0x01);
                    break;
                
                default:
                    return;
            }
            
            // x and z keep 45 to 125 percent, while y reverses at 20 to 45 percent. For example,
            // vy -200 at -30 becomes 60.
            int restitution = GameState.randomRange(45, 125);
            velocity.x = velocity.x * restitution / 100;
            restitution = GameState.randomRange(-45, -20);
            velocity.y = velocity.y * restitution / 100;
            restitution = GameState.randomRange(45, 125);
            velocity.z = velocity.z * restitution / 100;
            
            // Bounces from launched flights mostly cut z to a third or a fifth and sometimes
            // reverse it. Other bounces reverse each horizontal axis at a third on a coin flip.
            if (shouldBounce != 0) {
                restitution = GameState.randomRange(0, 7);
                switch (restitution) {
                    case 0:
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
                
                switch (GameState.randomRange(0, 3)) {
                    case 1:
                    case 2:
                        velocity.x /= 3;
                        break;
                    case 3:
                        velocity.x = -velocity.x;
                        velocity.x /= 5;
                        break;
                }
            } else {
                if (GameState.randomBool()) {
                    velocity.x = -velocity.x;
                    velocity.x /= 3;
                }
                if (GameState.randomBool()) {
                    velocity.z = -velocity.z;
                    velocity.z /= 3;
                }
            }
            
            // Dropping small components to zero lets the rest test at the top of move eventually
            // stop further steps.
            if (Math.abs(velocity.x) < 5) {
                velocity.x = 0;
            }
            if (Math.abs(velocity.y) < 5) {
                velocity.y = 0;
            }
            if (Math.abs(velocity.z) < 5) {
                velocity.z = 0;
            }
            
            Camera.shake();
        }
    }
    
    // Hand control to the given player and end the current flight
    private static void giveBallTo(Athlete receiver) {
        int prev_mode = mode;
        
        // Counts a change of possession when a loose or punted object goes to a player not on
        // offense, unless stateE is 1 or coach mode is on.
        if (GameState.stateE != 1 && (prev_mode == 0x01 || prev_mode == 0x80) && receiver.team != DriveState.offense && !GameState.isCoachMode()) {
            GameState.stateA++;
        }
        
        GameState.selectPlayer(receiver.index);
        receiver.releaseBall();
        
        // A mode 4 handoff skips finishPreSnap; every other mode calls it.
        if (prev_mode != 0x04) {
            GameState.finishPreSnap();
        }
        
        setMode(0x0);
        target = -1;
        
        // Only pickups from loose, aimed or punted flights refresh states and set state 8 for
        // everyone.
        if (prev_mode == 0x01 || prev_mode == 0x40 || prev_mode == 0x80) {
            GameState.refreshStates();
            GameState.setAllStates(0x8);
            Camera.shake();
        }
        
        // Reports outcome 2 at the mirrored z and returns early, so lastResult and the clock are
        // left unchanged.
        if (GameState.isCoachMode() && receiver.team == GameState.players[GameState.targetC].team && position.z > 1920 && GameState.stateA == 0) {
            GameState.setFlagsAndPos(2, position.x, -position.z);
            return;
        }
        
        // Reports outcome 6 at the receiver when a pass or flight ends with an unavailable
        // receiver.
        if (prev_mode == 0x02 || prev_mode == 0x08) {
            if (!receiver.isAvailable()) {
                GameState.setFlagsAndPos(6, receiver.pos.x, receiver.pos.z);
            }
        }
        
        if (prev_mode == 0x02) {
            GameState.targetA = receiver.index;
        }
        
        lastResult = PlayScreen.getFrameNumber();
        
        if (GameState.stateE == 1) {
            GameState.clockRunning = true;
        }
    }
    
    // Send off in a random direction and remember the given player
    private static void deflect(Athlete deflector) {
        // Mode 0x10 only moves, so the flight ends on ground contact and becomes a loose object.
        setMode(0x10);
        target = -1;
        velocity.x = GameState.randomRange(-150, 150);
        velocity.y = GameState.randomRange(-75, 64);
        // Unlike choice 2 in update(), z velocity is positive here, so this deflection heads the
        // other way.
        velocity.z = GameState.randomRange(75, 150);
        // Records the deflecting player.
        GameState.selectedB = deflector.index;
        // As with choice 2 in update, this long cooldown delays mode 1's pickup search after the
        // bounce.
        cooldown = 10000;
    }
    
    // Send the target player toward a point near (targetX, targetY) and focus the camera there
    private static void aimAtTarget() {
        // With no target, only the camera moves.
        if (target != -1) {
            Athlete target_player = GameState.players[target];
            int target_x = targetX;
            int target_z = targetY;
            int focus_x, focus_z;
            
            if (target_x < 0) {
                focus_x = target_x + GameState.randomRange(864, 864);
                focus_z = target_z + GameState.randomRange(864, 864);
            } else {
                focus_x = target_x + GameState.randomRange(-864, 864);
                focus_z = target_z + GameState.randomRange(-864, 864);
            }
            
            // Clamp to the field
            if (focus_x < -5120) {
                // Any point past an edge is pulled to 320 inside it. For example, -5300 becomes
                // -4800.
                focus_x = -4800;
            }
            if (focus_x > 5120) {
                focus_x = 4800;
            }
            if (focus_z < -11520) {
                focus_z = -11200;
            }
            if (focus_z > 11520) {
                focus_z = 11200;
            }
            
            target_player.moveTo(focus_x, focus_z);
        }
        
        // The camera gets the exact landing point, not the randomized spot the player is sent to.
        Camera.focusOn(targetX, targetY, 0);
    }
}
