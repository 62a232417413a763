package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftCSIM midlet;
    public static GameCanvas instance;
    public static Thread gameThread;
    private static Graphics screenGraphics;
    private static boolean paused = false;
    public static boolean running = true;
    private static int frameCounter = 0;
    private static int cameraY2 = 0;
    private static int speed = 0;
    private static long lastTime = 0L;
    private static boolean active = true;
    static int currentIndex2;
    private static int[] screenStates;
    private static int[] pageOffsets;
    private static byte[] levelData2;
    private static int dataPos;
    private static byte[][][] tileData;
    private static byte[][][] pageData;
    private static int[] resourceOffsets;
    private static Sprite[] fonts = new Sprite[2];
    private static int cursorX2;
    private static int cursorY;
    private static int selectedIndex;
    private static int timer;
    private static int cursorMax;
    private static boolean needsRedraw2;
    static byte energy;
    private static int viewX;
    private static int cursorX3;
    private static int cursorY3;
    private static int viewHeight2;
    private static int cursorZ;
    private static boolean dirty;
    private static int blinkPhase = 0;
    private static String[] labelTexts = new String[16];
    private static byte[] animFrameIndex = new byte[16];
    private static boolean[] animToggles = new boolean[16];
    private static String[] debugLines = new String[16];
    private static int baseX = 0;
    private static int buttonCount = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int cellTop = 0;
    private static int cellRight = 0;
    private static int cellBottom = 0;
    private static int colCount = 0;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    private static int focusedIndex = -1;
    private static int hoveredIndex = -1;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static int lineHeight = 59;
    private static int marginX = 8;
    private static int boxRight = 143;
    private static int menuWidth = 110;
    private static int rowHeight = 15;
    private static int cellHeight = 5;
    private static long timerStart = 0L;
    private static long currentPollTimeMs = 0L;
    private static boolean isPaused = false;
    static Image background;
    private static Graphics bufferGraphics;
    private static int loadProgress;
    private static int[] cellWidth2;
    private static int[] cellHeight2;
    public static Sprite[] sprites;
    public static short[][][] tileMap;
    private static int[] columns;
    private static int[] hitList;
    private static Sprite[] auxSprites;
    private static int[] animFrames;
    private static int[][] groupIds;
    private static int[] cellCounts;
    private static int[] ammoCounts;
    private static int currentMap;
    private static int animationFrame;
    private static Graphics activeGraphics;
    private static byte[] buffer;
    private static int pendingTarget;
    private static boolean introShown;
    private static boolean dialogOpen;
    private static boolean hasFlagB;
    private static int mode;
    private static int pendingIndex;
    private static int selectedSlot;
    private static boolean finishedFlag;
    private static long menuStartTime;
    private static Sprite currentPortrait;
    static short selectedItem = -1;
    private static long endTime;
    private static short[] itemIds;
    private static Sprite[] cachedImages;
    private static int[] cachedImageIds;
    private static byte cacheIndex;
    private static short[] actionQueue;
    private static int minRound;
    private static int currentRound;
    private static int cursorX;
    private static int bottomLimit;
    private static int panelX;
    private static int boardHeight;
    private static int panelWidth;
    private static int hudHeight;
    private static int dragOffsetX;
    private static int dragOffsetY;
    private static int bytePos;
    private static byte byteState;
    private static byte[] partyFlags;
    private static int mapStartX;
    private static int levelId;
    private static int alignment;
    private static boolean hasExtendedData;
    private static boolean hasMinimap;
    private static short buttonIconA;
    private static short buttonIconB;
    private static short buttonIconC;
    private static short buttonIconD;
    private static boolean canAct;
    private static boolean tutorialActive;
    private static boolean allowCameraUpdates;
    private static short[] barIcons;
    private static short[] enemyBuffer;
    private static short[] queuedSlots;
    private static boolean autoFire;
    public static int offsetX2;
    public static int viewWidth;
    private static int viewHeight;
    private static int menuTop;
    private static int mapPixelHeight;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean confirmShown;
    private static int animStep;
    private static int cameraOffsetX;
    private static int cameraOffsetY;
    public static int blinkTimer;
    private static int comboTicks;
    private static int savedScroll;
    private static int comboCount;
    private static int comboThreshold;
    private static boolean hasVisibleSprite;
    private static int currentPlayer;
    private static int lastStage;
    private static int menuSelection;
    private static int lastMenuMode;
    public static int[] anchorBounds;
    private static int[][] actionTable;
    private static int dirtyFlags;
    private static int idleTimer;
    private static int labelWidth;
    public static Sprite[] hudSprites;
    private static Sprite backgroundSprite2;
    private static int loaderPhase;
    private static boolean allowLoad;
    private static short[] levelData3;
    private static short[][] hitBoxes;
    private static boolean busy;
    private static short[] dialogTextIds;
    private static boolean isNewGame;
    private static byte defaultIndex;
    private static short leftArrowSlot;
    private static short buttonFireX;
    private static short cursorY2;
    private static short buttonFireY;
    private static short downArrowIcon;
    private static short leftIdA;
    private static short bombCount;
    private static short keyCount;
    private static short downKeyId;
    private static short currentTileId;
    private static short[][] animationTable;
    private static int[] activeTargets;
    private static short animateFlag;
    private static int[] dirtyFlags2;
    private static int pendingAction;
    private static short[][] layerTilesC;
    private static int[] entryCount;
    private static int[] cursorIndex2;
    private static int[] firstItem;
    private static int[] currentIndex;
    private static byte activePage;
    private static int bonus;
    private static short lastMusicId;
    static int cursorIndex;
    private static int filterType;
    private static int filterRow;
    private static int lastStateCode;
    private static int prevMenuRow;
    private static String dataPath;
    private static int statusIndex;
    private static int matchCount;
    private static int[] itemIndex;
    private static int focusIndex;
    private static int bonusX;
    private static int difficulty;
    private static int bonusZ;
    private static boolean isBossMode;
    private static int playerCount;
    private static boolean attackInProgress;
    public static boolean confirmed2;
    private static Sprite focusSprite;

    /**
     * Runs one step of the state machine for state number state. The event value picks the phase:
     * 0 reads the state's parameters from pageBytes at pageOffsets[currentIndex2], 1 releases what
     * the state created, 2 handles input and logic, 3 paints, 4 hides the state's sprites, and 5
     * sets up the screen again. A state's parameter block ends where pageOffsets[currentIndex2 +
     * 1] begins, so the next state's block must follow it.
     */
    private static void handleState(int state, int arg, int event) {
        switch (state) {
            case 0:
                {
                    // Phase 2 of this state reads the selected item's bit from cellFlags. Each
                    // category owns 12 int slots, and the item bits start at slot 7, 16 bits per
                    // slot. For example, item 37 in category 0 is bit 37 % 16 = 5 of cellFlags[0 *
                    // 12 + 7 + 37 / 16] = cellFlags[9].
                    int phase = event;
                    int slot = arg;
                    if (phase == 2) {
                        tickCombo();
                        if (hasExtendedData) {
                            if (!canAdvance() && hasVisibleSprite) {
                                canAct = true;
                            } else {
                                canAct = false;
                            }
                            // the selected item's bit in the category flag words
                            if ((attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) == 0 && canAct
                                    && (animationTable[4][1] != 5 || bonus != 5)) {
                                animationTable[4][1] = 5;
                                needsRedraw2 = true;
                                selectCell(animationTable[activeTargets[currentIndex2]][0], animationTable[activeTargets[currentIndex2]][1]);
                            }
                            // Fills in the parameter block of the next state: three big-endian
                            // ints (2, 0, -1) and one byte, 13 bytes in all. It does this before
                            // pushState(3), so phase 0 of state 3 reads these values as bonusX,
                            // bonusZ and difficulty, followed by the show flag.
                            if (finishedFlag) {
                                finishedFlag = false;
                                dataPos = pageOffsets[currentIndex2 + 1];
                                writeBigEndianInt(levelData2, dataPos, 2);
                                dataPos += 4;
                                writeBigEndianInt(levelData2, dataPos, 0);
                                dataPos += 4;
                                writeBigEndianInt(levelData2, dataPos, -1);
                                dataPos += 4;
                                levelData2[dataPos++] = 1;
                                pushState(3);
                                mode = 3;
                            }
                        }
                        // Back-navigation. It is skipped while the cursor is at byte 0 of the last
                        // round (bytePos == 0 and currentRound >= minRound), or while no text
                        // sprite is visible.
                        if (!isKeyPressed(2064) && !isTappedInBox(0, 91, 40, 48) || bytePos == 0 && currentRound >= minRound || !hasVisibleSprite) {
                            // Forward-navigation runs only when canAdvance() reports more text.
                            if (!isKeyPressed(8256) && !isTappedInBox(200, 91, 40, 48) || !hasVisibleSprite || !canAdvance()) {
                                if ((isKeyPressed(262176) || isTappedInBox(0, 0, 240, 350) || isTappedInBox(0, 0, 240, 350)) && (hasVisibleSprite || dirty)) {
                                    // A confirm press first tries to advance the text. Only when
                                    // nothing is left to advance does the dialog close (popState),
                                    // and with extended data it closes only once the item bit is
                                    // set.
                                    if (!canAct && tryAdvance()) {
                                        startLevel(true);
                                    } else if (!hasExtendedData) {
                                        if (cleared) {
                                            addEvent(17);
                                        }
                                        popState();
                                    } else if ((attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) != 0) {
                                        if (cleared) {
                                            addEvent(17);
                                        }
                                        popState();
                                        short itemAction;
                                        // getValue(4) of the item record is an item action id, and
                                        // a negative value means there is no action to toggle.
                                        if ((itemAction = itemRecords[currentChapter][itemIds[selectedSlot]].getStat(4)) >= 0) {
                                            toggleItem(itemAction);
                                        }
                                        mode = 0;
                                    }
                                }
                            } else if (tryAdvance()) {
                                startLevel(true);
                            }
                        } else {
                            if (bytePos != 0) {
                                // partyFlags[byteState - 1] is the step taken forward last time.
                                // It is subtracted to go back one page, and when byteState is 0
                                // index 0 is used so the array is never indexed at -1.
                                int stateIndex = byteState > 0 ? byteState - 1 : 0;
                                bytePos -= partyFlags[stateIndex];
                            } else if (currentRound < minRound) {
                                bytePos = 0;
                                currentRound++;
                            }
                            startLevel(true);
                        }
                        // Swaps each arrow button between its normal and hover sprite. The left
                        // pair is updated only while there is somewhere to go back to.
                        if (hasVisibleSprite) {
                            if (bytePos != 0 || currentRound < minRound) {
                                if (isPointerOver(0, 91, 40, 48)) {
                                    setSpriteActive(buttonIconB, true);
                                    setSpriteActive(buttonIconA, false);
                                } else {
                                    setSpriteActive(buttonIconB, false);
                                    setSpriteActive(buttonIconA, true);
                                }
                            }
                            if (isPointerOver(200, 91, 40, 48)) {
                                setSpriteActive(buttonIconD, true);
                                setSpriteActive(buttonIconC, false);
                            } else {
                                setSpriteActive(buttonIconD, false);
                                setSpriteActive(buttonIconC, true);
                            }
                        }
                        if (hasExtendedData) {
                            setCell(10, 7, 5387);
                            if ((attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) == 0 && canAct) {
                                clearDirty(4, 0);
                                if (isInputDelayOver() && hasVisibleSprite) {
                                    leftHeld = isPointerOver(60, 210, 15, 20);
                                    rightHeld = isPointerOver(60, 141, 15, 11);
                                    setSpriteActive(keyCount, !leftHeld);
                                    setSpriteActive(downKeyId, leftHeld);
                                    setSpriteActive(leftIdA, !rightHeld);
                                    setSpriteActive(bombCount, rightHeld);
                                    // The list shows at most 3 rows, so taps and drags are
                                    // hit-tested against visibleRows * 20 pixels.
                                    int visibleRows;
                                    if ((visibleRows = entryCount[activePage]) > 3) {
                                        visibleRows = 3;
                                    }
                                    int rowOffset = 0;
                                    int draggedRow;
                                    // Dragging inside the list area maps pointerY to a 20-pixel
                                    // row. For example, pointerY 185 gives (185 - 144) / 20 = row
                                    // 2. The argument to moveCursor simplifies to draggedRow.
                                    if (anchorX > 0 && pointerY > 144 && anchorX < 120 && pointerY < 200 && (hoverState == 1 || hoverState == 3)
                                            && (draggedRow = (pointerY - 144) / 20) != cursorIndex2[activePage]
                                            && moveCursor(cursorIndex2[activePage] + (draggedRow - cursorIndex2[activePage]), true)) {
                                        loadCellRect(4, 0);
                                        dirtyFlags2[4] |= 4;
                                    }
                                    int releasedSlot;
                                    if ((tapReleasedInBox(0, 144, 120, 60) || tapReleasedInBox(80, 325, 120, 40)) && (releasedSlot = findMatchingSlot(15)) != -1) {
                                        setSpriteActive(leftIdA, false);
                                        setSpriteActive(bombCount, false);
                                        setSpriteActive(keyCount, false);
                                        setSpriteActive(downKeyId, false);
                                        markDirty(activeTargets[currentIndex2], 1);
                                        // Builds a packed command. The shift and mask bind before
                                        // the OR, so the high half selects commandTable row 15 and
                                        // the low half is releasedSlot * 4. For example, slot 3
                                        // gives 0xf000c, which reads commandTable[15][14] and
                                        // [15][15] as the two handleCommand arguments.
                                        int command = 0xf0000 | releasedSlot << 2 & 0xffff;
                                        handleCommand(cellFlags[command >> 16][(command & 0xffff) + 2], cellFlags[command >> 16][(command & 0xffff) + 3]);
                                    }
                                    // The key and box tests go down, then up, then a tap on a list
                                    // row, and finally a generic confirm. Only the first test that
                                    // matches takes effect on a frame.
                                    if (!isKeyPressed(4352) && !tapReleasedInBox(40, 201, 35, 28) && !isTappedInBox(50, 210, 25, 30)) {
                                        if (!isKeyPressed(1028) && !tapReleasedInBox(40, 130, 35, 30) && !isTappedInBox(50, 131, 25, 30)) {
                                            if (isTappedInBox(marginX, boxRight, menuWidth, visibleRows * 20)) {
                                                int tappedRow;
                                                if ((tappedRow = (pointerY - boxRight) / 20) != cursorIndex2[activePage]
                                                        && moveCursor(cursorIndex2[activePage] + (tappedRow - cursorIndex2[activePage]), true)) {
                                                    loadCellRect(4, 0);
                                                    dirtyFlags2[4] |= 4;
                                                }
                                                int tappedSlot;
                                                if ((tappedSlot = findMatchingSlot(15)) != -1) {
                                                    setSpriteActive(leftIdA, false);
                                                    setSpriteActive(bombCount, false);
                                                    setSpriteActive(keyCount, false);
                                                    setSpriteActive(downKeyId, false);
                                                    markDirty(activeTargets[currentIndex2], 1);
                                                    int command = 0xf0000 | tappedSlot << 2 & 0xffff;
                                                    handleCommand(cellFlags[command >> 16][(command & 0xffff) + 2],
                                                            cellFlags[command >> 16][(command & 0xffff) + 3]);
                                                }
                                            } else {
                                                int pressedSlot;
                                                if ((isKeyPressed(393248) || isTappedInBox(0, 360, 60, 20) && bonus != 0
                                                        || isTappedInBox(73, 272, 96, 22) || isTappedInBox(marginX, boxRight, menuWidth, visibleRows * 20)
                                                        || isTappedInBox(0, 142, 120, 60)) && (pressedSlot = findMatchingSlot(15)) != -1) {
                                                    setSpriteActive(leftIdA, false);
                                                    setSpriteActive(bombCount, false);
                                                    setSpriteActive(keyCount, false);
                                                    setSpriteActive(downKeyId, false);
                                                    markDirty(activeTargets[currentIndex2], 1);
                                                    int command = 0xf0000 | pressedSlot << 2 & 0xffff;
                                                    handleCommand(cellFlags[command >> 16][(command & 0xffff) + 2],
                                                            cellFlags[command >> 16][(command & 0xffff) + 3]);
                                                }
                                            }
                                        } else if (moveCursor(cursorIndex2[activePage] - 1, true)) {
                                            loadCellRect(4, 0);
                                            dirtyFlags2[4] |= 4;
                                        }
                                    } else if (moveCursor(cursorIndex2[activePage] + 1, true)) {
                                        loadCellRect(4, 0);
                                        dirtyFlags2[4] |= 4;
                                    }
                                }
                            } else {
                                markDirty(4, 0);
                                setSpriteActive(leftIdA, false);
                                setSpriteActive(bombCount, false);
                                setSpriteActive(keyCount, false);
                                setSpriteActive(downKeyId, false);
                            }
                            // A pendingIndex of 0 or more is set by state 3 when a choice is made
                            // there (pendingIndex = buttonOrder[focusIndex]). This state then
                            // closes on the next update.
                            if (pendingIndex >= 0) {
                                if (cleared) {
                                    addEvent(17);
                                }
                                popState();
                            }
                        }
                        // Forces a full repaint of the four panel regions that phase 3 checks with
                        // (dirtyFlags & 0xf) == 15.
                        dirtyFlags |= 0xf;
                        updateScript();
                        checkArrowInput();
                        break;
                    }
                    if (phase == 3) {
                        updateArrowSlots();
                        if (hasFlagB) {
                            setTextRange(10, 0, 0);
                            paintBars();
                        }
                        updateSceneInput();
                        hasVisibleSprite = false;
                        // The panel and portrait are redrawn only when all four low dirty bits are
                        // set, and the text below is drawn on every paint.
                        if ((dirtyFlags & 0xf) == 15) {
                            if (selectedItem != -1) {
                                setSpriteActive(selectedItem, (screenStates[currentIndex2] & 0x7fffffff) == 0);
                            }
                            updateTileFlags(slot, 15);
                            clipTo(activeGraphics, 0);
                            // The pointer tail of the frame is shifted by the camera offset only
                            // when both of its coordinates are set. A -1 in either one is passed
                            // through unchanged, to mean no tail.
                            drawFramedRect(panelX + cameraOffsetX, boardHeight + cameraOffsetY, panelWidth, hudHeight,
                                    cursorX + (cursorX != -1 && bottomLimit != -1 ? cameraOffsetX : 0),
                                    bottomLimit + (cursorX != -1 && bottomLimit != -1 ? cameraOffsetY : 0), alignment == 0, 0, -2236963);
                            setSpritePosition(buttonIconB, panelX + cameraOffsetX + 10, boardHeight + cameraOffsetY + (hudHeight >> 1));
                            setSpritePosition(buttonIconD, panelX + cameraOffsetX + panelWidth - 10, boardHeight + cameraOffsetY + (hudHeight >> 1));
                            setSpritePosition(buttonIconA, panelX + cameraOffsetX + 10, boardHeight + cameraOffsetY + (hudHeight >> 1));
                            setSpritePosition(buttonIconC, panelX + cameraOffsetX + panelWidth - 10, boardHeight + cameraOffsetY + (hudHeight >> 1));
                            if (currentPortrait != null) {
                                int portraitX = 0;
                                int portraitY = getPanelY(levelId);
                                // Alignment comes from bits 4 to 7 of the options word: 0 places
                                // the portrait left, 16 right and 32 centred. For example, a
                                // column x of 40 gives 0 + 40, 240 - 40 = 200, or (240 - 40) / 2 =
                                // 100. Any other value leaves portraitX at 0.
                                switch (alignment) {
                                    case 0:
                                        portraitX = 0 + getColumnX(levelId);
                                        break;
                                    case 16:
                                        portraitX = 240 - getColumnX(levelId);
                                        break;
                                    case 32:
                                        portraitX = (240 - getColumnX(levelId)) / 2;
                                        break;
                                    default:
                                        break;
                                }
                                // The portrait sprite is spawned once per dialog, and phase 1
                                // releases it and resets selectedItem to -1.
                                if (selectedItem == -1) {
                                    selectedItem = spawnSprite(currentPortrait, 0, portraitX, portraitY, mapStartX >= 0 ? mapStartX : 0, 0, 3, false, false, -1, -1, 0,
                                            alignment == 0 ? 1 : 0);
                                }
                            }
                        }
                        clipTo(activeGraphics, 0);
                        int textX = panelX + cameraOffsetX;
                        int textY = boardHeight + cameraOffsetY;
                        int panelHeight = hudHeight;
                        int textPos = bytePos;
                        byte lineCount = partyFlags[byteState];
                        boolean visible;
                        // A negative currentTileId means there is no text, so the panel is treated
                        // as complete at once.
                        if (currentTileId < 0) {
                            visible = true;
                        } else {
                            setSpriteFrame(fonts[0], 0);
                            setLayerShade(fonts[0], 0);
                            byte[] text;
                            // applyComboLimit caps how many characters are shown so far. The text
                            // counts as fully shown, and hasVisibleSprite becomes true, only once
                            // comboCount reaches a non-zero comboThreshold.
                            int textLength = applyComboLimit((text = getTileData(currentTileId)).length);
                            setTextLength(savedScroll, textLength);
                            drawWrappedText(fonts[0], activeGraphics, text, textX + 18, textY + (panelHeight >> 1), 6, textPos, lineCount, 3);
                            if (comboThreshold != 0 && comboCount != 0 && comboCount >= comboThreshold) {
                                comboTicks = -1;
                                visible = true;
                            } else {
                                visible = false;
                            }
                        }
                        hasVisibleSprite = visible;
                        if ((hasExtendedData && canAct || hasSave) && (attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) == 0) {
                            if (alignment == 0) {
                                setTextRange(4, 0, 0);
                            } else {
                                setTextRange(4, -114, 0);
                            }
                            dirtyFlags2[4] |= 1;
                        }
                        int iconOffset = 0;
                        int iconY = boardHeight + cameraOffsetY + hudHeight - 16 - 2;
                        int iconX = panelX + cameraOffsetX + panelWidth - 18;
                        // The "more" indicator sprite is created only when nothing is left to
                        // advance and the text is complete. It is moved on later frames and
                        // released when advancing becomes possible again. lastMusicId of -1 means
                        // it does not exist.
                        if (!canAdvance() && lastMusicId == -1 && (!hasExtendedData || !tutorialActive) && hasVisibleSprite) {
                            lastMusicId = spawnSprite(hudSprites[2], 0, iconX, iconY, 12, 0, 2, false, false, -1, -1, 0, 0);
                        } else if (!canAdvance() && lastMusicId != -1) {
                            setSpritePosition(lastMusicId, iconX, iconY);
                        } else if (canAdvance() && lastMusicId != -1 && lastMusicId != -1) {
                            markSpriteDone(lastMusicId);
                            clearSpriteRepeat(lastMusicId);
                            lastMusicId = -1;
                        }
                        needsRedraw2 = true;
                        break;
                    }
                    if (phase == 0) {
                        // Parameter block of this state: five big-endian ints, 20 bytes, read in
                        // this order: queued action, options, level id, panel width, map start x.
                        dataPos = pageOffsets[currentIndex2];
                        int queuedAction = readBigEndianInt(levelData2, dataPos);
                        dataPos += 4;
                        int options = readBigEndianInt(levelData2, dataPos);
                        dataPos += 4;
                        levelId = readBigEndianInt(levelData2, dataPos);
                        dataPos += 4;
                        panelWidth = readBigEndianInt(levelData2, dataPos);
                        dataPos += 4;
                        mapStartX = readBigEndianInt(levelData2, dataPos);
                        dataPos += 4;
                        // The subtraction binds before the shift, so this centres the panel on the
                        // 240-pixel screen. For example, a width of 200 gives (240 - 200) >> 1 =
                        // 20.
                        panelX = 240 - panelWidth >> 1;
                        alignment = options & 0xf0;
                        // Bit 0x100 of the options word enables extended data. tutorialActive
                        // additionally requires the item bit to still be clear.
                        hasExtendedData = (options & 0x100) == 256;
                        tutorialActive = (options & 0x100) == 256 && (attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) == 0;
                        // Each time this phase runs it appends one round to actionQueue, and
                        // currentRound starts at the new end. The queue has no bound here, so the
                        // number of rounds must stay within actionQueue.length.
                        actionQueue[minRound++] = (short) queuedAction;
                        currentRound = minRound;
                        if (hasExtendedData || hasSave) {
                            canAct = false;
                            activePage = 0;
                            setTargetSlot(4);
                            setSpriteActive(leftIdA, false);
                            setSpriteActive(bombCount, false);
                            setSpriteActive(keyCount, false);
                            setSpriteActive(downKeyId, false);
                            animationTable[4][1] = 0;
                            clearDirty(4, 1);
                        }
                        if (hasExtendedData) {
                            menuStartTime = System.currentTimeMillis();
                        }
                        currentPortrait = null;
                        int level;
                        // A level id of -1 means no portrait, no camera move and no pointer tail
                        // (cursorX = -1 further down).
                        if ((level = levelId) != -1) {
                            short portraitId;
                            if (containsId(portraitId = eventTable[level][2])) {
                                currentPortrait = findEntry(portraitId);
                            } else {
                                // The cache slot is cleared and its old sprite released before the
                                // new one is loaded, so two portraits are never held in memory at
                                // once.
                                cachedImageIds[cacheIndex] = -235;
                                if (cachedImages[cacheIndex] != null) {
                                    cachedImages[cacheIndex].release();
                                }
                                cachedImages[cacheIndex] = null;
                                System.gc();
                                cachedImageIds[cacheIndex] = portraitId;
                                cachedImages[cacheIndex] = loadSprite(portraitId, 0, true, false);
                                currentPortrait = cachedImages[cacheIndex];
                                int nextIndex = cacheIndex + 2;
                                cacheIndex = (byte) 0;
                            }
                            if (hasMinimap) {
                                int offset;
                                // Levels 4 and above centre the camera 60 pixels further right.
                                updateCamera((offset = level >= 4 ? 60 : 0) + (viewWidth >> 1), viewHeight >> 1);
                            }
                        }
                        selectedItem = -1;
                        bytePos = 0;
                        dragOffsetX = 0;
                        dragOffsetY = 0;
                        byteState = 0;
                        // partyFlags[0] = 3 is the page step used when stepping back from
                        // byteState 0.
                        partyFlags[0] = 3;
                        if (level == -1) {
                            cursorX = -1;
                        } else {
                            switch (alignment) {
                                case 0:
                                    cursorX = 80;
                                    break;
                                case 16:
                                    cursorX = 160;
                                    break;
                                case 32:
                                    cursorX = 120;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The tail's y position is set 24 pixels above the panel top of level 0.
                        bottomLimit = getPanelY(0) - 24;
                        setLeftAlign(fonts[1], false);
                        setLeftAlign(fonts[0], false);
                        setRightAlign(fonts[1], false);
                        setRightAlign(fonts[0], false);
                        // The arrow icon ids are reset to -1 here. Phase 1 only releases icons
                        // whose id is not -1, so an icon is never released twice.
                        buttonIconA = -1;
                        buttonIconB = -1;
                        buttonIconC = -1;
                        buttonIconD = -1;
                        playerCount = 0;
                        break;
                    }
                    // Releases every sprite this dialog created and resets minRound and
                    // currentRound. The round queue therefore starts empty for the next dialog.
                    if (phase == 1) {
                        if (selectedItem != -1 && selectedItem != -1) {
                            markSpriteDone(selectedItem);
                            clearSpriteRepeat(selectedItem);
                            selectedItem = -1;
                        }
                        animationTable[4][1] = 5;
                        currentPortrait = null;
                        mapStartX = -1;
                        levelId = -1;
                        canAct = false;
                        minRound = 0;
                        currentRound = 0;
                        if (buttonIconA != -1) {
                            markSpriteDone(buttonIconA);
                            clearSpriteRepeat(buttonIconA);
                            buttonIconA = -1;
                        }
                        if (buttonIconB != -1) {
                            markSpriteDone(buttonIconB);
                            clearSpriteRepeat(buttonIconB);
                            buttonIconB = -1;
                        }
                        if (buttonIconC != -1) {
                            markSpriteDone(buttonIconC);
                            clearSpriteRepeat(buttonIconC);
                            buttonIconC = -1;
                        }
                        if (buttonIconD != -1) {
                            markSpriteDone(buttonIconD);
                            clearSpriteRepeat(buttonIconD);
                            buttonIconD = -1;
                        }
                        setSpriteActive(leftIdA, false);
                        setSpriteActive(bombCount, false);
                        setSpriteActive(keyCount, false);
                        setSpriteActive(downKeyId, false);
                        if (lastMusicId != -1) {
                            markSpriteDone(lastMusicId);
                            clearSpriteRepeat(lastMusicId);
                            lastMusicId = -1;
                        }
                        hasSave = false;
                        break;
                    }
                    if (phase == 5) {
                        if (hasExtendedData || hasSave) {
                            popFlags(animations[currentChapter].getStat(7), 4);
                            writeRecord(5387, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                            setTextRange2(15, 2568, 0);
                        }
                        lockInput();
                        // The post-increment makes only the first resume after entry pass true to
                        // startLevel.
                        startLevel(playerCount++ == 0);
                        // The cell is chosen by priority: 10 while pendingTarget >= 0, then 9 for
                        // player mode 1, otherwise 8.
                        selectCell(pendingTarget >= 0 ? 10 : currentPlayer == 1 ? 9 : 8, 0);
                        hideLeftArrow();
                        hideRightArrow();
                        if (selectedItem != -1) {
                            setSpriteActive(selectedItem, true);
                        }
                        if (buttonIconC != -1) {
                            setSpriteActive(buttonIconC, true);
                        }
                        if (buttonIconD != -1) {
                            setSpriteActive(buttonIconD, true);
                        }
                        if (buttonIconA != -1) {
                            setSpriteActive(buttonIconA, true);
                        }
                        if (buttonIconB != -1) {
                            setSpriteActive(buttonIconB, true);
                        }
                        if (lastMusicId != -1) {
                            setSpriteActive(lastMusicId, true);
                        }
                        // The list arrow sprites come back only under the same condition that
                        // showed them in phase 2.
                        if (hasExtendedData && (attrTable[getCategoryCode() * 12 + 7 + itemIds[selectedSlot] / 16] & 1 << itemIds[selectedSlot] % 16) == 0 && canAct) {
                            if (leftIdA != -1) {
                                setSpriteActive(leftIdA, true);
                            }
                            if (bombCount != -1) {
                                setSpriteActive(bombCount, true);
                            }
                            if (keyCount != -1) {
                                setSpriteActive(keyCount, true);
                            }
                            if (downKeyId != -1) {
                                setSpriteActive(downKeyId, true);
                            }
                        }
                        setCell(10, 7, -1);
                        counter = -1;
                        break;
                    }
                    if (phase == 4) {
                        if (selectedItem != -1) {
                            setSpriteActive(selectedItem, false);
                        }
                        if (buttonIconC != -1) {
                            setSpriteActive(buttonIconC, false);
                        }
                        if (buttonIconA != -1) {
                            setSpriteActive(buttonIconA, false);
                        }
                        if (buttonIconD != -1) {
                            setSpriteActive(buttonIconD, false);
                        }
                        if (buttonIconB != -1) {
                            setSpriteActive(buttonIconB, false);
                        }
                        if (lastMusicId != -1) {
                            setSpriteActive(lastMusicId, false);
                        }
                        if (leftIdA != -1) {
                            setSpriteActive(leftIdA, false);
                        }
                        if (bombCount != -1) {
                            setSpriteActive(bombCount, false);
                        }
                        if (keyCount != -1) {
                            setSpriteActive(keyCount, false);
                        }
                        if (downKeyId != -1) {
                            setSpriteActive(downKeyId, false);
                        }
                        hasVisibleSprite = false;
                    }
                    return;
                }
            case 1:
                {
                    int phase = event;
                    if (event == 2) {
                        updateState();
                        updateHitTargets();
                        updateScript();
                        // Exit is taken through event 16 or the back key/box, unless touch input
                        // is present. Activating interactive 16 may take over the exit, and only
                        // when it declines does the state pop.
                        if (!removeEvent2Check(16) && (!isKeyPressed(65536) && !isTappedInBox(175, 360, 65, 40) || hasTouchInput())) {
                            if (needsRedraw && (removeEvent2Check(16) || isKeyPressed(65536) && hasTouchInput())) {
                                System.out.println("Tobin: 29");
                                processLoadQueue();
                                if (!Sprite2.activateInteractive(16)) {
                                    popState();
                                    break;
                                }
                            } else if (isPointerOver(80, 322, 80, 30)) {
                                updateSlotState(6);
                            } else {
                                updateSlotState(5);
                            }
                        } else {
                            System.out.println("Tobin: 28");
                            if (!Sprite2.activateInteractive(16)) {
                                popState();
                                break;
                            }
                        }
                        if (isKeyPressed(262176) || isTappedInBox(80, 322, 80, 30) || isTappedInBox(scrollY, cellTop, cellRight, cellBottom)) {
                            System.out.println("Tobin: 30");
                            updateSelection2();
                        }
                        checkArrowInput();
                        break;
                    }
                    if (phase == 3) {
                        // Writes the 4 entered button values to the actor attributes, with -1
                        // shown as 10. It then compares them with two stored sequences:
                        // buttonSlotsB[0..3] and buttonSlotsB[4..7].
                        if (needsRedraw && pathChanged) {
                            pathChanged = false;
                            int matchesFirst = 1;
                            int matchesSecond = 1;
                            for (int index = 0; index < 4; index++) {
                                actorTable[currentChapter][buttonSlotsC[index]].setAttribute(5, buttonSlotsA[index] == -1 ? 10 : 0 + buttonSlotsA[index]);
                                if (buttonSlotsA[index] != buttonSlotsB[index]) {
                                    matchesFirst = 0;
                                }
                                if (buttonSlotsA[index] != buttonSlotsB[index + 4]) {
                                    matchesSecond = 0;
                                }
                            }
                            // The result is judged only after 4 entries, and the entries are then
                            // cleared. A match with the first sequence toggles rankX and a match
                            // with the second toggles rankY. A miss counts a failure, and every
                            // rankH-th failure toggles rankW instead of rankY. rankH must not be
                            // 0, or the modulo throws.
                            if (pathLen >= 4) {
                                for (int index = 0; index < 4; index++) {
                                    buttonSlotsA[index] = -1;
                                }
                                pathLen = 0;
                                if (matchesFirst != 0) {
                                    toggleItem(rankX);
                                } else if (matchesSecond != 0) {
                                    pathChanged = true;
                                    toggleItem(rankY);
                                } else {
                                    rankCursor++;
                                    pathChanged = true;
                                    if (rankCursor % rankH == 0) {
                                        toggleItem(rankW);
                                    } else {
                                        toggleItem(rankY);
                                    }
                                }
                            }
                        }
                        clipTo(activeGraphics, 1);
                        activeGraphics.drawImage(background, 0, 43, 20);
                        drawSelectionRect(filterRow);
                        drawSprites(labelWidth, filterRow, true, 0);
                        if (levelData3[16] != 2 && (flagMask & 8) == 8) {
                            updateEntities();
                        }
                        updateArrowSlots();
                        if (hasFlagB) {
                            setTextRange(10, 0, 0);
                            paintBars();
                        }
                        updateSceneInput();
                        needsRedraw2 = true;
                        break;
                    }
                    if (phase == 0) {
                        // Parameter block of this state: one big-endian int. The previous values
                        // are kept in lastStateCode and prevMenuRow before being overwritten.
                        dataPos = pageOffsets[currentIndex2];
                        lastStateCode = filterType;
                        filterType = readBigEndianInt(levelData2, dataPos);
                        dataPos += 4;
                        prevMenuRow = filterRow;
                        filterRow = filterType;
                        activeLevelMode = filterType;
                        break;
                    }
                    if (phase == 1) {
                        actionTable[2][0] = -1;
                        actionTable[2][1] = -1;
                        actionTable[2][2] = -1;
                        actionTable[2][4] = -1;
                        actionTable[2][3] = -1;
                        dragStartX = 0;
                        dragStartY = -1;
                        lastStateCode = filterType;
                        filterType = 0;
                        prevMenuRow = filterRow;
                        filterRow = 0;
                        activeLevelMode = -1;
                        loadSlot = -1;
                        if (needsRedraw) {
                            flags = actionTable[1][4] | flags & 0xf000;
                        }
                        needsRedraw = false;
                        Object unused = null;
                        // Clears flags and images of all active objects in the current chapter
                        // when leaving.
                        for (int index = 0; index < activeObjects[currentChapter].length; index++) {
                            Sprite2 actor;
                            (actor = activeObjects[currentChapter][index]).flags = 0;
                            actor.image = null;
                        }
                        if (hasMinimap) {
                            cursorIndex = -1;
                            lockInput();
                        }
                        if (levelData3[16] != 2 && (flagMask & 8) == 8) {
                            updateEntities();
                            break;
                        }
                    } else {
                        if (phase == 5) {
                            fillRows(0, 43, 240, 256);
                            menuTop = viewWidth;
                            mapPixelHeight = viewHeight;
                            dragStartX = 0;
                            dragStartY = menuTop;
                            startScroll(viewWidth >> 2, viewHeight - (viewHeight >> 2));
                            unlockInput();
                            cursorIndex = -1;
                            if (needsRedraw) {
                                short objectIndex = (short) Sprite2.indexById(actorTable[currentChapter][buttonSlotsD[cursorCell]].getAttribute(1));
                                short objectCopy = objectIndex;
                                cursorIndex = objectIndex;
                                setSpriteFrame2(objectIndex);
                                pushFlags(101);
                            }
                            writeRecord(5891, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                            selectCell(23, 0);
                            setPage(0, 0);
                            restoreState(2);
                            break;
                        }
                        if (phase == 4) {
                            saveState(2);
                            exitCounter++;
                            if (levelData3[16] != 2 && (flagMask & 8) == 8) {
                                updateEntities();
                            }
                        }
                    }
                    return;
                }
            case 2:
                {
                    int phase = event;
                    if (event == 2) {
                        updateState();
                        updateHitTargets();
                        updateScript();
                        if (isPointerOver(80, 322, 80, 32)) {
                            updateSlotState(6);
                        } else {
                            updateSlotState(5);
                        }
                        if (isKeyPressed(262176) || isTappedInBox(80, 322, 80, 32) || isTappedInBox(scrollY, cellTop, cellRight, cellBottom)) {
                            handleCommand(24, 0);
                        }
                        checkArrowInput();
                        if (currentPlayer == 1) {
                            tickCombo();
                            break;
                        }
                    } else {
                        if (phase == 3) {
                            updateTiles();
                            if (levelData3[16] != 2 && (flagMask & 8) == 8) {
                                updateEntities();
                            }
                            if (isNewGame) {
                                int textWidth;
                                // The dialog box is 8 pixels of padding on each side of the text.
                                // It is pushed back inside the 240-pixel width: first from the
                                // right edge, then from the left.
                                int boxWidth = (textWidth = fonts[0].measureText(getTileData(dialogTextIds[2]), -1, -1, false, false)) + 8 + 8;
                                if (dialogTextIds[0] + boxWidth > 240) {
                                    dialogTextIds[0] = (short) (240 - boxWidth);
                                } else if (dialogTextIds[0] < 0) {
                                    dialogTextIds[0] = 0;
                                }
                                drawFramedRect(dialogTextIds[0], dialogTextIds[1], boxWidth, 19, -1, -1, false, 0, -2236963);
                                drawImageById(dialogTextIds[2], dialogTextIds[0], dialogTextIds[1], boxWidth, 19, 2560);
                            }
                            updateArrowSlots();
                            if (hasFlagB) {
                                setTextRange(10, 0, 0);
                                paintBars();
                            }
                            updateSceneInput();
                            if (!allowCameraUpdates && dataPath != null && (flags & 0x1000) != 4096 && animateFlag == 0) {
                                markDirty2(statusIndex);
                                // A 120-pixel label is centred over the anchor and clamped to
                                // leave 1 pixel at each side of the view. Its 15-pixel height sits
                                // directly above the anchor.
                                int boxX = clamp(anchorBounds[0] + (anchorBounds[2] >> 1) - 60, 1, viewWidth - 120 - 1);
                                int boxY = anchorBounds[1] - 15;
                                screenGraphics.setClip(0, 0, 240, 380);
                                drawFramedRect(boxX, boxY, 120, 15, -1, -1, false, 0, -2236963);
                                drawBitmap(dataPath.getBytes(), boxX, boxY, 120, 15, 2560, 0);
                            }
                            needsRedraw2 = true;
                            break;
                        }
                        if (phase == 0) {
                            // Parameter block of this state: one big-endian int giving the stage
                            // number. Stage 6 reuses an already loaded scene instead of rebuilding
                            // it.
                            dataPos = pageOffsets[currentIndex2];
                            currentPlayer = readBigEndianInt(levelData2, dataPos);
                            dataPos += 4;
                            loadPack(2);
                            saveRecord();
                            labelWidth = (flagMask & 8) == 8 ? 19 : 3;
                            if (tapHeld && currentPlayer == 6) {
                                enterStage(currentPlayer, false);
                            } else {
                                if (tapHeld) {
                                    releaseScene();
                                    tapHeld = false;
                                }
                                int stage = currentPlayer;
                                int unusedFlag = 1;
                                int stageId = stage;
                                // stageTable holds 8 shorts per stage. Index 3 is the base layer,
                                // 4 a stage parameter, and the high byte of index 5 a tileData
                                // index. For example, stage 2 starts at 16.
                                int stageOffset = stage << 3;
                                short baseLayer = hitPoints[stageOffset + 3];
                                short stageParam = hitPoints[stageOffset + 4];
                                if (menuSelection > -1) {
                                    queueEvent(39, -1);
                                }
                                queueEvent(51, -1);
                                // The load is queued as events and is not done immediately. Event
                                // 32 picks a layer, 24 to 31 fill that layer, and 20 closes it.
                                // Layers are queued from the top down to layer 0, which is queued
                                // last.
                                queueEvent(2, 20);
                                if (stageId == 5) {
                                    queueEvent(9, 393316);
                                    queueEvent(9, 327777);
                                    if (groupIds == null) {
                                        groupIds = new int[8][17];
                                        animFrames = new int[8];
                                    }
                                    initGroup(0, 73, 78, 8);
                                    initGroup(1, 74, 86, 3);
                                    initGroup(2, 75, 89, 3);
                                    initGroup(3, 76, 92, 4);
                                    initGroup(4, 77, 96, 1);
                                    initRange(5, 176, 188);
                                    initRange(6, 170, 181);
                                    queueEvent(21, 0);
                                    queueEvent(21, 1);
                                    queueEvent(21, 2);
                                    queueEvent(21, 3);
                                    queueEvent(21, 4);
                                    queueEvent(21, 5);
                                    queueEvent(32, 2);
                                    short secondLayer = hitPoints[67];
                                    queueEvent(24, secondLayer);
                                    queueEvent(25, secondLayer);
                                    queueEvent(26, secondLayer);
                                    queueEvent(27, secondLayer);
                                    queueEvent(28, secondLayer);
                                    queueEvent(29, secondLayer);
                                    queueEvent(30, secondLayer);
                                    queueEvent(31, secondLayer);
                                    queueEvent(20, -1);
                                    queueEvent(32, 1);
                                    short firstLayer = hitPoints[59];
                                    queueEvent(24, firstLayer);
                                    queueEvent(25, firstLayer);
                                    queueEvent(26, firstLayer);
                                    queueEvent(27, firstLayer);
                                    queueEvent(28, firstLayer);
                                    queueEvent(29, firstLayer);
                                    queueEvent(30, firstLayer);
                                    queueEvent(31, firstLayer);
                                    queueEvent(20, -1);
                                }
                                if (stageId == 6) {
                                    if (groupIds == null) {
                                        groupIds = new int[8][17];
                                        animFrames = new int[8];
                                    }
                                    initRange(0, 176, 188);
                                    initRange(1, 172, 184);
                                    queueEvent(21, 0);
                                    queueEvent(21, 1);
                                    for (int layer = 2; layer >= 0; layer--) {
                                        queueEvent(32, layer + 1);
                                        // (layer + 15 << 3) is ((layer + 15) << 3), so this reads
                                        // index 3 of stage rows 17, 16 and 15. For example, layer
                                        // 2 reads stageTable[139].
                                        short layerValue = hitPoints[(layer + 15 << 3) + 3];
                                        queueEvent(24, layerValue);
                                        queueEvent(25, layerValue);
                                        queueEvent(26, layerValue);
                                        queueEvent(27, layerValue);
                                        queueEvent(28, layerValue);
                                        queueEvent(29, layerValue);
                                        queueEvent(30, layerValue);
                                        queueEvent(31, layerValue);
                                        queueEvent(20, -1);
                                    }
                                }
                                queueEvent(32, 0);
                                queueEvent(24, baseLayer);
                                queueEvent(25, baseLayer);
                                queueEvent(26, baseLayer);
                                queueEvent(27, baseLayer);
                                queueEvent(28, baseLayer);
                                queueEvent(29, baseLayer);
                                queueEvent(30, baseLayer);
                                queueEvent(31, baseLayer);
                                queueEvent(20, -1);
                                queueEvent(35, stageParam);
                                queueEvent(47, 20);
                                queueEvent(42, hitPoints[stageOffset + 5] >> 8);
                                queueEvent(19, -1);
                                queueEvent(16, -1);
                                queueEvent(17, -1);
                                queueEvent(52, -1);
                                queueEvent(18, -1);
                                queueEvent(53, -1);
                                queueEvent(10, -1);
                                menuCount = 1;
                                tapHeld = currentPlayer == 6;
                            }
                            // Player mode 0 pushes state 7 before 6, so state 6 ends up on top.
                            if (currentPlayer == 0) {
                                enableFeature(16);
                                pushState(7);
                            }
                            pushState(6);
                            dragStartX = 0;
                            dragStartY = -1;
                            cursorIndex = -1;
                            confirmShown = false;
                            hasExtendedData = false;
                            break;
                        }
                        if (phase == 1) {
                            actionTable[1][0] = -1;
                            actionTable[1][1] = -1;
                            actionTable[1][2] = -1;
                            actionTable[1][4] = -1;
                            actionTable[1][3] = -1;
                            releaseMenu();
                            menuSelection = currentPlayer;
                            blinkTimer = -1;
                            removeEvent2Check(13);
                            animStep = -1;
                            removeEvent2Check(12);
                            // Leaving mode 0 returns to the mode that was last remembered, when
                            // there is one.
                            if (currentPlayer == 0 && lastMenuMode != -1) {
                                currentPlayer = lastMenuMode;
                            }
                            if (lastStage == currentPlayer) {
                                reloadStage();
                                saveRecord();
                            }
                            if (lastStage == 6) {
                                if (animations[currentChapter].getStat(12) != -1) {}
                            } else {
                                releaseScene();
                            }
                            if (leftArrowSlot != -1) {
                                markSpriteDone(leftArrowSlot);
                                clearSpriteRepeat(leftArrowSlot);
                                leftArrowSlot = -1;
                            }
                            setCellFlag(10, 1, 16384);
                            // Removes only the first matching entry (cell 10, row 1), and the
                            // break ensures no later one is removed.
                            for (int index = 0; index < 25; index++) {
                                if (enemyBuffer[index] == 10 && queuedSlots[index] == 1) {
                                    enemyBuffer[index] = -1;
                                    queuedSlots[index] = -1;
                                    break;
                                }
                            }
                            setCellFlag(10, 4, 32768);
                            runSceneLoad();
                            pendingAction = -1;
                            clearSelection();
                            setCell(10, 4, 3);
                            setCell(10, 3, 4);
                            int stageOffset = currentPlayer << 3;
                            short tileSet;
                            // The stage's tile set is dropped by the high byte of stageTable index
                            // 5. The value -1 means the stage has none.
                            if ((tileSet = hitPoints[stageOffset + 5]) != -1) {
                                tileData[tileSet >> 8] = null;
                            }
                            confirmShown = false;
                            isNewGame = false;
                            autoFire = false;
                            busy = false;
                            resetLayer(1);
                            // Restores every remaining queued cell flag, then frees the pair. -1
                            // marks an empty entry in both enemyBuffer and queuedSlots.
                            for (int index = 0; index < 25; index++) {
                                if (enemyBuffer[index] != -1 && queuedSlots[index] != -1) {
                                    setCellFlag(enemyBuffer[index], queuedSlots[index], 16384);
                                    enemyBuffer[index] = -1;
                                    queuedSlots[index] = -1;
                                }
                            }
                            if (levelData3[16] != 2 && (flagMask & 8) == 8) {
                                updateEntities();
                                break;
                            }
                            return;
                        }
                        if (phase == 5) {
                            fillRows(0, 43, 240, 256);
                            if (sprites[currentChapter] != null && tileMap[currentChapter] != null) {
                                menuTop = columns[currentChapter] * cellWidth2[currentChapter];
                                mapPixelHeight = hitList[currentChapter] * cellHeight2[currentChapter];
                                computeOffset();
                            } else {
                                menuTop = viewWidth;
                                mapPixelHeight = viewHeight;
                            }
                            // scrollEnd of -1 is set in phases 0 and 1 and means the scroll range
                            // has not been set yet. In that case the range becomes the full map
                            // width.
                            if (dragStartY == -1) {
                                dragStartX = 0;
                                dragStartY = menuTop;
                            }
                            layout: {
                                // When resuming with confirmShown set, node layout is kept while
                                // the first node's state is 12 or less.
                                if (confirmShown) {
                                    short firstNode = spriteX[0];
                                    if (nodeStates[firstNode] <= 12) {
                                        break layout;
                                    }
                                }
                                resetNodes();
                                relayoutNodes();
                                startScroll(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
                                if (((flags = animations[currentChapter].getStat(6) | flags & 0xf000) & 0x800) == 2048) {
                                    placeNode(hudSprites[2], 0, 10, 2, 0);
                                    placeNode(hudSprites[2], 1, 11, 2, 0);
                                }
                            }
                            unlockInput();
                            popFlags(animations[currentChapter].getStat(7), 4);
                            markDirty(11, 13);
                            markDirty(11, 14);
                            // Record 11860 is used only when the cursor object is in range and its
                            // value 5 is 14. Otherwise the default 5891 is written and counter is
                            // reset.
                            int recordId = 5891;
                            if (activeObjects[currentChapter] != null && cursorIndex != -1 && cursorIndex < activeObjects[currentChapter].length
                                    && activeObjects[currentChapter][cursorIndex].getStat(5) == 14) {
                                recordId = 11860;
                            } else {
                                counter = -1;
                            }
                            writeRecord(recordId, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                            buildTileTable(currentPlayer);
                            buildEntryTable();
                            selectCell(animations[currentChapter].getStat(10), animations[currentChapter].getStat(11));
                            setPage(0, 0);
                            if (currentPlayer == 1) {
                                updateSelection();
                                writeRecord(5890, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                                updateMenuCursor();
                                popFlags(animations[currentChapter].getStat(7), 3);
                            } else if (currentPlayer == 5) {
                                checkInteraction(false, true);
                                resetNodes();
                                relayoutNodes();
                                flags = animations[currentChapter].getStat(6) | flags & 0xf000;
                            } else if (currentPlayer == 6 && allowCameraUpdates2) {
                                for (int index = 0; index < activeObjects[currentChapter].length; index++) {
                                    setObjectState(activeObjects[currentChapter][index].index, 6, activeObjects[currentChapter][index].getAttribute(1));
                                }
                            }
                            restoreState(1);
                            cursorIndex = -1;
                            lastStateCode = filterType;
                            filterType = 4;
                            prevMenuRow = filterRow;
                            filterRow = 0;
                            confirmShown = true;
                            if (isPaused && animations[currentChapter].getStat(12) != -1) {
                                SoundServer.stopAll();
                                if (currentPlayer == 9 || currentPlayer == 10) {
                                    SoundServer.playSound(109);
                                }
                                isPaused = false;
                                break;
                            }
                        } else if (phase == 4) {
                            saveState(1);
                            exitCounter++;
                            if (levelData3[16] != 2 && (flagMask & 8) == 8) {
                                updateEntities();
                            }
                        }
                    }
                    return;
                }
            case 3:
                {
                    int phase = event;
                    int slot = arg;
                    if (phase == 2) {
                        if (bonusX != 3) {
                            setSpriteActive(cursorY2, isPointerOver(0, 280, 30, 30));
                            setSpriteActive(buttonFireX, !isPointerOver(0, 280, 30, 30));
                            setSpriteActive(downArrowIcon, isPointerOver(210, 280, 30, 30));
                            setSpriteActive(buttonFireY, !isPointerOver(210, 280, 30, 30));
                            if (!isKeyPressed(8256) && !isTappedInBox(210, 280, 30, 30)) {
                                if (!isKeyPressed(2064) && !isTappedInBox(0, 280, 30, 30)) {
                                    if (!isKeyPressed(4352) && !isTappedInBox(210, 250, 30, 30)) {
                                        if (!isKeyPressed(1028) && !isTappedInBox(210, 190, 30, 30)) {
                                            // A back key with entries on page 2, or an empty match
                                            // list, closes the selector.
                                            if (isKeyPressed(81920) && entryCount[2] > 0 || matchCount <= 0) {
                                                popState();
                                            } else if (!isKeyPressed(65536) && !isTappedInBox(180, 350, 60, 30) || entryCount[2] != 0) {
                                                if (hasExtendedData) {
                                                    if (isPointerOver(80, 322, 80, 32)) {
                                                        updateSlotState(6);
                                                    } else {
                                                        updateSlotState(5);
                                                    }
                                                    if (isKeyPressed(262176) || isTappedInBox(80, 322, 80, 32) || isTappedInBox(0, 110, 205, 120)) {
                                                        // With extended data, the chosen entry is passed to
                                                        // the dialog through pendingIndex, which state 0
                                                        // checks in phase 2.
                                                        pendingIndex = itemIndex[focusIndex];
                                                        popState();
                                                    }
                                                } else if (difficulty != -1) {
                                                    // An attack started on an earlier frame closes the
                                                    // selector on this frame and then switches state
                                                    // according to difficulty: 1 and 2 go to 7, 3 goes
                                                    // to 8.
                                                    if (attackInProgress) {
                                                        attackInProgress = false;
                                                        popState();
                                                        switch (difficulty) {
                                                            case 1:
                                                            case 2:
                                                                transitionTo(2, 7);
                                                                break;
                                                            case 3:
                                                                transitionTo(2, 8);
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    if (isPointerOver(80, 322, 80, 32)) {
                                                        updateSlotState(6);
                                                    } else {
                                                        updateSlotState(5);
                                                    }
                                                    if (isKeyPressed(393248) || isTappedInBox(0, 0, 240, 240)
                                                            || isTappedInBox(0, 350, 60, 30) && bonus != 0 || isTappedInBox(80, 322, 80, 32)) {
                                                        int itemIndex;
                                                        // cellFlags holds 12 ints per entry, and the high
                                                        // byte of slot 1 is the tile row.
                                                        int itemOffset = (itemIndex = GameCanvas.itemIndex[focusIndex]) * 12;
                                                        if (difficulty == 1) {
                                                            // With difficulty 1 the attack needs at least one
                                                            // item counted from column 13 of that row. Otherwise
                                                            // a notice is shown and nothing starts.
                                                            if (countItems(cardTable[attrTable[itemOffset + 1] >> 8][13]) > 0) {
                                                                int tileRow = attrTable[itemOffset + 1] >> 8;
                                                                short tileId;
                                                                if ((tileId = cardTable[tileRow][3]) != -1) {
                                                                    requestTile(tileId);
                                                                }
                                                                attackInProgress = true;
                                                            } else {
                                                                showNotice(2410, 0, 3, 0);
                                                            }
                                                        } else {
                                                            int tileRow = attrTable[itemOffset + 1] >> 8;
                                                            short tileId;
                                                            if ((tileId = cardTable[tileRow][3]) != -1) {
                                                                requestTile(tileId);
                                                            }
                                                            attackInProgress = true;
                                                        }
                                                    }
                                                }
                                            } else {
                                                popState();
                                            }
                                        } else {
                                            moveCursor(cursorIndex2[activePage] - 1, false);
                                            dirtyFlags |= 0xf;
                                        }
                                    } else {
                                        moveCursor(cursorIndex2[activePage] + 1, false);
                                        dirtyFlags |= 0xf;
                                    }
                                } else {
                                    selectItem(focusIndex - 1, slot);
                                }
                            } else {
                                selectItem(focusIndex + 1, slot);
                            }
                        } else {
                            // Page 2 layout: three 70-pixel tabs starting at x = 30. tabIndex
                            // follows the cursor and wraps within 0 to 2.
                            int unusedCount = 0;
                            for (int tab = 0; tab < 3; tab++) {
                                if (isPointerOver(30 + tab * 70, 270, 70, 35) && moveCursor(cursorIndex2[activePage] + (tab - holdTicks3), true)) {
                                    holdTicks3 = tab;
                                    dirtyFlags |= 0xf;
                                }
                            }
                            if (isKeyPressed(8256) && !isBossMode) {
                                int startCursor = cursorIndex2[activePage];
                                int unusedStep = 0;
                                int previousCursor;
                                // Steps the cursor until the entry under it is not 16, or until it
                                // leaves the list or stops moving. If no valid entry is found, the
                                // cursor is restored to where it started.
                                do {
                                    previousCursor = cursorIndex2[activePage];
                                    moveCursor(cursorIndex2[activePage] + 1, true);
                                    if (++holdTicks3 > 2) {
                                        holdTicks3 = 0;
                                    }
                                } while (cursorIndex2[activePage] < entryCount[activePage] && previousCursor != cursorIndex2[activePage]
                                        && layerTilesC[activePage][cursorIndex2[activePage]] == 16);
                                if (cursorIndex2[activePage] < entryCount[activePage] && previousCursor != cursorIndex2[activePage]) {
                                    dirtyFlags |= 0xf;
                                } else {
                                    cursorIndex2[activePage] = startCursor;
                                }
                            } else if (isKeyPressed(2064) && !isBossMode) {
                                int startCursor = cursorIndex2[activePage];
                                int unusedStep = 0;
                                int previousCursor;
                                do {
                                    previousCursor = cursorIndex2[activePage];
                                    moveCursor(cursorIndex2[activePage] - 1, true);
                                    if (--holdTicks3 < 0) {
                                        holdTicks3 = 2;
                                    }
                                } while (cursorIndex2[activePage] >= 0 && previousCursor != cursorIndex2[activePage]
                                        && layerTilesC[activePage][cursorIndex2[activePage]] == 16);
                                if (cursorIndex2[activePage] >= 0 && previousCursor != cursorIndex2[activePage]) {
                                    dirtyFlags |= 0xf;
                                } else {
                                    cursorIndex2[activePage] = startCursor;
                                }
                            } else if (!isKeyPressed(393248) && (!isTappedInBox(0, 350, 60, 30) || bonus == 0) && !isTappedInBox(80, 322, 80, 32)
                                    || isBossMode) {
                                if (!isKeyPressed(81920) && !isTappedInBox(180, 350, 60, 30)) {
                                    for (int tab = 0; tab < 3; tab++) {
                                        int tabSlot;
                                        if (isTappedInBox(30 + tab * 70, 270, 70, 35) && !isBossMode && (tabSlot = findMatchingSlot(14)) != -1) {
                                            holdTicks3 = 0;
                                            // Same packing as in state 0, but using commandTable
                                            // row 14, which phase 0 fills with 4 or 16 per tab.
                                            int command = 0xe0000 | tabSlot << 2 & 0xffff;
                                            handleCommand(cellFlags[command >> 16][(command & 0xffff) + 2], cellFlags[command >> 16][(command & 0xffff) + 3]);
                                        }
                                    }
                                } else {
                                    holdTicks3 = 0;
                                    popState();
                                }
                            } else {
                                int tabSlot;
                                if ((tabSlot = findMatchingSlot(14)) != -1) {
                                    holdTicks3 = 0;
                                    int command = 0xe0000 | tabSlot << 2 & 0xffff;
                                    handleCommand(cellFlags[command >> 16][(command & 0xffff) + 2], cellFlags[command >> 16][(command & 0xffff) + 3]);
                                }
                            }
                        }
                        checkArrowInput();
                        updateScript();
                        break;
                    }
                    if (phase == 3) {
                        if ((dirtyFlags & 0xf) == 15 || (dirtyFlags & 0x4000) == 16384) {
                            selectItem2(slot);
                            if (bonusX == 3 || difficulty != -1 || bonusZ == 32) {
                                updateTileFlags(slot, 15);
                            }
                            if (bonusX == 3) {
                                activePage = 2;
                            } else {
                                activePage = 0;
                            }
                            setTextRange(activeTargets[slot], 0, 0);
                            if (bonusX != 3) {
                                int targetSlot = slot;
                                if (focusSprite != null && focusIndex != -1) {
                                    loadCellRect(activeTargets[targetSlot], 11);
                                    int clipX = anchorBounds[0];
                                    int clipY = anchorBounds[1];
                                    int clipWidth = anchorBounds[2];
                                    int clipHeight = anchorBounds[3];
                                    activeGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    if (bonusX != 1) {
                                        setAnimation(focusSprite, -1, focusFrame);
                                        // The frame is centred inside the anchor rectangle as it
                                        // was before setAnimation updated anchorBounds.
                                        clipX += (clipWidth - anchorBounds[2]) / 2;
                                        clipY += (clipHeight - anchorBounds[3]) / 2;
                                    }
                                    focusSprite.paintFrame(activeGraphics, focusFrame, clipX, clipY, 0, 0, 0);
                                }
                            }
                        }
                        if (isPointerOver(80, 322, 80, 32)) {
                            updateSlotState(6);
                        } else {
                            updateSlotState(5);
                        }
                        updateArrowSlots();
                        if (hasFlagB) {
                            setTextRange(10, 0, 0);
                            paintBars();
                        }
                        updateSceneInput();
                        needsRedraw2 = true;
                        break;
                    }
                    if (phase == 0) {
                        runSceneLoad();
                        dataPos = pageOffsets[currentIndex2];
                        // Parameter block of this state: three big-endian ints (bonusX, bonusZ,
                        // difficulty) and then one byte, a show flag. This is the same layout that
                        // state 0 writes before pushing state 3.
                        bonusX = readBigEndianInt(levelData2, dataPos);
                        dataPos += 4;
                        bonusZ = readBigEndianInt(levelData2, dataPos);
                        dataPos += 4;
                        difficulty = readBigEndianInt(levelData2, dataPos);
                        dataPos += 4;
                        byte[] bytes = levelData2;
                        int position = dataPos;
                        byte[] bytesCopy = bytes;
                        byte showFlag = (byte) bytes[position];
                        dataPos++;
                        isBossMode = false;
                        if (bonusX != 3) {
                            if (bonusX == 0) {
                                setTargetSlot(0);
                            } else {
                                setTargetSlot(1);
                            }
                            int layout = bonusX;
                            int targetSlot = slot;
                            int layoutType = layout;
                            int target = activeTargets[targetSlot];
                            switch (layoutType) {
                                case 1:
                                    markDirty(target, 3);
                                    markDirty(target, 4);
                                    markDirty(target, 5);
                                    setCell(target, 11, 2712);
                                    setCellRect(target, 11, 6, 200, 68, 80);
                                    setCellRect(target, 9, 79, 206, 147, 64);
                                    break;
                                case 2:
                                    clearDirty(target, 3);
                                    clearDirty(target, 4);
                                    clearDirty(target, 5);
                                    setCellRect(target, 11, 6, 205, 43, 43);
                                    setCellRect(target, 9, 54, 206, 172, 64);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            confirmed2 = true;
                            if (hasTouchInput()) {
                                setPending(8, 0);
                            }
                            setTargetSlot(2);
                            int firstTabCount;
                            if ((firstTabCount = countTab(0, 0, -1)) > 0) {
                                buildList(0, 0, -1);
                                int firstEntry;
                                int entryOffset = (firstEntry = itemIndex[0]) * 12;
                                int tileRow;
                                int row = tileRow = attrTable[entryOffset + 1] >> 8;
                                int flaggedCount = 0;
                                int lastColumn;
                                // Counts flagged columns from the last column of the half-width
                                // row down to column 7.
                                for (int column = lastColumn = cardTable[row].length / 2 - 1; column >= 7; column--) {
                                    if (isFlagged(row, column)) {
                                        flaggedCount++;
                                    }
                                }
                                int total = flaggedCount;
                                if (flaggedCount > 0) {
                                    // Each tab's entry in commandTable row 14 is 4 when the tab
                                    // has content and 16 when it is empty. Boss mode means all
                                    // three tabs are empty, and it then turns off tab navigation.
                                    cellFlags[14][0] = 4;
                                } else {
                                    cellFlags[14][0] = 16;
                                }
                            } else {
                                cellFlags[14][0] = 16;
                            }
                            int secondTabCount;
                            if ((secondTabCount = countTab(1, 0, -1)) > 0) {
                                cellFlags[14][4] = 4;
                            } else {
                                cellFlags[14][4] = 16;
                            }
                            int thirdTabCount;
                            if ((thirdTabCount = countTab(2, 0, -1)) > 0) {
                                cellFlags[14][8] = 4;
                            } else {
                                cellFlags[14][8] = 16;
                            }
                            isBossMode = cellFlags[14][0] == 16 && cellFlags[14][4] == 16 && cellFlags[14][8] == 16;
                        }
                        focusIndex = 0;
                        attackInProgress = false;
                        // With no show flag, or with difficulty -1, the target cell starts with
                        // animation state 0 in place of the selector.
                        if ((showFlag == 0 || difficulty == -1) && bonusX != 3) {
                            animationTable[activeTargets[slot]][1] = 0;
                            break;
                        }
                    } else {
                        if (phase == 1) {
                            if (bonusX == 3) {
                                confirmed2 = false;
                                if (cleared) {
                                    addEvent(17);
                                }
                                resetSlot(2);
                                cursorIndex2[2] = 0;
                                firstItem[2] = 0;
                                currentIndex[2] = 0;
                            }
                            matchCount = 0;
                            itemIndex = null;
                            focusSprite = null;
                            hasFlagB = true;
                            // Resets bonusX to 3 after a non-list mode so that the next exit takes
                            // the page 2 path.
                            if (bonusX != 3) {
                                dirtyFlags |= 0xf;
                                bonusX = 3;
                            }
                            animationTable[activeTargets[slot]][1] = 5;
                            break;
                        }
                        if (phase == 5) {
                            hasFlagB = false;
                            if (bonusX != 3) {
                                hasFlagB = true;
                                hideLeftArrow();
                                hideRightArrow();
                                dirtyFlags |= 0xf;
                                buildList(bonusX, bonusZ, difficulty);
                                loadCellRect(activeTargets[slot], 2);
                                // Arrows are drawn only when there is more than one choice. They
                                // sit 9 pixels inside the anchor and are centred vertically for a
                                // 15-pixel arrow.
                                if (matchCount > 1) {
                                    drawArrows(anchorBounds[0] + 9, anchorBounds[1] + (anchorBounds[3] - 15) / 2, anchorBounds[0] + anchorBounds[2] - 9,
                                            anchorBounds[1] + (anchorBounds[3] - 15) / 2, 2);
                                }
                                if (!running) {
                                    selectItem(focusIndex, slot);
                                }
                            } else {
                                hasFlagB = true;
                                hideLeftArrow();
                                hideRightArrow();
                                setCell(10, 7, 5898);
                                counter = -1;
                                activePage = 2;
                                setTextRange2(14, 2565, 2);
                            }
                            lockInput();
                            if (hasMinimap && !confirmed2) {
                                hasFlagB = true;
                                setCell(10, 7, 5894);
                                counter = -1;
                            }
                        }
                    }
                    return;
                }
            case 4:
                {
                    int phase = event;
                    if (event == 2) {
                        if (idleTimer < 0) {
                            idleTimer = 0;
                        }
                        // idleTimer adds up the elapsed milliseconds taken from speed, so each
                        // loader phase stays on screen for at least 3000 ms.
                        idleTimer += speed;
                        if (loaderPhase == 0) {
                            // Any step other than 0 or 1 is forced to -100. After the increment
                            // that is -99, and a negative turnCounter means this phase has finished
                            // its work.
                            if (turnCounter != 1 && turnCounter != 0) {
                                turnCounter = -100;
                            }
                            turnCounter++;
                            if (!allowLoad) {
                                allowLoad = removeEvent2Check(4);
                            }
                            if (idleTimer >= 3000 && allowLoad && turnCounter < 0) {
                                finishSpritesOf(backgroundSprite2, 0);
                                backgroundSprite2 = null;
                                System.gc();
                                setAnimation(backgroundSprite2 = loadSprite(48, 0, true, false), 0, 0);
                                spawnSprite(backgroundSprite2, 0, 120 - (anchorBounds[2] >> 1), 190 - (anchorBounds[3] >> 1), 0, 0, 3, false, false, -1, -1,
                                        260, 0);
                                idleTimer = 0;
                                turnCounter = 0;
                                loaderPhase = 1;
                                allowLoad = false;
                                break;
                            }
                        } else if (loaderPhase == 1) {
                            // Runs one init step per frame: 0 sets up layers, 1 the block table, 2
                            // loads the scene. The next frame goes to the default branch and marks
                            // the phase finished.
                            switch (turnCounter) {
                                case 0:
                                    initLayers();
                                    break;
                                case 1:
                                    initBlockTable();
                                    break;
                                case 2:
                                    loadSceneWith(2, 21);
                                    break;
                                default:
                                    turnCounter = -100;
                                    break;
                            }
                            turnCounter++;
                            if (!allowLoad) {
                                allowLoad = removeEvent2Check(4);
                            }
                            if (idleTimer >= 3000 && allowLoad && turnCounter < 0) {
                                finishSpritesOf(backgroundSprite2, 0);
                                backgroundSprite2 = null;
                                System.gc();
                                idleTimer = 0;
                                turnCounter = 0;
                                loaderPhase = 2;
                                allowLoad = false;
                                break;
                            }
                        } else if (loaderPhase == 2 && idleTimer >= 3000) {
                            // The splash sprites are released before the main load is queued, so
                            // their memory is free for it.
                            nodeCells[0] = null;
                            nodeCells[1] = null;
                            System.gc();
                            queueEvent(7, -1);
                            queueEvent(40, 1);
                            queueEvent(40, 2);
                            queueEvent(40, 3);
                            queueEvent(40, 4);
                            queueEvent(2, 10);
                            queueEvent(3, -1);
                            queueEvent(0, -1);
                            queueEvent(8, -1);
                            resetResources();
                            queueEvent(48, -1);
                            queueEvent(13, -1);
                            queueEvent(14, -1);
                            queueEvent(12, -1);
                            byte[] chunk = readChunk(51);
                            DataInputStream stream;
                            short[] values = readShortArray(stream = new DataInputStream(new ByteArrayInputStream(chunk)), 1);
                            for (int index = 0; index < values.length; index++) {
                                // Packs the array index into the high 16 bits and the value into
                                // the low 16 bits. For example, index 2 with value -1 becomes
                                // 0x2ffff.
                                queueEvent(5, index << 16 | values[index] & 0xffff);
                            }
                            queueEvent(47, 10);
                            queueEvent(4, -1);
                            queueEvent(1, -1);
                            queueEvent(49, -1);
                            queueEvent(6, -1);
                            queueEvent(44, -1);
                            menuCount = 0;
                            int nextState = 6;
                            switchState(6, false);
                            break;
                        }
                    } else if (phase == 3) {
                        // The background colour depends on the loader phase.
                        int color = 16317688;
                        if (loaderPhase == 1) {
                            color = -2;
                        } else if (loaderPhase == 2) {
                            color = 0;
                        }
                        screenGraphics.setColor(color);
                        screenGraphics.setClip(0, 0, 240, 380);
                        screenGraphics.fillRect(0, 0, 240, 380);
                        if (loaderPhase == 2) {
                            drawImageById(5399, 0, 0, 240, 380, 2624);
                            break;
                        }
                    } else if (phase == 0) {
                        spriteCount = 0;
                        // Resets all 64 sprite slots and their order before anything is spawned.
                        for (short index = 0; index < 64; index++) {
                            spriteX[index] = index;
                            nodeCells[index] = null;
                        }
                        loadPages(8);
                        setAnimation(backgroundSprite2 = loadSprite(47, 0, true, false), 0, 0);
                        spawnSprite(backgroundSprite2, 0, 120 - (anchorBounds[2] >> 1), 190 - (anchorBounds[3] >> 1), 0, 0, 3, false, false, -1, -1, 260, 0);
                        turnCounter = 0;
                        idleTimer = 0;
                        loaderPhase = 0;
                        allowLoad = false;
                        if (!tapHeldFlag) {
                            // A failure to load this sprite is logged and the flag is still set,
                            // so the load is not attempted again.
                            try {
                                pressedSprite = loadSprite(49, 0, true, false);
                            } catch (Exception ex) {
                                System.out.println("-----------Error while loading virtualkeys...");
                            }
                            tapHeldFlag = true;
                        }
                        if (!tapDoubleFlag2) {
                            releaseSprite = loadSprite(50, 0, true, false);
                            tapDoubleFlag2 = true;
                            break;
                        }
                    } else {
                        if (phase == 1) {
                            pageData[8] = null;
                            fonts[1] = null;
                            System.gc();
                            break;
                        }
                        if (phase == 5 && backgroundSprite2 != null) {
                            setSpriteActive(findSprite(backgroundSprite2, 0), true);
                        }
                    }
                    return;
                }
            case 5:
                handleMode(arg, event);
                return;
            case 6:
                runScriptOp(arg, event);
                return;
            case 7:
                runScrollState(arg, event);
                return;
            case 8:
                runMenuState(arg, event);
                return;
            case 9:
                {
                    int phase = event;
                    if (event == 2) {
                        int key = 0;
                        if (isKeyPressed(393216)) {
                            key = 25;
                        } else if (isKeyPressed(65536)) {
                            key = 26;
                        } else if (isKeyPressed(1024)) {
                            key = 21;
                        } else if (isKeyPressed(4096)) {
                            key = 32;
                        } else if (isKeyPressed(2048)) {
                            key = 23;
                        } else if (isKeyPressed(8192)) {
                            key = 24;
                        } else if (isKeyPressed(4)) {
                            key = 21;
                        } else if (isKeyPressed(16)) {
                            key = 23;
                        } else if (isKeyPressed(32)) {
                            key = 25;
                            // This key also clears gameThread.
                            gameThread = null;
                        } else if (isKeyPressed(64)) {
                            key = 24;
                        } else if (isKeyPressed(256)) {
                            key = 32;
                        }
                        // Any exception from the input handler is swallowed, so a failing key
                        // press never ends the state step.
                        try {
                            if (InputHandler.processKey(key)) {
                                handleCommand(40, 1);
                            }
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    if (phase == 3) {
                        try {
                            InputHandler.paint(activeGraphics);
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                    if (phase == 0) {
                        if (!rewardGiven) {
                            flagMask &= ~0x40;
                            loadPack(1);
                            saveRecord();
                        }
                        try {
                            // A text of length 2 is treated as missing, and the built-in fallback
                            // message is shown in its place.
                            if ((debugText = new String(getTileData(5379))).length() == 2) {
                                InputHandler.showMessage("L\u00c4DT...", 0);
                                break;
                            }
                            InputHandler.showMessage(new String(getTileData(5379)), 0);
                        } catch (Exception ex) {
                            break;
                        }
                    } else if (phase != 1 && phase == 5) {
                        selectCell(0, 0);
                    }
                    return;
                }
            case 10:
                handleEvent(arg, event);
                break;
            case 11:
                handlePauseState(arg, event);
                return;
            case 13:
                handleSelectorEvent(arg, event);
                return;
            case 14:
                handleSingleState(event);
                return;
            case 15:
                handleEvent2(arg, event);
                return;
            case 16:
                handleOverlayState(event);
                return;
            case 17:
                {
                    int phase = event;
                    if (event == 2) {
                        actorTable[currentChapter][9].setAttribute(5, 5);
                        actorTable[currentChapter][10].setAttribute(5, 8);
                        // Event 20 closes the state. Holding left or the left box moves the count
                        // by -2, and right by +2. Each direction restarts both arrow actors with
                        // its own attributes.
                        if (removeEvent2Check(20)) {
                            popState();
                        } else if (!isKeyHeld(2064) && !isPointerOver(200, 105, 13, 20)) {
                            if (isKeyHeld(8256) || isPointerOver(220, 105, 13, 20)) {
                                actorTable[currentChapter][9].setAttribute(5, 6);
                                actorTable[currentChapter][9].resetFrame();
                                actorTable[currentChapter][10].setAttribute(5, 10);
                                actorTable[currentChapter][10].resetFrame();
                                changeCount(2);
                            }
                        } else {
                            actorTable[currentChapter][9].setAttribute(5, 7);
                            actorTable[currentChapter][9].resetFrame();
                            actorTable[currentChapter][10].setAttribute(5, 9);
                            actorTable[currentChapter][10].resetFrame();
                            changeCount(-2);
                        }
                        updateState();
                        checkArrowInput();
                        tickBlink();
                        updateHitTargets();
                        updateScript();
                        break;
                    }
                    if (phase == 3) {
                        drawRowA(0);
                        updateArrowSlots();
                        if (hasFlagB) {
                            setTextRange(10, 0, 0);
                            paintBars();
                        }
                        updateSceneInput();
                        break;
                    }
                    if (phase == 0) {
                        dataPos = pageOffsets[currentIndex2];
                        currentPlayer = readBigEndianInt(levelData2, dataPos);
                        dataPos += 4;
                        actorTable[currentChapter][9].setAttribute(6, 0);
                        actorTable[currentChapter][10].setAttribute(6, 0);
                        cursorIndex = -1;
                        break;
                    }
                    if (phase == 1) {
                        confirmShown = false;
                        break;
                    }
                    if (phase == 5) {
                        fillRows(0, 43, 240, 256);
                        resetNodes();
                        relayoutNodes();
                        startScroll(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
                        flags = 0x460 | flags & 0xf000;
                        dragStartX = 0;
                        dragStartY = menuTop;
                        beginScroll(210, 130);
                        lockInput();
                        dialogOpen = true;
                        hasFlagB = true;
                        writeRecord(5897, 5, animations[currentChapter].getStat(8), animations[currentChapter].getStat(9));
                        actorTable[currentChapter][9].setAttribute(6, 6);
                        actorTable[currentChapter][10].setAttribute(6, 6);
                        selectCell(animations[currentChapter].getStat(10), animations[currentChapter].getStat(11));
                        break;
                    }
                    if (phase == 4) {
                        confirmShown = false;
                        actorTable[currentChapter][9].setAttribute(6, 0);
                        actorTable[currentChapter][10].setAttribute(6, 0);
                    }
                    return;
                }
            case 18:
                {
                    int phase = event;
                    System.out.println("isYesSelected: ");
                    if (phase == 2) {
                        if (isPointerOver(0, 180, 240, 25)) {
                            instance.keyPressed(-1);
                        }
                        if (isPointerOver(0, 209, 240, 25)) {
                            instance.keyPressed(-2);
                        }
                        // A tap released on the row that is already selected confirms it by
                        // sending key -5.
                        if (isPointerInBox(0, 180, 240, 25, false) && paused) {
                            instance.keyPressed(-5);
                        } else if (isPointerInBox(0, 209, 240, 25, false) && !paused) {
                            instance.keyPressed(-5);
                        }
                        // defaultIndex packs the menu state. The low 2 bits are the highlighted
                        // row (1 for yes), and bit 2 (value 4) means the menu is shown. For
                        // example, 5 is the menu shown with yes highlighted.
                        if (!isKeyPressed(1028) && !isPointerOver(0, 158, 240, 14) && !isDraggedInBox(0, 158, 240, 14) || (defaultIndex & 3) != 0) {
                            if (!isKeyPressed(4352) && !isPointerOver(0, 178, 240, 14) && !isDraggedInBox(0, 178, 240, 14) || (defaultIndex & 3) != 1) {
                                if (isKeyPressed(393248) || isTappedInBox(0, 350, 60, 30) && bonus != 0) {
                                    codeArmed = true;
                                }
                            } else {
                                defaultIndex = 4;
                                paused = false;
                            }
                        } else {
                            defaultIndex = 5;
                            paused = true;
                        }
                        // After a confirm the choice blinks, toggling on every second frame for 10
                        // frames. It is then applied: sound is enabled only when yes was
                        // highlighted, 1 is written to the next state's block, and the game
                        // switches to state 8.
                        if (codeArmed && exitCounter <= 10) {
                            if (exitCounter++ % 2 != 0) {
                                blinkOn2 = !blinkOn2;
                                break;
                            }
                        } else if (exitCounter > 10) {
                            blinkOn2 = false;
                            codeArmed = false;
                            exitCounter = 0;
                            lastRepaintTime = System.currentTimeMillis();
                            clearPointerDown();
                            SoundServer.soundEnabled = (defaultIndex & 3) == 1;
                            defaultIndex = 0;
                            dataPos = pageOffsets[currentIndex2 + 1];
                            writeBigEndianInt(levelData2, dataPos, 1);
                            dataPos += 4;
                            int nextState = 8;
                            switchState(8, false);
                            break;
                        }
                    } else if (phase == 3) {
                        // Paints only while bit 2 of defaultIndex is set. The highlighted row gets
                        // the gradient, and the other row blinks during confirmation.
                        if (defaultIndex >> 2 == 1) {
                            screenGraphics.setColor(getColor(0));
                            screenGraphics.setClip(0, 0, 240, 380);
                            screenGraphics.fillRect(0, 0, 240, 380);
                            if ((defaultIndex & 3) == 1) {
                                drawGradient(0, 213, 240, 14, getColor(3811), getColor(3954), false, true);
                                activeGraphics.setColor(0);
                                activeGraphics.drawLine(0, 213, 240, 213);
                                activeGraphics.drawLine(0, 213, 0, 227);
                                activeGraphics.setColor(16777215);
                                activeGraphics.drawLine(0, 227, 240, 227);
                                activeGraphics.drawLine(239, 213, 239, 227);
                                if (!blinkOn2) {
                                    drawGradient(0, 189, 240, 14, getColor(3954), getColor(3954), false, true);
                                    activeGraphics.setColor(0);
                                    activeGraphics.drawLine(0, 189, 240, 189);
                                    activeGraphics.drawLine(0, 189, 0, 203);
                                    activeGraphics.setColor(16777215);
                                    activeGraphics.drawLine(0, 203, 240, 203);
                                    activeGraphics.drawLine(239, 189, 239, 203);
                                }
                                drawArrows(135, 191, 97, 191, 0);
                            } else {
                                drawGradient(0, 189, 240, 14, getColor(3811), getColor(3954), false, true);
                                activeGraphics.setColor(0);
                                activeGraphics.drawLine(0, 189, 240, 189);
                                activeGraphics.drawLine(0, 189, 0, 203);
                                activeGraphics.setColor(16777215);
                                activeGraphics.drawLine(0, 203, 240, 203);
                                activeGraphics.drawLine(239, 189, 239, 203);
                                if (!blinkOn2) {
                                    drawGradient(0, 213, 240, 14, getColor(3954), getColor(3954), false, true);
                                    activeGraphics.setColor(0);
                                    activeGraphics.drawLine(0, 213, 240, 213);
                                    activeGraphics.drawLine(0, 213, 0, 227);
                                    activeGraphics.setColor(16777215);
                                    activeGraphics.drawLine(0, 227, 240, 227);
                                    activeGraphics.drawLine(239, 213, 239, 227);
                                }
                                drawArrows(135, 215, 97, 215, 0);
                            }
                            fonts[1].drawText(screenGraphics, getTileData(5376), 120, 157, 3);
                            fonts[1].drawText(screenGraphics, getTileData(4361), 120, 195, 3);
                            fonts[1].drawText(screenGraphics, getTileData(4356), 120, 219, 3);
                            needsRedraw2 = true;
                            break;
                        }
                    } else if (phase == 5) {
                        selectCell(0, 0);
                        setSpriteFrame(fonts[0], 0);
                        energy = (byte) fonts[0].getLineHeight();
                        // The menu opens shown (bit 4) with the current sound setting
                        // pre-selected.
                        defaultIndex = (byte) ((SoundServer.soundEnabled ? 1 : 0) | 4);
                    }
                    return;
                }
            case 21:
                {
                    int phase = event;
                    if (event == 2) {
                        // Any confirm key or tap anywhere turns sound on and moves to state 8.
                        if (isKeyPressed(-5) || isTappedInBox(0, 0, 240, 380)) {
                            System.out.println("State.AskSound 1111111111");
                            defaultIndex = 5;
                            paused = true;
                            SoundServer.soundEnabled = (defaultIndex & 3) == 1;
                            System.out.println("State.AskSound000000000000");
                            int nextState = 8;
                            switchState(8, false);
                            break;
                        }
                    } else if (phase == 3) {
                        System.out.println("drawwwwwwwwwwwwwwwww");
                        if (tapDoubleFlag2) {
                            screenGraphics.setClip(0, 0, 240, 380);
                            screenGraphics.setColor(0);
                            screenGraphics.fillRect(0, 0, 240, 380);
                            try {
                                tapIndex = spawnSprite(releaseSprite, 0, 0, 0, 0, 0, 2, false, false, -1, -1, 0, 0);
                                int[] instructionSpriteInfo = new int[4];
                                releaseSprite.getFrameBounds(instructionSpriteInfo, 0, 0, 0, 0, 0, 0);
                                // The frame bounds come back scaled by 256, so width and height
                                // are shifted down 8 bits. The image is then centred with (240 -
                                // width) >> 1.
                                instructionSpriteInfo[2] >>= 8;
                                instructionSpriteInfo[3] >>= 8;
                                setSpritePosition(tapIndex, 240 - instructionSpriteInfo[2] >> 1, 5);
                                setSpriteActive(tapIndex, true);
                                drawImageById(5403, 0, instructionSpriteInfo[3] + 10, 240, 40, 2624);
                                drawImageById(5404, 0, instructionSpriteInfo[3] + 60, 240, 40, 2624);
                                drawElement(13, 12, false);
                            } catch (Exception ex) {
                                System.out.println(new StringBuffer()
                                        .append("-----------Error while drawing instruction...").append(ex.getMessage())
                                        .toString());
                            }
                            needsRedraw2 = true;
                            break;
                        }
                    } else {
                        if (phase == 0) {
                            clearDirty(13, 12);
                            clearDirty(13, 11);
                            active = true;
                            break;
                        }
                        if (phase == 1) {
                            // Releases the instruction sprite and drops virtualKeys. After this,
                            // virtualKeysLoaded is still true while virtualKeys is null, so phase
                            // 3 must not run again without reloading.
                            if (tapIndex != -1) {
                                markSpriteDone(tapIndex);
                                clearSpriteRepeat(tapIndex);
                                tapIndex = -1;
                            }
                            finishSpritesOf(releaseSprite, 0);
                            releaseSprite.release();
                            releaseSprite = null;
                            System.gc();
                        }
                    }
                    return;
                }
            default:
                break;
        }
    }
}
