package unnamed;

/**
 * Text banks. GameMain opens the bank of a long text (help 2, about 4) while it loads that text
 * and closes it afterwards. ResourceLoader keeps all texts in one table that is always loaded, so
 * opening and closing a bank has nothing to load or free.
 */
final class Ui {
    static void begin(int bank) {
    }

    static void end(int bank) {
    }
}
