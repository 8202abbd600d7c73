package unnamed;

/**
 * The exit sequence that confirming 'quit' in the main menu starts. While it is current the menu
 * waits; it asks GameMain to exit, and the frame loop then ends the MIDlet.
 */
final class Cutscene {
    static Cutscene current;

    Cutscene() {
        current = this;
        GameMain.requestExit();
    }
}
