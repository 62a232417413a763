package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static GloftCSIM midlet;
    public static GameCanvas instance;
    private static boolean pressArmed = false;
    private static boolean paused = false;
    public static boolean running = true;
    private static int frameCounter = 0;
    private static int cameraY2 = 0;
    private static int speed = 0;
    private static boolean active = true;
    static int currentIndex2;
    private static int[] screenStates;
    private static int[] pageOffsets;
    private static byte[] levelData2;
    private static int dataPos;
    private static byte[][][] tileData;
    private static Sprite[] fonts = new Sprite[2];
    private static int cursorX2;
    private static int cursorY;
    private static int selectedIndex;
    private static int cursorMax;
    private static boolean needsRedraw2;
    static byte energy;
    private static byte[] commandBytes;
    private static int viewX;
    private static int cursorX3;
    private static int viewHeight2;
    private static int cursorZ;
    private static boolean dirty;
    private static int blinkPhase = 0;
    private static String[] labelTexts = new String[16];
    private static String[] debugLines = new String[16];
    private static int baseX = 0;
    private static int buttonCount = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int cellTop = 0;
    private static int cursorCol = 0;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static long timerStart = 0;
    private static long currentPollTimeMs = 0;
    private static boolean isPaused = false;
    static Image background;
    private static Graphics bufferGraphics;
    public static short[][][] tileMap;
    private static int[] columns;
    private static int[] animFrames;
    private static Graphics activeGraphics;
    private static boolean dialogOpen;
    private static boolean hasFlagB;
    private static long menuStartTime;
    private static Sprite backgroundSprite;
    private static short[] itemCounts2;
    private static byte byteState;
    private static short buttonIconA;
    private static short buttonIconC;
    private static short[] barIcons;
    private static int offsetY;
    public static int cameraOffsetX2;
    public static int cameraOffsetY2;
    public static int viewWidth;
    private static int viewHeight;
    private static int menuTop;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean canScroll;
    public static int[] anchorBounds;
    private static int labelWidth;
    public static Sprite[] hudSprites;
    private static short[][] hitBoxes;
    private static short cursorSpriteId;
    private static short pendingSoundB;
    private static int[] activeTargets;
    private static int[] dirtyFlags2;
    private static int[] cursorIndex2;
    private static byte activePage;
    private static int scrollVelocity;
    private static int scrollPos;
    private static int scrollPosFine;
    private static int scrollMin;
    private static int scrollMax;
    private static int bonus;
    private static int filterType;
    private static int filterRow;
    private static int lastStateCode;
    private static int prevMenuRow;
    private static int activeLevelMode;
    private static int loadSlot;
    private static int baseX2;
    private static int baseY;
    private static int flags;
    private static int contentWidth;
    private static int contentHeight;
    private static short[] buttonIds;
    private static Sprite2[][] doorObjects;
    public static Sprite2[][] activeObjects;
    private static Sprite2[] animations;
    public static byte currentChapter = 0;
    private static short flagMask;
    private static Sprite activeIcon;
    private static int cursorAnimA;
    private static int maxScroll;
    private static boolean loading;
    private static boolean confirmPending;
    private static boolean confirmed;
    private static boolean exitPending;
    private static boolean helpShown;
    private static int holdFrames;
    private static int scrollTopOffset;
    private static int scrollBottomOffset;
    private static int pendingIndex2;
    private static int menuCount;
    private static boolean bonusA;
    private static boolean bonusB;
    private static boolean exitRequested2;
    private static short[] cardSlots2;
    private static short[] slotTable;
    private static int cardCount;
    private static short[][] cellFlags;
    private static boolean[] visitedFlags;
    private static byte[] spriteFlags = new byte[64];
    private static boolean hoverChecked = false;
    private static int holdTicks1 = 0;
    private static int exitCounter = 0;
    private static boolean blinkOn2 = false;
    private static boolean codeArmed = false;
    private static int holdTicks2 = 0;

    private static void onStateChange(int phase) {
        if (phase == 2) {
            if (loading) {
                updateState();
                if (cursorAnimA == 4) {
                    int extent;
                    // maxScroll only grows while loading. It records the furthest extent of the
                    // base past the view: vertical when cursorAnimA is 4, horizontal otherwise.
                    if ((extent = baseY - getViewY()) > maxScroll) {
                        maxScroll = extent;
                    }
                } else {
                    int extent;
                    if ((extent = baseX2 - getViewX()) > maxScroll) {
                        maxScroll = extent;
                    }
                }
            }
            updateHitTargets();
            if (activateInteractive(4)) {
                int slot = 0;
                int animation = 1;
                if (cursorAnimA == 4) {
                    animation = 1;
                }
                if (cursorAnimA == 3) {
                    animation = 0;
                    helpShown = false;
                }
                if (cursorAnimA == 1) {
                    animation = 1;
                }
                loading = true;
                drawSlot(0, animation, 2, 0);
            }
            if (confirmed && cursorAnimA == 4) {
                drawSlot(0, 4, 2, 0);
                drawSlot(1, 5, 2, 0);
                setSpritePosition(buttonIds[0], baseX2, baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2 + scrollTopOffset);
                setSpritePosition(buttonIds[1], baseX2, baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2 + scrollBottomOffset);
            }
            if (!confirmed && (activateInteractive(3) || confirmPending)) {
                if (!confirmPending) {
                    scrollTopOffset = 0;
                    scrollBottomOffset = 0;
                    drawSlot(0, 4, 2, 0);
                    drawSlot(1, 5, 2, 0);
                    confirmPending = true;
                    // The low four bits of flags are replaced with 1 and all other bits are kept.
                    flags = flags & 0xFFFFFFF0 | 1;
                } else {
                    int moving = 2;
                    // The two button offsets move 6 pixels a frame toward their limits, one up and
                    // one down. Each offset that reaches its limit takes one off moving. The
                    // toggle runs only when both have stopped and an item is pending.
                    int topLimit = cameraOffsetY2 - 10 - baseY;
                    int bottomLimit = cameraOffsetY2 + viewHeight - 70 - baseY;
                    if (scrollTopOffset - 6 > topLimit) {
                        scrollTopOffset -= 6;
                    } else {
                        --moving;
                        scrollTopOffset = topLimit;
                    }
                    if (scrollBottomOffset + 6 < bottomLimit) {
                        scrollBottomOffset += 6;
                    } else {
                        --moving;
                        scrollBottomOffset = bottomLimit;
                    }
                    setSpritePosition(buttonIds[0], baseX2, baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2 + scrollTopOffset);
                    setSpritePosition(buttonIds[1], baseX2, baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2 + scrollBottomOffset);
                    if (moving <= 0 && pendingIndex2 > -1) {
                        toggleItem(pendingIndex2);
                        pendingIndex2 = -1;
                        confirmPending = false;
                        confirmed = true;
                    }
                }
            }
            updateSceneInput();
            // && binds tighter than ||. Any of three conditions leads to exit: the interactive 15
            // fires, a key or tap is made while pollCommands returns false, or exitPending is set
            // and the other key is pressed.
            if (activateInteractive(15) || (isKeyPressed(65536) || isTapInBox(178, 352, 60, 40)) && !pollCommands() || exitPending && isKeyPressed(262176)) {
                System.out.println("Orin: 73");
                if (!Sprite2.activateInteractive(16)) {
                    // From mode 1 two states are popped instead of one.
                    if (cursorAnimA == 1) {
                        popState();
                    }
                    popState();
                    scrollTopOffset = 0;
                    scrollBottomOffset = 0;
                    return;
                }
            }
            if (cursorAnimA == 3) {
                if (isKeyPressed(262176) || isTapInBox(0, 40, 240, 220)) {
                    System.out.println("Orin: 74");
                    helpShown = true;
                    holdFrames = 0;
                    drawSlot(0, 2, 3, 260);
                }
                if (!helpShown) {
                    if (isAtTarget()) {
                        // When the target has been held for exactly 25 frames the hold animation
                        // starts. Leaving the target after that returns to the idle animation.
                        if (holdFrames == 25) {
                            drawSlot(0, 1, 2, 0);
                        }
                        ++holdFrames;
                    } else {
                        if (holdFrames > 25) {
                            drawSlot(0, 0, 2, 0);
                        }
                        holdFrames = 0;
                    }
                }
            }
            checkArrowInput();
            return;
        }
        if (phase == 3) {
            updateArrowSlots();
            if (hasFlagB) {
                renderLayer(10, 0, 0);
                paintBars();
            }
            drawScene();
            clipTo(activeGraphics, 2);
            activeGraphics.drawImage(background, 0, 43, 20);
            if (cursorAnimA == 4) {
                setBounds(cameraOffsetX2, cameraOffsetY2, viewWidth, maxScroll);
            } else {
                setBounds(cameraOffsetX2, cameraOffsetY2, maxScroll, viewHeight);
            }
            if (activeLevelMode != -1) {
                setBounds(cameraOffsetX2, cameraOffsetY2, viewWidth, viewHeight);
                clipTo(activeGraphics, 2);
                drawSelectionRect(prevMenuRow);
                if (activeLevelMode != -1) {
                    drawSprites(labelWidth, prevMenuRow, true, 0);
                }
            }
            if (cursorAnimA == 4) {
                // When bit 0x1000 of flags is set before confirmation, the bounds collapse to zero
                // size and nothing in the content band is drawn.
                if ((flags & 0x1000) == 4096 && !confirmed) {
                    setBounds(0, 0, 0, 0);
                } else {
                    // The vertical start is clamped into the view, and the height grows as the
                    // offsets spread apart. Example: offsets -30 and +30 add 60 pixels to
                    // contentHeight.
                    setBounds(cameraOffsetX2, clamp(baseY - (contentHeight >> 1) - getViewY() + cameraOffsetY2 + scrollTopOffset, cameraOffsetY2, cameraOffsetY2 + viewHeight), viewWidth, contentHeight - scrollTopOffset + scrollBottomOffset);
                    fillRows(-16744320, cameraOffsetX2, cameraOffsetY2 + 10, viewWidth, baseY - getViewY() - (contentHeight >> 1), 2);
                    fillRows(-16744320, cameraOffsetX2, cameraOffsetY2 + (baseY - getViewY()) + (contentHeight >> 1), viewWidth, viewHeight - 10 - (baseY - getViewY()) - (contentHeight >> 1), 2);
                    activeGraphics.setClip(cameraOffsetX2, baseY - (contentHeight >> 1) - getViewY() + cameraOffsetY2 + scrollTopOffset, viewWidth, contentHeight - scrollTopOffset + scrollBottomOffset);
                    drawStyledRect(cameraOffsetX2, baseY - (contentHeight >> 1) - getViewY() + cameraOffsetY2 + scrollTopOffset, viewWidth, contentHeight - scrollTopOffset + scrollBottomOffset, 0, 1);
                }
            }
            endFrame(0);
            needsRedraw2 = true;
            return;
        }
        if (phase == 0) {
            activeIcon = null;
            maxScroll = 0;
            loading = false;
            confirmed = false;
            exitPending = false;
            // The first big-endian short at this screen's page offset selects the mode. 6 gives
            // mode 2, 10 gives mode 3, 1 gives mode 1, and any other value gives mode 4.
            dataPos = pageOffsets[currentIndex2];
            short type = (short) readBigEndianShort(levelData2, dataPos);
            dataPos += 2;
            if (activeLevelMode != -1) {
                Sprite2 object = Sprite2.findPreviousByGroup((Sprite2) null, activeLevelMode);
                int[] bounds = new int[4];
                int found = 0;
                // With no load slot, the bounds are the union of all flagged type-3 objects in the
                // group. With a load slot, they are that slot's target object's bounds.
                if (loadSlot == -1) {
                    while (object != null) {
                        if (object.isType3() && object.isFlagged()) {
                            drawSprite(object.animation, object.getAttribute(5), 0);
                            if (found == 0) {
                                bounds[0] = object.getAttribute(2);
                                bounds[1] = object.getAttribute(3);
                                bounds[2] = anchorBounds[2];
                                bounds[3] = anchorBounds[3];
                            } else {
                                if (bounds[0] > object.getAttribute(2)) {
                                    bounds[0] = object.getAttribute(2);
                                }
                                if (bounds[1] > object.getAttribute(3)) {
                                    bounds[1] = object.getAttribute(3);
                                }
                                if (bounds[2] < anchorBounds[2]) {
                                    bounds[2] = anchorBounds[2];
                                }
                                if (bounds[3] < anchorBounds[3]) {
                                    bounds[3] = anchorBounds[3];
                                }
                            }
                            found = 1;
                        }
                        object = Sprite2.findPreviousByGroup(object, activeLevelMode);
                    }
                } else {
                    int target;
                    if (loadSlot != -1 && (target = GameCanvas.activeObjects[currentChapter][loadSlot].targetIndex) != -1) {
                        Sprite2 targetObject = GameCanvas.activeObjects[currentChapter][target];
                        bounds[0] = targetObject.getAttribute(2);
                        bounds[1] = targetObject.getAttribute(3);
                        bounds[2] = targetObject.getStat(3);
                        bounds[3] = targetObject.getStat(4);
                        found = 1;
                        if (type == 10) {
                            GameCanvas.activeObjects[currentChapter][loadSlot].flags |= 2;
                        }
                    }
                }
                bounds[0] = bounds[0];
                // Vertical bounds move down by 43, the height of the top bar used throughout for
                // screen offsets.
                bounds[1] += 43;
                if (found != 0) {
                    if (type == 7) {
                        setCamera(bounds[0], bounds[1], bounds[2], bounds[3]);
                    } else {
                        setCamera(bounds[0], bounds[1], bounds[2], bounds[3]);
                    }
                }
            } else {
                reset();
                renderScroll(-1);
            }
            clearEvents(4);
            clearEvents(15);
            markDirty(10, 6);
            int found = 0;
            if (type == 6) {
                activeIcon = hudSprites[8];
                cursorAnimA = 2;
                fillHorizontalLines(-12320666, cameraOffsetX2, cameraOffsetY2 - 43, viewWidth, viewHeight, 2, bufferGraphics);
                // Bit 8 of flagMask chooses a label width of 19 instead of 3.
                labelWidth = (flagMask & 8) == 8 ? 19 : 3;
                // The previous filter values are saved so phase 1 can restore them when a level
                // mode is active.
                lastStateCode = filterType;
                filterType = 2;
                prevMenuRow = filterRow;
                filterRow = 2;
                drawSprite(activeIcon, -1, 5);
                SoundServer.playSound(124);
            } else if (type == 10) {
                activeIcon = hudSprites[9];
                cursorAnimA = 3;
                labelWidth = (flagMask & 8) == 8 ? 19 : 3;
                lastStateCode = filterType;
                filterType = 13;
                prevMenuRow = filterRow;
                filterRow = 13;
                loading = true;
                helpShown = false;
                holdFrames = 0;
                drawSprite(activeIcon, -1, 13);
            } else if (type == 1) {
                activeIcon = hudSprites[7];
                cursorAnimA = 1;
                labelWidth = (flagMask & 8) == 8 ? 19 : 3;
                lastStateCode = filterType;
                filterType = 1;
                prevMenuRow = filterRow;
                filterRow = 1;
                drawSprite(activeIcon, -1, 0);
                SoundServer.playSound(124);
            } else {
                activeIcon = hudSprites[10];
                cursorAnimA = 4;
                labelWidth = (flagMask & 8) == 8 ? 19 : 3;
                lastStateCode = filterType;
                filterType = 3;
                prevMenuRow = filterRow;
                filterRow = 3;
                pendingIndex2 = -1;
                drawSprite(activeIcon, -1, 0);
                SoundServer.playSound(124);
            }
            resetMenu();
            relayoutNodes();
            setRangeState(2, buttonIds.length, false);
            if (cursorAnimA == 4) {
                beginScroll(getViewX(), cameraOffsetY2 - 43 + 13 + (anchorBounds[3] >> 1));
            } else if (cursorAnimA == 3) {
                beginScroll(getViewX() + (viewWidth - anchorBounds[2] >> 1), cameraOffsetY2 - 43 + (viewHeight - anchorBounds[3] >> 1));
            } else {
                beginScroll(getViewX() + (anchorBounds[2] >> 1), cameraOffsetY2 - 43);
            }
            int width = anchorBounds[2];
            int height = anchorBounds[3];
            int widthCopy = width;
            contentWidth = width;
            contentHeight = height;
            if (cursorAnimA == 3) {
                drawSlot(0, 0, 2, 0);
                return;
            }
            drawSlot(0, 0, 1, 260);
            return;
        }
        if (phase == 1) {
            int target;
            // This clears bit 2 on the load slot. Phase 0 set that bit when the mode was 10 and
            // the slot had a target.
            if (loadSlot != -1 && (target = GameCanvas.activeObjects[currentChapter][loadSlot].targetIndex) != -1) {
                GameCanvas.activeObjects[currentChapter][loadSlot].flags &= ~2;
            }
            if (activeLevelMode != -1 && cursorAnimA == 2) {
                Sprite2 object = null;
                for (int i = 0; i < doorObjects[currentChapter].length; ++i) {
                    if ((object = doorObjects[currentChapter][i]).getStat(4) != activeLevelMode) continue;
                    object.setAttribute(0);
                }
            }
            activeIcon = null;
            loading = false;
            cursorAnimA = 0;
            dragStartX = 0;
            dragStartY = -1;
            resetMenu();
            relayoutNodes();
            // Flags are reloaded from the chapter animation stat, which drops changes made during
            // this state.
            flags = animations[currentChapter].getStat(6);
            contentWidth = 0;
            contentHeight = 0;
            if (activeLevelMode != -1) {
                filterType = lastStateCode;
                filterRow = prevMenuRow;
            } else {
                labelWidth = (flagMask & 8) == 8 ? 19 : 3;
                lastStateCode = filterType;
                filterType = 0;
            }
            resetBounds();
            // Both sprite ids are stopped and reset to -1 so the next state starts without
            // leftover repeating sprites.
            if (cursorSpriteId != -1) {
                markSpriteDone(cursorSpriteId);
                clearSpriteRepeat(cursorSpriteId);
                cursorSpriteId = -1;
            }
            if (pendingSoundB != -1) {
                markSpriteDone(pendingSoundB);
                clearSpriteRepeat(pendingSoundB);
                pendingSoundB = -1;
            }
            cursorSpriteId = -1;
            pendingSoundB = -1;
            scrollTopOffset = 0;
            scrollBottomOffset = 0;
            confirmPending = false;
            loading = false;
            cursorAnimA = 0;
            return;
        }
        if (phase == 5) {
            if (cursorAnimA == 4) {
                dragStartX = -10;
                dragStartY = menuTop;
            } else if (cursorAnimA == 3) {
                dragStartX = -10;
                dragStartY = menuTop;
            } else {
                // In modes 1 and 2 the drag range spans the view horizontally. Otherwise it starts
                // 10 pixels left of the menu top.
                dragStartX = getViewX();
                dragStartY = getViewX() + viewWidth;
            }
            if (cursorAnimA == 1) {
                pushFlags(1634);
            } else if (cursorAnimA == 4) {
                pushFlags(1639);
            } else if (cursorAnimA == 3) {
                pushFlags(1634);
            } else {
                pushFlags(1638);
            }
            unlockInput();
            if (confirmed && cursorAnimA == 4) {
                flags = flags & 0xFFFFFFF0 | 1;
            }
            hideLeftArrow();
            hideRightArrow();
            markDirty(10, 6);
            selectCell(23, 0);
            clearSpriteRepeat(buttonIds[0]);
            return;
        }
        if (phase == 4) {
            popFlags();
            if (buttonIds[0] >= 0) {
                spriteFlags[buttonIds[0]] |= 4;
            }
        }
    }

    private static void runMenuState(int index, int phase) {
        if (phase == 2) {
            // Five rows are always present. Each cell that phase 0 set to 4, and each held action
            // or cancel input, adds one row. holdTicks1 is the row the cursor is on and wraps
            // within this count.
            int rowCount = 5;
            if (cellFlags[0][0] == 4) {
                ++rowCount;
            }
            if (cellFlags[0][20] == 4) {
                ++rowCount;
            }
            int handled = 0;
            if (InputHandler.isActionHeld()) {
                ++rowCount;
            }
            if (InputHandler.isCancelHeld()) {
                ++rowCount;
            }
            for (int row = 0; row < rowCount; ++row) {
                if (isTapInBox(0, 118 + row * 25, 240, 25)) {
                    // the first tap only arms the menu
                    if (!pressArmed) {
                        pressArmed = true;
                        continue;
                    }
                    System.out.println("PRESSED");
                    handled = 1;
                    // The cursor moves by the row difference, and holdTicks1 follows it only if
                    // moveCursor accepts the move. The select key is then sent whether or not the
                    // move happened.
                    if (row > holdTicks1 && moveCursor(cursorIndex2[activePage] + (row - holdTicks1), true)) {
                        loadCellRect(8, 7);
                        dirtyFlags2[8] |= 4;
                        holdTicks1 = row;
                    } else if (row < holdTicks1 && moveCursor(cursorIndex2[activePage] - (holdTicks1 - row), true)) {
                        loadCellRect(8, 7);
                        dirtyFlags2[8] |= 4;
                        holdTicks1 = row;
                    }
                    System.out.println("SELECTED");
                    instance.keyPressed(-5);
                }
                if (isPointerOutsideBox(0, 118 + row * 25, 240, 25) || isDraggedInBox(0, 118 + row * 25, 240, 25)) {
                    if (!pressArmed) {
                        pressArmed = true;
                    } else {
                        System.out.println("PRESSED11111111111111");
                        handled = 1;
                        if (row > holdTicks1 && moveCursor(cursorIndex2[activePage] + (row - holdTicks1), true)) {
                            loadCellRect(8, 7);
                            dirtyFlags2[8] |= 4;
                            holdTicks1 = row;
                        } else if (row < holdTicks1 && moveCursor(cursorIndex2[activePage] - (holdTicks1 - row), true)) {
                            loadCellRect(8, 7);
                            dirtyFlags2[8] |= 4;
                            holdTicks1 = row;
                        }
                    }
                }
            }
            if (handled == 0) {
                if (isKeyPressed(4352)) {
                    System.out.println("Orin: 17");
                    if (moveCursor(cursorIndex2[activePage] + 1, true)) {
                        loadCellRect(8, 7);
                        dirtyFlags2[8] |= 4;
                        // Moving down from the last row wraps holdTicks1 to row 0, and moving up
                        // from row 0 wraps it to the last row. This matches the list wrap,
                        // assuming moveCursor wraps too.
                        if (++holdTicks1 > rowCount - 1) {
                            holdTicks1 = 0;
                        }
                    }
                } else if (isKeyPressed(1028)) {
                    System.out.println("Orin: 18");
                    if (moveCursor(cursorIndex2[activePage] - 1, true)) {
                        loadCellRect(8, 7);
                        dirtyFlags2[8] |= 4;
                        if (--holdTicks1 < 0) {
                            holdTicks1 = rowCount - 1;
                        }
                    }
                }
            }
            // && binds tighter than ||, so the key alone arms the code, and the tap box only
            // counts when bonus is non-zero.
            if (isKeyPressed(393248) || isTapInBox(0, 350, 60, 30) && bonus != 0) {
                codeArmed = true;
                return;
            }
            // After the code is armed, blinkOn2 toggles on every second frame for 11 frames. Once
            // exitCounter passes 10, the sound plays and the matched command runs on the next
            // frame.
            if (codeArmed && exitCounter <= 10) {
                if (exitCounter++ % 2 != 0) {
                    blinkOn2 = !blinkOn2;
                    return;
                }
            } else if (exitCounter > 10) {
                System.out.println("Orin: 19");
                SoundServer.playSound(117);
                holdTicks1 = 0;
                blinkOn2 = false;
                codeArmed = false;
                exitCounter = 0;
                int slot;
                if ((slot = findMatchingSlot(0)) != -1) {
                    // The cell code packs a row in the high 16 bits and a column offset in the low
                    // 16 bits. Here the row is always 0 and the column is slot*4, so the command
                    // pair is read from entries slot*4+2 and slot*4+3 of row 0.
                    int cell = 0 | slot << 2 & 0xFFFF;
                    handleCommand(cellFlags[cell >> 16][(cell & 0xFFFF) + 2], cellFlags[cell >> 16][(cell & 0xFFFF) + 3]);
                    return;
                }
            }
            return;
        }
        if (phase == 3) {
            hoverChecked = true;
            // The top bit of the screen state is masked off before comparing, so that bit does not
            // affect which screen this is.
            if ((screenStates[currentIndex2] & 0x7FFFFFFF) != 8) {
                showSlot(0, 2565, 0);
            }
            dirtyFlags2[activeTargets[index]] |= 1;
            activePage = 0;
            renderLayer(activeTargets[index], 0, 0);
            return;
        }
        if (phase == 0) {
            setTargetSlot(8);
            if (!InputHandler.isActionHeld()) {
                setCellBits(8, 8, 4096, -1);
                setCellRect(8, 8, -1, -1, 0, 0);
                cellFlags[0][8] = 1;
            } else {
                cellFlags[0][8] = 4;
            }
            if (!InputHandler.isCancelHeld()) {
                cellFlags[0][12] = 1;
            } else {
                cellFlags[0][12] = 4;
            }
            // The entry in row 0 at column 20 is enabled (4) only when at least one of the first
            // three hit boxes has a non-zero first value.
            if (hitBoxes[0][0] == 0 && hitBoxes[1][0] == 0 && hitBoxes[2][0] == 0) {
                cellFlags[0][20] = 1;
            } else {
                cellFlags[0][20] = 4;
            }
            if (hasSaveRecord()) {
                cellFlags[0][0] = 4;
            } else {
                cellFlags[0][0] = 1;
            }
            showSlot(0, 2565, 0);
            dialogOpen = false;
            hasFlagB = false;
            queueEvent(9, 262196);
            queueEvent(9, 458980);
            System.out.println("Restart ttile in MM");
            // exitRequested2 is set by the scroll state's phase 0 and cleared in phase 5 here.
            // Returning from that state therefore skips re-arming the title music.
            if (!exitRequested2) {
                bonusA = true;
                bonusB = true;
            }
            dataPos = pageOffsets[currentIndex2];
            int mode = readInt(levelData2, dataPos);
            dataPos += 4;
            menuCount = 3;
            if (mode == 1) {
                queueEvent(46, -1);
            } else {
                queueEvent(10, -1);
            }
            pushState(6);
            setSpriteFrame(fonts[0], 0);
            energy = (byte) fonts[0].getIndex();
            return;
        }
        if (phase == 1) {
            releaseActorSlot(4);
            releaseActorSlot(7);
            bonusA = false;
            SoundServer.stopAll();
            setSpriteFrame(fonts[0], 0);
            setSpriteFrame(fonts[1], 4);
            dialogOpen = true;
            hasFlagB = true;
            return;
        }
        if (phase == 5) {
            setCamera(0, 0, 240, 380);
            showSlot(0, 2565, 0);
            lockInput();
            exitRequested2 = false;
            // The title music restarts only while both bonus flags are still set. bonusB is
            // cleared at once, so it plays once per entry.
            if (bonusA && bonusB) {
                System.out.println("RESTART MAIN TITLE ");
                bonusB = false;
                SoundServer.loadPlayer(104);
                SoundServer.playSound(104);
            }
        }
    }

    private static void runScrollState(int index, int phase) {
        if (phase == 2) {
            if (!isKeyPressed(65536) && !activateInteractive(9) && !isTapInBox(180, 350, 60, 30)) {
                if (isKeyReleased(1028)) {
                    // The velocity change is scaled by speed and divided by 1000, so the change
                    // per frame follows the frame time. Example: with speed 50, 3328*50/1000 =
                    // 166. The long arithmetic keeps the product from overflowing int.
                    scrollVelocity = clamp(scrollVelocity - (int)(3328L * (long)speed / 1000L), -8448, 8448);
                } else if (isKeyReleased(4352)) {
                    scrollVelocity = clamp(scrollVelocity + (int)(3328L * (long)speed / 1000L), -8448, 8448);
                } else if (scrollVelocity < 512) {
                    scrollVelocity = clamp(scrollVelocity + (int)(3840L * (long)speed / 1000L), -8448, 512);
                } else if (scrollVelocity > 512) {
                    scrollVelocity = clamp(scrollVelocity - (int)(3840L * (long)speed / 1000L), 512, 8448);
                }
            } else {
                System.out.println("Orin: 55");
                if (InputHandler.isActionHeld() && canScroll) {
                    writeRecord(25, 0, false);
                } else {
                    holdTicks2 = 0;
                    holdTicks1 = 0;
                    handleCommand(40, 1);
                }
            }
            // scrollPosFine is fixed point with 8 fractional bits, so scrollPos is the whole-pixel
            // part. Example: scrollPosFine 1280 gives scrollPos 5, and a velocity of 512 adds 2
            // pixels per frame.
            scrollPos = (scrollPosFine += scrollVelocity) >> 8;
            // The scroll wraps instead of clamping. Running past either end jumps to the other
            // end, and the fine value is rebuilt from the whole value so the two stay in step.
            if (scrollPos < scrollMin) {
                scrollPos = scrollMax;
                scrollPosFine = scrollPos << 8;
            } else if (scrollPos > scrollMax) {
                scrollPos = scrollMin;
                scrollPosFine = scrollPos << 8;
            }
            updateScript(index);
            refreshSlotEntry(-1, 0);
            if (canScroll) {
                selectCell(23, 0);
            }
            return;
        }
        if (phase == 3) {
            byte[] text = readScrollBytes(11520);
            int lineHeight = 7 + fonts[0].getHeight();
            // A negative scrollPos pushes the first line down from the top edge, 43. A
            // non-negative scrollPos starts at the line it falls in, shifted up by the remainder
            // within that line.
            int top = scrollPos < 0 ? -scrollPos + 43 : 43 - scrollPos % lineHeight;
            int firstLine = scrollPos < 0 ? 0 : scrollPos / lineHeight;
            // The extra line covers a partly visible line at the bottom of the 256-pixel clip.
            int visibleLines = 256 / lineHeight + 1;
            updateTileFlags(index, 15);
            renderLayer(activeTargets[index], 0, 0);
            activeGraphics.setClip(0, 43, 240, 256);
            setTextRange(0, text.length);
            drawWrappedText(fonts[0], activeGraphics, text, 120, top, 17, firstLine, visibleLines, visibleLines);
            needsRedraw2 = true;
            return;
        }
        if (phase == 0) {
            exitRequested2 = true;
            setTargetSlot(9);
            unloadBlocks(6, -1);
            int copied = 0;
            // getAppProperty can return null if the descriptor lacks the MIDlet-Version attribute,
            // and getBytes would then throw.
            byte[] version = ((MIDlet) midlet).getAppProperty("MIDlet-Version").getBytes();
            byte[] text = readScrollBytes(11520);
            // put the version string in place of the "X." marker
            for (int i = 0; i < text.length; ++i) {
                // The match is on the byte values 88 and 46, the "X." marker. text[i + 1] is read
                // without a bounds check, so a final byte of 88 would throw.
                if (text[i] != 88 || text[i + 1] != 46) continue;
                // A line break is written right after where the version will end. This must happen
                // before the copy loop advances i, or the break would land at the wrong place. It
                // overwrites whatever byte was there, and the copied version overwrites the marker
                // and the bytes after it.
                text[i + version.length] = 13;
                while (copied < version.length) {
                    text[i++] = version[copied];
                    ++copied;
                }
                break;
            }
            int lineHeight = 7 + fonts[0].getHeight();
            int lineCount = 0;
            // Both LF (10) and CR (13) count as line ends. This includes the CR written after the
            // version above, so a CRLF pair counts as two lines.
            for (byte b : text) {
                if (b == 10 || b == 13) {
                    ++lineCount;
                }
            }
            // The text starts 256 pixels below the top of the visible area, which is the clip
            // height used in phase 3. scrollMax is one line past the last counted line, so the
            // text scrolls fully out before wrapping.
            scrollPos = -256;
            scrollPosFine = -256 << 8;
            scrollVelocity = 512;
            scrollMin = -256;
            scrollMax = (lineCount + 1) * lineHeight;
            activateInteractive(9);
            return;
        }
        if (phase == 1) {
            tileData[45] = null;
            canScroll = false;
            return;
        }
        if (phase == 5) {
            setCamera(0, 43, 240, 256);
            centerCamera(animations[currentChapter].getStat(4), animations[currentChapter].getStat(5));
            dialogOpen = false;
            hasFlagB = false;
        }
    }

    private static void updateSlotEntry(int x, int y, int w, int h) {
        // The 14-short template is copied into record cardCount. Any argument of -1 keeps the
        // template's value for that field.
        System.arraycopy(cardSlots2, 0, slotTable, cardCount * 14, 14);
        if (x != -1) {
            slotTable[cardCount * 14] = (short)x;
        }
        if (y != -1) {
            slotTable[cardCount * 14 + 1] = (short)y;
        }
        if (w != -1) {
            slotTable[cardCount * 14 + 2] = (short)w;
        }
        if (h != -1) {
            slotTable[cardCount * 14 + 3] = (short)h;
        }
        // This condition is true unless cameraOffsetY2 is -47. Field 8 gets the camera top plus
        // 46.
        if (cameraOffsetY2 + 46 != -1) {
            slotTable[cardCount * 14 + 8] = (short)(cameraOffsetY2 + 46);
        }
        pushState(11);
    }

}
