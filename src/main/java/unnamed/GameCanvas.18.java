package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    private static boolean pressArmed = false;
    private static int cameraY2 = 0;
    private static int speed = 0;
    private static long lastTime = 0L;
    private static boolean active = true;
    static int currentIndex2;
    private static int[] pageOffsets;
    private static byte[] levelData2;
    private static int dataPos;
    private static byte[][][] tileData;
    private static Sprite[] fonts = new Sprite[2];
    private static int cursorX2;
    private static int cursorY;
    private static boolean needsRedraw2;
    private static int cursorZ;
    private static boolean dirty;
    private static int buttonCount = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int cellTop = 0;
    private static int cellRight = 0;
    private static int cellBottom = 0;
    private static int colCount = 0;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static int screenRight = 143;
    private static long timerStart = 0L;
    private static boolean isPaused = false;
    static Image background;
    private static int[] cellWidth2;
    public static Sprite[] sprites;
    public static short[][][] tileMap;
    private static int[] columns;
    private static int animationFrame;
    private static Graphics activeGraphics;
    private static int pendingTarget;
    private static boolean hasFlagB;
    private static long menuStartTime;
    private static byte cacheIndex;
    private static byte byteState;
    private static short[] barIcons;
    public static int cameraOffsetX2;
    public static int cameraOffsetY2;
    public static int viewWidth;
    private static int viewHeight;
    private static boolean canScroll;
    public static int[] anchorBounds;
    private static int dirtyFlags;
    public static Sprite[] activePanels;
    public static short[] costs;
    public static Sprite[] hudSprites;
    private static short[] levelData3;
    private static short[] timers;
    private static short[][] hitBoxes;
    private static byte levelSet;
    private static byte defaultIndex;
    private static byte fadeOut;
    private static short[][] colors;
    private static int[] dirtyFlags2;
    private static short[][] imageIds;
    private static int[] entryCount;
    private static int[] cursorIndex2;
    private static int[] firstItem;
    private static byte activePage;
    private static byte lastSelection;
    private static byte diffValue;
    private static int bonus;
    private static int playerCount;
    public static boolean confirmed2;
    private static int counter;
    private static short[][] cinemaSteps;
    private static boolean bonusA;
    public static boolean bonusReady;
    private static short[] slotTable;
    private static int cardCount;
    private static short lastCardIndexA;
    private static short lastCardIndexB;
    private static short[][] cellFlags;
    private static boolean[] visitedFlags;
    private static int scrollTarget;
    private static int scrollOrigin;
    private static int targetX;
    private static int targetY;
    private static int maxHeight;
    private static Graphics clipGraphics;
    private static boolean cleared = false;
    private static int activeNode = -1;
    private static int exitCounter = 0;
    private static boolean blinkOn2 = false;
    private static boolean codeArmed = false;
    private static int holdTicks2 = 0;
    private static int hoverStep = 1;
    private static long lastRepaintTime = 0L;

    /**
     * Runs one step of the card (dialog) state; eventId selects the phase: 0 push, 5 measure and
     * lay out, 2 update, 3 paint, 4 leave, 1 exit. Every phase reads the top card's 14-short
     * record in slotTable at (cardCount - 1) * 14, so cardCount must be at least 1 whenever
     * eventId is 2, 3, 4 or 5.
     */
    private static void updateState(int arg, int eventId) {
        if (eventId == 2) {
            // Card update
            processInput();

            // Set mouse hover animation
            if (isPointerOutsideBox(80, 322, 80, 30)) {
                updateSlotState(6);
            } else {
                updateSlotState(5);
            }

            // The card first slides to its position, then grows in width, then in height
            int targetScrollX = slotTable[(cardCount - 1) * 14 + 7];
            // Width is kept in 8.8 fixed point, so the record's pixel width is shifted left by 8;
            // a width of 200 becomes 51200.
            int targetWidth = slotTable[(cardCount - 1) * 14 + 9] << 8;
            boolean scrolled;

            // Only one stage advances per update, so the height never starts growing before the
            // width has reached its target.
            if (scrollTarget < targetScrollX) {
                scrollTarget = clamp(scrollTarget + 1, 0, targetScrollX);
                scrolled = true;
            } else if (targetX < targetWidth) {
                // The step is (targetWidth * 862 >> 8) >> 8 << 8, about 3.37 times the pixel
                // width, with the fraction dropped. It is scaled by speed / 1000, so the growth
                // per update follows the frame time in speed. For example, a width of 200 px
                // (51200) gives 673 << 8 = 172288, and at speed 33 that adds 5685, about 22 px.
                int curWidth = (int) (((long) targetWidth * 862) >> 8) >> 8 << 8;
                // clamp keeps targetX from overshooting, so the equality checks that follow can
                // tell when growth is finished.
                targetX = clamp(targetX + (int) ((long) (curWidth) * speed / 1000L), 0, targetWidth);
                scrolled = true;
            } else if (targetY < maxHeight) {
                // The height uses the same 862/256 rate as the width. maxHeight is already in 8.8,
                // so the second shift drops the fraction before the result is scaled back up.
                int oldmaxHeight = (int) (((long) maxHeight * 862) >> 8) >> 8;
                int curHeight = oldmaxHeight << 8;
                targetY = clamp(targetY + (int) ((long) (curHeight) * speed / 1000L), 0, maxHeight);
                scrolled = true;
            } else {
                scrolled = false;
            }
            // Input is only taken once the card has stopped animating, so a tap during the slide
            // or growth is ignored.
            if (!scrolled) {
                // UPDATE CARD INPUT
                if (isKeyPressed(393248) && (slotTable[(cardCount - 1) * 14 + 4] & 1) == 1 && targetY >= maxHeight
                        && isTapInBox(0, 0, 240, 370)) {
                    popState();
                    if (cleared) {
                        addEvent(17);
                    }
                    return;
                }
                // Any confirming action only arms the exit. The card then blinks for about ten
                // updates before the command in field 11 runs.
                if (isKeyPressed(393248)
                        || (isTapInBox(0, 350, 60, 30) && bonus != 0)
                        || isTapInBox(300, 322, 80, 32)
                        || ((slotTable[(cardCount - 1) * 14 + 4] & 1) == 1 && targetY >= maxHeight && tapReleasedInBox(0, 40, 240, 215))) {
                    codeArmed = true;
                }
                // exitCounter goes 0..10 while blinking. Every second tick toggles blinkOn2, and
                // the whole area is repainted each tick.
                if (codeArmed && exitCounter <= 10) {
                    dirtyFlags |= 0xf;
                    if ((exitCounter++) % 2 != 0) {
                        blinkOn2 = !blinkOn2;
                    }
                } else if (exitCounter > 10) {
                    // End the card after the blinking
                    blinkOn2 = false;
                    codeArmed = false;
                    exitCounter = 0;
                    lastRepaintTime = System.currentTimeMillis();

                    // The pointer is cleared before the command runs, so the same press is not
                    // seen again by the next state.
                    clearPointerDown();
                    short exitCommandID = (short) slotTable[(cardCount - 1) * 14 + 11];
                    // if the command is -1 then just close the card
                    if (exitCommandID == -1) {
                        popState();
                        if (cleared) {
                            addEvent(17);
                        }
                        return;
                    }
                    holdTicks2 = 0;
                    // Otherwise find the mapped command ID and run it
                    int exitCommandIndex = findMatchingSlot(exitCommandID);
                    if (exitCommandIndex != -1) {
                        // Packs the command id into the high 16 bits and the slot index times 4
                        // into the low 16. The unpacking on the next line reads fields 2 and 3 of
                        // that slot in cellFlags. If the index times 4 exceeds 0xFFFF, the mask
                        // truncates it.
                        int mappedCmd = (exitCommandID << 16) | ((exitCommandIndex << 2) & 0xFFFF);
                        boolean consumed = handleCommand(cellFlags[mappedCmd >> 16][(mappedCmd & 0xFFFF) + 2], cellFlags[mappedCmd >> 16][(mappedCmd & 0xFFFF) + 3]);
                        // A handled command has already changed state, so returning here avoids
                        // touching the card fields afterwards.
                        if (consumed) {
                            return;
                        }
                    }
                    dirtyFlags |= 8;
                }
                int itemsCount = entryCount[activePage];
                boolean itemTouched = false;
                holdTicks2 = cursorIndex2[activePage];

                // A six-item list starts higher, at y 112, to fit. With other counts colCount
                // keeps the value set by the last paint.
                if (itemsCount == 6) {
                    colCount = 112;
                }

                // Each list row is a 240x25 hit box stacked from colCount. A tap moves the cursor
                // by the row difference and then sends the fire key (-5) through keyPressed, so a
                // tap selects like a key press.
                for (int i = 0; i < itemsCount; ++i) {
                    System.out.println("IGMMMMMMMMMMMMMMMM");
                    if (isTapInBox(0, colCount + (i * 25), 240, 25)) {
                        itemTouched = true;
                        int cursorOffset = i - holdTicks2;
                        if (i > holdTicks2) {
                            moveCursor(cursorIndex2[activePage] + cursorOffset, true);
                            dirtyFlags |= 0xf;
                            holdTicks2 = i;
                        } else if (i < holdTicks2) {
                            cursorOffset = holdTicks2 - i;
                            moveCursor(cursorIndex2[activePage] - cursorOffset, true);
                            dirtyFlags |= 0xf;
                            holdTicks2 = i;
                        }

                        instance.keyPressed(-5);
                    }

                    // Hover over a row moves the cursor the same way as a tap but does not fire.
                    if (isPointerOutsideBox(0, colCount + (i * 25), 240, 25)) {
                        itemTouched = true;
                        int cursorOffset = i - holdTicks2;

                        // Move the cursor to the hovered item
                        if (i > holdTicks2) {
                            moveCursor(cursorIndex2[activePage] + cursorOffset, true);
                            dirtyFlags |= 0xf;
                            holdTicks2 = i;
                        } else if (i < holdTicks2) {
                            cursorOffset = holdTicks2 - i;
                            moveCursor(cursorIndex2[activePage] - cursorOffset, true);
                            dirtyFlags |= 0xf;
                            holdTicks2 = i;
                        }
                    }
                }

                // Touch input takes priority, so key navigation is skipped in any update where a
                // row was touched or hovered.
                if (itemTouched) {
                    return;
                }

                if (isKeyPressed(4352)) {
                    int cursorIndex = 1;
                    moveCursor(cursorIndex2[activePage] + cursorIndex, true);
                    dirtyFlags |= 0xf;
                    holdTicks2 += cursorIndex;
                    // The cursor index wraps past the last item back to 0 (and below 0 to the last
                    // item). The return skips nothing else but marks the wrap.
                    if (holdTicks2 > itemsCount - 1) {
                        holdTicks2 = 0;
                        return;
                    }
                } else if (isKeyPressed(1028)) {
                    int cursorIndex = 1;
                    moveCursor(cursorIndex2[activePage] - cursorIndex, true);
                    dirtyFlags |= 0xf;
                    holdTicks2 -= cursorIndex;
                    if (holdTicks2 < 0) {
                        holdTicks2 = itemsCount - 1;
                        return;
                    }
                }
            }
        } else if (eventId == 3) {
            updateSceneInput();
            // clear the previous frame behind the card
            if (hasFlagB) {
                renderLayer(10, 0, 0);
                paintBars();
            }
            paintLayers();

            // While bonusA is set, full repaints happen only during growth. Without bonusA the
            // card repaints every frame.
            if (bonusA && targetY < maxHeight) {
                // keep the card repainting while it grows
                dirtyFlags |= 0xf;
            } else if (!bonusA) {
                dirtyFlags |= 0xf;
            }

            if ((dirtyFlags & 0xf) == 15) {
                updateTileFlags(arg, 15);
                dirtyFlags |= 8;
                // This clears the card background
                if ((slotTable[(cardCount - 1) * 14 + 4] & 2) == 2) {
                    fillRows(0, cameraOffsetX2, cameraOffsetY2, viewWidth, viewHeight, 2);
                }
            }

            // PAINT THE CARD FRAME
            clipTo(activeGraphics, 0);
            activePage = 1;

            int x = scrollTarget;
            int y = scrollOrigin;
            // The 8.8 width and height are converted back to pixels for drawing.
            int width = targetX >> 8;
            int height = targetY >> 8;
            short selectedFont = slotTable[(cardCount - 1) * 14 + 6];
            short imageId = slotTable[(cardCount - 1) * 14 + 2];
            short mainText = slotTable[(cardCount - 1) * 14];
            short secondaryText = slotTable[(cardCount - 1) * 14 + 1];
            short imageAnimation = slotTable[(cardCount - 1) * 14 + 3];
            short overloadNodeId = slotTable[(cardCount - 1) * 14 + 11];

            int textPosOffset = 0;
            int textHeight = 0;

            // Contents are drawn only once the card is full size. Before that only the growing
            // frame is drawn.
            if ((dirtyFlags & 8) == 8 || targetY < maxHeight) {
                drawFramedRect(x, y, width, height, -1, -1, false, expandColor(785), expandColor(3985));

                if (targetY >= maxHeight) {
                    // The 7 px side and 11 px top and bottom margins match the 7 + 7 subtracted
                    // during measurement.
                    x += 7;
                    width -= 7 + 7;
                    y += 11;
                    height -= 11 + 11;

                    if (imageAnimation > -1) {
                        // Drawing hudSprites[6] frame 19 leaves its size in anchorBounds. That
                        // size is the minimum icon box, which the real icon is then centred in.
                        drawSprite(hudSprites[6], 19, 0);
                        int cacheWidth = anchorBounds[2];
                        int cacheHeight = anchorBounds[3];

                        // BUILD ICON SPRITE
                        setSpriteActive(lastCardIndexA, true);
                        int xOff = x;
                        int yOff = y + (height >> 1);
                        yOff -= cacheHeight >> 1;

                        drawSprite(hudSprites[imageId & 0x7F], imageAnimation, 0);
                        if (anchorBounds[2] < cacheWidth) {
                            // A smaller icon is centred horizontally in the reserved box. A larger
                            // one widens the box, so the text shifts right by the icon's own
                            // width.
                            xOff += (cacheWidth - anchorBounds[2]) >> 1;
                        } else {
                            cacheWidth = anchorBounds[2];
                        }

                        if (anchorBounds[3] < cacheHeight) {
                            yOff = y + ((height - anchorBounds[3]) >> 1);
                        }

                        setSpritePosition(lastCardIndexA, xOff, yOff);

                        x += cacheWidth + 2;
                        width -= cacheWidth + 2;

                        // Remembers where the list can start below the icon, in case the texts end
                        // higher than the icon.
                        textPosOffset = y + (cacheHeight + 7);
                        textHeight = height - (cacheHeight + 7);
                    }
                    // PARAGRAPH A
                    if (mainText > -1) {
                        int value = 596;
                        // When the main text is the card's only content, it is drawn with style
                        // 2644 instead of 596. The low two bits pick the font in both cases.
                        if (secondaryText < 0 && overloadNodeId < 0) {
                            value = 2644;
                        }

                        int amounts = drawImageById(mainText, x, y, width, height, value);
                        // Text height is lines times the first cell width masked to a byte, plus 7
                        // px padding and the font height for each extra line. The same formula is
                        // used when measuring, so the drawn and measured heights agree.
                        y += (amounts * fonts[value & 0x3].cellWidths[0] & 0xFF) + 7;
                        y += (amounts - 1) * fonts[value & 0x3].height();
                        // colCount records where the list begins, so the tap boxes in the update
                        // phase line up with the drawn rows.
                        colCount = y;
                        height -= (amounts * fonts[value & 0x3].cellWidths[0] & 0xFF) + 7;
                        height -= (amounts - 1) * fonts[value & 0x3].height();
                    }
                    // PARAGRAPH B
                    if (secondaryText > -1) {
                        int amounts = drawImageById(secondaryText, x, y, width, height, 576);
                        y += (amounts * fonts[0].cellWidths[0] & 0xFF) + 7;
                        y += (amounts - 1) * fonts[0].height();
                        colCount = y;
                        height -= (amounts * fonts[0].cellWidths[0] & 0xFF) + 7;
                        height -= (amounts - 1) * fonts[0].height();
                    }

                    if (overloadNodeId > -1) {
                        // the list starts below the icon if the texts are shorter than it
                        if (imageAnimation > -1 && textPosOffset > y) {
                            y = textPosOffset;
                            height = textHeight;
                        }

                        drawList(x, y, width, height, selectedFont);
                    }
                    // Clearing bit 8 means the contents are not redrawn until something sets it
                    // again.
                    dirtyFlags &= ~8;

                }
            }

            // Dismissable cards draw the layer 15 marker 2 px below the card's bottom edge once it
            // is fully grown.
            if ((slotTable[(cardCount - 1) * 14 + 4] & 1) == 1 && targetY >= maxHeight) {
                clearPointerDown();
                clearReleasePoint();
                dirtyFlags2[15] |= 1;
                renderLayer(15, 205, scrollOrigin + (targetY >> 8) + 2);
            }

            needsRedraw2 = true;
        } else if (eventId == 4) {
            if (lastCardIndexA != -1) {
                markSpriteDone(lastCardIndexA);
                clearSpriteRepeat(lastCardIndexA);
                lastCardIndexA = -1;
            }
            if (lastCardIndexB != -1) {
                markSpriteDone(lastCardIndexB);
                clearSpriteRepeat(lastCardIndexB);
                lastCardIndexB = -1;
            }
            // A list whose first entry is 4356 resets its cursor, so it opens on the first item
            // next time.
            if (imageIds[activePage][0] == 4356) {
                cursorIndex2[activePage] = 0;
            }
        } else if (eventId == 1) {
            // Exit
            if (bonusReady) {
                short overloadNodeId = slotTable[(cardCount - 1) * 14 + 11];
                // A card whose field 11 is 1 also ends the bonus: it stops all sounds and
                // unpauses.
                if (overloadNodeId == 1) {
                    if (activeNode == -1) {
                        cleared = false;
                    }
                    bonusReady = false;
                    SoundServer.stopAll();

                    isPaused = false;
                }
            }
            if (lastCardIndexA != -1) {
                markSpriteDone(lastCardIndexA);
                clearSpriteRepeat(lastCardIndexA);
                lastCardIndexA = -1;
            }
            if (lastCardIndexB != -1) {
                markSpriteDone(lastCardIndexB);
                clearSpriteRepeat(lastCardIndexB);
                lastCardIndexB = -1;
            }
            // Popping a card lowers cardCount, but never below 0. Resetting targetX and targetY to
            // -1 makes the next measure restart the grow animation.
            cardCount = clamp(cardCount - 1, 0, 16);
            targetY = -1;
            targetX = -1;
        } else if (eventId == 0) {
            // The stack holds at most 16 cards. Past that, the top record is overwritten instead
            // of a new one being pushed.
            cardCount = clamp(cardCount + 1, 0, 16);
            targetY = -1;
            targetX = -1;
            if (canProcessPaths()) {
                setPending(8, 0);
            }
        } else if (eventId == 5) {
            activePage = 1;

            short overloadNodeId = slotTable[(cardCount - 1) * 14 + 11];
            if (overloadNodeId != -1) {
                buildEntries(overloadNodeId, slotTable[(cardCount - 1) * 14 + 5], 1);
            }

            // measure the card
            short sceneAlignment = slotTable[(cardCount - 1) * 14 + 9];
            short mainText = slotTable[(cardCount - 1) * 14];
            short secondaryText = slotTable[(cardCount - 1) * 14 + 1];
            short imageId = slotTable[(cardCount - 1) * 14 + 2];
            short imageAnimation = slotTable[(cardCount - 1) * 14 + 3];
            short itemsTileId = slotTable[(cardCount - 1) * 14 + 11];

            int height = 0, heightItemsText = 0, heightMainText = 0, heightSecondaryText = 0, heightItemsTile = 0;

            // Text width is the card width minus the 7 px side margins, minus the icon box and its
            // 2 px gap.
            int maxSize = sceneAlignment - 7 - 7;

            // Register the icon
            if (imageAnimation >= 0) {
                drawSprite(hudSprites[imageId & 0x7F], imageAnimation, 0);

                // The icon's own width is subtracted here, and then the larger of it and the
                // sprite 6/19 box is subtracted too, so the text width is reduced twice when an
                // icon is present.
                maxSize -= anchorBounds[2] + 2;

                drawSprite(hudSprites[6], 19, 0);
                int sM = anchorBounds[2];
                drawSprite(hudSprites[imageId & 0x7F], imageAnimation, 0);
                if (anchorBounds[2] >= sM)
                    sM = anchorBounds[2];
                maxSize -= sM + 2;
                height = anchorBounds[3];
            }


            if (mainText >= 0) {
                setSpriteFrame(fonts[0], 20);
                int lines = fonts[0].countFitting(getTileData((short) mainText), maxSize);
                heightMainText = (lines * fonts[0].cellWidths[0] & 0xFF) + 7;
                heightMainText += (lines - 1) * fonts[0].height();
            }


            if (secondaryText >= 0) {
                setSpriteFrame(fonts[0], 0);
                int lines = fonts[0].countFitting(getTileData((short) secondaryText), maxSize);
                heightSecondaryText = (lines * fonts[0].cellWidths[0] & 0xFF) + 7;
                heightSecondaryText += (lines - 1) * fonts[0].height();
            }


            // Compare now the tallest height
            if (height > heightMainText + heightSecondaryText) {
                heightItemsText = height + 0;
            } else {
                heightItemsText = heightMainText + heightSecondaryText;
            }

            if (itemsTileId > -1) {
                heightItemsText += 8;
                int fontToUse = slotTable[(cardCount - 1) * 14 + 6] & 3;
                // Items are added only while the total stays within the card's maximum height in
                // field 10. Rows that would overflow are cut off.
                for (int i = firstItem[activePage]; i < entryCount[activePage]; i++) {
                    // Get the lines, and multiply it by the height
                    int lines = fonts[fontToUse].countFitting(getTileData(imageIds[activePage][i]), sceneAlignment);
                    heightItemsTile = lines * fonts[fontToUse].cellWidths[0] & 0xFF;
                    heightItemsTile += (lines - 1) * fonts[fontToUse].height();

                    if (i < entryCount[activePage] - 1) {
                        // gap between the items
                        heightItemsTile += 18;
                    }
                    if (heightItemsText + heightItemsTile > slotTable[(cardCount - 1) * 14 + 10]) {
                        break;
                    }
                    heightItemsText += heightItemsTile;
                }
            }

            // 22 px for the top and bottom margins (11 + 11) plus 10 px extra.
            int buttonHeight = heightItemsText + 22;

            buttonHeight += 10;
            int height2 = clamp(buttonHeight, 0, buttonHeight);

            // centre the card on the screen
            if ((slotTable[(cardCount - 1) * 14 + 4] & 4) == 4) {
                clearPointerDown();
                slotTable[(cardCount - 1) * 14 + 7] = (short) (cameraOffsetX2 + (viewWidth >> 1) - (slotTable[(cardCount - 1) * 14 + 9] >> 1));
                slotTable[(cardCount - 1) * 14 + 8] = (short) (cameraOffsetY2 + (viewHeight >> 1) - (height2 >> 1));
            }
            // The height is stored in 8.8 fixed point, like the width.
            maxHeight = height2 << 8;

            scrollTarget = slotTable[(cardCount - 1) * 14 + 7];
            scrollOrigin = slotTable[(cardCount - 1) * 14 + 8];

            // A freshly pushed card starts from 24x24 px (6144 in 8.8) and grows. A card that is
            // being measured again appears at full size at once.
            if (targetX == -1 || targetY == -1) {
                targetX = 6144;
                targetY = 6144;
            } else {
                targetX = slotTable[(cardCount - 1) * 14 + 9] << 8;
                targetY = maxHeight;
            }

            lockInput();
            hideLeftArrow();
            hideRightArrow();

            selectCell(slotTable[(cardCount - 1) * 14 + 12], slotTable[(cardCount - 1) * 14 + 13]);

            if ((slotTable[(cardCount - 1) * 14 + 4] & 1) != 1) {
                setCell(10, 7, 5894);
                counter = -1;
            }

            // create the icon sprite of the card
            if (slotTable[(cardCount - 1) * 14 + 3] > -1) {
                lastCardIndexA = spawnSprite(hudSprites[slotTable[(cardCount - 1) * 14 + 2] & 0x7F], 0, 0, 0, slotTable[(cardCount - 1) * 14 + 3], 0, 2, false, false, -1, -1, 0, 0);
                setSpriteActive(lastCardIndexA, false);
            }
        }
    }


    private static void initLevel(int cellValue, int levelSetId) {
        drawScreen(20, -1).setFrame(3);
        setCell(24, 6, cellValue);
        levelSet = (byte) levelSetId;
        lastSelection = 0;
        refreshScreen(24, 0, 0);
        writeRecord(24, 0, false);
    }

    private static void writeRecord(int recordType, int recordValue, boolean flag) {
        defaultIndex = 0;
        fadeOut = 0;

        if (recordType == 26) {
            defaultIndex = (byte) (timers[1] == 0 ? 1 : 2);
        }
        // Each record is written as two big-endian ints, type then value, at the start of the next
        // page's slot. The index currentIndex2 + 1 must be within pageOffsets.
        dataPos = pageOffsets[currentIndex2 + 1];
        writeBigEndianInt(levelData2, dataPos, recordType);
        dataPos += 4;
        writeBigEndianInt(levelData2, dataPos, recordValue);
        dataPos += 4;
        pushState(10);
    }

    private static boolean refreshScreen(int screen, int arg, int index) {
        System.out.println("22222222222");
        switch (screen) {
            case 22: {
                fadeOut = (byte) wrapIndex(arg, 0, 2);
                setCell(22, 7, 6150 + fadeOut);
                setCell(22, 9, hitBoxes[fadeOut][0]);
                setCell(22, 12, hitBoxes[fadeOut][1]);
                setCell(22, 15, hitBoxes[fadeOut][2]);
                setCell(22, 18, hitBoxes[fadeOut][3]);
                setCell(22, 21, hitBoxes[fadeOut][0] + hitBoxes[fadeOut][1] + hitBoxes[fadeOut][2] + hitBoxes[fadeOut][3]);
                blinkNavigationArrows(59, 66, 174, 66, 1);
                return true;
            }
            case 23: {
                if (arg != 0) {
                    handleCommand(31, 0);
                } else {
                    // The choice is limited to 0..3. On some levels, moving onto a blocked entry
                    // skips past it in the direction of travel.
                    int choice = clamp(index, 0, 3);
                    if (levelData3[16] == 1 && findHighestBit() >= 2 && choice == 1) {
                        choice += choice - defaultIndex;
                    }
                    if (levelData3[16] == 2 && (choice == 1 || choice == 2)) {
                        choice += (choice - defaultIndex) << 1;
                    }
                    defaultIndex = (byte) clamp(choice, 0, 3);
                }
                if (bonusReady) {
                    setCellBits(23, 1, 1, -1);
                } else {
                    setCellBits(23, 1, 3265, -1);
                }

                // BACKG LIGHT
                setCellRect(23, 7, 0, 178 + (defaultIndex * 39) - 2, 240, 25);


                for (int i = 0; i < 4; i++) {
                    // Each entry has two colour slots in colors[23], at 8-short strides from 12
                    // and 8, offset by 2.
                    int i5 = (i + 12 << 3) + 2;
                    int i6 = (i + 8 << 3) + 2;
                    if (defaultIndex == i) {
                        // The selected entry only sets its i5 colour, so its i6 colour keeps
                        // whatever was there before.
                        colors[23][i5] = 533;
                    } else {
                        colors[23][i5] = 517;
                        colors[23][i6] = 517;
                        if (levelData3[16] == 1 && findHighestBit() >= 2 && i == 1) {
                            colors[23][i5] = 537;
                            colors[23][i6] = 537;
                        }
                        if (levelData3[16] == 2 && (i == 1 || i == 2)) {
                            colors[23][i5] = 537;
                            colors[23][i6] = 537;
                        }
                    }
                }
                dirtyFlags2[23] |= 1;
                break;
            }
            case 24: {
                // Each cinema step has four shorts, and fadeOut wraps across the steps of the
                // chosen level set.
                fadeOut = (byte) wrapIndex(arg, 0, cinemaSteps[levelSet].length / 4 - 1);
                lastSelection = defaultIndex = (byte) clamp(index, 0, diffValue);
                if (index == 0) {
                    if (bonusReady) {
                        setCellBits(24, 1, 1, -1);
                    } else {
                        setCellBits(24, 1, 3265, -1);
                    }
                    // fadeOut << 2 is the offset of that step's four shorts. Short 0 is an image
                    // id, or negative for no image.
                    int count = fadeOut << 2;
                    setCell(24, 9, cinemaSteps[levelSet][count + 2]);
                    setCell(24, 10, cinemaSteps[levelSet][count + 3]);
                    if (cinemaSteps[levelSet][count] > -1) {
                        colors[24][64] = cinemaSteps[levelSet][count];
                        setCell(24, 8, cinemaSteps[levelSet][count + 1]);
                        clipGraphics.setClip(0, 130, 100, 100);
                        clipGraphics.fillRect(30, 130, 40, 50);
                        clearDirty(24, 8);
                        setCellRect(24, 9, 0, 132, 240, 15);
                    } else {
                        markDirty(24, 8);
                        setCellRect(24, 9, 0, 132, 240, 15);
                    }
                    blinkNavigationArrows(7, 134, 224, 134, 1);
                    dirtyFlags2[24] |= 1;
                    break;
                }
                dirtyFlags2[24] |= 1;
                break;
            }
            case 26: {
                hoverStep = 1;
                moveCursor(index, true);
                defaultIndex = (byte) cursorIndex2[activePage];
                setCell(26, 10, 6157 + defaultIndex);
                dirtyFlags2[26] |= 1;
                break;
            }
            default:
                break;
        }
        return false;
    }


    private static void finishScreen(int command) {
        switch (command) {
            case 7:
            case 18: {
                popState();
                return;
            }
            case 19:
                // Command 19 goes through to the score screen unless the level-1 condition sends
                // it to record 20 first.
                if (levelData3[16] == 1 && timers[1] == 0 && findHighestBit() >= 4) {
                    popState();
                    writeRecord(20, 136, false);
                    return;
                }
                // falls through
            case 20: {
                popState();
                System.out.println(" ShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScoreShowScore ");
                canScroll = false;
                playerCount = 0;

                // The label and value are measured together so the pair can be centred as one line
                // on the 240 px screen.
                int labelWidth = fonts[0].measure(getTileData(6149), -1, -1, false, false);
                int valueWidth = fonts[0].measure(getTileData(6150 + levelData3[16]), -1, -1, false, false);
                int width = labelWidth + valueWidth + 3;

                // centre the label and its value together
                loadCellRect(21, 4);
                // Here anchorBounds[2] holds the label's right edge, (240 - width) / 2 +
                // labelWidth. The value cell starts at (width + 240) / 2 - valueWidth and extends
                // to the right edge of the screen.
                anchorBounds[2] = (240 - width >> 1) + labelWidth;
                setCellRect(21, 4, anchorBounds[0], anchorBounds[1], anchorBounds[2], anchorBounds[3]);

                loadCellRect(21, 5);
                anchorBounds[0] = (width + 240 >> 1) - valueWidth;
                anchorBounds[2] = 240 - anchorBounds[0];
                setCellRect(21, 5, anchorBounds[0], anchorBounds[1], anchorBounds[2], anchorBounds[3]);
                setCell(21, 5, 6150 + levelData3[16]);

                writeRecord(21, 136, false);
                return;
            }
            case 21: {
                canScroll = true;
                popState();
                if (findHighestBit() >= 4) {
                    showHighscore();
                    return;
                }
                addEvent(17);
                return;
            }
            case 22: {
                popState();
                if (!bonusA) {
                    addEvent(17);
                    return;
                }
                break;
            }
            case 23: {
                handleCommand(31, 0);
                return;
            }
            case 25: {
                handleCommand(19, 0);
                break;
            }
            case 26: {
                handleCommand(3, 0);
                SoundServer.playSound(117);
                return;
            }
            default:
                break;
        }
    }

}
