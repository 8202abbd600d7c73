/*
 * Runs the play-selection screen and the computer's play calling. initLayout must run first: it
 * places the panel rects, reads the type table and triple rows from resource streams, and either
 * restores learned weights from the save record or builds default ones. After resetState, the
 * first update call picks the play book and slot labels and moves from phase 0 to 1. onKey then
 * moves the cursor between slots and moves and repositions the rects through layoutButtons, and
 * paint draws the selected play diagram. chooseOpponentMove picks the computer's play from
 * weighted tables with help from findRule, learnFromResult adjusts those weights after the snap,
 * and saveState writes them back in the order initLayout reads them.
 */
package unnamed;

import java.io.DataInputStream;

public final class BattleScreen {
   /**
    * Label ids for each slot row, passed to HudDisplay.drawText. update picks one of the three
    * arrays, and its length sets how many slots the cursor can visit.
    */
   private static int[] offenseLabels = new int[]{149, 150, 151, 152};
   private static int[] defenseLabels = new int[]{153, 154, 155, 152};
   private static int[] returnLabels = new int[]{156};
   /**
    * Eight directions, each holding two stroke offsets (dx1, dy1, dx2, dy2), indexed by the low 3
    * bits of the 4117 operand in both diagram drawers. Nothing in this class writes it.
    */
   static byte[][] arrowheads = new byte[8][4];
   /**
    * Four (x, y) pairs, one per arrow rect 8..11, read as arrowOffsets[2i] and arrowOffsets[2i +
    * 1]. layoutButtons adds them to the main panel's corner. Nothing in this class assigns it, so
    * it must be set before initLayout.
    */
   static int[] arrowOffsets;
   private static int centerX = 0;
   private static int topY = 0;
   private static BitmapFont fontNormal = null;
   private static BitmapFont fontSelected = null;
   /**
    * The current play book. slotMoves[slot][move] gives an index into it, and
    * selectedSlot/selectedMove are the cursor over that grid.
    */
   private static EntityDef[] plays;
   private static int[] slotLabels;
   private static int[][] slotMoves;
   private static int selectedSlot;
   private static int selectedMove;
   /**
    * firstMove..lastMove is the inclusive move range clampSelection allows for the selected slot,
    * and onKey wraps within it.
    */
   private static int firstMove;
   private static int lastMove;
   /**
    * Index 0 is the vertical divider, 1..4 the slot bars, 5 the main panel, 6 and 7 the left and
    * right preview panels, and 8..11 the arrows. spriteVisible uses the same indices.
    */
   private static Rect[] sprites = new Rect[12];
   private static boolean[] spriteVisible = new boolean[12];
   /**
    * 0 until update has chosen the play book, 1 while the user is choosing. paint also tests 2 to
    * draw the neighbouring preview.
    */
   private static int phase = 0;
   private static int phaseTicks = 0;
   /**
    * Set by the ending key in onKey. update returns it, and resetState clears it.
    */
   private static boolean finished = false;
   private static boolean cursorUp = false;
   private static boolean cursorDown = false;
   private static boolean cursorLeft = false;
   private static boolean cursorRight = false;
   private static GraphicsWrapper canvas = null;
   private static int shakeAmount;
   /**
    * The side the cursor was last used for. resetState resets the cursor only when
    * GameSettings.offenseSide differs from it.
    */
   private static int lastUserSide = 0;
   /**
    * Y of each slot label, rebuilt on every paint.
    */
   private static int[] spriteYs = new int[32];
   /**
    * Clamped screen positions of the 11 defense markers, filled by the first pass of
    * drawDefenseDiagram and read by its later passes.
    */
   private static int[] markerXs = new int[11];
   private static int[] markerYs = new int[11];
   /**
    * Situation values matched by findRule. Only entries 1, 3, 4, 5 and 7 are compared.
    */
   private static byte[] situationParams = new byte[8];
   /**
    * Rule rows and level bytes for the one stage currently loaded. findRule replaces both when the
    * stage changes.
    */
   private static byte[][] stageRules;
   private static byte[] ruleLevels;
   /**
    * Per stage, the byte offset into stream 17 and the number of 8-byte rules. Nothing in this
    * class assigns them.
    */
   static int[] stageOffsets = new int[6];
   static int[] stageRuleCounts = new int[6];
   /**
    * Holds the 4-bit mask of the loaded stage only, so returning to an earlier stage reloads it.
    */
   private static int loadedMask;
   /**
    * Global index of the loaded stage's first rule, used to turn stage-local rule numbers into
    * typeTable indices and back.
    */
   private static int ruleBase;
   /**
    * Global rule index of the computer's last offensive pick, 280 for the down-4 rule, or -1 when
    * the fallback play was returned.
    */
   private static int chosenRule;
   /**
    * Maps a defense column k to a defensePlays index. It is the same array as
    * PlayState.formationIndices.
    */
   private static int[] defenseIndices;
   /**
    * How often the user has called each play, shaped like PlayState.playerIndexGrid. Each weight
    * starts at 1 and grows by 2 per call up to 255.
    */
   private static int[][] moveWeights;
   /**
    * Scratch list of (grid position, weight) pairs, two ints per grid entry, rebuilt on every
    * defensive pick.
    */
   private static int[] candidateList;
   /**
    * One row per flattened grid position and one column per defenseIndices entry. A zero entry is
    * never picked and never changed by learnFromResult.
    */
   private static int[][] defenseWeights;
   /**
    * Column chosen by the last defensive pick, read by learnFromResult.
    */
   private static int chosenDefense;
   /**
    * The same array as PlayState.routeIndices, holding pairs: even slots are offensePlays indices
    * and odd slots their weights. Weight changes here write straight into that shared array.
    */
   private static int[] offenseWeights;
   /**
    * One restored weight per offenseWeights pair, read from the save record.
    */
   private static int[] savedWeights;
   /**
    * Row in tripleRows and byte offset (0, 3, 6 or 9) of the triple chosen by the last offensive
    * pick.
    */
   private static int tripleRow;
   private static int tripleOffset;
   /**
    * Even offenseWeights slot of the last offensive pick. learnFromResult adjusts the weight at
    * chosenEntry + 1.
    */
   private static int chosenEntry;
   /**
    * One entry per global rule: a 1-based row number into tripleRows.
    */
   private static short[] typeTable = new short[281];
   /**
    * Each row holds 12 bytes: four (flag mask, minimum level, weight) triples.
    */
   private static byte[][] tripleRows;
   /**
    * When set before initLayout, the weights are read from save record 18 instead of built from
    * defaults.
    */
   static boolean restorePending = false;
   /**
    * The last grid play whose flags equal exactly 8 when defaults are built, or offensePlays[18]
    * after a restore. Its kind is used on most fourth downs.
    */
   private static EntityDef fallbackMove;

   /**
    * Must run before paint, onKey, chooseOpponentMove or learnFromResult, since it creates the
    * rects, tables and weight arrays they use.
    */
   static final void initLayout(int top) {
      Rect bounds = new Rect();
      boolean restored = false;
      topY = 23;
      // Centres the 160-wide panel in the view. For example, a view right edge of 240 gives
      // centerX 40.
      centerX = (PlayScreen.viewRect.right - 160) / 2;
      // Slot bars are 8 by 2. layoutButtons moves them into place before they are drawn.
      bounds.set(0, 0, 8, 2);

      int i;
      for(i = 3; i >= 0; --i) {
         sprites[i + 1] = new Rect();
         sprites[i + 1].set(bounds);
         spriteVisible[i + 1] = true;
      }

      // Divider line, 89 pixels tall at the panel's left edge. paint draws it from y to bottom.
      bounds.set(centerX, topY, 2, 89);
      sprites[0] = new Rect();
      sprites[0].set(bounds);
      spriteVisible[0] = true;
      // The main and preview panels share this 160 by 126 size.
      bounds.set(0, 0, 160, 126);

      for(i = 2; i >= 0; --i) {
         sprites[i + 5] = new Rect();
         sprites[i + 5].set(bounds);
         spriteVisible[i + 5] = true;
      }

      for(i = 3; i >= 0; --i) {
         sprites[i + 8] = new Rect();
         // Arrows start at their raw offsets. layoutButtons later adds the panel corner.
         sprites[i + 8].moveTo(arrowOffsets[i << 1], arrowOffsets[(i << 1) + 1], true);
         spriteVisible[i + 8] = true;
      }

      fontNormal = GameMain.matchFont;
      fontSelected = GameMain.matchFont;
      offenseWeights = PlayState.routeIndices;
      DataInputStream in = null;

      // Any read failure is caught and ignored, leaving typeTable or tripleRows partly filled or
      // null.
      try {
         in = ResourceLoader.openStream(18);
         // Stream 18 starts with 281 per-rule level bytes, which findRule reads. The 281 type
         // bytes follow them.
         in.skipBytes(281);

         for(i = 0; i < 281; ++i) {
            typeTable[i] = (short)in.readUnsignedByte();
         }

         in.close();
         in = ResourceLoader.openStream(19);
         // Stream 19 starts with a row count. Each row then has a triple count byte followed by
         // count * 3 bytes.
         tripleRows = new byte[in.readUnsignedByte()][12];

         for(i = 0; i != tripleRows.length; ++i) {
            int count = in.readUnsignedByte();
            in.readFully(tripleRows[i], 0, count * 3);
            // Rows with fewer than four triples are padded with (-1, 0, 0). A zero weight adds
            // nothing to the roll totals and stops the triple scan in chooseOpponentMove.
            if(count < 4) {
               for(int j = count * 3; j < 12; j += 3) {
                  tripleRows[i][j] = -1;
                  tripleRows[i][j + 1] = 0;
                  tripleRows[i][j + 2] = 0;
               }
            }
         }

         in.close();
      } catch (Exception e) {
         ;
      }

      defenseIndices = PlayState.formationIndices;
      // Starts zero-filled. In the default path only entries meeting the flag test become 20, and
      // the rest stay unpickable.
      defenseWeights = new int[PlayState.playerCount][PlayState.formationSize];
      // restorePending requests restoring learned weights from the save record. It is cleared once they are
      // read.
      if(!restorePending) {
         restored = false;
      } else {
         // restore the learned weights from the save record
         savedWeights = new int[offenseWeights.length / 2];
         ResourceLoader.readSaveData(18, GameSettings.saveBuffer, 0);
         // Reading must follow saveState's order: play weights, then defenseWeights rows, then
         // moveWeights rows.
         GameSettings.writeIndex = 0;

         for(i = 0; i < savedWeights.length; ++i) {
            savedWeights[i] = 255 & GameSettings.readByte();
         }

         for(i = 0; i < defenseWeights.length; ++i) {
            int[] row = defenseWeights[i];

            for(int j = 0; j < row.length; ++j) {
               defenseWeights[i][j] = 255 & GameSettings.readByte();
            }
         }

         // Rows are sized after playerIndexGrid, so the byte count read matches what saveState
         // wrote for the same grid.
         moveWeights = new int[4][];

         for(i = 0; i < moveWeights.length; ++i) {
            moveWeights[i] = new int[PlayState.playerIndexGrid[i].length];
            int[] row = moveWeights[i];

            for(int j = 0; j < row.length; ++j) {
               moveWeights[i][j] = 255 & GameSettings.readByte();
            }
         }

         restorePending = false;
         restored = true;
      }

      if(!restored) {
         // no saved data: build the default weights
         i = 0;
         int play = 0;
         moveWeights = new int[4][];

         for(int category = 0; category != 4; ++category) {
            int[] indices = PlayState.playerIndexGrid[category];
            moveWeights[category] = new int[indices.length];

            // Row 3 only takes its first 6 entries. i advances once for each entry visited, so
            // defenseWeights rows line up with the flattened grid order.
            for(int j = 0; j != indices.length && (category != 3 || j < 6); ++j) {
               int[] weights = defenseWeights[i];
               EntityDef offense = PlayState.offensePlays[indices[j]];
               if(offense.flags != -1) {
                  for(int k = 0; k != defenseIndices.length; ++k) {
                     EntityDef defense = PlayState.defensePlays[defenseIndices[k]];
                     // A defense gets weight 20 when it shares a flag bit with the offense. If the
                     // offense has bit 2 or bit 4 set, the defense must also carry bit 4 (offense
                     // level 6 or more) or bit 2 (level below 6). For example, offense flags 2 at
                     // level 7 needs defense flags such as 6.
                     if(defense.flags != -1 && (defense.flags & offense.flags) != 0 && ((offense.flags & 6) == 0 || offense.level >= 6 && (defense.flags & 4) != 0 || offense.level < 6 && (defense.flags & 2) != 0)) {
                        weights[k] = 20;
                     }
                  }
               }

               if(offense.flags == 8) {
                  fallbackMove = offense;
               }

               ++i;
               // Every user move starts with weight 1, including row 3 entries past the sixth,
               // which get no defenseWeights row.
               moveWeights[category][j] = 1;
            }
         }

         i = 0;
         play = 0;

         // Default play weights come from flag bits in priority order: bit 1 gives 100, then bit 4
         // gives 10, then bit 2 gives 100, and otherwise 50. For example, flags 6 gives 10. play
         // counts pairs, so the flags come from offensePlays[play], not from the index stored in
         // the pair.
         while(i < offenseWeights.length) {
            if((PlayState.offensePlays[play].flags & 1) != 0) {
               offenseWeights[i + 1] = 100;
            } else if((PlayState.offensePlays[play].flags & 4) != 0) {
               offenseWeights[i + 1] = 10;
            } else if((PlayState.offensePlays[play].flags & 2) != 0) {
               offenseWeights[i + 1] = 100;
            } else {
               offenseWeights[i + 1] = 50;
            }

            i += 2;
            ++play;
         }
      } else {
         i = 0;
         int play = 0;

         while(i < offenseWeights.length) {
            offenseWeights[i + 1] = savedWeights[play];
            i += 2;
            ++play;
         }

         // After a restore the fallback play is fixed to offensePlays[18] instead of being
         // searched for.
         fallbackMove = PlayState.offensePlays[18];
      }

      candidateList = new int[PlayState.playerCount << 1];
   }

   /**
    * Draws nothing while a message is shown or while phase is 0. diagramOnly hides the slot bars,
    * divider, arrows and unselected labels, but keeps the panel, selected label, move name and
    * diagram.
    */
   static final void paint(GraphicsWrapper g, boolean diagramOnly) {
      if(!PlayScreen.messageShown) {
         if(phase != 0) {
            canvas = g;
            // The fill covers the whole view, so everything from the last frame is painted over.
            g.clip(PlayScreen.viewRect.x, PlayScreen.viewRect.y, PlayScreen.viewRect.width, PlayScreen.viewRect.height);
            g.setColor(3832580);
            g.fillRect(PlayScreen.viewRect.x, PlayScreen.viewRect.y, PlayScreen.viewRect.width, PlayScreen.viewRect.height);
            g.setColor(13158600);
            int i;
            if(!diagramOnly) {
               for(i = 3; i >= 0; --i) {
                  if(spriteVisible[i + 1]) {
                     canvas.drawLine(sprites[i + 1].x, sprites[i + 1].y, sprites[i + 1].right, sprites[i + 1].y);
                  }
               }

               if(spriteVisible[0]) {
                  canvas.drawLine(sprites[0].x, sprites[0].y, sprites[0].x, sprites[0].bottom);
               }
            }

            for(i = 0; i >= 0; --i) {
               if(spriteVisible[5]) {
                  canvas.setColor(1250067);
                  canvas.fillRoundRect(sprites[5].x, sprites[5].y, sprites[5].width, sprites[5].height, 10, 10);
                  canvas.setColor(13158600);
                  canvas.graphics.drawRoundRect(sprites[5].x, sprites[5].y, sprites[5].width, sprites[5].height, 10, 10);
                  canvas.drawLine(sprites[5].x, sprites[5].y + 12, sprites[5].right, sprites[5].y + 12);
                  canvas.drawLine(sprites[5].x, sprites[5].bottom - 12, sprites[5].right, sprites[5].bottom - 12);
               }
            }

            if(!diagramOnly) {
               if(spriteVisible[8]) {
                  // Arrows 8 and 9 are nudged 4 pixels down and up, and 10 and 11 are nudged 4
                  // pixels right and left, from their rect corners.
                  HudDisplay.drawArrow(canvas, 16776960, sprites[8].x, sprites[8].y + 4, 8, 1);
               }

               if(spriteVisible[9]) {
                  HudDisplay.drawArrow(canvas, 16776960, sprites[9].x, sprites[9].y - 4, 8, 6);
               }

               if(spriteVisible[10]) {
                  HudDisplay.drawArrow(canvas, 16776960, sprites[10].x + 4, sprites[10].y, 8, 2);
               }

               if(spriteVisible[11]) {
                  HudDisplay.drawArrow(canvas, 16776960, sprites[11].x - 4, sprites[11].y, 8, 5);
               }
            }

            int textX = sprites[5].x + 6;
            Rect box = GameMain.screenLayer;

            // Unselected labels sit 3 pixels above their bars. The selected label then moves into
            // the panel header, one pixel below its top.
            for(i = slotLabels.length - 1; i >= 0; --i) {
               spriteYs[i] = sprites[i + 1].y - 3;
            }

            spriteYs[selectedSlot] = sprites[5].y + 1;

            int sideX;
            int midY;
            EntityDef play;
            for(i = slotLabels.length - 1; i >= 0; --i) {
               if(i == selectedSlot) {
                  box.set(textX, spriteYs[i], 148, 12);
                  HudDisplay.drawText(canvas, fontSelected, 16776960, slotLabels[i], box, 6);
               } else if(!diagramOnly && phase == 1) {
                  box.set(sprites[5].x + 10, spriteYs[i], 148, 12);
                  HudDisplay.drawText(canvas, fontNormal, 16777215, slotLabels[i], box, 20);
               }
            }

            // A null move row leaves the footer empty.
            if(slotMoves[selectedSlot] != null) {
               play = plays[slotMoves[selectedSlot][selectedMove]];
               box.set(textX, sprites[5].bottom - 12, 148, 12);
               HudDisplay.drawText(canvas, fontSelected, 16776960, play.name, box, 3);
            }

            // In phase 2 the side panel previews the neighbouring move that left or right would
            // select, using the same wraparound as onKey.
            if(phase == 2) {
               if(cursorLeft) {
                  sideX = sprites[6].x + 6;
                  if(selectedMove == firstMove) {
                     midY = lastMove;
                  } else {
                     midY = selectedMove - 1;
                  }
               } else {
                  sideX = sprites[7].x + 6;
                  if(selectedMove == lastMove) {
                     midY = firstMove;
                  } else {
                     midY = selectedMove + 1;
                  }
               }

               box.set(sideX, spriteYs[selectedSlot], 148, 12);
               HudDisplay.drawText(canvas, fontNormal, 16776960, slotLabels[selectedSlot], box, 20);
               if(slotMoves[selectedSlot] != null) {
                  play = plays[slotMoves[selectedSlot][midY]];
                  box.set(sideX, sprites[5].bottom - 12, 148, 12);
                  HudDisplay.drawText(canvas, fontNormal, 16776960, play.name, box, 3);
               }
            }

            // The diagram is centred in the panel and clipped to the band between the header and
            // footer lines.
            int midX = sprites[5].x + sprites[5].width / 2;
            midY = sprites[5].y + sprites[5].height / 2;
            canvas.clip(sprites[5].x + 1, sprites[5].y + 13, 159, 101);
            play = plays[slotMoves[selectedSlot][selectedMove]];
            // Style 0 uses the offense drawer and styles 1 and 2 the defense drawer. Any other
            // style draws no diagram.
            if(play.style == 0) {
               drawOffenseDiagram(play, midX, midY);
            } else if(play.style == 1 || play.style == 2) {
               drawDefenseDiagram(play, midX, midY);
            }

            if(phase == 2) {
               if(cursorLeft) {
                  if(selectedMove == firstMove) {
                     play = plays[slotMoves[selectedSlot][lastMove]];
                  } else {
                     play = plays[slotMoves[selectedSlot][selectedMove - 1]];
                  }

                  midX = sprites[6].x + sprites[6].width / 2;
                  midY = sprites[6].y + sprites[6].height / 2;
                  canvas.clip(sprites[6].x + 1, sprites[6].y + 13, 158, 100);
               } else {
                  if(selectedMove == lastMove) {
                     play = plays[slotMoves[selectedSlot][firstMove]];
                  } else {
                     play = plays[slotMoves[selectedSlot][selectedMove + 1]];
                  }

                  midX = sprites[7].x + sprites[7].width / 2;
                  midY = sprites[7].y + sprites[7].height / 2;
                  canvas.clip(sprites[7].x + 1, sprites[7].y + 13, 159, 101);
               }

               if(play.style == 0) {
                  drawOffenseDiagram(play, midX, midY);
               } else if(play.style == 1 || play.style == 2) {
                  drawDefenseDiagram(play, midX, midY);
               }
            }

            PlayScreen.drawScoreboard(g);
            // canvas is cleared, so the drawers and setPenColor only work while paint is running.
            canvas = null;
         }
      }
   }

   /**
    * While a message is shown, any key only dismisses it. Once finished is set, keys are ignored
    * until resetState, and they act only in phase 1.
    */
   static final void onKey(int keys) {
      if(PlayScreen.messageShown) {
         PlayScreen.hideMessage();
      } else {
         if(!finished) {
            if(phase == 1) {
               // Any bit of 4112 ends the selection. The switch below matches exact values, so a
               // combined key mask moves nothing.
               if((keys & 4112) != 0) {
                  finished = true;
                  return;
               }

               switch(keys) {
               case 1:
               case 512:
                  // Up stops at the first slot and down at the last; there is no wraparound.
                  if(selectedSlot == 0) {
                     return;
                  }

                  cursorUp = true;
                  break;
               case 2:
               case 32768:
                  if(selectedSlot == slotLabels.length - 1) {
                     return;
                  }

                  cursorDown = true;
                  break;
               case 4:
               case 2048:
                  cursorLeft = true;
                  break;
               case 8:
               case 8192:
                  cursorRight = true;
                  break;
               default:
                  break;
               }

               if(cursorUp || cursorDown) {
                  shakeAmount = 597;
                  if(cursorUp) {
                     shakeAmount = -shakeAmount;
                  }

                  selectedSlot += cursorUp?-1:1;
                  // clampSelection recomputes the move range for the new slot and may reset
                  // selectedMove.
                  clampSelection();
               } else if(cursorLeft || cursorRight) {
                  shakeAmount = 8601;
                  if(cursorRight) {
                     shakeAmount = -shakeAmount;
                  }

                  // With a single move there is nothing to cycle. Otherwise left and right wrap
                  // between firstMove and lastMove.
                  if(firstMove == lastMove) {
                     return;
                  }

                  // Example: with firstMove 4, lastMove 5 and selectedMove 4, left gives 5 and
                  // right also gives 5.
                  if(cursorLeft) {
                     if(selectedMove == firstMove) {
                        selectedMove = lastMove;
                     } else {
                        --selectedMove;
                     }
                  } else if(cursorRight) {
                     if(selectedMove == lastMove) {
                        selectedMove = firstMove;
                     } else {
                        ++selectedMove;
                     }
                  }
               }

               // The cursor flags only live for this key press; paint tests cursorLeft only while
               // phase is 2.
               layoutButtons();
               cursorLeft = false;
               cursorRight = false;
               cursorDown = false;
               cursorUp = false;
            }
         }

      }
   }

   /**
    * Returns false while a message is shown and finished otherwise. Phase 0 runs once after each
    * resetState and falls through into the tick count.
    */
   static final boolean update() {
      if(PlayScreen.messageShown) {
         return false;
      } else if(finished) {
         return true;
      } else {
         int startPhase = phase;
         switch(phase) {
         case 0:
            if(GameSettings.offenseSide == 0) {
               plays = PlayState.offensePlays;
               slotMoves = PlayState.playerIndexGrid;
               slotLabels = offenseLabels;
            } else if(GameSettings.playType == 1) {
               plays = PlayState.defensePlays;
               slotMoves = PlayState.quarterbackSlots;
               slotLabels = returnLabels;
               selectedSlot = 0;
            } else {
               plays = PlayState.defensePlays;
               slotMoves = PlayState.formationGrid;
               slotLabels = defenseLabels;
            }

            // clampSelection must run before layoutButtons, which reads firstMove and lastMove to
            // hide the left and right arrows.
            clampSelection();
            layoutButtons();
            phase = 1;
         default:
            if(phase == startPhase) {
               ++phaseTicks;
            } else {
               // On the call that leaves phase 0, the tick count restarts at 0.
               phaseTicks = 0;
            }

            return finished;
         }
      }
   }

   /**
    * The three panels slide down 7 pixels per selected slot, with the previews 168 pixels to
    * either side. Bars for earlier slots stack from topY in 7-pixel steps, the selected bar is
    * parked at topY - 7, and later bars stack below the panel. For example, slot 2 gives panelY 37
    * and panelBottom 163, so bar 4 sits at 170.
    */
   private static final void layoutButtons() {
      int panelY = topY + selectedSlot * 7;
      sprites[6].moveTo(centerX - 168, panelY, true);
      sprites[5].moveTo(centerX, panelY, true);
      sprites[7].moveTo(centerX + 168, panelY, true);
      int panelBottom = sprites[5].y + 126;
      switch(selectedSlot) {
      case 0:
         sprites[1].moveTo(centerX, topY - 7, true);
         sprites[2].moveTo(centerX, panelBottom + 7, true);
         sprites[3].moveTo(centerX, panelBottom + 14, true);
         sprites[4].moveTo(centerX, panelBottom + 21, true);
         break;
      case 1:
         sprites[1].moveTo(centerX, topY, true);
         sprites[2].moveTo(centerX, topY - 7, true);
         sprites[3].moveTo(centerX, panelBottom + 7, true);
         sprites[4].moveTo(centerX, panelBottom + 14, true);
         break;
      case 2:
         sprites[1].moveTo(centerX, topY, true);
         sprites[2].moveTo(centerX, topY + 7, true);
         sprites[3].moveTo(centerX, topY - 7, true);
         sprites[4].moveTo(centerX, panelBottom + 7, true);
         break;
      case 3:
         sprites[1].moveTo(centerX, topY, true);
         sprites[2].moveTo(centerX, topY + 7, true);
         sprites[3].moveTo(centerX, topY + 14, true);
         sprites[4].moveTo(centerX, topY - 7, true);
      }

      int i;
      for(i = 3; i >= 0; --i) {
         // The selected bar and bars past the label count are hidden. With one return label only
         // bar 1 exists, and it is the selected one.
         if(i == selectedSlot || i > slotLabels.length - 1) {
            spriteVisible[i + 1] = false;
         } else {
            spriteVisible[i + 1] = true;
         }
      }

      // Arrow 8 hides on the first slot and arrow 9 on the last. Arrows 10 and 11 hide when there
      // is only one move. Visible arrows are placed at offsets from arrowOffsets pairs (x, y).
      for(i = 3; i >= 0; --i) {
         if(i == 0 && selectedSlot == 0) {
            spriteVisible[8] = false;
         } else if(i == 1 && selectedSlot == slotLabels.length - 1) {
            spriteVisible[9] = false;
         } else if(i > 1 && firstMove == lastMove) {
            spriteVisible[i + 8] = false;
         } else {
            sprites[i + 8].moveTo(sprites[5].x + arrowOffsets[i << 1], sprites[5].y + arrowOffsets[(i << 1) + 1], true);
            spriteVisible[i + 8] = true;
         }
      }

      // With a single slot the divider is hidden too.
      if(slotLabels.length == 1) {
         spriteVisible[0] = false;
      } else {
         spriteVisible[0] = true;
      }

   }

   static final EntityDef currentMove() {
      // The same lookup paint uses. It is valid once update has left phase 0.
      return plays[slotMoves[selectedSlot][selectedMove]];
   }

   /**
    * Sends the screen back to phase 0, so the next update reloads the play book for the current
    * settings. The cursor is kept between plays unless the user's side changed.
    */
   static final void resetState() {
      finished = false;
      phase = 0;
      GameSettings.apply();
      if(lastUserSide != GameSettings.offenseSide) {
         lastUserSide = GameSettings.offenseSide;
         selectedMove = 0;
         selectedSlot = 0;
      }

      // playType 2 and down 3 always open on slot 3.
      if(GameSettings.playType == 2 || GameSettings.down == 3) {
         selectedSlot = 3;
      }

   }

   /**
    * Draws each of the 11 items as a dot, offset from the panel centre by 3/2 of its stored
    * position and pushed back inside a box inset from the diagram area. It then scans the item's
    * script in yardTableB up to the first of five command values. A route is drawn only when that
    * command is 4101, and its shape depends on the value after it. For example, with midX 120 the
    * left edge is 44, so x -60 scales to -90, lands at 30, and is shifted right by 14.
    */
   private static final void drawOffenseDiagram(EntityDef play, int midX, int midY) {
      int left = midX - 79 + 3;
      int right = midX + 79 - 2;
      int top = midY - 50 + 3;
      int bottom = midY + 50 - 2;

      int i;
      for(i = 0; i < 11; ++i) {
         int dx = play.items[i].x * 3 / 2;
         int dy = play.items[i].y * 3 / 2;
         int shiftX = 0;
         int shiftY = 0;
         int x = dx + midX;
         int y = dy + midY;
         if(x < left) {
            shiftX = left - x;
         }

         if(x > right) {
            shiftX = right - x;
         }

         if(y < top) {
            shiftY = top - y;
         }

         if(y > bottom) {
            shiftY = bottom - y;
         }

         // Items with flag 8192 are kept at least 4 pixels above the bottom edge.
         if((play.items[i].flags & 8192) != 0 && y + shiftY > bottom - 4) {
            shiftY += bottom - 4 - (y + shiftY);
         }

         int oldColor = canvas.graphics.getColor();
         canvas.setColor(0);
         canvas.fillRoundRect(x + shiftX - 3, y + shiftY - 3, 7, 7, 3, 3);
         canvas.setColor(16777215);
         canvas.fillRoundRect(x + shiftX - 2, y + shiftY - 2, 5, 5, 3, 3);
         canvas.setColor(oldColor);
         canvas.setColor(oldColor);
         int[] script = PlayState.yardTableB[play.items[i].scriptIndex];

         int pos;
         // The script must contain one of these five values, or the scan runs past its end.
         for(pos = 0; script[pos] != 4109 && script[pos] != 4100 && script[pos] != 4118 && script[pos] != 4101 && script[pos] != 4111; ++pos) {
            ;
         }

         if(script[pos] == 4101) {
            ++pos;
            switch(script[pos]) {
            case 3:
               boolean done = false;
               int baseX = dx + midX;
               int baseY = dy + midY;
               int penX = baseX + shiftX;
               // Route type 3 draws from one pixel above the dot. Ending on 4109 or 4104 draws a
               // small T cap, and 4103 or 4105 draws two short crossing strokes up-left or
               // up-right.
               int penY = baseY + shiftY - 1;

               while(!done) {
                  if(script[pos] != 4109 && script[pos] != 4104) {
                     if(script[pos] == 4103) {
                        canvas.drawLine(penX, penY, penX - 2, penY - 2);
                        canvas.drawLine(penX - 3, penY - 1, penX - 1, penY - 3);
                        done = true;
                     } else if(script[pos] == 4105) {
                        canvas.drawLine(penX, penY, penX + 2, penY - 2);
                        canvas.drawLine(penX + 1, penY - 3, penX + 3, penY - 1);
                        done = true;
                     } else if(script[pos] == 4112) {
                        // 4112 moves the pen without drawing and adds the y operand, while 4110
                        // draws and subtracts it. For example, 4110, 10, 4 draws to 15 pixels up
                        // and 6 pixels right.
                        penY += script[pos + 1] * 3 / 2;
                        penX += script[pos + 2] * 3 / 2;
                        pos += 3;
                     } else if(script[pos] == 4110) {
                        int toY = penY - script[pos + 1] * 3 / 2;
                        int toX = penX + script[pos + 2] * 3 / 2;
                        pos += 3;
                        canvas.drawLine(penX, penY, toX, toY);
                        penX = toX;
                        penY = toY;
                     } else if(script[pos] == 4113) {
                        ++pos;
                     } else if(script[pos] == 4141) {
                        ++pos;
                        setPenColor(script[pos]);
                        ++pos;
                     } else {
                        ++pos;
                     }
                  } else {
                     canvas.drawLine(penX, penY, penX, penY - 1);
                     canvas.drawLine(penX - 1, penY - 2, penX + 1, penY - 2);
                     done = true;
                  }
               }
               break;
            case 5:
            case 8:
               boolean ended = false;
               // Route types 5 and 8 start 2 pixels right of and 3 pixels above the dot and draw
               // until one of four end commands. Types 4, 6 and 7, and any other value, leave just
               // the dot.
               int markX = dx + midX;
               byte offsetX = 2;
               byte offsetY = -3;
               int lineX = markX + (shiftX + offsetX);
               int markY = dy + midY;
               int lineY = markY + (shiftY + offsetY);

               while(!ended) {
                  if(script[pos] != 4100 && script[pos] != 4118 && script[pos] != 4109 && script[pos] != 4111) {
                     if(script[pos] == 4110) {
                        int toY = lineY - script[pos + 1] * 3 / 2;
                        int toX = lineX + script[pos + 2] * 3 / 2;
                        pos += 3;
                        canvas.drawLine(lineX, lineY, toX, toY);
                        lineX = toX;
                        lineY = toY;
                     } else if(script[pos] == 4112) {
                        lineY += script[pos + 1] * 3 / 2;
                        lineX += script[pos + 2] * 3 / 2;
                        pos += 3;
                     } else if(script[pos] == 4117) {
                        ++pos;
                        int dir = script[pos] & 7;
                        // Command 4117 draws a two-stroke mark whose direction comes from
                        // arrowheads, using the low 3 bits of the operand.
                        canvas.drawLine(lineX, lineY, lineX + arrowheads[dir][0], lineY + arrowheads[dir][1]);
                        canvas.drawLine(lineX, lineY, lineX + arrowheads[dir][2], lineY + arrowheads[dir][3]);
                        ++pos;
                     } else if(script[pos] == 4141) {
                        ++pos;
                        setPenColor(script[pos]);
                        ++pos;
                     } else {
                        ++pos;
                     }
                  } else {
                     ended = true;
                  }
               }
            case 4:
            case 6:
            case 7:
            }
         }
      }

   }

   /**
    * Works in three passes. First it clamps each item's unscaled position into the inset box and
    * stores it in markerXs/markerYs. Then it draws each item's yardTableC script from that marker.
    * Last it draws white X markers over the lines. Style 2 puts every marker on one row 10 pixels
    * above the bottom edge.
    */
   private static final void drawDefenseDiagram(EntityDef play, int midX, int midY) {
      int left = midX - 79 + 3;
      int right = midX + 79 - 2;
      int top = midY - 50 + 3;
      int bottom = midY + 50 - 2;

      int i;
      for(i = 0; i < 11; ++i) {
         // Unlike drawOffenseDiagram, beam positions are not scaled, and y is negated before clamping.
         int dx = play.items[i].x;
         int dy = -play.items[i].y;
         int shiftX = 0;
         int shiftY = 0;
         int x = dx + midX;
         int y = dy + midY;
         if(x < left) {
            shiftX = left - x;
         }

         if(x > right) {
            shiftX = right - x;
         }

         if(y < top) {
            shiftY = top - y;
         }

         if(y > bottom) {
            if(play.style != 2) {
               shiftY = bottom - y;
            } else {
               shiftY = midY - y;
            }
         }

         markerXs[i] = x + shiftX;
         if(play.style == 2) {
            markerYs[i] = bottom - 10;
         } else {
            markerYs[i] = y + shiftY;
         }
      }

      for(i = 0; i < 11; ++i) {
         int penX = markerXs[i];
         // Lines start 4 pixels below the marker.
         int penY = markerYs[i] + 4;
         int toX = 0;
         int toY = 0;
         int pos = 0;
         int[] script = PlayState.yardTableC[play.items[i].scriptIndex];
         boolean done = false;

         while(!done) {
            switch(script[pos]) {
            case 4100:
            case 4109:
            case 4118:
               done = true;
               // continue skips the drawLine at the loop's end. With done set, the loop then
               // exits.
               continue;
            case 4110:
               if(play.style == 2) {
                  penY = markerYs[i] - 4;
               }

               // 4110 is a relative move, unscaled here. In style 2 it first lifts the pen to 4
               // pixels above the marker.
               toX = penX + script[pos + 2];
               toY = penY - script[pos + 1];
               pos += 3;
               break;
            case 4114:
            case 4115:
            case 4116:
               // 4114 to 4116 target a point fixed to the panel centre: toY is midY + 16 minus the
               // operand. For example, midY 100 and operand 20 give 96. If the pen is below the
               // target, both the pen and the target are lifted 4 pixels.
               toX = midX + script[pos + 2];
               toY = midY - 50 + 66 - script[pos + 1];
               pos += 3;
               if(penY > toY) {
                  penY = markerYs[i] - 4;
                  toY -= 4;
               }
               break;
            case 4117:
               ++pos;
               int dir = script[pos] & 7;
               canvas.drawLine(penX, penY, penX + arrowheads[dir][0], penY + arrowheads[dir][1]);
               canvas.drawLine(penX, penY, penX + arrowheads[dir][2], penY + arrowheads[dir][3]);
               ++pos;
               continue;
            default:
               ++pos;
               continue;
            }

            canvas.drawLine(penX, penY, toX, toY);
            penX = toX;
            penY = toY;
         }
      }

      for(i = 0; i < 11; ++i) {
         // The previous colour is restored, so script colours are not carried into the next item.
         int oldColor = canvas.graphics.getColor();
         canvas.setColor(16777215);
         canvas.drawLine(markerXs[i] - 2, markerYs[i] - 2, markerXs[i] + 2, markerYs[i] + 2);
         canvas.drawLine(markerXs[i] - 2, markerYs[i] + 2, markerXs[i] + 2, markerYs[i] - 2);
         canvas.setColor(oldColor);
      }

   }

   /**
    * Codes 249 to 251 and 253 to 255 each select their own colour. 252 and any other code keep the
    * default set first.
    */
   private static final void setPenColor(int code) {
      int color = 16776960;
      switch(code) {
      case 249:
         color = 9208837;
         break;
      case 250:
         color = 37133;
         break;
      case 251:
         color = 13290186;
         break;
      case 253:
         color = 65280;
         break;
      case 254:
         color = 2571383;
         break;
      case 255:
         color = 16711680;
      }

      canvas.setColor(color);
   }

   /**
    * Example: on slot 3 with playType 2 and offenseSide 1, the range is 4..5 and selectedMove
    * becomes 4. Any other slot allows 0 up to its row length minus 1.
    */
   private static final void clampSelection() {
      firstMove = 0;
      lastMove = slotMoves[selectedSlot].length - 1;
      // Slot 3 has fixed move ranges. playType 2 gives 0..1 on side 0 and 4..5 otherwise; other
      // play types use 0..5. On down 3 the move is preselected from the sign of scrimmageLine
      // every time this runs.
      if(selectedSlot == 3) {
         if(GameSettings.playType == 2) {
            if(GameSettings.offenseSide == 0) {
               lastMove = 1;
               selectedMove = 0;
            } else {
               firstMove = 4;
               lastMove = 5;
               selectedMove = 4;
            }
         } else {
            lastMove = 5;
            if(GameSettings.down == 3) {
               if(GameSettings.offenseSide == 0) {
                  if(GameSettings.scrimmageLine >= 0) {
                     selectedMove = 2;
                  } else {
                     selectedMove = 0;
                  }
               } else if(GameSettings.scrimmageLine < 0) {
                  selectedMove = 5;
               } else {
                  selectedMove = 0;
               }
            }
         }
      }

      // On the return labels at scrimmageLine 5760, only moves 0..2 are offered.
      if(slotLabels == returnLabels && GameSettings.scrimmageLine == 5760) {
         lastMove = 2;
      }

      // A move left over from another slot falls back to the range start.
      if(selectedMove > lastMove || selectedMove < firstMove) {
         selectedMove = firstMove;
      }

   }

   static final EntityDef chooseKickoff() {
      // Column 1 of the first kicker row when the user trails late, column 0 otherwise.
      return PlayState.offensePlays[PlayState.kickerSlots[0][playerLosing()?1:0]];
   }

   private static final boolean playerLosing() {
      // True only when quarter is past 2, less than 120000 is left, and scores[0] is behind.
      if(GameSettings.quarter > 2 && GameSettings.clockMs < 120000) {
         if(GameSettings.scores[0] < GameSettings.scores[1]) {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * The result is based on who has the ball. playType 1 uses the kicker or quarterback slots.
    * offenseSide 1 means the computer has the ball and calls a play from the rule tables.
    * Otherwise the computer defends, choosing from weights tied to the user's play kind. The
    * offense and defense paths set chosenRule, chosenEntry or chosenDefense, which learnFromResult
    * reads, so the two calls must stay paired.
    */
   static final EntityDef chooseOpponentMove(int userPlayKind) {
      if(GameSettings.playType == 1) {
         // For playType 1, the offense side picks a kicker column from possession. The defense
         // side rolls among the first three quarterback slots, or takes slot 3 when playerLosing
         // holds; at scrimmageLine 5760 on the return labels it only rolls.
         return GameSettings.offenseSide == 1?PlayState.offensePlays[PlayState.kickerSlots[0][PlayState.isOnsideKick()?1:0]]:(slotLabels == returnLabels && GameSettings.scrimmageLine == 5760?PlayState.defensePlays[PlayState.quarterbackSlots[0][PlayState.randomByte() % 3]]:PlayState.defensePlays[PlayState.quarterbackSlots[0][playerLosing()?3:PlayState.randomByte() % 3]]);
      } else if(GameSettings.offenseSide == 1) {
         if(GameSettings.down == 4) {
            int lead = GameSettings.scores[0] - GameSettings.scores[1];
            // On down 4, unless the score difference is one of these twelve values, the fallback
            // play is returned and the rule tables are skipped.
            if(lead != 2 && lead != 5 && lead != 10 && lead != 16 && lead != 17 && lead != 18 && lead != -1 && lead != -4 && lead != -5 && lead != -11 && lead != -12 && lead != -19) {
               // chosenRule -1 marks the fallback play. learnFromResult uses it to skip
               // adjusting offenseWeights.
               chosenRule = -1;
               return PlayState.offensePlays[fallbackMove.kind];
            }
         }

         chosenRule = findRule();
         // typeTable entries are 1-based row numbers into tripleRows. Each row holds up to 4
         // triples: flag mask, minimum level, weight.
         tripleRow = typeTable[chosenRule] - 1;
         byte[] triples = tripleRows[tripleRow];
         byte ruleLevel;
         if(chosenRule == 280) {
            ruleLevel = 1;
         } else {
            // Level for the rule, taken from the loaded stage's level bytes by its stage-local
            // index.
            ruleLevel = ruleLevels[chosenRule - ruleBase];
         }

         tripleOffset = -1;
         int ruledOut = 0;
         int picked = -1;

         // bits 0..3 of ruledOut mark the triples already ruled out
         while((ruledOut & 15) != 15 && picked == -1) {
            int tripleSum = 0;
            int tripleTotal = 0;
            int t = 0;
            int offset = 0;

            while(t != 4) {
               if(triples[offset + 1] >= ruleLevel && (ruledOut & 1 << t) == 0) {
                  tripleTotal += triples[offset + 2];
               } else {
                  ruledOut |= 1 << t;
               }

               ++t;
               offset += 3;
            }

            // Weighted roll: the first open triple whose running weight total reaches the roll
            // wins. A zero-weight triple ends the scan, and if nothing is picked, triple 0 is
            // used. tripleOffset is a byte offset (0, 3, 6 or 9).
            int tripleRoll = PlayState.randomRange(0, tripleTotal);
            int stop = 0;
            int stopOffset = 0;

            while(stop != 4) {
               if((ruledOut & 1 << stop) == 0) {
                  if(triples[stopOffset + 2] == 0) {
                     break;
                  }

                  if(triples[stopOffset + 1] >= ruleLevel) {
                     tripleSum += triples[stopOffset + 2];
                     if(tripleRoll <= tripleSum) {
                        tripleOffset = stopOffset;
                        break;
                     }
                  }
               }

               ++stop;
               stopOffset += 3;
            }

            if(tripleOffset == -1) {
               tripleOffset = 0;
            }

            byte mask = tripleRows[tripleRow][tripleOffset];
            byte minLevel = tripleRows[tripleRow][tripleOffset + 1];
            int playTotal = 0;
            boolean fitsMask = (PlayState.offensePlays[0].flags & mask) == mask;
            // The first offense entry is eligible only on down 2 or 3, within 384 units
            // (two 192-unit steps) of firstDownLine, and when offensePlays[0] carries every bit
            // of the chosen mask.
            boolean firstAllowed = fitsMask && GameSettings.scrimmageLine - GameSettings.firstDownLine <= 384;
            if(firstAllowed && GameSettings.down != 2 && GameSettings.down != 3) {
               firstAllowed = false;
            }

            if(firstAllowed) {
               playTotal = offenseWeights[1];
            }

            // Pair 0 is counted above only when firstAllowed holds. This loop starts at pair 1.
            for(int slot = 2; slot != offenseWeights.length; slot += 2) {
               EntityDef play = PlayState.offensePlays[offenseWeights[slot]];
               if((play.flags & mask) == mask && play.level >= minLevel) {
                  playTotal += offenseWeights[slot + 1];
               }
            }

            int pick;
            if(playTotal == 0) {
               pick = -1;
            } else {
               // weighted pick among the matching plays, first entry only when allowed
               int playRoll = PlayState.randomRange(0, playTotal);
               int playSum = 0;
               chosenEntry = 0;
               // If the roll passes every entry, pick stays at the play index stored in pair 0.
               pick = offenseWeights[0];

               for(int slot = firstAllowed?0:2; slot != offenseWeights.length; slot += 2) {
                  EntityDef play = PlayState.offensePlays[offenseWeights[slot]];
                  if((play.flags & mask) == mask && play.level >= minLevel) {
                     playSum += offenseWeights[slot + 1];
                     if(playRoll <= playSum) {
                        chosenEntry = slot;
                        pick = offenseWeights[slot];
                        break;
                     }
                  }
               }
            }

            picked = pick;
            // No play carries every bit of the mask at or above the minimum level.
            if(pick == -1) {
               ruledOut |= 1 << stop;
            }
         }

         if(picked == -1) {
            // When every triple has been ruled out, offensePlays[0] is used.
            picked = 0;
         }

         return PlayState.offensePlays[picked];
      } else {
         // Finds every grid position whose offense kind equals the user's, rolls among them by
         // moveWeights, and then rolls that position's defenseWeights row.
         int freqTotal = 0;
         int count = 0;
         int gridPos = 0;

         for(int category = 0; category != 4; ++category) {
            int[] indices = PlayState.playerIndexGrid[category];

            for(int j = 0; j != indices.length; ++j) {
               int kind = PlayState.offensePlays[indices[j]].kind;
               if(kind == userPlayKind) {
                  int weight = moveWeights[category][j];
                  freqTotal += weight;
                  // candidateList stores pairs of (flattened grid position, weight). The position
                  // counts entries across all four playerIndexGrid rows, which is the same order
                  // used for defenseWeights rows in initLayout.
                  candidateList[count] = gridPos;
                  candidateList[count + 1] = weight;
                  count += 2;
               }

               ++gridPos;
            }
         }

         // Example: candidate weights 3 and 5 give a total of 8. A roll of 4 passes 3, reaches 8
         // at the second candidate, and picks its position.
         int freqRoll = PlayState.randomRange(0, freqTotal);
         int freqSum = 0;
         int pickedPos = -1;

         for(int k = 0; k != count; k += 2) {
            freqSum += candidateList[k + 1];
            if(freqRoll <= freqSum) {
               pickedPos = candidateList[k];
               break;
            }
         }

         if(pickedPos == -1) {
            // With no candidate, position 0's row is used.
            pickedPos = 0;
         }

         int[] weights = defenseWeights[pickedPos];
         int defenseTotal = 0;
         // Defense entry 0 can be picked only within 384 units of the goal. An entry with weight 0
         // is never picked. If the roll finds nothing, defensePlays[0] is returned.
         boolean firstAllowed = GameSettings.scrimmageLine - GameSettings.firstDownLine <= 384;
         if(firstAllowed) {
            defenseTotal = weights[0];
         }

         for(int d = 1; d != defenseIndices.length; ++d) {
            defenseTotal += weights[d];
         }

         int defenseRoll = PlayState.randomRange(0, defenseTotal);
         int defenseSum = 0;

         for(int d = 0; d != defenseIndices.length; ++d) {
            if(weights[d] != 0 && (firstAllowed || d != 0)) {
               defenseSum += weights[d];
               if(defenseRoll <= defenseSum) {
                  chosenDefense = d;
                  return PlayState.defensePlays[defenseIndices[d]];
               }
            }
         }

         chosenDefense = 0;
         return PlayState.defensePlays[0];
      }
   }

   /**
    * Encodes the game situation, chooses the stage from quarter and clock, loads that stage's
    * rules only when the stage changed, and returns the global index of the first matching rule.
    * If none matches it returns ruleBase, the stage's first rule.
    */
   private static final int findRule() {
      situationParams[0] = 4;
      // The score difference is truncated to a byte, so differences beyond -128..127 wrap.
      situationParams[1] = (byte)(GameSettings.scores[0] - GameSettings.scores[1]);
      situationParams[2] = 4;
      situationParams[3] = (byte)GameSettings.down;
      situationParams[4] = (byte)(40 + PlayCalculator.slots[GameSettings.offenseSide][31].blocking);
      // situationParams[5] ends up as 50 + scrimmageLine / 192 (1920 gives 60). Like the other
      // entries, it is truncated to a byte, so values above 127 wrap.
      int lineNegated = -50 - GameSettings.scrimmageLine / 192;
      situationParams[5] = (byte)(-lineNegated);
      situationParams[6] = 4;
      // situationParams[7] is scrimmageLine / 192 - firstDownLine / 192, the distance in 192-unit
      // steps. Entries 0, 2 and 6 hold 4 and are never read by the matcher below.
      int toGoNegated = GameSettings.firstDownLine / 192 - GameSettings.scrimmageLine / 192;
      situationParams[7] = (byte)(-toGoNegated);
      // Stage 0 covers quarter 0 and quarter 1 with more than 120000 left. Later stages
      // split on quarter, then on remaining time (over 120000, over 20000, the rest).
      byte stage;
      if(GameSettings.quarter != 0 && (GameSettings.quarter != 1 || GameSettings.clockMs <= 120000)) {
         if(GameSettings.quarter == 1) {
            stage = 1;
         } else if(GameSettings.quarter == 2) {
            stage = 2;
         } else if(GameSettings.clockMs > 120000) {
            stage = 3;
         } else if(GameSettings.clockMs > 20000) {
            stage = 4;
         } else {
            stage = 5;
         }
      } else {
         stage = 0;
      }

      int offset = stageOffsets[stage];
      int mask = 15 << (stage << 2);
      // On a read failure, stageRules or ruleLevels may stay null or partly filled, and loadedMask
      // still records the stage as loaded.
      if((loadedMask & mask) == 0) {
         // load the rule table for this stage of the game
         loadedMask = mask;
         stageRules = null;
         ruleLevels = null;
         GameEngine.yieldFrame();

         try {
            DataInputStream in = ResourceLoader.openStream(17);
            in.skipBytes(offset);
            ruleBase = 0;

            int s;
            // ruleBase is the number of rules in all earlier stages. With this, rule + ruleBase
            // is a global rule index into typeTable and into the level bytes at the start of
            // stream 18.
            for(s = 0; s < stage; ++s) {
               ruleBase += stageRuleCounts[s];
            }

            stageRules = new byte[stageRuleCounts[stage]][8];

            for(s = 0; s < stageRules.length; ++s) {
               in.readFully(stageRules[s], 0, 8);
            }

            in.close();
            in = ResourceLoader.openStream(18);
            // Level bytes for the stage start at ruleBase in stream 18, the same bytes initLayout
            // skips before the type table.
            in.skipBytes(ruleBase);
            ruleLevels = new byte[stageRuleCounts[stage]];
            in.readFully(ruleLevels, 0, ruleLevels.length);
            in.close();
         } catch (Exception e) {
            ;
         }
      }

      // Situation 4 always maps to index 280, the last of the 281 entries in typeTable.
      // chooseOpponentMove treats 280 as needing level 1 instead of looking it up in ruleLevels.
      if(situationParams[3] == 4) {
         return 280;
      } else {
         // first rule whose conditions all hold against situationParams
         for(int rule = 0; rule < stageRules.length; ++rule) {
            byte[] bytes = stageRules[rule];
            byte value = 0;
            byte limit = 0;
            byte op = 0;
            boolean matches = true;

            // Each rule row is 8 bytes. [0]/[1] are the operator and value for the score
            // difference. [3] must equal the down exactly. [4]/[5] test situationParams[5], and
            // a value of -1 means compare against situationParams[4]. [6]/[7] test situationParams[7].
            for(int test = 0; test < 4 && matches; ++test) {
               if(test == 0) {
                  value = situationParams[1];
                  limit = bytes[1];
                  op = bytes[0];
               } else if(test == 1) {
                  if(situationParams[3] != bytes[3]) {
                     matches = false;
                  }

                  continue;
               } else if(test == 2) {
                  value = situationParams[5];
                  limit = bytes[5] == -1?situationParams[4]:bytes[5];
                  op = bytes[4];
               } else if(test == 3) {
                  value = situationParams[7];
                  limit = bytes[7];
                  op = bytes[6];
               }

               // 1 needs value above limit, 2 below, 4 equal, 5 at least, and 6 at most. 3 and any
               // other op skip the test. For example, bytes[0] 5 and bytes[1] 0 require a score
               // difference of 0 or more.
               switch(op) {
               case 1:
                  if(value <= limit) {
                     matches = false;
                  }
                  break;
               case 2:
                  if(value >= limit) {
                     matches = false;
                  }
                  break;
               case 3:
               default:
                  break;
               case 4:
                  if(value != limit) {
                     matches = false;
                  }
                  break;
               case 5:
                  if(value < limit) {
                     matches = false;
                  }
                  break;
               case 6:
                  if(value > limit) {
                     matches = false;
                  }
               }
            }

            if(matches) {
               return rule + ruleBase;
            }
         }

         return ruleBase;
      }
   }

   /**
    * gain is the snap's gain in 192-unit steps, truncated toward zero: 500 gives 2 and -500 gives
    * -2. snapSide 1 tunes the computer's offensive weights and snapSide 0 tunes its defensive
    * weights. Both use values left by the last chooseOpponentMove call.
    */
   static final void learnFromResult(int gainUnits) {
      int gain = gainUnits / 192;
      int success;
      if(PlayState.snapSide == 1) {
         if(chosenRule == -1) {
            return;
         }

         success = 0;
         if(chosenRule != 280) {
            // The pick counts as a success when the gain reaches the computer's play level, when
            // statusCode is 4, or when the snap reached firstDownLine. A failure that still met the
            // rule's required level leaves the weights unchanged.
            if(gain >= PlayScreen2.opponentPlay.level) {
               success = 1;
            } else {
               success = 0;
            }

            if(PlayState.statusCode == 4 || PlayState.snapFieldX <= GameSettings.firstDownLine) {
               success = 1;
            }

            if(success == 0 && gain >= ruleLevels[chosenRule - ruleBase]) {
               return;
            }
         } else if(PlayState.statusCode == 4) {
            success = 1;
         }

         // Success adds 8, capped at 255. Failure takes 10 off with a floor of 1, so 5 becomes 1
         // and 15 becomes 5.
         if(success != 0) {
            offenseWeights[chosenEntry + 1] = Math.min(offenseWeights[chosenEntry + 1] + 8, 255);
         } else if(offenseWeights[chosenEntry + 1] - 10 <= 0) {
            offenseWeights[chosenEntry + 1] = 1;
         } else {
            offenseWeights[chosenEntry + 1] -= 10;
         }
      }

      // Finds the user's play by matching its kind against the grid's play indices, then counts
      // one more call of it.
      if(PlayState.snapSide == 0) {
         EntityDef play = PlayScreen2.userPlay;
         int kind = play.kind;
         int found = 0;

         int category;
         int[] row;
         int j = 0;
         for(category = 0; category < 4; ++category) {
            row = PlayState.playerIndexGrid[category];

            for(j = 0; j < row.length; ++j) {
               if(kind == row[j]) {
                  found = 1;
                  break;
               }
            }

            if(found != 0) {
               break;
            }
         }

         row = moveWeights[category];
         row[j] += 2;
         if(moveWeights[category][j] > 255) {
            moveWeights[category][j] = 255;
         }

         success = 0;
         if(play.level <= gain) {
            success = 1;
         }

         // As on offense, statusCode 4 or reaching firstDownLine counts as a success for the
         // user's play.
         if(success == 0 && (PlayState.statusCode == 4 || PlayState.snapFieldX <= GameSettings.firstDownLine)) {
            success = 1;
         }

         // The row is picked by the play's kind. The chosen defense gains 8 when the user's play
         // failed and loses 10 (floor 1) when it succeeded, so 10 drops to 1.
         row = defenseWeights[kind];
         if(row[chosenDefense] != 0) {
            if(success == 0) {
               row[chosenDefense] = Math.min(row[chosenDefense] + 8, 255);
            } else if(row[chosenDefense] <= 10) {
               row[chosenDefense] = 1;
            } else {
               row[chosenDefense] -= 10;
            }
         }

      }
   }

   /**
    * Writes one byte per weight, in this order: each play weight from offenseWeights (odd slots
    * only), then every defenseWeights row, then every moveWeights row. initLayout reads them back in
    * the same order, so the two loops must change together. Weights are kept within 1..255, so
    * each fits one unsigned byte.
    */
   static final void saveState() {
      // Does nothing until initLayout has set the weights.
      if(offenseWeights != null) {
         GameSettings.writeIndex = 0;

         int i;
         for(i = 0; i < offenseWeights.length; i += 2) {
            GameSettings.writeByte(offenseWeights[i + 1]);
         }

         for(i = 0; i < defenseWeights.length; ++i) {
            int[] row = defenseWeights[i];

            for(int j = 0; j < row.length; ++j) {
               GameSettings.writeByte(row[j]);
            }
         }

         for(i = 0; i < moveWeights.length; ++i) {
            int[] row = moveWeights[i];

            for(int j = 0; j < row.length; ++j) {
               GameSettings.writeByte(row[j]);
            }
         }

         // Writes exactly writeIndex bytes to save record 18, which initLayout reads back when
         // restorePending is set.
         ResourceLoader.writeSaveData(18, GameSettings.saveBuffer, GameSettings.writeIndex);
      }

   }
}
