package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 4, issue 9: a 7-game season through the program's own calls. Week 1 is played (the match
 * cut short at its end: the score set, then the match's own exit), the other games of the week
 * are simulated and the standings (17) step through the eight divisions; the next matchup (15)
 * brings a new opponent. Weeks 2 to 6 go through the same PlayCalculator.finishMatch the match end
 * calls, week 7 and both playoff rounds are played again, and the season-result screen (16)
 * says the user's team is champion (text 89) and leads back to the menu with the season over.
 */
public class SeasonTest {
    @Test
    public void sevenGameSeasonToTheTitle() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu();
            h.press(GameHarness.SOFT_LEFT);           // New Game
            h.waitForState(13, 5000);
            h.frames(3);
            h.pressAction(Canvas.DOWN);
            h.pressAction(Canvas.DOWN);               // the Mode row
            h.pressAction(Canvas.RIGHT);              // "7 Games"
            assertEquals(1, h.getInt("GameSettings.seasonMode"));
            h.press(GameHarness.SOFT_LEFT);
            h.waitForState(15, 5000);
            h.frames(3);
            int me = h.getInt("GameSettings.homeTeam");
            int first = h.getInt("GameSettings.awayTeam");
            short[] opponents = ((short[]) h.get("GameSettings.opponents")).clone();
            assertEquals("week 1's opponent is the schedule's first", opponents[0], first);

            // Week 1, won 24-10.
            playMatch(h, 24, 10);
            h.waitForState(17, 10000);
            h.frames(3);
            assertEquals("one game played", 1, h.getInt("GameSettings.gamesPlayed"));
            assertEquals("week 2 next", 1, h.getInt("GameSettings.week"));
            assertEquals("the whole league played once", 16, h.getInt("PlayCalculator.matchCount"));
            checkLeague(h, 1);
            assertTrue("the user's result is in the log", logged(h, me, first, 24, 10));
            assertEquals(1, team(h, me, "wins"));
            assertEquals(1, team(h, first, "losses"));

            // The standings start on the user's division; right steps through all eight, left back.
            int home = (team(h, me, "conference") << 2) | team(h, me, "division");
            assertEquals("the user's division first", home, h.getInt("GameMain.shownDivision"));
            boolean[] seen = new boolean[8];
            for (int i = 1; i <= 8; i++) {
                h.pressAction(Canvas.RIGHT);
                int division = h.getInt("GameMain.shownDivision");
                assertEquals("right steps forward", (home + i) & 7, division);
                seen[division] = true;
            }
            for (boolean s : seen) {
                assertTrue("every division shown", s);
            }
            h.pressAction(Canvas.LEFT);
            assertEquals("left steps back", (home + 7) & 7, h.getInt("GameMain.shownDivision"));
            h.press('4');
            assertEquals("keypad 4 steps back as left does", (home + 6) & 7, h.getInt("GameMain.shownDivision"));
            h.set("GameMain.shownDivision", home);
            h.press('6');
            assertEquals("keypad 6 steps forward as right does", (home + 1) & 7, h.getInt("GameMain.shownDivision"));

            h.press(GameHarness.SOFT_LEFT);           // OK: the next matchup
            h.waitForState(15, 5000);
            h.frames(3);
            assertEquals(me, h.getInt("GameSettings.homeTeam"));
            assertEquals("week 2 brings the schedule's second opponent", opponents[1], h.getInt("GameSettings.awayTeam"));
            assertNotEquals("a new opponent", first, h.getInt("GameSettings.awayTeam"));

            // Weeks 2 to 6 through the match end's own call, the game paused on the matchup.
            h.pause();
            h.frames(8);
            for (int week = 2; week <= 6; week++) {
                assertEquals(opponents[week - 1], h.getInt("GameSettings.awayTeam"));
                int[] scores = (int[]) h.get("GameSettings.scores");
                scores[0] = 17;
                scores[1] = 3;
                h.call("PlayCalculator.finishMatch");
            }
            h.resume();
            h.frames(3);
            checkLeague(h, 6);
            assertEquals(6, team(h, me, "wins"));
            int last = h.getInt("GameSettings.awayTeam");
            assertEquals("week 7 against the last division rival", opponents[6], last);
            assertEquals(team(h, me, "conference"), team(h, last, "conference"));
            assertEquals(team(h, me, "division"), team(h, last, "division"));

            // Week 7: a 7-0 division winner goes to the playoffs (flag 32) by the standings.
            playMatch(h, 20, 13);
            h.waitForState(17, 10000);
            h.frames(3);
            assertEquals(7, h.getInt("GameSettings.gamesPlayed"));
            checkLeague(h, 7);
            assertEquals(7, team(h, me, "wins"));
            assertTrue("in the playoffs", (Boolean) h.call("GameSettings.hasFlag", 32));
            h.press(GameHarness.SOFT_LEFT);
            h.waitForState(16, 5000);
            h.frames(3);
            int result = h.getInt("GameMain.resultTextId");
            assertTrue("a division winner's playoff text (90 bye or 91), not " + result, result == 90 || result == 91);
            assertEquals(text(h, result), h.get("HudDisplay.messageBuffer").toString());
            h.press(GameHarness.SOFT_LEFT);
            h.waitForState(15, 5000);
            h.frames(3);
            int semi = h.getInt("GameSettings.awayTeam");
            assertEquals("the semi-final in the user's conference", team(h, me, "conference"), team(h, semi, "conference"));
            assertNotEquals("against another division's winner", team(h, me, "division"), team(h, semi, "division"));

            playMatch(h, 28, 21);                     // won: straight on to the final
            h.waitForState(15, 10000);
            h.frames(3);
            int fin = h.getInt("GameSettings.awayTeam");
            assertNotEquals("the final against the other conference", team(h, me, "conference"), team(h, fin, "conference"));

            playMatch(h, 10, 7);                      // won: champion
            h.waitForState(16, 10000);
            h.frames(3);
            assertEquals("champion", 89, h.getInt("GameMain.resultTextId"));
            assertEquals(text(h, 89), h.get("HudDisplay.messageBuffer").toString());
            h.press(GameHarness.SOFT_LEFT);
            h.waitForState(6, 5000);
            h.frames(3);
            assertFalse("the season is over", (Boolean) h.call("GameSettings.hasFlag", 32768));
            assertFalse("no continue entry", (Boolean) h.get("GameMain.hasContinue"));
        } finally {
            h.stop();
        }
    }

    /**
     * From the matchup (15): Play, the splash, the match; once the match has loaded, sets the
     * score and ends it the way its final whistle does (PlayScreen2.exitRequested), so the
     * match's own end calls PlayCalculator.finishMatch and GameMain picks the next screen.
     */
    private static void playMatch(GameHarness h, int us, int them) throws Exception {
        h.press(GameHarness.SOFT_LEFT);
        h.waitForState(5, 10000);
        long end = System.currentTimeMillis() + 30000;
        while ((Boolean) h.get("GameMain.transitioning") || h.getInt("PlayState.playPhase") < 2) {
            assertTrue("the match loads", System.currentTimeMillis() < end);
            h.frames(1);
        }
        int[] scores = (int[]) h.get("GameSettings.scores");
        scores[0] = us;
        scores[1] = them;
        h.set("PlayScreen2.exitRequested", Boolean.TRUE);
    }

    /** Every team has played the given number of games, won or lost (the simulation allows no ties). */
    private static void checkLeague(GameHarness h, int games) throws Exception {
        int wins = 0;
        int losses = 0;
        for (int i = 0; i < 32; i++) {
            assertEquals("team " + i + "'s games", games, team(h, i, "games"));
            assertEquals("team " + i + "'s wins and losses", games, team(h, i, "wins") + team(h, i, "losses"));
            wins += team(h, i, "wins");
            losses += team(h, i, "losses");
        }
        assertEquals("a win for every loss", wins, losses);
    }

    private static int team(GameHarness h, int i, String field) throws Exception {
        return GameObjects.getInt(((Object[]) h.get("PlayCalculator.teams"))[i], field);
    }

    private static boolean logged(GameHarness h, int home, int away, int homeScore, int awayScore) throws Exception {
        byte[] hs = (byte[]) h.get("PlayCalculator.matchHome");
        byte[] as = (byte[]) h.get("PlayCalculator.matchAway");
        byte[] hsc = (byte[]) h.get("PlayCalculator.matchHomeScore");
        byte[] asc = (byte[]) h.get("PlayCalculator.matchAwayScore");
        for (int i = 0; i < h.getInt("PlayCalculator.matchCount"); i++) {
            if (hs[i] == home && as[i] == away && hsc[i] == homeScore && asc[i] == awayScore) {
                return true;
            }
        }
        return false;
    }

    private static String text(GameHarness h, int id) throws Exception {
        return h.call("ResourceLoader.loadString", id).toString();
    }
}
