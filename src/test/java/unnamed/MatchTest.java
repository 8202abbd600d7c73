/*
 * Plays one match through MatchDriver, reading phase, play type, offence side, quarter and scores
 * on each pass of a polling loop and advancing with act() until the game leaves state 5. The state
 * read while plays are called (phase 3) is compared with the state in phase 5 to check the points
 * scored or the new down and first-down line. Flags and counters record what was seen and are
 * asserted once the loop ends. The test also writes settings: while the score is level it moves
 * the ball to goal-to-go, and after a score it caps the clock so the quarters end quickly. The
 * harness is stopped in finally whatever fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 3 / issue 7: plays a match through the program's own code and sees the score and clock
 * change. Plays are called by the user and by the computer from their own lists, the computer
 * snaps by itself, downs and distance follow each play's spot, the game clock runs in live
 * plays, a score comes within a bounded number of plays (the ball is put near the goal line
 * before a play call while the score is level), the quarters advance through their summaries
 * (the other team kicks off the second half) and the end-of-game result shows before the match
 * returns to the main menu. After the first score the quarters are shortened through the clock.
 */
public class MatchTest {
    @Test
    public void playsAMatchScoreClockDownsQuartersAndEnd() throws Exception {
        MatchDriver d = MatchDriver.startMatch(30);
        GameHarness h = d.h;
        try {
            Object[] offensePlays = (Object[]) h.get("PlayState.offensePlays");
            Object[] defensePlays = (Object[]) h.get("PlayState.defensePlays");
            boolean userCalled = false;
            boolean cpuCalled = false;
            boolean cpuSnapped = false;
            boolean downsChecked = false;
            boolean clockRan = false;
            int scoringPlays = 0;
            int summaries = 0;
            boolean winShown = false;
            int firstKicker = -1;
            int quarter = 0;
            int plays = 0;
            // the last pre-snap state: side, down, spot, first-down line, play type, scores
            int preSide = -1;
            int preDown = 0;
            int preSpot = 0;
            int preFirst = 0;
            int preMode = 0;
            int[] preScores = null;
            boolean resultChecked = true;
            boolean inSummary = false;
            int lastPhase = -1;
            int lastClock = -1;
            // A 150-second wall-clock limit, checked on every pass, so a stuck match fails with
            // its quarter and scores instead of hanging.
            long end = System.currentTimeMillis() + 150000;
            while (h.state() == 5) {
                assertTrue("match over in time; quarter " + quarter + ", scores " + Arrays.toString(d.scores()),
                        System.currentTimeMillis() < end);
                int ph = d.phase();
                int mode = d.i("GameSettings.playType");
                int side = d.i("GameSettings.offenseSide");
                int q = d.i("GameSettings.quarter");
                int[] sc = d.scores();
                // Quarters are zero-based and must rise by one. By the time quarter q starts, q
                // summaries must have been counted, so quarter 2 is the second half.
                if (q != quarter) {
                    assertEquals("quarters in order", quarter + 1, q);
                    assertEquals("each quarter ends with its summary", q, summaries);
                    quarter = q;
                    if (q == 2) {
                        assertEquals("second half starts with a kickoff", 1, mode);
                        assertEquals("from the 30", 3840, d.i("GameSettings.scrimmageLine"));
                        assertEquals("three timeouts again", 3, d.i("GameSettings.timeouts"));
                        assertTrue("opening kickoff seen", firstKicker != -1);
                        assertNotEquals("the other team kicks off the second half", firstKicker, side);
                    }
                }
                // Taken from the first kickoff (mode 1) seen in phase 2 or 3. The second-half
                // check compares against this.
                if (firstKicker == -1 && mode == 1 && (ph == 2 || ph == 3)) {
                    firstKicker = side;
                }
                if (ph == 3) {
                    // Checked only on the first pass of phase 3 in a scrimmage play (mode 3), so
                    // each play call is checked once.
                    if (lastPhase != 3 && mode == 3) {
                        Object user = h.get("PlayScreen2.userPlay");   // the user's call
                        Object cpu = h.get("PlayScreen2.opponentPlay");    // the computer's call
                        assertNotNull(user);
                        assertNotNull(cpu);
                        if (side == 0) {
                            assertTrue("user calls an offence play", Arrays.asList(offensePlays).contains(user));
                            assertTrue("computer calls a defence", Arrays.asList(defensePlays).contains(cpu));
                            userCalled = true;
                        } else {
                            assertTrue("user calls a defence", Arrays.asList(defensePlays).contains(user));
                            assertTrue("computer calls an offence play", Arrays.asList(offensePlays).contains(cpu));
                            cpuCalled = true;
                            if (!cpuSnapped) {
                                // Once only, the test waits up to 5 s for phase 4 without calling
                                // act(), so reaching the snap proves the computer snapped.
                                d.waitForPhase(4, 5000);              // no key: the computer snaps by itself
                                cpuSnapped = true;
                            }
                        }
                    }
                    // Rewritten on every pass of phase 3, so the values that last until the snap
                    // are the ones kept. Clearing resultChecked arms one check in phase 5.
                    preSide = side;
                    preDown = d.i("GameSettings.down");
                    preSpot = d.i("GameSettings.scrimmageLine");
                    preFirst = d.i("GameSettings.firstDownLine");
                    preMode = mode;
                    preScores = sc;
                    resultChecked = false;
                }
                if (ph == 4 && mode == 3) {
                    int clock = d.i("GameSettings.clockMs");
                    // The clock only counts as running if it falls between two consecutive passes
                    // in phase 4.
                    if (lastPhase == 4 && lastClock > clock) {
                        clockRan = true;
                    }
                    lastClock = clock;
                }
                // Waiting three ticks into phase 5 lets the result settle. resultChecked limits
                // the check to once per play.
                if (ph == 5 && d.ticks() >= 3 && !resultChecked) {
                    resultChecked = true;
                    plays++;
                    // The total of both scores, so it does not matter which side scored.
                    int gained = sc[0] + sc[1] - preScores[0] - preScores[1];
                    if (gained != 0) {
                        scoringPlays++;
                        assertTrue("points " + gained, gained == 1 || gained == 2 || gained == 3 || gained == 6);
                    } else if (preMode == 3 && mode == 3 && side == preSide) {
                        // downs and distance from the new spot
                        int spot = d.i("GameSettings.scrimmageLine");
                        int down = d.i("GameSettings.down");
                        int first = d.i("GameSettings.firstDownLine");
                        String play = "play from " + preSpot + " (down " + preDown + ", line " + preFirst + ") to " + spot;
                        // A smaller value is further downfield. Example: from spot -9200 with the
                        // line at -9000, the first down gives max(-11120, -9600) = -9600, so the
                        // line never goes past -9600.
                        if (spot <= preFirst) {
                            assertEquals("first down: " + play, 0, down);
                            assertEquals("new line 10 yards on: " + play, Math.max(spot - 1920, -9600), first);
                        } else {
                            assertEquals("next down: " + play, preDown + 1, down);
                            assertEquals("same line: " + play, preFirst, first);
                        }
                        downsChecked = true;
                    }
                }
                // inSummary counts each phase-6 stretch once. Two ticks in, the ranking must be
                // visible.
                if (ph == 6 && !inSummary && d.ticks() >= 2) {
                    inSummary = true;
                    assertTrue("summary shown", (Boolean) h.get("PlayScreen.rankingVisible"));
                    summaries++;
                } else if (ph != 6) {
                    inSummary = false;
                }
                if ((Boolean) h.get("PlayScreen2.gameEndShown") && !winShown) {
                    winShown = true;
                    // On equal scores the winner index is 1. w ^ 1 is the other team, so the text
                    // reads winner's score, then loser's.
                    int w = sc[0] > sc[1] ? 0 : 1;
                    String text = h.get("HudDisplay.messageBuffer").toString();
                    assertTrue("result: " + text, text.contains(" Win.| " + sc[w] + " - " + sc[w ^ 1]));
                }
                // While the score is level and the ball is outside -8000, it is moved to -9024,
                // which is -9600 plus 3 yards at 192 per yard. This forces a score within the
                // limit of 16 plays.
                if (ph == 2 && mode == 3 && sc[0] == sc[1] && d.i("GameSettings.scrimmageLine") > -8000) {
                    assertTrue("a score within 16 plays", plays < 16 || scoringPlays > 0);
                    h.set("GameSettings.scrimmageLine", -9024);              // the 3-yard line, goal to go
                    h.set("GameSettings.firstDownLine", -9600);
                }
                // Only after a score and a running clock has been seen, and only before the snap
                // (phase 2 or 3), is the clock cut to 1500. This shortens the remaining quarters.
                if (scoringPlays > 0 && clockRan && (ph == 2 || ph == 3) && d.i("GameSettings.clockMs") > 1500) {
                    h.set("GameSettings.clockMs", 1500);
                }
                // Records this pass's phase before act() moves on, for the first-pass and clock
                // comparisons on the next pass.
                lastPhase = ph;
                d.act();
            }
            // State 6 is the main menu, which must follow within 3 s.
            h.waitForState(6, 3000);
            assertTrue("user called plays", userCalled);
            assertTrue("computer called plays", cpuCalled);
            assertTrue("computer snapped", cpuSnapped);
            assertTrue("downs and distance followed a play", downsChecked);
            assertTrue("game clock ran in a play", clockRan);
            assertTrue("a score", scoringPlays > 0);
            // quarter >= 3 means the fourth zero-based quarter was reached.
            assertTrue("four quarters with summaries: " + summaries, quarter >= 3 && summaries >= 4);
            assertTrue("final result shown", winShown);
            // Flag 65536 must be cleared once the match has ended.
            assertFalse("a finished match is not kept", (Boolean) h.call("GameSettings.hasFlag", 65536));
        } finally {
            // Stops the game even when an assertion fails, so the next test does not start with it
            // still running.
            h.stop();
        }
    }
}
