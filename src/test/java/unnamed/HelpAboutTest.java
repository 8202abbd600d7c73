/*
 * Drives the real game through GameHarness from the main menu to the Team submenu's Help page and
 * to About. It checks the page text in HudDisplay.messageBuffer and the scroll position in
 * HudDisplay.topLine, and that the right soft key goes back to the menu (state 6). The About text
 * must end with the jad's MIDlet-Version. pageDrawn checks a screenshot's pixels. stop runs in
 * finally, so the emulated MIDlet ends even when an assertion fails.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: Help (Team submenu) and About show their text pages, Help scrolls, Back returns to the menu. */
public class HelpAboutTest {
    @Test
    public void helpScrollsAndAboutShowsVersion() throws Exception {
        // start gives empty in-memory record stores, so there is no save and the menu has the
        // listed entries at the listed positions.
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu();
            // Main list without a save: 29, 31, 30 (Team), 34, 41 (About).
            down(h, 2);
            h.press(GameHarness.SOFT_LEFT);           // Team submenu {50 Help, 48 Roster}
            assertEquals(30, h.getInt("GameMain.menuMode"));
            h.press(GameHarness.SOFT_LEFT);
            // State 10 is the help page; the three frames let it be drawn before the text and
            // screenshot are read.
            h.waitForState(10, 5000);
            h.frames(3);
            assertTrue("help text", text(h).startsWith("HELP"));
            assertTrue("help page drawn", pageDrawn(h));
            assertEquals(0, h.getInt("HudDisplay.topLine"));
            h.pressAction(Canvas.DOWN);
            int top = h.getInt("HudDisplay.topLine");
            assertTrue("down scrolls the page", top > 0);
            // The char '2' widens to key code 50, the keypad's 2 key.
            h.press('2');
            assertTrue("keypad 2 scrolls back", h.getInt("HudDisplay.topLine") < top);
            h.press(GameHarness.SOFT_RIGHT);          // 47 Back
            h.waitForState(6, 5000);
            h.frames(3);

            h.press(GameHarness.SOFT_RIGHT);          // 47 closes the Team submenu
            assertEquals(0, h.getInt("GameMain.menuMode"));
            down(h, 4);
            h.press(GameHarness.SOFT_LEFT);
            // State 8 is the About page.
            h.waitForState(8, 5000);
            h.frames(3);
            String version = h.midlet().getAppProperty("MIDlet-Version");
            assertEquals("the jad's version (pom project version)", "1.0.0", version);
            assertTrue("about text: " + text(h), text(h).startsWith("ABOUT") && text(h).endsWith("Version " + version));
            assertTrue("about page drawn", pageDrawn(h));
            h.press(GameHarness.SOFT_RIGHT);          // 47 Back
            h.waitForState(6, 5000);
        } finally {
            h.stop();
        }
    }

    private static void down(GameHarness h, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            h.pressAction(Canvas.DOWN);
        }
    }

    private static String text(GameHarness h) throws Exception {
        return h.get("HudDisplay.messageBuffer").toString();
    }

    /** The last frame is a text page: light text on black, none of the menu's navy left above the soft-key bar. */
    private static boolean pageDrawn(GameHarness h) throws Exception {
        File png = File.createTempFile("page", ".png");
        png.deleteOnExit();
        h.screenshot(png.getPath());
        BufferedImage img = ImageIO.read(png);
        int light = 0;
        int navy = 0;
        // Stopping one line height above the bottom leaves the soft-key bar out of the count.
        for (int y = 0; y < img.getHeight() - h.getInt("HudDisplay.lineHeight"); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // The mask drops alpha; a pixel counts as light when its blue byte exceeds 0xC0
                // (192), and as navy only on an exact 0x131848 match.
                int rgb = img.getRGB(x, y) & 0xFFFFFF;
                light += (rgb & 0xFF) > 0xC0 ? 1 : 0;
                navy += rgb == 0x131848 ? 1 : 0;
            }
        }
        // Over 200 light pixels means text was drawn, and a single navy pixel means menu
        // background is still showing.
        return light > 200 && navy == 0;
    }
}
