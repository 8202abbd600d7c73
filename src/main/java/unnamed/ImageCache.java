/*
 * Sprites live in a 2-by-18 array, one row per team, and each slot maps through frameIndexes to a
 * resource frame. loadPalettes builds a 192-byte palette per team from resource 63, and initCache
 * must have sized the array before use. preloadImages fills one team's row in load steps, and
 * getImage loads any slot still empty when it is asked for.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Caches one sprite per frame slot for each of two teams, decoded with per-team palettes loaded
 * by loadPalettes.
 */
public final class ImageCache {

    private static Frame[][] images = null;
    private static byte[][] palettes = null;
    private static int imageCount = 0;
    /**
     * Slot index to frame resource id; -1 marks slots with no frame, which preloadImages skips.
     */
    static final int[] frameIndexes = new int[]{4, 6, 3, 0, 8, 7, -1, -1, -1, 1, -1, -1, 5, -1, -1, -1, -1, 2};

    /**
     * Must run before any other method here. It runs on every loading pass, so it keeps the images
     * already loaded (clearCache drops them).
     */
    static void initCache() {
        imageCount = frameIndexes.length;
        // Allocated only once, so the array survives later passes.
        if (images == null) images = new Frame[2][imageCount];
    }

    protected static final void preloadImages(int flags, int team) {
        // Each slot is its own load step: tryLoadStep decides whether it runs on this pass, and a
        // failure calls failLoadStep and goes on to the next slot.
        for(int index = imageCount - 1; index >= 0; --index) {
            if(GameMain.tryLoadStep()) {
                try {
                    if((0 >> index & 1) == 0) {
                        if(frameIndexes[index] == -1) {
                            continue;
                        }

                        // Decodes with this team's palette, so loadPalettes must already have
                        // filled palettes; a null array throws and is caught below.
                        images[team][index] = ResourceLoader.loadFrame(frameIndexes[index], palettes[team], 0);
                        GameEngine.yieldFrame();
                    }

                    GameEngine.yieldFrame();
                } catch (Exception e) {
                    System.err.println("Loading error: ImageCache.java Line: 128");
                    GameMain.failLoadStep();
                }
            }
        }

    }

    protected static final Frame getImage(int index, int team) {
        // Loads on first request when preloading skipped or has not reached this slot.
        if(images[team][index] == null) {
            images[team][index] = ResourceLoader.loadFrame(frameIndexes[index], palettes[team], 0);
            GameEngine.yieldFrame();
        }

        // If loadFrame left the slot null, the team's slot 0 is returned instead, which may itself
        // be null.
        if(images[team][index] != null) {
            return images[team][index];
        } else return images[team][0];
    }

    /**
     * Drops every cached sprite for both teams so the next getImage reloads them, for example
     * after the palettes change.
     */
    protected static final void clearCache() {
        for(int team = 1; team >= 0; --team) {
            for(int index = imageCount - 1; index >= 0; --index) {
                images[team][index] = null;
            }
        }

        GameEngine.yieldFrame();
    }

    static final void loadPalettes() {
        if(GameMain.tryLoadStep()) {
            try {
                // Cleared here, so the check below always allocates fresh palette arrays.
                palettes = null;
                int index = 0;
                byte teamAId = GameSettings.activeSlot.ids[1];
                byte teamAOffset = GameSettings.activeSlot.offsets[1];
                byte teamBId = GameSettings.opposingSlot.ids[1];
                byte teamBOffset = GameSettings.opposingSlot.offsets[1];
                // teamAShared and teamBShared record whether each team's id is in this list. For
                // example, ids 2 and 9 are both listed, so team B switches to its alternate
                // entries.
                byte[] sharedIds = new byte[]{0, 1, 2, 5, 6, 9, 11};
                boolean teamAShared = false;
                boolean teamBShared = false;
                boolean hasNext = index < sharedIds.length;

                DataInputStream stream;
                // The loop only scans sharedIds and then falls through to the palette load.
                while(true) {
                    if(!hasNext) {
                        // Team B falls back to its alternate entry when both teams would look alike
                        if(teamAId == teamBId || teamAShared && teamBShared) {
                            teamBId = GameSettings.opposingSlot.ids[0];
                            teamBOffset = GameSettings.opposingSlot.offsets[0];
                        }

                        stream = ResourceLoader.openStream(63);
                        if(palettes == null) {
                            // Each team palette is four 48-byte blocks: blocks at 0 and 96 come
                            // from the first 96 bytes of resource 63, and blocks at 48 and 144 are
                            // per team.
                            palettes = new byte[2][192];
                            stream.readFully(palettes[0], 0, 48);
                            stream.readFully(palettes[0], 96, 48);
                            // Gives team B the same shared blocks as team A.
                            System.arraycopy(palettes[0], 0, palettes[1], 0, palettes[0].length);
                        } else {
                            stream.skipBytes(96);
                        }

                        // The mark sits just after the 96 shared bytes, so each reset returns
                        // there; teamAId 3 skips 144 bytes and reads the fourth 48-byte entry. The
                        // read limit is the whole resource length, so the mark stays valid.
                        stream.mark(ResourceLoader.getDataLength(63));
                        stream.skipBytes(teamAId * 48);
                        stream.readFully(palettes[0], 48, 48);
                        stream.reset();
                        stream.skipBytes(teamAOffset * 48);
                        stream.readFully(palettes[0], 144, 48);
                        stream.reset();
                        stream.skipBytes(teamBId * 48);
                        stream.readFully(palettes[1], 48, 48);
                        stream.reset();
                        stream.skipBytes(teamBOffset * 48);
                        stream.readFully(palettes[1], 144, 48);
                        stream.close();
                        GameEngine.yieldFrame();
                        break;
                    }

                    if(sharedIds[index] == teamAId) {
                        teamAShared = true;
                    }

                    if(sharedIds[index] == teamBId) {
                        teamBShared = true;
                    }

                    ++index;
                    hasNext = index < sharedIds.length;
                }
            } catch (Exception e) {
                System.err.println("Loading error: ImageCache.java Line: 352");
                GameMain.failLoadStep();
            }
        }

    }
}
