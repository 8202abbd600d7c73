package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Issue 5: the main list follows the arrow keys and keypad 2/8, selects with 5, and the quit box cancels back. */
public class MenuKeysTest {
    @Test
    public void mainListKeysMoveSelectAndCancel() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu();
            // No save: 5 rows (29 New Game, 31, 30, 34, 41), cursor from 0 to 4, no wrap.
            assertEquals(5, h.getInt("GameMain.menuCount"));
            assertCursor(h, 0);
            h.pressAction(Canvas.UP);
            assertCursor(h, 0);                       // stops at the top
            h.pressAction(Canvas.DOWN);
            assertCursor(h, 1);
            h.press('8');
            assertCursor(h, 2);
            h.press('8');
            h.press('8');
            h.press('8');
            assertCursor(h, 4);                       // stops at the bottom
            h.press('2');
            assertCursor(h, 3);
            h.pressAction(Canvas.UP);
            h.pressAction(Canvas.UP);
            h.pressAction(Canvas.UP);
            assertCursor(h, 0);
            h.press('5');                             // select: New Game opens the exhibition setup
            h.waitForState(13, 3000);
            h.frames(2);
            h.press(GameHarness.SOFT_RIGHT);          // 47 back
            h.waitForState(6, 3000);
            assertCursor(h, 0);

            h.frames(3);
            h.press(GameHarness.SOFT_RIGHT);          // 33 Exit: "Quit the game?"
            h.waitForState(18, 3000);
            assertEquals(12, h.getInt("GameMain.pendingArg1"));
            h.frames(3);
            h.press(GameHarness.SOFT_RIGHT);          // 64 No
            h.waitForState(6, 3000);
            h.frames(3);
            assertEquals("still running", false, h.ended());
            assertEquals(0, h.getInt("GameMain.menuMode"));
        } finally {
            h.stop();
        }
    }

    private static void assertCursor(GameHarness h, int row) throws Exception {
        assertEquals("menu cursor", row, h.getInt("GameMain.menuCursor"));
    }
}
