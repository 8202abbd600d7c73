package unnamed;

public final class PlayScreen2 {
    private static long lastTickTime = 0;
    private static long currentTickTime = 0;
    private static boolean diagramShown = false;
    private static boolean resultShown = false;
    private static boolean saving = false;
    private static Rect saveBox = new Rect();
    private static int tickCount;
    private static int elapsedTime;
    static int frameCount;
    static boolean exitRequested;
    static boolean timeoutCalled;
    private static boolean spotRollDue;
    private static boolean snapRequested;
    private static int playResult;
    private static int stateTimer;
    static EntityDef userPlay;
    static EntityDef opponentPlay;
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
    private static Unit[] escorts = new Unit[10];
    private static int[] pendingPlayers = new int[10];
    private static int formationIndex;
    private static int ballCarrier;
    private static int[][] escortSpots = new int[10][2];
    private static int[][] spotDistances = new int[10][10];
    private static Point scratchPoint = new Point();

    private static void resetState() {
        tickCount = 0;
        elapsedTime = 0;
        frameCount = 0;
        exitRequested = false;
        timeoutCalled = false;
        spotRollDue = false;
        snapRequested = false;
        playResult = 0;
        stateTimer = 0;
        userPlay = null;
        opponentPlay = null;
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
                    if ((HudDisplay.buttonBits & 0x40000) != 0 && !timeoutCalled && GameSettings.timeouts != 0 && GameSettings.playType != 1) {
                        GameSettings.timeouts--;
                        timeoutCalled = true;
                        PlayState.resetCountdown();
                        PlayState.roundClock();
                        spotRollDue = false;
                        PlayScreen.updateScoreTexts();
                        ResourceLoader.fillText(0xb2, HudDisplay.messageBuffer);
                        PlayScreen.showMessage(60);
                    } else {
                        BattleScreen.onKey(HudDisplay.buttonBits);
                    }
                }
                if (PlayState.phaseTicks == 0) {
                    if (GameSettings.playType != 1) {
                        PlayState.snapSide = GameSettings.offenseSide;
                    } else {
                        PlayState.snapSide = GameSettings.offenseSide;
                    }
                    PlayState.clearStatus();
                    PlayState.setBallCarrier(-1);
                    PlayState.setActivePlayer(-1);
                    RacerAi.position.x = GameSettings.ballSpotX;
                    RacerAi.position.y = 0;
                    RacerAi.position.z = GameSettings.scrimmageLine;
                    RacerAi.setMode(0x200);
                    if (GameSettings.playType == 1 && PlayState.snapSide == 0) {
                        opponentPlay = BattleScreen.chooseOpponentMove(0);
                        userPlay = BattleScreen.chooseKickoff();
                        PlayState.pendingPhase = 3;
                        PlayState.formationSlots[0] = userPlay;
                        PlayState.formationSlots[1] = opponentPlay;
                        GameSettings.apply();
                        break;
                    } else {
                        PlayScreen.setReceiverIconsVisible(false);
                        PlayScreen.setStatsPanelsActive(false);
                        PlayState.resetAllPlayers();
                        BattleScreen.resetState();
                        if (GameSettings.playType != 1 && !timeoutCalled) {
                            PlayState.startPlayClock();
                        }
                        GameMain.needsRedraw = true;
                    }
                }
                PlayState.advanceClock((int) delta);
                if (PlayState.twoMinuteWarned) {
                    PlayState.twoMinuteWarned = false;
                    PlayState.resetCountdown();
                    PlayState.roundClock();
                    ResourceLoader.fillText(0xb4, HudDisplay.messageBuffer);
                    PlayScreen.showMessage(60);
                }
                if (GameSettings.clockMs == 0 && GameSettings.playType != 2) {
                    PlayScreen.setStatsPanelsActive(true);
                    MotionVector statsOffset = PlayScreen.awayStatsPanel.header.position;
                    PlayScreen.homeStatsPanel.header.position.x = -19200;
                    statsOffset.x = -19200;
                    PlayState.pendingPhase = 6;
                    break;
                } else if (BattleScreen.update()) {
                    userPlay = BattleScreen.currentMove();
                    PlayState.formationSlots[0] = userPlay;
                    opponentPlay = BattleScreen.chooseOpponentMove(userPlay.kind);
                    PlayState.formationSlots[1] = opponentPlay;
                    PlayScreen.setStatsPanelsActive(true);
                    timeoutCalled = false;
                    PlayState.pendingPhase = 3;
                    if (GameSettings.playType != 1) {
                        HudDisplay.setSoftKey(0x88, 4);
                        diagramShown = false;
                    }
                }
                PlayScreen.updateViewMode();
                PlayScreen.update();
                break;
            case 3:
                if (!diagramShown && HudDisplay.softKeyPressed && HudDisplay.pressedSoftKey == 0x88) {
                    diagramShown = true;
                    HudDisplay.clearButton(0x88);
                    HudDisplay.setSoftKey(0x2f, 4);
                }
                if (diagramShown && HudDisplay.softKeyPressed && HudDisplay.pressedSoftKey == 0x2f) {
                    diagramShown = false;
                    HudDisplay.clearButton(0x2f);
                    HudDisplay.setSoftKey(0x88, 4);
                }
                if (HudDisplay.inputActive) {
                    PlayScreen.hideMessage();
                }
                if (HudDisplay.inputActive && PlayState.phaseTicks > 0) {
                    if (GameSettings.playType == 1 && PlayState.phaseTicks == 1) {
                        PlayState.hideLines();
                    }
                    if ((HudDisplay.buttonBits & 0x40000) != 0 && !timeoutCalled && GameSettings.timeouts != 0 && (GameSettings.playType != 1 || PlayState.snapSide == 0) && !snapRequested) {
                        GameSettings.timeouts--;
                        timeoutCalled = true;
                        PlayState.pendingPhase = 2;
                        PlayState.resetCountdown();
                        PlayState.roundClock();
                        spotRollDue = false;
                        PlayScreen.updateScoreTexts();
                        ResourceLoader.fillText(0xb2, HudDisplay.messageBuffer);
                        PlayScreen.showMessage(60);
                        PlayScreen.updateScoreTexts();
                        HudDisplay.clearButton(0x88);
                    }
                    snapRequested = (HudDisplay.buttonBits & 0x1010) != 0;
                    if ((HudDisplay.buttonBits & 0x1ef0f) != 0 && PlayState.isValidPlayer() && PlayState.getActivePlayer().isSteerable()) {
                        if (PlayState.isFirstPlay) {
                            PlayState.isFirstPlay = false;
                            PlayState.getActivePlayer().aiControlled = false;
                            PlayState.getActivePlayer().behavior.state = 1;
                        }
                        PlayState.getActivePlayer().handleInput(HudDisplay.directionKeys);
                    }
                }
                if (PlayState.phaseTicks == 0) {
                    PlayScreen.resetMenuTicks();
                    HudDisplay.clearPending();
                    snapRequested = false;
                    stateTimer = frameCount + 40;
                    PlayState.hasPendingPlay = false;
                    if (GameSettings.playType != 1) {
                        PlayState.snapSide = GameSettings.offenseSide;
                    } else {
                        PlayState.snapSide = GameSettings.offenseSide;
                    }
                    PlayState.resetPlayStats();
                    PlayState.playType = GameSettings.playType;
                    if (GameSettings.offenseSide == 1) {
                        playResult = PlayState.setupFormation(opponentPlay, userPlay);
                    } else {
                        playResult = PlayState.setupFormation(userPlay, opponentPlay);
                    }
                    RacerAi.cancelAction();
                    if (GameSettings.playType == 1) {
                        RacerAi.setMode(0x20);
                        RacerAi.update();
                        if (PlayState.snapSide == 0) {
                            spotRollDue = true;
                        }
                    }
                    if ((userPlay.flags & 2) != 0) {
                        spotRollDue = true;
                    }
                    if ((userPlay.flags & 4) != 0) {
                        spotRollDue = true;
                    }
                    if (GameSettings.offenseSide == 1 && GameSettings.playType != 1) {
                        PlayState.setActivePlayer(3);
                    } else if (GameSettings.playType != 1) {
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
                if (GameSettings.clockMs == 0 && GameSettings.playType != 2) {
                    PlayState.pendingPhase = 6;
                } else if (PlayState.twoMinuteWarned) {
                    PlayState.twoMinuteWarned = false;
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
                    if (spotRollDue) {
                        rollUnusedSpot();
                        spotRollDue = false;
                    }
                    if (GameSettings.playType == 1) {
                        if (GameSettings.offenseSide == 0 && frameCount > stateTimer) {
                            snapRequested = true;
                        }
                    } else if (GameSettings.offenseSide == 1 && frameCount > stateTimer) {
                        snapRequested = true;
                    }
                    if (snapRequested && !spotRollDue) {
                        PlayState.pendingPhase = 4;
                        HudDisplay.clearButton(0x88);
                        HudDisplay.clearButton(0x2f);
                        HudDisplay.setSoftKey(1, 2);
                    }
                }
                break;
            case 4:
                if (PlayState.pickingReceiver && HudDisplay.softKeyPressed && HudDisplay.pressedSoftKey == 13) {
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
                                PlayState.getActivePlayer().aiControlled = false;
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
                                PlayState.getActivePlayer().aiControlled = false;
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
                        int playerSlot = GameSettings.offenseSide == 1 ? 11 : 0;
                        boolean isFarFromBall = false;
                        if (PlayState.players[playerSlot].position.z - GameSettings.scrimmageLine > 512) {
                            isFarFromBall = true;
                        }
                        if (GameSettings.playType != 1) {
                            if (isFarFromBall) {
                                RacerAi.snapTo(playerSlot);
                            } else {
                                RacerAi.setMode(0);
                                PlayState.setBallCarrier(playerSlot);
                            }
                        }
                        if ((playResult & 1) != 0) {
                            PlayScreen.setReceiverIconsVisible(true);
                        }
                        if (GameSettings.playType == 3 && PlayState.isIdle()) {
                            PlayState.clockRunning = true;
                        }
                        timeoutCalled = false;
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
                    int targetIndex = PlayState.ballCarrierIndex;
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
                    int teamStart = GameSettings.offenseSide * 11;
                    int oppStart = (GameSettings.offenseSide ^ 1) * 11;
                    boolean hasUserAssignment = false;
                    if (PlayState.isPlayActive && GameSettings.offenseSide == 1 && PlayState.isValidPlayer() && playerScores[PlayState.activePlayerIndex] < 0x384000 && GameSettings.scrimmageLine - PlayState.getActivePlayer().position.z < 576) {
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
                            if (!defender.active && defender.phase != 3 && playerScores[defender.index] <= 0x384000 && !defender.canAct(false) && (!hasUserAssignment || defender.aiControlled)) {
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
                    int formationTarget = PlayState.ballCarrierIndex;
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
                        } else if (PlayState.playType == 1 && (RacerAi.mode & 0x20) == 0) {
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
                            escortSpots[s][0] = slotX - PlayState.getTeamDirection() * currentFormation[s][0] * 192;
                            escortSpots[s][1] = slotZ - PlayState.getTeamDirection() * currentFormation[s][1] * 192;
                        }
                        if (oldFormationIndex == formationIndex && PlayState.players[targetSlot].side == PlayState.players[ballCarrier].side) {
                            int dispSlot = 0;
                            while (dispSlot != pendingPlayers.length && pendingPlayers[dispSlot] != -1) {
                                Unit dispUnit = PlayState.players[pendingPlayers[dispSlot]];
                                if (dispUnit.behavior.isIdle()) {
                                    for (int e = 0; e != 10; e++) {
                                        if (escorts[e] == null) {
                                            escorts[e] = dispUnit;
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
                                        escorts[engIdx] = fieldUnit;
                                        for (int e = 0; e != 10; e++) {
                                            scratchPoint.x = escortSpots[e][0];
                                            scratchPoint.y = escortSpots[e][1];
                                            spotDistances[engIdx][e] = fieldUnit.distanceSqToPoint(scratchPoint);
                                        }
                                    } else {
                                        pendingPlayers[pendIdx++] = fieldUnit.index;
                                        escorts[engIdx] = null;
                                        for (int e = 0; e != 10; e++) {
                                            spotDistances[engIdx][e] = 1611526157;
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
                                    if (escorts[e1] != null) {
                                        for (int e2 = e1 + 1; e2 < 10; e2++) {
                                            if (escorts[e2] != null && spotDistances[e1][e1] > spotDistances[e2][e1]) {
                                                Unit swapUnit = escorts[e1];
                                                escorts[e1] = escorts[e2];
                                                escorts[e2] = swapUnit;
                                                int[] tmp = spotDistances[e1];
                                                spotDistances[e1] = spotDistances[e2];
                                                spotDistances[e2] = tmp;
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
                                if (escorts[s] == null) {
                                    for (int s2 = 0; s2 != 4 && swapTable[formationIndex][s][s2] != 255; s2++) {
                                        if (escorts[swapTable[formationIndex][s][s2]] != null) {
                                            Unit swapTmp = escorts[s];
                                            escorts[s] = escorts[swapTable[formationIndex][s][s2]];
                                            escorts[swapTable[formationIndex][s][s2]] = swapTmp;
                                            swapDone = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        } while (!swapDone);
                        for (int s = 0; s != 10; s++) {
                            if (escorts[s] != null) {
                                escorts[s].behavior.setTarget(escortSpots[s][0], escortSpots[s][1], s);
                            }
                        }
                    }
                    PlayScreen.updateViewMode();
                    PlayScreen.update();
                    Effects.update();
                    if (spotRollDue) {
                        rollUnusedSpot();
                        spotRollDue = false;
                    }
                    if (!PlayState.isIdle()) {
                        if (PlayState.pickingReceiver) {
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
                    if (PlayState.pickingDefender) {
                        PlayState.setTimerLimit(25);
                    }
                    if (PlayState.pickingReceiver) {
                        if (PlayState.delayTicks > 0) {
                            PlayState.delayTicks -= (int) delta;
                        } else if (PlayState.pickingReceiver) {
                            PlayState.exitPlayMode();
                        }
                    }
                    int d = (int) delta;
                    if (PlayState.pickingDefender) {
                        if (PlayState.delayTicks > 0 && PlayState.isIdle() && PlayState.activePlayerIndex != -1) {
                            if (PlayState.defenderConfirmed && (PlayState.confirmDelay -= d) < 0) {
                                PlayState.delayTicks = 0;
                                PlayState.setPickingDefender(false);
                                PlayScreen.closeMenu();
                            }
                            PlayState.delayTicks -= d;
                        } else {
                            PlayState.setPickingDefender(false);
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
                    PlayScreen.hideTargetMarker();
                    PlayScreen.setReceiverIconsVisible(false);
                    PlayScreen.closeMenu();
                    stateTimer = -1;
                    PlayState.snapshotState();
                    PlayState.resetCountdown();
                    PlayState.startPlayClock();
                    PlayScreen.updateScoreTexts();
                    PlayScreen.hideMessage();
                    switch (PlayState.statusCode) {
                        case 2:
                            if (PlayState.playType == 1) {
                                if (GameMain.isValidIndex(PlayState.fumblerIndex)) {
                                    formatMessage(0xa9);
                                    formatMessage(0xad);
                                    PlayState.setMarker(PlayState.statusY);
                                    if (PlayState.snapPossession == PlayState.snapSide) {
                                        PlayState.setMarker(-PlayState.snapFieldX);
                                    }
                                } else {
                                    formatMessage(0xc5);
                                    PlayState.snapPossession = PlayState.snapSide ^ 1;
                                    if (PlayState.statusY > -1920) {
                                        PlayState.setMarker(-PlayState.statusY);
                                    } else if (PlayState.isOnsideKick()) {
                                        PlayState.setMarker(PlayState.statusY);
                                    } else {
                                        PlayState.setMarker(0x780);
                                    }
                                    PlayState.clampMarker();
                                    HudDisplay.messageBuffer.append(ResourceLoader.spaceText);
                                    HudDisplay.messageBuffer.append(50 - Math.abs(PlayState.snapFieldX / 192));
                                    HudDisplay.messageBuffer.append(".");
                                }
                                PlayState.snapPlayType = 3;
                                PlayState.snapDown = 0;
                                PlayState.clampMarker();
                                break;
                            }
                            if (GameMain.isValidIndex(PlayState.punterIndex)) {
                                formatMessage(0xad);
                                PlayState.snapPossession = PlayState.snapSide ^ 1;
                                PlayState.snapDown = 0;
                                PlayState.setMarker(-PlayState.statusY);
                                PlayState.clampMarker();
                            }
                            // falls through
                        case 1:
                            PlayState.roundClock();
                            if (PlayState.playType == 2) {
                                formatMessage(0xa0);
                                PlayState.snapPlayType = 1;
                                PlayState.snapPossession = PlayState.snapSide ^ 1;
                                PlayState.snapFieldZ = 0;
                                PlayState.setMarker(0xf00);
                                PlayState.clampMarker();
                                PlayState.hideLines();
                            } else {
                                chooseCallout();
                                if (PlayState.statusCode != 2 || !GameMain.isValidIndex(PlayState.punterIndex)) {
                                    formatMessage(0xc7);
                                }
                                PlayState.snapPlayType = 3;
                                PlayState.snapFieldZ = PlayState.statusX;
                                PlayState.setMarker(PlayState.statusY);
                                if (PlayState.playType == 1) {
                                    if (GameSettings.offenseSide != PlayState.snapSide) {
                                        PlayState.setMarker(-PlayState.snapFieldX);
                                    }
                                    PlayState.snapDown = 0;
                                    PlayState.clampMarker();
                                } else if (PlayState.possessionChanges == 0 && PlayState.snapFieldX <= PlayState.snapFieldY) {
                                    formatMessage(0xac);
                                    PlayState.snapDown = 0;
                                    PlayState.clampMarker();
                                } else if (PlayState.possessionChanges != 0 || PlayState.nextDown()) {
                                    if (PlayState.possessionChanges == 0) {
                                        formatMessage(0xab);
                                        PlayState.snapPossession ^= 1;
                                    }
                                    PlayState.snapDown = 0;
                                    if (PlayState.snapPossession != PlayState.snapSide) {
                                        PlayState.setMarker(-PlayState.snapFieldX);
                                    }
                                    PlayState.clampMarker();
                                }
                            }
                            break;
                        case 3:
                            if (PlayState.playType == 2) {
                                formatMessage(0xa0);
                                PlayState.snapPlayType = 1;
                                PlayState.snapPossession = PlayState.snapSide;
                                PlayState.snapDown = 0;
                                PlayState.snapFieldZ = 0;
                                PlayState.setMarker(0xf00);
                                PlayState.snapFieldY = 0;
                                PlayState.hideLines();
                                break;
                            }
                            if (!PlayState.hasBallCarrier) {
                                formatMessage(0xc6);
                                PlayState.snapPossession = PlayState.snapSide ^ 1;
                                PlayState.snapFieldZ = 0;
                                if (PlayState.statusY <= -9600) {
                                    PlayState.setMarker(0x1680);
                                } else {
                                    PlayState.setMarker(-PlayState.statusY);
                                }
                                PlayState.snapDown = 0;
                                PlayState.clampMarker();
                                PlayState.roundClock();
                                break;
                            }
                            chooseCallout();
                            PlayState.snapPlayType = 3;
                            if (PlayState.isPassInFlight) {
                                formatMessage(0xb1);
                            } else {
                                formatMessage(0xae);
                            }
                            if (PlayState.playType == 1) {
                                PlayState.roundClock();
                            }
                            PlayState.snapFieldZ = PlayState.statusX;
                            PlayState.setMarker(PlayState.statusY);
                            if (PlayState.playType == 1) {
                                if (PlayState.snapPossession != PlayState.snapSide) {
                                    PlayState.setMarker(-PlayState.snapFieldX);
                                }
                                PlayState.snapDown = 0;
                                PlayState.clampMarker();
                                break;
                            }
                            if (PlayState.possessionChanges == 0 && PlayState.snapFieldX <= PlayState.snapFieldY) {
                                formatMessage(0xac);
                                PlayState.snapDown = 0;
                                PlayState.clampMarker();
                                break;
                            }
                            if (PlayState.possessionChanges == 0 && !PlayState.nextDown()) {
                                break;
                            }
                            if (PlayState.possessionChanges == 0) {
                                formatMessage(0xab);
                                PlayState.snapPossession ^= 1;
                            }
                            PlayState.snapDown = 0;
                            if (PlayState.snapPossession != PlayState.snapSide) {
                                PlayState.setMarker(-PlayState.snapFieldX);
                            }
                            PlayState.clampMarker();
                            PlayState.roundClock();
                            break;
                        case 4:
                            if (PlayState.playType == 2) {
                                formatMessage(0x9f);
                                PlayState.snapBuffer[PlayState.snapPossession] += 2;
                                PlayState.snapPlayType = 1;
                                PlayState.snapDown = 0;
                                PlayState.setMarker(0xf00);
                                PlayState.snapFieldY = 0;
                                PlayState.hideLines();
                            } else {
                                if (PlayState.returnerIndex != -1) {
                                    formatMessage(0xcc);
                                } else if (PlayState.fumblerIndex != -1) {
                                    formatMessage(0xce);
                                } else if (PlayState.kickerIndex != -1) {
                                    formatMessage(0xcd);
                                } else if (PlayState.catcherIndex != -1) {
                                    formatMessage(0xcb);
                                } else {
                                    formatMessage(0xca);
                                }
                                PlayState.snapBuffer[PlayState.snapPossession] += 6;
                                PlayState.snapPlayType = 2;
                                PlayState.snapDown = 4;
                                PlayState.setMarker(-9216);
                                PlayState.clampMarker();
                            }
                            PlayState.snapFieldZ = 0;
                            PlayState.hideLines();
                            PlayState.roundClock();
                            break;
                        case 5:
                            formatMessage(0xcf);
                            PlayState.snapPlayType = 1;
                            PlayState.savedSnapSide = PlayState.snapPossession;
                            PlayState.snapBuffer[PlayState.snapPossession ^ 1] += 2;
                            PlayState.snapDown = 0;
                            PlayState.snapFieldZ = 0;
                            PlayState.setMarker(0x1680);
                            PlayState.snapFieldY = 0;
                            PlayState.roundClock();
                            PlayState.hideLines();
                            break;
                        case 6:
                            formatMessage(0xa8);
                            if (PlayState.playType == 2) {
                                formatMessage(0xa0);
                                PlayState.snapPlayType = 1;
                                PlayState.snapDown = 0;
                                PlayState.snapFieldZ = 0;
                                PlayState.setMarker(0xf00);
                                PlayState.snapFieldY = 0;
                                PlayState.hideLines();
                            } else {
                                PlayState.snapPlayType = 3;
                                if (PlayState.deflectorIndex != -1) {
                                    formatMessage(0xaa);
                                }
                                if (PlayState.nextDown()) {
                                    formatMessage(0xab);
                                    PlayState.snapPossession ^= 1;
                                    PlayState.snapDown = 0;
                                    PlayState.setMarker(-PlayState.snapFieldX);
                                    PlayState.clampMarker();
                                }
                            }
                            PlayState.roundClock();
                            break;
                        case 7:
                            if (PlayState.playType == 2) {
                                formatMessage(0x9e);
                                PlayState.snapBuffer[PlayState.snapPossession]++;
                                PlayState.hideLines();
                            } else {
                                formatMessage(0xc1);
                                PlayState.snapBuffer[PlayState.snapPossession] += 3;
                            }
                            PlayState.roundClock();
                            PlayState.snapPlayType = 1;
                            PlayState.snapDown = 0;
                            PlayState.snapFieldZ = 0;
                            PlayState.setMarker(0xf00);
                            PlayState.snapFieldY = 0;
                            PlayState.hideLines();
                            break;
                        case 8:
                            if (PlayState.playType == 2) {
                                formatMessage(0xc3);
                                PlayState.snapPlayType = 1;
                                PlayState.setMarker(0xf00);
                                PlayState.snapFieldY = 0;
                                PlayState.hideLines();
                            } else {
                                formatMessage(0xc2);
                                PlayState.setMarker(-(1344 + PlayState.snapFieldX));
                                PlayState.clampMarker();
                                PlayState.hideLines();
                                PlayState.snapPossession ^= 1;
                            }
                            PlayState.roundClock();
                            PlayState.snapDown = 0;
                            PlayState.snapFieldZ = 0;
                            break;
                        case 9:
                            formatMessage(0xc4);
                            if (PlayState.playType == 1) {
                                PlayState.snapPossession = PlayState.snapSide ^ 1;
                            }
                            PlayState.snapDown = 0;
                            PlayState.setMarker(0x1680);
                            PlayState.clampMarker();
                            PlayState.snapPlayType = 3;
                            PlayState.roundClock();
                            break;
                    }
                    HudDisplay.messageBuffer.append("Press OK to continue");
                    PlayScreen.showMessage(-1);
                    if (!timeoutCalled) {
                        PlayState.startPlayClock();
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
                    if (PlayState.playType != 1) {
                        BattleScreen.learnFromResult(PlayState.snapDelta);
                    }
                    PlayScreen.updateScoreTexts();
                    if ((GameSettings.quarter > 3 && GameSettings.scores[0] != GameSettings.scores[1]) || (GameSettings.clockMs == 0 && GameSettings.playType != 2)) {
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
                    } else if (GameSettings.seasonMode != 0) {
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
                            PlayState.setPossession(GameSettings.firstPossession ^ 1);
                            PlayState.snapSide = GameSettings.offenseSide ^ 1;
                            GameSettings.timeouts = 3;
                            GameSettings.playType = 1;
                            GameSettings.down = 0;
                            PlayState.clampFieldX(0);
                            PlayState.setFieldPosX(0xf00);
                            PlayState.hideLines();
                            GameSettings.apply();
                            break;
                        default:
                            if (GameSettings.scores[0] != GameSettings.scores[1]) {
                                gameEnding = true;
                            } else {
                                GameSettings.quarter++;
                                PlayState.setPossession(PlayState.randomBool() ? 0 : 1);
                                GameSettings.timeouts = 2;
                                GameSettings.playType = 1;
                                GameSettings.down = 0;
                                PlayState.clampFieldX(0);
                                PlayState.setFieldPosX(0xf00);
                                PlayState.hideLines();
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
                        } else if (GameSettings.seasonMode == 0 && !finalWhistle) {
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
        PlayScreen.drawReceiverIcons(canvas);
        PlayScreen.drawEdgePointer(canvas);
        canvas.translate(-PlayScreen.viewRect.x, -PlayScreen.viewRect.y);
        if (PlayScreen.nameTagVisible) {
            PlayScreen.drawNameTag(canvas);
        }
        if (PlayState.phaseTicks > 0 && (GameSettings.playType != 1 || (GameSettings.playType == 1 && GameSettings.offenseSide == 1))) {
            if (PlayState.playPhase == 2) {
                BattleScreen.paint(canvas, false);
            } else if (PlayState.playPhase == 3) {
                if (HudDisplay.keyCode == HudDisplay.buttonBits) {
                    HudDisplay.clearPending();
                }
                if (diagramShown) {
                    BattleScreen.paint(canvas, true);
                }
            }
        }
        if (PlayState.pickingReceiver) {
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
                snapRequested = false;
                spotRollDue = false;
                timeoutCalled = false;
                exitRequested = false;
                opponentPlay = null;
                userPlay = null;
                GameEngine.yieldFrame();
            } catch (Exception e) {
                System.err.println("Loading error: playScreen.java Line: 570");
                GameMain.failLoadStep();
            }
        }
        if (GameMain.tryLoadStep()) {
            try {
                GameMain.screenLayer.set(0, 0, PlayScreen.viewRect.width, PlayScreen.viewRect.height);
                Effects.setView(GameMain.screenLayer);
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
                saveBox.set(PlayScreen.viewRect.x + 5, (PlayScreen.viewRect.bottom - GameMain.matchFont.getHeight()) - 3, PlayScreen.viewRect.width - 10, GameMain.matchFont.getHeight());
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
        int yardDiff = (GameSettings.scrimmageLine - GameSettings.originX) / 192 - (PlayState.statusY - GameSettings.originX) / 192;
        if (PlayState.possessionChanges == 0) {
            if (PlayState.passTargetIndex != -1) {
                if (PlayState.catcherIndex == -1) {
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
            } else if (PlayState.kickerIndex != -1) {
                if (PlayState.players[PlayState.kickerIndex].side == PlayState.getBallCarrier().side) {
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
        } else if (PlayState.fumblerIndex != -1) {
            formatMessage(0xa9);
            if (PlayState.recovererIndex != -1) {
                formatMessage(0xb0);
            }
        } else if (PlayState.catcherIndex != -1) {
            formatMessage(0xaf);
        } else if (PlayState.punterIndex == -1 || PlayState.statusCode == 2) {
            if (PlayState.kickerIndex != -1) {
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
                        int yard = 50 - Math.abs(PlayState.players[PlayState.passTargetIndex].position.z / 192);
                        if (yard <= 0) {
                            yard = 1;
                        }
                        dest.append(yard);
                        break;
                    case 'b':
                        dest.append(PlayState.players[PlayState.deflectorIndex].unitType.getName());
                        break;
                    case 'c':
                        if (PlayState.hasBallCarrier) {
                            dest.append(PlayState.players[PlayState.ballCarrierIndex].unitType.getName());
                            if (PlayState.possessionChanges != 0 || (PlayState.playType == 1 && PlayState.players[PlayState.kickerIndex].side == PlayState.players[PlayState.ballCarrierIndex].side)) {
                                appendTeamName(dest, PlayState.players[PlayState.ballCarrierIndex].side);
                                break;
                            }
                        }
                        break;
                    case 'd':
                        if (PlayState.snapDown != 4) {
                            if (PlayState.snapDown != 0) {
                                if (PlayState.snapDown != 1) {
                                    if (PlayState.snapDown != 2) {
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
                                dest.append(67 + (GameSettings.scrimmageLine / 192));
                                break;
                            case 's':
                                dest.append(50 - Math.abs(PlayState.fumbleZ / 192));
                                break;
                            case 'u':
                                if (GameMain.isValidIndex(PlayState.fumblerIndex)) {
                                    dest.append(PlayState.players[PlayState.fumblerIndex].unitType.getName());
                                    appendTeamName(dest, PlayState.players[PlayState.fumblerIndex].side);
                                    break;
                                }
                                break;
                            default:
                                dest.append(unknownLabel);
                                break;
                        }
                        break;
                    case 'g':
                        int yardDiff = (GameSettings.scrimmageLine - GameSettings.originX) / 192 - (PlayState.statusY - GameSettings.originX) / 192;
                        if (PlayState.playType == 1 || PlayState.punterIndex != -1) {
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
                                dest.append(PlayState.players[PlayState.catcherIndex].unitType.getName());
                                break;
                            case 'n':
                                if (GameMain.isValidIndex(PlayState.passTargetIndex)) {
                                    dest.append(PlayState.players[PlayState.passTargetIndex].unitType.getName());
                                    break;
                                }
                                break;
                        }
                        break;
                    case 'k':
                        if (GameMain.isValidIndex(PlayState.kickerIndex)) {
                            dest.append(PlayState.players[PlayState.kickerIndex].unitType.getName());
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
                                if (GameMain.isValidIndex(PlayState.recovererIndex)) {
                                    dest.append(PlayState.players[PlayState.recovererIndex].unitType.getName());
                                    appendTeamName(dest, PlayState.players[PlayState.recovererIndex].side);
                                    break;
                                }
                                break;
                            case 's':
                                dest.append(50 - Math.abs(PlayState.recoveryZ / 192));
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
                        if (GameMain.isValidIndex(PlayState.tacklerIndex)) {
                            dest.append(PlayState.players[PlayState.tacklerIndex].unitType.getName());
                            skipSpace = 0;
                        }
                        if (PlayState.possessionChanges != 0 && GameMain.isValidIndex(PlayState.tacklerIndex)) {
                            appendTeamName(dest, PlayState.players[PlayState.tacklerIndex].side);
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

    private static void rollUnusedSpot() {
        if (GameSettings.playType != 1 && (userPlay.flags & 2) != 0) {
            PlayState.randomRange(-4128, 4128);
            PlayState.randomRange(GameSettings.scrimmageLine - 13440, GameSettings.scrimmageLine - 3840);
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
                pendingPlayers[i] = escorts[slot].index;
                break;
            }
        }
        escorts[slot] = null;
    }
}
