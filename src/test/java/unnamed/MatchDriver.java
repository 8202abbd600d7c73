package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

/**
 * Plays a match through the keys, as a player does, for the match tests: OK (FIRE) calls the
 * highlighted play, snaps or kicks, goes on after a play's result and through the period
 * summaries; 5 leaves at the final whistle. Reads the running game's match state through the
 * harness (PlayState.playPhase: 2 play call, 3 pre-snap, 4 live play, 5 result, 6 end of period).
 */
final class MatchDriver {
    final GameHarness h;

    private MatchDriver(GameHarness h) {
        this.h = h;
    }

    /** A driver for a match already running on h. */
    static MatchDriver of(GameHarness h) {
        return new MatchDriver(h);
    }

    /**
     * Starts the MIDlet, says no to sound and starts an exhibition with the default teams: main
     * menu New Game -> setup (13) -> matchup (15) -> splash (14) -> match (5). Returns once the
     * match has loaded, with the MIDlet's frame interval set to frameMs.
     */
    static MatchDriver startMatch(long frameMs) throws Exception {
        GameHarness h = GameHarness.start();
        try {
            h.toMainMenu();
            h.press(GameHarness.SOFT_LEFT);           // New Game
            h.waitForState(13, 3000);
            h.frames(2);
            h.press(GameHarness.SOFT_LEFT);           // teams as offered
            h.waitForState(15, 3000);
            h.frames(3);
            h.press(GameHarness.SOFT_LEFT);           // to the splash and the match
            h.waitForState(5, 5000);
            MatchDriver d = new MatchDriver(h);
            d.setFrameInterval(frameMs);
            long end = System.currentTimeMillis() + 20000;
            while (d.phase() < 2) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the match did not load; phase " + d.phase());
                }
                Thread.sleep(20);
            }
            return d;
        } catch (Exception | Error e) {
            h.stop();
            throw e;
        }
    }

    /** SDKMIDlet's frame interval (100 ms on a phone); a shorter one runs the same loop faster. */
    void setFrameInterval(long ms) throws Exception {
        h.set("com.ea.sdk.SDKMIDlet.frameInterval", Long.valueOf(ms));
    }

    int phase() throws Exception {
        return h.getInt("PlayState.playPhase");
    }

    int ticks() throws Exception {
        return h.getInt("PlayState.phaseTicks");
    }

    int i(String classDotField) throws Exception {
        return h.getInt(classDotField);
    }

    int[] scores() throws Exception {
        return ((int[]) h.get("GameSettings.scores")).clone();
    }

    /** An instance field of a game object (private ones too). */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** One step of the player: the key the current phase waits for, or a short wait. */
    void act() throws Exception {
        if (h.state() != 5) {
            return;
        }
        int ph = phase();
        int t = ticks();
        if ((ph == 2 || ph == 3) && t > 3) {
            h.pressAction(Canvas.FIRE);
        } else if (ph == 5 && t > 12) {
            h.pressAction(Canvas.FIRE);
        } else if (ph == 6 && t > 3) {
            if ((Boolean) h.get("PlayScreen2.finalWhistle")) {
                h.press('5');                         // "Press * for a rematch or 5 to leave."
            } else {
                h.pressAction(Canvas.FIRE);
            }
        } else {
            Thread.sleep(15);
        }
    }

    /** Plays on until phase ph is reached (state 5); fails after timeoutMs. */
    void playUntilPhase(int ph, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (phase() != ph) {
            if (System.currentTimeMillis() > end || h.state() != 5) {
                throw new AssertionError("phase " + ph + " not reached; phase " + phase() + ", state " + h.state());
            }
            act();
        }
    }

    /** Waits (no keys) until phase ph; fails after timeoutMs. */
    void waitForPhase(int ph, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (phase() != ph) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("phase " + ph + " not reached; phase " + phase());
            }
            Thread.sleep(10);
        }
    }
}
