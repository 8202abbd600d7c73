package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Keeps what the game needs of the MIDlet (its application properties and the record stores it
 * owns); SDKMIDlet calls init before the canvas exists.
 */
public final class Bootstrap {
    static MIDlet midlet;

    public static void init(MIDlet m) {
        midlet = m;
    }
}
