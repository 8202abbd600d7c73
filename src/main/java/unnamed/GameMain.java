/*
 * Drives the whole application as one static state machine: update advances the current state once
 * per frame, draw paints it, and both switch on the same integer state. States change in two ways.
 * setState only queues pendingState, which update applies at the end of its pass through
 * changeState. changeState runs the old state's exit work and the new state's entry work at once.
 * Loading in states 0 and 5 is spread over many frames by startLoadPass, tryLoadStep and
 * failLoadStep, one more step per update, while draw shows progress. Menu screens share one
 * cursor, scroll and row layout; table-driven math helpers sit at the end.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.DataInputStream;

public final class GameMain {

    // Game states: 0 = loading, 5 = match, 6 = main menu, 18 = text box with a pending choice
    static boolean paused;
    static boolean exiting;
    static int state;
    /**
     * State queued by setState. At the end of each pass, update calls changeState if it differs
     * from state, so a state set mid-update takes effect only after the current case has finished.
     */
    private static int pendingState;
    /**
     * Number of update passes spent in the current state, reset to 0 by setState and changeState
     * and capped at 100. State 14 waits for it to exceed 5, and state 18 reacts to the values 1
     * and 2 for its first paints.
     */
    private static int stateTicks;
    /**
     * Milliseconds added from the elapsed argument since the last state change.
     */
    private static int stateTimer;
    /**
     * When false, draw skips the per-state painting. Several states clear it after one paint so
     * that a static screen is drawn only once.
     */
    static boolean needsRedraw;
    /**
     * Set by resume for the text screens so the next update forces one more repaint.
     */
    private static boolean repaintPending;
    /**
     * While true, draw takes the loading path instead of the per-state painting. changeState sets
     * it on every entry, and each state clears it either in its entry code or on its first update.
     */
    private static boolean transitioning;
    /**
     * titleBar is one text line high along the bottom of the content area; progressBar is a
     * 20-pixel block on the same row that draw moves along it while a state is transitioning.
     */
    private static Rect titleBar, progressBar;
    /**
     * Lets the transitioning draw path paint the header first; state 6 sets it while a Cutscene is
     * current.
     */
    private static boolean drawSplash;
    /**
     * Scratch rectangle reused for every menu row drawn, and by entry code as the text box area.
     */
    static Rect screenLayer;
    /**
     * State that text screens 8 and 10 return to on the back key; entry code for 8, 10 and 18 sets
     * it to 6.
     */
    private static int returnState;
    /**
     * Passed to HudDisplay.drawTextBox on the first paint after entry and then cleared, so that
     * argument is true only once per entry.
     */
    private static boolean hintPending;

    /**
     * Guards the one-time soft key setup inside update. changeState and resetMenuCursor clear it
     * so the keys are set again for the new screen.
     */
    private static boolean menuInit;
    /**
     * Clock time at entry to states 2 and 3, each of which moves on 3000 ms later.
     */
    private static long stateStartTime;

    // Menu layout
    // 0=whole area, 1=header box, 2=menu list area, 3=one list row
    private static Rect[] layoutRects;
    private static BitmapFont menuHeaderFont;
    private static BitmapFont fontDefault;
    /**
     * Index of the highlighted row, kept between 0 and menuCount - 1 by readInputAction.
     */
    private static int menuCursor;
    /**
     * Index of the first visible row. readInputAction moves it so menuCursor always stays within
     * visibleRows rows of it.
     */
    private static int menuScroll;
    /**
     * Number of selectable rows, set by each state's entry code.
     */
    private static int menuCount;
    /**
     * How many list rows fit in layoutRects[2]; computed once during loading.
     */
    private static int visibleRows;
    /**
     * Enables the yellow highlight of the cursor row in drawMenuItem.
     */
    private static boolean hasCursorSelection;

    /**
     * Full-screen image shared by states 3, 14 and 16. It is loaded on entry and released on
     * leaving state 3 or once a match is playing.
     */
    private static Frame splashImage;

    /**
     * Built during loading from resource 10, with white as its colour argument.
     */
    static BitmapFont matchFont;
    /**
     * 34 tables read from resource 62 during loading and handed out to other classes.
     */
    private static int[][] dataTables = new int[0x22][];
    /**
     * Image drawn at the top centre by drawHeader. loadImages loads it, and entry to state 14
     * takes it from ResourceLoader.headerFrame.
     */
    private static Frame headerImage;
    /**
     * Resource id of the image picked at random on entry to state 14.
     */
    private static int splashId;

    /**
     * (width << 6 << 8) / 512 equals width * 32; e.g. a 176-pixel wide area gives 5632.
     */
    static int screenScaleX = (PlayScreen.viewRect.width << 6 << 8) / 512;
    static int screenScaleY = (PlayScreen.viewRect.height << 6 << 8) / 512;
    /**
     * 100 * w / 100 is w itself, so screenWidth is the screen width, and screenHeight is 15 pixels
     * less than the screen height.
     */
    static final int screenWidth = (100 * GameEngine.screen.getWidth()) / 100;
    static final int rightPanelX = screenWidth - 41;
    static final int screenHeight = ((100 * GameEngine.screen.getHeight()) / 100) - 15;
    /**
     * Four pixels below screenHeight, which is 11 pixels above the screen's bottom edge.
     */
    static final int bottomPanelY = screenHeight + 4;

    /**
     * Both subtract 9: maxTileX from the right edge of screenArea and maxTileY from its height.
     */
    static int maxTileX = PlayScreen.viewRect.right - 9;
    static int maxTileY = PlayScreen.viewRect.height - 9;
    /**
     * Set by resume. While it is true, state-0 loading repaints its black background every frame
     * and state-5 loading draws the splash image.
     */
    static boolean resumed = false;
    /**
     * Set only by the last state-0 loading step; update leaves state 0 only after that.
     */
    private static boolean assetsLoaded = false;
    /**
     * Temporaries used by the loading steps. dataStream stays open across several update passes.
     */
    private static byte[] tempBytes;
    private static DataInputStream dataStream;
    private static int tmpShort;

    static final void reset() {
        // screenLayer must exist before the state-0 layout step calls set on it, which is why it
        // is created here. changeState(0) zeroes the load counters so loading begins at its first
        // step.
        paused = false;
        exiting = false;
        screenLayer = new Rect();
        changeState(0);
    }

    // main state machine update
    static final void update(long elapsed) {
        // Remembered so that stateTicks only grows on passes that did not switch state.
        int prevState = state;
        stateSwitch:
        switch (state) {
        case 0:
            // Each pass through state 0 starts a new load pass. tryLoadStep then lets exactly one
            // not-yet-completed step run, so the chain below executes one step per frame and the
            // other steps only advance loadCounter.
            startLoadPass();
            // Not gated by tryLoadStep, so this runs on every loading pass. textFont and
            // headerFont must be ready before the steps below read them.
            HudDisplay.init();
            if (tryLoadStep()) {
                try {
                    titleBar = new Rect();
                    // titleBar spans the content width, one text line tall, at the bottom of
                    // contentArea. progressBar starts at x 0 on the same row and is 20 pixels
                    // wide.
                    titleBar.set(PlayScreen.tempRect1.x, PlayScreen.tempRect1.bottom - HudDisplay.textFont.getHeight(), PlayScreen.tempRect1.width, HudDisplay.textFont.getHeight());
                    progressBar = new Rect();
                    progressBar.set(0, titleBar.y, 20, titleBar.height);
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2785");
                    // On failure the completed-step count is rolled back. The next pass then
                    // prints a warning and retries this same step instead of moving on.
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    new SoundPlayer();
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2795");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    // The layout starts 30 pixels below contentArea's top, but its height is only
                    // 5 pixels less than contentArea's.
                    screenLayer.set(PlayScreen.tempRect1.x, PlayScreen.tempRect1.y + 30, PlayScreen.tempRect1.width, PlayScreen.tempRect1.height - 5);
                    menuHeaderFont = HudDisplay.headerFont;
                    fontDefault = HudDisplay.textFont;
                    layoutRects = new Rect[6];
                    for (int idx = 0; idx < layoutRects.length; idx++) {
                        layoutRects[idx] = new Rect();
                    }
                    layoutRects[0].set(screenLayer);
                    // Header row: one header-font line at the top of the layout.
                    layoutRects[1].set(layoutRects[0].x, layoutRects[0].y, layoutRects[0].width, menuHeaderFont.getHeight());
                    // List area: starts 4% of the screen height below the header and takes the
                    // remaining height minus that gap and Metrics.bottomMargin.
                    layoutRects[2].set(layoutRects[1].x, layoutRects[1].bottom + (4 * GameEngine.screen.getHeight()) / 100, layoutRects[1].width, layoutRects[0].height - (layoutRects[1].height + (4 * GameEngine.screen.getHeight()) / 100 + Metrics.bottomMargin));
                    // One list row, inset on each side by 10 pixels plus 2% of the screen width
                    // (the << 1 doubles the inset for the width). It is one text line plus 1% of
                    // the screen height tall.
                    layoutRects[3].set(layoutRects[2].x + 10 + (2 * GameEngine.screen.getWidth() / 100), layoutRects[2].y, layoutRects[2].width - ((10 + (2 * GameEngine.screen.getWidth()) / 100) << 1), fontDefault.getHeight() + (1 * GameEngine.screen.getHeight() / 100));
                    // Integer division drops a partial row; e.g. a 120-pixel list area with
                    // 17-pixel rows gives 7 visible rows.
                    visibleRows = layoutRects[2].height / layoutRects[3].height;
                    menuCursor = 0;
                    menuScroll = 0;
                    menuCount = 0;
                    hasCursorSelection = false;
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2813");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    // The stream stays open across this step and the next two, which continue
                    // reading where this one stopped, so these three steps must keep their order.
                    dataStream = ResourceLoader.openStream(62);
                    // Tables 0-14 hold unsigned bytes, 15 signed bytes, 16-27 shorts, the rest ints
                    for (int idx = 0; idx < dataTables.length; idx++) {
                        // Every table is prefixed by a short element count.
                        tmpShort = dataStream.readShort();
                        dataTables[idx] = new int[tmpShort];
                        for (int idx2 = 0; idx2 < tmpShort; idx2++) {
                            if (idx <= 0x0E) {
                                dataTables[idx][idx2] = dataStream.readUnsignedByte();
                            } else if (idx <= 0x0F) {
                                dataTables[idx][idx2] = dataStream.readByte();
                            } else if (idx <= 0x1B) {
                                dataTables[idx][idx2] = dataStream.readShort();
                            } else {
                                dataTables[idx][idx2] = dataStream.readInt();
                            }
                        }
                    }
                    // The first two tables feed squareRoot and computeDirection below.
                    sqrtTable = dataTables[0];
                    angleTable = dataTables[1];
                    directionZ = dataTables[0x11];
                    directionX = dataTables[0x12];
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2851");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    PlayState.runAnims = dataTables[2];
                    PlayState.standAnims = dataTables[3];
                    PlayState.hitAnims = dataTables[5];
                    PlayState.actionAnims = dataTables[6];
                    PlayState.grappleAnims = dataTables[7];
                    PlayState.clashAnims = dataTables[8];
                    PlayState.gestureAnims = dataTables[10];
                    PlayState.sidestepAnims = dataTables[11];
                    PlayState.turnAnims = dataTables[12];
                    PlayState.playerTargets = dataTables[13];
                    PlayState.pushAnims = dataTables[14];
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2871");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    Config.signedByteTable = dataTables[0x0F];
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2875");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    BattleScreen.arrowOffsets = dataTables[0x10];
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2885");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    Unit.speeds = dataTables[0x13];
                    Unit.weights = dataTables[0x14];
                    Unit.sizes = dataTables[0x15];
                    Unit.ratingFactors = dataTables[0x16];
                    Unit.ratingFactorsAlt = dataTables[0x17];
                    Unit.throwRanges = dataTables[0x1B];
                    Unit.offsetX = dataTables[0x1C];
                    Unit.offsetZ = dataTables[0x1D];
                    Unit.dirDX = dataTables[0x1E];
                    Unit.dirDY = dataTables[0x1F];
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2907");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    AnimPlayer.dirSpeedX = dataTables[0x20];
                    AnimPlayer.dirSpeedZ = dataTables[0x21];
                    // Reads every AnimPlayer.scripts entry except the last, each again as a count
                    // followed by that many shorts.
                    for (int idx = 0; idx < AnimPlayer.scripts.length - 1; idx++) {
                        tmpShort = dataStream.readShort();
                        AnimPlayer.scripts[idx] = new short[tmpShort];
                        for (int idx2 = 0; idx2 < tmpShort; idx2++) {
                            AnimPlayer.scripts[idx][idx2] = dataStream.readShort();
                        }
                    }
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2927");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    // Raw byte blocks, each preceded by its length, go into arrays BattleScreen.arrowheads
                    // already holds. This is the last read from resource 62, so the stream is
                    // closed here.
                    for (int idx = 0; idx < BattleScreen.arrowheads.length; idx++) {
                        tmpShort = dataStream.readShort();
                        dataStream.readFully(BattleScreen.arrowheads[idx], 0, tmpShort);
                    }
                    dataStream.close();
                    dataStream = null;
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2940");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    dataStream = ResourceLoader.openStream(17);
                    int offset = 0;
                    // Record where each clip starts and how long it is, skipping its data
                    for (int idx = 0; idx < 6; idx++) {
                        // Each offset points past the clip's 2-byte length prefix, and lengths are
                        // counted in 8-byte units. E.g. lengths of 40 and 24 bytes give offsets 2
                        // and 44 and lengths 5 and 3.
                        offset += 2;
                        BattleScreen.stageOffsets[idx] = offset;
                        tmpShort = dataStream.readShort();
                        BattleScreen.stageRuleCounts[idx] = tmpShort / 8;
                        offset += tmpShort;
                        dataStream.skipBytes(tmpShort);
                    }
                    dataStream.close();
                    dataStream = null;
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2966");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    GameEngine.yieldFrame();
                    tempBytes = ResourceLoader.readBytes(10);
                    matchFont = new BitmapFont(0xFFFFFF, tempBytes);
                    tempBytes = null;
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2977");
                    failLoadStep();
                }
            }
            // These four calls are not gated by tryLoadStep, so they run on every pass through
            // state 0 and are not counted as steps.
            PlayCalculator.loadGameData();
            GameSettings.init();
            PlayState.loadPlayData();
            PlayState.loadFormationData();
            if (tryLoadStep()) {
                try {
                    Ai.init();
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2991");
                    failLoadStep();
                }
            }
            if (tryLoadStep()) {
                try {
                    logoImage = ResourceLoader.loadFrame(29);
                    // Only this final step sets assetsLoaded, so state 0 is left only after every
                    // step has succeeded.
                    assetsLoaded = true;
                    GameEngine.yieldFrame();
                } catch (Exception ex) {
                    System.err.println("Loading error: NFL06App.java Line: 2997");
                    failLoadStep();
                }
            }
            if (assetsLoaded) {
                drawSplash = false;
                changeState(1);
            }
            break;
        case 1:
            // The first prompt after loading uses bit 4 of GameSettings.flags, the same bit the
            // options submenu later toggles. Soft key 62 sets it and 64 clears it; any other input
            // keeps waiting.
            if (HudDisplay.pressedSoftKey == 62) {
                GameSettings.flags |= 4;
            } else {
                if (HudDisplay.pressedSoftKey != 64) {
                    break;
                }
                if ((GameSettings.flags & 4) != 0) {
                    GameSettings.flags ^= 4;
                }
            }
            setState(2);
            needsRedraw = false;
            break;
        case 2:
            // The first update after entry only clears transitioning, so the 3000 ms check starts
            // with the second pass.
            if (transitioning) {
                transitioning = false;
            } else {
                int elapsedMs = (int) (Clock.now() - stateStartTime);
                if (elapsedMs > 3000) {
                    HudDisplay.resetInput();
                    setState(3);
                }
            }
            needsRedraw = true;
            break;
        case 3:
            {
                // State 3 shows splashImage with PlayState.randomNonNegative running each frame, then
                // goes straight to the main menu after 3000 ms. Leaving state 3 in changeState
                // loads the images the menus draw.
                int elapsedMs = (int) (Clock.now() - stateStartTime);
                if (elapsedMs > 3000) {
                    HudDisplay.resetInput();
                    changeState(6);
                    break;
                }
                PlayState.randomNonNegative();
                break;
            }
        case 5:
            {
                // Once loading has finished, the match runs in this branch; while transitioning is
                // still true, the code further down performs the match loading steps instead.
                if (!transitioning) {
                    splashImage = null;
                    if (!menuInit) {
                        HudDisplay.setSoftKey(1, 2);
                        menuInit = true;
                    }
                    PlayScreen2.update(Clock.now());
                    // When the play ends, seasonStatus picks the next screen: 0 the main menu, 1 and 3
                    // the standings, 5 the matchup screen, and 2, 4 and 7 a season-result screen with
                    // their own text ids.
                    if (PlayScreen2.exitRequested) {
                        switch (GameSettings.seasonStatus) {
                        case 0:
                            setState(6);
                            break;
                        case 1:
                        case 3:
                            setState(17);
                            break;
                        case 2:
                            showSeasonResult(87);
                            break;
                        case 4:
                            showSeasonResult(86);
                            break;
                        case 5:
                            setState(15);
                            break;
                        case 7:
                            showSeasonResult(89);
                            PlayCalculator.beginGame();
                            // 98304 is 32768 | 65536, the two flags initMenu checks when choosing
                            // the continue entry.
                            GameSettings.setFlag(98304, false);
                            GameSettings.commit();
                            break;
                        default:
                            break;
                        }
                        break;
                    }
                    // Soft key 1 quits the match; resume also fakes this key when it interrupts a
                    // running match.
                    if (HudDisplay.softKeyPressed && HudDisplay.pressedSoftKey == 1) {
                        if (PlayState.pickingReceiver) {
                            PlayState.exitPlayMode();
                        }
                        PlayScreen.resetHud();
                        if (PlayState.pickingReceiver) {
                            PlayState.exitPlayMode();
                            PlayScreen.resetHud();
                        }
                        // Bit 1 tells leaveMenu, which runs when state 5 is left, to keep bit
                        // 65536 that the loading steps set. initMenu then offers entry 28 instead
                        // of 27.
                        GameSettings.setFlag(1, true);
                        setState(6);
                    }
                    break;
                }
                // Match loading works like state 0: one step per update while transitioning stays
                // true. The last step clears transitioning, which switches this case to the
                // playing branch above.
                startLoadPass();
                if (tryLoadStep()) {
                    try {
                        SoundPlayer.play(24);
                        GameEngine.yieldFrame();
                    } catch (Exception ex) {
                        System.err.println("Loading error: NFL06App.java Line: 5089");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        // Menu and splash images are released before the match data loads;
                        // loadImages restores cursorImage and headerImage when the match is left.
                        logoImage = null;
                        cursorImage = null;
                        headerImage = null;
                        GameEngine.yieldFrame();
                        GameEngine.yieldFrame();
                    } catch (Exception ex) {
                        System.err.println("Loading error: NFL06App.java Line: 5093");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        PlayState.resetState();
                        GameEngine.yieldFrame();
                    } catch (Exception ex) {
                        System.err.println("Loading error: NFL06App.java Line: 5101");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        GameEngine.yieldFrame();
                    } catch (Exception ex) {
                        System.err.println("Loading error: NFL06App.java Line: 5104");
                        failLoadStep();
                    }
                }
                // PlayScreen2.loadResources is not gated, so it runs on every loading pass of state 5.
                PlayScreen2.loadResources();
                if (tryLoadStep()) {
                    try {
                        GameSettings.setFlag(65536, true);
                        GameEngine.yieldFrame();
                    } catch (Exception ex) {
                        System.err.println("Loading error: NFL06App.java Line: 5110");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        GameSettings.commit();
                        GameEngine.yieldFrame();
                    } catch (Exception ex) {
                        System.err.println("Loading error: NFL06App.java Line: 5114");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        GameSettings.apply();
                        GameEngine.yieldFrame();
                    } catch (Exception ex) {
                        System.err.println("Loading error: NFL06App.java Line: 5118");
                        failLoadStep();
                    }
                }
                if (tryLoadStep()) {
                    try {
                        transitioning = false;
                        needsRedraw = true;
                        GameEngine.yieldFrame();
                    } catch (Exception ex) {
                        System.err.println("Loading error: NFL06App.java Line: 5124");
                        failLoadStep();
                    }
                }
                break;
            }
        case 6:
            // While a Cutscene is current, the menu is not handled. canContinue is cleared so
            // that, once the cutscene is gone, leaveMenu runs once to reload the menu images.
            if (Cutscene.current != null) {
                transitioning = true;
                needsRedraw = false;
                drawSplash = true;
                canContinue = false;
                break;
            }
            if (!canContinue) {
                leaveMenu();
            }
            transitioning = false;
            needsRedraw = true;
            drawSplash = false;
            if (!menuInit) {
                // The first soft key depends on menuMode: 33 in the main menu, 47 in a submenu.
                HudDisplay.setSoftKey((menuMode == 0) ? 33 : 47, 7);
                HudDisplay.setSoftKey(22, 4);
                menuInit = true;
            }
            // fadeAlpha moves in steps of 49 between 0 and 294. Rising while fadeOut is false
            // slides the main list in; falling while it is true slides it out and the submenu list
            // in. Six steps up from 0 reach 294, and six steps down return exactly to 0.
            if (!fadeOut && fadeAlpha < 255) {
                fadeAlpha += 49;
            } else if (fadeOut && fadeAlpha > 0) {
                fadeAlpha -= 49;
            }
            switch (readInputAction()) {
            case 0:
            case 2:
            case 3:
                needsRedraw = true;
                break;
            case 1:
                // Soft key 33 asks for confirmation through text box 12; confirming with
                // pendingArg2 0 creates a Cutscene.
                if (HudDisplay.pressedSoftKey == 33) {
                    setPendingState(12, 0);
                    break;
                }
                // Soft key 47 from either submenu restores the main menu, with the cursor on its
                // first entry and the list fading back in.
                if (HudDisplay.pressedSoftKey == 47) {
                    switch (menuMode) {
                    case 30:
                    case 34:
                        fadeOut = false;
                        menuInit = false;
                        // menuCount leaves out the first entry when there is no saved game to
                        // continue.
                        menuCount = hasContinue ? menuIds.length : (menuIds.length - 1);
                        menuCursor = 0;
                        menuScroll = 0;
                        while (menuCursor >= menuScroll + visibleRows) {
                            menuScroll++;
                        }
                        menuMode = 0;
                        savedCursor = 0;
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // any other soft key selects the highlighted entry
            case 4:
                switch (menuMode) {
                case 30:
                    // In submenu 30 the entries come from menuItemIds, which openMainMenu sets to
                    // defaultMenuIds; each id leads to its own state. Id 40 first asks for
                    // confirmation with pendingArg2 3.
                    switch (menuItemIds[menuCursor]) {
                    case 39:
                        setState(11);
                        break;
                    case 40:
                        setPendingState(61, 3);
                        break;
                    case 48:
                        setState(12);
                        break;
                    case 49:
                        setState(9);
                        break;
                    case 50:
                        setState(10);
                        break;
                    default:
                        break;
                    }
                    break;
                case 34:
                    // Ids 35 and 36 are the two labels of the bit-4 setting. After the bit is
                    // toggled, every 35 is swapped to 36 and back so the label matches the new
                    // value, and the options are saved.
                    switch (submenuIds[menuCursor]) {
                    case 35:
                    case 36:
                        GameSettings.flags ^= 0x4;
                        for (int idx = 0; idx < submenuIds.length; idx++) {
                            if (submenuIds[idx] == 35) {
                                submenuIds[idx] = 36;
                            } else if (submenuIds[idx] == 36) {
                                submenuIds[idx] = 35;
                            }
                        }
                        if (GameSettings.hasFlag(4)) {
                            SoundPlayer.play(28);
                        } else if (SoundPlayer.current != null) {
                            SoundPlayer.current.stop();
                        }
                        GameSettings.saveOptions();
                        break;
                    case 307:
                        GameSettings.flags ^= 0x8;
                        GameSettings.saveOptions();
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    // When the continue entry is hidden, the cursor is one less than its menuIds
                    // index; e.g. with no saved game, cursor 0 selects menuIds[1], id 29.
                    switch (menuIds[menuCursor + (hasContinue ? 0 : 1)]) {
                    case 26:
                    case 28:
                        GameSettings.resumeMatch();
                        BattleScreen.restorePending = true;
                        setState(14);
                        break;
                    case 27:
                        setState(15);
                        break;
                    case 29:
                        // With a saved game, ids 29 and 31 ask for confirmation first (pendingArg2
                        // 1 and 2), because state 18 resets or restarts the season when confirmed.
                        if (hasContinue) {
                            setPendingState(99, 1);
                            break;
                        }
                        setState(13);
                        break;
                    case 30:
                        openMainMenu();
                        break;
                    case 31:
                        if (hasContinue) {
                            setPendingState(99, 2);
                            break;
                        }
                        PlayCalculator.startSeason();
                        setState(15);
                        break;
                    case 34:
                        openSubmenu();
                        break;
                    case 41:
                        setState(8);
                        break;
                    default:
                        break;
                    }
                    break;
                }
                break;
            default:
                break;
            }
            needsRedraw = true;
            break;
        case 8:
        case 10:
            // Text screens 8 and 10: the first update only clears transitioning and requests a
            // paint. After that, updateTextBox reports whether the box needs repainting, and soft
            // key 47 returns to returnState.
            if (transitioning) {
                transitioning = false;
                needsRedraw = true;
                break;
            }
            if (!menuInit) {
                HudDisplay.setSoftKey(47, 7);
                menuInit = true;
            }
            needsRedraw = HudDisplay.updateTextBox(100);
            if (readInputAction() == 1 && HudDisplay.pressedSoftKey == 47) {
                setState(returnState);
            }
            if (repaintPending) {
                needsRedraw = true;
                repaintPending = false;
            }
            break;
        case 12:
            if (!menuInit) {
                HudDisplay.setSoftKey(47, 2);
                HudDisplay.setSoftKey(0x6B, 4);
                menuInit = true;
            }
            switch (readInputAction()) {
            case 1:
                // Soft key 0x6B opens the detail screen (state 20) for the item under the cursor
                // and saves cursor and scroll in savedRow and savedScroll; changeState restores them
                // when state 12 is entered again. Any other soft key clears them and returns to
                // the menu.
                if (HudDisplay.pressedSoftKey != 0x6B) {
                    savedScroll = 0;
                    savedRow = 0;
                    setState(6);
                    break;
                }
                // selectedIndex is written by draw, which maps the cursor row to an item index
                // while it paints, so it reflects the last painted frame.
                selectedPlayer = PlayCalculator.slots[0][selectedIndex];
                setState(20);
                savedRow = menuCursor;
                savedScroll = menuScroll;
                break;
            case 2:
            case 3:
                needsRedraw = true;
                break;
            case 4:
                {
                    // Move the selected item up past the items of the same position
                    int selIdx = selectedIndex;
                    int selectedKey = PlayCalculator.positionGroups[PlayCalculator.slots[0][selIdx].role];
                    selIdx--;
                    // Each swap moves the selected item one slot up and the cursor one row up. It
                    // stops at an item of another position or at index 0; e.g. same-position items
                    // at 3, 4 and 5 with 5 selected end with it at 3 and the cursor two rows
                    // higher.
                    for (; selIdx >= 0 && PlayCalculator.positionGroups[PlayCalculator.slots[0][selIdx].role] == selectedKey; selIdx--) {
                        PlayEntry swapItem = PlayCalculator.slots[0][selIdx];
                        PlayCalculator.slots[0][selIdx] = PlayCalculator.slots[0][selIdx + 1];
                        PlayCalculator.slots[0][selIdx + 1] = swapItem;
                        if (--menuCursor < menuScroll) {
                            menuScroll--;
                        }
                    }
                    needsRedraw = true;
                    break;
                }
            default:
                break;
            }
            break;
        case 13:
            if (!menuInit) {
                HudDisplay.setSoftKey(47, 2);
                HudDisplay.setSoftKey(22, 4);
                menuInit = true;
            }
            switch (readInputAction()) {
            case 1:
                // Soft key 22 and the select key both fall through to the match setup below. Any
                // other soft key keeps the away team, loads both rosters and returns to the menu.
                if (HudDisplay.pressedSoftKey != 22) {
                    GameSettings.setPair(GameSettings.homeTeam, -1);
                    PlayCalculator.loadRosters();
                    setState(6);
                    break stateSwitch;
                }
                break;
            case 2:
                needsRedraw = true;
                break stateSwitch;
            case 3:
                // Left and right change the setting of the row under the cursor, chosen by that
                // row's buttonIds entry; one group of direction bits steps forward and the other
                // steps back.
                if ((HudDisplay.directionKeys & 0x2008) != 0) {
                    switch (buttonIds[menuCursor]) {
                    case 81:
                        moveSelection(1, 0);
                        break;
                    case 82:
                        moveSelection(0, 1);
                        break;
                    case 304:
                        // seasonMode cycles 0 to 2; mode 1 sets playoffFormat 0 and mode 2 sets it
                        // to 1. Reaching mode 0 with equal teams moves the away team, because
                        // moveSelection refuses equal teams only in mode 0.
                        GameSettings.seasonMode++;
                        if (GameSettings.seasonMode > 2) {
                            GameSettings.seasonMode = 0;
                            if (GameSettings.homeTeam == GameSettings.awayTeam) {
                                moveSelection(0, 1);
                            }
                        }
                        if (GameSettings.seasonMode == 1) {
                            GameSettings.playoffFormat = 0;
                        }
                        if (GameSettings.seasonMode == 2) {
                            GameSettings.playoffFormat = 0x1;
                        }
                        break;
                    case 305:
                        // gameLength cycles through 0, 1 and 2, wrapping in both directions.
                        GameSettings.gameLength++;
                        GameSettings.gameLength %= 3;
                        break;
                    default:
                        break;
                    }
                    needsRedraw = true;
                    break stateSwitch;
                }
                if ((HudDisplay.directionKeys & 0x804) != 0) {
                    switch (buttonIds[menuCursor]) {
                    case 81:
                        moveSelection(-1, 0);
                        break;
                    case 82:
                        moveSelection(0, -1);
                        break;
                    case 304:
                        GameSettings.seasonMode--;
                        if (GameSettings.seasonMode < 0) {
                            GameSettings.seasonMode = 2;
                        } else if (GameSettings.seasonMode == 0 && GameSettings.homeTeam == GameSettings.awayTeam) {
                            moveSelection(0, 1);
                        }
                        if (GameSettings.seasonMode == 1) {
                            GameSettings.playoffFormat = 0;
                        }
                        if (GameSettings.seasonMode == 2) {
                            GameSettings.playoffFormat = 0x1;
                        }
                        break;
                    case 305:
                        GameSettings.gameLength = (GameSettings.gameLength == 0) ? 2 : GameSettings.gameLength - 1;
                        break;
                    default:
                        break;
                    }
                    needsRedraw = true;
                }
                break stateSwitch;
            case 4:
                break;
            default:
                break stateSwitch;
            }
            // To start the match, flags are masked with 0x201C, which keeps bit 4 among others.
            // 32768 is set again when a season mode was chosen.
            HudDisplay.fullRepaint = true;
            PlayCalculator.setupMatch();
            GameSettings.flags &= 0x201C;
            if (GameSettings.seasonMode > 0) {
                GameSettings.setFlag(32768, true);
            }
            PlayCalculator.finishSetup();
            setState(15);
            break;
        case 14:
            // State 14 shows a splash for a few updates, then moves on to the match loading of
            // state 5.
            if (stateTicks > 5) {
                setState(5);
            }
            break;
        case 15:
            if (!menuInit) {
                HudDisplay.setSoftKey(65, 4);
                HudDisplay.setSoftKey(47, 2);
                menuInit = true;
            }
            switch (readInputAction()) {
            case 1:
                // Soft key 65 and select go on to state 14. Another soft key with flag 256 set
                // returns to the menu. In a season (32768) with games played, it returns to the
                // menu after applying a pending result when 32 is set, or to the standings
                // otherwise. Anything else goes back to team selection.
                if (HudDisplay.pressedSoftKey != 65) {
                    if (GameSettings.hasFlag(256)) {
                        GameSettings.setFlag(256, false);
                        setState(6);
                        break stateSwitch;
                    }
                    if (GameSettings.hasFlag(32768) && GameSettings.gamesPlayed > 0) {
                        if (GameSettings.hasFlag(32)) {
                            if (PlayCalculator.focusLocked && PlayCalculator.focusIndex != -1) {
                                PlayCalculator.setFocus(PlayCalculator.focusIndex, false);
                            }
                            setState(6);
                            break stateSwitch;
                        }
                        setState(17);
                        break stateSwitch;
                    }
                    setState(13);
                    break stateSwitch;
                }
                break;
            case 2:
            case 3:
                needsRedraw = true;
                break stateSwitch;
            case 4:
                break;
            default:
                break stateSwitch;
            }
            setState(14);
            needsRedraw = true;
            break;
        case 16:
            if (!menuInit) {
                HudDisplay.setSoftKey(15, 4);
                menuInit = true;
            }
            switch (readInputAction()) {
            case 1:
                if (HudDisplay.pressedSoftKey == 15) {
                    // Season-result screens 86, 87 and 89 end the season and return to the menu; 90 to
                    // 92 continue to the matchup screen.
                    switch (resultTextId) {
                    case 86:
                    case 87:
                    case 89:
                        GameSettings.setFlag(98304, false);
                        PlayCalculator.beginGame();
                        GameSettings.commit();
                        setState(6);
                        break;
                    case 90:
                    case 91:
                    case 92:
                        setState(15);
                        break;
                    default:
                        break;
                    }
                }
                break;
            case 2:
            case 3:
            case 4:
                needsRedraw = true;
                break;
            default:
                break;
            }
            break;
        case 17:
            if (!menuInit) {
                HudDisplay.setSoftKey(47, 7);
                HudDisplay.setSoftKey(15, 4);
                menuInit = true;
            }
            switch (readInputAction()) {
            case 1:
                // From the standings, soft key 47 returns to the menu. The other soft key leads,
                // with flag 32 set, to a season-result screen chosen by whether the title was won or
                // the season is over; without it, to the matchup screen.
                if (HudDisplay.pressedSoftKey == 47) {
                    setState(6);
                    break stateSwitch;
                }
                if (GameSettings.hasFlag(32)) {
                    if (PlayCalculator.isTopTwoSeed()) {
                        showSeasonResult(90);
                        break stateSwitch;
                    }
                    if (PlayCalculator.isWildCard()) {
                        showSeasonResult(92);
                        break stateSwitch;
                    }
                    showSeasonResult(91);
                    break stateSwitch;
                }
                setState(15);
                break stateSwitch;
            case 2:
                // Cursor moves only reset menuCursor to 0, which keeps the standings highlight on
                // the player's team row in draw.
                menuCursor = 0;
                break stateSwitch;
            case 3:
                // shownDivision holds the conference in bit 2 and the division in bits 0-1, so
                // stepping it and masking with 7 cycles through all eight divisions.
                if ((HudDisplay.directionKeys & 0x2008) != 0) {
                    shownDivision++;
                } else {
                    shownDivision--;
                }
                shownDivision &= 0x7;
                break;
            case 4:
                break;
            default:
                break stateSwitch;
            }
            needsRedraw = true;
            break;
        case 18:
            // Confirmation box. The first pass only sets the soft keys. After that, soft key 62 or
            // select confirms the action in pendingArg2. Any other soft key cancels to the menu,
            // restoring submenu 30 when the request came from there.
            needsRedraw = HudDisplay.updateTextBox(4);
            if (stateTicks == 1) {
                needsRedraw = true;
            }
            if (!menuInit) {
                HudDisplay.setSoftKey(62, 4);
                HudDisplay.setSoftKey(64, 3);
                menuInit = true;
                break;
            }
            switch (readInputAction()) {
            case 1:
                if (HudDisplay.pressedSoftKey != 62) {
                    switch (pendingArg2) {
                    case 3:
                        menuMode = 30;
                        break;
                    default:
                        break;
                    }
                    setState(6);
                    break stateSwitch;
                }
                break;
            case 4:
                break;
            default:
                break stateSwitch;
            }
            // Confirmed actions: 0 creates a Cutscene and stays here, 1 clears the season flags
            // and goes to team selection, 2 clears them and starts a season, and 3 resets records.
            switch (pendingArg2) {
            case 0:
                new Cutscene();
                break;
            case 1:
                GameSettings.setFlag(98304, false);
                PlayCalculator.beginGame();
                setState(13);
                break;
            case 2:
                GameSettings.setFlag(98304, false);
                PlayCalculator.startSeason();
                setState(15);
                break;
            case 3:
                GameSettings.resetRecords();
                setState(6);
                break;
            default:
                break;
            }
            break;
        case 20:
            if (!menuInit) {
                HudDisplay.setSoftKey(15, 4);
                menuInit = true;
            }
            if (readInputAction() == 1 && HudDisplay.pressedSoftKey == 15) {
                setState(12);
            }
            break;
        default:
            break;
        }
        // stateTicks stops at 100, so checks on small values stay meaningful while a state stays
        // open.
        if (prevState == state && stateTicks < 100) {
            stateTicks++;
        }
        stateTimer = (int) (stateTimer + elapsed);
        // Applies a state queued by setState during this pass.
        if (state != pendingState) {
            changeState(pendingState);
        }
    }

    static final void draw(GraphicsWrapper canvas) {
        // While transitioning, a loading screen is drawn instead of the state's own screen.
        if (transitioning) {
            // Loading screen drawing path
            int barX;
            int barY;
            if (state == 0) {
                // The black background is painted on the first pass only, unless resumed asks
                // for it every frame.
                if (stateTicks < 1 || resumed) {
                    canvas.setColor(0);
                    canvas.fillRect(0, 0, (100 * GameEngine.screen.getWidth()) / 100, (100 * GameEngine.screen.getHeight()) / 100);
                }
                // The bar is 90% of the screen width, centred, and 3% of its height tall, filled
                // in proportion to completed steps. On a 240-pixel screen it is 216 wide at x 12,
                // and 7 of 14 steps fill 108 pixels. loadMax is 0 during the first pass, and the
                // check below skips the division then.
                int barWidth = ((90 * GameEngine.screen.getWidth()) / 100);
                canvas.setColor(-1);
                barX = ((50 * GameEngine.screen.getWidth()) / 100 - (((90 * GameEngine.screen.getWidth()) / 100) / 2));
                barY = ((50 * GameEngine.screen.getHeight()) / 100 - ((3 * GameEngine.screen.getHeight()) / 100) / 2);
                canvas.drawRect(barX, barY, barWidth, (3 * GameEngine.screen.getHeight()) / 100);
                if (loadMax > 0) {
                    canvas.fillRect(barX, barY, barWidth * loadExpected / loadMax, (3 * GameEngine.screen.getHeight()) / 100);
                }
                return;
            } else if (state == 5) {
                if (resumed) {
                    HudDisplay.fillBackground(canvas, 0x131848);
                    canvas.drawFrame(splashImage, (50 * GameEngine.screen.getWidth()) / 100, (50 * GameEngine.screen.getHeight()) / 100, 3);
                }
            }
            if (drawSplash) {
                drawHeader(canvas);
            }
            // For other states, a white title bar with text 312 and a red block are drawn. The
            // block steps 10 pixels per frame and goes back to the bar's start once it reaches
            // screenArea's right edge.
            HudDisplay.drawRect(canvas, titleBar, 0xFFFFFF, true);
            HudDisplay.drawRect(canvas, progressBar, 0xFF0000, true);
            HudDisplay.drawText(canvas, HudDisplay.textFont, 0, 312, titleBar, 0x11);
            if (progressBar.x >= PlayScreen.viewRect.right) {
                progressBar.moveTo(0, titleBar.y, true);
            } else {
                progressBar.moveTo(10, 0, false);
            }
        } else if (stateTicks >= 1 && needsRedraw) {
            // State-specific drawing
            HudDisplay.fullRepaint = false;
            switch (state) {
            case 0:
                needsRedraw = false;
                break;
            case 1:
                HudDisplay.drawRect(canvas, HudDisplay.textBoxRect, 0, true);
                HudDisplay.setText(11, HudDisplay.promptFont, HudDisplay.textBoxRect, 3);
                HudDisplay.drawTextBox(canvas, 0xFFFFFF, 0x11, true);
                needsRedraw = true;
                break;
            case 2:
                HudDisplay.fillBackground(canvas, 0xFFFFFF);
                canvas.drawFrame(logoImage, (50 * GameEngine.screen.getWidth()) / 100, (50 * GameEngine.screen.getHeight()) / 100, 3);
                needsRedraw = false;
                break;
            case 3:
                System.out.println("splash draw..");
                canvas.drawFrame(splashImage, (50 * GameEngine.screen.getWidth()) / 100, (50 * GameEngine.screen.getHeight()) / 100, 3);
                needsRedraw = false;
                break;
            case 5:
                if (!transitioning) {
                    PlayScreen2.render(canvas);
                }
                break;
            case 6:
                if (menuIds != null) {
                    drawHeader(canvas);
                    switch (menuMode) {
                    case 30:
                        // In a submenu both lists are drawn: the main list, with the entry that
                        // opened the submenu highlighted, and the submenu list at half the screen
                        // width. Their x positions slide with fadeAlpha inside drawMenuList.
                        drawMenuList(canvas, menuIds, 0, layoutRects[2].y - layoutRects[3].height, layoutRects[3].height, 30, false);
                        drawMenuList(canvas, menuItemIds, (50 * GameEngine.screen.getWidth()) / 100, layoutRects[2].y - layoutRects[3].height, layoutRects[3].height, menuItemIds[menuCursor], true);
                        // savedCursor follows the submenu cursor so that resetMenuCursor can
                        // restore it when a submenu opens again.
                        savedCursor = menuCursor;
                        break;
                    case 34:
                        drawMenuList(canvas, menuIds, 0, layoutRects[2].y - layoutRects[3].height, layoutRects[3].height, 34, false);
                        drawMenuList(canvas, submenuIds, (50 * GameEngine.screen.getWidth()) / 100, layoutRects[2].y - layoutRects[3].height, layoutRects[3].height, submenuIds[menuCursor], false);
                        savedCursor = menuCursor;
                        break;
                    default:
                        // The main list highlights the id under the cursor, using the same
                        // continue-entry offset as update.
                        drawMenuList(canvas, menuIds, 0, layoutRects[2].y - layoutRects[3].height, layoutRects[3].height, menuIds[menuCursor + (hasContinue ? 0 : 1)], true);
                        break;
                    }
                }
                break;
            case 8:
            case 10:
                needsRedraw = false;
                HudDisplay.drawTextBox(canvas, 0xFFFFFF, 0x11, hintPending);
                hintPending = false;
                break;
            case 12:
                {
                    drawHeader(canvas);
                    int headerY = layoutRects[1].y;
                    screenLayer.set(layoutRects[1].x, interpolate(((100 * GameEngine.screen.getHeight()) / 100), headerY, headerY, 0x80, 0), layoutRects[1].width, layoutRects[1].height);
                    HudDisplay.drawText(canvas, fontDefault, 0xFFFFFF, GameSettings.activeSlot.name, layoutRects[1], 0x3);
                    int teamIdx = 0;
                    // Only items with role >= 0 get a row. teamIdx counts rows, and the row
                    // under the cursor records its item index in selectedIndex for update.
                    for (int idx = 0; idx < 35; idx++) {
                        if (PlayCalculator.slots[0][idx].role >= 0) {
                            drawMenuItem(canvas, teamIdx, PlayCalculator.positionCodes[PlayCalculator.positionGroups[PlayCalculator.slots[0][idx].role]], 4, true);
                            drawMenuItem(canvas, teamIdx, PlayCalculator.slots[0][idx].getName(), 8, true);
                            if (teamIdx == menuCursor) {
                                selectedIndex = idx;
                            }
                            teamIdx++;
                        }
                    }
                    drawScrollbar(canvas, menuCount);
                    break;
                }
            case 13:
                {
                    int rankIdx = 0;
                    drawHeader(canvas);
                    for (int idx = 0; idx < buttonIds.length; idx++) {
                        if (buttonIds[idx] != -1) {
                            rankIdx++;
                            drawMenuItem(canvas, idx, buttonIds[idx], 4, false);
                        }
                    }
                    if (state == 13) {
                        drawScrollbar(canvas, rankIdx);
                    }
                    // Each value row reuses ResourceLoader.buffer. The row under the cursor is
                    // wrapped in << >> to show that left and right change it.
                    ResourceLoader.buffer.setLength(0);
                    if (menuCursor == 0 && hasCursorSelection) {
                        ResourceLoader.buffer.append("<< ");
                        ResourceLoader.buffer.append(PlayCalculator.teams[GameSettings.homeTeam].name);
                        ResourceLoader.buffer.append(" >>");
                    } else {
                        ResourceLoader.buffer.append(PlayCalculator.teams[GameSettings.homeTeam].name);
                    }
                    drawMenuItem(canvas, 0, ResourceLoader.buffer, 8, false);
                    ResourceLoader.buffer.setLength(0);
                    // When seasonMode is not 0, the away team is replaced by text 77, and the
                    // side row shows a side name.
                    if (GameSettings.seasonMode != 0) {
                        ResourceLoader.appendText(77, ResourceLoader.buffer);
                    } else if (menuCursor == 1 && hasCursorSelection) {
                        ResourceLoader.buffer.append("<< ");
                        ResourceLoader.buffer.append(PlayCalculator.teams[GameSettings.awayTeam].name);
                        ResourceLoader.buffer.append(" >>");
                    } else {
                        ResourceLoader.buffer.append(PlayCalculator.teams[GameSettings.awayTeam].name);
                    }
                    drawMenuItem(canvas, 1, ResourceLoader.buffer, 8, false);
                    ResourceLoader.buffer.setLength(0);
                    if (menuCursor == 2 && hasCursorSelection) {
                        ResourceLoader.buffer.append("<< ");
                        ResourceLoader.buffer.append(PlayCalculator.modeNames[GameSettings.seasonMode]);
                        ResourceLoader.buffer.append(" >>");
                    } else {
                        ResourceLoader.buffer.append(PlayCalculator.modeNames[GameSettings.seasonMode]);
                    }
                    drawMenuItem(canvas, 2, ResourceLoader.buffer, 8, false);
                    ResourceLoader.buffer.setLength(0);
                    if (GameSettings.seasonMode != 0) {
                        ResourceLoader.buffer.append(PlayCalculator.playoffNames[GameSettings.playoffFormat]);
                    } else {
                        ResourceLoader.appendText(77, ResourceLoader.buffer);
                    }
                    drawMenuItem(canvas, 3, ResourceLoader.buffer, 8, false);
                    ResourceLoader.buffer.setLength(0);
                    if (menuCursor == 4 && hasCursorSelection) {
                        ResourceLoader.buffer.append("<< ");
                        ResourceLoader.buffer.append(PlayCalculator.lengthNames[GameSettings.gameLength]);
                        ResourceLoader.buffer.append(" >>");
                    } else {
                        ResourceLoader.buffer.append(PlayCalculator.lengthNames[GameSettings.gameLength]);
                    }
                    drawMenuItem(canvas, 4, ResourceLoader.buffer, 8, false);
                    break;
                }
            case 14:
                HudDisplay.fillBackground(canvas, 0x131848);
                canvas.drawFrame(splashImage, (50 * GameEngine.screen.getWidth()) / 100, (50 * GameEngine.screen.getHeight()) / 100, 3);
                break;
            case 15:
                drawHeader(canvas);
                drawMenuItem(canvas, 0, PlayCalculator.teams[GameSettings.homeTeam].name, 4, false);
                drawMenuItem(canvas, 2, 94, 1, false);
                drawMenuItem(canvas, 4, PlayCalculator.teams[GameSettings.awayTeam].name, 8, false);
                break;
            case 16:
                drawHeader(canvas);
                canvas.drawFrame(splashImage, (50 * GameEngine.screen.getWidth()) / 100, (60 * GameEngine.screen.getHeight()) / 100, 3);
                HudDisplay.drawTextBox(canvas, 0xFFFFFF, 0x11, false);
                break;
            case 17:
                {
                    int[] rankedTeams = new int[4];
                    drawHeader(canvas);
                    ResourceLoader.buffer.setLength(0);
                    ResourceLoader.buffer.append("<< ");
                    // Title row: text 100 or 101 for the conference and 102 to 105 for the
                    // division, taken from shownDivision's bits.
                    ResourceLoader.appendText(100 + (shownDivision >> 2), ResourceLoader.buffer);
                    ResourceLoader.buffer.append(ResourceLoader.spaceText);
                    ResourceLoader.appendText(102 + (shownDivision & 0x3), ResourceLoader.buffer);
                    ResourceLoader.buffer.append(" >>");
                    drawMenuItem(canvas, 0, ResourceLoader.buffer, 1, false);
                    ResourceLoader.fillText(84, ResourceLoader.buffer);
                    ResourceLoader.buffer.append(GameSettings.week);
                    drawMenuItem(canvas, 1, ResourceLoader.buffer, 1, false);
                    // Collect the four teams of the shown division
                    int teamIdx = 0;
                    int rankIdx = 0;
                    // The scan stops as soon as the fourth match is stored; before sorting, teams
                    // keep their index order.
                    while (teamIdx < 4) {
                        if (PlayCalculator.teams[rankIdx].conference == shownDivision >> 2 && PlayCalculator.teams[rankIdx].division == (shownDivision & 0x3)) {
                            rankedTeams[teamIdx++] = rankIdx;
                        }
                        rankIdx++;
                    }
                    // Sort by wins, then by fewer games played
                    for (teamIdx = 0; teamIdx < 3; teamIdx++) {
                        for (rankIdx = teamIdx + 1; rankIdx < 4; rankIdx++) {
                            TeamStats teamA = PlayCalculator.teams[rankedTeams[teamIdx]];
                            TeamStats teamB = PlayCalculator.teams[rankedTeams[rankIdx]];
                            // E.g. a team with 5 wins in 7 games ranks above one with 5 wins in 8.
                            if (teamB.wins > teamA.wins || (teamB.wins == teamA.wins && teamB.games < teamA.games)) {
                                int swap = rankedTeams[teamIdx];
                                rankedTeams[teamIdx] = rankedTeams[rankIdx];
                                rankedTeams[rankIdx] = swap;
                            }
                        }
                    }
                    // menuCursor is borrowed so drawMenuItem highlights the player's team row
                    // (rows 2 to 5), then restored after the loop.
                    teamIdx = menuCursor;
                    for (rankIdx = 0; rankIdx < 4; rankIdx++) {
                        TeamStats teamC = PlayCalculator.teams[rankedTeams[rankIdx]];
                        if (teamC.index == GameSettings.homeTeam) {
                            menuCursor = rankIdx + 2;
                        } else {
                            menuCursor = teamIdx;
                        }
                        drawMenuItem(canvas, rankIdx + 2, teamC.name, 4, false);
                        ResourceLoader.buffer.setLength(0);
                        ResourceLoader.buffer.append(teamC.wins);
                        ResourceLoader.buffer.append("   ");
                        ResourceLoader.buffer.append(teamC.losses);
                        ResourceLoader.buffer.append("   ");
                        // The third column counts games neither won nor lost.
                        ResourceLoader.buffer.append(teamC.games - teamC.wins - teamC.losses);
                        drawMenuItem(canvas, rankIdx + 2, ResourceLoader.buffer, 8, false);
                    }
                    menuCursor = teamIdx;
                    break;
                }
            case 18:
                needsRedraw = false;
                if (stateTicks == 2) {
                    drawHeader(canvas);
                }
                HudDisplay.drawTextBox(canvas, 0xFFFFFF, 0x11, hintPending);
                hintPending = false;
                break;
            case 20:
                drawHeader(canvas);
                drawMenuItem(canvas, 1, selectedPlayer.getName(), 4, false);
                drawMenuItem(canvas, 1, PlayCalculator.positionCodes[PlayCalculator.positionGroups[selectedPlayer.role]], 8, false);
                for (int idx = 0; idx < 4; idx++) {
                    // Rows whose label in ratingLabels is 0 are skipped. Each shown rating becomes one
                    // of seven grade texts: 0 and 1 share the lowest, and 7 or more takes the
                    // highest.
                    if (ratingLabels[idx] != 0) {
                        drawMenuItem(canvas, idx + 3, ratingLabels[idx], 4, false);
                        int row = idx + 3;
                        TextBuffer gradeText;
                        switch (ratingValues[idx]) {
                        case 0:
                        case 1:
                            gradeText = ResourceLoader.loadString(297);
                            break;
                        case 2:
                            gradeText = ResourceLoader.loadString(298);
                            break;
                        case 3:
                            gradeText = ResourceLoader.loadString(299);
                            break;
                        case 4:
                            gradeText = ResourceLoader.loadString(300);
                            break;
                        case 5:
                            gradeText = ResourceLoader.loadString(301);
                            break;
                        case 6:
                            gradeText = ResourceLoader.loadString(302);
                            break;
                        default:
                            gradeText = ResourceLoader.loadString(303);
                            break;
                        }
                        drawMenuItem(canvas, row, gradeText, 8, false);
                    }
                }
                drawScrollbar(canvas, menuCount);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Queues newState for the end of the current update and clears soft keys, input and the tick
     * counters; the old state's exit work happens later in changeState.
     */
    static final void setState(int newState) {
        HudDisplay.clearSoftKeys();
        pendingState = newState;
        HudDisplay.resetInput();
        stateTimer = 0;
        stateTicks = 0;
    }

    /**
     * Switches at once: it frees or prepares what the old state used, resets the shared menu and
     * timing fields, then runs the new state's entry code. pendingState is set first because the
     * exit code for state 2 compares it with 2, and so update sees no further change.
     */
    private static void changeState(int newState) {
        pendingState = newState;
        switch (state) {
        // Leaving state 2 frees logoImage unless state 2 is entered again, as resume does.
        case 2:
            if (pendingState != 2) {
                logoImage = null;
            }
            break;
        // Leaving state 3 releases its splash and loads cursorImage and headerImage, which the menu
        // drawing needs.
        case 3:
            splashImage = null;
            GameEngine.yieldFrame();
            loadImages();
            break;
        // Leaving the match restores the menu images through leaveMenu and commits the settings.
        case 5:
            leaveMenu();
            GameSettings.commit();
            break;
        default:
            break;
        }
        state = newState;
        stateTimer = 0;
        stateTicks = 0;
        needsRedraw = false;
        // Every state starts out transitioning; the entry code below clears it for screens that
        // need no loading.
        transitioning = true;
        HudDisplay.resetInput();
        HudDisplay.clearSoftKeys();
        menuInit = false;
        menuCursor = 0;
        menuScroll = 0;
        menuCount = 0;
        switch (state) {
        case 0:
            resetLoadCounters();
            transitioning = true;
            needsRedraw = true;
            break;
        case 1:
            transitioning = false;
            HudDisplay.setSoftKey(62, 4);
            HudDisplay.setSoftKey(64, 3);
            needsRedraw = true;
            break;
        case 2:
            hasCursorSelection = false;
            menuCount = 1;
            stateStartTime = Clock.now();
            break;
        case 3:
            hasCursorSelection = false;
            menuCount = 1;
            splashImage = ResourceLoader.loadFrame(58);
            transitioning = false;
            needsRedraw = true;
            SoundPlayer.play(27);
            stateStartTime = Clock.now();
            break;
        case 5:
            // loading continues step by step in update()
            transitioning = true;
            needsRedraw = false;
            resetLoadCounters();
            break;
        case 6:
            initMenu();
            break;
        case 8:
            {
            // Text 345 and then a version line are put into HudDisplay.messageBuffer, with Ui.begin
            // and Ui.end around the text load.
            Ui.begin(4);
            ResourceLoader.fillText(345, HudDisplay.messageBuffer);
            Ui.end(4);
            HudDisplay.messageBuffer.append("| |Version ");
            HudDisplay.messageBuffer.append(SDKMIDlet.getProperty("MIDlet-Version"));
            HudDisplay.setText(fontDefault, HudDisplay.textBoxRect, 0);
            HudDisplay.setBackKey(0x21);
            returnState = 6;
            hintPending = true;
            break;
            }
        case 10:
            {
            Ui.begin(2);
            HudDisplay.setText(343, fontDefault, HudDisplay.textBoxRect, 0);
            hintPending = true;
            Ui.end(2);
            returnState = 6;
            HudDisplay.setBackKey(0x21);
            break;
            }
        case 12:
            hasCursorSelection = true;
            menuCount = 0;
            // menuCount is the number of items with role >= 0 among the first 35, matching
            // the rows draw produces.
            for (int idx = 0; idx < 35; idx++) {
                if (PlayCalculator.slots[0][idx].role >= 0) {
                    menuCount++;
                }
            }
            transitioning = false;
            needsRedraw = true;
            // Returns to the row the detail screen was opened from.
            menuCursor = savedRow;
            menuScroll = savedScroll;
            break;
        case 13:
            hasCursorSelection = true;
            menuCount = buttonIds.length;
            transitioning = false;
            needsRedraw = true;
            break;
        case 14:
            {
            hasCursorSelection = false;
            menuCount = 1;
            headerImage = ResourceLoader.headerFrame;
            GameEngine.yieldFrame();
            int choice;
            // A choice of 0 picks image 55, 1 picks 56, and any other result picks 57.
            if ((choice = PlayState.randomRange(0, 3)) == 0) {
                splashId = 55;
            } else if (choice == 1) {
                splashId = 56;
            } else {
                splashId = 57;
            }
            splashImage = ResourceLoader.loadFrame(splashId);
            transitioning = false;
            needsRedraw = true;
            hintPending = true;
            break;
            }
        case 15:
            hasCursorSelection = false;
            menuCount = 5;
            transitioning = false;
            needsRedraw = true;
            break;
        case 16:
            hasCursorSelection = false;
            menuCount = 1;
            switch (resultTextId) {
            case 86:
            case 87:
                splashImage = ResourceLoader.loadFrame(52);
                break;
            case 89:
                splashImage = ResourceLoader.loadFrame(53);
                break;
            case 90:
            case 91:
            case 92:
                splashImage = ResourceLoader.loadFrame(54);
                break;
            default:
                break;
            }
            // The result text box is 10 pixels from the left and 40 from the top, and 20 pixels
            // narrower and shorter than textBoxRect.
            screenLayer.set(10, 40, HudDisplay.textBoxRect.width - 20, HudDisplay.textBoxRect.height - 20);
            HudDisplay.setText(resultTextId, fontDefault, screenLayer, 0x41);
            transitioning = false;
            needsRedraw = true;
            break;
        case 17:
            PlayCalculator.computeStandings();
            hasCursorSelection = true;
            menuCount = 6;
            // Starts on the player's own division: conference in bit 2, division in bits 0-1.
            shownDivision = (GameSettings.activeSlot.conference << 2) | (GameSettings.activeSlot.division);
            transitioning = false;
            needsRedraw = true;
            break;
        case 18:
            // Text pendingArg1 from setPendingState, in a box inset 10 pixels.
            screenLayer.set(10, 10, HudDisplay.textBoxRect.width - 20, HudDisplay.textBoxRect.height - 20);
            HudDisplay.setText(pendingArg1, fontDefault, screenLayer, 0x3);
            returnState = 6;
            hintPending = true;
            transitioning = false;
            needsRedraw = true;
            break;
        case 20:
            {
            hasCursorSelection = true;
            // Each position type picks a row of labels from ratingLabelTable and computes up to
            // four ratings as weighted sums in tenths. The weights of each formula add up to 100.
            switch (PlayCalculator.positionGroups[selectedPlayer.role]) {
            case 0:
                ratingLabels = ratingLabelTable[0];
                ratingValues[0] = (selectedPlayer.speed * 10);
                ratingValues[1] = (((selectedPlayer.strength + selectedPlayer.agility) * 50) / 10);
                ratingValues[2] = (selectedPlayer.awareness * 10);
                ratingValues[3] = (selectedPlayer.catching * 10);
                break;
            case 1:
            case 2:
                ratingLabels = ratingLabelTable[1];
                ratingValues[0] = (((selectedPlayer.strength + selectedPlayer.agility) * 50) / 10);
                ratingValues[1] = (((selectedPlayer.throwing * 66) + (selectedPlayer.tackling * 34)) / 10);
                break;
            case 3:
            case 4:
            case 18:
            case 19:
                ratingLabels = ratingLabelTable[2];
                ratingValues[0] = (((selectedPlayer.strength * 40) + (selectedPlayer.agility * 20) + (selectedPlayer.blocking * 40)) / 10);
                ratingValues[1] = (((selectedPlayer.throwing * 20) + (selectedPlayer.tackling * 80)) / 10);
                break;
            case 5:
            case 6:
            case 7:
                ratingLabels = ratingLabelTable[3];
                ratingValues[0] = (selectedPlayer.speed * 10);
                ratingValues[1] = (selectedPlayer.agility * 10);
                ratingValues[2] = ((selectedPlayer.tackling + selectedPlayer.throwing) * 50) / 10;
                break;
            case 8:
            case 9:
                ratingLabels = ratingLabelTable[4];
                ratingValues[0] = (selectedPlayer.speed * 10);
                ratingValues[1] = (((selectedPlayer.strength * 33) + (selectedPlayer.agility * 34) + (selectedPlayer.tackling * 33)) / 10);
                ratingValues[2] = (((selectedPlayer.awareness * 80) + (selectedPlayer.throwing * 20)) / 10);
                break;
            case 10:
            case 11:
            case 12:
                ratingLabels = ratingLabelTable[5];
                ratingValues[0] = (((selectedPlayer.strength * 20) + (selectedPlayer.agility * 30) + (selectedPlayer.awareness * 30) + (selectedPlayer.tackling * 20)) / 10);
                ratingValues[1] = ((((selectedPlayer.catching + selectedPlayer.blocking) * 40) + (selectedPlayer.tackling * 20)) / 10);
                break;
            case 13:
            case 14:
            case 15:
                ratingLabels = ratingLabelTable[6];
                ratingValues[0] = (selectedPlayer.speed * 10);
                ratingValues[1] = (((selectedPlayer.strength + selectedPlayer.tackling) * 20) + ((selectedPlayer.agility + selectedPlayer.awareness) * 30)) / 10;
                ratingValues[2] = ((selectedPlayer.catching * 50) + (selectedPlayer.blocking * 50)) / 10;
                break;
            case 16:
            case 17:
                ratingLabels = ratingLabelTable[7];
                ratingValues[0] = (selectedPlayer.blocking * 10);
                ratingValues[1] = (selectedPlayer.tackling * 10);
                ratingValues[2] = (selectedPlayer.throwing * 10);
                break;
            default:
                break;
            }
            // Rounds to the nearest whole rating. Strength 6 and agility 7 give (13 * 50) / 10 =
            // 65, and (65 + 5) / 10 = 7; speed 7 gives 70 and then 7.
            ratingValues[0] = (ratingValues[0] + 5) / 10;
            ratingValues[1] = (ratingValues[1] + 5) / 10;
            ratingValues[2] = (ratingValues[2] + 5) / 10;
            ratingValues[3] = (ratingValues[3] + 5) / 10;
            // Rows 0 to 2 hold the name and position (row 1) and ratings start at row 3, so
            // menuCount is 3 plus the number of labelled ratings.
            menuCount = 3;
            for (int idx = 0; idx < 4; idx++) {
                if (ratingLabels[idx] != 0) {
                    menuCount++;
                }
            }
            transitioning = false;
            needsRedraw = true;
            break;
            }
        default:
            break;
        }
        // Key timing restarts so a key held during the change does not repeat into the new state.
        HudDisplay.keyDownTime = 0L;
        HudDisplay.keyRepeatTime = 0L;
    }

    // Shows text box pendingArg1; pendingArg2 selects what a confirmation does
    private static void setPendingState(int arg1, int arg2) {
        pendingArg1 = arg1;
        pendingArg2 = arg2;
        setState(18);
    }

    static final void pause() {
        // A running play is stopped when the app is paused during a match.
        paused = true;
        needsRedraw = false;
        if (state == 5 && PlayState.pickingReceiver) {
            PlayState.exitPlayMode();
            PlayScreen.resetHud();
        }
    }

    static final void resume() {
        // Screens other than loading, the match and the plain main menu are rebuilt by re-entering
        // their state, which also resets cursor and scroll.
        resumed = true;
        if (state != 0 && state != 5) {
            if (state != 6 || menuMode != 0) {
                changeState(state);
                if (state == 8 || state == 10 || state == 11) {
                    repaintPending = true;
                    needsRedraw = true;
                }
            }
        } else {
            if (state == 5) {
                // If paused while the match was loading, it goes to the menu with flag 1 set, as a
                // player quit does. If paused during play, soft key 1 is faked so the next update
                // quits the match.
                if (transitioning) {
                    GameSettings.setFlag(1, true);
                    changeState(6);
                } else {
                    HudDisplay.softKeyPressed = true;
                    HudDisplay.pressedSoftKey = 1;
                }
            }
            needsRedraw = true;
        }
        paused = false;
    }

    static final void requestExit() {
        needsRedraw = false;
        paused = false;
        exiting = true;
    }

    static final void clearLayout() {
        // Drops the layout and fonts. Only the state-0 loading steps rebuild them, so reset must
        // run before any menu is drawn again.
        titleBar = null;
        progressBar = null;
        screenLayer = null;
        layoutRects = null;
        menuHeaderFont = null;
        fontDefault = null;
    }

    // Draws a single menu item by text ID
    private static void drawMenuItem(GraphicsWrapper canvas, int row, int textId, int anchor, boolean unusedFlag) {
        // Rows outside menuScroll to menuScroll + visibleRows - 1 are not drawn. The row rectangle
        // is then moved up one row height, so row 1 with scroll 0 lands on the first list row.
        if (row >= menuScroll && row < visibleRows + menuScroll) {
            screenLayer.set(layoutRects[3].x, layoutRects[3].y + (layoutRects[3].height * (row - menuScroll)), layoutRects[3].width, layoutRects[3].height);
            screenLayer.y -= layoutRects[3].height;
            int color = 0xFFFFFF;
            if (menuCursor == row && hasCursorSelection) {
                color = 0xFFFF00;
            }
            HudDisplay.drawText(canvas, fontDefault, color, textId, screenLayer, anchor | 0x2);
        }
    }

    // Draws a single menu item from a text buffer
    private static void drawMenuItem(GraphicsWrapper canvas, int row, TextBuffer text, int anchor, boolean unshifted) {
        // Same placement as the text-id version, but the one-row upward shift applies only when
        // the flag is false, which every call here passes.
        int lineCount = text.length();
        if (row >= menuScroll && row < visibleRows + menuScroll) {
            screenLayer.set(layoutRects[3].x, layoutRects[3].y + (layoutRects[3].height * (row - menuScroll)), layoutRects[3].width, layoutRects[3].height);
            if (!unshifted) {
                screenLayer.y -= layoutRects[3].height;
            }
            int color = 0xFFFFFF;
            if (menuCursor == row && hasCursorSelection) {
                color = 0xFFFF00;
            }
            HudDisplay.drawText(canvas, fontDefault, color, text, 0, lineCount, screenLayer, anchor | 0x2);
        }
    }

    private static void loadImages() {
        // Both images are used by drawMenuList and drawHeader.
        cursorImage = ResourceLoader.loadFrame(30);
        headerImage = ResourceLoader.loadFrame(48);
    }

    private static int interpolate(int from, int to, int start, int span, int value) {
        // Steps linearly from `from` to `to` as value goes from start to start + span. Below start
        // it returns from; at the span's end or at 256 or more it returns to. E.g. from -240, to
        // 16, span 255, value 98: -240 + 98 * 256 / 255 = -142.
        if (value >= start) {
            if (value >= start + span || value >= 0x100) {
                from = to;
            } else {
                from += ((value - start) * (to - from)) / span;
            }
        }
        return from;
    }

    private static void drawHeader(GraphicsWrapper canvas) {
        // headerImage must already be loaded when this is called.
        HudDisplay.fillBackground(canvas, 0x131848);
        canvas.drawFrame(headerImage, (50 * GameEngine.screen.getWidth()) / 100, 0, 0x11);
    }

    // 0 = nothing, 1 = soft key, 2 = cursor moved, 3 = left/right, 4 = select
    private static int readInputAction() {
        int action = 0;
        // Soft keys win over other keys. Cursor moves stop at the ends without wrapping but still
        // report 2, and menuScroll follows to keep the cursor visible. With 4 visible rows and
        // scroll 0, moving down from row 3 gives cursor 4 and scroll 1.
        if (HudDisplay.softKeyPressed) {
            action = 1;
        } else if (HudDisplay.inputActive) {
            if ((HudDisplay.buttonBits & 0x1EF0F) != 0) {
                if ((HudDisplay.directionKeys & 0x8002) != 0) {
                    if (menuCursor != menuCount - 1) {
                        menuCursor++;
                        if (menuCursor >= menuScroll + visibleRows) {
                            menuScroll++;
                        }
                    }
                    action = 2;
                } else if ((HudDisplay.directionKeys & 0x201) != 0) {
                    if (menuCursor != 0) {
                        menuCursor--;
                        if (menuCursor < menuScroll) {
                            menuScroll--;
                        }
                    }
                    action = 2;
                } else if ((HudDisplay.directionKeys & 0x2008) != 0 || (HudDisplay.directionKeys & 0x804) != 0) {
                    action = 3;
                }
            } else if ((HudDisplay.buttonBits & 0x1010) != 0) {
                action = 4;
            }
        }
        return action;
    }

    private static void drawScrollbar(GraphicsWrapper canvas, int total) {
        // Two small triangles at the bottom centre of contentArea. The upper one is white when
        // rows are hidden above, the lower one when rows remain below; with total 8, 5 visible
        // rows and scroll 3, the lower one stays grey.
        int centerX = PlayScreen.tempRect1.x + (PlayScreen.tempRect1.width / 2);
        int baseY = PlayScreen.tempRect1.y + PlayScreen.tempRect1.height - 13;
        if (menuScroll != 0) {
            canvas.setColor(0xFFFFFF);
        } else {
            canvas.setColor(0x6A6A6A);
        }
        canvas.drawLine(centerX - 1, baseY, centerX + 1, baseY);
        canvas.drawLine(centerX - 2, baseY + 1, centerX + 2, baseY + 1);
        canvas.drawLine(centerX - 3, baseY + 2, centerX + 3, baseY + 2);
        canvas.drawLine(centerX - 4, baseY + 3, centerX + 4, baseY + 3);
        if (menuScroll + visibleRows < total) {
            canvas.setColor(0xFFFFFF);
        } else {
            canvas.setColor(0x6A6A6A);
        }
        canvas.drawLine(centerX - 4, baseY + 6, centerX + 4, baseY + 6);
        canvas.drawLine(centerX - 3, baseY + 7, centerX + 3, baseY + 7);
        canvas.drawLine(centerX - 2, baseY + 8, centerX + 2, baseY + 8);
        canvas.drawLine(centerX - 1, baseY + 9, centerX + 1, baseY + 9);
    }

    /**
     * Builds the main menu entries. Entry 0 is the continue slot, filled only when a saved season
     * exists; the rest are fixed.
     */
    static final void initMenu() {
        menuIds = new int[6];
        for (int idx = 0; idx < 6; idx++) {
            menuIds[idx] = -1;
        }
        menuIds[0] = 0;
        menuIds[1] = 29;
        menuIds[2] = 31;
        menuIds[3] = 30;
        menuIds[4] = 34;
        menuIds[5] = 41;
        hasCursorSelection = true;

        // the first entry is only shown while a saved game can be continued
        if (GameSettings.hasFlag(98304)) {
            menuCount = menuIds.length;
            hasContinue = true;
            // The continue label depends on the flags: 26 without 32768, 27 with 32768 alone, and
            // 28 with 65536 as well.
            if (GameSettings.hasFlag(32768)) {
                if (GameSettings.hasFlag(65536)) {
                    menuIds[0] = 28;
                } else {
                    menuIds[0] = 27;
                }
            } else {
                menuIds[0] = 26;
            }
        } else {
            menuCount = menuIds.length - 1;
            hasContinue = false;
        }

        transitioning = false;
        needsRedraw = true;

        // Re-entering the menu keeps an open submenu open.
        switch (menuMode) {
        case 30:
            openMainMenu();
            break;
        case 34:
            openSubmenu();
            break;
        default:
            break;
        }
        GameEngine.yieldFrame();
    }

    private static void drawMenuList(GraphicsWrapper canvas, int[] menus, int x, int y, int rowHeight, int selectedId, boolean showScrollbar) {
        // Ids -1 and 0 are not drawn, but rows keep their array position, so a hidden entry 0
        // leaves its row empty. Callers pass y one row above the list area so index 1 lands on the
        // first list row.
        int visibleCount = 0;
        System.out.println(new StringBuffer().append("menus' length= ").append(menus.length).toString());
        for (int idx = 0; idx < menus.length; idx++) {
            if (menus[idx] != -1 && menus[idx] != 0) {
                visibleCount++;
                if (idx >= menuScroll && idx <= visibleRows + menuScroll) {
                    // the lists slide in from the left and right while fading
                    int itemX;
                    if (menus == menuIds) {
                        // The main list moves from fully off the left edge to the cursor image's
                        // width as fadeAlpha rises, and the submenu list moves from there to off
                        // the right edge. At either end of fadeAlpha only one of them sits in its
                        // on-screen position.
                        itemX = interpolate(-((100 * GameEngine.screen.getWidth()) / 100), cursorImage.image.getWidth(), 0, 0xFF, fadeAlpha);
                    } else {
                        itemX = interpolate(cursorImage.image.getWidth(), (100 * GameEngine.screen.getWidth()) / 100, 0, 0xFF, fadeAlpha);
                    }
                    // Entries are matched against selectedId by id, not by index. The cursor image
                    // is drawn at the selected entry's x, half a row lower.
                    HudDisplay.drawText(canvas, fontDefault, (menus[idx] == selectedId) ? 0xFFFF00 : 0xFFFFFF, menus[idx], itemX, y + (rowHeight * (idx - menuScroll)), 0x14);
                    if (menus[idx] == selectedId) {
                        canvas.drawFrame(cursorImage, itemX, y + (rowHeight * (idx - menuScroll)) + (layoutRects[3].height / 2), 10);
                    }
                }
            }
        }
        if (showScrollbar) {
            drawScrollbar(canvas, visibleCount);
        }
    }

    private static void openSubmenu() {
        // The single entry shows 35 or 36 according to bit 4. The cursor returns to savedCursor,
        // and the main list slides out.
        menuMode = 34;
        submenuIds = new int[1];
        submenuIds[0] = (GameSettings.hasFlag(4)) ? 35 : 36;
        menuCount = submenuIds.length;
        resetMenuCursor();
    }

    private static void resetMenuCursor() {
        // Clearing menuInit makes state 6 set its soft keys again for the new menuMode.
        menuCursor = savedCursor;
        menuScroll = 0;
        fadeOut = true;
        menuInit = false;
    }

    private static void openMainMenu() {
        menuMode = 30;
        menuItemIds = defaultMenuIds;
        menuCount = menuItemIds.length;
        resetMenuCursor();
    }

    private static void showSeasonResult(int id) {
        // resultTextId picks the image and text when state 16 is entered.
        resultTextId = id;
        setState(16);
    }

    private static void leaveMenu() {
        // Shared by leaving a match and returning from a cutscene. It stops PlayScreen2, keeps bit
        // 65536 only when bit 1 is set, and reloads the menu images.
        HudDisplay.fullRepaint = true;
        PlayScreen2.releaseResources();
        GameEngine.yieldFrame();
        if (!GameSettings.hasFlag(1)) {
            GameSettings.setFlag(65536, false);
        }
        loadImages();
        canContinue = true;
    }

    // Steps both team indices, wrapping around; two teams may only match with seasonMode != 0
    private static void moveSelection(int homeStep, int awayStep) {
        // Each index wraps within 0 to teams.length - 1; with 32 teams, 31 + 1 becomes 0. The step
        // repeats while both teams are equal in mode 0. With both deltas 0 and equal teams in mode
        // 0 the loop could not end; every call here passes a non-zero delta.
        do {
            if ((GameSettings.homeTeam += homeStep) == PlayCalculator.teams.length) {
                GameSettings.homeTeam = 0;
            } else if (GameSettings.homeTeam < 0) {
                GameSettings.homeTeam = PlayCalculator.teams.length - 1;
            }
            if ((GameSettings.awayTeam += awayStep) == PlayCalculator.teams.length) {
                GameSettings.awayTeam = 0;
            } else if (GameSettings.awayTeam < 0) {
                GameSettings.awayTeam = PlayCalculator.teams.length - 1;
            }
        } while (GameSettings.homeTeam == GameSettings.awayTeam && GameSettings.seasonMode == 0);
    }

    static final boolean isValidIndex(int index) {
        // True for 0 to 21 inclusive.
        if (index < 0x16 && index >= 0) {
            return true;
        }
        return false;
    }

    static final int distanceSquared(int x1, int y1, int x2, int y2) {
        // No square root is taken, so results are compared against squared limits. Differences
        // beyond 46340 overflow int.
        int dx = x2 - x1;
        int dy = y2 - y1;
        return (dx * dx + dy * dy);
    }

    // Table based square root; -1 for negative values
    static final int squareRoot(int value) {
        // Shifts the input right by an even number of bits until the index lies between 64 and
        // 255, then shifts the entry back by half that amount, since sqrt(v * 4^k) = 2^k *
        // sqrt(v). Below 256 the table is indexed directly and the entry divided by 16, which sets
        // the scale of the other branches; e.g. 65536 uses index 64 and doubles the entry.
        if (value >= 0x10000) {
            if (value >= 0x1000000) {
                if (value >= 0x10000000) {
                    if (value >= 0x40000000) {
                        return sqrtTable[value >> 24] << 8;
                    }
                    return sqrtTable[value >> 22] << 7;
                }
                if (value >= 0x4000000) {
                    return sqrtTable[value >> 20] << 6;
                }
                return sqrtTable[value >> 18] << 5;
            }
            if (value >= 0x100000) {
                if (value >= 0x400000) {
                    return sqrtTable[value >> 16] << 4;
                }
                return sqrtTable[value >> 14] << 3;
            }
            if (value >= 0x40000) {
                return sqrtTable[value >> 12] << 2;
            }
            return sqrtTable[value >> 10] << 1;
        }
        if (value >= 0x100) {
            if (value >= 0x1000) {
                if (value >= 0x4000) {
                    return sqrtTable[value >> 8];
                }
                return sqrtTable[value >> 6] >> 1;
            }
            if (value >= 0x400) {
                return sqrtTable[value >> 4] >> 2;
            }
            return sqrtTable[value >> 2] >> 3;
        }
        if (value >= 0) {
            return sqrtTable[value] >> 4;
        }
        return -1;
    }

    // Geometric vector direction computation
    static final int computeDirection(int dx, int dy, boolean unusedFlag) {
        // Splits the vector into quadrants: 0 for dx >= 0 and dy <= 0, 1 for dx >= 0 and dy > 0, 2
        // for dx < 0 and dy > 0, 3 for dx < 0 and dy <= 0. Bands are 0 when |dx| > 2|dy|, 1 when
        // |dx| > |dy| / 2, else 2, and the result is angleTable[quadrant * 3 + band]. E.g. dx -4
        // and dy 3 give quadrant 2, band 1, entry 7.
        int absX = dx;
        if (dx < 0) {
            absX = -absX;
        }
        int absY = dy;
        if (dy < 0) {
            absY = -absY;
        }
        int quadrant = 0x0;
        if (dy > 0) {
            quadrant++;
        }
        if (dx < 0) {
            quadrant = 3 - quadrant;
        }
        int band;
        if (absX > absY << 1) {
            band = 0;
        } else if (absX > absY / 2) {
            band = 1;
        } else {
            band = 2;
        }
        return angleTable[quadrant * 3 + band];
    }

    private static void resetLoadCounters() {
        loadExpected = 0;
        loadTotal = 0;
        loadCounter = 0;
        loadMax = 0;
    }

    // Runs one loading step per pass: only the step after the last completed one is allowed
    static final boolean tryLoadStep() {
        // loadCounter numbers the steps met in this pass and loadExpected counts completed steps,
        // so only the step numbered loadExpected may run, and only once startLoadPass has raised
        // loadTotal above it. After two completed steps, the third call of the pass runs and all
        // later calls return false.
        if (loadCounter == loadExpected && loadExpected < loadTotal) {
            loadExpected++;
            loadCounter++;
            return true;
        }
        loadCounter++;
        return false;
    }

    static final void failLoadStep() {
        // Undoes the count of the step that just ran. startLoadPass then finds loadExpected below
        // loadTotal and adds no step, so the same step runs again on the next pass.
        loadExpected--;
    }

    private static void startLoadPass() {
        // loadMax keeps the largest number of steps met in one pass and is the progress bar's
        // denominator. loadTotal grows by one only if the previous pass's step succeeded.
        if (loadCounter > loadMax) {
            loadMax = loadCounter;
        }
        loadCounter = 0;
        if (loadExpected == loadTotal) {
            loadTotal++;
            return;
        }
        System.err.println("Last loading update failed");
    }


    /**
     * Main menu ids; index 0 is the continue slot.
     */
    static private int[] menuIds;
    static private boolean hasContinue;
    /**
     * 0 for the main menu, 30 or 34 for the submenu shown beside it.
     */
    static private int menuMode = 0;
    static private int savedCursor;

    static private int fadeAlpha;
    static private boolean fadeOut;

    /**
     * Text id and action code for confirmation state 18, set by setPendingState.
     */
    static private int pendingArg1;
    static private int pendingArg2;

    // Menu mode selectors (menuMode)
    // 0: main menu (menuIds)
    // 30: menuItemIds
    // 34: submenuIds

    static private int[] submenuIds = {306};

    static private int[] menuItemIds;

    static private int[] defaultMenuIds = {50, 48};

    /**
     * Item index of the roster row under the cursor, written by draw in state 12.
     */
    static private int selectedIndex = -1;
    static private int savedRow = 0;
    static private int savedScroll = 0;

    static private int shownDivision;

    static private PlayEntry selectedPlayer;
    /**
     * One row of four rating label ids per position group for state 20; 0 marks an empty slot.
     */
    static private int[][] ratingLabelTable = {{108, 123, 110, 111}, {109, 113, 0, 0}, {114, 115, 0, 0}, {108, 116, 117, 0}, {108, 118, 119, 0}, {119, 120, 0, 0}, {108, 119, 120, 0}, {121, 122, 117, 0}};
    static private int[] ratingValues = new int[4];
    static private int[] ratingLabels;
    static private Frame logoImage;
    static private Frame cursorImage;
    static private int resultTextId = 0;
    /**
     * Cleared while a Cutscene is current in state 6; the next menu update without one then calls
     * leaveMenu.
     */
    static private boolean canContinue = true;

    /**
     * Row label ids of the team selection screen; update switches on these ids to decide what left
     * and right change.
     */
    static private int[] buttonIds = {0x51, 0x52, 0x130, 0x4c, 0x131};

    static int[] directionZ;
    static int[] directionX;
    private static int[] angleTable;
    private static int[] sqrtTable;

    // Loading progress counters
    static private int loadCounter, loadExpected, loadTotal, loadMax;

}
