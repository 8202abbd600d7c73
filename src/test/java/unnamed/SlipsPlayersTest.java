package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issues 10 and 22, the mended slips of the live play (Unit, Navigator, AnimPlayer, Sprite,
 * ImageCache, PlayScreen2's escort and result, the move menu PlayState.setPickingDefender fills through
 * Unit.openMoveMenu): each test calls the mended code during the first play from scrimmage of
 * an exhibition, paused, with the state the slip needs set through the harness (or one frame of
 * PlayScreen2.update run by hand); the players' places are put back after each test.
 */
public class SlipsPlayersTest {
    private static GameHarness h;
    private static Object[] players;
    private final int[][] kept = new int[22][6];

    @BeforeClass
    public static void startPausedInPlay() throws Exception {
        MatchDriver d = MatchDriver.startMatch(30);
        h = d.h;
        long end = System.currentTimeMillis() + 90000;
        while (!(d.phase() == 4 && h.getInt("GameSettings.playType") != 1 && d.ticks() >= 2)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no play from scrimmage; phase " + d.phase());
            }
            d.act();
        }
        h.pause();                                   // the game loop stands still while the tests call it
        h.frames(8);
        players = (Object[]) h.get("PlayState.players");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (h != null) {
            h.stop();
        }
    }

    @Before
    public void keepPlaces() throws Exception {
        for (int i = 0; i < 22; i++) {
            Object p = GameObjects.get(players[i], "position");
            Object v = GameObjects.get(players[i], "velocity");
            kept[i] = new int[] {GameObjects.getInt(p, "x"), GameObjects.getInt(p, "y"), GameObjects.getInt(p, "z"),
                GameObjects.getInt(v, "x"), GameObjects.getInt(v, "y"), GameObjects.getInt(v, "z")};
        }
    }

    @After
    public void putBack() throws Exception {
        for (int i = 0; i < 22; i++) {
            place(i, kept[i][0], kept[i][1], kept[i][2]);
            Object v = GameObjects.get(players[i], "velocity");
            GameObjects.set(v, "x", kept[i][3]);
            GameObjects.set(v, "y", kept[i][4]);
            GameObjects.set(v, "z", kept[i][5]);
        }
    }

    private static void place(int i, int x, int y, int z) throws Exception {
        Object p = GameObjects.get(players[i], "position");
        GameObjects.set(p, "x", x);
        GameObjects.set(p, "y", y);
        GameObjects.set(p, "z", z);
    }

    private static Object point(int x, int y) throws Exception {
        Object p = GameObjects.make(h, "Point");
        GameObjects.call(p, "set", x, y, true);
        return p;
    }

    /** Unit.findClosest (~2598): only opponents within 45 degrees of the facing count. */
    @Test
    public void findClosestLooksAhead() throws Exception {
        Object me = players[0];
        for (int i = 11; i < 22; i++) {
            place(i, 0, 0, 9000);                    // out of range
            GameObjects.call(players[i], "setPhase", 0);   // not active, not down, in no grapple
        }
        place(0, 0, 0, 0);
        place(12, 0, 0, 500);                        // straight ahead
        place(13, 0, 0, -400);                       // behind, nearer
        int count = (Integer) GameObjects.call(me, "findClosest", point(0, 256), point(0, 0), 1000000);
        assertEquals("opponents ahead", 1, count);
        assertSame(players[12], ((Object[]) h.get("Unit.sortedNeighbors"))[0]);
    }

    /** Unit.predictPosition (1961): a carrier running straight along the field is led too. */
    @Test
    public void predictPositionLeadsStraightRunner() throws Exception {
        place(0, 0, 0, 0);
        place(11, 0, 0, 2000);
        Object v = GameObjects.get(players[0], "velocity");
        GameObjects.set(v, "x", 0);
        GameObjects.set(v, "z", 10);
        Object p = GameObjects.call(players[0], "predictPosition", players[11]);
        assertEquals(0, GameObjects.getInt(p, "x"));
        assertEquals("halfway to the pursuer", 1000, GameObjects.getInt(p, "y"));
    }

    /** Unit.predictPosition (1975): a far pursuer (88 * d² past int) still gets the lead point. */
    @Test
    public void predictPositionFarPursuer() throws Exception {
        place(0, 0, 0, 0);
        place(11, 6000, 0, 6000);
        Object v = GameObjects.get(players[0], "velocity");
        GameObjects.set(v, "x", 10);
        GameObjects.set(v, "z", 10);
        Object p = GameObjects.call(players[0], "predictPosition", players[11]);
        assertEquals(3000, GameObjects.getInt(p, "x"));
        assertEquals(3000, GameObjects.getInt(p, "y"));
    }

    /**
     * PlayState.setPickingDefender and Unit.openMoveMenu: on defence, OK during the play opens the move
     * menu (context 0) after openMoveMenu queued its options; it was left closed and empty.
     */
    @Test
    public void moveMenuOpens() throws Exception {
        int side = h.getInt("GameSettings.offenseSide");
        try {
            h.set("GameSettings.offenseSide", 1);        // the computer has the ball
            h.set("PlayScreen.messageTimer", 0);
            for (int i = 0; i < 11; i++) {
                GameObjects.set(players[i], "actionCooldown", 0);
            }
            h.call("PlayState.setPickingDefender", true);
            assertEquals("menu opening", 0, h.getInt("PlayScreen.menuContext"));
        } finally {
            h.set("GameSettings.offenseSide", side);
            h.call("PlayScreen.closeMenu");
        }
    }

    /**
     * PlayScreen2 531: a blocker waiting for the carrier's escort (pendingPlayers holds unit
     * indexes) joins the escort once free. Two frames of the live play are run by hand around
     * the offence's player 0 or 11 with the ball: the first lays out the escort, then his
     * teammate 2 or 13 waits, free: out of a grapple and beyond the block assignment's reach. The
     * computer may throw in between; then the two frames are tried again.
     */
    @Test
    public void waitingBlockerJoinsEscort() throws Exception {
        int carrier = h.getInt("GameSettings.offenseSide") * 11;   // the offence's first player
        int index = carrier + 2;
        Object blocker = players[index];
        Object[] escort = (Object[]) h.get("PlayScreen2.escorts");
        int[] waiting = (int[]) h.get("PlayScreen2.pendingPlayers");
        for (int attempt = 0; attempt < 5; attempt++) {
            h.set("PlayState.ballCarrierIndex", carrier);
            update();
            int formation = h.getInt("PlayScreen2.formationIndex");
            free(blocker);
            Object at = GameObjects.get(players[carrier], "position");   // beyond the block assignment's reach
            place(index, GameObjects.getInt(at, "x") + 3000, GameObjects.getInt(at, "y"), GameObjects.getInt(at, "z"));
            int e = java.util.Arrays.asList(escort).indexOf(blocker);
            if (e >= 0) {
                escort[e] = null;                     // else his slot is empty: he was busy at the layout
            }
            java.util.Arrays.fill(waiting, -1);
            waiting[0] = index;
            update();
            if (h.getInt("PlayState.ballCarrierIndex") == carrier && h.getInt("PlayScreen2.formationIndex") == formation) {
                assertTrue("the blocker escorts", java.util.Arrays.asList(escort).contains(blocker));
                return;
            }
        }
        throw new AssertionError("the ball did not stay with the carrier for two frames");
    }

    private static void update() throws Exception {
        h.call("PlayScreen2.update", (Long) h.get("PlayScreen2.lastTickTime") + 30);
    }

    /**
     * PlayScreen2 910: an incomplete pass on fourth down turns the ball over at the line of
     * scrimmage (scrimmageLine 1920 here), not at the first-down line (0). One frame of the result phase
     * is run by hand.
     */
    @Test
    public void turnoverOnDownsAtLineOfScrimmage() throws Exception {
        h.set("GameSettings.scrimmageLine", 1920);
        h.set("GameSettings.firstDownLine", 0);
        h.set("GameSettings.down", 3);           // fourth down
        h.set("PlayState.playType", 0);
        h.set("PlayState.deflectorIndex", -1);
        h.set("PlayState.statusCode", 6);              // incomplete pass
        h.set("PlayState.playPhase", 5);
        h.set("PlayState.phaseTicks", 0);
        try {
            update();
        } finally {
            h.set("PlayState.playPhase", 4);           // back to the live play for the other tests
            h.set("PlayState.statusCode", 0);
        }
        assertEquals("the ball at the old line of scrimmage, seen from the other side", -1920, h.getInt("PlayState.snapFieldX"));
    }

    /**
     * Navigator 1535, zone cover (mode 11) with nobody to pick up: the unit heads for the deepest
     * receiver that no teammate pairs with, not one already paired with another teammate.
     */
    @Test
    public void zoneCoverTakesUnpairedDefender() throws Exception {
        int[] covered = (int[]) h.get("PlayState.coveredPlayers");
        int[] targets = (int[]) h.get("PlayState.passTargets");
        int[] coverers = (int[]) h.get("PlayState.coverDefenders");
        short[] paired = (short[]) h.get("PlayState.pairedPlayers");
        int[][] keep = {covered.clone(), targets.clone(), coverers.clone()};
        short[] keptPairs = paired.clone();
        try {
            java.util.Arrays.fill(covered, -1);         // nobody in the zone to pick up
            java.util.Arrays.fill(targets, -1);
            targets[0] = 16;                            // free, nearer
            targets[1] = 15;                            // deeper, covered by player 7
            place(16, 0, 0, 500);
            place(15, 0, 0, -1000);
            paired[16] = -1;
            paired[15] = 7;
            GameObjects.set(players[15], "passSlot", 0);
            coverers[0] = 15;
            Object nav = navigate(players[4], 11);
            for (String f : new String[] {"minX", "minY"}) {
                GameObjects.set(nav, f, -3000);
            }
            for (String f : new String[] {"maxX", "maxY"}) {
                GameObjects.set(nav, f, 3000);
            }
            GameObjects.call(nav, "update");
            assertEquals("towards the free receiver", 500, GameObjects.getInt(nav, "targetY"));
        } finally {
            System.arraycopy(keep[0], 0, covered, 0, 4);
            System.arraycopy(keep[1], 0, targets, 0, 4);
            System.arraycopy(keep[2], 0, coverers, 0, 4);
            System.arraycopy(keptPairs, 0, paired, 0, paired.length);
        }
    }

    /**
     * Navigator 1170, the quarterback holding his spot (mode 7, subMode 4) with no idle
     * opponent: he stays put (he read players[-1]).
     */
    @Test
    public void quarterbackHoldsWithNoOpponentNear() throws Exception {
        boolean[] idle = new boolean[22];
        for (int i = 11; i < 22; i++) {
            idle[i] = (Boolean) GameObjects.get(players[i], "idle");
            GameObjects.set(players[i], "idle", false);
        }
        try {
            Object nav = navigate(players[0], 7);
            GameObjects.set(nav, "subMode", 4);
            GameObjects.set(nav, "minX", 1000);        // no special target chosen yet
            GameObjects.set(nav, "passReady", false);
            GameObjects.call(nav, "update");
            assertEquals(GameObjects.getInt(GameObjects.get(players[0], "position"), "x"), GameObjects.getInt(nav, "targetX"));
        } finally {
            for (int i = 11; i < 22; i++) {
                GameObjects.set(players[i], "idle", idle[i]);
            }
        }
    }

    /**
     * Navigator 1338, a cover defender lining up (mode 9) whose covered player slot is empty keeps his
     * target (he read players[-1]).
     */
    @Test
    public void lineupWithEmptyTackleSlot() throws Exception {
        int[] covered = (int[]) h.get("PlayState.coveredPlayers");
        int kept = covered[0];
        Object defender = players[(h.getInt("PlayState.snapSide") ^ 1) * 11 + 5];
        int steer = GameObjects.getInt(defender, "passSlot");
        try {
            covered[0] = -1;
            GameObjects.set(defender, "passSlot", 0);
            Object nav = navigate(defender, 9);
            GameObjects.set(nav, "targetX", 1234);
            GameObjects.call(nav, "update");
            assertEquals(1234, GameObjects.getInt(nav, "targetX"));
        } finally {
            covered[0] = kept;
            GameObjects.set(defender, "passSlot", steer);
        }
    }

    /**
     * PlayScreen2 589: a new escort layout gives its first spot the nearest free teammate, his
     * whole row of distances moving with him (it took the farthest). The behaviours stand still
     * in that frame (playTicks), so all ten stay free.
     */
    @Test
    public void escortSpotTakesNearestTeammate() throws Exception {
        int carrier = h.getInt("GameSettings.offenseSide") * 11;
        Object at = GameObjects.get(players[carrier], "position");
        for (int i = carrier + 1; i < carrier + 11; i++) {
            free(players[i]);
            place(i, GameObjects.getInt(at, "x") + 300 * (i - carrier), 0, GameObjects.getInt(at, "z") + 700);
        }
        h.set("PlayState.ballCarrierIndex", carrier);
        h.set("PlayScreen2.formationIndex", 255);
        h.set("PlayState.playTicks", 2);
        update();
        assertEquals("the carrier kept the ball", carrier, h.getInt("PlayState.ballCarrierIndex"));
        Object[] escort = (Object[]) h.get("PlayScreen2.escorts");
        int[] spot = ((int[][]) h.get("PlayScreen2.escortSpots"))[0];
        Object target = point(spot[0], spot[1]);
        int first = (Integer) GameObjects.call(escort[0], "distanceSqToPoint", target);
        for (Object e : escort) {
            if (e != null) {
                assertTrue("spot 0 has the nearest teammate", first <= (Integer) GameObjects.call(e, "distanceSqToPoint", target));
            }
        }
    }

    /** Out of any grapple (blocks start in play) and free for the escort: Navigator.isIdle. */
    private static void free(Object unit) throws Exception {
        if (GameObjects.getInt(unit, "phase") == 1) {
            GameObjects.call(unit, "releasePartner");
        }
        GameObjects.set(unit, "active", false);
        Object nav = GameObjects.get(unit, "behavior");
        GameObjects.set(nav, "mode", 3);
        GameObjects.set(nav, "subMode", 0);
        GameObjects.set(nav, "state", 0);
    }

    /** The unit's Navigator, put in mode at its first tick, its script only waiting. */
    private static Object navigate(Object unit, int mode) throws Exception {
        h.set("PlayState.statusCode", 0);              // the play runs on
        Object nav = GameObjects.get(unit, "behavior");
        GameObjects.set(nav, "script", new int[] {4100});
        GameObjects.set(nav, "scriptPos", 0);
        GameObjects.set(nav, "mode", mode);
        GameObjects.set(nav, "subMode", 0);
        GameObjects.set(nav, "ticks", 0);
        GameObjects.set(nav, "waitTicks", 0);
        return nav;
    }

    /** AnimPlayer 0x4007: the chosen word is the next script's index. */
    @Test
    public void redirectNamesNextScript() throws Exception {
        short[][] scripts = (short[][]) h.get("AnimPlayer.scripts");
        short[][] mine = scripts.clone();
        mine[136] = new short[] {0x4007, 1, 135, 135};
        mine[135] = scripts[8];                       // the standing script
        Object anim = GameObjects.get(players[5], "sprite");
        h.set("AnimPlayer.scripts", mine);
        try {
            GameObjects.call(anim, "play", 136);
            assertEquals(135, GameObjects.getInt(anim, "scriptIndex"));
        } finally {
            h.set("AnimPlayer.scripts", scripts);
            GameObjects.call(anim, "play", 8);
        }
    }

    /** Sprite.offsets: the off-screen pointer icon (kind 5) draws its direction dot. */
    @Test
    public void pointerIconDraws() throws Exception {
        boolean flag = (Boolean) h.call("GameSettings.hasFlag", 8);
        h.call("GameSettings.setFlag", 8, false);     // mode 0: the boxed icon
        try {
            Object icon = GameObjects.make(h, "Sprite", 5);
            GameObjects.call(icon, "setVisible", true);
            GameObjects.call(icon, "configure", 2, 0, 50, 50);
            Object frame = GameObjects.make(h, "Frame", Image.createImage(120, 120));
            GameObjects.call(icon, "paint", GameObjects.call(frame, "canvas"));
        } finally {
            h.call("GameSettings.setFlag", 8, flag);
        }
    }

    /** ImageCache.initCache runs on every loading pass and keeps the sheets already loaded. */
    @Test
    public void loadingPassKeepsSheets() throws Exception {
        Object[][] images = (Object[][]) h.get("ImageCache.images");
        Object sheet = images[0][0];
        assertNotNull("sheet 0 preloaded and kept through the loading passes", sheet);
        h.call("ImageCache.initCache");
        assertSame(sheet, ((Object[][]) h.get("ImageCache.images"))[0][0]);
    }
}
