package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * The host of the game: SDKMIDlet's loop calls update once per frame and release when the loop
 * ends. It holds the screen, the frame clock that Clock.now() reads, and the breather between
 * load steps.
 */
public final class GameEngine {
    /** The canvas; GameCanvas sets it in its constructor, before GameMain is loaded. */
    public static GameCanvas screen;
    /** Frame time in ms: wall time minus the time spent paused, as SDKMIDlet passes it. */
    static long frameTime;

    /** One frame: runs the state machine and ends the loop once GameMain asks to exit. */
    public static void update(long time) {
        long elapsed = (frameTime == 0L) ? 0L : time - frameTime;
        frameTime = time;
        GameMain.update(elapsed);
        if (GameMain.exiting) {
            SDKMIDlet.stopRunning();
        }
    }

    /** Called once after the loop has ended: drops the layout and stops the sound. */
    public static void release() {
        GameMain.clearLayout();
        Media.getInstance().stop();
    }

    /** Between two load steps: frees what the last step dropped and lets other threads run. */
    static void yieldFrame() {
        System.gc();
        Thread.yield();
    }
}
