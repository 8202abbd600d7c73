package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9, part 2: the phone pauses and resumes the MIDlet during the title splash and in the main menu. */
public class PauseResumeTest {
    @Test
    public void pauseStopsTheClockAndResumeCarriesOn() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.waitForState(1, 30000);
            h.frames(3);
            h.press(GameHarness.SOFT_LEFT);
            h.waitForState(3, 10000);                 // title splash, 3000 ms on the game clock
            h.frames(5);
            pauseFor(h, 4000);                        // longer than the splash: it must not run out meanwhile
            assertEquals("title still shown after resume", 3, h.state());
            h.waitForState(6, 6000);                  // and the game goes on to the main menu
            h.frames(8);

            pauseFor(h, 1500);                        // plain main list
            h.frames(3);
            assertEquals(6, h.state());
            h.pressAction(Canvas.DOWN);
            assertEquals("menu takes keys after resume", 1, h.getInt("GameMain.menuCursor"));
            h.pressAction(Canvas.DOWN);
            h.pressAction(Canvas.DOWN);
            h.press(GameHarness.SOFT_LEFT);           // options submenu: resume rebuilds it
            assertEquals(34, h.getInt("GameMain.menuMode"));
            pauseFor(h, 1500);
            h.frames(3);
            assertEquals(6, h.state());
            assertEquals("submenu still open", 34, h.getInt("GameMain.menuMode"));
            h.press(GameHarness.SOFT_RIGHT);          // its Back key works
            assertEquals(0, h.getInt("GameMain.menuMode"));

            // Paused and resumed at once after the start, before the loop thread has set the
            // canvas's screen: resume leaves the missing screen alone, as pause does.
            Object canvas = GameObjects.get(h.midlet(), "canvas");
            Object screen = GameObjects.get(canvas, "screen");
            GameObjects.set(canvas, "screen", null);
            try {
                h.pause();
                h.resume();
            } finally {
                GameObjects.set(canvas, "screen", screen);
            }
            long clock = (Long) h.get("GameEngine.frameTime");
            h.frames(8);
            assertTrue("frames run on", (Long) h.get("GameEngine.frameTime") > clock);
        } finally {
            h.stop();
        }
    }

    /** Pauses for ms; the game clock (Clock.now) stands still meanwhile and leaves the pause out afterwards. */
    private static void pauseFor(GameHarness h, long ms) throws Exception {
        int state = h.state();
        h.pause();
        Thread.sleep(300);                            // a frame already under way ends
        long clock = (Long) h.get("GameEngine.frameTime");
        long wall = System.currentTimeMillis();
        assertTrue("GameMain paused", (Boolean) h.get("GameMain.paused"));
        Thread.sleep(ms);
        assertEquals("no frame while paused", clock, ((Long) h.get("GameEngine.frameTime")).longValue());
        assertEquals("state kept while paused", state, h.state());
        h.resume();
        h.frames(8);                                  // the loop looks again within 500 ms
        long ran = (Long) h.get("GameEngine.frameTime") - clock;
        long passed = System.currentTimeMillis() - wall;
        assertTrue("clock runs again", ran > 0);
        assertTrue("pause left out of the clock: " + ran + " of " + passed + " ms", ran < passed - ms + 400);
        assertTrue("GameMain resumed", !(Boolean) h.get("GameMain.paused"));
    }
}
