package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

import com.ea.sdk.SDKMIDlet;

/**
 * Runs the real MIDlet (com.ea.sdk.SDKMIDlet) in MicroEmulator without a window, the way
 * org.microemu.app.Headless does, with the record stores in memory and the MIDlet's classes taken
 * from the test class path (so tests see the game's statics, e.g. GameMain.state). Keys go through
 * MicroEmulator's display, like a phone's keypad.
 */
public final class GameHarness {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    /** One frame of SDKMIDlet's loop. */
    public static final int FRAME_MS = 100;

    /** Record stores kept from one start to the next (restart keeps the saves). */
    private static RecordStoreManager records;
    private final SDKMIDlet midlet;

    private GameHarness(SDKMIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet with empty record stores and waits for its first frame. */
    public static GameHarness start() throws Exception {
        records = new MemoryRecordStoreManager();
        return launch();
    }

    /** Stops this MIDlet and starts a new one on the same record stores (saves survive). */
    public GameHarness restart() throws Exception {
        stop();
        return launch();
    }

    private static GameHarness launch() throws Exception {
        System.setProperty("java.awt.headless", "true");
        File jad = File.createTempFile("football", ".jad");
        jad.deleteOnExit();
        OutputStream out = new FileOutputStream(jad);
        // The same attributes as the jar's manifest (pom.xml); MIDlet-Version is the project version.
        out.write(("MIDlet-1: Football,,com.ea.sdk.SDKMIDlet\nMIDlet-Name: Football\nMIDlet-Version: 1.0.0\n"
                + "MIDlet-Vendor: Football developers\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\n").getBytes("UTF-8"));
        out.close();
        SDKMIDlet.instance = null;
        GameEngine.frameTime = 0L;
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(headless);
        emulator.setRecordStoreManager(records);
        List<String> args = new ArrayList<String>();
        args.add("--usesystemclassloader");
        args.add(SDKMIDlet.class.getName());
        args.add("--propertiesjad");
        args.add(jad.getAbsolutePath());
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        long end = System.currentTimeMillis() + 10000;
        // GameMain may be touched only after the canvas exists (its statics read the screen size):
        // frameTime is set by the first GameEngine.update.
        while (SDKMIDlet.instance == null || GameEngine.frameTime == 0L) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start its frame loop");
            }
            Thread.sleep(20);
        }
        return new GameHarness(SDKMIDlet.instance);
    }

    public SDKMIDlet midlet() {
        return midlet;
    }

    public int state() {
        return GameMain.state;
    }

    /** Waits until GameMain.state is s; fails after timeoutMs. */
    public void waitForState(int s, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (GameMain.state != s) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + s + " not reached in " + timeoutMs + " ms; state is " + GameMain.state);
            }
            Thread.sleep(10);
        }
    }

    /** Lets n frames pass. */
    public void frames(int n) throws InterruptedException {
        Thread.sleep((long) n * FRAME_MS);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public void keyDown(int keyCode) {
        display().keyPressed(keyCode);
    }

    public void keyUp(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Presses a key (soft keys -6/-7, keypad digits '0'..'9', or a key code) for two frames, then waits two frames. */
    public void press(int keyCode) throws InterruptedException {
        keyDown(keyCode);
        frames(2);
        keyUp(keyCode);
        frames(2);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    public void pressAction(int gameAction) throws InterruptedException {
        press(((Canvas) GameEngine.screen).getKeyCode(gameAction));
    }

    /** The phone pauses the MIDlet (pauseApp), as on an incoming call. */
    public void pause() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /** The phone resumes the MIDlet (startApp again). */
    public void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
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
                throw new AssertionError("the MIDlet did not end in " + timeoutMs + " ms; state is " + GameMain.state);
            }
            Thread.sleep(10);
        }
    }

    /** Ends the MIDlet (destroyApp), if it has not ended yet. */
    public void stop() throws Exception {
        if (!ended()) {
            MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
            access.destroyApp(true);
        }
    }
}
