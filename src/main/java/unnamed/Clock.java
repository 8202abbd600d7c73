package unnamed;

/**
 * The game's millisecond clock: the frame time of the current frame, which leaves out the time
 * the MIDlet spent paused.
 */
final class Clock {
    static long now() {
        return GameEngine.frameTime;
    }
}
