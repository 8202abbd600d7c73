/*
 * Hosts the game as a MIDlet and drives a fixed-rate game loop on its own thread. The first
 * startApp runs Bootstrap.init, shows a full-screen GameCanvas and starts run(); later startApp
 * calls resume instead. Each frame ticks the canvas, calls GameEngine.update with a clock that
 * leaves out paused time, repaints, and sleeps out the rest of the 100 ms interval. The loop ends
 * when the running flag is cleared by stopRunning or destroyApp. It then releases the engine, sets
 * finished, and destroys the app itself unless the platform already asked for that. The running
 * and finished flags are volatile because other threads write or read them.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;
import unnamed.Bootstrap;
import unnamed.Media;
import unnamed.GameCanvas;

public class SDKMIDlet
    extends MIDlet
    implements Runnable {
    /**
     * Set by the constructor, so getProperty works only after the MIDlet has been constructed.
     */
    public static SDKMIDlet instance;
    /**
     * Static and volatile so that a write from stopRunning or destroyApp on another thread ends
     * the loop after its current frame.
     */
    private static volatile boolean running;
    private static long frameInterval;
    private volatile boolean finished;
    private boolean destroyRequested;
    private GameCanvas canvas;
    public boolean paused;
    private long pauseStart;
    public long pausedTime;
    private boolean started;

    public SDKMIDlet() {
        finished = false;
        destroyRequested = false;
        canvas = null;
        System.currentTimeMillis();
        paused = false;
        pauseStart = 0L;
        pausedTime = 0L;
        started = false;
        instance = this;
    }

    @Override
    protected void destroyApp(boolean flag) {
        if (canvas != null) {
            // When the loop is not running, either because it has not started or because it has
            // ended and run() itself is calling here, there is nothing to wait for.
            if (running) {
                running = false;
                // Tells run() not to call destroyApp again once its cleanup is done.
                destroyRequested = true;
                // Spins until run() has left its loop, called GameEngine.release() and set finished, so
                // notifyDestroyed always comes after that cleanup.
                do {
                    if (finished) {
                        break;
                    }
                    Thread.yield();
                } while (true);
            }
        }
        notifyDestroyed();
    }

    public static String getProperty(String s) {
        return SDKMIDlet.instance.getAppProperty(s);
    }

    @Override
    protected void pauseApp() {
        // canvas is null until the first startApp, and pause() would dereference it.
        if (canvas != null) {
            pause();
        }
    }

    @Override
    protected void startApp() {
        // canvas is null only on the first start, so later startApp calls are resumes after
        // pauseApp.
        if (canvas == null) {
            Bootstrap.init(this);
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.setFullScreenMode(true);
            // startApp returns at once while the loop runs on this new thread.
            new Thread(this).start();
        } else {
            resume();
        }
    }

    public final void resume() {
        if (paused) {
            // pausedTime sums every pause, so the clock passed to GameEngine.update leaves pauses out.
            // After a 3000 ms pause that clock runs 3000 ms behind the wall clock.
            pausedTime += System.currentTimeMillis() - pauseStart;
            GameCanvas.resumeAll();
            if (canvas.screen != null) {
                canvas.screen.resume();
            }
            paused = false;
        }
    }

    public final void pause() {
        if (!paused) {
            // resume() adds the time since this moment to pausedTime.
            pauseStart = System.currentTimeMillis();
            if (canvas.screen != null) {
                canvas.screen.pause();
            }
            paused = true;
            Media.getInstance().pauseAll();
        }
    }

    // Main game loop
    @Override
    public void run() {
        SDKMIDlet appInstance = this;
        // The started guard makes the setup run once. A destroyApp that arrives before running is
        // set here finds running false and does not wait.
        if (!started) {
            appInstance.started = true;
            appInstance.canvas.initialize();
            // One paint before the first update: state 0 paints its black background only then.
            canvas.repaint();
            canvas.serviceRepaints();

            running = true;
            finished = false;
            destroyRequested = false;
        }

        while (running) {
            // While paused, the loop polls every 500 ms and neither updates nor paints.
            if (paused) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
                continue;
            }
            long currentTime = System.currentTimeMillis();
            // With the 100 ms interval, a frame that takes 30 ms then sleeps 70 ms.
            long frameDeadline = currentTime + frameInterval;
            canvas.tick();
            try {
                // Exceptions from the update are swallowed, so one failing frame does not end the
                // loop.
                GameEngine.update(currentTime - pausedTime);
            } catch (Exception e) {
            }
            canvas.repaint();
            canvas.serviceRepaints();
            long sleepTime = frameDeadline - System.currentTimeMillis();
            try {
                // When a frame overruns its deadline, it still sleeps 1 ms so that other threads
                // get time.
                if (sleepTime < 1L) {
                    sleepTime = 1L;
                }
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }
        }
        GameEngine.release();
        finished = true;
        // When stopRunning ended the loop, the app destroys itself here. When destroyApp ended it,
        // calling again would re-enter the method that is already waiting.
        if (!destroyRequested) {
            destroyApp(false);
        }
    }

    /**
     * Ends the loop after the current frame, and run() then releases the engine and destroys the
     * app.
     */
    public static void stopRunning() {
        running = false;
    }

    static {
        running = false;
        frameInterval = 100L;
    }
}
