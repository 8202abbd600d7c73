/*
 * Loads the team table from resource 34 and slot templates from resource 21 into static arrays,
 * and resets match settings. loadMetaData runs two load steps: first the team records and the
 * shared string table, then fresh slots, which loadPlayerSlots fills afterwards. beginGame,
 * resetPlayState and resetState set the Settings mode, tile index and flags for a new game or
 * match.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Static team table and per-team player slots. Each of the two teams has 35 slots.
 */
final class MetaGameData {
    /**
     * 35 entries, one per player slot.
     */
    static final int[] positionGroups = new int[]{0, 0, 1, 2, 3, 3, 3, 3, 4, 4, 5, 6, 6, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 11, 12, 13, 13, 13, 13, 14, 15, 16, 17, 18, 19};
    static Team[] entries;
    private static byte[] seasonLengths = new byte[]{1, 7, 16};
    /**
     * Copied into Settings.tileIndex, e.g. level 1 gives 5.
     */
    static final byte[] quarterMinutes = new byte[]{3, 5, 7};
    protected static TileState[][] slots = new TileState[2][35];
    private static byte[] flags = new byte[2];
    private static int entryCount;

    static {
        new Menu(64);
    }

    static final void loadMetaData() {
        if (GameController.tryLoadStep()) {
            try {
                DataInputStream stream = ResourceLoader.openStream(34);
                // The first header short is read and discarded.
                stream.readShort();
                entryCount = stream.readShort();
                short tableSize = stream.readShort();
                entries = new Team[entryCount];

                int i;
                for (i = 0; i < entryCount; i++) {
                    // Each Team reads its own record from the stream, so all records are consumed
                    // before the table that follows.
                    entries[i] = new Team(stream);
                }
                // The table must be in ResourceLoader.tables before the loop below slices it.
                ResourceLoader.readTable(stream, ResourceLoader.tables, tableSize, false);
                Team entry;

                for (i = 0; i < entryCount; i++) {
                    entry = entries[i];
                    Menu tables = ResourceLoader.tables;
                    // The name is always the 3 bytes from start; the icon spans offset to offset
                    // plus length.
                    entry.nameData = tables.slice(entry.start, entry.start + 3).toBytes();
                    entry.iconData = tables.slice(entry.offset, entry.offset + entry.length).toBytes();
                }
                stream.close();
                GameCanvas.flush();
            } catch (Exception e) {
                System.err.println("Loading error: MetaGameData.java Line: 415");
                GameController.failLoadStep();
            }
        }

        // This second load step gives both teams fresh player slots and clears their flags. It must
        // run before loadPlayerSlots, which fills them.
        if (GameController.tryLoadStep()) {
            try {
                for (int team = 0; team < 2; ++team) {
                    // -1 is each team's reset value.
                    flags[team] = -1;

                    for (int slot = 0; slot < 35; ++slot) {
                        slots[team][slot] = new TileState();
                    }
                }

                Settings.setFlag(10, 26);
                GameCanvas.flush();
            } catch (Exception e) {
                System.err.println("Loading error: MetaGameData.java Line: 448");
                GameController.failLoadStep();
            }
        }

    }

    /**
     * Run-length records: each group gives a repeat count and then 8 field bytes. The same values
     * are written to both teams' slots. Errors are swallowed, so the player slots may be left
     * partly filled.
     */
    static final void loadPlayerSlots() {
        try {
            DataInputStream stream = ResourceLoader.openStream(21);
            int groupCount = stream.readUnsignedByte();
            // One template is reused: its fields are overwritten for every group.
            TileState template = new TileState();
            int slot = 0;

            // The slot counter runs on across groups, e.g. repeats 2 then 3 fill slots 0-1, then
            // 2-4. Past 35 the index throws and is caught, leaving the earlier slots filled.
            for (int group = 0; group < groupCount; ++group) {
                int repeat = stream.readUnsignedByte();
                template.tier = (byte) stream.readUnsignedByte();
                template.lane = (byte) stream.readUnsignedByte();
                template.kind = (byte) stream.readUnsignedByte();
                template.slotA = (byte) stream.readUnsignedByte();
                template.slotB = (byte) stream.readUnsignedByte();
                template.mask = (byte) stream.readUnsignedByte();
                template.shift = (byte) stream.readUnsignedByte();
                template.extra = (byte) stream.readUnsignedByte();

                for (int n = 0; n < repeat; ++n) {
                    // The running slot index is passed as the slot's own number.
                    slots[0][slot].init((byte) slot, template.tier, template.lane, template.kind, template.slotA, template.slotB, template.mask, template.shift, template.extra);
                    slots[1][slot].init((byte) slot, template.tier, template.lane, template.kind, template.slotA, template.slotB, template.mask, template.shift, template.extra);
                    ++slot;
                }
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    static final void finishMatch() {
        Settings.setFlag(259, false);
    }

    static final void beginGame() {
        resetPlayState();
        // Sets bit 256 directly, the same bit resetState tests with hasFlag(256).
        Settings.stateBits |= 256;
        Settings.setFlag(10, 26);
        Settings.phase = 0;
    }

    static final void resetPlayState() {
        Settings.setFlag(483, false);
        // Only the first season length, 1, is used here.
        Settings.mode = seasonLengths[0];
        // Settings.level must be from 0 to 2, since quarterMinutes has three entries.
        Settings.tileIndex = quarterMinutes[Settings.level];
    }

    static final void resetState() {
        Settings.mode = seasonLengths[0];
        Settings.tileIndex = quarterMinutes[Settings.level];
        // setFlag(col, row) runs only when none of flags 256, 1 or 2 is set; flag 2 is cleared
        // either way.
        if (!Settings.hasFlag(256) && !Settings.hasFlag(1) && !Settings.hasFlag(2)) {
            Settings.setFlag(Settings.col, Settings.row);
        }

        Settings.setFlag(2, false);
    }
}
