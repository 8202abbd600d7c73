/*
 * Renders the in-play screen of a football match and drives its camera and in-play move menu, all
 * through static state shared by every method. onGameStart sizes the view from the HUD panel,
 * loadFrameArray then builds the field tiles, and initContextMenu loads the menu, scoreboard and
 * marker assets; each must run before the drawing and update methods that read the objects it
 * creates. Each tick, update advances timers, the clock text, the edge and receiver icons and the
 * menu slide, while updateViewMode moves the camera that projectPointVec and drawField use to turn
 * world units into view pixels. handleMenuInput, addMenuOption, openMenu, startMenuClose and
 * closeMenu cycle menuContext through slide-in, open, slide-out and closed, and drawMenu draws
 * whichever state is current.
 */
package unnamed;

public final class PlayScreen {
   /**
    * Copy of HudDisplay.menuPanelRect made in onGameStart; the text box and viewRect are both
    * taken from it.
    */
   static Rect tempRect1;
   /**
    * Top 17-pixel strip of the panel; drawScoreboard clips to it and fills it, and scoreRect is
    * inset from it.
    */
   private static Rect headerRect;
   /**
    * Panel area the field is drawn in. Its half sizes centre the camera, its size sets fieldRect
    * and the camera scroll range, and messages are placed inside it.
    */
   static Rect viewRect;
   private static int halfWidth;
   private static int halfHeight;
   /**
    * Number of 60-pixel field rows drawn per frame, one more than the view height needs so rows
    * cut at both edges are covered.
    */
   private static int rowCount;
   /**
    * Which 9-pixel cell of markerFrame a yard marker shows; drawField derives it from yardRow.
    */
   private static int markerOffset;
   /**
    * Index of the 60-pixel row of the whole field that a drawn row shows; markers appear only for
    * indices 2 through 10.
    */
   private static int yardRow;
   private static int row;
   /**
    * markerX, markerY and rowScreenY are per-row scratch values of drawField, kept in fields
    * rather than locals.
    */
   private static int markerX;
   private static int markerY;
   private static int rowScreenY;
   /**
    * 14 by 61 strip cut from resource frame 42 in loadFrameArray; drawField shows parts of it
    * through small clip windows, shifted up in 9-pixel steps.
    */
   private static Frame markerFrame;
   /**
    * 328 by 60 tile of one field row: two half-height stripes, hash marks and 4-pixel grey edges,
    * built once per load and drawn for every row inside the playing area.
    */
   private static Frame fieldFrame;
   private static Frame goalBaseFrame;
   private static Frame goalPostFrame;
   private static Frame leftUprightFrame;
   private static Frame rightUprightFrame;
   /**
    * Scratch clip window reused for each marker piece and line in drawField.
    */
   private static Rect clipRect;
   /**
    * View-sized rectangle at the origin; while it is null loadFrameArray has not yet built the
    * geometry.
    */
   private static Rect fieldRect;
   /**
    * Scroll offset reduced modulo the tile size so one tile serves every row.
    */
   private static Point fieldOffset;
   /**
    * Scratch position reused for tiles, markers and lines within drawField.
    */
   private static Point drawPos;
   /**
    * Fixed placements (3, 12) and (3, -8) for the small 7-pixel marker pieces of rows past index 6
    * and rows before index 6.
    */
   private static Point upperMarkerOffset;
   private static Point lowerMarkerOffset;
   /**
    * World-space vectors whose z alone is written with the first-down or scrimmage value before
    * each projection.
    */
   private static MotionVector firstDownVec;
   private static Point firstDownPos;
   private static MotionVector scrimmageVec;
   private static Point scrimmagePos;
   /**
    * Allowed camera centre range in pixels, set by resetCamera; each minimum is the negated
    * maximum.
    */
   private static int scrollMaxX;
   private static int scrollMinX;
   private static int scrollMaxY;
   private static int scrollMinY;
   /**
    * Camera stage 0 to 4, advanced by updateViewMode; stage 4 also hides the down lines in
    * drawField.
    */
   private static int viewMode;
   /**
    * Current camera centre in view pixels, eased toward scrollTargetX and scrollTargetY by at most
    * 10 pixels per call.
    */
   private static int scrollX;
   private static int scrollY;
   private static int scrollTargetX;
   private static int scrollTargetY;
   /**
    * Consecutive updateViewMode passes without a stage change; stage 0 snaps the camera while it
    * is 0.
    */
   private static int frameCounter;
   /**
    * World-space point the camera should centre on, with world z stored in y; converted to pixels
    * by dividing by 32.
    */
   private static Point cameraTarget;
   /**
    * String ids appended after a number for the quarter and the down, indexed 0 to 3.
    */
   private static int[] ordinalStringIds;
   private static Rect scoreRect;
   /**
    * Clock seconds last written to scoreTexts[3]; update rebuilds that text only when the value
    * changes or the text is empty.
    */
   private static int lastClockSeconds;
   /**
    * Seven scoreboard strings: the two scores, quarter, clock, down and distance, ball spot and
    * timeouts, in that index order.
    */
   private static TextBuffer[] scoreTexts;
   private static BitmapFont scoreboardFont;
   /**
    * Sprite pointing at the active player while that player is off the view; update positions it
    * and drawEdgePointer paints it.
    */
   private static Sprite powerMeter;
   /**
    * Whether powerMeter is currently shown; toggled by update.
    */
   private static boolean playerInfoVisible;
   /**
    * Four receiver icons, one per entry of PlayState.passTargets.
    */
   static Sprite[] playerStatsBoard;
   static Frame helpPromptSprite;
   static Frame logoSprite;
   /**
    * Set through setReceiverIconsVisible; while true, update repositions the four icons each tick.
    */
   private static boolean statsBoardsVisible;
   static StatsPanel homeStatsPanel;
   static StatsPanel awayStatsPanel;
   /**
    * Ticks left before update hides the message; -1 marks a persistent message that never counts
    * down, and any nonzero value keeps isMenuAvailable false.
    */
   private static int messageTimer;
   static boolean messageShown;
   /**
    * Target marker placed on the field by showTargetMarker with one of three frames.
    */
   private static Animation animation;
   private static Frame[] animationFrames;
   /**
    * Scratch point for projections in update and drawMenu.
    */
   private static Point tempPoint;
   /**
    * phaseTicks stamps: menuClosedTick blocks reopening for 10 ticks after closeMenu, and
    * menuOpenedTick blocks selection for 10 ticks after openMenu.
    */
   private static int menuClosedTick;
   private static int menuOpenedTick;
   /**
    * Receives the result of findNearest; only element 0 is read.
    */
   private static int[] tempArray;
   /**
    * Menu state: 0 sliding in, 1 open, 2 sliding out, 3 closed. Most checks test it against 3 to
    * mean closed.
    */
   private static int menuContext;
   /**
    * Index into the offered options, so the chosen value sits at optionValues[1 +
    * menuSelectedOption].
    */
   private static int menuSelectedOption;
   /**
    * Option value last shown while the menu was not closed, or -1; drawMenu tests it after closing
    * to decide whether the carrier's move hint appears.
    */
   private static int lastOption;
   /**
    * Number of filled option slots, 0 to 6.
    */
   static int optionCount;
   /**
    * Four crops of resource frame 49: the left and right paging arrows and two pointers drawn
    * above and below the defender prompt.
    */
   private static Frame[] arrowFrames;
   /**
    * Label per option value, indexed by the value itself; 17 of the 18 slots are filled in
    * initContextMenu.
    */
   private static TextBuffer[] optionTexts;
   // index 0 is the slide-in state of the menu, 1..6 hold the offered options
   private static int[] optionValues;
   /**
    * Set by isMenuAvailable when a measured distance value falls under its threshold; drawMenu
    * then draws the larger blinking indicator.
    */
   private static boolean closeToTarget;
   /**
    * Copy of the hint last drawn in the menu bar, cleared whenever no hint is shown.
    */
   private static TextBuffer menuText;
   /**
    * True until initContextMenu has built the one-time assets; later loads skip that work.
    */
   private static boolean firstInit;
   /**
    * Bytes read from resource 39; the three marker frames are built from offsets 0, 12 and 24.
    */
   private static byte[] animationData;
   private static Rect nameRect;
   /**
    * Player whose name tag is shown.
    */
   private static int playerIndex;
   /**
    * Ticks left for the name tag; counts down in update.
    */
   private static int nameTagTimer;
   static boolean nameTagVisible;
   private static int gameRankingTimer;
   private static int gameRankingAnimFrame;
   /**
    * Summary title choice 0 to 4, derived from the quarter in startSummary.
    */
   private static int gameRanking;
   static boolean rankingVisible;
   /**
    * Reused for the menu bar and the summary box; created lazily by whichever of initContextMenu
    * or startSummary runs first.
    */
   private static Rect barRect;
   /**
    * Shared buffer returned by formatTime and overwritten by every call.
    */
   private static TextBuffer scoreboardText;

   static {
      new TextBuffer(128);
      new TextBuffer(128);
      ordinalStringIds = new int[]{317, 318, 319, 320};
      animationFrames = null;
      tempArray = new int[2];
      arrowFrames = new Frame[4];
      optionTexts = new TextBuffer[18];
      optionValues = new int[7];
      menuText = new TextBuffer(32);
      firstInit = true;
      animationData = new byte[64];
      scoreboardText = new TextBuffer(16);
   }

   /**
    * Sizes the view from the HUD menu panel. It must run before loadFrameArray, resetCamera and
    * showMessage, which read viewRect, and before initContextMenu, which insets scoreRect from
    * headerRect.
    */
   static void onGameStart() {
      tempRect1 = new Rect();
      tempRect1.set(HudDisplay.menuPanelRect);
      HudDisplay.textBoxRect.set(tempRect1);
      headerRect = new Rect();
      headerRect.set(tempRect1.x, tempRect1.y, tempRect1.width, 17);
      viewRect = new Rect();
      viewRect.set(tempRect1.x, tempRect1.y, tempRect1.width, tempRect1.height);
      // Half sizes let projectPointVec and the scroll getters put the camera centre in the middle
      // of the view; odd sizes round down.
      halfWidth = viewRect.width / 2;
      halfHeight = viewRect.height / 2;
   }

   /**
    * Turns world coordinates into view pixels: values are scaled by 512/16384, that is divided by
    * 32, x maps to view x, z to view y, and height y lifts the point. The camera centre then lands
    * on the view centre. Example: x = 3200 gives 100; with scrollX = 100 and halfWidth = 120 the
    * result is 120, the view centre. Values beyond about ±4194303 overflow the shift by 9.
    */
   static void projectPointVec(MotionVector input, Point output) {
      output.x = (input.x << 9) / 16384;
      output.y = (input.z << 9) / 16384;
      // Height is subtracted, so a larger y draws higher on the view.
      output.y -= (input.y << 9) / 16384;
      output.x -= scrollX - halfWidth;
      output.y -= scrollY - halfHeight;
   }

   /**
    * Drops the field and goal frames so the next loadFrameArray run rebuilds them; markerFrame
    * stays, since it is rebuilt together with fieldFrame.
    */
   static void clearFrameArray() {
      fieldFrame = null;
      rightUprightFrame = null;
      leftUprightFrame = null;
      goalPostFrame = null;
      goalBaseFrame = null;
   }

   /**
    * Two stages gated by tryLoadStep. The geometry is built once, while fieldRect is null. The
    * field frames are rebuilt whenever clearFrameArray has dropped them.
    */
   static void loadFrameArray() {
      if (GameMain.tryLoadStep()) {
         try {
            if (fieldRect == null) {
               clipRect = new Rect();
               fieldOffset = new Point();
               drawPos = new Point();
               upperMarkerOffset = new Point();
               upperMarkerOffset.set(3, 12, true);
               lowerMarkerOffset = new Point();
               lowerMarkerOffset.set(3, -8, true);
               fieldRect = new Rect();
               fieldRect.set(0, 0, viewRect.width, viewRect.height);
               // Example: a 200-pixel view gives (200 + 119) / 60 = 5 rows, one more than the 4
               // needed, so partial rows at the top and bottom are both drawn.
               rowCount = (fieldRect.height + 120 - 1) / 60;
               firstDownVec = new MotionVector();
               firstDownPos = new Point();
               scrimmageVec = new MotionVector();
               scrimmagePos = new Point();
            }

            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: NFL06Screen.java Line: 253");
            GameMain.failLoadStep();
         }
      }

      if (GameMain.tryLoadStep()) {
         try {
            // fieldFrame is null on the first load or after clearFrameArray; every frame built
            // below is rebuilt together.
            if (fieldFrame == null) {
               Frame lineFrame = ResourceLoader.loadFrame(42);
               fieldFrame = ResourceLoader.getFrame(328, 60);
               GraphicsWrapper fieldCanvas = fieldFrame.canvas();

               // Draws frame 42 at x = 4, 84, 164 and 244, past the 4-pixel left strip, once into
               // the top half and once one pixel higher into the bottom half; the clip keeps each
               // copy inside its half.
               for(int x = 4; x < 320; x += 80) {
                  fieldCanvas.clip(0, 0, fieldFrame.image.getWidth(), fieldFrame.image.getHeight() / 2);
                  fieldCanvas.drawFrame(lineFrame, x, 0, 20);
                  fieldCanvas.clip(0, fieldFrame.image.getHeight() / 2, fieldFrame.image.getWidth(), fieldFrame.image.getHeight() / 2);
                  fieldCanvas.drawFrame(lineFrame, x, -1, 20);
               }

               // The marker strip is cut from the same source by drawing frame 42 at x -81, then
               // at -80 inside the bottom 7 rows only, so its content is a 14-pixel slice of that
               // frame.
               markerFrame = ResourceLoader.getFrame(14, 61);
               GraphicsWrapper markerCanvas = markerFrame.canvas();
               markerCanvas.drawFrame(lineFrame, -81, 0, 20);
               markerCanvas.clip(0, 54, 14, 7);
               markerCanvas.drawFrame(lineFrame, -80, 0, 20);
               Frame hashFrame = ResourceLoader.loadFrame(43);
               GameEngine.yieldFrame();

               // Runs for y = 0 and y = 30, the top of each half, drawing hash marks at four x
               // positions, each through its own 5 by 30 clip.
               for(int y = 0; y <= fieldFrame.image.getHeight() / 2; y += fieldFrame.image.getHeight() / 2) {
                  fieldCanvas.clip(2, y - 1, 5, 30);
                  fieldCanvas.drawFrame(hashFrame, 2, y - 1, 20);
                  fieldCanvas.clip(118, y - 1, 5, 30);
                  fieldCanvas.drawFrame(hashFrame, 117, y - 1, 20);
                  fieldCanvas.clip(203, y - 1, 5, 30);
                  fieldCanvas.drawFrame(hashFrame, 203, y - 1, 20);
                  fieldCanvas.clip(320, y - 1, 5, 30);
                  fieldCanvas.drawFrame(hashFrame, 320, y - 1, 20);
               }

               // Grey 0xD0D0D0, the line colour drawField also uses, fills 4-pixel strips at both
               // ends of the 328-pixel tile, outside the 320-pixel field.
               fieldCanvas.setColor(13684944);
               fieldCanvas.clip(0, 0, 4, 60);
               fieldCanvas.fillRect(0, 0, 4, 60);
               fieldCanvas.clip(324, 0, 4, 60);
               fieldCanvas.fillRect(324, 0, 4, 60);
               GameEngine.yieldFrame();
               // These four frames are needed by drawField whenever the top edge of the field is
               // in view.
               goalBaseFrame = ResourceLoader.loadFrame(44);
               goalPostFrame = ResourceLoader.loadFrame(45);
               leftUprightFrame = ResourceLoader.loadFrame(46);
               rightUprightFrame = ResourceLoader.loadFrame(47);
            }

            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: NFL06Screen.java Line: 341");
            GameMain.failLoadStep();
         }
      }

   }

   /**
    * Paints the field for a scroll offset in view pixels: the area past the top edge when visible,
    * then rowCount rows of 60 pixels with yard markers, then the first-down and scrimmage lines.
    * Field x 0 to 320 is the playing width, and the field is 720 pixels tall. loadFrameArray must
    * have completed, since every frame and scratch object used here comes from it.
    */
   static void drawField(GraphicsWrapper g, int offsetX, int offsetY) {
      // For offsets inside one tile width, the tile's pixel 4, field x 0, lands at view x
      // -offsetX; offsetX 10 puts the tile at -14, and offsetX -20 gives a remainder of -20 and a
      // tile at 16.
      fieldOffset.x = offsetX % 328;
      fieldOffset.y = offsetY % 60;
      markerX = 0;
      if (drawPos.x > 0) {
         markerX = drawPos.x;
      }

      if (markerX > fieldRect.width) {
         markerX = fieldRect.width;
      }

      // offsetY ≤ 0 means field y 0 is at or below the view top, so the -offsetY pixels above it
      // are blacked out and a grey 4-pixel band marks the edge.
      if (offsetY <= 0) {
         // area beyond the end zone with the goal post
         int goalX = 160 - offsetX;
         int goalY = -offsetY;
         g.clip(0, 0, fieldRect.width, goalY);
         g.setColor(0);
         g.fillRect(0, 0, fieldRect.width, goalY);
         g.setColor(13684944);
         g.fillRect(0, goalY - 4, fieldRect.width, 4);
         // The goal frames 44 to 47 sit at fixed offsets from goalX, the view x of the field's
         // middle column 160, and from the field edge at goalY.
         g.drawFrame(goalBaseFrame, goalX - 2, goalY - 23, 20);
         g.drawFrame(goalPostFrame, goalX - 22, goalY - 29, 20);
         g.drawFrame(leftUprightFrame, goalX - 31, goalY - 68, 20);
         g.drawFrame(rightUprightFrame, goalX + 24, goalY - 68, 20);
      }

      // Each pass positions one tile: drawPos.y is its view y and rowScreenY its field y. Example:
      // offsetY = -30 makes fieldOffset.y -30, so row 0 sits at view y 30 with field y 0, and row
      // 1 at view y 90 with field y 60.
      for(row = 0; row < rowCount; ++row) {
         drawPos.x = -4 - fieldOffset.x;
         drawPos.y = row * 60 - fieldOffset.y;
         rowScreenY = offsetY + drawPos.y;
         markerY = 0;
         if (drawPos.y > 0) {
            markerY = drawPos.y;
         }

         if (markerY > fieldRect.height) {
            markerY = fieldRect.height;
         }

         g.clip(fieldRect.x, fieldRect.y, fieldRect.width, fieldRect.height);
         // Field y 60 up to 660 is the striped playing area and uses the tile. Other rows, like
         // row 0 in the example, get a flat 0x347100 fill, a grey line on the top edge of rows
         // from 660 on, and grey fill left of field x 0 or a 4-pixel strip at field x 320 when
         // that edge is in view.
         if (rowScreenY >= 60 && rowScreenY < 660) {
            g.drawFrame(fieldFrame, drawPos.x, drawPos.y, 20);
         } else {
            g.setColor(3436800);
            g.fillRect(0, drawPos.y, fieldRect.width, 60);
            g.setColor(13684944);
            if (rowScreenY >= 660) {
               g.drawLine(0, drawPos.y, fieldRect.width, drawPos.y);
            }

            if (offsetX < 0) {
               g.fillRect(0, drawPos.y, -offsetX, 60);
            } else if (offsetX > 320 - fieldRect.width) {
               g.fillRect(320 - offsetX, drawPos.y, 4, 60);
            }
         }

         // Markers go in one column: field x 56 while offsetX ≤ 69, otherwise field x 251 when it
         // lies inside the view; if neither, continue skips the row's markers.
         if (offsetX <= 69) {
            markerX = 56 - offsetX;
         } else {
            if (offsetX + fieldRect.width <= 251) {
               continue;
            }

            markerX = 251 - offsetX;
         }

         // Example: offsetY = 130 and row 1 give (130 + 60) / 60 = 3.
         yardRow = (offsetY + row * 60) / 60;
         if (yardRow > 1 && yardRow < 11) {
            // markerY is the tile's top plus 2; the first marker piece sits there and the second
            // 12 pixels higher.
            markerY = row * 60 - fieldOffset.y - 1 + 3;
            drawPos.x = markerX;
            drawPos.y = markerY;
            clipRect.set(drawPos.x, drawPos.y, 13, 9);
            // Each piece is clipped to its own small window and skipped when that window misses
            // the field, so only the wanted part of markerFrame shows.
            if (clipRect.intersects(fieldRect)) {
               g.clip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
               g.drawFrame(markerFrame, drawPos.x, drawPos.y, 20);
            }

            // Rows past index 6 get an extra 7-pixel piece from markerFrame, drawn 54 pixels up
            // and placed from upperMarkerOffset; rows before index 6 get one from
            // lowerMarkerOffset, and row 6 gets neither.
            if (yardRow > 6) {
               drawPos.setFrom(upperMarkerOffset, false);
               clipRect.set(drawPos.x, drawPos.y, 7, 7);
               if (clipRect.intersects(fieldRect)) {
                  g.clip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                  g.drawFrame(markerFrame, drawPos.x - 7, drawPos.y - 54, 20);
               }
            }

            markerY -= 12;
            drawPos.x = markerX;
            drawPos.y = markerY;
            clipRect.set(drawPos.x, drawPos.y, 13, 9);
            if (clipRect.intersects(fieldRect)) {
               // markerOffset counts up toward row 6 and back down: rows 2, 6 and 10 give 1, 5 and
               // 1. The strip moves up 9 pixels per step so the clip shows a different cell.
               if (yardRow < 7) {
                  markerOffset = yardRow - 1;
               } else {
                  markerOffset = 11 - yardRow;
               }

               g.clip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
               g.drawFrame(markerFrame, drawPos.x, drawPos.y - markerOffset * 9, 20);
            }

            if (yardRow < 6) {
               drawPos.setFrom(lowerMarkerOffset, false);
               clipRect.set(drawPos.x, drawPos.y, 7, 7);
               if (clipRect.intersects(fieldRect)) {
                  g.clip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
                  g.drawFrame(markerFrame, drawPos.x, drawPos.y - 54, 20);
               }
            }
         }
      }

      // Both lines are drawn only while the scrimmage value exceeds the first-down value. When the
      // offense is not the side in possession the z values are negated, so the lines land mirrored.
      if (PlayState.linesVisible && viewMode != 4 && GameSettings.scrimmageLine > GameSettings.firstDownLine) {
         boolean flipped = PlayState.snapSide != GameSettings.offenseSide;
         firstDownVec.z = GameSettings.firstDownLine;
         if (flipped) {
            firstDownVec.z = -firstDownVec.z;
         }

         // Only z feeds the line position; the projected y is the view row for that line.
         projectPointVec(firstDownVec, firstDownPos);
         drawPos.x = 0;
         drawPos.y = firstDownPos.y;
         // 0xFF8000 for the first-down line and 0x0000AA for the scrimmage line, each 2 pixels
         // tall across the full view width.
         g.setColor(16744448);
         clipRect.set(0, drawPos.y, fieldRect.width, 2);
         if (clipRect.intersects(fieldRect)) {
            g.clip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            g.fillRect(0, drawPos.y, fieldRect.width, 2);
         }

         scrimmageVec.z = GameSettings.scrimmageLine;
         if (flipped) {
            scrimmageVec.z = -scrimmageVec.z;
         }

         projectPointVec(scrimmageVec, scrimmagePos);
         drawPos.x = 0;
         drawPos.y = scrimmagePos.y;
         g.setColor(170);
         clipRect.set(0, drawPos.y, fieldRect.width, 2);
         if (clipRect.intersects(fieldRect)) {
            g.clip(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
            g.fillRect(0, drawPos.y, fieldRect.width, 2);
         }
      }
   }

   /**
    * Resets the camera to the centre and stage 4. A 240-pixel view gives scrollMaxX = 4 + 40 = 44,
    * so x runs from -44 to 44; a 300-pixel view over the 720-pixel field gives y from -210 to 210.
    * cameraTarget is allocated on the first call, so this must run before updateViewMode.
    */
   static void resetCamera() {
      scrollMinX = -(scrollMaxX = 4 + (320 - viewRect.width) / 2);
      scrollMinY = -(scrollMaxY = (720 - viewRect.height) / 2);
      viewMode = 4;
      scrollX = 0;
      scrollY = 0;
      scrollTargetX = scrollX;
      scrollTargetY = scrollY;
      frameCounter = 0;
      if (cameraTarget == null) {
         cameraTarget = new Point();
      }

   }

   /**
    * Stores x clamped into [scrollMinX, scrollMaxX].
    */
   private static void setScrollTargetX(int x) {
      scrollTargetX = x;
      if (x < scrollMinX) {
         scrollTargetX = scrollMinX;
      }

      if (scrollTargetX > scrollMaxX) {
         scrollTargetX = scrollMaxX;
      }

   }

   /**
    * Like setScrollTargetX, but the lower bound reaches 30 pixels further, or 50 when RacerAi.mode
    * is 256. Example: scrollMinY = -210 gives a floor of -240, or -260.
    */
   private static void setScrollTargetY(int y) {
      scrollTargetY = y;
      int minY = scrollMinY;
      if (RacerAi.mode == 256) {
         minY -= 50;
      } else {
         minY -= 30;
      }

      if (scrollTargetY < minY) {
         scrollTargetY = minY;
      }

      if (scrollTargetY > scrollMaxY) {
         scrollTargetY = scrollMaxY;
      }

   }

   /**
    * Advances the camera stage and eases the camera. A stage either sets a target and settles, or
    * switches and is evaluated again at once, so several stages can pass in one call along the
    * cycle 4, 0, 1, 2, 3, 4. Tracing each stage shows the loop settles before any stage repeats
    * within one call: stage 0 settles unless phase 4 has ticked, and stage 2 settles during phase
    * 4.
    */
   static void updateViewMode() {
      boolean settled = false;

      while(!settled) {
         int previousMode = viewMode;
         switch(viewMode) {
         case 0:
            // Stage 0 frames the pre-snap; it hands over to stage 1 once phase 4 has run at least
            // one tick.
            if (PlayState.playPhase == 4) {
               if (PlayState.phaseTicks != 0) {
                  viewMode = 1;
                  settled = false;
               } else {
                  settled = true;
               }
            } else {
               // RacerAi mode 32 makes the camera follow RacerAi.position directly.
               if (RacerAi.mode == 32) {
                  cameraTarget.x = RacerAi.position.x;
                  cameraTarget.y = RacerAi.position.z;
               } else {
                  int index;
                  // The framed player is index 0 or 11 of PlayState.players, picked from
                  // offenseSide; playType 1 takes the other side's index.
                  if (GameSettings.playType == 1) {
                     index = (GameSettings.offenseSide ^ 1) * 11;
                  } else {
                     index = GameSettings.offenseSide * 11;
                  }

                  Unit unit = PlayState.players[index];
                  cameraTarget.x = unit.position.x;
                  cameraTarget.y = unit.position.z;
                  // Unless it is an onside kick, the target shifts toward smaller z by a third of
                  // screenScaleY.
                  if (!PlayState.isOnsideKick()) {
                     cameraTarget.y -= GameMain.screenScaleY / 3;
                  }

                  // clampToBounds pulls the target into a window around the selected player, so
                  // that player stays in view.
                  if (PlayState.hasActivePlayer()) {
                     MotionVector position = PlayState.getSelectedPlayer().position;
                     clampToBounds(position.x, position.z, cameraTarget);
                  }

                  if (PlayState.hasActivePlayer()) {
                     MotionVector position = PlayState.getSelectedPlayer().position;
                     clampToBounds(position.x, position.z, cameraTarget);
                  }
               }

               // World to pixels uses the same division by 32 as projectPointVec.
               setScrollTargetX((cameraTarget.x << 9) / 16384);
               setScrollTargetY((cameraTarget.y << 9) / 16384);
               // On the first pass in stage 0 the camera jumps to the target instead of easing.
               if (frameCounter == 0) {
                  snapCamera();
               }

               settled = true;
            }
            break;
         case 1:
            // Stage 1 holds while nobody carries the ball and the play is idle; otherwise stage 2
            // is evaluated in the same call.
            if (!PlayState.hasBallCarrier && PlayState.isIdle()) {
               Unit target = PlayState.getTargetPlayer();
               int boundX = 0;
               int boundZ = 0;
               boolean clamp = false;
               if (RacerAi.mode == 32) {
                  cameraTarget.x = RacerAi.position.x;
                  cameraTarget.y = RacerAi.position.z;
               } else {
                  // Without a target player, RacerAi.targetIndex names one when not -1, and the
                  // bound becomes RacerAi's target point, clamped only when snapSide is 0.
                  if (target == null) {
                     if (RacerAi.targetIndex != -1) {
                        target = PlayState.players[RacerAi.targetIndex];
                     }

                     boundX = RacerAi.targetX;
                     boundZ = RacerAi.targetZ;
                     clamp = PlayState.snapSide == 0;
                  }

                  if (target != null) {
                     cameraTarget.x = target.position.x;
                     cameraTarget.y = target.position.z + GameMain.screenScaleY / 6;
                     // Otherwise the selected player becomes the bound, as in stage 0.
                     if (!clamp && PlayState.hasActivePlayer()) {
                        MotionVector position = PlayState.getSelectedPlayer().position;
                        boundX = position.x;
                        boundZ = position.z;
                        clamp = true;
                     }
                  } else {
                     // With no player at all the camera follows RacerAi.position.
                     cameraTarget.x = RacerAi.position.x;
                     cameraTarget.y = RacerAi.position.z;
                  }

                  if (clamp) {
                     clampToBounds(boundX, boundZ, cameraTarget);
                  }
               }

               setScrollTargetX((cameraTarget.x << 9) / 16384);
               setScrollTargetY((cameraTarget.y << 9) / 16384);
               settled = true;
            } else {
               viewMode = 2;
               settled = false;
            }
            break;
         case 2:
            // Stage 2 follows the play during phase 4; once the phase has changed and ticked,
            // stage 3 takes over.
            if (PlayState.playPhase != 4) {
               if (PlayState.phaseTicks == 0) {
                  settled = true;
               } else {
                  viewMode = 3;
                  settled = false;
               }
            } else {
               // The default target is RacerAi.position, moved by a sixth of screenScaleY toward
               // larger z when offenseSide differs from snapSide, or by a third toward smaller z
               // otherwise. A defender pick follows the selected player instead, and with
               // offenseSide 1 in RacerAi mode 2 the camera follows players[RacerAi.targetIndex].
               boolean followBall = true;
               if (PlayState.pickingDefender) {
                  followBall = false;
               }

               if (GameSettings.offenseSide == 1 && RacerAi.mode == 2 && RacerAi.targetIndex != -1) {
                  followBall = false;
                  cameraTarget.x = PlayState.players[RacerAi.targetIndex].position.x;
                  cameraTarget.y = PlayState.players[RacerAi.targetIndex].position.z;
               }

               if (PlayState.pickingDefender) {
                  MotionVector position = PlayState.getSelectedPlayer().position;
                  cameraTarget.x = position.x;
                  cameraTarget.y = position.z;
               } else if (followBall) {
                  cameraTarget.x = RacerAi.position.x;
                  if (GameSettings.offenseSide != PlayState.snapSide) {
                     cameraTarget.y = RacerAi.position.z + GameMain.screenScaleY / 6;
                  } else {
                     cameraTarget.y = RacerAi.position.z - GameMain.screenScaleY / 3;
                  }
               }

               // In RacerAi mode 128 with a nonzero snapSide the selected player is framed, held
               // within the window around RacerAi's target point.
               if (RacerAi.mode == 128 && PlayState.snapSide != 0 && !PlayState.pickingDefender) {
                  MotionVector position = PlayState.getSelectedPlayer().position;
                  cameraTarget.x = position.x;
                  cameraTarget.y = position.z + GameMain.screenScaleY / 6;
                  clampToBounds(RacerAi.targetX, RacerAi.targetZ, cameraTarget);
               }

               setScrollTargetX((cameraTarget.x << 9) / 16384);
               setScrollTargetY((cameraTarget.y << 9) / 16384);
               settled = true;
            }
            break;
         case 3:
            // Stage 3 covers phase 5; the last clamp, around RacerAi.position, overrides the one
            // around the selected player when the two windows disagree.
            if (PlayState.playPhase != 5) {
               if (PlayState.phaseTicks == 0) {
                  settled = true;
               } else {
                  viewMode = 4;
                  settled = false;
               }
            } else {
               cameraTarget.x = RacerAi.position.x;
               cameraTarget.y = RacerAi.position.z - GameMain.screenScaleY / 3;
               if (PlayState.isValidPlayer()) {
                  MotionVector position = PlayState.getSelectedPlayer().position;
                  clampToBounds(position.x, position.z, cameraTarget);
               }

               clampToBounds(RacerAi.position.x, RacerAi.position.z, cameraTarget);
               setScrollTargetX((cameraTarget.x << 9) / 16384);
               setScrollTargetY((cameraTarget.y << 9) / 16384);
               settled = true;
            }
            break;
         case 4:
            // Stage 4 waits while the phase is 2, then hands over to stage 0.
            if (PlayState.playPhase != 2) {
               viewMode = 0;
               settled = false;
            } else {
               settled = true;
            }
            break;
         default:
            break;
         }

         // frameCounter restarts on every change, so stage 0's snap happens on its first pass even
         // after a chain of changes in one call.
         if (viewMode == previousMode) {
            ++frameCounter;
         } else {
            frameCounter = 0;
         }
      }

      // move towards the target by at most 10 pixels per frame
      int stepX = scrollTargetX - scrollX;
      int stepY = scrollTargetY - scrollY;
      // distance is the larger of |dx| and |dy|; above 10 both steps scale so the larger becomes
      // 10. Example: dx = 30, dy = -15 gives steps 10 and -5; dx = 25, dy = 3 gives 10 and 1,
      // since integer division truncates.
      int distance = stepX;
      if (stepX < 0) {
         distance = -distance;
      }

      int distanceY = stepY;
      if (stepY < 0) {
         distanceY = -distanceY;
      }

      if (distance <= distanceY) {
         distance = distanceY;
      }

      if (distance > 10) {
         stepX = stepX * 10 / distance;
         stepY = stepY * 10 / distance;
      }

      if (stepX != 0 || stepY != 0) {
         scrollX += stepX;
         scrollY += stepY;
      }

   }

   /**
    * Jumps to the current target; stage 0 uses it on its first pass.
    */
   static void snapCamera() {
      scrollX = scrollTargetX;
      scrollY = scrollTargetY;
   }

   /**
    * Left view edge in field pixels, matching the subtraction in projectPointVec; scrollX 20 with
    * halfWidth 120 gives -100.
    */
   static int getScrollOffsetX() {
      return scrollX - halfWidth;
   }

   static int getScrollOffsetY() {
      return scrollY - halfHeight;
   }

   private static void clampToBounds(int x, int y, Point target) {
      // The target is kept inside a window around (x, y). In x it may sit up to screenScaleX / 2
      // - 640 either side. In y it may sit up to screenScaleY / 2 - 640 below y and up to
      // screenScaleY / 2 - 1280 above it.
      int maxX = x + GameMain.screenScaleX / 2 - 640;
      int minX = x - GameMain.screenScaleX / 2 + 640;
      int maxY = y + GameMain.screenScaleY / 2 - 1280;
      int minY = y - GameMain.screenScaleY / 2 + 640;
      // Example: screenScaleX = 7680 gives 3840 - 640 = 3200 units, 100 pixels at the 1/32 scale,
      // either side of x.
      if (target.x < minX) {
         target.x = minX;
      } else if (target.x > maxX) {
         target.x = maxX;
      }

      // A low target returns right after taking minY, so when screenScaleY is under 1920 and the
      // window is empty, minY is the result.
      if (target.y < minY) {
         target.y = minY;
         return;
      }

      if (target.y > maxY) {
         target.y = maxY;
      }

   }

   /**
    * Draws the throw power bar in the bottom HUD line and its label in a soft-key slot;
    * PlayState.getQuarterback() supplies the throwing rating.
    */
   static void drawPowerBar(GraphicsWrapper g) {
      // The tick count for a full bar depends on the quarterback's throwing rating: 4000 at 7,
      // 3000 at 5, and 500 less per step below 7.
      int maxTicks = 4000 - (7 - PlayState.getQuarterback().unitType.throwing) * 500;
      // level is delayTicks in 1/256ths of maxTicks: 2000 of 4000 gives 128. Negative delays clamp
      // to 0.
      int level = (PlayState.delayTicks << 8) / maxTicks;
      if (level < 0) {
         level = 0;
      }

      // Bar width scales level onto rightPanelX, so level 256 spans rightPanelX pixels.
      int barWidth = level * GameMain.rightPanelX >> 8;
      int red;
      int green;
      // Below 192 red stays 255 and green rises from 0 at level 0 to 255 at level 191; from 192
      // green is 255 and red falls by 4 per level, reaching 128 at 224 and 0 at 256.
      if (level < 192) {
         red = 255;
         green = 256 - (192 - level << 8) / 192;
      } else {
         red = (256 - level << 8) / 64;
         green = 255;
      }

      g.setColor(red << 16 | green << 8);
      int lineHeight = HudDisplay.lineHeight;
      g.clip(0, GameMain.screenHeight - lineHeight, GameMain.screenWidth, 15);
      g.fillRect(31, GameMain.bottomPanelY - lineHeight, barWidth, 7);
      TextBuffer label = ResourceLoader.loadString(13);
      // The label goes in soft-key slot 1 unless that slot's layout is 1, in which case slot 0 is
      // used; drawMenuBar picks its slot the same way.
      if (HudDisplay.softKeyLayout[1] != 1) {
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, label, HudDisplay.softKeyRects[1], 3);
         return;
      }

      HudDisplay.drawText(g, PlayState.fontMain, 16777215, label, HudDisplay.softKeyRects[0], 3);
   }

   /**
    * Hides the marker, icons, message, ranking and name tag, and empties the clock text so update
    * rebuilds it on its next call.
    */
   static void resetHud() {
      animation.visible = false;
      statsBoardsVisible = false;
      playerInfoVisible = false;
      lastClockSeconds = -1;
      scoreTexts[3].setLength(0);
      updateScoreTexts();
      clearMessage();
      rankingVisible = false;
      nameTagVisible = false;
   }

   /**
    * Draws two rows at a quarter and three quarters of scoreRect's height. Top: active team name,
    * score 0, quarter and down text at 10%, 20%, 40% and 80% of the width. Bottom: opposing name,
    * score 1, clock, ball spot and timeouts at 10%, 20%, 40%, 65% and 90%. Positions are sums of
    * truncated fractions, so they can drift a pixel or two from the exact percentage.
    */
   static void drawScoreboard(GraphicsWrapper g) {
      g.clip(headerRect.x, headerRect.y, headerRect.width, headerRect.height);
      HudDisplay.drawRect(g, headerRect, 0, true);
      int y = scoreRect.y + scoreRect.height / 4;
      int x = scoreRect.x + scoreRect.width / 10;
      HudDisplay.drawText(g, scoreboardFont, 16777215, GameSettings.activeSlot.shortName, x, y, 3);
      x += scoreRect.width / 10;
      HudDisplay.drawText(g, scoreboardFont, 16777215, scoreTexts[0], x, y, 3);
      x += scoreRect.width / 5;
      HudDisplay.drawText(g, scoreboardFont, 16777215, scoreTexts[2], x, y, 3);
      // The shift binds after the division, giving (width / 10) * 4 and a move from 40% to 80%.
      x += scoreRect.width / 10 << 2;
      HudDisplay.drawText(g, scoreboardFont, 16777215, scoreTexts[4], x, y, 3);
      x = scoreRect.x + scoreRect.width / 10;
      y += scoreRect.height / 2;
      HudDisplay.drawText(g, scoreboardFont, 16777215, GameSettings.opposingSlot.shortName, x, y, 3);
      x += scoreRect.width / 10;
      HudDisplay.drawText(g, scoreboardFont, 16777215, scoreTexts[1], x, y, 3);
      x += scoreRect.width / 5;
      HudDisplay.drawText(g, scoreboardFont, 16777215, scoreTexts[3], x, y, 3);
      x += scoreRect.width / 4;
      HudDisplay.drawText(g, scoreboardFont, 16777215, scoreTexts[5], x, y, 3);
      x += scoreRect.width / 4;
      HudDisplay.drawText(g, scoreboardFont, 16777215, scoreTexts[6], x, y, 3);
   }

   static void updateScoreTexts() {
      scoreTexts[0].setLength(0);
      scoreTexts[0].append(GameSettings.scores[0]);
      scoreTexts[1].setLength(0);
      scoreTexts[1].append(GameSettings.scores[1]);
      scoreTexts[2].setLength(0);
      // Quarter values 0 to 3 print as the number plus its ordinal string; 4 and above print OT.
      if (GameSettings.quarter >= 4) {
         scoreTexts[2].append("OT");
      } else {
         scoreTexts[2].append(GameSettings.quarter + 1);
         ResourceLoader.appendText(ordinalStringIds[GameSettings.quarter], scoreTexts[2]);
      }

      // Down and distance and the ball spot show only for downs 0 to 3 when playType is not 1;
      // otherwise both texts are emptied.
      if (GameSettings.down < 4 && GameSettings.playType != 1) {
         int yardsToGo;
         // The gap is counted in 192-unit yards and clamped to 1..99, so a gap of 1920 shows 10
         // and a gap under 192 still shows 1.
         if ((yardsToGo = Math.abs(GameSettings.firstDownLine - GameSettings.scrimmageLine) / 192) > 99) {
            yardsToGo = 99;
         }

         if (yardsToGo < 1) {
            yardsToGo = 1;
         }

         scoreTexts[4].setLength(0);
         scoreTexts[4].append(GameSettings.down + 1);
         ResourceLoader.appendText(ordinalStringIds[GameSettings.down], scoreTexts[4]);
         scoreTexts[4].append(" AND ");
         scoreTexts[4].append(yardsToGo);
         // A positive yard line belongs to offenseSide, zero or negative to the other side. The
         // number shown is 50 minus the distance from midfield: 5760 units is 30 yards and shows
         // 20, and 0 shows THE 50.
         int yardLine = GameSettings.scrimmageLine / 192;
         int side = yardLine > 0 ? GameSettings.offenseSide : GameSettings.offenseSide ^ 1;
         if (yardLine < 0) {
            yardLine = -yardLine;
         }

         int yardsFromMidfield = 50 - yardLine;
         scoreTexts[5].setLength(0);
         if (yardsFromMidfield == 50) {
            scoreTexts[5].append("THE 50");
         } else {
            // Side 1 shows the opposing slot's name, any other value the active slot's.
            scoreTexts[5].append(side == 1 ? GameSettings.opposingSlot.shortName : GameSettings.activeSlot.shortName);
            scoreTexts[5].append(ResourceLoader.spaceText);
            scoreTexts[5].append(yardsFromMidfield);
         }
      } else {
         scoreTexts[4].setLength(0);
         scoreTexts[5].setLength(0);
      }

      scoreTexts[6].setLength(0);
      scoreTexts[6].append("TO: ");
      scoreTexts[6].append(GameSettings.timeouts);
   }

   /**
    * Handles one tick of keys for the move menu. It returns true whenever the menu is closed,
    * where only a select that starts a defender pick is acted on, and false after navigation,
    * forwarding and selection in every other state.
    */
   static boolean handleMenuInput(int keys) {
      // Soft key 1 quits: the menu slides out, a receiver pick is left, flag 1 is set and the game
      // switches to state 6. The rest of the method still runs this tick with menuContext now 2.
      if (HudDisplay.softKeyPressed && HudDisplay.pressedSoftKey == 1) {
         startMenuClose();
         if (PlayState.pickingReceiver) {
            PlayState.exitPlayMode();
         }

         GameSettings.setFlag(1, true);
         GameMain.setState(6);
      }

      if (menuContext == 3) {
         // Mask 0x1010 is the select test here and below; while offenseSide is 1 and the menu is
         // available, it starts a defender pick.
         if ((keys & 0x1010) != 0 && GameSettings.offenseSide == 1 && isMenuAvailable()) {
            PlayState.setPickingDefender(true);
         }

         return true;
      }

      // Navigation waits until the slide value reaches 127. Each step resets it to 0, so update
      // needs four ticks (33, 66, 99, then capped 127) before the next step, which acts as a
      // key-repeat delay. Both directions wrap around optionCount.
      if (optionValues[0] >= 127) {
         if ((keys & 0x804) != 0) {
            optionValues[0] = 0;
            if (menuSelectedOption > 0) {
               --menuSelectedOption;
            } else {
               menuSelectedOption = optionCount - 1;
            }
         }

         if ((keys & 0x2008) != 0) {
            optionValues[0] = 0;
            if (menuSelectedOption < optionCount - 1) {
               ++menuSelectedOption;
            } else {
               menuSelectedOption = 0;
            }
         }
      }

      // Keys also reach the active player when that player is not on offenseSide.
      if (keys != 0 && PlayState.isValidPlayer() && GameSettings.offenseSide != PlayState.getActivePlayer().side) {
         PlayState.getActivePlayer().handleInput(keys);
      }

      if (HudDisplay.softKeyPressed && HudDisplay.pressedSoftKey == 13) {
         startMenuClose();
      }

      // A select within 10 ticks of openMenu is ignored; resetMenuTicks' large stamp blocks
      // selection until openMenu records a real tick.
      if ((keys & 0x1010) != 0 && PlayState.phaseTicks - menuOpenedTick > 10) {
         // When offenseSide is not 0, control first moves to the player ranked at selectedRank.
         if (GameSettings.offenseSide != 0) {
            PlayState.setActivePlayer(PlayState.playerRanks[PlayState.selectedRank]);
         }

         PlayState.isTimerLimited = false;
         PlayState.isCameraLocked = false;
         // Options 3 and 13, and any unlisted value, trigger no action, but every chosen value is
         // still stored in chosenMove.
         switch(optionValues[1 + menuSelectedOption]) {
         case 0:
            PlayState.getActivePlayer().spin();
            break;
         case 1:
            PlayState.getActivePlayer().juke();
            break;
         case 2:
            PlayState.getActivePlayer().celebrate();
            break;
         case 4:
            PlayState.getActivePlayer().setStateIdle();
            break;
         case 5:
            PlayState.getActivePlayer().dive();
            break;
         case 6:
            PlayState.getActivePlayer().sprint();
            break;
         case 7:
            PlayState.getActivePlayer().jumpCatch();
            break;
         case 8:
            PlayState.getActivePlayer().swatBall();
            break;
         case 9:
            PlayState.getActivePlayer().bigHit();
            break;
         case 10:
            PlayState.getActivePlayer().burst();
            break;
         case 11:
            PlayState.getActivePlayer().bump();
            break;
         case 12:
            PlayState.getActivePlayer().runOutOfBounds();
            break;
         case 14:
            PlayState.getActivePlayer().startPause();
            break;
         case 15:
            PlayState.getActivePlayer().startWait();
            break;
         case 16:
            PlayState.getActivePlayer().startCooldown();
            break;
         default:
            break;
         }

         PlayState.getActivePlayer().chosenMove = optionValues[1 + menuSelectedOption];
         // closeMenu then clears all slots and stamps the close tick.
         closeMenu();
      }

      return false;
   }

   /**
    * Offers a move for the next menu. It works only while the menu is closed and available, so
    * options are collected before openMenu; option 4 is refused and repeated values are not
    * filtered. The value fills the first -1 slot of six and the selection moves to the middle:
    * after a third add optionCount is 3 and the index is 1. Returns false when all six slots are
    * full.
    */
   static boolean addMenuOption(int option) {
      if (option == 4) {
         return false;
      } else if (menuContext != 3) {
         return false;
      } else if (!isMenuAvailable()) {
         return false;
      } else {
         for(int i = 0; i < 6; ++i) {
            if (optionValues[i + 1] == -1) {
               optionValues[i + 1] = option;
               menuSelectedOption = ++optionCount >> 1;
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Far-off stamps so neither 10-tick window applies: phaseTicks minus -100000 is large, so
    * isMenuAvailable passes, while phaseTicks minus 100000 stays at most 10 for any tick under
    * 100010, so selection waits for openMenu to stamp a real tick.
    */
   static void resetMenuTicks() {
      menuClosedTick = -100000;
      menuOpenedTick = 100000;
   }

   /**
    * Empties the menu, including the slide value at index 0, and records the close tick for
    * isMenuAvailable's 10-tick lockout; clearButton(13) removes the soft key that openMenu set.
    */
   static void closeMenu() {
      for(int i = 0; i < 7; ++i) {
         optionValues[i] = -1;
      }

      menuContext = 3;
      optionCount = 0;
      menuSelectedOption = 0;
      menuClosedTick = PlayState.phaseTicks;
      HudDisplay.clearButton(13);
   }

   /**
    * Opens the menu with whatever addMenuOption collected, only when isMenuAvailable passes. It
    * starts the slide-in, locks timer and camera, sets the delay to 100 and a timer limit of 25,
    * and shows soft key 13 so handleMenuInput can close the menu with it. closeMenu leaves the
    * slide value at -1, so the first update moves it to 32.
    */
   static void openMenu() {
      if (!isMenuAvailable()) {
         return;
      }

      menuContext = 0;
      menuOpenedTick = PlayState.phaseTicks;
      PlayState.isTimerLimited = true;
      PlayState.isCameraLocked = true;
      PlayState.delayTicks = 100;
      PlayState.setTimerLimit(25);
      PlayState.setPlayMode(0);
      HudDisplay.setSoftKey(13, 4);
   }

   /**
    * Begins the slide-out; update lowers the slide value by 33 per tick and calls closeMenu once
    * it drops below 0, four ticks from 127.
    */
   private static void startMenuClose() {
      menuContext = 2;
      PlayState.isTimerLimited = false;
      PlayState.isCameraLocked = false;
      HudDisplay.clearButton(13);
   }

   /**
    * Draws the menu overlays: a defender-pick prompt, then by menuContext either the closed-state
    * move hint and availability icon, or the open menu's bar, paging arrows and a blinking pointer
    * over the active player.
    */
   static void drawMenu(GraphicsWrapper g) {
      // 100 * size / 100 is the full screen size, so the clip covers the whole screen.
      g.clip(0, 0, 100 * GameEngine.screen.getWidth() / 100, 100 * GameEngine.screen.getHeight() / 100);
      boolean hasHint = false;
      ResourceLoader.buffer.setLength(0);
      // A user play whose flags equal 8 turns the menu off while offenseSide is 0; isMenuAvailable
      // makes the same test.
      boolean menuDisabled = GameSettings.offenseSide == 0 && PlayScreen2.userPlay != null && PlayScreen2.userPlay.flags == 8;
      // The prompt needs a defender pick during phase 4 with a second ranked player; it is a black
      // box near the right edge with strings 310 and 311 on two lines, between the two pointer
      // crops.
      if (PlayState.pickingDefender && PlayState.playPhase == 4 && PlayState.playerRanks[1] != -1 && !menuDisabled) {
         int arrowWidth = arrowFrames[2].image.getWidth();
         int arrowHeight = arrowFrames[2].image.getHeight();
         int boxWidth = PlayState.fontMain.width(ResourceLoader.loadString(310)) + 6;
         int lineHeight = PlayState.fontMain.getHeight();
         // centerX puts the box's right edge 5 pixels from the screen edge.
         int centerX = 100 * GameEngine.screen.getWidth() / 100 - (boxWidth >> 1) - 5;
         g.drawFrame(arrowFrames[2], centerX - (arrowWidth >> 1), 17, 0);
         int y = arrowHeight + 17;
         g.setColor(0);
         g.fillRect(centerX - (boxWidth >> 1), y, boxWidth, (lineHeight << 1) + 2);
         Rect textRect = new Rect();
         textRect.set(centerX, y, 1, 1);
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, ResourceLoader.loadString(310), textRect, 17);
         y += lineHeight;
         textRect.set(centerX, y, 1, 1);
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, ResourceLoader.loadString(311), textRect, 17);
         g.drawFrame(arrowFrames[3], centerX - (arrowWidth >> 1), y + (lineHeight + 2), 0);
      }

      if (menuContext == 3) {
         int option = lastOption;
         boolean optionReady;
         // While closed, the carrier's last move is hinted only during its action cooldown and
         // only when the move is visibly in effect: options 0, 1, 2 and 5 test sprite flag bits, 6
         // tests sprinting, 7 and 8 test positive catch and swat scores, and other options give no
         // hint.
         if (option != -1 && PlayState.playPhase == 4 && PlayState.hasBallCarrierIndex() && PlayState.players[PlayState.ballCarrierIndex].actionCooldown > 0) {
            boolean ready = false;
            Unit carrier = PlayState.players[PlayState.ballCarrierIndex];
            switch(option) {
            case 0:
               ready = (carrier.sprite.flags & 0x10) != 0;
               break;
            case 1:
               ready = (carrier.sprite.flags & 0x20) != 0;
               break;
            case 2:
               ready = (carrier.sprite.flags & 0x300) != 0;
               break;
            case 5:
               ready = (carrier.sprite.flags & 0x80) != 0;
               break;
            case 6:
               ready = carrier.isSprinting();
               break;
            case 7:
               ready = carrier.getJumpCatchScore() > 0;
               break;
            case 8:
               ready = carrier.getSwatScore() > 0;
               break;
            default:
               break;
            }

            optionReady = ready;
         } else {
            optionReady = false;
         }

         // The hint text comes from the carrier's chosenMove, stored by handleMenuInput, and shows
         // only when offenseSide is 0.
         if (optionReady && GameSettings.offenseSide == 0 && PlayState.hasBallCarrierIndex() && PlayState.getBallCarrier().actionCooldown > 0) {
            ResourceLoader.buffer.append(optionTexts[PlayState.getBallCarrier().chosenMove]);
            hasHint = true;
         }
      } else if (menuContext != 2) {
         // Sliding in or open, the bar shows the selected option's label, or string 77 when
         // nothing was offered; sliding out shows no hint.
         if (optionCount == 0) {
            ResourceLoader.appendText(77, ResourceLoader.buffer);
         } else {
            ResourceLoader.buffer.append(optionTexts[optionValues[1 + menuSelectedOption]]);
         }

         hasHint = true;
      }

      // While closed and available, a green icon at the bottom centre marks that the menu can
      // open; with closeToTarget set it grows from 11 to 17 pixels and alternates with yellow
      // every two ticks.
      if (isMenuAvailable() && menuContext == 3) {
         if (hasHint) {
            drawMenuBar(g, ResourceLoader.buffer);
         } else {
            menuText.setLength(0);
         }

         boolean blink = false;
         if (closeToTarget) {
            blink = (PlayState.phaseTicks >> 1 & 1) != 0;
         }

         if (!blink) {
            g.setColor(65280);
         } else {
            g.setColor(16776960);
         }

         // Subtraction binds before the shift, so x is (width - 11) / 2, centring the 11-pixel
         // box; the larger box moves 3 pixels up and left to stay centred.
         int x = 100 * GameEngine.screen.getWidth() / 100 - 11 >> 1;
         int y = 100 * GameEngine.screen.getHeight() / 100 - HudDisplay.lineHeight - 11;
         if (closeToTarget) {
            x -= 3;
            y -= 3;
            // Each drawLine fills one row of a triangle inside the box, widening by 2 pixels per
            // row before ending in full-width rows.
            g.drawRect(x, y, 16, 16);
            g.drawLine(x + 7, y + 4, x + 9, y + 4);
            g.drawLine(x + 6, y + 5, x + 10, y + 5);
            g.drawLine(x + 5, y + 6, x + 11, y + 6);
            g.drawLine(x + 4, y + 7, x + 12, y + 7);
            g.drawLine(x + 3, y + 8, x + 13, y + 8);
            g.drawLine(x + 2, y + 9, x + 14, y + 9);
            g.drawLine(x + 1, y + 10, x + 15, y + 10);
            g.drawLine(x + 1, y + 11, x + 15, y + 11);
            g.drawLine(x + 1, y + 12, x + 15, y + 12);
            g.drawLine(x + 1, y + 13, x + 15, y + 13);
            return;
         }

         g.drawRect(x, y, 10, 10);
         g.drawLine(x + 5, y + 2, x + 5, y + 2);
         g.drawLine(x + 4, y + 3, x + 6, y + 3);
         g.drawLine(x + 3, y + 4, x + 7, y + 4);
         g.drawLine(x + 2, y + 5, x + 8, y + 5);
         g.drawLine(x + 1, y + 6, x + 9, y + 6);
         g.drawLine(x + 1, y + 7, x + 9, y + 7);
         return;
      }

      // Closed but unavailable: only the hint bar, if any.
      if (menuContext == 3) {
         if (hasHint) {
            drawMenuBar(g, ResourceLoader.buffer);
            return;
         }

         menuText.setLength(0);
         return;
      }

      // lastOption tracks the current selection, so after closing, drawMenu checks the move last
      // highlighted.
      lastOption = optionValues[1 + menuSelectedOption];
      if (hasHint) {
         drawMenuBar(g, ResourceLoader.buffer);
      } else {
         menuText.setLength(0);
      }

      // Paging arrows appear only with two or more options, at the left and right edges of the
      // line above the soft keys.
      if (optionCount > 1) {
         int y = 100 * GameEngine.screen.getHeight() / 100 - HudDisplay.lineHeight - 17;
         g.drawFrame(arrowFrames[0], 5, y + 3, 0);
         g.drawFrame(arrowFrames[1], 100 * GameEngine.screen.getWidth() / 100 - 6 - 5, y + 3, 0);
      }

      // (phaseTicks & 4) == 0 shows the pointer for 4 ticks and hides it for the next 4.
      if (PlayState.isValidPlayer() && menuContext != 3 && (PlayState.phaseTicks & 4) == 0) {
         // blinking arrow above the controlled player
         projectPointVec(PlayState.getActivePlayer().position, tempPoint);
         g.setColor(16776960);
         // The pointer is a downward triangle of rows 9, 7, 5 and 3 pixels wide, its top row
         // starting 5 pixels left of the projected point and 7 above it.
         int left = tempPoint.x - 2 - 3;
         int right = left + 8;
         int y = tempPoint.y - 1 - 6;

         for(int i = 0; i < 4; ++i) {
            g.drawLine(left, y, right, y);
            ++left;
            --right;
            ++y;
         }
      }

   }

   /**
    * Draws a black bar above the bottom HUD line, one font height plus 1% of screen height tall.
    * menuText keeps the copy taken before text is passed to fillText with id 13; while the menu is
    * not closed, text is also drawn in the free soft-key slot afterwards.
    */
   private static void drawMenuBar(GraphicsWrapper g, TextBuffer text) {
      menuText.setLength(0);
      menuText.append(text);
      g.setColor(0);
      int barHeight = PlayState.fontMain.getHeight() + 1 * GameEngine.screen.getHeight() / 100;
      barRect.set(0, 100 * GameEngine.screen.getHeight() / 100 - HudDisplay.lineHeight - barHeight, 100 * GameEngine.screen.getWidth() / 100, barHeight);
      HudDisplay.drawRect(g, barRect, 0, true);
      ResourceLoader.fillText(13, text);
      HudDisplay.drawText(g, PlayState.fontMain, 16777215, menuText, barRect, 1);
      if (menuContext != 3) {
         if (HudDisplay.softKeyLayout[1] != 1) {
            HudDisplay.drawText(g, PlayState.fontMain, 16777215, text, HudDisplay.softKeyRects[1], 10);
            return;
         }

         HudDisplay.drawText(g, PlayState.fontMain, 16777215, text, HudDisplay.softKeyRects[0], 6);
      }

   }

   /**
    * Decides whether the move menu may open or take options, and once past the lockout it resets
    * and recomputes closeToTarget. Lockout example: closed at tick 50, the result is false for
    * ticks 51 to 59 and tested normally from 60; tick 50 itself passes.
    */
   private static boolean isMenuAvailable() {
      if (PlayState.phaseTicks != menuClosedTick && PlayState.phaseTicks - menuClosedTick < 10) {
         return false;
      }

      closeToTarget = false;
      // Only phase 4 qualifies; RacerAi modes 4, 32, 64, 128 and 256 and an active message all
      // block the menu.
      if (PlayState.playPhase != 4) {
         return false;
      }

      switch(RacerAi.mode) {
      case 4:
      case 32:
      case 64:
      case 128:
      case 256:
         return false;
      default:
         if (messageTimer != 0) {
            return false;
         }

         if (GameSettings.offenseSide == 0 && PlayScreen2.userPlay.flags == 8) {
            return false;
         }

         // With offenseSide 0 the ball carrier must exist, not be in mode 4 and have no cooldown
         // left; closeToTarget is set when findNearest reports a value under 331776.
         if (GameSettings.offenseSide == 0) {
            if (PlayState.hasBallCarrierIndex()) {
               Unit carrier = PlayState.getBallCarrier();
               if (carrier.mode == 4) {
                  return false;
               }

               if (carrier.actionCooldown <= 0) {
                  carrier.findNearest(tempArray, true, false);
                  if (tempArray[0] < 331776) {
                     closeToTarget = true;
                  }

                  return true;
               }
            }

            return false;
         }

         // With offenseSide not 0 the result is true either way; the loop only decides
         // closeToTarget, at the first of players 0 to 10 whose distance score is under 14745600,
         // testing the target player in RacerAi mode 2 or else the ball carrier.
         for(int i = 0; i < 11; ++i) {
            if (PlayState.computeDistanceScore(PlayState.players[i]) < 14745600) {
               if (RacerAi.mode == 2) {
                  Unit target = PlayState.getTargetPlayer();
                  target.findNearest(tempArray, true, false);
                  if (tempArray[0] < 331776 && target.distanceSqToBall() < 331776) {
                     closeToTarget = true;
                  }
               } else if (PlayState.hasBallCarrier) {
                  PlayState.getBallCarrier().findNearest(tempArray, true, false);
                  if (tempArray[0] < 331776) {
                     closeToTarget = true;
                  }
               }

               return true;
            }
         }

         return true;
      }
   }

   /**
    * Loads HUD and menu assets in ten stages. The first five build one-time objects only while
    * firstInit is true, which the fifth clears; the rest reset per-match state on every load.
    * onGameStart must have run, since scoreRect is inset from headerRect.
    */
   static void initContextMenu() {
      // Loading runs in stages, each skipped once tryLoadStep fails and each reporting progress
      // with yieldFrame. A thrown exception is logged and marks the load as failed.
      if (GameMain.tryLoadStep()) {
         try {
            if (firstInit) {
               animationFrames = new Frame[3];
               ResourceLoader.readData(39, animationData, 0);
            }

            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: NFL06Screen.java Line: 2895");
            GameMain.failLoadStep();
         }
      }

      if (GameMain.tryLoadStep()) {
         try {
            if (firstInit) {
               // Each frame is built from animationData at 12-byte steps.
               animationFrames[0] = ResourceLoader.loadFrame(38, animationData, 0);
               animationFrames[1] = ResourceLoader.loadFrame(38, animationData, 12);
               animationFrames[2] = ResourceLoader.loadFrame(38, animationData, 24);
            }

            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: NFL06Screen.java Line: 2903");
            GameMain.failLoadStep();
         }
      }

      if (GameMain.tryLoadStep()) {
         try {
            // The marker starts with frame 0; showTargetMarker swaps frames later.
            if (firstInit) {
               (animation = new Animation(animationFrames[0])).offset.set(7, 4, true);
               animation.persistent = true;
            }

            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: NFL06Screen.java Line: 2922");
            GameMain.failLoadStep();
         }
      }

      if (GameMain.tryLoadStep()) {
         try {
            if (firstInit) {
               homeStatsPanel = new StatsPanel(0);
               awayStatsPanel = new StatsPanel(4);
            }

            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: NFL06Screen.java Line: 2930");
            GameMain.failLoadStep();
         }
      }

      if (GameMain.tryLoadStep()) {
         try {
            if (firstInit) {
               playerStatsBoard = new Sprite[4];

               for(int i = 0; i < 4; ++i) {
                  // Sprites 0 to 3 become the receiver icons, and Sprite(5) becomes the edge
                  // pointer.
                  playerStatsBoard[i] = new Sprite(i);
               }

               helpPromptSprite = ResourceLoader.loadFrame(64);
               logoSprite = ResourceLoader.loadFrame(65);
               powerMeter = new Sprite(5);
               tempPoint = new Point();
               firstInit = false;
            }

            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: NFL06Screen.java Line: 2950");
            GameMain.failLoadStep();
         }
      }

      if (GameMain.tryLoadStep()) {
         try {
            // From here on each load resets panels and visibility, even after firstInit is
            // cleared.
            homeStatsPanel.reset();
            awayStatsPanel.reset();
            animation.visible = false;
            statsBoardsVisible = false;
            playerInfoVisible = false;
            if (scoreRect == null) {
               scoreRect = new Rect();
               // scoreRect is inset 2% of screen width from each side of headerRect and created
               // only once.
               scoreRect.set(headerRect.x + 2 * GameEngine.screen.getWidth() / 100, headerRect.y, headerRect.width - (2 * GameEngine.screen.getWidth() / 100 << 1), headerRect.height);
               new Rect();
               scoreTexts = new TextBuffer[7];

               for(int i = 0; i < 7; ++i) {
                  scoreTexts[i] = new TextBuffer(32);
               }

               scoreboardFont = GameMain.matchFont;
            }

            // Emptying scoreTexts[3] makes update rebuild the clock on its next call regardless of
            // lastClockSeconds.
            lastClockSeconds = 0;
            scoreTexts[3].setLength(0);
            updateScoreTexts();
            hideMessage();
            rankingVisible = false;
            setReceiverIconsVisible(false);
            nameTagVisible = false;
            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: NFL06Screen.java Line: 2988");
            GameMain.failLoadStep();
         }
      }

      if (GameMain.tryLoadStep()) {
         try {
            if (barRect == null) {
               barRect = new Rect();
            }

            // The menu starts closed with every slot empty and no remembered option.
            menuContext = 3;
            menuSelectedOption = 0;
            optionCount = 0;
            lastOption = -1;

            for(int i = 0; i < 7; ++i) {
               optionValues[i] = -1;
            }

            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: ContextMenu.hpp Line: 173");
            GameMain.failLoadStep();
         }
      }

      if (GameMain.tryLoadStep()) {
         try {
            // Slots are indexed by option value; slots 6, 11 and 12 use ids out of sequence, and
            // slot 17 stays null.
            optionTexts[0] = null;
            optionTexts[0] = ResourceLoader.loadString(321);
            optionTexts[1] = ResourceLoader.loadString(322);
            optionTexts[2] = ResourceLoader.loadString(323);
            optionTexts[3] = ResourceLoader.loadString(324);
            optionTexts[4] = ResourceLoader.loadString(325);
            optionTexts[5] = ResourceLoader.loadString(326);
            optionTexts[6] = ResourceLoader.loadString(337);
            optionTexts[7] = ResourceLoader.loadString(327);
            optionTexts[8] = ResourceLoader.loadString(328);
            optionTexts[9] = ResourceLoader.loadString(329);
            optionTexts[10] = ResourceLoader.loadString(330);
            optionTexts[11] = ResourceLoader.loadString(339);
            optionTexts[12] = ResourceLoader.loadString(334);
            optionTexts[13] = ResourceLoader.loadString(331);
            optionTexts[14] = ResourceLoader.loadString(332);
            optionTexts[15] = ResourceLoader.loadString(333);
            optionTexts[16] = ResourceLoader.loadString(336);
            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: ContextMenu.hpp Line: 246");
            GameMain.failLoadStep();
         }
      }

      if (GameMain.tryLoadStep()) {
         try {
            Frame arrows = ResourceLoader.loadFrame(49);
            // The two 6 by 11 side crops are the paging arrows; the two 10 by 6 crops, taken five
            // rows apart, overlap by one row and are the prompt pointers.
            arrowFrames[0] = ResourceLoader.cropFrame(arrows, 0, 0, 6, 11);
            arrowFrames[1] = ResourceLoader.cropFrame(arrows, 17, 0, 6, 11);
            arrowFrames[2] = ResourceLoader.cropFrame(arrows, 7, 0, 10, 6);
            arrowFrames[3] = ResourceLoader.cropFrame(arrows, 7, 5, 10, 6);
            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: ContextMenu.hpp Line: 255");
            GameMain.failLoadStep();
         }
      }

      if (GameMain.tryLoadStep()) {
         try {
            // Far-off tick stamps let the menu open at once.
            resetMenuTicks();
            menuText.setLength(0);
            GameEngine.yieldFrame();
         } catch (Exception e) {
            System.err.println("Loading error: ContextMenu.hpp Line: 289");
            GameMain.failLoadStep();
         }
      }

   }

   /**
    * Per-tick HUD update: message timeout, clock text, stats panels, name tag, edge pointer,
    * receiver icons and menu slide. It reads PlayState.getActivePlayer() on every call and needs
    * initContextMenu's objects.
    */
   static void update() {
      // A positive timer counts down and hides the message on reaching 0; the persistent -1 is
      // never counted.
      if (messageTimer > 0 && --messageTimer == 0) {
         hideMessage();
      }

      // clockMs is divided by 1000 rounding up, so 59001 gives 60, shown as 01:00.
      int seconds = (GameSettings.clockMs + 1000 - 1) / 1000;
      if (lastClockSeconds != seconds || scoreTexts[3].length() == 0) {
         lastClockSeconds = seconds;
         scoreTexts[3].setLength(0);
         scoreTexts[3].append(formatTime(seconds));
      }

      homeStatsPanel.update();
      awayStatsPanel.update();
      // With the timer at 15 the tag stays for 16 calls, vanishing when it drops to -1.
      if (nameTagVisible && --nameTagTimer < 0) {
         nameTagVisible = false;
      }

      Unit active = PlayState.getActivePlayer();
      // The edge pointer shows only while the active player reports isOffScreen(10), and is always
      // hidden in RacerAi mode 32.
      if (playerInfoVisible) {
         if (!active.isOffScreen(10)) {
            powerMeter.setVisible(false);
            playerInfoVisible = false;
         }
      } else if (active.isOffScreen(10)) {
         powerMeter.setVisible(true);
         playerInfoVisible = true;
      }

      if (RacerAi.mode == 32) {
         powerMeter.setVisible(false);
         playerInfoVisible = false;
      }

      if (playerInfoVisible) {
         projectPointVec(active.position, tempPoint);
         int x = tempPoint.x;
         int y = tempPoint.y;
         y += 7;
         // The icon is clamped to [9, maxTile]. The direction is taken from the clamped spot
         // toward the true one, so a clamped icon points at the player outside the view.
         if (x < 9) {
            x = 9;
         }

         if (x > GameMain.maxTileX) {
            x = GameMain.maxTileX;
         }

         if (y < 9) {
            y = 9;
         }

         if (y > GameMain.maxTileY) {
            y = GameMain.maxTileY;
         }

         // Example: a player projected at x = -20 is clamped to 9, so the direction comes from an
         // offset of -29; a player well inside the view gives an offset of 0.
         int direction = GameMain.computeDirection(tempPoint.x - x, tempPoint.y - y, false);
         powerMeter.configure(direction, active.getThreatLevel(), x, y);
      }

      if (statsBoardsVisible) {
         for(int i = 0; i < 4; ++i) {
            // A -1 slot in passTargets hides that icon; the others are placed and aimed like the
            // edge pointer.
            if (PlayState.passTargets[i] == -1) {
               playerStatsBoard[i].setVisible(false);
            } else {
               Unit unit = PlayState.players[PlayState.passTargets[i]];
               projectPointVec(unit.position, tempPoint);
               int x = tempPoint.x;
               int y = tempPoint.y;
               y += 7;
               if (x < 9) {
                  x = 9;
               }

               if (x > GameMain.maxTileX) {
                  x = GameMain.maxTileX;
               }

               if (y < 9) {
                  y = 9;
               }

               if (y > GameMain.maxTileY) {
                  y = GameMain.maxTileY;
               }

               int direction = GameMain.computeDirection(tempPoint.x - x, tempPoint.y - y, false);
               playerStatsBoard[i].configure(direction, unit.getThreatLevel(), x, y);
            }
         }
      }

      // While the menu is not closed the play delay is pinned at 10 every tick.
      if (menuContext != 3) {
         PlayState.delayTicks = 10;
         if (menuContext == 0) {
            // Slide-in: 33 per tick from 0 gives 33, 66, 99, then 132, capped to 127, switching to
            // the open state on the fourth tick.
            optionValues[0] += 33;
            if (optionValues[0] > 127) {
               optionValues[0] = 127;
               menuContext = 1;
               return;
            }
         } else if (menuContext == 2) {
            // Slide-out: from 127 the value falls to 94, 61, 28 and -5, and the menu is closed on
            // that fourth tick.
            optionValues[0] -= 33;
            if (optionValues[0] < 0) {
               closeMenu();
               return;
            }
         } else {
            // Open: refills the slide value after a navigation step in handleMenuInput reset it to
            // 0.
            if (optionValues[0] < 127) {
               optionValues[0] += 33;
            }

            if (optionValues[0] >= 127) {
               optionValues[0] = 127;
            }
         }
      }

   }

   /**
    * Shows or hides all four icons and records the state, so update places them only while shown.
    */
   static void setReceiverIconsVisible(boolean visible) {
      for(int i = 0; i < 4; ++i) {
         playerStatsBoard[i].setVisible(visible);
      }

      statsBoardsVisible = visible;
   }

   static void drawReceiverIcons(GraphicsWrapper g) {
      for(int i = 0; i < 4; ++i) {
         playerStatsBoard[i].paint(g);
      }

   }

   static void drawEdgePointer(GraphicsWrapper g) {
      powerMeter.paint(g);
   }

   static void setStatsPanelsActive(boolean active) {
      homeStatsPanel.active = active;
      awayStatsPanel.active = active;
   }

   /**
    * Places the marker on the ground, height 0, at world x and z with frame 0, 1 or 2.
    */
   static void showTargetMarker(int x, int z, int frameIndex) {
      animation.frame = animationFrames[frameIndex];
      animation.visible = true;
      animation.position.x = x;
      animation.position.y = 0;
      animation.position.z = z;
   }

   static void hideTargetMarker() {
      animation.visible = false;
   }

   /**
    * Sizes the name box to the player's name in matchFont and shows it for 16 update calls.
    */
   static void showNameTag(int index) {
      playerIndex = index;
      if (nameRect == null) {
         nameRect = new Rect();
      }

      TextBuffer name = PlayState.players[index].unitType.getName();
      int width = GameMain.matchFont.width(name);
      nameRect.set(0, 0, width, GameMain.matchFont.getHeight());
      nameTagTimer = 15;
      nameTagVisible = true;
   }

   static void drawNameTag(GraphicsWrapper g) {
      // No name tag is drawn while the player has state 10, the same state that shows the edge
      // pointer.
      if (PlayState.players[playerIndex].isOffScreen(10)) {
         return;
      }

      Animation playerAnimation = PlayState.players[playerIndex].sprite.animation;
      // The box is centred horizontally on the sprite's view position, 5 pixels below it plus the
      // animation's y offset.
      nameRect.moveTo(playerAnimation.screenPos.x - nameRect.width / 2, playerAnimation.screenPos.y + 5 + playerAnimation.offset.y, true);
      g.clip(nameRect.x, nameRect.y, nameRect.width, nameRect.height);
      HudDisplay.drawText(g, GameMain.matchFont, 16777215, PlayState.players[playerIndex].unitType.getName(), nameRect, 3);
   }

   /**
    * Clears the message and its timer, which also lifts the block in isMenuAvailable.
    */
   static void hideMessage() {
      messageShown = false;
      messageTimer = 0;
      HudDisplay.messageBuffer.setLength(0);
   }

   /**
    * Shows the HUD message in the view inset 5 pixels at the sides and 20 at top and bottom for
    * the given number of update ticks, keeping the menu unavailable meanwhile. Zero ticks leaves
    * the timer at 0, so update never hides it.
    */
   static void showMessage(int ticks) {
      messageShown = true;
      messageTimer = ticks;
      Rect area = new Rect();
      area.set(viewRect.x + 5, viewRect.y + 20, viewRect.width - 10, viewRect.height - 40);
      HudDisplay.setText(PlayState.fontMain, area, 1);
   }

   /**
    * The ranking is the quarter capped at 4, and quarter 3 with unequal scores also becomes 4, so
    * drawSummary uses title 190; quarter 1 gives title 187. gameRankingAnimFrame is 2 on both
    * paths, so advanceSummary reports done on its first call and gameRankingTimer stays 0, the
    * value drawSummary draws at.
    */
   static void startSummary() {
      if (barRect == null) {
         barRect = new Rect();
      }

      rankingVisible = true;
      gameRankingTimer = 0;
      if ((gameRanking = GameSettings.quarter) != 1 && gameRanking <= 2) {
         gameRankingAnimFrame = 2;
      } else {
         gameRankingAnimFrame = 2;
      }

      if (gameRanking > 4) {
         gameRanking = 4;
      }

      if (gameRanking == 3 && GameSettings.scores[0] != GameSettings.scores[1]) {
         gameRanking = 4;
      }

   }

   /**
    * Draws a seven-line stats box centred vertically: title, team names, then score, total yards,
    * rushing yards, passing yards and possession time, each with a label at 2% of width, the
    * active team at 60% and the opposing team at 98%. Yards are stored in 192-unit steps and
    * divided down; drawing happens only while gameRankingTimer is 0.
    */
   static void drawSummary(GraphicsWrapper g) {
      int titleId;
      switch(gameRanking) {
      case 0:
         titleId = 186;
         break;
      case 1:
         titleId = 187;
         break;
      case 2:
         titleId = 188;
         break;
      case 3:
         titleId = 189;
         break;
      default:
         titleId = 190;
         break;
      }

      PlayState.fontMain.getHeight();
      if (gameRankingTimer == 0) {
         int labelX = 0 + 2 * GameEngine.screen.getWidth() / 100;
         int awayX = 100 * GameEngine.screen.getWidth() / 100 - 2 * GameEngine.screen.getWidth() / 100;
         int homeX = 0 + 100 * GameEngine.screen.getWidth() / 100 * 60 / 100;
         int lineHeight;
         // Each line is the font height plus 1% of screen height; the box adds another 1% below
         // seven lines.
         int boxHeight = (lineHeight = PlayState.fontMain.getHeight() + 1 * GameEngine.screen.getHeight() / 100) * 7 + 1 * GameEngine.screen.getHeight() / 100;
         int boxTop;
         int y = (boxTop = 50 * GameEngine.screen.getHeight() / 100 - boxHeight / 2) + 1 * GameEngine.screen.getHeight() / 100 + PlayState.fontMain.getHeight() / 2;
         barRect.set(0, boxTop, 100 * GameEngine.screen.getWidth() / 100, boxHeight);
         HudDisplay.drawRect(g, barRect, 0, true);
         HudDisplay.drawRect(g, barRect, 16711680, false);
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, titleId, 50 * GameEngine.screen.getWidth() / 100, y, 3);
         y += lineHeight;
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, GameSettings.activeSlot.shortName, homeX, y, 10);
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, GameSettings.opposingSlot.shortName, awayX, y, 10);
         y += lineHeight;
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, 181, labelX, y, 6);
         HudDisplay.drawNumber(g, PlayState.fontMain, 16777215, GameSettings.scores[0], homeX, y);
         HudDisplay.drawNumber(g, PlayState.fontMain, 16777215, GameSettings.scores[1], awayX, y);
         y += lineHeight;
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, 182, labelX, y, 6);
         HudDisplay.drawNumber(g, PlayState.fontMain, 16777215, (GameSettings.rushingYards[0] + GameSettings.passingYards[0]) / 192, homeX, y);
         HudDisplay.drawNumber(g, PlayState.fontMain, 16777215, (GameSettings.rushingYards[1] + GameSettings.passingYards[1]) / 192, awayX, y);
         y += lineHeight;
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, 183, labelX, y, 6);
         HudDisplay.drawNumber(g, PlayState.fontMain, 16777215, GameSettings.rushingYards[0] / 192, homeX, y);
         HudDisplay.drawNumber(g, PlayState.fontMain, 16777215, GameSettings.rushingYards[1] / 192, awayX, y);
         y += lineHeight;
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, 184, labelX, y, 6);
         HudDisplay.drawNumber(g, PlayState.fontMain, 16777215, GameSettings.passingYards[0] / 192, homeX, y);
         HudDisplay.drawNumber(g, PlayState.fontMain, 16777215, GameSettings.passingYards[1] / 192, awayX, y);
         y += lineHeight;
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, 185, labelX, y, 6);
         // formatTime returns its shared buffer, so each result is drawn before the next call
         // replaces it.
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, formatTime(GameSettings.possessionTime[0]), homeX, y, 10);
         HudDisplay.drawText(g, PlayState.fontMain, 16777215, formatTime(GameSettings.possessionTime[1]), awayX, y, 10);
      }

   }

   /**
    * Formats seconds as mm:ss with zero padding: 125 gives 02:05, and 6000 gives 100:00 since
    * minutes are not capped.
    */
   private static TextBuffer formatTime(int totalSeconds) {
      int seconds = totalSeconds % 60;
      int minutes = totalSeconds / 60;
      scoreboardText.setLength(0);
      if (minutes < 10) {
         scoreboardText.append(0);
      }

      scoreboardText.append(minutes);
      scoreboardText.append(":");
      if (seconds < 10) {
         scoreboardText.append(0);
      }

      scoreboardText.append(seconds);
      return scoreboardText;
   }

   /**
    * Returns true once the summary frame reaches 2; before that it advances frame and timer by one
    * per call.
    */
   static boolean advanceSummary() {
      if (gameRankingAnimFrame == 2) {
         return true;
      } else {
         ++gameRankingTimer;
         ++gameRankingAnimFrame;
         return false;
      }
   }

   /**
    * Same reset as hideMessage; resetHud uses this one.
    */
   static void clearMessage() {
      messageShown = false;
      messageTimer = 0;
      HudDisplay.messageBuffer.setLength(0);
   }

   /**
    * Sets the timer to -1, so update never hides the message and isMenuAvailable stays false until
    * hideMessage or clearMessage. The area is the view inset 5 pixels at the top and 15 at the
    * bottom.
    */
   static void showPersistentMessage(int id) {
      messageShown = true;
      messageTimer = -1;
      Rect area = new Rect();
      area.set(viewRect.x, viewRect.y + 5, viewRect.width, viewRect.height - 20);
      HudDisplay.setText(PlayState.fontMain, area, 33);
   }
}
