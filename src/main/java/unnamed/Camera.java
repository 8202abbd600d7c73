/*
 * Keeps the static state of the on-field view: it moves a scroll point toward a target picked by a
 * per-play state machine, draws striped field rows, side markers, two horizontal lines and a small
 * cross overlay, and runs a compact action menu above a scoreboard strip. init must run before the
 * staged loaders loadResources and prepareAssets, because both read screenRect and statusBar. Each
 * load step runs only when GameController.tryLoadStep allows it, ends with Cache.markStep and
 * reports failure through failLoadStep. Each frame, updateCamera changes scrollX and scrollY,
 * which toScreenPoint and getScrollX/getScrollY read, so world-to-screen results depend on calling
 * it first. The menu state in menuState, itemIds and selectedIndex is shared by handleInput,
 * acceptKey, tickMenu and drawControls.
 */
package unnamed;

public final class Camera
{

    static
    {
        new IntStack(128);
        new IntStack(128);
    }

    /**
     * Copy of Controller.viewport after the controller layout is applied; statusBar and screenRect
     * are both cut from it in init.
     */
    static Rect viewport;
    /**
     * Strip 17 pixels high across the top of the viewport; it is the clip for drawScoreboard and
     * the base that panelRect is inset from.
     */
    private static Rect statusBar;
    static Rect screenRect;
    /**
     * Half of screenRect's size; it is subtracted from the scroll values, so scrollX and scrollY
     * name the point shown at the screen centre.
     */
    private static int centerX, centerY;
    /**
     * Number of 60-pixel rows drawField paints, rounded up with one extra row for partial rows: a
     * 300-pixel field gives (300 + 119) / 60 = 6.
     */
    private static int rowCount;
    private static int rowOffset;
    /**
     * World row number of the row being drawn, used to choose which marker windows appear and
     * which band of downMarker they show.
     */
    private static int markerValue;
    private static int rowIndex;
    private static int markerX;
    private static int rowTop;
    private static int worldRowY;
    /**
     * Loaded once from archive sprites 30 and 31; drawField draws downMarker at an offset behind
     * small clip windows, so only part of the image shows each time.
     */
    private static Sprite downMarker,  lineMarker;
    /**
     * clipRect is reused for every clipped draw; fieldRect covers the whole screen from the
     * origin, and while it is null loadResources knows its first step has not completed.
     */
    private static Rect clipRect,  fieldRect;
    /**
     * scrollPos holds the offsets reduced modulo the row and column period; rowPos is a reusable
     * screen cursor that is overwritten several times per row.
     */
    private static Point scrollPos,  rowPos;
    /**
     * Offsets set once in loadResources and applied to rowPos with setFrom(..., false) before the
     * small 7x7 marker windows are drawn.
     */
    private static Point offsetUp,  offsetDown;
    /**
     * Scratch vectors for the two horizontal lines; drawField writes only their z component before
     * converting them with toScreenPoint.
     */
    private static MotionVector yardStickA;
    private static Point yardStickPos;
    private static MotionVector yardStickB;
    private static Point yardStickBPos;
    /**
     * Scroll limits computed by resetOffsets; clampScrollX and clampScrollY keep targetX and
     * targetY inside them.
     */
    private static int maxScrollX;
    private static int minScrollX;
    private static int maxScrollY;
    private static int minScrollY;
    /**
     * Current state of updateCamera's machine, 0 to 4; resetOffsets sets 4, and drawField skips
     * the two horizontal lines while it is 4.
     */
    private static int cameraState;
    /**
     * Current scroll in pixels; updateCamera moves it toward targetX/targetY by at most 10 per
     * axis each call.
     */
    private static int scrollX, scrollY;
    /**
     * Clamped pixel target the scroll eases toward; snapToTarget copies it straight into
     * scrollX/scrollY.
     */
    private static int targetX, targetY;
    /**
     * Number of updateCamera passes spent in the current state; it is 0 on the first pass after a
     * state change, and state 0 snaps the camera then.
     */
    private static int stateTicks;
    /**
     * Target in fixed-point world units before the shift-and-divide conversion to pixels.
     */
    private static Point targetPos;
    /**
     * Text ids appended after a number as its suffix; indexed by quarter or down, so only indices
     * 0 to 3 exist.
     */
    private static int ordinalStringIds[] =
    {
        233, 234, 235, 236
    };
    /**
     * statusBar inset by 2% of the canvas width on each side; every scoreboard column is derived
     * from its width and height.
     */
    private static Rect panelRect;
    /**
     * Seven scoreboard strings: 0 and 1 team names, 2 quarter, 3 clock, 4 down and distance, 5
     * ball spot, 6 timeouts.
     */
    private static IntStack textBoxes[];
    private static BitmapFont font;
    /**
     * Last clock second written into textBoxes[3], so tickMenu rebuilds the clock text only when
     * the value changes.
     */
    private static int lastSeconds;
    /**
     * tableShown mirrors whether tableView was last set visible, which lets tickMenu toggle it
     * only on a change of the active player's action 10.
     */
    private static Tables tableView;
    private static boolean tableShown;
    /**
     * One view per entry of GameState.downSlots; all four must exist before setSlotVisible or
     * drawSlots is called.
     */
    static Tables slotViews[];
    private static boolean slotVisible;
    static Ticker leftTicker,  rightTicker;
    /**
     * Ticks left before the message set by showMessage is hidden; 0 means no countdown, and
     * canOpenMenu refuses while it is nonzero.
     */
    private static int timer;
    static boolean messageShown;
    /**
     * Overlay colours chosen by showOverlay's type argument: 0, 1, or anything else.
     */
    private static int colorDefault = 255245,  colorAlt = 14214403,  colorHighlight = 15274020;
    /**
     * The overlay is a world position converted to screen space on every drawField call, so it
     * stays fixed on the field while the camera scrolls.
     */
    private static boolean overlayVisible;
    private static MotionVector overlayOffset;
    private static Point overlayPos;
    private static int currentColor;
    /**
     * Scratch screen point shared by tickMenu and drawControls for player positions.
     */
    private static Point slotPos;
    /**
     * menuState values follow the code: 0 while the menu level rises, 1 when fully open, 2 while
     * it falls, 3 when closed and reset by initMenu. lastActionTime and lastPressTime gate
     * reopening and confirming for 10 ticks.
     */
    private static int lastActionTime,  lastPressTime,  menuState,  selectedIndex,  lastItem;
    /**
     * Count of filled action slots in itemIds[1..6].
     */
    static int itemCount;
    /**
     * Output buffer for Athlete.computeDistance; only element 0 is read here.
     */
    private static int distanceOut[] = new int[2];
    /**
     * Element 0 is the menu's open level, 0 to 127, animated by tickMenu; elements 1 to 6 hold
     * action ids, with -1 marking an empty slot.
     */
    private static int itemIds[] = new int[7];
    /**
     * Four crops of archive sprite 32; drawControls draws the first two at the screen edges when
     * more than one item is listed.
     */
    private static Sprite iconSprites[] = new Sprite[4];
    /**
     * Menu texts indexed by action id 0 to 16, the same ids stored in itemIds and dispatched by
     * handleInput.
     */
    private static IntStack itemTexts[] = new IntStack[17];
    /**
     * Set by canOpenMenu when a measured distance is under 0x51000; drawControls then draws the
     * larger, blinking icon.
     */
    private static boolean nearHint;
    /**
     * Copy of the text last drawn by drawMenuBox; it is reset whenever drawControls has nothing to
     * show.
     */
    private static IntStack labelText = new IntStack(32);
    /**
     * Stays true until the second stage of prepareAssets finishes, so the objects built in the
     * first two stages are created once across reloads.
     */
    private static boolean needsInit = true;
    private static Rect labelRect;
    /**
     * Scratch buffer for the mm:ss clock text before it is copied into textBoxes[3].
     */
    private static IntStack timerText = new IntStack(16);

    /**
     * Copies the controller viewport, applies the layout, then derives the 17-pixel status bar at
     * its top and the full-size screenRect with its centre. It must run before loadResources,
     * resetOffsets and prepareAssets, which all read screenRect or statusBar.
     */
    static final void init()
    {
        viewport = new Rect();
        viewport.copyFrom(Controller.viewport);
        Controller.layout.apply(viewport);
        statusBar = new Rect();
        statusBar.set(viewport.x, viewport.y, viewport.width, 17);
        screenRect = new Rect();
        screenRect.set(viewport.x, viewport.y, viewport.width, viewport.height);
        centerX = screenRect.width / 2;
        centerY = screenRect.height / 2;
    }

    // Converts fixed-point world coordinates into screen coordinates relative to the current scroll.
    static final void toScreenPoint(MotionVector vector, Point point)
    {
        // Shifting left by 9 then dividing by 16384 equals dividing by 32 while the shift does not
        // overflow: world x 3200 becomes 100. Magnitudes of 2^22 or more overflow the int shift.
        point.x = (vector.x << 9) / 16384;
        point.y = (vector.z << 9) / 16384;
        // Height is subtracted from the depth-derived y, so a raised object is drawn higher on
        // screen than its ground point.
        point.y -= (vector.y << 9) / 16384;
        // Makes the result relative to the view: with scrollX 100 and centerX 120, a point at
        // pixel x 100 lands at screen x 120, the centre.
        point.x -= scrollX - centerX;
        point.y -= scrollY - centerY;
    }

    /**
     * Two staged steps: the first builds the scratch points and rectangles and sizes fieldRect
     * from screenRect, the second loads the two marker sprites. The null checks make a repeated
     * load reuse what an earlier successful step built, and a thrown exception leaves the step to
     * fail through failLoadStep.
     */
    static final void loadResources()
    {
        if (GameController.tryLoadStep())
        {
            try
            {
                if (fieldRect == null)
                {
                    clipRect = new Rect();
                    scrollPos = new Point();
                    rowPos = new Point();
                    offsetUp = new Point();
                    // Both offsets shift x by 3; the up offset adds 12 to y and the down offset
                    // subtracts 8, and drawField applies them to rowPos before the 7x7 windows.
                    offsetUp.setOffset(3, 12, true);
                    offsetDown = new Point();
                    offsetDown.setOffset(3, -8, true);
                    fieldRect = new Rect();
                    fieldRect.set(0, 0, screenRect.width, screenRect.height);
                    // Rows are 60 pixels; adding 120 - 1 before dividing rounds up and leaves room
                    // for the partial rows at both edges when the field is scrolled.
                    rowCount = (fieldRect.height + 120 - 1) / 60;
                    yardStickA = new MotionVector();
                    yardStickPos = new Point();
                    yardStickB = new MotionVector();
                    yardStickBPos = new Point();
                }
                Cache.markStep();
            }
            catch (Exception exception)
            {
                System.err.println("Loading error: NFL06Screen.java Line: 253");
                GameController.failLoadStep();
            }
        }
        if (GameController.tryLoadStep())
        {
            try
            {
                if (downMarker == null)
                {
                    downMarker = Archive.loadSprite(30);
                    lineMarker = Archive.loadSprite(31);
                }
                Cache.markStep();
            }
            catch (Exception exception1)
            {
                System.err.println("Loading error: NFL06Screen.java Line: 262");
                GameController.failLoadStep();
            }
        }
    }

    /**
     * Paints the field for the given scroll offsets: rows 60 pixels tall, with the playable width
     * 320 pixels between two 4-pixel side bars. Rows whose world y is below 60 or at least 660 are
     * drawn as plain fill. Rows in between get two 30-pixel stripes and short line markers, then
     * marker windows at a side column. Finally it draws the two horizontal lines and the cross
     * overlay. It depends on loadResources and resetOffsets having run.
     */
    static final void drawField(GraphicsWrapper gfx, int offsetX, int offsetY)
    {
        // Java's % keeps the sign of the left side: offsetY 130 gives 10, so row 0 starts at y
        // -10, while offsetY -20 gives -20 and pushes row 0 down to y 20.
        scrollPos.x = offsetX % 328;
        scrollPos.y = offsetY % 60;
        markerX = 0;
        if (rowPos.x > 0)
            markerX = rowPos.x;
        if (markerX > fieldRect.width)
            markerX = fieldRect.width;
        // When offsetY is zero or negative, the top -offsetY pixels lie above the field; they are
        // filled, with a 4-pixel band at their bottom edge.
        if (offsetY <= 0)
        {
            // The shapes are symmetric about x = 160 - offsetX: with offsetX 0 there is a 5-wide
            // bar at x 158, a 46-wide bar from 138, and 4-wide bars at 134 and 184.
            int centerShift = 160 - offsetX;
            int topEdge = -offsetY;
            gfx.setClip(0, 0, fieldRect.width, topEdge);
            gfx.setColor(0);
            gfx.fillRect(0, 0, fieldRect.width, topEdge);
            gfx.setColor(13684944);
            gfx.fillRect(0, topEdge - 4, fieldRect.width, 4);
            int x1 = centerShift - 2;
            int y1 = topEdge - 23;
            int x2 = centerShift - 22;
            int y2 = topEdge - 29;
            int x3 = centerShift - 31;
            centerShift += 24;
            int y3 = topEdge - 68;
            gfx.setColor(0xffff00);
            gfx.fillRect(x1, y1, 5, 23);
            gfx.fillRect(x2, y2 + 3, 46, 3);
            gfx.fillRect(x3 + 5, y3, 4, 45);
            gfx.fillRect(centerShift, y3, 4, 45);
        }
        for (rowIndex = 0; rowIndex < rowCount; rowIndex++)
        {
            rowPos.x = -4 - scrollPos.x;
            rowPos.y = rowIndex * 60 - scrollPos.y;
            // World y of the row's top edge, which decides whether the row is plain fill or
            // striped.
            worldRowY = offsetY + rowPos.y;
            rowTop = 0;
            if (rowPos.y > 0)
                rowTop = rowPos.y;
            if (rowTop > fieldRect.height)
                rowTop = fieldRect.height;
            // The clip is restored every row because the marker windows later in the loop narrow
            // it.
            gfx.setClip(fieldRect.x, fieldRect.y, fieldRect.width, fieldRect.height);
            // With 60-pixel rows, only world rows 1 to 10, y 60 to 659, are striped; the row
            // before and all rows after are plain.
            if (worldRowY < 60 || worldRowY >= 660)
            {
                gfx.setColor(3436800);
                gfx.fillRect(0, rowPos.y, fieldRect.width, 60);
                gfx.setColor(13684944);
                if (worldRowY >= 660)
                    gfx.drawLine(0, rowPos.y, fieldRect.width, rowPos.y);
                // Outside the field, any part of the view left of field x 0 is filled, and a
                // 4-pixel bar marks field x 320 when the view extends past it.
                if (offsetX < 0)
                    gfx.fillRect(0, rowPos.y, -offsetX, 60);
                else
                if (offsetX > 320 - fieldRect.width)
                    gfx.fillRect(320 - offsetX, rowPos.y, 4, 60);
            }
            else
            {
                gfx.setColor(5409842);
                gfx.fillRect(rowPos.x + 4, rowPos.y, 320, 30);
                gfx.setColor(1331712);
                gfx.fillRect(rowPos.x + 4, rowPos.y + 30, 320, 30);
                gfx.setColor(13684944);
                gfx.fillRect(rowPos.x, rowPos.y, 4, 60);
                gfx.fillRect(rowPos.x + 4 + 320, rowPos.y, 4, 60);
                // Short markers at field x 3, 119, 204 and 321, each one pixel up and left, on
                // both stripe edges.
                gfx.drawImage(lineMarker, (rowPos.x + 3) - 1, rowPos.y - 1, 20);
                gfx.drawImage(lineMarker, (rowPos.x + 3) - 1, (rowPos.y - 1) + 30, 20);
                gfx.drawImage(lineMarker, (rowPos.x + 119) - 1, rowPos.y - 1, 20);
                gfx.drawImage(lineMarker, (rowPos.x + 119) - 1, (rowPos.y - 1) + 30, 20);
                gfx.drawImage(lineMarker, (rowPos.x + 204) - 1, rowPos.y - 1, 20);
                gfx.drawImage(lineMarker, (rowPos.x + 204) - 1, (rowPos.y - 1) + 30, 20);
                gfx.drawImage(lineMarker, (rowPos.x + 321) - 1, rowPos.y - 1, 20);
                gfx.drawImage(lineMarker, (rowPos.x + 321) - 1, (rowPos.y - 1) + 30, 20);
            }
            // Markers go in one column: field x 56 when offsetX is at most 69, otherwise field x
            // 251 if the view reaches past it. Example: offsetX 100 with width 176 gives 276 >
            // 251, so markerX is 151; with width 150 the row is skipped.
            if (offsetX <= 69)
            {
                markerX = 56 - offsetX;
            }
            else
            {
                if (offsetX + fieldRect.width <= 251)
                    continue;
                markerX = 251 - offsetX;
            }
            // World row number: offsetY 130 and rowIndex 2 give 250 / 60 = 4. Only rows 2 to 10
            // get markers.
            markerValue = (offsetY + rowIndex * 60) / 60;
            if (markerValue <= 1 || markerValue >= 11)
                continue;
            // Two pixels below the row's top edge.
            rowTop = ((rowIndex * 60 - scrollPos.y) - 1) + 3;
            rowPos.x = markerX;
            rowPos.y = rowTop;
            clipRect.set(rowPos.x, rowPos.y, 13, 9);
            if (clipRect.intersects(fieldRect))
            {
                gfx.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                gfx.drawImage(downMarker, rowPos.x, rowPos.y, 20);
            }
            // Rows 7 to 10 add a 7x7 window at offsetUp, showing the part of the sprite that lies
            // 7 left and 54 up of the image origin.
            if (markerValue > 6)
            {
                rowPos.setFrom(offsetUp, false);
                clipRect.set(rowPos.x, rowPos.y, 7, 7);
                if (clipRect.intersects(fieldRect))
                {
                    gfx.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                    gfx.drawImage(downMarker, rowPos.x - 7, rowPos.y - 54, 20);
                }
            }
            // The second window sits 12 pixels higher and shows band rowOffset of the sprite,
            // drawing it rowOffset * 9 pixels up. Rows 2 to 6 give 1 to 5, rows 7 to 10 give 4
            // down to 1; for example, row 8 gives 3 and shifts 27 pixels.
            rowTop -= 12;
            rowPos.x = markerX;
            rowPos.y = rowTop;
            clipRect.set(rowPos.x, rowPos.y, 13, 9);
            if (clipRect.intersects(fieldRect))
            {
                if (markerValue < 7)
                    rowOffset = markerValue - 1;
                else
                    rowOffset = 11 - markerValue;
                gfx.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                gfx.drawImage(downMarker, rowPos.x, rowPos.y - rowOffset * 9, 20);
            }
            // Rows 2 to 5 add the offsetDown window instead, so row 6 gets neither 7x7 window.
            if (markerValue < 6)
            {
                rowPos.setFrom(offsetDown, false);
                clipRect.set(rowPos.x, rowPos.y, 7, 7);
                if (clipRect.intersects(fieldRect))
                {
                    gfx.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                    gfx.drawImage(downMarker, rowPos.x, rowPos.y - 54, 20);
                }
            }
        }

        // Both lines are drawn only when the flag is set, the camera is not in state 4, and
        // ballPos is greater than firstDownPos. When possession differs from DriveState.side, both
        // z values are negated, mirroring the lines across z 0.
        if (GameState.needsRedraw && cameraState != 4 && DriveState.ballPos > DriveState.firstDownPos)
        {
            boolean flag = GameState.possession != DriveState.side;
            yardStickA.z = DriveState.firstDownPos;
            if (flag)
                yardStickA.z = -yardStickA.z;
            // Only z is converted, so the line's screen y is z / 32 adjusted by the scroll; each
            // line is a full-width strip 2 pixels high, drawn only if it meets fieldRect.
            toScreenPoint(yardStickA, yardStickPos);
            rowPos.x = 0;
            rowPos.y = yardStickPos.y;
            gfx.setColor(0xff8000);
            clipRect.set(0, rowPos.y, fieldRect.width, 2);
            if (clipRect.intersects(fieldRect))
            {
                gfx.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                gfx.fillRect(0, rowPos.y, fieldRect.width, 2);
            }
            yardStickB.z = DriveState.ballPos;
            if (flag)
                yardStickB.z = -yardStickB.z;
            toScreenPoint(yardStickB, yardStickBPos);
            rowPos.x = 0;
            rowPos.y = yardStickBPos.y;
            gfx.setColor(170);
            clipRect.set(0, rowPos.y, fieldRect.width, 2);
            if (clipRect.intersects(fieldRect))
            {
                gfx.setClip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                gfx.fillRect(0, rowPos.y, fieldRect.width, 2);
            }
        }
        // The cross is two diagonals of a 15x8 box starting at the converted overlay point, in the
        // colour picked by showOverlay.
        if (overlayVisible)
        {
            gfx.setClip(fieldRect.x, fieldRect.y, fieldRect.width, fieldRect.height);
            toScreenPoint(overlayOffset, overlayPos);
            gfx.setColor(currentColor);
            gfx.drawLine(overlayPos.x, overlayPos.y, overlayPos.x + 15, overlayPos.y + 8);
            gfx.drawLine(overlayPos.x + 15, overlayPos.y, overlayPos.x, overlayPos.y + 8);
        }
    }

    /**
     * Scroll limits centre the view: width 176 gives maxScrollX 4 + 72 = 76 and minScrollX -76;
     * height 208 gives (720 - 208) / 2 = 256 and -256. State 4 with ticks 0 means the next
     * updateCamera moves to state 0 and snaps, unless playType is 2.
     */
    static final void resetOffsets()
    {
        minScrollX = -(maxScrollX = 4 + (320 - screenRect.width) / 2);
        minScrollY = -(maxScrollY = (720 - screenRect.height) / 2);
        cameraState = 4;
        scrollX = 0;
        scrollY = 0;
        targetX = scrollX;
        targetY = scrollY;
        stateTicks = 0;
        if (targetPos == null)
            targetPos = new Point();
    }

    /**
     * Clamps into [minScrollX, maxScrollX]: 100 with a limit of 76 becomes 76.
     */
    private static final void clampScrollX(int x)
    {
        Camera.targetX = x;
        if (x < minScrollX)
            Camera.targetX = minScrollX;
        if (Camera.targetX > maxScrollX)
            Camera.targetX = maxScrollX;
    }

    /**
     * The lower limit is pushed 50 further when CombatDirector.mode is 256, and 30 otherwise: with
     * minScrollY -256 it becomes -306 or -286. The upper limit is unchanged.
     */
    private static final void clampScrollY(int y)
    {
        Camera.targetY = y;
        int minY = minScrollY;
        if (CombatDirector.mode == 256)
            minY -= 50;
        else
            minY -= 30;
        if (Camera.targetY < minY)
            Camera.targetY = minY;
        if (Camera.targetY > maxScrollY)
            Camera.targetY = maxScrollY;
    }

    /**
     * Runs the state machine until a state sets done, then eases the scroll. States 0 to 3 each
     * compute targetPos in world units, convert it to pixels and clamp it. A state change repeats
     * the loop at once with stateTicks reset to 0. Checked state by state, a start in any state 0
     * to 4 stops within one pass around the chain 4, 0, 1, 2, 3.
     */
    static final void updateCamera()
    {
        boolean done = false;
        while (!done)
        {
            int prevState = Camera.cameraState;
            switch (Camera.cameraState)
            {
                default:
                    break;

                case 0:
                    // For playType 4, state 0 hands over to state 1 once the clock has moved, and
                    // holds still while timeElapsed is 0.
                    if (GameState.playType == 4)
                    {
                        if (GameState.timeElapsed != 0)
                        {
                            Camera.cameraState = 1;
                            done = false;
                        }
                        else
                        {
                            done = true;
                        }
                    }
                    else
                    {
                        if (CombatDirector.mode == 32)
                        {
                            // Mode 32 follows CombatDirector's position, with world z used as the
                            // screen's vertical axis.
                            targetPos.x = CombatDirector.position.x;
                            targetPos.y = CombatDirector.position.z;
                        }
                        else
                        {
                            Athlete player;
                            // Index 0 or 11, picked from DriveState.side, flipped when
                            // DriveState.mode is 1.
                            if (DriveState.mode == 1)
                                player = GameState.players[(DriveState.side ^ 1) * 11];
                            else
                                player = GameState.players[DriveState.side * 11];
                            targetPos.x = player.position.x;
                            targetPos.y = player.position.z;
                            // Outside coach mode, the target moves up by a third of the grid
                            // height.
                            if (!GameState.isCoachMode())
                                targetPos.y -= GameController.gridHeight / 3;
                            if (GameState.canSwitchPlayer())
                            {
                                MotionVector offset = GameState.getTargetPlayer().position;
                                // Shifts targetPos so the player from getTargetPlayer stays inside
                                // the margins that clampToBounds keeps.
                                clampToBounds(offset.x, offset.z, targetPos);
                            }
                            if (GameState.canSwitchPlayer())
                            {
                                MotionVector offset = GameState.getTargetPlayer().position;
                                clampToBounds(offset.x, offset.z, targetPos);
                            }
                        }
                        clampScrollX((targetPos.x << 9) / 16384);
                        clampScrollY((targetPos.y << 9) / 16384);
                        // stateTicks is 0 on the first pass in this state, including right after
                        // resetOffsets, so the camera jumps instead of easing.
                        if (stateTicks == 0)
                            snapToTarget();
                        done = true;
                    }
                    break;

                case 1:
                    // State 1 tracks while the ball is on the ground and play is stopped; anything
                    // else moves on to state 2.
                    if (!GameState.ballInAir && GameState.isStopped())
                    {
                        Athlete player = GameState.getCameraPlayer();
                        int posX = 0;
                        int posY = 0;
                        boolean useTarget = false;
                        if (CombatDirector.mode == 32)
                        {
                            targetPos.x = CombatDirector.position.x;
                            targetPos.y = CombatDirector.position.z;
                        }
                        else
                        {
                            // With no camera player, CombatDirector's target is used if it has
                            // one. Its target coordinates become the clamp point only when
                            // possession is 0.
                            if (player == null)
                            {
                                if (CombatDirector.target != -1)
                                    player = GameState.players[CombatDirector.target];
                                posX = CombatDirector.targetX;
                                posY = CombatDirector.targetY;
                                useTarget = GameState.possession == 0;
                            }
                            if (player != null)
                            {
                                targetPos.x = player.position.x;
                                // The view sits a sixth of the grid height below the player.
                                targetPos.y = player.position.z + GameController.gridHeight / 6;
                                if (!useTarget && GameState.canSwitchPlayer())
                                {
                                    MotionVector offset = GameState.getTargetPlayer().position;
                                    posX = offset.x;
                                    posY = offset.z;
                                    useTarget = true;
                                }
                            }
                            else
                            {
                                targetPos.x = CombatDirector.position.x;
                                targetPos.y = CombatDirector.position.z;
                            }
                            if (useTarget)
                                clampToBounds(posX, posY, targetPos);
                        }
                        clampScrollX((targetPos.x << 9) / 16384);
                        clampScrollY((targetPos.y << 9) / 16384);
                        done = true;
                    }
                    else
                    {
                        Camera.cameraState = 2;
                        done = false;
                    }
                    break;

                case 2:
                    // During playType 4, the target is chosen in order: the target player in auto
                    // mode, CombatDirector's target when side is 1 and mode is 2, otherwise the
                    // ball. The ball target is offset down a sixth or up a third of the grid
                    // height depending on whether side matches possession.
                    if (GameState.playType == 4)
                    {
                        boolean useBall = true;
                        if (GameState.autoMode)
                            useBall = false;
                        if (DriveState.side == 1 && CombatDirector.mode == 2 && CombatDirector.target != -1)
                        {
                            useBall = false;
                            targetPos.x = GameState.players[CombatDirector.target].position.x;
                            targetPos.y = GameState.players[CombatDirector.target].position.z;
                        }
                        if (GameState.autoMode)
                        {
                            MotionVector offset = GameState.getTargetPlayer().position;
                            targetPos.x = offset.x;
                            targetPos.y = offset.z;
                        }
                        else
                        if (useBall)
                        {
                            targetPos.x = CombatDirector.position.x;
                            if (DriveState.side != GameState.possession)
                                targetPos.y = CombatDirector.position.z + GameController.gridHeight / 6;
                            else
                                targetPos.y = CombatDirector.position.z - GameController.gridHeight / 3;
                        }
                        // Mode 128 with possession nonzero and no auto mode overrides the target,
                        // then keeps CombatDirector's target point in view.
                        if (CombatDirector.mode == 128 && GameState.possession != 0 && !GameState.autoMode)
                        {
                            MotionVector offset = GameState.getTargetPlayer().position;
                            targetPos.x = offset.x;
                            targetPos.y = offset.z + GameController.gridHeight / 6;
                            clampToBounds(CombatDirector.targetX, CombatDirector.targetY, targetPos);
                        }
                        clampScrollX((targetPos.x << 9) / 16384);
                        clampScrollY((targetPos.y << 9) / 16384);
                        done = true;
                    }
                    else
                    if (GameState.timeElapsed == 0)
                    {
                        done = true;
                    }
                    else
                    {
                        Camera.cameraState = 3;
                        done = false;
                    }
                    break;

                case 3:
                    // For playType 5 the ball is followed. The second clamp runs last, so if the
                    // active player and the ball cannot both fit, the ball stays in view.
                    if (GameState.playType == 5)
                    {
                        targetPos.x = CombatDirector.position.x;
                        targetPos.y = CombatDirector.position.z - GameController.gridHeight / 3;
                        if (GameState.hasActivePlayer())
                        {
                            MotionVector offset = GameState.getTargetPlayer().position;
                            clampToBounds(offset.x, offset.z, targetPos);
                        }
                        clampToBounds(CombatDirector.position.x, CombatDirector.position.z, targetPos);
                        clampScrollX((targetPos.x << 9) / 16384);
                        clampScrollY((targetPos.y << 9) / 16384);
                        done = true;
                    }
                    else
                    if (GameState.timeElapsed == 0)
                    {
                        done = true;
                    }
                    else
                    {
                        Camera.cameraState = 4;
                        done = false;
                    }
                    break;

                case 4:
                    // State 4 waits while playType is 2, then restarts at state 0.
                    if (GameState.playType != 2)
                    {
                        Camera.cameraState = 0;
                        done = false;
                    }
                    else
                    {
                        done = true;
                    }
                    break;
            }
            // Counts passes in the same state; a change resets the count to 0, and state 0 uses
            // that to snap.
            if (Camera.cameraState == prevState)
            {
                stateTicks++;
            }
            else
            {
                stateTicks = 0;
            }
        }
        // Move towards the target by at most 10 units per axis.
        int dx = targetX - scrollX;
        int dy = targetY - scrollY;
        // absX becomes the larger of |dx| and |dy|; above 10, both are scaled so the larger moves
        // exactly 10. Example: dx 30, dy -15 gives 10 and -5, and integer division can round a
        // small component to 0.
        int absX = dx;
        if (dx < 0)
            absX = -absX;
        int absY = dy;
        if (dy < 0)
            absY = -absY;
        if (absX > absY)
            absY = absX;
        absX = absY;
        if (absX > 10)
        {
            dx = (dx * 10) / absX;
            dy = (dy * 10) / absX;
        }
        if (dx != 0 || dy != 0)
        {
            scrollX += dx;
            scrollY += dy;
        }
    }

    /**
     * Jumps with no easing; updateCamera calls it on the first pass of state 0.
     */
    static final void snapToTarget()
    {
        scrollX = targetX;
        scrollY = targetY;
    }

    /**
     * Left edge of the view in field pixels, because the scroll marks the view's centre.
     */
    static final int getScrollX()
    {
        return scrollX - centerX;
    }

    static final int getScrollY()
    {
        return scrollY - centerY;
    }

    /**
     * Moves point so the position (x, y) keeps a margin inside a grid-sized window around point:
     * 640 on the sides and top, 1280 at the bottom, in world units. Example: x 10000 with
     * gridWidth 5632 allows point.x from 7824 to 12176, so 5000 becomes 7824.
     */
    private static final void clampToBounds(int x, int y, Point point)
    {
        int maxX = x + GameController.gridWidth / 2 - 640;
        int minX = x - GameController.gridWidth / 2 + 640;
        int maxY = y + GameController.gridHeight / 2 - 1280;
        int minY = y - GameController.gridHeight / 2 + 640;
        if (point.x < minX)
            point.x = minX;
        else
        if (point.x > maxX)
            point.x = maxX;
        if (point.y < minY)
            point.y = minY;
        else
        if (point.y > maxY)
            point.y = maxY;
    }

    static final void drawGauge(GraphicsWrapper gfx)
    {
        // Faster quarterbacks get a longer range: speed 7 gives 4000, speed 3 gives 2000.
        int range = 4000 - (7 - GameState.getQuarterback().ratings.speed) * 500;
        int level;
        // The level is pauseTimer scaled to 0..256 of range, with negatives clamped to 0: speed 5
        // gives range 3000, and pauseTimer 1500 gives level 128.
        if ((level = (GameState.pauseTimer << 8) / range) < 0)
            level = 0;
        // Bar width is the same fraction of hudX: level 128 draws half of hudX.
        int width = (level * GameController.hudX) >> 8;
        int red, green;
        // Below 192, red is full and green rises from 0 at level 0 to 255 at level 191. From 192
        // up, green is full and red falls, for example to 128 at level 224.
        if (level < 192)
        {
            red = 255;
            green = 256 - ((192 - level) << 8) / 192;
        }
        else
        {
            red = ((256 - level) << 8) / 64;
            green = 255;
        }
        gfx.setColor((red << 16) | (green << 8));
        int panelHeight = Status.panelHeight;
        gfx.setClip(0, GameController.viewHeight - panelHeight, GameController.viewWidth, 15);
        gfx.fillRect(31, GameController.hudY - panelHeight, width, 7);
        IntStack label = Archive.loadPanel(13);
        // Key code 120 in statusKeys[1] selects statusLabels[0] for the label; any other value
        // selects statusLabels[1].
        if (Status.statusKeys[1] != 120)
        {
            Controller.drawLabel(gfx, GameState.font, 0xffffff, label, Status.statusLabels[1], 3);
            return;
        } else
        {
            Controller.drawLabel(gfx, GameState.font, 0xffffff, label, Status.statusLabels[0], 3);
            return;
        }
    }

    /**
     * Draws two text rows at a quarter and three quarters of the panel height, placing columns
     * from panelRect's width. With x 3 and width 170, the top row uses x 28, 47, 79, 143, and the
     * bottom row 28, 47, 80, 120, 158. panelRect and textBoxes come from prepareAssets, so it must
     * have run.
     */
    static final void drawScoreboard(GraphicsWrapper gfx)
    {
        int centerY, x;
        gfx.setClip(statusBar.x, statusBar.y, statusBar.width, statusBar.height);
        Controller.drawPanel(gfx, statusBar, 0, true);
        centerY = panelRect.y + panelRect.height / 4;
        x = panelRect.x + panelRect.width / 10 + 8;
        Controller.drawText(gfx, font, 0xffffff, DriveState.firstTeam.nameMenu, x, centerY, 3);
        x += panelRect.width / 10;
        x += 2;
        Controller.drawText(gfx, font, 0xffffff, textBoxes[0], x, centerY, 3);
        x += panelRect.width / 5;
        x -= 2;
        Controller.drawText(gfx, font, 0xffffff, textBoxes[2], x, centerY, 3);
        x += 4 * (panelRect.width / 10) - 4;
        Controller.drawText(gfx, font, 0xffffff, textBoxes[4], x, centerY, 3);
        x = panelRect.x + panelRect.width / 10 + 8;
        centerY += panelRect.height / 2;
        Controller.drawText(gfx, font, 0xffffff, DriveState.secondTeam.nameMenu, x, centerY, 3);
        x += panelRect.width / 10;
        x += 2;
        Controller.drawText(gfx, font, 0xffffff, textBoxes[1], x, centerY, 3);
        x += panelRect.width / 5;
        x--;
        Controller.drawText(gfx, font, 0xffffff, textBoxes[3], x, centerY, 3);
        x += panelRect.width / 4;
        x -= 2;
        Controller.drawText(gfx, font, 0xffffff, textBoxes[5], x, centerY, 3);
        x += panelRect.width / 4;
        x -= 4;
        Controller.drawText(gfx, font, 0xffffff, textBoxes[6], x, centerY, 3);
    }

    /**
     * Rebuilds every scoreboard string except the clock in textBoxes[3], which tickMenu owns.
     */
    static final void updateTexts()
    {
        textBoxes[0].reset(0);
        textBoxes[0].append(DriveState.teamNames[0]);
        textBoxes[1].reset(0);
        textBoxes[1].append(DriveState.teamNames[1]);
        textBoxes[2].reset(0);
        // Quarters 0 to 3 show as the number plus a suffix text; 4 and above show OT, so the
        // suffix table is never indexed past 3.
        if (DriveState.quarter >= 4)
        {
            textBoxes[2].append("OT");
        }
        else
        {
            textBoxes[2].append(DriveState.quarter + 1);
            Archive.appendText(ordinalStringIds[DriveState.quarter], textBoxes[2]);
        }
        // The down and spot texts are blanked from down 4 on or when DriveState.mode is 1, which
        // also keeps ordinalStringIds in range.
        if (DriveState.down >= 4 || DriveState.mode == 1)
        {
            textBoxes[4].reset(0);
            textBoxes[5].reset(0);
        }
        else
        {
            int yards;
            // The distance divided by 192 is clamped to 1..99: a gap of 1920 shows 10, a gap of
            // 100 shows 1.
            if ((yards = Math.abs(DriveState.firstDownPos - DriveState.ballPos) / 192) > 99)
                yards = 99;
            if (yards < 1)
                yards = 1;
            textBoxes[4].reset(0);
            textBoxes[4].append(DriveState.down + 1);
            Archive.appendText(ordinalStringIds[DriveState.down], textBoxes[4]);
            textBoxes[4].append(" AND ");
            textBoxes[4].append(yards);
            int ballYards;
            int side = (ballYards = DriveState.ballPos / 192) > 0 ? DriveState.side : DriveState.side ^ 1;
            if (ballYards < 0)
                ballYards = -ballYards;
            int yardLine = 50 - ballYards;
            textBoxes[5].reset(0);
            if (yardLine == 50)
            {
                textBoxes[5].append("THE 50");
            }
            else
            {
                textBoxes[5].append(side == 1 ? DriveState.secondTeam.nameMenu : DriveState.firstTeam.nameMenu);
                textBoxes[5].append(Archive.yardsLabel);
                textBoxes[5].append(yardLine);
            }
        }
        textBoxes[6].reset(0);
        textBoxes[6].append("TO: ");
        textBoxes[6].append(DriveState.timeouts);
    }

    /**
     * Applies one tick of input. Key 120 always closes the menu and requests controller state 6.
     * While the menu is closed the method returns true, otherwise false. Navigation works only
     * when the open level is 127, and a confirm needs more than 10 ticks since the menu opened.
     */
    static final boolean handleInput(int keys)
    {
        if (Controller.keyDown && Controller.lastKey == 120)
        {
            startClose();
            if (GameState.hasBallLockFlag)
                GameState.stopPlayClock();
            DriveState.configure(1, true);
            GameController.requestState(6);
        }
        if (menuState == 3)
        {
            if ((keys & 0x1010) != 0 && DriveState.side == 1 && canOpenMenu())
                GameState.setPlayMode(true);
            return true;
        }
        if (itemIds[0] >= 127)
        {
            // Bits in 0x804 step back and bits in 0x2008 step forward, wrapping at both ends.
            // Resetting level 0 means tickMenu needs four ticks (0, 33, 66, 99, then 127) before
            // the next step.
            if ((keys & 0x804) != 0)
            {
                itemIds[0] = 0;
                if (selectedIndex > 0)
                    selectedIndex--;
                else
                    selectedIndex = itemCount - 1;
            }
            if ((keys & 0x2008) != 0)
            {
                itemIds[0] = 0;
                if (selectedIndex < itemCount - 1)
                    selectedIndex++;
                else
                    selectedIndex = 0;
            }
        }
        // Keys also go to the active player when its slotIndex differs from DriveState.side.
        if (keys != 0)
            if (GameState.hasActivePlayer() && DriveState.side != GameState.getActivePlayer().slotIndex)
                GameState.getActivePlayer().handleKeys(keys);
        if (Controller.keyDown && Controller.lastKey == 13)
            startClose();
        if ((keys & 0x1010) != 0 && GameState.timeElapsed - lastPressTime > 10)
        {
            // When DriveState.side is nonzero, the player from autoOrder at autoIndex becomes
            // active before the chosen action runs.
            if (DriveState.side != 0)
                GameState.setActivePlayer(GameState.autoOrder[GameState.autoIndex]);
            GameState.pauseFlag = false;
            GameState.delayFlag = false;
            // Dispatches the selected id to the matching run method; ids 3 and 13 and any unlisted
            // id run nothing but are still stored as itemIndex.
            switch (itemIds[1 + selectedIndex])
            {
                default:
                    break;

                case 0:
                    GameState.getActivePlayer().runAction0();
                    break;

                case 1:
                    GameState.getActivePlayer().runAction1();
                    break;

                case 2:
                    GameState.getActivePlayer().runAction2();
                    break;

                case 4:
                    GameState.getActivePlayer().runAction4();
                    break;

                case 5:
                    GameState.getActivePlayer().runAction5();
                    break;

                case 6:
                    GameState.getActivePlayer().runAction6();
                    break;

                case 7:
                    GameState.getActivePlayer().runAction7();
                    break;

                case 8:
                    GameState.getActivePlayer().runAction8();
                    break;

                case 9:
                    GameState.getActivePlayer().runAction9();
                    break;

                case 10:
                    GameState.getActivePlayer().runAction10();
                    break;

                case 11:
                    GameState.getActivePlayer().runAction11();
                    break;

                case 12:
                    GameState.getActivePlayer().runAction12();
                    break;

                case 14:
                    GameState.getActivePlayer().runAction14();
                    break;

                case 15:
                    GameState.getActivePlayer().runAction15();
                    break;

                case 16:
                    GameState.getActivePlayer().runAction16();
                    break;
            }
            GameState.getActivePlayer().itemIndex = itemIds[1 + selectedIndex];
            // Closes and clears the menu, and starts the 10-tick refusal in canOpenMenu.
            initMenu();
        }
        return false;
    }

    /**
     * Adds an action id to the first empty of the six slots, only while the menu is closed and
     * canOpenMenu allows it; id 4 is refused. The selection moves to the middle: the third item
     * makes itemCount 3 and selectedIndex 1. A full list returns false.
     */
    static final boolean acceptKey(int key)
    {
        if (key == 4)
            return false;
        else
        if (menuState != 3)
            return false;
        else
        if (!canOpenMenu())
            return false;
        for (int i = 0; i < 6; i++)
            if (itemIds[i + 1] == -1)
            {
                itemIds[i + 1] = key;
                selectedIndex = ++itemCount >> 1;
                return true;
            }

        return false;
    }

    /**
     * A far-past lastActionTime lets canOpenMenu pass its 10-tick gate at once. A large
     * lastPressTime keeps confirms blocked until openPauseMenu records the real time.
     */
    static final void resetTimes()
    {
        lastActionTime = -100000;
        lastPressTime = 100000;
    }

    /**
     * Also sets the open level in itemIds[0] to -1, so the next opening climbs -1, 32, 65, 98,
     * then clamps to 127.
     */
    static final void initMenu()
    {
        for (int i = 0; i < 7; i++)
            itemIds[i] = -1;

        menuState = 3;
        itemCount = 0;
        selectedIndex = 0;
        lastActionTime = GameState.timeElapsed;
        Controller.removeScreen(13);
    }

    /**
     * Starts the opening animation and pushes screen 13. pauseTimer 100 feeds drawGauge until
     * tickMenu, while the menu is not closed, holds it at 10.
     */
    static final void openPauseMenu()
    {
        if (!canOpenMenu())
        {
            return;
        }
        else
        {
            menuState = 0;
            lastPressTime = GameState.timeElapsed;
            GameState.pauseFlag = true;
            GameState.delayFlag = true;
            GameState.pauseTimer = 100;
            GameState.startTimer(25);
            GameState.setState(0);
            Controller.pushScreen(13, 4);
            return;
        }
    }

    /**
     * tickMenu then lowers the level by 33 per tick: 127, 94, 61, 28, -5, and initMenu runs on the
     * fourth tick.
     */
    private static void startClose()
    {
        menuState = 2;
        GameState.pauseFlag = false;
        GameState.delayFlag = false;
        Controller.removeScreen(13);
    }

    /**
     * Builds the bottom text in Archive.tableText and draws it. When the menu is closed and
     * openable, it also draws an icon at the bottom centre. When the menu is not closed, it
     * records lastItem, draws arrows if more than one item is listed, and draws a blinking marker
     * over the active player.
     */
    static final void drawControls(GraphicsWrapper gfx)
    {
        boolean hasContent = false;
        gfx.setClip(0, 0, 100 * Cache.canvas.getWidth() / 100, 100 * Cache.canvas.getHeight() / 100);
        Archive.tableText.reset(0);
        if (menuState == 3)
        {
            boolean show = false;
            int hovered = lastItem;
            // While the menu is closed, the text for lastItem is shown only if the item's
            // condition holds for the ball holder.
            if (hovered != -1 && GameState.playType == 4 && GameState.hasHeldBall() && GameState.players[GameState.heldIndex].health > 0)
            {
                boolean flag = false;
                Athlete player = GameState.players[GameState.heldIndex];
                switch (hovered)
                {
                    case 3:
                    case 4:
                    default:
                        break;

                    case 0:
                        // Each id checks its own condition: 0 tests 0x10, 1 tests 0x20, 2 either
                        // bit of 0x300, 5 tests 0x80, 6 holding the ball, 7 and 8 positive yard
                        // counts; ids 3, 4 and others show nothing.
                        flag = (player.attributes.flags & 0x10) != 0;
                        break;

                    case 1:
                        flag = (player.attributes.flags & 0x20) != 0;
                        break;

                    case 2:
                        flag = (player.attributes.flags & 0x300) != 0;
                        break;

                    case 5:
                        flag = (player.attributes.flags & 0x80) != 0;
                        break;

                    case 6:
                        flag = player.isHoldingBall();
                        break;

                    case 7:
                        flag = player.getPassYards() > 0;
                        break;

                    case 8:
                        flag = player.getRushYards() > 0;
                        break;
                }
                show = flag;
            }
            if (show && DriveState.side == 0 && GameState.hasHeldBall() && GameState.getHeldPlayer().health > 0)
            {
                Archive.tableText.append(itemTexts[GameState.getHeldPlayer().itemIndex]);
                hasContent = true;
            }
        }
        else
        if (menuState != 2)
        {
            boolean flag = false;
            // An empty open menu shows text 78 instead of an item name.
            if (itemCount == 0)
                flag = true;
            if (flag)
            {
                Archive.appendText(78, Archive.tableText);
            }
            else
            {
                Archive.tableText.append(itemTexts[itemIds[1 + selectedIndex]]);
            }
            hasContent = true;
        }
        if (canOpenMenu() && menuState == 3)
        {
            if (hasContent)
                drawMenuBox(gfx, Archive.tableText);
            else
                labelText.reset(0);
            boolean flashing = false;
            // With the hint set, the colour alternates every 2 ticks, because bit 1 of the time is
            // tested.
            if (nearHint)
                flashing = ((GameState.timeElapsed >> 1) & 1) != 0;
            if (!flashing)
                gfx.setColor(0xff00);
            else
                gfx.setColor(0xffff00);
            // The shift binds last, so this is (width - 11) / 2: width 176 gives 82, centring the
            // 11-pixel icon.
            int cx = 100 * Cache.canvas.getWidth() / 100 - 11 >> 1;
            int cy = (100 * Cache.canvas.getHeight() / 100 - Status.panelHeight) - 11;
            // The hint icon is 3 pixels up and left in a 16-pixel square, filled with a stepped
            // shape that widens downward into a four-line base; otherwise a smaller 10-pixel
            // version is drawn.
            if (nearHint)
            {
                cx -= 3;
                cy -= 3;
                gfx.drawRect(cx, cy, 16, 16);
                gfx.drawLine(cx + 7, cy + 4, cx + 9, cy + 4);
                gfx.drawLine(cx + 6, cy + 5, cx + 10, cy + 5);
                gfx.drawLine(cx + 5, cy + 6, cx + 11, cy + 6);
                gfx.drawLine(cx + 4, cy + 7, cx + 12, cy + 7);
                gfx.drawLine(cx + 3, cy + 8, cx + 13, cy + 8);
                gfx.drawLine(cx + 2, cy + 9, cx + 14, cy + 9);
                gfx.drawLine(cx + 1, cy + 10, cx + 15, cy + 10);
                gfx.drawLine(cx + 1, cy + 11, cx + 15, cy + 11);
                gfx.drawLine(cx + 1, cy + 12, cx + 15, cy + 12);
                gfx.drawLine(cx + 1, cy + 13, cx + 15, cy + 13);
                return;
            }
            gfx.drawRect(cx, cy, 10, 10);
            gfx.drawLine(cx + 5, cy + 2, cx + 5, cy + 2);
            gfx.drawLine(cx + 4, cy + 3, cx + 6, cy + 3);
            gfx.drawLine(cx + 3, cy + 4, cx + 7, cy + 4);
            gfx.drawLine(cx + 2, cy + 5, cx + 8, cy + 5);
            gfx.drawLine(cx + 1, cy + 6, cx + 9, cy + 6);
            gfx.drawLine(cx + 1, cy + 7, cx + 9, cy + 7);
            return;
        }
        if (menuState == 3)
        {
            if (hasContent)
                drawMenuBox(gfx, Archive.tableText);
            else
                labelText.reset(0);
            return;
        }
        // With no items, slot 1 holds -1, so lastItem becomes -1 and the closed-menu text is
        // suppressed later.
        lastItem = itemIds[1 + selectedIndex];
        if (hasContent)
            drawMenuBox(gfx, Archive.tableText);
        else
            labelText.reset(0);
        if (itemCount > 1)
        {
            int yOffset = 100 * Cache.canvas.getHeight() / 100 - Status.panelHeight - 17;
            gfx.drawImage(iconSprites[0], 5, yOffset + 3, 0);
            gfx.drawImage(iconSprites[1], (100 * Cache.canvas.getWidth() / 100 - 6) - 5, yOffset + 3, 0);
        }
        // (timeElapsed & 4) makes the marker show for 4 ticks and hide for 4.
        if (GameState.hasActivePlayer() && menuState != 3 && (GameState.timeElapsed & 4) == 0)
        {
            Athlete player = GameState.getActivePlayer();
            toScreenPoint(player.position, slotPos);
            gfx.setColor(0xffff00);
            // Small downward triangle above the active player.
            int x1 = slotPos.x - 2 - 3;
            int x2 = x1 + 8;
            int y1 = slotPos.y - 1 - 6;
            for (int step = 0; step < 4; step++)
            {
                gfx.drawLine(x1, y1, x2, y1);
                x1++;
                x2--;
                y1++;
            }
        }
    }

    /**
     * Draws a box as tall as the font offset plus 1% of the canvas height, just above the status
     * panel. The text goes in the box, and into a status label slot while the menu is not closed.
     */
    private static void drawMenuBox(GraphicsWrapper gfx, IntStack menu)
    {
        labelText.reset(0);
        labelText.append(menu);
        gfx.setColor(0);
        // 1 * height / 100 is 1% of the canvas height: 208 gives 2 extra pixels.
        int height = GameState.font.getOffset() + 1 * Cache.canvas.getHeight() / 100;
        labelRect.set(0, 100 * Cache.canvas.getHeight() / 100 - Status.panelHeight - height, 100 * Cache.canvas.getWidth() / 100, height);
        Controller.drawPanel(gfx, labelRect, 0, true);
        Archive.fillPanel(13, menu);
        Controller.drawLabel(gfx, GameState.font, 0xffffff, labelText, labelRect, 1);
        if (menuState != 3)
        {
            // Key 120 in statusKeys[1] again switches between statusLabels[0] and [1], each with
            // its own third argument.
            if (Status.statusKeys[1] != 120)
            {
                Controller.drawLabel(gfx, GameState.font, 0xffffff, menu, Status.statusLabels[1], 10);
                return;
            } else
            {
                Controller.drawLabel(gfx, GameState.font, 0xffffff, menu, Status.statusLabels[0], 6);
                return;
            }
        }
    }

    /**
     * Decides whether the menu may be used now, and sets nearHint on the way. For 9 ticks after
     * initMenu it refuses, while the same tick passes. It also refuses outside playType 4, in
     * CombatDirector modes 4, 32, 64, 128 and 256, while a message counts down, and when side 0
     * has selectedPlay in phase 8.
     */
    private static boolean canOpenMenu()
    {
        // Example: with lastActionTime 500, ticks 501 to 509 refuse and tick 500 or 510 passes;
        // nearHint keeps its old value on a refusal here.
        if (GameState.timeElapsed != lastActionTime && GameState.timeElapsed - lastActionTime < 10)
            return false;
        nearHint = false;
        if (GameState.playType != 4)
            return false;
        switch (CombatDirector.mode)
        {
            case 4:
            case 32:
            case 64:
            case 128:
            case 256:
                return false;

            default:
                break;
        }
        if (timer != 0)
            return false;
        if (DriveState.side == 0 && PlayScreen.selectedPlay.phase == 8)
            return false;
        // For side 0, the answer is true only with a ball holder whose state is not 4 and whose
        // health is 0 or below.
        if (DriveState.side == 0)
        {
            if (GameState.hasHeldBall())
            {
                Athlete player = GameState.getHeldPlayer();
                if (player.state == 4)
                    return false;
                if (player.health <= 0)
                {
                    player.computeDistance(distanceOut, true, false);
                    if (distanceOut[0] < 0x51000)
                        nearHint = true;
                    return true;
                }
            }
            return false;
        }
        // For other sides, both exits return true, so the loop only decides nearHint. The
        // threshold is 230400 * 64 = 14745600, and 0x51000 is 331776.
        for (int i = 0; i < 11; i++)
            if (GameState.scoreAthlete(GameState.players[i]) < 230400 * 64)
            {
                Athlete player;
                if (CombatDirector.mode == 2)
                {
                    (player = GameState.getCameraPlayer()).computeDistance(distanceOut, true, false);
                    if (distanceOut[0] < 0x51000 && player.getDistance() < 0x51000)
                        nearHint = true;
                } else
                if (GameState.ballInAir)
                {
                    GameState.getHeldPlayer().computeDistance(distanceOut, true, false);
                    if (distanceOut[0] < 0x51000)
                        nearHint = true;
                }
                return true;
            }

        return true;
    }

    /**
     * Seven staged load steps. The first two build the overlay, tickers, slot and table views,
     * guarded by needsInit; that flag clears only in step two, so a failure there rebuilds step
     * one's objects on the next load. Later steps reset scoreboard, menu, texts, icons and timers.
     * statusBar must exist, so init has to run first.
     */
    static final void prepareAssets()
    {
        if (GameController.tryLoadStep())
        {
            try
            {
                if (needsInit)
                {
                    overlayVisible = false;
                    overlayOffset = new MotionVector();
                    overlayPos = new Point();
                    currentColor = colorDefault;
                    leftTicker = new Ticker(0);
                    rightTicker = new Ticker(4);
                }
                Cache.markStep();
            }
            catch (Exception exception)
            {
                System.err.println("Loading error: NFL06Screen.java Line: 2868");
                GameController.failLoadStep();
            }
        }
        if (GameController.tryLoadStep())
        {
            try
            {
                if (needsInit)
                {
                    slotViews = new Tables[4];
                    for (int i = 0; i < 4; i++)
                        slotViews[i] = new Tables(i);

                    tableView = new Tables(5);
                    slotPos = new Point();
                    needsInit = false;
                }
                Cache.markStep();
            }
            catch (Exception exception1)
            {
                System.err.println("Loading error: NFL06Screen.java Line: 2885");
                GameController.failLoadStep();
            }
        }
        if (GameController.tryLoadStep())
        {
            try
            {
                leftTicker.reset();
                rightTicker.reset();
                overlayVisible = false;
                slotVisible = false;
                tableShown = false;
                if (panelRect == null)
                {
                    panelRect = new Rect();
                    // Inset by 2% of the canvas width on both sides: width 176 gives 3, so the
                    // panel starts 3 pixels in and is 170 wide.
                    panelRect.set(statusBar.x + 2 * Cache.canvas.getWidth() / 100, statusBar.y, statusBar.width - ((2 * Cache.canvas.getWidth() / 100) << 1), statusBar.height);
                    new Rect();
                    textBoxes = new IntStack[7];
                    for (int i = 0; i < 7; i++)
                        textBoxes[i] = new IntStack(32);

                    font = GameController.logoImage;
                }
                lastSeconds = 0;
                // Clearing the clock text makes tickMenu rebuild it on its next call, because it
                // rebuilds whenever the text is empty.
                textBoxes[3].reset(0);
                updateTexts();
                hideMessage();
                // Depends on slotViews from step two.
                setSlotVisible(false);
                Cache.markStep();
            }
            catch (Exception exception2)
            {
                System.err.println("Loading error: NFL06Screen.java Line: 2989");
                GameController.failLoadStep();
            }
        }
        if (GameController.tryLoadStep())
        {
            try
            {
                if (labelRect == null)
                {
                    labelRect = new Rect();
                }
                // Leaves the menu closed with no items; lastItem -1 suppresses the closed-menu
                // text until an item is chosen.
                menuState = 3;
                selectedIndex = 0;
                itemCount = 0;
                lastItem = -1;
                for (int i = 0; i < 7; i++)
                    itemIds[i] = -1;

                Cache.markStep();
            }
            catch (Exception exception3)
            {
                System.err.println("Loading error: ContextMenu.hpp Line: 173");
                GameController.failLoadStep();
            }
        }
        if (GameController.tryLoadStep())
        {
            try
            {
                // Array index is the action id; the text ids do not run in order, so each index
                // must stay paired with its id.
                itemTexts[0] = null;
                itemTexts[0] = Archive.loadText(237);
                itemTexts[1] = Archive.loadText(238);
                itemTexts[2] = Archive.loadText(239);
                itemTexts[3] = Archive.loadText(240);
                itemTexts[4] = Archive.loadText(241);
                itemTexts[5] = Archive.loadText(242);
                itemTexts[6] = Archive.loadText(253);
                itemTexts[7] = Archive.loadText(243);
                itemTexts[8] = Archive.loadText(244);
                itemTexts[9] = Archive.loadText(245);
                itemTexts[10] = Archive.loadText(246);
                itemTexts[11] = Archive.loadText(251);
                itemTexts[12] = Archive.loadText(250);
                itemTexts[13] = Archive.loadText(247);
                itemTexts[14] = Archive.loadText(248);
                itemTexts[15] = Archive.loadText(249);
                itemTexts[16] = Archive.loadText(252);
                Cache.markStep();
            }
            catch (Exception exception4)
            {
                System.err.println("Loading error: ContextMenu.hpp Line: 246");
                GameController.failLoadStep();
            }
        }
        if (GameController.tryLoadStep())
        {
            try
            {
                Sprite sheet = Archive.loadSprite(32);
                // Crops: two 6x11 pieces at x 0 and 17, and two 10x6 pieces at (7, 0) and (7, 5)
                // that overlap by one row.
                iconSprites[0] = Archive.cropSprite(sheet, 0, 0, 6, 11);
                iconSprites[1] = Archive.cropSprite(sheet, 17, 0, 6, 11);
                iconSprites[2] = Archive.cropSprite(sheet, 7, 0, 10, 6);
                iconSprites[3] = Archive.cropSprite(sheet, 7, 5, 10, 6);
                Cache.markStep();
            }
            catch (Exception exception5)
            {
                System.err.println("Loading error: ContextMenu.hpp Line: 255");
                GameController.failLoadStep();
            }
        }
        if (GameController.tryLoadStep())
        {
            try
            {
                resetTimes();
                labelText.reset(0);
                Cache.markStep();
            }
            catch (Exception exception6)
            {
                System.err.println("Loading error: ContextMenu.hpp Line: 289");
                GameController.failLoadStep();
            }
        }
    }

    /**
     * Advances one tick: counts down the message, rebuilds the clock when its second changes,
     * ticks both tickers, and positions the table and slot views over players. It also animates
     * the menu's open level.
     */
    static final void tickMenu()
    {
        // A timer of 0 stays idle; a positive timer hides the message on the tick it reaches 0.
        if (timer > 0 && --timer == 0)
            hideMessage();
        // Rounds milliseconds up to whole seconds: 61001 becomes 62 and shows 01:02, 60000 shows
        // 01:00, 0 shows 00:00. Minutes above 99 show three digits.
        int seconds = (DriveState.elapsedMs + 1000 - 1) / 1000;
        if (lastSeconds != seconds || textBoxes[3].length() == 0)
        {
            lastSeconds = seconds;
            textBoxes[3].reset(0);
            IntStack box = textBoxes[3];
            int total = seconds;
            int sec = total % 60;
            int min = total / 60;
            timerText.reset(0);
            if (min < 10)
                timerText.append(0);
            timerText.append(min);
            timerText.append(":");
            if (sec < 10)
                timerText.append(0);
            timerText.append(sec);
            box.append(timerText);
        }
        leftTicker.tick();
        rightTicker.tick();
        Athlete player = GameState.getActivePlayer();
        // The table follows whether the active player has action 10; mode 32 forces it hidden at
        // the end of every tick.
        if (tableShown)
        {
            if (!player.hasAction(10))
            {
                tableView.setVisible(false);
                tableShown = false;
            }
        }
        else
        if (player.hasAction(10))
        {
            tableView.setVisible(true);
            tableShown = true;
        }
        if (CombatDirector.mode == 32)
        {
            tableView.setVisible(false);
            tableShown = false;
        }
        if (tableShown)
        {
            toScreenPoint(player.position, slotPos);
            int tableX = slotPos.x;
            int tableY = slotPos.y;
            // The view sits 7 pixels below the player and is clamped into [9, wrapX] by [9,
            // wrapY]. The angle comes from the actual point minus the clamped one: (0, -7) while
            // unclamped, and toward the player once it is pushed to an edge.
            tableY += 7;
            if (tableX < 9)
                tableX = 9;
            if (tableX > GameController.wrapX)
                tableX = GameController.wrapX;
            if (tableY < 9)
                tableY = 9;
            if (tableY > GameController.wrapY)
                tableY = GameController.wrapY;
            int wx = slotPos.x - tableX;
            int wy = slotPos.y - tableY;
            int angle = GameController.angleLookup(wx, wy, false);
            tableView.show(angle, player.getColor(), tableX, tableY);
        }
        if (slotVisible)
        {
            for (int i = 0; i < 4; i++)
            {
                // A slot of -1 hides its view; the other slots are placed with the same
                // clamp-and-angle steps as the table.
                if (GameState.downSlots[i] == -1)
                {
                    slotViews[i].setVisible(false);
                    continue;
                }
                Athlete player2 = GameState.players[GameState.downSlots[i]];
                toScreenPoint(player2.position, slotPos);
                int tableX = slotPos.x;
                int tableY = slotPos.y;
                tableY += 7;
                if (tableX < 9)
                    tableX = 9;
                if (tableX > GameController.wrapX)
                    tableX = GameController.wrapX;
                if (tableY < 9)
                    tableY = 9;
                if (tableY > GameController.wrapY)
                    tableY = GameController.wrapY;
                int wx = slotPos.x - tableX;
                int wy = slotPos.y - tableY;
                int angle = GameController.angleLookup(wx, wy, false);
                slotViews[i].show(angle, player2.getColor(), tableX, tableY);
            }

        }
        // While the menu is not closed, pauseTimer is held at 10. The level rises 33 per tick
        // while opening, falls 33 while closing, and in state 1 climbs back to 127 after
        // navigation reset it.
        if (menuState != 3)
        {
            GameState.pauseTimer = 10;
            if (menuState == 0)
            {
                itemIds[0] += 0x21;
                if (itemIds[0] > 127)
                {
                    itemIds[0] = 127;
                    menuState = 1;
                    return;
                }
            }
            else
            if (menuState == 2)
            {
                itemIds[0] -= 0x21;
                if (itemIds[0] < 0)
                    initMenu();
            }
            else
            {
                if (itemIds[0] < 127)
                    itemIds[0] += 0x21;
                if (itemIds[0] >= 127)
                    itemIds[0] = 127;
            }
        }
    }

    /**
     * Keeps slotVisible in step with the four views so tickMenu places them only while shown.
     */
    static final void setSlotVisible(boolean visible)
    {
        for (int i = 0; i < 4; i++)
            slotViews[i].setVisible(visible);

        slotVisible = visible;
    }

    static final void drawSlots(GraphicsWrapper gfx)
    {
        for (int i = 0; i < 4; i++)
            slotViews[i].draw(gfx);

    }

    static final void drawTable(GraphicsWrapper gfx)
    {
        tableView.draw(gfx);
    }

    static final void setTickersVisible(boolean visible)
    {
        leftTicker.visible = visible;
        rightTicker.visible = visible;
    }

    /**
     * Picks the cross colour from type, then places it at world x and z from x and y with height
     * 0. drawField converts it every frame.
     */
    static final void showOverlay(int x, int y, int type)
    {
        if (type == 0)
            currentColor = colorDefault;
        else
        if (type == 1)
            currentColor = colorAlt;
        else
            currentColor = colorHighlight;
        overlayOffset.z = overlayOffset.y = overlayOffset.x = 0;
        overlayOffset.x += x;
        overlayOffset.y = overlayOffset.y;
        overlayOffset.z += y;
        overlayVisible = true;
    }

    static final void hideOverlay()
    {
        overlayVisible = false;
    }

    /**
     * Stops the countdown and empties the popup text.
     */
    static final void hideMessage()
    {
        messageShown = false;
        timer = 0;
        Controller.popupMenu.reset(0);
    }

    /**
     * The message stays for duration ticks of tickMenu. Its panel is inset 5 pixels on each side
     * and 20 at top and bottom: a 176x208 screen gives 166x168.
     */
    static final void showMessage(int duration)
    {
        messageShown = true;
        Camera.timer = duration;
        Rect rect;
        (rect = new Rect()).set(screenRect.x + 5, screenRect.y + 20, screenRect.width - 10, screenRect.height - 40);
        Controller.showPanel(GameState.font, rect, 1);
    }
}
