package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 7: the sound option in the options submenu toggles flag 4, and record 1 keeps it over a restart. */
public class OptionsTest {
    @Test
    public void soundOptionTogglesAndSurvivesRestart() throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu();
            assertFalse("sound off after No", sound(h));
            openOptions(h);
            assertEquals("label shows sound off", 36, Array.getInt(h.get("GameMain.submenuIds"), 0));
            h.press(GameHarness.SOFT_LEFT);           // Select: toggle, saved in record 1
            assertTrue("sound on after toggle", sound(h));
            assertEquals("label follows the flag", 35, Array.getInt(h.get("GameMain.submenuIds"), 0));
            h.press(GameHarness.SOFT_RIGHT);          // Back to the main list
            assertEquals(0, h.getInt("GameMain.menuMode"));

            h = h.restart();
            h.waitForState(1, 30000);
            assertTrue("record 1 read back at start: sound on", sound(h));
            h.frames(3);
            h.press(GameHarness.SOFT_RIGHT);          // the prompt is asked again; its answer wins
            h.waitForState(2, 5000);
            assertFalse("prompt No turns the saved sound off", sound(h));
            h.waitForState(6, 15000);
            h.frames(8);
            openOptions(h);
            assertEquals("label matches the flag after restart", 36, Array.getInt(h.get("GameMain.submenuIds"), 0));
        } finally {
            h.stop();
        }
    }

    private static boolean sound(GameHarness h) throws Exception {
        return (Boolean) h.call("GameSettings.hasFlag", 4);
    }

    /** Main list without a save: 29, 31, 30, 34 (Options), 41. */
    private static void openOptions(GameHarness h) throws Exception {
        for (int i = 0; i < 3; i++) {
            h.pressAction(Canvas.DOWN);
        }
        h.press(GameHarness.SOFT_LEFT);
        assertEquals("options submenu open", 34, h.getInt("GameMain.menuMode"));
    }
}
