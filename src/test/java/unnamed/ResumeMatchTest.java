package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 5 and 10: an exhibition quit after its first down comes back after a restart through the
 * main menu's "Resume Match" (26) with the state saved after that down (record 3) and the
 * computer's play-calling weights (record 18).
 */
public class ResumeMatchTest {
    /**
     * The match as GameSettings.apply stores it, but for ballSpotX: PlayState.restoreOrStartPlay puts
     * the ball back between the hashes on every start of a match.
     */
    private static final String[] MATCH = {"offenseSide", "scrimmageLine", "firstDownLine", "playType", "down",
        "quarter", "clockMs", "timeouts", "firstPossession", "scores", "rushingYards", "passingYards", "possessionTime"};
    private static final String[] WEIGHTS = {"offenseWeights", "defenseWeights", "moveWeights"};

    @Test
    public void quitMatchResumesAfterRestart() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu();
            assertFalse("no continue entry before a match", (Boolean) h.get("GameMain.hasContinue"));
            h.press(GameHarness.SOFT_LEFT);           // New Game (29)
            h.waitForState(13, 5000);
            h.frames(3);
            h.press(GameHarness.SOFT_LEFT);           // set-up as offered: an exhibition
            h.waitForState(15, 5000);
            h.frames(3);
            h.press(GameHarness.SOFT_LEFT);           // matchup: Play
            h.waitForMatch();
            int[] scores = (int[]) h.get("GameSettings.scores");
            scores[0] = 7;                            // a score for the save to carry: a kickoff seldom scores
            scores[1] = 3;
            long end = System.currentTimeMillis() + 60000;
            while (h.getInt("PlayState.playPhase") != 5) {      // the kickoff, until the down has ended
                assertTrue("the kickoff ends", System.currentTimeMillis() < end);
                int phase = h.getInt("PlayState.playPhase");
                if (phase == 2 || phase == 3) {
                    h.pressAction(Canvas.FIRE);       // take the offered play
                }
                h.frames(2);
            }
            while ((Boolean) h.get("PlayScreen2.saving")) {     // the down's save (apply) is done
                h.frames(1);
            }
            h.frames(3);
            String match = h.values("GameSettings", MATCH);
            // Weights as the computer learns them (+8 / -10 after plays from scrimmage); saved by
            // GameSettings.commit when the match is left.
            ((int[]) h.get("BattleScreen.offenseWeights"))[1] = 77;
            ((int[][]) h.get("BattleScreen.defenseWeights"))[0][1] = 88;
            ((int[][]) h.get("BattleScreen.moveWeights"))[1][2] = 99;
            String weights = h.values("BattleScreen", WEIGHTS);
            h.press(GameHarness.SOFT_RIGHT);          // quit the match
            h.waitForState(6, 10000);

            h = h.restart();
            h.toMainMenu();
            assertEquals("Resume Match offered", 26, ((int[]) h.get("GameMain.menuIds"))[0]);
            assertTrue((Boolean) h.get("GameMain.hasContinue"));
            h.press(GameHarness.SOFT_LEFT);           // Resume Match
            h.waitForMatch();
            assertEquals("the match goes on with a play call", 2, h.getInt("PlayState.playPhase"));
            assertEquals(match, h.values("GameSettings", MATCH));
            assertEquals(weights, h.values("BattleScreen", WEIGHTS));
        } finally {
            h.stop();
        }
    }
}
