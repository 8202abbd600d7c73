package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 10, the league's mended slips (PlayCalculator, GameMain's season screens): each test
 * calls the mended code with a match log set up through the harness, the game paused at the
 * main menu (resumed only to go through the screens).
 */
public class SlipsLeagueTest {
    private static GameHarness h;

    @BeforeClass
    public static void startPaused() throws Exception {
        h = GameHarness.start();
        h.toMainMenu();
        h.pause();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (h != null) {
            h.stop();
        }
    }

    /**
     * GameMain 1121: in a season (flag 32) whose title the user's team has won, OK on the
     * standings shows the title screen (result text 90), and OK there goes on to the matchup.
     */
    @Test
    public void wonTitleScreenGoesOn() throws Exception {
        int n = h.getInt("PlayCalculator.matchCount");
        int me = h.getInt("GameSettings.homeTeam");
        for (int i = 0; i < 4; i++) {                 // four clear wins top the user's division
            h.call("PlayCalculator.addMatch", me, (me + 1 + i) % 32, 30, 0, -1, false);
        }
        assertTrue("the title is the user's", (Boolean) h.call("PlayCalculator.isTopTwoSeed"));
        h.call("GameSettings.setFlag", 32, true);
        h.resume();
        try {
            h.call("GameMain.setState", 17);
            h.waitForState(17, 3000);
            h.frames(3);
            h.press(GameHarness.SOFT_LEFT);
            h.waitForState(16, 3000);
            h.frames(3);
            h.press(GameHarness.SOFT_LEFT);
            h.waitForState(15, 3000);
        } finally {
            h.pause();
            h.frames(8);
            h.call("GameSettings.setFlag", 32, false);
            h.set("PlayCalculator.matchCount", n);
        }
    }

    /** PlayCalculator.addMatch (1326): a new entry's round replaces the old bits of a reused slot. */
    @Test
    public void newMatchTakesItsRound() throws Exception {
        int n = h.getInt("PlayCalculator.matchCount");
        byte[] flags = (byte[]) h.get("PlayCalculator.matchFlags");
        flags[n] = 7;                                 // left from last season
        h.call("PlayCalculator.addMatch", 1, 2, 10, 3, 2, true);
        assertEquals(2, h.call("PlayCalculator.getRound", n));
        h.set("PlayCalculator.matchCount", n);
        flags[n] = 0;
    }

    /**
     * PlayCalculator.choosePlayoffOpponent (882): a wild-card user's playoff opponent is the
     * winner of the seed-3 home match against the other wild card, not its loser.
     */
    @Test
    public void playoffOpponentIsTheWinner() throws Exception {
        int team = ((Number) MatchDriver.field(h.get("GameSettings.activeSlot"), "conference")).intValue();
        int n = h.getInt("PlayCalculator.matchCount");
        int homeTeam = h.getInt("GameSettings.homeTeam");
        int awayTeam = h.getInt("GameSettings.awayTeam");
        h.set("PlayCalculator.matchCount", 0);
        h.set("GameSettings.playoffFormat", 1);         // the playoffs
        h.set("GameSettings.playoffRound", 1);           // second round
        h.call("GameSettings.setFlag", 128, true);    // the user came in as a wild card
        h.call("PlayCalculator.addMatch", 0, 0, 24, 10, 0, true);     // seed 3 wins at home
        byte[] home = (byte[]) h.get("PlayCalculator.matchHome");
        byte[] away = (byte[]) h.get("PlayCalculator.matchAway");
        for (int i = 0; i < 4; i++) {                 // the ranking (ties drawn at random) sees this match too
            h.set("PlayState.random", new java.util.Random(5));
            home[0] = ((byte[][]) h.call("PlayCalculator.rankDivisionWinners", team))[2][0];
            away[0] = ((byte[]) h.call("PlayCalculator.wildCards", team))[0];
        }
        int seed3 = home[0];
        h.set("PlayState.random", new java.util.Random(5));
        h.call("PlayCalculator.choosePlayoffOpponent");
        try {
            assertEquals(seed3, h.getInt("GameSettings.awayTeam"));
        } finally {
            h.set("PlayCalculator.matchCount", n);
            h.set("GameSettings.playoffFormat", 0);
            h.set("GameSettings.playoffRound", 0);
            h.call("GameSettings.setFlag", 128, false);
            h.call("GameSettings.setPair", homeTeam, awayTeam);
        }
    }
}
