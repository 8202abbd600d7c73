package unnamed;

/**
 * The sound singleton: one player at a time, for the sound resource id that play is given.
 * SoundPlayer supplies the device player hooks. Sound plays only while the options have it on
 * (GameSettings flag 4).
 */
public abstract class Media {
    private static Media instance;
    /** The sound player while a sound is started and not yet stopped, else null. */
    static Media current;
    boolean wavSupported;
    /** Loop count given to each started player. */
    int loops = 1;
    /** Resource id of the sound playing, -1 when idle. */
    int index = -1;
    Object activePlayer;

    Media() {
        instance = this;
    }

    /** Never null: pauseApp can come before the boot step that creates the SoundPlayer. */
    public static Media getInstance() {
        if (instance == null) {
            new SoundPlayer();
        }
        return instance;
    }

    /** Plays sound resource id, cutting off the sound before it. */
    static void play(int id) {
        if (!GameSettings.hasFlag(4)) {
            return;
        }
        Media m = getInstance();
        m.stop();
        m.realizePlayer(id);
        m.startPlayer(id);
        current = m;
    }

    void stop() {
        stopPlayer(index);
        current = null;
    }

    /** The phone pauses the MIDlet: a sound still playing is stopped. */
    public void pauseAll() {
        if (isPlaying()) {
            stop();
        }
    }

    /** Fetches the sound bytes and keeps the device player for them as activePlayer. */
    public void realizePlayer(int id) {
        activePlayer = null;
        try {
            activePlayer = createPlayer(ResourceLoader.readBytes(id));
        } catch (Exception e) {
        }
    }

    Object getPlayer() {
        return activePlayer;
    }

    /** Full level: the options only switch sound on or off. */
    int getVolume() {
        return 100;
    }

    protected abstract Object createPlayer(byte[] data);

    protected abstract void startPlayer(int index);

    protected abstract void stopPlayer(int index);

    protected abstract boolean isPlaying();
}
