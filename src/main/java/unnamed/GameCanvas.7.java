package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;

    private static Graphics screenGraphics;
    private static boolean paused = false;
    public static boolean running = true;
    private static int frameCounter = 0;

    private static int cameraY2 = 0;

    private static int speed = 0;
    private static boolean active = true;

    static int currentIndex2;
    private static int[] screenStates;

    private static int dataPos;
    private static boolean dirty;

    private static int baseX = 0;
    private static int buttonCount = 0;
    private static int scrollX = 0;
    private static int scrollY = 0;

    private static int cellTop = 0;
    private static int cellRight = 0;
    private static int cellBottom = 0;
    private static int hoveredIndex = -1;

    private static boolean leftHeld = false;
    private static boolean rightHeld = false;

    private static int levelTime = 0x46;
    private static int screenRight = 0x8f;
    private static int barHeight = 0x1c;
    private static int rowHeight = 0xf;

    private static int cellWidth = 8;
    private static int cellHeight = 5;

    private static long timerStart = 0L;

    private static int[] hitList;
    private static int[] animFrames;
    private static int lastCursorX;
    private static int animationFrame;

    private static Sprite currentPortrait;

    private static byte byteState;
    private static boolean allowCameraUpdates;

    private static short[] barIcons;
    public static int offsetX2;
    private static int offsetY;

    private static int curX;
    private static int curY;

    public static int cameraOffsetX2;
    public static int cameraOffsetY2;

    public static int viewWidth;
    private static int viewHeight;

    private static int dragStartX;
    private static int dragStartY;

    private static int currentPlayer;
    public static int[] anchorBounds;

    public static Sprite[] hudSprites;
    private static short[][] hitBoxes;

    private static boolean hasBonus;
    private static boolean hasShield;
    private static short[][] animationTable;

    private static int[] dirtyFlags2;
    private static int[] dirtyMask;
    private static int pendingAction;

    static int cursorIndex;
    private static int velX;
    private static int velY;
    private static int baseX2;
    private static int baseY;
    private static int curPixelX;
    private static int curPixelY;
    private static int boundY;

    private static int cameraX2;
    private static int cameraY;
    private static int healthA;
    private static int healthB;

    private static int flags;
    private static int contentWidth;
    private static int contentHeight;
    private static int boxWidth;
    private static int boxHeight;
    private static int savedCursor;
    private static int counter;
    private static short[] buttonIds; // [0] and [1] follow the cursor, [2] to [5] frame the selection

    public static Sprite2[][] actorTable;
    public static Sprite2[][] activeObjects;

    public static byte currentChapter = 0;

    private static int cursorAnimA;
    private static boolean loading;

    private static byte dirX;
    private static byte dirY;

    private static short[] buttonSlotsA;
    private static short[] buttonSlotsD;

    private static int cursorCell;
    private static int pathLen;
    private static boolean pathChanged;


    private static Sprite[] nodeCells = new Sprite[64];
    private static byte[] nodeStates = new byte[64];

    private static boolean cleared = false;
    private static int activeNode = -1;
    private static int snapTargetX;

    private static int snapTargetY;

    private static boolean cameraRightUsed = false;
    private static boolean cameraLeftUsed = false;
    private static boolean cameraDownUsed = false;
    private static boolean cameraUpUsed = false;

    private static boolean atEdge = false;

    private static int anchorX = -1;
    private static int pointerY = -1;








    private static void updateState() {
        int current;
        int value;
        int ref;

        switch (flags & 0xf)
        {
        default:
            break;

        case 2:
            velX = computeCamera(velX, 8776, 2194, 512, 1792);
            if(cameraRightUsed)
            {
                // Snap target centres anchorX in the view. Moving right, the camera may not pass
                // it; the left branch below only stops it from falling short.
                snapTargetX = (anchorX + offsetX2) - (viewWidth >> 1) - cameraOffsetX2;
                if(cameraX2 > snapTargetX)
                    cameraX2 = snapTargetX;
            } else
            if(cameraLeftUsed)
            {
                snapTargetX = (anchorX + offsetX2) - (viewWidth >> 1) - cameraOffsetX2;
                if(cameraX2 < snapTargetX)
                    cameraX2 = snapTargetX;
            }
            velY = computeCamera(velY, 4992, 1038, 512, 1792);
            // While the pointer is outside the box, the camera jumps straight to the snap target
            // and ignores velocity for that tick.
            if(isPointerOutsideBox(0, 43, 240, 256))
            {
                snapTargetX = (cameraX2 = (anchorX + offsetX2) - (viewWidth >> 1) - cameraOffsetX2);
                snapTargetY = (cameraY = (pointerY + offsetY) - (viewHeight >> 1) - cameraOffsetY2);
            } else
            {
                cameraY += velY >> 8;
                cameraX2 += velX >> 8;
            }
            if(cameraDownUsed)
            {
                snapTargetY = (pointerY + offsetY) - (viewHeight >> 1) - cameraOffsetY2;
                if(cameraY > snapTargetY)
                    cameraY = snapTargetY;
            } else
            if(cameraUpUsed)
            {
                snapTargetY = (pointerY + offsetY) - (viewHeight >> 1) - cameraOffsetY2;
                if(cameraY < snapTargetY)
                    cameraY = snapTargetY;
            }
            // The gesture ends only at an edge, and only once both axes sit exactly on their snap
            // targets.
            if(atEdge && cameraX2 == snapTargetX && cameraY == snapTargetY)
                resetGesture();
            break;

        case 3:
            value = cursorIndex;
            boolean nextPressed = isKeyPressed(currentPlayer != 1 ? 9284 : 0x2040) ||
                currentPlayer == 1 && isTapInBox(scrollX, buttonCount,35, 35);
            if(nextPressed)
            {
                value = findNextSelectable(cursorIndex);
                updateMenuCursor();
            } else
            {
                boolean prevPressed = isKeyPressed(currentPlayer == 1 ? 2064 : 6416) ||
                    currentPlayer == 1 && isTapInBox(baseX, buttonCount,35, 35);
                if(prevPressed)
                {
                    value = -1;
                    current = cursorIndex;
                    // Scans backward for the nearest selectable object below the cursor. If none
                    // is lower, value keeps the highest selectable index, so the selection wraps
                    // to the end. It stays -1 only when nothing is selectable.
                    for(int i = activeObjects[currentChapter].length - 1; i >= 0; i--)
                    {
                        int k = i;
                        // Kinds 4, 6, 7 and 8 are skipped, and so is any object without attribute
                        // bit 2. This is the same test the bounds layout uses further down.
                        if(activeObjects[currentChapter][k].getStat(5) == 4 || activeObjects[currentChapter][k].getStat(5) == 6 || activeObjects[currentChapter][k].getStat(5) == 7 || activeObjects[currentChapter][k].getStat(5) == 8 || (activeObjects[currentChapter][k].getAttribute(6) & 2) != 2)
                            continue;
                        if(k < current)
                        {
                            value = k;
                            break;
                        }
                        if(value == -1)
                            value = k;
                    }
                    updateMenuCursor();
                }
            }
            if(value != -1)
                updateSprite(value);
            break;

        case 4:
            value = cursorIndex;
            if(isKeyPressed(0x404))
                value = wrapIndex(cursorIndex, dirY, dirX, 0, -1);
            else
            if(isKeyPressed(0x1100))
                value = wrapIndex(cursorIndex, dirY, dirX, 0, 1);
            else
            if(isKeyPressed(0x810))
            {
                value = wrapIndex(cursorIndex, dirY, dirX, -1, 0);
            } else {
                if(isKeyPressed(0x2040)){
                    value = wrapIndex(cursorIndex, dirY, dirX, 1, 0);
                }
            }
            if(value != -1)
            {
                cursorIndex = value;
                updateSprite(value);
            }
            break;

        case 5:
            value = cursorIndex;
            ref = cursorCell;
            // cursorCell indexes a 3 by 4 grid, row-major: cell 7 is column 1, row 2. The moves
            // below wrap on both axes.
            int col = cursorCell % 3;
            int row = cursorCell / 3;
            if(isKeyPressed(262176) && (cursorCell < 9 || cursorCell == 10))
            {
                // Only cells 0 to 8 and 10 add to the path. Cell 10 stores 0 and the others store
                // cell + 1, so cell 4 stores 5. buttonSlotsA has no bounds check against pathLen.
                buttonSlotsA[pathLen] = (short)(cursorCell != 10 ? cursorCell + 1 : 0);
                pathLen++;
                pathChanged = true;
            } else
            if(isKeyPressed(2064))
                col = ((col - 1) + 3) % 3;
            else
            if(isKeyPressed(8256))
                col = ((col + 1) + 3) % 3;
            else
            if(isKeyPressed(1028))
                row = ((row - 1) + 4) % 4;
            else
            if(isKeyPressed(4352))
                row = ((row + 1) + 4) % 4;
            int gridRow = 0;
            // Pointer hover or tap over a grid cell overrides the key result. The inner break ends
            // only the column loop, so a later row can override the hovered cell.
            do
            {
                if(gridRow >= 4)
                    break;
                for(int gridCol = 0; gridCol < 3; gridCol++)
                {
                    if(isPointerOutsideBox(levelTime + gridCol * (barHeight + cellWidth), screenRight + gridRow * (rowHeight + cellHeight), barHeight, rowHeight))
                    {
                        col = gridCol;
                        row = gridRow;
                        break;
                    }
                    // The tap tests cursorCell before the hovered column and row are applied, so
                    // it acts on the cell from the previous tick.
                    if(isTapInBox(levelTime + gridCol * (barHeight + cellWidth), screenRight + gridRow * (rowHeight + cellHeight), barHeight, rowHeight) && (cursorCell < 9 || cursorCell == 10))
                    {
                        buttonSlotsA[pathLen] = (short)(cursorCell != 10 ? cursorCell + 1 : 0);
                        pathLen++;
                        pathChanged = true;
                        clearPointerDown();
                        break;
                    }
                }

                gridRow++;
            } while(true);
            cursorCell = col + 3 * row;
            // The selected object changes only when the cell actually moved; otherwise value keeps
            // cursorIndex.
            if(ref != cursorCell)
                value = (short)Sprite2.indexById(actorTable[currentChapter][buttonSlotsD[cursorCell]].getAttribute(1));
            if(value != -1)
            {
                cursorIndex = value;
                updateSprite(value);
            }
            break;

        case 6:
            velX = computeCamera(velX, 8256, 2064, 127, 1280);
            // Velocity is kept in 1/256 pixel units, so the shift by 8 turns it into whole pixels
            // before it moves the camera; a velocity of 640 moves the camera 2 pixels.
            cameraX2 += velX >> 8;
            if(cursorAnimA == 2)
            {
                // Both horizontal keys are released first, so each tick only the key for the
                // pointer's current side stays pressed.
                instance.keyReleased(-3);
                instance.keyReleased(-4);
                velX = computeCamera(velX, 8256, 2064, 512, 1792);
                cameraX2 += velX >> 8;
                if(isPointerOutsideBox(cameraX2, 78, 200 - cameraX2, 130))
                    instance.keyPressed(-4);
                else
                if(isPointerOutsideBox(42, 78, cameraX2, 130))
                    instance.keyPressed(-3);
            }
            break;

        case 7:
            int slot = 0;
            if(isPointerOutsideBox(52, (baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2) - 32 - 5,30, 30))
            {
                instance.keyPressed(-1);
                slot = 2;
                if(cursorAnimA == 4)
                    drawSlot(0, slot, 2, 0);
            } else
            if(isPointerOutsideBox(52, baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2 + 17 - 5,30, 30))
            {
                instance.keyPressed(-2);
                slot = 3;
                if(cursorAnimA == 4)
                    drawSlot(0, slot, 2, 0);
            } else
            {
                drawSlot(0, 1, 2, 0);
            }
            velY = computeCamera(velY, 4352, 0x404, 127, 1280);
            cameraY += velY >> 8;
            break;
        }
        switch(flags & 0x300)
        {
        default:
            break;

        case 0:
            beginScroll(cameraX2, cameraY);
            break;

        case 256:
            if(baseX2 != cameraX2)
            {
                // Easing in 1/256 pixel units: with healthA 4 and speed 50 the step is
                // (4<<8)*50/1000 = 51 sub-pixels per tick. The long cast keeps the product from
                // overflowing before the divide.
                value = (int)(((long)(healthA << 8) * (long)speed) / 1000L);
                ref = cameraX2 << 8;
                // The step always points from curPixelX toward the target, whichever side the
                // current position is on.
                value = curPixelX >= ref ? -value : value;
                int dist = Math.abs(ref - curPixelX);
                // Clamping to the remaining distance lets the last step land exactly on the target
                // instead of overshooting and oscillating.
                value = clamp(value, -dist, dist);
                curPixelX += value;
                // baseX2 is refreshed from the sub-pixel value only while it differs from
                // cameraX2, so it reaches the target exactly once the clamped step closes the gap.
                baseX2 = curPixelX >> 8;
            }
            if(baseY != cameraY)
            {
                value = (int)(((long)(healthB << 8) * (long)speed) / 1000L);
                ref = cameraY << 8;
                value = curPixelY >= ref ? -value : value;
                int dist = Math.abs(ref - curPixelY);
                value = clamp(value, -dist, dist);
                curPixelY += value;
                baseY = curPixelY >> 8;
            }
            break;

        case 512:
            if(cursorAnimA == 4)
            {
                cameraY = clamp(cameraY, (cameraOffsetY2 - 43) + 13 + 28, ((cameraOffsetY2 - 43) + viewHeight) - 7 - 28);
                beginScroll(cameraX2, cameraY);
            } else
            if(cursorAnimA == 3)
            {
                cameraX2 = clamp(cameraX2, cameraOffsetX2, (cameraOffsetX2 + viewWidth) - contentWidth + 56 - 3);
                cameraY = clamp(cameraY, ((cameraOffsetY2 - 43) + (contentHeight >> 1)) - 15, (((cameraOffsetY2 - 43) + viewHeight) - (contentHeight >> 1)) - 20 + 53);
                beginScroll(cameraX2, cameraY);
            } else
            {
                cameraX2 = clamp(cameraX2, dragStartX + (boxWidth >> 1), dragStartY - (boxWidth >> 1));
                cameraY = clamp(cameraY, cameraOffsetY2 - 43, (cameraOffsetY2 - 43) + viewHeight - boxHeight);
                beginScroll(cameraX2, cameraY);
            }
            break;

        case 768:
            cameraX2 = clamp(cameraX2, (offsetX2 - (viewWidth >> 1)) + (boxWidth >> 1), (offsetX2 + (viewWidth >> 1)) - (boxWidth >> 1));
            beginScroll(cameraX2, cameraY);
            break;
        }
        // cleared is reset only once the eased position has reached the camera target, no node is
        // active and no path is pending.
        if(allowCameraUpdates && !canProcessPaths() && baseY == cameraY && baseX2 == cameraX2 && activeNode == -1)
            cleared = false;
        switch(flags & 0xf0)
        {
        default:
            break;
        case 32:
            updateCamera(baseX2, baseY);
            break;
        case 48:
            value = baseX2 - offsetX2;
            ref = baseY - offsetY;
            int stepX = velX >> 8;
            int stepY = velY >> 8;
            if(value < 0)
            {
                // The 60 pixel margin and the check on stepX make the view scroll only when the
                // target is near the left edge and still moving outward.
                if((value -= 60) < -(viewWidth >> 1) && stepX < 0)
                    updateCamera(offsetX2 + stepX, offsetY);
            } else
            {
                if((value += 60) > (viewWidth >> 1) && stepX > 0)
                    updateCamera(offsetX2 + stepX, offsetY);
            }
            if(ref < 0)
            {
                // The vertical margin is 59 pixels. The break skips the lower-half check, because
                // only one direction can apply.
                if((ref -= 59) < -(viewHeight >> 1) && stepY < 0)
                    updateCamera(offsetX2, offsetY + stepY);
                break;
            }
            if((ref += 59) > (viewHeight >> 1) && stepY > 0)
                updateCamera(offsetX2, offsetY + stepY);
            break;
        case 64:
            if(offsetX2 != baseX2)
            {
                // 36864 is 144 << 8, so the follow speed here is fixed at 144 pixels per second
                // scaled by speed; with speed 50 that is 1843 sub-pixels per tick.
                value = (int)((36864L * (long)speed) / 1000L);
                ref = baseX2 << 8;
                value = curX >= ref ? -value : value;
                int dist = Math.abs(ref - curX);
                value = clamp(value, -dist, dist);
                curX += value;
                offsetX2 = curX >> 8;
            }
            if(offsetY != baseY)
            {
                value = (int)((36864L * (long)speed) / 1000L);
                ref = baseY << 8;
                value = curY >= ref ? -value : value;
                int dist = Math.abs(ref - curY);
                value = clamp(value, -dist, dist);
                curY += value;
                offsetY = curY >> 8;
            }
            // updateCamera runs every tick in this mode, even after offsetX2 and offsetY have
            // caught up with the target.
            updateCamera(offsetX2, offsetY);
            break;
        }
        if((flags & 0x1000) != 4096)
        {
            short attrs = -1;
            short kind = -1;
            layout:
            {
                if(cursorIndex != -1)
                {
                    attrs = activeObjects[currentChapter][cursorIndex].getAttribute(6);
                    kind = activeObjects[currentChapter][cursorIndex].getStat(5);
                    // The selection frame is drawn only for objects with attribute bit 2, and not
                    // while the current screen state is 14. Bit 31 of the state is masked off
                    // before the compare.
                    if((attrs & 2) == 2 && (screenStates[currentIndex2] & 0x7fffffff) != 14)
                    {
                        computeBounds(cursorIndex);
                        int width = anchorBounds[2];
                        int height = anchorBounds[3];
                        int left = anchorBounds[0];
                        int top = anchorBounds[1];
                        // An object at least as big as the view in both dimensions gets no frame
                        // corners.
                        if(width >= viewWidth && height >= viewHeight)
                        {
                            setRangeState(2, buttonIds.length, false);
                        } else
                        {
                            if(!allNodesReady(2, buttonIds.length))
                                setRangeState(2, buttonIds.length, true);
                            scrollY = left;
                            cellTop = top;
                            cellRight = width;
                            cellBottom = height;
                            // The top of the frame is pinned into the view, and the height shrinks
                            // by the clipped part so the bottom corners stay where they were. The
                            // 7 is the corner sprite size.
                            int topY = clamp(top, cameraOffsetY2, cameraOffsetY2 + viewHeight);
                            setSpritePosition(buttonIds[2], left, topY);
                            setSpritePosition(buttonIds[4], (left + width) - 7, topY);
                            if(topY == cameraOffsetY2)
                                height -= cameraOffsetY2 - anchorBounds[1];
                            int bottomY = clamp((topY + height) - 7, cameraOffsetY2, cameraOffsetY2 + viewHeight);
                            setSpritePosition(buttonIds[3], left, bottomY);
                            setSpritePosition(buttonIds[5], (left + width) - 7, bottomY);
                            if((flags & 0x800) == 2048)
                            {
                                int rowTop = anchorBounds[1];
                                placeNode(hudSprites[2], 0, 10, 2, 0);
                                placeNode(hudSprites[2], 1, 11, 2, 0);
                                setRangeState(0, 2, true);
                                // The side arrows sit 11 pixels outside the frame and are centred
                                // vertically on its height, which assumes the arrows are 15 pixels
                                // tall.
                                setSpritePosition(buttonIds[0], left - 11, rowTop + ((height - 15) >> 1));
                                setSpritePosition(buttonIds[1], left + width + 11, rowTop + ((height - 15) >> 1));
                                // baseX, buttonCount and scrollX double as the tap boxes for the
                                // previous and next arrows tested in case 3.
                                baseX = (left - 11) - 11 - 14;
                                buttonCount = rowTop + ((height - 15) >> 1);
                                scrollX = (left + width) + 11;
                                // The break skips the cursor node refresh and the dirty marking
                                // below for this tick.
                                break layout;
                            }
                        }
                    }
                } else
                if(allNodesReady(2, buttonIds.length))
                    setRangeState(2, buttonIds.length, false);
                if((flags & 0x400) == 1024)
                {
                    if(!allNodesReady(0, 2))
                        setRangeState(0, 2, true);
                    // The cursor node shows frame 13 over kind 14 and frame 2 over other
                    // selectable targets or while an action is pending. It falls back to frame 0
                    // otherwise, and changes only while it still shows hudSprites[2].
                    if((attrs != -1 && (attrs & 2) == 2) || pendingAction != -1)
                    {
                        if(nodeCells[buttonIds[0]] == hudSprites[2] && nodeStates[buttonIds[0]] == 0)
                            if(kind == 14)
                                placeNode(hudSprites[2], 0, 13, 2, 0);
                            else
                                placeNode(hudSprites[2], 0, 2, 2, 0);
                    } else
                    if(nodeCells[buttonIds[0]] == hudSprites[2] && nodeStates[buttonIds[0]] == 2)
                        placeNode(hudSprites[2], 0, 0, 2, 0);
                    else
                    if(nodeCells[buttonIds[0]] == hudSprites[2] && nodeStates[buttonIds[0]] == 13)
                        placeNode(hudSprites[2], 0, 0, 2, 0);
                    // The box is zeroed before measuring, so a failed measure cannot leave an old
                    // size in place.
                    boxWidth = boxHeight = 0;
                    measureFrame(nodeCells[buttonIds[0]], nodeStates[buttonIds[0]], 0);
                    boxWidth = anchorBounds[2];
                    boxHeight = anchorBounds[3];
                    alignNodes();
                } else
                if(allNodesReady(0, 2))
                    setRangeState(0, 2, false);
                dirtyMask[10] |= 1;
                dirtyMask[10] |= 0x20;
                dirtyMask[10] |= 0x80;
                dirtyMask[10] |= 0x10;
                dirtyMask[10] |= 8;
                dirtyMask[11] |= 4;
                dirtyMask[11] |= 2;
                dirtyMask[11] |= 1;
                dirtyMask[11] |= 0x20;
                dirtyMask[11] |= 0x40;
                dirtyMask[11] |= 0x80;
                dirtyMask[11] |= 0x100;
                dirtyMask[11] |= 0x200;
                dirtyMask[11] |= 0x400;
                dirtyMask[11] |= 0x1000;
                dirtyMask[11] |= 0x800;
                dirtyMask[11] |= 8;
                dirtyMask[11] |= 0x10;
            }
            if(!loading)
            {
                int screenX = baseX2 - offsetX2 + (viewWidth >> 1) + cameraOffsetX2;
                int screenY = baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2;
                // 299 is the screen Y where the lower tray begins. Crossing it switches flags to
                // 1890, pushing the previous value so popFlags can restore it later.
                if((boundY - offsetY + (viewHeight >> 1) + cameraOffsetY2 + boxHeight) >= 299)
                    dirtyFlags2[10] |= 1;
                if(screenY >= 299 || (flags == 1890 && (screenY + boxHeight) >= 299))
                {
                    // The switch runs only once. It is skipped while already in 1890, and in mode
                    // 68.
                    if(flags != 1890 && flags != 68)
                    {
                        beginScroll(baseX2, baseY - 32);
                        screenX = baseX2 - offsetX2 + (viewWidth >> 1) + cameraOffsetX2;
                        screenY = baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2;
                        pushFlags(1890);
                        setCell(10, 7, -1);
                        counter = -1;
                        setCellBits(10, 5, 8192, 0);
                    }
                    // Dropping inside the left tray slot, x 6 to 47 and bottom 308 to 347, arms
                    // action 6; the right slot at x 196 to 237 arms action 21. pendingAction stops
                    // the slot from re-arming on every tick.
                    if(hasBonus && screenX >= 6 && screenX <= 47 && (screenY + boxHeight) >= 308 && (screenY + boxHeight) <= 347 && pendingAction != 6)
                    {
                        placeNode(hudSprites[2], 0, 3, 2, 0);
                        pendingAction = 6;
                        setCell(10, 7, 7698);
                        counter = -1;
                        clearDirty(10, 6);
                        setCell(10, 4, 9);
                    } else
                    if(hasShield && screenX >= 196 && screenX <= 237 && (screenY + boxHeight) >= 308 && (screenY + boxHeight) <= 347 && pendingAction != 21)
                    {
                        placeNode(hudSprites[2], 0, 3, 2, 0);
                        pendingAction = 21;
                        setCell(10, 7, 5888);
                        counter = -1;
                        clearDirty(10, 6);
                        setCell(10, 3, 10);
                    } else
                    {
                        pendingAction = -1;
                        if(nodeCells[buttonIds[0]] == hudSprites[2] && nodeStates[buttonIds[0]] != 5)
                        {
                            setCell(10, 7, -1);
                            counter = -1;
                            placeNode(hudSprites[2], 0, 1, 2, 0);
                        } else
                        if(nodeCells[buttonIds[0]] == hudSprites[2])
                        {
                            setCell(10, 7, 11794);
                            counter = -1;
                        } else
                        {
                            setCell(10, 7, -1);
                        }
                        setCellBits(10, 5, 8192, 0);
                        markDirty(10, 6);
                        setCell(10, 4, 3);
                        setCell(10, 3, 4);
                    }
                    dirtyFlags2[10] |= 2;
                } else
                if(flags == 1890 && screenY < 0x10b)
                {
                    placeNode(hudSprites[2], 0, 0, 2, 0);
                    pendingAction = -1;
                    popFlags();
                    setCell(10, 7, 5891);
                    counter = -1;
                    markDirty(10, 6);
                    setCell(10, 4, 3);
                    setCell(10, 3, 4);
                    beginScroll(baseX2, baseY + 32);
                    dirtyFlags2[10] |= 1;
                } else
                if(flags != 2115)
                {
                    if(nodeCells[buttonIds[0]] == hudSprites[2] && nodeStates[buttonIds[0]] == 4)
                    {
                        // Colour 11794 marks the node's state 4. The previous colour is saved once
                        // and restored when the state ends.
                        if(getColorIndex(10, 7) != 11794)
                        {
                            savedCursor = getColorIndex(10, 7);
                            setCell(10, 7, 11794);
                            counter = -1;
                        }
                    } else
                    if(getColorIndex(10, 7) == 11794)
                    {
                        setCell(10, 7, savedCursor);
                        counter = -1;
                    }
                }
            }
        }
    }

    private static void resetNodes()
    {
        if(buttonIds[0] != -1)
        {
            markSpriteDone(buttonIds[0]);
            clearSpriteRepeat(buttonIds[0]);
            buttonIds[0] = -1;
        }
        if(buttonIds[1] != -1)
        {
            markSpriteDone(buttonIds[1]);
            clearSpriteRepeat(buttonIds[1]);
            buttonIds[1] = -1;
        }
        placeNode(hudSprites[2], 0, 0, 2, 0);
        // Slot 0 is refilled by placeNode just above, but slot 1 gets an empty sprite. Both start
        // inactive.
        buttonIds[1] = spawnSprite(null, 0, 0, 0, 0, 0, 0, true, false, -1, -1, 0, 0);
        setSpriteActive(buttonIds[0], false);
        setSpriteActive(buttonIds[1], false);
        boxHeight = boxWidth = 0;
    }

    private static void relayoutNodes()
    {
        int frame = 6;
        // The frame corners in slots 2 and up take consecutive frames starting at 6.
        for(int slot = 2; slot < buttonIds.length; slot++)
        {
            placeNode(hudSprites[2], slot, frame++, 2, 0);
            setSpriteActive(buttonIds[slot], false);
        }

    }

    /**
     * Returns true for an empty range.
     */
    private static boolean allNodesReady(int i, int j)
    {
        for(int k = i; k < j; k++)
            if(!hasFlag(buttonIds[k]))
                return false;

        return true;
    }

    private static void setRangeState(int i, int j, boolean flag)
    {
        for(int k = i; k < j; k++)
            setSpriteActive(buttonIds[k], flag);

    }

    private static void setNodeState(int i, Sprite sprite, int j)
    {
        // Compares with the state of slot 0 only, and rebuilds that sprite at the cursor's screen
        // position when the state changes. The i argument is not used.
        byte current = nodeStates[buttonIds[0]];
        if(current != j)
        {
            int k = baseX2 - offsetX2 + (viewWidth >> 1) + cameraOffsetX2;
            int l = baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2;
            initSprite(buttonIds[0], sprite, 0, k, l, j, 0, 1, false, false, current, 2, 260, 0);
        }
    }

    private static void placeNode(Sprite sprite, int i, int j, int k, int l)
    {
        // Skips the respawn when the slot already shows the same sprite and frame, which keeps its
        // running animation.
        if(buttonIds[i] != -1 && nodeCells[buttonIds[i]] == sprite && nodeStates[buttonIds[i]] == j)
            return;
        if(buttonIds[i] != -1)
        {
            markSpriteDone(buttonIds[i]);
            clearSpriteRepeat(buttonIds[i]);
            buttonIds[i] = -1;
        }
        // A new node is spawned at the cursor position, converted from world to screen
        // coordinates.
        buttonIds[i] = spawnSprite(sprite, 0, (baseX2 - offsetX2 + (viewWidth >> 1)) + cameraOffsetX2, (baseY - offsetY + (viewHeight >> 1)) + cameraOffsetY2, j, 0, k, false, false, -1, -1, l, 0);
    }

    private static void alignNodes()
    {
        int i = baseX2 - offsetX2 + (viewWidth >> 1) + cameraOffsetX2;
        int j = baseY - offsetY + (viewHeight >> 1) + cameraOffsetY2;
        setSpritePosition(buttonIds[0], i, j);
        setSpritePosition(buttonIds[1], i, j);
    }

    private static void computeBounds(int i)
    {
        // Minimum hit size is 10 by 10. A smaller object is grown around its centre: width 4
        // becomes 10 and shifts left by 3.
        int j = activeObjects[currentChapter][i].computeOffset();
        anchorBounds[0] = activeObjects[currentChapter][i].getAttribute(2) - j;
        anchorBounds[1] = (activeObjects[currentChapter][i].getAttribute(3) - offsetY + (viewHeight >> 1) + cameraOffsetY2);
        anchorBounds[2] = activeObjects[currentChapter][i].getStat(3);
        if(anchorBounds[2] < 10)
        {
            anchorBounds[0] -= (10 - anchorBounds[2]) >> 1;
            anchorBounds[2] = 10;
        }
        anchorBounds[3] = activeObjects[currentChapter][i].getStat(4);
        if(anchorBounds[3] < 10)
        {
            anchorBounds[1] -= (10 - anchorBounds[3]) >> 1;
            anchorBounds[3] = 10;
        }
    }

    private static byte[] copyBytes(byte[] data)
    {
        // Returns the same array unchanged. The loop copies each element onto itself.
        for(int i = 0; i < data.length; i++)
            data[i] = data[i];

        return data;
    }

}
