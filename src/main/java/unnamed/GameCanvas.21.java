package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static boolean pressArmed = false;
    private static int frameCounter = 0;
    private static int cameraY2 = 0;
    private static int speed = 0;
    private static boolean active = true;
    static int currentIndex2;
    private static int[] screenStates;
    private static int[] pageOffsets;
    private static byte[] levelData2;
    private static int dataPos;
    private static byte[][][] pageData;
    private static int cursorX2;
    private static int cursorY;
    private static int selectedIndex;
    private static int timer;
    private static int cursorMax;
    private static boolean needsRedraw2;
    private static byte[] leftLabel;
    private static int viewX;
    private static byte[][] spriteSheets = new byte[16][];
    private static int baseX = 0;
    private static int buttonCount = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int cellTop = 0;
    private static int cellRight = 0;
    private static int cellBottom = 0;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static int lineHeight = 59;
    private static int boxRight = 143;
    private static long currentPollTimeMs = 0L;
    private static boolean isPaused = false;
    static Image background;
    private static Graphics bufferGraphics;
    private static int loadProgress;
    private static int cameraX;
    private static int[] cellWidth2;
    private static int[] cellHeight2;
    public static short[][][] tileMap;
    private static int[] columns;
    private static int[] hitList;
    private static int[] layerTileCounts;
    private static int[] animFrames;
    private static int[][] groupIds;
    private static int[] cellCounts;
    private static int[] mapHeights;
    private static int currentMap;
    private static int lastCursorX;
    private static int animationFrame;
    private static Graphics activeGraphics;
    private static int pendingTarget;
    private static int pendingArg;
    private static boolean hasFlagB;
    private static long menuStartTime;
    private static byte byteState;
    private static short buttonIconD;
    private static short[] barIcons;
    private static short[] enemyBuffer;
    public static int offsetX2;
    private static int menuTop;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean confirmShown;
    private static int currentPlayer;
    private static int menuSelection;
    public static int[] anchorBounds;
    public static Sprite[] hudSprites;
    private static short[][] hitBoxes;
    private static short[][] animationTable;
    private static int[] activeTargets;
    private static int[] dirtyFlags2;
    private static int[] dirtyMask;
    private static int bonus;
    static int cursorIndex;
    private static int[][] gridTable;
    private static int difficulty;
    public static boolean confirmed2;
    private static int currentStageIndex;
    private static int flags;
    private static short[] attrTable;
    private static short[][] cardTable;
    private static short[][] cardLayout;
    public static Sprite2[][] actorTable;
    private static Sprite2[] animations;
    public static byte currentChapter = 0;
    private static boolean scriptRunning;
    private static boolean loading2;
    private static boolean exitRequested;
    private static int cursorLimit;
    private static int commandState;
    private static int matchCount2;
    private static int[] cardOrder;
    private static int[] cardSlots;
    private static int pendingPathA;
    private static int pendingPathB;
    private static boolean puzzleSolved;
    private static boolean blinkOn;
    private static boolean blinkEnabled;
    private static boolean fastMode;
    private static boolean blinkLoop;
    private static int blinkColor;
    private static int blinkPhase2;
    private static short[] cardSlots2;
    private static short[] slotTable;
    private static int cardCount;
    private static int currentLayer = -1;
    private static boolean cameraDownUsed = false;
    private static boolean cameraRightUsed = false;
    private static boolean cameraUpUsed = false;
    private static boolean cameraLeftUsed = false;
    private static boolean hoverChecked = false;
    private static boolean codeArmed = false;

    // pointer state: 0 none, 1 pressed, 2 released, 3 dragged
    private static int hoverState = 0;
    private static int anchorX = -1;
    private static int pointerY = -1;
    private static long lastRepaintTime = 0L;
    private static long lastTapTime = 0L;
    private static int gestureState = 0;
    private static int doubleTapX = -1;
    private static int doubleTapY = -1;
    private static int pressedKey = -1;

    private static int[] menuKeyDeltas = {-6, -1, -7, -5, -3, -2, -4};

    // on-screen virtual keys: x, y, width, height
    private static int[][] buttonBoxes = {{0, 380, 60, 40}, {60, 380, 60, 40}, {120, 380, 60, 40}, {180, 380, 60, 80},
            {0, 420, 60, 40}, {60, 420, 60, 40}, {120, 420, 60, 40}};

    private static int releaseX = -1;
    private static int releaseY = -1;

    private static void processState(int state, int event) {
        switch (event) {
            case 0:
                menuSelection = currentPlayer;
                dataPos = pageOffsets[currentIndex2];
                currentPlayer = readBigEndianInt(levelData2, dataPos);
                dataPos += 4;
                blinkLoop = true;
                queueEvent(2, 12);
                openItemPanel(currentPlayer, false);
                setTargetSlot(5);
                removeEvent(52);
                pushState(6);
                dragStartX = 0;
                dragStartY = -1;
                loading2 = false;
                cursorLimit = currentStageIndex - 4;
                cursorIndex = -1;
                commandState = 0;
                animationTable[5][0] = 0;
                animationTable[5][1] = 0;
                break;
            case 1:
                pageData[12] = null;
                dragStartX = 0;
                dragStartY = -1;
                currentPlayer = menuSelection;
                confirmShown = false;
                break;
            case 2:
                if (isKeyPressed(65536) || isTapInBox(180, 350, 60, 30) || removeEvent2(20)) {
                    System.out.println("Catalin: 50");
                    // Counts a hit only while cards remain, meaning matchCount2 has not reached
                    // the last index.
                    if (matchCount2 < cardOrder.length - 1) {
                        countHit(puzzleSolved);
                    }
                    clearMatch();
                    saveRecord();
                    openActorPanel(menuSelection, false);
                    removeEvent(52);
                    switchState(6, false);
                    break;
                }
                if (isKeyPressed(393248) || isTapInBox(0, 310, 40, 10)) {
                    System.out.println("Catalin: 51");
                    handleCommand(38, 0);
                }
                switch (commandState) {
                    case 0:
                        puzzleSolved = false;
                        fastMode = false;
                        cardOrder = null;
                        pendingPathA = 0;
                        pendingPathB = 0;
                        // attrTable holds 12 shorts per card, and card n starts at (n + 4) * 12.
                        // The first four records are not cards, which is why the scans below begin
                        // at offset 48. The high byte of the record's second short indexes
                        // cardTable.
                        int i3 = (cursorLimit + 3 + 1) * 12;
                        // row of cardLayout that holds the current card, or -1
                        int i27 = -1;
                        findRow:
                        for (int i25 = 0; i25 < cardLayout.length; i25++) {
                            for (int i28 = 0; i28 < cardLayout[i25].length; i28++) {
                                if (cursorLimit == cardLayout[i25][i28] - 4) {
                                    i27 = i25;
                                    break findRow;
                                }
                            }
                        }
                        // Sizes the arrays from the number of cards in the current card's group
                        // plus one. The scans below must not collect more cards than this, or the
                        // writes into cardOrder and cardSlots overflow.
                        int i29 = countGroupCards(cardTable[attrTable[i3 + 1] >> 8][13]) + 1;
                        int i30 = cardTable[attrTable[i3 + 1] >> 8][13];
                        int i31 = animations[currentChapter].animId;
                        // group that holds the current animation id, or -1
                        int i32 = -1;
                        findGroup:
                        for (int i = 0; i < 8; i++) {
                            for (int i33 = 0; i33 < 16; i33++) {
                                if (groupIds[i][i33] == i31) {
                                    i32 = i;
                                    break findGroup;
                                }
                            }
                        }
                        // frameCounter picks the starting slot inside the group. i32 stays -1 if
                        // animId is in no group, and this line would then throw.
                        int i35 = frameCounter % groupIds[i32][16];
                        int i2 = i35 + 1;
                        cardOrder = new int[i29];
                        cardSlots = new int[i29];
                        int i36 = 0;
                        if (difficulty == 1) {
                            int i37 = 48;

                            for (int i38 = 0; i38 < 62; i38++) {
                                // Difficulty 1 takes cards of the same group that have bit 1024
                                // set and bits 1 and 2 both clear. The current card (cursorLimit)
                                // is always taken, whatever its flags.
                                if (cardTable[attrTable[i37 + 1] >> 8][13] == i30 && (((attrTable[i37] & 1) != 1 && (attrTable[i37] & 2) != 2) && (attrTable[i37] & 1024) == 1024 || i38 == cursorLimit)) {
                                    cardOrder[i36] = i38;
                                    if (i27 == -1) {
                                        // take the next slot not used yet
                                        while (true) {
                                            // Walks i2 around the group's slot count
                                            // (groupIds[i32][16]) and wraps it to 0. It then
                                            // repeats until animId + i2 differs from every slot
                                            // already given to earlier cards. If the group has
                                            // fewer distinct slots than there are cards, this loop
                                            // never ends.
                                            i2 = i2 + 1 >= groupIds[i32][16] ? 0 : i2 + 1;
                                            int i39 = animations[currentChapter].animId + i2;
                                            int i40 = i36;
                                            boolean z = false;
                                            int i41 = 0;
                                            while (true) {
                                                if (i41 < i40) {
                                                    if (i39 == cardSlots[i41]) {
                                                        z = true;
                                                        break;
                                                    }
                                                    i41++;
                                                } else {
                                                    break;
                                                }
                                            }
                                            if (!z) {
                                                cardSlots[i36] = animations[currentChapter].animId + i2;
                                                break;
                                            }
                                        }
                                    } else if (isInGroup(i38, i27)) {
                                        cardSlots[i36] = animations[currentChapter].animId + i35;
                                    } else {
                                        // Skips the slot index i35, which belongs to cards inside
                                        // row i27, so cards outside that row never share that
                                        // slot. After the bump, the value is wrapped back to 0 if
                                        // it has reached the group's slot count.
                                        if (i2 == i35) {
                                            i2++;
                                        }
                                        i2 = i2 >= groupIds[i32][16] ? 0 : i2;
                                        cardSlots[i36] = animations[currentChapter].animId + i2;
                                        i2++;
                                    }
                                    i36++;
                                }
                                i37 += 12;
                            }
                        } else if (difficulty == 2) {
                            // On difficulty 2, row 4 forces the shared slot index to 3.
                            if (i27 == 4) {
                                i35 = 3;
                            }
                            int i42 = 48;
                            for (int i43 = 0; i43 < 62; i43++) {
                                // Difficulty 2 needs both bits 1024 and 2 (1026) set, or the card
                                // must be the current one.
                                if (cardTable[attrTable[i42 + 1] >> 8][13] == i30 && ((attrTable[i42] & 1026) == 1026 || cursorLimit == i43)) {
                                    cardOrder[i36] = i43;
                                    if (isInGroup(i43, i27)) {
                                        cardSlots[i36] = animations[currentChapter].animId + i35;
                                    } else {
                                        if (i2 == i35) {
                                            i2++;
                                        }
                                        i2 = i2 >= groupIds[i32][16] ? 0 : i2;
                                        cardSlots[i36] = animations[currentChapter].animId + i2;
                                        i2++;
                                    }
                                    i36++;
                                }
                                i42 += 12;
                            }
                        }
                        // shuffle the cards
                        int i44 = cardOrder.length - 1;
                        // Picks a partner index in the range i45 to i45 + i44 - 1, and i44 drops
                        // by one each pass, so the partner never runs past the last element. The
                        // last element is never chosen as a partner in the first pass because i44
                        // starts at length - 1. A one-card array skips the loop; a two-card array
                        // has i44 == 1, so the modulo is always 0 and nothing moves.
                        for (int i45 = 0; i45 < cardOrder.length - 1; i45++) {
                            // With i44 == 0 this modulo would throw, but the loop bound keeps i44
                            // at 1 or more here. The source is wall-clock time, so several passes
                            // inside the same millisecond all take the same offset.
                            int currentTimeMillis = (int) (System.currentTimeMillis() % i44);
                            int i46 = cardOrder[i45];
                            int i47 = cardSlots[i45];
                            cardOrder[i45] = cardOrder[i45 + currentTimeMillis];
                            cardSlots[i45] = cardSlots[i45 + currentTimeMillis];
                            cardOrder[i45 + currentTimeMillis] = i46;
                            cardSlots[i45 + currentTimeMillis] = i47;
                            i44--;
                        }
                        // the current card goes first
                        int i48 = cursorLimit;
                        int i49 = 0;
                        while (true) {
                            if (i49 < cardOrder.length) {
                                if (cardOrder[i49] == i48) {
                                    int i50 = cardOrder[0];
                                    int i51 = cardSlots[0];
                                    cardOrder[0] = cardOrder[i49];
                                    cardOrder[i49] = i50;
                                    cardSlots[0] = cardSlots[i49];
                                    cardSlots[i49] = i51;
                                    break;
                                } else {
                                    i49++;
                                }
                            } else {
                                break;
                            }
                        }
                        // When the first two cards share a slot, card 1 is swapped with a card
                        // taken from index 2 up to index length - 2. With four cards, i53 is 2,
                        // the offset is 1 or 2, and the swap partner is index 2 or 3. The swap
                        // needs at least four cards (i52 > 1 means length 3 or more, and length 3
                        // gives i53 == 1, so the offset is always 1 and index 2 is used).
                        int i52 = cardOrder.length - 1;
                        if (i52 > 1 && cardSlots[0] == cardSlots[1]) {
                            int i53 = i52 - 1;
                            int currentTimeMillis2 = ((int) (System.currentTimeMillis() % i53)) + 1;
                            int i54 = cardOrder[1];
                            int i55 = cardSlots[1];
                            cardOrder[1] = cardOrder[currentTimeMillis2 + 1];
                            cardSlots[1] = cardSlots[currentTimeMillis2 + 1];
                            cardOrder[currentTimeMillis2 + 1] = i54;
                            cardSlots[currentTimeMillis2 + 1] = i55;
                        }
                        matchCount2 = 1;
                        refreshRoute(state);
                        setCell(activeTargets[state], 2, cardTable[attrTable[((cardOrder[matchCount2] + 3 + 1) * 12) + 1] >> 8][1]);
                        setCell(activeTargets[state], 1, cardTable[attrTable[((cursorLimit + 3 + 1) * 12) + 1] >> 8][1]);
                        initFade(5000, 120);
                        setCellRect(6, 0, 0, 0, 0, 0);
                        setCellRect(6, 1, 60, 2, 120, 7);
                        exitRequested = false;
                        handleCommand(38, 0);
                        commandState = -1;
                        startBlink(false);
                        break;
                    case 2:
                        selectCell(animations[currentChapter].getStat(10), 0);
                        // Waits until the camera cell under the scroll position matches the
                        // selected cell. Until then, no comparison step is taken on this tick.
                        if (lastCursorX == (-loadProgress) / cellWidth2[currentChapter]) {
                            if (animationFrame == (-cameraX) / cellHeight2[currentChapter]) {
                                return;
                            }
                        }
                        // Each tick compares one tile, in row-major order over columns * hitList
                        // tiles. Once the index passes the last tile, i65 becomes -1 and the round
                        // is scored.
                        int i63 = pendingPathA;
                        pendingPathA = i63 + 1;
                        int i64 = columns[currentChapter] * hitList[currentChapter];
                        int i65;
                        if (i63 >= i64) {
                            i65 = -1;
                        } else {
                            // compare one tile with its partner one block of columns to the right
                            int matches = 0;
                            int color = -38400;
                            int col = i63 % columns[currentChapter];
                            int row = (i63 - col) / columns[currentChapter];
                            // The right-hand block sits columns[currentChapter] columns further
                            // on, so each tileMap row must be at least twice that wide. A matching
                            // tile is drawn in green and a mismatch in orange.
                            if (tileMap[currentChapter][row][col] == tileMap[currentChapter][row][col + columns[currentChapter]]) {
                                matches++;
                                color = -16711936;
                            }
                            fillHorizontalLines(color, (columns[currentChapter] + col) * cellWidth2[currentChapter], row * cellWidth2[currentChapter], cellWidth2[currentChapter], cellHeight2[currentChapter], 2, bufferGraphics);
                            // Each match adds a share of 100 with integer division. On a 4 x 4
                            // block, for example, each match adds 100 / 16 = 6, so a full match
                            // gives 96, which is exactly the threshold tested below.
                            i65 = matches * 100 / i64;
                        }
                        if (i65 == -1) {
                            // puzzleSolved is set when the summed score reaches 96. A mismatch
                            // between that result and fastMode leads to the fail path (state 4).
                            // Otherwise the outcome is a win, the end of the deck, or the next
                            // card.
                            boolean z4 = pendingPathB >= 96;
                            if (z4) {
                                puzzleSolved = true;
                            }
                            if (z4 != fastMode) {
                                showText(6913, -1, 134, -1);
                                showText(6925, -1, 134, -1);
                                commandState = 4;
                                SoundServer.playSound(111);
                                return;
                            } else if (puzzleSolved) {
                                showText(6917, -1, 134, -1);
                                showText(6921, -1, 134, -1);
                                SoundServer.playSound(110);
                                runScript(true, 520);
                                return;
                            } else if (matchCount2 >= cardOrder.length - 1) {
                                showText(6924, -1, 134, -1);
                                showText(6921, -1, 134, -1);
                                SoundServer.playSound(110);
                                runScript(true, 528);
                                return;
                            } else {
                                showText(6921, -1, 134, -1);
                                commandState = 3;
                                return;
                            }
                        }
                        pendingPathB += i65;
                        return;
                    case 3:
                        matchCount2++;
                        refreshRoute(state);
                        int i66 = activeTargets[state];
                        dirtyMask[i66] = dirtyMask[i66] | 8;
                        int i67 = activeTargets[state];
                        dirtyMask[i67] = dirtyMask[i67] | 4;
                        initFade(5000, 120);
                        setCellRect(6, 0, 0, 0, 0, 0);
                        setCellRect(6, 1, 60, 2, 120, 7);
                        resetFade();
                        exitRequested = false;
                        pendingPathB = 0;
                        pendingPathA = 0;
                        commandState = -1;
                        break;
                    case 4:
                        System.out.println("failllllllllllMatchingggggggggggggg");
                        // Copies 14 shorts from offset 28 of cardSlots2 into the record for
                        // cardCount in slotTable. cardCount * 14 + 14 must fit in slotTable.
                        System.arraycopy(cardSlots2, 28, slotTable, cardCount * 14, 14);
                        pushState(11);
                        return;
                }
                if (!stepFade() && !exitRequested) {
                    startBlink(true);
                    exitRequested = true;
                } else {
                    dirtyFlags2[5] = dirtyFlags2[5] | 1;
                }
                updateState();
                checkArrowInput();
                tickBlink();
                updateHitTargets();
                updateScript();
                if (animationTable[5][0] == 0) {
                    animationTable[5][0] = 2;
                    animationTable[5][1] = 15;
                }
                break;
            case 3:
                updateArrowSlots();
                if (hasFlagB) {
                    renderLayer(10, 0, 0);
                    paintBars();
                }
                updateSceneInput();
                renderMap(true);
                if (blinkEnabled) {
                    fillHorizontalLines(blinkColor, blinkOn ? 0 : cellWidth2[currentChapter] << 2, blinkPhase2, cellWidth2[currentChapter] << 2, cellHeight2[currentChapter] << 2, 3, bufferGraphics);
                }
                renderLayer(activeTargets[state], 0, 0);
                int i5 = 70;
                activeGraphics.setClip(0, 0, 240, 380);
                // Draws one marker per card still to come, stacked 8 pixels apart starting at y =
                // 70.
                for (int i6 = 0; i6 < cardOrder.length - matchCount2; i6++) {
                    hudSprites[6].drawFrame(activeGraphics, 14, i5, 236, 0, 0, 0);
                    i5 += 8;
                }
                loadCellRect(6, 0);
                setCellRect(6, 0, anchorBounds[0], anchorBounds[1], anchorBounds[2], anchorBounds[3]);
                renderLayer(6, 16, 278);
                int imageX = 12;
                int i8 = layerTileCounts[currentChapter] / columns[currentChapter];
                int i9 = columns[currentChapter] * cellWidth2[currentChapter];
                int i10 = hitList[currentChapter] * cellHeight2[currentChapter];
                int i11 = 12;
                // Draws the background once per block of columns, each clipped to one block's
                // width. Each copy sits 24 pixels to the right of the last, and the clip starts at
                // the end of the previous block.
                for (int i12 = 0; i12 < i8; i12++) {
                    activeGraphics.setClip(i11, 123, i9, i10);
                    activeGraphics.drawImage(background, imageX, 123, 20);
                    imageX += 24;
                    i11 = imageX + i9;
                }
                drawObjects(0);
                break;
            case 4:
                confirmShown = false;
                break;
            case 5:
                if (!blinkLoop) {
                    blinkLoop = true;
                }
                setCamera(0, 43, 240, 256);
                if (dragStartY == -1) {
                    dragStartX = 0;
                    dragStartY = menuTop;
                }
                resetNodes();
                relayoutNodes();
                startScroll(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
                flags = (flags & 61440) | animations[currentChapter].getStat(6);
                unlockInput();
                clearDirty(11, 13);
                clearDirty(11, 14);
                setCell(11, 14, -1);
                setCell(11, 4, animations[currentChapter].getStat(7));
                setCellFlag(11, 4, 0);
                if (currentLayer != animations[currentChapter].getStat(7)) {
                    currentLayer = animations[currentChapter].getStat(7);
                }
                int i13 = dirtyFlags2[11];
                dirtyFlags2[11] = i13 | 1;
                applyMenuSelection(6919, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                selectCell(animations[currentChapter].getStat(10), animations[currentChapter].getStat(11));
                setPage(0, 0);
                lockInput();
                dirtyFlags2[6] = dirtyFlags2[6] | 1;
                computeOffset();
                if (isPaused && animations[currentChapter].getStat(12) != -1) {
                    System.out.println("PLAY_SOUND_LOOPED 4444444");
                    SoundServer.stopAll();
                    SoundServer.playSoundOnce(animations[currentChapter].getStat(12), -1);
                    isPaused = false;
                }
                checkConditions(gridTable, -1, -1);
                break;
        }
    }


    /**
     * Values above 1 are halved; 0 and 1 pass through unchanged. For example, an input of 9 gives
     * 4.
     */
    private static void adjustStats(int i) {
        int i2;
        if (i <= 1) {
            i2 = i;
        } else {
            i2 = i >> 1;
        }
        if (currentPlayer == 3) {
            Sprite2 actor = actorTable[currentChapter][7];
            int attr = actor.getAttribute(2);
            // Limits the change so that actor 7's attribute 2 stays within 30..160. The same delta
            // is then added to actors 17 to 21 without clamping them, so they keep their offset
            // from actor 7. For example, with attr 150 and i2 = 20, the delta is 10.
            int clamp = clamp(i2 + attr, 30, 160) - attr;

            actor.setAttribute(2, attr + clamp);
            Sprite2 actor2 = actorTable[currentChapter][17];
            actor2.setAttribute(2, actor2.getAttribute(2) + clamp);
            Sprite2 actor3 = actorTable[currentChapter][18];
            actor3.setAttribute(2, actor3.getAttribute(2) + clamp);
            Sprite2 actor4 = actorTable[currentChapter][19];
            actor4.setAttribute(2, actor4.getAttribute(2) + clamp);
            Sprite2 actor5 = actorTable[currentChapter][21];
            actor5.setAttribute(2, actor5.getAttribute(2) + clamp);
            Sprite2 actor6 = actorTable[currentChapter][20];
            actor6.setAttribute(2, actor6.getAttribute(2) + clamp);
        }
    }

    protected final void pointerPressed(int x, int y) {

        resetKeys();
        if ((screenStates[currentIndex2] & ~Integer.MIN_VALUE) == 6 && !hoverChecked) {
            resetKeys();
            return;
        }
        if (codeArmed) {
            return;
        }

        // Screen coordinates are halved to match the layout of buttonBoxes, so the boxes cover the
        // screen at twice their listed size.
        int logicalY = y >> 1;
        int logicalX = x >> 1;

        boolean hit = false;

        if (!scriptRunning) {
            for (int i = 0; i < buttonBoxes.length; i++) {
                if (pointInRect(logicalX, logicalY, buttonBoxes[i], 0)) {
                    if (i < 7) {
                        pressedKey = i;
                        System.out.println("pressVirtualKeys " + pressedKey);
                        // Virtual key 0 only sets its bit while bonus is non-zero. The key's bit
                        // goes into both the pressed and held masks.
                        if (i != 0 || bonus != 0) {
                            int key = keyToBit(menuKeyDeltas[i]);
                            timer |= key;
                            selectedIndex |= key;
                        }
                    }
                    hit = true;
                    break;
                }
            }
        } else {
            System.out.println("pressVirtualKeys m_IsReadyToPop");
        }
        // A touch on a virtual key is not passed on as a pointer gesture.
        if (hit) return;

        // 记录按下位置
        hoverState = 1;
        anchorX = x;
        pointerY = y;
        releaseX = -1;
        releaseY = -1;
        InputHandler.onPointerPressed(anchorX, pointerY);

        // 简单手势：双击
        if (gestureState == 2 && System.currentTimeMillis() - lastTapTime <= 500) {
            gestureState = 3; // 双击待确认
            doubleTapX = anchorX;
            doubleTapY = pointerY;
        } else {
            if (gestureState == 4) {
                resetGesture();
            }
            gestureState = 1; // 单击开始
        }
        lastTapTime = System.currentTimeMillis();
    }

    protected final void pointerReleased(int x, int y) {

        resetKeys();
        if ((screenStates[currentIndex2] & ~Integer.MIN_VALUE) == 6 && !hoverChecked) {
            resetKeys();
            return;
        }
        if (codeArmed) {
            return;
        }

        int logicalY = y >> 1;
        int logicalX = x >> 1;

        boolean hit = false;

        if (!scriptRunning) {
            if (pressedKey >= 0) {
                // On release, the held key's bit is moved from the held mask to the released mask.
                // This uses the key recorded at press time, not the release position.
                if (pressedKey != 0 || bonus != 0) {
                    int bit = keyToBit(menuKeyDeltas[pressedKey]);
                    cursorMax |= bit;
                    selectedIndex &= ~bit;
                }
                pressedKey = -1;
            }
            // A release over the last virtual box is swallowed and does not count as a pointer
            // release.
            if (pointInRect(logicalX, logicalY, buttonBoxes[6], 0)) {
                hit = true;
            }
        } else {
            System.out.println("pressVirtualKeys m_IsReadyToPop");
        }
        if (hit) {
            return;
        }

        hoverState = 2;
        // Reports the previous press or drag position, before anchorX and pointerY are replaced by
        // the release point.
        InputHandler.onPointerReleased(anchorX, pointerY);

        cameraLeftUsed = false;
        cameraRightUsed = false;
        cameraUpUsed = false;
        cameraDownUsed = false;

        anchorX = x;
        pointerY = y;
        releaseX = x;
        releaseY = y;

        if (gestureState == 3) {
            gestureState = 4; // 双击
        } else {
            gestureState = 2; // 单击确认
        }
    }

    protected final void pointerDragged(int x, int y) {
        if (codeArmed) {
            return;
        }
        // Passes the previous position, not the new x and y, because the fields are updated only
        // after this call.
        InputHandler.onPointerDragged(anchorX, pointerY);
        hoverState = 3;
        anchorX = x;
        pointerY = y;
        releaseX = -1;
        releaseY = -1;
    }

    private static boolean isTapInBox(int x, int y, int w, int h) {
        return isPointerInBox(x, y, w, h, true);
    }

    /**
     * Unlike the tap check, this tests the stored release point, applies no time limit, and clears
     * that point on a hit.
     */
    private static boolean tapReleasedInBox(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        if (releaseX > x && releaseY > y && releaseX < (x + w) && releaseY < (y + h)) {
            clearReleasePoint();
            return true;
        }
        return false;
    }

    /**
     * Matches only after a release, and only strictly inside the box, so edges do not count. Taps
     * less than 100 ms after the last one that was consumed are ignored. When z1 is true the tap
     * is consumed, and later checks in the same frame fail.
     */
    private static boolean isPointerInBox(int x, int y, int w, int h, boolean z1) {
        if (w <= 0 || h <= 0) {
            return false;
        }
        if (hoverState == 2 && anchorX > x && pointerY > y && anchorX < (x + w) && pointerY < (y + h)) {
            if (System.currentTimeMillis() - lastRepaintTime < 100) {
                return false;
            }
            if (z1) {
                lastRepaintTime = System.currentTimeMillis();
                clearPointerDown();
            }
            return true;
        }
        return false;
    }

    private static boolean isDraggedInBox(int x, int y, int w, int h) {
        return (hoverState == 3 && anchorX > x && pointerY > y && anchorX < x + w && pointerY < y + h);
    }

    private static boolean isPointerDownInBox(int x, int y, int w, int h) {
        return (hoverState == 1 || hoverState == 3) && anchorX > x && pointerY > y && anchorX < (x + w) && pointerY < (y + h);
    }

    /**
     * Does not clear the release point, so it can match again until something else resets the
     * pointer state.
     */
    private static boolean isReleasedInBox(int x, int y, int w, int h) {
        System.out.println("pointerIsReleasedInBox starting w " + w + " h " + h + "released_x " + releaseX + "released_y " + releaseY);
        if (hoverState == 2 && releaseX > x && releaseY > y && releaseX < (x + w) && releaseY < (y + h)) {
            System.out.println("pointerIsReleasedInBox aaaaaaaaaaaaa");
            return true;
        }
        return false;
    }

    private static void resetGesture() {
        gestureState = 0;
        cameraLeftUsed = false;
        cameraRightUsed = false;
        cameraUpUsed = false;
        cameraDownUsed = false;
    }

    /**
     * Leaves releaseX and releaseY alone, so tapReleasedInBox can still match after a tap has been
     * consumed.
     */
    private static void clearPointerDown() {
        hoverState = 0;
        anchorX = -1;
        pointerY = -1;
    }

    private static void clearReleasePoint() {
        hoverState = 0;
        releaseX = -1;
        releaseY = -1;
    }

}
