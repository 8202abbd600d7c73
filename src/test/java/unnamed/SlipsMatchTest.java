package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issues 10 and 22, the match screens' mended slips (BattleScreen, PlayScreen2, PlayState,
 * RacerAi): each test calls the mended code of an exhibition paused at its first play call, with
 * the state the slip needs set through the harness.
 */
public class SlipsMatchTest {
    private static GameHarness h;

    @BeforeClass
    public static void startPaused() throws Exception {
        h = MatchDriver.startMatch(30).h;
        h.pause();                                   // the game loop stands still while the tests call it
        h.frames(8);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (h != null) {
            h.stop();
        }
    }

    /** BattleScreen.playerLosing: the computer expects an onside kick when the kicking user is behind late. */
    @Test
    public void losingMeansBehindLate() throws Exception {
        int[] scores = (int[]) h.get("GameSettings.scores");
        int[] kept = scores.clone();
        h.set("GameSettings.quarter", 3);
        h.set("GameSettings.clockMs", 60000);
        scores[0] = 0;
        scores[1] = 7;
        assertTrue("behind late", (Boolean) h.call("BattleScreen.playerLosing"));
        scores[0] = 7;
        scores[1] = 0;
        assertFalse("ahead late", (Boolean) h.call("BattleScreen.playerLosing"));
        System.arraycopy(kept, 0, scores, 0, 2);
    }

    /** BattleScreen 1020/1119: the computer's play call ends (play 0) when no play fits any row entry. */
    @Test(timeout = 10000)
    public void playCallEndsWhenNoPlayFits() throws Exception {
        int[] weights = (int[]) h.get("BattleScreen.offenseWeights");
        int[] kept = weights.clone();
        offenseFarFromGoal();
        for (int i = 1; i < weights.length; i += 2) {
            weights[i] = 0;
        }
        try {
            assertSame(((Object[]) h.get("PlayState.offensePlays"))[0], h.call("BattleScreen.chooseOpponentMove", 0));
        } finally {
            System.arraycopy(kept, 0, weights, 0, kept.length);
        }
    }

    /**
     * BattleScreen 1083/1179: away from the goal, entry 0 (short yardage) takes no part in the
     * weighted pick, so its weight does not make the roll fall back to it.
     */
    @Test
    public void entryZeroOnlyNearGoal() throws Exception {
        int[] party = (int[]) h.get("BattleScreen.offenseWeights");
        int[] keptParty = party.clone();
        int[][] enemy = (int[][]) h.get("BattleScreen.defenseWeights");
        int[][] keptEnemy = new int[enemy.length][];
        try {
            offenseFarFromGoal();
            party[1] = 1000;
            for (int i = 3; i < party.length; i += 2) {
                party[i] = 1;
            }
            for (int n = 0; n < 10; n++) {
                h.set("BattleScreen.chosenEntry", -1);
                h.call("BattleScreen.chooseOpponentMove", 0);
                assertNotEquals("offense: entry 0 picked", 0, h.getInt("BattleScreen.chosenEntry"));
            }
            h.set("GameSettings.offenseSide", 0);        // the computer defends
            for (int r = 0; r < enemy.length; r++) {
                keptEnemy[r] = enemy[r].clone();
                java.util.Arrays.fill(enemy[r], 0);
                enemy[r][0] = 100;
                enemy[r][1] = 1;
            }
            for (int n = 0; n < 10; n++) {
                h.call("BattleScreen.chooseOpponentMove", 0);
                assertEquals("defense: entry 1, the only one allowed", 1, h.getInt("BattleScreen.chosenDefense"));
            }
        } finally {
            System.arraycopy(keptParty, 0, party, 0, party.length);
            for (int r = 0; r < enemy.length; r++) {
                if (keptEnemy[r] != null) {
                    enemy[r] = keptEnemy[r];
                }
            }
        }
    }

    /** PlayScreen2 ~1502: "Tackled by #t#." with no tackler (tacklerIndex -1) on a turnover play. */
    @Test
    public void tackleMessageWithoutTackler() throws Exception {
        Object buffer = h.get("HudDisplay.messageBuffer");
        h.call("ResourceLoader.fillText", 62, buffer);  // an earlier message: "Yes"
        h.set("PlayState.tacklerIndex", -1);
        h.set("PlayState.possessionChanges", 1);
        h.call("PlayScreen2.formatMessage", 199);    // threw on players[-1]
        h.set("PlayState.possessionChanges", 0);
        assertEquals("the message before it stays", "Yes", buffer.toString());
    }

    /** PlayState.restoreSnapshot: a run's yards go to the team that ran, also when the ball changes hands. */
    @Test
    public void yardsToTeamThatRan() throws Exception {
        int[] rushing = (int[]) h.get("GameSettings.rushingYards");
        int[] before = rushing.clone();
        h.set("GameSettings.offenseSide", 0);            // team 0 runs
        h.set("PlayState.snapPossession", 1);         // and loses the ball on downs
        h.set("PlayState.savedSnapSide", 1);
        for (String s : new String[] {"passTargetIndex", "catcherIndex", "kickerIndex", "punterIndex"}) {
            h.set("PlayState." + s, -1);
        }
        h.set("PlayState.possessionChanges", 0);
        h.set("PlayState.isPassInFlight", false);
        h.set("PlayState.statusCode", 2);
        h.set("PlayState.snapDelta", 576);
        h.set("PlayState.currentPlay", ((Object[]) h.get("PlayState.offensePlays"))[1]);
        h.call("PlayState.restoreSnapshot");
        assertEquals(before[0] + 576, rushing[0]);
        assertEquals(before[1], rushing[1]);
    }

    /**
     * PlayState.setupFormation 722: the line's entries right of the centre run outward too, the
     * midpoint toward each lineman and then his own x, as on the left.
     */
    @Test
    public void scrimmageLineInOrder() throws Exception {
        Object[] offence = (Object[]) h.get("PlayState.offensePlays");
        h.set("GameSettings.offenseSide", 0);
        h.call("PlayState.setupFormation", offence[0], ((Object[]) h.get("PlayState.defensePlays"))[0]);
        int[] line = (int[]) h.get("PlayState.lineOfScrimmage");
        int direction = h.getInt("PlayState.fieldDirection");
        for (int i = 1; i < line.length; i++) {
            assertTrue("in order: " + java.util.Arrays.toString(line), (line[i] - line[i - 1]) * direction >= 0);
        }
        Object[] players = (Object[]) h.get("PlayState.players");
        for (int i = 0; i < 11; i++) {
            int role = GameObjects.getInt(GameObjects.get(players[i], "playSlot"), "role");
            int x = GameObjects.getInt(GameObjects.get(players[i], "position"), "x");
            if (role >= 8 && role <= 15) {
                assertTrue("lineman at " + x, java.util.Arrays.stream(line).anyMatch(v -> v == x));
            }
        }
    }

    /**
     * PlayState.setupFormation 774: a man-cover defender covers the offence's coveredPlayers[k], so
     * with receiver k not in coveredPlayers he takes no cover slot (he was lined up on players[-1]).
     */
    @Test
    public void coverNeedsItsTackleSlot() throws Exception {
        Object offence = null;
        Object receiver = null;
        for (Object play : (Object[]) h.get("PlayState.offensePlays")) {
            for (Object item : (Object[]) GameObjects.get(play, "items")) {
                if (receiver == null && (GameObjects.getInt(item, "flags") & 0x8008) == 0x8008) {
                    offence = play;
                    receiver = item;
                }
            }
        }
        Object defence = null;
        for (Object play : (Object[]) h.get("PlayState.defensePlays")) {
            for (Object item : (Object[]) GameObjects.get(play, "items")) {
                if (defence == null && (GameObjects.getInt(item, "flags") & 8) != 0) {
                    defence = play;
                }
            }
        }
        int flags = GameObjects.getInt(receiver, "flags");
        GameObjects.set(receiver, "flags", flags & ~8);  // receiver 0, not in coveredPlayers
        h.set("GameSettings.offenseSide", 0);
        try {
            h.call("PlayState.setupFormation", offence, defence);
        } finally {
            GameObjects.set(receiver, "flags", flags);
        }
        assertEquals(-1, ((int[]) h.get("PlayState.coverDefenders"))[0]);
    }

    /** RacerAi.pitchTo 614: a pitch to a runner coming close within the first guess takes one step. */
    @Test
    public void pitchToNearRunnerTakesOneStep() throws Exception {
        Object[] players = (Object[]) h.get("PlayState.players");
        place(players[0], 0, 0, 0, 0);
        place(players[1], 0, 400, 0, -150);           // coming at him
        h.set("PlayState.statusCode", 0);
        try {
            h.call("RacerAi.pitchTo", 0, 1);
            assertEquals(1, h.getInt("RacerAi.stepsLeft"));
        } finally {
            h.call("RacerAi.cancelAction");
        }
    }

    /** RacerAi.throwPass 545: a pass beyond the thrower's range falls short on the line to the receiver. */
    @Test
    public void passBeyondRangeFallsOnTheLine() throws Exception {
        Object[] players = (Object[]) h.get("PlayState.players");
        place(players[0], 3000, 8000, 0, 0);
        place(players[1], 3000, -8000, 0, 0);        // 16000 away, more than any range
        try {
            h.call("RacerAi.throwPass", 0, 1);
            assertEquals(3000, h.getInt("RacerAi.targetX"));
        } finally {
            h.call("RacerAi.cancelAction");
        }
    }

    private static void place(Object unit, int x, int z, int vx, int vz) throws Exception {
        Object p = GameObjects.get(unit, "position");
        GameObjects.set(p, "x", x);
        GameObjects.set(p, "z", z);
        Object v = GameObjects.get(unit, "velocity");
        GameObjects.set(v, "x", vx);
        GameObjects.set(v, "z", vz);
    }

    /** The computer has the ball (user side 1), first down and ten at its own 20, no special situation. */
    private static void offenseFarFromGoal() throws Exception {
        h.set("GameSettings.offenseSide", 1);
        h.set("GameSettings.playType", 0);
        h.set("GameSettings.down", 0);
        h.set("GameSettings.scrimmageLine", 5760);
        h.set("GameSettings.firstDownLine", 3840);
    }
}
