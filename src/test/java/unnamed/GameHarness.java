package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet com.ea.sdk.SDKMIDlet in MicroEmulator without a window, the way
 * org.microemu.app.Headless does, with the record stores in memory. As on a phone, every start
 * loads the game's classes afresh (MicroEmulator's MIDlet class loader), so no static survives
 * from one run to the next; only the record stores do, through restart(). Tests therefore reach
 * the game's statics through get/set/call ("GameMain.state"), not directly. Keys go through
 * MicroEmulator's display, like a phone's keypad.
 */
public final class GameHarness {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    /** One frame of SDKMIDlet's loop. */
    public static final int FRAME_MS = 100;

    /** Record stores kept from one start to the next (restart keeps the saves). */
    private static RecordStoreManager records;
    private final MIDlet midlet;
    /** Kept from the start: MIDletBridge forgets the MIDlet once it has ended. */
    private final MIDletAccess access;
    private final DisplayAccess display;

    private GameHarness(MIDlet midlet) {
        this.midlet = midlet;
        access = MIDletBridge.getMIDletAccess(midlet);
        display = access.getDisplayAccess();
    }

    /** Starts the MIDlet with empty record stores and waits for its first frame. */
    public static GameHarness start() throws Exception {
        records = new MemoryRecordStoreManager();
        return launch();
    }

    /** Ends this MIDlet and starts it again on the same record stores (saves survive). */
    public GameHarness restart() throws Exception {
        stop();
        return launch();
    }

    private static GameHarness launch() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Logger.setLocationEnabled(false);
        File jad = File.createTempFile("football", ".jad");
        jad.deleteOnExit();
        OutputStream out = new FileOutputStream(jad);
        // The jar manifest's attributes (pom.xml); MIDlet-Version is the project version.
        out.write(("MIDlet-1: Football,,com.ea.sdk.SDKMIDlet\nMIDlet-Name: Football\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-Vendor: Football developers\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\n").getBytes("UTF-8"));
        out.close();
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(headless);
        emulator.setRecordStoreManager(records);
        List<String> args = new ArrayList<String>();
        args.add("com.ea.sdk.SDKMIDlet");
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals("com.ea.sdk.SDKMIDlet")) {
            throw new AssertionError("the MIDlet did not start: " + midlet);
        }
        GameHarness h = new GameHarness(midlet);
        long end = System.currentTimeMillis() + 10000;
        // GameMain may be touched only after the canvas exists (its statics read the screen size):
        // frameTime is set by the first GameEngine.update.
        while (((Long) h.get("GameEngine.frameTime")).longValue() == 0L) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start its frame loop");
            }
            Thread.sleep(20);
        }
        return h;
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** A class of this run of the game, by simple name ("GameMain") or full name. */
    public Class<?> gameClass(String name) throws ClassNotFoundException {
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, midlet.getClass().getClassLoader());
    }

    private Field field(String classDotField) throws Exception {
        int dot = classDotField.lastIndexOf('.');
        Field f = gameClass(classDotField.substring(0, dot)).getDeclaredField(classDotField.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    /** A static field of the game, e.g. get("GameMain.state"); primitives come boxed. */
    public Object get(String classDotField) throws Exception {
        return field(classDotField).get(null);
    }

    public int getInt(String classDotField) throws Exception {
        return ((Number) get(classDotField)).intValue();
    }

    public void set(String classDotField, Object value) throws Exception {
        field(classDotField).set(null, value);
    }

    /** Calls a static method of the game, found by name and argument count: call("GameSettings.hasFlag", 4). */
    public Object call(String classDotMethod, Object... args) throws Exception {
        int dot = classDotMethod.lastIndexOf('.');
        String name = classDotMethod.substring(dot + 1);
        for (Method m : gameClass(classDotMethod.substring(0, dot)).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // A method handle, not Method.invoke: after ~15 calls Java builds an accessor class in
                // MicroEmulator's class loader, which that loader refuses.
                try {
                    return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(classDotMethod);
    }

    /** Answers No at "Enable sound?" and waits for the main menu. */
    public void toMainMenu() throws Exception {
        waitForState(1, 30000);
        frames(3);
        press(SOFT_RIGHT);
        waitForState(6, 15000);
        frames(8);
    }

    /** Waits for the match screen and the end of its loading steps. */
    public void waitForMatch() throws Exception {
        waitForState(5, 10000);
        long end = System.currentTimeMillis() + 30000;
        while ((Boolean) get("GameMain.transitioning")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the match does not load");
            }
            frames(1);
        }
    }

    /** "name=value ..." of the named statics of one game class, arrays spelt out. */
    public String values(String cls, String[] names) throws Exception {
        StringBuilder b = new StringBuilder();
        for (String name : names) {
            String value = java.util.Arrays.deepToString(new Object[] {get(cls + "." + name)});
            b.append(name).append('=').append(value, 1, value.length() - 1).append(' ');
        }
        return b.toString();
    }

    public int state() throws Exception {
        return getInt("GameMain.state");
    }

    /** Waits until GameMain.state is s; fails after timeoutMs. */
    public void waitForState(int s, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (state() != s) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + s + " not reached in " + timeoutMs + " ms; state is " + state());
            }
            Thread.sleep(10);
        }
    }

    /** Lets n frames pass. */
    public void frames(int n) throws InterruptedException {
        Thread.sleep((long) n * FRAME_MS);
    }

    public void keyDown(int keyCode) {
        display.keyPressed(keyCode);
    }

    public void keyUp(int keyCode) {
        display.keyReleased(keyCode);
    }

    /** Presses a key (soft keys -6/-7, keypad digits '0'..'9', or a key code) for two frames, then waits two frames. */
    public void press(int keyCode) throws InterruptedException {
        keyDown(keyCode);
        frames(2);
        keyUp(keyCode);
        frames(2);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public void pressAction(int gameAction) throws Exception {
        press(((Canvas) get("GameEngine.screen")).getKeyCode(gameAction));
    }

    /** Writes the last frame drawn (GameCanvas's back buffer, soft-key bar included) as a PNG file. */
    public void screenshot(String pngPath) throws Exception {
        Object canvas = get("GameEngine.screen");
        Field f = canvas.getClass().getDeclaredField("buffer");
        f.setAccessible(true);
        Image frame = (Image) f.get(canvas);
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] rgb = new int[w * h];
        frame.getRGB(rgb, 0, w, 0, 0, w, h);
        BufferedImage png = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, w, h, rgb, 0, w);
        ImageIO.write(png, "png", new File(pngPath));
    }

    /** The phone pauses the MIDlet (pauseApp), as on an incoming call. */
    public void pause() {
        access.pauseApp();
    }

    /** The phone resumes the MIDlet (startApp again). */
    public void resume() throws Exception {
        access.startApp();
    }

    /** True once the MIDlet has called notifyDestroyed. */
    public boolean ended() throws Exception {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(midlet);
    }

    /** Waits until the MIDlet has ended by itself; fails after timeoutMs. */
    public void waitForEnd(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!ended()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not end in " + timeoutMs + " ms; state is " + state());
            }
            Thread.sleep(10);
        }
    }

    /** Ends the MIDlet (destroyApp), if it has not ended yet. */
    public void stop() throws Exception {
        if (!ended()) {
            access.destroyApp(true);
        }
    }
}
