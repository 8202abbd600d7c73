package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 and 9: the MIDlet starts to the main menu, and quit from the main menu ends it. */
public class StartTest {
    @Test
    public void startsToMainMenuAndQuits() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.waitForState(1, 30000);            // loading done: "enable sound?"
            h.press(GameHarness.SOFT_LEFT);      // OK (yes)
            h.waitForState(2, 5000);             // logo
            assertTrue("sound on", (Boolean) h.call("GameSettings.hasFlag", 4));
            h.waitForState(3, 10000);            // title
            h.waitForState(6, 10000);            // main menu
            h.frames(10);
            h.press(GameHarness.SOFT_RIGHT);     // EXIT: "quit?"
            h.waitForState(18, 5000);
            h.frames(3);
            h.press(GameHarness.SOFT_LEFT);      // OK: confirm
            h.waitForEnd(15000);
        } finally {
            h.stop();
        }
    }
}
