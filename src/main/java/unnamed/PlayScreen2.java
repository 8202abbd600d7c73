package unnamed;

public final class PlayScreen2 {
    private static long lastTickTime = 0;
    private static long currentTickTime = 0;
    private static boolean keyToggle = false;
    private static boolean resultShown = false;
    private static boolean saving = false;
    private static Rect saveBox = new Rect();
    private static int tickCount;
    private static int elapsedTime;
    static int frameCount;
    static boolean exitRequested;
    static boolean playStarted;
    private static boolean needsDraw;
    private static boolean pauseRequested;
    private static int playResult;
    private static int stateTimer;
    static EntityDef offensePlay;
    static EntityDef defensePlay;
    static boolean gameEnding;
    static boolean gameEndShown;
    static boolean finalWhistle;
    private static int[] playerScores = new int[22];
    private static int[] defenderChoices = new int[4];
    private static int[] blockerChoices = new int[4];
    private static int[][] coverageCosts = new int[4][5];
    private static int[] assignments = new int[4];
    private static Point targetPoint = new Point();
    private static TextBuffer unknownLabel = new TextBuffer("???");
    private static int[][][] formationOffsets = {
        {{0, 6}, {-2, 6}, {-5, 5}, {-7, 4}, {-9, 2}, {-9, 0}, {-4, 2}, {-3, 3}, {0, 3}, {-3, 3}},
        {{0, 6}, {2, 6}, {5, 5}, {7, 4}, {9, 2}, {9, 0}, {4, 2}, {-3, 3}, {0, 3}, {-3, 3}},
        {{-6, 5}, {-4, 3}, {-2, 5}, {0, 3}, {2, 5}, {4, 3}, {6, 5}, {-3, 3}, {0, 3}, {-3, 3}},
        {{0, 4}, {-1, 3}, {1, 3}, {-4, 2}, {4, 2}, {-7, 1}, {7, 1}, {-3, 3}, {0, 3}, {-3, 3}},
        {{-1, 1}, {1, 1}, {0, 2}, {-4, 0}, {4, 0}, {-3, -2}, {3, -2}, {-3, 3}, {0, 3}, {-3, 3}}
    };
    private static int[][][] swapTable = {
        {{6, 255, 255, 255}, {6, 2, 255, 255}, {3, 6, 255, 255}, {4, 255, 255, 255}, {5, 255, 255, 255}, {255, 255, 255, 255}, {5, 4, 3, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}},
        {{6, 255, 255, 255}, {6, 2, 255, 255}, {3, 6, 255, 255}, {4, 255, 255, 255}, {5, 255, 255, 255}, {255, 255, 255, 255}, {5, 4, 3, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}},
        {{255, 255, 255, 255}, {0, 255, 255, 255}, {0, 1, 255, 255}, {1, 5, 2, 4}, {6, 5, 255, 255}, {5, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}},
        {{255, 255, 255, 255}, {3, 0, 255, 255}, {4, 0, 255, 255}, {5, 255, 255, 255}, {6, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}},
        {{2, 3, 255, 255}, {2, 4, 255, 255}, {255, 255, 255, 255}, {5, 255, 255, 255}, {6, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}, {255, 255, 255, 255}}
    };
    private static Unit[] engagedPlayers = new Unit[10];
    private static int[] pendingPlayers = new int[10];
    private static int formationIndex;
    private static int ballCarrier;
    private static int[][] blockerStartPos = new int[10][2];
    private static int[][] blockScores = new int[10][10];
    private static Point scratchPoint = new Point();

    private static void resetState() {
        tickCount = 0;
        elapsedTime = 0;
        frameCount = 0;
        exitRequested = false;
        playStarted = false;
        needsDraw = false;
        pauseRequested = false;
        playResult = 0;
        stateTimer = 0;
        offensePlay = null;
        defensePlay = null;
    }

    static final void update(long now) {
        currentTickTime = now;
        if (lastTickTime == 0L) {
            lastTickTime = now;
        }
        long delta = now - lastTickTime;
        lastTickTime = currentTickTime;
        elapsedTime += (int) delta;
        tickCount++;
        frameCount++;
        switch (PlayState.playPhase) {
            case 1:
                PlayState.pendingPhase = 2;
                break;
            case 2:
                if (HudDisplay.inputActive && PlayState.phaseTicks > 2) {
                    if ((HudDisplay.buttonBits & 0x40000) != 0 && !playStarted && GameSettings.timeouts != 0 && GameSettings.gameMode != 1) {
                        GameSettings.timeouts--;
                        playStarted = true;
                        PlayState.resetCountdown();
                        PlayState.roundClock();
                        needsDraw = false;
                        PlayScreen.updateScoreTexts();
                        ResourceLoader.fillText(0xb2, HudDisplay.messageBuffer);
                        PlayScreen.showMessage(60);
                    } else {
                        BattleScreen.onKey(HudDisplay.buttonBits);
                    }
                }
                if (PlayState.phaseTicks == 0) {
                    if (GameSettings.gameMode != 1) {
                        PlayState.lastDirection = GameSettings.userSide;
                    } else {
                        PlayState.lastDirection = GameSettings.userSide;
                    }
                    PlayState.clearStatus();
                    PlayState.setFocusedPlayer(-1);
                    PlayState.setActivePlayer(-1);
                    RacerAi.position.x = GameSettings.focusX;
                    RacerAi.position.y = 0;
                    RacerAi.position.z = GameSettings.focusY;
                    RacerAi.setMode(0x200);
                    if (GameSettings.gameMode == 1 && PlayState.lastDirection == 0) {
                        defensePlay = BattleScreen.chooseOpponentMove(0);
                        offensePlay = BattleScreen.pickAiMove();
                        PlayState.pendingPhase = 3;
                        PlayState.formationSlots[0] = offensePlay;
                        PlayState.formationSlots[1] = defensePlay;
                        GameSettings.apply();
                        break;
                    } else {
                        PlayScreen.setStatsBoardsVisible(false);
                        PlayScreen.setStatsPanelsActive(false);
                        PlayState.resetAllPlayers();
                        BattleScreen.resetState();
                        if (GameSettings.gameMode != 1 && !playStarted) {
                            PlayState.freezeClock();
                        }
                        GameMain.needsRedraw = true;
                    }
                }
                PlayState.advanceClock((int) delta);
                if (PlayState.halfTimeWarned) {
                    PlayState.halfTimeWarned = false;
                    PlayState.resetCountdown();
                    PlayState.roundClock();
                    ResourceLoader.fillText(0xb4, HudDisplay.messageBuffer);
                    PlayScreen.showMessage(60);
                }
                if (GameSettings.clockMs == 0 && GameSettings.gameMode != 2) {
                    PlayScreen.setStatsPanelsActive(true);
                    MotionVector statsOffset = PlayScreen.awayStatsPanel.header.position;
                    PlayScreen.homeStatsPanel.header.position.x = -19200;
                    statsOffset.x = -19200;
                    PlayState.pendingPhase = 6;
                    break;
                } else if (BattleScreen.update()) {
                    offensePlay = BattleScreen.currentMove();
                    PlayState.formationSlots[0] = offensePlay;
                    defensePlay = BattleScreen.chooseOpponentMove(offensePlay.kind);
                    PlayState.formationSlots[1] = defensePlay;
                    PlayScreen.setStatsPanelsActive(true);
                    playStarted = false;
                    PlayState.pendingPhase = 3;
                    if (GameSettings.gameMode != 1) {
                        HudDisplay.setSoftKey(0x88, 4);
                        keyToggle = false;
                    }
                }
                PlayScreen.updateViewMode();
                PlayScreen.update();
                break;
            case 3:
                if (!keyToggle && HudDisplay.softKeyPressed && HudDisplay.pressedSoftKey == 0x88) {
                    keyToggle = true;
                    HudDisplay.clearButton(0x88);
                    HudDisplay.setSoftKey(0x2f, 4);
                }
                if (keyToggle && HudDisplay.softKeyPressed && HudDisplay.pressedSoftKey == 0x2f) {
                    keyToggle = false;
                    HudDisplay.clearButton(0x2f);
                    HudDisplay.setSoftKey(0x88, 4);
                }
                if (HudDisplay.inputActive) {
                    PlayScreen.hideMessage();
                }
                if (HudDisplay.inputActive && PlayState.phaseTicks > 0) {
                    if (GameSettings.gameMode == 1 && PlayState.phaseTicks == 1) {
                        PlayState.clearDirty();
                    }
                    if ((HudDisplay.buttonBits & 0x40000) != 0 && !playStarted && GameSettings.timeouts != 0 && (GameSettings.gameMode != 1 || PlayState.lastDirection == 0) && !pauseRequested) {
                        GameSettings.timeouts--;
                        playStarted = true;
                        PlayState.pendingPhase = 2;
                        PlayState.resetCountdown();
                        PlayState.roundClock();
                        needsDraw = false;
                        PlayScreen.updateScoreTexts();
                        ResourceLoader.fillText(0xb2, HudDisplay.messageBuffer);
                        PlayScreen.showMessage(60);
                        PlayScreen.updateScoreTexts();
                        HudDisplay.clearButton(0x88);
                    }
                    pauseRequested = (HudDisplay.buttonBits & 0x1010) != 0;
                    if ((HudDisplay.buttonBits & 0x1ef0f) != 0 && PlayState.isValidPlayer() && PlayState.getActivePlayer().isLastInLine()) {
                        if (PlayState.isFirstPlay) {
                            PlayState.isFirstPlay = false;
                            PlayState.getActivePlayer().isPlayer = false;
                            PlayState.getActivePlayer().behavior.state = 1;
                        }
                        PlayState.getActivePlayer().handleInput(HudDisplay.directionKeys);
                    }
                }
                if (PlayState.phaseTicks == 0) {
                    PlayScreen.resetMenuTicks();
                    HudDisplay.clearPending();
                    pauseRequested = false;
                    stateTimer = frameCount + 40;
                    PlayState.hasPendingPlay = false;
                    if (GameSettings.gameMode != 1) {
                        PlayState.lastDirection = GameSettings.userSide;
                    } else {
                        PlayState.lastDirection = GameSettings.userSide;
                    }
                    PlayState.resetPlayStats();
                    PlayState.snapO = GameSettings.gameMode;
                    if (GameSettings.userSide == 1) {
                        playResult = PlayState.setupFormation(defensePlay, offensePlay);
                    } else {
                        playResult = PlayState.setupFormation(offensePlay, defensePlay);
                    }
                    RacerAi.cancelAction();
                    if (GameSettings.gameMode == 1) {
                        RacerAi.setMode(0x20);
                        RacerAi.update();
                        if (PlayState.lastDirection == 0) {
                            needsDraw = true;
                        }
                    }
                    if ((offensePlay.flags & 2) != 0) {
                        needsDraw = true;
                    }
                    if ((offensePlay.flags & 4) != 0) {
                        needsDraw = true;
                    }
                    if (GameSettings.userSide == 1 && GameSettings.gameMode != 1) {
                        PlayState.setActivePlayer(3);
                    } else if (GameSettings.gameMode != 1) {
                        PlayState.setActivePlayer(0);
                    }
                    PlayScreen.updateViewMode();
                    PlayScreen.snapCamera();
                    if (PlayState.hasActivePlayer()) {
                        PlayScreen.showNameTag(PlayState.getCurrentPlayerIndex());
                    }
                    GameMain.needsRedraw = true;
                }
                PlayState.advanceClock((int) delta);
                if (GameSettings.clockMs == 0 && GameSettings.gameMode != 2) {
                    PlayState.pendingPhase = 6;
                } else if (PlayState.halfTimeWarned) {
                    PlayState.halfTimeWarned = false;
                    PlayState.resetCountdown();
                    PlayState.roundClock();
                    ResourceLoader.fillText(0xb4, HudDisplay.messageBuffer);
                    PlayScreen.showMessage(60);
                    PlayState.pendingPhase = 2;
                } else {
                    PlayState.assignPlayerSlots();
                    PlayScreen.updateViewMode();
                    Effects.update();
                    PlayScreen.update();
                    if (needsDraw) {
                        drawFirstDownLine();
                        needsDraw = false;
                    }
                    if (GameSettings.gameMode == 1) {
                        if (GameSettings.userSide == 0 && frameCount > stateTimer) {
                            pauseRequested = true;
                        }
                    } else if (GameSettings.userSide == 1 && frameCount > stateTimer) {
                        pauseRequested = true;
                    }
                    if (pauseRequested && !needsDraw) {
                        PlayState.pendingPhase = 4;
                        HudDisplay.clearButton(0x88);
                        HudDisplay.clearButton(0x2f);
                        HudDisplay.setSoftKey(1, 2);
                    }
                }
                break;
            case 4:
                if (PlayState.isSpecialPlay && HudDisplay.softKeyPressed && HudDisplay.pressedSoftKey == 13) {
                    PlayState.exitPlayMode();
                }
                if (!PlayScreen.handleMenuInput(HudDisplay.buttonBits)) {
                    PlayScreen.updateViewMode();
                    PlayScreen.update();
                    Effects.update();
                    HudDisplay.clearPending();
                } else {
                    if (HudDisplay.inputActive && PlayState.phaseTicks > 0) {
                        int buttonMask = 0;
                        if ((HudDisplay.buttonBits & 0x61090) != 0) {
                            if (PlayState.isFirstPlay && PlayState.isValidPlayer() && (RacerAi.mode & 0x1c0) == 0) {
                                PlayState.isFirstPlay = false;
                                PlayState.getActivePlayer().isPlayer = false;
                                PlayState.getActivePlayer().behavior.state = 1;
                            }
                            if ((HudDisplay.buttonBits & 0x1010) != 0) {
                                buttonMask = 0x1010;
                            } else if ((HudDisplay.buttonBits & 0x20000) != 0) {
                                buttonMask = 0x20000;
                            } else if ((HudDisplay.buttonBits & 0x80) != 0) {
                                buttonMask = 0x80;
                            } else if ((HudDisplay.buttonBits & 0x40000) != 0) {
                                buttonMask = 0x40000;
                            }
                        } else if ((HudDisplay.buttonBits & 0x1ef0f) != 0) {
                            if (PlayState.isFirstPlay && PlayState.isValidPlayer() && (RacerAi.mode & 0x1c0) == 0) {
                                PlayState.isFirstPlay = false;
                                PlayState.getActivePlayer().isPlayer = false;
                                PlayState.getActivePlayer().behavior.state = 1;
                            }
                            buttonMask = HudDisplay.directionKeys;
                        }
                        if (buttonMask != 0 && PlayState.isValidPlayer()) {
                            PlayState.getActivePlayer().handleInput(buttonMask);
                        }
                    }
                    if (HudDisplay.hasKeyEvent && PlayState.phaseTicks > 0 && HudDisplay.keyCode != 0 && PlayState.isValidPlayer()) {
                        PlayState.getActivePlayer().reactTo(HudDisplay.keyCode);
                    }
                    if (PlayState.phaseTicks == 0) {
                        HudDisplay.clearPending();
                        int playerSlot = GameSettings.userSide == 1 ? 11 : 0;
                        boolean isFarFromBall = false;
                        if (PlayState.players[playerSlot].position.z - GameSettings.focusY > 512) {
                            isFarFromBall = true;
                        }
                        if (GameSettings.gameMode != 1) {
                            if (isFarFromBall) {
                                RacerAi.approachVehicle(playerSlot);
                            } else {
                                RacerAi.setMode(0);
                                PlayState.setFocusedPlayer(playerSlot);
                            }
                        }
                        if ((playResult & 1) != 0) {
                            PlayScreen.setStatsBoardsVisible(true);
                        }
                        if (GameSettings.gameMode == 3 && PlayState.isIdle()) {
                            PlayState.clockRunning = true;
                        }
                        playStarted = false;
                        PlayState.resetCountdown();
                        GameMain.needsRedraw = true;
                    }
                    if (PlayState.playTicks > 0) {
                        PlayState.playTicks--;
                    }
                    RacerAi.update();
                    for (int i = 0; i < 11; i++) {
                        PlayState.playerOrder[i] = -1;
                    }
                    int targetIndex = PlayState.focusedPlayerIndex;
                    if (!GameMain.isValidIndex(targetIndex)) {
                        switch (RacerAi.mode) {
                            case 2:
                            case 4:
                            case 8:
                            case 64:
                            case 128:
                                targetIndex = RacerAi.targetIndex;
                                break;
                        }
                    }
                    if (GameMain.isValidIndex(targetIndex)) {
                        targetPoint.x = PlayState.players[targetIndex].position.x;
                        targetPoint.y = PlayState.players[targetIndex].position.z;
                    } else {
                        targetPoint.x = RacerAi.position.x;
                        targetPoint.y = RacerAi.position.z;
                    }
                    for (int i = 0; i < 22; i++) {
                        playerScores[i] = PlayState.players[i].distanceSqToPoint(targetPoint);
                    }
                    int blockableCount = 0;
                    int defenderCount = 0;
                    int maxBlockableIdx = -1;
                    int teamStart = GameSettings.userSide * 11;
                    int oppStart = (GameSettings.userSide ^ 1) * 11;
                    boolean hasUserAssignment = false;
                    if (PlayState.isPlayActive && GameSettings.userSide == 1 && PlayState.isValidPlayer() && playerScores[PlayState.activePlayerIndex] < 0x384000 && GameSettings.focusY - PlayState.getActivePlayer().position.z < 576) {
                        int bestUserTarget = -1;
                        int bestScore = 0;
                        for (int i = 0; i < 11; i++) {
                            int unitIdx = teamStart + i;
                            Unit teamUnit = PlayState.players[unitIdx];
                            if (teamUnit.mode == 1 && teamUnit.phase == 0 && teamUnit.canTarget(PlayState.activePlayerIndex)) {
                                int score = PlayState.players[unitIdx].distanceSqTo(PlayState.activePlayerIndex);
                                if (bestUserTarget == -1 || score < bestScore) {
                                    bestUserTarget = unitIdx;
                                    bestScore = score;
                                }
                            }
                        }
                        if (GameMain.isValidIndex(bestUserTarget)) {
                            Unit bestUserUnit = PlayState.players[bestUserTarget];
                            if (bestUserUnit.phase != 0 && bestUserUnit.phase != 3 && bestUserUnit.partnerIndex != PlayState.activePlayerIndex) {
                                bestUserUnit.releasePartner();
                            }
                            PlayState.playerOrder[bestUserTarget % 11] = PlayState.activePlayerIndex;
                            hasUserAssignment = true;
                        }
                    }
                    // keep the (at most four) nearest free players of the own team
                    for (int i = 0; i < 11; i++) {
                        int unitIdx = teamStart + i;
                        Unit teamUnit = PlayState.players[unitIdx];
                        if (teamUnit.mode == 1 && teamUnit.phase == 0 && teamUnit.canTarget(-1) && playerScores[unitIdx] <= 0x384000
                                && PlayState.playerOrder[i] == -1
                                && (blockableCount != 4 || playerScores[unitIdx] <= playerScores[blockerChoices[maxBlockableIdx]])) {
                            int stateParam = teamUnit.behavior.getStateParam();
                            if (stateParam != -1) {
                                PlayState.playerOrder[i] = stateParam;
                            } else if (blockableCount == 4) {
                                blockerChoices[maxBlockableIdx] = unitIdx;
                                maxBlockableIdx = 0;
                                for (int j = 1; j < blockableCount; j++) {
                                    if (playerScores[blockerChoices[j]] > playerScores[blockerChoices[maxBlockableIdx]]) {
                                        maxBlockableIdx = j;
                                    }
                                }
                            } else {
                                if (maxBlockableIdx == -1 || playerScores[unitIdx] > playerScores[blockerChoices[maxBlockableIdx]]) {
                                    maxBlockableIdx = blockableCount;
                                }
                                blockerChoices[blockableCount++] = unitIdx;
                            }
                        }
                    }
                    if (blockableCount != 0) {
                        int worstDefenderIdx = -1;
                        for (int i = 0; i < 11; i++) {
                            int unitIdx = oppStart + i;
                            Unit defender = PlayState.players[unitIdx];
                            if (!defender.active && defender.phase != 3 && playerScores[defender.index] <= 0x384000 && !defender.canAct(false) && (!hasUserAssignment || defender.isPlayer)) {
                                if (defenderCount != blockableCount || playerScores[unitIdx] <= playerScores[defenderChoices[worstDefenderIdx]]) {
                                    if (defenderCount == blockableCount) {
                                        defenderChoices[worstDefenderIdx] = unitIdx;
                                        worstDefenderIdx = 0;
                                        for (int j = 1; j < defenderCount; j++) {
                                            if (playerScores[defenderChoices[j]] > playerScores[defenderChoices[worstDefenderIdx]]) {
                                                worstDefenderIdx = j;
                                            }
                                        }
                                    } else {
                                        if (worstDefenderIdx == -1 || playerScores[unitIdx] > playerScores[defenderChoices[worstDefenderIdx]]) {
                                            worstDefenderIdx = defenderCount;
                                        }
                                        defenderChoices[defenderCount++] = unitIdx;
                                    }
                                }
                            }
                        }
                        if (defenderCount != 0) {
                            for (int k = 0; k < blockableCount; k++) {
                                for (int i = 0; i < defenderCount; i++) {
                                    coverageCosts[k][i] = PlayState.players[blockerChoices[k]].distanceSqTo(defenderChoices[i]);
                                }
                            }
                            for (int i = 0; i < 4; i++) {
                                assignments[i] = i < defenderCount ? i : 4;
                            }
                            // swap pairs of assignments until no swap lowers the total distance
                            boolean sorted;
                            do {
                                sorted = true;
                                for (int i = 0; i < blockableCount; i++) {
                                    for (int j = i + 1; j < blockableCount; j++) {
                                        int swapCost = coverageCosts[i][assignments[j]] + coverageCosts[j][assignments[i]];
                                        int currentCost = coverageCosts[i][assignments[i]] + coverageCosts[j][assignments[j]];
                                        if (swapCost < currentCost) {
                                            int tmp = assignments[i];
                                            assignments[i] = assignments[j];
                                            assignments[j] = tmp;
                                            sorted = false;
                                        }
                                    }
                                }
                            } while (!sorted);
                            for (int i = 0; i < blockableCount; i++) {
                                if (assignments[i] != 4) {
                                    PlayState.playerOrder[blockerChoices[i] % 11] = defenderChoices[assignments[i]];
                                }
                            }
                        }
                    }
                    if (PlayState.playTicks == 0) {
                        PlayState.advanceClock((int) delta);
                    }
                    PlayState.assignPlayerSlots();
                    int formationTarget = PlayState.focusedPlayerIndex;
                    if (!GameMain.isValidIndex(formationTarget)) {
                        switch (RacerAi.mode) {
                            case 2:
                            case 4:
                            case 8:
                            case 64:
                            case 128:
                                formationTarget = RacerAi.targetIndex;
                                break;
                        }
                    }
                    int oldFormationIndex = formationIndex;
                    int targetSlot = formationTarget;
                    if (GameMain.isValidIndex(formationTarget)) {
                        int targetX = PlayState.players[targetSlot].position.x;
                        if (targetX <= -3776) {
                            formationIndex = 1;
                        } else if (targetX >= 3776) {
                            formationIndex = 0;
                        } else if (PlayState.snapO == 1 && (RacerAi.mode & 0x20) == 0) {
                            formationIndex = 2;
                        } else if ((PlayState.currentPlay.flags & 2) != 0) {
                            formationIndex = 3;
                        } else {
                            formationIndex = 4;
                        }
                    } else {
                        formationIndex = 255;
                    }
                    if (formationIndex != 255) {
                        int[][] currentFormation = formationOffsets[formationIndex];
                        int slotX = PlayState.players[formationTarget].position.x;
                        int slotZ = PlayState.players[formationTarget].position.z;
                        for (int s = 0; s != 10; s++) {
                            blockerStartPos[s][0] = slotX - PlayState.getTeamDirection() * currentFormation[s][0] * 192;
                            blockerStartPos[s][1] = slotZ - PlayState.getTeamDirection() * currentFormation[s][1] * 192;
                        }
                        if (oldFormationIndex == formationIndex && PlayState.players[targetSlot].side == PlayState.players[ballCarrier].side) {
                            int dispSlot = 0;
                            while (dispSlot != pendingPlayers.length && pendingPlayers[dispSlot] != -1) {
                                Unit dispUnit = PlayState.players[pendingPlayers[dispSlot]];
                                if (dispUnit.behavior.isIdle()) {
                                    for (int e = 0; e != 10; e++) {
                                        if (engagedPlayers[e] == null) {
                                            engagedPlayers[e] = dispUnit;
                                            break;
                                        }
                                    }
                                    int lastDisp = dispSlot;
                                    while (lastDisp + 1 != pendingPlayers.length && pendingPlayers[lastDisp + 1] != -1) {
                                        lastDisp++;
                                    }
                                    pendingPlayers[dispSlot] = -1;
                                    int tmp = pendingPlayers[dispSlot];
                                    pendingPlayers[dispSlot] = pendingPlayers[lastDisp];
                                    pendingPlayers[lastDisp] = tmp;
                                } else {
                                    dispSlot++;
                                }
                            }
                        } else {
                            ballCarrier = targetSlot;
                            int engIdx = -1;
                            int pendIdx = 0;
                            int fieldSlot = PlayState.players[targetSlot].side * 11;
                            int fieldEnd = fieldSlot + 11;
                            while (fieldSlot != fieldEnd) {
                                Unit fieldUnit = PlayState.players[fieldSlot];
                                if (fieldUnit.index != targetSlot) {
                                    engIdx++;
                                    if (fieldUnit.behavior.isIdle()) {
                                        engagedPlayers[engIdx] = fieldUnit;
                                        for (int e = 0; e != 10; e++) {
                                            scratchPoint.x = blockerStartPos[e][0];
                                            scratchPoint.y = blockerStartPos[e][1];
                                            blockScores[engIdx][e] = fieldUnit.distanceSqToPoint(scratchPoint);
                                        }
                                    } else {
                                        pendingPlayers[pendIdx++] = fieldUnit.index;
                                        engagedPlayers[engIdx] = null;
                                        for (int e = 0; e != 10; e++) {
                                            blockScores[engIdx][e] = 1611526157;
                                        }
                                    }
                                }
                                fieldSlot++;
                            }
                            while (pendIdx != pendingPlayers.length) {
                                pendingPlayers[pendIdx] = -1;
                                pendIdx++;
                            }
                            boolean engSorted;
                            do {
                                engSorted = true;
                                int e1 = 0;
                                while (e1 != 10) {
                                    if (engagedPlayers[e1] != null) {
                                        for (int e2 = e1 + 1; e2 < 10; e2++) {
                                            if (engagedPlayers[e2] != null && blockScores[e1][e1] > blockScores[e2][e1]) {
                                                Unit swapUnit = engagedPlayers[e1];
                                                engagedPlayers[e1] = engagedPlayers[e2];
                                                engagedPlayers[e2] = swapUnit;
                                                int[] tmp = blockScores[e1];
                                                blockScores[e1] = blockScores[e2];
                                                blockScores[e2] = tmp;
                                                engSorted = false;
                                            }
                                        }
                                    }
                                    e1++;
                                }
                            } while (!engSorted);
                        }
                        // move players into empty formation slots following the swap table
                        boolean swapDone;
                        do {
                            swapDone = true;
                            for (int s = 0; s != 10; s++) {
                                if (engagedPlayers[s] == null) {
                                    for (int s2 = 0; s2 != 4 && swapTable[formationIndex][s][s2] != 255; s2++) {
                                        if (engagedPlayers[swapTable[formationIndex][s][s2]] != null) {
                                            Unit swapTmp = engagedPlayers[s];
                                            engagedPlayers[s] = engagedPlayers[swapTable[formationIndex][s][s2]];
                                            engagedPlayers[swapTable[formationIndex][s][s2]] = swapTmp;
                                            swapDone = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        } while (!swapDone);
                        for (int s = 0; s != 10; s++) {
                            if (engagedPlayers[s] != null) {
                                engagedPlayers[s].behavior.setTarget(blockerStartPos[s][0], blockerStartPos[s][1], s);
                            }
                        }
                    }
                    PlayScreen.updateViewMode();
                    PlayScreen.update();
                    Effects.update();
                    if (needsDraw) {
                        drawFirstDownLine();
                        needsDraw = false;
                    }
                    if (!PlayState.isIdle()) {
                        if (PlayState.isSpecialPlay) {
                            PlayState.exitPlayMode();
                        }
                        PlayState.pendingPhase = 5;
                        saving = true;
                    }
                    if (!PlayState.isCameraLocked) {
                        switch (RacerAi.mode) {
                            case 2:
                                PlayState.setTimerLimit(50);
                                break;
                            case 128:
                            case 256:
                                PlayState.setTimerLimit(75);
                                break;
                            default:
                                PlayState.resetTimerLimit();
                                break;
                        }
                    }
                    if (PlayState.isKickoff) {
                        PlayState.setTimerLimit(25);
                    }
                    if (PlayState.isSpecialPlay) {
                        if (PlayState.delayTicks > 0) {
                            PlayState.delayTicks -= (int) delta;
                        } else if (PlayState.isSpecialPlay) {
                            PlayState.exitPlayMode();
                        }
                    }
                    int d = (int) delta;
                    if (PlayState.isKickoff) {
                        if (PlayState.delayTicks > 0 && PlayState.isIdle() && PlayState.activePlayerIndex != -1) {
                            if (PlayState.isPunt && (PlayState.puntDelay -= d) < 0) {
                                PlayState.delayTicks = 0;
                                PlayState.startPlay(false);
                                PlayScreen.closeMenu();
                            }
                            PlayState.delayTicks -= d;
                        } else {
                            PlayState.startPlay(false);
                        }
                    }
                }
                break;
            case 5:
                if (HudDisplay.inputActive && (HudDisplay.buttonBits & 0x1010) > 0 && PlayState.phaseTicks > 0 && PlayState.phaseTicks > 10) {
                    stateTimer = 10;
                }
                if (PlayState.phaseTicks == 0) {
                    resultShown = false;
                    formationIndex = -1;
                    ballCarrier = -1;
                    if (PlayState.statusCode != 4) {
                        SoundPlayer.play(28);
                    }
                    PlayScreen.hideAnimation();
                    PlayScreen.setStatsBoardsVisible(false);
                    PlayScreen.closeMenu();
                    stateTimer = -1;
                    PlayState.snapshotState();
                    PlayState.resetCountdown();
                    PlayState.freezeClock();
                    PlayScreen.updateScoreTexts();
                    PlayScreen.hideMessage();
                    switch (PlayState.statusCode) {
                        case 2:
                            if (PlayState.snapO == 1) {
                                if (GameMain.isValidIndex(PlayState.snapD)) {
                                    formatMessage(0xa9);
                                    formatMessage(0xad);
                                    PlayState.setMarker(PlayState.statusY);
                                    if (PlayState.snapPossession == PlayState.lastDirection) {
                                        PlayState.setMarker(-PlayState.snapFieldX);
                                    }
                                } else {
                                    formatMessage(0xc5);
                                    PlayState.snapPossession = PlayState.lastDirection ^ 1;
                                    if (PlayState.statusY > -1920) {
                                        PlayState.setMarker(-PlayState.statusY);
                                    } else if (PlayState.isPlayerLinePassed()) {
                                        PlayState.setMarker(PlayState.statusY);
                                    } else {
                                        PlayState.setMarker(0x780);
                                    }
                                    PlayState.clampMarker();
                                    HudDisplay.messageBuffer.append(ResourceLoader.spaceText);
                                    HudDisplay.messageBuffer.append(50 - Math.abs(PlayState.snapFieldX / 192));
                                    HudDisplay.messageBuffer.append(".");
                                }
                                PlayState.snapPhase = 3;
                                PlayState.snapPlayType = 0;
                                PlayState.clampMarker();
                                break;
                            }
                            if (GameMain.isValidIndex(PlayState.snapF)) {
                                formatMessage(0xad);
                                PlayState.snapPossession = PlayState.lastDirection ^ 1;
                                PlayState.snapPlayType = 0;
                                PlayState.setMarker(-PlayState.statusY);
                                PlayState.clampMarker();
                            }
                            // falls through
                        case 1:
                            PlayState.roundClock();
                            if (PlayState.snapO == 2) {
                                formatMessage(0xa0);
                                PlayState.snapPhase = 1;
                                PlayState.snapPossession = PlayState.lastDirection ^ 1;
                                PlayState.snapFieldZ = 0;
                                PlayState.setMarker(0xf00);
                                PlayState.clampMarker();
                                PlayState.clearDirty();
                            } else {
                                chooseCallout();
                                if (PlayState.statusCode != 2 || !GameMain.isValidIndex(PlayState.snapF)) {
                                    formatMessage(0xc7);
                                }
                                PlayState.snapPhase = 3;
                                PlayState.snapFieldZ = PlayState.statusX;
                                PlayState.setMarker(PlayState.statusY);
                                if (PlayState.snapO == 1) {
                                    if (GameSettings.userSide != PlayState.lastDirection) {
                                        PlayState.setMarker(-PlayState.snapFieldX);
                                    }
                                    PlayState.snapPlayType = 0;
                                    PlayState.clampMarker();
                                } else if (PlayState.snapK == 0 && PlayState.snapFieldX <= PlayState.snapFieldY) {
                                    formatMessage(0xac);
                                    PlayState.snapPlayType = 0;
                                    PlayState.clampMarker();
                                } else if (PlayState.snapK != 0 || PlayState.tickCounter()) {
                                    if (PlayState.snapK == 0) {
                                        formatMessage(0xab);
                                        PlayState.snapPossession ^= 1;
                                    }
                                    PlayState.snapPlayType = 0;
                                    if (PlayState.snapPossession != PlayState.lastDirection) {
                                        PlayState.setMarker(-PlayState.snapFieldX);
                                    }
                                    PlayState.clampMarker();
                                }
                            }
                            break;
                        case 3:
                            if (PlayState.snapO == 2) {
                                formatMessage(0xa0);
                                PlayState.snapPhase = 1;
                                PlayState.snapPossession = PlayState.lastDirection;
                                PlayState.snapPlayType = 0;
                                PlayState.snapFieldZ = 0;
                                PlayState.setMarker(0xf00);
                                PlayState.snapFieldY = 0;
                                PlayState.clearDirty();
                                break;
                            }
                            if (!PlayState.hasFocusedPlayer) {
                                formatMessage(0xc6);
                                PlayState.snapPossession = PlayState.lastDirection ^ 1;
                                PlayState.snapFieldZ = 0;
                                if (PlayState.statusY <= -9600) {
                                    PlayState.setMarker(0x1680);
                                } else {
                                    PlayState.setMarker(-PlayState.statusY);
                                }
                                PlayState.snapPlayType = 0;
                                PlayState.clampMarker();
                                PlayState.roundClock();
                                break;
                            }
                            chooseCallout();
                            PlayState.snapPhase = 3;
                            if (PlayState.isPassInFlight) {
                                formatMessage(0xb1);
                            } else {
                                formatMessage(0xae);
                            }
                            if (PlayState.snapO == 1) {
                                PlayState.roundClock();
                            }
                            PlayState.snapFieldZ = PlayState.statusX;
                            PlayState.setMarker(PlayState.statusY);
                            if (PlayState.snapO == 1) {
                                if (PlayState.snapPossession != PlayState.lastDirection) {
                                    PlayState.setMarker(-PlayState.snapFieldX);
                                }
                                PlayState.snapPlayType = 0;
                                PlayState.clampMarker();
                                break;
                            }
                            if (PlayState.snapK == 0 && PlayState.snapFieldX <= PlayState.snapFieldY) {
                                formatMessage(0xac);
                                PlayState.snapPlayType = 0;
                                PlayState.clampMarker();
                                break;
                            }
                            if (PlayState.snapK == 0 && !PlayState.tickCounter()) {
                                break;
                            }
                            if (PlayState.snapK == 0) {
                                formatMessage(0xab);
                                PlayState.snapPossession ^= 1;
                            }
                            PlayState.snapPlayType = 0;
                            if (PlayState.snapPossession != PlayState.lastDirection) {
                                PlayState.setMarker(-PlayState.snapFieldX);
                            }
                            PlayState.clampMarker();
                            PlayState.roundClock();
                            break;
                        case 4:
                            if (PlayState.snapO == 2) {
                                formatMessage(0x9f);
                                PlayState.snapBuffer[PlayState.snapPossession] += 2;
                                PlayState.snapPhase = 1;
                                PlayState.snapPlayType = 0;
                                PlayState.setMarker(0xf00);
                                PlayState.snapFieldY = 0;
                                PlayState.clearDirty();
                            } else {
                                if (PlayState.snapI != -1) {
                                    formatMessage(0xcc);
                                } else if (PlayState.snapD != -1) {
                                    formatMessage(0xce);
                                } else if (PlayState.snapE != -1) {
                                    formatMessage(0xcd);
                                } else if (PlayState.snapC != -1) {
                                    formatMessage(0xcb);
                                } else {
                                    formatMessage(0xca);
                                }
                                PlayState.snapBuffer[PlayState.snapPossession] += 6;
                                PlayState.snapPhase = 2;
                                PlayState.snapPlayType = 4;
                                PlayState.setMarker(-9216);
                                PlayState.clampMarker();
                            }
                            PlayState.snapFieldZ = 0;
                            PlayState.clearDirty();
                            PlayState.roundClock();
                            break;
                        case 5:
                            formatMessage(0xcf);
                            PlayState.snapPhase = 1;
                            PlayState.snapDirection = PlayState.snapPossession;
                            PlayState.snapBuffer[PlayState.snapPossession ^ 1] += 2;
                            PlayState.snapPlayType = 0;
                            PlayState.snapFieldZ = 0;
                            PlayState.setMarker(0x1680);
                            PlayState.snapFieldY = 0;
                            PlayState.roundClock();
                            PlayState.clearDirty();
                            break;
                        case 6:
                            formatMessage(0xa8);
                            if (PlayState.snapO == 2) {
                                formatMessage(0xa0);
                                PlayState.snapPhase = 1;
                                PlayState.snapPlayType = 0;
                                PlayState.snapFieldZ = 0;
                                PlayState.setMarker(0xf00);
                                PlayState.snapFieldY = 0;
                                PlayState.clearDirty();
                            } else {
                                PlayState.snapPhase = 3;
                                if (PlayState.snapB != -1) {
                                    formatMessage(0xaa);
                                }
                                if (PlayState.tickCounter()) {
                                    formatMessage(0xab);
                                    PlayState.snapPossession ^= 1;
                                    PlayState.snapPlayType = 0;
                                    PlayState.setMarker(-PlayState.snapFieldX);
                                    PlayState.clampMarker();
                                }
                            }
                            PlayState.roundClock();
                            break;
                        case 7:
                            if (PlayState.snapO == 2) {
                                formatMessage(0x9e);
                                PlayState.snapBuffer[PlayState.snapPossession]++;
                                PlayState.clearDirty();
                            } else {
                                formatMessage(0xc1);
                                PlayState.snapBuffer[PlayState.snapPossession] += 3;
                            }
                            PlayState.roundClock();
                            PlayState.snapPhase = 1;
                            PlayState.snapPlayType = 0;
                            PlayState.snapFieldZ = 0;
                            PlayState.setMarker(0xf00);
                            PlayState.snapFieldY = 0;
                            PlayState.clearDirty();
                            break;
                        case 8:
                            if (PlayState.snapO == 2) {
                                formatMessage(0xc3);
                                PlayState.snapPhase = 1;
                                PlayState.setMarker(0xf00);
                                PlayState.snapFieldY = 0;
                                PlayState.clearDirty();
                            } else {
                                formatMessage(0xc2);
                                PlayState.setMarker(-(1344 + PlayState.snapFieldX));
                                PlayState.clampMarker();
                                PlayState.clearDirty();
                                PlayState.snapPossession ^= 1;
                            }
                            PlayState.roundClock();
                            PlayState.snapPlayType = 0;
                            PlayState.snapFieldZ = 0;
                            break;
                        case 9:
                            formatMessage(0xc4);
                            if (PlayState.snapO == 1) {
                                PlayState.snapPossession = PlayState.lastDirection ^ 1;
                            }
                            PlayState.snapPlayType = 0;
                            PlayState.setMarker(0x1680);
                            PlayState.clampMarker();
                            PlayState.snapPhase = 3;
                            PlayState.roundClock();
                            break;
                    }
                    HudDisplay.messageBuffer.append("Press OK to continue");
                    PlayScreen.showMessage(-1);
                    if (!playStarted) {
                        PlayState.freezeClock();
                    }
                    GameMain.needsRedraw = true;
                } else if (PlayState.phaseTicks == 1) {
                    PlayState.restoreSnapshot();
                    BattleScreen.saveState();
                    GameSettings.apply();
                    saving = false;
                }
                PlayState.advanceClock((int) delta);
                RacerAi.update();
                PlayState.assignPlayerSlots();
                PlayScreen.updateViewMode();
                Effects.update();
                PlayScreen.update();
                if (stateTimer > 0 && PlayState.phaseTicks >= stateTimer) {
                    PlayScreen.hideMessage();
                    if (PlayState.snapO != 1) {
                        BattleScreen.applyDamageFeedback(PlayState.snapDelta);
                    }
                    PlayScreen.updateScoreTexts();
                    if ((GameSettings.quarter > 3 && GameSettings.scores[0] != GameSettings.scores[1]) || (GameSettings.clockMs == 0 && GameSettings.gameMode != 2)) {
                        PlayState.pendingPhase = 6;
                    } else {
                        PlayState.pendingPhase = 2;
                    }
                    PlayScreen.hideMessage();
                }
                break;
            case 6:
                if (HudDisplay.inputActive && PlayState.phaseTicks > 0 && !HudDisplay.softKeyPressed) {
                    if (finalWhistle) {
                        if ((HudDisplay.buttonBits & 0x20000) != 0) {
                            HudDisplay.clearPending();
                            PlayScreen.clearMessage();
                            stateTimer = 2;
                        } else if ((HudDisplay.buttonBits & 0x1000) != 0) {
                            HudDisplay.clearPending();
                            PlayScreen.clearMessage();
                            stateTimer = 3;
                        }
                    } else if (GameSettings.controlMode != 0) {
                        HudDisplay.clearPending();
                        stateTimer = 3;
                    } else if (PlayScreen.advanceSummary()) {
                        stateTimer = 1;
                    }
                }
                if (PlayState.phaseTicks == 0) {
                    PlayScreen.startSummary();
                    stateTimer = 0;
                    PlayState.setupCameraState();
                    if (GameSettings.quarter > 2) {
                        if (GameSettings.scores[0] > GameSettings.scores[1]) {
                            SoundPlayer.play(0x19);
                        } else if (GameSettings.scores[0] < GameSettings.scores[1]) {
                            SoundPlayer.play(0x17);
                        }
                    } else if (GameSettings.quarter == 1) {
                        SoundPlayer.play(0x1a);
                    }
                    GameMain.needsRedraw = true;
                }
                PlayScreen.update();
                if (PlayState.phaseTicks > 20 && stateTimer != 0 && !exitRequested) {
                    PlayScreen.rankingVisible = false;
                    HudDisplay.setSoftKey(1, 2);
                    switch (GameSettings.quarter) {
                        case 0:
                        case 2:
                            GameSettings.quarter++;
                            GameSettings.apply();
                            break;
                        case 1:
                            GameSettings.quarter++;
                            PlayState.setPossession(GameSettings.userTeam ^ 1);
                            PlayState.lastDirection = GameSettings.userSide ^ 1;
                            GameSettings.timeouts = 3;
                            GameSettings.gameMode = 1;
                            GameSettings.situation = 0;
                            PlayState.clampFieldX(0);
                            PlayState.setFieldPosX(0xf00);
                            PlayState.clearDirty();
                            GameSettings.apply();
                            break;
                        default:
                            if (GameSettings.scores[0] != GameSettings.scores[1]) {
                                gameEnding = true;
                            } else {
                                GameSettings.quarter++;
                                PlayState.setPossession(PlayState.randomBool() ? 0 : 1);
                                GameSettings.timeouts = 2;
                                GameSettings.gameMode = 1;
                                GameSettings.situation = 0;
                                PlayState.clampFieldX(0);
                                PlayState.setFieldPosX(0xf00);
                                PlayState.clearDirty();
                                GameSettings.apply();
                                ResourceLoader.fillText(0xb2, HudDisplay.messageBuffer);
                                PlayScreen.showMessage(60);
                                PlayScreen.updateScoreTexts();
                            }
                            break;
                    }
                    if (!gameEnding) {
                        PlayState.resetPlayClock();
                        PlayState.resetCountdown();
                    }
                    PlayScreen.updateScoreTexts();
                    if (gameEnding) {
                        if (!gameEndShown) {
                            int teamSlot = GameSettings.homeTeam;
                            int scoreIdx = 0;
                            if (GameSettings.scores[1] > GameSettings.scores[0]) {
                                teamSlot = GameSettings.awayTeam;
                                scoreIdx = 1;
                            }
                            HudDisplay.messageBuffer.setLength(0);
                            TextBuffer message = HudDisplay.messageBuffer;
                            TeamStats team = PlayCalculator.teams[teamSlot];
                            message.append(team.name);
                            HudDisplay.messageBuffer.append(" Win.| ");
                            HudDisplay.messageBuffer.append(GameSettings.scores[scoreIdx]);
                            HudDisplay.messageBuffer.append(" - ");
                            HudDisplay.messageBuffer.append(GameSettings.scores[scoreIdx ^ 1]);
                            PlayScreen.showMessage(-1);
                            stateTimer = 0;
                            gameEndShown = true;
                        } else if (GameSettings.controlMode == 0 && !finalWhistle) {
                            ResourceLoader.fillText(0xe1, HudDisplay.messageBuffer);
                            PlayScreen.showPersistentMessage(-1);
                            stateTimer = 0;
                            finalWhistle = true;
                        } else if (!finalWhistle || stateTimer != 2) {
                            if (stateTimer == 3) {
                                exitRequested = true;
                            }
                        } else {
                            GameSettings.clear();
                            PlayState.resetState();
                            resetState();
                            PlayState.startNewPlay();
                            RacerAi.reset();
                            PlayScreen.resetHud();
                            for (short i = 0; i < 22; i = (short) (i + 1)) {
                                PlayState.players[i].reset(i);
                            }
                            tickCount = 0;
                            elapsedTime = 0;
                            frameCount = 0;
                            BattleScreen.saveState();
                            GameSettings.apply();
                            GameSettings.setFlag(98304, true);
                        }
                    } else {
                        PlayState.pendingPhase = 2;
                    }
                    GameSettings.apply();
                }
                break;
        }
        PlayState.tickPlayClock();
        if (exitRequested) {
            PlayCalculator.finishMatch();
        }
    }

    static final void render(GraphicsWrapper canvas) {
        canvas.translate(PlayScreen.viewRect.x, PlayScreen.viewRect.y);
        PlayScreen.drawField(canvas, 160 + PlayScreen.getScrollOffsetX(), 360 + PlayScreen.getScrollOffsetY());
        Effects.draw(canvas);
        canvas.clip(0, 0, PlayScreen.viewRect.width, PlayScreen.viewRect.height);
        PlayScreen.drawStatsBoards(canvas);
        PlayScreen.drawPowerMeter(canvas);
        canvas.translate(-PlayScreen.viewRect.x, -PlayScreen.viewRect.y);
        if (PlayScreen.nameTagVisible) {
            PlayScreen.drawNameTag(canvas);
        }
        if (PlayState.phaseTicks > 0 && (GameSettings.gameMode != 1 || (GameSettings.gameMode == 1 && GameSettings.userSide == 1))) {
            if (PlayState.playPhase == 2) {
                BattleScreen.paint(canvas, false);
            } else if (PlayState.playPhase == 3) {
                if (HudDisplay.keyCode == HudDisplay.buttonBits) {
                    HudDisplay.clearPending();
                }
                if (keyToggle) {
                    BattleScreen.paint(canvas, true);
                }
            }
        }
        if (PlayState.isSpecialPlay) {
            PlayScreen.drawPowerBar(canvas);
        }
        PlayScreen.drawMenu(canvas);
        if (PlayScreen.messageShown) {
            canvas.clip(PlayScreen.viewRect.x, PlayScreen.viewRect.y, PlayScreen.viewRect.width, PlayScreen.viewRect.height);
            HudDisplay.drawTextBox(canvas, 0xffffff, 17, true);
        }
        if (PlayScreen.rankingVisible) {
            HudDisplay.clearButton(1);
            PlayScreen.drawSummary(canvas);
        }
        if (saving && PlayState.playPhase == 5) {
            HudDisplay.drawRect(canvas, saveBox, 0, true);
            HudDisplay.drawRect(canvas, saveBox, 0x273c77, false);
            ResourceLoader.buffer.setLength(0);
            ResourceLoader.buffer.append("Saving...");
            HudDisplay.drawText(canvas, PlayState.fontMain, 0xffffff, ResourceLoader.buffer, saveBox, 17);
        }
    }

    static int getFrameCount() {
        return frameCount;
    }

    static void releaseResources() {
        Effects.release();
        if (PlayState.players != null) {
            for (int i = 0; i < 22; i++) {
                if (!(PlayState.players[i] == null || PlayState.players[i].sprite == null || PlayState.players[i].sprite.animation == null)) {
                    PlayState.players[i].sprite.animation.frame = null;
                }
                if (PlayState.players[i] != null) {
                    PlayState.players[i].sprite = null;
                }
            }
        }
        RacerAi.release();
        ImageCache.clearCache();
        PlayScreen.clearFrameArray();
        GameEngine.yieldFrame();
    }

    static boolean loadResources() {
        if (GameMain.tryLoadStep()) {
            try {
                resetState();
                stateTimer = 0;
                playResult = 0;
                frameCount = 0;
                elapsedTime = 0;
                tickCount = 0;
                pauseRequested = false;
                needsDraw = false;
                playStarted = false;
                exitRequested = false;
                defensePlay = null;
                offensePlay = null;
                GameEngine.yieldFrame();
            } catch (Exception e) {
                System.err.println("Loading error: playScreen.java Line: 570");
                GameMain.failLoadStep();
            }
        }
        if (GameMain.tryLoadStep()) {
            try {
                GameMain.screenLayer.set(0, 0, PlayScreen.viewRect.width, PlayScreen.viewRect.height);
                Effects.draw(GameMain.screenLayer);
                GameEngine.yieldFrame();
            } catch (Exception e2) {
                System.err.println("Loading error: playScreen.java Line: 586");
                GameMain.failLoadStep();
            }
        }
        ImageCache.initCache();
        if (GameMain.tryLoadStep()) {
            try {
                ImageCache.clearCache();
                GameEngine.yieldFrame();
            } catch (Exception e3) {
                System.err.println("Loading error: playScreen.java Line: 601");
                GameMain.failLoadStep();
            }
        }
        ImageCache.loadPalettes();
        ImageCache.preloadImages(0, 0);
        ImageCache.preloadImages(0, 1);
        PlayScreen.loadFrameArray();
        if (GameMain.tryLoadStep()) {
            try {
                PlayState.restoreOrStartPlay();
                GameEngine.yieldFrame();
            } catch (Exception e4) {
                System.err.println("Loading error: playScreen.java Line: 625");
                GameMain.failLoadStep();
            }
        }
        if (GameMain.tryLoadStep()) {
            try {
                for (int i = 0; i < 22; i++) {
                    PlayState.players[i].reset((short) i);
                }
                GameEngine.yieldFrame();
            } catch (Exception e5) {
                System.err.println("Loading error: playScreen.java Line: 635");
                GameMain.failLoadStep();
            }
        }
        if (GameMain.tryLoadStep()) {
            try {
                RacerAi.setup();
                GameEngine.yieldFrame();
            } catch (Exception e6) {
                System.err.println("Loading error: playScreen.java Line: 639");
                GameMain.failLoadStep();
            }
        }
        PlayScreen.initContextMenu();
        if (GameMain.tryLoadStep()) {
            try {
                PlayScreen.resetCamera();
                GameEngine.yieldFrame();
            } catch (Exception e7) {
                System.err.println("Loading error: playScreen.java Line: 645");
                GameMain.failLoadStep();
            }
        }
        if (GameMain.tryLoadStep()) {
            try {
                BattleScreen.initLayout(23);
                GameEngine.yieldFrame();
            } catch (Exception e8) {
                System.err.println("Loading error: playScreen.java Line: 691");
                GameMain.failLoadStep();
            }
        }
        if (GameMain.tryLoadStep()) {
            try {
                saveBox.set(PlayScreen.viewRect.x + 5, (PlayScreen.viewRect.bottom - GameMain.backgroundTexture.getHeight()) - 3, PlayScreen.viewRect.width - 10, GameMain.backgroundTexture.getHeight());
                tickCount = 0;
                elapsedTime = 0;
                frameCount = 0;
                GameEngine.yieldFrame();
            } catch (Exception e9) {
                System.err.println("Loading error: playScreen.java Line: 703");
                GameMain.failLoadStep();
            }
        }
        return true;
    }

    private static final void chooseCallout() {
        int yardDiff = (GameSettings.focusY - GameSettings.originX) / 192 - (PlayState.statusY - GameSettings.originX) / 192;
        if (PlayState.snapK == 0) {
            if (PlayState.snapA != -1) {
                if (PlayState.snapC == -1) {
                    return;
                }
                if (yardDiff > 0) {
                    formatMessage(0xa2);
                    return;
                } else if (yardDiff < 0) {
                    formatMessage(0xa4);
                    return;
                } else {
                    formatMessage(0xa3);
                    return;
                }
            } else if (PlayState.snapE != -1) {
                if (PlayState.players[PlayState.snapE].side == PlayState.getBallCarrier().side) {
                    formatMessage(0xd0);
                } else {
                    formatMessage(0xb3);
                }
            } else if (yardDiff > 0) {
                formatMessage(0xa5);
            } else if (yardDiff < 0) {
                formatMessage(0xa7);
            } else {
                formatMessage(0xa6);
            }
        } else if (PlayState.snapD != -1) {
            formatMessage(0xa9);
            if (PlayState.snapG != -1) {
                formatMessage(0xb0);
            }
        } else if (PlayState.snapC != -1) {
            formatMessage(0xaf);
        } else if (PlayState.snapF == -1 || PlayState.statusCode == 2) {
            if (PlayState.snapE != -1) {
                return;
            }
        } else {
            formatMessage(0xb3);
        }
    }

    // Appends a text resource to the message buffer, expanding '#' placeholders.
    private static void formatMessage(int messageId) {
        int skipSpace = 0;
        TextBuffer src = ResourceLoader.loadString(messageId);
        TextBuffer dest = HudDisplay.messageBuffer;
        int start = dest.length();
        int i = 0;
        int length = src.length();
        while (i < length) {
            if (src.charAt(i) == '#') {
                i++;
                switch (src.charAt(i)) {
                    case 'I':
                        int yard = 50 - Math.abs(PlayState.players[PlayState.snapA].position.z / 192);
                        if (yard <= 0) {
                            yard = 1;
                        }
                        dest.append(yard);
                        break;
                    case 'b':
                        dest.append(PlayState.players[PlayState.snapB].unitType.getName());
                        break;
                    case 'c':
                        if (PlayState.hasFocusedPlayer) {
                            dest.append(PlayState.players[PlayState.focusedPlayerIndex].unitType.getName());
                            if (PlayState.snapK != 0 || (PlayState.snapO == 1 && PlayState.players[PlayState.snapE].side == PlayState.players[PlayState.focusedPlayerIndex].side)) {
                                appendTeamName(dest, PlayState.players[PlayState.focusedPlayerIndex].side);
                                break;
                            }
                        }
                        break;
                    case 'd':
                        if (PlayState.snapPlayType != 4) {
                            if (PlayState.snapPlayType != 0) {
                                if (PlayState.snapPlayType != 1) {
                                    if (PlayState.snapPlayType != 2) {
                                        dest.append("4th down");
                                        break;
                                    } else {
                                        dest.append("3rd down");
                                        break;
                                    }
                                } else {
                                    dest.append("2nd down");
                                    break;
                                }
                            } else {
                                dest.append("1st down");
                                break;
                            }
                        } else {
                            dest.append("Touchdown");
                            break;
                        }
                    case 'f':
                        i++;
                        switch (src.charAt(i)) {
                            case 'g':
                                dest.append(67 + (GameSettings.focusY / 192));
                                break;
                            case 's':
                                dest.append(50 - Math.abs(PlayState.snapL / 192));
                                break;
                            case 'u':
                                if (GameMain.isValidIndex(PlayState.snapD)) {
                                    dest.append(PlayState.players[PlayState.snapD].unitType.getName());
                                    appendTeamName(dest, PlayState.players[PlayState.snapD].side);
                                    break;
                                }
                                break;
                            default:
                                dest.append(unknownLabel);
                                break;
                        }
                        break;
                    case 'g':
                        int yardDiff = (GameSettings.focusY - GameSettings.originX) / 192 - (PlayState.statusY - GameSettings.originX) / 192;
                        if (PlayState.snapO == 1 || PlayState.snapF != -1) {
                            int playerPct = 50 + (PlayState.statusY / 192);
                            if (playerPct < 0) {
                                playerPct = 0;
                            }
                            if (playerPct > 100) {
                                playerPct = 100;
                            }
                            int opponentPct = 50 + (PlayState.statusX / 192);
                            if (opponentPct < 0) {
                                opponentPct = 0;
                            }
                            if (opponentPct > 100) {
                                opponentPct = 100;
                            }
                            yardDiff = playerPct - opponentPct;
                        }
                        if (src.charAt(i + 1) != 'n') {
                            yardDiff = Math.abs(yardDiff);
                        }
                        dest.append(yardDiff);
                        break;
                    case 'i':
                        i++;
                        switch (src.charAt(i)) {
                            case 'd':
                                dest.append(PlayState.players[PlayState.snapC].unitType.getName());
                                break;
                            case 'n':
                                if (GameMain.isValidIndex(PlayState.snapA)) {
                                    dest.append(PlayState.players[PlayState.snapA].unitType.getName());
                                    break;
                                }
                                break;
                        }
                        break;
                    case 'k':
                        if (GameMain.isValidIndex(PlayState.snapE)) {
                            dest.append(PlayState.players[PlayState.snapE].unitType.getName());
                            break;
                        }
                        break;
                    case 'n':
                    case 'p':
                        break;
                    case 'r':
                        i++;
                        switch (src.charAt(i)) {
                            case 'e':
                                if (GameMain.isValidIndex(PlayState.snapG)) {
                                    dest.append(PlayState.players[PlayState.snapG].unitType.getName());
                                    appendTeamName(dest, PlayState.players[PlayState.snapG].side);
                                    break;
                                }
                                break;
                            case 's':
                                dest.append(50 - Math.abs(PlayState.snapM / 192));
                                break;
                            default:
                                dest.append(unknownLabel);
                                break;
                        }
                        break;
                    case 's':
                        dest.append(50 - Math.abs(PlayState.statusY / 192));
                        break;
                    case 't':
                        skipSpace = 1;
                        if (GameMain.isValidIndex(PlayState.snapH)) {
                            dest.append(PlayState.players[PlayState.snapH].unitType.getName());
                            skipSpace = 0;
                        }
                        if (PlayState.snapK != 0 && GameMain.isValidIndex(PlayState.snapH)) {
                            appendTeamName(dest, PlayState.players[PlayState.snapH].side);
                            skipSpace = 0;
                            break;
                        }
                        break;
                    default:
                        dest.append(unknownLabel);
                        break;
                }
                // skip to just past the closing '#'
                while (src.charAt(i) != '\u0000') {
                    char character = src.charAt(i);
                    i++;
                    if (character == '#') {
                        break;
                    }
                }
            } else {
                int len = dest.length();
                dest.setLength(len + 1);
                dest.setCharAt(len, src.charAt(i));
                i++;
            }
        }
        if (skipSpace == 0) {
            dest.append(ResourceLoader.spaceText);
        } else {
            dest.setLength(start);
        }
    }

    private static void drawFirstDownLine() {
        if (GameSettings.gameMode != 1 && (offensePlay.flags & 2) != 0) {
            PlayState.randomRange(-4128, 4128);
            PlayState.randomRange(GameSettings.focusY - 13440, GameSettings.focusY - 3840);
        }
    }

    private static void appendTeamName(TextBuffer buffer, int side) {
        buffer.append(ResourceLoader.spaceText);
        if (side == 0) {
            buffer.append(GameSettings.activeSlot.name);
        } else {
            buffer.append(GameSettings.opposingSlot.name);
        }
    }

    static final void disengage(int slot) {
        for (int i = 0; i != pendingPlayers.length; i++) {
            if (pendingPlayers[i] == -1) {
                pendingPlayers[i] = engagedPlayers[slot].index;
                break;
            }
        }
        engagedPlayers[slot] = null;
    }
}
