package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Issue 4 and job 10: a season started at the set-up screen, its first match played to the end,
 * is read back after a restart through the program's own load (record 2: GameSettings' season
 * fields, then PlayCalculator's match log and depth chart); the main menu offers "Continue
 * Season" (27), and it leads on to the same standings.
 */
public class SeasonSaveTest {
    /** GameSettings' fields in record 2, in commit's order. */
    private static final String[] SEASON = {"flags", "seasonMode", "playoffFormat", "gameLength", "quarterMinutes",
        "homeTeam", "awayTeam", "seasonGames", "seasonStatus", "gamesPlayed", "week", "playoffRound", "seasonWins", "opponents",
        "sideToggle", "stage", "holdTicks", "rollCount", "sideMark", "careerGames", "careerPointsFor", "careerPointsAgainst",
        "careerWins", "careerTies"};
    /** PlayCalculator.saveState's match log. */
    private static final String[] LOG = {"matchCount", "matchStart", "matchHome", "matchAway", "matchHomeScore",
        "matchAwayScore", "matchFlags"};

    @Test
    public void seasonSurvivesRestart() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu();
            h.press(GameHarness.SOFT_LEFT);           // New Game (29)
            h.waitForState(13, 5000);
            h.frames(3);
            h.pressAction(Canvas.DOWN);
            h.pressAction(Canvas.DOWN);               // the Mode row
            h.pressAction(Canvas.RIGHT);              // "7 Games"
            h.press(GameHarness.SOFT_LEFT);
            h.waitForState(15, 5000);
            h.frames(3);
            h.press(GameHarness.SOFT_LEFT);           // matchup: Play
            h.waitForMatch();
            // Straight to the last second of the fourth quarter, the user's team ahead 14-7.
            h.set("GameSettings.quarter", 3);
            h.set("GameSettings.clockMs", 1000);
            int[] scores = (int[]) h.get("GameSettings.scores");
            scores[0] = 14;
            scores[1] = 7;
            long end = System.currentTimeMillis() + 60000;
            while (h.state() == 5) {                  // kickoff, end of the match, the result
                assertTrue("the match ends", System.currentTimeMillis() < end);
                int phase = h.getInt("PlayState.playPhase");
                if ((phase == 2 || phase == 3 || phase >= 5) && !(Boolean) h.get("PlayScreen2.exitRequested")) {
                    h.pressAction(Canvas.FIRE);       // take the offered play; OK to the messages
                }
                h.frames(2);
            }
            h.waitForState(17, 5000);                 // standings after week 1, the season saved
            h.frames(3);
            assertEquals("one game played", 1, h.getInt("GameSettings.gamesPlayed"));
            assertTrue("the other games simulated", h.getInt("PlayCalculator.matchCount") > 1);
            String season = h.values("GameSettings", SEASON);
            String log = h.values("PlayCalculator", LOG) + depthChart(h);
            String standings = standings(h);
            h.press(GameHarness.SOFT_RIGHT);          // standings: back to the menu
            h.waitForState(6, 5000);

            h = h.restart();
            h.toMainMenu();
            assertEquals(season, h.values("GameSettings", SEASON));
            assertEquals(log, h.values("PlayCalculator", LOG) + depthChart(h));
            assertEquals("Continue Season offered", 27, ((int[]) h.get("GameMain.menuIds"))[0]);
            h.press(GameHarness.SOFT_LEFT);           // Continue Season: week 2's matchup
            h.waitForState(15, 5000);
            h.frames(3);
            h.press(GameHarness.SOFT_RIGHT);          // Back: the standings
            h.waitForState(17, 5000);
            h.frames(3);
            assertEquals(standings, standings(h));
        } finally {
            h.stop();
        }
    }

    /** The user's roster order (slots[0]) by player role, as saveState writes it. */
    private static String depthChart(GameHarness h) throws Exception {
        Field role = h.gameClass("PlayEntry").getDeclaredField("role");
        role.setAccessible(true);
        StringBuilder b = new StringBuilder("roles=");
        for (Object entry : ((Object[][]) h.get("PlayCalculator.slots"))[0]) {
            b.append(role.get(entry)).append(',');
        }
        return b.toString();
    }

    /** Every team's games, wins and losses. */
    private static String standings(GameHarness h) throws Exception {
        Class<?> team = h.gameClass("TeamStats");
        StringBuilder b = new StringBuilder();
        for (Object t : (Object[]) h.get("PlayCalculator.teams")) {
            for (String name : new String[] {"games", "wins", "losses"}) {
                Field f = team.getDeclaredField(name);
                f.setAccessible(true);
                b.append(f.get(t)).append(name.charAt(0)).append(' ');
            }
            b.append("| ");
        }
        return b.toString();
    }
}
