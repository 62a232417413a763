package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static canvas that paints layout objects. Each row of colors holds 8 shorts per object: kind,
 * resource, flags, x, y, w, h and a linked object.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static boolean paused = false;

    private static int frameCounter = 0;

    private static byte[][][] tileData;
    private static int[] resourceOffsets;
    private static Sprite[] fonts = new Sprite[2];
    private static boolean dirty;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    static Image background;
    public static Sprite[] sprites;
    private static Graphics activeGraphics;
    private static byte[] buffer;
    private static int mode;
    static short selectedItem = -1;
    private static byte cacheIndex;
    private static int mapStartX;
    public static int cameraOffsetX2;
    private static int comboTicks;
    private static int savedScroll;
    public static int[] anchorBounds;
    private static int dirtyFlags;
    private static short buttonUpX;
    private static short iconIdB;
    private static short buttonUpY;
    private static short iconOffsetB;
    private static short buttonDownX;
    private static short backButtonId;
    private static short buttonDownY;
    private static short confirmButtonId;
    private static short leftIdA;
    private static short bombCount;
    private static short keyCount;
    private static short downKeyId;
    private static short[][] colors;
    private static int clipX;
    private static int clipY;
    private static int[] dirtyMask;
    private static short[][] imageIds;
    private static short[][] layerTilesB;
    private static int[] entryCount;
    private static int[] cursorIndex2;
    private static int[] firstItem;
    private static int[] currentIndex;
    private static byte activePage;
    private static byte lastSelection;
    private static byte diffValue;
    private static int idleTicks;
    private static int playerCount;
    private static byte eventCount2;
    private static byte currentValue;
    public static boolean bonusReady;
    private static short lastCardIndexB;
    private static boolean[] visitedFlags;
    private static boolean anyUnlocked;
    private static boolean locked;
    private static int boxX = 0;
    private static int boxY = 0;
    private static int boxBottom = 0;
    private static int boxHeight2 = 0;
    private static int boxWidth2 = 0;
    private static boolean hasPrev = false;
    private static boolean hasNext = false;

    /**
     * Paints one layout object and its linked sub-objects, then updates the object's bit in
     * dirtyMask.
     */
    private static void drawObject(int row, int index, boolean forceDraw) {
        int base = index << 3;

        short kind = colors[row][base];
        short off = colors[row][base + 1];
        short flags = colors[row][base + 2];

        short x = colors[row][base + 3];
        short y = colors[row][base + 4];
        short w = colors[row][base + 5];
        short h = colors[row][base + 6];

        short f1 = colors[row][base + 7];

        x += clipX;
        y += clipY;

        // Objects that are not forced, or that have any of bits 13 to 15 set, clip to their own
        // rectangle. A forced redraw instead stays inside the clip already set, widened by a 2 px
        // margin, so it only repaints inside the area being refreshed.
        if (!forceDraw || (flags & 8192) == 8192 || (flags & 16384) == 16384 || (flags & 32768) == 32768) {
            // Clip to the object's rectangle
            activeGraphics.setClip(x, y, w, h);
        } else {
            // intersect the object's rectangle (plus a 2px margin) with the current clip
            int fromX = activeGraphics.getClipX();
            int fromY = activeGraphics.getClipY();
            int oldWidth = activeGraphics.getClipWidth();
            int oldHeight = activeGraphics.getClipHeight();

            int newClipX = clamp(x - 2, fromX, fromX + oldWidth);
            int newClipY = clamp(y - 2, fromY, fromY + oldHeight);
            int newWidth = clamp(x + w + 2, fromX, fromX + oldWidth) - newClipX;
            int newHeight = clamp(y + h + 2, fromY, fromY + oldHeight) - newClipY;
            
            // The object lies wholly outside the current clip, so nothing is drawn. The dirty bit
            // is left as it is for a later pass.
            if (newWidth <= 0 || newHeight <= 0){
                return;
            }
            activeGraphics.setClip(newClipX, newClipY, newWidth, newHeight);
        }

        boolean draw = true;
        short flags1 = flags;
        short f1a = f1;
        int idx = index;
        int row1 = row;

        // draw the linked sub-object first
        if (f1a >= 0) {
            // The linked sub-object is painted underneath this one, with forceDraw set so it keeps
            // the current clip. The f1 links must not form a cycle, or this recursion never ends.
            drawObject(row1, f1a, true);
        }
        // various values that decide, whether this object must be drawn
        if ((flags1 & 0x1000) != 0) {
            // invisible
            dirtyMask[row1] &= ~(1 << idx);
            draw = false;
        } else if ((flags1 & 0x4000) != 0 && (row1 != 11 || !bonusReady)) {
            // object blinking
            draw = frameCounter % 12 <= 6;
        }
        if (!draw) {
            return;// prevent further drawing of this object
        }
        switch (kind) {

            case 0:
                drawImageById(off, x, y, w, h, flags);
                break;
            case 1:
                if (off >= 0) {
                    byte[] data = getTileData(off);
                    boolean drawn = false;
                    if (data != null) {
                        int fromX = activeGraphics.getClipX();
                        int fromY = activeGraphics.getClipY();
                        int oldWidth = activeGraphics.getClipWidth();
                        int oldHeight = activeGraphics.getClipHeight();

                        activeGraphics.setClip(x, y - 3, w, h + 6);

                        int align;
                        int fontId = flags1 & 3;
                        int width = w;
                        int height = h;
                        int left = x;
                        int top = y;
                        int addedLine = 0;
                        // draw text resource
                        switch (flags1 & 0x300) {
                            case 0:
                                align = Graphics.LEFT;
                                break;

                            case 0x100:
                                align = Graphics.RIGHT;
                                left = left + width;
                                break;

                            default:
                                align = Graphics.HCENTER;
                                left = left + (width >> 1);
                                break;
                        }

                        switch (flags1 & 0xC00) {
                            case 0:
                                align |= Graphics.TOP;
                                break;

                            case 0x400:
                                align |= Graphics.BOTTOM;
                                top = top + height;
                                break;

                            default:
                                align |= Graphics.VCENTER;
                                top = top + (height >> 1);
                                break;
                        }

                        int lines = 1;
                        setSpriteFrame(fonts[fontId], flags1 & 0x3C);
                        int limit = applyComboLimit(data.length);
                        if (comboTicks != -1) {
                            setTextRange(0, limit);
                            addedLine = 1;
                        } else {
                            setTextRange(0, data.length);
                        }
                        if ((flags1 & 0x40) == 0x40) {
                            lines = (byte) fonts[fontId].countLines(data, width);
                        }
                        // This drops lines until the block fits the box height; the last line
                        // needs no trailing spacing. Example: a font 10 px high with 2 px spacing
                        // in a 30 px box gives 3 lines = 34 px, which is too tall, so 2 lines = 22
                        // px are drawn.
                        while ((lines * ((fonts[fontId].metrics[0] & 255) + fonts[fontId].getLineSpacing()) - fonts[fontId].getLineSpacing()) > height) {
                            lines--;
                        }

                        // savedScroll is kept across the draw so that painting this text does not
                        // change the scroll state seen elsewhere.
                        int savedSaveScroll = savedScroll;
                        drawWrappedText(fonts[fontId], activeGraphics, data, left, top, align, 0, lines, lines);
                        savedScroll = savedSaveScroll;
                        activeGraphics.setClip(fromX, fromY, oldWidth, oldHeight);
                        // The object only counts as drawn while comboTicks is not -1, meaning the
                        // text is cut to the combo limit.
                        drawn = addedLine != 0;

                    }

                    if (drawn) {
                        // text is still being revealed: keep redrawing
                        flags1 |= 0x8000;
                    } else {
                        flags1 &= ~0x8000;
                    }

                }
                break;
            case 2:
                fillTextBuffer(off, buffer, 2, '\0');
                drawBitmap(buffer, x, y, w, h, flags, 0);
                break;

            case 3:
                fillTextBuffer(off, buffer, 1, ',');
                drawBitmap(buffer, x, y, w, h, flags, 0);
                break;

            case 4:
                drawList(x, y, w, h, flags);
                break;

            case 5:
                drawFramedRect(x, y, w, h, -1, -1, false, 0, 0xFFDDDDDD);
                break;

            case 6: {
                // Arrows are shown only when the list does not fit on one page. Left needs a
                // cursor past 0, and right needs entries beyond currentIndex.
                boolean scrollable = firstItem[activePage] != 0 || currentIndex[activePage] + 1 != entryCount[activePage];
                boolean leftScroll = scrollable && cursorIndex2[activePage] > 0;
                boolean rightScroll = scrollable && currentIndex[activePage] + 1 < entryCount[activePage];
                boolean rightHit = isPointerOutsideBox(225, 230, 9, 7) && rightScroll;
                boolean leftHit = isPointerOutsideBox(225, 160, 9, 7) && leftScroll;
                drawPair(x, y, h, leftHit, rightHit, iconIdB, iconOffsetB);
                // A hit arrow is drawn only in the pressed pair above, not again in the normal
                // pair.
                drawPair(x, y, h, leftHit ? false : leftScroll, rightHit ? false : rightScroll, buttonUpX, buttonUpY);
                dirtyFlags |= 0x4000;

                break;
            }

            case 7: {
                if (locked) {// blocked, don't render
                    break;
                }

                if (mode == 3 || anyUnlocked) {
                    if (entryCount[activePage] < 3) {
                        // Each entry fewer than 3 shortens the area by 20 px. Example: 1 entry
                        // gives h - 40.
                        drawPair(x, y, h - (3 - entryCount[activePage]) * 20, true, true, leftIdA, keyCount);
                        drawPair(x, y, h - (3 - entryCount[activePage]) * 20, rightHeld, leftHeld, bombCount, downKeyId);
                    } else {
                        drawPair(x, y, h, true, true, leftIdA, keyCount);
                        drawPair(x, y, h, rightHeld, leftHeld, bombCount, downKeyId);
                    }
                } else {
                    // Without mode 3 or an unlocked entry, the reference count is 4 instead of 3.
                    if (entryCount[activePage] < 4) {
                        drawPair(x, y, h - (4 - entryCount[activePage]) * 20, true, true, leftIdA, keyCount);
                        drawPair(x, y, h - (4 - entryCount[activePage]) * 20, rightHeld, leftHeld, bombCount, downKeyId);
                    } else {
                        drawPair(x, y, h, true, true, leftIdA, keyCount);
                        drawPair(x, y, h, rightHeld, leftHeld, bombCount, downKeyId);
                    }
                }


                break;
            }

            case 8: {
                if (off == -1) {
                    break;
                }

                byte[] data = getTileData(off);

                // 11 px on the right are kept free for the scroll arrows. Both the line count and
                // the drawn text use this narrower width, so remainingLines matches what is
                // visible.
                byte textLimit = (byte) fonts[flags1 & 3].countLines(data, w - 11);
                byte val = (byte) drawBitmap(data, x, y + 4, w - 11, h, flags1, lastSelection);
                diffValue = (byte) (textLimit - val);

                boolean leftA = lastSelection > 0;
                boolean rightA = lastSelection + val < textLimit;

                // set scrollbox values
                hasPrev = leftA;
                hasNext = rightA;
                // These bounds describe the scroll box hit area and depend on anchorBounds[3] as
                // left by an earlier item draw.
                boxBottom = y + h - anchorBounds[3] - 10;
                boxY = y - 10;
                boxX = x + w - 11 - 10;

                boxHeight2 = 31;
                boxWidth2 = anchorBounds[3] + 20;

                drawPair(x + w - 11, y - 10, h, leftA, rightA, backButtonId, confirmButtonId);
                // deactivate cursor sprites
                setSpriteActive(backButtonId, false);
                setSpriteActive(confirmButtonId, false);

                drawPair(x + w - 11, y - 10, h, leftA, rightA, buttonDownX, buttonDownY);
                break;
            }
            case 9: {
                drawStyledRect(x, y, w, h, off, flags1);
                break;
            }
            case 10:
                drawGradient(x, y, w, h, off, flags1, false, false);
                break;
            case 11:
                drawGradient(x, y, w, h, off, flags1, true, false);
                break;
            case 12:
                drawGradient(x, y, w, h, off, flags1, false, true);
                break;
            case 13:
                drawGradient(x, y, w, h, off, flags1, true, true);
                break;

            case 14: {
                Sprite heartSprite = getImageForId(17, -1);

                int heartX = x;
                int step = w / 10;
                for (int heart = 0; heart < off; heart++) {
                    heartSprite.paintFrame(activeGraphics, heart < playerCount ? 0 : 1, heartX, y, 0, 0, 0);
                    heartX += step;
                }

                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                Sprite sprite = getImageForId(kind, -1);
                drawFrame(sprite, off, x, y, w, h, flags);
                break;

            case 27: {

                Sprite moonSprite = getImageForId(kind, -1);

                if (moonSprite != null) {
                    int numFrames = moonSprite.getFrameCount(off);
                    // The frame is picked in proportion to currentValue against maxValue, so
                    // maxValue must not be zero. Example: 8 frames, maxValue 10, currentValue 4
                    // gives 5*8/10 = frame 4. The clamp keeps currentValue == maxValue on the last
                    // frame.
                    int frame = ((currentValue + 1) * numFrames) / eventCount2;
                    if (frame >= numFrames) {
                        frame = numFrames - 1;
                    }
                    drawSprite(moonSprite, off, frame);
                    activeGraphics.setClip(x, y, w, h);
                    moonSprite.paintAnimationFrame(activeGraphics, off, frame, x, y, 0, 0, 0);
                }
                break;
            }

            case 28: {
                Sprite image = getImageForId(kind, off);
                // The sprite is spawned only once; the handle kept in selectedItem stops a second
                // spawn on later redraws. A negative mapStartX is treated as 0.
                if (image != null && selectedItem == -1) {
                    int prog = mapStartX > -1 ? mapStartX : 0;
                    drawSprite(image, prog, 0);
                    // the bar is drawn in the box ending at (x, y); anchorBounds holds its size
                    int barX = x - anchorBounds[2];
                    int barY = y - anchorBounds[3];
                    activeGraphics.setClip(barX, barY, anchorBounds[2], anchorBounds[3]);
                    selectedItem = spawnSprite(image, 0, barX, barY, prog, 0, 2, false, false,
                            -1, -1, 0, 0);
                }
                break;
            }

            case 29:

                Sprite image = getImageForId(kind, flags);
                // The sprite is spawned once, with lastCardIndexB guarding it the same way as
                // selectedItem.
                if (image != null && lastCardIndexB == -1) {
                    drawSprite(image, flags, 0);
                    activeGraphics.setClip(x, y, anchorBounds[2], anchorBounds[3]);
                    lastCardIndexB = spawnSprite(image, 0, x, y, flags, 0, 2, false, false, -1,
                            -1, 0, 0);
                }

                break;
            case 30:
                if (flags1 != 32 && flags1 != 64) {

                    if (entryCount[activePage] > 0) {
                        int count = entryCount[activePage];
                        // Columns are laid out from the right. Example: w 120 and 3 entries give
                        // colW 40 and buttonW 53, and each button moves left by (53/3)*2 = 34 px.
                        int colW = w / count;

                        // buttons overlap their neighbours by a third of a column
                        int buttonW = colW + (colW / 3);
                        int buttonX = x + w - buttonW;

                        // Buttons are drawn right to left so that each left neighbour overlaps the
                        // one drawn before it. currentIndex ends on the last index tried, lowered
                        // by one when that button's text did not fit.
                        for (int i = count - 1; i >= 0; i--) {
                            int buttonY = y;
                            int buttonH = h - (buttonY - y);
                            short buttonId = layerTilesB[activePage][i];

                            // This value is used to tell drawItem about the current button bounds.
                            anchorBounds[0] = buttonX;
                            anchorBounds[1] = buttonY;
                            anchorBounds[2] = buttonW;
                            anchorBounds[3] = buttonH;

                            int firstText = drawItem(flags1, anchorBounds, buttonId, i);
                            // draw inner textbox
                            int dx1 = anchorBounds[0] + (anchorBounds[3] + (anchorBounds[3] >> 1));
                            int dx2 = anchorBounds[2] - (anchorBounds[3] + (anchorBounds[3] >> 1));
                            byte[] data = getTileData(imageIds[activePage][i]);
                            int firstTextLines = drawBitmap(data, dx1, buttonY + 1, dx2, buttonH, firstText, 0);
                            currentIndex[activePage] = i;
                            int totalTextLines = (byte) fonts[firstText & 3].countLines(data, dx2);
                            if (firstTextLines == 0 || totalTextLines != firstTextLines) {
                                // text did not fit completely: stop here
                                currentIndex[activePage]--;
                                break;
                            }
                            buttonX -= ((buttonW / 3) << 1);
                        }

                        buttonX = x + w - buttonW;
                        // This pass only steps buttonX until it reaches the cursor index, so the
                        // selected button ends up painted over both neighbours.
                        for (int i = count - 1; i >= cursorIndex2[activePage]; i--) {
                            if (i == cursorIndex2[activePage]) {
                                // redraw the selected button on top of its neighbours
                                int buttonY = y;
                                int buttonH = h - (buttonY - y);
                                short buttonId = layerTilesB[activePage][i];

                                anchorBounds[0] = buttonX;
                                anchorBounds[1] = buttonY;
                                anchorBounds[2] = buttonW;
                                anchorBounds[3] = buttonH;

                                int firstText = drawItem(flags1, anchorBounds, buttonId, i);
                                // draw inner textbox
                                int dx1 = anchorBounds[0] + (anchorBounds[3] + (anchorBounds[3] >> 1));
                                int dx2 = anchorBounds[2] - (anchorBounds[3] + (anchorBounds[3] >> 1));
                                byte[] data = getTileData(imageIds[activePage][i]);
                                int firstTextLines = drawBitmap(data, dx1, buttonY + 1, dx2, buttonH, firstText, 0);
                                currentIndex[activePage] = i;
                                int totalTextLines = (byte) fonts[firstText & 3].countLines(data, dx2);
                                if (firstTextLines == 0 || totalTextLines != firstTextLines) {
                                    currentIndex[activePage]--;
                                    break;
                                }
                            }
                            buttonX -= ((buttonW / 3) << 1);
                        }
                    }
                }
                break;
            default:
                break;
        }

        // The dirty bit is cleared once the object is painted. It is set again below while the
        // object blinks or its text is still being revealed, so it is repainted next frame.
        dirtyMask[row1] &= ~(1 << idx);

        // This runs after painting, so the cell bits are cleared only once the object has been
        // drawn.
        clearCellBits(row1, idx, 8192);

        if ((flags1 & 0x4000) == 0x4000 || ((flags1 & 0x8000) == 0x8000)) {
            dirtyMask[row1] |= (1 << idx);
        }
    }

    /**
     * A negative id means no text, and 0 lines are reported.
     */
    private static int drawImageById(int id, int x, int y, int w, int h, int flags) {
        if (id < 0) {
            return 0;
        }
        return drawBitmap(getTileData((short) id), x, y, w, h, flags, 0);
    }

    // Draws a text resource inside the given box; returns the number of lines drawn
    private static int drawBitmap(byte[] data, int x, int y, int width, int height, int flags, int firstLine) {
        if (data == null) {
            return 0;
        }

        int fromX = activeGraphics.getClipX();
        int fromY = activeGraphics.getClipY();
        int oldWidth = activeGraphics.getClipWidth();
        int oldHeight = activeGraphics.getClipHeight();

        // The clip extends 3 px above and below the box so that ascenders and descenders are not
        // cut.
        activeGraphics.setClip(x, y - 3, width, height + 6);
        int textWidth = 0;
        int align;
        int fontId = flags & 3;
        boolean wrap = false;

        switch (flags & 0x300) {
            case 0:
                align = Graphics.LEFT;
                break;

            case 0x100:
                align = Graphics.RIGHT;
                x = x + width;
                break;

            case 0x300:
                // scrolling ticker: shift left over time, a second copy follows after a gap
                align = Graphics.LEFT;

                textWidth = fonts[fontId].getTextWidth(data, -1, -1, false, false);

                // The ticker moves 1 px every 10 idle ticks and repeats every textWidth + 20 px.
                // Example: textWidth 100 and idleTicks 250 give a shift of 25 % 120 = 25. The
                // second copy is needed once width > 120 - 25 = 95.
                x -= ((idleTicks / 10) % (textWidth + 20));
                wrap = width > ((textWidth + 20) - ((idleTicks / 10) % (textWidth + 20)));
                break;

            default:
                align = Graphics.HCENTER;
                x = x + (width >> 1);
                break;
        }

        switch (flags & 0xC00) {
            case 0:
                align |= Graphics.TOP;
                break;

            case 0x400:
                align |= Graphics.BOTTOM;
                y = y + height;
                break;

            default:
                align |= Graphics.VCENTER;
                y = y + (height >> 1);
                break;
        }

        int scroll = 1;
        setSpriteFrame(fonts[fontId], flags & 0x3C);

        setTextRange(0, data.length);
        if ((flags & 0x40) == 0x40) {
            // Without the 0x40 flag, only one line is drawn.
            scroll = (byte) fonts[fontId].countLines(data, width);
        }
        // shrink the line count until the text fits the box height
        while ((scroll * ((fonts[fontId].metrics[0] & 255) + fonts[fontId].getLineSpacing()) - fonts[fontId].getLineSpacing()) > height) {
            scroll--;
        }

        int oldScroll = savedScroll;

        drawWrappedText(fonts[fontId], activeGraphics, data, x, y, align, firstLine, scroll, scroll);
        if (wrap) {
            setTextRange(0, data.length);
            // The text range is reset because the first draw consumes it. The copy follows the
            // first one after a 20 px gap.
            drawWrappedText(fonts[fontId], activeGraphics, data, x + textWidth + 20, y, align, firstLine, scroll, scroll);
        }
        savedScroll = oldScroll;

        activeGraphics.setClip(fromX, fromY, oldWidth, oldHeight);
        // This returns the line count that fitted, not the number of wrapped lines in the text.
        // Callers compare it with countLines to tell whether the text fit.
        return scroll;
    }

}
