package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Rules the match rests on: timeouts, quitting, the in-play move menu, who kicks off after a score. */
public class MatchRulesTest {
    /**
     * Timeout key '#': in the play call it spends one and stops a running clock, once per stop;
     * before the snap it spends one and goes back to the play call; with none left it does
     * nothing. Then the Quit soft key leaves for the main menu with the match kept (flag 1), and
     * the continue entry resumes it as it was.
     */
    @Test
    public void timeoutsStopTheClockAndQuitKeepsTheMatch() throws Exception {
        MatchDriver d = MatchDriver.startMatch(30);
        GameHarness h = d.h;
        try {
            // A play call of a scrimmage play with the game clock still running (after a tackle in bounds).
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                assertTrue("a play call with the clock running", System.currentTimeMillis() < end);
                if (d.phase() == 2 && d.i("GameSettings.playType") == 3 && d.ticks() > 3) {
                    int c = d.i("GameSettings.clockMs");
                    Thread.sleep(300);
                    if (d.phase() == 2 && d.i("GameSettings.clockMs") < c && d.i("GameSettings.clockMs") > 20000) {
                        break;
                    }
                }
                d.act();
            }
            assertEquals(3, d.i("GameSettings.timeouts"));
            h.press('#');
            assertEquals("one timeout spent", 2, d.i("GameSettings.timeouts"));
            assertEquals("Time out.", h.get("HudDisplay.messageBuffer").toString());
            assertEquals(2, d.phase());
            int stopped = d.i("GameSettings.clockMs");
            h.frames(10);
            assertEquals("clock stopped", stopped, d.i("GameSettings.clockMs"));
            h.press('#');
            assertEquals("one timeout per stop", 2, d.i("GameSettings.timeouts"));

            d.playUntilPhase(3, 10000);                 // the play is called
            while (d.ticks() < 2) {
                Thread.sleep(5);
            }
            h.press('#');
            assertEquals("timeout before the snap", 1, d.i("GameSettings.timeouts"));
            assertEquals("back to the play call", 2, d.phase());
            d.playUntilPhase(3, 10000);
            while (d.ticks() < 2) {
                Thread.sleep(5);
            }
            h.press('#');
            assertEquals(0, d.i("GameSettings.timeouts"));
            assertEquals(2, d.phase());
            d.playUntilPhase(3, 10000);
            while (d.ticks() < 2) {
                Thread.sleep(5);
            }
            h.press('#');
            assertEquals("none left", 0, d.i("GameSettings.timeouts"));
            assertNotEquals("no timeout without one left", 2, d.phase());

            int quarter = d.i("GameSettings.quarter");
            int[] scores = d.scores();
            assertEquals("Quit on the right soft key", 1, ((int[]) h.get("HudDisplay.softKeyLayout"))[1]);
            h.press(GameHarness.SOFT_RIGHT);
            h.waitForState(6, 3000);
            assertTrue("match left unfinished", (Boolean) h.call("GameSettings.hasFlag", 1));
            assertTrue("match kept", (Boolean) h.call("GameSettings.hasFlag", 65536));
            h.frames(5);
            assertTrue((Boolean) h.get("GameMain.hasContinue"));
            assertEquals("continue the match", 26, ((int[]) h.get("GameMain.menuIds"))[0]);
            assertEquals(0, h.getInt("GameMain.menuCursor"));
            h.press(GameHarness.SOFT_LEFT);
            h.waitForState(5, 5000);
            d.waitForPhase(2, 20000);
            assertEquals("same quarter", quarter, d.i("GameSettings.quarter"));
            assertEquals("same score", Arrays.toString(scores), Arrays.toString(d.scores()));
            assertEquals("same timeouts", 0, d.i("GameSettings.timeouts"));
        } finally {
            h.stop();
        }
    }

    /**
     * On defence in a live play, OK opens the move menu for the user's player nearest the ball
     * carrier and holds the play; right picks the next move and OK performs it on that player.
     */
    @Test
    public void moveMenuOpensForTheControlledPlayerAndPerformsTheMove() throws Exception {
        MatchDriver d = MatchDriver.startMatch(50);
        GameHarness h = d.h;
        try {
            long end = System.currentTimeMillis() + 90000;
            while (true) {
                assertTrue("the move menu opened in a play on defence", System.currentTimeMillis() < end);
                int carrier = d.i("PlayState.ballCarrierIndex");
                if (d.phase() == 4 && d.ticks() > 3 && d.i("GameSettings.playType") == 3 && d.i("GameSettings.offenseSide") == 1
                        && carrier >= 11 && carrier < 22) {
                    h.keyDown(((Canvas) h.get("GameEngine.screen")).getKeyCode(Canvas.FIRE));
                    h.frames(1);
                    h.keyUp(((Canvas) h.get("GameEngine.screen")).getKeyCode(Canvas.FIRE));
                    h.frames(1);
                    if (d.i("PlayScreen.menuContext") != 3) {
                        break;
                    }
                }
                d.act();
            }
            int count = d.i("PlayScreen.optionCount");
            assertTrue("moves offered", count > 0);
            int active = d.i("PlayState.activePlayerIndex");
            assertTrue("a player of the user's team: " + active, active >= 0 && active < 11);
            assertEquals("the one nearest the carrier", ((int[]) h.get("PlayState.playerRanks"))[0], active);
            assertEquals(4, d.phase());
            Object[] players = (Object[]) h.get("PlayState.players");
            Object ball = h.get("RacerAi.position");
            int z = (Integer) MatchDriver.field(ball, "z");
            int x = (Integer) MatchDriver.field(ball, "x");
            h.frames(6);
            assertEquals("play held while the menu is open", 4, d.phase());
            assertEquals(z, ((Integer) MatchDriver.field(ball, "z")).intValue());
            assertEquals(x, ((Integer) MatchDriver.field(ball, "x")).intValue());
            int[] options = (int[]) h.get("PlayScreen.optionValues");
            long until = System.currentTimeMillis() + 5000;
            while (options[0] < 127) {                     // slid in
                assertTrue("menu slides in", System.currentTimeMillis() < until);
                Thread.sleep(10);
            }
            int selected = d.i("PlayScreen.menuSelectedOption");
            if (count > 1) {
                h.pressAction(Canvas.RIGHT);
                assertEquals("right: next move", (selected + 1) % count, d.i("PlayScreen.menuSelectedOption"));
                selected = (selected + 1) % count;
            }
            int move = options[1 + selected];
            Object unit = players[active];
            h.pressAction(Canvas.FIRE);
            assertEquals("menu closed", 3, d.i("PlayScreen.menuContext"));
            assertEquals("move performed by the player", move, ((Integer) MatchDriver.field(unit, "chosenMove")).intValue());
            assertTrue("move under way", ((Integer) MatchDriver.field(unit, "actionCooldown")) > 0);
            d.waitForPhase(5, 30000);                      // the play goes on to its end
        } finally {
            h.stop();
        }
    }

    /**
     * Issue 15: OK in the very frame the carrier is brought down, on defence (it starts a
     * defender pick) and on offence (it opens the runner's moves): the move menu closes with the
     * play, and the next play starts and runs to its end.
     */
    @Test
    public void okAsThePlayEndsLeavesTheNextPlayRunning() throws Exception {
        MatchDriver d = MatchDriver.startMatch(30);
        try {
            okInTheLastFrame(d, 1);
            okInTheLastFrame(d, 0);
        } finally {
            d.h.stop();
        }
    }

    private static void okInTheLastFrame(MatchDriver d, int offenseSide) throws Exception {
        GameHarness h = d.h;
        long end = System.currentTimeMillis() + 90000;
        while (!(d.phase() == 4 && d.ticks() > 8 && d.i("GameSettings.playType") == 3 && d.i("GameSettings.offenseSide") == offenseSide
                && d.i("PlayScreen.menuContext") == 3 && movesOffered(d, offenseSide))) {
            assertTrue("a live play with the user on side " + offenseSide, System.currentTimeMillis() < end);
            d.act();
        }
        d.setFrameInterval(1500);
        int t = d.ticks();
        while (d.ticks() == t) {
            Thread.sleep(2);
        }
        Thread.sleep(100);                             // between two frames
        int fire = ((Canvas) h.get("GameEngine.screen")).getKeyCode(Canvas.FIRE);
        h.keyDown(fire);
        Object ball = h.get("RacerAi.position");        // the carrier is tackled in the same frame
        h.call("PlayState.setStatus", 3, MatchDriver.field(ball, "x"), MatchDriver.field(ball, "z"));
        d.waitForPhase(5, 5000);
        h.keyUp(fire);
        d.setFrameInterval(30);
        while (d.ticks() == 0) {                       // the result's first frame
            Thread.sleep(5);
        }
        assertEquals("the move menu closed with the play", 3, d.i("PlayScreen.menuContext"));
        d.playUntilPhase(4, 30000);
        d.waitForPhase(5, 30000);                      // the next play runs to its end
    }

    /**
     * Issue 18: at the phone's frame interval, a Long Pass, snap, and OK shows the receivers; no
     * throw key follows. When the throw time runs out the rush comes on through the blockers and
     * the play ends, on each of three passes.
     */
    @Test
    public void passWithoutAThrowEndsAfterTheThrowTime() throws Exception {
        MatchDriver d = MatchDriver.startMatch(GameHarness.FRAME_MS);
        GameHarness h = d.h;
        try {
            for (int pass = 1; pass <= 3; pass++) {
                d.setFrameInterval(30);                    // the other downs at the tests' speed
                long end = System.currentTimeMillis() + 120000;
                while (!(d.phase() == 2 && d.i("GameSettings.offenseSide") == 0 && d.ticks() > 3 && d.i("BattleScreen.phase") == 1)) {
                    assertTrue("a play call on offence", System.currentTimeMillis() < end);
                    d.act();
                }
                d.setFrameInterval(GameHarness.FRAME_MS);
                while (d.i("BattleScreen.selectedSlot") != 2) {
                    h.pressAction(d.i("BattleScreen.selectedSlot") < 2 ? Canvas.DOWN : Canvas.UP);
                }
                h.pressAction(Canvas.FIRE);                // call a Long Pass
                d.waitForPhase(3, 5000);
                h.frames(3);
                h.pressAction(Canvas.FIRE);                // snap
                d.waitForPhase(4, 5000);
                h.frames(5);                               // the quarterback drops back
                while (!(Boolean) h.get("PlayState.pickingReceiver")) {
                    assertEquals("the pass play is live", 4, d.phase());
                    h.pressAction(Canvas.FIRE);            // the receivers, once the quarterback is free
                }
                d.waitForPhase(5, 40000);
            }
        } finally {
            h.stop();
        }
    }

    /** OK offers moves: on defence while the computer's carrier runs, on offence to the user's runner (mode 3) between moves. */
    private static boolean movesOffered(MatchDriver d, int offenseSide) throws Exception {
        int carrier = d.i("PlayState.ballCarrierIndex");
        if (offenseSide == 1) {
            return carrier >= 11 && carrier < 22;
        }
        if (carrier < 0 || carrier >= 11) {
            return false;
        }
        Object unit = ((Object[]) d.h.get("PlayState.players"))[carrier];
        return (Integer) MatchDriver.field(unit, "mode") == 3 && (Integer) MatchDriver.field(unit, "actionCooldown") <= 0;
    }

    /** After a touchdown the scoring team tries the conversion, and after the score it kicks off. */
    @Test
    public void scoringTeamTriesAndKicksOff() throws Exception {
        MatchDriver d = MatchDriver.startMatch(30);
        GameHarness h = d.h;
        try {
            long end = System.currentTimeMillis() + 90000;
            int scorer = -1;
            boolean kickoffSeen = false;
            while (!kickoffSeen) {
                assertTrue("a score and the kickoff after it", System.currentTimeMillis() < end);
                int ph = d.phase();
                int mode = d.i("GameSettings.playType");
                int[] sc = d.scores();
                if (scorer == -1) {
                    if (sc[0] != sc[1]) {
                        scorer = sc[0] > sc[1] ? 0 : 1;
                    } else if (ph == 2 && mode == 3 && d.i("GameSettings.scrimmageLine") > -8000) {
                        h.set("GameSettings.scrimmageLine", -9024);       // the 3-yard line, goal to go
                        h.set("GameSettings.firstDownLine", -9600);
                    }
                } else if (mode == 2 && ph == 3) {
                    assertEquals("the scoring team tries", scorer, d.i("GameSettings.offenseSide"));
                } else if (mode == 1 && ph == 3 && d.ticks() > 0) {
                    assertEquals("the scoring team kicks off (scores " + Arrays.toString(sc) + ")", scorer,
                            d.i("PlayState.snapSide"));
                    kickoffSeen = true;
                }
                d.act();
            }
        } finally {
            h.stop();
        }
    }
}
