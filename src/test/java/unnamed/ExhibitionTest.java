package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 2: an exhibition from the main menu: New Game -> setup (13, teams changed with left/right
 * and kept apart) -> matchup (15) -> splash (14) -> match (5), played through the keys to its
 * end, then back to the main menu (6), as GameMain does for an exhibition (seasonStatus 0). The
 * quarters are shortened by setting the game clock when each one starts.
 */
public class ExhibitionTest {
    @Test
    public void exhibitionFromMenuThroughMatchBackToMenu() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu();
            assertFalse("no match to continue", (Boolean) h.get("GameMain.hasContinue"));
            h.press(GameHarness.SOFT_LEFT);
            h.waitForState(13, 3000);
            h.frames(2);

            // Setup: the cursor is on the home team; right steps to the next team and skips the away team.
            assertEquals(0, h.getInt("GameMain.menuCursor"));
            assertEquals(0, h.getInt("GameSettings.seasonMode"));
            int teams = Array.getLength(h.get("PlayCalculator.teams"));
            int home = h.getInt("GameSettings.homeTeam");
            h.pressAction(Canvas.RIGHT);
            int home1 = h.getInt("GameSettings.homeTeam");
            assertEquals("right: next home team", (home + 1) % teams == h.getInt("GameSettings.awayTeam") ? (home + 2) % teams : (home + 1) % teams, home1);
            h.set("GameSettings.awayTeam", (home1 + 1) % teams);   // the next team is the opponent
            h.pressAction(Canvas.RIGHT);
            int home2 = h.getInt("GameSettings.homeTeam");
            assertEquals("the opponent is skipped", (home1 + 2) % teams, home2);
            h.pressAction(Canvas.DOWN);                          // away row
            h.set("GameSettings.awayTeam", (home2 + 1) % teams);  // the team after the user's
            h.pressAction(Canvas.LEFT);
            int away = h.getInt("GameSettings.awayTeam");
            assertEquals("left: the user's team is skipped", (home2 - 1 + teams) % teams, away);
            assertNotEquals(home2, away);
            assertEquals(home2, h.getInt("GameSettings.homeTeam"));

            h.press(GameHarness.SOFT_LEFT);                       // Select
            h.waitForState(15, 3000);
            Object[] league = (Object[]) h.get("PlayCalculator.teams");
            assertSame("user's team", league[home2], h.get("GameSettings.activeSlot"));
            assertSame("opponent", league[away], h.get("GameSettings.opposingSlot"));
            h.frames(3);
            h.press(GameHarness.SOFT_LEFT);                       // OK
            h.waitForState(14, 3000);
            h.waitForState(5, 5000);

            MatchDriver d = MatchDriver.of(h);
            d.setFrameInterval(30);
            long end = System.currentTimeMillis() + 150000;
            int clockSetFor = -1;
            boolean winShown = false;
            int lastQuarter = 0;
            while (h.state() == 5) {
                assertTrue("match over in time; quarter " + h.getInt("GameSettings.quarter") + " phase " + d.phase(),
                        System.currentTimeMillis() < end);
                int ph = d.phase();
                int q = h.getInt("GameSettings.quarter");
                lastQuarter = Math.max(lastQuarter, q);
                if ((ph == 2 || ph == 3) && q != clockSetFor && q < 4) {
                    clockSetFor = q;                              // a short quarter
                    if (h.getInt("GameSettings.clockMs") > 5000) {
                        h.set("GameSettings.clockMs", 5000);
                    }
                }
                int[] sc = d.scores();
                if (q >= 4 && sc[0] == sc[1] && ph == 2 && h.getInt("GameSettings.playType") == 3
                        && h.getInt("GameSettings.scrimmageLine") > -8000) {
                    // Overtime is sudden death with a full clock: the ball is put near the goal so
                    // that a score ends it soon.
                    h.set("GameSettings.scrimmageLine", -9024);
                    h.set("GameSettings.firstDownLine", -9600);
                }
                if ((Boolean) h.get("PlayScreen2.gameEndShown") && !winShown) {
                    winShown = true;
                    String text = h.get("HudDisplay.messageBuffer").toString();
                    int w = sc[0] > sc[1] ? 0 : 1;
                    assertTrue("winner named with the score: " + text, text.contains(" Win.| " + sc[w] + " - " + sc[w ^ 1]));
                }
                d.act();
            }
            h.waitForState(6, 3000);
            assertTrue("the final score was shown", winShown);
            assertTrue("four quarters played", lastQuarter >= 3);
            int[] sc = d.scores();
            assertNotEquals("a winner", sc[0], sc[1]);
            assertFalse("a finished match cannot be resumed", (Boolean) h.call("GameSettings.hasFlag", 65536));
            assertFalse((Boolean) h.call("GameSettings.hasFlag", 1));
            h.frames(5);
            assertFalse("no continue entry", (Boolean) h.get("GameMain.hasContinue"));
        } finally {
            h.stop();
        }
    }
}
