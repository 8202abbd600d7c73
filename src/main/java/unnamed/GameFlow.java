/*
 * Runs the application as a numbered state machine. update runs the logic of the current state GS
 * and render draws it. A transition goes either through queueState, which only records nextState,
 * or through changeState, which frees what the old state held, resets keys, counters and the menu
 * selection, and prepares the new state. State 0 loads data one step per frame: it reads a packed
 * stream of integer tables, hands them to the gameplay, animation, formation and playbook classes,
 * then moves through logo and splash screens to the main menu. The menus, the team setup screen
 * and the confirmation dialog share one selection model that readInput moves and that is drawn row
 * by row. The match state repeats the stepwise loading before passing each frame to Match, and a
 * few integer helpers for square roots, distances and direction lookup use tables loaded here.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.DataInputStream;

public final class GameFlow {
    static boolean paused;
    static boolean quitRequested;
    /**
     * Number of the current state; update and render switch on it, and only changeState assigns
     * it.
     */
    static int GS;
    /**
     * Target state recorded by queueState. At the end of update a value different from GS triggers
     * changeState, so a queued change takes effect only after the current state's logic has
     * finished.
     */
    private static int nextState;
    /**
     * Updates spent in the current state, capped at 100 and reset on every queueState and
     * changeState. States 14 and 18 and render's first-frame checks use it as a short frame timer.
     */
    private static int stateFrames;
    private static int time;
    /**
     * Render draws a state's own screen only while this is true and ready is false; most screens
     * clear it again after drawing once.
     */
    private static boolean needsRedraw;
    /**
     * Set by changeState on every entry. While true, render draws the loading bar in state 0 and
     * the footer with the red ticker in any other state, not the state's own screen; state 5 keeps
     * it true for the whole of its stepwise loading.
     */
    private static boolean ready;
    private static Rect footerRect;
    private static Rect tickerRect;
    private static boolean clearBackground;
    /**
     * Shared by every menu row and by the dialog text area, so its bounds are only valid directly
     * after they are set.
     */
    static Rect scratchRect;
    /**
     * State that text pages and the dialog return to; changeState sets it to 6 for states 8, 10
     * and 18.
     */
    private static int returnState;
    private static boolean textDirty;
    /**
     * Cleared by changeState, so each state assigns its soft keys once, on its first update.
     */
    private static boolean softKeysSet;
    private static long stateStartTime;
    /**
     * Layout built in loading step 3: entry 0 is the whole menu area, 1 the title strip, 2 the
     * list area and 3 the first list row, which drawRow shifts down for later rows.
     */
    private static Rect[] menuRects;
    private static BitmapFont titleFont;
    private static BitmapFont menuFont;
    /**
     * Selection model shared by all lists: selectedIndex runs from 0 to itemCount - 1, and rows
     * from scrollOffset to scrollOffset + visibleRows - 1 are drawn.
     */
    private static int selectedIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleRows;
    private static boolean highlightSelection;
    private static GameImage splashImage;
    static BitmapFont whiteFont;
    /**
     * The 34 arrays read from stream 36 in loading step 4; the element width of each depends on
     * its index.
     */
    private static int[][] tables = new int[34][];
    /**
     * Shifting left by 14 and dividing by 512 multiplies by 32; for example, a field width of 176
     * gives 5632.
     */
    static int scaledWidth = (Screen.fieldRect.width << 6 << 8) / 512;
    static int scaledHeight = (Screen.fieldRect.height << 6 << 8) / 512;
    /**
     * 100 percent of the canvas width, which is the width itself; every screen coordinate in this
     * class uses the same percent-of-canvas form.
     */
    static final int screenWidth = 100 * AppHost.canvas.getWidth() / 100;
    static final int rightInsetX = screenWidth - 41;
    static final int bottomLineY = 100 * AppHost.canvas.getHeight() / 100 - 15;
    static final int bottomTextY = bottomLineY + 4;
    static int limitX = Screen.fieldRect.right - 9;
    static int limitY = Screen.fieldRect.height - 9;
    /**
     * Set by resumeGame; once set, the state 0 loading screen clears to black on every frame, not
     * only on the first.
     */
    static boolean wasResumed = false;
    private static boolean loadingDone = false;
    private static byte[] fontData;
    /**
     * A field rather than a local because loading steps 4 to 10 read one open stream across
     * several updates; step 10 closes it.
     */
    private static DataInputStream dataStream;
    private static int readLength;
    /**
     * Null until initMenu first runs; render checks this before it draws the main menu.
     */
    private static int[] mainMenuItems = null;
    /**
     * When false, entry 0 of mainMenuItems is hidden: both drawing and selection start at entry 1.
     */
    private static boolean useAltMenu;
    private static int menuMode;
    private static int dialogTextId;
    private static int dialogAction;
    private static GameImage logoImage;
    /**
     * When false, the main menu calls releaseMatch on its next update without a popup;
     * releaseMatch sets it back to true.
     */
    private static boolean matchReleased;
    private static int[] setupMenuItems;
    static int[] table17;
    static int[] table18;
    private static int[] directionTable;
    private static int[] lookupTable;
    /**
     * loadStepIndex counts tryLoadStep calls in the current update, loadCompleted the steps that
     * have succeeded, loadTarget how many steps may have run by the end of the update, and
     * loadMaxStep the most calls seen in one update, which the progress bar uses as its total.
     */
    private static int loadStepIndex;
    private static int loadCompleted;
    private static int loadTarget;
    private static int loadMaxStep;

    static {
        int[] menuIds = {56, 57, 58, 59, 60, 61};
        // Starts true, so the first main menu entry after loading does not call releaseMatch.
        matchReleased = true;
        // Rows of the team setup screen; state 13's input handling and its drawing both match on
        // these three ids.
        setupMenuItems = new int[]{82, 83, 221};
    }

    /**
     * changeState(0) runs with GS still 0, so no leave actions run and the loading counters are
     * reset.
     */
    static final void initGame() {
        paused = false;
        quitRequested = false;
        // Must exist before loading step 3 sets its bounds and copies them into menuRects[0].
        scratchRect = new Rect();
        changeState(0);
    }

    /**
     * Runs one frame of the current state. A transition queued during the frame is applied at the
     * end, after stateFrames and time have advanced. States 0 and 3 call changeState directly
     * instead; that also sets nextState, so the closing check does not undo the change.
     */
    static final void update(long elapsed) {
        int previousState = GS;
        states:
        switch (GS) {
            // Each update first does the bookkeeping for the previous step and then runs at most
            // one new guarded block. The 14 blocks below therefore run over 14 updates in this
            // order, and a block that throws is retried on the next update.
            case 0:
                finishLoadStep();
                Ui.init();
                if (tryLoadStep()) {
                    try {
                        footerRect = new Rect();
                        // The footer is one main-font line tall at the bottom of the content area;
                        // the ticker starts at x 0 as a box 20 pixels wide and of the same height.
                        footerRect.setBounds(Screen.contentRect.x, Screen.contentRect.bottom - Ui.mainFont.getHeight(), Screen.contentRect.width, Ui.mainFont.getHeight());
                        tickerRect = new Rect();
                        tickerRect.setBounds(0, footerRect.y, 20, footerRect.height);
                        AppHost.prepare();
                        AppHost.flush();
                    } catch (Exception exception1) {
                        System.err.println("Loading error: NFL06App.java Line: 2775");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        AppHost.flush();
                    } catch (Exception exception2) {
                        System.err.println("Loading error: NFL06App.java Line: 2785");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        // The menu area is the content area shortened by 3 pixels at the top and 2
                        // at the bottom.
                        scratchRect.setBounds(Screen.contentRect.x, Screen.contentRect.y + 3, Screen.contentRect.width, Screen.contentRect.height - 5);
                        titleFont = Ui.titleFont;
                        menuFont = Ui.mainFont;
                        menuRects = new Rect[6];
                        for (int i = 0; i < menuRects.length; i++) {
                            menuRects[i] = new Rect();
                        }
                        menuRects[0].copyFrom(scratchRect);
                        // The title strip is as tall as one line of the title font.
                        menuRects[1].setBounds(menuRects[0].x, menuRects[0].y, menuRects[0].width, titleFont.getHeight());
                        // The list starts below the title with a gap of 4 percent of the canvas
                        // height and takes the rest of the menu area minus Metrics.bottomMargin.
                        menuRects[2].setBounds(menuRects[1].x, menuRects[1].bottom + 4 * AppHost.canvas.getHeight() / 100, menuRects[1].width,
                                menuRects[0].height - (menuRects[1].height + 4 * AppHost.canvas.getHeight() / 100 + Metrics.bottomMargin));
                        // A row is inset by 4 percent of the canvas width on each side, and its
                        // height is one menu-font line plus 1 percent of the canvas height.
                        menuRects[3].setBounds(menuRects[2].x + 2 * (2 * AppHost.canvas.getWidth() / 100), menuRects[2].y,
                                menuRects[2].width - 4 * (2 * AppHost.canvas.getWidth() / 100), menuFont.getHeight() + 1 * AppHost.canvas.getHeight() / 100);
                        // For example, a list area 200 pixels high with rows 20 pixels high gives
                        // 10 + 2 = 12 visible rows.
                        visibleRows = menuRects[2].height / menuRects[3].height + 2;
                        selectedIndex = 0;
                        scrollOffset = 0;
                        itemCount = 0;
                        highlightSelection = false;
                        AppHost.flush();
                    } catch (Exception exception3) {
                        System.err.println("Loading error: NFL06App.java Line: 2803");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        // Each table is a signed 16-bit length followed by that many elements, all
                        // widened to int. Tables 0 to 14 hold unsigned bytes, 15 and 16 signed
                        // bytes, 17 to 27 shorts and 28 to 33 ints. The stream stays open for
                        // steps 9 and 10.
                        dataStream = Resources.openStream(36);
                        for (int i = 0; i < 34; i++) {
                            readLength = dataStream.readShort();
                            tables[i] = new int[readLength];
                            for (int j1 = 0; j1 < readLength; j1++) {
                                if (i <= 14) {
                                    tables[i][j1] = dataStream.readUnsignedByte();
                                } else if (i <= 16) {
                                    tables[i][j1] = dataStream.readByte();
                                } else if (i <= 27) {
                                    tables[i][j1] = dataStream.readShort();
                                } else {
                                    tables[i][j1] = dataStream.readInt();
                                }
                            }
                        }
                        // approxSqrt indexes lookupTable, and lookupDirection indexes
                        // directionTable.
                        lookupTable = tables[0];
                        directionTable = tables[1];
                        table17 = tables[17];
                        table18 = tables[18];
                        AppHost.flush();
                    } catch (Exception exception4) {
                        System.err.println("Loading error: NFL06App.java Line: 2841");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        Gameplay.table2 = tables[2];
                        Gameplay.table3 = tables[3];
                        Gameplay.table5 = tables[5];
                        Gameplay.table6 = tables[6];
                        Gameplay.table7 = tables[7];
                        Gameplay.table8 = tables[8];
                        Gameplay.table10 = tables[10];
                        Gameplay.table11 = tables[11];
                        Gameplay.table12 = tables[12];
                        Gameplay.table13 = tables[13];
                        Gameplay.table14 = tables[14];
                        AppHost.flush();
                    } catch (Exception exception5) {
                        System.err.println("Loading error: NFL06App.java Line: 2861");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        MoveData.table15 = tables[15];
                        AppHost.flush();
                    } catch (Exception exception6) {
                        System.err.println("Loading error: NFL06App.java Line: 2865");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        PlayBook.table16 = tables[16];
                        AppHost.flush();
                    } catch (Exception exception7) {
                        System.err.println("Loading error: NFL06App.java Line: 2875");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        AnimData.table19 = tables[19];
                        AnimData.table20 = tables[20];
                        AnimData.table21 = tables[21];
                        AnimData.table22 = tables[22];
                        AnimData.table23 = tables[23];
                        AnimData.table27 = tables[27];
                        AnimData.table28 = tables[28];
                        AnimData.table29 = tables[29];
                        AnimData.table30 = tables[30];
                        AnimData.table31 = tables[31];
                        AppHost.flush();
                    } catch (Exception exception8) {
                        System.err.println("Loading error: NFL06App.java Line: 2897");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        FormationData.table32 = tables[32];
                        FormationData.table33 = tables[33];
                        // Continues on the stream left open by step 4, right after the 34 tables.
                        // It fills every shortTables entry except the last, each as a short length
                        // followed by that many shorts.
                        for (int i1 = 0; i1 < FormationData.shortTables.length - 1; i1++) {
                            readLength = dataStream.readShort();
                            FormationData.shortTables[i1] = new short[readLength];
                            for (int j1 = 0; j1 < readLength; j1++)
                                FormationData.shortTables[i1][j1] = dataStream.readShort();

                        }

                        AppHost.flush();
                    } catch (Exception exception9) {
                        System.err.println("Loading error: NFL06App.java Line: 2917");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        // Each play entry is a short length followed by raw bytes read into its
                        // preallocated array; readFully throws at an early end of stream, which
                        // sends this step to failLoadStep.
                        for (int k1 = 0; k1 < PlayBook.playBytes.length; k1++) {
                            readLength = dataStream.readShort();
                            dataStream.readFully(PlayBook.playBytes[k1], 0, readLength);
                        }

                        dataStream.close();
                        dataStream = null;
                        AppHost.flush();
                    } catch (Exception exception10) {
                        System.err.println("Loading error: NFL06App.java Line: 2930");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        // Records, for each of the six chunks in stream 18, the byte position just
                        // past its 2-byte length and its length divided by 8. For example, lengths
                        // 16 and 24 give offsets 2 and 20 with counts 2 and 3, and the running
                        // offset ends at 44.
                        dataStream = Resources.openStream(18);
                        int offset = 0;
                        for (int i2 = 0; i2 < 6; i2++) {
                            offset += 2;
                            PlayBook.chunkOffsets[i2] = offset;
                            readLength = dataStream.readShort();
                            PlayBook.chunkCounts[i2] = readLength / 8;
                            offset += readLength;
                            dataStream.skipBytes(readLength);
                        }

                        dataStream.close();
                        dataStream = null;
                        AppHost.flush();
                    } catch (Exception exception11) {
                        System.err.println("Loading error: NFL06App.java Line: 2956");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        AppHost.flush();
                        fontData = Loader.readBytes(10);
                        // The font is built from resource 10 with colour 0xffffff; the byte array
                        // is dropped once the font holds it.
                        whiteFont = new BitmapFont(0xffffff, fontData);
                        fontData = null;
                        AppHost.flush();
                    } catch (Exception exception12) {
                        System.err.println("Loading error: NFL06App.java Line: 2967");
                        failLoadStep();
                    }
                }
                // These four init calls are outside the step guards, so they run on every update
                // while state 0 is active.
                Teams.init();
                Session.init();
                Gameplay.init();
                Gameplay.initExtras();
                if (tryLoadStep()) {
                    try {
                        Preloader.init();
                        AppHost.flush();
                    } catch (Exception exception13) {
                        System.err.println("Loading error: NFL06App.java Line: 2981");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        logoImage = Resources.loadImage(22);
                        // The last step; the check below only passes once it has succeeded.
                        loadingDone = true;
                        AppHost.flush();
                    } catch (Exception exception14) {
                        System.err.println("Loading error: NFL06App.java Line: 2987");
                        failLoadStep();
                    }
                }
                if (loadingDone) {
                    clearBackground = false;
                    // This switches at once rather than through queueState, so GS already reads 2
                    // at the end of this update and stateFrames is not advanced for state 0.
                    changeState(2);
                }
                break;

            case 2:
                // changeState leaves ready true. The first update clears it so render can draw the
                // logo, and later updates wait until more than 3000 Clock units have passed since
                // entry.
                if (ready)
                    ready = false;
                else
                if ((int) (Clock.now() - stateStartTime) > 3000) {
                    Ui.resetKeys();
                    queueState(3);
                }
                needsRedraw = true;
                break;

            case 3:
                // Gameplay is preloaded on every update while the splash shows; once more than
                // 3000 Clock units have passed, the state switches straight to the main menu.
                if ((int) (Clock.now() - stateStartTime) > 3000) {
                    Ui.resetKeys();
                    changeState(6);
                } else {
                    Gameplay.preload();
                }
                break;

            case 5:
                // While ready is false the match runs. While it is true the stepwise loading below
                // runs, and the last step clears ready.
                if (!ready) {
                    splashImage = null;
                    if (!softKeysSet) {
                        Ui.setSoftKey(120, 7);
                        softKeysSet = true;
                    }
                    // The match is stepped with the current clock value; a finished match returns
                    // to the menu, and changeState then releases it and stores the session.
                    Match.update(Clock.now());
                    if (Match.finished) {
                        queueState(6);
                        break;
                    }
                    // Soft key 120 leaves the match. Flag 1 is set before the return to the menu,
                    // so releaseMatch keeps flag 65536.
                    if (Ui.softKeyPressed && Ui.softKeyId == 120) {
                        if (Gameplay.running) {
                            Gameplay.stop();
                        }
                        Screen.refresh();
                        if (Gameplay.running) {
                            Gameplay.stop();
                            Screen.refresh();
                        }
                        Session.setFlag(1, true);
                        queueState(6);
                    }
                    break;
                }
                // Uses the same stepwise loading as state 0; changeState(5) reset the counters,
                // and the eight guarded blocks below run one per update.
                finishLoadStep();
                if (tryLoadStep()) {
                    try {
                        AppHost.flush();
                    } catch (Exception exception15) {
                        System.err.println("Loading error: NFL06App.java Line: 5068");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        logoImage = null;
                        AppHost.flush();
                        AppHost.flush();
                    } catch (Exception exception16) {
                        System.err.println("Loading error: NFL06App.java Line: 5072");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        Gameplay.load();
                        AppHost.flush();
                    } catch (Exception exception17) {
                        System.err.println("Loading error: NFL06App.java Line: 5080");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        AppHost.flush();
                    } catch (Exception exception18) {
                        System.err.println("Loading error: NFL06App.java Line: 5083");
                        failLoadStep();
                    }
                }
                // Outside the step guards, so it runs on every update until the last step clears
                // ready.
                Match.start();
                if (tryLoadStep()) {
                    try {
                        // Flag 65536 is set while the match loads; releaseMatch clears it again
                        // unless flag 1 is set.
                        Session.setFlag(65536, true);
                        AppHost.flush();
                    } catch (Exception exception19) {
                        System.err.println("Loading error: NFL06App.java Line: 5089");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        // The session is stored in one step and restored in the next, on separate
                        // updates.
                        Session.store();
                        AppHost.flush();
                    } catch (Exception exception20) {
                        System.err.println("Loading error: NFL06App.java Line: 5093");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        Session.restore();
                        AppHost.flush();
                    } catch (Exception exception21) {
                        System.err.println("Loading error: NFL06App.java Line: 5097");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        ready = false;
                        needsRedraw = true;
                        AppHost.flush();
                    } catch (Exception exception22) {
                        System.err.println("Loading error: NFL06App.java Line: 5103");
                        failLoadStep();
                    }
                }
                break;

            case 6:
                // While a popup is up the menu is only marked for rebuilding. Clearing
                // matchReleased makes releaseMatch run once the popup is gone.
                if (Popup.current != null) {
                    ready = true;
                    needsRedraw = false;
                    clearBackground = true;
                    matchReleased = false;
                    break;
                }
                if (!matchReleased)
                    releaseMatch();
                ready = false;
                needsRedraw = true;
                clearBackground = false;
                if (!softKeysSet) {
                    // Slot 7 shows soft key 34 when menuMode is 0 and 48 otherwise; slot 4 shows
                    // 22.
                    Ui.setSoftKey(menuMode == 0 ? 34 : 48, 7);
                    Ui.setSoftKey(22, 4);
                    softKeysSet = true;
                }
                menu: {
                    // Results 0, 2 and 3 only redraw. Soft key 34 opens the dialog with text 12
                    // and action 0, and soft key 48 does nothing. Any other soft key leaves the
                    // inner switch and runs the selected item, just as fire does.
                    switch (readInput()) {
                        case 0:
                        case 2:
                        case 3:
                            needsRedraw = true;
                            break menu;

                        case 1:
                            if (Ui.softKeyId == 34) {
                                queueAction(12, 0);
                                break menu;
                            }
                            if (Ui.softKeyId != 48) {
                                break;
                            }
                            break menu;

                        case 4:
                            break;

                        default:
                            break menu;
                    }
                    // The index skips entry 0 when useAltMenu is false; for example, selectedIndex
                    // 0 then picks mainMenuItems[1], which initMenu sets to 29.
                    switch (mainMenuItems[selectedIndex + (useAltMenu ? 0 : 1)]) {
                        case 26:
                        case 28:
                            // Items 26 and 28 start a new session and reach the match through
                            // state 14.
                            Session.startNew();
                            PlayBook.freshStart = true;
                            queueState(14);
                            break;

                        case 27:
                            queueState(15);
                            break;

                        case 29:
                            if (useAltMenu) {
                                // The dialog text is 96 when flag 32768 is set and 100 otherwise;
                                // confirming runs action 1, which leads to team setup.
                                queueAction(Session.hasFlag(32768) ? 96 : 100, 1);
                                break;
                            }
                            queueState(13);
                            break;

                        case 31:
                            queueState(10);
                            break;

                        case 32:
                            if (useAltMenu) {
                                queueAction(Session.hasFlag(32768) ? 96 : 100, 2);
                                break;
                            }
                            Teams.prepareMatchup();
                            queueState(15);
                            break;

                        case 42:
                            queueState(8);
                            break;

                        default:
                            break;
                    }
                }
                needsRedraw = true;
                break;

            // Text pages. The first update after entry only clears ready. After that
            // Ui.updateScroll decides whether to redraw, and soft key 15 returns to returnState.
            case 8:
            case 10:
                if (ready) {
                    ready = false;
                    needsRedraw = true;
                    break;
                }
                if (!softKeysSet) {
                    Ui.setSoftKey(15, 4);
                    softKeysSet = true;
                }
                needsRedraw = Ui.updateScroll(100);
                if (readInput() == 1 && Ui.softKeyId == 15)
                    queueState(returnState);
                break;

            case 13:
                if (!softKeysSet) {
                    Ui.setSoftKey(48, 7);
                    Ui.setSoftKey(22, 4);
                    softKeysSet = true;
                }
                switch (readInput()) {
                    case 1:
                        // Soft key 22 leaves the inner switch and confirms the teams, as fire
                        // does; any other soft key sets the away team to -1 and returns to the
                        // menu.
                        if (Ui.softKeyId != 22) {
                            Session.setTeams(Session.homeTeam, -1);
                            queueState(6);
                            break states;
                        }
                        break;

                    case 2:
                        needsRedraw = true;
                        break states;

                    case 3:
                        // One mask of game keys steps the focused row's value forward and the
                        // other steps it back. The option wraps through 0, 1 and 2 both ways: for
                        // example, 2 + 1 gives 3 % 3 = 0, and 0 stepped back gives 2.
                        if ((Ui.gameKeys & 0x2008) != 0) {
                            switch (setupMenuItems[selectedIndex]) {
                                case 82:
                                    cycleTeams(1, 0);
                                    break;

                                case 83:
                                    cycleTeams(0, 1);
                                    break;

                                case 221:
                                    Session.option = (Session.option + 1) % 3;
                                    break;

                                default:
                                    break;
                            }
                            needsRedraw = true;
                            break states;
                        }
                        if ((Ui.gameKeys & 0x804) != 0) {
                            switch (setupMenuItems[selectedIndex]) {
                                case 82:
                                    cycleTeams(-1, 0);
                                    break;

                                case 83:
                                    cycleTeams(0, -1);
                                    break;

                                case 221:
                                    Session.option = Session.option == 0 ? 2 : Session.option - 1;
                                    break;

                                default:
                                    break;
                            }
                            needsRedraw = true;
                        }
                        break states;

                    case 4:
                        break;

                    default:
                        break states;
                }
                Teams.confirmSelection();
                // Keeps only the session flag bits in 0x201c and clears every other bit.
                Session.flags &= 0x201c;
                queueState(15);
                break;

            // Moves to the match state 5 once more than five updates have run here; changeState
            // gave both soft key slots id 64 on entry.
            case 14:
                if (stateFrames > 5)
                    queueState(5);
                break;

            // Soft key 66 and fire both start the match through state 14. Any other soft key goes
            // back: to the menu if flag 256 was set, clearing it, and otherwise to team setup.
            case 15:
                if (!softKeysSet) {
                    Ui.setSoftKey(66, 4);
                    Ui.setSoftKey(48, 7);
                    softKeysSet = true;
                }
                switch (readInput()) {
                    case 1:
                        if (Ui.softKeyId != 66) {
                            if (Session.hasFlag(256)) {
                                Session.setFlag(256, false);
                                queueState(6);
                                break states;
                            }
                            queueState(13);
                            break states;
                        }
                        break;

                    case 2:
                    case 3:
                        needsRedraw = true;
                        break states;

                    case 4:
                        break;

                    default:
                        break states;
                }
                queueState(14);
                needsRedraw = true;
                break;

            // The first update that sets the soft keys returns without reading input. After that,
            // soft key 63 or fire runs dialogAction, and results 2 and 3 are ignored.
            case 18:
                needsRedraw = Ui.updateScroll(4);
                if (stateFrames == 1)
                    needsRedraw = true;
                if (!softKeysSet) {
                    Ui.setSoftKey(63, 4);
                    Ui.setSoftKey(65, 7);
                    softKeysSet = true;
                    break;
                }
                switch (readInput()) {
                    case 1:
                        // Any soft key but 63 cancels back to the menu. Canceling action 3 also
                        // sets menuMode to 30.
                        if (Ui.softKeyId != 63) {
                            switch (dialogAction) {
                                case 3:
                                    menuMode = 30;
                                    break;

                                default:
                                    break;
                            }
                            queueState(6);
                            break states;
                        }
                        break;

                    case 4:
                        break;

                    default:
                        break states;
                }
                // Action 0 opens a Popup and stays in this state. Actions 1 and 2 clear flag 98304
                // before going to setup or to the matchup screen. Action 3 clears progress and
                // returns to the menu.
                switch (dialogAction) {
                    case 0:
                        new Popup();
                        break;

                    case 1:
                        Session.setFlag(98304, false);
                        Teams.prepareSelection();
                        queueState(13);
                        break;

                    case 2:
                        Session.setFlag(98304, false);
                        Teams.prepareMatchup();
                        queueState(15);
                        break;

                    case 3:
                        Session.clearProgress();
                        queueState(6);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
        // Only updates that end in the state they began in are counted, and the count stops at
        // 100.
        if (previousState == GS && stateFrames < 100)
            stateFrames++;
        // The compound assignment narrows the long elapsed value into the int time.
        time += elapsed;
        if (GS != nextState)
            changeState(nextState);
    }

    /**
     * Picks one of three drawings. While ready is set it draws the loading bar in state 0 and the
     * footer with the moving red ticker elsewhere. Otherwise, once an update has run in the state
     * and needsRedraw is set, it draws the current state's screen. States 8, 10 and 18 end in
     * Ui.drawPage.
     */
    static final void render(Gfx gfx) {
        if (ready) {
            if (GS == 0) {
                // The black clear runs only on the first frame or after a resume; later frames
                // draw the bar over the last one.
                if (stateFrames < 1 || wasResumed) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 100 * AppHost.canvas.getWidth() / 100, 100 * AppHost.canvas.getHeight() / 100);
                }
                // On a 240 by 320 canvas the bar is 216 wide at x 12 and y 156 and 9 high; after 7
                // of 14 steps, 108 pixels are filled.
                int width = 90 * AppHost.canvas.getWidth() / 100;
                gfx.setColor(-1);
                gfx.drawRect(50 * AppHost.canvas.getWidth() / 100 - 90 * AppHost.canvas.getWidth() / 100 / 2, 50 * AppHost.canvas.getHeight() / 100 - 3 * AppHost.canvas.getHeight() / 100 / 2, width, 3 * AppHost.canvas.getHeight() / 100);
                // loadMaxStep is still 0 until a full update has counted the steps, and this check
                // keeps the fill's division from running then.
                if (loadMaxStep > 0)
                    gfx.fillRect(50 * AppHost.canvas.getWidth() / 100 - 90 * AppHost.canvas.getWidth() / 100 / 2, 50 * AppHost.canvas.getHeight() / 100 - 3 * AppHost.canvas.getHeight() / 100 / 2, width * loadCompleted / loadMaxStep, 3 * AppHost.canvas.getHeight() / 100);
            } else {
                Ui.fillBackground(gfx, 0);
                if (clearBackground)
                    Ui.fillBackground(gfx, 0x131848);
                Ui.drawBox(gfx, footerRect, 0xffffff, true);
                Ui.drawBox(gfx, tickerRect, 0xff0000, true);
                // Text 228 is drawn in the footer; the ticker box is drawn before it and moved
                // after.
                Ui.drawText(gfx, Ui.mainFont, 0, 228, footerRect, 17);
                // The red ticker slides right and wraps back to the start
                if (tickerRect.x >= Screen.fieldRect.right)
                    tickerRect.move(0, footerRect.y, true);
                else
                    tickerRect.move(10, 0, false);
            }
        } else
        if (stateFrames >= 1 && needsRedraw) {
            switch (GS) {
                case 0:
                    needsRedraw = false;
                    return;

                case 2:
                    Ui.fillBackground(gfx, 0xffffff);
                    gfx.drawImage(logoImage, 50 * AppHost.canvas.getWidth() / 100, 50 * AppHost.canvas.getHeight() / 100, 3);
                    needsRedraw = false;
                    return;

                case 3:
                    gfx.drawImage(splashImage, 50 * AppHost.canvas.getWidth() / 100, 50 * AppHost.canvas.getHeight() / 100, 3);
                    needsRedraw = false;
                    return;

                case 5:
                    if (!ready)
                        Match.render(gfx);
                    return;

                case 6:
                    if (mainMenuItems != null)
                        drawMenu(gfx, mainMenuItems, useAltMenu ? 0 : 1, 9);
                    return;

                case 8:
                case 10:
                    needsRedraw = false;
                    break;

                case 13:
                    // Draws the three setup labels, then the value of each row over it. The
                    // focused row's value is wrapped in << and >> while highlightSelection is on,
                    // and the others are padded with two spaces on each side.
                    drawMenu(gfx, setupMenuItems, 0, 9);
                    // Resources.textBuffer is shared, so it is emptied before each row is built.
                    Resources.textBuffer.setLength(0);
                    if (selectedIndex == 0 && highlightSelection) {
                        Resources.textBuffer.append("<< ");
                        Resources.textBuffer.append(Teams.teams[Session.homeTeam].name);
                        Resources.textBuffer.append(" >>");
                    } else {
                        Resources.textBuffer.append("  ");
                        Resources.textBuffer.append(Teams.teams[Session.homeTeam].name);
                        Resources.textBuffer.append("  ");
                    }
                    drawTextRow(gfx, 0, Resources.textBuffer, 8);
                    Resources.textBuffer.setLength(0);
                    if (selectedIndex == 1 && highlightSelection) {
                        Resources.textBuffer.append("<< ");
                        Resources.textBuffer.append(Teams.teams[Session.awayTeam].name);
                        Resources.textBuffer.append(" >>");
                    } else {
                        Resources.textBuffer.append("  ");
                        Resources.textBuffer.append(Teams.teams[Session.awayTeam].name);
                        Resources.textBuffer.append("  ");
                    }
                    drawTextRow(gfx, 1, Resources.textBuffer, 8);
                    Resources.textBuffer.setLength(0);
                    if (selectedIndex == 2 && highlightSelection) {
                        Resources.textBuffer.append("<< ");
                        Resources.textBuffer.append(Teams.optionNames[Session.option]);
                        Resources.textBuffer.append(" >>");
                    } else {
                        Resources.textBuffer.append("  ");
                        Resources.textBuffer.append(Teams.optionNames[Session.option]);
                        Resources.textBuffer.append("  ");
                    }
                    drawTextRow(gfx, 2, Resources.textBuffer, 8);
                    return;

                case 14:
                    Ui.fillBackground(gfx, 0x131848);
                    return;

                case 15:
                    Ui.fillBackground(gfx, 0x131848);
                    drawTitle(gfx, 9);
                    // The matchup screen shows the home name, label 95 and the away name on rows 0
                    // to 2.
                    drawTextRow(gfx, 0, Teams.teams[Session.homeTeam].name, 4);
                    drawRow(gfx, 1, 95, 1);
                    drawTextRow(gfx, 2, Teams.teams[Session.awayTeam].name, 8);
                    return;

                case 18:
                    needsRedraw = false;
                    // The background is filled only on the second frame; later redraws draw the
                    // page without clearing it.
                    if (stateFrames == 2)
                        Ui.fillBackground(gfx, 0x131848);
                    break;

                default:
                    return;
            }
            // textDirty is set when changeState lays out new text and is cleared after the first
            // drawPage that uses it.
            Ui.drawPage(gfx, 0xffffff, 17, textDirty);
            textDirty = false;
        }
    }

    /**
     * Only records the target; GS keeps its value until the end of the current update. Keys and
     * soft keys are cleared at once, so the press that queued the change is not read again by the
     * next state.
     */
    static final void queueState(int newState) {
        Ui.resetSoftKeys();
        nextState = newState;
        Ui.resetKeys();
        time = 0;
        stateFrames = 0;
    }

    /**
     * Applies a transition at once. It first frees what the old state GS held, then resets shared
     * counters, keys, soft keys and the menu selection, and then prepares the new state.
     * Re-entering the same state, as resumeGame does, runs both halves.
     */
    private static void changeState(int newState) {
        // Set first so that update's closing check agrees with the new GS and does not switch
        // again.
        nextState = newState;
        switch (GS) {
            // Leaving a state frees what it loaded. Leaving the match also releases it and
            // stores the session.
            case 2:
                if (nextState != 2)
                    logoImage = null;
                break;

            case 3:
                splashImage = null;
                AppHost.flush();
                break;

            case 5:
                releaseMatch();
                Session.store();
                break;

            default:
                break;
        }
        GS = newState;
        time = 0;
        stateFrames = 0;
        needsRedraw = false;
        // States 3, 13, 14, 15 and 18, and the menu through initMenu, set this back to false so
        // their own screen is drawn at once.
        ready = true;
        Ui.resetKeys();
        Ui.resetSoftKeys();
        // State 14 gets both soft key slots here because its update never sets soft keys;
        // softKeysSet is cleared afterwards without affecting them.
        if (newState == 14) {
            Ui.setSoftKey(64, 7);
            Ui.setSoftKey(64, 4);
        }
        softKeysSet = false;
        selectedIndex = 0;
        scrollOffset = 0;
        itemCount = 0;
        switch (GS) {
            case 0:
                resetLoadProgress();
                ready = true;
                needsRedraw = true;
                break;

            case 2:
                highlightSelection = false;
                itemCount = 1;
                // The logo state times its 3000-unit wait from this moment.
                stateStartTime = Clock.now();
                if (!softKeysSet) {
                    Ui.setSoftKey(64, 7);
                    Ui.setSoftKey(64, 4);
                    softKeysSet = true;
                }
                break;

            case 3:
                highlightSelection = false;
                itemCount = 1;
                // The splash image is loaded on entry and dropped by changeState when the state is
                // left.
                splashImage = Resources.loadImage(33);
                ready = false;
                needsRedraw = true;
                stateStartTime = Clock.now();
                break;

            case 5:
                ready = true;
                needsRedraw = false;
                // The counters are reset so the match's loading steps start from step 1.
                resetLoadProgress();
                break;

            case 6:
                initMenu();
                break;

            case 8:
                TextBank.load(3);
                // Text 0x104 is read while text bank 3 is loaded; the version line is appended to
                // the same buffer before the layout.
                Resources.appendText(0x104, Ui.textBuffer);
                TextBank.unload(3);
                Ui.textBuffer.append("| |Version ");
                Ui.textBuffer.append(SDKMIDlet.a("MIDlet-Version"));
                Ui.layoutText(menuFont, Ui.textArea, 0);
                Ui.setFooter(34);
                returnState = 6;
                textDirty = true;
                break;

            case 10:
                TextBank.load(2);
                // Text 259 is laid out while text bank 2 is loaded, and the bank is unloaded
                // afterwards.
                Ui.layoutTextId(259, menuFont, Ui.textArea, 0);
                textDirty = true;
                TextBank.unload(2);
                returnState = 6;
                Ui.setFooter(34);
                break;

            case 13:
                highlightSelection = true;
                itemCount = setupMenuItems.length;
                ready = false;
                needsRedraw = true;
                break;

            case 14:
                highlightSelection = false;
                itemCount = 1;
                ready = false;
                needsRedraw = true;
                textDirty = true;
                break;

            case 15:
                highlightSelection = false;
                // The session is stored each time the matchup screen is entered.
                itemCount = 5;
                ready = false;
                needsRedraw = true;
                Session.store();
                break;

            case 18:
                // The dialog text is laid out inside the text area, inset 10 pixels on every side.
                scratchRect.setBounds(10, 10, Ui.textArea.width - 20, Ui.textArea.height - 20);
                Ui.layoutTextId(dialogTextId, menuFont, scratchRect, 3);
                returnState = 6;
                textDirty = true;
                ready = false;
                needsRedraw = true;
                break;

            default:
                break;
        }
        Ui.holdTime = 0L;
        Ui.lastPressTime = 0L;
    }

    /**
     * Stores the dialog's text id and action for state 18, which reads them when the player
     * confirms or cancels.
     */
    private static void queueAction(int act, int subAct) {
        dialogTextId = act;
        dialogAction = subAct;
        queueState(18);
    }

    /**
     * Gameplay is stopped only when a match is running in state 5; other states only stop
     * redrawing.
     */
    static final void pauseGame() {
        paused = true;
        needsRedraw = false;
        if (GS == 5 && Gameplay.running) {
            Gameplay.stop();
            Screen.refresh();
        }
    }

    /**
     * During match loading this returns straight to the menu. During play it fakes soft key 120,
     * so the next update runs the usual exit path. Other states are re-entered to rebuild their
     * screen, except the main menu when menuMode is 0.
     */
    static final void resumeGame() {
        wasResumed = true;
        if (GS == 0 || GS == 5) {
            if (GS == 5) {
                // ready still being true in state 5 means the match is loading, so there is no
                // match to leave and the menu opens at once.
                if (ready) {
                    Session.setFlag(1, true);
                    changeState(6);
                } else {
                    Ui.softKeyPressed = true;
                    Ui.softKeyId = 120;
                }
            }
            needsRedraw = true;
        } else
        if (GS != 6 || menuMode != 0)
            changeState(GS);
        paused = false;
    }

    static final void requestExit() {
        needsRedraw = false;
        paused = false;
        quitRequested = true;
    }

    /**
     * Drops the layout rectangles and fonts. Only loading step 3 of state 0 rebuilds them, and the
     * drawing helpers read them.
     */
    static final void releaseResources() {
        footerRect = null;
        tickerRect = null;
        scratchRect = null;
        menuRects = null;
        titleFont = null;
        menuFont = null;
    }

    /**
     * Draws title text 9 in the title strip.
     */
    private static void drawTitle(Gfx gfx, int transform) {
        Ui.drawText(gfx, titleFont, 0xffffff, 9, menuRects[1], 3);
    }

    /**
     * Rows outside the visible window are skipped. For example, with scrollOffset 2 and rows 20
     * high, row 6 is drawn 80 pixels below menuRects[3].
     */
    private static void drawRow(Gfx gfx, int row, int textId, int anchor) {
        if (row < scrollOffset || row >= scrollOffset + visibleRows)
            return;
        scratchRect.setBounds(menuRects[3].x, menuRects[3].y + menuRects[3].height * (row - scrollOffset), menuRects[3].width, menuRects[3].height);
        int pixelColour = 0xffffff;
        if (selectedIndex == row && highlightSelection)
            pixelColour = 0xffff00;
        Ui.drawText(gfx, menuFont, pixelColour, textId, scratchRect, anchor | 2);
    }

    private static void drawTextRow(Gfx gfx, int row, TextBuffer text, int anchor) {
        // Same placement and colour rules as drawRow, but the text comes from a buffer.
        int length = text.length();
        if (row < scrollOffset || row >= scrollOffset + visibleRows)
            return;
        scratchRect.setBounds(menuRects[3].x, menuRects[3].y + menuRects[3].height * (row - scrollOffset), menuRects[3].width, menuRects[3].height);
        int pixelColour = 0xffffff;
        if (selectedIndex == row && highlightSelection)
            pixelColour = 0xffff00;
        Ui.drawBufferText(gfx, menuFont, pixelColour, text, 0, length, scratchRect, anchor | 2);
    }

    // 0: nothing, 1: soft key, 2: selection moved, 3: left/right, 4: fire
    private static int readInput() {
        int result = 0;
        // A soft key press outranks all other keys. Key codes in 0x1ef0f move or adjust the
        // selection, and those only in 0x1010 count as fire.
        if (Ui.softKeyPressed)
            result = 1;
        else
        if (Ui.keyEvent)
            if ((Ui.keyCodes & 0x1ef0f) != 0) {
                if ((Ui.gameKeys & 0x8002) != 0) {
                    // Forward movement stops at the last item. When the new index passes the
                    // bottom of the window, the window scrolls by one: with visibleRows 5 and
                    // scrollOffset 0, moving from 4 to 5 makes scrollOffset 1.
                    if (selectedIndex != itemCount - 1 && ++selectedIndex >= scrollOffset + visibleRows)
                        scrollOffset++;
                    // The result is 2 even when the selection was already at the end and did not
                    // move.
                    result = 2;
                } else
                if ((Ui.gameKeys & 0x201) != 0) {
                    // Backward movement stops at 0 and scrolls up when the index falls above the
                    // window.
                    if (selectedIndex != 0 && --selectedIndex < scrollOffset)
                        scrollOffset--;
                    result = 2;
                } else
                if ((Ui.gameKeys & 0x2008) != 0 || (Ui.gameKeys & 0x804) != 0)
                    result = 3;
            } else
            if ((Ui.keyCodes & 0x1010) != 0)
                result = 4;
        return result;
    }

    /**
     * Entries from firstItem on are drawn at rows k - firstItem; an entry of -1 is skipped but
     * keeps its row.
     */
    private static void drawMenu(Gfx gfx, int arr[], int firstItem, int titleTransform) {
        Ui.fillBackground(gfx, 0x131848);
        drawTitle(gfx, 9);
        for (int k = firstItem; k < arr.length; k++)
            if (arr[k] != -1)
                drawRow(gfx, k - firstItem, arr[k], 4);

    }

    /**
     * Rebuilds the five menu entries on each entry to the menu. With flag 98304 set, all five
     * show, and entry 0 becomes 28 when flags 32768 and 65536 are set, 27 when only 32768 is set,
     * and 26 otherwise. Without that flag only entries 1 to 4 show.
     */
    static final void initMenu() {
        mainMenuItems = new int[5];
        for (int i = 0; i < 5; i++)
            mainMenuItems[i] = -1;

        mainMenuItems[0] = 0;
        mainMenuItems[1] = 29;
        mainMenuItems[2] = 32;
        mainMenuItems[3] = 31;
        mainMenuItems[4] = 42;
        highlightSelection = true;
        if (Session.hasFlag(98304)) {
            itemCount = mainMenuItems.length;
            useAltMenu = true;
            if (Session.hasFlag(32768)) {
                if (Session.hasFlag(65536))
                    mainMenuItems[0] = 28;
                else
                    mainMenuItems[0] = 27;
            } else {
                mainMenuItems[0] = 26;
            }
        } else {
            itemCount = mainMenuItems.length - 1;
            useAltMenu = false;
        }
        ready = false;
        needsRedraw = true;
        AppHost.flush();
    }

    /**
     * Flag 65536 survives only when flag 1 is set, as on the soft key exit from a match.
     */
    private static void releaseMatch() {
        Match.release();
        AppHost.flush();
        if (!Session.hasFlag(1))
            Session.setFlag(65536, false);
        matchReleased = true;
    }

    // Steps both team indices with wrap-around until they differ
    private static void cycleTeams(int homeStep, int awayStep) {
        // Needs at least two teams, or the loop never ends. For example, with four teams, home 3,
        // away 0 and step (1, 0), home wraps to 0, which equals away, so it steps again to 1.
        do {
            if ((Session.homeTeam += homeStep) == Teams.teams.length)
                Session.homeTeam = 0;
            else
            if (Session.homeTeam < 0)
                Session.homeTeam = Teams.teams.length - 1;
            if ((Session.awayTeam += awayStep) == Teams.teams.length)
                Session.awayTeam = 0;
            else
            if (Session.awayTeam < 0)
                Session.awayTeam = Teams.teams.length - 1;
        } while (Session.homeTeam == Session.awayTeam);
    }

    static final boolean isValidIndex(int index) {
        // Accepts indices 0 to 21.
        if (index < 22 && index >= 0)
            return true;
        else
            return false;
    }

    static final int distanceSquared(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // A difference above 46340 on one axis makes the product overflow int.
        return dx * dx + dy * dy;
    }

    /**
     * Each branch shifts the value right by an even count 2k so the index falls below 256, then
     * shifts the entry by k - 4, since the square root of v equals that of v >> 2k times 2 to the
     * k. For example, 1,000,000 uses index 244 and returns lookupTable[244] << 2. Negative input
     * returns -1.
     */
    static final int approxSqrt(int value) {
        if (value >= 65536) {
            if (value >= 16777216) {
                if (value >= 268435456) {
                    if (value >= 0x40000000)
                        return lookupTable[value >> 24] << 8;
                    else
                        return lookupTable[value >> 22] << 7;
                }
                if (value >= 67108864)
                    return lookupTable[value >> 20] << 6;
                else
                    return lookupTable[value >> 18] << 5;
            }
            if (value >= 1048576) {
                if (value >= 4194304)
                    return lookupTable[value >> 16] << 4;
                else
                    return lookupTable[value >> 14] << 3;
            }
            if (value >= 262144)
                return lookupTable[value >> 12] << 2;
            else
                return lookupTable[value >> 10] << 1;
        }
        if (value >= 256) {
            if (value >= 4096) {
                if (value >= 16384)
                    return lookupTable[value >> 8];
                else
                    return lookupTable[value >> 6] >> 1;
            }
            if (value >= 1024)
                return lookupTable[value >> 4] >> 2;
            else
                return lookupTable[value >> 2] >> 3;
        }
        if (value >= 0)
            return lookupTable[value] >> 4;
        else
            return -1;
    }

    static final int lookupDirection(int dx, int dy, boolean useSquared) {
        int absDx = dx;
        if (dx < 0)
            absDx = -absDx;
        int absDy = dy;
        if (dy < 0)
            absDy = -absDy;
        // rowOffset is 0 for dx >= 0 and dy <= 0, 1 for dx >= 0 and dy > 0, 2 for dx < 0 and dy >
        // 0, and 3 for dx < 0 and dy <= 0.
        int rowOffset = 0;
        int colOffset = 0;
        if (dy > 0)
            rowOffset++;
        if (dx < 0)
            rowOffset = 3 - rowOffset;
        // colOffset is 0 when absDx is more than twice absDy, 1 when it is more than half absDy,
        // and 2 otherwise.
        if (absDx > absDy << 1)
            colOffset = 0;
        else
        if (absDx > absDy / 2)
            colOffset = 1;
        else
            colOffset = 2;
        // Indexes 12 entries; for example, dx -5 and dy 2 give row 2 and column 0, so entry 6.
        return directionTable[rowOffset * 3 + colOffset];
    }

    private static void resetLoadProgress() {
        loadCompleted = 0;
        loadTarget = 0;
        loadStepIndex = 0;
        loadMaxStep = 0;
    }

    // Lets exactly one not yet completed loading step run per frame
    static final boolean tryLoadStep() {
        // With loadCompleted 1 and loadTarget 2, the first call only moves the index to 1 and the
        // second runs step 2. Every later call in the same update returns false.
        if (loadStepIndex == loadCompleted && loadCompleted < loadTarget) {
            loadCompleted++;
            loadStepIndex++;
            return true;
        }
        loadStepIndex++;
        return false;
    }

    static final void failLoadStep() {
        // Undoes the count of the step that just threw. finishLoadStep then sees loadCompleted
        // below loadTarget, keeps the target, and the same step runs again on the next update.
        loadCompleted--;
    }

    private static void finishLoadStep() {
        // Records the number of steps counted in the last update as the progress total, then
        // restarts counting. The target rises by one only if every step allowed so far has
        // succeeded.
        if (loadStepIndex > loadMaxStep)
            loadMaxStep = loadStepIndex;
        loadStepIndex = 0;
        if (loadCompleted == loadTarget) {
            loadTarget++;
        } else {
            System.err.println("Last loading update failed");
        }
    }
}
