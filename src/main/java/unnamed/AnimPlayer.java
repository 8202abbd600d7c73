/*
 * Runs a small bytecode interpreter for one unit's animation. The scripts hold plain frames as
 * [frameCode, subFrame, duration] and command words from 16384 up, which set flags, change motion,
 * jump, branch or wait on unit and PlayState conditions. motion is the same object as the unit's
 * velocity, so commands move the unit directly, and motion.y doubles as a countdown timer. Each
 * runScript call uses up one tick. When a duration reaches zero, commands run until the next frame
 * or wait is set. If the frame changed, the sprite rectangle and offset are looked up in
 * frameData, which the first constructed player loads from resource stream 61. play starts a
 * script, and reset restores the defaults and plays script 8.
 */
package unnamed;

import java.io.DataInputStream;

public final class AnimPlayer {
    /**
     * Per-direction x and z speeds, indexed by unit.nextDir in command 16395.
     */
    static int[] dirSpeedX;
    static int[] dirSpeedZ;
    /**
     * Holds 137 slots, one per script index used by play and by the jump commands.
     */
    static short[][] scripts;
    private static int[] subframeCounts;
    private static boolean initialized;
    /**
     * Per sheet, 6 ints per subframe: the first four go to sprite.set and the last two to the draw
     * offset.
     */
    private static int[][] frameData;
    int waitTicks;
    Animation animation;
    /**
     * Assigned from unit.velocity, so writes here change the unit's velocity.
     */
    MotionVector motion;
    private Unit unit;
    private int scriptIndex;
    private int scriptPos;
    /**
     * The number of runScript calls before the next dispatch. A value of -1 after finish keeps it
     * from ever reaching 0 again, until play is called.
     */
    int ticksLeft;
    /**
     * Bit 0 sets active, and bits 1 and 2 are what hasFlag tests.
     */
    int flags;
    private int frameCode;
    private int sheetIndex;
    /**
     * The high byte of the loaded frame code. A value of -1 after reset forces the next frame to
     * fetch its sheet image.
     */
    private short loadedSheetBits;
    private int subFrame;
    private int frameOffset;
    int facing;
    int lastDir;
    boolean active;

    public AnimPlayer(Unit unit) {
        if (this.unit == null) {
            this.unit = unit;
            this.motion = this.unit.velocity;
        }
        if (!initialized) {
            initFrameData();
        }
        // Starts on subframe 0 of sheet 0 until a script picks a frame.
        animation = new Animation(ImageCache.getImage(0, this.unit.side));
        animation.sprite.set(frameData[0][4], frameData[0][5], frameData[0][2], frameData[0][3]);
        animation.position = this.unit.position;
    }

    final void reset() {
        loadedSheetBits = -1;
        sheetIndex = 0;
        frameCode = -1;
        subFrame = -1;
        frameOffset = 0;
        // play runs before flags, active and waitTicks are cleared, so any values the first
        // commands of script 8 set are overwritten here.
        play(8);
        flags = 0;
        facing = 4;
        lastDir = -1;
        active = false;
        waitTicks = 0;
    }

    final void play(int scriptIndex) {
        this.scriptIndex = scriptIndex;
        scriptPos = 0;
        // A value of 1 makes the decrement in runScript reach 0, so the first frame is dispatched
        // at once.
        ticksLeft = 1;
        runScript();
    }

    final boolean hasFlag() {
        if ((flags & 6) != 0) {
            return true;
        }
        return false;
    }

    // ===================== SCRIPT ENGINE CORE =====================

    final void runScript() {
        // The previous frame is kept so that sheet and sprite data are looked up only when the
        // frame changes.
        int prevFrameCode = frameCode;
        int prevSubFrame = subFrame;
        short[] script = scripts[scriptIndex];

        ticksLeft--;

        // ── Command dispatch: runs while ticksLeft is 0 ──
        while (ticksLeft == 0) {
            switch (script[scriptPos]) {
                default: // plain frame: [frameCode, subFrame, duration]
                    frameCode = script[scriptPos++];
                    subFrame = script[scriptPos++];
                    ticksLeft = script[scriptPos++];
                    // The duration is multiplied by 100 / timerLimit, in integer division. A
                    // timerLimit of 50 doubles it, and any value above 100 gives a factor of 0, so
                    // the frame ends at once and dispatch goes on.
                    if (PlayState.isTimerLimited) {
                        ticksLeft *= 100 / PlayState.timerLimit;
                    }
                    if (unit.hasBall
                            && !active
                            && unit.phase == 2
                            && (motion.x != 0 || motion.z != 0)) {
                        // Quadruples the duration while an inactive unit with the ball in phase
                        // 2 is moving.
                        ticksLeft <<= 2;
                    }
                    continue;

                case 0: // no-op
                    scriptPos++;
                    continue;

                case 16384: // set flags
                    scriptPos++;
                    // Bit 1 is dropped when the unit lacks the ball, so operand 3 gives flags 1.
                    if ((script[scriptPos] & 2) != 0 && !unit.hasBall) {
                        flags = script[scriptPos++] ^ 2;
                    } else {
                        flags = script[scriptPos++];
                    }
                    if ((flags & 1) != 0) {
                        active = true;
                    } else {
                        active = false;
                    }
                    waitTicks = 0;
                    continue;

                case 16385: // stop
                    lastDir = -1;
                    motion.x = motion.z = motion.y = 0;
                    scriptPos++;
                    continue;

                case 16386: // set speed and timer
                    scriptPos++;
                    motion.x = script[scriptPos++];
                    motion.y = script[scriptPos++];
                    motion.z = script[scriptPos++];
                    continue;

                case 16387: // set timer
                    scriptPos++;
                    motion.y = script[scriptPos++];
                    continue;

                case 16388: // set speed
                    scriptPos++;
                    motion.x = script[scriptPos++];
                    motion.z = script[scriptPos++];
                    continue;

                case 16389: // restart from beginning
                    scriptPos = 0;
                    continue;

                case 16390: // redirect to another script
                    scriptPos++;
                    scriptIndex = script[scriptPos];
                    scriptPos = 0;
                    script = scripts[scriptIndex];
                    continue;

                case 16391: { // conditional redirect
                    int target = 0;
                    // Test 0 is true when facing is below 4, and test 1 when this unit is the ball
                    // carrier. Any other code leaves target 0, which counts as false.
                    switch (script[++scriptPos]) {
                        case 0:
                            target = (facing < 4) ? 1 : 0;
                            break;
                        case 1:
                            target = (unit.index == PlayState.ballCarrierIndex) ? 1 : 0;
                            break;
                    }
                    scriptPos++;
                    // Two words follow the test. The first is used when the test holds and the
                    // second when it does not. A chosen value of -1 continues past both words in
                    // the same script.
                    short nextScript = script[scriptPos + ((target != 0) ? 0 : 1)];
                    if (nextScript == -1) {
                        scriptPos += 2;
                        continue;
                    }
                    // The chosen word names the next script, as the redirect's operand does.
                    scriptIndex = nextScript;
                    scriptPos = 0;
                    script = scripts[scriptIndex];
                    continue;
                }

                case 16392: // wait until the timer runs out and the unit is grounded
                    // Setting ticksLeft to 1 without moving scriptPos runs this same command again
                    // on the next call, so it polls once per tick.
                    if (motion.y == 0 && unit.position.y == 0) {
                        scriptPos++;
                        continue;
                    }
                    ticksLeft = 1;
                    continue;

                case 16393: // wait timer
                    // Waits one tick at a time while motion.y is still positive.
                    if (motion.y > 0) {
                        ticksLeft = 1;
                        continue;
                    }
                    scriptPos++;
                    continue;

                case 16394: // offset position
                    scriptPos++;
                    unit.position.x += script[scriptPos++];
                    unit.position.z += script[scriptPos++];
                    continue;

                case 16395: // set speed from direction
                    scriptPos++;
                    motion.y = 0;
                    // A nextDir of -1 means no direction, so the unit stops in x and z.
                    if (unit.nextDir == -1) {
                        motion.x = motion.z = 0;
                    } else {
                        motion.x = dirSpeedX[unit.nextDir];
                        motion.z = dirSpeedZ[unit.nextDir];
                    }
                    continue;

                case 16396: // wait hasBall
                    if (unit.hasBall) {
                        scriptPos++;
                        continue;
                    }
                    ticksLeft = 1;
                    continue;

                case 16397: // activate
                    scriptPos++;
                    unit.behavior.handOff();
                    continue;

                // Three frame codes follow: no ball, ball held on snapSide's side, and ball held
                // on the other side. Then come subFrame and a duration that, unlike plain frames,
                // is not scaled.
                case 16398: { // conditional frame
                    scriptPos++;
                    int frameIdx = 0;
                    if (unit.hasBall) {
                        if (unit.side == PlayState.snapSide) {
                            frameIdx = 1;
                        } else {
                            frameIdx = 2;
                        }
                    }
                    frameCode = script[scriptPos + frameIdx];
                    scriptPos += 3;
                    subFrame = script[scriptPos++];
                    ticksLeft = script[scriptPos++];
                    continue;
                }

                case 16399: // set phase
                    scriptPos++;
                    // An active unit first resets its partner and itself to phase 0. The unit then
                    // always ends in phase 3.
                    if (unit.active) {
                        PlayState.players[unit.partnerIndex].setPhase(0);
                        unit.setPhase(0);
                    }
                    unit.setPhase(3);
                    continue;

                case 16400: { // conditional skip
                    scriptPos++;
                    boolean condition = false;
                    // Test 0 reads unit.idle and test 1 reads PlayState.isIdle(). On false, the
                    // scan stops just past the first else or endif marker, so branches cannot
                    // nest.
                    switch (script[scriptPos]) {
                        case 0:
                            scriptPos++;
                            condition = unit.idle;
                            break;
                        case 1:
                            scriptPos++;
                            condition = PlayState.isIdle();
                            break;
                    }
                    if (!condition) {
                        while (script[scriptPos] != 16401 && script[scriptPos] != 16402) {
                            scriptPos++;
                        }
                        scriptPos++;
                    }
                    continue;
                }

                case 16401: // else marker
                    // Reached only at the end of a taken branch, so it skips the else part up to
                    // the endif, which then steps past itself.
                    while (script[scriptPos] != 16402) {
                        scriptPos++;
                    }
                    continue;

                case 16402: // endif marker
                    scriptPos++;
                    continue;

                case 16403: // set wait ticks
                    // Only stored here: the operand becomes waitTicks.
                    waitTicks = script[scriptPos + 1];
                    scriptPos += 2;
                    continue;

                case 16404: // no-op
                    scriptPos++;
                    continue;

                case 16405: // engage vehicle
                    scriptPos++;
                    RacerAi.punt(unit);
                    continue;

                case 16406: // reduce speed beyond the limit
                    scriptPos++;
                    // Slows the unit only past the scrimmage line, on play type 3, with no
                    // possession change. There, x and z scale by 3/4, so 40 becomes 30.
                    if (!(unit.position.z > GameSettings.scrimmageLine)
                            || !(PlayState.playType == 3)
                            || !(PlayState.possessionChanges == 0)) {
                        continue;
                    }
                    motion.x = (motion.x * 3 >> 2);
                    motion.z = (motion.z * 3 >> 2);
                    continue;

                case 16407: { // set timer from distance and speed
                    scriptPos++;
                    // With lookups of 100 for distance and 10 for speed, speedMult is (100/10)>>1
                    // = 5 and motion.y is (48/5)>>1 = 4. A speedMult of 0 gives a timer of 0.
                    int dist = unit.distanceSqToBall();
                    int distLookup = GameMain.squareRoot(dist);
                    int spdLookup = GameMain.squareRoot(motion.x * motion.x + motion.z * motion.z);
                    int speedMult = distLookup / spdLookup >> 1;
                    if (speedMult != 0) {
                        motion.y = 48 / speedMult >> 1;
                    } else {
                        motion.y = 0;
                    }
                    continue;
                }

                case 16408: // direction-based movement
                    // An active unit skips the two operands and keeps its motion.
                    if (unit.active) {
                        scriptPos += 3;
                        continue;
                    }
                    int dir = script[++scriptPos];
                    short speed = script[++scriptPos];
                    // A direction of -1 falls back to the last direction, then to facing.
                    if (dir == -1) {
                        dir = lastDir;
                    }
                    if (dir == -1) {
                        dir = facing;
                    }
                    // The direction vectors are scaled by speed and shifted right by 8, so a
                    // component of 256 with speed 12 gives 12.
                    motion.x = GameMain.directionX[dir] * speed >> 8;
                    motion.z = GameMain.directionZ[dir] * speed >> 8;
                    scriptPos++;
                    continue;

                case 16409: // finish
                    active = false;
                    ticksLeft = -1;
                    continue;
            }
        }

        // ── Update animation state when the frame changed ──
        if (frameCode != prevFrameCode || subFrame != prevSubFrame) {
            // The high byte is the sheet index plus 1, and the low 7 bits are the key. Frame code
            // 0x0302 gives sheet 2, key 2, and bit 7 is ignored.
            short sheetBits = (short) (frameCode & 0xFF00);
            short newKey = (short) (frameCode & 0x7F);
            // The image is fetched only when the sheet changes, not on every new frame.
            if (loadedSheetBits != sheetBits) {
                sheetIndex = ((frameCode >> 8) & 0xFF) - 1;
                animation.frame = ImageCache.getImage(sheetIndex, unit.side);
            }
            loadedSheetBits = sheetBits;
            // Each subframe takes 6 ints, and subframeCounts holds subframes per key. Key 2 with 3
            // subframes per key and subFrame 1 gives (2*3+1)*6 = 42.
            frameOffset = newKey * subframeCounts[sheetIndex] * 6 + subFrame * 6;
            animation.sprite.set(
                    frameData[sheetIndex][frameOffset],
                    frameData[sheetIndex][frameOffset + 1],
                    frameData[sheetIndex][frameOffset + 2],
                    frameData[sheetIndex][frameOffset + 3]);
            animation.offset.x = frameData[sheetIndex][frameOffset + 4];
            animation.offset.y = frameData[sheetIndex][frameOffset + 5];
        }
    }

    // ===================== FRAME DATA LOADER ======================

    private static void initFrameData() {
        DataInputStream dis = null;
        try {
            dis = ResourceLoader.openStream(61);
            for (int i = 0; i < 18; i++) {
                // Sheets whose frameIndexes entry is -1 have no record in the stream and are left
                // null. Each record is an unsigned short length, an unsigned byte subframe count,
                // then that many bytes.
                if (ImageCache.frameIndexes[i] != -1) {
                    frameData[i] = new int[dis.readUnsignedShort()];
                    subframeCounts[i] = dis.readUnsignedByte();
                    for (int j = 0; j < frameData[i].length; j++) {
                        frameData[i][j] = dis.readUnsignedByte();
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
        }
        // Set even after a failed read, so loading is never retried and unread sheets stay null.
        initialized = true;
    }


    static {
        scripts = new short[137][];
        frameData = new int[18][];
        subframeCounts = new int[18];
        initialized = false;
    }
}
