package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Issue 6: every resource id the code names is in the jar and has the form its reader expects.
 * The data is read through ResourceLoader directly (it only reads jar entries); the images need
 * MicroEmulator's device, so they load inside the running MIDlet.
 */
public class ResourcesTest {
    /** 62 and 17-19: tables, animation scripts and play-calling rules, read field by field as the loaders do. */
    @Test
    public void playDataReadsToItsEnd() throws Exception {
        DataInputStream in = ResourceLoader.openStream(62);   // 34 tables: 0-15 bytes, 16-27 shorts, 28-33 ints
        int[] count = new int[34];
        for (int t = 0; t < 34; t++) {
            count[t] = in.readShort();
            in.readFully(new byte[count[t] * (t <= 15 ? 1 : t <= 27 ? 2 : 4)]);
        }
        assertEquals("sqrt table", 256, count[0]);
        assertEquals("direction table", 12, count[1]);
        for (int t : new int[] {17, 18, 28, 29, 30, 31, 32, 33}) {
            assertEquals("per-direction table " + t, 8, count[t]);
        }
        for (int i = 0; i < AnimPlayer.scripts.length - 1; i++) {
            in.readFully(new byte[2 * in.readShort()]);
        }
        for (byte[] block : BattleScreen.arrowheads) {
            int n = in.readShort();
            assertTrue("arrow block fits", n <= block.length);
            in.readFully(new byte[n]);
        }
        assertEquals("62 read to its end", 0, in.available());

        in = ResourceLoader.openStream(17);                  // 6 stages of 8-byte rules
        int rules = 0;
        for (int i = 0; i < 6; i++) {
            int n = in.readShort();
            assertEquals(0, n % 8);
            in.readFully(new byte[n]);
            rules += n / 8;
        }
        assertEquals(0, in.available());
        DataInputStream types = ResourceLoader.openStream(18);  // 281 levels, 281 rows of 19
        assertTrue("rules " + rules, rules <= 281 && ResourceLoader.getDataLength(18) == 562);
        DataInputStream rows = ResourceLoader.openStream(19);
        int rowCount = rows.readUnsignedByte();
        for (int r = 0; r < rowCount; r++) {
            int n = rows.readUnsignedByte();
            assertTrue(n <= 4);
            rows.readFully(new byte[3 * n]);
        }
        assertEquals(0, rows.available());
        types.skipBytes(281);
        for (int i = 0; i < 281; i++) {
            int row = types.readUnsignedByte();               // 1-based (BattleScreen: typeTable[i] - 1)
            assertTrue("row of rule " + i, row >= 1 && row <= rowCount);
        }
    }

    /** 13, 14 (PlayState seeks them with mark/reset), 15, 16 and 61. */
    @Test
    public void scriptsPlaysAndFramesRead() throws Exception {
        DataInputStream in;
        for (int id = 13; id <= 14; id++) {                   // behaviour scripts: header, table starts in words
            int len = ResourceLoader.getDataLength(id);
            in = ResourceLoader.openStream(id);
            int header = in.readUnsignedShort();
            int tables = in.readUnsignedShort();
            in.reset();                                       // the mark starts at 0
            assertEquals(header, in.readUnsignedShort());
            in.reset();
            in.skipBytes(header);
            in.mark(len);
            int last = header + 2 * tables;
            for (int t = 0; t < tables; t++) {
                int start = 2 * in.readUnsignedShort();
                assertTrue("table " + t + " of " + id, start >= last && start <= len);
                last = start;
            }
            in.reset();
            assertEquals("reset returns to the mark", len - header, in.available());
            assertTrue("shared tables 0-4", tables >= 5);
        }
        assertTrue("offence plays", ResourceLoader.openStream(15).readByte() > 0);
        assertTrue("defence plays", ResourceLoader.openStream(16).readByte() > 0);
        in = ResourceLoader.openStream(61);                  // frame geometry of every sheet in use
        for (int sheet : ImageCache.frameIndexes) {
            if (sheet != -1) {
                int n = in.readUnsignedShort();
                in.readUnsignedByte();
                in.readFully(new byte[n]);
            }
        }
    }

    /** 59, 60, 20, 21, 63, 35, 39, 10: league, rosters, palettes and font data. */
    @Test
    public void leagueAndPaletteDataFit() throws Exception {
        DataInputStream in = ResourceLoader.openStream(59);
        in.readShort();
        int teams = in.readShort();
        int pool = in.readShort();
        int kits = (ResourceLoader.getDataLength(63) - 96) / 48;    // two shared blocks, then 48 bytes a kit
        assertEquals("63: whole kit blocks", 96 + 48 * kits, ResourceLoader.getDataLength(63));
        int[] perDivision = new int[8];
        for (int t = 0; t < teams; t++) {
            assertEquals("team id", t, in.readUnsignedByte());
            perDivision[in.readUnsignedByte() * 4 + in.readUnsignedByte()]++;
            in.skipBytes(2);
            int shortName = in.readUnsignedShort();
            int fullName = in.readUnsignedShort();
            int fullLength = in.readUnsignedByte();
            assertTrue("names in the pool", shortName + 3 <= pool && fullLength > 0 && fullName + fullLength <= pool);
            for (int k = 0; k < 4; k++) {
                assertTrue("kit of team " + t, in.readUnsignedByte() < kits);
            }
        }
        in.readFully(new byte[pool]);
        assertEquals(0, in.available());
        for (int n : perDivision) {
            assertEquals("four teams in every division (standings)", 4, n);
        }
        in = ResourceLoader.openStream(60);                  // schedule: pairs of team ids, -1 = none
        in.readShort();
        int games = in.readShort();
        in.skipBytes(2);
        for (int i = 0; i < 2 * games; i++) {
            int id = in.readByte();
            assertTrue("schedule id " + id, id >= -1 && id < teams);
        }
        in = ResourceLoader.openStream(20);                  // rating template: 35 roster slots
        int slots = 0;
        for (int n = in.readUnsignedByte(); n > 0; n--) {
            slots += in.readUnsignedByte();
            in.readFully(new byte[8]);
        }
        assertEquals(35, slots);
        for (int t = 0; t < teams; t++) {                    // rosters: offset table, 35 named players a team
            in = ResourceLoader.openStream(21);
            in.skipBytes(2 * t);
            in.skipBytes(in.readUnsignedShort() - 2 * t - 2);
            for (int p = 0; p < 35; p++) {
                in.readByte();
                int length = in.readByte();
                assertTrue("name of player " + p + " of team " + t, length > 0);
                in.readFully(new byte[length]);
            }
        }
        assertTrue("ball palettes at 0, 48, 96", ResourceLoader.getDataLength(35) >= 144);
        assertTrue("marker palettes at 0, 12, 24", ResourceLoader.getDataLength(39) >= 36);
        byte[] font = ResourceLoader.readBytes(10);          // Tracker: kind 0 platform font, 1 glyph strip
        assertTrue("font kind", font[0] == 0 && font.length >= 3 || font[0] == 1 && font.length == 5 + 3 * (font[3] & 0xFF));
    }

    /** Images (in the MIDlet: MIDP images need the device), the sounds and every text id the code names. */
    @Test
    public void imagesSoundsAndTextsLoad() throws Throwable {
        GameHarness h = GameHarness.start();
        try {
            // Method handles: GameHarness.call's reflection fails past ~15 calls of one method (see loader()).
            MethodHandle frame = loader(h, "loadFrame", int.class);
            MethodHandle tinted = loader(h, "loadFrame", int.class, byte[].class, int.class);
            for (int id : new int[] {11, 29, 30, 42, 43, 44, 45, 46, 47, 48, 49, 52, 53, 54, 55, 56, 57, 58, 64, 65}) {
                Image image = image(frame.invoke(id));
                assertTrue("image " + id, image.getWidth() > 0 && image.getHeight() > 0);
            }
            Image field = image(frame.invoke(42));     // tile, yard digits, marker arrows
            assertTrue(field.getWidth() >= 95 && field.getHeight() >= 61);
            Image arrows = image(frame.invoke(49));    // PlayScreen crops up to 23 x 11
            assertTrue(arrows.getWidth() >= 23 && arrows.getHeight() >= 11);
            assertEquals("64: three icons", 0, image(frame.invoke(64)).getWidth() % 3);
            Image grid = image(frame.invoke(65));       // 5 x 3 grid (Sprite)
            assertTrue(grid.getWidth() % 5 == 0 && grid.getHeight() % 3 == 0);
            assertTrue("font tinted", h.call("ResourceLoader.loadTintedImage", 11, 0xFFFFFF) instanceof Image);

            // Palette images: indexed PNGs with no more entries than the palette they get.
            for (int sheet : ImageCache.frameIndexes) {
                if (sheet != -1) {
                    assertTrue("sheet " + sheet, paletteEntries(sheet) <= 64);
                    image(tinted.invoke(sheet, new byte[192], 0));
                }
            }
            assertTrue(paletteEntries(37) <= 16 && paletteEntries(38) <= 4);
            byte[] ball = ResourceLoader.readBytes(35);
            byte[] marker = ResourceLoader.readBytes(39);
            for (int off = 0; off <= 96; off += 48) {
                image(tinted.invoke(37, ball, off));
            }
            Image ring = image(tinted.invoke(38, marker, 12));
            int[] rgb = new int[ring.getWidth() * ring.getHeight()];
            ring.getRGB(rgb, 0, ring.getWidth(), 0, 0, ring.getWidth(), ring.getHeight());
            String colours = "";
            for (int i = 12; i < 24; i += 3) {
                colours += Integer.toHexString((marker[i] & 0xFF) << 16 | (marker[i + 1] & 0xFF) << 8 | marker[i + 2] & 0xFF) + " ";
            }
            for (int p : rgb) {
                assertTrue("marker pixel " + Integer.toHexString(p) + " from palette " + colours,
                        (p >>> 24) == 0 || colours.contains(Integer.toHexString(p & 0xFFFFFF) + " "));
            }
        } finally {
            h.stop();
        }
        for (int id = 22; id <= 28; id++) {
            assertTrue("sound " + id + " is MIDI", new String(ResourceLoader.readBytes(id), 0, 4, "ISO-8859-1").equals("MThd"));
        }
        int[][] texts = {{1}, {11, 13}, {15}, {22}, {26, 31}, {33, 36}, {41}, {47, 50}, {61, 62}, {64, 65}, {76, 77}, {81, 82},
            {84}, {86, 87}, {89, 92}, {94}, {99, 105}, {107, 123}, {136}, {149, 156}, {158, 160}, {162, 190}, {193, 208},
            {225}, {297, 305}, {310, 312}, {321, 334}, {336, 337}, {339}, {343}, {345}};
        for (int[] range : texts) {
            for (int id = range[0]; id <= range[range.length - 1]; id++) {
                assertTrue("text " + id, ResourceLoader.loadString(id).length() > 0);
            }
        }
    }

    /**
     * A static method of the running game's ResourceLoader. Not Method.invoke: after ~15 calls the
     * JDK generates an accessor class in the method's class loader, which MicroEmulator's
     * MIDletClassLoader cannot define (IllegalAccessError on jdk.internal.reflect.MagicAccessorImpl).
     */
    private static MethodHandle loader(GameHarness h, String name, Class<?>... types) throws Exception {
        Method m = h.gameClass("ResourceLoader").getDeclaredMethod(name, types);
        m.setAccessible(true);
        return MethodHandles.lookup().unreflect(m);
    }

    private static Image image(Object frame) throws Exception {
        Field f = frame.getClass().getDeclaredField("image");
        f.setAccessible(true);
        return (Image) f.get(frame);
    }

    /** Entries of the PLTE chunk of PNG resource id, which must be indexed (colour type 3). */
    private static int paletteEntries(int id) {
        byte[] png = ResourceLoader.readBytes(id);
        assertEquals("indexed PNG " + id, 3, png[25]);
        for (int p = 8; p + 8 <= png.length; ) {
            int len = (png[p] & 0xFF) << 24 | (png[p + 1] & 0xFF) << 16 | (png[p + 2] & 0xFF) << 8 | png[p + 3] & 0xFF;
            if (new String(png, p + 4, 4).equals("PLTE")) {
                return len / 3;
            }
            p += len + 12;
        }
        throw new AssertionError("no PLTE in " + id);
    }
}
