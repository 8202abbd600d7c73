/*
 * Steers one unit each update in three stages: a script interpreter that runs until an opcode
 * yields, a mode stage that picks the target, and an output stage that turns the target into a key
 * press or release on the unit. In the mode stage a mode may switch to another mode and run it
 * again in the same update. issueOrder loads a script and a mode, and must run before update,
 * because reset leaves script null and update indexes it without a check. Navigators also write
 * into each other: opcode 4098 and handOff set targets, waitTicks and targetIndex on other units'
 * navigators. Mode 2 reads every teammate's state. The static scratch points and arrays are shared
 * by all instances, so their contents hold only within one call.
 */
package unnamed;

/**
 * Steers one Unit. Each update runs the unit's behaviour script until an opcode yields. A mode
 * state machine then picks targetX/targetY and two squared-distance radii. Last, that target
 * becomes a direction request written into the unit's pendingAction and pendingPress. Distances are
 * squared and compared against values such as 921600 (960²) or 147456 (384²). Script offsets are
 * in cells of 64 units (operand << 6).
 */
public final class Navigator {
    /**
     * Index of the next word in script. Opcodes that advance move it past their operands. Waiting
     * opcodes (4096, 4099, 4123, 4125, 4132) leave it on the opcode, so the same test repeats on
     * the next update.
     */
    private int scriptPos;
    /**
     * Top-level behaviour selector read by the mode stage of update and by other methods here. In
     * this class it changes only through setMode, which also zeroes subMode, ticks and state, or
     * through reset.
     */
    int mode;
    /**
     * Step within the current mode. Its meaning differs per mode: probe pattern in mode 3, heading
     * rule in mode 7, pick versus follow in modes 10 and 11. Opcode 4102 and several mode branches
     * write it directly without resetting ticks.
     */
    int subMode;
    /**
     * Updates since the last setMode, counted at the end of update. Modes test ticks == 0 to run
     * their entry work once. Updates paused by state 14 return early and are not counted.
     */
    private int ticks;
    /**
     * minX, maxX, maxY and minY hold a zone (minX ≤ x ≤ maxX, minY ≤ y ≤ maxY) in modes 10/11 and
     * pickTarget. Elsewhere they are reused. In mode 4, minX counts ticks while running a route
     * set by opcode 4098. For handOff(), minX holds a player index and maxX is 0 or 1 to pick the
     * branch. In mode 9, maxX == 1 marks that the arrival turn was already issued. minX also holds
     * the start delay read by chooseTarget.
     */
    private int minX;
    private int maxX;
    private int maxY;
    private int minY;
    /**
     * Player index chased in modes 2, 10 and 11, or -1 for none. handOff writes it on other units'
     * navigators to point them at the receiving player.
     */
    private int targetIndex;
    /**
     * Countdown in updates. While it is nonzero, modes 2, 10 and 11 skip their normal rules and
     * chase targetIndex. seekTarget's subMode 7 uses it as the delay before switching to mode 8.
     */
    private int waitTicks;
    /**
     * Goal x for the output stage. Several branches set it well past the ±5120 field bound (±6400,
     * 10240, ±12800), so the unit keeps heading one way without arriving.
     */
    int targetX;
    /**
     * Goal along position.z. The zone fields and scrimmageLine describe the same axis as y, and
     * every comparison in this class pairs it with position.z.
     */
    int targetY;
    /**
     * Squared distance at or below which atTarget holds. With 0, the unit arrives only when
     * exactly on the target. This suits targets that are pushed one step ahead every update.
     */
    private int arrivalRadius;
    /**
     * Squared distance at or below which a moving unit releases its direction key instead of
     * turning. In this class it is always set smaller than arrivalRadius: 4153 with 6773, 2076
     * with 3386, or 0 with 0.
     */
    private int nearRadius;
    /**
     * Computed twice per update. The start value is measured against the previous target and is
     * read by the script opcodes and the mode stage. The end value, measured against the new
     * target, is what isLinedUp sees between updates.
     */
    private boolean atTarget;
    /**
     * Updates since the last direction request. A turn is sent only once this exceeds turnDelay.
     * After a request it is reset to 0 and then raised to 1 at the end of update. With turnDelay 3
     * the next turn comes at least four updates later; with turnDelay 0 it can come on the very
     * next update.
     */
    private int idleCounter;
    /**
     * Y offset in world units, added to a followed player's position in modes 4 and 10 and
     * subtracted in mode 11, through clampOffset. Order 1 sets it to 256, and opcode 4107 sets it
     * to its operand times 64.
     */
    private int depthOffset;
    /**
     * Units with this set are skipped by the defender loop in handOff. Order 1 clears it.
     */
    boolean reversing;
    /**
     * Press coverage flag for mode 4. Order 1 clears it.
     */
    boolean pressCoverage;
    /**
     * Request for a pass key this update. It is cleared at the start of every update. If it is set
     * at the end, passKeys[passSlot] wins over every other output.
     */
    private boolean passReady;
    /**
     * Which passKeys entry is pressed when passReady is set.
     */
    private int passSlot;
    /**
     * Request to press key 4112 this update; it is cleared at the start. The follow-up to a mode-2
     * lunge sets it, and so does the mode-8 close-opponent roll.
     */
    private boolean evading;
    /**
     * Sub-state that other navigators read. State 14 (opcode 4108) pauses update. Teammates in
     * mode 2 count states 3 and 4. State 13, set on entering mode 5, makes defenders in modes 4,
     * 10 and 11 ignore their blocked flag. State 10 makes the next approach call disengage
     * stateParam.
     */
    int state;
    /**
     * Meaning depends on state. It holds the remaining pause in state 14 and the followed player
     * index in states 5, 8 and 9 and in zone follow. It holds the engagement given to setTarget in
     * state 10, or -1 when nothing is followed.
     */
    int stateParam;
    /**
     * Set by order 2 when the unit is in mode 4, 10 or 11. While it is set, those modes drop their
     * follow for order 8 unless the followed player is in state 13. The fallback order also
     * shortens its wait by 3. Order 1 clears it.
     */
    private boolean blocked;
    /**
     * Word-coded behaviour program: an opcode from 4096 upward followed by its operands, read at
     * scriptPos. issueOrder loads it from the yardTable arrays.
     */
    private int[] script;
    /**
     * The steered unit. Its position and sprite direction are read, and its pendingAction and
     * pendingPress outputs are written, on every update that reaches the output stage.
     */
    private Unit unit;
    /**
     * Target point for mode 2 states 2 and 3. It is always written earlier in the same update
     * before it is read.
     */
    private static Point scratchA;
    /**
     * Probe offset handed to findClosest, about 256 units long. 181 on both axes forms the
     * diagonal, since 181² × 2 is close to 256².
     */
    private static Point scratchB;
    /**
     * Origin for the probe along the current heading in mode 3 subMode 4.
     */
    private static Point scratchC;
    /**
     * One-element output array passed to findNearest in mode 3 subMode 5.
     */
    private static int[] scanResult;
    /**
     * Origin for the probe in findUnitIn.
     */
    private static Point scratchD;
    /**
     * Result pair for the receiver scan in mode 11: x holds the lowest-y receiver, and y holds one
     * that passed the pairing test.
     */
    private static Point scratchE;
    /**
     * Distance from each pass target to the zone centre, sorted in place by scanNearby.
     */
    private static int[] distances;
    /**
     * Pass target indices, swapped in step with distances so each index stays beside its distance.
     */
    private static int[] orderedIndices;
    private static int[] passKeys;
    /**
     * Zone centre used by scanNearby.
     */
    private static Point midpoint;
    /**
     * Result of scanNearby. Only x is used, and it holds a player index or -1.
     */
    private static Point nearestUnit;
    
    /**
     * The script stays null until issueOrder loads one, so update must not run before then.
     */
    public Navigator(final Unit unit) {
        this.scriptPos = 0;
        this.unit = unit;
    }
    
    /**
     * Returns to mode 0 with every counter cleared and the target on the unit itself, so with
     * arrivalRadius 0 the unit counts as arrived. The next update turns mode 0 into mode 1, which
     * holds position. The script is dropped, so issueOrder must load a new one before update runs
     * again.
     */
    final void reset() {
        this.mode = 0;
        this.subMode = 0;
        this.stateParam = 0;
        this.passSlot = 0;
        this.depthOffset = 0;
        this.idleCounter = 0;
        this.nearRadius = 0;
        this.arrivalRadius = 0;
        this.waitTicks = 0;
        this.targetIndex = 0;
        this.minY = 0;
        this.maxY = 0;
        this.maxX = 0;
        this.minX = 0;
        this.ticks = 0;
        this.script = null;
        this.evading = false;
        this.blocked = false;
        this.passReady = false;
        this.pressCoverage = false;
        this.reversing = false;
        this.atTarget = false;
        this.state = 0;
        this.targetX = this.unit.position.x;
        this.targetY = this.unit.position.z;
    }
    
    final void update() {
        int iterations = 0;
        this.passReady = false;
        this.evading = false;
        // Measured against the previous update's target, before the script may replace it.
        this.atTarget = (GameMain.distanceSquared(this.unit.position.x, this.unit.position.z, this.targetX, this.targetY) <= this.arrivalRadius);
        // Outside an idle play, any mode other than 1 can be forced into mode 1 by a random roll,
        // or by RacerAi being in mode 256. Mode 1 stands still. setMode also clears subMode, ticks
        // and state.
        if (this.mode != 1 && !PlayState.isIdle() && (PlayState.randomRange(0, 5) == 0 || RacerAi.mode == 256)) {
            this.setMode(1);
        }
        // State 14 freezes this navigator: the script, the mode stage and the output stage are all
        // skipped, and ticks and idleCounter do not advance. stateParam drops by 63 per update. An
        // operand of 200 gives 137, 74, 11, then -52, so the pause lasts four updates before state
        // and stateParam return to 0.
        if (this.state == 14) {
            this.stateParam -= 63;
            if (this.stateParam <= 0) {
                this.stateParam = (this.state = 0);
            }
            return;
        }
        // Run the behaviour script until an opcode yields
        boolean yielded = false;
        while (!yielded) {
            switch (this.script[this.scriptPos]) {
                // Waits for play phase 4, then moves on to the next opcode in the same update.
                case 4096: {
                    if (PlayState.playPhase == 4) {
                        ++this.scriptPos;
                        continue;
                    }
                    yielded = true;
                    continue;
                }
                // Relative move. The first operand is cells toward lower y and the second is cells
                // toward higher x. Operands 3 and 2 from position (0, 0) give targetY -192 and
                // targetX 128. Clearing atTarget keeps a following 4099 from passing until the new
                // target is reached.
                case 4097: {
                    ++this.scriptPos;
                    this.targetY = this.unit.position.z - (this.script[this.scriptPos++] << 6);
                    this.targetX = this.unit.position.x + (this.script[this.scriptPos++] << 6);
                    this.arrivalRadius = 6773;
                    this.nearRadius = 4153;
                    this.atTarget = false;
                    continue;
                }
                // Opcode 4098 has three operands (back, across, chance) and always consumes four
                // words. If this unit is not in unit mode 4, it may send its defender to a route
                // point. Otherwise it picks a player by owner value and stores that player in
                // minX/maxX for handOff().
                case 4098: {
                    final int across = this.script[this.scriptPos + 2];
                    final int back = this.script[this.scriptPos + 1];
                    final int chance = this.script[this.scriptPos + 3];
                    receivers: {
                        if (this.unit.mode != 4) {
                            final int defender;
                            // Acts only when this unit's pass slot has a covering defender.
                            // Indices below 22 span both 11-player sides.
                            if ((defender = PlayState.coverDefenders[this.unit.passSlot]) != -1 && defender < 22) {
                                final Unit defenderUnit = PlayState.players[defender];
                                // The odds scale the chance operand by both rating factors and
                                // then drop 16 bits. If both factors were 256, a chance of 128
                                // gives 128 × 256 × 256 >> 16 = 128, halved to 64 when offenseSide
                                // is 0. The defender takes the route when a random byte is at or
                                // below that value.
                                int odds = chance * this.unit.ratingFactor(6, false) * defenderUnit.ratingFactor(7, true) >> 16;
                                if (GameSettings.offenseSide == 0) {
                                    odds /= 2;
                                }
                                final Navigator behavior = defenderUnit.behavior;
                                // The route point is measured from this unit, not from the
                                // defender: across cells toward higher x and back cells toward
                                // lower y.
                                final int routeX = this.unit.position.x + (across << 6);
                                final int routeY = this.unit.position.z + (-back << 6);
                                // Setting minX = 1 on the defender starts mode 4's route counter.
                                // That mode then runs to this point before resuming its follow
                                // target.
                                if (behavior.unit.canAct(true) && behavior.mode == 4 && PlayState.randomByte() <= odds) {
                                    behavior.minX = 1;
                                    behavior.targetX = routeX;
                                    behavior.targetY = routeY;
                                    behavior.atTarget = false;
                                }
                            }
                        }
                        else if (back == 0) {
                            // Players are stored 11 per side, so snapSide * 11 is the first
                            // index of that side's block.
                            int candidate = PlayState.snapSide * 11;
                            final int end = candidate + 11;
                            final int lowOwner;
                            final int highOwner;
                            // The test lowOwner ≤ role < highOwner matches a single role. Across 1
                            // looks for role 2 and across 2 for role 3. Any other across value
                            // leaves the block, so the opcode only skips its operands.
                            switch (across) {
                                case 1: {
                                    lowOwner = 2;
                                    highOwner = 3;
                                    break;
                                }
                                case 2: {
                                    lowOwner = 3;
                                    highOwner = 4;
                                    break;
                                }
                                default: {
                                    break receivers;
                                }
                            }
                            // Stops at the first player on the snap side with that role. If no
                            // player has it, candidate ends at end and nothing is stored.
                            for (; candidate != end; ++candidate) {
                                final Unit candidateUnit = PlayState.players[candidate];
                                if (candidateUnit.playSlot.role >= lowOwner && candidateUnit.playSlot.role < highOwner) {
                                    break;
                                }
                            }
                            // maxX = 1 makes handOff() take the broadcast branch, with minX as the
                            // chosen player index.
                            if (candidate != end) {
                                this.minX = candidate;
                                this.maxX = 1;
                                final int direction = this.unit.directionToIndex(this.minX);
                                final int facing = PlayState.players[this.minX].sprite.facing;
                                int animation;
                                // Animation 1 is used when the chosen player is not in direction
                                // 1, 2 or 3 from this unit and faces 5, 6 or 7. Every other case
                                // uses animation 0.
                                if (direction != 1 && direction != 2 && direction != 3 && (facing == 7 || facing == 6 || facing == 5)) {
                                    animation = 1;
                                }
                                else {
                                    animation = 0;
                                }
                                this.unit.sprite.play(PlayState.playerTargets[animation]);
                            }
                        }
                    }
                    this.scriptPos += 4;
                    continue;
                }
                case 4099: {
                    // Waits for arrival at the current target.
                    if (this.atTarget) {
                        ++this.scriptPos;
                        continue;
                    }
                    yielded = true;
                    continue;
                }
                case 4100: {
                    // Never advances. Each update that finds the unit at its target picks a new x
                    // between -4864 and 4864 and keeps y. The script stays on this opcode until
                    // issueOrder loads another.
                    if (this.atTarget) {
                        this.targetX = PlayState.randomRange(-4864, 4864);
                    }
                    yielded = true;
                    continue;
                }
                case 4101: {
                    // Switches mode. setMode zeroes subMode, ticks and state, so a following 4102
                    // is needed to start in any subMode other than 0.
                    ++this.scriptPos;
                    this.setMode(this.script[this.scriptPos++]);
                    continue;
                }
                case 4102: {
                    ++this.scriptPos;
                    this.subMode = this.script[this.scriptPos++];
                    continue;
                }
                // Opcodes 4103 to 4105 set the unit's hold kind to 1, 2 or 3 and copy the operand
                // into holdTicks.
                case 4103: {
                    ++this.scriptPos;
                    this.unit.holding = 1;
                    this.unit.holdTicks = this.script[this.scriptPos++];
                    continue;
                }
                case 4104: {
                    ++this.scriptPos;
                    this.unit.holding = 2;
                    this.unit.holdTicks = this.script[this.scriptPos++];
                    continue;
                }
                case 4105: {
                    ++this.scriptPos;
                    this.unit.holding = 3;
                    this.unit.holdTicks = this.script[this.scriptPos++];
                    continue;
                }
                case 4106: {
                    ++this.scriptPos;
                    // Builds a zone from four cell operands. The first two are x offsets from the
                    // ball spot. The next two are depths from the scrimmage line toward lower y,
                    // giving maxY and then minY. Both x values are negated when fieldDirection is
                    // not 1. With ballSpotX 0, scrimmageLine 0 and operands -4, 4, 2, 10, the zone
                    // is x -256 to 256 and y -640 to -128.
                    this.minX = GameSettings.ballSpotX + (this.script[this.scriptPos++] << 6);
                    this.maxX = GameSettings.ballSpotX + (this.script[this.scriptPos++] << 6);
                    if (PlayState.fieldDirection != 1) {
                        this.minX = -this.minX;
                        this.maxX = -this.maxX;
                    }
                    this.maxY = GameSettings.scrimmageLine - (this.script[this.scriptPos++] << 6);
                    this.minY = GameSettings.scrimmageLine - (this.script[this.scriptPos++] << 6);
                    // Only the outer edge of each bound is clamped: minX and minY from below, maxX
                    // and maxY from above.
                    if (this.minX < -5120) {
                        this.minX = -5120;
                    }
                    if (this.maxX > 5120) {
                        this.maxX = 5120;
                    }
                    if (this.maxY > 11520) {
                        this.maxY = 11520;
                    }
                    if (this.minY < -11520) {
                        this.minY = -11520;
                        continue;
                    }
                    continue;
                }
                case 4107: {
                    ++this.scriptPos;
                    this.depthOffset = this.script[this.scriptPos++] << 6;
                    continue;
                }
                case 4108: {
                    // Starts a pause of the operand divided by 63, rounded up, in updates (see the
                    // state 14 check above). scriptPos is already past the operand, so the script
                    // resumes at the next opcode once the pause ends.
                    this.state = 14;
                    this.stateParam = this.script[++this.scriptPos];
                    ++this.scriptPos;
                    yielded = true;
                    continue;
                }
                // Yields without advancing, so the script parks on this opcode and every later
                // update runs only the mode and output stages.
                case 4109: {
                    yielded = true;
                    continue;
                }
                // Opcodes with no effect here are stepped over by their length. These five take
                // two operands; 4111, 4113 and 4121 take none; 4117, 4120 and 4141 take one.
                case 4110:
                case 4112:
                case 4114:
                case 4115:
                case 4116: {
                    this.scriptPos += 3;
                    continue;
                }
                case 4111:
                case 4113:
                case 4121: {
                    ++this.scriptPos;
                    continue;
                }
                case 4117:
                case 4120:
                case 4141: {
                    this.scriptPos += 2;
                    continue;
                }
                case 4118: {
                    // Works like 4100 but for y, and never advances. While the unit is at the
                    // target, it picks a y from 960 beyond the scrimmage line up to 9600 beyond
                    // it, capped at 10944.
                    if (this.atTarget) {
                        this.targetY = PlayState.randomRange(GameSettings.scrimmageLine + 960, Math.min(GameSettings.scrimmageLine + 9600, 10944));
                    }
                    yielded = true;
                    continue;
                }
                case 4119: {
                    // Requests pass slot 0 for this update only, since passReady is cleared at the
                    // start of the next update.
                    this.passReady = true;
                    this.passSlot = 0;
                    ++this.scriptPos;
                    continue;
                }
                case 4122: {
                    // This unit lacks the ball and the current animation is still playing, so the
                    // script waits here.
                    if (PlayState.ballCarrierIndex != this.unit.index && this.unit.sprite.ticksLeft >= 0) {
                        yielded = true;
                        continue;
                    }
                    ++this.scriptPos;
                    // The operand is a player number within the side given by snapSide (11
                    // per side). maxX = 0 then sends handOff() down the single-target branch.
                    this.minX = this.script[this.scriptPos++] + 11 * PlayState.snapSide;
                    final int directionToIndex = this.unit.directionToIndex(this.minX);
                    final int facing = PlayState.players[this.minX].sprite.facing;
                    int animation;
                    if (directionToIndex != 1 && directionToIndex != 2 && directionToIndex != 3 && (facing == 7 || facing == 6 || facing == 5)) {
                        animation = 1;
                    }
                    else {
                        animation = 0;
                    }
                    this.unit.sprite.play(PlayState.playerTargets[animation]);
                    this.maxX = 0;
                    continue;
                }
                case 4123: {
                    // Waits for the current animation to finish, which shows as ticksLeft below 0.
                    if (this.unit.sprite.ticksLeft < 0) {
                        ++this.scriptPos;
                        continue;
                    }
                    yielded = true;
                    continue;
                }
                case 4124: {
                    // Register write. A selector word picks minX, maxX, maxY, minY, targetIndex or
                    // waitTicks, and the value word after it is stored there. An unknown selector
                    // skips the value, so the opcode is three words either way.
                    switch (this.script[++this.scriptPos]) {
                        case 0: {
                            this.minX = this.script[++this.scriptPos];
                            break;
                        }
                        case 1: {
                            this.maxX = this.script[++this.scriptPos];
                            break;
                        }
                        case 2: {
                            this.maxY = this.script[++this.scriptPos];
                            break;
                        }
                        case 3: {
                            this.minY = this.script[++this.scriptPos];
                            break;
                        }
                        case 4: {
                            this.targetIndex = this.script[++this.scriptPos];
                            break;
                        }
                        case 5: {
                            this.waitTicks = this.script[++this.scriptPos];
                            break;
                        }
                        default: {
                            ++this.scriptPos;
                            break;
                        }
                    }
                    ++this.scriptPos;
                    continue;
                }
                case 4125: {
                    // Waits until the mode stage has reached the operand's mode, then skips both
                    // words.
                    if (this.mode == this.script[this.scriptPos + 1]) {
                        this.scriptPos += 2;
                        continue;
                    }
                    yielded = true;
                    continue;
                }
                case 4126: {
                    ++this.scriptPos;
                    // The lane operand, from -10 to 10, is shifted to index lineOfScrimmage, which
                    // holds x positions along the scrimmage line. In mode 1 the operand is
                    // consumed and nothing else happens.
                    int lane = this.script[this.scriptPos++];
                    lane += 10;
                    if (this.mode != 1) {
                        int leftDistance = 0;
                        int rightDistance = 0;
                        int nearestDistance;
                        // When the lane's distance value is under 145924 (382²), the lanes two
                        // steps to each side are measured too, and the lane's own value gets a
                        // 16129 (127²) margin. Otherwise left and right stay 0, so no neighbour
                        // can beat the lane and it is kept.
                        if ((nearestDistance = PlayState.findNearestDistance(this.unit.side, PlayState.lineOfScrimmage[lane], GameSettings.scrimmageLine)) < 145924) {
                            leftDistance = PlayState.findNearestDistance(this.unit.side, PlayState.lineOfScrimmage[lane - 2], GameSettings.scrimmageLine);
                            rightDistance = PlayState.findNearestDistance(this.unit.side, PlayState.lineOfScrimmage[lane + 2], GameSettings.scrimmageLine);
                            nearestDistance += 16129;
                        }
                        // Moves two lanes toward the larger neighbour value. With index 12, a lane
                        // value of 150000 after the margin, 200000 on the left and 90000 on the
                        // right, the left is not smaller than the right. The lane value is below
                        // the left, so the unit takes index 10.
                        if (nearestDistance < leftDistance || nearestDistance < rightDistance) {
                            if (leftDistance < rightDistance && lane < 9) {
                                lane += 2;
                            }
                            else if (nearestDistance < leftDistance && lane > -9) {
                                lane -= 2;
                            }
                        }
                        this.targetX = PlayState.lineOfScrimmage[lane];
                        this.targetY = GameSettings.scrimmageLine;
                        // If the unit is in mode 8, subMode 1 waits until this lane target is
                        // reached while in state 12.
                        this.subMode = 1;
                        this.state = 12;
                        this.atTarget = false;
                        this.nearRadius = 4153;
                        this.arrivalRadius = 6773;
                    }
                    continue;
                }
                case 4127: {
                    ++this.scriptPos;
                    final int lane = this.script[this.scriptPos++] + 10;
                    // Here maxY and minY hold a point, not a zone: the lane's x goes into maxY and
                    // the y 192 beyond the scrimmage line into minY. Mode 2 subMode 1 copies them
                    // into scratchA as x and y, but mode 2 then sets its own radii of 6773 and
                    // 4153.
                    this.maxY = PlayState.lineOfScrimmage[lane];
                    this.minY = GameSettings.scrimmageLine + 192;
                    this.nearRadius = 2076;
                    this.arrivalRadius = 3386;
                    this.state = 3;
                    this.subMode = 1;
                    continue;
                }
                // Opcodes 4128 and 4129 set or clear the unit flag given by the operand, then move
                // on without yielding.
                case 4128: {
                    ++this.scriptPos;
                    this.unit.setFlag(this.script[this.scriptPos++]);
                    continue;
                }
                case 4129: {
                    ++this.scriptPos;
                    this.unit.clearFlag(this.script[this.scriptPos++]);
                    continue;
                }
                case 4131: {
                    PlayState.assignDefender(this.unit);
                    ++this.scriptPos;
                    continue;
                }
                case 4132: {
                    // Waits until this unit holds the ball.
                    if (PlayState.ballCarrierIndex == this.unit.index) {
                        ++this.scriptPos;
                        continue;
                    }
                    yielded = true;
                    continue;
                }
                // Opcodes 4133 to 4140 aim at points past the field edges: y ±12800, and x ±6400,
                // 10240 or ±12800. When only one coordinate is set, the other keeps its value.
                // Then they advance and yield. Targets that far away are not reached, so the unit
                // keeps running that way.
                case 4133: {
                    this.targetY = -12800;
                    ++this.scriptPos;
                    yielded = true;
                    continue;
                }
                case 4134: {
                    this.targetY = -12800;
                    this.targetX = 10240;
                    ++this.scriptPos;
                    yielded = true;
                    continue;
                }
                case 4135: {
                    this.targetX = 6400;
                    ++this.scriptPos;
                    yielded = true;
                    continue;
                }
                case 4136: {
                    this.targetY = 12800;
                    this.targetX = 12800;
                    ++this.scriptPos;
                    yielded = true;
                    continue;
                }
                case 4137: {
                    this.targetY = 12800;
                    ++this.scriptPos;
                    yielded = true;
                    continue;
                }
                case 4138: {
                    this.targetY = 12800;
                    this.targetX = -12800;
                    ++this.scriptPos;
                    yielded = true;
                    continue;
                }
                case 4139: {
                    this.targetX = -6400;
                    ++this.scriptPos;
                    yielded = true;
                    continue;
                }
                case 4140: {
                    this.targetY = -12800;
                    this.targetX = -12800;
                    ++this.scriptPos;
                    yielded = true;
                    continue;
                }
                default: {
                    // An unknown opcode yields and leaves scriptPos where it is, so the script
                    // stays on it in every later update.
                    yielded = true;
                    while (this.script[this.scriptPos] < 4096 && this.script[this.scriptPos] >= 4141) {
                        ++this.scriptPos;
                    }
                    continue;
                }
            }
        }
        boolean finished = false;
        // An opponent that is sprinting has its direction forced to sprintDir. Its target is one
        // step (64 × the directionX/directionZ entries) along that direction, and the mode switch
        // is skipped for this tick.
        if (this.unit.isSprinting() && this.unit.side != GameSettings.offenseSide) {
            final int savedFrame = this.unit.sprintDir;
            this.unit.sprite.lastDir = savedFrame;
            this.unit.sprite.facing = savedFrame;
            this.targetX = this.unit.position.x + 64 * GameMain.directionX[savedFrame];
            this.targetY = this.unit.position.z + 64 * GameMain.directionZ[savedFrame];
            this.arrivalRadius = 0;
            this.nearRadius = 0;
        }
        else {
            // Each mode either sets finished and leaves, or switches mode with finished false so
            // the new mode runs in this same update. From the 100th pass on, every pass issues
            // order 10. That order normally loads a script and sets mode 1, and mode 1 always
            // finishes.
            while (!finished) {
                switch (this.mode) {
                    case 0: {
                        // Mode 0 only moves to mode 1. The target set by reset or by the script
                        // stays for this update.
                        this.setMode(1);
                        finished = true;
                        break;
                    }
                    case 1: {
                        // Holds position. The target is the unit itself, so with zero radii a
                        // moving unit releases its key and a standing one sends nothing.
                        this.targetX = this.unit.position.x;
                        this.targetY = this.unit.position.z;
                        this.arrivalRadius = 0;
                        this.nearRadius = 0;
                        finished = true;
                        break;
                    }
                    case 2: {
                        this.arrivalRadius = 6773;
                        this.nearRadius = 4153;
                        // While waitTicks runs, the unit chases targetIndex. In subMode 1, or when
                        // targetIndex is -1, the previous target is kept.
                        if (this.waitTicks != 0) {
                            --this.waitTicks;
                            if (this.subMode != 1 && this.targetIndex != -1) {
                                final MotionVector position = PlayState.players[this.targetIndex].position;
                                this.targetX = position.x;
                                this.targetY = position.z;
                            }
                            finished = true;
                            break;
                        }
                        if (PlayState.hasBallCarrier) {
                            final Unit ballCarrier = PlayState.getBallCarrier();
                            // Positive when this unit is ahead of the carrier in its team's
                            // direction of play.
                            final int aheadOfCarrier = (this.unit.position.z - ballCarrier.position.z) * PlayState.getTeamDirection();
                            final int distanceSqTo = this.unit.distanceSqTo(PlayState.ballCarrierIndex);
                            if (this.subMode == 1) {
                                // subMode 1 heads for the point stored by opcode 4127 until the
                                // unit reaches the scrimmage line. It then joins the normal
                                // pursuit in the same update.
                                Navigator.scratchA.x = this.maxY;
                                Navigator.scratchA.y = this.minY;
                                if (this.unit.position.z >= GameSettings.scrimmageLine) {
                                    this.subMode = 0;
                                }
                            }
                            if (this.subMode != 1) {
                                // The normal aim is the carrier's position as predicted for this
                                // unit.
                                Navigator.scratchA.setFrom(ballCarrier.predictPosition(this.unit), true);
                            }
                            // holdBack stays 1 for the first 20 play ticks and while in subMode 1.
                            // This keeps the unit out of state 4 in the balancing below.
                            final int holdBack = (PlayState.playTicks >= 20 && this.subMode != 1) ? 0 : 1;
                            // An active unit always presses in with state 2, and so does one more
                            // than 960 away that is ahead of the carrier. Within 960 (921600) the
                            // unit holds in state 3, and any subMode other than 1 or 2 is reset to
                            // 0.
                            if (this.unit.active) {
                                this.state = 2;
                            }
                            else if (distanceSqTo > 921600 && aheadOfCarrier > 0) {
                                this.state = 2;
                            }
                            else if (distanceSqTo < 921600) {
                                this.state = 3;
                                if (this.subMode != 2 && this.subMode != 1) {
                                    this.subMode = 0;
                                }
                            }
                            else {
                                // This balances the team between holding (state 3) and shadowing
                                // (state 4). It counts teammates in each state, and notes whether
                                // a holder is farther from the ball carrier, or a shadower
                                // nearer, than this unit.
                                final int first = this.unit.side * 11;
                                final int end = first + 11;
                                int chasingCount = 0;
                                int holdingCount = 0;
                                int holdingFarther = 0;
                                int chasingCloser = 0;
                                for (int member = first; member < end; ++member) {
                                    final Unit teammate = PlayState.players[member];
                                    switch (teammate.behavior.state) {
                                        case 3: {
                                            if (holdingFarther == 0 && PlayState.playerScores[member] > distanceSqTo) {
                                                holdingFarther = 1;
                                            }
                                            ++holdingCount;
                                            break;
                                        }
                                        case 4: {
                                            if (chasingCloser == 0 && PlayState.playerScores[member] < distanceSqTo) {
                                                chasingCloser = 1;
                                            }
                                            ++chasingCount;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                                // When the current play has neither flag bit 1 nor bit 2, every
                                // unit that reaches this branch holds.
                                if ((PlayState.currentPlay.flags & 1) == 0 && (PlayState.currentPlay.flags & 2) == 0) {
                                    this.state = 3;
                                    this.subMode = 0;
                                }
                                else {
                                    // Counts include this unit. A non-holder switches to state 3
                                    // when nobody holds, or when chasers outnumber holders by more
                                    // than one. It stays a chaser only if it already chases and a
                                    // chaser has a playerScores entry below its distance.
                                    // Otherwise, with holdBack 0 and holders outnumbering chasers
                                    // by more than one, a non-chaser moves to state 4. A holder
                                    // moves only when no holder's entry exceeds its distance. For
                                    // example, 4 holders and 1 chaser qualify, since 4 > 1 + 1.
                                    if (this.state != 3 && (holdingCount == 0 || chasingCount > holdingCount + 1)) {
                                        if (chasingCloser == 0 || this.state != 4) {
                                            this.state = 3;
                                            this.subMode = 0;
                                        }
                                    }
                                    else if (holdBack == 0 && this.state != 4 && holdingCount > chasingCount + 1 && (holdingFarther == 0 || this.state != 3)) {
                                        this.state = 4;
                                        this.subMode = 0;
                                    }
                                    // A unit left in any other state, such as 2, falls back to
                                    // holding.
                                    if (this.state != 3 && this.state != 4) {
                                        this.state = 3;
                                        this.subMode = 0;
                                    }
                                }
                            }
                            switch (this.state) {
                                case 2:
                                case 3: {
                                    if (this.subMode == 0) {
                                        // mayClose is 0 when the play is idle with no ball
                                        // carrier (or the carrier lacks sprite flags 0xC00), or
                                        // when the unit is 1024 or more away (1048576 = 1024²).
                                        final int mayClose = (PlayState.isIdle() && (PlayState.ballCarrierIndex == -1 || (PlayState.getBallCarrier().sprite.flags & 0xC00) == 0x0) || distanceSqTo >= 1048576) ? 0 : 1;
                                        // Lunge test. It always fires when mayClose is set and the
                                        // unit is within 384 (147456 = 384²). Otherwise it fires
                                        // by chance: a byte above 191 within 192 (36864 = 192²),
                                        // or above 249 within 384. The lunge aims at the carrier,
                                        // or during a non-idle play at RacerAi's position shifted
                                        // by -2 to 2 cells on each axis. subMode 2 then makes the
                                        // next update press evade once and return to subMode 0.
                                        if ((mayClose != 0 && distanceSqTo < 147456) || (distanceSqTo < 36864 && PlayState.randomByte() > 191) || (distanceSqTo < 147456 && PlayState.randomByte() > 249)) {
                                            Navigator.scratchA.x = ballCarrier.position.x;
                                            Navigator.scratchA.y = ballCarrier.position.z;
                                            if (!PlayState.isIdle()) {
                                                Navigator.scratchA.x = RacerAi.position.x + (PlayState.randomRange(-2, 2) << 6);
                                                Navigator.scratchA.y = RacerAi.position.z + (PlayState.randomRange(-2, 2) << 6);
                                            }
                                            this.subMode = 2;
                                        }
                                    }
                                    else if (this.subMode == 2) {
                                        this.evading = true;
                                        this.subMode = 0;
                                    }
                                    this.targetX = Navigator.scratchA.x;
                                    this.targetY = Navigator.scratchA.y;
                                    break;
                                }
                                case 4: {
                                    // State 4 shadows the carrier. It matches the carrier's x, and
                                    // also the carrier's y once within 384 in x; otherwise it
                                    // keeps its own y, so it slides sideways.
                                    this.targetX = ballCarrier.position.x;
                                    int abs;
                                    if ((abs = ballCarrier.position.x - this.unit.position.x) < 0) {
                                        abs = -abs;
                                    }
                                    if (abs < 384) {
                                        this.targetY = ballCarrier.position.z;
                                        break;
                                    }
                                    this.targetY = this.unit.position.z;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        else if ((RacerAi.mode != 128 && RacerAi.mode != 64) || RacerAi.position.y == 0) {
                            this.targetX = RacerAi.position.x;
                            this.targetY = RacerAi.position.z;
                        }
                        else {
                            this.targetX = RacerAi.targetX;
                            this.targetY = RacerAi.targetZ;
                        }
                        // These radii overwrite any set earlier in mode 2, including the tighter
                        // pair from opcode 4127.
                        this.arrivalRadius = 6773;
                        this.nearRadius = 4153;
                        finished = true;
                        break;
                    }
                    case 3: {
                        // Mode 3 acts only in play phase 4. In any other phase the target is left
                        // unchanged.
                        if (PlayState.playPhase == 4) {
                            subModes:
                            switch (this.subMode) {
                                case 0:
                                case 7: {
                                    this.seekTarget();
                                    break;
                                }
                                // subModes 1 to 3 probe about 256 units out in up to three
                                // directions, with ranges shrinking from 765 (585225) to 510
                                // (260100) to 382 (145924). subMode 1 tries the (-x, -y) diagonal
                                // first, then straight -y from tick 5, then the (+x, -y) diagonal
                                // from tick 8; subMode 3 mirrors this. Active units do nothing.
                                // After 50 ticks the unit moves to subMode 5 but still probes in
                                // this update.
                                case 1: {
                                    if (this.unit.active) {
                                        break;
                                    }
                                    if (this.ticks >= 50) {
                                        this.subMode = 5;
                                    }
                                    Navigator.scratchB.x = -181;
                                    Navigator.scratchB.y = -181;
                                    Unit found;
                                    if ((found = this.findUnitIn(Navigator.scratchB, 585225)) == null && this.ticks >= 5) {
                                        Navigator.scratchB.x = 0;
                                        Navigator.scratchB.y = -256;
                                        found = this.findUnitIn(Navigator.scratchB, 260100);
                                    }
                                    if (found == null && this.ticks >= 8) {
                                        Navigator.scratchB.x = 181;
                                        Navigator.scratchB.y = -181;
                                        found = this.findUnitIn(Navigator.scratchB, 145924);
                                    }
                                    if (found != null) {
                                        this.approach(found, -1);
                                    }
                                    break;
                                }
                                // subMode 2 probes straight -y first. Before tick 8 it then tries
                                // both diagonals at 382; from tick 8 it tries them at 510.
                                case 2: {
                                    if (this.unit.active) {
                                        break;
                                    }
                                    if (this.ticks >= 50) {
                                        this.subMode = 5;
                                    }
                                    Navigator.scratchB.x = 0;
                                    Navigator.scratchB.y = -256;
                                    Unit found;
                                    if ((found = this.findUnitIn(Navigator.scratchB, 585225)) == null) {
                                        Navigator.scratchB.x = -181;
                                        Navigator.scratchB.y = -181;
                                        if (this.ticks >= 8) {
                                            if ((found = this.findUnitIn(Navigator.scratchB, 260100)) == null) {
                                                Navigator.scratchB.x = 181;
                                                found = this.findUnitIn(Navigator.scratchB, 260100);
                                            }
                                        }
                                        else if ((found = this.findUnitIn(Navigator.scratchB, 145924)) == null) {
                                            Navigator.scratchB.x = 181;
                                            found = this.findUnitIn(Navigator.scratchB, 145924);
                                        }
                                    }
                                    if (found != null) {
                                        this.approach(found, -1);
                                    }
                                    break;
                                }
                                case 3: {
                                    if (this.unit.active) {
                                        break;
                                    }
                                    if (this.ticks >= 50) {
                                        this.subMode = 5;
                                    }
                                    Navigator.scratchB.x = 181;
                                    Navigator.scratchB.y = -181;
                                    Unit found;
                                    if ((found = this.findUnitIn(Navigator.scratchB, 585225)) == null && this.ticks >= 5) {
                                        Navigator.scratchB.x = 0;
                                        Navigator.scratchB.y = -256;
                                        found = this.findUnitIn(Navigator.scratchB, 260100);
                                    }
                                    if (found == null && this.ticks >= 8) {
                                        Navigator.scratchB.x = -181;
                                        Navigator.scratchB.y = -181;
                                        found = this.findUnitIn(Navigator.scratchB, 145924);
                                    }
                                    if (found != null) {
                                        this.approach(found, -1);
                                    }
                                    break;
                                }
                                // Entry sets state 11 with no target. While stateParam is -1, the
                                // unit probes 768 ahead along its current heading. On a find,
                                // approach stores that player in stateParam with state 9, so later
                                // updates just chase that player. A unit with no velocity or no
                                // heading waits.
                                case 4: {
                                    if (this.ticks == 0) {
                                        this.state = 11;
                                        this.stateParam = -1;
                                    }
                                    if (this.stateParam == -1) {
                                        if (this.unit.velocity.x == 0 && this.unit.velocity.z == 0) {
                                            break;
                                        }
                                        // Probe one step ahead in the current heading
                                        switch (this.unit.sprite.lastDir) {
                                            case -1: {
                                                break subModes;
                                            }
                                            // Direction 0 is -y and 2 is +x, and each step turns
                                            // 45° from -y toward +x, then +y, then -x.
                                            case 0: {
                                                Navigator.scratchB.x = 0;
                                                Navigator.scratchB.y = -256;
                                                break;
                                            }
                                            case 1: {
                                                Navigator.scratchB.x = 181;
                                                Navigator.scratchB.y = -181;
                                                break;
                                            }
                                            case 2: {
                                                Navigator.scratchB.x = 256;
                                                Navigator.scratchB.y = 0;
                                                break;
                                            }
                                            case 3: {
                                                Navigator.scratchB.x = 181;
                                                Navigator.scratchB.y = 181;
                                                break;
                                            }
                                            case 4: {
                                                Navigator.scratchB.x = 0;
                                                Navigator.scratchB.y = 256;
                                                break;
                                            }
                                            case 5: {
                                                Navigator.scratchB.x = -181;
                                                Navigator.scratchB.y = 181;
                                                break;
                                            }
                                            case 6: {
                                                Navigator.scratchB.x = -256;
                                                Navigator.scratchB.y = 0;
                                                break;
                                            }
                                            case 7: {
                                                Navigator.scratchB.x = -181;
                                                Navigator.scratchB.y = -181;
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                        Navigator.scratchC.x = this.unit.position.x;
                                        Navigator.scratchC.y = this.unit.position.z;
                                        final int count;
                                        // The probe reaches 768 units (589824 = 768²). Active
                                        // neighbours and those in phase 3 are skipped up to the
                                        // first usable one.
                                        if ((count = this.unit.findClosest(Navigator.scratchB, Navigator.scratchC, 589824)) != 0) {
                                            final Unit[] sortedNeighbors = Unit.sortedNeighbors;
                                            int skipped = 0;
                                            for (int j = 0; j < count; ++j) {
                                                if (sortedNeighbors[j].active || sortedNeighbors[j].phase == 3) {
                                                    ++skipped;
                                                }
                                                else {
                                                    break;
                                                }
                                            }
                                            if (skipped != count) {
                                                this.approach(sortedNeighbors[skipped], -1);
                                            }
                                        }
                                        break;
                                    }
                                    this.approach(PlayState.players[this.stateParam], -1);
                                    break;
                                }
                                case 5: {
                                    // subMode 5 goes back to seeking once this unit's playerOrder
                                    // entry is valid. Until then it heads for whatever unit
                                    // findNearest reports, if any.
                                    final int orderIndex = PlayState.playerOrder[this.unit.index % 11];
                                    if (GameMain.isValidIndex(orderIndex)) {
                                        this.subMode = 0;
                                        this.seekTarget();
                                        break;
                                    }
                                    final int nearest;
                                    if (GameMain.isValidIndex(nearest = this.unit.findNearest(Navigator.scanResult, true, false))) {
                                        final MotionVector position = PlayState.players[nearest].position;
                                        this.targetX = position.x;
                                        this.targetY = position.z;
                                    }
                                    break;
                                }
                                case 6: {
                                    this.seekTarget();
                                    break;
                                }
                                // Unknown subModes fall back to 5 for the next update.
                                default: {
                                    this.subMode = 5;
                                    break;
                                }
                            }
                        }
                        finished = true;
                        break;
                    }
                    case 4: {
                        // Entry to mode 4. With no assignment (passSlot -2), or no covered player
                        // here or in slot 0, the unit drops to mode 2 in the same update.
                        // Otherwise it follows the slot's player, stored in stateParam.
                        if (this.ticks == 0) {
                            this.minX = 0;
                            if (this.unit.passSlot == -2) {
                                this.setMode(2);
                                finished = false;
                                break;
                            }
                            int slot;
                            if ((slot = PlayState.coveredPlayers[this.unit.passSlot]) == -1) {
                                slot = PlayState.coveredPlayers[0];
                            }
                            if (slot == -1) {
                                this.setMode(2);
                                finished = false;
                                break;
                            }
                            this.state = 5;
                            this.stateParam = slot;
                        }
                        // While a route from opcode 4098 is running, minX counts updates and the
                        // target is left alone. On arrival the counter clears and following
                        // resumes in the same update.
                        if (this.minX != 0) {
                            if (!this.atTarget) {
                                ++this.minX;
                                finished = true;
                                break;
                            }
                            this.minX = 0;
                        }
                        // A blocked defender drops the follow for order 8, unless the followed
                        // player is in state 13.
                        if (PlayState.players[this.stateParam].behavior.state != 13 && this.blocked) {
                            this.issueOrder(8, 0);
                            finished = true;
                            break;
                        }
                        final MotionVector position = PlayState.players[this.stateParam].position;
                        this.targetX = position.x;
                        // In press coverage the unit matches the player's y exactly. Once the
                        // player's y drops below scrimmageLine - 960, pressCoverage clears for good and the
                        // offset applies from then on.
                        if (this.pressCoverage) {
                            if (position.z >= GameSettings.scrimmageLine - 960) {
                                this.targetY = position.z;
                            }
                            else {
                                this.pressCoverage = false;
                                this.targetY = position.z + this.clampOffset(this.stateParam);
                            }
                        }
                        else {
                            this.targetY = position.z + this.clampOffset(this.stateParam);
                        }
                        this.arrivalRadius = 6773;
                        this.nearRadius = 4153;
                        finished = true;
                        break;
                    }
                    case 5: {
                        // Mode 5 runs free and turns only at the edges. Past x 4800, a unit
                        // heading +x (2) aims at x -6400 to turn back, and one on a +x diagonal (1
                        // or 3) runs toward (4736, -12800); past -4800 this is mirrored. Past
                        // scrimmageLine + 1344 while heading 4, or past + 2880 in any heading, it
                        // aims at y -12800. Below y -11456 it aims at scrimmageLine + 2880.
                        if (this.ticks == 0) {
                            this.state = 13;
                        }
                        if (this.unit.sprite.lastDir != -1) {
                            final int x = this.unit.position.x;
                            final int y = this.unit.position.z;
                            final int direction = this.unit.sprite.lastDir;
                            if (x > 4800) {
                                if (direction == 2) {
                                    this.targetX = -6400;
                                }
                                else if (direction == 1 || direction == 3) {
                                    this.targetX = 4736;
                                    this.targetY = -12800;
                                }
                            }
                            else if (x < -4800) {
                                if (direction == 6) {
                                    this.targetX = 6400;
                                }
                                else if (direction == 7 || direction == 5) {
                                    this.targetX = -4736;
                                    this.targetY = -12800;
                                }
                            }
                            else if ((y > GameSettings.scrimmageLine + 1344 && direction == 4) || y > GameSettings.scrimmageLine + 2880) {
                                this.targetY = -12800;
                            }
                            else if (y < -11456) {
                                this.targetY = GameSettings.scrimmageLine + 2880;
                            }
                        }
                        finished = true;
                        break;
                    }
                    case 6: {
                        // Mode 6 copies RacerAi's target only on entry, then keeps it while
                        // RacerAi moves on.
                        if (this.ticks == 0) {
                            this.targetX = RacerAi.targetX;
                            this.targetY = RacerAi.targetZ;
                            this.arrivalRadius = 6773;
                            this.nearRadius = 4153;
                        }
                        finished = true;
                        break;
                    }
                    case 7: {
                        switch (this.subMode) {
                            case 0: {
                                // subMode 0 sets the start delay and moves to subMode 4 or 5 for
                                // the next update.
                                finished = this.selectRange();
                                break;
                            }
                            case 1: {
                                // subMode 1 measures the nearest opponent and lets chooseTarget
                                // decide on a pass. With no opponent the distance stays -1, which
                                // passes chooseTarget's distance < tests as a very close opponent
                                // would.
                                final int closest = this.findClosestUnit(false);
                                int distance = -1;
                                if (GameMain.isValidIndex(closest)) {
                                    distance = this.unit.distanceSqTo(closest);
                                }
                                finished = this.chooseTarget(distance);
                                break;
                            }
                            case 2:
                            case 3:
                            case 4:
                            case 5: {
                                final int closest = this.findClosestUnit(false);
                                Unit closestUnit = null;
                                int distance = -1;
                                if (GameMain.isValidIndex(closest)) {
                                    distance = this.unit.distanceSqTo(closest);
                                    closestUnit = PlayState.players[closest];
                                }
                                this.arrivalRadius = 6773;
                                this.nearRadius = 4153;
                                this.chooseTarget(distance);
                                // The heading rules apply only when chooseTarget picked no pass
                                // slot. Each subMode reacts to the closest opponent inside its own
                                // radius (3211264 = 1792², 1638400 = 1280², 409600 = 640²).
                                if (!this.passReady) {
                                    int heading = -1;
                                    switch (this.subMode) {
                                        case 2: {
                                            // A distance of -1 (no opponent) also counts as inside
                                            // this radius. subModes 2 and 3 then take heading 2 or
                                            // 6 unchanged, because the adjustments below need a
                                            // real distance.
                                            if (distance < 3211264) {
                                                heading = 2;
                                            }
                                            break;
                                        }
                                        case 3: {
                                            if (distance < 3211264) {
                                                heading = 6;
                                            }
                                            break;
                                        }
                                        case 4: {
                                            // subMode 4 stands still unless an opponent is within
                                            // 1280. It then sidesteps away: heading 6 (-x) when
                                            // the opponent is at or right of this unit, else
                                            // heading 2 (+x).
                                            this.targetX = this.unit.position.x;
                                            this.targetY = this.unit.position.z;
                                            if (distance != -1 && distance < 1638400) {
                                                if (PlayState.players[closest].position.x >= this.unit.position.x) {
                                                    heading = 6;
                                                    break;
                                                }
                                                heading = 2;
                                            }
                                            break;
                                        }
                                        case 5: {
                                            final int freeSlot;
                                            // subMode 5 may request a random eligible pass slot
                                            // when an opponent is within 640 and a 0 to 2 roll
                                            // comes out below 2.
                                            if (distance < 409600 && PlayState.randomRange(0, 2) < 2 && (freeSlot = findFreeSlot()) != -2) {
                                                this.passReady = true;
                                                this.passSlot = freeSlot;
                                            }
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    if (heading != -1) {
                                        if (distance != -1) {
                                            // Against a locked opponent, a unit already moving in
                                            // another direction keeps it. Otherwise, if the
                                            // opponent heads neither 0 nor 4, the heading turns
                                            // two steps (+2). It is then reversed if it now points
                                            // toward the opponent in y. Heading 2 becomes 4, and
                                            // with this unit's y at or below the opponent's it
                                            // becomes 0. If the opponent heads 0 or 4, the
                                            // requested heading stands.
                                            if (closestUnit.isLocked()) {
                                                if (this.unit.sprite.lastDir != heading && this.unit.sprite.lastDir != -1) {
                                                    heading = this.unit.sprite.lastDir;
                                                }
                                                else {
                                                    final int otherDirection;
                                                    if ((otherDirection = closestUnit.sprite.lastDir) != 0 && otherDirection != 4 && (((heading = (heading + 1 & 0x7) + 1 & 0x7) == 7 || heading == 0 || heading == 1) && this.unit.position.z >= closestUnit.position.z || (heading == 5 || heading == 4 || heading == 3) && this.unit.position.z <= closestUnit.position.z)) {
                                                        heading = (heading + 4 & 0x7);
                                                    }
                                                }
                                            }
                                            else if (this.unit.sprite.lastDir != -1 && (this.unit.sprite.lastDir == 2 || this.unit.sprite.lastDir == 6) && heading == (this.unit.sprite.lastDir + 4 & 0x7)) {
                                                final int reversed;
                                                if ((reversed = heading + 4 & 0x7) != 7 && reversed != 6 && reversed != 5) {
                                                    heading = reversed + 1 & 0x7;
                                                }
                                                else {
                                                    heading = reversed + 7 & 0x7;
                                                }
                                            }
                                            else if (this.unit.sprite.lastDir != 2 && this.unit.sprite.lastDir != 6 && this.unit.sprite.lastDir != -1 && this.unit.sprite.lastDir != 4) {
                                                heading = this.unit.sprite.lastDir;
                                            }
                                        }
                                        // The target is one step along the chosen heading,
                                        // recomputed every update.
                                        this.targetX = this.unit.position.x + 64 * GameMain.directionX[heading];
                                        this.targetY = this.unit.position.z + 64 * GameMain.directionZ[heading];
                                    }
                                }
                                finished = true;
                                break;
                            }
                            default: {
                                finished = this.selectRange();
                                break;
                            }
                        }
                        break;
                    }
                    case 8: {
                        switch (this.subMode) {
                            case 0: {
                                // Mode 8 subMode 0 steers a runner one step at a time with zero
                                // radii. opposing is 1 for the side that did not snap.
                                final int opposing = (this.unit.side != PlayState.snapSide) ? 1 : 0;
                                final boolean alertState = this.unit.isRunningOutOfBounds();
                                int absY = this.unit.position.z;
                                if (absY < 0) {
                                    absY = -absY;
                                }
                                // With a play pending and the unit more than 9600 from y 0, it
                                // runs straight on. Doubling z keeps its sign, so z 10000 aims at
                                // 20000 with x unchanged.
                                if (PlayState.hasPendingPlay && absY > 9600) {
                                    this.targetX = this.unit.position.x;
                                    this.targetY = this.unit.position.z << 1;
                                    this.arrivalRadius = 0;
                                    this.nearRadius = 0;
                                    finished = true;
                                    break;
                                }
                                final int closestUnit = this.findClosestUnit(true);
                                int heading;
                                // Default heading: a unit running out of bounds heads toward the nearer
                                // sideline's far side (2 when x > 0, else 6). Otherwise it goes 4
                                // for the side not matching snapSide and 0 for the other. An
                                // idle-state unit always uses 0.
                                if (!this.unit.isIdleState()) {
                                    if (alertState) {
                                        heading = ((this.unit.position.x > 0) ? 2 : 6);
                                    }
                                    else if (opposing != 0) {
                                        heading = 4;
                                    }
                                    else {
                                        heading = 0;
                                    }
                                }
                                else {
                                    heading = 0;
                                }
                                // An opponent ahead of the unit can trigger an evade roll and a
                                // sidestep, unless the unit is running out of bounds.
                                if (closestUnit != -1 && !alertState) {
                                    final int directionToClosest = this.unit.directionToIndex(closestUnit);
                                    final int distanceSqTo = this.unit.distanceSqTo(closestUnit);
                                    // Evade roll: randomRange(0, 1000), scaled by the strength
                                    // size over 256, must fall under 500. With a size of 256 that
                                    // is a plain roll under 500; larger sizes make it rarer.
                                    if (distanceSqTo < 147456 && PlayState.randomRange(0, 1000) * Unit.sizes[this.unit.unitType.strength] >> 8 < 500) {
                                        this.evading = true;
                                    }
                                    // Sidestep away from the opponent. For the non-snap side, an
                                    // opponent in direction 5 or 6 gives heading 3 and one in 2 or
                                    // 3 gives 5. For the snap side, an opponent in 6 or 7 gives 1
                                    // and one in 1 or 2 gives 7.
                                    if (opposing != 0) {
                                        if (directionToClosest == 6 || directionToClosest == 5) {
                                            heading = 3;
                                        }
                                        else if (directionToClosest == 3 || directionToClosest == 2) {
                                            heading = 5;
                                        }
                                    }
                                    else if (directionToClosest == 6 || directionToClosest == 7) {
                                        heading = 1;
                                    }
                                    else if (directionToClosest == 1 || directionToClosest == 2) {
                                        heading = 7;
                                    }
                                }
                                // Beyond x ±4736, headings with an outward x component are
                                // replaced by straight 4 or 0, so the runner does not leave the
                                // field sideways.
                                if (heading > 0 && heading < 4 && this.unit.position.x > 4736) {
                                    heading = (opposing != 0) ? 4 : 0;
                                }
                                if (heading > 4 && this.unit.position.x < -4736) {
                                    heading = (opposing != 0) ? 4 : 0;
                                }
                                this.targetX = this.unit.position.x + 64 * GameMain.directionX[heading];
                                this.targetY = this.unit.position.z + 64 * GameMain.directionZ[heading];
                                this.arrivalRadius = 0;
                                this.nearRadius = 0;
                                finished = true;
                                break;
                            }
                            case 1: {
                                // Waits for the lane target from opcode 4126 to be reached in
                                // state 12, or for the unit to become idle. It then reruns subMode
                                // 0 in this update.
                                if ((this.atTarget && this.state == 12) || this.unit.isIdleState()) {
                                    this.subMode = 0;
                                    finished = false;
                                    break;
                                }
                                finished = true;
                                break;
                            }
                            // Other subModes, such as 2 from seekTarget, keep the current target.
                            default: {
                                finished = true;
                                break;
                            }
                        }
                        break;
                    }
                    case 9: {
                        // Only for the side not matching snapSide. The unit matches the x of
                        // its assigned slot's player while keeping its own y, as long as that
                        // player has a heading.
                        if (this.unit.side != PlayState.snapSide && this.unit.passSlot != -2 && PlayState.coveredPlayers[this.unit.passSlot] != -1 && PlayState.players[PlayState.coveredPlayers[this.unit.passSlot]].sprite.lastDir != -1) {
                            this.targetX = PlayState.players[PlayState.coveredPlayers[this.unit.passSlot]].position.x;
                            this.targetY = this.unit.position.z;
                            this.arrivalRadius = 0;
                            this.nearRadius = 0;
                        }
                        finished = true;
                        break;
                    }
                    case 10: {
                        final int minX = this.minX;
                        final int maxX = this.maxX;
                        final int maxY = this.maxY;
                        final int minY = this.minY;
                        // waitTicks is set by handOff(). Until it runs out the unit chases
                        // targetIndex directly, outside the zone rules.
                        if (this.waitTicks != 0) {
                            --this.waitTicks;
                            final MotionVector position = PlayState.players[this.targetIndex].position;
                            this.targetX = position.x;
                            this.targetY = position.z;
                        }
                        else {
                            this.state = 6;
                            boolean settled = false;
                            // The inner switch reruns while a case clears settled, so subMode 0
                            // can run 1 and then 2 within one update. Any case that leaves settled
                            // true ends the loop, whether through continue or break.
                            while (!settled) {
                                settled = true;
                                switch (this.subMode) {
                                    case 0: {
                                        this.targetIndex = -1;
                                        this.subMode = 1;
                                        this.stateParam = -1;
                                        settled = false;
                                        continue;
                                    }
                                    case 1: {
                                        // pickTarget picks a slot player inside the zone.
                                        // scanNearby returns true only when a receiver is past
                                        // maxY within the zone's x range. nearestUnit.x holds that
                                        // receiver or the one nearest the zone centre, or -1.
                                        this.targetIndex = this.pickTarget();
                                        final boolean ahead = this.scanNearby();
                                        final int nearest = Navigator.nearestUnit.x;
                                        if (ahead) {
                                            if (this.targetIndex != -1) {
                                                // A target that is unpaired, or paired with this
                                                // unit, is taken over in subMode 2. One paired with
                                                // a teammate is left and the unit covers the nearby
                                                // receiver instead.
                                                if (PlayState.pairedPlayers[this.targetIndex] == this.unit.index || PlayState.pairedPlayers[this.targetIndex] == -1) {
                                                    this.subMode = 2;
                                                    settled = false;
                                                    continue;
                                                }
                                                final MotionVector position = PlayState.players[nearest].position;
                                                this.targetX = position.x;
                                                this.targetY = position.z;
                                            }
                                            else {
                                                final MotionVector position = PlayState.players[nearest].position;
                                                this.targetX = position.x;
                                                this.targetY = position.z;
                                            }
                                        }
                                        else {
                                            if (this.targetIndex != -1) {
                                                this.subMode = 2;
                                                settled = false;
                                                continue;
                                            }
                                            if (nearest != -1) {
                                                final MotionVector position = PlayState.players[nearest].position;
                                                this.targetX = position.x;
                                                this.targetY = position.z;
                                            }
                                            else {
                                                this.targetX = (minX + maxX) / 2;
                                                this.targetY = (minY + maxY) / 2;
                                            }
                                        }
                                        // The chosen point is clamped into the zone.
                                        if (this.targetX < minX) {
                                            this.targetX = minX;
                                        }
                                        else if (this.targetX > maxX) {
                                            this.targetX = maxX;
                                        }
                                        if (this.targetY > maxY) {
                                            this.targetY = maxY;
                                        }
                                        else if (this.targetY < minY) {
                                            this.targetY = minY;
                                        }
                                        this.arrivalRadius = 6773;
                                        this.nearRadius = 4153;
                                        this.stateParam = -1;
                                        continue;
                                    }
                                    case 2: {
                                        // While RacerAi is in mode 2, the unit keeps following
                                        // targetIndex without rechecking the zone.
                                        if (RacerAi.mode != 2) {
                                            boolean inZone = false;
                                            if (GameMain.isValidIndex(this.targetIndex)) {
                                                final MotionVector position = PlayState.players[this.targetIndex].position;
                                                final int x = position.x;
                                                final int y = position.z;
                                                if (x <= maxX && x >= minX && y <= maxY && y >= minY) {
                                                    inZone = true;
                                                }
                                            }
                                            // A target that has left the zone is dropped. The unit
                                            // returns to subMode 1, which runs on the next update,
                                            // or takes order 8 if blocked.
                                            if (!inZone) {
                                                if (this.blocked) {
                                                    this.issueOrder(8, 0);
                                                    break;
                                                }
                                                this.subMode = 1;
                                                continue;
                                            }
                                            if (PlayState.players[this.targetIndex].behavior.state != 13 && this.blocked) {
                                                this.issueOrder(8, 0);
                                                break;
                                            }
                                            // True when ticks + 1 is a multiple of 8 (ticks 7, 15,
                                            // 23 and so on). A target paired with another teammate
                                            // is then re-picked. If scanNearby finds a receiver
                                            // beyond the zone and the new pick is also paired with
                                            // someone else, the unit returns to zone picking.
                                            if ((this.ticks & 0x8) != (this.ticks + 1 & 0x8) && PlayState.pairedPlayers[this.targetIndex] != this.unit.index && PlayState.pairedPlayers[this.targetIndex] != -1) {
                                                this.targetIndex = this.pickTarget();
                                                if (this.scanNearby() && PlayState.pairedPlayers[this.targetIndex] != -1 && PlayState.pairedPlayers[this.targetIndex] != this.unit.index) {
                                                    this.subMode = 1;
                                                    continue;
                                                }
                                            }
                                        }
                                        final MotionVector position = PlayState.players[this.targetIndex].position;
                                        this.targetX = position.x;
                                        // Follows the target at the clamped depth offset.
                                        // stateParam publishes the followed index.
                                        this.targetY = position.z + this.clampOffset(this.targetIndex);
                                        this.stateParam = this.targetIndex;
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                        }
                        finished = true;
                        break;
                    }
                    case 11: {
                        final int minX = this.minX;
                        final int maxX = this.maxX;
                        final int maxY = this.maxY;
                        final int minY = this.minY;
                        if (this.waitTicks != 0) {
                            --this.waitTicks;
                            final MotionVector position = PlayState.players[this.targetIndex].position;
                            this.targetX = position.x;
                            this.targetY = position.z;
                        }
                        else {
                            boolean settled = false;
                            this.state = 6;
                            while (!settled) {
                                settled = true;
                                switch (this.subMode) {
                                    case 0: {
                                        this.targetIndex = -1;
                                        this.subMode = 1;
                                        this.stateParam = -1;
                                        settled = false;
                                        continue;
                                    }
                                    case 1: {
                                        this.targetIndex = this.pickTarget();
                                        // subMode 1 takes the in-zone pick when it is unpaired,
                                        // paired with this unit, or in a pass slot with no
                                        // covering defender.
                                        if (this.targetIndex != -1 && (PlayState.pairedPlayers[this.targetIndex] == this.unit.index || PlayState.pairedPlayers[this.targetIndex] == -1 || PlayState.coverDefenders[PlayState.players[this.targetIndex].passSlot] == -1)) {
                                            this.subMode = 2;
                                            settled = false;
                                            continue;
                                        }
                                        // best.x tracks the receiver with the smallest y, and
                                        // best.y a receiver accepted by the pairing test. Both
                                        // start at -1 for "none".
                                        final Point best = Navigator.scratchE;
                                        best.x = -1;
                                        best.y = -1;
                                        // lowestY starts at 11520, the field's y limit, so only
                                        // receivers below it count.
                                        int lowestY = 11520;
                                        for (int slot = 0; slot != 4; ++slot) {
                                            final int receiver;
                                            if ((receiver = PlayState.passTargets[slot]) != -1) {
                                                final int y = PlayState.players[receiver].position.z;
                                                final short paired = PlayState.pairedPlayers[receiver];
                                                // best.y is tested against the lowest y seen so far,
                                                // before lowestY moves. So it ends as the last
                                                // acceptable receiver lower in y than every receiver
                                                // before it, which is not always the lowest
                                                // acceptable one.
                                                if (y < lowestY && (paired == this.unit.index || paired == -1 || PlayState.coverDefenders[PlayState.players[receiver].passSlot] == -1)) {
                                                    best.y = receiver;
                                                }
                                                if (y < lowestY) {
                                                    best.x = receiver;
                                                    lowestY = y;
                                                }
                                            }
                                        }
                                        final int openReceiver = Navigator.scratchE.y;
                                        final int deepestReceiver = Navigator.scratchE.x;
                                        // With no acceptable receiver, the in-zone pick wins.
                                        // Failing that, the lowest-y receiver is shadowed. With no
                                        // receivers at all, the unit sits at the zone's middle x
                                        // on maxY.
                                        if (openReceiver == -1) {
                                            if (this.targetIndex != -1) {
                                                this.subMode = 2;
                                                settled = false;
                                                continue;
                                            }
                                            if (deepestReceiver != -1) {
                                                this.targetX = PlayState.players[deepestReceiver].position.x;
                                                this.targetY = PlayState.players[deepestReceiver].position.z;
                                                // A receiver beyond maxY and outside the zone's x
                                                // range is replaced by the receiver scanNearby
                                                // finds, when it finds one.
                                                if (this.targetY > maxY && (this.targetX < minX || this.targetX > maxX) && this.scanNearby()) {
                                                    final MotionVector position = PlayState.players[Navigator.nearestUnit.x].position;
                                                    this.targetX = position.x;
                                                    this.targetY = position.z;
                                                }
                                            }
                                            else {
                                                this.targetX = (minX + maxX) / 2;
                                                this.targetY = maxY;
                                            }
                                        }
                                        else {
                                            this.targetX = PlayState.players[openReceiver].position.x;
                                            this.targetY = PlayState.players[openReceiver].position.z;
                                            if (this.targetY > maxY && (this.targetX < minX || this.targetX > maxX) && this.scanNearby()) {
                                                final MotionVector position = PlayState.players[Navigator.nearestUnit.x].position;
                                                this.targetX = position.x;
                                                this.targetY = position.z;
                                            }
                                        }
                                        // The chosen point is clamped into the zone.
                                        if (this.targetX < minX) {
                                            this.targetX = minX;
                                        }
                                        else if (this.targetX > maxX) {
                                            this.targetX = maxX;
                                        }
                                        if (this.targetY < minY) {
                                            this.targetY = minY;
                                        }
                                        else if (this.targetY > maxY) {
                                            this.targetY = maxY;
                                        }
                                        this.arrivalRadius = 6773;
                                        this.nearRadius = 4153;
                                        this.stateParam = -1;
                                        continue;
                                    }
                                    case 2: {
                                        // Every 8 ticks (ticks 0, 8, 16 and so on) the target is
                                        // rechecked. If no unit on this side, this one included,
                                        // has it as its pairedPlayers entry, the update ends
                                        // without refreshing the target. Otherwise a fresh pick
                                        // replaces it, falling back to subMode 1 or order 8 when
                                        // nothing is in the zone.
                                        if (RacerAi.mode != 2 && this.ticks % 8 == 0) {
                                            int member;
                                            final int end = (member = this.unit.side * 11) + 11;
                                            while (member != end && PlayState.pairedPlayers[member] != this.targetIndex) {
                                                ++member;
                                            }
                                            if (member == end) {
                                                continue;
                                            }
                                            this.targetIndex = this.pickTarget();
                                            if (this.targetIndex == -1) {
                                                if (this.blocked) {
                                                    this.issueOrder(8, 0);
                                                    break;
                                                }
                                                this.subMode = 1;
                                                continue;
                                            }
                                            if (PlayState.players[this.targetIndex].behavior.state != 13 && this.blocked) {
                                                this.issueOrder(8, 0);
                                                break;
                                            }
                                        }
                                        final MotionVector position = PlayState.players[this.targetIndex].position;
                                        this.targetX = position.x;
                                        // This subtracts clampOffset, which is already negated in
                                        // mode 11. The net effect adds depthOffset, clamped to
                                        // [-960, 512].
                                        this.targetY = position.z - this.clampOffset(this.targetIndex);
                                        this.stateParam = this.targetIndex;
                                        continue;
                                    }
                                    default: {
                                        continue;
                                    }
                                }
                            }
                        }
                        finished = true;
                        break;
                    }
                    case 12: {
                        // Team leaders are the first index of each 11-player block (index % 11 ==
                        // 0). For the kicking side (snapSide), the leader follows RacerAi
                        // only in mode 32. Other units keep their x and never go deeper than the
                        // leader's y.
                        if (this.unit.side == PlayState.snapSide) {
                            if (this.unit.index % 11 == 0) {
                                if (this.ticks >= 0 && RacerAi.mode == 32) {
                                    this.targetX = RacerAi.position.x;
                                    this.targetY = RacerAi.position.z;
                                }
                                else {
                                    this.targetX = this.unit.position.x;
                                    this.targetY = this.unit.position.z;
                                }
                            }
                            else if (RacerAi.mode == 32) {
                                final MotionVector leaderPosition = PlayState.players[this.unit.side * 11].position;
                                this.targetX = this.unit.position.x;
                                if (leaderPosition.z < this.unit.position.z) {
                                    this.targetY = leaderPosition.z;
                                }
                                else {
                                    this.targetY = this.unit.position.z;
                                }
                            }
                            else if (RacerAi.mode != 64) {
                                this.targetX = RacerAi.position.x;
                                this.targetY = RacerAi.position.z;
                            }
                            else {
                                this.targetX = RacerAi.targetX;
                                this.targetY = RacerAi.targetZ;
                            }
                            finished = true;
                        }
                        else if (this.unit.index % 11 != 0 && RacerAi.mode != 32) {
                            this.setMode(3);
                            finished = false;
                        }
                        else {
                            // This branch covers the other side's leader, and that side's
                            // non-leaders while RacerAi is in mode 32. They hold position unless
                            // the kick is onside. On an onside kick they hold x at 1920 beyond the
                            // scrimmage line in mode 32, or else follow RacerAi's target.
                            if (!PlayState.isOnsideKick()) {
                                this.targetX = this.unit.position.x;
                                this.targetY = this.unit.position.z;
                            }
                            else if (RacerAi.mode == 32) {
                                this.targetX = this.unit.position.x;
                                this.targetY = GameSettings.scrimmageLine + 1920;
                                this.arrivalRadius = 0;
                                this.nearRadius = 0;
                            }
                            else {
                                this.targetX = RacerAi.targetX;
                                this.targetY = RacerAi.targetZ;
                            }
                            finished = true;
                        }
                        break;
                    }
                    case 13: {
                        // Mode 13 lines up 192 toward lower x from the side's leader, at the
                        // leader's y.
                        final MotionVector leaderPosition = PlayState.players[this.unit.side * 11].position;
                        this.targetX = leaderPosition.x - 192;
                        this.targetY = leaderPosition.z;
                        this.arrivalRadius = 6773;
                        this.nearRadius = 4153;
                        finished = true;
                        break;
                    }
                    case 14: {
                        final int carrier;
                        // The carrier is the player holding the ball, or RacerAi's target when no
                        // player holds it. An invalid index drops the unit to mode 2.
                        if (!GameMain.isValidIndex(carrier = (PlayState.hasBallCarrier ? PlayState.ballCarrierIndex : RacerAi.targetIndex))) {
                            this.setMode(2);
                            finished = false;
                            break;
                        }
                        final MotionVector carrierPosition = PlayState.players[carrier].position;
                        int fromCenter = carrierPosition.x - GameSettings.ballSpotX;
                        if (fromCenter < 0) {
                            fromCenter = -fromCenter;
                        }
                        // nearCenter means the carrier is within 960 of the ball spot in x.
                        final boolean nearCenter = fromCenter < 960;
                        final int downfield = carrierPosition.z - GameSettings.scrimmageLine;
                        // A carrier less than 192 beyond the scrimmage line sends the unit into
                        // mode 2 pursuit within this update.
                        if (downfield < 192) {
                            this.setMode(2);
                            finished = false;
                            break;
                        }
                        int apart = this.unit.position.x - carrierPosition.x;
                        if (apart < 0) {
                            apart = -apart;
                        }
                        // Off-centre, less than 960 downfield and within 192 of this unit in x
                        // also hands the unit over to mode 2.
                        if (!nearCenter && downfield < 960 && apart < 192) {
                            this.setMode(2);
                            finished = false;
                            break;
                        }
                        this.targetX = RacerAi.position.x;
                        // Depth behind the focus follows the carrier's distance downfield, clamped
                        // to at most 960. For example, downfield 500 gives targetY = scrimmageLine - 500,
                        // and downfield 2000 gives scrimmageLine - 960.
                        int depth = downfield;
                        if (nearCenter) {
                            depth = Math.max(depth, 192);
                        }
                        if (!nearCenter) {
                            depth = Math.max(depth, 128);
                        }
                        depth = Math.min(depth, 960);
                        this.targetY = GameSettings.scrimmageLine - depth;
                        finished = true;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (++iterations >= 100) {
                    this.issueOrder(10, 0);
                }
            }
        }
        // Output stage. remaining is the squared distance to the final target, and heading is the
        // direction index toward it, which picks the slotCapacity key to press.
        final int remaining = GameMain.distanceSquared(this.unit.position.x, this.unit.position.z, this.targetX, this.targetY);
        final int heading = GameMain.computeDirection(this.targetX - this.unit.position.x, this.targetY - this.unit.position.z, false);
        this.atTarget = (remaining <= this.arrivalRadius);
        int turnDelay = 3;
        // Mode 3 state 9 (approaching a probed unit) may turn on every update instead of every
        // fourth.
        if (this.mode == 3 && this.state == 9) {
            turnDelay = 0;
        }
        // unit.pendingAction and pendingPress are outputs for the unit. They take a passKeys or
        // slotCapacity entry and say whether that key is pressed or released. The priority order is
        // pass slot, then evade, then turning.
        if (this.passReady) {
            this.unit.pendingAction = Navigator.passKeys[this.passSlot];
            this.unit.pendingPress = true;
        }
        else if (this.evading) {
            this.unit.pendingAction = 4112;
            this.unit.pendingPress = true;
        }
        else if (this.unit.sprite.lastDir == -1 && remaining > this.arrivalRadius && this.idleCounter > turnDelay) {
            this.idleCounter = 0;
            this.unit.pendingAction = PlayState.slotCapacity[heading];
            this.unit.pendingPress = true;
        }
        else if (this.unit.sprite.lastDir != -1) {
            // In mode 9 on the camera's side (not index 0), the first arrival sends one turn and
            // sets maxX = 1 so it is not sent again. isLinedUp() reads this flag.
            if (this.mode == 9 && this.atTarget && this.maxX != 1 && this.unit.side == GameSettings.offenseSide && this.unit.index != 0) {
                this.maxX = 1;
                this.idleCounter = 0;
                this.unit.pendingAction = PlayState.slotCapacity[heading];
                this.unit.pendingPress = true;
            }
            else if (remaining <= this.nearRadius && (this.mode != 9 || this.unit.side != GameSettings.offenseSide)) {
                this.idleCounter = 0;
                this.unit.pendingAction = PlayState.slotCapacity[this.unit.sprite.lastDir];
                this.unit.pendingPress = false;
            }
            else if (this.unit.sprite.lastDir != heading && this.idleCounter > turnDelay) {
                this.unit.pendingAction = PlayState.slotCapacity[heading];
                this.unit.pendingPress = true;
                this.idleCounter = 0;
            }
        }
        ++this.idleCounter;
        ++this.ticks;
    }
    
    /**
     * Orders are ignored while the unit is in mode 8 subMode 1 and has the ball, or is RacerAi's
     * mode-8 target. For orders that load a script, scriptIndex picks the table entry: below 5 from
     * yardTableA, otherwise from yardTableB on the camera's side or yardTableC for the other side.
     */
    final void issueOrder(final int order, final int scriptIndex) {
        if ((this.unit.hasBall || (RacerAi.mode == 8 && RacerAi.targetIndex == this.unit.index)) && this.mode == 8 && this.subMode == 1) {
            return;
        }
        boolean reissue = false;
        // Cases that break fallBack share the role-based fallback script below. Cases that break
        // only the switch load their own script and go to mode 1. All other cases return.
        fallBack: {
            switch (order) {
                // Order 1 starts a play. It loads a script by index and side, puts the target on
                // the unit, sets follow depth 256, clears the flags and enters mode 9.
                case 1: {
                    if (scriptIndex < 5) {
                        this.script = PlayState.yardTableA[scriptIndex];
                    }
                    else if (GameSettings.offenseSide == this.unit.side) {
                        this.script = PlayState.yardTableB[scriptIndex];
                    }
                    else {
                        this.script = PlayState.yardTableC[scriptIndex];
                    }
                    this.scriptPos = 0;
                    this.targetX = this.unit.position.x;
                    this.targetY = this.unit.position.z;
                    this.depthOffset = 256;
                    this.blocked = false;
                    this.pressCoverage = false;
                    this.reversing = false;
                    this.arrivalRadius = 6773;
                    this.nearRadius = 4153;
                    this.setMode(9);
                    this.targetIndex = -1;
                    this.waitTicks = 0;
                    this.minX = 0;
                    return;
                }
                // Order 2 is ignored in mode 3. Outside RacerAi mode 2, a mode-5 unit with ability
                // bit 0x80000 ignores it, and any other mode-5 unit resets state and takes the
                // fallback. A mode-4 unit is marked blocked and stays if its covered player is in
                // state 13. A mode 10 or 11 unit whose in-zone pick is in state 13 is marked
                // blocked and stays. Other units take the fallback, the 10/11 case with a wait. In
                // RacerAi mode 2 the unit clears flag 0x80000 and takes the fallback.
                case 2: {
                    if (this.mode == 3) {
                        return;
                    }
                    if (RacerAi.mode != 2) {
                        if (this.mode == 5) {
                            if ((this.unit.abilityFlags & 0x80000) != 0x0) {
                                return;
                            }
                            this.state = 0;
                            break fallBack;
                        }
                        if (this.mode != 10 && this.mode != 11) {
                            if (this.mode == 4) {
                                this.blocked = true;
                                if (PlayState.players[this.stateParam].behavior.state == 13) {
                                    return;
                                }
                            }
                            break fallBack;
                        }
                        final int pickTarget;
                        if ((pickTarget = this.pickTarget()) != -1 && PlayState.players[pickTarget].behavior.state == 13) {
                            this.blocked = true;
                            return;
                        }
                        reissue = true;
                        break fallBack;
                    }
                    if ((this.unit.abilityFlags & 0x80000) != 0x0) {
                        this.unit.clearFlag(524288);
                    }
                    break fallBack;
                }
                // Orders 3, 6 and 7 load fixed yardTableA entries and go to mode 1. Order 7 is
                // ignored during an active play.
                case 3: {
                    this.script = PlayState.yardTableA[2];
                    break;
                }
                // Order 4 loads a script by index without the side choice and runs it in mode 6.
                case 4: {
                    if (scriptIndex < 5) {
                        this.script = PlayState.yardTableA[scriptIndex];
                    }
                    else {
                        this.script = PlayState.yardTableB[scriptIndex];
                    }
                    this.scriptPos = 0;
                    this.setMode(6);
                    return;
                }
                case 5:
                case 8: {
                    break fallBack;
                }
                case 6: {
                    this.script = PlayState.yardTableA[1];
                    break;
                }
                case 7: {
                    if (PlayState.isPlayActive) {
                        return;
                    }
                    this.script = PlayState.yardTableA[3];
                    break;
                }
                // Order 9 points at RacerAi's target with zero radii and switches to mode 2.
                case 9: {
                    this.targetX = RacerAi.targetX;
                    this.targetY = RacerAi.targetZ;
                    this.arrivalRadius = 0;
                    this.nearRadius = 0;
                    this.setMode(2);
                    return;
                }
                // Any other order, including order 10 from the loop guard in update, loads a
                // script by index and side as order 1 does, but goes to mode 1.
                default: {
                    if (scriptIndex < 5) {
                        this.script = PlayState.yardTableA[scriptIndex];
                        break;
                    }
                    if (GameSettings.offenseSide == this.unit.side) {
                        this.script = PlayState.yardTableB[scriptIndex];
                        break;
                    }
                    this.script = PlayState.yardTableC[scriptIndex];
                    break;
                }
            }
            this.scriptPos = 0;
            this.setMode(1);
            return;
        }
        // Fallback script: the non-offense side gets entry 1, offense units without the ball get
        // entry 2, and the ball holder gets entry 3.
        if (this.unit.side != GameSettings.offenseSide) {
            this.script = PlayState.yardTableA[1];
        }
        else if (!this.unit.hasBall) {
            this.script = PlayState.yardTableA[2];
        }
        else {
            this.script = PlayState.yardTableA[3];
        }
        this.targetIndex = -1;
        this.waitTicks = 0;
        this.scriptPos = 0;
        // A reissue, or any blocked unit, gets 8 to 12 updates of waitTicks, 3 fewer when blocked.
        // A roll of 10 while blocked gives 7.
        if (reissue || this.blocked) {
            this.waitTicks = PlayState.randomRange(8, 12);
            if (this.blocked) {
                this.waitTicks -= 3;
            }
        }
        this.setMode(1);
    }
    
    /**
     * Only the mode bookkeeping changes. The target and radii stay until the new mode writes its
     * own.
     */
    private final void setMode(int mode) {
        this.mode = mode;
        this.subMode = 0;
        this.ticks = 0;
        this.state = 0;
    }
    
    /**
     * Chooses among the four covered players the player inside the zone with the smallest y. A
     * smaller-y player is passed over when another teammate already pairs with it. pairedPlayers
     * maps both ways (teammate to player and player to teammate). This scan writes the
     * player-to-teammate entry for each pairing it finds.
     */
    private final int pickTarget() {
        final int minX = this.minX;
        final int maxX = this.maxX;
        final int maxY = this.maxY;
        final int minY = this.minY;
        int best = -1;
        int bestY = 0;
        for (int slot = 0; slot < 4; ++slot) {
            final int player;
            if ((player = PlayState.coveredPlayers[slot]) == -1) {
                continue;
            }
            final MotionVector position = PlayState.players[player].position;
            final int x = position.x;
            final int y = position.z;
            // Zone edges are inclusive here.
            if (x > maxX || x < minX || y > maxY || y < minY) {
                continue;
            }
            // A candidate with lower or equal y replaces best unless a teammate already pairs with
            // it. A higher-y candidate replaces best only when a teammate pairs with best. Each
            // pairing found is written back as the player's own entry. With best at y -500
            // unpaired and a candidate at -800 paired with a teammate, best stays.
            if (best != -1) {
                if (bestY >= y) {
                    int member;
                    final int end = (member = this.unit.side * 11) + 11;
                    for (; member != end; ++member) {
                        if (member != this.unit.index && PlayState.pairedPlayers[member] == player) {
                            PlayState.pairedPlayers[player] = (short)member;
                            break;
                        }
                    }
                    if (member != end) {
                        continue;
                    }
                }
                else {
                    int member;
                    final int end = (member = this.unit.side * 11) + 11;
                    for (; member != end; ++member) {
                        if (member != this.unit.index && PlayState.pairedPlayers[member] == best) {
                            PlayState.pairedPlayers[best] = (short)member;
                            break;
                        }
                    }
                    if (member == end) {
                        continue;
                    }
                }
            }
            else {
                // The first in-zone player is always taken, after its pairing, if any, is
                // recorded.
                int member;
                final int end = (member = this.unit.side * 11) + 11;
                for (; member != end; ++member) {
                    if (member != this.unit.index && PlayState.pairedPlayers[member] == player) {
                        PlayState.pairedPlayers[player] = (short)member;
                        break;
                    }
                }
            }
            best = player;
            bestY = y;
        }
        return best;
    }
    
    private final void seekTarget() {
        // subMode 7 counts waitTicks down, never below 0. At 0, including a start at 0, the unit
        // leaves for mode 8 subMode 2, dropping any partner and clearing flag 2.
        if (this.subMode == 7) {
            --this.waitTicks;
            if (this.waitTicks < 0) {
                this.waitTicks = 0;
            }
            if (this.waitTicks == 0) {
                this.setMode(8);
                this.subMode = 2;
                if (this.unit.active) {
                    this.unit.releasePartner();
                }
                this.unit.clearFlag(2);
                return;
            }
        }
        // An active unit tracks its partner in state 8 and picks no new target.
        if (this.unit.active) {
            this.state = 8;
            this.stateParam = this.unit.partnerIndex;
            return;
        }
        final int orderIndex = PlayState.playerOrder[this.unit.index % 11];
        this.arrivalRadius = 6773;
        this.nearRadius = 4153;
        int carrier;
        // Without a ball carrier, the carrier is RacerAi's target in RacerAi modes 2, 4, 8, 64
        // and 128, and stays invalid otherwise.
        if (!GameMain.isValidIndex(carrier = PlayState.ballCarrierIndex)) {
            switch (RacerAi.mode) {
                case 2:
                case 4:
                case 8:
                case 64:
                case 128: {
                    carrier = RacerAi.targetIndex;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // A valid playerOrder entry is approached, with the carrier as the reference point for
        // cutting that player off.
        if (GameMain.isValidIndex(orderIndex)) {
            this.approach(PlayState.players[orderIndex], carrier);
            return;
        }
        // Otherwise the target stays, and state 9 is cleared if set. With no carrier either, the
        // unit heads for RacerAi's position in state 7.
        if (GameMain.isValidIndex(carrier)) {
            if (this.state == 9) {
                this.state = 0;
            }
        }
        else {
            this.targetX = RacerAi.position.x;
            this.targetY = RacerAi.position.z;
            this.state = 7;
        }
    }
    
    /**
     * Sets state 9 and stores the chased unit in stateParam. With a valid reference index, a
     * target at least 384 away that is not directly opposite the reference from this unit is
     * approached at the midpoint of the two. Otherwise the unit aims straight at the target. A
     * target at (1000, 0) with its reference at (0, 2000) gives (500, 1000).
     */
    private final void approach(final Unit unit, final int index) {
        // Leaving state 10 releases the engagement that setTarget recorded.
        if (this.state == 10) {
            PlayScreen2.disengage(this.stateParam);
        }
        this.state = 9;
        this.stateParam = unit.index;
        if (GameMain.isValidIndex(index)) {
            final Unit other = PlayState.players[index];
            if (this.unit.directionToIndex(this.stateParam) != (this.unit.directionToIndex(index) + 4 & 0x7) && this.unit.distanceSqTo(this.stateParam) >= 147456) {
                this.targetX = unit.position.x + other.position.x >> 1;
                this.targetY = unit.position.z + other.position.z >> 1;
                return;
            }
        }
        this.targetX = unit.position.x;
        this.targetY = unit.position.z;
    }
    
    /**
     * Probes from the unit's position, shifted by point, within the squared range. Returns the
     * first Unit.sortedNeighbors entry that is neither active nor in phase 3, or null when there
     * is none.
     */
    private final Unit findUnitIn(final Point point, final int range) {
        Navigator.scratchD.x = this.unit.position.x;
        Navigator.scratchD.y = this.unit.position.z;
        final int closest;
        if ((closest = this.unit.findClosest(point, Navigator.scratchD, range)) == 0) {
            return null;
        }
        final Unit[] sortedNeighbors = Unit.sortedNeighbors;
        int i = 0;
        int foundAt = -1;
        Unit unit = null;
        while (i < closest) {
            unit = sortedNeighbors[i];
            if (!unit.active) {
                if (unit.phase != 3) {
                    foundAt = i;
                    break;
                }
            }
            ++i;
        }
        if (foundAt == -1) {
            return null;
        }
        return unit;
    }
    
    /**
     * Sets the start delay for mode 7 in minX from ability bits 27 to 31. Bit 27 alone gives 8, 28
     * gives 16, 29 gives 32, 30 gives 64 and 31 gives 96; any other combination gives 0.
     * chooseTarget waits until ticks reaches this delay. Always reports finished.
     */
    private final boolean selectRange() {
        switch (this.unit.abilityFlags & 0xF8000000) {
            case 536870912: {
                this.minX = 32;
                break;
            }
            case 1073741824: {
                this.minX = 64;
                break;
            }
            case -2147483648: {
                this.minX = 96;
                break;
            }
            case 134217728: {
                this.minX = 8;
                break;
            }
            case 268435456: {
                this.minX = 16;
                break;
            }
            default: {
                this.minX = 0;
                break;
            }
        }
        if (PlayState.randomByte() < 256) {
            this.subMode = 4;
        }
        else {
            this.subMode = 5;
        }
        return true;
    }
    
    /**
     * Always returns true. It sets passReady/passSlot (a pass target slot 0–3) or leaves them
     * unset. It does nothing until players are assigned and ticks reach the delay in minX.
     */
    private final boolean chooseTarget(final int distance) {
        // Nothing happens until pass targets are assigned and the start delay has passed.
        if (PlayState.playersAssigned == 0) {
            return true;
        }
        if (this.ticks < this.minX) {
            return true;
        }
        int best = -2;
        int bestY = 0;
        for (int slot = 0; slot < 4; ++slot) {
            if (PlayState.passTargets[slot] != -1) {
                final Unit receiver = PlayState.players[PlayState.passTargets[slot]];
                // Only receivers with threat level 0 are candidates for the deepest pick.
                if (receiver.getThreatLevel() == 0) {
                    // Bits 22–26 set how far a receiver must be beyond the focus y to count: not
                    // past it, or at least 768, 1920, 2880 or 3840 less in y. The qualifying
                    // receiver with the smallest y wins.
                    switch (receiver.abilityFlags & 0x7C00000) {
                        case 4194304: {
                            if (receiver.position.z > GameSettings.scrimmageLine) {
                                continue;
                            }
                            break;
                        }
                        case 8388608: {
                            if (GameSettings.scrimmageLine - receiver.position.z < 768) {
                                continue;
                            }
                            break;
                        }
                        case 16777216: {
                            if (GameSettings.scrimmageLine - receiver.position.z < 1920) {
                                continue;
                            }
                            break;
                        }
                        case 33554432: {
                            if (GameSettings.scrimmageLine - receiver.position.z < 2880) {
                                continue;
                            }
                            break;
                        }
                        case 67108864: {
                            if (GameSettings.scrimmageLine - receiver.position.z < 3840) {
                                continue;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The candidate with the smallest y wins. Ties keep the earlier slot.
                    if (best == -2 || receiver.position.z < bestY) {
                        best = slot;
                        bestY = receiver.position.z;
                    }
                }
            }
        }
        if (best != -2) {
            this.passReady = true;
            this.passSlot = best;
        }
        // With an opponent within 1024 (1048576 = 1024²) and a 0 to 4 roll of 0, a random eligible
        // slot may replace the pick. Within 512 (262144 = 512²) a random slot is forced when no
        // pass was requested.
        if (distance < 1048576 && PlayState.randomRange(0, 4) == 0) {
            this.passSlot = findFreeSlot();
            if (this.passSlot != -2) {
                this.passReady = true;
            }
            if (!this.passReady && distance < 262144) {
                this.passReady = true;
                this.passSlot = PlayState.randomRange(0, PlayState.playersAssigned - 1);
            }
        }
        // After 220 ticks without a pick, a random slot is forced.
        if (!this.passReady && this.ticks > 220) {
            this.passReady = true;
            this.passSlot = PlayState.randomRange(0, PlayState.playersAssigned - 1);
        }
        return true;
    }
    
    /**
     * Returns the nearest opponent from the other side's 11-player block whose idle flag is set,
     * or -1. With aheadOnly, only opponents toward lower y count for the snap side, and only those
     * toward higher y for the other side.
     */
    private final int findClosestUnit(final boolean aheadOnly) {
        final int sign = (this.unit.side == PlayState.snapSide) ? 1 : -1;
        int best = -1;
        int bestDistance = 0;
        int candidate;
        final int last = (candidate = (this.unit.side ^ 0x1) * 11) + 11 - 1;
        for (; candidate <= last; ++candidate) {
            if (PlayState.players[candidate].idle && (!aheadOnly || PlayState.players[candidate].position.z * sign < this.unit.position.z * sign)) {
                final int distanceSqTo = this.unit.distanceSqTo(candidate);
                if (best == -1 || distanceSqTo < bestDistance) {
                    best = candidate;
                    bestDistance = distanceSqTo;
                }
            }
        }
        return best;
    }
    
    /**
     * Each eligible pass target (threat level not 2) replaces the pick when a byte roll is under
     * 256/seen. With rolls spread over 0–255, each eligible slot ends up about equally likely.
     * Returns -2 when none are eligible.
     */
    private static int findFreeSlot() {
        int chosen = -2;
        int seen = 0;
        for (int i = 0; i < 4; ++i) {
            final int receiver;
            if ((receiver = PlayState.passTargets[i]) != -1 && PlayState.players[receiver].getThreatLevel() != 2) {
                final short roll = PlayState.randomByte();
                ++seen;
                // With three eligible slots, the first is always taken, the second replaces it on
                // a roll under 128, and the third replaces that on a roll under 85 (256 / 3).
                if (roll < 256 / seen) {
                    chosen = i;
                }
            }
        }
        return chosen;
    }
    
    /**
     * Orders this unit against another by y (-1 when this unit's y is larger). This applies only
     * to the player it covers in mode 4, or its zone target in modes 10/11, and returns 0 for
     * everyone else. Unit.found is set only for the mode-4 match.
     */
    final int compareUnit(final Unit unit) {
        // Returns 1 when this unit's y is at or below the other's.
        if (this.mode == 4 && unit.index == PlayState.coveredPlayers[this.unit.passSlot]) {
            Unit.found = true;
            if (this.unit.position.z > unit.position.z) {
                return -1;
            }
            return 1;
        }
        else {
            Unit.found = false;
            if (this.mode == 10 || this.mode == 11) {
                if (unit.index == this.targetIndex) {
                    if (this.unit.position.z > unit.position.z) {
                        return -1;
                    }
                    return 1;
                }
            }
            return 0;
        }
    }
    
    /**
     * Checks a proposed move. Past x ±5120 or y -11520, that coordinate is reset to the current
     * position and a new target turns the unit back. Crossing scrimmageLine - 320 from the lower-y side
     * is stopped the same way. Units with no assignment or no heading are left alone.
     */
    final void clampPosition(final MotionVector motionVector) {
        if (this.unit.passSlot == -2) {
            return;
        }
        final int direction;
        if ((direction = this.unit.sprite.lastDir) == -1) {
            return;
        }
        // Left sideline: a unit on a -x diagonal (5 or 7) is sent toward (-4736, -12800), and any
        // other heading back toward +x at its current y. The x part of the move is cancelled.
        if (motionVector.x < -5120) {
            if (direction == 5 || direction == 7) {
                this.targetX = -4736;
                this.targetY = -12800;
            }
            else {
                this.targetY = this.unit.position.z;
                this.targetX = 6400;
            }
            motionVector.x = this.unit.position.x;
        }
        else if (motionVector.x > 5120) {
            if (direction == 3 || direction == 1) {
                this.targetX = 4736;
                this.targetY = -12800;
            }
            else {
                this.targetY = this.unit.position.z;
                this.targetX = -6400;
            }
            motionVector.x = this.unit.position.x;
        }
        else if (motionVector.z < -11520) {
            // Bottom edge: the new target y is 3 to 15 cells (192 to 960) inside the edge. The
            // unit heads right when its heading is 1 and left otherwise; heading 0 picks 1 or 7 at
            // random first.
            this.targetY = -11520 + (PlayState.randomRange(3, 15) << 6);
            int turn;
            if ((turn = direction) == 0) {
                turn = (PlayState.randomBool() ? 1 : 7);
            }
            if (turn == 1) {
                this.targetX = 6400;
            }
            else {
                this.targetX = -6400;
            }
            motionVector.z = this.unit.position.z;
        }
        else if (this.unit.position.z < GameSettings.scrimmageLine - 320 && motionVector.z > GameSettings.scrimmageLine - 320) {
            this.targetX = this.unit.position.x;
            this.targetY = -12800;
            motionVector.z = this.unit.position.z;
        }
    }
    
    /**
     * True for a snap-side unit in mode 9 that has already sent its arrival turn (maxX 1) and was
     * at its target at the end of its last update.
     */
    final boolean isLinedUp() {
        return this.mode == 9 && this.maxX == 1 && this.unit.side == PlayState.snapSide && this.atTarget;
    }
    
    final void handOff() {
        // The unit turns to face opposite its current facing before the hand-off.
        this.unit.sprite.lastDir = (this.unit.sprite.facing + 4 & 0x7);
        final int minX = this.minX;
        // Single target, set by opcode 4122. Within 384 the player takes the ball directly and
        // every unit gets order 2. Farther away the pass goes through RacerAi.pitchTo and ability
        // bit 0x200 is cleared.
        if (this.maxX == 0) {
            final Unit unit = PlayState.players[minX];
            final int distanceSqTo = this.unit.distanceSqTo(minX);
            this.unit.mode = 1;
            if (distanceSqTo < 147456) {
                PlayState.selectPlayer(minX);
                unit.takeBall();
                PlayState.issueOrderToAll(2);
                return;
            }
            RacerAi.pitchTo(this.unit.index, minX);
            if ((this.unit.abilityFlags & 0x200) != 0x0) {
                this.unit.clearFlag(512);
            }
        }
        else {
            // Broadcast, set by opcode 4098. Each non-offense unit that is neither active nor
            // reversing rolls to react. On success it chases the chosen player for 6 to 15
            // updates.
            final int first = (GameSettings.offenseSide ^ 0x1) * 11;
            for (int end = first + 11, i = first; i < end; ++i) {
                final Navigator behavior = PlayState.players[i].behavior;
                if (!behavior.unit.active && !behavior.reversing) {
                    // chance scales the offense side's camera offset by the snap side leader's
                    // factor 6 and the defender's factor 7, dropping 16 bits. A defender already
                    // in state 5 needs a second roll at or above chance, so it reacts less often.
                    final int chance = PlayState.cameraOffsets[GameSettings.offenseSide] * PlayState.players[PlayState.snapSide * 11].ratingFactor(6, false) * behavior.unit.ratingFactor(7, true) >> 16;
                    if (PlayState.randomByte() <= chance && (behavior.state != 5 || PlayState.randomByte() >= chance)) {
                        behavior.waitTicks = PlayState.randomRange(6, 15);
                        behavior.targetIndex = minX;
                        final MotionVector position = PlayState.players[minX].position;
                        behavior.targetX = position.x;
                        behavior.targetY = position.z;
                    }
                }
            }
            // The non-offense side's camera offset is then halved and capped at 128: 300 becomes
            // 150 and then 128.
            PlayState.cameraOffsets[GameSettings.offenseSide ^ 0x1] /= 2;
            if (PlayState.cameraOffsets[GameSettings.offenseSide ^ 0x1] > 128) {
                PlayState.cameraOffsets[GameSettings.offenseSide ^ 0x1] = 128;
            }
        }
    }
    
    /**
     * depthOffset clamped to [-960, 512], negated in mode 11. For example, 1024 becomes 512, or
     * -512 in mode 11.
     */
    private final int clampOffset(final int index) {
        int min;
        if ((min = this.depthOffset) < -960) {
            min = -960;
        }
        else if (min > 512) {
            min = 512;
        }
        return min * ((this.mode == 11) ? -1 : 1);
    }
    
    /**
     * Remaps a requested direction. Unit-mode-4 units near the focus, and unit-mode-1 units in
     * subMode 6, do not run toward positive y (4 becomes 0). In the latter case 3 and 5 are
     * mirrored. In play phase 3, direction 0 becomes 4 for the side not matching snapSide.
     */
    final int adjustDirection(final int direction) {
        if (direction == 4) {
            if (this.unit.mode == 4 && Math.abs(this.unit.position.x - GameSettings.ballSpotX) < 480 && this.unit.position.z - GameSettings.scrimmageLine < 2880) {
                return 0;
            }
            if (this.unit.mode == 1 && this.subMode == 6) {
                return 0;
            }
        }
        if ((direction != 5 && direction != 3) || this.unit.mode != 1 || this.subMode != 6) {
            if (PlayState.playPhase == 3 && direction == 0 && this.unit.side != PlayState.snapSide) {
                return 4;
            }
            return direction;
        }
        else {
            // 3 becomes 7 and 5 becomes 1.
            return direction + 4 & 0x7;
        }
    }
    
    /**
     * Returns true only when some receiver is inside the zone's x range and beyond maxY, with that
     * receiver in nearestUnit.x. Otherwise returns false with nearestUnit.x set to the receiver
     * nearest the zone centre whose y is strictly inside the zone, or -1.
     */
    private boolean scanNearby() {
        // orderedIndices starts as a copy of passTargets, so the sort below keeps each index
        // beside its distance.
        System.arraycopy(PlayState.passTargets, 0, Navigator.orderedIndices, 0, 4);
        final int minX = this.minX;
        final int maxX = this.maxX;
        final int maxY = this.maxY;
        final int minY = this.minY;
        Navigator.midpoint.x = (minX + maxX) / 2;
        Navigator.midpoint.y = (minY + maxY) / 2;
        for (int slot = 0; slot != 4; ++slot) {
            MotionVector position;
            if (PlayState.passTargets[slot] != -1) {
                // Bounds are strict here, unlike pickTarget's inclusive test. The first slot in
                // order that matches wins.
                if ((position = PlayState.players[PlayState.passTargets[slot]].position).x > minX && position.x < maxX && position.z > maxY) {
                    Navigator.nearestUnit.x = PlayState.passTargets[slot];
                    return true;
                }
            }
        }
        for (int slot = 0; slot != 4; ++slot) {
            if (PlayState.passTargets[slot] != -1) {
                Navigator.distances[slot] = PlayState.players[PlayState.passTargets[slot]].distanceSqToPoint(Navigator.midpoint);
            }
            else {
                // Empty slots get -1 and so sort first, but the search below skips them.
                Navigator.distances[slot] = -1;
            }
        }
        // Sort the receivers by distance to the zone's centre
        for (int slot = 0; slot != 4; ++slot) {
            for (int i = slot + 1; i != 4; ++i) {
                if (Navigator.distances[slot] > Navigator.distances[i]) {
                    final int distance = Navigator.distances[slot];
                    Navigator.distances[slot] = Navigator.distances[i];
                    Navigator.distances[i] = distance;
                    final int index = Navigator.orderedIndices[slot];
                    Navigator.orderedIndices[slot] = Navigator.orderedIndices[i];
                    Navigator.orderedIndices[i] = index;
                }
            }
        }
        for (int slot = 0; slot != 4; ++slot) {
            int y;
            if (Navigator.orderedIndices[slot] != -1) {
                // The first receiver in sorted order whose y lies strictly between minY and maxY
                // is the answer.
                if ((y = PlayState.players[Navigator.orderedIndices[slot]].position.z) > minY && y < maxY) {
                    Navigator.nearestUnit.x = Navigator.orderedIndices[slot];
                    return false;
                }
            }
        }
        Navigator.nearestUnit.x = -1;
        return false;
    }
    
    /**
     * Mode 3 subMode 6, in which seekTarget runs on every update.
     */
    final boolean isWaiting() {
        return this.mode == 3 && this.subMode == 6;
    }
    
    /**
     * Ignored for active units. Stores the target with state 10 and keeps param, which a later
     * approach call passes to PlayScreen2.disengage.
     */
    final void setTarget(final int x, final int y, final int param) {
        if (this.unit.active) {
            return;
        }
        this.targetX = x;
        this.targetY = y;
        this.state = 10;
        this.stateParam = param;
    }
    
    /**
     * Reports the player found by the probe only while in mode 3 subMode 4, and -1 otherwise.
     */
    final int getStateParam() {
        if (this.mode == 3 && this.subMode == 4) {
            return this.stateParam;
        }
        return -1;
    }
    
    /**
     * Inactive, in mode 3 subMode 0 and not in state 9.
     */
    final boolean isIdle() {
        return !this.unit.active && this.mode == 3 && this.subMode == 0 && this.state != 9;
    }
    
    static {
        // Indexed by passSlot, which stays in 0–3 because it always comes from a pass target slot
        // or randomRange up to playersAssigned - 1.
        passKeys = new int[] { 4096, 131072, 128, 262144 };
        // Scratch objects shared by every Navigator. Each method overwrites them as it goes, so no
        // value carries over from one call to the next.
        Navigator.scratchA = new Point();
        Navigator.scratchB = new Point();
        Navigator.scratchC = new Point();
        Navigator.scanResult = new int[1];
        Navigator.scratchD = new Point();
        Navigator.scratchE = new Point();
        Navigator.distances = new int[4];
        Navigator.orderedIndices = new int[4];
        Navigator.midpoint = new Point();
        Navigator.nearestUnit = new Point();
    }
}
