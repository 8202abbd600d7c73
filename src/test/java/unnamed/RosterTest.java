package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Job 6, issue 9: a depth-chart move. Main menu Team -> Roster (12) shows the user's roster
 * (PlayCalculator.slots[0]); select on the fourth wide receiver moves him up above the other
 * three, "info" (soft key 107) opens his ratings (20) with the grades of a receiver, and OK
 * returns to the roster with the cursor on him again.
 */
public class RosterTest {
    /** The four wide receivers' position group (PlayCalculator.positionGroups). */
    private static final int WR = 3;

    @Test
    public void selectMovesPlayerUpAndInfoShowsHisRatings() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu();
            openRoster(h);

            Object[] roster = ((Object[][]) h.get("PlayCalculator.slots"))[0];
            Object[] before = roster.clone();
            int[] groups = (int[]) h.get("PlayCalculator.positionGroups");
            int top = 0;
            while (groups[role(roster[top])] != WR) {
                top++;
            }
            for (int i = top; i < top + 4; i++) {
                assertEquals("a receiver in slot " + i, WR, groups[role(roster[i])]);
            }
            for (int i = 0; i < top + 3; i++) {
                h.pressAction(Canvas.DOWN);
            }
            assertEquals(top + 3, h.getInt("GameMain.selectedIndex"));
            h.pressAction(Canvas.FIRE);               // the fourth receiver up the depth order
            h.frames(2);
            Object[] expected = before.clone();
            expected[top] = before[top + 3];
            System.arraycopy(before, top, expected, top + 1, 3);
            assertArrayEquals("he moves above the other receivers, no further", expected, roster);
            assertEquals("the cursor follows him", top, h.getInt("GameMain.menuCursor"));
            assertEquals(top, h.getInt("GameMain.selectedIndex"));
            int scroll = h.getInt("GameMain.menuScroll");

            h.press(GameHarness.SOFT_LEFT);           // info (107)
            h.waitForState(20, 5000);
            h.frames(3);
            Object player = roster[top];
            assertSame("his ratings", player, h.get("GameMain.selectedPlayer"));
            assertArrayEquals("a receiver's rating labels", ((int[][]) h.get("GameMain.ratingLabelTable"))[2],
                (int[]) h.get("GameMain.ratingLabels"));
            int blocking = (rating(player, "strength") * 40 + rating(player, "agility") * 20 + rating(player, "blocking") * 40) / 10;
            int hands = (rating(player, "throwing") * 20 + rating(player, "tackling") * 80) / 10;
            int[] grades = (int[]) h.get("GameMain.ratingValues");
            assertEquals("first rating from his own attributes", (blocking + 5) / 10, grades[0]);
            assertEquals("second rating from his own attributes", (hands + 5) / 10, grades[1]);
            for (int i = 0; i < 2; i++) {
                int id = grades[i] <= 1 ? 297 : Math.min(303, 296 + grades[i]);
                assertFalse("grade text " + id, h.call("ResourceLoader.loadString", id).toString().trim().isEmpty());
            }

            h.press(GameHarness.SOFT_LEFT);           // OK: back to the roster
            h.waitForState(12, 5000);
            h.frames(3);
            assertEquals("cursor restored", top, h.getInt("GameMain.menuCursor"));
            assertEquals("scroll restored", scroll, h.getInt("GameMain.menuScroll"));
            assertSame("on the same player", player, roster[h.getInt("GameMain.selectedIndex")]);
            assertArrayEquals("the depth order kept", expected, ((Object[][]) h.get("PlayCalculator.slots"))[0]);
        } finally {
            h.stop();
        }
    }

    /**
     * Issue 13: Home changed in New Game (13), then Back: the roster screen shows the new home
     * team's own players, and going back to the first team shows its players again.
     */
    @Test
    public void rosterFollowsHomeTeamChangedInNewGame() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu();
            int first = h.getInt("GameSettings.homeTeam");
            String firstNames = names(h);
            openRosterAfterHome(h, Canvas.RIGHT);
            assertNotEquals("another team", first, h.getInt("GameSettings.homeTeam"));
            String shown = names(h);
            assertNotEquals("not the first team's players", firstNames, shown);
            h.call("PlayCalculator.loadPlayerSlots");
            assertEquals("the named team's own players", names(h), shown);

            h.press(GameHarness.SOFT_RIGHT);          // back to the Team menu
            h.waitForState(6, 5000);
            h.frames(3);
            h.press(GameHarness.SOFT_RIGHT);          // back (47) to the main menu
            h.frames(3);
            openRosterAfterHome(h, Canvas.LEFT);
            assertEquals(first, h.getInt("GameSettings.homeTeam"));
            assertEquals("the first team's players again", firstNames, names(h));
        } finally {
            h.stop();
        }
    }

    /** From the main menu: New Game, Home changed with the key, Back, Team > Roster. */
    private static void openRosterAfterHome(GameHarness h, int key) throws Exception {
        h.press(GameHarness.SOFT_LEFT);               // New Game
        h.waitForState(13, 3000);
        h.frames(2);
        h.pressAction(key);
        h.press(GameHarness.SOFT_RIGHT);              // Back
        h.waitForState(6, 3000);
        h.frames(3);
        openRoster(h);
    }

    /** From the main menu: Team > Roster (12). */
    private static void openRoster(GameHarness h) throws Exception {
        h.pressAction(Canvas.DOWN);
        h.pressAction(Canvas.DOWN);                   // Team (30)
        h.pressAction(Canvas.FIRE);
        h.frames(3);
        h.pressAction(Canvas.DOWN);                   // Roster (48)
        h.pressAction(Canvas.FIRE);
        h.waitForState(12, 5000);
        h.frames(3);
    }

    private static String names(GameHarness h) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Object entry : ((Object[][]) h.get("PlayCalculator.slots"))[0]) {
            b.append(GameObjects.get(entry, "display")).append(';');
        }
        return b.toString();
    }

    private static int role(Object entry) throws Exception {
        return GameObjects.getInt(entry, "role");
    }

    private static int rating(Object entry, String name) throws Exception {
        return GameObjects.getInt(entry, name);
    }
}
