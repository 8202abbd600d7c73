package unnamed;

import java.io.DataInputStream;

public final class BattleScreen {
   private static int[] slotIdsA = new int[]{149, 150, 151, 152};
   private static int[] slotIdsB = new int[]{153, 154, 155, 152};
   private static int[] slotIdsC = new int[]{156};
   static byte[][] moveData = new byte[8][4];
   static int[] moveIndexTable;
   private static int centerX = 0;
   private static int topY = 0;
   private static BitmapFont fontNormal = null;
   private static BitmapFont fontSelected = null;
   private static EntityDef[] speciesRecords;
   private static int[] slotOrder;
   private static int[][] slotMoves;
   private static int selectedSlot;
   private static int selectedMove;
   private static int firstMove;
   private static int lastMove;
   private static Rect[] sprites = new Rect[12];
   private static boolean[] spriteVisible = new boolean[12];
   private static int phase = 0;
   private static int phaseTicks = 0;
   private static boolean finished = false;
   private static boolean cursorLeft = false;
   private static boolean cursorRight = false;
   private static boolean cursorUp = false;
   private static boolean cursorDown = false;
   private static GraphicsWrapper canvas = null;
   private static int shakeAmount;
   private static int lastPhase = 0;
   private static int[] spriteYs = new int[32];
   private static int[] beamXs = new int[11];
   private static int[] beamYs = new int[11];
   private static byte[] battleParams = new byte[8];
   private static byte[][] moveBits;
   private static byte[] moveLevels;
   static int[] dataOffsets = new int[6];
   static int[] dataCounts = new int[6];
   private static int loadedMask;
   private static int levelBase;
   private static int chosenIndex;
   private static int[] enemyIndices;
   private static int[][] moveWeights;
   private static int[] candidateList;
   private static int[][] enemyWeights;
   private static int chosenEnemy;
   private static int[] partyWeights;
   private static int[] savedWeights;
   private static int moveRow;
   private static int bestMove;
   private static int bestIndex;
   private static short[] typeTable = new short[281];
   private static byte[][] moveEffects;
   static boolean dirty = false;
   private static EntityDef fallbackMove;

   static final void initLayout(int var0) {
      Rect var1 = new Rect();
      boolean var2 = false;
      topY = 23;
      centerX = (PlayScreen.viewRect.right - 160) / 2;
      var1.set(0, 0, 8, 2);

      int var3;
      for(var3 = 3; var3 >= 0; --var3) {
         sprites[var3 + 1] = new Rect();
         sprites[var3 + 1].set(var1);
         spriteVisible[var3 + 1] = true;
      }

      var1.set(centerX, topY, 2, 89);
      sprites[0] = new Rect();
      sprites[0].set(var1);
      spriteVisible[0] = true;
      var1.set(0, 0, 160, 126);

      for(var3 = 2; var3 >= 0; --var3) {
         sprites[var3 + 5] = new Rect();
         sprites[var3 + 5].set(var1);
         spriteVisible[var3 + 5] = true;
      }

      for(var3 = 3; var3 >= 0; --var3) {
         sprites[var3 + 8] = new Rect();
         sprites[var3 + 8].moveTo(moveIndexTable[var3 << 1], moveIndexTable[(var3 << 1) + 1], true);
         spriteVisible[var3 + 8] = true;
      }

      fontNormal = GameMain.backgroundTexture;
      fontSelected = GameMain.backgroundTexture;
      // This assigns a reference, not a copy, so weight updates write straight into
      // PlayState.routeIndices. Even slots hold play indices and odd slots hold weights.
      partyWeights = PlayState.routeIndices;
      DataInputStream var5 = null;

      try {
         var5 = ResourceLoader.openStream(18);
         // Stream 18 starts with 281 per-rule level bytes, which rollMoveIndex reads. The 281 type
         // bytes follow them.
         var5.skipBytes(281);

         for(var3 = 0; var3 < 281; ++var3) {
            typeTable[var3] = (short)var5.readUnsignedByte();
         }

         var5.close();
         var5 = ResourceLoader.openStream(19);
         // Stream 19 layout: a row count, then for each row a triple count followed by that many
         // 3-byte triples. Rows are sized for 4 triples.
         moveEffects = new byte[var5.readUnsignedByte()][12];

         for(var3 = 0; var3 != moveEffects.length; ++var3) {
            int var4 = var5.readUnsignedByte();
            var5.readFully(moveEffects[var3], 0, var4 * 3);
            if(var4 < 4) {
               for(int var8 = var4 * 3; var8 < 12; var8 += 3) {
                  moveEffects[var3][var8] = -1;
                  moveEffects[var3][var8 + 1] = 0;
                  moveEffects[var3][var8 + 2] = 0;
               }
            }
         }

         var5.close();
      } catch (Exception var6) {
         ;
      }

      enemyIndices = PlayState.formationIndices;
      enemyWeights = new int[PlayState.playerCount][PlayState.formationSize];
      // dirty requests restoring learned weights from the save record. It is cleared once they are
      // read.
      if(!dirty) {
         var2 = false;
      } else {
         // restore the learned weights from the save record
         savedWeights = new int[partyWeights.length / 2];
         // Reads the same layout that saveState writes. Each byte is masked with 255 to undo sign
         // extension, so a stored 200 comes back as 200, not -56.
         ResourceLoader.readSaveData(18, GameSettings.saveBuffer, 0);
         GameSettings.writeIndex = 0;

         for(var3 = 0; var3 < savedWeights.length; ++var3) {
            savedWeights[var3] = 255 & GameSettings.readByte();
         }

         for(var3 = 0; var3 < enemyWeights.length; ++var3) {
            int[] var7 = enemyWeights[var3];

            for(int var9 = 0; var9 < var7.length; ++var9) {
               enemyWeights[var3][var9] = 255 & GameSettings.readByte();
            }
         }

         moveWeights = new int[4][];

         for(var3 = 0; var3 < moveWeights.length; ++var3) {
            moveWeights[var3] = new int[PlayState.playerIndexGrid[var3].length];
            int[] var11 = moveWeights[var3];

            for(int var10 = 0; var10 < var11.length; ++var10) {
               moveWeights[var3][var10] = 255 & GameSettings.readByte();
            }
         }

         dirty = false;
         var2 = true;
      }

      if(!var2) {
         // no saved data: build the default weights
         var3 = 0;
         int var13 = 0;
         moveWeights = new int[4][];

         for(int var15 = 0; var15 != 4; ++var15) {
            int[] var12 = PlayState.playerIndexGrid[var15];
            moveWeights[var15] = new int[var12.length];

            // Row 3 only takes its first 6 entries. var3 advances once for each entry visited, so
            // enemyWeights rows line up with the flattened grid order.
            for(int var16 = 0; var16 != var12.length && (var15 != 3 || var16 < 6); ++var16) {
               int[] var18 = enemyWeights[var3];
               EntityDef var14 = PlayState.offensePlays[var12[var16]];
               if(var14.flags != -1) {
                  for(int var17 = 0; var17 != enemyIndices.length; ++var17) {
                     EntityDef var19 = PlayState.defensePlays[enemyIndices[var17]];
                     // A defense gets starting weight 20 when it shares a flag bit with the
                     // offense play. If the offense has bit 2 or 4, a level of 6 or more also
                     // needs defense bit 4, and a level below 6 needs defense bit 2. All other
                     // entries stay 0 and are never picked.
                     if(var19.flags != -1 && (var19.flags & var14.flags) != 0 && ((var14.flags & 6) == 0 || var14.level >= 6 && (var19.flags & 4) != 0 || var14.level < 6 && (var19.flags & 2) != 0)) {
                        var18[var17] = 20;
                     }
                  }
               }

               // The fallback is the last visited play whose flags equal exactly 8. After a
               // restore, it is fixed to offensePlays[18].
               if(var14.flags == 8) {
                  fallbackMove = var14;
               }

               ++var3;
               moveWeights[var15][var16] = 1;
            }
         }

         var3 = 0;
         var13 = 0;

         // Starting play weights by flag priority: bit 1 gives 100, then bit 4 gives 10, then bit
         // 2 gives 100; anything else gets 50.
         while(var3 < partyWeights.length) {
            if((PlayState.offensePlays[var13].flags & 1) != 0) {
               partyWeights[var3 + 1] = 100;
            } else if((PlayState.offensePlays[var13].flags & 4) != 0) {
               partyWeights[var3 + 1] = 10;
            } else if((PlayState.offensePlays[var13].flags & 2) != 0) {
               partyWeights[var3 + 1] = 100;
            } else {
               partyWeights[var3 + 1] = 50;
            }

            var3 += 2;
            ++var13;
         }
      } else {
         var3 = 0;
         int var14 = 0;

         while(var3 < partyWeights.length) {
            partyWeights[var3 + 1] = savedWeights[var14];
            var3 += 2;
            ++var14;
         }

         fallbackMove = PlayState.offensePlays[18];
      }

      candidateList = new int[PlayState.playerCount << 1];
   }

   static final void paint(GraphicsWrapper var0, boolean var1) {
      if(!PlayScreen.messageShown) {
         if(phase != 0) {
            canvas = var0;
            var0.clip(PlayScreen.viewRect.x, PlayScreen.viewRect.y, PlayScreen.viewRect.width, PlayScreen.viewRect.height);
            var0.setColor(3832580);
            var0.fillRect(PlayScreen.viewRect.x, PlayScreen.viewRect.y, PlayScreen.viewRect.width, PlayScreen.viewRect.height);
            var0.setColor(13158600);
            int var2;
            if(!var1) {
               for(var2 = 3; var2 >= 0; --var2) {
                  if(spriteVisible[var2 + 1]) {
                     canvas.drawLine(sprites[var2 + 1].x, sprites[var2 + 1].y, sprites[var2 + 1].right, sprites[var2 + 1].y);
                  }
               }

               if(spriteVisible[0]) {
                  canvas.drawLine(sprites[0].x, sprites[0].y, sprites[0].x, sprites[0].bottom);
               }
            }

            for(var2 = 0; var2 >= 0; --var2) {
               if(spriteVisible[5]) {
                  canvas.setColor(1250067);
                  canvas.fillRoundRect(sprites[5].x, sprites[5].y, sprites[5].width, sprites[5].height, 10, 10);
                  canvas.setColor(13158600);
                  canvas.graphics.drawRoundRect(sprites[5].x, sprites[5].y, sprites[5].width, sprites[5].height, 10, 10);
                  canvas.drawLine(sprites[5].x, sprites[5].y + 12, sprites[5].right, sprites[5].y + 12);
                  canvas.drawLine(sprites[5].x, sprites[5].bottom - 12, sprites[5].right, sprites[5].bottom - 12);
               }
            }

            if(!var1) {
               if(spriteVisible[8]) {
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

            int var3 = sprites[5].x + 6;
            int var4 = 0;
            Rect var5 = GameMain.screenLayer;

            for(var2 = slotOrder.length - 1; var2 >= 0; --var2) {
               spriteYs[var2] = sprites[var2 + 1].y - 3;
            }

            // The selected slot's label moves into the panel's title row; the other labels stay on
            // their own lines.
            spriteYs[selectedSlot] = sprites[5].y + 1;

            int var7;
            int var8;
            int var9;
            EntityDef var10;
            for(var2 = slotOrder.length - 1; var2 >= 0; --var2) {
               if(var2 == selectedSlot) {
                  var5.set(var3, spriteYs[var2], 148, 12);
                  HudDisplay.drawText(canvas, fontSelected, 16776960, slotOrder[var2], var5, 6);
               } else if(!var1 && phase == 1) {
                  var5.set(sprites[5].x + 10, spriteYs[var2], 148, 12);
                  HudDisplay.drawText(canvas, fontNormal, 16777215, slotOrder[var2], var5, 20);
               }
            }

            if(slotMoves[selectedSlot] != null) {
               var7 = 0;
               var10 = speciesRecords[slotMoves[selectedSlot][selectedMove]];
               var5.set(var3, sprites[5].bottom - 12, 148, 12);
               HudDisplay.drawText(canvas, fontSelected, 16776960, var10.owner, var5, 3);
            }

            // In phase 2 the side panel previews the neighbouring move that up or down would
            // select, using the same wraparound as onKey.
            if(phase == 2) {
               if(cursorUp) {
                  var7 = sprites[6].x + 6;
                  if(selectedMove == firstMove) {
                     var8 = lastMove;
                  } else {
                     var8 = selectedMove - 1;
                  }
               } else {
                  var7 = sprites[7].x + 6;
                  if(selectedMove == lastMove) {
                     var8 = firstMove;
                  } else {
                     var8 = selectedMove + 1;
                  }
               }

               var5.set(var7, spriteYs[selectedSlot], 148, 12);
               HudDisplay.drawText(canvas, fontNormal, 16776960, slotOrder[selectedSlot], var5, 20);
               if(slotMoves[selectedSlot] != null) {
                  var9 = 0;
                  var10 = speciesRecords[slotMoves[selectedSlot][var8]];
                  var5.set(var7, sprites[5].bottom - 12, 148, 12);
                  HudDisplay.drawText(canvas, fontNormal, 16776960, var10.owner, var5, 3);
               }
            }

            int var11 = sprites[5].x + sprites[5].width / 2;
            var8 = sprites[5].y + sprites[5].height / 2;
            var9 = 0;
            canvas.clip(sprites[5].x + 1, sprites[5].y + 13, 159, 101);
            var10 = speciesRecords[slotMoves[selectedSlot][selectedMove]];
            if(var10.style == 0) {
               drawMoveAnim(var10, var11, var8);
            } else if(var10.style == 1 || var10.style == 2) {
               drawMoveBeam(var10, var11, var8);
            }

            if(phase == 2) {
               int var6 = 0;
               if(cursorUp) {
                  if(selectedMove == firstMove) {
                     var10 = speciesRecords[slotMoves[selectedSlot][lastMove]];
                  } else {
                     var10 = speciesRecords[slotMoves[selectedSlot][selectedMove - 1]];
                  }

                  var11 = sprites[6].x + sprites[6].width / 2;
                  var8 = sprites[6].y + sprites[6].height / 2;
                  canvas.clip(sprites[6].x + 1, sprites[6].y + 13, 158, 100);
               } else {
                  if(selectedMove == lastMove) {
                     var10 = speciesRecords[slotMoves[selectedSlot][firstMove]];
                  } else {
                     var10 = speciesRecords[slotMoves[selectedSlot][selectedMove + 1]];
                  }

                  var11 = sprites[7].x + sprites[7].width / 2;
                  var8 = sprites[7].y + sprites[7].height / 2;
                  canvas.clip(sprites[7].x + 1, sprites[7].y + 13, 159, 101);
               }

               if(var10.style == 0) {
                  drawMoveAnim(var10, var11, var8);
               } else if(var10.style == 1 || var10.style == 2) {
                  drawMoveBeam(var10, var11, var8);
               }
            }

            PlayScreen.drawPlayerInfo(var0);
            canvas = null;
         }
      }
   }

   static final void onKey(int var0) {
      if(PlayScreen.messageShown) {
         PlayScreen.hideMessage();
      } else {
         if(!finished) {
            if(phase == 1) {
               // Keys in mask 4112 confirm the selection. Each direction has two key codes that
               // act the same.
               if((var0 & 4112) != 0) {
                  finished = true;
                  return;
               }

               switch(var0) {
               case 1:
               case 512:
                  // Left stops at the first slot and right at the last; there is no wraparound.
                  if(selectedSlot == 0) {
                     return;
                  }

                  cursorLeft = true;
                  break;
               case 2:
               case 32768:
                  if(selectedSlot == slotOrder.length - 1) {
                     return;
                  }

                  cursorRight = true;
                  break;
               case 4:
               case 2048:
                  cursorUp = true;
                  break;
               case 8:
               case 8192:
                  cursorDown = true;
                  break;
               default:
                  break;
               }

               if(cursorLeft || cursorRight) {
                  shakeAmount = 597;
                  if(cursorLeft) {
                     shakeAmount = -shakeAmount;
                  }

                  selectedSlot += cursorLeft?-1:1;
                  clampSelection();
               } else if(cursorUp || cursorDown) {
                  shakeAmount = 8601;
                  if(cursorDown) {
                     shakeAmount = -shakeAmount;
                  }

                  // With a single move there is nothing to cycle. Otherwise up and down wrap
                  // between firstMove and lastMove.
                  if(firstMove == lastMove) {
                     return;
                  }

                  if(cursorUp) {
                     if(selectedMove == firstMove) {
                        selectedMove = lastMove;
                     } else {
                        --selectedMove;
                     }
                  } else if(cursorDown) {
                     if(selectedMove == lastMove) {
                        selectedMove = firstMove;
                     } else {
                        ++selectedMove;
                     }
                  }
               }

               // The cursor flags only live for this key press; paint tests cursorUp only while
               // phase is 2.
               layoutButtons();
               cursorUp = false;
               cursorDown = false;
               cursorRight = false;
               cursorLeft = false;
            }
         }

      }
   }

   static final boolean update() {
      if(PlayScreen.messageShown) {
         return false;
      } else if(finished) {
         return true;
      } else {
         int var0 = phase;
         int var2;
         switch(phase) {
         case 0:
            if(GameSettings.userSide == 0) {
               speciesRecords = PlayState.offensePlays;
               slotMoves = PlayState.playerIndexGrid;
               slotOrder = slotIdsA;
            } else if(GameSettings.gameMode == 1) {
               speciesRecords = PlayState.defensePlays;
               slotMoves = PlayState.quarterbackSlots;
               slotOrder = slotIdsC;
               var2 = 0;
               selectedSlot = var2;
            } else {
               speciesRecords = PlayState.defensePlays;
               slotMoves = PlayState.formationGrid;
               slotOrder = slotIdsB;
            }

            clampSelection();
            layoutButtons();
            phase = 1;
         // Phase 0 falls through on purpose. The phase has just changed, so phaseTicks restarts at
         // 0 in the same call.
         default:
            if(phase == var0) {
               ++phaseTicks;
            } else {
               phaseTicks = 0;
            }

            return finished;
         }
      }
   }

   private static final void layoutButtons() {
      boolean var0 = false;
      // The three panels follow the selected slot down in 7-pixel steps and sit 168 pixels apart.
      int var6 = topY + selectedSlot * 7;
      sprites[6].moveTo(centerX - 168, var6, true);
      sprites[5].moveTo(centerX, var6, true);
      sprites[7].moveTo(centerX + 168, var6, true);
      int var1 = sprites[5].y + 126;
      switch(selectedSlot) {
      case 0:
         sprites[1].moveTo(centerX, topY - 7, true);
         sprites[2].moveTo(centerX, var1 + 7, true);
         sprites[3].moveTo(centerX, var1 + 14, true);
         sprites[4].moveTo(centerX, var1 + 21, true);
         break;
      case 1:
         sprites[1].moveTo(centerX, topY, true);
         sprites[2].moveTo(centerX, topY - 7, true);
         sprites[3].moveTo(centerX, var1 + 7, true);
         sprites[4].moveTo(centerX, var1 + 14, true);
         break;
      case 2:
         sprites[1].moveTo(centerX, topY, true);
         sprites[2].moveTo(centerX, topY + 7, true);
         sprites[3].moveTo(centerX, topY - 7, true);
         sprites[4].moveTo(centerX, var1 + 7, true);
         break;
      case 3:
         sprites[1].moveTo(centerX, topY, true);
         sprites[2].moveTo(centerX, topY + 7, true);
         sprites[3].moveTo(centerX, topY + 14, true);
         sprites[4].moveTo(centerX, topY - 7, true);
      }

      int var3;
      for(var3 = 3; var3 >= 0; --var3) {
         if(var3 == selectedSlot || var3 > slotOrder.length - 1) {
            spriteVisible[var3 + 1] = false;
         } else {
            spriteVisible[var3 + 1] = true;
         }
      }

      // Arrow 8 hides on the first slot and arrow 9 on the last. Arrows 10 and 11 hide when there
      // is only one move. Visible arrows are placed at offsets from moveIndexTable pairs (x, y).
      for(var3 = 3; var3 >= 0; --var3) {
         if(var3 == 0 && selectedSlot == 0) {
            spriteVisible[8] = false;
         } else if(var3 == 1 && selectedSlot == slotOrder.length - 1) {
            spriteVisible[9] = false;
         } else if(var3 > 1 && firstMove == lastMove) {
            spriteVisible[var3 + 8] = false;
         } else {
            sprites[var3 + 8].moveTo(sprites[5].x + moveIndexTable[var3 << 1], sprites[5].y + moveIndexTable[(var3 << 1) + 1], true);
            spriteVisible[var3 + 8] = true;
         }
      }

      // The vertical divider is only shown when there is more than one slot.
      if(slotOrder.length == 1) {
         spriteVisible[0] = false;
      } else {
         spriteVisible[0] = true;
      }

   }

   static final EntityDef currentMove() {
      return speciesRecords[slotMoves[selectedSlot][selectedMove]];
   }

   static final void resetState() {
      finished = false;
      phase = 0;
      GameSettings.apply();
      // The selection is kept between screens unless the side has changed.
      if(lastPhase != GameSettings.userSide) {
         lastPhase = GameSettings.userSide;
         int var0 = 0;
         selectedMove = var0;
         selectedSlot = var0;
      }

      // Game type 2 and situation 3 always open on slot 3.
      if(GameSettings.gameMode == 2 || GameSettings.situation == 3) {
         selectedSlot = 3;
      }

   }

   private static final void drawMoveAnim(EntityDef var0, int var1, int var2) {
      int var3 = var1 - 79 + 3;
      int var4 = var1 + 79 - 2;
      int var5 = var2 - 50 + 3;
      int var6 = var2 + 50 - 2;

      int var7;
      for(var7 = 0; var7 < 11; ++var7) {
         // Positions are scaled by 3/2 and then pushed inside the panel box, which spans about 79
         // pixels either side of centre horizontally and 50 vertically.
         int var8 = var0.items[var7].x * 3 / 2;
         int var9 = var0.items[var7].y * 3 / 2;
         int var10 = 0;
         int var11 = 0;
         int var12 = var8 + var1;
         int var13 = var9 + var2;
         if(var12 < var3) {
            var10 = var3 - var12;
         }

         if(var12 > var4) {
            var10 = var4 - var12;
         }

         if(var13 < var5) {
            var11 = var5 - var13;
         }

         if(var13 > var6) {
            var11 = var6 - var13;
         }

         // Items with flag 8192 are kept at least 4 pixels above the box bottom.
         if((var0.items[var7].flags & 8192) != 0 && var13 + var11 > var6 - 4) {
            var11 += var6 - 4 - (var13 + var11);
         }

         int var16 = canvas.graphics.getColor();
         canvas.setColor(0);
         canvas.fillRoundRect(var12 + var10 - 3, var13 + var11 - 3, 7, 7, 3, 3);
         canvas.setColor(16777215);
         canvas.fillRoundRect(var12 + var10 - 2, var13 + var11 - 2, 5, 5, 3, 3);
         canvas.setColor(var16);
         canvas.setColor(var16);
         int[] var14 = PlayState.yardTableB[var0.items[var7].scriptIndex];

         int var15;
         // The shape script is skipped to its first terminator. Only a 4101 block is drawn, and
         // the code after it selects the drawing style.
         for(var15 = 0; var14[var15] != 4109 && var14[var15] != 4100 && var14[var15] != 4118 && var14[var15] != 4101 && var14[var15] != 4111; ++var15) {
            ;
         }

         if(var14[var15] == 4101) {
            ++var15;
            switch(var14[var15]) {
            case 3:
               boolean var17 = false;
               boolean var18 = false;
               int var19 = var8 + var1;
               int var20 = var9 + var2;
               int var21 = var19 + var10;
               int var22 = var20 + var11 - 1;

               while(!var17) {
                  if(var14[var15] != 4109 && var14[var15] != 4104) {
                     if(var14[var15] == 4103) {
                        canvas.drawLine(var21, var22, var21 - 2, var22 - 2);
                        canvas.drawLine(var21 - 3, var22 - 1, var21 - 1, var22 - 3);
                        var17 = true;
                     } else if(var14[var15] == 4105) {
                        canvas.drawLine(var21, var22, var21 + 2, var22 - 2);
                        canvas.drawLine(var21 + 1, var22 - 3, var21 + 3, var22 - 1);
                        var17 = true;
                     } else if(var14[var15] == 4112) {
                        // Command 4112 moves the pen without drawing. Command 4110 draws a
                        // relative line, where the first operand raises the pen and the second
                        // moves it right.
                        var22 += var14[var15 + 1] * 3 / 2;
                        var21 += var14[var15 + 2] * 3 / 2;
                        var15 += 3;
                     } else if(var14[var15] == 4110) {
                        int var29 = var22 - var14[var15 + 1] * 3 / 2;
                        int var25 = var21 + var14[var15 + 2] * 3 / 2;
                        var15 += 3;
                        canvas.drawLine(var21, var22, var25, var29);
                        var21 = var25;
                        var22 = var29;
                     } else if(var14[var15] == 4113) {
                        ++var15;
                     } else if(var14[var15] == 4141) {
                        ++var15;
                        setPenColor(var14[var15]);
                        ++var15;
                     } else {
                        ++var15;
                     }
                  } else {
                     canvas.drawLine(var21, var22, var21, var22 - 1);
                     canvas.drawLine(var21 - 1, var22 - 2, var21 + 1, var22 - 2);
                     var17 = true;
                  }
               }
               break;
            case 5:
            case 8:
               boolean var27 = false;
               int var29 = var8 + var1;
               byte var23 = 2;
               byte var24 = -3;
               int var25 = var29 + (var10 + var23);
               int var26 = var9 + var2;
               int var28 = var26 + (var11 + var24);

               while(!var27) {
                  if(var14[var15] != 4100 && var14[var15] != 4118 && var14[var15] != 4109 && var14[var15] != 4111) {
                     if(var14[var15] == 4110) {
                        int var32 = var28 - var14[var15 + 1] * 3 / 2;
                        int var30 = var25 + var14[var15 + 2] * 3 / 2;
                        var15 += 3;
                        canvas.drawLine(var25, var28, var30, var32);
                        var25 = var30;
                        var28 = var32;
                     } else if(var14[var15] == 4112) {
                        var28 += var14[var15 + 1] * 3 / 2;
                        var25 += var14[var15 + 2] * 3 / 2;
                        var15 += 3;
                     } else if(var14[var15] == 4117) {
                        var15 = ++var15;
                        int var33 = var14[var15] & 7;
                        // Command 4117 draws a two-stroke mark whose direction comes from
                        // moveData, using the low 3 bits of the operand.
                        canvas.drawLine(var25, var28, var25 + moveData[var33][0], var28 + moveData[var33][1]);
                        canvas.drawLine(var25, var28, var25 + moveData[var33][2], var28 + moveData[var33][3]);
                        ++var15;
                     } else if(var14[var15] == 4141) {
                        ++var15;
                        setPenColor(var14[var15]);
                        ++var15;
                     } else {
                        ++var15;
                     }
                  } else {
                     var27 = true;
                  }
               }
            case 4:
            case 6:
            case 7:
            }
         }
      }

   }

   private static final void drawMoveBeam(EntityDef var0, int var1, int var2) {
      int var3 = var1 - 79 + 3;
      int var4 = var1 + 79 - 2;
      int var5 = var2 - 50 + 3;
      int var6 = var2 + 50 - 2;

      int var7;
      for(var7 = 0; var7 < 11; ++var7) {
         // Unlike drawMoveAnim, beam positions are not scaled, and y is negated before clamping.
         int var8 = var0.items[var7].x;
         int var9 = -var0.items[var7].y;
         int var12 = 0;
         int var13 = 0;
         int var14 = var8 + var1;
         int var15 = var9 + var2;
         if(var14 < var3) {
            var12 = var3 - var14;
         }

         if(var14 > var4) {
            var12 = var4 - var14;
         }

         if(var15 < var5) {
            var13 = var5 - var15;
         }

         if(var15 > var6) {
            if(var0.style != 2) {
               var13 = var6 - var15;
            } else {
               var13 = var2 - var15;
            }
         }

         beamXs[var7] = var14 + var12;
         // Style 2 pins every marker to a row 10 pixels above the box bottom.
         if(var0.style == 2) {
            beamYs[var7] = var6 - 10;
         } else {
            beamYs[var7] = var15 + var13;
         }
      }

      for(var7 = 0; var7 < 11; ++var7) {
         int var19 = beamXs[var7];
         int var20 = beamYs[var7] + 4;
         int var21 = 0;
         int var22 = 0;
         int var23 = 0;
         int[] var16 = PlayState.yardTableC[var0.items[var7].scriptIndex];
         boolean var17 = false;

         while(!var17) {
            switch(var16[var23]) {
            case 4100:
            case 4109:
            case 4118:
               var17 = true;
               continue;
            case 4110:
               if(var0.style == 2) {
                  var20 = beamYs[var7] - 4;
               }

               var21 = var19 + var16[var23 + 2];
               var22 = var20 - var16[var23 + 1];
               var23 += 3;
               break;
            case 4114:
            case 4115:
            case 4116:
               // Commands 4114 to 4116 aim at a point fixed to the panel centre, measured from 16
               // pixels below the box top, not relative to the pen.
               var21 = var1 + var16[var23 + 2];
               var22 = var2 - 50 + 66 - var16[var23 + 1];
               var23 += 3;
               if(var20 > var22) {
                  var20 = beamYs[var7] - 4;
                  var22 -= 4;
               }
               break;
            case 4117:
               var23 = ++var23;
               int var18 = var16[var23] & 7;
               canvas.drawLine(var19, var20, var19 + moveData[var18][0], var20 + moveData[var18][1]);
               canvas.drawLine(var19, var20, var19 + moveData[var18][2], var20 + moveData[var18][3]);
               ++var23;
               continue;
            default:
               ++var23;
               continue;
            }

            canvas.drawLine(var19, var20, var21, var22);
            var19 = var21;
            var20 = var22;
         }
      }

      for(var7 = 0; var7 < 11; ++var7) {
         int var24 = canvas.graphics.getColor();
         canvas.setColor(16777215);
         canvas.drawLine(beamXs[var7] - 2, beamYs[var7] - 2, beamXs[var7] + 2, beamYs[var7] + 2);
         canvas.drawLine(beamXs[var7] - 2, beamYs[var7] + 2, beamXs[var7] + 2, beamYs[var7] - 2);
         canvas.setColor(var24);
      }

   }

   private static final void setPenColor(int var0) {
      // Codes 249 to 255 choose a pen colour; any other code, including 252, draws yellow.
      int var1 = 16776960;
      switch(var0) {
      case 249:
         var1 = 9208837;
         break;
      case 250:
         var1 = 37133;
         break;
      case 251:
         var1 = 13290186;
         break;
      case 253:
         var1 = 65280;
         break;
      case 254:
         var1 = 2571383;
         break;
      case 255:
         var1 = 16711680;
      }

      canvas.setColor(var1);
   }

   private static final void clampSelection() {
      firstMove = 0;
      lastMove = slotMoves[selectedSlot].length - 1;
      // Slot 3 has fixed move ranges. Game type 2 gives 0..1 on side 0 and 4..5 otherwise; other
      // game types use 0..5. In situation 3 the move is preselected from the sign of fieldPos
      // every time this runs.
      if(selectedSlot == 3) {
         if(GameSettings.gameMode == 2) {
            if(GameSettings.userSide == 0) {
               lastMove = 1;
               selectedMove = 0;
            } else {
               firstMove = 4;
               lastMove = 5;
               selectedMove = 4;
            }
         } else {
            lastMove = 5;
            if(GameSettings.situation == 3) {
               if(GameSettings.userSide == 0) {
                  if(GameSettings.focusY >= 0) {
                     selectedMove = 2;
                  } else {
                     selectedMove = 0;
                  }
               } else if(GameSettings.focusY < 0) {
                  selectedMove = 5;
               } else {
                  selectedMove = 0;
               }
            }
         }
      }

      // On slot list C at fieldPos 5760, only moves 0..2 are offered.
      if(slotOrder == slotIdsC && GameSettings.focusY == 5760) {
         lastMove = 2;
      }

      // Keeps the remembered move inside the current slot's range, for example after a slot change
      // to a shorter list.
      if(selectedMove > lastMove || selectedMove < firstMove) {
         selectedMove = firstMove;
      }

   }

   static final EntityDef pickAiMove() {
      return PlayState.offensePlays[PlayState.kickerSlots[0][playerLosing()?1:0]];
   }

   private static final boolean playerLosing() {
      // True only when clockStage is past 2, less than 120000 is left, and scores[0] is behind.
      if(GameSettings.quarter > 2 && GameSettings.clockMs < 120000) {
         if(GameSettings.scores[0] < GameSettings.scores[1]) {
            return true;
         }

         return false;
      }

      return false;
   }

   static final EntityDef chooseOpponentMove(int var0) {
      if(GameSettings.gameMode == 1) {
         // For game type 1, the offense side picks a kicker column from possession. The defense
         // side rolls among the first three quarterback slots, or takes slot 3 when playerLosing
         // holds; at fieldPos 5760 on list C it only rolls.
         return GameSettings.userSide == 1?PlayState.offensePlays[PlayState.kickerSlots[0][PlayState.isPlayerLinePassed()?1:0]]:(slotOrder == slotIdsC && GameSettings.focusY == 5760?PlayState.defensePlays[PlayState.quarterbackSlots[0][PlayState.randomByte() % 3]]:PlayState.defensePlays[PlayState.quarterbackSlots[0][playerLosing()?3:PlayState.randomByte() % 3]]);
      } else if(GameSettings.userSide == 1) {
         if(GameSettings.situation == 4) {
            int var2 = GameSettings.scores[0] - GameSettings.scores[1];
            if(var2 != 2 && var2 != 5 && var2 != 10 && var2 != 16 && var2 != 17 && var2 != 18 && var2 != -1 && var2 != -4 && var2 != -5 && var2 != -11 && var2 != -12 && var2 != -19) {
               // chosenIndex -1 marks the fallback play. applyDamageFeedback uses it to skip
               // adjusting partyWeights.
               chosenIndex = -1;
               return PlayState.offensePlays[fallbackMove.kind];
            }
         }

         chosenIndex = rollMoveIndex();
         // typeTable entries are 1-based row numbers into moveEffects. Each row holds up to 4
         // triples: flag mask, minimum level, weight.
         moveRow = typeTable[chosenIndex] - 1;
         byte[] var3 = moveEffects[moveRow];
         byte var7;
         if(chosenIndex == 280) {
            var7 = 1;
         } else {
            var7 = moveLevels[chosenIndex - levelBase];
         }

         bestMove = -1;
         int var1 = 0;
         int var10 = -1;

         // bits 0..3 of var1 mark the effect entries already ruled out
         while((var1 & 15) != 15 && var10 == -1) {
            int var9 = 0;
            int var4 = 0;
            int var5 = 0;
            int var6 = 0;

            while(var5 != 4) {
               if(var3[var6 + 1] >= var7 && (var1 & 1 << var5) == 0) {
                  var4 += var3[var6 + 2];
               } else {
                  var1 |= 1 << var5;
               }

               ++var5;
               var6 += 3;
            }

            // Weighted roll: the first open triple whose running weight total reaches the roll
            // wins. A zero-weight triple ends the scan, and if nothing is picked, triple 0 is
            // used. bestMove is a byte offset (0, 3, 6 or 9).
            int var2 = PlayState.randomRange(0, var4);
            int var11 = 0;
            int var12 = 0;

            while(var11 != 4) {
               if((var1 & 1 << var11) == 0) {
                  if(var3[var12 + 2] == 0) {
                     break;
                  }

                  if(var3[var12 + 1] >= var7) {
                     var9 += var3[var12 + 2];
                     if(var2 <= var9) {
                        bestMove = var12;
                        break;
                     }
                  }
               }

               ++var11;
               var12 += 3;
            }

            if(bestMove == -1) {
               bestMove = 0;
            }

            byte var13 = moveEffects[moveRow][bestMove];
            byte var14 = moveEffects[moveRow][bestMove + 1];
            int var15 = 0;
            boolean var16 = (PlayState.offensePlays[0].flags & var13) == var13;
            // The first party entry is eligible only in situation 2 or 3, within 384 fieldPos
            // units (two 192-unit steps) of the goal, and when offensePlays[0] carries every bit
            // of the chosen mask.
            boolean var17 = var16 && GameSettings.focusY - GameSettings.firstDownLine <= 384;
            if(var17 && GameSettings.situation != 2 && GameSettings.situation != 3) {
               var17 = false;
            }

            if(var17) {
               var15 = partyWeights[1];
            }

            for(int var18 = 2; var18 != partyWeights.length; var18 += 2) {
               EntityDef var19 = PlayState.offensePlays[partyWeights[var18]];
               // A play qualifies when its flags include all bits of the triple's mask and its
               // level is at least the triple's minimum.
               if((var19.flags & var13) == var13 && var19.level >= var14) {
                  var15 += partyWeights[var18 + 1];
               }
            }

            int var20;
            if(var15 == 0) {
               var20 = -1;
            } else {
               // weighted pick among the matching plays, first entry only when allowed
               int var21 = PlayState.randomRange(0, var15);
               int var22 = 0;
               bestIndex = 0;
               var20 = partyWeights[0];

               for(int var18 = var17?0:2; var18 != partyWeights.length; var18 += 2) {
                  EntityDef var19 = PlayState.offensePlays[partyWeights[var18]];
                  if((var19.flags & var13) == var13 && var19.level >= var14) {
                     var22 += partyWeights[var18 + 1];
                     if(var21 <= var22) {
                        bestIndex = var18;
                        var20 = partyWeights[var18];
                        break;
                     }
                  }
               }
            }

            var10 = var20;
            // No play fits this triple, so the bit where the triple scan stopped is set and the
            // loop rolls again among the remaining triples.
            if(var20 == -1) {
               var1 |= 1 << var11;
            }
         }

         // If every attempt fails, play 0 is returned.
         if(var10 == -1) {
            var10 = 0;
         }

         return PlayState.offensePlays[var10];
      } else {
         int var11 = 0;
         int var3 = 0;
         int var4 = 0;

         for(int var5 = 0; var5 != 4; ++var5) {
            int[] var10 = PlayState.playerIndexGrid[var5];

            for(int var6 = 0; var6 != var10.length; ++var6) {
               int var7 = PlayState.offensePlays[var10[var6]].kind;
               if(var7 == var0) {
                  int var9 = moveWeights[var5][var6];
                  var11 += var9;
                  // candidateList stores pairs of (flattened grid position, weight). The position
                  // counts entries across all four playerIndexGrid rows, which is the same order
                  // used for enemyWeights rows in initLayout.
                  candidateList[var3] = var4;
                  candidateList[var3 + 1] = var9;
                  var3 += 2;
               }

               ++var4;
            }
         }

         int var2 = PlayState.randomRange(0, var11);
         int var8 = 0;
         int var12 = -1;

         for(int var16 = 0; var16 != var3; var16 += 2) {
            var8 += candidateList[var16 + 1];
            if(var2 <= var8) {
               var12 = candidateList[var16];
               break;
            }
         }

         if(var12 == -1) {
            var12 = 0;
         }

         int[] var10 = enemyWeights[var12];
         int var13 = 0;
         // Enemy entry 0 can be picked only within 384 units of the goal. An entry with weight 0
         // is never picked. If the roll finds nothing, defensePlays[0] is returned.
         boolean var14 = GameSettings.focusY - GameSettings.firstDownLine <= 384;
         if(var14) {
            var13 = var10[0];
         }

         for(int var5 = 1; var5 != enemyIndices.length; ++var5) {
            var13 += var10[var5];
         }

         int var17 = PlayState.randomRange(0, var13);
         int var15 = 0;

         for(int var5 = 0; var5 != enemyIndices.length; ++var5) {
            if(var10[var5] != 0 && (var14 || var5 != 0)) {
               var15 += var10[var5];
               if(var17 <= var15) {
                  chosenEnemy = var5;
                  return PlayState.defensePlays[enemyIndices[var5]];
               }
            }
         }

         chosenEnemy = 0;
         return PlayState.defensePlays[0];
      }
   }

   private static final int rollMoveIndex() {
      byte var0 = 4;
      battleParams[0] = var0;
      int var4 = GameSettings.scores[0] - GameSettings.scores[1];
      battleParams[1] = (byte)var4;
      var0 = 4;
      battleParams[2] = var0;
      battleParams[3] = (byte)GameSettings.situation;
      battleParams[4] = (byte)(40 + PlayCalculator.slots[GameSettings.userSide][31].blocking);
      // battleParams[5] ends up as 50 + fieldPos / 192; fieldPos 1920 gives 60. Like the other
      // entries, it is truncated to a byte, so values above 127 wrap.
      int var6 = -50 - GameSettings.focusY / 192;
      battleParams[5] = (byte)(-var6);
      var0 = 4;
      battleParams[6] = var0;
      // battleParams[7] is fieldPos / 192 - goalPos / 192, the distance in 192-unit steps. Entries
      // 0, 2 and 6 hold 4 and are never read by the matcher below.
      int var11 = GameSettings.firstDownLine / 192 - GameSettings.focusY / 192;
      battleParams[7] = (byte)(-var11);
      // Stage 0 covers clockStage 0 and clockStage 1 with more than 120000 left. Later stages
      // split on clockStage, then on remaining time (over 120000, over 20000, the rest).
      if(GameSettings.quarter != 0 && (GameSettings.quarter != 1 || GameSettings.clockMs <= 120000)) {
         if(GameSettings.quarter == 1) {
            var0 = 1;
         } else if(GameSettings.quarter == 2) {
            var0 = 2;
         } else if(GameSettings.clockMs > 120000) {
            var0 = 3;
         } else if(GameSettings.clockMs > 20000) {
            var0 = 4;
         } else {
            var0 = 5;
         }
      } else {
         var0 = 0;
      }

      int var2 = dataOffsets[var0];
      // Each stage owns one 4-bit nibble; stage 2 gives 15 << 8 = 3840. The mask is assigned, not
      // OR-ed, so only one stage's rules stay loaded and switching stage reloads from the stream.
      int var3 = 15 << (var0 << 2);
      if((loadedMask & var3) == 0) {
         // load the rule table for this stage of the game
         loadedMask = var3;
         moveBits = (byte[][])null;
         moveLevels = (byte[])null;
         GameEngine.yieldFrame();

         try {
            DataInputStream var5 = ResourceLoader.openStream(17);
            var5.skipBytes(var2);
            levelBase = 0;

            int var8;
            // levelBase is the number of rules in all earlier stages. With this, var7 + levelBase
            // is a global rule index into typeTable and into the level bytes at the start of
            // stream 18.
            for(var8 = 0; var8 < var0; ++var8) {
               levelBase += dataCounts[var8];
            }

            moveBits = new byte[dataCounts[var0]][8];

            for(var8 = 0; var8 < moveBits.length; ++var8) {
               var5.readFully(moveBits[var8], 0, 8);
            }

            var5.close();
            var5 = ResourceLoader.openStream(18);
            var5.skipBytes(levelBase);
            moveLevels = new byte[dataCounts[var0]];
            var5.readFully(moveLevels, 0, moveLevels.length);
            var5.close();
         } catch (Exception var9) {
            ;
         }
      }

      // Situation 4 always maps to index 280, the last of the 281 entries in typeTable.
      // chooseOpponentMove treats 280 as needing level 1 instead of looking it up in moveLevels.
      if(battleParams[3] == 4) {
         return 280;
      } else {
         // first rule whose conditions all hold against battleParams
         for(int var7 = 0; var7 < moveBits.length; ++var7) {
            byte[] var14 = moveBits[var7];
            byte var15 = 0;
            byte var10 = 0;
            byte var18 = 0;
            boolean var17 = true;

            // Each rule row is 8 bytes. [0]/[1] are the operator and value for the score
            // difference. [3] must equal the situation exactly. [4]/[5] test battleParams[5], and
            // a value of -1 means compare against battleParams[4]. [6]/[7] test battleParams[7].
            for(int var5 = 0; var5 < 4 && var17; ++var5) {
               if(var5 == 0) {
                  var15 = battleParams[1];
                  var10 = var14[1];
                  var18 = var14[0];
               } else if(var5 == 1) {
                  if(battleParams[3] != var14[3]) {
                     var17 = false;
                  }

                  continue;
               } else if(var5 == 2) {
                  var15 = battleParams[5];
                  var10 = var14[5] == -1?battleParams[4]:var14[5];
                  var18 = var14[4];
               } else if(var5 == 3) {
                  var15 = battleParams[7];
                  var10 = var14[7];
                  var18 = var14[6];
               }

               // The operator is named by what passes: 1 needs param > value, 2 needs <, 4 needs
               // ==, 5 needs >=, 6 needs <=. 3 and unknown codes always pass.
               switch(var18) {
               case 1:
                  if(var15 <= var10) {
                     var17 = false;
                  }
                  break;
               case 2:
                  if(var15 >= var10) {
                     var17 = false;
                  }
                  break;
               case 3:
               default:
                  break;
               case 4:
                  if(var15 != var10) {
                     var17 = false;
                  }
                  break;
               case 5:
                  if(var15 < var10) {
                     var17 = false;
                  }
                  break;
               case 6:
                  if(var15 > var10) {
                     var17 = false;
                  }
               }
            }

            if(var17) {
               return var7 + levelBase;
            }
         }

         // When no rule of the stage matches, the stage's first rule is used.
         return levelBase;
      }
   }

   static final void applyDamageFeedback(int var0) {
      // The gain is converted to 192-unit steps before it is compared with play levels.
      int var2 = var0 / 192;
      int var4;
      if(PlayState.lastDirection == 1) {
         if(chosenIndex == -1) {
            return;
         }

         var4 = 0;
         if(chosenIndex != 280) {
            // The pick counts as a success when the gain reaches the defense play's level, when
            // statusCode is 4, or when the snap reached goalPos. A failure that still met the
            // rule's required level leaves the weights unchanged.
            if(var2 >= PlayScreen2.defensePlay.level) {
               var4 = 1;
            } else {
               var4 = 0;
            }

            if(PlayState.statusCode == 4 || PlayState.snapFieldX <= GameSettings.firstDownLine) {
               var4 = 1;
            }

            if(var4 == 0 && var2 >= moveLevels[chosenIndex - levelBase]) {
               return;
            }
         } else if(PlayState.statusCode == 4) {
            var4 = 1;
         }

         // A success adds 8, capped at 255. A failure subtracts 10 but never goes below 1, so a
         // play never drops out of the weighted pick for good.
         if(var4 != 0) {
            partyWeights[bestIndex + 1] = Math.min(partyWeights[bestIndex + 1] + 8, 255);
         } else if(partyWeights[bestIndex + 1] - 10 <= 0) {
            partyWeights[bestIndex + 1] = 1;
         } else {
            partyWeights[bestIndex + 1] -= 10;
         }
      }

      if(PlayState.lastDirection == 0) {
         EntityDef var3 = PlayScreen2.offensePlay;
         int var1 = var3.kind;
         var4 = 0;
         int var9 = 0;

         int var5;
         int[] var6;
         int var7 = 0;
         for(var5 = 0; var5 < 4; ++var5) {
            var6 = PlayState.playerIndexGrid[var5];

            for(var7 = 0; var7 < var6.length; ++var7) {
               if(var1 == var6[var7]) {
                  var9 = 1;
                  break;
               }
            }

            if(var9 != 0) {
               break;
            }
         }

         // The offense play actually used gains 2, capped at 255, at its position in
         // playerIndexGrid.
         var6 = moveWeights[var5];
         var6[var7] += 2;
         if(moveWeights[var5][var7] > 255) {
            moveWeights[var5][var7] = 255;
         }

         var5 = 0;
         if(var3.level <= var2) {
            var5 = 1;
         }

         if(var5 == 0 && (PlayState.statusCode == 4 || PlayState.snapFieldX <= GameSettings.firstDownLine)) {
            var5 = 1;
         }

         var6 = enemyWeights[var1];
         // A zero weight marks an incompatible defense and stays zero. A gain for the offense
         // lowers that defense's weight by 10 (minimum 1); otherwise it rises by 8 (maximum 255).
         if(var6[chosenEnemy] != 0) {
            if(var5 == 0) {
               var6[chosenEnemy] = Math.min(var6[chosenEnemy] + 8, 255);
            } else if(var6[chosenEnemy] <= 10) {
               var6[chosenEnemy] = 1;
            } else {
               var6[chosenEnemy] -= 10;
            }
         }

      }
   }

   /**
    * Writes one byte per weight, in this order: each play weight from partyWeights (odd slots
    * only), then every enemyWeights row, then every moveWeights row. initLayout reads them back in
    * the same order, so the two loops must change together. Weights are kept within 1..255, so
    * each fits one unsigned byte.
    */
   static final void saveState() {
      if(partyWeights != null) {
         GameSettings.writeIndex = 0;

         int var0;
         for(var0 = 0; var0 < partyWeights.length; var0 += 2) {
            GameSettings.writeByte(partyWeights[var0 + 1]);
         }

         for(var0 = 0; var0 < enemyWeights.length; ++var0) {
            int[] var1 = enemyWeights[var0];

            for(int var2 = 0; var2 < var1.length; ++var2) {
               GameSettings.writeByte(var1[var2]);
            }
         }

         for(var0 = 0; var0 < moveWeights.length; ++var0) {
            int[] var4 = moveWeights[var0];

            for(int var3 = 0; var3 < var4.length; ++var3) {
               GameSettings.writeByte(var4[var3]);
            }
         }

         ResourceLoader.writeSaveData(18, GameSettings.saveBuffer, GameSettings.writeIndex);
      }

   }
}
